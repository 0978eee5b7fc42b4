// Stand-in for the video-call SDK's camera states.
package com.elviria.sdk.api;

public class elviRiaCamera {
    public enum elviRiaCameraState {
        CameraOpened, CameraClosed
    }
}
