/*
 * RelativeLayout that clips its children to a rectangle with corners rounded by 12dp, rebuilding
 * the clip path whenever its size changes.
 */
package com.pelrorel.social_core_lib.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that clips its children to a rounded chat bubble.
 */
public class ChatCutLayout extends RelativeLayout {

    private final Path clip = new Path();

    public ChatCutLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The radius is in dp, so at density 3 it is 36px.
        float radius = 12 * getResources().getDisplayMetrics().density;
        clip.reset();
        clip.addRoundRect(new RectF(0, 0, w, h), radius, radius, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        // Only the children are clipped here; the layout's own background is drawn before
        // dispatchDraw and keeps its square corners.
        canvas.clipPath(clip);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
