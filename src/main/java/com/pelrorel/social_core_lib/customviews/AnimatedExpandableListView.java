/*
 * Extends ExpandableListView so that an ExpandableBaseAdapter can animate the expanding and
 * collapsing of a group; in setAdapter the view registers itself with that adapter. Expanding
 * starts the adapter's animation and then expands the group in the list at once, while collapsing
 * only starts the animation and hands the adapter a redraw. ExpandState records each group's
 * progress, ExpandAnimation changes a row's height and writes the current height into that state,
 * and AnimatedChildView paints measured child views stacked inside one row, clipped to its current
 * height.
 */
package com.pelrorel.social_core_lib.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.pelrorel.social_core_lib.adapters.ExpandableBaseAdapter;

import java.util.ArrayList;

/**
 * ExpandableListView whose groups grow and shrink with an animation. The adapter must be an
 * ExpandableBaseAdapter, which draws the animating children through an AnimatedChildView.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    /**
     * Animation length in milliseconds, read by the adapter through getAnimationDuration.
     */
    private static final int ANIMATION_DURATION = 300;
    private ExpandableBaseAdapter adapter;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // Only an ExpandableBaseAdapter is stored and given this list.
        if (adapter instanceof ExpandableBaseAdapter) {
            this.adapter = (ExpandableBaseAdapter) adapter;
            this.adapter.setListView(this);
        }
    }

    /**
     * Expands the group, animated when its header is on screen.
     */
    public boolean animateExpandGroup(int groupPos) {
        // The animation state, starting from child 0, is set on the adapter before expandGroup
        // makes the list refresh.
        if (adapter != null && isGroupHeaderVisible(groupPos)) adapter.animateExpand(groupPos, 0);
        return expandGroup(groupPos);
    }

    /**
     * Collapses the group; when animated, the group is collapsed in the list once the animation ends.
     */
    public boolean animateCollapseGroup(int groupPos) {
        if (adapter == null || !isGroupHeaderVisible(groupPos)) return collapseGroup(groupPos);
        // Finds the row at the top of the screen. If it is a child of the group being collapsed,
        // the animation starts from that child; a header row gives child -1 and starts from 0. For
        // example, with child 4 of group 2 on top, collapsing group 2 starts from child 4.
        long packed = getExpandableListPosition(getFirstVisiblePosition());
        int firstChild = getPackedPositionChild(packed);
        adapter.animateCollapse(groupPos, firstChild == -1 || getPackedPositionGroup(packed) != groupPos ? 0 : firstChild);
        adapter.notifyDataSetChanged();
        // Returns the group's current expanded flag, which is unchanged here because the list
        // collapse has not happened yet.
        return isGroupExpanded(groupPos);
    }

    private boolean isGroupHeaderVisible(int groupPos) {
        // Turns the group's flat position into an index among the views on screen; the header
        // counts as visible only if it is laid out and its bottom is above the list's bottom.
        int index = getFlatListPosition(getPackedPositionForGroup(groupPos)) - getFirstVisiblePosition();
        return index >= 0 && index < getChildCount() && getChildAt(index).getBottom() < getBottom();
    }

    public int getAnimationDuration() {
        return ANIMATION_DURATION;
    }

    /**
     * Animation state of one group, kept by the adapter.
     */
    public static class ExpandState {
        public boolean animating = false;
        public boolean expanding;
        public int firstChildPosition;
        /**
         * -1 means no animated height has been recorded yet.
         */
        public int collapseHeight = -1;
    }

    /**
     * One list row that draws a group's real child views stacked, clipped to its animated height.
     */
    public static class AnimatedChildView extends View {
        private final ArrayList<View> views = new ArrayList<View>();
        private Drawable divider;
        private int dividerWidth;
        private int dividerHeight;

        public AnimatedChildView(Context context) {
            super(context);
        }

        public void setDivider(Drawable divider, int dividerWidth, int dividerHeight) {
            this.divider = divider;
            this.dividerWidth = dividerWidth;
            // The height is forced to 0 without a divider, so no space is added between children.
            this.dividerHeight = divider != null ? dividerHeight : 0;
        }

        public void addChildView(View childView) {
            // The view is laid out at its measured size because it is drawn here without being
            // attached to a parent, so it must already be measured.
            childView.layout(0, 0, childView.getMeasuredWidth(), childView.getMeasuredHeight());
            views.add(childView);
        }

        public void clearChildViews() {
            views.clear();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            canvas.save();
            // Clips to this row's current height, so children below the animated edge are cut off.
            canvas.clipRect(0, 0, getWidth(), getHeight());
            for (View v : views) {
                v.draw(canvas);
                // Moving down by each child's height, plus the divider when there is one, places
                // the next child underneath it.
                canvas.translate(0, v.getMeasuredHeight());
                if (divider != null) {
                    divider.setBounds(0, 0, dividerWidth, dividerHeight);
                    divider.draw(canvas);
                    canvas.translate(0, dividerHeight);
                }
            }
            canvas.restore();
        }
    }

    /**
     * Animates a view's layout height from start to end, recording the height in the state.
     */
    public static class ExpandAnimation extends Animation {
        private final View view;
        private final int start;
        private final int delta;
        private final ExpandState state;

        public ExpandAnimation(View view, int start, int end, ExpandState state) {
            this.view = view;
            this.start = start;
            this.delta = end - start;
            this.state = state;
            // Sets the start height at once, so the row has it before the first animation frame.
            view.getLayoutParams().height = start;
            view.requestLayout();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Caps progress at 1: from 0 to 300, halfway gives 150 and any overshoot stays at 300.
            int height = start + (int) (delta * Math.min(interpolatedTime, 1f));
            view.getLayoutParams().height = height;
            state.collapseHeight = height;
            view.requestLayout();
        }
    }
}
