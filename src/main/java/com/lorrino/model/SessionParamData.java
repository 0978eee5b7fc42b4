/*
 * Collects what a developer declares for a new session: moments, cases with state counts, typed
 * dynamic objects and attribute maps. Each define call validates its input and is skipped, with an
 * error log, when the name is already in the process-wide DataStorage; that check looks at the
 * store, not at this object's own lists. Lists and maps start null and are created on first use,
 * so the getters can return null. getSessionAttributes merges the per-provider attribute maps into
 * the custom attribute map under fixed keys.
 */
package com.lorrino.model;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.util.Log;

import com.lorrino.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionParamData {

    private static final String TAG = SessionParamData.class.getSimpleName();

    /**
     * Shared singleton, used here only to see which names are already stored.
     */
    private DataStorage dataStorage;

    /**
     * List of defined dynamic objects
     */
    private List<LorrinoDynamicObject> dynamicObjects;

    /**
     * Map of lorrino session variables Defined by the developer
     */
    private Map<String, Integer> cases;

    /**
     * Names of the app triggers (moments) defined for this session
     */
    private List<String> moments;


    private Map<String, Object> sessionAttributes;
    private Map<String, Object> sessionAppsFlyerAttributes;
    private Map<String, Object> sessionBranchIOAttributes;
    private Map<String, Object> sessionButtonAttributes;
    private Map<String, Object> sessionAdjustAttributes;
    private Map<String, Object> sessionKochavaAttributes;

    public SessionParamData(Activity activity) {
        dataStorage = DataStorage.getInstance(activity);
    }

    public void defineAppTrigger(@NonNull String moment) {
        if (moment == null) {
            Log.e(TAG, "defineAppTrigger: moment name cannot be null");
            return;
        }

        if (dataStorage.isMomentDefined(moment)) {
            Log.e(TAG, "Ignore define (" + moment + "). moment is defined.");
            return;
        }

        if (moments == null) {
            moments = new ArrayList<>();
        }
        moments.add(moment);
    }

    /**
     * A repeated name that is not in DataStorage overwrites the earlier state count in the local
     * map.
     */
    public void defineCase(@NonNull String name, int numberOfStates) {
        if (name == null) {
            Log.e(TAG, "defineCase: case name cannot be null");
            return;
        }

        if (dataStorage.isCaseDefined(name)) {
            Log.e(TAG, "Ignore define (" + name + "). case is defined.");
            return;
        }

        if (cases == null) {
            cases = new HashMap<>();
        }
        cases.put(name, numberOfStates);
    }

    /**
     * Checks run in order: empty or null name, NONE type, null default, primitive array, type
     * mismatch, then already defined; the first failure logs and returns without adding.
     */
    public void defineDynamicObject(@NonNull String dObjName, @NonNull LorrinoDObjType type, @NonNull Object defaultValue) {

        // An empty name is rejected too, though the log message mentions only null.
        if (dObjName != null && dObjName.length() != 0) {


            if (type == LorrinoDObjType.NONE) {
                Log.e(TAG, "defineDynamicObject is failed. Define a dynamic object without type is pointless");
                return;
            }

            if (defaultValue == null) {
                Log.e(TAG, "defineDynamicObject is failed. Can't Define a dynamic object without default value.");
                return;
            }

            // Refused outright; the log asks for the object form, e.g. Integer[] in place of
            // int[].
            if (Utils.isPrimitiveArray(defaultValue)) {
                Log.d(TAG, "Be aware of autoboxing for defaultValue. If you defined value is of primitive " +
                        "type you will get it's object representation back");
                Log.e(TAG, "defineDynamicObject is failed. Can't define a dynamic object of array of primitives." +
                        " Please replace it with object representation.");
                return;
            }
            // Scalar numeric and boolean defaults only get a warning, since a primitive argument
            // is boxed on the way in.
            if (type == LorrinoDObjType.INTEGER || type == LorrinoDObjType.DOUBLE || type == LorrinoDObjType.BOOLEAN) {
                Log.d(TAG, "Be aware of autoboxing for defaultValue. If you defined value is of primitive " +
                        "type you will get it's object representation back");
            }
            if (!Utils.isValueMatchDObjType(defaultValue, type)) {
                Log.e(TAG, "defineDynamicObject is failed. " + dObjName + ") Default value not matching type.");
                return;
            }

            // This check comes after validation, so a bad definition is reported even when its
            // name is already defined.
            if (dataStorage.isDynamicObjectDefined(dObjName)) {
                Log.e(TAG, "Ignore define (" + dObjName + "). dynamic object is defined.");
                return;
            }

            if (dynamicObjects == null) {
                dynamicObjects = new ArrayList<>();
            }
            // The same name can be added more than once while it is not yet in DataStorage.
            dynamicObjects.add(new LorrinoDynamicObject(dObjName, defaultValue, type));
        } else {
            Log.e(TAG, "defineDynamicObject is failed. dObjName must be not null");
        }
    }

    public List<LorrinoDynamicObject> getDynamicObjects() {
        return dynamicObjects;
    }

    public Map<String, Integer> getCases() {
        return cases;
    }

    public List<String> getMoments() {
        return moments;
    }

    /**
     * Keeps the caller's map itself, not a copy; getSessionAttributes later puts entries into it.
     */
    public void addSessionAttributes(Map<String, Object> customSessionAttributes) {
        sessionAttributes = customSessionAttributes;
    }

    public void addSessionAppsFlyerAttributes(Map<String, Object> appsFlyerSessionAttributes) {
        sessionAppsFlyerAttributes = appsFlyerSessionAttributes;
    }

    public void addSessionBranchIOAttributes(Map<String, Object> branchIOSessionAttributes) {
        sessionBranchIOAttributes = branchIOSessionAttributes;
    }

    public void addSessionButtonAttributes(Map<String, Object> buttonSessionAttributes) {
        sessionButtonAttributes = buttonSessionAttributes;
    }

    public void addSessionAdjustAttributes(Map<String, Object> adjustSessionAttributes) {
        sessionAdjustAttributes = adjustSessionAttributes;
    }

    public void addSessionKochavaAttributes(Map<String, Object> kochavaSessionAttributes) {
        sessionKochavaAttributes = kochavaSessionAttributes;
    }

    /**
     * Each non-empty provider map is added as one nested entry, e.g. a non-empty AppsFlyer map
     * appears under ec_appsflyer; null or empty ones are skipped. A map is created here when none
     * was given, and repeat calls overwrite the same keys.
     */
    public Map<String, Object> getSessionAttributes() {
        if (sessionAttributes == null) {
            sessionAttributes = new HashMap<>();
        }

        if (sessionAppsFlyerAttributes != null && !sessionAppsFlyerAttributes.isEmpty()) {
            sessionAttributes.put("ec_appsflyer", sessionAppsFlyerAttributes);
        }
        if (sessionBranchIOAttributes != null && !sessionBranchIOAttributes.isEmpty()) {
            sessionAttributes.put("ec_branchio", sessionBranchIOAttributes);
        }
        if (sessionButtonAttributes != null && !sessionButtonAttributes.isEmpty()) {
            sessionAttributes.put("ec_button", sessionButtonAttributes);
        }
        if (sessionAdjustAttributes != null && !sessionAdjustAttributes.isEmpty()) {
            sessionAttributes.put("ec_adjust", sessionAdjustAttributes);
        }
        if (sessionKochavaAttributes != null && !sessionKochavaAttributes.isEmpty()) {
            sessionAttributes.put("ec_kochava", sessionKochavaAttributes);
        }
        return sessionAttributes;
    }
}
