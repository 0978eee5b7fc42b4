/*
 * Wraps one Lorrino client that serves remotely tuned settings and records analytics events.
 * startSession builds the client once. It registers named dynamic objects with their defaults and
 * ad-advertiser cases on the session params, hands them over, then calls ready(). The getters read
 * those named values back and fall back to hard-coded defaults when the client returns null. The
 * track methods send events, and most send only once sessionStarted is true. trackCountedEvent
 * keeps day, week and month counters for each event in AppPreferences across runs. startSession
 * must run before any method that uses lorrino without a null check, or that call throws a
 * NullPointerException.
 */
package com.pelrorel.social_core_lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.lorrino.model.LorrinoDObjType;
import com.lorrino.model.LorrinoSessionParams;
import com.lorrino.provider.Lorrino;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.ParamList;
import com.pelrorel.social_core_lib.enumerators.GeneralEnumerator;
import com.pelrorel.social_core_lib.fragments.ActivityDetailsFragment;
import com.pelrorel.social_core_lib.fragments.ChatBoardFragment;
import com.pelrorel.social_core_lib.fragments.EventsFragment;
import com.pelrorel.social_core_lib.fragments.MainPageFragment;
import com.pelrorel.social_core_lib.fragments.ProfileFragment;
import com.pelrorel.social_core_lib.fragments.ProfilePagerFragment;
import com.pelrorel.social_core_lib.utils.AdManager.AdType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton, so the session flags and the client are shared by every caller in the
 * app.
 */
public class LorrinoAnalytics {
    /**
     * volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a half-built instance.
     */
    private static volatile LorrinoAnalytics instance = null;

    /**
     * Set once startSession has created the client and never cleared in this class, so later
     * startSession calls do nothing.
     */
    private boolean sessionStarted = false;
    private Lorrino lorrino;
    /**
     * Decides which lookup isAnonymousModeAllowed uses: the plain lookup on the first call, and
     * the WithoutVisit variant on every later call.
     */
    private boolean anonymousModeChecked = false;

    private LorrinoAnalytics() {}

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * building an instance.
     */
    public static LorrinoAnalytics getInstance() {
        if (instance == null) {
            synchronized (LorrinoAnalytics.class) {
                if (instance == null)
                    instance = new LorrinoAnalytics();
            }
        }
        return instance;
    }

    public void startSession(Activity activity) {
        // Both conditions must hold, so repeated calls keep the first client and its params
        // instead of replacing them.
        if (!sessionStarted && lorrino == null) {
            // The Observer is empty, so any notifications the client sends through it are ignored.
            lorrino = Lorrino.getInstance(activity, ConfigManager.getInstance().getConfig().getLorrinoKey(), new Observer() {
                @Override
                public void update(Observable observable, Object data) {

                }
            });

            // The first argument is the negation of the debug flag, so it is false whenever
            // AppPreferences reports a debug build.
            LorrinoSessionParams lorrinoSessionParams =
                    new LorrinoSessionParams(!AppPreferences.getInstance().isDebug(activity), activity);
            // The flag is set before the definitions and ready(), so it is already true while the
            // params are still being filled in.
            sessionStarted = true;

            // Objects and cases are added to the params before setSessionParams and ready() hand
            // them to the client, so they are in place when the session begins.
            defineDynamicObjects(lorrinoSessionParams);
            defineCases(lorrinoSessionParams);

            lorrino.setSessionParams(lorrinoSessionParams);
            lorrino.ready();
        }
    }

