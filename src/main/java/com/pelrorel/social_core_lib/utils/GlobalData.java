/*
 * Holds session-wide state in one lazily created instance: the signed-in user, fetisher lists,
 * events, surveys, competitions, location, caches and billing helpers, mostly behind plain getters
 * and setters. initialize must run before getInstance or getGlobal return anything but null. reset
 * clears many of the per-session fields but leaves others, such as mySelf, events and iabHelper,
 * as they are. The lookup helpers scan the stored lists or maps, and lists are handed out by
 * reference, so callers change the very state they read.
 */
package com.pelrorel.social_core_lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.pelrorel.social_core_lib.chatutils.ChatBoard;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.Competition;
import com.pelrorel.social_core_lib.entities.EliteInfoElement;
import com.pelrorel.social_core_lib.entities.EliteType;
import com.pelrorel.social_core_lib.entities.Event;
import com.pelrorel.social_core_lib.entities.FaqContent;
import com.pelrorel.social_core_lib.entities.LocalizedLabels;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.entities.ParamList;
import com.pelrorel.social_core_lib.entities.PhotosConfigFile;
import com.pelrorel.social_core_lib.entities.StoreProducts;
import com.pelrorel.social_core_lib.entities.Survey;
import com.pelrorel.social_core_lib.entities.WPRFetisher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;

public class GlobalData {

	private ArrayList<WPRFetisher> fetisherList;

	private MySelf mySelf;

	ArrayList<LocalizedLabels> entries;

	/**
	 * reset replaces this with a fresh GPS, and LocationReceiver writes coordinates into whichever
	 * instance is current.
	 */
	private GPS location = new GPS();
	private boolean locationEnabled = true;
	private boolean flagReady = false;
	private boolean firstLocation = true;

	ArrayList<Integer> categoryIds;

	private WPRFetisher currentFetisher = null;

	private HashMap<String, ParamList> entityMap;

	private HashMap<String, String> stringCache;

	/**
	 * Formats in UTC with the AppTypes pattern; getDateFormat hands out clones, never this
	 * instance.
	 */
	private SimpleDateFormat dateFormat;
	private String pendingToken = null;

	private int count = 0;

	private ChatBoard chatBoard = null;

	private WPRFetisher secondaryFetisher = null;

	private boolean loading = false;

	private String sessionName = null;

	/**
	 * reset clears this flag, unlike loading, which reset leaves as it is.
	 */
	private boolean busy = false;

	private ChatMessage lastMessage = null;

	private Competition currentCompetition;

	private HashMap<String, Competition> competitionsById = new HashMap<>();

	FaqContent faqContent = null;

	/**
	 * Starts with one permit; releaseMutex adds a permit back, while acquiring is left to whoever
	 * gets the semaphore through getMutex.
	 */
	private Semaphore mutex = new Semaphore(1);

	private static GlobalData instance;

	private boolean initialized = false;

	private ArrayList<Survey> surveys = new ArrayList<>();

	private String surveyToken = null;

	private StoreProducts profile;

	private ArrayList<Event> recentEvents;

	private PhotosConfigFile photosConfig;

	private GPS defaultLocation = new GPS(40.71252022432249, -74.00594104081392); // New York

	/**
	 * The constructor sets this to New York's standard UTC offset in hours; Float.MIN_VALUE is
	 * only the starting value.
	 */
	private float nyOffset = Float.MIN_VALUE;

	private ArrayList<Event> events = new ArrayList<>();
	/**
	 * findEvent searches this list only after events gives no match.
	 */
	private ArrayList<Event> backupEvents = new ArrayList<>();
	private HashMap<String, Event> eventsById = new HashMap<>();
	private IabHelper iabHelper;

	private Calendar calendar;

	private Bitmap image;

	private ArrayList<EliteType> eliteTypes;

	private Bitmap thumbnail;

	private ArrayList<EliteInfoElement> eliteInfoElements;

