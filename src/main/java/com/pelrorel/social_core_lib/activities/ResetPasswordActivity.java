/*
 * Shows a new-password field and a repeat field. On submit it checks that both hold the same text,
 * showing or hiding a mismatch message. Both Done buttons hide the keyboard, and a
 * KeyboardVisibilityHandler on root_view hides the header Done button whenever the keyboard
 * closes. Done labels come from AppUtils.translate, while the mismatch text comes from a string
 * resource. Lato fonts from raw resources are applied at the end of onCreate.
 */
package com.pelrorel.social_core_lib.activities;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.KeyboardVisibilityHandler;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {

    private TextView submitButton;
    private EditText newPasswordField;
    private EditText repeatPasswordField;
    private TextView errorInfoText;
    /**
     * Wraps errorInfoText; its visibility shows or hides the mismatch message.
     */
    LinearLayout errorInfoLayout;
    private TextView keyboardDoneButton;
    private TextView headerDoneButton;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //restart from the splash page if the global data is empty
        if (ConfigManager.getInstance().getConfig().getModel() == null) {
            if (AppPreferences.getInstance().isDebug(this)) {
                Log.d(getClass().getName(), "Restarting the app");
            }
            finish();
            startActivity(new Intent(this, SplashPageActivity.class));

        } else {
            setContentView(R.layout.activity_reset_password);

            submitButton = (TextView) findViewById(R.id.submit);
            newPasswordField = (EditText) findViewById(R.id.newPassword);
            repeatPasswordField = (EditText) findViewById(R.id.repeatPassword);
            errorInfoText = (TextView) findViewById(R.id.errorInfoText);
            errorInfoLayout = (LinearLayout) findViewById(R.id.errorInfoLayout);
            headerDoneButton = (TextView) findViewById(R.id.headerDone);
            keyboardDoneButton = (TextView) findViewById(R.id.keyboardDone);

            submitButton.setOnClickListener(this);
            headerDoneButton.setOnClickListener(this);
            keyboardDoneButton.setOnClickListener(this);
            setTexts();
            // The handler is created inline and not kept in a field. Only the keyboard closing is
            // handled, by clearing and hiding the header Done button.
            new KeyboardVisibilityHandler().attach((RelativeLayout) findViewById(R.id.root_view), new KeyboardVisibilityHandler.KeyboardListener() {
                @Override
                public void onVisibilityChanged(boolean isVisible) {
                    if (!isVisible) {
                        headerDoneButton.clearAnimation();
                        headerDoneButton.setVisibility(View.GONE);
                    }
                }
            });

            // keyboardDoneButton is not in the font list and keeps the font from its layout.
            applyFonts();
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.submit) {
            checkPasswordsMatch();

        } else if (i == R.id.headerDone || i == R.id.keyboardDone) {
            // Both Done buttons share this branch and leave the screen open.
            AppUtils.hideKeyboard(newPasswordField);
        }
    }


    private void applyFonts() {
        AppUtils.applyTypeface(this, submitButton, R.raw.lato_bold);
        AppUtils.applyTypeface(this, newPasswordField, R.raw.lato_regular);
        AppUtils.applyTypeface(this, repeatPasswordField, R.raw.lato_regular);
        AppUtils.applyTypeface(this, errorInfoText, R.raw.lato_regular);
        AppUtils.applyTypeface(this, headerDoneButton, R.raw.lato_regular);
    }

    private void setTexts() {
        headerDoneButton.setText(AppUtils.translate(this, "done_big1"));
        keyboardDoneButton.setText(AppUtils.translate(this, "done_big1"));
    }

    private void checkPasswordsMatch() {
        // The comparison is exact and case-sensitive on the raw text, so two empty fields count as
        // a match and hide the message.
        if (!newPasswordField.getText().toString().equals(repeatPasswordField.getText().toString())) {
            errorInfoText.setText(getString(R.string.PassDontMatch));
            // On mismatch both fields get the field_3 frame and red hints, while their text color
            // is left unchanged.
            AppUtils.setBackgroundKeepPadding(newPasswordField, R.drawable.field_3);
            AppUtils.setBackgroundKeepPadding(repeatPasswordField, R.drawable.field_3);

            newPasswordField.setHintTextColor(getResources().getColor(R.color.red));
            repeatPasswordField.setHintTextColor(getResources().getColor(R.color.red));
            errorInfoText.bringToFront();
            errorInfoLayout.setVisibility(View.VISIBLE);
        } else {
            // The enclosing layout is hidden here, which also hides the text view inside it.
            errorInfoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Only delegates to the default back behavior.
        super.onBackPressed();
    }
}
