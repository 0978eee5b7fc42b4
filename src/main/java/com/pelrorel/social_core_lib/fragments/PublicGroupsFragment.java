/*
 * Shows a list of public groups fetched from the server for a list type, a category and an
 * optional search term, and lets a signed-in user open, join, leave or ask to join them.
 * onCreateView binds the views and reads saved state and arguments to pick the filter, category,
 * search term and header mode, then calls loadGroups. Each server result rebuilds the tag strip
 * and builds a new adapter, and that adapter's callbacks drive chat opening, membership calls and
 * detail pages. Search panels, detail pages, chats and nested result lists are stacked as child
 * fragments, and canOpen closes them one layer at a time. selectedGroup ties a tapped group to its
 * detail page or chat so that updateGroup can copy edits back into the list.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.adapters.PublicGroupsAdapter2;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.chatutils.PublicGroup;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;

/**
 * Fullscreen overlay fragment for browsing, filtering, and searching
 * public groups. Supports category filters, keyword search, group
 * detail navigation, join/leave actions, and an empty state display.
 */
public class PublicGroupsFragment extends PopupFragment implements View.OnClickListener {

    /**
     * Captured in onCreateView and used by every later callback for inflation, popups, overlays
     * and view lookups outside this fragment.
     */
    private BaseActivity activity;
    private View rootView;

    // ======================== Core Views ========================

    private RecyclerView publicGroupsList;
    /**
     * Replaced on each successful load. The callbacks index into its getVisibleGroups(), so a
     * position refers to the adapter's visible list, not to the groups field.
     */
    private PublicGroupsAdapter2 groupsAdapter;

    // ======================== Header Views ========================

    private RelativeLayout activityRoot;
    private RelativeLayout menuWrap;
    private RelativeLayout backWrap;
    private TextView titleText;
    private ImageView searchIcon;
    private EditText searchEditText;
    private TextView searchBack;
    private RelativeLayout searchContainer;
    private ImageView searchIcon2;

    // ======================== Filter Views ========================

    private RelativeLayout filterButton;
    private TextView filterGroupsText;
    private RelativeLayout subHeader;
    private TextView subTitle;
    private ListView categoriesList;
    private View darkOverlay;

    // ======================== State Display ========================

    private SwipeRefreshLayout refreshLayout;
    private TextView emptyText;
    private WhiplrProgressBar progressBar;

    // ======================== Tag Views ========================

    private HorizontalScrollView tagsScroll;
    private LinearLayout tagsContainer;

    // ======================== Action Views ========================

    private LinearLayout createGroupButton;

    // ======================== State ========================

    ArrayList<PublicGroup> groups = new ArrayList<>();
    ArrayList<PublicGroup> allGroups = new ArrayList<>();
    ArrayList<String> tagNames = new ArrayList<>();
    /**
     * Set when a detail page or chat is opened from this list; updateGroup consumes it and then
     * resets it to null.
     */
    private PublicGroup selectedGroup = null;
    /**
     * Null unless restored or passed in. When it is non-null, each load result writes "#term" into
     * the title.
     */
    private String searchTerm;
    private String defaultGroupTag = "pub_group_5";
    private boolean loading = false;
    private boolean searchOpen = false;
    private boolean filterOpen = false;
    /**
     * List-type code sent with every search. It starts at 1 and is replaced by the ALL code for
     * tag searches, by the "filter" argument, or by setFilter.
     */
    private int groupFilter = 1;
    /**
     * Size of the last non-empty result, or 0 after an empty one; canOpen uses it to rebuild the
     * title when a nested result list closes.
     */
    private int resultCount = 0;

    /**
     * Sent with every search. When a "filter" argument is also given, it picks the title
     * translation key "pub_group_" + category.
     */
    private int category = 0;
    private int filter = PublicGroup.ListType.ALL.getCode();

    private boolean flagUnused = false;

    // ======================== Lifecycle ========================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assumes the host is a BaseActivity; any other host fails this cast.
        activity = (BaseActivity) getActivity();
        AdManager.getInstance().hideBanner();
        rootView = activity.getLayoutInflater().inflate(R.layout.fragment_public_groups, null);

