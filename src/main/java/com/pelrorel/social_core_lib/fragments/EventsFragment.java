/*
 * Shows a list of events fetched from the API, lets the user switch between upcoming and past
 * events, filters the list by typed search text, and fades a sub-header out and back in as the
 * list scrolls. onCreateView binds the views, wires the listeners and calls loadEvents. The fetch
 * callback refills the shared events list, rebuilds the adapter through setupAdapter and hides the
 * progress bar. The upcoming and past labels flip showPast before reloading, while headerShown,
 * headerHidden, animating and dropdownExpanded tie the scroll-driven header fade to the dropdown
 * slide. Most actions need a current user who is not anonymous; for anyone else an anonymous popup
 * is shown instead.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.ResideMenu.ResideMenu;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.entities.Event;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;

/**
 * Also serves as the click listener for its header, search and dropdown controls; onClick tells
 * them apart by view id.
 */
public class EventsFragment extends PopupFragment implements View.OnClickListener {

    /**
     * Kept so that onDestroy can clear its children.
     */
    View rootView;
    /**
     * Host activity, cast once in onCreateView. It is used for translations, fragment navigation
     * and the anonymous popup, so the host must be a BaseActivity.
     */
    com.pelrorel.social_core_lib.activities.BaseActivity activity;

    /**
     * Set only when the host is a MainActivity and null otherwise, which is why showPopup and the
     * menu click check it.
     */
    ResideMenu sideMenu;
    com.pelrorel.social_core_lib.customviews.WhiplrProgressBar progressBar;
    private RelativeLayout menuClickWrap,
            backClickWrap,
            subHeader,
            header;
    private TextView backText,
            titleText,
            tellEventText,
            emptyCasePart1,
            emptyCasePart2,
            eventsHeading,
            search2Back,
            upcomingEventsLabel,
            pastEventsLabel,
            upcomingPastLabel;
    private ImageView tellEventIcon,
            searchIcon;
    ImageView dropDownIcon;
    private LinearLayout upcomingPastWrapper,
            upcomingEventsButton;
    private ListView eventsListView;
    private EditText searchEditText,
            searchEditText2;
    private RelativeLayout searchWrapper;
    /**
     * Rebuilt after each successful load. The search watcher and canOpen read this field, so those
     * paths expect a load to have finished first.
     */
    private com.pelrorel.social_core_lib.adapters.EventListAdapter adapter;
    /**
     * False selects upcoming events and true selects past ones. It is passed to fetchEvents and
     * flipped only by the two dropdown labels.
     */
    private boolean showPast = false;
    /**
     * Latches that let each scroll direction start the fade once, until the other direction or
     * showSubHeader resets them.
     */
    private boolean headerShown = false,
            headerHidden = false;
    /**
     * First visible row position and that row's top pixel offset as of the previous onScroll call,
     * used to work out the scroll direction.
     */
    private int lastFirstVisible = 0,
            lastChildTop = 0;
    /**
     * A single list instance shared with the adapter. Loads and refreshes clear and refill it in
     * place rather than replacing it.
     */
    private ArrayList<Event> events = new ArrayList<>();
    private View darkOverlay;
    /**
     * Set to true when the expand starts and back to false only when the collapse animation ends;
     * read when the sub-header fade-in ends.
     */
    private boolean dropdownExpanded = false;
    /**
     * True while a sub-header fade runs, so that a fade-in can start from the current alpha
     * instead of from 0.
     */
    private boolean animating = false;
    /**
     * setupAdapter runs after every load, so this flag keeps the search watcher from being
     * attached more than once; without it each reload would add another watcher and filter the
     * list again on every keystroke.
     */
    private boolean searchWatcherAdded = false;
    private com.pelrorel.social_core_lib.interfaces.ScrollListener scrollCallback;
    private SwipeRefreshLayout eventsRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is captured before anything else, because the preference call, the layout
        // padding and all later helpers need it.
        activity = (com.pelrorel.social_core_lib.activities.BaseActivity) this.getActivity();

