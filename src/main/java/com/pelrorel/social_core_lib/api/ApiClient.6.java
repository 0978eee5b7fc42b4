package com.pelrorel.social_core_lib.api;

import android.content.Context;
import android.util.Log;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.chatutils.ChatCache;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.Competition;
import com.pelrorel.social_core_lib.entities.Event;
import com.pelrorel.social_core_lib.entities.EventImage;
import com.pelrorel.social_core_lib.enumerators.Error;
import com.pelrorel.social_core_lib.utils.AppSettings;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.PersistentCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Covers chat sync, event and profile requests, and chat file caching.
// handleChats, handleEvents and parseEventImages are declared in other parts of this class.
public class ApiClient extends SocialApi {

    /**
     * Single permit shared by every ApiClient instance, so only one chat sync runs at a time
     * across the process; each path that acquires it must release it exactly once when the server
     * reply or transport error arrives.
     */
    private static Semaphore instanceLock = new Semaphore(1);

    public interface ActionListener {

        void onComplete();
        void onError(int errorId);

    }

    public interface ActionErrorListener {

        void onError(int errorId);

    }

    public interface ProfileListener {

        void onComplete();
        void onError(int errorId);

    }

    public interface ProfileErrorListener {

        void onError(int errorId);

    }

    public interface BooleanListener {

        void onComplete();
        void onError(int errorId);

    }

    public interface BooleanErrorListener {

        void onError(int errorId);

    }

    public interface FetchDoneCallback {

        void onComplete();
        void onError(int errorId);

    }

    public interface FetchCallback {

        void onError(int errorId);

    }

    public interface EventListCallback {

        void onEventsLoaded(ArrayList<Event> events);
        void onError(int errorId);

    }

    public interface BatchCallback {

        void onError(int errorId);

    }

    public interface BindDoneCallback {

        void onComplete();
        void onError(int errorId);

    }

    public interface BindCallback {

        void onError(int errorId);

    }

    public interface ApplyDoneCallback {

        void onComplete();
        void onError(int errorId);

    }

    public interface ApplyCallback {

        void onError(int errorId);

    }

    public interface EventImageListCallback {

        void onImagesLoaded(ArrayList<EventImage> images);
        void onError(int errorId);

    }

    public interface ChatSyncCallback {

        void onSuccess();
        void onError(int errorId);

    }

    public interface ExecuteErrorListener {

        void onError(int errorId);

    }

    public interface ItemDoneCallback {

        void onComplete();
        void onError(int errorId);

    }

    public interface ItemCallback {

        void onError(int errorId);

    }

    public interface ActionCallback2 {

        void onSuccess();
        void onError(int errorId);

    }

    public interface DeleteErrorCallback {

        void onError(int errorId);

    }

    public interface CacheListener {

        void onCancel();
        void onComplete();
        void onError(int errorId);

    }

    public interface ArrayResultCallback {

        void onSuccess(JSONArray array);
        void onError(int errorId);

    }

    public interface ArrayCallback {

        void onSuccess(JSONArray array);
        void onError(int errorId);

    }

    public interface ResultListener {

        void onSuccess();
        void onError(int errorId);

    }

    public interface ErrorCallbackX {

        void onError(int errorId);

    }

    public interface CheckCallback {

        void onSuccess();
        void onError(int errorId);

    }

    public interface CompetitionListCallback {

        void onSuccess(ArrayList<Competition> competitions);
        void onError(int errorId);

    }

    public interface CompetitionMapCallback {

        void onSuccess(HashMap<String , Competition> competitions);
        void onError(int errorId);

    }

    public interface CompetitionCallback {

        void onSuccess();
        void onError(int errorId);

    }

    public interface ActionListener3 {

        void onSuccess();
        void onError(int errorId);

    }

    public interface CodeListener3 {

        void onError(int errorId);

    }

    public interface ActionResultListener {

        void onSuccess();
        void onError(int errorId);

    }

