/*
 * Shows every photo file as a grid tile, with a label, a moderation status line or competition
 * badge, and a thumbnail loaded through Volley. A null entry renders as an add-photo tile labelled
 * private or moment according to showPrivate. A file whose id is "tempFileId" shows a spinner and
 * requests no thumbnail. The requested URL is kept under the R.id.picture tag key, and callbacks
 * drop responses that no longer match, so recycled tiles never take a late image. A click passes
 * the tile's file, possibly null, to the listener.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.entities.Event;
import com.pelrorel.social_core_lib.entities.FileModel;
import com.pelrorel.social_core_lib.enumerators.Gender;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.VolleySingleton;

import java.util.ArrayList;

public class PhotoGridAdapter extends BaseAdapter {
    ArrayList<FileModel> files = null;
    LayoutInflater inflater = null;
    PhotoClickListener listener;
    /**
     * The same flag is read and written by isSelectionMode and setSelectionMode, and it picks the
     * label of the add tile.
     */
    private boolean showPrivate = false;

    public PhotoGridAdapter(ArrayList<FileModel> files, boolean showPrivate, LayoutInflater inflater, PhotoClickListener listener) {
        this.files = files;
        this.inflater = inflater;
        this.showPrivate = showPrivate;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Every entry gets a tile, including null entries.
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FileModel file = files.get(position);
        ViewHolder holder;

        // Only a fresh tile is inflated and searched. Recycled tiles return their holder from the
        // plain tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.add_photos_moments_item, null);
            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.name);
            holder.pictureView = (ImageView) convertView.findViewById(R.id.picture);
            holder.progressBar = (WhiplrProgressBar) convertView.findViewById(R.id.progressBar);
            holder.infoText = (TextView) convertView.findViewById(R.id.imageInfo);
            holder.happeningIcon = (ImageView) convertView.findViewById(R.id.happeningV);
            // Enable fade
            AppUtils.enableTouchFade(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Reset
        holder.happeningIcon.setVisibility(View.GONE);
        holder.infoText.setVisibility(View.GONE);
        // Assign the data
        if (file != null) {
            Event event = null;
            // Files tied to an event are labelled by the event. Other files get the translation of
            // "photos_cat_" followed by their category code.
            if (file.getEventId() != null && !file.getEventId().isEmpty()) {
                // A name stored on the file wins over the globally cached event. If neither is
                // found, nameText is cleared.
                if(file.getEventName() != null && !file.getEventName().isEmpty()) {
                    holder.nameText.setText(file.getEventName());
                }
                else {
                    event = GlobalData.getInstance().findEvent(file.getEventId());
                    if (event != null) {
                        holder.nameText.setText(event.getText());
                    } else {
                        holder.nameText.setText("");
                    }
                }
            }
            else {
                holder.nameText.setText(AppUtils.translate(inflater.getContext(), "photos_cat_"+file.getFileCategory().getCode()));
            }
            // A status label takes precedence over the competition badge, so a tile shows at most
            // one of the two.
            if(file.getStatus() != null && file.getStatus() == AppTypes.ModerationStatus.PENDING) {
                holder.infoText.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.text_default_color));
                holder.infoText.setText(AppUtils.translate(inflater.getContext(), "pending1"));
                holder.infoText.setVisibility(View.VISIBLE);
            }
            else if(file.getStatus() != null && file.getStatus() == AppTypes.ModerationStatus.DECLINED) {
                holder.infoText.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.real_red));
                holder.infoText.setText(AppUtils.translate(inflater.getContext(), "image_declined1"));
                holder.infoText.setVisibility(View.VISIBLE);
            }
            else if(file.getStatus() != null && file.getStatus() == AppTypes.ModerationStatus.DELETED) {
                holder.infoText.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.real_red));
                holder.infoText.setText(AppUtils.translate(inflater.getContext(), "image_removed1"));
                holder.infoText.setVisibility(View.VISIBLE);
            }
            else if(file.getCompetitionId() != null && !file.getCompetitionId().isEmpty()) {
                holder.happeningIcon.setVisibility(View.VISIBLE);
            }
            // A file with id "tempFileId" requests no thumbnail and shows an empty image with a
            // visible spinner. Clearing the keyed tag makes any earlier request for this recycled
            // view drop its response. getId must be non-null here.
            if(!file.getId().equals("tempFileId")) {
                loadThumbnail(file, holder.pictureView, holder.progressBar, GlobalData.getGlobal().getMySelf().getGender());
            }
            else {
                holder.pictureView.setTag(R.id.picture, null);
                holder.pictureView.setImageBitmap(null);
                holder.progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            holder.progressBar.setVisibility(View.GONE);
            // Clearing the URL tag makes any pending thumbnail response for this recycled view be
            // ignored.
            holder.pictureView.setTag(R.id.picture, null);
            holder.pictureView.setImageResource(R.drawable.add_photo_moment);
            // The add tile's label follows the showPrivate flag.
            if(showPrivate) {
                holder.nameText.setText(AppUtils.translate(inflater.getContext(), "private_key"));
            }
            else {
                holder.nameText.setText(AppUtils.translate(inflater.getContext(), "moment_key"));
            }
        }
        // The listener is bound again on every bind, so a click reports the file shown now.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFileClick(file);
                }
            }
        });
        return convertView;
    }

    private void loadThumbnail(FileModel image, final ImageView pictureView, final WhiplrProgressBar progressBar, final Gender gender) {
        // Thumbnail size is a third of the screen width
        final int previewSize = AppUtils.getScreenSize(inflater.getContext()).x / 3;
        final String imageUrl = ImageUtils.buildImageUrl(image.getProfileImage(), previewSize, 0, AppTypes.MaskType.NO_MASK, 0, 50);
        ImageLoader imageLoader = VolleySingleton.getInstance(inflater.getContext()).getImageLoader();
        // The URL is stored under the R.id.picture key instead of the plain tag, which holds the
        // ViewHolder.
        pictureView.setTag(R.id.picture, imageUrl);
        imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Drops the response when the tile has since been bound to another file, a
                // temporary file or the add tile.
                if (!imageUrl.equals(pictureView.getTag(R.id.picture))) {
                    return;
                }
                // Check if the preview was loaded
                if (response.getBitmap() != null) {
                    progressBar.setVisibility(View.GONE);
                    pictureView.setImageBitmap(response.getBitmap());
                } else {
                    // Volley's ImageLoader calls onResponse at once with a null bitmap when the
                    // image is not cached. The spinner shows until a later call brings the bitmap.
                    progressBar.setVisibility(View.VISIBLE);
                    pictureView.setImageBitmap(null);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!imageUrl.equals(pictureView.getTag(R.id.picture))) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                pictureView.setVisibility(View.VISIBLE);
                // On failure, a small avatar for the current user's gender code replaces the
                // thumbnail.
                pictureView.setImageBitmap(AppUtils.getSmallAvatar(inflater.getContext(), previewSize, gender.getCode()));
            }
        }, previewSize, previewSize, ImageView.ScaleType.CENTER_CROP);
    }

    private class ViewHolder {
        TextView nameText;
        ImageView pictureView;
        WhiplrProgressBar progressBar;
        TextView infoText;
        ImageView happeningIcon;
    }

    public boolean isSelectionMode() {
        return showPrivate;
    }

    /**
     * Changes the add tile's label and refreshes the grid.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.showPrivate = selectionMode;
        notifyDataSetChanged();
    }

    /**
     * The file is null when an add-photo tile is clicked.
     */
    public interface PhotoClickListener {
        void onFileClick(FileModel file);
    }
}
