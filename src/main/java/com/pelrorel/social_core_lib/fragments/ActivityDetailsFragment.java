/*
 * Shows a popup with the details of one activity and the user who posted it, in one of two modes
 * chosen by the fragment arguments: someone else's activity (a "user" parcel) or one the current
 * user created ("iCreated"). onCreateView binds the views, fills text and pictures from the
 * parcelled data, and then asks ApiClient.loadActivityDetails for the "same" and "joined" user
 * lists, whose asynchronous callbacks fill the avatar rows and wire taps that open child screens
 * inside details_root. Taps on close, join and the owner picture arrive in onClick. A successful
 * join disables the button, notifies the optional ActionListener and adds the current user to the
 * cached copy of the activity. Child screens and the members overlay are unwound by canOpen, one
 * per call, before the popup itself reports nothing left to close.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.activities.ProfilesPagerActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.customviews.ActivityMembersView;
import com.pelrorel.social_core_lib.customviews.PopUpView;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.useractivities.Activity;
import com.pelrorel.social_core_lib.useractivities.ActivitySectionRegistry;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.LocaleUnits;
import com.pelrorel.social_core_lib.utils.VolleySingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment shows details about user activity
 */
public class ActivityDetailsFragment extends PopupFragment implements View.OnClickListener{
    private RelativeLayout joinedWrapper;
    RelativeLayout layoutRoot;
    /**
     * Replaced from the "user" argument, or with the current user in populateCreatedActivity; the
     * default only covers the case where neither argument is present.
     */
    private WPRFetisher user = new WPRFetisher();
    private MainActivity mainActivity;
    private TextView closeButton;
    private ImageView userImage;
    private TextView userName;
    private TextView activityName;
    private TextView freeDetails;
    private TextView distText;
    private TextView locationText;
    private TextView joinButton;
    private TextView distActivityText;
    private TextView timeValue;
    private TextView dateValue;
    /**
     * Set from the "activity" argument, from the user's searched activity, or from "iCreated".
     * Every label and request in this class reads from it.
     */
    private Activity activityData = new Activity();
    /**
     * Both JSON objects come from the loadActivityDetails callback and are only valid after it has
     * run.
     */
    private JSONObject joinedJson;
    private JSONObject sameJson;
    private JSONArray joinedUsers;
    private JSONArray sameUsers;