	private GlobalData(final Context context) {
		// The UTC zone makes formatted and parsed times independent of the device's own zone.
		dateFormat = new SimpleDateFormat(AppTypes.dateFormat);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		fetisherList = new ArrayList<>();
		categoryIds = new ArrayList<>();
		recentEvents = new ArrayList<>();
		stringCache = new HashMap<>();
		entityMap = new HashMap<>();

		// getRawOffset is in milliseconds and leaves out daylight saving, so the chain yields
		// standard-time hours; for example, -18000000 ms becomes -5.0.
		nyOffset = TimeZone.getTimeZone("America/New_York").getRawOffset() / 1000F / 60F / 60F;
		if(AppPreferences.getInstance().isDebug(context)) {
			Log.d(getClass().getName(), "America/New_York offset: " + nyOffset);
		}
	}

	public static void initialize(Context context) {
		// Creates the singleton only once: the second check inside the class lock stops two
		// threads that both saw null from building two instances. Later calls, with any context,
		// do nothing.
		if (getInstance() == null) {
			synchronized (GlobalData.class) {
				if (getInstance() == null)
					instance = new GlobalData(context);
			}
		}
	}

	public static GlobalData getInstance() {
		return instance;
	}

	/**
	 * Picks the key for the current app flavor from ConfigManager, or returns an empty string for
	 * a flavor that has none.
	 */
	public String getBillingKey() {
		String key = "";
		if(ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR) {
			key = "dYNBTzqgGNXJIpaIdbvYfUfJ0cxyLqFyYjw/250AbCKjw3wUXInSKXR3WnX0cuE+YsCba1hEgkAMOlmykrcao064az7wtRsbr39nRLJ1GmYnEGybcv/XzrZiKFR";
		}else if(ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.GUYZ) {
			key = "e4H+aFRcgBMUDQmtLhWFnRmtHO258ERgid4QmMcAxxvqoG0r2Voxr1qWIcOLLRC66aiuTX14vk4/0zbw61tnx6wUPYA/GtNT8LiY4XMTpHInSPAVJttR2du/Pfz8fq4mOPEB0jpk3ydtFEn48a+2TDBoxJGkp0Tjdv5z";
		}else if(ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.LESBEE) {
			key = "+q2hVYyTY6katlSji+5USoHZhEk94p8xEeiMlBwgm9gV1JudKu1jmD9mMPuk4RlzWBQwOoorRbOLuDnbegihfHyELnE4wYddiTKdrdGxCkQYeYpSMJUatwizR8";
		}
		return key;
	}

	/**
	 * Clears the session data kept in GlobalData.
	 */
	public void reset() {
		fetisherList.clear();
		chatBoard = null;
		entityMap.clear();
		count = 0;
		flagReady = false;
		stringCache.clear();
		image = null;
		thumbnail = null;
		locationEnabled = true;
		location = new GPS();
		entries = null;
		currentFetisher = null;
		busy = false;
		lastMessage = null;
		// Gets a new list rather than being cleared, so lists handed out earlier keep their
		// contents.
		categoryIds = new ArrayList<>();
		surveys.clear();
		recentEvents.clear();
		currentCompetition = null;
		// This is set to null rather than cleared, so getCompetitionsById may return null until a
		// new map is set, and findCompetition guards against it.
		competitionsById = null;

	}

	/**
	 * Gets the fetisher list.
	 *
	 * @return the fetisher list
	 */
	public ArrayList<WPRFetisher> getFetisherList() {
		return fetisherList;
	}

	/**
	 * Sets the fetisher list.
	 *
	 * @param fetisherList
	 *            the new fetisher list
	 */
	public void setFetisherList(ArrayList<WPRFetisher> fetisherList) {
		this.fetisherList = fetisherList;
	}

	/**
	 * Adds the fetisher.
	 *
	 * @param fetisher
	 *            the fetisher
	 */
	public void addFetisher(WPRFetisher fetisher) {
		fetisherList.add(fetisher);
	}

	/**
	 * Gets the fetisher.
	 *
	 * @param i
	 *            the index in the fetisher list
	 * @return the fetisher
	 */
	public WPRFetisher getFetisher(int i) {
		// The index must be within the list's size, or ArrayList.get throws
		// IndexOutOfBoundsException.
		return fetisherList.get(i);
	}

	/**
	 * Gets the myself.
	 *
	 * @return the myself
	 */
	public MySelf getMySelf() {
		return mySelf;
	}

