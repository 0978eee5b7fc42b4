/*
 * A loading indicator with two looks, chosen by the app_id string resource. If app_id matches
 * either of two Orientation codes, one loader image is centred and the whole layout spins forever.
 * Otherwise six loader images are stacked, rotated 60 degrees apart and given stepped alphas, and
 * onDraw shifts those alphas one place at most every 80 ms. Construction builds and starts the
 * chosen look, and setVisibility starts or stops it. startLoader and stopLoader repeat the same
 * app_id check, so they act on the look built at construction.
 */
package com.pelrorel.social_core_lib.customviews;


import com.pelrorel.resources.R;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;

import java.util.ArrayList;

public class WhiplrProgressBar extends RelativeLayout
{
    /**
     * Used only by the dot look; while true, onDraw keeps scheduling more frames.
     */
    private boolean animating = false;
    /**
     * The six dot images in rotation order; it stays null in the spinner look, which spreadDots
     * checks for.
     */
    ArrayList<ImageView> dots;
    /**
     * Minimum milliseconds between two alpha shifts.
     */
    private final long frameDelay = 80L;
    private long lastFrameTime = 0;
    RotateAnimation spinAnimation;

    public WhiplrProgressBar(Context context) {
        super(context);

        // The same app_id test is repeated in startLoader and stopLoader; a change here must be
        // made in all three places or the wrong look would be started or stopped.
        if (context.getString(R.string.app_id).equals(AppTypes.Orientation.WHIPLR.getCode()) ||
                context.getString(R.string.app_id).equals(AppTypes.Orientation.LESBEE.getCode()))
            setupSpinner();
        else
            setupDots();
    }

    public WhiplrProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (context.getString(R.string.app_id).equals(AppTypes.Orientation.WHIPLR.getCode()) ||
                context.getString(R.string.app_id).equals(AppTypes.Orientation.LESBEE.getCode()))
            setupSpinner();
        else
            setupDots();
    }

    private void setupSpinner() {
        setDrawingCacheEnabled(true);
        ImageView loader = new ImageView(this.getContext());

        loader.setImageResource(R.drawable.loader);
        loader.setPadding(5,5,5,5);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        this.addView(loader, params);

        // Pivots at half the view's own width and height, so it turns about its centre: one turn
        // every 2500 ms at constant speed, repeated forever.
        spinAnimation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setDuration(2500);
        spinAnimation.setInterpolator(new LinearInterpolator());
        spinAnimation.setRepeatCount(Animation.INFINITE);
        // The animation is started on this layout itself, so the centred loader image turns with
        // it.
        startLoader();
    }

    private void setupDots() {
        setDrawingCacheEnabled(true);
        // A RelativeLayout skips onDraw by default; the alpha shifting lives in onDraw, so drawing
        // must be turned on.
        this.setWillNotDraw(false);
        ImageView loader1 = new ImageView(this.getContext());
        ImageView loader2 = new ImageView(this.getContext());
        ImageView loader3 = new ImageView(this.getContext());
        ImageView loader4 = new ImageView(this.getContext());
        ImageView loader5 = new ImageView(this.getContext());
        ImageView loader6 = new ImageView(this.getContext());

        loader1.setImageResource(R.drawable.loader);
        loader2.setImageResource(R.drawable.loader);
        loader3.setImageResource(R.drawable.loader);
        loader4.setImageResource(R.drawable.loader);
        loader5.setImageResource(R.drawable.loader);
        loader6.setImageResource(R.drawable.loader);

        this.addView(loader1);
        this.addView(loader2);
        this.addView(loader3);
        this.addView(loader4);
        this.addView(loader5);
        this.addView(loader6);

        // Alphas run 1 (the default), 0, 0.2, 0.4, 0.6 and 0.8 around the ring, forming a gradient
        // that onDraw then rotates.
        AppUtils.setAlphaCompat(loader2,0.0f);
        AppUtils.setAlphaCompat(loader3,0.2f);
        AppUtils.setAlphaCompat(loader4,0.4f);
        AppUtils.setAlphaCompat(loader5,0.6f);
        AppUtils.setAlphaCompat(loader6,0.8f);

        dots = new ArrayList<ImageView>();
        dots.add(loader1);
        dots.add(loader2);
        dots.add(loader3);
        dots.add(loader4);
        dots.add(loader5);
        dots.add(loader6);

        startLoader();
    }

    public void spreadDots() {
        if (dots != null) {
            // Dot 0 stays at 0 degrees; dot i is rotated 60·i degrees, giving 0, 60, 120, 180, 240
            // and 300.
            for (int i=1; i<dots.size(); i++) {
                dots.get(i).setRotation(60*i);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (animating) {
            // Draws that come sooner than 80 ms after the last shift only request another draw;
            // startLoader resets lastFrameTime to 0, so the first draw shifts at once.
            if (System.currentTimeMillis() - lastFrameTime >= frameDelay) {
                lastFrameTime = System.currentTimeMillis();

                // The last alpha is saved first, because the loop overwrites it before dot 0 is
                // reached.
                float newAlpha = dots.get(dots.size() - 1).getAlpha();

                // Walking backward lets each dot copy its predecessor's alpha before that
                // predecessor changes. For example, 1, 0, .2, .4, .6, .8 becomes .8, 1, 0, .2, .4,
                // .6.
                for (int i = dots.size()-1; i >= 0; i--) {
                    if (i == 0) {
                        AppUtils.setAlphaCompat(dots.get(i), newAlpha);
                    }
                    else {
                        AppUtils.setAlphaCompat(dots.get(i), dots.get(i - 1).getAlpha());
                    }
                }
            }
            // Keeps the loop going; once stopLoader clears animating, the next draw posts nothing
            // and the loop ends.
            postInvalidate();
        }

        super.onDraw(canvas);
    }

    public void startLoader() {
        if (getContext().getString(R.string.app_id).equals(AppTypes.Orientation.WHIPLR.getCode()) ||
                getContext().getString(R.string.app_id).equals(AppTypes.Orientation.LESBEE.getCode()))
            this.startAnimation(spinAnimation);
        else {
            animating = true;
            // Resetting to 0 makes the first draw after a start shift immediately.
            lastFrameTime = 0;
            setWillNotDraw(false);
            setDrawingCacheEnabled(true);
            spreadDots();
            postInvalidate();
        }
    }

    public void stopLoader() {
        if (getContext().getString(R.string.app_id).equals(AppTypes.Orientation.WHIPLR.getCode()) ||
                getContext().getString(R.string.app_id).equals(AppTypes.Orientation.LESBEE.getCode())) {
            // cancel plus clearAnimation removes the spin from this view, so startLoader can start
            // it again later.
            spinAnimation.cancel();
            this.clearAnimation();
        }
        else {
            // Only clears the flag, so the dots freeze with whatever alphas they have.
            animating = false;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Visibility is applied before the loader is started or stopped; showing the view restarts
        // it even if it is already running.
        super.setVisibility(visibility);
        switch (visibility) {
            case View.VISIBLE:
                startLoader();
                break;
            case View.GONE:
            case View.INVISIBLE:
                stopLoader();
                break;
            // Any other value leaves the loader as it is.
            default:
                break;
        }
    }
}
