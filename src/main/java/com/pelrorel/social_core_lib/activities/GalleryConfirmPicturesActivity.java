/*
 * Shows the media items passed in as JSON, lets the user pick one to preview, caption it, view it
 * full screen or remove it, and returns the remaining set to the caller. The ordered map of path
 * to MediaObject is the shared state: after start-up it also holds a placeholder entry under the
 * empty key whenever fewer than ten items remain, and every handler reads its size to tell "only
 * placeholder left" (size 1) from real content. Each change to the map or to the selection is
 * followed by buildThumbnailRows, which redraws the strip and the main preview from that state.
 * finishWithResult strips the placeholder, serialises the map back to JSON and closes.
 */
package com.pelrorel.social_core_lib.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelrorel.resources.R;
import com.pelrorel.social_core_lib.customviews.AspectRatioVideoView;
import com.pelrorel.social_core_lib.customviews.MyEditText;
import com.pelrorel.social_core_lib.entities.MediaObject;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.KeyboardVisibilityHandler;
import com.pelrorel.social_core_lib.utils.ScaledBitmap;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Caller must supply a "mediaObjects" JSON extra holding at least one entry; the optional
 * "titleName" extra fills the header title.
 */
public class GalleryConfirmPicturesActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_confirm_pictures);
        bindViews();
        // resize the layout when the keyboard is shown
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("titleName")){
            // The translated "send_to" text carries a <$username$> token that is replaced by the
            // titleName extra.
            titleView.setText(AppUtils.translate(GalleryConfirmPicturesActivity.this, "send_to").replace("<$username$>",getIntent().getExtras().getString("titleName")));
        }

        String json = getIntent().getStringExtra("mediaObjects");
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic map type so Gson builds a
        // LinkedHashMap, which keeps the caller's item order.
        Type type = new TypeToken<LinkedHashMap<String, MediaObject>>() {}.getType();
        mediaObjects = gson.fromJson(json, type);


        trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map is keyed by file path, so the selected item is removed by its path.
                mediaObjects.remove(selectedObject.getPath());
                // Size 9 right after a removal means the map held ten real items and no
                // placeholder; with a placeholder already present, put on the empty key replaces
                // it and the size is unchanged.
                if(mediaObjects.size() == 9){
                    // if we removed a picture, add an image so user can add another
                    MediaObject mo = new MediaObject();
                    mo.setPlaceholder("AddPicture");
                    mediaObjects.put("", mo);

                }
                if (mediaObjects.size() > 1){
                    // The placeholder sits last, so index size-2 is the last real item; e.g. 3
                    // items plus placeholder, delete one, size 3, index 1 is the remaining last
                    // item.
                    selectedObject = new ArrayList<>(mediaObjects.values()).get((mediaObjects.size() - 2));
                }else{
                    // Only the placeholder is left, so the preview, video badge and caption are
                    // cleared by hand because no thumbnail will match a selection.
                    mainImage.setImageResource(0);
                    videoIcon.setVisibility(View.GONE);
                    captionText.setText("");
                }
                buildThumbnailRows();
                updateSelectionCount();

                // With nothing real left, Send is dimmed to half alpha and disabled.
                if(mediaObjects.size() == 1) {
                    AppUtils.setAlphaCompat(sendButton, 0.5f);
                    sendButton.setEnabled(false);
                }
            }
        });

        setupKeyboardHandler();

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Size 1 means only the placeholder remains, so there is nothing to caption.
                if(mediaObjects.size() != 1){
                    typingBox.requestFocus();
                    AppUtils.showKeyboard(typingBox);
                }
            }
        });

        AppUtils.enableTouchFade(doneButton);
        AppUtils.enableTouchFade(closeButton);
        AppUtils.enableTouchFade(sendButton);
        AppUtils.enableTouchFade(cancelButton);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the keyboard triggers the keyboard listener, which is where the typed
                // caption gets saved.
                AppUtils.hideKeyboard(typingBoxContainer);
            }
        });

        // The last incoming item is selected before the placeholder is appended, so the
        // placeholder can never be the initial selection; an empty map would give index -1 here.
        selectedObject = new ArrayList<>(mediaObjects.values()).get((mediaObjects.size() - 1));

        // The placeholder is added only below the ten-item limit, so a full set shows no add tile.
        if(mediaObjects.size() != maxPictures){
            // if less than 10, add a fake object so more images can be added
            MediaObject mo = new MediaObject();
            mo.setPlaceholder("AddPicture");
            mediaObjects.put("", mo);
        }

        updateSelectionCount();
        buildThumbnailRows();
        mainImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No full-screen view while only the placeholder is left.
                if(mediaObjects.size() != 1){
                    showFullScreen();
                }

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel and Close both return RESULT_OK with the current set, just without the
                // sendPressed flag.
                finishWithResult(false);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(false);
            }
        });

        fullScreenImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        fullScreenImage.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                // Taps are ignored when the video, not the image, is showing.
                if(fullScreenImage.getVisibility() == View.VISIBLE) {
                    hideFullScreen();
                }
            }
        });


        // Returning true consumes every touch so nothing underneath the full-screen layer reacts
        // while it is shown or fading.
        fullScreenContainer.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The only path that sets sendPressed in the result.
                finishWithResult(true);
            }
        });
    }

    /**
     * Sets the header count; size 2 means one real item plus the placeholder, so the singular
     * video or photo label is used.
     */
    private void updateSelectionCount() {

        if (mediaObjects.size() == 2) {
            if(hasVideoSelected())
                selectionCountText.setText(mediaObjects.size() - 1 + " " + AppUtils.translate(GalleryConfirmPicturesActivity.this, "video_selected"));
            else
                selectionCountText.setText(mediaObjects.size() - 1 + " " + AppUtils.translate(GalleryConfirmPicturesActivity.this, "photo_selected"));
        }
        else
            selectionCountText.setText((mediaObjects.containsKey("") ? mediaObjects.size() - 1 : mediaObjects.size()) + " " + AppUtils.translate(GalleryConfirmPicturesActivity.this, "photos_selected"));
    }

    // checking to see if there are any videos selected
    private boolean hasVideoSelected() {
        // Returns true as soon as any entry, placeholder included, has the video media type; false
        // after a full pass.
        for (String key : mediaObjects.keySet()) {
            MediaObject mo = mediaObjects.get(key);

            if(mo.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                return true;
        }
        return false;
    }

    /**
     * Opens the full-screen layer for the selected item, choosing image or video by its media
     * type.
     */
    private void showFullScreen() {

        if(selectedObject.getMediaType() != MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            try {

                // The image is decoded scaled to the screen width; if decoding fails the trace is
                // printed and the image view is still shown with whatever bitmap it held before.
                ScaledBitmap sb = new ScaledBitmap(Uri.parse("file://" + selectedObject.getPath()), this, AppUtils.getScreenSize(this).x);
                Bitmap bitmap = sb.getBitmap();
                fullScreenImage.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }

            fullScreenImage.setVisibility(View.VISIBLE);
            fullScreenVideo.setVisibility(View.GONE);
        }
        else {
            fullScreenVideo.setVideoPath(selectedObject.getPath());
            // Seeks 100 ms in, then attaches a MediaController both ways so the controls drive
            // this view.
            fullScreenVideo.seekTo(100);

            MediaController mc = new MediaController(this);
            fullScreenVideo.setMediaController(mc);
            mc.setMediaPlayer(fullScreenVideo);

            fullScreenVideo.start();

            // A timeout of 0 keeps the controller visible until it is hidden.
            mc.show(0);

            fullScreenImage.setVisibility(View.GONE);
            fullScreenVideo.setVisibility(View.VISIBLE);

        }

        // Fades the layer in over 500 ms; fillAfter keeps it at full alpha after the animation
        // ends.
        AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
        alpha.setDuration(500);
        alpha.setFillAfter(true);
        alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The container must be made visible before the animation starts or the fade would not be
        // seen.
        fullScreenContainer.setVisibility(View.VISIBLE);
        fullScreenContainer.startAnimation(alpha);
    }

    private void hideFullScreen() {
        // Fades out over 500 ms; fillAfter holds alpha 0 until the end callback runs.
        AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
        alpha.setDuration(500);
        alpha.setFillAfter(true);
        alpha.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the held animation before hiding lets the next showFullScreen start
                // from a fresh state; playback is stopped only after the fade so the video stays
                // on screen while fading.
                fullScreenContainer.clearAnimation();
                fullScreenContainer.setVisibility(View.GONE);
                fullScreenImage.setVisibility(View.GONE);
                fullScreenVideo.setVisibility(View.GONE);
                fullScreenVideo.stopPlayback();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        fullScreenContainer.startAnimation(alpha);
    }

    /**
     * Rebuilds both thumbnail rows from scratch in map order, and also refreshes the main preview,
     * video badge and caption from the entry whose path matches selectedObject.
     */
    private void buildThumbnailRows() {
        upperRow.removeAllViews();
        bottomRow.removeAllViews();
        // Entries 0 to 4 go to the bottom row and later ones to the upper row, e.g. 7 entries give
        // 5 below and 2 above.
        int count = 0;
        for (String key : mediaObjects.keySet()) {

            final MediaObject mo = mediaObjects.get(key);
            // A fresh row view is inflated per entry; removeAllViews above discards the previous
            // ones.
            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = li.inflate(R.layout.confirm_pictures_row, null);

            ImageView iv = (ImageView) v.findViewById(R.id.iv);
            ImageView ivSelected = (ImageView) v.findViewById(R.id.ivSelectedImage);
            ImageView ivVideo = (ImageView) v.findViewById(R.id.ivVideo);

            // check if we are loading a fake object
            if(mo.getPlaceholder() != null){
                iv.setImageResource(R.drawable.frame_add_image);
            }else {
                // load the thumbnail...
                loadThumbnail(mo.getPath(), iv);
            }
            // Selection is matched by path rather than identity, so a deserialised or re-selected
            // object with the same path still highlights.
            if (selectedObject != null && selectedObject.getPath().equals(mo.getPath())) {
                ivSelected.setVisibility(View.VISIBLE);

                // load the image to the showcase
                loadThumbnail(mo.getPath(), mainImage);
                // show video icon on the main image
                if(mo.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO){
                    videoIcon.setVisibility(View.VISIBLE);
                }else{
                    videoIcon.setVisibility(View.GONE);
                }

                // set caption text
                if(mo.getCaption() != null){
                    captionText.setText(mo.getCaption());
                } else{
                    captionText.setText("");
                }
            }

            if(mo.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO){
                ivVideo.setVisibility(View.VISIBLE);
            }
            // The tag carries the entry into the click listener so the handler works on the tapped
            // item.
            iv.setTag(mo);
            // clicking the fake object finishes with the current selection
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MediaObject tagMo = (MediaObject)v.getTag();
                    // check if we are clicking a fake object
                    if(tagMo.getPlaceholder() != null){
                        // Tapping the add tile closes the screen, returning the current set
                        // without sendPressed.
                        finishWithResult(false);
                    }else {
                        // Selecting only updates selectedObject and redraws; the map is untouched.
                        selectedObject = tagMo;
                        buildThumbnailRows();
                    }
                }
            });

            if(count > 4){
                // The upper row is made visible once a sixth entry exists.
                upperRow.setVisibility(View.VISIBLE);
                upperRow.addView(v);
            }else{
                bottomRow.addView(v);
            }
            count++;
        }
    }

    /**
     * Loads a bitmap into the given view: paths ending in ".mp4" get a full-screen-kind video
     * frame, others a bitmap scaled to 100 dp.
     */
    private void loadThumbnail(String path, ImageView iv) {
        try {
            Bitmap bitmap;

            if (! path.endsWith(".mp4")) {
                ScaledBitmap sb = new ScaledBitmap(Uri.parse("file://" + path), this, AppUtils.dpToPx(100, this));
                bitmap = sb.getBitmap();
            }
            else
                bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);

            iv.setImageBitmap(bitmap);
        } catch (IOException e) {
            // On a decode error the trace is printed and the view keeps its previous image.
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the full-screen layer first; only a second back leaves the screen.
        if(fullScreenContainer.getVisibility() == View.VISIBLE){
            hideFullScreen();
        }else{
            finishWithResult(false);
        }
    }

    private void finishWithResult(boolean shouldSendImages) {
        // Drops the placeholder so the caller receives only real items.
        mediaObjects.remove("");
        Intent i = new Intent();
        Gson gson = new Gson();
        i.putExtra("selectedMediaObjects", gson.toJson(mediaObjects));
        if(shouldSendImages){
            i.putExtra("sendPressed",true);
        }
        // RESULT_OK is set for both cancel and send; the caller tells them apart by sendPressed.
        setResult(RESULT_OK, i);
        finish();
    }

    private RelativeLayout headerContainer;
    private TextView titleView;
    private TextView selectionCountText;
    private TextView doneButton;
    private ImageView editButton;
    private ImageView trashButton;

    private ImageView mainImage;

    private LinearLayout upperRow;
    private LinearLayout bottomRow;

    private ImageView videoIcon;
    private RelativeLayout seekBarContainer;
    private SeekBar seekBar;
    private RelativeLayout captionContainer;
    private TextView captionText;

    private RelativeLayout footerContainer;
    private RelativeLayout stopWatchContainer;
    private TextView closeButton;
    private TextView sendButton;
    private TextView cancelButton;

    private RelativeLayout typingBoxContainer;
    private MyEditText typingBox;

    private RelativeLayout fullScreenContainer;
    private ImageViewTouch fullScreenImage;
    private AspectRatioVideoView fullScreenVideo;

    /**
     * The item shown in the main preview and targeted by delete, caption edit and full screen.
     */
    private MediaObject selectedObject;

    /**
     * Path to item in display order; the empty key is reserved for the add-tile placeholder.
     */
    private LinkedHashMap<String, MediaObject> mediaObjects = new LinkedHashMap<>();
    private int currentIndex = -1;

    /**
     * Upper limit on items; at this count no placeholder is shown.
     */
    private final int maxPictures = 10;

    /**
     * Must run right after setContentView and before any listener setup, since every handler uses
     * these fields.
     */
    private void bindViews() {
        headerContainer = (RelativeLayout) findViewById(R.id.header);
        titleView = (TextView) findViewById(R.id.tvTitle);
        selectionCountText = (TextView) findViewById(R.id.tvNumber);
        doneButton = (TextView) findViewById(R.id.doneButton);
        editButton = (ImageView) findViewById(R.id.ivEdit);
        trashButton = (ImageView) findViewById(R.id.ivTrash);

        mainImage = (ImageView) findViewById(R.id.ivMain);

        upperRow = (LinearLayout) findViewById(R.id.upperRow);
        bottomRow = (LinearLayout) findViewById(R.id.bottomRow);

        videoIcon = (ImageView) findViewById(R.id.ivVideoIcon);
        seekBarContainer = (RelativeLayout) findViewById(R.id.seekBarContainer);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        captionContainer = (RelativeLayout) findViewById(R.id.captionContainer);
        captionText = (TextView) findViewById(R.id.tvCaption);

        footerContainer = (RelativeLayout) findViewById(R.id.footerContainer);
        stopWatchContainer = (RelativeLayout) findViewById(R.id.stopWatchContainer);
        closeButton = (TextView) findViewById(R.id.closeButton);
        sendButton = (TextView) findViewById(R.id.sendButton);
        cancelButton = (TextView) findViewById(R.id.cancelButton);

        typingBoxContainer = (RelativeLayout) findViewById(R.id.typingBoxContainer);
        typingBox = (MyEditText) findViewById(R.id.etTypingBox);

        fullScreenContainer = (RelativeLayout) findViewById(R.id.mediaFullScreen);
        fullScreenImage = (ImageViewTouch) findViewById(R.id.fullScreenImage);
        fullScreenVideo = (AspectRatioVideoView) findViewById(R.id.fullScreenVideo);
    }

    /**
     * Swaps the screen between browsing and caption-editing modes as the keyboard shows and hides
     * on the root view.
     */
    private void setupKeyboardHandler() {
        /* Keyboard Visibility Handling */
        KeyboardVisibilityHandler kvh = new KeyboardVisibilityHandler();
        kvh.attach((RelativeLayout) findViewById(R.id.root_view), new KeyboardVisibilityHandler.KeyboardListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                if(visible){
                    typingBoxContainer.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.VISIBLE);

                    editButton.setVisibility(View.GONE);
                    trashButton.setVisibility(View.GONE);
                    footerContainer.setVisibility(View.GONE);
                    closeButton.setVisibility(View.GONE);
                    upperRow.setVisibility(View.GONE);
                    bottomRow.setVisibility(View.GONE);

                    // An existing non-empty caption is preloaded into the box for editing.
                    if(selectedObject.getCaption() != null && !selectedObject.getCaption().isEmpty())
                        typingBox.setText(selectedObject.getCaption());
                }else{
                    typingBoxContainer.setVisibility(View.GONE);
                    doneButton.setVisibility(View.GONE);

                    editButton.setVisibility(View.VISIBLE);
                    trashButton.setVisibility(View.VISIBLE);
                    footerContainer.setVisibility(View.VISIBLE);
                    closeButton.setVisibility(View.VISIBLE);
                    upperRow.setVisibility(View.VISIBLE);
                    bottomRow.setVisibility(View.VISIBLE);

                    // Whatever was typed, even empty text, becomes the selected item's caption;
                    // the box is cleared only after it has been read.
                    selectedObject.setCaption(typingBox.getText().toString());
                    captionText.setText(typingBox.getText().toString());
                    typingBox.setText("");
                }
            }
        });
    }
}
