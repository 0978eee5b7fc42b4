package com.pelrorel.social_core_lib.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager that pages up and down: pages are drawn shifted vertically and touches have their
 * axes swapped. Swiping can be switched off.
 */
public class VerticalViewPager extends ViewPager {

    private boolean shouldSwipe = true;

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        });
    }

    public void setShouldSwipe(boolean shouldSwipe) {
        this.shouldSwipe = shouldSwipe;
    }

    private MotionEvent swapXY(MotionEvent ev) {
        if (getWidth() > 0 && getHeight() > 0)
            ev.setLocation(ev.getY() / getHeight() * getWidth(), ev.getX() / getWidth() * getHeight());
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!shouldSwipe) return false;
        // A scrolling parent on the same axis (the profile) would take every vertical drag before the pager starts its
        // own: the pager holds the gesture from its start, as a pager takes the drag it starts.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return shouldSwipe && super.onTouchEvent(swapXY(ev));
    }
}
