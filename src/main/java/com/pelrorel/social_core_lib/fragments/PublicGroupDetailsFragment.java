/*
 * Shows one public group's details and lets the signed-in user join it, ask to join, leave it or
 * open its chat. onCreateView wires the buttons and calls loadGroup. The load callback stores the
 * group and its members and calls bindGroup, which fills the header, owner line, tags and member
 * rows and ends in bindState. Every later membership change calls bindState again to refresh the
 * count and buttons. Taps go through onClick, which routes to join, requestToJoin or leave, and
 * each of these sets busy until its request answers. The chat and tag results open as child
 * fragments, and canOpen closes them on back.
 */
package com.pelrorel.social_core_lib.fragments;

import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.chatutils.PublicGroup;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;

/**
 * A public group for one who may not be in it (PUBLICGROUPDETAILS): "publicGroupId", optional
 * "owner". Join, request to join, leave, the group chat; a tag opens the groups found by it.
 */
public class PublicGroupDetailsFragment extends PopupFragment implements View.OnClickListener {
    private BaseActivity activity;
    private View rootView;
    private PublicGroup group;
    /**
     * Owner passed in the arguments; when absent, bindGroup takes it from the member list.
     */
    private WPRFetisher owner;
    /**
     * Replaced by the list from the group details response; while it is still the empty list, no
     * member rows are drawn.
     */
    private ArrayList<WPRFetisher> members = new ArrayList<>();
    private TextView actionButton, leaveButton;
    /**
     * True while a join, request or leave call is in flight, so onClick ignores action taps and
     * one tap makes one request; cleared in each success callback and in failed().
     */
    private boolean busy;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_public_group_details, container, false);
        // Read before loading, so an owner given by the caller takes precedence over the one
        // bindGroup would find among the members.
        owner = getArguments() != null ? (WPRFetisher) getArguments().getParcelable("owner") : null;
        actionButton = (TextView) rootView.findViewById(R.id.pgdAction);
        leaveButton = (TextView) rootView.findViewById(R.id.pgdLeave);
        TextView backText = (TextView) rootView.findViewById(R.id.backText);
        backText.setText(AppUtils.translate(activity, "back"));
        AppUtils.enableTouchFade(backText);
        AppUtils.enableTouchFade(actionButton);
        AppUtils.enableTouchFade(leaveButton);
        backText.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        leaveButton.setOnClickListener(this);
        // The buttons are wired before the group exists; onClick returns early while group is
        // still null.
        loadGroup();
        return rootView;
    }

    private void loadGroup() {
        // The group is fetched together with its member list, by the "publicGroupId" argument.
        String groupId = getArguments() != null ? getArguments().getString("publicGroupId") : null;
        ApiClient.getInstance().loadGroupDetails(activity, groupId, new ApiClient.GroupDetailsListener() {
            @Override
            public void onGroupLoaded(PublicGroup loaded, ArrayList<WPRFetisher> users) {
                // Stored even when the fragment is detached, so getGroup still returns the result;
                // only drawing waits on isAdded.
                group = loaded;
                members = users;
                if (isAdded())
                    bindGroup();
            }

            @Override
            public void onError(int code) {
                if (isAdded()) {
                    // The spinner is hidden because nothing will be drawn after an error.
                    rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                    activity.showNetworkErrorPopup();
                }
            }
        });
    }

    private void bindGroup() {
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
        ((TextView) rootView.findViewById(R.id.header_title)).setText(group.getName());
        ((TextView) rootView.findViewById(R.id.pgdName)).setText(group.getName());
        ((TextView) rootView.findViewById(R.id.pgdDescription)).setText(group.getDescription());
        ImageLoader.getInstance().displayImage(AppUtils.prefixWithMediaUrl(group.getImageUrl()), (ImageView) rootView.findViewById(R.id.public_group_image));
        // Takes the first member whose id matches the group's owner id, and only when no owner
        // came in the arguments; once owner is set, the condition fails for the rest of the loop.
        for (WPRFetisher member : members) {
            if (owner == null && member.getUserId().equals(group.getOwnerId()))
                owner = member;
        }
        // With no owner found, the owner line is left untouched.
        if (owner != null)
            ((TextView) rootView.findViewById(R.id.pgdOwner)).setText(AppUtils.translate(activity, "pgr_by").replace("<$group_manager_name$>", owner.getUsername()));

        LinearLayout tagsList = (LinearLayout) rootView.findViewById(R.id.pgdTags);
        // Clearing first keeps a repeated bind from stacking duplicate tag views.
        tagsList.removeAllViews();
        if (group.getTags() != null) {
            // The tag is final so each listener opens its own tag: for tag "music" the view reads
            // "#music" and a tap runs openTag("music").
            for (final String tag : group.getTags()) {
                TextView tagView = new TextView(activity);
                tagView.setText("#" + tag);
                // Right padding of 8dp separates consecutive tags.
                tagView.setPadding(0, 0, AppUtils.dpToPx(8, activity), 0);
                tagView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openTag(tag);
                    }
                });
                tagsList.addView(tagView);
            }
        }

        LinearLayout membersList = (LinearLayout) rootView.findViewById(R.id.pgdMembers);
        membersList.removeAllViews();
        for (final WPRFetisher member : members) {
            TextView row = new TextView(activity);
            row.setText(member.getUsername());
            row.setPadding(0, AppUtils.dpToPx(8, activity), 0, AppUtils.dpToPx(8, activity));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.openProfile(member, null);
                }
            });
            membersList.addView(row);
        }
        // Ends with bindState so the count and buttons match the loaded membership flags.
        bindState();
    }

    /**
     * The count, the action (open the chat, join, request, request sent) and leave for a member
     * who is not the owner.
     */
    private void bindState() {
        ((TextView) rootView.findViewById(R.id.pgdMembersCount)).setText(AppUtils.translate(activity, "pgr_users").replace("<$x$>", group.getMembersCount() + ""));
        // Picks the label key by priority: member first, then a pending request, then a private
        // group, otherwise an open join. A private group with a pending request therefore shows
        // "request_sent", not "request_join".
        String key = group.isMember() ? "joined_group_chat" : group.isRequestedToJoin() ? "request_sent" : group.isPrivate() ? "request_join" : "join";
        actionButton.setText(AppUtils.translate(activity, key).toUpperCase());
        actionButton.setVisibility(View.VISIBLE);
        MySelf me = GlobalData.getGlobal().getMySelf();
        // The owner never sees leave; a member who is not the owner does, and a non-member never
        // does.
        boolean isOwner = me != null && group.getOwnerId().equals(me.getUserId());
        leaveButton.setText(AppUtils.translate(activity, "leave_group").toUpperCase());
        leaveButton.setVisibility(group.isMember() && !isOwner ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Back is handled before the group and busy checks, so it works while the group is loading
        // or a request is pending.
        if (v.getId() == R.id.backText) {
            activity.onBackPressed();
            return;
        }
        MySelf me = GlobalData.getGlobal().getMySelf();
        if (group == null || busy)
            return;
        // Signed-out or anonymous users get the anonymous popup for either button; then comes the
        // leave button; the action button follows the same priority as the label in bindState. For
        // an open group with 50 members and a maximum of 50, 50 + 1 > 50 shows the full message;
        // with 49 members, 50 > 50 is false and join runs.
        if (me == null || me.isAnonymous())
            activity.showAnonymousPopup();
        else if (v.getId() == R.id.pgdLeave)
            leave();
        else if (group.isMember())
            openChat();
        else if (group.isRequestedToJoin())
            showMessage("request_sent_popup");
        else if (group.isPrivate())
            requestToJoin();
        else if (group.getMembersCount() + 1 > group.getMaxMembers())
            showMessage("group_is_full");
        else
            join();
    }

    private void join() {
        busy = true;
        // onClick has already checked that the current user is non-null and not anonymous, so
        // getMySelf() is not null here.
        ApiClient.getInstance().joinChat(activity, group.getChatId(), GlobalData.getGlobal().getMySelf().getUserId(), new ApiClient.BoardItemCallback() {
            @Override
            public void onResult(ChatBoardItem boardItem) {
                busy = false;
                // The shared group object is updated and the membership line is sent even if the
                // fragment is gone; only view work waits on isAdded.
                group.setMember(true);
                group.setMembersCount(group.getMembersCount() + 1);
                activity.sendMembershipLine(ChatMessage.MessageType.MEMBER_JOINED, group.getChatId());
                if (!isAdded())
                    return;
                bindState();
                // The chat opens once the board holds it and its messages are synced.
                ApiClient.getInstance().loadChatBoard(activity, new ApiClient.BoardLoadedCallback() {
                    @Override
                    public void onComplete() {
                        ApiClient.getInstance().syncChatMessages(activity, group.getChatId(), new ApiClient.ChatSyncCallback() {
                            @Override
                            public void onSuccess() {
                                if (isAdded())
                                    openChat();
                            }

                            @Override
                            public void onError(int code) {
                                activity.showNetworkErrorPopup();
                            }
                        });
                    }

                    @Override
                    public void onError(int code) {
                        activity.showNetworkErrorPopup();
                    }
                }, new ApiClient.BoardLoadCallback() {
                    @Override
                    public void onError(int code) {
                        activity.showNetworkErrorPopup();
                    }
                });
            }

            @Override
            public void onError(int code) {
                failed();
            }
        });
    }

    private void requestToJoin() {
        busy = true;
        // Set before the call and reset in onError, so after a failure the group again reads as
        // not requested.
        group.setRequestedToJoin(true);
        // Join requests go by group id, while join and leave use the chat id.
        ApiClient.getInstance().requestJoinGroup(activity, group.getGroupId(), new ApiClient.ActionCallback() {
            @Override
            public void onComplete() {
                busy = false;
                if (isAdded()) {
                    bindState();
                    // The label is refreshed before the confirmation is shown.
                    showMessage("request_sent_popup");
                }
            }

            @Override
            public void onError(int code) {
                group.setRequestedToJoin(false);
                failed();
            }
        });
    }

    private void leave() {
        // The leave button is shown only to members who are not the owner, so this is reached only
        // in that state.
        busy = true;
        ApiClient.getInstance().leaveChat(activity, group.getChatId(), new ApiClient.ClickCallback() {
            @Override
            public void onComplete() {
                busy = false;
                group.setMember(false);
                // Counts are kept locally: join adds one and leave takes one, without reloading
                // the group.
                group.setMembersCount(group.getMembersCount() - 1);
                activity.sendMembershipLine(ChatMessage.MessageType.MEMBER_LEFT, group.getChatId());
                if (isAdded())
                    bindState();
            }

            @Override
            public void onError(int code) {
                failed();
            }
        });
    }

    /**
     * Shared error path: it frees the buttons, then shows the network popup only while attached.
     */
    private void failed() {
        busy = false;
        if (isAdded())
            activity.showNetworkErrorPopup();
    }

    private void showMessage(String key) {
        // Shows a translated message with an OK button that only hides the overlay.
        activity.showTextOverlay(AppUtils.translate(activity, key), AppUtils.translate(activity, "ok"), null, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hideOverlay(true);
            }
        });
    }

    private void openChat() {
        // The chat opens as a child over the details root, with the chat id and the group itself
        // as arguments; canOpen looks for a child tagged with ChatFragment's class name to close
        // it on back.
        ChatFragment chatFragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString("group_chat_id", group.getChatId());
        args.putParcelable("publicGroup", group);
        chatFragment.setArguments(args);
        addChildFragment(chatFragment, R.anim.slide_in_from_right, R.id.public_group_details_root);
    }

    private void openTag(String tag) {
        // Opens the group list searched by the tag, flagged as opened from details.
        PublicGroupsFragment groupsFragment = new PublicGroupsFragment();
        Bundle args = new Bundle();
        args.putString("searchTerm", tag);
        args.putBoolean("fromDetails", true);
        groupsFragment.setArguments(args);
        addChildFragment(groupsFragment, R.anim.slide_in_from_right, R.id.public_group_details_root);
    }

    public PublicGroup getGroup() {
        // Null until the details load.
        return group;
    }

    @Override
    public void showPopup() {}

    @Override
    public void dismissPopup() {}

    @Override
    public void onResult(Intent data) {}

    /**
     * True when it closed a screen of its own (the chat or the groups of a tag).
     */
    @Override
    public boolean canOpen(Class clazz) {
        // A tag result screen is checked before a chat screen. A child whose own canOpen(null)
        // returns false is removed with a slide-out; either way the back press counts as handled
        // here.
        PublicGroupsFragment groupsFragment = (PublicGroupsFragment) getChildFragmentManager().findFragmentByTag(PublicGroupsFragment.class.getName());
        if (groupsFragment != null) {
            if (!groupsFragment.canOpen(null))
                removeChildFragment(groupsFragment, R.anim.slide_out_to_right);
            return true;
        }
        ChatFragment chatFragment = (ChatFragment) getChildFragmentManager().findFragmentByTag(ChatFragment.class.getName());
        if (chatFragment != null) {
            if (!chatFragment.canOpen(null))
                removeChildFragment(chatFragment, R.anim.slide_out_to_right);
            return true;
        }
        // With no child open, false lets the caller handle back.
        return false;
    }
}
