/*
 * Shows one member's profile, either as a page inside ProfilePagerFragment (its arguments carry
 * "position") or on its own. onCreateView finds views and wires listeners. For a pager page it
 * takes the list entry and fetches the full profile, after which fillProfileData, loadProfileImage
 * and the panel setup build the screen. An "adTag" entry shows a shared ad instead. Favourite,
 * validator, photo access and block update local state first and roll it back when the request
 * fails. A block waits for both its animation and the server before removing the profile. canOpen
 * handles back from the innermost open layer outwards, and dismissPopup cancels requests and drops
 * view references once.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almeros.android.multitouch.gesturedetectors.MoveGestureDetector;
import com.android.volley.toolbox.ImageRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.pelrorel.social_core_lib.activities.AddPhotosTabbedActivity;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.GiftsCarouselActivity;
import com.pelrorel.social_core_lib.activities.GiftsChooseActivity;
import com.pelrorel.social_core_lib.activities.GiftsGiveActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.activities.ProfilesPagerActivity;
import com.pelrorel.social_core_lib.activities.ReportAMemberActivity;
import com.pelrorel.social_core_lib.activities.ViewPhotosTabbedActivity;
import com.pelrorel.social_core_lib.adapters.SurveyExperienceAdapter;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.chatutils.ChatCache;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.chatutils.PublicGroup;
import com.pelrorel.social_core_lib.customviews.AnimatedFromPartialParenRelativeLayout;
import com.pelrorel.social_core_lib.customviews.CustomProfileViewPager;
import com.pelrorel.social_core_lib.customviews.DeletableImageView;
import com.pelrorel.social_core_lib.customviews.MyTextView;
import com.pelrorel.social_core_lib.customviews.ObservableParallaxScrollView;
import com.pelrorel.social_core_lib.customviews.ActionSheet;
import com.pelrorel.social_core_lib.customviews.ScrollableImageView;
import com.pelrorel.social_core_lib.customviews.SharePopupMenu;
import com.pelrorel.social_core_lib.customviews.SparksView;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.entities.Competition;
import com.pelrorel.social_core_lib.entities.EliteType;
import com.pelrorel.social_core_lib.entities.Event;
import com.pelrorel.social_core_lib.entities.FileModel;
import com.pelrorel.social_core_lib.entities.RelationWith;
import com.pelrorel.social_core_lib.entities.ParamList;
import com.pelrorel.social_core_lib.entities.SocialNetwork;
import com.pelrorel.social_core_lib.entities.Survey;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.enumerators.GeneralEnumerator;
import com.pelrorel.social_core_lib.enumerators.Report;
import com.pelrorel.social_core_lib.feed.Post;
import com.pelrorel.social_core_lib.interfaces.ChatEventListener;
import com.pelrorel.social_core_lib.interfaces.ActivityCallbacks;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.products.Gift;
import com.pelrorel.social_core_lib.products.GiftsManager;
import com.pelrorel.social_core_lib.products.Product;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;
import com.pelrorel.social_core_lib.utils.VolleySingleton;
import com.pelrorel.social_core_lib.utils.ScaledBitmap;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.LocaleUnits;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Handles clicks on the action buttons, touches on the full image and the report menu, and chat
 * messages that refresh the unread badge. The PopupFragment overrides supply the back handling in
 * canOpen and the cleanup in dismissPopup.
 */
