/*
 * Shows a popup with two tabs: the chat list held in GlobalData's chat board, and the notification
 * list held by NotificationManager2. onCreateView binds the views, shows the cached board or loads
 * it from ApiClient, and then calls setupContent, which wires the tabs, the notification list and
 * the tours. Tapping a notification fetches the related user and then opens a child fragment, the
 * profile pager or a chat. Live chat events arrive through onChatMessage and drive typing timers,
 * unread counts and list refreshes on the UI thread. Static fields keep the current tab and both
 * scroll positions across instances: dismissPopup saves them and the list setup restores them.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.activities.ProfilesPagerActivity;
import com.pelrorel.social_core_lib.adapters.ChatBoardAdapter;
import com.pelrorel.social_core_lib.adapters.NotificationListAdapter;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.ResideMenu.ResideMenu;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.ActionSheet;
import com.pelrorel.social_core_lib.customviews.ActivityMembersView;
import com.pelrorel.social_core_lib.customviews.CustomSwipeLayout;
import com.pelrorel.social_core_lib.interfaces.ChatEventListener;
import com.pelrorel.social_core_lib.entities.Event;
import com.pelrorel.social_core_lib.entities.FaqContent;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.entities.RelationWith;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.notifications.Notification;
import com.pelrorel.social_core_lib.notifications.NotificationManager2;
import com.pelrorel.social_core_lib.useractivities.Activity;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Popup fragment that also receives chat events; canOpen closes its child screens and overlays one
 * at a time, and dismissPopup saves the scroll state before it goes away.
 */
public class ChatBoardFragment extends PopupFragment implements View.OnClickListener, ChatEventListener {

	/**
	 * Host activity, cast in onCreateView; it stays null until then, which is why onChatMessage
	 * checks it before doing anything.
	 */
	BaseActivity activity;

    /**
     * Fetched only when the host is a MainActivity; it stays null for any other host.
     */
    ResideMenu resideMenu;

    ListView chatsList;

    RelativeLayout rootView;

    TextView titleView;

    TextView emptyNotificationsView;

    private LinearLayout subHeaderLayout;

    private TextView chatsTabButton;

    private TextView notificationsTabButton;

    private RelativeLayout backClickWrap;

    private TextView backTextView;

    private ChatBoardAdapter chatBoardAdapter;

    /**
     * The exact list instance given to chatBoardAdapter; refreshChatsAdapter compares it by
     * reference with GlobalData's current list to decide whether a new adapter is needed.
     */
    private CopyOnWriteArrayList<ChatBoardItem> chatBoardItems;

    /**
     * Tag looked up by canOpen and closeEventWebView to find the event web view under rootView.
     */
    private final String eventWebViewTag = "eventWebViewTag";

    /**
     * Set only when the user taps the notifications tab; onPause then marks notifications
     * received. Selecting the tab automatically does not set it.
     */
    private boolean notificationsTabPicked = false;

    /**
     * Number shown in the notifications tab label; it is reread from NotificationManager2 in most
     * places but incremented locally when a NEW_NOTIFICATION chat message arrives.
     */
    private int unreadNotificationCount = 0;

    /**
     * First visible chat row, updated on every scroll and read when scrolling stops to decide
     * whether to offer the swipe tour.
     */
    private int firstVisibleItem;

    private int scrollState;

	/**
	 * Set by every call to selectNotificationsTab and never cleared, so dismissPopup marks
	 * notifications received if that tab was shown at any time in this instance.
	 */
	private boolean notificationsTabActive = false;

    /**
     * Static so the chat list position survives from one instance of this popup to the next;
     * dismissPopup writes it and setupChatsList restores it.
     */
    private static int savedChatsFirstPosition = 0;

    private static int savedChatsTopOffset = 0;

    /**
     * Public static counterpart for the notifications list, restored by setupNotificationsList
     * through setSelectionFromTop.
     */
    public static int savedUpdatesFirstPosition = 0;

    public static int savedUpdatesTopOffset = 0;

    /**
     * One scheduled executor per sender id that is currently typing; the same map is passed to
     * every ChatBoardAdapter, and an entry is dropped when its timer fires or when a non-typing
     * message from that sender arrives.
     */
    private HashMap<String, ScheduledExecutorService> typingTimers = new HashMap<>();

    /**
     * Item count at which the notifications list last asked for another page; it stops repeated
     * loads while the list stays at the same end, and it is static, so it is shared across
     * instances.
     */
    private static int lastScrollEndIndex;

    /**
     * Set once an ADD_NEW_ACTIVITY notification opens activity details; from then on the reminder
     * handlers that open ActivityDetailsFragment do nothing for the life of this instance.
     */
    private boolean notificationOpened = false;

    /**
     * Tab ids stored in currentTab and in the saved state under "screenTab"; 1 is chats and 2 is
     * notifications.
     */
    private final int chatsTabId = 1;

    private final int notificationsTabId = 2;

    /**
     * Static, so a new instance opens on the tab that was last selected unless the saved state or
     * setupContent's auto-switch overrides it.
     */
    public static int currentTab = 1;

    /**
     * Members overlay opened from a notification; while it is non-null, canOpen dismisses it
     * before the popup itself can close.
     */
    ActivityMembersView groupChatOverlay = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast assumes every host is a BaseActivity; any other host throws ClassCastException
		// here.
		activity = (BaseActivity) getActivity();
        if (activity instanceof MainActivity) {
            resideMenu = ((MainActivity) activity).getResideMenu();
        }

