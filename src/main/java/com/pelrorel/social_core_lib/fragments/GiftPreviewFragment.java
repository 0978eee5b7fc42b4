/*
 * Previews one gift, given by the giftId argument, and sends it to the user in the userId
 * argument. onCreateView reads the arguments, loads a background image, then plays the gift's
 * bundled video, and shows the points label when gift packages are allowed. The buy button does
 * one of two things. When packages are allowed and no points are cached, it opens a
 * GiftShopFragment child. Otherwise it calls purchaseProduct; on success it sets giftSent, posts
 * the GIFT chat message, stops the video and goes back. canOpen returns false unless a shop child
 * was just removed or a gift has been sent.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.chatutils.ChatCache;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.VolleySingleton;

import java.util.Calendar;
import java.util.UUID;

public class GiftPreviewFragment extends PopupFragment {

    private View rootView;
    private BaseActivity activity;
    private VideoView videoView;
    private RelativeLayout backClickLayout;
    private ImageView giftImage;
    private WhiplrProgressBar progressBar;
    private TextView buyButton;
    private TextView pointsLeftView;
    private TextView giftNameView;
    private String giftsIconsUrl;
    /**
     * Gift product id from the arguments; used for the name key gift_<id>, the background image,
     * the video and the purchase.
     */
    int giftId;
    String recipientId;
    /**
     * Credit cached at the last refresh; the buy button compares against this, not the live
     * credit.
     */
    private int points = 0;
    /**
     * Set only when a purchase succeeds; canOpen and isGiftSent read it.
     */
    private boolean giftSent = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gift_video, null);
        activity = (BaseActivity) getActivity();
        findViews();
        setupViewStyles();
        setupClickListeners();
        // Base URL for gift images; it must be set before loadBackground below builds its URL from
        // it.
        giftsIconsUrl = AppUtils.prefixWithMediaUrl(ConfigManager.getInstance().getConfig().getEndpoint("GIFTSICONS"));
        if (getArguments() != null) {
            if (getArguments().containsKey("giftId")) {
                giftId = getArguments().getInt("giftId");
                giftNameView.setText(AppUtils.translate(activity, "gift_" + giftId));
                loadBackground(giftId);
            }
            if (getArguments().containsKey("userId")) {
                recipientId = getArguments().getString("userId");
            }
        }

        // Without gift packages the points label is hidden and the button reads send. The buy tap
        // then always requests the purchase.
        if (LorrinoAnalytics.getInstance().areGiftPackagesAllowed()) {
            updatePointsDisplay();
        } else {
            pointsLeftView.setVisibility(View.GONE);
            buyButton.setText(AppUtils.translate(activity, "send").toUpperCase());
        }

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // consume touch events
                return true;
            }
        });

        AppUtils.trackScreen(activity, "Gift preview");
        return rootView;
    }

    private void updatePointsDisplay() {
        points = GlobalData.getGlobal().getMySelf().getCredit();
        // With no points the label is hidden and the button keeps the text it already had.
        if (points > 0) {
            pointsLeftView.setVisibility(View.VISIBLE);
            pointsLeftView.setText(points + " " + AppUtils.translate(activity, "points_left2"));
            buyButton.setText(AppUtils.translate(activity, "send").toUpperCase());
        } else {
            pointsLeftView.setVisibility(View.GONE);
        }
    }

    private void findViews() {
        videoView = (VideoView) rootView.findViewById(R.id.videoView);
        backClickLayout = (RelativeLayout) rootView.findViewById(R.id.backClickWrap);
        giftImage = (ImageView) rootView.findViewById(R.id.giftImage);
        progressBar = (WhiplrProgressBar) rootView.findViewById(R.id.giftProgressBar);
        buyButton = (TextView) rootView.findViewById(R.id.buy);
        pointsLeftView = (TextView) rootView.findViewById(R.id.pointsLeft);
        giftNameView = (TextView) rootView.findViewById(R.id.giftName);
    }

    private void setupViewStyles() {
        AppUtils.enableTouchFade(backClickLayout);
        AppUtils.enableTouchFade(buyButton);
    }

    private void setupClickListeners() {
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A zero or negative cached credit diverts to the shop only when gift packages are
                // allowed. Otherwise the purchase is requested regardless of points.
                if (LorrinoAnalytics.getInstance().areGiftPackagesAllowed() && points <= 0) {
                    addChildFragment(new GiftShopFragment(), R.anim.slide_in_from_bottom, R.id.root_view);
                } else {
                    String userId = recipientId;
                    String messageId = UUID.randomUUID().toString();
                    ApiClient.buildUserIdentity().purchaseProduct(activity, userId, null, giftId, messageId,
                            new ApiClient.ConnectCallback() {
                                @Override
                                public void onComplete() {
                                    giftSent = true;
                                    if (LorrinoAnalytics.getInstance().areGiftPackagesAllowed()) {
                                        // Rereads the credit after the purchase so the label shows
                                        // the new balance.
                                        points = GlobalData.getGlobal().getMySelf().getCredit();
                                        pointsLeftView.setText(points + " " + AppUtils.translate(activity, "points_left2"));
                                    }

                                    // add the message only after the purchase went ok
                                    ChatMessage c = new ChatMessage(ChatMessage.MessageType.GIFT, Calendar
                                            .getInstance(), String.valueOf(giftId), ChatMessage.MessageOwner.MINE,
                                            messageId, recipientId, GlobalData.getGlobal().getMySelf().getUserId());
                                    activity.sendPubnubMessage(c);
                                    ChatCache.getInstance().storeMessage(activity, c);
                                    GlobalData.getGlobal().getChatBoard().addMessage(activity, c, false);

                                    // The video is stopped before going back, as on the back tap.
                                    videoView.stopPlayback();
                                    activity.onBackPressed();
                                }

                                @Override
                                public void onError(int errorCode) {
                                    // Every error code shows the same network error popup, and
                                    // giftSent stays false.
                                    activity.showNetworkErrorPopup();
                                }
                            });
                }
            }
        });

        backClickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.stopPlayback();
                activity.onBackPressed();
            }
        });

    }

    private void loadBackground(final int giftId) {
        // Requests a square image as wide as the screen, e.g. 1080 by 1080 on a 1080-pixel-wide
        // screen.
        int size = AppUtils.getScreenSize(activity).x;

        String url = ImageUtils.getResizedImageUrl(giftsIconsUrl + "/gift_" + giftId + "_vidbg.png",
                size, size, ImageUtils.ImageFormat.PNG, 0, 70);

        VolleySingleton.getInstance(activity).getImageLoader().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // If the image fails to load, the video plays at once with no background image.
                progressBar.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                // The video comes from the app's raw resources named gift_<id>, e.g. raw/gift_7
                // for gift 7.
                videoView.setVideoPath("android.resource://" + activity.getPackageName() + "/raw/gift_" + giftId);
                videoView.start();
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley's image loader can call onResponse first with no bitmap while the request
                // is still loading. That case shows the progress bar, and a later call carrying
                // the bitmap shows the image.
                if (response.getBitmap() != null) {
                    progressBar.setVisibility(View.GONE);
                    giftImage.setVisibility(View.VISIBLE);
                    giftImage.setImageBitmap(response.getBitmap());
                    // Shows the still image for 1000 ms, then switches to the video; when the
                    // video completes, the image is shown again.
                    giftImage.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            giftImage.setVisibility(View.GONE);
                            videoView.setVisibility(View.VISIBLE);

                            String uriPath = "android.resource://" + activity.getPackageName() + "/raw/gift_" + giftId;
                            videoView.setVideoPath(uriPath);
                            videoView.start();
                            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    videoView.setVisibility(View.GONE);
                                    giftImage.setVisibility(View.VISIBLE);
                                }
                            });

                        }
                    }, 1000);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    giftImage.setVisibility(View.INVISIBLE);
                }
            }
        }, size, size, ImageView.ScaleType.MATRIX);
    }

    @Override
    public boolean canOpen(Class whatFragment) {
        boolean canOpen = true;
        // Removing an open shop child refreshes the points label from the current credit and
        // returns true. Otherwise the method returns false until a gift has been sent.
        if (removeChildFragmentByClass(GiftShopFragment.class, R.anim.slide_out_to_bottom)) {
            updatePointsDisplay();
        } else if (!giftSent) {
            canOpen = false;
        }
        return canOpen;
    }

    @Override
    public void notifyChildFragments() {

    }

    @Override
    public void showPopup() {

    }

    @Override
    public void dismissPopup() {

    }

    @Override
    public void onResult(Intent result) {

    }

    /**
     * Lets callers check whether the purchase succeeded.
     */
    public boolean isGiftSent() {
        return giftSent;
    }
}
