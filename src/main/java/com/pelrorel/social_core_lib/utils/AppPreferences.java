/*
 * Stores app settings and per-user state in the SharedPreferences file named after the app's
 * package, through a lazily created singleton whose methods each open that file from the Context
 * passed in and read or write a small number of keys. Most keys are the package name followed by a
 * fixed suffix. Some per-user keys also append the current user id from GlobalData, and three key
 * families omit the package prefix. Every write goes through commit, so the value is on disk
 * before the setter returns. Three reset methods read a chosen set of settings and tour flags,
 * wipe the file and write that set back, so the order read-all, clear, restore must be kept.
 */
package com.pelrorel.social_core_lib.utils;


import com.pelrorel.resources.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.android.vending.billing.util.Purchase;
import com.pelrorel.social_core_lib.entities.Event;
import com.pelrorel.social_core_lib.entities.ParamList;
import com.pelrorel.social_core_lib.entities.ProductOffer;
import com.pelrorel.social_core_lib.notifications.NotificationManager2;
import com.pelrorel.social_core_lib.utils.AppTypes.Region;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple holder for some application preferences
 */
public class AppPreferences {

	/**
	 * In-memory copy of the sound setting. It is NOT_SET until isSoundOn or setSoundOn first runs,
	 * then ON or OFF for the life of the singleton, so later isSoundOn calls skip the file read.
	 * The clearing methods wipe the stored value but leave this field alone, so a cached ON or OFF
	 * survives them.
	 */
	private SoundState soundState;
	private OptionState optionState;

	/**
	 * Each key string here is stored with the package name in front, e.g. for package
	 * "com.example.app" the logged-in flag lives under "com.example.apploggedIn". Renaming any of
	 * these strings orphans values already saved under the old name.
	 */
	private final String keyLastUpdateDate = "lastupdate";
	private final String keyLoggedIn = "loggedIn";
	private final String keyMyEmail = "myEmail";
	private final String keyMyPassword = "myPassword";
	private final String keyPreferredUnits = "preferredUnits";
	private final String keyPreferredLanguage = "preferredLanguage";
	private final String keySoundOn = "soundOn";
	private final String keyVideoChatOn = "videoChatOn";
	private final String keyRegistrationId = "registration_id";
	private final String keyAppVersion = "appVersion";
	private final String keyUserId = "userId";
	private final String keyFilters = "filters";
	private final String keyAppsFlyerId = "appsFlyerId";
	private final String keyDeveloperModeOn = "developerModeOn";
	private final String keyShowKeys = "showKeys";
	private final String keyLogElviria = "logElviria";
	private final String keyStaticGps = "staticGPS";
	private final String keySavedLastKnownLocation = "savedLastKnownLocation";

	private final String keyServerEnvironment = "serverEnvironment";
	/**
	 * This key, keyLastSeq and keyLastUpdate also get a caller-supplied numTime appended, so one
	 * base key yields a separate entry for each numTime value.
	 */
	private final String keyDiffTime = "diffTime";
	private final String keyLastSeq = "lastSeq";
	private final String keyLastUpdate = "lastUpdate";
	private final String keyCountLogins = "countLogins";
	private final String keySubscriptionProcess = "subscriptionProcess";
	private final String keyBuyCreditProcess = "buyCreditProcess";
	private final String keyJoinedActivities = "joinedActivities";

	private final String keySurveyWelcomeScreenNeeded = "surveyWelcomeScreenNeeded";

	private final String keyActivitiesUserFilter = "activitiesUserFilter";

	private final String keyLastViewedSection = "lastViewedSection";

	private final String keyWasHardLimitDisplayed = "wasHardLimitDisplayed";

	private final String keyVisitedMainPage = "visitedMainPage";

	private final String keyActivitySearchRadius = "activitySearchRadius";

	private final String keyWatchedCompetitions = "watchedCompetitions";
	private final String keyWatchedEvents = "watchedEvents";

	private final String keyDidShowMediaBlockedPopup = "didShowMediaBlockedPopup";
	private final String keyDidShowMediaBlockedPopupTemp = "didShowMediaBlockedPopupTemp";

	private final String keyLastChatMessageDisplay = "lastChatMessageDisplay";

	private final String keyPGroupNumUnread = "pGroupNumUnread";

	private final String keyFacebookShareState = "facebookShareState";
	private final String keyFacebookButtonType = "facebookButtonType";

	private final String keyNumProfileViews = "numProfileViews";

	private final String keyNumShotsVisits = "numShotsVisits";

	private final String keySentFirstMessage = "sentFirstMessage";

	/**
	 * volatile so that a thread which sees a non-null instance on the unlocked first check in
	 * getInstance also sees its fully constructed fields.
	 */
	private static volatile AppPreferences instance;

	/**
	 * Double-checked locking: the unlocked first check keeps the usual path free of locking, and
	 * the second check inside the lock stops two threads that both saw null from each creating an
	 * instance.
	 */
	public static AppPreferences getInstance() {
		if (instance == null) {
			synchronized (AppPreferences.class) {
				if (instance == null) {
					instance = new AppPreferences();
				}
			}
		}

		return instance;
	}

	/**
	 * Private, so getInstance is the only way to obtain the object. It only seeds the in-memory
	 * states and touches no storage, since no Context is available here.
	 */
	private AppPreferences() {

		soundState = SoundState.NOT_SET;
		optionState = OptionState.NOT_SET;

	}

	/**
	 * The stored value is a string in GlobalData's shared date format. When nothing is stored, a
	 * fixed calendar date formatted with that same format is used as the default, so both cases go
	 * through the same parse.
	 */
	public Calendar getLastUpdateDate(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		Calendar initial = Calendar.getInstance();
		initial.set(2013, Calendar.JANUARY, 1);
		String defaultValue = GlobalData.getInstance().getDateFormat().format(initial.getTime());
		// The key is the package name plus "lastupdate". Nothing in this class writes it, so the
		// default applies unless another writer uses the same key.
		String lastUpdateDateStr = prefs.getString(context.getPackageName() + keyLastUpdateDate, defaultValue);

		Calendar lastUpdateDate = Calendar.getInstance();

		try {
			lastUpdateDate.setTime(GlobalData.getInstance().getDateFormat().parse(lastUpdateDateStr));
		} catch (ParseException e) {
			if (AppPreferences.getInstance().isDebug(context)) {
				e.printStackTrace();
			}
		}

		return lastUpdateDate;
	}

