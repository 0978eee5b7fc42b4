/*
 * Shows a four-page tour in a popup fragment, using the "b" layout and the "whiplr_you_b_bg_"
 * backgrounds. onCreateView binds views and fills translated texts, then picks header buttons from
 * the fragment arguments and hides empty texts. It then builds one footer indicator per page and
 * posts the adapter assignment to the pager. ShortTourPagerAdapter makes each
 * ShortTourPageFragment and passes a last-page flag and a text margin taken from the measured
 * image and description heights. A page-change listener highlights the settled indicator and
 * cross-fades the background when the pager goes idle. currentPage feeds the resource names and
 * tracking labels.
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

public class WhiplrPlusYouShortFragment extends PopupFragment implements View.OnClickListener {

	private BaseActivity activity;
	private PagerAdapter pagerAdapter;

	private ArrayList<ImageView> stageIndicators = new ArrayList<ImageView>();
	private LinearLayout footerContainer;
	private NonSwipeableViewPage pager;
	private ViewSwitcher viewSwitcher;
	private ImageView firstImageView;
	private ImageView secondImageView;

	private TextView titleView;
	private TextView signupButton;
	private TextView closeButton;

	private ResideMenu sideMenu;

	private RelativeLayout menuClickArea;

	private Bitmap normalPolygon;
	private Bitmap whitePolygon;

	private View rootView;

	/**
	 * Fixed tour length, used for the adapter count, the indicator loops and the last-page check.
	 */
	public int pageCount = 4;

	/**
	 * Header text view. It is shown only when the app id is the WHIPLR code and its translation is
	 * non-empty, and its height then adds to the page text margin.
	 */
	private TextView descriptionView;

	private int currentPage = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		activity = (BaseActivity) getActivity();

		if (activity instanceof MainActivity) {
			sideMenu = ((MainActivity) activity).getResideMenu();
			AdManager.getInstance().hideBanner();
		}

		rootView = inflater.inflate(R.layout.fragment_whiplr_plus_you_b, null);

		if(ConfigManager.getInstance().getConfig().getModel() == null){
			return rootView;
		}
		
		try {
			normalPolygon = new ScaledBitmap(activity.getResources(), R.drawable.whiplr_plus_you_polygon_n, AppUtils.getScreenSize(activity).x / 25).getBitmap();
			whitePolygon = new ScaledBitmap(activity.getResources(), R.drawable.whiplr_plus_you_polygon_w, AppUtils.getScreenSize(activity).x / 25).getBitmap();
		} catch (IOException e) {
			e.printStackTrace();
		}

		bindViews(rootView);
		setTexts();
		setClickListeners();

		styleButtons();

		// For any app id other than the WHIPLR code, the description is hidden before
		// hideOptionalTexts runs.
		if (!ConfigManager.getInstance().getConfig().getAppId().equals(AppTypes.Orientation.WHIPLR.getCode())) {
			descriptionView.setVisibility(View.GONE);
		}

		// Only key presence matters, not the value. "showMenuButton" shows the menu area and hides
		// signup; "showCloseButton" is checked only when that key is absent.
		if (getArguments() != null) {
			if (getArguments().containsKey("showMenuButton")) {
				menuClickArea.setVisibility(View.VISIBLE);
				signupButton.setVisibility(View.GONE);
			} else if (getArguments().containsKey("showCloseButton")) {
				closeButton.setVisibility(View.VISIBLE);
			}
		}

		// Must come after setTexts, since it tests the translated text lengths.
		hideOptionalTexts(rootView);

		addStageIndicators();

		pagerAdapter = new ShortTourPagerAdapter(getChildFragmentManager());
		// Posting moves setAdapter, and with it the first getItem calls that read view heights,
		// out of onCreateView to a later run on the UI thread.
		pager.post(new Runnable() {

			@Override
			public void run() {
				pager.setAdapter(pagerAdapter);
			}
		});

		viewSwitcher.setInAnimation(activity, R.anim.alpha_anim_in);
		viewSwitcher.setOutAnimation(activity, R.anim.alpha_anim_out);

		// Page 0 resolves to "whiplr_you_b_bg_1", shown in the first switcher child before any
		// paging.
		int backgroundResId = activity.getResources().getIdentifier("whiplr_you_b_bg_" + (currentPage + 1), "drawable", activity.getPackageName());

		try {
			Bitmap bgBitmap = new ScaledBitmap(activity.getResources(), backgroundResId, AppUtils.getScreenSize(activity).x).getBitmap();
			firstImageView.setImageBitmap(bgBitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// setOnPageChangeListener replaces any listener set before, instead of adding to a list.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				currentPage = position;

				if (AppUtils.isAnonymousUser()) {
					AppUtils.trackScreen(activity, "Take the tour short anonymous " + (position + 1));
				} else {
					AppUtils.trackScreen(activity, "Take the tour short " + (position + 1));
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				// Both values are zero only once the pager rests on position, so indicators update
				// per settled page.
				boolean isNotMoving = positionOffset == 0;
				boolean noCompensation = (positionOffsetPixels == 0);

				if (isNotMoving & noCompensation) {

					for (int i = 0; i < pageCount; i++) {
						stageIndicators.get(i).setImageBitmap(normalPolygon);
					}

					stageIndicators.get(position).setImageBitmap(whitePolygon);

					if (GlobalData.getGlobal().getMySelf() != null && GlobalData.getGlobal().getMySelf().isAnonymous() == false || position == pageCount - 1) {
					}
				}

			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// The idle cross-fade loads into the child off screen and flips to it. Example:
				// child 1 showing and page 3 settled, so "whiplr_you_b_bg_4" loads into
				// firstImageView and child 0 is displayed.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					int backgroundResId = activity.getResources().getIdentifier("whiplr_you_b_bg_" + (currentPage + 1), "drawable", activity.getPackageName());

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

		// The first page is tracked here as page 1; later pages come through onPageSelected.
		if (AppUtils.isAnonymousUser()) {
			AppUtils.trackScreen(activity, "Take the tour short anonymous 1");
		} else {
			AppUtils.trackScreen(activity, "Take the tour short 1");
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
		descriptionView = (TextView) rootView.findViewById(R.id.text1);
	}

	/**
	 * Each text is fetched by key through AppUtils.translate, and hideOptionalTexts then checks
	 * the result lengths.
	 */
	private void setTexts() {
		titleView.setText(AppUtils.translate(activity, "whiplr_p_you1"));
		signupButton.setText(AppUtils.translate(activity, "signup_big4"));
		closeButton.setText(AppUtils.translate(activity, "close"));
		descriptionView.setText(AppUtils.translate(activity, "anon_tour_b_header"));
	}

	private void hideOptionalTexts(View rootView) {
		// A text without a translation is hidden rather than shown empty.
		for (TextView text : new TextView[] {titleView, descriptionView}) {
			if (text.getText().length() == 0) {
				text.setVisibility(View.GONE);
			}
		}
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
	 * Makes a new ShortTourPageFragment for each position requested, computing its arguments from
	 * the current view state, so visibility changes before a page is created affect it.
	 */
	private class ShortTourPagerAdapter extends FragmentStatePagerAdapter {

		public ShortTourPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			ShortTourPageFragment tourPageFragment = new ShortTourPageFragment();

			Bundle bundle = new Bundle();
			bundle.putInt("position", position);

			// Only position 3 of 4 is the last page. The flag is forced false whenever the menu
			// area is visible, as it is after the showMenuButton argument.
			boolean isLastPage = position == pageCount - 1 ? true : false;

			if (menuClickArea.getVisibility() == View.VISIBLE) {
				isLastPage = false;
			}

			bundle.putBoolean("isLastPage", isLastPage);

			final int imageViewHeight = AppUtils.getViewHeight(viewSwitcher);
			int text2TopMargin;

			// Page text starts below the image area and, when shown, the description header
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) descriptionView.getLayoutParams();
			// Example: topMargin 16 + image height 600 + description height 80 = 696; with the
			// description hidden it is 616. The cast requires descriptionView's parent to be a
			// RelativeLayout.
			text2TopMargin = layoutParams.topMargin + imageViewHeight + (descriptionView.getVisibility() == View.VISIBLE ? AppUtils.getViewHeight(descriptionView) : 0);

			bundle.putInt("text2MargingTop", text2TopMargin);

			tourPageFragment.setArguments(bundle);

			return tourPageFragment;
		}

		@Override
		public int getCount() {
			return pageCount;
		}
	}

	/**
	 * Appends one stage_off indicator per page to the footer and the list in page order, with 3 dp
	 * side margins. A failed bitmap load skips that page's view.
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
		// Passes rootView to the side menu's addIgnoredView, using sideMenu, which only a
		// MainActivity host provides.
		sideMenu.addIgnoredView(rootView);
	}

	@Override
	public boolean canOpen(@SuppressWarnings("rawtypes") Class parentFragmentClass) {
		return false;
	}

	@Override
	public void notifyChildFragments() {
	}

	@Override
	public void onResult(Intent data) {
	}

	/**
	 * Labels carry currentPage + 1. Signup always finishes the host after tracking. The menu area
	 * opens the side menu with 0. Close goes back only inside WhiplrPlusYouActivity.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.headerSignup) {

			if (AppUtils.isAnonymousUser()) {
				AppUtils.trackEvent(activity, "anonymous tour short signup button " + (currentPage + 1), "anonymous tour", null);
			} else {
				AppUtils.trackEvent(activity, "tour signup short button " + (currentPage + 1), "regular tour", null);
			}

			activity.finish();
		} else if (id == R.id.menuClickWrap) {
			sideMenu.openMenu(0);
		} else if (id == R.id.headerClose) {

			if (AppUtils.isAnonymousUser()) {
				AppUtils.trackEvent(activity, "anonymous tour short close button " + (currentPage + 1), "anonymous tour", null);
			} else {
				AppUtils.trackEvent(activity, "tour short close button " + (currentPage + 1), "regular tour", null);
			}

			if (activity instanceof WhiplrPlusYouActivity) {
				activity.onBackPressed();
			}
		}
	}

	/**
	 * Recycles every indicator, then nulls the list and empties the root layout. The scroll
	 * listener and addStageIndicators must not run on this instance afterwards.
	 */
	@Override
	public void dismissPopup() {
		for (ImageView iv : stageIndicators) {
			ImageUtils.recycleImageView(iv, activity);
		}
		stageIndicators.clear();
		stageIndicators = null;
		((RelativeLayout) rootView).removeAllViews();
	}

}
