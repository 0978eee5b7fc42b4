/*
 * Collects a free-text report about another member and sends it through ApiClient.reportMember.
 * The request carries the ids and report type from the launching intent's extras and the current
 * user's id from GlobalData. A live counter shows how many characters have been typed next to the
 * 250 limit. A KeyboardVisibilityHandler shows the keyboard Done button and shifts the form upward
 * while the keyboard is open. The isSending flag blocks a second request until a callback clears
 * it, and the success overlay ends the activity when clicked.
 */
package com.pelrorel.social_core_lib.activities;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.KeyboardVisibilityHandler;

public class ReportAMemberActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The ids and texts stay null unless present in the extras, and are passed to reportMember as
     * they are.
     */
    private String userId = null;
    private String chatId = null;
    private String reportedPictureId = null;
    private String chatMessageId = null;
    private String nickName = null;
    private EditText reportContentField;
    private TextView charsCounterText;
    private TextView maxCharsText;
    private TextView reasonHeader;
    private TextView headerLabel;
    private TextView backLabel;
    private TextView errorInfoText;
    private TextView sendButton;
    /**
     * Read with Bundle.getInt, so it is 0 when the extra is missing or there are no extras at all.
     */
    private int reportType;
    private String reportString;
    private RelativeLayout backClickWrapper;
    private TextView keyboardDoneButton;
    private RelativeLayout adjustableLayout;
    /**
     * Shown in maxCharsText as the limit next to the live counter.
     */
    private final int maxCharCount = 250;

    /**
     * Set before each request and cleared in all three callbacks, so taps on send during a running
     * request are ignored.
     */
    boolean isSending = false;

    /**
     * Stays null when onCreate takes the restart branch; onDestroy relies on catching that case.
     */
    KeyboardVisibilityHandler keyboardWatcher = null;
    /**
     * A value in dp, converted by AppUtils.dpToPx and applied as a negative translation while the
     * keyboard is open.
     */
    final int adjustOffset = 55;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //restart from the splash page if the global data is empty
        if (ConfigManager.getInstance().getConfig().getModel() == null) {
            if (AppPreferences.getInstance().isDebug(this)) {
                Log.d(getClass().getName(), "Restarting the app");
            }
            // In this branch no view is bound and keyboardWatcher stays null.
            finish();
            startActivity(new Intent(this, SplashPageActivity.class));

        } else {
            setContentView(R.layout.activity_report_a_member);

            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                userId = bundle.getString("userId");
                nickName = bundle.getString("nickName");
                reportedPictureId = bundle.getString("reportedPictureId");
                chatMessageId = bundle.getString("chatMessageId");
                reportType = bundle.getInt("reportType");
                reportString = bundle.getString("reportString");
                chatId = bundle.getString("chatId");
            }

            charsCounterText = (TextView) findViewById(R.id.charsCounter);
            charsCounterText.setText("0");
            maxCharsText = (TextView) findViewById(R.id.maxChars);
            maxCharsText.setText(String.valueOf(maxCharCount));
            adjustableLayout = (RelativeLayout) findViewById(R.id.adjustWrapper);
            reportContentField = (EditText) findViewById(R.id.reportContent);
            reportContentField.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Shows the full current length after each change; for example, typing a fifth
                    // character shows 5 next to 250.
                    int charsCount = reportContentField.getText().toString().length();
                    charsCounterText.setText(String.valueOf(charsCount));
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            errorInfoText = (TextView) findViewById(R.id.errorInfoText);
            sendButton = (TextView) findViewById(R.id.send);
            sendButton.setOnClickListener(this);
            reasonHeader = (TextView) findViewById(R.id.reportReasonHeader);
            reasonHeader.setText(reportString);
            headerLabel = (TextView) findViewById(R.id.headerText);
            backClickWrapper = (RelativeLayout) findViewById(R.id.backClickWrap);
            backClickWrapper.setOnClickListener(this);
            backLabel = (TextView) findViewById(R.id.backText);
            initOverlayViews();
            keyboardDoneButton = (TextView) findViewById(R.id.keyboardDone);
            AppUtils.enableTouchFade(keyboardDoneButton);
            setTexts();
            enableTouchFeedback();
            // Needs backClickWrapper, keyboardDoneButton and adjustableLayout, all bound above.
            setupKeyboardWatcher();

            keyboardDoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.hideKeyboard(reportContentField);
                }
            });
        }

    }

    private void setupKeyboardWatcher() {

        keyboardWatcher = new KeyboardVisibilityHandler();
        keyboardWatcher.attach(backClickWrapper, new KeyboardVisibilityHandler.KeyboardListener() {
            @Override
            public void onVisibilityChanged(boolean isVisible) {
                if (isVisible) {
                    keyboardDoneButton.setVisibility(View.VISIBLE);
                    // setDuration(0) makes the shift immediate. The layout moves up by the pixel
                    // value of 55 dp and returns to 0 when the keyboard closes.
                    adjustableLayout.animate()
                            .translationY(AppUtils.dpToPx(-adjustOffset, ReportAMemberActivity.this))
                            .setDuration(0);
                } else {
                    keyboardDoneButton.clearAnimation();
                    keyboardDoneButton.setVisibility(View.GONE);
                    adjustableLayout.animate()
                            .translationY(AppUtils.dpToPx(0, ReportAMemberActivity.this))
                            .setDuration(0);
                }
            }
        });
    }

    private void setTexts() {
        reportContentField.setHint(AppUtils.translate(this, "ram_placeholder"));
        sendButton.setText(AppUtils.translate(this, "send2"));
        headerLabel.setText(AppUtils.translate(this, "ram"));
        backLabel.setText(AppUtils.translate(this, "back"));
        keyboardDoneButton.setText(AppUtils.translate(this, "done_big"));
    }

    private void enableTouchFeedback() {
        AppUtils.enableTouchFade(sendButton);
        AppUtils.enableTouchFade(backClickWrapper);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.send) {

            if (!isSending) {
                isSending = true;
                // The reporter is the current user from GlobalData. The typed text is sent as is,
                // even when empty.
                ApiClient.buildUserIdentity().reportMember(this, chatId, GlobalData.getGlobal().getMySelf().getUserId(), userId, reportedPictureId, chatMessageId, reportType, reportContentField.getText().toString(), new ApiClient.ReportUserCallback() {

                    @Override
                    public void onError(int errorCode) {
                        showNetworkErrorPopup();
                        isSending = false;
                    }

                    @Override
                    public void onSuccess() {
                        // This listener finishes the activity for a click on any view it is
                        // attached to.
                        showTextOverlay(AppUtils.translate(ReportAMemberActivity.this, "ram_popup"), AppUtils.translate(ReportAMemberActivity.this, "ok21"), null, true, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                    }
                                }
                        );
                        isSending = false;
                    }
                }, new ApiClient.ReportErrorCallback() {
                    @Override
                    public void onError(int number) {
                        showNetworkErrorPopup();
                        isSending = false;
                    }
                });
            }
        } else if (i == R.id.backClickWrap) {
            onBackPressed();
        } else if (i == R.id.xClose) {
            hideOverlay(true);
        } else if (i == R.id.info_overlay_button) {
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the keyboard, then an open overlay, and only then ends the activity
        // without a transition animation.
        if (keyboardWatcher.isKeyboardVisible()) {
            AppUtils.hideKeyboard(reportContentField);
        } else if (isOverlayShowing()) {
            hideOverlay(true);
        } else {
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // keyboardWatcher is null when onCreate took the restart branch, and the catch lets
        // onDestroy complete in that case.
        try {
            keyboardWatcher.detach();
        } catch (NullPointerException npe) {
        }
    }
}
