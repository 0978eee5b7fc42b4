// Stand-in for the video-call SDK's video controller: FRONT and BACK cameras whose states are reported; no frames.
package com.elviria.sdk.api;

import com.elviria.sdk.interfaces.VideoController;
import com.elviria.sdk.interfaces.VideoControllerListener;
import com.elviria.sdk.interfaces.VideoDevice;
import com.elviria.sdk.interfaces.VideoRender;

import java.util.ArrayList;
import java.util.Arrays;

class VideoControllerImpl implements VideoController {
    private final ArrayList<VideoDevice> devices = new ArrayList<>(Arrays.<VideoDevice>asList(() -> "FRONT", () -> "BACK"));
    private VideoDevice activeDevice = devices.get(0);
    private VideoControllerListener listener;

    private void report(Runnable event) {
        MainThreadDispatcher.mainLoop().post(() -> {
            if (listener != null) event.run();
        });
    }

    @Override
    public void setListener(VideoControllerListener listener) {
        this.listener = listener;
    }

    @Override
    public ArrayList<VideoDevice> getDeviceList() {
        return devices;
    }

    @Override
    public VideoDevice getActiveDevice() {
        return activeDevice;
    }

    @Override
    public void setActiveDevice(VideoDevice device) {
        activeDevice = device;
    }

    @Override
    public void setActiveResolution(ResolutionLevel level) {}

    @Override
    public void bindRender(String participantId, VideoRender render) {}

    @Override
    public void unbindRender(String participantId, VideoRender render) {}

    @Override
    public void registerRemote(String participantId) {}

    @Override
    public void openCamera() {
        report(() -> listener.onCameraStateChanged(elviRiaCamera.elviRiaCameraState.CameraOpened, activeDevice.getName(), 0, 0, 0, sdk_error.OK));
    }

    @Override
    public void closeCamera() {
        report(() -> listener.onCameraStateChanged(elviRiaCamera.elviRiaCameraState.CameraClosed, activeDevice.getName(), 0, 0, 0, sdk_error.OK));
    }

    @Override
    public void openPreview() {
        report(() -> listener.onVideoPreviewStateChanged(true, sdk_error.OK));
    }

    @Override
    public void closePreview() {
        report(() -> listener.onVideoPreviewStateChanged(false, sdk_error.OK));
    }

    @Override
    public void startTransmit() {
        report(() -> listener.onTransmitStateChanged(true, sdk_error.OK));
    }
}
