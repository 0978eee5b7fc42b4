/*
 * Lays out the viewed user's profile photos as one horizontal row of tiles built in code inside
 * photosContainer, one tile per FileModel from the host activity. Each tile is two sibling
 * RelativeLayouts placed at the same left margin. One is a clickable container holding the image,
 * a caption TextView and a progress bar. The other is an overlay frame holding an anchor view and
 * a localized label below it, plus, for the first tile only, an outline image. Images are fetched
 * through Volley's ImageLoader and masked, and a failed load falls back to a default avatar. A tap
 * on a tile asks the activity to open that photo by id.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.pelrorel.social_core_lib.activities.ViewPhotosTabbedActivity;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.entities.FileModel;
import com.pelrorel.social_core_lib.enumerators.Gender;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.AppTypes.MaskType;
import com.pelrorel.social_core_lib.utils.VolleySingleton;

import java.util.ArrayList;

public class ProfilePhotosFragment extends BaseFragment {

    private ViewPhotosTabbedActivity activity;
    private RelativeLayout photosContainer, rootLayout;
    /**
     * Starts empty and is replaced with the activity's list in onCreateView before any tiles are
     * built.
     */
    ArrayList<FileModel> photos = new ArrayList<>();

    private int index = 0;

    /**
     * Holds the outline image added on top of the first tile; it is only set when there is at
     * least one photo.
     */
    ImageView mainImage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_view_photos_tab_profiles, null);

        activity = (ViewPhotosTabbedActivity) getActivity();
        bindContainer();
        photos = activity.getProfilePhotos();
        buildPhotoTiles();

        return rootLayout;
    }

    private void bindContainer() {
        photosContainer = (RelativeLayout) rootLayout.findViewById(R.id.profilePhotosContainer);
    }

    /**
     * Sizes every tile from the screen width. For a 1080 px wide screen: width = 216, height =
     * (int)(216 * 1.14) = 246, spacing = 216 / 6 = 36.
     */
    private void buildPhotoTiles() {
        int width;
        int height;
        int cornerDp = 4;

        // each tile is a fifth of the screen width
        width = (int) (AppUtils.getScreenSize(activity).x / 5.0);
        height = (int) (width * 1.14);

        // The 4 dp corner value becomes pixels here and is used as the avatar's bottom margin.
        int avatarBottomMarginPx = AppUtils.dpToPx(cornerDp, activity);

        int spacing = width / 6;

        // Tiles are added in list order; the loop index sets each tile's position, id and label
        // key.
        for (int i = 0; i < photos.size(); i++) {
            final FileModel file = photos.get(i);

            int gap = 0;


            View image = new View(activity);
            RelativeLayout imageContainerLayout = new RelativeLayout(activity);

            RelativeLayout overlayFrame = new RelativeLayout(activity);



            ImageView img = new ImageView(activity);
            TextView tv = new TextView(activity);
            TextView tvSticker = new TextView(activity);
            final WhiplrProgressBar progressBar = new WhiplrProgressBar(activity);

            RelativeLayout.LayoutParams mainProfileLayoutParams = new RelativeLayout.LayoutParams(width, height);

            RelativeLayout.LayoutParams image_container_parent_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams imAvatarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams stickerLayoutParams = new RelativeLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams image_container_wrapper_params = new RelativeLayout.LayoutParams(width, height);
            RelativeLayout.LayoutParams image_container_layout_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The progress bar is a centered square half a tile wide, 108 px for a 216 px tile.
            RelativeLayout.LayoutParams dialogLayout = new RelativeLayout.LayoutParams(width / 2, width / 2);
            dialogLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
            // Kept hidden until the image loader reports that no bitmap is ready yet.
            progressBar.setVisibility(View.GONE);



            // Only the first tile has no gap. Every later tile uses spacing in the margin formula
            // below, so the left margin is i * (width + spacing): with the numbers above, 0, 252,
            // 504 for i = 0, 1, 2.
            if (i == 0) {
                gap = 0;
            } else {
                gap = spacing;
            }

            image_container_parent_params.leftMargin = (gap + width) * i;
            image_container_layout_params.leftMargin = (gap + width) * i;

            // The overlay frame is added to photosContainer after the container, so it draws above
            // it; it has no click listener, and taps are handled by the container's listener.
            overlayFrame.addView(image, image_container_wrapper_params);
            overlayFrame.addView(tvSticker, stickerLayoutParams);

            photosContainer.addView(imageContainerLayout, image_container_layout_params);
            photosContainer.addView(overlayFrame, image_container_parent_params);


            imageContainerLayout.addView(img, mainProfileLayoutParams);
            imageContainerLayout.addView(tv, imAvatarLayoutParams);
            imageContainerLayout.addView(progressBar, dialogLayout);

            // The anchor views are given ids here so the rules below can resolve them.
            image.setId(i + 1);
            // Ids start at 1 because RelativeLayout treats a rule anchor of 0 as no rule. Giving
            // image and img the same id is fine because each is only resolved inside its own
            // parent.
            img.setId(i + 1);
            // The label spans the anchor's width and sits below it, so it appears under the tile;
            // the 5 margins are raw pixels, not dp.
            stickerLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, image.getId());
            stickerLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, image.getId());
            stickerLayoutParams.addRule(RelativeLayout.BELOW, image.getId());
            stickerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            stickerLayoutParams.setMargins(5, 5, 5, 5);

            tvSticker.setGravity(Gravity.CENTER);
            tvSticker.setTextColor(ContextCompat.getColor(activity, R.color.add_photo_text));
            tvSticker.setTextSize(12);

            imAvatarLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // The caption is centered and pinned to the image's bottom edge, raised by the 4 dp
            // margin.
            imAvatarLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, img.getId());
            imAvatarLayoutParams.bottomMargin = avatarBottomMarginPx;

            tv.setGravity(Gravity.CENTER);

            tv.setTextSize(8);
            tv.setTextColor(ContextCompat.getColor(activity, R.color.white));



            // Each label key is indexed by position, for example "profile_photo_0" for the first
            // tile.
            tvSticker.setText(AppUtils.getLocalizedString(activity, "profile_photo_" + i));

            // The current user's gender is passed, not the viewed user's; it only selects the
            // default avatar on error.
            loadPhoto(file, img, GlobalData.getInstance().getMySelf().getGender(), progressBar);


            imageContainerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.loadPhotos(file.getId());
                }
            });

            if (i == 0) {
                mainImage = new ImageView(activity);
                mainImage.setImageResource(R.drawable.main_profile_image_outline);
                overlayFrame.addView(mainImage, mainProfileLayoutParams);
            }

            AppUtils.addTouchEffect(imageContainerLayout);
        }
    }

    /**
     * Builds the image URL from the view's width and requests the bitmap at the view's width and
     * height with CENTER_CROP scaling. Successful bitmaps and the fallback avatar both go through
     * the same mask drawable.
     */
    private void loadPhoto(FileModel fileModel, final ImageView image, final Gender genderType, final WhiplrProgressBar dialog) {
        MaskType maskType = MaskType.NO_MASK;
        String attachmentUrl = ImageUtils.buildImageUrl(fileModel.getProfileImage(), AppUtils.getViewWidth(image), 0, maskType, 0, 20);

        VolleySingleton.getInstance(activity).getImageLoader().get(attachmentUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley's ImageLoader first calls back with a null bitmap when the image is not
                // cached, and calls again once it arrives, so a null bitmap means a load is still
                // pending.
                if (response.getBitmap() == null) {
                    dialog.setVisibility(View.VISIBLE);
                    return;
                }
                ImageUtils.setMaskedImage(activity, image, response.getBitmap(), R.drawable.mask_android, null, true);
                dialog.setVisibility(View.GONE);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.setVisibility(View.GONE);
                // The fallback avatar is sized to the image's measured width and chosen by the
                // gender code.
                Bitmap tempBitmap = AppUtils.getDefaultAvatar(activity, image.getMeasuredWidth(), genderType.getCode());
                ImageUtils.setMaskedImage(activity, image, tempBitmap, R.drawable.mask_android, null, true);
            }

        }, AppUtils.getViewWidth(image), AppUtils.getViewHeight(image), ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        for(int i = 0; i < photosContainer.getChildCount(); i++) {
            photosContainer.getChildAt(i);
        }
    }
}
