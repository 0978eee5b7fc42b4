package com.pelrorel.social_core_lib.api;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.ParamList;
import com.pelrorel.social_core_lib.entities.Survey;
import com.pelrorel.social_core_lib.utils.AppSettings;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.VolleySingleton;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONObject;

// Request methods for the backend endpoints, plus a helper that downloads a file in the background.
public abstract class SocialApi {

    final long timestamp;

    /**
     * Receives a plain string result.
     */
    protected interface StringCallback {
        void onResult(String result);
    }

    /**
     * Receives a JSON array result.
     */
    protected interface ArrayCallback {
        void onArray(JSONArray result);
    }

    /**
     * Receives the parsed JSON object from a successful request. Every request method in this
     * class answers through this interface.
     */
    protected interface JsonCallback {
        void onJson(JSONObject result);
    }

    /**
     * Receives an integer error code. The request methods here only ever pass
     * AppTypes.ServiceError.NETWORK_ERROR's code.
     */
    protected interface ErrorCallback {
        void onError(int errorCode);
    }

    /**
     * Used by downloadFile. onProgress gets a percentage from 0 to 100, and it is called only when
     * the server reports a length.
     */
    protected interface ActionCallback {
        void onStart();
        void onProgress(int progress);
        void onFinish();
    }

    /**
     * Posts the leave-event body to the LEAVEEVENT endpoint. The JSON response goes to
     * jsonCallback.
     */
    protected void leaveEvent(final Context context, String userId, String token, String eventId,
                              final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        // An exception while building the URL, the body or the request is caught here and reported
        // through errorCallback with the same NETWORK_ERROR code as a failed request, so callers
        // cannot tell the two apart.
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JsonObjectAuthRequest jsonObjectAuthRequest = new JsonObjectAuthRequest(Request.Method.POST,
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("LEAVEEVENT")), buildOfflineEventRefBody(userId, token, eventId),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Volley delivers listener calls on the main thread by default, so
                            // this callback runs there.
                            jsonCallback.onJson(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The Volley error is written to the log only in debug mode. Callers always
                    // get just the NETWORK_ERROR code, never the HTTP status or body.
                    if (AppSettings.getInstance().isDebug(context))
                        Log.d(getClass().getName(), error.toString());
                    errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                }
            });
            // Adding the request only queues it. This method returns before any callback fires.
            queue.add(jsonObjectAuthRequest);
        } catch (Exception e) {
            errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
        }
    }

    /**
     * Sends the show-last-online flag for the user to the SHOWLASTONLINE endpoint.
     */
    protected void showLastOnline(final Context context, String userId, String token, boolean value,
                                  final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JsonObjectAuthRequest jsonObjectAuthRequest = new JsonObjectAuthRequest(Request.Method.POST,
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("SHOWLASTONLINE")), buildShowLastOnlineBody(userId, token, value),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            jsonCallback.onJson(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (AppSettings.getInstance().isDebug(context))
                        Log.d(getClass().getName(), error.toString());
                    errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                }
            });
            queue.add(jsonObjectAuthRequest);
        } catch (Exception e) {
            errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
        }
    }

    /**
     * Sends a device report for the given platform to the TRACE endpoint.
     */
    protected void trace(final Context context, String userId, String token,
                         AppTypes.Platform platform, final JsonCallback jsonCallback,
                         final ErrorCallback errorCallback) {
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JsonObjectAuthRequest jsonObjectAuthRequest = new JsonObjectAuthRequest(Request.Method.POST,
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("TRACE")), buildDeviceReportBody(userId, token, platform),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            jsonCallback.onJson(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (AppSettings.getInstance().isDebug(context))
                        Log.d(getClass().getName(), error.toString());
                    errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                }
            });
            queue.add(jsonObjectAuthRequest);
        } catch (Exception e) {
            errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
        }
    }

    /**
     * Posts the filter map for the user to the ACTIVITYCOUNT endpoint. The body is built with
     * buildFiltersBody2.
     */
    protected void getActivityCount(final Context context, String userId, String token,
                                    HashMap<String, ParamList> filters,
                                    final JsonCallback jsonCallback,
                                    final ErrorCallback errorCallback) {
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JsonObjectAuthRequest jsonObjectAuthRequest = new JsonObjectAuthRequest(Request.Method.POST,
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("ACTIVITYCOUNT")), buildFiltersBody2(
                    userId, token, filters),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            jsonCallback.onJson(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (AppSettings.getInstance().isDebug(context))
                        Log.d(getClass().getName(), error.toString());
                    errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                }
            });
            queue.add(jsonObjectAuthRequest);
        } catch (Exception e) {
            errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
        }
    }

    /**
     * Starts a new thread for every call and never joins it, so several downloads can run at once.
     * The callback methods are called on that thread, not on the caller's thread.
     */
    protected void downloadFile(final String targetUrl, final String targetFilePath, final ActionCallback actionCallback) {
        Thread downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int count;
                // Stays false unless the server answers 200 and the whole copy finishes without an
                // exception.
                boolean result = false;
                InputStream is = null;
                OutputStream os = null;
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(targetUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // only an HTTP 200 response counts as a successful download
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                        result = true;

                    // this will be useful to display download percentage
                    // might be -1: server did not report the length
                    int fileLength = connection.getContentLength();

                    // download the file
                    is = connection.getInputStream();
                    // The target file is opened only after the response code and stream are
                    // obtained. Opening it truncates any existing file at that path.
                    os = new FileOutputStream(targetFilePath);

                    // The file is copied in 4096-byte chunks, so memory use stays fixed whatever
                    // the file size.
                    byte data[] = new byte[4096];
                    long total = 0;
                    // A read of -1 means end of stream. A read of zero bytes does not end the
                    // loop.
                    while ((count = is.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) {
                            // Any exception from the progress callback is swallowed, so a failing
                            // listener cannot stop the download or change the result.
                            try {
                                // Worked example: after 2048 bytes of an 8192-byte file this
                                // reports 2048 * 100 / 8192 = 25. Because total is a long, the
                                // product cannot overflow an int even for large files. Only the
                                // result, 0 to 100, is cast.
                                actionCallback.onProgress((int) (total * 100 / fileLength));
                            } catch (Exception e) {
                            }
                        }
                        // Writes only the count bytes just read. The last read usually fills only
                        // part of the 4096-byte buffer.
                        os.write(data, 0, count);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception clears the result, even after a 200 response was seen, so a
                    // download that breaks off midway is not reported as a success.
                    result = false;
                } finally {
                    // The output stream is closed before the input stream. An IOException from
                    // either close is ignored.
                    try {
                        if (os != null)
                            os.close();
                        if (is != null)
                            is.close();
                    } catch (IOException ignored) {
                    }

                    // The connection is released only after both streams have been closed.
                    if (connection != null)
                        connection.disconnect();
                }

                // The result is reported exactly once per call, after all cleanup in the finally
                // block has run.
                if (result)
                    actionCallback.onStart();
                else
                    actionCallback.onFinish();
            }
        });
        downloadThread.start();
    }

    /**
     * Requests the surveys for the user from the GETSURVEYS endpoint.
     */
    protected void getSurveys(final Context context, String userId, String token,
                              final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JsonObjectAuthRequest jsonObjectAuthRequest = new JsonObjectAuthRequest(Request.Method.POST,
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("GETSURVEYS")), buildAppUserIdsBody(userId, token),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            jsonCallback.onJson(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (AppSettings.getInstance().isDebug(context))
                        Log.d(getClass().getName(), error.toString());
                    errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                }
            });
            queue.add(jsonObjectAuthRequest);
        } catch (Exception e) {
            errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
        }
    }

    /**
     * Posts the votes held in the given surveys to the VOTESURVEYS endpoint.
     */
    protected void voteSurveys(final Context context, String userId, String token,
                               ArrayList<Survey> surveys, final JsonCallback jsonCallback,
                               final ErrorCallback errorCallback) {
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JsonObjectAuthRequest jsonObjectAuthRequest = new JsonObjectAuthRequest(Request.Method.POST,
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("VOTESURVEYS")), buildSurveyVotesBody(userId, token, surveys),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            jsonCallback.onJson(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (AppSettings.getInstance().isDebug(context))
                        Log.d(getClass().getName(), error.toString());
                    errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                }
            });
            queue.add(jsonObjectAuthRequest);
        } catch (Exception e) {
            errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
        }
    }

    /**
     * Takes no token. The body is built only from userId, the target ids and the withImage flag.
     */
    protected void getSmallUsers(final Context context, String userId, ArrayList<String> targetUserIds,
                                boolean withImage,
                                 final JsonCallback jsonCallback,
                                 final ErrorCallback errorCallback) {
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            // Looks up the GETSMALLUSERS endpoint. Every failure is reported as NETWORK_ERROR, as
            // in the other request methods.
            JsonObjectAuthRequest jsonObjectAuthRequest = new JsonObjectAuthRequest(Request.Method.POST,
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("GETSMALLUSERS")), buildUserIdsBatchBody(userId,
                    targetUserIds, withImage),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            jsonCallback.onJson(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (AppSettings.getInstance().isDebug(context))
                        Log.d(getClass().getName(), error.toString());
                    errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                }
            });
            queue.add(jsonObjectAuthRequest);
        } catch (Exception e) {
            errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
        }
    }

    /**
     * Marks the given message ids as viewed through the SETMESSAGESASVIEWED endpoint.
     */
    protected void setMessagesAsViewed(final Context context, String userId, String token,
                                       ArrayList<String> targetMessagesIds,
                                       final JsonCallback jsonCallback,
                                       final ErrorCallback errorCallback) {
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JsonObjectAuthRequest jsonObjectAuthRequest = new JsonObjectAuthRequest(Request.Method.POST,
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("SETMESSAGESASVIEWED")), buildMessageIdsBody(userId, token, targetMessagesIds),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            jsonCallback.onJson(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (AppSettings.getInstance().isDebug(context))
                        Log.d(getClass().getName(), error.toString());
                    errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                }
            });
            queue.add(jsonObjectAuthRequest);
        } catch (Exception e) {
            errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
        }
    }

    /**
     * Requests one page of notifications. The page number is passed through unchanged into the
     * body.
     */
    protected void getNotifications(final Context context, String userId, String token,
                                    int page, final JsonCallback jsonCallback,
                                    final ErrorCallback errorCallback) {
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JsonObjectAuthRequest jsonObjectAuthRequest = new JsonObjectAuthRequest(Request.Method.POST,
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("GETNOTIFICATIONS")), buildPageBody(userId, token, page),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            jsonCallback.onJson(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (AppSettings.getInstance().isDebug(context))
                        Log.d(getClass().getName(), error.toString());
                    errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                }
            });
            queue.add(jsonObjectAuthRequest);
        } catch (Exception e) {
            errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
        }
    }

    /**
     * Sends the activity id and guest id to the JOINACTIVITY endpoint.
     */
    protected void joinActivity(final Context context, String userId, String token,
                                String activityId, String guestId,
                                final JsonCallback jsonCallback,
                                final ErrorCallback errorCallback) {
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JsonObjectAuthRequest jsonObjectAuthRequest = new JsonObjectAuthRequest(Request.Method.POST,
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("JOINACTIVITY")), buildActivityBody(userId, token,
                    activityId, guestId),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            jsonCallback.onJson(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (AppSettings.getInstance().isDebug(context))
                        Log.d(getClass().getName(), error.toString());
                    errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                }
            });
            queue.add(jsonObjectAuthRequest);
        } catch (Exception e) {
            errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
        }
    }

    /**
     * Same parameters as joinActivity, but the body comes from buildJoinActivityBody and is sent
     * to ACCEPTACTIVITYJOIN.
     */
    protected void acceptActivityJoin(final Context context, String userId, String token,
                                      String activityId, String guestId,
                                      final JsonCallback jsonCallback,
                                      final ErrorCallback errorCallback) {
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JsonObjectAuthRequest jsonObjectAuthRequest = new JsonObjectAuthRequest(Request.Method.POST,
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("ACCEPTACTIVITYJOIN")), buildJoinActivityBody(userId, token,
                    activityId, guestId),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            jsonCallback.onJson(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (AppSettings.getInstance().isDebug(context))
                        Log.d(getClass().getName(), error.toString());
                    errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                }
            });
            queue.add(jsonObjectAuthRequest);
        } catch (Exception e) {
            errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
        }
    }

    /**
     * Requests the new-notifications counter for the user.
     */
    protected void getNewNotificationsCounter(final Context context, String userId, String token,
                                              final JsonCallback jsonCallback,
                                              final ErrorCallback errorCallback) {
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JsonObjectAuthRequest jsonObjectAuthRequest = new JsonObjectAuthRequest(Request.Method.POST,
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("NEWNOTIFICATIONSCOUNTER")), buildAppUserRequestBody(userId, token),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            jsonCallback.onJson(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (AppSettings.getInstance().isDebug(context))
                        Log.d(getClass().getName(), error.toString());
                    errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                }
            });
            queue.add(jsonObjectAuthRequest);
        } catch (Exception e) {
            errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
        }
    }

    /**
     * Marks the given notification ids as received.
     */
    protected void setNotificationAsReceived(final Context context, String userId, String token,
                                             ArrayList<String> notificationIds,
                                             final JsonCallback jsonCallback,
                                             final ErrorCallback errorCallback) {
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JsonObjectAuthRequest jsonObjectAuthRequest = new JsonObjectAuthRequest(Request.Method.POST,
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("SETNOTIFICATIONASRECEIVED")), buildNotificationIdsBody(userId, token,
                    notificationIds),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            jsonCallback.onJson(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (AppSettings.getInstance().isDebug(context))
                        Log.d(getClass().getName(), error.toString());
                    errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                }
            });
            queue.add(jsonObjectAuthRequest);
        } catch (Exception e) {
            errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
        }
    }

    /**
     * Deletes one notification by id.
     */
    protected void deleteNotification(final Context context, String userId, String token,
                                      String notificationId,
                                      final JsonCallback jsonCallback,
                                      final ErrorCallback errorCallback) {
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JsonObjectAuthRequest jsonObjectAuthRequest = new JsonObjectAuthRequest(Request.Method.POST,
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("DELETENOTIFICATION")), buildNotificationBody(userId, token, notificationId),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            jsonCallback.onJson(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (AppSettings.getInstance().isDebug(context))
                        Log.d(getClass().getName(), error.toString());
                    errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                }
            });
            queue.add(jsonObjectAuthRequest);
        } catch (Exception e) {
            errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
        }
    }

    /**
     * Sends the key-value settings map through buildSettingsBody to the UPDATESETTINGS endpoint.
     */
    protected void updateSettings(final Context context, String userId, String token,
                                  HashMap<String, String> parameters,
                                  final JsonCallback jsonCallback,
                                  final ErrorCallback errorCallback) {
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JsonObjectAuthRequest jsonObjectAuthRequest = new JsonObjectAuthRequest(Request.Method.POST,
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("UPDATESETTINGS")), buildSettingsBody(userId, token,
                    parameters),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            jsonCallback.onJson(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (AppSettings.getInstance().isDebug(context))
                        Log.d(getClass().getName(), error.toString());
                    errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                }
            });
            queue.add(jsonObjectAuthRequest);
        } catch (Exception e) {
            errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
        }
    }

    /**
     * Creates a group from a name, the member ids and an image URL.
     */
    protected void createGroup(final Context context, String userId, String token,
                               String groupName, ArrayList<String> targetUserIds, String groupImageUrl,
                               final JsonCallback jsonCallback,
                               final ErrorCallback errorCallback) {
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JsonObjectAuthRequest jsonObjectAuthRequest = new JsonObjectAuthRequest(Request.Method.POST,
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("CREATEGROUP")), buildGroupBody(userId, token, groupName,
                    targetUserIds, groupImageUrl),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            jsonCallback.onJson(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (AppSettings.getInstance().isDebug(context))
                        Log.d(getClass().getName(), error.toString());
                    errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                }
            });
            queue.add(jsonObjectAuthRequest);
        } catch (Exception e) {
            errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
        }
    }

    /**
     * The pin and callLetters values are passed to buildTypedTextBody and sent to the BECOMEELITE
     * endpoint.
     */
    protected void becomeElite(final Context context, String userId, String token, String pin,
                               ArrayList<String> callLetters, final JsonCallback jsonCallback,
                               final ErrorCallback errorCallback) {
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JsonObjectAuthRequest jsonObjectAuthRequest = new JsonObjectAuthRequest(Request.Method.POST,
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("BECOMEELITE")), buildTypedTextBody(userId, token, pin,
                    callLetters),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            jsonCallback.onJson(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (AppSettings.getInstance().isDebug(context))
                        Log.d(getClass().getName(), error.toString());
                    errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                }
            });
            queue.add(jsonObjectAuthRequest);
        } catch (Exception e) {
            errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
        }
    }

    /**
     * Uses the GETGIFTS endpoint key, and builds its body from userId and token only.
     */
    protected void getGifts2(final Context context, String userId, String token,
                            final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JsonObjectAuthRequest jsonObjectAuthRequest = new JsonObjectAuthRequest(Request.Method.POST,
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("GETGIFTS")), buildAppUserRefBody(userId, token),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            jsonCallback.onJson(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (AppSettings.getInstance().isDebug(context))
                        Log.d(getClass().getName(), error.toString());
                    errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                }
            });
            queue.add(jsonObjectAuthRequest);
        } catch (Exception e) {
            errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
        }
    }

}
