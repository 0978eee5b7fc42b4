// Stand-in for the video-call SDK's AudioRoute: an output for call audio.
package com.elviria.sdk.interfaces;

public interface AudioRoute {
    int getRouteId();
}
