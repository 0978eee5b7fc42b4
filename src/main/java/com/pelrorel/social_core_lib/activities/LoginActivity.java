/*
 * Runs the email and password login screen. It prefills the saved email, starts the login on a
 * background thread, and gets a push registration id either from preferences or through
 * GcmRegistrar. It then calls ApiClient. On success it preloads notes and gifts, saves the
 * credentials, replaces any open MainActivity and opens a new one. On failure it routes by error
 * code or by the profile status in GlobalData. Intent extras switch on the exit popup, the blocked
 * screens and a hidden back button. A special email value opens developer settings instead of
 * logging in.
 */
package com.pelrorel.social_core_lib.activities;


import com.pelrorel.resources.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.fragments.SettingsFragment;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;
import com.pelrorel.social_core_lib.utils.GcmRegistrar;
import com.pelrorel.social_core_lib.utils.GlobalData;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Assigned in onCreate to the most recently created LoginActivity, so code outside this class
     * can reach the screen.
     */
    public static LoginActivity instance = null;

    EditText emailField, passwordField;
    TextView loginButton, forgotPassLink, signupButton, loginNormalButton, dontHaveAccountText, errorInfoText;
    ProgressBar progressBar;
    LinearLayout requestFocusLayout;
    private TextView backText;
    private RelativeLayout backClickWrap;
    /**
     * Turned on by the launching intent. A back press then shows the exit popup instead of
     * leaving.
     */
    private boolean showExitPopup = false;
    View errorInfoLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        instance = this;


        // If any step of view setup throws, for example a lookup or cast failing, this screen
        // closes and the app restarts from SplashPageActivity.
        try {
            emailField = (EditText) findViewById(R.id.email);
            passwordField = (EditText) findViewById(R.id.password);
            errorInfoText = (TextView) findViewById(R.id.errorInfoText);
            loginButton = (TextView) findViewById(R.id.login);
            forgotPassLink = (TextView) findViewById(R.id.forgotPass);
            dontHaveAccountText = (TextView) findViewById(R.id.dontHaveAccount);
            signupButton = (TextView) findViewById(R.id.signup);
            loginNormalButton = (TextView) findViewById(R.id.login_normal);
            progressBar = (ProgressBar) findViewById(R.id.progBar);
            requestFocusLayout = (LinearLayout) findViewById(R.id.requestFocus);
            backClickWrap = (RelativeLayout) findViewById(R.id.backClickWrap);
            backText = (TextView) findViewById(R.id.backText);
            errorInfoLayout = findViewById(R.id.errorInfoLayout);

            String email = AppPreferences.getInstance().getEmail(this);
            if (email != null) {
                emailField.setText(email);
            }

            loginButton.setOnClickListener(this);
            forgotPassLink.setOnClickListener(this);
            signupButton.setOnClickListener(this);
            backClickWrap.setOnClickListener(this);

            enableTouchFeedback();
            setTexts();

            // Only the presence of each key is checked, not its value. So
            // putExtra("showExitPopup", false) still turns the popup on.
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().containsKey("showExitPopup")) {
                    showExitPopup = true;
                }

                // emailBlocked wins when both blocking keys are present. The blocked-user popup
                // then never appears.
                if (getIntent().getExtras().containsKey("emailBlocked")) {
                    showBlockedEmailScreen(true);
                } else if (getIntent().getExtras().containsKey("blockedUser")) {
                    showUserBlockedPopup();
                }

                if (getIntent().getExtras().containsKey("dontShowBackButton")) {
                    backClickWrap.clearAnimation();
                    backClickWrap.setVisibility(View.GONE);
                }
            }

            // Set up last, after every field has been found, because the listeners style these
            // fields.
            setupFocusStyles();
            initOverlayViews();
        } catch (Exception e) {
            finish();
            Intent intent = new Intent(this, SplashPageActivity.class);
            startActivity(intent);
        }
    }

    /**
     * There is no trimming, so a password of one space counts as filled. When either field is
     * empty, the generic login error is shown and the login is not started.
     */
    private boolean areFieldsFilled() {
        if (emailField.getText().toString().isEmpty() || passwordField.getText().toString().isEmpty()) {
            showLoginError();
            return false;
        }

        return true;
    }

    private void showLoginError() {
        errorInfoText.setText(AppUtils.translate(this, "wrong_login"));
        errorInfoLayout.setVisibility(View.VISIBLE);
    }

    private void enableTouchFeedback() {
        AppUtils.enableTouchFade(signupButton);
        AppUtils.enableTouchFade(loginButton);
        AppUtils.enableTouchFade(forgotPassLink);

        AppUtils.enableTouchFade(backClickWrap);
    }

    private void setTexts() {
        loginNormalButton.setText(AppUtils.translate(this, "login_normal"));
        loginButton.setText(AppUtils.translate(this, "login_big"));
        forgotPassLink.setText(AppUtils.translate(this, "forgot_pass_q"));
        dontHaveAccountText.setText(AppUtils.translate(this, "have_acct_q"));
        signupButton.setText(AppUtils.translate(this, "signup_big"));
        backText.setText(AppUtils.translate(this, "back"));
    }

    private void setupFocusStyles() {
        applyFocusStyle(emailField);
        applyFocusStyle(passwordField);
    }

    /**
     * A focused field gets the default text colour, the white frame, is drawn above its siblings
     * and opens the keyboard. Losing focus restores color1 and the field_1 background.
     */
    private void applyFocusStyle(final EditText editText) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editText.setTextColor(getResources().getColor(R.color.text_default_color));
                    AppUtils.setBackgroundKeepPadding(editText, R.drawable.white_frame);
                    editText.bringToFront();
                    AppUtils.showKeyboard(editText);
                } else {
                    editText.setTextColor(getResources().getColor(R.color.color1));
                    AppUtils.setBackgroundKeepPadding(editText, R.drawable.field_1);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.login) {
            // Moves focus to requestFocusLayout, so the fields lose focus and their unfocused
            // styling from applyFocusStyle runs.
            requestFocusLayout.requestFocus();

            // Entering this code as the e-mail switches on developer mode
            if (emailField.getText().toString().equals("#*#654456#*#")) {
                // Only an exact match of the email field triggers this; the password is ignored,
                // and no login request is sent.
                enableDeveloperMode();
            } else {
                if (areFieldsFilled()) {
                    // The progress bar is hidden again by either error callback in performLogin.
                    // On success the activity finishes instead.
                    progressBar.setVisibility(View.VISIBLE);
                    startLogin();
                }
            }
        } else if (id == R.id.forgotPass) {
            if (AppUtils.isAnonymousUser()) {
                AppUtils.trackEvent(this, "anonymous login page forgot your passward button", "anonymous login", null);
            } else {
                AppUtils.trackEvent(this, "login page forgot your passward button", "login", null);
            }

            startActivity(new Intent(this, ForgotPasswordActivity.class));
        } else if (id == R.id.signup) {
            if (AppUtils.isAnonymousUser()) {
                AppUtils.trackEvent(this, "anonymous login page signin button", "anonymous login", null);
            } else {
                AppUtils.trackEvent(this, "login page signin button", "login", null);
            }

            startActivity(new Intent(this, SignUpActivity.class));
        } else if (id == R.id.backClickWrap) {
            onBackPressed();
        }
    }

    private void startLogin() {
        // Runs on a plain thread, so performLogin is then called from this thread or from the
        // registration callback, not from the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String regId = AppPreferences.getInstance().getRegistrationId(getApplicationContext());
                // isEmpty is called directly, so getRegistrationId must return a non-null string.
                // A stored id skips registration entirely.
                if (!regId.isEmpty()) {
                    performLogin(regId);
                } else {
                    GcmRegistrar gr = new GcmRegistrar(LoginActivity.this);
                    // Only in developer mode with checkPlayServices failing does login go ahead
                    // with an empty id. In every other case registration is attempted first.
                    if (AppPreferences.getInstance().isDeveloperModeOn(LoginActivity.this) && !gr.checkPlayServices())
                        performLogin("");
                    else {
                        gr.register(new GcmRegistrar.RegistrationCallback() {
                            @Override
                            public void onRegistered(String regId) {
                                if (AppPreferences.getInstance().isDeveloperModeOn(LoginActivity.this)) {
                                    Log.d(getClass().getName(), "App id available, regId = " + regId);
                                }

                                performLogin(regId);
                            }

                            @Override
                            public void onError() {
                                // A failed registration closes the screen without trying to log
                                // in.
                                finish();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    private void performLogin(String regId) {
        // The field values are read when the request is built. BoxDoneCallback handles success and
        // coded errors, while the second callback's onError only hides the progress bar.
        ApiClient.buildUserIdentity().loginWithPackageInfo(this, emailField.getText().toString(),
                passwordField.getText().toString(),
                regId, new ApiClient.BoxDoneCallback() {
                    @Override
                    public void onComplete() {
                        if (AppUtils.isAnonymousUser()) {
                            AppUtils.trackEvent(LoginActivity.this, "anonymous login page log in button", "anonymous login", null);
                        } else {
                            AppUtils.trackEvent(LoginActivity.this, "login page log in button", "login", null);
                        }

                        // The notes and gifts requests are given null arguments. They are only
                        // issued here, before the screen switch.
                        ApiClient.buildUserIdentity().loadNotes(LoginActivity.this, null, null);
                        ApiClient.buildUserIdentity().loadGifts(LoginActivity.this, null);

                        // Save that user is logged in
                        AppPreferences.getInstance().saveLogin(LoginActivity.this, true,
                                LoginActivity.this.emailField.getText().toString(),
                                LoginActivity.this.passwordField.getText().toString());


                        // An existing MainActivity is finished and the busy flag cleared, so the
                        // MainActivity started below is the only one left.
                        if (MainActivity.instance != null) {
                            GlobalData.getGlobal().setBusy(false);
                            MainActivity.instance.finish();
                        }

                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onError(int errorId) {
                        progressBar.setVisibility(View.GONE);

                        // Routing by code. EMAILBLOCKED shows the blocked-email screen and
                        // BLOCKEDUSER shows the popup. An authentication error routes by profile
                        // status only when the stored profile is not ACTIVE, and shows nothing
                        // when it is. Any other code shows the generic login error.
                        if (errorId == AppTypes.ErrorCode.EMAILBLOCKED.getCode()) {
                            AppUtils.hideKeyboard(emailField);
                            showBlockedEmailScreen(true);
                        } else if (errorId == AppTypes.ErrorCode.BLOCKEDUSER.getCode()) {
                            AppUtils.hideKeyboard(emailField);
                            showUserBlockedPopup();
                        } else if (errorId == AppTypes.ServiceError.LOGIN_AUTHENTICATION_ERROR.getCode()) {
                            // Relies on GlobalData holding a non-null MySelf when this error
                            // arrives.
                            if (GlobalData.getGlobal().getMySelf().getStatus() != WPRFetisher.ProfileStatus.ACTIVE) {
                                routeUserStatus(GlobalData.getGlobal().getMySelf());
                            }
                        } else {
                            showLoginError();
                        }
                    }
                }, new ApiClient.BoxCallback() {
                    @Override
                    public void onError(int code) {
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * The cast requires the profile to be a MySelf. It is stored in GlobalData before any
     * navigation, so the next screen sees it.
     */
    private void routeUserStatus(WPRFetisher fetisher) {
        MySelf mySelf = (MySelf) fetisher;
        GlobalData.getInstance().setMySelf(mySelf);

        // An ACTIVE profile reopens this screen with the back button hidden and the exit popup
        // enabled, and closes the current one.
        if (fetisher.getStatus() == WPRFetisher.ProfileStatus.ACTIVE) {
            Intent intent = new Intent(LoginActivity.this, LoginActivity.class);
            intent.putExtra("dontShowBackButton", true);
            intent.putExtra("showExitPopup", true);
            startActivity(intent);
            finish();
        } else if (fetisher.getStatus() == WPRFetisher.ProfileStatus.ANONYMOUS) {
            // Anonymous profiles go straight to the main screen only when anonymous mode is allowed
            if (LorrinoAnalytics.getInstance().isAnonymousModeAllowed()) {
                openMain();
            } else {
                openWelcomeTour();
            }
        } else if (fetisher.getStatus() == WPRFetisher.ProfileStatus.IN_PROCESS) {
            // The status of the profile is in process
            Intent intent = new Intent(LoginActivity.this, SignUpActivity.class);

            // Picks the sign-up stage. No birthdate gives stage 2. On the WHIPLR flavour, empty
            // interests and empty fetishes give stage 3. Every other case gives 4. For example, a
            // set birthdate on WHIPLR with no interests but one fetish gives stage 4.
            if (mySelf.getBirthdate() == null) {
                intent.putExtra("stage", 2);
            } else {
                if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR) {
                    // Both getInterests() and getOtherFields().getFetishes() must be non-null, as
                    // isEmpty is called on them directly.
                    if (mySelf.getInterests().isEmpty() && mySelf.getOtherFields().getFetishes().isEmpty()) {
                        intent.putExtra("stage", 3);
                    } else {
                        intent.putExtra("stage", 4);
                    }
                } else {
                    intent.putExtra("stage", 4);
                }
            }

            intent.putExtra("showExitPopup", true);
            startActivity(intent);
            finish();
        } else if (fetisher.getStatus() == WPRFetisher.ProfileStatus.REMOVED) {
            // A REMOVED profile gets an overlay with the error_4 text. Its ok button only hides
            // the overlay, so the user stays on this screen.
            showTextOverlay(AppUtils.translate(this, "error_4"), "ok", null,
                    true, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideOverlay(true);
                        }
                    });
        } else {
            // Any status not matched above falls back to the generic login error.
            showLoginError();
        }
    }

    private void openMain() {
        Intent main = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(main);
        finish();
    }

    private void openWelcomeTour() {
        Intent intent = new Intent(LoginActivity.this, WelcomeActivity.class);
        intent.putExtra("straightToTour", true);
        intent.putExtra("showExitPopup", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The SettingsFragment added by developer mode is found by its class-name tag. While it is
        // shown, back only slides it out.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName());
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().setCustomAnimations(0, R.anim.slide_out_to_bottom).remove(fragment).commit();
        } else {
            if (showExitPopup)
                showExitPopup();
            else
                super.onBackPressed();
        }
    }

    private void enableDeveloperMode() {
        AppUtils.hideKeyboard(emailField);
        // The developer flag is persisted first. startLogin then reads it to decide whether a
        // missing Play Services check may skip registration.
        AppPreferences.getInstance().setDeveloperModeOn(this, true);

        final TextView devTextInfo = new TextView(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, R.id.forgotPass);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // The banner is added to the root before its layout params are complete. setLayoutParams
        // below applies the final rules.
        final RelativeLayout rootView = (RelativeLayout) findViewById(R.id.root_view);
        rootView.addView(devTextInfo);

        // Combined with the earlier rule, this places the banner between forgotPass and the
        // footer, centred horizontally.
        lp.addRule(RelativeLayout.ABOVE, R.id.footer);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        devTextInfo.setLayoutParams(lp);

        devTextInfo.setTextColor(getResources().getColor(R.color.red));
        devTextInfo.setText(getString(R.string.DeveloperModeOn));
        devTextInfo.setTextSize(30);
        // Kept hidden until onAnimationStart shows it, so it does not flash at full size before
        // scaling.
        devTextInfo.setVisibility(View.GONE);
        AppUtils.applyTypeface(LoginActivity.this, devTextInfo, R.raw.lato_italic);

        // Scales from nothing to full size around a pivot at half of the width and height that
        // AppUtils reports at this moment.
        ScaleAnimation devTextAppearAnim = new ScaleAnimation(0f, 1f, 0f, 1f, AppUtils.getViewWidth(devTextInfo) / 2, AppUtils.getViewHeight(devTextInfo) / 2);
        // It grows for 1200 ms, fillAfter keeps it at full size, and the banner is removed 600 ms
        // after the animation ends.
        devTextAppearAnim.setDuration(1200);
        devTextAppearAnim.setFillAfter(true);
        devTextAppearAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                devTextInfo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rootView.removeView(devTextInfo);
                    }
                }, 600);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        devTextInfo.startAnimation(devTextAppearAnim);


        // Tagged with its class name so onBackPressed can find and remove it.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_bottom, 0)
                .add(R.id.root_view, new SettingsFragment(), SettingsFragment.class.getName()).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 3 hides the blocked-email screen. Other
        // results leave it in place.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            hideBlockedEmailScreen();
        }
    }
}
