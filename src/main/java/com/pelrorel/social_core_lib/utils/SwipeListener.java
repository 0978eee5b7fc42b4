/*
 * Turns raw touch events on a view into swipe and tap callbacks. onTouch passes each event to a
 * GestureDetector. Its handler classifies flings by the dominant axis, then by distance and speed,
 * and calls one of the empty hook methods, which subclasses override.
 */
package com.pelrorel.social_core_lib.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeListener implements View.OnTouchListener {

    private final GestureDetector detector;

    public SwipeListener(Context ctx) {
        detector = new GestureDetector(ctx, new GestureHandler());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    /**
     * These hooks do nothing by default; a subclass overrides the ones it needs.
     */
    public void onSwipeRight() {};
    public void onSwipeLeft(){};
    public void onSwipeUp(){};
    public void onSwipeDown(){};
    public void onSingleTap(){};

    private final class GestureHandler extends
            GestureDetector.SimpleOnGestureListener {

        /**
         * Distance is in pixels; the velocity threshold is compared with the detector's velocity,
         * measured in pixels per second.
         */
        private static final int SWIPE_MIN_DISTANCE = 100;
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true consumes the down event through onTouch, so the view keeps receiving
            // the rest of the gesture and flings and taps can be detected.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {

            boolean result = false;

            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();

                // The larger displacement picks the axis: diffX 150 and diffY 40 is horizontal,
                // and a positive diffX is a right swipe.
                if (Math.abs(diffX) > Math.abs(diffY)) {

                    if ((Math.abs(diffX) > SWIPE_MIN_DISTANCE)
                            && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }

                } else if ((Math.abs(diffY) > SWIPE_MIN_DISTANCE)
                        && (Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)) {

                    if (diffY > 0)
                        onSwipeDown();

                    else
                        onSwipeUp();
                }
                // True is returned even when the fling was too short or too slow to trigger a
                // hook.
                result = true;

            } catch (Exception exception) {
                // On any exception the trace is printed and the fling is reported as not handled.
                exception.printStackTrace();
            }
            return result;
        }


        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // This fires only after the detector has ruled out a double tap, so a single tap is
            // reported with a short delay.
            onSingleTap();
            return super.onSingleTapConfirmed(e);
        }
    }

}
