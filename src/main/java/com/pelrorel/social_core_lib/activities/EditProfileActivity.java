/*
 * Hosts an EditProfileFragment and copies an optional fromScreen string from the intent into its
 * arguments. Back presses go first to the overlay stack, then to the fragment, and only then close
 * the activity. The fragment is added under its class name as tag, which is how onBackPressed
 * finds it again.
 */
package com.pelrorel.social_core_lib.activities;


import com.pelrorel.resources.R;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelrorel.social_core_lib.fragments.EditProfileFragment;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppUtils;

/**
 * This class is responsible for creating edit profile activity
 */
public class EditProfileActivity extends BaseActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_profile);

		initOverlayViews();

		AdManager.getInstance().attachActivity(this);

		EditProfileFragment mFragment = new EditProfileFragment();

		final Bundle extras = getIntent().getExtras();

		// Arguments are set only when the intent has extras; if fromScreen is absent, the fragment
		// still gets an empty bundle.
		if (extras != null) {
			Bundle bundle = new Bundle();

			if (extras.containsKey("fromScreen")) {
				bundle.putString("fromScreen", extras.getString("fromScreen"));
			}

			mFragment.setArguments(bundle);
		}

		final FragmentManager fragmentManager = getSupportFragmentManager();

		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		// On recreation the framework restores the earlier fragment under the same tag, so the new
		// instance is not added and the transaction commits empty.
		if (savedInstanceState == null) {
			fragmentTransaction.add(R.id.fragmentContainer, mFragment, mFragment.getClass().getName());
		}

		fragmentTransaction.commitAllowingStateLoss();

		AppUtils.hideKeyboard(findViewById(R.id.dummyForKeyboardClose));
	}

	@Override
	public void onBackPressed() {
		// Nothing below runs when dismissTopOverlay(true) returns true; a true result from
		// canOpen(null) also consumes the press.
		if (!dismissTopOverlay(true)) {
			EditProfileFragment fragment = (EditProfileFragment) getSupportFragmentManager().findFragmentByTag(EditProfileFragment.class.getName());

			if (fragment != null && fragment.canOpen(null)) {
				return;
			}

			super.onBackPressed();
		}
	}
}
