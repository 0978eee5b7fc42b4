/*
 * Lists either the blocked members or the pending join requests of one group chat, chosen by the
 * arguments. With a "chatId" argument, the chat is looked up on the global chat board and the
 * users of the chosen id list are fetched. The fetched users fill the list through
 * GroupMembersAdapter, whose callbacks open a member's profile or record an accepted member. The
 * title and group name are set right after the fetch starts, before its result arrives. canOpen
 * removes a profile child screen, and getMembers exposes the members accepted while this screen
 * was shown.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.adapters.GroupMembersAdapter;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;

public class BlockedMembersFragment extends PopupFragment {
    /**
     * Package-visible and starts empty. Only onMemberAccepted adds to it, so it holds the members
     * accepted on this screen, not the fetched list.
     */
    ArrayList<WPRFetisher> members = new ArrayList<>();

    private RelativeLayout backWrap;
    private TextView groupNameText,titleText;
    private ListView membersListView;
    private View rootView;
    private BaseActivity activity;
    private ChatBoardItem chatBoardItem;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activity = (BaseActivity)getActivity();
        rootView = inflater.inflate(R.layout.fragment_blocks_and_requests, null);
        bindViews();


        if (getArguments() != null) {
            if (getArguments().containsKey("chatId")) {
                // The chat found here supplies the blocked user ids for the fetch and the group
                // name shown in the header.
                chatBoardItem = GlobalData.getGlobal().getChatBoard().findItem(getArguments().getString("chatId"));
                // The "joinRequests" argument decides which ids are fetched: with it, the join
                // request ids are loaded; without it, the chat's blocked users are loaded.
                ApiClient.buildUserIdentity().fetchFetishers(activity, getArguments().containsKey("joinRequests") ? getArguments().getStringArrayList("joinRequests") : chatBoardItem.getBlockedUsers(), new ApiClient.FetisherListener() {
                    @Override
                    public void onResult(ArrayList<WPRFetisher> fetishers) {
                        // The adapter also gets the join request list. When that key is absent,
                        // getStringArrayList returns null, and the adapter receives null.
                        membersListView.setAdapter(new GroupMembersAdapter(fetishers,
                                chatBoardItem, getArguments().getStringArrayList("joinRequests"), inflater,new GroupMembersAdapter.MemberActionListener() {
                            @Override
                            public void onChatClicked(WPRFetisher fetisher) {
                            }

                            @Override
                            public void onViewProfileClicked(WPRFetisher fetisher) {
                                // A list row carries only a user id, so the full profile is
                                // fetched by that id before openProfile is called with a null
                                // string.
                                ApiClient.buildUserIdentity().fetchMySelf(activity, fetisher.getUserId(),new ApiClient.MySelfCallback() {
                                    @Override
                                    public void onResult(WPRFetisher profile) {
                                        activity.openProfile(profile,(String)null);
                                    }

                                    @Override
                                    public void onError(int errorCode) {

                                    }
                                },new ApiClient.CountIntCallback() {
                                    @Override
                                    public void onError(int errorCode) {

                                    }
                                });
                            }

                            @Override
                            public void onMemberRemoved() {

                            }

                            @Override
                            public void onMemberAccepted(WPRFetisher fetisher) {
                                // Accepted members are appended in accept order and read back
                                // through getMembers.
                                members.add(fetisher);
                            }
                        }));
                    }

                    @Override
                    public void onError(int errorCode) {

                    }
                });
            }
            // The title follows the same "joinRequests" key that chose which ids to fetch, so the
            // heading matches the list.
            if (getArguments().containsKey("joinRequests")) {
                titleText.setText(AppUtils.translate(activity,"join_requests"));
            } else {
                titleText.setText(AppUtils.translate(activity,"blocked_members1"));
            }
            // This runs on the calling thread right after the fetch is started, so the group name
            // appears before the member list loads.
            groupNameText.setText(chatBoardItem.getName());
        }

        AppUtils.enableTouchFade(backWrap);
        backWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        return rootView;
    }

    private void bindViews(){
        membersListView = (ListView) rootView.findViewById(R.id.membersListView);
        backWrap = (RelativeLayout) rootView.findViewById(R.id.backClickWrap);
        groupNameText = (TextView)rootView.findViewById(R.id.groupName);
        titleText = (TextView)rootView.findViewById(R.id.title);
    }


    @Override
    public void showPopup() {

    }

    @Override
    public void dismissPopup() {

    }

    @Override
    public boolean canOpen(Class c) {
        // Asks the base class to remove a ProfileFragment child with a slide-out-to-the-right
        // animation and returns whatever that removal reports. The class passed in is not
        // consulted.
        return removeChildFragmentByClass(ProfileFragment.class, R.anim.slide_out_to_right);
    }

    @Override
    public void onResult(Intent data) {

    }

    /**
     * Returns the live list itself, so the caller sees later additions.
     */
    public ArrayList<WPRFetisher> getMembers(){
        return members;
    }
}
