/*
 * Runs the app's main screen: a side menu (ResideMenu) with a name search and navigation items, a
 * ViewSwitcher that holds one container for the main page fragment and one for every other page,
 * and a hand-kept stack of fragment classes for back navigation. Menu clicks pass through onClick
 * to onMenuItemSelected, which highlights the item and calls handleFragmentExit; that method
 * stores arguments, picks slide animations, pushes the outgoing class, swaps fragments and updates
 * currentFragment. onBackPressed pops a class and builds a new instance of it, again through
 * handleFragmentExit. The lifecycle methods pair up the location receiver, reachability listener,
 * ads and billing, and save and restore the shown fragment, the class stack and a few counters.
 */
package com.pelrorel.social_core_lib.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.facebook.CallbackManager;
import com.pelrorel.resources.R;
import com.pelrorel.social_core_lib.adapters.ApplicationListAdapter;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.chatutils.ChatCache;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.ObservableScrollView;
import com.pelrorel.social_core_lib.customviews.ScrollViewListener2;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.entities.Event;
import com.pelrorel.social_core_lib.entities.ParamList;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.fragments.AdFreeFragment;
import com.pelrorel.social_core_lib.fragments.BaseFragment;
import com.pelrorel.social_core_lib.fragments.ChatBoardFragment;
import com.pelrorel.social_core_lib.fragments.ChatFragment;
import com.pelrorel.social_core_lib.fragments.ContactUsFragment;
import com.pelrorel.social_core_lib.fragments.CreateGroupFragment;
import com.pelrorel.social_core_lib.fragments.DeleteAccountFragment;
import com.pelrorel.social_core_lib.fragments.EditProfileFragment;
import com.pelrorel.social_core_lib.fragments.EliteUsersFragment;
import com.pelrorel.social_core_lib.fragments.EventsFragment;
import com.pelrorel.social_core_lib.fragments.FilterFragment;
import com.pelrorel.social_core_lib.fragments.GiftShopFragment;
import com.pelrorel.social_core_lib.fragments.GiftsFragment;
import com.pelrorel.social_core_lib.fragments.HelpFragment;
import com.pelrorel.social_core_lib.fragments.HelpWebPageFragment;
import com.pelrorel.social_core_lib.fragments.MainPageFragment;
import com.pelrorel.social_core_lib.fragments.MembershipFragment;
import com.pelrorel.social_core_lib.fragments.MyActivitiesFragment;
import com.pelrorel.social_core_lib.fragments.PartnerWithUsFragment;
import com.pelrorel.social_core_lib.fragments.PopupFragment;
import com.pelrorel.social_core_lib.fragments.ProfileFragment;
import com.pelrorel.social_core_lib.fragments.ProfilePagerFragment;
import com.pelrorel.social_core_lib.fragments.RateUsFragment;
import com.pelrorel.social_core_lib.fragments.ResidableSurveyFragment;
import com.pelrorel.social_core_lib.fragments.SettingsFragment;
import com.pelrorel.social_core_lib.fragments.SpecificUsersFragment;
import com.pelrorel.social_core_lib.fragments.WebPageFragment;
import com.pelrorel.social_core_lib.fragments.WhiplrPlusYouFragment;
import com.pelrorel.social_core_lib.interfaces.ActivityCallbacks;
import com.pelrorel.social_core_lib.interfaces.ChatEventListener;
import com.pelrorel.social_core_lib.notifications.Notification;
import com.pelrorel.social_core_lib.ResideMenu.ResideMenu;
import com.pelrorel.social_core_lib.services.GeoLocationService;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.KeyboardVisibilityHandler;
import com.pelrorel.social_core_lib.utils.LocationReceiver;
import com.pelrorel.social_core_lib.utils.ReachabilityMonitor;
import com.pelrorel.social_core_lib.utils.StateListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private ResideMenu resideMenu;
    private StateListener reachabilityListener;
    /**
     * The fragment on screen. It changes in handleFragmentExit and in the onCreate restore. The
     * location receiver, menu listener, back handling, onNewIntent and showChatMessage all read
     * it, and onMenuOpened calls showPopup on it without a null check.
     */
    public PopupFragment currentFragment = null;
    /**
     * Static handle to the running activity, set in onCreate just after setContentView.
     * onBackPressed calls popTopFragment through it rather than through this.
     */
    public static MainActivity instance;
    private RelativeLayout menuHeader;
    private RelativeLayout menuContainer;
    private View mainPage;
    private View inviteAFriend;
    private View theClub;
    private View editProfile;
    private View settings;
    private View help;
    private View contactUs;
    private View howItWorks;
    private View partnerWithUs;
    private View rateUs;
    private View publicGroups;
    private View giftsMenu;
    private View eliteMenu;
    private View events;
    private View activitiesMenu;
    private View survey;
    private View jobOpportunities;
    private ImageView mainPageImage;
    private TextView mainPageText;
    private ImageView inviteImage;
    private TextView inviteText;
    private TextView jobOpportunitiesText;
    private ImageView jobOpportunitiesImage;
    private ImageView activitiesMenuImage;
    private TextView activitiesMenuText;
    private ImageView publicGroupImage;
    private TextView publicGroupText;
    private ImageView theClubImage;
    private TextView theClubText;
    private ImageView editProfileImage;
    private TextView editProfileText;
    private ImageView settingsImage;
    private TextView settingsText;
    private ImageView howItWorksImage;
    private TextView howItWorksText;
    private ImageView helpImage;
    private TextView helpText;
    private ImageView contactUsImage;
    private TextView contactUsText;
    private ImageView rateUsImage;
    private TextView rateUsText;
    private TextView surveyText;
    private ImageView surveyImage;
    private View menuDarkOverlay;
    private View mainDarkOverlay;
    private RelativeLayout resideMenuRoot;
    /**
     * Prefix for the drawable names that loadBackgroundImages probes. With counter 2 the name
     * looked up is "bg_2".
     */
    private final String bgPrefix = "bg_";
    /**
     * Position in GlobalData's category id list that gives the current menu background.
     * onMenuOpened moves it forward by one and wraps to 0 at the list size: with 3 ids, index 2
     * becomes 3 and then 0.
     */
    private int bgIndex = 0;
    /**
     * Read and written only through isTouchBlocked and setTouchBlocked in this class.
     */
    private boolean touchBlocked = false;
    private EditText dummyKeyboardField;
    private CallbackManager callbackManager;
    private FrameLayout mainPageContainer;
    private FrameLayout otherPagesContainer;
    /**
     * Set to true by onMenuItemSelected just before it calls handleFragmentExit. While it is true
     * the ViewSwitcher changes child with no slide animation. handleFragmentExit sets it back to
     * false on its early-return path and again before it commits.
     */
    private boolean navigatingFromMenu = false;
    private ViewSwitcher mainViewSwitcher;
    /**
     * Holds classes, not fragment instances. handleFragmentExit pushes the outgoing class when
     * saveToBackStack is true, and onBackPressed pops one and builds a new instance.
     * onSaveInstanceState stores it as class names, and onCreate loads them back.
     */
    private Stack<Class> backStack = new Stack<Class>();
    private boolean inviteInProgress = false;
    private ObservableScrollView menuScrollView;
    private LinearLayout touchInterceptor;
    /**
     * True only while onCreate runs setupContent after reading saved state. In that window it
     * skips the chat sync, the login count and the creation of a new main page, turns off switcher
     * animations, and changes how handleFragmentExit treats a matching main page.
     */
    private boolean restoringState = false;
    protected EditText searchEditText;
    private ImageView searchIcon;
    private ImageView searchClearIcon;
    private TextView searchCancel;
    private LinearLayout blackCover;
    private TextView meetHeader;
    private TextView optionsHeader;
    /**
     * Counts back presses made while ChatFragment is shown. When the count reaches the configured
     * threshold it resets to 0 and an interstitial follows. With a threshold of 3, the third press
     * shows the ad and the count starts over.
     */
    private int chatBackPressCount = 0;
    private View heightCapture;

    /**
     * Written by the menu scroll listener and compared on finger-up in setupMenuScrolling.
     * previousScrollY receives the new y and currentScrollY receives the old y.
     */
    private int previousScrollY = 0;
    private int currentScrollY = 0;

    private LocationReceiver geoLocationReceiver = new LocationReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The base receiver handles the intent first, so GlobalData's location is already set
            // when the code below reads it.
            super.onReceive(context, intent);
            Bundle extras = intent.getExtras();
            // Only broadcasts whose "message" extra is 3 or 4 are acted on. Bundle.getInt returns
            // 0 for a missing key, so a broadcast without that extra is ignored.
            if (extras != null && (extras.getInt("message") == 3 || extras.getInt("message") == 4)) {
                if (GlobalData.getInstance().isFirstLocation()) {
                    if (MainActivity.this.isDebugLogging()) {
                        Log.d(getClass().getName(), "Gps first data, " + GlobalData.getInstance().getLocation().getLatitude() + ", " + GlobalData.getInstance().getLocation().getLongitude());
                    }
                    // The first-location flag is cleared here, so the initial search runs at most
                    // once. It runs only if the main page is the fragment on screen when the first
                    // fix arrives.
                    GlobalData.getInstance().setFirstLocation(false);
                    if (currentFragment instanceof MainPageFragment) {
                        ((MainPageFragment) currentFragment).initialSearch();
                    }
                }
                // Each accepted broadcast refreshes the activities tab of the main page fragment
                // found by its class-name tag, even while another page is shown, because that
                // fragment stays added.
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (fragmentManager.findFragmentByTag(MainPageFragment.class.getName()) != null) {
                    ((MainPageFragment) fragmentManager.findFragmentByTag(MainPageFragment.class.getName())).refreshActivitiesTab();
                }
            }
        }
    };

    /**
     * Looks up the menu, search and overlay views and makes this activity their click listener.
     * The icon and label views and the job and activities items are bound only for flavors other
     * than WHIPLR, so under WHIPLR those fields stay null. Any code that touches them checks the
     * flavor first.
     */
    private void bindMenuViews() {
        menuHeader = (RelativeLayout) findViewById(R.id.menu_header);
        menuContainer = (RelativeLayout) findViewById(R.id.menu_layout_container);
        optionsHeader = (TextView) findViewById(R.id.optionsHeader);
        heightCapture = findViewById(R.id.height_capture);

        searchEditText = (EditText) findViewById(R.id.searchEditText);
        searchIcon = (ImageView) findViewById(R.id.icon_search);
        searchClearIcon = (ImageView) findViewById(R.id.icon_x);
        searchCancel = (TextView) findViewById(R.id.searchCancel);

        mainPage = findViewById(R.id.main_page);
        theClub = findViewById(R.id.the_club);
        inviteAFriend = findViewById(R.id.invite_a_friend);
        editProfile = findViewById(R.id.edit_profile);
        settings = findViewById(R.id.settings);
        help = findViewById(R.id.help);
        contactUs = findViewById(R.id.contact_us);
        howItWorks = findViewById(R.id.howItWorks);
        partnerWithUs = findViewById(R.id.partnerWithUs);
        rateUs = findViewById(R.id.rateUs);
        events = findViewById(R.id.events);
        survey = findViewById(R.id.survey);
        giftsMenu = findViewById(R.id.gifts_menu);
        eliteMenu = findViewById(R.id.elite_menu);
        meetHeader = (TextView) findViewById(R.id.meetHeader);

        theClubText = (TextView) findViewById(R.id.the_club_text);
        theClub = findViewById(R.id.the_club);
        blackCover = (LinearLayout) findViewById(R.id.blackCover);
        publicGroups = findViewById(R.id.public_groups);

        mainPage.setOnClickListener(this);
        theClub.setOnClickListener(this);
        editProfile.setOnClickListener(this);
        settings.setOnClickListener(this);
        help.setOnClickListener(this);
        contactUs.setOnClickListener(this);
        inviteAFriend.setOnClickListener(this);
        theClub.setOnClickListener(this);
        howItWorks.setOnClickListener(this);
        partnerWithUs.setOnClickListener(this);
        rateUs.setOnClickListener(this);
        events.setOnClickListener(this);
        searchCancel.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        searchClearIcon.setOnClickListener(this);
        survey.setOnClickListener(this);
        giftsMenu.setOnClickListener(this);
        eliteMenu.setOnClickListener(this);
        publicGroups.setOnClickListener(this);

        menuDarkOverlay = findViewById(R.id.menuDarkOverlay);
        mainDarkOverlay = findViewById(R.id.mainDarkOverlay);
        resideMenuRoot = (RelativeLayout) findViewById(R.id.reside_menu_root);
        dummyKeyboardField = (EditText) findViewById(R.id.dummyForKeyboardClose);

        // The icon-and-label menu layout belongs to the flavors other than WHIPLR, so only those
        // bind per-item images and texts and show the job and activities entries.
        if (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR) {
            mainPageImage = (ImageView) findViewById(R.id.main_page_image);
            mainPageText = (TextView) findViewById(R.id.main_page_text);
            inviteImage = (ImageView) findViewById(R.id.invite_a_friend_image);
            inviteText = (TextView) findViewById(R.id.invite_a_friend_text);
            theClubImage = (ImageView) findViewById(R.id.the_club_image);
            theClubText = (TextView) findViewById(R.id.the_club_text);
            editProfileImage = (ImageView) findViewById(R.id.edit_profile_image);
            editProfileText = (TextView) findViewById(R.id.edit_profile_text);
            settingsImage = (ImageView) findViewById(R.id.settings_image);
            settingsText = (TextView) findViewById(R.id.settings_text);
            howItWorksImage = (ImageView) findViewById(R.id.howItWorks_image);
            howItWorksText = (TextView) findViewById(R.id.howItWorks_text);
            helpImage = (ImageView) findViewById(R.id.help_image);
            helpText = (TextView) findViewById(R.id.help_text);
            contactUsImage = (ImageView) findViewById(R.id.contact_us_image);
            contactUsText = (TextView) findViewById(R.id.contact_us_text);
            rateUsImage = (ImageView) findViewById(R.id.rateUs_image);
            rateUsText = (TextView) findViewById(R.id.rateUs_text);
            jobOpportunities = findViewById(R.id.job_opportunities);
            jobOpportunitiesText = (TextView) findViewById(R.id.job_opportunities_text);
            jobOpportunitiesImage = (ImageView) findViewById(R.id.job_opportunities_image);
            activitiesMenu = findViewById(R.id.activities_menu);
            activitiesMenuText = (TextView) findViewById(R.id.activities_menu_text);
            activitiesMenuImage = (ImageView) findViewById(R.id.activities_menu_image);
            publicGroupImage = (ImageView) findViewById(R.id.public_group_image);
            publicGroupText = (TextView) findViewById(R.id.public_group_text);
            surveyImage = (ImageView) findViewById(R.id.survey_image);
            surveyText = (TextView) findViewById(R.id.survey_text);

            jobOpportunities.setOnClickListener(this);
            activitiesMenu.setOnClickListener(this);
            jobOpportunities.setVisibility(View.VISIBLE);
            activitiesMenu.setVisibility(View.VISIBLE);
        }
        // Starts with the main page marked as selected. Under WHIPLR mainPageImage and
        // mainPageText are null, and highlightMenuItem takes its background-strip branch instead.
        highlightMenuItem(mainPage, mainPageImage, R.drawable.icon_main_over, mainPageText);
    }

    /**
     * Fills the search hint, the cancel label and the club label from AppUtils.translate. Any
     * exception, such as a missing key, is swallowed and printed only when debug logging is on.
     * The club label takes a different key, in upper case, when the configured app id equals the
     * WHIPLR code.
     */
    private void setMenuTexts() {
        try {
            searchEditText.setHint(AppUtils.translate(this, "search_by_name"));
            searchCancel.setText(AppUtils.translate(this, "cancel9"));
            if (ConfigManager.getInstance().getConfig().getAppId().equals(AppTypes.Orientation.WHIPLR.getCode())) {
                theClubText.setText(AppUtils.styleClubNameWithText(this, AppUtils.translate(this, "whiplr_dekadom").toUpperCase(), R.color.logo_color));
            } else {
                theClubText.setText(AppUtils.styleClubNameWithText(this, AppUtils.translate(this, "get_guyz"), R.color.logo_color));
            }
        } catch (Exception ignore) {
            if (isDebugLogging()) {
                ignore.printStackTrace();
            }
        }
    }

    private void setupSearchViews() {
        AppUtils.enableTouchFade(searchIcon);
        AppUtils.enableTouchFade(searchCancel);
    }

    /**
     * Clears every item first, so only one item ever looks selected. For flavors other than WHIPLR
     * it swaps in the "_over" icon and the selected text color; each is null-checked, so items
     * without an icon are passed as null, 0, null. Under WHIPLR only innerItem gets the strip
     * background.
     */
    private void highlightMenuItem(final View innerItem, final ImageView imageItem, final int resource, final TextView text) {
        resetMenuBackgrounds();
        if (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR) {
            if (imageItem != null) {
                imageItem.setImageResource(resource);
            }
            if (text != null) {
                text.setTextColor(ContextCompat.getColor(this, R.color.menu_item_text_selected));
            }
        } else {
            innerItem.setBackgroundResource(R.drawable.selected_strip);
        }
    }

    /**
     * Makes every item background transparent. For flavors other than WHIPLR it also puts back the
     * normal icon and text color of each item. That part has to stay inside the flavor check
     * because those views are bound only for those flavors.
     */
    private void resetMenuBackgrounds() {
        mainPage.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        theClub.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        inviteAFriend.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        editProfile.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        settings.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        help.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        contactUs.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        howItWorks.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        partnerWithUs.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        rateUs.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        events.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        survey.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        giftsMenu.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        eliteMenu.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        publicGroups.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));

        if (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR) {
            jobOpportunities.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
            activitiesMenu.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));

            mainPageImage.setImageResource(R.drawable.icon_main);
            theClubImage.setImageResource(R.drawable.icon_membership);
            inviteImage.setImageResource(R.drawable.icon_invite);
            editProfileImage.setImageResource(R.drawable.icon_edit);
            settingsImage.setImageResource(R.drawable.icon_settings);
            helpImage.setImageResource(R.drawable.icon_help);
            contactUsImage.setImageResource(R.drawable.icon_contact);
            howItWorksImage.setImageResource(R.drawable.icon_how_it_works);
            rateUsImage.setImageResource(R.drawable.icon_rate_us);
            jobOpportunitiesImage.setImageResource(R.drawable.icon_job);
            activitiesMenuImage.setImageResource(R.drawable.icon_activities);
            publicGroupImage.setImageResource(R.drawable.icon_groups);
            surveyImage.setImageResource(R.drawable.questionnaire);


            mainPageText.setTextColor(ContextCompat.getColor(this, R.color.menu_item_text));
            theClubText.setTextColor(ContextCompat.getColor(this, R.color.menu_item_text));
            inviteText.setTextColor(ContextCompat.getColor(this, R.color.menu_item_text));
            editProfileText.setTextColor(ContextCompat.getColor(this, R.color.menu_item_text));
            settingsText.setTextColor(ContextCompat.getColor(this, R.color.menu_item_text));
            helpText.setTextColor(ContextCompat.getColor(this, R.color.menu_item_text));
            contactUsText.setTextColor(ContextCompat.getColor(this, R.color.menu_item_text));
            howItWorksText.setTextColor(ContextCompat.getColor(this, R.color.menu_item_text));
            rateUsText.setTextColor(ContextCompat.getColor(this, R.color.menu_item_text));
            jobOpportunitiesText.setTextColor(ContextCompat.getColor(this, R.color.menu_item_text));
            activitiesMenuText.setTextColor(ContextCompat.getColor(this, R.color.menu_item_text));
            publicGroupText.setTextColor(ContextCompat.getColor(this, R.color.menu_item_text));
            surveyText.setTextColor(ContextCompat.getColor(this, R.color.menu_item_text));

        }

    }

    /**
     * A listener that is notified when the {@link com.pelrorel.social_core_lib.ResideMenu.ResideMenu} has been opened or closed
     */
    protected ResideMenu.ResideMenuListener menuListener = new ResideMenu.ResideMenuListener() {
        @Override
        public void onMenuClosed() {
            // On close the dark cover goes away and the menu is reset. The scroll view is attached
            // again on both close and open, so the menu keeps handling its scroll view.
            blackCover.setVisibility(View.GONE);
            resideMenu.reset();
            resideMenu.setScrollView(menuScrollView);
        }

        @Override
        public void onMenuOpened() {
            // The keyboard is hidden and the cover shown before the current fragment is told
            // through showPopup that the menu is over it.
            AppUtils.hideKeyboard(searchEditText);
            blackCover.setVisibility(View.VISIBLE);
            currentFragment.showPopup();
            resideMenu.setScrollView(menuScrollView);
            // Under the WHIPLR app id, each opening moves to the next background image and wraps
            // at the end of the list. With 4 ids, the openings show indexes 1, 2, 3, 0, 1 and so
            // on.
            if (ConfigManager.getInstance().getConfig().getAppId().equals(AppTypes.Orientation.WHIPLR.getCode())) {
                bgIndex++;
                if (bgIndex >= GlobalData.getGlobal().getCategoryIds().size()) {
                    bgIndex = 0;
                }
                Log.d(getClass().getName(), "bg current position = " + bgIndex);
                resideMenuRoot.setBackgroundResource(GlobalData.getGlobal().getCategoryIds().get(bgIndex));
            }
        }

        @Override
        public void onMenuTour() {
            // Asks for the "menuTour" popup with the value 1500 and the menu root as its
            // container.
            setPopupContainer("menuTour", null, 1500, resideMenuRoot);
        }

    };

    /**
     * Guards the first-fragment block in setupContent so that it runs once per activity instance.
     */
    private boolean initialized = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The whole setup runs only when a config and its model are loaded. Without them the
        // activity calls super and nothing else, so no layout is set.
        super.onCreate(savedInstanceState);

        if (ConfigManager.getInstance().getConfig() != null && ConfigManager.getInstance().getConfig().getModel() != null) {
            // A saved Bundle means the system is recreating the activity. Its fragment, class
            // stack and counters are read back before setupContent so that setupContent can act on
            // them.
            if (savedInstanceState != null) {
                //Fragment instance from previous instance
                restoringState = true;
                FragmentManager fragmentManager = getSupportFragmentManager();
                // The fragment and the back stack are restored under the same keys that
                // onSaveInstanceState writes.
                currentFragment = (PopupFragment) fragmentManager.getFragment(savedInstanceState, "currentlyShownFragment");
                String[] savedBackStack = savedInstanceState.getStringArray("backStack");
                if (savedBackStack != null) {
                    for (String className : savedBackStack) {
                        try {
                            // A saved class name that no longer loads is skipped, and the rest of
                            // the stack is still restored in order.
                            backStack.push(Class.forName(className));
                        } catch (ClassNotFoundException ignore) {
                        }
                    }
                }
                chatBackPressCount = savedInstanceState.getInt("numChatBackPressesForInterstitial");
                inviteInProgress = savedInstanceState.getBoolean("isInviteFriendsOpen");
                resumeCheckDone = savedInstanceState.getBoolean("requestOnResumeDiffChats");
            }

            // The Facebook callback manager receives every result in onActivityResult.
            callbackManager = CallbackManager.Factory.create();

            // Turns off the window transition for this launch. onNewIntent does the same.
            overridePendingTransition(0, 0);
            setContentView(R.layout.activity_main);
            instance = this;
            setupContent();

            // Setup after this point treats the activity as freshly built, including later
            // handleFragmentExit calls.
            restoringState = false;
            resideMenu.addIgnoredView(rootView);
            // Handles a pending deep-link token right away. onResume calls it again.
            handleDeepLink();

            // Ad setup is posted on the menu view and delayed 100 ms. The edit-profile screen gets
            // AdType.NONE, and any other screen gets the default advertiser for the current
            // fragment.
            resideMenu.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AdManager.getInstance().init(MainActivity.this, currentFragment instanceof EditProfileFragment ?
                            AdManager.AdType.NONE : LorrinoAnalytics.getInstance().getDefaultAdvertiser(currentFragment));
                }
            }, 100);
        }
    }

    /**
     * Order matters: setupStartup binds the containers and builds the menu, and everything after
     * it here uses those views. Chats and events load only for a signed-in, non-anonymous user.
     */
    private void setupContent() {
        setupStartup();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (GlobalData.getInstance().getMySelf() != null && !GlobalData.getInstance().getMySelf().isAnonymous()) {
            ChatCache.getInstance().loadChats(this, new ChatCache.OnCompleteListener() {
                @Override
                public void onComplete() {
                    // Chats load from the cache first, and the server sync starts only after that
                    // finishes, and not during a restore.
                    if (!restoringState)
                        ApiClient.buildUserIdentity().syncChat(MainActivity.this, true, null, null);
                }
            });
            if (!restoringState)
                AppPreferences.getInstance().incrementCountLogins(this);

            loadEventsList();
        }
        if (!initialized) {
            initialized = true;
            if (!restoringState) {
                MainPageFragment fragment = new MainPageFragment();
                // A launch intent with a "tremble" extra passes a true "tremble" argument to the
                // first main page. handleFragmentExit then adds it; currentFragment is still null
                // here, so nothing is pushed on the class stack.
                if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("tremble")) {
                    Bundle args = new Bundle();
                    args.putBoolean("tremble", true);
                    fragment.setArguments(args);
                }
                handleFragmentExit(fragment, -1, null, true);
            } else if (!(currentFragment instanceof MainPageFragment)) {

                // When the restored fragment is not the main page, the switcher shows the
                // other-pages child and drops the main container after 500 ms. This matches the
                // layout handleFragmentExit leaves when it moves off the main page.
                mainViewSwitcher.setDisplayedChild(1);
                mainViewSwitcher.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mainViewSwitcher.removeView(mainPageContainer);
                    }
                }, 500);
            }
        }


        StateListener listener = new StateListener() {
            @Override
            public void onEnter() {
                // Coming back online hides any overlay, including the lost-connection message.
                hideOverlay(true);
            }

            @Override
            public void onExit() {
                // After losing connectivity, the check waits 5 seconds and only shows the overlay
                // if the connection has not come back, so short drops stay silent. A new
                // single-thread executor is created for every exit and is shut down once the
                // check is scheduled; the pending check still runs.
                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                executor.schedule(new Callable<Object>() {
                    public Object call() throws Exception {
                        if (!ReachabilityMonitor.getInstance().hasConnectivity()) {
                            showTextOverlay(AppUtils.translate(MainActivity.this, "lost_net_conn"), AppUtils.translate(MainActivity.this, "ok"), null, true, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    hideOverlay(true);
                                }
                            });
                        }
                        return null;
                    }
                }, 5, TimeUnit.SECONDS);
                executor.shutdown();
            }
        };

        ReachabilityMonitor.getInstance().addListener(listener);
        // The listener is kept in a field so onDestroy can remove it from the monitor.
        reachabilityListener = listener;
        // The WHIPLR app id gets rotating menu backgrounds. Other apps get the rearranged, shorter
        // menu instead.
        if (ConfigManager.getInstance().getConfig().getAppId().equals(AppTypes.Orientation.WHIPLR.getCode())) {
            loadBackgroundImages();
        } else {
            configureNonWhiplrMenu();
        }

        // The menu overlay takes every touch by returning true, so touches never reach the views
        // under it. A finger-up also hides the keyboard.
        menuDarkOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    AppUtils.hideKeyboard(searchEditText);
                }
                return true;
            }
        });

        new KeyboardVisibilityHandler().attach(rootView, new KeyboardVisibilityHandler.KeyboardListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                // When the keyboard appears while the menu is open, both dark overlays fade in
                // over 400 ms. They share one AlphaAnimation, and the start callback makes them
                // visible.
                if (resideMenu.isOpen() && visible) {
                    AlphaAnimation blink = new AlphaAnimation(0.0f, 1.0f);
                    blink.setDuration(400);
                    blink.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            if (mainDarkOverlay.getVisibility() != View.VISIBLE)
                                mainDarkOverlay.setVisibility(View.VISIBLE);
                            if (menuDarkOverlay.getVisibility() != View.VISIBLE)
                                menuDarkOverlay.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }
                    });

                    menuDarkOverlay.startAnimation(blink);
                    mainDarkOverlay.startAnimation(blink);
                }
                // When the keyboard goes away and the main overlay is showing, both overlays fade
                // out over 400 ms and are set to GONE once the animation ends.
                if (!visible && mainDarkOverlay.getVisibility() == View.VISIBLE) {
                    AlphaAnimation blink = new AlphaAnimation(1.0f, 0.0f);
                    blink.setDuration(400);
                    blink.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (mainDarkOverlay.getVisibility() == View.VISIBLE)
                                mainDarkOverlay.setVisibility(View.GONE);
                            if (menuDarkOverlay.getVisibility() == View.VISIBLE)
                                menuDarkOverlay.setVisibility(View.GONE);

                        }
                    });

                    menuDarkOverlay.startAnimation(blink);
                    mainDarkOverlay.startAnimation(blink);

                }
            }
        });
    }

    /**
     * Opens a profile named by a pending deep-link token. The token is split on "/", and the part
     * positions depend on the link kind. For example, with "x/y/picture/V/U", index 3 is the vote
     * id and index 4 is the user id. A token with fewer parts leaves the ids null.
     */
    private void handleDeepLink() {
        // The token lives in GlobalData and is set outside this class. This method only reads and
        // clears it.
        String token = GlobalData.getGlobal().getSurveyToken();
        if (token != null) {
            if (isDebugLogging()) {
                Log.d(this.getClass().getName(), token);
            }
            String[] tokenParts = token.split("/");
            String userId = null;
            String imageId = null;
            // The kinds are tested in this order, so a token containing both "picture" and
            // "profile" is handled as a picture link.
            if (token.contains("picture")) {
                if (tokenParts.length > 4) {
                    imageId = tokenParts[3];
                    userId = tokenParts[4];
                }
            } else if (token.contains("profile")) {
                if (tokenParts.length > 3) {
                    userId = tokenParts[3];
                }
            } else if (token.contains("activity")) {
                // An activity link needs more than four parts. Its user id is taken from index 4,
                // as for picture links.
                if (tokenParts.length > 4) {
                    String activityId = tokenParts[3];
                    userId = tokenParts[4];
                }
            }

            // If the token matched none of the three kinds, userId is still null when it reaches
            // the block checks.
            if (!refuseBlocked(userId)) {

                final String finalImageId = imageId;
                // The result callback and both error callbacks clear the token, so the next
                // onResume call finds null and does nothing. On success the fetched profile and
                // any image id are passed to openProfile.
                ApiClient.buildUserIdentity().fetchMySelf(this, userId,
                        new ApiClient.MySelfCallback() {
                            @Override
                            public void onResult(WPRFetisher fetisher) {
                                GlobalData.getGlobal().setSurveyToken((String) null);
                                openProfile(fetisher, finalImageId);
                            }

                            @Override
                            public void onError(int errorCode) {
                                GlobalData.getGlobal().setSurveyToken((String) null);
                            }
                        },
                        new ApiClient.CountIntCallback() {
                            @Override
                            public void onError(int errorCode) {
                                GlobalData.getGlobal().setSurveyToken((String) null);
                            }
                        }
                );

            }

        }
    }

    /**
     * Builds the short menu used by apps other than WHIPLR. The GUYZ flavor also gets a full-size
     * background image added at child index 0, behind the other children. Unused items and both
     * section headers are hidden.
     */
    private void configureNonWhiplrMenu() {
        if (AppTypes.Orientation.GUYZ == ConfigManager.getInstance().getAppFlavor()) {
            ImageView backgroundGradient = new ImageView(this);
            backgroundGradient.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            backgroundGradient.setScaleType(ImageView.ScaleType.CENTER_CROP);
            backgroundGradient.setImageResource(R.drawable.app_bg);
            resideMenuRoot.addView(backgroundGradient, 0);
        }
        eliteMenu.setVisibility(View.GONE);
        partnerWithUs.setVisibility(View.GONE);
        events.setVisibility(View.GONE);
        meetHeader.setVisibility(View.GONE);
        optionsHeader.setVisibility(View.GONE);

        ((RelativeLayout.LayoutParams) editProfile.getLayoutParams()).addRule(RelativeLayout.BELOW, mainPage.getId());
        ((RelativeLayout.LayoutParams) theClub.getLayoutParams()).addRule(RelativeLayout.BELOW, editProfile.getId());
        ((RelativeLayout.LayoutParams) giftsMenu.getLayoutParams()).addRule(RelativeLayout.BELOW, theClub.getId());
        ((RelativeLayout.LayoutParams) publicGroups.getLayoutParams()).addRule(RelativeLayout.BELOW, giftsMenu.getId());
        ((RelativeLayout.LayoutParams) survey.getLayoutParams()).addRule(RelativeLayout.BELOW, publicGroups.getId());
        ((RelativeLayout.LayoutParams) inviteAFriend.getLayoutParams()).addRule(RelativeLayout.BELOW, survey.getId());
        ((RelativeLayout.LayoutParams) howItWorks.getLayoutParams()).addRule(RelativeLayout.BELOW, inviteAFriend.getId());
        ((RelativeLayout.LayoutParams) rateUs.getLayoutParams()).addRule(RelativeLayout.BELOW, howItWorks.getId());
        ((RelativeLayout.LayoutParams) settings.getLayoutParams()).addRule(RelativeLayout.BELOW, rateUs.getId());
        ((RelativeLayout.LayoutParams) help.getLayoutParams()).addRule(RelativeLayout.BELOW, settings.getId());
        ((RelativeLayout.LayoutParams) contactUs.getLayoutParams()).addRule(RelativeLayout.BELOW, help.getId());

        ((RelativeLayout.LayoutParams) mainPage.getLayoutParams()).topMargin = AppUtils.dpToPx(30, this);
        ((RelativeLayout.LayoutParams) editProfile.getLayoutParams()).topMargin = AppUtils.dpToPx(7, this);
        ((RelativeLayout.LayoutParams) settings.getLayoutParams()).topMargin = AppUtils.dpToPx(7, this);

        // This layout keeps no extra space below the items. The WHIPLR setup in setupResideMenu
        // sets it to 270 dp instead.
        findViewById(R.id.extraSpace).getLayoutParams().height = 0;

        // The gifts entry shows only when gift packages are allowed by LorrinoAnalytics.
        if (!LorrinoAnalytics.getInstance().areGiftPackagesAllowed()) {
            giftsMenu.setVisibility(View.GONE);
        }

        theClub.setVisibility(View.GONE);
    }

    /**
     * Finds the background drawables named with bgPrefix and a counter starting at 1, for example
     * bg_1, bg_2, and stops at the first gap. If bg_3 is missing, bg_4 is never found. The ids are
     * found on a worker thread and added to the list and read back on the UI thread.
     */
    private void loadBackgroundImages() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                int counter = 1;
                final List<Integer> foundIds = new ArrayList<Integer>();

                while (true) {
                    // getIdentifier returns 0 when no drawable has that name, and that is what
                    // ends the loop.
                    int nextId = getResources().getIdentifier(bgPrefix + counter, "drawable", getPackageName());
                    if (nextId != 0) {
                        // The ids are collected here and added to the global list on the UI
                        // thread, skipping any already present, so recreation adds no duplicates.
                        foundIds.add(nextId);
                        counter++;
                    } else {
                        break;
                    }
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        for (Integer id : foundIds) {
                            if (!GlobalData.getGlobal().getCategoryIds().contains(id)) {
                                GlobalData.getGlobal().getCategoryIds().add(id);
                            }
                        }
                        // bgIndex starts at 0, so a fresh activity first shows the background with
                        // the lowest id in the list.
                        resideMenuRoot.setBackgroundResource(GlobalData.getGlobal().getCategoryIds().get(bgIndex));
                    }
                });
            }
        }).start();
    }

    /**
     * Creates the menu and attaches it to this activity, then binds the menu views. The
     * anonymous-user layout and the WHIPLR scroll handling are set up here. The menu listener is
     * registered last, after every view it touches is bound.
     */
    private void setupResideMenu() {
        // attach to current activity;
        resideMenu = new ResideMenu(this);
        resideMenu.attachToActivity(this);
        resideMenu.setDirectionDisable(1);

        menuScrollView = (ObservableScrollView) findViewById(R.id.menuScrollView);
        resideMenu.setScrollView(menuScrollView);

        bindMenuViews();
        setMenuTexts();
        setupSearchViews();
        // The search icon starts disabled at half opacity and turns on only once at least 3
        // characters are typed.
        searchIcon.setEnabled(false);
        AppUtils.setAlphaCompat(searchIcon, 0.5f);
        // A "username" filter already in the entity map puts its first value back into the search
        // field.
        if (GlobalData.getGlobal().getEntityMap().containsKey("username")) {
            searchEditText.setText(GlobalData.getGlobal().getEntityMap().get("username").getValues().get(0));
        }
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text of 2 characters such as "ab" keeps the icon disabled and at half opacity.
                // "abc" enables it at full opacity. The isEnabled checks change state only when
                // crossing the 3-character boundary.
                if (s.toString().length() < 3) {
                    if (searchIcon.isEnabled()) {
                        searchIcon.setEnabled(false);
                        AppUtils.setAlphaCompat(searchIcon, 0.5f);
                    }
                } else {
                    if (!searchIcon.isEnabled()) {
                        searchIcon.setEnabled(true);
                        AppUtils.setAlphaCompat(searchIcon, 1);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key is consumed whatever the length, but it submits only
                // at 3 or more characters, the same limit the icon uses.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (searchEditText.getText().toString().length() >= 3) {
                        submitSearch();
                    }
                    return true;
                }
                return false;
            }
        });
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While the field has focus the clear icon takes the search icon's place. On
                // losing focus the search icon returns and the clear icon becomes INVISIBLE, so it
                // still takes up its space.
                if (hasFocus) {
                    searchIcon.setVisibility(View.GONE);
                    searchClearIcon.setVisibility(View.VISIBLE);
                } else {
                    searchIcon.setVisibility(View.VISIBLE);
                    searchClearIcon.setVisibility(View.INVISIBLE);

                }
            }
        });
        // Anonymous users see dimmed items and a re-chained layout with no invite entry. TYPE_NULL
        // stops the soft keyboard, and tapping the field closes the menu and shows the anonymous
        // popup. The listener returns false, so the touch still reaches the field.
        if (GlobalData.getGlobal().getMySelf() != null && GlobalData.getGlobal().getMySelf().isAnonymous()) {

            dimMenuItems();
            ((RelativeLayout.LayoutParams) howItWorks.getLayoutParams()).addRule(RelativeLayout.BELOW, mainPage.getId());
            ((RelativeLayout.LayoutParams) events.getLayoutParams()).addRule(RelativeLayout.BELOW, howItWorks.getId());
            ((RelativeLayout.LayoutParams) help.getLayoutParams()).addRule(RelativeLayout.BELOW, settings.getId());

            inviteAFriend.setVisibility(View.GONE);

            // Under WHIPLR, both the anonymous and the signed-in layout reserve 270 dp of extra
            // space at the end of the menu.
            if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR) {
                findViewById(R.id.extraSpace).getLayoutParams().height = AppUtils.dpToPx(270, this);
            }

            searchEditText.setInputType(InputType.TYPE_NULL);
            searchEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        AppUtils.hideKeyboard(searchEditText);
                        resideMenu.close();
                        showAnonymousPopup();
                    }
                    return false;
                }
            });

        } else {
            if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR) {
                findViewById(R.id.extraSpace).getLayoutParams().height = AppUtils.dpToPx(270, this);
            }
        }
        // Only WHIPLR places the options header from measured height and snaps the scroll to its
        // two ends.
        if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR) {
            adjustOptionsHeaderMargin();
            setupMenuScrolling();
        }
        resideMenu.setMenuListener(menuListener);
    }

    /**
     * Waits for a layout pass in which heightCapture has a positive height. It then sets the
     * header's top margin to that height minus the header height minus 5 dp. With a 600 px
     * capture, a 60 px header and 5 dp equal to 15 px, the margin is 525 px. The listener removes
     * itself, so this runs once.
     */
    private void adjustOptionsHeaderMargin() {
        heightCapture.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (AppUtils.getViewHeight(heightCapture) > 0) {
                    RelativeLayout.LayoutParams headerParams = (RelativeLayout.LayoutParams) optionsHeader.getLayoutParams();
                    headerParams.setMargins(0, heightCapture.getHeight() - headerParams.height - AppUtils.dpToPx(5, MainActivity.this), 0, 0);
                    optionsHeader.requestLayout();
                    AppUtils.removeGlobalLayoutListener(heightCapture, this);
                }
            }
        });
    }

    private void setupMenuScrolling() {
        menuScrollView.setScrollViewListener(new ScrollViewListener2() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                // The listener stores the new y in previousScrollY and the old y in
                // currentScrollY. Their difference is the size of the last scroll step.
                currentScrollY = oldy;
                previousScrollY = y;
            }
        });
        menuScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // On finger-up, a last step under 5 px means the scroll has nearly stopped,
                    // and the menu snaps to one end. With a view height of 900 px, a y of 350 is
                    // above 300 and goes to the bottom, while a y of 250 goes to the top.
                    if (Math.abs(previousScrollY - currentScrollY) < 5) {
                        // Snap to the nearer end of the menu
                        final int direction;
                        if (previousScrollY > menuScrollView.getHeight() / 3) {
                            //scroll down
                            direction = View.FOCUS_DOWN;
                        } else {
                            //scroll up
                            direction = View.FOCUS_UP;
                        }
                        // fullScroll is posted so it runs after the scroll view has handled this
                        // touch. The listener returns false, so normal scrolling still gets the
                        // event.
                        menuScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                menuScrollView.fullScroll(direction);
                            }
                        });
                    }
                }
                return false;
            }
        });
        menuScrollView.setOnFlingListener(new ObservableScrollView.OnFlingListener() {
            @Override
            public void onFlingStarted(int direction) {
            }

            @Override
            public void onFlingEnded(int direction) {
                // A fling that ends with direction 1 goes to the top. Any other direction goes to
                // the bottom.
                if (direction == 1) {
                    //scroll up
                    menuScrollView.fullScroll(View.FOCUS_UP);
                } else {
                    //scroll down
                    menuScrollView.fullScroll(View.FOCUS_DOWN);
                }
            }
        });

        AppUtils.enableTouchFade(meetHeader);
        AppUtils.enableTouchFade(optionsHeader);
        // The two headers act as shortcuts: "meet" jumps to the top of the menu and "options" to
        // the bottom.
        meetHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        menuScrollView.fullScroll(View.FOCUS_UP);
                    }
                });
            }
        });
        optionsHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        menuScrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        });

    }

    public ResideMenu getResideMenu() {
        return resideMenu;
    }

    /**
     * Shows sourceFragment and returns true after the commit. It returns false and shows nothing
     * new when a modal is open or when the target matches the current screen; in that case only a
     * main page tab may change. itemsFlag and extraContent become arguments of sourceFragment,
     * chosen by its type.
     */
    @Override
    public boolean handleFragmentExit(final PopupFragment sourceFragment, final int itemsFlag, final String extraContent, boolean saveToBackStack) {
        // With a modal open nothing changes, not even the keyboard or the class stack.
        if (isModalShowing()) {
            return false;
        }
        AppUtils.hideKeyboard(searchEditText);
        // Leaving or refreshing the main page clears the overlay listener of its child
        // EventsFragment, if that child exists.
        if (currentFragment instanceof MainPageFragment) {
            EventsFragment frag = (EventsFragment) currentFragment.getChildFragmentManager().findFragmentByTag(EventsFragment.class.getName());
            if (frag != null) frag.clearOverlayListener();
        }

        // The "same screen" case: the same class is requested again (compared by name) outside a
        // restore, except for SpecificUsers or ContactUs as the current page and ProfilePager or
        // Chat as the target. A main page being restored also counts. The request then only picks
        // a tab.
        if (currentFragment != null && sourceFragment.getClass().getName() == currentFragment.getClass().getName() && !(currentFragment instanceof SpecificUsersFragment)
                && !(currentFragment instanceof ContactUsFragment) && !(sourceFragment instanceof ProfilePagerFragment) && !restoringState && !(sourceFragment instanceof ChatFragment)
                || (currentFragment instanceof MainPageFragment && restoringState)) {
            navigatingFromMenu = false;
            if (sourceFragment instanceof MainPageFragment && currentFragment instanceof MainPageFragment) {

                // itemsFlag chooses the tab: -1 profiles, 1 activities (not under WHIPLR), 2
                // moments with the source's arguments, 3 events, 4 groups. Any other value, such
                // as -2 from onBackPressed, keeps the current tab. Anonymous users are tracked
                // under separate screen names.
                if (itemsFlag == -1) {
                    if (GlobalData.getGlobal().getMySelf() != null && !GlobalData.getGlobal().getMySelf().isAnonymous()) {
                        AppUtils.trackScreen(this, "Main Page");
                    } else {
                        AppUtils.trackScreen(this, "Main page anonymous");
                    }

                    ((MainPageFragment) currentFragment).showProfilesTab();
                } else if (itemsFlag == 1) {
                    //Activities
                    if (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR) {
                        AppUtils.trackScreen(this, "Activities");
                        ((MainPageFragment) currentFragment).showActivitiesTab();
                    }
                } else if (itemsFlag == 2) {
                    //Shots
                    if (GlobalData.getGlobal().getMySelf() != null && !GlobalData.getGlobal().getMySelf().isAnonymous()) {
                        AppUtils.trackScreen(this, "Shots/moments feed");
                    } else {
                        AppUtils.trackScreen(this, "Shots/moments feed anonymous");
                    }
                    ((MainPageFragment) currentFragment).showMomentsTab(sourceFragment.getArguments());
                } else if (itemsFlag == 3) {
                    //Events
                    if (GlobalData.getGlobal().getMySelf() != null && !GlobalData.getGlobal().getMySelf().isAnonymous()) {
                        AppUtils.trackScreen(this, "Events list");
                    } else {
                        AppUtils.trackScreen(this, "Events list anonymous");
                    }
                    ((MainPageFragment) currentFragment).showEventsTab();
                } else if (itemsFlag == 4) {
                    //Public groups
                    if (GlobalData.getGlobal().getMySelf() != null && !GlobalData.getGlobal().getMySelf().isAnonymous()) {
                        AppUtils.trackScreen(this, "Public groups list");
                    } else {
                        AppUtils.trackScreen(this, "Public groups list anonymous");
                    }
                    ((MainPageFragment) currentFragment).showGroupsTab();
                }
            }
            return false;
        }
        // Any touch handler left on the interceptor by the previous page is removed.
        touchInterceptor.setOnTouchListener(null);
        // The outgoing class is pushed only when asked. onBackPressed passes false, so going back
        // does not push the page being left.
        if (currentFragment != null && saveToBackStack) {
            backStack.push(currentFragment.getClass());
        }
        // Leaving the delete-account or contact screens resets the soft-input mode to hidden with
        // resize, and hides the keyboard through the dummy field.
        if ((currentFragment instanceof DeleteAccountFragment) || (currentFragment instanceof ContactUsFragment)) {
            // Set here when leaving the delete-account or contact screens.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            AppUtils.hideKeyboard(dummyKeyboardField);
        }
        // Opening either profile screen reloads the events list in the background first.
        if (sourceFragment instanceof ProfilePagerFragment || sourceFragment instanceof ProfileFragment) {
            loadEventsList();
        }

        // Values are stored in the source's arguments, created if it has none, and -1 is never
        // stored. For example, ContactUsFragment with "jobOpportunities" gets contactUsScreen set
        // to the JOB_OPPORTUNITIES code. Any other string is ignored for that fragment.
        if (itemsFlag != -1 || extraContent != null) {
            Bundle extras = sourceFragment.getArguments();
            if (extras == null) {
                extras = new Bundle();
            }
            if (itemsFlag != -1) {
                // A real itemsFlag goes under "position" for the pager, chat and delete-account
                // screens and under "extraContent" for MembershipFragment. For other fragment
                // types it is not stored.
                if (sourceFragment instanceof ProfilePagerFragment || sourceFragment instanceof ChatFragment || sourceFragment instanceof DeleteAccountFragment) {
                    extras.putInt("position", itemsFlag);
                } else if (sourceFragment instanceof MembershipFragment) {
                    extras.putInt("extraContent", itemsFlag);
                }
            }
            if (extraContent != null) {
                if (sourceFragment instanceof HelpWebPageFragment) {
                    extras.putString("htmlSource", extraContent);
                } else if (sourceFragment instanceof ProfilePagerFragment) {
                    extras.putString("eventId", extraContent);
                } else if (sourceFragment instanceof EditProfileFragment) {
                    extras.putString("fromScreen", extraContent);
                } else if (sourceFragment instanceof ContactUsFragment) {
                    if (extraContent.equals("events"))
                        extras.putInt("contactUsScreen", AppTypes.MenuItem.OFFLINE_EVENT.getCode());
                    if (extraContent.equals("jobOpportunities"))
                        extras.putInt("contactUsScreen", AppTypes.MenuItem.JOB_OPPORTUNITIES.getCode());
                } else if (sourceFragment instanceof EventsFragment) {
                    extras.putString("eventId", extraContent);
                } else if (sourceFragment instanceof ChatFragment) {
                    extras.putString("eventId", extraContent);
                } else if (sourceFragment instanceof ProfileFragment) {
                    extras.putString("eventId", extraContent);
                } else if (sourceFragment instanceof WebPageFragment) {
                    extras.putString("eventId", extraContent);
                }
            }
            sourceFragment.setArguments(extras);
        }

        FragmentManager fragMgr = getSupportFragmentManager();
        final FragmentTransaction transaction = fragMgr.beginTransaction();
        // The platform back stack is not used. The backStack field and onBackPressed handle going
        // back.
        transaction.disallowAddToBackStack();

        if (fragMgr.getFragments() != null && isDebugLogging()) {
            Log.d(this.getClass().getName(), "Number fragments = " + fragMgr.getFragments().size());
        }

        // Target is not the main page. If the main page is being left, the switcher moves to the
        // other-pages child, with a slide unless the move came from the menu, and the main
        // container is taken out of the switcher. The else branch later adds it back.
        if (!(sourceFragment instanceof MainPageFragment) && !restoringState) {
            if (currentFragment instanceof MainPageFragment) {
                if (!navigatingFromMenu) {
                    mainViewSwitcher.setOutAnimation(this, R.anim.slide_out_to_left);
                    mainViewSwitcher.setInAnimation(this, R.anim.slide_in_from_right);
                    mainViewSwitcher.getOutAnimation().setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }
                    });
                } else {
                    mainViewSwitcher.setInAnimation(null);
                    mainViewSwitcher.setOutAnimation(null);
                }
                mainViewSwitcher.setDisplayedChild(1);
                mainViewSwitcher.removeView(mainPageContainer);
            } else {
                mainViewSwitcher.clearAnimation();
            }

            // The first branch that matches sets the enter and exit slides. An explicit
            // "FragmentAnimationType" argument always wins: FRONT slides in from the right, BACK
            // from the left. onBackPressed sets BACK on several rebuilt screens. Most pairs
            // further down are forward and back moves between related screens.
            boolean hasCustomAnimation;
            if (sourceFragment.getArguments() != null && sourceFragment.getArguments().containsKey("FragmentAnimationType")) {
                AppTypes.PhotoSide direction = AppTypes.PhotoSide.get(sourceFragment.getArguments().getInt("FragmentAnimationType"));
                if (direction == AppTypes.PhotoSide.FRONT)
                    transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                else if (direction == AppTypes.PhotoSide.BACK)
                    transaction.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                hasCustomAnimation = true;
            } else if (currentFragment instanceof ChatFragment && sourceFragment instanceof HelpWebPageFragment) {
                transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                hasCustomAnimation = true;
            } else if (sourceFragment instanceof ChatFragment && currentFragment instanceof HelpWebPageFragment) {
                transaction.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                hasCustomAnimation = true;
            } else if (sourceFragment instanceof ChatFragment && !(currentFragment instanceof MainPageFragment)) {
                transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                hasCustomAnimation = true;
            } else if (currentFragment instanceof HelpWebPageFragment && sourceFragment instanceof ChatFragment) {
                transaction.setCustomAnimations(R.anim.slide_out_to_right, R.anim.slide_in_from_left);
                hasCustomAnimation = true;
            } else if (currentFragment instanceof ChatFragment) {
                transaction.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                hasCustomAnimation = true;
            } else if (currentFragment instanceof ProfilePagerFragment && sourceFragment instanceof EditProfileFragment) {
                transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                hasCustomAnimation = true;
            } else if (currentFragment instanceof EditProfileFragment && sourceFragment instanceof ProfilePagerFragment) {
                if (!((EditProfileFragment) currentFragment).isSurveyShowing()) {
                    transaction.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                } else {
                    transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                }
                hasCustomAnimation = true;
            } else if (currentFragment instanceof EventsFragment && sourceFragment instanceof ContactUsFragment) {
                transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                hasCustomAnimation = true;
            } else if (currentFragment instanceof ContactUsFragment && sourceFragment instanceof EventsFragment) {
                transaction.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                hasCustomAnimation = true;
            } else if (currentFragment instanceof ProfilePagerFragment && sourceFragment instanceof ResidableSurveyFragment && sourceFragment.getArguments() != null) {
                transaction.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                hasCustomAnimation = true;
            } else if (currentFragment instanceof SpecificUsersFragment && sourceFragment instanceof ChatBoardFragment) {
                transaction.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                hasCustomAnimation = true;
            } else if (currentFragment instanceof ProfilePagerFragment && sourceFragment instanceof ProfilePagerFragment) {
                transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                hasCustomAnimation = true;
            } else if (currentFragment instanceof CreateGroupFragment && sourceFragment instanceof ChatBoardFragment) {
                transaction.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                hasCustomAnimation = true;
            } else if (currentFragment instanceof ProfilePagerFragment && sourceFragment instanceof EventsFragment) {
                if (((ActivityCallbacks) currentFragment).getParams().get("eventId") != null) {
                    transaction.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                } else {
                    transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                }
                hasCustomAnimation = true;
            } else if (sourceFragment instanceof WebPageFragment) {
                transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                hasCustomAnimation = true;
            } else if (currentFragment instanceof WebPageFragment) {
                transaction.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                hasCustomAnimation = true;
            } else if (sourceFragment instanceof ResidableSurveyFragment && !(currentFragment instanceof MainPageFragment)) {
                transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                hasCustomAnimation = true;
            } else if (sourceFragment instanceof SpecificUsersFragment && (currentFragment instanceof ProfileFragment || currentFragment instanceof ProfilePagerFragment)) {
                transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                hasCustomAnimation = true;
            } else if ((sourceFragment instanceof ProfileFragment || sourceFragment instanceof ProfilePagerFragment) && currentFragment instanceof SpecificUsersFragment) {
                transaction.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                hasCustomAnimation = true;
            } else {
                hasCustomAnimation = false;
            }

            // With a custom animation, the outgoing fragment's dismissPopup and removal wait for
            // the source's animation-end callback, so it stays on screen during the slide. Without
            // one, it is dismissed and removed now, unless it is the main page, which keeps its
            // own container.
            if (hasCustomAnimation) {
                // The previous fragment is removed once the enter animation has finished
                final PopupFragment previous = currentFragment;
                sourceFragment.setAnimationEndListener(new BaseFragment.AnimationEndListener() {
                    @Override
                    public void onEnd() {
                        previous.dismissPopup();
                        transaction.remove(previous);
                    }

                });

            } else if (currentFragment != null && !(currentFragment instanceof MainPageFragment)) {
                currentFragment.dismissPopup();
                transaction.remove(currentFragment);

            }
            transaction.replace(R.id.other_pages_fragment_container, sourceFragment);
            // currentFragment now points at the target, before the transaction is committed at the
            // end of this method.
            currentFragment = sourceFragment;
        } else {
            // Target is the main page. Its container is inserted back at index 0 and shown, with a
            // slide back unless the move came from the menu or a restore.
            if (currentFragment != null) {
                if (navigatingFromMenu || restoringState) {
                    mainViewSwitcher.setInAnimation(null);
                    mainViewSwitcher.setOutAnimation(null);
                } else {
                    mainViewSwitcher.setInAnimation(this, R.anim.slide_in_from_left);
                    mainViewSwitcher.setOutAnimation(this, R.anim.slide_out_to_right);
                }

                mainViewSwitcher.addView(mainPageContainer, 0);
                mainViewSwitcher.setDisplayedChild(0);

                // With an out animation, the previous page is cleared once the slide ends, using
                // its own transaction. GUYZ then requests the main-page tour popup. Without an
                // animation the page is cleared at once in the shared transaction.
                if (mainViewSwitcher.getOutAnimation() != null) {
                    final PopupFragment previous = currentFragment;
                    mainViewSwitcher.getOutAnimation().setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            previous.dismissPopup();
                            otherPagesContainer.removeAllViews();
                            otherPagesContainer.requestLayout();
                            getSupportFragmentManager().beginTransaction().remove(previous).commitAllowingStateLoss();

                            if(ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.GUYZ) {
                                setPopupContainer("mainPageTour", null, 400, null);
                            }
                        }
                    });
                } else {
                    otherPagesContainer.removeAllViews();
                    otherPagesContainer.requestLayout();
                    currentFragment.dismissPopup();
                    transaction.remove(currentFragment);
                }
            }
            // An existing main page fragment, found by its class-name tag, is reused instead of
            // adding the new instance. Its tab switching is posted so it runs after the view
            // change. With -2 from a back press, only setupChatBoard and checkPendingEvents run.
            MainPageFragment prevHomeFragment = ((MainPageFragment) fragMgr.findFragmentByTag(sourceFragment.getClass().getName()));
            if (prevHomeFragment != null && !restoringState) {
                mainPageContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        prevHomeFragment.setupChatBoard();
                        prevHomeFragment.checkPendingEvents();
                        if (itemsFlag == -1) {
                            prevHomeFragment.showProfilesTab();
                        } else if (itemsFlag == 1) {
                            //Activities
                            if (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR) {
                                prevHomeFragment.showActivitiesTab();
                            }
                        } else if (itemsFlag == 2) {
                            //Shots
                            prevHomeFragment.showMomentsTab(sourceFragment.getArguments());
                        } else if (itemsFlag == 3) {
                            //Events
                            prevHomeFragment.showEventsTab();
                        } else if (itemsFlag == 4) {
                            //Group
                            prevHomeFragment.showGroupsTab();
                        }
                    }
                });
                currentFragment = prevHomeFragment;
            } else {
                // The main page is added only when none exists, or during a restore. It is tagged
                // with its class name, which every tag lookup in this class relies on.
                transaction.add(R.id.main_page_fragment_container, sourceFragment, sourceFragment.getClass().getName());
                currentFragment = sourceFragment;
            }
        }
        navigatingFromMenu = false;

        // The main-page menu item is highlighted only for flag -1, because the other flags belong
        // to other menu items that highlighted themselves. Main page fragments are then told a
        // sub-page closed.
        if (sourceFragment instanceof MainPageFragment) {
            if (itemsFlag == -1) {
                if (GlobalData.getGlobal().getMySelf() != null && !GlobalData.getGlobal().getMySelf().isAnonymous()) {
                    AppUtils.trackScreen(this, "Main Page");
                } else {
                    AppUtils.trackScreen(this, "Main page anonymous");
                }

                highlightMenuItem(mainPage, mainPageImage, R.drawable.icon_main_over, mainPageText);
            }
            onSubFragmentClosed();
        }
        else if (sourceFragment instanceof EditProfileFragment) {
            highlightMenuItem(editProfile, editProfileImage, R.drawable.icon_edit_over, editProfileText);
        }
        // An IllegalStateException from the commit is ignored. The method still returns true, and
        // currentFragment already points at the new fragment.
        try {
            transaction.commitAllowingStateLoss();
        } catch(IllegalStateException ignore) {}
        return true;
    }

    @Override
    public void addFragment(Fragment fragment, int transition) {

        // A chat fragment added this way is recorded as activeFragment before the base class adds
        // it.
        if (fragment instanceof ChatFragment) {
            activeFragment = (PopupFragment) fragment;
        }
        super.addFragment(fragment, transition);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // The menu sees each touch first. When it intercepts, the event never reaches the
            // activity's views. An exception from either call falls back to the plain base
            // dispatch.
            if (resideMenu.onInterceptTouchEvent(ev) || super.dispatchTouchEvent(ev)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            if (AppPreferences.getInstance().isDebug(this)) {
                e.printStackTrace();
            }
            return super.dispatchTouchEvent(ev);
        }
    }

    private void setupStartup() {
        // The location receiver is registered in onResume, which follows this, and unregistered
        // in onPause.
        String[] permissions = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
        };
        // The location service starts whether the permission is granted or denied.
        requestPermissionsWithRationale(permissions, null, new PermissionCallback() {
            @Override
            public void onGranted() {
                startService(new Intent(MainActivity.this, GeoLocationService.class));
            }

            @Override
            public void onDenied() {
                startService(new Intent(MainActivity.this, GeoLocationService.class));
            }
        });

        AppUtils.initElviRia(this);
        mainViewSwitcher = (ViewSwitcher) findViewById(R.id.mainViewSwitcher);
        touchInterceptor = (LinearLayout) findViewById(R.id.touchInterceptor);
        mainPageContainer = (FrameLayout) findViewById(R.id.main_page_fragment_container);
        otherPagesContainer = (FrameLayout) findViewById(R.id.other_pages_fragment_container);

        // Billing is set up only for a loaded user whose device id differs from the literal
        // compared here, and only under WHIPLR or when gift packages are allowed.
        if (GlobalData.getInstance().getMySelf() != null && !GlobalData.getInstance().getMySelf().getDeviceId().equals("00000000000000") &&
                (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR || LorrinoAnalytics.getInstance().areGiftPackagesAllowed())) {
            setupBilling();
        }
        // Without a signed-in user, searches are filtered to profiles with a picture ("haspic" =
        // "1"). A signed-in user has that filter removed.
        if (GlobalData.getInstance().getMySelf() == null || GlobalData.getInstance().getMySelf().isAnonymous()) {
            ParamList parlHasPic = new ParamList("haspic");
            parlHasPic.addValue("1");
            GlobalData.getInstance().getEntityMap().put("haspic", parlHasPic);
        } else {
            if (GlobalData.getInstance().getEntityMap().containsKey("haspic")) {
                GlobalData.getInstance().getEntityMap().remove("haspic");
            }
        }
        // The reachability monitor and AppUtils get their contexts before the menu is built, and
        // the overlays are set up after it.
        ReachabilityMonitor.setContext(getApplicationContext());

        AppUtils.setAppContext(this);

        setupResideMenu();

        initOverlayViews();
        refreshPhotoStatus();
    }

    /**
     * For a signed-in user, the ready flag is set from the chat-images response: true when its
     * "value" array is non-empty, false when it is empty or the response is null. A missing
     * "value" key throws JSONException, which is printed and leaves the flag unchanged. Errors are
     * ignored.
     */
    private void refreshPhotoStatus() {
        if (GlobalData.getGlobal().getMySelf() != null && !GlobalData.getGlobal().getMySelf().isAnonymous()) {
            ApiClient.buildUserIdentity().loadChatImages(this, new ApiClient.JsonCallback() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response != null && response.getJSONArray("value").length() > 0) {
                            GlobalData.getGlobal().setFlagReady(true);
                        } else {
                            GlobalData.getGlobal().setFlagReady(false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int errorCode) {
                }

            }, new ApiClient.JsonErrorCallback() {

                @Override
                public void onError(int errorCode) {
                }
            });
        }
    }

    /**
     * Items are only faded to half opacity; they stay clickable. onMenuItemSelected decides which
     * ones an anonymous user may open.
     */
    private void dimMenuItems() {
        AppUtils.setAlphaCompat(editProfile, 0.5f);
        AppUtils.setAlphaCompat(theClub, 0.5f);
        AppUtils.setAlphaCompat(inviteAFriend, 0.5f);
        AppUtils.setAlphaCompat(settings, 0.5f);
        AppUtils.setAlphaCompat(partnerWithUs, 0.5f);
        AppUtils.setAlphaCompat(rateUs, 0.5f);
        AppUtils.setAlphaCompat(events, 0.5f);
        AppUtils.setAlphaCompat(survey, 0.5f);
        AppUtils.setAlphaCompat(giftsMenu, 0.5f);
        AppUtils.setAlphaCompat(eliteMenu, 0.5f);
    }

    @Override
    public void onClick(final View view) {
        // While a modal is showing, every menu and search click is ignored.
        if (!isModalShowing()) {
            if (view.getId() == R.id.searchCancel) {
                // Cancel removes a stored "username" filter and reruns the main page search, but
                // only if a filter was set. It then empties the field and closes the menu.
                // Anonymous users get the sign-up popup instead.
                if (!GlobalData.getGlobal().getMySelf().isAnonymous()) {
                    if (GlobalData.getGlobal().getEntityMap().containsKey("username")) {
                        GlobalData.getGlobal().getEntityMap().remove("username");
                        startMainPageSearch();
                    }
                    searchEditText.setText("");
                    AppUtils.hideKeyboard(searchEditText);
                    resideMenu.close();
                } else {
                    AppUtils.hideKeyboard(searchEditText);
                    resideMenu.close();
                    showAnonymousPopup();
                }
            } else if (view.getId() == R.id.icon_search) {
                if (GlobalData.getGlobal().getMySelf().isAnonymous()) {
                    AppUtils.hideKeyboard(searchEditText);
                    resideMenu.close();
                    showAnonymousPopup();
                } else {
                    submitSearch();
                }
            } else if (view.getId() == R.id.icon_x) {
                // The clear icon only empties the field and restores the hint. The stored filter
                // and the results stay until the next search or cancel.
                searchEditText.setText("");
                searchEditText.setHint(AppUtils.translate(this, "search_by_name"));
            } else {
                // Every other view id is treated as a menu item with no tab flag and no extra
                // content.
                onMenuItemSelected(view.getId(), -1, null);
            }
        }
    }

    /**
     * Moves to the main page if needed, without pushing the current page. It then stores the field
     * text as the "username" filter and starts the search, and closes the menu.
     */
    private void submitSearch() {
        if (!GlobalData.getGlobal().getMySelf().isAnonymous()) {
            if (!(currentFragment instanceof MainPageFragment)) {
                handleFragmentExit(new MainPageFragment(), -1, null, false);
            }
            ParamList paramList = new ParamList("username");
            paramList.addValue(searchEditText.getText().toString());
            GlobalData.getGlobal().getEntityMap().put("username", paramList);
            startMainPageSearch();
            AppUtils.hideKeyboard(searchEditText);
            resideMenu.close();
        } else {
            AppUtils.hideKeyboard(searchEditText);
            resideMenu.close();
            showAnonymousPopup();
        }
    }

    public void onMenuItemSelected(int itemId, int itemsFlag, final String extraContent) {
        // A signed-in user may open any item. Otherwise only main page, contact, how it works,
        // help and activities pass, plus settings when developer mode is on; && binds tighter than
        // ||, so developer mode applies to settings alone. A blocked item does nothing, and the
        // menu stays open.
        if (GlobalData.getInstance().getMySelf() != null && !GlobalData.getInstance().getMySelf().isAnonymous()
                || itemId == R.id.main_page || itemId == R.id.contact_us || itemId == R.id.howItWorks
                || itemId == R.id.help || itemId == R.id.activities_menu
                || itemId == R.id.settings && AppPreferences.getInstance().isDeveloperModeOn(this)) {
            // Tells handleFragmentExit to swap without a slide.
            navigatingFromMenu = true;
            if (itemId == R.id.main_page) {
                highlightMenuItem(mainPage, mainPageImage, R.drawable.icon_main_over, mainPageText);
                handleFragmentExit(new MainPageFragment(), itemsFlag, extraContent, true);
            } else if (itemId == R.id.activities_menu) {
                highlightMenuItem(activitiesMenu, activitiesMenuImage, R.drawable.icon_activities_over, activitiesMenuText);
                MyActivitiesFragment fragment = new MyActivitiesFragment();
                Bundle extras = new Bundle();
                extras.putBoolean("showMenuBtn", true);
                fragment.setArguments(extras);
                handleFragmentExit(fragment, -1, extraContent, true);
            } else if (itemId == R.id.invite_a_friend) {
                highlightMenuItem(inviteAFriend, inviteImage, R.drawable.icon_invite_over, inviteText);
                // Invite starts the share flow instead of changing the screen.
                shareInvite();
            } else if (itemId == R.id.settings) {
                highlightMenuItem(settings, settingsImage, R.drawable.icon_settings_over, settingsText);
                handleFragmentExit(new SettingsFragment(), -1, extraContent, true);
            } else if (itemId == R.id.edit_profile) {
                highlightMenuItem(editProfile, editProfileImage, R.drawable.icon_edit_over, editProfileText);
                handleFragmentExit(new EditProfileFragment(), -1, extraContent, true);
            } else if (itemId == R.id.elite_menu) {
                highlightMenuItem(eliteMenu, null, 0, null);
                handleFragmentExit(new EliteUsersFragment(), -1, extraContent, true);
            } else if (itemId == R.id.gifts_menu) {
                highlightMenuItem(giftsMenu, null, 0, null);
                if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR) {
                    GiftsFragment giftsFragment = new GiftsFragment();
                    Bundle args = new Bundle();
                    args.putBoolean("isMenu", true);
                    giftsFragment.setArguments(args);
                    handleFragmentExit(giftsFragment, -1, extraContent, true);
                } else {
                    GiftShopFragment giftShopFragment = new GiftShopFragment();
                    Bundle args = new Bundle();
                    args.putBoolean("isMenu", true);
                    giftShopFragment.setArguments(args);
                    handleFragmentExit(giftShopFragment, -1, extraContent, true);
                }
            } else if (itemId == R.id.contact_us) {
                highlightMenuItem(contactUs, contactUsImage, R.drawable.icon_contact_over, contactUsText);
                ContactUsFragment fragment = new ContactUsFragment();
                Bundle extras = new Bundle();
                extras.putInt("contactUsScreen", AppTypes.MenuItem.MENU.getCode());
                fragment.setArguments(extras);
                handleFragmentExit(fragment, -1, extraContent, true);
            } else if (itemId == R.id.the_club) {
                highlightMenuItem(theClub, theClubImage, R.drawable.icon_membership_over, theClubText);
                // Apps other than WHIPLR open the ad-free screen. WHIPLR opens membership with
                // flag 1, which handleFragmentExit stores as its "extraContent" argument.
                if (!ConfigManager.getInstance().getConfig().getAppId().equals(AppTypes.Orientation.WHIPLR.getCode())) {
                    handleFragmentExit(new AdFreeFragment(), -1, null, true);
                } else {
                    handleFragmentExit(new MembershipFragment(), 1, null, true);
                }
            } else if (itemId == R.id.help) {
                highlightMenuItem(help, helpImage, R.drawable.icon_help_over, helpText);
                handleFragmentExit(new HelpFragment(), -1, extraContent, true);
            } else if (itemId == R.id.howItWorks) {
                highlightMenuItem(howItWorks, howItWorksImage, R.drawable.icon_how_it_works_over, howItWorksText);
                handleFragmentExit(new WhiplrPlusYouFragment(), -1, extraContent, true);
            } else if (itemId == R.id.rateUs) {
                highlightMenuItem(rateUs, rateUsImage, R.drawable.icon_rate_us_over, rateUsText);
                handleFragmentExit(new RateUsFragment(), -1, extraContent, true);
            } else if (itemId == R.id.partnerWithUs) {
                highlightMenuItem(partnerWithUs, null, 0, null);
                handleFragmentExit(new PartnerWithUsFragment(), -1, extraContent, true);
            } else if (itemId == R.id.events) {
                highlightMenuItem(events, null, 0, null);
                // Events and public groups are not separate screens. They open the main page on
                // tab 3 or tab 4.
                handleFragmentExit(new MainPageFragment(), 3, extraContent, true);
            } else if (itemId == R.id.job_opportunities) {
                highlightMenuItem(jobOpportunities, jobOpportunitiesImage, R.drawable.icon_job_over, jobOpportunitiesText);
                handleFragmentExit(new ContactUsFragment(), -1, "jobOpportunities", true);
            } else if (itemId == R.id.survey) {
                // A user with no survey votes yet first sees a prompt, after the menu closes. Only
                // the overlay's button opens the survey, and any click hides the overlay. The
                // return skips the keyboard and close calls below, which have already happened.
                if (GlobalData.getGlobal().getMySelf().getSurveyVotes().isEmpty()) {
                    resideMenu.close();
                    showTextOverlay(AppUtils.translate(this, "do_the_survey"), AppUtils.translate(this, "ok43"), null, true, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (view.getId() == R.id.info_overlay_button) {
                                highlightMenuItem(survey, surveyImage, R.drawable.questionnaire_over, surveyText);
                                ResidableSurveyFragment fragment = new ResidableSurveyFragment();
                                Bundle extras = new Bundle();
                                extras.putBoolean("fromMenu", true);
                                fragment.setArguments(extras);
                                handleFragmentExit(fragment, -1, extraContent, true);
                            }
                            hideOverlay(true);
                        }
                    });
                    return;
                } else {

                    highlightMenuItem(survey, surveyImage, R.drawable.questionnaire_over, surveyText);
                    ResidableSurveyFragment fragment = new ResidableSurveyFragment();
                    Bundle extras = new Bundle();
                    extras.putBoolean("fromMenu", true);
                    fragment.setArguments(extras);
                    handleFragmentExit(fragment, -1, extraContent, true);
                }

            } else if (itemId == R.id.public_groups) {
                highlightMenuItem(publicGroups, publicGroupImage, R.drawable.icon_groups_over, publicGroupText);
                handleFragmentExit(new MainPageFragment(), 4, extraContent, true);
            }

            // After any allowed item, the keyboard is hidden and the menu closed.
            AppUtils.hideKeyboard(searchEditText);
            resideMenu.close();
        }
    }

    /**
     * Invites a friend via Facebook or Android sharing sheet.
     */
    private void shareInvite() {
        // inviteInProgress guards against starting the flow twice. It is cleared on cancel, on
        // error, and on the next resume.
        if (!inviteInProgress) {
            AppUtils.trackEvent(this, "Invite", "invite", null);
            final WhiplrProgressBar progressBar = (WhiplrProgressBar) findViewById(R.id.menueProgressBar);
            progressBar.setVisibility(View.VISIBLE);

            inviteInProgress = true;
            // Fetches the share URL for the INVITE kind. The message is the translated body, a
            // newline, then the URL.
            ApiClient.buildUserIdentity().fetchStringValue(this, AppTypes.ActivityKind.INVITE, null, new ApiClient.StringCallback() {
                @Override
                public void onResult(String shareURL) {
                    progressBar.setVisibility(View.GONE);

                    final String sendText = AppUtils.translate(MainActivity.this, "share_body") + "\n" + shareURL;

                    final PackageManager pm = getPackageManager();
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");

                    final List<ResolveInfo> shareableApps = new ArrayList<ResolveInfo>();
                    final List<String> packageNames = new ArrayList<String>();
                    // Lists the apps that accept ACTION_SEND with text/plain and keeps those whose
                    // package name has none of the email marker and one of the listed substrings.
                    // The facebook match counts only outside WHIPLR.
                    List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
                    final List<ResolveInfo> shareTargets = new ArrayList<ResolveInfo>();

                    //First identify ShareActivity nodes inside the App Share Intent
                    for (int s = 0; s < matches.size(); s++) {
                        ResolveInfo possibleShareActivity = matches.get(s);

                        //If the node is NOT an email item add it to the potential ShareActivities list
                        if (!(possibleShareActivity.activityInfo.packageName.contains("android.email")) && (possibleShareActivity.activityInfo.packageName.contains("twitter") ||
                                (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR &&  //only for get guyz displays facebook option
                                possibleShareActivity.activityInfo.packageName.contains("facebook")) ||  possibleShareActivity.activityInfo.packageName.contains("mms") ||
                                possibleShareActivity.activityInfo.packageName.contains("whatsapp") || possibleShareActivity.activityInfo.packageName.contains("android.gm") ||
                                possibleShareActivity.activityInfo.packageName.contains("android.talk") || possibleShareActivity.activityInfo.packageName.contains("sms"))) {

                            // Only the first activity of each package is kept. packageNames and
                            // shareTargets are filled together, so the dialog's "which" indexes
                            // both lists.
                            if (!(packageNames.contains(possibleShareActivity.activityInfo.packageName))) {
                                packageNames.add(possibleShareActivity.activityInfo.packageName);
                                shareTargets.add(possibleShareActivity);
                            }

                        }

                    }

                    ApplicationListAdapter adapter = new ApplicationListAdapter(MainActivity.this.getBaseContext(), android.R.layout.select_dialog_item, android.R.id.text1, packageNames);

                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(AppUtils.translate(MainActivity.this, "send_invitations_title"))
                            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The facebook.katana package goes to inviteFacebook. Any
                                    // other choice builds an explicit send intent. Only cancelling
                                    // the dialog clears inviteInProgress; a pick leaves it set
                                    // until the next onResume.
                                    if (packageNames.get(which).contains("facebook.katana")) {
                                        inviteFacebook();
                                    } else {
                                        sendInviteVia(packageNames.get(which), shareTargets.get(which), sendText);
                                    }
                                }
                            })
                            .show().setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            inviteInProgress = false;
                        }
                    });
                }

                @Override
                public void onError(int errorCode) {
                    progressBar.setVisibility(View.GONE);
                    // On a failed URL fetch the flag is cleared at once, so the user can try
                    // again.
                    inviteInProgress = false;
                    showNetworkErrorPopup();
                }
            });
        }
    }

    /**
     * Sends to the chosen activity by explicit component, with the bundled image attached by file
     * Uri and the read grant flag. The "mms" packages get the text as "sms_body"; the others get
     * EXTRA_TEXT.
     */
    private void sendInviteVia(String packageName, ResolveInfo shareTarget, final String sendText) {
        Intent sendIntent = new Intent();
        sendIntent.setComponent(new ComponentName(packageName, shareTarget.activityInfo.name));
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("image/jpeg");
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!packageName.contains("mms")) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
        } else {
            sendIntent.putExtra("sms_body", sendText);
        }

        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(createShareImageFile()));
        sendIntent.setPackage(packageName);
        startActivity(sendIntent);
    }

    @Override
    protected void onResume() {
        // Ads are attached and resumed before the base onResume runs.
        AdManager.getInstance().attachActivity(this);
        AdManager.getInstance().onResume();
        super.onResume();
        // Returning from a share app ends the invite flow. The keyboard is hidden 100 ms later
        // from a Timer task.
        if (inviteInProgress) {
            inviteInProgress = false;
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    AppUtils.hideKeyboard(searchEditText);
                }
            }, 100);

        }
        // The location receiver listens for the package-prefixed GeoLocationService action while
        // the activity is resumed.
        registerReceiver(geoLocationReceiver, new IntentFilter(getPackageName() + ".GeoLocationService.Receive"));
        if (!ReachabilityMonitor.getInstance().hasConnectivity())
            showTextOverlay(AppUtils.translate(this, "lost_net_conn"), AppUtils.translate(this, "ok"), null, true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideOverlay(true);
                }
            });

        // With no chat board, resumeCheckDone is set to true. With one, the flag alternates, so
        // the unread check runs on every second resume. A flag left true by an earlier no-board
        // resume or by restored state runs the check on this one.
        if (GlobalData.getGlobal().getChatBoard() == null || GlobalData.getGlobal().getChatBoard().getId() == null) {
            resumeCheckDone = true;
        } else {
            if (resumeCheckDone) {
                checkUnreadNotifications();
                resumeCheckDone = false;
            } else {
                resumeCheckDone = true;
            }
            // Profile, subscription state and any pending deep link are refreshed only when a chat
            // board with an id exists.
            refreshUserProfile();
            applySubscriptionState();
            handleDeepLink();
        }
    }


    @Override
    protected void onPause() {
        // Ads pause before the base onPause.
        AdManager.getInstance().onPause();
        super.onPause();
        // This pairs with the registration in onResume.
        unregisterReceiver(geoLocationReceiver);
    }

    @Override
    protected void onDestroy() {
        // Removes the reachability listener, disconnects the chat connection if connected,
        // disposes and clears the billing helper, and stops the location service.
        AdManager.getInstance().onDestroy();
        super.onDestroy();
        Log.d(this.getClass().getName(), "MainActivity Ondestroy");
        ReachabilityMonitor.getInstance().removeListener(reachabilityListener);
        if (pubnubConnection != null && pubnubConnection.isConnected()) {
            pubnubConnection.disconnect();
        }
        if (GlobalData.getGlobal().getIabHelper() != null) {
            GlobalData.getGlobal().getIabHelper().dispose();
        }
        stopService(new Intent(this, GeoLocationService.class));
        GlobalData.getGlobal().setIabHelper(null);
    }

    @Override
    public void onBackPressed() {
        String eventIdForChat = null;
        // An overlay takes the back key first. Normally it is hidden, but with chat blocked the
        // home screen is started instead, which sends the app to the background.
        if (isOverlayShowing()) {
            if (!chatBlocked) {
                hideOverlay(true);
            } else {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            }
        } else if (!isModalShowing() && !dismissTopOverlay(true)
                && (!(currentFragment instanceof PopupFragment) || !currentFragment.canOpen(!backStack.isEmpty() ? backStack.peek() : null))) {
            if (resideMenu != null && resideMenu.isOpen()) {
                AppUtils.hideKeyboard(searchEditText);
                resideMenu.close();
            } else if (currentFragment != null && currentFragment instanceof MainPageFragment && !instance.popTopFragment()) {
                showExitPopup();
            } else if (backStack != null && !backStack.isEmpty()) {
                // The popped class is rebuilt as a new instance, with arguments read from the
                // current fragment's params. A class with no branch below is dropped and the
                // screen stays as it is.
                Class previousClass = backStack.pop();
                boolean numberOfChatPressedReached = false;
                if (currentFragment instanceof ChatFragment) {
                    // Leaving a chat counts toward the interstitial threshold. Reaching it resets
                    // the count and sets the flag used after navigation.
                    if (++chatBackPressCount == LorrinoAnalytics.getInstance().getChatBackPressesInterstitialCount()) {
                        chatBackPressCount = 0;
                        numberOfChatPressedReached = true;
                    }
                }
                if (previousClass == MainPageFragment.class) {
                    // The -2 flag matches no tab, so a reused main page keeps its tab and only
                    // refreshes its chat board and pending events.
                    handleFragmentExit(new MainPageFragment(), -2, null, false);
                } else if (previousClass == ProfilePagerFragment.class) {
                    // The pager is rebuilt with the current page's eventId, if any, and the BACK
                    // slide.
                    String eventId = null;
                    if (currentFragment instanceof ActivityCallbacks) {
                        eventId = (String) ((ActivityCallbacks) currentFragment).getParams().get("eventId");
                    }
                    ProfilePagerFragment fragment = new ProfilePagerFragment();
                    Bundle args = new Bundle();
                    if (eventId != null)
                        args.putString("eventId", eventId);
                    args.putInt("FragmentAnimationType", AppTypes.PhotoSide.BACK.getCode());
                    fragment.setArguments(args);
                    handleFragmentExit(fragment, -1, null, false);
                } else if (previousClass == ProfileFragment.class) {
                    String eventId = null;
                    int surveyId = -1;
                    if (currentFragment instanceof ActivityCallbacks) {
                        HashMap<String, Object> params = ((ActivityCallbacks) currentFragment).getParams();
                        // When both are present, eventId wins over surveyId. The profile also gets
                        // the BACK slide.
                        eventId = (String) params.get("eventId");
                        surveyId = (Integer) params.get("surveyId");
                    }
                    ProfileFragment fragment = new ProfileFragment();
                    Bundle args = new Bundle();
                    if (eventId != null)
                        args.putString("eventId", eventId);
                    else if (surveyId != -1) {
                        args.putInt("surveyId", surveyId);
                    }
                    args.putInt("FragmentAnimationType", AppTypes.PhotoSide.BACK.getCode());
                    fragment.setArguments(args);
                    handleFragmentExit(fragment, -1, null, false);
                } else if (previousClass == ChatBoardFragment.class) {
                    handleFragmentExit(new ChatBoardFragment(), -1, null, false);
                } else if (previousClass == ChatFragment.class) {
                    // Going back into a chat needs a stored subscription process. Without one,
                    // back lands on the main page instead.
                    if (AppPreferences.getInstance().getSubscriptionProcess(MainActivity.this) != null) {
                        int surveyId = -1;
                        if (currentFragment instanceof ActivityCallbacks) {
                            HashMap<String, Object> params = ((ActivityCallbacks) currentFragment).getParams();
                            eventIdForChat = (String) params.get("eventId");
                            surveyId = (Integer) params.get("surveyId");
                        }
                        ChatFragment fragment = new ChatFragment();
                        Bundle args = new Bundle();
                        if (eventIdForChat != null)
                            args.putString("eventId", eventIdForChat);
                        else if (surveyId != -1) {
                            args.putInt("surveyId", surveyId);
                        }
                        fragment.setArguments(args);
                        handleFragmentExit(fragment, -1, eventIdForChat, false);
                    } else {
                        handleFragmentExit(new MainPageFragment(), -1, null, false);
                    }
                } else if (previousClass == FilterFragment.class) {
                    handleFragmentExit(new FilterFragment(), -1, null, false);
                } else if (previousClass == SettingsFragment.class) {
                    handleFragmentExit(new SettingsFragment(), -1, null, false);
                } else if (previousClass == EditProfileFragment.class) {
                    EditProfileFragment fragment = new EditProfileFragment();
                    if (currentFragment instanceof ActivityCallbacks) {
                        int surveyId = (Integer) ((ActivityCallbacks) currentFragment).getParams().get("surveyId");
                        if (surveyId != -1) {
                            Bundle args = new Bundle();
                            args.putInt("surveyId", surveyId);
                            fragment.setArguments(args);
                        }
                    }
                    handleFragmentExit(fragment, -1, null, false);
                } else if (previousClass == ContactUsFragment.class) {
                    handleFragmentExit(new ContactUsFragment(), -1, null, false);
                } else if (previousClass == HelpFragment.class) {
                    handleFragmentExit(new HelpFragment(), -1, null, false);
                } else if (previousClass == WhiplrPlusYouFragment.class) {
                    handleFragmentExit(new WhiplrPlusYouFragment(), -1, null, false);
                } else if (previousClass == EventsFragment.class) {
                    String eventId = null;
                    if (currentFragment instanceof ActivityCallbacks) {
                        eventId = (String) ((ActivityCallbacks) currentFragment).getParams().get("eventId");
                    }
                    // The eventId goes in as extraContent, which handleFragmentExit stores under
                    // "eventId" for EventsFragment.
                    handleFragmentExit(new EventsFragment(), -1, eventId, false);
                } else if (previousClass == ResidableSurveyFragment.class) {
                    ResidableSurveyFragment fragment = new ResidableSurveyFragment();
                    if (currentFragment instanceof ActivityCallbacks) {
                        int surveyId = (Integer) ((ActivityCallbacks) currentFragment).getParams().get("surveyId");
                        if (surveyId != -1) {
                            Bundle args = new Bundle();
                            args.putInt("surveyId", surveyId);
                            fragment.setArguments(args);
                        }
                    }
                    handleFragmentExit(fragment, -1, null, false);
                } else if (previousClass == SpecificUsersFragment.class) {
                    SpecificUsersFragment fragment = new SpecificUsersFragment();
                    Bundle args = new Bundle();
                    if (currentFragment instanceof ActivityCallbacks) {
                        ((ActivityCallbacks) currentFragment).getParams();
                    }
                    // The user list comes back with the BACK slide, and with its header when
                    // leaving a profile, pager or user list.
                    args.putInt("FragmentAnimationType", AppTypes.PhotoSide.BACK.getCode());
                    if (currentFragment instanceof ProfileFragment || currentFragment instanceof ProfilePagerFragment ||
                            currentFragment instanceof SpecificUsersFragment) {
                        args.putBoolean("showHeader", true);
                    }
                    fragment.setArguments(args);
                    handleFragmentExit(fragment, -1, null, false);
                }
                if (numberOfChatPressedReached) {
                    // The interstitial shows 500 ms after the screen change. Its advertiser is
                    // chosen by the named case.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            AdManager.AdType advertiser = LorrinoAnalytics.getInstance().getAdvertiserForCase("MAfter chat default advertiser");
                            AdManager.getInstance().showInterstitial(advertiser);
                        }
                    }, 500);
                }
                Log.i(previousClass.getName(), previousClass.getName());
            }
        }
    }

    /**
     * Position 0 with no user or an anonymous one leads to sign-up. Otherwise, unless the two
     * users block each other either way, the pager activity opens at that position with the whole
     * profile list and an optional eventId. Its result comes back through onActivityResult under
     * request code 7.
     */
    public void openProfile(int pagerItem, String extraContent) {
        if (pagerItem == 0 && (GlobalData.getInstance().getMySelf() == null || GlobalData.getInstance().getMySelf().isAnonymous())) {
            startActivity(new Intent(this, SignUpActivity.class));
        } else if(!GlobalData.getInstance().getMySelf().isBlockedEitherWay(GlobalData.getInstance().getFetisherList().get(pagerItem).getUserId())) {
            Intent intent = new Intent(this, ProfilesPagerActivity.class);
            intent.putExtra("position", pagerItem);
            intent.putExtra("fetishers", GlobalData.getGlobal().getFetisherList());
            if (extraContent != null) {
                intent.putExtra("eventId", extraContent);
            }
            startActivityForResult(intent, 7);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    public void notifyFragments(AppTypes.Region region) {
        // Every added PopupFragment, not just the visible one, receives the new region.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof PopupFragment) {
                ((PopupFragment) fragment).onDistanceUnitsChanged(region);
            }
        }
    }

    public void applySubscriptionState() {
        // Only MainPageFragment instances receive the subscription refresh. The same pattern
        // passes the pending status below.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof MainPageFragment) {
                ((MainPageFragment) fragment).applySubscriptionState();
            }
        }
    }

    public void setMyProfilePendingVisibility(int pendingStatus) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof MainPageFragment) {
                ((MainPageFragment) fragment).setMyProfilePendingVisibility(pendingStatus);
            }
        }
    }


    public void onSubFragmentClosed() {

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // getFragments can return null here, so it is checked before the loop.
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof MainPageFragment) {
                    ((MainPageFragment) fragment).onSubFragmentClosed();
                }
            }
        }
    }

    public void startMainPageSearch() {
        // The lookup result is used without a null check, so this call needs the main page
        // fragment to be added already.
        MainPageFragment fragment = (MainPageFragment) getSupportFragmentManager().findFragmentByTag(MainPageFragment.class.getName());
        fragment.startSearch();
    }

    public void refreshMyProfileView() {
        MainPageFragment fragment = (MainPageFragment) getSupportFragmentManager().findFragmentByTag(MainPageFragment.class.getName());

        if (fragment != null) {
            fragment.refreshMyProfileView();
        }
    }

    public void refreshFavoriteIcons() {
        MainPageFragment fragment = (MainPageFragment) getSupportFragmentManager().findFragmentByTag(MainPageFragment.class.getName());

        if (fragment != null) {
            fragment.refreshFavoriteIcons();
        }
    }

    public void stopAutoRefresh() {
        MainPageFragment fragment = (MainPageFragment) getSupportFragmentManager().findFragmentByTag(MainPageFragment.class.getName());
        fragment.stopAutoRefresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The billing helper gets the result first. The base class sees it only when no helper
        // exists or the helper does not handle it.
        if (AppPreferences.getInstance().isDebug(this)) {
            Log.d(this.getClass().getName(), "MainActivity onActivityResult");
        }

        if (GlobalData.getGlobal().getIabHelper() == null || !GlobalData.getGlobal().getIabHelper().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // The Facebook callback manager sees every result, and the main page's profile and
        // favorite icons are refreshed afterwards.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        refreshMyProfileView();
        refreshFavoriteIcons();
    }

    public void reloadAllTabs() {
        // Like startMainPageSearch, this uses the tagged main page fragment without a null check.
        MainPageFragment fragment = (MainPageFragment) getSupportFragmentManager().findFragmentByTag(MainPageFragment.class.getName());
        fragment.reloadAllTabs();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent goes to the current fragment's onResult, with no window transition.
        overridePendingTransition(0, 0);
        if (currentFragment != null) {
            currentFragment.onResult(intent);
        }
    }

    public void setFavoriteIcon(String itemId, boolean isFavorite) {
        // Both setters forward the item id and the flag to the tagged main page fragment, without
        // a null check.
        MainPageFragment fragment = (MainPageFragment) getSupportFragmentManager().findFragmentByTag(MainPageFragment.class.getName());
        fragment.setFavoriteIcon(itemId, isFavorite);
    }

    public void setAmigoIcon(String itemId, boolean isAmigo) {
        MainPageFragment fragment = (MainPageFragment) getSupportFragmentManager().findFragmentByTag(MainPageFragment.class.getName());
        fragment.setAmigoIcon(itemId, isAmigo);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    public boolean isTouchBlocked() {
        return touchBlocked;
    }

    public void setTouchBlocked(boolean touchBlocked) {
        this.touchBlocked = touchBlocked;
    }

    /**
     * Copies the bundled raw image in 1 KB chunks to a fixed file name in the app's external files
     * directory, overwriting it on each invite. The file is returned even when the copy fails; the
     * error is only logged. Both streams are closed in finally.
     */
    private File createShareImageFile() {
        InputStream is = null;
        OutputStream os = null;
        File file = new File(getExternalFilesDir(null).getAbsolutePath(), "app_share_image.jpeg");
        try {
            os = new FileOutputStream(file);
            is = getResources().openRawResource(R.raw.app_share_image);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
        } catch (FileNotFoundException e) {
            Log.e("OMG", "can't copy", e);
        } catch (IOException e) {
            Log.e("OMG", "can't copy", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
        }
        return file;
    }

    private void loadEventsList() {
        // The events request starts on a new thread. Each loaded event goes into the global map
        // under its id, so a repeated id replaces the older entry. Errors are ignored.
        Thread listLoader = new Thread(new Runnable() {
            @Override
            public void run() {
                ApiClient.buildUserIdentity().fetchEvents(MainActivity.this, false, null, new ApiClient.EventListCallback() {
                    @Override
                    public void onEventsLoaded(ArrayList<Event> events) {
                        if (AppPreferences.getInstance().isDebug(MainActivity.this)) {
                            Log.d(this.getClass().getName(), "Got events list");
                        }
                        for (Event event : events) {
                            GlobalData.getGlobal().getEventsById().put(event.getEventId(), event);
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                    }
                }, new ApiClient.BatchCallback() {

                    @Override
                    public void onError(int errorCode) {//Do nothing;
                    }
                });
            }
        });
        listLoader.start();
    }

    public void setChatBlocked(boolean refresh) {
        // onBackPressed reads this flag when an overlay is showing.
        chatBlocked = refresh;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves under the keys onCreate reads: the current fragment through the FragmentManager,
        // the class stack as names, the chat back-press count, the invite flag and the
        // resume-check flag.
        super.onSaveInstanceState(outState);
        if (currentFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.putFragment(outState, "currentlyShownFragment", (Fragment) currentFragment);
        }
        if (backStack != null) {
            // Entries are stored from the bottom of the stack up, index 0 being the oldest, under
            // "backStack". onCreate reads this key back in the same order.
            String[] backStackFragments = new String[backStack.size()];
            for (int i = backStack.size() - 1; i >= 0; --i) {
                backStackFragments[i] = backStack.get(i).getName();
            }
            outState.putStringArray("backStack", backStackFragments);
        }
        outState.putInt("numChatBackPressesForInterstitial", chatBackPressCount);
        outState.putBoolean("isInviteFriendsOpen", inviteInProgress);
        outState.putBoolean("requestOnResumeDiffChats", resumeCheckDone);
    }

    public void showNotification(Notification notification) {
        // Notifications and moment-like changes go to the tagged main page fragment only when it
        // exists.
        MainPageFragment fragment = (MainPageFragment) getSupportFragmentManager().findFragmentByTag(MainPageFragment.class.getName());
        if (fragment != null) fragment.onNotification(notification);
    }

    public void updateMomentLike(String chatId, boolean isMea) {
        MainPageFragment fragment = (MainPageFragment) getSupportFragmentManager().findFragmentByTag(MainPageFragment.class.getName());
        if (fragment != null) fragment.updateMomentLike(chatId, isMea);
    }

    @Override
    protected void showChatMessage(ChatMessage message) {
        // The base class handles the message first. The current fragment then gets it too if it
        // implements ChatEventListener.
        super.showChatMessage(message);
        if (currentFragment instanceof ChatEventListener) {
            ((ChatEventListener)currentFragment).onChatMessage(message);
        }
    }
}