	/**
	 * An absent key reads as false. This is the state after any of the reset methods, since none
	 * of them restore this flag.
	 */
	public boolean isLoggedIn(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs.getBoolean(context.getPackageName() + keyLoggedIn, false);
	}

	/**
	 * Logging out does not store false. It runs resetPreferencesKeepingUser, which removes the
	 * flag along with most other keys, so isLoggedIn then falls back to its false default.
	 */
	public void setLoggedIn(Context context, boolean loggedIn) {
		if (!loggedIn) {

			resetPreferencesKeepingUser(context);

		} else {

			// Logging in writes only the flag and leaves credentials and every other key as they
			// were.
			SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
			Editor edit = prefs.edit();
			edit.putBoolean(context.getPackageName() + keyLoggedIn, loggedIn);
			edit.commit();
		}
	}

	/**
	 * Same branching as setLoggedIn. On login, the flag, email and password are put on one editor
	 * and written by a single commit.
	 */
	public void saveLogin(Context context, boolean loggedIn, String username, String password) {

		if (!loggedIn) {

			resetPreferencesKeepingUser(context);

		} else {

			SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
			Editor edit = prefs.edit();
			edit.putBoolean(context.getPackageName() + keyLoggedIn, loggedIn);
			// The username argument is stored under the email key, so getEmail returns it.
			edit.putString(context.getPackageName() + keyMyEmail, username);
			edit.putString(context.getPackageName() + keyMyPassword, password);
			edit.commit();
		}
	}

	/**
	 * Wipes the whole file but carries over the user id, email, registration id, every tour flag
	 * and five app settings: debug, developer mode, units, language and server environment. The
	 * password and logged-in flag are not carried over, so afterwards isLoggedIn is false and
	 * getPassword returns null.
	 */
	private void resetPreferencesKeepingUser(Context context) {

		// Every kept value is read into a local before the clear below, because after the clear
		// each getter would return only its default.
		String prevUserId = getUserId(context);
		String prevEmail = getEmail(context);
		String prevRegistrationId = getRegistrationId(context);

		// Tour names must match the strings given to markTourShown exactly, including case as in
		// "profileActivitiesLISTTour". A tour absent from this read list and the restore list
		// below reads as not shown after logout.
		boolean mainPageTour = isTourShown(context, "mainPageTour");
		boolean chatboardTour = isTourShown(context, "chatboardTour");
		boolean chatboardMessageTour = isTourShown(context, "chatboardMessageTour");

		boolean swipeForGroupTour = isTourShown(context, "swipeForGroupTour");

		boolean chatCorrespondenceTour = isTourShown(context, "chatCorrespondenceTour");
		boolean chatCorrespondenceOneOnOneTour = isTourShown(context,
				"chatCorrespondenceOneOnOneTour");
		boolean chatCorrespondenceGroupTour = isTourShown(context, "chatCorrespondenceGroupTour");
		boolean chatCorrespondenceMsgTour = isTourShown(context, "chatCorrespondenceMsgTour");

		boolean profileTour = isTourShown(context, "profileTour");
		boolean profileActivitiesTour = isTourShown(context, "profileActivitiesTour");
		boolean profileActivitiesListTour = isTourShown(context, "profileActivitiesLISTTour");

		boolean menuTour = isTourShown(context, "menuTour");

		boolean activities1Tour = isTourShown(context, "activities1Tour");
		boolean activities2Tour = isTourShown(context, "activities2Tour");
		boolean activities3Tour = isTourShown(context, "activities3Tour");
		boolean activities4Tour = isTourShown(context, "activities4Tour");

		boolean updatesTour = isTourShown(context, "updatesTour");
		boolean notificationTour = isTourShown(context, "notificationTour");
		boolean momentsTour = isTourShown(context, "momentsTour");
		boolean createGroupTour = isTourShown(context, "createGroupTour");

		// These five settings are also what clearPreservingSettings and
		// clearSessionPreservingSettings keep.
		boolean isDebug = isDebug(context);
		Region preferredUnits = getPreferredUnits(context);
		String preferredLanguage = getPreferredLanguage(context);
		boolean developerModeOn = isDeveloperModeOn(context);
		// If no server environment was stored, this returns the resource default, which the
		// restore below then stores explicitly.
		String serverEnvironment = getServerEnvironment(context);

		// We delete every preference we have
		SharedPreferences prefsGlobal = context.getSharedPreferences(context.getPackageName(), 0);
		// The clear is committed on its own before the restore editor is created. Between the two
		// commits, the file holds none of the kept values.
		prefsGlobal.edit().clear().commit();
		// In-memory session data in GlobalData and NotificationManager2 is reset as well, so
		// neither keeps state from the session being ended.
		GlobalData.getGlobal().reset();
		NotificationManager2.getInstance().clear();

		Editor edit = prefsGlobal.edit();

		// If the user id or email was absent, the getter returned null, and putString with a null
		// value acts as a remove in Android, so the key stays absent. An absent registration id
		// comes back as "" and is stored as "".
		edit.putString(context.getPackageName() + keyUserId, prevUserId);
		edit.putString(context.getPackageName() + keyMyEmail, prevEmail);
		edit.putString(context.getPackageName() + keyRegistrationId, prevRegistrationId);

		// Just keep these ones

		edit.putBoolean(context.getPackageName() + "mainPageTour", mainPageTour);
		edit.putBoolean(context.getPackageName() + "chatboardTour", chatboardTour);

		edit.putBoolean(context.getPackageName() + "chatCorrespondenceTour",
				chatCorrespondenceTour);
		edit.putBoolean(context.getPackageName() + "chatCorrespondenceOneOnOneTour",
				chatCorrespondenceOneOnOneTour);
		edit.putBoolean(context.getPackageName() + "chatCorrespondenceGroupTour",
				chatCorrespondenceGroupTour);
		edit.putBoolean(context.getPackageName() + "createGroupTour", createGroupTour);
		edit.putBoolean(context.getPackageName() + "profileTour", profileTour);
		edit.putBoolean(context.getPackageName() + "chatboardMessageTour", chatboardMessageTour);
		edit.putBoolean(context.getPackageName() + "swipeForGroupTour", swipeForGroupTour);
		edit.putBoolean(context.getPackageName() + "chatCorrespondenceMsgTour",
				chatCorrespondenceMsgTour);
		edit.putBoolean(context.getPackageName() + "profileActivitiesTour", profileActivitiesTour);
		edit.putBoolean(context.getPackageName() + "profileActivitiesLISTTour",
				profileActivitiesListTour);
		edit.putBoolean(context.getPackageName() + "menuTour", menuTour);
		edit.putBoolean(context.getPackageName() + "activities1Tour", activities1Tour);
		edit.putBoolean(context.getPackageName() + "activities2Tour", activities2Tour);
		edit.putBoolean(context.getPackageName() + "activities3Tour", activities3Tour);
		edit.putBoolean(context.getPackageName() + "activities4Tour", activities4Tour);
		edit.putBoolean(context.getPackageName() + "updatesTour", updatesTour);
		edit.putBoolean(context.getPackageName() + "notificationTour", notificationTour);
		edit.putBoolean(context.getPackageName() + "momentsTour", momentsTour);

		// The debug flag is written under the literal suffix "isDebug", the same key isDebug and
		// setIsDebug use.
		edit.putBoolean(context.getPackageName() + "isDebug", isDebug);
		edit.putBoolean(context.getPackageName() + keyDeveloperModeOn, developerModeOn);

		// getCode turns the Region back into the int that getPreferredUnits decodes again with
		// Region.get, so units round-trip through the reset.
		edit.putInt(context.getPackageName() + keyPreferredUnits, preferredUnits.getCode());
		edit.putString(context.getPackageName() + keyPreferredLanguage, preferredLanguage);
		edit.putString(context.getPackageName() + keyServerEnvironment, serverEnvironment);

		// One commit writes every restored value together.
		edit.commit();

		// A second preferences file, named "twitterPrefs", is emptied completely and nothing in it
		// is kept.
		SharedPreferences pref = context.getSharedPreferences("twitterPrefs", 0);
		pref.edit().clear().commit();
	}

