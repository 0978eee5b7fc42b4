// Stand-in for the video-call SDK's AudioControllerListener: audio events.
package com.elviria.sdk.interfaces;

import com.elviria.sdk.api.sdk_error;

public interface AudioControllerListener {
    enum AudioState {
    }

    void onAudioTransmitStateChanged(boolean transmitting, sdk_error error);

    void onAudioReceiveStateChanged(boolean receiving, sdk_error error);

    void onMicrophoneStateChange(boolean on, sdk_error error);

    void onSpeakerStateChange(boolean on, sdk_error error);

    void onAudioStateChange(AudioState state);
}
