/*
 * Runs a multi-page account-deletion flow as a popup: a pager of DeleteAccountPageFragment pages,
 * one per stage, over a footer row of polygon markers that highlights the page the pager has
 * settled on. onCreateView first sets the static stageCount and lastPageIndex, which the page
 * fragments read to choose their content. It then binds the views, builds the footer and attaches
 * the adapter. When the fragment's arguments carry a "position" key, the pager jumps to the last
 * page and a flag is raised that the adapter's next getItem call passes on as "straightToDelete".
 * The close button returns to a SettingsFragment.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.ResideMenu.ResideMenu;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.NonSwipeableViewPage;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.ScaledBitmap;

import java.io.IOException;
import java.util.ArrayList;

public class DeleteAccountFragment extends PopupFragment {

    /**
     * Static so the page fragments can read it. onCreateView raises it to 7 for any flavor other
     * than WHIPLR.
     */
    public static int stageCount = 6;
    /**
     * Index of the final page (stageCount - 1). DeleteAccountPageFragment compares its own
     * position with it to pick the last-page layout and step numbering.
     */
    public static int lastPageIndex;

    private MainActivity activity;
    View rootView;
    ResideMenu resideMenu;

    private NonSwipeableViewPage pager;
    private ArrayList<ImageView> stageViews = new ArrayList<ImageView>();
    private LinearLayout footerContainer;
    private PagerAdapter pagerAdapter;

    Bitmap normalPolygonBitmap;
    Bitmap whitePolygonBitmap;

    private TextView headerClose;
    private TextView headerDone;
    private TextView keyboardDone;

    /**
     * Cleared by the first getItem call after it is set, so only one page receives
     * "straightToDelete".
     */
    boolean pendingStraightToDelete = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (MainActivity) getActivity();
        resideMenu = activity.getResideMenu();

        // Example: a non-WHIPLR flavor gets 7 pages, so lastPageIndex becomes 6.
        if (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR) {
            stageCount = 7;
        }

        lastPageIndex = stageCount - 1;

        rootView = inflater.inflate(R.layout.fragment_delete_account, null);

        // Without a config model, the bare layout is returned: no views are bound and the pager
        // has no adapter.
        if (ConfigManager.getInstance().getConfig().getModel() == null) return rootView;

        try {
            // Markers are scaled to 1/25 of the screen width, so 1080 px gives 43 (integer
            // division). If decoding fails, the error is printed and the bitmap stays null.
            normalPolygonBitmap = new ScaledBitmap(activity.getResources(), R.drawable.whiplr_plus_you_polygon_n, AppUtils.getScreenSize(activity).x / 25).getBitmap();
            whitePolygonBitmap = new ScaledBitmap(activity.getResources(), R.drawable.whiplr_plus_you_polygon_w, AppUtils.getScreenSize(activity).x / 25).getBitmap();
        } catch (IOException e) {
            e.printStackTrace();
        }

        bindViews(rootView);

        setupCloseButton();

        addStageViews();

        headerDone.setText(AppUtils.translate(activity, "done_big3"));
        keyboardDone.setText(AppUtils.translate(activity, "done_big3"));

        pagerAdapter = new DeleteAccountPagerAdapter(getChildFragmentManager());

        pager.setAdapter(pagerAdapter);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Once the pager has settled on a page, mark that page in the footer
                if (positionOffsetPixels == 0 & positionOffset == 0) {

                    // Every marker is reset to the normal polygon before the settled page's marker
                    // turns white, so only one marker is ever highlighted.
                    for (int i = 0; i < stageCount; i++) {
                        stageViews.get(i).setImageBitmap(normalPolygonBitmap);
                    }
                    stageViews.get(position).setImageBitmap(whitePolygonBitmap);
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Only the presence of the key matters; its value is ignored and the pager always goes to
        // lastPageIndex.
        if (getArguments() != null && getArguments().containsKey("position")) {
            pager.setCurrentItem(lastPageIndex, true);
            pendingStraightToDelete = true;
        }

        return rootView;
    }

    /**
     * Builds each page on demand and hands it its index under "position". A page that is destroyed
     * and rebuilt later gets no "straightToDelete", because the flag is already cleared.
     */
    private class DeleteAccountPagerAdapter extends FragmentStatePagerAdapter {

        public DeleteAccountPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            final DeleteAccountPageFragment fragment = new DeleteAccountPageFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);

            if (pendingStraightToDelete) {
                bundle.putBoolean("straightToDelete", true);
                pendingStraightToDelete = false;
            }

            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public int getCount() {
            return stageCount;
        }
    }

    private void bindViews(View rootView) {
        pager = (NonSwipeableViewPage) rootView.findViewById(R.id.deleteAccountPager);
        footerContainer = (LinearLayout) rootView.findViewById(R.id.footerHexContainer);
        headerClose = (TextView) rootView.findViewById(R.id.deleteHeaderClose);
        headerDone = (TextView) rootView.findViewById(R.id.headerDone);
        keyboardDone = (TextView) rootView.findViewById(R.id.keyboardDone);
    }

    private void setupCloseButton() {
        AppUtils.enableTouchFade(headerClose);

        headerClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.handleFragmentExit(new SettingsFragment(), -1, null, false);
            }
        });
    }

    /**
     * Markers start as "stage_off" at 1/15 of the screen width with 5 dp side margins. If a marker
     * fails to decode, it is added neither to the footer nor to stageViews.
     */
    private void addStageViews() {

        stageViews.clear();
        for (int i = 0; i < stageCount; i++) {
            ImageView stageView = new ImageView(activity);

            try {
                stageView.setImageBitmap(new ScaledBitmap(activity.getResources(), R.drawable.stage_off, AppUtils.getScreenSize(activity).x / 15).getBitmap());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(AppUtils.dpToPx(5, activity), 0, AppUtils.dpToPx(5, activity), 0);
                stageView.setLayoutParams(params);
                footerContainer.addView(stageView);
                stageViews.add(stageView);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResult(Intent data) {

    }

    @Override
    public void showPopup() {
        // Registers the whole popup with the reside menu as an ignored view while it is shown.
        resideMenu.addIgnoredView(rootView);
    }

    @Override
    public void dismissPopup() {
    }

    @Override
    public boolean canOpen(Class fragmentClass) {
        // Returns false for any fragment class.
        return false;
    }

    @Override
    public void notifyChildFragments() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            for (ImageView iv : stageViews) {
                // Exceptions during this cleanup are swallowed, so super.onDestroy, which has
                // already run, is never affected.
                ImageUtils.releaseImage(iv, activity);
            }
            ((RelativeLayout) rootView).removeAllViews();
        } catch (Exception e) {
        }
    }
}
