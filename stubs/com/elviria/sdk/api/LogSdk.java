// Stand-in for the video-call SDK's logger: writes to logcat.
package com.elviria.sdk.api;

import android.util.Log;

class LogSdk {
    static void d(String tag, String message) {
        Log.d(tag, message);
    }

    static void w(String tag, String message) {
        Log.w(tag, message);
    }

    static void e(String tag, String message) {
        Log.e(tag, message);
    }

    static void e(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
