/*
 * Keeps one process-wide manager that turns a configuration JSON document into an AppConfig and a
 * table of LanguageResources keyed by language code, then answers lookups against them. init must
 * run before getInstance returns anything but null, and parseConfig must run before lookups have
 * any data. parseConfig walks the "app" object in a fixed order, stores the "token", merges each
 * object in "langs" through parseLanguageResources, and hands "activitySections" to
 * ActivitySectionRegistry. getLocalizedString and getEnumValues pick the table for the language
 * LocaleUnits reports for the context, and parseConfig may itself reset that language to "en-us".
 * A JSONException stops parsing where it occurs and is only printed, so all later steps are
 * skipped.
 */
package com.pelrorel.social_core_lib.config;


import com.pelrorel.resources.R;
import android.content.Context;

import com.pelrorel.social_core_lib.config.LanguageResources.ResourceKeys;
import com.pelrorel.social_core_lib.entities.DisplayName;
import com.pelrorel.social_core_lib.enumerators.GeneralEnumerator;
import com.pelrorel.social_core_lib.useractivities.ActivitySectionRegistry;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.LocaleUnits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {

	/**
	 * Top-level property names of the document passed to parseConfig; "app" is required, while
	 * "token" and "langs" are optional.
	 */
	public static class ConfigKeys{

		public static String appKey = "app";
		public static String langsKey = "langs";
		
		public static String tokenKey = "token";
	}

	private static volatile ConfigManager instance;

	/**
	 * Created in the constructor and never reassigned, so a reference from getConfig stays valid
	 * across later parses; parseConfig only updates its contents.
	 */
	private AppConfig config;
	/**
	 * Taken before any parsing step, so it holds the input text even when the parse then fails.
	 */
	private String rawJson;
	/**
	 * Comes from the document's "token" or from setToken; each parseConfig overwrites it and
	 * leaves it empty when the property is absent.
	 */
	String token;

	/**
	 * Keyed by the codes used in "langs". Lookups use LocaleUnits.getLanguage(context), so those
	 * codes must match its format exactly for any translation to be found.
	 */
	HashMap<String, LanguageResources> languageResources;

	/*
	 	------------------------------------
	 			 Constructors
	 	------------------------------------	 
	 */	
	 private ConfigManager(){
		// Private, so instances come only from init; it starts with an empty language table and an
		// empty AppConfig.
		languageResources = new HashMap<String, LanguageResources>();
		config = new AppConfig();
	}

	/**
	 * Required values are read with get methods, which throw JSONException on a missing key and
	 * end the parse; optional values use opt methods with defaults. Values already set stay set,
	 * so a parse that is cut short leaves the config partly filled and never reaches setModel.
	 */
	public void parseConfig(JSONObject json, Context context){

		try {
			
			rawJson = json.toString();

			// app

			JSONObject appConfig = json.getJSONObject(ConfigKeys.appKey);
			
			token = json.optString(ConfigKeys.tokenKey);

			// The order of steps matters here: appId must be set before the limits block, because
			// getAppFlavor reads it there.
			config.setClientId(appConfig.getString(AppConfig.Keys.idKey));

			config.setAppId(appConfig.getString(AppConfig.Keys.appIdKey));

			config.setServer(appConfig.getString(AppConfig.Keys.serverKey));

			// The slash is added unconditionally to whatever the config holds.
			config.setImageServer(appConfig.getString(AppConfig.Keys.imageServerKey)+"/");
			
			config.setAndroidStoreUrl(appConfig.getString(AppConfig.Keys.androidStoreUrlKey));
			
			config.setIosStoreUrl(appConfig.getString(AppConfig.Keys.iosStoreUrlKey));
			
			String systemUserId = appConfig.optString(AppConfig.Keys.systemUserIdKey);
			// optString yields "" for a missing key
			if(systemUserId!=null && !systemUserId.isEmpty()){
				config.setSystemUserId(systemUserId);
			}else{
				config.setSystemUserId("0");
			}
			
			// Endpoints
			JSONArray endpointsArr = appConfig.getJSONArray(AppConfig.Keys.endpointsKey);
			// Each item needs both service and url; when a service repeats, its last URL wins.
			for(int i = 0; i < endpointsArr.length(); i++){
				JSONObject endpoint = endpointsArr.getJSONObject(i);

				String service = endpoint.getString(AppConfig.Keys.serviceKey);
				String url = endpoint.getString(AppConfig.Keys.urlKey);

				config.addEndpoint(service, url);
			}

			// PubNub
			JSONObject pubnub = appConfig.getJSONObject(AppConfig.Keys.pubnubKeysKey);
			
			// A new map on every parse, filled with the three required keys plus an optional
			// origin.
			config.setPubnubKeys(new HashMap<String, String>());
			config.getPubnubKeys().put(AppConfig.Keys.publishKey, pubnub.getString(AppConfig.Keys.publishKey));
			config.getPubnubKeys().put(AppConfig.Keys.subscribeKey, pubnub.getString(AppConfig.Keys.subscribeKey));
			config.getPubnubKeys().put(AppConfig.Keys.secretKey, pubnub.getString(AppConfig.Keys.secretKey));
			// With null as the fallback, a missing origin puts a null value, which HashMap
			// accepts.
			config.getPubnubKeys().put("origin", pubnub.optString("origin", null));

			// Elviria

			JSONObject elviria = appConfig.getJSONObject(AppConfig.Keys.elviriaKeysKey);
			
			// The elviriaKeys object and all three of its properties are required.
			config.setElviriaKeys(new HashMap<String, String>());
			config.getElviriaKeys().put(AppConfig.Keys.elviriaAppIdKey, elviria.getString(AppConfig.Keys.elviriaAppIdKey));
			config.getElviriaKeys().put(AppConfig.Keys.elviriaAppTokenKey, elviria.getString(AppConfig.Keys.elviriaAppTokenKey));
			config.getElviriaKeys().put(AppConfig.Keys.elviriaBackendUrlKey, elviria.getString(AppConfig.Keys.elviriaBackendUrlKey));		 

			// Reset to an empty map before the optional extended object is read, so values from a
			// previous parse do not remain.
			config.setExtended(new HashMap<String, String>());

			
			// isNull is true both for a missing property and for an explicit JSON null, so either
			// one skips the block.
			if(!appConfig.isNull(AppConfig.Keys.extendedKey)){
				JSONObject extended = appConfig.getJSONObject(AppConfig.Keys.extendedKey);						
				if(!extended.isNull(AppConfig.Keys.hostUrlDomainKey)){				
					config.getExtended().put(AppConfig.Keys.hostUrlDomainKey, extended.getString(AppConfig.Keys.hostUrlDomainKey));
				}
			}

			// Read from appConfig, not from extended, whether or not an extended object is
			// present.
			JSONObject lorrinoKeys = appConfig.optJSONObject(AppConfig.Keys.lorrinoKeysKey);
			if(lorrinoKeys!=null){					
				// androidKey is required once the lorrinoKeys object exists.
				config.setLorrinoKey(lorrinoKeys.getString("androidKey"));				
				// Sets a JVM-wide system property that any code in the process can read; a later
				// config without baseUrl leaves the earlier value in place.
				if(lorrinoKeys.has("baseUrl")) System.setProperty("lorrino.baseUrl", lorrinoKeys.getString("baseUrl"));
			}
			
			// Banner ad IDs
			JSONObject bannersObject = appConfig.optJSONObject(AppConfig.Keys.bannersConfigKey);
			// When bannersKey is absent, none of these setters run, so the four section ad keys
			// stay null instead of taking the resource defaults.
			if (bannersObject != null) {
				if (!bannersObject.isNull("android"))
					config.setAndroidBannerKey(bannersObject.getString("android"));
				if (!bannersObject.isNull("androidInterstitial"))
					config.setAndroidInterstitialKey(bannersObject.getString("androidInterstitial"));
				
				// Each section key falls back to a string resource from R.string when its property
				// is missing; this is one reason parseConfig needs a Context.
				config.setShotsAdKey(bannersObject.optString("androidshotsAd", context.getString(R.string.shotsAd)));
				config.setGroupsAdKey(bannersObject.optString("androidgroupsAd", context.getString(R.string.groupsAd)));
				config.setEventsAdKey(bannersObject.optString("androideventsAd", context.getString(R.string.eventsAd)));				
				config.setProfilesAdKey(bannersObject.optString("androidprofilesAd", context.getString(R.string.profilesAd)));
			}
			
			// Millennial IDs
			JSONObject millennialObject = appConfig.optJSONObject(AppConfig.Keys.millenialKeysKey);
			if (millennialObject != null) {
				if (!millennialObject.isNull("androidBanner"))
					config.setMillenialBannerKey(millennialObject.getString("androidBanner"));
				if (!millennialObject.isNull("androidInterstitial"))
					config.setMillenialInterstitialKey(millennialObject.getString("androidInterstitial"));
			}
			
			// Smaato IDs
			JSONObject smaatoObject = appConfig.optJSONObject(AppConfig.Keys.smaatoKeysKey);
			// Ids are read as strings and parsed with Long.parseLong. A value that is not a
			// decimal long throws NumberFormatException, which the JSONException handler does not
			// catch.
			if (smaatoObject != null) {
				if (!smaatoObject.isNull("publisherId"))
					config.setSmaatoPublisherId(Long.parseLong(smaatoObject.getString("publisherId")));
				if (!smaatoObject.isNull("androidBanner"))
					config.setSmaatoBannerId(Long.parseLong(smaatoObject.getString("androidBanner")));
				if (!smaatoObject.isNull("androidInterstitial"))
					config.setSmaatoInterstitialId(Long.parseLong(smaatoObject.getString("androidInterstitial")));
			}
			
			// Google Analytics
			JSONObject analyticsKeys = appConfig.optJSONObject(AppConfig.Keys.googleAnalyticsKeysKey);
			if (analyticsKeys != null) {
				// The "android" property is required whenever the googleAnalyticsKeys object is
				// present.
				config.setGoogleAnalyticsKey(analyticsKeys.getString("android"));
			}
			
			// Limits			
			JSONObject limits = appConfig.getJSONObject(AppConfig.Keys.limitsKey);
			// The limits object itself is required. Each entry below falls back to the default
			// shown when it is missing; for example, a config without concurrentFilters stores 10.
			config.setLimits(new HashMap<String, Integer>()); // los limites no estan atados al lenguaje			

			config.getLimits().put(AppConfig.Keys.Limits.concurrentFilters, limits.optInt(AppConfig.Keys.Limits.concurrentFilters, 10));
			config.getLimits().put(AppConfig.Keys.Limits.freeMaxSearchResults, limits.optInt(AppConfig.Keys.Limits.freeMaxSearchResults, 100));
			config.getLimits().put(AppConfig.Keys.Limits.maxSearchResults, limits.optInt(AppConfig.Keys.Limits.maxSearchResults, 500));
			
			config.getLimits().put(AppConfig.Keys.Limits.freeMaxUserDeletions, limits.optInt(AppConfig.Keys.Limits.freeMaxUserDeletions, 10));
			
			config.getLimits().put(AppConfig.Keys.Limits.maxChatsStarts, limits.optInt(AppConfig.Keys.Limits.maxChatsStarts, 5));
			
			config.getLimits().put(AppConfig.Keys.Limits.maxProfilePictures, limits.optInt(AppConfig.Keys.Limits.maxProfilePictures, 4));
			config.getLimits().put(AppConfig.Keys.Limits.maxCategoryPictures, limits.optInt(AppConfig.Keys.Limits.maxCategoryPictures, 50));
			config.getLimits().put(AppConfig.Keys.Limits.maxEventPictures, limits.optInt(AppConfig.Keys.Limits.maxEventPictures, 4));
			config.getLimits().put(AppConfig.Keys.Limits.maxPrivatePictures, limits.optInt(AppConfig.Keys.Limits.maxPrivatePictures, 5));
			config.getLimits().put(AppConfig.Keys.Limits.maxStartingChatMessagesForFree, limits.optInt(AppConfig.Keys.Limits.maxStartingChatMessagesForFree, 2));
			
			config.getLimits().put(AppConfig.Keys.Limits.maxSurveyKinksToChoose, limits.optInt(AppConfig.Keys.Limits.maxSurveyKinksToChoose, 10));

			// getAppFlavor depends on the appId set above. For WHIPLR, maxEliteTypes has no
			// default, so its absence aborts the parse; every other flavour stores
			// maxActiveActivities with a default of 3.
			if (getAppFlavor() == AppTypes.Orientation.WHIPLR) {
				config.getLimits().put(AppConfig.Keys.Limits.maxEliteTypes, limits.getInt(AppConfig.Keys.Limits.maxEliteTypes));
			}
			else {
				config.getLimits().put(AppConfig.Keys.Limits.maxActiveActivities, limits.optInt(AppConfig.Keys.Limits.maxActiveActivities, 3));
			}

			// Supported Languages
			JSONArray supportedLanguages = appConfig.getJSONArray(AppConfig.Keys.supportedLanguagesKey);
			boolean supportedDefaultLang = false;
			// Matching is exact and case-sensitive: the context language must equal one configured
			// entry character for character.
			String langCode = LocaleUnits.getLanguage(context);
			for(int i = 0; i < supportedLanguages.length(); i++){
				config.addSupportedLanguage(supportedLanguages.getString(i));
				if(langCode.equals(supportedLanguages.getString(i))){
					supportedDefaultLang = true;
				}
			}

			// Resets the context language to "en-us" when no configured code matched; this runs
			// before "langs" is parsed.
			if(!supportedDefaultLang) LocaleUnits.setLanguage(context, "en-us");
			
				// Favorite Cities
			JSONArray favCities = appConfig.getJSONArray(AppConfig.Keys.favoriteCitiesKey);
			config.setFavoriteCities(new ArrayList<DisplayName>());
			for(int i = 0; i< favCities.length(); i++){
				
				// Each element must be a JSON object, from which a DisplayName is built.
				config.getFavoriteCities().add(new DisplayName( favCities.getJSONObject(i)));
			}

			// Regex
			config.setBadWordsRegex(appConfig.optString(AppConfig.Keys.badWordsRegexKey));
			// When absent, GPS frequency defaults to 30 and change distance defaults to 1000.
			config.setGpsFrequency(appConfig.optInt(AppConfig.Keys.gpsFrequencyKey, 30));
			
			config.setGpsChangeDistance(appConfig.optInt(AppConfig.Keys.gpsChangeDistanceKey, 1000));

			config.setSaveScreenViews(appConfig.optBoolean(AppConfig.Keys.saveScreenViewsKey, false));
			
			// ordenamiento de los enums
			JSONObject orderedEnums = appConfig.optJSONObject("enumsOrder");
			// The map is created only when enumsOrder exists; otherwise the previous map, or null,
			// stays, and readEnumsOrder falls back to scanning translations.
			if(orderedEnums != null){
				config.setEnumsOrder(new HashMap<String, ArrayList<String>>());

				Iterator<?> keys = orderedEnums.keys();

				while(keys.hasNext() ){
					String key = (String) keys.next();

					// Each value must be a JSON array; otherwise this cast throws
					// ClassCastException, which is not a JSONException.
					JSONArray ordered = (JSONArray)orderedEnums.get(key);
					ArrayList<String> order= new ArrayList<String>();

					for(int i=0;i< ordered.length();i++){
						// Entries are kept as full keys with the prefix, such as "Gender_2", in
						// the configured order.
						order.add(ordered.getString(i));						
					}
					config.getEnumsOrder().put(key,order);				    
				}    
			}
			
			// Languages
			JSONObject appLangs = json.optJSONObject(ConfigManager.ConfigKeys.langsKey);
			if(appLangs != null){
				Iterator<?> langs = appLangs.keys();

				while(langs.hasNext() ){
					String languageCode = (String)langs.next();
					// Values under langs that are not objects are skipped silently.
					if(appLangs.get(languageCode) instanceof JSONObject){
						// Merged into any resources already held for that code rather than
						// replacing them.
						parseLanguageResources(languageCode, (JSONObject)appLangs.get(languageCode));						
					}
				}    
			}

			// Receives null when activitySections is absent.
			ActivitySectionRegistry.getInstance().parseSections(appConfig.optJSONArray("activitySections"));

			// Stored last, so it is set only when every earlier step succeeded.
			config.setModel(appConfig);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Metadata (appId, resourceSiteId, language, lastModified) is required and read only the first
	 * time a code is seen. Later calls for the same code keep that metadata, add to its tables and
	 * replace translations whose keys repeat. A missing metadata property throws before the put,
	 * so that code is not registered.
	 */
	public void parseLanguageResources(String langCode, JSONObject resources){

		try {

			LanguageResources appResources;

			if(!languageResources.containsKey(langCode)){
				appResources = new LanguageResources();

				appResources.setAppId(resources.getString(ResourceKeys.appIdKey));
				appResources.setResourceSiteId(resources.getInt(ResourceKeys.resourceSiteIdKey));
				appResources.setLanguage(resources.getString(ResourceKeys.languageKey));
				appResources.setLastModified(resources.getString(ResourceKeys.lastModifiedKey));

				languageResources.put(langCode, appResources);
			}else{
				appResources = languageResources.get(langCode);
			}

			// Dict
			JSONObject dict = resources.getJSONObject(ResourceKeys.dictKey);

			// dict is required, but each of its three sections is optional.
			JSONObject enums = dict.optJSONObject(ResourceKeys.enumsKey);
			if(enums != null){			
				Iterator<?> keys = enums.keys();
				while(keys.hasNext() ){
					String key = (String)keys.next();
					appResources.getTranslations().getEnums().put(key, enums.getString(key));
				}    
			}

			JSONObject strings = dict.optJSONObject(ResourceKeys.stringsKey);
			if(strings != null){

				Iterator<?> keys = strings.keys();
				while(keys.hasNext()) {
					String key = (String)keys.next();
					appResources.getTranslations().getStrings().put(key, strings.getString(key));
				}
			}

			JSONObject objectIds = dict.optJSONObject(ResourceKeys.objectIdsKey);
			if(objectIds != null){

				Iterator<?> keys = objectIds.keys();
				while(keys.hasNext() ){
					String key = (String)keys.next();
					// Maps an object id to a key in strings; getLocalizedString resolves it in a
					// second step.
					appResources.getTranslations().getObjectIds().put(key, objectIds.getString(key));
				}  	
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 	------------------------------------
	 	 		Singleton methods
	 	------------------------------------	 
	 */

	/**
	 * Initialize the Singleton for usage
	 */
	public static void init(){
		// Double-checked creation; instance is volatile, so a fully constructed manager is visible
		// to other threads.
		if (instance == null) {
			synchronized (ConfigManager.class) {
				if (instance == null) {
					instance = new ConfigManager();
				}
			}
		}
	}

	/**
	 * Retrieves the Singleton implementation.
	 * @return ConfigManager instance
	 */
	public static ConfigManager getInstance(){
		return instance;
	}

	/**
	 * Looks up a localized text for the current language: enums first, then
	 * object ids (resolved through strings when possible), then strings.
	 * @param context
	 * @param resourceId
	 * @return the localized text, or null if not found
	 */
	public String getLocalizedString(Context context, String resourceId){

		// The current language is looked up again for each access. When no resources exist for it,
		// get returns null, and the NullPointerException that follows is caught and turned into
		// null.
		try{
			// enums
			if(languageResources.get(LocaleUnits.getLanguage(context)).getTranslations().getEnums().containsKey(resourceId)){
				return languageResources.get(LocaleUnits.getLanguage(context)).getTranslations().getEnums().get(resourceId);
			}

			// object ids
			if(languageResources.get(LocaleUnits.getLanguage(context)).getTranslations().getObjectIds().containsKey(resourceId)){

				// Example: objectids {"7":"menu_title"} with strings {"menu_title":"Menu"} turns
				// "7" into "Menu"; without that strings entry the result is "menu_title" itself.
				String resId = languageResources.get(LocaleUnits.getLanguage(context)).getTranslations().getObjectIds().get(resourceId);

				if(languageResources.get(LocaleUnits.getLanguage(context)).getTranslations().getStrings().containsKey(resId)){
					return languageResources.get(LocaleUnits.getLanguage(context)).getTranslations().getStrings().get(resId);
				}else{
					return resId;					
				}
			}

			// strings
			if(languageResources.get(LocaleUnits.getLanguage(context)).getTranslations().getStrings().containsKey(resourceId)){
				return languageResources.get(LocaleUnits.getLanguage(context)).getTranslations().getStrings().get(resourceId);
			}
		}catch(Exception e){
			// Any exception, not only a missing language, yields null, the same result as a key
			// found in no table.
			return null;
		}
		
		return null;
	}
	/**
	 * Get all the values of a given enum. It retrieves the means of the items of the enum
	 * @param enumName Enum name (Ex. Gender)
	 * @return ArrayList with all the enumerator items
	 */
	public ArrayList<GeneralEnumerator> getEnumValues(Context context, String enumName){

		// A configured order takes priority and is returned as configured, without sorting. Only
		// when there is none is the list built from the current language's enum translation keys.
		ArrayList<GeneralEnumerator> values = readEnumsOrder(context, enumName);
		if(values == null){
			
			values = new ArrayList<GeneralEnumerator>();

			LanguageResources current = languageResources.get(LocaleUnits.getLanguage(context));
			// When the current language has no resources, the result is an empty list, not null.
			if(current != null)
			for(Map.Entry<String, String> entry: current.getTranslations().getEnums().entrySet()){

				// Keys are split at the last underscore, so "Body_Type_3" gives the name
				// "Body_Type" and the code 3. Every key in the enums table, including keys of
				// other enums, must contain an underscore and end in an integer, or substring or
				// Integer.valueOf throws.
				int last = entry.getKey().lastIndexOf("_");
				if(entry.getKey().substring(0, last).equals(enumName)){
					GeneralEnumerator enumerator = new GeneralEnumerator();
					enumerator.setKeyName(enumName);
					enumerator.setCode(Integer.valueOf(entry.getKey().substring(last+1, entry.getKey().length())));
					values.add(enumerator);
				}
			}
			
			// Iterating a HashMap gives no fixed order, so the result is sorted by code
			// afterwards.
			GeneralEnumerator.sortByCode(values);
		}
		
		return values;
	}

	/**
	 * Returns null when no order is configured for this enum; getEnumValues treats that as the cue
	 * to scan translations instead.
	 */
	private ArrayList<GeneralEnumerator> readEnumsOrder(Context context, String enumName){
		ArrayList<GeneralEnumerator> values = null;
		
		String prefix = enumName + "_";
		if(config.getEnumsOrder() != null && config.getEnumsOrder().containsKey(prefix)){
			values = new ArrayList<GeneralEnumerator>();

			ArrayList<String> order = config.getEnumsOrder().get(prefix);
			for(String it: order){
				GeneralEnumerator enumerator = new GeneralEnumerator();
				enumerator.setKeyName(enumName);
				// split treats the prefix as a regular expression: "Gender_2".split("Gender_")
				// gives ["", "2"], so index 1 holds the code 2. An entry without the prefix yields
				// a one-element array and throws ArrayIndexOutOfBoundsException.
				enumerator.setCode(Integer.valueOf(it.split(prefix)[1] ));
				
				values.add(enumerator);
			}
		}
		
		return values;
	}
	
	/**
	 * Verify if the input text has a bad word, according to the configured bad words regex
	 * @param text Text to search
	 * @return true if the string has a bad word, otherwise returns false
	 */
	public boolean isBadWord(String text){
		// Uses the pattern that parseConfig loaded from badWordsRegex.
		return AppUtils.containsRegex(text, config.getBadWordsRegex());
	}

	/**
	 * Available right after init; it holds defaults and nulls until parseConfig fills it.
	 */
	public AppConfig getConfig(){
		return config;
	}
	
	public String getToken(){
		return token;
	}
	
	/**
	 * The next parseConfig replaces this value again.
	 */
	public void setToken(String token){
		this.token = token;
	}
	
	public String getRawJson(){
		return rawJson;
	}
	
	/**
	 * Maps appId to an orientation, and turns any NullPointerException raised while doing so into
	 * NONE.
	 */
	public AppTypes.Orientation getAppFlavor() {
		AppTypes.Orientation orientation;
		try {
			orientation = AppTypes.Orientation.get(config.getAppId());
		}
		catch (NullPointerException e) {
			orientation = AppTypes.Orientation.NONE;
		}
		return orientation;
	}
}
