/*
 * Extends the observable horizontal scroll view so a starting horizontal offset is applied once,
 * right after the first layout, when the content has been measured and scrollTo can reach it.
 */
package com.pelrorel.social_core_lib.customviews;

import android.content.Context;
import android.util.AttributeSet;

public class MyHorizontalScrollView extends ObservableHorizontalScrollView
{
    private int initialScroll = 0;
    boolean initialScrollDone = false;

    public MyHorizontalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed,l,t,r,b);
        // The flag latches after the first layout, so later layouts never reset the position the
        // user has scrolled to.
        if (!initialScrollDone)
        {
            this.scrollTo(initialScroll, 0);
            initialScrollDone = true;
        }
    }

    public int getInitialScroll()
    {
        return initialScroll;
    }

    /**
     * Takes effect only if called before the first layout pass.
     */
    public void setInitialScroll(int initialScroll)
    {
        this.initialScroll = initialScroll;
    }
}
