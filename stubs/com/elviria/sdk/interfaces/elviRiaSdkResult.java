// Stand-in for the video-call SDK's result of an asynchronous call.
package com.elviria.sdk.interfaces;

import com.elviria.sdk.api.sdk_error;

public interface elviRiaSdkResult {
    sdk_error getResult();
}
