/*
 * Describes one purchasable offer parsed from JSON: duration in months, discount percent, monthly
 * price, product id and sort order. Promo text and title are not in the JSON and are set
 * afterwards through their setters. Fields are read in order, so a missing key stops parsing and
 * leaves that field and the ones after it at 0 or null.
 */
package com.pelrorel.social_core_lib.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductOffer {
	private int durationMonths;
	private int discountPercent;
	private double pricePerMonth;
	private String productId;
	private int sortOrder;
	
	// client side
	private String promoText;
	private String title;
	
	public ProductOffer() {
		
	}
	
	public ProductOffer(JSONObject json_product) {
		load(json_product);
	}
	
	public void load(JSONObject json_product) {
		try {
			durationMonths = json_product.getInt("duration");
			discountPercent = json_product.getInt("discountPercent");
			pricePerMonth = json_product.getDouble("pricePerMonth");
			productId = json_product.getString("productId");
			// The JSON key is sortId, not sortOrder.
			sortOrder = json_product.getInt("sortId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	public int getDurationMonths() {
		return durationMonths;
	}
	
	public int getDiscountPercent() {
		return discountPercent;
	}
	
	public double getPricePerMonth() {
		return pricePerMonth;
	}
	
	public String getProductId() {
		return productId;
	}
	
	public String getPromoText() {
		return promoText;
	}
	
	public void setPromoText(String promoText) {
		this.promoText = promoText;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
}
