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
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GPS;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.LocaleUnits;
import com.pelrorel.social_core_lib.utils.AppTypes.ServiceError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import com.pelrorel.social_core_lib.entities.FileModel;
import com.pelrorel.social_core_lib.entities.ImageCropObject;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.fragments.ChatBoardFragment;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.chatutils.ChatBoard;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.config.AppConfig;
import com.pelrorel.social_core_lib.database.AppDatabaseHelper;
import com.pelrorel.social_core_lib.utils.PersistentCache;
import java.util.concurrent.CopyOnWriteArrayList;
import android.os.Bundle;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelrorel.social_core_lib.entities.EliteInfoElement;
import com.pelrorel.social_core_lib.entities.EliteType;
import com.pelrorel.social_core_lib.entities.FaqContent;
import com.pelrorel.social_core_lib.entities.LocalizedLabels;
import com.pelrorel.social_core_lib.entities.PhotosConfigFile;
import com.pelrorel.social_core_lib.entities.StoreProducts;
import com.pelrorel.social_core_lib.enumerators.Error;
import com.pelrorel.social_core_lib.chatutils.ChatCache;
import com.pelrorel.social_core_lib.chatutils.ChatConversation;
import com.pelrorel.social_core_lib.entities.Event;
import com.pelrorel.social_core_lib.entities.EventImage;
import com.pelrorel.social_core_lib.notifications.NotificationManager2;
import com.pelrorel.social_core_lib.useractivities.ActivitySectionRegistry;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelrorel.social_core_lib.chatutils.FetchRecord;
import com.pelrorel.social_core_lib.entities.FileUploadCategory;
import com.pelrorel.social_core_lib.products.Gift;
import com.pelrorel.social_core_lib.products.GiftsManager;
import com.pelrorel.social_core_lib.products.Product;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import com.pelrorel.social_core_lib.chatutils.PublicGroup;
import com.pelrorel.social_core_lib.entities.GroupSearchResult;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrorel.social_core_lib.chatutils.PublicGroupCategory;
import com.pelrorel.social_core_lib.enumerators.GeneralEnumerator;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pelrorel.social_core_lib.entities.Survey;
import com.pelrorel.social_core_lib.utils.MergeSorter;

// Client for the social service: loads the app model and sends the requests for users, activities,
// feed, likes and comments.
public class ApiClient extends SocialApi {

    public interface CollapseCallback {
        void onComplete();
        void onError(int code);
    }

    public interface ReportUserCallback {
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

    public interface MomentsCountCallback {
        void onError(int code);

        void onResult(JSONObject json);
    }

    public interface LikeCallback extends LikePhotoCallback {}

    public interface UnlikeCallback extends UnlikePhotoCallback {}

    public interface LikeImageCallback extends LikePhotoCallback {}

    public interface UnlikeImageCallback extends UnlikePhotoCallback {}

    public interface AddAmigoListener extends AddAmigoCallback {}

    public interface JoinEventListener extends ApplyDoneCallback {}

    public interface JoinEventErrorListener extends ApplyCallback {}

    public interface BundleErrorCallback extends BundleCallback {}

    private static volatile ApiClient instance;
    private static Semaphore instanceLock = new Semaphore(1);

    private ApiClient() {}

