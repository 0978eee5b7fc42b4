// Stand-in for the Play in-app billing helper: set-up succeeds, nothing is owned, a purchase ends unpaid unless a test called testPay.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static final Map<String, Purchase> paid = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /**
     * The context and key are ignored, whereas the real helper binds the billing service and
     * checks purchase signatures with this key.
     */
    public IabHelper(Context context, String base64PublicKey) {}

    /** For tests only: the sku counts as paid and owned until it is consumed. */
    public static synchronized void testPay(String itemType, String sku) {
        paid.put(sku, new Purchase(itemType, sku));
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        handler.post(() -> {
            setupDone = true;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        });
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public void dispose() {
        setupDone = false;
    }

    /**
     * Always false; the real helper returns true for its own request code and delivers the
     * purchase result from that intent.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Skips the real helper's setup-done check and purchase screen; the outcome is posted straight
     * to the main looper.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        Purchase purchase;
        synchronized (IabHelper.class) {
            purchase = paid.get(sku);
        }
        IabResult result = purchase != null ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                : new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Not paid");
        handler.post(() -> listener.onIabPurchaseFinished(result, purchase));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        Inventory inventory;
        synchronized (IabHelper.class) {
            inventory = new Inventory(new HashMap<>(paid));
        }
        handler.post(() -> listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory));
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        IabResult result = consume(purchase);
        handler.post(() -> listener.onConsumeFinished(purchase, result));
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        List<IabResult> results = new ArrayList<>();
        for (Purchase purchase : purchases) results.add(consume(purchase));
        handler.post(() -> listener.onConsumeMultiFinished(purchases, results));
    }

    private static synchronized IabResult consume(Purchase purchase) {
        if (purchase != null && paid.remove(purchase.getSku()) != null)
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
        return new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned");
    }
}
