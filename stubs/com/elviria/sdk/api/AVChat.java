// Stand-in for the video-call SDK's conference: join reports success, no media flows; remote parties come from remoteJoined (tests).
package com.elviria.sdk.api;

import com.elviria.sdk.interfaces.AVChatListener;
import com.elviria.sdk.interfaces.AudioController;
import com.elviria.sdk.interfaces.Participant;
import com.elviria.sdk.interfaces.VideoController;

import java.util.ArrayList;
import java.util.List;

public class AVChat {
    private final AudioControllerImpl audioController = new AudioControllerImpl();
    private final VideoControllerImpl videoController = new VideoControllerImpl();
    private final List<String> remotes = new ArrayList<>();
    private AVChatListener listener;
    private String conferenceId;

    AVChat() {}

    public void setListener(AVChatListener listener) {
        this.listener = listener;
    }

    public AudioController getAudioController() {
        return audioController;
    }

    public VideoController getVideoController() {
        return videoController;
    }

    public synchronized void join(String conferenceId, String userData) {
        this.conferenceId = conferenceId;
        report(AVChatListener.ConferenceState.Joined, null);
        for (String id : remotes) report(null, id);
    }

    public synchronized void leave() {
        if (conferenceId == null) return;
        conferenceId = null;
        report(AVChatListener.ConferenceState.Disconnected, null);
    }

    /** A remote party joins (called by tests; there is no server). */
    public synchronized void remoteJoined(String participantId) {
        remotes.add(participantId);
        if (conferenceId != null) report(null, participantId);
    }

    /** A remote party leaves (called by tests; there is no server). */
    public synchronized void remoteLeft(String participantId) {
        if (remotes.remove(participantId) && conferenceId != null)
            MainThreadDispatcher.mainLoop().post(() -> {
                if (listener != null) listener.onParticipantLeft(() -> participantId);
            });
    }

    private void report(AVChatListener.ConferenceState state, String participantId) {
        String conference = conferenceId;
        MainThreadDispatcher.mainLoop().post(() -> {
            if (listener == null) return;
            if (state != null) listener.onConferenceStateChanged(state, sdk_error.OK);
            else listener.onParticipantJoined(() -> participantId, conference);
        });
    }
}
