package com.pelrorel.social_core_lib.api;


import com.pelrorel.resources.R;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.Competition;
import com.pelrorel.social_core_lib.entities.FileModel;
import com.pelrorel.social_core_lib.entities.ImageCropObject;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.feed.Comment;
import com.pelrorel.social_core_lib.fragments.ChatBoardFragment;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps SocialApi requests for the current app and user. Each response's "isSuccess" flag is
 * turned into callback calls, a false flag forwards the server's "errorCode", and a malformed
 * response is reported as JSON_PARSE_ERROR.
 */
public class ApiClient extends SocialApi {

    public interface OpenCallback {
        public void onComplete();

        public void onError(int code);
    }

    public interface CloseCallback {
        public void onComplete();

        public void onError(int code);
    }

    public interface DismissCallback {
        public void onComplete();

        public void onError(int code);
    }

    public interface ErrorCallbackX {
        public void onError(int code);
    }

    public interface ErrorCallback {
        public void onError(int code);
    }

    public interface ActionCallback2 {
        public void onSuccess();

        public void onError(int code);
    }

    public interface ErrorCodeListener {
        public void onError(int code);
    }

    public interface ResultListener {
        public void onSuccess();

        public void onError(int code);
    }

    public interface CodeListener {
        public void onError(int code);
    }

    public interface ActionListener3 {
        public void onSuccess();

        public void onError(int code);
    }

    public interface CodeCallback2 {
        public void onError(int code);
    }

    public interface CompletionListener {
        public void onSuccess();

        public void onError(int code);
    }

    public interface CursorCallback {
        public void onError(int code);
    }

    public interface CursorDoneCallback {
        public void onComplete();

        public void onError(int code);
    }

    public interface CodeListener2 {
        public void onError(int code);
    }

    public interface ActionListener2 {
        public void onSuccess();

        public void onError(int code);
    }

    public interface CodeCallback {
        public void onError(int code);
    }

    /**
     * onResult is used for full-image uploads and onComplete for every other image usage; one
     * upload calls only one of them.
     */
    public interface FileCallback2 {
        public void onError(int code);

        public void onResult(FileModel file);

        public void onComplete(String link);
    }

    public interface ActionResultListener {
        public void onSuccess();

        public void onError(int code);
    }

    public interface CompletionCallback2 {
        public void onSuccess();
    }

    public interface CodeListener3 {
        public void onError(int code);
    }

    public interface CompetitionCallback {
        public void onSuccess();

        public void onError(int code);
    }

    public interface ErrorCallbackAl {
        public void onError(int code);
    }

    public interface ProfileCallback {
        public void onResult(MySelf user);

        public void onError(int code);
    }

    public interface BundleCallback {
        public void onError(int code);
    }

    public interface BundleDoneCallback {
        public void onComplete();

        public void onError(int code);
    }

    public interface BoxCallback {
        public void onError(int code);
    }

    public interface BoxDoneCallback {
        public void onComplete();

        public void onError(int code);
    }

    public interface RequestCallbackFn {
        public void onComplete();

        public void onError(int code);
    }

    public interface RequestCallbackFj {
        public void onComplete();

        public void onError(int code);
    }

    public interface RequestCallbackFk {
        public void onComplete();

        public void onError(int code);
    }

    public interface RequestCallbackFi {
        public void onComplete();

        public void onError(int code);
    }

    public interface CompetitionMapCallback {
        public void onSuccess(HashMap<String, Competition> competitions);

        public void onError(int code);
    }

    public interface CompetitionListCallback {
        public void onSuccess(ArrayList<Competition> competitions);

        public void onError(int code);
    }

    public interface CommentListCallback {
        public void onResult(ArrayList<Comment> comments, HashMap<String, WPRFetisher> users);

        public void onError(int code);
    }

    public interface CommentDoneCallback {
        public void onComplete();

        public void onError(int code);
    }

