// Stand-in for the video-call SDK's audio controller: sets up the audio routes; records and plays nothing.
package com.elviria.sdk.api;

import com.elviria.sdk.interfaces.AudioController;
import com.elviria.sdk.interfaces.AudioControllerListener;
import com.elviria.sdk.interfaces.AudioRouteController;
import com.elviria.sdk.interfaces.elviRiaSdkResultListener;

class AudioControllerImpl implements AudioController {
    private final AudioRouteControllerImpl routeController = new AudioRouteControllerImpl();
    private AudioRouteMode mode = AudioRouteMode.AudioRouteModeVideoChat;
    private AudioControllerListener listener;

    @Override
    public AudioRouteController getAudioRouteController() {
        return routeController;
    }

    @Override
    public void setListener(AudioControllerListener listener) {
        this.listener = listener;
    }

    @Override
    public void setAudioRouteMode(AudioRouteMode mode) {
        this.mode = mode;
    }

    @Override
    public void initAudio(elviRiaSdkResultListener resultListener) {
        routeController.setAudioControllerImpl(this);
        routeController.init(elviRiaClientImpl.getContext(), AudioManagerImpl.AVChatMode.valueOf(mode.name()));
        resultListener.onResult(() -> sdk_error.OK);
    }

    @Override
    public void uninitAudio(elviRiaSdkResultListener resultListener) {
        routeController.uninit();
        resultListener.onResult(() -> sdk_error.OK);
    }

    @Override
    public void setRecordMuted(boolean muted) {
        MainThreadDispatcher.mainLoop().post(() -> {
            if (listener != null) listener.onMicrophoneStateChange(!muted, sdk_error.OK);
        });
    }

    void audioRouteChanged(int oldRouteId, int newRouteId) {}
}
