/*
 * Plays a delete animation over a picture by letting a ValueAnimator step through integer frame
 * numbers. On each step it looks up the drawable named prefix plus that number, or fades the
 * picture when no such drawable exists. Each new run first stops the previous one, so only one
 * animator is ever current. The listener hears about the end only of the run that is still
 * current.
 */
package com.pelrorel.social_core_lib.customviews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that plays a delete animation over a picture: the drawables named prefix + frame
 * number when the app has them, else a fade-out of the picture.
 */
public class DeletableImageView extends ImageView {

    public interface DeleteAnimationListener {
        void onAnimationEnd();
    }

    private DeleteAnimationListener deleteListener;
    /**
     * The current run; set by play and cleared by stop, so the end callback can tell a live run
     * from a cancelled or replaced one.
     */
    private ValueAnimator animator;

    public DeletableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDeleteAnimationListener(DeleteAnimationListener listener) {
        deleteListener = listener;
    }

    /**
     * Shows picture, then steps through frameCount frames from firstFrame at about 15 per second,
     * repeated repeatCount more times.
     */
    public void playDeleteAnimation(final String framePrefix, int frameCount, int firstFrame, int repeatCount, Bitmap picture) {
        // Cancels any earlier run and restores full alpha, so a fade left by an earlier run does
        // not carry into this one.
        stopDeleteAnimation();
        setImageBitmap(picture);
        // Example: firstFrame 5 and frameCount 10 animate the values 5 to 14.
        final ValueAnimator frames = ValueAnimator.ofInt(firstFrame, firstFrame + frameCount - 1);
        // 66 ms per frame gives about 15 frames a second; 10 frames take 660 ms per pass.
        frames.setDuration(frameCount * 66L);
        // The frames play repeatCount + 1 times in all.
        frames.setRepeatCount(repeatCount);
        frames.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // With prefix "del_" and value 7 this looks up "del_7"; getIdentifier returns 0
                // when the app has no drawable of that name.
                int id = getResources().getIdentifier(framePrefix + animation.getAnimatedValue(), "drawable", getContext().getPackageName());
                // Without the drawable, alpha follows the fraction of the current pass, so the
                // fade starts again on each repeat.
                if (id != 0) setImageResource(id);
                else setAlpha(1f - animation.getAnimatedFraction());
            }
        });
        frames.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cancelling also ends an animator; stop clears the field first, so a cancelled or
                // replaced run fails this check and stays silent.
                if (animator == frames && deleteListener != null) deleteListener.onAnimationEnd();
            }
        });
        animator = frames;
        frames.start();
    }

    public void stopDeleteAnimation() {
        ValueAnimator running = animator;
        // Cleared before cancel because cancel runs the end listener, which must already see the
        // run as no longer current.
        animator = null;
        if (running != null) running.cancel();
        // The last frame shown stays; only the alpha is reset.
        setAlpha(1f);
    }
}
