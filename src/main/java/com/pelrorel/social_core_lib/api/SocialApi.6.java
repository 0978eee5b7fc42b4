package com.pelrorel.social_core_lib.api;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.products.Product;
import com.pelrorel.social_core_lib.useractivities.Activity;
import com.pelrorel.social_core_lib.utils.AppSettings;
import com.pelrorel.social_core_lib.utils.AppTypes.ActivityKind;
import com.pelrorel.social_core_lib.utils.AppTypes.FilterType;
import com.pelrorel.social_core_lib.utils.AppTypes.Platform;
import com.pelrorel.social_core_lib.utils.AppTypes.ServiceError;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GPS;
import com.pelrorel.social_core_lib.utils.VolleySingleton;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for the request helpers. Each helper builds a JSON body, resolves its endpoint from the
 * config by key, posts it with JsonObjectAuthRequest and reports back through a JsonCallback on
 * success or an ErrorCallback on failure. Neither callback is null-checked, so both must be
 * non-null, or the listener throws when Volley delivers the result.
 */
public abstract class SocialApi {
    final long timestamp;

    /**
     * Callback shape with separate success, error and cancel outcomes; the error code is an int
     * like the codes ErrorCallback receives.
     */
    protected interface ActionCallback {
        void onSuccess();

        void onError(int code);

        void onCancel();
    }

    /**
     * Receives the raw response object as the server returned it. The response is passed through
     * unparsed, so any status or error field inside a successful HTTP reply is left for the caller
     * to check.
     */
    protected interface JsonCallback {
        void onJson(JSONObject response);
    }

    protected interface ArrayCallback {
        void onArray(JSONArray response);
    }

    /**
     * Receives an int code. In this class it is always ServiceError.NETWORK_ERROR's code, whatever
     * the cause.
     */
    protected interface ErrorCallback {
        void onError(int code);
    }


