/*
 * Shows an eight- or seven-page tour inside a popup fragment. onCreateView settles pageCount,
 * builds one footer indicator per page and gives the pager a TourPagerAdapter that makes one
 * TourPageFragment per position. A page-change listener shares currentPage and pageCount with the
 * adapter. When a scroll settles, the listener highlights that page's indicator and toggles the
 * header signup button. When the pager goes idle, it loads the page's background into the hidden
 * ViewSwitcher child and flips to it. Header clicks are tracked with the page number and then open
 * WelcomeActivity, finish the host, open the side menu or go back.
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
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.ScaledBitmap;

import java.io.IOException;
import java.util.ArrayList;

public class WhiplrPlusYouFragment extends PopupFragment implements View.OnClickListener {

	private BaseActivity activity;
	private PagerAdapter pagerAdapter;

	/**
	 * Footer indicators in page order, indexed by pager position in onPageScrolled. A view is
	 * added only when its bitmap loads, so a failed load leaves fewer than pageCount entries.
	 */
	private ArrayList<ImageView> stageIndicators = new ArrayList<ImageView>();
	private LinearLayout footerContainer;
	private NonSwipeableViewPage pager;
	private ViewSwitcher viewSwitcher;
	private ImageView firstImageView;
	private ImageView secondImageView;

	@SuppressWarnings("unused")
	private TextView titleView;
	private TextView signupButton;
	private TextView closeButton;

	private ResideMenu sideMenu;

	private RelativeLayout menuClickArea;

	/**
	 * Unselected and selected indicator images, built with a size argument of screen width / 25 (a
	 * 1080 px screen gives 43, by integer division). They stay null if loading throws.
	 */
	private Bitmap normalPolygon;
	private Bitmap whitePolygon;

	private View rootView;

	/**
	 * Tour length, lowered to 7 in onCreateView for a signed-in, non-anonymous user when the app
	 * id matches the WHIPLR code. The adapter count, the indicator loops and the last-page checks
	 * all read it, so it must be final before addStageIndicators and setAdapter.
	 */
	public int pageCount = 8;
	
	/**
	 * Zero-based page last selected. Resource names and tracking labels add 1, so page 0 uses
	 * "whiplr_you_bg_1".
	 */
	private int currentPage = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		activity = (BaseActivity) getActivity();

		// sideMenu is set only when the host is MainActivity; showPopup and the menu click both
		// depend on it.
		if (activity instanceof MainActivity) {
			sideMenu = ((MainActivity) activity).getResideMenu();
			AdManager.getInstance().hideBanner();
		}

		rootView = inflater.inflate(R.layout.fragment_whiplr_plus_you, null);

		// Without a config model, the bare layout is returned before any view is bound, adapter
		// set or listener attached.
		if(ConfigManager.getInstance().getConfig().getModel() == null){
			return rootView;
		}

		if (GlobalData.getInstance().getMySelf() != null) {
			if (GlobalData.getGlobal().getMySelf().isAnonymous() == false) {
				if (ConfigManager.getInstance().getConfig().getAppId().equals(AppTypes.Orientation.WHIPLR.getCode())) {
					pageCount = 7;
				}
			}
		}

		try {
			normalPolygon = new ScaledBitmap(activity.getResources(), R.drawable.whiplr_plus_you_polygon_n, AppUtils.getScreenSize(activity).x / 25).getBitmap();
			whitePolygon = new ScaledBitmap(activity.getResources(), R.drawable.whiplr_plus_you_polygon_w, AppUtils.getScreenSize(activity).x / 25).getBitmap();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Views must be bound before listeners, styling and indicators touch them.
		bindViews(rootView);
		setClickListeners();

		styleButtons();
		addStageIndicators();

		pagerAdapter = new TourPagerAdapter(getChildFragmentManager());
		pager.setAdapter(pagerAdapter);

		viewSwitcher.setInAnimation(activity, R.anim.alpha_anim_in);
		viewSwitcher.setOutAnimation(activity, R.anim.alpha_anim_out);

		// The drawable is looked up by name at runtime. For page 0 this is "whiplr_you_bg_1",
		// which fills the first switcher child before any paging.
		int backgroundResId = activity.getResources().getIdentifier("whiplr_you_bg_" + (currentPage + 1), "drawable", activity.getPackageName());

		try {
			Bitmap bgBitmap = new ScaledBitmap(activity.getResources(), backgroundResId, AppUtils.getScreenSize(activity).x).getBitmap();
			firstImageView.setImageBitmap(bgBitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				currentPage = position;

				if (AppUtils.isAnonymousUser()) {
					AppUtils.trackScreen(activity, "Take the tour anonymous " + (position + 1));
				} else {
					AppUtils.trackScreen(activity, "Take the tour " + (position + 1));
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				// Both values are zero only when the pager rests exactly on position, so
				// indicators and the signup button are updated for a settled page, not during a
				// drag.
				boolean isNotMoving = positionOffset == 0;
				boolean noCompensation = (positionOffsetPixels == 0);

				if (isNotMoving & noCompensation) {

					// All indicators are reset before the current one is highlighted, so exactly
					// one shows the white polygon.
					for (int i = 0; i < pageCount; i++) {
						stageIndicators.get(i).setImageBitmap(normalPolygon);
					}

					stageIndicators.get(position).setImageBitmap(whitePolygon);

					// Users without a full account see the header signup everywhere except on the last page
					if (GlobalData.getGlobal().getMySelf() != null && GlobalData.getGlobal().getMySelf().isAnonymous() == false || position != pageCount - 1) {
						// The inner check keeps the button hidden from full accounts on every
						// page and inside WhiplrPlusYouActivity. The outer else hides it on the
						// last page for everyone else.
						if ((GlobalData.getGlobal().getMySelf() == null || GlobalData.getGlobal().getMySelf().isAnonymous()) && !(activity instanceof WhiplrPlusYouActivity)) {
							signupButton.setVisibility(View.VISIBLE);
						}
					} else {
						signupButton.clearAnimation();
						signupButton.setVisibility(View.GONE);
					}
				}

			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// On idle, the settled page's background goes into whichever child is off screen,
				// and the switcher flips so the alpha animations cross-fade. Example: child 0
				// showing and page 2 settled, so "whiplr_you_bg_3" loads into secondImageView and
				// child 1 is displayed.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					int backgroundResId = activity.getResources().getIdentifier("whiplr_you_bg_" + (currentPage + 1), "drawable", activity.getPackageName());

					try {
						Bitmap bgBitmap = new ScaledBitmap(activity.getResources(), backgroundResId, AppUtils.getScreenSize(activity).x).getBitmap();

						if (viewSwitcher.getDisplayedChild() == 0) {
							secondImageView.setImageBitmap(bgBitmap);
							viewSwitcher.setDisplayedChild(1);
						} else {
							firstImageView.setImageBitmap(bgBitmap);
							viewSwitcher.setDisplayedChild(0);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
		});

		// Sets the starting signup visibility for a missing or anonymous user outside
		// WhiplrPlusYouActivity. onPageScrolled revisits it on each settled page.
		if (GlobalData.getInstance().getMySelf() == null || GlobalData.getInstance().getMySelf().isAnonymous()) {
			if (!(activity instanceof WhiplrPlusYouActivity)) {
				signupButton.setVisibility(View.VISIBLE);
			}
		}

		// Runs after the block above, so inside WhiplrPlusYouActivity the close button replaces
		// both signup and the menu area.
		if (activity instanceof WhiplrPlusYouActivity) {
			signupButton.clearAnimation();
			signupButton.setVisibility(View.GONE);
			menuClickArea.setVisibility(View.GONE);
			closeButton.setVisibility(View.VISIBLE);
		}

		// The first page is tracked here as page 1; onPageSelected reports the pages moved to
		// afterwards.
		if (AppUtils.isAnonymousUser()) {
			AppUtils.trackScreen(activity, "Take the tour anonymous 1");
		} else {
			AppUtils.trackScreen(activity, "Take the tour 1");
		}

		return rootView;
	}

	private void bindViews(View rootView) {
		pager = (NonSwipeableViewPage) rootView.findViewById(R.id.whiplrPlusYouPager);
		footerContainer = (LinearLayout) rootView.findViewById(R.id.footerHexContainer);
		titleView = (TextView) rootView.findViewById(R.id.title);
		viewSwitcher = (ViewSwitcher) rootView.findViewById(R.id.viewSwitcher);
		firstImageView = (ImageView) rootView.findViewById(R.id.view1);
		secondImageView = (ImageView) rootView.findViewById(R.id.view2);
		menuClickArea = (RelativeLayout) rootView.findViewById(R.id.menuClickWrap);
		signupButton = (TextView) rootView.findViewById(R.id.headerSignup);
		closeButton = (TextView) rootView.findViewById(R.id.headerClose);
	}

	private void setClickListeners() {
		menuClickArea.setOnClickListener(this);
		signupButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
	}

	private void styleButtons() {
		AppUtils.enableTouchFade(signupButton);
		AppUtils.enableTouchFade(menuClickArea);
		AppUtils.enableTouchFade(closeButton);
	}

	/**
	 * Makes a new page fragment for each position requested, passing its data through arguments;
	 * the page count is read live from pageCount.
	 */
	private class TourPagerAdapter extends FragmentStatePagerAdapter {

		public TourPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			TourPageFragment tourPageFragment = new TourPageFragment();

			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			// The top text margin is the ViewSwitcher height as returned by AppUtils.getViewHeight
			// when each page is created.
			bundle.putInt("textMargingTop", AppUtils.getViewHeight(viewSwitcher));

			// With 8 pages, only position 7 is flagged as last.
			boolean isLastPage = position == pageCount - 1 ? true : false;
			bundle.putBoolean("isLastPage", isLastPage);

			tourPageFragment.setArguments(bundle);

			return tourPageFragment;
		}

		@Override
		public int getCount() {
			return pageCount;
		}
	}

	/**
	 * Each indicator starts as stage_off at screen width / 25, with 3 dp side margins. It is
	 * appended to both the footer and the list, so the two stay in page order.
	 */
	private void addStageIndicators() {
		for (int i = 0; i < pageCount; i++) {
			ImageView newStage = new ImageView(activity);

			try {
				Bitmap bitmap = new ScaledBitmap(activity.getResources(), R.drawable.stage_off, AppUtils.getScreenSize(activity).x / 25).getBitmap();
				newStage.setImageBitmap(bitmap);

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(AppUtils.dpToPx(3, activity), 0, AppUtils.dpToPx(3, activity), 0);
				newStage.setLayoutParams(layoutParams);

				footerContainer.addView(newStage);
				stageIndicators.add(newStage);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void showPopup() {
		// Passes rootView to the side menu's addIgnoredView. It uses sideMenu, which only a
		// MainActivity host provides.
		sideMenu.addIgnoredView(rootView);
	}

	@Override
	public boolean canOpen(@SuppressWarnings("rawtypes") Class parentFragmentClass) {
		// Refuses every parent class.
		return false;
	}

	@Override
	public void notifyChildFragments() {
	}

	@Override
	public void onResult(Intent data) {
	}

	@Override
	public void onClick(View v) {
		// Tracking labels carry currentPage + 1. After tracking, signup starts WelcomeActivity
		// from MainActivity, finishes WhiplrPlusYouActivity, and does nothing more in other hosts.
		int id = v.getId();
		if (id == R.id.headerSignup) {

			if (AppUtils.isAnonymousUser()) {
				AppUtils.trackEvent(activity, "anonymous tour signup button " + (currentPage + 1), "anonymous tour", null);
			} else {
				AppUtils.trackEvent(activity, "tour signup button " + (currentPage + 1), "regular tour", null);
			}

			if (activity instanceof MainActivity) {
				Intent i = new Intent(activity, WelcomeActivity.class);
				startActivity(i);
			} else if (activity instanceof WhiplrPlusYouActivity) {
				activity.finish();
			}
		} else if (id == R.id.menuClickWrap) {
			sideMenu.openMenu(0);
		} else if (id == R.id.headerClose) {

			if (AppUtils.isAnonymousUser()) {
				AppUtils.trackEvent(activity, "anonymous tour close button " + (currentPage + 1), "anonymous tour", null);
			} else {
				AppUtils.trackEvent(activity, "tour close button " + (currentPage + 1), "regular tour", null);
			}

			// After tracking, close hands off to the host's back handling.
			activity.onBackPressed();
		}

	}

	@Override
	public void dismissPopup() {
		// Recycles each indicator through ImageUtils, then drops the list and the root's children.
		// stageIndicators is null afterwards, so the scroll listener and addStageIndicators must
		// not run on this instance again.
		for (ImageView iv : stageIndicators) {
			ImageUtils.recycleImageView(iv, activity);
		}

		stageIndicators.clear();
		stageIndicators = null;
		((RelativeLayout) rootView).removeAllViews();
	}

}
