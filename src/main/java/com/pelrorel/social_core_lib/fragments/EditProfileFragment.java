package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.google.android.gms.maps.model.LatLng;
import com.pelrorel.social_core_lib.ResideMenu.SideMenu;
import com.pelrorel.social_core_lib.activities.AddPhotosTabbedActivity;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.GiftsChooseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.adapters.EnumeratorAdapter;
import com.pelrorel.social_core_lib.adapters.PartnerAdapter;
import com.pelrorel.social_core_lib.customviews.CounterEditText;
import com.pelrorel.social_core_lib.customviews.ObservableScrollView;
import com.pelrorel.social_core_lib.customviews.ScrollableImageView;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.entities.FileModel;
import com.pelrorel.social_core_lib.entities.ImageCropObject;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.entities.RelationWith;
import com.pelrorel.social_core_lib.entities.SocialLink;
import com.pelrorel.social_core_lib.entities.StatusFlagsItem;
import com.pelrorel.social_core_lib.enumerators.GeneralEnumerator;
import com.pelrorel.social_core_lib.listeners.SelectionListener;
import com.pelrorel.social_core_lib.managers.AppManager;
import com.pelrorel.social_core_lib.network.ServerApi;
import com.pelrorel.social_core_lib.products.Gift;
import com.pelrorel.social_core_lib.products.GiftsManager;
import com.pelrorel.social_core_lib.useractivities.Activity;
import com.pelrorel.social_core_lib.utils.AnalyticsManager;
import com.pelrorel.social_core_lib.utils.Constants;
import com.pelrorel.social_core_lib.utils.CustomTypefaceSpan;
import com.pelrorel.social_core_lib.utils.GPS;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.NetworkManager;
import com.pelrorel.social_core_lib.utils.Preferences;
import com.pelrorel.social_core_lib.utils.ScaledBitmapLoader;
import com.pelrorel.social_core_lib.utils.UiHelper;
import com.pelrorel.social_core_lib.utils.UnitUtils;
import com.pelrorel.social_core_lib.utils.UserManager;
import com.pelrorel.social_core_lib.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import net.simonvt.numberpicker.NumberPicker;

public class EditProfileFragment extends BaseFragment implements View.OnClickListener {


    private BaseActivity activity;


    private ViewSwitcher viewSwitcher;

    private TextView myMottoSelectedHeader;
    private EditText myMottoEditText;
    private TextView charsCounter;
    private TextView headerDone;
    private TextView keyboardDone;

    private RelativeLayout dateOfBirthWrap;
    private DatePicker dateOfBirthPicker;
    private ImageView dateOfBirthImage;
    private TextView dateOfBirth;
    private RelativeLayout dateOfBirthSelectedWrap;
    private TextView dateOfBirthSelectedValue;
    private TextView dateOfBirthSelectedHeader;

    private RelativeLayout hideMyAgeWrap;
    private RelativeLayout hasKidsWrap;

    private ImageView hideMyAgeSelectBox;
    private ImageView hasKidsSelectBox;

    private RelativeLayout mySafeWordWrap;
    private TextView mySafeWordSelectedHeader;
    private EditText mySafeWordEditText;
    private ImageView mySafeWordImage;
    private TextView maxChars;
    private RelativeLayout mySafeWordSelectedWrap;
    private TextView mySafeWordSelectedValue;

    private RelativeLayout iAmAWrap;

    private SeekBar seekBar;
    private SeekBar invisibleSeekBar;
    private TextView seekProgress;


    private TextView iAmASelectedHeader;
    private TextView iAmASelectedValue;
    private RelativeLayout iAmASelectedWrap;

    private RelativeLayout myRoleSelectedWrap;
    private TextView myRoleSelectedValue;
    private TextView myRoleSelectedHeader;
    private RelativeLayout interestsSelectedWrap;
    private TextView interestsSelectedValue;
    private TextView interestsSelectedHeader;
    private TextView myMottoSelectedValue;

    private RelativeLayout experienceSelectedWrap;
    private TextView experienceSelectedValue;
    private TextView experienceSelectedHeader;

    private RelativeLayout partnerSelectedWrap;
    private TextView partnerSelectedHeader;
    private TextView partnerSelectedValue;


    private RelativeLayout imIntoWrap;
    RelativeLayout imIntoView;

    private TextView imIntoSelectedValue2;
    private TextView imIntoSelectedValue3;
    private TextView imIntoViewText2;
    private TextView imIntoViewText3;

    private RelativeLayout imIntoSelectedWrap;
    private TextView imIntoSelectedHeader;
    private TextView imIntoClear;


    private RelativeLayout myMottoSelectedWrap;
    private RelativeLayout myMottoWrap;

    private RelativeLayout bottomButtonWrapper;

    private ScrollView listScrollView;
    private LinearLayout listContainer;

    private ScrollableImageView blurredBackground;
    private ObservableScrollView mainScrollView;
    private TextView bottomButtonTitle;
    private FrameLayout surveyFragmentContainer;

    private RelativeLayout weightWrap;
    private TextView weightTextView;
    private RelativeLayout weightSelectedWrap;
    private TextView weightSelectedHeader;
    private TextView weightSelectedValue;
    private ImageView weightImage;

    private RelativeLayout heightWrap;
    private TextView heightTextView;
    private RelativeLayout heightSelectedWrap;
    private TextView heightSelectedHeader;
    private TextView heightSelectedValue;

    private RelativeLayout hereForWrap;
    private TextView hereForTextView;
    private RelativeLayout hereForSelectedWrap;
    private TextView hereForSelectedHeader;
    private TextView hereForSelectedValue;

    private RelativeLayout bodyTypeWrap;
    private TextView bodyTypeTextView;
    private RelativeLayout bodyTypeSelectedWrap;
    private TextView bodyTypeSelectedHeader;
    private TextView bodyTypeSelectedValue;

    private LinearLayout socialLinkWrapper;
    private RelativeLayout socialLinkImageWrapper;
    private ImageView socialLinkImage;
    private TextView socialLinkValuePrefix;
    private EditText socialLinkValue;
    private RelativeLayout socialLinkValueWrapper;

    private TextView pendingApproval;
    private TextView safeWordMaxChars;

    private ListView generalListView;
    private EnumeratorAdapter interestsAdapter;
    private EnumeratorAdapter genderAdapter;
    private EnumeratorAdapter myRoleAdapter;
    private EnumeratorAdapter experienceAdapter;
    private BaseAdapter partnerAdapter;
    private EnumeratorAdapter bodyTypeAdapter;
    private EnumeratorAdapter hereForAdapter;
    private EnumeratorAdapter filterGenderAdapter;
    private EnumeratorAdapter bodyHairAdapter;
    private EnumeratorAdapter hairAdapter;
    private EnumeratorAdapter ethnicityAdapter;
    private EnumeratorAdapter tribAdapter;
    private EnumeratorAdapter hivAdapter;

    private TextView headerTitle;
    private TextView headerPlus;

    private RelativeLayout nickNameWrap;
    private EditText nickName;

    private RelativeLayout nickNameSelectedWrap;
    private TextView nickNameSelectedValue;
    private TextView nickNameSelectedHeader;

    private TextView iAmA;
    private TextView imInto;

    ImageView uploadYourImage;
    TextView uploadYourImageLabel;
    ImageView uploadYourImageAlert;
    ImageView editImage;
    private TextView addPhotosText;

    private RelativeLayout partnerWrap;
    private TextView partnerTextView;

    private RelativeLayout meElsewhereWrap;

    private RelativeLayout menuClickWrap;

    private TextView hideMyAgeText;
    private TextView clearLocationSearch;

    private LinearLayout nicknameErrorInfoLayout;
    private TextView nicknameErrorInfoText;

    private View hideMyAgeDisabledOverlay;
    private TextView hasKidsText;

    private String fullImagePath;
    private String cropImagePath;

    private LinearLayout requestFocusLayout;
    WhiplrProgressBar uploadProgressBar;


    private RelativeLayout interestsWrap;
    private TextView interestsTextView;

    private RelativeLayout myRoleWrap;
    private TextView myRoleTextView;
    private RelativeLayout experienceWrap;
    private TextView experienceTextView;

    private boolean seekBarChanged = false;
    private boolean genderFilterWasNull = false;
    ArrayList<GeneralEnumerator> selectedEnumerators;
    ArrayList<RelationWith> originalPartners;

    private RelativeLayout perfectGiftsWrap;
    private RelativeLayout perfectGiftsSelectedWrap;
    private TextView perfectGiftsTextView;
    private TextView perfectGiftsSelectedHeader;
    private TextView perfectGiftsSelectedValue;

    private RelativeLayout occupationWrap;
    private CounterEditText occupation;
    private RelativeLayout occupationSelectedWrap;
    private TextView occupationSelectedHeader;
    private TextView occupationSelectedValue;

    private RelativeLayout ethnicityWrap;
    private TextView ethnicityTextView;
    private RelativeLayout ethnicitySelectedWrap;
    private TextView ethnicitySelectedHeader;
    private TextView ethnicitySelectedValue;

    private RelativeLayout tribWrap;
    private TextView tribTextView;
    private RelativeLayout tribSelectedWrap;
    private TextView tribSelectedHeader;
    private TextView tribSelectedValue;

    private RelativeLayout hivWrap;
    private TextView hivTextView;
    private RelativeLayout hivSelectedWrap;
    private TextView hivSelectedHeader;
    private TextView hivSelectedValue;
    private TextView meElsewhereTextView;
    private RelativeLayout meElsewhereSelectedWrap;
    private TextView meElsewhereSelectedValue;
    private TextView meElsewhereSelectedHeader;
    private EditText searchEditText;
    private MySelf newMe;

    private final int value560 = 560;
    private final int value35 = 35;
    private final int value40a = 40;
    private final int value200 = 200;
    private final int value1 = 1;
    private final int value2 = 2;
    private final int value0a = 0;
    private final int value99 = 99;
    private final int value40b = 40;
    private final int value4 = 4;
    private final int value8 = 8;
    private final int value0b = 0;
    private final int value11 = 11;
    private final int value0c = 0;
    private final int value3 = 3;
    private final int value20 = 20;
    
    int heightFeet = 0;
    int heightInches = 0;
    private int pickedWeight;
    private boolean wasPicChanged = false;
    private int currentEditMode = 0;
    private boolean bodyTypeChanged = false;
    SocialLink socialLink = null;
    private boolean isSaving = false;



    private boolean isEditingImage = false;
    private boolean isUploadingNewImage = false;
    private boolean isImageResultPending = false;
    boolean fromProfile = false;
    private boolean badLangWarningShown = false;
    private boolean stayOnSave = false;
    private ArrayList<String> pendingStrings = new ArrayList<>();
    boolean showDoneButton = true;

    private boolean wasNewImageUploaded = false;
    private boolean wasImageEdited = false;
    GPS gpsLocation = null;
    private Bitmap thumbBitmap = null;
    private boolean isInitialized = true;
    boolean isTransitioning = false;
    int selectedTabIndex = 0;
    boolean hasPendingEdit = false;
    boolean saveAborted = false;
    private boolean menuSaveRequested = false;
    private int mottoScrollY = 0;
    private int occupationScrollY = 0;
    private int savedProgress;
    SurveyFragment surveyFragment;

