/*
 * Application entry point that starts the shared singletons, records which activity lifecycle
 * callback fired most recently, and decides when the app has gone to the background. Two signals
 * count as leaving the foreground: the screen turning off, and a memory-trim request at UI-hidden
 * level or above while the latest callback was a stop. On either signal, when a current user
 * exists, it sends a location ping with the user id, app id and stored location. Either signal
 * also sets the static inBackground flag, which creating or destroying an activity clears.
 */
package com.pelrorel.social_core_lib.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.ConfigManager;

public class MyApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    private static String TAG = MyApplication.class.getName();
    /**
     * Holds the name of the last callback from any activity, not one per activity, so "Stop" means
     * the most recent event anywhere was a stop.
     */
    public static String lifecycleState = "";
    public static boolean inBackground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the receiver is registered, since the receiver reads GlobalData and
        // ConfigManager.
        initLibraries();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Activity lifecycle callbacks exist only from API 14, so older devices never update
            // lifecycleState and depend on the screen-off receiver.
            registerActivityLifecycleCallbacks(this);
        }

        // ACTION_SCREEN_OFF is delivered only to receivers registered at runtime, which is why it
        // is registered here rather than in the manifest.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    ScreenOffReceiver screenOffReceiver = new ScreenOffReceiver();

    class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(getClass().getName(), "Background");
            // The ping is skipped when no current user is set, but inBackground is still set to
            // true.
            if (GlobalData.getGlobal().getMySelf() != null) {
                ApiClient
                        .buildUserIdentity()
                        .pingLocation(MyApplication.this,
                                GlobalData.getGlobal().getMySelf().getUserId(),
                                ConfigManager.getInstance().getConfig().getAppId(),
                                GlobalData.getGlobal().getLocation(),
                                true);
            }
            inBackground = true;
        }
    }

    private void initLibraries() {
        GlobalData.initialize(this);
        ConfigManager.init();
        AppUtils.setAppContext(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only creation and destruction clear the flag, so returning to an already created
        // activity leaves inBackground as it was.
        inBackground = false;
        lifecycleState = "Create";
    }

    @Override
    public void onActivityStarted(Activity activity) {
        lifecycleState = "Start";
    }

    @Override
    public void onActivityResumed(Activity activity) {
        lifecycleState = "Resume";
    }

    @Override
    public void onActivityPaused(Activity activity) {
        lifecycleState = "Pause";
    }

    @Override
    public void onActivityStopped(Activity activity) {
        lifecycleState = "Stop";
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        inBackground = false;
        lifecycleState = "Destroy";
    }

    @Override
    public void onTrimMemory(int level) {
        // A trim request at the UI-hidden level or above, arriving while the last activity is
        // stopped, is taken as the app leaving the foreground; otherwise only the base handling runs.
        if (level >= TRIM_MEMORY_UI_HIDDEN && lifecycleState.equals("Stop")) {
            Log.d(getClass().getName(), "Background");
            if (GlobalData.getGlobal().getMySelf() != null) {

                ApiClient
                        .buildUserIdentity()
                        .pingLocation(MyApplication.this,
                                GlobalData.getGlobal().getMySelf().getUserId(),
                                ConfigManager.getInstance().getConfig().getAppId(),
                                GlobalData.getGlobal().getLocation(),
                                true);
            }
            inBackground = true;
        }
        // The base handling always runs, whether or not a background ping was sent.
        super.onTrimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        // System.gc is only a hint to the runtime, which may ignore it.
        System.gc();
        super.onLowMemory();
    }
}
