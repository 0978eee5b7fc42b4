/*
 * A RelativeLayout that runs a redraw loop while its trembling flag is set. On each draw it flips
 * a rotation direction, lets RelativeLayout draw, waits trembleDelay milliseconds and asks for
 * another draw. With the flag off it draws as a normal RelativeLayout.
 */
package com.pelrorel.social_core_lib.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class TremblingRelativeLayout extends RelativeLayout
{
    private boolean trembling = false;
    /**
     * Pause in milliseconds between frames of the loop.
     */
    private int trembleDelay = 100;
    private boolean rotateClockwise = true;

    public TremblingRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(trembling){
            canvas.save();
            if(rotateClockwise) {
                canvas.rotate(20);
            }
            else {
                canvas.rotate(-20);
            }
            // Alternates each frame, so successive draws use +20 and -20 degrees in turn.
            rotateClockwise = !rotateClockwise;
            canvas.restore();
            super.onDraw(canvas);

            try {
                // Blocks the thread running onDraw for trembleDelay ms, 100 by default, before the
                // next frame is requested.
                Thread.sleep(trembleDelay);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            postInvalidate();
        }
        else {
            super.onDraw(canvas);
        }
    }
}
