/*
 * Places a GiftsFragment in the shared pager layout, with the intent's extras as its arguments,
 * the first time the activity is created. Back presses first try dismissTopOverlay(true). If that
 * returns false, the fragment found by its class-name tag decides through canOpen(null), and
 * default back handling runs only when that is false or no fragment is found.
 */
package com.pelrorel.social_core_lib.activities;


import com.pelrorel.resources.R;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.pelrorel.social_core_lib.fragments.GiftsFragment;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppUtils;

public class GiftsMainActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profiles_pager);
        initOverlayViews();

        AdManager.getInstance().attachActivity(this);

        if (savedInstanceState == null) {
            GiftsFragment fragment = new GiftsFragment();
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                fragment.setArguments(bundle);
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The tag comes from the instance's class, which is exactly GiftsFragment here. It
            // therefore matches the GiftsFragment.class.getName() lookup in onBackPressed.
            transaction.add(R.id.fragmentContainer, fragment, fragment.getClass().getName());
            transaction.commitAllowingStateLoss();
        }

        AppUtils.hideKeyboard(findViewById(R.id.dummyForKeyboardClose));
    }

    @Override
    public void onBackPressed() {
        if (!dismissTopOverlay(true)) {
            GiftsFragment fragment = (GiftsFragment) getSupportFragmentManager()
                    .findFragmentByTag(GiftsFragment.class.getName());

            if (fragment == null || !fragment.canOpen(null))
                super.onBackPressed();
        }
    }
}
