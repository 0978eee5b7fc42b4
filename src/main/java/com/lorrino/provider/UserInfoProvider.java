/*
 * Reads app details from the PackageManager, device details from Build, system settings and
 * services, the battery from its sticky broadcast and storage from StatFs on the data directory. A
 * private preference file keeps the device id and the last saved app version across restarts;
 * isFirstLaunch reads true only until saveOldVersion runs, so check it before saving.
 */
package com.lorrino.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.lorrino.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Reads the device and app details that the SDK sends with its requests, and keeps the last
 * app version seen and the device id in its own preferences.
 */
public class UserInfoProvider {

    /**
     * Clearing this preference file resets both the device id and the first-launch state.
     */
    private static final String PREFS = "LorrinoUserInfo";
    private static final String OLD_VERSION_KEY = "oldVersion";
    private static final String DEVICE_ID_KEY = "deviceId";

    private Activity activity;
    private SharedPreferences prefs;

    public UserInfoProvider(Activity activity) {
        this.activity = activity;
        prefs = activity.getApplicationContext().getSharedPreferences(PREFS, 0);
    }

    /**
     * Returns null if the lookup of this app's own package fails; the version getters turn that
     * into an empty string.
     */
    private PackageInfo getPackageInfo() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public String getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info != null ? String.valueOf(info.versionCode) : "";
    }

    public String getAppBundleIdentifier() {
        return activity.getPackageName();
    }

    public boolean isInstalledFromGooglePlay(String packageName) {
        // Only the Play Store installer name counts; a null installer gives false because equals
        // is called on the literal.
        return "com.android.vending".equals(activity.getPackageManager().getInstallerPackageName(packageName));
    }

    public String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getDeviceBrandName() {
        return Build.BRAND;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    public String getResolution() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Width comes first and follows orientation, so a 1080x2280 portrait screen reads
        // 2280x1080 in landscape.
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * Created lazily: the first call stores a random UUID, and later calls return that same string
     * until the preference file is cleared.
     */
    public String getDeviceId() {
        String id = prefs.getString(DEVICE_ID_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID_KEY, id).commit();
        }
        return id;
    }

    private Intent getBatteryStatus() {
        // A null receiver only fetches the last sticky battery broadcast; nothing stays
        // registered, and the result can be null.
        return activity.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public float getBatteryLevel() {
        Intent status = getBatteryStatus();
        if (status == null) {
            return -1;
        }
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Returns a fraction, not a percent: level 45 on scale 100 gives 0.45. A missing level, a
        // scale of zero or below, or no broadcast give -1.
        return level < 0 || scale <= 0 ? -1 : level / (float) scale;
    }

    public boolean isPowerCableConnected() {
        Intent status = getBatteryStatus();
        return status != null && status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    public boolean isHeadphonesPluggedIn() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null && audioManager.isWiredHeadsetOn();
    }

    public boolean isDeviceRooted() {
        return Utils.findBinary("su");
    }

    public int getScreenBrightness() {
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    public String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null ? info.getTypeName() : "none";
    }

    public int getFreeInternalStorage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long total = stat.getBlockCountLong();
        // Percent of free blocks, rounded down: 2,500 free of 10,000 gives 25. Multiplying before
        // dividing keeps precision, and a zero block count returns 0 instead of dividing by zero.
        return total > 0 ? (int) (stat.getAvailableBlocksLong() * 100 / total) : 0;
    }

    public String getTotalStorageSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Bytes as a decimal string, computed in long: 1,000,000 blocks of 4,096 bytes give
        // 4096000000, beyond int range.
        return String.valueOf(stat.getBlockCountLong() * stat.getBlockSizeLong());
    }

    public List<String> getInstalledAppsList() {
        List<String> apps = new ArrayList<>();
        for (ApplicationInfo app : activity.getPackageManager().getInstalledApplications(0)) {
            // FLAG_SYSTEM drops preinstalled apps, updated ones included; on newer Android,
            // package visibility rules can also shorten this list.
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                apps.add(app.packageName);
            }
        }
        return apps;
    }

    public String getOldAppVersion() {
        return prefs.getString(OLD_VERSION_KEY, null);
    }

    public boolean isFirstLaunch() {
        // Stays true until saveOldVersion runs; checked after saving, it is false even on the very
        // first launch.
        return getOldAppVersion() == null;
    }

    public void saveOldVersion() {
        // Stores the current versionName, an empty string if unreadable; even that counts as saved
        // for isFirstLaunch.
        prefs.edit().putString(OLD_VERSION_KEY, getVersionName()).commit();
    }
}
