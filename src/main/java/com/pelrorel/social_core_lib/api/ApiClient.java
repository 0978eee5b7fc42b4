package com.pelrorel.social_core_lib.api;


import com.pelrorel.resources.R;
import android.content.Context;
import android.util.Log;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.Competition;
import com.pelrorel.social_core_lib.entities.ParamList;
import com.pelrorel.social_core_lib.entities.StatusFlagsItem;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.feed.Comment;
import com.pelrorel.social_core_lib.feed.Post;
import com.pelrorel.social_core_lib.useractivities.Activity;
import com.pelrorel.social_core_lib.utils.AppSettings;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GPS;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.LocaleUnits;
import com.pelrorel.social_core_lib.utils.ServiceErrors.ServiceError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Client for the social service: loads the app model and sends the requests for users, activities,
// feed, likes and comments.
public class ApiClient extends SocialApi {

    public interface CollapseCallback {
        void onComplete();
        void onError(int code);
    }

    public interface ActionCallback2 {
        void onSuccess();
        void onError(int code);
    }

    public interface ExpandCallback {
        void onComplete();
        void onError(int code);
    }

    public interface CounterCallback {
        void onError(int code);
    }

    public interface JsonIndexCallback {
        void onResult(JSONArray json, int total);
    }

    public interface ArrayCallback {
        void onSuccess(JSONArray json);
        void onError(int code);
    }

    public interface ArrayResultCallback {
        void onSuccess(JSONArray json);
        void onError(int code);
    }

    public interface JsonNotifyCallback {
        void onError(int code);

        void onResult(JSONObject json);
    }

    public interface ActivityCallback {
        void onError(int code);

        void onResult(Activity activity);
    }

    public interface FailureCodeListener {
        void onError(int code);
    }

    public interface ActivityLeaveListener {
        void onError(int code);

        void onComplete();
    }

    public interface JsonArrayAltCallback {
        void onError(int code);

        void onResult(JSONArray json);
    }

    public interface JsonCallback2 {
        void onError(int code);

        void onResult(JSONObject json);
    }

    private static ApiClient instance;
    private static Semaphore instanceLock = new Semaphore(1);

    private ApiClient() {}

