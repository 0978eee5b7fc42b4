/*
 * Holds the client configuration that ConfigManager.parseConfig reads from the "app" object of a
 * JSON document: server addresses, per-service endpoints, supported languages, favourite cities,
 * messaging, analytics and ad keys, usage limits, GPS settings and the enum display order. Keys
 * names the JSON properties the parser looks up, and Keys.Limits names the entries of the limits
 * map. Most members are plain getters and setters, but endpoints and supported languages are built
 * one item at a time. The whole parsed object is also kept as the model, so getAffiliateLink can
 * read a property on demand.
 */
package com.pelrorel.social_core_lib.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import com.pelrorel.social_core_lib.entities.DisplayName;

import org.json.JSONObject;

public class AppConfig {
	
	/**
	 * Each name declared directly in this class is looked up in a JSONObject by
	 * ConfigManager.parseConfig or getAffiliateLink, so changing a value changes which property
	 * the input must carry.
	 */
	public static class Keys{

		public static String idKey = "id";
		public static String appIdKey = "appId";
		public static String serverKey = "server";
		public static String imageServerKey = "imageServer";
		
		public static String endpointsKey = "endpoints";
		public static String serviceKey = "service";
		public static String urlKey = "url";	

		public static String supportedLanguagesKey = "supportedLanguages";
		public static String favoriteCitiesKey = "favoriteCities";
		public static String badWordsRegexKey = "badWordsRegex";
		
		/**
		 * The pubnubKeys object must carry publishKey, subscribeKey and secretKey, and the same
		 * three names are reused as keys of the pubnubKeys map, so
		 * getPubnubKeys().get(Keys.publishKey) reads the parsed value.
		 */
		public static String pubnubKeysKey = "pubnubKeys";
		public static String publishKey = "publishKey";
		public static String subscribeKey = "subscribeKey";
		public static String secretKey = "secretKey";
		
		public static String elviriaKeysKey = "elviriaKeys";
		public static String googleAnalyticsKeysKey = "googleAnalyticsKeys";
		/**
		 * Same text as appIdKey, but read from the elviria object rather than the app object, so the
		 * two never collide.
		 */
		public static String elviriaAppIdKey = "appId";
		public static String elviriaAppTokenKey = "appToken";
		public static String elviriaBackendUrlKey = "backendUrl";
		
		public static String bannersConfigKey = "bannersKey";
		public static String millenialKeysKey = "millenialKeys";
		public static String smaatoKeysKey = "smaatoKeys";
		
		public static String limitsKey = "limits";
		
		public static String gpsChangeDistanceKey = "gpsChangeDistance";
		public static String gpsFrequencyKey = "gpsFrequency";
		
		public static String systemUserIdKey = "systemUserId";
		
		public static String lorrinoKeysKey = "lorrinoKeys";
		
		public static String saveScreenViewsKey = "saveScreenViews";
		
		public static String androidStoreUrlKey = "androidStoreUrl";
		public static String iosStoreUrlKey = "iosStoreUrl";
		
		public static String extendedKey = "extended";
		/**
		 * This is also the only key copied into the extended map, under the same name.
		 */
		public static String hostUrlDomainKey = "host_url_domain";
		/**
		 * No field stores this value; getAffiliateLink reads it from the stored model on every
		 * call.
		 */
		public static String affiliateLinkKey = "affiliateLink";
		
		/**
		 * These names serve both as properties of the limits JSON object and as keys of the limits
		 * map. A get on the map returns null for any name the parser did not put, so unboxing that
		 * result to int throws NullPointerException.
		 */
		public static class Limits{

			public static String maxSparksPerDay = "maxSparksPerDay"; 
			public static String concurrentFilters = "concurrentFilters"; 
			public static String freeMaxSearchResults = "freeMaxSearchResults";
			public static String freeSparksToChoose = "freeSparksToChoose"; 
			public static String maxDayFilters = "maxDayFilters";
			public static String maxFavorites = "maxFavorites"; 
			public static String maxChatsStarts = "maxChatsStarts"; 
			public static String maxSearchResults = "maxSearchResults"; 
			public static String freeVideoChatPerDay = "freeVideoChatPerDay"; 
			public static String freeMaxProfileSwipes = "freeMaxProfileSwipes"; 
			public static String freeMaxUserDeletions = "freeMaxUserDeletions";
			public static String maxSurveyKinksToChoose = "maxSurveyKinksToChoose";

