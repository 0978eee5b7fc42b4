// Stand-in for the video-call SDK's client internals: the app context and the device kind.
package com.elviria.sdk.api;

import android.content.Context;
import android.content.res.Configuration;

class elviRiaClientImpl {
    static Context getContext() {
        return elviRiaClient.getContext();
    }

    static boolean isTablet() {
        return (getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
