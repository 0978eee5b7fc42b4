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

// Base class for the JSON POST requests sent to the social service.
public abstract class SocialApi {
	protected interface ActionCallback {
		public void onStart();
		public void onProgress(int progress);
		public void onFinish();
	}

	protected interface JsonCallback {
		public void onJson(JSONObject json);
	}

	protected interface ArrayCallback {
		public void onArray(JSONArray json);
	}

	protected interface StringCallback {
		public void onResult(String json);
	}

	protected interface ErrorCallback {
		public void onError(int error);
	}

	private final String prefix = "";

	private final int bufferSize = 1024;

	private final String boundary = "MPFD-kd94ks84ls03k85jdye7sjf73k01kd85uf73d0d2";

	final long timestamp = 0;

	/**
	 * Fetches the startup model synchronously and reports either the parsed response through
	 * callback or a NETWORK_ERROR code through errorCallback, never both.
	 */
	protected void fetchBlocking(final Context context, final int versionCode, final String versionName, final JsonCallback callback, final ErrorCallback errorCallback) {
		// Blocks the calling thread until the response arrives or 10 seconds pass, so it must not
		// run on the main thread. The future serves as both listener and error listener, so a
		// Volley failure shows up here as an ExecutionException.
		RequestFuture<JSONObject> future = RequestFuture.newFuture();
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final long startTime = Calendar.getInstance().getTimeInMillis();
		// The target URL comes from a string resource rather than from the config, so this call
		// works before the remote config has been loaded.
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, context.getString(R.string.serviceDefaultUrl), buildVersionEnvironment(versionCode, versionName), future, future);
		queue.add(request);
		try {
			// The 10 second wait bounds only this thread; the request itself stays queued in
			// Volley and may still complete after a timeout has been reported.
			JSONObject response = future.get(10, TimeUnit.SECONDS);
			if (AppPreferences.getInstance().isDebug(context)) {
				Log.d(getClass().getName(), "millis to getStartup = " + (Calendar.getInstance().getTimeInMillis() - startTime));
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
	 * Synchronous like fetchBlocking, but posts to a caller-supplied serviceUrl with a body
	 * carrying the device id, a zero value and a true flag alongside the user, app and version
	 * values.
	 */
	protected void fetchAppModel(final Context context, final String serviceUrl, final String userId, final String userToken, final String appId, final String version, final JsonCallback callback, final ErrorCallback errorCallback) {
		final RequestFuture<JSONObject> future = RequestFuture.newFuture();
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final long startTime = Calendar.getInstance().getTimeInMillis();
		// The device id is read from the context on every call and goes into the request body
		// together with the user token.
		JSONObject fetchAppModelRequest = buildAppUpdateParams(userId, appId, version, ImageUtils.getDeviceId(context), 0, true, userToken);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, serviceUrl, fetchAppModelRequest, future, future);
		queue.add(request);
		try {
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
	 * Loads translated strings for the given language and keys asynchronously; the listeners run
	 * when Volley delivers the response, not before this method returns.
	 */
	protected void getLanguage(final Context context, String userId, String token, String lang, ArrayList<String> keys, final JsonCallback callback, final ErrorCallback errorCallback) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final long startTime = Calendar.getInstance().getTimeInMillis();
		JSONObject body = buildIdsBody(userId, token, lang, keys);
		// Endpoint paths are looked up by name in the loaded config and prefixed with the base
		// URL; the config must already contain "LANG" for this to build a request.
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("LANG")), body, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Unlike the other handlers, this timing log is written whether or not debug mode
				// is on.
				Log.d(getClass().getName(), "millis to getLang = " + (Calendar.getInstance().getTimeInMillis() - startTime));
				callback.onJson(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (AppPreferences.getInstance().isDebug(context)) {
					Log.d(getClass().getName(), error.toString());
				}
				// Only this error handler tolerates a null errorCallback; every other method here
				// calls its errorCallback unconditionally.
				if (errorCallback != null) {
					errorCallback.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
				}
			}
		});
		// Caching is enabled only for language requests, so a repeated call for the same URL may
		// be answered from Volley's cache.
		request.setShouldCache(true);
		queue.add(request);
	}

	/**
	 * Sends a paged search around the given location. The user id comes from stored preferences,
	 * not from a parameter, and the null last argument means no sort order is sent.
	 */
	protected void searchV2(final Context context, String token, GPS gPs, int i, int pageSize, HashMap<String, ParamList> filters, boolean hidden, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final Calendar startTime = Calendar.getInstance();
		// gPs must be non-null, since its latitude and longitude are read while the body is built,
		// before any request exists.
		JSONObject body = buildSearchBody(token, AppPreferences.getInstance().getUserId(context), gPs.getLatitude(), gPs.getLongitude(), i, pageSize, hidden, filters, null);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("SEARCHV2")), body, new Response.Listener<JSONObject>() {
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
	 * Activity search reuses the common search body and then adds the radius and the UTC offset
	 * before sending.
	 */
	protected void searchActivities(final Context context, String token, GPS gPs, int i, int pageSize, HashMap<String, ParamList> filters, String order, boolean hidden, float meters, float utcOffset, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final Calendar startTime = Calendar.getInstance();
		JSONObject body = buildSearchBody(token, AppPreferences.getInstance().getUserId(context), gPs.getLatitude(), gPs.getLongitude(), i, pageSize, hidden, filters, order);
		try {
			// The radius is truncated to whole meters, so 1500.9f is sent as 1500.
			body.put("radius", (int) meters);
			body.put("utcOffset", utcOffset);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("ACTIVITYSEARCH")), body, new Response.Listener<JSONObject>() {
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
	 * Same body as activity search, but with no radius, since joined activities are not limited by
	 * distance here.
	 */
	protected void getJoinedActivities(final Context context, String token, GPS gPs, int i, int pageSize, HashMap<String, ParamList> filters, String order, boolean hidden, float utcOffset, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final Calendar startTime = Calendar.getInstance();
		JSONObject body = buildSearchBody(token, AppPreferences.getInstance().getUserId(context), gPs.getLatitude(), gPs.getLongitude(), i, pageSize, hidden, filters, order);
		try {
			// If this put fails, the request still goes out without the UTC offset.
			body.put("utcOffset", utcOffset);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("ACTIVITYGETJOINED")), body, new Response.Listener<JSONObject>() {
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
	 * Hides one activity document for this user; the body carries the user id, token and document
	 * id.
	 */
	protected void hideActivity(final Context context, String userId, String token, String docId, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {

		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final Calendar startTime = Calendar.getInstance();
		JSONObject body = buildAppUserActivityBody(userId, token, docId);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("ACTIVITYHIDE")), body, new Response.Listener<JSONObject>() {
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
	 * Unlike hideActivity, this body is built from the app id, user id and document id, with no
	 * token.
	 */
	protected void hideActivityFromFeed(final Context context, String appId, String userId, String docId, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {

		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final Calendar startTime = Calendar.getInstance();
		JSONObject body = buildUserActivityBody(appId, userId, docId);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("ACTIVITYHIDEFROMFEED")), body, new Response.Listener<JSONObject>() {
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
	 * Requests the activity for the given app and user; the response is passed on without any
	 * timing log.
	 */
	protected void getActivity(final Context context, String appId, String userId, String token, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		// The Calendar instance created here is discarded and has no effect.
		Calendar.getInstance();
		JSONObject body = buildUserActivityRequest(appId, userId, token);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("ACTIVITYGET")), body, new Response.Listener<JSONObject>() {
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
	 * Deletes the activity document; it uses the same body layout as hideActivity and differs only
	 * in the config key.
	 */
	protected void deleteActivity(final Context context, String userId, String token, String docId, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final Calendar startTime = Calendar.getInstance();
		JSONObject body = buildAppUserActivityBody(userId, token, docId);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("ACTIVITYDELETE")), body, new Response.Listener<JSONObject>() {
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
	 * Fetches details for one activity document. The payload builder takes the token first and the
	 * user id second, unlike the other body builders.
	 */
	protected void getActivityDetails(final Context context, String userId, String token, String docId, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final Calendar startTime = Calendar.getInstance();
		JSONObject body = buildUserActivityPayload(token, userId, docId);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("ACTIVITYDETAILS")), body, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (AppPreferences.getInstance().isDebug(context)) {
					// This log text is the same as the delete handler's, so in debug output the
					// two responses look alike.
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
	 * Feed search fills the search body's first slot with the app id rather than a token, and
	 * takes the user id directly instead of reading it from preferences.
	 */
	protected void searchFeed(final Context context, String appId, String userId, GPS gPs, int i, int j, HashMap<String, ParamList> filters, String order, boolean hidden, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		JSONObject body = buildSearchBody(appId, userId, gPs.getLatitude(), gPs.getLongitude(), i, j, hidden, filters, order);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("FEEDSEARCH")), body, new Response.Listener<JSONObject>() {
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
	 * Fetches likes for one feed document, built with the four-argument comment body that has no
	 * comment text.
	 */
	protected void getFeedLikes(final Context context, String userId, String token, String appId, String docId, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		JSONObject body = buildCommentBody(userId, token, appId, docId);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("FEEDLIKES")), body, new Response.Listener<JSONObject>() {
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
	 * Counts moments matching the filters. The current user's id is read from the global data,
	 * which must already hold a logged-in user, or building the body fails before any request is
	 * made.
	 */
	protected void getMomentsCount(final Context context, String userId, HashMap<String, ParamList> list, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		JSONObject body = buildFiltersBody(userId, GlobalData.getInstance().getMySelf().getUserId(), list);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("MOMENTSCOUNT")), body, new Response.Listener<JSONObject>() {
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
	 * Posts a comment on a feed document; the five-argument body builder is the one that carries
	 * the comment text.
	 */
	protected void addFeedComment(final Context context, String userId, String token, String appId, String docId, final String comment, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		JSONObject body = buildCommentBody(userId, token, appId, docId, comment);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("FEEDADDCOMMENT")), body, new Response.Listener<JSONObject>() {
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
	 * Pages through the comments on a document. currentLoad and recordsPerPage are passed to the
	 * body unchanged, so the paging rules are decided by the server.
	 */
	protected void getFeedComments(final Context context, String userId, String token, String appId, String docId, int currentLoad, int recordsPerPage, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		JSONObject body = buildCommentPageBody(userId, token, appId, docId, currentLoad, recordsPerPage);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("FEEDGETCOMMENTS")), body, new Response.Listener<JSONObject>() {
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
	 * Deletes a comment by its own id, with no document or app id in the body.
	 */
	protected void deleteFeedComment(final Context context, String userId, String token, String commentId, final JsonCallback jsonCallback, final ErrorCallback errorCallback) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		JSONObject body = buildCommentIdBody(userId, token, commentId);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Request.Method.POST, AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getString("FEEDCOMMENTDELETE")), body, new Response.Listener<JSONObject>() {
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
}
