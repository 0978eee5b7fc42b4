package com.pelrorel.social_core_lib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pelrorel.social_core_lib.interfaces.ScrollListener;
import com.pelrorel.social_core_lib.notifications.Notification;
import com.pelrorel.social_core_lib.useractivities.ActivitySection;
import com.pelrorel.social_core_lib.useractivities.ActivitySectionRegistry;
import com.pelrorel.social_core_lib.useractivities.ActivitySubsection;

/**
 * Scrolling list of the activity sections with their counts; a tapped section opens its
 * subsections under it, and a tapped subsection is selected or unselected.
 */
public class ActivitiesSectionMainScreen extends ScrollView {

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
        if (scrollListener != null && t > oldt) scrollListener.onScrollDown();
        else if (scrollListener != null && t < oldt) scrollListener.onScrollUp();
    }

    /**
     * Lists the sections, with the subsections of section (none when null) under it, and brings
     * this screen forward in switcher when given.
     */
    public void showCategory(ActivitySection section, ViewSwitcher switcher) {
        openSection = section;
        list.removeAllViews();
        for (final ActivitySection s : ActivitySectionRegistry.getInstance().getSections()) {
            addRow(s.getTitle(), s.getCount(), 0, s == section).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCategory(s == openSection ? null : s, null);
                }
            });
            if (s != section) continue;
            for (final ActivitySubsection sub : s.getSubsections()) {
                addRow(sub.getTitle(), sub.getCount(), 32, sub.isSelected()).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sub.setSelected(!sub.isSelected());
                        v.setSelected(sub.isSelected());
                        v.setAlpha(sub.isSelected() ? 1f : 0.7f);
                    }
                });
            }
        }
        View child = this;
        while (switcher != null && child.getParent() instanceof View && child.getParent() != switcher)
            child = (View) child.getParent();
        if (switcher != null && child.getParent() == switcher) switcher.setDisplayedChild(switcher.indexOfChild(child));
    }

    private TextView addRow(String title, int count, int indentDp, boolean selected) {
        TextView row = new TextView(getContext());
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        row.setPadding(pad + (int) (indentDp * getResources().getDisplayMetrics().density), pad, pad, pad);
        row.setText(title + " (" + count + ")");
        row.setSelected(selected);
        row.setAlpha(selected || indentDp == 0 ? 1f : 0.7f);
        list.addView(row);
        return row;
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
        if (list.getChildCount() != ActivitySectionRegistry.getInstance().getSections().size()) reloadSection();
    }

    public void onNotification(Notification notification) {
        reloadSection();
    }
}
