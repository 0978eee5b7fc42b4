/*
 * Runs the last step of creating a public group. The group's name, description, tags and
 * categories come in through the fragment arguments, and a nested AddGroupMembersFragment lets the
 * user pick members. The header's create button sends all of it to ApiClient. The picker pushes
 * every change into membersToAdd through its listener, and the create click reads that list. The
 * creating flag blocks repeat submissions while a confirmation or request is pending. The created
 * flag turns true only when the user acknowledges the success overlay, just before the fragment
 * navigates back.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;

public class CreatePublicGroupFragment extends BaseFragment implements View.OnClickListener {

    private MainActivity mainActivity;
    private View rootView;
    ChatBoardItem chatItem;
    ArrayList<WPRFetisher> initialMembers;
    /**
     * Starts empty so the no-members check in onClick works before the picker has reported
     * anything; each picker callback replaces the whole list.
     */
    ArrayList<WPRFetisher> membersToAdd = new ArrayList<>();
    private RelativeLayout backButton;
    private TextView createButton;
    private TextView titleView;
    private String groupName;
    private String groupDescription;
    private ArrayList<String> tags;
    /**
     * Read by isGroupCreated; set only in the success overlay's click handler.
     */
    private boolean created = false;
    /**
     * True from the first create click until the user cancels the confirmation or the request
     * fails, so extra taps on the create button are ignored.
     */
    private boolean creating = false;
    /**
     * Defaults to an empty list and is replaced only when a categories argument is present.
     */
    private ArrayList<Integer> categories = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        // Uses the invite layout, which holds the header buttons and the members picker fragment
        // referenced below.
        rootView = inflater.inflate(R.layout.fragment_invite_to_public_group, null);
        // Inflated with a null parent, the root gets no layout params from the XML: match_parent is set here so the
        // invite step fills the form's container and covers the form.
        rootView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        findViews();
        enableTouchFades();
        setListeners();
        AdManager.getInstance().hideBanner();
        observeKeyboard(null);

        // Every argument is optional; any missing one leaves its field at its default, and that
        // value is passed to createGroup unchanged.
        if(getArguments() != null ) {

            if(getArguments().containsKey("chatId")) {

                String chatId = getArguments().getString("chatId");
                // The header title is the chat board item's name; the chatId must match an item on
                // the global chat board.
                chatItem = GlobalData.getGlobal().getChatBoard().findItem(chatId);
                this.titleView.setText(chatItem.getName());

            }

            if(getArguments().containsKey("members")) {
                initialMembers = getArguments().getParcelableArrayList("members");
            }

            if(getArguments().containsKey("groupName")) {
                groupName = getArguments().getString("groupName");
            }

            if(getArguments().containsKey("groupDescription")) {
                groupDescription = getArguments().getString("groupDescription");
            }

            if(getArguments().containsKey("tags")) {
                tags = getArguments().getStringArrayList("tags");
            }

            if(getArguments().containsKey("categories")) {
                categories = getArguments().getIntegerArrayList("categories");
            }

        }

        // The picker is declared in the inflated layout, so it is found in the child fragment
        // manager. Existing members are passed in before the listener is attached.
        AddGroupMembersFragment membersPicker = (AddGroupMembersFragment) getChildFragmentManager().findFragmentById(R.id.groupAddMembers2);
        if(initialMembers != null) {
            membersPicker.setExistingMembers(initialMembers);
        }

        membersPicker.setMembersListener(new AddGroupMembersFragment.GroupMembersListener() {
            @Override
            public void onMembersChanged(ArrayList<WPRFetisher> members) {
                membersToAdd = members;
            }
        });

        return rootView;
    }

    private void findViews() {

        backButton = (RelativeLayout) rootView.findViewById(R.id.backClickWrap);
        createButton = (TextView) rootView.findViewById(R.id.headerCreate);
        titleView = (TextView) rootView.findViewById(R.id.headerTitle);

    }

    private void enableTouchFades() {

        AppUtils.enableTouchFade(createButton);

    }

    private void setListeners() {

        backButton.setOnClickListener(this);
        createButton.setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {

        if(v.getId() == R.id.backClickWrap) {

            mainActivity.onBackPressed();

        }

        // The creating check makes a second tap a no-op while the first is still being handled.
        if(v.getId() == R.id.headerCreate && !creating) {
            creating = true;
            // Closes the keyboard opened by the picker's contact search before an overlay is
            // shown.
            AppUtils.hideKeyboard(rootView.findViewById(R.id.contactsEditText));

            // check to confirm creating without members
            if(membersToAdd.isEmpty()) {

                // Only the overlay's confirm button (info_overlay_button) goes on to create the
                // group. Any other button clears creating so the user can try again.
                mainActivity.showTextOverlay(AppUtils.translate(mainActivity, "open_group_no_members"), AppUtils.translate(mainActivity, "yes6"), AppUtils.translate(mainActivity, "cancel23"), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(v.getId() == R.id.info_overlay_button) {
                            createGroup();
                            mainActivity.hideOverlay(false);
                        } else {
                            creating = false;
                            mainActivity.hideOverlay(true);
                        }

                    }
                });

            } else {
                createGroup();
            }

        }

    }

    private void createGroup() {

        // Only user ids are sent, in the picker's order.
        ArrayList<String> membersIds = new ArrayList<>();
        for (WPRFetisher each:membersToAdd) {
            membersIds.add(each.getUserId());
        }

        ApiClient.buildUserIdentity().createGroup(mainActivity, groupName, groupDescription, membersIds, tags, categories, new ApiClient.GroupMembersListener() {
            @Override
            public void onComplete() {

                mainActivity.showTextOverlay(AppUtils.translate(mainActivity, "group_created_ok"), AppUtils.translate(mainActivity, "ok49"), null, true, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        created = true;
                        mainActivity.hideOverlay(false);
                        mainActivity.onBackPressed();

                    }
                });

                // Makes the success overlay non-dismissable, so leaving it goes through the OK
                // handler, which sets created and navigates back.
                mainActivity.setOverlayDismissable(false);

            }

            @Override
            public void onError(int error) {
                // Clears creating so the user can retry; created stays false.
                mainActivity.showNetworkErrorPopup();
                creating = false;
            }
        });

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the current picks before the superclass saves its own state.
        outState.putParcelableArrayList("membersToAdd", membersToAdd);
        super.onSaveInstanceState(outState);
    }

    public boolean isGroupCreated() {
        return created;
    }

}
