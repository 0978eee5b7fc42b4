/*
 * Animates a view's bottom margin, which must be a LinearLayout margin, between 0 and minus its
 * height to slide it out of or back into place. The direction comes from the starting margin,
 * while the callback depends on the earlier visibility: a visible view ends GONE with onHidden,
 * any other ends with onShown.
 */
package com.pelrorel.social_core_lib.customviews;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.pelrorel.social_core_lib.utils.AppUtils;

public class BottomMarginAnimation extends Animation {
    private int targetBottomMargin;
    private int initialBottomMargin;
    private boolean wasVisible = false;
    private LinearLayout.LayoutParams layoutParams;
    private View view;
    private VisibilityListener listener;
    private boolean finished = false;

    public BottomMarginAnimation(View view, int duration, VisibilityListener listener) {
        this.listener = listener;
        setDuration(duration);
        this.view = view;
        this.layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        wasVisible = view.getVisibility() == View.VISIBLE;
        initialBottomMargin = this.layoutParams.bottomMargin;
        // Slide out by the view's height when shown, slide back to 0 when hidden
        targetBottomMargin = initialBottomMargin == 0 ? 0 - AppUtils.getViewHeight(view) : 0;
        // The view is made visible first so a hidden view can be seen while it slides in.
        view.setVisibility(View.VISIBLE);

    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1.0f) {
            // Linear step between the margins: from 0 to -200 at time 0.5 gives -100.
            layoutParams.bottomMargin = initialBottomMargin + (int) ((targetBottomMargin - initialBottomMargin) * interpolatedTime);
            view.requestLayout();
        } else {
            // The end state and the callback are applied once, even if the end frame is applied
            // more than once.
            if (!finished) {
                layoutParams.bottomMargin = targetBottomMargin;
                view.requestLayout();
                if (wasVisible){
                    view.setVisibility(View.GONE);
                    if (listener != null){
                        listener.onHidden();
                    }
                }
                else{
                    if (listener != null){
                        listener.onShown();
                    }
                }

                finished =true;
            }

        }
    }

    public interface VisibilityListener{
        void onShown();
        void onHidden();
    }
}
