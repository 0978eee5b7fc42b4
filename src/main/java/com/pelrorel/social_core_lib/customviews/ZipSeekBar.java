/*
 * Seek bar with a handle built from bitmaps 36 dp in size. Pressing swaps in the white handle and
 * stops the pulse. Releasing short of the maximum animates progress back to 0 over 500 ms, and
 * once it reaches 0 a pulse starts. The pulse moves progress between 0 and max/12 and back, fading
 * a shadow over the handle in step. Touch events still pass to SeekBar, so dragging works as
 * usual.
 */
package com.pelrorel.social_core_lib.customviews;


import com.pelrorel.resources.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.ScaledBitmap;
import com.nineoldandroids.animation.ValueAnimator;

import java.io.IOException;

public class ZipSeekBar extends SeekBar {
    private boolean animating = false;
    /**
     * Handle size in dp; it is converted to pixels before the bitmaps are scaled.
     */
    private final int handleSize = 36;
    private int handleHeight = 0;
    Bitmap handleBitmap = null;
    Bitmap shadowBitmap = null;
    ValueAnimator pulseAnimator;
    BitmapDrawable whiteDrawable;

    public ZipSeekBar(Context context) {
        super(context);
        initThumb();
    }

    public ZipSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initThumb();
    }

    private void initThumb() {
        Bitmap whiteBitmap = null;
        try {
            handleBitmap = new ScaledBitmap(getResources(), R.drawable.start_button_handle, AppUtils.dpToPx(handleSize, getContext())).getBitmap();
            shadowBitmap = new ScaledBitmap(getResources(), R.drawable.start_button_shadow, AppUtils.dpToPx(handleSize, getContext())).getBitmap();
            whiteBitmap = new ScaledBitmap(getResources(), R.drawable.start_button_white, AppUtils.dpToPx(handleSize, getContext())).getBitmap();
        } catch (IOException e) {
            e.printStackTrace();
        }
        BitmapDrawable startingDrawable = new BitmapDrawable(getResources(), handleBitmap);
        whiteDrawable = new BitmapDrawable(getResources(), whiteBitmap);
        handleHeight = handleBitmap.getHeight();

        setThumb(startingDrawable);
        // The offset is a third of the handle width, and every later thumb change sets it again.
        setThumbOffset(handleBitmap.getWidth() / 3);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int finalProgress = 0;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setThumb(whiteDrawable);
                setThumbOffset(handleBitmap.getWidth()/3);
                // pulseAnimator is null until startPulse has run; stopPulse skips the cancel then.
                stopPulse();
                break;
            // At the maximum the handle stays where it is.
            case MotionEvent.ACTION_UP:
                // Slide back to the start unless the handle reached the end
                if (getProgress() < getMax()) {
                    ValueAnimator animator = ValueAnimator.ofInt(getProgress(), finalProgress);
                    animator.setDuration(500);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int animProgress = (Integer) animation.getAnimatedValue();
                            setProgress(animProgress);
                            // The pulse starts at 0 only when none is running, so repeated 0
                            // frames don't stack animators.
                            if (animProgress == 0 && (pulseAnimator == null || !pulseAnimator.isRunning()))
                                startPulse();
                        }
                    });

                    animator.start();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    public void startPulse() {
        animating = true;
        final int startProgress = 0;
        // With a maximum of 120 the pulse moves the progress between 0 and 10.
        final int range = getMax()/12; // progress range of the pulse

        pulseAnimator = ValueAnimator.ofInt(0, range);
        pulseAnimator.setDuration(700);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animProgress = (Integer) animation.getAnimatedValue();
                setProgress(startProgress + animProgress);

                // Each frame composes a new bitmap: the handle, then the shadow drawn over it at
                // shadowAlpha.
                Bitmap shadowedBitmap = Bitmap.createBitmap(handleBitmap.getWidth(), handleBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(shadowedBitmap);
                // Alpha follows the progress: range 10 at progress 5 gives 255*5/10 = 127 in
                // integer math, from 0 up to 255.
                int shadowAlpha = startProgress + (255 * (animProgress)/range);

                Paint paint = new Paint();
                paint.setAlpha(shadowAlpha);
                canvas.drawBitmap(handleBitmap, new Matrix(), null);
                canvas.drawBitmap(shadowBitmap, 0, 0, paint);
                setThumb(new BitmapDrawable(getResources(), shadowedBitmap));
                setThumbOffset(handleBitmap.getWidth() / 3);
            }
        });

        pulseAnimator.start();
    }

    public void stopPulse() {
        animating = false;
        if (pulseAnimator != null)
            pulseAnimator.cancel();
    }

    /**
     * Only sets the flag; it neither starts nor stops pulseAnimator.
     */
    public void setStartAnimating(boolean animating) {
        this.animating = animating;
    }
}
