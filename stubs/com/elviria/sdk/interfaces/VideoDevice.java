// Stand-in for the video-call SDK's VideoDevice: a camera.
package com.elviria.sdk.interfaces;

public interface VideoDevice {
    String getName();
}
