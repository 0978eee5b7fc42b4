/*
 * A ScrollView with three additions: scroll changes go to a listener, touch scrolling can be
 * switched off, and fling start and end are reported. fling stores a direction code, calls
 * onFlingStarted, then posts a runnable. The runnable compares scroll positions 100 ms apart and
 * calls onFlingEnded with the same code once two readings are equal. The runnable is only built by
 * the two-argument constructor used for XML inflation.
 */
package com.pelrorel.social_core_lib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView
{
    /**
     * Single scroll listener, told about every offset change after ScrollView has applied it; null
     * means no notification.
     */
    private ScrollViewListener2 scrollViewListener = null;
    private OnFlingListener onFlingListener;
    /**
     * Offset seen at the last poll; equality with the current offset signals that the fling has
     * stopped.
     */
    private int lastScrollY;
    private Runnable scrollCheckRunnable;
    /**
     * 1 when the fling velocity was negative, 2 when it was zero or positive, and 0 after the end
     * has been reported.
     */
    private int flingDirection = 0;
    private boolean scrollingEnabled = true;
    private static int staticCounter = 0;

    public ObservableScrollView(Context context)
    {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initScrollChecker();
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setScrollingEnabled(boolean enabled)
    {
        scrollingEnabled = enabled;
    }

    public void setScrollViewListener(ScrollViewListener2 scrollViewListener)
    {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollViewListener != null)
        {
            scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    /**
     * Each run either ends the fling, when the offset is unchanged since the previous run, or
     * records the new offset and runs again 100 ms later. For example, offsets 0, 150, 210 and 210
     * finish on the fourth run.
     */
    private void initScrollChecker() {
        scrollCheckRunnable = new Runnable() {
            @Override
            public void run() {

                int newScrollY = getScrollY();
                if (lastScrollY - newScrollY == 0) {
                    onFlingListener.onFlingEnded(flingDirection);
                    flingDirection = 0;
                    // Clears any further queued copies, for example from an overlapping fling, so
                    // only one end is reported.
                    removeCallbacks(scrollCheckRunnable);
                } else {
                    lastScrollY = ObservableScrollView.this.getScrollY();
                    postDelayed(scrollCheckRunnable, 100);
                }
            }
        };
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        switch (ev.getAction())
        {
            // Disabled scrolling answers false to the initial press, so the view receives none of
            // that gesture's later events.
            case MotionEvent.ACTION_DOWN:
                // if we can scroll pass the event to the superclass
                return (scrollingEnabled ? super.onTouchEvent(ev) : scrollingEnabled);
            default:
                return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Returning false lets children keep every touch, so nothing dragged inside them scrolls
        // this view.
        if (!scrollingEnabled) return false;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void fling(int velocityY) {
        super.fling(velocityY);
        if (onFlingListener != null) {
            // Velocity 0 maps to 2, the same code as a positive fling.
            flingDirection = velocityY < 0 ? 1 : 2;
            onFlingListener.onFlingStarted(flingDirection);
            // The first check runs on a later UI-thread pass, once super.fling has begun moving
            // the content.
            post(scrollCheckRunnable);
        }
    }

    public OnFlingListener getOnFlingListener() {
        return onFlingListener;
    }

    public void setOnFlingListener(OnFlingListener onFlingListener) {
        this.onFlingListener = onFlingListener;
    }

    public interface OnFlingListener
    {
        void onFlingEnded(int direction);
        void onFlingStarted(int direction);
    }
}