    /**
     * Posts a gift to the SENDGIFTV2 endpoint. This helper and the next three catch any exception
     * thrown while building the body, resolving the URL or queueing. Such an exception reaches the
     * caller as NETWORK_ERROR, which is reported synchronously, before this method returns. The
     * helpers further down have no such guard, and the same exception propagates to their callers.
     */
    protected void sendGift(final Context context, String appUserId, String token, String targetId, Product.ProductType productType,
                            int activityId, String data, final JsonCallback callback, final ErrorCallback error) {
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            // The body is built before anything is queued, so a failure here means no request is
            // sent.
            JSONObject data_ = buildGiftBody(appUserId, token, targetId, activityId, data, productType);
            JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getUrl("SENDGIFTV2")),
                    data_,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            callback.onJson(response);
                        }

                        ;
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError err) {
                            // Details are logged only in debug builds. In release builds every
                            // failure reaches the caller as the bare code.
                            if (AppSettings.getInstance().isDebug(context)) {
                                // this refers to the anonymous listener here, so the log tag is
                                // the listener's generated class name, not the SocialApi subclass.
                                Log.d(this.getClass().getName(), err.toString());
                            }
                            // Every Volley failure maps to this one code, whether it is a timeout,
                            // no connection, an HTTP error status or an unparseable response.
                            // Callers cannot tell these cases apart.
                            error.onError(ServiceError.NETWORK_ERROR.getCode());
                        }
                    }
            );
            queue.add(jsonRequest);
        } catch (Exception e) {
            // Synchronous failure path: the error callback runs on the calling thread, whereas the
            // listener path runs on Volley's delivery thread.
            error.onError(ServiceError.NETWORK_ERROR.getCode());
        }
    }

    // Elites
    protected void fetchEliteCount(
                               final Context context, String userId, String token, final JsonCallback callback, final ErrorCallback error) {
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JSONObject data_ = buildAppUserTokenBody(userId, token);
            JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getUrl("ELITESCOUNT")),
                    data_,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            callback.onJson(response);
                        }

                        ;
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError err) {
                            if (AppSettings.getInstance().isDebug(context)) {
                                Log.d(this.getClass().getName(), err.toString());
                            }
                            error.onError(ServiceError.NETWORK_ERROR.getCode());
                        }
                    }
            );
            queue.add(jsonRequest);
        } catch (Exception e) {
            error.onError(ServiceError.NETWORK_ERROR.getCode());
        }
    }


    // Activities - create
    protected void createActivity(final Context context, Activity a, final JsonCallback callback, final ErrorCallback error) {
        // The body is exactly what Activity.toJson() yields. Create and update send the same
        // serialization and differ only in the endpoint key.
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JSONObject data_ = a.toJson();
            JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getUrl("ACTIVITYCREATE")),
                    data_,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            callback.onJson(response);
                        }

                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError err) {
                            if (AppSettings.getInstance().isDebug(context)) {
                                Log.d(this.getClass().getName(), err.toString());
                            }
                            error.onError(ServiceError.NETWORK_ERROR.getCode());
                        }
                    });
            queue.add(jsonRequest);
        } catch (Exception e) {
            error.onError(ServiceError.NETWORK_ERROR.getCode());
        }
    }


    // Activities - update
    protected void updateActivity(final Context context, Activity a, final JsonCallback callback, final ErrorCallback error) {
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JSONObject data_ = a.toJson();
            JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getUrl("ACTIVITYUPDATE")),
                    data_,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            callback.onJson(response);
                        }

                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError err) {
                            if (AppSettings.getInstance().isDebug(context)) {
                                Log.d(this.getClass().getName(), err.toString());
                            }
                            error.onError(ServiceError.NETWORK_ERROR.getCode());
                        }
                    });
            queue.add(jsonRequest);
        } catch (Exception e) {
            error.onError(ServiceError.NETWORK_ERROR.getCode());
        }
    }


    // Upload categories
    protected void fetchUploadCategories(final Context context, String appId, String gender, String userId, String id,
                                         String category, final JsonCallback callback, final ErrorCallback error) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildCompetitionBody(gender, appId, userId, id, category);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getUrl("GETUPLOADCATS")),
                data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onJson(response);
                    }

                    ;
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError err) {
                        if (AppSettings.getInstance().isDebug(context)) {
                            Log.d(this.getClass().getName(), err.toString());
                        }
                        error.onError(ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        // Queueing is the last step. Nothing is sent if an earlier line throws.
        queue.add(jsonRequest);
    }

    // Get link for sharing
    protected void fetchShareUrl(final Context context, String userId, String activityId, ActivityKind type,
                                              String appUserId, final JsonCallback callback, final ErrorCallback error) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildTypedOidBody(activityId, userId, type, appUserId);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getUrl("GETSHAREURL")),
                data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onJson(response);
                    }

                    ;
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError err) {
                        if (AppSettings.getInstance().isDebug(context)) {
                            Log.d(this.getClass().getName(), err.toString());
                        }
                        error.onError(ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(jsonRequest);
    }


    // Send details of screen view
    protected void sendScreenView(final Context context, String token, String userId,
                                            GPS gps, String name, Platform platform, final JsonCallback callback,
                                            final ErrorCallback error) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildLocationBody(userId, token, gps, name, platform);

        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getUrl("SCREENVIEW")),
                data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onJson(response);
                    }

                    ;
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError err) {
                        if (AppSettings.getInstance().isDebug(context)) {
                            Log.d(this.getClass().getName(), err.toString());
                        }
                        error.onError(ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(jsonRequest);
    }


    // Info about a message
    protected void fetchMessageInfo(final Context context, String userId, String groupId, String msgId,
                                           final JsonCallback callback, final ErrorCallback error) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildMessageBody(msgId, userId, groupId);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getUrl("MESSAGEINFO")),
                data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onJson(response);
                    }

                    ;
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError err) {
                        if (AppSettings.getInstance().isDebug(context)) {
                            Log.d(this.getClass().getName(), err.toString());
                        }
                        error.onError(ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(jsonRequest);
    }


    //region Relation APIs
    /**
     * Edits a relation.
     *
     * @param relation   Relation value
     * @param callback   Callback containing result json
     * @param error      Callback in case of network error
     */
    protected void editRelation(final Context context, String id, String token, int relation, String userId,
                                final JsonCallback callback, final ErrorCallback error) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildRelationBody(id, token, relation, userId);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getUrl("EDITRELATION")),
                data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onJson(response);
                    }

                    ;
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError err) {
                        if (AppSettings.getInstance().isDebug(context)) {
                            Log.d(this.getClass().getName(), err.toString());
                        }
                        error.onError(ServiceError.NETWORK_ERROR.getCode());

                    }
                });
        queue.add(jsonRequest);
    }

    /**
     * Accept and decline take the same arguments but use different body builders,
     * buildNotificationAckBody and buildNotificationReadBody. Keep each paired with its own
     * endpoint when editing either one.
     */
    protected void acceptRelation(final Context context, String token, String userId, String friendId,
                                  final JsonCallback callback, final ErrorCallback error) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildNotificationAckBody(token, userId, friendId);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getUrl("ACCEPTRELATION")),
                data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onJson(response);
                    }

                    ;
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError err) {
                        if (AppSettings.getInstance().isDebug(context)) {
                            Log.d(this.getClass().getName(), err.toString());
                        }
                        error.onError(ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(jsonRequest);
    }

    /**
     * Counterpart of acceptRelation, posted to DECLINERELATION with the read-style body.
     */
    protected void declineRelation(final Context context, String token, String userId, String friendId,
                                   final JsonCallback callback, final ErrorCallback error) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildNotificationReadBody(token, userId, friendId);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getUrl("DECLINERELATION")),
                data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onJson(response);
                    }

                    ;
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError err) {
                        if (AppSettings.getInstance().isDebug(context)) {
                            Log.d(this.getClass().getName(), err.toString());
                        }
                        error.onError(ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(jsonRequest);
    }


    // Public groups
    protected void fetchPublicGroupsAll(final Context context, String appId, int page, String userId,
                                   int count, String id, final JsonCallback callback, final ErrorCallback error) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildSearchBody(appId, id, page, userId, count);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getUrl("PUBLICGROUPSALL")),
                data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onJson(response);
                    }

                    ;
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError err) {
                        if (AppSettings.getInstance().isDebug(context)) {
                            Log.d(this.getClass().getName(), err.toString());
                        }
                        error.onError(ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(jsonRequest);
    }


    // Push settings
    protected void setPushSettings(final Context context, String userId, String token, String appId, boolean push,
                                 final JsonCallback callback, final ErrorCallback error) {

        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildChatSendBody(userId, token, appId, push);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getUrl("SETPUSHSETTINGS")),
                data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onJson(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError err) {
                        if (AppSettings.getInstance().isDebug(context)) {
                            Log.d(this.getClass().getName(), err.toString());
                        }
                        error.onError(ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(jsonRequest);
    }


    // Tags
    protected void fetchTagsAutocomplete(final Context context, String prefix, String userId, final JsonCallback callback, final ErrorCallback error) {

        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildTagBody(prefix, userId);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getUrl("TAGSAUTOCOMPLETE")),
                data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onJson(response);
                    }

                    ;
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError err) {
                        if (AppSettings.getInstance().isDebug(context)) {
                            Log.d(this.getClass().getName(), err.toString());
                        }
                        error.onError(ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(jsonRequest);
    }

    // Group
    protected void createPublicGroup(final Context context, String token, String userId, String membersEmail,
                                     String groupName, ArrayList<String> tags, ArrayList<String> imageUris,
                                     ArrayList<Integer> catIds,
                                     final JsonCallback callback, final ErrorCallback error) {


        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildCreateChatBody(token, userId, membersEmail, groupName, tags, imageUris, catIds);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getUrl("CREATEPUBLICGROUP")),
                data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onJson(response);
                    }

                    ;
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError err) {
                        if (AppSettings.getInstance().isDebug(context)) {
                            Log.d(this.getClass().getName(), err.toString());
                        }
                        error.onError(ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(jsonRequest);
    }


    /**
     * Unlike creation, an update carries no image list. The group is identified by id, and
     * newMembers is a single string.
     */
    protected void updatePublicGroup(final Context context, String token, String userId, String newMembers,
                                    String id, String groupName, ArrayList<String> tags, ArrayList<Integer> catIds,
                                    final JsonCallback callback, final ErrorCallback error) {


        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildEntityBody(token, userId, newMembers, id, groupName, tags, catIds);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getUrl("UPDATEPUBLICGROUP")),
                data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onJson(response);
                    }

                    ;
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError err) {
                        if (AppSettings.getInstance().isDebug(context)) {
                            Log.d(this.getClass().getName(), err.toString());
                        }
                        error.onError(ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(jsonRequest);
    }

    // Group -> search suggestions
    protected void fetchSuggestedPublicGroups(final Context context, String token, String userId, final JsonCallback callback, final ErrorCallback error) {

        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildAppUserNBody(token, userId);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getUrl("SUGGESTEDPUBLICGROUP")),
                data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onJson(response);
                    }

                    ;
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError err) {
                        if (AppSettings.getInstance().isDebug(context)) {
                            Log.d(this.getClass().getName(), err.toString());
                        }
                        error.onError(ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(jsonRequest);
    }


    //Group -> Search
    protected void searchPublicGroups(final Context context, String name, String appId, String token,
                                      FilterType type,
                                      final JsonCallback callback, final ErrorCallback error) {

        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildSearchTypeBody(name, appId, token, type);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getUrl("SEARCHPUBLICGROUP")),
                data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onJson(response);
                    }

                    ;
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError err) {
                        if (AppSettings.getInstance().isDebug(context)) {
                            Log.d(this.getClass().getName(), err.toString());
                        }
                        error.onError(ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(jsonRequest);
    }


    // Group -> Block - Unblock
    protected void blockPublicGroupUser(final Context context, String userId, String token, String groupId, String targetUserId,
                                  final JsonCallback callback, final ErrorCallback error) {

        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildChatOwnerBody(userId, token, groupId, targetUserId);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getUrl("BLOCKPUBLICGROUPUSER")),
                data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onJson(response);
                    }

                    ;
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError err) {
                        if (AppSettings.getInstance().isDebug(context)) {
                            Log.d(this.getClass().getName(), err.toString());
                        }
                        error.onError(ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(jsonRequest);
    }

    /**
     * Same body as blockPublicGroupUser, posted to UNBLOCKPUBLICGROUPUSER.
     */
    protected void unblockPublicGroupUser(final Context context, String userId, String token, String groupId, String targetUserId,
                                    final JsonCallback callback, final ErrorCallback error) {

        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildChatOwnerBody(userId, token, groupId, targetUserId);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getUrl("UNBLOCKPUBLICGROUPUSER")),
                data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onJson(response);
                    }

                    ;
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError err) {
                        if (AppSettings.getInstance().isDebug(context)) {
                            Log.d(this.getClass().getName(), err.toString());
                        }
                        error.onError(ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(jsonRequest);
    }


    // Private picture request
    protected void requestPrivatePic(final Context context, String userId, String token, String userId2,
                                        final JsonCallback callback, final ErrorCallback error) {

        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildMyUserBody(userId, token, userId2);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getUrl("PRIVATEPICREQUEST")),
                data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onJson(response);
                    }

                    ;
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError err) {
                        if (AppSettings.getInstance().isDebug(context)) {
                            Log.d(this.getClass().getName(), err.toString());
                        }
                        error.onError(ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(jsonRequest);
    }

    // Grant private picture
    protected void grantPrivatePic(final Context context, String userId, String token, String userId2,
                                     final JsonCallback callback, final ErrorCallback error) {

        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildMyUserRefBody(userId, token, userId2);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getUrl("PRIVATEPICGRANT")),
                data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onJson(response);
                    }

                    ;
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError err) {
                        if (AppSettings.getInstance().isDebug(context)) {
                            Log.d(this.getClass().getName(), err.toString());
                        }
                        error.onError(ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(jsonRequest);
    }

    // Revoke private picture
    protected void revokePrivatePic(final Context context, String userId, String token, String userId2,
                                    final JsonCallback callback, final ErrorCallback error) {

        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildMyUserAltBody(userId, token, userId2);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getUrl("PRIVATEPICREVOKE")),
                data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onJson(response);
                    }

                    ;
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError err) {
                        if (AppSettings.getInstance().isDebug(context)) {
                            Log.d(this.getClass().getName(), err.toString());
                        }
                        error.onError(ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(jsonRequest);
    }

}