    public interface CompletionCallback2 {

        void onSuccess();

    }

    public interface CodeListener2 {

        void onError(int errorId);

    }

    public interface ReplyDoneCallback {

        void onSuccess();
        void onError(int errorId);

    }

    /**
     * Runs the chat diff sync on a new background thread, so the caller returns at once and the
     * callbacks fire from whatever thread delivers the network reply. The diff is requested from
     * the stored diff time and last sequence number for the current user; sendBoard is passed
     * through to the request.
     */
    public void syncChat(final Context context, final boolean sendBoard,
                            final ChatSyncCallback callback , final ExecuteErrorListener errorListener) {

        (new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if(AppSettings.getInstance().isDebug(context)) {
                        Log.i(this.getClass().getName() , "Accuiring lock");
                    }
                    // Blocks this worker thread until the previous sync releases the permit, so
                    // two syncs never interleave their handleChats updates.
                    instanceLock.acquire();
                    if(AppSettings.getInstance().isDebug(context)) {
                        Log.i(this.getClass().getName(),"Accuired lock");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // wait until the chat cache is loaded
                while(!ChatCache.getInstance().isLoaded()) {
                }

                // Nothing is requested when no current user is set; the caller gets error id 0
                // instead of a server code.
                if(GlobalData.getGlobal().getMySelf() != null) {
                    // The diff time and last sequence are both keyed by user id, so switching
                    // users reads a separate sync position.
                    final String diffTime = AppSettings.getInstance().getDiffTime(context,GlobalData.getInstance().getMySelf().getUserId());
                    getDiffChats(context,GlobalData.getGlobal().getMySelf().getUserId(),
                            ConfigManager.getInstance().getConfig().getServiceId(),
                            diffTime,
                            AppSettings.getInstance().getLastSeq(context , GlobalData.getInstance().getMySelf().getUserId()),
                            sendBoard,
                            new JsonCallback() {

                        @Override
                        public void onJson(JSONObject object) {
                            try {
                                if (object.getBoolean("isSuccess")) {

                                    if(AppSettings.getInstance().isDebug(context)) {
                                        Log.i(this.getClass().getName(), "success, releasing lock");
                                    }

                                    // Chats are merged before the permit is released, so the next
                                    // queued sync sees this sync's results.
                                    handleChats(context, object, true);
                                    // Marks the chat cache busy after the merge and before the
                                    // next sync may start.
                                    ChatCache.getInstance().setBusy(true);
                                    // Released before the success callback, so a callback that
                                    // starts another sync will not wait on this one.
                                    instanceLock.release();

                                    if(AppSettings.getInstance().isDebug(context)) {
                                        Log.i(this.getClass().getName(), "success, released lock");
                                    }

                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                } else {
                                    if(AppSettings.getInstance().isDebug(context)) {
                                        Log.i(this.getClass().getName(), "failed, releasing lock");
                                    }

                                    // On a server-side failure the permit is returned before the
                                    // callback, so a retry from onError can acquire it.
                                    instanceLock.release();

                                    if (AppSettings.getInstance().isDebug(context)) {
                                        // Only the debug log reads "errorCOde"; the value handed
                                        // to the callback comes from "errorId".
                                        Error error = new Error(object.getInt("errorCOde"));
                                        Log.d(this.getClass().getName(), error.getLocalizedName(context));
                                    }
                                    if (callback != null) {
                                        callback.onError(object.getInt("errorId"));
                                    }
                                }
                            } catch (JSONException e) {
                                if(AppSettings.getInstance().isDebug(context)) {
                                    Log.i(this.getClass().getName(), "failed, releasing lock");
                                }
                                // A malformed reply must still free the permit, otherwise every
                                // later sync would block on acquire.
                                instanceLock.release();
                                e.printStackTrace();
                                // Parse failures go to errorListener with JSON_PARSE_ERROR, not to
                                // callback, so callers need both listeners to see every outcome.
                                if (errorListener != null) {
                                    errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                                }
                                if(AppSettings.getInstance().isDebug(context)) {
                                    Log.i(this.getClass().getName(), "failed, released lock");
                                }
                            }
                        }
                    }, new ErrorCallback() {
                        @Override
                        public void onError(int errorId) {
                            // Transport errors also release the permit before notifying, keeping
                            // one release per acquire.
                            instanceLock.release();
                            if(AppSettings.getInstance().isDebug(context)) {
                                Log.i(this.getClass().getName(), "failed, relesed lock");
                            }
                            if(errorListener != null) {
                                errorListener.onError(errorId);
                            }
                        }
                    });
                } else {
                    if(callback != null) {
                        callback.onError(0);
                    }
                }
            }
        })).start();

    }

    /**
     * Clears the new-message count for one chat on the server and, on success, marks that chat
     * read in the local chat board. Needs a current user; the user id is read without a null
     * check.
     */
    public void saveChatItem(final Context context,final String chatId, final ChatBoardItem.ChatType chatType,
                             final CheckCallback callback, final ErrorCallbackX errorCallback) {
        clearNewMessages(context,GlobalData.getInstance().getMySelf().getUserId(),
                ConfigManager.getInstance().getConfig().getServiceId(),
                chatId,chatType, new JsonCallback() {

            @Override
            public void onJson(JSONObject object) {
                try {
                    if(object.getBoolean("isSuccess")) {
                        // Local read state changes only after the server confirms, so a failed
                        // request leaves the chat unread on the device.
                        GlobalData.getGlobal().getChatBoard().markAsRead(context ,  chatId);
                        if(callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if(AppSettings.getInstance().isDebug(context)) {
                            // Only the debug log reads "errorCOde"; the callback receives the
                            // value under "errorId".
                            Error error = new Error(object.getInt("errorCOde"));
                            Log.d(this.getClass().getName(),error.getLocalizedName(context));
                        }
                        if(callback != null) {
                            callback.onError(object.getInt("errorId"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }

            }
        }, new ErrorCallback() {

            @Override
            public void onError(int errorId) {
                if(errorCallback != null) {
                    errorCallback.onError(errorId);
                }
            }
        });
    }

    /**
     * Sends the given int value for one event through the rate request for the current user.
     * Server failures go to doneCallback with "errorCode"; parse and transport failures go to
     * errorCallback.
     */
    public void updateIntValue(final Context context, final String eventId, final int value,
                               final ItemDoneCallback doneCallback, final ItemCallback errorCallback) {
        rate(context,
                GlobalData.getGlobal().getMySelf().getUserId(),
                ConfigManager.getInstance().getConfig().getServiceId(),
                eventId,
                value,
                new JsonCallback() {

            @Override
            public void onJson(JSONObject object) {
                try {
                    if(object.getBoolean("isSuccess")) {
                        if(doneCallback != null) {
                            doneCallback.onComplete();
                        }
                    } else {
                        if(AppSettings.getInstance().isDebug(context)) {
                            Error error = new Error(object.getInt("errorCode"));
                            Log.d(this.getClass().getName(),error.getLocalizedName(context));
                        }
                        if(doneCallback != null) {
                            doneCallback.onError(object.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {

            @Override
            public void onError(int errorId) {
                if(errorCallback != null) {
                    errorCallback.onError(errorId);
                }
            }
        });
    }

    /**
     * Loads the current user's events and hands the reply to handleEvents before signalling
     * completion, so listeners can read the updated data in onComplete.
     */
    public void loadProfile(final Context context,final ProfileListener listener , final ProfileErrorListener errorListener) {
        getUserEvents(context, ConfigManager.getInstance().getConfig().getServiceId(),GlobalData.getGlobal().getMySelf().getUserId() , new JsonCallback() {

            @Override
            public void onJson(JSONObject object) {
                try {
                    if(object.getBoolean("isSuccess")) {
                        // handleEvents runs before the listener so the listener never sees stale
                        // event data.
                        handleEvents(context ,  object);
                        if(listener != null) {
                            listener.onComplete();
                        }
                    } else {
                        if(AppSettings.getInstance().isDebug(context)) {
                            Error error = new Error(object.getInt("errorCode"));
                            Log.d(getClass().getName(),error.getLocalizedName(context));
                        }
                        if(listener != null) {
                            // Server-side failures go to listener with the reply's "errorCode";
                            // parse and transport failures go to errorListener.
                            listener.onError(object.getInt("errorCode"));
                        }
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                    if(errorListener != null) {
                        errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        },
                new ErrorCallback() {
                    @Override
                    public void onError(int errorId) {
                        if(errorListener != null) {
                            errorListener.onError(errorId);
                        }
                    }
                });
    }

    /**
     * Marks a user event as viewed on the server. Only the user event id and service id are sent,
     * no user id.
     */
    public void removeItem(final Context context, final String userEventId ,
                           final ActionListener listener , final ActionErrorListener errorListener) {
        setUserEventAsViewed(context, ConfigManager.getInstance().getConfig().getServiceId(),
                userEventId , new JsonCallback() {

            @Override
            public void onJson(JSONObject object) {
                try {
                    if(object.getBoolean("isSuccess")) {
                        if(listener != null) {
                            listener.onComplete();
                        }
                    } else {
                        if(AppSettings.getInstance().isDebug(context)) {
                            Error error = new Error(object.getInt("errorCode"));
                            Log.d(this.getClass() .getName(), "" + object.getInt("errorCode"));
                            Log.d(this.getClass().getName(),error.getLocalizedName(context));
                        }
                        if(listener != null) {
                            listener.onError(object.getInt("errorCode"));
                        }
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                    if(errorListener != null) {
                        errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {

            @Override
            public void onError(int errorId) {
                if(errorListener != null) {
                    errorListener.onError(errorId);
                }
            }
        });
    }

    /**
     * Requests the listed events for the current user; the same my flag is passed to both the
     * request and parseEvents, so both must agree on how the reply is shaped.
     */
    public void fetchEvents(final Context context, final boolean my, final ArrayList<String> eventIds,
                            final EventListCallback callback, final BatchCallback errorCallback) {
        getEvents(context, ConfigManager.getInstance().getConfig().getServiceId(),
                GlobalData.getGlobal().getMySelf().getUserId(), my, eventIds, new JsonCallback() {

            @Override
            public void onJson(JSONObject object) {
                try {
                    if(object.getBoolean("isSuccess")) {
                        if(callback != null) {
                            // The parsed list is built only when a callback is present, so a null
                            // callback skips parsing entirely.
                            callback.onEventsLoaded(parseEvents(object , my));
                        }
                    } else {
                        if(AppSettings.getInstance().isDebug(context)) {
                            Error error = new Error(object.getInt("errorCode"));
                            Log.d(this.getClass() .getName(), "" + object.getInt("errorCode"));
                            Log.d(this.getClass().getName(),error.getLocalizedName(context));
                        }
                        if(callback != null) {
                            callback.onError(object.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {

            @Override
            public void onError(int errorId) {
                if(errorCallback != null) {
                    errorCallback.onError(errorId);
                }
            }
        });
    }

    /**
     * Joins the given event as the current user. Success and server refusals go to doneCallback;
     * parse and transport errors go to errorCallback.
     */
    public void confirmEvent(final Context context,final String eventId,final ApplyDoneCallback doneCallback , final ApplyCallback errorCallback) {
        joinEvent(context,
                ConfigManager.getInstance().getConfig().getServiceId(),
                GlobalData.getGlobal().getMySelf().getUserId(),
                eventId ,
                new JsonCallback() {

            @Override
            public void onJson(JSONObject object) {
                try {
                    if(object.getBoolean("isSuccess")) {
                        if(doneCallback != null) {
                            doneCallback.onComplete();
                        }
                    } else {
                        if(AppSettings.getInstance().isDebug(context)) {
                            Error error = new Error(object.getInt("errorCode"));
                            Log.d(this.getClass() .getName(), "" + object.getInt("errorCode"));
                            Log.d(this.getClass().getName(),error.getLocalizedName(context));
                        }
                        if(doneCallback != null) {
                            doneCallback.onError(object.getInt("errorCode"));
                        }
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                    if(errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {

            @Override
            public void onError(int errorId) {
                if(errorCallback != null) {
                    errorCallback.onError(errorId);
                }
            }
        });
    }

    /**
     * Leaves the given event as the current user, with the same split between doneCallback and
     * errorCallback as confirmEvent.
     */
    public void deleteEvent(final Context context,final String eventId,final BindDoneCallback doneCallback , final BindCallback errorCallback) {
        leaveEvent(context,
                ConfigManager.getInstance().getConfig().getServiceId(),
                GlobalData.getGlobal().getMySelf().getUserId(),
                eventId,
                new JsonCallback() {

                    @Override
                    public void onJson(JSONObject object) {
                        try {
                            if(object.getBoolean("isSuccess")) {
                                if(doneCallback != null) {
                                    doneCallback.onComplete();
                                }
                            } else {
                                if(AppSettings.getInstance().isDebug(context)) {
                                    Error error = new Error(object.getInt("errorCode"));
                                    Log.d(this.getClass() .getName(), "" + object.getInt("errorCode"));
                                    Log.d(this.getClass().getName(),error.getLocalizedName(context));
                                }
                                if(doneCallback != null) {
                                    doneCallback.onError(object.getInt("errorCode"));
                                }
                            }
                        } catch(JSONException e) {
                            e.printStackTrace();
                            if(errorCallback != null) {
                                errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                            }
                        }
                    }
                }, new ErrorCallback() {

                    @Override
                    public void onError(int errorId) {
                        if(errorCallback != null) {
                            errorCallback.onError(errorId);
                        }
                    }
                });
    }

    /**
     * Fetches the images of one event. A single listener receives every outcome: images, server
     * error code, parse error or transport error.
     */
    public void fetchEventImages(final Context context, final String eventId,final EventImageListCallback listener) {
        getEventImages(context, ConfigManager.getInstance().getConfig().getServiceId(),
                GlobalData.getGlobal().getMySelf().getUserId() ,
                eventId ,
                new JsonCallback(){

            @Override
            public void onJson(JSONObject object) {
                try {
                    if(object.getBoolean("isSuccess")) {
                        if(listener != null) {
                            listener.onImagesLoaded(parseEventImages(object));
                        }
                    } else {
                        if(AppSettings.getInstance().isDebug(context)) {
                            Error error = new Error(object.getInt("errorCode"));
                            Log.d(this.getClass() .getName(), "" + object.getInt("errorCode"));
                            Log.d(this.getClass().getName(),error.getLocalizedName(context));
                        }
                        if(listener != null) {
                            listener.onError(object.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e) {
                    // Parse errors include failures inside parseEventImages, since it runs inside
                    // this try block.
                    e.printStackTrace();
                    if(listener != null) {
                        listener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {

            @Override
            public void onError(int errorId) {
                if(listener != null) {
                    listener.onError(errorId);
                }
            }
        });
    }

    /**
     * Sends the enabled flag through the showLastOnline request for the current user.
     */
    public void setEnabledFlag( final Context context,final boolean enabled,
                                final BooleanListener listener , final BooleanErrorListener errorListener) {
        showLastOnline( context, ConfigManager.getInstance().getConfig().getServiceId(),
                GlobalData.getGlobal().getMySelf().getUserId(),enabled , new JsonCallback() {

            @Override
            public void onJson(JSONObject object) {
                try {
                    if(object.getBoolean("isSuccess")) {
                        if(listener != null) {
                            listener.onComplete();
                        }
                    } else {
                        if(AppSettings.getInstance().isDebug(context)) {
                            Error error = new Error(object.getInt("errorCode"));
                            Log.d(this.getClass() .getName(), "" + object.getInt("errorCode"));
                            Log.d(this.getClass().getName(),error.getLocalizedName(context));
                        }
                        if(listener != null) {
                            listener.onError(object.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(errorListener != null) {
                        errorListener.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        } , new ErrorCallback() {

            @Override
            public void onError(int errorId) {
                if(errorListener != null) {
                    errorListener.onError(errorId);
                }
            }
        });
    }

    /**
     * Sends a trace for the given network and login id, always tagged with the Android platform.
     * The success log is written even when debug is off.
     */
    public void sendTrace(final Context context, final String network, final String loginId,
                          final FetchDoneCallback doneCallback, final FetchCallback errorCallback) {
        trace(context ,
                network ,
                loginId ,
                AppTypes.Platform.ANDROID ,
                new JsonCallback() {

            @Override
            public void onJson(JSONObject object) {
                try {
                    if(object.getBoolean("isSuccess")) {
                        Log.d(this.getClass().getName() ,"Trace success");
                        if(doneCallback != null) {
                            doneCallback.onComplete();
                        }
                    } else {
                        if(AppSettings.getInstance().isDebug(context)) {
                            Error error = new Error(object.getInt("errorCode"));
                            Log.d(this.getClass() .getName(), "" + object.getInt("errorCode"));
                            Log.d(this.getClass().getName(),error.getLocalizedName(context));
                        }
                        if(doneCallback != null) {
                            doneCallback.onError(object.getInt("errorCode"));
                        }
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                    if(errorCallback != null) {
                        errorCallback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {

            @Override
            public void onError(int errorId) {
                if(errorCallback != null) {
                    errorCallback.onError(errorId);
                }
            }
        });
    }

    /**
     * Downloads url into path and records the url to path pair in the persistent cache when
     * onStart fires. The ActionCallback events are forwarded as onStart to onComplete, onFinish to
     * onCancel and onProgress to onError with the progress value.
     */
    public void downloadChatCache(final Context context , final String url , final String path , final CacheListener listener) {
        downloadFile(url, path, new ActionCallback() {

            @Override
            public void onStart() {
                // The mapping is stored before the listener runs, so the listener can already look
                // the url up.
                PersistentCache.getInstance().put(context,url,path);
                if(listener != null) {
                    listener.onComplete();
                }
            }

            @Override
            public void onFinish() {
                if(listener != null) {
                    listener.onCancel();
                }
            }

            @Override
            public void onProgress(int value) {
                if(listener != null) {
                    listener.onError(value);
                }
            }
        });
    }

    /**
     * Downloads url on a new background thread into a fixed temp file under the app's external
     * files directory; each call writes to the same file, so overlapping calls share one path.
     * Progress events are ignored.
     */
    public void cacheChatFile(final Context context, final String url, final CacheListener listener) {
        (new Thread(new Runnable() {

            @Override
            public void run() {
                // getExternalFilesDir can return null when external storage is unavailable, and
                // the string concatenation then yields a path starting with "null".
                String cachePath = context.getExternalFilesDir(null) + "//cacheChat.tmp";
                downloadFile(url,cachePath, new ActionCallback() {

                    @Override
                    public void onStart() {
                        // onStart is forwarded as onComplete, matching downloadChatCache, but no
                        // cache entry is recorded here.
                        if(listener != null) {
                            listener.onComplete();
                        }
                    }

                    @Override
                    public void onFinish() {
                        if(listener != null) {
                            listener.onCancel();
                        }
                    }

                    @Override
                    public void onProgress(int value) {

                    }
                });
            }
        })).start();
    }

}
