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
import com.pelrorel.social_core_lib.adapters.GeneralEnumeratorAdapter;
import com.pelrorel.social_core_lib.adapters.PartnerListAdapter;
import com.pelrorel.social_core_lib.customviews.CounterEditText;
import com.pelrorel.social_core_lib.customviews.ObservableScrollView;
import com.pelrorel.social_core_lib.customviews.ScrollableImageView;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.entities.FileModel;
import com.pelrorel.social_core_lib.entities.ImageCropObject;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.entities.RelationWith;
import com.pelrorel.social_core_lib.entities.SocialNetwork;
import com.pelrorel.social_core_lib.entities.StatusFlagsItem;
import com.pelrorel.social_core_lib.enumerators.GeneralEnumerator;
import com.pelrorel.social_core_lib.interfaces.RefreshListener;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.products.Gift;
import com.pelrorel.social_core_lib.products.GiftsManager;
import com.pelrorel.social_core_lib.useractivities.Activity;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.CustomTypefaceSpan;
import com.pelrorel.social_core_lib.utils.GPS;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.VolleySingleton;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.ScaledBitmap;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.LocaleUnits;
import com.pelrorel.social_core_lib.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import net.simonvt.numberpicker.NumberPicker;

/**
 * The fragment is itself the click listener for the form rows and header buttons, and onClick
 * dispatches on the clicked view's id. Back steps inside the screen go through canOpen, which
 * returns true when this fragment handled the step itself and false when nothing of its own was
 * open.
 */
public class EditProfileFragment extends PopupFragment implements View.OnClickListener {


    /**
     * Set from getActivity in onCreateView before bindViews runs, because bindViews already looks
     * up views in the activity's own layout. It is then used everywhere for strings, overlays,
     * activity results and the fragment managers.
     */
    private BaseActivity activity;


    /**
     * Child 0 is the main form and child 1 the subpage area. showSubpage switches to 1 and
     * showMainView back to 0. The keyboard observer shifts the form and hides the bottom button
     * only while child 0 is shown.
     */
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
    /**
     * Page holding the percentage seek bar. It is the subpage shown in edit mode 8, and its two
     * text views mirror the value texts that updateImIntoValues writes for the form row.
     */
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

    /**
     * One list view serves every enumerator subpage. onClick swaps in the matching adapter and
     * sets currentEditMode before calling showSubpage, so the mode and the adapter must always
     * change together.
     */
    private ListView generalListView;
    private GeneralEnumeratorAdapter interestsAdapter;
    private GeneralEnumeratorAdapter genderAdapter;
    private GeneralEnumeratorAdapter myRoleAdapter;
    private GeneralEnumeratorAdapter experienceAdapter;
    /**
     * Typed as BaseAdapter because setupAdapters puts a GeneralEnumeratorAdapter over newMe's
     * relationships here under WHIPLR, and a PartnerListAdapter over newMe otherwise.
     */
    private BaseAdapter partnerAdapter;
    private GeneralEnumeratorAdapter bodyTypeAdapter;
    private GeneralEnumeratorAdapter hereForAdapter;
    /**
     * Multi-choice list for the gender filter under WHIPLR. It is built over newMe's filter list,
     * which setupAdapters first replaces with an empty list when the profile had none.
     */
    private GeneralEnumeratorAdapter filterGenderAdapter;
    private GeneralEnumeratorAdapter bodyHairAdapter;
    private GeneralEnumeratorAdapter hairAdapter;
    private GeneralEnumeratorAdapter ethnicityAdapter;
    private GeneralEnumeratorAdapter tribAdapter;
    private GeneralEnumeratorAdapter hivAdapter;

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

    /**
     * Two fixed files in the app's external files folder. A fresh start deletes both, and so does
     * a successful save. On restore, the existence of the crop file decides whether both are
     * loaded back into newMe.
     */
    private String fullImagePath;
    private String cropImagePath;

    /**
     * Found in the activity's layout, not this fragment's. Focus is parked here to pull it off an
     * EditText, which fires that field's focus listener and folds the field back into its
     * read-only row.
     */
    private LinearLayout requestFocusLayout;
    WhiplrProgressBar uploadProgressBar;


    private RelativeLayout interestsWrap;
    private TextView interestsTextView;

    private RelativeLayout myRoleWrap;
    private TextView myRoleTextView;
    private RelativeLayout experienceWrap;
    private TextView experienceTextView;

    /**
     * True once the user has a real percentage. The seek bar listener sets it for any value other
     * than 0, 50 or 100, and populateFields sets it when a stored value exists. While it is false,
     * confirming a gender resets the bar to that gender's default instead of keeping the bar where
     * it is.
     */
    private boolean seekBarChanged = false;
    /**
     * Remembers that the profile had no gender filter list, because setupAdapters swaps the null
     * for an empty list the adapter can fill. saveProfile puts null back if the list is still
     * empty, so the profile goes out with a null list just as it came in.
     */
    private boolean genderFilterWasNull = false;
    /**
     * Copy of a multi-choice list, taken when its subpage opens (modes 2, 3, 4, 6 and 13). The
     * adapters are given newMe's own lists, so onBackFromSubpage clears that list and refills it
     * from this copy to undo the edits made on the page.
     */
    ArrayList<GeneralEnumerator> selectedEnumerators;
    /**
     * Copy of newMe's relation list, taken when the partner subpage opens. Back restores it. Done
     * compares its first entry with the current first entry to decide which server status update,
     * if any, to send.
     */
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
    /**
     * Working copy that every row edits. GlobalData keeps the old profile until onProfileSaved
     * swaps this one in, which is what lets the Done and menu paths compare the two to detect
     * changes.
     */
    private MySelf newMe;

    /**
     * Motto cap. It is enforced on input by AppUtils.setMaxLength in setupMottoWatcher and shown
     * as the limit next to the live character counter.
     */
    private final int maxMottoLength = 560;
    /**
     * Safe word cap. It is enforced by an InputFilter and shown as the denominator of the running
     * count, for example 12/35.
     */
    private final int maxSafeWordLength = 35;
    /**
     * Weight picker bounds. Values 40 through 200 inclusive give 161 entries, which matches the
     * size of the display array that showWeightPicker fills.
     */
    private final int minWeight = 40;
    private final int maxWeight = 200;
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
    /**
     * Nickname length bounds used by validateNickname. The upper one is also applied as the
     * nickname input limit in onCreateView.
     */
    private final int minNicknameLength = 3;
    private final int maxNicknameLength = 20;
    
    /**
     * Last two height picker values. Outside the UK region they are feet and inches; in the UK
     * region the same fields hold metres and centimetres. saveHeight converts either pair to
     * centimetres.
     */
    int heightFeet = 0;
    int heightInches = 0;
    /**
     * Whole value from the weight picker, within its 40 to 200 range, or 0 when the user chose
     * Clear. applyWeight shows 0 as an empty weight row.
     */
    private int pickedWeight;
    /**
     * Set when an image result arrives. It forces a save even if every other field matches the
     * stored profile. After the profile save it starts the full image upload unless the change was
     * only an edit of the existing image.
     */
    private boolean wasPicChanged = false;
    /**
     * Which field the subpage is editing: 1 gender, 2 role, 3 interests, 4 here-for, 5 experience,
     * 6 partner, 7 body type, 8 seek bar, 9 body hair, 10 hair, 11 ethnicity, 13 gender filter, 14
     * trib, 15 HIV. It is 0 for the social link list, whose rows apply their choice themselves.
     */
    private int currentEditMode = 0;
    private boolean bodyTypeChanged = false;
    /**
     * Chosen network for the social link row. populateFields sets it from a stored link, or to the
     * first network when there is none. collectFormData puts its URL in front of the typed text.
     */
    SocialNetwork socialLink = null;
    /**
     * Guards saveProfile against a second run while one is in flight. Every abort and error path
     * sets it back to false and hides the progress overlay.
     */
    private boolean isSaving = false;



    /**
     * The image flags below are saved with the instance state and restored in onCreateView.
     * onActivityResult reads them to tell an edit of the current image from a new upload, then
     * clears the in-progress ones.
     */
    private boolean isEditingImage = false;
    private boolean isUploadingNewImage = false;
    private boolean isImageResultPending = false;
    boolean fromProfile = false;
    /**
     * The first save that finds a flagged word only shows a warning and stops. Once this is true,
     * the next save empties each flagged field and carries on.
     */
    private boolean badLangWarningShown = false;
    /**
     * When true, save errors show no popup and a successful save stays on this screen instead of
     * leaving. Each save result resets it to false.
     */
    private boolean stayOnSave = false;
    private ArrayList<String> pendingStrings = new ArrayList<>();
    boolean showDoneButton = true;

    private boolean wasNewImageUploaded = false;
    private boolean wasImageEdited = false;
    /**
     * Coordinates for the location row. The map picker opens at them when they are set, and
     * clearing the location resets them to null.
     */
    GPS gpsLocation = null;
    private Bitmap thumbBitmap = null;
    private boolean isInitialized = true;
    /**
     * Blocks repeated row taps on the social link list. It is set on the first tap and cleared
     * when showMainView's slide-in animation ends.
     */
    boolean isTransitioning = false;
    int selectedTabIndex = 0;
    boolean hasPendingEdit = false;
    boolean saveAborted = false;
    private boolean menuSaveRequested = false;
    /**
     * Scroll offsets captured on touch down. A touch up at the same offset counts as a tap that
     * opens the editor; a scroll does not.
     */
    private int mottoScrollY = 0;
    private int occupationScrollY = 0;
    /**
     * Seek bar progress at the moment the percentage page opened. Back writes it into newMe and
     * the bar to undo any drag.
     */
    private int savedProgress;
    /**
     * Non-null while the survey subpage is up. Header Done then saves the survey instead of the
     * profile, and back asks the survey first.
     */
    SurveyFragment surveyFragment;

    /**
     * Orientation looked up from the config's app id. bindViews, setClickListeners and
     * applyViewEffects branch on it to decide which optional rows exist.
     */
    AppTypes.Orientation appType;

    View rootView;