    /**
     * Each entry gives a name, a type and a default value. The name is the exact key the getters
     * and showPopupOnce later pass to valueForDynamicObject, so renaming one side without the
     * other makes that lookup return null and the getter's fallback is used.
     */
    private void defineDynamicObjects(LorrinoSessionParams lorrinoSessionParams) {
        lorrinoSessionParams.data.defineDynamicObject("Allow anonimous mode", LorrinoDObjType.BOOLEAN, true);
        lorrinoSessionParams.data.defineDynamicObject("Anonimous hard limit popup text key", LorrinoDObjType.STRING, "anon_popup,anon_popup_content");
        lorrinoSessionParams.data.defineDynamicObject("Show safeword field in signup", LorrinoDObjType.BOOLEAN, true);
        lorrinoSessionParams.data.defineDynamicObject("Show about me field in signup", LorrinoDObjType.BOOLEAN, true);
        lorrinoSessionParams.data.defineDynamicObject("Dekadom page", LorrinoDObjType.BOOLEAN, true);

        lorrinoSessionParams.data.defineDynamicObject("Hard limit maximum calls", LorrinoDObjType.INTEGER, 3);
        lorrinoSessionParams.data.defineDynamicObject("Hard limit maximum chats starts", LorrinoDObjType.INTEGER, 10);
        lorrinoSessionParams.data.defineDynamicObject("Hard limit maximum sparks to send", LorrinoDObjType.INTEGER, 3);
        lorrinoSessionParams.data.defineDynamicObject("Hard limit maximum profiles swipes", LorrinoDObjType.INTEGER, 100);
        lorrinoSessionParams.data.defineDynamicObject("Hard limit maximum profiles deletes", LorrinoDObjType.INTEGER, 10);
        lorrinoSessionParams.data.defineDynamicObject("num profile swipes interstitial", LorrinoDObjType.INTEGER, 10);
        lorrinoSessionParams.data.defineDynamicObject("num chat back presses interstitial", LorrinoDObjType.INTEGER, 2);

        // Popup texts default to the empty string, which showPopupOnce treats as having no popup
        // to show.
        lorrinoSessionParams.data.defineDynamicObject("Popup main", LorrinoDObjType.STRING, "");
        lorrinoSessionParams.data.defineDynamicObject("Popup profile", LorrinoDObjType.STRING, "");
        lorrinoSessionParams.data.defineDynamicObject("Popup pre-chat", LorrinoDObjType.STRING, "");
        lorrinoSessionParams.data.defineDynamicObject("Popup filter", LorrinoDObjType.STRING, "");
        lorrinoSessionParams.data.defineDynamicObject("Popup edit proile", LorrinoDObjType.STRING, "");
        lorrinoSessionParams.data.defineDynamicObject("Popup events", LorrinoDObjType.STRING, "");
        lorrinoSessionParams.data.defineDynamicObject("Anonymous mode filter according gender", LorrinoDObjType.INTEGER, 0);

        // The gifts object is defined only when the app flavor is not WHIPLR.
        // areGiftPackagesAllowed returns false whenever the lookup gives null.
        if (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR)
            lorrinoSessionParams.data.defineDynamicObject("Allow gifts packages", LorrinoDObjType.BOOLEAN, false);
    }

    /**
     * Each case gets as many states as AdType has values, so any state index the client returns
     * can be passed to AdType.get. For example, with four AdType values the states are 0 to 3.
     */
    private void defineCases(LorrinoSessionParams lorrinoSessionParams) {
        lorrinoSessionParams.data.defineCase("Main page default advertiser", AdType.values().length);
        lorrinoSessionParams.data.defineCase("Chats list page default advertiser", AdType.values().length);
        lorrinoSessionParams.data.defineCase("Activities page default advertiser", AdType.values().length);
        lorrinoSessionParams.data.defineCase("Activity details page default advertiser", AdType.values().length);
        lorrinoSessionParams.data.defineCase("Profile page default advertiser", AdType.values().length);
        lorrinoSessionParams.data.defineCase("Events page default advertiser", AdType.values().length);
        lorrinoSessionParams.data.defineCase("MAfter chat default advertiser", AdType.values().length);
        lorrinoSessionParams.data.defineCase("Ten Swipes default advertiser", AdType.values().length);
    }

    /**
     * When the lookup returns null, the fixed key "elastic_deka_button_start" is returned instead.
     */
    public String getDekadomButtonText() {
        Object result = lorrino.valueForDynamicObject("Dekadom action button CTA text key");

        if (result != null)
            return (String)result;
        else
            return "elastic_deka_button_start";
    }

