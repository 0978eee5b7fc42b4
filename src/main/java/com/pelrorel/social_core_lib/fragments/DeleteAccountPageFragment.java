/*
 * Shows one page of the account-deletion flow, reading its pager index from the "position"
 * argument. Together with the flavor and DeleteAccountFragment.lastPageIndex, that index maps to a
 * step number, which selects the translated title, percentage, description and stage icon. The
 * last page instead shows a yes/no prompt; "no", or the "straightToDelete" argument, swaps in a
 * reason form with a character counter and a delete button. Deleting either submits at once or
 * first shows an overlay with the subscription expiry date. submitDeletion then sends the reason,
 * calls the delete API, clears the stored login and ends the app from a final overlay. Header and
 * keyboard buttons belong to the parent fragment's layout and are looked up through the activity.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.ResideMenu.ResideMenu;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.NonSwipeableViewPage;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

public class DeleteAccountPageFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Shown beside the counter as the limit; watchReasonLength only counts characters and never
     * truncates.
     */
    private final int maxReasonLength = 140;

    View progressBar;

    MainActivity activity;
    NonSwipeableViewPage pager;
    ResideMenu resideMenu;

    private TextView titleText;
    private TextView percentText;
    private ImageView stageIcon;
    private TextView stepDescText;
    private RelativeLayout infoContainer;

    private RelativeLayout lastPageContent;
    private TextView yesButton;
    private TextView noButton;

    private RelativeLayout lastPageConfirmContainer;
    private EditText reasonInput;
    private TextView charsCounter;
    private TextView maxCharsText;
    TextView deleteAccountButton;

    private LinearLayout footer;

    private TextView headerCloseButton;
    private TextView headerDoneButton;
    private TextView keyboardDoneButton;

    /**
     * Zero-based pager position taken from the "position" argument.
     */
    int stepIndex;

    private TextView percentSymbol;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (MainActivity) getActivity();
        resideMenu = activity.getResideMenu();
        View result = inflater.inflate(R.layout.delete_account_page, null);

        // Same early exit as the parent: with no config model the page is left unbound.
        if (ConfigManager.getInstance().getConfig().getModel() == null) return result;

        resideMenu.addIgnoredView(result);

        bindViews(result);
        setClickListeners();
        setButtonTexts();

        // Relies on the arguments bundle set by DeleteAccountPagerAdapter.getItem, which always
        // puts "position".
        stepIndex = getArguments().getInt("position");

        updateStepUi();

        charsCounter.setText("0");
        maxCharsText.setText(String.valueOf(maxReasonLength));

        watchReasonLength();

        // Presence of the key is enough to open the reason form directly.
        if (getArguments().containsKey("straightToDelete")) {
            showLastPage();
        }

        applyButtonEffects();

        return result;
    }

    private void applyButtonEffects() {
        AppUtils.enableTouchFade(yesButton);
        AppUtils.enableTouchFade(noButton);
        AppUtils.enableTouchFade(deleteAccountButton);
    }

    private void bindViews(View rootView) {
        titleText = (TextView) rootView.findViewById(R.id.smokeText);
        percentText = (TextView) rootView.findViewById(R.id.numberBigText);
        stageIcon = (ImageView) rootView.findViewById(R.id.bottomIcon);
        stepDescText = (TextView) rootView.findViewById(R.id.delete_step_desc);
        infoContainer = (RelativeLayout) rootView.findViewById(R.id.infoContainer);
        lastPageContent = (RelativeLayout) rootView.findViewById(R.id.lastPageContent);
        yesButton = (TextView) rootView.findViewById(R.id.yes);
        noButton = (TextView) rootView.findViewById(R.id.no);
        lastPageConfirmContainer = (RelativeLayout) rootView.findViewById(R.id.lastPageTextAndConfirm);
        reasonInput = (EditText) rootView.findViewById(R.id.why);
        charsCounter = (TextView) rootView.findViewById(R.id.charsCounter);
        maxCharsText = (TextView) rootView.findViewById(R.id.maxChars);
        deleteAccountButton = (TextView) rootView.findViewById(R.id.deleteMyAccount);
        // These views live in the parent DeleteAccountFragment's layout and are found through the
        // activity's view tree, so they resolve only once that layout is attached.
        pager = (NonSwipeableViewPage) activity.findViewById(R.id.deleteAccountPager);
        footer = (LinearLayout) activity.findViewById(R.id.footer);
        progressBar = rootView.findViewById(R.id.deleteProgressBar);
        percentSymbol = (TextView) rootView.findViewById(R.id.percentSymbol);
        headerCloseButton = (TextView) activity.findViewById(R.id.deleteHeaderClose);
        headerDoneButton = (TextView) activity.findViewById(R.id.headerDone);
        keyboardDoneButton = (TextView) activity.findViewById(R.id.keyboardDone);

    }

    private void setClickListeners() {
        noButton.setOnClickListener(this);
        yesButton.setOnClickListener(this);
        deleteAccountButton.setOnClickListener(this);
        // Header and keyboard "done" buttons are shared by all pages; each page built replaces the
        // previous listener, so the most recently created page handles them.
        headerDoneButton.setOnClickListener(this);
        keyboardDoneButton.setOnClickListener(this);
    }

    private void setButtonTexts() {
        yesButton.setText(AppUtils.translate(activity, "yes"));
        noButton.setText(AppUtils.translate(activity, "no"));
        deleteAccountButton.setText(AppUtils.translate(activity, "delete_my_account"));
    }

    private void updateStepUi() {

        // Default mapping is step number = index + 1, used unchanged for WHIPLR.
        int index = stepIndex + 1;

        /**
         * NON WHIPLR SPECIFIC LOGIC
         */
        if (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR) {
            // Trace with a non-WHIPLR flavor (7 pages, lastPageIndex 6): indices 0–4 map to steps
            // 1–5. Index 5 maps to step 7 and hides the percent symbol. Index 6 maps to step 6.
            if (stepIndex >= (DeleteAccountFragment.lastPageIndex - 1) && stepIndex != DeleteAccountFragment.lastPageIndex) {
                index = stepIndex + 2;
                percentSymbol.setVisibility(View.GONE);
            } else if (stepIndex == DeleteAccountFragment.lastPageIndex) {
                index = 6;
            }
        }

        // Translation keys follow the step number, for example step 3 reads "delete_step3_title".
        String key = "delete_step" + index + "_title";
        String translation = AppUtils.translate(activity, key);

        titleText.setText(buildHighlightedTitle(translation));

        if (stepIndex != DeleteAccountFragment.lastPageIndex) {

            key = "delete_step" + index + "_percent";
            translation = AppUtils.translate(activity, key);
            percentText.setText(translation);

            key = "delete_step" + index + "_desc";
            translation = AppUtils.translate(activity, key);
            stepDescText.setText(translation);

            String resourceName = "stage_" + index + "_icon";
            // The stage icon is looked up by name at runtime, for example step 3 uses
            // "stage_3_icon".
            int resourceId = activity.getResources().getIdentifier(resourceName, "drawable", activity.getPackageName());

            stageIcon.setImageResource(resourceId);
        } else {
            // The last page replaces the step info with the yes/no prompt and shows "no" at half
            // opacity.
            infoContainer.setVisibility(View.GONE);
            lastPageContent.setVisibility(View.VISIBLE);
            AppUtils.setAlphaCompat(noButton, 0.5f);
        }
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        // "yes" leaves the flow for the main page; "no" moves on to the reason form.
        if (id == R.id.yes) {
            activity.handleFragmentExit(new MainPageFragment(), -1, null, false);
        } else if (id == R.id.no) {
            showLastPage();
        } else if (id == R.id.deleteMyAccount) {
            // Free users or a cancelled subscription delete immediately. Otherwise a warning with
            // the expiry date is shown first. A missing subscription leads to the warning, which
            // handles it below.
            if (GlobalData.getGlobal().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.FREE || (GlobalData.getGlobal().getMySelf().getSubscription() != null && GlobalData.getGlobal().getMySelf().getSubscription().isCancelled())) {
                submitDeletion();
            } else {

                // Stays empty when the subscription or its end date is missing, so the "<$date$>"
                // placeholder is removed.
                String subValidity = "";

                if (GlobalData.getGlobal().getMySelf().getSubscription() != null && GlobalData.getGlobal().getMySelf().getSubscription().getEndDate() != null) {
                    // Pattern gives a short month name, the day and a four-digit year, separated
                    // by commas.
                    subValidity = DateFormat.format("MMM, dd, yyyy", GlobalData.getGlobal().getMySelf().getSubscription().getEndDate().getTime()).toString();
                }

                String messageKey = "delete_paid";
                String message = AppUtils.translate(activity, messageKey);
                String toReplace = "<$date$>";
                message = message.replace(toReplace, subValidity);

                String keyError = "cancel_subscription_android";
                String translation = AppUtils.translate(activity, keyError);

                // The cancellation hint is appended on its own line, then greyed and shrunk to 0.8
                // size by the spans below.
                message = message + "\n" + translation;

                SpannableString spannable = new SpannableString(message);

                spannable.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.medium_body)), message.toString().indexOf(translation), message.toString().indexOf(translation) + translation.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spannable.setSpan(new RelativeSizeSpan(0.8f), message.toString().indexOf(translation), message.toString().indexOf(translation) + translation.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                activity.showSpannableOverlay(spannable, AppUtils.translate(activity, "cancel1"), AppUtils.translate(activity, "ok12"), true,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Only the second overlay button goes on to delete; any other
                                // click just hides the overlay.
                                if (view.getId() == R.id.info_overlay_second_button) {
                                    activity.hideOverlay(false);
                                    submitDeletion();
                                } else {
                                    activity.hideOverlay(true);
                                }
                            }
                        });

                // Makes the overlay non-dismissable, so the user must pick one of its buttons.
                activity.setOverlayDismissable(false);
            }
        } else if (id == R.id.headerDone) {
            AppUtils.hideKeyboard(reasonInput);
        } else if (id == R.id.keyboardDone) {
            AppUtils.hideKeyboard(reasonInput);
        }
    }

    // Replaces the first <..> placeholder with the named string resource and colors it red
    private Spannable buildHighlightedTitle(String title) {

        Spannable result = new SpannableString(title);

        // The placeholder runs from the first "<" to the first ">". Two characters are trimmed
        // from each end to get a string resource name, for example "<$word$>" becomes "word".
        int start = title.indexOf("<");

        if (start != -1) {

            int end = title.indexOf(">");
            String placeholder = title.substring(start, end + 1);
            String toReplace = placeholder.substring(2, placeholder.length() - 2);
            int id;
            String replacement;
            try {
                // If the name is unknown, getIdentifier returns 0 and getString throws; the catch
                // then shows the bare name instead.
                id = activity.getResources().getIdentifier(toReplace, "string", activity.getPackageName());
                replacement = getString(id);
            } catch (Exception e) {
                replacement = toReplace;
            }
            title = title.replace(placeholder, replacement);
            result = new SpannableString(title);
            ForegroundColorSpan span = new ForegroundColorSpan(activity.getResources().getColor(R.color.red));
            // Highlights the first occurrence of the replacement text in red.
            int indexOfHighlighted = title.indexOf(replacement);
            result.setSpan(span, indexOfHighlighted, indexOfHighlighted + replacement.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return result;
    }

    private void submitDeletion() {

        // The keyboard is hidden and the spinner shown before any request starts; each error path
        // below hides the spinner again.
        AppUtils.hideKeyboard(reasonInput);

        progressBar.setVisibility(View.VISIBLE);

        // A non-blank reason is also sent as a contact message tagged DELETE_ACCOUNT. The call
        // does not wait for that message before requesting deletion.
        if (!reasonInput.getText().toString().trim().isEmpty()) {
            ApiClient.buildUserIdentity().sendContactMessage(activity, 5, null, GlobalData.getGlobal().getMySelf().getUserId(), reasonInput.getText().toString().trim(), AppTypes.MenuItem.DELETE_ACCOUNT, null, null);
        }

        // The trimmed reason goes with the delete request. Both the request error callback and the
        // separate error callback show the same network error popup.
        ApiClient.buildUserIdentity().deleteMyAccount(activity, reasonInput.getText().toString().trim(), new ApiClient.RequestCallback() {
            @Override
            public void onError(int error) {
                progressBar.setVisibility(View.GONE);
                activity.showNetworkErrorPopup();
            }

            @Override
            public void onComplete() {

                AppUtils.trackEvent(activity, "settings account delete profile tell us why delete profile button", "account", null);

                progressBar.setVisibility(View.GONE);

                // Marks the user logged out and clears preferences except preserved settings
                // before the result message is chosen.
                AppPreferences.getInstance().setLoggedIn(activity, false);
                AppPreferences.getInstance().clearPreservingSettings(activity);

                // The free or paid message is chosen from the in-memory profile, which clearing
                // preferences does not reset.
                String key = GlobalData.getGlobal().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.FREE ? "deleted_free" : "deleted_paid";
                String message = AppUtils.translate(activity, key);

                AppUtils.hideKeyboard(reasonInput);

                activity.clearOverlayTouchListener();
                activity.showTextOverlay(message, AppUtils.translate(activity, "ok13"), null, true, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Ends the activity and then the whole process, discarding in-memory state
                        // such as GlobalData.
                        activity.finish();
                        System.exit(0);
                    }
                });

                activity.setOverlayDismissable(false);
            }
        }, new ApiClient.RequestErrorCallback() {
            @Override
            public void onError(int error) {
                progressBar.setVisibility(View.GONE);
                activity.showNetworkErrorPopup();
            }
        });
    }

    private void watchReasonLength() {
        reasonInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts every character, including whitespace that submitDeletion trims.
                String text = reasonInput.getText().toString();
                int length = text.length();
                charsCounter.setText(String.valueOf(length));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Switches the page to the reason form, hides the parent footer and turns off pager swiping.
     */
    private void showLastPage() {
        lastPageContent.setVisibility(View.GONE);
        lastPageConfirmContainer.setVisibility(View.VISIBLE);

        String key = "tell_us_why1";
        String translation = AppUtils.translate(activity, key);

        titleText.setText(buildHighlightedTitle(translation));

        reasonInput.setHint(AppUtils.translate(activity, "your_message1"));

        // INVISIBLE rather than GONE, so the footer still occupies its space.
        footer.setVisibility(View.INVISIBLE);

        pager.setShouldSwipe(false);

        observeKeyboard(new KeyboardStateListener() {
            @Override
            public void onKeyboardStateChanged(boolean visible) {
                // While the keyboard is up, the close button is swapped for the keyboard "done"
                // button, and the swap is reversed when it hides.
                if (visible) {
                    headerCloseButton.clearAnimation();
                    headerCloseButton.setVisibility(View.GONE);
                    keyboardDoneButton.setVisibility(View.VISIBLE);
                    AppUtils.enableTouchFade(keyboardDoneButton);
                } else {
                    keyboardDoneButton.clearAnimation();
                    keyboardDoneButton.setVisibility(View.GONE);
                    headerCloseButton.setVisibility(View.VISIBLE);
                    AppUtils.enableTouchFade(headerCloseButton);
                }

            }
        });

        // Posted so focus and the keyboard are requested once the view is attached, since this may
        // run from onCreateView before that.
        reasonInput.post(new Runnable() {
            @Override
            public void run() {
                reasonInput.requestFocus();
                AppUtils.showKeyboard(reasonInput);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Only defers to the base class; no page resources are released here.
        super.onDestroy();
    }
}
