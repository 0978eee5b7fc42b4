/*
 * Converts metric weights, heights and distances into display strings in US or metric units, and
 * holds the user's unit region and language. Both settings are cached in static fields and loaded
 * lazily from AppPreferences on first read. When no region is stored, one is derived from the
 * default locale's country and saved back. When no language is stored, it is taken from the
 * default locale. Every format method calls getRegion, so the first formatting call may read
 * preferences.
 */
package com.pelrorel.social_core_lib.utils;

import android.content.Context;

import java.util.Locale;

public class LocaleUnits {

	/**
	 * NONE means "not loaded yet", and getRegion treats it as a cache miss.
	 */
	private static AppTypes.Region region = AppTypes.Region.NONE;

	/**
	 * A null value means "not loaded yet"; once set, getLanguage stops consulting preferences.
	 */
	private static String language = null;

	private static double lbsPerKg = 2.20462262;
	private static double milesPerKm = 0.621371192;

	public static AppTypes.Region getRegion(Context context) {
		if (region==AppTypes.Region.NONE) {
			region = AppPreferences.getInstance().getPreferredUnits(context);
			if(region==AppTypes.Region.NONE)
				setRegion(context,detectRegion());
		}
		return region;
	}

	public static void setRegion(Context context, AppTypes.Region newRegion) {
		region = newRegion;
        AppPreferences.getInstance().setPreferredUnits(context, newRegion);
	}

	private static AppTypes.Region detectRegion() {
		Locale locale = Locale.getDefault();
		return regionForLocale(locale);
	}

	private static AppTypes.Region regionForLocale(Locale locale) {
		String countryCode = locale.getCountry();
		// Only these three country codes map to US units; every other code, including an empty
		// one, maps to UK.
		if ("US".equals(countryCode)) // United States
			return AppTypes.Region.US;
		else if ("LR".equals(countryCode)) // Liberia
			return AppTypes.Region.US;
		else if ("MM".equals(countryCode)) // Burma
			return AppTypes.Region.US;
		else // Rest of the world
			return AppTypes.Region.UK;
	}
	
	

	public static String getLanguage(Context context) {
		if (language==null) {
			language = AppPreferences.getInstance().getPreferredLanguage(context);
			if(language==null){
				// For example, the default locale en_US becomes "en-us".
				language = Locale.getDefault().toString().replace("_", "-").toLowerCase();
			}
		}
		return language;
	}
	
	public static void setLanguage(Context context, String newLanguage) {
		language = newLanguage;
        AppPreferences.getInstance().setPreferredLanguage(context, newLanguage);
	}

	public static String formatWeight(double kg, Context context) {
		if (getRegion(context) == AppTypes.Region.US) {
			// The value is truncated, not rounded: 70 kg × 2.20462262 = 154.32, giving "154lbs".
			int lbs = (int) (lbsPerKg * kg);
			return lbs + "lbs";
		} else {
			int wholeKg = (int) kg;
			return wholeKg + "kg";
		}
	}

	public static String formatWeightNumber(double kg, Context context) {
		if (getRegion(context) == AppTypes.Region.US) {
			int lbs = (int) (lbsPerKg * kg);
			return "" + lbs;
		} else {
			int wholeKg = (int) kg;
			return "" + wholeKg;
		}
	}

	public static String formatHeight(double cm, Context context) {
		if (getRegion(context) == AppTypes.Region.US) {
			// The inch count is rounded once, then split into feet: 180 cm is 70.87 in, giving 5ft 11in.
			int in = (int) Math.round(cm / 2.54);
			return in / 12 + "ft " + in % 12 + "in";
		} else {
			// Below one metre the raw double is printed, so 95.5 gives "95.5cm".
			if (cm < 100)
				return cm + "cm";
			else {
				// The cast applies to cm before the division, so 183.7 becomes 183, giving "1m
				// 83cm".
				int m = (int) cm / 100;
				int cmR = (int) cm % 100;
				return m + "m " + cmR + "cm";
			}
		}

	}

	public static String formatHeightShort(double cm, Context context) {
		if (getRegion(context) == AppTypes.Region.US) {
			double ft = cm / 30.48;
			int wholeFeet = (int) ft;
			double in = cm / 2.54;
			// Feet and inches are each truncated, unlike formatHeight, which rounds: 180 cm is
			// 5.905 ft and 70.87 in, so 70 − 60 = 10 and the result is 5'10".
			int inchesOverFeet = (int) in - (wholeFeet * 12);
			return (int) ft + "'" + inchesOverFeet + "\"";
		} else {
			if (cm < 100)
				return cm + "cm";
			else {
				int m = (int) cm / 100;
				int cmR = (int) cm % 100;
				// 175 cm gives "1.75"; 105 cm gives "1.05", because the remainder is
				// zero-padded.
				return m + "." + (cmR < 10 ? "0" : "") + cmR;
			}
		}

	}

	public static String formatDistance(double km, Context context) {
		// NaN yields an empty string before any region lookup.
		if (Double.isNaN(km)) {
			return "";
		}
		
		if (getRegion(context) == AppTypes.Region.US) {
			double ml = milesPerKm * km;
			// The cap is tested on the same rounded value that is displayed, so the shown number
			// never exceeds 500.
			if (AppUtils.roundTo(ml, 1) <= 500) {
				return AppUtils.roundTo(ml, 1) + " miles";
			} else {
				return "500+" + " miles";
			}
		} else {

			if (AppUtils.roundTo(km, 1) <= 500) {
				return AppUtils.roundTo(km, 1) + " km";
			} else {
				return "500+" + " km";
			}

		}

	}

}
