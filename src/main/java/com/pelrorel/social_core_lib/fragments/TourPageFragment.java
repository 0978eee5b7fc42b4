/*
 * Builds one page of the full tour. A heading and a body text come from translations chosen by
 * page index, and a shared helper colours the club name red in both. The heading is placed 35dp
 * below the margin passed in the arguments. On the last page, a null or anonymous user gets a
 * sign-up button whose target depends on the host activity. Outside the WHIPLR flavor, an extra
 * label-and-number row is shown, centred vertically on that margin once it has been measured.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.activities.SignUpActivity;
import com.pelrorel.social_core_lib.activities.WhiplrPlusYouActivity;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

public class TourPageFragment extends Fragment {

    private View rootView;
    private int position;
    private TextView text1;
    private TextView text2;
    private TextView signUpButton;
    private boolean isLastPage;
    private int textMarginTop;
    private LinearLayout hotWrapper;

    BaseActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (BaseActivity) getActivity();

        rootView = inflater.inflate(R.layout.whiplr_plus_you_page, null);

        // Without a user, only the bare layout is returned.
        if (ConfigManager.getInstance().getConfig().getModel() == null) {
            return rootView;
        }

        position = getArguments().getInt("position");
        isLastPage = getArguments().getBoolean("isLastPage");
        // Same key that TourFragment's adapter writes; Bundle.getInt yields 0 when it is absent.
        textMarginTop = getArguments().getInt("textMargingTop");

        bindViews(rootView);
        // Runs before the heading margin below is set. That margin, textMarginTop plus 35dp,
        // therefore replaces the 50dp margin populateText sets on the sign-up path.
        populateText();

        ((RelativeLayout.LayoutParams) text1.getLayoutParams()).topMargin = textMarginTop + AppUtils.dpToPx(35, activity);

        AppUtils.enableTouchFade(signUpButton);

        return rootView;
    }

    private void bindViews(View view) {
        text1 = (TextView) view.findViewById(R.id.text1);
        text2 = (TextView) view.findViewById(R.id.text2);
        signUpButton = (TextView) view.findViewById(R.id.buttonSignUp);
        hotWrapper = (LinearLayout) view.findViewById(R.id.hotWrapper);
    }

    private void populateText() {
        // Page index 0 uses key hiw_head_1_v2 here and hiw_text_1_v2 for the body.
        text1.setText(AppUtils.styleClubNameWithColor(activity, R.color.red, "hiw_head_" + (position + 1) + "_v2"));

        if (GlobalData.getGlobal().getMySelf() == null || GlobalData.getGlobal().getMySelf().isAnonymous()) {

            // Inside the outer check the user is null or anonymous. So the first alternative is
            // false and the second conjunct is true, and the branch runs exactly when isLastPage
            // is set.
            if (((GlobalData.getGlobal().getMySelf() != null && !GlobalData.getGlobal().getMySelf().isAnonymous()) || isLastPage) &&
                    (GlobalData.getGlobal().getMySelf() == null || GlobalData.getGlobal().getMySelf().isAnonymous())) {

                ((RelativeLayout.LayoutParams) text1.getLayoutParams()).topMargin = AppUtils.dpToPx(50, activity);
                signUpButton.setVisibility(View.VISIBLE);
                signUpButton.setText(AppUtils.translate(activity, "signup_big2"));
                signUpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (AppUtils.isAnonymousUser()) {
                            AppUtils.trackEvent(activity, "anonymous initiating sign up button from tour", "anonymous tour", null);
                        } else {
                            AppUtils.trackEvent(activity, "initiating sign up button from tour", "regular tour", null);
                        }

                        // A MainActivity host opens SignUpActivity and stays open,
                        // WhiplrPlusYouActivity finishes with a sign-up request, and any other
                        // host only records the event.
                        if (activity instanceof MainActivity) {
                            startActivity(new Intent(activity, SignUpActivity.class));
                        } else if (activity instanceof WhiplrPlusYouActivity) {
                            ((WhiplrPlusYouActivity) activity).finishWithSignUpRequest();
                        }
                    }
                });
            }
        }
        text2.setText(AppUtils.styleClubNameWithColor(activity, R.color.red, "hiw_text_" + (position + 1) + "_v2"));

        populateHotLabels();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Exceptions are ignored so destruction completes, such as when the root is not a
        // RelativeLayout.
        try {
            ((RelativeLayout) rootView).removeAllViews();
        } catch (Exception e) {

        }
    }

    private void populateHotLabels() {
        if (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR) {

            String hotLabel = "whiplr_you_hot_label_" + (position + 1);
            String hotNumber = "whiplr_you_hot_number_" + (position + 1);

            // translate returning the key itself is treated as a missing string. If either the
            // label or the number is missing, the row is left untouched.
            if (AppUtils.translate(activity, hotLabel).equals(hotLabel) || AppUtils.translate(activity, hotNumber).equals(hotNumber)) {
                return;
            }

            ((TextView) hotWrapper.findViewById(R.id.hotText)).setText(AppUtils.translate(activity, hotLabel));
            ((TextView) hotWrapper.findViewById(R.id.hotNumberText)).setText(AppUtils.translate(activity, hotNumber));

            // Waits for a layout pass so the row has a height. It then sets the row's top margin
            // to textMarginTop minus half that height, centring the row on the margin: 600 px and
            // a 40 px row give 580. The listener removes itself, so this runs only once.
            hotWrapper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    ((RelativeLayout.LayoutParams) hotWrapper.getLayoutParams()).topMargin = textMarginTop - AppUtils.getViewHeight(hotWrapper) / 2;
                    hotWrapper.setVisibility(View.VISIBLE);

                    AppUtils.removeGlobalLayoutListener(hotWrapper, this);
                }
            });
        }
    }
}
