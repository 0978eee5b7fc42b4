/*
 * Keeps a growing list of native express ad views and places them into a container inside list
 * rows at fixed positions: the first at firstAdPosition, then one every adInterval rows. The
 * constructor starts loading one ad up front. bindAdView maps a row to an ad slot, loads ads until
 * the list covers that slot plus one spare, and moves that slot's ad view into the row's
 * container. A failed load nulls its slot, so rows mapped to that slot hide their container.
 * getView only binds into the recycled row it is given and returns that same object, so a null
 * convertView comes back as null.
 */
package com.pelrorel.social_core_lib.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppPreferences;

import java.util.ArrayList;

public class AdFeedAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private int adContainerId;
    private String adUnitId;
    private AdSize adSize;
    /**
     * Ad views in slot order: index 0 serves row firstAdPosition and index k serves row
     * firstAdPosition + k * adInterval. An entry becomes null when its load fails.
     */
    ArrayList<NativeExpressAdView> ads = new ArrayList<NativeExpressAdView>();
    /**
     * Both defaults are replaced by the constructor arguments.
     */
    private int firstAdPosition = 5;
    private int adInterval = 10;

    public AdFeedAdapter(LayoutInflater inflater, int adContainerId, String adUnitId, AdSize adSize, int firstAdPosition, int adInterval) {
        this.inflater = inflater;
        this.adContainerId = adContainerId;
        this.adUnitId = adUnitId;
        this.adSize = adSize;
        this.firstAdPosition = firstAdPosition;
        this.adInterval = adInterval;
        // Starts loading slot 0 at once so the first ad row has a view ready.
        loadNewAd();
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Bind the ad view only
        bindAdView(position, convertView);
        return convertView;
    }

    private void bindAdView(int position, View convertView) {
        if (convertView != null) {
            final ViewGroup container = (ViewGroup) convertView.findViewById(adContainerId);
            if (container != null) {
                // Show the advertisement
                if (position == firstAdPosition || (position > firstAdPosition && (position - firstAdPosition) % adInterval == 0)) {
                    container.setVisibility(View.VISIBLE);
                    int index;
                    if (position == firstAdPosition) {
                        index = 0;
                    }
                    else {
                        // Example: row 25 gives (25 - 5) / 10 = 2, which is the third ad view.
                        index = (position - firstAdPosition) / adInterval;
                    }
                    // Each loadNewAd call appends its view before the ad finishes loading, so
                    // after this loop the slot exists unless creating a view threw.
                    for (int i = ads.size(); i <= index; i++) {
                        loadNewAd();
                    }
                    // The size check covers a loadNewAd call that threw before it appended
                    // anything.
                    NativeExpressAdView ad = index < ads.size() ? ads.get(index) : null;
                    if (ad != null) {
                        // A view can have only one parent, so the ad is detached from the row that
                        // showed it before.
                        if (ad.getParent() != null) {
                            ((ViewGroup) ad.getParent()).removeView(ad);
                        }
                        // Clears ad views left in a recycled container. The loop walks backward so
                        // each removal does not shift the children still to be checked.
                        for (int i = container.getChildCount() - 1; i >= 0; i--) {
                            if (container.getChildAt(i) instanceof NativeExpressAdView) {
                                container.removeViewAt(i);
                            }
                        }
                        container.addView(ad);
                    }
                    else {
                        container.setVisibility(View.GONE);
                    }
                    // Keeps one slot loaded ahead. Example: after row 15 uses slot 1, a list size
                    // of 2 triggers loading slot 2 before any row needs it.
                    if (ads.size() <= index + 1) {
                        loadNewAd();
                    }
                }
                // Don't show the advertisement
                else {
                    container.setVisibility(View.GONE);
                }
            }
        }
    }

    private void loadNewAd() {
        try {
            final NativeExpressAdView ad = new NativeExpressAdView(inflater.getContext());
            ad.setAdSize(adSize);
            ad.setAdUnitId(adUnitId);
            ads.add(ad);
            // The callback captures the index of the new view so that it clears exactly this slot.
            final int index = ads.size() - 1;
            ad.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    // Must set the array index to null so the feed doesn't take it. Otherwise the view will be empty.
                    ads.set(index, null);
                }
            });
            ad.loadAd(AdManager.getInstance().buildAdRequest());
            if(AppPreferences.getInstance().isDebug(inflater.getContext())) {
                Log.d(getClass().getName(), "Loaded a new ad into the array.");
            }
        }
        catch (IllegalStateException exception) {
            if(AppPreferences.getInstance().isDebug(inflater.getContext())) {
                exception.printStackTrace();
            }
        }
    }

}
