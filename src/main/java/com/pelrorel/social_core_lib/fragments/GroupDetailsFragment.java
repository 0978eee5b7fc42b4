/*
 * Shows a group chat's details screen: an editable name with a live character counter, the member
 * list loaded from the server, and owner or admin controls for adding members, handling join
 * requests and blocked users, editing a linked public group and leaving the chat. onCreateView
 * reads the arguments, looks up the chat's board entry in GlobalData and shows or hides controls
 * by the user's role, then loads the members asynchronously into a GroupMembersAdapter. Child
 * screens open inside this fragment through addChildFragment. canOpen handles a back press by
 * closing at most one of them and copying its results (a new name, added or accepted members) back
 * into this screen. The board entry is shared with GlobalData and is refreshed through
 * getChatBoardItem before its blocked list or status is read or written.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.adapters.GroupMembersAdapter;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.chatutils.PublicGroup;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.useractivities.Activity;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;

/**
 * Serves as the click listener for the back, plus and leave views. Also answers back presses
 * through canOpen, returning true when it consumed the press.
 */
public class GroupDetailsFragment extends PopupFragment implements View.OnClickListener{

    private View fragmentView;
    private BaseActivity hostActivity;


    /**
     * Board entry of the chat named by the "chatId" argument. It is null when there are no
     * arguments or no entry matches, and then the plus, name-permission and edit-button logic is
     * skipped. getChatBoardItem replaces it with the board's current instance.
     */
    private ChatBoardItem chatBoardItem;

    private RelativeLayout backClickWrapper;
    private EditText groupNameInput;
    private TextView headerPlusButton, headerTitleView;
    private TextView charsCounterView;
    /**
     * Used both as the input's maximum length and as the counter's denominator, so a 12-character
     * name shows "12/30".
     */
    private final int maxNameLength = 30;
    private ListView membersListView;
    private TextView leaveGroupButton;

    private RelativeLayout activityDetailsWrapper;
    private TextView activityNameView, activityAddressView, activityDistanceView, activityDate1View, activityDate2View;
    private View separatorView;

    /**
     * Filled only by the loadGroupMembers callback and null until it returns. members is also what
     * showMembersDialog hands to AddToGroupFragment.
     */
    ArrayList<WPRFetisher> members, admins, blockedUsers;

    /**
     * Set only when the arguments carry "publicGroup". Its presence hides the leave button and
     * chooses which screen name is tracked.
     */
    private PublicGroup publicGroup;
    private RelativeLayout requestToJoinWrapper, blockedUsersWrapper;

    /**
     * Activity linked to a private group. When present (and the flavor is not WHIPLR), it enables
     * the activity-details button.
     */
    private Activity activity=null;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        hostActivity = (BaseActivity) getActivity();
        fragmentView = inflater.inflate(R.layout.fragment_group_details, null);

        // bindViews must run first because the styling, listener and watcher helpers all use the
        // fields it assigns.
        bindViews();
        styleHeaderViews();
        setClickListeners();
        addNameLengthWatcher();
        AdManager.getInstance().hideBanner();

        // Stays null when there are no arguments. It is still passed to loadGroupMembers below.
        String chatId=null;

