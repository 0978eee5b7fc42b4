/*
 * Hosts one tour fragment, picked from the "tourType" intent extra, and returns a sign-up request
 * to the screen that opened it. When the config model is missing, it finishes and restarts through
 * the splash page instead. It slides in from the bottom on open and slides out on close.
 * finishWithSignUpRequest sets RESULT_OK with a "signupWrapper" extra, which WelcomeActivity
 * checks, then leaves through onBackPressed.
 */
package com.pelrorel.social_core_lib.activities;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.fragments.TourFragment;
import com.pelrorel.social_core_lib.fragments.WhiplrPlusYouFragment;
import com.pelrorel.social_core_lib.fragments.WhiplrPlusYouShortFragment;
import com.pelrorel.social_core_lib.utils.AppPreferences;

public class WhiplrPlusYouActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(ConfigManager.getInstance().getConfig().getModel() == null) {
            // The restart is logged only when the debug preference is on.
            if(AppPreferences.getInstance().isDebug(this)) {
                Log.d(getClass().getName(), "Restarting the app");
            }

            finish();
            startActivity(new Intent(this, SplashPageActivity.class));
        } else {
            // This is the opening animation; onBackPressed sets the matching slide-out on close.
            overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.alpha_anim_out);
            setContentView(R.layout.activity_whiplr_plus_you);

            Fragment fragment = null;
            Bundle bundle = getIntent().getExtras();

            if (bundle != null) {
                // tourType 2 picks the short fragment and 3 picks TourFragment; any other value
                // leaves fragment null. A bundle without the key falls back to
                // WhiplrPlusYouFragment.
                if (bundle.containsKey("tourType")) {
                    if(bundle.getInt("tourType") == 2) {
                        fragment = new WhiplrPlusYouShortFragment();
                    }

                    if (bundle.getInt("tourType") == 3) {
                        fragment = new TourFragment();
                    }
                }
                else {
                    fragment = new WhiplrPlusYouFragment();
                }

                if(bundle.containsKey("showCloseButton")) {
                    // A fresh bundle holding only the close-button flag becomes the fragment's
                    // arguments.
                    Bundle bundle1 = new Bundle();
                    bundle1.putBoolean("showCloseButton", true);
                    fragment.setArguments(bundle1);
                }
            } else {
                fragment = new WhiplrPlusYouFragment();
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.root_view, fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Going through onBackPressed means an open overlay is dismissed first; in that case the
     * result is set but the activity stays open until the next back press.
     */
    public void finishWithSignUpRequest() {
        Intent intent1 = new Intent();
        intent1.putExtra("signupWrapper", "signupWrapper");
        setResult(RESULT_OK, intent1);
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if(!dismissTopOverlay(true)) {
            super.onBackPressed();
            // This runs after super.onBackPressed has started finishing, so it replaces the
            // default exit animation with the slide to the bottom.
            overridePendingTransition(0, R.anim.slide_out_to_bottom);
        }
    }
}
