// Stand-in for the video-call SDK's audio manager: the chat modes the audio routes follow.
package com.elviria.sdk.api;

class AudioManagerImpl {
    enum AVChatMode {
        AudioRouteModeVoiceChat, AudioRouteModeVideoChat
    }
}
