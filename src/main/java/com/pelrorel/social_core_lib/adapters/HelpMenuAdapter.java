/*
 * Shows each FAQ subsection's question as a row, using the same help_menu_row layout and holder
 * pattern as the section list. The label is looked up once per inflated row and kept in a holder
 * stored as the row's tag. getItem returns null and every id is 0, so a click handler must take
 * the subsection from its own list by position.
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
 * Help menu adapter object
 */
public class HelpMenuAdapter extends BaseAdapter {

    ArrayList<FaqContent.FaqSection.FaqSubsection> items;
    LayoutInflater inflater;

    public HelpMenuAdapter(ArrayList<FaqContent.FaqSection.FaqSubsection> items, LayoutInflater inflater){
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
        FaqContent.FaqSection.FaqSubsection subsection = items.get(position);
        HelpMenuAdapter.HelpMenuViewHolder viewHolder = null;
        // A new row is inflated with no parent; a recycled row brings its cached label back
        // through its tag.
        if(convertView==null){
            convertView = inflater.inflate(R.layout.help_menu_row,null);
            viewHolder = new HelpMenuAdapter.HelpMenuViewHolder();
            viewHolder.label = (TextView)convertView.findViewById(R.id.text);
            convertView.setTag(viewHolder);
        }else{
            viewHolder= (HelpMenuAdapter.HelpMenuViewHolder) convertView.getTag();
        }
        // Set on every bind, so a recycled row never keeps an earlier question.
        viewHolder.label.setText(AppUtils.styleClubNameWithColor(inflater.getContext(),R.color.logo_color,subsection.getQuestion()));
        return convertView;
    }

    private class HelpMenuViewHolder{
        TextView label;
    }
}
