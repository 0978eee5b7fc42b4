package com.pelrorel.social_core_lib.config;

import java.util.HashMap;

/**
 * The three translation tables of one language: enums, strings and object ids.
 */
public class TranslationTables {

	private HashMap<String, String> enums = new HashMap<String, String>();
	private HashMap<String, String> strings = new HashMap<String, String>();
	private HashMap<String, String> objectIds = new HashMap<String, String>();

	public HashMap<String, String> getEnums() {
		return enums;
	}

	public HashMap<String, String> getStrings() {
		return strings;
	}

	public HashMap<String, String> getObjectIds() {
		return objectIds;
	}
}
