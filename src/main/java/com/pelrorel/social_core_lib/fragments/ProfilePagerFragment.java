/*
 * Shows a swipeable pager of user profiles, one ProfileFragment per page, under a shared header
 * (name, distance, flag, edit and more controls) that is rebuilt shortly after the pager settles
 * on a page. onCreateView picks the user list from the arguments or from a copy of the global
 * list, builds search filters from whichever argument keys are present, interleaves ad
 * placeholders, then creates the adapter; given a filter argument without a list, FirstPageReload
 * refetches the first page and rebuilds the pager. The adapter records each page it creates in
 * profileFragments by position, and creating the last page fetches more users, appends those not
 * already present and places further ad slots. Ad placeholders are list entries with user id
 * "adTag", each paired with a NativeExpressAdView in adViews keyed by its list index; a failed ad
 * load removes both and moves later keys down. Chat messages, unit changes, the options menu and
 * canOpen are forwarded to the page at currentPosition.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.pelrorel.social_core_lib.ResideMenu.ResideMenu;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.EditProfileActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.AutoResizeTextView;
import com.pelrorel.social_core_lib.customviews.CustomProfileViewPager;
import com.pelrorel.social_core_lib.interfaces.ActivityCallbacks;
import com.pelrorel.social_core_lib.interfaces.ChatEventListener;
import com.pelrorel.social_core_lib.entities.EliteType;
import com.pelrorel.social_core_lib.entities.ParamList;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.LocaleUnits;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class ProfilePagerFragment extends PopupFragment implements ActivityCallbacks, ChatEventListener {


    /**
     * List backing the pager, with ad placeholders mixed in, so every pager position and
     * currentPosition is an index into this list, ads included. insertAdSlots swaps it for a clone
     * before inserting, and FirstPageReload swaps it for a fresh list.
     */
    ArrayList<WPRFetisher> fetishers;
    private ProfilePagerAdapter adapter;
    private ImageView  backgroundImage2, gradientView;
    private AutoResizeTextView usernameText;
    private TextView distanceText, editProfileText , backText, moreText;
    private ImageView flagImage, headerFavIcon, headerAmigoIcon, planeIcon;
    private CustomProfileViewPager viewPager;
    /**
     * Set in onCreateView and set to null in onDestroy.
     */
    BaseActivity activity;
    private View pagerView;
    /**
     * The pending delayed header update; it is replaced each time the pager settles and cancelled
     * as soon as scrolling resumes.
     */
    private Runnable scrollRunnable;
    /**
     * keeps a reference of profile fragments in the pager . key is position
     */
    private HashMap<Integer,ProfileFragment> profileFragments = new HashMap<Integer, ProfileFragment>();
    /**
     * Static, so the count carries over between instances of this fragment; it rises by one for
     * each change of the scrolled page and returns to zero when an interstitial is shown.
     */
    private static int swipeCounter = 0;
    private RelativeLayout headerBackWrap;
    private ImageView  backgroundImage;
    /**
     * Index of the selected page in fetishers, ads included; moved up when ads are inserted at or
     * before it and down when one is removed at or before it.
     */
    private int currentPosition = 0;
    /**
     * Last position reported by onPageScrolled, so a swipe is counted once per change of position
     * and not once per scroll frame.
     */
    private int lastScrollPosition = 0;
    /**
     * Set from outside through setTourShown; while false, the header update tries to show the
     * profile tours and keeps some header items in their tour state.
     */
    private boolean tourShown = false;
    /**
     * Created on the thread that builds the fragment; carries FirstPageReload and the 200 ms
     * header update, and onDestroy clears everything queued on it.
     */
    private Handler handler = new Handler();
    String eventId = null;
    /**
     * -1 means no survey; any other value selects the survey filter and is forwarded to pages, to
     * getParams and to the chat screen.
     */
    int surveyId = -1;
    EliteType eliteType = null;
    String fileModelId = null;
    private boolean singleProfile = false;
    /**
     * Starts as the global entity map; each filter argument read in onCreateView replaces it with
     * a one-key map, so when several are present the last one read (survey) decides the request.
     */
    HashMap<String, ParamList> filters = GlobalData.getInstance().getEntityMap();
    /**
     * Only set when the host activity is a MainActivity; showPopup skips its calls while this is
     * null.
     */
    ResideMenu resideMenu;
    

    /**
     * Stores advertisements to interleave in the main content.
     */
    SparseArray<NativeExpressAdView> adViews = new SparseArray<>();
    /*
    Determines the offset of the first ad on the first ad load. E.g. 5 means that first ad will
    be at position 5, second at 15, third at 25...
     */
    private final int adOffset = 5;

    /*
    Determines the distance between two ads.
     */
    private final int adInterval = 10;
    private String imageId = null;
    private boolean openImages = false;
    /**
     * Becomes true after the first setupViewPager, so a rebuild from FirstPageReload keeps the
     * single page change listener already added.
     */
    private boolean initialized = false;
    private String pendingValue = null;


    /**
     * Reads the arguments into the user list, filters and flags, binds the header views, adds ad
     * slots before the adapter is built, and wires the header controls. If the config has no model
     * it returns the inflated layout before any of this, leaving the pager without an adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (BaseActivity)getActivity();

        // "savedFragments" holds comma-separated page positions, e.g. "3, 4" restores the child
        // fragments saved as ProfileFragment3 and ProfileFragment4 into profileFragments; each
        // entry must parse as an integer or Integer.valueOf throws.
        if (savedInstanceState!=null && savedInstanceState.containsKey("savedFragments")&& !savedInstanceState.getString("savedFragments").isEmpty()){
            String strIds = savedInstanceState.getString("savedFragments");
            String arr[] = strIds.split(",");
            for (int i=0;i<arr.length;i++){
                int pos = Integer.valueOf(arr[i].trim());
                ProfileFragment fragment = (ProfileFragment) getChildFragmentManager().getFragment(savedInstanceState, "ProfileFragment"+pos);
                profileFragments.put(pos, fragment);
            }
        }

        if (getArguments()!=null && getArguments().containsKey("fetishers")){
            fetishers = getArguments().getParcelableArrayList("fetishers");
        } else {
            // ArrayList.clone is a shallow copy, so inserting ad slots does not change the global
            // list itself, although the user objects are shared.
            fetishers = (ArrayList<WPRFetisher>) GlobalData.getGlobal().getFetisherList().clone();
        }

        pagerView = activity.getLayoutInflater().inflate(R.layout.fragment_profile_pager,null);
        if (ConfigManager.getInstance().getConfig().getModel() ==null){
              return pagerView;
        }
        // check if position argument is set
        Bundle arguments = getArguments();

        // Each filter key below builds a new filters map instead of adding to it, so only the last
        // matching key among eventId, elite_cat, fileModelId, validators and surveyId is sent with
        // user list requests.
        if (arguments != null) {
            if (arguments.containsKey("position")) {
                currentPosition = arguments.getInt("position");
            }

            if (arguments.containsKey("isSingleProfile")) {
                singleProfile = true;
            }

            if (arguments.containsKey("eventId")) {
                eventId = arguments.getString("eventId");
                filters = new HashMap<String, ParamList>();
                ParamList eventList = new ParamList("offlineevent");
                eventList.addValue(eventId);
                filters.put("offlineevent", eventList);

            }
            if (arguments.containsKey("elite_cat")) {
                this.eliteType = arguments.getParcelable("elite_cat");
                filters = new HashMap<>();
                ParamList eliteList = new ParamList("elite_cat");
                eliteList.addIntValue(eliteType.getTypeId());
                filters.put("elite_cat",eliteList);
            }
            if (arguments.containsKey("fileModelId")){
                fileModelId = arguments.getString("fileModelId");
                filters = new HashMap<>();
                ParamList modelList = new ParamList("likes");
                modelList.addValue(fileModelId);
                filters.put("likes",modelList);
            }

            if (arguments.containsKey("validators")){
                filters = new HashMap<>();
                ParamList amigoList = new ParamList("amigo");
                amigoList.addValue(arguments.getString("validators"));
                filters.put("amigo",amigoList);
            }

            if (arguments.containsKey("surveyId")) {
                surveyId = arguments.getInt("surveyId");
            }
            // Checked after surveyId is read so that a survey argument overrides any filter set
            // above it.
            if (surveyId != -1) {
                filters = new HashMap<>();
                ParamList surveyList = new ParamList("survey");
                surveyList.addIntValue(surveyId);
                filters.put("survey", surveyList);
            }
            if (arguments.containsKey("imageId")){
                imageId = arguments.getString("imageId");
            }
            if (arguments.containsKey("openImages")){
                openImages = arguments.getBoolean("openImages");
            }
        }

        if (activity instanceof MainActivity) {
            resideMenu = ((MainActivity) getActivity()).getResideMenu();
        }


         usernameText = (AutoResizeTextView) pagerView.findViewById(R.id.pagerUsername);
        distanceText = (TextView) pagerView.findViewById(R.id.pagerDistance);
        editProfileText = (TextView) pagerView.findViewById(R.id.pagerMenuEditProfile);
        flagImage = (ImageView) pagerView.findViewById(R.id.pagerImageFlag);
        headerFavIcon = (ImageView) pagerView.findViewById(R.id.pager_header_fav);
        headerAmigoIcon = (ImageView) pagerView.findViewById(R.id.pager_header_amigo);
        moreText = (TextView) pagerView.findViewById(R.id.pagerHeaderMore);
        planeIcon = (ImageView) pagerView.findViewById(R.id.plane);


        viewPager = (CustomProfileViewPager) pagerView.findViewById(R.id.pager);

        // Ad slots go in before the adapter is created so its count and the starting item already
        // include them; e.g. a requested position 7 becomes 8 once an ad sits at index 5.
        insertAdSlots(0);
        setupViewPager();
        // Posted instead of run here, so the first page reload starts after onCreateView returns;
        // it happens only for event, survey, elite or file model views that were not handed a
        // list.
        if ((eventId != null || surveyId != -1 || eliteType != null || fileModelId != null) && !arguments.containsKey("fetishers"))
            handler.post(new FirstPageReload(this));

        // profile menu listeners
        editProfileText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity.getApplicationContext(), EditProfileActivity.class);
                intent.putExtra("fromScreen", "profile");
                // Request code 6 is one of the codes onActivityResult handles by replacing the
                // current user's entry with the global self and refreshing the pages.
                startActivityForResult(intent, 6);
            }
        });

        moreText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The more control opens the options menu of whichever page is selected; nothing
                // happens if that page has no recorded fragment.
                if (profileFragments !=null && profileFragments.containsKey(currentPosition)){
                    profileFragments.get(currentPosition).showOptionsMenu();
                }
            }
        });

        backgroundImage= (ImageView ) pagerView.findViewById(R.id.image1);
        backgroundImage2= (ImageView ) pagerView.findViewById(R.id.image2);
        gradientView = (ImageView)pagerView.findViewById(R.id.gradient);

        // Apps other than WHIPLR get the app background colour behind the pager and a visible
        // gradient overlay.
        if (!ConfigManager.getInstance().getConfig().getAppId().equals(AppTypes.Orientation.WHIPLR.getCode())){
            backgroundImage.setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(),R.color.appBgColor));
            gradientView.setVisibility(View.VISIBLE);
        }

        headerBackWrap = (RelativeLayout) pagerView.findViewById(R.id.headerBackClickWrap);
        AppUtils.enableTouchFade(headerBackWrap);

        backText = (TextView) pagerView.findViewById(R.id.backText);

        setupHeaderText();
        // mobile analytics
        LorrinoAnalytics.getInstance().trackCountedEvent(activity, "Popup profile");
        // Returning true consumes every touch that reaches the pager root, so touches do not fall
        // through to views below the popup.
        pagerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // The banner is shown when no user is loaded or when isNoBannerUser returns true for the
        // loaded user.
        if (GlobalData.getInstance().getMySelf()==null || GlobalData.getInstance().getMySelf().isNoBannerUser()){
            AdManager.getInstance().showBanner(LorrinoAnalytics.getInstance().getDefaultAdvertiser(this));
        }

        return pagerView;
    }

    /**
     * Inserts a placeholder user and an ad view at each index i from startIndex on where (i - 5)
     * is a multiple of 10, but only when the same banner condition as onCreateView holds and a
     * profile ad key is configured. The list grows while the loop runs, so 30 users end with ads
     * at 5, 15 and 25 (33 entries), while 5 users or fewer get none because index 5 is never
     * reached. Later loads pass the old size as startIndex, which keeps the spacing of 10 across
     * pages.
     */
    final void insertAdSlots(int startIndex){
        if ((GlobalData.getInstance().getMySelf() == null || GlobalData.getGlobal().getMySelf().isNoBannerUser())
                &&  ConfigManager.getInstance().getConfig().getProfilesAdKey()!= null && !ConfigManager.getInstance().getConfig().getProfilesAdKey().isEmpty()){
            // Adding advertisement to fetisherList

            fetishers = (ArrayList<WPRFetisher>) fetishers.clone();

            for (int i = startIndex; i < fetishers.size(); i++) {
                // An ad goes at index adOffset and then every adInterval items after it
                if ((i-adOffset) % adInterval == 0) {

                    // Generating advertisement object with placeholder information
                    WPRFetisher adUser = new WPRFetisher();
                    // "adTag" is the marker that tracking, countAdSlots and the duplicate check
                    // rely on to tell ad slots from real users.
                    adUser.setUserId("adTag");

                    // adding ad to the current user list
                    fetishers.add(i, adUser);

                    insertAdView(i, adUser);

                    // Only on the first pass is the selection shifted, by one for each ad inserted
                    // at or before it, so the same user stays selected; e.g. currentPosition 7
                    // becomes 8 after the ad at 5.
                    if (startIndex == 0 && currentPosition >= i){
                        currentPosition++;
                    }
                }
            }
        }
    }

    /**
     * Creates a new adapter on every call (FirstPageReload calls this again) and moves to
     * currentPosition without animation. The page change listener is added only on the first call.
     */
    final void setupViewPager() {
        adapter = new ProfilePagerAdapter(getChildFragmentManager());
        viewPager.setOnSwipeOutListener(new CustomProfileViewPager.OnSwipeOutListener() {

            @Override
            public void onSwipeOut() {
                // Swiping out of the pager shows the anonymous popup.
                activity.showAnonymousPopup();
                if (activity.isDebugLogging())
                    Log.d(getClass().getName(), "anonymous user swipe");
            }

            @Override
            public void onSwipeEnd() {
                // When a swipe ends, the keyboard opened for the R.id.note field is hidden.
                AppUtils.hideKeyboard((EditText) activity.findViewById(R.id.note));
            }
        }); 
        // With an offscreen limit of 1 only the selected page and its direct neighbours stay
        // attached, which is why the header and unit code only reach position - 1 and position +
        // 1.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentPosition, false);

        if (!initialized)
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Banner visibility is evaluated again for each newly selected page.
                currentPosition = position;

                if (GlobalData.getInstance().getMySelf()==null || (GlobalData.getInstance().getMySelf().isNoBannerUser()) && fetishers.get(currentPosition).getUserId()!="adTag"){
                    AdManager.getInstance().showBanner(LorrinoAnalytics.getInstance().getDefaultAdvertiser(ProfilePagerFragment.this));
                } else {
                    AdManager.getInstance().hideBanner();
                }
            }

            @Override
            public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
                // Pages without a recorded fragment are ignored, so scroll events before getItem
                // has run for a position do nothing.
                if (profileFragments.get(position) != null) {
                    if (lastScrollPosition!=position){
                        lastScrollPosition= position;
                        swipeCounter++;
                        // Shows an interstitial when the count of page changes reaches the
                        // configured number; e.g. a configured 10 shows one on every tenth change,
                        // then counting starts again.
                        if (swipeCounter == LorrinoAnalytics.getInstance().getProfileSwipesInterstitialCount()) {
                            swipeCounter = 0;
                            AdManager.getInstance().showInterstitial(LorrinoAnalytics.getInstance().getAdvertiserForCase("Ten Swipes default advertiser"));
                        }
                    }
                    // Zero offset and zero pixels mean the pager rests exactly on a page, which is
                    // the only moment the header update is scheduled.
                    if (positionOffset==0 && positionOffsetPixels==0) {
                        final WPRFetisher fetisher = fetishers.get(position);
                        if (activity.isDebugLogging())
                            Log.d(getClass().getName(), "swipeCounter = " + swipeCounter);

                        // tracking profile screens
                        if (GlobalData.getInstance().getMySelf() != null && !GlobalData.getInstance().getMySelf().isAnonymous()) {
                            if (fetisher.isCurrentUser()){
                                AppUtils.trackScreen(activity.getApplicationContext(), "Profile mine");
                            } else if (!"adTag".equals(fetisher.getUserId())){
                                AppUtils.trackScreen(activity.getApplicationContext(), "Profile other user");
                            }
                        } else if (!"adTag".equals(fetisher.getUserId())) {
                            AppUtils.trackScreen(activity.getApplicationContext(), "Profile other user anonymous");
                        }

                        if (scrollRunnable != null) {
                            handler.removeCallbacks(scrollRunnable);
                        }

                        // Only the settled page listens to the keyboard; its neighbours get a null
                        // observer.
                        profileFragments.get(position).listenToKeyboard();

                        if (position < fetishers.size() - 1){
                            if (profileFragments.get(position+1) !=null)
                                profileFragments.get(position + 1).observeKeyboard(null);
                        }
                        if (position>=0){
                            if (profileFragments.get(position-1) !=null)
                                profileFragments.get(position - 1).observeKeyboard(null);
                        }
                        // Runs 200 ms after the pager settles and is cancelled if scrolling
                        // resumes first, so swiping quickly past several pages does not rebuild
                        // the header for each of them.
                        scrollRunnable = new Runnable() {

                            @Override
                            public void run() {


                                try {
                                    // Only the settled page keeps a callback; when it opens or
                                    // closes its image viewer the neighbours get the same overlay
                                    // state, and their own callbacks are cleared.
                                    profileFragments.get(position).setCallback(new ProfileFragment.Callback() {
                                        @Override
                                        public void onImagesOpened(boolean overlayVisible) {

                                            if (profileFragments.get(position - 1)!=null) {
                                                profileFragments.get(position - 1).setImageViewerVisible(overlayVisible);
                                            }
                                            if (profileFragments.get(position + 1)!=null){
                                                profileFragments.get(position + 1).setImageViewerVisible(overlayVisible);
                                            }

                                        }
                                    });

                                    if (profileFragments.get(position - 1)!=null) {
                                        profileFragments.get(position - 1).setCallback(null);
                                    }
                                    if (profileFragments.get(position + 1)!=null){
                                        profileFragments.get(position + 1).setCallback(null);
                                    }

                                    // The settled page finishes its initialization here, after the
                                    // delay, and not while it is only preloaded as a neighbour.
                                    profileFragments.get(position).finishInitialization();

                                    // Changes the header whenever swiping to other profiles
                                    headerFavIcon.setVisibility(View.GONE);
                                    headerAmigoIcon.setVisibility(View.GONE);
                                    // currently viewed user is myself
                                    if (fetisher.isCurrentUser()) {

                                        // change editprofiletext
                                        if (!tourShown)
                                            editProfileText.setVisibility(View.VISIBLE);
                                        flagImage.setVisibility(View.GONE);
                                        AppUtils.enableTouchFade(editProfileText);
                                        moreText.clearAnimation();
                                        moreText.setVisibility(View.GONE);
                                        // set username of the currently viewed fetisher
                                        usernameText.setText(fetisher.getUsername());
                                        distanceText.setVisibility(View.GONE);

                                        showActivitiesTour(fetisher, profileFragments.get(position).getRootViewGroup());

                                    } else {

                                        // On another user's profile the flag opens that page's
                                        // report menu; while the tour is shown the flag is shown
                                        // and the current image is tracked, otherwise the more
                                        // control is shown.
                                        if (tourShown){
                                            flagImage.setVisibility(View.VISIBLE);
                                            profileFragments.get(position).trackCurrentImage();
                                        }
                                        else
                                            moreText.setVisibility(View.VISIBLE);
                                        AppUtils.enableTouchFade(moreText);
                                        flagImage.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                profileFragments.get(position).openReportMenu();
                                            }
                                        });
                                        editProfileText.clearAnimation();
                                        editProfileText.setVisibility(View.GONE);

                                        //show fav icon
                                        if (ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR){
                                            if (GlobalData.getInstance().getMySelf().getMyFavorites().contains(fetisher.getUserId())){
                                                headerFavIcon.setVisibility(View.VISIBLE);
                                            } else  if (GlobalData.getInstance().getMySelf().getMyAmigos().contains(fetisher.getUserId())){
                                                headerAmigoIcon.setVisibility(View.VISIBLE);
                                            }
                                        }

                                        // show distance text
                                        try {
                                        // Prefers the server-supplied distance. Otherwise the
                                        // distance is computed from GPS in kilometres with one
                                        // decimal, so 3.14159 is shown as "3.1". Any failure
                                        // hides the distance text.
                                        if (!Double.isNaN(fetisher.getOtherFields().getDistance()) && !fetisher.getUserId().equals("adTag")) {
                                            distanceText.setText(LocaleUnits.formatDistance(fetisher.getOtherFields().getDistance(),
                                                            activity.getApplicationContext()) + " " + AppUtils.translate(activity.getApplicationContext(), "away"));
                                            distanceText.setVisibility(View.VISIBLE);

                                        } else if (fetisher.getGps() != null) {
                                                double distance = AppUtils.distanceKm(GlobalData.getGlobal().getLocation(), fetisher.getGps());
                                                distanceText.setText(String.format("%.1f",distance) + " " +
                                                        AppUtils.translate(activity.getApplicationContext(), "away"));
                                                distanceText.setVisibility(View.VISIBLE);
                                        } else {
                                            distanceText.setVisibility(View.GONE);
                                        }} catch (Exception e){
                                            distanceText.setVisibility(View.GONE);
                                        }
                                        // The plane icon appears only for travelling users whose
                                        // distance is shown, so a hidden distance also hides the
                                        // plane.
                                        if (fetisher.isTravel() && distanceText.getVisibility() == View.VISIBLE){
                                            planeIcon.setVisibility(View.VISIBLE);
                                        } else {
                                            planeIcon.setVisibility(View.GONE);
                                        }

                                        usernameText.setText(fetisher.getUsername());


                                        if (!tourShown) {
                                            // When setPopupContainer returns false for the profile
                                            // tour, the activities tour is tried instead; when it
                                            // returns true, swiping is turned off while the popup
                                            // is up.
                                            if (!activity.setPopupContainer("profileTour", new BaseActivity.PopupTarget() {},1000, profileFragments.get(position).getRootViewGroup())) {
                                                showActivitiesTour(fetisher, profileFragments.get(position).getRootViewGroup());
                                            } else {
                                                viewPager.setShouldSwipe(false);
                                            }
                                        }

                                    }
                                } catch (NullPointerException e){

                                }
                            }
                        };
                        handler.postDelayed(scrollRunnable, 200);
                    } else if (scrollRunnable!=null) {
                        handler.removeCallbacks(scrollRunnable);
                        scrollRunnable = null;
                    }
                    if (activity.isDebugLogging())
                        Log.d(getClass().getName(), "onpagescrolled finished ");
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {


                if (activity.isDebugLogging())
                    Log.d(getClass().getName(), "scrollState arg0 = " + arg0);
            }
        });
        initialized = true;
    }

    /**
     * Does nothing once the tour is shown. A user with activities gets the activities tour after
     * 200 ms and swiping is turned off if the popup is shown; a user without activities gets
     * swiping turned back on.
     */
    private void showActivitiesTour(WPRFetisher fetisher, ViewGroup container){
        if (!tourShown) {
            if (!fetisher.getActivities().isEmpty()) {
                if (activity.setPopupContainer("profileActivitiesTour", new BaseActivity.PopupTarget() {},200, container)) {
                    viewPager.setShouldSwipe(false);
                }
            } else {
                viewPager.setShouldSwipe(true);
            }
        }
    }

    private void setupHeaderText() {
        editProfileText.setText(AppUtils.translate(activity, "edit"));
        backText.setText(AppUtils.translate(activity.getApplicationContext(), "back"));
    }

    @Override
    public void showPopup() {
        // Adds the content area and the back header area to the ResideMenu's ignored views.
        if (resideMenu != null){
            resideMenu.addIgnoredView(pagerView.findViewById(R.id.content_wrapper));
            resideMenu.addIgnoredView(headerBackWrap);
        }
    }

    @Override
    public void dismissPopup() {

    }

    /**
     * Delegates to the selected page; without a recorded fragment for it the answer is false.
     */
    @Override
    public boolean canOpen(Class cls) {
        ProfileFragment profileFragment = profileFragments.get(currentPosition);
        if (profileFragment!=null){
            return profileFragment.canOpen(cls);
        }
        return false;
    }

    @Override
    public HashMap<String, Object> getParams() {
        // surveyId is -1 and eventId null when no such filter applies; listPosition counts ad
        // slots.
        HashMap<String,Object> params = new HashMap<>();
        params.put("surveyId",surveyId);
        params.put("eventId",eventId);
        params.put("listPosition",currentPosition);
        return params;
    }

    /**
     * Only the selected page and its two neighbours can be attached (offscreen limit 1), so only
     * those are refreshed; refreshProfile skips positions without a fragment, such as -1.
     */
    @Override
    public void onDistanceUnitsChanged(AppTypes.Region region){
        refreshProfile(currentPosition,region);
        refreshProfile(currentPosition-1,region);
        refreshProfile(currentPosition+1,region);
    }

    private void refreshProfile(int i, AppTypes.Region region){
        ProfileFragment fragment = profileFragments.get(i);
        if (fragment!=null) {
            fragment.onDistanceUnitsChanged(region);
        }
    }

    @Override
    public void onResult(Intent data) {
    }

    /**
     * Clears all queued handler work, destroys every ad view, then sets profileFragments and
     * activity to null; later callbacks check profileFragments for null because of this, and any
     * exception is only printed.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        try {
            handler.removeCallbacksAndMessages(null);
            for (int i = 0; i < adViews.size(); i++)
                adViews.valueAt(i).destroy();
            dismissPopup();
            profileFragments = null;
            ImageUtils.releaseImage(backgroundImage, activity);
            activity = null;
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public ArrayList<WPRFetisher> getFetishers(){
        return fetishers;
    }


    /**
     * Chat messages go only to the selected page, and only while the fragment map still exists.
     */
    @Override
    public void onChatMessage(ChatMessage message) {
        if (profileFragments !=null) {
            ChatEventListener fragment = profileFragments.get(currentPosition);
            if (fragment != null)
                fragment.onChatMessage(message);
        }
    }

    /**
     * State adapter over fetishers; because getItemPosition returns POSITION_NONE, every
     * notifyDataSetChanged rebuilds the attached pages through getItem, which records them again
     * in profileFragments.
     */
    public class ProfilePagerAdapter extends FragmentStatePagerAdapter {
        private long pageOffset = 0;

        public ProfilePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Builds the page fragment and records it by position. Requesting the last page also
         * starts loading the next 24 users from the count of users up to it (ad slots are not
         * counted), unless a single profile is shown.
         */
        @Override
        public Fragment getItem(int position) {
            ProfileFragment fragment = new ProfileFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            args.putInt("profilePagerId",pagerView.getId());
            // At most one of event, survey or elite category is forwarded to the page, in that
            // order of preference.
            if (eventId != null) {
                args.putString("eventId", eventId);
            } else if (surveyId!=-1){
                args.putInt("surveyId",surveyId);
            } else if (eliteType != null){
                args.putParcelable("elite_cat",eliteType);
            }
            if (imageId!=null)
                args.putString("imageId",imageId);
            if (openImages)
                args.putBoolean("openImages",true);
            fragment.setArguments(args);
            profileFragments.put(position, fragment);

            // Size and count are taken before the asynchronous request, so insertAdSlots later
            // starts at the old end of the list and only places ads among the newly added users.
            final int previousCount = fetishers.size();
            final int count = getCount();
            if (position == getCount() - 1 && !singleProfile) {
                ApiClient.JsonIndexCallback callback = new ApiClient.JsonIndexCallback() {

                        @Override
                    public void onResult(JSONArray fetishersData, int messageId) {
                        try {
                            // A user whose id is already in the list, real or ad, is skipped; e.g.
                            // 24 results of which 4 are already shown add 20 users.
                            for (int i = 0; i < fetishersData.length(); i++) {
                                    String identifier = fetishersData.getJSONObject(i).getString("id");
                                    boolean duplicate = false;
                                    for (WPRFetisher f : fetishers){
                                        if (f.getUserId().equals(identifier)){
                                            duplicate = true;
                                        }
                                    }

                                    if (!duplicate)
                                        fetishers.add(new WPRFetisher(fetishersData.getJSONObject(i)));

                            }
                            // Example: 33 entries (30 users and ads at 5, 15, 25) plus 24 new
                            // users give 57; starting at 33 ads go in at 35, 45 and 55, ending
                            // with 60 entries.
                            insertAdSlots(count);
                            // Pages are rebuilt only when the list grew, so a response made only
                            // of known users leaves the pager as it is.
                            if (fetishers.size() > previousCount)
                                notifyDataSetChanged();
                        } catch (NullPointerException e){
                            if (activity!=null && activity.isDebugLogging())
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                ApiClient.CounterCallback errorListener = new ApiClient.CounterCallback() {

                    @Override
                    public void onError(int message) {

                    }
                };
                // The offset is the number of real users up to and including the last page; e.g.
                // last position 32 in a 33-entry list holding 3 ads gives 33 - 3 = 30. The page
                // size is 24.
                ApiClient.buildUserIdentity (). getUserList(AppUtils.getAppContext(),GlobalData.getInstance().getLocation(), position + 1 - countAdSlots(position + 1),
                        24, filters, true, false, eventId!=null || surveyId!=-1 || eliteType!=null, callback, errorListener);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return fetishers.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The position is removed from the map after the page is destroyed; the null check
            // covers calls after onDestroy.
            super.destroyItem(container, position, object);
            if (profileFragments !=null)
                profileFragments.remove(position);
        }

        @Override public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void startUpdate(ViewGroup container) {
            super.startUpdate(container);
        }

        public void advanceOffset(int steps){
            pageOffset += (getCount() + steps);
        }
    }

    /**
     * Rebuilds the attached pages through the adapter, if one was created.
     */
    public void notifyAdapter(){
        if (adapter!=null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a 360 by 500 ad view with the profiles ad key, stores it under list index i and
     * starts loading it. An IllegalStateException while creating or loading the ad is printed only
     * in debug mode and leaves the placeholder in the list.
     */
    private void insertAdView(final int i, final WPRFetisher adUser){
        try{
            // Generating the AdView of 360*500 with the configured ad unit id
            final NativeExpressAdView adView = new NativeExpressAdView(activity.getApplicationContext());
            adView.setAdSize(new AdSize(360, 500));
            adView.setAdUnitId(ConfigManager.getInstance().getConfig().getProfilesAdKey());

            //Placing the created AdView in an array for later reference
            adViews.put(i, adView);

            // Ad must have a listener to check if it was loaded correctly,
            // else user must not see ad at all
            adView.setAdListener(new AdListener() {

                // If not loaded, remove its reference from the array and
                // remove advertisement user from the current user list.
                @Override
                public void onAdFailedToLoad(int errorCode) {

                    super.onAdFailedToLoad(errorCode);
                    // The slot's index now, as earlier removals may have moved it down from i.
                    int index = fetishers.indexOf(adUser);
                    if (index < 0)
                        return;
                    // The view is removed under the slot's current index, then the placeholder
                    // from the list, then every later key moves down by one so adViews keys again
                    // match list indices.
                    adViews.remove(index);
                    fetishers.remove(adUser);
                    shiftAdViews(index);

                    // Keeps the same user selected; e.g. an ad failing at 15 while page 20 is
                    // shown moves the selection to 19. If the failed slot itself was shown, the
                    // previous entry is selected.
                    if (currentPosition>=index)
                        currentPosition--;
                    adapter.notifyDataSetChanged();

                    viewPager.setCurrentItem(currentPosition);

                }
            });

            // Generating the AdRequest through the AdManager
            AdRequest adRequest = AdManager.getInstance().buildAdRequest();
            adView.loadAd(adRequest);
            if (AppPreferences.getInstance().isDebug(activity.getApplicationContext()))
                Log.d(getClass().getName(), "Loaded a new ad into the array.");
        } catch (IllegalStateException e){
            if (AppPreferences.getInstance().isDebug(activity.getApplicationContext()))
                e.printStackTrace();
        }
    }

    /**
     * The key is a list position; positions without an ad view give null.
     */
    public NativeExpressAdView getAdView(int position){
        return adViews.get(position);
    }

    /**
     * Counts ad placeholders among the first end entries, stopping early at the list size; e.g.
     * end 20 over a list with ads at 5 and 15 gives 2.
     */
    private int countAdSlots(int end){
        int count = 0;
        for (int i = 0; i < end && i < fetishers.size(); i++){
            if ("adTag".equals(fetishers.get(i).getUserId()))
                count++;
        }
        return count;
    }

    /**
     * Moves every ad view keyed above after down by one; e.g. keys 25 and 35 with after 15 become
     * 24 and 34, and keys at or below after stay put.
     */
    public void shiftAdViews(int after){
        if (adViews!=null && adViews.size()>0)
        for (int i=0; i<adViews.size();i++){
            int pos = adViews.keyAt(i);
            if (after < pos) {
                adViews.put(pos-1,adViews.get(pos));
                adViews.remove(pos);
            }
        }
    }

    /**
     * Only RESULT_OK is handled. Codes 6, 5 and 12 refresh the pages, first replacing the selected
     * entry with the global self when it is the current user; codes 11 and 13 open a chat with the
     * selected user when the result carries "isChatOpener".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK){
            if (requestCode == 6 || requestCode == 5 || requestCode == 12) {

                if (fetishers.get(currentPosition).isCurrentUser()){
                    fetishers.set(currentPosition,GlobalData.getGlobal().getMySelf());
                }
                adapter.notifyDataSetChanged();
            }
            else if (requestCode == 11 || requestCode == 13){
                if (data!=null && data.getExtras()!=null && data.getExtras().containsKey("isChatOpener")){

                    // The chat screen receives the selected user plus any event or survey id and
                    // is added as a child fragment with a slide-in animation.
                    GlobalData.getInstance().setCurrentFetisher(fetishers.get(currentPosition));
                    ChatFragment fragment = new ChatFragment();
                    Bundle args = new Bundle();
                    args.putParcelable("fetisher",fetishers.get(currentPosition));
                    if (eventId!=null){
                        args.putString("eventId",eventId);
                    }
                    if (surveyId!=-1){
                        args.putInt("surveyId", surveyId);
                    }
                    args.putBoolean("fromProfile",true);
                    fragment.setArguments(args);
                    addChildFragment(fragment,R.anim.slide_in_from_right,R.id.fragment_root);
                }
            }
        }
    }

    /**
     * Returns the entry at currentPosition, which can be an ad placeholder.
     */
    public WPRFetisher getCurrentFetisher() {
        return fetishers.get(currentPosition);
    }

    public boolean isTourShown() {
        return tourShown;
    }

    public void setTourShown(boolean tourShown) {
        this.tourShown = tourShown;
    }

    public void setShowingImages(boolean showingImages) {
        openImages = showingImages;
    }

    public boolean isShowingImages() {
        return openImages;
    }

/**
 * Posted from onCreateView; reloads the first 24 users with the fragment's filters, then replaces
 * the list, adds ad slots again and builds a new adapter.
 */
static class FirstPageReload implements Runnable {
  final ProfilePagerFragment fragment;

  FirstPageReload(ProfilePagerFragment pagerFragment) {
    this.fragment = pagerFragment;
  }

  @Override
  public void run() {
     ApiClient.
                buildUserIdentity().
                getUserList(this.fragment.activity, GlobalData.getGlobal().getLocation(), 0,
                        24, this.fragment.filters, true, false, this.fragment.eventId!=null  ||  this.fragment.surveyId!=-1 || this.fragment.eliteType!=null
                                || this.fragment.fileModelId!=null, 

                        new ApiClient.JsonIndexCallback() {

                            @Override 
                            public void onResult(JSONArray fetishersData, int messageId) {


                                // The selection is first turned back into an index without ads so
                                // the fresh insertAdSlots(0) can shift it again; e.g. 8 with one
                                // ad at 5 becomes 7, then 8 once the ad is inserted.
                                fragment.currentPosition -= fragment.countAdSlots(fragment.currentPosition);
                                fragment.fetishers = new ArrayList<WPRFetisher>();
                                for (int i = 0; i < fetishersData.length(); i++) {
                                    try {
                                        // An entry that fails to parse is printed and left out;
                                        // the rest of the page is still added.
                                        fragment.fetishers.add(new WPRFetisher(fetishersData.getJSONObject(i)));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                               fragment.insertAdSlots(0);
                               fragment.setupViewPager();

                            }
                        }, null);
  }
}
}