    Constants.AppType appType;

    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.fragment_edit_profile, container, false);

        // Without a session, the bare inflated view is returned. Nothing is bound, and no
        // listeners are set.
        if (AppManager.getInstance().getConfig().getSession() == null) return rootView;
        appType = Constants.AppType.get(AppManager.getInstance().getConfig().getAppCode());

        activity = (BaseActivity) getActivity();

        UiHelper.getInstance().reset();
        // The scratch bitmap paths live in the app's external files directory, so they survive
        // process death.
        fullImagePath = activity.getExternalFilesDir(null).getAbsolutePath() + "//fullImage.bmp";
        cropImagePath = activity.getExternalFilesDir(null).getAbsolutePath() + "//cropImage.bmp";

        if (activity instanceof MainActivity) {
            resideMenu = ((MainActivity) activity).getSideMenu();
        }
        bindViews(rootView);

        // The 20-character cap matches the upper bound checked in validateNickname.
        Utils.setMaxLength(this.nickName, 20);

        // On a fresh open, newMe is a copy of the stored profile, so edits stay local until saved.
        // Leftover bitmap files are deleted so an earlier session's image is never restored.
        if (savedInstanceState == null) {
            newMe = new MySelf(UserManager.getInstance().getMySelf());
            new File(fullImagePath).delete();
            new File(cropImagePath).delete();

        } else {
            if (savedInstanceState.containsKey("newMe")) {
                newMe = savedInstanceState.getParcelable("newMe");
            }
            if (savedInstanceState.containsKey("wasPicChanged")) {
                wasPicChanged = savedInstanceState.getBoolean("wasPicChanged");
            }
            if (savedInstanceState.containsKey("isEditingImage")) {
                isEditingImage = savedInstanceState.getBoolean("isEditingImage");
            }
            if (savedInstanceState.containsKey("wasImageEdited")) {
                wasImageEdited = savedInstanceState.getBoolean("wasImageEdited");
            }
            if (savedInstanceState.containsKey("wasNewImageUploaded")) {
                wasNewImageUploaded = savedInstanceState.getBoolean("wasNewImageUploaded");
            }
            if (savedInstanceState.containsKey("isUploadingNewImage")) {
                isUploadingNewImage = savedInstanceState.getBoolean("isUploadingNewImage");
            }
            // The crop file is the marker of a picked but unsaved image. Both bitmaps are reloaded
            // from disk when the crop file exists.
            if (new File(cropImagePath).exists()) {
                newMe.setFullBitmap(ImageUtils.loadBitmap(fullImagePath));
                newMe.setCropBitmap(ImageUtils.loadBitmap(cropImagePath));
                updateProfileImage();
            }
        }

        // Listeners and texts must be set after bindViews, because they use the bound fields.
        // setupAdapters must come after populateFields, because the adapters wrap newMe's lists.
        setClickListeners();
        charsCounter.setText("0");
        maxChars.setText(String.valueOf(value560));
        safeWordMaxChars.setText("0/" + String.valueOf(value35));

        setTexts();

        setFocusHandlers();

        setupSeekBars(rootView);

        populateFields();

        setupAdapters(inflater);


        setupMottoWatcher();

        setupSafeWordWatcher();

        showBottomButton();

        if (AppManager.getInstance().getAppType() != Constants.AppType.WHIPLR) {
            applyNonWhiplrLayout();
        }

        setupBottomButton();


        setKeyboardListener(new KeyboardFragment.KeyboardListener() {
            @Override
            public void onKeyboardToggled(boolean isKeyboardActive) {
                if (resideMenu == null || !resideMenu.isOpened()) {
                    if (isKeyboardActive) {
                        if (showDoneButton) {
                            keyboardDone.setVisibility(View.VISIBLE);
                            Utils.addTouchFeedback(keyboardDone);
                        }
                        if (viewSwitcher.getDisplayedChild() == 0) {
                            // While the keyboard is up on the main page, the header is shifted up
                            // by headerOffset dp and the bottom button is hidden. Both are
                            // restored when the keyboard closes.
                            adjustWrapper.animate().translationY(
                                    Utils.dpToPx(-headerOffset, activity))
                                    .setDuration(0);
                        }
                        headerDone.clearAnimation();
                        headerDone.setVisibility(View.GONE);
                        if (viewSwitcher.getDisplayedChild() == 0) {
                            bottomButtonWrapper.setVisibility(View.GONE);
                        }
                        // Edit mode 12 hides the location clear button while the keyboard covers
                        // it.
                        if (currentEditMode == 12) {
                            clearLocationSearch.setVisibility(View.GONE);
                        }
                    } else {
                        keyboardDone.clearAnimation();
                        keyboardDone.setVisibility(View.GONE);
                        if (showDoneButton) {
                            headerDone.setVisibility(View.VISIBLE);
                        }

                        if (viewSwitcher.getDisplayedChild() == 0) {
                            adjustWrapper.animate()
                                    .translationY(Utils.dpToPx(
                                            0, activity)).setDuration(0).withEndAction(new Runnable() {
                                @Override
                                public void run() {

                                    // The bottom button is shown again only for Whiplr, and only
                                    // after the translation ends. The change is posted to the UI
                                    // thread.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(AppManager.getInstance().getAppType() == Constants.AppType.WHIPLR) {
                                                bottomButtonWrapper.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });

                                }
                            });
                            // Focus moves to a neutral layout, so the edited field loses focus and
                            // its focus handler shows the read-only value.
                            requestFocusLayout.requestFocus();
                        }
                        if (currentEditMode == 12){
                            clearLocationSearch.setVisibility(View.VISIBLE);
                        }
                    }

                }
            }
        });

        // Opened from the profile screen, the header shows Back instead of Menu, and the
        // screen-view name differs.
        if (getArguments()!=null &&getArguments().containsKey("fromScreen") &&getArguments().getString("fromScreen").equals("profile")){
            fromProfile = true;
            backClickWrap.setVisibility(View.VISIBLE);
            menuClickWrap.clearAnimation();
            menuClickWrap.setVisibility(View.GONE);
            Utils.logScreenView(activity, "Profile - edit profile");
        }

        if (!fromProfile) {
            Utils.logScreenView(activity, "Profile - edit profile - Menu");
        }

        setupScrollTouch();
        loadProfileImage();

        AnalyticsManager.getInstance().trackPopup(activity, "Popup edit proile");
        return rootView;
    }

    /**
     * Other app types use a different field set and order. The sexuality bar gets end labels, and
     * every wrap is re-anchored with BELOW rules to rebuild the vertical chain. This must run
     * after bindViews, because the non-Whiplr views are bound only then.
     */
    private void applyNonWhiplrLayout() {
        interestsWrap.setVisibility(View.GONE);
        mySafeWordWrap.clearAnimation();
        mySafeWordWrap.setVisibility(View.GONE);
        perfectGiftsWrap.setVisibility(View.GONE);
        hasKidsWrap.setVisibility(View.VISIBLE);
        meElsewhereWrap.setVisibility(View.VISIBLE);
        ethnicityWrap.setVisibility(View.VISIBLE);
        tribWrap.setVisibility(View.VISIBLE);
        hivWrap.setVisibility(View.VISIBLE);
        TextView leftLabel = (TextView) rootView.findViewById(R.id.seekBarLeftText);
        TextView rightLabel = (TextView) rootView.findViewById(R.id.seekBarRightText);
        leftLabel.setText(Utils.getString(activity, "gay"));
        rightLabel.setText(Utils.getString(activity, "straight"));
        leftLabel.setVisibility(View.VISIBLE);
        rightLabel.setVisibility(View.VISIBLE);
        ((RelativeLayout.LayoutParams) ((ImageView) rootView.findViewById(R.id.scroller_bg)).getLayoutParams()).width = -2;
        RelativeLayout.LayoutParams lpSeekbar = ((RelativeLayout.LayoutParams) ((RelativeLayout) rootView.findViewById(R.id.seekBarWrap)).getLayoutParams());
        lpSeekbar.width = -1;
        RelativeLayout.LayoutParams lpLeftText = ((RelativeLayout.LayoutParams) leftLabel.getLayoutParams());
        int leftTextHeight = Utils.getViewHeight(leftLabel);
        // A quarter of each label's measured height is used as its top margin to centre it against
        // the bar.
        lpLeftText.topMargin = leftTextHeight / 4;
        RelativeLayout.LayoutParams lpRightText = ((RelativeLayout.LayoutParams) rightLabel.getLayoutParams());
        int rightTextHeight = Utils.getViewHeight(rightLabel);
        lpRightText.topMargin = rightTextHeight / 4;

        // Occupation is capped at 45 characters in this layout.
        occupation.setMaxChars(45);
        occupation.getEditText().setHint(Utils.getString(activity, "occupation_placeholder"));
        ((RelativeLayout.LayoutParams) dateOfBirthWrap.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.nicknameErrorInfoLayout);
        ((RelativeLayout.LayoutParams) tribWrap.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.meElsewhereWrap);
        ((RelativeLayout.LayoutParams) myRoleWrap.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.tribWrap);
        ((RelativeLayout.LayoutParams) occupationWrap.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.myRoleWrap);
       ((RelativeLayout.LayoutParams) weightWrap.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.occupationWrap);
       ((RelativeLayout.LayoutParams) iAmAWrap.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.heightWrap);
        ((RelativeLayout.LayoutParams) bodyTypeWrap.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.iAmAWrap);
        ((RelativeLayout.LayoutParams) experienceWrap.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.bodyTypeWrap);
        ((RelativeLayout.LayoutParams) ethnicityWrap.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.experienceWrap);
        ((RelativeLayout.LayoutParams) hivWrap.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.ethnicityWrap);
        imIntoWrap.setVisibility(View.GONE);
        ((RelativeLayout.LayoutParams) partnerWrap.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.hivWrap);
        ((RelativeLayout.LayoutParams) hereForWrap.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.hasKidsWrap);
        ((RelativeLayout.LayoutParams) socialLinkWrapper.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.hereForWrap);
    }

    /**
     * Each tap creates a new survey fragment in the container. The commit allows state loss, so a
     * tap after onSaveInstanceState does not throw.
     */
    View.OnClickListener bottomButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            surveyFragment = new SurveyFragment();
            ft.replace(R.id.survayFragmentContainer, surveyFragment);
            ft.commitAllowingStateLoss();
            showSubpage(Utils.getString(activity, "kinks_questionnaire_2").replace("<$username$>", newMe.getNickname()), surveyFragmentContainer, true);
        }
    };

    private void showBottomButton() {
        bottomButtonWrapper.setVisibility(View.VISIBLE);
        Utils.addTouchFeedback(bottomButtonWrapper);
    }

    private void setupBottomButton() {
        rootView.findViewById(R.id.bottomButtonBgColor).setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent_red_profile_footer));
        bottomButtonTitle.setTextColor(ContextCompat.getColor(activity, R.color.bottomButtonTextColor));
        // The button title depends on whether the stored profile already has survey answers.
        if(UserManager.getCurrent().getMySelf().getSurveyAnswers().isEmpty()) {
            bottomButtonTitle.setText(Utils.getString(activity, Utils.getString(activity, "kinks_questionnaire")));
        } else {
            bottomButtonTitle.setText(Utils.getString(activity, Utils.getString(activity, "edit_survey")));
        }

        bottomButtonWrapper.setOnClickListener(bottomButtonClickListener);
    }

    private void updateActivitiesIcons() {
        TextView activities = (TextView) rootView.findViewById(R.id.editActivities);
        LinearLayout iconContainer = (LinearLayout) rootView.findViewById(R.id.activitiesIconContainer);
        // With no activities, the plain title is shown. Otherwise one icon is added for each
        // selected activity, and the container is emptied first so icons do not pile up.
        if (newMe.getActivities().isEmpty()) {
            bottomButtonTitle.setVisibility(View.VISIBLE);
            activities.setVisibility(View.GONE);
            iconContainer.setVisibility(View.GONE);
        } else {
            bottomButtonTitle.setVisibility(View.GONE);
            activities.setVisibility(View.VISIBLE);
            iconContainer.setVisibility(View.VISIBLE);
            iconContainer.removeAllViews();
            for (Activity act : newMe.getActivities()) {
                if (act.isSelected()) {
                    loadSocialIcon(Utils.buildUrl(AppManager.getInstance().getConfig().getValue("CATEGORIESICONS")) + "/category_icon_" + act.getCategoryId() + "_footer.png", iconContainer);
                }
            }
        }
    }

    private void bindViews(View rootView) {
        backText = (TextView) rootView.findViewById(R.id.backText);
        backClickWrap = (RelativeLayout) rootView.findViewById(R.id.backClickWrap);
        hideMyAgeDisabledOverlay = rootView.findViewById(R.id.hideMyAgeDisabledOverlay);

        iAmASelectedHeader = (TextView) rootView.findViewById(R.id.iAmASelectedHeader);
        nickNameSelectedHeader = (TextView) rootView.findViewById(R.id.nickNameSelectedHeader);

        partnerWrap = (RelativeLayout) rootView.findViewById(R.id.partnerWrap);
        partnerTextView = (TextView) rootView.findViewById(R.id.partnerTextView);
        partnerSelectedWrap = (RelativeLayout) rootView.findViewById(R.id.partnerSelectedWrap);
        partnerSelectedValue = (TextView) rootView.findViewById(R.id.partnerSelectedValue);
        partnerSelectedHeader = (TextView) rootView.findViewById(R.id.partnerSelectedHeader);

        listScrollView = (ScrollView) rootView.findViewById(R.id.listScrollview);
        listContainer = (LinearLayout) rootView.findViewById(R.id.listContainer);

        experienceWrap = (RelativeLayout) rootView.findViewById(R.id.experienceWrap);
        experienceTextView = (TextView) rootView.findViewById(R.id.experienceTextView);

        experienceSelectedWrap = (RelativeLayout) rootView.findViewById(R.id.experienceSelectedWrap);
        experienceSelectedValue = (TextView) rootView.findViewById(R.id.experienceSelectedValue);
        experienceSelectedHeader = (TextView) rootView.findViewById(R.id.experienceSelectedHeader);

        imIntoSelectedWrap = (RelativeLayout) rootView.findViewById(R.id.imintoSelectedWrap);
        imIntoSelectedHeader = (TextView) rootView.findViewById(R.id.imintoSelectedHeader);
        hideMyAgeText = (TextView) rootView.findViewById(R.id.hideMyageTextVIew);


        generalListView = (ListView) rootView.findViewById(R.id.generalLview);
        touchInterceptor = (LinearLayout) activity.findViewById(R.id.touchInterceptor);

        headerPlus = (TextView) rootView.findViewById(R.id.headerPlus);

        bottomButtonWrapper = (RelativeLayout) rootView.findViewById(R.id.bottomButtonWrapper);
        blurredBackground = (ScrollableImageView) rootView.findViewById(R.id.blurredBackground);
        mainScrollView = (ObservableScrollView) rootView.findViewById(R.id.mainScrollView);
        bottomButtonTitle = (TextView) rootView.findViewById(R.id.bottomButtobTitle);
        surveyFragmentContainer = (FrameLayout) rootView.findViewById(R.id.survayFragmentContainer);

        socialLinkImageWrapper = (RelativeLayout) rootView.findViewById(R.id.socialLinkImageWrapper);
        socialLinkImage = (ImageView) rootView.findViewById(R.id.socialLinkImage);
        socialLinkValuePrefix = (TextView) rootView.findViewById(R.id.socialLinkValuePrefix);
        socialLinkValue = (EditText) rootView.findViewById(R.id.socialLinkValue);
        socialLinkValueWrapper = (RelativeLayout) rootView.findViewById(R.id.socialLinkValueWrapper);

        mySafeWordSelectedHeader = (TextView) rootView.findViewById(R.id.mySafeWordSelectedHeader);

        hereForSelectedWrap = (RelativeLayout) rootView.findViewById(R.id.hereForSelectedWrap);
        hereForSelectedHeader = (TextView) rootView.findViewById(R.id.hereForSelectedHeader);
        hereForSelectedValue = (TextView) rootView.findViewById(R.id.hereForSelectedValue);

        heightSelectedHeader = (TextView) rootView.findViewById(R.id.heightSelectedHeader);
        heightSelectedWrap = (RelativeLayout) rootView.findViewById(R.id.heightSelectedWrap);
        heightSelectedValue = (TextView) rootView.findViewById(R.id.heightSelectedValue);

        weightSelectedHeader = (TextView) rootView.findViewById(R.id.weightSelectedHeader);
        weightSelectedWrap = (RelativeLayout) rootView.findViewById(R.id.weightSelectedWrap);
        weightSelectedValue = (TextView) rootView.findViewById(R.id.weightSelectedValue);

        pendingApproval = (TextView) rootView.findViewById(R.id.pending_approval);
        safeWordMaxChars = (TextView) rootView.findViewById(R.id.safeWordMaxChars);

        interestsSelectedHeader = (TextView) rootView.findViewById(R.id.interestsSelectedHeader);

        mySafeWordImage = (ImageView) rootView.findViewById(R.id.mySafeWordImage);

        viewSwitcher = (ViewSwitcher) rootView.findViewById(R.id.viewSwitcher);

        myRoleSelectedHeader = (TextView) rootView.findViewById(R.id.myRoleSelectedHeader);

        imIntoClear = (TextView) rootView.findViewById(R.id.imIntoClear);

        myRoleSelectedWrap = (RelativeLayout) rootView.findViewById(R.id.myRoleSelectedWrap);

        myRoleSelectedValue = (TextView) rootView.findViewById(R.id.myRoleSelectedValue);

        nickNameSelectedWrap = (RelativeLayout) rootView.findViewById(R.id.nickNameSelectedWrap);
        nickNameSelectedValue = (TextView) rootView.findViewById(R.id.nickNameSelectedValue);

        imIntoViewText2 = (TextView) rootView.findViewById(R.id.imIntoViewText2);
        imIntoViewText3 = (TextView) rootView.findViewById(R.id.imIntoViewText3);

        iAmASelectedValue = (TextView) rootView.findViewById(R.id.iAmASelectedValue);
        iAmASelectedWrap = (RelativeLayout) rootView.findViewById(R.id.iAmASelectedWrap);

        adjustWrapper = (RelativeLayout) rootView.findViewById(R.id.adjustWrapper);

        imIntoSelectedValue2 = (TextView) rootView.findViewById(R.id.imintoSelectedValue2);
        imIntoSelectedValue3 = (TextView) rootView.findViewById(R.id.imintoSelectedValue3);

        interestsSelectedWrap = (RelativeLayout) rootView.findViewById(R.id.interestsSelectedWrap);
        interestsSelectedValue = (TextView) rootView.findViewById(R.id.interestsSelectedValue);

        mySafeWordSelectedWrap = (RelativeLayout) rootView.findViewById(R.id.mySafeWordSelectedWrap);
        mySafeWordSelectedValue = (TextView) rootView.findViewById(R.id.mySafeWordSelectedValue);

        mySafeWordWrap = (RelativeLayout) rootView.findViewById(R.id.mySafeWordWrap);

        imIntoView = (RelativeLayout) rootView.findViewById(R.id.imIntoView);

        headerDone = (TextView) rootView.findViewById(R.id.headerDone);
        keyboardDone = (TextView) rootView.findViewById(R.id.keyboardDone);

        headerTitle = (TextView) rootView.findViewById(R.id.headerTitle);

        myMottoEditText = (EditText) rootView.findViewById(R.id.myMottoEditText);

        myMottoSelectedHeader = (TextView) rootView.findViewById(R.id.myMottoSelectedHeader);

        myMottoWrap = (RelativeLayout) rootView.findViewById(R.id.myMottoWrap);
        myMottoSelectedWrap = (RelativeLayout) rootView.findViewById(R.id.myMottoSelectedWrap);
        myMottoSelectedValue = (TextView) rootView.findViewById(R.id.myMottoSelectedValue);

        charsCounter = (TextView) rootView.findViewById(R.id.charsCounter);

        iAmAWrap = (RelativeLayout) rootView.findViewById(R.id.iAmAWrap);
        iAmA = (TextView) rootView.findViewById(R.id.iAmA);

        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
        seekProgress = (TextView) rootView.findViewById(R.id.seekProgress);

        imInto = (TextView) rootView.findViewById(R.id.Iminto);

        imIntoWrap = (RelativeLayout) rootView.findViewById(R.id.ImintoWrap);

        dateOfBirthWrap = (RelativeLayout) rootView.findViewById(R.id.dateOfBirthWrap);
        dateOfBirthImage = (ImageView) rootView.findViewById(R.id.dateOfBirthImage);
        dateOfBirthPicker = (DatePicker) rootView.findViewById(R.id.dateOfBirthPicker);
        dateOfBirth = (TextView) rootView.findViewById(R.id.dateOfBirth);

        dateOfBirthSelectedWrap = (RelativeLayout) rootView.findViewById(R.id.dateOfBirthSelectedWrap);
        dateOfBirthSelectedValue = (TextView) rootView.findViewById(R.id.dateOfBirthSelectedValue);
        dateOfBirthSelectedHeader = (TextView) rootView.findViewById(R.id.dateOfBirthSelectedHeader);

        nickName = (EditText) rootView.findViewById(R.id.nickName);
        mySafeWordEditText = (EditText) rootView.findViewById(R.id.mySafeWordEditText);
        hideMyAgeWrap = (RelativeLayout) rootView.findViewById(R.id.hideMyAgeWrap);
        hideMyAgeSelectBox = (ImageView) rootView.findViewById(R.id.hideMyAgeSelectBoxV);
        maxChars = (TextView) rootView.findViewById(R.id.maxChars);

        interestsWrap = (RelativeLayout) rootView.findViewById(R.id.interestsWrap);
        interestsTextView = (TextView) rootView.findViewById(R.id.interestsTextView);

        myRoleWrap = (RelativeLayout) rootView.findViewById(R.id.myRoleWrap);
        myRoleTextView = (TextView) rootView.findViewById(R.id.myRoleTextView);

        weightWrap = (RelativeLayout) rootView.findViewById(R.id.weightWrap);
        weightImage = (ImageView) rootView.findViewById(R.id.weightImage);
        weightTextView = (TextView) rootView.findViewById(R.id.weightTextView);

        heightWrap = (RelativeLayout) rootView.findViewById(R.id.heightWrap);
        heightTextView = (TextView) rootView.findViewById(R.id.heightTextView);

        hereForWrap = (RelativeLayout) rootView.findViewById(R.id.hereForWrap);
        hereForTextView = (TextView) rootView.findViewById(R.id.hereForTextView);

        nickNameWrap = (RelativeLayout) rootView.findViewById(R.id.nickNameWrap);
        nicknameErrorInfoLayout = (LinearLayout) rootView.findViewById(R.id.nicknameErrorInfoLayout);
        nicknameErrorInfoText = (TextView) rootView.findViewById(R.id.nicknameErrorInfoText);

        uploadYourImage = (ImageView) rootView.findViewById(R.id.upload_your_image);

        bodyTypeWrap = (RelativeLayout) rootView.findViewById(R.id.bodyTypeWrap);
        bodyTypeTextView = (TextView) rootView.findViewById(R.id.bodyTypeTextView);
        bodyTypeSelectedWrap = (RelativeLayout) rootView.findViewById(R.id.bodyTypeSelectedWrap);
        bodyTypeSelectedValue = (TextView) rootView.findViewById(R.id.bodyTypeSelectedValue);
        bodyTypeSelectedHeader = (TextView) rootView.findViewById(R.id.bodyTypeSelectedHeader);

        socialLinkWrapper = (LinearLayout) rootView.findViewById(R.id.socialLinkWrapper);
        uploadYourImageLabel = (TextView) rootView.findViewById(R.id.upload_your_image_label);
        uploadYourImageAlert = (ImageView) rootView.findViewById(R.id.upload_your_image_alert);
        editImage = (ImageView) rootView.findViewById(R.id.edit_image);
        menuClickWrap = (RelativeLayout) rootView.findViewById(R.id.menuClickWrap);
        uploadProgressBar = (WhiplrProgressBar) rootView.findViewById(R.id.upload_your_image_p_bar);

        perfectGiftsWrap = (RelativeLayout) rootView.findViewById(R.id.perfectGiftsWrap);
        perfectGiftsSelectedWrap = (RelativeLayout) rootView.findViewById(R.id.perfectGiftsSelectedWrap);
        perfectGiftsSelectedHeader = (TextView) rootView.findViewById(R.id.perfectGiftsSelectedHeader);
        perfectGiftsSelectedValue = (TextView) rootView.findViewById(R.id.perfectGiftsSelectedValue);
        perfectGiftsTextView = (TextView) rootView.findViewById(R.id.perfectGiftsTextView);

        addPhotosText = (TextView) rootView.findViewById(R.id.addPhotosText);
        requestFocusLayout = (LinearLayout) activity.findViewById(R.id.requestFocus);

        // These views exist only for non-Whiplr apps. In Whiplr they stay null, so every later use
        // must sit behind the same app-type check.
        if (appType != Constants.AppType.WHIPLR) {
            hasKidsWrap = (RelativeLayout) rootView.findViewById(R.id.hasKidsWrap);
            hasKidsSelectBox = (ImageView) rootView.findViewById(R.id.hasKidsSelectBoxV);
            hasKidsText = (TextView) rootView.findViewById(R.id.hasKidsTextVIew);

            meElsewhereWrap = (RelativeLayout) rootView.findViewById(R.id.meElsewhereWrap);
            meElsewhereTextView = (TextView) rootView.findViewById(R.id.meElsewhereTextView);
            meElsewhereSelectedWrap = (RelativeLayout) rootView.findViewById(R.id.meElsewhereSelectedWrap);
            meElsewhereSelectedValue = (TextView) rootView.findViewById(R.id.meElsewhereSelectedValue);
            meElsewhereSelectedHeader = (TextView) rootView.findViewById(R.id.meElsewhereSelectedHeader);
            searchEditText = (EditText) rootView.findViewById(R.id.searchEditText);
            clearLocationSearch = (TextView) rootView.findViewById(R.id.clearLocationSearch);
            occupationWrap = (RelativeLayout) rootView.findViewById(R.id.occupationWrap);
            occupation = (CounterEditText) rootView.findViewById(R.id.occupation);
            occupationSelectedWrap = (RelativeLayout) rootView.findViewById(R.id.occupationSelectedWrap);
            occupationSelectedHeader = (TextView) rootView.findViewById(R.id.occupationSelectedHeader);
            occupationSelectedValue = (TextView) rootView.findViewById(R.id.occupationSelectedValue);
            ethnicityWrap = (RelativeLayout) rootView.findViewById(R.id.ethnicityWrap);

            ethnicityTextView = (TextView) rootView.findViewById(R.id.ethnicityTextView);
            ethnicitySelectedWrap = (RelativeLayout) rootView.findViewById(R.id.ethnicitySelectedWrap);
            ethnicitySelectedHeader = (TextView) rootView.findViewById(R.id.ethnicitySelectedHeader);
            ethnicitySelectedValue = (TextView) rootView.findViewById(R.id.ethnicitySelectedValue);
            tribWrap = (RelativeLayout) rootView.findViewById(R.id.tribWrap);

            tribTextView = (TextView) rootView.findViewById(R.id.tribTextView);
            tribSelectedWrap = (RelativeLayout) rootView.findViewById(R.id.tribSelectedWrap);
            tribSelectedHeader = (TextView) rootView.findViewById(R.id.tribSelectedHeader);
            tribSelectedValue = (TextView) rootView.findViewById(R.id.tribSelectedValue);
            hivWrap = (RelativeLayout) rootView.findViewById(R.id.hivWrap);

            hivTextView = (TextView) rootView.findViewById(R.id.hivTextView);
            hivSelectedWrap = (RelativeLayout) rootView.findViewById(R.id.hivSelectedWrap);
            hivSelectedHeader = (TextView) rootView.findViewById(R.id.hivSelectedHeader);
            hivSelectedValue = (TextView) rootView.findViewById(R.id.hivSelectedValue);
        }
    }

    private void setClickListeners() {
        backClickWrap.setOnClickListener(this);
        nickNameWrap.setOnClickListener(this);
        iAmAWrap.setOnClickListener(this);
        imIntoWrap.setOnClickListener(this);
        mySafeWordWrap.setOnClickListener(this);
        myMottoSelectedWrap.setOnClickListener(this);
        imIntoClear.setOnClickListener(this);
        dateOfBirthWrap.setOnClickListener(this);
        hideMyAgeWrap.setOnClickListener(this);
        interestsWrap.setOnClickListener(this);
        experienceWrap.setOnClickListener(this);
        myRoleWrap.setOnClickListener(this);
        weightWrap.setOnClickListener(this);
        heightWrap.setOnClickListener(this);
        hereForWrap.setOnClickListener(this);

        headerDone.setOnClickListener(this);
        keyboardDone.setOnClickListener(this);
        uploadYourImage.setOnClickListener(this);
        editImage.setOnClickListener(this);
        menuClickWrap.setOnClickListener(this);
        socialLinkImageWrapper.setOnClickListener(this);
        partnerWrap.setOnClickListener(this);
        bodyTypeWrap.setOnClickListener(this);
        myMottoWrap.setOnClickListener(this);
        socialLinkValueWrapper.setOnClickListener(this);
        uploadYourImageAlert.setOnClickListener(this);
        perfectGiftsWrap.setOnClickListener(this);
        addPhotosText.setOnClickListener(this);

        if (appType != Constants.AppType.WHIPLR) {
            hasKidsWrap.setOnClickListener(this);
            meElsewhereWrap.setOnClickListener(this);
            clearLocationSearch.setOnClickListener(this);
            occupationWrap.setOnClickListener(this);
            occupationSelectedWrap.setOnClickListener(this);
            ethnicityWrap.setOnClickListener(this);
            tribWrap.setOnClickListener(this);
            hivWrap.setOnClickListener(this);
        }

    }

    private void setTexts() {
        backText.setText(Utils.getString(activity, "back"));
        nickName.setText(Utils.getString(activity, "nickname"));
        nickNameSelectedHeader.setText(Utils.getString(activity, "nickname"));
        iAmA.setText(Utils.getString(activity, "i am a"));
        iAmASelectedHeader.setText(Utils.getString(activity, "i am a"));
        bodyTypeTextView.setText(Utils.getString(activity, "body_type"));
        bodyTypeSelectedHeader.setText(Utils.getString(activity, "body_type"));
        dateOfBirth.setText(Utils.getString(activity, "date of birth"));
        dateOfBirthSelectedHeader.setText(Utils.getString(activity, "date of birth"));
        myMottoEditText.setHint(Utils.getString(activity, "about_plce_hldr"));
        myMottoSelectedHeader.setText(Utils.getString(activity, "my motto"));
        headerTitle.setText(Utils.getString(activity, "edit profile"));
        headerDone.setText(Utils.getString(activity, "done_big6"));
        keyboardDone.setText(Utils.getString(activity, "done_big3"));
        imIntoClear.setText(Utils.getString(activity, "clear_filters2"));
        myRoleTextView.setText(Utils.getString(activity, "my role"));
        myRoleSelectedHeader.setText(Utils.getString(activity, "my role"));
        interestsSelectedHeader.setText(Utils.getString(activity, "your_interests"));
        interestsTextView.setText(Utils.getString(activity, "your_interests"));
        weightTextView.setText(Utils.getString(activity, "weight"));
        weightSelectedHeader.setText(Utils.getString(activity, "weight"));
        heightTextView.setText(Utils.getString(activity, "height"));
        heightSelectedHeader.setText(Utils.getString(activity, "height"));
        hereForTextView.setText(Utils.getString(activity, "here for"));
        hereForSelectedHeader.setText(Utils.getString(activity, "here for"));
        mySafeWordEditText.setHint(Utils.getString(activity, "my_safeword"));
        mySafeWordSelectedHeader.setText(Utils.getString(activity, "my_safeword"));
        if (AppManager.getInstance().getConfig().getAppCode().equals(Constants.AppType.WHIPLR.getCode())) {
            experienceTextView.setText(Utils.getString(activity, "expertise"));
            experienceSelectedHeader.setText(Utils.getString(activity, "expertise"));
        } else if (!AppManager.getInstance().getConfig().getAppCode().equals(Constants.AppType.WHIPLR.getCode())) {
            experienceTextView.setText(Utils.getString(activity, "body_hair"));
            experienceSelectedHeader.setText(Utils.getString(activity, "body_hair"));
            hasKidsText.setText(Utils.getString(activity, "has_kids"));
            meElsewhereTextView.setText(Utils.getString(activity, "me_elsewhere") + ":");
            meElsewhereSelectedHeader.setText(Utils.getString(activity, "me_elsewhere") + ":");
            searchEditText.setHint(Utils.getString(activity, "search_place_hint"));
            clearLocationSearch.setText(Utils.getString(activity, "clear_filters"));
        }
        partnerTextView.setText(Utils.getString(activity, "doyou_have_partner"));
        partnerSelectedHeader.setText(Utils.getString(activity, "doyou_have_partner"));
        imInto.setText(Utils.getString(activity, "im_into"));
        imIntoSelectedHeader.setText(Utils.getString(activity, "im_into3"));
        hideMyAgeText.setText(Utils.getString(activity, "hide_age"));
        applyViewEffects();
    }

    private void applyViewEffects() {
        Utils.addTouchFeedback(headerDone);
        Utils.addTouchFeedback(keyboardDone);
        Utils.addTouchFeedback(editImage);
        Utils.addTouchFeedback(menuClickWrap);
        Utils.addTouchFeedback(backClickWrap);
        Utils.addTouchFeedback(socialLinkImageWrapper);
        Utils.addTouchFeedback(clearLocationSearch);
        Utils.addTouchFeedback(addPhotosText);
    }

    private void setupAdapters(LayoutInflater inflater) {
        SelectionListener selectionListener = new SelectionListener() {
            @Override
            public void onItemSelected() {
                onSubpageDone();
            }
        };
        ArrayList<GeneralEnumerator> partner = AppManager.getInstance().getEnumerators(activity, "partner");
        ArrayList<GeneralEnumerator> bodyTypes = AppManager.getInstance().getEnumerators(activity, "btype");
        ArrayList<GeneralEnumerator> hereFor = AppManager.getInstance().getEnumerators(activity, "here");
        ArrayList<GeneralEnumerator> myRole = AppManager.getInstance().getEnumerators(activity, "role");
        // The number after the selection appears to set the adapter's selection mode. Only the
        // adapters created with selectionListener close the subpage as soon as an item is picked,
        // through onSubpageDone. The others wait for Back or Done.
        bodyTypeAdapter = new EnumeratorAdapter(bodyTypes, inflater, newMe.getBodyType(), 2, selectionListener);
        hereForAdapter = new EnumeratorAdapter(hereFor, inflater, newMe.getHereFor(), 3, null);
        myRoleAdapter = new EnumeratorAdapter(myRole, inflater, newMe.getRoles(), 3, null);
        if (AppManager.getInstance().getConfig().getAppCode().equals(Constants.AppType.WHIPLR.getCode())) {
            partnerAdapter = new EnumeratorAdapter(partner, inflater, newMe.getPartnerTypes(), 3, null);
            ArrayList<GeneralEnumerator> genders = AppManager.getInstance().getEnumerators(activity, "gender");
            ArrayList<GeneralEnumerator> filterGender = AppManager.getInstance().getEnumerators(activity, "filter_gender");
            // The gender filter adapter needs a live list, so null is replaced with an empty list.
            // genderFilterWasNull records this so saveProfile can restore null.
            if (newMe.getInterestedInGenders() == null) {
                newMe.setInterestedInGenders(new ArrayList<GeneralEnumerator>());
                genderFilterWasNull = true;
            }
            filterGenderAdapter = new EnumeratorAdapter(filterGender, inflater, newMe.getInterestedInGenders(), 3, null);

            ArrayList<GeneralEnumerator> fetish = AppManager.getInstance().getEnumerators(activity, "fetish");
            ArrayList<GeneralEnumerator> experience = AppManager.getInstance().getEnumerators(activity, "expertise");

            genderAdapter = new EnumeratorAdapter(genders, inflater, newMe.getGender(), 1, selectionListener);

            interestsAdapter = new EnumeratorAdapter(fetish, inflater, newMe.getFetishes(), 3, null);
            experienceAdapter = new EnumeratorAdapter(experience, inflater, newMe.getExpertise(), 2, selectionListener);
        } else {
            ArrayList<GeneralEnumerator> hair = AppManager.getInstance().getEnumerators(activity, "hair");
            ArrayList<GeneralEnumerator> bodyHAir = AppManager.getInstance().getEnumerators(activity, "body_hair");
            ArrayList<GeneralEnumerator> etnicity = AppManager.getInstance().getEnumerators(activity, "etnicity");
            ArrayList<GeneralEnumerator> trib = AppManager.getInstance().getEnumerators(activity, "trib");
            ArrayList<GeneralEnumerator> hiv = AppManager.getInstance().getEnumerators(activity, "hiv");

            hairAdapter = new EnumeratorAdapter(hair, inflater, newMe.getHair(), 2, selectionListener);
            bodyHairAdapter = new EnumeratorAdapter(bodyHAir, inflater, newMe.getBodyHair(), 2, selectionListener);
            ethnicityAdapter = new EnumeratorAdapter(etnicity, inflater, newMe.getEthnicity(), 2, selectionListener);
            tribAdapter = new EnumeratorAdapter(trib, inflater, newMe.getTribe(), 2, selectionListener);
            hivAdapter = new EnumeratorAdapter(hiv, inflater, newMe.getHivStatus(), 2, selectionListener);

            // Non-Whiplr partner editing uses PartnerAdapter on the whole profile. Adding a
            // partner opens a search screen seeded with newMe.
            partnerAdapter = new PartnerAdapter(partner, newMe, inflater, 2, new PartnerAdapter.OnAddPartnerListener() {
                @Override
                public void onAddPartner() {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("newMe", newMe);
                    PartnerSearchFragment partnerFragment = new PartnerSearchFragment();
                    partnerFragment.setArguments(bundle);
                    addFragment(partnerFragment, R.anim.slide_in_from_bottom, R.id.root_view);
                }
            });
        }
    }

    private void loadProfileImage() {
        // Measuring with unspecified specs gives the view a size before layout, so the image
        // request can be sized to it.
        uploadYourImage.measure(0, 0);
        String imageUrl = newMe.getImageUrl(false);
        // An empty image URL skips the network request and shows a generated avatar for the gender
        // id.
        if (!imageUrl.isEmpty()) {
            String bigImageUrl = ImageUtils.buildImageUrl(imageUrl, Utils.getViewWidth(uploadYourImage), 0, Constants.MaskType.NO_MASK, 0, 70);
            NetworkManager.getInstance(activity).getImageLoader().get(bigImageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                    // Volley may first answer with a null bitmap while loading. The progress bar
                    // is shown until a real bitmap or an error arrives.
                    if (container.getBitmap() != null) {
                        uploadProgressBar.setVisibility(View.GONE);
                        setProfileBitmap(container.getBitmap());
                    } else {
                        uploadProgressBar.setVisibility(View.VISIBLE);
                        uploadYourImage.setImageBitmap(null);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    uploadProgressBar.setVisibility(View.GONE);
                    // On a load failure, a generated default avatar is shown instead of an empty
                    // view.
                    setProfileBitmap(Utils
                            .createDefaultAvatar(Utils
                                            .getAppContext(),
                                    uploadYourImage.getMeasuredWidth(),
                                    newMe.getGender().getId()));
                }
            }, Utils.getViewWidth(uploadYourImage), Utils.getViewHeight(uploadYourImage), ImageView.ScaleType.FIT_XY);
        }
        else {
            setProfileBitmap(
                    Utils.createDefaultAvatar(Utils.getAppContext(),
                            uploadYourImage.getMeasuredWidth(),
                            newMe.getGender().getId()));
        }
    }

    private void setProfileBitmap(Bitmap bitmap) {
        ImageUtils.displayMaskedImage(activity, uploadYourImage, bitmap, R.drawable.mask_android, Utils.getViewWidth(uploadYourImage));
    }

    private void setupDatePicker(boolean usePlaceholder) {
        int dpYear;
        int dpMonth;
        int dpDay;
        if (!usePlaceholder) {
            dpYear = newMe.getBirthDate().get(Calendar.YEAR);
            dpMonth = newMe.getBirthDate().get(Calendar.MONTH);
            dpDay = newMe.getBirthDate().get(Calendar.DAY_OF_MONTH);
        } else {
            Calendar today = Calendar.getInstance();
            // With no birth date, the picker starts exactly 18 years back, at the youngest age
            // accepted.
            dpYear = today.get(Calendar.YEAR) - 18;
            dpMonth = today.get(Calendar.MONTH);
            dpDay = today.get(Calendar.DAY_OF_MONTH);
        }
        dateOfBirthPicker.init(dpYear, dpMonth, dpDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                Calendar selectedDate = Calendar.getInstance();
                // Only the label changes here. newMe's birth date is set elsewhere, after
                // validation.
                selectedDate.set(year, monthOfYear, dayOfMonth);
                setBirthDate(selectedDate);
            }
        });
        // Blocking descendant focus keeps the picker's text fields from taking focus and raising
        // the keyboard.
        dateOfBirthPicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
    }

    private void populateFields() {
        if (newMe.getNickname() != null) {
            nickNameSelectedValue.setText(newMe.getNickname());
            nickName.setVisibility(View.INVISIBLE);
            nickNameSelectedWrap.setVisibility(View.VISIBLE);
            nickName.setText(newMe.getNickname());
        }
        if (AppManager.getInstance().getConfig().getAppCode().equals(Constants.AppType.WHIPLR.getCode())) {
            // A null gender-filter list means orientation is shown through the seek bar. A
            // non-null list is shown as chosen gender names instead.
            if (newMe.getInterestedInGenders() == null) {
                if (newMe.getOrientationValue() != -1) {
                    seekBar.setProgress(newMe.getOrientationValue());
                    updateImIntoValues(newMe.getOrientationValue(), true);
                    seekBarChanged = true;
                } else {
                    // With no stored orientation, the bar starts at an extreme set by gender: id 1
                    // gives 100, any other id gives 0. The selected row stays hidden, so
                    // collectFormData will still send -1.
                    int progress = newMe.getGender().getId() == 1 ? 100 : 0;
                    seekBar.setProgress(progress);
                    seekProgress.setText(invertProgress(progress) + "%");
                    updateImIntoValues(progress, false);
                    imIntoSelectedWrap.setVisibility(View.INVISIBLE);
                    imInto.setVisibility(View.VISIBLE);
                }
            } else {
                showSelectedList(newMe.getInterestedInGenders(), imInto, imIntoSelectedWrap, imIntoSelectedValue2);
            }
        }
        if (newMe.getBirthDate() != null) {
            setBirthDate(newMe.getBirthDate());
            setupDatePicker(false);
        } else {
            setupDatePicker(true);
            // Hiding the age needs a birth date, so the toggle is covered until one is set.
            hideMyAgeDisabledOverlay.setVisibility(View.VISIBLE);
        }
        updateHideAgeBox(newMe.isAgeHidden());
        if ((newMe.getMotto() != null) && (!newMe.getMotto().isEmpty())) {
            myMottoSelectedValue.setText(newMe.getMotto());
            myMottoEditText.setVisibility(View.INVISIBLE);
            myMottoSelectedWrap.setVisibility(View.VISIBLE);
            myMottoEditText.setText(newMe.getMotto());
            charsCounter.setText(String.valueOf(newMe.getMotto().length()));
        }
        if ((newMe.getSafeWord() != null) && (!newMe.getSafeWord().isEmpty())) {
            mySafeWordSelectedValue.setText(newMe.getSafeWord());
            mySafeWordEditText.setVisibility(View.INVISIBLE);
            mySafeWordSelectedWrap.setVisibility(View.VISIBLE);
            mySafeWordEditText.setText(newMe.getSafeWord());
            // The counter format "n/35" matches the 35-character safe-word filter.
            safeWordMaxChars.setText(String.valueOf(newMe.getSafeWord().length()) + "/35");
        }
        if (AppManager.getInstance().getConfig().getAppCode().equals(Constants.AppType.WHIPLR.getCode())) {
            showSelectedEnumerator(newMe.getGender(), iAmA, iAmASelectedWrap, iAmASelectedValue);
            showSelectedList(newMe.getSelectedFetishes(), interestsTextView, interestsSelectedWrap, interestsSelectedValue);
            showSelectedList(newMe.getExpertise(), experienceTextView, experienceSelectedWrap, experienceSelectedValue);
            showSelectedList(newMe.getPartnerTypes(), partnerTextView, partnerSelectedWrap, partnerSelectedValue);
            updateGiftsField();
        } else {
            showSelectedEnumerator(newMe.getHair(), iAmA, iAmASelectedWrap, iAmASelectedValue);
            showSelectedEnumerator(newMe.getEthnicity(), ethnicityTextView, ethnicitySelectedWrap, ethnicitySelectedValue);
            showSelectedEnumerator(newMe.getBodyHair(), experienceTextView, experienceSelectedWrap, experienceSelectedValue);
            showSelectedEnumerator(newMe.getTribe(), tribTextView, tribSelectedWrap, tribSelectedValue);
            showSelectedEnumerator(newMe.getHivStatus(), hivTextView, hivSelectedWrap, hivSelectedValue);
            updatePartnerField();
            updateHasKidsBox(newMe.hasKids());
            if (newMe.getLocationAddress() != null) {
                updateLocationField(newMe.getLocationAddress());
            }
        }
        showSelectedList(newMe.getRoles(), myRoleTextView, myRoleSelectedWrap, myRoleSelectedValue);
        showSelectedList(newMe.getBodyType(), bodyTypeTextView, bodyTypeSelectedWrap, bodyTypeSelectedValue);
        showSelectedList(newMe.getHereFor(), hereForTextView, hereForSelectedWrap, hereForSelectedValue);
        if (newMe.getWeight() > 0) {
            weightTextView.setVisibility(View.INVISIBLE);
            weightSelectedWrap.setVisibility(View.VISIBLE);
            weightSelectedValue.setText(UnitUtils.formatWeight(newMe.getWeight(), activity));
        }
        if (newMe.getHeight() > 0) {
            heightTextView.setVisibility(View.INVISIBLE);
            heightSelectedWrap.setVisibility(View.VISIBLE);
            heightSelectedValue.setText(UnitUtils.formatHeight(newMe.getHeight(), activity));
        }
        if ((newMe.getSocialLinkUrl() != null) && (!newMe.getSocialLinkUrl().isEmpty())) {
            // Each link whose name appears in the URL, ignoring case, is applied in list order, so
            // the last match wins. The prefix is removed to leave the user's part.
            for (SocialLink linkChoice : SocialLink.getAll(activity)) {
                if (newMe.getSocialLinkUrl().toLowerCase().contains(linkChoice.getName().toLowerCase())) {
                    setSocialLink(linkChoice);
                    // When the URL is shorter than the prefix, substring throws. The input then
                    // keeps any earlier value.
                    try {
                        socialLinkValue.setText(newMe.getSocialLinkUrl().substring(linkChoice.getUrlPrefix().length()));
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            // Without a saved link, the first choice is preselected, so collectFormData always has
            // a prefix.
            socialLink = SocialLink.getAll(activity).get(0);
        }

        // The notice is shown only for a declined image.
        if ((newMe.getImageStatus() != Constants.ImageStatus.PENDING) && (newMe.getImageStatus() == Constants.ImageStatus.DECLINED)) {
            pendingApproval.setText(Utils.getString(activity, "image_declined"));
            pendingApproval.setVisibility(View.VISIBLE);
        }
    }

    private void showSelectedList(ArrayList<GeneralEnumerator> enumerators, TextView headerView, RelativeLayout selectedWrap, TextView selectedValue) {
        // Null and empty lists both show the placeholder header.
        if ((enumerators == null) || (enumerators.isEmpty())) {
            selectedWrap.setVisibility(View.GONE);
            headerView.setVisibility(View.VISIBLE);
        } else {
            selectedWrap.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.INVISIBLE);
            selectedValue.setText(joinEnumerators(enumerators));
        }
    }

    private String joinEnumerators(ArrayList<GeneralEnumerator> items) {
        StringBuilder valueStr = new StringBuilder("");
        boolean isFirst = true;
        // The joined value looks like "A, B, C", with no separator before the first name.
        for (GeneralEnumerator enumerator : items) {
            if (!isFirst) {
                valueStr.append(", ");
            } else {
                isFirst = false;
            }
            valueStr.append(enumerator.getName(activity));
        }
        return valueStr.toString();
    }

    private void updateGiftsField() {
        if ((newMe.getGiftIds() == null) || (newMe.getGiftIds().isEmpty())) {
            perfectGiftsSelectedWrap.setVisibility(View.GONE);
            perfectGiftsTextView.setVisibility(View.VISIBLE);
        } else {
            perfectGiftsSelectedWrap.setVisibility(View.VISIBLE);
            perfectGiftsTextView.setVisibility(View.INVISIBLE);
            perfectGiftsSelectedValue.setText(joinGiftNames());
        }
    }

    private String joinGiftNames() {
        StringBuilder valueStr = new StringBuilder("");
        boolean isFirst = true;
        for (Integer productId : newMe.getGiftIds()) {
            Gift gift = GiftsManager.getInstance().getGiftWithId(productId);
            // Gift ids unknown to GiftsManager are skipped without leaving an extra separator.
            if (gift != null) {
                if (!isFirst) {
                    valueStr.append(", ");
                } else {
                    isFirst = false;
                }
                valueStr.append(gift.getName());
            }
        }
        return valueStr.toString();
    }

    private void updatePartnerField() {
        // Only the first relation is shown. A missing relation, or relation type 0, is treated as
        // having no partner.
        if ((newMe.getRelations() == null) || (newMe.getRelations().isEmpty()) || (newMe.getRelations().get(0).getRelationType() == 0)) {
            partnerSelectedWrap.setVisibility(View.GONE);
            partnerTextView.setVisibility(View.VISIBLE);
        } else {
            partnerSelectedWrap.setVisibility(View.VISIBLE);
            partnerTextView.setVisibility(View.INVISIBLE);
            partnerSelectedValue.setText(buildPartnerSpan());

            // The pending tag is cleared and then shown only for a named partner whose status is
            // PENDING.
            TextView pendingPartner = (TextView) rootView.findViewById(R.id.partnerPending);
            pendingPartner.setVisibility(View.GONE);
            if ((newMe.getRelations().get(0).getPartnerName() != null) && (!newMe.getRelations().get(0).getPartnerName().isEmpty()) && (newMe.getRelations().get(0).getStatus() == RelationWith.Status.PENDING)) {
                pendingPartner.setText("(" + Utils.getString(activity, "pending_relationship") + ")");
                pendingPartner.setVisibility(View.VISIBLE);
            }
        }
    }

    private Spannable buildPartnerSpan() {
        String partnerStr = newMe.getRelations().get(0).getPartnerName();
        SpannableString spannableValue;
        // Without a partner name, only the relation type name is shown. With a name, the label is
        // followed by the name, and the first occurrence of the name is set in bold.
        if ((partnerStr == null) || (partnerStr.isEmpty())) {
            spannableValue = new SpannableString(newMe.getRelations().get(0).getRelationTypeName(activity));
        } else {
            String unparsedValue = newMe.getRelations().get(0).getRelationLabel(activity) + " " + partnerStr;
            spannableValue = new SpannableString(unparsedValue);
            CustomTypefaceSpan typeface = new CustomTypefaceSpan("", Utils.getTypeface(activity, R.font.lato_bold));
            spannableValue.setSpan(typeface, unparsedValue.indexOf(partnerStr), unparsedValue.indexOf(partnerStr) + partnerStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableValue;
    }

    private void showSelectedEnumerator(GeneralEnumerator enumerator, TextView headerView, RelativeLayout selectedWrap, TextView selectedValue) {
        // Id 0 is treated the same as null, meaning nothing selected.
        if ((enumerator == null) || (enumerator.getId() == 0)) {
            headerView.setVisibility(View.VISIBLE);
            selectedWrap.setVisibility(View.GONE);
        } else {
            headerView.setVisibility(View.INVISIBLE);
            selectedWrap.setVisibility(View.VISIBLE);
            selectedValue.setText(enumerator.getName(activity));
        }
    }

    private void populateSocialLinks() {
        listContainer.removeAllViews();
        currentEditMode = 8;
        for (final SocialLink link : SocialLink.getAll(activity)) {
            // Premium-only links are listed only for premium users.
            if (link.isPremiumOnly() && !newMe.isPremium()) continue;
            RelativeLayout rowView = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.social_link_listview_row, null);
            TextView title = (TextView) rowView.findViewById(R.id.text);
            ImageView vImage = (ImageView) rowView.findViewById(R.id.v);
            ImageView icon = (ImageView) rowView.findViewById(R.id.socialLinkRowImage);
            title.setText(link.getName());
            icon.setImageResource(link.getIconRes());
            if ((socialLink != null) && (socialLink.getName().equals(link.getName()))) {
                vImage.setVisibility(View.VISIBLE);
                title.setTextColor(activity.getResources().getColor(R.color.white));
            }

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isTransitioning blocks a second tap during the slide. It is cleared when
                    // showMainView's in-animation ends.
                    if (!isTransitioning) {
                        isTransitioning = true;
                        setSocialLink(link);
                        showMainView();
                    }
                }
            });

            listContainer.addView(rowView);
        }
    }

    private void setSocialLink(SocialLink linkChoice) {
        socialLink = linkChoice;
        socialLinkValuePrefix.setText(linkChoice.getPrefixLabel());
        socialLinkImage.setImageResource(linkChoice.getIconRes());
    }

    private void setupSeekBars(View root) {
        seekBar = (SeekBar) root.findViewById(R.id.seekBar);
        invisibleSeekBar = (SeekBar) root.findViewById(R.id.invisibleSeekBar);

        Bitmap okBitmap = null;
        try {
            // If the thumb image fails to load, the drawable wraps a null bitmap and the bar has
            // no visible thumb.
            okBitmap = new ScaledBitmapLoader(activity.getResources(), R.drawable.ok, Utils.dpToPx(23, activity)).load();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Both bars share the 0–100 range, so snapped values map one to one.
        seekBar.setMax(100);
        invisibleSeekBar.setMax(100);
        BitmapDrawable bmp = new BitmapDrawable(activity.getResources(), okBitmap);
        seekBar.setThumb(bmp);
        seekBar.setThumbOffset(0);

        invisibleSeekBar.setThumbOffset(0);

        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                    // The visible bar swallows every touch, so its progress changes only through
                    // code: the invisible bar's snapping, population and resets.
                    return true;
            }
        });

        // the invisible bar takes the touches and snaps the visible bar to fixed steps
        invisibleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only progress inside one of the narrow windows moves the visible bar, snapping
                // it to 0, 10, 25, 50, 75, 90 or 100. For example, 24 to 26 gives 25. A value
                // between windows, such as 30, leaves the visible bar where it was, so the visible
                // bar only ever shows these seven stops.
                if(progress < 2) {
                    EditProfileFragment.this.seekBar.setProgress(0);
                } else if(progress > 8 && progress < 12) {
                    EditProfileFragment.this.seekBar.setProgress(10);
                } else if(progress > 23 && progress < 27) {
                    EditProfileFragment.this.seekBar.setProgress(25);
                } else if(progress > 48 && progress < 52) {
                    EditProfileFragment.this.seekBar.setProgress(50);
                } else if(progress > 73 && progress < 77) {
                    EditProfileFragment.this.seekBar.setProgress(75);
                } else if(progress > 88 && progress < 92) {
                    EditProfileFragment.this.seekBar.setProgress(90);
                } else if(progress > 98) {
                    EditProfileFragment.this.seekBar.setProgress(100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // 0, 100 and 50 are the defaults the code itself applies, so landing on them does
                // not count as a user choice. Any other stop marks the orientation as deliberately
                // set. Later gender changes then stop resetting it.
                if ((i != 0) && (i != 100) && (i != 50)) {
                    seekBarChanged = true;
                }
                seekProgress.setText(invertProgress(i) + "%");
                updateImIntoValues(i, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private int invertProgress(int i) {
        // This gives the percentage of the dominant side. 30 becomes 70 and 60 stays 60, so the
        // label never shows less than 50%.
        return i > 49 ? i : 100 - i;
    }

    private void setupMottoWatcher() {
        Utils.setMaxLength(myMottoEditText, value560);
        myMottoEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The counter counts characters, and the 560-character filter caps the text.
                charsCounter.setText(String.valueOf(editable.length()));
            }
        });
    }

    private void setupSafeWordWatcher() {
        InputFilter[] fArray = new InputFilter[1];
        // The 35-character filter must match the "/35" shown in the counter.
        fArray[0] = new InputFilter.LengthFilter(35);
        mySafeWordEditText.setFilters(fArray);
        mySafeWordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                safeWordMaxChars.setText(String.valueOf(editable.length()) + "/35");
            }
        });
    }


    @Override
    public void attachToMenu() {
        if (resideMenu != null) {
            resideMenu.addIgnoredView(rootView);
        }
    }

    /**
     * Back is resolved from the innermost layer outward. It first closes the partner search,
     * applying any chosen user, then the keyboard, the activities screens, the location search,
     * and then the subpage or survey. It returns false only on the main page, so the host handles
     * it.
     */
    @Override
    public boolean handleBackPressed(Class c) {
        FragmentManager fm = activity.getSupportFragmentManager();
        ActivitiesFragment activitiesFragment = (ActivitiesFragment) fm.findFragmentByTag(ActivitiesFragment.class.getName());
        PartnerSearchFragment pFragment = (PartnerSearchFragment) getChildFragmentManager().findFragmentByTag(PartnerSearchFragment.class.getName());
        if (pFragment != null) {
            if (pFragment.getSelectedUser() != null) {
                // The selected user goes into the first relation as a pending request from this
                // user. This requires a relation to exist already.
                newMe.getRelations().get(0).setUserId(newMe.getId());
                newMe.getRelations().get(0).setPartnerId(pFragment.getSelectedUser().getId());
                newMe.getRelations().get(0).setPartnerName(pFragment.getSelectedUser().getNickname());
                newMe.getRelations().get(0).setStatus(RelationWith.Status.PENDING);
                partnerAdapter.notifyDataSetChanged();
            }
            Utils.hideKeyboard(nickName);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.setCustomAnimations(0, R.anim.slide_out_to_bottom);
            ft.remove(pFragment);
            ft.commitAllowingStateLoss();
            return true;
        } else if (isKeyboardVisible) {
            Utils.hideKeyboard(nickName);
            return true;
        } else if (activitiesFragment != null) {
            if (!activitiesFragment.handleBackPressed((Class) null)) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(0, R.anim.slide_out_to_right);
                ft.remove(activitiesFragment);
                ft.commitAllowingStateLoss();
                // After the activities screens close, the local activities are replaced with a
                // copy of the stored list, and the footer icons are rebuilt.
                newMe.setActivities(Activity.copyList(UserManager.getCurrent().getMySelf().getActivities()));
                updateActivitiesIcons();
            }
            return true;
        } else if (removeFragment(ActivityCategoriesFragment.class, R.anim.slide_out_to_right)) {
            newMe.setActivities(Activity.copyList(UserManager.getCurrent().getMySelf().getActivities()));
            updateActivitiesIcons();
            return true;
        } else if (removeFragment(LocationSearchFragment.class, R.anim.slide_out_to_right)) {
            return true;
        } else if (viewSwitcher.getDisplayedChild() != 0) {
            if (surveyFragment != null) {
                // The survey may consume Back for its own pages. Only when it declines is the
                // survey dropped and the main page shown.
                boolean handledBySurvey = surveyFragment.onBack();
                if (!handledBySurvey) {
                    surveyFragment = null;
                    showMainView();
                }
            } else {
                onBackFromSubpage();
            }

            return true;
        } else {
            return false;
        }
    }
    private void showMainView() {
        UiHelper.getInstance().reset();
        viewSwitcher.setInAnimation(activity, R.anim.slide_in_from_left);
        viewSwitcher.setOutAnimation(activity, R.anim.slide_out_to_right);
        viewSwitcher.setDisplayedChild(0);
        headerDone.setVisibility(View.VISIBLE);
        Utils.addTouchFeedback(headerDone);
        headerTitle.setText(Utils.getString(activity, "edit profile"));
        headerPlus.setVisibility(View.GONE);

        if (!fromProfile) {
            menuClickWrap.setVisibility(View.VISIBLE);
            backClickWrap.clearAnimation();
            backClickWrap.setVisibility(View.GONE);
        }
        // The listener is set after setDisplayedChild, but the animation has not started yet, so
        // onAnimationEnd still fires and clears isTransitioning.
        viewSwitcher.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isTransitioning = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if(UserManager.getCurrent().getMySelf().getSurveyAnswers().isEmpty()) {
            bottomButtonTitle.setText(Utils.getString(activity, Utils.getString(activity, "kinks_questionnaire")));
        } else {
            bottomButtonTitle.setText(Utils.getString(activity, Utils.getString(activity, "edit_survey")));
        }
    }

    @Override
    public void onClick(View v) {
        // Any click except the keyboard Done closes an open inline date picker first.
        if (v != keyboardDone) {
            hideDatePickerIfNeeded(v);
        }
        int id = v.getId();
        if (id == R.id.backClickWrap) {
            activity.onBackPressed();
        } else if (id == R.id.nickNameWrap) {
            hideNicknameError();
            openEditor(nickName, nickNameSelectedWrap, null);
        } else if (id == R.id.iAmAWrap) {
            Utils.hideKeyboard(nickName);
            if (AppManager.getInstance().getConfig().getAppCode().equals(Constants.AppType.WHIPLR.getCode())) {
                currentEditMode = 1;
                generalListView.setAdapter(genderAdapter);
            } else {
                currentEditMode = 10;
                generalListView.setAdapter(hairAdapter);
            }
            showSubpage(Utils.getString(activity, "i am a1"), generalListView, true);
        } else if (id == R.id.bodyTypeWrap) {
            Utils.hideKeyboard(nickName);
            currentEditMode = 7;
            generalListView.setAdapter(bodyTypeAdapter);
            showSubpage(Utils.getString(activity, "body_type"), generalListView, true);
        } else if (id == R.id.myMottoWrap) {
            openEditor(myMottoEditText, myMottoSelectedWrap, null);
        } else if (id == R.id.occupationWrap) {
            openEditor(occupation.getEditText(), occupationSelectedWrap, null);
        } else if (id == R.id.occupationSelectedWrap) {
            openEditor(occupation.getEditText(), occupationSelectedWrap, null);
        } else if (id == R.id.ImintoWrap) {
            Utils.hideKeyboard(nickName);
            if (AppManager.getInstance().getConfig().getAppCode().equals(Constants.AppType.WHIPLR.getCode())) {
                currentEditMode = 13;
                // Before a multi-select subpage opens, a copy of the current selection is saved in
                // selectedEnumerators. The adapter edits newMe's list directly, so Back can
                // restore the copy.
                selectedEnumerators = GeneralEnumerator.copyList(newMe.getInterestedInGenders());
                generalListView.setAdapter(filterGenderAdapter);
                showSubpage(Utils.getString(activity, "im_into"), generalListView, false);
            } else {
                // The seek bar value is saved so that Back can undo changes made on the
                // orientation page.
                savedProgress = seekBar.getProgress();
                currentEditMode = 8;
                showSubpage(Utils.getString(activity, "im_into"), imIntoView, false);
            }
        } else if (id == R.id.mySafeWordWrap) {
            openEditor(mySafeWordEditText, mySafeWordSelectedWrap, mySafeWordImage);
        } else if (id == R.id.dateOfBirthWrap) {
            Utils.hideKeyboard(nickName);
            showBirthDatePicker();
        } else if (id == R.id.myMottoSelectedWrap) {
            openEditor(myMottoEditText, myMottoSelectedWrap, null);
        } else if (id == R.id.hideMyAgeWrap) {
            Utils.hideKeyboard(nickName);
            newMe.setAgeHidden(!newMe.isAgeHidden());
            updateHideAgeBox(newMe.isAgeHidden());
        } else if (id == R.id.hasKidsWrap) {
            Utils.hideKeyboard(nickName);
            newMe.setHasKids(!newMe.hasKids());
            updateHasKidsBox(newMe.hasKids());
        } else if (id == R.id.meElsewhereWrap) {
            // A saved address is geocoded only once, when no GPS point exists yet, so the picker
            // can centre on it.
            if ((newMe.getLocationAddress() == null) || (newMe.getLocationAddress().isEmpty()) || (gpsLocation != null)) {
                openLocationPicker();
            } else {
                gpsLocation = Utils.getLocationFromAddress(activity, newMe.getLocationAddress());
                openLocationPicker();
            }
        } else if (id == R.id.interestsWrap) {
            Utils.hideKeyboard(nickName);
            currentEditMode = 3;
            selectedEnumerators = GeneralEnumerator.copyList(newMe.getFetishes());
            generalListView.setAdapter(interestsAdapter);
            showSubpage(Utils.getString(activity, "fetishes"), generalListView, false);
        } else if (id == R.id.myRoleWrap) {
            Utils.hideKeyboard(nickName);
            currentEditMode = 2;
            selectedEnumerators = GeneralEnumerator.copyList(newMe.getRoles());
            generalListView.setAdapter(myRoleAdapter);
            showSubpage(Utils.getString(activity, "my role"), generalListView, false);
        } else if (id == R.id.ethnicityWrap) {
            Utils.hideKeyboard(nickName);
            currentEditMode = 11;
            generalListView.setAdapter(ethnicityAdapter);
            showSubpage(Utils.getString(activity, "my etnicity"), generalListView, true);
        } else if (id == R.id.tribWrap) {
            Utils.hideKeyboard(nickName);
            currentEditMode = 14;
            generalListView.setAdapter(tribAdapter);
            showSubpage(Utils.getString(activity, "trib"), generalListView, true);
        } else if (id == R.id.hivWrap) {
            Utils.hideKeyboard(nickName);
            currentEditMode = 15;
            generalListView.setAdapter(hivAdapter);
            showSubpage(Utils.getString(activity, "hiv"), generalListView, true);
        } else if (id == R.id.hereForWrap) {
            Utils.hideKeyboard(nickName);
            currentEditMode = 4;
            selectedEnumerators = GeneralEnumerator.copyList(newMe.getHereFor());
            generalListView.setAdapter(hereForAdapter);
            showSubpage(Utils.getString(activity, "looking_for"), generalListView, false);
        } else if (id == R.id.experienceWrap) {
            Utils.hideKeyboard(nickName);
            if (AppManager.getInstance().getConfig().getAppCode().equals(Constants.AppType.WHIPLR.getCode())) {
                currentEditMode = 5;
                generalListView.setAdapter(experienceAdapter);
                showSubpage(Utils.getString(activity, "expertise"), generalListView, true);
            } else {
                currentEditMode = 9;
                generalListView.setAdapter(bodyHairAdapter);
                showSubpage(Utils.getString(activity, "body_hair2"), generalListView, false);
            }
        } else if (id == R.id.partnerWrap) {
            Utils.hideKeyboard(nickName);
            currentEditMode = 6;
            selectedEnumerators = GeneralEnumerator.copyList(newMe.getPartnerTypes());
            // Relations are copied as well, because the partner adapter can change them in place.
            originalPartners = RelationWith.copyList(newMe.getRelations());
            generalListView.setAdapter(partnerAdapter);
            showSubpage(Utils.getString(activity, "my_partner"), generalListView, false);
        } else if (id == R.id.weightImage || id == R.id.weightWrap) {
            Utils.hideKeyboard(nickName);
            showWeightPicker();
        } else if (id == R.id.heightImage || id == R.id.heightWrap) {
            Utils.hideKeyboard(nickName);
            showHeightPicker();
        }else if(id == R.id.upload_your_image
                || id == R.id.edit_image
                || id == R.id.addPhotosText) {
            // Request code 5 is the photo manager. Results come back through onActivityResult,
            // which reloads the image from the stored profile.
            startActivityForResult(new Intent(activity, AddPhotosTabbedActivity.class), 5);
        } else if (id == R.id.info_overlay_button) {
            activity.hidePopup(true);
        } else if(id == R.id.imIntoClear){
            resetImInto();
        }else if (id == R.id.headerDone) {
            // While a survey is open, Done submits the survey instead of the profile. -1 is
            // Activity.RESULT_OK, so the caller refreshes.
            if (surveyFragment != null) {
                activity.setResult(-1);
                surveyFragment.submit();
                return;
            }else
            {
                Utils.hideKeyboard(nickName);
                if (isKeyboardVisible) {
                    Utils.hideKeyboard(nickName);
                } else if (viewSwitcher.getDisplayedChild() != 0) {
                    onSubpageDone();
                } else {
                    collectFormData();
                    // Nothing is sent when the form equals the stored profile and the picture is
                    // unchanged. The screen just navigates away.
                    if (newMe.isSameAs(UserManager.getCurrent().getMySelf()) && !wasPicChanged) {
                        if (!(activity instanceof MainActivity)) {
                            activity.onBackPressed();
                        } else {
                            ((MainActivity) activity).openFragment(new MyProfileFragment(), -1, null, false);
                        }
                    } else {
                        saveProfile();
                    }
                }
            }
        } else if (id == R.id.keyboardDone) {

            Utils.hideKeyboard(nickName);
        }
        else if (id == R.id.menuClickWrap) {
            Utils.hideKeyboard(nickName);
            // The fields are copied into newMe first, so the comparison with the stored profile
            // sees the latest edits.
            collectFormData();

            if (newMe.isSameAs(UserManager.getCurrent().getMySelf()) && !wasPicChanged) {
                if (resideMenu != null) {
                    resideMenu.openMenu(0);
                }
            } else {
                // Opening the menu with unsaved edits saves first and records that the save was
                // requested from the menu.
                menuSaveRequested = true;
                saveProfile();

            }
        } else if (id == R.id.socialLinkImageWrapper) {
            Utils.hideKeyboard(nickName);
            populateSocialLinks();
            showSubpage(Utils.getString(activity, "add_instagram_label"), listScrollView, true);
        } else if (id == R.id.socialLinkValueWrapper) {
            socialLinkValue.requestFocus();
            Utils.showKeyboard(socialLinkValue);
        } else if (id == R.id.perfectGiftsWrap) {
            // Request code 12 is the gift chooser.
            startActivityForResult(new Intent(getContext(), GiftsChooseActivity.class), 12);
        }
    }

    private void openLocationPicker() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("fromEditProfile", true);
        if (gpsLocation != null) {
            bundle.putParcelable("location", new LatLng(gpsLocation.getLatitude(), gpsLocation.getLongitude()));
        }
        if ((newMe.getLocationAddress() != null) && (!newMe.getLocationAddress().isEmpty())) {
            bundle.putString("fullAddressStr", newMe.getLocationAddress());
        }
        LocationSearchFragment locationFragment = new LocationSearchFragment();
        locationFragment.setArguments(bundle);
        addFragment(locationFragment, R.anim.slide_in_from_right, R.id.root_view);
        locationFragment.setLocationListener(new LocationSearchFragment.LocationListener() {
            @Override
            public void onSearchResult(GPS gps, String string) {
                // Both search and pick store the point and address and close the picker. They
                // differ only in which text view is also filled.
                gpsLocation = gps;
                searchEditText.setText(string);
                newMe.setLocationAddress(string);
                updateLocationField(string);
                removeFragment(LocationSearchFragment.class, R.anim.slide_out_to_right);
            }

            @Override
            public void onLocationPicked(GPS gps, String string) {
                gpsLocation = gps;
                meElsewhereSelectedValue.setText(string);
                newMe.setLocationAddress(string);
                updateLocationField(string);

                removeFragment(LocationSearchFragment.class, R.anim.slide_out_to_right);
            }

            @Override
            public void onLocationCleared() {
                // Clearing stores a null address but passes "" to the label update, which shows
                // the placeholder.
                gpsLocation = null;
                newMe.setLocationAddress((String) null);
                meElsewhereSelectedValue.setText("");
                updateLocationField("");
                removeFragment(LocationSearchFragment.class, R.anim.slide_out_to_right);
            }
        });
    }



    private void applyWeight() {
        newMe.setWeight((double) pickedWeight);
        newMe.setWeight((double) pickedWeight);
        if (pickedWeight != 0) {
            weightTextView.setVisibility(View.INVISIBLE);
            weightSelectedWrap.setVisibility(View.VISIBLE);
            weightSelectedValue.setText(UnitUtils.formatWeight(newMe.getWeight(), activity));
        } else {
            weightTextView.setVisibility(View.VISIBLE);
            weightSelectedWrap.setVisibility(View.INVISIBLE);
        }
    }

    private void applyHeight() {
        saveHeight();
        if (newMe.getHeight() != 0) {
            heightTextView.setVisibility(View.INVISIBLE);
            heightSelectedWrap.setVisibility(View.VISIBLE);
            heightSelectedValue.setText(UnitUtils.formatHeight(newMe.getHeight(), activity));
        } else {
            heightTextView.setVisibility(View.VISIBLE);
            heightSelectedWrap.setVisibility(View.INVISIBLE);
        }
    }

    private void validateBirthDate(DatePicker dp) {
        Calendar now = Calendar.getInstance();
        Calendar newBirth = Calendar.getInstance();
        newBirth.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
        // A future date is reverted silently. An age under 18 is reverted with a popup. Both paths
        // restore newMe's birth date, so they need one to be set.
        if (newBirth.getTimeInMillis() > now.getTimeInMillis()) {
            dp.updateDate(newMe.getBirthDate().get(Calendar.YEAR), newMe.getBirthDate().get(Calendar.MONTH), newMe.getBirthDate().get(Calendar.DAY_OF_MONTH));
        } else if (Utils.getAge(newBirth.getTime()) < 18) {
            dp.updateDate(newMe.getBirthDate().get(Calendar.YEAR), newMe.getBirthDate().get(Calendar.MONTH), newMe.getBirthDate().get(Calendar.DAY_OF_MONTH));
            activity.showPopup(Utils.getString(activity, "age pop up"), Utils.getString(activity, "ok23"), null, true, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.hidePopup(true);
                }
            });
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
            if (dateOfBirthSelectedWrap.getVisibility() != View.VISIBLE) {
                dateOfBirthSelectedWrap.setVisibility(View.VISIBLE);
                dateOfBirth.setVisibility(View.INVISIBLE);
            }
            dateOfBirthSelectedValue.setText(dateFormat.format(newBirth.getTime()));
            // Only a valid date reaches newMe. It also enables the hide-age toggle.
            newMe.setBirthDate(newBirth);
            hideMyAgeDisabledOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Back discards the subpage edits by restoring the copies taken when it opened. Single-select
     * modes just refresh their row. Mode 8 restores the saved slider value.
     */
    private void onBackFromSubpage() {

        if (currentEditMode == 0) {
            showMainView();
        } else {

            if (currentEditMode == 3) {
                newMe.getFetishes().clear();
                newMe.getFetishes().addAll(selectedEnumerators);
            } else if (currentEditMode == 2) {
                newMe.getRoles().clear();
                newMe.getRoles().addAll(selectedEnumerators);
            } else if (currentEditMode == 1) {
                showSelectedEnumerator(newMe.getGender(), iAmA, iAmASelectedWrap, iAmASelectedValue);
                // While the user has not set an orientation, a gender change resets the slider to
                // that gender's default. The reset goes through the invisible bar and its
                // snapping.
                if (!seekBarChanged) {
                    int progress = newMe.getGender().getId() == 1 ? 100 : 0;
                    invisibleSeekBar.setProgress(progress);
                    imIntoSelectedWrap.setVisibility(View.INVISIBLE);
                    imInto.setVisibility(View.VISIBLE);
                } else if (newMe.getOrientationValue() != -1) {
                    updateImIntoValues(newMe.getOrientationValue(), false);
                }
            } else if (currentEditMode == 4) {
                newMe.getHereFor().clear();
                newMe.getHereFor().addAll(selectedEnumerators);
            } else if (currentEditMode == 8) {
                newMe.setOrientationValue(savedProgress);
                seekBar.setProgress(savedProgress);
            } else if (currentEditMode == 13) {
                newMe.getInterestedInGenders().clear();
                newMe.getInterestedInGenders().addAll(selectedEnumerators);
            } else if (currentEditMode == 6) {
                newMe.getPartnerTypes().clear();
                newMe.getPartnerTypes().addAll(selectedEnumerators);
                if (newMe.getRelations() != null) {
                    if (originalPartners != null) {
                        newMe.getRelations().clear();
                        newMe.getRelations().addAll(originalPartners);
                    } else {
                        // If no copy was taken, the relations are set back to null.
                        newMe.setRelations((ArrayList<RelationWith>) null);
                    }
                }
                activity.setResult(-1);
            }

            showMainView();
        }
    }

    /**
     * Done keeps the live edits on newMe, removes duplicates with normalize, and refreshes the
     * matching row.
     */
    private void onSubpageDone() {
        if (currentEditMode == 0) {
            showMainView();
        } else {

            if (currentEditMode == 3) {
                GeneralEnumerator.normalize(newMe.getSelectedFetishes());
                showSelectedList(newMe.getSelectedFetishes(), interestsTextView, interestsSelectedWrap, interestsSelectedValue);
            } else if (currentEditMode == 2) {
                GeneralEnumerator.normalize(newMe.getRoles());
                showSelectedList(newMe.getRoles(), myRoleTextView, myRoleSelectedWrap, myRoleSelectedValue);
            } else if (currentEditMode == 1) {
                showSelectedEnumerator(newMe.getGender(), iAmA, iAmASelectedWrap, iAmASelectedValue);
                if (!seekBarChanged) {
                    int progress = newMe.getGender().getId() == 1 ? 100 : 0;
                    invisibleSeekBar.setProgress(progress);
                    imIntoSelectedWrap.setVisibility(View.INVISIBLE);
                    imInto.setVisibility(View.VISIBLE);
                } else if (newMe.getOrientationValue() != -1) {

                    updateImIntoValues(newMe.getOrientationValue(), false);
                }
            } else if (currentEditMode == 4) {
                GeneralEnumerator.normalize(newMe.getHereFor());
                showSelectedList(newMe.getHereFor(), hereForTextView, hereForSelectedWrap, hereForSelectedValue);
            } else if (currentEditMode == 5) {
                showSelectedList(newMe.getExpertise(), experienceTextView, experienceSelectedWrap, experienceSelectedValue);
            } else if (currentEditMode == 6) {
                if(AppManager.getInstance().getAppType() == Constants.AppType.WHIPLR) {
                    showSelectedList(newMe.getPartnerTypes(), partnerTextView, partnerSelectedWrap, partnerSelectedValue);
                } else {
                    // For non-Whiplr apps, relationship changes go to the server right away. A
                    // cleared relation sends type 0 with an empty partner. A new or changed first
                    // relation sends its type and partner id. The shared profile is updated only
                    // on success.
                    if((newMe.getRelations().isEmpty() && originalPartners != null)) {
                        ServerApi.getInstance().updateRelationship(activity, 0, "", new ServerApi.RelationshipCallback() {
                            @Override
                            public void onSuccess() {
                                UserManager.getInstance().getMySelf().getRelations().clear();
                                updatePartnerField();
                            }
                            @Override
                            public void onError(int error) {
                                activity.showErrorPopup();
                            }
                        });
                    } else if (!newMe.getRelations().isEmpty() && (originalPartners == null || originalPartners.isEmpty() || !newMe.getRelations().get(0).equals(originalPartners.get(0)))){
                        ServerApi.getInstance().updateRelationship(activity, newMe.getRelations().get(0).getRelationType(), newMe.getRelations().get(0).getPartnerId(), new ServerApi.RelationshipCallback() {
                            @Override
                            public void onSuccess() {
                                UserManager.getInstance().getMySelf().setRelations(newMe.getRelations());
                                updatePartnerField();
                            }
                            @Override
                            public void onError(int error) {
                                activity.showErrorPopup();
                            }
                        });
                    }
                    activity.setResult(-1);
                }
            } else if (currentEditMode == 7) {
                showSelectedList(newMe.getBodyType(), bodyTypeTextView, bodyTypeSelectedWrap, bodyTypeSelectedValue);
            } else if (currentEditMode == 8) {
                // Confirming the orientation page stores the slider value and reveals the selected
                // row.
                newMe.setOrientationValue(seekBar.getProgress());
                updateImIntoValues(seekBar.getProgress(), true);
            } else if (currentEditMode == 10) {
                showSelectedEnumerator(newMe.getHair(), iAmA, iAmASelectedWrap, iAmASelectedValue);
            } else if (currentEditMode == 9) {
                showSelectedEnumerator(newMe.getBodyHair(), experienceTextView, experienceSelectedWrap, experienceSelectedValue);
            } else if (currentEditMode == 11) {
                showSelectedEnumerator(newMe.getEthnicity(), ethnicityTextView, ethnicitySelectedWrap, ethnicitySelectedValue);
            } else if (currentEditMode == 14) {
                showSelectedEnumerator(newMe.getTribe(), tribTextView, tribSelectedWrap, tribSelectedValue);
            } else if (currentEditMode == 15) {
                showSelectedEnumerator(newMe.getHivStatus(), hivTextView, hivSelectedWrap, hivSelectedValue);
            } else if (currentEditMode == 13) {
                // For the gender-filter list, the value is shown in the third text view, and the
                // second text view, which holds the percentage, is hidden.
                imIntoSelectedValue2.setVisibility(View.GONE);
                GeneralEnumerator.normalize(newMe.getInterestedInGenders());
                showSelectedList(newMe.getInterestedInGenders(), imInto, imIntoSelectedWrap, imIntoSelectedValue3);
            }
            showMainView();
        }
    }

    private void toggleDatePicker() {
        if (dateOfBirthPicker.getVisibility() == View.GONE) {
            dateOfBirthImage.setVisibility(View.GONE);
            dateOfBirthPicker.setVisibility(View.VISIBLE);
            Utils.setBackground(dateOfBirthWrap, R.drawable.white_frame);
            dateOfBirthWrap.bringToFront();
        } else {
            dateOfBirthPicker.setVisibility(View.GONE);
            dateOfBirthImage.setVisibility(View.VISIBLE);
            Utils.setBackground(dateOfBirthWrap, R.drawable.field_1);
        }
    }

    private void saveHeight() {
        // Both pickers at 0 means the height was cleared, so 0 is stored instead of a computed
        // value.
        if ((heightFeet == 0) && (heightInches == 0)) {
            newMe.setHeight(0);
        } else {
            double value = 0;
            if (UnitUtils.getUnitSystem(activity) == Constants.UnitSystem.UK) {
                // In the UK branch the two pickers hold metres and centimetres, not feet and
                // inches. For example, 1 and 75 give 175. In the other branch, 5 ft 10 in gives
                // 5×30.48 + 10×2.54 = 177.8 cm. The stored height is always centimetres.
                value += heightFeet * 100 + heightInches;
            } else {
                value = heightFeet * 30.48;
                value += heightInches * 2.54;
            }
            newMe.setHeight(value);
        }
    }

    private void updateHideAgeBox(boolean isChecked) {
        if (isChecked) {
            hideMyAgeSelectBox.setVisibility(View.GONE);
        } else {
            hideMyAgeSelectBox.setVisibility(View.VISIBLE);
        }
    }

    private void updateHasKidsBox(boolean isChecked) {
        if (isChecked) {
            hasKidsSelectBox.setVisibility(View.VISIBLE);
        } else {
            hasKidsSelectBox.setVisibility(View.GONE);
        }
    }

    private void setBirthDate(Calendar date) {
        dateOfBirthSelectedWrap.setVisibility(View.VISIBLE);
        dateOfBirth.setVisibility(View.INVISIBLE);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
        dateOfBirthSelectedValue.setText(dateFormat.format(date.getTime()));
    }

    private void updateImIntoValues(int progress, boolean setValueVisible) {
        // The larger of progress and its complement decides the label. Progress 30 gives reverse
        // 70, so "70%" with into_man. Progress 80 gives "80%" with into_woman. A 50/50 tie goes to
        // into_man only when gender id is 2, otherwise to into_woman.
        int reverse = 100 - progress;
        if ((reverse > progress) || ((newMe.getGender() != null) && (newMe.getGender().getId() == 2) && (reverse == progress))) {
            imIntoSelectedValue2.setText(reverse + "%");
            imIntoSelectedValue3.setText(Utils.getString(activity, "into_man"));
            imIntoViewText2.setText(reverse + "%");
            imIntoViewText3.setText(Utils.getString(activity, "into_man"));

        } else {
            imIntoSelectedValue2.setText(progress + "%");
            imIntoSelectedValue3.setText(Utils.getString(activity, "into_woman"));
            imIntoViewText2.setText(progress + "%");
            imIntoViewText3.setText(Utils.getString(activity, "into_woman"));
        }
        // Only a confirmed or stored value reveals the selected row. Live dragging passes false,
        // so the row stays hidden until Done.
        if (setValueVisible) {
            imIntoSelectedWrap.setVisibility(View.VISIBLE);
            imInto.setVisibility(View.INVISIBLE);
        }
    }

    private void collectFormData() {
        newMe.setNickname(nickName.getText().toString());
        newMe.setSafeWord(mySafeWordEditText.getText().toString());
        newMe.setMotto(myMottoEditText.getText().toString().trim());
        if (!socialLinkValue.getText().toString().isEmpty()) {
            newMe.setSocialLinkUrl(socialLink.getUrlPrefix() + socialLinkValue.getText().toString());
        } else {
            newMe.setSocialLinkUrl("");
        }
        if (imInto.getVisibility() == View.INVISIBLE) {
            newMe.setOrientationValue(seekBar.getProgress());
        } else {
            newMe.setOrientationValue(-1);
        }

    }

    private void saveProfile() {
        // This guard stops a second tap from sending a duplicate request. Every early exit and
        // error callback must reset isSaving, or saving stays locked.
        if (!isSaving) {

            rootView.findViewById(R.id.pBarWrap).setVisibility(View.VISIBLE);
            isSaving = true;
            // Saving with bad language takes two presses. The first press only warns and aborts,
            // resetting the progress state. The next press skips the warning and blanks each
            // offending field, both on screen and in newMe, before saving.
            if (!badLangWarningShown && hasBadLanguage()) {
                activity.showPopup(Utils.getString(activity, "bad_lang_use"), Utils.getString(activity, "go_back"), null, true, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.hidePopup(true);
                    }
                });
                badLangWarningShown = true;
                saveAborted = false;
                isSaving = false;
                rootView.findViewById(R.id.pBarWrap).setVisibility(View.GONE);
            } else {
                if (badLangWarningShown) {
                    if (AppManager.getInstance().containsBadLanguage(nickName.getText().toString().trim())) {
                        nickName.setText("");
                        newMe.setNickname("");
                    }
                    if (AppManager.getInstance().containsBadLanguage(mySafeWordEditText.getText().toString().trim())) {
                        mySafeWordEditText.setText("");
                        newMe.setSafeWord("");
                    }
                    if (AppManager.getInstance().containsBadLanguage(myMottoEditText.getText().toString().trim())) {
                        myMottoEditText.setText("");
                        newMe.setMotto("");
                    }
                }




                // A nickname of the wrong length aborts here after the error is shown. The flags
                // are reset so the user can fix it and retry.
                if (validateNickname()) {
                    Utils.hideKeyboard(nickName);
                    if (Preferences.getInstance().isLoggingEnabled(activity)) {
                        Log.i(getClass().getName(), "Sending edit profile to server");
                    }

                    // An empty gender-filter list that started as null is restored to null. An
                    // untouched field is then sent as it arrived, not as an explicit empty list.
                    if (newMe.getInterestedInGenders().isEmpty() && genderFilterWasNull) {
                        newMe.setInterestedInGenders((ArrayList<GeneralEnumerator>) null);
                    }
                    newMe.setEdited(true);
                    if (newMe.getStatusFlags() != null) {
                        ((StatusFlagsItem) newMe.getStatusFlags().getFlags().get("editProfile")).markChecked();
                    }

                    ServerApi.getInstance().editProfile(activity, newMe, false, new ServerApi.EditProfileCallback() {
                        @Override
                        public void onError(int errorCode) {
                            isSaving = false;
                            rootView.findViewById(R.id.pBarWrap).setVisibility(View.GONE);
                            // stayOnSave suppresses the error popup for one attempt and is always
                            // cleared afterward.
                            if (!stayOnSave) {

                                activity.showErrorPopup();

                            }
                            stayOnSave = false;
                        }

                        @Override
                        public void onSuccess(MySelf remoteProfile) {
                            // The temporary bitmaps are deleted only after the server accepts the
                            // edit. Until then, a recreated fragment can restore them from disk.
                            new File(fullImagePath).delete();
                            new File(cropImagePath).delete();

                            AnalyticsManager.getInstance().trackProfileEdited();

                            if (bodyTypeChanged) {
                                Utils.logEvent(activity, "bodyTypeEdited", 1.0, null);
                            }

                            if ((UserManager.getCurrent().getMySelf().getFetishes() != null) && (!GeneralEnumerator.areEqual(UserManager.getCurrent().getMySelf().getFetishes(), newMe.getFetishes()))) {

                                AnalyticsManager.getInstance().trackInterests(newMe.getFetishes());
                            }
                            if (AppManager.getInstance().getAppType() == Constants.AppType.WHIPLR) {
                                if (UserManager.getCurrent().getMySelf().getGender().getId() != newMe.getGender().getId()) {
                                    AnalyticsManager.getInstance().trackGender(newMe.getGender().getId());
                                }

                                // Gender id 1 and 2 map to 0 and 1 for analytics. Every other id
                                // is reported as -1.
                                AnalyticsManager.getInstance().trackUserDetails(Utils.getAge(newMe.getBirthDate().getTime()),
                                        ((newMe.getGender().getId() == 1) || (newMe.getGender().getId() == 2)) ? (newMe.getGender().getId()) - 1 : -1,
                                        UserManager.getCurrent().getUserId());
                            }

                            // A new picture is uploaded only after the profile edit succeeds.
                            // onProfileSaved then runs once the upload completes, not right away.
                            if (wasPicChanged) {
                                if (!wasImageEdited) {
                                    // The image is marked pending before the upload finishes, so
                                    // the UI reflects moderation at once.
                                    newMe.setImageStatus(Constants.ImageStatus.PENDING);
                                    if (activity instanceof MainActivity) {
                                        ((MainActivity) activity).openMenuItem(0);
                                    } else {
                                        activity.setResult(-1);
                                    }

                                    ServerApi.getInstance().uploadImage(newMe.getFullBitmap(), Constants.FileType.FullImage, null, null, newMe.getImageCropObject(), null, new ServerApi.UploadCallback() {
                                        @Override
                                        public void onError(int errorCode) {
                                            isSaving = false;
                                            rootView.findViewById(R.id.pBarWrap).setVisibility(View.GONE);
                                            if (!stayOnSave) {
                                                activity.showErrorPopup();
                                            }
                                            stayOnSave = false;
                                        }

                                        @Override
                                        public void onComplete(String fullPicPath) {
                                            // The image URLs are taken from the shared current
                                            // profile, so newMe does not keep stale URLs when it
                                            // replaces that profile.
                                            newMe.setCropImageUrl(UserManager.getCurrent().getMySelf().getCropImageUrl());
                                            newMe.setFullImageUrl(UserManager.getCurrent().getMySelf().getFullImageUrl());
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    onProfileSaved();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFileReceived(FileModel fileModel) {

                                        }
                                    }, null);
                                }
                            } else {
                                onProfileSaved();
                            }
                        }
                    }, new ServerApi.RequestErrorCallback() {
                        @Override
                        public void onError(int errorCode) {
                            isSaving = false;
                            rootView.findViewById(R.id.pBarWrap).setVisibility(View.GONE);
                            if (!stayOnSave) {
                                activity.showErrorPopup();
                            }
                            stayOnSave = false;
                        }
                    });

                } else {
                    rootView.findViewById(R.id.pBarWrap).setVisibility(View.GONE);
                    saveAborted = false;
                    isSaving = false;
                }
            }
        }
    }

    private void onProfileSaved() {
        UserManager.getInstance().setMySelf(newMe);
        // Index 0 of the user list is treated as the current user. It is replaced, or added when
        // the list is empty.
        if (UserManager.getInstance().getUsers().size() > 0) {
            UserManager.getInstance().getUsers().set(0, newMe);
        } else {
            UserManager.getInstance().getUsers().add(newMe);
        }

        if (activity instanceof MainActivity) {
            ((MainActivity) activity).refreshMyProfile();
        } else {
            activity.setResult(-1);
        }

        activity.hidePopup(true);

        // When stayOnSave is set, the user stays on this screen and only the progress overlay is
        // hidden. Otherwise the screen leaves: back for a plain activity, and the profile fragment
        // inside MainActivity.
        if (!stayOnSave) {
            if (!(activity instanceof MainActivity)) {
                activity.onBackPressed();
            } else {
                ((MainActivity) activity).openFragment(new MyProfileFragment(), -1, null, false);
            }
        } else {
            rootView.findViewById(R.id.pBarWrap).setVisibility(View.GONE);
        }
        stayOnSave = false;
    }

    private boolean hasBadLanguage() {
        return AppManager.getInstance().containsBadLanguage(nickName.getText().toString().trim())
                || AppManager.getInstance().containsBadLanguage(mySafeWordEditText.getText().toString().trim())
                || AppManager.getInstance().containsBadLanguage(myMottoEditText.getText().toString().trim());

    }

    private boolean validateNickname() {
        boolean toReturn;
        int l = nickName.getText().toString().length();
        if ((l < value3) || (l > value20)) {
            showNicknameError(Utils.getString(activity, "nickname_error2"));
            Utils.setBackground(nickNameWrap, R.drawable.field_3);
                toReturn = false;

        } else {
            hideNicknameError();
            toReturn = true;
        }

        return toReturn;
    }

    private void showNicknameError(String errorMsg) {
        nicknameErrorInfoLayout.setVisibility(View.VISIBLE);
        nicknameErrorInfoText.setText(errorMsg);
    }

    private void hideNicknameError() {
        if (nicknameErrorInfoLayout.getVisibility() == View.VISIBLE) {
            nicknameErrorInfoLayout.setVisibility(View.GONE);
        }
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1 and 2 return a picked image, as file paths plus crop data. Only
        // RESULT_OK, which is -1, is applied.
        if ((requestCode == 1) || (requestCode == 2)) {

            if (resultCode == -1) {

                String imagePath = data.getStringExtra("fullImagePath");
                newMe.setFullBitmap(ImageUtils.loadBitmap(imagePath));

                imagePath = data.getStringExtra("cropImagePath");
                newMe.setCropBitmap(ImageUtils.loadBitmap(imagePath));

                ImageCropObject imageCropObject = data.getParcelableExtra("imageCropObject");
                newMe.setImageCropObject(imageCropObject);
                wasPicChanged = true;
                // An edit of the existing image counts as an edit only if no new image was
                // uploaded in this session. A new upload clears the edited flag.
                if (isEditingImage && !wasNewImageUploaded) {
                    wasImageEdited = true;
                } else if (isUploadingNewImage) {
                    wasNewImageUploaded = true;
                    wasImageEdited = false;
                }
                updateProfileImage();
            }
        } else if (requestCode == 5) {
            // Request code 5 is handled for any result code. The first photo becomes the main
            // image, and the local bitmaps are dropped so the URLs are used again.
            MySelf me = UserManager.getCurrent().getMySelf();
            if (me.getPhoto(0) != null) {
                me.setFullImageUrl(me.getPhoto(0).getFullUrl());
                me.setCropImageUrl(me.getPhoto(0).getCropUrl());
            }
            newMe.setPhotos(UserManager.getCurrent().getMySelf().getPhotos());
            newMe.setCropBitmap((Bitmap) null);
            newMe.setFullBitmap((Bitmap) null);
            me.setCropBitmap((Bitmap) null);
            me.setFullBitmap((Bitmap) null);
            newMe.setFullImageUrl(me.getFullImageUrl());
            newMe.setCropImageUrl(me.getCropImageUrl());
            loadProfileImage();
            if(activity instanceof  MainActivity) {
                ((MainActivity)activity).refreshMyProfile();
            } else {
                activity.setResult(-1);
            }

        } else if ((requestCode == 12) && (resultCode == -1)) {
            newMe.setGiftIds(UserManager.getCurrent().getMySelf().getGiftIds());
            updateGiftsField();
            activity.setResult(-1);
        }

        // The image flags are cleared after every result, including cancelled ones.
        isEditingImage = false;
        isUploadingNewImage = false;
        isImageResultPending = false;
    }

    private void updateProfileImage() {
        ImageUtils.displayMaskedBitmap(activity, uploadYourImage, newMe.getCropBitmap(), R.drawable.mask_android, null, false);
        uploadYourImageLabel.setVisibility(View.GONE);
        uploadYourImageAlert.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
       super.onDestroy();
        try {
            releaseResources();
            ((RelativeLayout) rootView).removeAllViews();
            // Cleanup failures during destroy are ignored so teardown always finishes.
            NetworkManager.getInstance(activity).releaseBitmap(cachedBitmap);
        } catch (Exception e) {

        }
    }



    @Override
    public void handleIntent(Intent data) {

    }
    private void hideDatePickerIfNeeded(View clickedView) {
        // Clicks on the date wrap itself are excluded, so the click that opens the picker does not
        // close it at once.
        if (((clickedView == null) || (clickedView != dateOfBirthWrap)) && (dateOfBirthPicker.getVisibility() != View.GONE)) {
            toggleDatePicker();
        }

    }

    private void setFocusHandlers() {
        setupFocusListeners();
    }

    private void setupFocusListeners() {
        setFocusHandler(nickName, nickNameWrap, nickNameSelectedWrap, nickNameSelectedValue, null);
        setFocusHandler(myMottoEditText, myMottoWrap, myMottoSelectedWrap, myMottoSelectedValue, null);
        setFocusHandler(mySafeWordEditText, mySafeWordWrap, mySafeWordSelectedWrap, mySafeWordSelectedValue, mySafeWordImage);
        if (AppManager.getInstance().getAppType() != Constants.AppType.WHIPLR) {
            setFocusHandler(occupation.getEditText(), occupationWrap, occupationSelectedWrap, occupationSelectedValue, null);
        }
    }

    private void setFocusHandler(final EditText editText, final RelativeLayout mWrap, final RelativeLayout mSelectedWrap, final TextView mSelectedValue, final ImageView mImage) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // While the inline date picker is open, text fields cannot take focus. Focus
                    // is sent to a neutral layout and the cursor is hidden.
                    if (dateOfBirthPicker.getVisibility() == View.VISIBLE) {
                        editText.setCursorVisible(false);
                        requestFocusLayout.requestFocus();
                    } else {
                        Utils.setBackground(mWrap, R.drawable.white_frame);
                        if (mImage != null) {
                            mImage.setVisibility(View.INVISIBLE);
                        }
                        mWrap.bringToFront();
                    }
                } else {
                    if (dateOfBirthPicker.getVisibility() != View.VISIBLE) {
                        // An empty field stays in edit form so its hint is still shown. Only
                        // non-empty text switches to the read-only value.
                        if (!editText.getText().toString().isEmpty()) {
                            editText.setVisibility(View.INVISIBLE);
                            mSelectedWrap.setVisibility(View.VISIBLE);
                            mSelectedValue.setText(editText.getText());
                        }

                        if (mImage != null) {
                            mImage.setVisibility(View.VISIBLE);
                        }
                        Utils.setBackground(mWrap, R.drawable.field_1);
                    }
                }
            }
        });
    }

    private void openEditor(EditText editText, RelativeLayout selectedWrap, ImageView selectImage) {
        // The editor opens only from the read-only state, so tapping an open field does not reset
        // the cursor.
        if (editText.getVisibility() != View.VISIBLE) {
            editText.setVisibility(View.VISIBLE);
            selectedWrap.setVisibility(View.GONE);
            editText.requestFocus();
            if (!isKeyboardVisible) {
                Utils.showKeyboard(editText);
            }
            // The cursor is placed at the end of the existing text.
            editText.setSelection(editText.getText().length());
            if (selectImage != null) {
                selectImage.setVisibility(View.INVISIBLE);
            }

        }
    }

    /**
     * showDone hides the header Done button while the subpage is shown. Single-pick lists close
     * themselves when an item is chosen.
     */
    private void showSubpage(String title, View pageView, boolean showDone) {
        if (showDone) {
            headerDone.clearAnimation();
            headerDone.setVisibility(View.GONE);
        }

        headerTitle.setText(title);
        hideAllSubpages();
        pageView.setVisibility(View.VISIBLE);
        if (!fromProfile) {
            menuClickWrap.clearAnimation();
            menuClickWrap.setVisibility(View.GONE);
            backClickWrap.setVisibility(View.VISIBLE);
            Utils.addTouchFeedback(backClickWrap);
        }
        viewSwitcher.setInAnimation(activity, R.anim.slide_in_from_right);
        viewSwitcher.setOutAnimation(activity, R.anim.slide_out_to_left);
        viewSwitcher.setDisplayedChild(1);
    }

    private void hideAllSubpages() {
        generalListView.setVisibility(View.GONE);
        imIntoView.setVisibility(View.GONE);
        listScrollView.setVisibility(View.GONE);
        surveyFragmentContainer.setVisibility(View.GONE);
    }

    private void resetImInto() {
        // Clearing the orientation resets the bar to the gender default and shows the placeholder
        // again, so collectFormData will send -1.
        int progress = newMe.getGender().getId() == 1 ? 100 : 0;
        seekBar.setProgress(progress);
        imIntoSelectedWrap.setVisibility(View.INVISIBLE);
        imInto.setVisibility(View.VISIBLE);
        showMainView();
    }


    @Override
    public void onMenuOpened() {

    }

    @Override
    public void onMenuClosed() {

    }

    private void showWeightPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.weight_picker_dialog, null);
        final NumberPicker picker = (NumberPicker) dialogView.findViewById(R.id.weightPicker);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // There are 161 labels for the values 40 through 200 inclusive. The picker value v shows
        // label v−40, so the array length must stay max − min + 1.
        String[] values = new String[161];
        for (int i = 0; i < values.length; i++) {
            values[i] = UnitUtils.formatWeight(i + 40, activity);
        }
        picker.setMinValue(value40a);
        picker.setMaxValue(value200);
        picker.setDisplayedValues(values);
        if (newMe.getWeight() > 0) {
            // A stored weight outside 40–200 is clamped by the picker. Without a stored weight,
            // the picker opens at its minimum.
            picker.setValue((int) newMe.getWeight());
        }
        builder.setView(dialogView);
        builder.setTitle(Utils.getString(activity, "weight"));
        builder.setPositiveButton(Utils.getString(activity, "done_big3"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                pickedWeight = picker.getValue();

                applyWeight();
            }
        });
        builder.setNegativeButton(Utils.getString(activity, "clear_big"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Clear stores weight 0, which applyWeight treats as "no weight" and shows the
                // placeholder again.
                pickedWeight = 0;

                applyWeight();
            }
        });
        builder.show();
    }

    private void showHeightPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.height_picker_dialog, null);
        final NumberPicker leftPicker = (NumberPicker) dialogView.findViewById(R.id.heightLeftPicker);
        final NumberPicker rightPicker = (NumberPicker) dialogView.findViewById(R.id.heightRightPicker);
        leftPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        rightPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        int minLeftValue;
        int maxLeftValue;
        int minRightValue;
        int maxRightValue;
        int defaultRightValue;
        String leftUnit;
        String rightUnit;
        // The UK range is 1–2 m plus 0–99 cm, with the cm picker defaulting to 40. The imperial
        // range is 4–8 ft plus 0–11 in. The label arrays are built from these bounds, with 2 and
        // 100 entries in the UK case and 5 and 12 otherwise.
        if (UnitUtils.getUnitSystem(activity) == Constants.UnitSystem.UK) {
            minLeftValue = 1;
            maxLeftValue = 2;
            minRightValue = 0;
            maxRightValue = 99;
            defaultRightValue = 40;
            leftUnit = "m";
            rightUnit = "cm";
        } else {
            minLeftValue = 4;
            maxLeftValue = 8;
            minRightValue = 0;
            maxRightValue = 11;
            defaultRightValue = 0;
            leftUnit = "ft";
            rightUnit = "in";
        }
        String[] leftValues = new String[maxLeftValue - minLeftValue + 1];
        String[] rightValues = new String[maxRightValue - minRightValue + 1];
        for (int i = 0; i < leftValues.length; i++) {
            leftValues[i] = (i + minLeftValue) + leftUnit;
        }
        for (int i = 0; i < rightValues.length; i++) {
            rightValues[i] = (i + minRightValue) + rightUnit;
        }
        leftPicker.setMinValue(minLeftValue);
        leftPicker.setMaxValue(maxLeftValue);
        leftPicker.setDisplayedValues(leftValues);
        rightPicker.setMinValue(minRightValue);
        rightPicker.setMaxValue(maxRightValue);
        rightPicker.setValue(defaultRightValue);
        rightPicker.setDisplayedValues(rightValues);
        // Only an existing height overrides the defaults. Otherwise the left picker opens at its
        // minimum.
        if (newMe.getHeight() > 0) {
            setHeightPickerValues(leftPicker, rightPicker);
        }
        builder.setView(dialogView);
        builder.setTitle(Utils.getString(activity, "height"));
        builder.setPositiveButton(Utils.getString(activity, "done_big3"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                heightFeet = leftPicker.getValue();
                heightInches = rightPicker.getValue();

                applyHeight();
            }
        });
        builder.setNegativeButton(Utils.getString(activity, "clear_big"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Clear sets both parts to 0, which saveHeight turns into height 0.
                heightFeet = 0;
                heightInches = 0;

                applyHeight();
            }
        });
        builder.show();
    }

    private void setHeightPickerValues(NumberPicker leftPicker, NumberPicker rightPicker) {
        double cms = newMe.getHeight();
        if (UnitUtils.getUnitSystem(activity) == Constants.UnitSystem.UK) {
            // This reverses saveHeight. 175 cm gives 1 m and 75 cm. Imperial 177.8 cm gives
            // 177.8/30.48 ≈ 5.83, so 5 ft, and 177.8/2.54 − 60 = 10 in. Truncation can lose a
            // fraction of an inch on each round trip.
            leftPicker.setValue((int) (cms / 100));
            rightPicker.setValue((int) (cms % 100));
        } else {
            double feet = cms / 30.48;
            leftPicker.setValue((int) feet);
            double inches = cms / 2.54 - (int) feet * 12;
            rightPicker.setValue((int) inches);
        }
    }

    private void showBirthDatePicker() {
        int dpYear;
        int dpMonth;
        int dpDay;
        if (newMe.getBirthDate() == null) {
            Calendar today = Calendar.getInstance();
            dpYear = today.get(Calendar.YEAR) - 18;
            dpMonth = today.get(Calendar.MONTH);
            dpDay = today.get(Calendar.DAY_OF_MONTH);
        } else {
            dpYear = newMe.getBirthDate().get(Calendar.YEAR);
            dpMonth = newMe.getBirthDate().get(Calendar.MONTH);
            dpDay = newMe.getBirthDate().get(Calendar.DAY_OF_MONTH);
        }

        TitledDatePickerDialog datePickerDialog = new TitledDatePickerDialog(activity,
                null, dpYear, dpMonth, dpDay);

        datePickerDialog.setPickerTitle(Utils.getString(activity, "date of birth"));
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getString(activity, "done_big3"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DatePicker dp = ((TitledDatePickerDialog) dialog).getDatePicker();
                validateBirthDate(dp);
            }
        });
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, Utils.getString(activity, "cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });
        datePickerDialog.getDatePicker().setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        datePickerDialog.show();
    }

    private void setupScrollTouch() {
        final View scroll = rootView.findViewById(R.id.myMottoValueScrollview);
        final View occupationScroll = rootView.findViewById(R.id.occupationValueScrollview);

        rootView.findViewById(R.id.mainScrollView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Inner motto and occupation scroll views stop the outer scroll view from stealing
                // their drags.
                scroll.getParent().requestDisallowInterceptTouchEvent(true);
                occupationScroll.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // a tap without scrolling opens the editor
        scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // The scroll position is recorded on touch down so that touch up can tell a tap
                // from a scroll.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mottoScrollY = scroll.getScrollY();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mottoScrollY == scroll.getScrollY()) {
                        openEditor(myMottoEditText, myMottoSelectedWrap, null);
                    }
                }
                // Returning false lets the scroll view still scroll as usual.
                return false;
            }
        });
        occupationScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    occupationScrollY = occupationScroll.getScrollY();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (occupationScrollY == occupationScroll.getScrollY()) {
                        openEditor(occupation.getEditText(), occupationSelectedWrap, null);
                    }
                }
                return false;
            }
        });

    }

    private Bitmap cachedBitmap;
    TextView backText;
    RelativeLayout backClickWrap;
    private RelativeLayout adjustWrapper;
    private LinearLayout touchInterceptor;
    private SideMenu resideMenu;

    private static int headerOffset = 75;
    public boolean hasSurveyOpen() {
        return surveyFragment != null;
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // These values are restored in onCreateView, so unsaved edits and image-flow state survive
        // recreation. The bitmaps survive through the scratch files instead.
        out.putParcelable("newMe", newMe);
        out.putBoolean("wasPicChanged", wasPicChanged);
        out.putBoolean("isEditingImage", isEditingImage);
        out.putBoolean("wasImageEdited", wasImageEdited);
        out.putBoolean("wasNewImageUploaded", wasNewImageUploaded);
        out.putBoolean("isUploadingNewImage", isUploadingNewImage);
    }

    private void loadSocialIcon(final String url, final LinearLayout iconContainer) {
        String cacheUrl = ImageUtils.buildImageUrlWithFormat(url, Utils.dpToPx(25, activity), 0, Constants.MaskType.NO_MASK, 0, 70, "png");
        Cache cache = NetworkManager.getInstance(activity).getRequestQueue().getCache();
        Cache.Entry entry = cache.get(cacheUrl);
        // A cached icon is decoded at once. Otherwise it is fetched 25 dp wide, and failures leave
        // no icon. Icons appear in the order they load.
        if (entry != null) {
            addIconToLayout(iconContainer, BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length));
        } else {

            final ImageRequest imageRequest = new ImageRequest(
                    cacheUrl,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            addIconToLayout(iconContainer, response);
                        }
                    }, Utils.dpToPx(25, activity), 0, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
            NetworkManager.getInstance(activity).getRequestQueue().add(imageRequest);
        }
    }

    private void addIconToLayout(LinearLayout iconContainer, Bitmap iconBitmap) {
        ImageView icon = new ImageView(activity);
        icon.setImageBitmap(iconBitmap);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(Utils.dpToPx(25, activity), Utils.dpToPx(25, activity));
        iconParams.leftMargin = Utils.dpToPx(5, activity);
        iconContainer.addView(icon, iconParams);
    }

    private void updateLocationField(String address) {
        // An empty address shows the placeholder. This method needs a non-null string.
        if (!address.isEmpty()) {
            meElsewhereTextView.setVisibility(View.GONE);
            meElsewhereSelectedWrap.setVisibility((View.VISIBLE));
            meElsewhereSelectedValue.setText(address);
        } else {
            meElsewhereTextView.setVisibility(View.VISIBLE);
            meElsewhereSelectedWrap.setVisibility(View.GONE);
        }
    }





    /**
     * This date dialog keeps a fixed title. DatePickerDialog replaces its title with the picked
     * date on every change, so onDateChanged puts the title back.
     */
    public class TitledDatePickerDialog extends DatePickerDialog{

        private CharSequence title;

        public TitledDatePickerDialog(Context context,
                                      OnDateSetListener callBack,
                                      int year, int monthOfYear, int dayOfMonth) {
            super(context, callBack, year, monthOfYear, dayOfMonth);
        }

        public void setPickerTitle(CharSequence title){
            this.title = title;
            setTitle(title);
        }

        @Override
        public void onDateChanged(DatePicker view, int year, int month, int day) {
            super.onDateChanged(view, year, month, day);
            setTitle(title);
        }
    }

}
