// Stand-in for Google Maps Projection: Web Mercator from map coordinates to the map view's pixels.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final View view;
    private final CameraPosition camera;

    Projection(View view, CameraPosition camera) {
        this.view = view;
        this.camera = camera;
    }

    public Point toScreenLocation(LatLng location) {
        int width = view != null ? view.getWidth() : 0, height = view != null ? view.getHeight() : 0;
        float density = view != null ? view.getResources().getDisplayMetrics().density : 1;
        double worldSize = 256 * density * Math.pow(2, camera.zoom);
        // This stub centres the target in the whole view, while the real projection also allows
        // for map padding, tilt and bearing.
        return new Point((int) Math.round(width / 2.0 + (x(location) - x(camera.target)) * worldSize),
                (int) Math.round(height / 2.0 + (y(location) - y(camera.target)) * worldSize));
    }

    private static double x(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    private static double y(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