        // Must run first, because every later step in this method uses the view fields it fills.
        bindViews(rootView);
        // Only a MainActivity host has the reside menu, so only then is the overlay root
        // registered with it as an ignored view.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).getResideMenu().addIgnoredView(activityRoot);
        }
        bindClickListeners();
        setupTouchEffects();

        // Consumes every touch on the overlay root so that taps do not reach the views underneath.
        activityRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Restores the term saved under "term" in onSaveInstanceState. Arguments are read
        // afterwards, so a "searchTerm" argument overrides the restored value.
        if (null != savedInstanceState && savedInstanceState.containsKey("term")) {
            searchTerm = savedInstanceState.getString("term");
        }

        // Either argument switches the header from the menu button to a back button.
        if (null != getArguments()) {
            if (getArguments().containsKey("fromDetails") || getArguments().containsKey("searchTerm")) {
                menuWrap.setVisibility(View.GONE);
                backWrap.setVisibility(View.VISIBLE);
            }
            // Tag-search mode asks for all list types, drops the list padding and hides the
            // sub-header.
            if (getArguments().containsKey("searchTerm")) {
                searchTerm = getArguments().getString("searchTerm");
                groupFilter = PublicGroup.ListType.ALL.getCode();
                publicGroupsList.setPadding(0, 0, 0, 0);
                subHeader.setVisibility(View.GONE);
            }
        }

        // A category given without a filter only changes the category sent to the server. With a
        // filter, for example category 3 and filter 2, the title comes from "pub_group_3" and the
        // subtitle is "/" plus the translation of "pub_group_filter_2".
        if (null != getArguments() && getArguments().containsKey("category")) {
            category = getArguments().getInt("category");
            if (getArguments().containsKey("filter")) {
                filter = getArguments().getInt("filter");

                titleText.setText(AppUtils.translate(getContext(), "pub_group_" + category));
                subTitle.setText("/" + AppUtils.translate(getContext(), "pub_group_filter_" + filter));

                // The argument filter replaces any ALL code set for a search-term argument above.
                groupFilter = filter;
                menuWrap.setVisibility(View.GONE);
                backWrap.setVisibility(View.VISIBLE);
                publicGroupsList.setPadding(0, 0, 0, 0);
                subHeader.setVisibility(View.GONE);
            }
        }

        // The listener installed here only forwards to the base class, so scrolling triggers no
        // loading.
        setupScrollListener();

        // Forced visible in every mode, including the tag-search and category modes that hide the
        // sub-header.
        filterButton.setVisibility(View.VISIBLE);

        // The request is asynchronous, so the watcher and keyboard listener below are installed
        // before any result arrives.
        loadGroups();
        setupSearchWatcher();
        animateOverlay();

        // After each layout pass the category list is hidden, and the listener removes itself once
        // a pass has given the list a non-zero measured height; until then it keeps hiding the
        // list on later passes.
        categoriesList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                categoriesList.setVisibility(View.GONE);
                if (categoriesList.getMeasuredHeight() != 0) {
                    AppUtils.removeGlobalLayoutListener(categoriesList, this);
                }
            }
        });

        // Pull-to-refresh repeats the search with the current filter, term and category; both
        // onResult and onError stop the refresh spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadGroups();
            }
        });

        // Runs after the argument handling, so for no-banner users the 50dp top and bottom padding
        // replaces the zero padding set there.
        if (GlobalData.getGlobal().getMySelf().isNoBannerUser()) {
            publicGroupsList.setPadding(0, AppUtils.dpToPx(50, activity), 0, AppUtils.dpToPx(50, activity));
        }

        // The sub-header swallows touches so that they do not reach the list behind it.
        subHeader.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The keyboard's search action goes through startSearch, which ignores terms of two
        // characters or fewer. Other actions return false so the editor handles them as usual.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch(searchEditText.getText().toString());
                    return true;
                }
                return false;
            }
        });

        return rootView;
    }

    /**
     * Always sets this fragment's own title view. Unless the fragment was opened with
     * "fromDetails", it also sets the main page title, which relies on a MainPageFragment being
     * registered under its class name as tag.
     */
    private void updateTitle(String title) {
        if (getArguments() == null || !getArguments().containsKey("fromDetails"))
            ((MainPageFragment) activity.getSupportFragmentManager().findFragmentByTag(MainPageFragment.class.getName())).setMainPageTitle(title);
        ((TextView)rootView.findViewById(R.id.pgtitle)).setText(title);
    }

    /**
     * Shows the spinner, hides the empty text and requests groups, users and tag names for the
     * current groupFilter, searchTerm and category. Each call installs a fresh listener, and
     * whichever response arrives replaces the whole list.
     */
    private void loadGroups() {
        progressBar.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        ApiClient.getInstance().searchGroupsAndUsers(activity, groupFilter, searchTerm, category, new ApiClient.GroupSearchResultsListener() {

            @Override
            public void onResult(ArrayList<PublicGroup> groupList, ArrayList<WPRFetisher> users, ArrayList<String> names) {
                // The server list replaces the previous groups outright; nothing is merged.
                groups = groupList;
                // The tag strip is cleared and rebuilt from the returned names. Tapping a chip
                // sets searchTerm and reloads inside this same fragment, unlike onTagSelected
                // below, which opens a nested result list.
                tagsContainer.removeAllViews();
                if(names.size() > 0){
                    for(int i = 0; i < names.size(); i++){
                        View v = activity.getLayoutInflater().inflate(R.layout.tag_name, null);
                        ((TextView)v.findViewById(R.id.the_tag_name)).setText("#"+names.get(i));
                        tagsContainer.addView(v);
                        // Copied into a final local so that each chip's click closure keeps its
                        // own index.
                        final int index = i;
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                searchTerm = names.get(index);
                                loadGroups();
                            }
                        });
                    }
                }
                progressBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);

                filterGroupsText.setTextSize(18);

                // A null or empty list gives resultCount 0, the empty text and the title "#term".
                // Seven groups for the term "music" give resultCount 7 and the title "#music (7)".
                if (groupList == null || groupList.isEmpty()) {
                    resultCount = 0;
                    emptyText.setVisibility(View.VISIBLE);
                    if (searchTerm != null)
                        updateTitle("#" + searchTerm);
                } else {
                    resultCount = groupList.size();
                    emptyText.setVisibility(View.GONE);
                    if (searchTerm != null)
                        updateTitle("#" + searchTerm + " (" + groupList.size() + ")");
                }


                // Built anew on each result from the groups and the returned users. Its listener
                // handles four actions: select, join or leave, request to join, and tag.
                groupsAdapter = new PublicGroupsAdapter2(activity, groups, users, new PublicGroupsAdapter2.OnGroupActionListener() {

                    @Override
                    public void onGroupSelected(int position) {

                        // Each of the four actions first turns away a missing or anonymous user
                        // with the anonymous popup.
                        if (GlobalData.getInstance().getMySelf() == null
                                || GlobalData.getInstance().getMySelf().isAnonymous())
                            activity.showAnonymousPopup();

                        else {
                            // Positions come from the adapter, so the group is looked up in its
                            // visible list.
                            PublicGroup group = groupsAdapter.getVisibleGroups().get(position);
                            // Blocked groups only show a message overlay, which the button
                            // dismisses.
                            if (group.isBlocked())
                                activity.showTextOverlay(AppUtils.translate(activity, "msg_user_blocked"), AppUtils.translate(activity, "ok67"), null, true, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.hideOverlay(true);
                                    }
                                });
                            else if (group.isMember() && group.getStatus() != PublicGroup.GroupStatus.PENDING) {
                                ChatBoardItem boardItem = GlobalData.getGlobal().getChatBoard().findItem(group.getChatId());

                                // The chat can open right away only if the group already has an
                                // item on the chat board. Otherwise the board is reloaded first,
                                // and on errors the network error popup is shown.
                                if (boardItem != null)
                                    openChat(group);
                                else
                                    ApiClient.getInstance().loadChatBoard(activity, new ApiClient.BoardLoadedCallback() {
                                        // Once the board has reloaded, the chat is opened; both
                                        // error callbacks below show the network error popup.
                                        @Override
                                        public void onComplete() {
                                            openChat(group);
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
                                    });

                            } else {
                                // Non-members and members whose status is pending get the detail
                                // page instead of the chat.
                                PublicGroupDetailsFragment detailsFragment = new PublicGroupDetailsFragment();
                                Bundle args = new Bundle();
                                args.putString("publicGroupId", group.getGroupId());

                                // The owner's user object, if it is among the returned users, is
                                // passed along as "owner"; if several match, the last one is kept.
                                for (WPRFetisher wprFetisher : users) {
                                    if (wprFetisher.getUserId().equals(group.getOwnerId()))
                                        args.putParcelable("owner", wprFetisher);
                                }

                                detailsFragment.setArguments(args);
                                // Remembered so that closing the detail page in canOpen can copy
                                // its edits back through updateGroup.
                                selectedGroup = group;

                                // The detail page goes into a parent MainPageFragment's mainLayout
                                // if there is one. Otherwise, if arguments exist without
                                // "fromDetails", it goes into the MainPageFragment found by tag.
                                // In the remaining cases, including no arguments at all, it goes
                                // into this fragment's own root.
                                if (getParentFragment() != null && getParentFragment() instanceof MainPageFragment)
                                    ((BaseFragment) getParentFragment()).addChildFragment(detailsFragment, R.anim.slide_in_from_bottom, R.id.mainLayout);
                                else if (getArguments() != null && !getArguments().containsKey("fromDetails"))
                                    ((MainPageFragment) activity.getSupportFragmentManager().findFragmentByTag(MainPageFragment.class.getName()))
                                            .addChildFragment(detailsFragment, R.anim.slide_in_from_bottom, R.id.mainLayout);
                                else
                                    PublicGroupsFragment.this.addChildFragment(detailsFragment, R.anim.slide_in_from_bottom, R.id.activity_root);
                            }
                        }
                    }

                    // Joins the group if the user is not a member and leaves it if they are.
                    @Override
                    public void onJoinRequested(final int position) {

                        if (GlobalData.getInstance().getMySelf() == null
                                || GlobalData.getInstance().getMySelf().isAnonymous())
                            activity.showAnonymousPopup();

                        else {
                            final PublicGroup group = groupsAdapter.getVisibleGroups().get(position);
                            if (!group.isMember()) {
                                // The check counts the user in advance: 10 members with a maximum
                                // of 10 gives 11 > 10, so the full message shows; 9 members gives
                                // 10 and the join proceeds.
                                int members = group.getMembersCount() + 1;
                                if (members > group.getMaxMembers())
                                    activity.showTextOverlay(AppUtils.translate(activity, "group_is_full"), AppUtils.translate(activity, "ok"), null, true, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            activity.hideOverlay(true);
                                        }
                                    });
                                else
                                    ApiClient.getInstance().joinChat(activity, group.getChatId(), GlobalData.getGlobal().getMySelf().getUserId(), new ApiClient.BoardItemCallback() {
                                        @Override
                                        public void onResult(ChatBoardItem boardItem) {
                                            joinGroup(group);
                                            groupsAdapter.notifyItemChanged(position);
                                            activity.sendMembershipLine(ChatMessage.MessageType.MEMBER_JOINED, group.getChatId());

                                            ApiClient.getInstance().loadChatBoard(activity, new ApiClient.BoardLoadedCallback() {
                                                @Override
                                                public void onComplete() {
                                                    ApiClient.getInstance().syncChatMessages(activity, group.getChatId(), new ApiClient.ChatSyncCallback() {
                                                        @Override
                                                        public void onSuccess() {
                                                            openChat(group);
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
                                            });
                                        }

                                        @Override
                                        public void onError(int errorCode) {
                                            activity.showNetworkErrorPopup();
                                        }
                                    });


                            } else {

                                // Unlike request-to-join, leaving changes local state only after
                                // the server confirms it.
                                ApiClient.getInstance().leaveChat(activity, group.getChatId(), new ApiClient.ClickCallback() {
                                    @Override
                                    public void onComplete() {
                                        PublicGroupsFragment.this.leaveGroup(group);
                                        activity.sendMembershipLine(ChatMessage.MessageType.MEMBER_LEFT, group.getChatId());
                                        groupsAdapter.notifyItemChanged(position);
                                    }

                                    @Override
                                    public void onError(int errorCode) {
                                        activity.showNetworkErrorPopup();
                                    }
                                });
                            }


                        }
                    }

                    // Handles the request-to-join action, not chat opening.
                    @Override
                    public void onChatOpened(int position) {

                        if (GlobalData.getInstance().getMySelf() == null
                                || GlobalData.getInstance().getMySelf().isAnonymous())
                            activity.showAnonymousPopup();

                        else {
                            final PublicGroup group = groupsAdapter.getVisibleGroups().get(position);

                            // A request already marked as sent only shows the popup again; no
                            // second request is made.
                            if (group.isRequestedToJoin()) {
                                activity.showTextOverlay(AppUtils.translate(activity, "request_sent_popup"), AppUtils.translate(activity, "ok"), null, true, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.hideOverlay(true);
                                    }
                                });
                            } else {
                                // The flag is set and the row redrawn before the network call.
                                // onError below reverts both.
                                group.setRequestedToJoin(true);
                                groupsAdapter.notifyItemChanged(position);
                                ApiClient.getInstance().requestJoinGroup(activity, group.getGroupId(), new ApiClient.ActionCallback() {

                                    @Override
                                    public void onComplete() {


                                        activity.showTextOverlay(AppUtils.translate(activity, "request_sent_popup"), AppUtils.translate(activity, "ok"), null, true, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                activity.hideOverlay(true);
                                            }
                                        });

                                    }

                                    @Override
                                    public void onError(int errorCode) {
                                        group.setRequestedToJoin(false);
                                        groupsAdapter.notifyItemChanged(position);
                                        activity.showNetworkErrorPopup();
                                    }
                                });
                            }
                        }

                    }

                    // A tag tapped inside a row opens a nested result list through
                    // openSearchResults.
                    @Override
                    public void onTagSelected(String tag) {
                        if (GlobalData.getInstance().getMySelf() == null
                                || GlobalData.getInstance().getMySelf().isAnonymous())
                            activity.showAnonymousPopup();
                        else
                            openSearchResults(tag);
                    }
                });

                // A new LinearLayoutManager is set together with each new adapter.
                publicGroupsList.setAdapter(groupsAdapter);
                publicGroupsList.setLayoutManager(new LinearLayoutManager(activity));
            }

            @Override
            public void onError(int errorCode) {
                // On failure the previous list, tag strip and title stay as they were; only the
                // spinners are stopped and the popup shown.
                progressBar.setVisibility(View.GONE);
                activity.showNetworkErrorPopup();
                refreshLayout.setRefreshing(false);
            }
        });
    }


    /**
     * Both overrides only call the base class, so this listener changes no behaviour.
     */
    private void setupScrollListener() {
        publicGroupsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }


    /* ───────────────────── PopupFragment overrides ───────────────────── */

    @Override
    public void showPopup() {
    }

    /**
     * Handles back by closing one child layer and returning true; it returns false only when none
     * of the listed children is present. The order is: search tabs (no animation), recommendations
     * (via closeSearch), the detail page, chat, and a nested result list.
     */
    @Override
    public boolean canOpen(Class fragmentClass) {

        // The boolean returned by the removal helper is taken as whether search tabs were present
        // and closed.
        if (removeChildFragmentByClass(GroupSearchTabsFragment.class, 0))
            return true;

        else if (getChildFragmentManager().findFragmentByTag(GroupRecommendationsFragment.class.getName()) != null) {
            closeSearch();
            return true;
        } else if (getChildFragmentManager().findFragmentByTag(PublicGroupDetailsFragment.class.getName()) != null) {

            PublicGroupDetailsFragment detailsFragment = (PublicGroupDetailsFragment) getChildFragmentManager().findFragmentByTag(PublicGroupDetailsFragment.class.getName());
            // The detail page gets the first chance to handle back itself; this fragment removes
            // it only when it reports nothing to close.
            if (detailsFragment.canOpen(null))
                return true;
            else {
                // The detail page's copy of the group is applied to the list before the page is
                // removed, so membership and text edits carry over.
                if (detailsFragment.getGroup() != null)
                    updateGroup(detailsFragment.getGroup());
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.setCustomAnimations(0, R.anim.slide_out_to_bottom);
                transaction.remove(detailsFragment);
                // commitAllowingStateLoss lets the removal go through even if this fragment's
                // state has already been saved.
                transaction.commitAllowingStateLoss();
                return true;
            }

        } else if (removeChildFragmentByClass(ChatFragment.class, R.anim.slide_out_to_right))
            return true;
        else if (getChildFragmentManager().findFragmentByTag(PublicGroupsFragment.class.getName()) != null) {
            // The nested result list handles back first. When it has nothing left, the header is
            // restored, either by hiding the parent's back header or by rebuilding this list's
            // title, for example "#music (7)", or "#music" when resultCount is 0, and then the
            // nested list is removed. True is returned in both cases.
            PublicGroupsFragment publicGroupsFragment = (PublicGroupsFragment)getChildFragmentManager().findFragmentByTag(PublicGroupsFragment.class.getName());
            if(!publicGroupsFragment.canOpen(null)){
                if(getParentFragment() instanceof MainPageFragment)
                    ((MainPageFragment)getParentFragment()).hideBackHeader();
                else if (getArguments() != null && !getArguments().containsKey("fromDetails"))
                    updateTitle("#" + searchTerm + ((resultCount != 0) ? (" (" + resultCount + ")") : ""));
                removeChildFragment(publicGroupsFragment, R.anim.slide_out_to_right);
            }
            return true;
        } else
            return false;
    }

    /**
     * Updates the displayed group data with fields from a modified copy.
     */
    public void updateGroup(PublicGroup updatedGroup) {

        // Does nothing unless a group was selected. Membership changes go through joinGroup and
        // leaveGroup so that the count and pictures follow; name, description and tags are copied
        // directly. Assumes a load has finished so groupsAdapter is set. Clearing selectedGroup
        // makes a second call a no-op.
        if (selectedGroup != null) {
            if (selectedGroup.isMember() && !updatedGroup.isMember())
                leaveGroup(selectedGroup);
            else if (!selectedGroup.isMember() && updatedGroup.isMember())
                joinGroup(selectedGroup);

            selectedGroup.setName(updatedGroup.getName());
            selectedGroup.setDescription(updatedGroup.getDescription());
            selectedGroup.setTags(updatedGroup.getTags());
            groupsAdapter.notifyDataSetChanged();
            selectedGroup = null;
        }
    }

    @Override
    public void onResult(Intent result) {
    }

    @Override
    public void dismissPopup() {
    }

    /* ───────────────────── Initialization ───────────────────── */

    public void bindViews(View root) {
        // Binds every view field by layout id; every other method assumes this has already run.
        publicGroupsList = (RecyclerView) root.findViewById(R.id.publicGroupsLview);
        activityRoot = (RelativeLayout) root.findViewById(R.id.activity_root);
        searchIcon = (ImageView) root.findViewById(R.id.search_icon);
        filterButton = (RelativeLayout) root.findViewById(R.id.filterGroupsButton);
        searchEditText = (EditText) root.findViewById(R.id.pg_searchEditText2);
        searchBack = (TextView) root.findViewById(R.id.pg_search2_back);
        menuWrap = (RelativeLayout) root.findViewById(R.id.menuClickWrap);
        backWrap = (RelativeLayout) root.findViewById(R.id.backClickWrap);
        categoriesList = (ListView) root.findViewById(R.id.pg_categories);
        filterGroupsText = (TextView) root.findViewById(R.id.filterGroups_text);
        subHeader = (RelativeLayout) root.findViewById(R.id.publicGroups_subHeader);
        darkOverlay = root.findViewById(R.id.darkOverlay);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.pgListWrapper);
        emptyText = (TextView) root.findViewById(R.id.emptyCase);
        progressBar = (WhiplrProgressBar) root.findViewById(R.id.progressBar);
        createGroupButton = (LinearLayout) root.findViewById(R.id.createGroupButton);
        searchContainer = (RelativeLayout) root.findViewById(R.id.searchSgContainer);
        searchIcon2 = (ImageView) root.findViewById(R.id.search_icon2);
        tagsScroll = (HorizontalScrollView) root.findViewById(R.id.tagsScroll);
        tagsContainer = (LinearLayout) root.findViewById(R.id.tagsScrollNmames);
        subTitle = (TextView) root.findViewById(R.id.pg_subTitle);
        titleText = (TextView) root.findViewById(R.id.pgtitle);
    }

    /* ───────────────────── Event Handlers ───────────────────── */

    @Override
    public void onClick(View v) {

        // Every header click, including menu and back, is turned away for a missing or anonymous
        // user.
        if (GlobalData.getInstance().getMySelf() == null
                || GlobalData.getInstance().getMySelf().isAnonymous())
            activity.showAnonymousPopup();

        else {
            int id = v.getId();
            // Opening search closes the category list if it is open, swaps the header controls for
            // the search input, shows the recommendations panel in the search container and hides
            // the banner.
            if (id == R.id.search_icon) {
                if (categoriesList.getVisibility() == View.VISIBLE)
                    hideCategories();
                searchIcon.setVisibility(View.GONE);
                filterButton.setVisibility(View.GONE);
                createGroupButton.setVisibility(View.GONE);
                searchEditText.setVisibility(View.VISIBLE);
                searchBack.setVisibility(View.VISIBLE);
                searchContainer.setVisibility(View.VISIBLE);
                addChildFragment(new GroupRecommendationsFragment(), R.anim.slide_in_from_bottom, R.id.searchSgContainer);
                AdManager.getInstance().hideBanner();
            } else if (id == R.id.search_icon2) {
                // Uses the same path as the keyboard's search action.
                startSearch(searchEditText.getText().toString());
            } else if (id == R.id.pg_search2_back) {
                closeSearch();
            } else if (id == R.id.filterGroupsButton) {
                // Toggles the category list according to its current visibility.
                if (categoriesList.getVisibility() == View.VISIBLE)
                    hideCategories();
                else
                    showCategories();
            } else if (id == R.id.createGroupButton) {
                openCreateGroup();
            } else if (id == R.id.menuClickWrap) {
                // Only a MainActivity host has a menu to open; otherwise the click does nothing.
                if (activity instanceof MainActivity)
                    ((MainActivity) activity).getResideMenu().openMenu(0);
            } else if (id == R.id.backClickWrap) {
                activity.onBackPressed();
            }
        }
    }

    /**
     * A missing user, or one whose status is FREE, gets the popup with code 141. Everyone else
     * gets the create page, either in a parent MainPageFragment's mainLayout or in this fragment's
     * own root.
     */
    private void openCreateGroup() {
        if (GlobalData.getInstance().getMySelf() == null
                || GlobalData.getInstance().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.FREE)
            activity.showDekadomPopup(141);
        else if (getParentFragment() != null && getParentFragment() instanceof MainPageFragment)
            ((BaseFragment) getParentFragment()).addChildFragment(new CreatePublicGroupFragment2(), R.anim.slide_in_from_right, R.id.mainLayout);
        else
            addChildFragment(new CreatePublicGroupFragment2(), R.anim.slide_in_from_bottom, R.id.activity_root);
    }

    /**
     * Restores the normal header controls and removes both search panels. The banner is shown
     * again once for each panel that was actually removed.
     */
    public void closeSearch() {
        searchIcon.setVisibility(View.VISIBLE);
        filterButton.setVisibility(View.VISIBLE);
        createGroupButton.setVisibility(View.VISIBLE);
        searchEditText.setVisibility(View.GONE);
        searchBack.setVisibility(View.GONE);

        if (removeChildFragmentByClass(GroupRecommendationsFragment.class, R.anim.slide_out_to_bottom))
            AdManager.getInstance().showBannerIn(LorrinoAnalytics.getInstance().getDefaultAdvertiser(this), (ViewGroup) activity.findViewById(R.id.adViewInnerFragmentWrapper));
        if (removeChildFragmentByClass(GroupSearchTabsFragment.class, R.anim.slide_out_to_bottom))
            AdManager.getInstance().showBannerIn(LorrinoAnalytics.getInstance().getDefaultAdvertiser(this), (ViewGroup) activity.findViewById(R.id.adViewInnerFragmentWrapper));

        // Clearing the text also fires the search watcher. Hiding the keyboard lets the keyboard
        // listener from animateOverlay fade the dark overlay out.
        searchEditText.setText("");
        AppUtils.hideKeyboard(searchEditText);
    }


    /* ───────────────────── Click Listeners ───────────────────── */

    private void bindClickListeners() {
        // All seven header controls are routed to onClick, which tells them apart by view id.
        searchIcon.setOnClickListener(this);
        searchIcon2.setOnClickListener(this);
        searchBack.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        menuWrap.setOnClickListener(this);
        backWrap.setOnClickListener(this);
        createGroupButton.setOnClickListener(this);
    }

    /* ───────────────────── Touch Effects ───────────────────── */

    private void setupTouchEffects() {
        // The same seven controls get the touch fade effect.
        AppUtils.enableTouchFade(searchIcon);
        AppUtils.enableTouchFade(searchIcon2);
        AppUtils.enableTouchFade(searchBack);
        AppUtils.enableTouchFade(filterButton);
        AppUtils.enableTouchFade(menuWrap);
        AppUtils.enableTouchFade(backWrap);
        AppUtils.enableTouchFade(createGroupButton);
    }

    /* ───────────────────── Search ───────────────────── */

    private void setupSearchWatcher() {
        // When the text drops below three characters, for example from "abc" to "ab", an existing
        // search tabs panel has its query cleared. This matches the more-than-two-characters rule
        // in startSearch.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = searchEditText.getText().length();
                if (length < 3) {
                    GroupSearchTabsFragment tabsFragment = (GroupSearchTabsFragment) getChildFragmentManager().findFragmentByTag(GroupSearchTabsFragment.class.getName());
                    if (tabsFragment != null)
                        tabsFragment.clearSearchQuery();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        searchEditText.addTextChangedListener(watcher);
    }

    /**
     * The nested list receives only "searchTerm", so it opens in tag-search mode with a back
     * button. Because it has no "fromDetails" key, its title updates also reach the main page.
     */
    public void openSearchResults(String searchTerm) {
        PublicGroupsFragment publicGroupsFragment = new PublicGroupsFragment();
        Bundle args = new Bundle();
        args.putString("searchTerm", searchTerm);
        publicGroupsFragment.setArguments(args);

        // The parent's back header shown here is hidden again by canOpen when the nested list
        // closes.
        if(getParentFragment() != null && getParentFragment() instanceof MainPageFragment)
            ((MainPageFragment)getParentFragment()).showBackHeader();
        addChildFragment(publicGroupsFragment, R.anim.slide_in_from_right, R.id.activity_root);
    }

    /**
     * Clears the search box and reloads with the new list type; searchTerm and category are kept.
     */
    public void setFilter(int filter) {
        searchEditText.setText("");
        groupFilter = filter;
        loadGroups();
    }

    private void startSearch(String searchTerm) {
        // Terms of two characters or fewer are ignored: "ab" does nothing, "abc" searches. This
        // does not change searchTerm and does not reload the list.
        if (searchTerm.toString().length() > 2) {
            GroupSearchTabsFragment tabsFragment = (GroupSearchTabsFragment) getChildFragmentManager().findFragmentByTag(GroupSearchTabsFragment.class.getName());
            // The first search adds the tabs panel, with no animation, under its class name so
            // that later lookups find it. Later searches pass the new query to that same panel.
            if (tabsFragment == null) {
                tabsFragment = new GroupSearchTabsFragment();
                Bundle args = new Bundle();
                args.putString("initialSearch", searchTerm);
                tabsFragment.setArguments(args);
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.setCustomAnimations(0, 0);
                transaction.add(R.id.searchSgContainer, tabsFragment, tabsFragment.getClass().getName());
                transaction.commitAllowingStateLoss();
            } else {
                tabsFragment.setSearchQuery(searchTerm);
            }
        }
    }


    /* ───────────────────── Category Filters ───────────────────── */

    private void hideCategories() {
        // Slides the list up by its own height over 500 ms. fillAfter keeps it in the end position
        // until onAnimationEnd clears the animation and sets it to GONE.
        filterOpen = false;
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                categoriesList.clearAnimation();
                categoriesList.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        categoriesList.startAnimation(animation);
    }

    private void showCategories() {

        // Reached only through onClick, which has already turned away a missing user, so getMySelf
        // is non-null here.
        if (GlobalData.getInstance().getMySelf().isNoBannerUser())
            categoriesList.setPadding(0, 0, 0, AppUtils.dpToPx(50, activity));

        // Any running slide is cleared before the list slides down from one height above over 500
        // ms. It becomes visible when the animation starts.
        filterOpen = true;
        categoriesList.clearAnimation();
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                categoriesList.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        categoriesList.startAnimation(animation);
    }

    /* ───────────────────── Chat Opening ───────────────────── */

    private void openChat(PublicGroup group) {
        // Only this fragment's own child manager is checked. A chat added to the parent or main
        // page is not found here, so opening another chat is not blocked by it.
        Fragment existing = getChildFragmentManager().findFragmentByTag(ChatFragment.class.getName());

        if (existing == null) {
            ChatFragment chatFragment = new ChatFragment();

            Bundle args = new Bundle();
            args.putString("group_chat_id", group.getChatId());
            args.putBoolean("isPublicGroup", true);
            args.putParcelable("publicGroup", group);
            chatFragment.setArguments(args);

            // Remembered as with the detail page, so later calls to updateGroup act on this group.
            selectedGroup = group;

            // Uses the same three-way placement as the detail page, but slides in from the right.
            if (getParentFragment() != null && getParentFragment() instanceof MainPageFragment)
                ((BaseFragment) getParentFragment()).addChildFragment(chatFragment, R.anim.slide_in_from_right, R.id.mainLayout);
            else if (getArguments() != null && !getArguments().containsKey("fromDetails"))
                ((MainPageFragment) activity.getSupportFragmentManager().findFragmentByTag(MainPageFragment.class.getName()))
                        .addChildFragment(chatFragment, R.anim.slide_in_from_right, R.id.mainLayout);
            else
                addChildFragment(chatFragment, R.anim.slide_in_from_right, R.id.activity_root);
        }
    }

    /* ───────────────────── Group Membership ───────────────────── */

    private void joinGroup(PublicGroup group) {
        // Changes local data only; the server call is made by the caller. The user's picture is
        // added only while fewer than four pictures are listed, for example three becomes four.
        group.setMember(true);
        group.setMembersCount(group.getMembersCount() + 1);
        if (group.getMembersPics().size() < 4)
            group.getMembersPics().add(GlobalData.getGlobal().getMySelf().getDisplayProfilePicture(false));
    }

    /**
     * Local only, like joinGroup. The user's picture is removed only when the new count is below
     * four: 4 becomes 3 and the picture goes, while 10 becomes 9 and it stays.
     */
    private void leaveGroup(PublicGroup group) {
        group.setMember(false);
        group.setMembersCount(group.getMembersCount() - 1);
        if (group.getMembersCount() < 4)
            group.getMembersPics().remove(GlobalData.getGlobal().getMySelf().getDisplayProfilePicture(false));
    }

    /* ───────────────────── Overlay Animation ───────────────────── */

    public void animateOverlay() {
        // When the keyboard opens, the dark overlay fades in over 400 ms and the footer is hidden
        // as the fade starts. When it closes, the footer is shown again if present, the overlay
        // fades out, and it is set to GONE at the end.
        observeKeyboard(new BaseFragment.KeyboardStateListener() {
            @Override
            public void onKeyboardStateChanged(boolean isOpen) {
                if (isOpen) {
                    AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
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
                    AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(400);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // The footer lookup is null-checked only on the closing path; the
                            // opening path above assumes the footer exists.
                            if (activity.findViewById(R.id.footer) != null)
                                activity.findViewById(R.id.footer).setVisibility(View.VISIBLE);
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

    /**
     * Does nothing until the views are bound and a load has set an adapter; after that it redraws
     * every row from the current data.
     */
    public void refreshAdapter(){
        if(publicGroupsList != null && publicGroupsList.getAdapter() != null)
            publicGroupsList.getAdapter().notifyDataSetChanged();
    }

    /* ───────────────────── Lifecycle Overrides ───────────────────── */

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same "term" key that onCreateView reads. A null term is stored as null,
        // so restoring it sets searchTerm back to null.
        outState.putString("term", searchTerm);
        super.onSaveInstanceState(outState);
    }
}
