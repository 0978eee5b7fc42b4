package com.pelrorel.social_core_lib.api;

import android.content.Context;
import android.util.Log;
import com.pelrorel.social_core_lib.chatutils.ChatBoard;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.chatutils.ChatCache;
import com.pelrorel.social_core_lib.chatutils.ChatConversation;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.database.AppDatabaseHelper;
import com.pelrorel.social_core_lib.entities.Competition;
import com.pelrorel.social_core_lib.enumerators.Error;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Wraps server requests and hands their results to the caller's callbacks.
public class ApiClient extends SocialApi {


    /**
     * Blocks the target user, then drops every chat board entry with that user from the local
     * database and the in-memory board.
     */
    public void deleteChatMessages(final Context ctx, String targetId, final ActionListener3 listener, final CodeListener errorListener) {
        // The app id and the current user's id are read at call time, so the current user must
        // already be set or this line throws before any request is made.
        blockUser(ctx, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getInstance().getMySelf().getUserId(), targetId,
                new SocialApi.ResponseCallback() {
                    @Override
                    public void onJson(JSONObject result) {
                        try {
                            // A missing "isSuccess" key throws JSONException, so the result goes
                            // to errorListener as JSON_PARSE_ERROR instead of to listener.
                            if (result.getBoolean("isSuccess")) {
                                ChatBoard board = GlobalData.getInstance().getChatBoard();
                                // Items without a profile or a profile user id are skipped and
                                // never match the target.
                                for (ChatBoardItem item : board.getItems())
                                    if (item.getUserProfile() != null && item.getUserProfile().getUserId() != null && item.getUserProfile().getUserId().equals(targetId)) {
                                        // The stored row is deleted before the item leaves the
                                        // in-memory list, so the database and the board agree once
                                        // the loop is done.
                                        board.findItem(item.getChatId()).delete(AppDatabaseHelper.getInstance(ctx).getWritableDatabase());
                                        board.getItems().remove(item);
                                    }
                                // The listener is told only after the local cleanup, so it sees a
                                // board with no entries for the target.
                                if (listener != null)
                                    listener.onSuccess();
                            } else {
                                // The error description is built and logged only in debug mode, so
                                // reading "errorCode" can only fail here when debug is on.
                                if (AppPreferences.getInstance().isDebug(ctx)) {
                                    Error error = new Error(result.getInt("errorCode"));
                                    Log.d(getClass().getName(), error.getDescription(ctx));
                                }
                                // A refusal from the server goes to listener with the "errorId"
                                // value, while transport and parse failures go to errorListener.
                                if (listener != null)
                                    listener.onError(result.getInt("errorId"));
                            }

                        } catch (JSONException e) {
                            // Parse failures are reported to errorListener with the library's
                            // JSON_PARSE_ERROR code, not with a server value.
                            e.printStackTrace();
                            if (errorListener != null)
                                errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new ErrorCallback() {
                    // Transport failures pass the code from SocialApi through to errorListener
                    // unchanged.
                    @Override
                    public void onError(int error) {
                        if (errorListener != null)
                            errorListener.onError(error);
                    }
                });
    }


    /**
     * Sends the account request for the given user id on behalf of the current user. A refusal
     * goes to listener and a transport or parse failure goes to errorListener.
     */
    public void requestAction(final Context ctx, String userId, final RequestCallback listener, final RequestErrorCallback errorListener) {
        deleteAccount(ctx, ConfigManager.getInstance().getConfig().getAppId(), GlobalData.getInstance().getMySelf().getUserId(), userId
                , new SocialApi.ResponseCallback() {
                    @Override
                    public void onJson(JSONObject result) {
                        try {
                            // If "isSuccess" is true, listener only learns that the call ended and
                            // gets no data.
                            if (result.getBoolean("isSuccess")) {
                                if (listener != null)
                                    listener.onComplete();
                            } else {
                                if (AppPreferences.getInstance().isDebug(ctx)) {
                                    Error error = new Error(result.getInt("errorCode"));
                                    Log.d(getClass().getName(), error.getDescription(ctx));
                                }
                                // In debug mode a missing "errorCode" key throws before this line,
                                // so the call lands in errorListener as a parse error instead.
                                if (listener != null)
                                    listener.onError(result.getInt("errorId"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (errorListener != null)
                                errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int error) {
                        if (errorListener != null)
                            errorListener.onError(error);
                    }
                });
    }


    /**
     * Sends the message's text and id to the given user. The message must not be null, because it
     * is read before the request goes out.
     */
    public void sendChatMessage(final Context ctx, String userId, ChatMessage message, final MessageCallback listener, final MessageErrorCallback errorListener) {
        fetchAppModel(ctx, GlobalData.getInstance().getMySelf().getUserId(), userId, ConfigManager.getInstance().getConfig().getAppId(),
                message.getText(), message.getMessageId(), new SocialApi.ResponseCallback() {
                    @Override
                    public void onJson(JSONObject result) {
                        try {
                            if (result.getBoolean("isSuccess")) {
                                if (listener != null)
                                    listener.onComplete();
                            } else {
                                if (AppPreferences.getInstance().isDebug(ctx)) {
                                    Error error = new Error(result.getInt("errorCode"));
                                    Log.d(getClass().getName(), error.getDescription(ctx));
                                }
                                // Unlike most calls in this class, a refusal here reports the
                                // "errorCode" value, not "errorId". Callers must read it as such.
                                if (listener != null)
                                    listener.onError(result.getInt("errorCode"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (errorListener != null)
                                errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int error) {
                        if (errorListener != null)
                            errorListener.onError(error);
                    }
                });
    }


    /**
     * Sends the enabled flag for the current user. Only a true "isSuccess" reaches
     * listener.onComplete.
     */
    public void requestWithFlag(final Context ctx, boolean isEnabled, final CommitDoneCallback listener, final CommitCallback errorListener) {
        setVideoChat(ctx, GlobalData.getInstance().getMySelf().getUserId(), ConfigManager.getInstance().getConfig().getAppId(), isEnabled
                , new SocialApi.ResponseCallback() {
                    @Override
                    public void onJson(JSONObject result) {
                        try {
                            if (result.getBoolean("isSuccess")) {
                                if (listener != null)
                                    listener.onComplete();
                            } else {
                                if (AppPreferences.getInstance().isDebug(ctx)) {
                                    Error error = new Error(result.getInt("errorCode"));
                                    Log.d(getClass().getName(), error.getDescription(ctx));
                                }
                                // A refusal reports "errorId". A response without it throws and is
                                // turned into JSON_PARSE_ERROR for errorListener.
                                if (listener != null)
                                    listener.onError(result.getInt("errorId"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (errorListener != null)
                                errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int error) {
                        if (errorListener != null)
                            errorListener.onError(error);
                    }
                });
    }


    /**
     * Asks the server whether targetId exists and hands the answer to listener.onResult.
     */
    public void fetchDetails(final Context ctx, String targetId, final DetailsCallback listener, final DetailsErrorCallback errorListener) {
        checkEmailExists(ctx, targetId, ConfigManager.getInstance().getConfig().getAppId(),
                new SocialApi.ResponseCallback() {
                    @Override
                    public void onJson(JSONObject result) {
                        try {
                            // readIsExists reads the answer from the same response, so the boolean
                            // is only delivered on success.
                            if (result.getBoolean("isSuccess")) {
                                if (listener != null)
                                    listener.onResult(readIsExists(result));
                            } else {
                                if (AppPreferences.getInstance().isDebug(ctx)) {
                                    Error error = new Error(result.getInt("errorCode"));
                                    Log.d(getClass().getName(), error.getDescription(ctx));
                                }
                                if (listener != null)
                                    listener.onError(result.getInt("errorId"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (errorListener != null)
                                errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int error) {
                        if (errorListener != null)
                            errorListener.onError(error);
                    }
                });
    }

    /**
     * Hands the whole success response to listener. The caller parses it and owns that object from
     * then on.
     */
    public void fetchJsonData(final Context ctx, final JsonCallback listener, final JsonErrorCallback errorListener) {
        getChatImages(ctx, GlobalData.getGlobal().getMySelf().getUserId(), ConfigManager.getInstance().getConfig().getAppId(),
                new SocialApi.ResponseCallback() {
                    @Override
                    public void onJson(JSONObject result) {
                        try {
                            if (result.getBoolean("isSuccess")) {
                                if (listener != null)
                                    listener.onResponse(result);
                            } else {
                                if (AppPreferences.getInstance().isDebug(ctx)) {
                                    Error error = new Error(result.getInt("errorCode"));
                                    Log.d(getClass().getName(), error.getDescription(ctx));
                                }
                                if (listener != null)
                                    listener.onError(result.getInt("errorId"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (errorListener != null)
                                errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int error) {
                        if (errorListener != null)
                            errorListener.onError(error);
                    }
                });
    }

    /**
     * Sends the enabled flag for targetId on behalf of the current user.
     */
    public void setStatus(final Context ctx, String targetId, boolean isEnabled, final QueueDoneCallback listener, final QueueCallback errorListener) {
        setBlockVoiceVideoStatus(ctx, GlobalData.getGlobal().getMySelf().getUserId(), ConfigManager.getInstance().getConfig().getAppId(), targetId, isEnabled
                , new SocialApi.ResponseCallback() {
                    @Override
                    public void onJson(JSONObject result) {
                        try {
                            if (result.getBoolean("isSuccess")) {
                                if (listener != null)
                                    listener.onComplete();
                            } else {
                                if (AppPreferences.getInstance().isDebug(ctx)) {
                                    Error error = new Error(result.getInt("errorCode"));
                                    Log.d(getClass().getName(), error.getDescription(ctx));
                                }
                                if (listener != null)
                                    listener.onError(result.getInt("errorId"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (errorListener != null)
                                errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int error) {
                        if (errorListener != null)
                            errorListener.onError(error);
                    }
                });
    }


    /**
     * This is the only call here that works without a current user. It sends a null user id in
     * that case and does not throw.
     */
    public void createItem(Context ctx, int viewType, String data, final String message, final String package_name, final AppTypes.MenuItem menuItem, final CreateCallback listener, final CreateErrorCallback errorListener) {
        // getMySelf is read twice, once for the null check and once for the id.
        contactUs(ctx, GlobalData.getGlobal().getMySelf() != null ? GlobalData.getGlobal().getMySelf().getUserId() : null, ConfigManager.getInstance().getConfig().getAppId(), viewType, data, message, package_name, menuItem, new SocialApi.ResponseCallback() {
            @Override
            public void onJson(JSONObject result) {
                try {
                    if (result.getBoolean("isSuccess")) {
                        if (listener != null)
                            listener.onComplete();
                    } else {
                        if (AppPreferences.getInstance().isDebug(ctx)) {
                            Error error = new Error(result.getInt("errorCode"));
                            Log.d(getClass().getName(), error.getDescription(ctx));
                        }
                        if (listener != null)
                            listener.onError(result.getInt("errorId"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (errorListener != null)
                        errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int error) {
                if (errorListener != null)
                    errorListener.onError(error);
            }
        });
    }

    /**
     * Attaches the message to user_id for the current user.
     */
    public void updateItem(Context ctx, String user_id, String message, final ResultListener listener, final ErrorCodeListener errorListener) {
        addNote(ctx, GlobalData.getGlobal().getMySelf().getUserId(), ConfigManager.getInstance().getConfig().getAppId(), user_id, message, new SocialApi.ResponseCallback() {
            @Override
            public void onJson(JSONObject result) {
                try {
                    if (result.getBoolean("isSuccess")) {
                        if (listener != null)
                            listener.onSuccess();
                    } else {
                        if (AppPreferences.getInstance().isDebug(ctx)) {
                            Error error = new Error(result.getInt("errorCode"));
                            Log.d(getClass().getName(), error.getDescription(ctx));
                        }
                        // As in sendChatMessage, a refusal reports "errorCode" instead of
                        // "errorId".
                        if (listener != null)
                            listener.onError(result.getInt("errorCode"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (errorListener != null)
                        errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int error) {
                if (errorListener != null)
                    errorListener.onError(error);
            }
        });
    }


    /**
     * Sends the whole list of ids in one request. Success or failure covers the batch as a whole,
     * not each id.
     */
    public void deleteItems(Context context, ArrayList<String> list, final AlertDoneCallback listener, final AlertCallback errorListener) {
        deleteFromGallery(context, GlobalData.getGlobal().getMySelf().getUserId(), ConfigManager.getInstance().getConfig().getAppId(), list, new SocialApi.ResponseCallback() {
            @Override
            public void onJson(JSONObject result) {
                try {
                    if (result.getBoolean("isSuccess")) {
                        if (listener != null)
                            listener.onComplete();
                    } else {
                        if (AppPreferences.getInstance().isDebug(context)) {
                            Error error = new Error(result.getInt("errorCode"));
                            Log.d(getClass().getName(), error.getDescription(context));
                        }
                        if (listener != null)
                            listener.onError(result.getInt("errorId"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (errorListener != null)
                        errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int error) {
                if (errorListener != null)
                    errorListener.onError(error);
            }
        });
    }

    /**
     * Fetches the current user's stored texts and saves them before telling the listener.
     */
    public void syncData(final Context ctx, final NotifyDoneCallback listener, final NotifyCallback errorListener) {
        getNotes(ctx, GlobalData.getGlobal().getMySelf().getUserId(), ConfigManager.getInstance().getConfig().getAppId(), new SocialApi.ResponseCallback() {
            @Override
            public void onJson(JSONObject result) {
                try {
                    if (result.getBoolean("isSuccess")) {
                        // storeUserTexts runs before onComplete, so the listener sees the new
                        // data. If it throws JSONException, nothing is reported as success.
                        storeUserTexts(result);
                        if (listener != null)
                            listener.onComplete();
                    } else {
                        if (AppPreferences.getInstance().isDebug(ctx)) {
                            Error error = new Error(result.getInt("errorCode"));
                            Log.d(getClass().getName(), error.getDescription(ctx));
                        }
                        if (listener != null)
                            listener.onError(result.getInt("errorId"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (errorListener != null)
                        errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int error) {
                if (errorListener != null)
                    errorListener.onError(error);
            }
        });
    }

    /**
     * Does not use the current user's id, so it can run before anyone is signed in. The request
     * carries the caller's own fields as given.
     */
    public void uploadData(final Context ctx, String targetId, final String email, final String userData, final String message, final String deviceId, int i, final String type, final ActionCallback2 listener, final ReportErrorCallback errorListener) {
        addReport(ctx, ConfigManager.getInstance().getConfig().getAppId(), targetId, email, userData, message, deviceId, i, type, new SocialApi.ResponseCallback() {
            @Override
            public void onJson(JSONObject result) {
                try {
                    if (result.getBoolean("isSuccess")) {
                        if (listener != null)
                            listener.onSuccess();
                    } else {
                        if (AppPreferences.getInstance().isDebug(ctx)) {
                            Error error = new Error(result.getInt("errorCode"));
                            Log.d(getClass().getName(), error.getDescription(ctx));
                        }
                        if (listener != null)
                            listener.onError(result.getInt("errorId"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (errorListener != null)
                        errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int error) {
                if (errorListener != null)
                    errorListener.onError(error);
            }
        });
    }

    /**
     * Sends only targetId and the app id. No current user is needed.
     */
    public void loadItem(final Context ctx, String targetId, final ResultCallback listener, final IdErrorCallback errorListener) {
        passwordRecovery(ctx, targetId, ConfigManager.getInstance().getConfig().getAppId(), new SocialApi.ResponseCallback() {
            @Override
            public void onJson(JSONObject result) {
                try {
                    if (result.getBoolean("isSuccess")) {
                        if (listener != null)
                            listener.onComplete();
                    } else {
                        if (AppPreferences.getInstance().isDebug(ctx)) {
                            Error error = new Error(result.getInt("errorCode"));
                            Log.d(getClass().getName(), error.getDescription(ctx));
                        }
                        if (listener != null)
                            listener.onError(result.getInt("errorId"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (errorListener != null)
                        errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int error) {
                if (errorListener != null)
                    errorListener.onError(error);
            }
        });
    }

    /**
     * Uses one callback for everything, so refusals, transport failures and parse failures all
     * reach callback.onError.
     */
    public void syncChatMessages(final Context ctx, String targetId, final ChatSyncCallback callback) {
        // A conversation missing from the cache is allowed. The request date then falls back to
        // the current time.
        ChatConversation conversation = ChatCache.getInstance().getChats().get(targetId);
        // The range starts at the first cached message's date, or at now when there is none.
        String formattedDate = conversation != null && !conversation.getMessages().isEmpty() && conversation.getMessages().get(0).getDate() != null ? AppUtils.formatCalendar(conversation.getMessages().get(0).getDate()) : AppUtils.formatCalendar(Calendar.getInstance());
        // The formatted date is fixed when the call is made. Messages cached after this point do
        // not change the range of this request.
        getDiffChatsByRange(ctx, GlobalData.getGlobal().getMySelf().getUserId(), ConfigManager.getInstance().getConfig().getAppId(), targetId, formattedDate, new SocialApi.ResponseCallback() {
            @Override
            public void onJson(JSONObject result) {
                try {
                    if (result.getBoolean("isSuccess")) {
                        // Received chats are merged before onSuccess, so the callback sees the
                        // updated cache. The false flag is passed as it stands.
                        handleChats(ctx, result, false);
                        if (callback != null)
                            callback.onSuccess();
                    } else {
                        if (AppPreferences.getInstance().isDebug(ctx)) {
                            Error error = new Error(result.getInt("errorCode"));
                            Log.d(getClass().getName(), error.getDescription(ctx));
                        }
                        if (callback != null)
                            callback.onError(result.getInt("errorId"));
                    }
                } catch (JSONException e) {
                    // Here the stack trace is printed only in debug mode, unlike the other calls
                    // in this class.
                    if (AppPreferences.getInstance().isDebug(ctx))
                        e.printStackTrace();
                    if (callback != null)
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int error) {
                if (callback != null)
                    callback.onError(error);
            }
        });

    }

    /**
     * Success hands over the raw response. onError receives the server's "errorId" on refusal.
     */
    public interface JsonCallback {
        void onResponse(JSONObject obj);

        void onError(int error);
    }

    /**
     * Gets the refusal code of uploadData. Transport and parse failures go to ReportErrorCallback.
     */
    public interface ActionCallback2 {
        void onSuccess();

        void onError(int error);
    }

    /**
     * Receives only transport codes or JSON_PARSE_ERROR, never a server refusal.
     */
    public interface AlertCallback {

        void onError(int error);

    }

    /**
     * The single callback of syncChatMessages. onError may carry a server, transport or parse
     * code, and callers cannot tell which.
     */
    public interface ChatSyncCallback {

        void onSuccess();

        void onError(int error);
    }

    public interface CompetitionCallback {
        void onSuccess();

        void onError(int error);
    }

    public interface CompetitionMapCallback {
        void onSuccess(HashMap<String, Competition> map);

        void onError(int error);
    }

    public interface CompetitionListCallback {
        void onSuccess(ArrayList<Competition> list);

        void onError(int error);
    }

    public interface ArrayCallback {
        void onSuccess(JSONArray array);

        void onError(int error);
    }

    public interface ArrayResultCallback {
        void onSuccess(JSONArray array);

        void onError(int error);
    }

    /**
     * Receives only transport codes or JSON_PARSE_ERROR for fetchJsonData.
     */
    public interface JsonErrorCallback {

        void onError(int error);

    }

    /**
     * onError here carries the "errorId" of a refused getNotes call.
     */
    public interface NotifyDoneCallback {

        void onComplete();

        void onError(int error);

    }

    public interface ResultCallback {
        void onComplete();

        void onError(int error);
    }

    public interface AlertDoneCallback {

        void onComplete();

        void onError(int error);

    }

    public interface IdErrorCallback {
        void onError(int error);
    }

    public interface NotifyCallback {
        void onError(int error);
    }

    /**
     * onError here carries "errorCode", not "errorId".
     */
    public interface MessageCallback {

        void onComplete();

        void onError(int error);

    }

    public interface CreateCallback {

        void onComplete();

        void onError(int error);

    }

    public interface CreateErrorCallback {
        void onError(int error);
    }

    public interface QueueCallback {
        void onError(int error);
    }

    public interface CompletionCallback2 {

        void onSuccess();

    }

    /**
     * onResult is called only when the server reports success. A refusal goes to onError instead.
     */
    public interface DetailsCallback {
        void onResult(boolean exists);

        void onError(int error);
    }

    public interface CodeListener2 {
        void onError(int error);
    }

    public interface DetailsErrorCallback {
        void onError(int error);
    }

    public interface RequestErrorCallback {
        void onError(int error);
    }

    public interface QueueDoneCallback {

        void onComplete();

        void onError(int error);

    }

    public interface CompletionListener {
        void onSuccess();

        void onError(int error);
    }

    public interface DeleteErrorCallback {
        void onError(int error);
    }

    public interface RequestCallback {
        void onComplete();

        void onError(int error);
    }

    public interface ActionResultListener {
        void onSuccess();

        void onError(int error);
    }

    /**
     * onSuccess is called after the local chat cleanup has finished.
     */
    public interface ActionListener3 {
        void onSuccess();

        void onError(int error);
    }

    public interface CodeListener {
        void onError(int error);
    }

    public interface CommitCallback {

        void onError(int error);

    }

    public interface ReportErrorCallback {
        void onError(int error);
    }

    public interface MessageErrorCallback {
        void onError(int error);
    }

    public interface CommitDoneCallback {

        void onComplete();

        void onError(int error);

    }

    public interface ErrorCodeListener {
        void onError(int error);
    }

    /**
     * onError here carries "errorCode", not "errorId".
     */
    public interface ResultListener {
        void onSuccess();

        void onError(int error);
    }
}
