/*
 * Backs a list of group search results, where each row shows the result name with the first
 * case-insensitive match of the search query drawn white and bold, a count subtitle, and an icon
 * chosen by the result type. getView reuses recycled rows through a holder kept in the view's tag,
 * and indexOfIgnoreCase supplies where the highlight starts. The query is set only in the
 * constructor, so showing a new query needs a new adapter.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrorel.social_core_lib.entities.GroupSearchResult;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.CustomTypefaceSpan;

import java.util.ArrayList;

public class GroupSearchAdapter extends BaseAdapter{

    LayoutInflater inflater;
    ArrayList<GroupSearchResult> results;
    private String query;

    /**
     * Keeps the given list itself rather than a copy, so getCount and getView read whatever that
     * list holds when they are called.
     */
    public GroupSearchAdapter(ArrayList<GroupSearchResult> results, LayoutInflater inflater, String query){
        this.results = results;
        this.inflater = inflater;
        this.query = query;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int i) {
        return results.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        final GroupSearchResult result = results.get(i);
        final GroupViewHolder holder;

        // The first use of a row inflates it and caches its three child views in a holder. A
        // recycled view gets that holder back from its tag, so every view this adapter hands out
        // must carry a GroupViewHolder tag.
        if(view == null){
            view = inflater.inflate(R.layout.group_recommendation_row, null);
            holder = new GroupViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.text1);
            holder.subtitleView = (TextView) view.findViewById(R.id.text2);
            holder.iconView = (ImageView) view.findViewById(R.id.icon);
            view.setTag(holder);
        }
        else {
            holder = (GroupViewHolder) view.getTag();
        }

        final SpannableString ss = new SpannableString(result.getName());
        if(query != null && !query.isEmpty()){
            // With a non-empty query, the whole title turns gray and only the matched part is
            // later drawn white.
            holder.titleView.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.gray3));
            // Matching ignores case and only the first match is highlighted; the match is found
            // on the original name, so its indexes fit the text being spanned.
            int start = indexOfIgnoreCase(result.getName(), query);
            if(start != -1){
                // The span covers exactly the query's length from the match. For example, the name
                // "Berlin Runners" with the query "run" matches at index 7, so indexes 7 to 10
                // ("Run") are colored and bolded.
                ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(inflater.getContext(), R.color.white)), start, start + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // Span to set text color to some RGB value
                ss.setSpan(new CustomTypefaceSpan("",AppUtils.getTypeface(inflater.getContext(), R.raw.lato_bold)), start, start + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            }
        }
        holder.titleView.setText(ss);
        // Every type starts with the "results" label, and the two group types below replace it
        // with the "users" label.
        holder.subtitleView.setText(result.getCount() + " " + AppUtils.translate(inflater.getContext(), "results_key"));

            if(result.getType() == GroupSearchResult.SearchType.RECENT_SEARCH){
                holder.iconView.setImageResource(R.drawable.result_icon);
            } else if(result.getType() == GroupSearchResult.SearchType.GROUP) {
                holder.iconView.setImageResource(R.drawable.result_groups);
                holder.subtitleView.setText(result.getCount() + " " + AppUtils.translate(inflater.getContext(), "users_key"));
            } else if(result.getType() == GroupSearchResult.SearchType.GROUP_BY_INVITATION){
                holder.iconView.setImageResource(R.drawable.result_locked_group);
                holder.subtitleView.setText(result.getCount() + " " + AppUtils.translate(inflater.getContext(), "users_key"));
            } else if(result.getType() == GroupSearchResult.SearchType.TAG) {
                holder.iconView.setImageResource(R.drawable.hashtag);
            }
        return view;
    }

    /**
     * Tries each start index where the whole of part still fits inside text and returns the first
     * where regionMatches ignoring case succeeds, or -1 if none does. A part longer than the text
     * never enters the loop, so the result is -1; for example, "Ab" with "abc" gives -1.
     */
    private static int indexOfIgnoreCase(String text, String part) {
        for (int i = 0; i + part.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, part, 0, part.length())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Holds the row's child views so that recycled rows skip findViewById.
     */
    private class GroupViewHolder{
        TextView titleView;
        TextView subtitleView;
        ImageView iconView;
    }
}
