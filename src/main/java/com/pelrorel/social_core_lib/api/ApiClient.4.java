package com.pelrorel.social_core_lib.api;


import com.pelrorel.resources.R;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.Competition;
import com.pelrorel.social_core_lib.entities.EliteInfoElement;
import com.pelrorel.social_core_lib.entities.EliteType;
import com.pelrorel.social_core_lib.entities.FaqContent;
import com.pelrorel.social_core_lib.entities.LocalizedLabels;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.entities.PhotosConfigFile;
import com.pelrorel.social_core_lib.entities.StoreProducts;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.enumerators.Error;
import com.pelrorel.social_core_lib.utils.AppSettings;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.LocaleUnits;
import com.pelrorel.social_core_lib.utils.GPS;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient extends SocialApi {

    /**
     * Loads the "photos" config and stores it globally as PhotosConfigFile before passing the raw
     * JSON to the callback.
     */
    public void fetchPhotosConfig(final Context context, final JsonObjectCallback callback) {
        fetchConfigObject(context, ConfigManager.getInstance().getConfig().getAppId(), "photos", new JsonCallback() {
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
        fetchConfigArray(context, ConfigManager.getInstance().getConfig().getAppId(), "elites", new JsonArrayCallback() {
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
        fetchConfigArray(context, ConfigManager.getInstance().getConfig().getAppId(), "elite_types", new JsonArrayCallback() {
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
        fetchConfigObject(context, ConfigManager.getInstance().getConfig().getAppId(), "help_content_html", new JsonCallback() {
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
        fetchConfigText(context, ConfigManager.getInstance().getConfig().getAppId(), "terms_and_conds", new StringCallback() {
            @Override
            public void onResult(String result) {
                if(callback != null) {
                    callback.onResult(result);
                }
            }
        }, new CodeCallback() {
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
        getBillingMatrix(context, ConfigManager.getInstance().getConfig().getAppId(), String.valueOf(AppTypes.Platform.ANDROID.getCode()), new JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if(json.getBoolean("isSuccess")) {
                        // StoreProducts is replaced only on success; on failure the previously
                        // stored products stay in GlobalData.
                        GlobalData.getGlobal().setStoreProducts(new StoreProducts(json.getJSONObject("value")));
                        if(callback != null) {
                            callback.onSuccess();
                        }
                    }else {
                        // The error description is logged from "errorCode", while the callback
                        // below receives "errorId"; both keys must be present or the JSON catch
                        // block runs instead.
                        if(AppSettings.getInstance().isDebug(context)) {
                            Error error = new Error(json.getInt("errorCode"));
                            Log.d(getClass().getName(), error.getDescription(context));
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
    public void updateUserSetting(Context context, final String key, final String value, final ResumeCallback callback) {
        editGroup(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getInstance().getMySelf().getUserId(), key, value, new JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if(json.getBoolean("isSuccess")) {
                        // The local copy is updated only after the server reports success, so a
                        // failed call leaves local and server values as they were.
                        GlobalData.getGlobal().getChatBoard().setKey(key).setValue(value);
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
        removeGroupMembers(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getInstance().getMySelf().getUserId(), groupId, userIds, new JsonCallback() {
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
        addGroupMembers(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getInstance().getMySelf().getUserId(), groupId, userIds, new JsonCallback() {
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
                AppSettings.getInstance().getRegistrationId(context),
                Integer.valueOf(context.getString(R.string.app_version)),
                LocaleUnits.getLanguage(context),
                AppSettings.getInstance().getAppsFlyerId(context), new JsonCallback() {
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
    public void pingLocation(final Context context, String userId, String token, GPS gps, boolean isAnonymous) {
        // A stored static location takes precedence over the given one
        GPS staticGps = AppSettings.getInstance().getStaticGps(context);
        // A non-null static GPS always replaces the given gps, even when the given one is
        // non-null.
        if(staticGps != null) {
            gps = staticGps;
        }
        ping(context, userId, token, gps, isAnonymous, new JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if(json.getBoolean("isSuccess")) {
                        if(AppSettings.getInstance().isDebug(context)) {
                            Log.d(getClass().getName(), "Successfully pinged location");
                        }
                        // The tracking event is sent only on a successful ping, never on rejection
                        // or parse failure.
                        AppUtils.trackEvent(context, "Ping (Online)", "ping", null);
                    }
                    else {
                        if(AppSettings.getInstance().isDebug(context)) {
                            Error error = new Error(json.getInt("errorCode"));
                            Log.d(getClass().getName(), error.getDescription(context));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(AppSettings.getInstance().isDebug(context)) {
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
        getUser(context, ConfigManager.getInstance().getConfig().getAppId(), token, GlobalData.getGlobal().getMySelf() != null ? GlobalData.getGlobal().getMySelf().getUserId() : token, new JsonCallback() {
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
                        if(AppSettings.getInstance().isDebug(context)) {
                            Error error = new Error(json.getInt("errorCode"));
                            Log.d(getClass().getName(), error.getDescription(context));
                        }
                        if (callback != null) {
                            callback.onError(json.getInt("errorId"));
                        }
                    }
                } catch (JSONException e) {
                    // The stack trace is printed only in debug builds here, unlike the other
                    // methods in this class.
                    if(AppSettings.getInstance().isDebug(context)) {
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
        fetchConfigObject(context, ConfigManager.getInstance().getConfig().getAppId(), "dekadom_priveleges", new JsonCallback() {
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
        buySubscription(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getInstance().getMySelf().getUserId(), String.valueOf(AppTypes.Platform.ANDROID.getCode()), purchase, orderId, signature, token, new JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if(json.getBoolean("isSuccess")) {
                        // Clears the saved subscription process before anything else, so a later
                        // failure in the tracking calls below cannot leave a completed purchase
                        // marked as pending.
                        AppSettings.getInstance().saveSubscriptionProcess(context, false, null, null);
                        // Replaces the global MySelf with the server copy, so readers of
                        // GlobalData see the updated user before doneCallback runs.
                        GlobalData.getGlobal().setMySelf(new MySelf(json.getJSONObject("value")));
                        // All three analytics reports are sent only when shouldTrack is true; the
                        // server-side purchase is recorded either way.
                        if(shouldTrack) {
                            Tracker tracker = GoogleAnalytics.getInstance(context).newTracker(ConfigManager.getInstance().getConfig().getAnalyticsTrackingId());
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
                        if(AppSettings.getInstance().isDebug(context)) {
                            Error error = new Error(json.getInt("errorCode"));
                            Log.d(getClass().getName(), error.getDescription(context));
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
        buyCredit(context, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getInstance().getMySelf().getUserId(), String.valueOf(AppTypes.Platform.ANDROID.getCode()), purchase, orderId, signature, token, new JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if(json.getBoolean("isSuccess")) {
                        // Clears the saved buy-credit process first, as in the subscription flow,
                        // before the user is replaced and tracking runs.
                        AppSettings.getInstance().saveBuyCreditProcess(context, false, null, null);
                        GlobalData.getGlobal().setMySelf(new MySelf(json.getJSONObject("value")));
                        if(shouldTrack) {
                            Tracker tracker = GoogleAnalytics.getInstance(context).newTracker(ConfigManager.getInstance().getConfig().getAnalyticsTrackingId());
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
                        if(AppSettings.getInstance().isDebug(context)) {
                            Error error = new Error(json.getInt("errorCode"));
                            Log.d(getClass().getName(), error.getDescription(context));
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
    public static interface CursorDoneCallback {
        public void onComplete();
        public void onError(int errorCode);
    }
    public static interface CursorCallback {
        public void onError(int errorCode);
    }
    public static interface ResultListener {
        public void onSuccess();
        public void onError(int errorCode);
    }
    public static interface ErrorCodeListener {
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
    public static interface CompetitionCallback {
        public void onSuccess();
        public void onError(int errorCode);
    }
    public static interface CompetitionListCallback {
        public void onSuccess(ArrayList<Competition> list);
        public void onError(int errorCode);
    }

    public static interface CompetitionMapCallback {
        public void onSuccess(HashMap<String, Competition> list);
        public void onError(int errorCode);
    }
    public static interface ReplyDoneCallback {
        public void onSuccess();
        public void onError(int errorCode);
    }
    public static interface ArrayResultCallback {
        public void onSuccess(JSONArray json);
        public void onError(int errorCode);
    }

    public static interface ArrayCallback {
        public void onSuccess(JSONArray json);
        public void onError(int errorCode);
    }
    public static interface ActionCallback2 {
        public void onSuccess();
        public void onError(int errorCode);
    }
    public static interface CodeCallback2 {
        public void onError(int errorCode);
    }
    public static interface CodeListener2 {
        public void onError(int errorCode);
    }
    public static interface ActionListener2 {
        public void onSuccess();
        public void onError(int errorCode);
    }
    public static interface ConfigErrorCallback {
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
    public static interface CompletionListener {
        public void onSuccess();
        public void onError(int errorCode);
    }
    public static interface CodeListener {
        public void onError(int errorCode);
    }
    public static interface ActionListener3 {
        public void onSuccess();
        public void onError(int errorCode);
    }
    public static interface CompletionCallback2 {
        public void onSuccess();
    }
    public static interface ListDataCallback {
        public void onResult(ArrayList<LocalizedLabels> results);
    }

}
