/*
 * Feeds a grid or list with one tile per entry of a caller-owned list of photo files, where a null
 * entry becomes an "add photo" tile. getView binds a recycled row through a PhotoHolder. It picks
 * a caption from the event or the photo category, shows a moderation label or a competition icon,
 * and then either starts an asynchronous thumbnail load or shows a locked placeholder.
 * loadThumbnail marks the ImageView with a fresh token object, so callbacks from an earlier
 * request made for the same recycled view are dropped. Taps go to the PhotoClickListener with the
 * bound entry, which may be null.
 */
package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.graphics.Bitmap;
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

public class MomentPhotoAdapter extends BaseAdapter {
    /**
     * Held by reference, so changes the caller makes to this list appear after
     * notifyDataSetChanged; a null entry is allowed and means the add-photo tile.
     */
    private ArrayList<FileModel> files = null;
    private LayoutInflater inflater = null;
    private PhotoClickListener listener;
    /**
     * When false, no image is requested and every real photo shows the locked gallery drawable.
     */
    private boolean showImages;
    /**
     * Selects the smaller request size (a tenth of the screen width instead of a third) and the
     * extra bitmap transform in loadThumbnail.
     */
    private boolean smallThumbnails;

    public MomentPhotoAdapter(ArrayList<FileModel> files, LayoutInflater inflater, boolean showImages, boolean smallThumbnails, PhotoClickListener listener) {
        this.files = files;
        this.inflater = inflater;
        this.listener = listener;
        this.showImages = showImages;
        this.smallThumbnails = smallThumbnails;
    }
    @Override
    public int getCount() {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        final FileModel file = files.get(position);
        PhotoHolder holder = null;
        // A view is inflated only when none is given for reuse; the holder stored in its tag saves
        // the findViewById lookups on later binds.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.add_photos_moments_item, null);
            holder = new PhotoHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.picture = (ImageView) convertView.findViewById(R.id.picture);
            holder.progress = (WhiplrProgressBar) convertView.findViewById(R.id.progressBar);
            holder.imageInfo = (TextView) convertView.findViewById(R.id.imageInfo);
            holder.happeningIcon = (ImageView) convertView.findViewById(R.id.happeningV);
            AppUtils.enableTouchFade(convertView);

            convertView.setTag(holder);
        } else {
            holder = (PhotoHolder) convertView.getTag();
        }

