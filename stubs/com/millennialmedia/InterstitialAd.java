// Stand-in for Millennial Media InterstitialAd: never ready; showing it fails.
package com.millennialmedia;

import android.content.Context;

public class InterstitialAd {
    public static class DisplayOptions {
        int enterAnimation, exitAnimation;

        public DisplayOptions setTransitionAnimation(int enterAnimation, int exitAnimation) {
            this.enterAnimation = enterAnimation;
            this.exitAnimation = exitAnimation;
            return this;
        }
    }

    public boolean isReady() {
        // This stub is never ready, while the real ad becomes ready once it has loaded.
        return false;
    }

    public void show(Context context, DisplayOptions options) throws MMException {
        throw new MMException("No ad loaded");
    }
}
