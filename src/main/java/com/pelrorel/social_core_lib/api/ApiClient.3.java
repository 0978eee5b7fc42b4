package com.pelrorel.social_core_lib.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.chatutils.ChatBoard;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.chatutils.ChatManager;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.config.AppConfig;
import com.pelrorel.social_core_lib.database.AppDatabaseHelper;
import com.pelrorel.social_core_lib.entities.Competition;
import com.pelrorel.social_core_lib.entities.FileModel;
import com.pelrorel.social_core_lib.entities.ImageCropObject;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.DataManager;
import com.pelrorel.social_core_lib.utils.PersistentCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ApiClient provides methods to perform requests to the server. The callbacks
 * required are specified for every method.
 */
public class ApiClient extends SocialApi {

    public interface CompletionCallback2 {
        void onSuccess();
    }

    public interface CursorDoneCallback {
        void onComplete();
        void onError(int code);
    }

    public interface CursorCallback {
        void onError(int code);
    }

    public interface ChatSyncCallback {
        void onSuccess();
        void onError(int code);
    }

    public interface ArrayResultCallback {
        void onError(int code);
        void onSuccess(JSONArray response);
    }

    public interface ArrayCallback {
        void onError(int code);
        void onSuccess(JSONArray response);
    }

    public interface ConfigErrorCallback {
        void onError(int code);
    }

    public interface CompletionListener {
        void onSuccess();
        void onError(int code);
    }

    public interface BoardLoadCallback {
        void onError(int code);
    }

    public interface BoardLoadedCallback {
        void onComplete();
        void onError(int code);
    }

    public interface LinkDoneCallback {
        void onComplete();
        void onError(int code);
    }

    public interface LinkCallback {
        void onError(int code);
    }

    public interface BoardItemCallback {
        void onResult(ChatBoardItem chatBoardItem);
        void onError(int code);
    }

    public interface FileCallback {
        void onResult(FileModel result);
        void onError(int code);
    }

    public interface DeleteErrorCallback {
        void onError(int code);
    }

    public interface CodeListener3 {
        void onError(int code);
    }

    public interface CodeListener {
        void onError(int code);
    }

    public interface ErrorIntCallback {
        void onError(int code);
    }

    public interface ProcessCallback {
        void onComplete();
        void onError(int code);
    }

    public interface ActionCallback {
        void onComplete();
        void onError(int code);
    }

    public interface ResultListener {
        void onSuccess();
        void onError(int code);
    }

    public interface FlagDoneCallback {
        void onComplete();
        void onError(int code);
    }

    public interface FlagCallback {
        void onError(int code);
    }

    public interface OnlineCallback {
        void onResult(boolean result);
        void onError(int code);
    }

    public interface OnlineErrorCallback {
        void onError(int code);
    }

    public interface ClickCallback {
        void onComplete();
        void onError(int code);
    }

    public interface GateDoneCallback {
        void onComplete();
        void onError(int code);
    }

    public interface FailureCallback {
        void onError(int code);
    }

    public interface StringErrorCallback {
        void onResult(String result);
        void onError(int code);
    }

    public interface ImageValueCallback {
        void onResult(String result);
        void onError(int code);
    }

    public interface ImageErrorCallback {
        void onError(int code);
    }

    public interface ReplyDoneCallback {
        void onSuccess();
        void onError(int code);
    }

    public interface ErrorCodeListener {
        void onError(int code);
    }

    public interface CompetitionMapCallback {
        void onSuccess(HashMap<String, Competition> map);
        void onError(int code);
    }

    public interface CompetitionListCallback {
        void onSuccess(ArrayList<Competition> response);
        void onError(int code);
    }

    public interface UserReportErrorCallback {
        void onError(int code);
    }

    public interface UserReportCallback {
        void onSuccess();
        void onError(int code);
    }

    public interface UserActionErrorCallback {
        void onError(int code);
    }

    public interface UserActionCallback {
        void onSuccess();
        void onError(int code);
    }

    public interface SignUpErrorCallback {
        void onError(int code);
    }

    public interface SignUpCallback {
        void onSuccess();
        void onError(int code);
    }