	/**
	 * Sets the myself.
	 *
	 * @param mySelf
	 *            the new myself
	 */
	public void setMySelf(MySelf mySelf) {
		this.mySelf = mySelf;
	}
	
	public SimpleDateFormat getDateFormat() {
		// Returns a clone because SimpleDateFormat keeps mutable state while it formats or parses,
		// so each caller works on its own copy.
		return (SimpleDateFormat)dateFormat.clone();
	}
	
	public void setLocation(GPS location) {
		this.location = location;
	}

	/**
	 * Returns the live object, so coordinates written by LocationReceiver show through earlier
	 * references until reset swaps in a new GPS.
	 */
	public GPS getLocation() {
		return location;
	}

	public HashMap<String, ParamList> getEntityMap() {
		return entityMap;
	}

	public void setEntityMap(HashMap<String, ParamList> entityMap) {
		this.entityMap = entityMap;
	}

	public WPRFetisher getCurrentFetisher() {
		return currentFetisher;
	}

	public void setCurrentFetisher(WPRFetisher currentFetisher) {
		this.currentFetisher = currentFetisher;
	}

	public boolean isLocationEnabled() {
		return locationEnabled;
	}

	public void setLocationEnabled(boolean locationEnabled) {
		this.locationEnabled = locationEnabled;
	}

	public WPRFetisher getSecondaryFetisher() {
		return secondaryFetisher;
	}

	public void setSecondaryFetisher(WPRFetisher secondaryFetisher) {
		this.secondaryFetisher = secondaryFetisher;
	}

	public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Returns the same instance as getInstance, which is null until initialize has run.
	 */
	public static GlobalData getGlobal() {
		return GlobalData.getInstance();
	}

	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	public ChatMessage getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(ChatMessage lastMessage) {
		this.lastMessage = lastMessage;
	}

	public void setCompetition(Competition competition) {
		this.currentCompetition = competition;
	}

	public HashMap<String, Competition> getCompetitionsById() {
		return competitionsById;
	}

	public void setCompetitionsById(HashMap<String, Competition> competitionsById) {
		this.competitionsById = competitionsById;
	}

	public boolean isFirstLocation() {
		return firstLocation;
	}

	public void setFirstLocation(boolean firstLocation) {
		this.firstLocation = firstLocation;
	}

	public boolean isFlagReady() {
		return flagReady;
	}

	public void setFlagReady(boolean flagReady) {
		this.flagReady = flagReady;
	}

	public HashMap<String, String> getStringCache() {
		return stringCache;
	}

	public FaqContent getFaqContent() {
		return faqContent;
	}

	public void setFaqContent(FaqContent faqContent) {
		this.faqContent = faqContent;
	}

	public ArrayList<LocalizedLabels> getEntries() {
		return entries;
	}

	public void setEntries(ArrayList<LocalizedLabels> entries) {
		this.entries = entries;
	}

	public ArrayList<Integer> getCategoryIds() {
		return categoryIds;
	}

	public ArrayList<Event> getRecentEvents() {
		return recentEvents;
	}

	public String getSessionName() {
		return sessionName;
	}

