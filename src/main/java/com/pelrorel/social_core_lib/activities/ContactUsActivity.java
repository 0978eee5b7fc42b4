/*
 * Hosts a ContactUsFragment and passes it an integer screen code, taken from the launching intent,
 * in its arguments under the same contactUsScreen key.
 */
package com.pelrorel.social_core_lib.activities;


import com.pelrorel.resources.R;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.pelrorel.social_core_lib.fragments.ContactUsFragment;
import com.pelrorel.social_core_lib.utils.AppTypes;

/**
 *
 * This class is responsible for creating contact us activity
 *
 */
public class ContactUsActivity extends BaseActivity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_contact_us);

		// DUPLICATE_EMAIL's code is the fallback when the intent has no extras, and also when it
		// has extras but no contactUsScreen key.
		int contactUsScreen = AppTypes.MenuItem.DUPLICATE_EMAIL.getCode();

		if (getIntent().getExtras() != null) {
			contactUsScreen = getIntent().getIntExtra("contactUsScreen", AppTypes.MenuItem.DUPLICATE_EMAIL.getCode());
		}

		final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

		final Bundle bundle = new Bundle();

		bundle.putInt("contactUsScreen", contactUsScreen);

		final Fragment fragment = new ContactUsFragment();

		fragment.setArguments(bundle);

		// replace runs on every onCreate, including recreation, so each time a fresh fragment
		// takes the container's place.
		fragmentTransaction.replace(R.id.contactUsFragment, fragment);

		fragmentTransaction.commit();

		initOverlayViews();
	}
}
