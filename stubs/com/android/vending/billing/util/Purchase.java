// Stand-in for the in-app billing helper's Purchase: an owned item.
package com.android.vending.billing.util;

public class Purchase {
    private final String itemType, sku;

    Purchase(String itemType, String sku) {
        this.itemType = itemType;
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return itemType + ":" + sku;
    }

    public String getSignature() {
        return "";
    }
}
