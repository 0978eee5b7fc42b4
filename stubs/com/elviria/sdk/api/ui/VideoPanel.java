// Stand-in for the video-call SDK's VideoPanel: a surface that video would be drawn on (none is).
package com.elviria.sdk.api.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.elviria.sdk.interfaces.VideoRender;

public class VideoPanel extends SurfaceView implements VideoRender {
    public VideoPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
