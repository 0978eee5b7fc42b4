// Stand-in for the in-app billing helper's Inventory: no store listings; owns only what a test paid for.
package com.android.vending.billing.util;

import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases;

    Inventory(Map<String, Purchase> purchases) {
        this.purchases = purchases;
    }

    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