			/**
			 * parseConfig stores only one of these two, chosen by app flavour: maxEliteTypes for
			 * WHIPLR, and maxActiveActivities for every other flavour.
			 */
			public static String maxActiveActivities = "maxActiveActivities";  		
			public static String maxEliteTypes = "maxEliteTypes";

			public static String maxProfilePictures = "maxProfilePictures"; 
			public static String maxCategoryPictures = "maxCategoryPictures"; 
			public static String maxEventPictures = "maxEventPictures"; 
			public static String maxPrivatePictures = "maxPrivatePictures"; 
			public static String maxStartingChatMessagesForFree = "maxStartingChatMessagesForFree"; 
			
		}
	}

	// Attributes. Client Config
	 private String clientIdDefault = null;
	 /**
	  * ConfigManager.getAppFlavor resolves this into an AppTypes.Orientation, and parseConfig uses
	  * that flavour to pick which limits to load, so it must be set before the limits are parsed.
	  */
	 private String appId;
	 private String server;
	 /**
	  * As set by parseConfig, this value has "/" appended to whatever was configured, even when
	  * the configured value already ends in one.
	  */
	 private String imageServer;
	 /**
	  * Null until the first addEndpoint call; it maps a service name to its URL.
	  */
	 private HashMap<String, String> endpoints;
	 /**
	  * Null until the first addSupportedLanguage call; entries keep the order they were added in,
	  * and repeats are not removed.
	  */
	 private ArrayList<String> supportedLanguages;
	 private ArrayList<DisplayName> favoriteCities;
	 private String badWordsRegex;	 
	 
	 private HashMap<String, String> elviriaKeys;	 
	 private String googleAnalyticsKey;
	 /**
	  * These three ids stay 0 when the smaatoKeys object or the matching property is absent,
	  * because parseConfig calls the setters only for values that are present.
	  */
	 private long smaatoPublisherId;
	 private long smaatoBannerId;
	 private long smaatoInterstitialId;
	 private String androidBannerKey;
	 private String androidInterstitialKey;
	 private String millenialBannerKey;
	 private String millenialInterstitialKey;
	 
	 /**
	  * These four are set only when a banners object exists. Each then falls back to a string
	  * resource when its own property is missing; without a banners object they stay null.
	  */
	 private String shotsAdKey;
	 private String groupsAdKey;
	 private String eventsAdKey;
	 private String profilesAdKey;
	 
	 /**
	  * parseConfig replaces this with a new map on every run, filled from the limits object with a
	  * default for each key.
	  */
	 private HashMap<String, Integer> limits;
	 /**
	  * Holds publishKey, subscribeKey, secretKey and "origin"; the origin value is null when the
	  * input has none.
	  */
	 private HashMap<String, String> pubnubKeys;
	 private int gpsChangeDistance;
	 private int gpsFrequency;
	 
	 /**
	  * parseConfig never leaves this empty, because a missing or empty value becomes "0".
	  */
	 private String systemUserId;
	 
	 private String lorrinoKey;
		
	 /**
	  * False unless the config sets saveScreenViews.
	  */
	 private boolean saveScreenViews;
	 
	 private String iosStoreUrl;
	 private String androidStoreUrl;

	 /**
	  * Maps an enum prefix such as "Gender_" (the enum name plus an underscore) to the full item
	  * keys, such as "Gender_2", in display order. ConfigManager.readEnumsOrder looks it up by
	  * that prefix and parses the code after it. It is null when the config has no enumsOrder
	  * object.
	  */
	 HashMap<String,ArrayList<String>> enumsOrder;
	 
