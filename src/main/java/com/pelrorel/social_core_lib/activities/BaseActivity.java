/*
 * Shared behavior for the app's activities. It restores global app state after the process is
 * recreated, and shows an info overlay and other full-screen layers inside R.id.root_view. While
 * the activity is resumed it holds a PubnubService connection that delivers incoming messages and
 * calls, and it sends, deletes and syncs chat messages through ApiClient. Most state lives in
 * singletons such as GlobalData and ConfigManager; onSaveInstanceState writes them out and
 * onCreate reads them back when they are empty. Subclasses must set a layout holding root_view and
 * call initOverlayViews before any overlay method. Back presses try dismissTopOverlay, then
 * popTopFragment, then the platform default.
 */
package com.pelrorel.social_core_lib.activities;


import com.pelrorel.resources.R;
import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.pelrorel.social_core_lib.ResideMenu.SideMenu;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.chatutils.ChatCache;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.chatutils.ChatMessage.MessageLink;
import com.pelrorel.social_core_lib.chatutils.ChatMessage.MessageLink.LinkType;
import com.pelrorel.social_core_lib.chatutils.ChatMessage.MessageOwner;
import com.pelrorel.social_core_lib.chatutils.ChatMessage.MessageType;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.ActionSheet;
import com.pelrorel.social_core_lib.customviews.SparksView;
import com.pelrorel.social_core_lib.entities.Competition;
import com.pelrorel.social_core_lib.entities.Event;
import com.pelrorel.social_core_lib.entities.FileUploadCategory;
import com.pelrorel.social_core_lib.entities.FileUploadCategory.UploadType;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.entities.PhotosConfigFile;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.fragments.BaseFragment;
import com.pelrorel.social_core_lib.fragments.BecomeEliteFragment;
import com.pelrorel.social_core_lib.fragments.ChatFragment;
import com.pelrorel.social_core_lib.fragments.CompetitionFragment;
import com.pelrorel.social_core_lib.fragments.CompetitionFragment2;
import com.pelrorel.social_core_lib.fragments.EliteAboutFragment;
import com.pelrorel.social_core_lib.fragments.EliteDescriptionFragment;
import com.pelrorel.social_core_lib.fragments.EventDetailsFragment;
import com.pelrorel.social_core_lib.fragments.EventWebFragment;
import com.pelrorel.social_core_lib.fragments.EventsFragment;
import com.pelrorel.social_core_lib.fragments.FavouriteMatchFragment;
import com.pelrorel.social_core_lib.fragments.GiveGiftFragment;
import com.pelrorel.social_core_lib.fragments.HardLimitFragment;
import com.pelrorel.social_core_lib.fragments.HelpWebPageFragment;
import com.pelrorel.social_core_lib.fragments.MainPageFragment;
import com.pelrorel.social_core_lib.fragments.MoreRecommendationsFragment;
import com.pelrorel.social_core_lib.fragments.MyActivitiesFragment;
import com.pelrorel.social_core_lib.fragments.PopupFragment;
import com.pelrorel.social_core_lib.fragments.ProfilePagerFragment;
import com.pelrorel.social_core_lib.fragments.RateUsFragment;
import com.pelrorel.social_core_lib.fragments.SendMediaConfirmFragment;
import com.pelrorel.social_core_lib.fragments.ShareWithGroupFragment;
import com.pelrorel.social_core_lib.fragments.SpecificUsersFragment;
import com.pelrorel.social_core_lib.fragments.UploadPlaceholderFragmentUnused;
import com.pelrorel.social_core_lib.fragments.WebPageFragment;
import com.pelrorel.social_core_lib.fragments.ActivityDetailsFragment;
import com.pelrorel.social_core_lib.fragments.AddActivityFragment;
import com.pelrorel.social_core_lib.products.GiftsManager;
import com.pelrorel.social_core_lib.notifications.NotificationManager2;
import com.pelrorel.social_core_lib.services.PubnubService;
import com.pelrorel.social_core_lib.services.PubnubServiceConnection;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppTypes.MenuItem;
import com.pelrorel.social_core_lib.utils.AppTypes.Orientation;
import com.pelrorel.social_core_lib.utils.AppTypes.PushNotificationType;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.CrashReporter;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.MyApplication;
import com.pelrorel.social_core_lib.utils.ReachabilityMonitor;
import com.pelrorel.social_core_lib.utils.ScaledBitmap;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The overlay methods all reach into views that initOverlayViews creates. The chat, call and
 * signal helpers go through pubnubConnection, which exists only between onResume and onPause for a
 * non-anonymous user. Request codes 1, 2, 3 and 5 are matched again in onActivityResult, and
 * permission request code 0 in onRequestPermissionsResult, so a new use of one of these codes
 * joins the existing handling there.
 */
public abstract class BaseActivity extends FragmentActivity
{
    /**
     * Appears only as a parameter type of setPopupContainer, which does not read it here.
     */
    public static interface PopupTarget
    {
    }

    /**
     * Receives the outcome of the screen started with request code 3 (image upload or new email)
     * when it ends with RESULT_OK. The stored instance is cleared right after it runs, so it fires
     * at most once per pick or capture.
     */
    public static interface ActivityResultCallback
    {
        public void onResult(int resultCode, Intent data);
    }

    /**
     * onSuccess runs after ApiClient accepted the post and, for most message types, after the
     * message was handed to pubnubConnection. onFailure runs on either ApiClient error callback or
     * when that hand-off throws RemoteException.
     */
    public static interface ChatSendCallback
    {
        public void onSuccess(boolean fromServer);
        public void onFailure();
    }


    /**
     * Only one callback waits at a time, held in permissionCallback. onRequestPermissionsResult
     * clears the field before calling it, so a callback that asks for a permission again can store
     * its own.
     */
    public static interface PermissionCallback
    {
        public void onGranted();
        public void onDenied();
    }

    /**
     * The RelativeLayout with id root_view, found by initOverlayViews. It hosts the info overlay,
     * the what's-new layer and the chat popup, and is the default popup container.
     */
    RelativeLayout rootView;

    /**
     * Inflated once by initOverlayViews without a parent. It is then added to and removed from
     * rootView on every show and hide rather than inflated again.
     */
    public RelativeLayout infoOverlay;
    public TextView infoOverlayButton;
    public TextView infoOverlaySecondButton;
    public TextView infoOverlayText;
    public ImageView closeButton;

    EditText dummyKeyboardInput;
    /**
     * Set by setPopupContainer to the container passed in, or to rootView when none is given.
     */
    private ViewGroup popupContainer;

    /**
     * Non-null only while resumed. startPubnubService creates and binds it; onPause unbinds it and
     * sets it back to null. Senders therefore either check it for null or assume the activity is
     * resumed.
     */
    protected PubnubServiceConnection pubnubConnection;

    /**
     * Name of the file under getFilesDir into which saveAppModelCache writes the raw config JSON,
     * replacing any earlier content.
     */
    private final String cacheFileName = "appmdel_cache";
    /**
     * Created lazily by attachChatPopup and kept attached to rootView afterwards.
     * dismissTopOverlay stops its spark or hides it on back press.
     */
    private SparksView chatPopupView;

    int counter = 0;

    /**
     * Set true as soon as showSpannableOverlay accepts a request. It is set false only once
     * hideOverlay has removed the view, so it stays true during the fade-out and new overlays are
     * refused until then.
     */
    private boolean infoOverlayShowing = false;

    /**
     * Pixel sizes and paddings captured by saveOverlayTextMetrics. hideOverlay puts them back,
     * which undoes per-popup changes made through setOverlayTextSizes or setOverlayButtonPadding.
     */
    float savedTitleTextSize = 0;
    float savedButtonTextSize = 0;
    float savedSecondButtonTextSize = 0;
    int savedButtonPaddingLeft = 0;
    int savedButtonPaddingRight = 0;

    ArrayList<Integer> firstIdList = new ArrayList<>();
    ArrayList<Integer> secondIdList = new ArrayList<>();
    ArrayList<Integer> thirdIdList = new ArrayList<>();
    ArrayList<Integer> fourthIdList = null;

    private boolean firstStateFlag = false;
    private boolean secondStateFlag = false;
    private boolean thirdStateFlag = false;

    /**
     * Read by isModalShowing. While it is true, back presses are swallowed and dismissTopOverlay
     * reports a dismissal without hiding anything.
     */
    private boolean modalShowing = false;
    /**
     * Static reference to the last activity that went through onResume; nothing in this class
     * clears it on pause or destroy.
     */
    public static BaseActivity currentActivity;
    /**
     * When true, startVideoCall starts no call for an incoming call or tone.
     */
    protected boolean chatBlocked = false;
    protected boolean resumeCheckDone = false;
    /**
     * Members edited on screens started from here. onActivityResult appends those returned under
     * the editedUsers extra, and onStop writes the whole list back into this activity's own
     * intent.
     */
    public ArrayList<WPRFetisher> editedUsers = new ArrayList<>();

    private boolean anonOverlayShowing = false;
    private boolean whatsNewShowing = false;

    /**
     * File URI that the camera app writes into for request code 2. It is kept in the saved state
     * under mMakePhotoUri because the activity can be recreated while the camera app is in front.
     */
    private Uri photoUri;

    private int defaultMode = 2;

    private boolean hasPendingAction = false;

    private int lastRequestCode = -1;

    private boolean fourthStateFlag = false;
    private boolean fifthStateFlag = false;

    private ImageView popupBackgroundImage;
    private HashMap<String, Boolean> flagsByKey = new HashMap<>();

    private LinearLayout facebookShareButton;
    private TextView takeTourButton;
    private boolean termsShowing = false;
    private RelativeLayout blockedEmailRoot;

    private final String blurredImageTag = "blurred_image_tag";
    private final String darkOverlayTag = "dark_overlay_tag";

    /**
     * Tag by which addTouchInterceptor finds its blocking view on the decor view, so repeated
     * calls add at most one.
     */
    private final String touchInterceptorTag = "touchInterceptorTag";
    private View overlayView = null;
    private ImageView blurredBackground = null;

    /**
     * Callback waiting for the outcome of permission request code 0; set only just before
     * ActivityCompat.requestPermissions is called.
     */
    PermissionCallback permissionCallback = null;
    /**
     * pendingEvent through isPrivate describe the image being picked or captured. The pick and
     * capture methods set them, onSaveInstanceState keeps most of them, and startImageUpload
     * copies them into the upload intent and then resets some of them.
     */
    private Event pendingEvent = null;
    private Competition pendingCompetition = null;
    private boolean pendingSignUpPic = false;
    /**
     * Kept across the upload screen because onActivityResult calls it for request code 3, the code
     * startImageUpload starts ImageUploadActivity with.
     */
    private ActivityResultCallback pendingResultCallback = null;
    private boolean fromCompetitionPage = false;
    private boolean isProfileImage = false;
    private boolean isPrivate = false;

