/*
 * Shows the help screen as a three-level browser: a list of FAQ sections, then the chosen
 * section's subsections, then a non-swipeable pager with one HTML page per subsection and a footer
 * row of page indicator images. The content comes from the global cache, or is fetched and then
 * cached, before setupSections wires the lists. Two ViewSwitchers record how deep the user is.
 * canOpen uses them to step back one level per back press, and first gives the visible page
 * fragment a chance to consume the press. The static pageCount is shared by the footer builder,
 * the page listener and the pager adapter, so it must be set before any of them runs.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pelrorel.social_core_lib.ResideMenu.ResideMenu;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.adapters.HelpCategoryAdapter;
import com.pelrorel.social_core_lib.adapters.HelpMenuAdapter;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.NonSwipeableViewPage;
import com.pelrorel.social_core_lib.entities.FaqContent;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.ScaledBitmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class HelpFragment extends PopupFragment implements View.OnClickListener {


    private HelpCategoryAdapter sectionAdapter;
    /**
     * Subsections of the selected section. The pager adapter builds page N from element N, so
     * pager positions and list positions are the same.
     */
    ArrayList<FaqContent.FaqSection.FaqSubsection> subsections;
    FaqContent.FaqSection selectedSection;
    View rootView;
    private ViewSwitcher mainSwitcher;
    private ListView sectionsList;
    private HelpMenuAdapter subsectionAdapter;
    private ListView subsectionsList;
    private ViewSwitcher subsectionSwitcher;
    private NonSwipeableViewPage contentPager;
    private PagerAdapter pagerAdapter;
    private LinearLayout footerContainer;
    /**
     * Footer indicator views, indexed by page position and recreated by rebuildFooter for each
     * subsection tap.
     */
    private ArrayList<ImageView> pageIndicators = new ArrayList<>();
    private BaseActivity activity;
    private FaqContent helpData;
    private RelativeLayout menuWrap, backWrap;
    private TextView backText, headerText;
    private ResideMenu resideMenu;
    HelpWebPageFragment currentFragment = null;
    /**
     * Static, so every instance shares it. It holds the size of the current subsection list, e.g.
     * 4 subsections give 4 pages and 4 indicators.
     */
    public static int pageCount = 0;

    /**
     * Maps a page position to the fragment getItem created for it. destroyItem removes the entry,
     * so only pages the adapter still holds can be looked up.
     */
    private HashMap<Integer, HelpWebPageFragment> pageFragments = new HashMap<Integer, HelpWebPageFragment>();

    /**
     * Position of the visible page, used by canOpen to find the page fragment that gets first
     * claim on a back press.
     */
    int currentPage = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        // resideMenu is only assigned when the host is a MainActivity, and showPopup and the menu
        // button depend on it.
        if (activity instanceof MainActivity)
            resideMenu = ((MainActivity)activity).getResideMenu();
        rootView = inflater.inflate(R.layout.fragment_help, null);
        // Without a config model the bare layout is returned: no views are bound, no listeners are
        // set and no content is loaded.
        if(ConfigManager.getInstance().getConfig().getModel() == null) return rootView;
        AdManager.getInstance().hideBanner();

        bindViews(rootView);
        setTitles();
        bindClickListeners();

        // Cached help content is used right away. On a successful fetch the result is stored and
        // the sections are built from it.
        helpData = GlobalData.getGlobal().getFaqContent();
        if(helpData != null){
            setupSections();
        } else {
            // Fetch the content
            ApiClient.buildUserIdentity().fetchHelpContent(activity, new ApiClient.HelpCallback() {
                @Override
                public void onSuccess(FaqContent content) {
                    GlobalData.getGlobal().setFaqContent(content);
                    helpData = content;
                    setupSections();
                }
            }, new ApiClient.EntityCallback() {
                @Override
                public void onError(int message) {
                    // On a failed fetch only the popup is shown; the section list keeps no adapter
                    // and nothing is cached.
                    activity.showNetworkErrorPopup();
                }
            });
        }
        AppUtils.enableTouchFade(menuWrap);
        AppUtils.enableTouchFade(backWrap);
        AppUtils.trackScreen(activity, "Help");
        return rootView;
    }


    /**
     * Must run before setTitles and bindClickListeners, because both read the fields assigned
     * here.
     */
    private void bindViews(View rootView) {
        sectionsList = (ListView) rootView.findViewById(R.id.help_sections);
        menuWrap = (RelativeLayout) rootView.findViewById(R.id.menuClickWrap);
        mainSwitcher = (ViewSwitcher) rootView.findViewById(R.id.help_main_viewSwitcher);
        subsectionSwitcher = (ViewSwitcher) rootView.findViewById(R.id.subsection_viewSwitcher);
        subsectionsList = (ListView) rootView.findViewById(R.id.help_section_subsections);
        backWrap = (RelativeLayout) rootView.findViewById(R.id.backClickWrap);
        backText = (TextView) rootView.findViewById(R.id.backText);
        contentPager = (NonSwipeableViewPage) rootView.findViewById(R.id.help_content_Pager);
        footerContainer = (LinearLayout) rootView.findViewById(R.id.footerHexContainer);
        headerText = (TextView) rootView.findViewById(R.id.headerText);
    }

    private void bindClickListeners() {
        menuWrap.setOnClickListener(this);
        backWrap.setOnClickListener(this);
    }

    private void setTitles() {
        backText.setText(AppUtils.translate(activity,"back"));
        headerText.setText(AppUtils.translate(activity, "help_page_ttl"));
    }

    /**
     * The section tap fills the subsection list and slides mainSwitcher to child 1, swapping the
     * menu button for the back button. The subsection tap then sets pageCount, rebuilds the footer
     * and pager, and jumps to the tapped page.
     */
    private void setupSections() {
        sectionAdapter = new HelpCategoryAdapter(helpData.getSections(), activity.getLayoutInflater());
        sectionsList.setAdapter(sectionAdapter);
        sectionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same getSections() list that was handed to the adapter.
                selectedSection = helpData.getSections().get(position);
                subsections = selectedSection.getSubsections();

                subsectionAdapter = new HelpMenuAdapter(subsections, activity.getLayoutInflater());
                subsectionsList.setAdapter(subsectionAdapter);

                mainSwitcher.setInAnimation(activity, R.anim.slide_in_from_right);
                mainSwitcher.setOutAnimation(activity, R.anim.slide_out_to_left);
                mainSwitcher.setDisplayedChild(1);

                menuWrap.clearAnimation();
                menuWrap.setVisibility(View.GONE);
                AppUtils.enableTouchFade(backWrap);
                backWrap.setVisibility(View.VISIBLE);

                headerText.setText(AppUtils.styleClubNameWithColor(activity, R.color.logo_color, selectedSection.getSectionName()));
                subsectionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Must be set before rebuildFooter and the new adapter, because both read
                        // pageCount to size themselves.
                        pageCount = subsections.size();

                        rebuildFooter();
                        // A new adapter is made on every subsection tap. The page listener from
                        // the previous tap is replaced by a new one.
                        pagerAdapter = new HelpPagerAdapter(getChildFragmentManager());
                        contentPager.setAdapter(pagerAdapter);
                        contentPager.clearOnPageChangeListeners();
                        contentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                // Zero offset in both values means the pager rests exactly on a
                                // page. Indicators are refreshed, the header cleared and the
                                // screen tracked only then, not during a scroll.
                                if (positionOffset == 0 && positionOffsetPixels == 0) {
                                    headerText.setText("");
                                    try {
                                        // Both bitmaps get a size argument of one twenty-fifth of
                                        // the screen width, e.g. 1080 / 25 = 43 with integer
                                        // division.
                                        Bitmap otherPageBitmap = new ScaledBitmap(activity.getResources(), R.drawable.whiplr_plus_you_polygon_n, AppUtils.getScreenSize(activity).x / 25).getBitmap();
                                        Bitmap currentPageBitmap = new ScaledBitmap(activity.getResources(), R.drawable.whiplr_plus_you_polygon_w, AppUtils.getScreenSize(activity).x / 25).getBitmap();
                                        // Every indicator is reset to the other-page image first,
                                        // so only the current page ends up highlighted. This needs
                                        // pageIndicators to hold pageCount entries.
                                        for (int a = 0; a < pageCount; a++) {
                                            pageIndicators.get(a).setImageBitmap(otherPageBitmap);
                                        }
                                        pageIndicators.get(position).setImageBitmap(currentPageBitmap);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    AppUtils.trackScreen(activity, "Help");
                                }
                            }

                            @Override
                            public void onPageSelected(int position) {
                                // Keeps currentPage in step with the pager so canOpen asks the
                                // right page fragment.
                                currentPage = position;
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {

                            }
                        });
                        // Set directly as well, so currentPage is correct even before any pager
                        // callback arrives.
                        currentPage = position;
                        // The tapped subsection's list index doubles as its page index; false
                        // jumps there without a scroll animation.
                        contentPager.setCurrentItem(position, false);
                        subsectionSwitcher.setInAnimation(activity, R.anim.slide_in_from_right);
                        subsectionSwitcher.setOutAnimation(activity, R.anim.slide_out_to_left);
                        subsectionSwitcher.setDisplayedChild(1);
                    }
                });
            }
        });
    }


    @Override
    public void showPopup() {
        resideMenu.addIgnoredView(rootView);
    }

    /**
     * Back handling: returns true when a back step was consumed here, and false when the section
     * list is already showing, so the caller goes on. fragmentClass is not read.
     */
    @Override
    public boolean canOpen(Class fragmentClass) {
        if(mainSwitcher.getDisplayedChild() == 1){
            // Subsection list showing: slide back to the sections, restore the page title and swap
            // the back button for the menu button.
            if(subsectionSwitcher.getDisplayedChild() == 0){
                mainSwitcher.setInAnimation(activity, R.anim.slide_in_from_left);
                mainSwitcher.setOutAnimation(activity, R.anim.slide_out_to_right);
                mainSwitcher.setDisplayedChild(0);
                headerText.setText(AppUtils.translate(activity, "help_page_ttl"));

                AppUtils.enableTouchFade(menuWrap);
                menuWrap.setVisibility(View.VISIBLE);

                backWrap.clearAnimation();
                backWrap.setVisibility(View.GONE);
            } else {
                // Pager showing: the page fragment may consume the press first, e.g. by closing
                // its overlay. The map entry is absent if the adapter has not created the page or
                // has destroyed it.
                if (pageFragments.get(currentPage) != null && pageFragments.get(currentPage).canOpen(null)) return true;
                subsectionSwitcher.setInAnimation(activity, R.anim.slide_in_from_left);
                subsectionSwitcher.setOutAnimation(activity, R.anim.slide_out_to_right);
                subsectionSwitcher.setDisplayedChild(0);
                // Restores the section title that the page listener cleared.
                headerText.setText(AppUtils.styleClubNameWithColor(activity, R.color.logo_color, selectedSection.getSectionName()));
            }
            return true;
        }
        return false;
    }

    @Override
    public void onResult(Intent data) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.menuClickWrap) {
            // 0 is passed straight to openMenu as the direction argument.
            resideMenu.openMenu(0);
        } else if (id == R.id.backClickWrap) {
            // Back goes through the activity's back handling rather than switching views here.
            activity.onBackPressed();
        }
    }

    /**
     * Recreates one indicator per page with the stage_off image and 3 dp side margins, replacing
     * any indicators from an earlier subsection tap.
     */
    private void rebuildFooter() {
        footerContainer.removeAllViews();
        pageIndicators.clear();
        for(int i=0;i<pageCount;i++) {
            ImageView pipView  = new ImageView(activity);

            try {
                pipView.setImageBitmap(new ScaledBitmap(activity.getResources(), R.drawable.stage_off, AppUtils.getScreenSize(activity).x / 25).getBitmap());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(AppUtils.dpToPx(3,activity),0,AppUtils.dpToPx(3,activity),0);
                pipView.setLayoutParams(params);
                footerContainer.addView(pipView);
                pageIndicators.add(pipView);
            } catch (IOException e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Creates each page lazily from subsections. As a FragmentStatePagerAdapter it may destroy
     * pages away from the current one, which is why pageFragments is kept in sync in getItem and
     * destroyItem.
     */
    private class HelpPagerAdapter extends FragmentStatePagerAdapter {

        public HelpPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            HelpWebPageFragment    fragment = new HelpWebPageFragment();
            Bundle args = new Bundle();
            // The page fragment only receives the finished HTML built from its subsection, not the
            // subsection itself.
            args.putString("htmlSource", AppUtils.buildFaqHtml(activity, subsections.get(position)));
            fragment.setArguments(args);
            pageFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // Reads the static count, so it changes if another subsection tap resets pageCount.
            return pageCount;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            pageFragments.remove(position);
        }
    }

    /**
     * Releases every indicator image, then empties the root layout, whose root view is cast to
     * RelativeLayout.
     */
    @Override
    public void dismissPopup() {
        for(ImageView iv : pageIndicators){
            ImageUtils.releaseImage(iv, activity);
        }
        ((RelativeLayout)rootView).removeAllViews();
    }

    @Override
    public void notifyChildFragments() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
