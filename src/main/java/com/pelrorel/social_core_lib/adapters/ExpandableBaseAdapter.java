/*
 * Base adapter for an expandable list that animates a group's children opening and closing.
 * Subclasses supply the real children through getRealChildrenCount and getRealChildView. The final
 * overrides here replace those children with a single AnimatedChildView while a group is
 * animating. animateExpand or animateCollapse marks the group's state. On the next layout
 * getChildView measures the real children into the dummy view and runs a height animation. When
 * the animation ends it clears the state and calls notifyDataSetChanged so the real rows return.
 * setListView must be called before any animation runs, because the duration is read from the
 * list.
 */
package com.pelrorel.social_core_lib.adapters;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.pelrorel.social_core_lib.customviews.AnimatedExpandableListView;

public abstract class ExpandableBaseAdapter extends BaseExpandableListAdapter {

	private AnimatedExpandableListView listView;

	/**
	 * Per-group animation state keyed by group position, created on demand by getChildState.
	 */
	private SparseArray<AnimatedExpandableListView.ExpandState> childStates;

	public ExpandableBaseAdapter() {
		this.childStates = new SparseArray<AnimatedExpandableListView.ExpandState>();
	}

	public void setListView(AnimatedExpandableListView listView) {
		this.listView = listView;
	}

	/**
	 * Subclass hook for view types. getChildType shifts the result up by one because type 0 is
	 * kept for the animating dummy view.
	 */
	public int getExtraChildType(int groupPosition, int childPosition) {
		return 0;
	}

	public int getExtraChildTypeCount() {
		return 1;
	}

	/**
	 * Never returns null. A missing entry is created and stored, so later calls share the same
	 * object.
	 */
	private AnimatedExpandableListView.ExpandState getChildState(int groupPosition) {
		AnimatedExpandableListView.ExpandState state = childStates.get(groupPosition);
		if (state == null) {
			state = new AnimatedExpandableListView.ExpandState();
			childStates.put(groupPosition, state);
		}
		return state;
	}

	/**
	 * The value -1 marks the collapse height as unknown, so the next collapse measures it again.
	 */
	public void resetCollapsedHeight(int groupPosition) {
		getChildState(groupPosition).collapseHeight = -1;
	}

    /**
     * Only marks the state. The effect comes on the next layout pass, when getChildrenCount,
     * getChildType and getChildView read these fields.
     */
    public void animateExpand(int groupPosition, int startChild) {
		AnimatedExpandableListView.ExpandState state = getChildState(groupPosition);

        state.animating = true;
		state.firstChildPosition = startChild;
		state.expanding = true;
	}

    public void animateCollapse(int groupPosition, int startChild) {
		AnimatedExpandableListView.ExpandState state = getChildState(groupPosition);

		state.animating = true;
		state.firstChildPosition = startChild;
		state.expanding = false;
	}

	/**
	 * Leaves expanding and firstChildPosition unchanged, because only the animating flag decides
	 * which views are built.
	 */
	private void markAnimationDone(int groupPosition) {
		AnimatedExpandableListView.ExpandState state = getChildState(groupPosition);
		state.animating = false;
	}

	@Override
	public final int getChildType(int groupPosition, int childPosition) {
		// Example: with two extra types, a non-animating child of extra type 1 gets type 2. Every
		// child of an animating group gets type 0, so a recycled dummy is never handed to
		// getRealChildView.
		return getChildState(groupPosition).animating ? 0 : getExtraChildType(groupPosition, childPosition) + 1;
	}

	@Override
	public final int getChildTypeCount() {
		// Adds one type for the dummy view.
		return getExtraChildTypeCount() + 1;
	}
	
	/**
	 * Used when a real child has no layout params, so that it can still be measured: full width
	 * and wrap-content height.
	 */
	protected ViewGroup.LayoutParams createDefaultLayoutParams() {
		return new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
	}

	@Override
	public final View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		final AnimatedExpandableListView.ExpandState state = getChildState(groupPosition);
		final AnimatedExpandableListView.AnimatedChildView animChild;
		View childView;
		
