/*
 * Shows a swipeable carousel of the active gifts from GiftsManager and keeps the name and
 * point-cost labels in step with the chosen page. It lets the user send that gift to the fetisher
 * argument. A send first checks the chat-opener limit and the local credit, then calls
 * purchaseProduct. Only on success is a GIFT chat message sent, cached and added to the chat
 * board. Success then runs a fixed chain of animations: playGiftBounce, flyGiftToChat,
 * showPointsDeduction after 200 ms, then finishWithResult plus animatePoints. finishWithResult
 * sets the activity result and goes back. The sendingGift flag spans the whole chain.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.GiftsGiveActivity;
import com.pelrorel.social_core_lib.activities.GiftsMainActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.chatutils.ChatCache;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.BaseOverlayLayout;
import com.pelrorel.social_core_lib.customviews.GiftsCarouselAdapter;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.products.Gift;
import com.pelrorel.social_core_lib.products.GiftsManager;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.nineoldandroids.view.ViewHelper;

import java.util.Calendar;
import java.util.UUID;

public class GiftCarouselFragment extends PopupFragment {

    private RelativeLayout rootLayout;
    private ViewPager carouselPager;
    private TextView giftNameView;
    private TextView pointsCostView;
    private TextView buyMoreView;
    private RelativeLayout backClickLayout;
    private TextView sendGiftButton;
    private TextView seeAllButton;
    private TextView pointsNumView;
    private TextView chooseGiftView;

    /**
     * Points value the counter currently shows; it starts at 0 so the first animatePoints counts
     * up from zero, and afterwards holds the last credit reached, so later runs count from there.
     */
    private int displayedPoints = 0;
    /**
     * Gift on the carousel page now chosen; set by the adapter callback or, for start position 0,
     * directly in onCreateView.
     */
    private Gift selectedGift;
    /**
     * Copy of selectedGift taken when a purchase starts, so the chat message, the flying image URL
     * and the chat-opener result still refer to the bought gift if the user swipes during the
     * animations.
     */
    private Gift sentGift;
    private BaseActivity activity;
    private WPRFetisher fetisher;
    /**
     * Main-thread handler that runs the points counter ticks posted by animatePoints.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Signed amount added to displayedPoints per tick, about a twentieth of the gap to the credit.
     */
    int pointsStep = 0;
    /**
     * True from the moment a purchase starts until it fails or the success animations finish;
     * while true, send taps do nothing.
     */
    private boolean sendingGift = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_gifts_carousel, null);
        activity = (BaseActivity) getActivity();

        findViews();
        // init carousel view
        // scroll to the first item initially
        int scrollToItem = 0;
        // Reads the optional start position and the fetisher. The fetisher is the recipient used
        // by send and see-all, and its username replaces the <$username$> placeholder in the
        // prompt text.
        if(getArguments() != null) {
            if (getArguments().containsKey("position")) {
                scrollToItem = getArguments().getInt("position");
            }
            if (getArguments().containsKey("fetisher")) {
                fetisher = getArguments().getParcelable("fetisher");
                chooseGiftView.setText(chooseGiftView.getText().toString().replace("<$username$>", fetisher.getUsername()));
            }
        }

        GiftsCarouselAdapter carouselAdapter = new GiftsCarouselAdapter(getContext(), getChildFragmentManager(), carouselPager, scrollToItem, new GiftsCarouselAdapter.OnPageIndexChosenListener() {
            @Override
            public void onPageIndexChosen(int position) {
                // The position indexes the active gift list, so the adapter's pages must follow
                // that list's order.
                selectedGift = GiftsManager.getInstance().getActiveGifts().get(position);
                giftNameView.setText(selectedGift.getName());
                pointsCostView.setText((int) selectedGift.getPrice() + " " + AppUtils.translate(activity, "gift_pts2"));
            }
        });

        // Only the first item gets its labels filled here; any other start position relies on the
        // adapter callback firing for the page scrolled to.
        if (scrollToItem == 0){
            selectedGift = GiftsManager.getInstance().getActiveGifts().get(scrollToItem);
            giftNameView.setText(selectedGift.getName());
            pointsCostView.setText((int) selectedGift.getPrice() + " " + AppUtils.translate(activity, "gift_pts2"));
        }
        carouselPager.setAdapter(carouselAdapter);
        carouselPager.addOnPageChangeListener(carouselAdapter);
        carouselAdapter.notifyDataSetChanged();
        carouselPager.setCurrentItem(scrollToItem);
        // Keeps three pages on each side alive so the neighbouring gifts stay drawn beside the
        // centred one.
        carouselPager.setOffscreenPageLimit(3);
        // A negative margin makes neighbouring pages overlap the current one. Example: screen
        // width 1080 gives (int)(1080 / 4.5) = 240, times 2, so the margin is -480 pixels.
        carouselPager.setPageMargin(-((int)(AppUtils.getScreenSize(getContext()).x / 4.5) * 2));
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // consume touches
                return true;
            }
        });

        AppUtils.enableTouchFade(backClickLayout);
        backClickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        AppUtils.enableTouchFade(buyMoreView);
        buyMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ignore taps while the carousel is busy
                if (!BaseOverlayLayout.isVisible) {
                    // Free-status users get the popup instead of the gift purchase screen;
                    // everyone else opens GiftsMainActivity for a result with request code 9.
                    if (GlobalData.getInstance().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.FREE) {
                        activity.showDekadomPopup(121);
                    } else {
                        Intent intent = new Intent(getContext(), GiftsMainActivity.class);
                        startActivityForResult(intent, 9);
                    }
                }
            }
        });

        AppUtils.enableTouchFade(sendGiftButton);
        sendGiftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks a second purchase while one is in progress or its success animations are
                // still running.
                if (!sendingGift) {
                    // Chat-opener gifts are refused with a text overlay once the chat limit is
                    // reached, before any credit check.
                    if (selectedGift.isChatOpener() && GlobalData.getGlobal().getMySelf().isHostChatLimitReached(activity)) {
                        activity.showTextOverlay(AppUtils.translate(activity, "Too many chat openers Today#").toUpperCase(),
                                AppUtils.translate(activity, "ok#").toUpperCase(), null, true, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.hideOverlay(true);
                                    }
                                });
                    } else {
                        // check if we have enough credits
                        int credits = GlobalData.getGlobal().getMySelf().getCredit();
                        // Checked locally before calling the server. 0 credits reports ZEROCREDIT;
                        // otherwise a price above the credit, e.g. 50 credits for an 80-point
                        // gift, reports NOTENOUGHCREDIT. Both go through showPurchaseError, as
                        // server errors do.
                        if (credits == 0) {
                            showPurchaseError(AppTypes.ErrorCode.ZEROCREDIT.getCode());
                        } else if (credits - selectedGift.getPrice() < 0) {
                            showPurchaseError(AppTypes.ErrorCode.NOTENOUGHCREDIT.getCode());
                        } else {
                            // buy the selected gift
                            sendingGift = true;
                            // Fixes the bought gift before the async call, since selectedGift
                            // changes whenever the carousel is swiped.
                            sentGift = selectedGift;
                            String userId = fetisher.getUserId();
                            // The same id goes to purchaseProduct and into the chat message built
                            // on success.
                            final String messageId = UUID.randomUUID().toString();
                            ApiClient.buildUserIdentity().purchaseProduct(activity, userId, null, selectedGift.getProductId(), messageId,
                                    new ApiClient.ConnectCallback() {
                                        @Override
                                        public void onComplete() {
                                            // Starts the success animation chain. The chat message
                                            // below is sent right away, without waiting for the
                                            // animations.
                                            onGiftSent();

                                            // add the message only after the purchase went ok
                                            ChatMessage c = new ChatMessage(ChatMessage.MessageType.GIFT, Calendar
                                                    .getInstance(), String.valueOf(sentGift.getProductId()), ChatMessage.MessageOwner.MINE,
                                                    messageId, fetisher.getUserId(), GlobalData.getGlobal().getMySelf().getUserId());
                                            activity.sendPubnubMessage(c);
                                            ChatCache.getInstance().storeMessage(activity, c);
                                            GlobalData.getGlobal().getChatBoard().addMessage(activity, c, false);
                                        }

                                        @Override
                                        public void onError(int errorCode) {
                                            showPurchaseError(errorCode);
                                            // Cleared here only on error; on success the flag
                                            // stays set until finishWithResult's animation ends.
                                            sendingGift = false;
                                        }
                                    });
                        }
                    }
                }
            }
        });

        AppUtils.enableTouchFade(seeAllButton);
        seeAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // when opened from GiftsGiveActivity, just go back to it
                if (getArguments() != null && getArguments().containsKey("fromGiftsGive")) {
                    activity.onBackPressed();
                } else {
                    // Otherwise opens the full gift list for the same recipient, with request code
                    // 11.
                    Intent intent = new Intent(getContext(), GiftsGiveActivity.class);
                    intent.putExtra("fetisher", fetisher);
                    startActivityForResult(intent, 11);
                }
            }
        });

        // Starts the count-up from 0 to the current credit 100 ms after the view is built.
        pointsNumView.postDelayed(new Runnable() {
            @Override
            public void run() {
                animatePoints();
            }
        }, 100);
        return rootLayout;
    }

    private void findViews() {
        carouselPager = (ViewPager) rootLayout.findViewById(R.id.giftsCarouselViewPager);
        giftNameView = (TextView) rootLayout.findViewById(R.id.giftName);
        pointsCostView = (TextView) rootLayout.findViewById(R.id.numGiftPoints);
        buyMoreView = (TextView) rootLayout.findViewById(R.id.buyMore);
        backClickLayout = (RelativeLayout) rootLayout.findViewById(R.id.backClickWrap);
        sendGiftButton = (TextView) rootLayout.findViewById(R.id.sendGift);
        seeAllButton = (TextView) rootLayout.findViewById(R.id.seeAll);
        pointsNumView = (TextView) rootLayout.findViewById(R.id.pointsNum);
        chooseGiftView = (TextView) rootLayout.findViewById(R.id.choose_gift);
    }

    private void animatePoints() {
        // Splits the gap between credit and shown value into about 20 ticks of 30 ms. Example:
        // credit 500 shown from 0 gives step 25, so 20 ticks, roughly 600 ms. Integer division
        // truncates, so a gap under 20 in either direction gives 0, which is replaced by 1 below.
        pointsStep = (GlobalData.getGlobal().getMySelf().getCredit() - displayedPoints) / 20;
        if (pointsStep == 0) {
            pointsStep = 1;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                pointsNumView.setText(displayedPoints + " " + AppUtils.translate(activity, "points_left2"));
                // Advances while the shown value is still short of the credit in the step's
                // direction, rereading the credit on each tick. For example, going from 300 to 200
                // uses step -5 and counts down. When the step is forced to 1 but the credit is
                // below the shown value, neither test holds and the else branch snaps straight to
                // the credit.
                if ((pointsStep > 0 && displayedPoints < GlobalData.getGlobal().getMySelf().getCredit())
                        || (pointsStep < 0 && displayedPoints > GlobalData.getGlobal().getMySelf().getCredit())){
                    displayedPoints += pointsStep;
                    handler.postDelayed(this, 30);
                } else {
                    // The last tick shows the exact credit because steps can overshoot. Example: a
                    // gap of 55 gives step 2, so the counter passes from 54 to 56; this branch
                    // then shows 55 and stores it in displayedPoints.
                    pointsNumView.setText(GlobalData.getGlobal().getMySelf().getCredit() + " " + AppUtils.translate(activity, "points_left2"));
                    displayedPoints = GlobalData.getGlobal().getMySelf().getCredit();
                }
            }
        });

    }

    @Override
    public boolean canOpen(Class whatFragment) {
        // Returns true only when a GiftsFragment child was present and removed with a slide-out.
        // Otherwise it captures the current root layout into a bitmap, shows it in the snapshot
        // view and returns false.
        boolean canOpen = false;
        if (removeChildFragmentByClass(GiftsFragment.class, R.anim.slide_out_to_bottom)) {
            canOpen = true;
        } else {
            ImageView snapshot = (ImageView) rootLayout.findViewById(R.id.snapShot);
            snapshot.setVisibility(View.VISIBLE);
            snapshot.setImageBitmap(ImageUtils.captureView(rootLayout));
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
     * Maps purchase error codes to popups. NOTENOUGHCREDIT and ZEROCREDIT each pick a popup by the
     * user's status, and non-free users get the same popup for both. Any other code shows the
     * network error popup.
     */
    private void showPurchaseError(int errorCode) {
        if (errorCode == AppTypes.ErrorCode.NOTENOUGHCREDIT.getCode()){
            if (GlobalData.getInstance().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.FREE) {
                activity.showDekadomPopup(12);
            } else {
                activity.showDekadomPopup(10);
            }
        } else if (errorCode == AppTypes.ErrorCode.ZEROCREDIT.getCode()){
            if (GlobalData.getInstance().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.FREE) {
                activity.showDekadomPopup(6);
            } else {
                activity.showDekadomPopup(10);
            }
        } else {
            activity.showNetworkErrorPopup();
        }
    }

    private void onGiftSent() {
        // image bounce animation
        playGiftBounce();
    }

    private void playGiftBounce() {
        // Takes the image of the page the adapter reports as current, not one looked up from
        // sentGift.
        final ImageView giftImage = (ImageView) ((GiftsCarouselAdapter) carouselPager.getAdapter()).getCurrentCarouselLayout().findViewById(R.id.giftImage);
        // Shrinks to 90% around the centre. The second animation, offset by 100 ms, scales by
        // 1/0.9 ≈ 1.1111112. In the set the two multiply to 1.0, so the image ends at normal size,
        // held there by fillAfter.
        ScaleAnimation backAnimation = new ScaleAnimation(1f, 0.90f, 1f, 0.90f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        backAnimation.setDuration(100);

        ScaleAnimation forwardAnimation = new ScaleAnimation(1f, 1.1111112f, 1f, 1.1111112f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        forwardAnimation.setDuration(100);
        forwardAnimation.setStartOffset(100);

        AnimationSet scale = new AnimationSet(true);
        scale.setFillAfter(true);
        scale.addAnimation(backAnimation);
        scale.addAnimation(forwardAnimation);
        scale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // this goes after the gift bounce ends
                flyGiftToChat(giftImage);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        giftImage.startAnimation(scale);
    }

    private void flyGiftToChat(ImageView giftImage) {
        int[] location = new int[2];
        giftImage.getLocationOnScreen(location);

        // Height of the screen area above the root layout, used to turn screen coordinates into
        // margins inside rootLayout. Example: a screen 1920 tall and a root 1848 tall give 72, so
        // a gift image at screen y 600 gets topMargin 528.
        final int offset = AppUtils.getScreenSize(activity).y - AppUtils.getViewHeight(rootLayout);

        // A separate copy, 40% opaque and 10% larger than the carousel image, is added on top so
        // the carousel page itself never moves.
        final ImageView newImage = new ImageView(activity);
        ViewHelper.setAlpha(newImage, 0.4f);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (AppUtils.getViewWidth
                (giftImage) * 1.1), (int) (AppUtils.getViewHeight(giftImage) * 1.1));
        lp.topMargin = location[1] - offset;
        lp.leftMargin = location[0];
        // Loads the gift's icon from the GIFTSICONS endpoint, named gift_<productId>_bg_new.png,
        // into the copy.
        ImageLoader.getInstance().displayImage(AppUtils.prefixWithMediaUrl(ConfigManager.getInstance().getConfig().getEndpoint("GIFTSICONS")) + "/gift_" + sentGift
                .getProductId() +
                "_bg_new.png", newImage);
        rootLayout.addView(newImage, lp);

        // Moves the copy up by 1.5 times its own height over 880 ms; the end listener then removes
        // it from its parent.
        TranslateAnimation moveUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1.5f);
        moveUp.setFillAfter(true);
        moveUp.setDuration(880);
        moveUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // remove the view
                newImage.clearAnimation();
                ((ViewGroup) newImage.getParent()).removeView(newImage);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        newImage.startAnimation(moveUp);

        // points reduce animation
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showPointsDeduction(offset);
            }
        }, 200);
    }

    private void showPointsDeduction(int offset) {
        int[] myOriginalLocation = new int[2];

        pointsCostView.getLocationOnScreen(myOriginalLocation);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams
                .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Places the new label over the gift cost label, converting its screen position with the
        // offset from flyGiftToChat.
        lp.topMargin = myOriginalLocation[1] - offset;
        lp.leftMargin = myOriginalLocation[0];


        // move this view to the points left location
        final TextView subtract = new TextView(activity);
        subtract.setTextColor(ContextCompat.getColor(activity, R.color.gift_animated_text));
        subtract.setTextSize(TypedValue.COMPLEX_UNIT_PX, pointsCostView.getTextSize());
        // Prefixes the cost label's text with "- " and copies its pixel text size, so the floating
        // label matches the cost label's size and content.
        subtract.setText("- " + pointsCostView.getText());

        rootLayout.addView(subtract, lp);


        int[] location = new int[2];
        pointsNumView.getLocationOnScreen(location);

        // Vertical distance on screen from the cost label to the points counter, so the label
        // lands on the counter while fading out over the same 1020 ms.
        TranslateAnimation moveAnimation = new TranslateAnimation(0, 0, 0, location[1] - myOriginalLocation[1]);
        moveAnimation.setFillAfter(true);
        moveAnimation.setDuration(1020);
        moveAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // remove the view
                subtract.clearAnimation();
                ((ViewGroup) subtract.getParent()).removeView(subtract);

                // finish activity with successful result
                finishWithResult();
                // and count the points display to the new credit
                animatePoints();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        AlphaAnimation fade = new AlphaAnimation(1, 0);
        fade.setDuration(moveAnimation.getDuration());
        fade.setFillAfter(true);

        AnimationSet moveup = new AnimationSet(true);
        moveup.setFillAfter(true);
        moveup.addAnimation(moveAnimation);
        moveup.addAnimation(fade);
        subtract.startAnimation(moveup);
    }

    private void finishWithResult() {
        // Pulses the points counter to 110%, then scales back by 1/1.1 ≈ 0.9090909, ending at
        // normal size. The counter wears the animated text colour for the duration.
        ScaleAnimation backAnimation = new ScaleAnimation(1f, 1.1f, 1f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        backAnimation.setDuration(100);

        ScaleAnimation forwardAnimation = new ScaleAnimation(1f, 0.9090909f, 1f, 0.9090909f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        forwardAnimation.setDuration(100);
        forwardAnimation.setStartOffset(100);

        AnimationSet scale = new AnimationSet(true);
        scale.setFillAfter(true);
        scale.addAnimation(backAnimation);
        scale.addAnimation(forwardAnimation);
        scale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // this goes after the points animation ends
                pointsNumView.setTextColor(ContextCompat.getColor(activity, R.color.text_default_color));
                // On the success path this is the only place the flag is cleared, at the very end
                // of the chain.
                sendingGift = false;

                // report success to the calling activity
                Intent data = new Intent();
                // Tells the caller whether the sent gift was a chat opener; the extra is absent
                // otherwise.
                if (sentGift.isChatOpener()) {
                    data.putExtra("isChatOpener", true);
                }
                activity.setResult(Activity.RESULT_OK, data);
                // The ended animation is cleared first, so the snapshot that Back draws doesn't end it again.
                pointsNumView.clearAnimation();
                activity.onBackPressed();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        pointsNumView.setTextColor(ContextCompat.getColor(activity, R.color.gift_animated_text));
        pointsNumView.startAnimation(scale);
    }
}
