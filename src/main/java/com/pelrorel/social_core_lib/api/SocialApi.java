/*
 * Each backend operation of the social service is wrapped in a method that builds a JSON body with
 * one of the private build helpers, resolves the endpoint URL from a key through ConfigManager and
 * AppUtils.prefixWithBaseUrl, and queues a JsonObjectAuthRequest on the shared queue from
 * VolleySingleton. Nothing is returned to the caller. On success the parsed reply goes to the
 * caller's callback. Every VolleyError is reduced to the NETWORK_ERROR code on the error callback,
 * so the server's own error detail is at most logged in debug mode. fetchBlocking and
 * fetchAppModel instead wait up to ten seconds on a RequestFuture in the calling thread, while
 * uploadImage, uploadMedia and downloadFile start their own threads and call back from them. The
 * class keeps no per-request state; requests share only the fixed multipart boundary, the key-name
 * constants and the global singletons they read.
 */
package com.pelrorel.social_core_lib.api;


import com.pelrorel.resources.R;
import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.ParamList;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GPS;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.VolleySingleton;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import com.android.volley.Request.Method;
import com.pelrorel.social_core_lib.entities.FileModel;
import com.pelrorel.social_core_lib.entities.ImageCropObject;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.utils.AppTypes.Platform;
import com.pelrorel.social_core_lib.utils.AppTypes.ServiceError;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONTokener;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.entities.Survey;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import com.pelrorel.social_core_lib.products.Product;
import com.pelrorel.social_core_lib.useractivities.Activity;
import com.pelrorel.social_core_lib.utils.AppTypes.ActivityKind;
import com.pelrorel.social_core_lib.utils.AppTypes.FilterType;

// Base class for the JSON POST requests sent to the social service.
public abstract class SocialApi {
	/**
	 * Receives the outcome of downloadFile from its worker thread: any number of onProgress calls
	 * while bytes arrive, then one of onSuccess or onFailure once the streams have been closed.
	 */
	protected interface DownloadCallback {
		public void onSuccess();
		/**
		 * Gets a whole percentage computed as bytes so far times 100 divided by the reported
		 * length, truncated; it is never called when the server sends no length, and anything it
		 * throws is swallowed so the download continues.
		 */
		public void onProgress(int progress);
		public void onFailure();
	}

	/**
	 * Success sink for nearly every request here; it receives the parsed response object exactly
	 * as delivered, and the error path never calls it.
	 */
	protected interface JsonCallback {
		public void onJson(JSONObject json);
	}

	/**
	 * Used only by fetchConfigArray, whose reply is a top-level JSON array rather than an object.
	 */
	protected interface ArrayCallback {
		public void onArray(JSONArray json);
	}

	/**
	 * Used only by fetchConfigText, which hands over the raw response text without parsing it.
	 */
	protected interface StringCallback {
		public void onResult(String json);
	}

	/**
	 * Receives an AppTypes.ServiceError code, never the exception itself: NETWORK_ERROR for
	 * transport errors, timeouts and failures while setting a request up, and JSON_PARSE_ERROR
	 * only from the two upload methods when their reply is not a JSON object.
	 */
	protected interface ErrorCallback {
		public void onError(int error);
	}

	/**
	 * Adds no methods to JsonCallback, so any ResponseCallback can be passed wherever these
	 * methods ask for a JsonCallback.
	 */
	protected interface ResponseCallback extends JsonCallback {}

	private final String prefix = "";

	private final int bufferSize = 1024;

	/**
	 * Fixed multipart boundary given to both upload builders instead of a generated one; the
	 * builder writes it between parts, so the string must never occur inside an uploaded file or
	 * any text field, or the server would split the body at the wrong place.
	 */
	private final String boundary = "MPFD-kd94ks84ls03k85jdye7sjf73k01kd85uf73d0d2";

	final long timestamp = 0;

	/**
	 * Sends the version code and name to the default service URL and waits for the reply in the
	 * calling thread. Because future.get blocks for up to ten seconds, this belongs on a
	 * background thread, and the callback then runs on that same thread rather than on a Volley
	 * delivery thread.
	 */
	protected void fetchBlocking(final Context context, final int versionCode, final String versionName, final JsonCallback callback, final ErrorCallback errorCallback) {
		// The future serves as both the response listener and the error listener, so a Volley
		// failure surfaces as an ExecutionException from get instead of through an error listener.
		RequestFuture<JSONObject> future = RequestFuture.newFuture();
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final long startTime = Calendar.getInstance().getTimeInMillis();
		// Unlike the other requests, the URL comes from the serviceDefaultUrl string resource
		// rather than from ConfigManager, so this call does not depend on the endpoint table; the
		// body is the version pair from buildVersionEnvironment.
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, context.getString(R.string.serviceDefaultUrl), buildVersionEnvironment(versionCode, versionName), future, future);
		queue.add(request);
		try {
			// Waits at most ten seconds; a reply arriving after twelve seconds raises
			// TimeoutException and is reported as NETWORK_ERROR, although the request itself stays
			// in the queue and is not cancelled by the timeout.
			JSONObject response = future.get(10, TimeUnit.SECONDS);
			// Elapsed time runs from just before the request was queued, so it includes queue wait
			// and the round trip, and is logged only in debug mode.
			if (AppPreferences.getInstance().isDebug(context)) {
				Log.d(getClass().getName(), "millis to getStartup = " + (Calendar.getInstance().getTimeInMillis() - startTime));
			}
			// The callback runs inside the try, but only the three checked exceptions below are
			// caught, so a runtime exception thrown by the callback propagates to whoever called
			// fetchBlocking.
			callback.onJson(response);
		} catch (InterruptedException e) {
			if (AppPreferences.getInstance().isDebug(context)) {
				e.printStackTrace();
			}
			errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
		} catch (ExecutionException e) {
			if (AppPreferences.getInstance().isDebug(context)) {
				e.printStackTrace();
			}
			errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
		} catch (TimeoutException e) {
			if (AppPreferences.getInstance().isDebug(context)) {
				e.printStackTrace();
			}
			errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
		}
	}

	/**
	 * Blocking fetch of the app model: same future-based wait, timing log and error mapping as
	 * fetchBlocking, but posted to the caller-supplied serviceUrl with a body from
	 * buildAppUpdateParams.
	 */
	protected void fetchAppModel(final Context context, final String serviceUrl, final String userId, final String userToken, final String appId, final String version, final JsonCallback callback, final ErrorCallback errorCallback) {
		final RequestFuture<JSONObject> future = RequestFuture.newFuture();
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final long startTime = Calendar.getInstance().getTimeInMillis();
		// The device id comes from ImageUtils.getDeviceId, and the literals 0 and true fill the
		// builder's fifth and sixth slots, so every app-model request carries "version":0 and
		// "noLangs":true.
		JSONObject fetchAppModelRequest = buildAppUpdateParams(userId, appId, version, ImageUtils.getDeviceId(context), 0, true, userToken);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, serviceUrl, fetchAppModelRequest, future, future);
		queue.add(request);
		try {
			// Same ten-second cap as fetchBlocking; the caller's thread stays parked until the
			// reply, a failure or the timeout, whichever comes first.
			JSONObject response = future.get(10, TimeUnit.SECONDS);
			if (AppPreferences.getInstance().isDebug(context)) {
				Log.d(getClass().getName(), "millis to getAppModel = " + (Calendar.getInstance().getTimeInMillis() - startTime));
			}
			callback.onJson(response);
		} catch (InterruptedException e) {
			if (AppPreferences.getInstance().isDebug(context)) {
				e.printStackTrace();
			}
			errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
		} catch (ExecutionException e) {
			if (AppPreferences.getInstance().isDebug(context)) {
				e.printStackTrace();
			}
			errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
		} catch (TimeoutException e) {
			if (AppPreferences.getInstance().isDebug(context)) {
				e.printStackTrace();
			}
			errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
		}
	}

	/**
	 * Asynchronous fetch of language data from the LANG endpoint; the keys list travels as the
	 * pages array built by buildPagesBody, and the reply goes unchanged to callback.
	 */
	protected void getLanguage(final Context context, String userId, String token, String lang, ArrayList<String> keys, final JsonCallback callback, final ErrorCallback errorCallback) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final long startTime = Calendar.getInstance().getTimeInMillis();
		// buildPagesBody copies keys into a JSONArray in list order, e.g. ["home","chat"] is sent
		// as "pages":["home","chat"].
		JSONObject body = buildPagesBody(userId, token, lang, keys);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("LANG")), body, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// This timing line is written on every success, whether or not debug mode is on,
				// and then the reply is passed on.
				Log.d(getClass().getName(), "millis to getLang = " + (Calendar.getInstance().getTimeInMillis() - startTime));
				callback.onJson(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (AppPreferences.getInstance().isDebug(context)) {
					Log.d(getClass().getName(), error.toString());
				}
				// Unlike the other request methods, this one checks errorCallback for null, so
				// callers may pass null here and a failure is then only logged.
				if (errorCallback != null) {
					errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
				}
			}
		});
		// Marks the request as eligible for Volley's response cache; it is set before add so the
		// queue sees the flag when it dispatches the request.
		request.setShouldCache(true);
		queue.add(request);
	}

	/**
	 * Paged, filtered search on SEARCHV2. The user id is read from AppPreferences rather than
	 * passed in, and gPs must be non-null because its latitude and longitude are read while the
	 * body is built.
	 */
	protected void searchV2(final Context context, String appId, GPS gPs, int start, int rows, HashMap<String, ParamList> filters, boolean calcDistance, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final Calendar startTime = Calendar.getInstance();
		// orderBy is null here, and org.json's put removes a key whose value is null, so this body
		// has no orderby field at all; coordinates of exactly zero also drop the gps object, as
		// buildSearchBody shows.
		JSONObject body = buildSearchBody(appId, AppPreferences.getInstance().getUserId(context), gPs.getLatitude(), gPs.getLongitude(), start, rows, calcDistance, filters, null);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("SEARCHV2")), body, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (AppPreferences.getInstance().isDebug(context)) {
					Log.d(getClass().getName(), "Got search response, time = " + (Calendar.getInstance().getTimeInMillis() - startTime.getTimeInMillis()));
				}
				jsonCallback.onJson(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (AppPreferences.getInstance().isDebug(context)) {
					Log.d(getClass().getName(), error.toString());
				}
				errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
			}
		});
		// The debug send log and the enqueue run on the caller's thread; the listeners run later,
		// when the queue delivers the reply or the error.
		if (AppPreferences.getInstance().isDebug(context)) {
			Log.d(getClass().getName(), "Sending search request");
		}
		queue.add(request);
	}

	/**
	 * Activity search on ACTIVITYSEARCH: the shared search body from buildSearchBody, with the
	 * caller's order, plus a radius in meters and the caller's UTC offset.
	 */
	protected void searchActivities(final Context context, String appId, GPS gPs, int start, int rows, HashMap<String, ParamList> filters, String order, boolean calcDistance, float meters, float utcOffset, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final Calendar startTime = Calendar.getInstance();
		JSONObject body = buildSearchBody(appId, AppPreferences.getInstance().getUserId(context), gPs.getLatitude(), gPs.getLongitude(), start, rows, calcDistance, filters, order);
		try {
			// The radius is truncated to whole meters by the int cast, e.g. 1500.9f becomes 1500,
			// so fractional meters never reach the server.
			body.put("radius", (int) meters);
			// A NaN or infinite offset makes put throw JSONException; it is only printed, and the
			// request still goes out with radius but without utcOffset.
			body.put("utcOffset", utcOffset);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("ACTIVITYSEARCH")), body, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (AppPreferences.getInstance().isDebug(context)) {
					Log.d(getClass().getName(), "Got search response, time = " + (Calendar.getInstance().getTimeInMillis() - startTime.getTimeInMillis()));
				}
				jsonCallback.onJson(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (AppPreferences.getInstance().isDebug(context)) {
					Log.d(getClass().getName(), error.toString());
				}
				errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
			}
		});
		if (AppPreferences.getInstance().isDebug(context)) {
			Log.d(getClass().getName(), "Sending search request");
		}
		queue.add(request);
	}

	/**
	 * Lists the activities the user joined, via ACTIVITYGETJOINED, reusing the search body with
	 * paging, filters and order plus utcOffset; no radius is added here, unlike searchActivities.
	 */
	protected void getJoinedActivities(final Context context, String appId, GPS gPs, int start, int rows, HashMap<String, ParamList> filters, String order, boolean calcDistance, float utcOffset, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final Calendar startTime = Calendar.getInstance();
		JSONObject body = buildSearchBody(appId, AppPreferences.getInstance().getUserId(context), gPs.getLatitude(), gPs.getLongitude(), start, rows, calcDistance, filters, order);
		try {
			// A rejected offset is handled as in searchActivities: printed, then the body is sent
			// without the key.
			body.put("utcOffset", utcOffset);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("ACTIVITYGETJOINED")), body, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (AppPreferences.getInstance().isDebug(context)) {
					Log.d(getClass().getName(), "Got activities joined response, time = " + (Calendar.getInstance().getTimeInMillis() - startTime.getTimeInMillis()));
				}
				jsonCallback.onJson(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (AppPreferences.getInstance().isDebug(context)) {
					Log.d(getClass().getName(), error.toString());
				}
				errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
			}
		});
		if (AppPreferences.getInstance().isDebug(context)) {
			Log.d(getClass().getName(), "Sending search request");
		}
		queue.add(request);
	}

	/**
	 * Posts an activity id with the user's credentials to ACTIVITYHIDE using
	 * buildAppUserActivityBody, the same body shape that deleteActivity sends; only the endpoint
	 * tells the two operations apart.
	 */
	protected void hideActivity(final Context context, String userId, String token, String docId, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {

		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		// Captured before the body is built so the debug success log reports the full round trip
		// in milliseconds.
		final Calendar startTime = Calendar.getInstance();
		JSONObject body = buildAppUserActivityBody(userId, token, docId);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("ACTIVITYHIDE")), body, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (AppPreferences.getInstance().isDebug(context)) {
					Log.d(getClass().getName(), "Activity is hidden response, time = " + (Calendar.getInstance().getTimeInMillis() - startTime.getTimeInMillis()));
				}
				jsonCallback.onJson(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (AppPreferences.getInstance().isDebug(context)) {
					Log.d(getClass().getName(), error.toString());
				}
				errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
			}
		});
		queue.add(request);

	}

	/**
	 * Feed variant of hiding: buildUserActivityBody emits the same appId, userId and activityId
	 * keys as buildAppUserActivityBody, and the body goes to ACTIVITYHIDEFROMFEED.
	 */
	protected void hideActivityFromFeed(final Context context, String appId, String userId, String docId, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {

		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final Calendar startTime = Calendar.getInstance();
		JSONObject body = buildUserActivityBody(appId, userId, docId);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("ACTIVITYHIDEFROMFEED")), body, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (AppPreferences.getInstance().isDebug(context)) {
					Log.d(getClass().getName(), "Activity is hidden response, time = " + (Calendar.getInstance().getTimeInMillis() - startTime.getTimeInMillis()));
				}
				jsonCallback.onJson(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (AppPreferences.getInstance().isDebug(context)) {
					Log.d(getClass().getName(), error.toString());
				}
				errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
			}
		});
		queue.add(request);

	}

	/**
	 * Fetches from ACTIVITYGET with a body of appId, userId and activityId built by
	 * buildUserActivityRequest; unlike its neighbours it logs nothing on success.
	 */
	protected void getActivity(final Context context, String appId, String userId, String token, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		Calendar.getInstance();
		JSONObject body = buildUserActivityRequest(appId, userId, token);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("ACTIVITYGET")), body, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				jsonCallback.onJson(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (AppPreferences.getInstance().isDebug(context)) {
					Log.d(getClass().getName(), error.toString());
				}
				errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
			}
		});
		queue.add(request);
	}

	/**
	 * Same body and flow as hideActivity, aimed at ACTIVITYDELETE; the reply is forwarded
	 * untouched, so an HTTP success carrying an error payload still reaches jsonCallback and the
	 * caller must inspect the JSON.
	 */
	protected void deleteActivity(final Context context, String userId, String token, String docId, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final Calendar startTime = Calendar.getInstance();
		JSONObject body = buildAppUserActivityBody(userId, token, docId);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("ACTIVITYDELETE")), body, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (AppPreferences.getInstance().isDebug(context)) {
					Log.d(getClass().getName(), "Activity was deleted response, time = " + (Calendar.getInstance().getTimeInMillis() - startTime.getTimeInMillis()));
				}
				jsonCallback.onJson(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (AppPreferences.getInstance().isDebug(context)) {
					Log.d(getClass().getName(), error.toString());
				}
				errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
			}
		});
		queue.add(request);
	}

	/**
	 * Requests one activity's details from ACTIVITYDETAILS with buildUserActivityPayload, whose
	 * three keys and their order match the other activity builders.
	 */
	protected void getActivityDetails(final Context context, String userId, String token, String docId, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final Calendar startTime = Calendar.getInstance();
		JSONObject body = buildUserActivityPayload(token, userId, docId);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("ACTIVITYDETAILS")), body, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (AppPreferences.getInstance().isDebug(context)) {
					Log.d(getClass().getName(), "Activity was deleted response, time = " + (Calendar.getInstance().getTimeInMillis() - startTime.getTimeInMillis()));
				}
				jsonCallback.onJson(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (AppPreferences.getInstance().isDebug(context)) {
					Log.d(getClass().getName(), error.toString());
				}
				errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
			}
		});
		queue.add(request);
	}

	/**
	 * Feed search on FEEDSEARCH; unlike searchV2 it takes the user id from its argument and
	 * forwards order, so a non-null order appears as orderby in the body.
	 */
	protected void searchFeed(final Context context, String appId, String userId, GPS gPs, int start, int rows, HashMap<String, ParamList> filters, String order, boolean calcDistance, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		JSONObject body = buildSearchBody(appId, userId, gPs.getLatitude(), gPs.getLongitude(), start, rows, calcDistance, filters, order);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("FEEDSEARCH")), body, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				jsonCallback.onJson(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (AppPreferences.getInstance().isDebug(context)) {
					Log.d(getClass().getName(), error.toString());
				}
				errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
			}
		});
		if (AppPreferences.getInstance().isDebug(context)) {
			Log.d(getClass().getName(), "Sending search request");
		}
		queue.add(request);
	}

	/**
	 * Asks FEEDLIKES about one item. The four-argument buildCommentBody overload is chosen by
	 * arity; it sends postId and commentId, while the five-argument one used by addFeedComment
	 * sends parentId and text.
	 */
	protected void getFeedLikes(final Context context, String userId, String token, String appId, String docId, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		JSONObject body = buildCommentBody(userId, token, appId, docId);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("FEEDLIKES")), body, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				jsonCallback.onJson(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (AppPreferences.getInstance().isDebug(context)) {
					Log.d(getClass().getName(), error.toString());
				}
				errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
			}
		});
		if (AppPreferences.getInstance().isDebug(context)) {
			Log.d(getClass().getName(), "Sending search request");
		}
		queue.add(request);
	}

	/**
	 * Counts moments matching the filters on MOMENTSCOUNT. The second body value is read from
	 * GlobalData's current user, so that global user must be set before this runs.
	 */
	protected void getMomentsCount(final Context context, String userId, HashMap<String, ParamList> list, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		JSONObject body = buildFiltersBody(userId, GlobalData.getInstance().getMySelf().getUserId(), list);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("MOMENTSCOUNT")), body, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (AppPreferences.getInstance().isDebug(context)) {
					Log.d(getClass().getName(), "Got count response");
				}
				jsonCallback.onJson(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (AppPreferences.getInstance().isDebug(context)) {
					Log.d(getClass().getName(), error.toString());
				}
				errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
			}
		});
		if (AppPreferences.getInstance().isDebug(context)) {
			Log.d(getClass().getName(), "Sending get Count request");
		}
		queue.add(request);
	}

	/**
	 * Posts a comment to FEEDADDCOMMENT; the five-argument buildCommentBody fills appId, userId,
	 * postId, parentId and text strictly by parameter position.
	 */
	protected void addFeedComment(final Context context, String userId, String token, String appId, String docId, final String comment, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		// A null comment is dropped by put rather than sent as null, so the body then simply lacks
		// text.
		JSONObject body = buildCommentBody(userId, token, appId, docId, comment);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("FEEDADDCOMMENT")), body, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				jsonCallback.onJson(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (AppPreferences.getInstance().isDebug(context)) {
					Log.d(getClass().getName(), error.toString());
				}
				errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
			}
		});
		queue.add(request);
	}

	/**
	 * Pages through comments on FEEDGETCOMMENTS: currentLoad becomes start and recordsPerPage
	 * becomes rows, e.g. 20 and 10 send start 20 and rows 10; the caller advances currentLoad
	 * between pages, as nothing here keeps paging state.
	 */
	protected void getFeedComments(final Context context, String userId, String token, String appId, String docId, int currentLoad, int recordsPerPage, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		JSONObject body = buildCommentPageBody(userId, token, appId, docId, currentLoad, recordsPerPage);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("FEEDGETCOMMENTS")), body, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				jsonCallback.onJson(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (AppPreferences.getInstance().isDebug(context)) {
					Log.d(getClass().getName(), error.toString());
				}
				errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
			}
		});
		queue.add(request);
	}

	/**
	 * Deletes one comment by id through FEEDCOMMENTDELETE; the body is appId, userId and commentId
	 * from buildCommentIdBody.
	 */
	protected void deleteFeedComment(final Context context, String userId, String token, String commentId, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		JSONObject body = buildCommentIdBody(userId, token, commentId);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("FEEDCOMMENTDELETE")), body, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				jsonCallback.onJson(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (AppPreferences.getInstance().isDebug(context)) {
					Log.d(getClass().getName(), error.toString());
				}
				errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
			}
		});
		queue.add(request);
	}

