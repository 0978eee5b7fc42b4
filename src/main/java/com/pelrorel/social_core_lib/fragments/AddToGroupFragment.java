/*
 * Adds users to an existing chat group. The chat id and current members are read from the
 * arguments, and the members and the chat's blocked users are handed to an embedded
 * AddGroupMembersFragment, whose selection is copied into membersToAdd through a listener. Done
 * sends the selected user ids through ApiClient.updateList and, on success, stores them as
 * addedMembers before going back; with nothing selected it just goes back. membersToAdd is saved
 * in instance state so that a recreated screen keeps the selection.
 */
package com.pelrorel.social_core_lib.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.resources.R;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;

public class AddToGroupFragment extends BaseFragment implements View.OnClickListener{

    private View rootView;
    private BaseActivity activity;
    private RelativeLayout backClickWrap;
    private TextView doneButton;
    private TextView charsCounter;

    private TextView headerTitle;
    private final int maxMembers = 30;
    ArrayList<WPRFetisher> membersToAdd = new ArrayList<>();
    ChatBoardItem chat;
    ArrayList<WPRFetisher> initialMembers;
    /**
     * Stays null until an update succeeds, so a caller reading getAddedMembers after a plain back
     * press gets null.
     */
    ArrayList<WPRFetisher> addedMembers;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_add_members_to_group, null);

        bindViews();
        enableTouchFades();
        setupListeners();
        AdManager.getInstance().hideBanner();
        observeKeyboard(null);

        if(getArguments() != null){
            if(getArguments().containsKey("chatId")){
                String chatId = getArguments().getString("chatId");
                // The id must name an item on the global chat board, because the result is used
                // right away for the header without a null check.
                chat = GlobalData.getGlobal().getChatBoard().findItem(chatId);
                headerTitle.setText(chat.getName());
            }
            if(getArguments().containsKey("members"))
                initialMembers = getArguments().getParcelableArrayList("members");
        }
        // A saved selection replaces the initial empty list only when one was stored.
        if (savedInstanceState != null) {
            ArrayList<WPRFetisher> savedMembers = savedInstanceState.getParcelableArrayList("membersToAdd");
            if (savedMembers != null) membersToAdd = savedMembers;
        }
        // The child is looked up by id, so it must already exist in the inflated layout;
        // without a "members" argument no existing members are set.
        final AddGroupMembersFragment addGroupMembersFragment = (AddGroupMembersFragment) getChildFragmentManager().findFragmentById(R.id.groupAddMembers2);
        if (initialMembers != null) addGroupMembersFragment.setExistingMembers(initialMembers);
        if(chat != null){
            ArrayList<String> blockedUsers = new ArrayList<>();
            // The blocked ids are copied into a fresh list, so the child gets an empty list rather
            // than null when the chat has no blocked users.
            if(chat.getBlockedUsers() != null)
                blockedUsers.addAll((ArrayList<String>)chat.getBlockedUsers().clone());

            addGroupMembersFragment.setExcludedIds(blockedUsers);
        }
        // Each change replaces membersToAdd with the list the child reports, so this field always
        // follows the child's latest selection.
        addGroupMembersFragment.setMembersListener(new AddGroupMembersFragment.GroupMembersListener() {
            @Override
            public void onMembersChanged(ArrayList<WPRFetisher> membersToAdd) {
                AddToGroupFragment.this.membersToAdd = membersToAdd;
            }
        });

        return rootView;

    }

    private void bindViews(){
        backClickWrap = (RelativeLayout) rootView.findViewById(R.id.backClickWrap);
        doneButton = (TextView) rootView.findViewById(R.id.headerDone);
        charsCounter = (TextView) rootView.findViewById(R.id.charsCounter);
        headerTitle = (TextView) rootView.findViewById(R.id.headerTitle);
    }

    private void enableTouchFades(){
        AppUtils.enableTouchFade(doneButton);
    }

    private void setupListeners(){
        backClickWrap.setOnClickListener(this);
        doneButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.backClickWrap){
            activity.onBackPressed();
        }
        if(view.getId() == R.id.headerDone){
            // The keyboard is hidden before sending or leaving, so it does not stay open over the
            // previous screen.
            AppUtils.hideKeyboard(rootView.findViewById(R.id.contactsEditText));

            if(!membersToAdd.isEmpty()){
                sendMembersToGroup();
            }else{
                activity.onBackPressed();
            }
        }
    }

    private void sendMembersToGroup(){
        ArrayList<String> membersIds = new ArrayList<>();
        for(WPRFetisher fetisher: membersToAdd){
            membersIds.add(fetisher.getUserId());
        }
        // The update is sent with the chat's id, so this path needs a "chatId" argument.
        ApiClient.getInstance().updateList(activity, chat.getChatId(), membersIds, new ApiClient.ListUpdateCallback() {
            @Override
            public void onComplete() {
                // On failure the network error popup is shown and the screen stays open with
                // membersToAdd unchanged, so Done can be pressed again. On success addedMembers
                // refers to the same list as membersToAdd.
                addedMembers = membersToAdd;
                activity.onBackPressed();
            }

            @Override
            public void onError(final int statusCode) {
                activity.showNetworkErrorPopup();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("membersToAdd", membersToAdd);
        super.onSaveInstanceState(outState);
    }

    public ArrayList<WPRFetisher> getAddedMembers(){
        return addedMembers;
    }
}
