/*
 * Loads per-category activity counts for the current filters and shows them on a section screen.
 * onCreateView inflates the layout, binds the views and copies the global entity map into
 * filterParams. It then requests the counts. On success the counts are written into the sections
 * and subsections held by the shared ActivitySectionRegistry, matched by category id, and only
 * then is the section screen told to show its category. The public methods forward refresh, reload
 * and notification calls to the section screen once it is bound.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.customviews.ActivitiesSectionMainScreen;
import com.pelrorel.social_core_lib.interfaces.ScrollListener;
import com.pelrorel.social_core_lib.entities.ParamList;
import com.pelrorel.social_core_lib.notifications.Notification;
import com.pelrorel.social_core_lib.useractivities.ActivitySectionRegistry;
import com.pelrorel.social_core_lib.useractivities.ActivitySection;
import com.pelrorel.social_core_lib.useractivities.ActivitySubsection;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitiesFragment extends BaseFragment {

	private ViewSwitcher viewSwitcher;
	private MainActivity mainActivity;
	ActivitiesSectionMainScreen sectionScreen;

	private View rootView;
	int selectedIndex = -1;
	/**
	 * Filled from the global entity map each time the view is created, so entries with the same
	 * key are overwritten rather than duplicated.
	 */
	HashMap<String, ParamList> filterParams = new HashMap<String, ParamList>();
	/**
	 * May be set before the view exists, so it is kept here and handed to the section screen in
	 * bindViews.
	 */
	ScrollListener scrollListener;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainActivity = (MainActivity) getActivity();

		rootView = inflater.inflate(R.layout.fragment_activities_main, container, false);

		bindViews();

		filterParams.putAll(GlobalData.getGlobal().getEntityMap());

		loadActivities(inflater, filterParams);

		return rootView;
	}




    /**
     * The section screen is shown only in the success callback, after both count arrays have been
     * applied to the registry, so it never renders with stale counts from this request. A failure
     * only shows the host's network error popup.
     */
    private void loadActivities(final LayoutInflater inflater, HashMap<String, ParamList> filterParams) {
        ApiClient.buildUserIdentity().loadActivityCounts(mainActivity, filterParams, new ApiClient.CountsListener() {

            @Override
            public void onError(int requestId) {
                mainActivity.showNetworkErrorPopup();
            }

            @Override
            public void onResult(JSONArray superCountArray, JSONArray catCountArray) {
                applySectionCounts(superCountArray);
                applySubsectionCounts(catCountArray);

                sectionScreen.showCategory(null, viewSwitcher);
            }
        });
    }

    /**
     * Each entry carries "catid" and "count". The count goes to the first registry section with
     * that category id, and entries with no matching section are ignored. A malformed entry is
     * logged and skipped without stopping the rest.
     */
    private void applySectionCounts(JSONArray sectionCounts) {
        for (int i = 0; i < sectionCounts.length(); i++) {
			try {
				JSONObject object = sectionCounts.getJSONObject(i);

                for (ActivitySection section : ActivitySectionRegistry.getInstance().getSections()) {
                    if(section.getCatId() == object.getInt("catid")) {
                        section.setCount(object.getInt("count"));
                        break;
                    }
                }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }

	private void applySubsectionCounts(JSONArray subsectionCounts) {
		for (int i = 0; i < subsectionCounts.length(); i++) {
			try {
				JSONObject object = subsectionCounts.getJSONObject(i);

				// The break leaves only the subsection loop, so a catid is still compared against
				// the subsections of every later section.
				for (ActivitySection section : ActivitySectionRegistry.getInstance().getSections()) {
					for (ActivitySubsection subsection : section.getSubsections()) {
						if (subsection.getCatId() == object.getInt("catid")) {
							subsection.setCount(object.getInt("count"));
							break;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void bindViews() {
		viewSwitcher = (ViewSwitcher) rootView
				.findViewById(R.id.viewSwitcher);
		sectionScreen = (ActivitiesSectionMainScreen) rootView.findViewById(R.id.activitieSectionMainScreen);
		// Applies a listener that was set before the view was created; it may still be null here.
		sectionScreen.setOnViewScrolledListener(scrollListener);
	}

	public void refreshSections() {
		if(sectionScreen != null) {
			sectionScreen.resetCategory();
		}
	}

	/**
	 * Stored in the field as well, so a call made before onCreateView still reaches the screen
	 * once bindViews runs.
	 */
	public void setScrollListener(ScrollListener scrollListener) {
		if(sectionScreen != null)  {
			sectionScreen.setOnViewScrolledListener(scrollListener);
		}
		this.scrollListener = scrollListener;
	}

	public void reloadSections() {
		if(sectionScreen != null) sectionScreen.reloadSection();

	}

	public void reloadSectionsIfStale() {
		if(sectionScreen != null) sectionScreen.reloadIfStale();
	}

	public void showNotification(Notification notification) {
		sectionScreen.onNotification(notification);
	}
}