        if (activity instanceof MainActivity) {
            sideMenu = ((MainActivity) activity).getResideMenu();
        }

        // Inflated without a parent, so the root's own layout parameters are not taken from the
        // container.
        rootView = inflater.inflate(R.layout.fragment_events, null);

        // The preference flag is set before the config check, so it is stored even when the early
        // return below skips the rest.
        AppPreferences.getInstance().setEventsShouldShow(activity, true);

        // Without a config model, the bare layout is returned with no views bound, no listeners
        // and no load started.
        if (ConfigManager.getInstance().getConfig().getModel() == null)
            return rootView;

        // Must come first, because every later step reads the fields that bindViews fills.
        bindViews(rootView);

        setTexts();

        setClickListeners();

        applyButtonStyles();

        // Both the search wrapper and the header start hidden.
        searchWrapper.setVisibility(View.GONE);
        header.setVisibility(View.GONE);

        setupScrollListener();

        // Returning true consumes every touch on the sub-header, so touches do not reach the views
        // beneath it.
        subHeader.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        setupOverlayAnimation();

        setupDropdownClick();

        // Users with no banner get 50dp of padding above and below the list.
        if (GlobalData.getGlobal().getMySelf().isNoBannerUser())
            eventsListView.setPadding(
                    0,
                    AppUtils.dpToPx(50, activity),
                    0,
                    AppUtils.dpToPx(50, activity));

        hideMenuLogo(rootView);

        loadEvents();

        // For the LESBEE app id, the search background is made INVISIBLE, so it still takes its
        // space unlike GONE.
        if (ConfigManager.getInstance().getConfig().getAppId().equals(AppTypes.Orientation.LESBEE.getCode())) {
            rootView.findViewById(R.id.searchBackground).setVisibility(View.INVISIBLE);
        }

        // The mere presence of the key hides the header; its value is never read.
        if (getArguments() != null && getArguments().containsKey("dontShowHeader"))
            rootView.findViewById(R.id.header).setVisibility(View.GONE);