        // Inflated without a parent, so the layout's root layout params are not applied from a
        // container.
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_chatboard, null);

        // With no config model the bare layout is returned: no views are bound, no listeners are
        // set and setupContent is not run.
        if (ConfigManager.getInstance().getConfig().getModel() == null) {
            return rootView;
        }

        // Clears any user chosen earlier, since openUserProfile's chat mode hands the user to
        // ChatFragment only through setCurrentFetisher.
        GlobalData.getInstance().setCurrentFetisher(null);
        GlobalData.getInstance().setPendingToken(null);

        // Must run before anything below, since the header and tab methods use the bound TextViews
        // and the list.
        bindViews(rootView);

        // A cached board with items is shown at once; otherwise the board is loaded, and the list
        // is built only when that load completes.
        if (GlobalData.getInstance().getChatBoard() != null && GlobalData.getInstance().getChatBoard().getItems() != null) {
            updateChatsHeader();
            setupChatsList(inflater);
        } else {
            // Both error callbacks show the network popup only when no adapter exists yet, so a
            // failed reload does not interrupt a list already on screen.
            ApiClient.buildUserIdentity().loadChatBoard(activity, new ApiClient.BoardLoadedCallback() {
                @Override
                public void onError(int errorCode) {
                    if (chatBoardAdapter == null) {
                        activity.showNetworkErrorPopup();
                    }
                }

                @Override
                public void onComplete() {
                    // onComplete may run after the adapter already exists, for example if a chat
                    // event rebuilt it, so it either builds the list or just redraws it.
                    updateChatsHeader();
                    if (chatBoardAdapter == null) {
                        setupChatsList(inflater);
                    } else {
                        chatBoardAdapter.notifyDataSetChanged();
                    }
                }
            }, new ApiClient.BoardLoadCallback() {
                @Override
                public void onError(int errorCode) {
                    if (chatBoardAdapter == null) {
                        activity.showNetworkErrorPopup();
                    }
                }
            });
        }

        // The back text closes the popup through onClick, which calls the activity's
        // onBackPressed.
        backTextView.setText(AppUtils.translate(activity, "back"));
        AppUtils.enableTouchFade(backTextView);
        backTextView.setOnClickListener(this);

		LorrinoAnalytics.getInstance().trackCountedEvent(activity, "Popup pre-chat");

        // Runs after bindViews and after the chat list may have been set, because setupContent
        // reads the tab buttons and chatsList.
        setupContent(savedInstanceState);

        // Added after content setup and only for MainActivity, the host whose reside menu was
        // fetched above.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).getResideMenu().addIgnoredView(rootView);
        }
        // Returning true consumes every touch that reaches the root, so taps on empty areas do not
        // pass through to views behind the popup.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // On the early-return path above this line is not reached, so a missing config model
        // yields a layout with no listeners.
        return rootView;
	}

    /**
     * Sets up both tabs, the notification list, the tours and the group-create button; it must
     * follow bindViews and relies on chatsList existing.
     */
    private void setupContent(Bundle savedInstanceState) {
        // The saved tab overrides the static currentTab only when the key was written, which
        // onSaveInstanceState does only for the notifications tab.
        if (savedInstanceState != null && savedInstanceState.containsKey("screenTab")) {
            currentTab = savedInstanceState.getInt("screenTab");
        }
        // The banner is requested again on each tab switch and when activity details close, always
        // with this fragment's default advertiser.
        AdManager.getInstance().showBanner(LorrinoAnalytics.getInstance().getDefaultAdvertiser(this));

        AppUtils.enableTouchFade(chatsTabButton);
        AppUtils.enableTouchFade(notificationsTabButton);

        subHeaderLayout.setVisibility(View.VISIBLE);

        // The count is read from the manager before the first header update so the label starts in
        // step with stored state.
        unreadNotificationCount = NotificationManager2.getInstance().getUnreadCount();
        updateNotificationsHeader();

        // These two views are captured as finals by the tab click listeners below and passed to
        // the select methods.
        final ListView updatesList = (ListView) rootView.findViewById(R.id.updatesListView);
        final RelativeLayout updatesWrapper = (RelativeLayout) rootView.findViewById(R.id.updatesWrapper);

        // The chats handler acts only when leaving the notifications tab; tapping the tab that is
        // already active does nothing.
        chatsTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTab == notificationsTabId) {
                    AppUtils.playSound(activity, R.raw.generic_button, 0);
                    // Leaving notifications marks them received first, so the recount and the
                    // header update just after it show the lowered unread count.
                    NotificationManager2.getInstance().markReceived(activity);

                    unreadNotificationCount = NotificationManager2.getInstance().getUnreadCount();
                    updateNotificationsHeader();

                    // The notifications adapter is redrawn after the tab switch so rows reflect
                    // their newly received status.
                    selectChatsTab(notificationsTabButton, chatsTabButton, updatesWrapper);
                    ((BaseAdapter) updatesList.getAdapter()).notifyDataSetChanged();

                    AdManager.getInstance().showBanner(LorrinoAnalytics.getInstance().getDefaultAdvertiser(ChatBoardFragment.this));
                }
            }
        });
        // Tapping notifications while on chats sets notificationsTabPicked, so onPause will later
        // mark them received.
        notificationsTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentTab == chatsTabId) {
                    notificationsTabPicked = true;

                    AppUtils.playSound(activity, R.raw.generic_button, 0);

                    selectNotificationsTab(notificationsTabButton, chatsTabButton, updatesWrapper);

                    AdManager.getInstance().showBanner(LorrinoAnalytics.getInstance().getDefaultAdvertiser(ChatBoardFragment.this));
                }
            }
        });

        // The empty-state text is set once here, from the list size at setup time.
        if (NotificationManager2.getInstance().getNotifications().size() > 0) {
            emptyNotificationsView.setVisibility(View.GONE);
        } else {
            emptyNotificationsView.setVisibility(View.VISIBLE);
        }

        // The list adapter is attached before any tab is selected, so the notifications tab always
        // has content to show.
        setupNotificationsList(updatesList);

        // Opens on notifications when the board has no chats but there are unread notifications;
        // for example, 0 chats and 2 unread switch to tab 2 even if chats was last used.
        if (GlobalData.getInstance().getChatBoard() != null && GlobalData.getInstance().getChatBoard().getItemCount() == 0 && NotificationManager2.getInstance().getUnreadCount() > 0) {
            currentTab = notificationsTabId;
        }

        // Either path sets currentTab again and updates both buttons' backgrounds and colors.
        if (currentTab == chatsTabId) {
            selectChatsTab(notificationsTabButton, chatsTabButton, updatesWrapper);
        } else {
            selectNotificationsTab(notificationsTabButton, chatsTabButton, updatesWrapper);
        }

        // Tours run after the tab selection so the visibility of the pending group row matches the
        // tab being shown.
        showTours();

        // The create-group button is made visible here and is not hidden again by any code in this
        // class.
        View groupChatCreate = rootView.findViewById(R.id.groupChatCreate);
        groupChatCreate.setVisibility(View.VISIBLE);
        AppUtils.enableTouchFade(groupChatCreate);
        groupChatCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any status other than FREE opens CreateGroupFragment from the right; FREE users
                // get showDekadomPopup(14) instead.
                if (GlobalData.getInstance().getMySelf().getDekadomStatus() != WPRFetisher.DekadomStatus.FREE) {
                    CreateGroupFragment createGroupFragment = new CreateGroupFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("FragmentAnimationType", AppTypes.PhotoSide.FRONT.getCode());
                    createGroupFragment.setArguments(bundle);
                    addChildFragment(createGroupFragment, R.anim.slide_in_from_right, R.id.fragment_root);
                } else {
                    activity.showDekadomPopup(14);
                }
            }
        });

        // Only the WHIPLR flavor gets an extra 50dp of bottom padding on both lists; other flavors
        // keep the layout's padding.
        if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR) {
            chatsList.setPadding(chatsList.getPaddingLeft(),
                    chatsList.getPaddingTop(),
                    chatsList.getPaddingRight(),
                    AppUtils.dpToPx(50, activity));

            updatesList.setPadding(updatesList.getPaddingLeft(),
                    updatesList.getPaddingTop(),
                    updatesList.getPaddingRight(),
                    AppUtils.dpToPx(50, activity));
        }
    }

    /**
     * Chooses at most one board tour per call. It is called again after chat events and from
     * notifyChildFragments, so it must tolerate repeated calls.
     */
    private void showTours() {
        // The WHIPLR flavor shows no board tours.
        if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR) {
            return;
        }

        // With two or more chats a PopupTarget is passed for "chatboardTour"; with fewer, the same
        // tag is passed a null target in the else branch.
        if (GlobalData.getInstance().getChatBoard() != null && GlobalData.getInstance().getChatBoard().getItems().size() > 1) {
            boolean hideGroupTour = false;
            // The group tour is suppressed when "swipeForGroupTour" is already handled and at
            // least one group chat is still awaiting confirmation.
            if (activity.isTagHandled("swipeForGroupTour")) {
                for (ChatBoardItem chatBoardItem : GlobalData.getInstance().getChatBoard().getItems()) {
                    if (chatBoardItem.getChatType() == ChatBoardItem.ChatType.GROUP && chatBoardItem.getStatus() == ChatBoardItem.Status.PENDING_CONFIRMATION) {
                        hideGroupTour = true;
                    }
                }
            }
            // Copied into a final so the value can be used inside the branch below.
            final boolean finalHideGroupTour = hideGroupTour;
            // The swipe or message tour follows only when the call for "chatboardTour" returns
            // false.
            if (!activity.setPopupContainer("chatboardTour", new BaseActivity.PopupTarget() {}, 1000, rootView)) {
                showGroupTourOrMessageTour(!finalHideGroupTour);
            }
        } else {
            // With zero or one chat, only "chatboardTour" is requested and no follow-up tour is
            // tried.
            activity.setPopupContainer("chatboardTour", null, 1000, rootView);
        }
    }

    /**
     * Shows the swipe tour only when it is allowed and a pending group row is fully above the
     * screen's bottom edge; otherwise it falls back to the message tour.
     */
    private void showGroupTourOrMessageTour(boolean isSwipeTourActive) {
        if (isSwipeTourActive && isGroupChatPendingVisible()) {
            activity.setPopupContainer("swipeForGroupTour", new BaseActivity.PopupTarget() {}, 1000, rootView);
        } else {
            activity.setPopupContainer("chatboardMessageTour", null, 1000, rootView);
        }
    }

    /**
     * Finds the row tagged "GroupChatPending" and returns true only when its bottom edge is on
     * screen; when no such view exists it returns false.
     */
    private boolean isGroupChatPendingVisible() {
        boolean result = false;
        View pendingRequestView = rootView.findViewWithTag("GroupChatPending");
        if (pendingRequestView != null) {
            int[] location = new int[2];
            // Screen coordinates are used because the comparison below is against the full screen
            // height, not the list's height.
            pendingRequestView.getLocationOnScreen(location);
            int top = location[1];
            int height = AppUtils.getViewHeight(pendingRequestView);
            // For example, with a screen height of 1920, top 1700 and height 200 give 20, so the
            // row counts as visible; top 1800 gives -80, so it does not. The top edge is not
            // checked.
            if (AppUtils.getScreenSize(activity).y - (top + height) >= 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Shows the notifications list, styles the two buttons and stores tab 2; the tours are posted
     * to run after the current UI work finishes.
     */
    private void selectNotificationsTab(TextView notificationsTab, TextView chatsTab, RelativeLayout updatesWrapper) {
        // Read by dismissPopup to mark notifications received when the popup closes.
        notificationsTabActive = true;
        notificationsTab.setBackgroundResource(R.drawable.button_bg_selected);
        notificationsTab.setTextColor(ContextCompat.getColor(activity, R.color.selectable_button_text_on));

        chatsTab.setBackgroundResource(R.drawable.button_bg_unselect);
        chatsTab.setTextColor(ContextCompat.getColor(activity, R.color.selectable_button_text_off));

        updatesWrapper.setVisibility(View.VISIBLE);
        chatsList.setVisibility(View.GONE);

        currentTab = notificationsTabId;

        // Posting defers the tours until after this pass, so they run once the wrapper has been
        // made visible.
        notificationsTab.post(new Runnable() {
            @Override
            public void run() {
                activity.setPopupContainer("updatesTour", null, 500, null);

                // "notificationTour" is offered only when there is at least one notification to
                // point at.
                if (NotificationManager2.getInstance().getNotifications().size() > 0) {
                    activity.setPopupContainer("notificationTour", null, 500, null);
                }
            }
        });

        AppUtils.trackScreen(activity, "Notifications");
    }

    /**
     * Mirror of selectNotificationsTab for tab 1; it posts no tours and leaves
     * notificationsTabActive unchanged.
     */
    private void selectChatsTab(TextView notificationsTab, TextView chatsTab, RelativeLayout updatesWrapper) {
        chatsTab.setBackgroundResource(R.drawable.button_bg_selected);
        chatsTab.setTextColor(ContextCompat.getColor(activity, R.color.selectable_button_text_on));

        notificationsTab.setBackgroundResource(R.drawable.button_bg_unselect);
        notificationsTab.setTextColor(ContextCompat.getColor(activity, R.color.selectable_button_text_off));

        // Only one of the two lists is visible at a time; the notifications list sits inside
        // updatesWrapper.
        updatesWrapper.setVisibility(View.GONE);
        chatsList.setVisibility(View.VISIBLE);

        currentTab = chatsTabId;

        AppUtils.trackScreen(activity, "Chat List");
    }

    /**
     * Attaches the notification adapter with a listener for the three tap kinds (action, open and
     * secondary), restores the saved scroll position and adds paging on scroll.
     */
    private void setupNotificationsList(ListView updatesList) {
        // The adapter receives the manager's list, so changes made to that list elsewhere, such as
        // removal in deleteNotification, show after notifyDataSetChanged.
        NotificationListAdapter notificationAdapter = new NotificationListAdapter(NotificationManager2.getInstance().getNotifications(), activity.getLayoutInflater(),
                new NotificationListAdapter.NotificationActionListener() {
                    @Override
                    public void onNotificationAction(final Notification notification, final CustomSwipeLayout swipeLayout) {
                        // Dispatches on notification type; any type without a branch here is
                        // ignored.
                        if (notification.getType() == Notification.NotificationType.ADD_NEW_ACTIVITY) {
                            // Skips the fetch when ActivityDetailsFragment is already present in
                            // the activity's fragment manager, so repeated taps do not stack
                            // copies.
                            if (activity.getSupportFragmentManager().findFragmentByTag(ActivityDetailsFragment.class.getName()) == null) {
                                ApiClient.buildUserIdentity().fetchMySelf(activity, notification.getUserGeneratorId(), new ApiClient.MySelfCallback() {
                                    @Override
                                    public void onResult(WPRFetisher fetisher) {
                                        if (notification.getActivity() != null) {
                                            // Opening details this way blocks the later reminder
                                            // handlers that check notificationOpened, since
                                            // nothing in this class resets the flag.
                                            notificationOpened = true;

                                            Bundle args = new Bundle();
                                            args.putParcelable("user", fetisher);
                                            args.putParcelable("activity", notification.getActivity());

                                            ActivityDetailsFragment fragment = new ActivityDetailsFragment();
                                            fragment.setArguments(args);
                                            // Added through the activity, unlike the reminder
                                            // paths, which add ActivityDetailsFragment as a child
                                            // of this fragment.
                                            activity.addFragment(fragment, R.anim.slide_in_from_bottom);
                                        }
                                    }

                                    @Override
                                    public void onError(int errorCode) {

                                    }
                                }, new ApiClient.CountIntCallback() {
                                    @Override
                                    public void onError(int errorCode) {

                                    }
                                });

                            }
                        } else if (notification.getType() == Notification.NotificationType.JOINED_ACTIVITY) {
                            // Notifications that name a joined activity get an extra "show_joined"
                            // choice in the sheet.
                            showJoinedActivityOptions(notification);
                        } else if (notification.getType() == Notification.NotificationType.JOINED_OFFLINE_EVENT) {
                            showEventOptions(notification);
                        } else if (notification.getType() == Notification.NotificationType.ADD_NEW_IMAGE) {
                            // Image and relationship options are not offered when either user has
                            // blocked the other.
                            if (!GlobalData.getInstance().getMySelf().isBlockedEitherWay(notification.getUserGeneratorId())) {
                                showImageOptions(notification);
                            }
                        } else if (notification.getType() == Notification.NotificationType.RELATIONSHIP_REQUEST) {
                            if (!GlobalData.getInstance().getMySelf().isBlockedEitherWay(notification.getUserGeneratorId())) {
                                showRelationshipOptions(notification, swipeLayout);
                            }
                        }
                    }

                    @Override
                    public void onOpenNotification(final Notification notification) {
                        // A tap on an owner reminder opens details with only the "iCreated"
                        // argument; its ActionListener adds the current user to the fetched user's
                        // searched activity members.
                        if (notification.getType() == Notification.NotificationType.ACTIVITY_REMINDER_OWNER) {
                            // Does nothing once an ADD_NEW_ACTIVITY notification has opened
                            // details in this instance.
                            if (!notificationOpened) {
                                ApiClient.buildUserIdentity().fetchMySelf(activity, notification.getUserGeneratorId(), new ApiClient.MySelfCallback() {
                                    @Override
                                    public void onResult(final WPRFetisher fetisher) {
                                        Bundle args = new Bundle();
                                        args.putParcelable("iCreated", notification.getActivity());
                                        ActivityDetailsFragment fragment = new ActivityDetailsFragment();
                                        fragment.setArguments(args);
                                        fragment.setListener(new ActivityDetailsFragment.ActionListener() {
                                            @Override
                                            public void onAction() {
                                                // Assumes the fetched user has a searched activity;
                                                // the chat list is redrawn after the member is
                                                // added.
                                                fetisher.getSearchedActivity().getMembers().add(GlobalData.getInstance().getMySelf().getUserId());
                                                chatBoardAdapter.notifyDataSetChanged();
                                            }
                                        });
                                        addChildFragment(fragment, R.anim.slide_in_from_bottom, R.id.fragment_root);
                                    }

                                    @Override
                                    public void onError(int errorCode) {

                                    }
                                }, null);
                            }
                        } else if (notification.getType() == Notification.NotificationType.ACTIVITY_REMINDER) {
                            // Checks this fragment's child manager, unlike the ADD_NEW_ACTIVITY
                            // branch, which checks the activity's manager.
                            if (getChildFragmentManager().findFragmentByTag(ProfileFragment.class.getName()) == null) {
                                ApiClient.buildUserIdentity().fetchMySelf(activity, notification.getUserGeneratorId(), new ApiClient.MySelfCallback() {
                                    @Override
                                    public void onResult(WPRFetisher fetisher) {
                                        activity.openProfile(fetisher, null);
                                    }

                                    @Override
                                    public void onError(int errorCode) {

                                    }
                                }, null);
                            }
                        } else if (notification.getType() == Notification.NotificationType.RELATIONSHIP_REQUEST) {
                            // Tapping a relationship request accepts it on the server, unless
                            // either user has blocked the other.
                            if (!GlobalData.getInstance().getMySelf().isBlockedEitherWay(notification.getUserGeneratorId())) {
                                // Local state changes only inside onComplete, so a failed request
                                // leaves the notification and the relation list as they were.
                                ApiClient.buildUserIdentity().acceptRelationRequest(activity, notification.getId(), new ApiClient.GroupLeaveListener() {
                                    @Override
                                    public void onComplete() {
                                        RelationWith relationWith = new RelationWith();
                                        relationWith.setUserId(GlobalData.getGlobal().getMySelf().getUserId());
                                        relationWith.setWithUserId(notification.getUserGeneratorId());
                                        // The additional "type" value must be a numeric string;
                                        // any other value makes Integer.parseInt throw
                                        // NumberFormatException.
                                        relationWith.setType(Integer.parseInt((String) notification.getAdditional().get("type")));
                                        relationWith.setUsername(notification.getUsername());
                                        relationWith.setStatus(RelationWith.RelationStatus.APPROVED);

                                        MySelf mySelf = GlobalData.getInstance().getMySelf();
                                        // A missing list is created first so that clear and add
                                        // never run on null.
                                        if (mySelf.getRelationWith() == null) {
                                            mySelf.setRelationWith(new ArrayList<RelationWith>());
                                        }
                                        // Clearing before adding leaves exactly one relation after
                                        // each accept, replacing any earlier one.
                                        mySelf.getRelationWith().clear();
                                        mySelf.getRelationWith().add(relationWith);

                                        // The manager's unread count drops by one only when the
                                        // request was still NEW; the local unreadNotificationCount
                                        // and header are not changed here.
                                        if (notification.getStatus() == Notification.NotificationStatus.NEW) {
                                            NotificationManager2 notificationManager = NotificationManager2.getInstance();
                                            notificationManager.setUnreadCount(notificationManager.getUnreadCount() - 1);
                                        }
                                        // Status is set before the redraw so the row shows as
                                        // approved.
                                        notification.setStatus(Notification.NotificationStatus.APPROVED);
                                        ((NotificationListAdapter) updatesList.getAdapter()).notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onError(int errorCode) {
                                        activity.showNetworkErrorPopup();
                                    }
                                });
                            }
                        } else if (notification.getType() == Notification.NotificationType.REQUEST_TO_JOIN_PUBLIC_GROUP_ACCEPTED) {
                            // Opens the accepted group's chat through the activity, using the
                            // "chatid" value from the notification's additional data as the group
                            // chat id.
                            ChatFragment fragment = new ChatFragment();
                            Bundle args = new Bundle();
                            // The cast expects a String; any other stored type throws
                            // ClassCastException.
                            args.putString("group_chat_id", (String) notification.getAdditional().get("chatid"));
                            fragment.setArguments(args);
                            activity.handleFragmentExit(fragment, -1, null, true);
                        } else if (notification.getType() == Notification.NotificationType.PRIVATE_PICTURE_REQUEST_PERMISSION) {
                            // Request and grant both open the profile pager; a grant also asks it
                            // to open the images.
                            openUserProfile(notification.getUserGeneratorId(), 1, false, null);
                        } else if (notification.getType() == Notification.NotificationType.PRIVATE_PICTURE_GRANT_PERMISSION) {
                            openUserProfile(notification.getUserGeneratorId(), 1, true, null);
                        } else if (notification.getType() == Notification.NotificationType.FAVORITES_BOTH_SIDE) {
                            // FAVORITES_BOTH_SIDE opens a chat on tap (mode 2) and the profile on
                            // the secondary action (mode 1).
                            openUserProfile(notification.getUserGeneratorId(), 2, false, null);
                        }
                    }

                    @Override
                    public void onSecondaryAction(final Notification notification) {
                        // Secondary taps on owner reminders open the members overlay, which
                        // canOpen later dismisses.
                        if (notification.getType() == Notification.NotificationType.ACTIVITY_REMINDER_OWNER) {
                            showGroupChatJoinOverlay(notification.getActivity());
                        } else if (notification.getType() == Notification.NotificationType.ACTIVITY_REMINDER) {
                            // Same gate as the primary owner reminder: details open only if
                            // notificationOpened is still false.
                            if (!notificationOpened) {
                                ApiClient.buildUserIdentity().fetchMySelf(activity, notification.getUserGeneratorId(), new ApiClient.MySelfCallback() {
                                    @Override
                                    public void onResult(final WPRFetisher fetisher) {
                                        Bundle args = new Bundle();
                                        args.putParcelable("user", fetisher);
                                        args.putParcelable("activity", notification.getActivity());
                                        ActivityDetailsFragment fragment = new ActivityDetailsFragment();
                                        fragment.setArguments(args);
                                        fragment.setListener(new ActivityDetailsFragment.ActionListener() {
                                            @Override
                                            public void onAction() {
                                                fetisher.getSearchedActivity().getMembers().add(GlobalData.getInstance().getMySelf().getUserId());
                                                chatBoardAdapter.notifyDataSetChanged();
                                            }
                                        });
                                        addChildFragment(fragment, R.anim.slide_in_from_bottom, R.id.fragment_root);
                                    }

                                    @Override
                                    public void onError(int errorCode) {

                                    }
                                }, null);
                            }
                        } else if (notification.getType() == Notification.NotificationType.RELATIONSHIP_REQUEST) {
                            // Declining changes the row status only after the server confirms; the
                            // unread count is left as it was.
                            ApiClient.buildUserIdentity().declineRelationRequest(activity, notification.getId(), new ApiClient.GroupDeleteListener() {
                                @Override
                                public void onComplete() {
                                    notification.setStatus(Notification.NotificationStatus.DECLINED);
                                    ((NotificationListAdapter) updatesList.getAdapter()).notifyDataSetChanged();
                                }

                                @Override
                                public void onError(int errorCode) {
                                    activity.showNetworkErrorPopup();
                                }
                            });
                        } else if (notification.getType() == Notification.NotificationType.RELATIONSHIP_REQUEST_APPROVE) {
                            // An approved relationship opens the other user's profile.
                            openUserProfile(notification.getUserGeneratorId(), 1, false, null);
                        } else if (notification.getType() == Notification.NotificationType.USER_COMMENTED_MY_POST
                                || notification.getType() == Notification.NotificationType.USER_LIKED_MY_COMMENT) {
                            // For comments and likes on the user's post, the post author is
                            // fetched and passed to CommentsFragment with the keyboard hidden.
                            if (!GlobalData.getInstance().getMySelf().isBlockedEitherWay(notification.getUserGeneratorId())) {
                                // These two branches pass getContext() rather than the activity
                                // field to fetchMySelf.
                                ApiClient.buildUserIdentity().fetchMySelf(getContext(), notification.getPostData().getPost().getUserId(), new ApiClient.MySelfCallback() {
                                    @Override
                                    public void onResult(WPRFetisher fetisher) {
                                        ArrayList<Object> usersList = new ArrayList<>();
                                        usersList.add(notification.getRelatedUserId());
                                        CommentsFragment commentsFragment = new CommentsFragment();
                                        Bundle args = new Bundle();
                                        args.putParcelable("post", notification.getPostData().getPost());
                                        args.putParcelable("user", fetisher);
                                        args.putBoolean("showKeyboard", false);
                                        commentsFragment.setArguments(args);
                                        addChildFragment(commentsFragment, R.anim.slide_in_from_right, R.id.fragment_root);
                                    }

                                    @Override
                                    public void onError(int errorCode) {

                                    }
                                }, new ApiClient.CountIntCallback() {
                                    @Override
                                    public void onError(int errorCode) {

                                    }
                                });
                            }
                        } else if (notification.getType() == Notification.NotificationType.USER_REPLIED_TO_MY_COMMENT
                                || notification.getType() == Notification.NotificationType.USER_LIKED_MY_REPLY) {
                            if (!GlobalData.getInstance().getMySelf().isBlockedEitherWay(notification.getUserGeneratorId())) {
                                // For replies, the comment's author is fetched instead of the
                                // post's, and both post and comment go to CommentRepliesFragment.
                                ApiClient.buildUserIdentity().fetchMySelf(getContext(), notification.getPostData().getComment().getUserId(), new ApiClient.MySelfCallback() {
                                    @Override
                                    public void onResult(WPRFetisher fetisher) {
                                        CommentRepliesFragment commentRepliesFragment = new CommentRepliesFragment();

                                        Bundle args = new Bundle();
                                        args.putParcelable("post", notification.getPostData().getPost());
                                        args.putParcelable("comment", notification.getPostData().getComment());
                                        args.putParcelable("user", fetisher);
                                        args.putBoolean("showKeyboard", false);
                                        commentRepliesFragment.setArguments(args);

                                        addChildFragment(commentRepliesFragment, R.anim.slide_in_from_right, R.id.fragment_root);
                                    }

                                    @Override
                                    public void onError(int errorCode) {

                                    }
                                }, new ApiClient.CountIntCallback() {
                                    @Override
                                    public void onError(int errorCode) {

                                    }
                                });
                            }
                        } else if (notification.getType() == Notification.NotificationType.USER_BLOCKED_IN_GROUP
                                || notification.getType() == Notification.NotificationType.USER_REMOVED_FROM_GROUP
                                || notification.getType() == Notification.NotificationType.GROUP_MESSAGE_REMOVED
                                || notification.getType() == Notification.NotificationType.PUBLIC_GROUP_DECLINED) {
                            // All four group moderation types open the same fixed FAQ page.
                            openHtmlPage();
                        } else if (notification.getType() == Notification.NotificationType.FAVORITES_BOTH_SIDE) {
                            // The secondary action opens the profile (mode 1), while the primary
                            // tap on this type opens a chat.
                            openUserProfile(notification.getUserGeneratorId(), 1, false, null);
                        }
                    }

                    @Override
                    public void onUserSelected(String userId) {
                        // A user picked inside a row opens through the activity, with the current
                        // user as the first argument.
                        activity.openProfile(GlobalData.getGlobal().getMySelf(), userId);
                    }

                    @Override
                    public void onNotificationsChanged() {
                        // The adapter calls this when the list changes, so the count is reread
                        // from the manager rather than adjusted locally.
                        unreadNotificationCount = NotificationManager2.getInstance().getUnreadCount();
                        updateNotificationsHeader();
                    }
                });
        // The adapter must be attached before setSelectionFromTop, since the position applies to
        // the list's current adapter.
        updatesList.setAdapter(notificationAdapter);
        // Restores the position saved by the last dismissPopup; for example, 4 and -30 put row 4
        // at the top, shifted up by 30 pixels.
        updatesList.setSelectionFromTop(savedUpdatesFirstPosition, savedUpdatesTopOffset);

        // Images are recycled as rows go to the scrap heap; onDestroy handles the rows still
        // attached.
        updatesList.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                // Rows without either image view, or other failures, end in the catch; the stack
                // trace is printed only with debug logging on.
                try {
                    ImageUtils.recycleImage((ImageView) view.findViewById(R.id.userImage), activity);
                    ImageUtils.recycleImage((ImageView) view.findViewById(R.id.catImage), activity);
                } catch (Exception e) {
                    if (activity.isDebugLogging()) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Only onScroll is used; the scroll-state callback is left empty.
        updatesList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The id check ties paging to the notifications list only.
                if (view.getId() == R.id.updatesListView) {
                    // Loads when the last row is showing and this end index was not used before;
                    // for example, first 12 plus 8 visible equals total 20, so the load fires
                    // once, then waits until the total grows.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && lastScrollEndIndex != firstVisibleItem + visibleItemCount) {
                        Log.d(getClass().getName(), "Notifications list last item scrolled");
                        lastScrollEndIndex = firstVisibleItem + visibleItemCount;
                        // The index is stored before loading, so further scroll events at the same
                        // end do not send a second request while this one runs.
                        loadNextNotificationsPage();
                    }
                }
            }
        });

        if (NotificationManager2.getInstance().getNotifications().size() == 0) {
        }
    }

    /**
     * Opens a fixed FAQ entry, the first subsection of the second section, rendered as HTML in
     * HelpWebPageFragment.
     */
    private void openHtmlPage() {
        FaqContent faqContent = GlobalData.getGlobal().getFaqContent();
        // Requires FaqContent to have at least two sections and that section at least one
        // subsection; otherwise get throws IndexOutOfBoundsException.
        FaqContent.FaqSection faqSection = faqContent.getSections().get(1);
        FaqContent.FaqSection.FaqSubsection subsection = faqSection.getSubsections().get(0);

        HelpWebPageFragment helpWebPageFragment = new HelpWebPageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("htmlSource", AppUtils.buildFaqHtml(activity, subsection));
        bundle.putBoolean("showHeader", true);
        helpWebPageFragment.setArguments(bundle);

        addChildFragment(helpWebPageFragment, R.anim.slide_in_from_bottom, R.id.fragment_root);
    }

    /**
     * Builds an action sheet whose option keys are compared by exact string in onItemSelected, so
     * a key added to the list needs a matching branch.
     */
    private void showJoinedActivityOptions(final Notification notification) {
        ArrayList<String> list = new ArrayList<>();
        list.add("send_message3");
        // "show_joined" is offered only when the notification carries an activity for the overlay
        // to show.
        if (notification.getActivity() != null) {
            list.add("show_joined");
        }
        list.add("show_profile3");

        ActionSheet sheet = new ActionSheet(activity);
        // The sheet's listener receives one of the keys from the list; "close12" is passed as the
        // sheet's separate close key.
        sheet.show(list, "close12", new ActionSheet.ActionSheetListener() {
            @Override
            public void onItemSelected(String action) {
                // A message choice opens a chat (mode 2), and a profile choice opens the pager
                // (mode 1).
                if (action.equals("send_message3")) {
                    openUserProfile(notification.getUserGeneratorId(), 2, false, null);
                } else if (action.equals("show_joined")) {
                    showGroupChatJoinOverlay(notification.getActivity());
                } else if (action.equals("show_profile3")) {
                    openUserProfile(notification.getUserGeneratorId(), 1, false, null);
                }
            }
        });
    }

    /**
     * Offers four event choices; the event is read once into a final so the details branch can use
     * it.
     */
    private void showEventOptions(final Notification notification) {
        final Event event = notification.getOfflineEvent();
        ArrayList<String> list = new ArrayList<>();
        list.add("send_message1");
        list.add("show_profile1");
        list.add("show_event_users");
        list.add("show_event_details");

        ActionSheet sheet = new ActionSheet(activity);
        sheet.show(list, "close12", new ActionSheet.ActionSheetListener() {
            @Override
            public void onItemSelected(String action) {
                if (action.equals("show_profile1")) {
                    openUserProfile(notification.getUserGeneratorId(), 1, false, null);
                } else if (action.equals("send_message1")) {
                    openUserProfile(notification.getUserGeneratorId(), 2, false, null);
                } else if (action.equals("show_event_details")) {
                    // Details open in EventDetailsFragment with fromEventsList set to true.
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("event", event);
                    bundle.putBoolean("fromEventsList", true);
                    EventDetailsFragment eventDetailsFragment = new EventDetailsFragment();
                    eventDetailsFragment.setArguments(bundle);
                    addChildFragment(eventDetailsFragment, R.anim.slide_in_from_right, R.id.fragment_root);
                } else if (action.equals("show_event_users")) {
                    // Despite its name, openEventDetails opens SpecificUsersFragment for the
                    // event, which is what the "users" choice needs.
                    openEventDetails(notification.getOfflineEvent());
                }
            }
        });
    }

    /**
     * Image notifications offer only message and profile choices, with the sheet's close key
     * "close13".
     */
    private void showImageOptions(final Notification notification) {
        ArrayList<String> list = new ArrayList<>();
        list.add("send_message2");
        list.add("show_profile2");

        ActionSheet sheet = new ActionSheet(activity);
        sheet.show(list, "close13", new ActionSheet.ActionSheetListener() {
            @Override
            public void onItemSelected(String action) {
                if (action.equals("show_profile2")) {
                    openUserProfile(notification.getUserGeneratorId(), 1, false, null);
                } else if (action.equals("send_message2")) {
                    openUserProfile(notification.getUserGeneratorId(), 2, false, null);
                }
            }
        });
    }

    /**
     * The swipe layout is passed through so deleteNotification can close the row after the server
     * deletes it.
     */
    private void showRelationshipOptions(final Notification notification, final CustomSwipeLayout swipeLayout) {
        ArrayList<String> list = new ArrayList<>();
        list.add("more_delete");
        list.add("show_profile2");

        ActionSheet sheet = new ActionSheet(activity);
        sheet.show(list, "close13", new ActionSheet.ActionSheetListener() {
            @Override
            public void onItemSelected(String action) {
                if (action.equals("show_profile2")) {
                    openUserProfile(notification.getUserGeneratorId(), 1, false, null);
                } else if (action.equals("more_delete")) {
                    deleteNotification(notification, swipeLayout);
                }
            }
        });
    }

    /**
     * Removes a notification on the server, then from the manager's list, and redraws the list
     * once the row has finished closing.
     */
    private void deleteNotification(final Notification notification, final CustomSwipeLayout swipeLayout) {
        ApiClient.buildUserIdentity().deleteNotificationItem(activity, notification.getId(), new ApiClient.DeleteActivityListener() {
            @Override
            public void onComplete() {
                // The manager's list is the one the adapter was built on, so the redraw below
                // drops the row.
                NotificationManager2.getInstance().getNotifications().remove(notification);
                swipeLayout.close();
                // The redraw waits for onClose, so the row closes visibly before the adapter
                // rebuilds without it.
                swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onStartOpen(SwipeLayout layout) {

                    }

                    @Override
                    public void onOpen(SwipeLayout layout) {

                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {

                    }

                    @Override
                    public void onClose(SwipeLayout layout) {
                        // The list is looked up again from rootView rather than captured from
                        // setup.
                        ListView updatesList = (ListView) rootView.findViewById(R.id.updatesListView);
                        ((NotificationListAdapter) updatesList.getAdapter()).notifyDataSetChanged();
                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

                    }
                });
            }

            // On failure the notification stays in the list and the row is not closed.
            @Override
            public void onError(int errorCode) {
                activity.showNetworkErrorPopup();
            }
        });
    }

    /**
     * Fetches the user, then in mode 1 opens the profile pager or in mode 2 opens a chat; any
     * other mode fetches and does nothing. Every caller in this class passes null for imageId.
     */
    private void openUserProfile(String userId, final int mode, final boolean openImages, final String imageId) {
        ApiClient.buildUserIdentity().fetchMySelf(activity, userId, new ApiClient.MySelfCallback() {
            @Override
            public void onResult(WPRFetisher fetisher) {
                // The pager receives a one-item list at position 0 with isSingleProfile, so only
                // this user is shown.
                if (mode == 1) {
                    ArrayList<WPRFetisher> fetishers = new ArrayList<WPRFetisher>();
                    fetishers.add(fetisher);

                    // Extras are added only when asked for, so the pager sees openImages and
                    // imageId only when they apply.
                    Intent intent = new Intent(activity, ProfilesPagerActivity.class);
                    intent.putParcelableArrayListExtra("fetishers", fetishers);
                    intent.putExtra("position", 0);
                    intent.putExtra("isSingleProfile", true);
                    if (openImages) {
                        intent.putExtra("openImages", true);
                    }
                    if (imageId != null) {
                        intent.putExtra("imageId", imageId);
                    }
                    // Started with request code 7 from this fragment.
                    startActivityForResult(intent, 7);
                } else if (mode == 2) {
                    // ChatFragment gets no arguments here; the fetched user is handed over only
                    // through setCurrentFetisher.
                    GlobalData.getGlobal().setCurrentFetisher(fetisher);
                    ChatFragment fragment = new ChatFragment();
                    addChildFragment(fragment, R.anim.slide_in_from_right, R.id.fragment_root);
                }
            }

            @Override
            public void onError(int errorCode) {
                activity.showNetworkErrorPopup();
            }
        }, new ApiClient.CountIntCallback() {
            @Override
            public void onError(int errorCode) {
                activity.showNetworkErrorPopup();
            }
        });
    }

    /**
     * Passes the event to SpecificUsersFragment with showHeader set, sliding in from the right.
     */
    private void openEventDetails(Event event) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("event", event);
        bundle.putBoolean("showHeader", true);
        SpecificUsersFragment specificUsersFragment = new SpecificUsersFragment();
        specificUsersFragment.setArguments(bundle);
        addChildFragment(specificUsersFragment, R.anim.slide_in_from_right, R.id.fragment_root);
    }

    /**
     * The parameter is a user activity and shadows the field, so the host is reached through
     * this.activity.
     */
    private void showGroupChatJoinOverlay(Activity activity) {
        // Stored so canOpen can dismiss the overlay and clear the reference on back.
        groupChatOverlay = new ActivityMembersView(this.activity);
        groupChatOverlay.show(activity, rootView, new ActivityMembersView.GroupChatJoinListener() {
            @Override
            public void onMembersChanged() {

            }

            // Opening a group chat from the overlay goes through the activity with the chosen chat
            // id, as the accepted-group notification does.
            @Override
            public void onOpenGroupChat(String chatId) {
                ChatFragment fragment = new ChatFragment();
                Bundle bundle = new Bundle();
                bundle.putString("group_chat_id", chatId);
                fragment.setArguments(bundle);
                ChatBoardFragment.this.activity.handleFragmentExit(fragment, -1, null, true);
            }

            @Override
            public void onCreateGroupClicked() {

            }

            @Override
            public void onMemberSelected(WPRFetisher fetisher) {

            }
        });
    }

    /**
     * Slides the tagged web view down by its own height over 500 ms, then removes it from its
     * parent. A view with eventWebViewTag must exist, as canOpen checks before calling.
     */
    private void closeEventWebView() {
        final WebView webView = (WebView) rootView.findViewWithTag(eventWebViewTag);
        // Y goes from 0 to 1 relative to the view's own height, a full-height downward slide.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        translateAnimation.setDuration(500);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // Removal waits for the animation to end so the view stays drawn while it slides out.
            @Override
            public void onAnimationEnd(Animation animation) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        webView.startAnimation(translateAnimation);
    }

    /**
     * Shows the bottom progress bar, asks the manager to fetch more notifications, and redraws the
     * list only if the count changed.
     */
    private void loadNextNotificationsPage() {
        final View progressBar = rootView.findViewById(R.id.updatesBottomProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        // The count before the request decides whether a redraw is needed; for example, 20 before
        // and 20 after means nothing new arrived.
        final int previousSize = NotificationManager2.getInstance().getNotifications().size();
        ApiClient.buildUserIdentity().fetchNewNotifications(activity, new ApiClient.DismissCallback() {
            @Override
            public void onComplete() {
                progressBar.setVisibility(View.GONE);
                if (AppPreferences.getInstance().isDebug(activity)) {
                    Log.i(getClass().getName(), "previousListSize = " + previousSize + " getNotifications().size = " + NotificationManager2.getInstance().getNotifications().size());
                }
                // For example, 20 before and 35 after triggers notifyDataSetChanged; equal sizes
                // leave the list as it was.
                if (previousSize != NotificationManager2.getInstance().getNotifications().size()) {
                    ListView lv = (ListView) rootView.findViewById(R.id.updatesListView);
                    ((NotificationListAdapter) lv.getAdapter()).notifyDataSetChanged();
                }
            }

            @Override
            public void onError(int errorCode) {
                progressBar.setVisibility(View.GONE);
                // Resetting the index lets the next scroll to the same end try the load again
                // after an error.
                lastScrollEndIndex = 0;
            }
        });
        if (activity.isDebugLogging()) {
            Log.d(getClass().getName(), "Loading notifications next block");
        }
    }

    /**
     * Builds the chat adapter over GlobalData's current list, restores the saved scroll position
     * and adds recycling and tour-on-scroll listeners.
     */
    private void setupChatsList(final LayoutInflater inflater) {
        // The list reference is kept for the identity check in refreshChatsAdapter.
        chatBoardItems = GlobalData.getInstance().getChatBoard().getItems();
        // The typingTimers map itself is passed, so timers added and removed in onChatMessage are
        // the same entries the adapter holds.
        chatBoardAdapter = new ChatBoardAdapter(chatBoardItems, inflater, typingTimers, refreshListener);
        chatsList.setAdapter(chatBoardAdapter);
        // Restores the position from dismissPopup; the first ever open uses 0 and 0, the top of
        // the list.
        chatsList.setSelectionFromTop(savedChatsFirstPosition, savedChatsTopOffset);

        // Only profileImage is recycled for chat rows; onDestroy does the same for rows still
        // attached.
        chatsList.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                try {
                    ImageUtils.recycleImage((ImageView) view.findViewById(R.id.profileImage), activity);
                } catch (Exception e) {
                    if (activity.isDebugLogging()) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Scroll state and first row are tracked so the swipe tour can be offered once scrolling
        // stops away from the top.
        chatsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int paramScrollState) {
                scrollState = paramScrollState;
                // Needs both a stopped list and a first visible row past 0; stopping at the very
                // top never offers the tour.
                if (firstVisibleItem > 0 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    Log.d(getClass().getName(), "Finished Scrolling");
                    if (isGroupChatPendingVisible()) {
                        activity.setPopupContainer("swipeForGroupTour", null, 1000, null);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int paramFirstVisibleItem, int paramVisibleItemCount, int paramTotalItemCount) {
                // Called on every scroll frame; only the first visible index is kept.
                firstVisibleItem = paramFirstVisibleItem;
            }
        });
    }

    /**
     * Looks up the views used by the header and the two tabs; it must run before any header or tab
     * update.
     */
    private void bindViews(View root) {
        chatsList = (ListView) root.findViewById(R.id.chatsListView);
        backClickWrap = (RelativeLayout) root.findViewById(R.id.backClickWrap);
        backTextView = (TextView) root.findViewById(R.id.backText);
        titleView = (TextView) root.findViewById(R.id.title);
        emptyNotificationsView = (TextView) root.findViewById(R.id.empty_notifications);

        subHeaderLayout = (LinearLayout) root.findViewById(R.id.subHeader);
        chatsTabButton = (TextView) root.findViewById(R.id.subHeaderLeftButton);
        notificationsTabButton = (TextView) root.findViewById(R.id.subHeaderRightButton);
    }

    /**
     * Always sets the same translated "messages_headline" text; both header updates and the
     * overlay dismissal call it.
     */
    private void updateTitle() {
        String title = AppUtils.translate(activity, "messages_headline");
        titleView.setText(title);
    }

    /**
     * Writes the chat count into the left tab label, then refreshes the title.
     */
    private void updateChatsHeader() {
        // The catch covers a board that is null or not yet loaded; the label is then left
        // unchanged and the title is still set.
        try {
            int chatsCount = GlobalData.getGlobal().getChatBoard().getItemCount();
            // For example, 3 chats give the translated label in upper case followed by " (3)"; 0
            // chats give the label alone.
            if (chatsCount > 0) {
                ((TextView) rootView.findViewById(R.id.subHeaderLeftButton)).setText(AppUtils.translate(activity, "chats").toUpperCase() + " (" + chatsCount + ")");
            } else {
                ((TextView) rootView.findViewById(R.id.subHeaderLeftButton)).setText(AppUtils.translate(activity, "chats").toUpperCase());
            }
        } catch (NullPointerException ex) {
            // The exception is printed only in debug mode and is otherwise ignored.
            if (AppPreferences.getInstance().isDebug(activity)) {
                ex.printStackTrace();
            }
        }

        // Runs whether or not the label update failed.
        updateTitle();
    }

    /**
     * Writes the unread count into the right tab label using the same format as the chats label; a
     * count of 0 or less shows no number.
     */
    private void updateNotificationsHeader() {
        if (unreadNotificationCount > 0) {
            ((TextView) rootView.findViewById(R.id.subHeaderRightButton)).setText(AppUtils.translate(activity, "notifications").toUpperCase() + " (" + unreadNotificationCount + ")");
        } else {
            ((TextView) rootView.findViewById(R.id.subHeaderRightButton)).setText(AppUtils.translate(activity, "notifications").toUpperCase());
        }

        updateTitle();
    }

	@Override
	public void showPopup() {
	}

	// Returns true when a child screen or overlay was closed.
	@Override
	public boolean canOpen(Class tab) {
  	    // Checks in a fixed order and closes only the first child found, so each back press
  	    // removes one layer; closing a profile or chat refreshes the chat list so changes made
  	    // there appear.
  	    if (removeChildFragmentByClass(ProfileFragment.class, R.anim.slide_out_to_right)) {
           refreshChatsAdapter();
		} else if (removeChildFragmentByClass(ActivityDetailsFragment.class, R.anim.slide_out_to_bottom)) {
			AdManager.getInstance().showBanner(LorrinoAnalytics.getInstance().getDefaultAdvertiser(this));
		} else if (removeChildFragmentByClass(EventDetailsFragment.class, R.anim.slide_out_to_right)) {

        } else if (removeChildFragmentByClass(ChatFragment.class, R.anim.slide_out_to_right)) {
            refreshChatsAdapter();
        } else if (removeChildFragmentByClass(CommentsFragment.class, R.anim.slide_out_to_right)) {

        } else if (removeChildFragmentByClass(CreateGroupFragment.class, R.anim.slide_out_to_right)) {

        } else if (removeChildFragmentByClass(HelpWebPageFragment.class, R.anim.slide_out_to_right)) {

        } else if (rootView.findViewWithTag(eventWebViewTag) != null) {
           // The web view check comes after all child fragments, so a fragment shown above it
           // closes first.
           closeEventWebView();
        } else if (groupChatOverlay != null) {
           // The overlay is dismissed with animation and the reference cleared, so the next call
           // falls through to false.
           groupChatOverlay.dismissAnimated();
           groupChatOverlay = null;
           updateTitle();
        } else {
  	      // False means nothing inside this popup was open to close.
  	      return false;
        }

        return true;
	}

    /**
     * Does nothing until the chat list has an adapter. The same list gets refreshHiddenItems and a
     * redraw; a replaced list gets a new adapter.
     */
    private void refreshChatsAdapter() {
        if (chatsList != null && chatsList.getAdapter() != null) {
            // Compares by reference: GlobalData replacing the list with a new instance makes this
            // false even when the contents are equal.
            if (chatBoardItems == GlobalData.getGlobal().getChatBoard().getItems()) {
                chatBoardAdapter.refreshHiddenItems();
                chatBoardAdapter.notifyDataSetChanged();
            } else {
                // Building a new adapter resets the list's scroll position, unlike the redraw path
                // above.
                chatBoardItems = GlobalData.getGlobal().getChatBoard().getItems();
                chatBoardAdapter = new ChatBoardAdapter(chatBoardItems, activity.getLayoutInflater(), typingTimers, refreshListener);
                chatsList.setAdapter(chatBoardAdapter);
            }
        }
    }

    /**
     * Set by a field initializer, so it already exists when setupChatsList or refreshChatsAdapter
     * pass it to an adapter.
     */
    private ChatBoardAdapter.OnDataChangedListener refreshListener = new ChatBoardAdapter.OnDataChangedListener() {
        @Override
        public void onDataChanged() {
            updateChatsHeader();
        }
    };

	@Override
	public void onResult(Intent data) {}

    /**
     * Handles the back text and two overlay buttons; the overlay ids hide the host's overlay and
     * the back text triggers the activity's back handling.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.info_overlay_button || id == R.id.xClose) {
            activity.hideOverlay(true);
        } else if (id == R.id.backText) {
            activity.onBackPressed();
        }
    }

    /**
     * Chat events may arrive off the UI thread, so all handling is posted through runOnUiThread.
     */
    @Override
    public void onChatMessage(ChatMessage message) {
        // activity is null until onCreateView runs, and events received before then are dropped.
        if (this.activity == null) {
            return;
        }

        final ChatMessage msg = message;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null message means the board itself changed; the adapter gets GlobalData's
                // current items and the chats header is updated.
                if (msg != null) {
                    // Typing events need a non-empty chat id; one without it falls through to no
                    // branch and is ignored.
                    if (msg.getType() == ChatMessage.MessageType.TYPING
                            && msg.getChatId() != null
                            && !msg.getChatId().isEmpty()) {

                        // Typing events marked as group chats are ignored.
                        if (msg.getChatType() == ChatBoardItem.ChatType.GROUP) {

                        } else {
                            ChatBoardItem boardItem = GlobalData.getInstance().getChatBoard().findItem(msg.getChatId());
                            // A chat found on the board as a group is also ignored, even if the
                            // message did not mark it so.
                            if (boardItem == null || boardItem.getChatType() != ChatBoardItem.ChatType.GROUP) {
                                if (AppPreferences.getInstance().isDebug(activity)) {
                                    Log.d(getClass().getName(), "received istyping");
                                }

                                // A redraw is needed only when this sender was not already shown
                                // as typing; a repeat event just restarts the timer.
                                boolean notifyDataSetChanged = true;

                                // An earlier timer for the same sender is shut down and removed so
                                // only the newest one can clear the indicator.
                                if (typingTimers.containsKey(msg.getSenderId())) {
                                    notifyDataSetChanged = false;
                                    typingTimers.get(msg.getSenderId()).shutdown();
                                    typingTimers.remove(msg.getSenderId());
                                }

                                // Clears the typing indicator once no new typing event arrives for 10 seconds.
                                final ScheduledExecutorService typingTimer = Executors.newSingleThreadScheduledExecutor();
                                // This runs on the timer thread, so the map update and adapter
                                // redraw are posted back to the UI thread. The map entry is removed
                                // before the redraw so the adapter no longer sees this sender as typing.
                                final Runnable removeTypingHandler = new Runnable() {
                                    @Override
                                    public void run() {
                                        typingTimer.shutdown();
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The entry is removed only if it is still this
                                                // timer, so a newer timer that replaced it for the
                                                // same sender is kept.
                                                if (typingTimers.get(msg.getSenderId()) == typingTimer) {
                                                    typingTimers.remove(msg.getSenderId());
                                                }
                                                chatBoardAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                };
                                // The first run comes 10 seconds after the event; since the
                                // handler shuts the executor down on that run, the repeating
                                // schedule does not fire again.
                                typingTimer.scheduleAtFixedRate(removeTypingHandler, 10, 10, TimeUnit.SECONDS);
                                // Put after scheduling, so the adapter's next redraw sees the
                                // sender as typing.
                                typingTimers.put(msg.getSenderId(), typingTimer);

                                // runOnUiThread runs the redraw at once here, since this code is
                                // already on the UI thread.
                                if (notifyDataSetChanged) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            chatBoardAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        }

                    } else if (msg.getType() == ChatMessage.MessageType.NEW_NOTIFICATION) {
                        // The list itself is assumed updated elsewhere; this branch only bumps the
                        // local count and redraws.
                        if (AppPreferences.getInstance().isDebug(activity)) {
                            Log.i(getClass().getName(), "ChatBoadrFragment handling Pubnub NEW_NOTIFICATION");
                        }

                        // Incremented locally rather than reread from the manager, so the label
                        // rises by one per event.
                        unreadNotificationCount++;
                        updateNotificationsHeader();

                        // The cast requires the notifications list to have had its adapter set in
                        // setupNotificationsList.
                        ListView notificationsList = (ListView) rootView.findViewById(R.id.updatesListView);
                        ((NotificationListAdapter) notificationsList.getAdapter()).notifyDataSetChanged();

                    } else if (msg.getType() == ChatMessage.MessageType.BLOCK_USER || msg.getType() == ChatMessage.MessageType.CHANGE_GROUP_PROPS) {
                        ((BaseAdapter) chatsList.getAdapter()).notifyDataSetChanged();
                    } else {
                        // Any other message from a sender ends that sender's typing indicator at
                        // once, without waiting for the timer.
                        if (typingTimers.containsKey(msg.getSenderId())) {
                            typingTimers.get(msg.getSenderId()).shutdown();
                            typingTimers.remove(msg.getSenderId());
                        }
                        // The list is refreshed before the header and tours, so showTours sees the
                        // updated board.
                        refreshChatsAdapter();
                        updateChatsHeader();
                        showTours();
                    }
                } else {
                    // Replaces the adapter's items with the board's current list, then updates the
                    // header count.
                    chatBoardAdapter.setItems(GlobalData.getInstance().getChatBoard().getItems());
                    updateChatsHeader();
                }
            }
        });

    }

    /**
     * Saves both lists' positions to the static fields and marks notifications received if that
     * tab was shown; any exception, such as views never bound after an early return, is caught.
     */
    @Override
	public void dismissPopup() {
        // The catch also stops a null chatsList, left by onCreateView's early return, from
        // escaping.
        try{
            // The first visible position and the first child's top offset together restore the
            // exact scroll; for example, 4 and -30.
            savedChatsFirstPosition = chatsList.getFirstVisiblePosition();

            // An empty list has no child, so the offset falls back to 0.
            View firstChatRow = chatsList.getChildAt(0);
            savedChatsTopOffset = (firstChatRow == null) ? 0 : firstChatRow.getTop();

            // The notifications list position is saved only when that list is found under
            // rootView.
            if ((ListView) rootView.findViewById(R.id.updatesListView) != null) {
                savedUpdatesFirstPosition = ((ListView) rootView.findViewById(R.id.updatesListView)).getFirstVisiblePosition();

                View firstUpdateRow = ((ListView) rootView.findViewById(R.id.updatesListView)).getChildAt(0);
                savedUpdatesTopOffset = (firstUpdateRow == null) ? 0 : firstUpdateRow.getTop();
            }

            // Uses notificationsTabActive, so notifications shown by an automatic switch are
            // marked received too, unlike onPause.
            if (notificationsTabActive) {
                NotificationManager2.getInstance().markReceived(activity);
            }
        } catch(Exception ex) {
            if (AppPreferences.getInstance().isDebug(activity)) {
                ex.printStackTrace();
            }
        }
	}

	/**
	 * Refreshes both headers, both lists and the tours from global state; it returns early when
	 * there is no chat board to show.
	 */
	@Override
	public void notifyChildFragments() {
        // Without a board there is nothing to refresh, and the headers keep their current text.
        if (GlobalData.getInstance().getChatBoard() == null) {
            return;
        }

        updateChatsHeader();

        unreadNotificationCount = NotificationManager2.getInstance().getUnreadCount();
        updateNotificationsHeader();

        // Uses setItems rather than a new adapter, so the scroll position is kept.
        chatBoardAdapter.setItems(GlobalData.getInstance().getChatBoard().getItems());
        chatBoardAdapter.notifyDataSetChanged();

        // Assumes setupNotificationsList has already attached the adapter to this list.
        ListView lv = (ListView) rootView.findViewById(R.id.updatesListView);
        ((NotificationListAdapter) lv.getAdapter()).notifyDataSetChanged();

        showTours();
	}

    /**
     * Recycles the profile images of the rows still attached; rows already on the scrap heap were
     * handled by the recycler listener.
     */
    @Override
    public void onDestroy() {
        if (chatsList != null) {
            // Goes by attached child views, not by adapter items, since only these rows still hold
            // images.
            for (int i = 0; i < chatsList.getChildCount(); i++) {
                ImageUtils.recycleImage((ImageView) chatsList.getChildAt(i).findViewById(R.id.profileImage), activity);
            }
        }

        super.onDestroy();
    }

    /**
     * Marks notifications received only when the user tapped the notifications tab; dismissPopup
     * covers the case where the tab was chosen automatically.
     */
    @Override
    public void onPause() {
        if (notificationsTabPicked) {
            NotificationManager2.getInstance().markReceived(activity);
        }
        super.onPause();
    }

    /**
     * Only the notifications tab is written; when chats is current the key is absent and
     * setupContent keeps the static currentTab.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (currentTab == notificationsTabId) {
            outState.putInt("screenTab", currentTab);
        }
        super.onSaveInstanceState(outState);
    }
}
