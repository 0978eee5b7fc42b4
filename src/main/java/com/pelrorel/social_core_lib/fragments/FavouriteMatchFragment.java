/*
 * Shows a full-screen popup for a mutual favourite with the user passed under the "withUser"
 * argument: both profile pictures, that user's name and distance, and a translated subtext.
 * onCreateView inflates the layout, binds the views, starts the picture loading, fills in the text
 * and wires the two buttons. The pictures load one after the other. Once the other user's image
 * view has a width, the current user's picture is requested at that size, and only when that
 * request ends does loadOtherUserImage run. The start-chatting button leaves the popup and opens a
 * ChatFragment for the same user, who is also stored in GlobalData.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.LocaleUnits;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class FavouriteMatchFragment extends PopupFragment {

    private View rootView;
    private ImageView ownImageView;
    private ImageView otherUserImageView;
    private ImageView closeButton;
    private TextView usernameView;
    private TextView distanceView;
    private TextView startChattingView;
    private TextView subtextView;

    /**
     * Holds the user read from the "withUser" argument in onCreateView; it stays null when the
     * arguments lack that key. The text binding, loadOtherUserImage and the chat click all read
     * it.
     */
    WPRFetisher fetisher = null;



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so the root gets no layout params from the
        // XML.
        rootView = inflater.inflate(R.layout.fragment_favourite_match, null);

        if (getArguments() != null && getArguments().containsKey("withUser"))
            fetisher = getArguments().getParcelable("withUser");


        // Because of the parentless inflate, these params are set here so the popup fills its
        // container.
        rootView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        rootView.requestLayout();

        // Must run before loadImages and the text binding, since both use the fields it assigns.
        bindViews();

        loadImages();

        // Bind text
        usernameView.setText(fetisher.getUsername());
        // The distance comes from the user's other fields and is formatted for the context's
        // locale by LocaleUnits.
        distanceView.setText(LocaleUnits.formatDistance(fetisher.getOtherFields().getDistance(), getContext()));

        // Looks up the translation for "you_are_favs" and replaces every "<$username$>"
        // placeholder in it with the user's name.
        subtextView.setText(AppUtils.translate(getContext(), "you_are_favs").replace("<$username$>", fetisher.getUsername()));


        AppUtils.enableTouchFade(startChattingView);
        startChattingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity activity = (BaseActivity) getActivity();
                // The popup is closed first, so the chat screen is added on top of whatever was
                // under it rather than on top of this popup.
                activity.onBackPressed();
                GlobalData.getInstance().setCurrentFetisher(fetisher);

                ChatFragment chatFragment = new ChatFragment();
                Bundle bundle = new Bundle();
                // The chat screen reads the user under the key "fetisher", not "withUser".
                bundle.putParcelable("fetisher", fetisher);
                chatFragment.setArguments(bundle);

                // Assumes the hosting activity is a BaseActivity, as the cast above requires.
                activity.addFragment(chatFragment, R.anim.slide_in_from_right);

            }
        });

        AppUtils.enableTouchFade(closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Consume all touches so they don't reach the views underneath
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return rootView;
    }

    private void loadImages() {
        // Wait until the image views are measured so the pictures can be requested in the right size
        otherUserImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // onGlobalLayout can fire on every layout pass. The zero-width check skips passes
                // made before measuring, and removing the listener makes the requests happen only
                // once.
                if (AppUtils.getViewWidth(otherUserImageView) > 0) {
                    AppUtils.removeGlobalLayoutListener(otherUserImageView, this);

                    // The requested size is ownImageView's width, read here after layout.
                    String myPictureUrl = AppUtils.prepareImageUrl(ImageUtils.buildSizedImageUrl(GlobalData.getGlobal().getMySelf().getProfilePicture(), AppUtils.getViewWidth(ownImageView), 0, ImageUtils.ImageFormat.JPG, 0, 90));
                    ImageLoader.getInstance().loadImage(myPictureUrl, new ImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String loadedUri, View view, Bitmap bitmap) {
                            // Draws the bitmap through the gradient mask drawable, scaled to the
                            // view's width.
                            ImageUtils.setMaskedImage(getContext(), ownImageView, bitmap, R.drawable.mask_android_gradient, AppUtils.getViewWidth(ownImageView));

                            // The other user's picture is requested only after the current user's
                            // picture has loaded or failed to load. If that first load is
                            // cancelled, neither picture is shown.
                            loadOtherUserImage();
                        }

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            loadOtherUserImage();
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });

                }
            }
        });
    }

    private void loadOtherUserImage() {
        // Reads otherUserImageView's width at call time. This only runs after the layout listener
        // saw that width as non-zero.
        String profilePictureUrl = AppUtils.prepareImageUrl(ImageUtils.buildSizedImageUrl(fetisher.getProfilePicture(), AppUtils.getViewWidth(otherUserImageView), 0, ImageUtils.ImageFormat.JPG, 0, 90));
        ImageLoader.getInstance().loadImage(profilePictureUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingComplete(String loadedUri, View view, Bitmap bitmap) {
                // On failure or cancellation the view keeps whatever the layout shows; the other
                // callbacks do nothing.
                ImageUtils.setMaskedImage(getContext(), otherUserImageView, bitmap, R.drawable.mask_android_gradient, AppUtils.getViewWidth(otherUserImageView));
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * Each lookup casts to the type the layout is expected to hold for that id.
     */
    private void bindViews() {
        ownImageView = (ImageView) rootView.findViewById(R.id.myImage);
        otherUserImageView = (ImageView) rootView.findViewById(R.id.otherUserImage);
        closeButton = (ImageView) rootView.findViewById(R.id.xClose);
        usernameView = (TextView) rootView.findViewById(R.id.username);
        distanceView = (TextView) rootView.findViewById(R.id.distance);
        startChattingView = (TextView) rootView.findViewById(R.id.startChatting);
        subtextView = (TextView) rootView.findViewById(R.id.subtext);
    }

    /**
     * The popup show, dismiss and result hooks are left empty for this screen.
     */
    @Override
    public void showPopup() {

    }

    @Override
    public void dismissPopup() {

    }

    @Override
    public void onResult(Intent data) {

    }

    /**
     * Answers false whatever source class is passed.
     */
    @Override
    public boolean canOpen(Class TAGSource) {
        return false;
    }
}
