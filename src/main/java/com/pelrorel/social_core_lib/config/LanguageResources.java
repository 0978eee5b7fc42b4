/*
 * Holds one language's metadata from a "langs" entry together with its translation tables;
 * ConfigManager.parseLanguageResources sets the metadata once per code and merges dict entries
 * into the tables.
 */
package com.pelrorel.social_core_lib.config;

public class LanguageResources {

	public static class ResourceKeys{

		public static String appIdKey = "appId";
		public static String enUsKey = "en_us";

		public static String resourceSiteIdKey = "resourceSiteId";

		public static String languageKey = "language";
		public static String lastModifiedKey = "lastModified";

		public static String dictKey = "dict";

		public static String enumsKey = "enums";
		public static String stringsKey = "strings";
		public static String objectIdsKey = "objectids";
	}

	private String appId;
	private int resourceSiteId;
	private String language;
	private String lastModified;
	
	/**
	 * Created with the object and replaced by no setter, so repeated parses merge into the same
	 * tables.
	 */
	TranslationTables translations = new TranslationTables();

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setResourceSiteId(int resourceSiteId) {
		this.resourceSiteId = resourceSiteId;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public TranslationTables getTranslations() {
		return translations;
	}
}
