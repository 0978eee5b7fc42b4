/*
 * Builds the main screen: a pull-to-refresh, staggered grid of member tiles that is wider than the
 * screen and slides sideways, plus a title bar of search filters, a footer that swaps in child
 * fragments for the other tabs, and chat and event badges. A search clears the shared member list
 * in GlobalData and puts the own profile at index 0. loadNextBlock then fetches pages of 24 on a
 * background task, loadBlock appends them, addFetisherView places and bindFetisherView fills one
 * tile each, and the last tile calls endLoad, which adds the views and staggers their reveal
 * through showFetisher. While a load runs the loading flag is set, and scrolls, pulls, reloads and
 * tile taps are recorded as request flags that showFetisher replays once the last tile is shown.
 * Filters live in the shared entity map of GlobalData under keys such as online, new_users, into,
 * username, offlineevent and survey, and each title bar toggle rewrites that map and calls
 * startSearch.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.animation.Animator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.ObservableScrollView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.handmark.pulltorefresh.library.ScrollViewListener;
import com.pelrorel.social_core_lib.activities.LoginActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.activities.SignUpActivity;
import com.pelrorel.social_core_lib.activities.WelcomeActivity;
import com.pelrorel.social_core_lib.ResideMenu.ResideMenu;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.chatutils.ChatBoard;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.chatutils.PublicGroup;
import com.pelrorel.social_core_lib.customviews.ActivitiesSectionMainScreen;
import com.pelrorel.social_core_lib.customviews.CustomProfileViewPager;
import com.pelrorel.social_core_lib.customviews.HorizontalScrollListener;
import com.pelrorel.social_core_lib.customviews.MyHorizontalScrollView;
import com.pelrorel.social_core_lib.customviews.ObservableHorizontalScrollView;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.entities.Competition;
import com.pelrorel.social_core_lib.entities.Event;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.entities.ParamList;
import com.pelrorel.social_core_lib.entities.StatusFlagsItem;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.config.AppConfig;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.feed.Post;
import com.pelrorel.social_core_lib.interfaces.ChatEventListener;
import com.pelrorel.social_core_lib.interfaces.ScrollListener;
import com.pelrorel.social_core_lib.notifications.Notification;
import com.pelrorel.social_core_lib.notifications.NotificationManager2;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GPS;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.LocaleUnits;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;
import com.pelrorel.social_core_lib.utils.ScaledBitmap;
import com.pelrorel.social_core_lib.utils.VolleySingleton;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Chat messages arrive through onChatMessage, which only recounts the unread badges on the title
 * bar and the groups footer tab.
 */
public class MainPageFragment extends PopupFragment implements ChatEventListener {
    /**
     * Static, so the value outlives one fragment instance; it mirrors whether the online key is in
     * the shared entity map and is forced off whenever new users mode is entered.
     */
    private static boolean onlineOn = false;
    private static boolean unusedFlag = false;
    /**
     * Static like onlineOn; true while the new_users key is in the entity map, during which the
     * online toggle stays dimmed and disabled.
     */
    private static boolean newUsersOn = false;
    /**
     * Static gender choice of the anonymous filter pair: 0 for none, 1 for the men button (into
     * value 1), 2 for the women button (into value 2).
     */
    private static int anonFilterSelection = 0;
    public static int startTab;

    private RequestQueue requestQueue;
    private Bitmap maskBitmap;
    private MyHorizontalScrollView horizontalScroll;
    private PullToRefreshScrollView pullRefreshScroll;
    /**
     * Left margin of the first tile in even rows, one gap plus half a tile; on a 1080 px screen
     * with 302 px tiles and a 57 px gap it is 57 + 151 = 208 px, and half a gap less (180 px) is
     * the centred horizontal scroll position.
     */
    private int centerOffset;
    /**
     * Column count of the row being filled; addFetisherView flips it between columnCount and
     * alternateColumnCount each time a row is complete, and searches and reloads reset it to
     * three.
     */
    private int itemsPerRow;
    private RelativeLayout contentLayout;
    /**
     * Horizontal space between tiles, derived in onCreateView from the screen width left over by
     * three tiles; it also sets the horizontal snap thresholds.
     */
    private int gap;
    private RelativeLayout errorEmptyCase;
    private TextView wentWrongText;
    private TextView wentWrongPullRefText;
    private ImageView menuLogo;
    private ImageView menuLogoDekadom;
    private RelativeLayout header;
    private RelativeLayout mainLayout;
    private TextView mainPageTitle;
    private RelativeLayout backClickWrap;
    private RelativeLayout backContextHeader;
    private View heightCapture;
    private TextView bubbleCountText;
    private WhiplrProgressBar loadingMembers;
    private TextView allProfilesShowing;
    private RelativeLayout expandableLayout;
    private View rootView;
    private View myProfileView;
    private MainActivity mainActivity;
    /**
     * Single-thread scheduler that reruns startSearch; each search replaces it, and
     * stopAutoRefresh and onDestroy shut it down.
     */
    private ScheduledExecutorService refreshExecutor;
    private LinearLayout loadingPlay;
    private RelativeLayout menuClickWrap;
    private View titleBarOnline;
    private ImageView titleBarFilter;
    private RelativeLayout titleBarBubble;
    private ImageView titleBarBubbleImg;
    private ImageView titleBarFav;
    private ImageView titleBarNew;
    private TextView menuSignUp;
    private ImageView anonFilterWomen;
    private ImageView anonFilterMen;
    private LinearLayout filterInfo;
    private ImageView favEmptyCaseIcon;
    private ImageView onlineEmptyCaseIcon;
    private ImageView filterEmptyCaseIcon;
    private TextView filterInfoText;
    private GPS anonLocation;
    private RelativeLayout resultInfoLayout;
    /**
     * Tiles currently on screen keyed by user id; on a full reload endLoad matches new tiles
     * against it to slide a member from its old slot to its new one, and showFetisher rebuilds it
     * from the global list after the last tile.
     */
    private HashMap<String, WPRFetisher> visibleFetishers;
    /**
     * Tiles made by the current load; addFetisherView appends to it from background tasks while
     * endLoad iterates over it on the handler thread, and showFetisher empties it after the last
     * tile.
     */
    private CopyOnWriteArrayList<WPRFetisher> fetisherList;
    private LinearLayout activitiesContainer;
    View momentsContainer;
    ObservableScrollView scrollView;
    TextView resultsInfo;
    ImageView closeSearchResults;
    View adWrapper;
    RelativeLayout mainPageWrapper;
    private ResideMenu resideMenu;
    /**
     * Bound to the thread that constructs the fragment; endLoad posts all its view work through it
     * rather than touching views from the AsyncTask threads.
     */
    private Handler handler = new Handler();
    /**
     * Rows alternate between three and four tiles; the four-tile rows make the grid wider than the
     * screen, which is why the grid sits inside a horizontal scroll view.
     */
    final int columnCount = 3;
    final int alternateColumnCount = 4;
    private int pageIndex = 0;
    int rowsOnScreen = 0;
    private boolean viewsInflated = false;
    private boolean firstLoad = true;
    private int rowIndex = 0;
    private int colIndex = 0;
    private boolean canLoadNext = true;
    /**
     * Fraction of a tile height by which each row is pulled up over the one above; with a 348 px
     * tile, (int) (348 * 0.13) = 45 px per row, multiplied by the row index.
     */
    private final double overlapRatio = 0.13d;
    private int itemWidth = 0;
    private int itemHeight = 0;
    boolean hardLimitExceeded = false;
    private boolean loading = false;
    /**
     * Auto-refresh period in seconds, 900 s or 15 minutes, used as both the first delay and the
     * repeat period.
     */
    private final int refreshIntervalSeconds = 15 * 60;
    /**
     * Last horizontal position recorded by the scroll listener; both the listener's state change
     * and the release snap read this stored value rather than the new one.
     */
    private int scrollX = 0;
    /**
     * User id of the tile that got ACTION_DOWN inside its diamond; a tap opens a profile only when
     * ACTION_UP lands inside the same tile's diamond.
     */
    private String pressedFetisherId = null;
    /**
     * Grid position of a tile tapped while a load runs, with Integer.MIN_VALUE meaning none;
     * showFetisher opens that profile after the last tile and then resets it.
     */
    private int pendingClickPosition = Integer.MIN_VALUE;
    /**
     * Progress spinner of the tile waiting in pendingClickPosition; it is hidden when another tile
     * is tapped during the same load or when the queued profile opens.
     */
    View pendingProgressView = null;
    /**
     * Snap states of the horizontal scroll; in stateLeft or stateRight a drag toward the other
     * side stops at the centre, and a vertical scroll or a search brings it back to stateCenter.
     */
    private final int stateLeft = 0;
    private final int stateRight = 1;
    private final int stateCenter = 2;
    private int scrollState = stateCenter;
    /**
     * Left margins in dp for the bubble count text, smaller as the count gains digits;
     * updateBubbleMargin picks one.
     */
    private final int marginDefault = 12;
    private final int marginTwoDigit = 8;
    private final int marginThreeDigit = 3;
    private boolean touchedScroll = false;
    /**
     * Set by startSearch and cleared once the last tile of that search is shown; while set after
     * the first load, endLoad slides members that stay on screen instead of revealing every tile
     * again.
     */
    private boolean fullReload = false;
    /**
     * Set by reloadFeed so tiles laid out from memory are shown without the staggered delay and
     * the loading overlay stays up until the last one.
     */
    private boolean resetting = false;
    /**
     * Request flags recorded while a load runs; showFetisher replays at most one of them after the
     * last tile, refresh before next block before reload, and then clears all three.
     */
    private boolean requestedNextBlock = false;
    private boolean requestedRefresh = false;
    private boolean requestedReload = false;
    /**
     * Set when the scroll listener starts a block itself, so its next end-of-list callback is
     * swallowed once instead of queueing a second block.
     */
    private boolean skipNextBlockLoad = false;
    /**
     * Last vertical scroll direction, so the result bar fades only when the direction changes
     * rather than on every scroll step.
     */
    private boolean scrolledUp = false;
    private boolean scrolledDown = false;
    private final int unusedOffset = 1;
    private int lastScrollY = 0;
    /**
     * True while the result bar above the grid shows a search term, event or survey;
     * setResultInfoVisible animates the bar only then.
     */
    boolean searchResultsShown = false;
    private int lastBubbleCount = 0;
    private int lastGroupsUnread = 0;
    /**
     * Tab ids stored in currentTab; the showXTab methods compare against them to decide whether a
     * switch is needed.
     */
    public final int TAB_PROFILES = 1;
    public final int TAB_ACTIVITIES = 2;
    public final int TAB_MOMENTS = 3;
    public final int TAB_EVENTS = 4;
    public final int TAB_GROUPS = 5;
    public int currentTab = TAB_PROFILES;
    private LinearLayout eventsContainer = null;
    private LinearLayout groupsContainer = null;

