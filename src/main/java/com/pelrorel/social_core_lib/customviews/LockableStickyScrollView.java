/*
 * Wraps the sticky scroll view with a switch that freezes touch scrolling. While disabled, the
 * view refuses the initial press and never intercepts touches from its children, so no drag
 * starting inside it scrolls. A change takes effect from the next gesture.
 */
package com.pelrorel.social_core_lib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.emilsjolander.components.StickyScrollViewItems.StickyScrollView;

public class LockableStickyScrollView extends StickyScrollView
{
    private boolean scrollingEnabled = true;

    public LockableStickyScrollView(Context context)
    {
        super(context);
    }

    public LockableStickyScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public LockableStickyScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setScrollingEnabled(boolean enabled)
    {
        scrollingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        switch (ev.getAction())
        {
            // When scrolling is disabled this returns false (the value of scrollingEnabled), so
            // the rest of that gesture is not delivered here.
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
        // With interception off, children keep every touch and a drag over a child can never be
        // turned into a scroll.
        if (!scrollingEnabled) return false;
        return super.onInterceptTouchEvent(ev);
    }
}
