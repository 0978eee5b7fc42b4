// Stand-in for the video-call SDK's AudioRouteController: lists and switches the audio routes.
package com.elviria.sdk.interfaces;

import java.util.ArrayList;

public interface AudioRouteController {
    interface AudioRouteControllerListener {
        void onAudioRouteChanged(AudioRoute oldRoute, AudioRoute newRoute);
    }

    void setRoute(AudioRoute route);

    void setListener(AudioRouteControllerListener listener);

    ArrayList<AudioRoute> getRoutes();
}