    /**
     * The restore block runs only when the system recreates the activity (savedInstanceState is
     * non-null). On a fresh start nothing is read, and only the window feature, the image loader
     * and the crash handler are set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            // Without a loaded app model the restored screens cannot work, so the whole app is
            // restarted. This create then returns early, before the window feature, the image
            // loader and the crash handler are set.
            if (ConfigManager.getInstance().getConfig() == null || ConfigManager.getInstance().getConfig().getModel() == null)
            {
                if (isDebugLogging())
                    Log.d(getClass().getName(), "No app model, Restarting the app");
                AppUtils.restartApp(this);
                return;
            }

            // Each key below pairs with what onSaveInstanceState writes; a missing key leaves the
            // field or singleton untouched.
            if (savedInstanceState.containsKey("mMakePhotoUri"))
                photoUri = Uri.parse(savedInstanceState.getString("mMakePhotoUri"));

            if (savedInstanceState.containsKey("event"))
                pendingEvent = savedInstanceState.getParcelable("event");

            if (savedInstanceState.containsKey("competition"))
                pendingCompetition = savedInstanceState.getParcelable("competition");

            if (savedInstanceState.containsKey("isSignUpPic"))
                pendingSignUpPic = savedInstanceState.getBoolean("isSignUpPic");

            if (savedInstanceState.containsKey("isProfileImage"))
                isProfileImage = savedInstanceState.getBoolean("isProfileImage");

            if (savedInstanceState.containsKey("fromCompetitionPage"))
                fromCompetitionPage = savedInstanceState.getBoolean("fromCompetitionPage");

            // MySelf is restored only when the global copy was lost. Its chats are then reloaded
            // from ChatCache for the restored user, and only if the bundle really held a non-null
            // user.
            if (GlobalData.getInstance().getMySelf() == null)
            {
                if (savedInstanceState.containsKey("me"))
                {
                    if (isDebugLogging()) Log.d(getClass().getName(), "Restoring MySelf object");
                    GlobalData.getGlobal().setMySelf((MySelf) savedInstanceState.getParcelable("me"));
                    if (GlobalData.getGlobal().getMySelf() != null)
                    {
                        if (isDebugLogging())
                            Log.d(getClass().getName(), GlobalData.getGlobal().getMySelf().getUserId());
                        ChatCache.getInstance().loadChats(this, null);
                    }
                }
            }


            // Restore fetishers list
            if (GlobalData.getInstance().getFetisherList() == null)
            {
                if (savedInstanceState.containsKey("fetishers"))
                    ;
                // The first slot of the restored list is overwritten with the live MySelf, or
                // filled by it when the list is empty, so the list starts with the current user
                // object rather than a restored copy. For example, [A, B] becomes [me, B] and []
                // becomes [me].
                ArrayList<WPRFetisher> fetishers = savedInstanceState.getParcelableArrayList("fetishers");
                if (fetishers != null)
                {
                    if (fetishers.size() > 0)
                        fetishers.set(0, GlobalData.getGlobal().getMySelf());
                    else
                        fetishers.add(GlobalData.getGlobal().getMySelf());

                    GlobalData.getGlobal().setFetisherList(fetishers);
                }
            }
            // Restore surveys
            if (GlobalData.getInstance().getSurveys() == null || GlobalData.getInstance().getSurveys().isEmpty())
            {
                // Surveys, like gifts and competitions below, come from the bundle only when the
                // live copy is null or empty. Data already loaded in this process therefore wins
                // over the saved copy.
                if (savedInstanceState.containsKey("surveys"))
                {
                    ArrayList surveys = savedInstanceState.getParcelableArrayList("surveys");
                    if (surveys != null)
                        GlobalData.getGlobal().setSurveys(surveys);
                }
            }
            // Restore gifts
            if (GiftsManager.getInstance().getGifts() == null || GiftsManager.getInstance().getGifts().isEmpty())
            {
                if (savedInstanceState.containsKey("eliteInfoElements"))
                {
                    ArrayList gifts = savedInstanceState.getParcelableArrayList("eliteInfoElements");
                    GiftsManager.getInstance().setGifts(gifts);
                }
            }
            // Elite types are restored only for the WHIPLR flavor, matching the condition under
            // which onSaveInstanceState stores them.
            if (ConfigManager.getInstance().getAppFlavor() == Orientation.WHIPLR)
            {
                if (savedInstanceState.containsKey("eliteTypes"))
                {
                    ArrayList eliteTypes = savedInstanceState.getParcelableArrayList("eliteTypes");
                    GlobalData.getGlobal().setEliteTypes(eliteTypes);
                }
            }
            // Restore notifications
            if (savedInstanceState.containsKey("notifications"))
            {
                // Unlike the lists above, notifications replace whatever NotificationManager2
                // holds whenever the key is present, even if the manager already has data.
                ArrayList notif = savedInstanceState.getParcelableArrayList("notifications");
                NotificationManager2.getInstance().setNotifications(notif);
            }

            if (savedInstanceState.containsKey("photosConfigFile"))
            {
                GlobalData.getGlobal().setPhotosConfig((PhotosConfigFile) savedInstanceState.getParcelable("photosConfigFile"));
            }

            if (savedInstanceState.containsKey("chattedUser"))
                GlobalData.getGlobal().setCurrentFetisher((WPRFetisher) savedInstanceState.getParcelable("chattedUser"));

            if (savedInstanceState.containsKey("offlineEvents"))
            {
                ArrayList<Event> events = savedInstanceState.getParcelableArrayList("offlineEvents");
                GlobalData.getGlobal().setEvents(events);
            }
            if (savedInstanceState.containsKey("offlinePrEvents"))
            {
                ArrayList<Event> events = savedInstanceState.getParcelableArrayList("offlinePrEvents");
                GlobalData.getGlobal().setBackupEvents(events);
            }
            if (GlobalData.getGlobal().getCompetitionsById() == null || GlobalData.getGlobal().getCompetitionsById().isEmpty())
            {
                if (savedInstanceState.containsKey("allCompetitions"))
                {
                    HashMap competitions = (HashMap) savedInstanceState.getSerializable("allCompetitions");
                    GlobalData.getGlobal().setCompetitionsById(competitions);
                }
            }
            if (savedInstanceState.containsKey("activeCompetition"))
            {
                GlobalData.getGlobal().setCompetition((Competition) savedInstanceState.getParcelable("activeCompetition"));
            }

            // Run only on the recreate path, after the globals above are back in place.
            LorrinoAnalytics.getInstance().startSession(this);
            AppUtils.initElviRia(this);
        }

        // Window features must be requested before content is added, so subclasses must call
        // super.onCreate before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Initializing only when not yet done keeps an existing loader and its caches. Note that
        // initImageLoader is also where ReachabilityMonitor gets its context.
        if (!ImageLoader.getInstance().isInited())
            initImageLoader();

        // Initialize the crash reporter
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, BaseActivity.class));
    }

    /**
     * Must run after the layout holding R.id.root_view has been set and before any overlay method,
     * because those methods dereference the views found here.
     */
    public void initOverlayViews()
    {
        rootView = (RelativeLayout) findViewById(R.id.root_view);

        infoOverlay = (RelativeLayout) getLayoutInflater().inflate(R.layout.info_overlay, null);
        infoOverlayButton = (TextView) infoOverlay.findViewById(R.id.info_overlay_button);
        infoOverlayText = (TextView) infoOverlay.findViewById(R.id.info_overlay_text);
        infoOverlaySecondButton = (TextView) infoOverlay.findViewById(R.id.info_overlay_second_button);

        popupBackgroundImage = (ImageView) infoOverlay.findViewById(R.id.popup_bg_image);
        facebookShareButton = (LinearLayout) infoOverlay.findViewById(R.id.facebookShareButton);
        takeTourButton = (TextView) infoOverlay.findViewById(R.id.popup_take_the_tour);

        dummyKeyboardInput = (EditText) infoOverlay.findViewById(R.id.overlayDummyForKeyboard);
        closeButton = (ImageView) infoOverlay.findViewById(R.id.xClose);

        try
        {
            if (popupBackgroundImage != null)
            {
                // The popup background is decoded scaled to the screen width and centred
                // vertically. An IOException only prints its trace and leaves the image empty.
                ScaledBitmap bmp = new ScaledBitmap(getResources(),
                        R.drawable.popup_background,
                        AppUtils.getScreenSize(this).x);

                popupBackgroundImage.setImageBitmap(bmp.getBitmap());
                ((RelativeLayout.LayoutParams) popupBackgroundImage.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Tapping the overlay's empty area closes it until a caller passes false here.
        setOverlayDismissable(true);

        SpannableString content = new SpannableString(AppUtils.translate(this, "take_tour_big"));
        content.setSpan(new UnderlineSpan(), 0, content.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        takeTourButton.setText(content);

        // Save appearance
        saveOverlayTextMetrics();

        // The metrics saved just before are the layout's defaults, which every hideOverlay
        // restores; the touch fade covers the four overlay buttons.
        enableOverlayTouchFade();
    }

    /**
     * Replaces the touch listener of the overlay root. The listener returns true for every event
     * whichever flag is passed, so touches never reach the screen behind the overlay. Only
     * ACTION_UP with dismissable set closes it, and it first logs an analytics event when there is
     * no user or the user is anonymous.
     */
    public void setOverlayDismissable(final boolean dismissable)
    {
        // Listener only on the root layout
        infoOverlay.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_UP:
                    {
                        if (dismissable)
                        {
                            if (GlobalData.getInstance().getMySelf() == null || GlobalData.getInstance().getMySelf().isAnonymous()) {
                                AppUtils.trackEvent(BaseActivity.this, "anonymous become a member popup close button", "anonymous popup", null);
                            }
                            hideOverlay(true);
                        }
                        break;
                    }
                }
                return true;
            }
        });
    }

    /**
     * INVISIBLE rather than GONE keeps the button's layout space, so the overlay's other views do
     * not shift when it hides.
     */
    public void setCloseButtonVisible(boolean visible)
    {
        if (closeButton != null)
        {
            if (visible)
                closeButton.setVisibility(View.VISIBLE);
            else
                closeButton.setVisibility(View.INVISIBLE);
        }
    }

    private void enableOverlayTouchFade()
    {
        AppUtils.enableTouchFade(infoOverlayButton);
        AppUtils.enableTouchFade(infoOverlaySecondButton);
        AppUtils.enableTouchFade(facebookShareButton);
        AppUtils.enableTouchFade(takeTourButton);
    }

    /**
     * Fetches the invite link from ApiClient for ActivityKind.INVITE, then opens the Facebook
     * app-invite dialog with it when the SDK reports it can show. The preview image is set only
     * for the WHIPLR flavor and stays empty otherwise. The overlay is closed without animation
     * whether or not the dialog appeared; a fetch error calls showNetworkErrorPopup.
     */
    public void inviteFacebook()
    {
        ApiClient.buildUserIdentity().fetchStringValue(this, AppTypes.ActivityKind.INVITE, "", new ApiClient.StringCallback()
        {
            @Override
            public void onResult(String link)
            {
                String imageUrl = "";
                if (ConfigManager.getInstance().getAppFlavor() == Orientation.WHIPLR)
                    imageUrl = AppUtils.prefixWithMediaUrl("/whiplr/fb_twit_share.jpg");

                if (AppInviteDialog.canShow())
                {
                    AppInviteContent content = new AppInviteContent.Builder()
                            .setApplinkUrl(link)
                            .setPreviewImageUrl(imageUrl)
                            .build();

                    AppInviteDialog.show(BaseActivity.this, content);
                }

                hideOverlay(false);    // close popup
            }

            @Override
            public void onError(int error)
            {
                showNetworkErrorPopup();
            }
        });
    }