    /**
     * The counts come from the "total" fields of the "joined" and "same" objects. They stay 0
     * until a result arrives.
     */
    private int joinedCount = 0;
    private int sameCount = 0;
    /**
     * Filled in the details callback and handed whole to SameActivityUsersFragment when the "same"
     * row is tapped. It is cleared before each refill.
     */
    private ArrayList<WPRFetisher> sameUserList = new ArrayList<WPRFetisher>();
    private boolean clickLocked = false;
    private ImageView favIcon;
    private ImageView amgIcon;
    private ImageView profileBg;
    private RelativeLayout userDetailsWrap;
    private RelativeLayout detailsRoot;
    private ImageView joinedImg1;
    private ImageView joinedImg2;
    private ImageView joinedImg3;
    private TextView joinedCountText;
    private TextView approvedText;
    private TextView sameText;
    private TextView whatText;
    private RelativeLayout sameWrapper;
    private TextView groupStatus;
    private TextView joinedText;
    /**
     * Optional; called only after a join request succeeds.
     */
    private ActionListener listener;
    private TextView nextAct;
    /**
     * Non-null while the members overlay opened from line1 is showing, so that canOpen can dismiss
     * it on back.
     */
    ActivityMembersView membersView = null;
    private ImageView sameImg1;
    private ImageView sameImg2;
    private ImageView sameImg3;
    private RelativeLayout line1;
    private TextView recurringStatus;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without a parent; the returned root becomes the fragment's view
        // and is the base for every findViewById below.
        layoutRoot = (RelativeLayout) inflater.inflate(R.layout.fragment_activity_details, null);
        // The host must be a MainActivity, or this cast throws; its methods are used for overlays,
        // back presses and popups.
        mainActivity = (MainActivity) getActivity();
        // initViews must run before setClickListeners and enableTouchFades, because both use the
        // view fields it assigns.
        initViews();
        setClickListeners();
        enableTouchFades();
        // getArguments() is dereferenced directly, so the fragment must always be created with an
        // arguments bundle.
        if (getArguments().getParcelable("user") != null) {
            user = getArguments().getParcelable("user");
            // An explicit "activity" parcel wins; otherwise the activity the user was found
            // through is shown.
            if(getArguments().getParcelable("activity") != null){
                activityData = getArguments().getParcelable("activity");
            }
            else{
                activityData = user.getSearchedActivity();
            }
            // The accepted list is checked before the members list, so a user in both gets the
            // "accepted" look. In either case the click listener is removed and the button
            // disabled, which prevents a second join request.
            if (activityData.getAcceptedMembers().contains(GlobalData.getInstance().getMySelf().getUserId())){
                joinButton.setOnClickListener(null);
                AppUtils.setAlphaCompat(joinButton, 0.5f);
                joinButton.setEnabled(false);
                joinButton.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.activity_join));
                joinButton.setText(AppUtils.translate(mainActivity, "accepted").toUpperCase());
            }
            else if(activityData.getMembers().contains(GlobalData.getInstance().getMySelf().getUserId())){
                joinButton.setOnClickListener(null);
                AppUtils.setAlphaCompat(joinButton, 0.5f);
                joinButton.setEnabled(false);
                joinButton.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.real_red));
                joinButton.setText(AppUtils.translate(mainActivity, "pending_short").toUpperCase());
            }

            // Only recurring activities keep the "next" label.
            if(!activityData.isRecurring()){
                nextAct.setVisibility(View.GONE);
            }

            if(activityData.getType() == Activity.ActivityType.GROUP) {
                groupStatus.setText(AppUtils.translate(mainActivity,"group_button_activity").toUpperCase());
                // The count label appears only with at least one accepted member. For example, 2
                // accepted members give "2 " followed by the upper-cased "accepted5" translation.
                if(activityData.getAcceptedMembers().size() > 0) {
                    joinedText.setVisibility(View.VISIBLE);
                    joinedText.setText(activityData.getAcceptedMembers().size()+" "+AppUtils.translate(mainActivity, "accepted5").toUpperCase());
                }
            }
            else {
                groupStatus.setText(AppUtils.translate(mainActivity,"one_on_one_activity").toUpperCase());
            }

            // The same profile picture is loaded again as the header background, sized to the
            // screen width by 125 px and rounded. Load errors are ignored and leave the background
            // as it was.
            VolleySingleton.getInstance(mainActivity).getImageLoader().get(user.getDisplayProfilePicture(true), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if(response.getBitmap() != null) {
                        profileBg.setImageBitmap(ImageUtils.roundBitmap(mainActivity, response.getBitmap(), 1));
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }, AppUtils.getScreenSize(mainActivity).x, 125, ImageView.ScaleType.CENTER_CROP);
            userName.setText(user.getUsername());
            // Favourite is checked before amigo, so a user who is both shows only the favourite
            // icon. In the first two cases the other icon keeps its layout visibility; both are
            // hidden only when neither applies.
            if(GlobalData.getInstance().getMySelf().hasMyFavorite(user.getUserId())){
                favIcon.setVisibility(View.VISIBLE);
            }
            else if(GlobalData.getInstance().getMySelf().hasMyAmigo(user.getUserId())){
                amgIcon.setVisibility(View.VISIBLE);
            }
            else{
                favIcon.setVisibility(View.GONE);
                amgIcon.setVisibility(View.GONE);
            }

            loadImageInto(mainActivity, user.getDisplayProfilePicture(true), userImage, true);

            // Translation keys are built from numeric ids. For example, category 3 looks up
            // "activity_cat_3" and subcategory 12 looks up "activity_12".
            whatText.setText(AppUtils.translate(mainActivity, "activity_cat_" + activityData.getCatId()));
            String activityTitle = AppUtils.translate(mainActivity, "activity_" + activityData.getSubCatId());
            // Free text typed for the activity replaces the subcategory title whenever it is
            // non-empty.
            if(activityData.getOtherText() != null && !activityData.getOtherText().isEmpty()) {
                activityName.setText(activityData.getOtherText());
            }
            else{
                activityName.setText(activityTitle);
            }
            freeDetails.setText(activityData.getText());
            // A NaN distance means no distance is known; the text view then keeps whatever the
            // layout gave it.
            if(!Double.isNaN(user.getOtherFields().getDistance())){
                distText.setText(LocaleUnits.formatDistance(user.getOtherFields().getDistance(), mainActivity));
            }
            if(!Double.isNaN(activityData.getDistance())){
                distActivityText.setText(LocaleUnits.formatDistance(activityData.getDistance(), mainActivity)+" "+AppUtils.translate(mainActivity, "away").toUpperCase());
            }
            // An empty or missing location falls back to the translated word "location". Both
            // cases are shown in upper case.
            if(activityData.getLocation() != null && !activityData.getLocation().toString().isEmpty()){
                locationText.setText(activityData.getLocation().toUpperCase());
            }
            else{
                locationText.setText(AppUtils.translate(mainActivity, "location").toUpperCase());
            }
            dateValue.setText(activityData.getShowSubdate());
            timeValue.setText(activityData.getShowDate());

            // Non-recurring activities get a "one time" label. When the sub-date string is exactly
            // empty, the label grows to 15 sp and is centred vertically in its parent.
            if(!activityData.isRecurring()){
                recurringStatus.setVisibility(View.VISIBLE);
                recurringStatus.setText(AppUtils.translate(mainActivity, "one_time").toUpperCase());
                if(activityData.getShowSubdate() != null && activityData.getShowSubdate().equals("")) {
                    recurringStatus.setTextSize(15);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) recurringStatus.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    recurringStatus.setLayoutParams(layoutParams);
                }
            }

                // This request is asynchronous. The views below are filled only when the callback
                // runs, after onCreateView has already returned the layout.
                ApiClient.getInstance().loadActivityDetails(mainActivity, activityData.getActivityId(), new ApiClient.JsonNotifyCallback() {
                    @Override
                    public void onResult(JSONObject result) {
                        try {
                            // A null result hides the "same activity" row entirely.
                            if (result != null) {
                                sameJson = result.getJSONObject("same");
                                if(sameJson != null){
                                    sameCount = sameJson.getInt("total");
                                }
                                else{
                                    sameWrapper.setVisibility(View.GONE);
                                }
                                // A zero total hides the row. Otherwise the label picks the
                                // singular key for exactly 1 and the plural key for any other
                                // count; for example, 4 gives "4 " followed by the
                                // "users_with_same_activity" text.
                                if (sameCount == 0) {
                                    sameWrapper.setVisibility(View.GONE);
                                } else {
                                    String sameTextString;
                                    if (sameCount == 1) {
                                        sameTextString = sameCount + " " + AppUtils.translate(mainActivity, "user_with_same_activity");
                                    } else {
                                        sameTextString = sameCount + " " + AppUtils.translate(mainActivity, "users_with_same_activity");
                                    }
                                    SpannableString sameText = new SpannableString(sameTextString);
                                    // The underline spans the whole label, from index 0 to its
                                    // length.
                                    sameText.setSpan(new UnderlineSpan(), 0, sameTextString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                    // The qualified name reaches the field, because the local
                                    // SpannableString has the same name.
                                    ActivityDetailsFragment.this.sameText.setText(sameText);
                                    sameUsers = sameJson.getJSONArray("users");

                                    // The list is cleared first so that a repeated load does not
                                    // duplicate users.
                                    sameUserList.clear();
                                    // Every entry in the array is parsed into sameUserList, but
                                    // only the first three get an avatar. Slots with no matching
                                    // entry keep their layout visibility.
                                    for (int i = 0; i < sameUsers.length(); i++) {
                                        WPRFetisher wpr = new WPRFetisher(sameUsers.getJSONObject(i));
                                        ActivityDetailsFragment.this.sameUserList.add(wpr);
                                        if (i < 3) {
                                            String imagePath = sameUsers.getJSONObject(i).getString("profilePicture");
                                            if (i == 0) {
                                                sameImg1.setVisibility(View.VISIBLE);
                                                loadImageInto(mainActivity, imagePath, sameImg1, true);
                                            }
                                            if (i == 1) {
                                                sameImg2.setVisibility(View.VISIBLE);
                                                loadImageInto(mainActivity, imagePath, sameImg2, true);
                                            }
                                            if (i == 2) {
                                                sameImg3.setVisibility(View.VISIBLE);
                                                loadImageInto(mainActivity, imagePath, sameImg3, true);
                                            }
                                        }
                                    }
                                    // A tap stacks SameActivityUsersFragment over details_root
                                    // with the full user list and the subcategory id, which is
                                    // passed under the key "activityName". canOpen removes it
                                    // again.
                                    sameWrapper.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Bundle args = new Bundle();
                                            args.putParcelableArrayList("usersForSame", sameUserList);
                                            args.putInt("activityName", activityData.getSubCatId());
                                            SameActivityUsersFragment sameActivityUsersFragment = new SameActivityUsersFragment();
                                            sameActivityUsersFragment.setArguments(args);
                                            addChildFragment(sameActivityUsersFragment, R.anim.slide_in_from_bottom, R.id.details_root);
                                        }
                                    });
                                }
                            } else {
                                sameWrapper.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            // A JSON error is only logged; any views already filled before the
                            // failing call keep their new values.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int status) {
                        // A network error hides the "same activity" row.
                        sameWrapper.setVisibility(View.GONE);
                    }
                });
        }
        // This branch runs after the "user" branch when both arguments are present.
        // populateCreatedActivity then overwrites activityData and user with the created activity
        // and the current user.
        if (getArguments().getParcelable("iCreated") != null) {
            // initJoinedViews must come first, because populateCreatedActivity and its callback
            // use the joined views it binds.
            initJoinedViews();
            populateCreatedActivity(inflater);
            // The owner cannot join their own activity, so the join button is removed.
            joinButton.setVisibility(View.GONE);

            if(activityData.getType() == Activity.ActivityType.GROUP) {

            }
            // Here user is the current user, set inside populateCreatedActivity.
            userName.setText(user.getUsername());
            loadImageInto(mainActivity, user.getDisplayProfilePicture(true), userImage, true);
            VolleySingleton.getInstance(mainActivity).getImageLoader().get(user.getDisplayProfilePicture(true), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if(response.getBitmap() != null) {
                        profileBg.setImageBitmap(ImageUtils.roundBitmap(mainActivity, response.getBitmap(), 1));
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }, AppUtils.getScreenSize(mainActivity).x, 125, ImageView.ScaleType.CENTER_CROP);
            String activityTitle = AppUtils.translate(mainActivity, "activity_" + activityData.getSubCatId());
            if(activityData.getOtherText() != null && !activityData.getOtherText().isEmpty()) {
                activityName.setText(activityData.getOtherText());
            }
            else{
                activityName.setText(activityTitle);
            }
            freeDetails.setText(activityData.getText());
            if(!Double.isNaN(user.getOtherFields().getDistance())){
                distText.setText(LocaleUnits.formatDistance(user.getOtherFields().getDistance(), mainActivity));
            }
            if(!Double.isNaN(activityData.getDistance())){
                distActivityText.setText(LocaleUnits.formatDistance(activityData.getDistance(), mainActivity).toUpperCase()+" "+AppUtils.translate(mainActivity, "away").toUpperCase());
            }
            // In this branch the location is shown as stored. Only null falls back to the
            // translated, upper-cased "location" label.
            if(activityData.getLocation() != null) {
                locationText.setText(activityData.getLocation());
            }
            else{
                locationText.setText(AppUtils.translate(getContext(), "location").toUpperCase());
            }
            dateValue.setText(activityData.getShowSubdate());
            timeValue.setText(activityData.getShowDate());
        }
        // For users flagged as no-banner, the content gets 55 dp of bottom padding, converted to
        // pixels.
        if(GlobalData.getInstance().getMySelf().isNoBannerUser()){
            View root = layoutRoot.findViewById(R.id.act_details_content);
            root.setPadding(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), AppUtils.dpToPx(55, mainActivity));
        }
        // The banner is requested through AdManager with the default advertiser for this fragment
        // and a null second argument.
        AdManager.getInstance().showBannerIn(LorrinoAnalytics.getInstance().getDefaultAdvertiser(this), null);
        // Returning true consumes every touch that reaches the root, so touches on empty parts of
        // the popup do not reach views beneath it.
        layoutRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return layoutRoot;
    }

    /**
     * Handles the three views registered in setClickListeners, dispatching on the view id.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.close_details){
            // Closing is delegated to the host activity's back handling rather than removing the
            // fragment here.
            mainActivity.onBackPressed();
        }
        else if(view.getId() == R.id.join_details){
            // The join request needs both the owner id and the activity id. On failure nothing
            // changes and the button stays enabled.
            ApiClient.getInstance().joinActivity(mainActivity, activityData.getOwnerId(), activityData.getActivityId(), new ApiClient.JoinActivityListener() {
                @Override
                public void onComplete() {
                    // Puts the button in the same disabled "pending" state that onCreateView uses
                    // for an existing member.
                    joinButton.setOnClickListener(null);
                    AppUtils.setAlphaCompat(joinButton, 0.5f);
                    joinButton.setEnabled(false);
                    joinButton.setText(AppUtils.translate(mainActivity, "pending_short").toUpperCase());
                    joinButton.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.real_red));
                    // The confirmation popup is shown inside detailsRoot; its dismiss callback
                    // does nothing.
                    PopUpView popUpView = new PopUpView(mainActivity);
                    popUpView.show(detailsRoot, AppUtils.translate(mainActivity, "wait_for_confirm"), true, new PopUpView.DismissCallback() {
                        @Override
                        public void onDismiss() {

                        }
                    });
                    if(listener != null){
                        listener.onAction();
                    }
                    // Updates the cached copy of the activity: it finds the owner in the global
                    // list, then the matching activity id, and adds the current user's id to its
                    // members. A later details view built from that cached activity therefore
                    // takes the pending branch.
                    for (WPRFetisher wpr : GlobalData.getInstance().getFetisherList()) {
                        if (wpr.getUserId().equals(activityData.getOwnerId())) {
                            for (Activity act : wpr.getActivities()) {
                                if (act.getActivityId().equals(activityData.getActivityId())) {
                                    act.getMembers().add(GlobalData.getGlobal().getMySelf().getUserId());
                                }
                            }
                        }
                    }
                }

                @Override
                public void onError(int error) {

                }
            });
        }
        else if(view.getId() == R.id.userImage){
            // clickLocked stops repeated taps from starting several profile fetches. It is reset
            // when the fetch completes, and in canOpen when a ProfileFragment child is removed.
            if(!clickLocked) {
                clickLocked = true;
                // Fetches the tapped user. The result callback and both error callbacks each
                // release clickLocked, and both error callbacks show the network error popup.
                ApiClient.getInstance().fetchMySelf(mainActivity, user.getUserId(), new ApiClient.MySelfCallback() {
                    @Override
                    public void onResult(WPRFetisher wpr) {
                        // A user the current user has blocked gets an overlay instead of a
                        // profile; its button only hides the overlay.
                        if (GlobalData.getInstance().getMySelf().getMyBlocks().contains(wpr.getUserId())) {
                            mainActivity.showTextOverlay(AppUtils.translate(mainActivity, "cant_access_blocked"), AppUtils.translate(mainActivity, "ok57"), null, true, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mainActivity.hideOverlay(true);
                                }
                            });
                        } else {
                            openProfile(wpr);
                        }
                        clickLocked = false;
                    }

                    @Override
                    public void onError(int status) {
                        clickLocked = false;
                        mainActivity.showNetworkErrorPopup();
                    }
                }, new ApiClient.CountIntCallback() {
                    @Override
                    public void onError(int error) {
                        clickLocked = false;
                        mainActivity.showNetworkErrorPopup();
                    }
                });
            }
        }
    }

    /**
     * Opens the profile pager with a list of one user at position 0 in single-profile mode, using
     * request code 7.
     */
    private void openProfile(WPRFetisher user) {
        ArrayList<WPRFetisher> singleList = new ArrayList<WPRFetisher>();
        singleList.add(user);
        Intent intent = new Intent(mainActivity, ProfilesPagerActivity.class);
        intent.putParcelableArrayListExtra("fetishers", singleList);
        intent.putExtra("position", 0);
        intent.putExtra("isSingleProfile", true);
        startActivityForResult(intent, 7);
    }

    /**
     * Must run after layoutRoot is inflated. Until then every view field is null.
     */
    public void initViews(){
        closeButton = (TextView) layoutRoot.findViewById(R.id.close_details);
        userImage = (ImageView) layoutRoot.findViewById(R.id.userImage);
        userName = (TextView) layoutRoot.findViewById(R.id.userName_details);
        activityName = (TextView) layoutRoot.findViewById(R.id.activity_details_name);
        freeDetails = (TextView) layoutRoot.findViewById(R.id.activity_free_details);
        distText = (TextView) layoutRoot.findViewById(R.id.dist_details);
        locationText = (TextView) layoutRoot.findViewById(R.id.location_details);
        joinButton = (TextView) layoutRoot.findViewById(R.id.join_details);
        distActivityText = (TextView) layoutRoot.findViewById(R.id.dist_activity_details);
        timeValue = (TextView) layoutRoot.findViewById(R.id.activity_time_value);
        dateValue = (TextView) layoutRoot.findViewById(R.id.activity_date_value);
        detailsRoot = (RelativeLayout) layoutRoot.findViewById(R.id.details_root);
        whatText = (TextView) layoutRoot.findViewById(R.id.details_what);
        favIcon = (ImageView) layoutRoot.findViewById(R.id.fav_icon);
        amgIcon = (ImageView) layoutRoot.findViewById(R.id.amg_icon);
        profileBg = (ImageView) layoutRoot.findViewById(R.id.bg_profile_pic);
        groupStatus = (TextView) layoutRoot.findViewById(R.id.act_group_status);
        joinedText = (TextView) layoutRoot.findViewById(R.id.guyz_joined_text);
        recurringStatus = (TextView) layoutRoot.findViewById(R.id.recurring_status);
        sameText = (TextView) layoutRoot.findViewById(R.id.guyz_with_same_text);
        sameImg1 =(ImageView) layoutRoot.findViewById(R.id.same_img_1);
        sameImg2 =(ImageView) layoutRoot.findViewById(R.id.same_img_2);
        sameImg3 =(ImageView) layoutRoot.findViewById(R.id.same_img_3);
        sameWrapper = (RelativeLayout) layoutRoot.findViewById(R.id.same_wrapper);
        nextAct = (TextView) layoutRoot.findViewById(R.id.next_act);
        line1 = (RelativeLayout) layoutRoot.findViewById(R.id.act_details_line1);
    }

    /**
     * Called only for created activities, so the joined views stay null when only a "user"
     * argument was given.
     */
    public void initJoinedViews(){
        joinedImg1 = (ImageView) layoutRoot.findViewById(R.id.joined_img_1);
        joinedImg2 = (ImageView) layoutRoot.findViewById(R.id.joined_img_2);
        joinedImg3 = (ImageView) layoutRoot.findViewById(R.id.joined_img_3);
        joinedWrapper = (RelativeLayout) layoutRoot.findViewById(R.id.joined_wrapper);
        joinedCountText = (TextView) layoutRoot.findViewById(R.id.guyz_joined_text2);
        userDetailsWrap = (RelativeLayout) layoutRoot.findViewById(R.id.user_details_wrap);
        approvedText = (TextView) layoutRoot.findViewById(R.id.guyz_approved);
        nextAct = (TextView) layoutRoot.findViewById(R.id.next_act);
    }
    /**
     * Routes the close button, the join button and the owner picture to this fragment's onClick.
     */
    public void setClickListeners(){
        closeButton.setOnClickListener(this);
        joinButton.setOnClickListener(this);
        userImage.setOnClickListener(this);
    }

    /**
     * Sets up the popup for an activity the current user created. It reads "iCreated" again, swaps
     * user for the current user and hides the owner details block. It then reloads the joined and
     * same lists. onMembersChanged calls it again to rebuild the view after membership changes.
     */
    public void populateCreatedActivity(final LayoutInflater inflater){
        activityData = (Activity) getArguments().getParcelable("iCreated");
        user = GlobalData.getInstance().getMySelf();
        whatText.setText(AppUtils.translate(mainActivity, "activity_cat_" + activityData.getCatId()));
        userDetailsWrap.setVisibility(View.GONE);
        if(!activityData.isRecurring()){
            nextAct.setVisibility(View.GONE);
        }
        if(!activityData.isRecurring()){
            recurringStatus.setVisibility(View.VISIBLE);
            recurringStatus.setText(AppUtils.translate(mainActivity, "one_time").toUpperCase());
            if(activityData.getShowSubdate()!= null && activityData.getShowSubdate().toString().isEmpty()) {
                recurringStatus.setTextSize(15);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) recurringStatus.getLayoutParams();
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                recurringStatus.setLayoutParams(layoutParams);
            }
        }
        if(activityData.getType() == Activity.ActivityType.GROUP){
            groupStatus.setText(AppUtils.translate(mainActivity,"group_button_activity").toUpperCase());
            // The "requested" label shows only when there are members and none has been accepted
            // yet. For example, 3 members and 0 accepted give "3 " followed by the upper-cased
            // "requested5" text.
            if(activityData.getMembers().size() > 0 && activityData.getAcceptedMembers().size() == 0) {
                joinedText.setVisibility(View.VISIBLE);
                joinedText.setText(activityData.getMembers().size()+" "+AppUtils.translate(mainActivity, "requested5").toUpperCase());
            }
        }
        else{
            groupStatus.setText(AppUtils.translate(mainActivity, "one_on_one_activity").toUpperCase());
        }
        if(!Double.isNaN(activityData.getDistance())){
            distActivityText.setText(LocaleUnits.formatDistance(activityData.getDistance(), mainActivity).toUpperCase()+" "+AppUtils.translate(mainActivity, "away").toUpperCase());
        }
        // Failures are ignored, so the joined and same views keep their layout state.
        ApiClient.getInstance().loadActivityDetails(mainActivity, activityData.getActivityId(), new ApiClient.JsonNotifyCallback() {
            @Override
            public void onResult(JSONObject result) {
                try{
                    // getJSONObject throws when a key is missing. The catch then skips the rest of
                    // the callback, including the line1 tap handler.
                    joinedJson = result.getJSONObject("joined");
                    sameJson = result.getJSONObject("same");
                    if(joinedJson != null){
                        joinedCount = joinedJson.getInt("total");
                    }
                    if(sameJson != null){
                        sameCount = sameJson.getInt("total");
                    }
                    // When both totals are zero, the rows keep whatever state they already had and
                    // only the line1 handler is set.
                    if(joinedCount > 0 || sameCount > 0){
                        // With no accepted members, the avatar row is hidden and a red "requested"
                        // count is shown instead.
                        if(activityData.getAcceptedMembers() == null || activityData.getAcceptedMembers().size() == 0){
                            joinedWrapper.setVisibility(View.GONE);
                            joinedText.setVisibility(View.VISIBLE);
                            joinedCountText.setVisibility(View.GONE);
                            joinedText.setText(activityData.getMembers().size() + " " + AppUtils.translate(mainActivity, "requested5").toUpperCase());
                            joinedText.setTextColor(ContextCompat.getColor(mainActivity, R.color.red));
                        }
                         else{
                            joinedText.setVisibility(View.GONE);
                            joinedCountText.setVisibility(View.VISIBLE);
                            approvedText.setVisibility(View.VISIBLE);
                            int requestedCount = 0;
                            int acceptedCount = 0;
                            if(activityData.getMembers() != null && activityData.getAcceptedMembers() != null) {
                                // The requested count is the number of members minus the number
                                // accepted. For example, 5 members with 2 accepted show "3
                                // requested" and "2 accepted".
                                requestedCount = activityData.getMembers().size()-activityData.getAcceptedMembers().size();
                                acceptedCount = activityData.getAcceptedMembers().size();
                            }
                            String joinedTextString = requestedCount+" "+AppUtils.translate(mainActivity, "requested5").toUpperCase();
                            SpannableString joinedText = new SpannableString(joinedTextString);
                            joinedText.setSpan(new UnderlineSpan(), 0, joinedTextString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            joinedCountText.setText(joinedText);
                            String approvedTextString = acceptedCount+" "+AppUtils.translate(mainActivity, "accepted4").toUpperCase();
                            SpannableString approvedText = new SpannableString(approvedTextString);
                            approvedText.setSpan(new UnderlineSpan(), 0, approvedTextString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            ActivityDetailsFragment.this.approvedText.setText(approvedText);
                            joinedUsers = joinedJson.getJSONArray("users");
                            // Old avatars are cleared first because this method can run again
                            // after a membership change.
                            joinedImg1.setImageResource(0);
                            joinedImg2.setImageResource(0);
                            joinedImg3.setImageResource(0);
                            // Only the first three joined users get an avatar; later indices load
                            // nothing.
                            for(int i = 0;i<joinedCount;i++){
                                if(i<3) {
                                    String imagePath = joinedUsers.getJSONObject(i).getString("profilePicture");
                                    if(i == 0){
                                        joinedImg1.setVisibility(View.VISIBLE);
                                        loadImageInto(mainActivity, imagePath, joinedImg1, true);
                                    }
                                    if(i == 1){
                                        joinedImg2.setVisibility(View.VISIBLE);
                                        loadImageInto(mainActivity, imagePath, joinedImg2, true);
                                    }
                                    if(i == 2){
                                        joinedImg3.setVisibility(View.VISIBLE);
                                        loadImageInto(mainActivity, imagePath, joinedImg3, true);
                                    }
                                }
                            }
                        }
                        if(sameCount != 0){
                            String sameTextString;
                            if(sameCount == 1){
                                sameTextString = sameCount+" "+AppUtils.translate(mainActivity, "user_with_same_activity");
                            }
                            else{
                                sameTextString = sameCount+" "+AppUtils.translate(mainActivity, "users_with_same_activity");
                            }
                            SpannableString sameText = new SpannableString(sameTextString);
                            sameText.setSpan(new UnderlineSpan(), 0, sameTextString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            ActivityDetailsFragment.this.sameText.setText(sameText);
                            sameUsers = sameJson.getJSONArray("users");

                            sameUserList.clear();
                            // The break stops at the fourth user, so in this mode sameUserList
                            // holds at most three users even when the total is larger.
                            for(int i = 0;i<sameCount;i++){
                                WPRFetisher wpr = new WPRFetisher(sameUsers.getJSONObject(i));
                                sameUserList.add(wpr);
                                if(i<3){
                                    String imagePath = sameUsers.getJSONObject(i).getString("profilePicture");
                                    if(i == 0){
                                        sameImg1.setVisibility(View.VISIBLE);
                                        loadImageInto(mainActivity, imagePath, sameImg1, true);
                                    }
                                    else if(i == 1){
                                        sameImg2.setVisibility(View.VISIBLE);
                                        loadImageInto(mainActivity, imagePath, sameImg2, true);
                                    }
                                    else if(i == 2){
                                        sameImg3.setVisibility(View.VISIBLE);
                                        loadImageInto(mainActivity, imagePath, sameImg3, true);
                                    }
                                }
                                else{
                                    break;
                                }
                            }
                            sameWrapper.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Bundle args = new Bundle();
                                    args.putParcelableArrayList("usersForSame", sameUserList);
                                    args.putInt("activityName", activityData.getSubCatId());
                                    SameActivityUsersFragment sameActivityUsersFragment = new SameActivityUsersFragment();
                                    sameActivityUsersFragment.setArguments(args);
                                    addChildFragment(sameActivityUsersFragment, R.anim.slide_in_from_bottom, R.id.details_root);
                                }
                            });
                        }
                        else{
                            sameWrapper.setVisibility(View.GONE);
                        }
                    }

                    // The tap handler is set on every successful parse, whatever the counts. It
                    // opens the members overlay over layoutRoot.
                    line1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Kept in the field so that canOpen can dismiss the overlay on back.
                            membersView = new ActivityMembersView(getContext());
                            membersView.show(activityData, layoutRoot, new ActivityMembersView.GroupChatJoinListener() {
                                @Override
                                public void onCreateGroupClicked() {
                                    openInviteScreen(activityData);
                                }

                                @Override
                                public void onOpenGroupChat(String conversationId) {
                                    openGroupChat(conversationId, activityData);
                                }

                                @Override
                                public void onMemberSelected(WPRFetisher wpr) {

                                }

                                @Override
                                public void onMembersChanged() {
                                    // After a membership change the view is rebuilt. The parent's
                                    // created list is refreshed only when the parent is a
                                    // MyActivitiesFragment, which refreshParent's cast requires.
                                    populateCreatedActivity(inflater);
                                    if(getParentFragment() instanceof MyActivitiesFragment){
                                        refreshParent();
                                    }
                                }
                            });
                        }
                    });
                }
                catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int status) {

            }
        });
    }

    /**
     * Adds the touch-fade feedback to the two tappable views.
     */
    public void enableTouchFades(){
        AppUtils.enableTouchFade(joinButton);
        AppUtils.enableTouchFade(userImage);
    }

    /**
     * The URL is rebuilt for the view's measured size at quality 70, as JPEG when asJpeg is
     * true and PNG otherwise. The loaded bitmap is then masked to the view width. Failures leave
     * the view unchanged.
     */
    private void loadImageInto(final Context context, String url, final ImageView imageView, boolean asJpeg){
        // The view's current size is used both for the server image URL and for the loader's
        // maximum size, so the two requests match.
        int width = AppUtils.getViewWidth(imageView);
        int height = AppUtils.getViewHeight(imageView);
        url = AppUtils.prefixWithMediaUrl(ImageUtils.buildImageUrl(url,
                width, height, AppTypes.MaskType.NO_MASK, 0, 70, asJpeg ? "jpg" : "png"));

        VolleySingleton.getInstance(mainActivity).getImageLoader().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                // The mask width is read again when the response arrives, so it follows the view's
                // size at that moment.
                if(response.getBitmap() != null) {
                    ImageUtils.applyMask(context, imageView, response.getBitmap(),
                            R.drawable.mask_android, AppUtils.getViewWidth(imageView));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, width, height, ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    public void showPopup() {

    }

    /**
     * Each back step closes at most one child, in a fixed order: same-activity list, profile,
     * chat, group creation, then the members overlay. It returns true if something was closed, and
     * false once nothing is left, so the caller can close the popup itself.
     */
    @Override
    public boolean canOpen(Class fragment) {
        boolean popped = true;
        if (!removeChildFragmentByClass(SameActivityUsersFragment.class,
                R.anim.slide_out_to_bottom)) {
            if (removeChildFragmentByClass(ProfileFragment.class,
                    R.anim.slide_out_to_right)) {
                clickLocked = false;
            } else if (!removeChildFragmentByClass(ChatFragment.class,
                    R.anim.slide_out_to_right)) {
                if (removeChildFragmentByClass(CreateGroupFragment.class,
                        R.anim.slide_out_to_right)) {
                    // Closing group creation also hides the banner.
                    AdManager.getInstance().hideBanner();
                } else {
                    if (membersView != null) {
                        membersView.dismissAnimated();
                        membersView = null;
                    } else {
                        // Nothing was open, so the caller should handle the back step.
                        popped = false;
                    }
                }
            }
        }
        return popped;
    }

    @Override
    public void onResult(Intent intent) {

    }

    @Override
    public void dismissPopup() {

    }

    @Override
    public void notifyChildFragments() {

    }

    /**
     * Optional; the listener is only invoked after a successful join.
     */
    public void setListener(ActionListener listener){
        this.listener = listener;
    }

    public interface ActionListener{
        void onAction();
    }

    /**
     * The group screen is pre-filled with the accepted members and the activity id. The group name
     * is the subsection title, then " by ", then the current username.
     */
    private void openInviteScreen(Activity activity) {
        CreateGroupFragment createGroupFragment = new CreateGroupFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("preAddedUsers", activity.getAcceptedMembers());
        bundle.putString("activityId", activity.getActivityId());
        bundle.putString("groupName", ActivitySectionRegistry.getInstance().findSubsection(activity.getSubCatId()).getTitle()+ " by " + GlobalData.getInstance().getMySelf().getUsername());
        createGroupFragment.setArguments(bundle);
        createGroupFragment.setOnGroupCreatedListener(new CreateGroupFragment.OnGroupCreatedListener() {
            @Override
            public void onGroupCreated(String chatId) {
                // The members overlay is found by its tag. If it is not showing, the lookup
                // returns null and the new chat id is dropped.
                ActivityMembersView view = (ActivityMembersView) layoutRoot.findViewWithTag("showMembersJoinedTag");
                if(view != null){
                    view.onJoinStatusChanged(chatId);
                }
            }
        });
        // Stacked over details_root; canOpen removes it, which also hides the banner.
        addChildFragment(createGroupFragment, R.anim.slide_in_from_right, R.id.details_root);
    }

    /**
     * Opens the group chat as a child screen with the conversation id and the activity; canOpen
     * removes it on back.
     */
    private void openGroupChat(String conversationId, Activity activity) {
        ChatFragment chatFragment = new ChatFragment();
        Bundle bundle = new Bundle();
        bundle.putString("group_chat_id", conversationId);
        bundle.putParcelable("activity", activity);
        chatFragment.setArguments(bundle);
        addChildFragment(chatFragment, R.anim.slide_in_from_right, R.id.details_root);
    }

    @Override
    public void onDestroyView(){
        // After the parent teardown, every image view this class loads into is passed to
        // recycleImage. This includes the joined views, which stay null unless a created activity
        // was shown.
        super.onDestroyView();
        ImageUtils.recycleImage(userImage, mainActivity);
        ImageUtils.recycleImage(joinedImg1, mainActivity);
        ImageUtils.recycleImage(joinedImg2, mainActivity);
        ImageUtils.recycleImage(joinedImg3, mainActivity);
        ImageUtils.recycleImage(sameImg1, mainActivity);
        ImageUtils.recycleImage(sameImg2, mainActivity);
        ImageUtils.recycleImage(sameImg3, mainActivity);
        ImageUtils.recycleImage(profileBg, mainActivity);
    }
    /**
     * Callers must make sure the parent is a MyActivitiesFragment, or the cast throws. The only
     * caller checks this with instanceof.
     */
    public void refreshParent(){
        ((MyActivitiesFragment)getParentFragment()).refreshCreatedList();
    }
}
