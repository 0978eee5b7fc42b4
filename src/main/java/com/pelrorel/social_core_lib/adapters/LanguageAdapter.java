/*
 * Shows a list of language codes as readable names, with a checkmark that starts on the language
 * LocaleUnits reports for the inflater's context. getView binds a cached ViewHolder to each row
 * and sets a click listener on it. All rows share the selectedImage field, so tapping a row shows
 * its checkmark and hides the one shown before. A tap only changes what is drawn; nothing in this
 * adapter stores the choice.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.utils.LocaleUnits;

import java.util.ArrayList;

public class LanguageAdapter extends BaseAdapter {

    ArrayList<String> languages;
    LayoutInflater inflater;
    /**
     * Points at the checkmark view that is visible, not at a position. getView sets it for the
     * current language and clicks move it. It is null until a matching row is bound or a row is
     * tapped.
     */
    ImageView selectedImage = null;

    public LanguageAdapter(ArrayList<String> languages, LayoutInflater inflater) {
        this.languages = languages;
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        return languages.size();
    }

    @Override
    public Object getItem(int position) {
        return languages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        String language = languages.get(position);
        final ViewHolder holder;

        if(convertView == null) {
            // A new row looks up its three views once and keeps them in a ViewHolder on the view's
            // tag, so a recycled row in the else branch skips findViewById.
            convertView = inflater.inflate(R.layout.single_language_layout, null);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.languageText);
            holder.checkmark = (ImageView) convertView.findViewById(R.id.languageV);
            holder.wrapper = (RelativeLayout) convertView.findViewById(R.id.languageWrapper);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.text.setText(ConfigManager.getInstance().getConfig().toLanguageName(language));
        // A recycled row gets its checkmark visibility set here, shown for the matching row and
        // hidden for every other row.
        if(language.equals(LocaleUnits.getLanguage(inflater.getContext()))) {
            holder.checkmark.setVisibility(View.VISIBLE);
            selectedImage = holder.checkmark;
        } else {
            holder.checkmark.setVisibility(View.GONE);
        }

        // The listener is replaced each time the row is bound, so it captures the holder as bound
        // now. Tapping the row that is already checked changes nothing.
        holder.wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(holder.checkmark != selectedImage) {
                    holder.checkmark.setVisibility(View.VISIBLE);
                    if(selectedImage != null)
                        selectedImage.setVisibility(View.GONE);
                    selectedImage = holder.checkmark;
                }
            }
        });

        return convertView;
    }

    private class ViewHolder {
        TextView text;
        ImageView checkmark;
        RelativeLayout wrapper;
    }

}