		if (state.animating) {
			// Reuses the recycled view only if it is already a dummy. A new dummy starts at height
			// 0, and the animation grows it from there.
			if (!(convertView instanceof AnimatedExpandableListView.AnimatedChildView)) {
				childView = new AnimatedExpandableListView.AnimatedChildView(parent.getContext());
				childView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0));
			} else {
				childView = convertView;
			}
            // Only the position at firstChildPosition, the last one getChildrenCount reports,
            // carries the animated content.
            if (childPosition >= state.firstChildPosition) {
                final ExpandableListView expandableList = (ExpandableListView) parent;
                animChild = (AnimatedExpandableListView.AnimatedChildView) childView;
				animChild.clearChildViews();
				animChild.setDivider(expandableList.getDivider(), parent.getMeasuredWidth(), expandableList.getDividerHeight());

                final int groupSize = getRealChildrenCount(groupPosition);

                int summedHeight = 0;
                int parentHeight = parent.getHeight();

                // The width matches the list exactly. The height is unspecified, so each child
                // reports its natural height unless its params give a fixed positive height.
                int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                for (int i = state.firstChildPosition; i < groupSize; i++) {
                    View view = getRealChildView(groupPosition, i, i == groupSize - 1, null, parent);
                    AbsListView.LayoutParams lp = (AbsListView.LayoutParams) view.getLayoutParams();
                    if (lp == null) {
                        lp = (AbsListView.LayoutParams) createDefaultLayoutParams();
						view.setLayoutParams(lp);
					}
					int childHeightSpec = heightSpec;
					if (lp.height > 0) {
						childHeightSpec = View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY);
					}
					view.measure(widthSpec, childHeightSpec);
                    summedHeight += view.getMeasuredHeight();

                    // Measuring stops once the children fill the list's height, and the rest of
                    // the children are estimated.
                    if (summedHeight >= parentHeight) {
                        animChild.addChildView(view);

                        // We are measuring the height here, going over screen space. Get rough
                        // approximation of how many more children there are and add average height:
                        int averageItemHeight = summedHeight / (i - state.firstChildPosition + 1);
                        // Example: with a parent of 1000px, firstChildPosition 0, groupSize 10 and
                        // 300px children, the sum reaches 1200 at i = 3. The average is 300, and
                        // adding (10 - 3 - 1) * 300 = 1800 gives 3000.
                        summedHeight = summedHeight + ((groupSize - i - 1) * averageItemHeight);
                        break;
                    }
                    animChild.addChildView(view);
                }

                // The tag records the animation running on this dummy: 0 or none means idle, 1
                // means expanding and 2 means collapsing. Repeated getChildView calls during an
                // animation therefore do not restart it.
                Object oTag = animChild.getTag();
                final int tag = oTag == null ? 0 : (Integer) oTag;

                if (state.expanding && tag != 1) {
                    // Grows from 0 to the measured or estimated height.
                    final AnimatedExpandableListView.ExpandAnimation anim = new AnimatedExpandableListView.ExpandAnimation(animChild, 0, summedHeight, state);
					anim.setDuration(listView.getAnimationDuration());
					anim.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {}
						
						@Override
						public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							// Clears animating before notifyDataSetChanged, so the refresh asks
							// for the real children and types. Resetting the tag lets this dummy
							// animate again later.
							markAnimationDone(groupPosition);
							notifyDataSetChanged();
							
							animChild.setTag(0);
						}
					});
					animChild.startAnimation(anim);
					animChild.setTag(1);
				} else if (!state.expanding && tag != 2) {

                    // If the initial collapse height was not set, do so now:
                    if (state.collapseHeight == -1) {
                        // Measured here only when no height is stored. A height that is already
                        // stored is reused as the starting height.
                        state.collapseHeight = summedHeight;
				}

                    final AnimatedExpandableListView.ExpandAnimation anim = new AnimatedExpandableListView.ExpandAnimation(animChild, state.collapseHeight, 0, state);
					anim.setDuration(listView.getAnimationDuration());
					anim.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {}
						
						@Override
						public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							markAnimationDone(groupPosition);
							// The group is collapsed in the list only after the animation, so the
							// children stay visible while they shrink.
							expandableList.collapseGroup(groupPosition);
							notifyDataSetChanged();

                            // Set the intial collapse height to not defined:
                            state.collapseHeight = -1;
							
							animChild.setTag(0);
						}
					});
					animChild.startAnimation(anim);
					animChild.setTag(2);
				}
                return childView;
			} else {
				// Positions before firstChildPosition are shown as empty zero-height rows while
				// the group animates.
				childView.getLayoutParams().height = 0;
			}
		} else {
			// When not animating, the subclass builds the row from the recycled view, which by its
			// type is never a dummy.
			childView = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
		}
		return childView;
	}

	@Override
	public final int getChildrenCount(int groupPosition) {
		AnimatedExpandableListView.ExpandState state = getChildState(groupPosition);

		// Example: a group animating from child 2 reports 3 children. Positions 0 and 1 are
		// zero-height rows and position 2 is the dummy.
		return state.animating ? state.firstChildPosition + 1 : getRealChildrenCount(groupPosition);
	}

	public abstract int getRealChildrenCount(int groupPosition);

	public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

}