    /**
     * Only the first call in the process uses the plain lookup; every later call uses the
     * WithoutVisit variant of the same key.
     */
    public boolean isAnonymousModeAllowed() {
        Object result;
        if (!anonymousModeChecked)
            result = lorrino.valueForDynamicObject("Allow anonimous mode");
        else
            result = lorrino.valueForDynamicObjectWithoutVisit("Allow anonimous mode");

        boolean allow;

        // The flag is set after the first lookup whatever its result, including null.
        anonymousModeChecked = true;

        // A null result means anonymous mode is not allowed, even though the defined default is
        // true.
        if (result != null)
            allow = (Boolean)result;
        else
            allow = false;

        return allow;
    }

    public boolean areGiftPackagesAllowed() {
        Object result = lorrino.valueForDynamicObject("Allow gifts packages");

        if (result != null)
            return (Boolean)result;
        else
            return false;
    }

    /**
     * A null result means the field is shown, the same as the defined default of true.
     */
    public boolean isSafewordFieldShown() {
        Object result = lorrino.valueForDynamicObject("Show safeword field in signup");

        boolean shown;

        if (result != null)
            shown = (Boolean)result;
        else
            shown = true;

        return shown;
    }

    /**
     * Null falls back to shown, the same as the default given in defineDynamicObjects.
     */
    public boolean isAboutMeFieldShown() {
        Object result = lorrino.valueForDynamicObject("Show about me field in signup");

        boolean shown;

        if (result != null)
            shown = (Boolean)result;
        else
            shown = true;

        return shown;
    }

    /**
     * Null falls back to true, so the page is shown when no value comes back.
     */
    public boolean isDekadomPageShown() {
        Object result = lorrino.valueForDynamicObject("Dekadom page");

        boolean shown;

        if (result != null)
            shown = (Boolean)result;
        else
            shown = true;

        return shown;
    }

    /**
     * The fallback of 10 is the same as the default defined for this key.
     */
    public int getProfileSwipesInterstitialCount() {
        Object result = lorrino.valueForDynamicObject("num profile swipes interstitial");

        if (result != null)
            return (Integer)result;
        else
            return 10;
    }

    /**
     * When the lookup gives null this returns 10.
     */
    public int getChatBackPressesInterstitialCount() {
        Object result = lorrino.valueForDynamicObject("num chat back presses interstitial");

        if (result != null)
            return (Integer)result;
        else
            return 10;
    }

