/*
 * Shows the user's own activities in two tabs: a created list taken from the locally held profile,
 * and a joined list fetched from the server page by page. onCreateView binds the views and calls
 * reloadData, which fills the created list and requests the first joined page. The joined adapter
 * asks for the next page when its last row is bound, and loadingPage and hasMorePages stop
 * duplicate or needless requests. currentTab, listEmpty and the two empty-state texts are shared
 * by the tab clicks and the load callbacks, and together they decide which list and which empty
 * message are visible. Row taps open action sheets whose choices either call the server or open
 * child fragments inside my_activities_root, and canOpen closes those children one at a time,
 * topmost first.
 */
package com.pelrorel.social_core_lib.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.pelrorel.resources.R;
import com.pelrorel.social_core_lib.ResideMenu.ResideMenu;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.adapters.ActivitySwipeAdapter;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.AppConfig;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.ActionSheet;
import com.pelrorel.social_core_lib.customviews.ActivityMembersView;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.entities.ParamList;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.useractivities.Activity;
import com.pelrorel.social_core_lib.useractivities.ActivitySectionRegistry;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * setClickListeners registers this one listener on five views, so onClick tells them apart only by
 * view id.
 */
public class MyActivitiesFragment extends PopupFragment implements View.OnClickListener {

    /**
     * The right button switches to the joined list (tab 2), and the left button switches to the
     * created list (tab 1).
     */
    TextView rightTabButton;
    TextView leftTabButton;
    private ListView joinedListView;
    private ListView createdListView;
    private WhiplrProgressBar progressBar;
    MainActivity activity;
    /**
     * Entries are appended page by page in the joined callback. reloadData clears this list in
     * place, and leaving an activity removes single entries, so the same list object stays in use.
     */
    ArrayList<WPRFetisher> joinedActivities = new ArrayList<>();
    /**
     * Replaced by the profile's own list in loadCreatedActivities, so this initial empty list only
     * lasts until the first load.
     */
    ArrayList<Activity> createdActivities = new ArrayList<>();
    private TextView createButton;
    /**
     * Number of joined items received so far, sent as the paging offset. For example, after two
     * full pages it is 48.
     */
    private int offset = 0;
    /**
     * A reply shorter than this size marks the last page of the joined list.
     */
    private final int pageSize = 24;
    /**
     * Passed unchanged with every joined-list request.
     */
    final HashMap<String, ParamList> requestParams = new HashMap<>();
    private TextView emptyCreatedText;
    private TextView emptyJoinedText;
    private RelativeLayout rootView;
    private RelativeLayout backWrap;
    /**
     * Refers to the joined list only. It stays true until a reply leaves at least one joined
     * entry, and the right tab reads it to choose whether to show emptyJoinedText.
     */
    private boolean listEmpty = true;
    /**
     * Cleared once a short page arrives. After that, onLastItemBound stops requesting more pages.
     */
    private boolean hasMorePages = true;
    /**
     * True while a joined-list request is waiting for its reply, so the next page is not requested
     * twice.
     */
    private boolean loadingPage = false;
    private RelativeLayout menuButtonWrap;
    private ResideMenu resideMenu;
    /**
     * Value 1 means the created tab (left) and value 2 means the joined tab (right). It starts at
     * 1 to match the default header colours set in onCreateView.
     */
    private int currentTab = 1;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be a MainActivity; any other host throws a
        // ClassCastException here.
        activity = (MainActivity) getActivity();
        resideMenu = activity.getResideMenu();
        // Inflated with no parent, so the root's layout params are not resolved against the
        // container, and the fragment framework attaches the returned view.
        rootView = (RelativeLayout) inflater.inflate(R.layout.my_activities_layout, null);
        bindViews(rootView);
        setClickListeners();
        enableTouchFades();