	public Semaphore getMutex() {
		return mutex;
	}

	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}

	@Override
	protected void finalize() throws Throwable {
		Log.d(getClass().getName(), "GlobalData finalize");
		super.finalize();
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	public ChatBoard getChatBoard() {
		return chatBoard;
	}

	public void setChatBoard(ChatBoard chatBoard) {
		this.chatBoard = chatBoard;
	}

	public ArrayList<Survey> getSurveys() {
		return surveys;
	}
	
	public ArrayList<Event> getEvents() {
		return events;
	}

	public void setEvents(ArrayList<Event> events) {
		this.events = events;
	}

	public void setBackupEvents(ArrayList<Event> backupEvents) {
		this.backupEvents = backupEvents;
	}

	public void setPendingToken(String pendingToken) {
		this.pendingToken = pendingToken;
	}

	public void setSurveys(ArrayList<Survey> surveys) {
		this.surveys = surveys;
	}

	public String getSurveyName(int id) {
		// Linear scan of surveys: the first survey with a matching id wins, and null means no
		// match.
		for(Survey cSurvey : surveys) {
			if(cSurvey.getSurveyId() == id) {
				return cSurvey.getLabel();
			}
		}
		return null;
	}

	public String getSurveySubject(int id) {
		// Same scan as getSurveyName, but returns the subject instead of the label.
		for(Survey cSurvey : surveys) {
			if(cSurvey.getSurveyId() == id) {
				return cSurvey.getSubject();
			}
		}
		return null;
	}

	public Survey findSurvey(int id) {
		for(Survey cSurvey : surveys) {
			if(cSurvey.getSurveyId() == id) {
				return cSurvey;
			}
		}

		return null;
	}

	/**
	 * Counts runs of consecutive surveys sharing a subject, not distinct subjects: subjects A, A,
	 * B, A give 3. A null subject is skipped without ending a run, and a leading empty subject is
	 * not counted because previousSubject starts empty.
	 */
	public int countSurveyGroups() {
		int count = 0;

		String previousSubject = "";
		for(Survey cSurvey : surveys) {
			if(cSurvey.getSubject() != null && !cSurvey.getSubject().equals(previousSubject)) {
				count++;
				previousSubject = cSurvey.getSubject();
			}
		}
		return count;
	}

	public String getSurveyToken() {
		return surveyToken;
	}

	public void setSurveyToken(String surveyToken) {
		this.surveyToken = surveyToken;
	}

	public StoreProducts getProfile() {
		return profile;
	}

	public void setProfile(StoreProducts profile) {
		this.profile = profile;
	}

	public PhotosConfigFile getPhotosConfig() {
		return photosConfig;
	}

	public void setPhotosConfig(PhotosConfigFile photosConfig) {
		this.photosConfig = photosConfig;
	}

	public ArrayList<EliteInfoElement> getEliteInfoElements() {
		return eliteInfoElements;
	}

	public void setEliteInfoElements(ArrayList<EliteInfoElement> eliteInfoElements) {
		this.eliteInfoElements = eliteInfoElements;
	}

	public ArrayList<EliteType> getEliteTypes() {
		return eliteTypes;
	}

	public void setEliteTypes(ArrayList<EliteType> eliteTypes) {
		this.eliteTypes = eliteTypes;
	}

	public float getNyOffset() {
		return nyOffset;
	}

	public HashMap<String, Event> getEventsById() {
		return eventsById;
	}

	public IabHelper getIabHelper() {
		return iabHelper;
	}

	public void setIabHelper(IabHelper iabHelper) {
		this.iabHelper = iabHelper;
	}

	public Calendar getCalendar() {
		return calendar;
	}

	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
	}

	/**
	 * For each JSON entry, every elite type whose id equals the entry's category gets its level
	 * set to the entry's count; {category: 2, count: 5} sets type 2 to level 5. eliteTypes must
	 * already be set, and a malformed entry is logged and skipped for that type.
	 */
	public void applyEliteCounts(JSONArray objects) {
		for (int i = 0; i < objects.length(); i++) {
			for(EliteType cType : eliteTypes) {
				try {
					if(cType.getTypeId() == objects.getJSONObject(i).getInt("category")) {
						cType.setLevel(objects.getJSONObject(i).getInt("count"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Searches events first and then backupEvents and returns the first id match; either list may
	 * be null, and eventsById is not consulted.
	 */
	public Event findEvent(String eventId) {
		if(events != null) {
			for (Event cEvent : events) {
				if (cEvent.getEventId().equals(eventId)) {
					return cEvent;
				}
			}
		}
		if(backupEvents != null) {
			for (Event cEvent : backupEvents) {
				if (cEvent.getEventId().equals(eventId)) {
					return cEvent;
				}
			}
		}
		return null;
	}

	public Competition findCompetition(String compId) {
		// The map is null after reset until setCompetitionsById installs a new one; an unknown id
		// also yields null.
		if(competitionsById != null) {
			return competitionsById.get(compId);
		}
		return null;
	}

	/**
	 * Does nothing if mutex is null; otherwise each call adds one permit, whether or not one was
	 * taken.
	 */
	public void releaseMutex() {
		if(mutex != null) {
			mutex.release();
			Log.d(getClass().getName(),"Released mutex");
		}
	}
}
