// Stand-in for Smaato SOMA BannerView: an empty frame that loads nothing; each load answers "no ad".
package com.smaato.soma;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.smaato.soma.bannerutilities.constant.BannerStatus;
import com.smaato.soma.exception.AdReceiveFailed;
import com.smaato.soma.internal.requests.settings.UserSettings;

import java.util.ArrayList;
import java.util.List;

public class BannerView extends FrameLayout {
    private static final ReceivedBannerInterface NO_AD = new ReceivedBannerInterface() {
        public BannerStatus getStatus() { return BannerStatus.ERROR; }

        public String getErrorCode() { return "NO_AD_AVAILABLE"; }

        public String getErrorMessage() { return "No ad available"; }
    };

    private final AdSettings adSettings = new AdSettings();
    private final UserSettings userSettings = new UserSettings();
    private final List<AdListenerInterface> listeners = new ArrayList<>();

    public BannerView(Context context) {
        super(context);
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public void setAutoReloadEnabled(boolean enabled) {}

    public void addAdListener(AdListenerInterface listener) {
        listeners.add(listener);
    }

    public void removeAdListener(AdListenerInterface listener) {
        listeners.remove(listener);
    }

    public void asyncLoadNewBanner() {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (AdListenerInterface listener : new ArrayList<>(listeners)) {
                try {
                    listener.onReceiveAd(null, NO_AD);
                } catch (AdReceiveFailed ignored) {
                }
            }
        });
    }
}
