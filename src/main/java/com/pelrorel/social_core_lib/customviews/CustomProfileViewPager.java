/*
 * ViewPager whose swiping can be switched off: when it is off, the pager neither intercepts nor
 * handles touches. While swiping is on and a listener is set, dispatchTouchEvent watches each
 * gesture before the pager sees it. It reports one swipe-out per gesture when an anonymous user
 * drags left past the last page, and it reports the end of every gesture.
 */
package com.pelrorel.social_core_lib.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.pelrorel.social_core_lib.utils.GlobalData;

/**
 * Profile pager whose swiping can be switched off. It reports the end of every drag, and a drag
 * past the last profile by an anonymous user.
 */
public class CustomProfileViewPager extends ViewPager {

    public interface OnSwipeOutListener {
        void onSwipeOut();

        void onSwipeEnd();
    }

    private boolean shouldSwipe = true;
    private OnSwipeOutListener swipeOutListener;
    private float downX;
    private boolean swipedOut;

    public CustomProfileViewPager(Context context) {
        super(context);
    }

    public CustomProfileViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShouldSwipe(boolean shouldSwipe) {
        this.shouldSwipe = shouldSwipe;
    }

    public boolean isSwipeEnabled() {
        return shouldSwipe;
    }

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        swipeOutListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Tracks gestures only while a listener is set and swiping is on.
        if (swipeOutListener != null && shouldSwipe) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    swipedOut = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Fires once per gesture, only on the last page, only for an anonymous user,
                    // and only after a leftward drag of more than three times the touch slop: with
                    // a slop of 24px, that means more than 72px.
                    if (!swipedOut && getAdapter() != null && getCurrentItem() >= getAdapter().getCount() - 1
                            && downX - ev.getX() > ViewConfiguration.get(getContext()).getScaledTouchSlop() * 3
                            && GlobalData.getInstance().getMySelf() != null && GlobalData.getInstance().getMySelf().isAnonymous()) {
                        swipedOut = true;
                        swipeOutListener.onSwipeOut();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Sent on every lift or cancel, whether or not a swipe-out fired.
                    swipeOutListener.onSwipeEnd();
                    break;
            }
        }
        // The event always goes on to the ViewPager, so paging still works alongside the reports.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When swiping is off, the pager never intercepts, so its children keep receiving touches.
        return shouldSwipe && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return shouldSwipe && super.onTouchEvent(ev);
    }
}
