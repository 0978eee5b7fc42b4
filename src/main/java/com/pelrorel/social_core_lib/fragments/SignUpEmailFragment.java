/*
 * Runs the first step of sign-up: the user enters an email and password, both are checked locally,
 * and the server is asked whether the email is already registered. If it is, an overlay offers a
 * new email, password recovery or contact. If it is not, a MySelf profile is built and sent
 * through updateProfile, credentials are saved and SignUpProfileFragment is shown. The inflated
 * view is cached in layoutView and handed back on later onCreateView calls, while the overlay,
 * header button, focus holder and root view all belong to the hosting SignUpActivity. A global
 * layout listener on that activity's root view shifts the form up while the soft keyboard is open;
 * it is added on each view creation and removed in onDestroyView or after a successful sign-up.
 */
package com.pelrorel.social_core_lib.fragments;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.resources.R;
import com.pelrorel.social_core_lib.activities.ContactUsActivity;
import com.pelrorel.social_core_lib.activities.ForgotPasswordActivity;
import com.pelrorel.social_core_lib.activities.SignUpActivity;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.NoUnderlineSpan;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.enumerators.Error;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;
import com.pelrorel.social_core_lib.utils.GPS;
import com.pelrorel.social_core_lib.utils.GlobalData;

/**
 * One onClick dispatches by view id for the next button and the three overlay options, and one
 * onTouch handles the overlay wrapper and its inner container.
 */
