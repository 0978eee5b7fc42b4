// Stand-in for Millennial Media InlineAd: requests load nothing and report a failure.
package com.millennialmedia;

import android.os.Handler;
import android.os.Looper;

public class InlineAd {
    public static class AdSize {
        public static final AdSize BANNER = new AdSize();
    }

    public static class InlineAdMetadata {
        AdSize adSize;

        public InlineAdMetadata setAdSize(AdSize adSize) {
            this.adSize = adSize;
            return this;
        }
    }

    public static class InlineErrorStatus {
        final String description;

        InlineErrorStatus(String description) {
            this.description = description;
        }
    }

    public interface InlineListener {
        void onRequestSucceeded(InlineAd inlineAd);

        void onRequestFailed(InlineAd inlineAd, InlineErrorStatus errorStatus);

        void onClicked(InlineAd inlineAd);

        void onResize(InlineAd inlineAd, int width, int height);

        void onResized(InlineAd inlineAd, int width, int height, boolean toOriginalSize);

        void onExpanded(InlineAd inlineAd);

        void onCollapsed(InlineAd inlineAd);

        void onAdLeftApplication(InlineAd inlineAd);
    }

    private InlineListener listener;

    public void setListener(InlineListener listener) {
        this.listener = listener;
    }

    public void request(InlineAdMetadata metadata) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Every request fails here, while the real ad fetches one and calls onRequestSucceeded
            // when it fills.
            if (listener != null) listener.onRequestFailed(this, new InlineErrorStatus("No ad available"));
        });
    }
}
