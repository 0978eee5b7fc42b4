/*
 * Wraps a SurveyFragment in a header with back, menu and done controls. It passes a fixed
 * isResidable flag to the child, along with any surveyId, fromProfile and fromMenu arguments.
 * onClick routes header taps: done asks the child to save, back goes to the activity, and menu
 * opens the reside menu. While shown as a popup, the root view is registered as ignored by the
 * reside menu, and canOpen hands back handling to the child.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrorel.social_core_lib.ResideMenu.ResideMenu;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppUtils;

public class ResidableSurveyFragment extends PopupFragment implements View.OnClickListener {
    ResideMenu resideMenu;

    BaseActivity activity;

    View rootView;

    View backClickWrap;
    TextView backText;

    View menuClickWrap;
    TextView headerTitle,
                headerDone;

    SurveyFragment surveyFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        activity = (BaseActivity)getActivity();

        // Only a MainActivity supplies a reside menu; for any other host resideMenu stays null,
        // and the null checks below skip every menu call.
        if(activity instanceof MainActivity)
            resideMenu = ((MainActivity)activity).getResideMenu();

        rootView = inflater.inflate(R.layout.fragment_survey_residable, null);

        findViews();

        backText.setText(AppUtils.translate(activity, "back"));
        headerDone.setText(AppUtils.translate(activity, "done_big"));

        AppUtils.enableTouchFade(menuClickWrap);
        AppUtils.enableTouchFade(backClickWrap);
        AppUtils.enableTouchFade(headerDone);

        backClickWrap.setOnClickListener(this);
        menuClickWrap.setOnClickListener(this);
        headerDone.setOnClickListener(this);

        // A new child is created on each onCreateView. fromProfile and fromMenu are forwarded as
        // true whenever their keys exist, whatever value they hold.
        surveyFragment = new SurveyFragment();
        Bundle surveyFragmentArgs = new Bundle();
        surveyFragmentArgs.putBoolean("isResidable", true);

        if(getArguments() != null){
            if(getArguments().containsKey("surveyId"))
                surveyFragmentArgs.putInt("surveyId", getArguments().getInt("surveyId"));

            if(getArguments().containsKey("fromProfile"))
                surveyFragmentArgs.putBoolean("fromProfile", true);

            if(getArguments().containsKey("fromMenu"))
                surveyFragmentArgs.putBoolean("fromMenu", true);
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        surveyFragment.setArguments(surveyFragmentArgs);
        transaction.replace(R.id.surveyFragmentContainer, surveyFragment);
        // commitAllowingStateLoss lets the child attach even after state has been saved, at the
        // cost that this transaction may not survive a restore.
        transaction.commitAllowingStateLoss();

        AdManager.getInstance().hideBanner();

        return rootView;
    }

    private void findViews(){
        backClickWrap = rootView.findViewById(R.id.residableBackClickWrap);
        backText = (TextView)rootView.findViewById(R.id.backText);
        menuClickWrap = rootView.findViewById(R.id.residableMenuClickWrap);
        headerTitle = (TextView) rootView.findViewById(R.id.residableHeaderTitle);
        headerDone = (TextView) rootView.findViewById(R.id.residableHeaderDone);
    }

    @Override
    public void showPopup() {
        if(resideMenu != null)
            resideMenu.addIgnoredView(rootView);
    }

    @Override
    public void dismissPopup() {
        if(resideMenu != null)
            resideMenu.removeIgnoredView(rootView);
    }

    @Override
    public boolean canOpen(Class fragmentClass) {
        // The result is true when the child consumed the back press, for example by closing a
        // detail view or stepping back a screen. With no child, nothing is consumed.
        if(surveyFragment != null)
            return surveyFragment.handleBackPressed();
        return false;
    }

    @Override
    public void onResult(Intent data) {

    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.residableMenuClickWrap){
            if(resideMenu != null)
                resideMenu.openMenu(0);
        }else if(v.getId() == R.id.residableBackClickWrap)
            activity.onBackPressed();
        else if(v.getId() == R.id.residableHeaderDone){
            // SurveyFragment ignores repeat saves while one request is still pending.
            surveyFragment.saveSurvey();
        }
    }

    @Override
    public void notifyChildFragments() {

    }
}
