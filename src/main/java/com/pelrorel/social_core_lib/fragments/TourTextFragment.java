/*
 * Shows one translated line for a tour page, keyed by page index. It positions the line so its
 * bottom sits 70dp above the margin passed by TourFragment's adapter, which is joinNowButton's
 * top.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.utils.AppUtils;

public class TourTextFragment extends Fragment {

    private View rootView;
    private int position;
    private TextView text2;
    private int textMarginTop;

    BaseActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (BaseActivity) getActivity();

        rootView = inflater.inflate(R.layout.whiplr_plus_you_page_c, null);

        // Without a user, only the bare layout is returned.
        if (ConfigManager.getInstance().getConfig().getModel() == null) {
            return rootView;
        }

        position = getArguments().getInt("position");
        textMarginTop = getArguments().getInt("textMargingTop");

        bindViews(rootView);
        populateText();

        // Posted so text2 has a measured height when the margin is computed. With a 1500 px
        // margin, 70dp at density 3 (210 px) and a 100 px text, topMargin becomes 1190.
        // requestLayout is needed because the layout params are changed in place.
        text2.post(new Runnable() {

            @Override
            public void run() {
                ((RelativeLayout.LayoutParams) text2.getLayoutParams()).topMargin = textMarginTop - AppUtils.dpToPx(70, activity) - AppUtils.getViewHeight(text2);
                text2.requestLayout();
            }
        });
        return rootView;
    }

    private void bindViews(View view) {
        text2 = (TextView) view.findViewById(R.id.text2);
    }

    private void populateText() {
        // Page index 0 reads key new_tour_1.
        text2.setText(AppUtils.translate(activity, "new_tour_" + (position + 1)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Exceptions from the cast or the removal are ignored.
        try {
            ((RelativeLayout) rootView).removeAllViews();
        } catch (Exception e) {

        }
    }
}
