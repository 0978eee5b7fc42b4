package com.pelrorel.social_core_lib.oovoohelper;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;

import com.elviria.sdk.api.ui.VideoPanel;

//VideoPanel is view with width/height which comply to elviria rendered frames
public class VideoPanelRect extends VideoPanel
{

    public VideoPanelRect(Context context, AttributeSet attrs)
    {
	super(context, attrs);
    }

    // A Point stored in the view's tag overrides the measured size.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The superclass measure runs first so a view without a Point tag keeps its normal
        // measured size; setMeasuredDimension must still be called on both paths.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The tag must be a Point or null; any other tag type throws ClassCastException here.
        Point resolution = (Point) getTag();
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (resolution != null)
        {
            width = resolution.x;
            height = resolution.y;
        }
        setMeasuredDimension(width, height);
    }

}