public class SignUpEmailFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    private EditText passwordField;
    private EditText emailField;
    RelativeLayout passwordWrapper, emailWrapper;
    ImageView uploadImage;
    View layoutView;
    ImageView whiplrLogo;
    ImageView passwordImage, emailImage;
    private TextView nextButton;
    TextView headerNextButton;
    private TextView termsInfo;
    ProgressBar progressBar;
    RelativeLayout emailExistsWrapper;
    RelativeLayout emailExistsContainer;
    SignUpActivity signUpActivity;
    TextView emailExistsHeader, tapToText, optionSignUp, optionRecover, optionContact, additionalText;
    private LinearLayout errorLayout;
    private TextView errorText;
    /**
     * Set by showErrorCode and showErrorMessage. The email watcher reads it so the next valid edit
     * keeps the reported email error on screen, then resets it, so only one edit is skipped.
     */
    private boolean skipNextEmailCheck = false;
    MySelf user;
    private static int defaultOffset = 55;
    /**
     * Set true when the layout listener shifts the form up and false when it moves it back.
     */
    private boolean layoutShifted = false;
    /**
     * Holds whether the previous layout pass saw the keyboard open, so the form is moved back and
     * focus is reset only on the open-to-closed change, not on every layout pass with the keyboard
     * closed.
     */
    private boolean keyboardShown = false;
    LinearLayout focusLayout;
    private RelativeLayout fragmentWrapper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View layoutView = null;

        // Without a config model a bare placeholder View is returned and nothing is bound.
        // signUpActivity and layoutView stay null, which is why onDestroyView checks layoutView
        // before unregistering.
        if (ConfigManager.getInstance().getConfig().getModel() == null) {
            layoutView = new View(getActivity());

        } else if (this.layoutView != null) {
            if (this.layoutView.getParent() != null) {
                ((FrameLayout) this.layoutView.getParent()).removeView(this.layoutView);
            }
            // Only this reuse path hides the activity's header next button; the first-creation
            // path leaves its visibility unchanged.
            headerNextButton.setVisibility(View.GONE);
            registerLayoutListener();
            layoutView = this.layoutView;

        } else {
            // signUpActivity must be assigned before bindViews, which looks up the activity-owned
            // views through it. setLabels and setupStyles then rely on the fields that bindViews
            // filled.
            user = new MySelf();
            signUpActivity = (SignUpActivity) getActivity();
            // Inflated with a null root so the layout is not attached here; the fragment manager
            // attaches the returned view.
            layoutView = getLayoutInflater(savedInstanceState).inflate(R.layout.fragment_signup1, null);
            this.layoutView = layoutView;
            bindViews(layoutView);
            setLabels();
            setupStyles();
            nextButton.setOnClickListener(this);
            headerNextButton.setOnClickListener(this);
            optionSignUp.setOnClickListener(this);
            optionRecover.setOnClickListener(this);
            optionContact.setOnClickListener(this);
            // The layout listener is attached to the activity's root view, not to this fragment.
            // It stays active until unregisterLayoutListener runs after a successful sign-up or
            // when this fragment's view is destroyed; a reused view registers it again.
            registerLayoutListener();

            // For every flavor except the one checked, the logo height is set to 180 dp converted
            // to pixels. The layout params object is changed in place before the view's first
            // layout.
            if (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) whiplrLogo.getLayoutParams();
                layoutParams.height = AppUtils.dpToPx(180, getContext());
            }

            // The screen is tracked under a different name for anonymous users, and only when the
            // view is first created, not when it is reused.
            if (AppUtils.isAnonymousUser()) {
                AppUtils.trackScreen(signUpActivity, "Signup Email Anonymous");
            } else {
                AppUtils.trackScreen(signUpActivity, "Signup Email");
            }

            setupTermsText();
        }

        return layoutView;
    }

    /**
     * Unregisters only when a view was actually inflated, which mirrors the condition under which
     * the listener was registered.
     */
    @Override
    public void onDestroyView() {
        if (this.layoutView != null) {
            unregisterLayoutListener();
        }
        super.onDestroyView();
    }

    /**
     * Form controls come from the inflated fragment layout, and the overlay, header button and
     * focus holder come from the activity. Watchers and focus listeners are attached last because
     * they use the fields bound just above.
     */
    public void bindViews(View view) {
        errorLayout = (LinearLayout) view.findViewById(R.id.errorInfoLayout);
        errorText = (TextView) view.findViewById(R.id.errorInfoText);
        passwordField = (EditText) view.findViewById(R.id.password);
        emailField = (EditText) view.findViewById(R.id.email);
        passwordWrapper = (RelativeLayout) view.findViewById(R.id.passwordWrap);
        emailWrapper = (RelativeLayout) view.findViewById(R.id.emailWrap);
        nextButton = (TextView) view.findViewById(R.id.next);
        termsInfo = (TextView) view.findViewById(R.id.termsInfo);
        whiplrLogo = (ImageView) view.findViewById(R.id.whiplrLogo);
        passwordImage = (ImageView) view.findViewById(R.id.passwordImage);
        emailImage = (ImageView) view.findViewById(R.id.emailImage);
        progressBar = (ProgressBar) view.findViewById(R.id.progBar);
        uploadImage = (ImageView) view.findViewById(R.id.upload_your_image);
        fragmentWrapper = (RelativeLayout) view.findViewById(R.id.fragmentWrapper);

        emailExistsWrapper = (RelativeLayout) signUpActivity.findViewById(R.id.emailExistsWrapper);
        emailExistsContainer = (RelativeLayout) signUpActivity.findViewById(R.id.emailExistsContainer);
        emailExistsHeader = (TextView) signUpActivity.findViewById(R.id.emailExistsHeader);
        tapToText = (TextView) signUpActivity.findViewById(R.id.tapTo);
        optionSignUp = (TextView) signUpActivity.findViewById(R.id.optionSignUp);
        optionRecover = (TextView) signUpActivity.findViewById(R.id.optionRecover);
        optionContact = (TextView) signUpActivity.findViewById(R.id.optionContact);
        additionalText = (TextView) view.findViewById(R.id.additional_text);
        focusLayout = (LinearLayout) signUpActivity.findViewById(R.id.requestFocus);
        headerNextButton = (TextView) signUpActivity.findViewById(R.id.headerNext);

        addTextWatchers();
        setupFocusListeners();
    }


    /**
     * The footer is built by replacing the placeholder keys with the translated labels, finding
     * each label with indexOf and giving that range a clickable span and a red color. For example,
     * footer "terms_conds / privacy_policy" with labels "Terms" and "Privacy" gives "Terms /
     * Privacy": the terms span covers 0..5 and the privacy span covers 8..15. A label that is not
     * found (-1) gets no span. Only the first occurrence of each label is linked.
     */
    private void setupTermsText() {

        String footerText = AppUtils.translate(getContext(), "footer_signup_privacy");
        final String terms = AppUtils.translate(getContext(), "terms_conds");
        final String privacy = AppUtils.translate(getContext(), "privacy_policy");

        String text = footerText.replace("terms_conds", terms).replace("privacy_policy", AppUtils.translate(getContext(), "privacy_policy"));

        int termsIndex = text.indexOf(terms);
        int privIndex = text.indexOf(privacy);

        SpannableString spannableString = new SpannableString(text);

        // Without LinkMovementMethod the TextView does not deliver taps to the clickable spans
        // below.
        termsInfo.setMovementMethod(LinkMovementMethod.getInstance());

        if (termsIndex != -1) {
            spannableString.setSpan(new NoUnderlineSpan(text) {
                @Override
                public void onClick(View textView) {
                    // Each link opens a WebPageFragment whose "url" argument is the endpoint named
                    // WEBTERMS or WEBPRIVACY, sliding in from the bottom over this fragment.
                    WebPageFragment webPageFragment = new WebPageFragment();
                    Bundle bundle = new Bundle();

                    bundle.putString("url", ConfigManager.getInstance().getConfig().getEndpoint("WEBTERMS"));
                    webPageFragment.setArguments(bundle);
                    signUpActivity.addFragment(webPageFragment, R.anim.slide_in_from_bottom);
                }
            }, termsIndex, termsIndex + terms.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(signUpActivity, R.color.red)), termsIndex, termsIndex + terms.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (privIndex != -1) {
            spannableString.setSpan(new NoUnderlineSpan(text) {
                @Override
                public void onClick(View textView) {
                    WebPageFragment webPageFragment = new WebPageFragment();
                    Bundle bundle = new Bundle();

                    bundle.putString("url", ConfigManager.getInstance().getConfig().getEndpoint("WEBPRIVACY"));
                    webPageFragment.setArguments(bundle);
                    signUpActivity.addFragment(webPageFragment, R.anim.slide_in_from_bottom);
                }
            }, privIndex, privIndex + privacy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(signUpActivity, R.color.red)), privIndex, privIndex + privacy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        termsInfo.setText(spannableString);
    }

    /**
     * Every visible label comes from a translation key, so the layout's own texts are overwritten.
     */
    private void setLabels() {
        nextButton.setText(AppUtils.translate(signUpActivity, "next_big"));
        emailExistsHeader.setText(AppUtils.translate(signUpActivity, "email_exists"));
        tapToText.setText(AppUtils.translate(signUpActivity, "tap_to"));
        optionSignUp.setText(AppUtils.translate(signUpActivity, "signup_new_mail"));
        optionRecover.setText(AppUtils.translate(signUpActivity, "recover_pass"));
        optionContact.setText(AppUtils.translate(signUpActivity, "contact_us_big"));
    }

    private void setupStyles() {
        AppUtils.enableTouchFade(nextButton);
        AppUtils.enableTouchFade(optionSignUp);
        AppUtils.enableTouchFade(optionRecover);
        AppUtils.enableTouchFade(optionContact);
        // These touch listeners send overlay touches to onTouch, which dismisses the overlay on
        // outside touches and swallows touches on the inner container.
        emailExistsWrapper.setOnTouchListener(this);
        emailExistsContainer.setOnTouchListener(this);
    }

    /**
     * Each keystroke revalidates its field. The validators themselves paint the error style on
     * invalid non-empty text, so errors appear while typing; the watchers only add the clearing
     * step once the text is valid.
     */
    private void addTextWatchers() {
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //Nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (validatePassword()) {
                    clearFieldError(passwordField, passwordWrapper, passwordImage);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //Nothing
            }
        });

        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //Nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (validateEmail()) {
                    // After a server-reported error the first valid edit leaves the red email
                    // style in place and only resets the flag; the following valid edit clears it.
                    if (skipNextEmailCheck == false) {
                        clearFieldError(emailField, emailWrapper, emailImage);
                    } else {
                        skipNextEmailCheck = false;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //Nothing
            }
        });
    }

    private void setupFocusListeners() {
        setFocusBehavior(emailField, emailWrapper, emailImage);
        setFocusBehavior(passwordField, passwordWrapper, passwordImage);
    }

    /**
     * While the error icon is visible, focus changes leave the red error styling untouched.
     * Otherwise a focused field gets the white frame and an unfocused one the normal frame. The
     * wrapper is always brought to front on focus so its frame draws above neighboring fields.
     */
    private void setFocusBehavior(final EditText field, final RelativeLayout wrap, final View icon) {
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (icon.getVisibility() != View.VISIBLE) {
                        field.setCursorVisible(true);
                        field.setTextColor(signUpActivity.getResources().getColor(R.color.color1));
                        AppUtils.setBackgroundKeepPadding(wrap, R.drawable.white_frame);
                    }

                    wrap.bringToFront();

                } else {
                    if (icon.getVisibility() != View.VISIBLE) {
                        field.setTextColor(signUpActivity.getResources().getColor(R.color.color1));
                        AppUtils.setBackgroundKeepPadding(wrap, R.drawable.field_1);
                    }
                }

            }
        });
    }

    /**
     * Hides the error icon and restores the normal text color, choosing the frame by focus state
     * so the result matches what setFocusBehavior would show. It leaves the hint color as is;
     * clearEmailError and clearPasswordError are what reset the hint color.
     */
    private void clearFieldError(EditText field, RelativeLayout fieldWrap, ImageView image) {
        image.setVisibility(View.GONE);

        if (field.hasFocus() == false) {
            field.setTextColor(signUpActivity.getResources().getColor(R.color.color1));
            AppUtils.setBackgroundKeepPadding(fieldWrap, R.drawable.field_1);

        } else {
            field.setTextColor(signUpActivity.getResources().getColor(R.color.color1));
            AppUtils.setBackgroundKeepPadding(fieldWrap, R.drawable.white_frame);
        }
    }

    /**
     * Making the icon visible also marks the field as in error for setFocusBehavior, so the red
     * styling survives focus changes until a clear method hides the icon again.
     */
    private void showFieldError(EditText field, RelativeLayout fieldWrap, ImageView image) {
        image.setVisibility(View.VISIBLE);
        AppUtils.setBackgroundKeepPadding(fieldWrap, R.drawable.field_3);
        field.setHintTextColor(signUpActivity.getResources().getColor(R.color.red));
        field.setTextColor(signUpActivity.getResources().getColor(R.color.red));
        image.setImageResource(R.drawable.alert_icon);
        fieldWrap.bringToFront();
    }

    /**
     * Both fields are cleared first, then the email is checked before the password, so only the
     * first failing field gets a message. With a bad email and a bad password, only
     * "invalid_email" is shown.
     */
    private boolean validateInputs() {
        boolean result = false;

        clearFieldErrors();

        // An empty email makes validateEmail clear the field and return false, and the branch then
        // paints the error anyway, so an empty email still shows as invalid on submit.
        if (validateEmail() == false) {
            showFieldError(emailField, emailWrapper, emailImage);
            showError(AppUtils.translate(signUpActivity, "invalid_email"));
        } else if (validatePassword() == false) {
            showFieldError(passwordField, passwordWrapper, passwordImage);
            showError(AppUtils.translate(signUpActivity, "password_error3"));
        } else {
            hideError();
            result = true;
        }

        return result;
    }

    /**
     * Valid lengths are 6 to 15 characters, inclusive. For example, "abc12" (5) fails and "abc123"
     * (6) passes. An empty field returns false but clears its error instead of showing one. Length
     * is checked on the text as typed.
     */
    private boolean validatePassword() {
        boolean result = false;

        if (passwordField.getText().toString().length() == 0) {
            clearPasswordError();

        } else if (passwordField.getText().toString().length() < 6 || passwordField.getText().toString().length() > 15) {
            showFieldError(passwordField, passwordWrapper, passwordImage);

        } else {
            result = true;
        }

        return result;
    }

    private boolean validateEmail() {
        boolean result = false;

        if (emailField.getText().toString().length() == 0) {
            clearEmailError();

        } else if (!AppUtils.matchesRegex(emailField.getText().toString(),
                "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
            showFieldError(emailField, emailWrapper, emailImage);

        } else {
            result = true;
        }

        return result;
    }

    /**
     * A single banner is shared by both fields and by the server error paths.
     */
    private void showError(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        errorText.setText(message);
    }

    private void hideError() {
        errorLayout.setVisibility(View.GONE);
    }

    private void clearFieldErrors() {
        clearEmailError();
        clearPasswordError();
    }

    private void clearEmailError() {
        AppUtils.setBackgroundKeepPadding(emailWrapper, R.drawable.field_1);
        emailImage.setVisibility(View.GONE);

        emailField.setHintTextColor(signUpActivity.getResources().getColor(R.color.color1));
    }

    private void clearPasswordError() {
        AppUtils.setBackgroundKeepPadding(passwordWrapper, R.drawable.field_1);
        passwordImage.setVisibility(View.GONE);

        passwordField.setHintTextColor(signUpActivity.getResources().getColor(R.color.color1));
    }


    /**
     * Adds the listener to the activity's root view, which is cast to RelativeLayout. The listener
     * keeps the fragment reachable from that root until unregisterLayoutListener removes it.
     */
    private void registerLayoutListener() {
        RelativeLayout rootView = (RelativeLayout) signUpActivity.findViewById(R.id.root_view);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }


    private void unregisterLayoutListener() {
        RelativeLayout rootView = (RelativeLayout) signUpActivity.findViewById(R.id.root_view);
        AppUtils.removeGlobalLayoutListener(rootView, globalLayoutListener);
    }

    // Shifts the form up while the soft keyboard covers more than a third of the screen
    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            RelativeLayout rootView = (RelativeLayout) signUpActivity.findViewById(R.id.root_view);
            ((View) rootView.getParent()).getWindowVisibleDisplayFrame(r);
            int screenHeight = ((View) rootView.getParent()).getRootView().getHeight();

            // The keypad height is the full root height minus the visible frame height. For
            // example, a 1920 px root with a visible frame from 0 to 1000 gives 920, which is
            // above the 640 threshold, so the form moves up by the screen height / 5, 384 px on a
            // 1920 px screen. The one-third threshold keeps smaller insets such as a status bar
            // from counting as a keyboard.
            int keypadHeight = screenHeight - (r.bottom - r.top);

            if (keypadHeight > screenHeight / 3) {
                // Translation is set as an absolute value with zero duration, so repeated layout
                // passes while the keyboard is open jump to the same offset instead of adding to
                // it.
                fragmentWrapper.animate().translationY(- AppUtils.getScreenSize(signUpActivity).y/5).setDuration(0);

                keyboardShown = true;
                layoutShifted = true;
            } else {
                if (keyboardShown == true) {
                    fragmentWrapper.animate().translationY(AppUtils.dpToPx(0, signUpActivity)).setDuration(0);
                    layoutShifted = false;
                    // Moving focus to the activity's focus holder takes it off the fields, so
                    // their focus listeners switch them back to the unfocused frame.
                    focusLayout.requestFocus();
                }

                keyboardShown = false;
            }
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.next) {
            // Focus is taken off the fields before validating, so the styling applied by
            // validation is not overridden by a later focus change.
            focusLayout.requestFocus();

            if (validateInputs()) {
                progressBar.setVisibility(View.VISIBLE);

                // A true result means the email is already registered: the field is marked and the
                // overlay fades in. A false result goes on to create the profile. On all error
                // routes the progress bar is hidden and the network popup is shown.
                ApiClient.buildUserIdentity().isEmailRegistered(signUpActivity, emailField.getText().toString(), new ApiClient.DetailsCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            showFieldError(emailField, emailWrapper, emailImage);
                            animateEmailExistsIn();
                            progressBar.setVisibility(View.GONE);
                        } else {
                            clearFieldError(emailField, emailWrapper, emailImage);
                            hideError();

                            // When preferences hold no email, the user id already stored in
                            // preferences is attached to the new profile. Otherwise the profile
                            // keeps whatever id a new MySelf starts with.
                            if (AppPreferences.getInstance().getEmail(signUpActivity) == null) {
                                user.setUserId(AppPreferences.getInstance().getUserId(signUpActivity));
                            }
                            user.setAppId(ConfigManager.getInstance().getConfig().getAppId());
                            user.setDeviceOS(AppTypes.Platform.ANDROID);
                            // The email is trimmed before sending; the password is sent as
                            // typed, matching the text that was validated.
                            user.setEmail(emailField.getText().toString().trim());
                            user.setPassword(passwordField.getText().toString());
                            user.setDeviceId(AppPreferences.getInstance().getRegistrationId(signUpActivity));
                            GPS gps = GlobalData.getInstance().getLocation();
                            user.setGps(gps);

                            // updateProfile has two failure routes, the done-callback's onError
                            // and a separate error callback. Both end by hiding the progress bar
                            // and showing the network popup; the first also shows a message for
                            // one error code.
                            ApiClient.buildUserIdentity().updateProfile(signUpActivity, user, new ApiClient.BundleDoneCallback() {
                                        @Override
                                        public void onComplete() {
                                            // The user id is read back from the same MySelf object
                                            // passed to updateProfile. Preferences, saved
                                            // credentials and the global user are all set before
                                            // navigation, so the next fragment sees them.
                                            AppPreferences.getInstance().setUserId(signUpActivity, user.getUserId());
                                            AppPreferences.getInstance().saveCredentials(signUpActivity, user.getEmail(), user.getPassword());
                                            GlobalData.getInstance().setMySelf(user);

                                            AppUtils.hideKeyboard(emailField);
                                            // Removed here because the listener drives this
                                            // fragment's wrapper from the activity root, and that
                                            // should stop once the next fragment replaces this
                                            // one.
                                            unregisterLayoutListener();

                                            LorrinoAnalytics.getInstance().trackSignup();

                                            if (AppUtils.isAnonymousUser()) {
                                                AppUtils.trackEvent(signUpActivity, "anonymous sign up 1 next button", "anonymous signup", null);

                                            } else {
                                                AppUtils.trackEvent(signUpActivity, "sign up 1 next button", "regular signup", null);
                                            }

                                            // The progress bar is not hidden on this route; the
                                            // screen is replaced instead.
                                            signUpActivity.showFragment(new SignUpProfileFragment(), -1, true);
                                        }

                                        @Override
                                        public void onError(int errorId) {
                                            if (errorId == AppTypes.ErrorCode.USERNOTEXISTS.getCode()) {
                                                showErrorMessage(errorId, AppUtils.translate(signUpActivity, "email_exists"));
                                            }

                                            progressBar.setVisibility(View.GONE);
                                            signUpActivity.showNetworkErrorPopup();
                                        }
                                    }, new ApiClient.BundleErrorCallback() {
                                        @Override
                                        public void onError(int errorId) {
                                            progressBar.setVisibility(View.GONE);
                                            signUpActivity.showNetworkErrorPopup();
                                        }
                                    }

                            );
                        }
                    }

                    @Override
                    public void onError(int errorId) {
                        progressBar.setVisibility(View.GONE);
                        signUpActivity.showNetworkErrorPopup();
                    }
                }, new ApiClient.DetailsErrorCallback() {
                    @Override
                    public void onError(int errorId) {
                        progressBar.setVisibility(View.GONE);
                        signUpActivity.showNetworkErrorPopup();
                    }
                });

            }

        } else if (id == R.id.optionSignUp) {
            // Clearing the text runs the email watcher with an empty field, which clears its
            // error. Focus and the keyboard then return to the email field and the overlay fades
            // out.
            optionSignUp.clearAnimation();
            emailField.setText("");
            clearFieldError(emailField, emailWrapper, emailImage);
            emailField.requestFocus();
            AppUtils.showKeyboard(emailField);
            animateEmailExistsOut();

        } else if (id == R.id.optionRecover) {
            // The recovery and contact options open separate activities and fade the overlay out
            // behind them.
            startActivity(new Intent(signUpActivity, ForgotPasswordActivity.class));
            animateEmailExistsOut();

        } else if (id == R.id.optionContact) {
            startActivity(new Intent(signUpActivity, ContactUsActivity.class));
            animateEmailExistsOut();
        }
    }

    /**
     * Public entry point that shows a server error code through its localized name. Setting
     * skipNextEmailCheck keeps the email error for one valid edit, and only EMAILDUPLICATE also
     * paints the email field red.
     */
    public void showErrorCode(int errorCode) {
        skipNextEmailCheck = true;
        Error error = new Error(errorCode);
        showError(error.getLocalizedName(signUpActivity));

        if (errorCode == AppTypes.ErrorCode.EMAILDUPLICATE.getCode()) {
            showFieldError(emailField, emailWrapper, emailImage);
        }
    }

    /**
     * Works like showErrorCode but with a message supplied by the caller. The field is painted red
     * only when the code equals EMAILDUPLICATE.
     */
    public void showErrorMessage(int errorCode, String message) {
        skipNextEmailCheck = true;
        showError(message);

        if (errorCode == AppTypes.ErrorCode.EMAILDUPLICATE.getCode()) {
            showFieldError(emailField, emailWrapper, emailImage);
        }
    }

    /**
     * The keyboard is hidden first so the overlay is not partly covered. The wrapper becomes
     * visible when the fade starts, and fillAfter keeps it at full opacity after the 300 ms fade.
     */
    private void animateEmailExistsIn() {
        AppUtils.hideKeyboard(emailField);
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(300);
        fadeInAnimation.setFillAfter(true);

        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                emailExistsWrapper.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        emailExistsWrapper.startAnimation(fadeInAnimation);
    }

    /**
     * fillAfter holds alpha 0 until the end handler runs. Clearing the animation stops the filled
     * state from applying, and GONE removes the overlay from layout and touch handling.
     */
    private void animateEmailExistsOut() {
        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        alpha.setDuration(300);
        alpha.setFillAfter(true);

        alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                emailExistsWrapper.clearAnimation();
                emailExistsWrapper.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        emailExistsWrapper.startAnimation(alpha);
    }

    /**
     * Touches that reach the wrapper outside the container dismiss the overlay and return false.
     * The container returns true so touches inside it are consumed there and do not dismiss it.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int id = view.getId();

        if (id == R.id.emailExistsWrapper) {
            animateEmailExistsOut();
        } else if (id == R.id.emailExistsContainer) {
            return true;
        }

        return false;
    }
}
