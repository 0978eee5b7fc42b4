// Stand-in for the pull-to-refresh fork's ScrollViewListener: told of each scroll of an ObservableScrollView.
package com.handmark.pulltorefresh.library;

import android.widget.ScrollView;

public interface ScrollViewListener {
    void onScrollChanged(ScrollView scrollView, int x, int y, int oldX, int oldY);
}
