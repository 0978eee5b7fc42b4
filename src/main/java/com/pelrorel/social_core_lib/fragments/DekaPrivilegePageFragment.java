/*
 * Builds one page of a privilege pager from its arguments. It takes the string at "position" in
 * the "deka_privileges" list and shows it centred, at size 18, in a full-width text view whose
 * height comes from "textviewHeight". The text view sits inside a full-screen RelativeLayout.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;

import java.util.ArrayList;

public class DekaPrivilegePageFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final BaseActivity mainActivity = (BaseActivity) getActivity();

        // Arguments must be set before the view is created. "position" must be a valid index into
        // the privileges list, or the get below throws IndexOutOfBoundsException.
        int position = getArguments().getInt("position");
        ArrayList<String> privileges = getArguments().getStringArrayList("deka_privileges");
        getArguments().getBoolean("priviligesLoaded");
        int textViewHeight = getArguments().getInt("textviewHeight");

        RelativeLayout relativeLayout = new RelativeLayout(mainActivity);
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView privilegeText = new TextView(mainActivity);
        // Width fills the parent, and height is the exact pixel value passed as "textviewHeight"
        // rather than wrapping the text.
        privilegeText.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, textViewHeight));
        privilegeText.setTextSize(18);
        privilegeText.setText(privileges.get(position));
        privilegeText.setTextColor(mainActivity.getResources().getColor(R.color.button_text_color));
        privilegeText.setGravity(Gravity.CENTER);

        relativeLayout.addView(privilegeText);

        return relativeLayout;
    }
}
