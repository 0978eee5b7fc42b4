/*
 * Feeds an expandable list of moment categories, where each group row shows a category name with a
 * count and each child shows an entry held as a JSON object. Callers hand over the data with
 * setCategories, and groups and children are then read by position. Two categories, found by
 * comparing their name with the translated events and competition titles, are handled apart from
 * the rest. Their count is the sum of their children's "count" values, their children show event
 * or competition names, and they keep their default text colours. Every other category shows a
 * translated label and its own count, and is highlighted when chosen.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrorel.social_core_lib.customviews.MyTextView;
import com.pelrorel.social_core_lib.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MomentsCategoryAdapter extends ExpandableBaseAdapter {
    private ArrayList<Category> categories = new ArrayList<Category>();
    private LayoutInflater inflater;
    private final int viewTypeCount = 1;

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildItem(groupPosition,childPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getCategory(groupPosition);
    }

    public static class Category {
        public int id;
        public String name;
        public String label;
        public List<ChildItem> children;
        /**
         * Shown in parentheses beside ordinary categories, and only when it is not 0.
         */
        public int count = 0;
        /**
         * Shows the happening icon, but only for the events and competition categories.
         */
        public boolean happening = false;
        /**
         * Highlights the row and shows the chosen icon, but only for ordinary categories.
         */
        public boolean chosen = false;
    }

    public static class ChildItem {
        /**
         * Read for the keys "eventName" or "competitionName", "count" and "isNow"; a missing key
         * raises JSONException.
         */
        public JSONObject data;
        public boolean selected = false;
    }

    public MomentsCategoryAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the list by reference and does not notify the list view, so the caller must trigger
     * a refresh.
     */
    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        // A group whose children list is null counts as having 0 children.
        return categories.get(groupPosition).children == null ? 0 : categories.get(groupPosition).children.size();
    }


    public Category getCategory(int groupPosition) {
        return categories.get(groupPosition);
    }

    public ChildItem getChildItem(int groupPosition, int childPosition) {
        // Returns null for a group with no children list, instead of throwing.
        return categories.get(groupPosition).children == null ? null : categories.get(groupPosition).children.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are their positions, which only stay stable while the children lists are not
        // reordered.
        return categories.get(groupPosition).children == null ? 0 : childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children can be selected only in groups that have a children list.
        return categories.get(groupPosition).children == null ? false : true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {

        // This holder is only used for a newly inflated row; a recycled row takes the holder
        // stored in its tag.
        GroupViewHolder holder = new GroupViewHolder();
        Category category = getCategory(groupPosition);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.moments_cat_group_item, parent, false);
            holder.groupName = (MyTextView) convertView.findViewById(R.id.moment_name_list);
            holder.groupCount = (MyTextView) convertView.findViewById(R.id.m_category_count_list);
            holder.happeningIcon = (ImageView) convertView.findViewById(R.id.v_happening);
            holder.chosenIcon = (ImageView) convertView.findViewById(R.id.v_chosen);
            // The default colours are saved at inflation so the special categories can restore
            // them on a row that was recycled from an ordinary, recoloured category.
            holder.defaultNameColors = holder.groupName.getTextColors();
            holder.defaultCountColors = holder.groupCount.getTextColors();
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        // Each group row's view id is set to its category id.
        convertView.setId(category.id);
        // The match is on translated text, so category.name must hold the localized title for
        // these two categories to be recognized.
        if (category.name.equals(AppUtils.translate(inflater.getContext(), "mom_events_title")) ||
                category.name.equals(AppUtils.translate(inflater.getContext(), "mom_competition_title"))) {
            int type_count = 0;
            // children must be non-null for these categories, and a child without "count" is
            // logged and skipped. For example, counts 2, 0 and 3 give a sum of 5, so the row reads
            // name + " (5)".
            for (int i = 0; i < category.children.size(); i++) {
                try {
                    type_count += category.children.get(i).data.getInt("count");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String name = category.name;
            if (type_count > 0) {
                name += " (" + type_count + ")";
            }
            holder.groupName.setText(name);
            holder.groupCount.setText("");
            if (category.happening) {
                holder.happeningIcon.setVisibility(View.VISIBLE);
            } else {
                holder.happeningIcon.setVisibility(View.GONE);
            }
        } else {
            // The label is translated from a key built from the name, so a name "food" looks up
            // "moments_photos_cat_food". A count of 4 shows as "(4)".
            holder.groupName.setText(AppUtils.translate(inflater.getContext(), "moments_photos_cat_" + category.name));
            holder.happeningIcon.setVisibility(View.GONE);
            if (category.count != 0) {
                holder.groupCount.setText("(" + category.count + ")");
            } else {
                holder.groupCount.setText("");
            }
        }
        // Colours are applied in a separate pass because recycled rows may hold colours from a
        // different kind of category.
        if (!category.name.equals(AppUtils.translate(inflater.getContext(), "mom_events_title")) &&
                !category.name.equals(AppUtils.translate(inflater.getContext(), "mom_competition_title"))) {
            if (category.chosen) {
                holder.groupName.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.text_default_color));
                holder.groupCount.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.text_default_color));
                holder.chosenIcon.setVisibility(View.VISIBLE);
            } else {
                holder.groupName.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.moments_exp_text));
                holder.groupCount.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.moments_exp_text));
                holder.chosenIcon.setVisibility(View.GONE);
            }
        } else {
            holder.groupName.setTextColor(holder.defaultNameColors);
            holder.groupCount.setTextColor(holder.defaultCountColors);
            holder.chosenIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {

        View view = null;
        // When the group has no children list, no view is built and null is returned.
        if (categories.get(groupPosition).children == null) {

        } else {
            final ChildItem item = getChildItem(groupPosition, childPosition);
            ChildViewHolder holder;
            if (convertView == null) {
                holder = new ChildViewHolder();
                view = inflater.inflate(R.layout.moments_cat_child_item, parent, false);
                holder.childTitle = (TextView) view.findViewById(R.id.moment_child_title);
                holder.childCount = (TextView) view.findViewById(R.id.moment_child_count);
                holder.chosenChildIcon = (ImageView) view.findViewById(R.id.v_chosen_child);
                holder.childNowLabel = (TextView) view.findViewById(R.id.moment_child_isNow);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ChildViewHolder) view.getTag();
            }
            // A missing JSON key ends the try early and skips the steps after it, such as the
            // isNow label. Those views keep whatever state they had from a recycled row.
            try {
                if (categories.get(groupPosition).name.equals(AppUtils.translate(inflater.getContext(), "mom_events_title"))) {
                    holder.childTitle.setText(item.data.getString("eventName"));
                    if (item.data.getInt("count") != 0) {
                        holder.childCount.setVisibility(View.VISIBLE);
                        holder.childCount.setText("(" + item.data.getInt("count") + ")");
                    } else {
                        holder.childCount.setVisibility(View.GONE);
                    }
                } else if (categories.get(groupPosition).name.equals(AppUtils.translate(inflater.getContext(), "mom_competition_title"))) {
                    holder.childTitle.setText(item.data.getString("competitionName"));
                    if (item.data.getInt("count") != 0) {
                        holder.childCount.setVisibility(View.VISIBLE);
                        holder.childCount.setText("(" + item.data.getInt("count") + ")");
                    } else {
                        holder.childCount.setVisibility(View.GONE);
                    }
                }

                // Read for every group with children, including groups that are neither events nor
                // competitions.
                if (item.data.getBoolean("isNow")) {
                    holder.childNowLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.childNowLabel.setVisibility(View.GONE);
                }
            } catch (JSONException e) {}
            // Selection colours are applied outside the try, so they still update when reading the
            // JSON fails.
            if (item.selected) {
                holder.childTitle.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.text_default_color));
                holder.childCount.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.text_default_color));
                holder.chosenChildIcon.setVisibility(View.VISIBLE);
            } else {
                holder.childTitle.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.moments_exp_text));
                holder.childCount.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.moments_exp_text));
                holder.chosenChildIcon.setVisibility(View.GONE);
            }
        }

        return view;
    }


    /**
     * Caches a group row's views and its original text colours; it is stored as the row's tag.
     */
    public class GroupViewHolder {
        TextView groupName;
        TextView groupCount;
        ImageView chosenIcon;
        ImageView happeningIcon;
        ColorStateList defaultNameColors;
        ColorStateList defaultCountColors;

    }

    /**
     * Caches a child row's views; it is stored as the row's tag.
     */
    public class ChildViewHolder {
        TextView childTitle;
        TextView childCount;
        TextView childNowLabel;
        ImageView chosenChildIcon;
    }


}
