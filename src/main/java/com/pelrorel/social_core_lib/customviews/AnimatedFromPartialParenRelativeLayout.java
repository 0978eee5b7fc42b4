package com.pelrorel.social_core_lib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Panel that starts partly shown at the bottom of its parent, kept at its initial top margin on
 * every layout pass, and slides up by translation.
 */
public class AnimatedFromPartialParenRelativeLayout extends RelativeLayout {

    private int initialTopMargin = -1;

    public AnimatedFromPartialParenRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInitialTopMargin(int topMargin) {
        initialTopMargin = topMargin;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (initialTopMargin >= 0 && getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
            ((ViewGroup.MarginLayoutParams) getLayoutParams()).topMargin = initialTopMargin;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
