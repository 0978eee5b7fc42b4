/*
 * Callback given the scrolled view with its new and old x and y.
 */
package com.pelrorel.social_core_lib.customviews;

public interface HorizontalScrollListener {
	public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y,
			int oldx, int oldy);
}
