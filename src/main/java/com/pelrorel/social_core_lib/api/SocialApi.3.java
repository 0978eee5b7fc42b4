package com.pelrorel.social_core_lib.api;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.utils.GPS;
import com.pelrorel.social_core_lib.utils.AppSettings;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.VolleySingleton;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for the service calls. Each method builds a body, resolves its endpoint from the config by
 * key, queues one request on the shared Volley queue and reports back through exactly one of its
 * two callbacks.
 */
public abstract class SocialApi {

    final long timestamp;

    /**
     * Receives the parsed JSON object of a successful response. With Volley's default delivery it
     * runs on the main thread.
     */
    protected interface JsonCallback {
        void onJson(JSONObject response);
    }

    /**
     * Receives the parsed JSON array of a successful response, used only by fetchConfigArray here.
     */
    protected interface ArrayCallback {
        void onArray(org.json.JSONArray response);
    }

    /**
     * Receives the raw response text, used only by fetchConfigText here.
     */
    protected interface StringCallback {
        void onResult(String response);
    }

    /**
     * Used in place of ErrorCallback by fetchConfigText. It carries the same NETWORK_ERROR code
     * through a different method name.
     */
    protected interface CodeCallback {
        void onIntResult(int code);
    }

    /**
     * Every error listener in this class passes AppTypes.ServiceError.NETWORK_ERROR, whatever the
     * cause. A timeout, an HTTP error status and a response that fails to parse all reach the
     * caller as the same code. Code that needs to tell them apart must change the listener,
     * because the VolleyError is dropped here.
     */
    protected interface ErrorCallback {
        void onError(int code);
    }

    /**
     * No method in this class takes or calls this callback.
     */
    protected interface ActionCallback {
        void onStart();
        void onProgress(int progress);
        void onFinish();
    }

