/*
 * Runs a popup for adding a user activity, stepping through a ViewAnimator: child 1 lists
 * sections, child 2 lists the chosen section's subsections, and child 3 holds a
 * NewActivityFragment built for the picked subsection. Forward steps go setupSectionsList, then
 * showSubSections, then onSubSectionSelected, while canOpen walks back one step per call and
 * returns true when it performed a step. An "activityId" argument skips the animator entirely and
 * shows a NewActivityFragment for that existing activity instead. Before a new-activity form
 * opens, the user's active activities are checked against the configured limit, and a dismissible
 * overlay appears when the limit is reached.
 */
package com.pelrorel.social_core_lib.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.pelrorel.resources.R;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.adapters.ActivitySectionAdapter;
import com.pelrorel.social_core_lib.adapters.ActivitySubsectionAdapter;
import com.pelrorel.social_core_lib.config.AppConfig;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.useractivities.Activity;
import com.pelrorel.social_core_lib.useractivities.ActivitySection;
import com.pelrorel.social_core_lib.useractivities.ActivitySectionRegistry;
import com.pelrorel.social_core_lib.useractivities.ActivitySubsection;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;

public class AddActivityFragment extends PopupFragment implements View.OnClickListener{

    private RelativeLayout backClickWrap, root;
    private TextView headerTitle;
    private TextView createButton;
    private MainActivity mainActivity;
    private ListView sectionsListView, subSectionsListView, existingActivitiesListView;
    private LinearLayout newActivityContainer;
    private ViewAnimator viewAnimator;
    private TextView doneButton;
    private boolean sectionSelectedFlag = false, subSectionSelectedFlag = false;
    /**
     * Set when a section row is tapped and read by returnToSubSections to restore the header
     * title, so it is null until the first section tap.
     */
    private ActivitySection selectedSection = null;
    /**
     * True only when the popup was opened with an "activityId" argument; canOpen checks it so that
     * a back step at child 3 is not turned into a return to subsections.
     */
    private boolean openedFromExisting = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = ((MainActivity)getActivity());
        root = (RelativeLayout) inflater.inflate(R.layout.fragment_add_activity, null);

        bindViews();
        setupClickListeners();

        enableTouchFades();

