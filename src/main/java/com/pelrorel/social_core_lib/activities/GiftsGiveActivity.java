/*
 * Shows a GiftsGiveFragment inside the fragmentContainer of the shared pager layout and forwards
 * any intent extras as its arguments. The fragment is added once on a fresh start under its class
 * name. onBackPressed finds it again by that name. A back press closes the top overlay if
 * dismissTopOverlay(true) reports one, and otherwise defers to the fragment's canOpen(null).
 */
package com.pelrorel.social_core_lib.activities;


import com.pelrorel.resources.R;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.pelrorel.social_core_lib.fragments.GiftsGiveFragment;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppUtils;

public class GiftsGiveActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profiles_pager);
        initOverlayViews();

        AdManager.getInstance().attachActivity(this);

        // Skipped after a restore, where the fragment manager already brings back the tagged
        // fragment.
        if (savedInstanceState == null) {
        GiftsGiveFragment fragment = new GiftsGiveFragment();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragmentContainer, fragment, GiftsGiveFragment.class.getName());
        transaction.commitAllowingStateLoss();
        }

        AppUtils.hideKeyboard(findViewById(R.id.dummyForKeyboardClose));
    }

    @Override
    public void onBackPressed() {
        if (!dismissTopOverlay(true)) {
            GiftsGiveFragment fragment = (GiftsGiveFragment) getSupportFragmentManager()
                    .findFragmentByTag(GiftsGiveFragment.class.getName());

            // Falls through to normal back behaviour when the fragment is missing or canOpen(null)
            // is false.
            if (fragment == null || !fragment.canOpen(null))
                super.onBackPressed();
        }
    }
}
