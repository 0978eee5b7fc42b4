// Stand-in for the video-call SDK's VideoController: camera, preview and renders.
package com.elviria.sdk.interfaces;

import java.util.ArrayList;

public interface VideoController {
    enum ResolutionLevel {
        ResolutionLevelHigh
    }

    void setListener(VideoControllerListener listener);

    ArrayList<VideoDevice> getDeviceList();

    VideoDevice getActiveDevice();

    void setActiveDevice(VideoDevice device);

    void setActiveResolution(ResolutionLevel level);

    void bindRender(String participantId, VideoRender render) throws InstantiationException;

    void unbindRender(String participantId, VideoRender render) throws InstantiationException;

    void registerRemote(String participantId);

    void openCamera();

    void closeCamera();

    void openPreview();

    void closePreview();

    void startTransmit();
}