    public interface CommentDoneAltCallback {
        public void onComplete();

        public void onError(int code);
    }

    public interface ArrayCallback {
        public void onSuccess(JSONArray value);

        public void onError(int code);
    }

    public interface ArrayResultCallback {
        public void onSuccess(JSONArray value);

        public void onError(int code);
    }

    /**
     * Sends deleteFeedComment for the current app and user against the target id, and reports only
     * completion or an error code.
     */
    public void verifyAccount(Context aContext, String aTargetWPRId, final CommentDoneAltCallback aCallback) {
        // GlobalData must already hold the logged-in user, since its user id is read before the
        // request.
        deleteFeedComment(aContext, ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getGlobal().getMySelf().getUserId(), aTargetWPRId, new SocialApi.JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                if (aCallback != null)
                                    aCallback.onComplete();
                            } else {
                                if (aCallback != null) {
                                    aCallback.onError(json.getInt("errorCode"));
                                }
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            if (aCallback != null)
                                aCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new SocialApi.ErrorCallback() {
                    @Override
                    public void onError(int code) {
                        if (aCallback != null)
                            aCallback.onError(code);
                    }
                });
    }

    /**
     * Sends getDiffChats for the given post with the all-comments flag; the response body is not
     * read beyond isSuccess.
     */
    public void verifyAccountWithRetry(Context aContext, String aPostId, boolean aAllComments, final CommentDoneCallback aCallback) {
        getDiffChats(aContext, ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getGlobal().getMySelf().getUserId(), aPostId, aAllComments, new SocialApi.JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                if (aCallback != null)
                                    aCallback.onComplete();
                            } else {
                                if (aCallback != null)
                                    aCallback.onError(json.getInt("errorCode"));
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            if (aCallback != null)
                                aCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new SocialApi.ErrorCallback() {

                    @Override
                    public void onError(int code) {
                        if (aCallback != null)
                            aCallback.onError(code);
                    }
                });
    }

    /**
     * Fetches one page of comments, with aLimit items starting at aOffSet, along with the users
     * those comments refer to.
     */
    public void loadComments(Context aContext, String aPost, String aMatchId, int aLimit, int aOffSet, final CommentListCallback aCallback) {
        getFeedComments(aContext, ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getGlobal().getMySelf().getUserId(),
                aPost, aMatchId, aLimit, aOffSet,
                new SocialApi.JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                ArrayList<Comment> comments = new ArrayList<Comment>();
                                HashMap<String, WPRFetisher> users = new HashMap<String, WPRFetisher>();
                                // A missing "value", "comments" or "users" entry yields empty
                                // collections, and onResult is still called.
                                JSONObject value = json.optJSONObject("value");
                                if (value != null) {
                                    JSONArray commentArray = value.optJSONArray("comments");
                                    if (commentArray != null) {
                                        for (int i = 0; i < commentArray.length(); i++) {
                                            comments.add(new Comment(commentArray.getJSONObject(i)));
                                        }
                                    }
                                    JSONArray userArray = value.optJSONArray("users");
                                    if (userArray != null) {
                                        for (int i = 0; i < userArray.length(); i++) {
                                            WPRFetisher user = new WPRFetisher(userArray.getJSONObject(i));
                                            // Users are keyed by user id, so a duplicate id keeps
                                            // the last entry in the array.
                                            users.put(user.getUserId(), user);
                                        }
                                    }
                                }
                                if (aCallback != null)
                                    aCallback.onResult(comments, users);
                            } else {
                                if (aCallback != null)
                                    aCallback.onError(json.getInt("errorCode"));
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            if (aCallback != null)
                                aCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new SocialApi.ErrorCallback() {
                    @Override
                    public void onError(int code) {
                        if (aCallback != null)
                            aCallback.onError(code);
                    }
                });
    }