        // Only the presence of the key matters, not its value. When present, the menu button
        // replaces the back button.
        if (getArguments() != null && getArguments().containsKey("showMenuBtn")) {
            menuButtonWrap.setVisibility(View.VISIBLE);
            backWrap.setVisibility(View.GONE);
        }
        // Loads both lists before the headers are styled. The first joined reply may later switch
        // the selected tab away from this default.
        reloadData();
        //set default headers
        leftTabButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.selectable_button_bg_on));
        leftTabButton.setTextColor(ContextCompat.getColor(activity, R.color.selectable_button_text_on));
        AppUtils.setBackgroundKeepPadding(rightTabButton, R.drawable.hollow_button2);
        rightTabButton.setTextColor(ContextCompat.getColor(activity, R.color.selectable_button_text_off));

        // Returning true consumes every touch on the root, so touches do not fall through to views
        // underneath this popup.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Registers the root with the ResideMenu's ignored views. showPopup registers it again
        // when the popup is shown later.
        activity.getResideMenu().addIgnoredView(rootView);

        return rootView;
    }

    @Override
    public void showPopup() {
        resideMenu.addIgnoredView(rootView);
    }

    /**
     * Closes at most one open layer per call, in a fixed order: the activity's overlay first, then
     * each child fragment or members view. It returns true as soon as something was closed, and
     * false only when nothing of this fragment was open. After group creation, the members view or
     * the activity editor, the created list is refreshed, because those screens can change it.
     */
    @Override
    public boolean canOpen(Class aClass) {
        if (activity.dismissTopOverlay(true)) {
            return true;
        }

        if (removeChildFragmentByClass(ActivityDetailsFragment.class, R.anim.slide_out_to_bottom)) {
            return true;
        }

        if (removeChildFragmentByClass(ChatFragment.class, R.anim.slide_out_to_right)) {
            return true;
        }

        if (removeChildFragmentByClass(ProfileFragment.class, R.anim.slide_out_to_right)) {
            return true;
        }

        if (removeChildFragmentByClass(CreateGroupFragment.class, R.anim.slide_out_to_right)) {
            refreshAdapters();
            return true;
        }

        // The members view is a plain view found by its tag rather than a child fragment. The
        // created list is refreshed before the view is dismissed.
        if (rootView.findViewWithTag("showMembersJoinedTag") != null) {
            refreshAdapters();
            ActivityMembersView view = (ActivityMembersView) rootView.findViewWithTag("showMembersJoinedTag");
            view.dismissAnimated();
            return true;
        }

        if (removeChildFragmentByClass(SameActivityUsersFragment.class, R.anim.slide_out_to_bottom)) {
            return true;
        }

        if (removeChildFragmentByClass(AddActivityFragment.class, R.anim.slide_out_to_right)) {
            refreshAdapters();
            return true;
        }

        return false;
    }

    /**
     * Does nothing until the created adapter exists, which happens only after the avatar image has
     * loaded or failed. It can hide the created empty text but never shows it.
     */
    private void refreshAdapters() {
        if (createdListView != null && createdListView.getAdapter() != null) {
            ((BaseAdapter) createdListView.getAdapter()).notifyDataSetChanged();
            if (createdActivities != null && createdActivities.size() > 0) {
                emptyCreatedText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResult(Intent result) {

    }

    /**
     * Must run before setClickListeners and enableTouchFades, because both of them use the fields
     * assigned here.
     */
    public void bindViews(View rootView) {
        rightTabButton = (TextView) rootView.findViewById(R.id.myActivities_subHeaderRightButton);
        leftTabButton = (TextView) rootView.findViewById(R.id.myActivities_subHeaderLeftButton);
        joinedListView = (ListView) rootView.findViewById(R.id.myActivities_listView);
        createdListView = (ListView) rootView.findViewById(R.id.myActivities_icreated_listView);
        createButton = (TextView) rootView.findViewById(R.id.create_activity);
        backWrap = (RelativeLayout) rootView.findViewById(R.id.backClickWrap);
        progressBar = (WhiplrProgressBar) rootView.findViewById(R.id.my_activities_progressbar);
        emptyCreatedText = (TextView) rootView.findViewById(R.id.empty_case_myactivities);
        emptyJoinedText = (TextView) rootView.findViewById(R.id.empty_case_activitiesJoined);
        // The parameter shadows the field. my_activities_root is the layout's own root, so the
        // field keeps the view onCreateView returns and listens on.
        this.rootView = (RelativeLayout) rootView.findViewById(R.id.my_activities_root);
        menuButtonWrap = (RelativeLayout) rootView.findViewById(R.id.menuClickWrap);
    }

    public void setClickListeners() {
        rightTabButton.setOnClickListener(this);
        leftTabButton.setOnClickListener(this);
        createButton.setOnClickListener(this);
        backWrap.setOnClickListener(this);
        menuButtonWrap.setOnClickListener(this);
    }

    @Override
    public void dismissPopup() {

    }

    /**
     * Applies the touch fade to the back button, the menu button and the create button, but not to
     * the tab buttons.
     */
    public void enableTouchFades() {
        AppUtils.enableTouchFade(backWrap);
        AppUtils.enableTouchFade(menuButtonWrap);
        AppUtils.enableTouchFade(createButton);
    }

    @Override
    public void notifyChildFragments() {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.myActivities_subHeaderRightButton) {
            // A tap on the tab that is already selected does nothing, so the views are not
            // restyled again.
            if (currentTab != 2) {
                currentTab = 2;
                emptyCreatedText.setVisibility(View.GONE);
                // The joined empty text follows listEmpty, which the load callback keeps, rather
                // than the current size of the list.
                if (listEmpty) {
                    emptyJoinedText.setVisibility(View.VISIBLE);
                } else {
                    emptyJoinedText.setVisibility(View.GONE);
                }
                rightTabButton.setTextColor(ContextCompat.getColor(activity, R.color.selectable_button_text_on));
                rightTabButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.selectable_button_bg_on));
                AppUtils.setBackgroundKeepPadding(leftTabButton, R.drawable.hollow_button2);
                leftTabButton.setTextColor(ContextCompat.getColor(activity, R.color.selectable_button_text_off));
                createdListView.setVisibility(View.GONE);
                joinedListView.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.myActivities_subHeaderLeftButton) {
            if (currentTab != 1) {
                currentTab = 1;
                emptyJoinedText.setVisibility(View.GONE);
                // The created empty text, by contrast, is decided from the created list's size at
                // the moment of the tap.
                if (createdActivities == null || createdActivities.isEmpty()) {
                    emptyCreatedText.setVisibility(View.VISIBLE);
                } else {
                    emptyCreatedText.setVisibility(View.GONE);
                }
                leftTabButton.setTextColor(ContextCompat.getColor(activity, R.color.selectable_button_text_on));
                leftTabButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.selectable_button_bg_on));
                AppUtils.setBackgroundKeepPadding(rightTabButton, R.drawable.hollow_button2);
                rightTabButton.setTextColor(ContextCompat.getColor(activity, R.color.selectable_button_text_off));
                joinedListView.setVisibility(View.GONE);
                createdListView.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.backClickWrap) {
            // The back button is delegated to the activity, whose back handling can then reach
            // canOpen.
            activity.onBackPressed();
        } else if (v.getId() == R.id.menuClickWrap) {
            if (resideMenu != null) {
                resideMenu.openMenu(0);
            }
        } else if (v.getId() == R.id.create_activity) {
            // Opens the editor with no arguments, which makes it a new activity. When canOpen
            // later closes it, the created list is refreshed.
            addChildFragment(new AddActivityFragment(), R.anim.slide_in_from_right, R.id.my_activities_root);
        }
    }

    /**
     * Starts the joined list again from offset 0. The created list is taken again from the
     * profile, but its adapter is only built the first time.
     */
    public void reloadData() {
        offset = 0;
        joinedActivities.clear();
        loadCreatedActivities();
        loadJoinedActivities();
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Lets only the first reply choose the initial tab. It is cleared after any successful reply,
     * including a null result, so later pages never switch tabs.
     */
    boolean firstPage = true;

    /**
     * Starts one page request, then makes sure the joined list view has an adapter bound to
     * joinedActivities. Each later page is requested from onLastItemBound.
     */
    public void loadJoinedActivities() {
        // Set before the request so that rows bound while the request is pending do not start a
        // second request for the same page.
        loadingPage = true;
        ApiClient.buildUserIdentity().loadJoinedActivities(activity, GlobalData.getInstance().getLocation(), offset,
                pageSize, requestParams, "activityDate asc", true, new ApiClient.ArrayCallback() {
                    @Override
                    public void onSuccess(JSONArray resultArray) {
                        progressBar.setVisibility(View.VISIBLE);
                        if (resultArray != null) {
                            // The offset counts raw array items, including ones that later fail to
                            // parse, so paging still moves past a bad item.
                            offset += resultArray.length();
                            // Worked example: replies of 24 and then 10 items give offsets 24 and
                            // 34, and the 10-item reply ends paging. An empty reply also ends
                            // paging, because 0 is less than 24.
                            if (resultArray.length() < pageSize) {
                                hasMorePages = false;
                            }
                            for (int i = 0; i < resultArray.length(); i++) {
                                try {
                                    // An item that fails to parse is logged and skipped; the rest
                                    // of the page is still added.
                                    WPRFetisher newMember = new WPRFetisher(resultArray.getJSONObject(i));
                                    joinedActivities.add(newMember);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            progressBar.setVisibility(View.GONE);
                            // Emptiness is judged on the accumulated list, not on this page, so an
                            // empty later page leaves listEmpty false.
                            if (joinedActivities.size() == 0) {
                                if (currentTab == 2) {
                                    emptyJoinedText.setVisibility(View.VISIBLE);
                                }
                                listEmpty = true;
                            } else {
                                listEmpty = false;
                            }

                            // On the first page, choose which tab is shown initially
                            if (firstPage) {
                                // The joined tab is chosen only when the user has no created
                                // activities and at least one joined entry. Every other case keeps
                                // the created tab and shows its empty text when the user has no
                                // created activities.
                                if (!GlobalData.getInstance().getMySelf().hasActivities() && !listEmpty) {
                                    currentTab = 2;
                                    emptyCreatedText.setVisibility(View.GONE);
                                    rightTabButton.setTextColor(ContextCompat.getColor(activity, R.color.selectable_button_text_on));
                                    rightTabButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.selectable_button_bg_on));
                                    AppUtils.setBackgroundKeepPadding(leftTabButton, R.drawable.hollow_button2);
                                    leftTabButton.setTextColor(ContextCompat.getColor(activity, R.color.selectable_button_text_off));
                                    createdListView.setVisibility(View.GONE);
                                    joinedListView.setVisibility(View.VISIBLE);
                                } else {
                                    currentTab = 1;
                                    leftTabButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.selectable_button_bg_on));
                                    leftTabButton.setTextColor(ContextCompat.getColor(activity, R.color.selectable_button_text_on));
                                    AppUtils.setBackgroundKeepPadding(rightTabButton, R.drawable.hollow_button2);
                                    rightTabButton.setTextColor(ContextCompat.getColor(activity, R.color.selectable_button_text_off));
                                    if (!GlobalData.getInstance().getMySelf().hasActivities()) {
                                        emptyCreatedText.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        } else {
                            // A null array is treated as an empty result. The empty text shown is
                            // the one for the current tab, and hasMorePages is left unchanged.
                            listEmpty = true;
                            progressBar.setVisibility(View.GONE);
                            if (currentTab == 2) {
                                emptyJoinedText.setVisibility(View.VISIBLE);
                            } else if (!GlobalData.getInstance().getMySelf().hasActivities()) {
                                emptyCreatedText.setVisibility(View.VISIBLE);
                            }
                        }
                        firstPage = false;
                        loadingPage = false;
                    }

                    @Override
                    public void onError(int status) {
                        // Clearing the flag lets a later bind of the last row retry the same
                        // offset, since offset and hasMorePages are unchanged.
                        loadingPage = false;
                        progressBar.setVisibility(View.GONE);
                        activity.showNetworkErrorPopup();
                    }
                }
        );
        // The adapter is created only on the first call; later calls only notify it of changes.
        if (joinedListView.getAdapter() == null) {
            joinedListView.setAdapter(new ActivitySwipeAdapter(joinedActivities, activity.getLayoutInflater(), new ActivitySwipeAdapter.RowActionListener() {
                @Override
                public void onItemClick(final WPRFetisher tappedFetisher, final Activity tappedActivity) {
                    // The sheet shows leave, chat, profile and details, in that order. The choice
                    // comes back as the translated text, not as a key.
                    ArrayList<String> actionSheetOptions = new ArrayList<>();
                    actionSheetOptions.add(AppUtils.translate(activity, "delete13"));
                    actionSheetOptions.add(AppUtils.translate(activity, "chat4"));
                    actionSheetOptions.add(AppUtils.translate(activity, "show_profile4"));
                    actionSheetOptions.add(AppUtils.translate(activity, "details2"));

                    new ActionSheet(activity).show(actionSheetOptions, AppUtils.translate(activity, "close15"), new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onItemSelected(String selectedActionKey) {
                            // Choices are matched by comparing translated strings. If two of these
                            // keys ever translated to the same text, the first branch that matches
                            // would win.
                            if (selectedActionKey.equals(AppUtils.translate(activity, "details2"))) {
                                Bundle args = new Bundle();
                                args.putParcelable("user", tappedFetisher);
                                args.putParcelable("activity", tappedActivity);
                                ActivityDetailsFragment fragment = new ActivityDetailsFragment();
                                fragment.setArguments(args);
                                fragment.setListener(new ActivityDetailsFragment.ActionListener() {
                                    @Override
                                    public void onAction() {
                                        // Confirming in the details screen adds the user's own id
                                        // to the tapped activity's members and then redraws the
                                        // joined rows.
                                        tappedFetisher.getSearchedActivity().getMembers().add(GlobalData.getInstance().getMySelf().getUserId());
                                        ((BaseAdapter) MyActivitiesFragment.this.joinedListView.getAdapter()).notifyDataSetChanged();
                                    }
                                });
                                addChildFragment(fragment, R.anim.slide_in_from_bottom, R.id.my_activities_root);
                            } else if (selectedActionKey.equals(AppUtils.translate(activity, "chat4"))) {
                                // ChatFragment gets no arguments here, so the tapped user is
                                // passed through the global holder, which must be set before the
                                // fragment is added.
                                GlobalData.getGlobal().setCurrentFetisher(tappedFetisher);
                                ChatFragment chatFragment = new ChatFragment();
                                addChildFragment(chatFragment, R.anim.slide_in_from_right, R.id.my_activities_root);
                            } else if (selectedActionKey.equals(AppUtils.translate(activity, "show_profile4"))) {

                                activity.openProfile(tappedFetisher, null);

                            } else if (selectedActionKey.equals(AppUtils.translate(activity, "delete13"))) {
                                // On success, the first entry with the same activity id is
                                // removed. The joined empty text is shown when that removal leaves
                                // the list empty.
                                ApiClient.buildUserIdentity().leaveActivity(activity, tappedFetisher.getSearchedActivity().getActivityId(), true, new ApiClient.ActivityLeaveListener() {
                                    @Override
                                    public void onComplete() {
                                        for (int i = 0; i < joinedActivities.size(); i++) {
                                            if (joinedActivities.get(i).getSearchedActivity().getActivityId().equals(tappedFetisher.getSearchedActivity().getActivityId())) {
                                                joinedActivities.remove(i);
                                                if (joinedActivities.isEmpty()) {
                                                    emptyJoinedText.setVisibility(View.VISIBLE);
                                                }
                                                break;
                                            }
                                        }
                                        ((BaseAdapter) joinedListView.getAdapter()).notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onError(int errorCode) {

                                    }
                                });

                                ((BaseAdapter) joinedListView.getAdapter()).notifyDataSetChanged();
                            }
                        }
                    });

                }

                @Override
                public void onHideItem(int index) {

                }

                @Override
                public void onLastItemBound(int index) {
                    // Paging is driven by binding: reaching the last row asks for the next page,
                    // unless the server ran out of items or a request is still pending.
                    if (hasMorePages && !loadingPage) {
                        MyActivitiesFragment.this.loadJoinedActivities();
                    }
                }
            }));
            ((ActivitySwipeAdapter) joinedListView.getAdapter()).notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
        } else {
            ((ActivitySwipeAdapter) joinedListView.getAdapter()).notifyDataSetChanged();
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Takes the created list from the profile on every call. The adapter, however, is set only
     * once, after the user's avatar has been fetched and processed.
     */
    public void loadCreatedActivities() {

        createdActivities = GlobalData.getInstance().getMySelf().getActivities();

        if (createdListView.getAdapter() == null) {

            // The avatar is requested at a third of the screen width. For example, a
            // 1080-pixel-wide screen asks for 360 pixels.
            final String avatarUrl = ImageUtils.buildImageUrl(GlobalData.getInstance().getMySelf().getDisplayProfilePicture(false), AppUtils.getScreenSize(activity).x / 3, 0, AppTypes.MaskType.NO_MASK, 0, 50, "jpg");

            // Volley's ImageLoader may call onResponse first with isImmediate true and a null
            // bitmap while the image is still loading. The null check ignores that call, so the
            // adapter is built only from a real bitmap.
            VolleySingleton.getInstance(activity).getImageLoader().get(avatarUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response.getBitmap() != null) {
                        // Bitmap processing runs on a new thread. The result is posted back to the
                        // list view so that setAdapter runs on the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final Bitmap convertedBitmap = ImageUtils.processBitmap(activity, response.getBitmap(), 1);
                                createdListView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setCreatedAdapter(convertedBitmap);
                                    }
                                });
                            }
                        }).start();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // When loading fails, a default small avatar at the same width is
                            // processed instead, so the created list still gets an adapter.
                            final Bitmap convertedBitmap = ImageUtils.processBitmap(activity, AppUtils.getSmallAvatar(activity, AppUtils.getScreenSize(activity).x / 3, 1), 1);
                            createdListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    setCreatedAdapter(convertedBitmap);
                                }
                            });
                        }
                    }).start();
                }
            }, AppUtils.getScreenSize(activity).x / 3, AppUtils.dpToPx(160, activity), ImageView.ScaleType.CENTER_CROP);
            // Runs right after the image request is queued, before any bitmap has arrived.
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces any existing adapter on the created list with one built from the current
     * createdActivities, the user's own profile and the processed avatar.
     */
    private void setCreatedAdapter(Bitmap avatarBitmap) {
        createdListView.setAdapter(new ActivitySwipeAdapter(GlobalData.getGlobal().getMySelf(),
                createdActivities, avatarBitmap, activity.getLayoutInflater(), new ActivitySwipeAdapter.RowActionListener() {
            @Override
            public void onItemClick(final WPRFetisher fetisher, final Activity openedActivity) {

                // Hidden activity: offer to activate or delete it
                if (openedActivity.isHidden()) {
                    ArrayList<String> actions = new ArrayList<>();
                    actions.add(AppUtils.translate(activity, "activate"));
                    actions.add(AppUtils.translate(activity, "delete5"));
                    new ActionSheet(activity).show(actions, AppUtils.translate(activity, "close9"), new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onItemSelected(String selected) {
                            if (selected.equals(AppUtils.translate(activity, "activate"))) {
                                // When hasTooFewActive returns false, activation is refused with
                                // the limit overlay. Otherwise activation goes through the editor,
                                // not through a direct server call.
                                if (!ActivitySectionRegistry.hasTooFewActive(GlobalData.getGlobal().getMySelf().getActivities())) {
                                    // The placeholder is replaced with the configured maximum
                                    // number of active activities. For example, a limit of 5 turns
                                    // the text into one that names 5.
                                    activity.showTextOverlay(AppUtils.translate(activity, "max_activities_reached").replace(
                                            "<$number$>", "" + String.valueOf(ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxActiveActivities))),
                                            AppUtils.translate(activity, "ok38"), null, true, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    activity.hideOverlay(true);

                                                }
                                            });
                                } else {
                                    // The editor opens with the activity id, which loads the
                                    // existing activity instead of creating a new one.
                                    openActivityEditor(openedActivity.getActivityId());
                                }
                            } else if (selected.equals(AppUtils.translate(activity, "delete5"))) {
                                confirmDeleteActivity(openedActivity);
                            }
                        }
                    });
                } else if (openedActivity.hasEnded()) {
                    // This branch is reached only for activities that are not hidden, so an
                    // activity that is both hidden and ended gets the hidden sheet.
                    ArrayList<String> actions = new ArrayList<>();
                    actions.add(AppUtils.translate(activity, "reactivate"));
                    actions.add(AppUtils.translate(activity, "delete7"));
                    new ActionSheet(activity).show(actions, AppUtils.translate(activity, "close9"), new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onItemSelected(String selected) {
                            if (selected.equals(AppUtils.translate(activity, "reactivate"))) {
                                if (!ActivitySectionRegistry.hasTooFewActive(GlobalData.getGlobal().getMySelf().getActivities())) {
                                    activity.showTextOverlay(AppUtils.translate(activity, "max_activities_reached").replace(
                                            "<$number$>", "" + String.valueOf(ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxActiveActivities))),
                                            AppUtils.translate(activity, "ok38"), null, true, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    activity.hideOverlay(true);
                                                }
                                            });
                                } else {
                                    openActivityEditor(openedActivity.getActivityId());
                                }
                            } else if (selected.equals(AppUtils.translate(activity, "delete7"))) {
                                confirmDeleteActivity(openedActivity);
                            }
                        }
                    });
                } else {
                    // Active activities get the full sheet. Group options appear only for
                    // activities of type GROUP.
                    ArrayList<String> actionSheetOptions = new ArrayList<>();
                    ArrayList<String> subOptions = null;

                    actionSheetOptions.add(AppUtils.translate(activity, "delete6"));
                    actionSheetOptions.add(AppUtils.translate(activity, "freeze2"));

                    // A group without a chat id offers to create a group chat, and a group with
                    // one offers to open it instead.
                    if (openedActivity.getType() == Activity.ActivityType.GROUP) {
                        if (openedActivity.getChatId() == null) {
                            // For example, with 2 accepted members the create-group option is
                            // plain. With 1 or none, the same text is also put in subOptions, the
                            // list passed to showWithDisabled.
                            if (openedActivity.getAcceptedMembers().size() > 1) {
                                actionSheetOptions.add(AppUtils.translate(activity, "my_act_create_group_key"));
                            } else {
                                subOptions = new ArrayList<>();
                                actionSheetOptions.add(AppUtils.translate(activity, "my_act_create_group_key"));
                                subOptions.add(AppUtils.translate(activity, "my_act_create_group_key"));
                            }
                        } else {
                            actionSheetOptions.add(AppUtils.translate(activity, "my_act_go_to_group_chat"));
                        }
                    }
                    actionSheetOptions.add(AppUtils.translate(activity, "edit3"));
                    actionSheetOptions.add(AppUtils.translate(activity, "manage_requests"));
                    actionSheetOptions.add(AppUtils.translate(activity, "details3"));

                    // The sheet order is: delete, freeze, the optional group entry, edit, manage
                    // requests, details.
                    new ActionSheet(activity).showWithDisabled(actionSheetOptions, subOptions, AppUtils.translate(activity, "close9"), new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onItemSelected(String selectedActionKey) {
                            if (selectedActionKey.equals(AppUtils.translate(activity, "edit3"))) {
                                openActivityEditor(openedActivity.getActivityId());
                            } else if (selectedActionKey.equals(AppUtils.translate(activity, "freeze2"))) {
                                // Freezing hides the activity on the server. Only after success is
                                // the local copy marked hidden, so the next tap on it shows the
                                // hidden sheet.
                                ApiClient.buildUserIdentity().hideMyActivity(activity, openedActivity.getActivityId(), new ApiClient.CollapseCallback() {
                                    @Override
                                    public void onComplete() {
                                        openedActivity.setHidden(true);
                                        ((BaseAdapter) createdListView.getAdapter()).notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onError(int errorCode) {
                                        activity.showNetworkErrorPopup();
                                    }
                                });
                            } else if (selectedActionKey.equals(AppUtils.translate(activity, "delete6"))) {
                                confirmDeleteActivity(openedActivity);
                            } else if (selectedActionKey.equals(AppUtils.translate(activity, "details3"))) {
                                Bundle args = new Bundle();
                                // Created activities are passed under the iCreated key, while the
                                // joined list passes user and activity instead.
                                args.putParcelable("iCreated", openedActivity);
                                ActivityDetailsFragment fragment = new ActivityDetailsFragment();
                                fragment.setArguments(args);
                                addChildFragment(fragment, R.anim.slide_in_from_bottom, R.id.my_activities_root);
                            } else if (selectedActionKey.equals(AppUtils.translate(activity, "my_act_create_group_key"))) {
                                openInviteFragment(openedActivity);
                            } else if (selectedActionKey.equals(AppUtils.translate(activity, "my_act_go_to_group_chat"))) {
                                ChatFragment chatFragment = new ChatFragment();
                                Bundle args = new Bundle();
                                args.putString("group_chat_id", openedActivity.getChatId());
                                chatFragment.setArguments(args);
                                addChildFragment(chatFragment, R.anim.slide_in_from_right, R.id.my_activities_root);
                            } else if (selectedActionKey.equals(AppUtils.translate(activity, "manage_requests"))) {
                                // The members view is shown over rootView. canOpen and
                                // openInviteFragment later look it up by its showMembersJoinedTag
                                // tag.
                                ActivityMembersView view = new ActivityMembersView(activity);
                                view.show(openedActivity, rootView, new ActivityMembersView.GroupChatJoinListener() {
                                    @Override
                                    public void onCreateGroupClicked() {
                                        openInviteFragment(openedActivity);
                                    }

                                    @Override
                                    public void onOpenGroupChat(String chatId) {
                                        MyActivitiesFragment.this.openGroupChat(chatId, openedActivity);
                                    }

                                    @Override
                                    public void onMembersChanged() {
                                        ((BaseAdapter) createdListView.getAdapter()).notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onMemberSelected(WPRFetisher fetisher) {
                                        activity.openProfile(fetisher, null);
                                    }
                                });
                            }
                        }
                    });
                }
            }

            // The created list has no paging and no hide action, so both callbacks are left empty.
            @Override
            public void onHideItem(int index) {
            }

            @Override
            public void onLastItemBound(int index) {

            }
        }));
    }

    /**
     * Deletes one of the user's own activities only after confirmation. It uses the same leave
     * call as the joined list, with the flag set to false.
     */
    private void confirmDeleteActivity(final Activity deletedActivity) {
        activity.showTextOverlay(AppUtils.translate(activity, "activity_del_confirm"),
                AppUtils.translate(activity, "cancel_big4").toUpperCase(), AppUtils.translate(activity, "ok39").toUpperCase(), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the second overlay button, labelled with the ok text, starts the
                        // delete request.
                        if (v.getId() == R.id.info_overlay_second_button) {
                            ApiClient.buildUserIdentity().leaveActivity(activity, deletedActivity.getActivityId(), false, new ApiClient.ActivityLeaveListener() {
                                @Override
                                public void onComplete() {
                                    // Removes the first entry with a matching id. The created
                                    // empty text is shown when that removal empties the list.
                                    for (int i = 0; i < createdActivities.size(); i++) {
                                        if (createdActivities.get(i).getActivityId().equals(deletedActivity.getActivityId())) {
                                            createdActivities.remove(i);
                                            if (createdActivities.size() == 0) {
                                                emptyCreatedText.setVisibility(View.VISIBLE);
                                            }
                                            break;
                                        }
                                    }
                                    ((BaseAdapter) createdListView.getAdapter()).notifyDataSetChanged();
                                }

                                @Override
                                public void onError(int errorCode) {
                                    activity.showNetworkErrorPopup();
                                }
                            });
                        }
                        // Any button, including cancel, hides the overlay at once. The delete
                        // result arrives later through the listener.
                        activity.hideOverlay(true);
                    }
                });
    }

    /**
     * Shared by edit, activate and reactivate: all three open the editor for an existing activity
     * by its id.
     */
    public void openActivityEditor(String activityID) {
        AddActivityFragment fragment = new AddActivityFragment();
        Bundle args = new Bundle();
        args.putString("activityId", activityID);
        fragment.setArguments(args);
        addChildFragment(fragment, R.anim.slide_in_from_right, R.id.my_activities_root);
    }

    /**
     * Opens group creation with the activity's accepted members already added and the activity id
     * attached.
     */
    private void openInviteFragment(Activity givenActivity) {
        CreateGroupFragment fragment = new CreateGroupFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("preAddedUsers", givenActivity.getAcceptedMembers());
        args.putString("activityId", givenActivity.getActivityId());
        // The group name is the subsection title, then " by ", then the user's own username. For
        // example, title T and username U give "T by U".
        args.putString("groupName", ActivitySectionRegistry.getInstance().findSubsection(givenActivity.getSubCatId()).getTitle() + " by " + GlobalData.getInstance().getMySelf().getUsername());
        fragment.setArguments(args);
        fragment.setOnGroupCreatedListener(new CreateGroupFragment.OnGroupCreatedListener() {
            @Override
            public void onGroupCreated(String groupChatId) {
                // When the members view is open, it is told the new chat id, so it can switch from
                // offering group creation to opening the chat.
                ActivityMembersView membersView = (ActivityMembersView) rootView.findViewWithTag("showMembersJoinedTag");
                if (membersView != null) {
                    membersView.onJoinStatusChanged(groupChatId);
                }
            }
        });
        addChildFragment(fragment, R.anim.slide_in_from_right, R.id.my_activities_root);
    }

    /**
     * Unlike the go-to-group-chat sheet option, which passes only the chat id, this also passes
     * the originating activity to the chat.
     */
    private void openGroupChat(String chatId, Activity originActivity) {
        ChatFragment chatFragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString("group_chat_id", chatId);
        args.putParcelable("activity", originActivity);
        chatFragment.setArguments(args);
        addChildFragment(chatFragment, R.anim.slide_in_from_right, R.id.my_activities_root);
    }

    /**
     * Only notifies the created adapter. The adapter must already exist, and the empty-text update
     * done in refreshAdapters is not repeated here.
     */
    public void refreshCreatedList() {
        ((BaseAdapter) createdListView.getAdapter()).notifyDataSetChanged();
    }
}
