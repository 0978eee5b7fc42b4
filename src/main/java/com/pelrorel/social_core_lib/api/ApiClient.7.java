package com.pelrorel.social_core_lib.api;

import android.content.Context;
import android.util.Log;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.Competition;
import com.pelrorel.social_core_lib.entities.ParamList;
import com.pelrorel.social_core_lib.entities.StatusFlagsItem;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.enumerators.Error;
import com.pelrorel.social_core_lib.notifications.NotificationManager2;
import com.pelrorel.social_core_lib.useractivities.Activity;
import com.pelrorel.social_core_lib.useractivities.ActivitySectionRegistry;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Asynchronous API entry points: each one sends a request and forwards the parsed result or the
// error code to a callback.
public class ApiClient extends SocialApi {

    public interface ActionResultListener {
        void onSuccess();
        void onError(int code);
    }

    public interface ArrayResultCallback {
        void onSuccess(JSONArray array);
        void onError(int code);
    }

    public interface CodeListener2 {
        void onError(int code);
    }

    public interface OpenCallback {
        void onComplete();

        void onError(int code);
    }

    public interface ConfirmCallback {
        void onComplete();

        void onError(int code);
    }

    public interface DismissCallback {
        void onComplete();

        void onError(int code);
    }

    public interface ActionListener3 {
        void onSuccess();
        void onError(int code);
    }

    public interface JoinActivityListener {
        void onComplete();

        void onError(int code);
    }

    public interface LeaveActivityListener {
        void onComplete();

        void onError(int code);
    }

    public interface BatchUpdateListener {
        void onComplete();

        void onError(int code);
    }

    public interface CountsListener {
        void onResult(JSONArray counts,JSONArray subCounts);

        void onError(int code);
    }

    public interface ResultListener {
        /** Called on success. */
        void onSuccess();

        /** Called on failure with the error code. */
        void onError(int code);
    }

    public interface CheckCallback {
        void onSuccess();
        void onError(int code);
    }

    public interface PostCallback {
        void onComplete();

        void onError(int code);
    }

    public interface FetisherListener {
        void onResult(ArrayList<WPRFetisher> fetishers);

        void onError(int code);
    }