// Request methods that send calls to the server and hand the parsed results back
// through callbacks.



	protected void likeFeedComment(final Context context, final String token, final String userId, final String id, final boolean liked,
			final JsonCallback callback, final ErrorCallback e) {
		// Likes or unlikes a feed comment on FEEDCOMMENTLIKE: the liked flag becomes isLike, so
		// one endpoint serves both directions.
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final JSONObject jsonParams = buildCommentLikeBody(token, userId, id, liked);
		// The listener is a raw Response.Listener, so onResponse receives Object and casts it
		// before handing it to the typed deliver helper; the other listeners further down use the
		// generic form and need no cast.
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig()
						.getEndpoint("FEEDCOMMENTLIKE")), jsonParams, new Response.Listener() {

					@Override
					public void onResponse(Object response) {
						// The cast throws ClassCastException on the delivery thread if anything
						// other than a JSONObject arrives, so the request must keep delivering
						// JSONObject.
						this.deliver((JSONObject) response);
					}

					public void deliver(JSONObject response) {
						callback.onJson(response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (AppPreferences.getInstance().isDebug(context))
							Log.d(getClass().getName(), error.toString());
						e.onError(ServiceError.NETWORK_ERROR.getCode());
					}
				});

		queue.add(request);

	}
	

	/**
	 * Reads the active competitions from ACTIVECOMPETITIONS; the body is the single-field object
	 * from buildAppIdBody, and the reply is forwarded after a debug log.
	 */
	protected void getActiveCompetitions(final Context context,final String token, final JsonCallback callback, final ErrorCallback e){
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final JSONObject jsonParams = buildAppIdBody(token);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig()
						.getEndpoint("ACTIVECOMPETITIONS")), jsonParams, new Response.Listener() {

					@Override
					public void onResponse(Object response) {
						this.deliver((JSONObject) response);
					}

					public void deliver(JSONObject response) {
						if (AppPreferences.getInstance().isDebug(context))
						Log.d(getClass().getName(), "Successfully got active competitions");
						callback.onJson(response);
						
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (AppPreferences.getInstance().isDebug(context))
							Log.d(getClass().getName(), error.toString());
						e.onError(ServiceError.NETWORK_ERROR.getCode());
					}
				});

		queue.add(request);
		
	}

	/**
	 * Public twin of getActiveCompetitions that differs only in the ALLCOMPETITIONS endpoint, so
	 * code outside subclasses can call it too.
	 */
	public void getAllCompetitions(final Context context,final String token, final JsonCallback callback, final ErrorCallback e){
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final JSONObject jsonParams = buildAppIdBody(token);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig()
						.getEndpoint("ALLCOMPETITIONS")), jsonParams, new Response.Listener() {

					@Override
					public void onResponse(Object response) {
						this.deliver((JSONObject) response);
					}

					public void deliver(JSONObject response) {
						if (AppPreferences.getInstance().isDebug(context))
							Log.d(getClass().getName(), "Successfully got active competitions");
						callback.onJson(response);

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (AppPreferences.getInstance().isDebug(context))
							Log.d(getClass().getName(), error.toString());
						e.onError(ServiceError.NETWORK_ERROR.getCode());
					}
				});

		queue.add(request);
		
	}

	/**
	 * Public; removes a pending join request through ACTIVITYREMOVEREQUESTED with the body from
	 * buildAppActivityUserBody, whose activity id is its second parameter, not its third.
	 */
	public void declineActivityRequest(final Context context,final String token,final String userId, final String id, final JsonCallback callback, final ErrorCallback e){
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		// Start time for the debug log, which reports milliseconds from building the request to
		// its delivery.
		final Calendar cal = Calendar.getInstance();
		final JSONObject jsonParams = buildAppActivityUserBody(token,userId,id);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("ACTIVITYREMOVEREQUESTED")), 
				jsonParams, new Response.Listener() {

					@Override
					public void onResponse(Object response) {
						this.deliver((JSONObject) response);
					}

					public void deliver(JSONObject response) {
						if (AppPreferences.getInstance().isDebug(context))
							Log.d(getClass().getName(), "Requsted was declined response, time = "+(Calendar.getInstance().getTimeInMillis()-cal.getTimeInMillis()));
						callback.onJson(response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (AppPreferences.getInstance().isDebug(context))
							Log.d(getClass().getName(), error.toString());
						e.onError(ServiceError.NETWORK_ERROR.getCode());
					}
				});

		queue.add(request);
		
	}



	/**
	 * Public; sends a friend request to ADDAMIGO. buildFriendRequestBody writes the app key as
	 * lowercase appid, unlike the appId most other builders use, plus userRequesterId and
	 * userTargetId.
	 */
	public void addAmigo(final Context context, final String token,
			final String userId, final String amigoId, final JsonCallback callback, final ErrorCallback e) {

		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final JSONObject jsonParams = buildFriendRequestBody(userId, token, amigoId);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(
						ConfigManager.getInstance().getConfig().getEndpoint("ADDAMIGO")), jsonParams, new Response.Listener() {

							@Override
							public void onResponse(Object response) {
								this.deliver((JSONObject) response);
							}

							public void deliver(JSONObject response) {
								if (AppPreferences.getInstance().isDebug(context))
									Log.d(getClass().getName(), "Successfully added Amigo");
								callback.onJson(response);
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								if (AppPreferences.getInstance().isDebug(context))
									Log.d(getClass().getName(), error.toString());
								e.onError(ServiceError.NETWORK_ERROR.getCode());
							}
						});
		queue.add(request);
	}

	
	/**
	 * Posts the same key set as addAmigo, via buildFriendResponseBody, to REMOVEAMIGO; the two
	 * builders produce identical bodies, so the endpoint alone decides add versus remove.
	 */
	protected void removeAmigo(final Context context,final String token,final String userId,final String amigoId,
			final JsonCallback callback, final ErrorCallback e) {
		
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final JSONObject jsonParams = buildFriendResponseBody(token, userId, amigoId);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(
						ConfigManager.getInstance().getConfig().getEndpoint("REMOVEAMIGO")), jsonParams, new Response.Listener() {

							@Override
							public void onResponse(Object response) {
								this.deliver((JSONObject) response);
							}

							public void deliver(JSONObject response) {
								if (AppPreferences.getInstance().isDebug(context))
									Log.d(getClass().getName(), "Successfully removed Amigo");
								callback.onJson(response);
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								if (AppPreferences.getInstance().isDebug(context))
									Log.d(getClass().getName(), error.toString());
								e.onError(ServiceError.NETWORK_ERROR.getCode());
							}
						});
		queue.add(request);
	}
	
	
	



	

	/**
	 * Likes an uploaded file on LIKE; buildFileModelBody sends userId, appId, fileModelId and
	 * ownerId, in the builder's parameter order user, file, app, owner.
	 */
	protected void likePost(final Context context,final String token,final String userId,final String ownerId,final String imageId,final JsonCallback callback, final ErrorCallback e) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final JSONObject jsonParams = buildFileModelBody(token, imageId, userId, ownerId);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("LIKE")), jsonParams, new Response.Listener() {

					@Override
					public void onResponse(Object response) {
						this.deliver((JSONObject) response);
					}

					public void deliver(JSONObject response) {
						if (AppPreferences.getInstance().isDebug(context))
							Log.d(getClass().getName(), "Successfully Liked");
						callback.onJson(response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (AppPreferences.getInstance().isDebug(context))
							Log.d(getClass().getName(), error.toString());
						e.onError(ServiceError.NETWORK_ERROR.getCode());
					}
				});
		
		queue.add(request);
	}
	
	/**
	 * Counterpart of likePost with the same four keys from buildFileModelRequestBody; the endpoint
	 * key UYNLIKE is looked up exactly as spelled, so the configuration must define that key or
	 * the URL cannot be resolved.
	 */
	protected void unlikePost(final Context context,final String token,final String userId,final String ownerId,final String imageId,final JsonCallback callback, final ErrorCallback e) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final JSONObject jsonParams = buildFileModelRequestBody(token, imageId, userId, ownerId);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("UYNLIKE")), jsonParams, new Response.Listener() {

					@Override
					public void onResponse(Object response) {
						this.deliver((JSONObject) response);
					}

					public void deliver(JSONObject response) {
						if (AppPreferences.getInstance().isDebug(context))
							Log.d(getClass().getName(), "Successfully unLiked");
						callback.onJson(response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (AppPreferences.getInstance().isDebug(context))
							Log.d(getClass().getName(), error.toString());
						e.onError(ServiceError.NETWORK_ERROR.getCode());
					}
				});
		queue.add(request);
	}

	/**
	 * Logs in on LOGIN with a registration-shaped body: the app id comes from the app_id string
	 * resource, the platform is fixed to ANDROID, and the remaining arguments fill
	 * buildRegisterBody by position.
	 */
	protected void login(final Context context, final String token,
			final String fbId, final String email, final int age, final String gender,final String appUserId,final String fbToken,final String photoUrl,final float heightIn,
			final JsonCallback callback, final ErrorCallback e) {

		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();

		// A null email becomes an empty string, so the field built from it is sent as "" instead
		// of being dropped, which put would do with null.
		final String safeId = email == null ? "" : email;

		JSONObject jsonParams = buildRegisterBody(safeId, token, fbId,context.getString(R.string.app_id), Platform.ANDROID,age,gender,appUserId,fbToken,photoUrl,heightIn);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST, AppUtils.prefixWithBaseUrl(
				ConfigManager.getInstance().getConfig().getEndpoint("LOGIN")), jsonParams, new Response.Listener() {

					@Override
					public void onResponse(Object response) {
						this.deliver((JSONObject) response);
					}

					public void deliver(JSONObject response) {
						callback.onJson(response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (AppPreferences.getInstance().isDebug(context))
							Log.d(getClass().getName(), error.toString());
						e.onError(ServiceError.NETWORK_ERROR.getCode());
					}
				});
		queue.add(request);
	}



	/**
	 * Registers on SIGNUP with the MySelf fields from toJson, adding version and deviceId to that
	 * same object before sending.
	 */
	protected void signUp(final Context context,  final MySelf _me, final int version,final String deviceId,
			final JsonCallback callback, final ErrorCallback e) {

		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();

		JSONObject jsonParams = null;
		// If toJson throws, jsonParams stays null and the request is still queued with that null
		// body; if a later put throws, the body lacks the remaining keys. Either way only a stack
		// trace records it.
		try {
			jsonParams = _me.toJson();
			jsonParams.put("version", version);
			jsonParams.put("deviceId", deviceId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(
						ConfigManager.getInstance().getConfig().getEndpoint("SIGNUP")), jsonParams, new Response.Listener() {

							@Override
							public void onResponse(Object response) {
								this.deliver((JSONObject) response);
							}

							public void deliver(JSONObject response) {
								callback.onJson(response);
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								if (AppPreferences.getInstance().isDebug(context))
									Log.d(getClass().getName(), error.toString());
								e.onError(ServiceError.NETWORK_ERROR.getCode());
							}
						});
		queue.add(request);
	}

	/**
	 * Updates the profile on EDITPROFILE with the MySelf object serialized by toJsonWithUserId,
	 * optionally flagged as a join.
	 */
	protected void editProfile(final Context context,final MySelf _me,final boolean isJoin,  final JsonCallback callback, final ErrorCallback e) {

		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		JSONObject jsonParams = null;
		try {
			jsonParams = _me.toJsonWithUserId();
			// isJoinTheApp is added only when isJoin is true; a false isJoin omits the key instead
			// of sending false.
			if(isJoin)
				jsonParams.put("isJoinTheApp", true);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("EDITPROFILE")), 
				jsonParams, new Response.Listener() {

					@Override
					public void onResponse(Object response) {
						this.deliver((JSONObject) response);
					}

					public void deliver(JSONObject response) {
						callback.onJson(response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (AppPreferences.getInstance().isDebug(context))
							Log.d(getClass().getName(), error.toString());
						e.onError(ServiceError.NETWORK_ERROR.getCode());
					}
				});
		queue.add(request);
	}


	/**
	 * Uploads a bitmap as a multipart POST to UPLOAD on a new thread, using Apache HttpClient
	 * instead of Volley, so callbacks arrive on that worker thread and any UI work inside them
	 * must be posted back to the main thread.
	 */
	protected void uploadImage(final Bitmap bitmap,
			final int imageType,final String chatId,final String userId, final ImageCropObject so, final FileModel competitionId,final JsonCallback callback, final ErrorCallback e) {
		
		
		Thread t = new Thread() {

			public void run() {
				String charset = "UTF-8";
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Re-encodes as JPEG at quality 70 in memory; the whole image is held in data
				// before sending, and bitmap must be non-null.
				bitmap.compress(CompressFormat.JPEG, 70, bos);
				byte[] data = bos.toByteArray();
				// A new DefaultHttpClient per upload; its connection manager is shut down in
				// finally, so no connection is reused across uploads.
				HttpClient client = new DefaultHttpClient();
				// The endpoint is resolved on the worker thread, at the moment the upload starts,
				// not when uploadImage was called.
				String url = AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("UPLOAD"));
				HttpPost post = new HttpPost(url);

				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				// Pins the shared boundary so both upload methods produce the same part separator.
				builder.setBoundary(boundary);
				builder.addTextBody("imageType", String.valueOf(imageType));
				builder.addTextBody("mediaType", String.valueOf(AppTypes.MediaType2.Image.getCode()));
				// The user part carries the current user's id and appId from GlobalData,
				// serialized as a JSON string.
				builder.addTextBody("user", buildUserIdentity().toString());
				
				// chatid and messageid are sent as a pair and only when chatId is non-null;
				// without a chat id both parts are absent.
				if(chatId != null){
					builder.addTextBody("chatid", chatId);
					builder.addTextBody("messageid", userId);
				}
				
				// ipp is the crop object serialized to a JSON string, present only when a crop
				// object is given.
				if(so != null)
					builder.addTextBody("ipp", so.toJson().toString());
				
				if(competitionId != null){
					// Given an explicit UTF-8 text type, while the other text parts use the
					// library's default text type, which declares ISO-8859-1; this keeps non-Latin
					// characters in the extra JSON intact.
					builder.addTextBody("extra", competitionId.toJson().toString(), ContentType.create("text/plain", "utf-8"));
				}
					
				// The image bytes form the myfile part with a fixed upload.jpg file name and
				// image/jpeg type.
				builder.addBinaryBody("myfile", data,
						ContentType.create("image/jpeg"), "upload.jpg");

				HttpEntity entity = builder.build();
				post.setEntity(entity);
				// The Authorization header is read from ConfigManager on this thread just before
				// sending, so the token current at that moment is used.
				post.setHeader("Authorization", ConfigManager.getInstance().getToken());
				try {
					// execute blocks this worker thread for the whole transfer; no status code is
					// checked, so only the body's parse decides between onJson and
					// JSON_PARSE_ERROR.
					HttpResponse response = client.execute(post);
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(response.getEntity()
									.getContent(), charset));
					String sResponse;
					StringBuilder s = new StringBuilder();
					JSONObject finalResult = null;
					// Reads line by line and re-joins with a newline, which the JSON parser treats
					// as whitespace.
					while ((sResponse = reader.readLine()) != null) {
						s = s.append(sResponse + "\n");
						Log.d(getClass().getName(), sResponse);
					}
					reader.close();
					JSONTokener tokener = new JSONTokener(s.toString());

					// The whole reply must be one JSON object; an array or a plain-text error page
					// raises JSONException and becomes JSON_PARSE_ERROR.
					finalResult = new JSONObject(tokener);
					callback.onJson(finalResult);
										
				} catch (ClientProtocolException error) {
					e.onError(ServiceError.NETWORK_ERROR.getCode());
					error.printStackTrace();
				} catch (IOException error) {
					e.onError(ServiceError.NETWORK_ERROR.getCode());
					error.printStackTrace();

				} catch (JSONException error) {
					e.onError(ServiceError.JSON_PARSE_ERROR.getCode());
					error.printStackTrace();
				} finally {
					// Runs on every path, including parse failures, releasing the client's
					// connections.
					client.getConnectionManager().shutdown();
				}
			}

		};
		// Returns immediately; the caller learns the outcome only through the callbacks.
		t.start();
	}


	/**
	 * Uploads a file from disk, and optionally a video thumbnail, as multipart to UPLOAD on its
	 * own thread, with the same header, user part, response parsing and error mapping as
	 * uploadImage.
	 */
	protected void uploadMedia(final AppTypes.MediaType2 mediaType,final int imageType,final String filePath,final String chatId,final String msgId, final Bitmap thumbnail,final JsonCallback callback, final ErrorCallback e) {
		
		
		Thread t = new Thread() {

			public void run() {
				File file = new File(filePath);

				// The whole file is read into memory before the request is built, sized from
				// file.length().
				byte[] bytes = new byte[(int) file.length()];
				// A missing or unreadable file reports NETWORK_ERROR and returns before any
				// connection is opened.
				try {
					FileInputStream fis = new FileInputStream(file);
					fis.read(bytes);
					fis.close();
				} catch (Exception error) {
					error.printStackTrace();
					e.onError(ServiceError.NETWORK_ERROR.getCode());
					return;
				}
				
				
				HttpClient client = new DefaultHttpClient();
				String url = AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("UPLOAD"));
				HttpPost post = new HttpPost(url);

				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.setBoundary(boundary);
				builder.addTextBody("imageType", String.valueOf(imageType));
				// mediaType must be non-null because its code is read here and compared below.
				builder.addTextBody("mediaType", String.valueOf(mediaType.getCode()));
				builder.addTextBody("user", buildUserIdentity().toString());
				
				// Chat uploads add chatid and msgId as messageid; both parts are absent without a
				// chat id.
				if(chatId != null){
					builder.addTextBody("chatid", chatId);
					builder.addTextBody("messageid", msgId);
				}
				
				builder.addBinaryBody("myfile", bytes,
						ContentType.create("audio/mp4"), "upload.mp4");
				
				// A thumbnail is attached as myfile2 only for Video media and only if one was
				// given; it is JPEG-encoded at quality 70 as in uploadImage.
				if(mediaType == AppTypes.MediaType2.Video && thumbnail != null){
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					thumbnail.compress(CompressFormat.JPEG, 70, bos);
					byte[] data = bos.toByteArray();
					builder.addBinaryBody("myfile2", data,
							ContentType.create("image/jpeg"), "upload.jpg");
				}

				HttpEntity entity = builder.build();
				post.setEntity(entity);
				post.setHeader("Authorization", ConfigManager.getInstance().getToken());
				post.toString();
				try {
					// From here the flow matches uploadImage: any status is accepted, the body
					// must parse as a JSON object, and the client is shut down in finally.
					HttpResponse response = client.execute(post);
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(response.getEntity()
									.getContent(), "UTF-8"));
					String sResponse;
					StringBuilder s = new StringBuilder();
					JSONObject finalResult = null;
					while ((sResponse = reader.readLine()) != null) {
						s = s.append(sResponse + "\n");
						Log.d(getClass().getName(), sResponse);
					}
					reader.close();
					JSONTokener tokener = new JSONTokener(s.toString());

					finalResult = new JSONObject(tokener);
					callback.onJson(finalResult);
										
				} catch (ClientProtocolException error) {
					e.onError(ServiceError.NETWORK_ERROR.getCode());
					error.printStackTrace();
				} catch (IOException error) {
					e.onError(ServiceError.NETWORK_ERROR.getCode());
					error.printStackTrace();

				} catch (JSONException error) {
					e.onError(ServiceError.JSON_PARSE_ERROR.getCode());
					error.printStackTrace();
				} finally {
					client.getConnectionManager().shutdown();
				}
			}

		};
		// Like uploadImage, this returns at once and reports only through the callbacks on the
		// worker thread.
		t.start();
	}


	/**
	 * Sends crop parameters for an existing picture to EDITIMAGE; buildImageCropBody reads seven
	 * values from so, so it must be non-null here, unlike uploadImage where a null crop just omits
	 * the part.
	 */
	protected void editImage(final Context context, final String token, final String userId, final ImageCropObject so, final String fileId, final String competition,
			final JsonCallback callback, final ErrorCallback e) {

		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final JSONObject jsonParams = buildImageCropBody(token,userId,so, fileId, competition);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("EDITIMAGE")), jsonParams, new Response.Listener() {

					@Override
					public void onResponse(Object response) {
						this.deliver((JSONObject) response);
					}

					public void deliver(JSONObject response) {
						callback.onJson(response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (AppPreferences.getInstance().isDebug(context))
							Log.d(getClass().getName(), error.toString());
						e.onError(ServiceError.NETWORK_ERROR.getCode());
					}
				});

		queue.add(request);
	}

	/**
	 * Reorders pictures on SWITCHPICORDER: the map becomes a nested orders object, e.g. two ids at
	 * positions 0 and 1 give {"a1":0,"b2":1}.
	 */
	protected void switchPicOrder(final Context context,final String token,final String userId, final HashMap<String, Integer> map,
			final JsonCallback callback, final ErrorCallback e) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final JSONObject jsonParams = buildOrdersBody(token,userId,map);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("SWITCHPICORDER")), 
				jsonParams, new Response.Listener() {

					@Override
					public void onResponse(Object response) {
						this.deliver((JSONObject) response);
					}

					public void deliver(JSONObject response) {
						callback.onJson(response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (AppPreferences.getInstance().isDebug(context))
							Log.d(getClass().getName(), error.toString());
						e.onError(ServiceError.NETWORK_ERROR.getCode());
					}
				});

		queue.add(request);

	}


	/**
	 * Removes one image through REMOVEIMAGE with a body of userId, lowercase appid and imageId
	 * from buildImageBody.
	 */
	protected void removeImage(final Context context,final String token,final String userId,final String fileId, final JsonCallback callback, final ErrorCallback e) {

		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final JSONObject jsonParams = buildImageBody(token,userId,fileId); 
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("REMOVEIMAGE")), jsonParams, new Response.Listener() {

					@Override
					public void onResponse(Object response) {
						this.deliver((JSONObject) response);
					}

					public void deliver(JSONObject response) {
						callback.onJson(response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (AppPreferences.getInstance().isDebug(context))
							Log.d(getClass().getName(), error.toString());
						e.onError(ServiceError.NETWORK_ERROR.getCode());
					}
				});
		queue.add(request);
	}

	/**
	 * Changes the email on CHANGEEMAIL; buildEmailChangeBody writes userId, newEmail, password and
	 * appId, filled by its parameter order app, user, password, new email rather than by key
	 * order.
	 */
	protected void changeEmail(final Context context,final String appId, final String fbToken, final String email,final String appIdentifier,final JsonCallback callback, final ErrorCallback e) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final JSONObject jsonParams = buildEmailChangeBody(appId,fbToken,email,appIdentifier);

		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("CHANGEEMAIL")), jsonParams, new Response.Listener() {

					@Override
					public void onResponse(Object response) {
						this.deliver((JSONObject) response);
					}

					public void deliver(JSONObject response) {
						callback.onJson(response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (AppPreferences.getInstance().isDebug(context))
							Log.d(getClass().getName(), error.toString());
						e.onError(ServiceError.NETWORK_ERROR.getCode());
					}
				});
		queue.add(request);

	}


    /**
     * Integer-code error sink used only by fetchConfigText; it carries the same ServiceError codes
     * as ErrorCallback under a different method name.
     */
    protected interface CodeCallback {
        void onIntResult(int code);
    }

    /**
     * Posts an email update to CHANGEEMAILBLOCKED via buildEmailUpdateBody, which takes the same
     * parameter order and emits the same four keys as buildEmailChangeBody; the listener here is
     * generic, so no cast is needed.
     */
    protected void changeEmailBlocked(final Context context, String myId, String userId,
                                      String tag, String username, final JsonCallback onSuccess,
                                      final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildEmailUpdateBody(myId, userId, tag, username);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("CHANGEEMAILBLOCKED")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject response) { onSuccess.onJson(response); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppPreferences.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Changes the password on CHANGEPASSWORD; the body holds userId, oldPassword, newPassword and
     * appId, filled by the builder's parameter order app, user, current, new.
     */
    protected void changePassword(final Context context, String myId, String oldPass,
                                  String newPass, String userId, final JsonCallback onSuccess,
                                  final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildPasswordChangeBody(myId, oldPass, newPass, userId);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("CHANGEPASSWORD")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppPreferences.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Adds a favourite through ADDTOFAVORITES. buildContactRequestBody spells the target key
     * UserTargetId with a capital U, unlike userTargetId in the friend and block builders, and
     * JSON keys are case-sensitive.
     */
    protected void addToFavorites(final Context context, String myId, String targetId,
                                  String userId, final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildContactRequestBody(myId, targetId, userId);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("ADDTOFAVORITES")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppPreferences.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Same body as addToFavorites; only the REMOVEFROMFAVORITES endpoint differs.
     */
    protected void removeFromFavorites(final Context context, String myId, String targetId,
                                       String userId, final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildContactRequestBody(myId, targetId, userId);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("REMOVEFROMFAVORITES")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppPreferences.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Sends one chat message to SENDCHATMESSAGE; buildChatMessageBody flattens the ChatMessage, so
     * message must be non-null with a non-null type and creation date.
     */
    protected void sendChatMessage(final Context context, String myId, ChatMessage message,
                                   final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildChatMessageBody(myId, message);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("SENDCHATMESSAGE")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppPreferences.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Deletes several messages in one request; the id list becomes the messageIds array, e.g.
     * three ids give a three-element array.
     */
    protected void deleteChatMessages(final Context context, String myId, String roomId,
                                      String userId, ArrayList<String> messageIds,
                                      final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildChatMessageIdsBody(myId, roomId, userId, messageIds);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("DELETECHATMESSAGES")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppPreferences.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Hides a chat via HIDECHAT with the userId, appId and chatId body from buildChatBody, whose
     * parameter order is app, user, chat.
     */
    protected void hideChat(final Context context, String myId, String targetId,
                            String hiddenId, final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildChatBody(targetId, myId, hiddenId);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("HIDECHAT")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppPreferences.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Fetches the chat board from GETCHATBOARD; buildLastUpdateBody always adds isWithUsersArrays
     * false, so callers cannot ask for user arrays through this method.
     */
    protected void getChatBoard(final Context context, String myId, String targetId,
                                String userId, final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildLastUpdateBody(myId, targetId, userId);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("GETCHATBOARD")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppPreferences.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * buildChatJoinBody and buildChatLeaveBody produce identical bodies, so joining and leaving
     * differ only by endpoint.
     */
    protected void joinGroup(final Context context, String myId, String targetId,
                             String groupId, final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildChatJoinBody(myId, targetId, groupId);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("JOINGROUP")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppPreferences.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Same body as joinGroup, posted to LEAVEGROUP.
     */
    protected void leaveGroup(final Context context, String myId, String targetId,
                              String groupId, final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildChatLeaveBody(myId, targetId, groupId);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("LEAVEGROUP")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppPreferences.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Asks to join a public group; buildChatIdBody puts the group under the key id, not chatId as
     * the other chat builders do.
     */
    protected void requestToJoinPublicGroup(final Context context, String myId, String targetId,
                                            String groupId, final JsonCallback onSuccess,
                                            final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildChatIdBody(myId, targetId, groupId);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("PUBLICGROUPREQUESTTOJOIN")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppPreferences.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Adds members via ADDGROUPMEMBERS; memberIds becomes the members array of ids.
     */
    protected void addGroupMembers(final Context context, String myId, String roomId,
                                   String userId, ArrayList<String> memberIds,
                                   final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildChatMembersBody(myId, roomId, userId, memberIds);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("ADDGROUPMEMBERS")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppPreferences.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Sends the same buildChatMembersBody as addGroupMembers; REMOVEGROUPMEMBERS decides the
     * direction.
     */
    protected void removeGroupMembers(final Context context, String myId, String roomId,
                                      String userId, ArrayList<String> memberIds,
                                      final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildChatMembersBody(myId, roomId, userId, memberIds);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("REMOVEGROUPMEMBERS")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppPreferences.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Edits a group on EDITGROUP; buildChatNameBody sends userId, appId, chatId and name, and has
     * no separate description key.
     */
    protected void editGroup(final Context context, String myId, String roomId, String groupName,
                             String description, final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildChatNameBody(myId, roomId, groupName, description);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("EDITGROUP")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppPreferences.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Reports device data to FIRSTRUN; buildDeviceInfoBody sends six fields, with appVersion as
     * the integer version.
     */
    protected void reportFirstRun(final Context context, String myId, String countryId,
                                  String deviceId, int appVersion, String model, String serialNumber,
                                  final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildDeviceInfoBody(myId, countryId, deviceId, appVersion, model, serialNumber);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("FIRSTRUN")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppPreferences.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * The body is built from appId, userId, gps and goOffline, in that order, which is not the
     * order of this method's parameters.
     */
    protected void ping(final Context context, String userId, String appId, GPS gps,
                        boolean goOffline, final JsonCallback onSuccess,
                        final ErrorCallback onError) {
        // gps must be non-null, since buildLocationBody reads both coordinates, and goOffline is
        // sent as a JSON boolean.
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildLocationBody(appId, userId, gps, goOffline);
        // In debug mode the resolved URL is logged before the request is built, which shows the
        // endpoint table entry in use.
        if (AppPreferences.getInstance().isDebug(context))
            Log.d(this.getClass().getName(),
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("PING")));
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("PING")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppPreferences.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Loads a user from GETUSER. buildMyUserBody2 writes AppId and UserId with capital letters and
     * myUserId in lower camel case, so the server sees exactly those spellings.
     */
    protected void getUser(final Context context, String myId, String targetId, String filter,
                           final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildMyUserBody2(myId, targetId, filter);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("GETUSER")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppPreferences.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Downloads a config file as a JSON object with GET; the body is null and the parameters
     * travel in the query string instead.
     */
    protected void fetchConfigObject(final Context context, String appId, String file,
                                     final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        // file and appId are appended unencoded, e.g. file "menu.json" and appId "7" give
        // ...?file=menu.json&appid=7, so both values must already be valid in a URL query.
        String url = AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("CONFIGFILE"))
                + "?file=" + file + "&appid=" + appId;
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppPreferences.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Same URL as fetchConfigObject, but the reply is parsed as a JSON array and handed to
     * ArrayCallback; JsonArrayAuthRequest is given no method and no body.
     */
    protected void fetchConfigArray(final Context context, String appId, String file,
                                    final ArrayCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        String url = AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("CONFIGFILE"))
                + "?file=" + file + "&appid=" + appId;
        JsonArrayAuthRequest req = new JsonArrayAuthRequest(
                url,
                new Response.Listener<JSONArray>() {
                    @Override public void onResponse(JSONArray r) { onSuccess.onArray(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppPreferences.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Same URL again, returning the raw text through StringCallback and reporting errors through
     * CodeCallback instead of ErrorCallback.
     */
    protected void fetchConfigText(final Context context, String appId, String file,
                                   final StringCallback onSuccess, final CodeCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        String url = AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("CONFIGFILE"))
                + "?file=" + file + "&appid=" + appId;
        StringAuthRequest req = new StringAuthRequest(
                url,
                new Response.Listener<String>() {
                    @Override public void onResponse(String r) { onSuccess.onResult(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppPreferences.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onIntResult(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Fetches billing data from BILLINGMATRIX with a two-field appId and deviceOs body.
     */
    protected void getBillingMatrix(final Context context, String myId, String deviceType,
                                    final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildDeviceOsBody(myId, deviceType);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("BILLINGMATRIX")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppPreferences.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Submits a purchase to BUYSUBSCRIPTION; buildSubscriptionBody turns the seven values into a
     * flat object with receipt, signature, monthPeriod and a subscription id field.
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
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("BUYSUBSCRIPTION")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppPreferences.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Identical body to buySubscription; only the BUYCREDIT endpoint differs.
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
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("BUYCREDIT")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppPreferences.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

    /**
     * Blocks a user through BLOCK with appId, userRequesterId and lower-case userTargetId from
     * buildRequesterTargetBody.
     */
    protected void blockUser(final Context context, String myId, String requesterId, String targetId,
                             final JsonCallback onSuccess, final ErrorCallback onError) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject body = buildRequesterTargetBody(myId, requesterId, targetId);
        JsonObjectAuthRequest req = new JsonObjectAuthRequest(
                Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("BLOCK")),
                body,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject r) { onSuccess.onJson(r); }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        if (AppPreferences.getInstance().isDebug(context))
                            Log.d(this.getClass().getName(), error.toString());
                        onError.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(req);
    }

// Request methods that post JSON bodies to the server and pass the result or the error to callbacks.

    /**
     * Delete account.
     * @param jsonCallback callback
     * @param errorCallback callback
     */
    protected void deleteAccount(final Context context, String appUSerID, String appToken, String password, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        // Posts the account deletion to DELETEACCOUNT; buildReportBody sends appId, userId and a
        // third field named reason.
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject params = buildReportBody(appUSerID, appToken, password);

        JsonObjectAuthRequest jsonObjectRequest = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("DELETEACCOUNT")), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        jsonCallback.onJson(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(AppPreferences.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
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
        // Marks a played message on SETPLAYASVIEWED; the message type is sent as its integer code,
        // so type must be non-null.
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
                if(AppPreferences.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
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
        // Sets the video chat flag on SETVIDEOCHAT; the boolean travels as status beside userId
        // and appId.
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
                if(AppPreferences.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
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
        // Queries ISEMAILEXISTS with an email and appId body; the answer stays in the returned
        // JSON for the caller to read.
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
                if(AppPreferences.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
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

        // Prefers the GETCHATIMAGESV2 endpoint and falls back to GETCHATIMAGES only when the
        // config has no V2 entry, that is, when getEndpoint returns null.
        String key = ConfigManager.getInstance().getConfig().getEndpoint("GETCHATIMAGESV2");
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
                if(AppPreferences.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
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
        // Sends isBlock with userId, appId and chatId to SETBLOCKVOICEVIDEOSTATUS.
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
                if(AppPreferences.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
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
        // Sends feedback to CONTACTUS. The int type fills the subject slot of buildFeedbackBody,
        // where -1 omits the subject key; menuItem must be non-null because its code is sent as
        // screen.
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
                if(AppPreferences.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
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
        // Adds a note via ADDNOTE; the body has userId, appId, text and userTargetId.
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
                if(AppPreferences.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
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
        // Deletes photos through DELETEFROMGALLERYV2; the list becomes an ids array, so an empty
        // list still sends ids as [].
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
                if(AppPreferences.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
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
        // Reads notes from GETNOTES with the two-field body of buildUserAppBody2, which matches
        // buildUserAppBody key for key.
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
                if(AppPreferences.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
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
        // Files a report on ADDREPORT. buildChatReportBody takes eight positional values;
        // functionID, the only int argument, is what the body carries as type, and the strings
        // fill the string slots in order.
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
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
                if(AppPreferences.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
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
        // Starts password recovery on PASSWORDRECOVERY with an email and appId body from
        // buildEmailAppBody2.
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
                if(AppPreferences.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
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
        // Pulls chat changes from DIFFCHATS; buildSyncBody sends lastDiff, lastSeq and isRaw along
        // with userId and lowercase appid.
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        // Both sync markers are logged at info level, only in debug mode, before the body is
        // built.
        if(AppPreferences.getInstance().isDebug(context)) Log.i(getClass().getName(), "lastDiff " + lastDiffTime);
        if(AppPreferences.getInstance().isDebug(context)) Log.i(getClass().getName(), "seq " + offset);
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
                if(AppPreferences.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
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
        // Uses the same DIFFCHATS endpoint but with buildChatSyncBody, which adds chatId and a
        // fixed dir of -1 instead of lastSeq and isRaw.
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
                if(AppPreferences.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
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
        // Fetches one public group from PUBLICGROUPDETAILS; the group travels under the key id
        // with lowercase appid.
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        // buildItemIdBody takes the token first and the user id second, the opposite of the other
        // builders here; keep the argument order aligned with its signature.
        JSONObject params = buildItemIdBody(appToken, appUSerID, groupID);

        JsonObjectAuthRequest jsonObjectRequest = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("PUBLICGROUPDETAILS")), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        jsonCallback.onJson(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(AppPreferences.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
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
        // Clears unread state on CLEARNEWMESSAGES; the chat type is sent as its code, so type must
        // be non-null.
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
                if(AppPreferences.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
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
        // The try covers body building and enqueueing, so a synchronous exception, such as a
        // NullPointerException while resolving the endpoint, also reaches errorCallback as
        // NETWORK_ERROR; network failures still arrive through the listener.
        try {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        // buildRatingBody puts the int val under rating and the third string under text.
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
                if(AppPreferences.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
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
        // Lists user events on GETUSEREVENTS, with the same try wrapper as rate turning any setup
        // exception into NETWORK_ERROR.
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
                    if(AppPreferences.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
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
        // buildUserEventBody has no userId key; it sends only userEventId and lowercase appid.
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
                    if(AppPreferences.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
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
        // Fetches events with an isPast flag and the already-seen ids as an eventIds array, e.g.
        // two seen ids give a two-element list.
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
                    if(AppPreferences.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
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
        // Loads images for one event from EVENTIMAGES; the id goes under eventId.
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
                    if(AppPreferences.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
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
        // Joins an offline event; buildOfflineEventBody and the builder that leaveEvent uses emit
        // the same offlineEventId body, so JOINEVENT and LEAVEEVENT differ only by endpoint.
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
                    if(AppPreferences.getInstance().isDebug(context)) Log.d(getClass().getName(), error.toString());
                    errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
                }
            });
            queue.add(jsonObjectRequest);
        } catch (Exception e) {
            errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
        }
    }

// Request methods for the backend endpoints, plus a helper that downloads a file in the background.

    protected void leaveEvent(final Context context, String userId, String token, String eventId,
                              final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
        // The body is built inline in the request constructor, still inside the try, so a failure
        // while building it is caught like the others.
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JsonObjectAuthRequest jsonObjectAuthRequest = new JsonObjectAuthRequest(Request.Method.POST,
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("LEAVEEVENT")), buildOfflineEventRefBody(userId, token, eventId),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            jsonCallback.onJson(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (AppPreferences.getInstance().isDebug(context))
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
     * Sends showLastOnline as a JSON boolean to SHOWLASTONLINE along with userId and appid.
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
                    if (AppPreferences.getInstance().isDebug(context))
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
     * Sends a record to TRACE; buildDeviceReportBody has no user or app key and sends description,
     * message and the platform code as deviceOS.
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
                    if (AppPreferences.getInstance().isDebug(context))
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
     * Counts activities matching filters on ACTIVITYCOUNT; buildFiltersBody2 differs from
     * buildFiltersBody only in writing appid in lowercase.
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
                    if (AppPreferences.getInstance().isDebug(context))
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
     * Streams a URL to a local file on a new thread with HttpURLConnection, reporting progress and
     * then success or failure; it uses neither the Volley queue nor an Authorization header.
     */
    protected void downloadFile(final String targetUrl, final String targetFilePath, final DownloadCallback downloadCallback) {
        Thread downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int count;
                // Starts false; any exception below forces it back to false, so a transfer that
                // fails after a 200 status still ends in onFailure.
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
                    // Opened only after getInputStream succeeded; for statuses of 400 and above
                    // getInputStream throws first, so no file is created, while other non-200
                    // statuses still write the body.
                    os = new FileOutputStream(targetFilePath);

                    // A 4 KB buffer; each read may fill less, so only count bytes are written per
                    // pass.
                    byte data[] = new byte[4096];
                    long total = 0;
                    while ((count = is.read(data)) != -1) {
                        // total is a long, so total * 100 cannot overflow for large files; e.g.
                        // 3000 of 8000 bytes gives 37, since integer division truncates 37.5.
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) {
                            // A throwing progress callback is ignored so it cannot abort the
                            // download.
                            try {
                                downloadCallback.onProgress((int) (total * 100 / fileLength));
                            } catch (Exception e) {
                            }
                        }
                        // Progress is reported before this write, so a percentage can run ahead of
                        // the bytes on disk by one buffer.
                        os.write(data, 0, count);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                } finally {
                    // The output stream closes before the input stream; an IOException here is
                    // ignored and does not change result.
                    try {
                        if (os != null)
                            os.close();
                        if (is != null)
                            is.close();
                    } catch (IOException ignored) {
                    }

                    // connection is null only if URL parsing or openConnection failed; otherwise
                    // it is disconnected on every path.
                    if (connection != null)
                        connection.disconnect();
                }

                // The final callback fires only after the streams are closed, so on success the
                // file is complete on disk; on failure a partly written file may remain at
                // targetFilePath.
                if (result)
                    downloadCallback.onSuccess();
                else
                    downloadCallback.onFailure();
            }
        });
        // Returns at once; all callbacks arrive on the download thread.
        downloadThread.start();
    }

    /**
     * Fetches surveys from GETSURVEYS with the two-field appid and userId body from
     * buildAppUserIdsBody.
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
                    if (AppPreferences.getInstance().isDebug(context))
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
     * Submits votes to VOTESURVEYS; buildSurveyVotesBody folds the list into one votes object
     * keyed by survey id.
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
                    if (AppPreferences.getInstance().isDebug(context))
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
     * Fetches compact user records for a batch of ids; buildUserIdsBatchBody sends appid, the
     * userIds array and isAll, with no key for the requesting user.
     */
    protected void getSmallUsers(final Context context, String userId, ArrayList<String> targetUserIds,
                                boolean withImage,
                                 final JsonCallback jsonCallback,
                                 final ErrorCallback errorCallback) {
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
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
                    if (AppPreferences.getInstance().isDebug(context))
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
     * Marks messages viewed on SETMESSAGESASVIEWED, sending the ids as a messageIds array.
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
                    if (AppPreferences.getInstance().isDebug(context))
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
     * Pages notifications from GETNOTIFICATIONS; page is sent as a plain int and no paging state
     * is kept here, so the caller tracks which page comes next.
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
                    if (AppPreferences.getInstance().isDebug(context))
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
     * Requests to join an activity; buildActivityBody adds activityOwnerId and activityId to appid
     * and userId.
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
                    if (AppPreferences.getInstance().isDebug(context))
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
     * Accepts a join on ACCEPTACTIVITYJOIN; buildJoinActivityBody carries joinedUserId where
     * buildActivityBody carries activityOwnerId, and is otherwise the same shape.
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
                    if (AppPreferences.getInstance().isDebug(context))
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
     * Reads the unread notification count from NEWNOTIFICATIONSCOUNTER; the count stays inside the
     * JSON for the caller to extract.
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
                    if (AppPreferences.getInstance().isDebug(context))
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
     * Acknowledges notifications in bulk; the ids become notificationIds, e.g. three ids give a
     * three-element array.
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
                    if (AppPreferences.getInstance().isDebug(context))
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
     * Deletes one notification; buildNotificationBody sends notificationId with appid and userId.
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
                    if (AppPreferences.getInstance().isDebug(context))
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
     * Saves settings: the map becomes a nested settings object, e.g. {"sound":"on"}, and every
     * value is a JSON string because the map is String to String.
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
                    if (AppPreferences.getInstance().isDebug(context))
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
     * Creates a group on CREATEGROUP with groupName, a members array and an activityId field from
     * buildGroupBody.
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
                    if (AppPreferences.getInstance().isDebug(context))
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
     * Posts to BECOMEELITE with freeText and a types array built from the two trailing arguments.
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
                    if (AppPreferences.getInstance().isDebug(context))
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
     * Loads gifts from GETGIFTS; the body is the plain appid and userId pair from
     * buildAppUserRefBody.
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
                    if (AppPreferences.getInstance().isDebug(context))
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
     * Sends a gift through SENDGIFTV2. buildGiftBody sends sender and receiver ids, giftId and
     * msgId, and leaves type out entirely when productType is null.
     */
    protected void sendGift(final Context context, String appUserId, String token, String targetId, Product.ProductType productType,
                            int activityId, String data, final JsonCallback callback, final ErrorCallback error) {
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JSONObject data_ = buildGiftBody(appUserId, token, targetId, activityId, data, productType);
            JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("SENDGIFTV2")),
                    data_,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            callback.onJson(response);
                        }

                        // This lone semicolon is an empty declaration inside the anonymous class
                        // and has no effect.
                        ;
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError err) {
                            if (AppPreferences.getInstance().isDebug(context)) {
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

    // Elites
    protected void fetchEliteCount(
                               final Context context, String userId, String token, final JsonCallback callback, final ErrorCallback error) {
        // Reads the elite count from ELITESCOUNT; same try wrapper as the methods above, so setup
        // failures surface as NETWORK_ERROR.
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JSONObject data_ = buildAppUserBody(userId, token);
            JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("ELITESCOUNT")),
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
                            if (AppPreferences.getInstance().isDebug(context)) {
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
        // Creates an activity from a.toJson(); a JSON failure there is caught by the generic
        // handler and reported as NETWORK_ERROR, not JSON_PARSE_ERROR.
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JSONObject data_ = a.toJson();
            JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("ACTIVITYCREATE")),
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
                            if (AppPreferences.getInstance().isDebug(context)) {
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
        // Same as createActivity but posted to ACTIVITYUPDATE; the whole serialized activity is
        // sent each time, not only changed fields.
        try {
            RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
            JSONObject data_ = a.toJson();
            JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                    AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("ACTIVITYUPDATE")),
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
                            if (AppPreferences.getInstance().isDebug(context)) {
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
        // Fetches upload categories from GETUPLOADCATS; with no try around it, an exception while
        // building the body or resolving the endpoint propagates to the caller instead of reaching
        // error.
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildCompetitionBody(gender, appId, userId, id, category);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("GETUPLOADCATS")),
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
                        if (AppPreferences.getInstance().isDebug(context)) {
                            Log.d(this.getClass().getName(), err.toString());
                        }
                        error.onError(ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(jsonRequest);
    }

    // Get link for sharing
    protected void fetchShareUrl(final Context context, String userId, String activityId, ActivityKind type,
                                              String appUserId, final JsonCallback callback, final ErrorCallback error) {
        // Requests a share link from GETSHAREURL; buildObjectTypeBody sends the kind as its code
        // under type and the object id as oid, so type must be non-null.
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildObjectTypeBody(activityId, userId, type, appUserId);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("GETSHAREURL")),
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
                        if (AppPreferences.getInstance().isDebug(context)) {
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
        // Reports a screen view to SCREENVIEW; the five-argument buildLocationBody overload
        // differs from ping's: lower-case keys, gps.toJson() for the coordinates and the platform
        // code as a string under deviceOs.
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildLocationBody(userId, token, gps, name, platform);

        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("SCREENVIEW")),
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
                        if (AppPreferences.getInstance().isDebug(context)) {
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
        // Asks MESSAGEINFO about one message; buildMessageBody takes the message id as its first
        // parameter, then app and user ids.
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildMessageBody(msgId, userId, groupId);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("MESSAGEINFO")),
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
                        if (AppPreferences.getInstance().isDebug(context)) {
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
        // Sets a relation on EDITRELATION; the int relation becomes relationType and the last
        // string becomes withUserId.
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildRelationBody(id, token, relation, userId);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("EDITRELATION")),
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
                        if (AppPreferences.getInstance().isDebug(context)) {
                            Log.d(this.getClass().getName(), err.toString());
                        }
                        error.onError(ServiceError.NETWORK_ERROR.getCode());

                    }
                });
        queue.add(jsonRequest);
    }

    /**
     * buildNotificationActionBody and buildNotificationRefBody are identical, so accept and
     * decline send the same body and differ only by endpoint.
     */
    protected void acceptRelation(final Context context, String token, String userId, String friendId,
                                  final JsonCallback callback, final ErrorCallback error) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildNotificationActionBody(token, userId, friendId);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("ACCEPTRELATION")),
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
                        if (AppPreferences.getInstance().isDebug(context)) {
                            Log.d(this.getClass().getName(), err.toString());
                        }
                        error.onError(ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(jsonRequest);
    }

    /**
     * Same body as acceptRelation, posted to DECLINERELATION.
     */
    protected void declineRelation(final Context context, String token, String userId, String friendId,
                                   final JsonCallback callback, final ErrorCallback error) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildNotificationRefBody(token, userId, friendId);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("DECLINERELATION")),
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
                        if (AppPreferences.getInstance().isDebug(context)) {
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
        // Lists public groups on PUBLICGROUPSALL with the five-argument buildSearchBody overload,
        // which Java picks over the nine-argument search body by parameter types; it sends filter,
        // term and category.
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildSearchBody(appId, id, page, userId, count);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("PUBLICGROUPSALL")),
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
                        if (AppPreferences.getInstance().isDebug(context)) {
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

        // Sends push as isSend together with appId, userId and chatId from buildChatSendBody to
        // SETPUSHSETTINGS.
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildChatSendBody(userId, token, appId, push);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("SETPUSHSETTINGS")),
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
                        if (AppPreferences.getInstance().isDebug(context)) {
                            Log.d(this.getClass().getName(), err.toString());
                        }
                        error.onError(ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(jsonRequest);
    }


    // Tags
    protected void fetchTagsAutocomplete(final Context context, String prefix, String userId, final JsonCallback callback, final ErrorCallback error) {

        // The parameter prefix hides the field of the same name within this method; buildTagBody
        // sends just two keys, appId and tag.
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildTagBody(prefix, userId);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("TAGSAUTOCOMPLETE")),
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
                        if (AppPreferences.getInstance().isDebug(context)) {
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


        // Creates a public group; buildCreateEntityBody sends name and description plus three
        // arrays, userIdsToInvite, tags and categories, the last as numbers.
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildCreateEntityBody(token, userId, membersEmail, groupName, tags, imageUris, catIds);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("CREATEPUBLICGROUP")),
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
                        if (AppPreferences.getInstance().isDebug(context)) {
                            Log.d(this.getClass().getName(), err.toString());
                        }
                        error.onError(ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(jsonRequest);
    }


    /**
     * Updates a public group with buildUpdateEntityBody, which has id, name, description, tags and
     * categories but no invite list.
     */
    protected void updatePublicGroup(final Context context, String token, String userId, String newMembers,
                                    String id, String groupName, ArrayList<String> tags, ArrayList<Integer> catIds,
                                    final JsonCallback callback, final ErrorCallback error) {


        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildUpdateEntityBody(token, userId, newMembers, id, groupName, tags, catIds);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("UPDATEPUBLICGROUP")),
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
                        if (AppPreferences.getInstance().isDebug(context)) {
                            Log.d(this.getClass().getName(), err.toString());
                        }
                        error.onError(ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(jsonRequest);
    }

    // Group -> search suggestions
    protected void fetchSuggestedPublicGroups(final Context context, String token, String userId, final JsonCallback callback, final ErrorCallback error) {

        // Fetches group suggestions from SUGGESTEDPUBLICGROUP with the two-field body of
        // buildAppUserFetchBody.
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildAppUserFetchBody(token, userId);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("SUGGESTEDPUBLICGROUP")),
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
                        if (AppPreferences.getInstance().isDebug(context)) {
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

        // Searches groups by term; buildTermSearchBody sends the FilterType's code as type, so
        // type must be non-null.
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildTermSearchBody(name, appId, token, type);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("SEARCHPUBLICGROUP")),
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
                        if (AppPreferences.getInstance().isDebug(context)) {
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

        // buildChatOwnerBody adds ownerId and chatId to appId and userId; its parameter order is
        // app, chat, owner, user.
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildChatOwnerBody(userId, token, groupId, targetUserId);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("BLOCKPUBLICGROUPUSER")),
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
                        if (AppPreferences.getInstance().isDebug(context)) {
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
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("UNBLOCKPUBLICGROUPUSER")),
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
                        if (AppPreferences.getInstance().isDebug(context)) {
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

        // Requests access to private pictures with buildMyUserBody2, the same capitalized AppId
        // and UserId body that getUser sends.
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildMyUserBody2(userId, token, userId2);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("PRIVATEPICREQUEST")),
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
                        if (AppPreferences.getInstance().isDebug(context)) {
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

        // Grants access with buildUserPairRequestBody, which writes the app key as appId.
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildUserPairRequestBody(userId, token, userId2);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("PRIVATEPICGRANT")),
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
                        if (AppPreferences.getInstance().isDebug(context)) {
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

        // buildUserPairBody matches buildUserPairRequestBody except that it writes appid in
        // lowercase, so grant and revoke bodies differ in that one key's spelling.
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
        JSONObject data = buildUserPairBody(userId, token, userId2);
        JsonObjectAuthRequest jsonRequest = new JsonObjectAuthRequest(Request.Method.POST,
                AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("PRIVATEPICREVOKE")),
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
                        if (AppPreferences.getInstance().isDebug(context)) {
                            Log.d(this.getClass().getName(), err.toString());
                        }
                        error.onError(ServiceError.NETWORK_ERROR.getCode());
                    }
                });
        queue.add(jsonRequest);
    }


	// region REQUESTS
	protected void fetchChatUsers(final Context context, String appId, String userId,
	                              String chatId, final JsonCallback success, final ErrorCallback error)
	{
		// Lists the users of a chat from GETCHATUSERS; the request is built inline inside
		// queue.add, and the chat travels under the key id as buildChatIdBody writes it.
		RequestQueue queue;
		JSONObject body;

		queue = VolleySingleton.getInstance(context).getRequestQueue();
		body = this.buildChatIdBody(appId, userId, chatId);

		queue.add(
			new JsonObjectAuthRequest(
				com.android.volley.Request.Method.POST,
				AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("GETCHATUSERS")),
				body,
				new com.android.volley.Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						success.onJson(response);
					}
				},
				new com.android.volley.Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError err)
					{
						if (AppPreferences.getInstance().isDebug(context))
							Log.d(this.getClass().getName(), err.toString());

						error.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
					}
				}
			));
	}

	protected void fetchPrivatePicPermittedUsers(final Context ctx, String appId, String userId, final JsonCallback success, final ErrorCallback error)
	{
		// Lists users allowed to see private pictures from PRIVATEPICUSERSWITHPERMISSION.
		RequestQueue q = VolleySingleton.getInstance(ctx).getRequestQueue();
		JsonObjectAuthRequest req;
		JSONObject param;


		// buildAppUserLookupBody writes appId and userId, nothing else.
		param = buildAppUserLookupBody(appId, userId);

		req = new JsonObjectAuthRequest(
			com.android.volley.Request.Method.POST,
			AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("PRIVATEPICUSERSWITHPERMISSION")),
			param,
			new com.android.volley.Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response) {
					success.onJson(response);
				}
			},
			new com.android.volley.Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError err)
				{
					if(AppPreferences.getInstance().isDebug(ctx))
					{
						Log.d(this.getClass().getName(), err.toString());
					}
					error.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
				}
			}
		);

		q.add(req);
	}

	/**
	 * The preview-all, my-groups and categories requests all share buildAppUserRequestBody and
	 * differ only in endpoint.
	 */
	protected void fetchPublicGroupCategoryPreviewAll(final Context ctx, String appId, String userId, final JsonCallback success, final ErrorCallback error)
	{
		// buildAppUserRequestBody writes appid in lowercase, so the preview-all, my-groups and
		// categories requests send appid rather than appId.
		RequestQueue q = VolleySingleton.getInstance(ctx).getRequestQueue();
		JsonObjectAuthRequest req;
		JSONObject param;

		param = buildAppUserRequestBody(appId, userId);

		req = new JsonObjectAuthRequest(
			com.android.volley.Request.Method.POST,
			AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("PUBLICGROUPCATEGORYPREVIEWALL")),
			param,
			new com.android.volley.Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response) {
					success.onJson(response);
				}
			},
			new com.android.volley.Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError err)
				{
					if(AppPreferences.getInstance().isDebug(ctx))
					{
						Log.d(this.getClass().getName(), err.toString());
					}
					error.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
				}
			}
		);

		q.add(req);
	}

	protected void fetchPublicGroupCategoryPreview(final Context ctx, String appId, String userId, int groupCategoryGuid, final JsonCallback success, final ErrorCallback error)
	{
		// Previews one category from PUBLICGROUPCATEGORYPREVIEW.
		RequestQueue q = VolleySingleton.getInstance(ctx).getRequestQueue();
		JsonObjectAuthRequest req;
		JSONObject param;

		// buildCategoryBody sends the int id under category, with userId and appId.
		param = buildCategoryBody(appId, userId, groupCategoryGuid);

		req = new JsonObjectAuthRequest(
			com.android.volley.Request.Method.POST,
			AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("PUBLICGROUPCATEGORYPREVIEW")),
			param,
			new com.android.volley.Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response) {
					success.onJson(response);
				}
			},
			new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError err)
				{
					if(AppPreferences.getInstance().isDebug(ctx))
					{
						Log.d(this.getClass().getName(), err.toString());
					}
					error.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
				}
			}
		);

		q.add(req);
	}

	protected void fetchMyGroups(final Context ctx, String appId, String userId, final JsonCallback success, final ErrorCallback error)
	{
		// Posts to PUBLICGROUPMYGROUPS; the returned groups are forwarded untouched, with no
		// filtering or caching on the client.
		RequestQueue q = VolleySingleton.getInstance(ctx).getRequestQueue();
		JsonObjectAuthRequest req;
		JSONObject param;

		param = buildAppUserRequestBody(appId, userId);

		req = new JsonObjectAuthRequest(
			com.android.volley.Request.Method.POST,
			AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("PUBLICGROUPMYGROUPS")),
			param,
			new com.android.volley.Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response) {
					success.onJson(response);
				}
			},
			new com.android.volley.Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError err)
				{
					if(AppPreferences.getInstance().isDebug(ctx))
					{
						Log.d(this.getClass().getName(), err.toString());
					}
					error.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
				}
			}
		);

		q.add(req);
	}

	protected void fetchPublicGroupCategories(final Context ctx, String appId, String userId, final JsonCallback success, final ErrorCallback error)
	{
		// Posts to PUBLICGROUPCATEGORIES; the error listener below uses the imported
		// Response.ErrorListener name, the same Volley type as the fully qualified one.
		RequestQueue q = VolleySingleton.getInstance(ctx).getRequestQueue();
		JsonObjectAuthRequest req;
		JSONObject param;

		param = buildAppUserRequestBody(appId, userId);

		req = new JsonObjectAuthRequest(
			com.android.volley.Request.Method.POST,
			AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getEndpoint("PUBLICGROUPCATEGORIES")),
			param,
			new com.android.volley.Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response) {
					success.onJson(response);
				}
			},
			new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError err)
				{
					if(AppPreferences.getInstance().isDebug(ctx))
					{
						Log.d(this.getClass().getName(), err.toString());
					}
					error.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
				}
			}
		);

		q.add(req);
	}
	// endregion

	// region BODY BUILDERS
	private JSONObject buildUserIdentity()
	{
		// Identity of the signed-in user for the upload parts: id and appId read from GlobalData's
		// MySelf at call time. A JSONException only prints, leaving whatever keys were already
		// put.
		JSONObject p;
		p = new JSONObject();

		try
		{
			p.put("id", GlobalData.getInstance().getMySelf().getUserId());
			p.put("appId", GlobalData.getInstance().getMySelf().getAppId());
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return p;
	}

	/**
	 * Body for fetchBlocking: the version code as an int and the version name under environment.
	 */
	private JSONObject buildVersionEnvironment(int version, String environment)
	{
		JSONObject p;
		p = new JSONObject();

		try {
			p.put("version", version);
			p.put("environment", environment);
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return p;
	}

	/**
	 * Seven positional values become appId, lastupdate, lang, key, version, noLangs and packageId;
	 * lastupdate is all lower case here, while buildLastUpdateBody writes lastUpdate.
	 */
	private JSONObject buildAppUpdateParams(String appId, String lastUpdate, String lang, String key,
											int fluentLibVersion, boolean noLangs, String appPackageId)
	{
		JSONObject p;
		p = new JSONObject();

		try {
			p.put("appId", appId);
			p.put("lastupdate", lastUpdate);
			p.put("lang", lang);
			p.put("key", key);
			p.put("version", fluentLibVersion);
			p.put("noLangs", noLangs);
			p.put("packageId", appPackageId);
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return p;
	}

	/**
	 * The same first three keys as buildAppUpdateParams plus the pages array, copied from the list
	 * in order.
	 */
	private JSONObject buildPagesBody(String appId, String lastUpdate, String lang, ArrayList<String> pages)
	{
		JSONObject p;
		p = new JSONObject();

		try
		{
			p.put("appId", appId);
			p.put("lastupdate", lastUpdate);
			p.put("lang", lang);
			p.put("pages", new JSONArray(pages));
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return p;
	}

	/**
	 * Shared search body for searchV2, searchActivities, getJoinedActivities and searchFeed; the
	 * app key is lowercase appid here.
	 */
	private JSONObject buildSearchBody(String appId, String userId, double lat, double lon,
									   int start, int rows, boolean calcDistance,
									   HashMap<String, ParamList> filterMap, String orderBy)
	{
		JSONObject p;
		JSONObject p1;
		p = new JSONObject();

		try
		{
			p.put("appid", appId);
			p.put("userId", userId);

			// gps is added only when both coordinates are non-zero: 32.1, 34.8 adds it, while 0.0,
			// 34.8 omits it, so a point on the equator or the prime meridian is sent as no
			// location.
			if(lat != 0 && lon != 0)
			{
				p1 = new JSONObject();
				p1.put("latitude", lat);
				p1.put("longitude", lon);

				p.put("gps", p1);
			}

			p.put("start", start);
			p.put("rows", rows);
			p.put("sortByDistance", calcDistance);
			// filters are converted by ParamList.toJsonArray with true as its second argument;
			// orderby is removed by put when orderBy is null.
			p.put("filters", ParamList.toJsonArray(filterMap, true));
			p.put("orderby", orderBy);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return p;
	}

	/**
	 * appId, userId and activityId from the three parameters in that order; used by hideActivity
	 * and deleteActivity.
	 */
	private JSONObject buildAppUserActivityBody(String appId, String userId, String activityId)
	{
		JSONObject p;
		p = new JSONObject();

		try
		{
			p.put("appId", appId);
			p.put("userId", userId);
			p.put("activityId", activityId);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return p;
	}

	/**
	 * Same three keys, but the activity id is the second parameter and the user id the third, so
	 * swapping the arguments would exchange the two values in the body.
	 */
	private JSONObject buildAppActivityUserBody(String appId, String activityId, String userId)
	{
		JSONObject p;
		p = new JSONObject();

		try
		{
			p.put("appId", appId);
			p.put("activityId", activityId);
			p.put("userId", userId);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return p;
	}

	/**
	 * Output identical to buildAppUserActivityBody; used by hideActivityFromFeed.
	 */
	private JSONObject buildUserActivityBody(String appId, String userId, String activityId)
	{
		JSONObject p;
		p = new JSONObject();

		try {
			p.put("appId", appId);
			p.put("userId", userId);
			p.put("activityId", activityId);
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return p;
	}

	/**
	 * A third builder with the same keys and parameter order, used by getActivity.
	 */
	private JSONObject buildUserActivityRequest(String appId, String userId, String activityId)
	{
		JSONObject p;
		p = new JSONObject();

		try {
			p.put("appId", appId);
			p.put("userId", userId);
			p.put("activityId", activityId);
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return p;
	}

	/**
	 * A fourth variant of the same body, used by getActivityDetails.
	 */
	private JSONObject buildUserActivityPayload(String appId, String userId, String activityId)
	{
		JSONObject c;
		c = new JSONObject();

		try {
			c.put("appId", appId);
			c.put("userId", userId);
			c.put("activityId", activityId);
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return c;
	}

	/**
	 * appId and userId plus the filter array; buildFiltersBody2 is the same apart from writing
	 * appid.
	 */
	private JSONObject buildFiltersBody(String appId, String userId, HashMap<String, ParamList> filters)
	{
		JSONObject p;
		p = new JSONObject();

		try
		{
			p.put("appId", appId);
			p.put("userId", userId);
			p.put("filters", ParamList.toJsonArray(filters, true));
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return p;
	}

	/**
	 * Five-field comment body; a null parentId or text is dropped by put rather than sent as null.
	 */
	private JSONObject buildCommentBody(String appId, String userId, String postId, String parentId, String text)
	{
		JSONObject p;
		p = new JSONObject();

		try {
			p.put("appId", appId);
			p.put("userId", userId);
			p.put("postId", postId);
			p.put("parentId", parentId);
			p.put("text", text);
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return p;
	}

	/**
	 * Identifies one comment by commentId alongside appId and userId.
	 */
	private JSONObject buildCommentIdBody(String appId, String userId, String commentId)
	{
		JSONObject p;
		p = new JSONObject();

		try
		{
			p.put("appId", appId);
			p.put("userId", userId);
			p.put("commentId", commentId);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return p;
	}

	/**
	 * The boolean travels as isLike with the comment id, app and user.
	 */
	private JSONObject buildCommentLikeBody(String appId, String userId, String commentId, boolean like)
	{
		JSONObject c;
		c = new JSONObject();

		try {
			c.put("appId", appId);
			c.put("userId", userId);
			c.put("commentId", commentId);
			c.put("isLike", like);
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return c;
	}

	/**
	 * Adds start and rows to the comment fields for paging; both are plain ints.
	 */
	private JSONObject buildCommentPageBody(String appId, String userId, String postId, String parentId, int start, int rows)
	{
		JSONObject c;
		c = new JSONObject();

		try {
			c.put("appId", appId);
			c.put("userId", userId);
			c.put("postId", postId);
			c.put("parentId", parentId);
			c.put("start", start);
			c.put("rows", rows);
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return c;
	}

	/**
	 * Single-field body holding only appId.
	 */
	private JSONObject buildAppIdBody(String appId)
	{
		JSONObject o;
		o = new JSONObject();

		try
		{
			o.put("appId", appId);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return o;
	}

	/**
	 * Requester, lowercase appid and target, filled in that parameter order.
	 */
	private JSONObject buildFriendRequestBody(String userRequesterId, String appId, String userTargetId)
	{
		JSONObject request;
		request = new JSONObject();

		try {
			request.put("userRequesterId", userRequesterId);
			request.put("appid", appId);
			request.put("userTargetId", userTargetId);
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return request;
	}

	/**
	 * Output identical to buildFriendRequestBody.
	 */
	private JSONObject buildFriendResponseBody(String userRequesterId, String appId, String userTargetId)
	{
		JSONObject params;
		params = new JSONObject();

		try {
			params.put("userRequesterId", userRequesterId);
			params.put("appid", appId);
			params.put("userTargetId", userTargetId);
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return params;
	}

	/**
	 * Eleven positional values; the platform is sent as its code under deviceOS, and DeviceName
	 * starts with a capital D. A non-finite utcOffset makes put throw, leaving utcOffset out.
	 */
	private JSONObject buildRegisterBody(String deviceId, String email, String password, String appId,
	                                     AppTypes.Platform platform, int version, String appVersion,
	                                     String deviceType, String deviceName, String osVersion, float utcOffset)
	{
		JSONObject p;
		p = new JSONObject();

		try
		{
			p.put("deviceId", deviceId);
			p.put("email", email);
			p.put("password", password);
			p.put("appId", appId);
			p.put("deviceOS", platform.getCode());
			p.put("version", version);
			p.put("appVersion", appVersion);
			p.put("deviceType", deviceType);
			p.put("DeviceName", deviceName);
			p.put("osVersion", osVersion);
			p.put("utcOffset", utcOffset);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return p;
	}

	/**
	 * Parameter order is app, user, password, new email, unlike the key order in the body; only
	 * the parameter order matters to callers.
	 */
	private JSONObject buildEmailChangeBody(String appID, String userid, String password, String newEmail)
	{
		JSONObject p;
		p = new JSONObject();
		try
		{
			p.put("userId", userid);
			p.put("newEmail", newEmail);
			p.put("password", password);
			p.put("appId", appID);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return p;
	}

	/**
	 * Same keys and parameter order as buildEmailChangeBody.
	 */
	private JSONObject buildEmailUpdateBody(String appId, String userId, String password, String newEmail)
	{

		JSONObject p;
		p = new JSONObject();
		try {
			p.put("userId", userId);
			p.put("newEmail", newEmail);
			p.put("password", password);
			p.put("appId", appId);
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return p;
	}

	/**
	 * userId, oldPassword, newPassword and appId, filled from the parameters app, user, current,
	 * new.
	 */
	private JSONObject buildPasswordChangeBody(String appID, String userid, String currentPassword, String newPassword)
	{
		JSONObject p;
		p = new JSONObject();
		try
		{
			p.put("userId", userid);
			p.put("oldPassword", currentPassword);
			p.put("newPassword", newPassword);
			p.put("appId", appID);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return p;
	}

	/**
	 * Requester, target under the capital-U key UserTargetId, then appId.
	 */
	private JSONObject buildContactRequestBody(String userRequesterId, String userTargetId, String appId)
	{
		JSONObject p;
		p = new JSONObject();
		try
		{
			p.put("userRequesterId", userRequesterId);
			p.put("UserTargetId", userTargetId);
			p.put("appId", appId);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return p;
	}

	/**
	 * Flattens a ChatMessage: sender and receiver ids, formatted time, type code and message id,
	 * then the optional parts below.
	 */
	private JSONObject buildChatMessageBody(String appId, ChatMessage message)
	{
		JSONObject m;
		m = new JSONObject();

		try {
			m.put("appId", appId);
			m.put("fromUserId", message.getSenderId());
			// time text comes from AppUtils.formatCalendar applied to the message's creation date,
			// so its format is decided there.
			m.put("time", AppUtils.formatCalendar(message.getCreatedDate()));
			m.put("toUserId", message.getReceiverId());
			m.put("type", message.getType().getCode());
			m.put("messageId", message.getMessageId());

			// additionalData is sent as a JSON string, not a nested object, and only when present.
			if(message.getAdditionalData() != null)
				m.put("additionalData", message.getAdditionalData().toJson().toString());

			// When the message has a link, value carries the link serialized as a string and the
			// plain value is not sent at all.
			if(message.getLink() != null)
				m.put("value", message.getLink().toJson().toString());
			else
				m.put("value", message.getValue());

			// chatId is included only for GROUP chats; other messages carry just fromUserId and
			// toUserId.
			if(message.getChatType() == ChatBoardItem.ChatType.GROUP)
				m.put("chatId", message.getChatId());
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return m;
	}

	/**
	 * Parameter order is app, user, chat, ids; the ids become a messageIds array.
	 */
	private JSONObject buildChatMessageIdsBody(String appId, String userId, String chatId, ArrayList<String> messageIds)
	{
		JSONObject m;
		m = new JSONObject();

		try
		{
			m.put("userId", userId);
			m.put("chatId", chatId);
			m.put("appId", appId);
			m.put("messageIds", new JSONArray(messageIds));
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return m;
	}

	/**
	 * userId, appId and chatId, taken from the parameters app, user, chat.
	 */
	private JSONObject buildChatBody(String appId, String userId, String chatId)
	{
		JSONObject b;
		b = new JSONObject();

		try {
			b.put("userId", userId);
			b.put("appId", appId);
			b.put("chatId", chatId);
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return b;
	}

    /**
     * lastUpdate in camel case plus a hard-coded isWithUsersArrays false.
     */
    private JSONObject buildLastUpdateBody(String appId, String userId, String lastUpdate)
    {
        JSONObject b;
        b = new JSONObject();

        try {
            b.put("userId", userId);
            b.put("appId", appId);
            b.put("lastUpdate", lastUpdate);
            b.put("isWithUsersArrays", false);
        } catch(JSONException ex) {
            ex.printStackTrace();
        }

        return b;
    }

	/**
	 * Same output as buildChatJoinBody.
	 */
	private JSONObject buildChatLeaveBody(String appId, String userId, String chatId)
	{
		JSONObject b;
		b = new JSONObject();

		try
		{
			b.put("userId", userId);
			b.put("appId", appId);
			b.put("chatId", chatId);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return b;
	}

	/**
	 * userId, appId and chatId; only the endpoint distinguishes join from leave.
	 */
	private JSONObject buildChatJoinBody(String appId, String userId, String chatId)
	{
		JSONObject b;
		b = new JSONObject();

		try
		{
			b.put("userId", userId);
			b.put("appId", appId);
			b.put("chatId", chatId);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return b;
	}

	/**
	 * Same as buildChatBody except the chat id goes under id.
	 */
	private JSONObject buildChatIdBody(String appId, String userId, String chatId)
	{
		JSONObject b;
		b = new JSONObject();

		try {
			b.put("userId", userId);
			b.put("appId", appId);
			b.put("id", chatId);
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return b;
	}

	/**
	 * userId, appId, chatId and a members array.
	 */
	private JSONObject buildChatMembersBody(String appId, String userId, String chatId, ArrayList<String> members)
	{
		JSONObject b;
		b = new JSONObject();
		try
		{
			b.put("userId", userId);
			b.put("appId", appId);
			b.put("chatId", chatId);
			b.put("members", new JSONArray(members));
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return b;
	}

	/**
	 * Output identical to buildChatMembersBody.
	 */
	private JSONObject buildChatMembersAddBody(String appId, String userId, String chatId, ArrayList<String> users)
	{
		JSONObject m;
		m = new JSONObject();

		try
		{
			m.put("userId", userId);
			m.put("appId", appId);
			m.put("chatId", chatId);
			m.put("members", new JSONArray(users));
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return m;
	}

	/**
	 * userId, appId, chatId and name.
	 */
	private JSONObject buildChatNameBody(String appId, String userId, String chatId, String name)
	{
		JSONObject m;
		m = new JSONObject();

		try {
			m.put("userId", userId);
			m.put("appId", appId);
			m.put("chatId", chatId);
			m.put("name", name);
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return m;
	}

	/**
	 * Six fields; the parameter named deviceToken is sent as deviceId and os as deviceOs.
	 */
	private JSONObject buildDeviceInfoBody(String appId, String os,
										   String deviceToken, int appVersion,
										   String language, String appsFlyerId)
	{
		JSONObject info;
		info = new JSONObject();

		try {
			info.put("appId", appId);
			info.put("deviceOs", os);
			info.put("deviceId", deviceToken);
			info.put("version", appVersion);
			info.put("language", language);
			info.put("appsFlyerId", appsFlyerId);
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return info;
	}

	/**
	 * Capitalized keys AppId, GPS, Latitude and Longitude, with id for the user; location must be
	 * non-null, and coordinates are sent even when zero, unlike buildSearchBody.
	 */
	private JSONObject buildLocationBody(String appId, String userId, GPS location, boolean goOffline)
	{
		JSONObject o;
		JSONObject g;
		o = new JSONObject();

		try {
			o.put("AppId", appId);
			o.put("id", userId);
			o.put("goOffline", goOffline);

			g = new JSONObject();
			g.put("Latitude", location.getLatitude());
			g.put("Longitude", location.getLongitude());

			o.put("GPS", g);
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return o;
	}

	/**
	 * AppId and UserId capitalized, myUserId in lower camel case.
	 */
	private JSONObject buildMyUserBody2(String appId, String userId, String myUserId)
	{
		JSONObject o;
		o = new JSONObject();

		try {
			o.put("AppId", appId);
			o.put("UserId", userId);
			o.put("myUserId", myUserId);
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return o;
	}

	/**
	 * appId and deviceOs only.
	 */
	private JSONObject buildDeviceOsBody(String appId, String deviceOs)
	{
		JSONObject o;
		o = new JSONObject();

		try
		{
			o.put("appId", appId);
			o.put("deviceOs", deviceOs);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return o;
	}

	/**
	 * Seven values, six of them strings; monthPeriod is the one int, and a null receipt or
	 * signature is dropped by put.
	 */
	private JSONObject buildSubscriptionBody(String appID, String userID, String deviceOs, int monthPeriod, String receipt, String signature, String subscriptionID)
	{
		JSONObject subscriptionContent;
		subscriptionContent = new JSONObject();

		try {
			subscriptionContent.put("appId", appID);
			subscriptionContent.put("deviceOs", deviceOs);
			subscriptionContent.put("userId", userID);

			subscriptionContent.put("receipt", receipt);
			subscriptionContent.put("signature", signature);

			subscriptionContent.put("monthPeriod", monthPeriod);
            subscriptionContent.put("googleSubscriptionId", subscriptionID);
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return subscriptionContent;
	}

	/**
	 * appId, userRequesterId and lower-case userTargetId, unlike buildContactRequestBody.
	 */
	private JSONObject buildRequesterTargetBody(String appId, String userRequesterId, String userTargetId)
	{
		JSONObject k;
		k = new JSONObject();

		try
		{
			k.put("appId", appId);
			k.put("userRequesterId", userRequesterId);
			k.put("userTargetId", userTargetId);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return k;
	}

	/**
	 * appId, userId and reason.
	 */
	private JSONObject buildReportBody(String appId, String userId, String reason)
	{
		JSONObject p;

		p = new JSONObject();

		try {
			p.put("appId", appId);
			p.put("userId", userId);

			p.put("reason", reason);
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return p;
	}

	/**
	 * messageType must be non-null because its code is read for type.
	 */
	private JSONObject buildMessageTypeBody(String userId, String chatId, String appId, String msgId,
	                                        ChatMessage.MessageType messageType)
	{
		JSONObject p;

		p = new JSONObject();

		try {
			p.put("userId", userId);
			p.put("chatId", chatId);
			p.put("appId", appId);
			p.put("messageId", msgId);

			p.put("type", messageType.getCode());
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return p;
	}

	/**
	 * userId, appId and the boolean as status.
	 */
	private JSONObject buildStatusBody(String userId, String appId, boolean status)
	{
		JSONObject p = new JSONObject();
		try
		{
			p.put("userId", userId);
			p.put("appId", appId);

			p.put("status", status);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return p;
	}

	/**
	 * email and appId; used by checkEmailExists.
	 */
	private JSONObject buildEmailAppBody(String email, String appId)
	{
		JSONObject m;
		m = new JSONObject();

		try
		{
			m.put("email", email);
			m.put("appId", appId);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return m;
	}

	/**
	 * userId and appId only.
	 */
	private JSONObject buildUserAppBody(String userId, String appId)
	{
		JSONObject o;
		o = new JSONObject();

		try
		{
			o.put("userId", userId);
			o.put("appId", appId);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return o;
	}

	/**
	 * userId, appId, chatId and isBlock.
	 */
	private JSONObject buildBlockBody(String userId, String appId, String chatId, boolean isBlock)
	{
		JSONObject p = new JSONObject();
		try
		{
			p.put("userId", userId);
			p.put("appId", appId);
			p.put("chatId", chatId);
			p.put("isBlock", isBlock);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return p;
	}
	// endregion

// Private helpers that build the JSON request bodies for the API calls, plus the callback interfaces they serve.

    private static final String USER_ID = "userId";
    /**
     * USER_ID and USERID both hold userId, so builders using either write the same key; APP_ID and
     * APPID differ in case, and JSON keys are case-sensitive, so a builder's choice between them
     * decides whether the server sees appId or appid.
     */
    private static final String APP_ID = "appId";

    private final static String APPID = "appid";
    private final static String ID = "id";
    private final static String DESCRIPTION = "description";
    private final static String NAME = "name";
    private final static String USERID = "userId";
    private final static String ACTIVITY_ID = "activityId";
    private final static String MESSAGE_ID = "messageId";
    private final static String MESSAGE = "message";
    private final static String CHAT_ID = "chatId";
    private final static String NOTIFICATION_ID = "notificationId";
    private final static String FILTERS = "filters";

    /**
     * Sender and receiver key names used by buildGiftBody.
     */
    private final static String FUSER_ID = "fromUserId";
    private final static String TUSER_ID = "toUserId";
    private final static String RATING = "rating";
    private final static String TEXT = "text";
    private final static String PICTURE_ID = "pictureId";
    private final static String PAGE = "page";

    /**
     * userId, appId and the int category.
     */
    private JSONObject buildCategoryBody(String userId, String appId, int category) {
        JSONObject body = new JSONObject();
        try {
            body.put(USER_ID, userId);
            body.put(APP_ID, appId);
            body.put("category", category);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * appId and userId; the same output as buildAppUserLookupBody and buildAppUserFetchBody.
     */
    private JSONObject buildAppUserQueryBody(String appId, String userId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * Four-field overload: postId and commentId with appId and userId.
     */
    private JSONObject buildCommentBody(String appId, String userId, String postId, String commentId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
            body.put("postId", postId);
            body.put("commentId", commentId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * type must be non-null because its code is read.
     */
    private JSONObject buildTermSearchBody(String appId, String userId, String term, AppTypes.FilterType type) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
            body.put("term", term);
            body.put("type", type.getCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * appId and userId only.
     */
    private JSONObject buildAppUserFetchBody(String appId, String userId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * id, name, description and two arrays, tags as strings and categories as numbers.
     */
    private JSONObject buildUpdateEntityBody(String appId, String userId, String id, String name, String description, ArrayList<String> tags, ArrayList<Integer> categories) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
            body.put(ID, id);
            body.put(NAME, name);
            body.put(DESCRIPTION, description);
            body.put("tags", new JSONArray(tags));
            body.put("categories", new JSONArray(categories));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * appId and userId only.
     */
    private JSONObject buildAppUserLookupBody(String appId, String userId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * myUserId is the second parameter but is written under myUserId, while the third fills
     * userId.
     */
    private JSONObject buildUserRelationBody(String appId, String myUserId, String userId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
            body.put("myUserId", myUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * Same output as buildUserRelationBody, with appId.
     */
    private JSONObject buildUserPairRequestBody(String appId, String myUserId, String userId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
            body.put("myUserId", myUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * Same as buildUserPairRequestBody apart from writing appid.
     */
    private JSONObject buildUserPairBody(String appId, String myUserId, String userId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
            body.put("myUserId", myUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * Parameter order app, chat, owner, user; the body carries all four under appId, userId,
     * chatId and ownerId.
     */
    private JSONObject buildChatOwnerBody(String appId, String chatId, String ownerId, String userId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
            body.put(CHAT_ID, chatId);
            body.put("ownerId", ownerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * name, description and three arrays: userIdsToInvite, tags and categories.
     */
    private JSONObject buildCreateEntityBody(String appId, String userId, String name, String description, ArrayList<String> userIdsToInvite, ArrayList<String> tags, ArrayList<Integer> categories) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
            body.put(NAME, name);
            body.put(DESCRIPTION, description);
            body.put("userIdsToInvite", new JSONArray(userIdsToInvite));
            body.put("tags", new JSONArray(tags));
            body.put("categories", new JSONArray(categories));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * appId and tag only.
     */
    private JSONObject buildTagBody(String appId, String tag) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put("tag", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * appId, userId, chatId and the boolean isSend.
     */
    private JSONObject buildChatSendBody(String appId, String userId, String chatId, boolean isSend) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
            body.put(CHAT_ID, chatId);
            body.put("isSend", isSend);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * Distinguished from the nine-parameter search body by signature; filter and category are
     * ints, and the app key here is appId, not appid.
     */
    private JSONObject buildSearchBody(String appId, String userId, int filter, String term, int category) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
            body.put("filter", filter);
            body.put("term", term);
            body.put("category", category);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * appId, userId and notificationId.
     */
    private JSONObject buildNotificationActionBody(String appId, String userId, String notificationId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
            body.put(NOTIFICATION_ID, notificationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * Output identical to buildNotificationActionBody.
     */
    private JSONObject buildNotificationRefBody(String appId, String userId, String notificationId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
            body.put(NOTIFICATION_ID, notificationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * appId, userId, the int relationType and withUserId.
     */
    private JSONObject buildRelationBody(String appId, String userId, int relationType, String withUserId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
            body.put("relationType", relationType);
            body.put("withUserId", withUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * Parameter order message, app, user; the body writes messageId, userId and appId.
     */
    private JSONObject buildMessageBody(String messageId, String appId, String userId) {
        JSONObject body = new JSONObject();
        try {
            body.put(MESSAGE_ID, messageId);
            body.put(USERID, userId);
            body.put(APP_ID, appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * gps must be non-null since toJson is called on it, and platform must be non-null; its code
     * is sent as a decimal string.
     */
    private JSONObject buildLocationBody(String userId, String appId, GPS gps, String screen, AppTypes.Platform platform) {
        JSONObject body = new JSONObject();
        try {
            body.put(USER_ID, userId);
            body.put(APP_ID, appId);
            body.put("gps", gps.toJson());
            body.put("screen", screen);
            body.put("deviceOs", String.valueOf(platform.getCode()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * type carries the kind's code and oid the object id; kind must be non-null.
     */
    private JSONObject buildObjectTypeBody(String userId, String appId, AppTypes.ActivityKind kind, String objectId) {
        JSONObject body = new JSONObject();
        try {
            body.put(USER_ID, userId);
            body.put(APP_ID, appId);
            body.put("type", kind.getCode());
            body.put("oid", objectId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * userId, appId, lang, eventId and competitionId.
     */
    private JSONObject buildCompetitionBody(String userId, String appId, String lang, String eventId, String competitionId) {
        JSONObject body = new JSONObject();
        try {
            body.put(USER_ID, userId);
            body.put(APP_ID, appId);
            body.put("lang", lang);
            body.put("eventId", eventId);
            body.put("competitionId", competitionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * userId, appId, fileModelId and ownerId.
     */
    private JSONObject buildFileModelRequestBody(String userId, String fileModelId, String appId, String ownerId) {
        JSONObject body = new JSONObject();
        try {
            body.put(USER_ID, userId);
            body.put(APP_ID, appId);
            body.put("fileModelId", fileModelId);
            body.put("ownerId", ownerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * Output identical to buildFileModelRequestBody.
     */
    private JSONObject buildFileModelBody(String userId, String fileModelId, String appId, String ownerId) {
        JSONObject body = new JSONObject();
        try {
            body.put(USER_ID, userId);
            body.put(APP_ID, appId);
            body.put("fileModelId", fileModelId);
            body.put("ownerId", ownerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * Lowercase appid and userId.
     */
    private JSONObject buildAppUserBody(String appId, String userId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * appid, fromUserId, toUserId, the int giftId and msgId; with type null the body has no type
     * key at all.
     */
    private JSONObject buildGiftBody(String appId, String fromUserId, String toUserId, int giftId, String msgId, Product.ProductType type) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(FUSER_ID, fromUserId);
            body.put(TUSER_ID, toUserId);
            body.put("giftId", giftId);
            body.put("msgId", msgId);
            if (type != null)
                body.put("type", type.getCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * Lowercase appid and userId.
     */
    private JSONObject buildAppUserRefBody(String appId, String userId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * appid, userId, freeText and a types array.
     */
    private JSONObject buildTypedTextBody(String appId, String userId, String freeText, ArrayList<String> types) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
            body.put("freeText", freeText);
            body.put("types", new JSONArray(types));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * appid, userId, groupName, a members array and activityId.
     */
    private JSONObject buildGroupBody(String appId, String userId, String groupName, ArrayList<String> members, String activityId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
            body.put("groupName", groupName);
            body.put("members", new JSONArray(members));
            body.put(ACTIVITY_ID, activityId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * The map is copied into a nested settings object, one string value per key.
     */
    private JSONObject buildSettingsBody(String appId, String userId, HashMap<String, String> settings) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
            body.put("settings", new JSONObject(settings));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * appid, userId and notificationId.
     */
    private JSONObject buildNotificationBody(String appId, String userId, String notificationId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
            body.put(NOTIFICATION_ID, notificationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * appid, userId and a notificationIds array.
     */
    private JSONObject buildNotificationIdsBody(String appId, String userId, ArrayList<String> notificationIds) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
            body.put("notificationIds", new JSONArray(notificationIds));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * Lowercase appid and userId; shared by several group requests and the notifications counter.
     */
    private JSONObject buildAppUserRequestBody(String appId, String userId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * appid, userId, joinedUserId and activityId.
     */
    private JSONObject buildJoinActivityBody(String appId, String userId, String joinedUserId, String activityId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
            body.put("joinedUserId", joinedUserId);
            body.put(ACTIVITY_ID, activityId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * appid, userId, activityOwnerId and activityId.
     */
    private JSONObject buildActivityBody(String appId, String userId, String activityOwnerId, String activityId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
            body.put("activityOwnerId", activityOwnerId);
            body.put(ACTIVITY_ID, activityId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * appid, userId and the int page.
     */
    private JSONObject buildPageBody(String appId, String userId, int page) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
            body.put(PAGE, page);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * appid, userId and a messageIds array.
     */
    private JSONObject buildMessageIdsBody(String appId, String userId, ArrayList<String> messageIds) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
            body.put("messageIds", new JSONArray(messageIds));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * appid, a userIds array and the boolean isAll, with no requesting-user key.
     */
    private JSONObject buildUserIdsBatchBody(String appId, ArrayList<String> userIds, boolean isAll) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put("userIds", new JSONArray(userIds));
            body.put("isAll", isAll);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * appid and userId, then a votes object built from the list.
     */
    private JSONObject buildSurveyVotesBody(String appId, String userId, ArrayList<Survey> surveys) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
            JSONObject myVotes = new JSONObject();
            // Each survey adds one key, its id as a string: ids 7 and 9 with votes 2 and 0 give
            // {"7":2,"9":0}; a repeated id keeps the last vote, and an empty list sends votes as
            // {}.
            for (Survey s : surveys) {
                myVotes.put(String.valueOf(s.getSurveyId()), s.getMyVote());
            }
            body.put("votes", myVotes);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * Lowercase appid and userId.
     */
    private JSONObject buildAppUserIdsBody(String appId, String userId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * appid, userId and the filter array from ParamList.toJsonArray.
     */
    private JSONObject buildFiltersBody2(String appId, String userId, HashMap<String, ParamList> filters) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
            body.put(FILTERS, ParamList.toJsonArray(filters, true));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * description, message and the platform code under deviceOS; platform must be non-null.
     */
    private JSONObject buildDeviceReportBody(String description, String message, AppTypes.Platform platform) {
        JSONObject body = new JSONObject();
        try {
            body.put(DESCRIPTION, description);
            body.put(MESSAGE, message);
            body.put("deviceOS", platform.getCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * userId, appid and the boolean showLastOnline.
     */
    private JSONObject buildShowLastOnlineBody(String appId, String userId, boolean showLastOnline) {
        JSONObject body = new JSONObject();
        try {
            body.put(USERID, userId);
            body.put(APPID, appId);
            body.put("showLastOnline", showLastOnline);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * userId, appid and offlineEventId.
     */
    private JSONObject buildOfflineEventRefBody(String appId, String userId, String eventId) {
        JSONObject body = new JSONObject();
        try {
            body.put(USERID, userId);
            body.put(APPID, appId);
            body.put("offlineEventId", eventId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * Output identical to buildOfflineEventRefBody.
     */
    private JSONObject buildOfflineEventBody(String appId, String userId, String eventId) {
        JSONObject body = new JSONObject();
        try {
            body.put(USERID, userId);
            body.put(APPID, appId);
            body.put("offlineEventId", eventId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * userId, appid and eventId.
     */
    private JSONObject buildEventBody(String appId, String userId, String eventId) {
        JSONObject body = new JSONObject();
        try {
            body.put(USERID, userId);
            body.put(APPID, appId);
            body.put("eventId", eventId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * userId, appid, isPast and an eventIds array.
     */
    private JSONObject buildPastEventsBody(String appId, String userId, boolean past, ArrayList<String> eventsIds) {
        JSONObject body = new JSONObject();
        try {
            body.put(USERID, userId);
            body.put(APPID, appId);
            body.put("isPast", past);
            body.put("eventIds", new JSONArray(eventsIds));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * userEventId and appid, with no userId key.
     */
    private JSONObject buildUserEventBody(String appId, String userEventId) {
        JSONObject body = new JSONObject();
        try {
            body.put("userEventId", userEventId);
            body.put(APPID, appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * The second parameter is written under userId, alongside appid.
     */
    private JSONObject buildAppUserSwappedBody(String appId, String swappedUserId) {
        JSONObject body = new JSONObject();
        try {
            body.put(USERID, swappedUserId);
            body.put(APPID, appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * userId, appid, text and the int rating.
     */
    private JSONObject buildRatingBody(String userId, String appId, String text, int rating) {
        JSONObject body = new JSONObject();
        try {
            body.put(USERID, userId);
            body.put(APPID, appId);
            body.put(TEXT, text);
            body.put(RATING, rating);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * userId, appid and imageId.
     */
    private JSONObject buildImageBody(String userId, String appId, String imageId) {
        JSONObject body = new JSONObject();
        try {
            body.put(USERID, userId);
            body.put(APPID, appId);
            body.put("imageId", imageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * userId, appid and the map as a nested orders object.
     */
    private JSONObject buildOrdersBody(String userId, String appId, HashMap<String, Integer> ordersList) {
        JSONObject body = new JSONObject();
        try {
            body.put(USERID, userId);
            body.put(APPID, appId);
            body.put("orders", new JSONObject(ordersList));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * userId, appid, seven crop values read from imageCropObject, pictureId and description;
     * imageCropObject must be non-null.
     */
    private JSONObject buildImageCropBody(String userId, String appId, ImageCropObject imageCropObject, String pictureId, String description) {
        JSONObject body = new JSONObject();
        try {
            body.put(USERID, userId);
            body.put(APPID, appId);
            body.put("scale", imageCropObject.getScale());
            body.put("x", imageCropObject.getX());
            body.put("y", imageCropObject.getY());
            body.put("width", imageCropObject.getWidth());
            body.put("height", imageCropObject.getHeight());
            body.put("maskWidth", imageCropObject.getMaskWidth());
            body.put("maskHeight", imageCropObject.getMaskHeight());
            body.put(PICTURE_ID, pictureId);
            body.put(DESCRIPTION, description);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * userId, appid, chatId and the chat type's code; chatType must be non-null.
     */
    private JSONObject buildChatTypeBody(String userId, String appId, String chatId, ChatBoardItem.ChatType chatType) {
        JSONObject body = new JSONObject();
        try {
            body.put(USERID, userId);
            body.put(APPID, appId);
            body.put(CHAT_ID, chatId);
            body.put("chatType", chatType.getCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * userId, appid and the item under id.
     */
    private JSONObject buildItemIdBody(String userId, String appId, String id) {
        JSONObject body = new JSONObject();
        try {
            body.put(USERID, userId);
            body.put(APPID, appId);
            body.put(ID, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * userId, appid, chatId, lastDiff and a fixed dir of -1.
     */
    private JSONObject buildChatSyncBody(String userId, String appId, String chatId, String lastDiff) {
        JSONObject body = new JSONObject();
        try {
            body.put(USERID, userId);
            body.put(APPID, appId);
            body.put(CHAT_ID, chatId);
            body.put("lastDiff", lastDiff);
            body.put("dir", -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * userId, appid, lastDiff, lastSeq and isRaw.
     */
    private JSONObject buildSyncBody(String userId, String appId, String lastDiff, String lastSeq, boolean isRaw) {
        JSONObject body = new JSONObject();
        try {
            body.put(USERID, userId);
            body.put(APPID, appId);
            body.put("lastDiff", lastDiff);
            body.put("lastSeq", lastSeq);
            body.put("isRaw", isRaw);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * Same keys as buildEmailAppBody: email and appId.
     */
    private JSONObject buildEmailAppBody2(String email, String appId) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put(APP_ID, appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * Eight values; the body holds appId, chatId, reporterId, reportedId, reportedPictureId,
     * chatMessageId, the int type and text.
     */
    private JSONObject buildChatReportBody(String appId, String chatId, String reporterId, String reportedId, int type, String text, String reportedPictureId, String chatMessageId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(CHAT_ID, chatId);
            body.put("reporterId", reporterId);
            body.put("reportedId", reportedId);
            body.put("reportedPictureId", reportedPictureId);
            body.put("chatMessageId", chatMessageId);
            body.put("type", type);
            body.put(TEXT, text);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * userId and appId only.
     */
    private JSONObject buildUserAppBody2(String userId, String appId) {
        JSONObject body = new JSONObject();
        try {
            body.put(USER_ID, userId);
            body.put(APP_ID, appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * userId, appId and an ids array.
     */
    private JSONObject buildIdsBody(String userId, String appId, ArrayList<String> ids) {
        JSONObject body = new JSONObject();
        try {
            body.put(USER_ID, userId);
            body.put(APP_ID, appId);
            body.put("ids", new JSONArray(ids));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * userId, appId, text and userTargetId.
     */
    private JSONObject buildUserTargetTextBody(String userId, String appId, String targetUserId, String text) {
        JSONObject body = new JSONObject();
        try {
            body.put(USER_ID, userId);
            body.put(APP_ID, appId);
            body.put(TEXT, text);
            body.put("userTargetId", targetUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * userId, appId, name, email and text, then subject and screen; caller must be non-null
     * because its code is read.
     */
    private JSONObject buildFeedbackBody(String userId, String appId, int subject, String name, String email, String text, AppTypes.MenuItem caller) {
        JSONObject body = new JSONObject();
        try {
            body.put(USER_ID, userId);
            body.put(APP_ID, appId);
            body.put(NAME, name);
            body.put("email", email);
            body.put(TEXT, text);
            // -1 marks no subject: with subject -1 the key is left out, any other value is sent as
            // an int.
            if (subject != -1)
                body.put("subject", subject);
            body.put("screen", caller.getCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }
}
