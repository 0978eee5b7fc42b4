/*
 * Hosts a single ProfilePagerFragment, passing it the launching intent's extras unchanged as
 * arguments, and attaches the activity to AdManager on creation. Back presses go first to
 * overlays, then to the fragment through canOpen, and only then to the default behavior.
 */
package com.pelrorel.social_core_lib.activities;


import com.pelrorel.resources.R;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelrorel.social_core_lib.fragments.ProfilePagerFragment;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppUtils;

public class ProfilesPagerActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profiles_pager);
        initOverlayViews();

        AdManager.getInstance().attachActivity(this);
        AdManager.getInstance().onResume();
        ProfilePagerFragment profileFragment = new ProfilePagerFragment();

        // Forwarding all parameters to fragment.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            profileFragment.setArguments(bundle);
        }
        // On recreation the fragment manager restores the fragment already added, so a fragment is
        // added only on first creation.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.fragmentContainer, profileFragment, profileFragment.getClass().getName());
            ft.commitAllowingStateLoss();
        }

        AppUtils.hideKeyboard(findViewById(R.id.dummyForKeyboardClose));
    }

    @Override
    public void onBackPressed() {
        if (!dismissTopOverlay(true)) {
            // The fragment is looked up by its class name, the tag used when adding it. When
            // canOpen(null) returns true, the back press counts as handled and the activity stays.
            ProfilePagerFragment fragment = (ProfilePagerFragment) getSupportFragmentManager().findFragmentByTag(ProfilePagerFragment.class.getName());
            if (fragment != null) {
                if (!fragment.canOpen((Class) null)) {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }
}
