/*
 * Shows a password reset form with one email field, validates the address as the user types and on
 * reset, and sends a recovery request through ApiClient. Validation and styling are coupled:
 * validateEmail returns the result and also restyles the field. It is called from the reset click,
 * the focus listener and the text watcher, so each of those paths repaints the field. A keyboard
 * listener toggles a separate done button, and on success a text overlay is shown with this
 * activity passed to it.
 */
package com.pelrorel.social_core_lib.activities;


import com.pelrorel.resources.R;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.KeyboardVisibilityHandler;

/**
 * This class is responsible for creating forgot password overlay
 */
public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Done button in the header
     */
    private TextView headerDoneButton;

    /**
     * EditText which is containing email input
     */
    private EditText emailInput;

    /**
     * Reset button
     */
    private TextView resetButton;

    /**
     * Close button
     */
    private TextView closeButton2;

    /**
     * TextView which is containing "Reset your password" label
     */
    private TextView resetYourPassText;

    /**
     * Done button shown while the keyboard is visible
     */
    private TextView keyboardDoneButton;

    /**
     * RelativeLayout which is containing email input EditText
     */
    private RelativeLayout emailWrapper;

    /**
     * ImageView showing the alert icon for the email field
     */
    private ImageView emailImage;

    /**
     * LinearLayout for displaying error
     */
    private LinearLayout errorInfoLayout;

    /**
     * TextView for displaying error message
     */
    private TextView errorInfoText;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);

        emailInput = (EditText) findViewById(R.id.email);
        emailWrapper = (RelativeLayout) findViewById(R.id.emailWrap);
        emailImage = (ImageView) findViewById(R.id.emailImage);
        errorInfoLayout = (LinearLayout) findViewById(R.id.errorInfoLayout);
        errorInfoText = (TextView) findViewById(R.id.errorInfoText);

        headerDoneButton = (TextView) findViewById(R.id.headerDone);
        keyboardDoneButton = (TextView) findViewById(R.id.keyboardDone);
        closeButton2 = (TextView) findViewById(R.id.close);
        resetButton = (TextView) findViewById(R.id.reset);
        resetYourPassText = (TextView) findViewById(R.id.resetYourPass);

        // setTexts must follow the lookups above because it writes into the fields they assign.
        setTexts();

        AppUtils.enableTouchFade(resetButton);
        AppUtils.enableTouchFade(closeButton2);

        resetButton.setOnClickListener(this);
        headerDoneButton.setOnClickListener(this);
        keyboardDoneButton.setOnClickListener(this);
        closeButton2.setOnClickListener(this);

        initOverlayViews();

        setupFocusHighlight(emailInput, emailWrapper);

        addEmailTextWatcher();

        // The listener is attached to root_view, which must be a RelativeLayout or the cast
        // throws.
        new KeyboardVisibilityHandler().attach((RelativeLayout) findViewById(R.id.root_view), new KeyboardVisibilityHandler.KeyboardListener() {

            @Override
            public void onVisibilityChanged(boolean visible) {
                if (!visible) {
                    keyboardDoneButton.clearAnimation();

                    keyboardDoneButton.setVisibility(View.GONE);
                } else {
                    AppUtils.enableTouchFade(keyboardDoneButton);

                    keyboardDoneButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Set the translated hint and texts
     */
    private void setTexts() {
        // Every visible string comes from AppUtils.translate by key; both done buttons share the
        // done_big1 key.
        emailInput.setHint(AppUtils.translate(this, "type_email"));

        resetButton.setText(AppUtils.translate(this, "reset_big"));
        headerDoneButton.setText(AppUtils.translate(this, "done_big1"));
        keyboardDoneButton.setText(AppUtils.translate(this, "done_big1"));

        resetYourPassText.setText(AppUtils.translate(this, "reset_your_pass"));
    }

    @Override
    public void onClick(final View view) {
        final int viewId = view.getId();

        if (viewId == R.id.reset) {
            // An empty field also fails here, so pressing reset with nothing typed shows the
            // invalid_email message, while the field itself is only reset to its normal style and
            // not marked red.
            final boolean validated = validateEmail();

            if (!validated) {
                showErrorInfo(AppUtils.translate(this, "invalid_email"));
            } else {
                // The keyboard is hidden before the request, and the address is sent exactly as
                // typed, without trimming.
                AppUtils.hideKeyboard(emailInput);

                // Both error callbacks, the status-code one and the IdErrorCallback, lead to the
                // same network error popup; only onComplete shows the thanks overlay.
                ApiClient.getInstance().requestPasswordRecovery(this, emailInput.getText().toString(), new ApiClient.ResultCallback() {

                    @Override
                    public void onError(int statusCode) {
                        showNetworkErrorPopup();
                    }

                    @Override
                    public void onComplete() {
                        showTextOverlay(AppUtils.translate(ForgotPasswordActivity.this, "pass_recover_thanks"),
                                AppUtils.translate(ForgotPasswordActivity.this, "ok"), null, true, ForgotPasswordActivity.this);
                    }
                }, new ApiClient.IdErrorCallback() {

                    @Override
                    public void onError(int code) {
                        showNetworkErrorPopup();
                    }
                });
            }
        } else if (viewId == R.id.info_overlay_button) {
            // info_overlay_button and xClose are not registered in onCreate; the first ends the
            // activity, while xClose only hides the overlay.
            finish();
        } else if (viewId == R.id.xClose) {
            hideOverlay(true);
        } else if (viewId == R.id.headerDone) {
            // Both done buttons only dismiss the keyboard; neither one submits the form.
            AppUtils.hideKeyboard(emailInput);
        } else if (viewId == R.id.keyboardDone) {
            AppUtils.hideKeyboard(emailInput);
        } else if (viewId == R.id.close) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // With an overlay showing, back hides it instead of leaving; otherwise the activity
        // closes, and the 0, 0 arguments suppress the exit animation.
        if (isOverlayShowing()) {
            hideOverlay(true);
        } else {
            super.onBackPressed();

            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onResume() {
        // infoOverlay, inherited from BaseActivity, is hidden on every resume, before
        // super.onResume runs.
        infoOverlay.setVisibility(View.GONE);

        super.onResume();
    }

    /**
     * Setup focus highlight
     *
     * @param input
     *            EditText
     * @param wrapper
     *            View
     */
    private void setupFocusHighlight(final EditText input, final View wrapper) {
        // The listener closes over input and wrapper, so it is written for any field, though its
        // first branch compares against emailInput.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Keep the error styling while the email is invalid
                if (input == emailInput && !validateEmail()) {
                    // validateEmail runs on every focus change and already repaints the field: for
                    // empty text it sets white_frame or field_1 according to the current focus,
                    // and for bad text it paints field_3 with red text.
                    if (!hasFocus) {
                        if (emailInput.getText().toString().length() == 0) {
                            input.setHintTextColor(getResources().getColor(R.color.dark_body));
                        }
                    }

                    // bringToFront moves the wrapper to the top of its parent's drawing order, so
                    // its frame is drawn over its siblings.
                    wrapper.bringToFront();
                } else if (hasFocus) {
                    // Without a wrapper the input itself takes the white frame; with one, the
                    // wrapper does, and in both cases the text turns to the default colour.
                    if (wrapper == null) {
                        AppUtils.setBackgroundKeepPadding(input, R.drawable.white_frame);

                        input.bringToFront();
                    } else {
                        AppUtils.setBackgroundKeepPadding(wrapper, R.drawable.white_frame);

                        wrapper.bringToFront();
                    }

                    input.setHintTextColor(getResources().getColor(R.color.dark_body));
                    input.setTextColor(getResources().getColor(R.color.text_default_color));
                } else {
                    // Losing focus with a valid address returns the field to field_1, with
                    // dark_body for both text and hint.
                    if (wrapper == null) {
                        AppUtils.setBackgroundKeepPadding(input, R.drawable.field_1);
                    } else {
                        AppUtils.setBackgroundKeepPadding(wrapper, R.drawable.field_1);
                    }

                    input.setHintTextColor(getResources().getColor(R.color.dark_body));
                    input.setTextColor(getResources().getColor(R.color.dark_body));
                }
            }
        });
    }

    /**
     * Validate the email field and mark it when it is invalid
     *
     * @return true if the email is valid
     */
    private boolean validateEmail() {
        boolean result = false;

        if (emailInput.getText().toString().length() == 0) {
            resetEmptyEmailStyle();
        } else {
            if (!AppUtils.matchesRegex(emailInput.getText().toString(),
                    "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
                showEmailError(emailInput, emailWrapper, emailImage);
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Reset the empty email field to its normal style
     */
    private void resetEmptyEmailStyle() {
        // The frame follows focus, white_frame while focused and field_1 otherwise, and GONE
        // removes the alert icon from the layout.
        if (emailInput.hasFocus()) {
            AppUtils.setBackgroundKeepPadding(emailWrapper, R.drawable.white_frame);
        } else {
            AppUtils.setBackgroundKeepPadding(emailWrapper, R.drawable.field_1);
        }

        emailImage.setVisibility(View.GONE);
        emailInput.setHintTextColor(getResources().getColor(R.color.dark_body));
    }

    /**
     * Show email error
     * 
     * @param emailToShowError
     *            EditText to show error
     * @param parentOfTextToShowError
     *            RelativeLayout
     * @param imageToShowError
     *            ImageView
     */
    private void showEmailError(EditText emailToShowError, RelativeLayout parentOfTextToShowError, ImageView imageToShowError) {
        // field_3 plus red on both hint and text mark the error; the image is optional and, when
        // given, is shown with alert_icon.
        AppUtils.setBackgroundKeepPadding(parentOfTextToShowError, R.drawable.field_3);

        emailToShowError.setHintTextColor(getResources().getColor(R.color.red));
        emailToShowError.setTextColor(getResources().getColor(R.color.red));

        if (imageToShowError != null) {
            imageToShowError.setVisibility(View.VISIBLE);
            imageToShowError.setImageResource(R.drawable.alert_icon);
        }

        parentOfTextToShowError.bringToFront();
    }

    /**
     * Revalidate the email while the user types
     */
    private void addEmailTextWatcher() {
        emailInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (validateEmail()) {
                    resetFieldStyle(emailInput, emailWrapper, emailImage);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Reset field style
     *
     * @param input
     *            EditText
     * @param wrapper
     *            RelativeLayout
     * @param image
     *            ImageView
     */
    private void resetFieldStyle(EditText input, RelativeLayout wrapper, ImageView image) {
        // Unlike resetEmptyEmailStyle, this hides the icon with INVISIBLE, which keeps its space
        // in the layout, and it restores the default text colour.
        if (input.hasFocus()) {
            AppUtils.setBackgroundKeepPadding(wrapper, R.drawable.white_frame);
        } else {
            AppUtils.setBackgroundKeepPadding(wrapper, R.drawable.field_1);
        }

        if (image != null) {
            image.setVisibility(View.INVISIBLE);
        }

        input.setTextColor(getResources().getColor(R.color.text_default_color));
        input.setHintTextColor(getResources().getColor(R.color.dark_body));
    }

    /**
     * Show error info
     *
     * @param messageText message
     */
    private void showErrorInfo(String messageText) {
        // Within this class the error row is only ever made visible; each call replaces its text.
        errorInfoLayout.setVisibility(View.VISIBLE);
        errorInfoText.setText(messageText);
    }
}
