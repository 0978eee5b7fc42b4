/*
 * Holds one process-wide store for what the app defines for a session: cases with their state
 * counts, dynamic objects with default values, moments, actions, plus experience data and the last
 * sync response. Only the sync response is persisted, as Gson JSON in the LorrinoPrefs shared
 * preferences, and it is also kept in memory so later reads skip parsing. Each collection starts
 * null and is created by its first add call. The retrieve methods hand out copies of the
 * collections, or null before anything was added.
 */
package com.lorrino.model;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.lorrino.network.model.response.GetExperienceResponse;
import com.lorrino.network.model.response.SyncRequestResponse;
import com.lorrino.provider.Lorrino;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataStorage {

    /**
     * Key under which the JSON of the last sync response is stored; cleanup removes it along with
     * every other key in the file.
     */
    private static final String SYNC_RESPONSE_PREFS_KEY = "SyncResponsePrefsKey";
    private static final String PREFS = "LorrinoPrefs";

    private static final String TAG = DataStorage.class.getSimpleName();

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static DataStorage instance = null;


    /**
     * Case name to its number of states; null until addCase is first called.
     */
    private Map<String, Integer> cases;
    /**
     * Only checked for membership by isCaseInIgnoreList; the stored state count is not read in
     * this class.
     */
    private Map<String, Integer> ignoredCases;

    /**
     * Keyed by object name, so adding the same name again replaces the earlier entry.
     */
    private Map<String, LorrinoDynamicObject> dynamicObjects;
    private Map<String, LorrinoDynamicObject> ignoredDynamicObjects;

    private List<LorrinoMoment> moments;

    private List<LorrinoAction> actions;

    private GetExperienceResponse experience;

    private SharedPreferences prefs;

    /**
     * In-memory copy of the sync response, filled by saveSyncResponse or loaded from prefs by
     * retrieveSyncResponse.
     */
    private SyncRequestResponse syncResponseCache;

    private Activity activity;

    private String typeCode;
    private String code;
    private int type;


    private DataStorage(Activity activity) {
        this.activity = activity;
        // Uses the application context so the prefs do not depend on this Activity; mode 0 keeps
        // the file private to the app.
        prefs = activity.getApplicationContext().getSharedPreferences(PREFS, 0);
    }

    /**
     * Later calls return the existing instance and ignore their argument, so the first Activity
     * passed is the one kept.
     */
    public static DataStorage getInstance(Activity activity) {
        if (instance == null) {
            instance = new DataStorage(activity);
        }
        return instance;
    }

    /**
     * The cache is set before serializing, so reads see the new value at once; commit writes
     * synchronously and blocks until the prefs are stored.
     */
    public void saveSyncResponse(SyncRequestResponse syncResponse) {
        syncResponseCache = syncResponse;
        String json = new Gson().toJson(syncResponse);
        prefs.edit().putString(SYNC_RESPONSE_PREFS_KEY, json).commit();
    }

    /**
     * Parses the stored JSON only when nothing is cached, and returns null when neither the cache
     * nor the prefs hold a response.
     */
    public SyncRequestResponse retrieveSyncResponse() {
        if (syncResponseCache == null) {
            Gson gson = new Gson();
            String json = prefs.getString(SYNC_RESPONSE_PREFS_KEY, null);
            if (json != null) {
                syncResponseCache = gson.fromJson(json, SyncRequestResponse.class);
            }
        }
        return syncResponseCache;
    }

    /**
     * Goes through retrieveSyncResponse so a response saved in an earlier process is loaded from
     * prefs first.
     */
    public String getSessionId() {
        if (syncResponseCache == null) {
            retrieveSyncResponse();
        }
        return syncResponseCache.sessionID;
    }

    /**
     * Returns a shallow copy so callers can change the map without touching the store; the result
     * is null, not empty, before any addCase.
     */
    public Map<String, Integer> retrieveCases() {
        Map<String, Integer> result = null;
        if (cases != null) {
            result = new HashMap<String, Integer>(cases);
        }
        return result;
    }

    public void addCase(String name, Integer states) {

        if (cases == null) {
            cases = new HashMap<>();
        }
        cases.put(name, states);
    }

    /**
     * Returns -1 for an unknown case or before any case is added; e.g. after addCase("x", 3) it
     * returns 3 for "x" and -1 for "y".
     */
    public int getNumberOfStatesForCase(String name) {
        int result = -1;
        if (cases != null && cases.containsKey(name)) {
            result = cases.get(name);
        }
        return result;
    }

    public boolean isCaseDefined(String name) {
        // Exact-key lookup; the null and empty checks only avoid touching an absent map.
        return cases != null && !cases.isEmpty() ? cases.containsKey(name) : false;
    }

    public boolean isCaseInIgnoreList(String name) {
        if (ignoredCases == null) {
            return false;
        } else {
            return ignoredCases.containsKey(name);
        }
    }

    public void addIgnoredCase(String name, Integer states) {
        if (ignoredCases == null) {
            ignoredCases = new HashMap<>();
        }
        ignoredCases.put(name, states);

    }

    public Map<String, LorrinoDynamicObject> retrieveDynamicObjects() {
        Map<String, LorrinoDynamicObject> result = null;
        if (dynamicObjects != null) {
            result = new HashMap<String, LorrinoDynamicObject>(dynamicObjects);
        }
        return result;
    }

    /**
     * Wraps the name, default value and type in a new object; a second call with the same name
     * overwrites the first.
     */
    public void addDynamicObject(String name, LorrinoDObjType type, Object defaultValue) {
        LorrinoDynamicObject newDo = new LorrinoDynamicObject(name, defaultValue, type);
        if (dynamicObjects == null) {
            dynamicObjects = new HashMap<>();
        }
        dynamicObjects.put(name, newDo);
    }

    /**
     * Returns the stored default value, or null when the name is unknown.
     */
    public Object getDObjValue(String name) {
        Object result = null;
        if (dynamicObjects != null && dynamicObjects.containsKey(name)) {
            result = dynamicObjects.get(name).getDefaultValue();
        }
        return result;
    }

    public boolean isDynamicObjectDefined(String name) {
        return dynamicObjects != null && !dynamicObjects.isEmpty() ? dynamicObjects.containsKey(name) : false;
    }

    public boolean isDynamicObjectInIgnoreList(String name) {
        if (ignoredDynamicObjects == null) {
            return false;
        } else {
            return ignoredDynamicObjects.containsKey(name);
        }
    }

    public void addIgnoredDynamicObject(String name, LorrinoDObjType type, Object defaultValue) {
        if (ignoredDynamicObjects == null) {
            ignoredDynamicObjects = new HashMap<>();
        }

        ignoredDynamicObjects.put(name, new LorrinoDynamicObject(name, defaultValue, type));
    }

    public List<LorrinoMoment> retrieveMoments() {
        List<LorrinoMoment> result = null;
        if (moments != null) {
            result = new ArrayList<LorrinoMoment>(moments);
        }
        return result;
    }

    /**
     * Duplicates are matched with case-sensitive equals; the first moment stays and the new one is
     * only logged.
     */
    public void addMoment(LorrinoMoment moment) {
        if (moments == null) {
            moments = new ArrayList<>();
        }
        for (LorrinoMoment m : moments) {
            if (m.getName().equals(moment.getName())) {
                Log.e(TAG, "Moment: " + moment.getName() + " is already defined");
                return;
            }
        }
        moments.add(moment);
    }


    /**
     * Matching here ignores case, unlike addMoment: after adding "Open", isMomentDefined("open")
     * is true.
     */
    public boolean isMomentDefined(String name) {
        boolean result = false;
        if (moments != null && !moments.isEmpty()) {
            for (LorrinoMoment moment : moments) {
                if (name.equalsIgnoreCase(moment.getName())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public List<LorrinoAction> retrieveActions() {
        List<LorrinoAction> result = null;
        if (actions != null) {
            result = new ArrayList<LorrinoAction>(actions);
        }
        return result;
    }

    /**
     * Appends without a name check, so the list can hold several actions with the same name.
     */
    public void addAction(LorrinoAction action) {
        if (actions == null) {
            actions = new ArrayList<>();
        }
        actions.add(action);
    }

    /**
     * Case-insensitive match, the same rule as isMomentDefined.
     */
    public boolean isActionDefined(String name) {
        boolean result = false;
        if (actions != null && !actions.isEmpty()) {
            for (LorrinoAction action : actions) {
                if (name.equalsIgnoreCase(action.getName())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public void setExperience(GetExperienceResponse experience) {
        this.experience = experience;
    }

    public GetExperienceResponse getExperience() {
        return experience;
    }


    public String getExpTypeCode() {
        return typeCode;
    }

    public void setExpTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getExpCode() {
        return code;
    }

    public void setExpCode(String code) {
        this.code = code;
    }

    public int getExpType() {
        return type;
    }

    public void setExpType(int type) {
        this.type = type;
    }

    /**
     * Clears every key in the LorrinoPrefs file, not just the sync response; in-memory fields,
     * including syncResponseCache, are left as they are, so a cached response is still returned
     * afterwards.
     */
    public void cleanup() {
        if (prefs != null) {
            if (Lorrino.DEBUG_LOG) {
                Log.d(TAG, "Cleanup data storage");
            }
            prefs.edit().clear().commit();
        }
    }
}
