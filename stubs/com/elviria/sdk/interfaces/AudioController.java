// Stand-in for the video-call SDK's AudioController: audio set-up, routes and microphone.
package com.elviria.sdk.interfaces;

public interface AudioController {
    enum AudioRouteMode {
        AudioRouteModeVoiceChat, AudioRouteModeVideoChat
    }

    AudioRouteController getAudioRouteController();

    void setListener(AudioControllerListener listener);

    void setAudioRouteMode(AudioRouteMode mode);

    void initAudio(elviRiaSdkResultListener listener);

    void uninitAudio(elviRiaSdkResultListener listener);

    void setRecordMuted(boolean muted);
}
