/*
 * Hosts GiftCarouselFragment, passing the launch extras to it as arguments, and attaches the
 * activity to AdManager. Back presses go first to the top overlay and then to the fragment before
 * the default handling.
 */
package com.pelrorel.social_core_lib.activities;


import com.pelrorel.resources.R;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelrorel.social_core_lib.fragments.GiftCarouselFragment;
import com.pelrorel.social_core_lib.fragments.GiftCarouselItemFragment;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppUtils;

public class GiftsCarouselActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profiles_pager);

		initOverlayViews();

		AdManager.getInstance().attachActivity(GiftsCarouselActivity.this);

		//open gifts pager screen
		if (savedInstanceState == null) {
		GiftCarouselFragment mGiftsFragment = new GiftCarouselFragment();
		Bundle args = getIntent().getExtras();
		if (args != null) {
			mGiftsFragment.setArguments(args);
		}
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.fragmentContainer, mGiftsFragment, GiftCarouselFragment.class.getName());
		fragmentTransaction.commitAllowingStateLoss();
		}

		AppUtils.hideKeyboard(findViewById(R.id.dummyForKeyboardClose));
	}

	@Override
	public void onBackPressed() {
		// Default back runs only when no overlay was dismissed and the fragment is missing or
		// canOpen(null) returns false.
		if (!dismissTopOverlay(true)) {
			GiftCarouselFragment mGiftsFragment = (GiftCarouselFragment) getSupportFragmentManager().findFragmentByTag(GiftCarouselFragment.class.getName());
			if (mGiftsFragment == null || !mGiftsFragment.canOpen((Class) null))
				super.onBackPressed();
		}
	}
}
