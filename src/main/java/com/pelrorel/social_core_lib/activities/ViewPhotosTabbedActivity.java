/*
 * Shows a user's photos in three swipeable tabs and hands the user back to the caller when closed.
 * onCreate reads a WPRFetisher from the "user" extra and sorts its files into profile, moments and
 * private lists, each kept in ascending getOrder order. setupTabs then adds three tabs and a
 * ViewPager whose TabPagerAdapter creates one fragment per position, with listeners keeping tab
 * and page in step. The lists and user are exposed through public getters. The back control and
 * the back key both end in finishWithResult, which returns the user with the code last set through
 * setResultCode.
 */
package com.pelrorel.social_core_lib.activities;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelrorel.social_core_lib.entities.FileModel;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.fragments.BaseFragment;
import com.pelrorel.social_core_lib.fragments.MomentsFragment2;
import com.pelrorel.social_core_lib.fragments.PrivatePhotosFragment;
import com.pelrorel.social_core_lib.fragments.ProfilePhotosFragment;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewPhotosTabbedActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout backClickWrap;
    private TabLayout tabLayout;
    /**
     * Filled once in onCreate through insertSorted, so each list stays ascending by getOrder;
     * callers reach them through the getters below.
     */
    ArrayList<FileModel> profilePhotos = new ArrayList<>();
    ArrayList<FileModel> momentsPhotos = new ArrayList<>();
    ArrayList<FileModel> privatePhotos = new ArrayList<>();

    /**
     * Maps an adapter position to the fragment getItem last created for it; a later getItem for
     * the same position overwrites the entry.
     */
    private HashMap<Integer, Fragment> fragments = new HashMap<>();
    private WPRFetisher user;
    /**
     * Stays RESULT_CANCELED unless setResultCode is called; finishWithResult reports whatever
     * value it holds at closing time.
     */
    private int resultCode = RESULT_CANCELED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_photos_tabbed);

        bindViews();
        setClickListeners();
        enableTouchFeedback();
        initOverlayViews();

        // Without a "user" extra, no tabs or pager adapter are set up, user stays null and the
        // returned intent carries a null "user".
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("user")) {
            user = getIntent().getExtras().getParcelable("user");

            // Filling sets of photos
            for (FileModel model : user.getFiles()) {
                // NONE goes to profile and PRIVATE to private; every other category, whatever its
                // value, lands in moments.
                if (model.getFileCategory() == AppTypes.GroupCategory.NONE) {
                    insertSorted(profilePhotos, model);
                } else if (model.getFileCategory() == AppTypes.GroupCategory.PRIVATE){
                    insertSorted(privatePhotos, model);
                } else {
                    insertSorted(momentsPhotos, model);
                }
            }
            setupTabs();

            // Deciding what tab should be shown
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                if (bundle.containsKey("toTab")) {
                    // The value must be a tab index from 0 to 2, since getTabAt's result is used
                    // without a check; selecting it fires the tab listener, which moves the pager.
                    int selectedTabNumber = bundle.getInt("toTab");
                    tabLayout.getTabAt(selectedTabNumber).select();
                }
            }
        }
    }



    private void bindViews() {
        backClickWrap = (RelativeLayout) findViewById(R.id.backClickWrap);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
    }

    private void setClickListeners() {
        backClickWrap.setOnClickListener(this);
    }

    private void enableTouchFeedback() {
        AppUtils.enableTouchFade(backClickWrap);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.backClickWrap) {
            finishWithResult();
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press closes the topmost overlay; only when none was dismissed does the
        // screen finish and return its result.
        if (!dismissTopOverlay(true)) {
            finishWithResult();
        }
    }


    /**
     * Inserts before the first element with a strictly greater order, so equal orders keep arrival
     * order. Example: orders [1,3,5] plus a new 3 stops at the 5 and gives [1,3,3,5]; a new 0 goes
     * to index 0. Each insert is a linear scan.
     */
    private void insertSorted(ArrayList<FileModel> array, FileModel newItem){

        for (int i = 0; i < array.size(); i++) {
            if (newItem.getOrder() < array.get(i).getOrder()) {
                array.add(i, newItem);
                return;
            }
        }

        // this will only happen when the newItem is alone or with higher order
        array.add(newItem);
    }

    private void setupTabs(){

        // The tab order here must match the adapter positions: 0 profile, 1 moments, 2 private.
        tabLayout.addTab(tabLayout.newTab().setText(AppUtils.translate(this, "profile_photos_tab")));
        tabLayout.addTab(tabLayout.newTab().setText(AppUtils.translate(this, "moments_photos_tab")));
        tabLayout.addTab(tabLayout.newTab().setText(AppUtils.translate(this, "private_photos_tab")));

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // The page count is read from the tab count, so it is 3 and stays tied to the tabs added
        // above.
        final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        pager.setAdapter(adapter);
        // The two listeners sync both ways: swiping updates the selected tab, and tapping a tab
        // moves the pager.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });
    }

    public void loadPhotos(String fileId) {
        openProfile(user, fileId);
    }

    public WPRFetisher getUserProfile() {
        return user;
    }

    public ArrayList<FileModel> getProfilePhotos() { return profilePhotos;}

    public ArrayList<FileModel> getMomentsPhotos() { return momentsPhotos;}

    public ArrayList<FileModel> getPrivatePhotos() { return privatePhotos;}

    public void setResultCode(int resultCode){
        this.resultCode = resultCode;
    }

    /**
     * The caller receives the current user under "user" together with resultCode.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("user", user);
        setResult(resultCode, intent);
        finish();
    }

    public class TabPagerAdapter extends FragmentStatePagerAdapter {
        int pageCount;
        public TabPagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            this.pageCount = pageCount;
        }

        @Override
        public Fragment getItem(int position) {

            BaseFragment fragment = null;
            // Only positions 0 to 2 create a fragment; any other position returns null, which
            // getCount's value of 3 keeps out of reach.
            switch (position) {

                case 0:
                    fragment = new ProfilePhotosFragment();
                    // FragmentStatePagerAdapter calls getItem again whenever it rebuilds a page,
                    // so the map then holds the newer instance.
                    fragments.put(position, fragment);
                    break;
                case 1:
                    fragment = new MomentsFragment2();
                    fragments.put(position, fragment);
                    break;
                case 2:
                    fragment = new PrivatePhotosFragment();
                    fragments.put(position, fragment);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }
}