	/**
	 * Stores the credentials without touching the logged-in flag, unlike saveLogin.
	 */
	public void saveCredentials(Context context, String username, String password) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		Editor edit = prefs.edit();
		edit.putString(context.getPackageName() + keyMyEmail, username);
		edit.putString(context.getPackageName() + keyMyPassword, password);
		edit.commit();

	}

	/**
	 * This clears all the preferences except the app settings and tour flags
	 */
	public void clearPreservingSettings(Context context) {

		// Keeps the same five settings and tour flags as resetPreferencesKeepingUser, but drops
		// the user id, email and registration id. It also leaves GlobalData, NotificationManager2
		// and the "twitterPrefs" file untouched.
		boolean developerModeOn = isDeveloperModeOn(context);
		String serverEnvironment = getServerEnvironment(context);
		boolean isDebug = isDebug(context);
		Region preferredUnits = getPreferredUnits(context);
		String preferredLanguage = getPreferredLanguage(context);

		boolean mainPageTour = isTourShown(context, "mainPageTour");
		boolean chatboardTour = isTourShown(context, "chatboardTour");
		boolean chatboardMessageTour = isTourShown(context, "chatboardMessageTour");

		boolean swipeForGroupTour = isTourShown(context, "swipeForGroupTour");

		boolean chatCorrespondenceTour = isTourShown(context, "chatCorrespondenceTour");
		boolean chatCorrespondenceOneOnOneTour = isTourShown(context,
				"chatCorrespondenceOneOnOneTour");
		boolean chatCorrespondenceGroupTour = isTourShown(context, "chatCorrespondenceGroupTour");
		boolean chatCorrespondenceMsgTour = isTourShown(context, "chatCorrespondenceMsgTour");

		boolean profileTour = isTourShown(context, "profileTour");
		boolean profileActivitiesTour = isTourShown(context, "profileActivitiesTour");
		boolean profileActivitiesListTour = isTourShown(context, "profileActivitiesLISTTour");

		boolean menuTour = isTourShown(context, "menuTour");

		boolean activities1Tour = isTourShown(context, "activities1Tour");
		boolean activities2Tour = isTourShown(context, "activities2Tour");
		boolean activities3Tour = isTourShown(context, "activities3Tour");
		boolean activities4Tour = isTourShown(context, "activities4Tour");

		boolean updatesTour = isTourShown(context, "updatesTour");
		boolean notificationTour = isTourShown(context, "notificationTour");
		boolean momentsTour = isTourShown(context, "momentsTour");
		boolean createGroupTour = isTourShown(context, "createGroupTour");

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		Editor edit = prefs.edit();
		// One Editor is cleared and committed, then filled and committed again. The reads above
		// must stay before this line, since after it every getter returns its default.
		edit.clear().commit();

		edit.putString(context.getPackageName() + keyServerEnvironment, serverEnvironment);

		edit.putBoolean(context.getPackageName() + keyDeveloperModeOn, developerModeOn);
		edit.putBoolean(context.getPackageName() + "isDebug", isDebug);
		edit.putInt(context.getPackageName() + keyPreferredUnits, preferredUnits.getCode());
		edit.putString(context.getPackageName() + keyPreferredLanguage, preferredLanguage);

		edit.putBoolean(context.getPackageName() + "mainPageTour", mainPageTour);
		edit.putBoolean(context.getPackageName() + "chatboardTour", chatboardTour);

		edit.putBoolean(context.getPackageName() + "chatCorrespondenceTour",
				chatCorrespondenceTour);
		edit.putBoolean(context.getPackageName() + "chatCorrespondenceOneOnOneTour",
				chatCorrespondenceOneOnOneTour);
		edit.putBoolean(context.getPackageName() + "chatCorrespondenceGroupTour",
				chatCorrespondenceGroupTour);
		edit.putBoolean(context.getPackageName() + "createGroupTour", createGroupTour);
		edit.putBoolean(context.getPackageName() + "profileTour", profileTour);
		edit.putBoolean(context.getPackageName() + "chatboardMessageTour", chatboardMessageTour);
		edit.putBoolean(context.getPackageName() + "swipeForGroupTour", swipeForGroupTour);
		edit.putBoolean(context.getPackageName() + "chatCorrespondenceMsgTour",
				chatCorrespondenceMsgTour);
		edit.putBoolean(context.getPackageName() + "profileActivitiesTour", profileActivitiesTour);
		edit.putBoolean(context.getPackageName() + "profileActivitiesLISTTour",
				profileActivitiesListTour);
		edit.putBoolean(context.getPackageName() + "menuTour", menuTour);
		edit.putBoolean(context.getPackageName() + "activities1Tour", activities1Tour);
		edit.putBoolean(context.getPackageName() + "activities2Tour", activities2Tour);
		edit.putBoolean(context.getPackageName() + "activities3Tour", activities3Tour);
		edit.putBoolean(context.getPackageName() + "activities4Tour", activities4Tour);
		edit.putBoolean(context.getPackageName() + "updatesTour", updatesTour);
		edit.putBoolean(context.getPackageName() + "notificationTour", notificationTour);
		edit.putBoolean(context.getPackageName() + "momentsTour", momentsTour);

		// This second commit stores everything put since the clear.
		edit.commit();
	}

	/**
	 * This clears the session but keeps the app settings.
	 */
	public void clearSessionPreservingSettings(Context context) {

		// Keeps the same settings and tour flags as clearPreservingSettings. It also resets
		// GlobalData and NotificationManager2 like resetPreferencesKeepingUser, and uses a fresh
		// Editor for the restore. The user id, email and registration id are dropped.
		String serverEnvironment = getServerEnvironment(context);

		boolean developerModeOn = isDeveloperModeOn(context);
		boolean isDebug = isDebug(context);
		Region preferredUnits = getPreferredUnits(context);
		String preferredLanguage = getPreferredLanguage(context);

		boolean mainPageTour = isTourShown(context, "mainPageTour");
		boolean chatboardTour = isTourShown(context, "chatboardTour");
		boolean chatboardMessageTour = isTourShown(context, "chatboardMessageTour");

		boolean swipeForGroupTour = isTourShown(context, "swipeForGroupTour");

		boolean chatCorrespondenceTour = isTourShown(context, "chatCorrespondenceTour");
		boolean chatCorrespondenceOneOnOneTour = isTourShown(context,
				"chatCorrespondenceOneOnOneTour");
		boolean chatCorrespondenceGroupTour = isTourShown(context, "chatCorrespondenceGroupTour");
		boolean chatCorrespondenceMsgTour = isTourShown(context, "chatCorrespondenceMsgTour");

		boolean profileTour = isTourShown(context, "profileTour");
		boolean profileActivitiesTour = isTourShown(context, "profileActivitiesTour");
		boolean profileActivitiesListTour = isTourShown(context, "profileActivitiesLISTTour");

		boolean menuTour = isTourShown(context, "menuTour");

		boolean activities1Tour = isTourShown(context, "activities1Tour");
		boolean activities2Tour = isTourShown(context, "activities2Tour");
		boolean activities3Tour = isTourShown(context, "activities3Tour");
		boolean activities4Tour = isTourShown(context, "activities4Tour");

		boolean updatesTour = isTourShown(context, "updatesTour");
		boolean notificationTour = isTourShown(context, "notificationTour");
		boolean momentsTour = isTourShown(context, "momentsTour");
		boolean createGroupTour = isTourShown(context, "createGroupTour");

		SharedPreferences prefsGlobal = context.getSharedPreferences(context.getPackageName(), 0);
		// Committed before the restore below, as in resetPreferencesKeepingUser. Moving the reads
		// above after this line would restore only defaults.
		prefsGlobal.edit().clear().commit();
		GlobalData.getGlobal().reset();
		NotificationManager2.getInstance().clear();

		Editor edit = prefsGlobal.edit();

		edit.putString(context.getPackageName() + keyServerEnvironment, serverEnvironment);

		edit.putBoolean(context.getPackageName() + keyDeveloperModeOn, developerModeOn);
		edit.putBoolean(context.getPackageName() + "isDebug", isDebug);
		edit.putInt(context.getPackageName() + keyPreferredUnits, preferredUnits.getCode());
		edit.putString(context.getPackageName() + keyPreferredLanguage, preferredLanguage);

		edit.putBoolean(context.getPackageName() + "mainPageTour", mainPageTour);
		edit.putBoolean(context.getPackageName() + "chatboardTour", chatboardTour);

		edit.putBoolean(context.getPackageName() + "chatCorrespondenceTour",
				chatCorrespondenceTour);
		edit.putBoolean(context.getPackageName() + "chatCorrespondenceOneOnOneTour",
				chatCorrespondenceOneOnOneTour);
		edit.putBoolean(context.getPackageName() + "chatCorrespondenceGroupTour",
				chatCorrespondenceGroupTour);
		edit.putBoolean(context.getPackageName() + "createGroupTour", createGroupTour);
		edit.putBoolean(context.getPackageName() + "profileTour", profileTour);
		edit.putBoolean(context.getPackageName() + "chatboardMessageTour", chatboardMessageTour);
		edit.putBoolean(context.getPackageName() + "swipeForGroupTour", swipeForGroupTour);
		edit.putBoolean(context.getPackageName() + "chatCorrespondenceMsgTour",
				chatCorrespondenceMsgTour);
		edit.putBoolean(context.getPackageName() + "profileActivitiesTour", profileActivitiesTour);
		edit.putBoolean(context.getPackageName() + "profileActivitiesLISTTour",
				profileActivitiesListTour);
		edit.putBoolean(context.getPackageName() + "menuTour", menuTour);
		edit.putBoolean(context.getPackageName() + "activities1Tour", activities1Tour);
		edit.putBoolean(context.getPackageName() + "activities2Tour", activities2Tour);
		edit.putBoolean(context.getPackageName() + "activities3Tour", activities3Tour);
		edit.putBoolean(context.getPackageName() + "activities4Tour", activities4Tour);
		edit.putBoolean(context.getPackageName() + "updatesTour", updatesTour);
		edit.putBoolean(context.getPackageName() + "notificationTour", notificationTour);
		edit.putBoolean(context.getPackageName() + "momentsTour", momentsTour);

		edit.commit();

	}

	/**
	 * Removes exactly the twenty tour keys the reset methods carry over, so every tour reads as
	 * not shown again while other keys stay. A new tour needs an entry here as well as in the read
	 * and restore lists of all three reset methods.
	 */
	public void clearTourFlags(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		Editor edit = prefs.edit();

		edit.remove(context.getPackageName() + "mainPageTour");
		edit.remove(context.getPackageName() + "profileTour");
		edit.remove(context.getPackageName() + "chatCorrespondenceTour");
		edit.remove(context.getPackageName() + "chatCorrespondenceOneOnOneTour");
		edit.remove(context.getPackageName() + "chatCorrespondenceGroupTour");
		edit.remove(context.getPackageName() + "chatCorrespondenceMsgTour");
		edit.remove(context.getPackageName() + "menuTour");
		edit.remove(context.getPackageName() + "activities1Tour");
		edit.remove(context.getPackageName() + "profileActivitiesTour");
		edit.remove(context.getPackageName() + "profileActivitiesLISTTour");
		edit.remove(context.getPackageName() + "activities2Tour");
		edit.remove(context.getPackageName() + "activities3Tour");
		edit.remove(context.getPackageName() + "activities4Tour");
		edit.remove(context.getPackageName() + "chatboardTour");
		edit.remove(context.getPackageName() + "chatboardMessageTour");
		edit.remove(context.getPackageName() + "swipeForGroupTour");
		edit.remove(context.getPackageName() + "updatesTour");
		edit.remove(context.getPackageName() + "notificationTour");
		edit.remove(context.getPackageName() + "momentsTour");
		edit.remove(context.getPackageName() + "createGroupTour");

		edit.commit();
	}

	/**
	 * Null when nothing is stored, which includes the state after clearPreservingSettings or
	 * clearSessionPreservingSettings, since neither keeps the email.
	 */
	public String getEmail(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs.getString(context.getPackageName() + keyMyEmail, null);
	}

	/**
	 * Only saveLogin and saveCredentials write this key, and no reset method keeps it, so it is
	 * null after any of them.
	 */
	public String getPassword(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs.getString(context.getPackageName() + keyMyPassword, null);
	}

	public void setPreferredUnits(Context context, Region units) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		Editor edit = prefs.edit();
		// Stores the Region's int code rather than the enum itself. getPreferredUnits decodes the
		// code with Region.get.
		edit.putInt(context.getPackageName() + keyPreferredUnits, units.getCode());
		edit.commit();
	}

	public Region getPreferredUnits(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		// With nothing stored, Region.get receives 0.
		return Region.get(prefs.getInt(context.getPackageName() + keyPreferredUnits, 0));
	}

	/**
	 * Null when no language has been set. The reset methods store this null back, which in Android
	 * removes the key again.
	 */
	public String getPreferredLanguage(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs.getString(context.getPackageName() + keyPreferredLanguage, null);
	}

	public void setPreferredLanguage(Context context, String lang) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		Editor edit = prefs.edit();
		edit.putString(context.getPackageName() + keyPreferredLanguage, lang);
		edit.commit();
	}

	/**
	 * The first call reads the stored flag, defaulting to true when absent, and caches ON or OFF
	 * in soundState. Every later call answers from the cache, so a change to the file made any
	 * other way is not seen until setSoundOn runs.
	 */
	public boolean isSoundOn(Context context) {

		boolean soundOn;
		if (soundState == SoundState.NOT_SET) {
			SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
			soundOn = prefs.getBoolean(context.getPackageName() + keySoundOn, true);

			if (soundOn) {
				soundState = SoundState.ON;
			} else {
				soundState = SoundState.OFF;
			}
		} else {
			if (soundState == SoundState.ON) {
				soundOn = true;
			} else {
				soundOn = false;
			}
		}

		return soundOn;

	}

	/**
	 * Updates the cache first so isSoundOn reflects the change at once, then persists the flag so
	 * a new process starts with the same value.
	 */
	public void setSoundOn(boolean soundOn, Context context) {

		if (soundOn) {
			soundState = SoundState.ON;
		} else {
			soundState = SoundState.OFF;
		}

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		Editor edit = prefs.edit();
		edit.putBoolean(context.getPackageName() + keySoundOn, soundOn);
		edit.commit();
	}

	/**
	 * Absent and empty are handled alike: both return the empty string, never null, and a message
	 * is logged only when the debug flag is on.
	 */
	public String getRegistrationId(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		String registrationId = prefs.getString(context.getPackageName() + keyRegistrationId, "");
		if (registrationId.isEmpty()) {
			if (AppPreferences.getInstance().isDebug(context)) {
				Log.i(getClass().getName(), "Google Play Registration not found.");
			}
			return "";
		}

		return registrationId;
	}

	/**
	 * Integer.MIN_VALUE is returned when nothing is stored, so callers can tell a missing version
	 * from any stored value other than MIN_VALUE.
	 */
	public int getAppVersion(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs.getInt(context.getPackageName() + keyAppVersion, Integer.MIN_VALUE);
	}

	public void setRegistrationId(Context context, String registrationId) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		Editor edit = prefs.edit();
		edit.putString(context.getPackageName() + keyRegistrationId, registrationId);
		edit.commit();
	}

	public void setAppVersion(Context context, int appVersion) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		Editor edit = prefs.edit();
		edit.putInt(context.getPackageName() + keyAppVersion, appVersion);
		edit.commit();
	}

	public String getUserId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs.getString(context.getPackageName() + keyUserId, null);
	}

	public void setUserId(Context context, String userId) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		Editor edit = prefs.edit();
		edit.putString(context.getPackageName() + keyUserId, userId);
		edit.commit();
	}

	/**
	 * The whole map is serialised by ParamList.toJsonArray into one JSON string under a single
	 * key. getFilters parses it back.
	 */
	public void setFilters(Context context, HashMap<String, ParamList> params) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		Editor edit = prefs.edit();

		edit.putString(context.getPackageName() + keyFilters,
				ParamList.toJsonArray(params, false).toString());

		edit.commit();
	}

	/**
	 * When the key is absent, or its text is not a valid JSON array, arr stays null and that null
	 * is what ParamList.fromJsonArray receives.
	 */
	public HashMap<String, ParamList> getFilters(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		JSONArray arr = null;
		try {
			// The string is read twice, once for the null check and once to parse. Both reads hit
			// the same key.
			if (prefs.getString(context.getPackageName() + keyFilters, null) != null) {
				arr = new JSONArray(prefs.getString(context.getPackageName() + keyFilters, null));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ParamList.fromJsonArray(arr);
	}

	public void setAppsFlyerId(Context context, String appsFlyerId) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		Editor edit = prefs.edit();
		edit.putString(context.getPackageName() + keyAppsFlyerId, appsFlyerId);
		edit.commit();
	}

	public String getAppsFlyerId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs.getString(context.getPackageName() + keyAppsFlyerId, null);
	}

	/**
	 * The tour name itself is the key suffix, so any string works, but only the names listed in
	 * the reset methods survive a reset. isTourShown reads the same key with false as default.
	 */
	public void markTourShown(Context context, String tour) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean(context.getPackageName() + tour, true);
		prefsEditor.commit();

	}

	public boolean isTourShown(Context context, String tour) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs.getBoolean(context.getPackageName() + tour, false);
	}

	public void setDeveloperModeOn(Context context, boolean on) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		Editor edit = prefs.edit();
		edit.putBoolean(context.getPackageName() + keyDeveloperModeOn, on);
		edit.commit();
	}

	public boolean isDeveloperModeOn(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs.getBoolean(context.getPackageName() + keyDeveloperModeOn, false);
	}

	public void setShowKeys(Context context, boolean showKeys) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);

		Editor edit = prefs.edit();
		edit.putBoolean(context.getPackageName() + keyShowKeys, showKeys);
		edit.commit();
	}

	public boolean isShowKeys(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs.getBoolean(context.getPackageName() + keyShowKeys, false);
	}

	public void setLogElviria(Context context, boolean logElviria) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);

		Editor edit = prefs.edit();
		edit.putBoolean(context.getPackageName() + keyLogElviria, logElviria);
		edit.commit();
	}

	public boolean isLogElviria(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs.getBoolean(context.getPackageName() + keyLogElviria, false);
	}

	/**
	 * Null removes the key, so getStaticGps returns null again. Otherwise the location is stored
	 * as its JSON text. If toJson throws, the editor holds no change and the commit writes nothing
	 * new, leaving any earlier value in place.
	 */
	public void setStaticGps(Context context, GPS gps) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);

		Editor edit = prefs.edit();
		try {
			if (gps == null) {
				edit.remove(context.getPackageName() + keyStaticGps);
			} else {
				edit.putString(context.getPackageName() + keyStaticGps, gps.toJson().toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		edit.commit();
	}

	/**
	 * Returns null both when nothing is stored and when the stored text fails to parse as JSON. An
	 * exception thrown inside the GPS constructor for a JSONException is caught the same way.
	 */
	public GPS getStaticGps(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		GPS gps = null;

		String jsonGpsStr = prefs.getString(context.getPackageName() + keyStaticGps, null);

		if (jsonGpsStr != null) {
			try {
				gps = new GPS(new JSONObject(jsonGpsStr));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return gps;
	}

	/**
	 * Same storage pattern as setStaticGps under its own key, so a fixed location and a saved last
	 * known location are kept separately and cleared separately.
	 */
	public void setSavedLastKnownLocation(Context context, GPS gps) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);

		Editor edit = prefs.edit();
		try {
			if (gps == null) {
				edit.remove(context.getPackageName() + keySavedLastKnownLocation);
			} else {
				edit.putString(context.getPackageName() + keySavedLastKnownLocation, gps.toJson().toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		edit.commit();
	}

	/**
	 * Null when absent or unparsable, as in getStaticGps.
	 */
	public GPS getSavedLastKnownLocation(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		GPS gps = null;

		String jsonGpsStr = prefs.getString(context.getPackageName() + keySavedLastKnownLocation, null);

		if (jsonGpsStr != null) {
			try {
				gps = new GPS(new JSONObject(jsonGpsStr));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return gps;
	}

	public void setServerEnvironment(Context context, String serverEnvironment) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		Editor edit = prefs.edit();
		edit.putString(context.getPackageName() + keyServerEnvironment, serverEnvironment);
		edit.commit();
	}

	/**
	 * When unset, this falls back to the default_environment string resource instead of null.
	 * Because the reset methods read and write this value back, a reset stores that default
	 * explicitly.
	 */
	public String getServerEnvironment(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs.getString(context.getPackageName() + keyServerEnvironment,
				context.getString(R.string.default_environment));
	}

	/**
	 * A null diffTime writes nothing, so the earlier value for that numTime stays. The key is the
	 * base key plus numTime, e.g. numTime "2" gives the package name plus "diffTime2".
	 */
	public void setDiffTime(Context context, String diffTime, String numTime) {

		if (diffTime != null) {
			SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
			Editor edit = prefs.edit();
			edit.putString(context.getPackageName() + keyDiffTime + numTime, diffTime);

			edit.commit();
		}
	}

	/**
	 * numTime must be the same string used when writing, or the lookup misses and returns null.
	 */
	public String getDiffTime(Context context, String numTime) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs.getString(context.getPackageName() + keyDiffTime + numTime, null);
	}

	/**
	 * Same pattern as setDiffTime: null is ignored and numTime selects the entry, e.g. "1" gives
	 * the package name plus "lastUpdate1".
	 */
	public void setLastUpdate(Context context, String lastUpdate, String numTime) {

		if (lastUpdate != null) {
			SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
			Editor edit = prefs.edit();
			edit.putString(context.getPackageName() + keyLastUpdate + numTime, lastUpdate);

			edit.commit();
		}
	}

	public String getLastUpdate(Context context, String numTime) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs.getString(context.getPackageName() + keyLastUpdate + numTime, null);
	}

	/**
	 * Same pattern again for the sequence value: null is ignored and numTime is appended to the
	 * key.
	 */
	public void setLastSeq(Context context, String lastSeq, String numTime) {

		if (lastSeq != null) {
			SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
			Editor edit = prefs.edit();
			edit.putString(context.getPackageName() + keyLastSeq + numTime, lastSeq);
			edit.commit();
		}
	}

	public String getLastSeq(Context context, String numTime) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs.getString(context.getPackageName() + keyLastSeq + numTime, null);
	}

	/**
	 * Reads, adds one and writes back in separate steps. An absent count starts at 0, so the first
	 * call stores 1 and the fifth stores 5. Every reset method clears the count back to absent.
	 */
	public void incrementCountLogins(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		int countLogins = prefs.getInt(context.getPackageName() + keyCountLogins, 0);

		countLogins++;

		Editor edit = prefs.edit();
		edit.putInt(context.getPackageName() + keyCountLogins, countLogins);
		edit.commit();
	}

	// generic
	public void putStringPreference(Context context, String key, String value) {

		// The caller's key gets the same package prefix. A key equal to one of the suffixes above
		// would read and overwrite that setting.
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		Editor edit = prefs.edit();
		edit.putString(context.getPackageName() + key, value);
		edit.commit();
	}

	public String getStringPreference(Context context, String key) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs.getString(context.getPackageName() + key, null);
	}

	/**
	 * Uses the same key scheme as markTourShown and isTourShown, so markFlagTrue with a tour name
	 * marks that tour shown. Only true is ever written here.
	 */
	public void markFlagTrue(Context context, String key) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		Editor edit = prefs.edit();
		edit.putBoolean(context.getPackageName() + key, true);
		edit.commit();
	}

	public boolean isFlagSet(Context context, String key) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs.getBoolean(context.getPackageName() + key, false);
	}

	/**
	 * Saving stores one semicolon-separated record: months, purchase token, signature, sku, total
	 * price and product id. The total is price per month times months, e.g. 3 months at 10 per
	 * month gives 30. Passing false removes the record without reading offer or purchase.
	 */
	public void saveSubscriptionProcess(Context context, boolean isSave, ProductOffer offer, Purchase purchase) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		Editor edit = prefs.edit();

		if (isSave) {
			String data = offer.getDurationMonths() + ";" + purchase.getToken() + ";" + purchase.getSignature()
					+ ";" + purchase.getSku() + ";" + offer.getPricePerMonth() * offer.getDurationMonths()
					+ ";" + offer.getProductId();
			edit.putString(context.getPackageName() + keySubscriptionProcess, data);
		} else {
			edit.remove(context.getPackageName() + keySubscriptionProcess);
		}

		edit.commit();

	}

	/**
	 * Same record format as saveSubscriptionProcess under its own key, so a pending credit
	 * purchase and a pending subscription can be stored at the same time.
	 */
	public void saveBuyCreditProcess(Context context, boolean isSave, ProductOffer offer, Purchase purchase) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		Editor edit = prefs.edit();

		if (isSave) {
			String data = offer.getDurationMonths() + ";" + purchase.getToken() + ";" + purchase.getSignature()
					+ ";" + purchase.getSku() + ";" + offer.getPricePerMonth() * offer.getDurationMonths()
					+ ";" + offer.getProductId();
			edit.putString(context.getPackageName() + keyBuyCreditProcess, data);
		} else {
			edit.remove(context.getPackageName() + keyBuyCreditProcess);
		}

		edit.commit();

	}

	/**
	 * Returns the raw semicolon-joined record or null. No splitting happens here.
	 */
	public String getSubscriptionProcess(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs.getString(context.getPackageName() + keySubscriptionProcess, null);
	}

	public String getBuyCreditProcess(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs.getString(context.getPackageName() + keyBuyCreditProcess, null);
	}

	/**
	 * Per install, not per user, and false until setHardLimitDisplayed stores true. The reset
	 * methods clear it.
	 */
	public boolean wasHardLimitDisplayed(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs.getBoolean(context.getPackageName() + keyWasHardLimitDisplayed, false);
	}

	public void setHardLimitDisplayed(Context context, boolean isDisplayed) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		Editor edit = prefs.edit();
		edit.putBoolean(context.getPackageName() + keyWasHardLimitDisplayed, isDisplayed);
		edit.commit();
	}

	/**
	 * Returns 100 when no radius is stored.
	 */
	public float getActivitySearchRadius(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs.getFloat(context.getPackageName() + keyActivitySearchRadius, 100f);
	}

	/**
	 * Returns a new list copied from the stored set, so changing it leaves storage untouched. Its
	 * order follows the set's iteration order.
	 */
	public ArrayList<String> getWatchedCompetitions(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return new ArrayList<String>(prefs.getStringSet(context.getPackageName() +
				keyWatchedCompetitions, new HashSet<String>()));
	}

	/**
	 * Android forbids changing the set returned by getStringSet, so it is copied into a list,
	 * extended and written back as a new HashSet. An id already present leaves the stored set as
	 * it was.
	 */
	public void addWatchedCompetition(Context context, String competitionId) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		Editor edit = prefs.edit();
		ArrayList<String> competitions = new ArrayList<String>(prefs.getStringSet(context.getPackageName() +
				keyWatchedCompetitions, new HashSet<String>()));

		if (!competitions.contains(competitionId)) {
			competitions.add(competitionId);
		}

		edit.putStringSet(context.getPackageName() + keyWatchedCompetitions, new HashSet<String>(competitions));
		edit.commit();
	}

	public ArrayList<String> getWatchedEvents(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return new ArrayList<String>(prefs.getStringSet(context.getPackageName() +
				keyWatchedEvents, new HashSet<String>()));
	}

	/**
	 * Adds only events whose isOngoing is true and whose id is not yet watched. Ids are never
	 * removed here, so the set only grows until the file is cleared.
	 */
	public void addWatchedEvents(Context context, ArrayList<Event> events) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		Editor edit = prefs.edit();
		ArrayList<String> watched = new ArrayList<String>(prefs.getStringSet(context.getPackageName() +
				keyWatchedEvents, new HashSet<String>()));

		for (Event event : events) {
			if (event.isOngoing() && !watched.contains(event.getEventId())) {
				watched.add(event.getEventId());
			}
		}

		// A new HashSet is written rather than the one read, for the same reason as in
		// addWatchedCompetition.
		edit.putStringSet(context.getPackageName() + keyWatchedEvents, new HashSet<String>(watched));
		edit.commit();
	}

	/**
	 * The key has no package prefix and ends with the current user's id from GlobalData, so each
	 * user has a separate flag. Passing false writes nothing, so once true the flag stays true for
	 * that user until the file is cleared.
	 */
	public void setCompetitionShouldShow(Context context, boolean shouldShow) {
		if (shouldShow) {
			SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
			Editor edit = prefs.edit();

			edit.putBoolean("competitionShouldShowV" + GlobalData.getInstance().getMySelf().getUserId(), shouldShow);
			edit.commit();
		}
	}

	/**
	 * Reads the key for whichever user GlobalData holds at call time. It is false when that user
	 * never had it set.
	 */
	public boolean isCompetitionShouldShow(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs.getBoolean("competitionShouldShowV" + GlobalData.getInstance().getMySelf().getUserId(), false);
	}

	/**
	 * Same rules as setCompetitionShouldShow under a "eventsShouldShowV" key: per user, no package
	 * prefix, and false is never written.
	 */
	public void setEventsShouldShow(Context context, boolean shouldShow) {
		if (shouldShow) {
			SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
			Editor edit = prefs.edit();
			edit.putBoolean("eventsShouldShowV" + GlobalData.getInstance().getMySelf().getUserId(), shouldShow);
			edit.commit();
		}
	}

	public boolean isEventsShouldShow(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs.getBoolean("eventsShouldShowV" + GlobalData.getInstance().getMySelf().getUserId(), false);
	}

	public void setIsDebug(Context context, boolean isDebug) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);

		Editor edit = prefs.edit();
		edit.putBoolean(context.getPackageName() + "isDebug", isDebug);

		edit.commit();
	}

	/**
	 * Unlike the other getters, it accepts a null context and returns false, so the debug guards
	 * in getLastUpdateDate and getRegistrationId work without touching storage.
	 */
	public boolean isDebug(Context context) {

		if (context != null) {
			SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
			return prefs.getBoolean(context.getPackageName() + "isDebug", false);
		} else {
			return false;
		}
	}

	/**
	 * The key is the package name plus the suffix plus the current user id, so the stored value
	 * belongs to whichever user GlobalData holds when this runs.
	 */
	public void setDidShowMediaBlockedPopup(boolean didShow, Context context) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		Editor edit = prefs.edit();

		edit.putBoolean(context.getPackageName() + keyDidShowMediaBlockedPopup +
				GlobalData.getInstance().getMySelf().getUserId(), didShow);

		edit.commit();
	}

	public boolean didShowMediaBlockedPopup(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs.getBoolean(context.getPackageName() + keyDidShowMediaBlockedPopup +
				GlobalData.getInstance().getMySelf().getUserId(), false);
	}

	/**
	 * A second per-user flag under its own suffix, independent of didShowMediaBlockedPopup. Both
	 * are removed by every reset method.
	 */
	public void setDidShowMediaBlockedPopupTemp(boolean didShow, Context context) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		Editor edit = prefs.edit();

		edit.putBoolean(context.getPackageName() + keyDidShowMediaBlockedPopupTemp +
				GlobalData.getInstance().getMySelf().getUserId(), didShow);

		edit.commit();
	}

	public boolean didShowMediaBlockedPopupTemp(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs.getBoolean(context.getPackageName() + keyDidShowMediaBlockedPopupTemp +
				GlobalData.getInstance().getMySelf().getUserId(), false);
	}

	/**
	 * Stored as epoch milliseconds under the package name plus "lastChatMessageDisplay_" plus the
	 * chat id, giving one entry per chat.
	 */
	public void setLastChatMessageDisplay(Context context, String chatId, long lastDisplayInMillis) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		Editor edit = prefs.edit();

		edit.putLong(context.getPackageName() + keyLastChatMessageDisplay + "_" + chatId, lastDisplayInMillis);

		edit.commit();
	}

	/**
	 * An absent entry reads as 0, and any value of 0 or below returns null, so null means never
	 * displayed. Otherwise the result is a calendar set to the stored time, e.g. 60000 gives one
	 * minute after the epoch.
	 */
	public Calendar getLastChatMessageDisplay(Context context, String chatId) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		long lastDisplay = prefs.getLong(context.getPackageName() + keyLastChatMessageDisplay + "_" + chatId, 0);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(lastDisplay);

		return (lastDisplay <= 0) ? null : cal;
	}

	/**
	 * The key is the share-state suffix, an underscore and the current user id, with no package
	 * prefix. It returns 1 when that user has no stored state.
	 */
	public int getFacebookShareState(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs
				.getInt(keyFacebookShareState + "_" + GlobalData.getInstance().getMySelf().getUserId(),
						1);
	}

	/**
	 * Must build the same key as getFacebookShareState, so the value belongs to the user
	 * GlobalData holds at call time.
	 */
	public void setFacebookShareState(Context context, int state) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		Editor edit = prefs.edit();

		edit.putInt(keyFacebookShareState + "_" + GlobalData.getInstance().getMySelf().getUserId(), state);

		edit.commit();
	}

	/**
	 * Uses the package prefix and is not per user. It returns 0 when unset.
	 */
	public int getFacebookButtonType(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs.getInt(context.getPackageName() + keyFacebookButtonType, 0);
	}

	/**
	 * Per user like the media-blocked flags: the key is the package name, the suffix and the
	 * current user id.
	 */
	public void setSentFirstMessage(boolean val, Context context) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		Editor edit = prefs.edit();

		edit.putBoolean(context.getPackageName() + keySentFirstMessage +
				GlobalData.getInstance().getMySelf().getUserId(), val);

		edit.commit();
	}

	public boolean isSentFirstMessage(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
		return prefs.getBoolean(context.getPackageName() + keySentFirstMessage +
				GlobalData.getInstance().getMySelf().getUserId(), false);
	}

	/**
	 * Maps each state to an int code and back through a table built once in the static block. get
	 * returns null for a code not in the table. isSoundOn and setSoundOn use only the constants,
	 * not the codes.
	 */
	private enum SoundState {
		ON(1), OFF(2), NOT_SET(3);

		private int code;

		private static final Map<Integer, SoundState> lookup = new HashMap<Integer, SoundState>();
		static {
			// Runs after all constants exist, since enum constants are created before the static
			// block, so every code is in the table.
			for (SoundState s : EnumSet.allOf(SoundState.class)) {
				lookup.put(s.getCode(), s);
			}
		}

		private SoundState(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public static SoundState get(int code) {
			return lookup.get(code);
		}
	}

	/**
	 * Same code table and lookup as SoundState, with its own separate map.
	 */
	private enum OptionState {
		ON(1), OFF(2), NOT_SET(3);

		private int code;

		private static final Map<Integer, OptionState> lookup = new HashMap<Integer, OptionState>();
		static {
			for (OptionState s : EnumSet.allOf(OptionState.class)) {
				lookup.put(s.getCode(), s);
			}
		}

		private OptionState(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public static OptionState get(int code) {
			return lookup.get(code);
		}
	}

}