    /**
     * Shared by the groups button and its image and text, so a tap on any of them makes the same
     * onMenuItemSelected call with index 4.
     */
    private View.OnClickListener footerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mainActivity.onMenuItemSelected(R.id.main_page, 4, null);
        }
    };

    /**
     * True while a fade of the result bar runs, so a fade-in started during a fade-out begins from
     * the header's current alpha instead of from 0.
     */
    private boolean footerAnimating = false;
    /**
     * Guards the first search so only one of the delayed fallback in onCreateView and
     * initialSearch starts it.
     */
    boolean initialSearchDone = false;
    /**
     * Set by the delayed fallback search; a later initialSearch call then runs one more search and
     * clears it.
     */
    boolean pendingSearch = false;
    /**
     * Measured height of the event panel in expandableLayout, filled by a layout listener in
     * showEventPanel and used as the slide distance.
     */
    int searchBarHeight = 0;
    /**
     * True until the event panel is opened once; the first opening slides 50 dp less because the
     * panel starts with its lower part already showing.
     */
    boolean expandFirst = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (GlobalData.getGlobal().isBusy()) {
            return null;
        }
        mainActivity = (MainActivity) getActivity();

        if (AppPreferences.getInstance().isDebug(mainActivity) && savedInstanceState != null)
            Log.d(getClass().getName(), "savedInstanceState exists");

        // Finishes the welcome and login activities still referenced through their static instance
        // fields and clears those fields.
        if (WelcomeActivity.instance != null) {
            WelcomeActivity.instance.finish();
            WelcomeActivity.instance = null;
        }
        if (LoginActivity.instance != null) {
            LoginActivity.instance.finish();
            LoginActivity.instance = null;
        }

        rootView = mainActivity.getLayoutInflater().inflate(R.layout.fragment_main_page, null);

        try {
            visibleFetishers = new HashMap<String, WPRFetisher>();
            fetisherList = new CopyOnWriteArrayList<WPRFetisher>();

            // Without a config model nothing can be sized or searched, so the unbound layout is
            // returned and no search starts.
            if (ConfigManager.getInstance().getConfig().getModel() == null) {
                return rootView;
            }

            // Marks GlobalData busy; the check at the top of this method returns null whenever the
            // flag is set.
            GlobalData.getGlobal().setBusy(true);

            bindViews(rootView);
            setTexts();
            setFonts();

            // The chat bubble stays dimmed and disabled until setupChatBoard has a board to count.
            AppUtils.setAlphaCompat(titleBarBubble, 0.5f);
            titleBarBubble.setEnabled(false);

            Point screenDimensions = AppUtils.getScreenSize(mainActivity);
            // Each tile is 28% of the screen width, for example (int) (1080 * 0.28) = 302 px.
            itemWidth = (int) (screenDimensions.x * 0.28d);

            // Must run after itemWidth is known: it scales the mask to that width, which sets
            // itemHeight and then rowsOnScreen.
            initLocation();

            if (mainActivity.isTagHandled("mainPageTour"))
                mainActivity.addTouchInterceptor();

            resideMenu = mainActivity.getResideMenu();

            // Anonymous or missing users get a sign-up button in place of the chat bubble, online
            // and filter buttons, and the WHIPLR app id also adds the two gender filter buttons.
            if (GlobalData.getInstance().getMySelf() == null || GlobalData.getInstance().getMySelf().isAnonymous()) {

                titleBarBubble.setVisibility(View.GONE);
                titleBarOnline.setVisibility(View.GONE);
                titleBarFilter.setVisibility(View.GONE);
                menuSignUp.setVisibility(View.VISIBLE);
                menuSignUp.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tracks which tab the sign-up tap came from before opening the
                                // welcome screen; a tap on the activities tab sends no event.
                                if (currentTab == TAB_PROFILES) {
                                    AppUtils.trackEvent(mainActivity, "anonymous header signup button main", "anonymous header", null);
                                } else if (currentTab == TAB_MOMENTS) {
                                    AppUtils.trackEvent(mainActivity, "anonymous header signup button shots", "anonymous header", null);
                                } else if (currentTab == TAB_GROUPS) {
                                    AppUtils.trackEvent(mainActivity, "anonymous header signup button groups", "anonymous header", null);
                                } else if (currentTab == TAB_EVENTS) {
                                    AppUtils.trackEvent(mainActivity, "anonymous header signup button events", "anonymous header", null);
                                }
                                startActivity(new Intent(mainActivity, WelcomeActivity.class));
                            }
                        }
                );

                // Adds the root view to the side menu's ignored views; showPopup adds it again for
                // every user type a few lines later.
                resideMenu.addIgnoredView(rootView);
                if (getString(R.string.app_id).equals(AppTypes.Orientation.WHIPLR.getCode()))
                    setupAnonFilters();
            }

            // Restores the lit online icon when the online filter is still in the shared entity
            // map, and syncs the static flag to it.
            if (GlobalData.getInstance().getEntityMap().containsKey("online")) {
                titleBarOnline.setBackgroundResource(R.drawable.online_icon_on);
                onlineOn = true;
            }

            // Spreads the space left by three tiles over three gaps, minus 1 px; for 1080 px and
            // 302 px tiles, (1080 - 906) / 3 - 1 = 57.
            gap = (screenDimensions.x - itemWidth * columnCount) / (columnCount) - 1;
            // Example: 57 + 302 / 2 = 208, the left margin of the first tile in even rows.
            centerOffset = gap + itemWidth / 2;
            itemsPerRow = columnCount;
            mainPageWrapper = (RelativeLayout) rootView.findViewById(R.id.main_page_wrapper);
            FrameLayout.LayoutParams mainPageWrapperLayoutParams = (FrameLayout.LayoutParams) mainPageWrapper.getLayoutParams();

            // The wrapper is as wide as a four-tile row with four gaps, 4 * 302 + 4 * 57 = 1436 px
            // in the example, so it overflows a 1080 px screen and the horizontal scroll reveals
            // the outer tiles.
            mainPageWrapperLayoutParams.width = itemWidth * alternateColumnCount + gap * alternateColumnCount;

            horizontalScroll.setSmoothScrollingEnabled(true);
            horizontalScroll.setScrollViewListener(new HorizontalScrollListener() {

                @Override
                public void onScrollChanged(ObservableHorizontalScrollView scrollView, int l, int t, int oldl, int oldt) {

                    // The centred position, 208 - 57 / 2 = 180 px in the example.
                    int maxX = centerOffset - gap / 2;

                    // While snapped to one edge, a drag toward the other edge is held at the
                    // centre position, so the grid cannot jump from one edge straight to the
                    // other.
                    if (scrollState == stateLeft && l > maxX) {
                        horizontalScroll.scrollTo(maxX, t);
                        l = maxX;
                    } else if (scrollState == stateRight && l < maxX) {
                        horizontalScroll.scrollTo(maxX, t);
                        l = maxX;
                    } else if (scrollX > centerOffset + itemWidth / 2 - gap) {
                        scrollState = stateRight;
                    } else if (scrollX < gap) {
                        scrollState = stateLeft;
                    }
                    scrollX = l;
                }
            });

            // Snap the horizontal scroll to the left, center or right position on release
            horizontalScroll.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    touchedScroll = true;

                    switch (event.getAction()) {

                        // On release the grid snaps to one of three positions using the same
                        // thresholds as the scroll listener: right at centreOffset + itemWidth / 2
                        // (359 px in the example), left at 0, otherwise the centre at 180 px.
                        // Returning true keeps the up event from reaching the scroll view itself.
                        case MotionEvent.ACTION_UP:
                            if (scrollX > centerOffset + itemWidth / 2 - gap) {
                                horizontalScroll.scrollTo(centerOffset + itemWidth / 2, 0);
                                scrollState = stateRight;
                                touchedScroll = true;
                                return true;
                            } else if (scrollX < gap) {
                                horizontalScroll.scrollTo(0, 0);
                                scrollState = stateLeft;
                                touchedScroll = true;
                                return true;
                            } else {
                                horizontalScroll.scrollTo(centerOffset - gap / 2, 0);
                                scrollState = stateCenter;
                                touchedScroll = true;
                                return true;
                            }
                    }

                    // Every other touch action falls through to the scroll view, so dragging works
                    // as usual.
                    return false;
                }
            });

            horizontalScroll.setInitialScroll(centerOffset - gap / 2);

            // The pull-to-refresh wrapper holds an ObservableScrollView; its listener drives
            // paging at the bottom and the fading of the result bar.
            scrollView = (ObservableScrollView) pullRefreshScroll.getRefreshableView();
            scrollView.setScrollViewListener(
                    new ScrollViewListener() {
                        @Override
                        public void onScrollChanged(ScrollView view, int x0, int y0, int oldX, int oldY) {
                            // Any vertical scroll brings a grid snapped to an edge back to the
                            // centre.
                            if (scrollState == stateLeft || scrollState == stateRight) {
                                horizontalScroll.scrollTo(centerOffset - gap / 2, 0);
                                scrollState = stateCenter;
                            }

                            // Reaching the bottom while the no-more-members label is hidden either
                            // shows the subscription or sign-up popup when the cap was hit, starts
                            // the next block when paging is open, or queues the block behind the
                            // running load.
                            if (pullRefreshScroll.hasReachedEnd() && allProfilesShowing.getVisibility() != View.VISIBLE) {
                                if (hardLimitExceeded) {
                                    if (!GlobalData.getGlobal().getMySelf().isAnonymous()) {
                                        mainActivity.showDekadomPopup(0);
                                    } else
                                        mainActivity.showAnonymousPopup();
                                    loadingMembers.setVisibility(View.INVISIBLE);
                                } else if (canLoadNext) {
                                    canLoadNext = false;
                                    if (allProfilesShowing.getVisibility() != View.VISIBLE) {
                                        // The cap is maxSearchResults, or freeMaxSearchResults for
                                        // anonymous users and users whose isSubscriptionActive is
                                        // true; loadNextBlock applies the same split to decide
                                        // whether to load.
                                        int pullRefreshCount = (Integer) ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxSearchResults);
                                        if (GlobalData.getGlobal().getMySelf().isAnonymous() || GlobalData.getGlobal().getMySelf().isSubscriptionActive())
                                            pullRefreshCount = (Integer) ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.freeMaxSearchResults);

                                        // The list holds the own profile at index 0, so size()-1 is the
                                        // number of other members. The spinner is shown only while
                                        // that number is still under the configured cap.
                                        if (((GlobalData.getInstance().getFetisherList().size() - 1) < pullRefreshCount)) {
                                            loadingMembers.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    Log.i(getClass().getName(), "Loading next block");
                                    // Marks that this listener started the block, so its next
                                    // end-of-list callback is skipped instead of queued.
                                    skipNextBlockLoad = true;
                                    loadNextBlock();
                                } else if (!skipNextBlockLoad) {
                                    if (AppPreferences.getInstance().isDebug(mainActivity))
                                        Log.i(getClass().getName(), "setting requestedNextBlock to true");
                                    requestedNextBlock = true;
                                } else {
                                    skipNextBlockLoad = false;
                                    return;
                                }
                            }

                            // Outside the WHIPLR flavor the result bar fades out on the first
                            // downward step and back in on the first upward step.
                            if (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR) {
                                if (y0 > lastScrollY) {
                                    if (!scrolledDown) {
                                        scrolledDown = true;
                                        scrolledUp = false;
                                        setResultInfoVisible(false);
                                    }
                                } else if (y0 < lastScrollY) {
                                    if (!scrolledUp) {
                                        scrolledUp = true;
                                        scrolledDown = false;
                                        setResultInfoVisible(true);
                                    }
                                }
                                lastScrollY = y0;
                            }
                        }
                    }
            );
            pullRefreshScroll.setOnRefreshListener(
                    new PullToRefreshBase.OnRefreshListener<ScrollView>() {
                        @Override
                        public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                            // While a tapped profile waits to open, a pull only closes the refresh
                            // indicator.
                            if (pendingClickPosition != Integer.MIN_VALUE) {
                                pullRefreshScroll.onRefreshComplete();
                            } else if (canLoadNext) {
                                startSearch();
                            } else {
                                requestedRefresh = true;
                            }
                        }
                    }
            );

            titleBarBubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A title bar tap while touches are not blocked marks the main page tour as
                    // shown and then sets the activity's touch blocking.
                    if (!mainActivity.isTouchBlocked()) {
                        markTourSeen();
                    }
                    AppUtils.playSound(mainActivity, R.raw.generic_button, 0);
                    mainActivity.handleFragmentExit(new ChatBoardFragment(), -1, null, true);
                }
            });
            AppUtils.enableTouchFade(titleBarBubble);

            // External host users get no online toggle handler; setupTitleBarNew puts them in new
            // users mode instead, which also disables the online toggle.
            if (GlobalData.getGlobal().getMySelf().getUserType() != WPRFetisher.UserType.EXTERNAL_HOST) {
                AppUtils.enableTouchFade(titleBarOnline);

                titleBarOnline.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!mainActivity.isTouchBlocked()) {
                            markTourSeen();
                        }
                        // Ignored while a load runs; otherwise the toggle adds or removes the
                        // online key with value 1, flips the static flag and searches again.
                        if (!loading) {
                            AppUtils.playSound(mainActivity, R.raw.generic_button, 0);
                            if (!onlineOn) {
                                titleBarOnline.setBackgroundResource(R.drawable.online_icon_on);
                                ParamList onlineFilter = new ParamList("online");
                                onlineFilter.addValue("1");
                                GlobalData.getInstance().getEntityMap().put("online", onlineFilter);
                            } else {
                                titleBarOnline.setBackgroundResource(R.drawable.online_icon_off);
                                GlobalData.getInstance().getEntityMap().remove("online");
                            }
                            onlineOn = onlineOn ? false : true;
                            startSearch();
                        }
                    }
                });
            }

            titleBarFilter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!mainActivity.isTouchBlocked()) {
                        markTourSeen();
                    }
                    AppUtils.playSound(mainActivity, R.raw.generic_button, 0);
                    // The filter screen slides in over mainLayout as a child fragment; canOpen
                    // closes it and searches again when it was applied.
                    addChildFragment(new FilterFragment(),
                            R.anim.slide_in_from_right,
                            R.id.mainLayout);
                }
            });

            showPopup();

            // The menu button opens the side menu for signed-in users and the anonymous prompt
            // otherwise; it is wired only when an own user exists.
            if (GlobalData.getInstance().getMySelf() != null) {
                menuClickWrap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.hideKeyboard(resideMenu);
                        if (GlobalData.getInstance().getMySelf() != null && !GlobalData.getInstance().getMySelf().isAnonymous())
                            resideMenu.openMenu(0);
                        else
                            mainActivity.showAnonymousPopup();
                    }
                });
            }

            // First creation: search right away if a location has arrived, otherwise wait 5
            // seconds and search without one.
            if (savedInstanceState == null) {

                if (!GlobalData.getInstance().isFirstLocation()) {
                    if (mainActivity != null && mainActivity.isDebugLogging())
                        Log.d(getClass().getName(), "GPS data available, performing search");
                    startSearch();
                } else {

                    // Without GPS data, search anyway after a delay
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // initialSearchDone lets only the first of this fallback and
                            // initialSearch search; pendingSearch then tells a later initialSearch
                            // to search once more.
                            synchronized (this) {
                                if (!initialSearchDone) {
                                    initialSearchDone = true;

                                    if (mainActivity != null) {
                                        if (mainActivity.isDebugLogging())
                                            Log.d(getClass().getName(), "GPS data not available, performing search anyhow");
                                        pendingSearch = true;
                                        startSearch();
                                    }
                                }
                            }
                        }
                    }, 5000);

                }
            } else {
                // After re-creation the member list in GlobalData is still filled, so more than
                // the own entry means the grid is rebuilt from memory by reloadFeed instead of
                // searching.
                if (savedInstanceState.containsKey("hardLimitExceeded"))
                    hardLimitExceeded = savedInstanceState.getBoolean("hardLimitExceeded");
                if (GlobalData.getGlobal().getFetisherList().size() > 1) {
                    reloadFeed();
                } else {
                    initialSearch();
                }

            }

            // The tremble argument shakes the page on first creation; resetFooterLayout also reads
            // it to mark competitions and events as watched instead of badging them.
            if (savedInstanceState == null && getArguments() != null && getArguments().containsKey("tremble")) {
                shakeView(rootView);
            }

            AppUtils.enableTouchFade(menuClickWrap);
            AppUtils.enableTouchFade(titleBarFilter);
            AppUtils.enableTouchFade(menuSignUp);
            AppUtils.enableTouchFade(anonFilterMen);
            AppUtils.enableTouchFade(anonFilterWomen);

            setupFooter2();
            setupTitleBarNew();

            // Anonymous users skip the chat board and the pending event check.
            if (!GlobalData.getGlobal().getMySelf().isAnonymous()) {
                setupChatBoard();
                checkPendingEvents();
            }
        } catch (Exception ex) {
            if (mainActivity.isDebugLogging())
                ex.printStackTrace();
        }
        // The header swallows every touch, so taps on it never reach the grid beneath.
        header.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return rootView;
    }

    /**
     * Sets up the footer tab buttons, the content paddings and the competition and event badges,
     * then adds bottom spacing for users without banners and adjusts the logo padding for the GUYZ
     * flavor.
     */
    private void setupFooter2() {
        setupFooter();
        resetContentLayoutPadding();
        resetFooterLayout();

        if (GlobalData.getGlobal().getMySelf().isNoBannerUser()) {
            // No-banner users get 50 dp of bottom padding on the grid and the loading spinner sits
            // 55 dp above the bottom.
            contentLayout.setPadding(0, 0, 0, AppUtils.dpToPx(50, mainActivity));
            ((RelativeLayout.LayoutParams) loadingMembers.getLayoutParams()).bottomMargin = AppUtils.dpToPx(55, mainActivity);
        }

        if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.GUYZ) {
            menuLogo.setPadding(menuLogo.getPaddingLeft(),
                    AppUtils.dpToPx(2, mainActivity), AppUtils.dpToPx(2, mainActivity),
                    AppUtils.dpToPx(2, mainActivity));
            ((RelativeLayout.LayoutParams) menuLogo.getLayoutParams()).leftMargin = AppUtils.dpToPx(2, mainActivity);
        }
    }

    /**
     * Loads gifts with no callback, then competitions and events, each of which may reveal a badge
     * on its footer tab.
     */
    private void resetFooterLayout() {
        ApiClient.getInstance().loadGifts(mainActivity, (ApiClient.GiftsCallback) null);

        ApiClient.getInstance().loadCompetitions(mainActivity, new ApiClient.CompetitionListCallback() {

            @Override
            public void onError(int requestId) {

            }

            @Override
            public void onSuccess(ArrayList<Competition> competitions) {
                if (competitions == null) return;

                // Competitions with status 0 or 5 are skipped; each other one is stored as the
                // global competition in turn, and the loop stops at the first one not yet watched.
                for (Competition c : competitions) {
                    if (c.getStatus() == 0 || c.getStatus() == 5)
                        continue;
                    else {
                        GlobalData.getInstance().setCompetition(c);

                        ArrayList<String> viewedCompetitions = AppPreferences.getInstance().getWatchedCompetitions(mainActivity);
                        if (viewedCompetitions.contains(c.getId()))
                            continue;

                        // With the tremble argument that competition is marked watched instead of
                        // badged; otherwise the moments badge shows when the preferences allow it.
                        if (getArguments() != null && getArguments().containsKey("tremble")) {
                            AppPreferences.getInstance().addWatchedCompetition(mainActivity, c.getId());
                        } else if (AppPreferences.getInstance().isCompetitionShouldShow(mainActivity)) {
                            rootView.findViewById(R.id.momentsV).setVisibility(View.VISIBLE);
                        }
                        return;
                    }
                }
            }
        });

        ApiClient.getInstance().fetchEvents(mainActivity, false, null, new ApiClient.EventListCallback() {
            @Override
            public void onError(int requestId) {

            }

            @Override
            public void onEventsLoaded(ArrayList<Event> events) {
                // The activity reference is cleared in onDestroy, so a late answer after
                // destruction does nothing.
                if (mainActivity == null) return;

                ArrayList<String> viewedEvents = AppPreferences.getInstance().getWatchedEvents(mainActivity);

                // With the tremble argument all loaded events are marked watched; otherwise the
                // events badge shows for the first ongoing event not yet watched.
                if (getArguments() != null && getArguments().containsKey("tremble")) {
                    AppPreferences.getInstance().addWatchedEvents(mainActivity, events);
                } else if (AppPreferences.getInstance().isEventsShouldShow(mainActivity)) {
                    for (Event e : events)
                        if (e.isOngoing() && !viewedEvents.contains(e.getEventId())) {
                            rootView.findViewById(R.id.eventsV).setVisibility(View.VISIBLE);
                            return;
                        }
                }
            }
        }, null);
    }

    /**
     * Layout without a result bar under the header: the bar and the grid are pinned to the top of
     * the parent, the bar with a 50 dp top margin and the grid's inner child with 45 dp top
     * padding. Passing 0 to addRule removes that rule.
     */
    private void resetContentLayoutPadding() {

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) resultInfoLayout.getLayoutParams();
        layoutParams.addRule(RelativeLayout.BELOW, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.setMargins(0, AppUtils.dpToPx(50, mainActivity), 0, 0);

        RelativeLayout scrollViewChild = (RelativeLayout) pullRefreshScroll.findViewById(R.id.scrollViewChild);
        PullToRefreshScrollView observableScrollVIew = (PullToRefreshScrollView) rootView.findViewById(R.id.observableScrollVIew);

        if (observableScrollVIew != null) {
            RelativeLayout.LayoutParams observableScrollVIewRlp = (RelativeLayout.LayoutParams) observableScrollVIew.getLayoutParams();
            observableScrollVIewRlp.addRule(RelativeLayout.BELOW, 0);
            observableScrollVIewRlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            observableScrollVIewRlp.setMargins(0, 0, 0, 0);
        }

        if (scrollViewChild != null) {
            scrollViewChild.setPadding(0, AppUtils.dpToPx(45, mainActivity), 0, 0);
        }
    }

    /**
     * Layout with the result bar showing: the bar goes directly below the header and the grid
     * below the bar with a 50 dp margin, undoing the top pinning of resetContentLayoutPadding.
     */
    private void layoutBelowHeader() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) resultInfoLayout.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.header);

        layoutParams.setMargins(0, AppUtils.dpToPx(0, mainActivity), 0, 0);

        PullToRefreshScrollView observableScrollVIew = (PullToRefreshScrollView) rootView.findViewById(R.id.observableScrollVIew);

        if (observableScrollVIew != null) {
            RelativeLayout.LayoutParams observableScrollVIewRlp = (RelativeLayout.LayoutParams) observableScrollVIew.getLayoutParams();
            observableScrollVIewRlp.addRule(RelativeLayout.BELOW, R.id.resultInfoLayout);
            observableScrollVIewRlp.setMargins(0, AppUtils.dpToPx(50, mainActivity), 0, 0);
            observableScrollVIew.requestLayout();
        }
    }

    /**
     * Shows the new users button for signed-in users and hides it for anonymous ones; the button
     * toggles the new_users filter and searches again.
     */
    private void setupTitleBarNew() {
        titleBarNew = (ImageView) rootView.findViewById(R.id.title_bar_new);
        resideMenu.addIgnoredView(titleBarNew);
        if (!GlobalData.getGlobal().getMySelf().isAnonymous()) {
            titleBarNew.setVisibility(View.VISIBLE);

            // External hosts are put into new users mode, and their button gets no click listener.
            if (GlobalData.getGlobal().getMySelf().getUserType() == WPRFetisher.UserType.EXTERNAL_HOST) {
                setupNewUsersMode();
            } else {
                // A new_users key left in the shared map from an earlier screen restores the lit
                // icon and the disabled online toggle.
                if (GlobalData.getGlobal().getEntityMap().containsKey("new_users")) {
                    titleBarNew.setImageResource(R.drawable.new_icon_on);
                    AppUtils.setAlphaCompat(titleBarOnline, 0.5f);
                    titleBarOnline.setEnabled(false);
                    onlineOn = false;
                    newUsersOn = true;
                }

                titleBarNew.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!mainActivity.isTouchBlocked()) {
                            markTourSeen();
                        }
                        if (!loading) {
                            // Turning the mode off removes only the new_users key; filters cleared
                            // when it was turned on stay cleared.
                            if (newUsersOn == true) {
                                titleBarNew.setImageResource(R.drawable.new_icon_off);
                                GlobalData.getInstance().getEntityMap().remove("new_users");
                                AppUtils.setAlphaCompat(titleBarOnline, 1f);
                                titleBarOnline.setEnabled(true);
                                newUsersOn = false;
                            } else {
                                setupNewUsersMode();
                            }
                            AppUtils.playSound(mainActivity, R.raw.generic_button, 0);
                            startSearch();
                        }
                    }
                });
            }
        } else {
            titleBarNew.setVisibility(View.GONE);
        }
    }

    /**
     * Clears every filter except username and into, adds new_users with value 1, and turns the
     * online toggle off and disables it. It does not search itself; the click handler searches
     * afterwards.
     */
    private void setupNewUsersMode() {
        ParamList usernameFilter = GlobalData.getInstance().getEntityMap().get("username");
        ParamList intoFilter = GlobalData.getInstance().getEntityMap().get("into");
        GlobalData.getInstance().getEntityMap().clear();
        if (usernameFilter != null)
            GlobalData.getInstance().getEntityMap().put("username", usernameFilter);
        if (intoFilter != null)
            GlobalData.getInstance().getEntityMap().put("into", intoFilter);
        ParamList newUsersFilter = new ParamList("new_users");
        newUsersFilter.addValue("1");
        GlobalData.getInstance().getEntityMap().put("new_users", newUsersFilter);

        titleBarNew.setImageResource(R.drawable.new_icon_on);
        AppUtils.setAlphaCompat(titleBarOnline, 0.5f);
        titleBarOnline.setEnabled(false);
        titleBarOnline.setBackgroundResource(R.drawable.online_icon_off);
        onlineOn = false;
        newUsersOn = true;
    }

    private void setupFooter() {
        ((LinearLayout) rootView.findViewById(R.id.footer)).setVisibility(View.VISIBLE);
        final LinearLayout profilesButton = (LinearLayout) rootView.findViewById(R.id.profilesButton);
        final RelativeLayout momentsButton = (RelativeLayout) rootView.findViewById(R.id.momentsButton);
        final RelativeLayout eventsButton = (RelativeLayout) rootView.findViewById(R.id.eventsButton);
        final RelativeLayout pGroupsButton = (RelativeLayout) rootView.findViewById(R.id.pGroupsButton);
        View pGroupsImage = rootView.findViewById(R.id.pGroupsFooterImage);
        View pGroupsText = rootView.findViewById(R.id.pGroupsFooterText);

        AppUtils.enableTouchFade(profilesButton);
        AppUtils.enableTouchFade(momentsButton);
        AppUtils.enableTouchFade(eventsButton);
        AppUtils.enableTouchFade(pGroupsImage);
        AppUtils.enableTouchFade(pGroupsText);

        // Starts on the profiles tab and detaches the other tab containers from mainLayout; each
        // showXTab call adds back the one it needs.
        selectFooterTab(
                (TextView) rootView.findViewById(R.id.profilesFooterText),
                (ImageView) rootView.findViewById(R.id.profilesFooterImage),
                R.drawable.profiles_footer_on);
        mainLayout.removeView(activitiesContainer);
        mainLayout.removeView(momentsContainer);
        mainLayout.removeView(eventsContainer);
        mainLayout.removeView(groupsContainer);

        // Footer buttons go through the activity's onMenuItemSelected with an index (-1, 1, 2, 3
        // or 4) rather than calling the showXTab methods directly.
        profilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.onMenuItemSelected(R.id.main_page, -1, null);
            }
        });
        momentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.onMenuItemSelected(R.id.main_page, 2, null);
            }
        });
        eventsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.onMenuItemSelected(R.id.main_page, 3, null);
            }
        });
        // The activities button is shown and wired only outside the WHIPLR flavor.
        if (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR) {
            View activitiesButton = rootView.findViewById(R.id.activitiesButton);
            activitiesButton.setVisibility(View.VISIBLE);
            activitiesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.onMenuItemSelected(R.id.main_page, 1, null);
                }
            });
        }

        pGroupsButton.setOnClickListener(footerClickListener);
        pGroupsImage.setOnClickListener(footerClickListener);
        pGroupsText.setOnClickListener(footerClickListener);
    }

    /**
     * Turns the profiles, moments, events and groups footer tabs off, then colours the given text
     * as selected and sets the given image unless imageResource is 0. The activities button has no
     * selected state here.
     */
    private void selectFooterTab(TextView textView, ImageView imageView, int imageResource) {
        TextView profilesText = (TextView) rootView.findViewById(R.id.profilesFooterText);
        TextView momentsText = (TextView) rootView.findViewById(R.id.momentsFooterText);
        TextView eventsText = (TextView) rootView.findViewById(R.id.eventsFooterText);
        TextView pGroupschatsText = (TextView) rootView.findViewById(R.id.pGroupsFooterText);

        ImageView profilesImage = (ImageView) rootView.findViewById(R.id.profilesFooterImage);
        ImageView momentsImage = (ImageView) rootView.findViewById(R.id.momentsFooterImage);
        ImageView eventsImage = (ImageView) rootView.findViewById(R.id.eventsFooterImage);
        ImageView groupsChatsImage = (ImageView) rootView.findViewById(R.id.pGroupsFooterImage);

        profilesImage.setImageResource(R.drawable.profiles_footer_off);
        momentsImage.setImageResource(R.drawable.moments_footer_off);
        eventsImage.setImageResource(R.drawable.events_footer_off);
        groupsChatsImage.setImageResource(R.drawable.p_groups_footer_off);

        profilesText.setTextColor(ContextCompat.getColor(mainActivity, R.color.main_footer_text_off));
        momentsText.setTextColor(ContextCompat.getColor(mainActivity, R.color.main_footer_text_off));
        eventsText.setTextColor(ContextCompat.getColor(mainActivity, R.color.main_footer_text_off));
        pGroupschatsText.setTextColor(ContextCompat.getColor(mainActivity, R.color.main_footer_text_off));

        textView.setTextColor(ContextCompat.getColor(mainActivity, R.color.main_footer_text_on));
        if (imageResource != 0)
            imageView.setImageResource(imageResource);
    }

    /**
     * Switches back to the member grid unless it is already shown or a chat or group details child
     * is open. The grid is re-attached and the other containers detached; an offlineevent or
     * username filter puts the result bar under the header, any other state pins content to the
     * top.
     */
    public void showProfilesTab() {
        ViewGroup footer = (ViewGroup) rootView.findViewById(R.id.footer);
        footer.setVisibility(View.VISIBLE);
        if (currentTab != TAB_PROFILES && !isSubFragmentShown()) {
            adWrapper.setVisibility(View.GONE);
            selectFooterTab(
                    (TextView) rootView.findViewById(R.id.profilesFooterText),
                    (ImageView) rootView.findViewById(R.id.profilesFooterImage),
                    R.drawable.profiles_footer_on);
            currentTab = TAB_PROFILES;
            mainLayout.addView(pullRefreshScroll);

            mainLayout.removeView(activitiesContainer);
            mainLayout.removeView(momentsContainer);
            mainLayout.removeView(eventsContainer);
            mainLayout.removeView(groupsContainer);

            // Z-order: the result bar, then the ad, footer and header are brought forward in that
            // order, so the header ends on top.
            resultInfoLayout.bringToFront();

            if (GlobalData.getGlobal().getEntityMap().containsKey("offlineevent") || GlobalData.getGlobal().getEntityMap().containsKey("username")) {

                layoutBelowHeader();
                ((View) resultsInfo.getParent()).setVisibility(View.VISIBLE);
                searchResultsShown = true;
                if (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR) {
                }
            } else
                resetContentLayoutPadding();

            adWrapper.bringToFront();
            footer.bringToFront();

            if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.GUYZ) {
                // The GUYZ flavor asks the activity for the main page tour popup each time the
                // grid tab comes back.
                mainActivity.setPopupContainer("mainPageTour", null, 400, null);
            }

            header.setVisibility(View.VISIBLE);
            header.clearAnimation();
            header.bringToFront();
            enableTitleBar();
            AdManager.getInstance().showBannerIn(LorrinoAnalytics.getInstance().getDefaultAdvertiser(this), (ViewGroup) rootView.findViewById(R.id.adViewInnerFragmentWrapper));

        }
    }

    /**
     * Activities are a child fragment created once and found by its class name; later visits only
     * refresh its sections. Its scroll callbacks fade the result bar as the grid does.
     */
    public void showActivitiesTab() {
        if (currentTab != TAB_ACTIVITIES && !isSubFragmentShown()) {
            LinearLayout footer = (LinearLayout) rootView.findViewById(R.id.footer);
            footer.setVisibility(View.VISIBLE);
            currentTab = TAB_ACTIVITIES;
            adWrapper.setVisibility(View.GONE);

            Fragment fragment = getChildFragmentManager().findFragmentByTag(ActivitiesFragment.class.getName());
            if (fragment == null) {
                ActivitiesFragment activitiesFragment = new ActivitiesFragment();
                activitiesFragment.setScrollListener(new ScrollListener() {
                    @Override
                    public void onScrollUp() {
                        setResultInfoVisible(true);
                    }

                    @Override
                    public void onScrollDown() {
                        setResultInfoVisible(false);
                    }
                });
                addChildFragment(activitiesFragment, 0, R.id.activitiesFragmentContainer);
                activitiesContainer.setVisibility(View.VISIBLE);
                resideMenu.addIgnoredView(activitiesContainer);
            } else {
                ((ActivitiesFragment) fragment).refreshSections();
            }

            mainLayout.removeView(pullRefreshScroll);
            mainLayout.removeView(momentsContainer);
            mainLayout.removeView(eventsContainer);
            mainLayout.removeView(groupsContainer);

            // The loading overlay and result bar belong to the grid and are hidden while
            // activities show.
            loadingPlay.setVisibility(View.INVISIBLE);
            ((View) resultsInfo.getParent()).setVisibility(View.GONE);
            mainLayout.addView(activitiesContainer);

            adWrapper.bringToFront();
            footer.bringToFront();

            header.setVisibility(View.VISIBLE);
            header.clearAnimation();
            header.bringToFront();

            enableTitleBar();
            AdManager.getInstance().showBannerIn(LorrinoAnalytics.getInstance().getDefaultAdvertiser(this), (ViewGroup) rootView.findViewById(R.id.adViewInnerFragmentWrapper));
        }
    }

    /**
     * On the moments tab already, the new arguments go to the existing fragment and the top child
     * fragment is removed; otherwise the tab is built like activities, and a new fragment takes
     * the arguments directly.
     */
    public void showMomentsTab(Bundle arguments) {
        if (currentTab == TAB_MOMENTS) {
            Fragment fragment = getChildFragmentManager().findFragmentByTag(MomentsFragment.class.getName());
            if (fragment != null)
                ((MomentsFragment) fragment).applyArguments(arguments);
            removeTopChildFragment(R.anim.slide_out_to_right);
            AdManager.getInstance().showBannerIn(LorrinoAnalytics.getInstance().getDefaultAdvertiser(this), (ViewGroup) rootView.findViewById(R.id.adViewInnerFragmentWrapper));

        } else if (!isSubFragmentShown()) {
            currentTab = TAB_MOMENTS;

            mainLayout.removeView(activitiesContainer);
            mainLayout.removeView(pullRefreshScroll);
            mainLayout.removeView(eventsContainer);
            mainLayout.removeView(groupsContainer);

            selectFooterTab(
                    (TextView) rootView.findViewById(R.id.momentsFooterText),
                    (ImageView) rootView.findViewById(R.id.momentsFooterImage),
                    R.drawable.moments_footer_on);

            if (getChildFragmentManager().findFragmentByTag(MomentsFragment.class.getName()) == null) {
                MomentsFragment momentsFragment = new MomentsFragment();
                if (arguments != null)
                    momentsFragment.setArguments(arguments);
                momentsFragment.setListener(new ScrollListener() {
                    @Override
                    public void onScrollUp() {
                        setResultInfoVisible(true);
                    }

                    @Override
                    public void onScrollDown() {
                        setResultInfoVisible(false);
                    }
                });
                addChildFragment(momentsFragment, 0, R.id.moments_container);
                momentsContainer.setVisibility(View.VISIBLE);
                resideMenu.addIgnoredView(momentsContainer);
                // Opening moments the first time clears the competition badge that
                // resetFooterLayout may have shown.
                rootView.findViewById(R.id.momentsV).setVisibility(View.GONE);
            } else {
                ((MomentsFragment) getChildFragmentManager().findFragmentByTag(MomentsFragment.class.getName())).applyArguments(arguments);
            }

            mainLayout.addView(momentsContainer);
            momentsContainer.bringToFront();
            View footer = rootView.findViewById(R.id.footer);
            adWrapper.bringToFront();

            header.setVisibility(View.VISIBLE);
            header.clearAnimation();
            header.bringToFront();

            footer.bringToFront();

            enableTitleBar();
            AdManager.getInstance().showBannerIn(LorrinoAnalytics.getInstance().getDefaultAdvertiser(this), (ViewGroup) rootView.findViewById(R.id.adViewInnerFragmentWrapper));
        }
    }

    /**
     * Group details or a chat open as child fragments block the tab switches that check this.
     */
    private boolean isSubFragmentShown() {
        return getChildFragmentManager().findFragmentByTag(PublicGroupDetailsFragment.class.getName()) != null
                || getChildFragmentManager().findFragmentByTag(ChatFragment.class.getName()) != null;
    }

    /**
     * Fades the result bar over 300 ms, out on scrolling down and in on scrolling up, but never
     * while an offline event is the filter. Fill-after keeps the end alpha; the fade-out starts
     * from the header's alpha, the fade-in from 0, or from the header's alpha if another fade
     * still runs. Nothing animates unless searchResultsShown is true.
     */
    public void setResultInfoVisible(boolean visible) {
        if (!GlobalData.getGlobal().getEntityMap().containsKey("offlineevent")) {
            Animation fadeAnimation;
            if (visible == false) {
                fadeAnimation = new AlphaAnimation(header.getAlpha(), 0.0f);
                fadeAnimation.setDuration(300);
                fadeAnimation.setFillAfter(true);
                fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        footerAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The bar leaves the layout only after the fade-out ends, and becomes
                        // visible again before the fade-in starts.
                        if (searchResultsShown)
                            resultInfoLayout.setVisibility(View.GONE);
                        footerAnimating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            } else {
                if (searchResultsShown)
                    resultInfoLayout.setVisibility(View.VISIBLE);
                fadeAnimation = new AlphaAnimation(footerAnimating ? header.getAlpha() : 0.0f, 1.0f);
                fadeAnimation.setFillAfter(true);
                fadeAnimation.setDuration(300);
                fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        footerAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        footerAnimating = false;
                        // Resets the view's own alpha to fully opaque once the fade-in completes.
                        if (searchResultsShown)
                            resultInfoLayout.setAlpha(1f);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            if (searchResultsShown)
                resultInfoLayout.startAnimation(fadeAnimation);
        }
    }

    /**
     * Built like the activities tab, but the title bar is disabled, the ad is hidden and the
     * events badge is cleared; an existing events fragment only shows its sub header again.
     */
    public void showEventsTab() {
        if (currentTab != TAB_EVENTS && !isSubFragmentShown()) {
            currentTab = TAB_EVENTS;
            mainLayout.removeView(activitiesContainer);
            mainLayout.removeView(pullRefreshScroll);
            mainLayout.removeView(momentsContainer);
            mainLayout.removeView(groupsContainer);

            selectFooterTab(
                    (TextView) rootView.findViewById(R.id.eventsFooterText),
                    (ImageView) rootView.findViewById(R.id.eventsFooterImage),
                    R.drawable.events_footer_on);

            Fragment fragment = getChildFragmentManager().findFragmentByTag(EventsFragment.class.getName());
            if (fragment == null) {
                EventsFragment eventsFragment = new EventsFragment();
                eventsFragment.setScrollCallback(new ScrollListener() {
                    @Override
                    public void onScrollUp() {
                        setResultInfoVisible(true);
                    }

                    @Override
                    public void onScrollDown() {
                        setResultInfoVisible(false);
                    }
                });
                addChildFragment(eventsFragment, 0, R.id.eventsFragmentContainer);
                eventsContainer.setVisibility(View.VISIBLE);
                resideMenu.addIgnoredView(eventsContainer);
            } else {
                ((EventsFragment) fragment).showSubHeader();
            }

            mainLayout.addView(eventsContainer);
            adWrapper.setVisibility(View.GONE);
            disableTitleBar();

            // Runs after the container is attached, for a new and an existing fragment alike.
            if (getChildFragmentManager().findFragmentByTag(EventsFragment.class.getName()) != null)
                ((EventsFragment) getChildFragmentManager().findFragmentByTag(EventsFragment.class.getName())).setupOverlayAnimation();
            eventsContainer.bringToFront();

            View footer = rootView.findViewById(R.id.footer);
            adWrapper.bringToFront();
            footer.bringToFront();

            header.setVisibility(View.VISIBLE);
            header.clearAnimation();
            header.bringToFront();

            AdManager.getInstance().showBannerIn(LorrinoAnalytics.getInstance().getDefaultAdvertiser(this), (ViewGroup) rootView.findViewById(R.id.adViewInnerFragmentWrapper));
            rootView.findViewById(R.id.eventsV).setVisibility(View.GONE);
        }
    }

    /**
     * Hides the unread groups badge first. A tap while already on groups reloads the groups;
     * otherwise the groups child fragment is created once, or has its search results popped and
     * its groups refreshed, and the title bar is disabled as on the events tab.
     */
    public void showGroupsTab() {
        ((RelativeLayout) rootView.findViewById(R.id.groupsUnreadBubble)).setVisibility(View.GONE);
        if (currentTab == TAB_GROUPS) {
            PublicGroupsFragment2 pGroupsFragment = (PublicGroupsFragment2) getChildFragmentManager().findFragmentByTag(PublicGroupsFragment2.class.getName());
            if (pGroupsFragment != null)
                pGroupsFragment.refreshGroups();
        } else if (!isSubFragmentShown()) {
            currentTab = TAB_GROUPS;
            mainLayout.removeView(activitiesContainer);
            mainLayout.removeView(pullRefreshScroll);
            mainLayout.removeView(momentsContainer);
            mainLayout.removeView(eventsContainer);

            selectFooterTab(
                    (TextView) rootView.findViewById(R.id.pGroupsFooterText),
                    (ImageView) rootView.findViewById(R.id.pGroupsFooterImage),
                    R.drawable.p_groups_footer_on);

            Fragment fragment = getChildFragmentManager().findFragmentByTag(PublicGroupsFragment2.class.getName());
            if (fragment == null) {
                addChildFragment(new PublicGroupsFragment2(), 0, R.id.pGroupsFragmentContainer);
                groupsContainer.setVisibility(View.VISIBLE);
                resideMenu.addIgnoredView(groupsContainer);
            } else {
                ((PublicGroupsFragment2) fragment).popSearchResults();
                ((PublicGroupsFragment2) fragment).refreshGroups();
            }

            mainLayout.addView(groupsContainer);
            adWrapper.setVisibility(View.GONE);
            disableTitleBar();

            if (getChildFragmentManager().findFragmentByTag(PublicGroupsFragment2.class.getName()) != null)
                ((PublicGroupsFragment2) getChildFragmentManager().findFragmentByTag(PublicGroupsFragment2.class.getName())).setupFooterAnimation();

            groupsContainer.bringToFront();

            View footer = rootView.findViewById(R.id.footer);
            adWrapper.bringToFront();
            footer.bringToFront();

            header.setVisibility(View.VISIBLE);
            header.clearAnimation();
            header.bringToFront();
            AdManager.getInstance().showBannerIn(LorrinoAnalytics.getInstance().getDefaultAdvertiser(this), (ViewGroup) rootView.findViewById(R.id.adViewInnerFragmentWrapper));
        }
    }

    /**
     * Disables the six title bar controls and dims them to half opacity; enableTitleBar reverses
     * this.
     */
    private void disableTitleBar() {
        titleBarFav.setEnabled(false);
        titleBarFilter.setEnabled(false);
        titleBarOnline.setEnabled(false);
        titleBarNew.setEnabled(false);
        anonFilterMen.setEnabled(false);
        anonFilterWomen.setEnabled(false);

        AppUtils.setAlphaCompat(titleBarFav, 0.5F);
        AppUtils.setAlphaCompat(titleBarFilter, 0.5F);
        AppUtils.setAlphaCompat(titleBarOnline, 0.5F);
        AppUtils.setAlphaCompat(anonFilterMen, 0.5F);
        AppUtils.setAlphaCompat(anonFilterWomen, 0.5F);
        AppUtils.setAlphaCompat(titleBarNew, 0.5F);
    }

    /**
     * Re-enables the title bar at full opacity for the grid, moments and activities tabs.
     */
    private void enableTitleBar() {
        titleBarFav.setEnabled(true);
        titleBarFilter.setEnabled(true);
        titleBarNew.setEnabled(true);
        anonFilterMen.setEnabled(true);
        anonFilterWomen.setEnabled(true);

        AppUtils.setAlphaCompat(titleBarFav, 1f);
        AppUtils.setAlphaCompat(titleBarFilter, 1f);
        AppUtils.setAlphaCompat(anonFilterMen, 1f);
        AppUtils.setAlphaCompat(anonFilterWomen, 1f);
        AppUtils.setAlphaCompat(titleBarNew, 1f);

        // The online filter stays disabled while the new users filter is active
        if (!GlobalData.getInstance().getEntityMap().containsKey("new_users")) {
            titleBarOnline.setEnabled(true);
            AppUtils.setAlphaCompat(titleBarOnline, 1f);
        }
    }

    /**
     * Shows the two gender buttons: each sets the into filter to its value (1 or 2) and lights
     * itself, pressing the lit one clears the filter, and each change searches again unless a load
     * runs. Women is preselected at set-up, so the first search already carries into = 2.
     */
    private void setupAnonFilters() {
        anonFilterMen.setVisibility(View.VISIBLE);
        anonFilterWomen.setVisibility(View.VISIBLE);
        anonFilterMen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!loading) {
                    AppUtils.playSound(mainActivity, R.raw.generic_button, 0);
                    if (anonFilterSelection != 1) {
                        anonFilterSelection = 1;
                        anonFilterMen.setImageResource(R.drawable.men_on);
                        anonFilterWomen.setImageResource(R.drawable.women_off);
                        ParamList intoFilter = new ParamList("into");
                        intoFilter.addIntValue(1);
                        GlobalData.getInstance().getEntityMap().put("into", intoFilter);
                    } else {
                        anonFilterSelection = 0;
                        anonFilterMen.setImageResource(R.drawable.men_off);
                        GlobalData.getInstance().getEntityMap().remove("into");
                    }
                    startSearch();
                }
            }
        });
        anonFilterWomen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!loading) {
                    AppUtils.playSound(mainActivity, R.raw.generic_button, 0);
                    if (anonFilterSelection != 2) {
                        anonFilterSelection = 2;
                        anonFilterWomen.setImageResource(R.drawable.women_on);
                        anonFilterMen.setImageResource(R.drawable.men_off);
                        ParamList intoFilter = new ParamList("into");
                        intoFilter.addIntValue(2);
                        GlobalData.getInstance().getEntityMap().put("into", intoFilter);
                    } else {
                        anonFilterSelection = 0;
                        anonFilterWomen.setImageResource(R.drawable.women_off);
                        GlobalData.getInstance().getEntityMap().remove("into");
                    }
                    startSearch();
                }
            }
        });

        // women on as default
        anonFilterSelection = 2;
        anonFilterWomen.setImageResource(R.drawable.women_on);
        anonFilterMen.setImageResource(R.drawable.men_off);
        ParamList intoFilter = new ParamList("into");
        intoFilter.addIntValue(2);
        GlobalData.getInstance().getEntityMap().put("into", intoFilter);
    }

    /**
     * Loads the user's pending events and walks them in order, acting on the first one of a known
     * type and stopping there. Chat dump events are cached and handled when the download
     * completes, without stopping the walk, and other types are skipped. An editprofile event
     * shows nothing but still counts as handled.
     */
    public void checkPendingEvents() {
        ApiClient.getInstance().loadUserEvents(mainActivity, new ApiClient.ProfileListener() {
            @Override
            public void onComplete() {

                Iterator<Event> it = GlobalData.getGlobal().getEvents().iterator();
                while (it.hasNext()) {
                    boolean filtered = true;
                    final Event event = it.next();

                    // Anonymous retention offers sign-up: the overlay's button opens the sign-up
                    // screen, any other click only closes the overlay.
                    if (event.getType() == Event.EventType.ANONYMOUS_RETENTION) {
                        mainActivity.showTextOverlay(AppUtils.translate(mainActivity, event.getText()),
                                AppUtils.translate(mainActivity, "ok33"), null, true, new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        if (v.getId() == R.id.info_overlay_button) {
                                            startActivity(new Intent(mainActivity, SignUpActivity.class));
                                            mainActivity.hideOverlay(true);
                                        } else {
                                            mainActivity.hideOverlay(true);
                                        }
                                    }
                                });
                    } else if (event.getType() == Event.EventType.RATING) {
                        // A rating event opens the rate-us popup with the retention argument.
                        Bundle b = new Bundle();
                        b.putString("retention", "retention");
                        RateUsFragment ratePopup = new RateUsFragment();
                        ratePopup.setArguments(b);
                        mainActivity.handleFragmentExit(ratePopup, -1, null, true);
                    } else if (event.getType() == Event.EventType.OLD_VERSION) {
                        // An outdated version blocks chat and shows an overlay that cannot be
                        // dismissed and has no close button; its button opens the store page for
                        // this app's package, and if no app handles the link the error is ignored.
                        mainActivity.setChatBlocked(true);
                        mainActivity.showTextOverlay(AppUtils.translate(
                                mainActivity, event.getText()),
                                AppUtils.translate(mainActivity, "update"), null, true, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try { startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("market://details?id=" + mainActivity.getPackageName())),
                                                1); }
                                        catch (ActivityNotFoundException e) {}
                                    }
                                });

                        mainActivity.setOverlayDismissable(false);
                        mainActivity.setCloseButtonVisible(false);

                    } else if (event.getType() == Event.EventType.OLD_VERSION_RECOMMENDATION) {
                        // A recommended update shows an overlay that cannot be dismissed; its
                        // button opens a fixed store details page and then closes the overlay.
                        mainActivity.showTextOverlay(AppUtils.translate(
                                mainActivity, event.getText()),
                                AppUtils.translate(mainActivity, "update"), null, true, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (v.getId() == R.id.info_overlay_button) {
                                            try { startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse("market://details?id=com.facebook.katana")),
                                                    1); }
                                            catch (ActivityNotFoundException e) {}
                                            mainActivity.hideOverlay(true);
                                        } else
                                            mainActivity.hideOverlay(true);

                                    }
                                });
                        mainActivity.setOverlayDismissable(false);
                    } else if (event.getType() == Event.EventType.MESSAGE_EVENT) {
                        // A message event refreshes the user profile when its button is tapped.
                        mainActivity.showTextOverlay(AppUtils.translate(mainActivity, event.getText()),
                                AppUtils.translate(mainActivity, "ok37"), null, true, new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        mainActivity.refreshUserProfile();
                                        mainActivity.hideOverlay(true);
                                    }
                                });
                    } else if (event.getType() == Event.EventType.CHANGED_VERSION) {
                        // A changed version opens the what's new screen for the event.
                        mainActivity.showWhatsNew(event);

                    } else if (event.getType() == Event.EventType.CHAT_DUMP_EVENT) {
                        // Not counted as handled, so the walk continues; the event is marked
                        // viewed once its chat file is cached, and nothing happens on failure.
                        filtered = false;
                        ApiClient.getInstance().cacheChatFile(mainActivity, event.getText(), new ApiClient.CacheListener() {
                            @Override
                            public void onComplete() {
                                handleEvent(event);
                            }

                            @Override
                            public void onFailure() {

                            }

                            @Override
                            public void onProgress(int requestId) {

                            }
                        });
                    } else if (event.getType() == Event.EventType.EDITPROFILE) {

                    } else
                        filtered = false;

                    // Only one event is handled per check
                    if (filtered) {
                        handleEvent(event);
                        break;
                    }
                }
            }

            @Override
            public void onError(int requestId) {

            }
        }, new ApiClient.ProfileErrorListener() {

            @Override
            public void onError(int requestId) {

            }
        });
    }

    /**
     * Non-blocking events are marked viewed on the server and, once that succeeds, removed from
     * the global event list; blocking events stay in the list for the next checkPendingEvents.
     */
    private void handleEvent(final Event event) {
        if (!event.isBlocking()) {
            ApiClient.getInstance().markUserEventViewed(mainActivity, event.getEventId(), new ApiClient.ActionListener() {
                @Override
                public void onError(int requestId) {
                }

                @Override
                public void onComplete() {
                    GlobalData.getGlobal().getEvents().remove(event);
                }
            }, new ApiClient.ActionErrorListener() {
                @Override
                public void onError(int requestId) {
                }
            });
        }
    }

    /**
     * Creates the chat board once for signed-in users and loads it from the server, enabling the
     * bubble when the board already has items or when the load completes. On an error the method
     * calls itself again; the board then exists, so that call enables the bubble and recounts
     * without loading again.
     */
    public void setupChatBoard() {

        if (GlobalData.getInstance().getMySelf() != null && !GlobalData.getInstance().getMySelf().isAnonymous()) {

            if (GlobalData.getInstance().getChatBoard() == null) {
                GlobalData.getInstance().setChatBoard(new ChatBoard(mainActivity));

                if (GlobalData.getGlobal().getChatBoard().getItems().size() > 0) {
                    AppUtils.setAlphaCompat(titleBarBubble, 1F);
                    titleBarBubble.setEnabled(true);
                    updateBubble(null);
                }

                ApiClient.getInstance().loadChatBoard(mainActivity, new ApiClient.BoardLoadedCallback() {
                    @Override
                    public void onError(int requestId) {
                        setupChatBoard();
                    }

                    @Override
                    public void onComplete() {
                        AppUtils.setAlphaCompat(titleBarBubble, 1F);
                        titleBarBubble.setEnabled(true);
                        updateBubble(null);
                    }
                }, new ApiClient.BoardLoadCallback() {
                    @Override
                    public void onError(int requestId) {
                        setupChatBoard();
                    }
                });
            } else {
                if (!rootView.findViewById(R.id.title_bar_bubble).isEnabled()) {
                    AppUtils.setAlphaCompat(titleBarBubble, 1F);
                    titleBarBubble.setEnabled(true);
                }
                updateBubble(null);
            }
        }
    }

    /**
     * Grows the view to 105% around its centre over 200 ms, then shrinks it back; the shrink
     * starts at the 200 ms offset, so the two steps run one after the other.
     */
    private void pulseView(View viewToPulse) {
        ScaleAnimation growAnimation = new ScaleAnimation(1, 1.05f, 1, 1.05f, AppUtils.getViewWidth(viewToPulse) / 2, AppUtils.getViewHeight(viewToPulse) / 2);
        growAnimation.setDuration(200);
        growAnimation.setFillAfter(true);

        ScaleAnimation shrinkAnimation = new ScaleAnimation(1.05f, 1, 1.05f, 1, AppUtils.getViewWidth(viewToPulse) / 2, AppUtils.getViewHeight(viewToPulse) / 2);
        shrinkAnimation.setDuration(200);
        shrinkAnimation.setFillAfter(true);
        shrinkAnimation.setStartOffset(200);

        AnimationSet set = new AnimationSet(true);
        set.addAnimation(growAnimation);
        set.addAnimation(shrinkAnimation);
        viewToPulse.startAnimation(set);
    }

    /**
     * Records the main page tour as shown once, then sets the activity's touch blocking.
     */
    private void markTourSeen() {
        if (!AppPreferences.getInstance().isTourShown(mainActivity, "mainPageTour"))
            AppPreferences.getInstance().markTourShown(mainActivity, "mainPageTour");
        mainActivity.setTouchBlocked(true);
    }

    /**
     * Recounts unread chats plus unread notifications on the UI thread, so chat callbacks may call
     * it from other threads. Totals of 1000 and more show as 1k+, zero clears the text and
     * switches to the off icon, and the icon pulses only when the total changed since the last
     * call. Exceptions are caught and printed only in debug logging.
     */
    private void updateBubble(final ChatMessage message) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int chatMessageCount = GlobalData.getGlobal().getChatBoard().getUnreadCount();
                    int backgroundNotifications = NotificationManager2.getInstance().getUnreadCount();
                    int count = backgroundNotifications + chatMessageCount;

                    if (count > 0) {
                        bubbleCountText.setText("" + (((count < 1000) ? count : "1k+")));
                        updateBubbleMargin(count);
                        titleBarBubbleImg.setImageResource(R.drawable.icon_bubble_big_on);
                        if (lastBubbleCount != count)
                            pulseView(titleBarBubbleImg);
                    } else {
                        bubbleCountText.setText("");
                        titleBarBubbleImg.setImageResource(R.drawable.icon_bubble_big_off);
                    }

                    lastBubbleCount = count;

                    updateGroupsBubble(message);
                } catch (Exception ex) {
                    if (mainActivity.isDebugLogging())
                        ex.printStackTrace();
                }

            }
        });
    }

    /**
     * Shows the unread groups count on the groups footer tab, revealing and pulsing the badge only
     * when the count changed and the groups tab is not open; a count of 0 hides it. A new message
     * is also passed to the groups fragment for its per-chat badge.
     */
    private void updateGroupsBubble(ChatMessage message) {
        RelativeLayout bubble = (RelativeLayout) rootView.findViewById(R.id.groupsUnreadBubble);
        TextView textView = (TextView) rootView.findViewById(R.id.groupsUnreadText);

        int groupCount = GlobalData.getGlobal().getChatBoard().getGroupsUnreadCount();
        if (groupCount > 0) {
            if (groupCount < 1000)
                textView.setText("" + GlobalData.getGlobal().getChatBoard().getGroupsUnreadCount());
            else
                textView.setText("1k+");
            if (lastGroupsUnread != groupCount && currentTab != TAB_GROUPS) {
                bubble.setVisibility(View.VISIBLE);

                pulseView(rootView.findViewById(R.id.groupsUnreadBubbleImg));
            }
            if (message != null) {
                PublicGroupsFragment2 groupsFragment = (PublicGroupsFragment2) findChildFragment(PublicGroupsFragment2.class);
                if (groupsFragment != null)
                    groupsFragment.updateChatBadge(message);
            }
        } else bubble.setVisibility(View.GONE);

        if (getChildFragmentManager().findFragmentByTag(PublicGroupsFragment.class.getName()) != null) {
            ((PublicGroupsFragment) getChildFragmentManager().findFragmentByTag(PublicGroupsFragment.class.getName())).refreshAdapter();
        }

        lastGroupsUnread = groupCount;
    }

    /**
     * Entry for the first search: runs it if neither path has, or runs it once more if the
     * 5-second fallback searched first.
     */
    public void initialSearch() {
        synchronized (this) {
            if (mainActivity.isDebugLogging())
                Log.d(getClass().getName(), "Preforming first search");
            if (!initialSearchDone) {
                initialSearchDone = true;
                startSearch();
            } else if (pendingSearch) {
                pendingSearch = false;
                startSearch();
            }
        }
    }

    /**
     * Keeps the activity from attach time; onDestroy clears it, and several callbacks check it for
     * null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    /**
     * Looks up every view once per fragment instance; viewsInflated skips the lookups on later
     * calls.
     */
    private void bindViews(View rootView) {
        if (viewsInflated == false) {
            viewsInflated = true;
            menuLogo = (ImageView) rootView.findViewById(R.id.menu_logo);
            menuLogoDekadom = (ImageView) rootView.findViewById(R.id.menu_logo_dekadom);
            filterInfo = (LinearLayout) rootView.findViewById(R.id.filterInfo);
            menuClickWrap = (RelativeLayout) rootView.findViewById(R.id.menuClickWrap);
            favEmptyCaseIcon = (ImageView) rootView.findViewById(R.id.fav_empty_case_icon);
            onlineEmptyCaseIcon = (ImageView) rootView.findViewById(R.id.online_empty_case_icon);
            filterEmptyCaseIcon = (ImageView) rootView.findViewById(R.id.filter_empty_case_icon);
            filterInfoText = (TextView) rootView.findViewById(R.id.filterInfoText);
            mainLayout = (RelativeLayout) rootView.findViewById(R.id.mainLayout);
            menuSignUp = (TextView) rootView.findViewById(R.id.menuSignUp);
            anonFilterMen = (ImageView) rootView.findViewById(R.id.anonFilterMen);
            anonFilterWomen = (ImageView) rootView.findViewById(R.id.anonFilterWomen);
            header = (RelativeLayout) rootView.findViewById(R.id.header);
            titleBarBubble = (RelativeLayout) rootView.findViewById(R.id.title_bar_bubble);
            titleBarBubbleImg = (ImageView) rootView.findViewById(R.id.title_bar_bubble_img);
            titleBarOnline = rootView.findViewById(R.id.title_bar_online);
            titleBarFilter = (ImageView) rootView.findViewById(R.id.title_bar_filter);
            contentLayout = (RelativeLayout) rootView.findViewById(R.id.content_layout);
            horizontalScroll = (MyHorizontalScrollView) rootView.findViewById(R.id.horizontalScroll);
            loadingPlay = (LinearLayout) rootView.findViewById(R.id.loadingPlay);
            pullRefreshScroll = (PullToRefreshScrollView) rootView.findViewById(R.id.observableScrollVIew);
            loadingMembers = (WhiplrProgressBar) rootView.findViewById(R.id.loadaingMembers);
            bubbleCountText = (TextView) rootView.findViewById(R.id.chatSessionsNum);
            errorEmptyCase = (RelativeLayout) rootView.findViewById(R.id.err_empty_case);
            wentWrongText = (TextView) rootView.findViewById(R.id.wentWrong);
            wentWrongPullRefText = (TextView) rootView.findViewById(R.id.wentWrongPullRef);
            allProfilesShowing = (TextView) rootView.findViewById(R.id.allProfilesShowing);
            heightCapture = rootView.findViewById(R.id.heightCapture);
            resultsInfo = (TextView) rootView.findViewById(R.id.resultsInfo);
            closeSearchResults = (ImageView) rootView.findViewById(R.id.closeSearchResults);
            momentsContainer = rootView.findViewById(R.id.moments_container);
            activitiesContainer = (LinearLayout) rootView.findViewById(R.id.activitiesFragmentContainer);
            eventsContainer = (LinearLayout) rootView.findViewById(R.id.eventsFragmentContainer);
            groupsContainer = (LinearLayout) rootView.findViewById(R.id.pGroupsFragmentContainer);
            expandableLayout = (RelativeLayout) rootView.findViewById(R.id.expandableLayout);
            resultInfoLayout = (RelativeLayout) rootView.findViewById(R.id.resultInfoLayout);
            adWrapper = rootView.findViewById(R.id.adViewInnerFragmentWrapper);
            mainPageWrapper = (RelativeLayout) rootView.findViewById(R.id.main_page_wrapper);
            mainPageTitle = (TextView) rootView.findViewById(R.id.mainPageTitle);
            backClickWrap = (RelativeLayout) rootView.findViewById(R.id.backClickWrap);
            backContextHeader = (RelativeLayout) rootView.findViewById(R.id.backContextHeader);
            titleBarFav = (ImageView) rootView.findViewById(R.id.title_bar_fav);
        }
    }

    private void setTexts() {
        wentWrongText.setText(AppUtils.translate(mainActivity, "went_wrong"));
        wentWrongPullRefText.setText(AppUtils.translate(mainActivity, "pull_to_refresh"));
        allProfilesShowing.setText(AppUtils.translate(mainActivity, "no_more_fetishers"));
    }

    private void setFonts() {
        AppUtils.applyTypeface(mainActivity, wentWrongText, R.raw.lato_bold);
        AppUtils.applyTypeface(mainActivity, wentWrongPullRefText, R.raw.lato_regular);
        AppUtils.applyTypeface(mainActivity, allProfilesShowing, R.raw.lato_regular);
    }

    /**
     * Shows the back header above everything, swallowing touches so nothing beneath reacts, and
     * sends its back button to the activity's back handling.
     */
    public void showBackHeader() {
        backContextHeader.setVisibility(View.VISIBLE);
        backContextHeader.bringToFront();
        backContextHeader.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        backClickWrap.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainActivity.onBackPressed();
                    }
                }
        );
    }

    public void hideBackHeader() {
        backContextHeader.setVisibility(View.GONE);
    }

    public void setMainPageTitle(String title) {
        mainPageTitle.setText(title);
    }

    /**
     * Lights the filter icon when the map holds filters beyond the quick toggles: more than two
     * keys, one key other than username, online or new_users, or two keys other than exactly
     * new_users and online. Example: {online} and {username} stay off, {online, into} lights up,
     * {new_users, online} stays off.
     */
    private void updateFilterIcon() {
        HashMap<String, ParamList> filters = GlobalData.getInstance().getEntityMap();

        if (!GlobalData.getInstance().getEntityMap().isEmpty() && (filters.size() > 2
                || (!filters.containsKey("username") || !filters.containsKey("online")) && filters.containsKey("new_users")
                && filters.size() != 1 && filters.size() != 2
                || filters.size() == 1 && !filters.containsKey("username") && !filters.containsKey("online") && !filters.containsKey("new_users")
                || filters.size() == 2 && (!filters.containsKey("new_users") || !filters.containsKey("online"))))
            titleBarFilter.setImageResource(R.drawable.icon_filter_big_on);
        else
            titleBarFilter.setImageResource(R.drawable.icon_filter_big_off);
    }

    /**
     * Example: 7 unread keeps 12 dp, 42 uses 8 dp, 150 or a 1k+ total uses 3 dp.
     */
    private void updateBubbleMargin(int count) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bubbleCountText.getLayoutParams();
        int sideLeftMargin = marginDefault;
        if (count > 9 && count < 100) {
            sideLeftMargin = marginTwoDigit;
        } else if (count > 99) {
            sideLeftMargin = marginThreeDigit;
        }
        params.leftMargin = AppUtils.dpToPx(sideLeftMargin, mainActivity);
    }

    /**
     * Starts a fresh search from page 0, or, while a load runs, only closes the pull indicator. It
     * clears the shared member list to just the own profile, resets the grid cursor and the cap,
     * updates the result bar for event and survey filters, fetches the first block and restarts
     * the 15-minute timer. fullReload stays set until the last tile, so members already shown
     * slide to their new places.
     */
    public void startSearch() {

        if (loading) {
            pullRefreshScroll.onRefreshComplete();
        } else {
            // Paging stays closed until endLoad or showFetisher reopens it, so the scroll listener
            // queues blocks instead of loading them.
            canLoadNext = false;
            scrollView.fullScroll(ScrollView.FOCUS_UP);
            fullReload = true;

            loading = true;
            hardLimitExceeded = false;
            updateFilterIcon();

            // Outside the WHIPLR flavor the loading overlay shows only on the profiles tab.
            if (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR) {
                if (currentTab == TAB_PROFILES) {
                    loadingPlay.setVisibility(View.VISIBLE);
                    loadingPlay.findViewById(R.id.lodaingProgress).setVisibility(View.VISIBLE);
                    loadingPlay.bringToFront();
                }
            } else {
                loadingPlay.setVisibility(View.VISIBLE);
                loadingPlay.findViewById(R.id.lodaingProgress).setVisibility(View.VISIBLE);
                loadingPlay.bringToFront();
            }

            filterInfo.setVisibility(View.GONE);

            errorEmptyCase.setVisibility(View.GONE);
            horizontalScroll.scrollTo(centerOffset - gap / 2, 0);

            rowIndex = 0;
            colIndex = 0;
            pageIndex = 0;
            itemsPerRow = columnCount;

            if (mainActivity == null)
                mainActivity = (MainActivity) getActivity();
            CustomProfileViewPager pager = (CustomProfileViewPager) mainActivity.findViewById(R.id.pager);
            // The pager adapter is notified after the clear and again after the own profile is
            // re-added at index 0, the slot the other list indices are counted from.
            GlobalData.getInstance().getFetisherList().clear();
            if (pager != null)
                pager.getAdapter().notifyDataSetChanged();

            GlobalData.getInstance().addFetisher((WPRFetisher) GlobalData.getInstance().getMySelf());
            if (pager != null)
                pager.getAdapter().notifyDataSetChanged();

            // The result bar for an offlineevent or survey filter is set before any tile is laid
            // out.
            updateOfflineEventInfo();
            updateSurveyInfo();
            loadNextBlock();

            scheduleAutoRefresh();
            pullRefreshScroll.onRefreshComplete();

            // The moments tab, if created, is refreshed with every search.
            refreshMomentsTab();
        }
    }

    /**
     * Shows the selected offline event's name in the result bar with an expandable details panel,
     * or hides the bar and collapses the panel when no event filter applies.
     */
    private void updateOfflineEventInfo() {
        if (GlobalData.getGlobal().getEntityMap().containsKey("offlineevent") && !GlobalData.getGlobal().getEntityMap().containsKey("survey")) {
            // The event id is the first value of the filter; the bar shows only for events already
            // in the global id map.
            String eventId = GlobalData.getGlobal().getEntityMap().get("offlineevent").getValues().get(0);
            if (GlobalData.getGlobal().getEventsById().get(eventId) != null) {
                Event event = GlobalData.getGlobal().getEventsById().get(eventId);
                String eventName = event.getText();
                SpannableString content = new SpannableString(eventName);
                // Underlines the whole event name; tapping the bar toggles the event panel set up
                // by showEventPanel.
                content.setSpan(new UnderlineSpan(), 0, eventName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                resultsInfo.setText(content);
                View resultContainer = ((View) resultsInfo.getParent());
                closeSearchResults.setVisibility(View.GONE);
                resultContainer.setVisibility(View.VISIBLE);
                searchResultsShown = true;
                rootView.findViewById(R.id.downArrow).setVisibility(View.VISIBLE);
                showEventPanel(resultContainer, event);
                layoutBelowHeader();
            }

        } else {
            // Without an offline event the bar is hidden unless a survey filter still uses it, and
            // the panel collapses.
            if (((View) resultsInfo.getParent()).getVisibility() == View.VISIBLE) {
                if (!GlobalData.getGlobal().getEntityMap().containsKey("survey")) {
                    ((View) resultsInfo.getParent()).setVisibility(View.GONE);
                    searchResultsShown = false;
                }
            }
            resetContentLayoutPadding();
            expandableLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Places a partial EventDetailsFragment in the expandable panel and makes the result bar
     * toggle it with a 1000 ms slide.
     */
    private void showEventPanel(View resultContainer, final Event event) {

        expandableLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The height is read on each layout pass until it is non-zero, then the listener
                // removes itself.
                searchBarHeight = AppUtils.getViewHeight(expandableLayout);
                if (searchBarHeight > 0) {
                    AppUtils.removeGlobalLayoutListener(expandableLayout, this);
                }
            }
        });

        EventDetailsFragment eventFragment = new EventDetailsFragment();
        Bundle b = new Bundle();
        b.putParcelable("event", event);
        b.putBoolean("isPartial", true);
        eventFragment.setArguments(b);
        if (mainActivity.findViewById(R.id.expandableLayout) != null) {
            // commitAllowingStateLoss lets the panel be placed even if this runs after the
            // activity saved its state.
            getChildFragmentManager().beginTransaction().replace(R.id.expandableLayout, eventFragment, EventDetailsFragment.class.getName()).commitAllowingStateLoss();

            // Toggle the event panel sliding in and out below the result info bar
            resultContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example opening with a 400 px panel and 50 dp = 150 px: the panel is set to
                    // y = -250, showing its lower 150 px, and slides down 250 px to y = 0; later
                    // openings slide by the full 400 px.
                    if (expandableLayout.getVisibility() != View.VISIBLE) {
                        expandableLayout.setVisibility(View.VISIBLE);
                        expandableLayout.setY(-(searchBarHeight - AppUtils.dpToPx(50, mainActivity)));
                        expandableLayout.animate().translationYBy(searchBarHeight - (expandFirst ? AppUtils.dpToPx(50, mainActivity) : 0)).setDuration(1000);
                        expandFirst = false;
                    } else {
                        // Closing slides up by the full height, then hides the panel and removes
                        // the listener so later open animations do not hide it again.
                        expandableLayout.animate().translationYBy(-searchBarHeight).setDuration(1000).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                expandableLayout.clearAnimation();
                                expandableLayout.setVisibility(View.GONE);
                                expandableLayout.animate().setListener(null);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Shows the survey answer name in the result bar when a survey filter applies without an
     * offline event, and hides the bar otherwise unless an offline event uses it.
     */
    private void updateSurveyInfo() {
        if (GlobalData.getGlobal().getEntityMap().containsKey("survey") && !GlobalData.getGlobal().getEntityMap().containsKey("offlineevent")) {

            // The survey filter's first value is parsed as an integer id and resolved to a display
            // name; an unknown id hides the bar unless an offline event uses it.
            int id = Integer.valueOf(GlobalData.getGlobal().getEntityMap().get("survey").getValues().get(0));
            String answer = GlobalData.getGlobal().getSurveyName(id);
            if (answer != null) {
                resultsInfo.setText(answer);
                closeSearchResults.setVisibility(View.GONE);
                rootView.findViewById(R.id.downArrow).setVisibility(View.GONE);
                // Outside the WHIPLR flavor the grid's inner child gets 100 dp of top padding for
                // the bar.
                if (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR)
                    ((RelativeLayout) pullRefreshScroll.findViewById(R.id.scrollViewChild)).setPadding(0, AppUtils.dpToPx(100, mainActivity), 0, 0);
                ((View) resultsInfo.getParent()).setVisibility(View.VISIBLE);
                searchResultsShown = true;
            } else {
                if (((View) resultsInfo.getParent()).getVisibility() == View.VISIBLE) {
                    if (!GlobalData.getGlobal().getEntityMap().containsKey("offlineevent")) {
                        ((View) resultsInfo.getParent()).setVisibility(View.GONE);
                        searchResultsShown = false;
                    }
                }
            }

        } else {
            if (((View) resultsInfo.getParent()).getVisibility() == View.VISIBLE) {
                if (!GlobalData.getGlobal().getEntityMap().containsKey("offlineevent")) {
                    ((View) resultsInfo.getParent()).setVisibility(View.GONE);
                    searchResultsShown = false;
                }
            }
        }
    }

    /**
     * Drops members blocked in either direction from the shared list, then sets the fav and amigo
     * icons of the remaining tiles from the own user's lists.
     */
    public void refreshFavoriteIcons() {
        if (GlobalData.getInstance().getFetisherList() != null) {
            boolean blockedFetisherRemoved = false;
            for (int i = 0; i < GlobalData.getInstance().getFetisherList().size(); i++) {
                WPRFetisher fetisher = GlobalData.getInstance().getFetisherList().get(i);
                if (GlobalData.getInstance().getMySelf().isBlockedEitherWay(fetisher.getUserId())) {
                    GlobalData.getInstance().getFetisherList().remove(i);
                    blockedFetisherRemoved = true;
                    // Steps back after removing, so the member that moved into slot i is checked
                    // too.
                    i--;
                } else {
                    View fav = contentLayout.findViewWithTag(fetisher.getUserId() + "fav");
                    View amigo = contentLayout.findViewWithTag(fetisher.getUserId() + "amigo");
                    // The amigo icon wins over the fav icon; both are found by the user id tags
                    // set in bindFetisherView, and tiles not laid out are skipped.
                    if (amigo != null) {
                        if (GlobalData.getInstance().getMySelf().hasMyAmigo(fetisher.getUserId())) {
                            if (fav != null)
                                fav.setVisibility(View.GONE);
                            amigo.setVisibility(View.VISIBLE);
                            continue;
                        }
                        amigo.setVisibility(View.GONE);
                    }

                    if (fav != null) {
                        if (GlobalData.getInstance().getMySelf().hasMyFavorite(fetisher.getUserId())) {
                            if (amigo != null)
                                amigo.setVisibility(View.GONE);
                            fav.setVisibility(View.VISIBLE);
                            continue;
                        }
                        fav.setVisibility(View.GONE);
                    }
                }
            }
            // Removing members shifts the positions, so all tabs are reloaded and the grid is laid
            // out again.
            if (blockedFetisherRemoved)
                reloadAllTabs();
        }
    }

    /**
     * Reloads the own tile's picture through Volley's image loader at tile size and refreshes its
     * name and distance; a pending, declined or deleted picture replaces the distance with a
     * label. Does nothing while the own tile is not laid out.
     */
    public void refreshMyProfileView() {

        final MySelf userData = GlobalData.getGlobal().getMySelf();
        if (myProfileView != null) {
            final ImageView maskImage = (ImageView) myProfileView.findViewById(R.id.maskImage);
            String imageUrl = userData.getDisplayProfilePicture(false);

            VolleySingleton.getInstance(mainActivity).getImageLoader().get(imageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
                    if (imageContainer.getBitmap() != null) {
                        ImageUtils.applyMask(mainActivity, maskImage, imageContainer.getBitmap(), R.drawable.mask_android_gradient, null, false);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }

            }, itemWidth, itemHeight, ImageView.ScaleType.FIT_XY);

            TextView usernameVIew = (TextView) myProfileView.findViewById(R.id.usernameTemplate);

            usernameVIew.setText(userData.getUsername());

            TextView distanceView = (TextView) myProfileView.findViewById(R.id.distance);
            AppUtils.applyTypeface(mainActivity, distanceView, R.raw.lato_bold);
            distanceView.setText(LocaleUnits.formatDistance(0.0, mainActivity));

            if (userData.getImageStatus() == AppTypes.ModerationStatus.PENDING) {
                TextView declinedView = (TextView) myProfileView.findViewById(R.id.pendingImage);
                AppUtils.applyTypeface(mainActivity, declinedView, R.raw.lato_bold);
                declinedView.setVisibility(View.VISIBLE);
                declinedView.setText(AppUtils.translate(mainActivity, "pending"));
                distanceView.setVisibility(View.GONE);
            } else if (userData.getImageStatus() == AppTypes.ModerationStatus.DECLINED) {
                TextView declinedView = (TextView) myProfileView.findViewById(R.id.pendingImage);
                AppUtils.applyTypeface(mainActivity, declinedView, R.raw.lato_bold);
                declinedView.setVisibility(View.VISIBLE);
                declinedView.setText(AppUtils.translate(mainActivity, "image_declined"));
                distanceView.setVisibility(View.GONE);
            } else if (userData.getImageStatus() == AppTypes.ModerationStatus.DELETED) {
                TextView declinedView = (TextView) myProfileView.findViewById(R.id.pendingImage);
                AppUtils.applyTypeface(mainActivity, declinedView, R.raw.lato_bold);
                declinedView.setVisibility(View.VISIBLE);
                declinedView.setText(AppUtils.translate(mainActivity, "image_removed"));
                distanceView.setVisibility(View.GONE);
            } else {
                updateMyProfileStatus();
            }
        }
    }

    /**
     * Sets the default anonymous location, the shared request queue, the tile size, the menu logo
     * and the close button of the result bar.
     */
    private void initLocation() {
        String defaultLocation = AppUtils.translate(mainActivity, "default_anonim_location");
        // The translation holds latitude and longitude separated by a semicolon, for example
        // "48.1;11.5" gives GPS(48.1, 11.5); when translate returns the key itself the location is
        // 0, 0.
        if (!defaultLocation.equals("default_anonim_location")) {
            anonLocation = new GPS(Double.parseDouble(defaultLocation.split(";")[0]), Double.parseDouble(defaultLocation.split(";")[1]));
        } else {
            anonLocation = new GPS(0.0, 0.0);
        }

        requestQueue = VolleySingleton.getInstance(mainActivity).getRequestQueue();

        loadMask();
        // loadMask sets itemHeight, so it must run before this division.
        rowsOnScreen = AppUtils.getScreenSize(mainActivity).y / itemHeight;
        updateMenuLogo();
        // Closing the result bar drops only a username search and searches again without it; other
        // bars are just hidden.
        closeSearchResults.setOnClickListener(new View.OnClickListener() {
                                                  @Override
                                                  public void onClick(View v) {
                                                      resultInfoLayout.clearAnimation();
                                                      resultInfoLayout.setVisibility(View.GONE);
                                                      if (GlobalData.getGlobal().getEntityMap().containsKey("username")) {
                                                          searchResultsShown = false;
                                                          GlobalData.getGlobal().getEntityMap().remove("username");
                                                          startSearch();
                                                      }
                                                  }
                                              }
        );
        AppUtils.enableTouchFade(closeSearchResults);
    }

    /**
     * Shows the subscribed logo for signed-in WHIPLR users whose DekadomStatus is not FREE, and
     * the plain logo for everyone else.
     */
    private void updateMenuLogo() {
        if (GlobalData.getGlobal().getMySelf() != null &&
                !GlobalData.getGlobal().getMySelf().isAnonymous() &&
                ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR &&
                GlobalData.getGlobal().getMySelf().getDekadomStatus() != WPRFetisher.DekadomStatus.FREE) {
            menuLogo.setVisibility(View.GONE);
            menuLogoDekadom.setVisibility(View.VISIBLE);
        } else {
            menuLogo.setVisibility(View.VISIBLE);
            menuLogoDekadom.setVisibility(View.GONE);
        }
    }

    /**
     * Decides on a background task whether another block of up to 24 members may load under the
     * result cap, then either lays out members already in memory or requests the next page from
     * the server. Empty answers pick an empty-case message, errors show the error view, and the
     * outcome reaches endLoad directly or through the last tile's bind.
     */
    public void loadNextBlock() {
        allProfilesShowing.setVisibility(View.GONE);

        loading = true;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    final MySelf userData = GlobalData.getInstance().getMySelf();
                    // Number of other members: the own profile at index 0 is not counted.
                    int listSize = GlobalData.getInstance().getFetisherList().size() - 1;
                    if (AppPreferences.getInstance().isDebug(mainActivity))
                        Log.d(getClass().getName(), "listSize is " + listSize);

                    boolean result = false;
                    // Blocks hold 24 members; near the free cap the request shrinks to what is
                    // left.
                    int requestSize = 24;
                    if (userData == null || userData.isAnonymous() || userData.isSubscriptionActive()) {
                        int pullRefreshCount = (Integer) ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.freeMaxSearchResults);
                        if (listSize >= pullRefreshCount) {
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!GlobalData.getGlobal().getMySelf().isAnonymous()) {
                                        mainActivity.showDekadomPopup(0);
                                    } else
                                        mainActivity.showAnonymousPopup();
                                    loadingMembers.setVisibility(View.INVISIBLE);
                                }
                            });

                            result = false;
                            hardLimitExceeded = true;
                        } else {
                            // Example: a cap of 100 with 90 loaded gives a request of 10 and marks
                            // the cap as hit, so the next time the bottom is reached the popup
                            // shows instead.
                            if (listSize + 24 > pullRefreshCount) {
                                requestSize = pullRefreshCount - listSize;
                                hardLimitExceeded = true;
                            }

                            result = true;
                        }
                    } else {
                        // Other users stop only once the list reaches maxSearchResults; their
                        // request stays at 24.
                        int pullRefreshCount = (Integer) ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxSearchResults);
                        result = listSize < pullRefreshCount;
                    }

                    if (result) {

                        // Page of the next block, rounded up with the own entry excluded: 0
                        // members gives page 0 (offset 0), 24 give page 1 (offset 24), 29 give
                        // page 2 (offset 48).
                        pageIndex = (GlobalData.getGlobal().getFetisherList().size() - 1) / 24;
                        if ((GlobalData.getGlobal().getFetisherList().size() - 1) > pageIndex * 24)
                            pageIndex++;
                        final int endIndex = (pageIndex + 1) * 24;
                        final int startIndex = pageIndex * 24;
                        // Members already past startIndex in the list are laid out from memory
                        // without a request.
                        if (startIndex < GlobalData.getInstance().getFetisherList().size() - 1) {
                            final CustomProfileViewPager pager = (CustomProfileViewPager) mainActivity.findViewById(R.id.pager);
                            if (pager != null && mainActivity != null) {
                                mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pager.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                pager.getAdapter().notifyDataSetChanged();
                                            }
                                        });
                                    }
                                });
                            }
                            loadBlock(startIndex, endIndex, null);

                            if (AppPreferences.getInstance().isDebug(mainActivity))
                                Log.d(getClass().getName(), "Calling a pre-loaded block.");

                        } else {
                            if (AppPreferences.getInstance().isDebug(mainActivity))
                                Log.d(getClass().getName(), "Invoking a search request.");

                            // The filters are saved to preferences before each request.
                            AppPreferences.getInstance().setFilters(mainActivity, GlobalData.getInstance().getEntityMap());
                            GPS location = GlobalData.getInstance().getLocation();
                            // A mapPoint filter replaces the device location with its first and
                            // second values, parsed through BigDecimal.
                            if (GlobalData.getInstance().getEntityMap() != null && GlobalData.getInstance().getEntityMap().containsKey("mapPoint")) {
                                ParamList filter = GlobalData.getInstance().getEntityMap().get("mapPoint");
                                location = new GPS(new BigDecimal(filter.getValues().get(0)).doubleValue(), new BigDecimal(filter.getValues().get(1)).doubleValue());
                            }
                            HashMap<String, ParamList> filters = GlobalData.getGlobal().getEntityMap();
                            ApiClient.getInstance().getUserList(mainActivity,
                                    location,
                                    startIndex,
                                    requestSize,
                                    filters,
                                    true,
                                    false,
                                    false,
                                    new ApiClient.JsonIndexCallback() {
                                        @Override
                                        public void onResult(JSONArray fetishes, int pos) {
                                            try {
                                                CustomProfileViewPager pager = (CustomProfileViewPager) mainActivity.findViewById(R.id.pager);
                                                if (pager != null)
                                                    pager.getAdapter().notifyDataSetChanged();

                                                // Keeps only members other than the own user and,
                                                // except on a full reload, not already on screen.
                                                JSONArray array = new JSONArray();
                                                for (int i = 0; i < fetishes.length(); i++) {
                                                    WPRFetisher fetisher = new WPRFetisher();
                                                    fetisher.readFromJson(fetishes.getJSONObject(i));
                                                    if (!fetisher.getUserId().equals(GlobalData.getInstance().getMySelf().getUserId())) {
                                                        if (!fullReload && visibleFetishers.containsKey(fetisher.getUserId())) {
                                                            if (AppPreferences.getInstance().isDebug(mainActivity))
                                                                Log.d(getClass().getName(), "CONTAINS!!!!!! " + fetisher.getUsername());
                                                        } else if (fetisher.getUserId() != GlobalData.getInstance().getMySelf().getUserId()) {
                                                            array.put(fetishes.getJSONObject(i));
                                                        }
                                                    }
                                                }
                                                // Any member left sets the result bar text and then
                                                // goes into the grid for this block's range.
                                                if (array.length() > 0) {
                                                    updateNoResultsText(array);
                                                    loadBlock(startIndex, endIndex, array);
                                                } else {
                                                    filterInfo.setVisibility(View.VISIBLE);

                                                    onlineEmptyCaseIcon.setVisibility(View.GONE);
                                                    favEmptyCaseIcon.setVisibility(View.GONE);
                                                    filterEmptyCaseIcon.setVisibility(View.GONE);

                                                    ((View) resultsInfo.getParent()).setVisibility(View.GONE);
                                                    expandableLayout.setVisibility(View.GONE);

                                                    // Nothing new arrived: an empty-case message shows
                                                    // only if the list holds just the own profile,
                                                    // chosen by filter in this order: online with
                                                    // favoriteOf, online, favoriteOf, a username search
                                                    // alone, any other filter.
                                                    boolean errorPresented = false;
                                                    if (GlobalData.getInstance().getEntityMap().containsKey("online") &&
                                                            GlobalData.getInstance().getEntityMap().containsKey("favoriteOf") &&
                                                            (GlobalData.getGlobal().getFetisherList().size() < 2)) {
                                                        errorPresented = true;
                                                        clearFetisherViews();
                                                        filterInfoText.setText(AppUtils.translate(mainActivity, "online_favorites_empty"));
                                                    } else if (GlobalData.getInstance().getEntityMap().containsKey("online") && (GlobalData.getGlobal().getFetisherList().size() < 2)) {
                                                        errorPresented = true;
                                                        clearFetisherViews();
                                                        onlineEmptyCaseIcon.setVisibility(View.VISIBLE);
                                                        filterInfoText.setText(AppUtils.translate(mainActivity, "no_online"));

                                                    } else if (GlobalData.getInstance().getEntityMap().containsKey("favoriteOf") && (GlobalData.getGlobal().getFetisherList().size() < 2)) {
                                                        errorPresented = true;
                                                        clearFetisherViews();
                                                        favEmptyCaseIcon.setVisibility(View.VISIBLE);
                                                        filterInfoText.setText(AppUtils.translate(mainActivity, "no_favorites"));
                                                    } else if (GlobalData.getInstance().getEntityMap().size() == 1 && GlobalData.getInstance().getEntityMap().containsKey("username") && (GlobalData.getGlobal().getFetisherList().size() < 2)) {
                                                        errorPresented = true;
                                                        clearFetisherViews();
                                                        updateNoResultsText(array);
                                                    } else if (!GlobalData.getInstance().getEntityMap().isEmpty() && (GlobalData.getGlobal().getFetisherList().size() < 2)) {
                                                        clearFetisherViews();
                                                        errorPresented = true;
                                                        if (userData != null && !userData.isAnonymous()) {
                                                            filterEmptyCaseIcon.setVisibility(View.VISIBLE);
                                                            filterInfoText.setText(AppUtils.translate(mainActivity, "no_results"));
                                                            showSearchError(AppUtils.translate(mainActivity, "no_results"), true);
                                                        } else
                                                            filterInfoText.setText(AppUtils.translate(mainActivity, "no_results"));
                                                    }

                                                    loadingPlay.setVisibility(View.GONE);
                                                    loadingMembers.setVisibility(View.INVISIBLE);

                                                    // A shown message ends with code 1, which also
                                                    // clears the tile bookkeeping; otherwise the results
                                                    // ran out, and code 6 keeps the grid and shows the
                                                    // no-more label.
                                                    if (errorPresented)
                                                        endLoad(1);
                                                    else {
                                                        endLoad(6);
                                                        allProfilesShowing.setVisibility(View.VISIBLE);
                                                        if (AppPreferences.getInstance().isDebug(mainActivity))
                                                            allProfilesShowing.setText(AppUtils.translate(mainActivity, "no_more_fetishers") + " (" + (GlobalData.getGlobal().getFetisherList().size() - 1) + ")");
                                                        if (AppPreferences.getInstance().isDebug(mainActivity))
                                                            Log.d(getClass().getName(), "all profiles showing");
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }, new ApiClient.CounterCallback() {

                                        @Override
                                        public void onError(int errorCode) {
                                            try {
                                                if (AppPreferences.getInstance().isDebug(mainActivity))
                                                    Log.d(getClass().getName(), "Error loading members, errorCode " + errorCode);

                                                // The server's result limit is treated like running
                                                // out of results; other errors clear the grid and
                                                // show the error view with code 2.
                                                if (errorCode == AppTypes.ErrorCode.SEARCHRESULTLIMIT.getCode()) {
                                                    endLoad(6);
                                                } else {
                                                    clearFetisherViews();
                                                    errorEmptyCase.setVisibility(View.VISIBLE);
                                                    loadingPlay.setVisibility(View.GONE);

                                                    loadingMembers.setVisibility(View.INVISIBLE);
                                                    endLoad(2);
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                            pageIndex++;
                        }
                    } else {
                        // Cap reached without a request: code 3 reopens paging but keeps the grid.
                        endLoad(3);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * For a username search the bar shows the looking-for text when the first returned name
     * contains the term, ignoring case, and the no-results text otherwise, with the quoted term in
     * both placeholders. In the WHIPLR flavor a favoriteOf filter hides the bar, and with neither
     * or both of offlineevent and survey the bar is hidden.
     */
    private void updateNoResultsText(JSONArray array) {
        if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR && GlobalData.getGlobal().getEntityMap().containsKey("favoriteOf")) {
            if (((View) resultsInfo.getParent()).getVisibility() == View.VISIBLE) {
                ((View) resultsInfo.getParent()).setVisibility(View.GONE);
                searchResultsShown = false;
            }

        } else if (GlobalData.getGlobal().getEntityMap().containsKey("username")) {
            String searchTerm = GlobalData.getGlobal().getEntityMap().get("username").getValues().get(0);
            boolean match = false;
            if (array.length() > 0) {
                try {
                    layoutBelowHeader();
                    if (array.getJSONObject(0).getString("username").toLowerCase().contains(searchTerm.toLowerCase()))
                        match = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (match)
                resultsInfo.setText(
                        AppUtils.translate(mainActivity, "looking_for_user").
                                replace("<$username$>", "\"" + searchTerm + "\"").
                                replace("<$searchterm$>", "\"" + searchTerm + "\""));
            else
                resultsInfo.setText(AppUtils.translate(mainActivity, "no_results_username").
                        replace("<$username$>", "\"" + searchTerm + "\"").
                        replace("<$searchterm$>", "\"" + searchTerm + "\""));
            closeSearchResults.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.downArrow).setVisibility(View.GONE);
            ((View) resultsInfo.getParent()).setVisibility(View.VISIBLE);
            searchResultsShown = true;
        } else if ((!GlobalData.getGlobal().getEntityMap().containsKey("offlineevent") &&
                !GlobalData.getGlobal().getEntityMap().containsKey("survey") ||
                GlobalData.getGlobal().getEntityMap().containsKey("offlineevent") &&
                        GlobalData.getGlobal().getEntityMap().containsKey("survey")) &&
                ((View) resultsInfo.getParent()).getVisibility() == View.VISIBLE) {
            ((View) resultsInfo.getParent()).setVisibility(View.GONE);
            searchResultsShown = false;
        }
    }

    /**
     * Shows an overlay with the message on the grid tab or in the WHIPLR flavor; its button opens
     * the filter screen when filterActivity is set, or the side menu for a username search, and
     * then closes the overlay.
     */
    private void showSearchError(String term, final boolean filterActivity) {
        if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR || currentTab == TAB_PROFILES)
            mainActivity.showTextOverlay(term, AppUtils.translate(mainActivity, "ok20"), null, true, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.info_overlay_button) {
                        if (filterActivity) {
                            addChildFragment(new FilterFragment(),
                                    R.anim.slide_in_from_right,
                                    R.id.mainLayout);
                        } else if (GlobalData.getInstance().getEntityMap().containsKey("username"))
                            resideMenu.openMenu(0);
                        mainActivity.hideOverlay(true);
                    } else {
                        mainActivity.hideOverlay(true);
                    }
                }
            });
    }

    /**
     * Drops each tile's bitmap before removing all tiles, so the image views stop referencing
     * them; errors are only printed.
     */
    private void clearFetisherViews() {
        try {
            for (int i = 0; i < contentLayout.getChildCount(); i++) {
                ImageView maskImageView = (ImageView) contentLayout.getChildAt(i).findViewById(R.id.maskImage);
                if (maskImageView != null && maskImageView.getDrawable() != null)
                    maskImageView.setImageBitmap(null);
            }
            contentLayout.removeAllViews();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds this load's tiles to the grid on the handler thread, then schedules their reveal.
     * searchResult says why the load ended: 1 empty case shown, 2 request failed, 3 cap reached, 4
     * nothing to lay out, 5 last tile at position 24 or later, 6 no further results, 7 last tile
     * within the first page.
     */
    private void endLoad(final int searchResult) {
        if (AppPreferences.getInstance().isDebug(mainActivity))
            Log.i(getClass().getName(), "endedLoad " + searchResult);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    int fetisherAnimationDelay = 0;
                    // Example: an added block of 24 tiles is revealed at 0, 80, ..., 1840 ms; a
                    // full reload after the first load shows its tiles at once.
                    int delayIncerment = fullReload && !firstLoad ? 0 : 80;

                    for (final WPRFetisher fetisher : fetisherList) {

                        if (fullReload && !firstLoad) {
                            fetisher.getView().findViewById(R.id.contentContainer).setVisibility(View.VISIBLE);
                            fetisher.getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
                        }

                        // On a full reload, animate fetishers already shown from their old to their new position
                        if (visibleFetishers.containsKey(fetisher.getUserId()) && fullReload && !firstLoad && !(fetisher instanceof MySelf)) {

                            final WPRFetisher old_fetisher = visibleFetishers.get(fetisher.getUserId());

                            // Old and new slots come from the layout margins; the new view is
                            // placed at the old margins and moved by the difference over 400 ms,
                            // then set to its target margins when the move ends. Example: from
                            // (208, 0) to (567, 0) it moves 359 px right.
                            int oldX = ((RelativeLayout.LayoutParams) old_fetisher.getView().getLayoutParams()).leftMargin;
                            int newX = ((RelativeLayout.LayoutParams) fetisher.getView().getLayoutParams()).leftMargin;
                            int oldY = ((RelativeLayout.LayoutParams) old_fetisher.getView().getLayoutParams()).topMargin;
                            int newY = ((RelativeLayout.LayoutParams) fetisher.getView().getLayoutParams()).topMargin;

                            final RelativeLayout.LayoutParams originalLayoutParams = (RelativeLayout.LayoutParams) old_fetisher.getView().getLayoutParams();
                            final RelativeLayout.LayoutParams newLayoutParams = (RelativeLayout.LayoutParams) fetisher.getView().getLayoutParams();
                            final RelativeLayout.LayoutParams targetLayoutParams = new RelativeLayout.LayoutParams(newLayoutParams.width, newLayoutParams.height);
                            targetLayoutParams.leftMargin = newLayoutParams.leftMargin;
                            targetLayoutParams.rightMargin = newLayoutParams.rightMargin;
                            targetLayoutParams.topMargin = newLayoutParams.topMargin;
                            targetLayoutParams.bottomMargin = newLayoutParams.bottomMargin;
                            newLayoutParams.leftMargin = originalLayoutParams.leftMargin;
                            newLayoutParams.rightMargin = originalLayoutParams.rightMargin;
                            newLayoutParams.topMargin = originalLayoutParams.topMargin;
                            newLayoutParams.bottomMargin = originalLayoutParams.bottomMargin;

                            if ((newX - oldX) == 0 && (newY - oldY) == 0) {
                                if (fetisher.getView().getParent() == null)
                                    contentLayout.addView(fetisher.getView());
                            } else {
                                // Pinned keeps showFetisher from releasing the old tile while it
                                // is being replaced.
                                old_fetisher.setPinned(true);

                                TranslateAnimation move = new TranslateAnimation(0, newX - oldX, 0, newY - oldY);
                                move.setFillEnabled(false);
                                move.setDuration(400);
                                move.setAnimationListener(
                                        new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                try {
                                                    ImageView view = (ImageView) old_fetisher.getView().findViewById(R.id.maskImage);
                                                    ImageUtils.releaseImage(view, mainActivity);

                                                    contentLayout.removeView(old_fetisher.getView());
                                                    ((RelativeLayout) old_fetisher.getView()).removeAllViews();
                                                    old_fetisher.setView(null);

                                                    newLayoutParams.leftMargin = targetLayoutParams.leftMargin;
                                                    newLayoutParams.rightMargin = targetLayoutParams.rightMargin;
                                                    newLayoutParams.topMargin = targetLayoutParams.topMargin;
                                                    newLayoutParams.bottomMargin = targetLayoutParams.bottomMargin;
                                                    fetisher.getView().clearAnimation();
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }
                                );
                                // The old tile is hidden at once; only the new view moves.
                                old_fetisher.getView().clearAnimation();
                                old_fetisher.getView().setVisibility(View.INVISIBLE);
                                if (fetisher.getView().getParent() == null)
                                    contentLayout.addView(fetisher.getView());

                                fetisher.getView().startAnimation(move);
                            }

                        } else {
                            // Outside full reloads after the first load, each new tile is
                            // registered as visible unless its id is already there.
                            if (!fullReload || firstLoad)
                                if (!visibleFetishers.containsKey(fetisher.getUserId()))
                                    visibleFetishers.put(fetisher.getUserId(), fetisher);
                            if (fetisher instanceof MySelf) {
                                if (AppPreferences.getInstance().isDebug(mainActivity))
                                    Log.d(getClass().getName(), "User is myself " + ((RelativeLayout.LayoutParams) fetisher.getView().getLayoutParams()).leftMargin + ", " + ((RelativeLayout.LayoutParams) fetisher.getView().getLayoutParams()).topMargin);
                            }

                            if (fetisher.getView().getParent() == null)
                                contentLayout.addView(fetisher.getView());
                        }

                        // Identity check against the last element; the last tile's reveal finishes
                        // the load in showFetisher.
                        final boolean lastFetisher = (fetisherList.get(fetisherList.size() - 1) == fetisher);
                        // Tiles of the first load and of added blocks appear one by one; full
                        // reloads and resets show them directly.
                        if ((firstLoad || !fullReload) && !resetting) {
                            fetisher.getView().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showFetisher(lastFetisher, fetisher);
                                }
                            }, fetisherAnimationDelay);
                            fetisherAnimationDelay += delayIncerment;
                        } else {
                            showFetisher(lastFetisher, fetisher);
                        }

                    }

                    if (!resetting)
                        loadingPlay.setVisibility(View.GONE);
                    if (searchResult != 4 && searchResult != 7) {
                        loadingMembers.setVisibility(View.INVISIBLE);
                    } else {
                        loadingMembers.setVisibility(View.INVISIBLE);
                    }

                    // Codes 1, 2, 3 and 6 end the load here; 4, 5 and 7 leave it to showFetisher
                    // of the last tile. Codes 1 and 2 also drop the tile bookkeeping and the own
                    // tile reference, since the grid was cleared.
                    if (searchResult == 1 || searchResult == 2 || searchResult == 6 || searchResult == 3) {

                        loading = false;
                        requestedNextBlock = false;
                        requestedRefresh = false;

                        firstLoad = false;
                        fullReload = false;
                        canLoadNext = true;
                        if (searchResult != 6 && searchResult != 3) {
                            fetisherList.clear();
                            visibleFetishers.clear();
                            myProfileView = null;
                        }

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Reveals one tile; for the last tile of a load it also finishes the load: after a full reload
     * it releases tiles of members no longer shown, then resets the load flags, empties
     * fetisherList and replays the queued request.
     */
    private void showFetisher(final boolean lastFetisher, final WPRFetisher fetisher) {
        try {
            if (!fullReload || firstLoad) {
                fetisher.getView().findViewById(R.id.contentContainer).setVisibility(View.VISIBLE);
                fetisher.setHidden(true);
                if (((ImageView) fetisher.getView().findViewById(R.id.maskImage)).getDrawable() != null)
                    fetisher.getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
            }

            if (lastFetisher) {
                if (fullReload && !firstLoad) {
                    // Release the views of fetishers that are no longer shown
                    for (Map.Entry<String, WPRFetisher> entry : visibleFetishers.entrySet()) {
                        WPRFetisher prevFetisher = entry.getValue();
                        if (!prevFetisher.isPinned() && !(prevFetisher instanceof MySelf) && prevFetisher.getView() != null) {

                            if (((ImageView) prevFetisher.getView().findViewById(R.id.maskImage)).getDrawable() != null) {
                                VolleySingleton.getInstance(mainActivity).releaseBitmap(((BitmapDrawable) ((ImageView) prevFetisher.getView().findViewById(R.id.maskImage)).getDrawable()).getBitmap());
                                ((ImageView) prevFetisher.getView().findViewById(R.id.maskImage)).setImageBitmap(null);
                            }

                            contentLayout.removeView(prevFetisher.getView());
                            ((RelativeLayout) prevFetisher.getView()).removeAllViews();

                            prevFetisher.setView(null);
                        }
                    }

                    // The visible set is rebuilt from every member of the global list, so the next
                    // full reload can match all of them.
                    visibleFetishers.clear();
                    visibleFetishers = null;
                    visibleFetishers = new HashMap<String, WPRFetisher>();
                    for (WPRFetisher listedFetisher : GlobalData.getGlobal().getFetisherList())
                        visibleFetishers.put(listedFetisher.getUserId(), listedFetisher);

                    if (resetting)
                        loadingPlay.setVisibility(View.GONE);

                }
                // On the first load the activity is asked for the tour popup; the popup event is
                // tracked only when that call returns false.
                if (firstLoad && !mainActivity.setPopupContainer("mainPageTour", null, 400, null)) {
                    LorrinoAnalytics.getInstance().trackCountedEvent(mainActivity, "Popup main");
                }
                firstLoad = false;
                if (AppPreferences.getInstance().isDebug(mainActivity))
                    Log.d(getClass().getName(), "set firstLoad to false");

                fullReload = false;
                resetting = false;

                loading = false;

                fetisherList.clear();

                // Queued work runs in this priority: a tapped tile, then a refresh, then a next
                // block, then a reload; with none queued, paging reopens.
                if (pendingClickPosition != Integer.MIN_VALUE) {
                    if (pendingProgressView != null) {
                        pendingProgressView.setVisibility(View.GONE);
                        pendingProgressView = null;
                    }
                    canLoadNext = true;
                    requestedRefresh = false;
                    requestedNextBlock = false;
                    requestedReload = false;
                    loadingPlay.setVisibility(View.GONE);
                    if (currentTab == TAB_PROFILES)
                        mainActivity.openProfile(pendingClickPosition, (String) null);

                    pendingClickPosition = Integer.MIN_VALUE;
                } else if (requestedRefresh) {
                    requestedRefresh = false;
                    requestedNextBlock = false;
                    canLoadNext = false;
                    requestedReload = false;
                    startSearch();

                } else if (requestedNextBlock) {
                    requestedNextBlock = false;
                    canLoadNext = false;
                    requestedReload = false;
                    loadingMembers.setVisibility(View.VISIBLE);
                    Log.i(getClass().getName(), "Loading next block after requestedNextBlock");
                    loadNextBlock();
                } else if (requestedReload) {
                    canLoadNext = false;
                    requestedReload = false;
                    reloadFeed();
                } else
                    canLoadNext = true;
                requestedNextBlock = false;
                requestedRefresh = false;
                requestedReload = false;
                pendingClickPosition = Integer.MIN_VALUE;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lays out members either from mergedData, appending each to the global list, or from the list
     * itself from startIndex on. The last member gets its id passed as lastId so its bind ends the
     * load; an empty source ends with code 4.
     */
    private void loadBlock(final int startIndex, final int endIndex, JSONArray mergedData) {
        try {
            // Indices are shifted by the own profile at 0: a block at offset 24 starts at list
            // index 25, while offset 0 starts at 0 and so includes the own tile.
            int index = startIndex == 0 ? 0 : startIndex + 1;

            // A fresh search still holds only the own entry, so its tile is laid out first at
            // position 0.
            if (mergedData != null && GlobalData.getInstance().getFetisherList().size() == 1) {
                addFetisherView(GlobalData.getGlobal().getMySelf(), 0, null);
            }

            if (mergedData != null) {
                if (mergedData.length() == 0)
                    endLoad(4);
                else {
                    for (int i = 0; i < mergedData.length(); i++) {
                        WPRFetisher fetisher = new WPRFetisher();
                        fetisher.readFromJson(mergedData.getJSONObject(i));
                        GlobalData.getInstance().addFetisher(fetisher);

                        CustomProfileViewPager pager = (CustomProfileViewPager) mainActivity.findViewById(R.id.pager);
                        if (pager != null)
                            pager.getAdapter().notifyDataSetChanged();

                        addFetisherView(fetisher, GlobalData.getInstance().getFetisherList().size() - 1, (i == mergedData.length() - 1)
                                ? fetisher.getUserId() : null);
                    }
                }
            } else {
                if (index >= GlobalData.getInstance().getFetisherList().size())
                    endLoad(4);
                else {
                    for (int start = index; start < GlobalData.getInstance().getFetisherList().size(); start++) {
                        WPRFetisher fetisher = GlobalData.getGlobal().getFetisher(start);
                        addFetisherView(fetisher, start, (start == GlobalData.getGlobal().getFetisherList().size() - 1) ? fetisher.getUserId() : null);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes the tile's slot in the staggered grid from the current row and column, then on a
     * background task inflates the tile, picks its picture and binds it, switching to the UI
     * thread for layout changes and image loading. The row and column counters advance on the
     * calling thread right after the task starts, so consecutive calls get consecutive slots.
     */
    private void addFetisherView(final WPRFetisher fetisher, final int pos, final String lastId) {

        new AsyncTask<Void, Void, Void>() {

            // The grid cursor is copied when the task object is built, before the counters below
            // advance for the next tile.
            final int rowIndex = MainPageFragment.this.rowIndex;
            final int colIndex = MainPageFragment.this.colIndex;
            final int columnGap = MainPageFragment.this.gap;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    final RelativeLayout layout = (RelativeLayout) mainActivity.getLayoutInflater().inflate(
                            R.layout.main_menu_user_template, null);
                    final View userView = layout;
                    int gapDiv2 = gap / 2;

                    // Even rows start at the center offset, odd rows are shifted by half a gap
                    final int rowOffset = rowIndex % 2 == 0 ? centerOffset : gapDiv2;

                    // Example with 302 px tiles, a 57 px gap, centreOffset 208 and a 348 px tile
                    // height: row 0 has left margins 208, 567 and 926 at top 0; row 1 has 28, 387,
                    // 746 and 1105 at top 348 - 45 = 303.
                    int subtraction = (int) (itemHeight * overlapRatio) * rowIndex;

                    final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.leftMargin = rowOffset + colIndex * (itemWidth + columnGap);
                    layoutParams.topMargin = rowIndex * itemHeight - subtraction;
                    layoutParams.width = itemWidth;

                    layoutParams.height = itemHeight;

                    // Only the last tile of a block positions the no-more label and sets the
                    // bottom padding.
                    if (fetisher.getUserId().equals(lastId) && mainActivity != null) {
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                allProfilesShowing.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) allProfilesShowing.getLayoutParams();
                                        // Centres the label on the screen, shifted right by the
                                        // centred horizontal scroll offset.
                                        rlp.setMargins(AppUtils.getScreenSize(mainActivity).x / 2 - AppUtils.getViewWidth(allProfilesShowing) / 2 + (centerOffset - gap / 2), rlp.topMargin, rlp.rightMargin, rlp.bottomMargin);

                                        // When the last row reaches past heightCapture's height
                                        // the grid gets 50 dp of bottom padding, otherwise 100 dp,
                                        // with matching label padding.
                                        if (layoutParams.topMargin + itemHeight > AppUtils.getViewHeight(heightCapture)) {
                                            contentLayout.setPadding(0, 0, 0, AppUtils.dpToPx(50, mainActivity));
                                            allProfilesShowing.setPadding(0, 0, 0, AppUtils.dpToPx(10, mainActivity));
                                        } else {
                                            contentLayout.setPadding(0, 0, 0, AppUtils.dpToPx(100, mainActivity));
                                            allProfilesShowing.setPadding(0, 0, 0, AppUtils.dpToPx(55, mainActivity));
                                        }
                                    }
                                });
                            }
                        });

                    }

                    // The own member keeps its object from search to search: its previous tile leaves the grid.
                    final View previousView = fetisher instanceof MySelf ? fetisher.getView() : null;
                    if (mainActivity != null) {
                        mainActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                layout.setLayoutParams(layoutParams);
                                if (previousView != null)
                                    contentLayout.removeView(previousView);
                            }
                        });
                    }

                    fetisher.setView(userView);

                    if (fetisher instanceof MySelf)
                        myProfileView = userView;

                    // Guarded so a tile bound again during the same load is listed once.
                    if (!fetisherList.contains(fetisher))
                        fetisherList.add(fetisher);

                    final RelativeLayout userLayout = (RelativeLayout) ((fetisher instanceof MySelf) ? myProfileView : userView);
                    String imageUrl = null;
                    // The own user shows its private picture when it has one; other members show
                    // the public one.
                    if (fetisher.getClass() == MySelf.class) {
                        imageUrl = ((MySelf) fetisher).getPrivateProfilePicture();
                    }

                    if (imageUrl == null) {
                        imageUrl = fetisher.getProfilePicture();
                    }
                    // A cached big bitmap of the own user is masked locally at tile width, with no
                    // download.
                    if ((fetisher instanceof MySelf) && ((MySelf) fetisher).getBigBitmap() != null && !((MySelf) fetisher).getBigBitmap().isRecycled()) {
                        final Bitmap rValue = ImageUtils.applyMask(mainActivity, ((MySelf) fetisher).getBigBitmap(),
                                R.drawable.mask_android, itemWidth);

                        if (fetisher instanceof MySelf) {
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    bindFetisherView(rValue, fetisher, userLayout, pos, lastId);
                                }
                            });
                        } else
                            bindFetisherView(rValue, fetisher, userLayout, pos, lastId);

                    } else if (!imageUrl.trim().isEmpty()) {

                        // The URL asks the server for half the tile width; the anonymous own tile
                        // requests a hexagon gradient PNG, every other tile no mask.
                        if (fetisher.getClass() == MySelf.class && ((MySelf) fetisher).isAnonymous()) {
                            imageUrl = ImageUtils.buildImageUrl(imageUrl, itemWidth / 2, 0,
                                    AppTypes.MaskType.HEXAGON_GRADIENT, 0, 50, "png");
                        } else {
                            imageUrl = ImageUtils.buildImageUrl(imageUrl, itemWidth / 2, 0,
                                    AppTypes.MaskType.NO_MASK, 0, 50);
                        }
                        final String finalUrl = imageUrl;
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                VolleySingleton.getInstance(mainActivity).getImageLoader().get(finalUrl,
                                        new ImageLoader.ImageListener() {

                                            @Override
                                            public void onResponse(ImageLoader.ImageContainer imageContainer, boolean arg1) {

                                                if (imageContainer.getBitmap() != null) {
                                                    bindFetisherView(imageContainer.getBitmap(), fetisher, userLayout, pos, lastId);
                                                }
                                            }

                                            @Override
                                            public void onErrorResponse(VolleyError arg0) {

                                                // A failed download falls back to a generated avatar
                                                // for the member's gender, code 1 when it is
                                                // unknown.
                                                final Bitmap rValue = ImageUtils.applyMask(mainActivity,
                                                        AppUtils.getBigAvatar(mainActivity, maskBitmap.getWidth(), fetisher.getGender() != null ? fetisher.getGender().getCode() : 1),
                                                        R.drawable.mask_android_gradient, maskBitmap.getWidth());
                                                bindFetisherView(rValue, fetisher, userLayout, pos, lastId);
                                            }
                                        }, itemWidth, itemHeight, ImageView.ScaleType.FIT_XY);
                            }
                        });

                    } else {

                        final Bitmap rValue = ImageUtils.applyMask(mainActivity,
                                AppUtils.getBigAvatar(mainActivity, maskBitmap.getWidth(), fetisher.getGender() != null ? fetisher.getGender().getCode() : 1),
                                R.drawable.mask_android_gradient, maskBitmap.getWidth());
                        if (fetisher instanceof MySelf) {
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    bindFetisherView(rValue, fetisher, userLayout, pos, lastId);
                                }
                            });
                        } else
                            bindFetisherView(rValue, fetisher, userLayout, pos, lastId);

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return null;

            }

        }.execute();

        // Rows alternate between 3 and 4 columns
        colIndex++;
        // Example: tiles 0 to 2 fill row 0, tiles 3 to 6 fill row 1, tiles 7 to 9 fill row 2.
        if (colIndex % itemsPerRow == 0) {
            rowIndex++;
            colIndex = 0;
            itemsPerRow = itemsPerRow == columnCount ? alternateColumnCount : columnCount;
        }

    }

    /**
     * Scales the gradient mask to itemWidth and derives itemHeight from its aspect ratio; every
     * tile uses these two sizes.
     */
    private void loadMask() {
        try {
            maskBitmap = new ScaledBitmap(mainActivity.getResources(), R.drawable.mask_android_gradient, itemWidth)
                    .getBitmap();
        } catch (IOException e) {
            e.printStackTrace();
        }
        itemHeight = ImageUtils.getScaledHeight(maskBitmap, itemWidth);
    }

    /**
     * Fills a tile: masked picture, name, elite badge, the dekaInd marker for non-free
     * DekadomStatus in the WHIPLR flavor, online, fav and amigo marks, distance, and the
     * diamond-shaped tap area. For the tile whose id equals lastId it also ends the load.
     */
    private void bindFetisherView(final Bitmap profileIcon, final WPRFetisher fetisher, final RelativeLayout userLayout, final int position, final String lastId) {
        final ImageView maskImageView = (ImageView) userLayout.findViewById(R.id.maskImage);
        AppUtils.enableTouchFade(maskImageView);
        TextView usernameTemplate = (TextView) userLayout.findViewById(R.id.usernameTemplate);
        final String username = !fetisher.getUsername().isEmpty() ? fetisher.getUsername() : "";

        if (usernameTemplate != null)
            AppUtils.applyTypeface(mainActivity, usernameTemplate, R.raw.lato_bold);

        if (fetisher.isElite()) {
            RelativeLayout eliteWrapper = (RelativeLayout) userLayout.findViewById(R.id.elite_wrapper);
            TextView eliteLabel = (TextView) eliteWrapper.findViewById(R.id.elite_text);
            AppUtils.applyTypeface(mainActivity, eliteLabel, R.raw.lato_bold);
            eliteLabel.setText(AppUtils.translate(mainActivity, "elite"));
            eliteWrapper.setVisibility(View.VISIBLE);
        }

        if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR && fetisher.getDekadomStatus() != WPRFetisher.DekadomStatus.FREE) {
            int dekaSrc = R.drawable.deka_ind;
            if (fetisher.getGender() != null && fetisher.getGender().getCode() != 1)
                dekaSrc = R.drawable.deka_ind2;
            ImageView dekaInd = (ImageView) userLayout.findViewById(R.id.dekaInd);
            dekaInd.setImageResource(dekaSrc);
            dekaInd.setVisibility(View.VISIBLE);
        }

        maskImageView.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemHeight));

        ImageUtils.applyMask(maskImageView, profileIcon, maskBitmap, userLayout.findViewById(R.id.progressBar));

        if (fetisher.isHidden()) {
            userLayout.findViewById(R.id.progressBar).setVisibility(View.GONE);
        }

        // Tiles of neighbouring rows overlap, so only touches inside the tile's diamond are
        // claimed; a press outside returns false and the touch can reach another tile under the
        // finger.
        maskImageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    AppUtils.setAlphaCompat(v, 0.5f);

                    if (AppUtils.isPointInDiamond(event.getX(), event.getY(), maskImageView.getMeasuredWidth(), maskImageView.getMeasuredHeight())) {
                        pressedFetisherId = fetisher.getUserId();
                        return true;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    AppUtils.setAlphaCompat(v, 1.0f);
                    if (AppUtils.isPointInDiamond(event.getX(), event.getY(), maskImageView.getMeasuredWidth(), maskImageView.getMeasuredHeight()) &&
                            pressedFetisherId != null && fetisher.getUserId().equals(pressedFetisherId)) {

                        // Opens the profile by grid position, which is the member's index in the
                        // global list.
                        if (!loading) {
                            mainActivity.openProfile(position, (String) null);
                        } else {
                            // Open the profile once loading has finished
                            if (pendingProgressView != null)
                                pendingProgressView.setVisibility(View.GONE);
                            pendingProgressView = userLayout.findViewById(R.id.progressBar);
                            pendingProgressView.setVisibility(View.VISIBLE);
                            pendingClickPosition = position;
                        }
                        Log.d("", fetisher.getUsername() + " " + position + " size: " + GlobalData.getInstance().getFetisherList().size());
                        return true;
                    }
                    pressedFetisherId = null;
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    AppUtils.setAlphaCompat(v, 1.0f);
                }
                return false;
            }
        });

        TextView distanceView = (TextView) userLayout.findViewById(R.id.distance);
        AppUtils.applyTypeface(mainActivity, distanceView, R.raw.lato_bold);

        // The own tile shows its frame, an online dot unless anonymous, and a distance tag of 0
        // for unit changes.
        if (fetisher.isCurrentUser()) {
            userLayout.findViewById(R.id.myProfileFrame).setVisibility(View.VISIBLE);
            ImageView isOnline = (ImageView) myProfileView.findViewById(R.id.isOnline);
            if (!((MySelf) fetisher).isAnonymous())
                isOnline.setVisibility(View.VISIBLE);

            usernameTemplate.setText(username);
            distanceView.setTag(Double.valueOf(0.0));

            if (!((MySelf) fetisher).isAnonymous()) {
                // A signed-in user's own picture is centred without scaling.
                maskImageView.setScaleType(ImageView.ScaleType.CENTER);
            }

            if (((MySelf) fetisher).getImageStatus() == AppTypes.ModerationStatus.PENDING) {
                TextView declinedView = (TextView) userLayout.findViewById(R.id.pendingImage);
                AppUtils.applyTypeface(mainActivity, declinedView, R.raw.lato_bold);
                declinedView.setVisibility(View.VISIBLE);
                declinedView.setText(AppUtils.translate(mainActivity, "pending"));
                distanceView.setVisibility(View.GONE);
            } else if (((MySelf) fetisher).getImageStatus() == AppTypes.ModerationStatus.DECLINED) {
                TextView declinedView = (TextView) userLayout.findViewById(R.id.pendingImage);
                AppUtils.applyTypeface(mainActivity, declinedView, R.raw.lato_bold);
                declinedView.setVisibility(View.VISIBLE);
                declinedView.setText(AppUtils.translate(mainActivity, "image_declined"));
                distanceView.setVisibility(View.GONE);
            } else if (((MySelf) fetisher).getImageStatus() == AppTypes.ModerationStatus.DELETED) {
                TextView declinedView = (TextView) userLayout.findViewById(R.id.pendingImage);
                AppUtils.applyTypeface(mainActivity, declinedView, R.raw.lato_bold);
                declinedView.setVisibility(View.VISIBLE);
                declinedView.setText(AppUtils.translate(mainActivity, "image_removed"));
                distanceView.setVisibility(View.GONE);
            } else {
                updateMyProfileStatus();
            }
        } else {
            if (fetisher.isOnline()) {
                ImageView isOnline = (ImageView) userLayout.findViewById(R.id.isOnline);
                isOnline.setVisibility(View.VISIBLE);
            }

            // Fav and amigo icons are tagged with the user id so refreshFavoriteIcons,
            // setFavoriteIcon and setAmigoIcon can find them; the WHIPLR flavor uses its own pair
            // of icon views.
            if (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR) {
                ImageView isFavorite = (ImageView) userLayout.findViewById(R.id.isFavorite);
                isFavorite.setTag(fetisher.getUserId() + "fav");
                ImageView isAmigo = (ImageView) userLayout.findViewById(R.id.isAmigo);
                isAmigo.setTag(fetisher.getUserId() + "amigo");

                if (GlobalData.getInstance().getMySelf().hasMyAmigo(fetisher.getUserId()))
                    isAmigo.setVisibility(View.VISIBLE);
                else if (GlobalData.getInstance().getMySelf().hasMyFavorite(fetisher.getUserId()))
                    isFavorite.setVisibility(View.VISIBLE);
            }
            if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR) {
                ImageView whiplrAmigo = (ImageView) userLayout.findViewById(R.id.whiplr_amigo);
                whiplrAmigo.setTag(fetisher.getUserId() + "amigo");
                ImageView whiplrFav = (ImageView) userLayout.findViewById(R.id.whiplr_fav);
                whiplrFav.setTag(fetisher.getUserId() + "fav");
                if (GlobalData.getInstance().getMySelf().hasMyAmigo(fetisher.getUserId()))
                    whiplrAmigo.setVisibility(View.VISIBLE);
                else if (GlobalData.getInstance().getMySelf().hasMyFavorite(fetisher.getUserId()))
                    whiplrFav.setVisibility(View.VISIBLE);
            }

            usernameTemplate.setText(username);

            GPS location = GlobalData.getInstance().getLocation();
            // Distances show only when both coordinates are non-zero and differ from the anonymous
            // default location; otherwise the text keeps its space but is invisible.
            if (location.getLatitude() != 0.0 && location.getLongitude() != 0.0 && location.getLatitude() != anonLocation.getLatitude() && location.getLongitude() != anonLocation.getLongitude()) {
                if (distanceView.getVisibility() != View.VISIBLE)
                    distanceView.setVisibility(View.VISIBLE);
                distanceView.setText(LocaleUnits.formatDistance(fetisher.getOtherFields().getDistance(), mainActivity));
                // The raw distance stays in the tag so onDistanceUnitsChanged can reformat it.
                distanceView.setTag(Double.valueOf(fetisher.getOtherFields().getDistance()));
            } else {
                if (distanceView.getVisibility() != View.INVISIBLE)
                    distanceView.setVisibility(View.INVISIBLE);
            }
            AppUtils.applyTypeface(mainActivity, distanceView, R.raw.lato_regular);
        }

        if (lastId != null)
            synchronized (lastId) {
                if (fetisher.getUserId().equals(lastId)) {

                    // Example: 10 results end at position 10, inside the first page, so code 7
                    // shows the no-more label; a last position of 24 or more ends with code 5 and
                    // paging continues.
                    if (position < 24) {
                        endLoad(7);
                        allProfilesShowing.post(new Runnable() {
                            @Override
                            public void run() {
                                allProfilesShowing.setVisibility(View.VISIBLE);
                                if (AppPreferences.getInstance().isDebug(mainActivity))
                                    allProfilesShowing.setText(AppUtils.translate(mainActivity, "no_more_fetishers") + " (" + (GlobalData.getGlobal().getFetisherList().size() - 1) + ")");
                            }
                        });
                    } else
                        endLoad(5);
                }
            }
    }

    @Override
    public void showPopup() {
        if (resideMenu != null) {
            resideMenu.addIgnoredView(rootView);
        }
    }

    /**
     * Walks the child fragments in a fixed order (filter, group details, event page, chat,
     * profile, comments, specific users and others) and closes the first one found, returning
     * true. A child whose own canOpen returns true is left open. With none found, the activities
     * screen may close its details or category, and otherwise the groups fragment decides.
     */
    @Override
    public boolean canOpen(Class cls) {
        if (getChildFragmentManager().findFragmentByTag(FilterFragment.class.getName()) != null) {

            FilterFragment filterFragment = (FilterFragment) getChildFragmentManager().findFragmentByTag(FilterFragment.class.getName());
            if (!filterFragment.canOpen((Class) null)) {
                // An applied filter screen starts a new search as it closes.
                if (filterFragment.isApplied()) {
                    startSearch();
                }

                removeChildFragment(filterFragment, R.anim.slide_out_to_right);
                onSubFragmentClosed();
            }
            return true;
        } else if (getChildFragmentManager().findFragmentByTag(PublicGroupDetailsFragment.class.getName()) != null) {
            PublicGroupDetailsFragment groupDetailsFragment = (PublicGroupDetailsFragment) getChildFragmentManager().findFragmentByTag(PublicGroupDetailsFragment.class.getName());
            if (!groupDetailsFragment.canOpen((Class) null)) {
                // Closing group details passes its group back to the sessions fragment, if
                // present.
                PublicGroupsFragment sessionsFragment = (PublicGroupsFragment) getChildFragmentManager().findFragmentByTag(PublicGroupsFragment.class.getName());
                if (sessionsFragment != null && groupDetailsFragment.getGroup() != null) {
                    sessionsFragment.updateGroup(groupDetailsFragment.getGroup());
                }
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.setCustomAnimations(0, R.anim.slide_out_to_bottom);
                ft.remove(groupDetailsFragment);
                ft.commitAllowingStateLoss();
            }
            updateBubble(null);
            return true;
        } else if (removeChildFragmentByClass(EventWebFragment.class, R.anim.slide_out_to_right)) {
            onSubFragmentClosed();
            return true;

        } else if (getChildFragmentManager().findFragmentByTag(ChatFragment.class.getName()) != null) {
            ChatFragment chatFragment = (ChatFragment) getChildFragmentManager().findFragmentByTag(ChatFragment.class.getName());
            if (!chatFragment.canOpen((Class) null)) {
                if (getChildFragmentManager().findFragmentByTag(PublicGroupsFragment2.class.getName()) != null)
                    ((PublicGroupsFragment2) getChildFragmentManager().findFragmentByTag(PublicGroupsFragment2.class.getName())).refreshCurrentCategory();

                removeChildFragment(chatFragment, R.anim.slide_out_to_right);
                onSubFragmentClosed();
            }
            return true;
        } else if (getChildFragmentManager().findFragmentByTag(PublicGroupDetailsFragment.class.getName()) != null) {
            PublicGroupDetailsFragment chatSession = (PublicGroupDetailsFragment) getChildFragmentManager().findFragmentByTag(PublicGroupDetailsFragment.class.getName());
            if (getChildFragmentManager().findFragmentByTag(PublicGroupsFragment2.class.getName()) != null)
                ((PublicGroupsFragment2) getChildFragmentManager().findFragmentByTag(PublicGroupsFragment2.class.getName())).refreshCurrentCategory();
            removeChildFragment(chatSession, R.anim.slide_out_to_right);
            onSubFragmentClosed();
            return true;
        } else if (removeChildFragmentByClass(ProfileFragment.class, R.anim.slide_out_to_right)) {
            onSubFragmentClosed();
            return true;
        } else if (getChildFragmentManager().findFragmentByTag(CommentsFragment.class.getName()) != null) {
            CommentsFragment comments = (CommentsFragment) getChildFragmentManager().findFragmentByTag(CommentsFragment.class.getName());
            if (!comments.canOpen((Class) null)) {
                // Closing comments passes the updated post back to the moments fragment.
                MomentsFragment moments = (MomentsFragment) getChildFragmentManager().findFragmentByTag(MomentsFragment.class.getName());
                if (moments != null) {
                    Post po = comments.getPost();
                    if (po != null)
                        moments.updatePost(po);
                }
                removeChildFragment(comments, R.anim.slide_out_to_right);
                onSubFragmentClosed();
            }
            return true;
        } else if (removeChildFragmentByClass(EventWebFragment.class, R.anim.slide_out_to_right)) {
            onSubFragmentClosed();
            return true;
        } else if (removeChildFragmentByClass(SpecificUsersFragment.class, R.anim.slide_out_to_right)) {
            onSubFragmentClosed();
            return true;
        } else if (removeChildFragmentByClass(ShareWithGroupFragment.class, R.anim.slide_out_to_bottom)) {
            onSubFragmentClosed();
            return true;
        } else if (removeChildFragmentByClass(MoreRecommendationsFragment.class, R.anim.slide_out_to_right)) {
            onSubFragmentClosed();
            return true;
        } else if (removeChildFragmentByClass(PublicGroupsFragment.class, R.anim.slide_out_to_right)) {
            return true;
        } else if (getChildFragmentManager().findFragmentByTag(CreatePublicGroupFragment2.class.getName()) != null) {
            CreatePublicGroupFragment2 groupEditFragment = (CreatePublicGroupFragment2)
                    getChildFragmentManager().findFragmentByTag(CreatePublicGroupFragment2.class.getName());
            if (!groupEditFragment.canOpen((Class) null)) {
                if (groupEditFragment.isDetailsChanged() && getChildFragmentManager().findFragmentByTag(PublicGroupsFragment2.class.getName()) != null)
                    ((PublicGroupsFragment2) getChildFragmentManager().findFragmentByTag(PublicGroupsFragment2.class.getName())).refreshGroups();
                removeChildFragment(groupEditFragment, R.anim.slide_out_to_right);
                onSubFragmentClosed();
            }
            return true;
        } else {
            if (activitiesContainer != null) {
                ActivitiesSectionMainScreen activitiesSectionMainScreen = (ActivitiesSectionMainScreen) activitiesContainer.findViewById(R.id.activitieSectionMainScreen);
                if (activitiesSectionMainScreen != null) {
                    if (activitiesSectionMainScreen.closeDetails()) {
                        onSubFragmentClosed();
                        return true;
                    }
                    if (activitiesSectionMainScreen.handleBack()) {
                        activitiesSectionMainScreen.resetCategory();
                        onSubFragmentClosed();
                        return true;
                    }
                }
            }
            return getChildFragmentManager().findFragmentByTag(PublicGroupsFragment2.class.getName()) != null
                    && ((PublicGroupsFragment2) getChildFragmentManager().findFragmentByTag(PublicGroupsFragment2.class.getName())).canOpen((Class) null);
        }

    }

    /**
     * Pushes a changed group into the groups list fragment when present and recounts the badges.
     */
    public void updatePublicGroup(PublicGroup chat) {
        PublicGroupsFragment groupsFragment = (PublicGroupsFragment)
                getChildFragmentManager().findFragmentByTag(PublicGroupsFragment.class.getName());
        if (groupsFragment != null)
            groupsFragment.updateGroup(chat);
        updateBubble(null);
    }

    /**
     * Rewrites each tile's distance text in the new units from the raw value stored in its tag.
     */
    @Override
    public void onDistanceUnitsChanged(AppTypes.Region distanceUnits) {
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            View v = contentLayout.getChildAt(i);
            if (v.getId() == R.id.main_menu_user_template_root) {
                RelativeLayout rl = (RelativeLayout) v;
                TextView distance = (TextView) rl.findViewById(R.id.distance);
                if (distance != null) {
                    Double distanceAmount = ((Double) distance.getTag());
                    if (distanceAmount != null)
                        distance.setText(LocaleUnits.formatDistance(distanceAmount.doubleValue(), mainActivity));
                }
            }
        }
    }

    /**
     * For any non-free DekadomStatus, on the UI thread: clears hardLimitExceeded so reaching the
     * bottom tries to load again instead of showing the popup, shows the subscribed logo for the
     * DEKADOM status, and hides the ad wrapper.
     */
    public void applySubscriptionState() {
        if (GlobalData.getGlobal().getMySelf().getDekadomStatus() != WPRFetisher.DekadomStatus.FREE) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hardLimitExceeded = false;
                    if (GlobalData.getGlobal().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.DEKADOM) {
                        menuLogo.setVisibility(View.GONE);
                        menuLogoDekadom.setVisibility(View.VISIBLE);
                    }

                    View adViewWrapper = rootView.findViewById(R.id.adViewWrapper);
                    if (adViewWrapper != null)
                        adViewWrapper.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onChatMessage(ChatMessage message) {
        updateBubble(message);
    }

    /**
     * Rebuilds the grid from memory and refreshes the moments and activities tabs if they were
     * created.
     */
    public void reloadAllTabs() {
        reloadFeed();

        if ((MomentsFragment) getChildFragmentManager().findFragmentByTag(MomentsFragment.class.getName()) != null) {
            ((MomentsFragment) getChildFragmentManager().findFragmentByTag(MomentsFragment.class.getName())).refreshMoments();
        }
        if ((ActivitiesFragment) getChildFragmentManager().findFragmentByTag(ActivitiesFragment.class.getName()) != null) {
            ((ActivitiesFragment) getChildFragmentManager().findFragmentByTag(ActivitiesFragment.class.getName())).reloadSections();
        }
    }

    /**
     * Rebuilds the grid from the member list in memory without a server request, or, while a load
     * runs, queues the rebuild for showFetisher. resetting makes endLoad show the tiles at once
     * and keeps the loading overlay until the last one; the own tile is released here and rebuilt
     * from index 0 by loadBlock.
     */
    public void reloadFeed() {
        if (loading) {
            requestedReload = true;
        } else {
            loading = true;
            resetting = true;
            visibleFetishers.clear();
            loadingPlay.setVisibility(View.VISIBLE);
            hardLimitExceeded = false;
            horizontalScroll.scrollTo(centerOffset - gap / 2, 0);
            clearFetisherViews();

            rowIndex = 0;
            colIndex = 0;
            itemsPerRow = columnCount;
            Log.d(getClass().getName(), "listSize " + GlobalData.getInstance().getFetisherList().size());
            if (myProfileView != null) {

                ImageUtils.releaseImage((ImageView) myProfileView.findViewById(R.id.maskImage), mainActivity);
                ((RelativeLayout) myProfileView).removeAllViews();
                myProfileView = null;
            }
            loadBlock(0, GlobalData.getInstance().getFetisherList().size(), null);
        }
    }

    @Override
    public void onResult(Intent i) {
    }

    /**
     * Shakes the view left and right by 5% of the parent width in 51 passes of 30 ms, about 1.5 s,
     * and plays the sound after 300 ms.
     */
    private void shakeView(View view) {
        final TranslateAnimation shakeAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -0.05f,
                Animation.RELATIVE_TO_PARENT, 0.05f, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0);
        shakeAnimation.setDuration(30);
        shakeAnimation.setRepeatCount(50);
        shakeAnimation.setRepeatMode(Animation.REVERSE);
        shakeAnimation.setInterpolator(new LinearInterpolator());

        view.startAnimation(shakeAnimation);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.playSound(mainActivity, R.raw.loading_friends_sound, 0);
            }
        }, 300);
    }

    /**
     * Shows or hides the own tile's moderation label on the UI thread; hiding it brings back name
     * and distance and reapplies the status line, showing it hides the distance and picks the text
     * by image status.
     */
    public void setMyProfilePendingVisibility(final int visibility) {
        if (myProfileView != null) {
            mainActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    TextView pendingImageView = (TextView) myProfileView.findViewById(R.id.pendingImage);
                    TextView usernameView = (TextView) myProfileView.findViewById(R.id.usernameTemplate);
                    TextView distanceView = (TextView) myProfileView.findViewById(R.id.distance);
                    pendingImageView.setVisibility(visibility);
                    if (visibility == View.GONE) {
                        usernameView.setVisibility(View.VISIBLE);
                        distanceView.setVisibility(View.VISIBLE);
                        updateMyProfileStatus();
                    } else {
                        distanceView.setVisibility(View.GONE);
                        if (GlobalData.getGlobal().getMySelf().getImageStatus() == AppTypes.ModerationStatus.DECLINED)
                            pendingImageView.setText(AppUtils.translate(mainActivity, "image_declined"));
                        else if (GlobalData.getGlobal().getMySelf().getImageStatus() == AppTypes.ModerationStatus.PENDING)
                            pendingImageView.setText(AppUtils.translate(mainActivity, "pending"));
                        else if (GlobalData.getGlobal().getMySelf().getImageStatus() == AppTypes.ModerationStatus.DELETED)
                            pendingImageView.setText(AppUtils.translate(mainActivity, "image_removed"));
                    }
                }
            });

        }
    }

    /**
     * With the editProfile status flag at a counter of 0 or less, the own tile's second line reads
     * edit instead of a distance; otherwise a signed-in user's tile hides the moderation label and
     * shows a 0 distance.
     */
    public void updateMyProfileStatus() {
        if (!GlobalData.getGlobal().getMySelf().isAnonymous() && GlobalData.getGlobal().getMySelf().getStatusFlags() != null && GlobalData.getGlobal().getMySelf().getStatusFlags().getFlags().containsKey("editProfile") && GlobalData.getGlobal().getMySelf().getStatusFlags().getFlags().get("editProfile").getCounter() <= 0) {
            TextView distanceView = (TextView) myProfileView.findViewById(R.id.distance);
            distanceView.setText(AppUtils.translate(mainActivity, "edit"));
            TextView usernameView = (TextView) myProfileView.findViewById(R.id.usernameTemplate);
            TextView pendingImageView = (TextView) myProfileView.findViewById(R.id.pendingImage);
            pendingImageView.setVisibility(View.GONE);
            distanceView.setVisibility(View.VISIBLE);
            usernameView.setText(GlobalData.getGlobal().getMySelf().getUsername());
        } else if (!GlobalData.getGlobal().getMySelf().isAnonymous() && GlobalData.getGlobal().getMySelf().getView() != null) {
            TextView distanceView = (TextView) GlobalData.getGlobal().getMySelf().getView().findViewById(R.id.distance);
            ((TextView) GlobalData.getGlobal().getMySelf().getView().findViewById(R.id.pendingImage)).setVisibility(View.GONE);
            distanceView.setVisibility(View.VISIBLE);
            distanceView.setText(LocaleUnits.formatDistance(0.0, mainActivity));
        }
    }

    /**
     * Replaces any earlier schedule, so one timer runs, then reruns startSearch every 900 s, the
     * first time 900 s from now. A run during a load only closes the pull indicator, as
     * startSearch does then.
     */
    private void scheduleAutoRefresh() {
        if (refreshExecutor != null && !refreshExecutor.isShutdown())
            refreshExecutor.shutdown();

        refreshExecutor = Executors.newSingleThreadScheduledExecutor();
        refreshExecutor.scheduleAtFixedRate(
                new Runnable() {
                    @Override
                    public void run() {
                        // Posted to the root view, so startSearch runs on the UI thread rather
                        // than on the executor's thread.
                        rootView.post(new Runnable() {
                            @Override
                            public void run() {
                                startSearch();
                                if (AppPreferences.getInstance().isDebug(mainActivity))
                                    Log.d(getClass().getName(), "auto refreshed feed");
                            }
                        });
                    }
                }, refreshIntervalSeconds, refreshIntervalSeconds, TimeUnit.SECONDS);
    }

    /**
     * Stops future runs; the next startSearch creates a new timer.
     */
    public void stopAutoRefresh() {
        if (refreshExecutor != null)
            refreshExecutor.shutdown();
    }

    public void refreshMomentsTab() {
        MomentsFragment momentsFragment = (MomentsFragment)
                getChildFragmentManager().findFragmentByTag(MomentsFragment.class.getName());
        if (momentsFragment != null) {
            momentsFragment.refreshMoments();
        }
    }

    public void refreshActivitiesTab() {
        if (getChildFragmentManager().findFragmentByTag(ActivitiesFragment.class.getName()) != null) {
            ((ActivitiesFragment) getChildFragmentManager().findFragmentByTag(ActivitiesFragment.class.getName())).reloadSectionsIfStale();
        }
    }

    @Override
    public void dismissPopup() {

    }

    /**
     * Toggles the fav icon of one tile found by its tag; turning it on hides that tile's amigo
     * icon.
     */
    public void setFavoriteIcon(String id, boolean on) {
        View fav = contentLayout.findViewWithTag(id + "fav");

        if (fav != null) {
            if (on) {
                View amigo = contentLayout.findViewWithTag(id + "amigo");
                amigo.setVisibility(View.GONE);
                fav.setVisibility(View.VISIBLE);
            } else {
                fav.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the tile's fav icon in every case, then shows or hides its amigo icon.
     */
    public void setAmigoIcon(String id, boolean on) {
        View amigo = contentLayout.findViewWithTag(id + "amigo");
        View fav = contentLayout.findViewWithTag(id + "fav");
        if (fav != null)
            fav.setVisibility(View.GONE);
        if (amigo != null) {
            if (on) {
                amigo.setVisibility(View.VISIBLE);
            } else {
                amigo.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Recounts badges and checks pending events before passing the notice on to the children.
     */
    @Override
    public void notifyChildFragments() {
        updateBubble(null);
        checkPendingEvents();

        super.notifyChildFragments();
    }

    /**
     * Releases all tiles, clears the activity reference that the asynchronous callbacks check, and
     * stops the auto-refresh timer, ignoring any failure there.
     */
    @Override
    public void onDestroy() {
        clearFetisherViews();
        mainActivity = null;
        super.onDestroy();
        try {
            if (refreshExecutor != null)
                refreshExecutor.shutdown();
        } catch (Exception ex) {

        }
    }

    /**
     * Only hardLimitExceeded is saved; the member list itself stays in GlobalData, which
     * onCreateView checks after re-creation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("hardLimitExceeded", hardLimitExceeded);
        super.onSaveInstanceState(outState);
    }

    /**
     * After a child screen closes: the events tab redoes its overlay animation, the banner is
     * placed again and the badges are recounted.
     */
    public void onSubFragmentClosed() {
        if (currentTab == TAB_EVENTS) {
            ((EventsFragment) getChildFragmentManager().findFragmentByTag(EventsFragment.class.getName())).setupOverlayAnimation();
        }
        AdManager.getInstance().showBannerIn(LorrinoAnalytics.getInstance().getDefaultAdvertiser(this), (ViewGroup) rootView.findViewById(R.id.adViewInnerFragmentWrapper));
        updateBubble(null);
    }

    /**
     * Forwards a notification to the activities tab if it was created.
     */
    public void onNotification(Notification notification) {
        if (getChildFragmentManager().findFragmentByTag(ActivitiesFragment.class.getName()) != null) {
            ((ActivitiesFragment) getChildFragmentManager().findFragmentByTag(ActivitiesFragment.class.getName())).showNotification(notification);
        }
    }

    public void updateMomentLike(String moment, boolean newLike) {
        if (getChildFragmentManager().findFragmentByTag(MomentsFragment.class.getName()) != null) {
            ((MomentsFragment) getChildFragmentManager().findFragmentByTag(MomentsFragment.class.getName())).updateLikeState(moment, newLike);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
