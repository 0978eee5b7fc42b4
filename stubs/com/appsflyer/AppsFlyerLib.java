// Stand-in for the AppsFlyer attribution SDK: tracks nothing; the install id is a random id kept in preferences.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AppsFlyerLib {
    public static void setAppsFlyerKey(String key) {}

    public static void setCurrencyCode(String currencyCode) {}

    public static void sendTracking(Context context) {}

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {}

    public static String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }
}