    /**
     * Fetches counts for the given params on a new thread, so the network call and JSON parsing
     * stay off the caller's thread and every callback also runs off it. Counts and subCounts are
     * both required: if either array is missing, the JSONException path reports JSON_PARSE_ERROR
     * and the registry is not updated.
     */
    public void getSettings(final Context context, final HashMap<String, ParamList> params, final CountsListener callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                getActivityCount(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(), params, new JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                JSONObject result = json.getJSONObject("value");
                                JSONArray counts = result.getJSONArray("counts");
                                JSONArray subCounts = result.getJSONArray("subCounts");

                                // The registry is updated before the callback fires, so a listener
                                // that reads ActivitySectionRegistry inside onResult already sees
                                // the new counts.
                                ActivitySectionRegistry.getInstance().applyCounts(counts, subCounts);

                                if (callback != null)
                                    callback.onResult(counts, subCounts);
                            } else {
                                // The error code is logged only in debug builds, but the callback
                                // gets it either way. A failure reply without an errorCode field
                                // throws here and reaches the caller as JSON_PARSE_ERROR instead.
                                if (AppPreferences.getInstance().isDebug(context)) {
                                    Error error = new Error(json.getInt("errorCode"));
                                    Log.d(getClass().getName(), json.getInt("errorCode") + "");
                                    Log.d(getClass().getName(), error.getDescription(context));
                                }

                                if (callback != null)
                                    callback.onError(json.getInt("errorCode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            if (callback != null)
                                callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int code) {
                        if (callback != null)
                            callback.onError(code);
                    }
                });
            }
        }).start();
    }

    /**
     * Runs as a background sync with no result reporting: a failed reply, a parse error and a
     * transport error are all dropped without a word. Callers cannot tell whether the status flags
     * were refreshed.
     */
    public void syncStatusFlags(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getSurveys(context, ConfigManager.getInstance().getConfig().getAppId(),
                    GlobalData.getGlobal().getMySelf().getUserId(), new JsonCallback() {
                        @Override
                        public void onJson(JSONObject json) {
                            try {
                                if (json.getBoolean("isSuccess")) {
                                    handleSurveys(context, json);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new ErrorCallback() {
                        @Override
                        public void onError(int code) {
                        }
                    });
            }
        }).start();
    }

    /**
     * Sends the stored surveys as the params of the count request and passes the reply to
     * handleSurveys. If the server answers with isSuccess false, neither onComplete nor onError is
     * called, so a caller waiting on this callback never hears back.
     */
    public void syncUserData(final Context context, final PostCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getActivityCount(context, ConfigManager.getInstance().getConfig().getAppId(),
                    GlobalData.getGlobal().getMySelf().getUserId(), GlobalData.getGlobal().getSurveys(), new JsonCallback() {
                        @Override
                        public void onJson(JSONObject json) {
                            try {
                                if (json.getBoolean("isSuccess")) {
                                    // handleSurveys runs before onComplete, so the callback only
                                    // fires after the reply has been applied.
                                    handleSurveys(context, json);
                                    if (callback != null)
                                        callback.onComplete();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (callback != null)
                                    callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                            }
                        }
                    }, new ErrorCallback() {
                        @Override
                        public void onError(int code) {
                            if (callback != null)
                                callback.onError(code);
                        }
                    });
            }
        }).start();
    }

    /**
     * Looks up the given ids with the flag set to true and hands back the parsed list. As in
     * syncUserData, a reply with isSuccess false calls no callback at all; only parse and
     * transport errors reach onError.
     */
    public void fetchFetishers(final Context context,final ArrayList<String> ids,final FetisherListener callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                getSmallUsers(context, ConfigManager.getInstance().getConfig().getAppId(), ids, true, new JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {

                        try {
                            if (json.getBoolean("isSuccess")) {
                                if (callback != null)
                                    callback.onResult(parseUsers(context, json));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            if (callback != null)
                                callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int code) {
                        if (callback != null)
                            callback.onError(code);
                    }
                });
            }
        }).start();
    }

    /**
     * Unlike the methods above, this does not start its own thread; it calls setMessagesAsViewed
     * directly on the caller's thread. Any threading comes from that call, not from here.
     */
    public void sendBatchUpdate(final Context context,final ArrayList<String> ids,final BatchUpdateListener callback) {

        setMessagesAsViewed(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(),
                ids, new JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                if (callback != null)
                                    callback.onComplete();
                            } else {
                                if (AppPreferences.getInstance().isDebug(context)) {
                                    Error error = new Error(json.getInt("errorCode"));
                                    Log.d(getClass().getName(), json.getInt("errorCode") + "");
                                    Log.d(getClass().getName(), error.getDescription(context));
                                }

                                if (callback != null)
                                    callback.onError(json.getInt("errorCode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            if (callback != null)
                                callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int code) {
                        if (callback != null)
                            callback.onError(code);
                    }
                });

    }

    /**
     * Loads the next page, which is the current page plus 1. The page counter only goes up when
     * the page holds at least one notification, so an empty page leaves the counter alone and the
     * next call asks for the same page again. onComplete is still called for an empty page, so
     * callers cannot tell an empty reply from a full one by the callback alone.
     */
    public void fetchNewNotifications(final Context context,final DismissCallback callback) {
        getNotifications(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(),
                NotificationManager2.getInstance().getCurrentPage() + 1, new JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                JSONArray notifications = json.getJSONArray("value");
                                if (notifications.length() > 0) {
                                    // The page is appended before the counter is incremented. If
                                    // appendNotifications throws, the page is not counted and the
                                    // same page is asked for again.
                                    NotificationManager2.getInstance().appendNotifications(notifications);
                                    NotificationManager2.getInstance().incrementPage();
                                }
                                if (callback != null)
                                    callback.onComplete();

                            } else {
                                if (AppPreferences.getInstance().isDebug(context)) {
                                    Error error = new Error(json.getInt("errorCode"));
                                    Log.d(getClass().getName(), json.getInt("errorCode") + "");
                                    Log.d(getClass().getName(), error.getDescription(context));
                                }

                                if (callback != null)
                                    callback.onError(json.getInt("errorCode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            if (callback != null)
                                callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int code) {
                        if (callback != null)
                            callback.onError(code);
                    }
                });

    }

    /**
     * Always asks for page 1 and prepends whatever it gets to the stored list. The page counter
     * used by fetchNewNotifications is never touched here.
     */
    public void loadNotifications(final Context context,final ConfirmCallback callback){
        getNotifications(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(),
                1, new JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                JSONArray notifications = json.getJSONArray("value");
                                if (notifications.length() > 0) {
                                    NotificationManager2.getInstance().prependNewNotifications(notifications,context);

                                }
                                if (callback != null)
                                    callback.onComplete();
                            } else {
                                if (AppPreferences.getInstance().isDebug(context)) {
                                    Error error = new Error(json.getInt("errorCode"));
                                    Log.d(getClass().getName(), json.getInt("errorCode") + "");
                                    Log.d(getClass().getName(), error.getDescription(context));
                                }

                                if (callback != null)
                                    callback.onError(json.getInt("errorCode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            if (callback != null)
                                callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int code) {
                        if (callback != null)
                            callback.onError(code);
                    }
                });
    }

    /**
     * The callback is fired before the local activities_joined counter is updated, so onComplete
     * sees the old counter. Every call to getStatusFlags().getItems() below can fail with a null
     * pointer if the flags or their map are absent.
     */
    public void joinActivity(final Context context, final String activityId, final String oid, final JoinActivityListener callback){
        requestJoinActivity(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(),
                activityId, oid, new JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                if (callback != null)
                                    callback.onComplete();
                                // If there is no activities_joined entry, the whole items map is
                                // replaced with an empty one and the join is not counted. Any
                                // other status flags held in that map are lost.
                                if (GlobalData.getGlobal().getMySelf().getStatusFlags().getItems().get("activities_joined") != null)
                                    GlobalData.getGlobal().getMySelf().getStatusFlags().getItems().get("activities_joined").setCounter(GlobalData.getInstance().getMySelf().getStatusFlags().getItems().get("activities_joined").counter + 1);
                                else
                                    GlobalData.getGlobal().getMySelf().getStatusFlags().setItems(new HashMap<String, StatusFlagsItem>());
                            } else {
                                if (AppPreferences.getInstance().isDebug(context)) {
                                    Error error = new Error(json.getInt("errorCode"));
                                    Log.d(getClass().getName(), json.getInt("errorCode") + "");
                                    Log.d(getClass().getName(), error.getDescription(context));
                                }

                                if (callback != null)
                                    callback.onError(json.getInt("errorCode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            if (callback != null)
                                callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int code) {
                        if (callback != null)
                            callback.onError(code);
                    }
                });
    }

    /**
     * Sends the request through acceptActivityJoin and reports only whether it succeeded. Nothing
     * local changes here, so activities_joined is not decremented.
     */
    public void leaveActivity(final Context context, final String activityId, final String oid, final LeaveActivityListener callback){
        acceptActivityJoin(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(),
                activityId, oid, new JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                if (callback != null)
                                    callback.onComplete();

                            } else {
                                if (AppPreferences.getInstance().isDebug(context)) {
                                    Error error = new Error(json.getInt("errorCode"));
                                    Log.d(getClass().getName(), json.getInt("errorCode") + "");
                                    Log.d(getClass().getName(), error.getDescription(context));
                                }

                                if (callback != null)
                                    callback.onError(json.getInt("errorCode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            if (callback != null)
                                callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int code) {
                        if (callback != null)
                            callback.onError(code);
                    }
                });
    }

    public interface ActivityListener {
        void onResult(Activity activity);

        void onError(int code);
    }

    /**
     * Builds an Activity from the reply's value only when a callback is there to receive it. With
     * a null callback the value is never parsed, so a malformed value raises no error.
     */
    public void fetchActivity(final Context context, final Activity activity, final ActivityListener callback) {
        createActivity(context, activity, new JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if (json.getBoolean("isSuccess")) {
                        if (callback != null) {
                            // A JSONException thrown by the Activity constructor is caught below
                            // and reported as JSON_PARSE_ERROR, the same as a missing value field.
                            Activity createdActivity = new Activity(json.getJSONObject("value"));
                            callback.onResult(createdActivity);
                        }

                    } else {
                        if (AppPreferences.getInstance().isDebug(context)) {
                            Error error = new Error(json.getInt("errorCode"));
                            Log.d(getClass().getName(), json.getInt("errorCode") + "");
                            Log.d(getClass().getName(), error.getDescription(context));
                        }

                        if (callback != null)
                            callback.onError(json.getInt("errorCode"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    if (callback != null)
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (callback != null)
                    callback.onError(code);
            }
        });
    }

    public interface ActivityDetailsListener {
        void onResult(Activity activity);

        void onError(int code);
    }

    /**
     * Sends the activity to updateActivity and returns a fresh Activity parsed from the reply, not
     * the instance that was passed in. Callers should use the one returned to them.
     */
    public void fetchActivityDetails(final Context context, final Activity activity, final ActivityDetailsListener callback) {
        updateActivity(context, activity, new JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if (json.getBoolean("isSuccess")) {

                        if (callback != null) {
                            Activity createdActivity = new Activity(json.getJSONObject("value"));
                            callback.onResult(createdActivity);
                        }
                    } else {
                        if (AppPreferences.getInstance().isDebug(context)) {
                            Error error = new Error(json.getInt("errorCode"));
                            Log.d(getClass().getName(), json.getInt("errorCode") + "");
                            Log.d(getClass().getName(), error.getDescription(context));
                        }

                        if (callback != null)
                            callback.onError(json.getInt("errorCode"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    if (callback != null)
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (callback != null)
                    callback.onError(code);
            }
        });
    }

    /**
     * Stores the server's counter in NotificationManager2 before calling back. A value that is not
     * an int fails the parse, leaves the stored count as it was and reports JSON_PARSE_ERROR.
     */
    public void fetchUnreadCount(final Context context,final OpenCallback callback) {
        getNewNotificationsCounter(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(),
                new JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                NotificationManager2.getInstance().setUnreadCount(json.getInt("value"));
                                if (callback != null)
                                    callback.onComplete();

                            } else {
                                if (AppPreferences.getInstance().isDebug(context)) {
                                    Error error = new Error(json.getInt("errorCode"));
                                    Log.d(getClass().getName(), json.getInt("errorCode") + "");
                                    Log.d(getClass().getName(), error.getDescription(context));
                                }

                                if (callback != null)
                                    callback.onError(json.getInt("errorCode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            if (callback != null)
                                callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int code) {
                        if (callback != null)
                            callback.onError(code);
                    }
                });
    }

    /**
     * Sends the ids through setNotificationAsReceived and reports only success or the error code.
     * No local list is changed, so callers must update their own views.
     */
    public void deleteItems(final Context context,final ArrayList<String> ids,final DeleteItemsListener callback){
        setNotificationAsReceived(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(),
                ids, new JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                if (callback != null)
                                    callback.onComplete();

                            } else {
                                if (AppPreferences.getInstance().isDebug(context)) {
                                    Error error = new Error(json.getInt("errorCode"));
                                    Log.d(getClass().getName(), json.getInt("errorCode") + "");
                                    Log.d(getClass().getName(), error.getDescription(context));
                                }

                                if (callback != null)
                                    callback.onError(json.getInt("errorCode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            if (callback != null)
                                callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int code) {
                        if (callback != null)
                            callback.onError(code);
                    }
                });
    }

    public interface DeleteItemsListener {
        void onComplete();

        void onError(int code);
    }

    /**
     * Sends activityId to deleteNotification with the app and user ids and passes on the result.
     * Nothing local is removed here.
     */
    public void deleteActivity(final Context context, final String activityId, final DeleteActivityListener callback){
        deleteNotification(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(),
                activityId, new JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                if (callback != null)
                                    callback.onComplete();

                            } else {
                                if (AppPreferences.getInstance().isDebug(context)) {
                                    Error error = new Error(json.getInt("errorCode"));
                                    Log.d(getClass().getName(), json.getInt("errorCode") + "");
                                    Log.d(getClass().getName(), error.getDescription(context));
                                }

                                if (callback != null)
                                    callback.onError(json.getInt("errorCode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            if (callback != null)
                                callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int code) {
                        if (callback != null)
                            callback.onError(code);
                    }
                });
    }

    public interface DeleteActivityListener {
        void onComplete();

        void onError(int code);
    }

    public interface ArrayCallback {
        void onSuccess(JSONArray array);
        void onError(int code);
    }

    public interface ErrorCodeListener {
        void onError(int code);
    }

    public interface ActionListener2 {
        void onSuccess();
        void onError(int code);
    }

    public interface CompetitionMapCallback {
        void onSuccess(HashMap<String, Competition> competitions);
        void onError(int code);
    }

    public interface CompetitionListCallback {
        void onSuccess(ArrayList<Competition> competitions);
        void onError(int code);
    }

    public interface ConfigErrorCallback {
        void onError(int code);
    }


}
