/*
 * Declares a callback for scroll position changes on an observable scroll view.
 */
package com.pelrorel.social_core_lib.customviews;

public interface ScrollViewListener2 {

    public void onScrollChanged(ObservableScrollView scrollView,
                                int i, int i1, int i2, int i3);

}
