/*
 * Shows a filter popup that edits the search-filter map taken from GlobalData. onCreateView binds
 * the views and builds the option adapters, then reads each map entry back into selection lists,
 * range fields and toggle flags and shows them on the rows. Tapping a list row swaps the
 * ViewSwitcher to one shared ListView bound to that row's adapter, while the range and location
 * rows open child fragments whose listeners write straight back into the fields. canOpen unwinds
 * these layers one at a time on back or Done, copying the finished selection onto its row.
 * applyFilters empties and refills the same map from the fields and closes the popup, and
 * clearFilters resets only the fields until Apply is pressed.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.maps.model.LatLng;
import com.pelrorel.social_core_lib.ResideMenu.ResideMenu;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.adapters.EventAdapter;
import com.pelrorel.social_core_lib.adapters.GeneralEnumeratorAdapter;
import com.pelrorel.social_core_lib.adapters.SurveySelectAdapter;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.FilterCompoundElement;
import com.pelrorel.social_core_lib.entities.Event;
import com.pelrorel.social_core_lib.entities.ParamList;
import com.pelrorel.social_core_lib.entities.Survey;
import com.pelrorel.social_core_lib.enumerators.GeneralEnumerator;
import com.pelrorel.social_core_lib.interfaces.RefreshListener;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;
import com.pelrorel.social_core_lib.utils.GPS;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.LocaleUnits;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Each selection list below is handed to its adapter at construction and is never reassigned, only
 * cleared or appended to, so the adapter and the fragment keep working on one list object.
 */
public class FilterFragment extends PopupFragment implements View.OnClickListener {
    /**
     * Assigned in onAttach and again in onCreateView from getActivity(); every translate, popup
     * and back call in this class goes through it.
     */
    private BaseActivity activity;
    private View rootView;
    /**
     * Set only when the host is a MainActivity; showPopup and the menu branch of onClick check the
     * host type before using it.
     */
    private ResideMenu sideMenu;
    private RelativeLayout backClickWrap;
    /**
     * One ListView serves every list sub-filter: onClick swaps its adapter, and canOpen finds the
     * row to update by comparing the current adapter with each adapter field by identity.
     */
    private ListView listView;
    private FilterCompoundElement genderElement, imIntoElement, interestsElement,
            partnerElement, ageRangeElement, heightElement, weightElement,
            roleElement, experienceElement, bodyTypesElement, farawayElement,
            eventsElement, surveyElement;
    /**
     * Bound and given adapters only when appType is not WHIPLR, and their click listeners are
     * attached only under that same check; in the WHIPLR app these fields stay null.
     */
    private FilterCompoundElement whyImHereElement, etnicityElement, hairElement, bodyHairElement, hivElement;
    /**
     * Each adapter wraps the enumerator values ConfigManager returns for one key, together with
     * the matching selections list.
     */
    private GeneralEnumeratorAdapter interestsAdapter, genderAdapter, roleAdapter, experienceAdapter,
            partnerAdapter, bodyTypeAdapter, imIntoAdapter, whyImHereAdapter, etnicityAdapter, hairAdapter,
            bodyHairAdapter, hivAdapter;
    private EventAdapter eventAdapter;
    private SurveySelectAdapter surveyAdapter;
    /**
     * Child 1 shows the shared list; showSubFilter moves to it and hideSubFilter returns to child
     * 0, and canOpen treats any child other than 0 as an open sub-filter.
     */
    private ViewSwitcher viewSwitcher;
    private TextView headerText, backText, videoChatLabel, eliteUsersLabel, clearButton,
            applyButton, doneButton, favoritesOnlyLabel, allFiltersLabel, whosNewLabel, hasPicLabel,
            hasPicLogo, whosNewLogo, favoritesLabel, extraLabel;
    private ImageView hasPicSelectBox, whosNewSelectBox, favoritesSelectBox, videoChatSelectBox, eliteSelectBox, extraIcon;
    private View buttonsSeparator, allFiltersBackground, disabledOverlay;
    private RelativeLayout whosNewWrap,
            videoChatWrap, eliteUsersWrap, hasPicWrap, favoritesWrap;
    /**
     * Chosen city; when set it is passed to the map search ahead of selectedLocation, and
     * applyFilters writes it under the city key.
     */
    private String selectedCity = null;
    /**
     * Address text for a stored mapPoint, taken from the stored value or built later by the
     * geocoding thread.
     */
    String mapAddress = null;
    private ScrollView scrollView;
    /**
     * True while the favorites tab is active and disabledOverlay covers the rows; toggleAllFilters
     * flips it after restyling the tabs.
     */
    private boolean allFiltersOpen;
    /**
     * Set before each canOpen call made by Done or an adapter refresh, and reset to false when
     * canOpen finds no layer left to close.
     */
    private boolean doneRequested = false;
    private boolean addressResolved = true;
    /**
     * Point picked for location search: set by the map search listeners, by a stored mapPoint that
     * has an address, or by the geocoding thread; applyFilters writes it as mapPoint.
     */
    GPS selectedLocation = null;
    /**
     * Flags read by applyFilters; most callers flip one together with a toggleSelectBox call on
     * its icon, and clearFilters flips the icon only for flags that are on.
     */
    private boolean favoritesOnly;
    private boolean hasPicOnly, videoChatOn,
            eliteOnly, extraOn, newUsersOnly;

    /**
     * Range limits as doubles, set by initDefaults; the update*Text methods and putRangeFilter
     * compare the int fields with them, so a range sitting on both limits counts as unset.
     */
    private double defaultMinAge, defaultMaxAge, defaultMinHeight, defaultMaxHeight, defaultMinWeight,
            defaultMaxWeight;
    /**
     * Current ranges: seeded from the defaults, overwritten from stored filters, then by the
     * RangeFilterFragment listeners in onClick.
     */
    private int minAge, maxAge, minHeight, maxHeight, minWeight, maxWeight;
    private AppTypes.Orientation appType;

    /**
     * Filled from stored codes by loadListFilter, read by putListFilter and canOpen, emptied by
     * clearFilters.
     */
    private ArrayList<GeneralEnumerator> fetishSelections = new ArrayList<>(),
            genderSelections = new ArrayList<>(),
            roleSelections = new ArrayList<>(),
            experienceSelections = new ArrayList<>(),
            partnerSelections = new ArrayList<>(),
            bodyTypeSelections = new ArrayList<>(),
            imIntoSelections = new ArrayList<>();
    private ArrayList<GeneralEnumerator> whyImHereSelections = new ArrayList<>(),
            etnicitySelections = new ArrayList<>(),
            hairSelections = new ArrayList<>(),
            bodyHairSelections = new ArrayList<>(),
            hivSelections = new ArrayList<>();
    /**
     * Events whose ids match stored offlineevent values, plus any selected later through the event
     * adapter.
     */
    private ArrayList<Event> eventSelections = new ArrayList<>();
    /**
     * Surveys found by code for the stored survey key; read back by applyFilters through
     * getSurveyId.
     */
    private ArrayList<Survey> surveySelections = new ArrayList<>();
    /**
     * Null until onCreateView takes GlobalData's entity map; applyFilters empties and refills this
     * object in place rather than assigning a new map.
     */
    private HashMap<String, ParamList> filters = null;
    /**
     * Set to true only by applyFilters and never reset, so isApplied tells the caller whether this
     * popup ended with Apply.
     */
    private boolean applied = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast to BaseActivity replaces the MainActivity stored by onAttach; MainActivity-only
        // calls below check the type first.
        activity = (BaseActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_filter, container, false);
        // With no config model the inflated layout is returned as is: no views are bound, no
        // adapters built and no filters read.
        if (ConfigManager.getInstance().getConfig().getModel() == null) {
            return rootView;
        }
        initDefaults();
        // The map is fetched only while the field is null, so a map this instance already holds is
        // kept when its view is created again.
        if (filters == null) {
            filters = GlobalData.getGlobal().getEntityMap();
        }
        // appType must be set before bindViews, setupAdapters and bindClickListeners, since each
        // of them skips the five extra rows in the WHIPLR app.
        appType = AppTypes.Orientation.get(ConfigManager.getInstance().getConfig().getAppId());
        bindViews(rootView);
        // The clear button starts dimmed to half opacity.
        clearButton.setAlpha(0.5f);
        // Adapters are built before loadFilterValues, which calls notifyDataSetChanged on them and
        // would fail on null adapters.
        setupAdapters(inflater);
        bindClickListeners();
        setHeaders();
        setupWhiplrLogos();
        loadFilterValues();
        observeKeyboard(null);
        enableTouchFades();
        LorrinoAnalytics.getInstance().trackCountedEvent(activity, "Popup filter");
        // Only apps other than WHIPLR get the reordered layout with the five extra rows shown.
        if (appType != AppTypes.Orientation.WHIPLR) {
            setupFilterLayout();
        }
        AppUtils.trackScreen(activity, "Filter");

