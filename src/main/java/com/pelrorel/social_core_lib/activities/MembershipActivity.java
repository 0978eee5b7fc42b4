/*
 * Shows a MembershipFragment in the membership layout. Its arguments are the intent's extras, or
 * an empty Bundle when there are none, always with showBack set to true. The fragment is added
 * only on a fresh start under its class name. On back, dismissTopOverlay(true) is tried first,
 * then the fragment's canOpen(null), and default handling runs only when both decline.
 */
package com.pelrorel.social_core_lib.activities;


import com.pelrorel.resources.R;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.pelrorel.social_core_lib.fragments.MembershipFragment;
import com.pelrorel.social_core_lib.utils.AppUtils;

public class MembershipActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_membership);
        initOverlayViews();

        // The fragment and its arguments are built on every create. After a restore this instance
        // is discarded, because only the fresh-start branch adds it.
        MembershipFragment fragment = new MembershipFragment();
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putBoolean("showBack", true);

        fragment.setArguments(bundle);

        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragmentContainer, fragment, fragment.getClass().getName());
            transaction.commitAllowingStateLoss();
        }

        AppUtils.hideKeyboard(findViewById(R.id.dummyForKeyboardClose));
    }

    @Override
    public void onBackPressed() {
        if (!dismissTopOverlay(true)) {
            MembershipFragment fragment = (MembershipFragment) getSupportFragmentManager()
                    .findFragmentByTag(MembershipFragment.class.getName());

            // Default back handling runs when no fragment has the tag or canOpen(null) returns
            // false.
            if (fragment == null || !fragment.canOpen(null))
                super.onBackPressed();
        }
    }
}