	 /**
	  * Each parse creates a new empty map here; it holds host_url_domain only when the extended
	  * object carries a non-null value for it.
	  */
	 private HashMap<String, String> extended;

	 /**
	  * Lets properties that have no field of their own, such as the affiliate link, be read later.
	  */
	 private JSONObject model;
	
	/**
	 * Adds a new endpoint 
	 * @param service service name
	 * @param url endpoint url
	 */
	public void addEndpoint(String service, String url){
		
		// Created lazily, so a config with no endpoints keeps the map null; getEndpoint checks for
		// that case.
		if(endpoints == null){
			endpoints = new HashMap<String,String>();
		}
		
		// A second call for the same service replaces the earlier URL.
		endpoints.put(service, url);
	}
	
	/**
	 * Obtains the desired endpoint
	 * @param service
	 */
	public String getEndpoint(String service){
		// Returns null both when no endpoint was ever added and when this service is unknown.
		return endpoints==null?null:endpoints.get(service);
	}
	
	/**
	 * Adds a new localized supported language 
	 * @param language language name (Ex. en-us)
	 */
	public void addSupportedLanguage(String language){
		
		// Created lazily; getSupportedLanguages returns null until the first language is added.
		if(supportedLanguages == null){
			supportedLanguages = new ArrayList<String>();
		}
		
		// Appends without checking for repeats.
		supportedLanguages.add(language);
	}
		
	/**
	 * Keeps only the part before the first hyphen and names it in the default display locale. For
	 * example, "en-us" splits into ["en","us"], and new Locale("en").getDisplayName() gives
	 * "English" when that locale is English. A code with no hyphen is used whole, and a null
	 * argument throws NullPointerException.
	 */
	public String toLanguageName(String language){
		
		String[] codes = language.split("-");		
    	
		return new Locale(codes[0]).getDisplayName();
	}
	
	/**
	 * Backed by clientIdDefault, which parseConfig fills from the "id" property; it is null before
	 * that.
	 */
	public String getClientId() {
		return clientIdDefault;
	}

	public void setClientId(String clientId) {
		this.clientIdDefault = clientId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}
	
	public String getImageServer(){
		return imageServer;
	}
	
	public void setImageServer(String imageServer){
		this.imageServer = imageServer;
	}

	public ArrayList<String> getSupportedLanguages() {
		return supportedLanguages;
	}

	public HashMap<String, String> getPubnubKeys() {
		return pubnubKeys;
	}

	public void setPubnubKeys(HashMap<String, String> pubnubKeys) {
		this.pubnubKeys = pubnubKeys;
	}
	
	public HashMap<String, String> getElviriaKeys() {
		return elviriaKeys;
	}
	
	public void setElviriaKeys(HashMap<String, String> elviriaKeys) {
		this.elviriaKeys = elviriaKeys;
	}		
	
	public String getAndroidBannerKey() {
		return androidBannerKey;
	}
	
	public void setAndroidBannerKey(String androidBannerKey) {
		this.androidBannerKey = androidBannerKey;
	}	
	
	public String getAndroidInterstitialKey() {
		return androidInterstitialKey;
	}
	
	public void setAndroidInterstitialKey(String androidInterstitialKey) {
		this.androidInterstitialKey = androidInterstitialKey;
	}

	public long getSmaatoPublisherId() {
		return smaatoPublisherId;
	}

	public void setSmaatoPublisherId(long smaatoPublisherId) {
		this.smaatoPublisherId = smaatoPublisherId;
	}

	public long getSmaatoBannerId() {
		return smaatoBannerId;
	}

	public void setSmaatoBannerId(long smaatoBannerId) {
		this.smaatoBannerId = smaatoBannerId;
	}
	
	public long getSmaatoInterstitialId() {
		return smaatoInterstitialId;
	}

	public void setSmaatoInterstitialId(long smaatoInterstitialId) {
		this.smaatoInterstitialId = smaatoInterstitialId;
	}

	public void setMillenialBannerKey(String key) {
		this.millenialBannerKey = key;
	}
	
	public void setMillenialInterstitialKey(String key) {
		this.millenialInterstitialKey = key;
	}
	
