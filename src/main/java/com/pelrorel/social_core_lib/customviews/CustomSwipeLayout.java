/*
 * SwipeLayout that passes every touch event to a gesture detector before normal handling, and
 * reports a single tap on the surface view to a listener while the layout is swiped open.
 */
package com.pelrorel.social_core_lib.customviews;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.daimajia.swipe.SwipeLayout;

/**
 * SwipeLayout that reports a tap on its surface while it is swiped open.
 */
public class CustomSwipeLayout extends SwipeLayout {

    public interface OnClickItemListener {
        void onClickItem(View targetView);
    }

    private OnClickItemListener clickItemListener;
    private final GestureDetector tapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            View surface = getSurfaceView();
            Rect surfaceRect = new Rect();
            // Without a surface the hit rectangle stays empty, and an empty rectangle contains no
            // point, so no tap is reported.
            if (surface != null) surface.getHitRect(surfaceRect);
            if (clickItemListener != null && getOpenStatus() == Status.Open
                    && surfaceRect.contains((int) e.getX(), (int) e.getY())) clickItemListener.onClickItem(surface);
            // dispatchTouchEvent ignores the detector's result, so the tap still reaches
            // SwipeLayout and its children.
            return false;
        }
    });

    public CustomSwipeLayout(Context context) {
        super(context);
    }

    public CustomSwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnClickItemListener(OnClickItemListener listener) {
        clickItemListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event first, including ones the children go on to consume.
        tapDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
