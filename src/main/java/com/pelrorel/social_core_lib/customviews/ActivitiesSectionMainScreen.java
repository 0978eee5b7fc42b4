/*
 * Builds a vertical list of TextView rows inside a ScrollView from the section registry and
 * rebuilds all the rows on every showCategory call. openSection holds the one expanded section:
 * tapping its row again collapses it, and tapping another row expands that section instead. Each
 * selected subsection starts an asynchronous activity search, whose results are inserted as
 * further-indented rows just below the subsection row, but only while that row is still in the
 * list. Scroll direction goes to an optional listener, and Back collapses the open section.
 */
package com.pelrorel.social_core_lib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pelrorel.resources.R;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.entities.ParamList;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.fragments.ActivityDetailsFragment;
import com.pelrorel.social_core_lib.interfaces.ScrollListener;
import com.pelrorel.social_core_lib.notifications.Notification;
import com.pelrorel.social_core_lib.useractivities.ActivitySection;
import com.pelrorel.social_core_lib.useractivities.ActivitySectionRegistry;
import com.pelrorel.social_core_lib.useractivities.ActivitySubsection;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Scrolling list of the activity sections with their counts; a tapped section opens its
 * subsections under it, and a tapped subsection is selected or unselected; a selected one lists its
 * activities (ACTIVITYSEARCH) under it, and a tapped activity opens its details.
 */
public class ActivitiesSectionMainScreen extends ScrollView {

    /**
     * Holds every row: sections at no indent, subsections indented 32dp, activities indented 64dp.
     */
    private final LinearLayout list;
    private ActivitySection openSection;
    private ScrollListener scrollListener;

    public ActivitiesSectionMainScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        addView(list);
    }

    public void setOnViewScrolledListener(ScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only vertical movement is reported: t larger than before means the content moved down, t
        // smaller means it moved up, and an equal t reports nothing.
        if (scrollListener != null && t > oldt) scrollListener.onScrollDown();
        else if (scrollListener != null && t < oldt) scrollListener.onScrollUp();
    }

    /**
     * Lists the sections, with the subsections of section (none when null) under it, and brings
     * this screen forward in switcher when given.
     */
    public void showCategory(ActivitySection section, ViewSwitcher switcher) {
        openSection = section;
        // Clearing every row first discards activity rows from earlier searches; a search still
        // running finds its subsection row detached and adds nothing.
        list.removeAllViews();
        for (final ActivitySection s : ActivitySectionRegistry.getInstance().getSections()) {
            addRow(s.getTitle() + " (" + s.getCount() + ")", 0, s == section, -1).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Compares with openSection when the tap happens, so tapping the open section
                    // closes it and tapping any other section opens that one.
                    showCategory(s == openSection ? null : s, null);
                }
            });
            // Identity check: only the section passed in lists its subsections.
            if (s != section) continue;
            for (final ActivitySubsection sub : s.getSubsections()) {
                addRow(sub.getTitle() + " (" + sub.getCount() + ")", 32, sub.isSelected(), -1).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the row in place instead of rebuilding; deselecting rebuilds the
                        // section so that subsection's activity rows disappear.
                        sub.setSelected(!sub.isSelected());
                        v.setSelected(sub.isSelected());
                        v.setAlpha(sub.isSelected() ? 1f : 0.7f);
                        if (sub.isSelected()) showActivities(sub, v);
                        else reloadSection();
                    }
                });
                // After a rebuild, each subsection that is still selected searches again; the row
                // just added is the last child, so it is passed as the anchor.
                if (sub.isSelected()) showActivities(sub, list.getChildAt(list.getChildCount() - 1));
            }
        }
        View child = this;
        // Walks up from this view until the parent is the switcher; if the switcher is not an
        // ancestor, the walk stops at the top and nothing is switched.
        while (switcher != null && child.getParent() instanceof View && child.getParent() != switcher)
            child = (View) child.getParent();
        if (switcher != null && child.getParent() == switcher) switcher.setDisplayedChild(switcher.indexOfChild(child));
    }

    private void showActivities(ActivitySubsection sub, final View subRow) {
        // Copies the global filter map, so adding subcatid here leaves the shared map unchanged.
        HashMap<String, ParamList> filters = new HashMap<String, ParamList>(GlobalData.getGlobal().getEntityMap());
        ParamList subcat = new ParamList("subcatid");
        subcat.addIntValue(sub.getCatId());
        filters.put("subcatid", subcat);
        ApiClient.getInstance().findActivities(getContext(), GlobalData.getInstance().getLocation(), 1, 50, filters, null, false, new ApiClient.ArrayResultCallback() {
            @Override
            public void onSuccess(JSONArray users) {
                // Result i is inserted at the subsection row's index plus 1 plus i, so results
                // keep their order directly under it: with the row at index 3, results go to 4, 5,
                // 6. The loop stops once that row has left the list.
                for (int i = 0; users != null && i < users.length() && subRow.getParent() == list; i++) {
                    try {
                        final WPRFetisher owner = new WPRFetisher(users.getJSONObject(i));
                        TextView row = addRow(owner.getUsername() + ": " + owner.getSearchedActivity().getText(), 64, false, list.indexOfChild(subRow) + 1 + i);
                        row.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                android.os.Bundle args = new android.os.Bundle();
                                // The parsed owner is passed to the details fragment as the "user"
                                // argument, and MainActivity shows the fragment with a slide-in
                                // from the bottom.
                                args.putParcelable("user", owner);
                                ActivityDetailsFragment details = new ActivityDetailsFragment();
                                details.setArguments(args);
                                ((MainActivity) getContext()).addFragment(details, R.anim.slide_in_from_bottom);
                            }
                        });
                    } catch (JSONException e) {
                        // A malformed entry is logged and gets no row.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(int code) {
            }
        });
    }

    private TextView addRow(String text, int indentDp, boolean selected, int index) {
        TextView row = new TextView(getContext());
        // Uses 12dp of padding on each side plus the indent on the left, converted by the screen
        // density: at density 2, a subsection row gets 24px plus 64px, so 88px on the left. An
        // index of -1 appends the row.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        row.setPadding(pad + (int) (indentDp * getResources().getDisplayMetrics().density), pad, pad, pad);
        row.setText(text);
        row.setSelected(selected);
        // Section rows are always fully opaque; unselected indented rows are dimmed to 0.7.
        row.setAlpha(selected || indentDp == 0 ? 1f : 0.7f);
        list.addView(row, index);
        return row;
    }

    /**
     * Closes the activity details opened from this screen, or first the page opened over them (the
     * details' own Back decides); false when no details are open.
     */
    public boolean closeDetails() {
        return ((MainActivity) getContext()).removeFragment(ActivityDetailsFragment.class, R.anim.slide_out_to_bottom);
    }

    /**
     * Closes an open section; false when none was open.
     */
    public boolean handleBack() {
        if (openSection == null) return false;
        resetCategory();
        return true;
    }

    public void resetCategory() {
        showCategory(null, null);
    }

    public void reloadSection() {
        showCategory(openSection, null);
    }

    public void reloadIfStale() {
        // Rebuilds whenever the row count differs from the section count: 5 sections with none
        // open give 5 rows and no rebuild, but any open section that has subsections makes the
        // counts differ, so every call rebuilds.
        if (list.getChildCount() != ActivitySectionRegistry.getInstance().getSections().size()) reloadSection();
    }

    public void onNotification(Notification notification) {
        // Any notification rebuilds the current view, whatever its contents.
        reloadSection();
    }
}
