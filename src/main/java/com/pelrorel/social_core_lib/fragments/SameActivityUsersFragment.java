/*
 * Shows the users who share an activity, taken from the "usersForSame" argument, with the
 * translated activity name and a header that counts them. Each row can open the user's profile
 * through MainActivity or start a chat. The chat is added as a child fragment over this fragment's
 * root view. canOpen closes an open activity-details or profile child first. The root view is
 * registered as ignored by the side menu.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.adapters.ActivitySwipeAdapter;
import com.pelrorel.social_core_lib.adapters.MembersWithSameActivityAdapter;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;

public class SameActivityUsersFragment extends PopupFragment {
    private MainActivity mainActivity;
    private View rootView;
    private ListView usersList;
    private View progressSection;
    private SwipeRefreshLayout refreshLayout;
    RelativeLayout rootLayout;
    RelativeLayout backWrap;
    private TextView headerTitle;
    private TextView activityNameView;

    ArrayList<WPRFetisher> users = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast to MainActivity means this fragment must be hosted there, and getResideMenu and
        // openProfile below rely on it.
        mainActivity = (MainActivity) getActivity();

        rootView = inflater.inflate(R.layout.fragment_members_same_activity, null);
        bindViews();
        initHeader();
        setupListeners();

        // Arguments must be set, because getArguments() is used here without a null check.
        if(getArguments().containsKey("activityName")){
            // The translation key is "activity_" plus the int argument, so 4 gives "activity_4".
            activityNameView.setText(AppUtils.translate(inflater.getContext(),"activity_"+getArguments().getInt("activityName")));
        }
        if(getArguments().containsKey("usersForSame")){
            // Replaces the empty default list. If the argument is missing, the list stays empty
            // and the header shows no count.
            users = getArguments().getParcelableArrayList("usersForSame");
        }

        // A fresh inflate has no adapter, so the else branch only runs if the same ListView is
        // reused, and it then refreshes the existing adapter.
        if(usersList.getAdapter() == null){
            usersList.setAdapter(new MembersWithSameActivityAdapter(users, mainActivity.getLayoutInflater(), new MembersWithSameActivityAdapter.MemberListener() {
                @Override
                public void onViewProfile(WPRFetisher user) {
                    mainActivity.openProfile(user, null);
                }

                @Override
                public void onSendMessage(WPRFetisher user) {
                    // Clears the pending token and makes the tapped user the current one in
                    // GlobalData before the chat fragment is created, and the chat fragment gets
                    // no arguments.
                    GlobalData.getGlobal().setPendingToken(null);
                    GlobalData.getGlobal().setCurrentFetisher(user);
                    ChatFragment chatFragment = new ChatFragment();
                    addChildFragment(chatFragment, R.anim.slide_in_from_bottom, R.id.root_view);
                }

                @Override
                public void onListEnd() {

                }
            }));
        } else {
            ((MembersWithSameActivityAdapter)usersList.getAdapter()).notifyDataSetChanged();
        }

        // No refresh is started here, so the swipe spinner is switched off and the progress
        // section hidden once the list is set.
        refreshLayout.setRefreshing(false);

        // Example: three users give the translated title followed by " (3)", while a null or empty
        // list gives the title alone.
        if (users != null && users.size() > 0) {
            headerTitle.setText(AppUtils.translate(mainActivity, "users_with_same_activity1") + " (" + users.size() + ")");
        } else {
            headerTitle.setText(AppUtils.translate(mainActivity, "users_with_same_activity1"));
        }

        progressSection.setVisibility(View.GONE);

        // Adds the root view to the side menu's ignored views each time the view is created.
        mainActivity.getResideMenu().addIgnoredView(rootView);
        return rootView;
    }

    private void bindViews(){
        usersList = (ListView)rootView.findViewById(R.id.activitiesList);
        progressSection = rootView.findViewById(R.id.sectionProgress);
        rootLayout = (RelativeLayout)rootView.findViewById(R.id.root_view);
        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.activitiesListWrapper);
        backWrap = (RelativeLayout) rootView.findViewById(R.id.backClickWrap);
        headerTitle = (TextView)rootView.findViewById(R.id.headerTitle);
        activityNameView = (TextView)rootView.findViewById(R.id.activityName);

    }

    private void initHeader() {
        AppUtils.enableTouchFade(backWrap);
    }

    private void setupListeners() {
        backWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.onBackPressed();
            }
        });
    }

    @Override
    public void showPopup() {}

    @Override
    public boolean canOpen(Class type) {
        // The second removal runs only when no ActivityDetailsFragment child was removed, so at
        // most one child closes per call. The result is true when either one closed.
        return removeChildFragmentByClass(ActivityDetailsFragment.class, R.anim.slide_out_to_bottom)
                || removeChildFragmentByClass(ProfileFragment.class, R.anim.slide_out_to_right);
    }

    @Override
    public void onResult(Intent data) {}

    @Override
    public void dismissPopup() {}

    @Override
    public void notifyChildFragments() {}
}
