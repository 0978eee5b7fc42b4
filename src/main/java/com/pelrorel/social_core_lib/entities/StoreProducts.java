/*
 * Parses a store response into two ProductOffer lists, one from the items array and one from the
 * products array.
 */
package com.pelrorel.social_core_lib.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreProducts {
	private ArrayList<ProductOffer> items;
	private ArrayList<ProductOffer> products;
	
	public StoreProducts(JSONObject json_products) {
		load(json_products);
	}
	
	public void load(JSONObject json_products) {
		try {
			JSONArray itemsArray = json_products.optJSONArray("items");
			// A missing key leaves the matching list null rather than empty.
			if (itemsArray != null) {
				items = new ArrayList<ProductOffer>();
				for (int i = 0; i < itemsArray.length(); i++) {
					// ProductOffer handles its own missing-field errors, so an incomplete offer is
					// still added. A non-object element throws here instead, which ends parsing,
					// including the products array.
					ProductOffer product = new ProductOffer(itemsArray.getJSONObject(i));
					items.add(product);
				}
			}

			JSONArray array_products = json_products.optJSONArray("products");
			if (array_products != null) {
				products = new ArrayList<ProductOffer>();
				for (int i = 0; i < array_products.length(); i++) {
					ProductOffer product = new ProductOffer(array_products.getJSONObject(i));
					products.add(product);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<ProductOffer> getItems() {
		return items;
	}

	public ArrayList<ProductOffer> getProducts() {
		return products;
	}
}
