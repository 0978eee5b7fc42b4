/*
 * Lets the user replace a blocked email address. The screen opens with the address field focused
 * and the keyboard up, checks the text against a pattern as it is typed and on submit, and sends
 * the new address with the stored password through ApiClient. The field's look switches among
 * three states (empty, error and normal), and isEmailValid itself paints the first two, so every
 * validity check also repaints the field. A global-layout listener tracks the soft keyboard to
 * show or hide the keyboard Done button. The emailChanged flag decides in finish whether the
 * caller gets RESULT_OK or RESULT_CANCELED.
 */
package com.pelrorel.social_core_lib.activities;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

public class NewEmailActivity extends BaseActivity implements
        View.OnClickListener {

    private RelativeLayout emailWrapper;
    private ImageView emailImage;
    private TextView instructionText;
    private EditText emailField;
    private TextView sendButton;
    private TextView closeButton6;
    private TextView headerDoneButton;
    private TextView keyboardDoneButton;
    private TextView contactUsText;
    private TextView needMoreInfoText;
    /**
     * keyboardVisible holds the last state seen by keyboardLayoutListener. keyboardOpenedOnce is
     * set on every layout pass that sees the keyboard and cleared only on a shown-to-hidden
     * transition.
     */
    private boolean keyboardVisible = false;
    private boolean keyboardOpenedOnce = false;
    /**
     * Set only in the success callback of submitNewEmail and read by finish to pick the activity
     * result.
     */
    private boolean emailChanged = false;


    /**
     * Runs on every layout pass of root_view once attachKeyboardListener registers it. It infers
     * keyboard visibility from how much of the window the visible display frame leaves uncovered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.root_view);
            // The visible frame is read through the root layout's parent and compared with the
            // height of the whole window's root view.
            View rootView = (View) rootLayout.getParent();
            rootView.getWindowVisibleDisplayFrame(r);
            int screenHeight = rootView.getRootView().getHeight();

            // the keyboard counts as shown when it hides more than a third of the screen
            int heightDiff = screenHeight - (r.bottom - r.top);
            // Example: a window 1920 px high with a visible frame from 0 to 1000 gives heightDiff
            // 920, above 1920 / 3 = 640, so the keyboard counts as shown. A frame from 0 to 1800
            // gives 120 and counts as hidden.
            boolean isShown = heightDiff > screenHeight / 3;

            if (isShown) {
                keyboardVisible = true;
                keyboardOpenedOnce = true;
                keyboardDoneButton.setVisibility(View.VISIBLE);
            } else {
                // keyboardOpenedOnce is cleared only when the keyboard goes from visible to
                // hidden, not on every hidden layout pass.
                if (keyboardVisible) {
                    keyboardOpenedOnce = false;
                }
                keyboardVisible = false;
                // Any animation left on the button is cleared before it is set to GONE.
                keyboardDoneButton.clearAnimation();
                keyboardDoneButton.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //restart from the splash page if the global data is empty
        if (ConfigManager.getInstance().getConfig().getModel() == null) {
            if (AppPreferences.getInstance().isDebug(this)) {
                Log.d(getClass().getName(), "Restarting the app");
            }
            // In this branch no views are bound and no listeners are attached; only the splash
            // screen is started.
            finish();
            startActivity(new Intent(this, SplashPageActivity.class));

        } else {
            setContentView(R.layout.activity_new_email);

            // bindViews fills every view field that the following calls use, so it must run first.
            bindViews();
            setClickListeners();
            setTexts();
            addEmailTextWatcher();
            setupFocusListener();

            // post defers focus and keyboard opening until the view's message queue runs, after
            // the current setup. The keyboard Done button is shown here directly rather than
            // waiting for keyboardLayoutListener to detect the keyboard.
            emailField.post(new Runnable() {
                @Override
                public void run() {
                    emailField.requestFocus();
                    AppUtils.showKeyboard(emailField);
                    keyboardDoneButton.setVisibility(View.VISIBLE);
                    AppUtils.enableTouchFade(keyboardDoneButton);
                }
            });
            AppUtils.enableTouchFade(sendButton);
            AppUtils.enableTouchFade(closeButton6);
            initOverlayViews();
            // From here on, keyboardLayoutListener keeps keyboardDoneButton in step with the
            // actual keyboard state.
            attachKeyboardListener();
        }

    }

    private void attachKeyboardListener() {
        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.root_view);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    private void bindViews() {
        emailWrapper = (RelativeLayout) findViewById(R.id.emailWrap);
        emailImage = (ImageView) findViewById(R.id.emailImage);
        instructionText = (TextView) findViewById(R.id.newEmailFirst);
        emailField = (EditText) findViewById(R.id.email);
        sendButton = (TextView) findViewById(R.id.send);
        closeButton6 = (TextView) findViewById(R.id.newEmailClose);
        headerDoneButton = (TextView) findViewById(R.id.headerDone);
        keyboardDoneButton = (TextView) findViewById(R.id.keyboardDone);
        needMoreInfoText = (TextView) findViewById(R.id.needMoreInfo);
        contactUsText = (TextView) findViewById(R.id.contactUs);
    }

    private void setClickListeners() {
        sendButton.setOnClickListener(this);
        closeButton6.setOnClickListener(this);
        headerDoneButton.setOnClickListener(this);
        keyboardDoneButton.setOnClickListener(this);
        emailField.setOnClickListener(this);
        contactUsText.setOnClickListener(this);
    }

    /**
     * Every label comes from AppUtils.translate by key. The header and keyboard Done buttons share
     * the same key.
     */
    private void setTexts() {
        instructionText.setText(AppUtils.translate(this, "pls_change_email"));
        emailField.setHint(AppUtils.translate(this, "email"));
        sendButton.setText(AppUtils.translate(this, "send1"));
        closeButton6.setText(AppUtils.translate(this, "closeBackground"));
        headerDoneButton.setText(AppUtils.translate(this, "done_big3"));
        keyboardDoneButton.setText(AppUtils.translate(this, "done_big3"));
        needMoreInfoText.setText(AppUtils.translate(this, "need_info"));
        contactUsText.setText(AppUtils.translate(this, "contact_us_big"));
    }

    /**
     * On each edit the field's error look is cleared once the text is a valid address. Empty text
     * switches to the empty state inside isEmailValid, and invalid text shows the error state
     * again.
     */
    private void addEmailTextWatcher() {
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isEmailValid()) {
                    if (AppPreferences.getInstance().isDebug(NewEmailActivity.this)) {
                        // The current text is logged only when debug mode is on in AppPreferences.
                        Log.d(getClass().getName(), s.toString());
                    }
                    showNormalState(emailField, emailWrapper, emailImage);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void setupFocusListener() {
        attachFocusListener(emailField, emailWrapper);
    }

    /**
     * With a null clickView, the field gets the frame itself and the keyboard is opened. Otherwise
     * clickView gets the frame. The else branch further down dereferences clickView, so a null
     * clickView must never reach it.
     */
    private void attachFocusListener(EditText field, View clickView) {
        field.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // For emailField, the focus styling below runs only when isEmailValid passes.
                // Empty or invalid text falls to the else branch after isEmailValid has already
                // painted the empty or error state. Any other field always gets the focus styling.
                if (field != emailField || isEmailValid()) {
                    if (hasFocus) {

                        if (clickView == null) {
                            AppUtils.setBackgroundKeepPadding(field, R.drawable.white_frame);
                            field.bringToFront();
                            AppUtils.showKeyboard(field);
                        } else {
                            AppUtils.setBackgroundKeepPadding(clickView, R.drawable.white_frame);
                            clickView.bringToFront();
                        }

                        // A focused field shows its text in text_default_color. An unfocused one
                        // uses dark_body, the same color as the hint.
                        field.setHintTextColor(getResources().getColor(R.color.dark_body));
                        field.setTextColor(getResources().getColor(R.color.text_default_color));
                    } else {

                        if (clickView == null) {
                            AppUtils.setBackgroundKeepPadding(field, R.drawable.field_1);
                        } else {
                            AppUtils.setBackgroundKeepPadding(clickView, R.drawable.field_1);
                        }

                        field.setHintTextColor(getResources().getColor(R.color.dark_body));
                        field.setTextColor(getResources().getColor(R.color.dark_body));
                    }
                } else {
                    // Only the hint color is reset here, and only for an empty field losing focus.
                    // The frame and colors painted by isEmailValid stay as they are.
                    if (!hasFocus && emailField.getText().toString().length() == 0) {
                        field.setHintTextColor(getResources().getColor(R.color.dark_body));
                    }
                    clickView.bringToFront();
                }
            }
        });
    }

    /**
     * An intent delivered to the running instance is ignored and the screen stays as it is.
     */
    @Override
    public void onNewIntent(Intent newintent) {
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.send) {
            submitNewEmail();

        } else if (i == R.id.newEmailClose) {
            // The result set here is set again by finish, which picks RESULT_OK only when
            // emailChanged is true.
            AppUtils.hideKeyboard(emailField);
            setResult(RESULT_CANCELED);
            finish();

        } else if (i == R.id.headerDone) {
            // Both Done buttons only hide the keyboard and leave the screen open.
            AppUtils.hideKeyboard(emailField);

        } else if (i == R.id.keyboardDone) {
            AppUtils.hideKeyboard(emailField);

        } else if (i == R.id.contactUs) {
            // Contact us opens ContactUsActivity and ends this screen, so finish reports
            // RESULT_CANCELED unless the email was already changed.
            startActivity(new Intent(this, ContactUsActivity.class));
            finish();
        }
    }

    private void submitNewEmail() {
        if (validateEmail()) {
            // The new address is sent with the password stored in AppPreferences. Both error
            // callbacks show the same network error popup and leave the screen open.
            ApiClient.buildUserIdentity().changeBlockedEmailAddress(this, emailField.getText().toString(), AppPreferences.getInstance().getPassword(this), new ApiClient.SignUpCallback() {

                @Override
                public void onSuccess() {
                    // Set before the overlay appears, so the finish called from the overlay
                    // returns RESULT_OK to the caller.
                    emailChanged = true;
                    setOverlayTextSizes(22.0f, 0.0f, 0.0f);
                    showTextOverlay(AppUtils.translate(NewEmailActivity.this, "email_change_succ"), getString(R.string.ok), null, true, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            int i = v.getId();
                            // Only the overlay's OK button and its close X hide the overlay and
                            // end the activity.
                            if (i == R.id.info_overlay_button || i == R.id.xClose) {
                                hideOverlay(true);
                                finish();

                            }
                        }
                    });
                }

                @Override
                public void onError(int errorCode) {
                    showNetworkErrorPopup();
                }
            }, new ApiClient.SignUpErrorCallback() {
                @Override
                public void onError(int errorCode) {
                    showNetworkErrorPopup();
                }
            });
        }
    }


    private boolean validateEmail() {
        // On failure the field always ends in the error state, even for empty text, because
        // showErrorState runs after isEmailValid has painted the empty state.
        if (!isEmailValid()) {
            showErrorState(emailField, emailWrapper, emailImage);
        } else {
            return true;
        }
        return false;
    }

    private boolean isEmailValid() {
        // Empty text gets the empty state and returns false without the pattern check.
        if (emailField.getText().toString().length() == 0) {
            showEmptyState();
        } else if (!AppUtils.matchesRegex(emailField.getText().toString(), "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
            showErrorState(emailField, emailWrapper, emailImage);
        } else {
            return true;
        }
        return false;
    }

    private void showEmptyState() {
        // The frame follows focus: white_frame while focused and field_1 otherwise. The icon is
        // removed from layout with GONE, whereas showNormalState keeps its space with INVISIBLE.
        if (emailField.hasFocus()) {
            AppUtils.setBackgroundKeepPadding(emailWrapper, R.drawable.white_frame);
        } else {
            AppUtils.setBackgroundKeepPadding(emailWrapper, R.drawable.field_1);
        }
        emailImage.setVisibility(View.GONE);
        emailField.setHintTextColor(getResources().getColor(R.color.dark_body));
    }


    private void showErrorState(EditText field, RelativeLayout frame, ImageView warningSign) {

        AppUtils.setBackgroundKeepPadding(frame, R.drawable.field_3);

        field.setHintTextColor(getResources().getColor(R.color.red));
        field.setTextColor(getResources().getColor(R.color.red));

        // warningSign may be null, in which case only the frame and colors change.
        if (warningSign != null) {
            warningSign.setVisibility(View.VISIBLE);
            warningSign.setImageResource(R.drawable.alert_icon);
        }

        // Raising the frame draws its error border above sibling views in the same parent.
        frame.bringToFront();

    }

    private void showNormalState(EditText field, RelativeLayout frame, ImageView warningSign) {

        if (field.hasFocus()) {
            AppUtils.setBackgroundKeepPadding(frame, R.drawable.white_frame);
        } else {
            AppUtils.setBackgroundKeepPadding(frame, R.drawable.field_1);
        }

        if (warningSign != null) {
            warningSign.setVisibility(View.INVISIBLE);
        }

        // Restores both colors that showErrorState turned red.
        field.setTextColor(getResources().getColor(R.color.text_default_color));
        field.setHintTextColor(getResources().getColor(R.color.dark_body));

    }

    @Override
    public void finish() {
        // Every exit through finish reports RESULT_OK when the change succeeded and
        // RESULT_CANCELED otherwise, replacing any result set earlier. This covers the overlay,
        // close, contact-us and restart paths.
        if (emailChanged) {
            setResult(RESULT_OK);
        }else {
            setResult(RESULT_CANCELED);
        }
        super.finish();
    }
}