    /**
     * Double-checked lazy creation; the synchronized block guarantees a single construction, and
     * the volatile field a fully built client.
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

    public static ApiClient buildUserIdentity() {
        return getInstance();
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
        fetchBlocking(context, Integer.valueOf(context.getString(R.string.app_version)), AppPreferences.getInstance().getServerEnvironment(context), new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                String startupUrl = null;
                try {
                    // A missing or non-string "url" falls back to the bundled app model address
                    // instead of failing, so startup still loads a model.
                    startupUrl = json.getString("url");
                    if (AppPreferences.getInstance().isDebug(context)) Log.d(getClass().getName(), "got startupUrl: " + startupUrl);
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
        final String lastUpdate = AppUtils.formatCalendar(AppPreferences.getInstance().getLastUpdateDate(context));
        fetchAppModel(context, url, context.getString(R.string.app_id), context.getPackageName(), lastUpdate, LocaleUnits.getLanguage(context), new SocialApi.JsonCallback() {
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
                    getLanguage(context, ConfigManager.getInstance().getConfig().getAppId(), lastUpdate, LocaleUnits.getLanguage(context), tables, new SocialApi.JsonCallback() {
                        @Override
                        public void onJson(JSONObject json) {

                            try {
                                // A reply without a "value" object is only logged; done is still
                                // called, leaving the previous language resources in place.
                                ConfigManager.getInstance().parseLanguageResources(LocaleUnits.getLanguage(context), json.getJSONObject("value"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (AppPreferences.getInstance().isDebug(context))
                                Log.d(getClass().getName(), "millis to parse appModel = " + (Calendar.getInstance().getTimeInMillis() - timeInMillis));

                            // The help and how-it-works strings are loaded on a separate thread
                            // and are not awaited, so done fires without them and they may arrive
                            // later or not at all.
                            new Thread (new Runnable() {
                                @Override
                                public void run() {
                                    ArrayList<String> tables  = new ArrayList<>();
                                    tables.add("strings.help_");
                                    getLanguage(context, ConfigManager.getInstance().getConfig().getAppId(), lastUpdate, LocaleUnits.getLanguage(context), tables, new SocialApi.JsonCallback() {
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
                                    getLanguage(context, ConfigManager.getInstance().getConfig().getAppId(), lastUpdate, LocaleUnits.getLanguage(context), tables, new SocialApi.JsonCallback() {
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
        GPS g = AppPreferences.getInstance().getStaticGps(context);
        if (g == null) {
            g = gps;
        }
        searchFeed(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(), g, page, perPage, params, userId, feedOnly, new SocialApi.JsonCallback() {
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
    public void loadFeedLikes(final Context c, String postId, String commentId, final JsonArrayAltCallback callback) {
        getFeedLikes(c, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(), postId, commentId, new SocialApi.JsonCallback() {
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
                new SocialApi.JsonCallback() {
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

    public interface CredentialChangeErrorListener {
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

    public interface PasswordChangeCallback {
        void onSuccess();
    }

    /**
     * Delivers the raw "value" object, which is null when the reply has none.
     */
    public void loadMomentsCount(final Context context, HashMap<String, ParamList> params, final MomentsCountCallback callback) {
        getMomentsCount(context, ConfigManager.getInstance().getConfig().getAppId(), params, new SocialApi.JsonCallback() {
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
    public void loadActivityDetails(final Context context, String activityId, final JsonNotifyCallback callback) {
        getActivityDetails(context,
                GlobalData.getInstance().getMySelf().getUserId(),
                ConfigManager.getInstance().getConfig().getAppId(),
                activityId,
                new SocialApi.JsonCallback() {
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
                new SocialApi.JsonCallback() {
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
                new SocialApi.JsonCallback() {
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


    public void removeActivityFromFeed(final Context context, String activityId, final ExpandCallback callback) {
        hideActivityFromFeed(context,
                ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getGlobal().getMySelf().getUserId(),
                activityId,
                new SocialApi.JsonCallback() {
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
     * Hides an activity for the current user; success carries no data.
     */
    public void hideMyActivity(final Context context, String activityId, final CollapseCallback callback) {
        hideActivity(context,
                ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getInstance().getMySelf().getUserId(),
                activityId,
                new SocialApi.JsonCallback() {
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
        GPS g = AppPreferences.getInstance().getStaticGps(context);
        if (g == null) {
            g = gps;
        }
        searchV2(context, ConfigManager.getInstance().getConfig().getAppId(), g, page, perPage, params, hasActivities, new SocialApi.JsonCallback() {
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
    public void findActivities(final Context context, GPS g, int page, int count, HashMap<String, ParamList> params, String str, boolean super_, final ArrayResultCallback callback) {
        GPS g2 = AppPreferences.getInstance().getStaticGps(context);

        float radius = AppPreferences.getInstance().getActivitySearchRadius(context);

        searchActivities(context,
                ConfigManager.getInstance().getConfig().getAppId(),
                (g2 == null) ? g : g2,
                page, count, params, str, super_, radius,
                AppUtils.getTimezoneOffsetHours(),
                new SocialApi.JsonCallback() {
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
    public void loadJoinedActivities(final Context context, GPS g, int page, int count, HashMap<String, ParamList> params, String str, boolean super_, final ArrayCallback callback) {
        GPS g2 = AppPreferences.getInstance().getStaticGps(context);
        getJoinedActivities(context,
                ConfigManager.getInstance().getConfig().getAppId(),
                (g2 == null) ? g : g2,
                page, count, params, str, super_,
                AppUtils.getTimezoneOffsetHours(),
                new SocialApi.JsonCallback() {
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

/**
 * Wraps SocialApi requests for the current app and user. Each response's "isSuccess" flag is
 * turned into callback calls, a false flag forwards the server's "errorCode", and a malformed
 * response is reported as JSON_PARSE_ERROR.
 */

    public interface OpenCallback {
        public void onComplete();

        public void onError(int code);
    }

    public interface CloseCallback {
        public void onComplete();

        public void onError(int code);
    }

    public interface DismissCallback {
        public void onComplete();

        public void onError(int code);
    }

    public interface ErrorCallbackX {
        public void onError(int code);
    }

    public interface ErrorCallback extends SocialApi.ErrorCallback {
        public void onError(int code);
    }

    public interface CodeListener {
        public void onError(int code);
    }

    public interface BlockUserCallback {
        public void onSuccess();

        public void onError(int code);
    }

    public interface CodeCallback2 {
        public void onError(int code);
    }

    public interface CompletionListener {
        public void onSuccess();

        public void onError(int code);
    }

    public interface CursorCallback {
        public void onError(int code);
    }

    public interface CursorDoneCallback {
        public void onComplete();

        public void onError(int code);
    }

    public interface ActionListener2 {
        public void onSuccess();

        public void onError(int code);
    }

    public interface CodeCallback {
        public void onError(int code);
    }

    /**
     * onResult is used for full-image uploads and onComplete for every other image usage; one
     * upload calls only one of them.
     */
    public interface ImageUploadCallback {
        public void onError(int code);

        public void onResult(FileModel file);

        public void onComplete(String link);
    }

    public interface ActionResultListener {
        public void onSuccess();

        public void onError(int code);
    }

    public interface ErrorCallbackAl {
        public void onError(int code);
    }

    public interface ProfileCallback {
        public void onResult(MySelf user);

        public void onError(int code);
    }

    public interface BundleCallback {
        public void onError(int code);
    }

    public interface BundleDoneCallback {
        public void onComplete();

        public void onError(int code);
    }

    public interface BoxCallback {
        public void onError(int code);
    }

    public interface BoxDoneCallback {
        public void onComplete();

        public void onError(int code);
    }

    public interface UnlikePhotoCallback {
        public void onComplete();

        public void onError(int code);
    }

    public interface LikePhotoCallback {
        public void onComplete();

        public void onError(int code);
    }

    public interface RemoveAmigoCallback {
        public void onComplete();

        public void onError(int code);
    }

    public interface AddAmigoCallback {
        public void onComplete();

        public void onError(int code);
    }

    public interface CompetitionMapCallback {
        public void onSuccess(HashMap<String, Competition> competitions);

        public void onError(int code);
    }

    public interface CommentListCallback {
        public void onResult(ArrayList<Comment> comments, HashMap<String, WPRFetisher> users);

        public void onError(int code);
    }

    public interface CommentDoneCallback {
        public void onComplete();

        public void onError(int code);
    }

    public interface CommentDoneAltCallback {
        public void onComplete();

        public void onError(int code);
    }

    /**
     * Sends deleteFeedComment for the current app and user against the target id, and reports only
     * completion or an error code.
     */
    public void deleteComment(Context aContext, String aCommentId, final CommentDoneAltCallback aCallback) {
        // GlobalData must already hold the logged-in user, since its user id is read before the
        // request.
        deleteFeedComment(aContext, ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getGlobal().getMySelf().getUserId(), aCommentId, new SocialApi.JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                if (aCallback != null)
                                    aCallback.onComplete();
                            } else {
                                if (aCallback != null) {
                                    aCallback.onError(json.getInt("errorCode"));
                                }
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            if (aCallback != null)
                                aCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new SocialApi.ErrorCallback() {
                    @Override
                    public void onError(int code) {
                        if (aCallback != null)
                            aCallback.onError(code);
                    }
                });
    }

    /**
     * Sends likeFeedComment for the given comment with the liked flag; the response body is not
     * read beyond isSuccess.
     */
    public void likeComment(Context aContext, String aCommentId, boolean aLiked, final CommentDoneCallback aCallback) {
        likeFeedComment(aContext, ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getGlobal().getMySelf().getUserId(), aCommentId, aLiked, new SocialApi.JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                if (aCallback != null)
                                    aCallback.onComplete();
                            } else {
                                if (aCallback != null)
                                    aCallback.onError(json.getInt("errorCode"));
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            if (aCallback != null)
                                aCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new SocialApi.ErrorCallback() {

                    @Override
                    public void onError(int code) {
                        if (aCallback != null)
                            aCallback.onError(code);
                    }
                });
    }

    /**
     * Fetches one page of comments, with aLimit items starting at aOffSet, along with the users
     * those comments refer to.
     */
    public void loadComments(Context aContext, String aPost, String aMatchId, int aLimit, int aOffSet, final CommentListCallback aCallback) {
        getFeedComments(aContext, ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getGlobal().getMySelf().getUserId(),
                aPost, aMatchId, aLimit, aOffSet,
                new SocialApi.JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                ArrayList<Comment> comments = new ArrayList<Comment>();
                                HashMap<String, WPRFetisher> users = new HashMap<String, WPRFetisher>();
                                // A missing "value", "comments" or "users" entry yields empty
                                // collections, and onResult is still called.
                                JSONObject value = json.optJSONObject("value");
                                if (value != null) {
                                    JSONArray commentArray = value.optJSONArray("comments");
                                    if (commentArray != null) {
                                        for (int i = 0; i < commentArray.length(); i++) {
                                            comments.add(new Comment(commentArray.getJSONObject(i)));
                                        }
                                    }
                                    JSONArray userArray = value.optJSONArray("users");
                                    if (userArray != null) {
                                        for (int i = 0; i < userArray.length(); i++) {
                                            WPRFetisher user = new WPRFetisher(userArray.getJSONObject(i));
                                            // Users are keyed by user id, so a duplicate id keeps
                                            // the last entry in the array.
                                            users.put(user.getUserId(), user);
                                        }
                                    }
                                }
                                if (aCallback != null)
                                    aCallback.onResult(comments, users);
                            } else {
                                if (aCallback != null)
                                    aCallback.onError(json.getInt("errorCode"));
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            if (aCallback != null)
                                aCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new SocialApi.ErrorCallback() {
                    @Override
                    public void onError(int code) {
                        if (aCallback != null)
                            aCallback.onError(code);
                    }
                });
    }

    /**
     * Builds competitions in server order from getActiveCompetitions. A missing "value" array throws
     * and is reported as a parse error.
     */
    public void loadCompetitions(Context aContext, final CompetitionListCallback aCallback) {
        super.getActiveCompetitions(aContext, ConfigManager.getInstance().getConfig().getAppId(), new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if (json.getBoolean("isSuccess")) {
                        JSONArray compArray = json.getJSONArray("value");
                        ArrayList<Competition> competitions = new ArrayList<Competition>();
                        if (compArray != null) {
                            for (int i = 0; i < compArray.length(); i++) {
                                competitions.add(new Competition(compArray.getJSONObject(i)));
                            }
                        }
                        if (aCallback != null)
                            aCallback.onSuccess(competitions);
                    } else {
                        if (aCallback != null)
                            aCallback.onError(json.getInt("errorCode"));
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    if (aCallback != null)
                        aCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }
            }
        }, new SocialApi.ErrorCallback() {
            @Override
            public void onError(int code) {
                if (aCallback != null)
                    aCallback.onError(code);
            }
        });
    }

    /**
     * Builds competitions keyed by id and stores them in GlobalData.
     */
    public void loadCompetitionMap(Context aContext, final CompetitionMapCallback aCallback) {
        super.getAllCompetitions(aContext, ConfigManager.getInstance().getConfig().getAppId(), new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if (json.getBoolean("isSuccess")) {
                        JSONArray compArray = json.getJSONArray("value");
                        HashMap<String, Competition> competitions = new HashMap<String, Competition>();
                        if (compArray != null) {
                            for (int i = 0; i < compArray.length(); i++) {
                                Competition tmp = new Competition(compArray.getJSONObject(i));
                                // A duplicate competition id keeps the last one in the array.
                                competitions.put(tmp.getId(), tmp);
                            }
                        }
                        // The map is stored globally before the callback, so code run from
                        // onSuccess already sees it in GlobalData.
                        GlobalData.getInstance().setCompetitionsById(competitions);
                        if (aCallback != null)
                            aCallback.onSuccess(competitions);
                    } else {
                        if (aCallback != null)
                            aCallback.onError(json.getInt("errorCode"));
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    if (aCallback != null)
                        aCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }
            }
        }, new SocialApi.ErrorCallback() {
            @Override
            public void onError(int code) {
                if (aCallback != null)
                    aCallback.onError(code);
            }
        });
    }


    /**
     * Sends declineActivityRequest for the given type and user. Only a true "isSuccess" calls
     * onComplete; a false one calls neither method.
     */
    public void submitRequest(Context context, String aType, String aUserId, final CloseCallback callback) {
        super.declineActivityRequest(context, ConfigManager.getInstance().getConfig().getAppId(), aType, aUserId, new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject json) {
                try {
                    if (json.getBoolean("isSuccess")) {
                        // callback must be non-null here, since this path does not check it.
                        callback.onComplete();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }

            }
        }, new SocialApi.ErrorCallback() {
            @Override
            public void onError(int error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Sends addAmigo with the app id before the current user id. A false "isSuccess" calls neither
     * method.
     */
    public void addToAmigos(Context aContext, String aAmigoId, final AddAmigoCallback callback) {
        super.addAmigo(aContext, ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getInstance().getMySelf().getUserId(), aAmigoId, new SocialApi.JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                if (callback != null)
                                    callback.onComplete();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null)
                                callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new SocialApi.ErrorCallback() {
                    @Override
                    public void onError(int aErrCode) {
                        if (callback != null)
                            callback.onError(aErrCode);
                    }
                });
    }

    public void removeFromAmigos(Context aContext, String aAmigoId, final RemoveAmigoCallback callback) {
        // removeAmigo takes the user id before the app id, the reverse of addAmigo.
        super.removeAmigo(aContext, GlobalData.getGlobal().getMySelf().getUserId(), ConfigManager.getInstance().getConfig().getAppId(), aAmigoId, new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject json) {
                try {
                    if (json.getBoolean("isSuccess")) {
                        if (callback != null)
                            callback.onComplete();
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    if (callback != null)
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }
            }
        }, new SocialApi.ErrorCallback() {
            @Override
            public void onError(int code) {
                if (callback != null)
                    callback.onError(code);
            }
        });
    }

    public void likePhoto(Context aContext, String aOwnerId, String aImageId, final LikePhotoCallback callback) {
        // likePost takes the current user id first, then the app id, feed id and target user.
        // callback must be non-null for the success and parse-error paths.
        super.likePost(aContext, GlobalData.getInstance().getMySelf().getUserId(), ConfigManager.getInstance().getConfig().getAppId(), aOwnerId, aImageId, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if (json.getBoolean("isSuccess")) {
                        callback.onComplete();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }

            }
        }, new SocialApi.ErrorCallback() {
            @Override
            public void onError(int error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    public void unlikePhoto(Context aContext, String aOwnerId, String aImageId, final UnlikePhotoCallback callback) {
        // unlikePost takes the same argument order as likePost, and callback has the same non-null
        // requirement.
        super.unlikePost(aContext, GlobalData.getInstance().getMySelf().getUserId(), ConfigManager.getInstance().getConfig().getAppId(), aOwnerId, aImageId, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if (json.getBoolean("isSuccess")) {
                        callback.onComplete();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }

            }
        }, new SocialApi.ErrorCallback() {
            @Override
            public void onError(int error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }


    /**
     * Logs in and, for an active profile, restores local session state before completion is
     * reported. Server-reported failures go to doneCallback, while parse and transport failures go
     * to errCallback.
     */
    public void loginWithPackageInfo(final Context aContext, final String email, final String password, String aToken, final BoxDoneCallback doneCallback, final BoxCallback errCallback) {
        PackageManager manager = aContext.getPackageManager();
        PackageInfo info = null;
        try {
            // Flags of 0 request only the basic package fields; versionName is all that is read
            // from the result.
            info = manager.getPackageInfo(aContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The app version string resource must hold a plain integer, because Integer.valueOf
        // throws NumberFormatException otherwise, before any request is sent.
        login(aContext, email, password, aToken, Integer.valueOf(aContext.getString(R.string.app_version)), info.versionName, android.os.Build.MODEL, android.os.Build.MANUFACTURER, String.valueOf(android.os.Build.VERSION.SDK_INT), AppUtils.getTimezoneOffsetHours(),
                new SocialApi.JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                // The user must be applied first, because the steps below read the
                                // profile status and user id from GlobalData.
                                applyCurrentUser(json);
                                GlobalData.getGlobal().getMySelf().setEmail(email);
                                GlobalData.getGlobal().getMySelf().setPassword(password);
                                // These three calls run on their own thread and are not awaited,
                                // so doneCallback can fire before notifications, the session or
                                // the status flags have finished.
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        fetchNewNotifications(aContext, null);
                                        loadGifts(aContext, null);
                                        loadSurveys(aContext);
                                    }
                                }).start();
                                // A successful response alone is not enough: a profile that is not
                                // ACTIVE ends in LOGIN_AUTHENTICATION_ERROR, even though the user
                                // was already applied and the email and password were stored.
                                if (GlobalData.getGlobal().getMySelf().getStatus() == WPRFetisher.ProfileStatus.ACTIVE) {
                                    AppPreferences.getInstance().setUserId(aContext, GlobalData.getInstance().getMySelf().getUserId());
                                    GlobalData.getInstance().setEntityMap(AppPreferences.getInstance().getFilters(aContext));
                                    LorrinoAnalytics.getInstance().trackLogin(aContext);
                                    // Report the last stored purchase, if any, before finishing login.
                                    String subscriptionDataLatest = AppPreferences.getInstance().getSubscriptionProcess(aContext);
                                    String inAppPurchaseDataLatest = AppPreferences.getInstance().getBuyCreditProcess(aContext);
                                    // A stored subscription takes precedence; the in-app purchase
                                    // record is only reported when no subscription record exists.
                                    if (subscriptionDataLatest != null) {
                                        // The stored record must split on ";" into at least six
                                        // fields, with an integer first and a number fifth. For
                                        // example, "3;a;b;c;9.99;d" gives 3 and 9.99. Fewer fields
                                        // throw ArrayIndexOutOfBoundsException and bad numbers
                                        // throw NumberFormatException, and neither is caught here.
                                        String parts[] = subscriptionDataLatest.split(";");
                                        reportSubscriptionPurchase(aContext, Integer.valueOf(parts[0]), parts[1], parts[2], parts[3],
                                                Double.valueOf(parts[4]), parts[5], true, new CursorDoneCallback() {
                                                    // Every outcome of the purchase report, including
                                                    // its errors, ends in doneCallback.onComplete, so a
                                                    // failed report never fails the login.
                                                    @Override
                                                    public void onComplete() {
                                                        if (doneCallback != null)
                                                            doneCallback.onComplete();
                                                    }

                                                    @Override
                                                    public void onError(int code) {
                                                        if (doneCallback != null)
                                                            doneCallback.onComplete();
                                                    }
                                                }, new CursorCallback() {
                                                    @Override
                                                    public void onError(int code) {
                                                        if (doneCallback != null)
                                                            doneCallback.onComplete();
                                                    }
                                                });
                                    } else {
                                        if (inAppPurchaseDataLatest != null) {
                                            // Uses the same six-field ";" layout as the
                                            // subscription record above.
                                            String parts[] = inAppPurchaseDataLatest.split(";");
                                            reportInAppPurchase(aContext, Integer.valueOf(parts[0]), parts[1], parts[2], parts[3],
                                                    Double.valueOf(parts[4]), parts[5], true, new CompletionListener() {

                                                        // As with the subscription report, both failure
                                                        // paths still complete the login.
                                                        @Override
                                                        public void onError(int code) {
                                                            if (doneCallback != null)
                                                                doneCallback.onComplete();
                                                        }

                                                        @Override
                                                        public void onSuccess() {
                                                            if (doneCallback != null)
                                                                doneCallback.onComplete();
                                                        }
                                                    }, new CodeListener() {

                                                        @Override
                                                        public void onError(int aErrCode) {
                                                            if (doneCallback != null) {
                                                                doneCallback.onComplete();
                                                            }
                                                        }
                                                    });
                                        } else {
                                            // With no stored purchase, login completes at once.
                                            if (doneCallback != null)
                                                doneCallback.onComplete();
                                        }
                                    }
                                } else {
                                    if (doneCallback != null) {
                                        doneCallback.onError(AppTypes.ServiceError.LOGIN_AUTHENTICATION_ERROR.getCode());
                                    }
                                }
                            } else {
                                // A server failure is passed on with its own error code to
                                // doneCallback.
                                int errCode = json.getInt("errorCode");
                                // Blocked users are still applied, so callers handling BLOCKEDUSER
                                // or EMAILBLOCKED can read that user's data from GlobalData.
                                if (errCode == AppTypes.ErrorCode.BLOCKEDUSER.getCode() || errCode == AppTypes.ErrorCode.EMAILBLOCKED.getCode()) {
                                    applyCurrentUser(json);
                                }
                                if (doneCallback != null) {
                                    doneCallback.onError(errCode);
                                }
                            }
                            // This runs after both the success and server-failure paths. It is
                            // skipped on a parse error or a transport error.
                            ChatBoardFragment.currentTab = 1;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Parse errors go to errCallback, unlike server errors, which go to
                            // doneCallback.
                            if (errCallback != null) {
                                errCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                            }
                        }
                    }
                }, new SocialApi.ErrorCallback() {
                    @Override
                    public void onError(int aErrCode) {
                        if (errCallback != null) {
                            errCallback.onError(aErrCode);
                        }
                    }
                });
    }


    /**
     * Sends the given profile through signUp with the app version and stored device token. On
     * success the response is merged into self before callback fires.
     */
    public void updateProfile(Context aContext, final MySelf self, final BundleDoneCallback callback, final BundleCallback errCallback) {
        // The app version resource must parse as an integer, as in login.
        signUp(aContext, self, Integer.valueOf(aContext.getString(R.string.app_version)), AppPreferences.getInstance().getRegistrationId(aContext),
                new SocialApi.JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                fillSelfProfile(json, self);
                                if (callback != null)
                                    callback.onComplete();
                            } else {
                                if (callback != null)
                                    callback.onError(json.getInt("errorCode"));
                            }
                        } catch (JSONException e) {
                            // Parse errors here go to callback, not errCallback; only transport
                            // errors reach errCallback.
                            if (callback != null)
                                callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                            e.printStackTrace();
                        }
                    }
                }, new SocialApi.ErrorCallback() {
                    @Override
                    public void onError(int aErrCode) {
                        if (errCallback != null) {
                            errCallback.onError(aErrCode);
                        }
                    }
                });
    }

    /**
     * Edits the profile and returns a freshly parsed MySelf, not the passed-in instance.
     */
    public void editProfile(Context aContext, MySelf aSelf, boolean aUpdate_Followers, final ProfileCallback callback, final ErrorCallback errCallback) {
        // Logging depends on the stored debug preference, not on the build type.
        if (AppPreferences.getInstance().isDebug(aContext)) {
            Log.d(this.getClass().getName(), "Called edit profile");
        }
        editProfile(aContext, aSelf, aUpdate_Followers, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if (json.getBoolean("isSuccess")) {
                        // The "value" object is only parsed when a callback exists, so a missing
                        // "value" raises no parse error without one.
                        if (callback != null) {
                            MySelf user = new MySelf();
                            user.readFromJson(json.getJSONObject("value"));
                            callback.onResult(user);
                        }
                    } else {
                        if (callback != null)
                            callback.onError(json.getInt("errorCode"));
                    }
                } catch (JSONException e) {
                    if (callback != null)
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    e.printStackTrace();
                }
            }
        }, new SocialApi.ErrorCallback() {
            @Override
            public void onError(int aErrCode) {
                if (errCallback != null) {
                    errCallback.onError(aErrCode);
                }
            }
        });
    }

    /**
     * Uploads a bitmap tagged with the usage code. FullImage fills the given FileModel from the
     * response, and any other usage returns only a link.
     */
    public void uploadImage(Bitmap bmp, final AppTypes.ImageUsage usage, final String fileName, final String userName, ImageCropObject cropObject, final FileModel file, final ImageUploadCallback callback, final CodeCallback errCallback) {
        uploadImage(bmp, usage.getCode(), fileName, userName, cropObject, file, new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject json) {
                try {
                    if (json.getBoolean("isSuccess")) {
                        if (usage == AppTypes.ImageUsage.FullImage) {
                            applyUploadedImage(json, file);
                            if (callback != null) callback.onResult(file);
                        } else {
                            if (callback != null) callback.onComplete(getLink(json));
                        }
                    } else {
                        // Server errors go to callback, while parse and transport errors go to
                        // errCallback.
                        if (callback != null) callback.onError(json.getInt("errorCode"));
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    if (errCallback != null)
                        errCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }
            }
        }, new SocialApi.ErrorCallback() {
            @Override
            public void onError(int aErrCode) {
                if (errCallback != null) {
                    errCallback.onError(aErrCode);
                }
            }
        });
    }

/**
 * ApiClient provides methods to perform requests to the server. The callbacks
 * required are specified for every method.
 */

    public interface ChatSyncCallback {
        void onSuccess();
        void onError(int code);
    }

    public interface ConfigErrorCallback {
        void onError(int code);
    }

    public interface BoardLoadCallback {
        void onError(int code);
    }

    public interface BoardLoadedCallback {
        void onComplete();
        void onError(int code);
    }

    public interface LinkDoneCallback {
        void onComplete();
        void onError(int code);
    }

    public interface LinkCallback {
        void onError(int code);
    }

    public interface BoardItemCallback {
        void onResult(ChatBoardItem chatBoardItem);
        void onError(int code);
    }

    public interface FileCallback {
        void onResult(FileModel result);
        void onError(int code);
    }

    public interface DeleteErrorCallback {
        void onError(int code);
    }

    public interface ErrorIntCallback {
        void onError(int code);
    }

    public interface ProcessCallback {
        void onComplete();
        void onError(int code);
    }

    public interface ActionCallback {
        void onComplete();
        void onError(int code);
    }

    public interface FlagDoneCallback {
        void onComplete();
        void onError(int code);
    }

    public interface FlagCallback {
        void onError(int code);
    }

    public interface OnlineCallback {
        void onResult(boolean result);
        void onError(int code);
    }

    public interface OnlineErrorCallback {
        void onError(int code);
    }

    public interface ClickCallback {
        void onComplete();
        void onError(int code);
    }

    public interface GateDoneCallback {
        void onComplete();
        void onError(int code);
    }

    public interface FailureCallback {
        void onError(int code);
    }

    public interface StringErrorCallback {
        void onResult(String result);
        void onError(int code);
    }

    public interface ImageValueCallback {
        void onResult(String result);
        void onError(int code);
    }

    public interface ImageErrorCallback {
        void onError(int code);
    }

    public interface UserReportErrorCallback {
        void onError(int code);
    }

    public interface UserReportCallback {
        void onSuccess();
        void onError(int code);
    }

    public interface UserActionErrorCallback {
        void onError(int code);
    }

    public interface UserActionCallback {
        void onSuccess();
        void onError(int code);
    }

    public interface SignUpErrorCallback {
        void onError(int code);
    }

    public interface SignUpCallback {
        void onSuccess();
        void onError(int code);
    }

    /**
     * Uploads an image and caches the returned link under the image id.
     */
    public void uploadImage(final Context context, final AppTypes.MediaType2 type,
                     AppTypes.ImageUsage imageUsage, final String imageId, String chatId, String userId, Bitmap bitmap,
                     final StringErrorCallback callback,
                     final ErrorIntCallback errorCallback) {
        // The server's "isSuccess" flag decides the path: a reported failure goes to callback with
        // the server's "errorCode", while parse and transport errors go to errorCallback instead.
        uploadMedia(type, imageUsage.getCode(), imageId, chatId, userId, bitmap, new SocialApi.JsonCallback() {

                    @Override
                    public void onJson(JSONObject response) {
                        try {
                            boolean isSuccess = response.getBoolean("isSuccess");
                            if (isSuccess) {
                                String link = getLink(response);
                                // The link is cached under imageId before callback runs, so a
                                // listener can already find it in PersistentCache.
                                PersistentCache.getInstance().put(context, link, imageId);

                                if (callback != null) {
                                    callback.onResult(link);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(response.getInt("errorCode"));
                                }
                            }
                        } catch (JSONException e3) {
                            // A missing "isSuccess", a missing "link" or a missing "errorCode" all
                            // end here, so a server failure without an error code reaches
                            // errorCallback as JSON_PARSE_ERROR, not callback.
                            e3.printStackTrace();
                            if (errorCallback != null) {
                                errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int code) {
                        if (errorCallback != null) {
                            errorCallback.onError(code);
                        }
                    }
                });
    }

    /**
     * requests editing an image, with the crop information provided
     */
    public void cropImage(final Context context, ImageCropObject ico, String imageName, String uuidString,
                             final ImageValueCallback callback,
                             final ImageErrorCallback errorCallback) {

        // The current user's id and the configured app key are read when the call is made, so a
        // user must already be set in GlobalData.
        editImage(context, GlobalData.getInstance().getMySelf().getUserId(),
                ConfigManager.getInstance().getConfig().getAppId(), ico, imageName, uuidString, new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        if (callback != null) {
                            // "value" must be a string on success; if it is missing, the
                            // JSONException path reports JSON_PARSE_ERROR to errorCallback.
                            callback.onResult(response.getString("value"));
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e3) {
                    e3.printStackTrace();
                    if (errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (errorCallback != null) {
                    errorCallback.onError(code);
                }
            }
        });
    }

    /**
     * Unlike the upload and crop calls, this method has only one callback, so server errors, parse
     * errors and transport errors all reach callback.onError.
     */
    public void deleteImage(final Context context, String imageName, final FileCallback callback) {

        removeImage(context, GlobalData.getInstance().getMySelf().getUserId(),
                ConfigManager.getInstance().getConfig().getAppId(), imageName, new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        // A success with no "value", a JSON null "value" or a non-object "value"
                        // still counts as success and delivers a null FileModel, so callers must
                        // accept null.
                        FileModel fileModel = null;
                        // isNull is checked first because optJSONObject alone cannot tell an
                        // absent key from a JSON null.
                        if(!response.isNull("value")) {
                            JSONObject fileObject = response.optJSONObject("value");
                            if (fileObject != null) {
                                fileModel = new FileModel(fileObject);
                            }
                        }

                        if (callback != null) {
                            callback.onResult(fileModel);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e3) {
                    e3.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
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
     * The map is passed through as given. An empty map is still sent, and the outcome depends only
     * on the server's "isSuccess".
     */
    public void submitValues(final Context context, HashMap<String, Integer> params, final ProcessCallback callback) {

        switchPicOrder(context, GlobalData.getInstance().getMySelf().getUserId(),
                ConfigManager.getInstance().getConfig().getAppId(), params, new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e3) {
                    e3.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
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
     * Logs in and stores the credentials on success.
     */
    public void changeEmailAddress(final Context context, final String email, String password, final ReplyDoneCallback callback, final CredentialChangeErrorListener errorCallback) {

        // The app key comes before the user id here, unlike deleteImage and submitValues, and the
        // password comes before the email. The argument order must match changeEmail's signature.
        changeEmail(context, ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getInstance().getMySelf().getUserId(), password, email, new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        // The email is set on the in-memory user before the credentials are saved,
                        // so both agree by the time callback.onSuccess runs.
                        GlobalData.getInstance().getMySelf().setEmail(email);
                        // Credentials are stored only after the server confirms the login, so a
                        // rejected attempt never overwrites saved login details.
                        AppPreferences.getInstance().saveLogin(context, true, email, password);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            // Server-reported failures go to callback, not errorCallback, so a
                            // caller that passes only errorCallback never hears about a rejected
                            // login.
                            callback.onError(response.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e3) {
                    e3.printStackTrace();
                    if (errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (errorCallback != null) {
                    errorCallback.onError(code);
                }
            }
        });
    }

    /**
     * Signs up and stores the credentials on success.
     */
    public void changeBlockedEmailAddress(final Context context, final String email, String password, final SignUpCallback callback, final SignUpErrorCallback errorCallback) {

        // This follows the same argument order and storage rules as changeEmailAddress; only the
        // endpoint differs.
        changeEmailBlocked(context, ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getInstance().getMySelf().getUserId(), password, email, new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        GlobalData.getInstance().getMySelf().setEmail(email);
                        // Saving with the flag true leaves the new account stored as logged in
                        // right after sign-up.
                        AppPreferences.getInstance().saveLogin(context, true, email, password);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e3) {
                    e3.printStackTrace();
                    if (errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (errorCallback != null) {
                    errorCallback.onError(code);
                }
            }
        });
    }

    /**
     * a convenience method to change the password
     */
    public void updatePassword(final Context context, String oldPassword, String newPassword, final PasswordChangeCallback callback, final CredentialChangeErrorListener errorCallback) {

        // The old and new passwords go to the server unchanged; any check that they differ happens
        // outside this method.
        changePassword(context, ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getInstance().getMySelf().getUserId(), oldPassword, newPassword, new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        // The in-memory password is updated before the persisted login details,
                        // and the stored email is reused, so the email saved earlier at login or
                        // sign-up is kept.
                        GlobalData.getInstance().getMySelf().setPassword(newPassword);
                        AppPreferences.getInstance().saveLogin(context, true,
                                GlobalData.getInstance().getMySelf().getEmail(), newPassword);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (errorCallback != null) {
                            errorCallback.onError(response.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e3) {
                    e3.printStackTrace();
                    if (errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (errorCallback != null) {
                    errorCallback.onError(code);
                }
            }
        });
    }

    /**
     * The value string is forwarded as is. It goes after the user id and before the app key, which
     * is the order addToFavorites expects.
     */
    public void addFavorite(final Context context, String userId, final UserActionCallback callback,
                                  final UserActionErrorCallback errorCallback) {
        addToFavorites(context, GlobalData.getInstance().getMySelf().getUserId(), userId,
                ConfigManager.getInstance().getConfig().getAppId(), new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e3) {
                    e3.printStackTrace();
                    if (errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (errorCallback != null) {
                    errorCallback.onError(code);
                }
            }
        });
    }

    /**
     * This has the same shape as addFavorite, with separate callbacks for server-reported
     * errors and for parse and transport errors.
     */
    public void removeFavorite(final Context context, String userId, final UserReportCallback callback,
                                  final UserReportErrorCallback errorCallback) {
        removeFromFavorites(context, GlobalData.getInstance().getMySelf().getUserId(), userId,
                ConfigManager.getInstance().getConfig().getAppId(), new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e3) {
                    e3.printStackTrace();
                    if (errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (errorCallback != null) {
                    errorCallback.onError(code);
                }
            }
        });
    }

    /**
     * Sends a chat message; the result tells whether the recipient is online.
     */
    public void postChatMessage(final Context context, final ChatMessage chatMessage, final OnlineCallback callback,
           final OnlineErrorCallback errorCallback) {

        // Only the app key is passed; the sender and the chat come from chatMessage itself.
        sendChatMessage(context, ConfigManager.getInstance().getConfig().getAppId(), chatMessage, new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        if (callback != null) {
                            // A success without a "value" object, or without "isUserOnline", is
                            // reported as offline (false) instead of as an error.
                            JSONObject value = response.optJSONObject("value");
                            boolean success = false;
                            if (value != null) {
                                success = value.optBoolean("isUserOnline", false);
                            }
                            callback.onResult(success);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                    if (errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                // Transport failures are logged only when debug logging is enabled for this
                // context, and the error is forwarded either way.
                if (AppPreferences.getInstance().isDebug(context)) {
                    Log.d(getClass().getName(), "SendChatMessage error");
                }
                if (errorCallback != null) {
                    errorCallback.onError(code);
                }
            }
        });
    }

    /**
     * a convenience method to perform chat message deletions
     */
    public void removeChatMessages(final Context context, String chatId, ArrayList<String> chatIdList, final LinkDoneCallback callback,
                                  final LinkCallback errorCallback) {
        // chatIdList holds the ids of the messages to delete within chatId. An empty list is still
        // sent to the server.
        deleteChatMessages(context, ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getInstance().getMySelf().getUserId(), chatId, chatIdList, new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e3) {
                    e3.printStackTrace();
                    if (errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (errorCallback != null) {
                    errorCallback.onError(code);
                }
            }
        });
    }

    /**
     * Asks the server to hide the chat (HIDECHAT). Nothing from the response is parsed or stored,
     * and callback.onComplete only signals success.
     */
    public void hideChatItem(final Context context, String chatId, final GateDoneCallback callback, final FailureCallback errorCallback) {
        hideChat(context, GlobalData.getInstance().getMySelf().getUserId(),
                ConfigManager.getInstance().getConfig().getAppId(), chatId, new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e3) {
                    e3.printStackTrace();
                    if (errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (errorCallback != null) {
                    errorCallback.onError(code);
                }
            }
        });
    }

    /**
     * Loads the chat board on a background thread. Without a stored date, every closed item is synced afterwards.
     */
    public void loadChatBoard(final Context context, final BoardLoadedCallback callback, final BoardLoadCallback errorCallback) {
        // The whole request is started from a new thread, so this method returns at once and the
        // callbacks never run on the caller's thread through this method.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (AppPreferences.getInstance().isDebug(context)) {
                    Log.d(this.getClass().getName(), "Called getChatBoard");
                }
                // The date is read before the request and captured as final, so the later null
                // check reflects the state when loading started, even if applyChatBoard stores a
                // new date.
                final String lcDate = AppPreferences.getInstance().getLastUpdate(context,
                        GlobalData.getInstance().getMySelf().getUserId());
                getChatBoard(context, ConfigManager.getInstance().getConfig().getAppId(),
                        GlobalData.getInstance().getMySelf().getUserId(), lcDate, new SocialApi.JsonCallback() {

                    @Override
                    public void onJson(JSONObject response) {
                        try {
                            boolean isSuccess = response.getBoolean("isSuccess");
                            if (isSuccess) {

                                // applyChatBoard runs before any sync or callback, so the chat
                                // board in GlobalData is already updated when those read it.
                                applyChatBoard(context, response);

                                // With no stored date, for example on a first load for this user,
                                // the full board has just arrived. Each closed item is then synced
                                // individually. An incremental load skips this step.
                                if (lcDate == null) {
                                    // The syncs run on their own thread, so callback.onComplete
                                    // below does not wait for them and may run before any closed
                                    // chat is synced.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ChatBoard chatBoard = GlobalData.getInstance().getChatBoard();

                                            if (chatBoard != null) {
                                                // Iterating a CopyOnWriteArrayList walks a snapshot,
                                                // so items added to or removed from the board during
                                                // the sync loop do not break the loop.
                                                CopyOnWriteArrayList<ChatBoardItem> chatBoardItems = chatBoard.getItems();

                                                if (chatBoardItems != null) {
                                                    for (ChatBoardItem item : chatBoardItems) {
                                                        if (item.getStatus() == ChatBoardItem.Status.CLOSED) {
                                                            // A null callback means sync results and errors are
                                                            // not reported to anyone.
                                                            syncChatMessages(context, item.getChatId(),
                                                                    (ChatSyncCallback) null);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }).start();
                                }


                                if (callback != null) {
                                    callback.onComplete();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(response.getInt("errorCode"));
                                }
                            }
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                            if (errorCallback != null) {
                                errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int code) {
                        if (errorCallback != null) {
                            errorCallback.onError(code);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * a convenience method to accept a chat board invitation
     */
    public void joinChat(final Context c, final String chatId, String userId, final BoardItemCallback callback) {

        // userId may be a different user than the current one, for example when accepting on
        // another user's behalf. The id order here is user, then chat.
        joinGroup(c, ConfigManager.getInstance().getConfig().getAppId(), userId, chatId, new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        // Local state changes only if the board already has this chat. The server
                        // result is still delivered when it does not.
                        ChatBoardItem userItem = GlobalData.getInstance().getChatBoard().findItem(chatId);
                        if (userItem != null) {
                            // Only when the joining user is the current user does the item switch
                            // from invited to joined. For anyone else only the pending invitation
                            // below is cleared.
                            if (userId.equals(GlobalData.getInstance().getMySelf().getUserId())) {
                                userItem.setInvited(false);
                                userItem.setMember(true);
                            }

                            // The user's id leaves the invited list in both cases, so the item
                            // stops listing the user as invited once the join succeeds.
                            userItem.getInvitedUserIds().remove(userId);
                        }

                        JSONObject userObject = response.optJSONObject("value");
                        ChatBoardItem boardItem = null;
                        if (userObject != null) {
                            // The returned item is built from "value" but is only handed to the
                            // caller and is not merged into the stored board. A success without
                            // "value" yields null.
                            boardItem = new ChatBoardItem(userObject);
                        }
                        // The chat channel is subscribed only when the context is a BaseActivity,
                        // before callback.onResult.
                        if (c instanceof BaseActivity) {
                            ((BaseActivity) c).sendTypingSignal(chatId);
                        }
                        if (callback != null) {
                            callback.onResult(boardItem);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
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
     * a convenience method to leave a chat board item
     */
    public void leaveChat(final Context context, final String chatId, final ClickCallback callback) {
        leaveGroup(context, ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getInstance().getMySelf().getUserId(), chatId, new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        // The item is looked up by chat id. If it is not on the board, nothing
                        // local changes and no onChatLeft is sent, but callback.onComplete still
                        // runs.
                        ChatBoardItem userItem = GlobalData.getInstance().getChatBoard().findItem(chatId);
                        if (userItem != null) {
                            userItem.setMember(false);
                            userItem.setInvited(false);
                            // An open chat stays on the board marked LEFT. A closed chat is
                            // removed entirely.
                            if (userItem.getStatus() != ChatBoardItem.Status.CLOSED) {
                                userItem.setStatus(ChatBoardItem.Status.LEFT);
                            } else {
                                // A closed chat is removed in three places: first from the
                                // database, then from the in-memory board list, then from
                                // ChatManager. Skipping any one leaves a stale copy that could
                                // reappear.
                                userItem
                                        .delete(AppDatabaseHelper.getInstance(context).getWritableDatabase());
                                GlobalData.getInstance().getChatBoard().getItems().remove(userItem);
                                ChatCache.getInstance().deleteChat(context, userItem.getChatId());
                            }
                            // The chat channel is unsubscribed only after the local state is updated, so the
                            // activity already sees the final status or the removal.
                            if (context instanceof BaseActivity) {
                                ((BaseActivity) context).sendStopTypingSignal(chatId);
                            }
                        }
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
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

    public void requestJoinGroup(final Context context, String groupId, final ActionCallback callback) {
        requestToJoinPublicGroup(context, ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getInstance().getMySelf().getUserId(), groupId, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject response) {
                if (response.optBoolean("isSuccess")) {
                    callback.onComplete();
                } else {
                    callback.onError(response.optInt("errorCode", AppTypes.ServiceError.JSON_PARSE_ERROR.getCode()));
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                callback.onError(code);
            }
        });
    }

    /**
     * key identifies the favorite to remove. It is forwarded without checks, and the result
     * depends only on the server's "isSuccess".
     */
    public void unfavorite(final Context context, String key, final ActionCallback callback) {
        removeFromFavorites(context, ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getInstance().getMySelf().getUserId(), key, new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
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
     * Loads the "photos" config and stores it globally as PhotosConfigFile before passing the raw
     * JSON to the callback.
     */
    public void fetchPhotosConfig(final Context context, final JsonObjectCallback callback) {
        fetchConfigObject(context, ConfigManager.getInstance().getConfig().getAppId(), "photos", new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                // The global photos config is set before callback.onResult, so the callback can
                // read it from GlobalData.
                GlobalData.getGlobal().setPhotosConfig(new PhotosConfigFile(context, json));
                if(callback != null) {
                    callback.onResult(json);
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int errorCode) {
                if(callback != null) {
                    callback.onError(errorCode);
                }
            }
        });
    }

    /**
     * Rebuilds the elite info list from the "elites" config array. The list is reset to empty
     * before parsing, so a null array leaves it empty and callback.onComplete still runs.
     */
    public void fetchElites(final Context context, final CancelCallback callback) {
        fetchConfigArray(context, ConfigManager.getInstance().getConfig().getAppId(), "elites", new SocialApi.ArrayCallback() {
            @Override
            public void onArray(JSONArray json) {
                GlobalData.getInstance().setEliteInfoElements(new ArrayList<EliteInfoElement>());
                if(json != null) {
                    for(int i = 0; i < json.length(); i++) {
                        // A malformed entry is skipped and the loop goes on, so the list may hold
                        // fewer items than the array.
                        try {
                            GlobalData.getInstance().getEliteInfoElements().add(new EliteInfoElement(context, json.getJSONObject(i)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if(callback != null) {
                    callback.onComplete();
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int errorCode) {
               if(callback != null) {
                   callback.onError(errorCode);
               }
            }
        });
    }
    /**
     * Rebuilds the elite types from the "elite_types" config array, with the same reset,
     * skip-on-bad-entry and null handling as fetchElites.
     */
    public void fetchEliteTypes(final Context context, final EliteTypesCallback callback) {
        fetchConfigArray(context, ConfigManager.getInstance().getConfig().getAppId(), "elite_types", new SocialApi.ArrayCallback() {
            @Override
            public void onArray(JSONArray json) {
                GlobalData.getInstance().setEliteTypes(new ArrayList<EliteType>());
                if(json != null) {
                    for(int i = 0; i < json.length(); i++) {
                        try {
                            GlobalData.getInstance().getEliteTypes().add(new EliteType(context, json.getJSONObject(i)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if(callback != null) {
                    callback.onComplete();
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int errorCode) {
               if(callback != null) {
                   callback.onError(errorCode);
               }
            }
        });
    }

    /**
     * Loads "help_content_html" and wraps it in FaqContent. Success and error go to two separate
     * callbacks, either of which may be null.
     */
    public void fetchHelpContent(Context context, final HelpCallback callback, final EntityCallback errorCallback) {
        fetchConfigObject(context, ConfigManager.getInstance().getConfig().getAppId(), "help_content_html", new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                if(callback != null) {
                    callback.onSuccess(new FaqContent(json));
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int errorCode) {
                if(errorCallback != null) {
                    errorCallback.onError(errorCode);
                }
            }
        });
    }

    /**
     * Loads "terms_and_conds" as plain text; errors arrive through a CodeCallback and are
     * forwarded to errorCallback.
     */
    public void fetchTermsAndConditions(Context context, final TaskStringCallback callback, final TaskCallback errorCallback) {
        fetchConfigText(context, ConfigManager.getInstance().getConfig().getAppId(), "terms_and_conds", new SocialApi.StringCallback() {
            @Override
            public void onResult(String result) {
                if(callback != null) {
                    callback.onResult(result);
                }
            }
        }, new SocialApi.CodeCallback() {
            @Override
            public void onIntResult(int errorCode) {
               if(errorCallback != null) {
                   errorCallback.onError(errorCode);
               }
            }
        });
    }

    /**
     * Loads the billing matrix for the Android platform code and stores it as the global
     * StoreProducts. Server rejection goes to callback.onError, parse and transport failures go to
     * errorCallback.
     */
    public void fetchAppConfig(final Context context, final ActionListener2 callback, final ConfigErrorCallback errorCallback) {
        getBillingMatrix(context, ConfigManager.getInstance().getConfig().getAppId(), String.valueOf(AppTypes.Platform.ANDROID.getCode()), new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if(json.getBoolean("isSuccess")) {
                        // StoreProducts is replaced only on success; on failure the previously
                        // stored products stay in GlobalData.
                        GlobalData.getGlobal().setProfile(new StoreProducts(json.getJSONObject("value")));
                        if(callback != null) {
                            callback.onSuccess();
                        }
                    }else {
                        // The error description is logged from "errorCode", while the callback
                        // below receives "errorId"; both keys must be present or the JSON catch
                        // block runs instead.
                        if(AppPreferences.getInstance().isDebug(context)) {
                            Error error = new Error(json.getInt("errorCode"));
                            Log.d(getClass().getName(), error.getLocalizedName(context));
                        }
                        if(callback != null) {
                            callback.onError(json.getInt("errorId"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int errorCode) {
                if(errorCallback != null) {
                    errorCallback.onError(errorCode);
                }
            }
        });
    }

    /**
     * Saves one key/value setting on the server, and on success mirrors it into the global chat
     * board.
     */
    public void renameGroup(Context context, final String chatId, final String name, final ResumeCallback callback) {
        editGroup(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getInstance().getMySelf().getUserId(), chatId, name, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if(json.getBoolean("isSuccess")) {
                        // The local copy is updated only after the server reports success, so a
                        // failed call leaves local and server values as they were.
                        GlobalData.getGlobal().getChatBoard().setKey(chatId).setValue(name);
                        if(callback != null) {
                            callback.onComplete();
                        }
                    }
                    else {
                        if(callback != null) {
                            callback.onError(json.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int errorCode) {
               if(callback != null) {
                   callback.onError(errorCode);
               }
            }
        });
    }

    /**
     * Removes the given user ids from the group as the current user. Every outcome, including
     * parse and transport errors, goes to the single callback.
     */
    public void removeFromList(Context context, String groupId, ArrayList<String> userIds, final ListRemoveCallback callback) {
        removeGroupMembers(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getInstance().getMySelf().getUserId(), groupId, userIds, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if(json.getBoolean("isSuccess")) {
                        if(callback != null) {
                            callback.onComplete();
                        }
                    }else {
                        if(callback != null) {
                            callback.onError(json.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int errorCode) {
                if(callback != null) {
                    callback.onError(errorCode);
                }
            }
        });
    }
    /**
     * Adds the given user ids to the group, with the same single-callback error handling as
     * removeFromList.
     */
    public void updateList(Context context, String groupId, ArrayList<String> userIds, final ListUpdateCallback callback) {
        addGroupMembers(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getInstance().getMySelf().getUserId(), groupId, userIds, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if(json.getBoolean("isSuccess")) {
                        if(callback != null) {
                            callback.onComplete();
                        }
                    }else {
                        if(callback != null) {
                            callback.onError(json.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int errorCode) {
                if(callback != null) {
                    callback.onError(errorCode);
                }
            }
        });
    }


    /**
     * Reports the first run with the registration id, app version, language and AppsFlyer id. On
     * success the response is saved as the current user before doneCallback runs.
     */
    public void register(final Context context, final OptionDoneCallback doneCallback, final OptionCallback errorCallback) {
        reportFirstRun(context, ConfigManager.getInstance().getConfig().getAppId(),
                String.valueOf(AppTypes.Platform.ANDROID.getCode()),
                AppPreferences.getInstance().getRegistrationId(context),
                Integer.valueOf(context.getString(R.string.app_version)),
                LocaleUnits.getLanguage(context),
                AppPreferences.getInstance().getAppsFlyerId(context), new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if(json.getBoolean("isSuccess")) {
                        // saveMySelf runs before onComplete so the caller can read the stored user
                        // in its completion handler.
                        saveMySelf(context, json);
                        if(doneCallback != null) {
                            doneCallback.onComplete();
                        }
                    }else {
                        if(doneCallback != null) {
                            doneCallback.onError(json.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure is reported to errorCallback, not doneCallback, so callers
                    // must supply both to see every outcome.
                    if(errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int errorCode) {
               if(errorCallback != null) {
                   errorCallback.onError(errorCode);
               }
            }
        });
    }

    /**
     * Sends a location ping with no caller callback. Success is logged in debug builds and tracked
     * as an event; errors and failures are otherwise silent.
     */
    public void pingLocation(final Context context, String userId, String appId, GPS gps, boolean goOffline) {
        // A stored static location takes precedence over the given one
        GPS staticGps = AppPreferences.getInstance().getStaticGps(context);
        // A non-null static GPS always replaces the given gps, even when the given one is
        // non-null.
        if(staticGps != null) {
            gps = staticGps;
        }
        ping(context, userId, appId, gps, goOffline, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if(json.getBoolean("isSuccess")) {
                        if(AppPreferences.getInstance().isDebug(context)) {
                            Log.d(getClass().getName(), "Successfully pinged location");
                        }
                        // The tracking event is sent only on a successful ping, never on rejection
                        // or parse failure.
                        AppUtils.trackEvent(context, "Ping (Online)", "ping", null);
                    }
                    else {
                        if(AppPreferences.getInstance().isDebug(context)) {
                            Error error = new Error(json.getInt("errorCode"));
                            Log.d(getClass().getName(), error.getLocalizedName(context));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(AppPreferences.getInstance().isDebug(context)) {
                        Log.d(getClass().getName(), "Error parsing ping response");
                    }
                }
            }
        }, new ErrorCallback() {
            // Transport errors are ignored on purpose here; a ping has no caller to notify.
            @Override
            public void onError(int errorCode) {

            }
        });
    }

    /**
     * Fetches the current user. When no MySelf is cached yet, the token is passed in place of the
     * user id.
     */
    public void fetchMySelf(final Context context, String token, final MySelfCallback callback, final CountIntCallback errorCallback) {
        // The null check keeps the first fetch, before any MySelf exists, from throwing.
        getUser(context, ConfigManager.getInstance().getConfig().getAppId(), token, GlobalData.getGlobal().getMySelf() != null ? GlobalData.getGlobal().getMySelf().getUserId() : token, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if(json.getBoolean("isSuccess")) {
                        if (callback != null) {
                            // The callback receives a new MySelf built from "value"; this method
                            // does not store it in GlobalData.
                            callback.onResult(new MySelf(json.getJSONObject("value")));
                        }
                    }
                    else {
                        if(AppPreferences.getInstance().isDebug(context)) {
                            Error error = new Error(json.getInt("errorCode"));
                            Log.d(getClass().getName(), error.getLocalizedName(context));
                        }
                        if (callback != null) {
                            callback.onError(json.getInt("errorId"));
                        }
                    }
                } catch (JSONException e) {
                    // The stack trace is printed only in debug builds here, unlike the other
                    // methods in this class.
                    if(AppPreferences.getInstance().isDebug(context)) {
                        e.printStackTrace();
                    }
                    if(errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int errorCode) {
                if (errorCallback != null) {
                    errorCallback.onError(errorCode);
                }
            }
        });
    }

    /**
     * Loads the "dekadom_priveleges" config and passes the parsed items to the callback. The key
     * is sent exactly as written.
     */
    public void fetchPrivileges(final Context context, final ListDataCallback callback, final ChangeIntCallback errorCallback) {
        fetchConfigObject(context, ConfigManager.getInstance().getConfig().getAppId(), "dekadom_priveleges", new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                if(callback != null) {
                    // parseItems is called only when a callback exists, so nothing is parsed
                    // without a listener.
                    callback.onResult(parseItems(context, json));
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int errorCode) {
                if(errorCallback != null) {
                    errorCallback.onError(errorCode);
                }
            }
        });
    }

    /**
     * Records a subscription purchase with the server and, on success, replaces the cached MySelf
     * with the user object from the response. The purchase int is also sent to Google Analytics as
     * the transaction id.
     */
    public void reportSubscriptionPurchase(final Context context, final int purchase, String orderId, String signature, String token, final double price, final String productId, final boolean shouldTrack, final CursorDoneCallback doneCallback, final CursorCallback errorCallback) {
        buySubscription(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getInstance().getMySelf().getUserId(), String.valueOf(AppTypes.Platform.ANDROID.getCode()), purchase, orderId, signature, token, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if(json.getBoolean("isSuccess")) {
                        // Clears the saved subscription process before anything else, so a later
                        // failure in the tracking calls below cannot leave a completed purchase
                        // marked as pending.
                        AppPreferences.getInstance().saveSubscriptionProcess(context, false, null, null);
                        // Replaces the global MySelf with the server copy, so readers of
                        // GlobalData see the updated user before doneCallback runs.
                        GlobalData.getGlobal().setMySelf(new MySelf(json.getJSONObject("value")));
                        // All three analytics reports are sent only when shouldTrack is true; the
                        // server-side purchase is recorded either way.
                        if(shouldTrack) {
                            Tracker tracker = GoogleAnalytics.getInstance(context).newTracker(ConfigManager.getInstance().getConfig().getGoogleAnalyticsKey());
                            // Quantity is fixed at 1 and the currency at USD, so price must
                            // already be the USD amount of one unit.
                            HitBuilders.ItemBuilder itemBuilder = new HitBuilders.ItemBuilder().setTransactionId(String.valueOf(purchase)).setName("Purchase").setSku(productId).setCategory("subs").setPrice(price).setQuantity(1).setCurrencyCode("USD");
                            tracker.send(itemBuilder.build());
                            // Dispatches queued hits now rather than waiting for the next
                            // scheduled send.
                            GoogleAnalytics.getInstance(context).dispatchLocalHits();
                            // The Facebook SDK is initialized lazily here so newLogger below has
                            // an initialized SDK even when the app never set it up earlier.
                            if(!FacebookSdk.isInitialized()) {
                                FacebookSdk.sdkInitialize(context);
                            }
                            AppEventsLogger logger = AppEventsLogger.newLogger(context);
                            Bundle params = new Bundle();
                            params.putString("fb_currency", "USD");
                            params.putString("fb_content_type", "subs");
                            params.putString("fb_content_id", productId);
                            logger.logEvent("Purchase", price, params);

                            AppsFlyerLib.setCurrencyCode("USD");
                            // AppsFlyer receives the price as a string from
                            // AppUtils.doubleToString, while Facebook and Analytics receive the
                            // raw double.
                            AppsFlyerLib.sendTrackingWithEvent(context, "Purchase", AppUtils.doubleToString(price));
                        }
                        if(doneCallback != null) {
                            doneCallback.onComplete();
                        }
                    }
                    else {
                        if(AppPreferences.getInstance().isDebug(context)) {
                            Error error = new Error(json.getInt("errorCode"));
                            Log.d(getClass().getName(), error.getLocalizedName(context));
                        }
                        // Server-side rejections go to doneCallback.onError, not errorCallback;
                        // errorCallback only gets transport errors and JSON parse failures.
                        if(doneCallback != null) {
                            doneCallback.onError(json.getInt("errorId"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int errorCode) {
                if(errorCallback != null) {
                    errorCallback.onError(errorCode);
                }
            }
        });
    }

    /**
     * Same flow as reportSubscriptionPurchase but goes through buyCredit and clears the buy-credit
     * process instead. Tracking still reports category "subs".
     */
    public void reportInAppPurchase(final Context context, final int purchase, String orderId, String signature, String token , final double price, final String productId, final boolean shouldTrack, final CompletionListener completionListener , final CodeListener errorListener) {
        buyCredit(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getInstance().getMySelf().getUserId(), String.valueOf(AppTypes.Platform.ANDROID.getCode()), purchase, orderId, signature, token, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if(json.getBoolean("isSuccess")) {
                        // Clears the saved buy-credit process first, as in the subscription flow,
                        // before the user is replaced and tracking runs.
                        AppPreferences.getInstance().saveBuyCreditProcess(context, false, null, null);
                        GlobalData.getGlobal().setMySelf(new MySelf(json.getJSONObject("value")));
                        if(shouldTrack) {
                            Tracker tracker = GoogleAnalytics.getInstance(context).newTracker(ConfigManager.getInstance().getConfig().getGoogleAnalyticsKey());
                            HitBuilders.ItemBuilder itemBuilder = new HitBuilders.ItemBuilder().setTransactionId(String.valueOf(purchase)).setName("Purchase").setSku(productId).setCategory("subs").setPrice(price).setQuantity(1).setCurrencyCode("USD");
                            tracker.send(itemBuilder.build());
                            GoogleAnalytics.getInstance(context).dispatchLocalHits();
                            if(!FacebookSdk.isInitialized()) {
                                FacebookSdk.sdkInitialize(context);
                            }
                            AppEventsLogger logger = AppEventsLogger.newLogger(context);
                            Bundle params = new Bundle();
                            params.putString("fb_currency", "USD");
                            params.putString("fb_content_type", "subs");
                            params.putString("fb_content_id", productId);
                            logger.logEvent("Purchase", price, params);

                            AppsFlyerLib.setCurrencyCode("USD");
                            AppsFlyerLib.sendTrackingWithEvent(context, "Purchase", AppUtils.doubleToString(price));
                        }
                        if(completionListener != null) {
                            completionListener.onSuccess();
                        }
                    }
                    else {
                        if(AppPreferences.getInstance().isDebug(context)) {
                            Error error = new Error(json.getInt("errorCode"));
                            Log.d(getClass().getName(), error.getLocalizedName(context));
                        }
                        // Server rejections reach completionListener.onError with the "errorId"
                        // field; parse and transport errors reach errorListener.
                        if(completionListener != null) {
                            completionListener.onError(json.getInt("errorId"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(errorListener != null) {
                        errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int errorCode) {
                if(errorListener != null) {
                    errorListener.onError(errorCode);
                }
            }
        });
    }

    /**
     * The callback interfaces below are grouped by shape. Each with onError receives either a
     * server error field, a transport error code, or JSON_PARSE_ERROR, as routed by the method
     * that uses it.
     */
    public static interface HelpCallback {
        public void onSuccess(FaqContent content);
    }
    public static interface MySelfCallback {
        public void onResult(WPRFetisher fetisher);
        public void onError(int errorCode);
    }
    public static interface OptionCallback {
        public void onError(int errorCode);
    }
    public static interface OptionDoneCallback {
        public void onComplete();
        public void onError(int errorCode);
    }
    public static interface TaskStringCallback {
        public void onResult(String text);
    }
    public static interface TaskCallback {
        public void onError(int errorCode);
    }
    public static interface ChangeIntCallback {
        public void onError(int errorCode);
    }

    public static interface JsonObjectCallback {
        public void onResult(JSONObject json);
        public void onError(int errorCode);
    }
    public static interface EliteTypesCallback {
        public void onComplete();
        public void onError(int errorCode);
    }
    public static interface CancelCallback {
        public void onComplete();
        public void onError(int errorCode);
    }
    public static interface EntityCallback {
        public void onError(int errorCode);
    }
    public static interface ListUpdateCallback {
        public void onComplete();
        public void onError(int errorCode);
    }
    public static interface ListRemoveCallback {
        public void onComplete();
        public void onError(int errorCode);
    }
    public static interface ResumeCallback {
        public void onComplete();
        public void onError(int errorCode);
    }
    public static interface CountIntCallback {
        public void onError(int errorCode);
    }
    public static interface ListDataCallback {
        public void onResult(ArrayList<LocalizedLabels> results);
    }

// Wraps server requests and hands their results to the caller's callbacks.


    /**
     * Blocks the target user, then drops every chat board entry with that user from the local
     * database and the in-memory board.
     */
    public void blockProfile(final Context ctx, String targetId, final BlockUserCallback listener, final CodeListener errorListener) {
        // The app id and the current user's id are read at call time, so the current user must
        // already be set or this line throws before any request is made.
        blockUser(ctx, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getInstance().getMySelf().getUserId(), targetId,
                new SocialApi.ResponseCallback() {
                    @Override
                    public void onJson(JSONObject result) {
                        try {
                            // A missing "isSuccess" key throws JSONException, so the result goes
                            // to errorListener as JSON_PARSE_ERROR instead of to listener.
                            if (result.getBoolean("isSuccess")) {
                                ChatBoard board = GlobalData.getInstance().getChatBoard();
                                // Items without a profile or a profile user id are skipped and
                                // never match the target.
                                for (ChatBoardItem item : board.getItems())
                                    if (item.getUserProfile() != null && item.getUserProfile().getUserId() != null && item.getUserProfile().getUserId().equals(targetId)) {
                                        // The stored row is deleted before the item leaves the
                                        // in-memory list, so the database and the board agree once
                                        // the loop is done.
                                        board.findItem(item.getChatId()).delete(AppDatabaseHelper.getInstance(ctx).getWritableDatabase());
                                        board.getItems().remove(item);
                                    }
                                // The listener is told only after the local cleanup, so it sees a
                                // board with no entries for the target.
                                if (listener != null)
                                    listener.onSuccess();
                            } else {
                                // The error description is built and logged only in debug mode, so
                                // reading "errorCode" can only fail here when debug is on.
                                if (AppPreferences.getInstance().isDebug(ctx)) {
                                    Error error = new Error(result.getInt("errorCode"));
                                    Log.d(getClass().getName(), error.getLocalizedName(ctx));
                                }
                                // A refusal from the server goes to listener with the "errorId"
                                // value, while transport and parse failures go to errorListener.
                                if (listener != null)
                                    listener.onError(result.getInt("errorId"));
                            }

                        } catch (JSONException e) {
                            // Parse failures are reported to errorListener with the library's
                            // JSON_PARSE_ERROR code, not with a server value.
                            e.printStackTrace();
                            if (errorListener != null)
                                errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new ErrorCallback() {
                    // Transport failures pass the code from SocialApi through to errorListener
                    // unchanged.
                    @Override
                    public void onError(int error) {
                        if (errorListener != null)
                            errorListener.onError(error);
                    }
                });
    }


    /**
     * Sends the account request for the given user id on behalf of the current user. A refusal
     * goes to listener and a transport or parse failure goes to errorListener.
     */
    public void deleteMyAccount(final Context ctx, String reason, final RequestCallback listener, final RequestErrorCallback errorListener) {
        deleteAccount(ctx, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getInstance().getMySelf().getUserId(), reason
                , new SocialApi.ResponseCallback() {
                    @Override
                    public void onJson(JSONObject result) {
                        try {
                            // If "isSuccess" is true, listener only learns that the call ended and
                            // gets no data.
                            if (result.getBoolean("isSuccess")) {
                                if (listener != null)
                                    listener.onComplete();
                            } else {
                                if (AppPreferences.getInstance().isDebug(ctx)) {
                                    Error error = new Error(result.getInt("errorCode"));
                                    Log.d(getClass().getName(), error.getLocalizedName(ctx));
                                }
                                // In debug mode a missing "errorCode" key throws before this line,
                                // so the call lands in errorListener as a parse error instead.
                                if (listener != null)
                                    listener.onError(result.getInt("errorId"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (errorListener != null)
                                errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int error) {
                        if (errorListener != null)
                            errorListener.onError(error);
                    }
                });
    }


    /**
     * Sends the message to its receiver; userId is not sent, the message's own receiver id is. The
     * message must not be null, because it is read before the request goes out.
     */
    public void sendChatMessage(final Context ctx, String userId, ChatMessage message, final MessageCallback listener, final MessageErrorCallback errorListener) {
        super.sendChatMessage(ctx, ConfigManager.getInstance().getConfig().getAppId(), message, new SocialApi.ResponseCallback() {
                    @Override
                    public void onJson(JSONObject result) {
                        try {
                            if (result.getBoolean("isSuccess")) {
                                if (listener != null)
                                    listener.onComplete();
                            } else {
                                if (AppPreferences.getInstance().isDebug(ctx)) {
                                    Error error = new Error(result.getInt("errorCode"));
                                    Log.d(getClass().getName(), error.getLocalizedName(ctx));
                                }
                                // Unlike most calls in this class, a refusal here reports the
                                // "errorCode" value, not "errorId". Callers must read it as such.
                                if (listener != null)
                                    listener.onError(result.getInt("errorCode"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (errorListener != null)
                                errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int error) {
                        if (errorListener != null)
                            errorListener.onError(error);
                    }
                });
    }


    /**
     * Sends the enabled flag for the current user. Only a true "isSuccess" reaches
     * listener.onComplete.
     */
    public void setVideoChatEnabled(final Context ctx, boolean isEnabled, final CommitDoneCallback listener, final CommitCallback errorListener) {
        setVideoChat(ctx, GlobalData.getInstance().getMySelf().getUserId(), ConfigManager.getInstance().getConfig().getAppId(), isEnabled
                , new SocialApi.ResponseCallback() {
                    @Override
                    public void onJson(JSONObject result) {
                        try {
                            if (result.getBoolean("isSuccess")) {
                                if (listener != null)
                                    listener.onComplete();
                            } else {
                                if (AppPreferences.getInstance().isDebug(ctx)) {
                                    Error error = new Error(result.getInt("errorCode"));
                                    Log.d(getClass().getName(), error.getLocalizedName(ctx));
                                }
                                // A refusal reports "errorId". A response without it throws and is
                                // turned into JSON_PARSE_ERROR for errorListener.
                                if (listener != null)
                                    listener.onError(result.getInt("errorId"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (errorListener != null)
                                errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int error) {
                        if (errorListener != null)
                            errorListener.onError(error);
                    }
                });
    }


    /**
     * Asks the server whether targetId exists and hands the answer to listener.onResult.
     */
    public void isEmailRegistered(final Context ctx, String email, final DetailsCallback listener, final DetailsErrorCallback errorListener) {
        checkEmailExists(ctx, email, ConfigManager.getInstance().getConfig().getAppId(),
                new SocialApi.ResponseCallback() {
                    @Override
                    public void onJson(JSONObject result) {
                        try {
                            // readIsExists reads the answer from the same response, so the boolean
                            // is only delivered on success.
                            if (result.getBoolean("isSuccess")) {
                                if (listener != null)
                                    listener.onResult(readIsExists(result));
                            } else {
                                if (AppPreferences.getInstance().isDebug(ctx)) {
                                    Error error = new Error(result.getInt("errorCode"));
                                    Log.d(getClass().getName(), error.getLocalizedName(ctx));
                                }
                                if (listener != null)
                                    listener.onError(result.getInt("errorId"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (errorListener != null)
                                errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int error) {
                        if (errorListener != null)
                            errorListener.onError(error);
                    }
                });
    }

    /**
     * Hands the whole success response to listener. The caller parses it and owns that object from
     * then on.
     */
    public void loadChatImages(final Context ctx, final JsonCallback listener, final JsonErrorCallback errorListener) {
        getChatImages(ctx, GlobalData.getGlobal().getMySelf().getUserId(), ConfigManager.getInstance().getConfig().getAppId(),
                new SocialApi.ResponseCallback() {
                    @Override
                    public void onJson(JSONObject result) {
                        try {
                            if (result.getBoolean("isSuccess")) {
                                if (listener != null)
                                    listener.onResponse(result);
                            } else {
                                if (AppPreferences.getInstance().isDebug(ctx)) {
                                    Error error = new Error(result.getInt("errorCode"));
                                    Log.d(getClass().getName(), error.getLocalizedName(ctx));
                                }
                                if (listener != null)
                                    listener.onError(result.getInt("errorId"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (errorListener != null)
                                errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int error) {
                        if (errorListener != null)
                            errorListener.onError(error);
                    }
                });
    }

    /**
     * Sends the enabled flag for targetId on behalf of the current user.
     */
    public void setVoiceVideoBlocked(final Context ctx, String chatId, boolean blocked, final QueueDoneCallback listener, final QueueCallback errorListener) {
        setBlockVoiceVideoStatus(ctx, GlobalData.getGlobal().getMySelf().getUserId(), ConfigManager.getInstance().getConfig().getAppId(), chatId, blocked
                , new SocialApi.ResponseCallback() {
                    @Override
                    public void onJson(JSONObject result) {
                        try {
                            if (result.getBoolean("isSuccess")) {
                                if (listener != null)
                                    listener.onComplete();
                            } else {
                                if (AppPreferences.getInstance().isDebug(ctx)) {
                                    Error error = new Error(result.getInt("errorCode"));
                                    Log.d(getClass().getName(), error.getLocalizedName(ctx));
                                }
                                if (listener != null)
                                    listener.onError(result.getInt("errorId"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (errorListener != null)
                                errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int error) {
                        if (errorListener != null)
                            errorListener.onError(error);
                    }
                });
    }


    /**
     * This is the only call here that works without a current user. It sends a null user id in
     * that case and does not throw.
     */
    public void sendContactMessage(Context ctx, int viewType, String data, final String message, final String package_name, final AppTypes.MenuItem menuItem, final CreateCallback listener, final CreateErrorCallback errorListener) {
        // getMySelf is read twice, once for the null check and once for the id.
        contactUs(ctx, GlobalData.getGlobal().getMySelf() != null ? GlobalData.getGlobal().getMySelf().getUserId() : null, ConfigManager.getInstance().getConfig().getAppId(), viewType, data, message, package_name, menuItem, new SocialApi.ResponseCallback() {
            @Override
            public void onJson(JSONObject result) {
                try {
                    if (result.getBoolean("isSuccess")) {
                        if (listener != null)
                            listener.onComplete();
                    } else {
                        if (AppPreferences.getInstance().isDebug(ctx)) {
                            Error error = new Error(result.getInt("errorCode"));
                            Log.d(getClass().getName(), error.getLocalizedName(ctx));
                        }
                        if (listener != null)
                            listener.onError(result.getInt("errorId"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (errorListener != null)
                        errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int error) {
                if (errorListener != null)
                    errorListener.onError(error);
            }
        });
    }

    /**
     * Attaches the message to user_id for the current user.
     */
    public void saveNote(Context ctx, String targetUserId, String message, final ResultListener listener, final ErrorCodeListener errorListener) {
        addNote(ctx, GlobalData.getGlobal().getMySelf().getUserId(), ConfigManager.getInstance().getConfig().getAppId(), targetUserId, message, new SocialApi.ResponseCallback() {
            @Override
            public void onJson(JSONObject result) {
                try {
                    if (result.getBoolean("isSuccess")) {
                        if (listener != null)
                            listener.onSuccess();
                    } else {
                        if (AppPreferences.getInstance().isDebug(ctx)) {
                            Error error = new Error(result.getInt("errorCode"));
                            Log.d(getClass().getName(), error.getLocalizedName(ctx));
                        }
                        // As in sendChatMessage, a refusal reports "errorCode" instead of
                        // "errorId".
                        if (listener != null)
                            listener.onError(result.getInt("errorCode"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (errorListener != null)
                        errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int error) {
                if (errorListener != null)
                    errorListener.onError(error);
            }
        });
    }


    /**
     * Sends the whole list of ids in one request. Success or failure covers the batch as a whole,
     * not each id.
     */
    public void deleteItems(Context context, ArrayList<String> list, final AlertDoneCallback listener, final AlertCallback errorListener) {
        deleteFromGallery(context, GlobalData.getGlobal().getMySelf().getUserId(), ConfigManager.getInstance().getConfig().getAppId(), list, new SocialApi.ResponseCallback() {
            @Override
            public void onJson(JSONObject result) {
                try {
                    if (result.getBoolean("isSuccess")) {
                        if (listener != null)
                            listener.onComplete();
                    } else {
                        if (AppPreferences.getInstance().isDebug(context)) {
                            Error error = new Error(result.getInt("errorCode"));
                            Log.d(getClass().getName(), error.getLocalizedName(context));
                        }
                        if (listener != null)
                            listener.onError(result.getInt("errorId"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (errorListener != null)
                        errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int error) {
                if (errorListener != null)
                    errorListener.onError(error);
            }
        });
    }

    /**
     * Fetches the current user's stored texts and saves them before telling the listener.
     */
    public void loadNotes(final Context ctx, final NotifyDoneCallback listener, final NotifyCallback errorListener) {
        getNotes(ctx, GlobalData.getGlobal().getMySelf().getUserId(), ConfigManager.getInstance().getConfig().getAppId(), new SocialApi.ResponseCallback() {
            @Override
            public void onJson(JSONObject result) {
                try {
                    if (result.getBoolean("isSuccess")) {
                        // storeUserTexts runs before onComplete, so the listener sees the new
                        // data. If it throws JSONException, nothing is reported as success.
                        storeUserTexts(result);
                        if (listener != null)
                            listener.onComplete();
                    } else {
                        if (AppPreferences.getInstance().isDebug(ctx)) {
                            Error error = new Error(result.getInt("errorCode"));
                            Log.d(getClass().getName(), error.getLocalizedName(ctx));
                        }
                        if (listener != null)
                            listener.onError(result.getInt("errorId"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (errorListener != null)
                        errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int error) {
                if (errorListener != null)
                    errorListener.onError(error);
            }
        });
    }

    /**
     * Does not use the current user's id, so it can run before anyone is signed in. The request
     * carries the caller's own fields as given.
     */
    public void reportMember(final Context ctx, String targetId, final String email, final String userData, final String message, final String deviceId, int i, final String type, final ReportUserCallback listener, final ReportErrorCallback errorListener) {
        addReport(ctx, ConfigManager.getInstance().getConfig().getAppId(), targetId, email, userData, message, deviceId, i, type, new SocialApi.ResponseCallback() {
            @Override
            public void onJson(JSONObject result) {
                try {
                    if (result.getBoolean("isSuccess")) {
                        if (listener != null)
                            listener.onSuccess();
                    } else {
                        if (AppPreferences.getInstance().isDebug(ctx)) {
                            Error error = new Error(result.getInt("errorCode"));
                            Log.d(getClass().getName(), error.getLocalizedName(ctx));
                        }
                        if (listener != null)
                            listener.onError(result.getInt("errorId"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (errorListener != null)
                        errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int error) {
                if (errorListener != null)
                    errorListener.onError(error);
            }
        });
    }

    /**
     * Sends only targetId and the app id. No current user is needed.
     */
    public void requestPasswordRecovery(final Context ctx, String email, final ResultCallback listener, final IdErrorCallback errorListener) {
        passwordRecovery(ctx, email, ConfigManager.getInstance().getConfig().getAppId(), new SocialApi.ResponseCallback() {
            @Override
            public void onJson(JSONObject result) {
                try {
                    if (result.getBoolean("isSuccess")) {
                        if (listener != null)
                            listener.onComplete();
                    } else {
                        if (AppPreferences.getInstance().isDebug(ctx)) {
                            Error error = new Error(result.getInt("errorCode"));
                            Log.d(getClass().getName(), error.getLocalizedName(ctx));
                        }
                        if (listener != null)
                            listener.onError(result.getInt("errorId"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (errorListener != null)
                        errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int error) {
                if (errorListener != null)
                    errorListener.onError(error);
            }
        });
    }

    /**
     * Uses one callback for everything, so refusals, transport failures and parse failures all
     * reach callback.onError.
     */
    public void syncChatMessages(final Context ctx, String targetId, final ChatSyncCallback callback) {
        // A conversation missing from the cache is allowed. The request date then falls back to
        // the current time.
        ChatConversation conversation = ChatCache.getInstance().getChats().get(targetId);
        // The range starts at the first cached message's date, or at now when there is none.
        String formattedDate = conversation != null && !conversation.getMessages().isEmpty() && conversation.getMessages().get(0).getCreatedDate() != null ? AppUtils.formatCalendar(conversation.getMessages().get(0).getCreatedDate()) : AppUtils.formatCalendar(Calendar.getInstance());
        // The formatted date is fixed when the call is made. Messages cached after this point do
        // not change the range of this request.
        getDiffChatsByRange(ctx, GlobalData.getGlobal().getMySelf().getUserId(), ConfigManager.getInstance().getConfig().getAppId(), targetId, formattedDate, new SocialApi.ResponseCallback() {
            @Override
            public void onJson(JSONObject result) {
                try {
                    if (result.getBoolean("isSuccess")) {
                        // Received chats are merged before onSuccess, so the callback sees the
                        // updated cache. The false flag is passed as it stands.
                        handleChats(ctx, result, false);
                        if (callback != null)
                            callback.onSuccess();
                    } else {
                        if (AppPreferences.getInstance().isDebug(ctx)) {
                            Error error = new Error(result.getInt("errorCode"));
                            Log.d(getClass().getName(), error.getLocalizedName(ctx));
                        }
                        if (callback != null)
                            callback.onError(result.getInt("errorId"));
                    }
                } catch (JSONException e) {
                    // Here the stack trace is printed only in debug mode, unlike the other calls
                    // in this class.
                    if (AppPreferences.getInstance().isDebug(ctx))
                        e.printStackTrace();
                    if (callback != null)
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int error) {
                if (callback != null)
                    callback.onError(error);
            }
        });

    }

    /**
     * Success hands over the raw response. onError receives the server's "errorId" on refusal.
     */
    public interface JsonCallback {
        void onResponse(JSONObject obj);

        void onError(int error);
    }

    /**
     * Receives only transport codes or JSON_PARSE_ERROR, never a server refusal.
     */
    public interface AlertCallback {

        void onError(int error);

    }

    /**
     * Receives only transport codes or JSON_PARSE_ERROR for loadChatImages.
     */
    public interface JsonErrorCallback {

        void onError(int error);

    }

    /**
     * onError here carries the "errorId" of a refused getNotes call.
     */
    public interface NotifyDoneCallback {

        void onComplete();

        void onError(int error);

    }

    public interface ResultCallback {
        void onComplete();

        void onError(int error);
    }

    public interface AlertDoneCallback {

        void onComplete();

        void onError(int error);

    }

    public interface IdErrorCallback {
        void onError(int error);
    }

    public interface NotifyCallback {
        void onError(int error);
    }

    /**
     * onError here carries "errorCode", not "errorId".
     */
    public interface MessageCallback {

        void onComplete();

        void onError(int error);

    }

    public interface CreateCallback {

        void onComplete();

        void onError(int error);

    }

    public interface QueueCallback {
        void onError(int error);
    }

    /**
     * onResult is called only when the server reports success. A refusal goes to onError instead.
     */
    public interface DetailsCallback {
        void onResult(boolean exists);

        void onError(int error);
    }

    public interface DetailsErrorCallback {
        void onError(int error);
    }

    public interface RequestErrorCallback {
        void onError(int error);
    }

    public interface QueueDoneCallback {

        void onComplete();

        void onError(int error);

    }

    public interface RequestCallback {
        void onComplete();

        void onError(int error);
    }

    public interface CommitCallback {

        void onError(int error);

    }

    public interface ReportErrorCallback {
        void onError(int error);
    }

    public interface MessageErrorCallback {
        void onError(int error);
    }

    public interface CommitDoneCallback {

        void onComplete();

        void onError(int error);

    }

// Covers chat sync, event and profile requests, and chat file caching.

    public interface ActionListener {

        void onComplete();
        void onError(int errorId);

    }

    public interface ActionErrorListener {

        void onError(int errorId);

    }

    public interface ProfileListener {

        void onComplete();
        void onError(int errorId);

    }

    public interface ProfileErrorListener {

        void onError(int errorId);

    }

    public interface BooleanListener {

        void onComplete();
        void onError(int errorId);

    }

    public interface BooleanErrorListener {

        void onError(int errorId);

    }

    public interface FetchDoneCallback {

        void onComplete();
        void onError(int errorId);

    }

    public interface FetchCallback {

        void onError(int errorId);

    }

    public interface EventListCallback {

        void onEventsLoaded(ArrayList<Event> events);
        void onError(int errorId);

    }

    public interface BatchCallback {

        void onError(int errorId);

    }

    public interface BindDoneCallback {

        void onComplete();
        void onError(int errorId);

    }

    public interface BindCallback {

        void onError(int errorId);

    }

    public interface ApplyDoneCallback {

        void onComplete();
        void onError(int errorId);

    }

    public interface ApplyCallback {

        void onError(int errorId);

    }

    public interface EventImageListCallback {

        void onImagesLoaded(ArrayList<EventImage> images);
        void onError(int errorId);

    }

    public interface ExecuteErrorListener {

        void onError(int errorId);

    }

    public interface ItemDoneCallback {

        void onComplete();
        void onError(int errorId);

    }

    public interface ItemCallback {

        void onError(int errorId);

    }

    public interface CacheListener {

        void onFailure();
        void onComplete();
        void onProgress(int progress);

    }

    public interface CheckCallback {

        void onSuccess();
        void onError(int errorId);

    }

    /**
     * Runs the chat diff sync on a new background thread, so the caller returns at once and the
     * callbacks fire from whatever thread delivers the network reply. The diff is requested from
     * the stored diff time and last sequence number for the current user; sendBoard is passed
     * through to the request.
     */
    public void syncChat(final Context context, final boolean sendBoard,
                            final ChatSyncCallback callback , final ExecuteErrorListener errorListener) {

        (new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if(AppPreferences.getInstance().isDebug(context)) {
                        Log.i(this.getClass().getName() , "Accuiring lock");
                    }
                    // Blocks this worker thread until the previous sync releases the permit, so
                    // two syncs never interleave their handleChats updates.
                    instanceLock.acquire();
                    if(AppPreferences.getInstance().isDebug(context)) {
                        Log.i(this.getClass().getName(),"Accuired lock");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // wait until the chat cache is loaded
                while(!ChatCache.getInstance().isLoaded()) {
                }

                // Nothing is requested when no current user is set; the caller gets error id 0
                // instead of a server code.
                if(GlobalData.getGlobal().getMySelf() != null) {
                    // The diff time and last sequence are both keyed by user id, so switching
                    // users reads a separate sync position.
                    final String diffTime = AppPreferences.getInstance().getDiffTime(context,GlobalData.getInstance().getMySelf().getUserId());
                    getDiffChats(context,GlobalData.getGlobal().getMySelf().getUserId(),
                            ConfigManager.getInstance().getConfig().getAppId(),
                            diffTime,
                            AppPreferences.getInstance().getLastSeq(context , GlobalData.getInstance().getMySelf().getUserId()),
                            sendBoard,
                            new SocialApi.JsonCallback() {

                        @Override
                        public void onJson(JSONObject object) {
                            try {
                                if (object.getBoolean("isSuccess")) {

                                    if(AppPreferences.getInstance().isDebug(context)) {
                                        Log.i(this.getClass().getName(), "success, releasing lock");
                                    }

                                    // Chats are merged before the permit is released, so the next
                                    // queued sync sees this sync's results.
                                    handleChats(context, object, true);
                                    // Marks the chat cache busy after the merge and before the
                                    // next sync may start.
                                    ChatCache.getInstance().setBusy(true);
                                    // Released before the success callback, so a callback that
                                    // starts another sync will not wait on this one.
                                    instanceLock.release();

                                    if(AppPreferences.getInstance().isDebug(context)) {
                                        Log.i(this.getClass().getName(), "success, released lock");
                                    }

                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                } else {
                                    if(AppPreferences.getInstance().isDebug(context)) {
                                        Log.i(this.getClass().getName(), "failed, releasing lock");
                                    }

                                    if (AppPreferences.getInstance().isDebug(context)) {
                                        // Only the debug log reads "errorCode"; the value handed
                                        // to the callback comes from "errorId".
                                        Error error = new Error(object.getInt("errorCode"));
                                        Log.d(this.getClass().getName(), error.getLocalizedName(context));
                                    }
                                    int errorId = object.getInt("errorId");
                                    // On a server-side failure the permit is returned before the
                                    // callback, so a retry from onError can acquire it.
                                    instanceLock.release();

                                    if (callback != null) {
                                        callback.onError(errorId);
                                    }
                                }
                            } catch (JSONException e) {
                                if(AppPreferences.getInstance().isDebug(context)) {
                                    Log.i(this.getClass().getName(), "failed, releasing lock");
                                }
                                // A malformed reply must still free the permit, otherwise every
                                // later sync would block on acquire.
                                instanceLock.release();
                                e.printStackTrace();
                                // Parse failures go to errorListener with JSON_PARSE_ERROR, not to
                                // callback, so callers need both listeners to see every outcome.
                                if (errorListener != null) {
                                    errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                                }
                                if(AppPreferences.getInstance().isDebug(context)) {
                                    Log.i(this.getClass().getName(), "failed, released lock");
                                }
                            }
                        }
                    }, new ErrorCallback() {
                        @Override
                        public void onError(int errorId) {
                            // Transport errors also release the permit before notifying, keeping
                            // one release per acquire.
                            instanceLock.release();
                            if(AppPreferences.getInstance().isDebug(context)) {
                                Log.i(this.getClass().getName(), "failed, relesed lock");
                            }
                            if(errorListener != null) {
                                errorListener.onError(errorId);
                            }
                        }
                    });
                } else {
                    instanceLock.release();
                    if(callback != null) {
                        callback.onError(0);
                    }
                }
            }
        })).start();

    }

    /**
     * Clears the new-message count for one chat on the server and, on success, marks that chat
     * read in the local chat board. Needs a current user; the user id is read without a null
     * check.
     */
    public void markChatRead(final Context context,final String chatId, final ChatBoardItem.ChatType chatType,
                             final CheckCallback callback, final ErrorCallbackX errorCallback) {
        clearNewMessages(context,GlobalData.getInstance().getMySelf().getUserId(),
                ConfigManager.getInstance().getConfig().getAppId(),
                chatId,chatType, new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject object) {
                try {
                    if(object.getBoolean("isSuccess")) {
                        // Local read state changes only after the server confirms, so a failed
                        // request leaves the chat unread on the device.
                        GlobalData.getGlobal().getChatBoard().markAsRead(context ,  chatId);
                        if(callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if(AppPreferences.getInstance().isDebug(context)) {
                            // Only the debug log reads "errorCOde"; the callback receives the
                            // value under "errorId".
                            Error error = new Error(object.getInt("errorCOde"));
                            Log.d(this.getClass().getName(),error.getLocalizedName(context));
                        }
                        if(callback != null) {
                            callback.onError(object.getInt("errorId"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }

            }
        }, new ErrorCallback() {

            @Override
            public void onError(int errorId) {
                if(errorCallback != null) {
                    errorCallback.onError(errorId);
                }
            }
        });
    }

    /**
     * Sends the given int value for one event through the rate request for the current user.
     * Server failures go to doneCallback with "errorCode"; parse and transport failures go to
     * errorCallback.
     */
    public void rateApp(final Context context, final String feedback, final int value,
                               final ItemDoneCallback doneCallback, final ItemCallback errorCallback) {
        rate(context,
                GlobalData.getGlobal().getMySelf().getUserId(),
                ConfigManager.getInstance().getConfig().getAppId(),
                feedback,
                value,
                new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject object) {
                try {
                    if(object.getBoolean("isSuccess")) {
                        if(doneCallback != null) {
                            doneCallback.onComplete();
                        }
                    } else {
                        if(AppPreferences.getInstance().isDebug(context)) {
                            Error error = new Error(object.getInt("errorCode"));
                            Log.d(this.getClass().getName(),error.getLocalizedName(context));
                        }
                        if(doneCallback != null) {
                            doneCallback.onError(object.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {

            @Override
            public void onError(int errorId) {
                if(errorCallback != null) {
                    errorCallback.onError(errorId);
                }
            }
        });
    }

    /**
     * Loads the current user's events and hands the reply to handleEvents before signalling
     * completion, so listeners can read the updated data in onComplete.
     */
    public void loadUserEvents(final Context context,final ProfileListener listener , final ProfileErrorListener errorListener) {
        getUserEvents(context, ConfigManager.getInstance().getConfig().getAppId(),GlobalData.getGlobal().getMySelf().getUserId() , new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject object) {
                try {
                    if(object.getBoolean("isSuccess")) {
                        // handleEvents runs before the listener so the listener never sees stale
                        // event data.
                        handleEvents(context ,  object);
                        if(listener != null) {
                            listener.onComplete();
                        }
                    } else {
                        if(AppPreferences.getInstance().isDebug(context)) {
                            Error error = new Error(object.getInt("errorCode"));
                            Log.d(getClass().getName(),error.getLocalizedName(context));
                        }
                        if(listener != null) {
                            // Server-side failures go to listener with the reply's "errorCode";
                            // parse and transport failures go to errorListener.
                            listener.onError(object.getInt("errorCode"));
                        }
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                    if(errorListener != null) {
                        errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        },
                new ErrorCallback() {
                    @Override
                    public void onError(int errorId) {
                        if(errorListener != null) {
                            errorListener.onError(errorId);
                        }
                    }
                });
    }

    /**
     * Marks a user event as viewed on the server. Only the user event id and service id are sent,
     * no user id.
     */
    public void markUserEventViewed(final Context context, final String userEventId ,
                           final ActionListener listener , final ActionErrorListener errorListener) {
        setUserEventAsViewed(context, ConfigManager.getInstance().getConfig().getAppId(),
                userEventId , new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject object) {
                try {
                    if(object.getBoolean("isSuccess")) {
                        if(listener != null) {
                            listener.onComplete();
                        }
                    } else {
                        if(AppPreferences.getInstance().isDebug(context)) {
                            Error error = new Error(object.getInt("errorCode"));
                            Log.d(this.getClass() .getName(), "" + object.getInt("errorCode"));
                            Log.d(this.getClass().getName(),error.getLocalizedName(context));
                        }
                        if(listener != null) {
                            listener.onError(object.getInt("errorCode"));
                        }
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                    if(errorListener != null) {
                        errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {

            @Override
            public void onError(int errorId) {
                if(errorListener != null) {
                    errorListener.onError(errorId);
                }
            }
        });
    }

    /**
     * Requests the listed events for the current user; the same my flag is passed to both the
     * request and parseEvents, so both must agree on how the reply is shaped.
     */
    public void fetchEvents(final Context context, final boolean my, final ArrayList<String> eventIds,
                            final EventListCallback callback, final BatchCallback errorCallback) {
        getEvents(context, ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getGlobal().getMySelf().getUserId(), my, eventIds, new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject object) {
                try {
                    if(object.getBoolean("isSuccess")) {
                        if(callback != null) {
                            // The parsed list is built only when a callback is present, so a null
                            // callback skips parsing entirely.
                            callback.onEventsLoaded(parseEvents(object , my));
                        }
                    } else {
                        if(AppPreferences.getInstance().isDebug(context)) {
                            Error error = new Error(object.getInt("errorCode"));
                            Log.d(this.getClass() .getName(), "" + object.getInt("errorCode"));
                            Log.d(this.getClass().getName(),error.getLocalizedName(context));
                        }
                        if(callback != null) {
                            callback.onError(object.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {

            @Override
            public void onError(int errorId) {
                if(errorCallback != null) {
                    errorCallback.onError(errorId);
                }
            }
        });
    }

    /**
     * Joins the given event as the current user. Success and server refusals go to doneCallback;
     * parse and transport errors go to errorCallback.
     */
    public void confirmEvent(final Context context,final String eventId,final ApplyDoneCallback doneCallback , final ApplyCallback errorCallback) {
        joinEvent(context,
                ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getGlobal().getMySelf().getUserId(),
                eventId ,
                new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject object) {
                try {
                    if(object.getBoolean("isSuccess")) {
                        if(doneCallback != null) {
                            doneCallback.onComplete();
                        }
                    } else {
                        if(AppPreferences.getInstance().isDebug(context)) {
                            Error error = new Error(object.getInt("errorCode"));
                            Log.d(this.getClass() .getName(), "" + object.getInt("errorCode"));
                            Log.d(this.getClass().getName(),error.getLocalizedName(context));
                        }
                        if(doneCallback != null) {
                            doneCallback.onError(object.getInt("errorCode"));
                        }
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                    if(errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {

            @Override
            public void onError(int errorId) {
                if(errorCallback != null) {
                    errorCallback.onError(errorId);
                }
            }
        });
    }

    /**
     * Leaves the given event as the current user, with the same split between doneCallback and
     * errorCallback as confirmEvent.
     */
    public void deleteEvent(final Context context,final String eventId,final BindDoneCallback doneCallback , final BindCallback errorCallback) {
        leaveEvent(context,
                ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getGlobal().getMySelf().getUserId(),
                eventId,
                new SocialApi.JsonCallback() {

                    @Override
                    public void onJson(JSONObject object) {
                        try {
                            if(object.getBoolean("isSuccess")) {
                                if(doneCallback != null) {
                                    doneCallback.onComplete();
                                }
                            } else {
                                if(AppPreferences.getInstance().isDebug(context)) {
                                    Error error = new Error(object.getInt("errorCode"));
                                    Log.d(this.getClass() .getName(), "" + object.getInt("errorCode"));
                                    Log.d(this.getClass().getName(),error.getLocalizedName(context));
                                }
                                if(doneCallback != null) {
                                    doneCallback.onError(object.getInt("errorCode"));
                                }
                            }
                        } catch(JSONException e) {
                            e.printStackTrace();
                            if(errorCallback != null) {
                                errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                            }
                        }
                    }
                }, new ErrorCallback() {

                    @Override
                    public void onError(int errorId) {
                        if(errorCallback != null) {
                            errorCallback.onError(errorId);
                        }
                    }
                });
    }

    /**
     * Fetches the images of one event. A single listener receives every outcome: images, server
     * error code, parse error or transport error.
     */
    public void fetchEventImages(final Context context, final String eventId,final EventImageListCallback listener) {
        getEventImages(context, ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getGlobal().getMySelf().getUserId() ,
                eventId ,
                new SocialApi.JsonCallback(){

            @Override
            public void onJson(JSONObject object) {
                try {
                    if(object.getBoolean("isSuccess")) {
                        if(listener != null) {
                            listener.onImagesLoaded(parseEventImages(object));
                        }
                    } else {
                        if(AppPreferences.getInstance().isDebug(context)) {
                            Error error = new Error(object.getInt("errorCode"));
                            Log.d(this.getClass() .getName(), "" + object.getInt("errorCode"));
                            Log.d(this.getClass().getName(),error.getLocalizedName(context));
                        }
                        if(listener != null) {
                            listener.onError(object.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e) {
                    // Parse errors include failures inside parseEventImages, since it runs inside
                    // this try block.
                    e.printStackTrace();
                    if(listener != null) {
                        listener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {

            @Override
            public void onError(int errorId) {
                if(listener != null) {
                    listener.onError(errorId);
                }
            }
        });
    }

    /**
     * Sends the enabled flag through the showLastOnline request for the current user.
     */
    public void setLastOnlineShown( final Context context,final boolean enabled,
                                final BooleanListener listener , final BooleanErrorListener errorListener) {
        showLastOnline( context, ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getGlobal().getMySelf().getUserId(),enabled , new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject object) {
                try {
                    if(object.getBoolean("isSuccess")) {
                        if(listener != null) {
                            listener.onComplete();
                        }
                    } else {
                        if(AppPreferences.getInstance().isDebug(context)) {
                            Error error = new Error(object.getInt("errorCode"));
                            Log.d(this.getClass() .getName(), "" + object.getInt("errorCode"));
                            Log.d(this.getClass().getName(),error.getLocalizedName(context));
                        }
                        if(listener != null) {
                            listener.onError(object.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(errorListener != null) {
                        errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        } , new ErrorCallback() {

            @Override
            public void onError(int errorId) {
                if(errorListener != null) {
                    errorListener.onError(errorId);
                }
            }
        });
    }

    /**
     * Sends a trace for the given network and login id, always tagged with the Android platform.
     * The success log is written even when debug is off.
     */
    public void sendTrace(final Context context, final String network, final String loginId,
                          final FetchDoneCallback doneCallback, final FetchCallback errorCallback) {
        trace(context ,
                network ,
                loginId ,
                AppTypes.Platform.ANDROID ,
                new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject object) {
                try {
                    if(object.getBoolean("isSuccess")) {
                        Log.d(this.getClass().getName() ,"Trace success");
                        if(doneCallback != null) {
                            doneCallback.onComplete();
                        }
                    } else {
                        if(AppPreferences.getInstance().isDebug(context)) {
                            Error error = new Error(object.getInt("errorCode"));
                            Log.d(this.getClass() .getName(), "" + object.getInt("errorCode"));
                            Log.d(this.getClass().getName(),error.getLocalizedName(context));
                        }
                        if(doneCallback != null) {
                            doneCallback.onError(object.getInt("errorCode"));
                        }
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                    if(errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {

            @Override
            public void onError(int errorId) {
                if(errorCallback != null) {
                    errorCallback.onError(errorId);
                }
            }
        });
    }

    /**
     * Downloads url into path and records the url to path pair in the persistent cache when
     * the download succeeds. The DownloadCallback events are forwarded as onSuccess to onComplete,
     * onFailure to onFailure and onProgress to onProgress.
     */
    public void downloadChatCache(final Context context , final String url , final String path , final CacheListener listener) {
        downloadFile(url, path, new SocialApi.DownloadCallback() {

            @Override
            public void onSuccess() {
                // The mapping is stored before the listener runs, so the listener can already look
                // the url up.
                PersistentCache.getInstance().put(context,url,path);
                if(listener != null) {
                    listener.onComplete();
                }
            }

            @Override
            public void onFailure() {
                if(listener != null) {
                    listener.onFailure();
                }
            }

            @Override
            public void onProgress(int value) {
                if(listener != null) {
                    listener.onProgress(value);
                }
            }
        });
    }

    /**
     * Downloads url on a new background thread into a fixed temp file under the app's external
     * files directory; each call writes to the same file, so overlapping calls share one path.
     * Progress events are ignored.
     */
    public void cacheChatFile(final Context context, final String url, final CacheListener listener) {
        (new Thread(new Runnable() {

            @Override
            public void run() {
                // getExternalFilesDir can return null when external storage is unavailable, and
                // the string concatenation then yields a path starting with "null".
                String cachePath = context.getExternalFilesDir(null) + "//cacheChat.tmp";
                downloadFile(url,cachePath, new SocialApi.DownloadCallback() {

                    @Override
                    public void onSuccess() {
                        // onSuccess is forwarded as onComplete, matching downloadChatCache, but no
                        // cache entry is recorded here.
                        if(listener != null) {
                            listener.onComplete();
                        }
                    }

                    @Override
                    public void onFailure() {
                        if(listener != null) {
                            listener.onFailure();
                        }
                    }

                    @Override
                    public void onProgress(int value) {

                    }
                });
            }
        })).start();
    }

// Asynchronous API entry points: each one sends a request and forwards the parsed result or the
// error code to a callback.

    public interface ConfirmCallback {
        void onComplete();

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
    public void loadActivityCounts(final Context context, final HashMap<String, ParamList> params, final CountsListener callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                getActivityCount(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(), params, new SocialApi.JsonCallback() {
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
                                    Log.d(getClass().getName(), error.getLocalizedName(context));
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
    public void loadSurveys(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getSurveys(context, ConfigManager.getInstance().getConfig().getAppId(),
                    GlobalData.getGlobal().getMySelf().getUserId(), new SocialApi.JsonCallback() {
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
     * Sends the stored surveys to voteSurveys and passes the reply to
     * handleSurveys. If the server answers with isSuccess false, neither onComplete nor onError is
     * called, so a caller waiting on this callback never hears back.
     */
    public void saveSurveyVotes(final Context context, final PostCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                voteSurveys(context, ConfigManager.getInstance().getConfig().getAppId(),
                    GlobalData.getGlobal().getMySelf().getUserId(), GlobalData.getGlobal().getSurveys(), new SocialApi.JsonCallback() {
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
     * saveSurveyVotes, a reply with isSuccess false calls no callback at all; only parse and
     * transport errors reach onError.
     */
    public void fetchFetishers(final Context context,final ArrayList<String> ids,final FetisherListener callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                getSmallUsers(context, ConfigManager.getInstance().getConfig().getAppId(), ids, true, new SocialApi.JsonCallback() {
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
                ids, new SocialApi.JsonCallback() {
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
                                    Log.d(getClass().getName(), error.getLocalizedName(context));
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
                NotificationManager2.getInstance().getCurrentPage() + 1, new SocialApi.JsonCallback() {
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
                                    Log.d(getClass().getName(), error.getLocalizedName(context));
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
                1, new SocialApi.JsonCallback() {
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
                                    Log.d(getClass().getName(), error.getLocalizedName(context));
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
     * sees the old counter. Every call to getStatusFlags().getFlags() below can fail with a null
     * pointer if the flags or their map are absent.
     */
    public void joinActivity(final Context context, final String activityId, final String oid, final JoinActivityListener callback){
        joinActivity(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(),
                activityId, oid, new SocialApi.JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                if (callback != null)
                                    callback.onComplete();
                                // Without an activities_joined entry, one is added that counts this join.
                                if (GlobalData.getGlobal().getMySelf().getStatusFlags().getFlags().get("activities_joined") == null)
                                    GlobalData.getGlobal().getMySelf().getStatusFlags().getFlags().put("activities_joined", new StatusFlagsItem());
                                GlobalData.getGlobal().getMySelf().getStatusFlags().getFlags().get("activities_joined").setCounter(GlobalData.getInstance().getMySelf().getStatusFlags().getFlags().get("activities_joined").counter + 1);
                            } else {
                                if (AppPreferences.getInstance().isDebug(context)) {
                                    Error error = new Error(json.getInt("errorCode"));
                                    Log.d(getClass().getName(), json.getInt("errorCode") + "");
                                    Log.d(getClass().getName(), error.getLocalizedName(context));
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
    public void acceptJoinRequest(final Context context, final String activityId, final String oid, final LeaveActivityListener callback){
        acceptActivityJoin(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(),
                activityId, oid, new SocialApi.JsonCallback() {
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
                                    Log.d(getClass().getName(), error.getLocalizedName(context));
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
    public void createUserActivity(final Context context, final Activity activity, final ActivityListener callback) {
        createActivity(context, activity, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if (json.getBoolean("isSuccess")) {
                        if (callback != null) {
                            // A JSONException thrown by the Activity constructor is caught below
                            // and reported as JSON_PARSE_ERROR, the same as a missing value field.
                            callback.onResult(new Activity(json.getJSONObject("value")));
                        }

                    } else {
                        if (AppPreferences.getInstance().isDebug(context)) {
                            Error error = new Error(json.getInt("errorCode"));
                            Log.d(getClass().getName(), json.getInt("errorCode") + "");
                            Log.d(getClass().getName(), error.getLocalizedName(context));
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
    public void updateUserActivity(final Context context, final Activity activity, final ActivityDetailsListener callback) {
        updateActivity(context, activity, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if (json.getBoolean("isSuccess")) {

                        if (callback != null) {
                            callback.onResult(new Activity(json.getJSONObject("value")));
                        }
                    } else {
                        if (AppPreferences.getInstance().isDebug(context)) {
                            Error error = new Error(json.getInt("errorCode"));
                            Log.d(getClass().getName(), json.getInt("errorCode") + "");
                            Log.d(getClass().getName(), error.getLocalizedName(context));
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
                new SocialApi.JsonCallback() {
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
                                    Log.d(getClass().getName(), error.getLocalizedName(context));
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
    public void markNotificationsReceived(final Context context,final ArrayList<String> ids,final DeleteItemsListener callback){
        setNotificationAsReceived(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(),
                ids, new SocialApi.JsonCallback() {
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
                                    Log.d(getClass().getName(), error.getLocalizedName(context));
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
     * Sends notificationId to deleteNotification with the app and user ids and passes on the result.
     * Nothing local is removed here.
     */
    public void deleteNotificationItem(final Context context, final String notificationId, final DeleteActivityListener callback){
        deleteNotification(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(),
                notificationId, new SocialApi.JsonCallback() {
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
                                    Log.d(getClass().getName(), error.getLocalizedName(context));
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

/**
 * Wraps the raw SocialApi calls for the current user: each method passes the app token from
 * ConfigManager and the own user id from GlobalData, then turns the server envelope {isSuccess,
 * value, errorCode} into a typed callback.
 */

    public interface CountsCallback {
        void onResult(JSONArray array);
        void onError(int errorCode);
    }

    public interface CategoriesCallback {
        void onResult(ArrayList<FileUploadCategory> categories);
        void onError(int errorCode);
    }

    public interface StringCallback {
        void onResult(String value);
        void onError(int errorCode);
    }

    public interface ChatCreateCallback {
        void onResult(String chatId);
        void onError(int errorCode);
    }

    public interface ChatMembersCallback {
        void onComplete();
        void onError(int errorCode);
    }

    public interface GiftsCallback {
        void onComplete();
        void onError(int errorCode);
    }

    public interface ConnectCallback {
        void onComplete();
        void onError(int errorCode);
    }

    public interface ChatBoardGroupsCallback {
        void onResult(ArrayList<FetchRecord> delivered, ArrayList<FetchRecord> read, ArrayList<FetchRecord> waitingLit);
        void onError(int errorCode);
    }

    public interface ReloadCallback {
        void onComplete();
        void onError(int errorCode);
    }

    public interface ChangeCallback {
        void onComplete();
        void onError(int errorCode);
    }

    public interface UpdateCallback {
        void onComplete();
        void onError(int errorCode);
    }

    public interface ErrorCodeCallback {
        void onError(int errorCode);
    }

    public interface CompletionCallback {
        void onComplete();
        void onError(int errorCode);
    }

    public interface UsersListCallback {
        void onError(int errorCode);
        void onResult(JSONArray array);
    }

    public interface UsersPageCallback {
        void onError(int errorCode);
        void onResult(JSONArray array);
    }

    /**
     * Creates a chat group with the given members and phone numbers. activityId may be null; when
     * it is set, the new chat id is also linked to that activity.
     */
    public void createChat(Context context, String contactTelephones, ArrayList<String> members, String activityId,
                           final ChatCreateCallback callback) {
        createGroup(context, ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getGlobal().getMySelf().getUserId(),
                contactTelephones, members, activityId, new SocialApi.JsonCallback() {
                    @Override
                    public void onJson(JSONObject result) {
                        try {
                            if (result.getBoolean("isSuccess")) {
                                String chatId = result.getJSONObject("value").getString("chatId");
                                if (activityId != null) {
                                    // This looks up the activity through GlobalData.getInstance(),
                                    // while the token and user id come from getGlobal(). Only a
                                    // matching activity is updated; an unknown id is skipped
                                    // silently.
                                    Activity linkedActivity = GlobalData.getInstance().getMySelf().findActivityById(activityId);
                                    if (linkedActivity != null) linkedActivity.setChatId(chatId);
                                }
                                // The typing signal is only sent when the context is a
                                // BaseActivity; other contexts, such as a service, skip it and
                                // still get the result.
                                if (context instanceof BaseActivity) {
                                    ((BaseActivity) context).sendTypingSignal(chatId);
                                }
                                // The chat id goes to the caller only after the activity link and
                                // the typing signal are set up.
                                if (callback != null) callback.onResult(chatId);
                            } else {
                                // The error code and its localized name are logged only in debug
                                // builds; the caller always gets the raw code either way.
                                if (AppPreferences.getInstance().isDebug(context)) {
                                    Error error = new Error(result.getInt("errorCode"));
                                    Log.d(getClass().getName(), "" + result.getInt("errorCode"));
                                    Log.d(getClass().getName(), error.getLocalizedName(context));
                                }
                                if (callback != null) callback.onError(result.getInt("errorCode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that is missing a field is reported as JSON_PARSE_ERROR, so
                            // callers can tell it apart from the server's own error codes.
                            if (callback != null) callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new SocialApi.ErrorCallback() {
                    @Override
                    public void onError(int status) {
                        // Transport failures pass the status through unchanged. A server errorCode
                        // and a transport status arrive through the same onError, so their value
                        // ranges should not overlap.
                        if (callback != null) callback.onError(status);
                    }
                });
    }

    /**
     * Adds members to an existing chat; success carries no payload.
     */
    public void applyForElite(Context context, String description, ArrayList<String> eliteTypes, final ChatMembersCallback callback) {
        becomeElite(context, ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getGlobal().getMySelf().getUserId(), description,
                eliteTypes, new SocialApi.JsonCallback() {
                    @Override
                    public void onJson(JSONObject result) {
                        try {
                            if (result.getBoolean("isSuccess")) {
                                if (callback != null) callback.onComplete();
                            } else {
                                if (AppPreferences.getInstance().isDebug(context)) {
                                    Error error = new Error(result.getInt("errorCode"));
                                    Log.d(getClass().getName(), "" + result.getInt("errorCode"));
                                    Log.d(getClass().getName(), error.getLocalizedName(context));
                                }
                                if (callback != null) callback.onError(result.getInt("errorCode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new SocialApi.ErrorCallback() {
                    @Override
                    public void onError(int status) {
                        if (callback != null) callback.onError(status);
                    }
                });
    }

    /**
     * Reloads the whole gift catalogue into GiftsManager; nothing is merged with earlier data.
     */
    public void loadGifts(Context context, final GiftsCallback callback) {
        getGifts2(context, ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getGlobal().getMySelf().getUserId(), new SocialApi.JsonCallback() {
                    @Override
                    public void onJson(JSONObject result) {
                        try {
                            if (result.getBoolean("isSuccess")) {
                                JSONArray value = result.getJSONArray("value");
                                // The gift list is replaced by a new empty list before it is
                                // filled, so a parse failure part way through leaves a partial
                                // list behind and not the old one.
                                GiftsManager.getInstance().setGifts(new ArrayList<Gift>());
                                Gson gson = new GsonBuilder().create();
                                GiftsManager.getInstance().getGifts().clear();
                                for (int i = 0; i < value.length(); i++) {
                                    // Each array element is read back as a string and parsed by
                                    // Gson, so every element must be a JSON object that maps onto
                                    // Gift.
                                    GiftsManager.getInstance().getGifts().add(gson.fromJson(value.getString(i), Gift.class));
                                }
                                // The active list must be rebuilt from the freshly loaded gifts
                                // before it is sorted. Sorting before the rebuild would order a
                                // list that is about to be thrown away.
                                GiftsManager.getInstance().makeActiveGiftsList();
                                // Sorts active gifts by ascending getOrder(); equal orders compare
                                // as 0, and Collections.sort is stable, so they keep their rebuilt
                                // order. For example, orders 3, 1, 2 become 1, 2, 3.
                                Collections.sort(GiftsManager.getInstance().getActiveGifts(), new Comparator<Object>() {
                                    @Override
                                    public int compare(Object o1, Object o2) {
                                        return compareGifts((Gift) o1, (Gift) o2);
                                    }

                                    public int compareGifts(Gift g1, Gift g2) {
                                        return g1.getOrder() > g2.getOrder() ? 1 : (g1.getOrder() < g2.getOrder() ? -1 : 0);
                                    }
                                });
                                if (callback != null) callback.onComplete();
                            } else {
                                if (AppPreferences.getInstance().isDebug(context)) {
                                    Error error = new Error(result.getInt("errorCode"));
                                    Log.d(getClass().getName(), "" + result.getInt("errorCode"));
                                    Log.d(getClass().getName(), error.getLocalizedName(context));
                                }
                                if (callback != null) callback.onError(result.getInt("errorCode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new SocialApi.ErrorCallback() {
                    @Override
                    public void onError(int status) {
                        if (callback != null) callback.onError(status);
                    }
                });
    }

    /**
     * Sends a product to targetUserId; targetCount and content are passed on as given, with no
     * check.
     */
    public void purchaseProduct(Context context, String targetUserId, Product.ProductType productType, int targetCount,
                                String content, final ConnectCallback callback) {
        sendGift(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(), targetUserId, productType,
                targetCount, content, new SocialApi.JsonCallback() {
                    @Override
                    public void onJson(JSONObject result) {
                        try {
                            if (result.getBoolean("isSuccess")) {
                                JSONObject value = result.getJSONObject("value");
                                // On success the server returns the buyer's new credit balance,
                                // and it is stored on the local user before the caller is told the
                                // purchase finished, so UI refreshed in onComplete sees the new
                                // balance.
                                GlobalData.getGlobal().getMySelf().setCredit(value.getInt("credit"));
                                if (callback != null) callback.onComplete();
                            } else {
                                if (AppPreferences.getInstance().isDebug(context)) {
                                    Error error = new Error(result.getInt("errorCode"));
                                    Log.d(getClass().getName(), "" + result.getInt("errorCode"));
                                    Log.d(getClass().getName(), error.getLocalizedName(context));
                                }
                                if (callback != null) callback.onError(result.getInt("errorCode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new SocialApi.ErrorCallback() {
                    @Override
                    public void onError(int status) {
                        if (callback != null) callback.onError(status);
                    }
                });
    }

    /**
     * Hands the raw "counts" array to the caller without parsing it.
     */
    public void loadCounts(Context context, final CountsCallback callback) {
        fetchEliteCount(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(),
                new SocialApi.JsonCallback() {
                    @Override
                    public void onJson(JSONObject result) {
                        try {
                            if (result.getBoolean("isSuccess")) {
                                JSONArray counts = result.getJSONObject("value").getJSONArray("counts");
                                if (callback != null) callback.onResult(counts);
                            } else {
                                if (AppPreferences.getInstance().isDebug(context)) {
                                    Error error = new Error(result.getInt("errorCode"));
                                    Log.d(getClass().getName(), "" + result.getInt("errorCode"));
                                    Log.d(getClass().getName(), error.getLocalizedName(context));
                                }
                                if (callback != null) callback.onError(result.getInt("errorCode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new SocialApi.ErrorCallback() {
                    @Override
                    public void onError(int status) {
                        if (callback != null) callback.onError(status);
                    }
                });
    }

    /**
     * The device language is sent along, so category names come back already localized.
     */
    public void loadUploadCategories(Context context, String attachmentType, String competitionId,
                                     final CategoriesCallback callback) {
        fetchUploadCategories(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(),
                LocaleUnits.getLanguage(context), attachmentType, competitionId, new SocialApi.JsonCallback() {
                    @Override
                    public void onJson(JSONObject result) {
                        try {
                            if (result.getBoolean("isSuccess")) {
                                JSONArray ja = result.getJSONArray("value");
                                ArrayList<FileUploadCategory> categories = new ArrayList<FileUploadCategory>();
                                for (int i = 0; i < ja.length(); i++) {
                                    // One malformed category entry fails the whole load with
                                    // JSON_PARSE_ERROR; nothing partial is returned.
                                    categories.add(new FileUploadCategory(ja.getJSONObject(i)));
                                }
                                if (callback != null) callback.onResult(categories);
                            } else {
                                if (AppPreferences.getInstance().isDebug(context)) {
                                    Error error = new Error(result.getInt("errorCode"));
                                    Log.d(getClass().getName(), "" + result.getInt("errorCode"));
                                    Log.d(getClass().getName(), error.getLocalizedName(context));
                                }
                                if (callback != null) callback.onError(result.getInt("errorCode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new SocialApi.ErrorCallback() {
                    @Override
                    public void onError(int status) {
                        if (callback != null) callback.onError(status);
                    }
                });
    }

    /**
     * "value" is read as a plain string from the share-url request.
     */
    public void fetchStringValue(Context context, AppTypes.ActivityKind activityKind, String objectId,
                                 final StringCallback callback) {
        fetchShareUrl(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(),
                activityKind, objectId,
                new SocialApi.JsonCallback() {
                    @Override
                    public void onJson(JSONObject result) {
                        try {
                            if (result.getBoolean("isSuccess")) {
                                String share = result.getString("value");
                                if (callback != null) callback.onResult(share);
                            } else {
                                if (AppPreferences.getInstance().isDebug(context)) {
                                    Error error = new Error(result.getInt("errorCode"));
                                    Log.d(getClass().getName(), "" + result.getInt("errorCode"));
                                    Log.d(getClass().getName(), error.getLocalizedName(context));
                                }
                                if (callback != null) callback.onError(result.getInt("errorCode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new SocialApi.ErrorCallback() {
                    @Override
                    public void onError(int status) {
                        if (callback != null) callback.onError(status);
                    }
                });
    }

    /**
     * Fire-and-forget analytics call: results and failures are only logged in debug builds, and a
     * parse failure is ignored.
     */
    public void sendScreenView(final Context context, final String screenValue) {
        // The location may be null; the ternary passes the same value either way.
        sendScreenView(context, ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getGlobal().getMySelf().getUserId(),
                GlobalData.getGlobal().getLocation() != null ?
                        GlobalData.getGlobal().getLocation() : null, screenValue,
                AppTypes.Platform.ANDROID,
                new SocialApi.JsonCallback() {
                    @Override
                    public void onJson(JSONObject result) {
                        try {
                            if (result.getBoolean("isSuccess")) {
                                if (AppPreferences.getInstance().isDebug(context)) {
                                    Log.d(getClass().getName(), "Sent screenView for " + screenValue);
                                }
                            } else {
                                if (AppPreferences.getInstance().isDebug(context)) {
                                    Log.d(getClass().getName(), "Error sending screenView for " + screenValue);
                                }

                            }
                        } catch (JSONException e) {

                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int status) {
                        if (AppPreferences.getInstance().isDebug(context)) {
                            Log.d(getClass().getName(), "Error sending screenView for " + screenValue);
                        }
                    }
                });
    }

    public void loadMessageInfo(final Context context, final String messageId, final ChatBoardGroupsCallback callback) {
        // The callback here is used without a null check, so callers must always pass one; a null
        // callback throws once a result or error arrives.
        super.fetchMessageInfo(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(), messageId, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject result) {
                try {
                    if (result.getBoolean("isSuccess")) {
                        // Splits the message's recipients into three lists: delivered
                        // ("received"), read ("viewed") and waiting ("remain"). Each entry is a
                        // FetchRecord that pairs a user object with the date of that state.
                        ArrayList<FetchRecord> oDelivered = new ArrayList<FetchRecord>();
                        ArrayList<FetchRecord> oRead = new ArrayList<FetchRecord>();
                        ArrayList<FetchRecord> oWaitingList = new ArrayList<FetchRecord>();
                        ArrayList<WPRFetisher> fetishers = new ArrayList<WPRFetisher>();

                        JSONObject value = result.getJSONObject("value");
                        JSONArray received = value.getJSONArray("received");
                        JSONArray viewed = value.getJSONArray("viewed");
                        JSONArray remain = value.getJSONArray("remain");
                        // "users" is an object keyed by user id, not an array. Each value is
                        // wrapped as a WPRFetisher so the ids in the three arrays can be matched
                        // to full user objects.
                        JSONObject fetishersArray = value.getJSONObject("users");
                        Iterator keys = fetishersArray.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            if (fetishersArray.getJSONObject(key) instanceof JSONObject) {
                                fetishers.add(new WPRFetisher(fetishersArray.getJSONObject(key)));
                            }
                        }
                        // Walks all three arrays in one loop, so the bound is the longest of them.
                        // For example, lengths 3, 1 and 0 give 3 rounds, and rounds 1 and 2 only
                        // read from "received".
                        int max = received.length() > viewed.length() ? received.length() :
                                viewed.length();
                        max = max > remain.length() ? max : remain.length();
                        // The ids start empty, and an empty id means "nothing left to match in
                        // this round". This only works if the server never sends an empty "id"
                        // itself.
                        String receiveId = "";
                        String viewId = "";
                        String remainId = "";
                        Calendar receivedDate = null;
                        Calendar viewDate = null;
                        Calendar remainDate = null;

                        for (int i = 0; i < max; i++) {
                            if (i < received.length()) {
                                receiveId = received.getJSONObject(i).getString("id");
                                receivedDate = AppUtils.parseCalendar(received.getJSONObject(i).getString("date"));
                            }
                            if (i < viewed.length()) {
                                viewId = viewed.getJSONObject(i).getString("id");
                                viewDate = AppUtils.parseCalendar(viewed.getJSONObject(i).getString("date"));
                            }
                            if (i < remain.length()) {
                                remainId = remain.getJSONObject(i).getString("id");
                                remainDate = AppUtils.parseCalendar(remain.getJSONObject(i).getString("date"));
                            }
                            // Each id is matched against the user map at most once per round;
                            // clearing it after a hit stops a second user with the same id from
                            // being added twice. If an id has no entry in "users", no record is
                            // made for it and the id stays set. That id can then still match in a
                            // later round, where the next array index overwrites it.
                            for (WPRFetisher user : fetishers) {
                                if (!receiveId.isEmpty() && user.getUserId().equals(receiveId)) {
                                    oDelivered.add(new FetchRecord(messageId, receivedDate, user));
                                    receiveId = "";
                                }
                                if (!viewId.isEmpty() && user.getUserId().equals(viewId)) {
                                    oRead.add(new FetchRecord(messageId, viewDate, user));
                                    viewId = "";
                                }
                                if (!remainId.isEmpty() && user.getUserId().equals(remainId)) {
                                    oWaitingList.add(new FetchRecord(messageId, remainDate, user));
                                    remainId = "";
                                }
                            }
                        }
                        // Reached with three empty lists when all arrays are empty.
                        callback.onResult(oDelivered, oRead, oWaitingList);
                    } else {
                        // A server-side failure is logged and passed to onError with the server's
                        // error code.
                        if (AppPreferences.getInstance().isDebug(context)) {
                            Log.d(getClass().getName(), "Error getting message info for " + messageId);
                        }
                        callback.onError(result.getInt("errorCode"));
                    }
                } catch (JSONException e) {
                    if (AppPreferences.getInstance().isDebug(context)) {
                        Log.d(getClass().getName(), "Error getting message info for " + messageId);
                    }
                    // A parse failure reports code 0 here, unlike the other methods, which report
                    // JSON_PARSE_ERROR.
                    callback.onError(0);
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int status) {
                if (AppPreferences.getInstance().isDebug(context)) {
                    Log.d(getClass().getName(), "Error getting message info for " + messageId);
                }
                callback.onError(status);
            }
        });
    }

    /**
     * Unlike the other methods, this one never logs the error in debug builds; it only forwards
     * it.
     */
    public void updateStatus(Context context, int status, String description, final ReloadCallback callback) {
        super.editRelation(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(), status, description,
                new SocialApi.JsonCallback() {
                    @Override
                    public void onJson(JSONObject result) {
                        try {
                            if (result.getBoolean("isSuccess")) {
                                if (callback != null) callback.onComplete();
                            } else {
                                if (callback != null) callback.onError(result.getInt("errorCode"));
                            }
                        } catch (JSONException e) {
                            if (callback != null) callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new SocialApi.ErrorCallback() {
                    @Override
                    public void onError(int status) {
                        if (callback != null) callback.onError(status);
                    }
                });
    }

    /**
     * The params map is sent as given, so keys and values must already be in the form the server
     * expects.
     */
    public void submitWithParams(final Context context, HashMap<String, String> params, final ChangeCallback callback) {
        updateSettings(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(),
                params, new SocialApi.JsonCallback() {
                    @Override
                    public void onJson(JSONObject result) {
                        try {
                            if (result.getBoolean("isSuccess")) {
                                if (callback != null) callback.onComplete();
                            } else {
                                if (AppPreferences.getInstance().isDebug(context)) {
                                    Error error = new Error(result.getInt("errorCode"));
                                    Log.d(getClass().getName(), "" + result.getInt("errorCode"));
                                    Log.d(getClass().getName(), error.getLocalizedName(context));
                                }
                                if (callback != null) callback.onError(result.getInt("errorCode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new SocialApi.ErrorCallback() {
                    @Override
                    public void onError(int status) {
                        if (callback != null) callback.onError(status);
                    }
                });
    }

/**
 * Group operations built on SocialApi. Every request is signed with the configured API key and the
 * current user's id. Each method reports to its listener exactly once per response, either on
 * completion or with an error code. Any listener may be null, in which case the result is dropped.
 */

    public interface NotificationSettingListener {
        void onComplete();

        void onError(int code);
    }

    public interface GroupLeaveListener {
        void onComplete();

        void onError(int code);
    }

    public interface GroupTagsListener {
        void onResult(ArrayList<String> results);

        void onError(int code);
    }

    public interface GroupSearchResultsCallback {
        void onResult(ArrayList<GroupSearchResult> recent, ArrayList<GroupSearchResult> trending, ArrayList<GroupSearchResult> recommended);

        void onError(int code);
    }

    public interface GroupCreateListener {
        void onComplete();

        void onError(int code);
    }

    public interface GroupDetailsListener {
        void onGroupLoaded(final PublicGroup group, ArrayList<WPRFetisher> arrayList);

        void onError(int code);
    }

    public interface GroupDeleteListener {
        void onComplete();

        void onError(int code);
    }

    public interface GroupSearchResultsListener {
        void onResult(ArrayList<PublicGroup> groups, ArrayList<WPRFetisher> arrayList, ArrayList<String> tags);

        void onError(int code);
    }

    public interface GroupMembersListener {
        void onComplete();

        void onError(int code);
    }

    public interface ChatBoardUpdateListener {
        void onComplete();

        void onError(int code);
    }

    public interface FailureListener {
        void onError(int code);
    }

    public interface StatusListener {
        void onComplete();

        void onError(int code);
    }

    public interface RequestListener {
        void onComplete();

        void onError(int code);
    }

    public interface JsonArrayListener {
        void onError(int code);

        void onResult(JSONArray array);
    }

    public interface JsonArrayCallback {
        void onError(int code);

        void onResult(JSONArray array);
    }

    /**
     * Completes only when the response has isSuccess true. Otherwise the server's own errorCode is
     * forwarded. If isSuccess or errorCode is missing or not parseable, JSON_PARSE_ERROR is
     * reported instead.
     */
    public void acceptRelationRequest(final Context context, final String notificationId, final ApiClient.GroupLeaveListener callback) {
        acceptRelation(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(), notificationId, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject object) {
                try {
                    if (object.getBoolean("isSuccess")) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {

                        // Unlike most methods below, this branch forwards the server's errorCode
                        // rather than a fixed parse-error code.
                        if (callback != null) {
                            callback.onError(object.getInt("errorCode"));
                        }
                    }

                } catch (JSONException exc) {
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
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
     * Same response handling as acceptRelationRequest: on failure the server's errorCode is forwarded to the
     * listener.
     */
    public void declineRelationRequest(final Context context, final String notificationId, final ApiClient.GroupDeleteListener callback) {
        declineRelation(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(), notificationId, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject object) {
                try {
                    if (object.getBoolean("isSuccess")) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {

                        if (callback != null) {
                            callback.onError(object.getInt("errorCode"));
                        }
                    }

                } catch (JSONException exc) {
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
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
     * Delivers the group together with its members, sorted by username. A missing "value", "group"
     * or "members" key throws, so it is reported as JSON_PARSE_ERROR rather than as an empty
     * group.
     */
    public void loadGroupDetails(final Context context, final String publicId, final ApiClient.GroupDetailsListener callback) {

        getPublicGroupDetails(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(), publicId, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject object) {
                try {
                    if (object.getBoolean("isSuccess")) {
                        JSONObject json = object.getJSONObject("value");
                        PublicGroup group = new PublicGroup(json.getJSONObject("group"));

                        JSONArray membersArray = json.getJSONArray("members");
                        ArrayList<WPRFetisher> usersList = new ArrayList<>();

                        // getJSONArray throws instead of returning null, so an absent "members"
                        // key is handled by the catch below, not by this check.
                        if (membersArray != null) {
                            for (int i = 0; i < membersArray.length(); i++) {
                                usersList.add(new WPRFetisher(membersArray.getJSONObject(i)));
                            }
                        }

                        // Sorting happens before delivery, so listeners always receive members in
                        // username order, not in server order.
                        Collections.sort(usersList, new WPRFetisher.UsernameComparator());

                        if (callback != null) {
                            callback.onGroupLoaded(group, usersList);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(object.getInt("errorCode"));
                        }
                    }

                } catch (JSONException exc) {
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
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
     * Sends the enabled flag for this chat only. Failures forward the server's errorCode, as in
     * acceptRelationRequest.
     */
    public void setGroupNotifications(final Context context, final String chatId, final boolean enabled, final ApiClient.NotificationSettingListener callback) {

        setPushSettings(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(), chatId, enabled, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject object) {
                try {
                    if (object.getBoolean("isSuccess")) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {

                        if (callback != null) {
                            callback.onError(object.getInt("errorCode"));
                        }
                    }

                } catch (JSONException exc) {
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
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
     * Returns matching groups, users and the distinct tags across those groups. limit, query and
     * count are passed to the server unchanged. When isSuccess is false, JSON_PARSE_ERROR is
     * reported even though the response itself parsed.
     */
    public void searchGroupsAndUsers(final Context context, final int limit, final String query, final int count, final ApiClient.GroupSearchResultsListener callback) {

        super.fetchPublicGroupsAll(context, ConfigManager.getInstance().getConfig().getAppId(), limit, query, count, GlobalData.getGlobal().getMySelf().getUserId(), new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject object) {
                try {
                    if (object.getBoolean("isSuccess")) {
                        ArrayList<PublicGroup> groups = new ArrayList<>();
                        ArrayList<WPRFetisher> users = new ArrayList<>();


                        JSONObject value = object.getJSONObject("value");
                        // Both keys are required. If either is absent, getJSONArray throws and the
                        // whole search fails with JSON_PARSE_ERROR.
                        JSONArray groupsArray = value.getJSONArray("groups");
                        JSONArray usersArray = value.getJSONArray("users");
                        ArrayList<String> tagsList = new ArrayList<>();

                        if (groupsArray != null) {
                            for (int i = 0; i < groupsArray.length(); i++) {
                                PublicGroup group = new PublicGroup(groupsArray.getJSONObject(i));
                                groups.add(group);

                                // collect each tag once across all groups
                                for (int j = 0; j < group.getTags().size(); j++) {
                                    // groups.get(i) is the group just added, because one group is
                                    // appended per iteration of i. The contains check makes the
                                    // loop quadratic in the number of tags but keeps first-seen
                                    // order. For example, groups tagged [a,b] and [b,c] yield
                                    // [a,b,c].
                                    if (!tagsList.contains(groups.get(i).getTags().get(j))) {
                                        tagsList.add(groups.get(i).getTags().get(j));
                                    }
                                }
                            }
                        }

                        if (usersArray != null) {

                            for (int i = 0; i < usersArray.length(); i++) {
                                users.add(new WPRFetisher(usersArray.getJSONObject(i)));
                            }
                        }

                        if (callback != null) {
                            callback.onResult(groups, users, tagsList);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                } catch (JSONException exc) {
                    exc.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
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
     * Autocompletes tags for the given prefix. A missing "value" gives an empty list, because
     * optJSONArray returns null. An element without "tagValue" fails the whole request.
     */
    public void loadGroupTags(final Context context, final String tag, final ApiClient.GroupTagsListener callback) {
        super.fetchTagsAutocomplete(context, ConfigManager.getInstance().getConfig().getAppId(), tag, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject object) {

                try {
                    if (object.getBoolean("isSuccess")) {
                        ArrayList<String> tags = new ArrayList<>();
                        JSONArray arr = object.optJSONArray("value");

                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {

                                tags.add(arr.getJSONObject(i).getString("tagValue"));
                            }
                        }

                        if (callback != null) {
                            callback.onResult(tags);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                } catch (JSONException exc) {
                    exc.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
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
     * Passes viewer and commenter id lists and numeric tag ids to the server as given. Any
     * unsuccessful response is reported as JSON_PARSE_ERROR, not as the server's code.
     */
    public void createGroup(final Context context, final String name, final String description, final ArrayList<String> viewers, final ArrayList<String> commenters, final ArrayList<Integer> tags, final ApiClient.GroupMembersListener callback) {

        super.createPublicGroup(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(), name, description, viewers, commenters, tags, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject object) {
                try {
                    if (object.getBoolean("isSuccess")) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                } catch (JSONException exc) {
                    exc.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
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
     * Blocks the user in the given chat on the server. The local copy is changed only after the
     * server confirms.
     */
    public void blockGroupMember(final Context context, final String chatId, final String user, final ApiClient.ChatBoardUpdateListener callback) {

        super.blockPublicGroupUser(context, ConfigManager.getInstance().getConfig().getAppId(), chatId, GlobalData.getGlobal().getMySelf().getUserId(), user, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject object) {
                try {
                    if (object.getBoolean("isSuccess")) {
                        // The in-memory chat board item is changed and written to the database
                        // before the listener runs, so the listener sees the blocked user already
                        // persisted.
                        ChatBoardItem item = GlobalData.getGlobal().getChatBoard().findItem(chatId);
                        item.addBlockedUser(user);
                        item.save(AppDatabaseHelper.getInstance(context).getWritableDatabase());
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                } catch (JSONException exc) {
                    exc.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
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
     * Unblocks the user in the given chat. The local item is updated and saved after server
     * success and before the listener runs, mirroring the block path.
     */
    public void unblockGroupMember(final Context context, final String chatId, final String user, final ApiClient.ChatBoardUpdateListener callback) {

        super.unblockPublicGroupUser(context, ConfigManager.getInstance().getConfig().getAppId(), chatId, GlobalData.getGlobal().getMySelf().getUserId(), user, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject object) {
                try {
                    if (object.getBoolean("isSuccess")) {
                        ChatBoardItem item = GlobalData.getGlobal().getChatBoard().findItem(chatId);
                        item.removeBlockedUser(user);
                        item.save(AppDatabaseHelper.getInstance(context).getWritableDatabase());
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                } catch (JSONException exc) {
                    exc.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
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
     * Sends name, description, string tags and numeric sub-topic ids for an existing publicId.
     * Failure reports JSON_PARSE_ERROR regardless of the server's code.
     */
    public void createPublicGroup(final Context context, final String publicId, final String name, final String description, final ArrayList<String> tags, final ArrayList<Integer> subTopics, final ApiClient.GroupCreateListener callback) {

        super.updatePublicGroup(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(), publicId, name, description, tags, subTopics, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject object) {
                try {
                    if (object.getBoolean("isSuccess")) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                } catch (JSONException exc) {
                    exc.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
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
     * Each of the three lists is optional in the response. A missing key or a missing "value"
     * yields an empty list rather than an error, so listeners always get three non-null lists.
     */
    public void loadRecommendedGroups(final Context context, final GroupSearchResultsCallback callback) {
        super.fetchSuggestedPublicGroups(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(), new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject object) {

                try {
                    if (object.getBoolean("isSuccess")) {
                        ArrayList<GroupSearchResult> recentList = new ArrayList<>();
                        ArrayList<GroupSearchResult> trendingList = new ArrayList<>();
                        ArrayList<GroupSearchResult> recommendedList = new ArrayList<>();

                        JSONObject json = object.optJSONObject("value");

                        if (json != null) {

                            if(json.has("recent")) {
                                JSONArray arr = json.getJSONArray("recent");
                                for (int i = 0; i < arr.length(); i++) {
                                    recentList.add(new GroupSearchResult(arr.getJSONObject(i)));
                                }
                            }

                            if(json.has("trending")) {
                                JSONArray arr = json.getJSONArray("trending");
                                for (int i = 0; i < arr.length(); i++) {
                                    trendingList.add(new GroupSearchResult(arr.getJSONObject(i)));
                                }
                            }

                            // The key is read exactly as spelled here. Changing the spelling makes
                            // the recommended list always come back empty.
                            if(json.has("recomended")) {
                                JSONArray arr = json.getJSONArray("recomended");
                                for (int i = 0; i < arr.length(); i++) {
                                    recommendedList.add(new GroupSearchResult(arr.getJSONObject(i)));
                                }
                            }
                        }

                        if (callback != null) {
                            callback.onResult(recentList, trendingList, recommendedList);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }

                } catch (JSONException exc) {
                    exc.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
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

    public interface GroupSearchCallback {
        void onResult(ArrayList<GroupSearchResult> results);

        void onError(int code);
    }

    /**
     * Only the "terms" array is read. A missing "value" or "terms" returns an empty result instead
     * of an error.
     */
    public void searchGroupTerms(final Context context, final String query, final AppTypes.FilterType filterType, final ApiClient.GroupSearchCallback callback) {

        super.searchPublicGroups(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(), query, filterType, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject object) {

                try {
                    if (object.getBoolean("isSuccess")) {
                        ArrayList<GroupSearchResult> groupSearchResult = new ArrayList<>();

                        JSONObject json = object.optJSONObject("value");

                        if (json != null && json.has("terms")) {
                            JSONArray arr = json.getJSONArray("terms");

                            for (int i = 0; i < arr.length(); i++) {
                                groupSearchResult.add(new GroupSearchResult(arr.getJSONObject(i)));
                            }
                        }

                        if (callback != null) {
                            callback.onResult(groupSearchResult);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }

                } catch (JSONException exc) {
                    exc.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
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
     * Completes on isSuccess true. Any other outcome reports JSON_PARSE_ERROR, and the server's
     * errorCode is not forwarded.
     */
    public void requestPrivatePhotos(final Context context, final String userId, final ApiClient.CompletionCallback callback) {
        requestPrivatePic(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(), userId, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject object) {
                try {
                    if (object.getBoolean("isSuccess")) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }

                } catch (JSONException exc) {
                    exc.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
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
     * Same contract as requestPrivatePhotos: success completes, everything else is reported as
     * JSON_PARSE_ERROR or as the transport code.
     */
    public void grantPrivatePhotos(final Context context, final String userId, final ApiClient.CompletionCallback callback) {
        grantPrivatePic(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(), userId, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject object) {
                try {
                    if (object.getBoolean("isSuccess")) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }

                } catch (JSONException exc) {
                    exc.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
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
     * Same contract as requestPrivatePhotos. The userId is sent with the current user's id, and no local
     * state is changed.
     */
    public void revokePrivatePhotos(final Context context, final String userId, final ApiClient.CompletionCallback callback) {
        revokePrivatePic(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(), userId, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject object) {
                try {
                    if (object.getBoolean("isSuccess")) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }

                } catch (JSONException exc) {
                    exc.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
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
     * Loads the user list for the current user and delivers it as WPRFetisher objects, keeping the
     * server's order.
     */
    public void loadUsers(Context context, final UsersCallback callback) {
        fetchPrivatePicPermittedUsers(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(), new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject resp) {
                try {
                    // When "isSuccess" is false, the server's rejection is reported with the same
                    // JSON_PARSE_ERROR code as a malformed body. Callers cannot tell the two cases
                    // apart by the code.
                    if (resp.getBoolean("isSuccess")) {
                        JSONArray users = resp.optJSONArray("value");
                        ArrayList<WPRFetisher> list = new ArrayList<>();
                        for (int i = 0; users != null && i < users.length(); i++) {
                            list.add(new WPRFetisher(users.getJSONObject(i)));
                        }
                        if (callback != null) {
                            callback.onResult(list);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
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
     * Loads the home screen's groups. Which callback method reports success depends on whether the
     * response carries "myGroupsPreview".
     */
    public void loadHomeGroups(Context context, final HomeGroupsCallback callback) {
        super.fetchPublicGroupCategoryPreviewAll(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getInstance().getMySelf().getUserId(), new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject resp) {
                try {
                    if (resp.getBoolean("isSuccess")) {
                        ArrayList<PublicGroupCategory> categoriesList = new ArrayList<>();
                        JSONObject resultObject = resp.getJSONObject("value");

                        // load categories first
                        JSONArray categories = resultObject.getJSONArray("categories");
                        for (int i = 0; i < categories.length(); i++) {
                            PublicGroupCategory category = new PublicGroupCategory(categories.getJSONObject(i));
                            categoriesList.add(category);
                            // The image path is built from the category type. For example, type 3
                            // gives "<PUBLICGROUPSIMAGES>/wall/cat_3.png", which is then prefixed
                            // with the media URL. The request runs once per category, in the order
                            // the categories arrive.
                            ImageLoader.getInstance().loadImage(AppUtils.prefixWithMediaUrl(ConfigManager.getInstance().getConfig().getEndpoint("PUBLICGROUPSIMAGES") + "/wall/cat_" + category.getCategoryType() + ".png"), (ImageLoadingListener) null);
                        }

                        // A null or absent "myGroupsPreview" selects the category-preview layout,
                        // which reports through onHomeGroupsLoaded. Any other value selects the
                        // my-groups layout, which reports through onComplete. Exactly one of the
                        // two success callbacks fires per response.
                        if (resultObject.isNull("myGroupsPreview")) {
                            ArrayList<PublicGroup> myPublicGroups = new ArrayList<>();
                            ArrayList<PublicGroup> byInvitationGroups = new ArrayList<>();
                            ArrayList<PublicGroup> newGroups = new ArrayList<>();
                            ArrayList<PublicGroup> mostPopularGroups = new ArrayList<>();
                            ArrayList<WPRFetisher> users = new ArrayList<>();

                            JSONObject categoryPreviewObject = resultObject.getJSONObject("categoryPreview");
                            PublicGroupCategory category = new PublicGroupCategory(categoryPreviewObject.getJSONObject("category"));
                            // The "companyGroups" key feeds the list delivered to callers as
                            // companyGroups, held here as myPublicGroups.
                            JSONArray publicGroups = categoryPreviewObject.getJSONArray("companyGroups");
                            for (int i = 0; i < publicGroups.length(); i++) {
                                PublicGroup group = new PublicGroup(publicGroups.getJSONObject(i));
                                // Each group is tagged with the list it came from, so a group
                                // stays tied to its section after the lists are handed on. Here
                                // the tag is PUBLIC_ONLY.
                                group.setListType(PublicGroup.ListType.PUBLIC_ONLY);
                                myPublicGroups.add(group);
                            }

                            JSONArray byInvitationGroupsArray = categoryPreviewObject.getJSONArray("byInvitationGroups");
                            for (int i = 0; i < byInvitationGroupsArray.length(); i++) {
                                PublicGroup group = new PublicGroup(byInvitationGroupsArray.getJSONObject(i));
                                // These groups are tagged BY_INVITATION_ONLY, so they keep their
                                // section even if mixed with other lists later.
                                group.setListType(PublicGroup.ListType.BY_INVITATION_ONLY);
                                byInvitationGroups.add(group);
                            }

                            JSONArray newGroupsArray = categoryPreviewObject.getJSONArray("newGroups");
                            for (int i = 0; i < newGroupsArray.length(); i++) {
                                PublicGroup group = new PublicGroup(newGroupsArray.getJSONObject(i));
                                // These groups are tagged LATEST.
                                group.setListType(PublicGroup.ListType.LATEST);
                                newGroups.add(group);
                            }

                            JSONArray mostPopularGroupsArray = categoryPreviewObject.getJSONArray("mostPopularGroups");
                            for (int i = 0; i < mostPopularGroupsArray.length(); i++) {
                                PublicGroup group = new PublicGroup(mostPopularGroupsArray.getJSONObject(i));
                                // These groups are tagged MOST_POPULAR.
                                group.setListType(PublicGroup.ListType.MOST_POPULAR);
                                mostPopularGroups.add(group);
                            }

                            // Every array is read with getJSONArray, so a missing key throws. Any
                            // missing section makes the whole load report an error instead of
                            // delivering partial lists.
                            JSONArray usersArray = categoryPreviewObject.getJSONArray("users");
                            for (int i = 0; i < usersArray.length(); i++) {
                                WPRFetisher user = new WPRFetisher(usersArray.getJSONObject(i));
                                users.add(user);
                            }

                            callback.onHomeGroupsLoaded(categoriesList, category, myPublicGroups, byInvitationGroups, newGroups, mostPopularGroups, users);
                        } else {
                            ArrayList<PublicGroup> publicGroupsIManage = new ArrayList<>();
                            ArrayList<PublicGroup> publicGroupsImIn = new ArrayList<>();
                            ArrayList<WPRFetisher> users = new ArrayList<>();

                            // In this layout the groups are not tagged with a list type, unlike
                            // the category-preview branch.
                            JSONObject myGroupsPreviewObject = resultObject.getJSONObject("myGroupsPreview");
                            JSONArray manageArray = myGroupsPreviewObject.getJSONArray("groupsIManage");
                            for (int i = 0; i < manageArray.length(); i++) {
                                PublicGroup publicGroup = new PublicGroup(manageArray.getJSONObject(i));
                                publicGroupsIManage.add(publicGroup);
                            }

                            JSONArray inArray = myGroupsPreviewObject.getJSONArray("groupsImIn");
                            for (int i = 0; i < inArray.length(); i++) {
                                PublicGroup publicGroup = new PublicGroup(inArray.getJSONObject(i));
                                publicGroupsImIn.add(publicGroup);
                            }

                            JSONArray usersArray = myGroupsPreviewObject.getJSONArray("users");
                            for (int i = 0; i < usersArray.length(); i++) {
                                WPRFetisher user = new WPRFetisher(usersArray.getJSONObject(i));
                                users.add(user);
                            }
                            callback.onComplete(categoriesList, publicGroupsIManage, publicGroupsImIn, users);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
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
     * Loads the full group lists for one category type and delivers them all through a single
     * onCategoryGroupsLoaded call.
     */
    public void loadCategoryGroups(Context context, int categoryType, final CategoryGroupsCallback callback) {
        // fetchPublicGroupCategoryPreview takes the user id before the API key, which is the reverse of the
        // other request calls in this class.
        super.fetchPublicGroupCategoryPreview(context,
                GlobalData.getInstance().getMySelf().getUserId(),
                ConfigManager.getInstance().getConfig().getAppId(),
                categoryType,
                new SocialApi.JsonCallback() {
                    @Override
                    public void onJson(JSONObject resp) {
                        try {
                            if (resp.getBoolean("isSuccess")) {
                                JSONObject categoryObject = resp.getJSONObject("value");

                                ArrayList<PublicGroup> allPublicGroups = new ArrayList<>();
                                ArrayList<PublicGroup> allByInvitationGroups = new ArrayList<>();
                                ArrayList<PublicGroup> allNewGroups = new ArrayList<>();
                                ArrayList<PublicGroup> allPopularGroups = new ArrayList<>();
                                ArrayList<WPRFetisher> usersList = new ArrayList<>();

                                PublicGroupCategory category = new PublicGroupCategory(categoryObject.getJSONObject("category"));

                                // Groups loaded for a single category are not tagged with a list
                                // type, unlike the home-preview lists.
                                JSONArray allPublicGroupsArray = categoryObject.getJSONArray("companyGroups");
                                for (int i = 0; i < allPublicGroupsArray.length(); i++) {
                                    PublicGroup group = new PublicGroup(allPublicGroupsArray.getJSONObject(i));
                                    allPublicGroups.add(group);
                                }
                                JSONArray allByInvitationGroupsArray = categoryObject.getJSONArray("byInvitationGroups");
                                for (int i = 0; i < allByInvitationGroupsArray.length(); i++) {
                                    PublicGroup group = new PublicGroup(allByInvitationGroupsArray.getJSONObject(i));
                                    allByInvitationGroups.add(group);
                                }
                                JSONArray allNewGroupsArray = categoryObject.getJSONArray("newGroups");
                                for (int i = 0; i < allNewGroupsArray.length(); i++) {
                                    PublicGroup group = new PublicGroup(allNewGroupsArray.getJSONObject(i));
                                    allNewGroups.add(group);
                                }
                                JSONArray allPopularGroupsArray = categoryObject.getJSONArray("mostPopularGroups");
                                for (int i = 0; i < allPopularGroupsArray.length(); i++) {
                                    PublicGroup group = new PublicGroup(allPopularGroupsArray.getJSONObject(i));
                                    allPopularGroups.add(group);
                                }
                                JSONArray usersArray = categoryObject.getJSONArray("users");
                                for (int i = 0; i < usersArray.length(); i++) {
                                    WPRFetisher user = new WPRFetisher(usersArray.getJSONObject(i));
                                    usersList.add(user);
                                }
                                callback.onCategoryGroupsLoaded(category, allPublicGroups, allByInvitationGroups, allNewGroups, allPopularGroups, usersList);
                            } else {
                                if (callback != null) {
                                    callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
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
     * Loads the groups the current user manages and the groups the user has joined, together with
     * the related users.
     */
    public void loadManagedGroups(Context context, final ManagedGroupsCallback callback) {
        super.fetchMyGroups(context,
                ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getInstance().getMySelf().getUserId(),
                new SocialApi.JsonCallback() {
                    @Override
                    public void onJson(JSONObject resp) {
                        try {
                            if (resp.getBoolean("isSuccess")) {
                                ArrayList<PublicGroup> allManageGroups = new ArrayList<>();
                                ArrayList<PublicGroup> allJoinedGroups = new ArrayList<>();
                                ArrayList<WPRFetisher> usersList = new ArrayList<>();

                                JSONObject valueObject = resp.getJSONObject("value");
                                JSONArray manageGroupJSONArray = valueObject.getJSONArray("groupsIManage");
                                for (int i = 0; i < manageGroupJSONArray.length(); i++) {
                                    PublicGroup group = new PublicGroup(manageGroupJSONArray.getJSONObject(i));
                                    allManageGroups.add(group);
                                }
                                JSONArray joinedGroupJSONArray = valueObject.getJSONArray("groupsImIn");
                                for (int i = 0; i < joinedGroupJSONArray.length(); i++) {
                                    PublicGroup group = new PublicGroup(joinedGroupJSONArray.getJSONObject(i));
                                    allJoinedGroups.add(group);
                                }
                                JSONArray usersArray = valueObject.getJSONArray("users");
                                for (int i = 0; i < usersArray.length(); i++) {
                                    WPRFetisher user = new WPRFetisher(usersArray.getJSONObject(i));
                                    usersList.add(user);
                                }
                                callback.onManagedGroupsLoaded(allManageGroups, allJoinedGroups, usersList);
                            } else {
                                if (callback != null) {
                                    callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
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
     * Loads every group category, keeping the server's order.
     */
    public void loadCategories(Context context, final GroupCategoriesCallback callback) {
        super.fetchPublicGroupCategories(context,
                ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getInstance().getMySelf().getUserId(),
                new SocialApi.JsonCallback() {
                    @Override
                    public void onJson(JSONObject resp) {
                        try {
                            if (resp.getBoolean("isSuccess")) {
                                ArrayList<PublicGroupCategory> categoriesList = new ArrayList<>();
                                JSONArray categoriesArray = resp.getJSONArray("value");
                                for (int i = 0; i < categoriesArray.length(); i++) {
                                    PublicGroupCategory category = new PublicGroupCategory(categoriesArray.getJSONObject(i));
                                    categoriesList.add(category);
                                }
                                callback.onCategoriesLoaded(categoriesList);
                            } else {
                                if (callback != null) {
                                    callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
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
     * Loads the members, invited users and removed users of one group. The lists are passed to the
     * callback in that order.
     */
    public void loadGroupMembers(Context context, String groupId, final MembersCallback callback) {
        fetchChatUsers(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getGlobal().getMySelf().getUserId(), groupId, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject resp) {
                try {
                    if (resp.getBoolean("isSuccess")) {
                        ArrayList<WPRFetisher> members = new ArrayList<>();
                        ArrayList<WPRFetisher> invited = new ArrayList<>();
                        ArrayList<WPRFetisher> removed = new ArrayList<>();
                        JSONObject values = resp.getJSONObject("value");
                        // optJSONArray yields null for a missing or non-array key. Each section is
                        // therefore optional, and an absent section arrives as an empty list
                        // rather than failing the load.
                        JSONArray membersArray = values.optJSONArray("members");
                        if (membersArray != null) {
                            for (int i = 0; i < membersArray.length(); i++) {
                                members.add(new WPRFetisher(membersArray.getJSONObject(i)));
                            }
                        }
                        JSONArray invitedArray = values.optJSONArray("invited");
                        if (invitedArray != null) {
                            for (int i = 0; i < invitedArray.length(); i++) {
                                invited.add(new WPRFetisher(invitedArray.getJSONObject(i)));
                            }
                        }
                        JSONArray removedArray = values.optJSONArray("removed");
                        if (removedArray != null) {
                            for (int i = 0; i < removedArray.length(); i++) {
                                removed.add(new WPRFetisher(removedArray.getJSONObject(i)));
                            }
                        }
                        if (callback != null) {
                            callback.onMembersLoaded(members, invited, removed);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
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
     * Passes the object on to the config parser.
     */
    private void applyAdditionalData(JSONObject config, Context context) {
        ConfigManager.getInstance().parseConfig(config, context);
    }

    public interface ErrorListener {
        public void onError(int code);
    }

    private void parseSearchResult(Context context, JSONObject object, boolean islist) throws JSONException {
        if (AppPreferences.getInstance().isDebug(context))
            Log.d(this.getClass().getName(), "Started parcing search result");
        // A null or absent "value" skips the parsing, including the closing debug log.
        if (!object.isNull("value")) {
            JSONObject valueObject = object.getJSONObject("value");
            // "users" is read only when "total" is positive, so a response with a total of zero
            // needs no users array.
            if (valueObject.getInt("total") > 0) {
                JSONArray array = valueObject.getJSONArray("users");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject fetisherObject = array.getJSONObject(i);
                    String userId = fetisherObject.getString("id");
                    for (WPRFetisher fetisher : GlobalData.getGlobal().getFetisherList()) {
                        if (fetisher.getUserId().equals(userId)) {
                        }
                    }
                }
            }
            if (AppPreferences.getInstance().isDebug(context))
                Log.d(this.getClass().getName(), "Finished parcing search result");
        }
    }

    /**
     * Returns users in the server's order. A missing or non-array "value" throws to the caller.
     */
    private ArrayList<WPRFetisher> parseUsers(Context context, JSONObject object) throws JSONException {
        ArrayList<WPRFetisher> users = new ArrayList<>();
        JSONArray usersArray = object.getJSONArray("value");
        for (int i = 0; i < usersArray.length(); i++) {
            users.add(new WPRFetisher(usersArray.getJSONObject(i)));
        }
        return users;
    }

    /**
     * Sets the current user from the response's "value" object. A JSON error is logged and
     * otherwise ignored.
     */
    private void applyCurrentUser(JSONObject object) {
        try {
            JSONObject valueObject = object.getJSONObject("value");
            // The current user is replaced before the token is read, so a JSON error while reading
            // the token still leaves the new user set.
            GlobalData.getInstance().setMySelf(new MySelf(valueObject));
            Log.i(getClass().getName(), GlobalData.getInstance().getMySelf().getUsername() + "");
            JSONObject additionalObject = object.optJSONObject("additionalData");
            // The token is replaced only when "additionalData" exists and its "token" is non-null.
            // Otherwise the previously stored token stays in place.
            if (additionalObject != null && !additionalObject.isNull("token")) {
                String token = additionalObject.getString("token");
                ConfigManager.getInstance().setToken(token);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills only the id and username of the given profile. If either key is missing, neither is
     * set, because the exception is thrown before the setters run.
     */
    private void fillSelfProfile(JSONObject object, MySelf profile) {
        try {
            JSONObject valueObj = object.getJSONObject("value");
            String id = valueObj.getString("id");
            String username = valueObj.getString("username");
            profile.setUserId(id);
            profile.setUsername(username);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the "link" string from "value", or null when either key is missing.
     */
    private String getLink(JSONObject object) {
        try {
            JSONObject valueObject = object.getJSONObject("value");
            return valueObject.getString("link");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Applies an upload response either to the given file or, when the file is null, directly to
     * the current user's profile images. A JSON error leaves any fields set so far in place.
     */
    private void applyUploadedImage(JSONObject object, FileModel file) {
        try {
            JSONObject valueObject = object.getJSONObject("value");
            if (file != null) {
                // The FileModel is refreshed from the response before its fields are read, so the
                // profile picture gets the server's values.
                file.loadFromJson(valueObject);
                // the first image of the profile also becomes the profile picture
                if (file.getFileCategory() == AppTypes.GroupCategory.NONE && file.getOrder() == 0) {
                    GlobalData.getInstance().getMySelf().setFullPicture(file.getFullImage());
                    GlobalData.getInstance().getMySelf().setProfilePicture(file.getProfileImage());
                    // The copy stored in photo slot 0 is updated field by field so that it matches
                    // the uploaded file. If that slot is empty, only the profile URLs change.
                    FileModel profileImage = GlobalData.getInstance().getMySelf().findFileByIndex(0);
                    if (profileImage != null) {
                        profileImage.setId(file.getId());
                        profileImage.setProfileImage(file.getProfileImage());
                        profileImage.setFullImage(file.getFullImage());
                        profileImage.setStatus(file.getStatus());
                        profileImage.setFileCategory(file.getFileCategory());
                    }
                }
            } else {
                // Without a FileModel, only the two profile image URLs are updated. Each URL is
                // prefixed with the media URL before it is stored.
                GlobalData.getInstance().getMySelf().setFullPicture(AppUtils.prefixWithMediaUrl(valueObject.getString("fullImage")));
                GlobalData.getInstance().getMySelf().setProfilePicture(AppUtils.prefixWithMediaUrl(valueObject.getString("profileImage")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the chat board from a response. A JSON error stops the work at the point of failure,
     * so the time difference may already be saved when the board is not.
     */
    private void applyChatBoard(Context context, JSONObject object) {
        try {
            JSONObject valueObject = object.getJSONObject("value");
            // The time difference is stored under the current user's id before the board is built,
            // which keeps the values of different accounts apart.
            AppPreferences.getInstance().setDiffTime(context, valueObject.getString("diffTime"), GlobalData.getGlobal().getMySelf().getUserId());
            ChatBoard chatBoard = new ChatBoard(valueObject);
            // The first board received becomes the global board and is saved in full. Later boards
            // are merged into the existing board, not replacing it.
            if (GlobalData.getGlobal().getChatBoard() == null) {
                GlobalData.getGlobal().setChatBoard(chatBoard);
                chatBoard.saveAll(context);
            } else {
                GlobalData.getGlobal().getChatBoard().mergeBoard(context, chatBoard);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Two success shapes: onHomeGroupsLoaded for a category preview and onComplete for a preview
     * of the user's own groups. Only one of them is called per load.
     */
    public interface HomeGroupsCallback {
        public void onHomeGroupsLoaded(ArrayList<PublicGroupCategory> allCategories, PublicGroupCategory category,
                                       ArrayList<PublicGroup> companyGroups,
                                       ArrayList<PublicGroup> byInvitationGroups,
                                       ArrayList<PublicGroup> newGroups,
                                       ArrayList<PublicGroup> popularGroups, ArrayList<WPRFetisher> usersList);

        public void onComplete(ArrayList<PublicGroupCategory> categoriesList, ArrayList<PublicGroup> publicGroupsIManage, ArrayList<PublicGroup> publicGroupsImIn, ArrayList<WPRFetisher> users);
        public void onError(int code);
    }

    public interface CategoryGroupsCallback {
        public void onCategoryGroupsLoaded(PublicGroupCategory category,
                                           ArrayList<PublicGroup> companyGroups,
                                           ArrayList<PublicGroup> byInvitationGroups,
                                           ArrayList<PublicGroup> newGroups,
                                           ArrayList<PublicGroup> popularGroups, ArrayList<WPRFetisher> usersList);

        public void onError(int code);
    }

    public interface ManagedGroupsCallback {
        public void onManagedGroupsLoaded(ArrayList<PublicGroup> managedGroups, ArrayList<PublicGroup> joinedGroups,
                                          ArrayList<WPRFetisher> usersList);

        public void onError(int code);
    }

    public interface GroupCategoriesCallback {
        public void onCategoriesLoaded(ArrayList<PublicGroupCategory> categoriesList);

        public void onError(int code);
    }

    /**
     * An absent section of the response is delivered as an empty list, never as null.
     */
    public interface MembersCallback {
        public void onMembersLoaded(ArrayList<WPRFetisher> members,
                                    ArrayList<WPRFetisher> invited,
                                    ArrayList<WPRFetisher> removed);

        public void onError(int code);
    }

    /**
     * onResult receives the users in the order the server returned them.
     */
    public interface UsersCallback {
        void onResult(ArrayList<WPRFetisher> users);

        void onError(int errorCode);
    }

    /**
     * "value" is parsed into the shared MySelf first. The user id is then read back from it, so
     * that order must be kept.
     */
    private void saveMySelf(Context context, JSONObject response) {
        try {
            JSONObject all = response.getJSONObject("value");
            GlobalData.getInstance().setMySelf(new MySelf(all));
            // The stored user id is the one later used as the key for the diff time and sequence
            // in handleChats.
            AppPreferences.getInstance().setUserId(context, GlobalData.getInstance().getMySelf().getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This reads the "obj" key, not "value" like the other parsers. On a parse error it returns
     * whatever items were built before the failure, possibly an empty list.
     */
    private ArrayList<LocalizedLabels> parseItems(Context context, JSONObject response) {
        ArrayList<LocalizedLabels> labels = new ArrayList<>();
        try {
            JSONArray array = response.getJSONArray("obj");
            for (int i = 0; i < array.length(); i++) {
                labels.add(new LocalizedLabels(context, array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return labels;
    }

    /**
     * This defaults to true, so a missing or malformed "isExists" reports that the item exists.
     */
    private boolean readIsExists(JSONObject response) {
        boolean status = true;
        try {
            status = response.getJSONObject("value").getBoolean("isExists");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Entries are keyed by userTargetId. A repeated id overwrites the earlier text, and on error
     * the entries before the bad one remain cached.
     */
    private void storeUserTexts(JSONObject response) {
        try {
            JSONArray array = response.getJSONArray("value");
            for (int i = 0; i < array.length(); i++) {
                JSONObject text = array.getJSONObject(i);
                GlobalData.getGlobal().getStringCache().put(text.getString("userTargetId"), text.getString("text"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleChats(Context context, JSONObject response, boolean handleDiff) {
        try {
            // A null "value" is treated as no change, and nothing is stored.
            if (!response.isNull("value")) {
                JSONObject all = response.getJSONObject("value");
                if (handleDiff) {
                    // Diff time and sequence are stored under the current user id. getMySelf()
                    // must already be set, otherwise the NullPointerException catch below ends the
                    // whole update.
                    AppPreferences.getInstance().setDiffTime(context, all.getString("difftime"), GlobalData.getInstance().getMySelf().getUserId());
                    AppPreferences.getInstance().setLastSeq(context, all.getString("seq"), GlobalData.getInstance().getMySelf().getUserId());
                }
                // "chats" can arrive as a JSONArray. In that case no conversation is touched.
                Object chats = all.get("chats");
                if (!(chats instanceof JSONArray)) {
                    JSONObject chatsJson = (JSONObject) chats;
                    Iterator<String> keys = chatsJson.keys();
                    // This counter only advances in debug mode and is used only for logging.
                    int numDiffMessages = 0;
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Entries whose value is not a JSONObject are skipped without error.
                        if (chatsJson.get(key) instanceof JSONObject) {
                            if (AppPreferences.getInstance().isDebug(context)) {
                                numDiffMessages++;
                                Log.i(getClass().getName(), "numDiffMessages = " + numDiffMessages);
                            }
                            JSONObject lead = (JSONObject) chatsJson.get(key);
                            // An unknown key creates a new conversation, while a known key merges
                            // into the cached one. Both paths persist that single chat right away.
                            if (!ChatCache.getInstance().getChats().containsKey(key)) {
                                ChatConversation chatConversation = new ChatConversation(lead);
                                ChatCache.getInstance().getChats().put(key, chatConversation);
                                ChatCache.getInstance().saveChat(context, key);
                            } else {
                                // This cast assumes every cache entry under a chat key is a
                                // ChatConversation.
                                ChatConversation chatConversation = ChatCache.getInstance().getChats().get(key);
                                chatConversation.mergeJson(lead);
                                ChatCache.getInstance().saveChat(context, key);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Failures are logged only in debug mode. Chats saved before the failure stay cached
            // and persisted, so one bad entry cannot roll back the earlier ones.
            if (AppPreferences.getInstance().isDebug(context)) {
                e.printStackTrace();
            }
        } catch (NullPointerException n) {
            if (AppPreferences.getInstance().isDebug(context)) {
                n.printStackTrace();
            }
        }
    }

    /**
     * This appends to the recent events and never clears them first, so calling it twice
     * duplicates entries.
     */
    private void handleEvents(Context context, JSONObject response) {
        try {
            JSONArray all = response.getJSONArray("value");
            for (int i = 0; i < all.length(); i++) {
                GlobalData.getGlobal().getRecentEvents().add(new Event(all.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The global events or backup events are replaced only after every item parses. On failure the
     * partial list is still returned but not stored.
     */
    private ArrayList<Event> parseEvents(JSONObject response, boolean backup) {
        ArrayList<Event> events = new ArrayList<>();
        try {
            JSONArray all = response.getJSONArray("value");
            for (int i = 0; i < all.length(); i++) {
                events.add(new Event(all.getJSONObject(i)));
            }
            if (backup) {
                GlobalData.getGlobal().setBackupEvents(events);
            } else {
                GlobalData.getGlobal().setEvents(events);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return events;
    }

    /**
     * On a parse error this returns the images parsed so far, possibly none.
     */
    private ArrayList<com.pelrorel.social_core_lib.entities.EventImage> parseEventImages(JSONObject response) {
        ArrayList<com.pelrorel.social_core_lib.entities.EventImage> images = new ArrayList<>();
        try {
            JSONArray all = response.getJSONArray("value");
            for (int i = 0; i < all.length(); i++) {
                images.add(new com.pelrorel.social_core_lib.entities.EventImage(all.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return images;
    }

    // Groups consecutive surveys by subject, sorts each group and stores it reversed;
    // subjects are cleared when there is only one group.
    private void handleSurveys(Context context, JSONObject response) {
        try {
            JSONArray all = response.getJSONArray("value");
            // The survey list is cleared before parsing. If a JSONException occurs midway, the
            // list keeps only the groups already appended.
            GlobalData.getGlobal().getSurveys().clear();
            String prevSubject = "";
            ArrayList<Survey> queue = new ArrayList<>();
            int items = 0;
            for (int i = 0; i < all.length(); i++) {
                Survey survey = new Survey(context, all.getJSONObject(i));
                // prevSubject starts empty, so the first survey adopts its own subject. Any survey
                // with an empty subject also re-seeds it, which means an empty-subject survey is
                // always treated as matching.
                if (prevSubject.isEmpty()) {
                    prevSubject = survey.getSubject();
                }
                // The last survey always flushes the batch. For subjects A, A, B, the flush at
                // index 2 stores A, A and then B as a batch of its own.
                boolean changed = survey.getSubject() != null && !survey.getSubject().equals(prevSubject);
                if (changed || i == all.length() - 1) {
                    prevSubject = survey.getSubject();
                    boolean added = false;
                    // On the final index a survey of the same subject joins the batch before
                    // sorting. If it were added afterwards it would be left in the queue and never
                    // stored.
                    if (i == all.length() - 1 && !changed) {
                        added = true;
                        queue.add(survey);
                    }
                    // mergeSort returns the list that is used from here on. The reverse then flips
                    // that sorted order before it is appended.
                    queue = MergeSorter.mergeSort(queue);
                    Collections.reverse(queue);
                    GlobalData.getGlobal().getSurveys().addAll(queue);
                    // The queue is cleared before the current survey is added, so each batch holds
                    // only one run of subjects.
                    queue.clear();
                    items++;
                    queue.clear();
                    // When the subject changed on an earlier index, the current survey opens the
                    // next batch instead of the one just flushed.
                    if (!added) {
                        queue.add(survey);
                        // On the final index nothing follows, so that batch is stored now.
                        if (i == all.length() - 1) {
                            GlobalData.getGlobal().getSurveys().addAll(queue);
                            queue.clear();
                            items++;
                        }
                    }
                } else {
                    queue.add(survey);
                }
            }
            // items counts flushes. With zero or one group, subject headers would add nothing, so
            // every subject is blanked. An empty array also leaves the survey list cleared.
            if (items <= 1) {
                for (Survey survey : GlobalData.getGlobal().getSurveys()) {
                    survey.setSubject("");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public interface SaveCallback {
        void onSuccess();

        void onError(int error_code);
    }

    public interface SendCallback {
        void onSuccess();

        void onError(int error_code);
    }

    public interface ActionCallback3 {
        void onSuccess();

        void onError(int error_code);
    }

    public interface RemoveCallback {
        void onSuccess();

        void onError(int error_code);
    }

    public interface ActivityResultListener {
        void onError(int error_code);

        void onResult(Activity userActivity);
    }

    public interface DoneListener {
        /**
         * DoneListener has no error path, so onDone is its only signal.
         */
        void onDone();
    }

    public interface StatusErrorCallback {
        void onError(int error_code);
    }

    public interface StatusCallback {
        void onSuccess();

        void onError(int error_code);
    }

    public interface UpdateErrorCallback {
        void onError(int error_code);
    }

    public interface UpdateDoneCallback {
        void onSuccess();

        void onError(int error_code);
    }

    public interface FailureErrorListener {

        void onError(int error_code);
    }

    public interface MySelfResultCallback {
        void onError(int error_code);

        void onResult(MySelf mySelf);
    }

    public interface SyncErrorCallback {
        void onError(int error_code);
    }

    public interface SyncCallback {
        void onSuccess();

        void onError(int error_code);
    }

    public interface LimitErrorCallback {
        void onError(int error_code);
    }

    public interface LimitCallback {
        void onSuccess();

        void onError(int error_code);
    }

    public interface FinishCallback {
        void onSuccess();

        void onError(int error_code);
    }

    public interface AcceptCallback {
        void onSuccess();

        void onError(int error_code);
    }

    public interface RejectCallback {
        void onSuccess();

        void onError(int error_code);
    }

    public interface JsonResultCallback {
        void onError(int error_code);

        void onResult(JSONObject response);
    }

    public interface CallbackJsonBool {
        /**
         * The array arrives together with an integer action supplied by the caller.
         */
        void onResult(JSONArray array, int action);
    }
}