    /**
     * Uploads an image and caches the returned link under the image id.
     */
    public void uploadImage(final Context context, final AppTypes.MediaType2 type,
                     AppTypes.ImageUsage imageUsage, final String imageId, String chatId, String userId, Bitmap bitmap,
                     final StringErrorCallback callback,
                     final ErrorIntCallback errorCallback) {
        // The server's "isSuccess" flag decides the path: a reported failure goes to callback with
        // the server's "errorCode", while parse and transport errors go to errorCallback instead.
        uploadMedia(type, imageUsage.getCode(), imageId, chatId, userId, bitmap, new JsonCallback() {

                    @Override
                    public void onJson(JSONObject response) {
                        try {
                            boolean isSuccess = response.getBoolean("isSuccess");
                            if (isSuccess) {
                                String link = getLink(response);
                                // The link is cached under imageId before callback runs, so a
                                // listener can already find it in PersistentCache.
                                PersistentCache.getInstance().put(context, link, imageId);

                                if (callback != null) {
                                    callback.onResult(link);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(response.getInt("errorCode"));
                                }
                            }
                        } catch (JSONException e3) {
                            // A missing "isSuccess", a missing "link" or a missing "errorCode" all
                            // end here, so a server failure without an error code reaches
                            // errorCallback as JSON_PARSE_ERROR, not callback.
                            e3.printStackTrace();
                            if (errorCallback != null) {
                                errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int code) {
                        if (errorCallback != null) {
                            errorCallback.onError(code);
                        }
                    }
                });
    }

    /**
     * requests editing an image, with the crop information provided
     */
    public void cropImage(final Context context, ImageCropObject ico, String imageName, String uuidString,
                             final ImageValueCallback callback,
                             final ImageErrorCallback errorCallback) {

        // The current user's id and the configured app key are read when the call is made, so a
        // user must already be set in DataManager.
        editImage(context, DataManager.getInstance().getCurrentUser().getId(),
                AppConfig.getInstance().getSettings().getAppKey(), ico, imageName, uuidString, new JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        if (callback != null) {
                            // "value" must be a string on success; if it is missing, the
                            // JSONException path reports JSON_PARSE_ERROR to errorCallback.
                            callback.onResult(response.getString("value"));
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e3) {
                    e3.printStackTrace();
                    if (errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (errorCallback != null) {
                    errorCallback.onError(code);
                }
            }
        });
    }

    /**
     * Unlike the upload and crop calls, this method has only one callback, so server errors, parse
     * errors and transport errors all reach callback.onError.
     */
    public void deleteImage(final Context context, String imageName, final FileCallback callback) {

        removeImage(context, DataManager.getInstance().getCurrentUser().getId(),
                AppConfig.getInstance().getSettings().getAppKey(), imageName, new JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        // A success with no "value", a JSON null "value" or a non-object "value"
                        // still counts as success and delivers a null FileModel, so callers must
                        // accept null.
                        FileModel fileModel = null;
                        // isNull is checked first because optJSONObject alone cannot tell an
                        // absent key from a JSON null.
                        if(!response.isNull("value")) {
                            JSONObject fileObject = response.optJSONObject("value");
                            if (fileObject != null) {
                                fileModel = new FileModel(fileObject);
                            }
                        }

                        if (callback != null) {
                            callback.onResult(fileModel);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e3) {
                    e3.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * The map is passed through as given. An empty map is still sent, and the outcome depends only
     * on the server's "isSuccess".
     */
    public void submitValues(final Context context, HashMap<String, Integer> params, final ProcessCallback callback) {

        submitMap(context, DataManager.getInstance().getCurrentUser().getId(),
                AppConfig.getInstance().getSettings().getAppKey(), params, new JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e3) {
                    e3.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * Logs in and stores the credentials on success.
     */
    public void logInWithEmail(final Context context, final String email, String password, final ReplyDoneCallback callback, final CodeListener3 errorCallback) {

        // The app key comes before the user id here, unlike deleteImage and submitValues, and the
        // password comes before the email. The argument order must match logIn's signature.
        logIn(context, AppConfig.getInstance().getSettings().getAppKey(),
                DataManager.getInstance().getCurrentUser().getId(), password, email, new JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        // The email is set on the in-memory user before the credentials are saved,
                        // so both agree by the time callback.onSuccess runs.
                        DataManager.getInstance().getCurrentUser().setEmail(email);
                        // Credentials are stored only after the server confirms the login, so a
                        // rejected attempt never overwrites saved login details.
                        AppUtils.getInstance().saveLoginDetails(context, true, email, password);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            // Server-reported failures go to callback, not errorCallback, so a
                            // caller that passes only errorCallback never hears about a rejected
                            // login.
                            callback.onError(response.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e3) {
                    e3.printStackTrace();
                    if (errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (errorCallback != null) {
                    errorCallback.onError(code);
                }
            }
        });
    }

    /**
     * Signs up and stores the credentials on success.
     */
    public void signUpWithEmail(final Context context, final String email, String password, final SignUpCallback callback, final SignUpErrorCallback errorCallback) {

        // This follows the same argument order and storage rules as logInWithEmail; only the
        // endpoint differs.
        signUp(context, AppConfig.getInstance().getSettings().getAppKey(),
                DataManager.getInstance().getCurrentUser().getId(), password, email, new JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        DataManager.getInstance().getCurrentUser().setEmail(email);
                        // Saving with the flag true leaves the new account stored as logged in
                        // right after sign-up.
                        AppUtils.getInstance().saveLoginDetails(context, true, email, password);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e3) {
                    e3.printStackTrace();
                    if (errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (errorCallback != null) {
                    errorCallback.onError(code);
                }
            }
        });
    }

    /**
     * a convenience method to change the password
     */
    public void updatePassword(final Context context, String oldPassword, String newPassword, final CompletionCallback2 callback, final CodeListener3 errorCallback) {

        // The old and new passwords go to the server unchanged; any check that they differ happens
        // outside this method.
        changePassword(context, AppConfig.getInstance().getSettings().getAppKey(),
                DataManager.getInstance().getCurrentUser().getId(), oldPassword, newPassword, new JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        // The in-memory password is updated before the persisted login details,
                        // and the stored email is reused, so the email saved earlier at login or
                        // sign-up is kept.
                        DataManager.getInstance().getCurrentUser().setPassword(newPassword);
                        AppUtils.getInstance().saveLoginDetails(context, true,
                                DataManager.getInstance().getCurrentUser().getEmail(), newPassword);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                } catch (JSONException e3) {
                    e3.printStackTrace();
                    if (errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (errorCallback != null) {
                    errorCallback.onError(code);
                }
            }
        });
    }

    /**
     * The value string is forwarded as is. It goes after the user id and before the app key, which
     * is the order sendUserAction expects.
     */
    public void performUserAction(final Context context, String value, final UserActionCallback callback,
                                  final UserActionErrorCallback errorCallback) {
        sendUserAction(context, DataManager.getInstance().getCurrentUser().getId(), value,
                AppConfig.getInstance().getSettings().getAppKey(), new JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e3) {
                    e3.printStackTrace();
                    if (errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (errorCallback != null) {
                    errorCallback.onError(code);
                }
            }
        });
    }

    /**
     * This has the same shape as performUserAction, with separate callbacks for server-reported
     * errors and for parse and transport errors.
     */
    public void performUserReport(final Context context, String value, final UserReportCallback callback,
                                  final UserReportErrorCallback errorCallback) {
        sendUserReport(context, DataManager.getInstance().getCurrentUser().getId(), value,
                AppConfig.getInstance().getSettings().getAppKey(), new JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e3) {
                    e3.printStackTrace();
                    if (errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (errorCallback != null) {
                    errorCallback.onError(code);
                }
            }
        });
    }

    /**
     * Sends a chat message; the result tells whether the recipient is online.
     */
    public void postChatMessage(final Context context, final ChatMessage chatMessage, final OnlineCallback callback,
           final OnlineErrorCallback errorCallback) {

        // Only the app key is passed; the sender and the chat come from chatMessage itself.
        sendChatMessage(context, AppConfig.getInstance().getSettings().getAppKey(), chatMessage, new JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        if (callback != null) {
                            // A success without a "value" object, or without "isUserOnline", is
                            // reported as offline (false) instead of as an error.
                            JSONObject value = response.optJSONObject("value");
                            boolean success = false;
                            if (value != null) {
                                success = value.optBoolean("isUserOnline", false);
                            }
                            callback.onResult(success);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                    if (errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                // Transport failures are logged only when debug logging is enabled for this
                // context, and the error is forwarded either way.
                if (AppUtils.getInstance().isDebugLogging(context)) {
                    Log.d(getClass().getName(), "SendChatMessage error");
                }
                if (errorCallback != null) {
                    errorCallback.onError(code);
                }
            }
        });
    }

    /**
     * a convenience method to perform chat message deletions
     */
    public void removeChatMessages(final Context context, String chatId, ArrayList<String> chatIdList, final LinkDoneCallback callback,
                                  final LinkCallback errorCallback) {
        // chatIdList holds the ids of the messages to delete within chatId. An empty list is still
        // sent to the server.
        deleteChatMessages(context, AppConfig.getInstance().getSettings().getAppKey(),
                DataManager.getInstance().getCurrentUser().getId(), chatId, chatIdList, new JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e3) {
                    e3.printStackTrace();
                    if (errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (errorCallback != null) {
                    errorCallback.onError(code);
                }
            }
        });
    }

    /**
     * The board is only requested here. Nothing from the response is parsed or stored, and
     * callback.onComplete only signals success.
     */
    public void loadBoard(final Context context, String code, final GateDoneCallback callback, final FailureCallback errorCallback) {
        fetchBoard(context, DataManager.getInstance().getCurrentUser().getId(),
                AppConfig.getInstance().getSettings().getAppKey(), code, new JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e3) {
                    e3.printStackTrace();
                    if (errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (errorCallback != null) {
                    errorCallback.onError(code);
                }
            }
        });
    }

    /**
     * Loads the chat board on a background thread. Without a stored date, every closed item is synced afterwards.
     */
    public void loadChatBoard(final Context context, final BoardLoadedCallback callback, final BoardLoadCallback errorCallback) {
        // The whole request is started from a new thread, so this method returns at once and the
        // callbacks never run on the caller's thread through this method.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (AppUtils.getInstance().isDebugLogging(context)) {
                    Log.d(this.getClass().getName(), "Called getChatBoard");
                }
                // The date is read before the request and captured as final, so the later null
                // check reflects the state when loading started, even if applyChatBoard stores a
                // new date.
                final String lcDate = AppUtils.getInstance().getLastChatBoardDate(context,
                        DataManager.shared().getCurrentUser().getId());
                getChatBoard(context, AppConfig.getInstance().getSettings().getAppKey(),
                        DataManager.getInstance().getCurrentUser().getId(), lcDate, new JsonCallback() {

                    @Override
                    public void onJson(JSONObject response) {
                        try {
                            boolean isSuccess = response.getBoolean("isSuccess");
                            if (isSuccess) {

                                // applyChatBoard runs before any sync or callback, so the chat
                                // board in DataManager is already updated when those read it.
                                applyChatBoard(context, response);

                                // With no stored date, for example on a first load for this user,
                                // the full board has just arrived. Each closed item is then synced
                                // individually. An incremental load skips this step.
                                if (lcDate == null) {
                                    // The syncs run on their own thread, so callback.onComplete
                                    // below does not wait for them and may run before any closed
                                    // chat is synced.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ChatBoard chatBoard = DataManager.shared().getChatBoard();

                                            if (chatBoard != null) {
                                                // Iterating a CopyOnWriteArrayList walks a snapshot,
                                                // so items added to or removed from the board during
                                                // the sync loop do not break the loop.
                                                CopyOnWriteArrayList<ChatBoardItem> chatBoardItems = chatBoard.getItems();

                                                if (chatBoardItems != null) {
                                                    for (ChatBoardItem item : chatBoardItems) {
                                                        if (item.isClosed()) {
                                                            // A null callback means sync results and errors are
                                                            // not reported to anyone.
                                                            syncChat(context, item.getId(),
                                                                    (ChatSyncCallback) null);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }).start();
                                }


                                if (callback != null) {
                                    callback.onComplete();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(response.getInt("errorCode"));
                                }
                            }
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                            if (errorCallback != null) {
                                errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int code) {
                        if (errorCallback != null) {
                            errorCallback.onError(code);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * a convenience method to accept a chat board invitation
     */
    public void joinChat(final Context c, final String chatId, String userId, final BoardItemCallback callback) {

        // userId may be a different user than the current one, for example when accepting on
        // another user's behalf. The id order here is user, then chat.
        joinActivity(c, AppConfig.getInstance().getSettings().getAppKey(), userId, chatId, new JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        // Local state changes only if the board already has this chat. The server
                        // result is still delivered when it does not.
                        ChatBoardItem userItem = DataManager.shared().getChatBoard().getItem(chatId);
                        if (userItem != null) {
                            // Only when the joining user is the current user does the item switch
                            // from invited to joined. For anyone else only the pending invitation
                            // below is cleared.
                            if (userId.equals(DataManager.shared().getCurrentUser().getId())) {
                                userItem.setInvited(false);
                                userItem.setJoined(true);
                            }

                            // The user's id leaves the invited list in both cases, so the item
                            // stops listing the user as invited once the join succeeds.
                            userItem.getInvitedUserIds().remove(userId);
                        }

                        JSONObject userObject = response.optJSONObject("value");
                        ChatBoardItem boardItem = null;
                        if (userObject != null) {
                            // The returned item is built from "value" but is only handed to the
                            // caller and is not merged into the stored board. A success without
                            // "value" yields null.
                            boardItem = new ChatBoardItem(userObject);
                        }
                        // The activity hook fires only when the context is a BaseActivity. It runs
                        // before callback.onResult.
                        if (c instanceof BaseActivity) {
                            ((BaseActivity) c).onChatJoined(chatId);
                        }
                        if (callback != null) {
                            callback.onResult(boardItem);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * a convenience method to leave a chat board item
     */
    public void leaveChat(final Context context, final String chatId, final ClickCallback callback) {
        cancelBoardItem(context, AppConfig.getInstance().getSettings().getAppKey(),
                DataManager.getInstance().getCurrentUser().getId(), chatId, new JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        // The item is looked up by chat id. If it is not on the board, nothing
                        // local changes and no onChatLeft is sent, but callback.onComplete still
                        // runs.
                        ChatBoardItem userItem = DataManager.shared().getChatBoard().getItem(chatId);
                        if (userItem != null) {
                            userItem.setJoined(false);
                            userItem.setInvited(false);
                            // An open chat stays on the board marked LEFT. A closed chat is
                            // removed entirely.
                            if (!userItem.isClosed()) {
                                userItem.setStatus(ChatBoardItem.Status.LEFT);
                            } else {
                                // A closed chat is removed in three places: first from the
                                // database, then from the in-memory board list, then from
                                // ChatManager. Skipping any one leaves a stale copy that could
                                // reappear.
                                userItem
                                        .deleteFromDatabase(AppDatabaseHelper.getInstance(context).getWritableDatabase());
                                DataManager.shared().getChatBoard().getItems().remove(userItem);
                                ChatManager.getInstance().removeChat(context, userItem.getId());
                            }
                            // onChatLeft is raised only after the local state is updated, so the
                            // activity already sees the final status or the removal.
                            if (context instanceof BaseActivity) {
                                ((BaseActivity) context).onChatLeft(chatId);
                            }
                        }
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {

            @Override
            public void onError(int code) {
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * key identifies the favorite to remove. It is forwarded without checks, and the result
     * depends only on the server's "isSuccess".
     */
    public void unfavorite(final Context context, String key, final ActionCallback callback) {
        removeFromFavorites(context, AppConfig.getInstance().getSettings().getAppKey(),
                DataManager.getInstance().getCurrentUser().getId(), key, new JsonCallback() {

            @Override
            public void onJson(JSONObject response) {
                try {
                    boolean isSuccess = response.getBoolean("isSuccess");
                    if (isSuccess) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {

            @Override
            public void onError(int code) {
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }
}
