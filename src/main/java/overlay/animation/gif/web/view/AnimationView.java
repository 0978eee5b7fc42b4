/*
 * Decodes a raw gif resource into a Movie when built and draws it scaled to fit and centred,
 * redrawing about every 40 ms while attached. Attaching records the start time. With stopping
 * equal to 1 it also schedules stopAnimation after one play-through; otherwise the gif loops until
 * stopAnimation is called. Stopping happens once: it cancels the pending stop, detaches this view
 * and the two given views from their parents, clears the global initialized flag and notifies the
 * listener.
 */
package overlay.animation.gif.web.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelrorel.social_core_lib.entities.AnimationOverlay;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.io.InputStream;

/**
 * Plays a spark's gif (the raw resource) over the overlay's backdrop and picture: once when
 * stopping is 1, else until stopAnimation. Stopping removes the three views and reports the end.
 */
public class AnimationView extends View {
    /**
     * Fallback length in milliseconds, used both for frame timing and for the single-play stop
     * when the gif failed to decode or reports no duration.
     */
    private static final int DEFAULT_DURATION = 2000;

    private final AnimationOverlay.OverlayListener listener;
    private final ImageView imageView;
    private final View mainView;
    private final int stopping;
    private Movie movie;
    private long start;
    private boolean stopped;

    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopAnimation();
        }
    };

    public AnimationView(Context context, String assetUrl, int displayMode, AnimationOverlay.OverlayListener listener, int stopping,
                         ImageView imageView, View mainView, int animationResId) {
        super(context);
        this.listener = listener;
        this.imageView = imageView;
        this.mainView = mainView;
        this.stopping = stopping;
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        try {
            InputStream in = context.getResources().openRawResource(animationResId);
            movie = Movie.decodeStream(in);
            in.close();
        } catch (Throwable e) {
            movie = null;
        }
    }

    private int duration() {
        return movie != null && movie.duration() > 0 ? movie.duration() : DEFAULT_DURATION;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        start = SystemClock.uptimeMillis();
        if (stopping == 1)
            postDelayed(stopRunnable, duration());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (stopped || movie == null || movie.width() <= 0 || movie.height() <= 0)
            return;
        float scale = Math.min(getWidth() / (float) movie.width(), getHeight() / (float) movie.height());
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2, (getHeight() - movie.height() * scale) / 2);
        canvas.scale(scale, scale);
        // Elapsed time wraps by the duration. For example, 2500 ms into a 2000 ms gif sets time
        // 500, so playback loops.
        movie.setTime((int) ((SystemClock.uptimeMillis() - start) % duration()));
        movie.draw(canvas, 0, 0);
        canvas.restore();
        postInvalidateDelayed(40);
    }

    public void stopAnimation() {
        if (stopped)
            return;
        // Set before removal and the callback, so a second call, including the posted runnable,
        // returns at once and the listener hears only one finish.
        stopped = true;
        removeCallbacks(stopRunnable);
        for (View v : new View[]{this, imageView, mainView}) {
            if (v != null && v.getParent() instanceof ViewGroup)
                ((ViewGroup) v.getParent()).removeView(v);
        }
        GlobalData.getGlobal().setInitialized(false);
        if (listener != null)
            listener.onFinished();
    }
}
