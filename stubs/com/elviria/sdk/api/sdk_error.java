// Stand-in for the video-call SDK's error codes.
package com.elviria.sdk.api;

public enum sdk_error {
    OK
}
