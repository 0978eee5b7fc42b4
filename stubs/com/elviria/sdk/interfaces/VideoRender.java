// Stand-in for the video-call SDK's VideoRender: a surface video is drawn on.
package com.elviria.sdk.interfaces;

public interface VideoRender {
}
