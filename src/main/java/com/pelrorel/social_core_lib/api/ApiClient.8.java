package com.pelrorel.social_core_lib.api;

import android.content.Context;
import android.util.Log;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.chatutils.FetchRecord;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.FileUploadCategory;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.enumerators.Error;
import com.pelrorel.social_core_lib.products.Gift;
import com.pelrorel.social_core_lib.products.GiftsManager;
import com.pelrorel.social_core_lib.products.Product;
import com.pelrorel.social_core_lib.useractivities.Activity;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.LocaleUnits;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the raw SocialApi calls for the current user: each method passes the app token from
 * ConfigManager and the own user id from GlobalData, then turns the server envelope {isSuccess,
 * value, errorCode} into a typed callback.
 */
public class ApiClient extends SocialApi {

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

    public interface FailureCallback {
        void onError(int errorCode);
    }

    public interface ActionCallback {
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
        createGroup(context, ConfigManager.getInstance().getConfig().getAppToken(),
                GlobalData.getGlobal().getMySelf().getUserId(),
                contactTelephones, members, activityId, new SocialApi.JsonCallback() {
                    @Override
                    public void onJson(JSONObject result) {
                        try {
                            if (result.getBoolean("isSuccess")) {
                                String res = result.getJSONObject("value").getString("chatId");
                                if (activityId != null) {
                                    // This looks up the activity through GlobalData.getInstance(),
                                    // while the token and user id come from getGlobal(). Only a
                                    // matching activity is updated; an unknown id is skipped
                                    // silently.
                                    Activity acti = GlobalData.getInstance().getMySelf().findActivityById(activityId);
                                    if (acti != null) acti.setChatId(res);
                                }
                                // The typing signal is only sent when the context is a
                                // BaseActivity; other contexts, such as a service, skip it and
                                // still get the result.
                                if (context instanceof BaseActivity) {
                                    BaseActivity activity = (BaseActivity) context;
                                    activity.sendTypingSignal(res);
                                }
                                // The chat id goes to the caller only after the activity link and
                                // the typing signal are set up.
                                if (callback != null) callback.onResult(res);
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
    public void inviteChatMembers(Context context, String chatId, ArrayList<String> members, final ChatMembersCallback callback) {
        becomeElite(context, ConfigManager.getInstance().getConfig().getAppToken(),
                GlobalData.getGlobal().getMySelf().getUserId(), chatId,
                members, new SocialApi.JsonCallback() {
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
        getGifts2(context, ConfigManager.getInstance().getConfig().getAppToken(),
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
        sendGift(context, ConfigManager.getInstance().getConfig().getAppToken(), GlobalData.getGlobal().getMySelf().getUserId(), targetUserId, productType,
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
        fetchEliteCount(context, ConfigManager.getInstance().getConfig().getAppToken(), GlobalData.getGlobal().getMySelf().getUserId(),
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
        fetchUploadCategories(context, ConfigManager.getInstance().getConfig().getAppToken(), GlobalData.getGlobal().getMySelf().getUserId(),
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
        fetchShareUrl(context, ConfigManager.getInstance().getConfig().getAppToken(), GlobalData.getGlobal().getMySelf().getUserId(),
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
        sendScreenView(context, ConfigManager.getInstance().getConfig().getAppToken(),
                GlobalData.getGlobal().getMySelf().getUserId(),
                GlobalData.getGlobal().getLocation() != null ?
                        GlobalData.getGlobal().getLocation() : null, screenValue,
                AppTypes.Platform.ANDROID,
                new JsonCallback() {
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
        super.fetchMessageInfo(context, ConfigManager.getInstance().getConfig().getAppToken(), GlobalData.getGlobal().getMySelf().getUserId(), messageId, new JsonCallback() {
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
                        // A server-side failure only logs, and the callback gets neither onResult
                        // nor onError, so the caller is never told the request ended.
                        if (AppPreferences.getInstance().isDebug(context)) {
                            Log.d(getClass().getName(), "Error getting message info for " + messageId);
                        }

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
        super.editRelation(context, ConfigManager.getInstance().getConfig().getAppToken(), GlobalData.getGlobal().getMySelf().getUserId(), status, description,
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
        updateSettings(context, ConfigManager.getInstance().getConfig().getAppToken(), GlobalData.getGlobal().getMySelf().getUserId(),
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

}