    /**
     * Builds the screen in a fixed order: bind views, create or restore newMe, wire listeners, set
     * texts and focus handling, set up the seek bars, fill the fields, build the adapters, then
     * apply the flavor layout, bottom button, keyboard observer, entry-point handling and profile
     * image. populateFields must run before setupAdapters, because it still sees a null gender
     * filter and takes the seek bar path; setupAdapters replaces that null only afterwards.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.fragment_edit_profile, container, false);

        // Without a config model the inflated layout is returned as it is, and none of the setup
        // below runs.
        if (ConfigManager.getInstance().getConfig().getModel() == null) return rootView;
        appType = AppTypes.Orientation.get(ConfigManager.getInstance().getConfig().getAppId());

        activity = (BaseActivity) getActivity();

        // Clears the global busy flag. showMainView clears it again each time the form comes back
        // into view.
        GlobalData.getGlobal().setBusy(false);
        fullImagePath = activity.getExternalFilesDir(null).getAbsolutePath() + "//fullImage.bmp";
        cropImagePath = activity.getExternalFilesDir(null).getAbsolutePath() + "//cropImage.bmp";

        // Only MainActivity supplies a side menu. Elsewhere resideMenu stays null, and the
        // keyboard observer, showPopup and the menu button all check for that.
        if (activity instanceof MainActivity) {
            resideMenu = ((MainActivity) activity).getResideMenu();
        }
        bindViews(rootView);

        AppUtils.setMaxLength(this.nickName, maxNicknameLength);

        // A fresh start copies the global profile and deletes image files left from an earlier
        // session. A recreated fragment instead reads newMe and the image flags back from the
        // bundle that onSaveInstanceState wrote.
        if (savedInstanceState == null) {
            newMe = new MySelf(GlobalData.getInstance().getMySelf());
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
            // The crop file marks a picked image that has not been saved yet, because a successful
            // save deletes both files. When it is present, both bitmaps go back into newMe and the
            // masked image is redrawn.
            if (new File(cropImagePath).exists()) {
                newMe.setBigBitmap(ImageUtils.loadBitmap(fullImagePath));
                newMe.setSmallBitmap(ImageUtils.loadBitmap(cropImagePath));
                updateProfileImage();
            }
        }

        setClickListeners();
        // The counters start at zero here. populateFields overwrites them when a motto or safe
        // word already exists.
        charsCounter.setText("0");
        maxChars.setText(String.valueOf(maxMottoLength));
        safeWordMaxChars.setText("0/" + String.valueOf(maxSafeWordLength));

        setTexts();

        setFocusHandlers();

        // The seek bars need their listeners before populateFields sets a stored percentage,
        // because the listener is what writes the percent label and the value texts.
        setupSeekBars(rootView);

        populateFields();

        // Adapters are bound to newMe's current values and lists, so newMe must be final, and
        // populateFields must have read the gender filter, before this runs.
        setupAdapters(inflater);


        setupMottoWatcher();

        setupSafeWordWatcher();

        showBottomButton();

        // Outside WHIPLR, this hides the WHIPLR-only rows, shows the others and reorders the rows.
        if (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR) {
            applyNonWhiplrLayout();
        }

        setupBottomButton();


        // Keeps the form usable with the keyboard open. While the form (child 0) is shown, an open
        // keyboard shifts it up by headerOffset dp and hides the bottom button, and the header
        // Done gives way to a Done above the keyboard. Nothing changes while the side menu is
        // open.
        observeKeyboard(new BaseFragment.KeyboardStateListener() {
            @Override
            public void onKeyboardStateChanged(boolean isKeyboardActive) {
                if (resideMenu == null || !resideMenu.isOpen()) {
                    if (isKeyboardActive) {
                        if (showDoneButton) {
                            keyboardDone.setVisibility(View.VISIBLE);
                            AppUtils.enableTouchFade(keyboardDone);
                        }
                        if (viewSwitcher.getDisplayedChild() == 0) {
                            // The shift is immediate (duration 0). With headerOffset at 75, the
                            // wrapper moves to -75 dp converted to pixels.
                            adjustWrapper.animate().translationY(
                                    AppUtils.dpToPx(-headerOffset, activity))
                                    .setDuration(0);
                        }
                        headerDone.clearAnimation();
                        headerDone.setVisibility(View.GONE);
                        if (viewSwitcher.getDisplayedChild() == 0) {
                            bottomButtonWrapper.setVisibility(View.GONE);
                        }
                        // In mode 12 the location clear button hides while typing, and the
                        // keyboard-closed branch below shows it again.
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
                            // Back to zero offset. The bottom button comes back only after that
                            // move ends, and only under WHIPLR.
                            adjustWrapper.animate()
                                    .translationY(AppUtils.dpToPx(
                                            0, activity)).setDuration(0).withEndAction(new Runnable() {
                                @Override
                                public void run() {

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR) {
                                                bottomButtonWrapper.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });

                                }
                            });
                            // Taking focus from the edited field fires its focus listener, which
                            // folds a non-empty field back into its read-only row.
                            requestFocusLayout.requestFocus();
                        }
                        if (currentEditMode == 12){
                            clearLocationSearch.setVisibility(View.VISIBLE);
                        }
                    }

                }
            }
        });

        // When opened from the profile screen, the back arrow replaces the menu button for the
        // life of the fragment. showSubpage and showMainView swap the two only when fromProfile is
        // false.
        if (getArguments()!=null &&getArguments().containsKey("fromScreen") &&getArguments().getString("fromScreen").equals("profile")){
            fromProfile = true;
            backClickWrap.setVisibility(View.VISIBLE);
            menuClickWrap.clearAnimation();
            menuClickWrap.setVisibility(View.GONE);
            AppUtils.trackScreen(activity, "Profile - edit profile");
        }

        if (!fromProfile) {
            AppUtils.trackScreen(activity, "Profile - edit profile - Menu");
        }

        setupScrollTouch();
        loadProfileImage();

        LorrinoAnalytics.getInstance().showPopupOnce(activity, "Popup edit proile");
        return rootView;
    }

    /**
     * Turns the shared layout into the non-WHIPLR form. It hides interests, safe word, gifts and
     * the percentage row; shows kids, location, ethnicity, trib and HIV; labels both ends of the
     * seek bar; and rewrites RelativeLayout BELOW rules so the rows stack in a new order.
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
        leftLabel.setText(AppUtils.getString(activity, "gay"));
        rightLabel.setText(AppUtils.getString(activity, "straight"));
        leftLabel.setVisibility(View.VISIBLE);
        rightLabel.setVisibility(View.VISIBLE);
        ((RelativeLayout.LayoutParams) ((ImageView) rootView.findViewById(R.id.scroller_bg)).getLayoutParams()).width = ViewGroup.LayoutParams.WRAP_CONTENT;
        RelativeLayout.LayoutParams lpSeekbar = ((RelativeLayout.LayoutParams) ((RelativeLayout) rootView.findViewById(R.id.seekBarWrap)).getLayoutParams());
        lpSeekbar.width = ViewGroup.LayoutParams.MATCH_PARENT;
        RelativeLayout.LayoutParams lpLeftText = ((RelativeLayout.LayoutParams) leftLabel.getLayoutParams());
        // Each end label drops by a quarter of its own height as AppUtils.getViewHeight reports
        // it. For example, a label 40 px tall gets a 10 px top margin.
        lpLeftText.topMargin = AppUtils.getViewHeight(leftLabel) / 4;
        RelativeLayout.LayoutParams lpRightText = ((RelativeLayout.LayoutParams) rightLabel.getLayoutParams());
        lpRightText.topMargin = AppUtils.getViewHeight(rightLabel) / 4;

        occupation.setMaxChars(45);
        occupation.getEditText().setHint(AppUtils.getString(activity, "occupation_placeholder"));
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
     * Each tap builds a new SurveyFragment into the survey container. It then opens the container
     * as a subpage whose title has the username put in place of <$username$>.
     * commitAllowingStateLoss lets the commit go through even after the activity state was saved.
     */
    View.OnClickListener bottomButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            surveyFragment = new SurveyFragment();
            ft.replace(R.id.survayFragmentContainer, surveyFragment);
            ft.commitAllowingStateLoss();
            showSubpage(AppUtils.getString(activity, "kinks_questionnaire_2").replace("<$username$>", newMe.getUsername()), surveyFragmentContainer, true);
        }
    };

    /**
     * The footer is shown and given touch feedback for every flavor here. The keyboard observer
     * later hides it and restores it only under WHIPLR.
     */
    private void showBottomButton() {
        bottomButtonWrapper.setVisibility(View.VISIBLE);
        AppUtils.enableTouchFade(bottomButtonWrapper);
    }

    /**
     * The footer title reads the questionnaire prompt while the global profile has no survey
     * votes, and the edit-survey label once it has some. showMainView repeats this check, so the
     * title follows a finished survey.
     */
    private void setupBottomButton() {
        rootView.findViewById(R.id.bottomButtonBgColor).setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent_red_profile_footer));
        bottomButtonTitle.setTextColor(ContextCompat.getColor(activity, R.color.bottomButtonTextColor));
        if(GlobalData.getInstance().getMySelf().getSurveyVotes().isEmpty()) {
            bottomButtonTitle.setText(AppUtils.getString(activity, AppUtils.getString(activity, "kinks_questionnaire")));
        } else {
            bottomButtonTitle.setText(AppUtils.getString(activity, AppUtils.getString(activity, "edit_survey")));
        }

        bottomButtonWrapper.setOnClickListener(bottomButtonClickListener);
    }

    /**
     * With no activities, the footer shows its title. Otherwise it shows the activities label and
     * a fresh row of icons, one per open activity, each fetched from the categories icon endpoint;
     * category id 7, for example, requests category_icon_7_footer.png under that endpoint. The
     * container is emptied first, so repeated calls do not stack old icons.
     */
    private void updateActivitiesIcons() {
        TextView activities = (TextView) rootView.findViewById(R.id.editActivities);
        LinearLayout iconContainer = (LinearLayout) rootView.findViewById(R.id.activitiesIconContainer);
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
                if (act.isOpen()) {
                    loadSocialIcon(AppUtils.prefixWithMediaUrl(ConfigManager.getInstance().getConfig().getEndpoint("CATEGORIESICONS")) + "/category_icon_" + act.getCatId() + "_footer.png", iconContainer);
                }
            }
        }
    }

    /**
     * Looks up every view once. touchInterceptor and requestFocusLayout come from the activity's
     * layout, so the activity field must already be set. Views for the non-WHIPLR rows are bound
     * only when appType is not WHIPLR, which leaves those fields null under WHIPLR.
     */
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

        if (appType != AppTypes.Orientation.WHIPLR) {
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

    /**
     * Every listener set here is this fragment, so all these clicks arrive in onClick. The
     * non-WHIPLR rows are wired only when their views were bound.
     */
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

        if (appType != AppTypes.Orientation.WHIPLR) {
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
        backText.setText(AppUtils.getString(activity, "back"));
        nickName.setText(AppUtils.getString(activity, "nickname"));
        nickNameSelectedHeader.setText(AppUtils.getString(activity, "nickname"));
        iAmA.setText(AppUtils.getString(activity, "i am a"));
        iAmASelectedHeader.setText(AppUtils.getString(activity, "i am a"));
        bodyTypeTextView.setText(AppUtils.getString(activity, "body_type"));
        bodyTypeSelectedHeader.setText(AppUtils.getString(activity, "body_type"));
        dateOfBirth.setText(AppUtils.getString(activity, "date of birth"));
        dateOfBirthSelectedHeader.setText(AppUtils.getString(activity, "date of birth"));
        myMottoEditText.setHint(AppUtils.getString(activity, "about_plce_hldr"));
        myMottoSelectedHeader.setText(AppUtils.getString(activity, "my motto"));
        headerTitle.setText(AppUtils.getString(activity, "edit profile"));
        headerDone.setText(AppUtils.getString(activity, "done_big6"));
        keyboardDone.setText(AppUtils.getString(activity, "done_big3"));
        imIntoClear.setText(AppUtils.getString(activity, "clear_filters2"));
        myRoleTextView.setText(AppUtils.getString(activity, "my role"));
        myRoleSelectedHeader.setText(AppUtils.getString(activity, "my role"));
        interestsSelectedHeader.setText(AppUtils.getString(activity, "your_interests"));
        interestsTextView.setText(AppUtils.getString(activity, "your_interests"));
        weightTextView.setText(AppUtils.getString(activity, "weight"));
        weightSelectedHeader.setText(AppUtils.getString(activity, "weight"));
        heightTextView.setText(AppUtils.getString(activity, "height"));
        heightSelectedHeader.setText(AppUtils.getString(activity, "height"));
        hereForTextView.setText(AppUtils.getString(activity, "here for"));
        hereForSelectedHeader.setText(AppUtils.getString(activity, "here for"));
        mySafeWordEditText.setHint(AppUtils.getString(activity, "my_safeword"));
        mySafeWordSelectedHeader.setText(AppUtils.getString(activity, "my_safeword"));
        // The else-if branch also labels views that bindViews binds only outside WHIPLR.
        if (ConfigManager.getInstance().getConfig().getAppId().equals(AppTypes.Orientation.WHIPLR.getCode())) {
            experienceTextView.setText(AppUtils.getString(activity, "expertise"));
            experienceSelectedHeader.setText(AppUtils.getString(activity, "expertise"));
        } else if (!ConfigManager.getInstance().getConfig().getAppId().equals(AppTypes.Orientation.WHIPLR.getCode())) {
            experienceTextView.setText(AppUtils.getString(activity, "body_hair"));
            experienceSelectedHeader.setText(AppUtils.getString(activity, "body_hair"));
            hasKidsText.setText(AppUtils.getString(activity, "has_kids"));
            meElsewhereTextView.setText(AppUtils.getString(activity, "me_elsewhere") + ":");
            meElsewhereSelectedHeader.setText(AppUtils.getString(activity, "me_elsewhere") + ":");
            searchEditText.setHint(AppUtils.getString(activity, "search_place_hint"));
            clearLocationSearch.setText(AppUtils.getString(activity, "clear_filters"));
        }
        partnerTextView.setText(AppUtils.getString(activity, "doyou_have_partner"));
        partnerSelectedHeader.setText(AppUtils.getString(activity, "doyou_have_partner"));
        imInto.setText(AppUtils.getString(activity, "im_into"));
        imIntoSelectedHeader.setText(AppUtils.getString(activity, "im_into3"));
        hideMyAgeText.setText(AppUtils.getString(activity, "hide_age"));
        applyViewEffects();
    }

    /**
     * Adds touch feedback to the header buttons, image buttons and link row. The location clear
     * button is included only when it was bound.
     */
    private void applyViewEffects() {
        AppUtils.enableTouchFade(headerDone);
        AppUtils.enableTouchFade(keyboardDone);
        AppUtils.enableTouchFade(editImage);
        AppUtils.enableTouchFade(menuClickWrap);
        AppUtils.enableTouchFade(backClickWrap);
        AppUtils.enableTouchFade(socialLinkImageWrapper);
        if (appType != AppTypes.Orientation.WHIPLR) AppUtils.enableTouchFade(clearLocationSearch);
        AppUtils.enableTouchFade(addPhotosText);
    }

    /**
     * Builds one adapter per choice list from the enumerator values ConfigManager holds, each
     * bound to newMe's current value or list. Adapters given selectionListener call onSubpageDone
     * when the adapter fires it, which closes the subpage on a pick. Those given null leave the
     * page open until Done or back. Which adapters exist depends on the app id: gender, filter,
     * interests and experience under WHIPLR; hair, body hair, ethnicity, trib and HIV otherwise.
     */
    private void setupAdapters(LayoutInflater inflater) {
        RefreshListener selectionListener = new RefreshListener() {
            @Override
            public void onRefresh() {
                onSubpageDone();
            }
        };
        ArrayList<GeneralEnumerator> partner = ConfigManager.getInstance().getEnumValues(activity, "partner");
        ArrayList<GeneralEnumerator> bodyTypes = ConfigManager.getInstance().getEnumValues(activity, "btype");
        ArrayList<GeneralEnumerator> hereFor = ConfigManager.getInstance().getEnumValues(activity, "here");
        ArrayList<GeneralEnumerator> myRole = ConfigManager.getInstance().getEnumValues(activity, "role");
        bodyTypeAdapter = new GeneralEnumeratorAdapter(bodyTypes, inflater, newMe.getBodyType(), 2, selectionListener);
        hereForAdapter = new GeneralEnumeratorAdapter(hereFor, inflater, newMe.getHereFor(), 3, null);
        myRoleAdapter = new GeneralEnumeratorAdapter(myRole, inflater, newMe.getRoles(), 3, null);
        if (ConfigManager.getInstance().getConfig().getAppId().equals(AppTypes.Orientation.WHIPLR.getCode())) {
            partnerAdapter = new GeneralEnumeratorAdapter(partner, inflater, newMe.getRelationships(), 3, null);
            ArrayList<GeneralEnumerator> genders = ConfigManager.getInstance().getEnumValues(activity, "gender");
            ArrayList<GeneralEnumerator> filterGender = ConfigManager.getInstance().getEnumValues(activity, "filter_gender");
            // A null filter list becomes an empty one that the adapter can fill.
            // genderFilterWasNull lets saveProfile turn an unchanged empty list back into null.
            if (newMe.getImIntoGender() == null) {
                newMe.setImIntoGender(new ArrayList<GeneralEnumerator>());
                genderFilterWasNull = true;
            }
            filterGenderAdapter = new GeneralEnumeratorAdapter(filterGender, inflater, newMe.getImIntoGender(), 3, null);

            ArrayList<GeneralEnumerator> fetish = ConfigManager.getInstance().getEnumValues(activity, "fetish");
            ArrayList<GeneralEnumerator> experience = ConfigManager.getInstance().getEnumValues(activity, "expertise");

            genderAdapter = new GeneralEnumeratorAdapter(genders, inflater, newMe.getGender(), 1, selectionListener);

            interestsAdapter = new GeneralEnumeratorAdapter(fetish, inflater, newMe.getInterests(), 3, null);
            experienceAdapter = new GeneralEnumeratorAdapter(experience, inflater, newMe.getExperience(), 2, selectionListener);
        } else {
            ArrayList<GeneralEnumerator> hair = ConfigManager.getInstance().getEnumValues(activity, "hair");
            ArrayList<GeneralEnumerator> bodyHAir = ConfigManager.getInstance().getEnumValues(activity, "body_hair");
            ArrayList<GeneralEnumerator> etnicity = ConfigManager.getInstance().getEnumValues(activity, "etnicity");
            ArrayList<GeneralEnumerator> trib = ConfigManager.getInstance().getEnumValues(activity, "trib");
            ArrayList<GeneralEnumerator> hiv = ConfigManager.getInstance().getEnumValues(activity, "hiv");

            hairAdapter = new GeneralEnumeratorAdapter(hair, inflater, newMe.getHair(), 2, selectionListener);
            bodyHairAdapter = new GeneralEnumeratorAdapter(bodyHAir, inflater, newMe.getBodyHair(), 2, selectionListener);
            ethnicityAdapter = new GeneralEnumeratorAdapter(etnicity, inflater, newMe.getEtnicity(), 2, selectionListener);
            tribAdapter = new GeneralEnumeratorAdapter(trib, inflater, newMe.getTribs(), 2, selectionListener);
            hivAdapter = new GeneralEnumeratorAdapter(hiv, inflater, newMe.getHiv(), 2, selectionListener);

            // Non-WHIPLR partner list. Its click opens RelationSelectFragment over the root view
            // with newMe in the arguments, and canOpen reads the person picked there when back is
            // pressed.
            partnerAdapter = new PartnerListAdapter(partner, newMe, inflater, 2, new PartnerListAdapter.OnPartnerClickListener() {
                @Override
                public void onPartnerClick() {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("newMe", newMe);
                    RelationSelectFragment partnerFragment = new RelationSelectFragment();
                    partnerFragment.setArguments(bundle);
                    addChildFragment(partnerFragment, R.anim.slide_in_from_bottom, R.id.root_view);
                }
            });
        }
    }

    /**
     * Draws the profile picture, masked, into uploadYourImage. measure(0, 0) gives the view a
     * measured size before layout, so the default avatar width is usable. With a picture URL, an
     * image URL sized to the view width is requested through Volley's ImageLoader. Without a URL,
     * the default avatar for newMe's gender code is drawn at once.
     */
    private void loadProfileImage() {
        uploadYourImage.measure(0, 0);
        String imageUrl = newMe.getProfilePicture();
        if (imageUrl != null && !imageUrl.isEmpty()) {
            String bigImageUrl = ImageUtils.buildImageUrl(imageUrl, AppUtils.getViewWidth(uploadYourImage), 0, AppTypes.MaskType.NO_MASK, 0, 70);
            VolleySingleton.getInstance(activity).getImageLoader().get(bigImageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                    // Volley's loader can answer first without a bitmap while the fetch runs. That
                    // case shows the progress bar and a blank image, and the later answer with a
                    // bitmap hides the bar again.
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
                    // A failed fetch falls back to the default avatar for the gender code, at the
                    // measured width.
                    setProfileBitmap(AppUtils
                            .getDefaultAvatar(AppUtils
                                            .getAppContext(),
                                    uploadYourImage.getMeasuredWidth(),
                                    newMe.getGender().getCode()));
                }
            }, AppUtils.getViewWidth(uploadYourImage), AppUtils.getViewHeight(uploadYourImage), ImageView.ScaleType.FIT_XY);
        }
        else {
            setProfileBitmap(
                    AppUtils.getDefaultAvatar(AppUtils.getAppContext(),
                            uploadYourImage.getMeasuredWidth(),
                            newMe.getGender().getCode()));
        }
    }

    private void setProfileBitmap(Bitmap bitmap) {
        ImageUtils.displayMaskedImage(activity, uploadYourImage, bitmap, R.drawable.mask_android, AppUtils.getViewWidth(uploadYourImage));
    }

    /**
     * Initializes the inline birth date picker at the stored date, or at today's day and month
     * eighteen years back when there is none. Each change only relabels the row through
     * setBirthDate; newMe's date itself is set by validateBirthDate on the dialog path. Blocking
     * descendant focus keeps the picker's text fields from taking focus and opening the keyboard.
     */
    private void setupDatePicker(boolean usePlaceholder) {
        int dpYear;
        int dpMonth;
        int dpDay;
        if (!usePlaceholder) {
            dpYear = newMe.getBirthdate().get(Calendar.YEAR);
            dpMonth = newMe.getBirthdate().get(Calendar.MONTH);
            dpDay = newMe.getBirthdate().get(Calendar.DAY_OF_MONTH);
        } else {
            Calendar today = Calendar.getInstance();
            dpYear = today.get(Calendar.YEAR) - 18;
            dpMonth = today.get(Calendar.MONTH);
            dpDay = today.get(Calendar.DAY_OF_MONTH);
        }
        dateOfBirthPicker.init(dpYear, dpMonth, dpDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                Calendar selectedDate = Calendar.getInstance();
                selectedDate.set(year, monthOfYear, dayOfMonth);
                setBirthDate(selectedDate);
            }
        });
        dateOfBirthPicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Shows each stored value in its row. A set value hides the placeholder label and fills the
     * read-only row; an unset one leaves the placeholder. Text fields also keep the value in their
     * hidden EditText, so openEditor can show it for editing.
     */
    private void populateFields() {
        if (newMe.getUsername() != null) {
            nickNameSelectedValue.setText(newMe.getUsername());
            nickName.setVisibility(View.INVISIBLE);
            nickNameSelectedWrap.setVisibility(View.VISIBLE);
            nickName.setText(newMe.getUsername());
        }
        if (ConfigManager.getInstance().getConfig().getAppId().equals(AppTypes.Orientation.WHIPLR.getCode())) {
            // Under WHIPLR, a null gender filter means the profile uses the percentage instead. A
            // stored percentage (not -1) is shown as chosen. Otherwise the bar sits at 100 for
            // gender code 1 and at 0 for any other code, the label reads 100% either way through
            // invertProgress, and the row keeps its placeholder.
            if (newMe.getImIntoGender() == null) {
                if (newMe.getImInto() != -1) {
                    seekBar.setProgress(newMe.getImInto());
                    updateImIntoValues(newMe.getImInto(), true);
                    seekBarChanged = true;
                } else {
                    int progress = newMe.getGender().getCode() == 1 ? 100 : 0;
                    seekBar.setProgress(progress);
                    seekProgress.setText(invertProgress(progress) + "%");
                    updateImIntoValues(progress, false);
                    imIntoSelectedWrap.setVisibility(View.INVISIBLE);
                    imInto.setVisibility(View.VISIBLE);
                }
            } else {
                showSelectedList(newMe.getImIntoGender(), imInto, imIntoSelectedWrap, imIntoSelectedValue2);
            }
        }
        // With no birth date, the picker starts eighteen years back and the overlay on the
        // hide-age row stays up until validateBirthDate accepts a date.
        if (newMe.getBirthdate() != null) {
            setBirthDate(newMe.getBirthdate());
            setupDatePicker(false);
        } else {
            setupDatePicker(true);
            hideMyAgeDisabledOverlay.setVisibility(View.VISIBLE);
        }
        // The age flag is inverted on screen: the check image shows when the age is not visible,
        // so the box reads as hide my age.
        updateHideAgeBox(newMe.isAgeVisible());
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
            safeWordMaxChars.setText(String.valueOf(newMe.getSafeWord().length()) + "/" + maxSafeWordLength);
        }
        if (ConfigManager.getInstance().getConfig().getAppId().equals(AppTypes.Orientation.WHIPLR.getCode())) {
            showSelectedEnumerator(newMe.getGender(), iAmA, iAmASelectedWrap, iAmASelectedValue);
            showSelectedList(newMe.getInterests(), interestsTextView, interestsSelectedWrap, interestsSelectedValue);
            showSelectedEnumerator(newMe.getExperience(), experienceTextView, experienceSelectedWrap, experienceSelectedValue);
            showSelectedList(newMe.getRelationships(), partnerTextView, partnerSelectedWrap, partnerSelectedValue);
            updateGiftsField();
        } else {
            showSelectedEnumerator(newMe.getHair(), iAmA, iAmASelectedWrap, iAmASelectedValue);
            showSelectedEnumerator(newMe.getEtnicity(), ethnicityTextView, ethnicitySelectedWrap, ethnicitySelectedValue);
            showSelectedEnumerator(newMe.getBodyHair(), experienceTextView, experienceSelectedWrap, experienceSelectedValue);
            showSelectedList(newMe.getTribs(), tribTextView, tribSelectedWrap, tribSelectedValue);
            showSelectedEnumerator(newMe.getHiv(), hivTextView, hivSelectedWrap, hivSelectedValue);
            updatePartnerField();
            updateHasKidsBox(newMe.isHasChildren());
            if ((newMe.getOccupation() != null) && (!newMe.getOccupation().isEmpty())) {
                occupationSelectedValue.setText(newMe.getOccupation());
                occupation.getEditText().setVisibility(View.INVISIBLE);
                occupationSelectedWrap.setVisibility(View.VISIBLE);
                occupation.getEditText().setText(newMe.getOccupation());
            }
            if (newMe.getAddress() != null) {
                updateLocationField(newMe.getAddress());
            }
        }
        showSelectedList(newMe.getRoles(), myRoleTextView, myRoleSelectedWrap, myRoleSelectedValue);
        showSelectedEnumerator(newMe.getBodyType(), bodyTypeTextView, bodyTypeSelectedWrap, bodyTypeSelectedValue);
        showSelectedList(newMe.getHereFor(), hereForTextView, hereForSelectedWrap, hereForSelectedValue);
        if (newMe.getWeight() > 0) {
            weightTextView.setVisibility(View.INVISIBLE);
            weightSelectedWrap.setVisibility(View.VISIBLE);
            weightSelectedValue.setText(LocaleUnits.formatWeight(newMe.getWeight(), activity));
        }
        if (newMe.getHeight() > 0) {
            heightTextView.setVisibility(View.INVISIBLE);
            heightSelectedWrap.setVisibility(View.VISIBLE);
            heightSelectedValue.setText(LocaleUnits.formatHeight(newMe.getHeight(), activity));
        }
        // A stored link is matched to a network whose name it contains, ignoring case. The network
        // URL's length is then cut from the link's front to get the typed part, so a 20-character
        // URL leaves the text from index 20 on. A link shorter than the URL throws, and the catch
        // leaves the field as it was. If several names match, the last match wins.
        if ((newMe.getInstagramLink() != null) && (!newMe.getInstagramLink().isEmpty())) {
            for (SocialNetwork linkChoice : SocialNetwork.getNetworks(activity)) {
                if (newMe.getInstagramLink().toLowerCase().contains(linkChoice.getName().toLowerCase())) {
                    setSocialLink(linkChoice);
                    try {
                        socialLinkValue.setText(newMe.getInstagramLink().substring(linkChoice.getUrl().length()));
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            // Without a stored link, the first network is preselected, so collectFormData always
            // has a URL to prefix.
            socialLink = SocialNetwork.getNetworks(activity).get(0);
        }

        // Only a declined image gets the notice; a pending status shows nothing here.
        if ((newMe.getImageStatus() != AppTypes.ModerationStatus.PENDING) && (newMe.getImageStatus() == AppTypes.ModerationStatus.DECLINED)) {
            pendingApproval.setText(AppUtils.getString(activity, "image_declined"));
            pendingApproval.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null or empty list hides the read-only row and shows the placeholder label. Otherwise the
     * row shows the names joined by joinEnumerators.
     */
    private void showSelectedList(ArrayList<GeneralEnumerator> enumerators, TextView headerView, RelativeLayout selectedWrap, TextView selectedValue) {
        if ((enumerators == null) || (enumerators.isEmpty())) {
            selectedWrap.setVisibility(View.GONE);
            headerView.setVisibility(View.VISIBLE);
        } else {
            selectedWrap.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.INVISIBLE);
            selectedValue.setText(joinEnumerators(enumerators));
        }
    }

    /**
     * Joins localized names with a comma and a space between them: three items A, B and C give "A,
     * B, C". An empty list gives an empty string.
     */
    private String joinEnumerators(ArrayList<GeneralEnumerator> items) {
        StringBuilder valueStr = new StringBuilder("");
        boolean isFirst = true;
        for (GeneralEnumerator enumerator : items) {
            if (!isFirst) {
                valueStr.append(", ");
            } else {
                isFirst = false;
            }
            valueStr.append(enumerator.getLocalizedName(activity));
        }
        return valueStr.toString();
    }

    /**
     * Mirrors showSelectedList for gift ids, which need a lookup before they have names.
     */
    private void updateGiftsField() {
        if ((newMe.getPreferredGifts() == null) || (newMe.getPreferredGifts().isEmpty())) {
            perfectGiftsSelectedWrap.setVisibility(View.GONE);
            perfectGiftsTextView.setVisibility(View.VISIBLE);
        } else {
            perfectGiftsSelectedWrap.setVisibility(View.VISIBLE);
            perfectGiftsTextView.setVisibility(View.INVISIBLE);
            perfectGiftsSelectedValue.setText(joinGiftNames());
        }
    }

    /**
     * Names come from GiftsManager, and ids it does not know are skipped without leaving a stray
     * separator. For ids 1, 99 and 2 with 99 unknown, the result is the first and third names
     * joined once.
     */
    private String joinGiftNames() {
        StringBuilder valueStr = new StringBuilder("");
        boolean isFirst = true;
        for (Integer productId : newMe.getPreferredGifts()) {
            Gift gift = GiftsManager.getInstance().getGiftWithId(productId);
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

    /**
     * Only the first relation is shown. An empty list, or a first relation of type 0, counts as no
     * partner. A named partner whose status is PENDING adds a pending note beside the value.
     */
    private void updatePartnerField() {
        if ((newMe.getRelationWith() == null) || (newMe.getRelationWith().isEmpty()) || (newMe.getRelationWith().get(0).getType() == 0)) {
            partnerSelectedWrap.setVisibility(View.GONE);
            partnerTextView.setVisibility(View.VISIBLE);
        } else {
            partnerSelectedWrap.setVisibility(View.VISIBLE);
            partnerTextView.setVisibility(View.INVISIBLE);
            partnerSelectedValue.setText(buildPartnerSpan());

            TextView pendingPartner = (TextView) rootView.findViewById(R.id.partnerPending);
            pendingPartner.setVisibility(View.GONE);
            if ((newMe.getRelationWith().get(0).getUsername() != null) && (!newMe.getRelationWith().get(0).getUsername().isEmpty()) && (newMe.getRelationWith().get(0).getStatus() == RelationWith.RelationStatus.PENDING)) {
                pendingPartner.setText("(" + AppUtils.getString(activity, "pending_relationship") + ")");
                pendingPartner.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Without a username, the row shows the relation's own label. With one, the text is the
     * with-label, a space and the username, and a span with the lato_bold font covers the
     * username. For example, label "With" and user "ab" give "With ab", bold over indexes 5 to 7.
     */
    private Spannable buildPartnerSpan() {
        String partnerStr = newMe.getRelationWith().get(0).getUsername();
        SpannableString spannableValue;
        if ((partnerStr == null) || (partnerStr.isEmpty())) {
            spannableValue = new SpannableString(newMe.getRelationWith().get(0).getPartnerLabel(activity));
        } else {
            String unparsedValue = newMe.getRelationWith().get(0).getPartnerWithLabel(activity) + " " + partnerStr;
            spannableValue = new SpannableString(unparsedValue);
            CustomTypefaceSpan typeface = new CustomTypefaceSpan("", AppUtils.getTypeface(activity, R.font.lato_bold));
            spannableValue.setSpan(typeface, unparsedValue.indexOf(partnerStr), unparsedValue.indexOf(partnerStr) + partnerStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableValue;
    }

    /**
     * Code 0 counts as unset, the same as null.
     */
    private void showSelectedEnumerator(GeneralEnumerator enumerator, TextView headerView, RelativeLayout selectedWrap, TextView selectedValue) {
        if ((enumerator == null) || (enumerator.getCode() == 0)) {
            headerView.setVisibility(View.VISIBLE);
            selectedWrap.setVisibility(View.GONE);
        } else {
            headerView.setVisibility(View.INVISIBLE);
            selectedWrap.setVisibility(View.VISIBLE);
            selectedValue.setText(enumerator.getLocalizedName(activity));
        }
    }

    /**
     * Rebuilds the network list each time it opens. Mode 0 makes back and Done simply return to
     * the form, because each row applies its choice itself. Networks flagged special are left out
     * while getDekadomStatus returns FREE, and the current network gets a check mark and white
     * text.
     */
    private void populateSocialLinks() {
        listContainer.removeAllViews();
        currentEditMode = 0;
        for (final SocialNetwork link : SocialNetwork.getNetworks(activity)) {
            if (link.isSpecial() && newMe.getDekadomStatus() == MySelf.DekadomStatus.FREE) continue;
            RelativeLayout rowView = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.social_link_listview_row, null);
            TextView title = (TextView) rowView.findViewById(R.id.text);
            ImageView vImage = (ImageView) rowView.findViewById(R.id.v);
            ImageView icon = (ImageView) rowView.findViewById(R.id.socialLinkRowImage);
            title.setText(link.getName());
            icon.setImageResource(link.getIconResId());
            if ((socialLink != null) && (socialLink.getName().equals(link.getName()))) {
                vImage.setVisibility(View.VISIBLE);
                title.setTextColor(activity.getResources().getColor(R.color.white));
            }

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isTransitioning drops further taps until showMainView's slide-in ends, so a
                    // double tap cannot switch twice.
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

    /**
     * Updates the chosen network, the URL prefix shown before the typed text, and the icon. The
     * typed text itself is kept.
     */
    private void setSocialLink(SocialNetwork linkChoice) {
        socialLink = linkChoice;
        socialLinkValuePrefix.setText(linkChoice.getDomainPath());
        socialLinkImage.setImageResource(linkChoice.getIconResId());
    }

    /**
     * Two bars share a 0 to 100 range. The visible one draws the 23 dp check thumb and ignores
     * touch; the invisible one takes the drags. If the thumb bitmap fails to load, the IOException
     * is printed and the thumb gets a drawable with no bitmap.
     */
    private void setupSeekBars(View root) {
        seekBar = (SeekBar) root.findViewById(R.id.seekBar);
        invisibleSeekBar = (SeekBar) root.findViewById(R.id.invisibleSeekBar);

        Bitmap okBitmap = null;
        try {
            okBitmap = new ScaledBitmap(activity.getResources(), R.drawable.ok, AppUtils.dpToPx(23, activity)).getBitmap();
        } catch (IOException e) {
            e.printStackTrace();
        }

        seekBar.setMax(100);
        invisibleSeekBar.setMax(100);
        BitmapDrawable bmp = new BitmapDrawable(activity.getResources(), okBitmap);
        seekBar.setThumb(bmp);
        seekBar.setThumbOffset(0);

        invisibleSeekBar.setThumbOffset(0);

        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes every touch, so the visible bar moves only through
                    // setProgress calls.
                    return true;
            }
        });

        // the invisible bar takes the touches and snaps the visible bar to fixed steps
        invisibleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Snap windows at work: a raw value of 1 goes to 0, 11 to 10, and 26 to 25. A
                // value between windows, such as 60, leaves the visible bar where it was.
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
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reaching any value except 0, 50 or 100 marks the percentage as chosen. The label
                // then shows the larger share, and the value texts follow without turning the row
                // into a chosen value.
                if ((progress != 0) && (progress != 100) && (progress != 50)) {
                    seekBarChanged = true;
                }
                seekProgress.setText(invertProgress(progress) + "%");
                updateImIntoValues(progress, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Returns the larger share of the bar: 30 gives 70, 70 stays 70, and 50 stays 50.
     */
    private int invertProgress(int progress) {
        return progress > 49 ? progress : 100 - progress;
    }

    /**
     * The counter follows every edit, including the setText from populateFields, so it always
     * shows the current length.
     */
    private void setupMottoWatcher() {
        AppUtils.setMaxLength(myMottoEditText, maxMottoLength);
        myMottoEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                charsCounter.setText(String.valueOf(editable.length()));
            }
        });
    }

    /**
     * setFilters replaces the field's whole filter list with this single length filter. The
     * watcher keeps the count label in step, for example 0/35 when the field is empty.
     */
    private void setupSafeWordWatcher() {
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(maxSafeWordLength);
        mySafeWordEditText.setFilters(filters);
        mySafeWordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                safeWordMaxChars.setText(String.valueOf(editable.length()) + "/" + maxSafeWordLength);
            }
        });
    }


    /**
     * Adds the whole fragment view to the side menu's ignored views when a menu exists.
     */
    @Override
    public void showPopup() {
        if (resideMenu != null) {
            resideMenu.addIgnoredView(rootView);
        }
    }

    /**
     * Handles one back step, first match wins: a partner picker child, an open keyboard, the
     * activities screen, an activity categories child, a map search child, then an open subpage.
     * It returns true when one of these consumed the step and false when the form itself is
     * showing.
     */
    @Override
    public boolean canOpen(Class c) {
        FragmentManager fm = activity.getSupportFragmentManager();
        ActivitiesFragment activitiesFragment = (ActivitiesFragment) fm.findFragmentByTag(ActivitiesFragment.class.getName());
        RelationSelectFragment relationSelectFragment = (RelationSelectFragment) getChildFragmentManager().findFragmentByTag(RelationSelectFragment.class.getName());
        // A picked person becomes the first relation's partner with PENDING status, which needs a
        // first relation to exist already. The picker child is removed either way.
        if (relationSelectFragment != null) {
            if (relationSelectFragment.getSelectedPerson() != null) {
                newMe.getRelationWith().get(0).setUserId(newMe.getUserId());
                newMe.getRelationWith().get(0).setWithUserId(relationSelectFragment.getSelectedPerson().getUserId());
                newMe.getRelationWith().get(0).setUsername(relationSelectFragment.getSelectedPerson().getUsername());
                newMe.getRelationWith().get(0).setStatus(RelationWith.RelationStatus.PENDING);
                partnerAdapter.notifyDataSetChanged();
            }
            AppUtils.hideKeyboard(nickName);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.setCustomAnimations(0, R.anim.slide_out_to_bottom);
            ft.remove(relationSelectFragment);
            ft.commitAllowingStateLoss();
            return true;
        } else if (keyboardOpen) {
            AppUtils.hideKeyboard(nickName);
            return true;
        } else if (activitiesFragment != null) {
            if (!activitiesFragment.sectionScreen.handleBack()) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(0, R.anim.slide_out_to_right);
                ft.remove(activitiesFragment);
                ft.commitAllowingStateLoss();
                newMe.setActivities(Activity.copyAll(GlobalData.getInstance().getMySelf().getActivities()));
                updateActivitiesIcons();
            }
            return true;
        } else if (removeChildFragmentByClass(ActivityCategoriesFragment.class, R.anim.slide_out_to_right)) {
            newMe.setActivities(Activity.copyAll(GlobalData.getInstance().getMySelf().getActivities()));
            updateActivitiesIcons();
            return true;
        } else if (removeChildFragmentByClass(MapSearchFragment.class, R.anim.slide_out_to_right)) {
            return true;
        } else if (viewSwitcher.getDisplayedChild() != 0) {
            if (surveyFragment != null) {
                if (!surveyFragment.handleBackPressed()) {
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
    /**
     * Returns to child 0 with a slide from the left, restores the header title and Done, and swaps
     * the back arrow for the menu button unless the screen was opened from the profile. The
     * listener set on the in animation clears isTransitioning when the slide ends.
     */
    private void showMainView() {
        GlobalData.getGlobal().setBusy(false);
        viewSwitcher.setInAnimation(activity, R.anim.slide_in_from_left);
        viewSwitcher.setOutAnimation(activity, R.anim.slide_out_to_right);
        viewSwitcher.setDisplayedChild(0);
        headerDone.setVisibility(View.VISIBLE);
        AppUtils.enableTouchFade(headerDone);
        headerTitle.setText(AppUtils.getString(activity, "edit profile"));
        headerPlus.setVisibility(View.GONE);

        if (!fromProfile) {
            menuClickWrap.setVisibility(View.VISIBLE);
            backClickWrap.clearAnimation();
            backClickWrap.setVisibility(View.GONE);
        }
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
        if(GlobalData.getInstance().getMySelf().getSurveyVotes().isEmpty()) {
            bottomButtonTitle.setText(AppUtils.getString(activity, AppUtils.getString(activity, "kinks_questionnaire")));
        } else {
            bottomButtonTitle.setText(AppUtils.getString(activity, AppUtils.getString(activity, "edit_survey")));
        }
    }

    /**
     * Dispatches on the clicked view's id. Any click except the keyboard Done first closes the
     * inline date picker if it is open. Choice rows hide the keyboard, set currentEditMode, swap
     * the adapter and open the subpage; text rows open their editor; toggles flip newMe directly.
     */
    @Override
    public void onClick(View v) {
        if (v != keyboardDone) {
            hideDatePickerIfNeeded(v);
        }
        int id = v.getId();
        if (id == R.id.backClickWrap) {
            activity.onBackPressed();
        } else if (id == R.id.nickNameWrap) {
            hideNicknameError();
            // Opening the nickname editor hides any earlier length error.
            openEditor(nickName, nickNameSelectedWrap, null);
        } else if (id == R.id.iAmAWrap) {
            AppUtils.hideKeyboard(nickName);
            // Under WHIPLR this row edits gender (mode 1); otherwise it edits hair (mode 10). Each
            // mode has its own adapter.
            if (ConfigManager.getInstance().getConfig().getAppId().equals(AppTypes.Orientation.WHIPLR.getCode())) {
                currentEditMode = 1;
                generalListView.setAdapter(genderAdapter);
            } else {
                currentEditMode = 10;
                generalListView.setAdapter(hairAdapter);
            }
            showSubpage(AppUtils.getString(activity, "i am a1"), generalListView, true);
        } else if (id == R.id.bodyTypeWrap) {
            AppUtils.hideKeyboard(nickName);
            currentEditMode = 7;
            generalListView.setAdapter(bodyTypeAdapter);
            showSubpage(AppUtils.getString(activity, "body_type"), generalListView, true);
        } else if (id == R.id.myMottoWrap) {
            openEditor(myMottoEditText, myMottoSelectedWrap, null);
        } else if (id == R.id.occupationWrap) {
            openEditor(occupation.getEditText(), occupationSelectedWrap, null);
        } else if (id == R.id.occupationSelectedWrap) {
            openEditor(occupation.getEditText(), occupationSelectedWrap, null);
        } else if (id == R.id.ImintoWrap) {
            AppUtils.hideKeyboard(nickName);
            // Under WHIPLR the row opens the multi-choice gender filter, with a snapshot for undo.
            // Otherwise it opens the percentage page and remembers the bar's progress for undo.
            if (ConfigManager.getInstance().getConfig().getAppId().equals(AppTypes.Orientation.WHIPLR.getCode())) {
                currentEditMode = 13;
                selectedEnumerators = GeneralEnumerator.cloneList(newMe.getImIntoGender());
                generalListView.setAdapter(filterGenderAdapter);
                showSubpage(AppUtils.getString(activity, "im_into"), generalListView, false);
            } else {
                savedProgress = seekBar.getProgress();
                currentEditMode = 8;
                showSubpage(AppUtils.getString(activity, "im_into"), imIntoView, false);
            }
        } else if (id == R.id.mySafeWordWrap) {
            openEditor(mySafeWordEditText, mySafeWordSelectedWrap, mySafeWordImage);
        } else if (id == R.id.dateOfBirthWrap) {
            AppUtils.hideKeyboard(nickName);
            showBirthDatePicker();
        } else if (id == R.id.myMottoSelectedWrap) {
            openEditor(myMottoEditText, myMottoSelectedWrap, null);
        } else if (id == R.id.hideMyAgeWrap) {
            AppUtils.hideKeyboard(nickName);
            // Toggles are written to newMe at once; no subpage and no undo are involved.
            newMe.setAgeVisible(!newMe.isAgeVisible());
            updateHideAgeBox(newMe.isAgeVisible());
        } else if (id == R.id.hasKidsWrap) {
            AppUtils.hideKeyboard(nickName);
            newMe.setHasChildren(!newMe.isHasChildren());
            updateHasKidsBox(newMe.isHasChildren());
        } else if (id == R.id.meElsewhereWrap) {
            // When an address is stored but there are no coordinates yet, the address is geocoded
            // first so the map can open on it. Otherwise the current coordinates, or none, are
            // used.
            if ((newMe.getAddress() == null) || (newMe.getAddress().isEmpty()) || (gpsLocation != null)) {
                openLocationPicker();
            } else {
                gpsLocation = AppUtils.getLocationFromAddress(activity, newMe.getAddress());
                openLocationPicker();
            }
        } else if (id == R.id.interestsWrap) {
            AppUtils.hideKeyboard(nickName);
            currentEditMode = 3;
            selectedEnumerators = GeneralEnumerator.cloneList(newMe.getInterests());
            generalListView.setAdapter(interestsAdapter);
            showSubpage(AppUtils.getString(activity, "fetishes"), generalListView, false);
        } else if (id == R.id.myRoleWrap) {
            AppUtils.hideKeyboard(nickName);
            currentEditMode = 2;
            selectedEnumerators = GeneralEnumerator.cloneList(newMe.getRoles());
            generalListView.setAdapter(myRoleAdapter);
            showSubpage(AppUtils.getString(activity, "my role"), generalListView, false);
        } else if (id == R.id.ethnicityWrap) {
            AppUtils.hideKeyboard(nickName);
            currentEditMode = 11;
            generalListView.setAdapter(ethnicityAdapter);
            showSubpage(AppUtils.getString(activity, "my etnicity"), generalListView, true);
        } else if (id == R.id.tribWrap) {
            AppUtils.hideKeyboard(nickName);
            currentEditMode = 14;
            generalListView.setAdapter(tribAdapter);
            showSubpage(AppUtils.getString(activity, "trib"), generalListView, true);
        } else if (id == R.id.hivWrap) {
            AppUtils.hideKeyboard(nickName);
            currentEditMode = 15;
            generalListView.setAdapter(hivAdapter);
            showSubpage(AppUtils.getString(activity, "hiv"), generalListView, true);
        } else if (id == R.id.hereForWrap) {
            AppUtils.hideKeyboard(nickName);
            currentEditMode = 4;
            selectedEnumerators = GeneralEnumerator.cloneList(newMe.getHereFor());
            generalListView.setAdapter(hereForAdapter);
            showSubpage(AppUtils.getString(activity, "looking_for"), generalListView, false);
        } else if (id == R.id.experienceWrap) {
            AppUtils.hideKeyboard(nickName);
            if (ConfigManager.getInstance().getConfig().getAppId().equals(AppTypes.Orientation.WHIPLR.getCode())) {
                currentEditMode = 5;
                generalListView.setAdapter(experienceAdapter);
                showSubpage(AppUtils.getString(activity, "expertise"), generalListView, true);
            } else {
                currentEditMode = 9;
                generalListView.setAdapter(bodyHairAdapter);
                showSubpage(AppUtils.getString(activity, "body_hair2"), generalListView, false);
            }
        } else if (id == R.id.partnerWrap) {
            AppUtils.hideKeyboard(nickName);
            currentEditMode = 6;
            selectedEnumerators = GeneralEnumerator.cloneList(newMe.getRelationships());
            originalPartners = RelationWith.copyList(newMe.getRelationWith());
            generalListView.setAdapter(partnerAdapter);
            showSubpage(AppUtils.getString(activity, "my_partner"), generalListView, false);
        } else if (id == R.id.weightImage || id == R.id.weightWrap) {
            AppUtils.hideKeyboard(nickName);
            showWeightPicker();
        } else if (id == R.id.heightImage || id == R.id.heightWrap) {
            AppUtils.hideKeyboard(nickName);
            showHeightPicker();
        }else if(id == R.id.upload_your_image
                || id == R.id.edit_image
                || id == R.id.addPhotosText) {
            // Request code 5. For this code, onActivityResult reloads the photos from the global
            // profile.
            startActivityForResult(new Intent(activity, AddPhotosTabbedActivity.class), 5);
        } else if (id == R.id.info_overlay_button) {
            activity.hideOverlay(true);
        } else if(id == R.id.imIntoClear){
            // Clearing returns the percentage row to its placeholder and goes back to the form.
            resetImInto();
        }else if (id == R.id.headerDone) {
            // While a survey is open, Done submits the survey instead of the profile. RESULT_OK
            // makes the caller refresh.
            if (surveyFragment != null) {
                activity.setResult(android.app.Activity.RESULT_OK);
                surveyFragment.saveSurvey();
                return;
            }else
            {
                // Done first closes an open keyboard. On a subpage it applies the choice. On the
                // form it saves only when something changed: newMe.matches against the global
                // profile, together with wasPicChanged, decides, so an unchanged form leaves
                // without a server call.
                AppUtils.hideKeyboard(nickName);
                if (keyboardOpen) {
                    AppUtils.hideKeyboard(nickName);
                } else if (viewSwitcher.getDisplayedChild() != 0) {
                    onSubpageDone();
                } else {
                    collectFormData();
                    if (newMe.matches(GlobalData.getInstance().getMySelf()) && !wasPicChanged) {
                        if (!(activity instanceof MainActivity)) {
                            activity.onBackPressed();
                        } else {
                            ((MainActivity) activity).handleFragmentExit(new ProfilePagerFragment(), -1, null, false);
                        }
                    } else {
                        saveProfile();
                    }
                }
            }
        } else if (id == R.id.keyboardDone) {

            AppUtils.hideKeyboard(nickName);
        }
        else if (id == R.id.menuClickWrap) {
            AppUtils.hideKeyboard(nickName);
            collectFormData();

            // The menu button works like Done. An unchanged form just opens the side menu. A
            // changed one is saved, and onProfileSaved then leaves the screen unless stayOnSave is
            // set.
            if (newMe.matches(GlobalData.getInstance().getMySelf()) && !wasPicChanged) {
                if (resideMenu != null) {
                    resideMenu.openMenu(0);
                }
            } else {
                menuSaveRequested = true;
                saveProfile();

            }
        } else if (id == R.id.socialLinkImageWrapper) {
            AppUtils.hideKeyboard(nickName);
            // The list is rebuilt before the page opens, so the check mark always reflects the
            // current network.
            populateSocialLinks();
            showSubpage(AppUtils.getString(activity, "add_instagram_label"), listScrollView, true);
        } else if (id == R.id.socialLinkValueWrapper) {
            socialLinkValue.requestFocus();
            AppUtils.showKeyboard(socialLinkValue);
        } else if (id == R.id.perfectGiftsWrap) {
            // Request code 12. onActivityResult applies only a RESULT_OK answer for it.
            startActivityForResult(new Intent(getContext(), GiftsChooseActivity.class), 12);
        }
    }

    /**
     * Opens MapSearchFragment as a child over the root view, starting at gpsLocation and the
     * stored address when they are known. Each callback writes the result into gpsLocation and
     * newMe's address, refreshes the row and removes the map fragment. Clearing sets the address
     * to null and the row back to its placeholder.
     */
    private void openLocationPicker() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("fromEditProfile", true);
        if (gpsLocation != null) {
            bundle.putParcelable("location", new LatLng(gpsLocation.getLatitude(), gpsLocation.getLongitude()));
        }
        if ((newMe.getAddress() != null) && (!newMe.getAddress().isEmpty())) {
            bundle.putString("fullAddressStr", newMe.getAddress());
        }
        MapSearchFragment locationFragment = new MapSearchFragment();
        locationFragment.setArguments(bundle);
        addChildFragment(locationFragment, R.anim.slide_in_from_right, R.id.root_view);
        locationFragment.setListener(new MapSearchFragment.MapSearchListener() {
            @Override
            public void onAddressSelected(GPS gps, String address) {
                gpsLocation = gps;
                searchEditText.setText(address);
                newMe.setAddress(address);
                updateLocationField(address);
                removeChildFragmentByClass(MapSearchFragment.class, R.anim.slide_out_to_right);
            }

            @Override
            public void onCitySelected(GPS gps, String string) {
                gpsLocation = gps;
                meElsewhereSelectedValue.setText(string);
                newMe.setAddress(string);
                updateLocationField(string);

                removeChildFragmentByClass(MapSearchFragment.class, R.anim.slide_out_to_right);
            }

            @Override
            public void onClearRequested() {
                gpsLocation = null;
                newMe.setAddress((String) null);
                meElsewhereSelectedValue.setText("");
                updateLocationField("");
                removeChildFragmentByClass(MapSearchFragment.class, R.anim.slide_out_to_right);
            }
        });
    }



    /**
     * A weight of 0 means cleared and shows the placeholder. Any other value is formatted by
     * LocaleUnits for the row.
     */
    private void applyWeight() {
        newMe.setWeight((double) pickedWeight);
        newMe.setWeight((double) pickedWeight);
        if (pickedWeight != 0) {
            weightTextView.setVisibility(View.INVISIBLE);
            weightSelectedWrap.setVisibility(View.VISIBLE);
            weightSelectedValue.setText(LocaleUnits.formatWeight(newMe.getWeight(), activity));
        } else {
            weightTextView.setVisibility(View.VISIBLE);
            weightSelectedWrap.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Converts the picker pair through saveHeight, then shows the formatted height, or the
     * placeholder when the height is 0.
     */
    private void applyHeight() {
        saveHeight();
        if (newMe.getHeight() != 0) {
            heightTextView.setVisibility(View.INVISIBLE);
            heightSelectedWrap.setVisibility(View.VISIBLE);
            heightSelectedValue.setText(LocaleUnits.formatHeight(newMe.getHeight(), activity));
        } else {
            heightTextView.setVisibility(View.VISIBLE);
            heightSelectedWrap.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Checks the date from the dialog picker and stores it in newMe only when it is valid.
     * newBirth keeps the current time of day, so only its date fields differ from now.
     */
    private void validateBirthDate(DatePicker dp) {
        Calendar now = Calendar.getInstance();
        Calendar newBirth = Calendar.getInstance();
        newBirth.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
        // A future date is reverted silently. An age under 18 is reverted with a popup. Both paths
        // restore newMe's birth date when one is set.
        if (newBirth.getTimeInMillis() > now.getTimeInMillis()) {
            // updateDate moves the dialog's picker back to the stored date. Without a stored date,
            // the picker simply keeps the rejected value.
            if (newMe.getBirthdate() != null) dp.updateDate(newMe.getBirthdate().get(Calendar.YEAR), newMe.getBirthdate().get(Calendar.MONTH), newMe.getBirthdate().get(Calendar.DAY_OF_MONTH));
        } else if (AppUtils.getYearsSince(newBirth.getTime()) < 18) {
            if (newMe.getBirthdate() != null) dp.updateDate(newMe.getBirthdate().get(Calendar.YEAR), newMe.getBirthdate().get(Calendar.MONTH), newMe.getBirthdate().get(Calendar.DAY_OF_MONTH));
            activity.showTextOverlay(AppUtils.getString(activity, "age pop up"), AppUtils.getString(activity, "ok23"), null, true, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.hideOverlay(true);
                }
            });
        } else {
            // Valid dates are written as a short month name, a two-digit day and a four-digit
            // year. The hide-age overlay goes away and newMe takes the date.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
            if (dateOfBirthSelectedWrap.getVisibility() != View.VISIBLE) {
                dateOfBirthSelectedWrap.setVisibility(View.VISIBLE);
                dateOfBirth.setVisibility(View.INVISIBLE);
            }
            dateOfBirthSelectedValue.setText(dateFormat.format(newBirth.getTime()));
            newMe.setBirthdate(newBirth);
            hideMyAgeDisabledOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Undoes the current subpage where a snapshot exists. Multi-choice lists are refilled from
     * selectedEnumerators, the percentage from savedProgress, and partners from originalPartners.
     * Single-choice modes not listed keep whatever the adapter set. Every path ends on the main
     * form.
     */
    private void onBackFromSubpage() {

        if (currentEditMode == 0) {
            showMainView();
        } else {

            if (currentEditMode == 3) {
                newMe.getInterests().clear();
                newMe.getInterests().addAll(selectedEnumerators);
            } else if (currentEditMode == 2) {
                newMe.getRoles().clear();
                newMe.getRoles().addAll(selectedEnumerators);
            } else if (currentEditMode == 1) {
                showSelectedEnumerator(newMe.getGender(), iAmA, iAmASelectedWrap, iAmASelectedValue);
                // Gender is a single choice and stays as picked. The bar follows it only when no
                // percentage was chosen yet: gender code 1 sets the invisible bar to 100, which
                // snaps the visible one to 100.
                if (!seekBarChanged) {
                    int progress = newMe.getGender().getCode() == 1 ? 100 : 0;
                    invisibleSeekBar.setProgress(progress);
                    imIntoSelectedWrap.setVisibility(View.INVISIBLE);
                    imInto.setVisibility(View.VISIBLE);
                } else if (newMe.getImInto() != -1) {
                    updateImIntoValues(newMe.getImInto(), false);
                }
            } else if (currentEditMode == 4) {
                newMe.getHereFor().clear();
                newMe.getHereFor().addAll(selectedEnumerators);
            } else if (currentEditMode == 8) {
                newMe.setImInto(savedProgress);
                seekBar.setProgress(savedProgress);
            } else if (currentEditMode == 13) {
                newMe.getImIntoGender().clear();
                newMe.getImIntoGender().addAll(selectedEnumerators);
            } else if (currentEditMode == 6) {
                newMe.getRelationships().clear();
                newMe.getRelationships().addAll(selectedEnumerators);
                // A null relation list stays null. Otherwise the original entries come back, or
                // the list becomes null when no copy was taken. RESULT_OK is set for the host
                // activity in both cases.
                if (newMe.getRelationWith() != null) {
                    if (originalPartners != null) {
                        newMe.getRelationWith().clear();
                        newMe.getRelationWith().addAll(originalPartners);
                    } else {
                        newMe.setRelationWith((ArrayList<RelationWith>) null);
                    }
                }
                activity.setResult(android.app.Activity.RESULT_OK);
            }

            showMainView();
        }
    }

    /**
     * Applies the subpage: lists are sorted by code and shown, single values are shown, the
     * percentage is stored from the bar, and partner changes are sent to the server. Adapters
     * built with a selection listener land here right after a pick.
     */
    private void onSubpageDone() {
        if (currentEditMode == 0) {
            showMainView();
        } else {

            if (currentEditMode == 3) {
                GeneralEnumerator.sortByCode(newMe.getInterests());
                showSelectedList(newMe.getInterests(), interestsTextView, interestsSelectedWrap, interestsSelectedValue);
            } else if (currentEditMode == 2) {
                GeneralEnumerator.sortByCode(newMe.getRoles());
                showSelectedList(newMe.getRoles(), myRoleTextView, myRoleSelectedWrap, myRoleSelectedValue);
            } else if (currentEditMode == 1) {
                showSelectedEnumerator(newMe.getGender(), iAmA, iAmASelectedWrap, iAmASelectedValue);
                if (!seekBarChanged) {
                    int progress = newMe.getGender().getCode() == 1 ? 100 : 0;
                    invisibleSeekBar.setProgress(progress);
                    imIntoSelectedWrap.setVisibility(View.INVISIBLE);
                    imInto.setVisibility(View.VISIBLE);
                } else if (newMe.getImInto() != -1) {

                    updateImIntoValues(newMe.getImInto(), false);
                }
            } else if (currentEditMode == 4) {
                GeneralEnumerator.sortByCode(newMe.getHereFor());
                showSelectedList(newMe.getHereFor(), hereForTextView, hereForSelectedWrap, hereForSelectedValue);
            } else if (currentEditMode == 5) {
                showSelectedEnumerator(newMe.getExperience(), experienceTextView, experienceSelectedWrap, experienceSelectedValue);
            } else if (currentEditMode == 6) {
                // Under WHIPLR, partners are plain enumerators. Otherwise the relation change goes
                // straight to the server through updateStatus.
                if(ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR) {
                    showSelectedList(newMe.getRelationships(), partnerTextView, partnerSelectedWrap, partnerSelectedValue);
                } else {
                    if((newMe.getRelationWith().isEmpty() && originalPartners != null)) {
                        // An emptied list clears the status with type 0 and an empty partner id.
                        // The global list is cleared only when the call completes, and a failure
                        // shows the network error popup.
                        ApiClient.getInstance().updateStatus(activity, 0, "", new ApiClient.ReloadCallback() {
                            @Override
                            public void onComplete() {
                                GlobalData.getInstance().getMySelf().getRelationWith().clear();
                                updatePartnerField();
                            }
                            @Override
                            public void onError(int error) {
                                activity.showNetworkErrorPopup();
                            }
                        });
                    } else if (!newMe.getRelationWith().isEmpty() && (originalPartners == null || originalPartners.isEmpty() || !newMe.getRelationWith().get(0).equals(originalPartners.get(0)))){
                        // A non-empty list whose first entry is new, or differs from the first
                        // original, sends that entry's type and partner id. On completion the
                        // global profile takes newMe's list and the row is redrawn.
                        ApiClient.getInstance().updateStatus(activity, newMe.getRelationWith().get(0).getType(), newMe.getRelationWith().get(0).getWithUserId(), new ApiClient.ReloadCallback() {
                            @Override
                            public void onComplete() {
                                GlobalData.getInstance().getMySelf().setRelationWith(newMe.getRelationWith());
                                updatePartnerField();
                            }
                            @Override
                            public void onError(int error) {
                                activity.showNetworkErrorPopup();
                            }
                        });
                    }
                    activity.setResult(android.app.Activity.RESULT_OK);
                }
            } else if (currentEditMode == 7) {
                showSelectedEnumerator(newMe.getBodyType(), bodyTypeTextView, bodyTypeSelectedWrap, bodyTypeSelectedValue);
            } else if (currentEditMode == 8) {
                // The percentage becomes part of newMe here, and its row switches from placeholder
                // to chosen value.
                newMe.setImInto(seekBar.getProgress());
                updateImIntoValues(seekBar.getProgress(), true);
            } else if (currentEditMode == 10) {
                showSelectedEnumerator(newMe.getHair(), iAmA, iAmASelectedWrap, iAmASelectedValue);
            } else if (currentEditMode == 9) {
                showSelectedEnumerator(newMe.getBodyHair(), experienceTextView, experienceSelectedWrap, experienceSelectedValue);
            } else if (currentEditMode == 11) {
                showSelectedEnumerator(newMe.getEtnicity(), ethnicityTextView, ethnicitySelectedWrap, ethnicitySelectedValue);
            } else if (currentEditMode == 14) {
                showSelectedList(newMe.getTribs(), tribTextView, tribSelectedWrap, tribSelectedValue);
            } else if (currentEditMode == 15) {
                showSelectedEnumerator(newMe.getHiv(), hivTextView, hivSelectedWrap, hivSelectedValue);
            } else if (currentEditMode == 13) {
                // The filter result shows as a joined list in the second value text, so the
                // percentage text is hidden.
                imIntoSelectedValue2.setVisibility(View.GONE);
                GeneralEnumerator.sortByCode(newMe.getImIntoGender());
                showSelectedList(newMe.getImIntoGender(), imInto, imIntoSelectedWrap, imIntoSelectedValue3);
            }
            showMainView();
        }
    }

    /**
     * Swaps the inline picker with the calendar icon and the white frame with the plain field
     * background. bringToFront keeps the open picker above the rows that follow it.
     */
    private void toggleDatePicker() {
        if (dateOfBirthPicker.getVisibility() == View.GONE) {
            dateOfBirthImage.setVisibility(View.GONE);
            dateOfBirthPicker.setVisibility(View.VISIBLE);
            AppUtils.setBackgroundKeepPadding(dateOfBirthWrap, R.drawable.white_frame);
            dateOfBirthWrap.bringToFront();
        } else {
            dateOfBirthPicker.setVisibility(View.GONE);
            dateOfBirthImage.setVisibility(View.VISIBLE);
            AppUtils.setBackgroundKeepPadding(dateOfBirthWrap, R.drawable.field_1);
        }
    }

    /**
     * Both values zero means no height. In the UK region the pair is metres and centimetres: 2 and
     * 5 give 205. Elsewhere it is feet times 30.48 plus inches times 2.54: 6 and 0 give 182.88.
     */
    private void saveHeight() {
        if ((heightFeet == 0) && (heightInches == 0)) {
            newMe.setHeight(0);
        } else {
            double value = 0;
            if (LocaleUnits.getRegion(activity) == AppTypes.Region.UK) {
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

    /**
     * Unlike the age box, this check shows when the flag is true.
     */
    private void updateHasKidsBox(boolean isChecked) {
        if (isChecked) {
            hasKidsSelectBox.setVisibility(View.VISIBLE);
        } else {
            hasKidsSelectBox.setVisibility(View.GONE);
        }
    }

    /**
     * Only relabels the row in the short month, day, year format; newMe is not changed here.
     */
    private void setBirthDate(Calendar date) {
        dateOfBirthSelectedWrap.setVisibility(View.VISIBLE);
        dateOfBirth.setVisibility(View.INVISIBLE);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
        dateOfBirthSelectedValue.setText(dateFormat.format(date.getTime()));
    }

    /**
     * Shows the larger share of the bar and which side it falls on, with reverse = 100 - progress.
     * Progress 25 shows 75% with into_man; progress 90 shows 90% with into_woman. At 50 the tie
     * goes to into_man only when the gender code is 2, and to into_woman otherwise. The form row
     * and the page labels get the same texts; setValueVisible also turns the row from placeholder
     * to chosen value.
     */
    private void updateImIntoValues(int progress, boolean setValueVisible) {
        int reverse = 100 - progress;
        if ((reverse > progress) || ((newMe.getGender() != null) && (newMe.getGender().getCode() == 2) && (reverse == progress))) {
            imIntoSelectedValue2.setText(reverse + "%");
            imIntoSelectedValue3.setText(AppUtils.getString(activity, "into_man"));
            imIntoViewText2.setText(reverse + "%");
            imIntoViewText3.setText(AppUtils.getString(activity, "into_man"));

        } else {
            imIntoSelectedValue2.setText(progress + "%");
            imIntoSelectedValue3.setText(AppUtils.getString(activity, "into_woman"));
            imIntoViewText2.setText(progress + "%");
            imIntoViewText3.setText(AppUtils.getString(activity, "into_woman"));
        }
        if (setValueVisible) {
            imIntoSelectedWrap.setVisibility(View.VISIBLE);
            imInto.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Copies the text fields into newMe right before a compare or save. Motto and occupation are
     * trimmed; nickname and safe word are not. Empty social text clears the link; otherwise the
     * network URL is put in front.
     */
    private void collectFormData() {
        newMe.setUsername(nickName.getText().toString());
        newMe.setSafeWord(mySafeWordEditText.getText().toString());
        newMe.setMotto(myMottoEditText.getText().toString().trim());
        if (occupation != null) {
            newMe.setOccupation(occupation.getEditText().getText().toString().trim());
        }
        if (!socialLinkValue.getText().toString().isEmpty()) {
            newMe.setInstagramLink(socialLink.getUrl() + socialLinkValue.getText().toString());
        } else {
            newMe.setInstagramLink("");
        }
        // The percentage is stored only while the placeholder label is hidden, that is, once a
        // value was chosen; otherwise -1 goes in.
        if (imInto.getVisibility() == View.INVISIBLE) {
            newMe.setImInto(seekBar.getProgress());
        } else {
            newMe.setImInto(-1);
        }

    }

    /**
     * Saves in steps: wording check, nickname check, profile request, an image upload when needed,
     * and finally onProfileSaved. The progress overlay shows from the start, and each stop or
     * error hides it again and clears isSaving.
     */
    private void saveProfile() {
        if (!isSaving) {

            rootView.findViewById(R.id.pBarWrap).setVisibility(View.VISIBLE);
            isSaving = true;
            if (!badLangWarningShown && hasBadLanguage()) {
                activity.showTextOverlay(AppUtils.getString(activity, "bad_lang_use"), AppUtils.getString(activity, "go_back"), null, true, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.hideOverlay(true);
                    }
                });
                badLangWarningShown = true;
                saveAborted = false;
                isSaving = false;
                rootView.findViewById(R.id.pBarWrap).setVisibility(View.GONE);
            } else {
                // On the save after the warning, each field that still has a flagged word is
                // emptied in both the EditText and newMe. An emptied nickname then fails the
                // length check below, because 0 is under 3.
                if (badLangWarningShown) {
                    if (ConfigManager.getInstance().isBadWord(nickName.getText().toString().trim())) {
                        nickName.setText("");
                        newMe.setUsername("");
                    }
                    if (ConfigManager.getInstance().isBadWord(mySafeWordEditText.getText().toString().trim())) {
                        mySafeWordEditText.setText("");
                        newMe.setSafeWord("");
                    }
                    if (ConfigManager.getInstance().isBadWord(myMottoEditText.getText().toString().trim())) {
                        myMottoEditText.setText("");
                        newMe.setMotto("");
                    }
                }




                if (validateNickname()) {
                    AppUtils.hideKeyboard(nickName);
                    if (AppPreferences.getInstance().isDebug(activity)) {
                        Log.i(getClass().getName(), "Sending edit profile to server");
                    }

                    if (genderFilterWasNull && newMe.getImIntoGender().isEmpty()) {
                        newMe.setImIntoGender((ArrayList<GeneralEnumerator>) null);
                    }
                    // Marks the copy as edited and bumps the editProfile status counter when
                    // status flags exist.
                    newMe.setEdited(true);
                    if (newMe.getStatusFlags() != null) {
                        newMe.getStatusFlags().getFlags().get("editProfile").incrementCounter();
                    }

                    ApiClient.getInstance().editProfile(activity, newMe, false, new ApiClient.ProfileCallback() {
                        @Override
                        public void onError(int errorCode) {
                            isSaving = false;
                            rootView.findViewById(R.id.pBarWrap).setVisibility(View.GONE);
                            if (!stayOnSave) {

                                activity.showNetworkErrorPopup();

                            }
                            stayOnSave = false;
                        }

                        @Override
                        public void onResult(MySelf remoteProfile) {
                            // On success the temporary image files are deleted, so a later restore
                            // does not reload a picture that was already saved.
                            new File(fullImagePath).delete();
                            new File(cropImagePath).delete();

                            LorrinoAnalytics.getInstance().trackProfileUpdate();

                            if (bodyTypeChanged) {
                                AppUtils.trackEventWithAppsFlyer(activity, "bodyTypeEdited", 1.0, null);
                            }

                            // Interest analytics fire only when the saved interest codes differ
                            // from the global profile's, which still holds the pre-save values at
                            // this point.
                            if ((GlobalData.getInstance().getMySelf().getInterests() != null) && (!GeneralEnumerator.sameCodes(GlobalData.getInstance().getMySelf().getInterests(), newMe.getInterests()))) {

                                LorrinoAnalytics.getInstance().trackKinksCollection(newMe.getInterests());
                            }
                            if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR) {
                                if (GlobalData.getInstance().getMySelf().getGender().getCode() != newMe.getGender().getCode()) {
                                    LorrinoAnalytics.getInstance().trackSetGender(newMe.getGender().getCode());
                                }

                                // Shares the age in whole years, or -1 without a birth date.
                                // Gender code 1 is sent as 0, code 2 as 1, and any other code as
                                // -1.
                                LorrinoAnalytics.getInstance().shareUserInfo(newMe.getBirthdate() != null ? AppUtils.getYearsSince(newMe.getBirthdate().getTime()) : -1,
                                        ((newMe.getGender().getCode() == 1) || (newMe.getGender().getCode() == 2)) ? (newMe.getGender().getCode()) - 1 : -1,
                                        GlobalData.getInstance().getLocation());
                            }

                            // A changed picture that was not merely edited marks the image PENDING
                            // and uploads the big bitmap with its crop. When the upload completes,
                            // newMe copies the picture URLs from the global profile, and
                            // onProfileSaved runs on the UI thread. Without a picture change,
                            // onProfileSaved runs at once.
                            if (wasPicChanged) {
                                if (!wasImageEdited) {
                                    newMe.setImageStatus(AppTypes.ModerationStatus.PENDING);
                                    if (activity instanceof MainActivity) {
                                        ((MainActivity) activity).setMyProfilePendingVisibility(0);
                                    } else {
                                        activity.setResult(android.app.Activity.RESULT_OK);
                                    }

                                    ApiClient.getInstance().uploadImage(newMe.getBigBitmap(), AppTypes.ImageUsage.FullImage, null, null, newMe.getCropObject(), null, new ApiClient.ImageUploadCallback() {
                                        @Override
                                        public void onError(int errorCode) {
                                            isSaving = false;
                                            rootView.findViewById(R.id.pBarWrap).setVisibility(View.GONE);
                                            if (!stayOnSave) {
                                                activity.showNetworkErrorPopup();
                                            }
                                            stayOnSave = false;
                                        }

                                        @Override
                                        public void onComplete(String fullPicPath) {
                                            newMe.setProfilePicture(GlobalData.getInstance().getMySelf().getProfilePicture());
                                            newMe.setFullPicture(GlobalData.getInstance().getMySelf().getFullPicture());
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    onProfileSaved();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onResult(FileModel fileModel) {

                                        }
                                    }, null);
                                }
                            } else {
                                onProfileSaved();
                            }
                        }
                    }, new ApiClient.ErrorCallback() {
                        @Override
                        public void onError(int errorCode) {
                            isSaving = false;
                            rootView.findViewById(R.id.pBarWrap).setVisibility(View.GONE);
                            if (!stayOnSave) {
                                activity.showNetworkErrorPopup();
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

    /**
     * Publishes newMe as the global profile and as the first entry of the global list, adding it
     * when the list is empty. MainActivity refreshes its profile; other hosts get RESULT_OK.
     * Unless stayOnSave is set, the screen is left the same way as an unchanged Done.
     */
    private void onProfileSaved() {
        GlobalData.getInstance().setMySelf(newMe);
        if (GlobalData.getInstance().getFetisherList().size() > 0) {
            GlobalData.getInstance().getFetisherList().set(0, newMe);
        } else {
            GlobalData.getInstance().getFetisherList().add(newMe);
        }

        if (activity instanceof MainActivity) {
            ((MainActivity) activity).refreshUserProfile();
        } else {
            activity.setResult(android.app.Activity.RESULT_OK);
        }

        activity.hideOverlay(true);

        if (!stayOnSave) {
            if (!(activity instanceof MainActivity)) {
                activity.onBackPressed();
            } else {
                ((MainActivity) activity).handleFragmentExit(new ProfilePagerFragment(), -1, null, false);
            }
        } else {
            rootView.findViewById(R.id.pBarWrap).setVisibility(View.GONE);
        }
        stayOnSave = false;
    }

    /**
     * Checks the trimmed nickname, safe word and motto with ConfigManager.isBadWord, stopping at
     * the first hit.
     */
    private boolean hasBadLanguage() {
        return ConfigManager.getInstance().isBadWord(nickName.getText().toString().trim())
                || ConfigManager.getInstance().isBadWord(mySafeWordEditText.getText().toString().trim())
                || ConfigManager.getInstance().isBadWord(myMottoEditText.getText().toString().trim());

    }

    /**
     * Counts the raw nickname length, spaces included. A 2-character name fails, shows the error
     * and gets the field_3 background; 3 to 20 characters pass and hide any error.
     */
    private boolean validateNickname() {
        boolean toReturn;
        int length = nickName.getText().toString().length();
        if ((length < minNicknameLength) || (length > maxNicknameLength)) {
            showNicknameError(AppUtils.getString(activity, "nickname_error2"));
            AppUtils.setBackgroundKeepPadding(nickNameWrap, R.drawable.field_3);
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


    /**
     * Codes 5 and 12 come from the photos and gifts activities started in onClick. Code 5 runs for
     * any result code. The three in-progress image flags are cleared at the end for every request.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1 and 2 return a picked image, as file paths plus crop data. Only
        // RESULT_OK is applied.
        if ((requestCode == 1) || (requestCode == 2)) {

            if (resultCode == android.app.Activity.RESULT_OK) {

                String imagePath = data.getStringExtra("fullImagePath");
                newMe.setBigBitmap(ImageUtils.loadBitmap(imagePath));

                imagePath = data.getStringExtra("cropImagePath");
                newMe.setSmallBitmap(ImageUtils.loadBitmap(imagePath));

                ImageCropObject imageCropObject = data.getParcelableExtra("imageCropObject");
                newMe.setCropObject(imageCropObject);
                wasPicChanged = true;
                // A result while editing the current image counts as an edit unless a new upload
                // already happened. A result during a new upload counts as an upload and clears
                // the edit mark.
                if (isEditingImage && !wasNewImageUploaded) {
                    wasImageEdited = true;
                } else if (isUploadingNewImage) {
                    wasNewImageUploaded = true;
                    wasImageEdited = false;
                }
                updateProfileImage();
            }
        } else if (requestCode == 5) {
            // Picture data is read back from the global profile. Its first file, when present,
            // gives the full and profile image URLs. newMe takes the files and URLs, the cached
            // bitmaps on both profiles are dropped, and the image is reloaded from its URL.
            MySelf me = GlobalData.getInstance().getMySelf();
            if (me.findFileByIndex(0) != null) {
                me.setFullPicture(me.findFileByIndex(0).getFullImage());
                me.setProfilePicture(me.findFileByIndex(0).getProfileImage());
            }
            newMe.setFiles(GlobalData.getInstance().getMySelf().getFiles());
            newMe.setSmallBitmap((Bitmap) null);
            newMe.setBigBitmap((Bitmap) null);
            me.setSmallBitmap((Bitmap) null);
            me.setBigBitmap((Bitmap) null);
            newMe.setFullPicture(me.getFullPicture());
            newMe.setProfilePicture(me.getProfilePicture());
            loadProfileImage();
            if(activity instanceof  MainActivity) {
                ((MainActivity) activity).refreshUserProfile();
            } else {
                activity.setResult(android.app.Activity.RESULT_OK);
            }

        } else if ((requestCode == 12) && (resultCode == android.app.Activity.RESULT_OK)) {
            // The chosen gifts are read from the global profile rather than from the result
            // intent.
            newMe.setPreferredGifts(GlobalData.getInstance().getMySelf().getPreferredGifts());
            updateGiftsField();
            activity.setResult(android.app.Activity.RESULT_OK);
        }

        isEditingImage = false;
        isUploadingNewImage = false;
        isImageResultPending = false;
    }

    /**
     * Draws newMe's small bitmap masked into the image view and hides the upload prompt and its
     * alert icon.
     */
    private void updateProfileImage() {
        ImageUtils.displayMaskedBitmap(activity, uploadYourImage, newMe.getSmallBitmap(), R.drawable.mask_android, null, false);
        uploadYourImageLabel.setVisibility(View.GONE);
        uploadYourImageAlert.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
       // Detaches listeners, drops the child views and releases cachedBitmap through
       // VolleySingleton. Any exception in this teardown is ignored.
       super.onDestroy();
        try {
            clearListeners();
            ((RelativeLayout) rootView).removeAllViews();
            VolleySingleton.getInstance(activity).releaseBitmap(cachedBitmap);
        } catch (Exception e) {

        }
    }



    @Override
    public void onResult(Intent data) {

    }
    /**
     * Closes the inline picker for a null view or any view other than its own row, and only when
     * the picker is showing.
     */
    private void hideDatePickerIfNeeded(View clickedView) {
        if (((clickedView == null) || (clickedView != dateOfBirthWrap)) && (dateOfBirthPicker.getVisibility() != View.GONE)) {
            toggleDatePicker();
        }

    }

    private void setFocusHandlers() {
        setupFocusListeners();
    }

    /**
     * Registers focus handling for nickname, motto and safe word, and for occupation outside
     * WHIPLR, where that view exists.
     */
    private void setupFocusListeners() {
        setFocusHandler(nickName, nickNameWrap, nickNameSelectedWrap, nickNameSelectedValue, null);
        setFocusHandler(myMottoEditText, myMottoWrap, myMottoSelectedWrap, myMottoSelectedValue, null);
        setFocusHandler(mySafeWordEditText, mySafeWordWrap, mySafeWordSelectedWrap, mySafeWordSelectedValue, mySafeWordImage);
        if (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR) {
            setFocusHandler(occupation.getEditText(), occupationWrap, occupationSelectedWrap, occupationSelectedValue, null);
        }
    }

    /**
     * Gaining focus highlights the row with the white frame, hides its icon and brings it to the
     * front. Losing focus restores the plain field background and icon, and moves non-empty text
     * into the read-only row. Both steps are skipped while the inline date picker is visible.
     */
    private void setFocusHandler(final EditText editText, final RelativeLayout mWrap, final RelativeLayout mSelectedWrap, final TextView mSelectedValue, final ImageView mImage) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // While the inline date picker is open, the field refuses focus: its cursor is
                    // hidden and focus moves to requestFocusLayout.
                    if (dateOfBirthPicker.getVisibility() == View.VISIBLE) {
                        editText.setCursorVisible(false);
                        requestFocusLayout.requestFocus();
                    } else {
                        AppUtils.setBackgroundKeepPadding(mWrap, R.drawable.white_frame);
                        if (mImage != null) {
                            mImage.setVisibility(View.INVISIBLE);
                        }
                        mWrap.bringToFront();
                    }
                } else {
                    if (dateOfBirthPicker.getVisibility() != View.VISIBLE) {
                        // An empty field stays open in its EditText, so the placeholder hint
                        // remains visible.
                        if (!editText.getText().toString().isEmpty()) {
                            editText.setVisibility(View.INVISIBLE);
                            mSelectedWrap.setVisibility(View.VISIBLE);
                            mSelectedValue.setText(editText.getText());
                        }

                        if (mImage != null) {
                            mImage.setVisibility(View.VISIBLE);
                        }
                        AppUtils.setBackgroundKeepPadding(mWrap, R.drawable.field_1);
                    }
                }
            }
        });
    }

    /**
     * Acts only when the EditText is hidden behind its read-only row. It shows the EditText,
     * focuses it, opens the keyboard if it is closed, and puts the cursor at the end of the text.
     */
    private void openEditor(EditText editText, RelativeLayout selectedWrap, ImageView selectImage) {
        if (editText.getVisibility() != View.VISIBLE) {
            editText.setVisibility(View.VISIBLE);
            selectedWrap.setVisibility(View.GONE);
            editText.requestFocus();
            if (!keyboardOpen) {
                AppUtils.showKeyboard(editText);
            }
            editText.setSelection(editText.getText().length());
            if (selectImage != null) {
                selectImage.setVisibility(View.INVISIBLE);
            }

        }
    }

    /**
     * Shows one subpage in child 1 with the given title. When showDone is true the header Done is
     * hidden. Unless the screen was opened from the profile, the menu button turns into a back
     * arrow.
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
            AppUtils.enableTouchFade(backClickWrap);
        }
        viewSwitcher.setInAnimation(activity, R.anim.slide_in_from_right);
        viewSwitcher.setOutAnimation(activity, R.anim.slide_out_to_left);
        viewSwitcher.setDisplayedChild(1);
    }

    /**
     * Only one of the four subpage views may be visible in child 1, so all are hidden before the
     * requested one is shown.
     */
    private void hideAllSubpages() {
        generalListView.setVisibility(View.GONE);
        imIntoView.setVisibility(View.GONE);
        listScrollView.setVisibility(View.GONE);
        surveyFragmentContainer.setVisibility(View.GONE);
    }

    /**
     * Puts the bar back to the gender default and shows the placeholder, so collectFormData stores
     * -1 for the percentage.
     */
    private void resetImInto() {
        int progress = newMe.getGender().getCode() == 1 ? 100 : 0;
        seekBar.setProgress(progress);
        imIntoSelectedWrap.setVisibility(View.INVISIBLE);
        imInto.setVisibility(View.VISIBLE);
        showMainView();
    }


    @Override
    public void dismissPopup() {

    }

    @Override
    public void onDistanceUnitsChanged(AppTypes.Region region) {

    }

    /**
     * Same check as hasSurveyOpen.
     */
    public boolean isSurveyShowing() {
        return surveyFragment != null;
    }

    /**
     * Dialog with a NumberPicker whose value is the weight itself. Index i of the display array
     * shows weight i + 40, so value 75 shows the text at index 35. An existing weight is
     * preselected, truncated to whole units. Done stores the picked value, Clear stores 0, and
     * both go through applyWeight.
     */
    private void showWeightPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.weight_picker_dialog, null);
        final NumberPicker picker = (NumberPicker) dialogView.findViewById(R.id.weightPicker);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        String[] values = new String[161];
        for (int i = 0; i < values.length; i++) {
            values[i] = LocaleUnits.formatWeight(i + minWeight, activity);
        }
        picker.setMinValue(minWeight);
        picker.setMaxValue(maxWeight);
        picker.setDisplayedValues(values);
        if (newMe.getWeight() > 0) {
            picker.setValue((int) newMe.getWeight());
        }
        builder.setView(dialogView);
        builder.setTitle(AppUtils.getString(activity, "weight"));
        builder.setPositiveButton(AppUtils.getString(activity, "done_big3"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                pickedWeight = picker.getValue();

                applyWeight();
            }
        });
        builder.setNegativeButton(AppUtils.getString(activity, "clear_big"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                pickedWeight = 0;

                applyWeight();
            }
        });
        builder.show();
    }

    /**
     * Two pickers. In the UK region they are metres 1 to 2 and centimetres 0 to 99, starting at 40
     * cm; elsewhere they are feet 4 to 8 and inches 0 to 11. With no stored height, the dialog
     * therefore opens at 1 m 40 cm or at 4 ft 0 in. Done passes both values to applyHeight, and
     * Clear passes zeros.
     */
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
        if (LocaleUnits.getRegion(activity) == AppTypes.Region.UK) {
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
        // The display arrays pair each value with its unit; feet 4 to 8, for example, give 4ft
        // through 8ft.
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
        if (newMe.getHeight() > 0) {
            setHeightPickerValues(leftPicker, rightPicker);
        }
        builder.setView(dialogView);
        builder.setTitle(AppUtils.getString(activity, "height"));
        builder.setPositiveButton(AppUtils.getString(activity, "done_big3"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                heightFeet = leftPicker.getValue();
                heightInches = rightPicker.getValue();

                applyHeight();
            }
        });
        builder.setNegativeButton(AppUtils.getString(activity, "clear_big"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                heightFeet = 0;
                heightInches = 0;

                applyHeight();
            }
        });
        builder.show();
    }

    private void setHeightPickerValues(NumberPicker leftPicker, NumberPicker rightPicker) {
        double cms = newMe.getHeight();
        if (LocaleUnits.getRegion(activity) == AppTypes.Region.UK) {
            // This reverses saveHeight. 175 cm gives 1 m and 75 cm. Imperial 177.8 cm gives
            // 177.8/2.54 = 70 in, rounded once, so 5 ft and 10 in.
            leftPicker.setValue((int) (cms / 100));
            rightPicker.setValue((int) (cms % 100));
        } else {
            int inches = (int) Math.round(cms / 2.54);
            leftPicker.setValue(inches / 12);
            rightPicker.setValue(inches % 12);
        }
    }

    /**
     * Dialog version of the birth date input, opened at the stored date or eighteen years back. It
     * is built with no date-set listener: the Done button runs validateBirthDate on the dialog's
     * picker, and Cancel does nothing.
     */
    private void showBirthDatePicker() {
        int dpYear;
        int dpMonth;
        int dpDay;
        if (newMe.getBirthdate() == null) {
            Calendar today = Calendar.getInstance();
            dpYear = today.get(Calendar.YEAR) - 18;
            dpMonth = today.get(Calendar.MONTH);
            dpDay = today.get(Calendar.DAY_OF_MONTH);
        } else {
            dpYear = newMe.getBirthdate().get(Calendar.YEAR);
            dpMonth = newMe.getBirthdate().get(Calendar.MONTH);
            dpDay = newMe.getBirthdate().get(Calendar.DAY_OF_MONTH);
        }

        TitledDatePickerDialog datePickerDialog = new TitledDatePickerDialog(activity,
                null, dpYear, dpMonth, dpDay);

        datePickerDialog.setPickerTitle(AppUtils.getString(activity, "date of birth"));
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppUtils.getString(activity, "done_big3"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                validateBirthDate(((TitledDatePickerDialog) dialog).getDatePicker());
            }
        });
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.getString(activity, "cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });
        datePickerDialog.getDatePicker().setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        datePickerDialog.show();
    }

    private void setupScrollTouch() {
        final View mottoScroll = rootView.findViewById(R.id.myMottoValueScrollview);
        final View occupationScroll = rootView.findViewById(R.id.occupationValueScrollview);

        // Touches on the main scroll view ask the parents of the motto and occupation scroll areas
        // not to intercept. Returning false lets the main view still scroll.
        rootView.findViewById(R.id.mainScrollView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mottoScroll.getParent().requestDisallowInterceptTouchEvent(true);
                occupationScroll.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // a tap without scrolling opens the editor
        mottoScroll.setOnTouchListener(new View.OnTouchListener() {
            // Touch down records the offset, and touch up at the same offset counts as a tap.
            // Returning false leaves the scrolling itself to the view.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mottoScrollY = mottoScroll.getScrollY();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mottoScrollY == mottoScroll.getScrollY()) {
                        openEditor(myMottoEditText, myMottoSelectedWrap, null);
                    }
                }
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

    /**
     * Released through VolleySingleton in onDestroy.
     */
    private Bitmap cachedBitmap;
    TextView backText;
    RelativeLayout backClickWrap;
    /**
     * Wrapper the keyboard observer moves up by headerOffset while the keyboard is open.
     */
    private RelativeLayout adjustWrapper;
    private LinearLayout touchInterceptor;
    private SideMenu resideMenu;

    /**
     * Upward shift, in dp, applied to adjustWrapper while the keyboard is open.
     */
    private static int headerOffset = 75;
    public boolean hasSurveyOpen() {
        return surveyFragment != null;
    }

    /**
     * Writes the keys that onCreateView reads back. Both sides must use the same key names, or a
     * recreated fragment keeps its defaults.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putParcelable("newMe", newMe);
        out.putBoolean("wasPicChanged", wasPicChanged);
        out.putBoolean("isEditingImage", isEditingImage);
        out.putBoolean("wasImageEdited", wasImageEdited);
        out.putBoolean("wasNewImageUploaded", wasNewImageUploaded);
        out.putBoolean("isUploadingNewImage", isUploadingNewImage);
    }

    /**
     * Builds a 25 dp PNG icon URL and checks the Volley cache first. A cache hit is decoded and
     * added synchronously. A miss queues an ImageRequest and adds the icon when it arrives, so
     * icons appear in order of arrival; errors are ignored and leave no icon.
     */
    private void loadSocialIcon(final String url, final LinearLayout iconContainer) {
        String cacheUrl = ImageUtils.buildImageUrlWithFormat(url, AppUtils.dpToPx(25, activity), 0, AppTypes.MaskType.NO_MASK, 0, 70, "png");
        Cache cache = VolleySingleton.getInstance(activity).getRequestQueue().getCache();
        Cache.Entry entry = cache.get(cacheUrl);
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
                    }, AppUtils.dpToPx(25, activity), 0, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
            VolleySingleton.getInstance(activity).getRequestQueue().add(imageRequest);
        }
    }

    /**
     * Each icon is 25 by 25 dp with a 5 dp left margin, appended to the end of the row.
     */
    private void addIconToLayout(LinearLayout iconContainer, Bitmap iconBitmap) {
        ImageView icon = new ImageView(activity);
        icon.setImageBitmap(iconBitmap);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(25, activity), AppUtils.dpToPx(25, activity));
        iconParams.leftMargin = AppUtils.dpToPx(5, activity);
        iconContainer.addView(icon, iconParams);
    }

    /**
     * An empty address shows the placeholder label; any other address shows in the read-only row.
     */
    private void updateLocationField(String address) {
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
     * Date dialog that keeps a custom title. setPickerTitle stores the title and applies it.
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

        /**
         * The base class may retitle the dialog when the date changes, so the stored title is
         * applied again right after the base call.
         */
        @Override
        public void onDateChanged(DatePicker view, int year, int month, int day) {
            super.onDateChanged(view, year, month, day);
            setTitle(title);
        }
    }

}
