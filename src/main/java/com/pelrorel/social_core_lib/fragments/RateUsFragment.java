/*
 * A rate-us screen that runs either as a popup or from the menu. Any non-null argument bundle
 * selects the popup layout and title, and null selects the menu layout. onCreateView binds the
 * views and wires the click, text, focus, keyboard and star-touch handling. The rating field links
 * the star touch handler, the rate button and submitFeedback. A rating of 4 or 5 is posted and the
 * store page is then offered. Lower ratings hide the star popup, and the send button posts the
 * rating with any typed feedback. Returning from the store with request code 1 makes the fragment
 * leave.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.ResideMenu.ResideMenu;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;

public class RateUsFragment extends PopupFragment implements View.OnClickListener {

    BaseActivity activity;
    /**
     * Set only when the host is a MainActivity and null otherwise, so each use checks it first.
     */
    ResideMenu resideMenu;
    View rootView;

    private RelativeLayout backClickWrap, menuClickWrap;
    private TextView title, backText, rateUsText, sendButton, headerDoneButton, keyboardDoneButton, charsCounter, maxChars, rateHeader, rateUsButton;
    private EditText feedbackEditText;
    private RelativeLayout feedbackWrap, popupWrap;
    private LinearLayout starLayout;
    private ImageView star1, star2, star3, star4, star5, closeButton, rateLogo;

    /**
     * Number of filled stars, from 0 to 5. Only the star touch handler changes it, and 0 means
     * nothing was picked, which the rate button ignores.
     */
    private int rating = 0;

    /**
     * Only displayed as the limit beside the live character counter.
     */
    private final int maxLength = 140;
    private final int minRating = 1;

    public RateUsFragment() {

    }

    /**
     * The arguments are used only as a flag here and in setTexts, submitFeedback and
     * onActivityResult. Their contents are never read.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        if(getArguments() != null)
        {
            rootView = inflater.inflate(R.layout.fragment_rate_us_1, null);
            AppUtils.trackScreen(activity, "Rate us - Popup");
        } else {
            rootView = inflater.inflate(R.layout.fragment_rate_us_2, null);
            AppUtils.trackScreen(activity, "Rate us - Menu");
        }

        // With no config model, the bare inflated layout is returned with no views bound and no
        // listeners or texts set.
        if(ConfigManager.getInstance().getConfig().getModel()==null) return rootView;

        AdManager.getInstance().hideBanner();

        if(activity instanceof MainActivity) {
            resideMenu = ((MainActivity) activity).getResideMenu();
        }

        bindViews(rootView);
        setClickListeners();
        setTexts();

        // Shows the fixed limit, 140, and starts the counter at 0 to match the empty field.
        maxChars.setText(""+maxLength);
        charsCounter.setText("0");
        setupFeedbackCounter();

        setupFeedbackFocus();
        // The back and menu wraps may be absent from the inflated layout, so both are
        // null-checked. The send and rate buttons are used without a check.
        if(backClickWrap != null) AppUtils.enableTouchFade(backClickWrap); if(menuClickWrap != null) AppUtils.enableTouchFade(menuClickWrap);
        AppUtils.enableTouchFade(sendButton); AppUtils.enableTouchFade(rateUsButton);
        if(closeButton != null) AppUtils.enableTouchFade(closeButton);
        // Returning true consumes every touch on the popup, so touches on it don't reach the views
        // beneath.
        popupWrap.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return  true;
            }
        });
        // The keyboard Done button is visible only while the soft keyboard is open. Any animation
        // on it is cleared before it is hidden.
        observeKeyboard(new KeyboardStateListener() {
            @Override
            public void onKeyboardStateChanged(boolean open) {
                if(!open) { keyboardDoneButton.clearAnimation(); keyboardDoneButton.setVisibility(View.GONE); }
                else { keyboardDoneButton.setVisibility(View.VISIBLE); AppUtils.enableTouchFade(keyboardDoneButton); }
            }
        });

        initStarRating();

        // Every flavor except WHIPLR sizes the logo to 150 by 225 dp.
        if(ConfigManager.getInstance().getAppFlavor()!= AppTypes.Orientation.WHIPLR) {

            rateLogo.getLayoutParams().width = AppUtils.dpToPx(150, activity);
            rateLogo.getLayoutParams().height = AppUtils.dpToPx(225, activity);

        }

        return rootView;
    }

    // Fills or clears the stars one by one as the touch moves across them
    private void initStarRating() {
        // DOWN falls through into MOVE, so a tap and a drag are handled the same way. The touch x
        // is checked against each star's x in order. A star fills only when the rating equals its
        // position minus one, so one pass can raise the rating by several steps. For example, from
        // 0, touching right of star3's x fills star1 (1), then star2 (2), then star3 (3). Moving
        // back left of star2's x but right of star1's x then empties stars 2 to 5 and sets the
        // rating to 1.
        starLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                    case MotionEvent.ACTION_MOVE:

                        if(event.getX() >= star1.getX())
                        {
                            if(rating == 0) { star1.setImageResource(R.drawable.star2); rating = 1; }
                        }
                        else
                        {
                            if(rating > 0) { star1.setImageResource(R.drawable.star1); star2.setImageResource(R.drawable.star1); star3.setImageResource(R.drawable.star1); star4.setImageResource(R.drawable.star1); star5.setImageResource(R.drawable.star1); rating = 0; }
                        }

                        if(event.getX() >= star2.getX())
                        {
                            if(rating == 1) { star2.setImageResource(R.drawable.star2); rating = 2; }
                        }
                        else
                        {
                            if(rating > 1) { star2.setImageResource(R.drawable.star1); star3.setImageResource(R.drawable.star1); star4.setImageResource(R.drawable.star1); star5.setImageResource(R.drawable.star1); rating = 1; }
                        }

                        if(event.getX() >= star3.getX())
                        {
                            if(rating == 2) { star3.setImageResource(R.drawable.star2); rating = 3; }
                        }
                        else
                        {
                            if(rating > 2) { star3.setImageResource(R.drawable.star1); star4.setImageResource(R.drawable.star1); star5.setImageResource(R.drawable.star1); rating = 2; }
                        }

                        if(event.getX() >= star4.getX())
                        {
                            if(rating == 3) { star4.setImageResource(R.drawable.star2); rating = 4; }
                        }
                        else
                        {
                            if(rating > 3) { star4.setImageResource(R.drawable.star1); star5.setImageResource(R.drawable.star1); rating = 3; }
                        }

                        if(event.getX() >= star5.getX())
                        {
                            if(rating == 4) { star5.setImageResource(R.drawable.star2); rating = 5; }
                        }
                        else
                        {
                            if(rating > 4) { star5.setImageResource(R.drawable.star1); rating = 4; }
                        }

                        break;

                    // Lifting the finger keeps the rating where the last DOWN or MOVE left it.
                    case MotionEvent.ACTION_UP:
                        break;

                }
                // Returning true also on DOWN is what keeps the MOVE events coming for the rest of
                // the gesture.
                return true;
            }
        });

    }

    /**
     * Views missing from the inflated layout come back null. Later code null-checks only
     * backClickWrap, menuClickWrap, closeButton and backText.
     */
    private void bindViews(View v)
    {
        title = (TextView) v.findViewById(R.id.title);
        rateUsText = (TextView) v.findViewById(R.id.rateUsText);
        feedbackWrap = (RelativeLayout) v.findViewById(R.id.yourFeedbackWrap);
        feedbackEditText = (EditText) v.findViewById(R.id.yourFeedbackEditText);
        maxChars = (TextView) v.findViewById(R.id.maxChars);
        charsCounter = (TextView) v.findViewById(R.id.charsCounter);
        backClickWrap = (RelativeLayout) v.findViewById(R.id.backClickWrap);
        sendButton = (TextView) v.findViewById(R.id.send);
        headerDoneButton = (TextView) v.findViewById(R.id.headerDone);
        keyboardDoneButton = (TextView) v.findViewById(R.id.keyboardDone);
        rateHeader = (TextView) v.findViewById(R.id.rate_header);
        rateUsButton = (TextView) v.findViewById(R.id.rate_us_button);
        popupWrap = (RelativeLayout) v.findViewById(R.id.rate_popup_wrap);
        starLayout = (LinearLayout) v.findViewById(R.id.star_alliance);
        star1 = (ImageView) v.findViewById(R.id.star1);
        star2 = (ImageView) v.findViewById(R.id.star2);
        star3 = (ImageView) v.findViewById(R.id.star3);
        star4 = (ImageView) v.findViewById(R.id.star4);
        star5 = (ImageView) v.findViewById(R.id.star5);
        closeButton = (ImageView) v.findViewById(R.id.rate_popup_xClose);
        backText = (TextView) v.findViewById(R.id.backText);
        menuClickWrap = (RelativeLayout) v.findViewById(R.id.menuClickWrap);
        rateLogo = (ImageView) v.findViewById(R.id.rate_logo);
    }

    /**
     * Every click goes to onClick, which tells the views apart by id.
     */
    private void setClickListeners()
    {
        if(backClickWrap != null) backClickWrap.setOnClickListener(this);
        if(menuClickWrap != null) menuClickWrap.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        headerDoneButton.setOnClickListener(this);
        keyboardDoneButton.setOnClickListener(this);
        feedbackEditText.setOnClickListener(this);
        rateUsButton.setOnClickListener(this);
        if(closeButton != null) closeButton.setOnClickListener(this);
    }

    /**
     * The title reads thank_you in popup mode and rate_us from the menu. Both Done buttons share
     * one label.
     */
    private void setTexts()
    {
        if(getArguments() != null)
        {
            title.setText(AppUtils.translate(activity, "thank_you"));
        }
        else
        {
            title.setText(AppUtils.translate(activity, "rate_us"));
        }
        rateUsText.setText(AppUtils.translate(activity, "appreciate_feedback"));
        feedbackEditText.setHint(AppUtils.translate(activity, "your_feedback"));
        sendButton.setText(AppUtils.translate(activity, "send1"));
        headerDoneButton.setText(AppUtils.translate(activity, "done_big3"));
        keyboardDoneButton.setText(AppUtils.translate(activity, "done_big3"));
        rateHeader.setText(AppUtils.translate(activity, "rate_hdr"));
        rateUsButton.setText(AppUtils.translate(activity, "rate_us_big"));
        if(backText!=null) backText.setText(AppUtils.translate(activity, "back"));
    }

    private void setupFeedbackCounter()
    {
        feedbackEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts the whole current text after each edit, so pasted or deleted runs also
                // update the counter.
                int charCount = feedbackEditText.getText().toString().length();
                charsCounter.setText(String.valueOf(charCount));
            }
        });
    }

    private void setupFeedbackFocus()
    {
        setupFocusHighlight(feedbackEditText, feedbackWrap);
    }

    // Highlights the field (or its wrapper, when given) while it has focus
    private void setupFocusHighlight(final EditText editText, final View wrap)
    {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                {
                    // With no wrapper, the field itself is framed, raised and given the keyboard.
                    // With a wrapper, only the wrapper is framed and raised.
                    if(wrap == null)
                    {
                        AppUtils.setBackgroundRes(editText, R.drawable.white_frame);
                        editText.bringToFront();
                        AppUtils.showKeyboard(editText);
                    }
                    else
                    {
                        AppUtils.setBackgroundRes(wrap, R.drawable.white_frame);
                        wrap.bringToFront();
                    }
                    // Hint and text both turn white while focused, and both go back to the medium
                    // body color on blur.
                    editText.setHintTextColor(activity.getResources().getColor(R.color.white));
                    editText.setTextColor(activity.getResources().getColor(R.color.white));
                }
                else
                {
                    if(wrap == null)
                    {
                        AppUtils.setBackgroundRes(editText, R.drawable.field_1);
                    }
                    else
                    {
                        AppUtils.setBackgroundRes(wrap, R.drawable.field_1);
                    }
                    editText.setHintTextColor(activity.getResources().getColor(R.color.medium_body));
                    editText.setTextColor(activity.getResources().getColor(R.color.medium_body));
                }
            }
        });
    }

    @Override
    public void onResult(Intent data) {

    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // Opens the side menu, when there is one, and hides the keyboard.
        if(id == R.id.menuClickWrap)
        {
            if(resideMenu != null) resideMenu.openMenu(0);
            AppUtils.hideKeyboard(feedbackEditText);
        }
        else if(id == R.id.send)
        {
            submitFeedback();
        }
        else if(id == R.id.headerDone)
        {
            AppUtils.hideKeyboard(feedbackEditText);
        }
        else if(id == R.id.keyboardDone)
        {
            AppUtils.hideKeyboard(feedbackEditText);
        }
        else if(id == R.id.yourFeedbackEditText)
        {
            // Shows the Done button on a tap even before the keyboard observer reports the
            // keyboard as open.
            keyboardDoneButton.setVisibility(View.VISIBLE);
            AppUtils.enableTouchFade(keyboardDoneButton);
        }
        else if(id == R.id.rate_us_button)
        {
            // A rating of 0 means no star was picked, so the rate button does nothing.
            if(rating != 0) {
                // Ratings of 4 or 5 send the rating with no feedback text. On success, the event
                // is tracked and an overlay is shown that can't be dismissed, whose OK button
                // opens the store page with request code 1. That result is handled in
                // onActivityResult.
                if(rating >= 4)
                {
                    ApiClient.buildUserIdentity().rateApp(activity, null, rating, new ApiClient.ItemDoneCallback() {
                        @Override
                        public void onError(int errorCode) {
                            activity.showNetworkErrorPopup();
                        }

                        @Override
                        public void onComplete() {

                            AppUtils.trackEventWithAppsFlyer(activity, "appRated", 1.0, null);

                            activity.setOverlayDismissable(false);
                            activity.showTextOverlay(AppUtils.translate(activity, "rate_store_android"), AppUtils.translate(activity, "ok"), null, true, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(v.getId() == R.id.info_overlay_button)
                                    {
                                        // If no app can open the store link, the error is
                                        // swallowed and the overlay is still hidden below.
                                        try { startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())), 1); }
                                        catch (ActivityNotFoundException e) {}
                                    }
                                    activity.hideOverlay(false);
                                }
                            });
                        }
                    }, new ApiClient.ItemCallback() {
                        @Override
                        public void onError(int errorCode) {
                            activity.showNetworkErrorPopup();
                        }
                    });
                }
                else
                {
                    // Ratings 1 to 3 send nothing here. The popup fades over 300 ms, and fillAfter
                    // keeps it invisible until the end callback sets it GONE and drops its touch
                    // blocker.
                    AlphaAnimation fadingOut = new AlphaAnimation(1f, 0.0f);
                    fadingOut.setDuration(300);
                    fadingOut.setFillAfter(true);
                    fadingOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) { title.setText(AppUtils.translate(activity, "thank_you")); }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            popupWrap.setVisibility(View.GONE); popupWrap.setOnTouchListener(null);
                        }
                    });
                    popupWrap.startAnimation(fadingOut);
                    AppUtils.trackScreen(activity, "Rate feedback");
                }
            }

        }
        else if(id == R.id.backClickWrap || id == R.id.rate_popup_xClose)
        {
            // Hides the Done button and the keyboard before leaving, so neither stays on screen
            // after the back navigation.
            keyboardDoneButton.clearAnimation(); keyboardDoneButton.setVisibility(View.GONE); AppUtils.hideKeyboard(feedbackEditText); activity.onBackPressed();
        }
    }

    /**
     * Empty text is sent as null, so the request then carries only the rating, which may still be
     * 0. On success, the keyboard is hidden and the fragment leaves: popup mode opens a new main
     * page and menu mode goes back. Both error callbacks show the network error popup.
     */
    private void submitFeedback()
    {
        String feedback = feedbackEditText.getText().toString().isEmpty() ? null : feedbackEditText.getText().toString();

        ApiClient.buildUserIdentity().rateApp(activity, feedback, rating, new ApiClient.ItemDoneCallback() {
            @Override
            public void onError(int errorCode) {
                activity.showNetworkErrorPopup();
            }

            @Override
            public void onComplete() {

                AppUtils.trackEventWithAppsFlyer(activity, "appRated", 1.0, null);

                AppUtils.hideKeyboard(feedbackEditText);

                if(getArguments() != null)
                    activity.handleFragmentExit(new MainPageFragment(), -1, null, false);
                else activity.onBackPressed();
            }
        }, new ApiClient.ItemCallback() {
            @Override
            public void onError(int errorCode) {
                activity.showNetworkErrorPopup();
            }
        });
    }

    @Override
    public void showPopup() {

        // Adds the activity's root view to the side menu's ignored views, and only when a side
        // menu exists.
        if(resideMenu != null) resideMenu.addIgnoredView(activity.findViewById(R.id.root_view));

    }

    @Override
    public void dismissPopup() {

        // Casts the root to ScrollView to empty it, and any exception from the cast or the removal
        // is swallowed.
        try{
            ((ScrollView) rootView).removeAllViews();
        }
        catch (Exception e) {}

    }

    @Override
    public void notifyChildFragments() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 1, the store launch, is handled. A null argument bundle then opens a
        // new main page and a non-null one goes back, which is the reverse of the pairing in
        // submitFeedback.
        if(requestCode == 1) {
            super.onActivityResult(requestCode, resultCode, intent);

            if(getArguments() == null)
                activity.handleFragmentExit(new MainPageFragment(), -1, null, false);
            else activity.onBackPressed();
        }
    }

    @Override
    public boolean canOpen(Class clazz) {
        // Refuses every class.
        return false;
    }

}
