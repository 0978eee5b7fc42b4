/*
 * Limit popup for free accounts. onCreateView fills the translated title, text and two buttons.
 * Join starts MembershipActivity and forwards the "type" argument. Both buttons then run the
 * activity's back handling, which closes the popup.
 */
package com.pelrorel.social_core_lib.fragments;

import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MembershipActivity;
import com.pelrorel.social_core_lib.utils.AppUtils;

/**
 * The popup a free account sees at a limit (BaseActivity.showDekadomPopup, "type" = the limit);
 * joining opens the membership screen.
 */
public class HardLimitFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set in onCreateView and used for translations, the intent and back handling.
     */
    private BaseActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        View rootView = inflater.inflate(R.layout.fragment_hard_limit, container, false);
        ((TextView) rootView.findViewById(R.id.hardLimitTitle)).setText(AppUtils.translate(activity, "whiplr_dekadom"));
        ((TextView) rootView.findViewById(R.id.hardLimitText)).setText(AppUtils.translate(activity, "first_hard_limit"));
        TextView join = (TextView) rootView.findViewById(R.id.hardLimitJoinButton);
        TextView close = (TextView) rootView.findViewById(R.id.hardLimitCloseButton);
        join.setText(AppUtils.translate(activity, "join"));
        close.setText(AppUtils.translate(activity, "close"));
        AppUtils.enableTouchFade(join);
        AppUtils.enableTouchFade(close);
        join.setOnClickListener(this);
        close.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Join starts the membership screen and passes on the limit "type". Bundle.getInt yields 0
        // when the key is absent, and nothing is added when there are no arguments.
        if (v.getId() == R.id.hardLimitJoinButton) {
            Intent intent = new Intent(activity, MembershipActivity.class);
            if (getArguments() != null)
                intent.putExtra("type", getArguments().getInt("type"));
            startActivity(intent);
        }
        // Runs for both buttons, so the popup is closed through back handling even after the
        // membership screen has been started.
        activity.onBackPressed();
    }
}
