// Stand-in for the video-call SDK's main-thread dispatcher.
package com.elviria.sdk.api;

import android.os.Handler;
import android.os.Looper;

class MainThreadDispatcher {
    static Handler mainLoop() {
        return new Handler(Looper.getMainLooper());
    }
}
