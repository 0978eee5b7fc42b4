/*
 * Builds one page of the short tour. Once a configured model is confirmed, it reads the page
 * index, a last-page flag and a top margin from its arguments, then binds and fills two views. The
 * body text is a translation chosen by page index, and every occurrence of the club name in it
 * gets a bold typeface and a colour span. Only the last page shows a sign-up button; its click
 * records an analytics event and closes the host activity.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.WhiplrPlusYouActivity;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.CustomTypefaceSpan;

public class ShortTourPageFragment extends Fragment {

    private View rootView;
    private int position;
    private boolean isLastPage;
    private int text2MarginTop;
    private TextView text2;
    private TextView signUpButton;

    BaseActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (BaseActivity) getActivity();

        rootView = inflater.inflate(R.layout.whiplr_plus_you_page_b, null);

        // Without a user, only the bare layout is returned.
        if (ConfigManager.getInstance().getConfig().getModel() == null) {
            return rootView;
        }

        position = getArguments().getInt("position");
        isLastPage = getArguments().getBoolean("isLastPage");
        // If the key is absent, Bundle.getInt returns 0, and text2 gets only the 15dp offset added
        // below.
        text2MarginTop = getArguments().getInt("text2MargingTop");

        bindViews(rootView);
        // populateText writes to text2 and signUpButton, so bindViews must run first.
        populateText();

        // Touch fade is enabled even when the button stays hidden. Next, text2 is pushed down to
        // the passed margin plus 15dp: 400 px and 15dp at density 2 give 430 px.
        AppUtils.enableTouchFade(signUpButton);

        ((RelativeLayout.LayoutParams) text2.getLayoutParams()).topMargin = text2MarginTop + AppUtils.dpToPx(15, activity);

        return rootView;
    }

    private void bindViews(View view) {
        text2 = (TextView) view.findViewById(R.id.text2);
        signUpButton = (TextView) view.findViewById(R.id.buttonSignUp);
    }

    private void populateText() {

        if (isLastPage) {
            signUpButton.setVisibility(View.VISIBLE);
            signUpButton.setText(AppUtils.translate(activity, "signup_now").toUpperCase());
            signUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (AppUtils.isAnonymousUser()) {
                        AppUtils.trackEvent(activity, "anonymous initiating sign up button from tour short", "anonymous tour", null);
                    } else {
                        AppUtils.trackEvent(activity, "initiating sign up button from tour short", "regular tour", null);
                    }

                    // Only this host gets the sign-up request. finish() below runs for every host,
                    // so the click always ends the activity.
                    if (activity instanceof WhiplrPlusYouActivity) {
                        ((WhiplrPlusYouActivity) activity).finishWithSignUpRequest();
                    }

                    activity.finish();
                }
            });
        }

        // Page index 0 reads key anon_tour_b_text_1, page 1 reads anon_tour_b_text_2, and so on.
        text2.setText(buildColoredText(R.color.red, "anon_tour_b_text_"));
    }

    private Spannable buildColoredText(int color, String textToTranslate) {
        String clubName = getString(R.string.club_name);
        Typeface dekadomBoldTypeface = AppUtils.getTypeface(activity, R.raw.dekadom);
        String translateString = AppUtils.translate(activity, textToTranslate + (position + 1));
        // Translations may carry the club name in lower case between <$ and $>. That marker is
        // swapped for the resource spelling, so the span search below can find the name by exact
        // match.
        translateString = translateString.replace("<$" + clubName.toLowerCase() + "$>", clubName);
        Spannable sb = new SpannableStringBuilder(translateString);

        int pos = 0;
        // Stops once fewer than name length characters remain from pos. For example, name
        // length 6 in a 20-character text means indexes above 14 are never searched, since no
        // name fits there.
        while (pos <= (translateString.length() - clubName.length())) {
            int clubNameIndex = translateString.indexOf(clubName, pos);
            if (clubNameIndex == -1) {
                break;
            }

            // With no typeface loaded, only the colour span is applied. Both spans cover [index,
            // index + length): for a four-character name at index 5 they run from 5 to 9, and the
            // next search starts at 9, so matches never overlap.
            if (dekadomBoldTypeface != null)
                sb.setSpan(new CustomTypefaceSpan("", dekadomBoldTypeface), clubNameIndex, clubNameIndex + clubName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, color)), clubNameIndex, clubNameIndex + clubName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            pos = clubNameIndex + clubName.length();
        }

        return sb;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Any exception here is swallowed so destruction still completes, such as when the root is
        // not a RelativeLayout.
        try {
            ((RelativeLayout) rootView).removeAllViews();
        } catch (Exception e) {

        }
    }
}
