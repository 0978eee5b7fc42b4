/*
 * Shows a horizontal row of profile-photo tiles, one for each picture the configuration allows,
 * and lets the user long-press an approved photo and drag it along the row to trade places with
 * other tiles. onCreateView gets the photo list from the hosting AddPhotosTabbedActivity and calls
 * populateGrid, which builds every tile, loads its image through loadPhoto and wires its clicks
 * and drag through enableDrag. The slots list and each frame's tag both hold a tile's current
 * position, and the drag handlers keep them in step while swapping the orders and main-image flags
 * of the two FileModels. After each swap the whole file map is submitted through ApiClient.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.app.Activity;
import android.content.ClipData;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.pelrorel.social_core_lib.activities.AddPhotosTabbedActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.AppConfig;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.entities.FileModel;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.enumerators.Gender;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.VolleySingleton;

import java.util.ArrayList;

public class ProfilePhotosFragment2 extends BaseFragment {

    /**
     * Inflated view returned to the fragment host; the drag code looks up profilePhotosContainer
     * through it again when adding and clearing the container's drag listener.
     */
    private RelativeLayout rootLayout;
    private AddPhotosTabbedActivity activity;
    private RelativeLayout photosContainer;
    /**
     * Matched to slots in list order by populateGrid, so it has to be sorted by ascending order.
     * With orders [0, 2], slot 0 and slot 2 get photos and slot 1 gets an add tile. With [2, 0],
     * slot 2 takes the first photo and the order-0 photo is never shown.
     */
    ArrayList<FileModel> photos = new ArrayList<>();
    /**
     * Indexed by current on-screen position. Drag animations swap its entries, so slots.get(tag)
     * always gives the tile now at that position.
     */
    private ArrayList<PhotoSlot> slots = new ArrayList<>();
    /**
     * Counts the skipped, non-approved slots a drag has crossed so the next animated tile travels
     * past them too. It is reset to 1 when a drag starts and after each animation is built.
     */
    private float shiftFactor = 1f;
    private MySelf myself = null;
    /**
     * Drawn in slot 0's overlay. Overlays never move, so the outline stays over the first position
     * whichever photo is there.
     */
    ImageView outlineImage;
    /**
     * Keeps increasing across rebuilds, so every generated view gets an id that the RelativeLayout
     * rules can refer to. Seven ids are used per slot.
     */
    private int nextViewId = 0;

    /**
     * Groups the views of one tile. The moved flags make a slot react only once per direction
     * during a drag; the dragged tile's own listener clears them at ACTION_DRAG_ENDED.
     */
    private class PhotoSlot {
        RelativeLayout frame;
        RelativeLayout overlay;
        ImageView image;
        TextView caption;
        boolean movedRight = false;
        boolean movedLeft = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Order matters below: the activity, the current user and the container must be set before
        // populateGrid reads them.
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_photos_tab_profiles, null);
        activity = (AddPhotosTabbedActivity) getActivity();
        myself = GlobalData.getGlobal().getMySelf();
        findContainer();
        photos = activity.getProfilePhotos();
        populateGrid();
        return rootLayout;
    }

    private void findContainer() {
        photosContainer = (RelativeLayout) rootLayout.findViewById(R.id.profilePhotosContainer);
    }

    /**
     * slots is emptied at once but refilled inside the runnable. runOnUiThread runs it straight
     * away when already on the UI thread and posts it otherwise.
     */
    private void populateGrid() {
        slots.clear();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each cell is a fifth of the screen width and 1.14 times as tall, with a sixth of
                // a cell as the gap. On a 1080 px screen this gives cellDim 216, cellHeight 246
                // and marginX 36.
                int cellDim = (int) (AppUtils.getScreenSize(activity).x / 5d);
                int cellHeight = (int) ((double) cellDim * 1.14d);
                int captionBottomMarginPx = AppUtils.dpToPx(4,activity);
                int marginX = cellDim / 6;

                // Clearing first lets refresh rebuild the row without stacking new tiles on the
                // old ones.
                photosContainer.removeAllViews();

                int photoIndex = 0;
                int photosRemaining = 0;

                // One tile per configured maximum, so slots.size() equals that limit, and the drag
                // loops use it as their bound.
                for (int i = 0; i < ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxProfilePictures); i++) {

                    final View v = new View(activity);
                    final RelativeLayout frame = new RelativeLayout(activity);
                    final RelativeLayout overlay = new RelativeLayout(activity);
                    final ImageView img = new ImageView(activity);
                    final TextView infoTextView = new TextView(activity);
                    final TextView textView = new TextView(activity);
                    final WhiplrProgressBar progress = new WhiplrProgressBar(activity);

                    // Ids are needed because the ALIGN_LEFT, ALIGN_RIGHT, BELOW and ALIGN_BOTTOM
                    // rules name sibling views by id.
                    v.setId(++nextViewId);
                    frame.setId(++nextViewId);
                    img.setId(++nextViewId);
                    textView.setId(++nextViewId);
                    infoTextView.setId(++nextViewId);
                    overlay.setId(++nextViewId);
                    progress.setId(++nextViewId);

                    // Sized like the image and added only to the overlay, v reserves the tile's
                    // area so the slot label can be placed below it.
                    final RelativeLayout.LayoutParams paramsLViewPlaceHolder = new RelativeLayout.LayoutParams(cellDim, cellHeight);

                    final RelativeLayout.LayoutParams paramsImageView = new RelativeLayout.LayoutParams(cellDim, cellHeight);

                    final RelativeLayout.LayoutParams paramsTextView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                    // Zero width combined with ALIGN_LEFT and ALIGN_RIGHT on the placeholder
                    // stretches the label to exactly the tile width.
                    final RelativeLayout.LayoutParams paramsInfoTextView = new RelativeLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT);

                    final RelativeLayout.LayoutParams paramsLayoutTileHolder = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                    final RelativeLayout.LayoutParams paramsLayoutTouchTileHolder = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                    final RelativeLayout.LayoutParams paramsProgressBar = new RelativeLayout.LayoutParams(cellDim / 2, cellDim / 2);
                    paramsProgressBar.addRule(RelativeLayout.CENTER_IN_PARENT);
                    progress.setVisibility(View.GONE);

                    // For slot i above 0 the left edge is i times (cellDim + marginX). With
                    // cellDim 216 and marginX 36, slot 1 sits at 252 and slot 2 at 504. Frame and
                    // overlay share the same offset so they line up.
                    paramsLayoutTouchTileHolder.leftMargin = ((i == 0 ? 0 : marginX) + cellDim) * i;

                    paramsLayoutTileHolder.leftMargin = ((i == 0 ? 0 : marginX) + cellDim) * i;

                    overlay.addView(v, paramsLViewPlaceHolder);

                    overlay.addView(infoTextView, paramsInfoTextView);

                    photosContainer.addView(frame, paramsLayoutTileHolder);

                    // The overlay is added after the frame, so it draws above it and the outline
                    // placed in it covers the photo.
                    photosContainer.addView(overlay, paramsLayoutTouchTileHolder);

                    frame.addView(img, paramsImageView);

                    frame.addView(textView, paramsTextView);

                    frame.addView(progress, paramsProgressBar);

                    // These rules go onto the same params object already handed to addView, so
                    // they take effect at the next layout pass.
                    paramsInfoTextView.addRule(RelativeLayout.ALIGN_LEFT, v.getId());
                    paramsInfoTextView.addRule(RelativeLayout.ALIGN_RIGHT, v.getId());
                    paramsInfoTextView.addRule(RelativeLayout.BELOW, v.getId());
                    paramsInfoTextView.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    paramsInfoTextView.setMargins(5, 5, 5, 5);
                    infoTextView.setGravity(Gravity.CENTER);
                    infoTextView.setTextColor(ContextCompat.getColor(activity, R.color.add_photo_text));
                    infoTextView.setTextSize(12);

                    paramsTextView.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    paramsTextView.addRule(RelativeLayout.ALIGN_BOTTOM, img.getId());
                    paramsTextView.bottomMargin = captionBottomMarginPx;
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(8);
                    textView.setTextColor(ContextCompat.getColor(activity, R.color.white));

                    // The label key is built from the slot index, for example "profile_photo_0"
                    // for the first tile.
                    infoTextView.setText(AppUtils.translate(activity, "profile_photo_" + i));

                    // A slot takes the next unmatched photo only if that photo's order equals the
                    // slot index. Otherwise the photo waits for a later slot and this slot becomes
                    // an add tile.
                    FileModel photo = null;
                    if (photoIndex < photos.size()) {
                        photo = photos.get(photoIndex);
                    }

                    if (photo != null && i == photo.getOrder()) {
                        photoIndex++;
                        if (photo.getStatus() == AppTypes.ModerationStatus.APPROVED) {
                            photosRemaining++;
                        }
                        // The user's gender is passed along only for the fallback avatar that
                        // loadPhoto draws when the download fails.
                        loadPhoto(photo, img, GlobalData.getInstance().getMySelf().getGender(), progress);
                        // The status decides the caption over the image: pending gets plain text,
                        // declined and deleted get red text, and any other status, null included,
                        // hides it.
                        if (photo.getStatus() != null && photo.getStatus() == AppTypes.ModerationStatus.PENDING) {
                            textView.setText(AppUtils.translate(activity, "pending1"));
                        } else if (photo.getStatus() != null && photo.getStatus() == AppTypes.ModerationStatus.DECLINED) {
                            textView.setTextColor(ContextCompat.getColor(activity, R.color.real_red));
                            textView.setText(AppUtils.translate(activity, "image_declined1"));
                        } else if (photo.getStatus() != null && photo.getStatus() == AppTypes.ModerationStatus.DELETED) {
                            textView.setTextColor(ContextCompat.getColor(activity, R.color.real_red));
                            textView.setText(AppUtils.translate(activity, "image_removed1"));
                        } else {
                            textView.setVisibility(View.GONE);
                        }

                        final FileModel finalPhoto = photo;
                        // Placeholder entries open the add-photo options at their own order; real
                        // photos open the photo menu.
                        frame.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (!finalPhoto.isPlaceholder())
                                    activity.showPhotoMenu(finalPhoto);
                                else activity.showAddPhotoOptions(finalPhoto.getOrder(), false);
                            }
                        });
                    } else {
                        // Empty slot: the add-photo drawable, and a click opens the add options
                        // for this position, not for a file.
                        img.setImageResource(R.drawable.add_photo);
                        final int slotIndex = i;
                        frame.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                activity.showAddPhotoOptions(slotIndex, false);
                            }
                        });
                    }

                    // Slots are appended in position order, so index i in the list matches tile i
                    // until a drag swaps them.
                    PhotoSlot slot = new PhotoSlot();
                    slot.frame = frame;
                    slot.overlay = overlay;
                    slot.image = img;
                    slot.caption = textView;
                    slots.add(slot);

                    // photo is null for add tiles; enableDrag then only swallows the long press.
                    enableDrag(frame, i, slot, photo, cellDim);

                    // Only the first position gets the main-picture outline, reusing the image
                    // params so it covers the photo exactly.
                    if (i == 0) {
                        outlineImage = new ImageView(activity);
                        outlineImage.setImageResource(R.drawable.main_profile_image_outline);
                        overlay.addView(outlineImage, paramsImageView);
                    }

                    AppUtils.enableTouchFade(frame);
                }
            }
        });
    }

    private void loadPhoto(FileModel photo, final ImageView img, final Gender gender, final WhiplrProgressBar progress) {
        // The URL asks for the image at the view's current width. Volley's ImageLoader may call
        // onResponse right away with a null bitmap when nothing is cached, and again once the
        // bitmap arrives.
        String url = ImageUtils.buildImageUrl(photo.getFullImage(), AppUtils.getViewWidth(img), 0, AppTypes.MaskType.NO_MASK, 0, 20);
        ImageLoader imageLoader = VolleySingleton.getInstance(activity).getImageLoader();
        imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // The spinner shows while the bitmap is still null and is hidden once the masked
                // image is in place.
                if (response.getBitmap() != null) {
                    ImageUtils.applyMask(activity, img, response.getBitmap(), R.drawable.mask_android, null, true);
                    progress.setVisibility(View.GONE);
                } else progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure a small gender-based avatar, sized to the measured width, is masked
                // like a real photo. The spinner's visibility is left as it was.
                Bitmap b = AppUtils.getSmallAvatar(activity, img.getMeasuredWidth(), gender.getCode());
                ImageUtils.applyMask(activity, img, b, R.drawable.mask_android, null, true);
            }
        }, AppUtils.getViewWidth(img), AppUtils.getViewHeight(img), ImageView.ScaleType.CENTER_CROP);
    }

    private void enableDrag(final RelativeLayout layout, final int index, final PhotoSlot slot, final FileModel photo, final int cellDim) {

        // The tag holds the tile's current position and is read back in every handler instead of
        // index, because swaps change it.
        layout.setTag(index);

        layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // Add tiles consume the long press and do nothing, non-approved photos return
                // false, and only approved photos start a drag.
                if (photo != null) {

                    if (photo.getStatus() != null && photo.getStatus() == AppTypes.ModerationStatus.APPROVED) {

                        // The shadow is drawn from the tile itself. The listeners here never read
                        // the clip data.
                        View.DragShadowBuilder myShadow = new View.DragShadowBuilder(layout);
                        final ClipData data = ClipData.newPlainText("", "");

                        // Listener on the dragged tile: at start it hides the tile so only the
                        // shadow moves, and at end it removes both drag listeners, shows the tile
                        // again and clears every slot's moved flags for the next drag.
                        layout.setOnDragListener(new View.OnDragListener() {
                            @Override
                            public boolean onDrag(View view, DragEvent dragEvent) {
                                if (dragEvent.getAction() == DragEvent.ACTION_DRAG_STARTED) {
                                    shiftFactor = 1f;
                                    layout.setVisibility(View.GONE);
                                } else if (dragEvent.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                                    layout.setOnDragListener(null);
                                    rootLayout.findViewById(R.id.profilePhotosContainer).setOnDragListener(null);
                                    layout.setVisibility(View.VISIBLE);
                                    for (PhotoSlot photoSlot : slots) {
                                        photoSlot.movedRight = false;
                                        photoSlot.movedLeft = false;
                                    }
                                }
                                return false;
                            }
                        });

                        // Container listener: every event other than the start compares the drag's
                        // x against the slots on both sides of the dragged tile's current
                        // position. Returning true keeps location events coming.
                        rootLayout.findViewById(R.id.profilePhotosContainer).setOnDragListener(new View.OnDragListener() {
                            @Override
                            public boolean onDrag(View view, DragEvent dragEvent) {
                                if (dragEvent.getAction() != DragEvent.ACTION_DRAG_STARTED) {

                                    // Slots to the right that the drag passes move one place left
                                    for (int i = (Integer) layout.getTag() + 1; i < slots.size(); i++) {
                                        final PhotoSlot photoSlot = slots.get(i);
                                        int startX = ((RelativeLayout.LayoutParams) photoSlot.frame.getLayoutParams()).leftMargin;
                                        float centerX = dragEvent.getX();
                                        if (dragEvent.getX() > ((RelativeLayout.LayoutParams) photoSlot.frame.getLayoutParams()).leftMargin && !photoSlot.movedRight) {
                                            photoSlot.movedRight = true;
                                            photoSlot.movedLeft = false;

                                            // A slot with no file or a non-approved file at that
                                            // position is skipped. shiftFactor grows so the next
                                            // approved slot slides further. With slot 1 empty and
                                            // slot 2 approved, slot 2 moves left by 2.4 of its own
                                            // width.
                                            if (myself.findFileByIndex(i) == null || myself.findFileByIndex(i).getStatus() == null || myself.findFileByIndex(i).getStatus() != AppTypes.ModerationStatus.APPROVED) {
                                                shiftFactor++;
                                                photoSlot.movedRight = true;
                                                continue;
                                            } else {
                                                // The offset is measured in multiples of the tile's
                                                // own width. setFillAfter keeps the tile at the end
                                                // point until clearAnimation runs in onAnimationEnd.
                                                final TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1.2f * shiftFactor, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
                                                animation.setFillAfter(true);
                                                animation.setDuration(500);
                                                shiftFactor = 1f;
                                                // fixedX saves the dragged tile's old margin before
                                                // that tile takes the target's margin. The target
                                                // gets fixedX when the animation ends, so the two
                                                // swap their layout positions.
                                                final int fixedX = ((RelativeLayout.LayoutParams) layout.getLayoutParams()).leftMargin;
                                                ((RelativeLayout.LayoutParams) layout.getLayoutParams()).leftMargin = ((RelativeLayout.LayoutParams) photoSlot.frame.getLayoutParams()).leftMargin;
                                                layout.requestLayout();
                                                final int targetIndex = i;
                                                animation.setAnimationListener(new Animation.AnimationListener() {
                                                    @Override
                                                    public void onAnimationStart(Animation animation) {
                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animation animation) {
                                                        // The dragged tile's tag still holds its old
                                                        // position here, so the two slot entries are
                                                        // exchanged using it and targetIndex.
                                                        int index = (int) layout.getTag();
                                                        PhotoSlot s = slots.get(index);
                                                        slots.set(targetIndex, s);
                                                        slots.set(index, photoSlot);
                                                        // Only files with category NONE have their order
                                                        // swapped. The file landing at position 0 becomes
                                                        // the main image and is flagged hidden; the other is
                                                        // cleared as main.
                                                        if (photo.getFileCategory() == AppTypes.GroupCategory.NONE) {
                                                            FileModel tempFileModel = myself.findFileByIndex(targetIndex);
                                                            tempFileModel.setOrder(index);
                                                            if (index == 0) {
                                                                tempFileModel.setMainProfileImage(true);
                                                                tempFileModel.setHidden(true);
                                                            } else {
                                                                tempFileModel.setMainProfileImage(false);
                                                            }

                                                            photo.setOrder(targetIndex);
                                                            if (targetIndex == 0) {
                                                                photo.setMainProfileImage(true);
                                                                photo.setHidden(true);
                                                            } else {
                                                                photo.setMainProfileImage(false);
                                                            }
                                                            activity.reloadProfilePhotos();
                                                        }
                                                        ((RelativeLayout.LayoutParams) photoSlot.frame.getLayoutParams()).leftMargin = fixedX;
                                                        // Swapping the tags makes later drag events and the
                                                        // next animation use the new positions.
                                                        photoSlot.frame.setTag(layout.getTag());
                                                        layout.setTag(targetIndex);
                                                        photoSlot.frame.clearAnimation();
                                                        photoSlot.frame.requestLayout();
                                                        // Marks the activity's result as changed, then
                                                        // submits the whole file map; the completion
                                                        // callback does nothing and any error shows the
                                                        // network popup.
                                                        activity.setResultCode(Activity.RESULT_OK);
                                                        ApiClient.buildUserIdentity().submitValues(activity, myself.getFileNameMap(), new ApiClient.ProcessCallback() {
                                                            @Override
                                                            public void onComplete() {

                                                            }

                                                            @Override
                                                            public void onError(int errorCode) {
                                                                activity.showNetworkErrorPopup();
                                                            }
                                                        });
                                                        // Re-layout can draw the moved frames over the
                                                        // overlay, so the outline's overlay is raised to
                                                        // stay above the first position.
                                                        if (outlineImage != null)
                                                            ((View) outlineImage.getParent()).bringToFront();
                                                    }

                                                    @Override
                                                    public void onAnimationRepeat(Animation animation) {
                                                    }
                                                });
                                                photoSlot.frame.startAnimation(animation);
                                            }
                                        }
                                    }

                                    // Slots to the left that the drag passes move one place right
                                    for (int i = (Integer) layout.getTag() - 1; i >= 0; i--) {
                                        final PhotoSlot photoSlot = slots.get(i);
                                        FileModel myselfFileModel = null;
                                        if (dragEvent.getX() < (((RelativeLayout.LayoutParams) photoSlot.frame.getLayoutParams()).leftMargin + cellDim) && !photoSlot.movedLeft) {
                                            photoSlot.movedRight = false;
                                            photoSlot.movedLeft = true;
                                            myselfFileModel = myself.findFileByIndex(i);
                                            // Unlike the right-hand loop, placeholder entries are
                                            // never skipped here, whatever their status, so a
                                            // photo dragged left can trade places with a
                                            // placeholder.
                                            if (myselfFileModel == null || !myselfFileModel.isPlaceholder() && (myselfFileModel.getStatus() == null || myselfFileModel.getStatus() != AppTypes.ModerationStatus.APPROVED)) {
                                                shiftFactor++;
                                                photoSlot.movedLeft = true;
                                            } else {
                                                // Positive offset slides the slot right, by 1.2
                                                // widths times the number of slots being passed.
                                                final TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1.2f * shiftFactor, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
                                                animation.setFillAfter(true);
                                                animation.setDuration(500);
                                                shiftFactor = 1f;
                                                // Same margin exchange as the right-hand branch: the
                                                // dragged tile takes the target's margin now and the
                                                // target gets fixedX when the animation ends.
                                                final int fixedX = ((RelativeLayout.LayoutParams) layout.getLayoutParams()).leftMargin;
                                                ((RelativeLayout.LayoutParams) layout.getLayoutParams()).leftMargin = ((RelativeLayout.LayoutParams) photoSlot.frame.getLayoutParams()).leftMargin;
                                                final int targetIndex = i;
                                                animation.setAnimationListener(new Animation.AnimationListener() {
                                                    @Override
                                                    public void onAnimationStart(Animation animation) {
                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animation animation) {
                                                        int index = (int) layout.getTag();
                                                        final PhotoSlot s = slots.get(index);
                                                        slots.set(targetIndex, s);
                                                        slots.set(index, photoSlot);
                                                        // Set when the moved entry is taken out of the
                                                        // user's files, so the grid is rebuilt after the
                                                        // server accepts the new map.
                                                        boolean shouldRefresh = false;
                                                        if (photo.getFileCategory() == AppTypes.GroupCategory.NONE) {
                                                            FileModel fileToMove = myself.findFileByIndex(targetIndex);
                                                            // Same order swap as the right-hand branch, but
                                                            // fileToMove may then be removed from the file list
                                                            // below.
                                                            fileToMove.setOrder(index);
                                                            if (index == 0) {
                                                                fileToMove.setMainProfileImage(true);
                                                                fileToMove.setHidden(true);
                                                            } else {
                                                                fileToMove.setMainProfileImage(false);
                                                            }
                                                            photo.setOrder(targetIndex);
                                                            if (targetIndex == 0) {
                                                                photo.setMainProfileImage(true);
                                                                photo.setHidden(true);
                                                            } else {
                                                                photo.setMainProfileImage(false);
                                                            }

                                                            // An entry with the all-zero id is dropped and the grid rebuilt after syncing
                                                            if (fileToMove.getId().equals("000000000000000000000000")) {
                                                                myself.getFiles().remove(fileToMove);
                                                                shouldRefresh = true;
                                                            }

                                                            activity.reloadProfilePhotos();
                                                        }
                                                        ((RelativeLayout.LayoutParams) photoSlot.frame.getLayoutParams()).leftMargin = fixedX;
                                                        photoSlot.frame.setTag(layout.getTag());
                                                        layout.setTag(targetIndex);
                                                        photoSlot.frame.clearAnimation();

                                                        photoSlot.frame.requestLayout();
                                                        activity.setResultCode(Activity.RESULT_OK);
                                                        // The flag is copied to a final variable because the
                                                        // network callback runs later. populateGrid runs
                                                        // only after a successful submit.
                                                        final boolean refresh = shouldRefresh;
                                                        ApiClient.buildUserIdentity().submitValues(activity, myself.getFileNameMap(), new ApiClient.ProcessCallback() {
                                                            @Override
                                                            public void onComplete() {
                                                                if (refresh)
                                                                    populateGrid();
                                                            }

                                                            @Override
                                                            public void onError(int errorCode) {
                                                                activity.showNetworkErrorPopup();
                                                            }
                                                        });
                                                        if (outlineImage != null)
                                                            ((View) outlineImage.getParent()).bringToFront();
                                                    }

                                                    @Override
                                                    public void onAnimationRepeat(Animation animation) {
                                                    }
                                                });
                                                photoSlot.frame.startAnimation(animation);
                                            }
                                        }
                                    }
                                }
                                return true;
                            }
                        });
                        // Starts the system drag with the tile as its shadow, no local state and
                        // no flags. The listeners above then handle the rest.
                        layout.startDrag(data, myShadow, null, 0);
                        return true;
                    }
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Public entry for the host activity to rebuild the row after photos change.
     */
    public void refresh() {
        populateGrid();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (int i = 0; i < photosContainer.getChildCount(); i++) {
            View child = photosContainer.getChildAt(i);
        }
    }

}
