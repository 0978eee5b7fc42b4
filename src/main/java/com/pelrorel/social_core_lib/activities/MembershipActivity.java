package com.pelrorel.social_core_lib.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.pelrorel.resources.AppResources;
import com.pelrorel.social_core_lib.fragments.MembershipFragment;
import com.pelrorel.social_core_lib.utils.AppUtils;

public class MembershipActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_membership);
        initOverlayViews();

        MembershipFragment fragment = new MembershipFragment();
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putBoolean("showBack", true);

        fragment.setArguments(bundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(AppResources.IdRes.fragmentContainer, fragment, fragment.getClass().getName());
        transaction.commitAllowingStateLoss();

        AppUtils.hideKeyboard(findViewById(AppResources.IdRes.dummyForKeyboardClose));
    }

    @Override
    public void onBackPressed() {
        if (!dismissTopOverlay(true)) {
            MembershipFragment fragment = (MembershipFragment) getSupportFragmentManager()
                    .findFragmentByTag(MembershipFragment.class.getName());

            if (fragment == null || !fragment.canOpen(null))
                super.onBackPressed();
        }
    }
}
