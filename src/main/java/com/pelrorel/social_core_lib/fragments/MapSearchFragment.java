/*
 * Lets the user pick a place in two ways: typing a query that is geocoded into a list of up to
 * five addresses, or panning a Google map whose centre is reverse-geocoded into an address line.
 * The map wrapper and the results list take turns on screen, switched by showMapView and
 * showSearchResults. The chosen place is held in selectedLocation, fullAddress and selectedCity. A
 * floating explore-here view, pinned to the camera target, reports it to the MapSearchListener as
 * a city when selectedCity is set and as an address otherwise. suppressTextWatcher lets the code
 * write into the search box without starting a search.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.adapters.AddressListAdapter;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.AutoResizeEditText;
import com.pelrorel.social_core_lib.customviews.TouchableMapFragment;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GPS;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MapSearchFragment extends BaseFragment {

    private RelativeLayout rootView;
    private BaseActivity activity;
    private LinearLayout mapWrapper;
    private RelativeLayout mapClearWrapper;
    private TextView mapClearButton;
    private RelativeLayout placesSearchWrapper;
    private ImageView searchIcon;
    private ImageView clearIcon;
    private AutoResizeEditText searchEditText;
    private ListView resultsList;
    private LinearLayout recommendedCitiesWrapper;
    private TextView placesClearButton;
    private GoogleMap map;
    private GoogleMap.OnCameraChangeListener cameraChangeListener;
    private MapSearchListener listener;
    /**
     * Non-null only after searchCity; cleared when a list row is picked or the user drags the map,
     * so the choice is then reported as an address.
     */
    private String selectedCity = null;
    /**
     * Label reported with onAddressSelected. Rebuilt by reverseGeocode, set from a picked row, and
     * nulled by searchCity.
     */
    String fullAddress = null;
    GPS selectedLocation = null;
    private boolean searchActive = false;
    /**
     * Starts true so the first setText in onCreateView does not search. Code sets it before each
     * programmatic setText, and the watcher swallows exactly one change and then clears it.
     */
    private boolean suppressTextWatcher = true;
    ArrayList<Address> addresses = new ArrayList<>();
    private ArrayList<String> cities = new ArrayList<>();
    RelativeLayout exploreHereView;
    private boolean initialLoad = true;
    /**
     * Each keystroke gets a new single-thread executor, and the previous one is shut down. Only
     * the last pending search survives, which debounces typing.
     */
    private ScheduledExecutorService searchExecutor;
    /**
     * Set only by a touch on the map. updateExploreHerePosition consumes it, so reverse geocoding
     * follows user pans and not code-driven camera moves.
     */
    private boolean cameraMoved = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_map_search, null);
        activity = (BaseActivity) getActivity();
        findViews();
        styleButtons();

        if(getArguments() != null) {

            // Filter mode also makes reverseGeocode include the first address line; without it the
            // explanation text is hidden.
            if(getArguments().containsKey("fromFilter")) {
                setupFilterMode();
            } else {
                rootView.findViewById(R.id.explanationText).setVisibility(View.GONE);
            }

            // The preset location arrives as a LatLng and is stored as a GPS. Whether it is
            // present decides how the map is first centred below.
            if(getArguments().containsKey("location")) {
                LatLng location = getArguments().getParcelable("location");
                selectedLocation = new GPS(location.latitude, location.longitude);
            }

            if(getArguments().containsKey("fullAddressStr")) {
                fullAddress = getArguments().getString("fullAddressStr");
            }

        }

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // consume all the events so the views below don't get them

                return true;
            }
        });

        setListeners();

        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                searchEditText.setText("");

            }
        });

        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Each result row carries its Address in a view tag and its label in the name
                // TextView.
                Address loc = (Address) view.getTag(R.string.tag_map_address);
                String title = ((TextView)view.findViewById(R.id.name)).getText().toString();

                // Picking a row ends search mode. The suppression keeps setText(title) from
                // starting a new search, and clearing selectedCity makes explore-here report an
                // address.
                searchActive = false;
                suppressTextWatcher = true;

                // set selected value for future reference
                selectedCity = null;
                fullAddress = title;
                selectedLocation = new GPS(loc.getLatitude(), loc.getLongitude());
                showMapView(true, false);
                searchEditText.setText(title);
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 14f));
                AppUtils.hideKeyboard(searchEditText);

            }
        });

        addSearchWatcher();
        // The clear wrapper is hidden here and shown again below only in the listed cases;
        // showMapView also hides it.
        resultsList.setSelection(0);
        mapClearWrapper.setVisibility(View.GONE);

        // With no preset location, centerMap uses the device's global location and
        // reverse-geocodes it. The clear button is shown only with no arguments, or when opened
        // from a new activity or from profile editing.
        if(selectedLocation == null) {

            searchEditText.setText("");
            recommendedCitiesWrapper.setVisibility(View.VISIBLE);
            showMapView(true, true);

            if(getArguments() == null || getArguments().containsKey("fromNewActivity") || getArguments().containsKey("fromEditProfile"))
                mapClearWrapper.setVisibility(View.VISIBLE);

        } else {
            showMapView(true, true);
            mapClearWrapper.setVisibility(View.VISIBLE);
        }


        // Every flavor except WHIPLR gets the shared button text colour on both clear buttons.
        if (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR) {
            mapClearButton.setTextColor(ContextCompat.getColor(activity, R.color.button_text_color));
            placesClearButton.setTextColor(ContextCompat.getColor(activity, R.color.button_text_color));
        }

        // Both clear buttons only forward to the listener; this fragment keeps its own state.
        placesClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(listener != null)
                    listener.onClearRequested();

            }
        });

        mapClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(listener != null)
                    listener.onClearRequested();

            }
        });

        // Runs last, so a selectedCity argument overrides any preset location or address:
        // searchCity nulls both and geocodes the city name instead.
        if(getArguments() != null && getArguments().containsKey("selectedCity")) {
            selectedCity = getArguments().getString("selectedCity");
            searchCity(selectedCity);
        }

        return rootView;

    }

    public void setListener(MapSearchListener listener) {
        this.listener = listener;
    }

    private void findViews() {

        mapWrapper = (LinearLayout) rootView.findViewById(R.id.mapWrapper);
        mapClearWrapper = (RelativeLayout) rootView.findViewById(R.id.mapClearWrapp);
        mapClearButton = (TextView) rootView.findViewById(R.id.mapClear);
        placesSearchWrapper = (RelativeLayout) rootView.findViewById(R.id.placesSearchWrap);
        searchIcon = (ImageView) rootView.findViewById(R.id.searchIcon);
        searchEditText = (AutoResizeEditText) rootView.findViewById(R.id.placesSearch);
        resultsList = (ListView) rootView.findViewById(R.id.placesListView);
        recommendedCitiesWrapper = (LinearLayout) rootView.findViewById(R.id.recommendedCitiesWrap);
        placesClearButton = (TextView) rootView.findViewById(R.id.placesClear);
        clearIcon = (ImageView) rootView.findViewById(R.id.icon_x);

    }

    private void styleButtons() {

        AppUtils.enableTouchFade(placesClearButton);
        AppUtils.enableTouchFade(mapClearButton);
        AppUtils.enableTouchFade(clearIcon);

    }


    /**
     * Switches to the map. Passing true for initMap also creates or recentres the map, and
     * moveCamera is passed on as centerMap's first-load flag. The recommended cities are hidden
     * while the keyboard is open.
     */
    private void showMapView(boolean initMap, boolean moveCamera) {

        if(keyboardOpen)
            recommendedCitiesWrapper.setVisibility(View.GONE);

        if(initMap) {
            initMap(moveCamera);
        }

        mapWrapper.setVisibility(View.VISIBLE);
        resultsList.setVisibility(View.GONE);
        mapClearWrapper.setVisibility(View.GONE);

        if(exploreHereView != null)
            exploreHereView.setVisibility(View.VISIBLE);

    }

    /**
     * Creates the map at most once per fragment, since later calls find map set and only recentre.
     * Until getMapAsync delivers the map, map stays null.
     */
    private void initMap(final boolean fillSelected) {

        if(map == null) {

            // Assigned through a class-level field, so it replaces any listener set by another
            // instance.
            TouchableMapFragment.touchListener = new TouchableMapFragment.OnMapTouchListener() {
                @Override
                public void onMapTouched() {
                    cameraMoved = true;
                }
            };

            // setup map
            final TouchableMapFragment mapFragment = new TouchableMapFragment();
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.mapWrapper, mapFragment);
            fragmentTransaction.commitAllowingStateLoss();

            // getMapAsync is called from a posted runnable, after the asynchronously committed
            // transaction has had a chance to attach the map fragment.
            mapWrapper.post(new Runnable() {
                @Override
                public void run() {

                    mapFragment.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {

                            map = googleMap;
                            if(map != null && map.getUiSettings() != null) {

                                map.getUiSettings().setZoomControlsEnabled(false);

                                // centerMap also runs on denial, so the map is centred whether or
                                // not the location layer can be turned on.
                                activity.requestPermissionsWithRationale(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, null, new BaseActivity.PermissionCallback() {
                                    @Override
                                    public void onGranted() {
                                        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
                                            map.setMyLocationEnabled(true);
                                            centerMap(fillSelected);
                                        }
                                    }

                                    @Override
                                    public void onDenied() {
                                        centerMap(fillSelected);
                                    }
                                });


                            }

                        }
                    });
                }
            });

        } else {

            centerMap(fillSelected);

        }

    }

    /**
     * The initialLoad parameter hides the field of the same name. When it is true and a selection
     * exists, the stored address is written into the search box without starting a search.
     */
    private void centerMap(boolean initialLoad) {

        LatLng location = null;
        if(selectedLocation == null) {
            location = new LatLng(GlobalData.getGlobal().getLocation().getLatitude(), GlobalData.getGlobal().getLocation().getLongitude());
            reverseGeocode(location);
        } else {
            // Passes false for initMap, so this call cannot loop back into centerMap.
            showMapView(false, false);
            mapClearWrapper.setVisibility(View.VISIBLE);
            if(initialLoad) {

                if(fullAddress != null && !fullAddress.isEmpty()) {
                    suppressTextWatcher = true;
                    searchEditText.setText(fullAddress);
                }
            }

            location = new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude());
        }

        moveCamera(location);

    }

    /**
     * A target of exactly 0,0 is treated as no location: the camera is not moved and no camera
     * listener is registered.
     */
    private void moveCamera(LatLng location) {

        if (location.latitude != 0 || location.longitude != 0) {

            map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 14f));

            // The camera listener is registered only once; later calls only animate.
            if(cameraChangeListener == null) {

                cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {

                        // The explore-here view is taken from the layout if present; otherwise the
                        // template is inflated and added to the root once.
                        if(exploreHereView == null)
                            exploreHereView = (RelativeLayout) rootView.findViewById(R.id.explore_here_root);

                        if(exploreHereView == null) {

                            exploreHereView = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.explore_here_template, null);
                            rootView.addView(exploreHereView);
                            AppUtils.enableTouchFade(exploreHereView);

                            exploreHereView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // A city takes precedence over an address. If neither is set,
                                    // the tap does nothing.
                                    if(selectedCity != null) {
                                        AppUtils.hideKeyboard(exploreHereView);
                                        if(listener != null)
                                            listener.onCitySelected(selectedLocation, selectedCity);
                                    } else if(fullAddress != null) {
                                        AppUtils.hideKeyboard(exploreHereView);
                                        if(listener != null)
                                            listener.onAddressSelected(selectedLocation, fullAddress);
                                    }

                                }
                            });

                        }

                        updateExploreHerePosition();

                    }
                };

                map.setOnCameraChangeListener(cameraChangeListener);

            }

        }

    }

    /**
     * Posted so the view has been measured. For example, with the target at screen point 540,800
     * and a 200×60 view, the margins become left 440 and top 740, which puts the view's bottom
     * centre on the target.
     */
    private void updateExploreHerePosition() {

        if(exploreHereView != null) {

            exploreHereView.post(new Runnable() {
                @Override
                public void run() {

                    Projection projection =  map.getProjection();
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) exploreHereView.getLayoutParams();
                    if(params == null) {
                        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        exploreHereView.setLayoutParams(params);
                    }

                    // pin the view's bottom center to the map's camera target
                    Point point = projection.toScreenLocation(map.getCameraPosition().target);
                    int left = point.x - AppUtils.getViewWidth(exploreHereView)/2;
                    int top = point.y - AppUtils.getViewHeight(exploreHereView);
                    boolean update = false;
                    if(left != params.leftMargin) {
                        update = true;
                        params.leftMargin = left;
                    }

                    if(top != params.topMargin) {
                        update = true;
                        params.topMargin = top;
                    }

                    // Requests a layout only when a margin actually changed.
                    if(update) exploreHereView.requestLayout();

                    // After a user pan the city choice is dropped, and the new centre is
                    // reverse-geocoded into the search box.
                    if(cameraMoved) {
                        cameraMoved = false;
                        selectedCity = null;
                        reverseGeocode(map.getCameraPosition().target);
                    }

                }
            });

        }

    }

    /**
     * The Geocoder call runs on a background thread and asks for one result; an IOException yields
     * null. onPostExecute always sets selectedLocation to the position, even if no address was
     * found.
     */
    private void reverseGeocode(final LatLng position) {

        AsyncTask<Void, Void, List<Address>> task = new AsyncTask<Void, Void, List<Address>>() {
            @Override
            protected List<Address> doInBackground(Void... params) {

                Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
                List<Address> addresses = null;

                try {
                    addresses = geocoder.getFromLocation(position.latitude, position.longitude, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return addresses;
            }

            @Override
            protected void onPostExecute(List<Address> addresses) {
                super.onPostExecute(addresses);

                suppressTextWatcher = true;
                // Rebuilt from scratch on each call; with no result the search box is emptied.
                fullAddress = "";
                if (addresses != null && !addresses.isEmpty()) {

                    String addressLine01 = addresses.get(0).getAddressLine(0);
                    String addressLine02 = addresses.get(0).getAddressLine(1);
                    String addressLine03 = addresses.get(0).getAddressLine(2);
                    String addressLine04 = addresses.get(0).getAddressLine(3);

                    // A fourth line replaces the third. For example, lines A, B, C, D give "B, D"
                    // outside filter mode and "A, B, D" in it; lines whose text is "null" are
                    // skipped.
                    if (addressLine04 != null)
                        addressLine03 = addresses.get(0).getAddressLine(3);

                    if(getArguments() != null && getArguments().containsKey("fromFilter")) {
                        if (addressLine01 != null && !addressLine01.trim().equals("null"))
                            fullAddress += addressLine01;
                    }

                    if (addressLine02 != null && !addressLine02.trim().equals("null")) {
                        if(!fullAddress.isEmpty())
                            fullAddress += ", ";

                        fullAddress += addressLine02;
                    }

                    if (addressLine03 != null && !addressLine03.trim().equals("null")) {
                        if(!fullAddress.isEmpty())
                            fullAddress += ", ";

                        fullAddress += addressLine03;
                    }



                }

                // suppressTextWatcher was set above, so writing the address does not start a
                // search.
                searchEditText.setText(fullAddress);
                selectedLocation = new GPS(position.latitude, position.longitude);

            }
        };

        task.execute();

    }

    private void setupFilterMode() {

    }

    /**
     * Runs on the calling thread. showMapView recentres only if the map already exists.
     * fullAddress and selectedLocation are nulled, so only the city geocode below can set a
     * location.
     */
    private void searchCity(String city) {

        searchActive = false;
        suppressTextWatcher = true;
        showMapView(map != null, false);

        selectedCity = city;
        fullAddress = null;
        selectedLocation = null;

        moveToCity(selectedCity);
        searchEditText.setText(selectedCity);
        AppUtils.hideKeyboard(searchEditText);

    }

    private void moveToCity(String city) {

        // The city lookup runs synchronously and takes only the first match.
        Geocoder geocoder = new Geocoder(activity);
        try {
            List<Address> searchResultAddresses = geocoder.getFromLocationName(city, 1);
            if (searchResultAddresses != null) {
                // An empty result list throws on get(0), and the catch ignores it, leaving
                // selectedLocation null.
                Address cityAddress = searchResultAddresses.get(0);
                LatLng target = new LatLng(cityAddress.getLatitude(),cityAddress.getLongitude());

                selectedLocation = new GPS(cityAddress.getLatitude(), cityAddress.getLongitude());
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 14f));

            }
        } catch (Exception e) {

        }

    }

    /**
     * Returns up to five matches. A null result or a failure shows an empty adapter, so stale
     * results are cleared.
     */
    private void searchPlaces(final String query) {

        AsyncTask<String, Void, ArrayList<Address>> task = new AsyncTask<String, Void, ArrayList<Address>>() {
            @Override
            protected ArrayList<Address> doInBackground(String... params) {

                Geocoder geocoder = new Geocoder(activity);
                try {
                    List<Address> searchResultAddresses = geocoder.getFromLocationName(query, 5);
                    if (searchResultAddresses != null) {
                        return new ArrayList<>(searchResultAddresses);
                    }
                } catch (Exception e) {
                }

                return null;
            }

            @Override
            protected void onPostExecute(ArrayList<Address> results) {
                super.onPostExecute(results);

                try {
                    if(results != null) {
                        resultsList.setAdapter(new AddressListAdapter(results, activity.getLayoutInflater()));
                    } else {
                        resultsList.setAdapter(new AddressListAdapter(new ArrayList<Address>(), activity.getLayoutInflater()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        task.execute();
    }


    /**
     * A typed change cancels any pending search. Non-empty text switches to the results list; at
     * three or more characters a search is scheduled one second later. Empty text clears the list
     * and returns to the map.
     */
    private void addSearchWatcher() {

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {

                // a programmatic text change skips one search
                if(!suppressTextWatcher) {

                    if(searchExecutor != null && !searchExecutor.isShutdown())
                        searchExecutor.shutdownNow();

                    try {

                        if(!searchEditText.getText().toString().isEmpty()) {
                            if(mapWrapper.getVisibility() == View.VISIBLE) {
                                showSearchResults();
                            }

                            searchActive = true;
                            // For example, "Pa" only shows the list, while "Par" schedules a
                            // search; typing "Pari" within the second cancels it and schedules a
                            // new one.
                            if(searchEditText.getText().toString().length() >= 3) {
                                searchExecutor = Executors.newSingleThreadScheduledExecutor();
                                searchExecutor.schedule(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The search is posted to the UI thread, and the text is
                                        // read then rather than when it was typed.
                                        searchEditText.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                searchPlaces(searchEditText.getText().toString());
                                            }
                                        });
                                    }
                                }, 1, TimeUnit.SECONDS);
                            }

                        } else {
                            resultsList.setAdapter(new AddressListAdapter(new ArrayList<Address>(), activity.getLayoutInflater()));
                            searchActive = false;
                            showMapView(true, false);
                        }

                    } catch (Exception e) {
                    }

                } else {
                    // Swallows the single change made by code and re-arms the watcher for user
                    // typing.
                    suppressTextWatcher = false;
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void showSearchResults() {

        mapWrapper.setVisibility(View.GONE);
        resultsList.setVisibility(View.VISIBLE);

        if(exploreHereView != null)
            exploreHereView.setVisibility(View.GONE);

    }


    private void setListeners() {

        // When the keyboard opens outside search mode, the map is shown (recentring it). When it
        // closes, the list view brings back the recommended cities, and the map view restores the
        // clear button and re-pins explore-here to the resized map.
        observeKeyboard(new KeyboardStateListener() {
            @Override
            public void onKeyboardStateChanged(boolean open) {

                if(open) {
                    if(!searchActive) {
                        showMapView(true, false);
                    } else {
                        recommendedCitiesWrapper.setVisibility(View.GONE);
                    }
                } else {
                    if(mapWrapper.getVisibility() != View.VISIBLE) {
                        recommendedCitiesWrapper.setVisibility(View.VISIBLE);
                    } else {
                        mapClearWrapper.setVisibility(View.VISIBLE);
                        updateExploreHerePosition();
                    }
                }

            }
        });

        // The clear icon replaces the search icon only while the box has focus.
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    clearIcon.setVisibility(View.VISIBLE);
                    searchIcon.setVisibility(View.GONE);
                } else {
                    clearIcon.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels any search still pending, so no geocode is started after destruction.
        if(searchExecutor != null)
            searchExecutor.shutdownNow();

        clearListeners();

    }

    /**
     * An explore-here tap ends in exactly one of the two selection callbacks; both clear buttons
     * call onClearRequested.
     */
    public interface MapSearchListener {
        public void onAddressSelected(GPS location, String label);

        public void onCitySelected(GPS location, String city);

        public void onClearRequested();
    }

}
