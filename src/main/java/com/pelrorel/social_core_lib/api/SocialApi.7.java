package com.pelrorel.social_core_lib.api;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.ParamList;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GPS;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.VolleySingleton;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for the social API clients: builds JSON request bodies and posts them through the shared
 * Volley queue with a JsonObjectAuthRequest. Every request reports either the raw response JSON or
 * a single error code, never both.
 */
public abstract class SocialApi
{
	protected interface ErrorCallback
	{
		void onError(int errorCode);
	}

	protected interface JsonCallback
	{
		void onJson(JSONObject json);
	}

	protected interface StringCallback
	{
		void onResult(String value);
	}

	final long timestamp;

	// region REQUESTS
	protected void fetchChatUsers(final Context context, String appId, String userId,
	                              String chatId, final JsonCallback success, final ErrorCallback error)
	{
		RequestQueue queue;
		JSONObject body;

		queue = VolleySingleton.getInstance(context).getRequestQueue();
		// The body is built before the request is queued. Building it may read shared state, so it
		// has to happen on the caller's thread at call time.
		body = this.buildChatUsersBody(appId, userId, chatId);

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
						// Error details are logged only in debug mode. Callers always get the same
						// NETWORK_ERROR code, whether the failure was a timeout, a bad status or
						// an unparseable reply, so they cannot tell these cases apart.
						if (AppPreferences.getInstance().isDebug(context))
							Log.d(this.getClass().getName(), err.toString());

						error.onError(AppTypes.ServiceError.NETWORK_ERROR.getCode());
					}
				}
			));
	}

	protected void fetchPrivatePicPermittedUsers(final Context ctx, String appId, String userId, final JsonCallback success, final ErrorCallback error)
	{
		RequestQueue q = VolleySingleton.getInstance(ctx).getRequestQueue();
		JsonObjectAuthRequest req;
		JSONObject param;


		param = buildAppUserPlainBody(appId, userId);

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
	 * The preview-all, my-groups and categories requests all share buildGroupRequestBody and
	 * differ only in endpoint.
	 */
	protected void fetchPublicGroupCategoryPreviewAll(final Context ctx, String appId, String userId, final JsonCallback success, final ErrorCallback error)
	{
		RequestQueue q = VolleySingleton.getInstance(ctx).getRequestQueue();
		JsonObjectAuthRequest req;
		JSONObject param;

		param = buildGroupRequestBody(appId, userId);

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

	/**
	 * Same flow as fetchPublicGroupCategoryPreviewAll, but limited to a single category via
	 * groupCategoryGuid in the body.
	 */
	protected void fetchPublicGroupCategoryPreview(final Context ctx, String appId, String userId, int groupCategoryGuid, final JsonCallback success, final ErrorCallback error)
	{
		RequestQueue q = VolleySingleton.getInstance(ctx).getRequestQueue();
		JsonObjectAuthRequest req;
		JSONObject param;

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
		RequestQueue q = VolleySingleton.getInstance(ctx).getRequestQueue();
		JsonObjectAuthRequest req;
		JSONObject param;

		param = buildGroupRequestBody(appId, userId);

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
		RequestQueue q = VolleySingleton.getInstance(ctx).getRequestQueue();
		JsonObjectAuthRequest req;
		JSONObject param;

		param = buildGroupRequestBody(appId, userId);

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
		JSONObject p;
		p = new JSONObject();

		// JSONObject.put throws only for keys or numbers it cannot store (such as NaN). When it
		// does, the trace is printed and a partly filled body is still returned and sent.
		try
		{
			p.put("id", GlobalData.getInstance().getMySelf().getId());
			p.put("appId", GlobalData.getInstance().getMySelf().getAppId());
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return p;
	}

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

	private JSONObject buildPagesBody(String appId, String lastUpdate, String lang, ArrayList<String> pages)
	{
		JSONObject p;
		p = new JSONObject();

		try
		{
			p.put("appId", appId);
			p.put("lastupdate", lastUpdate);
			p.put("lang", lang);
			// The list becomes a JSON array in its current order. A null list produces an empty
			// array in org.json instead of an error.
			p.put("pages", new JSONArray(pages));
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return p;
	}

	private JSONObject buildSearchBody(String appId, String userId, double lat, double lon,
									   int start, int rows, boolean calcDistance,
									   HashMap<String, ParamList> filterMap, String orderBy)
	{
		JSONObject p;
		JSONObject p1;
		p = new JSONObject();

		try
		{
			// The key here is lowercase "appid", unlike the "appId" used by most other bodies. The
			// server keys differ per endpoint, so match the existing spelling rather than
			// normalising it.
			p.put("appid", appId);
			p.put("userId", userId);

			// GPS is sent only when both coordinates are non-zero. A position with exactly 0
			// latitude or 0 longitude (on the equator or prime meridian) is dropped and the search
			// runs without a location, as if none were known.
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
			// Filters go through ParamList.toJsonArray with its flag set to true, as in
			// buildFiltersBody. Keep the two in step so search and filter-saving send the same
			// filter format.
			p.put("filters", ParamList.toJsonArray(filterMap, true));
			p.put("orderby", orderBy);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return p;
	}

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

	private JSONObject buildFriendRequestBody(String userRequesterId, String appId, String userTargetId)
	{
		JSONObject request;
		request = new JSONObject();

		try {
			request.put("userRequesterId", userRequesterId);
			// Lowercase "appid" again, matching the friend endpoints; buildFriendResponseBody uses
			// the same keys.
			request.put("appid", appId);
			request.put("userTargetId", userTargetId);
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return request;
	}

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
			// The platform is sent as its numeric code, so platform must not be null.
			p.put("deviceOS", platform.getCode());
			p.put("version", version);
			p.put("appVersion", appVersion);
			p.put("deviceType", deviceType);
			// "DeviceName" is capitalised unlike the other keys; the endpoint expects that exact
			// spelling.
			p.put("DeviceName", deviceName);
			p.put("osVersion", osVersion);
			p.put("utcOffset", utcOffset);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return p;
	}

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

	private JSONObject buildContactRequestBody(String userRequesterId, String userTargetId, String appId)
	{
		JSONObject p;
		p = new JSONObject();
		try
		{
			p.put("userRequesterId", userRequesterId);
			// "UserTargetId" starts with a capital letter here, while the friend and
			// requester/target bodies use "userTargetId".
			p.put("UserTargetId", userTargetId);
			p.put("appId", appId);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return p;
	}

	private JSONObject buildChatMessageBody(String appId, ChatMessage message)
	{
		JSONObject m;
		m = new JSONObject();

		try {
			m.put("appId", appId);
			m.put("fromUserId", message.getFromUserId());
			// The message time is serialised through AppUtils.formatCalendar, so the server gets
			// that method's string format, not epoch millis.
			m.put("time", AppUtils.formatCalendar(message.getTime()));
			m.put("toUserId", message.getToUserId());
			m.put("type", message.getType().getCode());
			m.put("messageId", message.getMessageId());

			// The structured parts are sent as JSON text, not nested objects: additionalData and
			// value hold toJson().toString() strings. The server receives a string field that it
			// must parse again.
			if(message.getAdditionalData() != null)
				m.put("additionalData", message.getAdditionalData().toJson().toString());

			// Structured value data takes priority; the plain value is sent only when there is no
			// value data, so the two never appear together.
			if(message.getValueData() != null)
				m.put("value", message.getValueData().toJson().toString());
			else
				m.put("value", message.getValue());

			// chatId is attached only for group chats. Direct messages are addressed by
			// fromUserId/toUserId alone.
			if(message.getChatType() == ChatBoardItem.ChatType.GROUP)
				m.put("chatId", message.getChatId());
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return m;
	}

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

    private JSONObject buildLastUpdateBody(String appId, String userId, String lastUpdate)
    {
        JSONObject b;
        b = new JSONObject();

        try {
            b.put("userId", userId);
            b.put("appId", appId);
            b.put("lastUpdate", lastUpdate);
            // The flag is always false here, so sync requests built by this method never ask for
            // per-chat user arrays.
            b.put("isWithUsersArrays", false);
        } catch(JSONException ex) {
            ex.printStackTrace();
        }

        return b;
    }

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

	private JSONObject buildChatIdBody(String appId, String userId, String chatId)
	{
		JSONObject b;
		b = new JSONObject();

		try {
			b.put("userId", userId);
			b.put("appId", appId);
			// Unlike the other chat bodies, the chat is sent under "id" instead of "chatId".
			b.put("id", chatId);
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return b;
	}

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

	private JSONObject buildLocationBody(String appId, String userId, GPS location, boolean goOffline)
	{
		JSONObject o;
		JSONObject g;
		o = new JSONObject();

		try {
			// This body uses capitalised keys ("AppId", "GPS", "Latitude", "Longitude") and sends
			// the user under "id". The endpoint expects these exact names.
			o.put("AppId", appId);
			o.put("id", userId);
			o.put("goOffline", goOffline);

			g = new JSONObject();
			// The location must not be null; a null GPS throws NullPointerException here, which
			// the JSONException catch does not handle.
			g.put("Latitude", location.getLatitude());
			g.put("Longitude", location.getLongitude());

			o.put("GPS", g);
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return o;
	}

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

			// monthPeriod is sent as given with no range check. The store subscription id goes
			// under "googleSubscriptionId".
			subscriptionContent.put("monthPeriod", monthPeriod);
            subscriptionContent.put("googleSubscriptionId", subscriptionID);
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return subscriptionContent;
	}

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

			// The message type goes over the wire as its numeric code, matching the "type" field
			// in buildChatMessageBody.
			p.put("type", messageType.getCode());
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return p;
	}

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

	// region CALLBACKS
	protected interface ActionCallback
	{
		void onStart();

		void onProgress(int percent);

		void onFinish();
	}

	protected interface ArrayCallback
	{
		void onArray(JSONArray result);
	}
	// endregion
}
