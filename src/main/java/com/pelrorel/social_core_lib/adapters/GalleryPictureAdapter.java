package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.pelrorel.social_core_lib.entities.MediaObject;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Grid adapter for local gallery media with a selection overlay, a video badge and thumbnails
 * loaded asynchronously.
 */
public class GalleryPictureAdapter extends ArrayAdapter<MediaObject> {

    private ArrayList<MediaObject> items;
    private boolean dimFreeVideos = false;
    private boolean allowFreeVideos = false;
    private LinkedHashMap<String, MediaObject> selectedMap;
    static class GalleryViewHolder {
        public ImageView thumbnail;
        public ImageView selectedOverlay;
        public ImageView videoBadge;
    }
    public GalleryPictureAdapter(Context context, ArrayList<MediaObject> items, LinkedHashMap<String, MediaObject> selectedMap, boolean dimFreeVideos, boolean allowFreeVideos) {
        super(context, R.layout.gallery_picture_item, items);
        this.items = items;
        this.selectedMap = selectedMap;
        this.dimFreeVideos = dimFreeVideos;
        this.allowFreeVideos = allowFreeVideos;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GalleryViewHolder viewHolder = null;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.gallery_picture_item, null);

            viewHolder = new GalleryViewHolder();

            viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.iv);
            viewHolder.selectedOverlay = (ImageView) convertView.findViewById(R.id.ivSelectedImage);
            viewHolder.videoBadge = (ImageView) convertView.findViewById(R.id.ivVideo);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GalleryViewHolder) convertView.getTag();
        }

        MediaObject mediaObject = items.get(position);

        // Selection is keyed by file path, so two media objects with the same path show as
        // selected together.
        if (selectedMap.containsKey(mediaObject.getPath())){
            viewHolder.selectedOverlay.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.selectedOverlay.setVisibility(View.GONE);
        }

        // Alpha is reset first because a recycled view may still be dimmed from a free-status
        // video row.
        AppUtils.setAlphaCompat(convertView, 1f);

        // Type 3 gets the video badge; it is dimmed only when dimming is on, free videos are not
        // allowed, and the current user's status is FREE.
        if (mediaObject.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            if(dimFreeVideos && !allowFreeVideos) {
                if (GlobalData.getInstance().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.FREE) {
                    AppUtils.setAlphaCompat(convertView, .5f);
                }
            }
            viewHolder.videoBadge.setVisibility(View.VISIBLE);
        } else {
            viewHolder.videoBadge.setVisibility(View.GONE);
        }

        // only reload when the view is bound to a different file
        if (viewHolder.thumbnail.getTag() == null || !viewHolder.thumbnail.getTag().equals(mediaObject.getPath())) {

            // The path is stored as the thumbnail's tag before loading so the next bind of the
            // same file can skip the reload.
            viewHolder.thumbnail.setTag(mediaObject.getPath());
            final GalleryViewHolder vh = viewHolder;
            final MediaObject mobj = mediaObject;
            // Decoded at about 100 dp square to limit memory; the bitmap is applied only while the
            // captured holder's tag still holds this path, as the row may have been recycled since.
            ImageLoader.getInstance().loadImage("file://" + mobj.getPath(),
                    new ImageSize(
                            AppUtils.dpToPx(100, getContext()),
                            AppUtils.dpToPx(100, getContext())
                    ),
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {}

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            if (mobj.getPath().equals(vh.thumbnail.getTag())) {
                                vh.thumbnail.setImageBitmap(null);
                            }
                            // Marks the media object itself, so the failure persists after its
                            // view is recycled.
                            mobj.setLoadFailed(true);
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            if (mobj.getPath().equals(vh.thumbnail.getTag())) {
                                vh.thumbnail.setImageBitmap(bitmap);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {}
                    }
            );

        }

        return convertView;

    }

}