    /**
     * Builds competitions in server order from fetchConfigObject. A missing "value" array throws
     * and is reported as a parse error.
     */
    public void loadCompetitions(Context aContext, final CompetitionListCallback aCallback) {
        super.fetchConfigObject(aContext, ConfigManager.getInstance().getConfig().getAppId(), new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if (json.getBoolean("isSuccess")) {
                        JSONArray compArray = json.getJSONArray("value");
                        ArrayList<Competition> competitions = new ArrayList<Competition>();
                        if (compArray != null) {
                            for (int i = 0; i < compArray.length(); i++) {
                                competitions.add(new Competition(compArray.getJSONObject(i)));
                            }
                        }
                        if (aCallback != null)
                            aCallback.onSuccess(competitions);
                    } else {
                        if (aCallback != null)
                            aCallback.onError(json.getInt("errorCode"));
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    if (aCallback != null)
                        aCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }
            }
        }, new SocialApi.ErrorCallback() {
            @Override
            public void onError(int code) {
            }
        });
    }

    /**
     * Builds competitions keyed by id and stores them in GlobalData.
     */
    public void loadCompetitionMap(Context aContext, final CompetitionMapCallback aCallback) {
        super.getAllCompetitions(aContext, ConfigManager.getInstance().getConfig().getAppId(), new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if (json.getBoolean("isSuccess")) {
                        JSONArray compArray = json.getJSONArray("value");
                        HashMap<String, Competition> competitions = new HashMap<String, Competition>();
                        if (compArray != null) {
                            for (int i = 0; i < compArray.length(); i++) {
                                Competition tmp = new Competition(compArray.getJSONObject(i));
                                // A duplicate competition id keeps the last one in the array.
                                competitions.put(tmp.getId(), tmp);
                            }
                        }
                        // The map is stored globally before the callback, so code run from
                        // onSuccess already sees it in GlobalData.
                        GlobalData.getInstance().setCompetitions(competitions);
                        if (aCallback != null)
                            aCallback.onSuccess(competitions);
                    } else {
                        if (aCallback != null)
                            aCallback.onError(json.getInt("errorCode"));
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    if (aCallback != null)
                        aCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }
            }
        }, new SocialApi.ErrorCallback() {
            @Override
            public void onError(int code) {
            }
        });
    }


    /**
     * Sends declineActivityRequest for the given type and user. Only a true "isSuccess" calls
     * onComplete; a false one calls neither method.
     */
    public void submitRequest(Context context, String aType, String aUserId, final CloseCallback callback) {
        super.declineActivityRequest(context, ConfigManager.getInstance().getConfig().getAppId(), aType, aUserId, new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject json) {
                try {
                    if (json.getBoolean("isSuccess")) {
                        // callback must be non-null here, since this path does not check it.
                        callback.onComplete();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }

            }
        }, new SocialApi.ErrorCallback() {
            @Override
            public void onError(int error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Sends addAmigo with the app id before the current user id. A false "isSuccess" calls neither
     * method.
     */
    public void requestAction(Context aContext, String aAction, final RequestCallbackFi callback) {
        super.addAmigo(aContext, ConfigManager.getInstance().getConfig().getAppId(),
                GlobalData.getInstance().getMySelf().getUserId(), aAction, new SocialApi.JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                if (callback != null)
                                    callback.onComplete();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null)
                                callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new SocialApi.ErrorCallback() {
                    @Override
                    public void onError(int aErrCode) {
                        if (callback != null)
                            callback.onError(aErrCode);
                    }
                });
    }

    public void requestAction2(Context aContext, String aAction, final RequestCallbackFk callback) {
        // removeAmigo takes the user id before the app id, the reverse of addAmigo.
        super.removeAmigo(aContext, GlobalData.getGlobal().getMySelf().getUserId(), ConfigManager.getInstance().getConfig().getAppId(), aAction, new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject json) {
                try {
                    if (json.getBoolean("isSuccess")) {
                        if (callback != null)
                            callback.onComplete();
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    if (callback != null)
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }
            }
        }, new SocialApi.ErrorCallback() {
            @Override
            public void onError(int code) {
                if (callback != null)
                    callback.onError(code);
            }
        });
    }

    public void requestActionWithTwoIds(Context aContext, String aFeedId, String aUserId, final RequestCallbackFj callback) {
        // likePost takes the current user id first, then the app id, feed id and target user.
        // callback must be non-null for the success and parse-error paths.
        super.likePost(aContext, GlobalData.getInstance().getMySelf().getUserId(), ConfigManager.getInstance().getConfig().getAppId(), aFeedId, aUserId, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if (json.getBoolean("isSuccess")) {
                        callback.onComplete();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }

            }
        }, new SocialApi.ErrorCallback() {
            @Override
            public void onError(int error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    public void requestActionWithTwoIdsAlt(Context aContext, String aFeedId, String aUserId, final RequestCallbackFn callback) {
        // unlikePost takes the same argument order as likePost, and callback has the same non-null
        // requirement.
        super.unlikePost(aContext, GlobalData.getInstance().getMySelf().getUserId(), ConfigManager.getInstance().getConfig().getAppId(), aFeedId, aUserId, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if (json.getBoolean("isSuccess")) {
                        callback.onComplete();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }

            }
        }, new SocialApi.ErrorCallback() {
            @Override
            public void onError(int error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }


    /**
     * Logs in and, for an active profile, restores local session state before completion is
     * reported. Server-reported failures go to doneCallback, while parse and transport failures go
     * to errCallback.
     */
    public void loginWithPackageInfo(final Context aContext, final String email, final String password, String aToken, final BoxDoneCallback doneCallback, final BoxCallback errCallback) {
        PackageManager manager = aContext.getPackageManager();
        PackageInfo info = null;
        try {
            // Flags of 0 request only the basic package fields; versionName is all that is read
            // from the result.
            info = manager.getPackageInfo(aContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The app version string resource must hold a plain integer, because Integer.valueOf
        // throws NumberFormatException otherwise, before any request is sent.
        login(aContext, email, password, aToken, Integer.valueOf(aContext.getString(R.string.app_version)), info.versionName, android.os.Build.MODEL, android.os.Build.MANUFACTURER, String.valueOf(android.os.Build.VERSION.SDK_INT), AppUtils.getDeviceId(),
                new SocialApi.JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                // The user must be applied first, because the steps below read the
                                // profile status and user id from GlobalData.
                                applyCurrentUser(json);
                                GlobalData.getGlobal().getMySelf().setEmail(email);
                                GlobalData.getGlobal().getMySelf().setPassword(password);
                                // These three calls run on their own thread and are not awaited,
                                // so doneCallback can fire before notifications, the session or
                                // the status flags have finished.
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        fetchNewNotifications(aContext, null);
                                        openSession(aContext, null);
                                        syncStatusFlags(aContext);
                                    }
                                }).start();
                                // A successful response alone is not enough: a profile that is not
                                // ACTIVE ends in LOGIN_AUTHENTICATION_ERROR, even though the user
                                // was already applied and the email and password were stored.
                                if (GlobalData.getGlobal().getMySelf().getProfileStatus() == WPRFetisher.ProfileStatus.ACTIVE) {
                                    AppPreferences.getInstance().saveUserId(aContext, GlobalData.getInstance().getMySelf().getUserId());
                                    GlobalData.getInstance().setUserSettings(AppPreferences.getInstance().loadUserSettings(aContext));
                                    LorrinoAnalytics.getInstance().initialize(aContext);
                                    // Report the last stored purchase, if any, before finishing login.
                                    String subscriptionDataLatest = AppPreferences.getInstance().getLatestSubscriptionData(aContext);
                                    String inAppPurchaseDataLatest = AppPreferences.getInstance().getLatestInAppPurchaseData(aContext);
                                    // A stored subscription takes precedence; the in-app purchase
                                    // record is only reported when no subscription record exists.
                                    if (subscriptionDataLatest != null) {
                                        // The stored record must split on ";" into at least six
                                        // fields, with an integer first and a number fifth. For
                                        // example, "3;a;b;c;9.99;d" gives 3 and 9.99. Fewer fields
                                        // throw ArrayIndexOutOfBoundsException and bad numbers
                                        // throw NumberFormatException, and neither is caught here.
                                        String parts[] = subscriptionDataLatest.split(";");
                                        reportSubscriptionPurchase(aContext, Integer.valueOf(parts[0]), parts[1], parts[2], parts[3],
                                                Double.valueOf(parts[4]), parts[5], true, new CursorDoneCallback() {
                                                    // Every outcome of the purchase report, including
                                                    // its errors, ends in doneCallback.onComplete, so a
                                                    // failed report never fails the login.
                                                    @Override
                                                    public void onComplete() {
                                                        if (doneCallback != null)
                                                            doneCallback.onComplete();
                                                    }

                                                    @Override
                                                    public void onError(int code) {
                                                        if (doneCallback != null)
                                                            doneCallback.onComplete();
                                                    }
                                                }, new CursorCallback() {
                                                    @Override
                                                    public void onError(int code) {
                                                        if (doneCallback != null)
                                                            doneCallback.onComplete();
                                                    }
                                                });
                                    } else {
                                        if (inAppPurchaseDataLatest != null) {
                                            // Uses the same six-field ";" layout as the
                                            // subscription record above.
                                            String parts[] = inAppPurchaseDataLatest.split(";");
                                            reportInAppPurchase(aContext, Integer.valueOf(parts[0]), parts[1], parts[2], parts[3],
                                                    Double.valueOf(parts[4]), parts[5], true, new CompletionListener() {

                                                        // As with the subscription report, both failure
                                                        // paths still complete the login.
                                                        @Override
                                                        public void onError(int code) {
                                                            if (doneCallback != null)
                                                                doneCallback.onComplete();
                                                        }

                                                        @Override
                                                        public void onSuccess() {
                                                            if (doneCallback != null)
                                                                doneCallback.onComplete();
                                                        }
                                                    }, new CodeCallback2() {

                                                        @Override
                                                        public void onError(int aErrCode) {
                                                            if (doneCallback != null) {
                                                                doneCallback.onComplete();
                                                            }
                                                        }
                                                    });
                                        } else {
                                            // With no stored purchase, login completes at once.
                                            if (doneCallback != null)
                                                doneCallback.onComplete();
                                        }
                                    }
                                } else {
                                    if (doneCallback != null) {
                                        doneCallback.onError(AppTypes.ServiceError.LOGIN_AUTHENTICATION_ERROR.getCode());
                                    }
                                }
                            } else {
                                // A server failure is passed on with its own error code to
                                // doneCallback.
                                int errCode = json.getInt("errorCode");
                                // Blocked users are still applied, so callers handling BLOCKEDUSER
                                // or EMAILBLOCKED can read that user's data from GlobalData.
                                if (errCode == AppTypes.ErrorCode.BLOCKEDUSER.getCode() || errCode == AppTypes.ErrorCode.EMAILBLOCKED.getCode()) {
                                    applyCurrentUser(json);
                                }
                                if (doneCallback != null) {
                                    doneCallback.onError(errCode);
                                }
                            }
                            // This runs after both the success and server-failure paths. It is
                            // skipped on a parse error or a transport error.
                            ChatBoardFragment.currentTab = 1;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Parse errors go to errCallback, unlike server errors, which go to
                            // doneCallback.
                            if (errCallback != null) {
                                errCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                            }
                        }
                    }
                }, new SocialApi.ErrorCallback() {
                    @Override
                    public void onError(int aErrCode) {
                        if (errCallback != null) {
                            errCallback.onError(aErrCode);
                        }
                    }
                });
    }


    /**
     * Sends the given profile through signUp with the app version and stored device token. On
     * success the response is merged into self before callback fires.
     */
    public void updateProfile(Context aContext, final MySelf self, final BundleDoneCallback callback, final BundleCallback errCallback) {
        // The app version resource must parse as an integer, as in login.
        signUp(aContext, self, Integer.valueOf(aContext.getString(R.string.app_version)), AppPreferences.getInstance().getDeviceToken(aContext),
                new SocialApi.JsonCallback() {
                    @Override
                    public void onJson(JSONObject json) {
                        try {
                            if (json.getBoolean("isSuccess")) {
                                fillSelfProfile(json, self);
                                if (callback != null)
                                    callback.onComplete();
                            } else {
                                if (callback != null)
                                    callback.onError(json.getInt("errorCode"));
                            }
                        } catch (JSONException e) {
                            // Parse errors here go to callback, not errCallback; only transport
                            // errors reach errCallback.
                            if (callback != null)
                                callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                            e.printStackTrace();
                        }
                    }
                }, new SocialApi.ErrorCallback() {
                    @Override
                    public void onError(int aErrCode) {
                        if (errCallback != null) {
                            errCallback.onError(aErrCode);
                        }
                    }
                });
    }

    /**
     * Edits the profile and returns a freshly parsed MySelf, not the passed-in instance.
     */
    public void editProfile(Context aContext, MySelf aSelf, boolean aUpdate_Followers, final ProfileCallback callback, final ErrorCallbackAl errCallback) {
        // Logging depends on the stored debug preference, not on the build type.
        if (AppPreferences.getInstance().isDebugEnabled(aContext)) {
            Log.d(this.getClass().getName(), "Called edit profile");
        }
        editProfile(aContext, aSelf, aUpdate_Followers, new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    if (json.getBoolean("isSuccess")) {
                        // The "value" object is only parsed when a callback exists, so a missing
                        // "value" raises no parse error without one.
                        if (callback != null) {
                            MySelf user = new MySelf();
                            user.parseJson(json.getJSONObject("value"));
                            callback.onResult(user);
                        }
                    } else {
                        if (callback != null)
                            callback.onError(json.getInt("errorCode"));
                    }
                } catch (JSONException e) {
                    if (callback != null)
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    e.printStackTrace();
                }
            }
        }, new SocialApi.ErrorCallback() {
            @Override
            public void onError(int aErrCode) {
                if (errCallback != null) {
                    errCallback.onError(aErrCode);
                }
            }
        });
    }

    /**
     * Uploads a bitmap tagged with the usage code. FullImage fills the given FileModel from the
     * response, and any other usage returns only a link.
     */
    public void uploadImage(Bitmap bmp, final AppTypes.ImageUsage usage, final String fileName, final String userName, ImageCropObject cropObject, final FileModel file, final FileCallback2 callback, final CodeCallback errCallback) {
        uploadImage(bmp, usage.getCode(), fileName, userName, cropObject, file, new SocialApi.JsonCallback() {

            @Override
            public void onJson(JSONObject json) {
                try {
                    if (json.getBoolean("isSuccess")) {
                        if (usage == AppTypes.ImageUsage.FullImage) {
                            applyUploadedImage(json, file);
                            if (callback != null) callback.onResult(file);
                        } else {
                            if (callback != null) callback.onComplete(getLink(json));
                        }
                    } else {
                        // Server errors go to callback, while parse and transport errors go to
                        // errCallback.
                        if (callback != null) callback.onError(json.getInt("errorCode"));
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    if (errCallback != null)
                        errCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }
            }
        }, new SocialApi.ErrorCallback() {
            @Override
            public void onError(int aErrCode) {
                if (errCallback != null) {
                    errCallback.onError(aErrCode);
                }
            }
        });
    }

}