    /**
     * An inviteIndex of -1 takes the index from the rotating preference, so the text keys become
     * invite_text plus that index, e.g. invite_text2 and invite_text2_cta. The popup reuses the
     * info overlay, swapping its main button for the Facebook share button.
     */
    public void showFacebookInvitePopup(int inviteIndex, final View.OnClickListener extraListener)
    {
        int id = inviteIndex;

        if (id == -1)
            id = AppPreferences.getInstance().getFacebookShareState(this);

        final int fixedIndex = id;

        AppUtils.trackEvent(this, "facebook invite popup " + id, "invite facebook", null);
        AppUtils.trackScreen(this, "facebook invite popup " + id);

        String message = AppUtils.translate(this, "invite_text" + id);
        String goToText = AppUtils.translate(this, "invite_text" + id + "_cta");

        showTextOverlay(message, null, null, true, new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if (v.getId() == R.id.facebookShareButton)
                {
                    AppUtils.trackEvent(BaseActivity.this, "Facebook invite go to facebook button " + fixedIndex, "invite facebook", null);

                    inviteFacebook();

                    // Only the rotating form (-1) advances the stored index, and with modulo 4 it
                    // cycles 1, 2, 3, 1. A stored 3 gives newValue 4, which exceeds 3 and wraps to
                    // 1; a stored 0 advances to 1.
                    if (inviteIndex == -1)
                    {
                        // Change the text/cta of the pop-up at next time
                        int modulo = 4;
                        int newValue = AppPreferences.getInstance().getFacebookShareState(BaseActivity.this) + 1;
                        int i;

                        if (newValue > modulo - 1)
                            i = 1;
                        else
                            i = newValue;

                        AppPreferences.getInstance().setFacebookShareState(BaseActivity.this, i);
                    }

                    // The extra listener is called with a null view, so it must not read its
                    // argument.
                    if (extraListener != null)
                        extraListener.onClick(null);
                }
                if (v.getId() == R.id.xClose)
                {
                    AppUtils.trackEvent(BaseActivity.this, "Facebook invite close popup button " + fixedIndex, "invite facebook", null);
                    hideOverlay(true);
                }
            }
        });

        // When called on the UI thread, showTextOverlay ran its Runnable at once, so the overlay
        // is already attached and this activity-wide lookup finds the share button's text. The
        // visibility changes must follow showTextOverlay, which hides the share button on each
        // show.
        final TextView smallButtonText = (TextView) findViewById(R.id.facebookShareButtonText);

        smallButtonText.setText(goToText);
        infoOverlayButton.setVisibility(View.INVISIBLE);
        facebookShareButton.setVisibility(View.VISIBLE);
    }

    /**
     * Starts ProfilesPagerActivity with a one-member list at position 0 in single-profile mode,
     * adding imageId only when it is given. Request code 7 has no branch of its own in
     * onActivityResult, so only the competitionId and editedUsers handling there applies to its
     * result.
     */
    public void openProfile(WPRFetisher fetisher, String imageId)
    {
        // open profile with this user and chooses the specified image
        ArrayList<WPRFetisher> users = new ArrayList<>();
        users.add(fetisher);
        Intent intent = new Intent(this, ProfilesPagerActivity.class);
        intent.putParcelableArrayListExtra("fetishers", users);
        intent.putExtra("position", 0);
        intent.putExtra("isSingleProfile", true);

        if (imageId != null)
            intent.putExtra("imageId", imageId);

        startActivityForResult(intent, 7);
    }

    /**
     * A member blocked either way is refused (true) with an overlay saying so on this screen (the
     * main one for a deep link, the one holding the chat for a link in it); a deep link and a link
     * in a chat (ChatFragment.openLink) open such a member's profile only through here.
     */
    public boolean refuseBlocked(String userId) {
        // The member counts as blocked when isBlockedEitherWay or isBlockedByMe holds. Otherwise
        // nothing is shown and false comes back, letting the caller open the profile.
        if (!GlobalData.getGlobal().getMySelf().isBlockedEitherWay(userId) && !GlobalData.getGlobal().getMySelf().isBlockedByMe(userId))
            return false;
        String errorMsg;
        // isBlockedEitherWay selects the cant_access_blocked text; a member matching only
        // isBlockedByMe gets guy_blocked_you.
        if (GlobalData.getGlobal().getMySelf().isBlockedEitherWay(userId)) {
            errorMsg = AppUtils.translate(this, "cant_access_blocked");
        } else {
            errorMsg = AppUtils.translate(this, "guy_blocked_you");
        }
        // The same listener serves the OK button and the close button, and both only hide the
        // overlay.
        showTextOverlay(errorMsg, AppUtils.translate(this, "ok57"), null, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOverlay(true);
            }
        });
        return true;
    }

    /**
     * Wraps the plain text in a SpannableString so both overlay entry points share one
     * implementation.
     */
    public void showTextOverlay(String message, String buttonText, String buttonText2, final boolean animate, final View.OnClickListener listener)
    {
        showSpannableOverlay(new SpannableString(message), buttonText, buttonText2, animate, listener);
    }

    /**
     * Returns silently while another overlay is up, so a second message is dropped rather than
     * queued. The flag, dismissability and close button are set at once on the calling thread,
     * which blocks a second call even before the view work posted to the UI thread has run.
     */
    public void showSpannableOverlay(final Spannable message, final String buttonText, final String buttonText2, final boolean animate, final View.OnClickListener listener)
    {
        if (isOverlayShowing())
            return;

        infoOverlayShowing = true;
        setOverlayDismissable(true);
        setCloseButtonVisible(true);

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // If an earlier show left the view attached, it is detached and its current
                // metrics saved before reattaching, so rootView never holds it twice.
                if (infoOverlay.getParent() != null)
                {
                    ((RelativeLayout) infoOverlay.getParent()).removeView(infoOverlay);
                    saveOverlayTextMetrics();
                }

                // Added last to rootView, the overlay fills it and covers the screen's content;
                // bringToFront below keeps it above views added later.
                rootView.addView(infoOverlay);
                infoOverlay.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                infoOverlay.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

                // The Facebook and tour buttons start hidden on every show; callers that need them
                // make them visible after this call returns.
                facebookShareButton.setVisibility(View.GONE);
                takeTourButton.setVisibility(View.GONE);

                // The hidden dummy input inside the overlay gives hideKeyboard a view to close the
                // soft keyboard through.
                AppUtils.hideKeyboard(dummyKeyboardInput);

                // One listener serves all five buttons, so it must tell them apart by view id.
                setOverlayButtonListeners(listener);

                // Texts are set only when the overlay is not already visible. This holds after any
                // hide, since hideOverlay sets it to GONE.
                if (infoOverlay.getVisibility() != View.VISIBLE)
                {
                    infoOverlayText.setText(message);

                    // A null button text hides that button, so an overlay may have zero, one or
                    // two buttons.
                    if (buttonText == null)
                        infoOverlayButton.setVisibility(View.GONE);
                    else
                    {
                        infoOverlayButton.setVisibility(View.VISIBLE);
                        infoOverlayButton.setText(buttonText);
                    }

                    if (buttonText2 == null)
                        infoOverlaySecondButton.setVisibility(View.GONE);
                    else
                    {
                        infoOverlaySecondButton.setVisibility(View.VISIBLE);
                        infoOverlaySecondButton.setText(buttonText2);
                        // With two buttons shown, their widths are evened out once layout has
                        // measured them.
                        alignOverlayButtons();
                    }

                    infoOverlay.setVisibility(View.VISIBLE);
                    infoOverlay.bringToFront();
                    // With animate set, the overlay fades in over 300 ms; without it, it simply
                    // appears.
                    if (animate)
                    {
                        infoOverlay.setVisibility(View.VISIBLE);
                        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1f);
                        alpha.setDuration(300);
                        infoOverlay.startAnimation(alpha);
                    }
                }
            }
        });
    }

    /**
     * Posted so it runs after layout, when the widths are known. The narrower button gets half the
     * difference added to each side: widths 200 and 120 give dx = 40, so the 120 button gains 40
     * left and 40 right and ends at 200. Equal widths change nothing.
     */
    private void alignOverlayButtons()
    {
        infoOverlayButton.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (AppUtils.getViewWidth(infoOverlayButton) > AppUtils.getViewWidth(infoOverlaySecondButton))
                {
                    int dx = AppUtils.getViewWidth(infoOverlayButton) - AppUtils.getViewWidth(infoOverlaySecondButton);
                    dx /= 2;
                    infoOverlaySecondButton.setPadding(infoOverlaySecondButton.getPaddingLeft() + dx,
                            infoOverlaySecondButton.getPaddingTop(),
                            infoOverlaySecondButton.getPaddingRight() + dx,
                            infoOverlaySecondButton.getPaddingBottom());
                }
                else if (AppUtils.getViewWidth(infoOverlayButton) < AppUtils.getViewWidth(infoOverlaySecondButton))
                {
                    int dx = AppUtils.getViewWidth(infoOverlaySecondButton) - AppUtils.getViewWidth(infoOverlayButton);
                    dx /= 2;
                    infoOverlayButton.setPadding(infoOverlayButton.getPaddingLeft() + dx,
                            infoOverlayButton.getPaddingTop(),
                            infoOverlayButton.getPaddingRight() + dx,
                            infoOverlayButton.getPaddingBottom());
                }
            }
        });
    }

    /**
     * Does nothing unless an overlay is showing. Both paths hide the view, restore the saved text
     * sizes and paddings, remove it from rootView and clear the flag. The animated path does so
     * only after a 300 ms fade, so new overlays are refused until the fade ends.
     */
    public void hideOverlay(final boolean animate)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (isOverlayShowing())
                {
                    if (!animate)
                    {
                        infoOverlay.setVisibility(View.GONE);
                        restoreOverlayTextMetrics();
                        rootView.removeView(infoOverlay);
                        infoOverlayShowing = false;
                    }
                    else
                    {
                        AlphaAnimation alpha = new AlphaAnimation(1, 0);
                        alpha.setDuration(300);
                        alpha.setAnimationListener(new Animation.AnimationListener()
                        {
                            @Override
                            public void onAnimationStart(Animation animation)
                            {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation)
                            {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation)
                            {
                                infoOverlay.setVisibility(View.GONE);
                                restoreOverlayTextMetrics();
                                alpha.setAnimationListener(null);
                                rootView.removeView(infoOverlay);
                                infoOverlayShowing = false;
                            }
                        });
                        infoOverlay.startAnimation(alpha);
                    }

                    // Clear the button tags
                    infoOverlayButton.setTag(null);
                    infoOverlaySecondButton.setTag(null);
                }
            }
        });
    }

    private void setOverlayButtonListeners(OnClickListener listener)
    {
        infoOverlayButton.setOnClickListener(listener);
        infoOverlaySecondButton.setOnClickListener(listener);
        closeButton.setOnClickListener(listener);
        facebookShareButton.setOnClickListener(listener);
        takeTourButton.setOnClickListener(listener);
    }

    /**
     * A zero argument leaves that size unchanged. TextView.setTextSize(float) takes scaled pixels
     * (sp), while restoreOverlayTextMetrics later sets raw pixels, so any sizes set here last only
     * until the next hide.
     */
    public void setOverlayTextSizes(float titleTextSize, float buttonTextSize, float secondButtonTextSize)
    {
        if (titleTextSize != 0)
            infoOverlayText.setTextSize(titleTextSize);

        if (buttonTextSize != 0)
            infoOverlayButton.setTextSize(buttonTextSize);

        if (secondButtonTextSize != 0)
            infoOverlaySecondButton.setTextSize(secondButtonTextSize);
    }

    /**
     * Takes density-independent pixels and converts them to pixels. Only the left and right
     * paddings change, and both buttons get the same values.
     */
    public void setOverlayButtonPadding(int leftDips, int rightDips)
    {
        int leftPixels = AppUtils.dpToPx(leftDips, this);
        int rightPixels = AppUtils.dpToPx(rightDips, this);
        infoOverlayButton.setPadding(leftPixels, infoOverlayButton.getPaddingTop(), rightPixels, infoOverlayButton.getPaddingBottom());
        infoOverlayButton.requestLayout();
        infoOverlaySecondButton.setPadding(leftPixels, infoOverlaySecondButton.getPaddingTop(), rightPixels, infoOverlaySecondButton.getPaddingBottom());
        infoOverlaySecondButton.requestLayout();
    }


    public boolean isOverlayShowing()
    {
        return infoOverlayShowing;
    }

    /**
     * Returns early when a HardLimitFragment is already added, since addFragment tags fragments by
     * class name. On the first hard limit a FREE user reaches, a preference records it and a
     * FIRST_DEKADOM link message is sent with the system user as correspondent, which
     * sendChatMessage posts without storing it locally. The fragment then fades in with the status
     * id as its type argument.
     */
    public void showDekadomPopup(int dekadomStatusId)
    {
        if (getSupportFragmentManager().findFragmentByTag(HardLimitFragment.class.getName()) != null)
            return;

        AppUtils.trackScreen(this, "Dekadom popup");

        if (!AppPreferences.getInstance().wasHardLimitDisplayed(this) && GlobalData.getGlobal().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.FREE)
        {
            AppPreferences.getInstance().setHardLimitDisplayed(this, true);
            String messageText = AppUtils.translate(this, "first_hard_limit");
            MessageLink link = new MessageLink(messageText, LinkType.FIRST_DEKADOM, "", null);
            ChatMessage msg = new ChatMessage(MessageType.LINK, Calendar.getInstance(), null, MessageOwner.MINE, UUID.randomUUID().toString(), ConfigManager.getInstance().getConfig().getSystemUserId(), GlobalData.getGlobal().getMySelf().getUserId());
            msg.setLink(link);
            sendChatMessage(msg, null);
        }

        Fragment f = new HardLimitFragment();
        Bundle b = new Bundle();
        b.putInt("type", dekadomStatusId);
        f.setArguments(b);
        addFragment(f, R.anim.alpha_anim_in);
    }

    /**
     * TextView.getTextSize returns pixels, hence the pixel unit used on restore. The paddings are
     * read from the first button only.
     */
    private void saveOverlayTextMetrics()
    {
        savedTitleTextSize = infoOverlayText.getTextSize();
        savedButtonTextSize = infoOverlayButton.getTextSize();
        savedSecondButtonTextSize = infoOverlaySecondButton.getTextSize();

        savedButtonPaddingLeft = infoOverlayButton.getPaddingLeft();
        savedButtonPaddingRight = infoOverlayButton.getPaddingRight();
    }

    /**
     * Paddings go through setOverlayButtonPadding, which expects dips, so the saved pixels are
     * converted back first: at density 2 a 30 px padding becomes 15 dp and then 30 px again. Both
     * buttons get the first button's saved padding, and the second button returns to full opacity.
     */
    private void restoreOverlayTextMetrics()
    {
        infoOverlayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, savedTitleTextSize);
        infoOverlayButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, savedButtonTextSize);
        infoOverlaySecondButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, savedSecondButtonTextSize);

        setOverlayButtonPadding(AppUtils.pxToDp(savedButtonPaddingLeft, this), AppUtils.pxToDp(savedButtonPaddingRight, this));
        AppUtils.setAlphaCompat(infoOverlaySecondButton, 1);
        AppUtils.setAlphaCompat(infoOverlaySecondButton, 1);
    }

    /**
     * The sign-up button starts SignUpActivity. The tour button opens WhiplrPlusYouActivity as
     * tour type 3 with request code 5, whose signupWrapper reply later opens sign-up from
     * onActivityResult. Every button, close included, ends by hiding the overlay, each after
     * logging its analytics event.
     */
    public void showAnonymousPopup()
    {

        showTextOverlay(AppUtils.translate(this, "anon_popup"),
                AppUtils.translate(this, "anon_popup_btn"),
                null,
                true,
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (v.getId() == R.id.info_overlay_button)
                        {
                            AppUtils.trackEvent(BaseActivity.this, "anonymous become a member popup signup button", "anonymous popup", null);
                            startActivity(new Intent(BaseActivity.this, SignUpActivity.class));
                        }
                        else if (v.getId() == R.id.popup_take_the_tour)
                        {
                            AppUtils.trackEvent(BaseActivity.this, "anonymous become a member popup take the tour button", "anonymous popup", null);
                            Intent intent = new Intent(BaseActivity.this, WhiplrPlusYouActivity.class);
                            intent.putExtra("tourType", 3);
                            intent.putExtra("showCloseButton", true);
                            startActivityForResult(intent, 5);
                        }
                        else if (v.getId() == R.id.xClose)
                        {
                            AppUtils.trackEvent(BaseActivity.this, "anonymous become a member popup close button", "anonymous popup", null);
                        }
                        hideOverlay(true);
                    }
                });

        // Must come after showTextOverlay, which hides the tour button on each show.
        takeTourButton.setVisibility(View.VISIBLE);
        AppUtils.trackEvent(this, "anonymous become a member popup", "anonymous popup", null);
        AppUtils.trackScreen(this, "anonymous become a member popup");
    }

    /**
     * Builds a layer from the event's text, which must be JSON of the form {header, footer,
     * elems:[{header, text}]} where each string is a translation key. The header's <$version$>
     * token is replaced by the app's version name, and each elems entry adds a row with a 13 dp
     * top margin. A missing key or malformed JSON throws JSONException, which is only printed.
     */
    public void showWhatsNew(Event event)
    {
        // The flag keeps repeated calls to a single layer; hideWhatsNewOverlay clears it.
        if (whatsNewShowing)
            return;

        try
        {
            whatsNewShowing = true;

            RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.template_whats_new, null);
            TextView whatsNewHeader = (TextView) rl.findViewById(R.id.whatsNewHeader);
            TextView whatsNewFooter = (TextView) rl.findViewById(R.id.whatsNewFooter);
            LinearLayout extraFeaturesContainer = (LinearLayout) rl.findViewById(R.id.extraFeaturesContainerWhatsNew);
            RelativeLayout popupWrapper = (RelativeLayout) rl.findViewById(R.id.popupWrapperWhatsNew);

            AppUtils.applyTypeface(this, whatsNewHeader, R.raw.lato_bold);
            AppUtils.applyTypeface(this, whatsNewHeader, R.raw.lato_bold);

            JSONObject text = new JSONObject(event.getText());
            whatsNewHeader.setText(AppUtils.translate(this, text.getString("header")).replace("<$version$>", AppUtils.getVersionName(this)));

            whatsNewFooter.setText(AppUtils.translate(this, text.getString("footer")));

            JSONArray elems = text.getJSONArray("elems");

            for (int i = 0; i < elems.length(); i++)
            {
                JSONObject obj = elems.getJSONObject(i);
                String feature = obj.getString("header");
                String detail = obj.getString("text");

                LinearLayout extraFeatureRow = (LinearLayout) getLayoutInflater().inflate(R.layout.whats_new_row, null);

                TextView headerView = (TextView) extraFeatureRow.findViewById(R.id.headerView);
                TextView textView = (TextView) extraFeatureRow.findViewById(R.id.textView);

                AppUtils.applyTypeface(this, headerView, R.raw.lato_regular);
                AppUtils.applyTypeface(this, textView, R.raw.lato_regular);

                headerView.setText(AppUtils.translate(this, feature));
                textView.setText(AppUtils.translate(this, detail));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = AppUtils.dpToPx(13, this);

                extraFeaturesContainer.addView(extraFeatureRow, params);
            }

            rootView.addView(rl);
            rl.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            rl.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            AlphaAnimation anim = new AlphaAnimation(0, 1);
            anim.setDuration(300);
            rl.startAnimation(anim);

            // Touches inside the popup box are consumed, so they never reach the outer layer's
            // dismiss listener.
            popupWrapper.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return true;
                }
            });

            // A release anywhere outside the box fades the layer out. Returning true keeps the
            // touches from reaching the screen underneath.
            rl.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_UP:
                            hideWhatsNewOverlay(true);
                            break;
                    }
                    return true;
                }
            });
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the layer by R.id.anonRoot inside rootView. When animated, the flag clears only
     * after the 300 ms fade, so dismissTopOverlay keeps routing back presses here until then.
     */
    public void hideAnonymousOverlay(final boolean animate)
    {
        if (anonOverlayShowing)
        {
            final RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.anonRoot);
            if (animate)
            {
                AlphaAnimation anim = new AlphaAnimation(1, 0);
                anim.setDuration(300);
                anim.setAnimationListener(new AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        rootView.removeView(rl);
                        anonOverlayShowing = false;
                    }
                });
                rl.startAnimation(anim);
            }
            else
            {
                rootView.removeView(rl);
                anonOverlayShowing = false;
            }
        }
    }

    /**
     * Same pattern as the anonymous layer, keyed by R.id.whatsNewRoot; whatsNewShowing stays true
     * until the layer has actually been removed.
     */
    public void hideWhatsNewOverlay(final boolean animate)
    {
        if (whatsNewShowing)
        {
            final RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.whatsNewRoot);
            if (animate)
            {
                AlphaAnimation anim = new AlphaAnimation(1, 0);
                anim.setDuration(300);
                anim.setAnimationListener(new AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        rootView.removeView(rl);
                        whatsNewShowing = false;
                    }
                });
                rl.startAnimation(anim);
            }
            else
            {
                rootView.removeView(rl);
                whatsNewShowing = false;
            }
        }
    }

    /**
     * Only the container is used: a null one falls back to rootView, and the result is always
     * false. The tag, target and mode are not read here.
     */
    public boolean setPopupContainer(String unprocessedTag, PopupTarget target, int mode, ViewGroup newContainer)
    {
        if (newContainer != null)
            popupContainer = newContainer;
        else
            popupContainer = rootView;

        return false;
    }

    /**
     * Always answers false in this class.
     */
    public boolean isTagHandled(String unprocessedTag)
    {
        return false;
    }

    /**
     * Covers the whole window with a view on the decor view that consumes every touch, blocking
     * all input to the screen. The tag lookup means repeated calls add it only once.
     */
    public void addTouchInterceptor()
    {
        ViewGroup contentView = (ViewGroup) getWindow().getDecorView();

        View interceptor = contentView.findViewWithTag(touchInterceptorTag);

        if (interceptor == null)
        {
            interceptor = new View(this);
            interceptor.setTag(touchInterceptorTag);
            interceptor.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return true;
                }
            });

            contentView.addView(interceptor, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * With connectivity the general_net_err text is shown, without it went_wrong. The single OK
     * button hides the overlay.
     */
    public void showNetworkErrorPopup()
    {
        boolean hasConnectivity = ReachabilityMonitor.getInstance().hasConnectivity();
        String message = AppUtils.translate(this, hasConnectivity ? "general_net_err" : "went_wrong");
        showTextOverlay(message, AppUtils.translate(this, "ok"), null, true, new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideOverlay(true);
            }
        });
    }

    /**
     * Inflates the terms layout straight into root_view and slides it up from one full height
     * below its place over 500 ms; fill-after keeps it at the end position. The HTML is fetched
     * afterwards and loaded with the assets folder as base URL, so relative references resolve to
     * bundled files. A fetch failure shows the network error popup.
     */
    public void showTermsAndConditions()
    {
        termsShowing = true;

        final RelativeLayout rl = (RelativeLayout) findViewById(R.id.root_view);
        getLayoutInflater().inflate(R.layout.terms_and_conditions, rl);

        final RelativeLayout termsRoot = (RelativeLayout) rl.findViewById(R.id.termsRoot);
        final TextView title = (TextView) termsRoot.findViewById(R.id.termsTitle);
        // This local close button belongs to the terms layout and shadows the overlay's
        // closeButton field.
        final TextView closeButton = (TextView) termsRoot.findViewById(R.id.termsClose);
        final WebView content = (WebView) termsRoot.findViewById(R.id.termsContent);

        // Set texts
        title.setText(AppUtils.translate(this, "terms_conds"));
        closeButton.setText(AppUtils.translate(this, "close2"));

        // Slide the terms in from the bottom
        TranslateAnimation trAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 1f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f);
        trAnim.setDuration(500);
        trAnim.setFillAfter(true);

        content.setBackgroundColor(getResources().getColor(R.color.transparent));
        content.setVerticalScrollBarEnabled(false);
        content.setHorizontalScrollBarEnabled(false);

        trAnim.setAnimationListener(new AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                termsRoot.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {

            }
        });

        termsRoot.startAnimation(trAnim);

        AppUtils.enableTouchFade(closeButton);
        closeButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideTermsAndConditions();
            }
        });

        // Fetch HTML terms
        ApiClient.buildUserIdentity().fetchTermsAndConditions(this, new ApiClient.TaskStringCallback()
        {
            @Override
            public void onResult(String value)
            {
                StringBuilder builder = new StringBuilder(value);

                content.loadDataWithBaseURL("file:///android_asset/", builder.toString(), "text/html", "utf-8", null);
            }
        }, new ApiClient.TaskCallback()
        {
            @Override
            public void onError(int errorCode)
            {
                BaseActivity.this.showNetworkErrorPopup();
            }
        });
    }

    /**
     * Slides the terms down by their own height over 700 ms, removes them at the end and only then
     * clears termsShowing. Without a termsRoot in the layout nothing happens and the flag stays as
     * it is.
     */
    public void hideTermsAndConditions()
    {
        final RelativeLayout rl = (RelativeLayout) findViewById(R.id.root_view);
        final RelativeLayout termsRoot = (RelativeLayout) rl.findViewById(R.id.termsRoot);

        if (termsRoot != null)
        {
            // Slide the terms out to the bottom
            TranslateAnimation trAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 1f);
            trAnim.setDuration(700);
            trAnim.setFillAfter(true);

            trAnim.setAnimationListener(new AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    termsRoot.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    rl.removeView(termsRoot);
                    termsShowing = false;
                }
            });

            termsRoot.startAnimation(trAnim);
        }
    }

    /**
     * Inflates the blocked layout into root_view in one of two forms. For a blocked email, the
     * new-email button shows, contact-us is dimmed to half opacity and the close wrapper hides,
     * and touching outside does nothing. For a blocked user, the first button is hidden,
     * contact-us gets a 30 dp top margin, and touching outside dismisses. Contact-us opens
     * ContactUsActivity with the matching MenuItem code.
     */
    public void showBlockedEmailScreen(boolean isBlockedEmail)
    {
        final RelativeLayout rl = (RelativeLayout) findViewById(R.id.root_view);
        getLayoutInflater().inflate(R.layout.blocked_email_layout, rl);
        blockedEmailRoot = (RelativeLayout) rl.findViewById(R.id.blockedEmail_root);
        TextView texView = (TextView) rl.findViewById(R.id.blockedEmailText);
        TextView buttonView = (TextView) rl.findViewById(R.id.blockedEmailButton1);
        TextView buttonView2 = (TextView) rl.findViewById(R.id.blockedEmailButton2);
        View touchView = rl.findViewById(R.id.blockedEmailTouchInterceptor);
        int screenId = isBlockedEmail ? MenuItem.EMAIL_BLOCKED.getCode() : MenuItem.USER_BLOCKED.getCode();
        String bodyText;
        if (isBlockedEmail)
        {
            bodyText = AppUtils.translate(this, "email_blocked");
            buttonView.setVisibility(View.VISIBLE);
            AppUtils.setAlphaCompat(buttonView2, 0.5f);
            rl.findViewById(R.id.blockedEmailxCloseWrap).setVisibility(View.GONE);
        }
        else
        {
            bodyText = AppUtils.translate(this, "user_blocked");
            buttonView.clearAnimation();
            buttonView.setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams) buttonView2.getLayoutParams()).topMargin = AppUtils.dpToPx(30, this);
        }

        // The <$ and $> markers delimit the highlighted part. For "Call <$us$> now", start is 5
        // and end is 9 - 2 = 7; after the markers are removed, "Call us now" has span 5 to 7
        // covering "us". The minus 2 accounts for the two marker characters removed before the
        // end.
        int startIndex = bodyText.indexOf("<$");
        int endIndex = bodyText.indexOf("$>") - 2;
        bodyText = bodyText.replace("<$", "").replace("$>", "");
        Spannable span = new SpannableString(bodyText);
        // A text without markers gives negative indexes, so setSpan throws; the catch swallows
        // this and the text shows without color.
        try
        {
            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.medium_body)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        catch (Exception e)
        {
        }
        texView.setText(span);
        buttonView.setText(AppUtils.translate(this, "enter_new_email"));
        buttonView2.setText(AppUtils.translate(this, "contact_us_big"));
        AppUtils.applyTypeface(this, texView, R.raw.lato_regular);
        AppUtils.applyTypeface(this, buttonView, R.raw.lato_regular);
        AppUtils.applyTypeface(this, buttonView2, R.raw.lato_regular);
        AppUtils.enableTouchFade(buttonView);
        AppUtils.enableTouchFade(buttonView2);

        blockedEmailRoot.setVisibility(View.VISIBLE);
        // Only ACTION_DOWN is consumed; the later events of the same gesture return false.
        touchView.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    if (!isBlockedEmail)
                    {
                        hideBlockedEmailScreen();
                    }
                    return true;
                }
                return false;
            }
        });
        buttonView2.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(BaseActivity.this, ContactUsActivity.class);
                intent.putExtra("contactUsScreen", screenId);
                startActivity(intent);
            }
        });
        // NewEmailActivity shares request code 3 with the upload screen, so its OK result goes to
        // pendingResultCallback when one is stored.
        buttonView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(BaseActivity.this, NewEmailActivity.class);
                startActivityForResult(intent, 3);
            }
        });
    }


    /**
     * Shows the same highlighted blocked-user text as the full screen, but inside the info overlay
     * with a single contact-us button that opens ContactUsActivity for the USER_BLOCKED screen.
     */
    public void showUserBlockedPopup()
    {
        String bodyText = AppUtils.translate(this, "user_blocked");
        int startIndex = bodyText.indexOf("<$");
        int endIndex = bodyText.indexOf("$>") - 2;
        bodyText = bodyText.replace("<$", "").replace("$>", "");
        Spannable span = new SpannableString(bodyText);
        try
        {
            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.medium_body)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        catch (Exception e)
        {
        }
        final int finalScreenId = MenuItem.USER_BLOCKED.getCode();
        showSpannableOverlay(span,
                AppUtils.translate(this, "contact_us_big"),
                null,
                true,
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (v.getId() == R.id.info_overlay_button)
                        {
                            Intent intent = new Intent(BaseActivity.this, ContactUsActivity.class);
                            intent.putExtra("contactUsScreen", finalScreenId);
                            startActivity(intent);
                        }
                        hideOverlay(true);
                    }
                });
    }

    /**
     * Looks the layer up again rather than trusting the field, fades it out over 300 ms and
     * removes it; without the layer nothing happens.
     */
    public void hideBlockedEmailScreen()
    {
        final RelativeLayout rl = (RelativeLayout) findViewById(R.id.root_view);
        blockedEmailRoot = (RelativeLayout) rl.findViewById(R.id.blockedEmail_root);

        if (blockedEmailRoot != null)
        {
            AlphaAnimation trAnim = new AlphaAnimation(1, 0f);
            trAnim.setDuration(300);

            trAnim.setAnimationListener(new AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    rl.removeView(blockedEmailRoot);
                }
            });

            blockedEmailRoot.startAnimation(trAnim);
        }
    }

    public boolean isTermsShowing()
    {
        return termsShowing;
    }

    /**
     * After the connection is unbound and nulled, chat signals sent while paused are dropped by
     * the null checks in the senders. The loading flag set false here is what the service handler
     * reads to discard incoming messages.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        if (pubnubConnection != null)
        {
            pubnubConnection.unbind();
            pubnubConnection = null;
        }

        GlobalData.getInstance().setLoading(false);
    }

    /**
     * currentActivity is set before super.onResume. GlobalData's loading flag marks that a screen
     * is resumed. Anonymous users never get a service connection, so their chat signals are
     * dropped.
     */
    @Override
    protected void onResume()
    {
        currentActivity = this;
        super.onResume();


        GlobalData.getInstance().setLoading(true);

        if (GlobalData.getInstance().getMySelf() != null && !GlobalData.getInstance().getMySelf().isAnonymous())
        {
            startPubnubService();
        }
    }

    public boolean isModalShowing()
    {
        return modalShowing;
    }

    /**
     * Counts only the info overlay and the modal flag, not the what's-new, terms or anonymous
     * layers.
     */
    public boolean isAnyPopupShowing()
    {
        return infoOverlayShowing || modalShowing;
    }

    /**
     * Removes the listener set by setOverlayDismissable, so touches on the overlay's empty area
     * are no longer consumed and may reach the views behind it.
     */
    public void clearOverlayTouchListener()
    {
        infoOverlay.setOnTouchListener(null);
    }


    public boolean isAnonOverlayShowing()
    {
        return anonOverlayShowing;
    }

    public boolean isWhatsNewShowing()
    {
        return whatsNewShowing;
    }

    /**
     * The yes button sends the user to the home screen through a MAIN/HOME intent instead of
     * finishing the activity, so this task stays as it is. Any other button only hides the popup.
     */
    public void showExitPopup()
    {
        showTextOverlay(AppUtils.translate(this, "exit_pop"),
                AppUtils.translate(this, "exit_app_yes"),
                AppUtils.translate(this, "exit_app_no"),
                true,
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (v.getId() == R.id.info_overlay_button)
                        {
                            // leave the app
                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                            startMain.addCategory(Intent.CATEGORY_HOME);
                            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(startMain);
                            hideOverlay(true);
                        }
                        else
                        {
                            hideOverlay(true);
                        }
                    }
                });
    }

    /**
     * Hides the popup currently shown <br>
     *
     * @return true if a popup was hidden
     */
    public boolean dismissTopOverlay(boolean animate)
    {
        // Layers are checked in a fixed order and only the first one found is closed per call:
        // info overlay, modal, action sheet, anonymous layer, what's-new, terms, hard-limit
        // fragment, a sending chat popup (its spark stopped first), a visible chat popup, and
        // finally the profile fragment.
        if (isOverlayShowing())
        {
            hideOverlay(animate);
            return true;
        }
        else if (isModalShowing())
        {
            // A modal cannot be dismissed from here; returning true only stops further back
            // handling.
            return true;
        }
        else
        {
            // Dismiss an open action sheet
            if (findViewById(R.id.root_view) != null)
            {
                // The action sheet is found by its class-name tag anywhere under root_view.
                ActionSheet sheet = (ActionSheet) findViewById(R.id.root_view).findViewWithTag(ActionSheet.class.getName());

                if (sheet != null)
                {
                    sheet.dismiss();
                    return true;
                }
            }

            if (isAnonOverlayShowing())
            {
                hideAnonymousOverlay(animate);
                return true;
            }
            else if (isWhatsNewShowing())
            {
                hideWhatsNewOverlay(animate);
                return true;
            }
            else if (isTermsShowing())
            {
                hideTermsAndConditions();
                return true;
            }
            else if (removeFragmentIfPresent(HardLimitFragment.class, R.anim.alpha_anim_out))
            {
                return true;
            }
            else if (chatPopupView != null && chatPopupView.isSending())
            {
                chatPopupView.stopSpark();
                chatPopupView.hide();
                return true;
            }
            else if (chatPopupView != null && chatPopupView.getVisibility() == View.VISIBLE)
            {
                chatPopupView.hide();
                return true;
            }
            else if (removeFragmentIfPresent(FavouriteMatchFragment.class, R.anim.slide_out_to_bottom))
            {
                return true;
            }
        }

        return false;
    }

    public boolean isDebugLogging()
    {
        return AppPreferences.getInstance().isDebug(this);
    }

    /**
     * Writes the global singletons into the bundle so onCreate can put them back after the process
     * was killed. Before that, the busy flag is cleared and the raw config is written to the cache
     * file. super is called last, after every key is in place.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        if (isDebugLogging())
            Log.d(getClass().getName(), "Saving instance state");

        GlobalData.getGlobal().setBusy(false);

        saveAppModelCache();

        // Save fetishers list
        outState.putParcelableArrayList("fetishers", GlobalData.getGlobal().getFetisherList());
        // Save surveys
        outState.putParcelableArrayList("surveys", GlobalData.getGlobal().getSurveys());
        // Save gifts
        if (GiftsManager.getInstance().getGifts() != null)
            outState.putParcelableArrayList("eliteInfoElements", GiftsManager.getInstance().getGifts());
        // Save notifications
        outState.putParcelableArrayList("notifications", NotificationManager2.getInstance().getNotifications());
        if (ConfigManager.getInstance().getAppFlavor() == Orientation.WHIPLR && GlobalData.getInstance().getEliteTypes() != null)
        {
            outState.putParcelableArrayList("eliteTypes", GlobalData.getGlobal().getEliteTypes());
        }
        // Save the fetisher in an active chat
        if (GlobalData.getGlobal().getCurrentFetisher() != null)
            outState.putParcelable("chattedUser", GlobalData.getGlobal().getCurrentFetisher());
        // Save the photos config
        if (GlobalData.getGlobal().getPhotosConfig() != null)
            outState.putParcelable("photosConfigFile", GlobalData.getGlobal().getPhotosConfig());
        // The pending pick or capture context is saved too, so a result arriving after recreation
        // still finds its event, competition and flags.
        if (photoUri != null)
            outState.putString("mMakePhotoUri", photoUri.toString());
        if (pendingEvent != null)
            outState.putParcelable("event", pendingEvent);
        if (pendingCompetition != null)
            outState.putParcelable("competition", pendingCompetition);
        outState.putBoolean("isSignUpPic", pendingSignUpPic);
        outState.putBoolean("isProfileImage", isProfileImage);
        outState.putBoolean("fromCompetitionPage", fromCompetitionPage);
        super.onSaveInstanceState(outState);
    }

    /**
     * MyApplication.inBackground marks a return from background. The location ping runs only for a
     * logged-in user with a MySelf, and any exception in it is swallowed. The flag is reset either
     * way, so the ping happens once per return.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Report that the user has moved to foreground
        if (MyApplication.inBackground)
        {
            if (isDebugLogging())
                Log.d(getClass().getName(), "Foreground");

            try
            {
                if (GlobalData.getGlobal().getMySelf() != null && AppPreferences.getInstance().isLoggedIn(this))
                {
                    ApiClient.buildUserIdentity().pingLocation(this, GlobalData.getGlobal().getMySelf().getUserId(), ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getLocation(), false);
                }
            }
            catch (Exception e)
            {
                if (isDebugLogging())
                    e.printStackTrace();
            }

            MyApplication.inBackground = false;
        }
    }

    /**
     * Collects the permissions not yet granted; with none missing, onGranted runs at once. Without
     * a rationale, the system dialog is requested directly with request code 0. With one, the
     * translated rationale shows first, with cancel as the first button and ok as the second. Only
     * ok leads to the system request, cancel calls onDenied, and the close button merely hides the
     * overlay.
     */
    public void requestPermissionsWithRationale(String[] permissions, final String rationale, final PermissionCallback callback)
    {
        final ArrayList<String> missing = new ArrayList<>();

        for (int i = 0; i < permissions.length; i++)
        {
            int hasPermission = ContextCompat.checkSelfPermission(this, permissions[i]);
            if (hasPermission != PackageManager.PERMISSION_GRANTED)
            {
                missing.add(permissions[i]);
            }
        }

        if (missing.size() > 0)
        {
            if (rationale == null)
            {
                permissionCallback = callback;
                ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), 0);
            }
            else
            {
                showTextOverlay(AppUtils.translate(this, rationale), AppUtils.translate(this, "cancel"), AppUtils.translate(this, "ok"), true, new OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        hideOverlay(true);

                        if (view.getId() == R.id.info_overlay_second_button)
                        {
                            permissionCallback = callback;
                            ActivityCompat.requestPermissions(BaseActivity.this, missing.toArray(new String[missing.size()]), 0);
                        }
                        else if (view.getId() == R.id.info_overlay_button)
                            callback.onDenied();
                    }
                });
                // Must follow showTextOverlay, which turns dismissal back on. This keeps a tap
                // outside from closing the rationale without an answer.
                setOverlayDismissable(false);
            }
        }
        else
            callback.onGranted();

    }

    /**
     * Creates the connection once per resume (onPause nulls it) and binds it if it is not bound
     * yet. The Handler is built on the calling thread, the UI thread in onResume, so incoming
     * messages are handled there.
     */
    protected void startPubnubService()
    {
        synchronized (this)
        {
            if (pubnubConnection == null)
            {

                pubnubConnection = new PubnubServiceConnection(this, PubnubService.class, new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        // what 0 carries a ChatMessage in obj, what 1 reports a parse failure, and
                        // 9991 is answered below; any other code goes to Handler's default.
                        switch (msg.what)
                        {
                            // New chat message
                            case 0:
                            {
                                ChatMessage message = (ChatMessage) msg.obj;
                                // A message that arrives while no screen is resumed (loading
                                // false) is dropped after releasing the GlobalData mutex. Each
                                // early exit below releases the mutex as well.
                                if (!GlobalData.getGlobal().isLoading())
                                {
                                    GlobalData.getGlobal().releaseMutex();
                                    break;
                                }

                                // A NEW_NOTIFICATION message is only shown and takes none of the
                                // call handling.
                                if (message.getType() == MessageType.NEW_NOTIFICATION)
                                {
                                    showChatMessage(message);
                                    break;
                                }

                                showChatMessage(message);

                                // Calls and tones take the checks below. Other messages have
                                // already been shown and only reach the session update at the end.
                                if (message.getType() == MessageType.VIDEO_CALL
                                        || message.getType() == MessageType.VOICE_CALL
                                        || message.getType() == MessageType.VIDEO_TONE
                                        || message.getType() == MessageType.VOICE_TONE)
                                {
                                    // if they are already in a call with that user, exit now (it could still happen, this is just a failsafe against multiple incoming calls)
                                    if (GlobalData.getInstance().getSecondaryFetisher() != null && GlobalData.getInstance().getSecondaryFetisher().getUserId().equals(message.getCorrespondentId()))
                                    {
                                        GlobalData.getGlobal().releaseMutex();
                                        break;
                                    }

                                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);

                                    // Tones are dropped when any call is running or video is
                                    // unavailable. For real calls, && binds tighter than ||, so a
                                    // BUSY reply goes out when a call with another member is
                                    // running, or whenever video is unavailable.
                                    if (message.getType() != MessageType.VIDEO_CALL && message.getType() != MessageType.VOICE_CALL)
                                    {
                                        if (GlobalData.getInstance().getSecondaryFetisher() != null || !GlobalData.getInstance().getMySelf().isVideoAvailable())
                                        {
                                            GlobalData.getGlobal().releaseMutex();
                                            break;
                                        }
                                    }
                                    else if (GlobalData.getInstance().getSecondaryFetisher() != null && !GlobalData.getInstance().getSecondaryFetisher().getUserId().equals(message.getCorrespondentId())
                                            || !GlobalData.getInstance().getMySelf().isVideoAvailable())
                                    {
                                        // we are in a call with another guy, send the busy signal
                                        ChatMessage busyMsg = new ChatMessage(MessageType.BUSY, Calendar.getInstance(), message.getCorrespondentId(), MessageOwner.MINE, UUID.randomUUID().toString(), message.getCorrespondentId(), GlobalData.getInstance().getMySelf().getUserId());
                                        if (isDebugLogging())
                                            Log.d(getClass().getName(), "Sending busy");
                                        sendChatMessage(busyMsg, null);
                                        GlobalData.getGlobal().releaseMutex();
                                        break;
                                    }

                                    // Ignore a call that belongs to the current session
                                    if (message.getMessageId().equals(GlobalData.getGlobal().getSessionName()))
                                    {
                                        GlobalData.getGlobal().releaseMutex();
                                        break;
                                    }

                                    // The call's message id becomes the session name, so a later
                                    // message with the same id is ignored by the check above.
                                    GlobalData.getInstance().setSessionName(message.getMessageId());

                                    // If MainActivity's side menu is open, the call waits until it
                                    // has closed. A one-shot listener starts the call and puts
                                    // back the activity's own menuListener, and the close itself
                                    // runs on the UI thread with the search keyboard hidden.
                                    if (BaseActivity.this instanceof MainActivity && ((MainActivity) BaseActivity.this).getResideMenu().isOpen())
                                    {
                                        // Start the call once the menu has closed
                                        ((MainActivity) BaseActivity.this).getResideMenu().setMenuListener(new SideMenu.MenuListener()
                                        {
                                            @Override
                                            public void onMenuOpened()
                                            {

                                            }

                                            @Override
                                            public void onMenuClosed()
                                            {
                                                ((MainActivity) BaseActivity.this).getResideMenu().setMenuListener(((MainActivity) BaseActivity.this).menuListener);
                                                startVideoCall(message);
                                            }

                                            @Override
                                            public void onMenuStateChanged()
                                            {

                                            }
                                        });

                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                ((MainActivity) BaseActivity.this).getResideMenu().close();
                                                AppUtils.hideKeyboard(((MainActivity) BaseActivity.this).searchEditText);
                                            }
                                        });
                                    }
                                    else
                                    {
                                        startVideoCall(message);
                                    }
                                }

                                // Any call-type message also sets the session name here, including
                                // ones that left the call branch early through a break.
                                if (message.isCallType())
                                    GlobalData.getInstance().setSessionName(message.getMessageId());

                                break;
                            }

                            // Parsing error
                            case 1:
                            {
                                Log.d(getClass().getName(), "Error parsing the message");
                                break;
                            }

                            case 9991:
                            {
                                try
                                {
                                    // A what 2 message is sent back through the same connection, unless
                                    // the screen paused (and let the connection go) before the answer came.
                                    // A RemoteException here is only logged.
                                    if (pubnubConnection != null)
                                        pubnubConnection.send(Message.obtain(null, 2));
                                }
                                catch (RemoteException e)
                                {
                                    e.printStackTrace();
                                }

                                break;
                            }

                            default:
                            {
                                super.handleMessage(msg);
                            }
                        }
                    }
                });

                // Binding is skipped when the new connection already reports itself bound.
                if (!pubnubConnection.isBound())
                    pubnubConnection.bind();
            }
        }
    }

    /**
     * Only the first grant result decides, so with several permissions requested together the
     * callback follows the first one alone. Other request codes drop the pending callback without
     * calling it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 0:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    if (permissionCallback != null)
                    {
                        // The field is cleared before the call, so a callback that requests a
                        // permission again stores its own.
                        PermissionCallback c = permissionCallback;
                        permissionCallback = null;
                        c.onGranted();
                    }
                }
                else
                {
                    if (permissionCallback != null)
                    {
                        PermissionCallback c = permissionCallback;
                        permissionCallback = null;

                        c.onDenied();
                    }
                }
                break;
            }
            default:
                permissionCallback = null;
                break;
        }
    }


    /**
     * Tags each fragment with its class name, which removeFragment, removeFragmentIfPresent,
     * isProfileFragmentShown and showDekadomPopup search by. Only the enter animation is set.
     * commitAllowingStateLoss lets this run after onSaveInstanceState without throwing.
     */
    public void addFragment(Fragment fragment, int animCode)
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(animCode, 0);
        ft.add(R.id.root_view, fragment, fragment.getClass().getName());
        ft.commitAllowingStateLoss();
    }

    /**
     * Stores the upload context in fields rather than the intent, then opens an image picker with
     * request code 1. onActivityResult passes the returned URI to startImageUpload.
     */
    public void pickImageForEvent(Event event, Competition competition, boolean isSignUpPic, boolean fromCompetitionPage, boolean isProfileImage, boolean isPrivate, ActivityResultCallback callback)
    {
        pendingEvent = event;
        pendingCompetition = competition;
        pendingSignUpPic = isSignUpPic;
        pendingResultCallback = callback;
        this.fromCompetitionPage = fromCompetitionPage;
        this.isProfileImage = isProfileImage;
        this.isPrivate = isPrivate;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 1);
    }

    /**
     * Stores the same context, but first asks for the camera permission without a rationale. On
     * grant, a random .temp file in the app's external files folder becomes the camera output and
     * request code 2 is started; if no camera app resolves, nothing starts and the context stays.
     * On denial, all stored context is cleared.
     */
    public void captureImageForEvent(Event event, Competition competition, boolean isSignUpPic, boolean fromCompetitionPage, boolean isProfileImage, boolean isPrivate, ActivityResultCallback callback)
    {
        pendingEvent = event;
        pendingCompetition = competition;
        pendingSignUpPic = isSignUpPic;
        pendingResultCallback = callback;
        this.fromCompetitionPage = fromCompetitionPage;
        this.isProfileImage = isProfileImage;
        this.isPrivate = isPrivate;

        PermissionCallback permissionCallback = new PermissionCallback()
        {
            @Override
            public void onGranted()
            {
                Intent takePictureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                if (takePictureIntent.resolveActivity(getPackageManager()) != null)
                {
                    File photoDir = getExternalFilesDir(null);
                    File photoFile = new File(photoDir, UUID.randomUUID().toString() + ".temp");
                    photoUri = Uri.fromFile(photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(takePictureIntent, 2);
                }
            }

            @Override
            public void onDenied()
            {
                pendingEvent = null;
                pendingCompetition = null;
                pendingSignUpPic = false;
                pendingResultCallback = null;
                BaseActivity.this.fromCompetitionPage = false;
                BaseActivity.this.isProfileImage = false;
                BaseActivity.this.isPrivate = false;
            }
        };

        requestPermissionsWithRationale(new String[]{Manifest.permission.CAMERA}, null, permissionCallback);
    }

    /**
     * The in-app billing helper sees the result first, and the superclass only gets it when the
     * helper does not consume it. The branches below run in both cases.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (GlobalData.getInstance().getIabHelper() == null || !GlobalData.getGlobal().getIabHelper().handleActivityResult(requestCode, resultCode, intent))
            super.onActivityResult(requestCode, resultCode, intent);

        // A picked image's URI arrives in the result intent; a result without data starts nothing.
        if (requestCode == 1 && resultCode == RESULT_OK && intent != null)
        {
            final Uri imageUri = intent.getData();
            if (imageUri != null)
            {
                startImageUpload(imageUri);
            }
        }
        else if (requestCode == 2 && resultCode == RESULT_OK)
        {
            // The camera returns no URI, so the one fixed before capture is used, possibly
            // restored from saved state.
            startImageUpload(photoUri);
        }
        else if (requestCode == 3 && resultCode == RESULT_OK)
        {
            // The callback runs once and is dropped, whether the result came from the upload
            // screen or the new-email screen.
            if (pendingResultCallback != null)
                pendingResultCallback.onResult(resultCode, intent);

            pendingResultCallback = null;
        }
        else if (requestCode == 5 && resultCode == RESULT_OK)
        {
            // Only a tour reply carrying signupWrapper opens sign-up, and it does so 800 ms later.
            if (intent.getStringExtra("signupWrapper") != null)
            {
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startActivity(new Intent(BaseActivity.this, SignUpActivity.class));
                    }
                }, 800);

            }
        }
        else if (resultCode == RESULT_OK && intent != null && intent.getExtras() != null && intent.getExtras().containsKey("competitionId"))
        {
            // Any other OK result carrying competitionId ends here. MainActivity shows
            // MainPageFragment for that competition through handleFragmentExit. Other activities
            // pass competitionId, top_pic and competitionName to their own caller and finish, so
            // the values travel back up the chain of activities until a MainActivity handles them.
            if (this instanceof MainActivity)
            {
                Bundle bndl = new Bundle();
                bndl.putString("competitionId", intent.getStringExtra("competitionId"));
                bndl.putString("top_pic", intent.getStringExtra("top_pic"));
                bndl.putString("competitionName", intent.getStringExtra("competitionName"));

                MainPageFragment mainPageFragment = new MainPageFragment();
                mainPageFragment.setArguments(bndl);
                handleFragmentExit(mainPageFragment, 2, null, false);
            }
            else
            {
                Intent i = new Intent();
                i.putExtra("competitionId", intent.getStringExtra("competitionId"));
                i.putExtra("top_pic", intent.getStringExtra("top_pic"));
                i.putExtra("competitionName", intent.getStringExtra("competitionName"));

                setResult(RESULT_OK, i);
                finish();
            }
        }

        // Edited members are appended on every OK result that carries them, with no check for
        // duplicates.
        if (resultCode == RESULT_OK && intent != null && intent.getParcelableArrayListExtra("editedUsers")!= null)
        {

            editedUsers.addAll(intent.getParcelableArrayListExtra("editedUsers"));

        }
    }

    /**
     * Builds the ImageUploadActivity intent from a random .bmp target path in external files, the
     * source URI, the profile and private flags, and a FileUploadCategory. The category is EVENT
     * with the event id when an event is pending, and otherwise PROFILE or CATEGORY with id "0".
     */
    public void startImageUpload(Uri imageUri)
    {
        String productImageDirFullPath = getExternalFilesDir(null).getAbsolutePath() + "//" + UUID.randomUUID().toString() + ".bmp";

        Intent intent = new Intent(this, ImageUploadActivity.class);
        intent.putExtra("fullImagePath", productImageDirFullPath);
        intent.putExtra("imageUri", imageUri);
        intent.putExtra("isProfileImage", isProfileImage);
        intent.putExtra("isPrivate", isPrivate);

        FileUploadCategory category = new FileUploadCategory();

        if (pendingEvent != null)
        {
            category.setType(UploadType.EVENT);
            category.setCategoryId(pendingEvent.getEventId());
            intent.putExtra("event", pendingEvent);
        }
        else
        {
            if (isProfileImage)
                category.setType(UploadType.PROFILE);
            else
                category.setType(UploadType.CATEGORY);

            category.setCategoryId("0");
        }

        // The profile flag is reset right after being copied, so a later pick defaults to a
        // non-profile upload.
        isProfileImage = false;

        // A pending competition overrides the category id with its own id, and when its category
        // number is non-zero also the type and id. For example, category 4 gives type
        // UploadType.get(4) and category id "4".
        if (pendingCompetition != null)
        {
            category.setCompetitionId(pendingCompetition.getId());
            intent.putExtra("competition", pendingCompetition);
            category.setCategoryId(pendingCompetition.getId());

            if (pendingCompetition.getCategory() != 0)
            {
                category.setType(UploadType.get(pendingCompetition.getCategory()));
                category.setCategoryId("" + pendingCompetition.getCategory());
            }
        }

        if (pendingSignUpPic)
            intent.putExtra("signupWrapper", true);

        if (fromCompetitionPage)
            intent.putExtra("fromCompetitionPage", true);

        intent.putExtra("selectedCategory", category);

        // pendingCompetition, isPrivate and pendingResultCallback are not reset here; the callback
        // has to stay until request code 3 returns.
        pendingEvent = null;
        pendingSignUpPic = false;
        fromCompetitionPage = false;
        startActivityForResult(intent, 3);
    }

    /** Tells a group I joined or left it (MEMBER_JOINED or MEMBER_LEFT). */
    public void sendMembershipLine(MessageType type, String chatId)
    {
        // Built with the GROUP chat type and an empty string field. sendChatMessage posts it to
        // the server without storing it locally or relaying it through pubnubConnection.
        String me = GlobalData.getGlobal().getMySelf().getUserId();
        sendChatMessage(new ChatMessage(type, Calendar.getInstance(), me, chatId, MessageOwner.MINE, UUID.randomUUID().toString(), "", me, ChatBoardItem.ChatType.GROUP), null);
    }

    /**
     * TYPING, BUSY and CALL_ENDED skip the server and go out only through sendPubnubMessage. Other
     * types are posted with ApiClient. Before the post, anything not addressed to the system user
     * and not a membership or group-creation event is stored in ChatCache and added to the chat
     * board, so it appears before the server answers.
     */
    public void sendChatMessage(final ChatMessage newMsg, final ChatSendCallback callback)
    {
        if (newMsg.getType() != MessageType.TYPING && newMsg.getType() != MessageType.BUSY && newMsg.getType() != MessageType.CALL_ENDED)
        {
            if (!newMsg.getCorrespondentId().equals(ConfigManager.getInstance().getConfig().getSystemUserId())
                    && newMsg.getType() != MessageType.MEMBER_JOINED
                    && newMsg.getType() != MessageType.MEMBER_LEFT
                    && newMsg.getType() != MessageType.MEMBER_REMOVED
                    && newMsg.getType() != MessageType.GROUP_CREATED)
            {
                ChatCache.getInstance().storeMessage(this, newMsg);
                GlobalData.getGlobal().getChatBoard().addMessage(BaseActivity.this, newMsg, false);
            }

            ApiClient.buildUserIdentity().postChatMessage(this, newMsg, new ApiClient.OnlineCallback()
            {
                @Override
                public void onResult(boolean fromServer)
                {
                    try
                    {
                        // After the post, every type except membership and group-creation events
                        // is also relayed through the service as what 0, but only while a
                        // connection exists.
                        if (newMsg.getType() != MessageType.MEMBER_JOINED
                                && newMsg.getType() != MessageType.MEMBER_LEFT
                                && newMsg.getType() != MessageType.MEMBER_REMOVED
                                && newMsg.getType() != MessageType.GROUP_CREATED
                                && pubnubConnection != null)
                            pubnubConnection.send(Message.obtain(null, 0, newMsg));

                        // Sync the chat board
                        if (newMsg.getChatId() != null && GlobalData.getInstance().getChatBoard().findItem(newMsg.getChatId()) == null)
                            ApiClient.buildUserIdentity().loadChatBoard(BaseActivity.this, null, null);

                        // Only content messages (text, media, position, play and deletes) count
                        // toward the sent-message analytics.
                        if (newMsg.getType() == MessageType.MESSAGE_DELETE
                                || newMsg.getType() == MessageType.PICTURE
                                || newMsg.getType() == MessageType.PLAY
                                || newMsg.getType() == MessageType.POSITION
                                || newMsg.getType() == MessageType.TEXT
                                || newMsg.getType() == MessageType.AUDIO
                                || newMsg.getType() == MessageType.VIDEO)
                        {
                            AppUtils.trackEventWithAppsFlyer(BaseActivity.this, "sentChatMessage", 1.0, null);
                            LorrinoAnalytics.getInstance().trackChatMessage(BaseActivity.this);
                        }

                        // onSuccess runs inside the try after the relay, so a RemoteException from
                        // the relay reports onFailure instead.
                        if (callback != null)
                            callback.onSuccess(fromServer);
                    }
                    catch (RemoteException e)
                    {
                        if (callback != null)
                            callback.onFailure();
                        e.printStackTrace();
                    }
                    if (AppPreferences.getInstance().isDebug(BaseActivity.this))
                        Log.d(getClass().getName(), "SendChatMessage success");
                }

                // Both ApiClient error paths report onFailure the same way and only log the error
                // in debug.
                @Override
                public void onError(int errorCode)
                {
                    if (callback != null)
                        callback.onFailure();
                    if (AppPreferences.getInstance().isDebug(BaseActivity.this))
                        Log.d(getClass().getName(), "SendChatMessage error" + new com.pelrorel.social_core_lib.enumerators.Error(errorCode));
                }
            }, new ApiClient.OnlineErrorCallback()
            {
                @Override
                public void onError(int errorCode)
                {
                    if (callback != null)
                        callback.onFailure();
                    if (AppPreferences.getInstance().isDebug(BaseActivity.this))
                        Log.d(getClass().getName(), "SendChatMessage error" + new com.pelrorel.social_core_lib.enumerators.Error(errorCode));
                }
            });
        }
        else
            sendPubnubMessage(newMsg);
    }

    /**
     * VIDEO_CALL and VIDEO_TONE get call type 1, the others 3. The caller's profile is fetched on
     * a new thread. On success the member becomes the secondary fetisher and VideoCallActivity
     * starts with the message id as conference id; either error callback releases the GlobalData
     * mutex.
     */
    protected void startVideoCall(final ChatMessage message)
    {

        // While chat is blocked, incoming calls are silently ignored, and the mutex taken for the
        // message is released here.
        if (!chatBlocked)
        {
            final int callTypeVar;
            if (message.getType() == MessageType.VIDEO_CALL || message.getType() == MessageType.VIDEO_TONE)
            {
                callTypeVar = 1;
            }
            else
            {
                callTypeVar = 3;
            }
            AppUtils.hideKeyboard(rootView);

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    ApiClient.buildUserIdentity().fetchMySelf(BaseActivity.this, message.getCorrespondentId(), new ApiClient.MySelfCallback()
                    {
                        @Override
                        public void onError(int errorCode)
                        {
                            GlobalData.getGlobal().releaseMutex();
                        }

                        @Override
                        public void onResult(WPRFetisher fetisher)
                        {
                            // Store caller in secondary fetisher
                            GlobalData.getInstance().setSecondaryFetisher(fetisher);
                            if (isDebugLogging())
                                Log.d(getClass().getName(), "Got user " + fetisher.getUserId() + " for call");

                            Intent intent = new Intent(BaseActivity.this, VideoCallActivity.class);
                            intent.putExtra("callType", callTypeVar);
                            intent.putExtra("conferenceId", message.getMessageId());
                            startActivity(intent);
                        }
                    }, new ApiClient.CountIntCallback()
                    {
                        @Override
                        public void onError(int errorCode)
                        {
                            GlobalData.getGlobal().releaseMutex();
                        }
                    });
                }
            }).start();
        }
        else
            GlobalData.getGlobal().releaseMutex();

    }

    /**
     * Hands the message to the service as what 0. With no connection (while paused) it is silently
     * dropped, and a RemoteException is printed only in debug.
     */
    public void sendPubnubMessage(ChatMessage newMsg)
    {
        try
        {
            if (AppPreferences.getInstance().isDebug(this))
                Log.d(getClass().getName(), "Sending pubnub, msg type: " + newMsg.getType().toString() + " msg id: " + newMsg.getMessageId());

            if (pubnubConnection != null)
                pubnubConnection.send(Message.obtain(null, 0, newMsg));
        }
        catch (RemoteException e)
        {
            if (AppPreferences.getInstance().isDebug(BaseActivity.this))
                e.printStackTrace();
        }
    }

    /**
     * Picture-permission pushes go to an open ChatFragment. Inbox cases play a sound and resync,
     * and image moderation cases also refresh the profile; a reported image shows a notice as
     * well. Block cases log the user out and replace this activity with WelcomeActivity. A
     * favourite addition opens that member's profile.
     */
    public void handlePushEvent(PushNotificationType eventType, String value)
    {
        switch (eventType)
        {
            case PRIVATE_PICTURE_REQUEST_PERMISSION:
            case PRIVATE_PICTURE_GRANT_PERMISSION:
            {
                ChatFragment chatFragment = (ChatFragment) findFragmentByClass(ChatFragment.class);
                if (chatFragment != null)
                {
                    chatFragment.onPushEvent(eventType, value);
                }
            }
            break;

            case ADMIN_CHANGED_FIELDS:
                if (GlobalData.getGlobal().getMySelf() != null)
                {
                    // Fetches the user's own profile to pick up fields an administrator changed,
                    // then refreshes MainActivity's profile view when this is one.
                    ApiClient.buildUserIdentity().fetchMySelf(this, GlobalData.getGlobal().getMySelf().getUserId(), new ApiClient.MySelfCallback()
                    {
                        @Override
                        public void onResult(WPRFetisher mySelf)
                        {
                            // Check what has changed
                            MySelf me = GlobalData.getGlobal().getMySelf();

                            // Only the username and motto are copied from the server copy
                            // into the live MySelf. These calls throw if any of those server
                            // values is null.
                            if (!mySelf.getUsername().equals(me.getUsername()))
                            {
                                me.setUsername(mySelf.getUsername());
                            }
                            if (!mySelf.getMotto().equals(me.getMotto()))
                            {
                                me.setMotto(mySelf.getMotto());
                            }

                            if (BaseActivity.this instanceof MainActivity)
                                ((MainActivity) BaseActivity.this).refreshMyProfileView();

                            AppUtils.playSound(BaseActivity.this, R.raw.s, 0);
                            syncInbox();
                        }

                        @Override
                        public void onError(int errCode)
                        {

                        }
                    }, null);
                }
                break;
            case BUY_PREMIUM:
            case GROUP_INVITATION:
            case CS_CONTACT_US_REPLY:
                AppUtils.playSound(this, R.raw.s, 0);
                syncInbox();
                break;
            case IMAGE_DECLINED_NUDITY:
            case IMAGE_DECLINED_BLURRY:
            case IMAGE_DECLINED_COPYRIGHTED:
            case IMAGE_DECLINED_SEXUALLY_EXPLICIT:
            case CS_IMAGE_DECLINED:
                if (GlobalData.getGlobal().getMySelf() != null)
                {
                    refreshUserProfile();
                    AppUtils.playSound(this, R.raw.s, 0);
                    syncInbox();
                }
                break;
            case CS_IMAGE_APPROVED:
                if (GlobalData.getGlobal().getMySelf() != null)
                {
                    refreshUserProfile();
                    AppUtils.playSound(this, R.raw.s, 0);
                    syncInbox();
                }
                break;
            case CS_IMAGE_REPORTED:
                if (GlobalData.getGlobal().getMySelf() != null)
                {
                    refreshUserProfile();
                    AppUtils.playSound(this, R.raw.s, 0);
                    syncInbox();
                    showTextOverlay(AppUtils.translate(this, "img_reported"), AppUtils.translate(this, "ok28"), null, true, new OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            hideOverlay(true);
                        }
                    });
                }
                break;
            // Logging out clears the login preference and the global MySelf before WelcomeActivity
            // starts with blockedUser set; this activity then finishes.
            case CS_BLOCK_USER:
            case BAD_WORDS_BLOCK_USER:
                if (GlobalData.getGlobal().getMySelf() != null)
                {
                    AppPreferences.getInstance().setLoggedIn(this, false);
                    GlobalData.getInstance().setMySelf(null);

                    final Intent intent = new Intent(BaseActivity.this, WelcomeActivity.class);
                    intent.putExtra("blockedUser", true);
                    startActivity(intent);
                    BaseActivity.this.finish();
                }
                break;
            case CS_BLOCK_EMAIL:
                if (GlobalData.getGlobal().getMySelf() != null)
                {

                    AppPreferences.getInstance().setLoggedIn(this, false);
                    GlobalData.getInstance().setMySelf(null);
                    final Intent intent = new Intent(BaseActivity.this, WelcomeActivity.class);
                    intent.putExtra("emailBlocked", true);
                    startActivity(intent);
                    BaseActivity.this.finish();
                }
                break;

            // For this push type the value is the member id that openProfileById fetches.
            case FAVOURITE_ADDED_FAVOURITE:
                openProfileById(value);
                break;
            default:
                break;
        }
    }

    /**
     * Merges a fresh server copy into the live MySelf on a new thread. Image status and files are
     * always copied; the profile picture is copied only when the image was PENDING and now is not,
     * which also hides MainActivity's pending marker. Callers must have a MySelf, since its id is
     * read first; if it has gone by the time the answer arrives, the fetched object is used
     * instead.
     */
    public void refreshUserProfile()
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                ApiClient.buildUserIdentity().fetchMySelf(BaseActivity.this, GlobalData.getGlobal().getMySelf().getUserId(), new ApiClient.MySelfCallback()
                {
                    @Override
                    public void onResult(WPRFetisher me)
                    {
                        MySelf fetchedSelf = (MySelf) me;
                        MySelf mySelf = GlobalData.getGlobal().getMySelf();

                        if (mySelf == null)
                            mySelf = (MySelf) me;

                        // Copy over information that will change
                        boolean hadPendingImage = mySelf.getImageStatus() == AppTypes.ModerationStatus.PENDING;
                        if (mySelf.getImageStatus() != fetchedSelf.getImageStatus())
                            mySelf.setImageStatus(fetchedSelf.getImageStatus());

                        mySelf.setFiles(fetchedSelf.getFiles());

                        if (hadPendingImage && fetchedSelf.getImageStatus() != AppTypes.ModerationStatus.PENDING)
                        {
                            mySelf.setProfilePicture(fetchedSelf.getProfilePicture());

                            if (BaseActivity.this instanceof MainActivity)
                                ((MainActivity) BaseActivity.this).setMyProfilePendingVisibility(View.GONE);
                        }

                        if (BaseActivity.this instanceof MainActivity)
                            ((MainActivity) BaseActivity.this).refreshMyProfileView();
                    }

                    @Override
                    public void onError(int errorCode)
                    {
                    }

                }, new ApiClient.CountIntCallback()
                {
                    @Override
                    public void onError(int errorCode)
                    {
                    }
                });
            }
        }).start();
    }

    /**
     * Syncs chats, then reloads the chat board, then calls showChatMessage with null so an open
     * chat or profile pager refreshes. A failure at either step stops the chain silently.
     */
    private void syncInbox()
    {
        ApiClient.buildUserIdentity().syncChat(this, true, new ApiClient.ChatSyncCallback()
        {
            @Override
            public void onError(int errorCode)
            {
            }

            @Override
            public void onSuccess()
            {
                ApiClient.buildUserIdentity().loadChatBoard(BaseActivity.this, new ApiClient.BoardLoadedCallback()
                {
                    @Override
                    public void onError(int errorCode)
                    {
                    }

                    @Override
                    public void onComplete()
                    {
                        showChatMessage((ChatMessage) null);
                    }
                }, null);
            }
        }, null);
    }

    /**
     * Without a ChatFragment, the sound plays and the message goes to the ProfilePagerFragment if
     * one exists, null included. With a ChatFragment, a null message is ignored; otherwise the
     * sound plays only when the open chat is a different one, and the fragment always receives the
     * message.
     */
    protected void showChatMessage(ChatMessage newMsg)
    {
        ChatFragment chatFragment = (ChatFragment) findFragmentByClass(ChatFragment.class);

        if (chatFragment == null)
        {
            // Display pop-up in profile pager
            playIncomingSound(newMsg);
            ProfilePagerFragment f = (ProfilePagerFragment) findFragmentByClass(ProfilePagerFragment.class);
            if (f != null)
            {
                f.onChatMessage(newMsg);
            }
        }
        else
        {
            ChatBoardItem curItem = chatFragment.getChatBoardItem();

            if (newMsg != null)
            {
                if (curItem == null || !curItem.getChatId().equals(newMsg.getChatId()))
                    playIncomingSound(newMsg);

                chatFragment.onChatMessage(newMsg);
            }
        }
    }

    /**
     * Searches the top-level added fragments in manager order. For each BaseFragment its child
     * lookup comes first, so a matching child wins over a matching parent further down the list.
     * Returns null when nothing matches.
     */
    protected Fragment findFragmentByClass(Class cl)
    {
        if (getSupportFragmentManager().getFragments() != null)
        {
            for (Fragment fragment : getSupportFragmentManager().getFragments())
            {
                if (fragment != null && fragment.isAdded())
                {
                    if (fragment instanceof BaseFragment)
                    {
                        Fragment subFragment = ((BaseFragment) fragment).findChildFragment(cl);
                        if (subFragment != null)
                            return subFragment;
                    }

                    fragment.getTag();

                    if (cl.isInstance(fragment))
                        return fragment;
                }
            }
        }

        return null;
    }

    /**
     * Rebuilds the loader: an initialized one is destroyed first. Display defaults honour EXIF
     * orientation and cache both on disk and in memory, and the same byte limit is given to the
     * LRU cache and to memoryCacheSize.
     */
    private void initImageLoader()
    {
        // Close the previous one if it is opened
        if (ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().destroy();

        // Initialize the reachability monitor
        ReachabilityMonitor.setContext(getApplicationContext());

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .considerExifParams(true)
                        .cacheOnDisk(true)
                        .cacheInMemory(true)
                        .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(20971520))
                        .memoryCacheSize(20971520)
                        .defaultDisplayImageOptions(defaultOptions)
                        .build();

        ImageLoader.getInstance().init(config);
    }

    /**
     * Static; removeFragment and removeFragmentIfPresent set it to null when they remove a
     * ChatFragment.
     */
    public static PopupFragment activeFragment = null;

    /**
     * Always returns false in this class and does not show the fragment.
     */
    public boolean handleFragmentExit(PopupFragment fragment, int anim, String tag, boolean clearAll)
    {
        return false;

    }

    /**
     * Finds the fragment by its class-name tag and casts it to PopupFragment. It is removed only
     * when canOpen(null) answers false. The result is true whenever the fragment exists, even if
     * it stays, so a back press is consumed either way.
     */
    public boolean removeFragment(Class cl, int anim)
    {
        FragmentManager fm = getSupportFragmentManager();
        PopupFragment fragment = (PopupFragment) fm.findFragmentByTag(cl.getName());

        if (fragment != null)
        {
            if (!fragment.canOpen((Class) null))
            {
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(0, anim);
                ft.remove(fragment);
                ft.commitAllowingStateLoss();

                if (fragment instanceof ChatFragment)
                    activeFragment = null;
            }

            return true;
        }

        return false;
    }

    /**
     * Like removeFragment, but removes unconditionally and expects a BaseFragment under the tag.
     */
    public boolean removeFragmentIfPresent(Class cl, int anim)
    {
        FragmentManager fm = getSupportFragmentManager();
        BaseFragment fragment = (BaseFragment) fm.findFragmentByTag(cl.getName());

        if (fragment != null)
        {
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(0, anim);
            ft.remove(fragment);
            ft.commitAllowingStateLoss();

            if (fragment instanceof ChatFragment)
                activeFragment = null;

            return true;
        }

        return false;
    }

    /**
     * Tries the fragment types in a fixed order, and only the first one found is handled per call,
     * each with its own exit animation.
     */
    public boolean popTopFragment()
    {

        if (removeFragment(UploadPlaceholderFragmentUnused.class, R.anim.slide_out_to_right))
            return true;

        // Closing AddActivityFragment also refreshes the EventsFragment inside MainPageFragment.
        // This relies on both being present with their class-name tags.
        if (removeFragment(AddActivityFragment.class, R.anim.slide_out_to_bottom))
        {
            MainPageFragment fragment = (MainPageFragment) getSupportFragmentManager().findFragmentByTag(MainPageFragment.class.getName());
            EventsFragment efragment = (EventsFragment) fragment.getChildFragmentManager().findFragmentByTag(EventsFragment.class.getName());
            efragment.notifyAdapterChanged();
            return true;
        }
        if (removeFragment(GiveGiftFragment.class, R.anim.slide_out_to_bottom))
            return true;
        else if (removeFragment(EventWebFragment.class, R.anim.slide_out_to_right))
            return true;
        else if (removeFragment(ActivityDetailsFragment.class, R.anim.slide_out_to_right))
            return true;
        else if (removeFragment(WebPageFragment.class, R.anim.slide_out_to_bottom))
            return true;
        else if (removeFragment(MoreRecommendationsFragment.class, R.anim.slide_out_to_right))
            return true;
        else if (removeFragment(ShareWithGroupFragment.class, R.anim.slide_out_to_bottom))
            return true;
        else if (removeFragment(RateUsFragment.class, R.anim.slide_out_to_bottom))
            return true;
        else if (removeFragment(HelpWebPageFragment.class, R.anim.slide_out_to_bottom))
            return true;
        else if (removeFragment(ChatFragment.class, R.anim.slide_out_to_right))
            return true;
        else if (removeFragment(EliteDescriptionFragment.class, R.anim.slide_out_to_right))
            return true;
        else if (removeFragment(BecomeEliteFragment.class, R.anim.slide_out_to_right))
            return true;
        else if (removeFragment(EliteAboutFragment.class, R.anim.slide_out_to_right))
            return true;
        else if (removeFragment(SpecificUsersFragment.class, R.anim.slide_out_to_bottom))
            return true;
        else if (removeFragment(MyActivitiesFragment.class, R.anim.slide_out_to_right))
            return true;
        else if (removeFragment(EventDetailsFragment.class, R.anim.slide_out_to_bottom))
            return true;
        else if (removeFragment(CompetitionFragment.class, R.anim.slide_out_to_bottom))
            return true;
        else if (removeFragment(CompetitionFragment2.class, R.anim.slide_out_to_bottom))
            return true;
        else if (removeFragment(SendMediaConfirmFragment.class, R.anim.slide_out_to_bottom))
            return true;

        return false;
    }

    /**
     * Sends MEDIA_BLOCK or MEDIA_UNBLOCK to the member directly through the service as what 0,
     * without the server post that sendChatMessage makes. It expects pubnubConnection to exist,
     * which holds only while resumed.
     */
    public void sendMediaBlockMessage(String userId, boolean block)
    {
        ChatMessage msg = new ChatMessage(block ? MessageType.MEDIA_BLOCK : MessageType.MEDIA_UNBLOCK, Calendar.getInstance(), userId, MessageOwner.MINE, UUID.randomUUID().toString(), userId, GlobalData.getGlobal().getMySelf().getUserId());

        try
        {
            pubnubConnection.send(Message.obtain(null, 0, msg));
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sent to the service as what 3 with the conversation id; dropped while no connection exists.
     */
    public void sendTypingSignal(String conversationId)
    {
        if (pubnubConnection != null)
        {
            try
            {
                pubnubConnection.send(Message.obtain(null, 3, conversationId));
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sent to the service as what 4 with the conversation id; dropped while no connection exists.
     */
    public void sendStopTypingSignal(String conversationId)
    {
        if (pubnubConnection != null)
        {
            try
            {
                pubnubConnection.send(Message.obtain(null, 4, conversationId));
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the server to remove selectedMessageIds, and only on completion are peers told and
     * local copies updated, each on its own thread. A non-null userId addresses a one-to-one chat;
     * null means a group chat identified by chatId. Errors are only logged in debug.
     */
    public void deleteChatMessages(final String chatId, final String userId, final ArrayList<String> selectedMessageIds, final ArrayList<String> cachedMessagesIds)
    {
        ApiClient.buildUserIdentity().removeChatMessages(this, chatId, selectedMessageIds, new ApiClient.LinkDoneCallback()
        {
            @Override
            public void onError(int errorCode)
            {
                if (AppPreferences.getInstance().isDebug(BaseActivity.this))
                    Log.d(getClass().getName(), "DeleteChatMessage error" + new com.pelrorel.social_core_lib.enumerators.Error(errorCode));
            }

            @Override
            public void onComplete()
            {
                //inform remote users of the deletion
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Peers get one MESSAGE_DELETE per id in cachedMessagesIds through the
                        // service, and the caller's list is then emptied.
                        for (String messageId : cachedMessagesIds)
                        {
                            ChatMessage msg;
                            if (userId != null)
                            {
                                msg = new ChatMessage(MessageType.MESSAGE_DELETE,
                                        Calendar.getInstance(),
                                        messageId,
                                        MessageOwner.MINE,
                                        UUID.randomUUID().toString(),
                                        userId,
                                        GlobalData.getGlobal().getMySelf().getUserId());
                            }
                            else
                            {
                                GlobalData.getInstance().getChatBoard().findItem(chatId);
                                msg = new ChatMessage(MessageType.MESSAGE_DELETE,
                                        Calendar.getInstance(),
                                        messageId,
                                        chatId,
                                        MessageOwner.MINE,
                                        UUID.randomUUID().toString(),
                                        "",
                                        GlobalData.getGlobal().getMySelf().getUserId(),
                                        ChatBoardItem.ChatType.GROUP);
                            }
                            sendPubnubMessage(msg);
                        }
                        cachedMessagesIds.clear();
                    }
                }).start();

                //Delete the messages
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Locally, a MESSAGE_DELETE for each selected id is added to the chat
                        // board and ChatCache; this is how the deletion reaches the stored chat.
                        for (String messageId : selectedMessageIds)
                        {
                            ChatMessage msg;
                            if (userId != null)
                            {
                                msg = new ChatMessage(MessageType.MESSAGE_DELETE,
                                        Calendar.getInstance(),
                                        messageId,
                                        MessageOwner.MINE,
                                        UUID.randomUUID().toString(),
                                        userId,
                                        GlobalData.getGlobal().getMySelf().getUserId());
                            }
                            else
                            {
                                msg = new ChatMessage(MessageType.MESSAGE_DELETE,
                                        Calendar.getInstance(),
                                        messageId,
                                        chatId,
                                        MessageOwner.MINE,
                                        UUID.randomUUID().toString(),
                                        "",
                                        GlobalData.getGlobal().getMySelf().getUserId(),
                                        ChatBoardItem.ChatType.GROUP);
                            }
                            GlobalData.getGlobal().getChatBoard().addMessage(BaseActivity.this, msg, false);
                            ChatCache.getInstance().storeMessage(BaseActivity.this, msg);
                        }
                    }
                }).start();
            }
        }, new ApiClient.LinkCallback()
        {
            @Override
            public void onError(int errorCode)
            {
                if (AppPreferences.getInstance().isDebug(BaseActivity.this))
                    Log.d(getClass().getName(), "DeleteChatMessage error" + new com.pelrorel.social_core_lib.enumerators.Error(errorCode));
            }
        });
    }

    /**
     * Builds the billing public key from three parts in order: a string resource, a part held in
     * GlobalData and a flavor part from getBillingPublicKey. The helper is stored in GlobalData
     * before setup so onActivityResult can pass purchase results to it. The setup outcome,
     * including any exception, is only logged in debug.
     */
    public void setupBilling()
    {
        String base64key = getString(R.string.base64EncodedPublicKeyPart1) + GlobalData.getInstance().getBillingKey() + getBillingPublicKey();

        IabHelper mIabHelper = new IabHelper(this, base64key);

        if (mIabHelper != null)
        {
            GlobalData.getGlobal().setIabHelper(mIabHelper);

            try
            {
                mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
                {
                    public void onIabSetupFinished(IabResult result)
                    {
                        if (!result.isSuccess())
                        {
                            if (AppPreferences.getInstance().isDebug(BaseActivity.this))
                                Log.d("MyTag", "Problem setting up In-app Billing: " + result);
                        }
                        else
                        {
                            // Successfully setup
                            if (AppPreferences.getInstance().isDebug(BaseActivity.this))
                                Log.d("MyTag", "Successfully bound to In-app Billing");
                        }
                    }
                });
            }
            catch (Exception e)
            {
                if (AppPreferences.getInstance().isDebug(this))
                    Log.e("MyTag", "Problem setting up In-app Billing:");
            }
        }
    }

    /**
     * WHIPLR, GUYZ and LESBEE each get their own string; any other flavor gets an empty one.
     */
    private String getBillingPublicKey()
    {
        String key = "";

        if (ConfigManager.getInstance().getAppFlavor() == Orientation.WHIPLR)
            key = "YOUR_WHIPLR_BILLING_KEY_PART";
        else if (ConfigManager.getInstance().getAppFlavor() == Orientation.GUYZ)
            key = "YOUR_GUYZ_BILLING_KEY_PART";
        else if (ConfigManager.getInstance().getAppFlavor() == Orientation.LESBEE)
            key = "YOUR_LESBEE_BILLING_KEY_PART";

        return key;
    }

    /**
     * Does nothing until initOverlayViews has set rootView. The SparksView is created and added
     * once, then reused with the new correspondent. The wrapper forwards both events to the
     * caller's listener, which must not be null.
     */
    public void attachChatPopup(WPRFetisher correspondent, final SparksView.ChatMessageListener passedListener)
    {
        if (rootView != null)
        {
            if (chatPopupView == null)
            {
                chatPopupView = new SparksView(BaseActivity.this);
                rootView.addView(chatPopupView);
            }

            chatPopupView.setCorrespondent(correspondent);
            chatPopupView.show(new SparksView.ChatMessageListener()
            {
                @Override
                public void onSparkFinished(ChatMessage message)
                {
                    passedListener.onSparkFinished(message);
                }

                @Override
                public void onSparkSent(ChatMessage message)
                {
                    passedListener.onSparkSent(message);
                }
            });
        }
    }

    /**
     * For a logged-in user with a MySelf, coming back to a stopped screen resets resumeCheckDone
     * and checks again for unread items.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (GlobalData.getGlobal().getMySelf() != null && AppPreferences.getInstance().isLoggedIn(this))
        {
            resumeCheckDone = false;
            checkUnreadNotifications();
        }
    }

    /**
     * Takes a snapshot of the unread counts, then syncs chats, reloads the board and loads
     * notifications in sequence. A failure in either of the first two steps stops the chain
     * silently, and any exception is swallowed.
     */
    protected void checkUnreadNotifications()
    {
        try
        {
            if (AppPreferences.getInstance().isLoggedIn(this))
            {
                // Check if there's anything to read from the server
                int chatUnread = 0;
                if (GlobalData.getGlobal().getChatBoard() != null)
                    chatUnread = GlobalData.getGlobal().getChatBoard().getUnreadCount();

                final int notificationUnread = NotificationManager2.getInstance().getUnreadCount();
                final int initialChatUnread = chatUnread;

                ApiClient.buildUserIdentity().syncChat(this, true, new ApiClient.ChatSyncCallback()
                {
                    @Override
                    public void onError(int errorCode)
                    {
                    }

                    @Override
                    public void onSuccess()
                    {
                        ApiClient.buildUserIdentity().loadChatBoard(BaseActivity.this, new ApiClient.BoardLoadedCallback()
                        {
                            @Override
                            public void onError(int errorCode)
                            {
                            }

                            @Override
                            public void onComplete()
                            {
                                ApiClient.buildUserIdentity().loadNotifications(BaseActivity.this, new ApiClient.ConfirmCallback()
                                {
                                    @Override
                                    public void onComplete()
                                    {
                                        refreshFragments();

                                        // The receive sound plays only when a ChatFragment is open
                                        // and either count changed, e.g. 2 unread chats before and
                                        // 3 after.
                                        if (findFragmentByClass(ChatFragment.class) != null
                                                && ((GlobalData.getGlobal().getChatBoard() != null && initialChatUnread != GlobalData.getGlobal().getChatBoard().getUnreadCount()) ||
                                                notificationUnread != NotificationManager2.getInstance().getUnreadCount()))
                                            AppUtils.playSound(BaseActivity.this, R.raw.chat_messenger_receive, 0);
                                    }

                                    @Override
                                    public void onError(int errorCode)
                                    {
                                        // When loading notifications fails, the sound plays on a
                                        // changed chat count or any unread notification, whether
                                        // or not a chat is open.
                                        if ((GlobalData.getGlobal().getChatBoard() != null && initialChatUnread != GlobalData.getGlobal().getChatBoard().getUnreadCount()) ||
                                                NotificationManager2.getInstance().getUnreadCount() > 0)
                                            AppUtils.playSound(BaseActivity.this, R.raw.chat_messenger_receive, 0);

                                        refreshFragments();
                                    }
                                });
                            }
                        }, null);
                    }
                }, null);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Asks each live top-level BaseFragment to notify its children. Detached, removing, null or
     * non-BaseFragment entries are skipped.
     */
    public void refreshFragments()
    {
        FragmentManager manager = getSupportFragmentManager();
        if (manager == null)
        {
            return;
        }

        List<Fragment> fragments = manager.getFragments();
        if (fragments == null || fragments.size() == 0)
        {
            return;
        }

        for (Fragment f : fragments)
        {
            if (f != null && f.isAdded() && !f.isDetached() && !f.isRemoving() && f instanceof BaseFragment)
            {
                ((BaseFragment) f).notifyChildFragments();
            }
        }
    }

    /**
     * Later reads of getIntent on this activity see the accumulated edited members.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        getIntent().putParcelableArrayListExtra("editedUsers", editedUsers);
    }

    /**
     * Passes every new intent delivered to this activity on to the analytics helper.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        LorrinoAnalytics.getInstance().forwardNewIntent(intent);
    }

    /**
     * Ignored while a modal shows. Otherwise the first that applies wins: an overlay dismissal,
     * then a fragment pop (after which MainActivity is told a sub-screen closed), then the
     * platform's default back handling.
     */
    @Override
    public void onBackPressed()
    {
        if (isModalShowing())
            return;

        if (dismissTopOverlay(true))
            ;
        else if (popTopFragment())
        {
            if (this instanceof MainActivity)
                ((MainActivity) this).onSubFragmentClosed();

        }
        else
            super.onBackPressed();
    }

    /**
     * Drops the popup background bitmap from its view once the activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (popupBackgroundImage != null)
            popupBackgroundImage.setImageBitmap(null);
    }

    /**
     * Plays only for content-bearing types while a screen is resumed and the chat board exists,
     * and only for a message whose chat id the board knows and whose chat has no mute end set.
     */
    private void playIncomingSound(ChatMessage newMsg)
    {
        if (newMsg != null &&
                (newMsg.getType() == MessageType.TEXT
                        || newMsg.getType() == MessageType.POSITION
                        || newMsg.getType() == MessageType.PICTURE
                        || newMsg.getType() == MessageType.MISSED_VIDEO_CALL
                        || newMsg.getType() == MessageType.MISSED_VOICE_CALL
                        || newMsg.getType() == MessageType.PLAY
                        || newMsg.getType() == MessageType.AUDIO
                        || newMsg.getType() == MessageType.VIDEO
                        || newMsg.getType() == MessageType.GIFT
                        || newMsg.getType() == MessageType.GROUP_CREATED)
                && GlobalData.getInstance().isLoading()
                && GlobalData.getGlobal().getChatBoard() != null
                && newMsg.getChatId() != null)
        {
            // Pictures, plays, videos, audio and gifts use the image sound, positions the location
            // sound, and every other allowed type the receive sound.
            ChatBoardItem cb = GlobalData.getGlobal().getChatBoard().findItem(newMsg.getChatId());

            if (cb != null && cb.getMutedUntil() == null)
            {
                if (newMsg.getType() == MessageType.PICTURE || newMsg.getType() == MessageType.PLAY
                        || newMsg.getType() == MessageType.VIDEO || newMsg.getType() == MessageType.AUDIO
                        || newMsg.getType() == MessageType.GIFT)
                {
                    AppUtils.playSound(this, R.raw.chat_image_sound, 0);
                }
                else if (newMsg.getType() == MessageType.POSITION)
                {
                    AppUtils.playSound(this, R.raw.chat_location_sound, 0);
                }
                else
                {
                    AppUtils.playSound(this, R.raw.chat_messenger_receive, 0);
                }
            }
        }
    }

    /**
     * Opens at most one FavouriteMatchFragment, sliding in from the bottom, with the member passed
     * under withUser.
     */
    public void openProfileFragment(WPRFetisher fetisher)
    {
        if (!isProfileFragmentShown())
        {
            FavouriteMatchFragment frag = new FavouriteMatchFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("withUser", fetisher);
            frag.setArguments(bundle);
            addFragment(frag, R.anim.slide_in_from_bottom);
        }
    }

    /**
     * Fetches the member by id first and ignores errors. The shown-check runs again in
     * openProfileFragment, so a fragment added while the fetch ran still blocks a second one.
     */
    public void openProfileById(String idString)
    {
        if (!isProfileFragmentShown())
        {
            ApiClient.buildUserIdentity().fetchMySelf(this, idString, new ApiClient.MySelfCallback()
            {
                @Override
                public void onResult(WPRFetisher result)
                {
                    openProfileFragment(result);
                }

                @Override
                public void onError(int errorCode)
                {

                }
            }, null);
        }

    }

    private boolean isProfileFragmentShown()
    {
        return getSupportFragmentManager().findFragmentByTag(FavouriteMatchFragment.class.getName()) != null;
    }

    /**
     * Overwrites the cache file with ConfigManager's raw JSON, but only when both a config and a
     * token exist. An IOException is printed and otherwise ignored.
     */
    private void saveAppModelCache()
    {
        if (ConfigManager.getInstance().getConfig() != null && ConfigManager.getInstance().getToken() != null)
        {
            File cacheLocation = new File(getFilesDir(), cacheFileName);

            try (FileWriter fw = new FileWriter(cacheLocation, false))
            {
                fw.flush();
                fw.write(ConfigManager.getInstance().getRawJson());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