        // A refresh empties the shared list and notifies the adapter so old rows vanish at once,
        // then reloads. The swipe spinner is stopped straight away while the progress bar stays up
        // until the fetch answers.
        eventsRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Before the first successful load there is no adapter to notify.
                if (eventsListView.getAdapter() != null) {
                    events.clear();
                    ((BaseAdapter)eventsListView.getAdapter()).notifyDataSetChanged();
                }
                loadEvents();
                eventsRefreshLayout.setRefreshing(false);
            }
        });

        // Records a counted analytics event named "Popup events" each time the view is created.
        LorrinoAnalytics.getInstance().trackCountedEvent(activity, "Popup events");

        return rootView;
    }


    /**
     * Looks up each view by id. The casts assume the widget types that the layout uses.
     */
    private void bindViews(View rootView) {

        menuClickWrap = (RelativeLayout) rootView.findViewById(R.id.menuClickWrap);
        backClickWrap = (RelativeLayout) rootView.findViewById(R.id.backClickWrap);
        backText = (TextView) rootView.findViewById(R.id.backText);
        titleText = (TextView) rootView.findViewById(R.id.title);
        tellEventText = (TextView) rootView.findViewById(R.id.tellEvent);
        tellEventIcon = (ImageView) rootView.findViewById(R.id.tellEvent2);
        eventsListView = (ListView) rootView.findViewById(R.id.eventsLview);
        subHeader = (RelativeLayout) rootView.findViewById(R.id.events_subHeader);
        emptyCasePart1 = (TextView) rootView.findViewById(R.id.events_empty_case_part1);
        emptyCasePart2 = (TextView) rootView.findViewById(R.id.events_empty_case_part2);
        searchEditText = (EditText) rootView.findViewById(R.id.searchEditText);
        searchWrapper = (RelativeLayout) rootView.findViewById(R.id.search_wrapper);
        header = (RelativeLayout) rootView.findViewById(R.id.header);
        eventsHeading = (TextView) rootView.findViewById(R.id.events_heading);
        searchEditText2 = (EditText) rootView.findViewById(R.id.searchEditText2);
        search2Back = (TextView) rootView.findViewById(R.id.search2_back);
        searchIcon = (ImageView) rootView.findViewById(R.id.search_icon);
        upcomingEventsButton = (LinearLayout) rootView.findViewById(R.id.upcomingEventsButton);
        upcomingPastWrapper = (LinearLayout) rootView.findViewById(R.id.upcomingPastWrapper);
        dropDownIcon = (ImageView) rootView.findViewById(R.id.drop_down);
        upcomingEventsLabel = (TextView) rootView.findViewById(R.id.upcomingEvents);
        pastEventsLabel = (TextView) rootView.findViewById(R.id.pastEvents);
        upcomingPastLabel = (TextView) rootView.findViewById(R.id.upcoming_past_events);
        darkOverlay = rootView.findViewById(R.id.darkOverlay);
        eventsRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.eventsListWrapper);
        progressBar = (WhiplrProgressBar) rootView.findViewById(R.id.eventsPBar);
    }


    private void setTexts() {

        backText.setText(AppUtils.translate(activity, "back"));
        titleText.setText(AppUtils.translate(activity, "events"));
        searchEditText.setHint(AppUtils.translate(activity, "search_location"));
        // The tell-event text is shown in upper case.
        tellEventText.setText(AppUtils.translate(activity, "tell_us_event_2").toUpperCase());
    }


    /**
     * All of these clicks go to onClick. upcomingEventsButton gets its own listener in
     * setupDropdownClick instead.
     */
    private void setClickListeners() {

        menuClickWrap.setOnClickListener(this);
        backClickWrap.setOnClickListener(this);
        tellEventText.setOnClickListener(this);
        tellEventIcon.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        search2Back.setOnClickListener(this);
        pastEventsLabel.setOnClickListener(this);
        upcomingEventsLabel.setOnClickListener(this);
    }


    /**
     * Resets both latches, so the next scroll in either direction can animate again.
     */
    public void showSubHeader() {
        subHeader.setVisibility(View.VISIBLE);
        headerHidden = false;
        headerShown = false;
    }


    /**
     * Registers a keyboard listener. When the keyboard shows, it hides the activity footer and
     * fades darkOverlay in over 400 ms, making it visible at the start. When the keyboard hides,
     * it restores the footer and fades the overlay out, setting it GONE at the end.
     */
    public void setupOverlayAnimation() {
        observeKeyboard(new BaseFragment.KeyboardStateListener() {
            @Override
            public void onKeyboardStateChanged(boolean shown) {
                if (shown) {
                    // The footer is looked up in the activity, not in this fragment's rootView.
                    activity.findViewById(R.id.footer).setVisibility(View.GONE);
                    // set up the fade in animation
                    AlphaAnimation fadeInAnimation =
                            new AlphaAnimation(0.0f, 1.0f);
                    fadeInAnimation.setDuration(400);
                    fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            darkOverlay.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    darkOverlay.setAnimation(fadeInAnimation);
                }
                else {
                    activity.findViewById(R.id.footer).setVisibility(View.VISIBLE);
                    AlphaAnimation fadeOutAnimation =
                            new AlphaAnimation(1.0f, 0.0f);
                    fadeOutAnimation.setDuration(400);
                    fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The overlay is set GONE only after the fade-out ends, so it stays
                            // visible while it fades.
                            darkOverlay.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    darkOverlay.setAnimation(fadeOutAnimation);
                }
            }
        });
    }


    /**
     * The toggle goes by the wrapper's current visibility, not by dropdownExpanded. Anonymous
     * users get the popup instead.
     */
    private void setupDropdownClick() {
        upcomingEventsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                                        if (GlobalData.getInstance().getMySelf() != null && !GlobalData.getInstance().getMySelf().isAnonymous()) {

                    if (upcomingPastWrapper.getVisibility() == View.VISIBLE) {
                        upcomingPastLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                        collapseUpcomingPast();
                    } else {
                        upcomingPastLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.mapHintColor));
                        expandUpcomingPast();
                    }
                                        } else {

                                            activity.showAnonymousPopup();
                                        }
            }
        });
    }


    /**
     * Slides the wrapper up by its own height, from 0 to -1 relative to itself, over 500 ms.
     * fillAfter keeps it in the moved position until the end listener clears the animation, sets
     * it GONE and restores the black label and down arrow.
     */
    private void collapseUpcomingPast() {

        dropDownIcon.setImageResource(R.drawable.arrow_down_black);

        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        animation.setDuration(500);
        animation.setFillAfter(true);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The flag drops only here, so during the 500 ms slide the dropdown still counts
                // as expanded for animateSubHeader.
                dropdownExpanded = false;
                upcomingPastWrapper.clearAnimation();
                upcomingPastWrapper.setVisibility(View.GONE);
                upcomingPastLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                dropDownIcon.setImageResource(R.drawable.arrow_down_black);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        upcomingPastWrapper.startAnimation(animation);
    }


    /**
     * Sets the flag at once, then slides the wrapper down from one height above its place to its
     * resting position over 500 ms.
     */
    private void expandUpcomingPast() {

        this.dropdownExpanded = true;

        upcomingPastLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.activities_header_text_color));

        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(500);
        animation.setFillAfter(true);


        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                upcomingPastLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.activities_header_text_color));
                dropDownIcon.setImageResource(R.drawable.drop_down_off);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The wrapper is made visible before the animation starts, because a GONE view is not
        // drawn.
        upcomingPastWrapper.setVisibility(View.VISIBLE);
        upcomingPastWrapper.startAnimation(animation);
    }


    /**
     * Replaces the keyboard listener from setupOverlayAnimation with null.
     */
    public void clearOverlayListener() {
        observeKeyboard(null);
    }


    /**
     * One watcher is shared by both search fields. Each change passes the field's full current
     * text to the adapter's filter.
     */
    private void setupSearchWatcher() {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }


            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The adapter field is read at call time, so after a reload the filter goes to the
                // newest adapter.
                adapter.getFilter().filter(charSequence);
            }


            @Override
            public void afterTextChanged(Editable editable) {

            }
        };

        searchEditText.addTextChangedListener(watcher);

        searchEditText2.addTextChangedListener(watcher);
    }


    /**
     * Enables the touch fade on each tappable control.
     */
    private void applyButtonStyles() {

        AppUtils.enableTouchFade(backClickWrap);
        AppUtils.enableTouchFade(menuClickWrap);
        AppUtils.enableTouchFade(tellEventText);
        AppUtils.enableTouchFade(tellEventIcon);
        AppUtils.enableTouchFade(search2Back);
        AppUtils.enableTouchFade(searchIcon);
        AppUtils.enableTouchFade(upcomingEventsButton);
    }


    /**
     * Hands the back area and the event list to the side menu's ignored views. This is skipped
     * when the host gave no side menu.
     */
    @Override
    public void showPopup() {
        if (sideMenu != null) {
            sideMenu.addIgnoredView(backClickWrap);
            sideMenu.addIgnoredView(eventsListView);
        }
    }

    /**
     * Fetches events for the current showPast value, with the progress bar shown until an answer
     * arrives. Both error callbacks only hide the bar, so the events shown before stay in place.
     */
    private void loadEvents() {

        progressBar.setVisibility(View.VISIBLE);

        ApiClient.buildUserIdentity().fetchEvents(
                activity,
                showPast,
                null,
                new ApiClient.EventListCallback() {
                    @Override
                    public void onError(int code) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onEventsLoaded(final ArrayList<Event> result) {

                        // Stores the loaded events in preferences on a background thread, so that
                        // write does not run on the callback's thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                AppPreferences.getInstance().addWatchedEvents(activity, result);
                            }
                        }).start();

                        // The list is refilled in place, because the adapter keeps a reference to
                        // this same list.
                        events.clear();
                        events.addAll(result);

                        // Clearing the field makes setupAdapter take its creation branch and set a
                        // new adapter on the list view.
                        adapter = null;

                        setupAdapter(activity.getLayoutInflater());

                        progressBar.setVisibility(View.GONE);

                        adapter.notifyDataSetChanged();
                    }
                },
                new ApiClient.BatchCallback() {
                    @Override
                    public void onError(int code) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
        );
    }


    /**
     * Creates the adapter if needed, attaches the search watcher once, and toggles the empty-case
     * text. For example, a first load of 0 events creates the adapter, adds the watcher and shows
     * emptyCasePart1, while a later load of 3 events hides both empty-case texts. emptyCasePart2
     * is never made visible here.
     */
    private void setupAdapter(LayoutInflater inflater) {

        if (adapter == null) {
            adapter = new com.pelrorel.social_core_lib.adapters.EventListAdapter(events, inflater, new com.pelrorel.social_core_lib.adapters.EventListAdapter.EventClickListener() {
                @Override
                public void onEventClick(Event event) {
                    // Only a present, non-anonymous user can open event details; anyone else gets
                    // the anonymous popup.
                    if (GlobalData.getInstance().getMySelf() != null && !GlobalData.getInstance().getMySelf().isAnonymous()) {
                        openEventDetail(event, true);

                    } else {

                        activity.showAnonymousPopup();

                    }
                }

            });
            eventsListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else
            adapter.notifyDataSetChanged();

        if (!searchWatcherAdded) {
            searchWatcherAdded = true;
            setupSearchWatcher();
        }

        if (events == null || events.size() == 0) {
            emptyCasePart1.setVisibility(View.VISIBLE);
        } else {
            emptyCasePart1.setVisibility(View.GONE);
            emptyCasePart2.setVisibility(View.GONE);
        }
    }


    /**
     * Pushes an EventDetailsFragment carrying the event as a parcelable, with true stored under
     * fromEventsList.
     */
    private void openEventDetail(Event event, boolean fromEventsList) {

        try {

            // Skips navigation once the fragment is no longer added to its activity.
            if (isAdded()) {

                Bundle bundle = new Bundle();
                bundle.putParcelable("event", event);
                bundle.putBoolean("fromEventsList", true);

                EventDetailsFragment fragment = new EventDetailsFragment();
                fragment.setArguments(bundle);

                activity.addFragment(fragment, R.anim.slide_in_from_bottom);
            }


        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException is swallowed, and its stack trace is printed only when
            // debug logging is on.
            if (activity.isDebugLogging())
                e.printStackTrace();
        }
    }


    @Override
    public void onResult(Intent resultIntent) {
        // do nothing
    }


    /**
     * Tries to remove child fragments in a fixed order: SpecificUsersFragment, then
     * EventDetailsFragment, then EventWebFragment. The first removal that reports success stops
     * the chain and returns true; if none succeeds, it returns false.
     */
    @Override
    public boolean canOpen(Class fragmentClass) {

        if (removeChildFragmentByClass(SpecificUsersFragment.class, R.anim.slide_out_to_right)) {
            // do nothing -> fragment removed successfully
        } else if (removeChildFragmentByClass(EventDetailsFragment.class, R.anim.slide_out_to_bottom)) {
            // After the details screen closes, the adapter is notified so the rows redraw.
            adapter.notifyDataSetChanged();
        } else if (removeChildFragmentByClass(EventWebFragment.class, R.anim.slide_out_to_right)) {
            // do nothing -> fragment removed successfully
        } else {
            return false;
        }

        return true;
    }


    @Override
    public void dismissPopup() {
        // do nothing
    }


    @Override
    public void onClick(View v) {
                                // The back area always works. Every other control needs a present,
                                // non-anonymous user, or else it shows the anonymous popup; for
                                // example, an anonymous user tapping the search icon gets the
                                // popup and no search field.
                                if (v.getId() == backClickWrap.getId() || (GlobalData.getInstance().getMySelf() != null && !GlobalData.getInstance().getMySelf().isAnonymous())) {

        if (v.getId() == tellEventIcon.getId() || v.getId() == tellEventText.getId()) {
            ContactUsFragment contactusFragment = new ContactUsFragment();
            Bundle contactusBundle = new Bundle();
            contactusBundle.putBoolean("notMenuItem", true);
            contactusBundle.putInt("contactUsScreen", com.pelrorel.social_core_lib.utils.AppTypes.MenuItem.OFFLINE_EVENT.getCode());
            contactusFragment.setArguments(contactusBundle);
            activity.addFragment(contactusFragment, R.anim.slide_in_from_right);
        }

        else if (v.getId() == backClickWrap.getId())
            activity.onBackPressed();

        else if (v.getId() == menuClickWrap.getId()) {
            if (sideMenu != null)
                sideMenu.openMenu(0);
        }

        else if (v.getId() == searchIcon.getId()) {
            // Swaps the search icon, dropdown button and tell-event icon for the second search
            // field and its back label, then focuses the field and opens the keyboard.
            searchIcon.setVisibility(View.GONE);
            upcomingEventsButton.setVisibility(View.GONE);
            tellEventIcon.setVisibility(View.GONE);
            searchEditText2.setVisibility(View.VISIBLE);
            search2Back.setVisibility(View.VISIBLE);
            searchEditText2.requestFocus();
            AppUtils.showKeyboard(searchEditText2);
        }

        else if (v.getId() == search2Back.getId()) {
            // Reverses the search-icon swap and hides the keyboard. The field's text is not
            // cleared here.
            searchIcon.setVisibility(View.VISIBLE);
            upcomingEventsButton.setVisibility(View.VISIBLE);
            tellEventIcon.setVisibility(View.VISIBLE);
            searchEditText2.setVisibility(View.GONE);
            search2Back.setVisibility(View.GONE);
            AppUtils.hideKeyboard(searchEditText2);
        }

        else if (v.getId() == upcomingEventsLabel.getId()) {
            // Reloads only when switching away from past events, and marks the chosen label red.
            // The dropdown collapses either way.
            if (showPast) {
                showPast = false;
                loadEvents();
                upcomingPastLabel.setText(AppUtils.translate(activity, "upcoming_events"));
                upcomingEventsLabel.setTextColor(ContextCompat.getColor(activity, R.color.red));
                pastEventsLabel.setTextColor(ContextCompat.getColor(activity, R.color.text_default_color));
            }
            collapseUpcomingPast();
        }

        else if (v.getId() == pastEventsLabel.getId()) {
            // Mirrors the upcoming branch: it reloads only when switching to past events.
            if (!showPast) {
                showPast = true;
                loadEvents();
                upcomingPastLabel.setText(AppUtils.translate(activity, "past_events"));
                upcomingEventsLabel.setTextColor(ContextCompat.getColor(activity, R.color.text_default_color));
                pastEventsLabel.setTextColor(ContextCompat.getColor(activity, R.color.red));
            }
            collapseUpcomingPast();
        }
            } else {
                        activity.showAnonymousPopup();
            }
    }


    @Override
    public void notifyChildFragments() {
    }

    @Override
    public void onDestroy() {
        // Clears the root's children after the superclass teardown. Any exception is ignored,
        // including a ClassCastException if the root is not a RelativeLayout.
        super.onDestroy();

        try {
            RelativeLayout rl = (RelativeLayout)rootView;
            rl.removeAllViews();
        } catch(Exception ex) {

        }
    }

    /**
     * The callback is optional; the scroll listener checks it for null before each use.
     */
    public void setScrollCallback(com.pelrorel.social_core_lib.interfaces.ScrollListener cb) {
        this.scrollCallback = cb;
    }



    /**
     * When the first visible row changes, only lastChildTop is reset to the new row's top, with no
     * animation. When the row stays the same, a top that moved up hides the sub-header and one
     * that moved down shows it, once the move is at least 20 px.
     */
    private void setupScrollListener() {

        eventsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (lastFirstVisible < firstVisibleItem) {
                    if (eventsListView.getChildAt(0) != null)
                        lastChildTop = eventsListView.getChildAt(0).getTop();
                } else if (lastFirstVisible > firstVisibleItem) {
                    if (eventsListView.getChildAt(0) != null)
                        lastChildTop = eventsListView.getChildAt(0).getTop();
                } else {
                    // same first item: the change of its top gives the scroll direction
                    if (eventsListView.getChildAt(0) != null) {
                        if (eventsListView.getChildAt(0).getTop() < lastChildTop) {
                            // A smaller move returns early without updating lastChildTop, so small
                            // moves add up. For example, with lastChildTop at -10, a top of -25
                            // differs by 15 and returns, while a later -35 differs by 25, so it
                            // hides the sub-header, calls onScrollDown and stores -35.
                            if (Math.abs(eventsListView.getChildAt(0).getTop() - lastChildTop) < 20) return;
                            if (!headerHidden) {
                                headerHidden = true;
                                headerShown = false;
                                animateSubHeader(subHeader, false);
                                if (scrollCallback != null)
                                    scrollCallback.onScrollDown();
                            }
                        } else if (eventsListView.getChildAt(0).getTop() > lastChildTop) {
                            if (Math.abs(eventsListView.getChildAt(0).getTop() - lastChildTop) < 20) return;
                            if (!headerShown) {
                                headerShown = true;
                                headerHidden = false;
                                animateSubHeader(subHeader, true);
                                if (scrollCallback != null)
                                    scrollCallback.onScrollUp();
                            }
                        }
                        lastChildTop = eventsListView.getChildAt(0).getTop();
                    }
                }

                // Recorded on every call that reaches here, so the next call can spot a change of
                // first row.
                lastFirstVisible = firstVisibleItem;

            }
        });
    }


    /**
     * Fades the sub-header out, or back in, over 300 ms. The same Animation instance is started on
     * the dropdown wrapper too, so the wrapper fades along with the header.
     */
    public void animateSubHeader(final View subHeader, boolean show) {

        Animation anim;

        if (!show) {
            // The fade-out starts from the view's current alpha property and ends by making both
            // the sub-header and the wrapper GONE.
            anim = new AlphaAnimation(subHeader.getAlpha(), 0f);
            anim.setDuration(300);
            anim.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    subHeader.clearAnimation();
                    upcomingPastWrapper.clearAnimation();
                    upcomingPastWrapper.setVisibility(View.GONE);
                    subHeader.setVisibility(View.GONE);
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        else {
            subHeader.setVisibility(View.VISIBLE);
            // If a fade is still running, the fade-in starts from the current alpha; otherwise it
            // starts from fully transparent.
            anim = new AlphaAnimation(animating ?
                    subHeader.getAlpha() : 0f,
                    1f
            );
            anim.setFillAfter(true);
            anim.setDuration(300);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The wrapper's animation is cleared only while the dropdown is collapsed.
                    if(!dropdownExpanded) {
                        upcomingPastWrapper.clearAnimation();
                    }

                    animating = false;
                    // The alpha is set to 1 at the end, so a later fade-out starts from fully
                    // opaque.
                    subHeader.setAlpha(1f);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        subHeader.startAnimation(anim);
        upcomingPastWrapper.startAnimation(anim);
    }


    /**
     * Casts the list view's current adapter to BaseAdapter, so an adapter must already be set
     * before this is called.
     */
    public void notifyAdapterChanged() {
        ((BaseAdapter)eventsListView.getAdapter()).notifyDataSetChanged();
    }

}
