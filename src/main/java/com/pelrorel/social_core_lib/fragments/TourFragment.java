/*
 * Runs a six-page tour inside a popup. A pager without swipes shows one text page per position, a
 * footer row of polygon indicators marks the current page, and two background images cross-fade
 * through a view switcher. onCreateView loads bitmaps, binds and wires the views and builds the
 * indicators. It then defers attaching the adapter, so each page can receive joinNowButton's top
 * as its margin. currentPage is shared state: the page listener sets it, and both the background
 * swap and every click event read it.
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
import android.widget.ViewSwitcher;

import com.pelrorel.social_core_lib.ResideMenu.ResideMenu;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.activities.WelcomeActivity;
import com.pelrorel.social_core_lib.activities.WhiplrPlusYouActivity;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.NonSwipeableViewPage;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.ScaledBitmap;

import java.io.IOException;
import java.util.ArrayList;

public class TourFragment extends PopupFragment implements View.OnClickListener {

    /**
     * Both addStageIndicators and the adapter's getCount read this value, so indicator count and
     * page count agree only while it is left unchanged after onCreateView.
     */
    public int pageCount = 6;

    private View rootView;
    private NonSwipeableViewPage pager;
    private LinearLayout footerHexContainer;
    private RelativeLayout menuClickWrap;
    private TextView titleView;
    private TextView signUpButton;
    private TextView closeButton;
    private BaseActivity activity;
    private Bitmap polygonBitmap;
    private Bitmap polygonWhiteBitmap;
    private ViewSwitcher viewSwitcher;
    private ImageView bgView1;
    private ImageView bgView2;
    private PagerAdapter pagerAdapter;
    private TextView joinNowButton;

    private ArrayList<ImageView> stageViews = new ArrayList<>();
    private ResideMenu sideMenu;
    /**
     * Zero-based index of the selected page; analytics labels and background resource names add 1
     * to it.
     */
    private int currentPage = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) { // called after onCreate ends

        activity = (BaseActivity) getActivity();

        if (activity instanceof MainActivity) {
            sideMenu = ((MainActivity) activity).getResideMenu();
            AdManager.getInstance().hideBanner();
        }

        rootView = inflater.inflate(R.layout.fragment_whiplr_plus_you_c, null);

        // Without a user, only the bare layout is returned.
        if (ConfigManager.getInstance().getConfig().getModel() == null) {
            return rootView;
        }

        try {
            // Indicator bitmaps are scaled to one twenty-fifth of the screen width, so 1080 px
            // gives 43 px by integer division. If loading throws, the fields stay null and the
            // rest of the tour is still built.
            polygonBitmap = new ScaledBitmap(activity.getResources(), R.drawable.whiplr_plus_you_polygon_n, AppUtils.getScreenSize(activity).x / 25).getBitmap();
            polygonWhiteBitmap = new ScaledBitmap(activity.getResources(), R.drawable.whiplr_plus_you_polygon_w, AppUtils.getScreenSize(activity).x / 25).getBitmap();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Order matters here: listeners and styling need the bound views, and addStageIndicators
        // needs footerHexContainer.
        bindViews(rootView);
        setClickListeners();
        styleViews();
        addStageIndicators();

        pagerAdapter = new TourPagerAdapter(getChildFragmentManager());

        viewSwitcher.setInAnimation(activity, R.anim.alpha_anim_in);
        viewSwitcher.setOutAnimation(activity, R.anim.alpha_anim_out);

        // Backgrounds are looked up by name from the page number. Page 0 therefore loads drawable
        // whiplr_you_c_bg_1 into the first switcher child before any scroll happens.
        int bgId = activity.getResources().getIdentifier("whiplr_you_c_bg_" + (currentPage + 1), "drawable", activity.getPackageName());

        Bitmap bitmap;
        try {
            bitmap = new ScaledBitmap(activity.getResources(), bgId, AppUtils.getScreenSize(activity).x).getBitmap();
            bgView1.setImageBitmap(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Both offsets are zero only when the pager rests exactly on a page. Then every
                // indicator is reset to the plain polygon, and the one at position gets the white
                // polygon.
                if (positionOffsetPixels == 0 & positionOffset == 0) {
                    for (int i = 0; i < pageCount; i++) {
                        stageViews.get(i).setImageBitmap(polygonBitmap);
                    }

                    stageViews.get(position).setImageBitmap(polygonWhiteBitmap);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Stored for the idle handler below and for click tracking.
                currentPage = position;


                if (AppUtils.isAnonymousUser()) {
                    AppUtils.trackScreen(activity, "Take the tour anonymous " + (position + 1));
                } else {
                    AppUtils.trackScreen(activity, "Take the tour " + (position + 1));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The new background goes into whichever child is hidden, and that child is then
                // shown, so the switcher's fade animations run between the old and new image. An
                // idle state that ends on the same page loads and fades in the same image again.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int bgId = activity.getResources().getIdentifier("whiplr_you_c_bg_" + (currentPage + 1), "drawable", activity.getPackageName());

                    Bitmap bitmap;
                    try {
                        bitmap = new ScaledBitmap(activity.getResources(), bgId, AppUtils.getScreenSize(activity).x).getBitmap();
                        if (viewSwitcher.getDisplayedChild() == 0) {
                            bgView2.setImageBitmap(bitmap);
                            viewSwitcher.setDisplayedChild(1);
                        } else {
                            bgView1.setImageBitmap(bitmap);
                            viewSwitcher.setDisplayedChild(0);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        });


        // A null or anonymous user sees the header sign-up button unless the host is
        // WhiplrPlusYouActivity. For that host, the next block hides this button and the menu
        // trigger and shows close instead.
        if (GlobalData.getInstance().getMySelf() == null || GlobalData.getInstance().getMySelf().isAnonymous()) {
            if (!(activity instanceof WhiplrPlusYouActivity))
                signUpButton.setVisibility(View.VISIBLE);
        }

        if (activity instanceof WhiplrPlusYouActivity) {
            // Cancels any animation on the button before it is hidden.
            signUpButton.clearAnimation();
            signUpButton.setVisibility(View.GONE);

            menuClickWrap.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
        }
        // Page 1 is reported once here on creation; later pages are reported by onPageSelected.
        if (AppUtils.isAnonymousUser()) {
            AppUtils.trackScreen(activity, "Take the tour anonymous 1");
        } else {
            AppUtils.trackScreen(activity, "Take the tour 1");
        }

        // The adapter is attached in a posted runnable, after onCreateView has returned and the
        // view is attached. getItem's read of joinNowButton.getTop() therefore happens then, not
        // during inflation.
        joinNowButton.post(new Runnable() {

            @Override
            public void run() {
                pager.setAdapter(pagerAdapter);
            }
        });

        return rootView;
    }

    private void bindViews(View root) {

        pager = (NonSwipeableViewPage) root.findViewById(R.id.whiplrPlusYouPager);
        footerHexContainer = (LinearLayout) root.findViewById(R.id.footerHexContainer);
        titleView = (TextView) root.findViewById(R.id.title);
        viewSwitcher = (ViewSwitcher) root.findViewById(R.id.viewSwitcher);
        bgView1 = (ImageView) root.findViewById(R.id.view1);
        bgView2 = (ImageView) root.findViewById(R.id.view2);
        menuClickWrap = (RelativeLayout) root.findViewById(R.id.menuClickWrap);

        signUpButton = (TextView) root.findViewById(R.id.headerSignup);
        closeButton = (TextView) root.findViewById(R.id.headerClose);
        joinNowButton = (TextView) root.findViewById(R.id.joinNow);
    }

    private void setClickListeners() {

        menuClickWrap.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        joinNowButton.setOnClickListener(this);
    }

    private void styleViews() {

        AppUtils.enableTouchFade(signUpButton);
        AppUtils.enableTouchFade(menuClickWrap);
        AppUtils.enableTouchFade(closeButton);
        AppUtils.enableTouchFade(joinNowButton);
    }

    private void addStageIndicators() {
        for (int i = 0; i < pageCount; i++) {
            // Each indicator starts with the stage_off image at one twenty-fifth of the screen
            // width, with 3dp side margins. A load failure skips that indicator, which leaves the
            // list shorter than pageCount.
            ImageView imageView = new ImageView(activity);
            Bitmap bitmap;

            try {
                bitmap = new ScaledBitmap(activity.getResources(), R.drawable.stage_off, AppUtils.getScreenSize(activity).x / 25).getBitmap();
                imageView.setImageBitmap(bitmap);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(AppUtils.dpToPx(3, activity), 0, AppUtils.dpToPx(3, activity), 0);
                imageView.setLayoutParams(layoutParams);
                footerHexContainer.addView(imageView);

                stageViews.add(imageView);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean canOpen(Class activity) {
        return false;
    }

    @Override
    public void showPopup() {
        // Registers the whole tour root with the side menu's ignored views. sideMenu is assigned
        // only when the host is a MainActivity.
        sideMenu.addIgnoredView(rootView);
    }

    @Override
    public void dismissPopup() {

        // Recycles every indicator image through ImageUtils, then drops the list and empties the
        // root layout. After this call the tour's views cannot be reused.
        for (ImageView view : stageViews) {
            ImageUtils.recycleImage(view, activity);
        }

        stageViews.clear();
        stageViews = null;

        ((RelativeLayout) rootView).removeAllViews();
    }

    @Override
    public void onResult(Intent i) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Relies on sideMenu, which is set only for a MainActivity host. Under
        // WhiplrPlusYouActivity this trigger is hidden.
        if (id == R.id.menuClickWrap) {
            sideMenu.openMenu(0);

        } else if (id == R.id.headerSignup || id == R.id.joinNow) {

            // Header sign-up and join-now share one path. The event label carries the one-based
            // page number, so index 2 logs "tour signup button 3". A MainActivity host then opens
            // WelcomeActivity, WhiplrPlusYouActivity finishes with a sign-up request, and any
            // other host only logs the event.
            if (AppUtils.isAnonymousUser()) {
                AppUtils.trackEvent(activity, "anonymous tour signup button " + (currentPage + 1), "anonymous tour", null);
            } else {
                AppUtils.trackEvent(activity, "tour signup button " + (currentPage + 1), "regular tour", null);
            }

            if (activity instanceof MainActivity) {
                startActivity(new Intent(activity, WelcomeActivity.class));
            } else if (activity instanceof WhiplrPlusYouActivity) {
                ((WhiplrPlusYouActivity) activity).finishWithSignUpRequest();
            }

        } else if (id == R.id.headerClose) {

            if (AppUtils.isAnonymousUser()) {
                AppUtils.trackEvent(activity, "anonymous tour close button " + (currentPage + 1), "anonymous tour", null);
            } else {
                AppUtils.trackEvent(activity, "tour close button " + (currentPage + 1), "regular tour", null);
            }

            // Closing goes through the host's back handling, after the event is logged.
            activity.onBackPressed();
        }
    }

    /**
     * Creates a fresh TourTextFragment for each requested position. As a state adapter it may
     * destroy and recreate pages as the user moves, and each creation reads joinNowButton's
     * current top.
     */
    private class TourPagerAdapter extends FragmentStatePagerAdapter {

        public TourPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = new TourTextFragment();

            Bundle args = new Bundle();
            args.putInt("position", position);
            // This key must match the one TourTextFragment reads. The top is captured when the
            // page is created and is not updated afterwards.
            args.putInt("textMargingTop", joinNowButton.getTop());

            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }
}