    /**
     * The endpoint is read from the config on every call, not cached, so a config reload affects
     * the next request. If the "CHANGEEMAILBLOCKED" key is absent, the getString call fails here
     * before anything is queued, and neither callback runs.
     */
    protected void changeEmailBlocked(final Context context, String myId, String userId,
                                      String tag, String username, final JsonCallback onSuccess,
                                      final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildEmailUpdateBody(myId, userId, tag, username);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("CHANGEEMAILBLOCKED")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject response) { onSuccess.onJson(response); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        // The log tag comes from getClass() inside the anonymous listener, so it
                        // is the listener's generated class name, not the SocialApi subclass. The
                        // error detail is only visible when debug is on.
                        if (AppSettings.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        // Volley sends the request asynchronously, so this method returns before either callback
        // runs.
        queue.add(req);
    }

    /**
     * The old and new passwords go only in the POST body, never in the URL.
     */
    protected void changePassword(final Context context, String myId, String oldPass,
                                  String newPass, String userId, final JsonCallback onSuccess,
                                  final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildPasswordChangeBody(myId, oldPass, newPass, userId);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("CHANGEPASSWORD")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppSettings.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Uses the same body builder as removeFromFavorites. Only the endpoint key tells adding apart
     * from removing.
     */
    protected void addToFavorites(final Context context, String myId, String targetId,
                                  String userId, final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildContactRequestBody(myId, targetId, userId);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("ADDTOFAVORITES")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppSettings.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Shares its body with addToFavorites, so any change to buildContactRequestBody affects both
     * calls.
     */
    protected void removeFromFavorites(final Context context, String myId, String targetId,
                                       String userId, final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildContactRequestBody(myId, targetId, userId);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("REMOVEFROMFAVORITES")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppSettings.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * The whole ChatMessage is serialized by buildChatMessageBody. Fields that builder does not
     * write are not sent.
     */
    protected void sendChatMessage(final Context context, String myId, ChatMessage message,
                                   final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildChatMessageBody(myId, message);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("SENDCHATMESSAGE")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppSettings.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * The message ids travel as a list inside the body, so one request deletes several messages.
     * What an empty list does is decided by the builder and the server.
     */
    protected void deleteChatMessages(final Context context, String myId, String roomId,
                                      String userId, ArrayList<String> messageIds,
                                      final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildChatMessageIdsBody(myId, roomId, userId, messageIds);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("DELETECHATMESSAGES")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppSettings.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * The builder receives targetId before myId, unlike most calls here. Keep this order if the
     * signature changes.
     */
    protected void hideChat(final Context context, String myId, String targetId,
                            String hiddenId, final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildHideChatBody(targetId, myId, hiddenId);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("HIDECHAT")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppSettings.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * The body is built by buildLastUpdateBody, so the same parameter shape serves this board
     * request.
     */
    protected void getChatBoard(final Context context, String myId, String targetId,
                                String userId, final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildLastUpdateBody(myId, targetId, userId);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("GETCHATBOARD")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppSettings.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * joinGroup and leaveGroup take the same parameters but use separate body builders.
     */
    protected void joinGroup(final Context context, String myId, String targetId,
                             String groupId, final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildJoinGroupBody(myId, targetId, groupId);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("JOINGROUP")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppSettings.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    protected void leaveGroup(final Context context, String myId, String targetId,
                              String groupId, final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildLeaveGroupBody(myId, targetId, groupId);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("LEAVEGROUP")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppSettings.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Sends the group id through buildChatIdBody, not the join-group builder, to a separate
     * endpoint key.
     */
    protected void requestToJoinPublicGroup(final Context context, String myId, String targetId,
                                            String groupId, final JsonCallback onSuccess,
                                            final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildChatIdBody(myId, targetId, groupId);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("PUBLICGROUPREQUESTTOJOIN")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppSettings.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Add and remove take the same argument list but separate builders, so the two bodies may
     * differ in shape.
     */
    protected void addGroupMembers(final Context context, String myId, String roomId,
                                   String userId, ArrayList<String> memberIds,
                                   final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildChatMembersBody(myId, roomId, userId, memberIds);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("ADDGROUPMEMBERS")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppSettings.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    protected void removeGroupMembers(final Context context, String myId, String roomId,
                                      String userId, ArrayList<String> memberIds,
                                      final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildChatMembersRemoveBody(myId, roomId, userId, memberIds);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("REMOVEGROUPMEMBERS")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppSettings.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * The group name and description are sent together. Both go to the builder even when only one
     * of them changed.
     */
    protected void editGroup(final Context context, String myId, String roomId, String groupName,
                             String description, final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildChatNameBody(myId, roomId, groupName, description);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("EDITGROUP")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppSettings.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * appVersion is an int and goes into the body alongside the device strings.
     */
    protected void reportFirstRun(final Context context, String myId, String countryId,
                                  String deviceId, int appVersion, String model, String serialNumber,
                                  final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildDeviceInfoBody(myId, countryId, deviceId, appVersion, model, serialNumber);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("FIRSTRUN")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppSettings.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * The body is built from status, myId, gps and locationEnabled, in that order, which is not
     * the order of this method's parameters.
     */
    protected void ping(final Context context, String myId, String status, GPS gps,
                        boolean locationEnabled, final JsonCallback onSuccess,
                        final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildLocationBody(status, myId, gps, locationEnabled);
        // The PING URL is resolved once for this debug log and again for the request. The two
        // calls read the same config key, so they match unless the config changes between them.
        if (AppSettings.getInstance().isDebug(context))
            Log.d(this.getClass().getName(),
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("PING")));
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("PING")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppSettings.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * filter goes into the body next to the two ids.
     */
    protected void getUser(final Context context, String myId, String targetId, String filter,
                           final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildGetUserBody(myId, targetId, filter);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("GETUSER")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppSettings.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * A GET with no body. The file name and app id are joined onto the URL as query parameters
     * without encoding. For example, file "a" and appid "b" give "...?file=a&appid=b". A value
     * containing '&' or '=' would change the query.
     */
    protected void fetchConfigObject(final Context context, String appId, String file,
                                     final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        String url = AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("CONFIGFILE"))
                + "?file=" + file + "&appid=" + appId;
        // A null body with GET makes Volley send no request content.
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppSettings.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Same URL as fetchConfigObject, but the response must be a top-level JSON array. An object
     * response fails parsing and reaches the caller as NETWORK_ERROR.
     */
    protected void fetchConfigArray(final Context context, String appId, String file,
                                    final ArrayCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        String url = AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("CONFIGFILE"))
                + "?file=" + file + "&appid=" + appId;
        JsonArrayAuthRequest req = new JsonArrayAuthRequest(
                url,
                new Response.Listener<JSONArray>() {
                    @Override public void onResponse(JSONArray r) { onSuccess.onArray(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppSettings.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Same URL again, but the body is returned as plain text, so no JSON parsing can fail. Errors
     * go to a CodeCallback, not an ErrorCallback.
     */
    protected void fetchConfigText(final Context context, String appId, String file,
                                   final StringCallback onSuccess, final CodeCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        String url = AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("CONFIGFILE"))
                + "?file=" + file + "&appid=" + appId;
        StringAuthRequest req = new StringAuthRequest(
                url,
                new Response.Listener<String>() {
                    @Override public void onResponse(String r) { onSuccess.onResult(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppSettings.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onIntResult(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * deviceType is passed to buildDeviceOsBody, so the result depends on the device type sent.
     */
    protected void getBillingMatrix(final Context context, String myId, String deviceType,
                                    final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildDeviceOsBody(myId, deviceType);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("BILLINGMATRIX")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppSettings.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * buySubscription and buyCredit build identical bodies. Only the endpoint key decides which
     * purchase the server records. The purchase token and googlePlayData go in the POST body.
     */
    protected void buySubscription(final Context context, String myId, String userId,
                                   String tag, int platform, String merchantSubscriptionId,
                                   String token, String googlePlayData,
                                   final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildSubscriptionBody(myId, userId, tag, platform,
                merchantSubscriptionId, token, googlePlayData);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("BUYSUBSCRIPTION")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppSettings.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        // A failed request gives no sign whether the server recorded the purchase.
                        // The caller receives only NETWORK_ERROR.
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Reuses buildSubscriptionBody. The parameter name merchantSubscriptionId is kept even for
     * credit purchases.
     */
    protected void buyCredit(final Context context, String myId, String userId,
                             String tag, int platform, String merchantSubscriptionId,
                             String token, String googlePlayData,
                             final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildSubscriptionBody(myId, userId, tag, platform,
                merchantSubscriptionId, token, googlePlayData);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("BUYCREDIT")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppSettings.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * The requester and the target are separate fields, so the user making the request may differ
     * from myId.
     */
    protected void blockUser(final Context context, String myId, String requesterId, String targetId,
                             final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildRequesterTargetBody(myId, requesterId, targetId);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("BLOCK")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppSettings.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }
}