    /**
     * The key names a dynamic object whose string value is used three ways: as the translation key
     * for the message, as the preference flag name, and as the test for whether there is anything
     * to show. Each distinct message is therefore shown at most once, for as long as its flag
     * stays set in AppPreferences.
     */
    public void showPopupOnce(final BaseActivity activity, final String key) {
        Object result = lorrino.valueForDynamicObject(key);

        if (result != null) {
            final String message = (String)result;

            if (!message.isEmpty() && !AppPreferences.getInstance().isFlagSet(activity, message)) {

                // new Handler() binds to the calling thread's Looper, so this must be called on a
                // thread that has one, such as the main thread. The overlay appears after 500 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The button label is the translation of "ok", and clicking it hides the
                        // overlay.
                        activity.showTextOverlay(AppUtils.translate(activity, message), AppUtils.translate(activity, "ok"), null, true,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.hideOverlay(true);
                                    }
                                });
                    }
                }, 500);

                // The flag is set right away, before the delayed overlay runs, so the message
                // counts as shown even if the overlay never appears within the 500 ms.
                AppPreferences.getInstance().markFlagTrue(activity, message);
            }
        }
    }

    /**
     * Unlike the counted trackers, this method has no sessionStarted check, and lorrino must
     * already be created by startSession.
     */
    public void trackSignup() {
        lorrino.event("Signup");
    }

    public void trackEventJoin() {
        lorrino.event("Event join");
    }

    public void trackProfileUpdate() {
        lorrino.event("Profile update");
    }

    /**
     * trackCountedEvent repeats this sessionStarted check, so this outer check only skips the
     * call.
     */
    public void trackLogin(Context context) {
        if (sessionStarted)
            trackCountedEvent(context, "Login");
    }

    public void trackOutgoingVideoCall(Context context) {
        if (sessionStarted)
            trackCountedEvent(context, "Outgoing video call");
    }

    public void trackOutgoingVoiceCall(Context context) {
        if (sessionStarted)
            trackCountedEvent(context, "Outgoing voice call");
    }

    public void trackChatMessage(Context context) {
        if (sessionStarted)
            trackCountedEvent(context, "Chat message");
    }

    /**
     * The spark id is attached as the "Spark ID" attribute of the "Sent spark" event.
     */
    public void trackSentSpark(int sparkId) {
        if (sessionStarted) {
            HashMap<String, Object> groupData = new HashMap<>();
            groupData.put("Spark ID", sparkId);
            lorrino.eventWithAttributes("Sent spark", groupData);
        }
    }

    /**
     * Builds one event from the filter entities currently held in GlobalData's entity map. Each
     * filter key that is present adds one attribute. The event is sent only if at least one key
     * was present, so an empty filter set sends nothing.
     */
    public void trackFiltersCollection() {
        if (sessionStarted) {
            HashMap<String, Object> groupData = new HashMap<>();

            boolean shouldSend = false;

            if (GlobalData.getGlobal().getEntityMap().containsKey("favoriteOf")) {
                groupData.put("Favorites ON", true);
                shouldSend = true;
            }

            if (GlobalData.getGlobal().getEntityMap().containsKey("into")) {
                // Only the first value is used. Integer.valueOf throws NumberFormatException if
                // that value is not numeric.
                int intoEnum = Integer.valueOf(GlobalData.getGlobal().getEntityMap().get("into").getValues().get(0));

                groupData.put("Gender", intoEnum);
                shouldSend = true;
            }

            if (GlobalData.getGlobal().getEntityMap().containsKey("relationship")) {
                int relationship = Integer.valueOf(GlobalData.getGlobal().getEntityMap().get("relationship").getValues().get(0));

                groupData.put("Partner", relationship);
                shouldSend = true;
            }

            if (GlobalData.getGlobal().getEntityMap().containsKey("fetish")) {
                ArrayList<String> idStrings = GlobalData.getGlobal().getEntityMap().get("fetish").getValues();
                // Multi-valued filters are turned into integer id lists with
                // AppUtils.toIntegerList before being attached.
                ArrayList<Integer> idList = AppUtils.toIntegerList(idStrings);

                groupData.put("Kinks", idList);
                shouldSend = true;
            }

            if (GlobalData.getGlobal().getEntityMap().containsKey("bodytype")) {
                ArrayList<String> idStrings = GlobalData.getGlobal().getEntityMap().get("bodytype").getValues();
                ArrayList<Integer> idList = AppUtils.toIntegerList(idStrings);

                groupData.put("Body Type", idList);
                shouldSend = true;
            }

            if (GlobalData.getGlobal().getEntityMap().containsKey("role")) {
                ArrayList<String> idStrings = GlobalData.getGlobal().getEntityMap().get("role").getValues();
                ArrayList<Integer> idList = AppUtils.toIntegerList(idStrings);

                groupData.put("Role", idList);
                shouldSend = true;
            }

            if (GlobalData.getGlobal().getEntityMap().containsKey("experience")) {
                ArrayList<String> idStrings = GlobalData.getGlobal().getEntityMap().get("experience").getValues();
                ArrayList<Integer> idList = AppUtils.toIntegerList(idStrings);

                groupData.put("Experience", idList);
                shouldSend = true;
            }

            if (GlobalData.getGlobal().getEntityMap().containsKey("age_range")) {
                // Each age_range value is read as "name=number" and the part after "=" is kept.
                // For example, a first value "a=18" gives a minimum of 18. A value with no "="
                // throws ArrayIndexOutOfBoundsException.
                int ageFrom = Integer.valueOf((GlobalData.getGlobal().getEntityMap().get("age_range").getValues().get(0)).split("=")[1]);
                groupData.put("Minimum age", ageFrom);

                // The list must hold a second entry. An empty second entry means there is no
                // maximum, and the attribute is left out.
                String ageTo = GlobalData.getGlobal().getEntityMap().get("age_range").getValues().get(1);

                if (!ageTo.isEmpty()) {
                    groupData.put("Maximum age", Integer.valueOf(ageTo.split("=")[1]));
                }

                shouldSend = true;
            }

            if (GlobalData.getGlobal().getEntityMap().containsKey("media_on")) {
                groupData.put("Media chat ON", true);
                shouldSend = true;
            }

            if (GlobalData.getGlobal().getEntityMap().containsKey("city")) {
                // The city goes in as its raw string, unlike the numeric filters.
                String city = GlobalData.getGlobal().getEntityMap().get("city").getValues().get(0);
                groupData.put("Location", city);
                shouldSend = true;
            }

            if (GlobalData.getGlobal().getEntityMap().containsKey("offlineevent")) {
                ArrayList<String> idStrings = GlobalData.getGlobal().getEntityMap().get("offlineevent").getValues();
                ArrayList<Integer> idList = AppUtils.toIntegerList(idStrings);

                groupData.put("Events", idList);
                shouldSend = true;
            }

            if (shouldSend)
                lorrino.eventWithAttributes("Filters collection", groupData);
        }
    }

    /**
     * Updates and sends running counts of how often the event happened in the current day, week
     * and month window. The event name is also the preference key, so each event keeps its own
     * counters.
     */
    public void trackCountedEvent(Context context, String event) {
        if (sessionStarted) {
            int dayTimes = 1;
            int weekTimes = 1;
            int monthTimes = 1;

            // Stored as "lastTimestamp,dayCount,weekCount,monthCount"
            String data = AppPreferences.getInstance().getStringPreference(context, event);

            Calendar today = Calendar.getInstance();
            // With no stored data this is the first occurrence, so all three counts stay at 1.
            if (data != null) {

                String[] parts = data.split(",");

                Calendar lastTimestamp = Calendar.getInstance();
                // The four comma-separated fields are parsed in order. Fewer than four fields or
                // non-numeric text throws.
                lastTimestamp.setTimeInMillis(Long.valueOf(parts[0].trim()));
                dayTimes = Integer.valueOf(parts[1].trim());
                weekTimes = Integer.valueOf(parts[2].trim());
                monthTimes = Integer.valueOf(parts[3].trim());

                long diffInMillisec = today.getTimeInMillis() - lastTimestamp.getTimeInMillis();

                // toDays truncates to whole 24-hour periods. Two events 23 hours apart count as
                // the same day even across midnight, and events 25 hours apart count as 1 day.
                long diffInDays = TimeUnit.MILLISECONDS.toDays(diffInMillisec);

                // Calendar months between the two dates, ignoring days. For example, last event on
                // 31 Jan and today 15 Feb gives (0*12)+1-0 = 1.
                int monthsApart = (today.get(Calendar.YEAR) - lastTimestamp.get(Calendar.YEAR)) * 12
                        + today.get(Calendar.MONTH) - lastTimestamp.get(Calendar.MONTH);

                // Only one branch runs, from the shortest window to the longest. For example,
                // stored counts 4,2,5 with the last event 3 days ago become 1,3,5. With the last
                // event 20 days ago in the same month they become 1,1,6, and after more than a
                // month they become 1,1,1.
                if (diffInDays == 0)
                    dayTimes++;
                else if (diffInDays <= 7) {
                    dayTimes = 1;
                    weekTimes++;
                } else if (monthsApart == 0 || (monthsApart == 1 && today.get(Calendar.DAY_OF_MONTH) <= lastTimestamp.get(Calendar.DAY_OF_MONTH))){
                    dayTimes = 1;
                    weekTimes = 1;
                    monthTimes++;
                } else {
                    dayTimes = 1;
                    weekTimes = 1;
                    monthTimes = 1;
                }
            }

            // The stored timestamp is always replaced with now, so each window is measured from
            // the most recent event, not from the first one in the window.
            AppPreferences.getInstance().putStringPreference(context, event, today.getTimeInMillis() + "," + dayTimes + "," + weekTimes + "," + monthTimes);

            HashMap<String, Object> groupData = new HashMap<>();
            groupData.put("Per day count", dayTimes);
            groupData.put("Per week count", weekTimes);
            groupData.put("Per month count", monthTimes);

            lorrino.eventWithAttributes(event, groupData);
        }
    }

    /**
     * Sends the codes of the given enumerators as one list attribute, in list order.
     */
    public void trackKinksCollection(ArrayList<GeneralEnumerator> kinksList) {
        if (sessionStarted) {

            ArrayList<Integer> kinksIds = new ArrayList<>();

            for (GeneralEnumerator kink:kinksList)
                kinksIds.add(kink.getCode());

            HashMap<String, Object> groupData = new HashMap<>();
            groupData.put("Kinks collection", kinksIds);

            lorrino.eventWithAttributes("Kinks collection", groupData);
        }
    }

    public void trackSetGender(int gender) {
        if (sessionStarted) {
            HashMap<String, Object> groupData = new HashMap<>();
            groupData.put("gender", gender);

            lorrino.eventWithAttributes("Set gender", groupData);
        }
    }

    /**
     * -1 is a sentinel for unknown age or gender, and those attributes are then left out. The
     * location is sent as the string "(lat,lon)".
     */
    public void shareUserInfo(double age, int gender, GPS location) {
        if (sessionStarted) {
            HashMap<String, Object> groupData = new HashMap<>();

            if (age != -1)
                groupData.put("Age", age);

            if (gender != -1)
                groupData.put("Gender", gender);

            if (location != null)
                groupData.put("Location", "(" + location.getLatitude() + "," + location.getLongitude() + ")");

            lorrino.shareUserInfo(groupData);
        }
    }

    public void trackAffiliateId(String affiliateId) {
        if (sessionStarted) {
            HashMap<String, Object> groupData = new HashMap<>();

            groupData.put("Affiliate ID", affiliateId);

            lorrino.eventWithAttributes("Affiliate ID", groupData);
        }
    }

    /**
     * Picks the ad case by fragment type, with null treated as the main page. A fragment of any
     * other type, or a call before the session starts, gets AdType.NONE. The state is read with
     * the WithoutVisit variant.
     */
    public AdType getDefaultAdvertiser(Fragment fragment) {
        if (sessionStarted) {

            if (fragment == null || fragment instanceof MainPageFragment)
                return AdType.get(lorrino.stateIndexForCaseWithoutVisit("Main page default advertiser"));

            else if (fragment instanceof ChatBoardFragment)
                return AdType.get(lorrino.stateIndexForCaseWithoutVisit("Chats list page default advertiser"));

            else if (fragment instanceof ProfilePagerFragment || fragment instanceof ProfileFragment)
                return AdType.get(lorrino.stateIndexForCaseWithoutVisit("Profile page default advertiser"));

            else if (fragment instanceof EventsFragment)
                return AdType.get(lorrino.stateIndexForCaseWithoutVisit("Events page default advertiser"));

            else if (fragment instanceof ActivityDetailsFragment)
                return AdType.get(lorrino.stateIndexForCaseWithoutVisit("Activity details page default advertiser"));
        }

        return AdManager.AdType.NONE;
    }

    /**
     * caseName must match a name given in defineCases. Before the session starts this returns NONE
     * without asking the client.
     */
    public AdType getAdvertiserForCase(String caseName) {
        if (sessionStarted)
            return AdType.get(lorrino.stateIndexForCaseWithoutVisit(caseName));
        else
            return AdType.NONE;
    }

    /**
     * Goals are reported only when the server environment is "PROD". The session is not checked
     * here, so startSession must already have created lorrino.
     */
    public void reportGoal(Context context, String goalName) {
        if (AppPreferences.getInstance().getServerEnvironment(context).equals("PROD")) {
            lorrino.goalReached(goalName);

            // The goal is logged only in debug builds. It has already been reported to the client
            // before the log line.
            if (AppPreferences.getInstance().isDebug(context))
                Log.d("Lorrino Goal Reached", "Lorrino goal for case: " + goalName);
        }
    }

    /**
     * The null check drops intents that arrive before startSession has created the client.
     */
    public void forwardNewIntent(Intent intent) {
        if (lorrino != null)
            lorrino.setNewIntent(intent);
    }

    /**
     * Unlike the track methods, this one checks only that lorrino exists and not
     * sessionStarted.
     */
    public void trackEvent(String event) {
        if (lorrino != null)
            lorrino.event(event);
    }


}