        if (getArguments() != null) {
            chatId = getArguments().getString("chatId");
            chatBoardItem = GlobalData.getGlobal().getChatBoard().findItem(chatId);

            // The plus button stays visible only when the user is the owner and is also listed in
            // admins. An owner missing from the admin list loses it.
            if (chatBoardItem != null) {//show plus icon only if the user is the owner and an admin
                if (chatBoardItem.getOwnerId() == null || !chatBoardItem.getOwnerId().equals(GlobalData.getGlobal().getMySelf().getUserId())
                        || chatBoardItem.getAdmins().isEmpty() || !chatBoardItem.getAdmins().contains(GlobalData.getInstance().getMySelf().getUserId())) {
                    headerPlusButton.setVisibility(View.GONE);
                }
                // A chat tied to an event hides the plus button even for an owner-admin.
                if (chatBoardItem.getEventId() != null && !chatBoardItem.getEventId().isEmpty()){
                    headerPlusButton.setVisibility(View.GONE);
                }
            }

            if (getArguments().containsKey("activity")) {
                activity = getArguments().getParcelable("activity");
            }

            if (getArguments().containsKey("publicGroup")) {
                publicGroup = getArguments().getParcelable("publicGroup");
                // Only the owner of a group they created sees the join-request and blocked-user
                // rows. Each row appears only when its list is non-empty.
                if (publicGroup.isCreatedByUser() && publicGroup.getOwnerId().equals(GlobalData.getGlobal().getMySelf().getUserId())) {//only if this user created he can see requests
                    if (publicGroup.getJoinRequests() != null && !publicGroup.getJoinRequests().isEmpty()) {
                        requestToJoinWrapper.setVisibility(View.VISIBLE);
                        AppUtils.enableTouchFade(requestToJoinWrapper);
                    }
                    if (chatBoardItem != null && chatBoardItem.getBlockedUsers() != null && !chatBoardItem.getBlockedUsers().isEmpty()) {
                        blockedUsersWrapper.setVisibility(View.VISIBLE);
                        AppUtils.enableTouchFade(blockedUsersWrapper);
                    }

                    // Both listeners are attached even when their rows stay hidden. A row added
                    // later then works as soon as it is shown.
                    blockedUsersWrapper.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BlockedMembersFragment blockedMembersFragment = new BlockedMembersFragment();
                            Bundle args = new Bundle();
                            args.putString("chatId", chatBoardItem.getChatId());
                            blockedMembersFragment.setArguments(args);
                            addChildFragment(blockedMembersFragment, R.anim.slide_in_from_right, R.id.root_view);
                        }
                    });

