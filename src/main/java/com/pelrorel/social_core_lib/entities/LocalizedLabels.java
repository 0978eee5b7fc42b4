/*
 * Holds three label strings read from the JSON keys "1", "2" and "3", each resolved through
 * ConfigManager's getLocalizedString. If a key is missing, the exception is printed, and that
 * label and the ones after it stay null.
 */
package com.pelrorel.social_core_lib.entities;

import android.content.Context;

import com.pelrorel.social_core_lib.config.ConfigManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalizedLabels {
	private String text1;
	private String text2;
	private String text3;
	
	/**
	 * Leaves all three labels null.
	 */
	public LocalizedLabels() {
		
	}
	
	public LocalizedLabels(Context context, JSONObject json_labels) {
		load(context, json_labels);
	}
	
	public void load(Context context, JSONObject json_labels) {
		try {			
			text1 = ConfigManager.getInstance().getLocalizedString(context, json_labels.getString("1"));
			text2 = ConfigManager.getInstance().getLocalizedString(context, json_labels.getString("2"));
			text3 = ConfigManager.getInstance().getLocalizedString(context, json_labels.getString("3"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getText1() {
		return text1;
	}
	
	public String getText2() {
		return text2;
	}
	
	public String getText3() {
		return text3;
	}
}