    /**
     * Double-checked lazy creation; the field is not volatile, so only the synchronized block
     * guarantees a single construction.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    /**
     * Loads app's resources.
     *
     * @param context <code>Context</code> to read settings and resources from
     * @param done <code>SimpleCallback</code> to call on success
     * @param code <code>FailureCodeListener</code> to call on failure
     */
    public void loadAppModel(final Context context, final SimpleCallback done, final FailureCodeListener code) {
        // The app version string resource must hold a plain integer, since Integer.valueOf throws
        // NumberFormatException on anything else before any request is sent.
        fetchBlocking(context, Integer.valueOf(context.getString(R.string.app_version)), AppSettings.getInstance().getServerEnvironment(context), new JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                String startupUrl = null;
                try {
                    // A missing or non-string "url" falls back to the bundled app model address
                    // instead of failing, so startup still loads a model.
                    startupUrl = json.getString("url");
                    if (AppSettings.getInstance().isDebug(context)) Log.d(getClass().getName(), "got startupUrl: " + startupUrl);
                } catch (JSONException e) {
                    startupUrl = context.getString(R.string.appModelFallbackUrl);
                }
                loadAppModelFromUrl(context, startupUrl, done, code);
            }
        }, new SocialApi.ErrorCallback() {
            @Override
            public void onError(int err) {
                // Any transport or service error on the startup lookup also falls back to the
                // bundled address; the failure listener is never called from this step.
                loadAppModelFromUrl(context, context.getString(R.string.appModelFallbackUrl), done, code);
            }
        });

    }

    /**
     * Fetches the app model from the given address, applies it, then loads the language tables;
     * the failure listener receives the first error code met, and both callbacks may be null.
     */
    private void loadAppModelFromUrl(final Context context, String url, final SimpleCallback done, final FailureCodeListener code) {

        // The last update date is sent with both the model request and the language requests, so
        // the server can return only what changed since then.
        final String lastUpdate = AppUtils.parseCalendar(AppSettings.getInstance().getLastUpdateDate(context));
        fetchAppModel(context, url, context.getString(R.string.app_id), context.getPackageName(), lastUpdate, LocaleUnits.getLanguage(context), new JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                // A reply without "isSuccess" counts as success; only an explicit false takes the
                // error path with the server's "errorCode".
                if (json.optBoolean("isSuccess", true)) {
                    // Taken before applyAdditionalData so the debug timing below covers both model
                    // parsing and the language fetch.
                    final long timeInMillis = Calendar.getInstance().getTimeInMillis();
                    applyAdditionalData(json, context);
                    ArrayList<String> tables = new ArrayList<>();
                    tables.add("strings");
                    tables.add("objectids");
                    tables.add("enums");
                    // Core strings, object ids and enums are fetched before done is signalled, so
                    // callers can rely on them once onComplete runs.
                    getLanguage(context, ConfigManager.getInstance().getConfig().getAppId(), lastUpdate, LocaleUnits.getLanguage(context), tables, new JsonCallback() {
                        @Override
                        public void onJson(JSONObject json) {

                            try {
                                // A reply without a "value" object is only logged; done is still
                                // called, leaving the previous language resources in place.
                                ConfigManager.getInstance().parseLanguageResources(LocaleUnits.getLanguage(context), json.getJSONObject("value"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (AppSettings.getInstance().isDebug(context))
                                Log.d(getClass().getName(), "millis to parse appModel = " + (Calendar.getInstance().getTimeInMillis() - timeInMillis));

                            // The help and how-it-works strings are loaded on a separate thread
                            // and are not awaited, so done fires without them and they may arrive
                            // later or not at all.
                            new Thread (new Runnable() {
                                @Override
                                public void run() {
                                    ArrayList<String> tables  = new ArrayList<>();
                                    tables.add("strings.help_");
                                    getLanguage(context, ConfigManager.getInstance().getConfig().getAppId(), lastUpdate, LocaleUnits.getLanguage(context), tables, new JsonCallback() {
                                        @Override
                                        public void onJson(JSONObject json) {
                                            try {
                                                ConfigManager.getInstance().parseLanguageResources(LocaleUnits.getLanguage(context), json.getJSONObject("value"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, null);
                                    // A new list is built for the second request rather than
                                    // clearing the first, since the first request may still hold a
                                    // reference to it.
                                    tables  = new ArrayList<>();
                                    tables.add("strings.hiw_");
                                    getLanguage(context, ConfigManager.getInstance().getConfig().getAppId(), lastUpdate, LocaleUnits.getLanguage(context), tables, new JsonCallback() {
                                        @Override
                                        public void onJson(JSONObject json) {
                                            try {
                                                ConfigManager.getInstance().parseLanguageResources(LocaleUnits.getLanguage(context), json.getJSONObject("value"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, null);
                                }
                            }).start();

                            // Runs after the background thread is started, not after it finishes.
                            if (done != null) done.onComplete();

                        }


                    }, new ErrorCallback() {
                        @Override
                        public void onError(int err) {
                            if (code != null) {
                                code.onError(err);
                            }
                        }
                    });
                } else {
                    if (code != null) {
                        // optInt yields 0 when "errorCode" is absent, so the listener may receive
                        // 0 for a refused model.
                        code.onError(json.optInt("errorCode"));
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int err) {
                if (code != null) {
                    code.onError(err);
                }
            }
        });
    }

    // feed

    public interface PostListCallback {
        void onError(int code);

        void onResult(ArrayList<Post> posts, HashMap<String, WPRFetisher> users);
    }

    /**
     * Searches the feed as the current user and returns posts together with their authors keyed by
     * user id.
     */
    public void getFeed(final Context context, GPS gps, int page, int perPage, HashMap<String, ParamList> params, String userId, boolean feedOnly, final PostListCallback callback) {
        // A stored static location, when set, overrides the device location passed in.
        GPS g = AppSettings.getInstance().getStaticGps(context);
        if (g == null) {
            g = gps;
        }
        searchFeed(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(), g, page, perPage, params, userId, feedOnly, new JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    // A reply without "isSuccess" throws here and is reported as a JSON parse
                    // error.
                    if (json.getBoolean("isSuccess")) {
                        JSONObject jsonV = json.optJSONObject("value");
                        HashMap<String, WPRFetisher> mapUsers = new HashMap<>();
                        ArrayList<Post> postArray = new ArrayList<>();
                        // A missing "value", "posts" or "users" yields empty collections rather
                        // than an error.
                        if (jsonV != null) {
                            JSONArray postL = jsonV.optJSONArray("posts");
                            if (postL != null) {
                                for (int i = 0; i < postL.length(); i++) {
                                    postArray.add(new Post(postL.getJSONObject(i)));
                                }
                            }
                            JSONArray users = jsonV.optJSONArray("users");
                            if (users != null) {
                                for (int i = 0; i < users.length(); i++) {
                                    WPRFetisher user = new WPRFetisher(users.getJSONObject(i));
                                    // A repeated user id keeps the last entry read.
                                    mapUsers.put(user.getUserId(), user);
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onResult(postArray, mapUsers);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(json.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }

    public interface ResultListener {
        void onError(int code);

        void onSuccess();
    }

    /**
     * Fetches the current user's notification list; the two strings are passed through unchanged.
     */
    public void getNotifications(final Context c, String n, String z, final JsonArrayAltCallback callback) {
        getFeedLikes(c, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(), n, z, new JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if (json.getBoolean("isSuccess")) {
                        JSONArray jsonV = json.optJSONArray("value");
                        if (callback != null) {
                            // A missing or non-array "value" is delivered as an empty array, so
                            // callers never receive null on success.
                            if (jsonV == null) {
                                callback.onResult(new JSONArray());
                            } else {
                                callback.onResult(jsonV);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(json.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }

    // comments

    public interface CommentCallback {
        void onError(int code);

        void onResult(Comment comment);
    }

    /**
     * Adds a comment to a post as the current user; reply is passed through as given.
     */
    public void postComment(final Context context, String posId, String comment, String reply, final CommentCallback callback) {
        addFeedComment(context, ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getGlobal().getMySelf().getUserId(),
                posId,
                comment,
                reply,
                new JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                if (callback != null) {
                                    // Builds the comment from "value", which optJSONObject returns
                                    // as null when absent.
                                    callback.onResult(new Comment(json.optJSONObject("value")));
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(json.getInt("errorCode"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onError(ServiceError.JSON_PARSE_ERROR.getCode());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int code) {
                        if (callback != null) {
                            callback.onError(code);
                        }
                    }
                });
    }

    public interface ReplyDoneCallback {
        void onSuccess();

        void onError(int code);
    }

    public interface SimpleCallback {
        void onComplete();

    }

    public interface CodeListener2 {
        void onError(int code);
    }

    public interface CodeListener3 {
        void onError(int code);
    }

    public interface CompetitionCallback {
        void onSuccess();

        void onError(int code);
    }

    public interface CompetitionListCallback {
        void onSuccess(ArrayList<Competition> competitions);

        void onError(int code);
    }

    public interface CreateErrorCallback {
        void onError(int code);
    }

    public interface ErrorCodeListener {
        void onError(int code);
    }

    public interface CompletionCallback2 {
        void onSuccess();
    }

    /**
     * Delivers the raw "value" object, which is null when the reply has none.
     */
    public void getSettings(final Context context, HashMap<String, ParamList> params, final JsonCallback2 callback) {
        getMomentsCount(context, ConfigManager.getInstance().getConfig().getAppId(), params, new JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if (json.getBoolean("isSuccess")) {
                        JSONObject jsonV = json.optJSONObject("value");
                        if (callback != null) {
                            callback.onResult(jsonV);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(json.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * Requests details for the given user as seen by the current user and delivers the raw
     * "value", possibly null.
     */
    public void getProfile(final Context context, String user, final JsonNotifyCallback callback) {
        getActivityDetails(context,
                GlobalData.getInstance().getMySelf().getUserId(),
                ConfigManager.getInstance().getConfig().getAppId(),
                user,
                new JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                JSONObject jsonV = json.optJSONObject("value");
                                if (callback != null) {
                                    callback.onResult(jsonV);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(json.getInt("errorCode"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onError(ServiceError.JSON_PARSE_ERROR.getCode());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int code) {
                        if (callback != null) {
                            callback.onError(code);
                        }
                    }
                });
    }

    public void getActivity(final Context context, String id, final ActivityCallback callback) {
        getActivity(context,
                ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getInstance().getMySelf().getUserId(),
                id,
                new JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                JSONObject jsonV = json.optJSONObject("value");
                                if (callback != null) {
                                    callback.onResult((Activity) null);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(json.getInt("errorCode"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onError(ServiceError.JSON_PARSE_ERROR.getCode());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int code) {
                        if (callback != null) {
                            callback.onError(code);
                        }
                    }
                });
    }

    /**
     * Removes the current user from an activity; when update is true the local joined-activities
     * counter is reduced by one after the listener has run.
     */
    public void leaveActivity(final Context c, String id, final boolean update, final ActivityLeaveListener listener) {
        deleteActivity(c,
                ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getGlobal().getMySelf().getUserId(),
                id,
                new JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                JSONObject jsonV = json.optJSONObject("value");
                                if (listener != null) {
                                    listener.onComplete();
                                }
                                if (update) {
                                    GlobalData.getGlobal().getMySelf().getStatusFlags().getFlags().get("activities_joined").setCounter(
                                            GlobalData.getInstance().getMySelf().getStatusFlags().getFlags().get("activities_joined").counter - 1
                                    );
                                }
                            } else {
                                if (listener != null) {
                                    listener.onError(json.getInt("errorCode"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (listener != null) {
                                listener.onError(ServiceError.JSON_PARSE_ERROR.getCode());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int code) {
                        if (listener != null) {
                            listener.onError(code);
                        }
                    }
                });
    }


    public void removeAction(final Context context, String s, final ExpandCallback callback) {
        hideActivityFromFeed(context,
                ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getGlobal().getMySelf().getUserId(),
                s,
                new JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                JSONObject jsonV = json.optJSONObject("value");
                                if (callback != null) {
                                    callback.onComplete();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(json.getInt("errorCode"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onError(ServiceError.JSON_PARSE_ERROR.getCode());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int code) {
                    }
                });

    }

    /**
     * Hides an activity for the current user; success carries no data.
     */
    public void postAction(final Context context, String s, final CollapseCallback callback) {
        hideActivity(context,
                ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getInstance().getMySelf().getUserId(),
                s,
                new JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                JSONObject jsonV = json.optJSONObject("value");
                                if (callback != null) {
                                    callback.onComplete();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(json.getInt("errorCode"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onError(ServiceError.JSON_PARSE_ERROR.getCode());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int code) {
                        if (callback != null) {
                            callback.onError(code);
                        }
                    }
                });

    }

    /**
     * Searches users; with returnActivities the result is parsed into local state and the callback
     * gets null and 0, otherwise it gets the users array and total.
     */
    public void getUserList(final Context context, GPS gps, int page, int perPage, HashMap<String, ParamList> params, boolean hasActivities, final boolean returnActivities, final boolean saveActivities, JsonIndexCallback callback, CounterCallback counterCallback) {
        GPS g = AppSettings.getInstance().getStaticGps(context);
        if (g == null) {
            g = gps;
        }
        searchV2(context, ConfigManager.getInstance().getConfig().getAppId(), g, page, perPage, params, hasActivities, new JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {

                    if (json.getBoolean("isSuccess")) {
                        if (returnActivities) {
                            // saveActivities decides whether parseSearchResult keeps the parsed
                            // activities.
                            parseSearchResult(context, json, saveActivities);
                            if (callback != null) callback.onResult(null, 0);
                        } else {
                            // An explicit null "value" means no results and yields an empty array
                            // with total 0; a missing "value" instead throws and is reported
                            // through counterCallback.
                            if (json.has("value") && json.isNull("value")) {
                                if (callback != null) callback.onResult(new JSONArray(), 0);
                            } else {
                                JSONObject jsonO = json.getJSONObject("value");
                                JSONArray jsonArray = jsonO.getJSONArray("users");

                                // optInt gives 0 when the server omits "total".
                                int total = jsonO.optInt("total");

                                if (callback != null) {
                                    callback.onResult(jsonArray, total);
                                }
                            }
                        }
                    } else {
                        // Failures go only to counterCallback; the result callback is never called
                        // for an error.
                        if (counterCallback != null)
                            counterCallback.onError(json.getInt("errorCode"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (counterCallback != null)
                        counterCallback.onError(ServiceError.JSON_PARSE_ERROR.getCode());
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (counterCallback != null)
                    counterCallback.onError(code);
            }
        });

    }

    /**
     * Searches activities around the static location when set, otherwise around g, within the
     * configured search radius and with the local timezone offset in hours.
     */
    public void searchUsers(final Context context, GPS g, int page, int count, HashMap<String, ParamList> params, String str, boolean super_, final ArrayResultCallback callback) {
        GPS g2 = AppSettings.getInstance().getStaticGps(context);

        float radius = AppSettings.getInstance().getActivitySearchRadius(context);

        searchActivities(context,
                ConfigManager.getInstance().getConfig().getAppId(),
                (g2 == null) ? g : g2,
                page, count, params, str, super_, radius,
                AppUtils.getTimezoneOffsetHours(),
                new JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {

                                // On success the callback receives null when "value" is absent,
                                // but a "value" without "users" is a parse error.
                                JSONObject jsonO = json.optJSONObject("value");
                                JSONArray users = null;
                                if (jsonO != null) {
                                    users = jsonO.getJSONArray("users");
                                }
                                if (callback != null) {
                                    callback.onSuccess(users);
                                }

                            } else {
                                if (callback != null) {
                                    callback.onError(json.getInt("errorCode"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onError(ServiceError.JSON_PARSE_ERROR.getCode());
                            }
                        }
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void onError(int code) {
                        if (callback != null) {
                            callback.onError(code);
                        }
                    }
                });
    }

    /**
     * Lists joined activities with the same location rule as the search and the same null handling
     * for a missing "value".
     */
    public void listUsers(final Context context, GPS g, int page, int count, HashMap<String, ParamList> params, String str, boolean super_, final ArrayCallback callback) {
        GPS g2 = AppSettings.getInstance().getStaticGps(context);
        getJoinedActivities(context,
                ConfigManager.getInstance().getConfig().getAppId(),
                (g2 == null) ? g : g2,
                page, count, params, str, super_,
                AppUtils.getTimezoneOffsetHours(),
                new JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {

                                JSONObject jsonO = json.optJSONObject("value");
                                JSONArray users = null;
                                if (jsonO != null) {
                                    users = jsonO.getJSONArray("users");
                                }
                                if (callback != null) {
                                    callback.onSuccess(users);
                                }

                            } else {
                                if (callback != null) {
                                    callback.onError(json.getInt("errorCode"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onError(ServiceError.JSON_PARSE_ERROR.getCode());
                            }
                        }
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void onError(int code) {
                        if (callback != null) {
                            callback.onError(code);
                        }
                    }
                });
    }
}