                    // Join requests reuse BlockedMembersFragment. The extra "joinRequests" list is
                    // what sets this case apart from the blocked-users screen.
                    requestToJoinWrapper.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BlockedMembersFragment blockedMembersFragment = new BlockedMembersFragment();
                            Bundle args = new Bundle();
                            args.putString("chatId", chatBoardItem.getChatId());
                            args.putStringArrayList("joinRequests", publicGroup.getJoinRequests());
                            blockedMembersFragment.setArguments(args);
                            addChildFragment(blockedMembersFragment, R.anim.slide_in_from_right, R.id.root_view);
                        }
                    });
                }

                AppUtils.trackScreen(hostActivity, "Public groups user list");
            } else {
                //not a public group, it's a private group
                AppUtils.trackScreen(hostActivity, "Chat group private details");
            }
        }

        if (publicGroup == null) {//normal group
            // Private groups in every flavor except WHIPLR get a padded, faded leave button and
            // the optional activity-details button.
            if (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR) {
                leaveGroupButton.setPadding(0, AppUtils.dpToPx(15, getContext()), 0, AppUtils.dpToPx(15, getContext()));
                leaveGroupButton.setAlpha(0.6f);

                //activity stuff
                if (activity != null) {
                    TextView activityDetailsTV = (TextView) fragmentView.findViewById(R.id.activity_details_bt);
                    activityDetailsTV.setVisibility(View.VISIBLE);
                    activityDetailsTV.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle args = new Bundle();
                            // The creator is passed under "iCreated". Any other user is passed as
                            // "user", with the activity under "activity".
                            if (activity.getOwnerId().equals(GlobalData.getInstance().getMySelf().getUserId())) {
                                args.putParcelable("iCreated", activity);
                            } else {
                                args.putParcelable("user", GlobalData.getInstance().getMySelf());
                                args.putParcelable("activity", activity);
                            }
                            ActivityDetailsFragment activityDetailsFragment = new ActivityDetailsFragment();
                            activityDetailsFragment.setArguments(args);
                            addChildFragment(activityDetailsFragment, R.anim.slide_in_from_bottom, R.id.root_view);
                        }
                    });
                }


            }
        } else {
            //is a public group
            leaveGroupButton.setVisibility(View.GONE);
        }

        if (chatBoardItem != null) {
            groupNameInput.setText(chatBoardItem.getName());
            // The name is editable only by the owner or an admin. The watcher added earlier fires
            // on this setText, so the counter shows the loaded name's length, e.g. "Team" gives
            // "4/30".
            groupNameInput.setEnabled(GlobalData.getGlobal().getMySelf().getUserId().equals(chatBoardItem.getOwnerId())
                    || chatBoardItem.getAdmins().contains(GlobalData.getGlobal().getMySelf().getUserId()));
        } else if (publicGroup != null) {
            groupNameInput.setText(publicGroup.getName());
        }

        // The owner of a public group edits its name, description, categories and tags.
        if (chatBoardItem != null && chatBoardItem.getPublicGroupId() != null && GlobalData.getGlobal().getMySelf().getUserId().equals(chatBoardItem.getOwnerId())) {
            // Admins who are not the owner get no edit button. The owner check requires an exact
            // match with the chat's owner id.
            View editButton = fragmentView.findViewById(R.id.editPublicGroup);
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGroupEdit(chatBoardItem.getPublicGroupId());
                }
            });
        }

        // Member loading is asynchronous. Until it returns, the list has no adapter, which is why
        // canOpen checks the adapter for null before merging members.
        ApiClient.buildUserIdentity().loadGroupMembers(hostActivity, chatId, new ApiClient.MembersCallback() {
            @Override
            public void onMembersLoaded(ArrayList<WPRFetisher> items, ArrayList<WPRFetisher> admins1, ArrayList<WPRFetisher> blockedUsers) {
                members = items;
                admins = admins1;
                GroupDetailsFragment.this.blockedUsers = blockedUsers;

                // A null members list leaves the ListView without an adapter.
                if (members != null) {
                    setupMembersList();
                }
            }

            @Override
            public void onError(int code) {
                hostActivity.showNetworkErrorPopup();
            }
        });

        return fragmentView;
    }

    /**
     * Returns the input's current text, including edits the user has not saved.
     */
    public String getGroupName() {
        return groupNameInput.getText().toString();
    }

    /** The public group's edit form (UPDATEPUBLICGROUP), filled from the group's details. */
    private void openGroupEdit(String publicGroupId) {
        // Fresh group details are fetched before the edit form opens, so the form starts from the
        // server's copy, not from the argument parcel.
        ApiClient.getInstance().loadGroupDetails(hostActivity, publicGroupId, new ApiClient.GroupDetailsListener() {
            @Override
            public void onGroupLoaded(PublicGroup group, ArrayList<WPRFetisher> users) {
                // The response can arrive after this fragment has left its activity. No child is
                // added in that case.
                if (!isAdded())
                    return;
                CreatePublicGroupFragment2 groupEdit = new CreatePublicGroupFragment2();
                Bundle args = new Bundle();
                // Only the group is passed to the edit form. The user list returned with it is not
                // used here.
                args.putParcelable("publicGroupForEdit", group);
                groupEdit.setArguments(args);
                addChildFragment(groupEdit, R.anim.slide_in_from_right, R.id.root_view);
            }

            @Override
            public void onError(int code) {
                hostActivity.showNetworkErrorPopup();
            }
        });
    }

    private void bindViews() {
        backClickWrapper=(RelativeLayout)fragmentView.findViewById(R.id.backClickWrap);
        groupNameInput=(EditText) fragmentView.findViewById(R.id.groupName);
        charsCounterView = (TextView) fragmentView.findViewById(R.id.charsCounter);
        membersListView = (ListView) fragmentView.findViewById(R.id.membersListView);
        headerPlusButton=(TextView)fragmentView.findViewById(R.id.headerPlus);
        leaveGroupButton = (TextView)fragmentView.findViewById(R.id.leaveGroup);
        activityDetailsWrapper = (RelativeLayout)fragmentView.findViewById(R.id.activityDetailsWrapper);
        activityNameView = (TextView)fragmentView.findViewById(R.id.activityName);
        activityAddressView = (TextView)fragmentView.findViewById(R.id.activityAddress);
        activityDistanceView = (TextView)fragmentView.findViewById(R.id.activityDistance);
        activityDate1View = (TextView)fragmentView.findViewById(R.id.activityDate1);
        activityDate2View = (TextView)fragmentView.findViewById(R.id.activityDate2);
        separatorView = fragmentView.findViewById(R.id.separator);
        requestToJoinWrapper = (RelativeLayout)fragmentView.findViewById(R.id.requestToJoinWrapper);
        blockedUsersWrapper = (RelativeLayout)fragmentView.findViewById(R.id.blockedUsersWrapper);
        headerTitleView = (TextView)fragmentView.findViewById(R.id.headerTitle);
    }

    /**
     * Adds the touch fade to the plus and leave buttons. The join-request and blocked rows get
     * theirs only when shown.
     */
    private void styleHeaderViews() {
        AppUtils.enableTouchFade(headerPlusButton);
        AppUtils.enableTouchFade(leaveGroupButton);
    }

    private void setClickListeners() {
        backClickWrapper.setOnClickListener(this);
        headerPlusButton.setOnClickListener(this);
        leaveGroupButton.setOnClickListener(this);
    }

    /**
     * Left empty: this fragment does nothing extra when shown as a popup.
     */
    @Override
    public void showPopup() {

    }

    private void setupMembersList() {
        // The adapter receives the live chatBoardItem so it can act on the chat. Its callbacks let
        // this fragment open child screens and update the blocked-users row.
        GroupMembersAdapter membersAdapter = new GroupMembersAdapter(members, admins, blockedUsers, chatBoardItem, hostActivity.getLayoutInflater(), new GroupMembersAdapter.MemberActionListener() {
            @Override
            public void onChatClicked(WPRFetisher fetisher) {
                ChatFragment chatFragment = new ChatFragment();
                Bundle args = new Bundle();
                chatFragment.setArguments(args);
                // ChatFragment gets an empty bundle. The chat partner goes through GlobalData, so
                // the pending token is cleared and the current fetisher set before the child is
                // added.
                GlobalData.getGlobal().setPendingToken((String)null);
                GlobalData.getGlobal().setCurrentFetisher(fetisher);
                addChildFragment(chatFragment, R.anim.slide_in_from_right, R.id.root_view);
            }

            @Override
            public void onViewProfileClicked(WPRFetisher fetisher) {
                // The member's full profile is fetched before opening it. Both error callbacks are
                // empty, so a failed fetch opens nothing and shows no message.
                ApiClient.buildUserIdentity().fetchMySelf(hostActivity, fetisher.getUserId(), new ApiClient.MySelfCallback() {
                    @Override
                    public void onResult(WPRFetisher newMember) {
                        //from group members
                        hostActivity.openProfile(newMember, (String)null);
                    }

                    @Override
                    public void onError(int code) {

                    }
                }, new ApiClient.CountIntCallback() {
                    @Override
                    public void onError(int code) {

                    }
                });
            }

            @Override
            public void onMemberRemoved() {
                // Reads the board's current entry so a block recorded there is reflected. The row
                // hides when no blocked users remain and shows otherwise.
                if (getChatBoardItem().getBlockedUsers().isEmpty()) {
                    blockedUsersWrapper.setVisibility(View.GONE);
                } else {
                    blockedUsersWrapper.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onMemberAccepted(final WPRFetisher newMember) {
            }
        });

        membersListView.setAdapter(membersAdapter);
    }

    @Override
    public boolean canOpen(Class childFragment) {
        // Each back press handles only the first match in this order: keyboard, edit form,
        // add-to-group, web page, activity details, profile, chat, then blocked or requests
        // screen.
        if (keyboardOpen) {
            AppUtils.hideKeyboard(groupNameInput);
            return true;
        }
        CreatePublicGroupFragment2 groupEdit = (CreatePublicGroupFragment2) getChildFragmentManager().findFragmentByTag(CreatePublicGroupFragment2.class.getName());
        if (groupEdit != null) {
            // A child's own canOpen returning false means it had nothing left to close, so this
            // fragment removes it. When it returns true, the child stays open.
            if (!groupEdit.canOpen(null)) {
                // When the child reports an edit, the new public-group name is copied into this
                // screen's input.
                if (groupEdit.isEdited())
                    groupNameInput.setText(groupEdit.getEditingGroup().getName());
                removeChildFragment(groupEdit, R.anim.slide_out_to_right);
            }
            return true;
        }
        AddToGroupFragment addToGroupFragment = (AddToGroupFragment)getChildFragmentManager().findFragmentByTag(AddToGroupFragment.class.getName());
        if (addToGroupFragment != null) {
            ArrayList<WPRFetisher> newMembers = addToGroupFragment.getAddedMembers();
            // Members picked in AddToGroupFragment are appended to the adapter. A null list or a
            // missing adapter skips the merge, but the child is still removed.
            if (newMembers != null && membersListView.getAdapter() != null) {
                ((GroupMembersAdapter)membersListView.getAdapter()).addNewMembers(newMembers);
                ((GroupMembersAdapter)membersListView.getAdapter()).notifyDataSetChanged();
            }
            removeChildFragment(addToGroupFragment, R.anim.slide_out_to_bottom);
            return true;
        }

        // removeChildFragmentByClass returns true only when it found and removed a child of that
        // class, which ends the search.
        if (removeChildFragmentByClass(WebPageFragment.class, R.anim.slide_out_to_bottom)) {
            return true;
        }

        if (removeChildFragmentByClass(ActivityDetailsFragment.class, R.anim.slide_out_to_bottom)) {
            return true;
        }

        if (removeChildFragmentByClass(ProfileFragment.class, R.anim.slide_out_to_right)) {
            return true;
        }

        if (removeChildFragmentByClass(ChatFragment.class, R.anim.slide_out_to_right)) {
            return true;
        }

        BlockedMembersFragment blockedMembersFragment = (BlockedMembersFragment)getChildFragmentManager().findFragmentByTag(BlockedMembersFragment.class.getName());
        if (blockedMembersFragment != null) {
            boolean childHandledBack = blockedMembersFragment.canOpen(null);
            if (!childHandledBack) {
                if (getChatBoardItem().getBlockedUsers().isEmpty()) {
                    blockedUsersWrapper.setVisibility(View.GONE);
                }
                // Members accepted on the requests screen join the list and leave joinRequests.
                // For example, requests [a, b] with a accepted leave [b] and the row stays.
                // Accepting both empties the list and hides the row.
                if (!blockedMembersFragment.getMembers().isEmpty() && membersListView.getAdapter() != null) {
                    ((GroupMembersAdapter)membersListView.getAdapter()).addMembers(blockedMembersFragment.getMembers());
                    ((GroupMembersAdapter)membersListView.getAdapter()).notifyDataSetChanged();

                    //remove the accepted members from joinRequests
                    for (WPRFetisher wpr: blockedMembersFragment.getMembers()) {
                        if (publicGroup.getJoinRequests().contains(wpr.getUserId())) {
                            publicGroup.getJoinRequests().remove(wpr.getUserId());
                        }
                    }
                    if (publicGroup.getJoinRequests().isEmpty()) {
                        requestToJoinWrapper.setVisibility(View.GONE);
                    }
                }
                removeChildFragment(blockedMembersFragment, R.anim.slide_out_to_right);
            }
            return true;
        }

        // False means nothing was open, so the caller may handle the back press itself.
        return false;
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

    private void addNameLengthWatcher() {
        // The length cap and the counter share maxNameLength. The initial "0/30" is replaced as
        // soon as a name is set.
        AppUtils.setMaxLength(groupNameInput, maxNameLength);
        charsCounterView.setText("0/" + maxNameLength);
        groupNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including programmatic setText calls, so the counter
                // always matches the current length.
                charsCounterView.setText(String.valueOf(s.length())+"/"+String.valueOf(maxNameLength));
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The three checks are independent ifs, but a view has one id, so each click runs at most
        // one branch.
        if (view.getId() == R.id.backClickWrap) {
            hostActivity.onBackPressed();
        }

        if (view.getId() == R.id.headerPlus) {
            AppUtils.hideKeyboard(groupNameInput);
            showMembersDialog();
        }

        if (view.getId() == R.id.leaveGroup) {

            //if group is linked to a public group and the user is its owner or an admin
            if (chatBoardItem.getPublicGroupId()!=null && !chatBoardItem.getPublicGroupId().isEmpty() && (
                            chatBoardItem.getOwnerId() != null && chatBoardItem.getOwnerId().equals(GlobalData.getGlobal().getMySelf().getUserId())
                            ||
                            chatBoardItem != null && chatBoardItem.getAdmins() != null && chatBoardItem.getAdmins().contains(GlobalData.getGlobal().getMySelf().getUserId())
                )) {
                hostActivity.showTextOverlay(AppUtils.translate(hostActivity, "admin_leave_alert"), AppUtils.translate(hostActivity, "ok"), null, true, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hostActivity.hideOverlay(true);
                    }
                });
            } else {
                AppUtils.hideKeyboard(groupNameInput);
                showLeaveGroupConfirmation();
            }
        }
    }

    private void showLeaveGroupConfirmation() {
        String key = "ru_sure_leave_group";
        // Owners and admins see the admin variant of the confirmation text. Other members see the
        // plain one.
        if (GlobalData.getGlobal().getMySelf().getUserId().equals(chatBoardItem.getOwnerId()) || chatBoardItem.getAdmins().contains(GlobalData.getGlobal().getMySelf().getUserId())) {
            key = "ru_sure_leave_group_admin";
        }
        hostActivity.showTextOverlay(AppUtils.translate(hostActivity, key), AppUtils.translate(hostActivity, "cancel11").toUpperCase(), AppUtils.translate(hostActivity, "ok50").toUpperCase(), true, new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first overlay button is cancel and only closes the overlay. The second
                // confirms, closes the overlay with false, and starts the leave request.
                if (view.getId() == R.id.info_overlay_button) {
                    hostActivity.hideOverlay(true);
                } else if (view.getId() == R.id.info_overlay_second_button) {
                    hostActivity.hideOverlay(false);
                    leaveGroupAndNotify();
                }
            }
        });
    }

    /**
     * The board's current item of this chat: a joined or left line's refresh replaces the board's
     * items, and a block is written to the current one.
     */
    private ChatBoardItem getChatBoardItem() {
        // Looks the chat up again by id, because the board may hold a newer instance. If it is
        // missing, the previous reference is kept and returned.
        ChatBoardItem current = GlobalData.getGlobal().getChatBoard().findItem(chatBoardItem.getChatId());
        if (current != null)
            chatBoardItem = current;
        return chatBoardItem;
    }

    private void leaveGroupAndNotify() {
        ApiClient.buildUserIdentity().leaveChat(hostActivity, chatBoardItem.getChatId(), new ApiClient.ClickCallback() {
            @Override
            public void onComplete() {
                // These steps run only after the server confirms. The membership line is sent,
                // then the current board entry is marked LEFT, then the screen goes back. A
                // failure shows the network error and changes nothing.
                hostActivity.sendMembershipLine(ChatMessage.MessageType.MEMBER_LEFT, chatBoardItem.getChatId());
                getChatBoardItem().setStatus(ChatBoardItem.Status.LEFT);
                hostActivity.onBackPressed();
            }

            @Override
            public void onError(int code) {
                hostActivity.showNetworkErrorPopup();
            }
        });
    }

    private void showMembersDialog() {
        // Opens the add-to-group screen only for a known chat, and not when one is already open,
        // so repeated taps do not stack copies.
        if (chatBoardItem != null && getChildFragmentManager().findFragmentByTag(AddToGroupFragment.class.getName())==null) {
            AddToGroupFragment addToGroupFragment = new AddToGroupFragment();
            Bundle args = new Bundle();
            args.putString("chatId", chatBoardItem.getChatId());
            addToGroupFragment.setArguments(args);
            args.putParcelableArrayList("members", members);
            addChildFragment(addToGroupFragment, R.anim.slide_in_from_bottom, R.id.root_view);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the superclass state is saved. The group, members and activity are rebuilt from the
        // arguments and the server when the view is created again.
        super.onSaveInstanceState(outState);
    }
}