        setupInitialView();
        // Returning true consumes every touch on the root, so touches do not fall through to views
        // beneath the popup.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return root;
    }

    private void bindViews(){
        sectionsListView = (ListView) root.findViewById(R.id.activitiesSectionsListview);
        subSectionsListView = (ListView) root.findViewById(R.id.activitiesSubSectionsListview);
        existingActivitiesListView = (ListView) root.findViewById(R.id.existingActivitiesListView);
        backClickWrap = (RelativeLayout) root.findViewById(R.id.backClickWrap);
        viewAnimator = (ViewAnimator) root.findViewById(R.id.viewAnimator);
        createButton = (TextView) root.findViewById(R.id.create);
        headerTitle = (TextView) root.findViewById(R.id.headerTitle);
        newActivityContainer = (LinearLayout) root.findViewById(R.id.newActivityFragmentContainer);
        doneButton = (TextView) root.findViewById(R.id.addActivityDone);
    }

    private void setupInitialView(){


        // The existing-activity path returns early, so the section list, the banner and the
        // animator's starting child are never set up in that mode.
        if(getArguments() != null && getArguments().containsKey("activityId")){
            openedFromExisting = true;
            showExistingActivity(getArguments().getString("activityId"), false);
            return;
        }

        setupSectionsList();
        AdManager.getInstance().showBanner(LorrinoAnalytics.getInstance().getDefaultAdvertiser(this));
        createButton.setVisibility(View.GONE);
        // Child 1 is the sections list, which is where a fresh popup starts.
        viewAnimator.setDisplayedChild(1);
    }

    private void setupSectionsList(){
        // The adapter and its click listener are built only on the first call; later calls from
        // showCategories and showCategoriesSlideRight reuse that adapter and just redraw it.
        if (sectionsListView.getAdapter() == null) {
            sectionsListView.setAdapter(new ActivitySectionAdapter(ActivitySectionRegistry.getInstance().getSections(), mainActivity.getLayoutInflater(), GlobalData.getGlobal().getMySelf().getActivities()));
            sectionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //show fragment overlay with subsections

                    AdManager.getInstance().hideBanner();

                    // The tapped position indexes straight into the registry's section list, so
                    // the adapter's row order must match getSections(). This local shadows the
                    // field, which is why the next assignment goes through
                    // AddActivityFragment.this.
                    ActivitySection selectedSection = ActivitySectionRegistry.getInstance().getSections().get(position);
                    headerTitle.setText(selectedSection.getTitle());
                    AddActivityFragment.this.selectedSection = selectedSection;

                    showSubSections(selectedSection, null);

                }
            });
            return;
        }

        ((BaseAdapter)sectionsListView.getAdapter()).notifyDataSetChanged();

    }

    /**
     * A new subsection adapter is built on each call. The activity argument only decides whether
     * forward slide animations are set, and every caller here passes null, so the forward slide is
     * always set before switching to child 2.
     */
    private void showSubSections(final ActivitySection section, Activity activity){

        subSectionsListView.setAdapter(new ActivitySubsectionAdapter(section.getSubsections(), mainActivity.getLayoutInflater()));
        subSectionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //show fragment overlap to create new activity

                onSubSectionSelected(section, position);
            }
        });

        if(activity == null){
            viewAnimator.setInAnimation(mainActivity, R.anim.slide_in_from_right);
            viewAnimator.setOutAnimation(mainActivity, R.anim.slide_out_to_left);
        }
        viewAnimator.setDisplayedChild(2);
    }

    /**
     * If the limit check fails, the overlay text has its "<$number$>" placeholder replaced by the
     * configured maximum (with a limit of 5 the text shows "5"), and no form is added. Otherwise
     * the form is added and the animator slides forward to child 3 with the done button shown.
     */
    private void onSubSectionSelected(ActivitySection section, int position){
        ActivitySubsection subsection = section.getSubsections().get(position);


        if(!ActivitySectionRegistry.hasTooFewActive(GlobalData.getGlobal().getMySelf().getActivities())){
            mainActivity.showTextOverlay(AppUtils.translate(mainActivity, "max_activities_reached").replace("<$number$>", ""+String.valueOf(ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxActiveActivities))), AppUtils.translate(mainActivity, "ok38"), null, true, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mainActivity.hideOverlay(true);
                }
            });
            return;
        }

        NewActivityFragment newActivityFragment = new NewActivityFragment();
        Bundle args = new Bundle();
        // The form gets the subsection under "activitySubsection", whereas showExistingActivity
        // passes "activityId"; these two keys are how the form is told which mode it is in.
        args.putParcelable("activitySubsection", subsection);
        newActivityFragment.setArguments(args);
        // returnToSubSections later finds this child by its class name as the tag and removes it
        // by class.
        addChildFragment(newActivityFragment, 0, R.id.newActivityFragmentContainer);


        viewAnimator.setInAnimation(mainActivity, R.anim.slide_in_from_right);
        viewAnimator.setOutAnimation(mainActivity, R.anim.slide_out_to_left);

        headerTitle.setText(AppUtils.translate(mainActivity, "new_activity"));
        viewAnimator.setDisplayedChild(3);
        doneButton.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the whole animator rather than switching children, so the section and subsection lists
     * are never visible in this mode.
     */
    private void showExistingActivity(String activityId, boolean fromAddActivity){

        NewActivityFragment newActivityFragment = new NewActivityFragment();
        Bundle args = new Bundle();
        args.putString("activityId", activityId);
        newActivityFragment.setArguments(args);
        addChildFragment(newActivityFragment, 0, R.id.test);

        headerTitle.setText(AppUtils.translate(mainActivity, "new_activity"));

        createButton.setVisibility(View.GONE);
        viewAnimator.setVisibility(View.GONE);
        doneButton.setVisibility(View.VISIBLE);
    }

    /**
     * Goes back from subsections to sections, so the slide animations run left-to-right, the
     * reverse of the forward steps. The banner that was hidden on the section tap is shown again,
     * and both header buttons are hidden.
     */
    private void showCategories(){
        setupSectionsList();
        headerTitle.setText(AppUtils.translate(mainActivity, "categories"));
        viewAnimator.setInAnimation(mainActivity, R.anim.slide_in_from_left);
        viewAnimator.setOutAnimation(mainActivity, R.anim.slide_out_to_right);
        viewAnimator.setDisplayedChild(1);

        AdManager.getInstance().showBanner(LorrinoAnalytics.getInstance().getDefaultAdvertiser(AddActivityFragment.this));

        createButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
    }

    /**
     * The form is first given canOpen(null), and if it reports true it has handled back itself and
     * nothing else happens here. Otherwise the subsection list is redrawn and the animator slides
     * back to child 2.
     */
    private void returnToSubSections(){
        Fragment newActivityFrag = getChildFragmentManager().findFragmentByTag(NewActivityFragment.class.getName());
        if(newActivityFrag != null){
            boolean handled = ((PopupFragment) newActivityFrag).canOpen(null);
            if(handled){
                return;
            }

            if(subSectionsListView != null){
                if(subSectionsListView != null && subSectionsListView.getAdapter() != null)
                    ((BaseAdapter)subSectionsListView.getAdapter()).notifyDataSetChanged();
            }
        }


        doneButton.setVisibility(View.GONE);
        headerTitle.setText(selectedSection.getTitle());
        viewAnimator.setInAnimation(mainActivity, R.anim.slide_in_from_left);
        viewAnimator.setOutAnimation(mainActivity, R.anim.slide_out_to_right);
        viewAnimator.setDisplayedChild(2);

        // The form is removed only when the in-animation ends, so it stays in place while it
        // slides out. The listener must be attached after setInAnimation, because that call
        // replaces the animation object.
        viewAnimator.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {

                removeChildFragmentByClass(NewActivityFragment.class, 0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
    }

    /**
     * Same steps as showCategories but with the forward slide, since it is reached from the create
     * button; unlike showCategories it leaves the done button's visibility as it is.
     */
    private void showCategoriesSlideRight(){
        setupSectionsList();
        headerTitle.setText(AppUtils.translate(mainActivity, "categories"));
        viewAnimator.setInAnimation(mainActivity, R.anim.slide_in_from_right);
        viewAnimator.setOutAnimation(mainActivity, R.anim.slide_out_to_left);
        viewAnimator.setDisplayedChild(1);

        AdManager.getInstance().showBanner(LorrinoAnalytics.getInstance().getDefaultAdvertiser(AddActivityFragment.this));

        createButton.setVisibility(View.GONE);
    }

    private void setupClickListeners(){
        backClickWrap.setOnClickListener(this);
        createButton.setOnClickListener(this);
    }

    private void enableTouchFades(){
        AppUtils.enableTouchFade(backClickWrap);
        AppUtils.enableTouchFade(createButton);
        AppUtils.enableTouchFade(doneButton);
    }


    @Override
    public void showPopup() { }

    /**
     * Checks in a fixed order: an open SameActivityUsersFragment is closed first, and only then
     * does the displayed child decide the step. Child 2 goes back to sections, child 3 goes back
     * to subsections unless openedFromExisting is set, and any other child copies a bitmap of the
     * root view into an image view and returns false.
     */
    @Override
    public boolean canOpen(Class popupType) {
        boolean canOpen = false;

        FragmentManager fm = getChildFragmentManager();
        SameActivityUsersFragment sameActivityUsersFragment = (SameActivityUsersFragment)fm.findFragmentByTag(SameActivityUsersFragment.class.getName());
        if(sameActivityUsersFragment != null){
            FragmentTransaction transaction = fm.beginTransaction();
            // An enter animation of 0 means none, while the exit slides the overlay down.
            // commitAllowingStateLoss lets the removal run even after the host has saved its
            // state.
            transaction.setCustomAnimations(0, R.anim.slide_out_to_bottom);
            transaction.remove(sameActivityUsersFragment);
            transaction.commitAllowingStateLoss();

            canOpen = true;
        }else if(viewAnimator.getDisplayedChild() == 2){
            showCategories();

            canOpen = true;
        }else if(viewAnimator.getDisplayedChild() == 3){
            //here check canOpen from child new activity fragment
            if(!openedFromExisting){
                returnToSubSections();

                canOpen = true;
            }
        }else{
            Bitmap snapshot = ImageUtils.getBitmapFromView(root.findViewById(R.id.root_view));
            ((ImageView)root.findViewById(R.id.testImageView)).setImageBitmap(snapshot);
        }

        return canOpen;
    }

    @Override
    public void onResult(Intent data) {

    }

    @Override
    public void dismissPopup() {

    }

    @Override
    public void notifyChildFragments() {
    }


    /**
     * The back area goes through the activity's back press, which leads into canOpen. The create
     * button repeats the same active-activity limit check as onSubSectionSelected before opening
     * the sections with a forward slide.
     */
    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.backClickWrap){
            mainActivity.onBackPressed();
        }else if(view.getId() == R.id.create){
            if(!ActivitySectionRegistry.hasTooFewActive(GlobalData.getGlobal().getMySelf().getActivities())){
                mainActivity.showTextOverlay(AppUtils.translate(mainActivity, "max_activities_reached").replace("<$number$>", ""+String.valueOf(ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxActiveActivities))), AppUtils.translate(mainActivity, "ok38"), null, true, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mainActivity.hideOverlay(true);
                    }
                });
                return;
            }

            showCategoriesSlideRight();
        }

    }
}
