/*
 * A ViewPager whose swipe paging can be switched off. While shouldSwipe is false it neither
 * intercepts nor handles touches, so drags go to the pages' children and any page change must come
 * from code.
 */
package com.pelrorel.social_core_lib.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NonSwipeableViewPage  extends ViewPager {
    private boolean shouldSwipe = true;

    public NonSwipeableViewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent arg0) {
        if (!shouldSwipe) {
            return false;
        }
        return super.onInterceptTouchEvent(arg0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Returning false also means the pager does not claim touches that reach it directly, such
        // as ones on empty space between children.
        return !shouldSwipe ? false : super.onTouchEvent(motionEvent);
    }

    public boolean isShouldSwipe() {
        return shouldSwipe;
    }

    public void setShouldSwipe(boolean shouldSwipe) {
        this.shouldSwipe = shouldSwipe;
    }
}
