// Stand-in for the video-call SDK's VideoControllerListener: camera and video events.
package com.elviria.sdk.interfaces;

import com.elviria.sdk.api.elviRiaCamera;
import com.elviria.sdk.api.sdk_error;

public interface VideoControllerListener {
    enum RemoteVideoState {
    }

    void onCameraStateChanged(elviRiaCamera.elviRiaCameraState state, String deviceName, int width, int height, int fps, sdk_error error);

    void onVideoPreviewStateChanged(boolean on, sdk_error error);

    void onTransmitStateChanged(boolean on, sdk_error error);

    void onRemoteVideoStateChanged(String participantId, RemoteVideoState state, int width, int height, sdk_error error);
}
