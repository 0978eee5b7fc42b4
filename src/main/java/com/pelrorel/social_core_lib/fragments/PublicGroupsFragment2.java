package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.adapters.PublicGroupsAdapter;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.chatutils.ChatBoard;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.chatutils.PublicGroup;
import com.pelrorel.social_core_lib.chatutils.PublicGroupCategory;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.LockableStickyScrollView;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.VolleySingleton;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class PublicGroupsFragment2 extends PopupFragment implements View.OnClickListener {
    private BaseActivity activity;
    private View rootView;
    private LayoutInflater layoutInflater;
    private LinearLayout groupList;
    private ImageView searchIcon;
    private TextView filterGroupsText;
    private TextView searchBackButton;
    private RelativeLayout searchContainer;
    private LinearLayout createGroupButton;
    private ImageView searchIcon2;
    private EditText searchEditText;
    private RecyclerView categoriesRecycler;
    private RelativeLayout chosenCategory;
    private ImageView chosenCategoryImage;
    private TextView chosenCategoryName;
    private RelativeLayout rootLayout;
    private View topFrame;
    private WhiplrProgressBar progressBar;

    private PublicGroupsAdapter categoriesAdapter;
    private LockableStickyScrollView mainScroll;
    private PublicGroupCategory displayedCategory;
    private View darkOverlay;
    private RelativeLayout menuClickWrap;
    ArrayList<WPRFetisher> groupOwners = new ArrayList<>();
	private View subHeader;
	private PublicGroupCategory loadedCategory;

	private final int badgeMarginDefault = 11;
	private final int badgeMarginTwoDigits = 7;
	private final int badgeMarginThreeDigits = 3;

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        layoutInflater = inflater;
        rootView = inflater.inflate(R.layout.public_groups_main_layout, null);
        findViews();

        setClickListeners();
        setupRipples();
        groupList.removeAllViewsInLayout();
        loadGroups(inflater);
        addSearchWatcher();
        setupFooterAnimation();
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(searchEditText.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });

        return rootView;
    }

    public void findViews() {
	    menuClickWrap = (RelativeLayout) rootView.findViewById(R.id.menuClickWrap);
        searchIcon = (ImageView) rootView.findViewById(R.id.search_icon);
        filterGroupsText = (TextView) rootView.findViewById(R.id.filterGroups_text);
        createGroupButton = (LinearLayout) rootView.findViewById(R.id.createGroupButton);
        searchEditText = (EditText) rootView.findViewById(R.id.pg_searchEditText2);
        searchIcon2 = (ImageView) rootView.findViewById(R.id.search_icon2);
        searchBackButton = (TextView) rootView.findViewById(R.id.pg_search2_back);
	    groupList = (LinearLayout) rootView.findViewById(R.id.pg_list);
        chosenCategory = (RelativeLayout) rootView.findViewById(R.id.chosen_category);
        chosenCategoryImage = (ImageView) rootView.findViewById(R.id.chosen_categoryImage);
        chosenCategoryName = (TextView) rootView.findViewById(R.id.chosen_categoryName);
        categoriesRecycler = (RecyclerView) rootView.findViewById(R.id.categories_recycler);
        darkOverlay = rootView.findViewById(R.id.darkOverlay);
        searchContainer = (RelativeLayout) rootView.findViewById(R.id.searchSgContainer);
	    subHeader = rootView.findViewById(R.id.publicGroups_subHeader);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.activity_root);

	    topFrame = rootView.findViewById(R.id.topframe);
        progressBar = (WhiplrProgressBar) rootView.findViewById(R.id.pg_main_progress);
        mainScroll = (LockableStickyScrollView) rootView.findViewById(R.id.main_scroll);

    }

    public void setClickListeners() {
		menuClickWrap.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        createGroupButton.setOnClickListener(this);
        searchEditText.setOnClickListener(this);
        searchIcon2.setOnClickListener(this);
        searchBackButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.menuClickWrap) {
	        if (activity instanceof MainActivity) {
                ((MainActivity)activity).getResideMenu().openMenu(0);
	        }
        } else if (v.getId() == R.id.search_icon) {
            mainScroll.setScrollingEnabled(false);
            subHeader.setVisibility(View.VISIBLE);
            searchIcon.setVisibility(View.GONE);
            createGroupButton.setVisibility(View.GONE);
            filterGroupsText.setVisibility(View.GONE);
            searchBackButton.setVisibility(View.VISIBLE);
            searchEditText.setVisibility(View.VISIBLE);
            searchContainer.setVisibility(View.VISIBLE);
            addChildFragment(new GroupRecommendationsFragment(), R.anim.slide_in_from_bottom,R.id.searchSgContainer);
	        AdManager.getInstance().hideBanner();
        } else if (v.getId() == R.id.createGroupButton) {
		    openCreateGroup();
		} else if (v.getId() == R.id.pg_searchEditText2) {
            // clicks on the search field itself need no handling
        } else if (v.getId() == R.id.search_icon2) {
            performSearch(searchEditText.getText().toString());
        } else if (v.getId() == R.id.pg_search2_back) {
            hideSearch();
        }
    }

    private void setupRipples() {
        AppUtils.enableTouchFade(searchIcon);
        AppUtils.enableTouchFade(searchIcon2);
        AppUtils.enableTouchFade(menuClickWrap);
        AppUtils.enableTouchFade(createGroupButton);
    }

	private boolean categoryAnimating = false;
	public void loadGroups(final LayoutInflater inflater) {
        final ApiClient client = ApiClient.getInstance();
        ApiClient.HomeGroupsCallback homeGroupsCallback = new ApiClient.HomeGroupsCallback() {
            @Override
            public void onHomeGroupsLoaded(ArrayList<PublicGroupCategory> categories, PublicGroupCategory displayedCategory, ArrayList<PublicGroup> myGroups, ArrayList<PublicGroup> latestPublicGroups, ArrayList<PublicGroup> suggestedPublicGroups, ArrayList<PublicGroup> popularPublicGroups ,ArrayList<WPRFetisher> owners) {
                progressBar.setVisibility(View.GONE);
	            // When the server shows a category other than 999, the first later switch must not
	            // re-insert it into the list (see the flag check in animateCategorySelection).
	            if (displayedCategory.getCategoryType() != 999) {
		            skipNextCategoryInsert = true;
	            }
	            loadedCategory = displayedCategory;
                showCategory(loadedCategory);
                // The categories field is assigned before setupCategoryList, because the adapter
                // is built from the field and ignores the method's own list argument.
                PublicGroupsFragment2.this.categories = categories;
                setupCategoryList(loadedCategory, PublicGroupsFragment2.this.categories, inflater);
                groupOwners = owners;
                addGroupSections(myGroups, latestPublicGroups, suggestedPublicGroups, popularPublicGroups, false, inflater);
            }

            @Override
            public void onComplete(ArrayList<PublicGroupCategory> categories, ArrayList<PublicGroup> myGroups, ArrayList<PublicGroup> suggestedPublicGroups, ArrayList<WPRFetisher> owners) {
                progressBar.setVisibility(View.GONE);
	            // With this callback, the screen falls back to the 999 category, and
	            // addGroupSections takes the manage/participate layout.
	            final PublicGroupCategory myGroupsCategory = new PublicGroupCategory(999,0);
                showCategory(myGroupsCategory);
                PublicGroupsFragment2.this.categories = categories;
	            loadedCategory = myGroupsCategory;
                setupCategoryList(loadedCategory, PublicGroupsFragment2.this.categories, inflater);
                groupOwners = owners;
                // In this mode, the second list fills the participate section. The last two
                // sections are left empty.
                addGroupSections(myGroups, suggestedPublicGroups, null, null, true, inflater);
            }

            @Override
            public void onError(int errorCode) {
            }
        };
        client.loadHomeGroups(activity, homeGroupsCallback);
    }

    /**
     * The list is rebuilt from scratch each time. Empty or null lists add no header and no rows,
     * and only the first header that is added gets the first-header style. The last row of each
     * section hides its separator.
     */
    public void addGroupSections(ArrayList<PublicGroup> myGroups, ArrayList<PublicGroup> recentGroups, ArrayList<PublicGroup> suggestedGroups, ArrayList<PublicGroup> popularGroups, boolean onlyParticipate, LayoutInflater inflater) {
        groupList.removeAllViews();
        if (onlyParticipate) {
            View header;
            boolean firstListAdded = false;
            // GROUPS I MANAGE
            if (myGroups != null && !myGroups.isEmpty()) {
                // In this mode the lists are labelled manage and participate, and no section has a
                // see-all button.
                header = createSectionHeader(PublicGroup.ListType.GROUPS_I_MANAGE, inflater, true);
                groupList.addView(header);
                for (int i = 0; i < myGroups.size(); i++) {
                    if (i == myGroups.size() - 1) {
                        groupList.addView(createGroupRow(myGroups.get(i), PublicGroup.ListType.GROUPS_I_MANAGE, inflater, true));
                    } else {
                        groupList.addView(createGroupRow(myGroups.get(i), PublicGroup.ListType.GROUPS_I_MANAGE, inflater, false));
                    }
                }
                firstListAdded = true;
            }
            // GROUPS I PARTICIPATE IN
            if (recentGroups != null && !recentGroups.isEmpty()) {
                if (firstListAdded) {
                    header = createSectionHeader(PublicGroup.ListType.GROUPS_I_PARTICIPATE_IN, inflater, false);
                } else {
                    header = createSectionHeader(PublicGroup.ListType.GROUPS_I_PARTICIPATE_IN, inflater, true);
                }
                groupList.addView(header);
                for (int i = 0; i < recentGroups.size(); i++) {
                    if (i == recentGroups.size()-1) {
                        groupList.addView(createGroupRow(recentGroups.get(i), PublicGroup.ListType.GROUPS_I_PARTICIPATE_IN, inflater, true));
                    } else {
                        groupList.addView(createGroupRow(recentGroups.get(i), PublicGroup.ListType.GROUPS_I_PARTICIPATE_IN, inflater, false));
                    }
                }
            }
        } else {
            View header;
            boolean firstListAdded = false;
            // PUBLIC GROUPS
            if (myGroups != null && !myGroups.isEmpty()) {
                header = createSectionHeader(PublicGroup.ListType.PUBLIC_ONLY, inflater, true);
                groupList.addView(header);
                for (int i = 0; i < myGroups.size(); i++) {
                    if (i == myGroups.size() - 1) {
                        groupList.addView(createGroupRow(myGroups.get(i), PublicGroup.ListType.PUBLIC_ONLY, inflater, true));
                    } else {
                        groupList.addView(createGroupRow(myGroups.get(i), PublicGroup.ListType.PUBLIC_ONLY, inflater, false));
                    }
                }
                firstListAdded = true;
            }
            // INVITATION-ONLY GROUPS
            if (recentGroups != null && !recentGroups.isEmpty()) {
                if (firstListAdded) {
                    header = createSectionHeader(PublicGroup.ListType.BY_INVITATION_ONLY, inflater, false);
                } else {
                    header = createSectionHeader(PublicGroup.ListType.BY_INVITATION_ONLY, inflater, true);
                    firstListAdded = true;
                }
                groupList.addView(header);
                for (int i = 0; i < recentGroups.size(); i++) {
                    if (i == recentGroups.size() - 1) {
                        groupList.addView(createGroupRow(recentGroups.get(i), PublicGroup.ListType.BY_INVITATION_ONLY, inflater, true));
                    } else {
                        groupList.addView(createGroupRow(recentGroups.get(i), PublicGroup.ListType.BY_INVITATION_ONLY, inflater, false));
                    }
                }

            }
            // LATEST GROUPS
            if (suggestedGroups != null && !suggestedGroups.isEmpty()) {
                if (firstListAdded) {
                    header = createSectionHeader(PublicGroup.ListType.LATEST, inflater, false);
                } else {
                    header = createSectionHeader(PublicGroup.ListType.LATEST, inflater, true);
                    firstListAdded = true;
                }
                groupList.addView(header);
                for (int i = 0; i < suggestedGroups.size(); i++) {
                    if (i == suggestedGroups.size() - 1 ) {
                        groupList.addView(createGroupRow(suggestedGroups.get(i), PublicGroup.ListType.LATEST, inflater, true));
                    } else {
                        groupList.addView(createGroupRow(suggestedGroups.get(i), PublicGroup.ListType.LATEST, inflater, false));
                    }
                }

            }
            // MOST POPULAR GROUPS
            if (popularGroups != null && !popularGroups.isEmpty()) {
                if (firstListAdded) {
                    header = createSectionHeader(PublicGroup.ListType.MOST_POPULAR, inflater, false);
                } else {
                    header = createSectionHeader(PublicGroup.ListType.MOST_POPULAR, inflater, true);
                }
                groupList.addView(header);
                for (int i = 0; i < popularGroups.size(); i++) {
                    if (i == popularGroups.size() - 1) {
                        groupList.addView(createGroupRow(popularGroups.get(i), PublicGroup.ListType.MOST_POPULAR, inflater, true));
                    } else {
                        groupList.addView(createGroupRow(popularGroups.get(i), PublicGroup.ListType.MOST_POPULAR, inflater, false));
                    }
                }
            }
        }
    }

    public View createSectionHeader(final PublicGroup.ListType type, LayoutInflater inflater, boolean firstHeader) {
        View header = inflater.inflate(R.layout.public_groups_header_row, null);
	    TextView headerText = (TextView) header.findViewById(R.id.pg_header_text);
        TextView seeAllBtn = (TextView) header.findViewById(R.id.seeAll);
        headerText.setText(AppUtils.translate(activity, "pub_group_filter_" + type.getCode()));
        if (type.getCode() != PublicGroup.ListType.GROUPS_I_MANAGE.getCode() && type.getCode() != PublicGroup.ListType.GROUPS_I_PARTICIPATE_IN.getCode()) {
            seeAllBtn.setText(AppUtils.translate(activity, "pgr_see_all"));
        } else {
            seeAllBtn.setVisibility(View.GONE);
        }
        AppUtils.enableTouchFade(seeAllBtn);

        seeAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PublicGroupsFragment groups = new PublicGroupsFragment();
                Bundle bundle = new Bundle();
                // This uses displayedCategory as it stands when the button is tapped. showCategory
                // is the only place that sets it.
                bundle.putInt("category", displayedCategory.getCategoryType());
                bundle.putInt("filter", type.getCode());
                groups.setArguments(bundle);
                ((BaseFragment) getParentFragment()).addChildFragment(groups, R.anim.slide_in_from_right, R.id.mainLayout);
            }
        });

        return header;
    }

    public View createGroupRow(final PublicGroup group, final PublicGroup.ListType listType, final LayoutInflater inflater, boolean lastItem) {
        final View groupRow = inflater.inflate(R.layout.public_groups_sticky_row, null);
        // The chat id is stored as the row's tag so that updateChatBadge and refreshChatBadges can
        // find the row with findViewWithTag. Two rows with the same chat id would resolve to the
        // first one.
        groupRow.setTag(group.getChatId());
        ImageView groupImage = (ImageView) groupRow.findViewById(R.id.groupImage);
        TextView groupName = (TextView) groupRow.findViewById(R.id.groupName);
        ImageView privacyImage = (ImageView) groupRow.findViewById(R.id.statusImage);
        TextView groupDetailsText = (TextView) groupRow.findViewById(R.id.groupDetailsText);
        final TextView actionButton = (TextView) groupRow.findViewById(R.id.public_group_join);
        View lastItemLine = groupRow.findViewById(R.id.pg_seperator);
	    RelativeLayout chatNumWrap = (RelativeLayout)groupRow.findViewById(R.id.chatNumWrap);
	    TextView chatSessionsNum = (TextView)groupRow.findViewById(R.id.chatSessionsNum);
	    TextView groupManagerName = (TextView)groupRow.findViewById(R.id.groupDetailsName);
	    ImageView chatBubble = (ImageView)groupRow.findViewById(R.id.chatNumImg);

        if (lastItem) {
            lastItemLine.setVisibility(View.GONE);
        }
        // The manage and participate lists always show the unread badge instead of the action
        // button. A count of 1000 or more is shown as "1k+".
        if (listType.getCode() == PublicGroup.ListType.GROUPS_I_PARTICIPATE_IN.getCode() || listType.getCode() == PublicGroup.ListType.GROUPS_I_MANAGE.getCode()){
            actionButton.setVisibility(View.GONE);
	        chatNumWrap.setVisibility(View.VISIBLE);
	        if (GlobalData.getInstance().getChatBoard() != null) {
		        ChatBoardItem item = GlobalData.getInstance().getChatBoard().findItem(group.getChatId());
		        if (item != null) {
			        if (item.getNewMessagesCounter() != 0) {
				        if (item.getNewMessagesCounter() < 1000) {
					        chatSessionsNum.setText(item.getNewMessagesCounter() + "");
				        } else {
					        chatSessionsNum.setText("1k+");
				        }
				        updateBadgeMargin(item.getNewMessagesCounter(),chatSessionsNum);
				        chatBubble.setImageResource(R.drawable.icon_bubble_big_on);
			        } else {
				        chatSessionsNum.setText("");
				        chatBubble.setImageResource(R.drawable.icon_bubble_big_off);
			        }
		        }
	        }
        }

	    WPRFetisher groupManager = null;
	    // The loop does not stop at the first match, so if several owners match, the last one
	    // wins. If none matches, the owner name and member count stay unset.
	    for (WPRFetisher manager : groupOwners) {
		    if (manager.getUserId().equals(group.getOwnerId())) {
			    groupManager = manager;
		    }
	    }

        final int imageSize = AppUtils.dpToPx(43, getContext());
        String imageUrl = AppUtils.prefixWithMediaUrl(group.getImageUrl());
        loadGroupImage(getContext(), imageUrl, groupImage, imageSize, null, true);

        groupName.setText(group.getName());
	    if (groupManager != null) {
		    groupManagerName.setText(AppUtils.translate(inflater.getContext(), "pgr_by").replace("<$group_manager_name$>",groupManager.getUsername()));
		    // The member count text appears only when there are 2 or more members.
		    if (group.getMembersCount() > 1){
			    groupDetailsText.setText(getString(R.string.interpunkt)+" "+ AppUtils.translate(inflater.getContext(),"pgr_users").replace("<$x$>",group.getMembersCount()+""));
		    }
	    }

        // The privacy icon is shown as locked for non-members of a private group. It is shown as
        // open for members who do not own a private group, and is hidden otherwise.
        if (!group.isMember() && group.isPrivate()) {
            privacyImage.setImageResource(R.drawable.locked_group);
        } else if (!group.getOwnerId().equals(GlobalData.getGlobal().getMySelf().getUserId()) && group.isMember() && group.isPrivate()) {
            privacyImage.setImageResource(R.drawable.opened_group);
        } else {
            privacyImage.setVisibility(View.GONE);
        }
        // The order matters: a private non-member always gets the request label, even when a
        // request has already been sent.
        if (group.isPrivate() && !group.isMember()) {
            actionButton.setText(AppUtils.translate(inflater.getContext(), "request_join").toUpperCase());
        } else if (group.isRequestedToJoin()) {
            actionButton.setText(AppUtils.translate(inflater.getContext(), "request_sent").toUpperCase());
            AppUtils.setAlphaCompat(actionButton, 0.5f);
        } else if (group.isMember()) {
            actionButton.setVisibility(View.GONE);
	        chatNumWrap.setVisibility(View.VISIBLE);
            if (GlobalData.getInstance().getChatBoard() != null) {
                ChatBoardItem item = GlobalData.getInstance().getChatBoard().findItem(group.getChatId());
                if (item != null) {
                    if (item.getNewMessagesCounter() != 0) {
                        if (item.getNewMessagesCounter() < 1000) {
                            chatSessionsNum.setText(item.getNewMessagesCounter() + "");
                        } else {
                            chatSessionsNum.setText("1k+");
                        }
                        updateBadgeMargin(item.getNewMessagesCounter(),chatSessionsNum);
                        chatBubble.setImageResource(R.drawable.icon_bubble_big_on);
                    } else {
                        chatSessionsNum.setText("");
                        chatBubble.setImageResource(R.drawable.icon_bubble_big_off);
                    }
                }
            }
        } else {
            actionButton.setText(AppUtils.translate(inflater.getContext(), "join").toUpperCase());
        }
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action is chosen by comparing the button's shown text with the translated
                // labels. Changing a label's translation or letter case changes which branch runs.
                if (actionButton.getText().equals(AppUtils.translate(inflater.getContext(), "join").toUpperCase())) {
                    //join
                    // After a successful join, the group is marked as joined locally, the board is
                    // reloaded, and this chat's messages are synced; only then does the chat open.
                    // Failures after the join step show the network error popup.
                    ApiClient.getInstance().joinChat(activity, group.getChatId(), GlobalData.getGlobal().getMySelf().getUserId(), new ApiClient.BoardItemCallback() {
                        @Override
                        public void onResult(ChatBoardItem chatBoardItem) {
                            markGroupJoined(group);
                            activity.sendMembershipLine(ChatMessage.MessageType.MEMBER_JOINED, group.getChatId());
                            ApiClient.getInstance().loadChatBoard(activity, new ApiClient.BoardLoadedCallback() {
                                @Override
                                public void onComplete() {
                                    ApiClient.getInstance().syncChatMessages(activity, group.getChatId(), new ApiClient.ChatSyncCallback() {
                                        @Override
                                        public void onSuccess() {
                                            openGroupChat(group);
                                        }

                                        @Override
                                        public void onError(int errorCode) {
                                            activity.showNetworkErrorPopup();
                                        }
                                    });
                                }

                                @Override
                                public void onError(int errorCode) {
                                    activity.showNetworkErrorPopup();
                                }
                            }, new ApiClient.BoardLoadCallback() {
                                @Override
                                public void onError(int errorCode) {
                                    activity.showNetworkErrorPopup();
                                }
                            }
                            );
                        }

                        @Override
                        public void onError(int errorCode) {
                            activity.showNetworkErrorPopup();
                        }
                    });
                } else if (actionButton.getText().equals(AppUtils.translate(inflater.getContext(), "request_join").toUpperCase())) {
                    if (GlobalData.getInstance().getMySelf() != null && !GlobalData.getInstance().getMySelf().isAnonymous()) {
                        if (!group.isRequestedToJoin()) {
                            // The request flag is set before the call so that repeated taps do not
                            // send the request twice. It is reset when the call fails.
                            group.setRequestedToJoin(true);
                            ApiClient.getInstance().requestJoinGroup(activity, group.getGroupId(), new ApiClient.ActionCallback() {
                                @Override
                                public void onComplete() {
                                    actionButton.setText(AppUtils.translate(inflater.getContext(), "request_sent").toUpperCase());
                                    activity.showTextOverlay(AppUtils.translate(activity,"request_sent_popup"), AppUtils.translate(activity, "ok"), null, true, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            activity.hideOverlay(true);
                                        }
                                    });
                                }

                                @Override
                                public void onError(int errorCode) {
                                    group.setRequestedToJoin(false);
                                    activity.showNetworkErrorPopup();
                                }
                            });
                        } else {
                            activity.showTextOverlay(AppUtils.translate(activity,"request_sent_popup"), AppUtils.translate(activity, "ok"), null, true, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.hideOverlay(true);
                                }
                            });
                        }
                    } else {
                        activity.showAnonymousPopup();
                    }
                }
            }
        });

        groupRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Members and owners go straight to the chat; everyone else sees the details
                // screen.
                if (group.isMember() || group.getOwnerId().equals(GlobalData.getGlobal().getMySelf().getUserId())) {
                    ChatFragment chat = new ChatFragment();
                    Bundle args = new Bundle();
                    args.putString("group_chat_id", group.getChatId());
                    args.putBoolean("isPublicGroup", true);
                    args.putParcelable("publicGroup", group);
                    chat.setArguments(args);
                    ((BaseFragment) getParentFragment()).addChildFragment(chat, R.anim.slide_in_from_right, R.id.mainLayout);
                } else {
                    PublicGroupDetailsFragment detailsFragment = new PublicGroupDetailsFragment();
                    Bundle args = new Bundle();
                    args.putString("publicGroupId", group.getGroupId());
                    for (WPRFetisher owner : groupOwners) {
                        if (owner.getUserId().equals(group.getOwnerId())) {
                            args.putParcelable("owner", owner);
                        }
                    }
                    detailsFragment.setArguments(args);

                    if (getParentFragment() != null && getParentFragment() instanceof MainPageFragment) {
                        ((BaseFragment) getParentFragment()).addChildFragment(detailsFragment, R.anim.slide_in_from_bottom, R.id.mainLayout);
                    } else {
                        // Without a "fromDetails" argument, the details screen is hosted by the
                        // MainPageFragment found by tag. When the arguments are null or
                        // "fromDetails" is present, this fragment hosts it in its own root.
                        if (getArguments() != null && !getArguments().containsKey("fromDetails")) {
                            MainPageFragment fragment = (MainPageFragment) activity.getSupportFragmentManager().findFragmentByTag(MainPageFragment.class.getName());
                            fragment.addChildFragment(detailsFragment, R.anim.slide_in_from_bottom, R.id.mainLayout);
                        } else {
                            addChildFragment(detailsFragment, R.anim.slide_in_from_bottom, R.id.activity_root);
                        }
                    }
                }
            }
        });
        return groupRow;
    }

	private void updateBadgeMargin(int numberOfMessages, TextView textView) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textView.getLayoutParams();
		int marginxdpi = badgeMarginDefault;

		// The left margin shrinks as the digit count grows, keeping the text centred in the
		// bubble. 1 to 9 gives 11 dp, 10 to 99 gives 7 dp, and 100 or more gives 3 dp.
		if (numberOfMessages > 9 && numberOfMessages < 100) {
			marginxdpi = badgeMarginTwoDigits;
		} else if (numberOfMessages > 99) {
			marginxdpi = badgeMarginThreeDigits;
		}
		lp.leftMargin = AppUtils.dpToPx(marginxdpi,getContext());
	}

	private void markGroupJoined(PublicGroup group) {
        group.setMember(true);
        // The local copy is updated at once, without waiting for a reload. The user's avatar is
        // added only while fewer than 4 member images are held.
        group.setMembersCount(group.getMembersCount() + 1);
        if (group.getMembersPics().size() < 4) {
            group.getMembersPics().add(GlobalData.getGlobal().getMySelf().getDisplayProfilePicture(false));
        }
    }

    private void openGroupChat(PublicGroup group) {
        ChatFragment chatFragment;
        // A chat opens only if this fragment does not already hold one as a child, which stops a
        // second chat from opening after repeated joins.
        if (getChildFragmentManager().findFragmentByTag(ChatFragment.class.getName()) == null) {
            // open public group chat
            chatFragment = new ChatFragment();
            Bundle args = new Bundle();
            args.putString("group_chat_id", group.getChatId());
            args.putBoolean("isPublicGroup", true);
            args.putParcelable("publicGroup",group);
            chatFragment.setArguments(args);
            if (getParentFragment() != null && getParentFragment() instanceof MainPageFragment) {
                ((BaseFragment) getParentFragment()).addChildFragment(chatFragment, R.anim.slide_in_from_right, R.id.mainLayout);
            } else {
                if (getArguments() != null && !getArguments().containsKey("fromDetails")) {
                    MainPageFragment fragment = (MainPageFragment) activity.getSupportFragmentManager().findFragmentByTag(MainPageFragment.class.getName());
                    fragment.addChildFragment(chatFragment, R.anim.slide_in_from_right, R.id.mainLayout);
                } else {
                    addChildFragment(chatFragment, R.anim.slide_in_from_right, R.id.activity_root);
                }
            }
        }
    }

    @Override
    public void showPopup() {

    }

    @Override
    public void dismissPopup() {

    }

    @Override
    public boolean canOpen(Class klass) {
        // This handles back navigation in order: search results, then recommendations, then
        // details, then chat, then the see-all list. It returns true when one of them was closed.
        if (removeChildFragmentByClass(GroupSearchTabsFragment.class, 0)) {
            return true;
        } else if (getChildFragmentManager().findFragmentByTag(GroupRecommendationsFragment.class.getName()) != null) {
            // handling group suggestions
            hideSearch();
            return true;
        } else if (getChildFragmentManager().findFragmentByTag(PublicGroupDetailsFragment.class.getName()) != null) {
            PublicGroupDetailsFragment detailsFragment = (PublicGroupDetailsFragment) getChildFragmentManager().findFragmentByTag(PublicGroupDetailsFragment.class.getName());
            // The details screen is removed only when it has nothing of its own left to close.
            if (!detailsFragment.canOpen(null)) {
                FragmentTransaction transaction2 = getChildFragmentManager().beginTransaction();
                transaction2.setCustomAnimations(0,R.anim.slide_out_to_bottom);
                transaction2.remove(detailsFragment);
                transaction2.commitAllowingStateLoss();
            }
            return true;
        } else {
            boolean removed;
            // Handling group chat or search result details.
            removed = removeChildFragmentByClass(ChatFragment.class, R.anim.slide_out_to_right);
            if (removed)
                return true;
            removed = removeChildFragmentByClass(PublicGroupsFragment.class, R.anim.slide_out_to_right);
            return removed;
        }
    }

    @Override
    public void onResult(Intent data) {

    }

    public void refreshGroups() {
        loadGroups(activity.getLayoutInflater());
    }

    public void setupFooterAnimation() {
        observeKeyboard(new BaseFragment.KeyboardStateListener() {
            @Override
            public void onKeyboardStateChanged(boolean open) {
                if (open) {
                    // The dark overlay fades in over 400 ms while the keyboard is open, and the
                    // activity footer is hidden at the start of the fade.
                    AlphaAnimation animation = new AlphaAnimation(0f, 1f);
                    animation.setDuration(400);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            darkOverlay.setVisibility(View.VISIBLE);
                            activity.findViewById(R.id.footer).setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    darkOverlay.setAnimation(animation);
                } else {
                    AlphaAnimation animation = new AlphaAnimation(1f, 0f);
                    animation.setDuration(400);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            if (activity.findViewById(R.id.footer) != null) {
                                activity.findViewById(R.id.footer).setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            darkOverlay.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    darkOverlay.setAnimation(animation);
                }
            }
        });
    }

    private void loadGroupImage(final Context context, final String url, final ImageView groupImg, final int size, final View spinner, final boolean isMasked) {
        // The URL is kept as a tag so that a late reply for a reused ImageView, now showing
        // another URL, is dropped.
        groupImg.setTag(url);
        VolleySingleton.getInstance(activity).getImageLoader().get(url, new ImageLoader.ImageListener() {

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (groupImg.getTag().equals(url)) {


                    if (response.getBitmap() == null) {
                        if (spinner != null) {
                            spinner.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // success
                        if (isMasked) {
                            ImageUtils.setMaskedImage(context, groupImg, response.getBitmap(), R.drawable.mask_android, size);
                            if (spinner != null) {
                                spinner.setVisibility(View.GONE);
                            }
                        } else {
                            groupImg.setImageBitmap(response.getBitmap());
                            if (spinner != null) {
                                spinner.setVisibility(View.GONE);
                            }
                        }

                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (groupImg.getTag().equals(url)) {

                    if (isMasked) {
                        // A failed load shows a placeholder avatar in the same mask. This happens
                        // only in masked mode.
                        Bitmap bmp = ImageUtils.createMaskedBitmap(context, AppUtils.getSmallAvatar(AppUtils.getAppContext(), size, 0x1), R.drawable.mask_android, AppUtils.getViewWidth(groupImg));
                        groupImg.setImageBitmap(bmp);
                    }
                    if (spinner != null) {
                        spinner.setVisibility(View.GONE);
                    }


                }
            }
        }, size, size);
    }

    private void openCreateGroup() {
        Bundle args = new Bundle();
        args.putParcelableArrayList("categories", categories);
        CreatePublicGroupFragment2 createGroupFragment = new CreatePublicGroupFragment2();
        createGroupFragment.setArguments(args);
        // Creating a group needs a known user whose status is not FREE. Anyone else is shown the
        // popup instead.
        if (GlobalData.getInstance().getMySelf() != null && GlobalData.getInstance().getMySelf().getDekadomStatus() != WPRFetisher.DekadomStatus.FREE) {
            if (getParentFragment()!= null && getParentFragment() instanceof MainPageFragment) {
                ((BaseFragment) getParentFragment()).addChildFragment(createGroupFragment, R.anim.slide_in_from_right, R.id.mainLayout);
            } else {
                addChildFragment(createGroupFragment, R.anim.slide_in_from_bottom,R.id.activity_root);
            }
        } else {
            activity.showDekadomPopup(141);
        }
    }


    public void hideSearch() {
        searchIcon.setVisibility(View.VISIBLE);
        filterGroupsText.setVisibility(View.VISIBLE);
        createGroupButton.setVisibility(View.VISIBLE);
        searchEditText.setVisibility(View.GONE);
        searchBackButton.setVisibility(View.GONE);
        // The banner is shown again only if a search child was actually removed, which matches the
        // hideBanner call made when search opened.
        if (removeChildFragmentByClass(GroupRecommendationsFragment.class, R.anim.slide_out_to_bottom)) {
	        AdManager.getInstance().showBannerIn(LorrinoAnalytics.getInstance().getDefaultAdvertiser(this), (ViewGroup) activity.findViewById(R.id.adViewInnerFragmentWrapper));
        }
        if (removeChildFragmentByClass(GroupSearchTabsFragment.class, R.anim.slide_out_to_bottom)) {
	        AdManager.getInstance().showBannerIn(LorrinoAnalytics.getInstance().getDefaultAdvertiser(this), (ViewGroup) activity.findViewById(R.id.adViewInnerFragmentWrapper));
        }
        searchEditText.setText("");
        AppUtils.hideKeyboard(searchEditText);

        mainScroll.setScrollingEnabled(true);
    }

    private void performSearch(final String searchString) {
        // A search runs only with 3 or more characters, the same limit at which the text watcher
        // clears results. The first search adds the results fragment, and later ones reuse it.
        if (searchString.toString().length() > 2) {
            GroupSearchTabsFragment searchFragment = (GroupSearchTabsFragment) getChildFragmentManager().findFragmentByTag(GroupSearchTabsFragment.class.getName());
            if (searchFragment == null) {
                searchFragment = new GroupSearchTabsFragment();
                Bundle args = new Bundle();
                args.putString("initialSearch", searchString);
                searchFragment.setArguments(args);
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.setCustomAnimations(0, 0);
                transaction.add(R.id.searchSgContainer, searchFragment, searchFragment.getClass().getName());
                transaction.commitAllowingStateLoss();
            } else {
                searchFragment.setSearchQuery(searchString);
            }
        }
    }

    private void addSearchWatcher() {
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // dismiss search if characters count is less than 3
                if (searchEditText.getText().length() < 3) {
                    GroupSearchTabsFragment searchFragment = (GroupSearchTabsFragment) getChildFragmentManager().findFragmentByTag(GroupSearchTabsFragment.class.getName());
                    if (searchFragment != null) {
                        searchFragment.clearSearchQuery();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        searchEditText.addTextChangedListener(textWatcher);
    }

    public void setSearchQuery(String searchQuery) {
        searchEditText.setText(searchQuery);
        performSearch(searchQuery);
    }

    public void openSearchResults(String searchTerm) {
        PublicGroupsFragment searchResultsFragment = new PublicGroupsFragment();
        Bundle args = new Bundle();
        args.putString("searchTerm", searchTerm);
        searchResultsFragment.setArguments(args);
	    if (getParentFragment() != null && getParentFragment() instanceof MainPageFragment) {
		    ((MainPageFragment) getParentFragment()).showBackHeader();
	    }
        addChildFragment(searchResultsFragment, R.anim.slide_in_from_right, R.id.activity_root);
    }

    public void showCategory(PublicGroupCategory category) {
	    topFrame.setVisibility(View.VISIBLE);
	    topFrame.bringToFront();

        displayedCategory = category;
        // 999 uses the user's cover image, and other categories use the "wall" image for their
        // type, built from the configured base.
        if (category.getCategoryType() == 999) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(GlobalData.getInstance().getMySelf().getDisplayPicture(false), chosenCategoryImage);
        } else {
            String imageUrl = ConfigManager.getInstance().getConfig().getEndpoint("PUBLICGROUPSIMAGES");
	        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(AppUtils.prefixWithMediaUrl(imageUrl + "/wall/cat_" + category.getCategoryType() + ".png"), chosenCategoryImage);
        }
        chosenCategoryName.setText(AppUtils.translate(activity, "pub_group_" + category.getCategoryType()));
    }

	public void setupCategoryList(final PublicGroupCategory displayedCategory, ArrayList<PublicGroupCategory> categories, final LayoutInflater inflater) {

		// The adapter is given the categories field, not the method's parameter, so the field must
		// be set first.
		categoriesAdapter = new PublicGroupsAdapter(displayedCategory, PublicGroupsFragment2.this.categories, activity.getLayoutInflater(), new PublicGroupsAdapter.OnCategoryClickListener() {
			@Override
			public void onCategoryClick(final PublicGroupCategory clickedCategory, final View clickedView, final int position) {
				// Taps are ignored while a swap animation is running or when the tapped category
				// is already shown. The flag is cleared only once the fill animation is posted to
				// start.
				if (categoryAnimating || loadedCategory.getCategoryType() == clickedCategory.getCategoryType()) { return; }
				categoryAnimating = true;
				final View rectangleWrap = inflater.inflate(R.layout.rectangle_wrap, null);
				final ImageView rectangleCategory = (ImageView) rectangleWrap.findViewById(R.id.rectangleCategory);
				rootLayout.addView(rectangleWrap);
				// The floating copy of the tapped tile is placed at the tile's on-screen position,
				// measured below the status bar, so that it starts over the tile.
				final int[] offsets = getLocationOnScreenOffset(clickedView);
				RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) rectangleWrap.getLayoutParams();
				l.topMargin = offsets[1];
				// The extra 9 dp shifts the copy to line up with the tile's image. The copy is
				// sized 82 x 100 dp; the animations below use the same numbers.
				l.leftMargin = offsets[0] + AppUtils.dpToPx(9, inflater.getContext());
				rectangleWrap.setLayoutParams(l);
				RelativeLayout.LayoutParams rectangleLayout = (RelativeLayout.LayoutParams) rectangleCategory.getLayoutParams();
				rectangleLayout.height = AppUtils.dpToPx(100, inflater.getContext());
				rectangleLayout.width = AppUtils.dpToPx(82, inflater.getContext());
				rectangleCategory.setLayoutParams(rectangleLayout);
				if (clickedCategory.getCategoryType() == 999) {
					com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(GlobalData.getInstance().getMySelf().getDisplayProfilePicture(false), rectangleCategory);
				} else {
					String smallImageUrl = ImageUtils.getResizedImageUrl(AppUtils.prefixWithMediaUrl(ConfigManager.getInstance().getConfig().getEndpoint("PUBLICGROUPSIMAGES") + "/hex/cat_" + clickedCategory.getCategoryType() + ".png"), AppUtils.dpToPx(82, getContext()), 0, AppTypes.MaskType.NO_MASK, 0, 60, "jpg");
					com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(smallImageUrl, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String s, View view) {

						}

						@Override
						public void onLoadingFailed(String s, View view, FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String s, View view, Bitmap loadedImage) {
							rectangleCategory.setImageBitmap(loadedImage);
						}

						@Override
						public void onLoadingCancelled(String s, View view) {

						}
					});
				}

				rectangleWrap.setVisibility(View.VISIBLE);
				// This snapshot is taken before loadedCategory is changed in place below. Without
				// it, the re-insert step would see the new category instead of the one being left.
				final PublicGroupCategory previousCategory = new PublicGroupCategory(loadedCategory.getCategoryType(), loadedCategory.getGroupsCount());
				animateCategorySelection(offsets, rectangleWrap, position, clickedCategory, previousCategory, inflater,clickedView);
				// loadedCategory is the same object handed to the adapter and to showCategory. It
				// is changed in place here, not replaced, so those holders see the new type as
				// well.
				loadedCategory.setCategoryType(clickedCategory.getCategoryType());
				loadedCategory.setGroupsCount(clickedCategory.getGroupsCount());
			}

		});
		categoriesAdapter.setHasStableIds(true);
		categoriesRecycler.setAdapter(categoriesAdapter);
		categoriesRecycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
		((SimpleItemAnimator) categoriesRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
	}

	public int[] getLocationOnScreenOffset(View anchorView) {
		int[] location = new int[2];
		anchorView.getLocationOnScreen(location);
		// The status bar height is taken as the screen height minus the height of root_view. This
		// assumes root_view fills everything below the status bar.
		int statusBarHeight = AppUtils.getScreenSize(activity).y - AppUtils.getViewHeight(activity.findViewById(R.id.root_view));
		location[1] -= statusBarHeight;
		return location;
	}

	private ArrayList<PublicGroupCategory> categories = new ArrayList<>();
	private boolean skipNextCategoryInsert = false;
	public void animateCategorySelection(int [] offsets, final View rectangleWrap, final int position, final PublicGroupCategory newCategory, final PublicGroupCategory previousCategory, final LayoutInflater inflater, final View clickedView) {
		final int [] targetOffsets = getLocationOnScreenOffset(chosenCategoryImage);
		// The target x centres an 82 dp wide tile on the screen. For example, a 1080 px screen
		// with 82 dp = 246 px gives 540 - 123 = 417.
		targetOffsets[0] = (AppUtils.getScreenSize(activity).x/2) - (AppUtils.dpToPx(82, activity)/2);
		float movX = targetOffsets[0] - offsets[0];
		float movY = targetOffsets[1] - offsets[1];
		TranslateAnimation translateAnimation = new TranslateAnimation(0, movX, 0, movY);
		translateAnimation.setDuration(70);
		translateAnimation.setFillAfter(false);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The tapped category leaves the horizontal list as the flight begins. A 999 tile
				// is never removed from the list.
				if (newCategory.getCategoryType() != 999) {
					categoriesAdapter.removeCategoryAt(position);
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				RelativeLayout.LayoutParams rectL = (RelativeLayout.LayoutParams) rectangleWrap.getLayoutParams();
				rectL.topMargin = 0;
				rectL.leftMargin = targetOffsets[0];
				rectangleWrap.setLayoutParams(rectL);
				// The copy is detached from rootLayout now and added to chosenCategory a few
				// frames later, after its params have been reset to the target position.
				rootLayout.removeView(rectangleWrap);

				// The scale factor is the screen width divided by the tile width, so the 82 dp
				// tile grows to fill the full width, pivoting on its centre. For example, 1080 /
				// 246 gives about 4.39.
				ScaleAnimation fillAnimation = new ScaleAnimation(1, ((float) AppUtils.getScreenSize(activity).x/ AppUtils.dpToPx(82, activity)), 1, ((float) AppUtils.getScreenSize(activity).x) / AppUtils.dpToPx(82, activity), AppUtils.dpToPx(82, activity)/2, AppUtils.dpToPx(100, activity)/2);
				fillAnimation.setDuration(70);
				fillAnimation.setFillAfter(true);
				fillAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						chosenCategoryName.setText(AppUtils.translate(activity, "pub_group_" + newCategory.getCategoryType()));
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// loadedCategory already holds the new type at this point, because it was
						// changed in place when the tile was tapped.
						if (loadedCategory.getCategoryType() == 999) {
							com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(GlobalData.getInstance().getMySelf().getDisplayPicture(false), chosenCategoryImage);
						} else {
							com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(AppUtils.prefixWithMediaUrl(ConfigManager.getInstance().getConfig().getEndpoint("PUBLICGROUPSIMAGES") + "/wall/cat_" + loadedCategory.getCategoryType() + ".png"), chosenCategoryImage);
						}
						rectangleWrap.clearAnimation();
						// The copy is removed 5 ms after its animation is cleared, so the new
						// header image is drawn before the copy goes away.
						rectangleWrap.postDelayed(new Runnable() {
							@Override
							public void run() {
								chosenCategory.removeView(rectangleWrap);
							}
						},5);

						// re-insert the previously selected category once the above animation has passed.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {

								// This check runs 150 ms after the fill animation ends, so that
								// the list has settled before the previous category is put back.
								// skipNextCategoryInsert is set only when the home load showed a
								// category other than 999; it is cleared below, so the first
								// switch after such a load skips the re-insert and every later
								// switch runs it.
								if (!skipNextCategoryInsert) {
									// We only have to insert here if it is not loaded in the home groups. we check if the category was previously loaded here.
									boolean categoryPreviouslyLoaded = false;
									// A category already in the list is never added twice. The
									// loop compares by type only, not by instance.
									for (int i = 0; i < categories.size(); i++) {
										if (categories.get(i).getCategoryType() == previousCategory.getCategoryType()) {
											categoryPreviouslyLoaded = true;
										}
									}
									if (!categoryPreviouslyLoaded) {
										// When neither the outgoing nor the incoming category is
										// 999, the previous one goes to the end of the list. When
										// only the incoming one is 999, it goes to index 1, right
										// after the entry at index 0.
										if (previousCategory.getCategoryType() != 999 && loadedCategory.getCategoryType() != 999) {
											// Only insert regular categories at the end of the list. we don't insert "my groups" here.
											PublicGroupCategory category = new PublicGroupCategory(0,0);
											category.setCategoryType(previousCategory.getCategoryType());
											category.setGroupsCount(previousCategory.getGroupsCount());
											categories.add(category);

											// The range starts at the newly appended index and
											// spans the whole item count, so it covers the new
											// item and runs past the end of the list.
											categoriesAdapter.notifyItemRangeChanged(categories.size()-1, categoriesAdapter.getItemCount());
										} else if (previousCategory.getCategoryType() !=999) {
											// insert a regular category item right after the "my groups" default category
											PublicGroupCategory category = new PublicGroupCategory(0,0);
											category.setCategoryType(previousCategory.getCategoryType());
											category.setGroupsCount(previousCategory.getGroupsCount());
											categories.add(1,category);

											categoriesAdapter.notifyItemInserted(1);
											// The whole range is rebound because inserting at
											// index 1 shifts every later position by one.
											categoriesAdapter.notifyItemRangeChanged(0, categoriesAdapter.getItemCount());
											new Handler().postDelayed(new Runnable() {
												@Override
												public void run() {
												}
											},150);
										}
									}
								}
								// This flag is cleared on every pass, so the skip it causes
								// applies to one category switch only.
								skipNextCategoryInsert = false;
								// Groups for the new category load only after the swap animation
								// and the re-insert step are done. A new network load starts here
								// each time a category is picked.
								loadGroupsForCategory(newCategory, inflater);
							}
						},150);

					}
					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});

				// The two 5 ms posts let chosenCategory lay out the newly added view before the
				// scale starts. Starting the scale on a view that has not been laid out yet would
				// use wrong bounds.
				rectangleWrap.postDelayed(new Runnable() {
					@Override
					public void run() {
						chosenCategory.addView(rectangleWrap);
						rectangleWrap.postDelayed(new Runnable() {
							@Override
							public void run() {
								rectangleWrap.startAnimation(fillAnimation);
								categoryAnimating = false;
							}
						},5);
					}
				},5);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		rectangleWrap.startAnimation(translateAnimation);

	}

	private void loadGroupsForCategory(final PublicGroupCategory category, final LayoutInflater inflater) {
		if (category.getCategoryType() == 999) {
			ApiClient.getInstance().loadManagedGroups(activity, new ApiClient.ManagedGroupsCallback() {
				@Override
				public void onManagedGroupsLoaded(ArrayList<PublicGroup> myGroups, ArrayList<PublicGroup> myPublicGroups, ArrayList<WPRFetisher> owners) {
					groupList.removeAllViews();
					groupOwners.clear();
					groupOwners = owners;
					addGroupSections(myGroups, myPublicGroups, null, null, true, inflater);
				}

				@Override
				public void onError(int errorCode) {

				}
			});
		} else {
			ApiClient.getInstance().loadCategoryGroups(activity, category.getCategoryType(), new ApiClient.CategoryGroupsCallback() {
				@Override
				public void onCategoryGroupsLoaded(PublicGroupCategory displayedCategory, ArrayList<PublicGroup> ownedGroups, ArrayList<PublicGroup> recentGroups, ArrayList<PublicGroup> suggestedGroups, ArrayList<PublicGroup> popularGroups, ArrayList<WPRFetisher> owners) {
					groupList.removeAllViews();
					groupOwners.clear();
					groupOwners = owners;
					addGroupSections(ownedGroups, recentGroups, suggestedGroups, popularGroups, false, inflater);
				}

				@Override
				public void onError(int errorCode) {
				}
			});
		}
	}

	public void refreshCurrentCategory() {
		// Item 0 is rebound so that its count can update, and the current category is then
		// reloaded.
		categoriesAdapter.notifyItemChanged(0);
		loadGroupsForCategory(loadedCategory,layoutInflater);
	}

	public boolean popSearchResults() {
		return removeChildFragmentByClass(PublicGroupsFragment.class,0);
	}

	public void updateChatBadge(ChatMessage m) {
		// The row is found through the chat id tag set in createGroupRow. If no row matches, only
		// the category list is refreshed.
		View row = rootView.findViewWithTag(m.getChatId());
		if (row != null) {
			TextView chatBadge = (TextView) row.findViewById(R.id.chatSessionsNum);
			ImageView chatBubble = (ImageView) row.findViewById(R.id.chatNumImg);
			if (chatBadge != null) {
				if (GlobalData.getGlobal().getChatBoard() != null && GlobalData.getGlobal().getChatBoard().findItem(m.getChatId()) != null) {
					if (GlobalData.getGlobal().getChatBoard().findItem(m.getChatId()).getNewMessagesCounter() < 1000) {
						chatBadge.setText(GlobalData.getGlobal().getChatBoard().findItem(m.getChatId()).getNewMessagesCounter() + "");
					} else {
						chatBadge.setText("1k+");
					}
					updateBadgeMargin(GlobalData.getGlobal().getChatBoard().findItem(m.getChatId()).getNewMessagesCounter(),chatBadge);
				}
				if (chatBubble != null) {
					chatBubble.setImageResource(R.drawable.icon_bubble_big_on);
					pulseView(chatBubble);
				}
			}
		}
		if (categoriesAdapter != null) {
			categoriesAdapter.notifyItemChanged(0);
		}
	}

	private void pulseView(View v) {
		// The view grows to 105% and then shrinks back, 200 ms each, around its centre. The shrink
		// starts after the grow has finished.
		ScaleAnimation grow = new ScaleAnimation(1,1.05f,1,1.05f,AppUtils.getViewWidth(v)/2, AppUtils.getViewHeight(v)/2);
		grow.setDuration(200);
		grow.setFillAfter(true);
		ScaleAnimation shrink = new ScaleAnimation(1.05f,1,1.05f,1,AppUtils.getViewWidth(v)/2, AppUtils.getViewHeight(v)/2);
		shrink.setDuration(200);
		shrink.setFillAfter(true);
		shrink.setStartOffset(200);
		AnimationSet scaleDown = new AnimationSet(true);
		scaleDown.addAnimation(grow);
		scaleDown.addAnimation(shrink);
		v.startAnimation(scaleDown);
	}

	@Override
	public void notifyChildFragments() {
		super.notifyChildFragments();
		refreshChatBadges();
	}

	public void refreshChatBadges() {
		ChatBoard b = GlobalData.getInstance().getChatBoard();
		if (b != null && b.getItems() != null) {
			for (ChatBoardItem item : b.getItems()) {
				// Only board items that belong to a public group are matched to rows.
				if (item.getPublicGroupId() != null && !item.getPublicGroupId().isEmpty()) {
					View row = rootView.findViewWithTag(item.getChatId());
					if (row != null) {
						TextView chatBadge = (TextView) row.findViewById(R.id.chatSessionsNum);
						ImageView chatBubble = (ImageView) row.findViewById(R.id.chatNumImg);
						if (chatBadge != null) {
							if (item.getNewMessagesCounter() < 1000) {
								chatBadge.setText(item.getNewMessagesCounter() + "");
							} else {
								chatBadge.setText("1k+");
							}

							updateBadgeMargin(item.getNewMessagesCounter(), chatBadge);

							// The bubble is turned on when there are unread messages, but is never
							// turned off here.
							if (item.getNewMessagesCounter() > 0) {
								if (chatBubble != null) {
									chatBubble.setImageResource(R.drawable.icon_bubble_big_on);
								}
							}
						}
					}
				}
			}
		}
		if (categoriesAdapter != null) {
			categoriesAdapter.notifyItemChanged(0);
		}
	}
}
