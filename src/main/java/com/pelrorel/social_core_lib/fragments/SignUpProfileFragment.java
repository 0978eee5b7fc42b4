/*
 * Runs the second sign-up screen, where a new user fills in profile fields and picks a photo
 * before the account is finished. onCreateView inflates the layout once and hands back the same
 * view on later calls, since the instance is retained. It binds views, labels and listeners, and
 * restores values from the shared MySelf object held by GlobalData. A single onClick routes taps
 * to inline editors, list pages inside a ViewSwitcher, a date picker or the image activities. The
 * header next button then runs a bad-word check and validation, after which saveFormToProfile,
 * saveSignUpProfile and finishSignUp store the profile, send it, reload it and open MainActivity.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pelrorel.social_core_lib.activities.ImageUploadActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.activities.SignUpActivity;
import com.pelrorel.social_core_lib.activities.UploadImageChooseActivity;
import com.pelrorel.social_core_lib.activities.WelcomeActivity;
import com.pelrorel.social_core_lib.adapters.GeneralEnumeratorAdapter;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.FileModel;
import com.pelrorel.social_core_lib.entities.ImageCropObject;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.enumerators.Gender;
import com.pelrorel.social_core_lib.enumerators.GeneralEnumerator;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SignUpProfileFragment extends Fragment implements OnClickListener {

    private ImageView uploadYourImage, uploadYourImageAlert, editImage, iAmAImage, nickNameImage;
    private EditText nickNameEdit, myMottoEditText, mySafeWordEditText, dummyForFocus;
    private TextView iAmA, iAmASelectedHeader, iAmASelectedValue, nickNameSelectedHeader, nickNameSelectedValue,
            myMottoSelectedHeader, myMottoSelectedValue, mySafeWordSelectedHeader, mySafeWordSelectedValue, pendingApproval,
            headerDone, headerNext, myKinksText, myKinksSelectedHeader, myKinksSelectedValue, uploadYourImageLabel,
            imIntoText, imIntoSelectedHeader, imIntoSelectedValue, dateOfBirthText, dateOfBirthSelectedHeader,
            dateOfBirthSelectedValue, hideAgeText, signupTitle;
    private TextView genderErrorInfoText;
    private TextView nicknameErrorInfoText;
    private TextView dateOfBirthErrorInfoText;
    private TextView charsCounter, maxChars, safeWordMaxChars;
    private RelativeLayout nickNameWrap, nickNameSelectedWrap, iAmAWrap, iAmASelectedWrap, myMottoWrap, mySafeWordWrap, mySafeWordSelectedWrap,
            myMottoSelectedWrap, myKinksWrap, myKinksSelectedWrap, fragmentWrapper,
            imIntoWrap, imIntoSelectedWrap, dateOfBirthWrap, dateOfBirthSelectedWrap, hideMyAgeWrap, backClickWrap, header;
    private ProgressBar headerProgressBar;
    private ListView imIntoList, myKinksList;
    private SignUpActivity signUpActivity;
    private View fragmentView;
    private LinearLayout listContainer;
    private LinearLayout dateOfBirthErrorInfoLayout, nicknameErrorInfoLayout, genderErrorInfoLayout;
    private ScrollView listScrollView;
    private ViewSwitcher viewSwitcher;
    /**
     * Gender picked in the gender list, null until a row is chosen or a stored gender is restored.
     * applySelectedGender compares rows against it, and saveFormToProfile copies it into MySelf
     * for the WHIPLR flavor.
     */
    private Gender selectedGender = null;
    private ImageView hideMyAgeSelectBox;
    /**
     * Set when the layout listener sees the keyboard open. The closing branch uses it to reset the
     * translation and focus once per keyboard hide, not on every later layout pass.
     */
    private boolean keyboardWasShown = false;

    /**
     * Paths of temporary bitmap files in the app's external files directory. A fresh start deletes
     * them, a restore reads them back if the full image exists, and finishSignUp deletes them.
     */
    private String fullImagePath;
    private String cropImagePath;

    /**
     * Kept in a field so onDestroyView and saveSignUpProfile remove the same listener instance
     * that registerKeyboardListener added; a new instance would not match.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
    /**
     * 140 * 4 = 560 characters. A LengthFilter enforces it and the maxChars view shows it.
     */
    private final int maxMottoLength = 140 * 4;
    private final int maxSafeWordLength = 35;
    /**
     * Upward shift in dp applied to the form while the keyboard is open. When the motto field has
     * focus the shift is 55 + 40 = 95 dp instead.
     */
    private static int keyboardOffset = 55;
    /**
     * Set when the retained view is reused, so the next nickname text change skips validation and
     * styling. The watcher clears it after that one event.
     */
    private boolean skipNickValidation = false;
    /**
     * Inclusive nickname length bounds used by validateNickname: "abc" (3) and a 20-character name
     * pass, while "ab" (2) or 21 characters fail.
     */
    private final int minNickLength = 3, maxNickLength = 20;
    /**
     * True from the layout pass where the keyboard is seen open until the pass where it is seen
     * closed. onClick and handleBackPressed read it.
     */
    private boolean keyboardOpen = false;

    private LinearLayout requestFocusLayout;
    private TextView keyboardDone;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Without a loaded config model the screen cannot be built. An empty placeholder view is
        // returned and none of the setup below runs, so the fields stay null.
        if (ConfigManager.getInstance().getConfig().getModel() == null) {
            return new View(getActivity());
        }

        // Finish the welcome activity if it is still running.
        if (WelcomeActivity.instance != null) {
            WelcomeActivity.instance.finish();
        }

        // The host activity is cached once. Every later method uses this reference for resources,
        // translations and the header views that live in the activity layout.
        if (signUpActivity == null) {
            signUpActivity = (SignUpActivity) getActivity();
        }

        // Both paths sit under the app-specific external files directory, which needs no storage
        // permission. They are rebuilt on every call so they hold even on the reuse path.
        fullImagePath = signUpActivity.getExternalFilesDir(null).getAbsolutePath() + "//fullImage.bmp";
        cropImagePath = signUpActivity.getExternalFilesDir(null).getAbsolutePath() + "//cropImage.bmp";

        if (fragmentView != null) { // The view was already created before, reuse it.

            // Suppresses validation on the next nickname text change, so showing the retained view
            // again does not restyle the nickname field as an error.
            skipNickValidation = true;

            // A view can have only one parent. The retained view still belongs to the old
            // container, and the fragment manager would throw when adding it to the new one unless
            // it is detached here.
            if (fragmentView.getParent() != null) {
                ((FrameLayout) fragmentView.getParent()).removeView(fragmentView);
            }

            // The header views belong to the activity, so their text, visibility and listeners are
            // set again for the reused view. The keyboard listener removed in onDestroyView is
            // registered again too.
            headerNext.setVisibility(View.VISIBLE);
            AppUtils.enableTouchFade(headerNext);
            headerNext.setText(AppUtils.translate(signUpActivity, "signup_finish").toUpperCase());
            headerNext.setOnClickListener(this);
            headerDone.setOnClickListener(this);
            registerKeyboardListener();

            return fragmentView;
        }

        // First creation. attachToRoot is false because the fragment manager adds the returned
        // view to the container itself.
        fragmentView = inflater.inflate(R.layout.fragment_signup2, container, false);

        // bindViews must come first, because every later step, including the click and keyboard
        // setup, dereferences the fields it assigns.
        bindViews(fragmentView);
        setLabels();
        styleImageViews();
        setClickListeners();
        registerKeyboardListener();
        setupMottoCounter();
        setupSafeWordCounter();

        // The motto counter shows the length and the maximum in two views, starting as 0 and 560.
        // The safe word counter shows one combined string, starting as 0/35.
        charsCounter.setText(String.valueOf(0));
        maxChars.setText(String.valueOf(maxMottoLength));
        safeWordMaxChars.setText("0/" + String.valueOf(maxSafeWordLength));

        addNickWatcher();

        setupFocusListeners();

        // Keeps this fragment instance, and with it fragmentView and every other field, across
        // activity recreation. That is what lets the reuse branch above return the old view.
        setRetainInstance(true);

        headerNext.setVisibility(View.VISIBLE);

        AppUtils.enableTouchFade(headerNext);
        AppUtils.enableTouchFade(keyboardDone);

        // Gives the edit icon a negative left margin of half its width from the layout params. For
        // example a width of 40 px gives a left margin of -20, shifting it left by half its own
        // size.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editImage.getLayoutParams();
        params.setMargins(-(params.width / 2), params.topMargin, params.rightMargin, params.bottomMargin);

        setupScrollTouch();

        // Remote flags read through LorrinoAnalytics can hide the safe word and motto fields. A
        // hidden field keeps empty text, so saveFormToProfile leaves the stored value in MySelf
        // unchanged.
        if (!LorrinoAnalytics.getInstance().isSafewordFieldShown()) {
            mySafeWordWrap.setVisibility(View.GONE);
        }

        if (!LorrinoAnalytics.getInstance().isAboutMeFieldShown()) {
            myMottoWrap.setVisibility(View.GONE);
        }

        if (!getString(R.string.app_id).equals(AppTypes.Orientation.WHIPLR.getCode())) {
            hideNonWhiplrFields();
        }

        // A saved state means the activity was recreated. onSaveInstanceState copied the form into
        // MySelf through saveFormToProfile, so values are read back from MySelf rather than from
        // the bundle.
        if (savedInstanceState != null) {

            // Restore the previously entered values from the "MySelf" object.
            MySelf mySelf = GlobalData.getGlobal().getMySelf();

            // Check gender
            if (mySelf.getGender() != null && mySelf.getGender().getCode() != 0) {
                selectedGender = mySelf.getGender();
                updateIAmASummary();
            }

            // Each restored text field is shown in summary form. The editor becomes INVISIBLE,
            // keeping its layout space and text for saving, and the summary wrap shows the same
            // value.
            if (mySelf.getUsername() != null && !mySelf.getUsername().isEmpty()) {
                nickNameEdit.setVisibility(View.INVISIBLE);
                nickNameEdit.setText(mySelf.getUsername());
                nickNameSelectedWrap.setVisibility(View.VISIBLE);
                nickNameSelectedValue.setText(mySelf.getUsername());
            }

            if (mySelf.getBirthdate() != null) {
                showBirthDate(mySelf.getBirthdate());
            }

            setHideMyAgeSelected(mySelf.isAgeVisible());

            // The literal text "null" is also skipped, so a motto stored with that text is treated
            // as absent and the editor stays in place.
            if (mySelf.getMotto() != null && !mySelf.getMotto().isEmpty() && !mySelf.getMotto().equals("null")) {
                myMottoEditText.setText(mySelf.getMotto());
                myMottoEditText.setVisibility(View.INVISIBLE);
                myMottoSelectedWrap.setVisibility(View.VISIBLE);
                myMottoSelectedValue.setText(mySelf.getMotto());
            }

            if (mySelf.getSafeWord() != null && !mySelf.getSafeWord().isEmpty()) {
                mySafeWordEditText.setText(mySelf.getSafeWord());
                mySafeWordEditText.setVisibility(View.INVISIBLE);
                mySafeWordSelectedWrap.setVisibility(View.VISIBLE);
                mySafeWordSelectedValue.setText(mySelf.getSafeWord());
            }

            // The photo is restored when the full image file exists. The crop file is then read
            // without a check of its own.
            File file = new File(fullImagePath);
            if (file.exists()) {
                mySelf.setBigBitmap(ImageUtils.readBitmap(fullImagePath));
                mySelf.setSmallBitmap(ImageUtils.readBitmap(cropImagePath));
                refreshPhoto();
            }

            // The photo description is the one value kept in the bundle itself instead of in
            // MySelf.
            if (savedInstanceState.containsKey("profilePicDescription")) {
                profilePicDescription = savedInstanceState.getString("profilePicDescription");
            }

        } else {

            // Fresh start. MySelf gets visible age and gender code 0, which validateIAmA treats as
            // not chosen. Temporary images left by an earlier run are deleted so a later restore
            // cannot pick them up.
            GlobalData.getGlobal().getMySelf().setAgeVisible(true);
            GlobalData.getGlobal().getMySelf().setGender(new Gender(0));  // Default gender

            File file = new File(fullImagePath);
            if (file.exists()) {
                file.delete();
            }

            file = new File(cropImagePath);
            if (file.exists()) {
                file.delete();
            }

            // The screen name sent to tracking depends on whether anonymous mode is allowed.
            if (LorrinoAnalytics.getInstance().isAnonymousModeAllowed()) {
                AppUtils.trackScreen(signUpActivity, "Signup profile details Anonymous");
            } else {
                AppUtils.trackScreen(signUpActivity, "Signup profile details");
            }
        }

        populateImIntoList();

        showSelectionSummary(GlobalData.getGlobal().getMySelf().getImIntoGender(), imIntoText, imIntoSelectedWrap, imIntoSelectedValue);

        // The interests list uses the fetish enumerator set from config. It is given MySelf's
        // interests list, the same list that showSelectionSummary reads just below and in
        // showMainPage.
        if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR) {
            myKinksList.setAdapter(new GeneralEnumeratorAdapter(ConfigManager.getInstance().getEnumValues(signUpActivity, "fetish"),
                    signUpActivity.getLayoutInflater(), GlobalData.getInstance().getMySelf().getInterests(),
                    3, null));
        }

        showSelectionSummary(GlobalData.getGlobal().getMySelf().getInterests(), myKinksText, myKinksSelectedWrap, myKinksSelectedValue);

        return fragmentView;
    }

    /**
     * Hides the fields that are not used outside the WHIPLR flavor. clearAnimation comes before
     * GONE so a running animation does not keep the view drawn after it is hidden.
     */
    private void hideNonWhiplrFields() {

        iAmAWrap.clearAnimation();
        iAmAWrap.setVisibility(View.GONE);
        mySafeWordWrap.clearAnimation();
        mySafeWordWrap.setVisibility(View.GONE);
        editImage.setVisibility(View.GONE);
        imIntoWrap.setVisibility(View.GONE);
        myKinksWrap.setVisibility(View.GONE);

        // The motto wrap's bottom margin is set to 5 dp, converted to pixels, on the existing
        // params object, with no new params assigned.
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) myMottoWrap.getLayoutParams();
        p.bottomMargin = AppUtils.dpToPx(5, signUpActivity);

        mySafeWordWrap.setVisibility(View.GONE);
    }

    /**
     * Caps motto input at 560 characters and keeps charsCounter equal to the current length. The
     * filter truncates longer input, including pasted text, so the counter cannot exceed the shown
     * maximum.
     */
    private void setupMottoCounter() {

        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxMottoLength);
        myMottoEditText.setFilters(filterArray);

        myMottoEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the length from the field itself, which holds the same text as s once the
                // change is applied.
                int textLength = myMottoEditText.getText().toString().length();
                charsCounter.setText(String.valueOf(textLength));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
    }

    /**
     * Caps the safe word at 35 characters. After each change the counter shows length over
     * maximum; typing "abc" shows 3/35.
     */
    private void setupSafeWordCounter() {

        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxSafeWordLength);
        mySafeWordEditText.setFilters(filterArray);

        mySafeWordEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                safeWordMaxChars.setText(s.length() + "/" + maxSafeWordLength);
            }
        });
    }

    private void styleImageViews() {

        AppUtils.enableTouchFade(editImage);
        AppUtils.enableTouchFade(uploadYourImage);
    }

    /**
     * One dispatcher for every view registered in setClickListeners, plus the overlay buttons
     * xClose, info_overlay_button and imIntoClear, matched by id. An id not listed here only
     * passes through resetFocusHint.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() != R.id.headerDone) {
            resetFocusHint(v);
        }

        // The chooser uses request code 1 and the image editor uses 2. onActivityResult handles
        // both the same way.
        if (v.getId() == R.id.upload_your_image) {
            AppUtils.hideKeyboard(nickNameEdit);
            Intent intent = new Intent(signUpActivity, UploadImageChooseActivity.class);
            startActivityForResult(intent, 1);
        } else if (v.getId() == R.id.edit_image) {
            AppUtils.hideKeyboard(nickNameEdit);

            // The editor opens only when a full bitmap is already in MySelf. It gets a null image
            // URI, plus the description when one is set.
            if (GlobalData.getInstance().getMySelf().getBigBitmap() != null) {
                openImageEditor(null);
            }

        } else if (v.getId() == R.id.iAmAWrap) {

            // While the keyboard is open it is hidden through the dummy field. The gender list is
            // rebuilt on every open so the current choice is marked.
            if (keyboardOpen) {
                AppUtils.hideKeyboard(dummyForFocus);
            }

            if (genderErrorInfoLayout.getVisibility() == View.VISIBLE) {
                genderErrorInfoLayout.setVisibility(View.GONE);
            }

            populateGenderList();
            showListPage(listScrollView, AppUtils.translate(signUpActivity, "i'm a"));

        } else if (v.getId() == R.id.nickNameWrap) {

            showEditor(nickNameEdit, nickNameSelectedWrap);

        } else if (v.getId() == R.id.imintoWrap) {

            headerNext.clearAnimation();
            headerNext.setVisibility(View.GONE);

            AppUtils.hideKeyboard(nickNameEdit);
            showListPage(imIntoList, AppUtils.translate(signUpActivity, "im_into"));

        } else if (v.getId() == R.id.dateOfBirthWrap) {

            AppUtils.hideKeyboard(nickNameEdit);
            showDatePicker();

        } else if (v.getId() == R.id.hideMyAgeWrap) {

            AppUtils.hideKeyboard(nickNameEdit);
            // Flips age visibility in MySelf. The checkbox icon is shown when age is not visible,
            // so a checked box means the age is hidden.
            GlobalData.getGlobal().getMySelf().setAgeVisible(GlobalData.getGlobal().getMySelf().isAgeVisible() ? false : true);
            setHideMyAgeSelected(GlobalData.getGlobal().getMySelf().isAgeVisible());
        } else if (v.getId() == R.id.myMottoWrap) {

            showEditor(myMottoEditText, myMottoSelectedWrap);

        } else if (v.getId() == R.id.mySafeWordWrap) {

            showEditor(mySafeWordEditText, mySafeWordSelectedWrap);

        } else if (v.getId() == R.id.myKinksWrap) {

            showListPage(myKinksList, AppUtils.translate(signUpActivity, "your_interests"));

        } else if (v.getId() == R.id.headerNext) {

            AppUtils.hideKeyboard(nickNameEdit);

            // The bad-word check runs before validation. On a hit an overlay is shown, and neither
            // validation nor submission happens until the user taps again.
            if (containsBadLanguage()) {

                signUpActivity.showTextOverlay(AppUtils.translate(signUpActivity, "bad_lang_use"), AppUtils.translate(signUpActivity, "go_back"),
                        null, true, new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                signUpActivity.hideOverlay(true);
                            }
                        });
            } else {
                // validateForm styles every failing field, not just the first, before it returns.
                // Submission starts only when all checks pass.
                if (validateForm()) {
                    submitProfile();
                }
            }
        } else if (v.getId() == R.id.headerDone) {

            if (imIntoList.getVisibility() == View.VISIBLE) {

                showMainPage();
            } else {

                // Hide keyboard
                requestFocusLayout.requestFocus();
                AppUtils.hideKeyboard(nickNameEdit);
            }
        } else if (v.getId() == R.id.xClose) {
            signUpActivity.hideOverlay(true);
        } else if (v.getId() == R.id.imIntoClear) {
            clearImInto();
        } else if (v.getId() == R.id.info_overlay_button) {
            signUpActivity.hideOverlay(true);
        } else if (v.getId() == R.id.keyboardDone) {

            // Hide keyboard
            requestFocusLayout.requestFocus();
            AppUtils.hideKeyboard(nickNameEdit);
        } else if (v.getId() == R.id.backClickWrap) {

            // The header back arrow takes the same path as the system back key. The returned flag
            // is not needed here.
            handleBackPressed();
        }
    }

    private void resetFocusHint(View v) {
    }

    /**
     * selected means the age is visible. The box icon is shown for the opposite state, a hidden
     * age.
     */
    private void setHideMyAgeSelected(boolean selected) {
        if (selected) {
            hideMyAgeSelectBox.setVisibility(View.GONE);
        } else {
            hideMyAgeSelectBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the gender rows from the config enumerator named "gender", one template row per
     * value. Clearing the container first keeps repeated opens from stacking duplicate rows.
     */
    private void populateGenderList() {

        listContainer.removeAllViews();

        ArrayList<GeneralEnumerator> list = ConfigManager.getInstance().getEnumValues(signUpActivity, "gender");

        for (final GeneralEnumerator e : list) {

            RelativeLayout rl = (RelativeLayout) signUpActivity.getLayoutInflater().inflate(R.layout.template_general_list_row, null);

            final TextView label = (TextView) rl.findViewById(R.id.text);
            final ImageView check = (ImageView) rl.findViewById(R.id.v);

            label.setText(e.getLocalizedName(signUpActivity));

            // When a gender is already chosen, its matching row also stores it, revalidates and
            // calls showMainPage. onClick calls showListPage after this method, so the list page
            // is still what ends up shown.
            applySelectedGender(label, check, e);

            rl.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The row captures its own label, check and value, so the tap handler can mark
                    // this row without searching the list.
                    onGenderChosen(label, check, e);
                }
            });

            listContainer.addView(rl);
        }
    }

    private void populateImIntoList() {

        ArrayList<GeneralEnumerator> list = ConfigManager.getInstance().getEnumValues(signUpActivity, "filter_gender");

        GeneralEnumeratorAdapter adapter = new GeneralEnumeratorAdapter(list, signUpActivity.getLayoutInflater(),
                GlobalData.getGlobal().getMySelf().getImIntoGender(), 3, null);

        imIntoList.setAdapter(adapter);
    }

    /**
     * Does nothing unless e matches selectedGender by code. On a match it checks the row, stores
     * the gender in MySelf, clears any gender error, refreshes the summary and returns to the form
     * page.
     */
    private void applySelectedGender(TextView label, ImageView check, GeneralEnumerator e) {

        if (selectedGender != null && selectedGender.getCode() == e.getCode()) {

            label.setTextColor(signUpActivity.getResources().getColor(R.color.text_default_color));
            check.setVisibility(View.VISIBLE);
            GlobalData.getGlobal().getMySelf().setGender(selectedGender);
            validateIAmA();
            updateIAmASummary();

            showMainPage();
        }
    }

    /**
     * A non-empty list hides the placeholder header (INVISIBLE, so its space is kept) and shows
     * the joined names. A null or empty list removes the summary and shows the header again.
     */
    private void showSelectionSummary(ArrayList<GeneralEnumerator> list, TextView headerView, RelativeLayout selectedWrap, TextView selectedValue) {
        if (list != null && !list.isEmpty()) {
            selectedWrap.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.INVISIBLE);
            selectedValue.setText(joinEnumeratorNames(list));
        } else {
            selectedWrap.setVisibility(View.GONE);
            headerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Joins localized names with a comma and a space. For values A, B and C the result is "A, B,
     * C", and an empty list gives "". The first flag keeps a separator off the front.
     */
    private String joinEnumeratorNames(ArrayList<GeneralEnumerator> list) {

        String result = "";

        boolean first = true;
        for (GeneralEnumerator e : list) {

            if (!first) {
                result += ", ";
            } else {
                first = false;
            }

            result += e.getLocalizedName(signUpActivity);
        }

        return result;
    }

    // Update the summary of the selected "I'm a" gender.
    private void updateIAmASummary() {

        // The placeholder label is swapped for the summary wrap the first time a gender is shown.
        // Later calls only update the text.
        if (iAmASelectedWrap.getVisibility() != View.VISIBLE) {
            iAmA.setVisibility(View.INVISIBLE);
            iAmASelectedWrap.setVisibility(View.VISIBLE);
        }

        if (GlobalData.getInstance().getMySelf().getGender().getCode() == 1) {
        } else if (GlobalData.getInstance().getMySelf().getGender().getCode() == 2) {
        } else if (GlobalData.getInstance().getMySelf().getGender().getCode() == 3) {
        }

        // Reads the gender from MySelf, not from selectedGender, so callers must store it there
        // first. applySelectedGender does this, and the restore path reads it from MySelf.
        iAmASelectedValue.setText(GlobalData.getGlobal().getMySelf().getGender().getLocalizedName(signUpActivity));
    }

    /**
     * A tap on the gender already chosen is ignored. selectedGender must be updated before
     * applySelectedGender runs, since that method compares rows against it. Clearing first removes
     * the old check mark.
     */
    private void onGenderChosen(TextView label, ImageView check, GeneralEnumerator e) {

        if (selectedGender == null || selectedGender.getCode() != e.getCode()) {

            selectedGender = new Gender(e.getCode());
            clearGenderSelection();
            applySelectedGender(label, check, e);
        }
    }

    /**
     * Every row goes back to the unselected text color with its check icon hidden.
     */
    private void clearGenderSelection() {

        for (int i = 0; i < listContainer.getChildCount(); i++) {
            ((TextView) listContainer.getChildAt(i).findViewById(R.id.text)).setTextColor(signUpActivity.getResources().getColor(R.color.medium_body));
            ((ImageView) listContainer.getChildAt(i).findViewById(R.id.v)).setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when the editor is hidden, meaning the field is in summary form. It then shows the
     * editor, removes the summary, focuses the field and opens the keyboard. A tap on a visible
     * editor does nothing here.
     */
    private void showEditor(EditText editText, RelativeLayout selectedWrap) {

        if (editText.getVisibility() != View.VISIBLE) {
            editText.setVisibility(View.VISIBLE);
            selectedWrap.setVisibility(View.GONE);
            editText.requestFocus();
            AppUtils.showKeyboard(editText);
        }
    }

    /**
     * Shows the progress bar, copies the form into MySelf and sends it. This order matters because
     * saveSignUpProfile sends MySelf as it stands. The error callbacks hide the bar again.
     */
    private void submitProfile() {

        headerProgressBar.setVisibility(View.VISIBLE);

        saveFormToProfile();

        saveSignUpProfile();
    }


    /**
     * Caption for the profile photo returned by the image activities. It is saved in the state
     * bundle, passed back to the editor and attached to the upload.
     */
    private String profilePicDescription;

    /**
     * Sends MySelf through editProfile. The callback's own onError and the separate ErrorCallback
     * react the same way: they hide the progress bar and show the network error popup.
     */
    private void saveSignUpProfile() {

        ApiClient.buildUserIdentity().editProfile(signUpActivity, GlobalData.getInstance().getMySelf(), true, new ApiClient.ProfileCallback() {

            @Override
            public void onError(int errorCode) {

                headerProgressBar.setVisibility(View.GONE);

                signUpActivity.showNetworkErrorPopup();
            }

            @Override
            public void onResult(final MySelf newMySelf) {

                // Upload the chosen profile image, if any.
                if (GlobalData.getInstance().getMySelf().getBigBitmap() != null) {

                    // The new image is described as the main profile image at order 0 with no
                    // group category. It is added to MySelf's files, creating the list when it is
                    // null.
                    FileModel fileModel = new FileModel();
                    fileModel.setFileCategory(AppTypes.GroupCategory.NONE);
                    fileModel.setOrder(0);
                    fileModel.setMainProfileImage(true);
                    fileModel.setDescription(profilePicDescription);

                    if (GlobalData.getGlobal().getMySelf().getFiles() == null) {
                        ArrayList<FileModel> pics = new ArrayList<>();
                        pics.add(fileModel);
                        GlobalData.getGlobal().getMySelf().setFiles(pics);
                    } else {
                        GlobalData.getInstance().getMySelf().getFiles().add(fileModel);
                    }

                    // The full bitmap is sent with the crop data and null for the remaining
                    // arguments. finishSignUp follows in this same callback and does not wait on
                    // any upload result.
                    ApiClient.buildUserIdentity().uploadImage(GlobalData.getInstance().getMySelf().getBigBitmap(),
                            AppTypes.ImageUsage.FullImage, null, null,
                            GlobalData.getGlobal().getMySelf().getCropObject(), fileModel, null, null);

                    // The local image status becomes PENDING once the upload has been started.
                    GlobalData.getInstance().getMySelf().setImageStatus(AppTypes.ModerationStatus.PENDING);
                } else {
                    // With no local photo, the server's user id, pictures, image status and file
                    // list replace the local values.
                    GlobalData.getInstance().getMySelf().setUserId(newMySelf.getUserId());
                    GlobalData.getInstance().getMySelf().setFullPicture(newMySelf.getFullPicture());
                    GlobalData.getInstance().getMySelf().setImageStatus(newMySelf.getImageStatus());
                    GlobalData.getInstance().getMySelf().setProfilePicture(newMySelf.getProfilePicture());
                    GlobalData.getInstance().getMySelf().setFiles(newMySelf.getFiles());

                    if (GlobalData.getInstance().getMySelf().getFiles() != null && !GlobalData.getInstance().getMySelf().getFiles().isEmpty())
                        GlobalData.getInstance().getMySelf().getFiles().get(0).setId("000000000000000000000000");
                }

                // The GPS value from the server is copied in both branches.
                GlobalData.getInstance().getMySelf().setGps(newMySelf.getGps());

                // The keyboard listener is removed before leaving the screen.
                // removeOnGlobalLayoutListener exists from API 16 on, and older releases only have
                // the older removeGlobalOnLayoutListener name.
                RelativeLayout relativeLayout = (RelativeLayout) signUpActivity.findViewById(R.id.root_view);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    relativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
                } else {
                    relativeLayout.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
                }

                finishSignUp();

            }

        }, new ApiClient.ErrorCallback() {

            @Override
            public void onError(int errorCode) {

                headerProgressBar.setVisibility(View.GONE);

                signUpActivity.showNetworkErrorPopup();
            }
        }
        );
    }

    /**
     * Stores the data edited on the signup profile screen in the MySelf object.
     */
    private void saveFormToProfile() {

        // A blank nickname leaves the stored username as it is. A non-blank one is stored
        // untrimmed, exactly as typed.
        if (!nickNameEdit.getText().toString().trim().isEmpty()) {
            GlobalData.getInstance().getMySelf().setUsername(nickNameEdit.getText().toString());
        }

        if (imIntoSelectedWrap.getVisibility() != View.VISIBLE && GlobalData.getInstance().getMySelf().getGender() != null) {

            if (GlobalData.getInstance().getMySelf().getGender().getCode() == 2) {
                GlobalData.getInstance().getMySelf().setImInto(0);
            } else if (GlobalData.getInstance().getMySelf().getGender().getCode() == 1) {
                GlobalData.getInstance().getMySelf().setImInto(100);
            } else if (GlobalData.getInstance().getMySelf().getGender().getCode() == 3) {
                GlobalData.getInstance().getMySelf().setImInto(50);
            }
        }

        // Outside the WHIPLR flavor the gender is reset to code 0. Inside it, MySelf takes
        // selectedGender, which is null if no gender was picked or restored.
        if (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR) {

            GlobalData.getInstance().getMySelf().setGender(new Gender(0));
        } else {

            GlobalData.getInstance().getMySelf().setGender(selectedGender);
        }

        // An empty motto or safe word keeps whatever value MySelf already holds.
        if (!myMottoEditText.getText().toString().isEmpty()) {
            GlobalData.getInstance().getMySelf().setMotto(myMottoEditText.getText().toString());
        }
        if (!mySafeWordEditText.getText().toString().isEmpty()) {
            GlobalData.getInstance().getMySelf().setSafeWord(mySafeWordEditText.getText().toString());
        }
    }

    /**
     * All three checks run, without stopping at the first failure, so every failing field gets its
     * own error styling in one pass.
     */
    private boolean validateForm() {

        boolean success = true;

        if (!validateIAmA()) {
            success = false;
        }

        if (!validateDateOfBirth()) {
            showDateOfBirthError(AppUtils.translate(signUpActivity, "mandatory_field_err"));
            success = false;
        }

        // Fails when the length is outside 3 to 20 or the text is blank after trimming. Three
        // spaces pass validateNickname's length check but fail here as blank.
        if (!validateNickname() || nickNameEdit.getText().toString().trim().isEmpty()) {

            showFieldError(nickNameEdit, nickNameWrap, nickNameImage);
            success = false;

            showNickError(AppUtils.translate(signUpActivity, "nick_limit_err2"));
        }

        return success;
    }

    private boolean validateIAmA() {

        // Checked only while the gender field is visible, so flavors that hide it pass. A null
        // gender or code 0 fails with red styling and an error arrow; any other code clears the
        // error.
        if (iAmAWrap.getVisibility() == View.VISIBLE) {

            if (GlobalData.getGlobal().getMySelf().getGender() == null || GlobalData.getGlobal().getMySelf().getGender().getCode() == 0) {

                showGenderError(AppUtils.translate(signUpActivity, "mandatory_field_err"));

                AppUtils.setBackgroundKeepPadding(iAmAWrap, R.drawable.field_3);
                iAmA.setTextColor(signUpActivity.getResources().getColor(R.color.red));

                iAmAImage.setImageResource(R.drawable.down_arrow_error);
                return false;
            } else {

                hideGenderError();

                AppUtils.setBackgroundKeepPadding(iAmAWrap, R.drawable.field_1);
                iAmA.setTextColor(signUpActivity.getResources().getColor(R.color.medium_body));
            }
        }

        GlobalData.getGlobal().getMySelf();

        return true;
    }

    /**
     * Initializes the view fields from the fragment layout and the hosting activity.
     *
     * @param view the inflated fragment layout
     */
    public void bindViews(View view) {
        /* Views of the fragment layout */

        iAmAWrap = (RelativeLayout) view.findViewById(R.id.iAmAWrap);
        iAmAImage = (ImageView) view.findViewById(R.id.iAmAImage);
        iAmA = (TextView) view.findViewById(R.id.iAmA);
        iAmASelectedWrap = (RelativeLayout) view.findViewById(R.id.iAmASelectedWrap);
        iAmASelectedHeader = (TextView) view.findViewById(R.id.iAmASelectedHeader);
        iAmASelectedValue = (TextView) view.findViewById(R.id.iAmASelectedValue);

        nickNameWrap = (RelativeLayout) view.findViewById(R.id.nickNameWrap);
        nickNameImage = (ImageView) view.findViewById(R.id.nickNameImage);
        nickNameEdit = (EditText) view.findViewById(R.id.nickName);
        nickNameSelectedWrap = (RelativeLayout) view.findViewById(R.id.nickNameSelectedWrap);
        nickNameSelectedHeader = (TextView) view.findViewById(R.id.nickNameSelectedHeader);
        nickNameSelectedValue = (TextView) view.findViewById(R.id.nickNameSelectedValue);

        imIntoWrap = (RelativeLayout) view.findViewById(R.id.imintoWrap);
        imIntoText = (TextView) view.findViewById(R.id.iminto);
        imIntoSelectedWrap = (RelativeLayout) view.findViewById(R.id.imintoSelectedWrap);
        imIntoSelectedHeader = (TextView) view.findViewById(R.id.imintoSelectedHeader);
        imIntoSelectedValue = (TextView) view.findViewById(R.id.imintoSelectedValue);

        dateOfBirthWrap = (RelativeLayout) view.findViewById(R.id.dateOfBirthWrap);
        dateOfBirthText = (TextView) view.findViewById(R.id.dateOfBirth);
        dateOfBirthSelectedWrap = (RelativeLayout) view.findViewById(R.id.dateOfBirthSelectedWrap);
        dateOfBirthSelectedHeader = (TextView) view.findViewById(R.id.dateOfBirthSelectedHeader);
        dateOfBirthSelectedValue = (TextView) view.findViewById(R.id.dateOfBirthSelectedValue);

        myMottoWrap = (RelativeLayout) view.findViewById(R.id.myMottoWrap);
        myMottoEditText = (EditText) view.findViewById(R.id.myMottoEditText);
        myMottoSelectedWrap = (RelativeLayout) view.findViewById(R.id.myMottoSelectedWrap);
        myMottoSelectedHeader = (TextView) view.findViewById(R.id.myMottoSelectedHeader);
        myMottoSelectedValue = (TextView) view.findViewById(R.id.myMottoSelectedValue);
        mySafeWordSelectedHeader = (TextView) view.findViewById(R.id.mySafeWordSelectedHeader);
        mySafeWordSelectedValue = (TextView) view.findViewById(R.id.mySafeWordSelectedValue);

        mySafeWordWrap = (RelativeLayout) view.findViewById(R.id.mySafeWordWrap);
        mySafeWordEditText = (EditText) view.findViewById(R.id.mySafeWordEditText);
        mySafeWordSelectedWrap = (RelativeLayout) view.findViewById(R.id.mySafeWordSelectedWrap);

        myKinksWrap = (RelativeLayout) view.findViewById(R.id.myKinksWrap);
        myKinksText = (TextView) view.findViewById(R.id.myKinks);
        myKinksSelectedWrap = (RelativeLayout) view.findViewById(R.id.myKinksSelectedWrap);
        myKinksSelectedHeader = (TextView) view.findViewById(R.id.myKinksSelectedHeader);
        myKinksSelectedValue = (TextView) view.findViewById(R.id.myKinksSelectedValue);

        fragmentWrapper = (RelativeLayout) view.findViewById(R.id.fragmentWrapper);
        charsCounter = (TextView) view.findViewById(R.id.charsCounter);
        maxChars = (TextView) view.findViewById(R.id.maxChars);
        keyboardDone = (TextView) view.findViewById(R.id.keyboardDone);


        uploadYourImage = (ImageView) view.findViewById(R.id.upload_your_image);
        uploadYourImageLabel = (TextView) view.findViewById(R.id.upload_your_image_label);
        uploadYourImageAlert = (ImageView) view.findViewById(R.id.upload_your_image_alert);
        editImage = (ImageView) view.findViewById(R.id.edit_image);

        pendingApproval = (TextView) view.findViewById(R.id.pending_approval);
        dummyForFocus = (EditText) view.findViewById(R.id.dummyForFocus);

        safeWordMaxChars = (TextView) view.findViewById(R.id.safeWordMaxChars);

        /* Views of the hosting activity */
        headerNext = (TextView) signUpActivity.findViewById(R.id.headerNext);
        // These views, like headerNext above, come from the activity's layout rather than the
        // fragment's. They are shared with the activity and outlive this fragment's view.
        headerDone = (TextView) signUpActivity.findViewById(R.id.headerDone);
        requestFocusLayout = (LinearLayout) signUpActivity.findViewById(R.id.requestFocus);
        header = (RelativeLayout) signUpActivity.findViewById(R.id.header);
        headerProgressBar = (ProgressBar) signUpActivity.findViewById(R.id.headerProgBar);
        backClickWrap = (RelativeLayout) signUpActivity.findViewById(R.id.backClickWrap);

        backClickWrap = (RelativeLayout) signUpActivity.findViewById(R.id.backClickWrap);
        signupTitle = (TextView) signUpActivity.findViewById(R.id.signup1);

        imIntoList = (ListView) view.findViewById(R.id.imIntoListView);
        myKinksList = (ListView) view.findViewById(R.id.myKinksListView);
        listScrollView = (ScrollView) view.findViewById(R.id.listScrollview);
        listContainer = (LinearLayout) view.findViewById(R.id.listContainer);

        hideMyAgeWrap = (RelativeLayout) view.findViewById(R.id.hideMyAgeWrap);
        hideAgeText = (TextView) view.findViewById(R.id.hideMyageTextVIew);
        hideMyAgeSelectBox = (ImageView) view.findViewById(R.id.hideMyAgeSelectBoxV);
        viewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcher);

        genderErrorInfoLayout = (LinearLayout) view.findViewById(R.id.genderErrorInfoLayout);
        genderErrorInfoText = (TextView) view.findViewById(R.id.genderErrorInfoText);
        nicknameErrorInfoLayout = (LinearLayout) view.findViewById(R.id.nicknameErrorInfoLayout);
        nicknameErrorInfoText = (TextView) view.findViewById(R.id.nicknameErrorInfoText);
        dateOfBirthErrorInfoLayout = (LinearLayout) view.findViewById(R.id.dateOfBirthErrorInfoLayout);
        dateOfBirthErrorInfoText = (TextView) view.findViewById(R.id.dateOfBirthErrorInfoText);
    }

    /**
     * Registers this fragment as the click listener of the clickable views.
     */
    private void setClickListeners() {
        iAmAWrap.setOnClickListener(this);
        imIntoWrap.setOnClickListener(this);
        dateOfBirthWrap.setOnClickListener(this);
        headerNext.setOnClickListener(this);
        nickNameWrap.setOnClickListener(this);
        myMottoWrap.setOnClickListener(this);
        myKinksWrap.setOnClickListener(this);
        mySafeWordWrap.setOnClickListener(this);
        uploadYourImage.setOnClickListener(this);
        editImage.setOnClickListener(this);
        hideMyAgeWrap.setOnClickListener(this);
        headerDone.setOnClickListener(this);

        keyboardDone.setOnClickListener(this);
        backClickWrap.setOnClickListener(this);
    }

    /**
     * Validates the nickname live on each change. When validateNickname passes, which includes
     * empty text, the field gets default colors and the white frame. Invalid text is styled by
     * validateNickname itself.
     */
    private void addNickWatcher() {

        nickNameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (skipNickValidation) {

                    skipNickValidation = false;
                } else if (validateNickname()) {

                    // For empty text this runs after resetNickStyle inside validateNickname, so
                    // the white frame replaces the field_1 background that resetNickStyle just
                    // set.
                    nickNameEdit.setTextColor(signUpActivity.getResources().getColor(R.color.text_default_color));
                    nickNameEdit.setHintTextColor(signUpActivity.getResources().getColor(R.color.medium_body));
                    AppUtils.setBackgroundKeepPadding(nickNameWrap, R.drawable.white_frame);
                    nickNameImage.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Adds a focus change listener to each editable field: on focus its wrap is brought to the front,
     * on losing focus a non-empty value is shown in its summary view.
     */
    private void setupFocusListeners() {

        setupFieldFocus(nickNameEdit, nickNameWrap, nickNameSelectedWrap, nickNameSelectedValue);
        setupFieldFocus(myMottoEditText, myMottoWrap, myMottoSelectedWrap, myMottoSelectedValue);
        setupFieldFocus(mySafeWordEditText, mySafeWordWrap, mySafeWordSelectedWrap, mySafeWordSelectedValue);
    }

    /**
     * On focus the field shows its cursor, gets the white frame and its wrap is brought above its
     * siblings. On losing focus, non-empty text collapses into the summary; an empty field stays
     * an editor with the default frame.
     */
    private void setupFieldFocus(final EditText field, final RelativeLayout wrap, final RelativeLayout selectedWrap, final TextView selectedValue) {

        field.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    field.setCursorVisible(true);
                    AppUtils.setBackgroundKeepPadding(wrap, R.drawable.white_frame);
                    wrap.bringToFront();
                    resetFocusHint(null);
                } else {
                    if (!field.getText().toString().isEmpty()) {
                        field.setVisibility(View.INVISIBLE);
                        selectedWrap.setVisibility(View.VISIBLE);
                        selectedValue.setText(field.getText());
                    }
                    AppUtils.setBackgroundKeepPadding(wrap, R.drawable.field_1);
                }
            }
        });
    }

    /**
     * Empty text counts as valid and only resets the style. A length of 1 to 2 or above 20 gets
     * red styling and returns false. The nickname error text itself is shown only by validateForm.
     */
    private boolean validateNickname() {

        boolean success = true;

        int nLength = nickNameEdit.getText().toString().length();
        if (nLength == 0) {
            resetNickStyle();
        } else if (nLength < minNickLength || nLength > maxNickLength) {

            showFieldError(nickNameEdit, nickNameWrap, nickNameImage);

            success = false;
        } else {
            hideNickError();
        }

        return success;
    }

    /**
     * A date counts as set when its summary wrap is visible, which only showBirthDate makes so. No
     * Calendar value is checked here.
     */
    private boolean validateDateOfBirth() {

        boolean success = true;

        if (dateOfBirthSelectedWrap.getVisibility() != View.VISIBLE) {
            showFieldError(dateOfBirthText, dateOfBirthWrap, null);
            success = false;
        } else {
            resetDateOfBirthStyle();
        }

        return success;
    }

    private void resetNickStyle() {
        AppUtils.setBackgroundKeepPadding(nickNameWrap, R.drawable.field_1);
        nickNameImage.setVisibility(View.GONE);
        nickNameEdit.setHintTextColor(signUpActivity.getResources().getColor(R.color.medium_body));
    }

    private void resetDateOfBirthStyle() {

        AppUtils.setBackgroundKeepPadding(dateOfBirthWrap, R.drawable.field_1);
        dateOfBirthText.setTextColor(signUpActivity.getResources().getColor(R.color.medium_body));
    }

    /**
     * Shared red error style: the wrap is forced visible and brought to the front, and the text
     * and hint turn red. The alert icon is optional; the date of birth check passes null because
     * it has none.
     */
    private void showFieldError(TextView textView, RelativeLayout wrap, ImageView imageView) {
        wrap.setVisibility(View.VISIBLE);
        AppUtils.setBackgroundKeepPadding(wrap, R.drawable.field_3);
        textView.setHintTextColor(signUpActivity.getResources().getColor(R.color.red));
        textView.setTextColor(signUpActivity.getResources().getColor(R.color.red));
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.alert_icon);
        }
        wrap.bringToFront();
    }

    /**
     * Every visible string comes from AppUtils.translate by key, and the header buttons are
     * upper-cased.
     */
    private void setLabels() {
        uploadYourImageLabel.setText(AppUtils.translate(signUpActivity, "upload your image"));
        iAmA.setText(AppUtils.translate(signUpActivity, "i'm a"));
        iAmASelectedHeader.setText(AppUtils.translate(signUpActivity, "i'm a"));
        nickNameEdit.setHint(AppUtils.translate(signUpActivity, "nickname1"));
        nickNameSelectedHeader.setText(AppUtils.translate(signUpActivity, "nickname1"));
        imIntoText.setText(AppUtils.translate(signUpActivity, "im_into"));
        imIntoSelectedHeader.setText(AppUtils.translate(signUpActivity, "im_into"));
        imIntoSelectedValue.setText(AppUtils.translate(signUpActivity, "im"));
        dateOfBirthText.setText(AppUtils.translate(signUpActivity, "date of birth1"));
        dateOfBirthSelectedHeader.setText(AppUtils.translate(signUpActivity, "date of birth1"));
        myMottoEditText.setHint(AppUtils.translate(signUpActivity, "about_plce_hldr"));
        myMottoSelectedHeader.setText(AppUtils.translate(signUpActivity, "my motto2"));
        mySafeWordEditText.setHint(AppUtils.translate(signUpActivity, "my_safe_wrd1"));
        mySafeWordSelectedHeader.setText(AppUtils.translate(signUpActivity, "my_safe_wrd1"));
        pendingApproval.setText(AppUtils.translate(signUpActivity, "pending"));
        headerDone.setText(AppUtils.translate(signUpActivity, "done_big").toUpperCase());
        keyboardDone.setText(AppUtils.translate(signUpActivity, "close17").toUpperCase());
        hideAgeText.setText(AppUtils.translate(signUpActivity, "hide_age2"));
        headerNext.setText(AppUtils.translate(signUpActivity, "signup_finish").toUpperCase());
    }

    // The keyboard listener sits on the activity's root view, so it is removed with this view and
    // registered again when the view is reused.
    @Override
    public void onDestroyView() {
        signUpActivity.findViewById(R.id.root_view).getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        super.onDestroyView();
    }

    //Register a global layout listener which does a soft keyboard visibility check
    private void registerKeyboardListener() {

        // The listener watches the activity's root view, because the keyboard changes the window
        // frame rather than this fragment's own layout.
        final RelativeLayout relativeLayout = (RelativeLayout) signUpActivity.findViewById(R.id.root_view);

        keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();

                //r will be populated with the coordinates of your view that area still visible.
                View parentView = (View) relativeLayout.getParent();
                parentView.getWindowVisibleDisplayFrame(r);

                // heightDiff is the root height minus the visible frame height. With a 1920 px
                // root and a 1100 px visible frame it is 820, which is above 1920 / 3 = 640, so
                // the keyboard counts as open.
                int heightDiff = parentView.getRootView().getHeight() - (r.bottom - r.top);

                if (heightDiff > parentView.getRootView().getHeight() / 3) { // if more than 1/3 of the screen, its probably a keyboard...

                    if (!myMottoEditText.hasFocus()) {

                        // Duration 0 makes the translation take effect at once instead of
                        // animating.
                        fragmentWrapper.animate().translationY(AppUtils.dpToPx(-keyboardOffset, signUpActivity)).setDuration(0);
                    } else {

                        // The motto field is moved 40 more up than the other fields.
                        fragmentWrapper.animate().translationY(AppUtils.dpToPx(-(keyboardOffset + 40), signUpActivity)).setDuration(0);
                    }

                    // While typing, the next button is hidden and the keyboard done button is
                    // shown in its place.
                    keyboardWasShown = true;
                    keyboardOpen = true;
                    headerNext.clearAnimation();
                    headerNext.setVisibility(View.GONE);
                    keyboardDone.setVisibility(View.VISIBLE);
                } else {

                    // The reset runs only on the first closed-keyboard pass after an open one,
                    // since keyboardWasShown is cleared just below. Later layout passes skip it.
                    if (keyboardWasShown) {

                        fragmentWrapper.animate().translationY(AppUtils.dpToPx(0, signUpActivity)).setDuration(0);
                        keyboardOpen = false;

                        // Remove focus from any input fields.
                        requestFocusLayout.requestFocus();
                    }

                    keyboardWasShown = false;
                    keyboardDone.clearAnimation();
                    keyboardDone.setVisibility(View.GONE);

                    // The next button comes back only when the form page, child 0, is showing, not
                    // on a list page.
                    if (viewSwitcher.getDisplayedChild() == 0) {
                        headerNext.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    private void showGenderError(String error) {
        genderErrorInfoLayout.setVisibility(View.VISIBLE);
        genderErrorInfoText.setText(error);
        genderErrorInfoLayout.setTag("wasVisible");
    }

    private void hideGenderError() {
        genderErrorInfoLayout.setVisibility(View.GONE);
    }

    private void showNickError(String error) {
        nicknameErrorInfoLayout.setVisibility(View.VISIBLE);
        nicknameErrorInfoText.setText(error);
    }

    private void hideNickError() {
        if (nicknameErrorInfoLayout.getVisibility() == View.VISIBLE) {
            nicknameErrorInfoLayout.setVisibility(View.GONE);
        }
    }

    private void showDateOfBirthError(String error) {
        dateOfBirthErrorInfoLayout.setVisibility(View.VISIBLE);
        dateOfBirthErrorInfoText.setText(error);
    }

    private void hideDateOfBirthError() {
        if (dateOfBirthErrorInfoLayout.getVisibility() == View.VISIBLE) {
            dateOfBirthErrorInfoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The form is copied into MySelf only when a view exists, and onCreateView restores it
        // from there. The photo description goes into the bundle instead.
        if (fragmentView != null) {
            saveFormToProfile();
        }

        if (profilePicDescription != null) {
            savedInstanceState.putString("profilePicDescription", profilePicDescription);
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    //Handle the return from an intent
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both request codes return the same extras: full and cropped bitmap paths, a crop object
        // and a description. Any other result, including a cancel, is ignored.
        if ((requestCode == 1 || requestCode == 2) && resultCode == Activity.RESULT_OK) {

            // The local fullImagePath and cropImagePath shadow the fields, so the temporary-file
            // paths used by onCreateView and finishSignUp do not change here.
            String fullImagePath = data.getStringExtra("fullImagePath");
            GlobalData.getInstance().getMySelf().setBigBitmap(ImageUtils.readBitmap(fullImagePath));

            String cropImagePath = data.getStringExtra("cropImagePath");
            GlobalData.getInstance().getMySelf().setSmallBitmap(ImageUtils.readBitmap(cropImagePath));

            ImageCropObject cropObject = data.getParcelableExtra("imageCropObject");
            GlobalData.getInstance().getMySelf().setCropObject(cropObject);

            profilePicDescription = data.getStringExtra("description");

            refreshPhoto();

            if (LorrinoAnalytics.getInstance().isAnonymousModeAllowed()) {
                AppUtils.trackEvent(signUpActivity, "anonymous photo upload main profile photo done button", "anonymous signup", null);
            } else {
                AppUtils.trackEvent(signUpActivity, "photo upload main profile photo done button", "regular signup", null);
            }
        }
    }

    /**
     * Shows the cropped profile image and marks it as pending approval.
     */
    private void refreshPhoto() {

        // The cropped small bitmap is what the form shows. The full bitmap stays in MySelf for the
        // upload.
        ImageUtils.showImage(signUpActivity, uploadYourImage, GlobalData.getInstance().getMySelf().getSmallBitmap(),
                R.drawable.mask_android_gradient, null, false);

        uploadYourImageLabel.setVisibility(View.GONE);
        uploadYourImageAlert.setVisibility(View.GONE);
        pendingApproval.setVisibility(View.VISIBLE);
    }

    /**
     * imageUri may be null, as it is from the edit button. The sign-up flag and any description
     * are passed along, and the result comes back with request code 2.
     */
    private void openImageEditor(Uri imageUri) {
        Intent intent = new Intent(signUpActivity, ImageUploadActivity.class);
        intent.putExtra("imageUri", imageUri);
        intent.putExtra("signup", true);

        if (profilePicDescription != null) {
            intent.putExtra("description", profilePicDescription);
        }

        startActivityForResult(intent, 2);
    }

    private void showMainPage() {

        // Before switching back, the summary of whichever list was open is refreshed. Viewing the
        // interests list also sends a tracking event.
        if (imIntoList.getVisibility() == View.VISIBLE) {
            showSelectionSummary(GlobalData.getGlobal().getMySelf().getImIntoGender(), imIntoText, imIntoSelectedWrap, imIntoSelectedValue);
        } else if (myKinksList.getVisibility() == View.VISIBLE) {

            if (LorrinoAnalytics.getInstance().isAnonymousModeAllowed()) {
                AppUtils.trackEvent(signUpActivity, "anonymous sign up kink list done button", "anonymous signup", null);
            } else {
                AppUtils.trackEvent(signUpActivity, "sign up kink list done button", "regular signup", null);
            }

            showSelectionSummary(GlobalData.getGlobal().getMySelf().getInterests(), myKinksText, myKinksSelectedWrap, myKinksSelectedValue);
        }

        viewSwitcher.setInAnimation(signUpActivity, R.anim.slide_in_from_left);
        viewSwitcher.setOutAnimation(signUpActivity, R.anim.slide_out_to_right);

        // The listener goes on the animation just set by setInAnimation. The lists are hidden only
        // when the slide-in ends, so they stay drawn during the transition.
        viewSwitcher.getInAnimation().setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideLists();
            }
        });

        viewSwitcher.setDisplayedChild(0);

        headerNext.setVisibility(View.VISIBLE);
        AppUtils.enableTouchFade(headerNext);
        headerDone.clearAnimation();
        headerDone.setVisibility(View.GONE);
        backClickWrap.clearAnimation();
        backClickWrap.setVisibility(View.GONE);
        signupTitle.setText(AppUtils.translate(signUpActivity, "signup1"));
    }

    /**
     * The reverse of showMainPage. It hides every list, shows the one asked for, slides to child 1
     * and sets the title from the translated titleKey.
     */
    private void showListPage(View list, String titleKey) {

        hideLists();
        list.setVisibility(View.VISIBLE);
        headerNext.clearAnimation();
        headerNext.setVisibility(View.GONE);
        backClickWrap.setVisibility(View.VISIBLE);
        AppUtils.enableTouchFade(backClickWrap);
        viewSwitcher.setInAnimation(signUpActivity, R.anim.slide_in_from_right);
        viewSwitcher.setOutAnimation(signUpActivity, R.anim.slide_out_to_left);
        viewSwitcher.setDisplayedChild(1);
        signupTitle.setText(AppUtils.translate(signUpActivity, titleKey));
    }

    private void hideLists() {
        imIntoList.setVisibility(View.GONE);
        listScrollView.setVisibility(View.GONE);
        myKinksList.setVisibility(View.GONE);
    }

    /**
     * Return True if any back navigation must be interrupted
     */
    public boolean handleBackPressed() {

        // On a list page, back returns to the form and consumes the event. With the keyboard open
        // it hides headerDone but still returns false, so the caller's own back handling goes
        // ahead.
        if (viewSwitcher.getDisplayedChild() != 0) { // List page

            if (imIntoList.getVisibility() == View.VISIBLE) {
            }

            showMainPage();

            return true;
        } else if (keyboardOpen) { // Keyboard

            headerDone.clearAnimation();
            headerDone.setVisibility(View.GONE);
        }

        return false;
    }

    /**
     * Removes the selected I'm Into option.
     */
    private void clearImInto() {

        imIntoSelectedWrap.setVisibility(View.INVISIBLE);
        imIntoText.setVisibility(View.VISIBLE);

        if (viewSwitcher.getDisplayedChild() != 0) {
            showMainPage();
        }
    }

    /**
     * @return True if the username, safeword or motto contains any bad language, False if none where found
     */
    private boolean containsBadLanguage() {

        // Checks the trimmed nickname, safe word and motto in that order and stops at the first
        // hit. Each call passes the whole field text to isBadWord.
        boolean contains = false;

        ConfigManager c = ConfigManager.getInstance();

        if (c.isBadWord(nickNameEdit.getText().toString().trim())) {
            contains = true;
        } else if (c.isBadWord(mySafeWordEditText.getText().toString().trim())) {
            contains = true;
        } else if (c.isBadWord(myMottoEditText.getText().toString().trim())) {
            contains = true;
        }

        return contains;
    }

    /**
     * A future date, or an age under 18, resets the picker to today minus 18 years and stores
     * nothing; the under-18 case also shows an overlay. A birth date 17 years back fails, 18 years
     * back passes. A valid date is shown, stored in MySelf and its error cleared.
     */
    private void onDatePicked(DatePicker datePicker) {

        Calendar currentCal = Calendar.getInstance();

        Calendar selectedCal = Calendar.getInstance();
        // Calendar.getInstance keeps the current time of day, so only year, month and day are
        // replaced from the picker.
        selectedCal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

        if (selectedCal.getTimeInMillis() > currentCal.getTimeInMillis()) {

            datePicker.updateDate(currentCal.get(Calendar.YEAR) - 18, currentCal.get(Calendar.MONTH),
                    currentCal.get(Calendar.DAY_OF_MONTH));
        } else if (AppUtils.getYearsSince(selectedCal.getTime()) < 18) {

            datePicker.updateDate(currentCal.get(Calendar.YEAR) - 18, currentCal.get(Calendar.MONTH),
                    currentCal.get(Calendar.DAY_OF_MONTH));

            signUpActivity.showTextOverlay(AppUtils.translate(signUpActivity, "age pop up"), AppUtils.translate(signUpActivity, "ok23"),
                    null, true, new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            signUpActivity.hideOverlay(true);
                        }
                    });
        } else {

            showBirthDate(selectedCal);

            GlobalData.getInstance().getMySelf().setBirthdate(selectedCal);
            resetDateOfBirthStyle();
            hideDateOfBirthError();
        }
    }

    private void showBirthDate(Calendar selectedCal) {

        // The pattern MMM dd, yyyy uses the default locale for month names. The placeholder is
        // swapped for the summary only the first time.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");

        if (dateOfBirthSelectedWrap.getVisibility() != View.VISIBLE) {
            dateOfBirthSelectedWrap.setVisibility(View.VISIBLE);
            dateOfBirthText.setVisibility(View.INVISIBLE);
        }

        dateOfBirthSelectedValue.setText(formatter.format(selectedCal.getTime()));
    }

    /**
     * Lets the user pick the date of birth.
     */
    private void showDatePicker() {

        // The picker starts at today minus 18 years, or at the stored birthdate when there is one.
        Calendar calendar = Calendar.getInstance();

        int startYear = calendar.get(Calendar.YEAR) - 18;
        int startMonth = calendar.get(Calendar.MONTH);
        int startDay = calendar.get(Calendar.DAY_OF_MONTH);

        if (GlobalData.getGlobal().getMySelf().getBirthdate() != null) {

            startYear = GlobalData.getGlobal().getMySelf().getBirthdate().get(Calendar.YEAR);
            startMonth = GlobalData.getGlobal().getMySelf().getBirthdate().get(Calendar.MONTH);
            startDay = GlobalData.getGlobal().getMySelf().getBirthdate().get(Calendar.DAY_OF_MONTH);
        }

        // No date-set listener is passed. The positive button reads the picker directly and passes
        // it to onDatePicked, and cancel does nothing.
        TitledDatePickerDialog datePickerDialog = new TitledDatePickerDialog(signUpActivity, null,
                startYear, startMonth, startDay);
        datePickerDialog.setDialogTitle(AppUtils.translate(signUpActivity, "date of birth"));

        datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, AppUtils.translate(signUpActivity, "done_big3"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onDatePicked(((TitledDatePickerDialog) dialog).getDatePicker());
                    }
                });
        datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, AppUtils.translate(signUpActivity, "cancel"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        // Blocking descendant focus keeps the picker's child views from taking focus, so its
        // fields are not edited through the keyboard.
        datePickerDialog.getDatePicker().setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

        datePickerDialog.show();
    }

    /**
     * Class which mainly exists so a Title can be added to the DatePickerDialog.
     */
    public class TitledDatePickerDialog extends DatePickerDialog {

        /**
         * Kept so the same title can be applied again after every date change.
         */
        private CharSequence title;

        public TitledDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {

            super(context, callBack, year, monthOfYear, dayOfMonth);
        }

        public void setDialogTitle(CharSequence title) {

            this.title = title;
            setTitle(title);
        }

        /**
         * The base class may change the title when the date changes, so the stored title is set
         * again after calling it.
         */
        @Override
        public void onDateChanged(DatePicker view, int year, int month, int day) {

            super.onDateChanged(view, year, month, day);
            setTitle(title);
        }
    }

    /**
     * Scroll offset of the motto view at ACTION_DOWN. It is compared at ACTION_UP to tell a tap
     * from a scroll.
     */
    private int savedScrollY = 0;

    // Lets the motto value scroll inside the main scroll view and opens the motto editor on a tap.
    private void setupScrollTouch() {

        final View myMottoScroll = fragmentView.findViewById(R.id.myMottoValueScrollview);

        View mainScrollView = fragmentView.findViewById(R.id.mainScrollView);

        mainScrollView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Touches on the main scroll view also tell the motto scroll's parent not to
                // intercept. Returning false lets the event carry on as usual.
                myMottoScroll.getParent().requestDisallowInterceptTouchEvent(true); //Disallow the touch request for parent scroll on touch of child view
                return false;
            }
        });

        myMottoScroll.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                v.getParent().requestDisallowInterceptTouchEvent(true);

                // An equal offset at down and up means no scrolling happened. Down at 120 and up
                // at 120 opens the motto editor; up at 180 does not.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    savedScrollY = myMottoScroll.getScrollY();
                } else if (event.getAction() == MotionEvent.ACTION_UP && savedScrollY == myMottoScroll.getScrollY()) {

                    showEditor(myMottoEditText, myMottoSelectedWrap);
                }

                return false;
            }
        });
    }


    /**
     * Runs after editProfile succeeds. It deletes the temporary images, reports analytics, saves
     * the login and fetches the profile again. A successful fetch replaces MySelf and opens
     * MainActivity; an error hides the progress bar and shows the network popup.
     */
    private void finishSignUp() {

        // Delete temp image
        File file = new File(fullImagePath);
        file.delete();

        file = new File(cropImagePath);
        file.delete();

        // Gender is reported only when the config app id matches the WHIPLR code; otherwise 0 is
        // sent.
        int gender = 0;
        if (ConfigManager.getInstance().getConfig().getAppId().equals(AppTypes.Orientation.WHIPLR.getCode())) {
            gender = GlobalData.getInstance().getMySelf().getGender().getCode();
        }

        if (LorrinoAnalytics.getInstance().isAnonymousModeAllowed()) {
            AppUtils.trackEvent(signUpActivity, "anonymous sign up 2 done button", "anonymous signup", null);
        } else {
            AppUtils.trackEvent(signUpActivity, "sign up 2 done button", "regular signup", null);
        }


        { // ANALYTICS
            LorrinoAnalytics.getInstance().reportGoal(signUpActivity, "Allow anonimous mode");
            LorrinoAnalytics.getInstance().trackSignup();
            LorrinoAnalytics.getInstance().trackSetGender(gender);

            // Codes 1 and 2 are shifted down by one, anything else is sent as -1.
            int sexuality = ((gender == 1 || gender == 2) ? gender - 1 : -1);

            // With the shift above, code 1 gives 0, 2 gives 1 and 3 gives -1. getBirthdate is
            // dereferenced here. Validation requires the date summary, which this class shows only
            // alongside a stored birthdate.
            LorrinoAnalytics.getInstance().shareUserInfo(AppUtils.getYearsSince(GlobalData.getInstance().getMySelf().getBirthdate().getTime()),
                    sexuality, GlobalData.getGlobal().getLocation()
            );
        }

        // Email and password from MySelf are stored through AppPreferences, together with the true
        // flag.
        AppPreferences.getInstance().saveLogin(signUpActivity, true, GlobalData.getInstance().getMySelf().getEmail(),
                GlobalData.getInstance().getMySelf().getPassword());

        ApiClient.buildUserIdentity().fetchMySelf(signUpActivity, GlobalData.getGlobal().getMySelf().getUserId(),
                new ApiClient.MySelfCallback() {

                    @Override
                    public void onResult(WPRFetisher content) {

                        // The fetched profile replaces MySelf entirely before the surveys and
                        // gifts are loaded and the main screen opens.
                        GlobalData.getInstance().setMySelf((MySelf) content);

                        ApiClient.buildUserIdentity().loadSurveys(signUpActivity);
                        ApiClient.buildUserIdentity().loadGifts(signUpActivity, (ApiClient.GiftsCallback) null);

                        launchMainActivity();
                    }

                    @Override
                    public void onError(int code) {
                        headerProgressBar.setVisibility(View.GONE);

                        signUpActivity.showNetworkErrorPopup();
                    }
                }, null);
    }

    /**
     * Adds the own profile to the global data, starts the MainActivity and closes the sign up.
     */
    private void launchMainActivity() {

        GlobalData.getInstance().addFetisher(GlobalData.getInstance().getMySelf());

        Intent intent = new Intent(signUpActivity, MainActivity.class);
        ChatBoardFragment.currentTab = 1;

        // Any running MainActivity is finished, and the global busy flag cleared, before the new
        // one is started.
        if (MainActivity.instance != null) {
            GlobalData.getGlobal().setBusy(false);
            MainActivity.instance.finish();
        }

        startActivity(intent);
        // The flag is cleared before finish so the sign-up activity's teardown sees it as false.
        signUpActivity.stopServiceOnDestroy = false;
        signUpActivity.finish();
    }
}
