/*
 * Shows each FAQ section name as a row from the help_menu_row layout. Each row's label is cached
 * in a holder kept as the row's tag, so recycled rows skip the lookup. getItem returns null and
 * every id is 0, so code handling a tapped row must read the section from its own list by
 * position.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelrorel.social_core_lib.entities.FaqContent;
import com.pelrorel.social_core_lib.utils.AppUtils;

import java.util.ArrayList;

/**
 * Help category adapter object
 */
public class HelpCategoryAdapter extends BaseAdapter {
    ArrayList<FaqContent.FaqSection> items;
    LayoutInflater inflater;

    public HelpCategoryAdapter(ArrayList<FaqContent.FaqSection> items, LayoutInflater inflater){
        super();
        this.items = items;
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FaqContent.FaqSection section = items.get(position);
        HelpCategoryViewHolder viewHolder = null;
        if(convertView==null){
            convertView = inflater.inflate(R.layout.help_menu_row,null);
            viewHolder = new HelpCategoryViewHolder();
            viewHolder.label = (TextView)convertView.findViewById(R.id.text);
            convertView.setTag(viewHolder);
        }else{
            viewHolder= (HelpCategoryViewHolder) convertView.getTag();
        }
        // Passes the section name and the logo_color resource to AppUtils.styleClubNameWithColor.
        // Its result replaces the label text on every bind, recycled rows included.
        viewHolder.label.setText(AppUtils.styleClubNameWithColor(inflater.getContext(),R.color.logo_color,section.getSectionName()));
        return convertView;
    }

    private class HelpCategoryViewHolder{
        TextView label;
    }
}
