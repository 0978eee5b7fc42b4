// Stand-in for Smaato SOMA Interstitial: never loads; each load reports a failure.
package com.smaato.soma.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.smaato.soma.AdSettings;

public class Interstitial {
    private final AdSettings adSettings = new AdSettings();
    private InterstitialAdListener listener;

    public Interstitial(Context context) {}

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void asyncLoadNewBanner() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onFailedToLoadAd();
        });
    }

    public boolean isInterstitialReady() {
        return false;
    }

    public void show() {}
}