        // A recycled row keeps whatever the previous item left, so the label, icon and image token
        // are reset before each bind; clearing the tag also makes a pending callback for the old
        // item drop its result.
        holder.happeningIcon.setVisibility(View.GONE);
        holder.imageInfo.setVisibility(View.GONE);
        holder.picture.setTag(null);
        if (file != null) {
            // The name comes from the event name if present, else from the cached event text; if
            // neither is found, the name is cleared.
            if (file.getEventId() != null && !file.getEventId().isEmpty()) {
                if (file.getEventName() != null && !file.getEventName().isEmpty()) {
                    holder.name.setText(file.getEventName());
                } else {
                    Event event = GlobalData.getInstance().findEvent(file.getEventId());
                    if (event != null) {
                        holder.name.setText(event.getText());
                    } else {
                        holder.name.setText("");
                    }
                }
            } else {
                // Files without an event are named by category through the translation key
                // "photos_cat_" plus the category code, so a code of 2 looks up "photos_cat_2".
                holder.name.setText(AppUtils.translate(inflater.getContext(), "photos_cat_" + file.getFileCategory().getCode()));
            }

            // At most one of these marks is shown: a moderation status wins over the competition
            // icon, which appears only when the status is none of the three checked values.
            if (file.getStatus() != null && file.getStatus() == AppTypes.ModerationStatus.PENDING) {
                holder.imageInfo.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.text_default_color));
                holder.imageInfo.setText(AppUtils.translate(inflater.getContext(), "pending1"));
                holder.imageInfo.setVisibility(View.VISIBLE);
            }
            else if (file.getStatus() != null && file.getStatus() == AppTypes.ModerationStatus.DECLINED) {
                holder.imageInfo.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.real_red));
                holder.imageInfo.setText(AppUtils.translate(inflater.getContext(), "image_declined1"));
                holder.imageInfo.setVisibility(View.VISIBLE);
            }
            else if (file.getStatus() != null && file.getStatus() == AppTypes.ModerationStatus.DELETED) {
                holder.imageInfo.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.real_red));
                holder.imageInfo.setText(AppUtils.translate(inflater.getContext(), "image_removed1"));
                holder.imageInfo.setVisibility(View.VISIBLE);
            }
            else if (file.getCompetitionId() != null && !file.getCompetitionId().isEmpty()) {
                holder.happeningIcon.setVisibility(View.VISIBLE);
            }

            // The current user's gender is passed so that a failed load can fall back to a
            // matching avatar.
            if (showImages) {
                loadThumbnail(file, holder.picture, holder.progress, GlobalData.getGlobal().getMySelf().getGender());
            }
            else {
                holder.progress.setVisibility(View.GONE);
                holder.picture.setImageResource(R.drawable.locked_gallery);
            }
        } else {
            holder.progress.setVisibility(View.GONE);
            holder.name.setText(AppUtils.translate(inflater.getContext(), "moment_key"));
            holder.picture.setImageResource(R.drawable.add_photo_moment);
        }

        // A new listener is set on each bind so the click reports the entry now shown in this
        // recycled view, not the one it was first built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPhotoClick(file);
                }
            }
        });

        return convertView;
    }

    /**
     * Requests a square, center-cropped thumbnail through the shared Volley image loader; the side
     * is the screen width divided by 3, or by 10 for small thumbnails, so a 1080-pixel-wide screen
     * asks for 360 or 108 pixels.
     */
    private void loadThumbnail(FileModel file, final ImageView picture, final WhiplrProgressBar progress, final Gender gender) {
        int placeholder = 50;
        int faceToShow = 0;
        int size = AppUtils.getScreenSize(inflater.getContext()).x / 3;
        if (smallThumbnails) {
            size = AppUtils.getScreenSize(inflater.getContext()).x / 10;
        }

        String imageAddress = ImageUtils.getImageUrl(file.getProfileImage(), size, 0, AppTypes.MaskType.NO_MASK, faceToShow, placeholder);
        final int sizeToDisplay = size;
        // A new object per request; comparing it by identity with the view's tag tells whether the
        // view still belongs to this request when a callback arrives.
        final Object token = new Object();
        picture.setTag(token);

        ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
            @Override
            public void onResponse(final ImageLoader.ImageContainer response, boolean isImediate) {
                // Volley's ImageLoader calls onResponse with a null bitmap when the image is not
                // cached and again once it loads, so the null branch below shows the spinner while
                // waiting.
                if (picture.getTag() != token) {
                    return;
                }
                if (response.getBitmap() != null) {
                    progress.setVisibility(View.GONE);
                    if (!smallThumbnails) {
                        picture.setImageBitmap(response.getBitmap());
                    }
                    else {
                        // The transform for small thumbnails runs off the main thread; the result
                        // is posted back to the view, and the token is checked again there because
                        // the view may have been rebound while the thread ran.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final Bitmap bmp = ImageUtils.transformBitmap(inflater.getContext(), response.getBitmap(), 3);
                                picture.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (picture.getTag() == token) {
                                            picture.setImageBitmap(bmp);
                                        }
                                    }
                                });

                            }
                        });
                        thread.start();
                    }
                } else {
                    progress.setVisibility(View.VISIBLE);
                    picture.setImageBitmap(null);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (picture.getTag() != token) {
                    return;
                }
                // On failure the spinner is hidden and a generated small avatar of the requested
                // size, chosen by the gender code, takes the photo's place.
                progress.setVisibility(View.GONE);
                picture.setVisibility(View.VISIBLE);

                picture.setImageBitmap(AppUtils.getSmallAvatar(inflater.getContext(), sizeToDisplay, gender.getCode()));
            }
        };

        VolleySingleton volley = VolleySingleton.getInstance(inflater.getContext());
        volley.getImageLoader().get(imageAddress, imageListener, size, size, ImageView.ScaleType.CENTER_CROP);
    }

    private class PhotoHolder {
        TextView name;
        ImageView picture;
        WhiplrProgressBar progress;
        TextView imageInfo;
        ImageView happeningIcon;
    }

    /**
     * Receives the tapped entry; the argument is null for the add-photo tile.
     */
    public interface PhotoClickListener {
        void onPhotoClick(FileModel file);
    }
}