        if (activity instanceof MainActivity) {
            ((MainActivity) activity).getResideMenu().addIgnoredView(rootView);
        }
        // Returning true consumes every touch that reaches the root, so taps on empty parts of the
        // popup do not pass to views beneath it.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The banner is hidden while the filter popup is open.
        AdManager.getInstance().hideBanner();
        return rootView;
    }

    /**
     * Sets the range limits and resets the current ranges to them; it must run before
     * loadFilterValues, which starts from these values.
     */
    private void initDefaults() {
        //init ranges
        defaultMinAge = 18.0;
        defaultMaxAge = 70.0;
        // The lower height and weight limits depend on the region: 120 and 40 for UK, 122 and 41
        // otherwise, while the upper limits of 220 and 200 are the same everywhere.
        defaultMinHeight = LocaleUnits.getRegion(getContext()) == AppTypes.Region.UK ? 120.0 : 122.0;
        defaultMaxHeight = 220.0;
        defaultMinWeight = LocaleUnits.getRegion(getContext()) == AppTypes.Region.UK ? 40.0 : 41.0;
        defaultMaxWeight = 200.0;
        // The casts are exact because all defaults are whole numbers, so an untouched range
        // compares equal to its default in updateAgeRangeText and putRangeFilter.
        minAge = (int) defaultMinAge;
        maxAge = (int) defaultMaxAge;
        minHeight = (int) defaultMinHeight;
        maxHeight = (int) defaultMaxHeight;
        minWeight = (int) defaultMinWeight;
        maxWeight = (int) defaultMaxWeight;
    }

    /**
     * Dims rows to half opacity and disables them; loadFilterValues calls it when a new_users
     * filter is stored. Gender, height, weight, the who's-new wrap and HIV rows are left active.
     */
    private void disableFilters() {
        AppUtils.setAlphaCompat(imIntoElement, 0.5f);
        AppUtils.setAlphaCompat(eliteUsersWrap, 0.5f);
        AppUtils.setAlphaCompat(interestsElement, 0.5f);
        AppUtils.setAlphaCompat(experienceElement, 0.5f);
        AppUtils.setAlphaCompat(roleElement, 0.5f);
        AppUtils.setAlphaCompat(ageRangeElement, 0.5f);
        AppUtils.setAlphaCompat(partnerElement, 0.5f);
        AppUtils.setAlphaCompat(farawayElement, 0.5f);
        AppUtils.setAlphaCompat(bodyTypesElement, 0.5f);
        AppUtils.setAlphaCompat(eventsElement, 0.5f);
        AppUtils.setAlphaCompat(surveyElement, 0.5f);
        AppUtils.setAlphaCompat(favoritesWrap, 0.5f);
        AppUtils.setAlphaCompat(hasPicWrap, 0.5f);
        AppUtils.setAlphaCompat(videoChatWrap, 0.5f);

        // A View that is disabled does not deliver clicks, so these calls stop onClick from
        // running for the plain wraps; the compound rows follow whatever their own setEnabled
        // does.
        imIntoElement.setEnabled(false);
        eliteUsersWrap.setEnabled(false);
        interestsElement.setEnabled(false);
        experienceElement.setEnabled(false);
        roleElement.setEnabled(false);
        ageRangeElement.setEnabled(false);
        partnerElement.setEnabled(false);
        farawayElement.setEnabled(false);
        bodyTypesElement.setEnabled(false);
        eventsElement.setEnabled(false);
        surveyElement.setEnabled(false);
        favoritesWrap.setEnabled(false);
        hasPicWrap.setEnabled(false);
        videoChatWrap.setEnabled(false);

        // The extra rows exist only outside WHIPLR, so they are dimmed only there.
        if (appType != AppTypes.Orientation.WHIPLR) {
            AppUtils.setAlphaCompat(whyImHereElement, 0.5f);
            AppUtils.setAlphaCompat(etnicityElement, 0.5f);
            AppUtils.setAlphaCompat(hairElement, 0.5f);
            AppUtils.setAlphaCompat(bodyHairElement, 0.5f);

            whyImHereElement.setEnabled(false);
            etnicityElement.setEnabled(false);
            hairElement.setEnabled(false);
            bodyHairElement.setEnabled(false);
        }
    }

    /**
     * Hides five rows that are not used outside WHIPLR, shows the five extra rows, and chains the
     * remaining rows into one column; for every flavor except LESBEE it also restyles the footer.
     */
    private void setupFilterLayout() {
        genderElement.setVisibility(View.GONE);
        imIntoElement.setVisibility(View.GONE);
        eliteUsersWrap.setVisibility(View.GONE);
        interestsElement.setVisibility(View.GONE);
        experienceElement.setVisibility(View.GONE);

        // Flavor comes from getAppFlavor, a different source from the appType field used elsewhere
        // in this class.
        if (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.LESBEE) {
            RelativeLayout footerButtonsWrapper = (RelativeLayout) rootView.findViewById(R.id.footerButtonsWrapper);
            RelativeLayout.LayoutParams fbwParams = (RelativeLayout.LayoutParams) footerButtonsWrapper.getLayoutParams();
            fbwParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // setMargins takes pixels, so the 40 here is not scaled by screen density, unlike the
            // 165 dp button widths below.
            fbwParams.setMargins(40, 0, 40, 0);

            RelativeLayout footerWrapper = (RelativeLayout) rootView.findViewById(R.id.footerWrapper);
            footerWrapper.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray5));

            ViewGroup.LayoutParams clearParams = clearButton.getLayoutParams();
            ViewGroup.LayoutParams applyParams = applyButton.getLayoutParams();
            clearParams.width = AppUtils.dpToPx(165, getContext());
            applyParams.width = AppUtils.dpToPx(165, getContext());

            // The params objects are changed in place, so setting them back asks the buttons to
            // lay out again.
            clearButton.setLayoutParams(clearParams);
            applyButton.setLayoutParams(applyParams);

            clearButton.setTextColor(getResources().getColor(R.color.black));
            applyButton.setTextColor(getResources().getColor(R.color.black));

            buttonsSeparator.setVisibility(View.GONE);
        }
        whyImHereElement.setVisibility(View.VISIBLE);
        etnicityElement.setVisibility(View.VISIBLE);
        hairElement.setVisibility(View.VISIBLE);
        bodyHairElement.setVisibility(View.VISIBLE);
        hivElement.setVisibility(View.VISIBLE);

        // Runs after the visibility changes, so the rows hidden above are simply left out of the
        // chain.
        chainLayoutRules();
    }

    /**
     * Each row is placed BELOW the previous one; the age row sits below the favorites row, which
     * stays at the top. Reordering the rows means editing this chain so that no two rows
     * share an anchor.
     */
    private void chainLayoutRules() {
        // Called from onCreateView before the first layout pass, so adding rules to the existing
        // params objects is enough for them to apply.
        RelativeLayout.LayoutParams agrParams = (RelativeLayout.LayoutParams) ageRangeElement.getLayoutParams();
        RelativeLayout.LayoutParams heightParams = (RelativeLayout.LayoutParams) heightElement.getLayoutParams();
        RelativeLayout.LayoutParams weightParams = (RelativeLayout.LayoutParams) weightElement.getLayoutParams();
        RelativeLayout.LayoutParams fpParams = (RelativeLayout.LayoutParams) farawayElement.getLayoutParams();
        RelativeLayout.LayoutParams btParams = (RelativeLayout.LayoutParams) bodyTypesElement.getLayoutParams();
        RelativeLayout.LayoutParams rpParams = (RelativeLayout.LayoutParams) roleElement.getLayoutParams();
        RelativeLayout.LayoutParams whParams = (RelativeLayout.LayoutParams) whyImHereElement.getLayoutParams();
        RelativeLayout.LayoutParams etnicityParams = (RelativeLayout.LayoutParams) etnicityElement.getLayoutParams();
        RelativeLayout.LayoutParams bhParams = (RelativeLayout.LayoutParams) bodyHairElement.getLayoutParams();
        RelativeLayout.LayoutParams hrParams = (RelativeLayout.LayoutParams) hairElement.getLayoutParams();
        RelativeLayout.LayoutParams swParams = (RelativeLayout.LayoutParams) surveyElement.getLayoutParams();
        RelativeLayout.LayoutParams ptParams = (RelativeLayout.LayoutParams) partnerElement.getLayoutParams();
        RelativeLayout.LayoutParams hvParams = (RelativeLayout.LayoutParams) hivElement.getLayoutParams();
        RelativeLayout.LayoutParams epParams = (RelativeLayout.LayoutParams) eventsElement.getLayoutParams();
        RelativeLayout.LayoutParams wpParams = (RelativeLayout.LayoutParams) whosNewWrap.getLayoutParams();
        RelativeLayout.LayoutParams hpParams = (RelativeLayout.LayoutParams) hasPicWrap.getLayoutParams();
        RelativeLayout.LayoutParams vcParams = (RelativeLayout.LayoutParams) videoChatWrap.getLayoutParams();

        // Favorites, the first row, keeps its own position from the layout; the chain runs from
        // age down to video chat, through the five extra rows and events.
        agrParams.addRule(RelativeLayout.BELOW, favoritesWrap.getId());
        heightParams.addRule(RelativeLayout.BELOW, ageRangeElement.getId());
        weightParams.addRule(RelativeLayout.BELOW, heightElement.getId());
        fpParams.addRule(RelativeLayout.BELOW, weightElement.getId());
        btParams.addRule(RelativeLayout.BELOW, farawayElement.getId());
        rpParams.addRule(RelativeLayout.BELOW, bodyTypesElement.getId());
        whParams.addRule(RelativeLayout.BELOW, roleElement.getId());
        etnicityParams.addRule(RelativeLayout.BELOW, whyImHereElement.getId());
        bhParams.addRule(RelativeLayout.BELOW, etnicityElement.getId());
        hrParams.addRule(RelativeLayout.BELOW, bodyHairElement.getId());
        swParams.addRule(RelativeLayout.BELOW, hairElement.getId());
        ptParams.addRule(RelativeLayout.BELOW, surveyElement.getId());
        hvParams.addRule(RelativeLayout.BELOW, partnerElement.getId());
        epParams.addRule(RelativeLayout.BELOW, hivElement.getId());
        wpParams.addRule(RelativeLayout.BELOW, eventsElement.getId());
        hpParams.addRule(RelativeLayout.BELOW, whosNewWrap.getId());
        vcParams.addRule(RelativeLayout.BELOW, hasPicWrap.getId());
    }

    /**
     * Stores the host before the view exists; onCreateView later reads it again through
     * getActivity().
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
    }

    /**
     * Gives the four buttons AppUtils' touch fade feedback.
     */
    private void enableTouchFades() {
        AppUtils.enableTouchFade(backClickWrap);
        AppUtils.enableTouchFade(doneButton);
        AppUtils.enableTouchFade(clearButton);
        AppUtils.enableTouchFade(applyButton);
    }

    /**
     * Copies every known key of the filter map into fields and row texts. Map keys differ from
     * enumerator keys, for example "into" maps to "filter_gender" and "bodytype" to "btype".
     */
    private void loadFilterValues() {
        loadListFilter("into", genderSelections, genderAdapter, genderElement, "filter_gender");
        loadListFilter("role", roleSelections, roleAdapter, roleElement, "role");
        loadListFilter("fetish", fetishSelections, interestsAdapter, interestsElement, "fetish");
        loadListFilter("bodytype", bodyTypeSelections, bodyTypeAdapter, bodyTypesElement, "btype");
        loadListFilter("sexual_pref", imIntoSelections, imIntoAdapter, imIntoElement, "iminto");
        loadListFilter("experience", experienceSelections, experienceAdapter, experienceElement, "expertise");
        loadListFilter("relationship", partnerSelections, partnerAdapter, partnerElement, "partner");

        // The array carries the current range in and out of loadRangeFilter, which overwrites only
        // the side present in the map. With defaults 18 and 70 and a stored pair of "l=25" and an
        // empty string, the array ends as 25 and 70.
        int[] values = new int[]{minAge, maxAge};
        loadRangeFilter("age_range", values);
        minAge = values[0];
        maxAge = values[1];
        updateAgeRangeText();

        values = new int[]{minHeight, maxHeight};
        loadRangeFilter("height_range", values);
        minHeight = values[0];
        maxHeight = values[1];
        updateHeightText();

        values = new int[]{minWeight, maxWeight};
        loadRangeFilter("weight_range", values);
        minWeight = values[0];
        maxWeight = values[1];
        updateWeightText();

        // Only the first value of the city entry is used.
        if (filters.containsKey("city")) {
            selectedCity = filters.get("city").getValues().get(0);
            farawayElement.setElementDisplayValue(selectedCity);
        }
        // Each present key flips its icon and flag once from their starting state; the map has at
        // most one entry per key.
        if (filters.containsKey("media_on")) {
            toggleSelectBox(videoChatSelectBox, videoChatLabel);
            videoChatOn = !videoChatOn;
        }
        if (filters.containsKey("haspic")) {
            toggleSelectBox(hasPicSelectBox, hasPicLabel);
            hasPicOnly = !hasPicOnly;
        }
        // A stored new_users entry also disables most rows and flips the has-picture icon;
        // hasPicOnly itself is not changed here, so what applyFilters writes for haspic follows
        // the flag.
        if (filters.containsKey("new_users")) {
            toggleSelectBox(whosNewSelectBox, whosNewLabel);
            newUsersOnly = !newUsersOnly;
            disableFilters();
            toggleSelectBox(hasPicSelectBox, hasPicLabel);
        }
        if (filters.containsKey("favoriteOf")) {
            toggleSelectBox(favoritesSelectBox, favoritesLabel);
            favoritesOnly = !favoritesOnly;
        }
        if (filters.containsKey("elite")) {
            toggleSelectBox(eliteSelectBox, eliteUsersLabel);
            eliteOnly = !eliteOnly;
        }
        // The mapPoint entry holds latitude and longitude, plus the address text as a third value
        // when applyFilters saved one; Double.parseDouble throws on text that is not a number.
        if (filters.containsKey("mapPoint")) {
            ParamList location = filters.get("mapPoint");
            LatLng point = new LatLng(Double.parseDouble(location.getValues().get(0)), Double.parseDouble(location.getValues().get(1)));
            if (location.getValues().size() > 2) {
                mapAddress = location.getValues().get(2);
            } else {
                // reverseGeocode runs on a new thread, so mapAddress may still be null when the
                // check below runs; the row then shows the hollow plane, and selectedLocation is
                // left for the thread to set.
                reverseGeocode(point);
            }
            // A stored city takes precedence: when both city and mapPoint are present, the row
            // keeps the city text and the hollow plane icon.
            if (mapAddress != null && !filters.containsKey("city")) {
                selectedLocation = new GPS(point.latitude, point.longitude);
                farawayElement.setElementDisplayValue(mapAddress);
                farawayElement.setImage(R.drawable.plane);
            } else {
                farawayElement.setImage(R.drawable.plane_hollow);
            }
        } else {
            farawayElement.setImage(R.drawable.plane_hollow);
        }

        // Each survey value must parse as an integer or Integer.valueOf throws; codes that
        // findSurvey does not know are dropped.
        if (filters.containsKey("survey")) {
            ParamList surveys = filters.get("survey");
            for (String key : surveys.getValues()) {
                int code = Integer.valueOf(key);
                Survey survey = GlobalData.getGlobal().findSurvey(code);
                if (survey != null) {
                    surveySelections.add(survey);
                }
            }
            surveyAdapter.notifyDataSetChanged();
            surveyElement.setElementDisplayValue(joinSurveyNames(surveySelections));
        }

        // The extra list filters load only where their rows and adapters exist.
        if (appType != AppTypes.Orientation.WHIPLR) {
            loadListFilter("hereFor", whyImHereSelections, whyImHereAdapter, whyImHereElement, "here");
            loadListFilter("etnicity", etnicitySelections, etnicityAdapter, etnicityElement, "etnicity");
            loadListFilter("hair", hairSelections, hairAdapter, hairElement, "hair");
            loadListFilter("bodyHair", bodyHairSelections, bodyHairAdapter, bodyHairElement, "body_hair");
            loadListFilter("hiv", hivSelections, hivAdapter, hivElement, "hiv");
        }
    }

    /**
     * Clears the row when both ends are at their limits; otherwise shows "min - max", adding "+"
     * when the top is at the limit. For 25 to 70 it shows "25 - 70+", for 18 to 40 "18 - 40".
     */
    private void updateAgeRangeText() {
        if (minAge == defaultMinAge && maxAge == defaultMaxAge) {
            ageRangeElement.clearValue();
        } else {
            ageRangeElement.setElementDisplayValue(minAge + " - " + maxAge + (maxAge == (int) defaultMaxAge ? "+" : ""));
        }
    }

    /**
     * Same rule as age but without the "+", with both ends formatted by LocaleUnits for the
     * current region.
     */
    private void updateHeightText() {
        if (minHeight == defaultMinHeight && maxHeight == defaultMaxHeight) {
            heightElement.clearValue();
        } else {
            heightElement.setElementDisplayValue(LocaleUnits.formatHeightShort(minHeight, getContext()) + " - " + LocaleUnits.formatHeightShort(maxHeight, getContext()));
        }
    }

    /**
     * Same rule as height, with both ends formatted as weights by LocaleUnits.
     */
    private void updateWeightText() {
        if (minWeight == defaultMinWeight && maxWeight == defaultMaxWeight) {
            weightElement.clearValue();
        } else {
            weightElement.setElementDisplayValue(LocaleUnits.formatWeightNumber(minWeight, getContext()) + " - " + LocaleUnits.formatWeightNumber(maxWeight, getContext()));
        }
    }

    /**
     * For a present key, each stored value is parsed as an int code and wrapped in a new
     * GeneralEnumerator named by enumeratorName, then appended; a non-numeric value throws, and
     * duplicate values become duplicate entries. The row shows the joined names and the adapter is
     * told its list changed.
     */
    private void loadListFilter(String paramName, ArrayList<GeneralEnumerator> enumValues,
                                GeneralEnumeratorAdapter enumeratorAdapter,
                                FilterCompoundElement element, String enumeratorName) {
        if (filters.containsKey(paramName)) {
            ParamList paramList = filters.get(paramName);
            for (String key : paramList.getValues()) {
                int code = Integer.valueOf(key);
                GeneralEnumerator enumerator = new GeneralEnumerator(code);
                enumerator.setKeyName(enumeratorName);
                enumValues.add(enumerator);
            }
            element.setElementDisplayValue(joinEnumeratorNames(enumValues));
            enumeratorAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds every list adapter and starts the event fetch; enumerator values come from
     * ConfigManager by the same keys loadListFilter uses.
     */
    private void setupAdapters(LayoutInflater inflater) {
        // Event and survey adapters call this on refresh, which acts like Done: it marks
        // doneRequested and runs canOpen, closing the open sub-filter.
        final RefreshListener refreshListener = new RefreshListener() {
            @Override
            public void onRefresh() {
                doneRequested = true;
                canOpen(null);
            }
        };
        // Cached events, when present, build the event adapter at once; the fetch below then only
        // refreshes it.
        if (GlobalData.getGlobal().getEvents() != null) {
            setupEventsAdapter(GlobalData.getGlobal().getEvents(), inflater, refreshListener);
        }
        // Both error callbacks do nothing, so a failed fetch leaves the cached adapter, or no
        // event adapter at all when nothing was cached.
        ApiClient.buildUserIdentity().fetchEvents(activity, false, null, new ApiClient.EventListCallback() {
            @Override
            public void onError(int errorCode) {

            }

            @Override
            public void onEventsLoaded(ArrayList<Event> events) {
                setupEventsAdapter(events, inflater, refreshListener);
            }
        }, new ApiClient.BatchCallback() {
            @Override
            public void onError(int errorName) {

            }
        });
        ArrayList<GeneralEnumerator> fetishValues = ConfigManager.getInstance().getEnumValues(activity, "fetish");
        ArrayList<GeneralEnumerator> genderValues = ConfigManager.getInstance().getEnumValues(activity, "filter_gender");
        ArrayList<GeneralEnumerator> roleValues = ConfigManager.getInstance().getEnumValues(activity, "role");
        ArrayList<GeneralEnumerator> experienceValues = ConfigManager.getInstance().getEnumValues(activity, "expertise");
        ArrayList<GeneralEnumerator> partnerValues = ConfigManager.getInstance().getEnumValues(activity, "partner");
        ArrayList<GeneralEnumerator> bodyTypeValues = ConfigManager.getInstance().getEnumValues(activity, "btype");
        ArrayList<GeneralEnumerator> imIntoValues = ConfigManager.getInstance().getEnumValues(activity, "iminto");

        // Surveys come from GlobalData, and this adapter, like the event adapter, gets the refresh
        // listener, while the enumerator adapters get null.
        surveyAdapter = new SurveySelectAdapter(GlobalData.getGlobal().getSurveys(), surveySelections, inflater, refreshListener);
        interestsAdapter = new GeneralEnumeratorAdapter(fetishValues, inflater, fetishSelections, 3, null);
        genderAdapter = new GeneralEnumeratorAdapter(genderValues, inflater, genderSelections, 3, null);
        roleAdapter = new GeneralEnumeratorAdapter(roleValues, inflater, roleSelections, 3, null);
        experienceAdapter = new GeneralEnumeratorAdapter(experienceValues, inflater, experienceSelections, 3, null);
        partnerAdapter = new GeneralEnumeratorAdapter(partnerValues, inflater, partnerSelections, 3, null);
        bodyTypeAdapter = new GeneralEnumeratorAdapter(bodyTypeValues, inflater, bodyTypeSelections, 3, null);
        imIntoAdapter = new GeneralEnumeratorAdapter(imIntoValues, inflater, imIntoSelections, 3, null);
        if (appType != AppTypes.Orientation.WHIPLR) {
            ArrayList<GeneralEnumerator> whyImHereValues = ConfigManager.getInstance().getEnumValues(activity, "here");
            whyImHereAdapter = new GeneralEnumeratorAdapter(whyImHereValues, inflater, whyImHereSelections, 3, null);
            ArrayList<GeneralEnumerator> ethnicityValues = ConfigManager.getInstance().getEnumValues(activity, "etnicity");
            etnicityAdapter = new GeneralEnumeratorAdapter(ethnicityValues, inflater, etnicitySelections, 3, null);
            ArrayList<GeneralEnumerator> hairValues = ConfigManager.getInstance().getEnumValues(activity, "hair");
            hairAdapter = new GeneralEnumeratorAdapter(hairValues, inflater, hairSelections, 3, null);
            ArrayList<GeneralEnumerator> bodyHairValues = ConfigManager.getInstance().getEnumValues(activity, "body_hair");
            bodyHairAdapter = new GeneralEnumeratorAdapter(bodyHairValues, inflater, bodyHairSelections, 3, null);
            ArrayList<GeneralEnumerator> hivValues = ConfigManager.getInstance().getEnumValues(activity, "hiv");
            hivAdapter = new GeneralEnumeratorAdapter(hivValues, inflater, hivSelections, 3, null);
        }
    }

    /**
     * Reads a two-value entry in the form putRangeFilter writes: each value is "l=N", "u=N" or
     * empty. Values with fewer than two entries, or a non-empty value without "=" and a number,
     * throw.
     */
    private void loadRangeFilter(String paramName, int[] values) {
        if (filters.containsKey(paramName)) {
            ParamList paramList = filters.get(paramName);
            String rawLower = paramList.getValues().get(0);
            String rawUpper = paramList.getValues().get(1);
            // Splitting an empty string yields one empty element; the branches below index element
            // 1 only of a non-empty value.
            String[] lowerParts = rawLower.split("=");
            String[] upperParts = rawUpper.split("=");
            // One empty side changes only the other end: an empty first value sets the upper end
            // from the second, and an empty second sets the lower end from the first.
            if (rawLower.isEmpty() || rawUpper.isEmpty()) {
                if (rawLower.isEmpty()) {
                    values[1] = Integer.valueOf(upperParts[1]);
                } else {
                    values[0] = Integer.valueOf(lowerParts[1]);
                }
            } else {
                // When both are present the prefix of the first decides order, so "u=40" followed
                // by "l=25" still gives 25 to 40.
                if (lowerParts[0].equals("l")) {
                    values[0] = Integer.valueOf(lowerParts[1]);
                    values[1] = Integer.valueOf(upperParts[1]);
                } else {
                    values[0] = Integer.valueOf(upperParts[1]);
                    values[1] = Integer.valueOf(lowerParts[1]);
                }
            }
        }
    }

    /**
     * The first call creates the adapter and selects events whose ids match stored offlineevent
     * values; later calls refresh the existing adapter and ignore the list they are given.
     */
    private void setupEventsAdapter(ArrayList<Event> events, LayoutInflater inflater, RefreshListener refreshListener) {
        if (eventAdapter == null) {
            eventAdapter = new EventAdapter(events, eventSelections, inflater, refreshListener);
            if (filters.containsKey("offlineevent")) {
                ParamList paramList = filters.get("offlineevent");
                for (String key : paramList.getValues()) {
                    // Each stored id is checked against every event, so matching is the number of
                    // ids times the number of events; unknown ids are skipped.
                    for (Event event : events) {
                        if (event.getEventId().equals(key)) {
                            eventSelections.add(event);
                        }
                    }
                }
                eventsElement.setElementDisplayValue(joinEventNames(eventSelections));
                eventAdapter.notifyDataSetChanged();
            }
        } else {
            // The first visible index and the top offset of its view are saved before the refresh
            // and restored after it, so the list does not jump to the top; an empty list gives an
            // offset of 0.
            int currentPosition = listView.getFirstVisiblePosition();
            View topChild = listView.getChildAt(0);
            int top = topChild != null ? topChild.getTop() : 0;

            eventAdapter.notifyDataSetChanged();

            listView.setSelectionFromTop(currentPosition, top);
        }
    }

    /**
     * Geocoder.getFromLocation blocks while it looks up the address, so it runs on a new thread;
     * results go into fields read later by onClick and applyFilters, with no UI change here.
     */
    private void reverseGeocode(final LatLng point) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
                try {
                    List<Address> addresses = geocoder.getFromLocation(point.latitude, point.longitude, 1);
                    addressResolved = true;
                    // mapAddress becomes an empty string rather than null before the lines are
                    // read, so a lookup with no results still sets selectedLocation with an empty
                    // address.
                    mapAddress = "";
                    if (!addresses.isEmpty()) {
                        // getAddressLine returns null for a missing line, so fewer than three
                        // lines fall through the null checks; lines reading "null" are skipped as
                        // well. Lines "A", missing and "C" join to "A, C".
                        String addressLine1 = addresses.get(0).getAddressLine(0);
                        String addressLine2 = addresses.get(0).getAddressLine(1);
                        String addressLine3 = addresses.get(0).getAddressLine(2);
                        if (addressLine1 != null && !addressLine1.trim().equals("null")) {
                            mapAddress += addressLine1;
                        }
                        if (addressLine2 != null && !addressLine2.trim().equals("null")) {
                            if (!mapAddress.isEmpty()) {
                                mapAddress += ", ";
                            }
                            mapAddress += addressLine2;
                        }
                        if (addressLine3 != null && !addressLine3.trim().equals("null")) {
                            if (!mapAddress.isEmpty()) {
                                mapAddress += ", ";
                            }
                            mapAddress += addressLine3;
                        }
                    }
                    selectedLocation = new GPS(point.latitude, point.longitude);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Finds each view by id; the five extra rows are bound only outside WHIPLR, and sideMenu only
     * under a MainActivity host.
     */
    private void bindViews(View v) {
        genderElement = (FilterCompoundElement) v.findViewById(R.id.gender);
        interestsElement = (FilterCompoundElement) v.findViewById(R.id.interests);
        ageRangeElement = (FilterCompoundElement) v.findViewById(R.id.ageRange);
        heightElement = (FilterCompoundElement) v.findViewById(R.id.height);
        weightElement = (FilterCompoundElement) v.findViewById(R.id.weight);
        roleElement = (FilterCompoundElement) v.findViewById(R.id.role);
        experienceElement = (FilterCompoundElement) v.findViewById(R.id.experience);
        partnerElement = (FilterCompoundElement) v.findViewById(R.id.partner);
        bodyTypesElement = (FilterCompoundElement) v.findViewById(R.id.bodyTypes);
        farawayElement = (FilterCompoundElement) v.findViewById(R.id.faraway);
        eventsElement = (FilterCompoundElement) v.findViewById(R.id.events);
        surveyElement = (FilterCompoundElement) v.findViewById(R.id.survey);
        imIntoElement = (FilterCompoundElement) v.findViewById(R.id.imInto);
        backClickWrap = (RelativeLayout) v.findViewById(R.id.backClickWrap);
        backText = (TextView) v.findViewById(R.id.backText);
        allFiltersBackground = v.findViewById(R.id.allFiltersBG);
        favoritesOnlyLabel = (TextView) v.findViewById(R.id.favoritesOnly);
        allFiltersLabel = (TextView) v.findViewById(R.id.allFilters);
        if (activity instanceof MainActivity) {
            sideMenu = ((MainActivity) activity).getResideMenu();
        }
        scrollView = (ScrollView) v.findViewById(R.id.main_scrollview);
        listView = (ListView) v.findViewById(R.id.generalLview);
        videoChatWrap = (RelativeLayout) v.findViewById(R.id.videoChatWrap);
        videoChatSelectBox = (ImageView) v.findViewById(R.id.videoChatSelectBoxV);
        videoChatLabel = (TextView) v.findViewById(R.id.videoChat);
        hasPicWrap = (RelativeLayout) v.findViewById(R.id.hasPicWrap);
        hasPicSelectBox = (ImageView) v.findViewById(R.id.hasPicSelectBoxV);
        hasPicLabel = (TextView) v.findViewById(R.id.hasPic);
        hasPicLogo = (TextView) v.findViewById(R.id.hasPicDekadomLogo);
        whosNewWrap = (RelativeLayout) v.findViewById(R.id.whosNewWrap);
        whosNewSelectBox = (ImageView) v.findViewById(R.id.whosNewSelectBoxV);
        whosNewLabel = (TextView) v.findViewById(R.id.whosNew);
        whosNewLogo = (TextView) v.findViewById(R.id.whosNewDekadomLogo);
        favoritesWrap = (RelativeLayout) v.findViewById(R.id.favoritesWrap);
        favoritesSelectBox = (ImageView) v.findViewById(R.id.favoritesSelectBoxV);
        favoritesLabel = (TextView) v.findViewById(R.id.favorites);
        eliteUsersWrap = (RelativeLayout) v.findViewById(R.id.eliteUsersWrap);
        eliteSelectBox = (ImageView) v.findViewById(R.id.eliteUsersSelectBoxV);
        eliteUsersLabel = (TextView) v.findViewById(R.id.eliteUsers);
        clearButton = (TextView) v.findViewById(R.id.clear);
        disabledOverlay = v.findViewById(R.id.disabledOverlay);
        viewSwitcher = (ViewSwitcher) v.findViewById(R.id.viewSwitcher);
        headerText = (TextView) v.findViewById(R.id.headerText);
        doneButton = (TextView) v.findViewById(R.id.done);
        applyButton = (TextView) v.findViewById(R.id.apply);
        buttonsSeparator = v.findViewById(R.id.buttons_seperator);
        if (appType != AppTypes.Orientation.WHIPLR) {
            whyImHereElement = (FilterCompoundElement) v.findViewById(R.id.whyImHere);
            etnicityElement = (FilterCompoundElement) v.findViewById(R.id.etnicity);
            hairElement = (FilterCompoundElement) v.findViewById(R.id.hair);
            bodyHairElement = (FilterCompoundElement) v.findViewById(R.id.bodyHair);
            hivElement = (FilterCompoundElement) v.findViewById(R.id.hivStatus);
        }
    }

    /**
     * Every clickable view reports to this fragment, and onClick tells them apart by id.
     */
    private void bindClickListeners() {
        genderElement.setOnClickListener(this);
        interestsElement.setOnClickListener(this);
        ageRangeElement.setOnClickListener(this);
        heightElement.setOnClickListener(this);
        weightElement.setOnClickListener(this);
        bodyTypesElement.setOnClickListener(this);
        videoChatWrap.setOnClickListener(this);
        eliteUsersWrap.setOnClickListener(this);
        farawayElement.setOnClickListener(this);
        imIntoElement.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        roleElement.setOnClickListener(this);
        experienceElement.setOnClickListener(this);
        backClickWrap.setOnClickListener(this);
        partnerElement.setOnClickListener(this);
        allFiltersBackground.setOnClickListener(this);
        favoritesOnlyLabel.setOnClickListener(this);
        disabledOverlay.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        applyButton.setOnClickListener(this);
        eventsElement.setOnClickListener(this);
        surveyElement.setOnClickListener(this);
        hasPicWrap.setOnClickListener(this);
        whosNewWrap.setOnClickListener(this);
        favoritesWrap.setOnClickListener(this);
        if (appType != AppTypes.Orientation.WHIPLR) {
            whyImHereElement.setOnClickListener(this);
            etnicityElement.setOnClickListener(this);
            hairElement.setOnClickListener(this);
            bodyHairElement.setOnClickListener(this);
            hivElement.setOnClickListener(this);
        }
    }

    /**
     * Only in WHIPLR: shows the logo on the age row and the styled club name next to the who's-new
     * and has-picture toggles.
     */
    private void setupWhiplrLogos() {
        if (appType == AppTypes.Orientation.WHIPLR) {
            ageRangeElement.setDekadomLogoVisibility(View.VISIBLE);
            whosNewLogo.setVisibility(View.VISIBLE);
            whosNewLogo.setText(AppUtils.styleClubNameWithColor(getContext(), R.color.logo_color, getResources().getString(R.string.club_name)));
            hasPicLogo.setVisibility(View.VISIBLE);
            hasPicLogo.setText(AppUtils.styleClubNameWithColor(getContext(), R.color.logo_color, getResources().getString(R.string.club_name)));
        }
    }

    /**
     * Rows get header keys through setHeaderText, while plain TextViews get text already
     * translated through AppUtils.translate; the five extra rows get translated text.
     */
    private void setHeaders() {
        genderElement.setHeaderText("gender");
        interestsElement.setHeaderText("interests");
        bodyTypesElement.setHeaderText("body_type");
        doneButton.setText(AppUtils.translate(activity, "done_big2"));
        applyButton.setText(AppUtils.translate(activity, "apply_big"));
        ageRangeElement.setHeaderText("age_range1");
        experienceElement.setHeaderText("expertise2");
        imIntoElement.setHeaderText("into_filter");
        roleElement.setHeaderText("my role2");
        clearButton.setText(AppUtils.translate(activity, "clear_filters1"));
        backText.setText(AppUtils.translate(activity, "back"));
        partnerElement.setHeaderText("has_partner");
        videoChatLabel.setText(AppUtils.translate(activity, "voice_video_enabled"));
        eliteUsersLabel.setText(AppUtils.translate(activity, "elite_only_filter"));
        farawayElement.setHeaderText("find_faraway");
        eventsElement.setHeaderText("events");
        surveyElement.setHeaderText("survey_filtter1");
        headerText.setText(AppUtils.translate(activity, "filter"));
        allFiltersLabel.setText(AppUtils.translate(activity, "filter_by_big"));
        favoritesOnlyLabel.setText(AppUtils.translate(activity, "favorites_only_big"));
        heightElement.setHeaderText("height_range");
        weightElement.setHeaderText("weight_range");
        if (appType != AppTypes.Orientation.WHIPLR) {
            whyImHereElement.setHeaderText(AppUtils.translate(activity, "looking_for2"));
            etnicityElement.setHeaderText(AppUtils.translate(activity, "my role2"));
            hairElement.setHeaderText(AppUtils.translate(activity, "i am a5"));
            bodyHairElement.setHeaderText(AppUtils.translate(activity, "body_hair4"));
            hivElement.setHeaderText(AppUtils.translate(activity, "hiv_filter2"));
        }
    }

    /**
     * Registers the scroll view, Done button and back area with the side menu's ignored views; it
     * needs a bound view and a MainActivity host, where sideMenu was set.
     */
    @Override
    public void showPopup() {
        if (rootView != null && activity instanceof MainActivity) {
            sideMenu.addIgnoredView(scrollView);
            sideMenu.addIgnoredView(doneButton);
            sideMenu.addIgnoredView(backClickWrap);
        }
    }

    /**
     * The first four toggle checks are separate if statements ahead of the else-if chain that
     * starts with elite; since a view has one id, at most one branch acts per click.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.videoChatWrap) {
            toggleSelectBox(videoChatSelectBox, videoChatLabel);
            videoChatOn = !videoChatOn;
            AppUtils.trackEvent(activity, "Filter - Video Chat Toggle", "filter", null);
        }
        if (id == R.id.hasPicWrap) {
            // When the hard limit flag is set, which applyFilters does for a map point more than 3
            // km away, the toggle is refused and a popup shown instead.
            if (GlobalData.getGlobal().getMySelf().isHardLimitExceeded()) {
                activity.showDekadomPopup(81);
            } else {
                toggleSelectBox(hasPicSelectBox, hasPicLabel);
                hasPicOnly = !hasPicOnly;
                AppUtils.trackEvent(activity, "Filter - Only users with pics Toggle", "filter", null);
            }
        }
        if (id == R.id.whosNewWrap) {
            if (GlobalData.getGlobal().getMySelf().isHardLimitExceeded()) {
                activity.showDekadomPopup(8);
            } else {
                toggleSelectBox(whosNewSelectBox, whosNewLabel);
                newUsersOnly = !newUsersOnly;
                AppUtils.trackEvent(activity, "Filter - Who's New Toggle", "filter", null);
            }
        }
        // Favorites toggles without an analytics event, unlike the other toggles.
        if (id == R.id.favoritesWrap) {
            toggleSelectBox(favoritesSelectBox, favoritesLabel);
            favoritesOnly = !favoritesOnly;
        }
        if (id == R.id.eliteUsersWrap) {
            toggleSelectBox(eliteSelectBox, eliteUsersLabel);
            eliteOnly = !eliteOnly;
            AppUtils.trackEvent(activity, "Filter - Show Elite Users", "filter", null);
        } else if (id == R.id.gender) {
            listView.setAdapter(genderAdapter);
            showSubFilter("gender1", listView);
            AppUtils.trackEvent(activity, "Filter - Gender", "filter", null);
        } else if (id == R.id.interests) {
            listView.setAdapter(interestsAdapter);
            showSubFilter("interests", listView);
            AppUtils.trackEvent(activity, "Filter - Kinks", "filter", null);
        } else if (id == R.id.bodyTypes) {
            listView.setAdapter(bodyTypeAdapter);
            showSubFilter("body_type", listView);
            AppUtils.trackEvent(activity, "Filter - Body Type", "filter", null);
        } else if (id == R.id.role) {
            listView.setAdapter(roleAdapter);
            showSubFilter("my role3", listView);
            AppUtils.trackEvent(activity, "Filter - Role", "filter", null);
        } else if (id == R.id.experience) {
            listView.setAdapter(experienceAdapter);
            showSubFilter("expertise3", listView);
            AppUtils.trackEvent(activity, "Filter - Experience", "filter", null);
        } else if (id == R.id.partner) {
            listView.setAdapter(partnerAdapter);
            showSubFilter("has_partner1", listView);
            AppUtils.trackEvent(activity, "Filter - Partner", "filter", null);
        } else if (id == R.id.events) {
            listView.setAdapter(eventAdapter);
            showSubFilter("events", listView);
            AppUtils.trackEvent(activity, "Filter - Events", "filter", null);
        } else if (id == R.id.survey) {
            listView.setAdapter(surveyAdapter);
            showSubFilter("survey_filtter", listView);
            AppUtils.trackEvent(activity, "Filter - Survey", "filter", null);
        } else if (id == R.id.imInto) {
            listView.setAdapter(imIntoAdapter);
            showSubFilter("into_filter1", listView);
            AppUtils.trackEvent(activity, "Filter - I'm Into", "filter", null);
        } else if (id == R.id.faraway) {
            headerText.setText(AppUtils.translate(activity, "find_faraway1"));
            MapSearchFragment searchFragment = new MapSearchFragment();
            Bundle arguments = new Bundle();
            arguments.putBoolean("fromFilter", true);
            if (selectedCity != null) {
                arguments.putString("selectedCity", selectedCity);
            } else if (selectedLocation != null) {
                arguments.putParcelable("location", new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude()));
                if (!farawayElement.getValue().getText().toString().isEmpty()) {
                    arguments.putString("fullAddressStr", farawayElement.getValue().getText().toString());
                }
            }
            searchFragment.setArguments(arguments);
            addChildFragment(searchFragment, R.anim.slide_in_from_right, R.id.first_son);
            searchFragment.setListener(new MapSearchFragment.MapSearchListener() {
                @Override
                public void onAddressSelected(GPS location, String address) {
                    // Picking an address clears the city, so applyFilters writes only mapPoint;
                    // picking a city below sets both city and point.
                    selectedLocation = location;
                    selectedCity = null;
                    farawayElement.setElementDisplayValue(address);
                    farawayElement.setImage(R.drawable.plane);
                    removeChildFragmentByClass(MapSearchFragment.class, R.anim.slide_out_to_right);
                }

                @Override
                public void onCitySelected(GPS location, String city) {
                    selectedLocation = location;
                    selectedCity = city;
                    farawayElement.setImage(R.drawable.plane);
                    farawayElement.setElementDisplayValue(city);
                    removeChildFragmentByClass(MapSearchFragment.class, R.anim.slide_out_to_right);
                }

                @Override
                public void onClearRequested() {
                    // Clearing drops both city and point, so applyFilters writes neither key.
                    selectedCity = null;
                    farawayElement.clearValue();
                    farawayElement.setImage(R.drawable.plane_hollow);
                    selectedLocation = null;
                    removeChildFragmentByClass(MapSearchFragment.class, R.anim.slide_out_to_right);
                }
            });
            AppUtils.trackEvent(activity, "Filter - Location", "filter", null);
        } else if (id == R.id.allFiltersBG) {
            // Tapping the all-filters tab only leaves favorites mode; it does nothing when that
            // tab is already active.
            if (allFiltersOpen) {
                toggleAllFilters();
            }
        } else if (id == R.id.favoritesOnly) {
            // Switching to the favorites tab turns favorites mode on and applies at once through
            // the Apply button, which also closes the popup; favoritesOnly is set without touching
            // its select box.
            if (!allFiltersOpen) {
                toggleAllFilters();
                favoritesOnly = true;
                applyButton.performClick();
            }
            AppUtils.trackEvent(activity, "Filter - Favorites", "filter", null);
        } else if (id == R.id.done) {
            // Done runs the same back logic as the hardware back, closing the top open layer.
            doneRequested = true;
            canOpen(null);
        } else if (id == R.id.apply) {
            applyFilters();
        } else if (id == R.id.clear) {
            clearFilters();
        } else if (id == R.id.menuClickWrap) {
            if (activity instanceof MainActivity)
                sideMenu.openMenu(0);
        } else if (id == R.id.backClickWrap) {
            activity.onBackPressed();
        } else if (id == R.id.whyImHere) {
            listView.setAdapter(whyImHereAdapter);
            showSubFilter("looking_for3", listView);
            AppUtils.trackEvent(activity, "Filter - Why I'm Here", "filter", null);
        } else if (id == R.id.etnicity) {
            listView.setAdapter(etnicityAdapter);
            showSubFilter("my role7", listView);
            AppUtils.trackEvent(activity, "Filter - Etnicity", "filter", null);
        } else if (id == R.id.hair) {
            listView.setAdapter(hairAdapter);
            showSubFilter("i am a6", listView);
            AppUtils.trackEvent(activity, "Filter - Hair", "filter", null);
        } else if (id == R.id.bodyHair) {
            listView.setAdapter(bodyHairAdapter);
            showSubFilter("body_hair5", listView);
            AppUtils.trackEvent(activity, "Filter - Body Hair", "filter", null);
        } else if (id == R.id.hivStatus) {
            listView.setAdapter(hivAdapter);
            // This header is translated here and again inside showSubFilter.
            showSubFilter(AppUtils.translate(activity, "hiv_filter"), listView);
            AppUtils.trackEvent(activity, "Filter - Hiv Status", "filter", null);
        } else if (id == R.id.ageRange) {
            // Age selection is refused under the hard limit, like the has-picture and who's-new
            // toggles.
            if (!GlobalData.getGlobal().getMySelf().isHardLimitExceeded()) {
                RangeFilterFragment fragment = RangeFilterFragment.newInstance(getContext(), defaultMinAge,
                        defaultMaxAge, minAge, maxAge, 1, AppUtils.translate(activity, "ranger_head_age"),
                        AppUtils.translate(activity, "ranger_hint_age").toUpperCase());
                addChildFragment(fragment, R.anim.slide_in_from_right, R.id.root_view);
                AppUtils.trackEvent(activity, "Filter - Age Range", "filter", null);
                fragment.setRangeChangeListener(new RangeFilterFragment.RangeChangeListener() {
                    @Override
                    public void onRangeChanged(Number minValue, Number maxValue) {
                        // The cast truncates, so a returned 24.9 becomes 24.
                        minAge = (int) minValue.doubleValue();
                        maxAge = (int) maxValue.doubleValue();
                        updateAgeRangeText();
                    }
                });
            } else {
                activity.showDekadomPopup(8);
            }
        } else if (id == R.id.height) {
            // Heights go to the picker divided by 100 and return multiplied by 100 in the listener
            // below, so a stored 180 appears as 1.8. The unit label is the cm translation in the
            // UK region, otherwise the in# translation.
            RangeFilterFragment fragment = RangeFilterFragment.newInstance(getContext(), defaultMinHeight / 100d, defaultMaxHeight / 100d, minHeight / 100d, maxHeight / 100d, 3,
                    AppUtils.translate(activity, "ranger_head_height") + " (" + (LocaleUnits.getRegion(getActivity()) == AppTypes.Region.UK ? AppUtils.translate(getActivity(), "cm") : AppUtils.translate(getActivity(), "in#")) + ")",
                    AppUtils.translate(activity, "ranger_hint_height").toUpperCase());
            addChildFragment(fragment, R.anim.slide_in_from_right, R.id.root_view);
            fragment.setRangeChangeListener(new RangeFilterFragment.RangeChangeListener() {
                @Override
                public void onRangeChanged(Number minValue, Number maxValue) {
                    // Values are rounded to the nearest centimetre. A returned 1.799999 becomes 180.
                    minHeight = (int) Math.round(minValue.doubleValue() * 100);
                    maxHeight = (int) Math.round(maxValue.doubleValue() * 100);
                    updateHeightText();
                }
            });
        } else if (id == R.id.weight) {
            // Weights go to the picker unscaled; the unit label is the kg translation in the UK
            // region, otherwise lb.
            RangeFilterFragment fragment = RangeFilterFragment.newInstance(getContext(), defaultMinWeight, defaultMaxWeight, minWeight, maxWeight, 2,
                    AppUtils.translate(activity, "ranger_head_weight") + " (" + (LocaleUnits.getRegion(getActivity()) == AppTypes.Region.UK ? AppUtils.translate(getActivity(), "kg") : AppUtils.translate(getActivity(), "lb")) + ")",
                    AppUtils.translate(activity, "ranger_hint_weight").toUpperCase());
            addChildFragment(fragment, R.anim.slide_in_from_right, R.id.root_view);
            fragment.setRangeChangeListener(new RangeFilterFragment.RangeChangeListener() {
                @Override
                public void onRangeChanged(Number minValue, Number maxValue) {
                    // The cast truncates, so a returned 72.9 becomes 72, unlike the rounding used
                    // for height.
                    minWeight = (int) minValue.doubleValue();
                    maxWeight = (int) maxValue.doubleValue();
                    updateWeightText();
                }
            });
        }
    }

    /**
     * Switches between the all-filters tab and the favorites-only tab; in favorites mode
     * the filter list is covered by an overlay that swallows touches.
     */
    private void toggleAllFilters() {
        // Leaving favorites mode restores the tab styles and removes the overlay with its touch
        // blocker.
        if (allFiltersOpen) {
            AppUtils.setBackgroundKeepPadding(allFiltersBackground, R.drawable.filter_tab_on);
            allFiltersLabel.setTextColor(activity.getResources().getColor(R.color.black));
            AppUtils.setBackgroundKeepPadding(favoritesOnlyLabel, R.drawable.favorites_off);
            favoritesOnlyLabel.setTextColor(activity.getResources().getColor(R.color.medium_body));
            // The animation is cleared first so the overlay is not left drawn by an animation
            // still running when it turns GONE.
            disabledOverlay.clearAnimation();
            disabledOverlay.setVisibility(View.GONE);
            disabledOverlay.setOnTouchListener(null);
        } else {
            AppUtils.setBackgroundKeepPadding(allFiltersBackground, R.drawable.filter_tab_off);
            allFiltersLabel.setTextColor(activity.getResources().getColor(R.color.medium_body));
            AppUtils.setBackgroundKeepPadding(favoritesOnlyLabel, R.drawable.favorites_on);
            favoritesOnlyLabel.setTextColor(activity.getResources().getColor(R.color.black));
            disabledOverlay.setOnClickListener(this);
            AppUtils.setAlphaCompat(disabledOverlay, 0.6f);
            disabledOverlay.setVisibility(View.VISIBLE);
            // A touch listener that returns true consumes every touch before the view's own
            // handling, so the overlay blocks taps on the rows beneath it.
            disabledOverlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
        // The flag flips after the restyling, so each branch above acts on the state being left.
        allFiltersOpen = !allFiltersOpen;
    }

    /**
     * Rebuilds the filter map from the fields in a fixed order: preserved entries, lists, events,
     * surveys, ranges, toggles, city, map point, then the extra lists. It then records analytics,
     * marks the popup applied and closes it through onBackPressed.
     */
    private void applyFilters() {
        // online, username and new_users entries survive the reset
        ParamList onlineFilter = null;
        // online and username are read before the clear so they can be put back afterwards.
        if (filters.containsKey("online")) {
            onlineFilter = filters.get("online");
        }
        ParamList usernameFilter = null;
        if (filters.containsKey("username")) {
            usernameFilter = filters.get("username");
        }
        ParamList newUsersFilter = null;
        if (filters.containsKey("new_users")) {
            newUsersFilter = filters.get("new_users");
        }
        filters.clear();
        if (onlineFilter != null) {
            filters.put("online", onlineFilter);
        }
        if (usernameFilter != null) {
            filters.put("username", usernameFilter);
        }
        // The preserved new_users entry is restored here only when newUsersOnly is true.
        // Unchecking the box therefore removes an existing new_users filter.
        if (newUsersFilter != null && newUsersOnly) {
            filters.put("new_users", newUsersFilter);
        }

        // Empty selections write no key, so a list cleared in the popup drops its filter.
        putListFilter("into", genderSelections);
        putListFilter("sexual_pref", imIntoSelections);
        putListFilter("fetish", fetishSelections);
        putListFilter("role", roleSelections);
        putListFilter("bodytype", bodyTypeSelections);
        putListFilter("experience", experienceSelections);
        putListFilter("relationship", partnerSelections);
        // Event ids go in as strings, while survey ids below go in through addIntValue.
        if (!eventSelections.isEmpty()) {
            ParamList paramList = new ParamList("offlineevent");
            for (Event event : eventSelections) {
                paramList.addValue(event.getEventId());
            }
            filters.put("offlineevent", paramList);
        }

        if (!surveySelections.isEmpty()) {
            ParamList paramList = new ParamList("survey");
            for (Survey survey : surveySelections) {
                paramList.addIntValue(survey.getSurveyId());
            }
            filters.put("survey", paramList);
        }

        // Defaults are cast to int to match the int fields, so a range on its limits writes no
        // entry.
        putRangeFilter("age_range", minAge, (int)defaultMinAge, maxAge, (int)defaultMaxAge);
        putRangeFilter("height_range", minHeight, (int)defaultMinHeight, maxHeight, (int)defaultMaxHeight);
        putRangeFilter("weight_range", minWeight, (int)defaultMinWeight, maxWeight, (int)defaultMaxWeight);

        if (videoChatOn) {
            ParamList paramList = new ParamList("media_on");
            paramList.addValue("1");
            filters.put("media_on", paramList);
        }
        // When set, this replaces any new_users entry restored above with a value of "1".
        if (newUsersOnly) {
            ParamList paramList = new ParamList("new_users");
            paramList.addValue("1");
            filters.put("new_users", paramList);
        }
        if (favoritesOnly) {
            ParamList paramList = new ParamList("favoriteOf");
            paramList.addValue(GlobalData.getGlobal().getMySelf().getUserId());
            filters.put("favoriteOf", paramList);
        }

        if (hasPicOnly) {
            ParamList paramList = new ParamList("haspic");
            paramList.addValue("1");
            filters.put("haspic", paramList);
        }

        // elite is written as a key with no values.
        if (eliteOnly) {
            filters.put("elite", new ParamList("elite"));
        }
        if (selectedCity != null) {
            ParamList paramList = new ParamList("city");
            paramList.addValue(selectedCity);
            filters.put("city", paramList);
        }
        // The hard limit flag is cleared on every apply and set again only for a chosen point more
        // than 3 km from GlobalData's location; with no point chosen it stays cleared.
        GlobalData.getGlobal().getMySelf().setHardLimitExceeded(false);
        if (selectedLocation != null) {
            ParamList paramList = new ParamList("mapPoint");
            paramList.addValue(String.valueOf(selectedLocation.getLatitude()));
            paramList.addValue(String.valueOf(selectedLocation.getLongitude()));
            // The row's visible text is saved as the third value, so the next loadFilterValues
            // reads it as the address and skips geocoding.
            paramList.addValue(farawayElement.getValue().getText().toString());
            filters.put("mapPoint", paramList);
            if (AppUtils.distanceKm(selectedLocation, GlobalData.getGlobal().getLocation()) > 3) {
                GlobalData.getInstance().getMySelf().setHardLimitExceeded(true);
            }
        }

        if (appType != AppTypes.Orientation.WHIPLR) {
            putListFilter("hereFor", whyImHereSelections);
            putListFilter("etnicity", etnicitySelections);
            putListFilter("hair", hairSelections);
            putListFilter("bodyHair", bodyHairSelections);
            putListFilter("hiv", hivSelections);
        }

        LorrinoAnalytics.getInstance().trackFiltersCollection();
        applied = true;
        activity.onBackPressed();
    }

    /**
     * Writes an entry only when either end differs from its limit. The first value is always
     * "l=min"; the second is "u=max", or empty when max is at its limit. Age 18 to 40 gives "l=18"
     * and "u=40", and 25 to 70 gives "l=25" and an empty string.
     */
    private void putRangeFilter(String name, int minValue, int defaultMin, int maxValue, int defaultMax) {
        if (minValue != defaultMin || maxValue != defaultMax) {
            ParamList paramList = new ParamList(name);
            paramList.addValue("l=" + minValue);
            if (maxValue != defaultMax)
                paramList.addValue("u=" + maxValue);
            else
                paramList.addValue("");
            filters.put(name, paramList);
        }
    }

    /**
     * Writes each selected enumerator's code as an int value; an empty list writes nothing, which
     * leaves any cleared key absent from the map.
     */
    private void putListFilter(String paramName, ArrayList<GeneralEnumerator> enumValues) {
        if (!enumValues.isEmpty()) {
            ParamList paramList = new ParamList(paramName);
            for (GeneralEnumerator enumValue : enumValues) {
                paramList.addIntValue(enumValue.getCode());
            }
            filters.put(paramName, paramList);
        }
    }

    /**
     * Sets the translated header, makes the shared list visible and slides to child 1 from the
     * right.
     */
    private void showSubFilter(String header, View list) {
        headerText.setText(AppUtils.translate(activity, header));
        hideList();
        list.setVisibility(View.VISIBLE);
        viewSwitcher.setInAnimation(activity, R.anim.slide_in_from_right);
        viewSwitcher.setOutAnimation(activity, R.anim.slide_out_to_left);
        viewSwitcher.setDisplayedChild(1);
    }

    /**
     * The icon's visibility is the state being flipped: a visible box is hidden and its label
     * greyed, a hidden one is shown with the default text color. The caller flips the matching
     * flag.
     */
    private void toggleSelectBox(ImageView selectBoxEl, TextView labelEl) {
        if (selectBoxEl.getVisibility() == View.VISIBLE) {
            selectBoxEl.setVisibility(View.GONE);
            labelEl.setTextColor(activity.getResources().getColor(R.color.medium_body));
        } else {
            selectBoxEl.setVisibility(View.VISIBLE);
            labelEl.setTextColor(activity.getResources().getColor(R.color.text_default_color));
        }
    }

    private void hideList() {
        listView.setVisibility(View.GONE);

    }

    /**
     * Joins localized names with ", " and no trailing separator; an empty list gives an empty
     * string. Three values a, b and c give "a, b, c".
     */
    private String joinEnumeratorNames(ArrayList<GeneralEnumerator> enumValues) {
        String output = "";
        boolean first = true;
        for (GeneralEnumerator enumValue : enumValues) {
            if (!first) {
                output += ", ";
            } else {
                first = false;
            }
            output += enumValue.getLocalizedName(activity);
        }
        return output;
    }

    /**
     * Same joining as joinEnumeratorNames, using each event's text.
     */
    private String joinEventNames(ArrayList<Event> enumValues) {
        String output = "";
        boolean first = true;
        for (Event event : enumValues) {
            if (!first) {
                output += ", ";
            } else {
                first = false;
            }
            output += event.getText();
        }
        return output;
    }

    /**
     * Same joining as joinEnumeratorNames, using each survey's label.
     */
    private String joinSurveyNames(ArrayList<Survey> enumValues) {
        String output = "";
        boolean first = true;
        for (Survey survey : enumValues) {
            if (!first) {
                output += ", ";
            } else {
                first = false;
            }
            output += survey.getLabel();
        }
        return output;
    }

    /**
     * Resets selections, ranges, toggles and location on screen and in the fields only; the filter
     * map changes when Apply runs applyFilters.
     */
    private void clearFilters() {
        // Leaves favorites mode first so the cleared rows are visible and reachable.
        if (allFiltersOpen) {
            toggleAllFilters();
        }

        genderSelections.clear();
        genderElement.clearValue();
        genderAdapter.notifyDataSetChanged();

        partnerSelections.clear();
        partnerElement.clearValue();
        partnerAdapter.notifyDataSetChanged();

        fetishSelections.clear();
        interestsElement.clearValue();
        interestsAdapter.notifyDataSetChanged();

        roleSelections.clear();
        roleElement.clearValue();
        roleAdapter.notifyDataSetChanged();

        bodyTypeSelections.clear();
        bodyTypesElement.clearValue();
        bodyTypeAdapter.notifyDataSetChanged();

        experienceSelections.clear();
        experienceElement.clearValue();
        experienceAdapter.notifyDataSetChanged();

        imIntoSelections.clear();
        imIntoElement.clearValue();
        imIntoAdapter.notifyDataSetChanged();

        eventSelections.clear();
        eventsElement.clearValue();
        surveySelections.clear();
        surveyElement.clearValue();
        // The event adapter may still be null when no events were cached and the fetch has not
        // returned.
        if (eventAdapter != null) {
            eventAdapter.notifyDataSetChanged();
        }

        resetAgeRange();
        resetHeightRange();
        resetWeightRange();

        // Each icon is flipped only when its flag is on, so every box ends hidden.
        if (videoChatOn) {
            videoChatOn = false;
            toggleSelectBox(videoChatSelectBox, videoChatLabel);
        }
        if (hasPicOnly) {
            hasPicOnly = false;
            toggleSelectBox(hasPicSelectBox, hasPicLabel);
        }
        if (newUsersOnly) {
            newUsersOnly = false;
            toggleSelectBox(whosNewSelectBox, whosNewLabel);
        }
        if (favoritesOnly) {
            favoritesOnly = false;
            toggleSelectBox(favoritesSelectBox, favoritesLabel);
        }
        if (eliteOnly) {
            eliteOnly = false;
            toggleSelectBox(eliteSelectBox, eliteUsersLabel);
        }
        if (extraOn) {
            extraOn = false;
            toggleSelectBox(extraIcon, extraLabel);
        }
        // Location is cleared without opening the map search, and the row returns to the hollow
        // plane icon.
        selectedCity = null;
        selectedLocation = null;
        farawayElement.clearValue();
        farawayElement.setImage(R.drawable.plane_hollow);

        if (appType != AppTypes.Orientation.WHIPLR) {
            whyImHereSelections.clear();
            whyImHereElement.clearValue();
            whyImHereAdapter.notifyDataSetChanged();

            etnicitySelections.clear();
            etnicityElement.clearValue();
            etnicityAdapter.notifyDataSetChanged();

            hairSelections.clear();
            hairElement.clearValue();
            hairAdapter.notifyDataSetChanged();

            bodyHairSelections.clear();
            bodyHairElement.clearValue();
            bodyHairAdapter.notifyDataSetChanged();

            hivSelections.clear();
            hivElement.clearValue();
            hivAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Back to the limits; updateAgeRangeText then clears the row because both ends equal their
     * defaults.
     */
    private void resetAgeRange() {
        minAge = (int) defaultMinAge;
        maxAge = (int) defaultMaxAge;
        updateAgeRangeText();
    }

    /**
     * Back to the region's limits, which updateHeightText then shows as an empty row.
     */
    private void resetHeightRange() {
        minHeight = (int) defaultMinHeight;
        maxHeight = (int) defaultMaxHeight;
        updateHeightText();
    }

    /**
     * Back to the region's limits, which updateWeightText then shows as an empty row.
     */
    private void resetWeightRange() {
        minWeight = (int) defaultMinWeight;
        maxWeight = (int) defaultMaxWeight;
        updateWeightText();
    }

    /**
     * Closes the top open layer and returns true, or returns false when none is open. The order is
     * keyboard, map search child, sub-filter list, then range child. The class argument is not
     * used.
     */
    @Override
    public boolean canOpen(Class classType) {
        if (keyboardOpen) {
            AppUtils.hideKeyboard(rootView);
        } else if (!removeChildFragmentByClass(MapSearchFragment.class, R.anim.slide_out_to_right)) {
            // A displayed child other than 0 means a sub-filter is open; its selection is copied
            // onto its row before sliding back.
            if (viewSwitcher.getDisplayedChild() != 0) {
                AppUtils.hideKeyboard(viewSwitcher);
                if (listView.getVisibility() == View.VISIBLE) {
                    // The adapter currently on the shared list decides which row is updated. With
                    // roleAdapter shown and two roles picked, the role row gets both names joined
                    // by ", "; with none picked, the row is cleared.
                    if (listView.getAdapter() == interestsAdapter) {
                        if (!fetishSelections.isEmpty()) {
                            interestsElement.setElementDisplayValue(joinEnumeratorNames(fetishSelections));
                        } else {
                            interestsElement.clearValue();
                        }
                    } else if (listView.getAdapter() == genderAdapter) {
                        if (!genderSelections.isEmpty()) {
                            genderElement.setElementDisplayValue(joinEnumeratorNames(genderSelections));
                        } else {
                            genderElement.clearValue();
                        }
                    } else if (listView.getAdapter() == roleAdapter) {
                        if (!roleSelections.isEmpty()) {
                            roleElement.setElementDisplayValue(joinEnumeratorNames(roleSelections));
                        } else {
                            roleElement.clearValue();
                        }
                    } else if (listView.getAdapter() == experienceAdapter) {
                        if (!experienceSelections.isEmpty()) {
                            experienceElement.setElementDisplayValue(joinEnumeratorNames(experienceSelections));
                        } else {
                            experienceElement.clearValue();
                        }
                    } else if (listView.getAdapter() == partnerAdapter) {
                        if (!partnerSelections.isEmpty()) {
                            partnerElement.setElementDisplayValue(joinEnumeratorNames(partnerSelections));
                        } else {
                            partnerElement.clearValue();
                        }
                    } else if (listView.getAdapter() == bodyTypeAdapter) {
                        if (!bodyTypeSelections.isEmpty()) {
                            bodyTypesElement.setElementDisplayValue(joinEnumeratorNames(bodyTypeSelections));
                        } else {
                            bodyTypesElement.clearValue();
                        }
                    } else if (listView.getAdapter() == imIntoAdapter) {
                        if (!imIntoSelections.isEmpty()) {
                            imIntoElement.setElementDisplayValue(joinEnumeratorNames(imIntoSelections));
                        } else {
                            imIntoElement.clearValue();
                        }
                    } else if (listView.getAdapter() == eventAdapter) {
                        if (!eventSelections.isEmpty()) {
                            eventsElement.setElementDisplayValue(joinEventNames(eventSelections));
                        } else {
                            eventsElement.clearValue();
                        }
                    } else if (listView.getAdapter() == surveyAdapter) {
                        if (!surveySelections.isEmpty()) {
                            surveyElement.setElementDisplayValue(joinSurveyNames(surveySelections));
                        } else {
                            surveyElement.clearValue();
                        }
                    } else if (listView.getAdapter() == whyImHereAdapter) {
                        if (!whyImHereSelections.isEmpty()) {
                            whyImHereElement.setElementDisplayValue(joinEnumeratorNames(whyImHereSelections));
                        } else {
                            whyImHereElement.clearValue();
                        }
                    } else if (listView.getAdapter() == etnicityAdapter) {
                        if (!etnicitySelections.isEmpty()) {
                            etnicityElement.setElementDisplayValue(joinEnumeratorNames(etnicitySelections));
                        } else {
                            etnicityElement.clearValue();
                        }
                    } else if (listView.getAdapter() == hairAdapter) {
                        if (!hairSelections.isEmpty()) {
                            hairElement.setElementDisplayValue(joinEnumeratorNames(hairSelections));
                        } else {
                            hairElement.clearValue();
                        }
                    } else if (listView.getAdapter() == bodyHairAdapter) {
                        if (!bodyHairSelections.isEmpty()) {
                            bodyHairElement.setElementDisplayValue(joinEnumeratorNames(bodyHairSelections));
                        } else {
                            bodyHairElement.clearValue();
                        }
                    } else if (listView.getAdapter() == hivAdapter) {
                        if (!hivSelections.isEmpty()) {
                            hivElement.setElementDisplayValue(joinEnumeratorNames(hivSelections));
                        } else {
                            hivElement.clearValue();
                        }
                    }
                }
                hideSubFilter();
            } else if (!removeChildFragmentByClass(RangeFilterFragment.class, R.anim.slide_out_to_right)) {
                doneRequested = false;
                return false;
            }
        }
        return true;
    }

    /**
     * Slides back to child 0 from the left, resets the header from the FilterBy string resource
     * and hides Done if it is showing.
     */
    private void hideSubFilter() {
        viewSwitcher.setInAnimation(activity, R.anim.slide_in_from_left);
        viewSwitcher.setOutAnimation(activity, R.anim.slide_out_to_right);
        viewSwitcher.setDisplayedChild(0);
        // The header comes from a string resource here, while sub-filter headers go through
        // AppUtils.translate.
        headerText.setText(R.string.FilterBy);
        AppUtils.hideKeyboard(headerText);
        if (doneButton.getVisibility() == View.VISIBLE)
        {
            doneButton.clearAnimation();
            doneButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void dismissPopup() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception from clearing listeners or views is caught and dropped; a root view that
        // is not a RelativeLayout fails the cast and lands in the same catch.
        try {
            clearListeners();
            ((RelativeLayout) rootView).removeAllViews();
        } catch (Exception e) {

        }
    }

    /**
     * Read after the popup closes to tell an Apply from a plain back.
     */
    public boolean isApplied() {
        return applied;
    }

    @Override
    public void notifyChildFragments() {

    }

    @Override
    public void onResult(Intent data) {
    }
}
