/*
 * Holds connection and launch options for a session. The instance initializer sets version 1.0
 * with offline mode and production off; the two timeouts stay 0 until their setters run, and those
 * setters replace any value of 1 or less with 15000.
 */
package com.lorrino.model;

import android.util.Log;

public class SessionParamSettings {
    private static final String TAG = SessionParamSettings.class.getSimpleName();

    private String onLaunchVersion;
    private boolean isOfflineMode;
    private int connectionTimeout;
    private int imageDownloadTimeout;
    private boolean isDisabledOnLaunch;
    private boolean isOnTimeoutDisableOnLaunch;
    private boolean inProduction;

    {
        onLaunchVersion = "1.0";
        isOfflineMode = false;
        inProduction = false;
    }

    public String getOnLaunchVersion() {
        return onLaunchVersion;
    }

    public boolean isOfflineMode() {
        return isOfflineMode;

    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public int getImageDownloadTimeout() {
        return imageDownloadTimeout;
    }

    public boolean isDisabledOnLaunch() {
        return isDisabledOnLaunch;
    }

    public boolean isOnTimeoutDisableOnLaunch() {
        return isOnTimeoutDisableOnLaunch;
    }

    public void setOnTimeoutDisableOnLaunch(boolean onTimeoutDisableOnLaunch) {
        isOnTimeoutDisableOnLaunch = onTimeoutDisableOnLaunch;
    }

    public void setOnLaunchVersion(String onLaunchVersion) {
        this.onLaunchVersion = onLaunchVersion;
    }

    public void setOfflineMode(boolean offlineMode) {
        isOfflineMode = offlineMode;
    }

    /**
     * The log calls 15000 fifteen seconds, so the value is in milliseconds; e.g. 0 or 1 become
     * 15000, while 2 is kept as given.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        int CONNECTION_TIMEOUT = 15000;
        if (connectionTimeout <= 1) {
            Log.e(TAG, "Connection timeout should be greater than 1. Setting connectiontimeout to default = 15 seconds");
            connectionTimeout = CONNECTION_TIMEOUT;
        }

        this.connectionTimeout = connectionTimeout;
    }

    /**
     * Same rule as the connection timeout: -5 becomes 15000, and 30000 stays 30000.
     */
    public void setImageDownloadTimeout(int imageDownloadTimeout) {
        int IMG_DWNLD_TIMEOUT = 15000;

        if (imageDownloadTimeout <= 1) {
            Log.e(TAG, "Image download timeout should be greater than 1. Setting imagedownload timeout to default = 15 seconds");
            imageDownloadTimeout = IMG_DWNLD_TIMEOUT;
        }

        this.imageDownloadTimeout = imageDownloadTimeout;
    }

    public void setDisabledOnLaunch(boolean disabledOnLaunch) {
        isDisabledOnLaunch = disabledOnLaunch;
    }

    public boolean isInProduction() {
        return inProduction;
    }

    /**
     * Called by the LorrinoSessionParams constructor with its inProduction argument.
     */
    public void setInProduction(boolean inProduction) {
        this.inProduction = inProduction;
    }
}