public class ProfileFragment extends PopupFragment implements View.OnClickListener, View.OnTouchListener,
        ChatEventListener, ActivityCallbacks {
    /**
     * Bundle keys shared by the incoming arguments, the chat arguments, saved state and getParams,
     * so the same names are used in every direction.
     */
    private static final String eventId_str = "eventId";
    private static final String surveyId_str = "surveyId";
    private static final String listPosition_str = "listPosition";

    /**
     * The label and value views below are looked up once in findViews and filled by
     * fillProfileData. Rows start hidden and are made visible only when the profile has data for
     * them.
     */
    private TextView aboutMeValue;
    private TextView instagramText;
    private EditText noteInput;
    private TextView chatSessionNum;
    private TextView safeWordLabel;
    private TextView safeWordValue;
    private TextView reportHeader;
    private TextView myRoleLabel;
    private TextView myRoleValue;
    private TextView tribLabel;
    private TextView tribValue;
    private TextView hivLabel;
    private TextView hivValue;
    private TextView bodyTypeLabel;
    private TextView bodyTypeValue;
    private TextView experienceLabel;
    private TextView experienceValue;
    private TextView partnerLabel;
    private TextView partnerValue;
    /**
     * Single line of personal stats built by fillProfileData from age, gender letter, percentage,
     * body type, height and weight.
     */
    private TextView statsValue;
    private RelativeLayout guyzLesbEventsWrap;
    private TextView guyzLesbEventsTitle;
    private ImageView eventsLeftArrow;
    private ImageView eventsRightArrow;
    private TextView imIntoLabel;
    private TextView imIntoValue;
    /**
     * Action buttons routed to onClick. In WHIPLR the whip button replaces the validator button,
     * so only one of those two fields is set.
     */
    private RelativeLayout favouriteButton;
    private RelativeLayout validatorButton;
    private RelativeLayout msgsButton;
    private RelativeLayout deleteButton;
    private RelativeLayout lockButton;
    private ImageView favouriteImage;
    private ImageView validatorImage;
    private ImageView lockImage;
    /**
     * Faded together with layoutContainer by the scroll listener when it is not null.
     */
    private ImageView parallaxImage;
    private ImageView facebookButton;
    private ImageView flagImage;
    /**
     * Header container holding the main picture. Tapping it opens the image viewer, and its
     * measured height sets how far the header fade runs.
     */
    private RelativeLayout layoutContainer;
    private RelativeLayout rootViewGroup;
    /**
     * Spinner over the main picture, hidden once onProfileImageLoaded runs.
     */
    private WhiplrProgressBar maskLoading;
    /**
     * Taken from the activity, so it is null whenever the activity has no pager. Many checks treat
     * null here as "not inside a pager".
     */
    private CustomProfileViewPager profilePager;
    private TextView maxCharsText;
    private TextView charsCounter;
    private TextView slashText;
    private TextView competitionsTitle;
    private TextView keepersLabel;
    private TextView keepersValue;
    private TextView occupationLabel;
    /**
     * Container for the won-competition lines created in fillProfileData.
     */
    private TextView occupationValue;
    private RelativeLayout publicGroupsWrap;
    private ImageView publicGroupsLeftArrow;
    private ImageView publicGroupsRightArrow;
    private RelativeLayout moreImagesWrap;
    private RelativeLayout moreImagesInnerWrap;
    private RelativeLayout aboutEliteWrap;
    private LinearLayout isOnlineWrap;
    private LinearLayout scrollContent;
    private RelativeLayout buttonsContainer;
    private LinearLayout socialLinkWrap;
    private ImageView socialLinkImage;
    /**
     * Full-screen report menu built on first use by createReportMenu, added to rootViewGroup while
     * open and removed when closed.
     */
    private RelativeLayout reportView;
    private RelativeLayout reportContainer;
    private RelativeLayout profileHeader;
    private ImageView headerFavImage;
    private ImageView headerAmigoImage;
    /**
     * Hidden input in the activity. It takes focus whenever the note field must not be focused,
     * and so moves focus off the note.
     */
    private EditText dummyKeyboardInput;
    private RelativeLayout noteWrap;
    private RelativeLayout headerBackWrap;
    private TextView backText;
    /**
     * Full image with pan and pinch zoom. Its matrix is set by fitFullImage and
     * handleFullImageTouch.
     */
    private ImageView fullImageView;
    private RelativeLayout whipButton;
    /**
     * The report rows are added here by createReportMenu.
     */
    LinearLayout reportListContainer;
    private RelativeLayout bottomButtonWrapper;
    private ScrollableImageView blurredBackground;
    private View bottomButtonWrapperBg;
    private TextView fromLabel;
    private TextView fromValue;
    private TextView hasKidsLabel;
    private TextView hasKidsValue;
    private TextView hairLabel;
    private TextView hairValue;
    private TextView bodyHairLabel;
    private TextView bodyHairValue;
    private TextView ethnicityLabel;
    private TextView ethnicityValue;
    private LinearLayout topEventsContainer;
    private LinearLayout moreEventsContainer;
    private LinearLayout topPublicGroupsContainer;
    private LinearLayout morePublicGroupsContainer;
    private LinearLayout wishListWrap;
    private TextView wishListHeader;
    private LinearLayout wishListContainer;
    private LinearLayout competitionsContainer;
    /**
     * The kinks survey panel. Its tag is "opened" while slid up and null while closed.
     */
    private AnimatedFromPartialParenRelativeLayout kinksPanel;
    private RelativeLayout fullImageLayout;
    private TextView doneButton;
    /**
     * Derived from the configured app id in onCreateView before findViews runs. findViews and
     * parts of fillProfileData branch on it, while other code asks ConfigManager.getAppFlavor().
     */
    private AppTypes.Orientation appType;
    /**
     * Both gesture detectors are created on the first full-image touch. They feed
     * imageTranslateX/Y and imageScale through MoveListener and ScaleListener.
     */
    private MoveGestureDetector moveDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * Cancelled in dismissPopup when it has been set.
     */
    private AsyncTask<Void, Bitmap, Void> loadTask;
    /**
     * Receives focus in saveNote so the note field loses it before its text is read.
     */
    private LinearLayout focusView;
    RelativeLayout existingNoteWrap;
    /**
     * Scale and centre recorded at ACTION_DOWN. ACTION_UP compares the centre against them to
     * decide whether the gesture was a tap.
     */
    private float touchStartScale;
    private float touchStartX;
    private float touchStartY;
    /**
     * Scroll view whose position drives the header fade and which is lifted while the keyboard is
     * open.
     */
    ObservableParallaxScrollView scrollView;
    /**
     * Image requests cancelled in dismissPopup when they are not null.
     */
    ImageRequest profileImageRequest;
    ImageRequest galleryImageRequest;
    ImageRequest backgroundImageRequest;
    /**
     * Title on the kinks panel's button strip. It switches between the name-filled invite text and
     * the close text.
     */
    TextView bottomButtonTitle;
    /**
     * Share popup created by showSharePopup. canOpen hides it on back while it is showing.
     */
    SharePopupMenu popupView;
    /**
     * Base URL for gift icons, built from the GIFTSICONS endpoint in setupWishList and used by
     * addGift.
     */
    String giftsIconPath;
    private View rootView;
    /**
     * The profile on screen. It starts as the pager list entry or the restored parcel and is
     * replaced by the full profile once loadProfile succeeds.
     */
    private WPRFetisher fetisher;
    private TextView myFetishesLabel;
    private TextView myFetishesValue;
    private TextView hereForLabel;
    private TextView hereForValue;
    private TextView aboutMeLabel;
    ArrayList<Report> reportTypes = new ArrayList<>();
    /**
     * True from a confirmed block until the request fails or a standalone profile is removed.
     * While set, clicks, confirmDelete and back presses are ignored.
     */
    private boolean blockInProgress = false;
    /**
     * Assigned in onAttach and again in onCreateView. dismissPopup does not clear it, so callbacks
     * that arrive late can still reach the activity.
     */
    private BaseActivity hostActivity = null;
    /**
     * Shown as the note counter's maximum; the code here only displays it.
     */
    private final int maxCharsLimit = 250;
    private final int zeroValue = 0;
    private final int oneValue = 1;
    private final int twoValue = 2;
    private int viewState = 0;
    /**
     * Left margins in dp for the unread badge holding one, two, or three or more digits.
     */
    private final int digitMarginDefault = 26;
    private final int digitMarginTwoDigits = 21;
    private final int digitMarginThreeDigits = 3;
    private final int gapSmall = 12;
    private final int gapMedium = 10;
    private final int gapTiny = 3;
    /**
     * Passed to getDisplayProfilePicture. It also lets fillProfileData set the relation buttons on
     * one's own profile.
     */
    boolean alwaysShowActions = false;
    /**
     * Index in the parent pager's list, or -1 for a standalone profile. onSaveInstanceState saves
     * it only when it is set.
     */
    private int listPosition = -1;
    /**
     * imageMatrix draws the full image, imageScale is its zoom and imageTranslateX/Y is the image
     * centre in view coordinates. imageWidth/imageHeight cache the drawable's intrinsic size and
     * stay 0 until first measured.
     */
    private Matrix imageMatrix = new Matrix();
    private float imageScale = 1.0f;
    private float imageTranslateX = 0.0f;
    private float imageTranslateY = 0.0f;
    private int imageHeight = 0;
    private int imageWidth = 0;
    /**
     * Set while the edge-clamp animation from handleFullImageTouch is running.
     */
    boolean isAnimating = false;
    /**
     * Makes finishInitialization a one-time setup.
     */
    private boolean initialized = false;
    /**
     * Set when a keyboard-close save starts. Every branch of saveNote and its callbacks clears it.
     */
    private boolean noteSaving = false;
    /**
     * Optional host listener that is told when the image viewer opens and closes.
     */
    Callback callback = null;
    /**
     * Context forwarded to the chat: the event id string and the survey id (-1 when unset). The
     * elite category is read from the arguments as well.
     */
    private String eventId = null;
    private int surveyId = -1;
    private EliteType eliteType = null;
    /**
     * Comma-prefixed trail of pager positions. Position 4 appended to an empty trail gives ",4".
     * It is passed to survey details together with listSurveyIds.
     */
    private String listPositions = "";
    private String listSurveyIds = "";
    /**
     * Cached events of this user, sorted newest first by showEvents before they are split into the
     * top three and the rest.
     */
    private ArrayList<Event> profileEvents = new ArrayList<>();
    /**
     * Released through VolleySingleton in dismissPopup.
     */
    private Bitmap cachedBitmap = null;
    private boolean isDeleting = false;
    /**
     * Becomes true once the invite popup's button is pressed; later taps on the button invite
     * directly.
     */
    private boolean facebookInviteSent = false;
    /**
     * blockCounter counts the finished halves of a block, animation end and server success, and
     * reaches 2 only when both are done. blockFailed records a server failure that arrived before
     * the animation ended.
     */
    private int blockCounter = 0;
    private boolean blockFailed = false;
    /**
     * An image viewer request deferred while the keyboard was open. The keyboard listener replays
     * it once the keyboard closes.
     */
    private boolean pendingImageOpen = false;
    private boolean pendingImageAnimated = false;
    String pendingImageId = null;
    /**
     * Lower bound for pinch zoom, set to the fitted scale by fitFullImage.
     */
    float minScale = 1.0f;
    /**
     * Time of ACTION_DOWN in milliseconds, used to measure tap length. It is reset to 0 after
     * ACTION_UP.
     */
    private long touchDownTime = 0L;
    boolean isSingleProfile = false;
    /**
     * Makes dismissPopup's cleanup run at most once.
     */
    private boolean cleanedUp = false;
    /**
     * Distance in dp by which the scroll view is lifted while the keyboard is open.
     */
    private final int bottomOffsetDp = 95;
    /**
     * Set when Share is chosen in the options sheet. The popup opens only when the sheet later
     * reports close9.
     */
    private boolean shareRequested = false;

    /**
     * Builds the page in a fixed order: restore, views, texts and listeners. It then takes either
     * the pager path (list entry, ad slot, then fetch) or the standalone path, and finally handles
     * the image viewer arguments, padding and flavour tweaks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent view; the fragment framework attaches it to the container
        // afterwards.
        rootView = inflater.inflate(R.layout.fragment_profile, null);
        // On restore, the profile comes either from the parent's list by position or from a parcel
        // saved under "fetisher".
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(listPosition_str)) {
                listPosition = savedInstanceState.getInt(listPosition_str);
                // Restoring by position needs the parent ProfilePagerFragment to hold its list
                // already. The page is looked up in that list rather than read from a parcel.
                fetisher = ((ProfilePagerFragment) getParentFragment()).getFetishers().get(listPosition);
            } else if (savedInstanceState.containsKey("fetisher")) {
                fetisher = savedInstanceState.getParcelable("fetisher");
            }
        }
        // Without loaded settings the empty layout is returned and nothing else is set up.
        if (ConfigManager.getInstance().getConfig().getModel() == null) {
            return rootView;
        }
        // Every helper below reads hostActivity, so it is set before any of them run.
        hostActivity = (BaseActivity) getActivity();
        // appType must be set before findViews, which uses it to pick the WHIPLR or the other set
        // of fields.
        appType = AppTypes.Orientation.get(ConfigManager.getInstance().getConfig().getAppId());
        try {
            // findViews and findPagerViews must run before the setup calls that follow, because
            // those calls use the fields the two methods fill.
            findViews(rootView);
            findPagerViews();
            loadNotes();
            setLocalizedTexts();
            addListeners();
            applyClickEffects();

            // A "position" argument means this page lives inside ProfilePagerFragment and reads
            // its profile from the parent's list.
            if (getArguments() != null && getArguments().containsKey("position")) {
                listPosition = getArguments().getInt("position");
                // Positions are collected as a comma-separated trail that is passed on to survey
                // details.
                listPositions += "," + listPosition;

                // A missing list of survey ids becomes an empty string, so it can be forwarded
                // without null checks.
                listSurveyIds = getArguments().getString("listSurveyIds");
                if (listSurveyIds == null)
                    listSurveyIds = "";
                setupDoneButton();
                // Only one context is kept: an event id wins over a survey id, and a survey id
                // wins over an elite category.
                if (this.getArguments().containsKey(eventId_str)) {
                    eventId = this.getArguments().getString(eventId_str);
                } else if (this.getArguments().containsKey(surveyId_str)) {
                    surveyId = this.getArguments().getInt(surveyId_str);
                } else if (this.getArguments().containsKey("elite_cat")) {
                    eliteType = this.getArguments().getParcelable("elite_cat");
                }

                // The list entry is shown first; loadProfile later replaces it with the full
                // profile.
                fetisher = ((ProfilePagerFragment) getParentFragment()).getFetishers().get(listPosition);

                // "adTag" marks an ad slot in the pager list. The profile layout is hidden and the
                // shared ad view is moved here.
                if (fetisher.getUserId().equals("adTag")) {
                    RelativeLayout profileWrapper = (RelativeLayout) rootView.findViewById(R.id.profileWrapper);
                    RelativeLayout profilesAdViewWrapper = (RelativeLayout) rootView.findViewById(R.id.profilesAdViewWrapper);

                    profileWrapper.setVisibility(View.GONE);
                    profilesAdViewWrapper.setVisibility(View.VISIBLE);

                    // The parent keeps one ad view per list position and hands it to whichever
                    // page shows that slot.
                    NativeExpressAdView adView = ((ProfilePagerFragment) getParentFragment()).getAdView(listPosition);

                    // A view can have only one parent, so the ad is detached from its previous
                    // page first.
                    if (adView.getParent() != null) {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }
                    profilesAdViewWrapper.addView(adView);
                    // An ad page returns here, so none of the profile setup below runs for it.
                    return rootView;
                }
                if (fetisher.isCurrentUser()) {
                    // On one's own profile in the pager, the relation buttons, the note and the
                    // flag are removed before anything is filled.
                    hideButtonsContainer();
                }
                // Runs asynchronously; the rest of onCreateView continues with the list copy.
                loadProfile();
            } else {
                // Standalone profile: the arguments may add only an event or survey id here. This
                // fragment, not the pager, handles the header and the banner.
                if (this.getArguments() != null) {
                    if (this.getArguments().containsKey(eventId_str)) {
                        eventId = this.getArguments().getString(eventId_str);
                    } else if (this.getArguments().containsKey(surveyId_str)) {
                        surveyId = this.getArguments().getInt(surveyId_str);
                    }
                }
                setupDoneButton();

                // This is posted so that it runs after the current view creation has finished.
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishInitialization();
                    }
                });
                // Pager pages start listening later through hideImageViewer, which loadProfile
                // calls when the viewer is closed.
                listenToKeyboard();

                AdManager.getInstance().showBanner(LorrinoAnalytics.getInstance().getDefaultAdvertiser(this));
                profileHeader.setVisibility(View.VISIBLE);
            }
            maxCharsText.setText(String.valueOf(maxCharsLimit));
            // Runs for pager and standalone profiles alike, after fetisher is known.
            setupFacebookButton();
            // An "imageId" argument opens the viewer at that image without animation. The parent's
            // flag is set first, so other pages that load afterwards open their viewers too.
            if (getArguments() != null && getArguments().containsKey("imageId")) {
                if (getParentFragment() != null)
                    ((ProfilePagerFragment) getParentFragment()).setShowingImages(true);
                openImageViewer(false, getArguments().getString("imageId"));
            }
            // "openImages" opens the viewer at the first image, also without animation.
            if (getArguments() != null && getArguments().containsKey("openImages")) {
                if (getParentFragment() != null)
                    ((ProfilePagerFragment) getParentFragment()).setShowingImages(true);
                openImageViewer(false, null);
            }
            // Bottom space is added only on one's own profile when the account asks for it.
            if (fetisher.getUserId().equals(GlobalData.getInstance().getMySelf().getUserId())
                    && GlobalData.getInstance().getMySelf().isNoBannerUser()) {
                rootView.findViewById(R.id.dummySpace).setVisibility(View.VISIBLE);
            }
            // In the WHIPLR flavour, free accounts cannot long-press the note field.
            if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR
                    && GlobalData.getInstance().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.FREE) {
                disableLongClick();
            }
            // Keeps 50 dp of bottom padding under the scrolling content, whatever padding the
            // layout set.
            scrollContent.setPadding(scrollContent.getPaddingLeft(), scrollContent.getPaddingTop(), scrollContent.getPaddingRight(), AppUtils.dpToPx(50, hostActivity.getApplicationContext()));
        } catch (Exception e) {
            if (AppPreferences.getInstance().isDebug(hostActivity.getApplicationContext()))
                e.printStackTrace();
        }
        return rootView;
    }

    /**
     * On one's own profile the relation buttons are removed from the layout entirely, not just
     * hidden.
     */
    private void hideButtonsContainer() {
        ((ViewGroup) buttonsContainer.getParent()).removeView(buttonsContainer);
        // The bottom stripe under the picture is shown in place of the buttons. The note area and
        // the report flag are hidden too, since neither applies to one's own profile.
        rootView.findViewById(R.id.imageBottomStripe).setVisibility(View.VISIBLE);
        noteWrap.setVisibility(View.GONE);
        flagImage.setVisibility(View.GONE);
    }

    /**
     * Fills the validators row. It asks the server for users whose "amigo" filter matches this
     * profile's id. Nothing is requested when amigoOf is null or empty.
     */
    private void loadValidators() {
        if (fetisher.getAmigoOf() != null && !fetisher.getAmigoOf().isEmpty()) {
            HashMap<String, ParamList> selectedFilters = new HashMap<>();
            ParamList selectedFetishersIds = new ParamList("amigo");
            selectedFetishersIds.addValue(fetisher.getUserId());
            selectedFilters.put("amigo", selectedFetishersIds);
            // Requests entries from offset 0 with a page size of 24 around the current location.
            // Errors are ignored, so the row stays hidden.
            ApiClient.getInstance().getUserList(hostActivity.getApplicationContext(),
                    GlobalData.getInstance().getLocation(),
                    0,
                    24,
                    selectedFilters,
                    true,
                    false,
                    false,
                    new ApiClient.JsonIndexCallback() {

                        @Override
                        public void onResult(JSONArray fetishers, int totalCount) {
                            // Results that arrive after detach or with no entries are dropped.
                            if (hostActivity == null || fetishers == null || fetishers.length() <= 0)
                                return;
                            // The row is looked up and shown only once results exist, so a profile
                            // without validators keeps it hidden.
                            LinearLayout validatorsWrap = (LinearLayout) rootView.findViewById(R.id.validatorsWrap);
                            LinearLayout validatorsContainer = (LinearLayout) rootView.findViewById(R.id.validatorsContainer);
                            TextView validatorsHeader = (TextView) rootView.findViewById(R.id.validatorsHeader);
                            validatorsWrap.setVisibility(View.VISIBLE);
                            // The header shows the server's total count, while at most 24
                            // validators are listed.
                            validatorsHeader.setText(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "validators_num").replace("<$number$>", "" + totalCount));
                            // Entries that fail to parse are skipped and logged. Indexes in
                            // validators can therefore be lower than in the JSON array.
                            final ArrayList<WPRFetisher> validators = new ArrayList<>();
                            for (int i = 0; i < fetishers.length(); i++) {
                                try {
                                    validators.add(new WPRFetisher(fetishers.getJSONObject(i)));
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            // Each tile gets its index, so a tap opens the pager at the matching
                            // profile.
                            for (int i = 0; i < validators.size(); i++) {
                                addValidatorView(validators.get(i), validatorsContainer, validators, i);
                            }
                        }
                    },
                    new ApiClient.CounterCallback() {

                        @Override
                        public void onError(int errorCode) {
                        }
                    });
        }
    }

    /**
     * Adds one 70 dp tile with the user's masked picture, name, distance and online dot to
     * validatorsContainer. Tapping it opens ProfilesPagerActivity over the whole validators list.
     */
    private void addValidatorView(final WPRFetisher currentFetisher, LinearLayout validatorsContainer, final ArrayList<WPRFetisher> validators, final int currentIndex) {
        // Returns without adding a tile when there is no host activity.
        if (hostActivity == null)
            return;
        final int imageDimension = AppUtils.dpToPx(70, hostActivity.getApplicationContext());

        // Inflated without a parent; the LinearLayout params set below size it.
        RelativeLayout fetisherItem = (RelativeLayout) hostActivity.getLayoutInflater().inflate(R.layout.main_menu_user_template, null);

        final ImageView maskImage = (ImageView) fetisherItem.findViewById(R.id.maskImage);

        final View progressBar = fetisherItem.findViewById(R.id.progressBar);

        RelativeLayout contentContainer = (RelativeLayout) fetisherItem.findViewById(R.id.contentContainer);

        TextView username = (TextView) fetisherItem.findViewById(R.id.usernameTemplate);
        TextView distance = (TextView) fetisherItem.findViewById(R.id.distance);
        ImageView usernameStatus = (ImageView) fetisherItem.findViewById(R.id.isOnline);

        LinearLayout.LayoutParams rl1 = new LinearLayout.LayoutParams(imageDimension, LinearLayout.LayoutParams.WRAP_CONTENT);
        // All items but the first get a 10 dp left gap.
        if (currentIndex > 0) {
            rl1.leftMargin = AppUtils.dpToPx(10, hostActivity.getApplicationContext());
        }
        fetisherItem.setLayoutParams(rl1);

        // The template's content and spinner are switched on. The spinner hides once the picture
        // arrives.
        contentContainer.setVisibility(View.VISIBLE);
        ((RelativeLayout.LayoutParams) maskImage.getLayoutParams()).width = imageDimension;
        progressBar.setVisibility(View.VISIBLE);
        // Picture URL sized to the tile width and requested as JPG.
        String imageUrl = ImageUtils.buildFormattedImageUrl(AppUtils.prefixWithMediaUrl(currentFetisher.getDisplayProfilePicture(false)),
                imageDimension, 0, ImageUtils.ImageFormat.JPG, 0, 90);
        ImageSize imageSize = new ImageSize(imageDimension, imageDimension);
        // NonViewAware loads the bitmap without binding it to a view. The mask is applied in
        // onLoadingComplete instead.
        NonViewAware imageAware = new NonViewAware(imageSize, ViewScaleType.CROP);

        ImageLoader.getInstance().displayImage(imageUrl, imageAware, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (AppPreferences.getInstance().isDebug(hostActivity.getApplicationContext()))
                    Log.d(getClass().getName(), "Loading image failed");
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Skipped when the host activity is gone by the time the image arrives.
                if (hostActivity != null) {
                    progressBar.setVisibility(View.GONE);
                    ImageUtils.setMaskedImage(hostActivity.getApplicationContext(), maskImage, loadedImage, R.drawable.mask_android, imageDimension);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if (AppPreferences.getInstance().isDebug(hostActivity.getApplicationContext()))
                    Log.d(getClass().getName(), "Loading image cancelled");
            }
        });

        username.setText(currentFetisher.getUsername());
        // Distance is shown only when the validator has a GPS position. It is measured from one's
        // own GPS position, not from the current location.
        if (currentFetisher.getGps() != null) {
            distance.setText(LocaleUnits.formatDistance(AppUtils.distanceKm(GlobalData.getInstance().getMySelf().getGps(), currentFetisher.getGps()), hostActivity.getApplicationContext()));
        }
        // The online dot stays hidden unless the validator is online.
        if (currentFetisher.isOnline()) {
            usernameStatus.setVisibility(View.VISIBLE);
        }
        AppUtils.enableTouchFade(fetisherItem);

        fetisherItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainMenuListMorePopUpIntent = new Intent(hostActivity.getApplicationContext(), ProfilesPagerActivity.class);
                // The list, the id of the profile these validators belong to, and the tapped index
                // go to the pager. 7 is the request code.
                mainMenuListMorePopUpIntent.putParcelableArrayListExtra("fetishers", validators);
                mainMenuListMorePopUpIntent.putExtra("validators", fetisher.getUserId());
                mainMenuListMorePopUpIntent.putExtra("position", currentIndex);
                // The validator's profile opens in a pager over the whole fetched list, starting
                // at the tapped item.
                startActivityForResult(mainMenuListMorePopUpIntent, 7);
            }
        });

        validatorsContainer.addView(fetisherItem);
    }

    /**
     * Public entry for the kinks panel, called after the full profile loads. A profile with no
     * survey votes keeps the panel hidden and skips the button setup.
     */
    public void setupKinksPanel() {
        if (fetisher.getSurveyVotes().isEmpty())
            return;
        kinksPanel = (AnimatedFromPartialParenRelativeLayout) rootView.findViewById(R.id.bottomAllWrapper);
        kinksPanel.setVisibility(View.VISIBLE);
        // The work needs a finished layout to read the panel and button heights, so it runs in a
        // global layout listener.
        kinksPanel.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // The panel is pushed down so that only its button strip stays on screen.
                        // The offset is the panel height minus the button wrapper height.
                        int buttonHeaderHeight = AppUtils.getViewHeight(kinksPanel) - AppUtils.getViewHeight(bottomButtonWrapper);
                        kinksPanel.layout(0, buttonHeaderHeight, kinksPanel.getWidth(), kinksPanel.getHeight() - buttonHeaderHeight);
                        ((RelativeLayout.LayoutParams) kinksPanel.getLayoutParams()).topMargin = buttonHeaderHeight;
                        // The panel stores the same offset as its starting top margin, and the
                        // layout params carry it too, so later layouts keep the panel collapsed.
                        kinksPanel.setInitialTopMargin(buttonHeaderHeight);
                        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.kinksSurveyList).getLayoutParams();
                        // The survey list takes 60% of the parent height, which is the same
                        // distance the open animation slides the panel up.
                        rl.height = (int) (AppUtils.getViewHeight((View) kinksPanel.getParent()) * 0.6);
                        // The strip title is shown only after the panel has been positioned.
                        bottomButtonTitle.setVisibility(View.VISIBLE);
                        // The listener removes itself after the first layout, so the offset is
                        // computed once. The removal method was renamed in API 16, hence the
                        // branch.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            kinksPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            kinksPanel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
        // Touch fade on the strip that opens and closes the panel.
        AppUtils.enableTouchFade(bottomButtonWrapper);

        // The strip's content and click handling are set up once the panel is visible.
        setupKinksButton();
    }

    /**
     * Styles the kinks button strip, fills the survey list once and wires the strip to open or
     * close the panel.
     */
    private void setupKinksButton() {
        // No-banner accounts get 50 dp of bottom padding on firstChild.
        if (GlobalData.getInstance().getMySelf().isNoBannerUser()) {
            View firstChild = rootView.findViewById(R.id.firstChild);
            firstChild.setPadding(firstChild.getPaddingLeft(), firstChild.getPaddingTop(), firstChild.getPaddingRight(), AppUtils.dpToPx(50, hostActivity.getApplicationContext()));
        }
        rootView.findViewById(R.id.bottomButtonBgColor).setBackgroundColor(hostActivity.getApplicationContext().getResources().getColor(R.color.transparent_red_profile_footer));
        // The localized invite, with the username filled in, is passed again as a key to
        // getLocalizedString.
        bottomButtonTitle.setText(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), AppUtils.getLocalizedString(hostActivity, "kinks_questionnaire_3").replace("<$username$>", fetisher.getUsername())));

        StickyListHeadersListView kinksSurveyList = (StickyListHeadersListView) rootView.findViewById(R.id.kinksSurveyList);
        kinksSurveyList.setAreHeadersSticky(false);
        // The adapter and its item listener are set only the first time, so repeated calls do not
        // replace the list.
        if (kinksSurveyList.getAdapter() == null) {
            kinksSurveyList.setAdapter(new SurveyExperienceAdapter(fetisher.getSurveyVotes(), hostActivity.getLayoutInflater(), ContextCompat.getColor(hostActivity.getApplicationContext(), R.color.white)));
            kinksSurveyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Guests get the login popup instead of survey details.
                    if (promptLoginIfGuest())
                        return;
                    // Each row's holder tag carries the survey it shows.
                    Survey survey = ((SurveyExperienceAdapter.ExperienceRowHolder) view.getTag()).survey;

                    SpecificUsersFragment surveyDetails = new SpecificUsersFragment();
                    // Survey details receive the survey id, the position trail and survey ids, and
                    // this page's position when it sits in a pager.
                    Bundle args = new Bundle();
                    args.putInt("surveyId", survey.getSurveyId());
                    args.putBoolean("showHeader", true);
                    args.putString("listPositions", listPositions);
                    args.putString("listSurveyIds", listSurveyIds);
                    if (listPosition != -1)
                        args.putInt(listPosition_str, listPosition);
                    surveyDetails.setArguments(args);
                    // Inside a BaseFragment parent the details cover the pager root; otherwise the
                    // activity adds them.
                    if (ProfileFragment.this.getParentFragment() instanceof BaseFragment) {
                        ((BaseFragment) getParentFragment()).addChildFragment(surveyDetails, R.anim.slide_in_from_right, R.id.profile_pager_root);
                    } else {
                        hostActivity.addFragment(surveyDetails, R.anim.slide_in_from_right);
                    }
                }
            });
        }

        bottomButtonWrapper.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (promptLoginIfGuest())
                    return;
                // A user who has not taken the survey themselves is sent to it instead of seeing
                // the other user's answers.
                if (GlobalData.getInstance().getMySelf().getSurveyVotes().isEmpty()) {
                    hostActivity.showTextOverlay(AppUtils.getLocalizedString(hostActivity, "do_the_survey"), AppUtils.getLocalizedString(hostActivity, "ok43"),
                            null, true, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Only the overlay's main button opens the survey; any button
                                    // hides the overlay.
                                    if (v.getId() == R.id.info_overlay_button) {
                                        SurveyFragment surveys = new SurveyFragment();
                                        Bundle startUpArgs = new Bundle();
                                        startUpArgs.putBoolean("fromProfile", true);
                                        startUpArgs.putInt("FragmentAnimationType", AppTypes.PhotoSide.FRONT.getCode());
                                        surveys.setArguments(startUpArgs);
                                        // Inside a BaseFragment parent the survey covers the pager
                                        // root; otherwise this fragment hosts it in fragment_root.
                                        if (getParentFragment() instanceof BaseFragment) {
                                            ((BaseFragment) getParentFragment()).addChildFragment(surveys, R.anim.slide_in_from_right, R.id.profile_pager_root);
                                        } else {
                                            addChildFragment(surveys, R.anim.slide_in_from_right, R.id.fragment_root);
                                        }
                                    }
                                    hostActivity.hideOverlay(true);
                                }
                            });
                } else {
                    final View clickDummy = rootView.findViewById(R.id.clickDummy);
                    // The tap-outside handler is set on each open, always pointing at the same
                    // close routine.
                    clickDummy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKinksSurvey(clickDummy);
                        }
                    });
                    // The tag "opened" marks the panel as open; null means closed. handleBack and
                    // closeKinksSurvey use the same marker.
                    if (kinksPanel.getTag() == null) {
                        kinksPanel.setTag("opened");
                        // Slides the panel up by 60% of its parent's height. A parent 1000 px tall
                        // moves it by -600 px, matching the list height set in setupKinksPanel.
                        ObjectAnimator anim = ObjectAnimator.ofFloat(
                                kinksPanel, "translationY",
                                -(int) (AppUtils.getViewHeight((View) kinksPanel.getParent()) * 0.6));
                        anim.setDuration(500);
                        anim.start();
                        bottomButtonTitle.setText(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "kinks_questionnaire_5"));
                        // clickDummy covers the rest of the screen while the panel is open, so a
                        // tap outside the panel closes it.
                        clickDummy.setVisibility(View.VISIBLE);

                        // Screen tracking tells one's own survey panel apart from another user's.
                        if (fetisher.isCurrentUser())
                            AppUtils.trackScreen(hostActivity.getApplicationContext(), "Kink Survey Profile");
                        else
                            AppUtils.trackScreen(hostActivity.getApplicationContext(), "Kink Survey other");
                    } else {
                        closeKinksSurvey(clickDummy);
                    }
                }
            }
        });
    }

    /**
     * Closes the kinks panel. It clears the tag and slides the panel back to translation 0 over
     * 500 ms. It also restores the invite title, hides the tap catcher and turns pager swiping
     * back on.
     */
    private void closeKinksSurvey(View dummy) {
        kinksPanel.setTag(null);
        ObjectAnimator anim = ObjectAnimator.ofFloat(kinksPanel, "translationY", 0);
        anim.setDuration(500);
        anim.start();
        bottomButtonTitle.setText(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), AppUtils.getLocalizedString(hostActivity, "kinks_questionnaire_3").replace("<$username$>", fetisher.getUsername())));
        dummy.setVisibility(View.GONE);
        if (profilePager != null) {
            profilePager.setShouldSwipe(true);
        }
    }

    /**
     * Runs its body only once, guarded by initialized. Failures are printed and swallowed, leaving
     * the rest of the setup undone.
     */
    public void finishInitialization() {
        try {
            if (!initialized) {
                initialized = true;
                // Full-image touches go to onTouch, which forwards them to handleFullImageTouch
                // while the full image is visible.
                fullImageView.setOnTouchListener(this);
                // In a pager page the back area lives in the parent's view, so its click is wired
                // from there.
                if (getArguments() != null && this.getArguments().containsKey("position")) {
                    headerBackWrap = (RelativeLayout) getParentFragment().getView().findViewById(R.id.headerBackClickWrap);
                    headerBackWrap.setOnClickListener(this);
                }
                // The hidden dummy input takes focus so the note field does not start focused and
                // open the keyboard.
                dummyKeyboardInput.requestFocus();
                // Fades the header container and the parallax image as the profile scrolls.
                scrollView.setScrollViewListener(new ObservableParallaxScrollView.ParallaxScrollViewListener() {
                    @Override
                    public void onScrollChanged2(ObservableParallaxScrollView scrollView, int x, int y, int oldx, int oldy) {
                        if (layoutContainer != null) {
                            // maxScroll is the smaller of the header height and the scrollable
                            // distance. This lets the fade reach 0 even when the content is too
                            // short to scroll past the whole header.
                            float maxParralax = layoutContainer.getMeasuredHeight();
                            float maxScroll = scrollView.getChildAt(0).getBottom() - scrollView.getMeasuredHeight() < maxParralax ? scrollView.getChildAt(0).getBottom() - scrollView.getMeasuredHeight() : maxParralax;
                            // Alpha falls linearly from 1 at the top to 0 at maxScroll. For
                            // example, y = 150 with maxScroll = 300 gives 0.5. Past maxScroll the
                            // value goes negative and is passed to setViewAlpha unchanged.
                            float alpha = (y - 0.0f) * -1.0f / (maxScroll - 0.0f) + 1.0f;
                            AppUtils.setViewAlpha(layoutContainer, alpha);
                            if (parallaxImage != null) {
                                AppUtils.setViewAlpha(parallaxImage, alpha);
                            }
                        }
                    }
                });

                // The note counter watcher and the nested-scroll touch handling are added together
                // with the rest of this one-time setup.
                addNoteWatcher();
                setupParallaxTouch();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the full profile by user id. On error nothing changes and the page keeps showing the
     * list copy.
     */
    private void loadProfile() {
        ApiClient.getInstance().fetchMySelf(hostActivity.getApplicationContext(), fetisher.getUserId(),
                new ApiClient.MySelfCallback() {
                    @Override
                    public void onError(int errorCode) {
                    }

                    @Override
                    public void onResult(WPRFetisher loadedFetisher) {
                        try {
                            // The freshly loaded profile replaces the list copy, but the favourite
                            // flag from the list copy is kept.
                            boolean wasFavourite = fetisher.getOtherFields().isFavourite();
                            fetisher = loadedFetisher;
                            fetisher.getOtherFields().setFavourite(wasFavourite);

                            // Order matters. The text fields and the spacer come first. Then comes
                            // the picture, whose callback also shows the more-images row, and
                            // finally the kinks panel.
                            showDistance();
                            fillProfileData();
                            addBottomSpacer();

                            loadProfileImage();
                            setupKinksPanel();

                            // The viewer state is restored from the parent pager's flag, so
                            // swiping between profiles keeps the image viewer open or closed.
                            if (getParentFragment() != null && ((ProfilePagerFragment) getParentFragment()).isShowingImages()) {
                                openImageViewer(false, null);
                            } else {
                                hideImageViewer(false);
                            }
                            // The wish list exists only in the WHIPLR flavour.
                            if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR) {
                                setupWishList();
                            }
                        } catch (Exception e1) {
                            // A failure anywhere in the rebuild is printed, and the remaining
                            // steps of the sequence are skipped.
                            e1.printStackTrace();
                        }
                    }
                },
                new ApiClient.CountIntCallback() {
                    @Override
                    public void onError(int errorCode) {
                    }
                });
    }

    /**
     * Shows "<distance> away" under the picture for other users. It is hidden on one's own profile
     * or when no distance can be found.
     */
    private void showDistance() {
        TextView distance = (TextView) rootView.findViewById(R.id.distance);
        try {
            // A missing or zero server distance falls back to computing it from locations. No
            // distance is shown on one's own profile.
            if (Double.isNaN(fetisher.getOtherFields().getDistance()) || fetisher.getOtherFields().getDistance() == 0) {
                if (fetisher.getGps() != null) {
                    if (fetisher.getUserId().equals(GlobalData.getInstance().getMySelf().getUserId())) {
                        distance.setVisibility(View.GONE);
                    } else {
                        // Computed in km from the current location and printed with one decimal,
                        // so 3.456 km reads "3.5". LocaleUnits is not used on this path.
                        distance.setText(String.format("%.1f", Double.valueOf(AppUtils.distanceKm(GlobalData.getInstance().getLocation(), fetisher.getGps()))) + " " + getString(R.string.away));
                        distance.setVisibility(View.VISIBLE);
                    }
                } else {
                    distance.setVisibility(View.GONE);
                }
            } else {
                if (fetisher.getUserId().equals(GlobalData.getInstance().getMySelf().getUserId())) {
                    distance.setVisibility(View.GONE);
                } else {
                    // The server distance is formatted through LocaleUnits.
                    distance.setText(LocaleUnits.formatDistance(fetisher.getOtherFields().getDistance(), hostActivity.getApplicationContext()) + " " + getString(R.string.away));
                    distance.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Labels the Done button and sends its clicks to onClick, which hides the keyboard. The call
     * is wrapped in runOnUiThread.
     */
    private void setupDoneButton() {
        hostActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                doneButton.setText(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "done_big1"));
                doneButton.setOnClickListener(ProfileFragment.this);
                AppUtils.enableTouchFade(doneButton);
            }
        });
    }

    /**
     * The spacer check needs measured heights, so it is posted to scrollContent. Any failure
     * leaves the layout unchanged.
     */
    private void addBottomSpacer() {
        // if there is no text, scrollContent will still have some size so we have to compare it with the scroll view
        scrollContent.post(new Runnable() {

            @Override
            public void run() {
                try {
                    // The spacer is added only when the content below the header is shorter than
                    // the viewport. Its height is half the gap. For example, a viewport of 1000
                    // with content of 1400 and a header of 800 leaves 600, so the spacer is 200.
                    if (scrollContent.getHeight() - layoutContainer.getHeight() < scrollView.getHeight()) {
                        LinearLayout spacer = new LinearLayout(hostActivity.getApplicationContext());
                        spacer.setLayoutParams(new LinearLayout.LayoutParams(0, (scrollView.getHeight() - (scrollContent.getHeight() - layoutContainer.getHeight())) / 2));
                        scrollContent.addView(spacer);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * hostActivity is available from attach time, before onCreateView, for callbacks that arrive
     * early.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = (BaseActivity) activity;
    }

    /**
     * Routes the action buttons, the flag and the header image container to onClick. The note
     * field gets a focus guard for guests and free members.
     */
    private void addListeners() {
        lockButton.setOnClickListener(this);
        favouriteButton.setOnClickListener(this);
        msgsButton.setOnClickListener(this);
        flagImage.setOnClickListener(this);
        layoutContainer.setOnClickListener(this);
        noteInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Guests, and free members, cannot focus the note field. Free members also see the
                // upgrade popup.
                if (hasFocus) {
                    if (promptLoginIfGuest()) {
                        // The focus is moved to the hidden input at once, so the keyboard never
                        // opens for a guest.
                        dummyKeyboardInput.requestFocus();
                    } else if (GlobalData.getInstance().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.FREE) {
                        // The upgrade popup is shown with its own type value, and the focus is
                        // moved away as for guests.
                        hostActivity.showDekadomPopup(13);
                        dummyKeyboardInput.requestFocus();
                    }
                }
            }
        });
        // WHIPLR has the whip button in place of the validator button, which it does not show.
        if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR) {
            whipButton.setOnClickListener(this);
            rootView.findViewById(R.id.validatorButton).setVisibility(View.GONE);
        } else {
            validatorButton.setOnClickListener(this);
        }
    }

    /**
     * Adds the touch fade to every action button, choosing the whip or the validator button by
     * flavour, as addListeners does.
     */
    private void applyClickEffects() {
        AppUtils.enableTouchFade(lockButton);
        AppUtils.enableTouchFade(msgsButton);
        AppUtils.enableTouchFade(favouriteButton);
        AppUtils.enableTouchFade(flagImage);
        AppUtils.enableTouchFade(deleteButton);
        if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR) {
            AppUtils.enableTouchFade(whipButton);
        } else {
            AppUtils.enableTouchFade(validatorButton);
        }
    }

    /**
     * Shows the invite button only on one's own profile in non-WHIPLR flavours. Other profiles
     * hide it, and WHIPLR does not look it up at all.
     */
    private void setupFacebookButton() {
        if (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR) {
            facebookButton = (ImageView) rootView.findViewById(R.id.facebookButton);
            if (fetisher.getUserId().equals(GlobalData.getInstance().getMySelf().getUserId())) {
                facebookButton.setVisibility(View.VISIBLE);

                AppUtils.enableTouchFade(facebookButton);
                // Button type 1 to 3 picks the artwork; any other value keeps the layout default.
                final int type = AppPreferences.getInstance().getFacebookButtonType(hostActivity.getApplicationContext());
                switch (type) {
                    case 1:
                        facebookButton.setImageResource(R.drawable.facebook_profile1);
                        break;
                    case 2:
                        facebookButton.setImageResource(R.drawable.facebook_profile2);
                        break;
                    case 3:
                        facebookButton.setImageResource(R.drawable.facebook_profile3);
                        break;
                    default:
                        break;
                }
                facebookButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The first tap shows the invite prompt; later taps go straight to
                        // inviting friends.
                        if (!facebookInviteSent) {
                            // The event label carries the chosen button type, so the artworks can
                            // be compared.
                            AppUtils.trackEvent(hostActivity.getApplicationContext(), "Facebook invite logo button " + type, "invite facebook", null);
                            hostActivity.showFacebookInvitePopup(-1, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Once the popup's button is pressed, the plain artwork
                                    // replaces the variant.
                                    facebookButton.setImageResource(R.drawable.facebook_profile);
                                    facebookInviteSent = true;
                                }
                            });
                        } else {
                            hostActivity.inviteFacebook();
                        }
                    }
                });

            } else {
                // On other users' profiles the button is hidden.
                facebookButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the full-screen report menu: a header and one row per "report" enum value, each
     * opening ReportAMemberActivity. openReportMenu adds it to the activity's root view.
     */
    private void createReportMenu() {
        reportView = (RelativeLayout) hostActivity.getLayoutInflater().inflate(R.layout.make_a_report_layout, null);
        reportContainer = (RelativeLayout) reportView.findViewById(R.id.makeAReportContainer);
        reportHeader = (TextView) reportView.findViewById(R.id.makeAReportHeader);
        reportListContainer = (LinearLayout) reportView.findViewById(R.id.makeAReportListContainer);

        reportHeader.setText(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "make_report"));

        // Both the wrapper and the inner box send touches to onTouch. A touch on the wrapper
        // closes the menu, while one on the box is consumed.
        reportView.setOnTouchListener(this);
        reportContainer.setOnTouchListener(this);

        // Each report row carries its type id and name to the report screen, plus the picture id
        // when the image viewer is open.
        for (final GeneralEnumerator currentItem : ConfigManager.getInstance().getEnumValues(hostActivity.getApplicationContext(), "report")) {
            TextView currentView = (TextView) hostActivity.getLayoutInflater().inflate(
                    R.layout.template_report_textview, null);

            AppUtils.enableTouchFade(currentView);

            currentView.setText(currentItem.getLocalizedName(hostActivity.getApplicationContext()));

            currentView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Guests get the login popup and no report is started.
                    if (promptLoginIfGuest())
                        return;
                    Intent intent = new Intent(hostActivity.getApplicationContext(), ReportAMemberActivity.class);
                    intent.putExtra("userId", fetisher.getUserId());
                    intent.putExtra("nickName", fetisher.getUsername());
                    intent.putExtra("reportType", currentItem.getCode());
                    intent.putExtra("reportString", currentItem.getLocalizedName(hostActivity.getApplicationContext()));
                    Fragment imagePager = getChildFragmentManager().findFragmentByTag(MultiImagePagerFragment.class.getName());
                    if (imagePager != null) {
                        intent.putExtra("reportedPictureId", ((MultiImagePagerFragment) imagePager)
                                .getImageId());
                    }
                    startActivity(intent);
                    // The menu is removed at once, without the fade.
                    closeReportMenu(false);
                }
            });
            reportListContainer.addView(currentView);
        }
        // The activity root that openReportMenu and closeReportMenu add the menu to and remove it
        // from.
        rootViewGroup = (RelativeLayout) hostActivity.findViewById(R.id.root_view);
    }

    /**
     * Looks up every profile view in rootView. Which detail fields are filled depends on appType,
     * so this must run after appType is set.
     */
    private void findViews(View rootView) {
        statsValue = (TextView) rootView.findViewById(R.id.statsValue);

        myRoleValue = (TextView) rootView.findViewById(R.id.myRoleValue);
        myRoleLabel = (TextView) rootView.findViewById(R.id.myRole);

        bodyTypeValue = (TextView) rootView.findViewById(R.id.bTypeValue);
        bodyTypeLabel = (TextView) rootView.findViewById(R.id.bType);

        experienceLabel = (TextView) rootView.findViewById(R.id.experience);
        experienceValue = (TextView) rootView.findViewById(R.id.experienceValue);

        partnerValue = (TextView) rootView.findViewById(R.id.partnerValue);
        partnerLabel = (TextView) rootView.findViewById(R.id.partner);

        myFetishesLabel = (TextView) rootView.findViewById(R.id.myFetishes);
        myFetishesValue = (TextView) rootView.findViewById(R.id.myFetishesValue);

        hereForLabel = (TextView) rootView.findViewById(R.id.hereFor);
        hereForValue = (TextView) rootView.findViewById(R.id.hereForValue);

        instagramText = (TextView) rootView.findViewById(R.id.instagram);

        aboutMeLabel = (TextView) rootView.findViewById(R.id.aboutMe);
        aboutMeValue = (TextView) rootView.findViewById(R.id.aboutMeValue);

        safeWordLabel = (TextView) rootView.findViewById(R.id.safeWord);
        safeWordValue = (TextView) rootView.findViewById(R.id.safewordValue);

        imIntoLabel = (TextView) rootView.findViewById(R.id.imInto);
        imIntoValue = (TextView) rootView.findViewById(R.id.imIntoValue);

        maxCharsText = (TextView) rootView.findViewById(R.id.maxChars);
        charsCounter = (TextView) rootView.findViewById(R.id.charsCounter);
        slashText = (TextView) rootView.findViewById(R.id.slash);

        // The strip title and wrapper are used by the kinks panel setup and by closeKinksSurvey.
        bottomButtonTitle = (TextView) rootView.findViewById(R.id.bottomButtobTitle);
        bottomButtonWrapper = (RelativeLayout) rootView.findViewById(R.id.bottomButtonWrapper);

        blurredBackground = (ScrollableImageView) rootView.findViewById(R.id.blurredBackground);
        bottomButtonWrapperBg = rootView.findViewById(R.id.bottomButtonWrapperBG);

        // Done button shown while the keyboard is open; its clicks go to onClick.
        doneButton = (TextView) rootView.findViewById(R.id.keyboardDone);
        noteInput = (EditText) rootView.findViewById(R.id.note);
        chatSessionNum = (TextView) rootView.findViewById(R.id.profileChatSessionNum);

        // Read-only note wrapper that free members see over an existing note.
        existingNoteWrap = (RelativeLayout) rootView.findViewById(R.id.existingNoteWrapper);

        noteWrap = (RelativeLayout) rootView.findViewById(R.id.noteWrapper);

        favouriteButton = (RelativeLayout) rootView.findViewById(R.id.favouriteButton);

        lockButton = (RelativeLayout) rootView.findViewById(R.id.lockButton);
        deleteButton = (RelativeLayout) rootView.findViewById(R.id.deleteButton);
        favouriteImage = (ImageView) rootView.findViewById(R.id.favouriteImage);

        validatorImage = (ImageView) rootView.findViewById(R.id.validatorImage);

        lockImage = (ImageView) rootView.findViewById(R.id.lockImage);
        flagImage = (ImageView) rootView.findViewById(R.id.flagImage);

        // The full image and its layout are the targets of the touch handling and of the fade-out.
        fullImageView = (ImageView) rootView.findViewById(R.id.fullImageView);
        fullImageLayout = (RelativeLayout) rootView.findViewById(R.id.fullImageLayout);

        layoutContainer = (RelativeLayout) rootView.findViewById(R.id.layoutContainer);

        maskLoading = (WhiplrProgressBar) rootView.findViewById(R.id.maskLoading);

        buttonsContainer = (RelativeLayout) rootView.findViewById(R.id.buttonsContainer);
        backText = (TextView) rootView.findViewById(R.id.backText);

        socialLinkWrap = (LinearLayout) rootView.findViewById(R.id.socialLinkWrapper);
        socialLinkImage = (ImageView) rootView.findViewById(R.id.socialLinkImage);

        // The same panel is looked up again by setupKinksPanel before it is used.
        kinksPanel = (AnimatedFromPartialParenRelativeLayout) rootView.findViewById(R.id.bottomAllWrapper);

        // Views of the events section, filled by showEvents and addEventRow.
        guyzLesbEventsTitle = (TextView) rootView.findViewById(R.id.guyz_lesb_events);
        guyzLesbEventsWrap = (RelativeLayout) rootView.findViewById(R.id.guyz_lesb_events_wrap);
        moreEventsContainer = (LinearLayout) rootView.findViewById(R.id.expand_all_events);
        topEventsContainer = (LinearLayout) rootView.findViewById(R.id.top_3_events);
        eventsLeftArrow = (ImageView) rootView.findViewById(R.id.left_arrow);
        eventsRightArrow = (ImageView) rootView.findViewById(R.id.right_arrow);

        competitionsTitle = (TextView) rootView.findViewById(R.id.competitions);
        competitionsContainer = (LinearLayout) rootView.findViewById(R.id.competitionsValueContainer);

        // Views of the public groups section, filled by showPublicGroups and addPublicGroupRow.
        keepersLabel = (TextView) rootView.findViewById(R.id.keepers);
        keepersValue = (TextView) rootView.findViewById(R.id.keepersValue);
        topPublicGroupsContainer = (LinearLayout) rootView.findViewById(R.id.top_3_publicGroups);
        morePublicGroupsContainer = (LinearLayout) rootView.findViewById(R.id.expand_all_publicGroups);
        publicGroupsLeftArrow = (ImageView) rootView.findViewById(R.id.publicGroups_left_arrow);
        publicGroupsRightArrow = (ImageView) rootView.findViewById(R.id.publicGroups_right_arrow);

        moreImagesWrap = (RelativeLayout) rootView.findViewById(R.id.moreImagesWrap);
        moreImagesInnerWrap = (RelativeLayout) rootView.findViewById(R.id.moreImagesInnerWrap);
        aboutEliteWrap = (RelativeLayout) rootView.findViewById(R.id.aboutEliteWrapper);

        isOnlineWrap = (LinearLayout) rootView.findViewById(R.id.isOnlineWrap);
        // Inside the pager the header icons live in the activity; otherwise they are in this
        // layout.
        if (getParentFragment() != null && getParentFragment() instanceof ProfilePagerFragment) {
            headerFavImage = (ImageView) hostActivity.findViewById(R.id.pager_header_fav);
            headerAmigoImage = (ImageView) hostActivity.findViewById(R.id.pager_header_amigo);
        } else {
            headerFavImage = (ImageView) rootView.findViewById(R.id.header_fav);
            headerAmigoImage = (ImageView) rootView.findViewById(R.id.header_amigo);
        }
        publicGroupsWrap = (RelativeLayout) rootView.findViewById(R.id.publicGroups_wrap);

        // Extra detail fields exist only outside WHIPLR. In WHIPLR these fields stay null and must
        // not be used.
        if (appType != AppTypes.Orientation.WHIPLR) {
            fromLabel = (TextView) rootView.findViewById(R.id.from);
            fromValue = (TextView) rootView.findViewById(R.id.fromValue);
            hasKidsLabel = (TextView) rootView.findViewById(R.id.hasKids);
            hasKidsValue = (TextView) rootView.findViewById(R.id.hasKidsValue);

            hairLabel = (TextView) rootView.findViewById(R.id.hair);
            hairValue = (TextView) rootView.findViewById(R.id.hairValue);

            bodyHairLabel = (TextView) rootView.findViewById(R.id.bodyHair);
            bodyHairValue = (TextView) rootView.findViewById(R.id.bodyHairValue);

            ethnicityLabel = (TextView) rootView.findViewById(R.id.etnicity);
            ethnicityValue = (TextView) rootView.findViewById(R.id.etnicityValue);

            occupationLabel = (TextView) rootView.findViewById(R.id.occupation);
            occupationValue = (TextView) rootView.findViewById(R.id.occupationValue);

            tribLabel = (TextView) rootView.findViewById(R.id.trib);
            tribValue = (TextView) rootView.findViewById(R.id.tribValue);

            hivLabel = (TextView) rootView.findViewById(R.id.hiv);
            hivValue = (TextView) rootView.findViewById(R.id.hivValue);

            validatorButton = (RelativeLayout) rootView.findViewById(R.id.validatorButton);
        } else {
            whipButton = (RelativeLayout) rootView.findViewById(R.id.whipButton);
        }
    }

    /**
     * Fetches views that sit partly outside this page. The dummy keyboard input and the profile
     * pager come from the activity, so profilePager is null when the activity has no pager.
     */
    private void findPagerViews() {
        dummyKeyboardInput = (EditText) hostActivity.findViewById(R.id.dummyForKeyboardClose);
        scrollContent = (LinearLayout) rootView.findViewById(R.id.scrollViewLayout);
        profileHeader = (RelativeLayout) rootView.findViewById(R.id.profileHeader);
        profilePager = (CustomProfileViewPager) hostActivity.findViewById(R.id.pager);
        scrollView = (ObservableParallaxScrollView) rootView.findViewById(R.id.observableScroll);
        msgsButton = (RelativeLayout) rootView.findViewById(R.id.msgsButton);
        focusView = (LinearLayout) rootView.findViewById(R.id.requestFocus);
    }

    /**
     * Sets the fixed labels; the value fields are filled later by fillProfileData.
     */
    private void setLocalizedTexts() {
        backText.setText(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "back"));
        myRoleLabel.setText(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "my_role"));
        experienceLabel.setText(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "my_experience"));
        partnerLabel.setText(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "my_partner1"));
        myFetishesLabel.setText(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "my_fetishes"));
        hereForLabel.setText(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "looking_for1"));
        aboutMeLabel.setText(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "my motto1"));
        safeWordLabel.setText(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "my_safe_wrd"));
        bodyTypeLabel.setText(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "body_type"));

        // For the edittext we create a spannable and assign it to the hint. This is because the hint cannot be two different sizes

        String part1 = AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "make_note");
        String part2 = AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "nly_you_willsee");
        SpannableString noteHint = new SpannableString(part1 + part2);

        // Both spans cover only part2, so the second sentence of the hint is grey and 80% size.
        // The offsets come from indexOf; if part1 also contains part2, the earlier match is
        // styled.
        noteHint.setSpan(new ForegroundColorSpan(ContextCompat.getColor(hostActivity.getApplicationContext(), R.color.medium_body)), noteHint.toString().indexOf(part2), noteHint.toString().indexOf(part2) + part2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // Scales the second sentence to 80% of the hint size.
        RelativeSizeSpan heightSpan = new RelativeSizeSpan(0.8f);

        noteHint.setSpan(heightSpan, noteHint.toString().indexOf(part2), noteHint.toString().indexOf(part2) + part2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        noteInput.setHint(noteHint);
    }

    /**
     * Loads the main picture at screen width. An empty path or a failed load shows the masked
     * default avatar for the profile's gender. Every path ends in onProfileImageLoaded.
     */
    private void loadProfileImage() {
        String imagePath = fetisher.getDisplayProfilePicture(alwaysShowActions);
        final int imageDimension = AppUtils.getScreenSize(hostActivity).x;
        // An empty image path shows the default picture for the gender straight away.
        if (!imagePath.isEmpty()) {
            // The URL is built for the screen width without a mask.
            String url = ImageUtils.buildImageUrl(imagePath, imageDimension, 0, AppTypes.MaskType.NO_MASK, 0, 50);
            ImageLoader.getInstance().loadImage(url, new ImageSize(imageDimension, 0), new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // gender must be non-null here, since its code picks the default avatar.
                    Bitmap defaultPic = ImageUtils.getMaskedImage(hostActivity.getApplicationContext(), AppUtils.getDefaultAvatar(hostActivity.getApplicationContext(), imageDimension, fetisher.getGender().getCode()), R.drawable.mask_android, imageDimension);
                    onProfileImageLoaded(defaultPic);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    onProfileImageLoaded(loadedImage);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        } else {
            Bitmap defaultPic = ImageUtils.getMaskedImage(hostActivity.getApplicationContext(), AppUtils.getDefaultAvatar(hostActivity.getApplicationContext(), imageDimension, fetisher.getGender().getCode()), R.drawable.mask_android, imageDimension);
            onProfileImageLoaded(defaultPic);
        }
    }

    /**
     * Puts the picture in place, then shows what depends on the profile: elite info, the delete
     * action, the more-images row, the online dot and the badge. Any exception is swallowed.
     */
    private void onProfileImageLoaded(Bitmap bitmap) {
        try {
            final DeletableImageView imageView = (DeletableImageView) rootView.findViewById(R.id.profileImage);
            if (fetisher.isElite()) {
                // The elite block is posted so that it runs after the current layout pass.
                rootView.post(new Runnable() {

                    @Override
                    public void run() {
                        String eliteTxt = "";
                        // Elite categories are joined with ", ". An empty list shows the generic
                        // elite text.
                        for (int i = 0; i < fetisher.getEliteCategories().size(); i++) {
                            eliteTxt += fetisher.getEliteCategories().get(i);
                            if (i < fetisher.getEliteCategories().size() - 1) {
                                eliteTxt += ", ";
                            }
                        }
                        TextView eliteText = (TextView) rootView.findViewById(R.id.elite_text);
                        TextView aboutElite = (TextView) rootView.findViewById(R.id.aboutElite);
                        AppUtils.enableTouchFade(aboutElite);
                        aboutEliteWrap.setVisibility(View.VISIBLE);
                        if (!eliteTxt.isEmpty())
                            eliteText.setText(eliteTxt);
                        else
                            eliteText.setText(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "elite"));
                        aboutElite.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Only signed-in members open the elite page; guests get the login
                                // popup.
                                if (GlobalData.getInstance().getMySelf() != null && !GlobalData.getInstance().getMySelf().isAnonymous()) {
                                    hostActivity.addFragment(new EliteAboutFragment(), R.anim.slide_in_from_right);
                                } else {
                                    hostActivity.showAnonymousPopup();
                                }
                            }
                        });
                        ((LinearLayout.LayoutParams) moreImagesWrap.getLayoutParams()).topMargin -= AppUtils.dpToPx(30, hostActivity);
                    }
                });
            }
            imageView.setImageBitmap(bitmap);

            // Tapping the delete action asks for confirmation before anything is blocked.
            if (deleteButton != null) {
                deleteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        confirmDelete(imageView);
                    }
                });
            }

            hostActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // maskLoading is null once dismissPopup has run, which is why the
                        // exception is caught here.
                        maskLoading.setVisibility(View.GONE);
                    } catch (NullPointerException e) {
                        if (AppPreferences.getInstance().isDebug(hostActivity.getApplicationContext()))
                            e.printStackTrace();
                    }
                }
            });
            showMoreImages();

            if (fetisher.isOnline()) {
                isOnlineWrap.setVisibility(View.VISIBLE);
            }

            // Non-free profiles in the WHIPLR flavour get an overlay badge on the picture.
            if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR && fetisher.getDekadomStatus() != WPRFetisher.DekadomStatus.FREE) {
                // check for deka
                int dekaImage = R.drawable.deka_ind_prf;
                if (fetisher.getGender() != null) {
                    // Gender id 1 gets the first badge image; every other gender gets the second.
                    if (fetisher.getGender().getCode() != 1) {
                        dekaImage = R.drawable.deka_ind2_prf;
                    }
                }
                ImageView dekaOverlay = (ImageView) rootView.findViewById(R.id.dekaInd);
                dekaOverlay.setImageResource(dekaImage);
                dekaOverlay.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            if (AppPreferences.getInstance().isDebug(hostActivity.getApplicationContext()))
                e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation, then grants or revokes private photo access for this profile.
     * isAccessGranted chooses both the confirmation text and the direction.
     */
    private void togglePhotoAccess() {
        String confirmMsg = AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "rusure_private")
                .replace("<$username$>", fetisher.getUsername());
        if (fetisher.isAccessGranted()) {
            confirmMsg = AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "revoke_user_grant")
                    .replace("<$username$>", fetisher.getUsername());
        }
        hostActivity.showTextOverlay(confirmMsg, AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "cancel18"), AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "ok62"),
                true, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Only the second overlay button confirms; every button hides the overlay
                        // at the end.
                        if (v.getId() == R.id.info_overlay_second_button) {

                            // The lock icon and permission flip before the request is sent, and
                            // flip back if it fails.
                            if (!fetisher.isAccessGranted()) {
                                lockImage.setImageResource(R.drawable.user_photo_open);
                                fetisher.addPermission(WPRFetisher.PermissionType.GRANTED.getCode());
                                ApiClient.getInstance().grantPrivatePhotos(hostActivity.getApplicationContext(), fetisher.getUserId(), new ApiClient.CompletionCallback() {

                                    @Override
                                    public void onError(int errorCode) {
                                        lockImage.setImageResource(R.drawable.user_photo_locked);
                                        fetisher.togglePermission(WPRFetisher.PermissionType.GRANTED.getCode());
                                        hostActivity.showNetworkErrorPopup();
                                    }

                                    @Override
                                    public void onComplete() {
                                    }
                                });
                            } else {
                                lockImage.setImageResource(R.drawable.user_photo_locked);
                                // togglePermission clears GRANTED here, and on error addPermission
                                // puts it back.
                                fetisher.togglePermission(WPRFetisher.PermissionType.GRANTED.getCode());
                                ApiClient.getInstance().revokePrivatePhotos(hostActivity.getApplicationContext(), fetisher.getUserId(), new ApiClient.CompletionCallback() {

                                    @Override
                                    public void onError(int errorCode) {
                                        lockImage.setImageResource(R.drawable.user_photo_open);
                                        fetisher.addPermission(WPRFetisher.PermissionType.GRANTED.getCode());
                                        hostActivity.showNetworkErrorPopup();
                                    }

                                    @Override
                                    public void onComplete() {
                                    }
                                });
                            }
                        }
                        hostActivity.hideOverlay(true);
                    }
                });
    }

    private void showMoreImages() {
        // The "+N more" row appears only when there is more than one file. For example, 4 files
        // show "+3".
        if (fetisher.getFiles().size() > 1) {
            ImageView moreImagesBg = (ImageView) rootView.findViewById(R.id.moreImagesBg);
            moreImagesBg.setVisibility(View.VISIBLE);

            TextView moreImagesTxt = (TextView) rootView.findViewById(R.id.moreImagesTxt);
            moreImagesTxt.setText("+" + (fetisher.getFiles().size() - 1) + " " + AppUtils.getLocalizedString(hostActivity, "more"));
            moreImagesTxt.setVisibility(View.VISIBLE);
            AppUtils.enableTouchFade(moreImagesInnerWrap);
            moreImagesInnerWrap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPhotos();
                }
            });

            // The private-file count and the lock state appear only on other users' profiles.
            if (!fetisher.isCurrentUser()) {
                if (fetisher.hasPrivateFiles()) {
                    rootView.findViewById(R.id.morePtovWrap).setVisibility(View.VISIBLE);
                    TextView morePicturesText = (TextView) rootView.findViewById(R.id.morePtovTxt);
                    morePicturesText.setText("(" + fetisher.countPrivateFiles()
                            + " " + AppUtils.getLocalizedString(hostActivity, "ph_pager_private_cnt2") + ")");
                    // When isAccessGrantedToMe is true, the lock icon switches to the unlocked
                    // artwork.
                    if (fetisher.isAccessGrantedToMe()) {
                        ImageView lockPicsProfile = (ImageView) rootView.findViewById(R.id.lockPicsProfile);
                        lockPicsProfile.setImageResource(R.drawable.unlocked_pics_profile);
                    }
                }
            }
        }
    }

    /**
     * One's own profile opens the photo manager with request code 5. Another user's profile opens
     * the viewer with the profile as "user" and request code 10.
     */
    private void openPhotos() {
        Intent openPhotosIntent;
        if (fetisher.isCurrentUser()) {
            openPhotosIntent = new Intent(hostActivity, AddPhotosTabbedActivity.class);
            startActivityForResult(openPhotosIntent, 5);
        } else {
            openPhotosIntent = new Intent(hostActivity, ViewPhotosTabbedActivity.class);
            openPhotosIntent.putExtra("user", fetisher);
            startActivityForResult(openPhotosIntent, 10);
        }
    }

    /**
     * Entry point for opening the viewer from a tap, the arguments, loadProfile or the pager.
     */
    private void openImageViewer(final boolean withAnimation, final String forImage) {
        // While the profile has no files yet, this retries every 100 ms with no limit until files
        // arrive.
        if (!fetisher.getFiles().isEmpty()) {
            showImageViewer(withAnimation, forImage);
        } else {
            // retry until the images of the profile are available
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    openImageViewer(withAnimation, forImage);
                }
            }, 100);
        }
    }

    /**
     * Guests get the login popup and nothing opens.
     */
    private void showImageViewer(final boolean withAnimation, String forImage) {
        if (!promptLoginIfGuest()) {
            // The viewer is not opened over the keyboard. The request is saved, the keyboard is
            // closed, and the keyboard listener opens it afterwards.
            if (keyboardOpen) {
                AppUtils.hideKeyboard(noteInput);
                pendingImageOpen = true;
                pendingImageAnimated = withAnimation;
                pendingImageId = forImage;
            } else {
                int index = 0;
                // Unknown or null image ids fall back to the first image. Index 0 is not put in
                // the arguments.
                if (forImage != null) {
                    for (int i = 0; i < fetisher.getFiles().size(); i++) {
                        FileModel model = fetisher.getFiles().get(i);
                        if (model.getId() != null && model.getId().equals(forImage)) {
                            index = i;
                            break;
                        }
                    }
                }
                // The viewer is a child fragment in multipleImagesContainer. It is found later by
                // its class name as tag.
                final MultiImagePagerFragment imagePager = new MultiImagePagerFragment();
                Bundle picturesArgs = new Bundle();
                picturesArgs.putParcelable("user", fetisher);
                if (index != 0) {
                    picturesArgs.putInt("position", index);
                }

                imagePager.setArguments(picturesArgs);
                // withAnimation chooses the fade-in; 0 means no animation.
                addChildFragment(imagePager, withAnimation ? R.anim.alpha_anim_in : 0, R.id.multipleImagesContainer);
                View imageFlag = rootView.findViewById(R.id.imageFlag);
                // In the pager the flag lives in the parent's view, and no listener is set on it
                // here. Outside a pager, the flag in this layout opens the report menu.
                if (getParentFragment() instanceof ProfilePagerFragment) {
                    imageFlag = getParentFragment().getView().findViewById(R.id.pagerImageFlag);
                } else {
                    imageFlag.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            openReportMenu();
                        }
                    });
                }

                // One's own profile never shows the report flag. Other profiles get it, wired to
                // the report menu outside the pager.
                if (fetisher.isCurrentUser() && profilePager != null && profilePager.getCurrentItem() == 0) {
                    imageFlag.setVisibility(View.GONE);
                    imageFlag.setOnClickListener(null);
                } else if (fetisher.isCurrentUser()) {
                    imageFlag.setVisibility(View.GONE);
                    imageFlag.setOnClickListener(null);
                } else {
                    imageFlag.setVisibility(View.VISIBLE);
                    AppUtils.enableTouchFade(imageFlag);
                }

                // The viewer calls back for header toggling, competition info, likes and sharing,
                // and each call is routed to the right container.
                imagePager.setPhotoPagerCallback(new MultiImagePagerFragment.PhotoPagerCallback() {
                    @Override
                    public void onVisibilityToggled() {
                        // The header to toggle is the parent's header for a pager page opened with
                        // a position. Otherwise it is the activity's header when there is a pager,
                        // or this fragment's own header.
                        View header;
                        if (getArguments() != null && getArguments().containsKey("position")) {
                            header = getParentFragment().getView().findViewById(R.id.header);
                        } else if (profilePager != null) {
                            header = hostActivity.findViewById(R.id.header);
                        } else {
                            header = rootView.findViewById(R.id.profileHeader);
                        }
                        // Tapping an image toggles the header and banner. With the header hidden,
                        // pager swiping is turned off so swipes page through the images.
                        if (header.getVisibility() == View.VISIBLE) {
                            header.setVisibility(View.GONE);
                            AdManager.getInstance().hideBanner();
                            if (profilePager != null)
                                profilePager.setShouldSwipe(false);
                        } else {
                            header.setVisibility(View.VISIBLE);
                            AdManager.getInstance().showBanner(LorrinoAnalytics.getInstance().getDefaultAdvertiser(ProfileFragment.this));
                            if (profilePager != null)
                                profilePager.setShouldSwipe(true);
                        }
                    }

                    @Override
                    public void showCompetitionInfo(FileModel imageModel, String overlayImage) {
                        RelativeLayout share;
                        if (getParentFragment() instanceof ProfilePagerFragment) {
                            share = (RelativeLayout) hostActivity.findViewById(R.id.shareWrapper);
                        } else {
                            share = (RelativeLayout) rootView.findViewById(R.id.profileShare);
                        }

                        if (share != null && imageModel == null) {
                            share.setVisibility(View.GONE);
                            share.setOnClickListener(null);
                        }
                    }

                    @Override
                    public void openLikes(Bundle args) {
                        // Likes open only on one's own profile.
                        if (fetisher.getUserId().equals(GlobalData.getInstance().getMySelf().getUserId())) {
                            SpecificUsersFragment surveys = new SpecificUsersFragment();
                            surveys.setArguments(args);
                            if (getParentFragment() instanceof ProfilePagerFragment) {
                                ((ProfilePagerFragment) getParentFragment()).addChildFragment(surveys, R.anim.slide_in_from_right, R.id.profile_pager_root);
                            } else {
                                addChildFragment(surveys, R.anim.slide_in_from_right, R.id.fragment_root);
                            }
                        }
                    }

                    @Override
                    public void openShare(Post post, final WPRFetisher user) {
                        // Share for a post in the viewer. Inside the pager it uses the pager root,
                        // so the share screens cover the whole pager.
                        SharePopupMenu postPopup = new SharePopupMenu(hostActivity);
                        final ViewGroup rootGroup = (ViewGroup) hostActivity.findViewById(R.id.root_view);
                        final int rootId = getParentFragment() instanceof ProfilePagerFragment ? R.id.profile_pager_root
                                : R.id.fragment_root;
                        postPopup.showForPost(rootGroup, getParentFragment() instanceof ProfilePagerFragment ? (BaseFragment) getParentFragment()
                                : ProfileFragment.this, rootId, post, post.getItemUrl());
                    }
                });
                // A non-null profilePager is taken to mean the parent is a ProfilePagerFragment.
                // While the viewer is open, the own-profile edit menu or the other-profile more
                // menu is hidden, and hideImageViewer shows it again.
                if (profilePager != null && ((ProfilePagerFragment) getParentFragment()).getCurrentFetisher().isCurrentUser()) {
                    View pagerHeaderMore = hostActivity.findViewById(R.id.pagerMenuEditProfile);
                    if (pagerHeaderMore != null) {
                        pagerHeaderMore.setVisibility(View.GONE);
                    }
                } else {
                    View pagerHeaderMore = hostActivity.findViewById(R.id.pagerHeaderMore);
                    if (pagerHeaderMore != null) {
                        pagerHeaderMore.setVisibility(View.GONE);
                    }
                }
                // The note keyboard is not tracked while the viewer covers the profile;
                // hideImageViewer starts listening again.
                clearListeners();
            }
        }
    }

    /**
     * Tracks the viewer's current picture with a 1-based number, so position 0 is tracked as pic1.
     */
    public void trackCurrentImage() {
        MultiImagePagerFragment imagePager = (MultiImagePagerFragment) getChildFragmentManager().findFragmentByTag(MultiImagePagerFragment.class.getName());
        if (imagePager != null)
            AppUtils.trackScreen(hostActivity.getApplicationContext(), "Profile other user  - pic" + (imagePager.getCurrentPosition() + 1));
    }

    /**
     * Removes the viewer if present and restores the header menus. It then resumes keyboard
     * listening and hides the image flag; with no viewer open only those last two steps run.
     */
    private void hideImageViewer(boolean animated) {
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag(MultiImagePagerFragment.class.getName()) != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fm.findFragmentByTag(MultiImagePagerFragment.class.getName()));
            // commitAllowingStateLoss lets the removal go through even after the state has been
            // saved.
            transaction.commitAllowingStateLoss();

            if (profilePager != null && ((ProfilePagerFragment) this.getParentFragment()).getCurrentFetisher().isCurrentUser()) {
                RelativeLayout share;
                if (getParentFragment() instanceof ProfilePagerFragment) {
                    share = (RelativeLayout) hostActivity.findViewById(R.id.shareWrapper);
                } else {
                    share = (RelativeLayout) hostActivity.findViewById(R.id.profileShare);
                }

                View pagerHeaderMore = hostActivity.findViewById(R.id.pagerMenuEditProfile);
                if (pagerHeaderMore != null) {
                    pagerHeaderMore.setVisibility(View.VISIBLE);
                }
            } else {
                View pagerHeaderMore = hostActivity.findViewById(R.id.pagerHeaderMore);
                if (pagerHeaderMore != null) {
                    pagerHeaderMore.setVisibility(View.VISIBLE);
                }
            }
        }
        // Runs whether or not a viewer was open, so loadProfile's call also starts keyboard
        // listening for pager pages.
        listenToKeyboard();

        View imageFlag = rootView.findViewById(R.id.imageFlag);
        if (getParentFragment() instanceof ProfilePagerFragment) {
            imageFlag = getParentFragment().getView().findViewById(R.id.pagerImageFlag);
        }
        imageFlag.setVisibility(View.GONE);
    }

    /**
     * Entry for the delete action. It is ignored during a block or for guests. When the block
     * limit is reached it shows the upgrade popup; otherwise it confirms and then starts
     * animateDelete.
     */
    private void confirmDelete(final DeletableImageView imageView) {
        if (blockInProgress)
            return;

        if (promptLoginIfGuest())
            return;

        // Blocking may require an upgrade; in that case the popup is shown and nothing is blocked.
        if (GlobalData.getInstance().getMySelf().isProfileBlockLimitReached(hostActivity)) {
            hostActivity.showDekadomPopup(1);
        } else {
            AppUtils.playSound(hostActivity.getApplicationContext(), R.raw.generic_button, 0);

            // The overlay text sizes are set before the overlay is shown.
            hostActivity.setOverlayTextSizes(21, 0, 0);

            hostActivity.showTextOverlay(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "delete_profile").replace("<$username$>", fetisher.getUsername()), AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "cancel"),
                    AppUtils.getLocalizedString(hostActivity, "ok"), true, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.info_overlay_second_button) {
                                hostActivity.hideOverlay(false);
                                // The current picture is taken from the view so it can be restored
                                // if the block fails.
                                animateDelete(imageView, ((BitmapDrawable) imageView.getDrawable()).getBitmap());
                            } else {
                                hostActivity.hideOverlay(true);
                            }
                        }
                    });
        }
    }

    private void saveNote() {
        // Moving focus off the note field first stops further edits to the text being saved.
        focusView.requestFocus();
        // Nothing is sent when the text is empty and no note exists, or when the text matches the
        // stored note exactly. An empty text over an existing note is still sent, which clears it.
        if (noteInput.getText().toString().length() <= 0 && !GlobalData.getInstance().getStringCache().containsKey(fetisher.getUserId())) {
            noteSaving = false;
        } else if (GlobalData.getInstance().getStringCache().containsKey(fetisher.getUserId())
                && GlobalData.getInstance().getStringCache().get(fetisher.getUserId()).equals(noteInput.getText().toString())) {
            noteSaving = false;
        } else {
            if (AppPreferences.getInstance().isDebug(hostActivity.getApplicationContext()))
                Log.d(getClass().getName(), "Adding note " + fetisher.getUsername());
            // Captured once, so the cache stores exactly the text that was sent.
            final String note = noteInput.getText().toString();
            ApiClient.getInstance().saveNote(hostActivity.getApplicationContext(), fetisher.getUserId(), note, new ApiClient.ResultListener() {
                @Override
                public void onError(int errorCode) {
                    // Both error paths show the network popup and clear noteSaving, and neither
                    // updates the cache.
                    hostActivity.showNetworkErrorPopup();
                    noteSaving = false;
                }

                @Override
                public void onSuccess() {
                    try {
                        // The local note cache is updated only after the server accepts the note.
                        GlobalData.getInstance().getStringCache().put(fetisher.getUserId(), note);
                    } catch (Exception e) {
                    }
                    noteSaving = false;
                }
            }, new ApiClient.ErrorCodeListener() {
                @Override
                public void onError(int errorCode) {
                    hostActivity.showNetworkErrorPopup();
                    noteSaving = false;
                }
            });
        }
    }

    /**
     * Handles every action button. A missing activity, guests, an open overlay and a block in
     * progress stop the tap, and most actions also ignore blocked profiles.
     */
    @Override
    public void onClick(View v) {
        if (hostActivity == null) return;
        // Guests may only use the back controls. Everything else prompts a login.
        if (v.getId() != R.id.backClickWrap && v.getId() != R.id.headerBackClickWrap && promptLoginIfGuest())
            return;
        // Taps are ignored while an overlay or a block is in progress.
        if (hostActivity.isOverlayShowing()) {
            return;
        }
        if (blockInProgress)
            return;
        int id = v.getId();
        // The whip button exists only in WHIPLR; taps on a profile the viewer has blocked are
        // ignored.
        if (id == R.id.whipButton) {
            if (GlobalData.getInstance().getMySelf().getMyBlocks().contains(fetisher.getUserId()))
                return;
            // A spark is sent only when it is allowed for this user; otherwise an explanation is
            // shown.
            if (AppUtils.canSendSpark(fetisher.getUserId())) {
                openSparkChat();
            } else {
                hostActivity.showTextOverlay(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "cant_send_spark1"), AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "ok"),
                        null, true, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hostActivity.hideOverlay(true);
                            }
                        });
            }
        } else if (id == R.id.lockButton) {
            // Photo access asks for confirmation itself.
            togglePhotoAccess();
        } else if (id == R.id.favouriteButton) {
            AppUtils.playSound(hostActivity.getApplicationContext(), R.raw.generic_button, 0);
            if (GlobalData.getInstance().getMySelf().getMyBlocks().contains(fetisher.getUserId()))
                return;
            toggleFavourite();
        } else if (id == R.id.layoutContainer) {
            // The image viewer does not open without files, over the open menu, or over the report
            // menu.
            if (fetisher.getFiles() == null || fetisher.getFiles().isEmpty() ||
                    hostActivity instanceof MainActivity && ((MainActivity) hostActivity).getResideMenu().isOpen() || reportView != null && reportView.getVisibility() == View.VISIBLE) {
                return;
            }
            // The parent flag and the host callback are set before the viewer opens, so other
            // pages and the host know images are showing.
            if (getParentFragment() != null)
                ((ProfilePagerFragment) getParentFragment()).setShowingImages(true);
            if (callback != null)
                callback.onImagesOpened(true);
            if (GlobalData.getInstance().getMySelf() != null && !GlobalData.getInstance().getMySelf().isAnonymous() && !fetisher.isCurrentUser()) {
                AppUtils.trackScreen(hostActivity.getApplicationContext(), "Profile other user  - pic1");
            }
            // Opens with the fade, at the first image.
            openImageViewer(true, null);
        } else if (id == R.id.validatorButton) {
            AppUtils.playSound(hostActivity.getApplicationContext(), R.raw.generic_button, 0);
            if (GlobalData.getInstance().getMySelf().getMyBlocks().contains(fetisher.getUserId()))
                return;
            toggleValidator();
        } else if (id == R.id.flagImage) {
            if (GlobalData.getInstance().getMySelf().getMyBlocks().contains(fetisher.getUserId()))
                return;
            openReportMenu();
        } else if (id == R.id.msgsButton) {
            AppUtils.playSound(hostActivity.getApplicationContext(), R.raw.generic_button, 0);

            if (GlobalData.getInstance().getMySelf().getMyBlocks().contains(fetisher.getUserId()))
                return;
            // The chat gets the event or survey context the profile was opened from.
            GlobalData.getInstance().setCurrentFetisher(fetisher);
            // The chat opens inside the pager root or this fragment's root, and canOpen closes it
            // on back from either place.
            ChatFragment chatDetails = new ChatFragment();
            Bundle profileBundle = new Bundle();
            profileBundle.putParcelable("fetisher", fetisher);
            if (eventId != null)
                profileBundle.putString(eventId_str, eventId);
            if (surveyId != -1)
                profileBundle.putInt(surveyId_str, surveyId);
            profileBundle.putBoolean("fromProfile", true);
            chatDetails.setArguments(profileBundle);
            if (getParentFragment() instanceof ProfilePagerFragment) {
                ((ProfilePagerFragment) getParentFragment()).addChildFragment(chatDetails, R.anim.slide_in_from_right, R.id.profile_pager_root);
            } else {
                addChildFragment(chatDetails, R.anim.slide_in_from_right, R.id.fragment_root);
            }
        } else if (id != R.id.fullImageLayout) {
            // Taps on the full-image layout do nothing here; only the back and done controls are
            // handled in this branch.
            if (id == R.id.headerBackClickWrap || id == R.id.backClickWrap) {
                // Back first closes the keyboard; only a second back leaves the screen.
                if (keyboardOpen) {
                    AppUtils.hideKeyboard(noteInput);
                } else if (hostActivity != null) {
                    hostActivity.onBackPressed();
                }
            } else if (id == R.id.keyboardDone || id == R.id.headerDoneButton || id == R.id.doneButton) {
                AppUtils.hideKeyboard(noteInput);
            }
        }
    }

    /**
     * Share popup for the whole profile, with the current main picture passed as a bitmap. Inside
     * the pager it attaches to the pager root.
     */
    private void showSharePopup() {
        popupView = new SharePopupMenu(hostActivity);
        ViewGroup group = (ViewGroup) hostActivity.findViewById(R.id.root_view);
        final int rootId = getParentFragment() != null && getParentFragment() instanceof ProfilePagerFragment ? R.id.profile_pager_root
                : R.id.fragment_root;
        popupView.showForUser(group, getParentFragment() instanceof ProfilePagerFragment ? (BaseFragment) getParentFragment()
                : this, rootId, fetisher, ((BitmapDrawable) ((ImageView) rootView.findViewById(R.id.profileImage)).getDrawable())
                .getBitmap());
    }

    /**
     * Opens the spark chat popup. A sent spark is published, stored in the chat cache and added to
     * the chat board.
     */
    private void openSparkChat() {
        hostActivity.attachChatPopup(fetisher, new SparksView.ChatMessageListener() {
            @Override
            public void onSparkFinished(ChatMessage message) {
            }

            @Override
            public void onSparkSent(ChatMessage message) {
                hostActivity.sendPubnubMessage(message);
                ChatCache.getInstance().storeMessage(hostActivity, message);
                GlobalData.getInstance().getChatBoard().addMessage(hostActivity, message, false);
            }
        });
        AppUtils.trackScreen(hostActivity.getApplicationContext(), "Profile spark menu");
    }

    /**
     * Fades the full image out in 300 ms. At the end it hides the layout, clears the viewer flag
     * and callback, turns swiping back on and refits the image, so the next open starts at the
     * fitted scale.
     */
    private void fadeOutFullImage() {
        AlphaAnimation imageAnimation = new AlphaAnimation(1.0f, 0.0f);
        imageAnimation.setDuration(300);
        imageAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fullImageLayout.clearAnimation();
                fullImageLayout.setVisibility(View.GONE);
                if (getParentFragment() != null)
                    ((ProfilePagerFragment) getParentFragment()).setShowingImages(false);
                if (callback != null)
                    callback.onImagesOpened(false);
                if (profilePager != null)
                    profilePager.setShouldSwipe(true);
                fitFullImage();
            }
        });

        fullImageLayout.startAnimation(imageAnimation);
    }

    private void toggleFavourite() {
        // The favourite is added optimistically in every local store. Each failure path below
        // undoes those same stores.
        if (!GlobalData.getInstance().getMySelf().hasMyFavorite(fetisher.getUserId())) {
            favouriteImage.setImageResource(R.drawable.button_favorite_on);
            GlobalData.getInstance().getMySelf().getMyFavorites().add(fetisher.getUserId());
            fetisher.getOtherFields().setFavourite(true);
            AppUtils.setFavouriteStatus(fetisher.getUserId(), true);
            if (hostActivity instanceof MainActivity) {
                ((MainActivity) hostActivity).setFavoriteIcon(fetisher.getUserId(), true);
            }

            // Tracked before the request, so failed adds are counted as well.
            AppUtils.trackEvent(hostActivity.getApplicationContext(), "Add Favorite", "add favorite", null);

            // The action callback's error and the separate error callback both roll back the same
            // stores. The network popup is shown only in the second one.
            ApiClient.getInstance().addFavorite(hostActivity.getApplicationContext(), fetisher.getUserId(), new ApiClient.UserActionCallback() {

                        @Override
                        public void onError(int errorCode) {
                            fetisher.getOtherFields().setFavourite(false);
                            AppUtils.setFavouriteStatus(fetisher.getUserId(), false);
                            GlobalData.getInstance().getMySelf().getMyFavorites().remove(fetisher.getUserId());
                            if (hostActivity instanceof MainActivity) {
                                ((MainActivity) hostActivity).setFavoriteIcon(fetisher.getUserId(), false);
                            }
                            favouriteImage.setImageResource(R.drawable.button_favorite_off);
                        }

                        @Override
                        public void onSuccess() {
                        }
                    },
                    new ApiClient.UserActionErrorCallback() {

                        @Override
                        public void onError(int errorCode) {
                            favouriteImage.setImageResource(R.drawable.button_favorite_off);
                            hostActivity.showNetworkErrorPopup();
                            fetisher.getOtherFields().setFavourite(false);
                            AppUtils.setFavouriteStatus(fetisher.getUserId(), false);
                            if (hostActivity instanceof MainActivity) {
                                ((MainActivity) hostActivity).setFavoriteIcon(fetisher.getUserId(), false);
                            }
                            GlobalData.getInstance().getMySelf().getMyFavorites().remove(fetisher.getUserId());
                            favouriteImage.setImageResource(R.drawable.button_favorite_off);
                        }
                    });
            // When the other user already favourites the current user, the mutual popup is shown
            // without waiting for the server.
            if (fetisher.getMyFavorites().contains(GlobalData.getInstance().getMySelf().getUserId())) {
                hostActivity.openProfileFragment(fetisher);
            }
        } else {
            // Removing a favourite is optimistic in the same way and restored on failure.
            favouriteImage.setImageResource(R.drawable.button_favorite_off);
            fetisher.getOtherFields().setFavourite(false);
            AppUtils.setFavouriteStatus(fetisher.getUserId(), false);
            GlobalData.getInstance().getMySelf().getMyFavorites().remove(fetisher.getUserId());
            if (hostActivity instanceof MainActivity) {
                ((MainActivity) hostActivity).setFavoriteIcon(fetisher.getUserId(), false);
            }

            // Removal has the same two error paths, and both restore the favourite.
            ApiClient.getInstance().removeFavorite(hostActivity.getApplicationContext(), fetisher.getUserId(), new ApiClient.UserReportCallback() {

                        @Override
                        public void onError(int errorCode) {
                            favouriteImage.setImageResource(R.drawable.button_favorite_on);
                            fetisher.getOtherFields().setFavourite(true);
                            AppUtils.setFavouriteStatus(fetisher.getUserId(), true);
                            GlobalData.getInstance().getMySelf().getMyFavorites().add(fetisher.getUserId());
                            if (hostActivity instanceof MainActivity) {
                                ((MainActivity) hostActivity).setFavoriteIcon(fetisher.getUserId(), true);
                            }
                            hostActivity.showNetworkErrorPopup();
                        }

                        @Override
                        public void onSuccess() {
                        }
                    },
                    new ApiClient.UserReportErrorCallback() {

                        @Override
                        public void onError(int errorCode) {
                            favouriteImage.setImageResource(R.drawable.button_favorite_on);
                            hostActivity.showNetworkErrorPopup();
                            fetisher.getOtherFields().setFavourite(true);
                            AppUtils.setFavouriteStatus(fetisher.getUserId(), true);
                            GlobalData.getInstance().getMySelf().getMyFavorites().add(fetisher.getUserId());
                            if (hostActivity instanceof MainActivity) {
                                ((MainActivity) hostActivity).setFavoriteIcon(fetisher.getUserId(), true);
                            }
                        }
                    });
        }
    }

    private void toggleValidator() {
        if (!GlobalData.getInstance().getMySelf().hasMyAmigo(fetisher.getUserId())) {
            // Adding a validator asks for confirmation first; removing one happens immediately.
            hostActivity.showTextOverlay(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "sent_for_approval1").replace("<$username$>", fetisher.getUsername()),
                    AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "cancel13"), AppUtils.getLocalizedString(hostActivity, "ok53"), true, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.info_overlay_second_button) {
                                // The id is added locally and the icon switched on before the
                                // request; onError undoes both.
                                GlobalData.getInstance().getMySelf().getMyAmigos().add(fetisher.getUserId());
                                validatorImage.setImageResource(R.drawable.validator_on);
                                if (hostActivity instanceof MainActivity) {
                                    ((MainActivity) hostActivity).setAmigoIcon(fetisher.getUserId(), true);
                                }
                                ApiClient.getInstance().addToAmigos(hostActivity.getApplicationContext(), fetisher.getUserId(), new ApiClient.AddAmigoCallback() {

                                    @Override
                                    public void onComplete() {
                                        // Tracked only after the server accepts the request.
                                        AppUtils.trackEvent(hostActivity.getApplicationContext(), "Add Amigo", "add amigo", null);
                                    }

                                    @Override
                                    public void onError(int errorCode) {
                                        GlobalData.getInstance().getMySelf().getMyAmigos().remove(fetisher.getUserId());
                                        validatorImage.setImageResource(R.drawable.validator_off);
                                        if (hostActivity instanceof MainActivity) {
                                            ((MainActivity) hostActivity).setAmigoIcon(fetisher.getUserId(), false);
                                        }
                                        hostActivity.showNetworkErrorPopup();
                                    }
                                });
                            }
                            hostActivity.hideOverlay(true);
                        }
                    });
        } else {
            GlobalData.getInstance().getMySelf().getMyAmigos().remove(fetisher.getUserId());
            validatorImage.setImageResource(R.drawable.validator_off);
            if (hostActivity instanceof MainActivity) {
                ((MainActivity) hostActivity).setAmigoIcon(fetisher.getUserId(), false);
            }

            // On failure, the id, the activity icon and the button icon are all restored.
            ApiClient.getInstance().removeFromAmigos(hostActivity.getApplicationContext(), fetisher.getUserId(), new ApiClient.RemoveAmigoCallback() {

                @Override
                public void onComplete() {
                }

                @Override
                public void onError(int errorCode) {
                    GlobalData.getInstance().getMySelf().getMyAmigos().add(fetisher.getUserId());
                    if (hostActivity instanceof MainActivity) {
                        ((MainActivity) hostActivity).setAmigoIcon(fetisher.getUserId(), true);
                    }
                    hostActivity.showNetworkErrorPopup();
                    validatorImage.setImageResource(R.drawable.validator_on);
                }
            });
        }
    }

    /**
     * Plays the delete animation and sends the block request in parallel. The profile is removed
     * only when both have finished. A failure on either path restores successImage and resets the
     * counters.
     */
    private void animateDelete(final DeletableImageView imageView, final Bitmap successImage) {
        // Swiping is locked so the pager cannot move while the profile is being removed.
        if (profilePager != null)
            profilePager.setShouldSwipe(false);
        // While true, onClick, confirmDelete and handleBack all return early, so the user cannot
        // leave or act on the profile mid-block.
        blockInProgress = true;

        // The animation starts 450 ms after the next frame, while the block request goes out at
        // once. The sound is timed to start with the animation.
        imageView.post(new Runnable() {

            @Override
            public void run() {
                imageView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // The block request can fail within the 450 ms delay. In that case no
                        // animation starts and the picture is simply restored.
                        if (!blockFailed) {
                            imageView.playDeleteAnimation("a2_0000_", 15, 0, 0, new ScaledBitmap(successImage,
                                    AppUtils.getScreenSize(hostActivity).x).getBitmap());
                            imageView.setDeleteAnimationListener(new DeletableImageView.DeleteAnimationListener() {
                                @Override
                                public void onAnimationEnd() {
                                    // The animation end and the block request's success both add
                                    // one to blockCounter under this lock. Only the second of the
                                    // two to arrive sees a count of 2 and removes the profile, so
                                    // the finish order does not matter.
                                    synchronized (ProfileFragment.this) {
                                        if (AppPreferences.getInstance().isDebug(hostActivity.getApplicationContext()))
                                            Log.d(getClass().getName(), "AnimationEnd, blockOperationsCounter = " + blockCounter);

                                        blockCounter++;

                                        // A count of 2 means the server already confirmed the
                                        // block while the animation played. Any other count means
                                        // the request is still pending or has failed.
                                        if (blockCounter == 2) {
                                            removeBlockedUser();
                                        } else if (blockFailed) {
                                            imageView.stopDeleteAnimation();
                                            imageView.setImageBitmap(successImage);
                                            blockCounter = 0;
                                            blockFailed = false;
                                            if (AppPreferences.getInstance().isDebug(hostActivity.getApplicationContext()))
                                                Log.d(getClass().getName(), "Animation ended block failed");
                                        }
                                    }
                                }
                            });
                        } else {
                            // The failure arrived before the animation started, so the picture is
                            // restored directly and nothing is animated.
                            imageView.setImageBitmap(successImage);
                            blockCounter = 0;
                            blockFailed = false;
                            if (AppPreferences.getInstance().isDebug(hostActivity.getApplicationContext()))
                                Log.d("", "Failed before animation started");
                        }
                    }
                }, 450);
                final Handler handler = new Handler();

                // The delete sound is scheduled with the same 450 ms delay as the animation.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.playSound(hostActivity.getApplicationContext(), R.raw.delete_user, 0);
                    }
                }, 450);

                // Sent straight away, in parallel with the delayed animation.
                ApiClient.getInstance().blockProfile(hostActivity.getApplicationContext(), fetisher.getUserId(), new ApiClient.BlockUserCallback() {
                            @Override
                            public void onError(int errorCode) {
                                if (AppPreferences.getInstance().isDebug(hostActivity.getApplicationContext()))
                                    Log.d(getClass().getName(), "block error");

                                synchronized (ProfileFragment.this) {
                                    // A count below 1 means the animation has not ended yet, so
                                    // blockFailed is raised and the animation callback restores
                                    // the picture. Otherwise the animation is already done and the
                                    // picture is restored here.
                                    if (blockCounter < 1) {
                                        blockFailed = true;
                                    } else {
                                        imageView.setImageBitmap(successImage);
                                    }
                                    hostActivity.showNetworkErrorPopup();
                                    // Resetting here and clearing blockInProgress lets the user
                                    // try the block again and lifts the early return in onClick
                                    // and handleBack.
                                    blockCounter = 0;
                                    blockInProgress = false;
                                }
                            }

                            @Override
                            public void onSuccess() {
                                synchronized (ProfileFragment.this) {
                                    if (AppPreferences.getInstance().isDebug(hostActivity.getApplicationContext()))
                                        Log.d(getClass().getName(), "block success, blockOperationsCounter = " + blockCounter);

                                    // This is the server half of the two-part handshake described
                                    // in the animation listener above.
                                    blockCounter++;

                                    if (blockCounter == 2) {
                                        removeBlockedUser();
                                    }
                                    // The id is recorded as blocked only after the server confirms
                                    // the block.
                                    GlobalData.getInstance().getMySelf().getMyBlocks().add(fetisher.getUserId());
                                }
                            }
                        }, new ApiClient.CodeListener() {

                            // The second error path behaves like the first.
                            @Override
                            public void onError(int errorCode) {
                                if (AppPreferences.getInstance().isDebug(hostActivity.getApplicationContext()))
                                    Log.d(getClass().getName(), "block error");

                                synchronized (ProfileFragment.this) {
                                    if (blockCounter < 1) {
                                        blockFailed = true;
                                    } else {
                                        imageView.setImageBitmap(successImage);
                                    }
                                    hostActivity.showNetworkErrorPopup();
                                    blockCounter = 0;
                                    blockInProgress = false;
                                }
                            }
                        }
                );
            }
        });
    }

    /**
     * Drops every list entry of this user from the pager and closes the pager when nothing real is
     * left. It then reloads MainActivity's tabs and leaves a standalone profile.
     */
    private void removeBlockedUser() {
        if (AppPreferences.getInstance().isDebug(hostActivity.getApplicationContext()))
            Log.d(getClass().getName(), "removeBlockedUserFromList");
        if (this.getParentFragment() != null && this.getParentFragment() instanceof ProfilePagerFragment) {
            // Every list entry with this id is removed, and the index steps back after each
            // removal so the next entry is not skipped.
            for (int x = 0; x < ((ProfilePagerFragment) getParentFragment()).getFetishers().size(); x++) {
                if (fetisher.getUserId().equals(((ProfilePagerFragment) getParentFragment()).getFetishers().get(x).getUserId())) {
                    ((ProfilePagerFragment) getParentFragment()).shiftAdViews(x);
                    ((ProfilePagerFragment) getParentFragment()).getFetishers().remove(x);
                    x--;
                    if (profilePager != null) {
                        profilePager.setShouldSwipe(true);
                        ((ProfilePagerFragment.ProfilePagerAdapter) profilePager.getAdapter()).advanceOffset(1);
                        profilePager.getAdapter().notifyDataSetChanged();
                    }
                }
            }
            ArrayList<WPRFetisher> fetishers = ((ProfilePagerFragment) getParentFragment()).getFetishers();
            // The pager closes when no profiles remain, or when only the ad slot is left.
            if (fetishers.size() == 0) {
                ((ProfilePagerFragment) getParentFragment()).getActivity().onBackPressed();
            } else if (fetishers.size() == 1 && fetishers.get(0).getUserId().equals("adTag")) {
                // an ad placeholder is not counted as a regular profile
                ((ProfilePagerFragment) getParentFragment()).getActivity().onBackPressed();
            }
        }

        // MainActivity reloads its tabs, so lists elsewhere drop the blocked user.
        if (hostActivity instanceof MainActivity) {
            ((MainActivity) hostActivity).reloadAllTabs();
        }
        // Reset so that the next block starts counting from zero.
        blockCounter = 0;
        // A standalone profile closes itself; a pager profile stays in place and only its entry
        // was removed.
        if (!(this.getParentFragment() instanceof ProfilePagerFragment)) {
            // Cleared first, since canOpen consumes back presses while it is set.
            blockInProgress = false;
            hostActivity.onBackPressed();
        } else if (listPosition == -1 && hostActivity instanceof MainActivity) {
            hostActivity.handleFragmentExit(new MainPageFragment(), -1, null, false);
        }
    }

    /**
     * Fills every text field from the current profile. Outside a pager the screen is tracked
     * first. All view updates run in one runOnUiThread block.
     */
    private void fillProfileData() {
        if (!(getParentFragment() instanceof ProfilePagerFragment)) {
            if (GlobalData.getInstance().getMySelf() != null && !GlobalData.getInstance().getMySelf().isAnonymous()) {
                if (fetisher.isCurrentUser())
                    AppUtils.trackScreen(hostActivity.getApplicationContext(), "Profile mine");
                else
                    AppUtils.trackScreen(hostActivity.getApplicationContext(), "Profile other user");
            } else {
                AppUtils.trackScreen(hostActivity.getApplicationContext(), "Profile other user anonymous");
            }
        }
        hostActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Relation buttons are updated for other users, or for one's own profile when
                // alwaysShowActions is set.
                if (alwaysShowActions || !fetisher.getUserId().equals(GlobalData.getInstance().getMySelf().getUserId())) {
                    GlobalData.getInstance().getMySelf().getUserId();

                    // Relation buttons keep their off state and are switched on here only when the
                    // relation exists.
                    if (GlobalData.getInstance().getMySelf().getMyAmigos().contains(fetisher.getUserId())) {
                        validatorImage.setImageResource(R.drawable.validator_on);
                    }

                    if (GlobalData.getInstance().getMySelf().hasMyFavorite(fetisher.getUserId())) {
                        favouriteImage.setImageResource(R.drawable.button_favorite_on);
                    }
                    if (fetisher.isAccessGranted())
                        lockImage.setImageResource(R.drawable.user_photo_open);
                    // The unread badge is refreshed only where the buttons are shown.
                    updateChatBadge();
                }

                // The stats line joins age, gender letter, WHIPLR percentage, body type, height
                // and weight with ", ". Only the gender letter is joined with a plain space.
                StringBuilder personalStats = new StringBuilder("");

                if (fetisher.getBirthdate() != null) {
                    // Age in whole years since the birth date.
                    int age = AppUtils.getYearsSince(fetisher.getBirthdate().getTime());
                    // An age is shown only when the user allows it and it falls in 18..119.
                    if (fetisher.isAgeVisible() && age >= 18 && age < 120) {
                        personalStats.append(age + " " + AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "yo"));
                    }
                }

                // gender must be non-null, since its code forms the localization key.
                String gender = AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "letter_gender_" + fetisher.getGender().getCode());
                // The localizer appears to return the key itself when no text exists; in that case
                // no gender letter is shown.
                if (!gender.equals("letter_gender_" + fetisher.getGender().getCode())) {
                    if (personalStats.length() != 0) {
                        personalStats.append(" ");
                    }
                    personalStats.append(gender);
                }

                if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR) {
                    if (fetisher.getInterests() != null) {
                        GeneralEnumerator currentEnumerator;
                        String interests = "";
                        for (int i = 0; i < fetisher.getInterests().size(); i++) {
                            currentEnumerator = fetisher.getInterests().get(i);
                            if (currentEnumerator.hasLocalizedName(hostActivity.getApplicationContext())) {
                                if (!interests.isEmpty())
                                    interests += ", ";
                                // Spaces and hyphens become non-breaking characters so each
                                // comma-separated item wraps as one unit. The same is done for the
                                // other lists below.
                                interests += (currentEnumerator.getLocalizedName(hostActivity.getApplicationContext()).replace(" ", "\u00A0").replace("-", "\u2011"));
                            }
                        }
                        if (!interests.isEmpty()) {
                            imIntoLabel.setText(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "im_into4"));
                            imIntoValue.setText(interests);
                            imIntoLabel.setVisibility(View.VISIBLE);
                            imIntoValue.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // -1 means no percentage is set.
                        int percentage = fetisher.getImInto();
                        if (percentage != -1) {
                            if (personalStats.length() != 0) {
                                personalStats.append(", ");
                            }
                            // The stored value is the share for women. The larger side is shown,
                            // and a tie goes to "into_man" only for gender id 2. For example, 30
                            // gives "70% into_man"; 50 for gender 2 gives "50% into_man".
                            int manPercentage = 100 - percentage;
                            String manWetherVerbage = "into_woman";
                            if (manPercentage > percentage || (fetisher.getGender() != null && fetisher.getGender().getCode() == 2 && manPercentage == percentage)) {
                                percentage = manPercentage;
                                manWetherVerbage = "into_man";
                            }
                            personalStats.append(((percentage + "% " + AppUtils.getLocalizedString(hostActivity.getApplicationContext(), manWetherVerbage)).replace(" ", "\u00A0").replace("-", "\u2011")));
                        }
                    }
                }

                // A code of 0 counts as not set, here and for the other single-choice fields
                // below.
                if (fetisher.getBodyType() != null && fetisher.getBodyType().getCode() != 0 && fetisher.getBodyType().hasLocalizedName(hostActivity.getApplicationContext())) {
                    if (personalStats.length() != 0) {
                        personalStats.append(", ");
                    }
                    personalStats.append((fetisher.getBodyType().getLocalizedName(hostActivity.getApplicationContext())));
                }
                // A height or weight of 0 counts as not set.
                if (fetisher.getHeight() != 0.0) {
                    if (personalStats.length() != 0) {
                        personalStats.append(", ");
                    }
                    personalStats.append((LocaleUnits.formatHeight(fetisher.getHeight(), hostActivity).replace(" ", "\u00A0").replace("-", "\u2011")));
                }
                if (fetisher.getWeight() != 0.0) {
                    if (personalStats.length() != 0) {
                        personalStats.append(", ");
                    }
                    personalStats.append((LocaleUnits.formatWeight(fetisher.getWeight(), hostActivity.getApplicationContext()).replace(" ", "\u00A0").replace("-", "\u2011")));
                }
                // statsValue keeps its layout text when nothing was collected.
                if (personalStats.length() != 0) {
                    statsValue.setText(personalStats);
                }

                // The roles, all interests, here-for and getTribs lists are joined the same way.
                // Only entries with a localized name are kept, separated by ", ", and the row
                // appears only when something remains.
                ArrayList<GeneralEnumerator> currentList = fetisher.getRoles();
                if (currentList != null && !currentList.isEmpty()) {
                    GeneralEnumerator currentEnumerator;
                    StringBuilder rolesString = new StringBuilder("");
                    for (int i = 0; i < currentList.size(); i++) {
                        currentEnumerator = currentList.get(i);
                        if (currentEnumerator.hasLocalizedName(hostActivity)) {
                            if (rolesString.length() != 0) {
                                rolesString.append(", ");
                            }
                            rolesString.append((currentEnumerator.getLocalizedName(hostActivity.getApplicationContext()).replace(" ", "\u00A0").replace("-", "\u2011")));
                        }
                    }
                    if (rolesString.length() != 0) {
                        myRoleValue.setText(rolesString);
                        myRoleLabel.setVisibility(View.VISIBLE);
                        myRoleValue.setVisibility(View.VISIBLE);
                    }
                }
                if (fetisher.getExperience() != null && fetisher.getExperience().getCode() != 0 && fetisher.getExperience().hasLocalizedName(hostActivity.getApplicationContext())) {
                    experienceValue.setText(fetisher.getExperience().getLocalizedName(hostActivity.getApplicationContext()));
                    experienceLabel.setVisibility(View.VISIBLE);
                    experienceValue.setVisibility(View.VISIBLE);
                }
                currentList = fetisher.getAllInterests();
                if (currentList != null && !currentList.isEmpty()) {
                    GeneralEnumerator currentEnumerator;
                    StringBuilder myFetishesString = new StringBuilder("");
                    for (int i = 0; i < currentList.size(); i++) {
                        currentEnumerator = currentList.get(i);
                        if (currentEnumerator.hasLocalizedName(hostActivity.getApplicationContext())) {
                            if (myFetishesString.length() != 0) {
                                myFetishesString.append(", ");
                            }
                            myFetishesString.append((currentEnumerator.getLocalizedName(hostActivity.getApplicationContext()).replace(" ", "\u00A0").replace("-", "\u2011")));
                        }
                    }
                    if (myFetishesString.length() != 0) {
                        myFetishesValue.setText(myFetishesString);
                        myFetishesLabel.setVisibility(View.VISIBLE);
                        myFetishesValue.setVisibility(View.VISIBLE);
                    }
                }

                // WHIPLR shows the single partner choice first. The relationships list then
                // overwrites that value when it yields any localized names.
                if (appType == AppTypes.Orientation.WHIPLR) {
                    if (fetisher.getPartner() != null && fetisher.getPartner().getCode() != 0 && fetisher.getPartner().hasLocalizedName(hostActivity.getApplicationContext())) {
                        partnerValue.setText(fetisher.getPartner().getLocalizedName(hostActivity.getApplicationContext()));
                        partnerLabel.setVisibility(View.VISIBLE);
                        partnerValue.setVisibility(View.VISIBLE);
                    }
                    currentList = fetisher.getRelationships();
                    if (currentList != null && !currentList.isEmpty()) {
                        GeneralEnumerator currentEnumerator;
                        StringBuilder myPartnersString = new StringBuilder("");
                        for (int i = 0; i < currentList.size(); i++) {
                            currentEnumerator = currentList.get(i);
                            if (currentEnumerator.hasLocalizedName(hostActivity)) {
                                if (myPartnersString.length() != 0) {
                                    myPartnersString.append(", ");
                                }
                                myPartnersString.append((currentEnumerator.getLocalizedName(hostActivity.getApplicationContext()).replace(" ", "\u00A0").replace("-", "\u2011")));
                            }
                        }
                        if (myPartnersString.length() != 0) {
                            partnerValue.setText(myPartnersString);
                            partnerLabel.setVisibility(View.VISIBLE);
                            partnerValue.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Only the first relation is shown. A type of 0 means no relation.
                    if (fetisher.getRelationWith() != null && !fetisher.getRelationWith().isEmpty() && fetisher.getRelationWith().get(0).getType() != 0) {
                        partnerLabel.setVisibility(View.VISIBLE);
                        partnerValue.setVisibility(View.VISIBLE);
                        SpannableString spanString;
                        String lovedName = fetisher.getRelationWith().get(0).getUsername();
                        // The partner name becomes a link only when it is present and the relation
                        // is approved; otherwise plain text is shown.
                        if (lovedName != null && !lovedName.isEmpty() && fetisher.getRelationWith().get(0).getStatus() == RelationWith.RelationStatus.APPROVED) {
                            partnerValue.setMovementMethod(LinkMovementMethod.getInstance());
                            String phrase = fetisher.getRelationWith().get(0).getPartnerWithLabel(hostActivity.getApplicationContext()) + " " + lovedName;
                            spanString = new SpannableString(phrase);
                            ClickableSpan clickableSpan = new ClickableSpan() {
                                @Override
                                public void onClick(View textView) {
                                    // Profiles the current user has blocked are not opened from
                                    // the link.
                                    if (!GlobalData.getInstance().getMySelf().getMyBlocks().contains(fetisher.getRelationWith().get(0).getWithUserId())) {
                                        ApiClient.getInstance().fetchMySelf(hostActivity.getApplicationContext(), fetisher.getRelationWith().get(0).getWithUserId(), new ApiClient.MySelfCallback() {
                                            @Override
                                            public void onResult(WPRFetisher loadedFetisher) {
                                                // Opens the partner in a single-profile pager with
                                                // request code 7. A failed fetch shows the network
                                                // popup instead.
                                                ArrayList<WPRFetisher> temp = new ArrayList<>();
                                                temp.add(loadedFetisher);
                                                Intent intent = new Intent(hostActivity.getApplicationContext(), ProfilesPagerActivity.class);
                                                intent.putParcelableArrayListExtra("fetishers", temp);
                                                intent.putExtra("position", 0);
                                                intent.putExtra("isSingleProfile", true);
                                                startActivityForResult(intent, 7);
                                            }

                                            @Override
                                            public void onError(int errorCode) {
                                                hostActivity.showNetworkErrorPopup();
                                            }
                                        }, new ApiClient.CountIntCallback() {
                                            @Override
                                            public void onError(int errorCode) {
                                                hostActivity.showNetworkErrorPopup();
                                            }
                                        });
                                    }
                                }
                            };

                            // The span covers the first occurrence of the name in the phrase. If
                            // the description text also contains the name, that earlier position
                            // is the one underlined.
                            spanString.setSpan(clickableSpan, phrase.indexOf(lovedName), phrase.indexOf(lovedName) + lovedName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ForegroundColorSpan foregroudnSpan = new ForegroundColorSpan(ContextCompat.getColor(hostActivity.getApplicationContext(), R.color.text_default_color));
                            spanString.setSpan(foregroudnSpan, phrase.indexOf(lovedName), phrase.indexOf(lovedName) + lovedName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            spanString = new SpannableString(fetisher.getRelationWith().get(0).getPartnerLabel(hostActivity.getApplicationContext()));
                        }
                        partnerValue.setText(spanString);
                    }
                    // Validators are loaded only outside WHIPLR.
                    loadValidators();
                }

                currentList = fetisher.getHereFor();
                if (currentList != null && !currentList.isEmpty()) {
                    GeneralEnumerator currentEnumerator;
                    StringBuilder herForString = new StringBuilder("");
                    for (int i = 0; i < currentList.size(); i++) {
                        currentEnumerator = currentList.get(i);
                        if (currentEnumerator.hasLocalizedName(hostActivity.getApplicationContext())) {
                            if (herForString.length() != 0) {
                                herForString.append(", ");
                            }
                            herForString.append((currentEnumerator.getLocalizedName(hostActivity.getApplicationContext()).replace(" ", "\u00A0").replace("-", "\u2011")));
                        }
                    }
                    if (herForString.length() != 0) {
                        hereForValue.setText(herForString);
                        hereForLabel.setVisibility(View.VISIBLE);
                        hereForValue.setVisibility(View.VISIBLE);
                    }
                }
                currentList = fetisher.getTribs();
                if (currentList != null && !currentList.isEmpty()) {
                    GeneralEnumerator currentEnumerator;
                    StringBuilder tribValueString = new StringBuilder("");
                    for (int i = 0; i < currentList.size(); i++) {
                        currentEnumerator = currentList.get(i);
                        if (currentEnumerator.hasLocalizedName(hostActivity.getApplicationContext())) {
                            if (tribValueString.length() != 0) {
                                tribValueString.append(", ");
                            }
                            tribValueString.append((currentEnumerator.getLocalizedName(hostActivity.getApplicationContext()).replace(" ", "\u00A0").replace("-", "\u2011")));
                        }
                    }
                    if (tribValueString.length() != 0) {
                        tribValue.setText(tribValueString);
                        tribLabel.setVisibility(View.VISIBLE);
                        tribValue.setVisibility(View.VISIBLE);
                    }
                }

                if (fetisher.getHiv() != null && fetisher.getHiv().getCode() != 0 && fetisher.getHiv().hasLocalizedName(hostActivity.getApplicationContext())) {
                    hivValue.setText(fetisher.getHiv().getLocalizedName(hostActivity.getApplicationContext()));
                    hivLabel.setVisibility(View.VISIBLE);
                    hivValue.setVisibility(View.VISIBLE);
                }

                // The social row is shown as soon as a link exists, even before a network is
                // matched.
                if (fetisher.getInstagramLink() != null && !fetisher.getInstagramLink().isEmpty()) {
                    try {
                        socialLinkWrap.setVisibility(View.VISIBLE);
                        String username = null;
                        // The first network whose name appears in the link (ignoring case)
                        // supplies the icon and the prefix stripped to form the shown username.
                        for (SocialNetwork currentSocial : SocialNetwork.getNetworks(hostActivity.getApplicationContext())) {
                            if (fetisher.getInstagramLink().toLowerCase().contains(currentSocial.getName().toLowerCase())) {
                                // The network's URL is removed from the link, so whatever remains
                                // is shown as the name.
                                username = fetisher.getInstagramLink().replace(currentSocial.getUrl(), "");
                                socialLinkImage.setImageResource(currentSocial.getIconResId());
                                break;
                            }
                        }
                        // If no network matched, username is still null. The resulting exception
                        // is caught below and the row stays visible without text.
                        SpannableString content = new SpannableString(username.trim());
                        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                        instagramText.setText(content);

                        socialLinkWrap.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (promptLoginIfGuest())
                                    return;
                                try {
                                    // The full stored link is opened, not the shortened name. When
                                    // no app can handle it, nothing happens.
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fetisher.getInstagramLink()));
                                    startActivity(browserIntent);
                                } catch (ActivityNotFoundException e) {
                                    if (AppPreferences.getInstance().isDebug(hostActivity.getApplicationContext())) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        if (AppPreferences.getInstance().isDebug(hostActivity.getApplicationContext()))
                            e.printStackTrace();
                    }
                }

                // The motto and the safe word each appear only when non-empty.
                if (fetisher.getMotto() != null && !fetisher.getMotto().isEmpty()) {
                    aboutMeValue.setText(fetisher.getMotto());
                    aboutMeLabel.setVisibility(View.VISIBLE);
                    aboutMeValue.setVisibility(View.VISIBLE);
                }

                if (fetisher.getSafeWord() != null && !fetisher.getSafeWord().isEmpty()) {
                    safeWordValue.setText(fetisher.getSafeWord());
                    safeWordLabel.setVisibility(View.VISIBLE);
                    safeWordValue.setVisibility(View.VISIBLE);
                }

                // Notes live in GlobalData's string cache keyed by user id. The counter shows the
                // stored length, so "hello" gives 5.
                if (GlobalData.getInstance().getStringCache().containsKey(fetisher.getUserId())) {
                    String noteString = GlobalData.getInstance().getStringCache().get(fetisher.getUserId());
                    if (!noteString.isEmpty()) {
                        // Free members see the existing note as read-only: the wrapper is shown
                        // and the counter is hidden.
                        if (GlobalData.getInstance().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.FREE) {
                            existingNoteWrap.setVisibility(View.VISIBLE);
                            charsCounter.setVisibility(View.GONE);
                            maxCharsText.setVisibility(View.GONE);
                            slashText.setVisibility(View.GONE);
                        }
                        noteInput.setText(noteString);
                        charsCounter.setText("" + noteString.length());
                    } else {
                        charsCounter.setText("0");
                    }
                } else {
                    charsCounter.setText("0");
                }

                existingNoteWrap.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                if (GlobalData.getInstance().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.FREE) {
                                    dummyKeyboardInput.requestFocus();
                                }
                                break;
                            default:
                                break;
                        }
                        // Consuming every touch keeps the note area from reacting. Only when note
                        // editing is enabled does focus move away to the dummy input.
                        return true;
                    }
                });

                // Events and public groups are built only from cached data; nothing is fetched
                // here.
                showEvents();
                showPublicGroups();

                // Each won competition becomes one underlined, centred line with a 5 dp gap above
                // it.
                if (fetisher.getWonCompetitions() != null && !fetisher.getWonCompetitions().isEmpty()) {
                    competitionsTitle.setVisibility(View.VISIBLE);
                    competitionsContainer.setVisibility(View.VISIBLE);
                    competitionsTitle.setText(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "competitions"));
                    for (final WPRFetisher.WonCompetition currentCompetition : fetisher.getWonCompetitions()) {
                        MyTextView currentCompetitionTextView = new MyTextView(hostActivity.getApplicationContext());
                        currentCompetitionTextView.setTextColor(ContextCompat.getColor(hostActivity.getApplicationContext(), R.color.text_default_color));
                        currentCompetitionTextView.setTextSize(19);
                        LinearLayout.LayoutParams competitionTextViewContainerLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        competitionTextViewContainerLayout.topMargin = AppUtils.dpToPx(5, hostActivity.getApplicationContext());
                        AppUtils.enableTouchFade(currentCompetitionTextView);
                        String competitionPlace = "mom_first_place1";
                        // Any place other than 2 or 3 is shown with the first-place text.
                        if (currentCompetition.getPlace() == 2) {
                            competitionPlace = "mom_second_place1";
                        } else if (currentCompetition.getPlace() == 3) {
                            competitionPlace = "mom_third_place1";
                        }

                        String source = AppUtils.getLocalizedString(hostActivity.getApplicationContext(), competitionPlace).replace("<$competition$>", currentCompetition.getCompetitionName());
                        SpannableString content = new SpannableString(source);
                        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                        currentCompetitionTextView.setText(content);
                        currentCompetitionTextView.setGravity(Gravity.CENTER);
                        competitionsContainer.addView(currentCompetitionTextView, competitionTextViewContainerLayout);

                        currentCompetitionTextView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                // The competition id, the won picture id and the name go back to
                                // the caller in the result.
                                intent.putExtra("competitionId", currentCompetition.getCompetitionId());
                                intent.putExtra("top_pic", currentCompetition.getWonPictureId());
                                intent.putExtra("competitionName", currentCompetition.getCompetitionName());
                                // Choosing a won competition ends the host activity and hands the
                                // competition back to the caller as its result.
                                hostActivity.setResult(Activity.RESULT_OK, intent);
                                hostActivity.finish();
                            }
                        });
                    }
                }

                for (FileModel currentImage : fetisher.getFiles()) {
                    // Only files tied to a competition matter here, and only competitions of type
                    // 2 get the banner. The loop stops after the first match.
                    if (currentImage.getCompetitionId() == null || currentImage.getCompetitionId().isEmpty()) {
                        continue;
                    }
                    // Own pictures count only after approval.
                    if (fetisher.getUserId().equals(GlobalData.getInstance().getMySelf().getUserId())
                            && currentImage.getStatus() != AppTypes.ModerationStatus.APPROVED) {
                        continue;
                    }
                    // Competitions are looked up in GlobalData, and unknown ids are skipped.
                    Competition currentCompetition = GlobalData.getInstance().findCompetition(currentImage.getCompetitionId());
                    if (currentCompetition == null || currentCompetition.getCategory() != 2) {
                        continue;
                    }
                    RelativeLayout competitionWrapper = (RelativeLayout) rootView.findViewById(R.id.competitionWrapper);
                    String competitionText = AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "comp").replace("<$competition$>", currentCompetition.getName());
                    ((TextView) competitionWrapper.findViewById(R.id.competitionName)).setText(competitionText);
                    AppUtils.enableTouchFade(competitionWrapper);
                    competitionWrapper.setVisibility(View.VISIBLE);
                    competitionWrapper.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Opens the viewer unless the side menu or the report menu is open,
                            // like the header image tap.
                            if (!(hostActivity instanceof MainActivity && ((MainActivity) hostActivity).getResideMenu().isOpen()) && (reportView == null || reportView.getVisibility() != View.VISIBLE)) {
                                if (getParentFragment() != null)
                                    ((ProfilePagerFragment) getParentFragment()).setShowingImages(true);
                                if (callback != null)
                                    callback.onImagesOpened(true);
                                openImageViewer(true, null);
                            }
                        }
                    });
                    break;
                }

                // The other flavours show address, children, hair, body hair and ethnicity, and
                // each row appears only when set.
                if (appType != AppTypes.Orientation.WHIPLR) {
                    if (fetisher.getAddress() != null && !fetisher.getAddress().isEmpty()) {
                        fromLabel.setVisibility(View.VISIBLE);
                        fromLabel.setText(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "me_elsewhere2"));
                        fromValue.setVisibility(View.VISIBLE);
                        fromValue.setText(fetisher.getAddress());
                    }

                    if (fetisher.isHasChildren()) {
                        hasKidsLabel.setVisibility(View.VISIBLE);
                        hasKidsLabel.setText(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "has_kids1"));
                        hasKidsValue.setVisibility(View.VISIBLE);
                        hasKidsValue.setText(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "yes1"));
                    }

                    if (fetisher.getHair() != null && fetisher.getHair().getCode() != 0) {
                        hairLabel.setVisibility(View.VISIBLE);
                        hairLabel.setText(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "i am a4"));
                        hairValue.setVisibility(View.VISIBLE);
                        hairValue.setText(fetisher.getHair().getLocalizedName(hostActivity.getApplicationContext()));
                    }

                    if (fetisher.getBodyHair() != null && fetisher.getBodyHair().getCode() != 0) {
                        bodyHairLabel.setVisibility(View.VISIBLE);
                        bodyHairLabel.setText(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "body_hair3"));
                        bodyHairValue.setVisibility(View.VISIBLE);
                        bodyHairValue.setText(fetisher.getBodyHair().getLocalizedName(hostActivity.getApplicationContext()));
                    }

                    if (fetisher.getEtnicity() != null && fetisher.getEtnicity().getCode() != 0) {
                        ethnicityLabel.setVisibility(View.VISIBLE);
                        ethnicityLabel.setText(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "my etnicity"));
                        ethnicityValue.setVisibility(View.VISIBLE);
                        ethnicityValue.setText(fetisher.getEtnicity().getLocalizedName(hostActivity.getApplicationContext()));
                    }
                }
            }
        });
    }

    private void showEvents() {
        if (fetisher.getOfflineEvents() != null && !fetisher.getOfflineEvents().isEmpty()) {
            // Event ids without a cached Event are skipped. profileEvents is appended to, not
            // cleared, on each call.
            for (String eventId : fetisher.getOfflineEvents()) {
                if (GlobalData.getInstance().getEventsById().containsKey(eventId)) {
                    Event currentEvent = GlobalData.getInstance().getEventsById().get(eventId);
                    profileEvents.add(currentEvent);
                }
            }

            // EventComparator orders the events by start date, newest first.
            Collections.sort(profileEvents, new EventComparator());

            if (profileEvents.size() > 0) {
                guyzLesbEventsTitle.setText(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "events"));
                guyzLesbEventsWrap.setVisibility(View.VISIBLE);

                for (int i = 0; i < profileEvents.size(); i++) {
                    // The first three events are always visible; the rest go into the collapsible
                    // container.
                    if (i < 3) {
                        addEventRow(hostActivity.getLayoutInflater(), topEventsContainer, profileEvents.get(i));
                    } else {
                        addEventRow(hostActivity.getLayoutInflater(), moreEventsContainer, profileEvents.get(i));
                    }
                }
                topEventsContainer.setVisibility(View.VISIBLE);
                // With more than three events, the header toggles the rest and turns both arrows
                // by 180 degrees over 500 ms.
                if (profileEvents.size() > 3) {
                    guyzLesbEventsWrap.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            RotateAnimation anim;
                            if (moreEventsContainer.getVisibility() == View.GONE) {
                                anim = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                AppUtils.expand(moreEventsContainer);
                            } else {
                                anim = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                AppUtils.collapse(moreEventsContainer);
                            }
                            anim.setDuration(500);
                            anim.setFillAfter(true);
                            eventsLeftArrow.startAnimation(anim);
                            eventsRightArrow.startAnimation(anim);
                        }
                    });
                    // The container is briefly made visible so it gets measured, then hidden after
                    // layout, so that expandView has a size to animate to.
                    moreEventsContainer.setVisibility(View.VISIBLE);
                    moreEventsContainer.post(new Runnable() {

                        @Override
                        public void run() {
                            moreEventsContainer.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // With three events or fewer there is nothing to expand, so the arrows are
                    // hidden but keep their space.
                    eventsLeftArrow.setVisibility(View.INVISIBLE);
                    eventsRightArrow.setVisibility(View.INVISIBLE);
                }
            } else {
                if (AppPreferences.getInstance().isDebug(hostActivity))
                    Log.d(getClass().getName(), "user offline event doesn't exist.");
            }
        }
    }

    /**
     * Lists the public groups carried in otherFields: three on top and the rest behind the
     * expandable header, as showEvents does.
     */
    private void showPublicGroups() {
        if (fetisher.getOtherFields() != null) {
            if (fetisher.getOtherFields().getPublicGroups() != null && !fetisher.getOtherFields().getPublicGroups().isEmpty()) {
                publicGroupsWrap.setVisibility(View.VISIBLE);
                // Same split as the events: three groups on top, the rest collapsible.
                for (int i = 0; i < fetisher.getOtherFields().getPublicGroups().size(); i++) {
                    if (i < 3) {
                        addPublicGroupRow(hostActivity.getLayoutInflater(), topPublicGroupsContainer, fetisher.getOtherFields().getPublicGroups().get(i));
                    } else {
                        addPublicGroupRow(hostActivity.getLayoutInflater(), morePublicGroupsContainer, fetisher.getOtherFields().getPublicGroups().get(i));
                    }
                }
                topPublicGroupsContainer.setVisibility(View.VISIBLE);
                // Same expand and arrow behaviour as the events list.
                if (fetisher.getOtherFields().getPublicGroups().size() > 3) {
                    publicGroupsWrap.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            RotateAnimation anim;
                            if (morePublicGroupsContainer.getVisibility() == View.GONE) {
                                anim = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                AppUtils.expand(morePublicGroupsContainer);
                            } else {
                                anim = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                AppUtils.collapse(morePublicGroupsContainer);
                            }
                            anim.setDuration(500);
                            anim.setFillAfter(true);
                            publicGroupsLeftArrow.startAnimation(anim);
                            publicGroupsRightArrow.startAnimation(anim);
                        }
                    });
                    morePublicGroupsContainer.setVisibility(View.VISIBLE);
                    morePublicGroupsContainer.post(new Runnable() {

                        @Override
                        public void run() {
                            morePublicGroupsContainer.setVisibility(View.GONE);
                        }
                    });
                } else {
                    publicGroupsLeftArrow.setVisibility(View.INVISIBLE);
                    publicGroupsRightArrow.setVisibility(View.INVISIBLE);
                }
            } else {
                if (AppPreferences.getInstance().isDebug(hostActivity.getApplicationContext()))
                    Log.d(getClass().getName(), "user offline event doesn't exist.");
            }
        }
    }

    /**
     * Shows the unread count of the first direct chat with this user that is found on the chat
     * board. Guests and missing board data leave the badge unchanged.
     */
    private void updateChatBadge() {
        if (GlobalData.getInstance().getChatBoard() != null && GlobalData.getInstance().getChatBoard().getItems() != null
                && GlobalData.getInstance().getMySelf() != null && !GlobalData.getInstance().getMySelf().isAnonymous()) {
            for (final ChatBoardItem item : GlobalData.getInstance().getChatBoard().getItems()) {
                if (item.getUserProfile() == null || item.getChatType() == ChatBoardItem.ChatType.GROUP
                        || !item.getUserProfile().getUserId().equals(fetisher.getUserId())) {
                    continue;
                }
                // Only the first direct chat with this user counts. An unread count is shown and
                // its badge is shifted; a zero count clears the text.
                if (item.getNewMessagesCounter() != 0) {
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chatSessionNum.setText("" + item.getNewMessagesCounter());
                            updateBadgeMargin(item.getNewMessagesCounter());
                        }
                    });
                    return;
                }
                // A zero count clears the text, and the loop goes on checking later items.
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        chatSessionNum.setText("");
                    }
                });
            }
        }
    }

    /**
     * Has no body; notes are read from the string cache in fillProfileData.
     */
    private void loadNotes() {
    }

    /**
     * Builds the report menu on first use and fades it in over the activity root, locking pager
     * swipes while it is up.
     */
    public void openReportMenu() {
        if (reportView == null) {
            createReportMenu();
        }
        // The report view is added only once while it has no parent, so repeated taps do not stack
        // copies.
        if (reportView.getParent() == null) {
            rootViewGroup.addView(reportView);
            reportView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            reportView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            reportView.setVisibility(View.VISIBLE);
            AlphaAnimation anim1 = new AlphaAnimation(0f, 1f);
            anim1.setDuration(300);
            reportView.startAnimation(anim1);
            if (profilePager != null)
                profilePager.setShouldSwipe(false);
        }
    }

    /**
     * animated chooses a 300 ms fade-out instead of an immediate removal.
     */
    private void closeReportMenu(boolean animated) {
        if (profilePager != null)
            profilePager.setShouldSwipe(true);
        if (!animated) {
            reportView.setVisibility(View.GONE);
            rootViewGroup.removeView(reportView);
        } else {
            final AlphaAnimation anim3 = new AlphaAnimation(1f, 0f);
            anim3.setDuration(300);
            anim3.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    reportView.setVisibility(View.GONE);
                    // The listener is detached before the view leaves the root.
                    anim3.setAnimationListener(null);
                    rootViewGroup.removeView(reportView);
                }
            });
            reportView.startAnimation(anim3);
        }
    }

    private void updateBadgeMargin(int count) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) chatSessionNum.getLayoutParams();
        int leftMargin = digitMarginDefault;
        // The margin shrinks as the digit count grows. For example, 5 uses 26 dp, 42 uses 21 dp
        // and 150 uses 3 dp.
        if (count > 9 && count < 100) {
            leftMargin = digitMarginTwoDigits;
        } else if (count > 99) {
            leftMargin = digitMarginThreeDigits;
        }
        // Only the left margin changes; the other margins are kept.
        layoutParams.setMargins(AppUtils.dpToPx(leftMargin, hostActivity.getApplicationContext()),
                layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
    }

    /**
     * The counter follows every edit of the note, so typing "abc" shows 3.
     */
    private void addNoteWatcher() {
        noteInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = noteInput.getText().toString().length();
                charsCounter.setText(String.valueOf(length));
            }
        });
    }

    /**
     * Fits the full image to the view once it has been laid out.
     */
    public void fitFullImage() {
        fullImageView.post(new Runnable() {
            @Override
            public void run() {
                if (fullImageView != null) {
                    // Intrinsic size is read once and then cached in imageWidth/imageHeight. Later
                    // calls reuse it even if the drawable changes.
                    if (imageWidth == 0) {
                        Drawable drawable = fullImageView.getDrawable();
                        // When there is no drawable yet, nothing is fitted and the cached size
                        // stays 0, so the next call tries again.
                        if (drawable == null) {
                            return;
                        }
                        imageHeight = drawable.getIntrinsicHeight();
                        imageWidth = drawable.getIntrinsicWidth();
                    }
                    // Landscape and square images fit the screen width; portrait images fit the
                    // view height. For example, a 1000x500 image on a 1080 px screen gets a scale
                    // of 1.08.
                    if (imageWidth >= imageHeight) {
                        imageScale = (float) AppUtils.getScreenSize(hostActivity.getApplicationContext()).x / imageWidth;
                    } else {
                        imageScale = (float) AppUtils.getViewHeight(fullImageView) / imageHeight;
                    }
                    // Pinch zoom never goes below this fitted scale; ScaleListener clamps to it.
                    minScale = imageScale;
                    // The target centre is the middle of the view.
                    imageTranslateX = AppUtils.getViewWidth(fullImageView) / 2;
                    imageTranslateY = AppUtils.getViewHeight(fullImageView) / 2;
                    float halfWidth = imageWidth * imageScale / 2.0f;
                    float halfHeight = imageHeight * imageScale / 2.0f;
                    imageMatrix = new Matrix();
                    imageMatrix.postScale(imageScale, imageScale);
                    // The matrix scales about the origin and then moves the image's centre to the
                    // view centre. For example, a 200x100 image at scale 2 in a 400x400 view is
                    // translated by (200-200, 200-100) = (0, 100).
                    imageMatrix.postTranslate(imageTranslateX - halfWidth, imageTranslateY - halfHeight);
                    fullImageView.setImageMatrix(imageMatrix);
                }
            }
        });
    }

    /**
     * Back is handled from the innermost layer outwards: a block in progress, the keyboard, the
     * report menu, child screens, and then the viewer, panel, popup and full image. Returning true
     * stops the host from going back.
     */
    @Override
    public boolean canOpen(Class c) {
        try {
            if (blockInProgress)
                return true;
            // A back press with the keyboard open only closes the keyboard.
            if (keyboardOpen) {
                AppUtils.hideKeyboard(noteInput);
                return true;
            }
            // An open report menu is faded out before anything else is closed.
            if (reportView != null && reportView.getVisibility() == View.VISIBLE) {
                closeReportMenu(true);
                return true;
            }
            // Child screens on the pager root are closed before those on this page.
            if (this.getParentFragment() instanceof ProfilePagerFragment) {
                if (((BaseFragment) this.getParentFragment()).removeChildFragmentByClass(SpecificUsersFragment.class, R.anim.slide_out_to_right)) {
                    return true;
                }
                if (((BaseFragment) this.getParentFragment()).removeChildFragmentByClass(ProfileExtrasFragment.class, R.anim.slide_out_to_right)) {
                    return true;
                }
                if (((BaseFragment) this.getParentFragment()).removeChildFragmentByClass(PublicGroupDetailsFragment.class, R.anim.slide_out_to_bottom)) {
                    return true;
                }
            }
            if (removeChildFragmentByClass(SpecificUsersFragment.class, R.anim.slide_out_to_right)) {
                return true;
            }
            if (removeChildFragmentByClass(ProfileExtrasFragment.class, R.anim.slide_out_to_right)) {
                return true;
            }
            if (removeChildFragmentByClass(ProfileBottomFragment.class, R.anim.slide_out_to_bottom)) {
                return true;
            }
            if (removeChildFragmentByClass(PublicGroupDetailsFragment.class, R.anim.slide_out_to_bottom)) {
                return true;
            }
            // Returning from chat with a user who is now blocked removes that user's profile.
            if (removeChildFragmentByClass(ChatFragment.class, R.anim.slide_out_to_right)) {
                if (GlobalData.getInstance().getMySelf().getMyBlocks().contains(fetisher.getUserId())) {
                    removeBlockedUser();
                }
                updateChatBadge();
                return true;
            }

            if (this.getParentFragment() != null && this.getParentFragment() instanceof ProfilePagerFragment) {
                if (((ProfilePagerFragment) this.getParentFragment()).removeChildFragmentByClass(ChatFragment.class, R.anim.slide_out_to_right)) {
                    if (GlobalData.getInstance().getMySelf().getMyBlocks().contains(fetisher.getUserId())) {
                        removeBlockedUser();
                    }
                    updateChatBadge();
                    return true;
                }
                if (((ProfilePagerFragment) this.getParentFragment()).removeChildFragmentByClass(EventDetailsFragment.class, R.anim.slide_out_to_bottom)) {
                    return true;
                }
                if (((ProfilePagerFragment) this.getParentFragment()).removeChildFragmentByClass(ProfileBottomFragment.class, R.anim.slide_out_to_right)) {
                    return true;
                }
                if (((ProfilePagerFragment) this.getParentFragment()).removeChildFragmentByClass(SurveyFragment.class, R.anim.slide_out_to_right)) {
                    return true;
                }
            }
            // Event details hosted by this page.
            Fragment eventDetails = getChildFragmentManager().findFragmentByTag(EventDetailsFragment.class.getName());
            if (eventDetails != null) {
                // An event screen that closes without animation is covered by a screenshot of the
                // layout to avoid a flash, then removed instantly.
                if (!((EventDetailsFragment) eventDetails).wasSlideshowOpened()) {
                    removeChildFragment(eventDetails, R.anim.slide_out_to_bottom);
                    return true;
                }
                ImageView dummyImage = (ImageView) rootView.findViewById(R.id.dummyImage);
                dummyImage.setImageBitmap(ImageUtils.takeScreenshot(rootView.findViewById(R.id.fragment_root)));
                dummyImage.setVisibility(View.VISIBLE);
                // After this instant removal, the checks below still run in the same back press.
                removeChildFragment(eventDetails, 0);
            }

            // A chat that the activity added itself is removed there.
            if (hostActivity.removeFragment(ChatFragment.class, R.anim.slide_out_to_right)) {
                return true;
            }

            if (removeChildFragmentByClass(SurveyFragment.class, R.anim.slide_out_to_right)) {
                return true;
            }

            if (getChildFragmentManager().findFragmentByTag(MultiImagePagerFragment.class.getName()) != null) {
                MultiImagePagerFragment imagePager = (MultiImagePagerFragment) getChildFragmentManager().findFragmentByTag(MultiImagePagerFragment.class.getName());
                if (imagePager != null) {
                    // When resetPagesZoom returns true, this press only resets the zoom and the
                    // viewer stays open.
                    if (!imagePager.resetPagesZoom()) {
                        // A viewer opened directly by arguments leaves the whole screen on back,
                        // and the screenshot hides the change.
                        if (getArguments() != null && (getArguments().containsKey("imageId") || getArguments().containsKey("openImages"))) {
                            if (getParentFragment() != null)
                                ((ProfilePagerFragment) getParentFragment()).setShowingImages(false);
                            ImageView dummyImage = (ImageView) rootView.findViewById(R.id.dummyImage);
                            dummyImage.setImageBitmap(ImageUtils.takeScreenshot(rootView.findViewById(R.id.fragment_root)));
                            dummyImage.setVisibility(View.VISIBLE);
                            // Returning false lets the host carry on with its own back handling.
                            return false;
                        }
                        if (getParentFragment() != null)
                            ((ProfilePagerFragment) getParentFragment()).setShowingImages(false);
                        if (callback != null)
                            callback.onImagesOpened(false);
                        hideImageViewer(true);
                        // Photo changes on one's own profile refresh the pager's pages.
                        if (fetisher.isCurrentUser() && imagePager.isNeedsRefresh() && profilePager != null) {
                            profilePager.getAdapter().notifyDataSetChanged();
                        }
                        // After the viewer closes, the activity gets the profileTour popup
                        // container.
                        hostActivity.setPopupContainer("profileTour", null, 1000, null);
                    }
                    return true;
                }
            } else {
                // With the viewer closed, the kinks panel is closed first, then the share popup,
                // then the full image.
                if (kinksPanel.getTag() != null) {
                    closeKinksSurvey(rootView.findViewById(R.id.clickDummy));
                    return true;
                }
                if (popupView != null && popupView.isShowing()) {
                    popupView.hide();
                    return true;
                }
                if (fullImageLayout != null && fullImageLayout.getVisibility() == View.VISIBLE) {
                    fadeOutFullImage();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns false when nothing here handled the press or when a check threw.
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The return value is true when the event is consumed. Full-image touches and touches
        // inside the report box are consumed. A touch on the wrapper outside closes the menu and
        // is passed on.
        boolean handled = true;
        if (fullImageLayout != null && fullImageLayout.getVisibility() == View.VISIBLE) {
            handleFullImageTouch(event);
        } else {
            int id = v.getId();
            if (id == R.id.makeAReportWrapper) {
                closeReportMenu(true);
                handled = false;
            } else if (id != R.id.makeAReportContainer) {
                handled = false;
            }
        }
        return handled;
    }

    @Override
    public void showPopup() {
    }

    /**
     * Refreshes the badge only for real messages in a chat with this profile; typing notices are
     * ignored.
     */
    @Override
    public void onChatMessage(ChatMessage message) {
        if (message == null
                || fetisher == null
                || !message.getCorrespondentId().equals(fetisher.getUserId())
                || message.getType() == ChatMessage.MessageType.TYPING) {
            return;
        }
        updateChatBadge();
    }

    @Override
    public void onResult(Intent data) {
    }

    /**
     * Shows the login popup as a side effect and returns true when there is no profile or the
     * profile is a guest.
     */
    private boolean promptLoginIfGuest() {
        if (GlobalData.getInstance().getMySelf() == null || GlobalData.getInstance().getMySelf().isAnonymous()) {
            hostActivity.showAnonymousPopup();
            return true;
        }
        return false;
    }

    /**
     * Turns gestures on the full image into matrix updates. The detectors move the centre and
     * change the scale, and a quick tap closes the image. On release, animations pull the image
     * back so no edge leaves a gap.
     */
    private void handleFullImageTouch(MotionEvent event) {
        try {
            if (scaleDetector == null)
                scaleDetector = new ScaleGestureDetector(hostActivity.getApplicationContext(), new ScaleListener());
            if (moveDetector == null)
                moveDetector = new MoveGestureDetector(hostActivity.getApplicationContext(), new MoveListener());
            // The detectors update imageScale and imageTranslateX/Y before the edges are computed
            // below.
            scaleDetector.onTouchEvent(event);
            moveDetector.onTouchEvent(event);
            // imageTranslateX/Y is the image centre in view coordinates, so the image edges are
            // the centre plus or minus half the scaled size.
            float halfWidth = (imageWidth * imageScale) / 2;
            float halfHeight = (imageHeight * imageScale) / 2;
            int rightBorder = AppUtils.getViewWidth(fullImageView);
            int bottomBorder = AppUtils.getViewHeight(fullImageView);
            int xShift = 0;
            int yShift = 0;

            // When the scaled image is narrower than the layout, the edge clamps below keep it
            // centred instead of pinned to a side. For example, a 600 px wide image in a 1000 px
            // layout gets xShift = 200.
            if (halfWidth * 2 < AppUtils.getViewWidth(fullImageLayout)) {
                xShift = (int) ((AppUtils.getViewWidth(fullImageLayout) - halfWidth * 2) / 2);
            }
            if (halfHeight * 2 < AppUtils.getViewHeight(fullImageLayout)) {
                yShift = (int) ((AppUtils.getViewHeight(fullImageLayout) - halfHeight * 2) / 2);
            }

            // ACTION_DOWN records the starting state and time for tap detection.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchStartScale = imageScale;
                touchStartX = imageTranslateX;
                touchStartY = imageTranslateY;
                touchDownTime = Calendar.getInstance().getTimeInMillis();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                long touchTime = Calendar.getInstance().getTimeInMillis() - touchDownTime;
                // This counts as a tap: under 150 ms and under 5 px of drift. A tap closes the
                // full-screen image.
                if (touchTime < 150 && Math.abs(touchStartX - imageTranslateX) < 5 && Math.abs(touchStartY - imageTranslateY) < 5) {
                    fadeOutFullImage();
                }

                AnimationSet set = new AnimationSet(true);
                // The left edge has moved right of the view's left side, so the image slides back.
                // The centre is set to the clamped value the animation ends on.
                if (imageTranslateX - halfWidth > 0) {
                    // For example, a centre of 700 with halfWidth 600 and xShift 0 puts the left
                    // edge at 100. The image moves left by 100, and the centre becomes 600.
                    TranslateAnimation moveAnim = new TranslateAnimation(0, -(imageTranslateX - halfWidth - 0 - xShift), 0, 0);
                    set.addAnimation(moveAnim);
                    imageTranslateX = 0 + xShift + halfWidth;
                }
                // This is the mirror case for the right edge. The two checks run in order, so a
                // narrow image ends up governed by the second one.
                if (imageTranslateX + halfWidth < rightBorder) {
                    TranslateAnimation moveAnim = new TranslateAnimation(0, -(imageTranslateX + halfWidth - rightBorder + xShift), 0, 0);
                    set.addAnimation(moveAnim);
                    imageTranslateX = rightBorder - xShift - halfWidth;
                }

                // The top and bottom edges are clamped the same way, using yShift.
                if (imageTranslateY - halfHeight > 0) {
                    TranslateAnimation moveAnim = new TranslateAnimation(0, 0, 0, -(imageTranslateY - halfHeight - 0 - yShift));
                    set.addAnimation(moveAnim);
                    imageTranslateY = 0 + yShift + halfHeight;
                }
                if (imageTranslateY + halfHeight < bottomBorder) {
                    TranslateAnimation moveAnim = new TranslateAnimation(0, 0, 0, -(imageTranslateY + halfHeight - bottomBorder + yShift));
                    set.addAnimation(moveAnim);
                    imageTranslateY = bottomBorder - yShift - halfHeight;
                }

                // fillAfter keeps the view where the clamp animation ends until the next move
                // rebuilds the matrix from the updated centre.
                set.setFillAfter(true);
                set.setDuration(300);
                set.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                        isAnimating = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        isAnimating = false;
                    }
                });
                // Runs even when nothing moved, with an empty animation set.
                fullImageView.startAnimation(set);
                touchDownTime = 0;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // An image edge is inside the view, so the image cannot pan further that way and
                // horizontal swipes go back to the profile pager. Otherwise the pager is locked so
                // the drag pans the image.
                if (imageTranslateX - halfWidth > 0 || imageTranslateX + halfWidth < rightBorder) {
                    if (profilePager != null && !profilePager.isSwipeEnabled()) {
                        profilePager.setShouldSwipe(true);
                        profilePager.onInterceptHoverEvent(event);
                    }
                } else {
                    if (profilePager != null && profilePager.isSwipeEnabled()) {
                        profilePager.setShouldSwipe(false);
                        profilePager.onInterceptHoverEvent(event);
                    }
                }
                // The matrix is rebuilt from scratch on each move using the centre and scale that
                // the gesture listeners update.
                imageMatrix.reset();
                imageMatrix.postScale(imageScale, imageScale);
                imageMatrix.postTranslate(imageTranslateX - halfWidth, imageTranslateY - halfHeight);
                fullImageView.setImageMatrix(imageMatrix);
            }
        } catch (NullPointerException e) {
            // Views nulled by dismissPopup end up here, and the trace is printed only in debug.
            if (AppPreferences.getInstance().isDebug(hostActivity.getApplicationContext()))
                e.printStackTrace();
        }
    }

    @Override
    public void dismissPopup() {
        try {
            // Later calls do nothing, since the views below are nulled on the first run.
            if (!cleanedUp) { // guards against running the cleanup more than once
                cleanedUp = true;
                if (AppPreferences.getInstance().isDebug(hostActivity.getApplicationContext()))
                    Log.d(getClass().getName(), "Cleaning fragment");
                // Pending loads are stopped before the views they would touch are released.
                if (loadTask != null)
                    loadTask.cancel(true);
                clearListeners();
                if (profileImageRequest != null) {
                    profileImageRequest.cancel();
                }
                if (galleryImageRequest != null) {
                    galleryImageRequest.cancel();
                }
                if (backgroundImageRequest != null) {
                    backgroundImageRequest.cancel();
                }
                // The cached bitmap goes back to the Volley helper, and the flag image drops its
                // bitmap.
                VolleySingleton.getInstance(hostActivity.getApplicationContext()).releaseBitmap(cachedBitmap);
                flagImage.setImageBitmap(null);

                // Views are nulled here, so callbacks that arrive later must not use them.
                myFetishesLabel = null;
                myFetishesValue = null;
                hereForLabel = null;
                hereForValue = null;
                aboutMeLabel = null;
                aboutMeValue = null;
                instagramText = null;
                noteInput = null;
                chatSessionNum = null;
                safeWordLabel = null;
                safeWordValue = null;
                reportHeader = null;
                myRoleLabel = null;
                myRoleValue = null;
                experienceLabel = null;
                experienceValue = null;
                partnerLabel = null;
                partnerValue = null;
                statsValue = null;
                scrollContent = null;
                buttonsContainer = null;
                socialLinkWrap = null;
                socialLinkImage = null;
                reportView = null;
                reportContainer = null;
                profileHeader = null;
                dummyKeyboardInput = null;
                noteWrap = null;
                headerBackWrap = null;
                backText = null;
                reportTypes = null;
                fullImageView = null;
                whipButton = null;
                favouriteButton = null;
                validatorButton = null;
                msgsButton = null;
                deleteButton = null;
                flagImage = null;
                layoutContainer = null;
                rootViewGroup = null;
                maskLoading = null;
                profilePager = null;
                fullImageLayout = null;
                reportListContainer = null;
                existingNoteWrap = null;
                doneButton = null;
                scrollView = null;
                focusView = null;
            }
        } catch (Exception e) {
            if (AppPreferences.getInstance().isDebug(hostActivity.getApplicationContext()))
                e.printStackTrace();
        }
    }

    /**
     * Set by the host. The callback fires from the header image tap, the competition banner,
     * canOpen and fadeOutFullImage.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Lets the pager open or close the image viewer without animation.
     */
    public void setImageViewerVisible(boolean isPagerVisible) {
        if (isPagerVisible)
            openImageViewer(false, null);
        else
            hideImageViewer(false);
    }

    /**
     * Registers a keyboard listener through observeKeyboard. Closing saves the note and restores
     * the banner and layout. Opening shows Done, lifts the content and hides the banner.
     */
    public void listenToKeyboard() {
        observeKeyboard(new BaseFragment.KeyboardStateListener() {

            @Override
            public void onKeyboardStateChanged(boolean isOpened) {
                if (!isOpened) {
                    // noteSaving guards against a second save starting before the first finishes;
                    // every branch of saveNote clears it.
                    if (!noteSaving) {
                        noteSaving = true;
                        doneButton.clearAnimation();
                        doneButton.setVisibility(View.GONE);
                        saveNote();
                    }
                    // The translation is reset at once, with zero duration.
                    scrollView.animate().translationY(0).setDuration(0);
                    if (getParentFragment() != null && getParentFragment() instanceof ProfilePagerFragment) {
                        // Inside the pager, the banner returns only when the parent holds exactly
                        // three child fragments. Anything else is treated as an overlay still
                        // being open.
                        if (getParentFragment().getChildFragmentManager().getFragments().size() == 3) {
                            AdManager.getInstance().showBanner(LorrinoAnalytics.getInstance().getDefaultAdvertiser(ProfileFragment.this));
                        }
                    } else if (getChildFragmentManager().getFragments() == null || getChildFragmentManager().getFragments().size() == 0) {
                        AdManager.getInstance().showBanner(LorrinoAnalytics.getInstance().getDefaultAdvertiser(ProfileFragment.this));
                    }

                    // No-banner accounts get their 50 dp bottom padding back.
                    if (GlobalData.getInstance().getMySelf().isNoBannerUser()) {
                        View firstChild = rootView.findViewById(R.id.firstChild);
                        firstChild.setPadding(firstChild.getPaddingLeft(), firstChild.getPaddingTop(), firstChild.getPaddingRight(), AppUtils.dpToPx(50, hostActivity.getApplicationContext()));
                    }
                    // An image open requested while the keyboard was up is replayed here, after
                    // the keyboard has closed.
                    if (pendingImageOpen) {
                        pendingImageOpen = false;
                        openImageViewer(pendingImageAnimated, pendingImageId);
                        pendingImageAnimated = false;
                        pendingImageId = null;
                    }
                } else {
                    AppUtils.enableTouchFade(doneButton);
                    doneButton.setVisibility(View.VISIBLE);

                    // The scroll view lifts by 95 dp while the keyboard is open so the note field
                    // stays above it.
                    scrollView.animate().translationY(AppUtils.dpToPx(-bottomOffsetDp, hostActivity.getApplicationContext())).setDuration(0);

                    AdManager.getInstance().hideBanner();
                    // The bottom padding is removed while the keyboard is up.
                    View firstChild = rootView.findViewById(R.id.firstChild);
                    if (firstChild.getPaddingBottom() != 0)
                        firstChild.setPadding(firstChild.getPaddingLeft(), firstChild.getPaddingTop(), firstChild.getPaddingRight(), 0);
                }
            }
        });
    }

    /**
     * myRoleLabel is the view handed to AppUtils.hideKeyboard.
     */
    public void hideKeyboard() {
        AppUtils.hideKeyboard(myRoleLabel);
    }

    /**
     * These values are saved with the fragment. An unset survey id is saved as -1 and an unset
     * event id as null.
     */
    @Override
    public HashMap<String, Object> getParams() {
        HashMap<String, Object> params = new HashMap<>();
        params.put(surveyId_str, surveyId);
        params.put(eventId_str, eventId);
        params.put(listPosition_str, listPosition);
        return params;
    }

    private void setupParallaxTouch() {
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The parent is kept from stealing touches, so the note field can scroll its own
                // text inside the scroll view.
                if (noteInput != null)
                    noteInput.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        noteInput.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // Only a real pager position is saved; the default -1 is left out.
            if (listPosition != -1) {
                outState.putInt(listPosition_str, listPosition);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The position is written before the base class saves its own state.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // cleanUp runs before the view is torn down, and the image is cleared afterwards.
        dismissPopup();
        super.onDestroyView();
        // The mask image is cleared after the base class has torn the view down.
        ImageUtils.clearImage((ImageView) rootView.findViewById(R.id.maskImage), hostActivity.getApplicationContext());
    }

    /**
     * Adds one underlined event row. Tapping it opens EventDetailsFragment from the bottom, over
     * the pager root or this page, and canOpen closes it on back.
     */
    public void addEventRow(LayoutInflater inflater, LinearLayout containerToUse, final Event currentEvent) {
        View eventTextView = inflater.inflate(R.layout.top_events_row, null);
        ImageView attendIcon = (ImageView) eventTextView.findViewById(R.id.event_happening_img);
        TextView eventTextViewText = (TextView) eventTextView.findViewById(R.id.event_name_in_list);
        // Past events are greyed out, and a live event shows the attending icon.
        if (currentEvent.isFinished()) {
            eventTextViewText.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.gray2));
        }
        if (currentEvent.isOngoing()) {
            attendIcon.setVisibility(View.VISIBLE);
        }
        String source = currentEvent.getText();
        SpannableString content = new SpannableString(source);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        eventTextViewText.setText(content);
        eventTextViewText.setGravity(Gravity.CENTER);

        eventTextViewText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Guests get the login popup instead of the event.
                if (promptLoginIfGuest())
                    return;
                Bundle args = new Bundle();
                args.putParcelable("event", currentEvent);
                args.putBoolean("fromEventsList", false);
                EventDetailsFragment eventDetails = new EventDetailsFragment();
                eventDetails.setArguments(args);
                if (getParentFragment() instanceof ProfilePagerFragment) {
                    ((ProfilePagerFragment) getParentFragment()).addChildFragment(eventDetails, R.anim.slide_in_from_bottom, R.id.profile_pager_root);
                } else {
                    addChildFragment(eventDetails, R.anim.slide_in_from_bottom, R.id.fragment_root);
                }
            }
        });

        containerToUse.addView(eventTextView);
    }

    /**
     * Reuses the event row layout for a public group name; tapping opens the group through
     * openPublicGroup.
     */
    public void addPublicGroupRow(LayoutInflater inflater, LinearLayout containerToUse, final PublicGroup currentPublicGroup) {
        View publicGroupView = inflater.inflate(R.layout.top_events_row, null);
        TextView publicGroupViewText = (TextView) publicGroupView.findViewById(R.id.event_name_in_list);
        String source = currentPublicGroup.getName();
        SpannableString content = new SpannableString(source);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        publicGroupViewText.setText(content);
        publicGroupViewText.setGravity(Gravity.CENTER);
        publicGroupViewText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (promptLoginIfGuest())
                    return;

                openPublicGroup(currentPublicGroup);
            }
        });
        containerToUse.addView(publicGroupView);
    }

    /**
     * Loads the group details first. Errors are ignored, so a failed load opens nothing.
     */
    public void openPublicGroup(PublicGroup group) {
        ApiClient.getInstance().loadGroupDetails(hostActivity.getApplicationContext(), group.getGroupId(), new ApiClient.GroupDetailsListener() {
            @Override
            public void onGroupLoaded(final PublicGroup group, ArrayList<WPRFetisher> members) {
                // A blocked group only shows the msg_user_blocked message.
                if (group.isBlocked()) {
                    hostActivity.showTextOverlay(AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "msg_user_blocked"), AppUtils.getLocalizedString(hostActivity.getApplicationContext(), "ok67"),
                            null, true, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    hostActivity.hideOverlay(true);
                                }
                            });
                } else {
                    // Non-members and pending members get the group page; members go straight to
                    // its chat.
                    if (!(group.isMember()) || group.getStatus() == PublicGroup.GroupStatus.PENDING) {
                        Bundle args = new Bundle();
                        args.putString("publicGroupId", group.getGroupId());
                        // The profile that listed the group goes along as "owner".
                        args.putParcelable("owner", fetisher);
                        PublicGroupDetailsFragment profileDetails = new PublicGroupDetailsFragment();
                        profileDetails.setArguments(args);
                        if (getParentFragment() instanceof ProfilePagerFragment) {
                            ((ProfilePagerFragment) getParentFragment()).addChildFragment(profileDetails, R.anim.slide_in_from_bottom, R.id.profile_pager_root);
                        } else {
                            addChildFragment(profileDetails, R.anim.slide_in_from_bottom, R.id.fragment_root);
                        }
                    } else {
                        // A chat not yet on the board triggers a reload of one's groups before it
                        // opens. If the reload fails, nothing opens.
                        if (GlobalData.getInstance().getChatBoard().findItem(group.getChatId()) != null) {
                            openPublicGroupChat(group);
                        } else {
                            ApiClient.getInstance().loadChatBoard(hostActivity.getApplicationContext(),
                                    new ApiClient.BoardLoadedCallback() {
                                        @Override
                                        public void onComplete() {
                                            openPublicGroupChat(group);
                                        }

                                        @Override
                                        public void onError(int errorCode) {
                                        }
                                    },
                                    new ApiClient.BoardLoadCallback() {
                                        @Override
                                        public void onError(int errorCode) {
                                        }
                                    }
                            );
                        }
                    }
                }
            }

            @Override
            public void onError(int errorCode) {
            }
        });
    }

    private void openPublicGroupChat(PublicGroup group) {
        // Only one chat screen is allowed at a time.
        if ((getChildFragmentManager().findFragmentByTag(ChatFragment.class.getName())) == null) {
            ChatFragment chatDetails = new ChatFragment();
            Bundle args = new Bundle();
            args.putString("group_chat_id", group.getChatId());
            args.putBoolean("isPublicGroup", true);
            args.putParcelable("publicGroup", group);
            args.putBoolean("fromProfile", true);
            chatDetails.setArguments(args);
            if (getParentFragment() instanceof ProfilePagerFragment) {
                ((ProfilePagerFragment) getParentFragment()).addChildFragment(chatDetails, R.anim.slide_in_from_right, R.id.profile_pager_root);
            } else {
                addChildFragment(chatDetails, R.anim.slide_in_from_right, R.id.fragment_root);
            }
        }
    }

    /**
     * Root view of this page, for callers that need its layout.
     */
    public ViewGroup getRootViewGroup() {
        return (ViewGroup) rootView;
    }

    /**
     * Options sheet for signed-in users: share (not in WHIPLR) plus a photo-access item that
     * depends on the request state. Guests get the login popup.
     */
    public void showOptionsMenu() {
        if (GlobalData.getInstance().getMySelf() != null && !GlobalData.getInstance().getMySelf().isAnonymous()) {
            ActionSheet shareButtonClickDialog = new ActionSheet(hostActivity);

            ArrayList<String> allChoices = new ArrayList<>();
            ArrayList<String> allChoicesKeys = new ArrayList<>();

            if (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR) {
                allChoices.add("share1");
            }
            // The menu shows a request item while access is neither granted nor requested. After
            // that it shows a status item listed in both arrays.
            if (!fetisher.isAccessGrantedToMe()) {
                if (!fetisher.isAccessRequested()) {
                    allChoices.add("req_photo_permission");
                } else {
                    allChoices.add("requested6");
                    allChoicesKeys.add("requested6");
                }
            } else {
                allChoices.add("granted");
                allChoicesKeys.add("granted");
            }

            // close9 is the sheet's close key, and it is also where a pending share is opened.
            shareButtonClickDialog.showWithDisabled(allChoices, allChoicesKeys, "close9", new ActionSheet.ActionSheetListener() {

                @Override
                public void onItemSelected(String selectedStringKey) {
                    // Choosing share only sets a flag. The popup opens when the dialog closes with
                    // close9, after the dialog is gone.
                    if (selectedStringKey.equals("share1")) {
                        shareRequested = true;
                    } else if (selectedStringKey.equals("req_photo_permission")) {
                        // When photo requests are limited for the account, an upgrade is offered
                        // instead.
                        if (GlobalData.getInstance().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.FREE) {
                            hostActivity.showDekadomPopup(91);
                        } else {
                            // REQUESTED is added before the request and toggled back on error.
                            fetisher.addPermission(WPRFetisher.PermissionType.REQUESTED.getCode());
                            ApiClient.getInstance().requestPrivatePhotos(hostActivity.getApplicationContext(), fetisher.getUserId(), new ApiClient.CompletionCallback() {

                                @Override
                                public void onError(int errorCode) {
                                    fetisher.togglePermission(WPRFetisher.PermissionType.REQUESTED.getCode());
                                    hostActivity.showNetworkErrorPopup();
                                }

                                @Override
                                public void onComplete() {
                                }
                            });
                        }
                    } else if (selectedStringKey.equals("close9") && shareRequested) {
                        shareRequested = false;
                        showSharePopup();
                    }
                }
            });
        } else {
            hostActivity.showAnonymousPopup();
        }
    }

    private void disableLongClick() {
        noteInput.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long presses are consumed so the text selection menu never opens for free
                // members.
                return true;
            }
        });
    }

    /**
     * Builds the wish list under the profile: first the see-all link for other users, then the
     * gift tiles once the container has a width.
     */
    private void setupWishList() {
        giftsIconPath = AppUtils.prefixWithMediaUrl(ConfigManager.getInstance().getConfig().getEndpoint("GIFTSICONS"));
        wishListWrap = (LinearLayout) rootView.findViewById(R.id.wishList);
        wishListHeader = (TextView) rootView.findViewById(R.id.wishListHeader);
        wishListContainer = (LinearLayout) rootView.findViewById(R.id.wishListContainer);
        TextView seeAll = (TextView) rootView.findViewById(R.id.seeAll);
        if (!fetisher.isCurrentUser()) {
            SpannableString content = new SpannableString(AppUtils.getLocalizedString(hostActivity, "pro_gifts_see_more"));
            content.setSpan(new UnderlineSpan(), 0, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            seeAll.setText(content);
            AppUtils.enableTouchFade(seeAll);
            seeAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent giveActivity = new Intent(getContext(), GiftsGiveActivity.class);
                    giveActivity.putExtra("fetisher", fetisher);
                    // GiftsGiveActivity receives the profile, with request code 11.
                    startActivityForResult(giveActivity, 11);
                }
            });
        } else {
            seeAll.setVisibility(View.GONE);
        }
        wishListWrap.setVisibility(View.VISIBLE);
        // Old tiles are cleared first, so a rebuild does not double them.
        wishListContainer.removeAllViews();

        wishListContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Gifts are built only after the container has a width, since their size depends
                // on it.
                if (AppUtils.getViewWidth(wishListContainer) > 0) {
                    if (fetisher.getPreferredGifts() != null && !fetisher.getPreferredGifts().isEmpty()) {
                        wishListHeader.setText(AppUtils.getLocalizedString(hostActivity, "fav_gifts"));
                        // The user's own favourite gifts are shown. For other users without
                        // favourites, three random gifts are shown, or the section is hidden if
                        // none are available.
                        for (int giftId : fetisher.getPreferredGifts()) {
                            addGift(giftId);
                        }
                    } else {
                        if (!fetisher.isCurrentUser()) {
                            wishListHeader.setText((AppUtils.getLocalizedString(hostActivity, "no_gifts_buy_gift")));
                            ArrayList<Integer> randomGifs = GiftsManager.getInstance().get3RandomGifts();
                            if (randomGifs != null && !randomGifs.isEmpty()) {
                                for (int giftId : randomGifs) {
                                    addGift(giftId);
                                }
                            } else {
                                wishListWrap.setVisibility(View.GONE);
                            }
                        } else {
                            wishListContainer.setVisibility(View.GONE);
                            wishListHeader.setText((AppUtils.getLocalizedString(hostActivity, "no_gifts_buy_gift")));
                            TextView youHaveNtChoose = (TextView) rootView.findViewById(R.id.youHavntchose);
                            TextView toChooseText = (TextView) rootView.findViewById(R.id.toToChoose);
                            youHaveNtChoose.setVisibility(View.VISIBLE);
                            toChooseText.setVisibility(View.VISIBLE);
                            SpannableString content = new SpannableString(AppUtils.getLocalizedString(hostActivity, "prof_choose_gifts"));
                            content.setSpan(new UnderlineSpan(), 0, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            toChooseText.setText(content);
                            AppUtils.enableTouchFade(toChooseText);
                            toChooseText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent chooseActivity = new Intent(getContext(), GiftsChooseActivity.class);
                                    // The parent fragment starts the chooser with request code 12,
                                    // so the parent receives the result.
                                    getParentFragment().startActivityForResult(chooseActivity, 12);
                                }
                            });
                        }
                    }
                    // Removed after the first pass that sees a width, so tiles are added only
                    // once.
                    AppUtils.removeGlobalLayoutListener(wishListContainer, this);
                }
            }
        });
    }

    /**
     * Adds one gift tile with its icon and price; other users' tiles open the carousel at that
     * gift.
     */
    private void addGift(int giftId) {
        // getGiftWithId must return a gift for this id, since its status is read directly.
        final Gift gift = GiftsManager.getInstance().getGiftWithId(giftId);
        // Inactive gifts are skipped.
        if (gift.getStatus() != Product.Status.INACTIVE) {
            // Each gift is about a quarter of the row. For example, a width of 780 px gives 200
            // px.
            int imageDimension = (int) (AppUtils.getViewWidth(wishListContainer) / 3.9);
            RelativeLayout giftImageWithPriceContainer = (RelativeLayout) hostActivity.getLayoutInflater().inflate(R.layout.wish_list_element, null);

            // Tiles share the row by weight 1, starting from the computed square size.
            LinearLayout.LayoutParams giftImageContainerSize = new LinearLayout.LayoutParams(imageDimension, imageDimension, 1.0f);

            ImageView giftImage = (ImageView) giftImageWithPriceContainer.findViewById(R.id.giftImage);
            TextView numPoints = (TextView) giftImageWithPriceContainer.findViewById(R.id.numPoints);

            ImageLoader.getInstance().displayImage(giftsIconPath + "/gift_" + gift.getProductId() + "_bg_new.png", giftImage);
            // The price is truncated to whole points, so 49.9 shows as 49.
            numPoints.setText(((int) gift.getPrice()) + " " + AppUtils.getLocalizedString(hostActivity, "gift_pts"));

            wishListContainer.addView(giftImageWithPriceContainer, giftImageContainerSize);

            if (!fetisher.isCurrentUser()) {
                AppUtils.enableTouchFade(giftImageWithPriceContainer);
                giftImageWithPriceContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent carouselActivity = new Intent(getContext(), GiftsCarouselActivity.class);
                        carouselActivity.putExtra("position", GiftsManager.getInstance().getActiveGiftPositionInListById(gift.getProductId()));
                        carouselActivity.putExtra("fetisher", fetisher);
                        // The carousel starts at the gift's position among active gifts. The
                        // parent starts it with request code 13.
                        getParentFragment().startActivityForResult(carouselActivity, 13);
                    }
                });
            }
        }
    }

    /**
     * Raw Comparator over Event objects, used by showEvents.
     */
    public class EventComparator implements Comparator {

        @Override
        public int compare(Object obj1, Object obj2) {
            // Both sides are cast, so only Events may be sorted with it.
            return compareEvents((Event) obj1, (Event) obj2);
        }

        /**
         * Sorts by start date, newest first.
         */
        public int compareEvents(Event event1, Event event2) { // descending by date
            // For example, start dates in May and June compare as negative; multiplying by -1
            // makes it positive, so June sorts first.
            return event1.getStartDate().compareTo(event2.getStartDate()) * -1;
        }
    }

    /**
     * This tells the host when the image viewer opens or closes.
     */
    public interface Callback {
        void onImagesOpened(boolean isOpened);
    }

    /**
     * Pan handler that adds each focus movement to the image centre.
     */
    private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
        @Override
        public boolean onMove(MoveGestureDetector detector) {
            PointF d = detector.getFocusDelta();
            // The focus delta moves the image centre; handleFullImageTouch turns it into the
            // matrix.
            imageTranslateX += d.x;
            imageTranslateY += d.y;
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Factors multiply, and the result is clamped between minScale and 20. With minScale
            // 0.5, a scale of 0.4 becomes 0.5 and 25 becomes 20.
            imageScale *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            imageScale = Math.max(minScale, Math.min(imageScale, 20.0f));

            return true;
        }
    }
}
