/*
 * Runs a questionnaire in a ViewAnimator. Child 0 is a welcome screen, child 1 rates entries on a
 * 0 to 3 picker, and child 2 shows vote statistics. onCreateView picks the starting screen from
 * the user's saved votes and from the isResidable, fromProfile and surveyId arguments. Votes are
 * edited on a copy of the global survey list and written back only when the parent calls
 * saveSurvey, which posts them and rebuilds the user's answered list. Each screen is inflated once
 * into its holder, and header controls in the activity or the residable parent are shown or hidden
 * per screen. The parent routes back presses through handleBackPressed.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.adapters.SurveyExperienceAdapter;
import com.pelrorel.social_core_lib.adapters.SurveyVoteAdapter;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.AppConfig;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.Survey;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;

import net.simonvt.numberpicker.NumberPicker;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SurveyFragment extends Fragment {
    /**
     * A working copy from Survey.copyList, so picker edits stay out of the global list until
     * saveSurvey installs this copy.
     */
    ArrayList<Survey> surveys;

    BaseActivity activity;

    /**
     * Each screen's inflated root stays null until first shown. The null check in each show method
     * makes inflation and listener wiring happen only once.
     */
    LinearLayout firstScreenView,
            secondScreenView,
            thirdScreenView;

    private LinearLayout
            firstScreenHolder,
            secondScreenHolder,
            thirdScreenholder;

    private ViewAnimator animator;
    /**
     * Counts entries with a non-zero vote. It is seeded from the saved votes, kept in step by the
     * picker listener, and compared with the configured maximum before an unrated entry may be
     * picked.
     */
    private int selectedCount;

    /**
     * leftEmpty is set after a save that ended with no votes, so the next back press on the voting
     * screen is not consumed. saving blocks overlapping save requests. startsEmpty records whether
     * there were no saved votes on entry.
     */
    private boolean leftEmpty = false,
            residable = false,
            fromProfile = false,
            saving = false,
            startsEmpty = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle b){
        activity = (BaseActivity)getActivity();
        // The inflated root is itself the ViewAnimator whose children are the three screen holders
        // looked up next.
        animator = (ViewAnimator)inflater.inflate(R.layout.fragment_survey, null);
        findScreenHolders();
        selectedCount = GlobalData.getGlobal().getMySelf().getSurveyVotes().size();
        surveys = Survey.copyList(GlobalData.getGlobal().getSurveys());

        if(GlobalData.getGlobal().getMySelf().getSurveyVotes().isEmpty()){
            startsEmpty = true;
        }

        // In residable mode, a surveyId opens that entry's detail directly; otherwise welcome
        // shows when nothing is saved and results show when votes exist. Standalone, a user with
        // no votes always sees welcome, and a user with votes gets the surveyId detail or else the
        // voting screen.
        if(getArguments() != null && getArguments().containsKey("isResidable")){
            residable = true;

            if(getArguments().containsKey("fromProfile")){
                fromProfile = true;

                // The parent's header views are found through the activity and may be absent. With
                // fromProfile, back is shown and menu hidden.
                View backView = activity.findViewById(R.id.residableBackClickWrap);
                View menuView = activity.findViewById(R.id.residableMenuClickWrap);
                if(backView != null)
                    backView.setVisibility(View.VISIBLE);
                if(menuView != null)
                    menuView.setVisibility(View.GONE);
            }

            if(getArguments().containsKey("surveyId")){
                openSurveyFromArgs();
            }else{
                if(GlobalData.getGlobal().getMySelf().getSurveyVotes().isEmpty())
                    showFirstScreen(inflater);
                else
                    showThirdScreen(inflater, false);
            }
        }else{
            if(GlobalData.getGlobal().getMySelf().getSurveyVotes().isEmpty())
                showFirstScreen(inflater);
            else{
                if(getArguments() != null && getArguments().containsKey("surveyId"))
                    openSurveyFromArgs();
                else
                    showSecondScreen(inflater, false);
            }
        }

        return animator;
    }

    /**
     * Scans the global list, not the working copy, and opens the first entry whose id matches; an
     * unknown id opens nothing.
     */
    private void openSurveyFromArgs(){
        int surveyId = getArguments().getInt("surveyId");
        for(Survey s : GlobalData.getGlobal().getSurveys()){
            if(s.getSurveyId() == surveyId){
                openSurveyDetail(s, false);
                break;
            }
        }
    }

    private void showFirstScreen(final LayoutInflater inflater){
        if(firstScreenView == null) {
            // Inflating with the holder as root attaches the screen to it and returns the holder,
            // which is why the result can be cast to LinearLayout.
            firstScreenView = (LinearLayout) inflater.inflate(R.layout.survey_first_screen, firstScreenHolder);

            TextView desc = (TextView)firstScreenView.findViewById(R.id.surveyWelcomeText);
            TextView done = (TextView)firstScreenView.findViewById(R.id.letsGetStarted);
            // The title is taken from the activity layout normally and from the residable parent
            // otherwise. Either lookup may return null, hence the check below.
            TextView headerTitle = (TextView)activity.findViewById(R.id.headerTitle);
            if(residable)
                headerTitle = (TextView)activity.findViewById(R.id.residableHeaderTitle);

            if(headerTitle != null)
                headerTitle.setText(AppUtils.translate(activity, "kinks_questionnaire_2").replace("<$username$>",
                        GlobalData.getGlobal().getMySelf().getUsername()));

            desc.setText(AppUtils.translate(activity, "kinks_survey_start"));

            done.setText(AppUtils.translate(activity, "get_started"));
            AppUtils.enableTouchFade(done);
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSecondScreen(inflater, true);
                }
            });
        }
    }

    private void showSecondScreen(final LayoutInflater inflater, boolean animate){
        if(secondScreenView == null) {
            secondScreenView = (LinearLayout) inflater.inflate(R.layout.survey_second_screen, secondScreenHolder);

            TextView hint = (TextView)secondScreenView.findViewById(R.id.surveySecondScreenHeader);

            TextView done = (TextView)secondScreenView.findViewById(R.id.voteDone);
            // Final so the row and done listeners below can reach the picker and its wrapper.
            final NumberPicker votePicker = (NumberPicker)secondScreenView.findViewById(R.id.votePicker);
            final LinearLayout votePickerWrapper = (LinearLayout)secondScreenView.findViewById(R.id.votePickerWrapper);

            TextView headerTitle = (TextView)activity.findViewById(R.id.headerTitle);
            if(residable)
                headerTitle = (TextView)activity.findViewById(R.id.residableHeaderTitle);
            if(headerTitle != null)
                headerTitle.setText(AppUtils.translate(activity, "kinks_questionnaire_2").replace("<$username$>",
                        GlobalData.getGlobal().getMySelf().getUsername()));


            // Consume touches so they don't reach the list behind the picker
            votePickerWrapper.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            AppUtils.enableTouchFade(done);

            done.setText(AppUtils.translate(activity, "done_big1"));
            hint.setText(AppUtils.translate(activity, "kink_questionnaire_hint"));

            final StickyListHeadersListView kinksChoice = (StickyListHeadersListView)secondScreenView.findViewById(R.id.kinksChoice);
            kinksChoice.setAreHeadersSticky(false);
            kinksChoice.setAdapter(new SurveyExperienceAdapter(surveys, activity.getLayoutInflater(), activity.getResources().getColor(R.color.red)));

            // With fewer than two survey groups, the rows are separated by a one-pixel divider in
            // the dark body colour.
            if(GlobalData.getInstance().countSurveyGroups() < 2){
                kinksChoice.setDivider(new ColorDrawable(ContextCompat.getColor(activity, R.color.dark_body)));
                kinksChoice.setDividerHeight(1);
            }

            // Picker values 0 to 3 map in order to the four translated labels, and 0 means
            // unrated.
            votePicker.setMinValue(0);
            votePicker.setMaxValue(3);
            votePicker.setDisplayedValues(new String[]{AppUtils.translate(activity, "survey_val_0"),
                    AppUtils.translate(activity, "survey_val_1"),
                    AppUtils.translate(activity, "survey_val_2"),
                    AppUtils.translate(activity, "survey_val_3")});

            kinksChoice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final Survey survey = ((SurveyExperienceAdapter.ExperienceRowHolder)view.getTag()).survey;

                    // Once selectedCount equals the configured maxSurveyKinksToChoose, an unrated
                    // entry cannot be picked, but rated entries can still change. For example,
                    // with a limit of 10 and 10 rated, tapping an unrated row shows the overlay
                    // instead of the picker.
                    if(survey.getMyVote() == 0 && selectedCount == (ConfigManager.getInstance().getConfig().getLimits()
                            .get(AppConfig.Keys.Limits.maxSurveyKinksToChoose)).intValue())
                        activity.showTextOverlay(AppUtils.translate(activity, "max_kink_survey_reached"), AppUtils.translate(activity, "ok42"),
                                null, true, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.hideOverlay(true);
                                    }
                                });
                    else{
                        if(votePickerWrapper.getVisibility() == View.GONE)
                            votePickerWrapper.setVisibility(View.VISIBLE);
                        // Each tap replaces the picker listener, so later changes apply only to
                        // the survey of the row tapped last.
                        votePicker.setValue(survey.getMyVote());
                        votePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                            @Override
                            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                                // Only moves across zero change the count. Going from 0 to 2 adds
                                // one, 2 to 0 removes one, and 1 to 3 leaves it unchanged.
                                if(oldVal == 0 && newVal != 0) {
                                    selectedCount++;
                                }else if(oldVal != 0 && newVal == 0)
                                    selectedCount--;

                                // The vote goes into the working-copy entry, and the adapter
                                // refresh then redraws its row.
                                survey.setMyVote(newVal);

                                ((BaseAdapter)kinksChoice.getAdapter()).notifyDataSetChanged();
                            }
                        });
                    }

                }
            });

            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This done only hides the picker. Votes are saved only when the header done
                    // calls saveSurvey.
                    votePickerWrapper.setVisibility(View.GONE);
                }
            });
        }

        // The header done control is shown on the voting screen so a save can be started from
        // here; the welcome and results screens hide it.
        TextView headerDone = (TextView)activity.findViewById(R.id.headerDone);
        if(residable)
            headerDone = (TextView)activity.findViewById(R.id.residableHeaderDone);
        if(headerDone != null)
            headerDone.setVisibility(View.VISIBLE);


        // In residable mode the voting screen shows back instead of menu. Any exception from the
        // lookups is caught and printed.
        if(activity != null && residable) {
            try {
                View backView = activity.findViewById(R.id.residableBackClickWrap);
                if (backView != null)
                    backView.setVisibility(View.VISIBLE);
                View menuView = activity.findViewById(R.id.residableMenuClickWrap);
                if (menuView != null)
                    menuView.setVisibility(View.GONE);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        // Without animate, the animations are cleared so the screen switches with no transition.
        if(animate){
            animator.setInAnimation(activity, R.anim.slide_in_from_right);
            animator.setOutAnimation(activity, R.anim.slide_out_to_left);
        }else{
            animator.setInAnimation(null);
            animator.setOutAnimation(null);
        }

        // Index 1 is the second screen holder inside the animator.
        animator.setDisplayedChild(1);
    }

    private void showThirdScreen(final LayoutInflater inflater, boolean animate){
        if(thirdScreenView == null) {
            thirdScreenView = (LinearLayout) inflater.inflate(R.layout.survey_third_screen, thirdScreenholder);

            TextView text = (TextView)thirdScreenView.findViewById(R.id.surveyThirdScreenHeader);
            TextView title = (TextView)thirdScreenView.findViewById(R.id.surveyThirdScreenTitle);
            RelativeLayout headerWrapper = (RelativeLayout)thirdScreenView.findViewById(R.id.headerWrapper);
            View separator = thirdScreenView.findViewById(R.id.separator);


            text.setText(AppUtils.translate(activity, "kink_survey_hint"));

            TextView headerTitle = (TextView)activity.findViewById(R.id.headerTitle);
            if(residable)
                headerTitle = (TextView)activity.findViewById(R.id.residableHeaderTitle);
            if(headerTitle != null)
                headerTitle.setText(AppUtils.translate(activity, "kinks_questionnaire_4"));

            title.setText(AppUtils.translate(activity, "survey_stats_lbl"));

            StickyListHeadersListView kinksDisplay = (StickyListHeadersListView)thirdScreenView.findViewById(R.id.kinksDisplay);
            kinksDisplay.setAreHeadersSticky(false);
            // This adapter reads the global list, so results reflect the last saved or installed
            // votes rather than unsaved picker edits.
            kinksDisplay.setAdapter(new SurveyVoteAdapter(GlobalData.getGlobal().getSurveys(), activity.getLayoutInflater()));
            kinksDisplay.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final Survey s = ((SurveyVoteAdapter.VoteRowHolder)view.getTag()).survey;
                    // Opens the users detail for the tapped entry, which happens only if someone
                    // rated it.
                    openSurveyDetail(s, true);
                }
            });

            // With two or more groups, the list gets a 5dp top padding converted to pixels for the
            // device.
            if(GlobalData.getInstance().countSurveyGroups() >= 2)
                kinksDisplay.setPadding(kinksDisplay.getPaddingLeft(), AppUtils.dpToPx(5, activity), kinksDisplay.getPaddingRight(), kinksDisplay.getPaddingBottom());
        }

        TextView headerDone = (TextView)activity.findViewById(R.id.headerDone);
        if(residable) {
            headerDone = (TextView) activity.findViewById(R.id.residableHeaderDone);

            View backView = activity.findViewById(R.id.residableBackClickWrap);
            View menuView = activity.findViewById(R.id.residableMenuClickWrap);


            // With fromMenu the header shows menu and hides back; otherwise back is shown and menu
            // hidden.
            if(getArguments() != null && getArguments().containsKey("fromMenu")){
                if(backView != null)
                    backView.setVisibility(View.GONE);
                if(menuView != null)
                    menuView.setVisibility(View.VISIBLE);
            }else{
                if(backView != null)
                    backView.setVisibility(View.VISIBLE);
                if(menuView != null)
                    menuView.setVisibility(View.GONE);
            }
        }
        if(headerDone != null)
            headerDone.setVisibility(View.GONE);

        if(animate){
            animator.setInAnimation(activity, R.anim.slide_in_from_right);
            animator.setOutAnimation(activity, R.anim.slide_out_to_left);
        }

        // Index 2 is the results holder.
        animator.setDisplayedChild(2);
        // Each visit to the results screen is reported to screen tracking under a fixed name.
        AppUtils.trackScreen(activity, "Kink Survey results");
    }

    private void openSurveyDetail(final Survey s, boolean animate){
        // The detail opens only when at least one one-, two- or three-star rating exists. When all
        // three counts are zero, the tap does nothing.
        if(s.getOneStarCount() + s.getTwoStarCount() + s.getThreeStarCount() > 0) {
            SpecificUsersFragment f = new SpecificUsersFragment();

            Bundle b = new Bundle();
            b.putInt("surveyId", s.getSurveyId());
            b.putString("surveyName", s.getLabel());
            b.putInt("myVote", s.getMyVote());

            b.putBoolean("showHeader", true);

            // The detail is added by the parent, which must be a PopupFragment, into its root_view
            // container, sliding in from the right.
            f.setArguments(b);
            ((PopupFragment)getParentFragment()).addChildFragment(f, R.anim.slide_in_from_right, R.id.root_view);
        }
    }

    private void findScreenHolders(){
        firstScreenHolder = (LinearLayout)animator.findViewById(R.id.firstScreenHolder);
        secondScreenHolder = (LinearLayout)animator.findViewById(R.id.secondScreenHolder);
        thirdScreenholder = (LinearLayout)animator.findViewById(R.id.thirdScreenHolder);
    }

    public boolean handleBackPressed(){
        // An open detail child in the parent is closed first and consumes the back press; the
        // parent must be a BaseFragment.
        if(((BaseFragment)getParentFragment()).removeChildFragmentByClass(SpecificUsersFragment.class, R.anim.slide_out_to_right))
            return true;

        if(animator.getDisplayedChild() == 1){
            // From the voting screen with no saved votes, back returns to welcome. After a save
            // that ended empty, leftEmpty skips this so the press is not consumed.
            if(GlobalData.getGlobal().getMySelf().getSurveyVotes().isEmpty() && !leftEmpty){
                TextView headerDone = (TextView)activity.findViewById(R.id.headerDone);
                if(residable)
                    headerDone = (TextView) activity.findViewById(R.id.residableHeaderDone);
                if(headerDone != null)
                    headerDone.setVisibility(View.GONE);

                animator.setInAnimation(activity, R.anim.slide_in_from_left);
                animator.setOutAnimation(activity, R.anim.slide_out_to_right);
                animator.setDisplayedChild(0);

                // Unless the survey was reached from a profile, returning to welcome in residable
                // mode hides back and shows menu again.
                if(activity != null && residable && !fromProfile) {
                    try {
                        View backView = activity.findViewById(R.id.residableBackClickWrap);
                        if (backView != null)
                            backView.setVisibility(View.GONE);
                        View menuView = activity.findViewById(R.id.residableMenuClickWrap);
                        if (menuView != null)
                            menuView.setVisibility(View.VISIBLE);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

                return true;
            }
        }else if(animator.getDisplayedChild() == 3){
            // When child 3 is displayed, back goes to the results screen, using the left-to-right
            // slides set here because showThirdScreen keeps them when animate is false.
            animator.setInAnimation(activity, R.anim.slide_in_from_left);
            animator.setOutAnimation(activity, R.anim.slide_out_to_right);
            showThirdScreen(activity.getLayoutInflater(), false);
            return true;
        }

        // In every other case the press is not consumed, so the caller's own back handling runs.
        return false;
    }

    public void saveSurvey(){
        // Repeat calls while a request is pending are ignored.
        if(!saving) {
            saving = true;

            // The working copy becomes the global list before the request is sent, so it stays
            // installed even if the request fails.
            GlobalData.getGlobal().setSurveys(surveys);
            ApiClient.buildUserIdentity().saveSurveyVotes(activity, new ApiClient.PostCallback() {
                @Override
                public void onError(int errorCode) {
                    // Clearing saving lets the user retry after the network error popup.
                    saving = false;
                    activity.showNetworkErrorPopup();
                }

                @Override
                public void onComplete() {
                    // The user's answered list is rebuilt in place, with a new Survey copy of each
                    // global entry whose vote is non-zero.
                    ArrayList<Survey> answered = GlobalData.getGlobal().getMySelf().getSurveyVotes();
                    answered.clear();
                    for (Survey s : GlobalData.getGlobal().getSurveys()) {
                        if (s.getMyVote() != 0)
                            answered.add(new Survey(s));
                    }

                    // With answers, the results screen slides in. With none, leftEmpty is set so
                    // the back press it triggers is not consumed here and reaches the parent's
                    // handling.
                    if (!answered.isEmpty())
                        showThirdScreen(activity.getLayoutInflater(), true);
                    else{
                        leftEmpty = true;
                        activity.onBackPressed();
                    }
                    // saving is cleared only after the screen change or back press has been
                    // triggered.
                    saving = false;
                }
            });
        }
    }
}
