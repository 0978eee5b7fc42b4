/*
 * Shows a list of group search results passed in as the "list" argument and acts on a tapped row.
 * A recent-search row hands its name to the public groups fragment inside the main page and goes
 * back. Any other row loads the group's details through ApiClient while a progress wrapper is
 * shown. A blocked group then gets a text overlay, and a member of a non-pending group gets its
 * chat, with the chat board loaded first when the chat is not on it. Everyone else gets the
 * details fragment, and both it and the chat are added to the main page fragment's mainLayout,
 * found by its class-name tag.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.adapters.GroupSearchAdapter;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.chatutils.PublicGroup;
import com.pelrorel.social_core_lib.entities.GroupSearchResult;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;

public class MoreRecommendationsFragment extends PopupFragment {

    /**
     * Kept in a field for the listeners below, which run after onCreateView has returned.
     */
    private BaseActivity mainActivity;
    private View rootView;

    private RelativeLayout backWrap;
    ListView usersListView;
    private TextView titleView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mainActivity = (BaseActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_more_recommendations, null);
        bindViews();
        // Without arguments the list stays empty and only the back area is wired.
        if(getArguments() != null) {
            if(getArguments().containsKey("type")){
                String type = getArguments().getString("type");
                switch (type){
                    case "recent":
                        break;
                    case "trending":
                        break;
                    case "recommended":
                        break;
                }
            }
            if(getArguments().containsKey("list")){
                // results is final so the click listener can index the same list the adapter
                // shows, and a row's position is its index here.
                final ArrayList<GroupSearchResult> results = getArguments().getParcelableArrayList("list");
                usersListView.setAdapter(new GroupSearchAdapter(results, inflater, null));
                usersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        GroupSearchResult result = results.get(position);
                        // Recent-search rows are not opened as groups. The name goes to the public
                        // groups fragment, reached through the main page fragment's child manager
                        // by class-name tags, so both fragments must exist or the cast chain
                        // throws.
                        if(result.getType() == GroupSearchResult.SearchType.RECENT_SEARCH){
                            ((PublicGroupsFragment2)mainActivity.getSupportFragmentManager().findFragmentByTag(MainPageFragment.class.getName()).
                                    getChildFragmentManager().findFragmentByTag(PublicGroupsFragment2.class.getName())).setSearchQuery(result.getName());
                            mainActivity.onBackPressed();
                        } else {
                            // The progress wrapper stays visible until one of the two callbacks
                            // below hides it, on success or on error.
                            rootView.findViewById(R.id.progressBarWrapper).setVisibility(View.VISIBLE);
                            // Details are loaded by the row's id, and result.getId() is also what
                            // the details fragment receives further down.
                            ApiClient.buildUserIdentity().loadGroupDetails(mainActivity, result.getId(), new ApiClient.GroupDetailsListener() {
                                @Override
                                public void onGroupLoaded(final PublicGroup publicGroup, ArrayList<WPRFetisher> admins) {
                                    rootView.findViewById(R.id.progressBarWrapper).setVisibility(View.GONE);
                                    // A blocked group opens nothing, and the overlay's single
                                    // button only hides the overlay again.
                                    if(publicGroup.isBlocked()){
                                        mainActivity.showTextOverlay(AppUtils.translate(mainActivity, "msg_user_blocked"),
                                                AppUtils.translate(mainActivity, "ok67"), null, true, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        mainActivity.hideOverlay(true);
                                                    }
                                                });
                                    } else {
                                        // Only a confirmed member opens the chat. A member whose
                                        // status is PENDING falls through to the details screen
                                        // like a non-member.
                                        if (publicGroup.isMember() && publicGroup.getStatus() != PublicGroup.GroupStatus.PENDING) {
                                            // The chat can be shown straight away only when its
                                            // chat id is already an item on the global chat board.
                                            if (GlobalData.getGlobal().getChatBoard().findItem(publicGroup.getChatId()) != null)
                                                showGroupChat(publicGroup);
                                            else {
                                                // The chat board is not loaded yet, so load it before opening the chat
                                                ApiClient.buildUserIdentity().loadChatBoard(mainActivity, new ApiClient.BoardLoadedCallback() {
                                                    @Override
                                                    public void onComplete() {
                                                        showGroupChat(publicGroup);
                                                    }

                                                    @Override
                                                    public void onError(int code) {
                                                        // Both failure callbacks of the board load show the
                                                        // same network error popup, and no chat is opened.
                                                        mainActivity.showNetworkErrorPopup();
                                                    }
                                                }, new ApiClient.BoardLoadCallback() {
                                                    @Override
                                                    public void onError(int errorCode) {
                                                        mainActivity.showNetworkErrorPopup();
                                                    }
                                                });

                                            }
                                        } else {
                                            // The details screen is opened by id alone, under
                                            // "publicGroupId", and slides in from the bottom over
                                            // the main page's mainLayout.
                                            PublicGroupDetailsFragment publicGroupDetailsFragment = new PublicGroupDetailsFragment();
                                            Bundle bundle = new Bundle();
                                            bundle.putString("publicGroupId", result.getId());
                                            publicGroupDetailsFragment.setArguments(bundle);
                                            ((BaseFragment) mainActivity.getSupportFragmentManager().findFragmentByTag(MainPageFragment.class.getName()))
                                                    .addChildFragment(publicGroupDetailsFragment, R.anim.slide_in_from_bottom, R.id.mainLayout);
                                        }
                                    }
                                }

                                @Override
                                public void onError(int errorCode) {
                                    // The progress wrapper is hidden before the error popup so it
                                    // does not stay over the list.
                                    rootView.findViewById(R.id.progressBarWrapper).setVisibility(View.GONE);
                                    mainActivity.showNetworkErrorPopup();
                                }
                            });
                        }
                    }
                });
            }
        }

        // The back area defers to the activity's back handling rather than removing this fragment
        // itself.
        backWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.onBackPressed();
            }
        });

        return rootView;
    }

    /**
     * Looks up the title, back area and list in the inflated view. It must run before onCreateView
     * uses the list or the back area.
     */
    private void bindViews(){
        titleView = (TextView)rootView.findViewById(R.id.title);

        backWrap = (RelativeLayout)rootView.findViewById(R.id.backClickWrap);

        usersListView = (ListView)rootView.findViewById(R.id.list);
    }

    @Override
    public void showPopup() {

    }

    @Override
    public boolean canOpen(Class fragmentClass) {
        // Returns true only when a PublicGroupDetailsFragment child was found and removed with the
        // slide-out animation, and false otherwise.
        if(removeChildFragmentByClass(PublicGroupDetailsFragment.class, R.anim.slide_out_to_bottom)){
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onResult(Intent data) {

    }

    @Override
    public void dismissPopup() {

    }

    private void showGroupChat(PublicGroup publicGroup) {
        // Checks the main page's child manager, where the chat is added, so an already open chat
        // is not stacked again.
        if (mainActivity.getSupportFragmentManager().findFragmentByTag(MainPageFragment.class.getName())
                .getChildFragmentManager().findFragmentByTag(ChatFragment.class.getName()) == null) {
            // The chat is identified by the group's chat id and flagged as public, with the whole
            // group passed as a parcelable, and it slides in from the right.
            ChatFragment chatFragment = new ChatFragment();
            Bundle bundle = new Bundle();
            bundle.putString("group_chat_id", publicGroup.getChatId());
            bundle.putBoolean("isPublicGroup", true);
            bundle.putParcelable("publicGroup", publicGroup);
            chatFragment.setArguments(bundle);
            ((BaseFragment) mainActivity.getSupportFragmentManager().findFragmentByTag(MainPageFragment.class.getName())).addChildFragment(chatFragment, R.anim.slide_in_from_right, R.id.mainLayout);
        }
    }
}
