/*
 * Binds a list of albums into rows inflated from albums_row, and reuses recycled rows through a
 * ViewHolder kept as the view tag. Each row loads a square 100dp image from a local file path
 * through Universal Image Loader and fills two text views from the album.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrorel.social_core_lib.entities.Album;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;

public class AlbumListAdapter extends ArrayAdapter<Album> {
    /**
     * The same list is passed to ArrayAdapter, and getView reads it directly by position.
     */
    private ArrayList<Album> albums;

    public AlbumListAdapter(Context context, ArrayList<Album> albums) {
        super(context, R.layout.albums_row, albums);
        this.albums = albums;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // Only a fresh row is inflated and searched. A recycled row returns its holder from the
        // tag, which avoids repeated findViewById calls.
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.albums_row, null);

            vh = new ViewHolder();
            vh.image = (ImageView) convertView.findViewById(R.id.iv);
            vh.nameText = (TextView) convertView.findViewById(R.id.tvName);
            vh.countText = (TextView) convertView.findViewById(R.id.tvCount);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        Album album = albums.get(position);

        ImageLoader.getInstance().displayImage("file://" + album.getId(),
                vh.image, new ImageSize(AppUtils.dpToPx(100, getContext()),
                        AppUtils.dpToPx(100, getContext())));
        vh.nameText.setText(album.getCoverUrl());
        vh.countText.setText(album.getTitle());
        return convertView;
    }

    /**
     * Holds the row's views so binding needs no lookups.
     */
    static class ViewHolder {
        public ImageView image;
        public TextView nameText;
        public TextView countText;
    }
}
