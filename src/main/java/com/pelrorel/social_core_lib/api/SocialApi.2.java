package com.pelrorel.social_core_lib.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.util.Log;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelrorel.resources.R;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.FileModel;
import com.pelrorel.social_core_lib.entities.ImageCropObject;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppTypes.Platform;
import com.pelrorel.social_core_lib.utils.AppTypes.ServiceError;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.VolleySingleton;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// Request methods that send calls to the server and hand the parsed results back
// through callbacks.
public abstract class SocialApi {

	final long timestamp;

	protected interface StringCallback {
		abstract void onSuccess(String response);
	}

	protected interface JsonCallback {
		abstract void onSuccess(JSONObject response);
	}

	protected interface ArrayCallback {
		abstract void onSuccess(JSONArray response);
	}

	protected interface ActionCallback {
		abstract void onFinish();
		abstract void onStart();
		abstract void onProgress(int progress);
	}

	/**
	 * Receives a ServiceError code, such as NETWORK_ERROR or JSON_PARSE_ERROR, rather than an
	 * exception.
	 */
	protected interface ErrorCallback {
		abstract void onError(int error);
	}



	/**
	 * Every Volley error here, whatever its cause or HTTP status, is collapsed into NETWORK_ERROR,
	 * and the original error is only logged in debug builds.
	 */
	protected void likeFeedComment(final Context context, final String token, final String userId, final String id, final boolean liked,
			final JsonCallback callback, final ErrorCallback e) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final JSONObject jsonParams = buildCommentLikeBody(token, userId, id, liked);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig()
						.getValue("FEEDCOMMENTLIKE")), jsonParams, new Response.Listener() {

					@Override
					public void onResponse(Object response) {
						// Volley hands back an untyped Object; the cast relies on the request type
						// producing a JSONObject.
						this.deliver((JSONObject) response);
					}

					public void deliver(JSONObject response) {
						callback.onSuccess(response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Logging is gated on the debug preference, so release builds report only
						// the error code.
						if (AppPreferences.getInstance().isDebug(context))
							Log.d(getClass().getName(), error.toString());
						e.onError(ServiceError.NETWORK_ERROR.getCode());
					}
				});

		queue.add(request);

	}
	

	/**
	 * This posts only the app id body built from the token.
	 */
	protected void getActiveCompetitions(final Context context,final String token, final JsonCallback callback, final ErrorCallback e){
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final JSONObject jsonParams = buildAppIdBody(token);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig()
						.getValue("ACTIVECOMPETITIONS")), jsonParams, new Response.Listener() {

					@Override
					public void onResponse(Object response) {
						this.deliver((JSONObject) response);
					}

					public void deliver(JSONObject response) {
						if (AppPreferences.getInstance().isDebug(context))
						Log.d(getClass().getName(), "Successfully got active competitions");
						callback.onSuccess(response);
						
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
	 * This uses the same body as getActiveCompetitions but a different config key. The success log
	 * text is shared with that method.
	 */
	public void getAllCompetitions(final Context context,final String token, final JsonCallback callback, final ErrorCallback e){
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final JSONObject jsonParams = buildAppIdBody(token);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig()
						.getValue("ALLCOMPETITIONS")), jsonParams, new Response.Listener() {

					@Override
					public void onResponse(Object response) {
						this.deliver((JSONObject) response);
					}

					public void deliver(JSONObject response) {
						if (AppPreferences.getInstance().isDebug(context))
							Log.d(getClass().getName(), "Successfully got active competitions");
						callback.onSuccess(response);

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
	 * The Calendar is captured before the request is queued, so the debug log can report the
	 * round-trip time in milliseconds.
	 */
	public void declineActivityRequest(final Context context,final String token,final String userId, final String id, final JsonCallback callback, final ErrorCallback e){
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final Calendar cal = Calendar.getInstance();
		final JSONObject jsonParams = buildAppActivityUserBody(token,userId,id);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getValue("ACTIVITYREMOVEREQUESTED")), 
				jsonParams, new Response.Listener() {

					@Override
					public void onResponse(Object response) {
						this.deliver((JSONObject) response);
					}

					public void deliver(JSONObject response) {
						if (AppPreferences.getInstance().isDebug(context))
							Log.d(getClass().getName(), "Requsted was declined response, time = "+(Calendar.getInstance().getTimeInMillis()-cal.getTimeInMillis()));
						callback.onSuccess(response);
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
	 * The friend request body is built with userId first and the token second, an argument order
	 * that differs from removeAmigo's builder.
	 */
	public void addAmigo(final Context context, final String token,
			final String userId, final String amigoId, final JsonCallback callback, final ErrorCallback e) {

		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final JSONObject jsonParams = buildFriendRequestBody(userId, token, amigoId);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(
						ConfigManager.getInstance().getConfig().getValue("ADDAMIGO")), jsonParams, new Response.Listener() {

							@Override
							public void onResponse(Object response) {
								this.deliver((JSONObject) response);
							}

							public void deliver(JSONObject response) {
								if (AppPreferences.getInstance().isDebug(context))
									Log.d(getClass().getName(), "Successfully added Amigo");
								callback.onSuccess(response);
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

	
	protected void removeAmigo(final Context context,final String token,final String userId,final String amigoId,
			final JsonCallback callback, final ErrorCallback e) {
		
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final JSONObject jsonParams = buildFriendResponseBody(token, userId, amigoId);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(
						ConfigManager.getInstance().getConfig().getValue("REMOVEAMIGO")), jsonParams, new Response.Listener() {

							@Override
							public void onResponse(Object response) {
								this.deliver((JSONObject) response);
							}

							public void deliver(JSONObject response) {
								if (AppPreferences.getInstance().isDebug(context))
									Log.d(getClass().getName(), "Successfully removed Amigo");
								callback.onSuccess(response);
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
	 * The like and unlike calls use different body builders (file model versus file model
	 * reference) and the config keys "LIKE" and "UYNLIKE".
	 */
	protected void likePost(final Context context,final String token,final String userId,final String ownerId,final String imageId,final JsonCallback callback, final ErrorCallback e) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final JSONObject jsonParams = buildFileModelBody(token, imageId, userId, ownerId);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getValue("LIKE")), jsonParams, new Response.Listener() {

					@Override
					public void onResponse(Object response) {
						this.deliver((JSONObject) response);
					}

					public void deliver(JSONObject response) {
						if (AppPreferences.getInstance().isDebug(context))
							Log.d(getClass().getName(), "Successfully Liked");
						callback.onSuccess(response);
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
	
	protected void unlikePost(final Context context,final String token,final String userId,final String ownerId,final String imageId,final JsonCallback callback, final ErrorCallback e) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final JSONObject jsonParams = buildFileModelRefBody(token, imageId, userId, ownerId);
		// The config key is spelled "UYNLIKE" and must match the configuration entry exactly.
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getValue("UYNLIKE")), jsonParams, new Response.Listener() {

					@Override
					public void onResponse(Object response) {
						this.deliver((JSONObject) response);
					}

					public void deliver(JSONObject response) {
						if (AppPreferences.getInstance().isDebug(context))
							Log.d(getClass().getName(), "Successfully unLiked");
						callback.onSuccess(response);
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

	protected void login(final Context context, final String token,
			final String fbId, final String email, final int age, final String gender,final String appUserId,final String fbToken,final String photoUrl,final float heightIn,
			final JsonCallback callback, final ErrorCallback e) {

		// Every Volley-based method follows the same pattern: it builds a JSON body, posts it to a
		// URL taken from the config key and prefixed with the base URL, and passes the response
		// object straight to the callback.
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();

		// A null email is replaced before the body is built, so buildRegisterBody always receives
		// a non-null string.
		final String safeId = email == null ? "" : email;

		// The app id comes from resources and the platform is always ANDROID for this client.
		JSONObject jsonParams = buildRegisterBody(safeId, token, fbId,context.getString(R.string.app_id), Platform.ANDROID,age,gender,appUserId,fbToken,photoUrl,heightIn);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST, AppUtils.prefixWithBaseUrl(
				ConfigManager.getInstance().getConfig().getValue("LOGIN")), jsonParams, new Response.Listener() {

					@Override
					public void onResponse(Object response) {
						this.deliver((JSONObject) response);
					}

					public void deliver(JSONObject response) {
						callback.onSuccess(response);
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
	 * The sign-up body is the profile's own sign-up JSON with version and deviceId added on top.
	 */
	protected void signUp(final Context context,  final MySelf _me, final int version,final String deviceId,
			final JsonCallback callback, final ErrorCallback e) {

		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();

		JSONObject jsonParams = null;
		try {
			jsonParams = _me.toSignUpJson();
			jsonParams.put("version", version);
			jsonParams.put("deviceId", deviceId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(
						ConfigManager.getInstance().getConfig().getValue("SIGNUP")), jsonParams, new Response.Listener() {

							@Override
							public void onResponse(Object response) {
								this.deliver((JSONObject) response);
							}

							public void deliver(JSONObject response) {
								callback.onSuccess(response);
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
	 * isJoin only adds "isJoinTheApp": true; when it is false the key is left out rather than sent
	 * as false.
	 */
	protected void editProfile(final Context context,final MySelf _me,final boolean isJoin,  final JsonCallback callback, final ErrorCallback e) {

		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		JSONObject jsonParams = null;
		try {
			jsonParams = _me.toEditProfileJson();
			if(isJoin)
				jsonParams.put("isJoinTheApp", true);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getValue("EDITPROFILE")), 
				jsonParams, new Response.Listener() {

					@Override
					public void onResponse(Object response) {
						this.deliver((JSONObject) response);
					}

					public void deliver(JSONObject response) {
						callback.onSuccess(response);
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
	 * Unlike the Volley methods, this upload runs on a new thread of its own. Both callbacks fire
	 * on that background thread, not on the main thread, so callers must post back before touching
	 * views.
	 */
	protected void uploadImage(final Bitmap bitmap,
			final int imageType,final String chatId,final String userId, final ImageCropObject so, final FileModel competitionId,final JsonCallback callback, final ErrorCallback e) {
		
		
		Thread t = new Thread() {

			public void run() {
				String charset = "UTF-8";
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The JPEG is encoded at quality 70 on the worker thread, so the bitmap must not
				// be recycled until the thread has started and finished compressing.
				bitmap.compress(CompressFormat.JPEG, 70, bos);
				byte[] data = bos.toByteArray();
				HttpClient client = new DefaultHttpClient();
				String url = AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getValue("UPLOAD"));
				HttpPost post = new HttpPost(url);

				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				// The multipart boundary is a fixed string, and the same one is used in
				// uploadMedia. It only has to be absent from every part's content.
				builder.setBoundary("MPFD-kd94ks84ls03k85jdye7sjf73k01kd85uf73d0d2");
				builder.addTextBody("imageType", String.valueOf(imageType));
				builder.addTextBody("mediaType", String.valueOf(AppTypes.MediaType2.Image.getCode()));
				builder.addTextBody("user", buildUserIdentity().toString());
				
				// The chat fields go together: "messageid" is filled from the userId argument, and
				// only when chatId is non-null.
				if(chatId != null){
					builder.addTextBody("chatid", chatId);
					builder.addTextBody("messageid", userId);
				}
				
				if(so != null)
					builder.addTextBody("ipp", so.toJson().toString());
				
				if(competitionId != null){
					// Only this part declares a UTF-8 text content type; the other text bodies use
					// the builder's default.
					builder.addTextBody("extra", competitionId.toJson().toString(), ContentType.create("text/plain", "utf-8"));
				}
					
				builder.addBinaryBody("myfile", data,
						ContentType.create("image/jpeg"), "upload.jpg");

				HttpEntity entity = builder.build();
				post.setEntity(entity);
				// The upload authenticates through the token held by ConfigManager, not through a
				// token argument as the Volley calls do.
				post.setHeader("Authorization", ConfigManager.getInstance().getToken());
				try {
					HttpResponse response = client.execute(post);
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(response.getEntity()
									.getContent(), charset));
					String sResponse;
					StringBuilder s = new StringBuilder();
					JSONObject finalResult = null;
					// Lines are joined with "\n" only to rebuild a single string for the JSON
					// tokener. The log line here runs even when debug is off.
					while ((sResponse = reader.readLine()) != null) {
						s = s.append(sResponse + "\n");
						Log.d(getClass().getName(), sResponse);
					}
					JSONTokener tokener = new JSONTokener(s.toString());

					finalResult = new JSONObject(tokener);
					callback.onSuccess(finalResult);
										
				} catch (ClientProtocolException error) {
					e.onError(ServiceError.NETWORK_ERROR.getCode());
					error.printStackTrace();
				} catch (IOException error) {
					e.onError(ServiceError.NETWORK_ERROR.getCode());
					error.printStackTrace();

				} catch (JSONException error) {
					e.onError(ServiceError.JSON_PARSE_ERROR.getCode());
					error.printStackTrace();
				}
			}

		};
		t.start();
	}


	/**
	 * This runs on its own thread like uploadImage, with callbacks delivered off the main thread.
	 * The file is sent whole in one part, and a thumbnail is added as a second part only for
	 * video.
	 */
	protected void uploadMedia(final AppTypes.MediaType2 mediaType,final int imageType,final String filePath,final String chatId,final String msgId, final Bitmap thumbnail,final JsonCallback callback, final ErrorCallback e) {
		
		
		Thread t = new Thread() {

			public void run() {
				File file = new File(filePath);

				// The buffer is sized from file.length() cast to int, so the file is read into
				// memory in a single array.
				byte[] bytes = new byte[(int) file.length()];
				try {
					FileInputStream fis = new FileInputStream(file);
					fis.read(bytes);
					fis.close();
				} catch (Exception error) {
					error.printStackTrace();
				}
				
				
				HttpClient client = new DefaultHttpClient();
				String url = AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getValue("UPLOAD"));
				HttpPost post = new HttpPost(url);

				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.setBoundary("MPFD-kd94ks84ls03k85jdye7sjf73k01kd85uf73d0d2");
				builder.addTextBody("imageType", String.valueOf(imageType));
				builder.addTextBody("mediaType", String.valueOf(mediaType.getCode()));
				builder.addTextBody("user", buildUserIdentity().toString());
				
				if(chatId != null){
					builder.addTextBody("chatid", chatId);
					builder.addTextBody("messageid", msgId);
				}
				
				// The main part is always labelled audio/mp4 and named upload.mp4, whatever
				// mediaType is passed.
				builder.addBinaryBody("myfile", bytes,
						ContentType.create("audio/mp4"), "upload.mp4");
				
				// "myfile2" is sent only when the type is Video and a thumbnail exists. It is
				// compressed the same way as in uploadImage.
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
					JSONTokener tokener = new JSONTokener(s.toString());

					finalResult = new JSONObject(tokener);
					callback.onSuccess(finalResult);
										
				} catch (ClientProtocolException error) {
					e.onError(ServiceError.NETWORK_ERROR.getCode());
					error.printStackTrace();
				} catch (IOException error) {
					e.onError(ServiceError.NETWORK_ERROR.getCode());
					error.printStackTrace();

				} catch (JSONException error) {
					e.onError(ServiceError.JSON_PARSE_ERROR.getCode());
					error.printStackTrace();
				}
			}

		};
		t.start();
	}


	protected void editImage(final Context context, final String token, final String userId, final ImageCropObject so, final String fileId, final String competition,
			final JsonCallback callback, final ErrorCallback e) {

		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final JSONObject jsonParams = buildImageCropBody(token,userId,so, fileId, competition);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getValue("EDITIMAGE")), jsonParams, new Response.Listener() {

					@Override
					public void onResponse(Object response) {
						this.deliver((JSONObject) response);
					}

					public void deliver(JSONObject response) {
						callback.onSuccess(response);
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
	 * The map is passed to buildOrdersBody to send the new picture order for the user.
	 */
	protected void switchPicOrder(final Context context,final String token,final String userId, final HashMap<String, Integer> map,
			final JsonCallback callback, final ErrorCallback e) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final JSONObject jsonParams = buildOrdersBody(token,userId,map);
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getValue("SWITCHPICORDER")), 
				jsonParams, new Response.Listener() {

					@Override
					public void onResponse(Object response) {
						this.deliver((JSONObject) response);
					}

					public void deliver(JSONObject response) {
						callback.onSuccess(response);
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


	protected void removeImage(final Context context,final String token,final String userId,final String fileId, final JsonCallback callback, final ErrorCallback e) {

		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final JSONObject jsonParams = buildImageBody(token,userId,fileId); 
		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getValue("REMOVEIMAGE")), jsonParams, new Response.Listener() {

					@Override
					public void onResponse(Object response) {
						this.deliver((JSONObject) response);
					}

					public void deliver(JSONObject response) {
						callback.onSuccess(response);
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
	 * This call identifies the user by appId and fbToken instead of a session token.
	 */
	protected void changeEmail(final Context context,final String appId, final String fbToken, final String email,final String appIdentifier,final JsonCallback callback, final ErrorCallback e) {
		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		final JSONObject jsonParams = buildEmailChangeBody(appId,fbToken,email,appIdentifier);

		JsonObjectAuthRequest request = new JsonObjectAuthRequest(Method.POST,
				AppUtils.prefixWithBaseUrl(ConfigManager.getInstance().getConfig().getValue("CHANGEEMAIL")), jsonParams, new Response.Listener() {

					@Override
					public void onResponse(Object response) {
						this.deliver((JSONObject) response);
					}

					public void deliver(JSONObject response) {
						callback.onSuccess(response);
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

}
