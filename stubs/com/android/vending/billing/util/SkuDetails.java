// Stand-in for the in-app billing helper's SkuDetails: a store listing.
package com.android.vending.billing.util;

public class SkuDetails {
    private final String title, price, description;

    /**
     * Takes plain strings; the real class parses JSON.
     */
    public SkuDetails(String title, String price, String description) {
        this.title = title;
        this.price = price;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }
}
