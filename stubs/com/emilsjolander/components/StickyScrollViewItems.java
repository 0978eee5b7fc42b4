// Stand-in for the emilsjolander StickyScrollViewItems: a ScrollView that pins the last scrolled-past view tagged "sticky" to its top.
package com.emilsjolander.components;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class StickyScrollViewItems {
    public static class StickyScrollView extends ScrollView {
        private final List<View> stickyViews = new ArrayList<>();
        private View pinned;

        public StickyScrollView(Context context) {
            super(context);
        }

        public StickyScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public StickyScrollView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            stickyViews.clear();
            if (getChildCount() > 0) collect(getChildAt(0));
            updatePinned();
        }

        private void collect(View view) {
            // Only a tag equal to "sticky" counts in this stub, while the library also takes tags
            // that contain "sticky", such as those with its "-nonconstant" or "-hastransparancy"
            // flags.
            if ("sticky".equals(view.getTag())) stickyViews.add(view);
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i));
        }

        private int offset(View view, boolean top) {
            int offset = 0;
            for (View v = view; v != this; v = (View) v.getParent()) {
                if (!(v.getParent() instanceof View)) return Integer.MAX_VALUE;
                offset += top ? v.getTop() : v.getLeft();
            }
            return offset;
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            updatePinned();
        }

        private void updatePinned() {
            View last = null;
            for (View view : stickyViews)
                if (offset(view, true) < getScrollY() && (last == null || offset(view, true) > offset(last, true))) last = view;
            if (last != pinned) {
                pinned = last;
                invalidate();
            }
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (pinned != null) {
                canvas.save();
                // This stub draws the pinned view at the top and nothing more; the library also
                // pushes it up as the next sticky view arrives and passes touches to it.
                canvas.translate(offset(pinned, false), getScrollY());
                pinned.draw(canvas);
                canvas.restore();
            }
        }
    }
}
