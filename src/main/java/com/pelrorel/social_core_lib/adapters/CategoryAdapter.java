/*
 * Feeds an expandable list with category groups, each wrapping an ActivitySection and a list of
 * children that wrap ActivitySubsection entries. The caller fills the data through setCategories,
 * and the list widget then asks for counts, items and rows by group and child position. Row views
 * are inflated once and reused through view holders kept in each view's tag. Both row kinds colour
 * their text red to mark the chosen state, and child rows also show a check icon.
 */
package com.pelrorel.social_core_lib.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrorel.resources.R;
import com.pelrorel.social_core_lib.customviews.MyTextView;
import com.pelrorel.social_core_lib.useractivities.ActivitySection;
import com.pelrorel.social_core_lib.useractivities.ActivitySubsection;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends ExpandableBaseAdapter {

    private LayoutInflater inflater = null;
    /**
     * Starts empty, so every count is zero until setCategories is called.
     */
    private ArrayList<CategoryGroup> categories = new ArrayList<>();

    public CategoryAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Stores the given list itself, not a copy, so the caller's later edits show up the next time
     * the adapter is queried; passing null makes the count and lookup methods fail with a
     * NullPointerException.
     */
    public void setCategories(ArrayList<CategoryGroup> categories) {
        this.categories = categories;
    }

    /**
     * Looks up the group first and then its child; a position outside either list makes the list
     * lookup fail rather than return null.
     */
    public CategoryChild getChildItem(int groupPosition, int childPosition) {
        return categories.get(groupPosition).children.get(childPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildItem(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child's position doubles as its id, so ids are unique only within one group.
        return childPosition;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            CategoryChild child = getChildItem(groupPosition, childPosition);
            ChildViewHolder holder;

            // A null convertView means there is no row to reuse: inflate one and cache its three
            // subviews in a holder stored as the view's tag, so recycled rows skip the
            // findViewById lookups.
            if (convertView == null) {
                holder = new ChildViewHolder();

                convertView = inflater.inflate(R.layout.activities_sub_cat_item, parent, false);
                holder.nameView = (TextView) convertView.findViewById(R.id.sub_cat_name);
                holder.countView = (TextView) convertView.findViewById(R.id.sub_cat_count);
                holder.checkIcon = (ImageView) convertView.findViewById(R.id.v_chosen_cat);
                convertView.setTag(holder);
            }else{
                 holder = (ChildViewHolder) convertView.getTag();
            }

            holder.nameView.setText(child.subsection.getTitle());
            // The count is always shown in brackets, even when it is zero, so a count of 3 gives
            // "(3)" and 0 gives "(0)", unlike the group row.
            holder.countView.setText("(" + child.subsection.getCount() + ")");

            // Both branches set the colours and the icon visibility because a recycled row may
            // still carry the state of the subsection it showed before.
            if (child.subsection.isSelected()) {
                holder.nameView.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.red));
                holder.countView.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.red));
                holder.checkIcon.setVisibility(View.VISIBLE);
            }else{
                holder.nameView.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.categoryExpandableText));
                holder.countView.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.categoryExpandableText));
                holder.checkIcon.setVisibility(View.GONE);
            }


        return convertView;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        return categories.get(groupPosition).children.size();
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    public CategoryGroup getCategoryGroup(int groupPosition) {
        return categories.get(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getCategoryGroup(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            GroupViewHolder holder = new GroupViewHolder();
            CategoryGroup categoryGroup = getCategoryGroup(groupPosition);

            // Uses the same reuse scheme as child rows, and the two text views are cast to
            // MyTextView when first looked up.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.activities_cat_group_item, parent, false);

                holder.nameView = (MyTextView) convertView.findViewById(R.id.category_name_list);
                holder.countView = (MyTextView) convertView.findViewById(R.id.category_count_list);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }



            holder.nameView.setText(categoryGroup.section.getTitle());

            // A zero count clears the text rather than showing "(0)"; a count of 12 shows "(12)".
            if (categoryGroup.section.getCount() != 0) {
                holder.countView.setText("(" + categoryGroup.section.getCount() + ")");
            } else {
                holder.countView.setText("");
            }

            // Highlighting follows the section's own expanded flag, not the isExpanded argument
            // passed in by the list.
            if (categoryGroup.section.isExpanded()) {
                holder.nameView.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.red));
                holder.countView.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.red));
            }else{
                holder.nameView.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.categoryExpandableText));
                holder.countView.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.categoryExpandableText));
            }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Plain data holder; children must be non-null, since counting and child lookup read it
     * directly.
     */
    public static class CategoryGroup{
        public ActivitySection section;
        public List<CategoryChild> children;
    }

    /**
     * Wraps one subsection, whose selected flag drives the highlight and check icon in child rows.
     */
    public static class CategoryChild{
        public ActivitySubsection subsection;

    }

    /**
     * getGroupView expects a GroupViewHolder in the tag of any recycled group row, and
     * getRealChildView expects a ChildViewHolder in child rows.
     */
    public class GroupViewHolder {
        TextView nameView;
        TextView countView;
    }

    public class ChildViewHolder {
        TextView nameView;
        TextView countView;
        ImageView checkIcon;
    }
}
