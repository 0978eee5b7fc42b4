// Stand-in for the video-call SDK's AVChatListener: conference events.
package com.elviria.sdk.interfaces;

import com.elviria.sdk.api.sdk_error;

public interface AVChatListener {
    enum ConferenceState {
        Joined, Disconnected
    }

    void onConferenceStateChanged(ConferenceState state, sdk_error error);

    void onConferenceError(sdk_error error);

    void onParticipantJoined(Participant participant, String userData);

    void onParticipantLeft(Participant participant);

    void onReceiveData(String participantId, byte[] data);

    void onNetworkReliability(int score);

    void onSecurityState(boolean isSecure);
}
