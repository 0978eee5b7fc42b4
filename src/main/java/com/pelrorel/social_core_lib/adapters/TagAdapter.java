/*
 * Binds a list of tag strings, held by reference, to one-line rows that each show one tag's text.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class TagAdapter extends BaseAdapter {
    ArrayList<String> tags = null;
    private LayoutInflater inflater;

    public TagAdapter(ArrayList<String> tags, LayoutInflater inflater) {
        this.tags = tags;
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    @Override
    public Object getItem(int position) {
        return tags.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final String tag = tags.get(position);

        TagRowHolder holder = null;

        // A row is inflated only when no view is given for reuse; later binds take the holder
        // saved in the view's tag and only replace the text.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.tag_row, null);
            holder = new TagRowHolder();
            holder.name = (TextView) convertView.findViewById(R.id.tag_name);

            convertView.setTag(holder);
        } else {
            holder = (TagRowHolder) convertView.getTag();
        }



        holder.name.setText(tag);

        return convertView;
    }

    private class TagRowHolder{
        TextView name;

    }
}
