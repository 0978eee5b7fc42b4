// Stand-in for Google Maps GoogleMap: draws no tiles; keeps the camera it is given and reports each move to its listener.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener cameraChangeListener;
    private boolean myLocationEnabled;

    GoogleMap(View view) {
        this.view = view;
    }

    public void animateCamera(CameraUpdate update) {
        // The camera jumps at once here, while the real map animates to it.
        camera = update.position;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
        });
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(view, camera);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // This stub only stores the flag, while the real map shows the location layer and throws
        // SecurityException without permission.
        myLocationEnabled = enabled;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }
}
