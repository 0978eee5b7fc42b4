// Stand-in for the video-call SDK's listener for the result of an asynchronous call.
package com.elviria.sdk.interfaces;

public interface elviRiaSdkResultListener {
    void onResult(elviRiaSdkResult result);
}
