/*
 * Runs a Google Play billing purchase through the shared IabHelper, then reports it to the
 * backend. launchPurchase first checks that the helper exists and has finished setup. If not, it
 * shows an overlay that offers to open the app's store page. Otherwise it starts the purchase flow
 * with the current user's id as the payload. On success, the purchase is saved to AppPreferences,
 * then verifySubscription or verifyInAppPurchase sends its token, signature and price to
 * ApiClient, whose listeners finally drive the caller's PurchaseCallback. A static flag records
 * whether a purchase flow is open.
 */
package com.pelrorel.social_core_lib.utils;


import com.pelrorel.resources.R;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.entities.ProductOffer;

public class PurchaseHelper {

    /**
     * Set just before the flow is launched and cleared in the finish listener on both success and
     * failure. It is never set when the setup check fails.
     */
    private static boolean purchaseInProgress = false;

    /**
     * onFailure covers both a billing failure and any backend error; onSuccess comes only after
     * the backend reports success. Every call site accepts a null callback.
     */
    public interface PurchaseCallback {
        public void onSuccess();
        public void onFailure();
    }

    public static void launchPurchase(final int purchaseType, final ProductOffer offer, final BaseActivity activity, final PurchaseCallback callback) {
        IabHelper mHelper = GlobalData.getGlobal().getIabHelper();
        if( mHelper == null || !mHelper.isSetupDone()){
            activity.showTextOverlay(AppUtils.translate(activity, "google_play_err_2"), AppUtils.translate(activity, "ok40"), AppUtils.translate(activity, "cancel_big6"), true, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the overlay's main button opens the store; any other click just hides
                    // the overlay.
                    if(view.getId() == R.id.info_overlay_button){
                        final String appPackageName = activity.getPackageName();
                        try {
                            // The market: scheme is tried first; if no activity can handle it, the
                            // web store page is opened instead.
                            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)), 2);
                        } catch (ActivityNotFoundException anfe) {
                            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)), 2);
                        }
                        activity.hideOverlay(true);
                    } else {
                        activity.hideOverlay(true);
                    }
                }
            });
            return;
        }

        // 1 = subscription, 2 = in-app credits
        String googlePurchaseType = purchaseType == 1  ? IabHelper.ITEM_TYPE_SUBS : purchaseType == 2 ?  IabHelper.ITEM_TYPE_INAPP : IabHelper.ITEM_TYPE_SUBS;

        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (result.isFailure()) {
                    if(AppPreferences.getInstance().isDebug(activity)) Log.d(getClass().getName(), "Error purchasing: " + result);
                    if (callback != null)
                        callback.onFailure();
                } else {
                    if(AppPreferences.getInstance().isDebug(activity)) Log.d(getClass().getName(), "Successfully purchased. " + result);

                    // Only types 1 and 2 are saved and verified; for any other type a successful
                    // purchase invokes no callback.
                    if(purchaseType == 1){
                        // The purchase is saved to preferences before the server report, so it is
                        // recorded whatever the report's outcome.
                        AppPreferences.getInstance().saveSubscriptionProcess(activity, true, offer, purchase);
                        verifySubscription(purchase, offer, true, activity, callback);
                    } else if(purchaseType == 2){
                        AppPreferences.getInstance().saveBuyCreditProcess(activity, true, offer, purchase);
                        verifyInAppPurchase(purchase, offer, true, activity, callback);
                    }
                }
                // The flag is cleared once the server report has been started, not when it
                // finishes, so isPurchaseInProgress can be false while verification is still
                // pending.
                purchaseInProgress = false;
            }
        };

        purchaseInProgress = true;
        // The payload is the current user's id, so getMySelf must return a user here.
        String developerPayload = GlobalData.getInstance().getMySelf().getUserId();
        mHelper.launchPurchaseFlow(activity, offer.getProductId(), googlePurchaseType, 11001, mPurchaseFinishedListener, developerPayload);
    }

    public static void verifySubscription(Purchase purchase, ProductOffer offer, boolean fromGoogle, BaseActivity activity, final PurchaseCallback callback) {
        // The amount sent is price per month times months: a 3-month offer at 10 per month reports
        // 30.
        ApiClient.buildUserIdentity().reportSubscriptionPurchase(activity, offer.getDurationMonths(), purchase.getToken(), purchase.getSignature(), purchase.getSku(),
                offer.getPricePerMonth() * offer.getDurationMonths(), offer.getProductId(), fromGoogle, new ApiClient.CursorDoneCallback() {
            @Override
            public void onError(int status) {
                if (callback != null)
                    callback.onFailure();
            }

            @Override
            public void onComplete() {
                if (callback != null)
                    callback.onSuccess();
            }
        }, new ApiClient.CursorCallback() {
            @Override
            public void onError(int status) {
                if (callback != null)
                    callback.onFailure();
            }
        });
    }

    public static void verifyInAppPurchase(Purchase purchase, ProductOffer product, boolean fromGoogle, BaseActivity activity, final PurchaseCallback callback) {
        // Mirrors verifySubscription for in-app items and sends the same fields, including the
        // duration-times-price amount.
        ApiClient.buildUserIdentity().reportInAppPurchase(activity, product.getDurationMonths(), purchase.getToken(), purchase.getSignature(), purchase.getSku(),
                product.getPricePerMonth() * product.getDurationMonths(), product.getProductId(), fromGoogle, new ApiClient.CompletionListener() {
                    @Override
                    public void onError(int status) {
                        if (callback != null)
                            callback.onFailure();
                    }

                    @Override
                    public void onSuccess() {
                        if (callback != null)
                            callback.onSuccess();
                    }
                }, new ApiClient.CodeListener() {
                    @Override
                    public void onError(int status) {
                        if (callback != null)
                            callback.onFailure();
                    }
                });
    }

    public static boolean isPurchaseInProgress() {
        return purchaseInProgress;
    }
}
