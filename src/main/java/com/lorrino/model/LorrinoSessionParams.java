/*
 * Bundles the data and settings for a session, creating both and copying the production flag into
 * the settings at construction.
 */
package com.lorrino.model;

import android.app.Activity;
import android.support.annotation.NonNull;

public class LorrinoSessionParams {


    public LorrinoSessionParams(boolean inProduction, @NonNull Activity activity) {
        data = new SessionParamData(activity);
        settings = new SessionParamSettings();
        settings.setInProduction(inProduction);
    }

    public SessionParamData data;
    public SessionParamSettings settings;
}
