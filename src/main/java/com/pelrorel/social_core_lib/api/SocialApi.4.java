package com.pelrorel.social_core_lib.api;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.utils.AppSettings;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.VolleySingleton;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

// Request methods that post JSON bodies to the server and pass the result or the error to callbacks.
public abstract class SocialApi {
    /**
     * Declared final, so each instance holds one fixed value for its lifetime; no method shown
     * here reads it.
     */
    final long timestamp;

    /**
     * Delete account.
     * @param jsonCallback callback
     * @param errorCallback callback
     */
    protected void deleteAccount(final Context context, String appUSerID, String appToken, String password, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject params = buildReportBody(appUSerID, appToken, password);

        // The URL is the configured DELETEACCOUNT endpoint with the base URL in front. It is
        // looked up on every call, so a configuration change applies to the next request without
        // restarting.
        JsonObjectAuthRequest jsonObjectRequest = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("DELETEACCOUNT")), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Volley delivers this on its response thread, which is the main thread by
                        // default, so callbacks may touch the UI but must not block.
                        jsonCallback.onJson(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The raw Volley error is written to the log only in debug builds. Release builds
                // never log it.
                if(AppSettings.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
                // Every Volley failure collapses into NETWORK_ERROR, including server error
                // statuses and timeouts, so the caller cannot tell them apart from this code
                // alone.
                errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
            }
        });
        queue.add(jsonObjectRequest);
    }


    /**
     * Mark play as viewed.
     * @param jsonCallback callback
     * @param errorCallback callback
     */
    protected void markPlayAsViewed(final Context context, String appUSerID, String appToken, String loginID, String playID, ChatMessage.MessageType type, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject params = buildMessageTypeBody(appUSerID, appToken, loginID, playID, type);

        JsonObjectAuthRequest jsonObjectRequest = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("SETPLAYASVIEWED")), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        jsonCallback.onJson(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(AppSettings.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
                errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
            }
        });
        queue.add(jsonObjectRequest);
    }

    /**
     * Set video chat.
     * @param jsonCallback callback
     * @param errorCallback callback
     */
    protected void setVideoChat(final Context context, String appUSerID, String appToken, boolean val, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject params = buildStatusBody(appUSerID, appToken, val);

        JsonObjectAuthRequest jsonObjectRequest = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("SETVIDEOCHAT")), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        jsonCallback.onJson(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(AppSettings.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
                errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
            }
        });
        queue.add(jsonObjectRequest);
    }

    /**
     * Check if email exists.
     * @param jsonCallback callback
     * @param errorCallback callback
     */
    protected void checkEmailExists(final Context context, String appUSerID, String appToken, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject params = buildEmailAppBody(appUSerID, appToken);

        JsonObjectAuthRequest jsonObjectRequest = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("ISEMAILEXISTS")), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        jsonCallback.onJson(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(AppSettings.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
                errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
            }
        });
        queue.add(jsonObjectRequest);
    }


    /**
     * Get chat images.
     * @param jsonCallback callback
     * @param errorCallback callback
     */
    protected void getChatImages(final Context context, String appUSerID, String appToken, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject params = buildUserAppBody(appUSerID, appToken);

        String key = ConfigManager.getInstance().getConfig().getEndpoint("GETCHATIMAGESV2");
        // The fallback is only consulted on null. If neither key is configured, key stays null and
        // is handed to prefixWithBaseUrl as is.
        if(key == null) key = ConfigManager.getInstance().getConfig().getEndpoint("GETCHATIMAGES");

        JsonObjectAuthRequest jsonObjectRequest = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(key), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        jsonCallback.onJson(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(AppSettings.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
                errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
            }
        });
        queue.add(jsonObjectRequest);
    }

    /**
     * Set block voice/video status.
     * @param jsonCallback callback
     * @param errorCallback callback
     */
    protected void setBlockVoiceVideoStatus(final Context context, String appUSerID, String appToken, String loginID, boolean isBlocked, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject params = buildBlockBody(appUSerID, appToken, loginID, isBlocked);

        JsonObjectAuthRequest jsonObjectRequest = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("SETBLOCKVOICEVIDEOSTATUS")), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        jsonCallback.onJson(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(AppSettings.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
                errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
            }
        });
        queue.add(jsonObjectRequest);
    }

    /**
     * Contact us.
     * @param jsonCallback callback
     * @param errorCallback callback
     */
    protected void contactUs(final Context context, String appUSerID, String appToken, int type, String subject, String message, String email, AppTypes.MenuItem menuItem, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject params = buildFeedbackBody(appUSerID, appToken, type, subject, message, email, menuItem);

        JsonObjectAuthRequest jsonObjectRequest = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("CONTACTUS")), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        jsonCallback.onJson(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(AppSettings.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
                errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
            }});
        queue.add(jsonObjectRequest);
    }


    /**
     * Add note.
     * @param jsonCallback callback
     * @param errorCallback callback
     */
    protected void addNote(final Context context, String appUSerID, String appToken, String loginID, String text, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject params = buildUserTargetTextBody(appUSerID, appToken, loginID, text);

        JsonObjectAuthRequest jsonObjectRequest = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("ADDNOTE")), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        jsonCallback.onJson(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(AppSettings.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
                errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
            }
        });
        queue.add(jsonObjectRequest);
    }

    /**
     * Delete from gallery.
     * @param jsonCallback callback
     * @param errorCallback callback
     */
    protected void deleteFromGallery(final Context context, String appUSerID, String appToken, ArrayList<String> photos, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject params = buildIdsBody(appUSerID, appToken, photos);

        JsonObjectAuthRequest jsonObjectRequest = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("DELETEFROMGALLERYV2")), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        jsonCallback.onJson(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(AppSettings.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
                errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
            }
        });
        queue.add(jsonObjectRequest);
    }


    /**
     * Get notes.
     * @param jsonCallback callback
     * @param errorCallback callback
     */
    protected void getNotes(final Context context, String appUSerID, String appToken, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        // Uses the second user/app body builder rather than the one used by getChatImages, so the
        // two bodies may differ in field names.
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject params = buildUserAppBody2(appUSerID, appToken);

        JsonObjectAuthRequest jsonObjectRequest = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("GETNOTES")), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        jsonCallback.onJson(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(AppSettings.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
                errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
            }
        });
        queue.add(jsonObjectRequest);

    }

    /**
     * Add report.
     * @param jsonCallback callback
     * @param errorCallback callback
     */
    protected void addReport(final Context context, String appUSerID, String appToken, String loginID, String type, String text, String reason, int functionID, String itemID, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        // Arguments are reordered to match buildChatReportBody; keep this mapping when changing
        // either signature.
        JSONObject params = buildChatReportBody(appUSerID, appToken, loginID, type, functionID, itemID, text, reason );

        JsonObjectAuthRequest jsonObjectRequest = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("ADDREPORT")), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        jsonCallback.onJson(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(AppSettings.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
                errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
            }
        });
        queue.add(jsonObjectRequest);

    }


    /**
     * Password recovery.
     * @param jsonCallback callback
     * @param errorCallback callback
     */
    protected void passwordRecovery(final Context context, String appUSerID, String appToken, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject params = buildEmailAppBody2(appUSerID, appToken);

        JsonObjectAuthRequest jsonObjectRequest = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("PASSWORDRECOVERY")), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        jsonCallback.onJson(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(AppSettings.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
                errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
            }
        });
        queue.add(jsonObjectRequest);
    }


    /**
     * Get last chats.
     * @param jsonCallback callback
     * @param errorCallback callback
     */
    protected void getDiffChats(final Context context, String appUSerID, String appToken, String lastDiffTime, String offset, boolean getMessages, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        // Sync position values are logged only in debug builds, to trace paging between successive
        // calls.
        if(AppSettings.getInstance().isDebug(context)) Log.i(getClass().getName(), "lastDiff " + lastDiffTime);
        if(AppSettings.getInstance().isDebug(context)) Log.i(getClass().getName(), "seq " + offset);
        JSONObject params = buildSyncBody(appUSerID, appToken, lastDiffTime, offset, getMessages);

        JsonObjectAuthRequest jsonObjectRequest = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("DIFFCHATS")), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        jsonCallback.onJson(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(AppSettings.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
                errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
            }
        });
        queue.add(jsonObjectRequest);
    }

    /**
     * Get last chats by diff and count.
     * @param jsonCallback callback
     * @param errorCallback callback
     */
    protected void getDiffChatsByRange(final Context context, String appUSerID, String appToken, String lastDiffTime, String count, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();

        JSONObject params = buildChatSyncBody(appUSerID, appToken, lastDiffTime, count);

        JsonObjectAuthRequest jsonObjectRequest = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("DIFFCHATS")), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        jsonCallback.onJson(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(AppSettings.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
                errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
            }
        });
        queue.add(jsonObjectRequest);
    }

    /**
     * Get public group details.
     * @param jsonCallback callback
     * @param errorCallback callback
     */
    protected void getPublicGroupDetails(final Context context, String appUSerID, String appToken, String groupID, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        // buildIdBody takes the token first and the user id second, the opposite of the other
        // builders here; keep the argument order aligned with its signature.
        JSONObject params = buildIdBody(appToken, appUSerID, groupID);

        JsonObjectAuthRequest jsonObjectRequest = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("PUBLICGROUPDETAILS")), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        jsonCallback.onJson(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(AppSettings.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
                errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
            }
        });
        queue.add(jsonObjectRequest);
    }


    /**
     * Clear new messages.
     * @param jsonCallback callback
     * @param errorCallback callback
     */
    protected void clearNewMessages(final Context context, String appUSerID, String appToken, String loginID, ChatBoardItem.ChatType type, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject params = buildChatTypeBody(appUSerID, appToken, loginID, type);

        JsonObjectAuthRequest jsonObjectRequest = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("CLEARNEWMESSAGES")), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        jsonCallback.onJson(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(AppSettings.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
                errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
            }
        });
        queue.add(jsonObjectRequest);
    }


    /**
     * Rate user.
     * @param jsonCallback callback
     * @param errorCallback callback
     */
    protected void rate(final Context context, String appUSerID, String appToken, String loginID, int val, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        try {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        // val is the rating value for loginID, sent as an int without range checks on this side.
        JSONObject params = buildRatingBody(appUSerID, appToken, loginID, val);

        JsonObjectAuthRequest jsonObjectRequest = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("RATE")), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        jsonCallback.onJson(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(AppSettings.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
                errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
            }
        });
        queue.add(jsonObjectRequest);
    }catch(Exception e){
          errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
}
    }


    /**
     * Fetch user events.
     * @param jsonCallback callback
     * @param errorCallback callback
     */
    protected void getUserEvents(final Context context, String appUSerID, String appToken, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JSONObject params = buildAppUserSwappedBody(appUSerID, appToken);

            JsonObjectAuthRequest jsonObjectRequest = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("GETUSEREVENTS")), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            jsonCallback.onJson(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(AppSettings.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
                    errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                }
            });
            queue.add(jsonObjectRequest);
        } catch (Exception e) {
            errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
        }
    }

    /**
     * Set user event as viewed.
     * @param jsonCallback callback
     * @param errorCallback callback
     */
    protected void setUserEventAsViewed(final Context context, String appUSerID, String appToken, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JSONObject params = buildUserEventBody(appUSerID, appToken);

            JsonObjectAuthRequest jsonObjectRequest = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("SETUSEREVENTASVIEWED")), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            jsonCallback.onJson(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(AppSettings.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
                    errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                }
            });
            queue.add(jsonObjectRequest);
        } catch (Exception e) {
            errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
        }
    }

    /**
     * Fetch events.
     * @param jsonCallback callback
     * @param errorCallback callback
     */
    protected void getEvents(final Context context, String appUSerID, String appToken, boolean isRecent, ArrayList<String> seenEvents, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JSONObject params = buildPastEventsBody(appUSerID, appToken, isRecent, seenEvents);

            JsonObjectAuthRequest jsonObjectRequest = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("GETEVENTS")), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            jsonCallback.onJson(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(AppSettings.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
                    errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                }
            });
            queue.add(jsonObjectRequest);
        } catch (Exception e) {
            errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
        }
    }

    /**
     * Fetch event images.
     * @param jsonCallback callback
     * @param errorCallback callback
     */
    protected void getEventImages(final Context context, String appUSerID, String appToken, String groupID, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JSONObject params = buildEventBody(appUSerID, appToken, groupID);

            JsonObjectAuthRequest jsonObjectRequest = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("EVENTIMAGES")), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            jsonCallback.onJson(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(AppSettings.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
                    errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                }
            });
            queue.add(jsonObjectRequest);
        } catch (Exception e) {
            errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
        }
    }

    /**
     * Join / Leave event.
     * @param jsonCallback callback
     * @param errorCallback callback
     */
    protected void joinEvent(final Context context, String appUSerID, String appToken, String groupID, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JSONObject params = buildOfflineEventBody(appUSerID, appToken, groupID);

            JsonObjectAuthRequest jsonObjectRequest = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("JOINEVENT")), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            jsonCallback.onJson(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(AppSettings.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
                    errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                }
            });
            queue.add(jsonObjectRequest);
        } catch (Exception e) {
            errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
        }
    }

    /**
     * Receives a service error code from AppTypes.ServiceError, not an HTTP status.
     */
    protected interface ErrorCallback {
        void onError(int serviceError);
    }

    /**
     * Receives the parsed response body unchanged. Success here only means the HTTP exchange
     * succeeded; any error fields inside the JSON are left to the callback.
     */
    protected interface JsonCallback {
        void onJson(JSONObject object);
    }

    protected interface ArrayCallback {
        void onArray(JSONArray array);
    }

    protected interface StringCallback {
        void onResult(String result);
    }

    /**
     * onProgress takes an int progress value. onStart and onFinish bracket the work.
     */
    protected interface ActionCallback {
        void onStart();
        void onFinish();
        void onProgress(int progress);
    }
}