	public String getGoogleAnalyticsKey() {
		return googleAnalyticsKey;
	}

	public void setGoogleAnalyticsKey(String googleAnalyticsKey) {
		this.googleAnalyticsKey = googleAnalyticsKey;
	}

	/**
	 * Returns the stored map itself, so any change a caller makes is seen by every later reader.
	 */
	public HashMap<String, Integer> getLimits() {
		return limits;
	}

	public void setLimits(HashMap<String, Integer> limits) {
		this.limits = limits;
	}

	public ArrayList<DisplayName> getFavoriteCities() {
		return favoriteCities;
	}

	public void setFavoriteCities(ArrayList<DisplayName> favoriteCities) {
		this.favoriteCities = favoriteCities;
	}

	public String getBadWordsRegex() {
		return badWordsRegex;
	}

	public void setBadWordsRegex(String badWordsRegex) {
		this.badWordsRegex = badWordsRegex;
	}

	public int getGpsFrequency() {
		return gpsFrequency;
	}

	public String getLorrinoKey() {
		return lorrinoKey;
	}

	public void setLorrinoKey(String lorrinoKey) {
		this.lorrinoKey = lorrinoKey;
	}

	public void setGpsFrequency(int gpsFrequency) {
		this.gpsFrequency = gpsFrequency;
	}	
	
	public String getSystemUserId() {
		return systemUserId;
	}

	public void setSystemUserId(String systemUserId) {
		this.systemUserId = systemUserId;
	}
		
	public HashMap<String,ArrayList<String>> getEnumsOrder() {
		return enumsOrder;
	}

	public void setEnumsOrder(HashMap<String,ArrayList<String>> enumsOrder) {
		this.enumsOrder = enumsOrder;
	}		
	
	public int getGpsChangeDistance() {
		return gpsChangeDistance;
	}

	public void setGpsChangeDistance(int gpsChangeDistance) {
		this.gpsChangeDistance = gpsChangeDistance;
	}
	
	public boolean getSaveScreenViews() {
		return saveScreenViews;
	}

	public void setSaveScreenViews(boolean saveScreenViews) {
		this.saveScreenViews = saveScreenViews;
	}
	
	public String getIosStoreUrl() {
		return iosStoreUrl;
	}

	public void setIosStoreUrl(String iosStoreUrl) {
		this.iosStoreUrl = iosStoreUrl;
	}
	
	public String getAndroidStoreUrl() {
		return androidStoreUrl;
	}	
	
	public void setAndroidStoreUrl(String androidStoreUrl) {
		this.androidStoreUrl = androidStoreUrl;
	}
	
	public String getShotsAdKey() {
		return shotsAdKey;
	}

	public void setShotsAdKey(String shotsAdKey) {
		this.shotsAdKey = shotsAdKey;
	}

	public String getGroupsAdKey() {
		return groupsAdKey;
	}

	public void setGroupsAdKey(String groupsAdKey) {
		this.groupsAdKey = groupsAdKey;
	}

	public String getEventsAdKey() {
		return eventsAdKey;
	}

	public void setEventsAdKey(String eventsAdKey) {
		this.eventsAdKey = eventsAdKey;
	}

	public String getProfilesAdKey() {
		return profilesAdKey;
	}

	public void setProfilesAdKey(String profilesAdKey) {
		this.profilesAdKey = profilesAdKey;
	}	
	
	public HashMap<String, String> getExtended() {
		return extended;
	}

	public void setExtended(HashMap<String, String> extended) {
		this.extended = extended;
	}	

	/**
	 * The parsed "app" object of the app model; null until ConfigManager.parseConfig has run.
	 */
	public JSONObject getModel() {
		return model;
	}

	public void setModel(JSONObject model) {
		this.model = model;
	}

	/**
	 * Read on each call rather than stored. It returns null when no model is set or the property
	 * is absent, because optString is given null as its fallback.
	 */
	public String getAffiliateLink() {
		return model == null ? null : model.optString(Keys.affiliateLinkKey, null);
	}
}
