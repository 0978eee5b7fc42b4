package com.pelrorel.social_core_lib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root of a gift carousel page, shrunk around its centre as it moves away from the middle.
 */
public class GiftsCarouselLinearLayout extends LinearLayout {

    public GiftsCarouselLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScaleBoth(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }
}
