/*
 * A HorizontalScrollView that reports each change of scroll offset to one optional listener, after
 * the base class has handled it. The listener receives this view plus the new and old x and y
 * offsets.
 */
package com.pelrorel.social_core_lib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ObservableHorizontalScrollView extends HorizontalScrollView
{
    /**
     * Only one listener is held: setting another replaces it, and setting null stops
     * notifications.
     */
    private HorizontalScrollListener scrollViewListener = null;

    public ObservableHorizontalScrollView(Context context)
    {
        super(context);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(HorizontalScrollListener scrollViewListener)
    {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollViewListener != null)
        {
            scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
