// Stand-in for Google Analytics HitBuilders: builds an item hit as a map of its fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ItemBuilder {
        private final Map<String, String> hit = new HashMap<>();

        private ItemBuilder put(String key, Object value) {
            // This stub uses plain names and sets no hit type, while the real builder uses
            // &-prefixed Measurement Protocol keys.
            hit.put(key, String.valueOf(value));
            return this;
        }

        public ItemBuilder setTransactionId(String id) { return put("transactionId", id); }

        public ItemBuilder setName(String name) { return put("name", name); }

        public ItemBuilder setSku(String sku) { return put("sku", sku); }

        public ItemBuilder setCategory(String category) { return put("category", category); }

        public ItemBuilder setPrice(double price) { return put("price", price); }

        public ItemBuilder setQuantity(long quantity) { return put("quantity", quantity); }

        public ItemBuilder setCurrencyCode(String code) { return put("currencyCode", code); }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }
}
