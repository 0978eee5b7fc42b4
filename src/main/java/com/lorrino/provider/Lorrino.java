/*
 * Runs an SDK session against a REST backend as a process-wide singleton and reports every outcome
 * to the host's Observers as LorrinoResponse objects. ready() leads to doCheckAfterInit, which
 * picks one of four branches: a support-link experience, first-launch onboarding, a what's-new
 * experience, or a plain session. The experience branches fetch and show an experience before
 * startSession syncs device and app info. On the first good sync, syncCallback sets the state to
 * LIVE, uploads queued cases, dynamic objects, actions and moments (except in production or
 * offline mode), preloads images and shows the "OnBoarding" moment. Case, dynamic-object, goal and
 * event calls read selections from the sync response cached in DataStorage and report visits
 * through Retrofit callbacks. Moments are shown one at a time through MomentUtils, with
 * currentMomentInProgress and currentMomentUtils as the shared display state.
 */
package com.lorrino.provider;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import com.lorrino.model.DataStorage;
import com.lorrino.model.LorrinoAction;
import com.lorrino.model.LorrinoDObjType;
import com.lorrino.model.LorrinoDynamicObject;
import com.lorrino.model.LorrinoMoment;
import com.lorrino.model.LorrinoMomentType;
import com.lorrino.model.LorrinoSessionParams;
import com.lorrino.network.LorrinoApiService;
import com.lorrino.network.RestClient;
import com.lorrino.network.model.request.ActionsBody;
import com.lorrino.network.model.request.CaseBody;
import com.lorrino.network.model.request.DynamicObjectBody;
import com.lorrino.network.model.request.EventBody;
import com.lorrino.network.model.request.GetExperienceBody;
import com.lorrino.network.model.request.MomentsBody;
import com.lorrino.network.model.request.ShareUserInfoBody;
import com.lorrino.network.model.request.SubsyncBody;
import com.lorrino.network.model.request.UserInfoBody;
import com.lorrino.network.model.request.VisitBody;
import com.lorrino.network.model.request.VisitExpBody;
import com.lorrino.network.model.response.Cn;
import com.lorrino.network.model.response.DefineMomentsResponse;
import com.lorrino.network.model.response.GetExperienceResponse;
import com.lorrino.network.model.response.KnownImages;
import com.lorrino.network.model.response.Moment;
import com.lorrino.network.model.response.ServerKnownUserImages;
import com.lorrino.network.model.response.SubObject;
import com.lorrino.network.model.response.SyncRequestResponse;
import com.lorrino.provider.callback.DismissBlock;
import com.lorrino.provider.callback.LorrinoResponse;
import com.lorrino.provider.callback.LorrinoResponseType;
import com.lorrino.utils.Utils;
import com.lorrino.view.MomentUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Extends java.util.Observable so that the host's Observer receives each result as a
 * LorrinoResponse. The private constructor and the static instance field mean getInstance is the
 * only way to obtain an object.
 */
public class Lorrino extends Observable {

    private static final String TAG = Lorrino.class.getSimpleName();
    /**
     * Public and mutable, so it can be switched on from outside. It gates only the Log.d traces
     * wrapped in if (DEBUG_LOG); other Log calls run regardless.
     */
    public static boolean DEBUG_LOG = false;

    /**
     * The host Activity currently in use. getInstance replaces it when a different Activity is
     * passed. It supplies the intent, the display rotation, the assets, the screenshots and the
     * dialog context.
     */
    private Activity activity;
    private String apiKey;
    /**
     * Set only through setSessionParams. startSession refuses to run without it, and showOnLaunch
     * and showOnLaunchOnTimeout read its settings directly.
     */
    private LorrinoSessionParams sessionParams;
    /**
     * Filled from DataStorage in sendDynamicObjectsToServer. defineDynamicObjectCallback removes
     * an entry once the server confirms it, under a lock on this same map.
     */
    private Map<String, LorrinoDynamicObject> dObjectsQueue;
    /**
     * Filled from DataStorage in sendCasesToServer. defineCaseCallback removes each case name once
     * a response for it arrives; both places synchronize on this map instance.
     */
    private Map<String, Integer> casesQueue;
    private List<LorrinoMoment> momentsQueue;
    private List<LorrinoAction> actionsQueue;
    /**
     * Becomes true on the first sync response without an error, and nothing in this class sets it
     * back. Most query, visit and goal methods check it before doing anything else.
     */
    private boolean synced = false;
    private boolean isOfflineMode = false;
    /**
     * Moves from PRESYNC to SYNC_IN_PROGRESS in startSession, then to LIVE or FAILED in
     * syncCallback. restartSession puts it back to PRESYNC. Setters such as addActions,
     * enableHTTPS and setThirdPartyAnalytics are accepted only in PRESYNC.
     */
    private LorrinoSessionState sessionState = LorrinoSessionState.PRESYNC;
    private RestClient restClient;
    private LorrinoApiService lorrinoApiService;
    private boolean inProduction = false;
    private DataStorage dataStorage;
    private MomentUtils currentMomentUtils;
    /**
     * Set by appTriggerShowListener the first time a moment dialog appears. It limits the
     * ON_LAUNCH_DISPLAYED true notification to once per instance and stops showOnLaunch and
     * showOnLaunchOnTimeout from showing OnBoarding again.
     */
    private boolean isOnLaunchShownOnce = false;
    /**
     * Set in showExperience. Afterwards doCheckAfterInit skips the support-link and first-launch
     * branches and goes straight to startSession.
     */
    private boolean isExperienceShown = false;
    private boolean isEnableHttps = false;
    /**
     * Read once in the constructor, before populateUserInfoBody or getExperience call
     * saveOldVersion. The stored value therefore still reflects the previous launch while
     * doCheckAfterInit compares it with the current version name.
     */
    private String appOldVersion;
    private List<LorrinoAction> actions;
    private String userEmail;
    /**
     * The moment currently on screen, or the one being set up. momentDismissListener sets it back
     * to null, and endAppTriggerWithCompletion reads it to report a goal.
     */
    private Moment currentMomentInProgress;
    /**
     * A moment queued by showMomentFromAction while another one is showing. momentDismissListener
     * shows it after the current moment closes.
     */
    private LorrinoMoment momentOnAction;
    /**
     * Created lazily by setThirdPartyAnalytics and keyed by provider name. The map is handed to
     * each MomentUtils, and its names are sent in the session attributes and in the getExperience
     * body.
     */
    private Map<String, LorrinoBlock> thirdPartyAnalytics;

    private static Lorrino instance = null;

    /**
     * Only getInstance calls this constructor. The observer is registered here, so the
     * countObservers checks elsewhere pass as long as the host does not remove it.
     */
    private Lorrino(Activity activity, String apiKey, Observer observer) {
        this.activity = activity;
        this.apiKey = apiKey;
        Lorrino.this.addObserver(observer);
        dataStorage = DataStorage.getInstance(this.activity);
        Utils.checkPermissions(activity);
        appOldVersion = new UserInfoProvider(activity).getOldAppVersion();
    }

    /**
     * Get Lorrino SDK version
     */
    private String getLorrinoVersion() {
        return "1.5";
    }

    /**
     * Works on SDK 21+ only.
     * Call this method before the session is started.
     */

    public void enableHTTPS() {
        // Only PRESYNC is accepted, because the flag is read only when a RestClient is built, in
        // startSession, getExperience or showAppTrigger.
        if (sessionState != LorrinoSessionState.PRESYNC) {
            Log.e(TAG, "enableHTTPS failed: session is already live");
            return;
        }
        // On API levels below LOLLIPOP the call only logs, and isEnableHttps stays false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.e(TAG, "enableHTTPS failed: your SDK version is lower than LOLLIPOP");
            return;
        }
        isEnableHttps = true;
    }

    /**
     * Shared by every MomentUtils created here, and runs when a moment dialog is dismissed.
     */
    private DialogInterface.OnDismissListener momentDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Acts only if a moment is recorded, so a dismissal that arrives after the fields were
            // cleared does nothing.
            if (currentMomentInProgress != null) {
                Log.d(TAG, "App trigger: " + currentMomentInProgress.name + " was closed");
                currentMomentInProgress = null;
                // Both fields are cleared before the queued moment is shown. Otherwise
                // showAppTrigger would still find currentMomentUtils showing and refuse the new
                // moment.
                currentMomentUtils = null;
                if (momentOnAction != null) {
                    // Example: a LAUNCH_MOMENT for "Promo" arrives while "OnBoarding" is open.
                    // showMomentFromAction stores Promo and dismisses OnBoarding, and this line
                    // then opens Promo through the public variant, which also checks rotation.
                    showAppTrigger(momentOnAction.getName());
                    momentOnAction = null;
                }
            }
        }
    };

    /***** Call Backs *****/

    private Callback<SyncRequestResponse> syncCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            // A null body, as with an HTTP error status, fails the session like an error body.
            if (response.body() == null) {
                sessionState = LorrinoSessionState.FAILED;
                // ON_LAUNCH_DISPLAYED with false tells observers that no launch moment will be
                // shown for this attempt.
                notifyObservers(LorrinoResponseType.ON_LAUNCH_DISPLAYED, null, null, false);
                return;
            }
            if (response.body().error != null) {
                sessionState = LorrinoSessionState.FAILED;
                notifyObservers(LorrinoResponseType.ON_LAUNCH_DISPLAYED, null, null, false);
            } else {
                // The response is saved before anything reads it back. retrieveSyncResponse below,
                // getIndexForCase and showAppTrigger all read this stored copy.
                synced = true;
                //Save sync response in database
                dataStorage.saveSyncResponse(response.body());
                notifyAboutAppTriggers(response.body());
                // The state becomes LIVE before the four send methods run, because each of them
                // returns early unless the session is LIVE.
                if (sessionState != LorrinoSessionState.LIVE) { // new session
                    sessionState = LorrinoSessionState.LIVE;
                    SyncRequestResponse cachedResponse = dataStorage.retrieveSyncResponse();
                    sendCasesToServer(); // send cases
                    sendDynamicObjectsToServer(); // send dynamic objects
                    sendActionsToServer(); // send actions
                    sendMomentsToServer(); // send moments
                    // When the server lists known images, OnBoarding waits for LoadImagesTask,
                    // whose onPostExecute shows it. Without that list it is shown straight away.
                    if (cachedResponse.serverKnownUserImages != null) {
                        new LoadImagesTask(LoadImagesTask.LOAD_SERVER_KNOWN_IMAGES,
                                cachedResponse.serverKnownUserImages.baseURL, cachedResponse.serverKnownUserImages.knownImages.cn.url,
                                cachedResponse.serverKnownUserImages.knownImages.cn.fileNames).execute();
                    } else {
                        showAppTrigger("OnBoarding");
                    }
                    // Sent once the uploads are queued; their results arrive later as separate
                    // notifications.
                    notifyObservers(LorrinoResponseType.SESSION_STARTED, "Sync done", null, null);
                    // Sends a second request to this same callback. Because the state is now LIVE,
                    // its response takes the else branch and produces SESSION_RESTARTED.
                    subSync();
                } else {
                    notifyObservers(LorrinoResponseType.SESSION_RESTARTED,
                            "Subsync done, moments are ready for use", null, null);
                }
            }
        }

        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {
            // A transport failure, as opposed to an HTTP response. The session is marked FAILED,
            // observers get both notifications, and showOnLaunchOnTimeout switches to offline mode
            // and tries OnBoarding from the bundled assets.
            sessionState = LorrinoSessionState.FAILED;
            notifyObservers(LorrinoResponseType.SESSION_STARTED, "Sync failure", t.getMessage(), null);
            notifyObservers(LorrinoResponseType.ON_LAUNCH_DISPLAYED, null, null, false);
            showOnLaunchOnTimeout();
        }
    };

    /**
     * Shared by every defineCase request sent from sendCasesToServer. The case name is therefore
     * parsed back out of each request body instead of being captured.
     */
    private Callback<SyncRequestResponse> defineCaseCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            // Any HTTP response counts, since the body is not checked for an error. A null name,
            // when parsing fails, leaves the queue untouched but is still passed to observers.
            final String caseName = getCaseNameFromRequest(call.request().body());
            if (caseName != null) {
                // Synchronizes on the same map object that sendCasesToServer locks while it
                // enqueues requests.
                synchronized (casesQueue) {
                    casesQueue.remove(caseName);
                }
            }
            notifyObservers(LorrinoResponseType.CASE_DEFINE, caseName, null, null);
        }

        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.CASE_DEFINE, "Case define failure", t.getMessage(), null);
        }
    };

    /**
     * Shared by case visits from stateIndexForCaseWithVisit and visitCase, and by dynamic-object
     * visits. A response with a null body produces no notification.
     */
    private Callback<SyncRequestResponse> visitCaseCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            if (response.body() == null) {
                return;
            }
            if (response.body().error != null) {
                notifyObservers(LorrinoResponseType.CASE_VISIT, "Case visit failure", response.body().error, null);
                return;
            }
            // The name comes from the request's JSON body. getCaseNameFromRequest returns null
            // when that body cannot be read or parsed, and null is then what observers receive.
            String caseName = getCaseNameFromRequest(call.request().body());
            notifyObservers(LorrinoResponseType.CASE_VISIT, caseName, null, null);
        }

        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.CASE_VISIT, "Case visit failure", t.getMessage(), null);
        }
    };

    /**
     * Answers the visit that showAppTrigger sends when a moment opens. A successful response
     * replaces the cached sync response, so later reads of moments and selections use the server's
     * update.
     */
    private Callback<SyncRequestResponse> visitAppTriggerCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            if (response.body() == null) {
                return;
            }
            if (response.body().error != null) {
                notifyObservers(LorrinoResponseType.APP_TRIGGER_DISPLAYED, "App trigger visit failure", response.body().error, null);
            } else {
                //Save sync response in database
                dataStorage.saveSyncResponse(response.body());
                notifyAboutAppTriggers(response.body());
                String caseName = getCaseNameFromRequest(call.request().body());
                // The request name has the form name^version, built in showAppTrigger. For
                // example, "OnBoarding^1.0" splits to "OnBoarding", which is the name observers
                // get. A name without "^" produces no notification.
                if (caseName != null && caseName.contains("^")) {
                    String[] appTriggerParts = caseName.split("\\^");
                    notifyObservers(LorrinoResponseType.APP_TRIGGER_DISPLAYED, appTriggerParts[0], null, null);
                }
            }
        }

        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.APP_TRIGGER_DISPLAYED, "App trigger visit failure", t.getMessage(), null);
        }
    };

    /**
     * Serves both goalReached and goalReachedForAppTrigger, which send the same kind of body.
     */
    private Callback<SyncRequestResponse> goalReachedCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            if (response.body() == null) {
                return;
            }
            if (response.body().error != null) {
                notifyObservers(LorrinoResponseType.GOAL_REACH, "Goal reach failure", response.body().error, null);
                return;
            }
            String caseName = getCaseNameFromRequest(call.request().body());
            notifyObservers(LorrinoResponseType.GOAL_REACH, caseName, null, null);
        }

        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.GOAL_REACH, "Goal reach failure", t.getMessage(), null);
        }
    };

    private Callback<SyncRequestResponse> defineDynamicObjectCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            if (response.body() == null) {
                return;
            }
            if (response.body().error == null) {
                // Only a response without an error removes the object from dObjectsQueue, under
                // the same lock that sendDynamicObjectsToServer holds.
                String dObjName = getDObjNameFromRequest(call.request().body());
                if (dObjName != null) {
                    synchronized (dObjectsQueue) {
                        dObjectsQueue.remove(dObjName);
                    }
                }
                notifyObservers(LorrinoResponseType.DYNAMIC_OBJECT_DEFINE, dObjName, null, null);
            } else {
                notifyObservers(LorrinoResponseType.DYNAMIC_OBJECT_DEFINE, "Dynamic object define failure", response.body().error, null);
            }
        }

        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.DYNAMIC_OBJECT_DEFINE, "Dynamic object define failure", t.getMessage(), null);
        }
    };

    /**
     * All actions go up in a single request, so no name is parsed back; observers get only success
     * or the error text.
     */
    private Callback<DefineMomentsResponse> defineActionCallback = new Callback<DefineMomentsResponse>() {
        @Override
        public void onResponse(Call<DefineMomentsResponse> call, Response<DefineMomentsResponse> response) {
            if (response.body() == null) {
                return;
            }
            if (response.body().error == null) {
                notifyObservers(LorrinoResponseType.ACTION_DEFINE, null, null, null);
            } else {
                notifyObservers(LorrinoResponseType.ACTION_DEFINE, "Actions define failure", response.body().error, null);
            }
        }

        @Override
        public void onFailure(Call<DefineMomentsResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.ACTION_DEFINE, "Actions define failure", t.getMessage(), null);
        }
    };

    /**
     * Like defineActionCallback, one request carries the whole moment list.
     */
    private Callback<DefineMomentsResponse> defineMomentCallback = new Callback<DefineMomentsResponse>() {
        @Override
        public void onResponse(Call<DefineMomentsResponse> call, Response<DefineMomentsResponse> response) {
            if (response.body() == null) {
                return;
            }
            if (response.body().error == null) {
                notifyObservers(LorrinoResponseType.MOMENT_DEFINE, null, null, null);
            } else {
                notifyObservers(LorrinoResponseType.MOMENT_DEFINE, "Moments define failure", response.body().error, null);
            }
        }

        @Override
        public void onFailure(Call<DefineMomentsResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.MOMENT_DEFINE, "Moments define failure", t.getMessage(), null);
        }
    };

    private Callback<SyncRequestResponse> takeSnaphotCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            if (response.body() == null) {
                return;
            }
            if (response.body().error == null) {
                notifyObservers(LorrinoResponseType.TAKE_SNAPHOT, null, null, null);
            } else {
                notifyObservers(LorrinoResponseType.TAKE_SNAPHOT, "Take snapshot failure", response.body().error, null);
            }
        }

        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.TAKE_SNAPHOT, "Take snapshot failure", t.getMessage(), null);
        }
    };

    /**
     * On success this saves the response and announces app triggers as syncCallback does, then
     * re-reads the event name from the request body.
     */
    private Callback<SyncRequestResponse> eventCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            if (response.body() == null) {
                return;
            }
            if (response.body().error == null) {
                try {
                    dataStorage.saveSyncResponse(response.body());
                    notifyAboutAppTriggers(response.body());
                    Buffer buffer = new Buffer();
                    call.request().body().writeTo(buffer);
                    String bodyString = buffer.readUtf8();
                    EventBody eventBody = new Gson().fromJson(bodyString, EventBody.class);
                    notifyObservers(LorrinoResponseType.EVENT, eventBody.getEventName(), null, null);
                } catch (Exception e) {
                    Log.e(TAG, "Cannot get event name from request");
                }
            } else {
                notifyObservers(LorrinoResponseType.EVENT, "Event failure", response.body().error, null);
            }
        }

        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.EVENT, "Event failure", t.getMessage(), null);
        }
    };

    private Callback<SyncRequestResponse> shareUserInfoCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            if (response.body() == null) {
                return;
            }
            if (response.body().error == null) {
                // As with events, a user-info response can carry an updated sync payload, so it is
                // cached and its moments are announced.
                dataStorage.saveSyncResponse(response.body());
                notifyAboutAppTriggers(response.body());
                notifyObservers(LorrinoResponseType.SHARE_USER_INFO, null, null, null);
            } else {
                notifyObservers(LorrinoResponseType.SHARE_USER_INFO, "Share user info failure", response.body().error, null);
            }
        }

        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.SHARE_USER_INFO, "Share user info failure", t.getMessage(), null);
        }
    };

    /**
     * Attached to each MomentUtils created for app triggers. It turns requests coming from a
     * displayed moment into calls on this class, and ignores response types it does not list.
     */
    private Observer momentUtilsObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if ((o instanceof MomentUtils) && (arg instanceof LorrinoResponse)) {
                LorrinoResponse lorrinoResponse = (LorrinoResponse) arg;
                switch (lorrinoResponse.getType()) {
                    case CALL_GOAL_REACHED:
                        String momentName = (String) lorrinoResponse.getAdditionalData();
                        // additionalData is cast to String and taken as the moment name whose goal
                        // is reported.
                        Lorrino.this.goalReachedForAppTrigger(momentName);
                        break;
                    case LAUNCH_MOMENT:
                        String name = (String) lorrinoResponse.getAdditionalData();
                        // Goes through showMomentFromAction, which queues the named moment and
                        // dismisses the current one when another moment is already showing.
                        showMomentFromAction(name);
                        break;
                    case EVENT:
                        String event = (String) lorrinoResponse.getAdditionalData();
                        Lorrino.this.event(event);
                        break;
                    case RETURN_CONTEXT:
                        // The moment's context object is passed to the host observers unchanged,
                        // under RETURN_CONTEXT.
                        notifyObservers(LorrinoResponseType.RETURN_CONTEXT, "Return moment context", null,
                                lorrinoResponse.getAdditionalData());
                        break;
                }
            }
        }
    };

    /**
     * Attached only to the experience moment built in showExperience.
     */
    private Observer momentUtilsExpObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if ((o instanceof MomentUtils) && (arg instanceof LorrinoResponse)) {
                LorrinoResponse lorrinoResponse = (LorrinoResponse) arg;
                switch (lorrinoResponse.getType()) {} }
        }
    };

    /**
     * Used for app-trigger moments. Only the first dialog ever shown by this instance produces
     * ON_LAUNCH_DISPLAYED true; later shows are silent.
     */
    private DialogInterface.OnShowListener appTriggerShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            if (!isOnLaunchShownOnce) {
                isOnLaunchShownOnce = true;
                notifyObservers(LorrinoResponseType.ON_LAUNCH_DISPLAYED, null, null, true);
            }
        }
    };

    /**
     * Used for experiences. Unlike appTriggerShowListener it has no once-only guard and notifies
     * on every show.
     */
    private DialogInterface.OnShowListener expShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            notifyObservers(LorrinoResponseType.ON_LAUNCH_DISPLAYED, null, null, true);
        }
    };

    /**
     * Handles the experience requested by getExperience. A null body, an error field (e or
     * eTitle), or a failure leads to the same fallback.
     */
    private Callback<GetExperienceResponse> getExperienceCallback = new Callback<GetExperienceResponse>() {
        @Override
        public void onResponse(Call<GetExperienceResponse> call, Response<GetExperienceResponse> response) {
            if (response != null && response.body() != null) {
                GetExperienceResponse getExperienceResponse = response.body();
                if (getExperienceResponse.e != null || getExperienceResponse.eTitle != null) {
                    // Type 4, what's new, is the last branch of doCheckAfterInit, so it goes
                    // straight to startSession. Types 1 and 3 re-run the checks with
                    // allowSupportLink false, which keeps the same link from being handled again.
                    if (dataStorage.getExpType() != 4) {
                        doCheckAfterInit(false);
                    } else {
                        startSession();
                    }
                    return;
                }
                // Stored so that LoadImagesTask.onPostExecute can read it back through
                // dataStorage.getExperience() after the images load.
                dataStorage.setExperience(getExperienceResponse);
                // With images, showing waits for the preload task; without them the experience
                // opens now.
                if (getExperienceResponse.images != null) {
                    new LoadImagesTask(LoadImagesTask.LOAD_EXPERIENCE_IMAGES,
                            getExperienceResponse.images.baseURL, getExperienceResponse.images.perDevice).execute();
                } else {
                    showExperience(getExperienceResponse);
                }
            } else {
                if (dataStorage.getExpType() != 4) {
                    doCheckAfterInit(false);
                } else {
                    startSession();
                }
            }
        }

        @Override
        public void onFailure(Call<GetExperienceResponse> call, Throwable t) {
            if (dataStorage.getExpType() != 4) {
                doCheckAfterInit(false);
            } else {
                startSession();
            }
        }
    };

    /**
     * Starts the Lorrino workflow. Call after getInstance().
     */

    public void ready() {
        // Checks the static field before any work. After that the launch flow always starts with
        // allowSupportLink true.
        if (instance == null) {
            Log.e(TAG, "Please call getInstance() first");
            return;
        }
        // Only this entry point passes true, so only ready() can act on a support link in the
        // intent.
        doCheckAfterInit(true);
    }

    /**
     * Returns the single instance, linked with the given activity
     */

    public static Lorrino getInstance(Activity activity, String apiKey, Observer observer) {
        // The first call creates the instance. Later calls change only the Activity: their apiKey
        // and observer are ignored, and ready() runs again only when the Activity differs from the
        // stored one.
        if (instance == null) {
            instance = new Lorrino(activity, apiKey, observer);
        } else if (!activity.equals(instance.activity)) {
            instance.updateActivity(activity);
        }
        return instance;
    }

    private void updateActivity(@NonNull Activity activity) {
        this.activity = activity;
        ready();
    }

    /**
     * Passes a new intent to the activity and calls ready()
     */

    public void setNewIntent(Intent intent) {
        // Stores the new intent before ready(), so doCheckAfterInit reads this intent's data, such
        // as a "c" query parameter.
        if (activity != null) {
            activity.setIntent(intent);
            ready();
        } else {
            Log.e(TAG, "setNewIntent failed: activity instance is null. \nPlease call getInstance() first");
        }
    }

    /**
     * Takes the first branch that matches and ends in either getExperience or startSession.
     * Experience types 3, 1 and 4 are stored in DataStorage for getExperienceCallback and visitExp
     * to read.
     */
    private void doCheckAfterInit(boolean allowSupportLink) {
        UserInfoProvider userInfoProvider = new UserInfoProvider(activity);
        Intent intent = activity.getIntent();
        // The link branch needs a data URI with a "c" query parameter, allowSupportLink true, and
        // no experience shown yet. The optional "o" parameter is stored as the code title.
        if (intent.getData() != null && intent.getData().getQueryParameter("c") != null && allowSupportLink && !isExperienceShown) {
            if (DEBUG_LOG) {
                Log.d(TAG, "SUPPORT LINK");
            }
            String code = intent.getData().getQueryParameter("c");
            String codeTitle = intent.getData().getQueryParameter("o");
            // The data is cleared from the intent, so a later ready() with the same intent does
            // not handle the link again.
            intent.setData(null);
            dataStorage.setExpCode(code);
            dataStorage.setExpTypeCode(codeTitle);
            dataStorage.setExpType(3);
            // The link code is sent with type -1; the stored experience type for this branch is 3.
            getExperience(userInfoProvider, code, -1);
        } else if (userInfoProvider.isFirstLaunch() && !isExperienceShown) {
            if (DEBUG_LOG) {
                Log.d(TAG, "DYNAMIC ONBOARDING");
            }
            dataStorage.setExpType(1);
            getExperience(userInfoProvider, null, 1);
        } else if (appOldVersion != null && userInfoProvider.getVersionName().equals(appOldVersion) || isExperienceShown) {
            startSession();
        } else {
            if (DEBUG_LOG) {
                Log.d(TAG, "WHAT'S NEW");
            }
            dataStorage.setExpType(4);
            getExperience(userInfoProvider, null, 4);
        }
    }

    /**
     * Here you can set your apiKey.
     * If apiKey is null the session will not start
     */

    public void setApiKey(String apiKey) {
        // No state check. The key is only read when request bodies and a RestClient are built, so
        // changing it during a session affects later calls only.
        this.apiKey = apiKey;
    }

    /**
     * Starts a new Lorrino session. After starting a new session, application data such as cases definitions,
     * moments and dynamic objects are uploaded to the Lorrino Cloud.
     * Notification about "Sync" or "Sync ended with failure" will be sent
     */

    private synchronized void startSession() {
        final String appName = Utils.getAppName(activity);

        if (apiKey == null) {
            Log.e(TAG, "startSession failed: apiKey cannot be null. Use Lorrino#setApiKey(String) method.");
            return;
        }
        if (appName == null) {
            Log.e(TAG, "startSession failed: appName cannot be null");
            return;
        }

        // Observers are required because results reach the host only through notifications.
        if (this.countObservers() <= 0) {
            Log.e(TAG, "startSession failed: no observers registered. Use Observable#addObserver()");
            return;
        }

        // Runs only from PRESYNC. restartSession resets the state to allow a new session.
        if (sessionState != LorrinoSessionState.PRESYNC) {
            Log.e(TAG, "startSession failed: active session is already in progress");
            return;
        }

        if (activity == null) {
            Log.e(TAG, "Activity instance is null. Call getInstance first");
            return;
        }

        if (sessionParams == null) {
            Log.e(TAG, "startSession failed: sessionParams are not set");
            return;
        }

        // restartSession sets dataStorage to null, so it is recreated here.
        if (dataStorage == null) {
            dataStorage = DataStorage.getInstance(this.activity);
        }

        // A new RestClient is built for each session, using the timeouts from the session
        // settings; sessionParams is known to be non-null here.
        restClient = new RestClient(apiKey, sessionParams == null ? 15000 : sessionParams.settings.getConnectionTimeout(),
                sessionParams == null ? 15000 : sessionParams.settings.getImageDownloadTimeout(),
                isOfflineMode, this.activity, isEnableHttps);

        lorrinoApiService = restClient.getLorrinoApiService();
        // When RestClient yields no service, no sync is sent and the state stays PRESYNC.
        // showOnLaunch still shows OnBoarding, which showAppTrigger then loads from assets.
        if (lorrinoApiService != null) {
            final Call<SyncRequestResponse> abstractCall = lorrinoApiService.sync(populateUserInfoBody(appName));

            // The state changes before the request is queued, so a second startSession during the
            // request fails the PRESYNC check.
            sessionState = LorrinoSessionState.SYNC_IN_PROGRESS;

            abstractCall.enqueue(syncCallback);
        } else {
            Log.d(TAG, "startSession network call cannot be done: Lorrino® is in offline mode. " +
                    "OnBoarding will be shown from offline.");
            showOnLaunch();
        }
    }

    /**
     * Set this variable before you start your Lorrino session
     */

    public synchronized void setSessionParams(LorrinoSessionParams sessionParams) {
        if (sessionParams == null) {
            Log.e(TAG, "setSessionParams failed: sessionParams cannot be null");
            return;
        }
        this.sessionParams = sessionParams;

        isOfflineMode = sessionParams.settings.isOfflineMode();
        inProduction = sessionParams.settings.isInProduction();

        // dataStorage can be null here if restartSession ran before this call.
        if (dataStorage == null) {
            dataStorage = DataStorage.getInstance(this.activity);
        }

        // Add cases
        if (sessionParams.data.getCases() != null && !sessionParams.data.getCases().isEmpty()) {
            Map<String, Integer> cases = sessionParams.data.getCases();
            for (String caseName : cases.keySet()) {
                dataStorage.addCase(caseName, cases.get(caseName));
            }
        }

        // Add dynamic objects
        if (sessionParams.data.getDynamicObjects() != null && !sessionParams.data.getDynamicObjects().isEmpty()) {
            List<LorrinoDynamicObject> dynamicObjects = sessionParams.data.getDynamicObjects();
            for (LorrinoDynamicObject dynamicObject : dynamicObjects) {
                dataStorage.addDynamicObject(dynamicObject.getName(), dynamicObject.getType(), dynamicObject.getDefaultValue());
            }
        }

        // Add moments
        if (sessionParams.data.getMoments() != null && !sessionParams.data.getMoments().isEmpty()) {
            List<String> moments = sessionParams.data.getMoments();
            for (String momentName : moments) {
                // Each listed name becomes an IN_SESSION moment with version "1" and an empty
                // list.
                LorrinoMoment momentToAdd = new LorrinoMoment(momentName, "1", false, LorrinoMomentType.IN_SESSION.getValue(), new ArrayList<String>(), "3");
                dataStorage.addMoment(momentToAdd);
            }
        }

        // The OnBoarding moment is added each time, as an ON_LAUNCH moment. Its version comes from
        // getOnLaunchVersion, or "1.0" when that is null.
        LorrinoMoment onBoarding = new LorrinoMoment("OnBoarding",
                sessionParams.settings.getOnLaunchVersion() != null ? sessionParams.settings.getOnLaunchVersion() : "1.0",
                false, LorrinoMomentType.ON_LAUNCH.getValue(), new ArrayList<String>(), "3");
        dataStorage.addMoment(onBoarding);
    }

    /**
     * The method can be used multiple times. Each time the stored data is cleared
     * and the Lorrino session is started again.
     */

    public synchronized void restartSession() {
        if (sessionState == LorrinoSessionState.SYNC_IN_PROGRESS) {
            Log.e(TAG, "restartSession failed: current session state is SYNC_IN_PROGRESS");
            return;
        }
        if (apiKey == null) {
            Log.e(TAG, "restartSession failed: API key is null");
            return;
        }
        if (dataStorage != null) {
            // After cleanup the field is set to null, and startSession creates a fresh
            // DataStorage.
            dataStorage.cleanup();
            dataStorage = null;
        }
        sessionState = LorrinoSessionState.PRESYNC;
        startSession();
    }


    /***** Session management*****/

    private synchronized void subSync() {
        if (this.countObservers() <= 0) {
            Log.e(TAG, "subSync failed: no observers registered. Use Observable#addObserver()");
            return;
        }

        if (sessionState != LorrinoSessionState.LIVE) {
            Log.e(TAG, "subSync failed: session is not active");
            return;
        }

        if (lorrinoApiService != null) {
            // With no service available (offline), no subsync is sent.
            lorrinoApiService.subSync(new SubsyncBody(dataStorage.getSessionId())).enqueue(syncCallback);
        } else {
            Log.d(TAG, "subSync network call cannot be done: Lorrino® is in offline mode");
        }
    }

    /**
     * Collects app, device and settings values in the argument order UserInfoBody's constructor
     * expects. The values include !inProduction as a string, the onLaunch version ("1.0" without
     * params), the session attributes, the user email and the old app version.
     */
    private UserInfoBody populateUserInfoBody(String appName) {
        UserInfoProvider userInfoProvider = new UserInfoProvider(activity);
        UserInfoBody userInfoBody = new UserInfoBody("Android", "1.0", userInfoProvider.getVersionCode(),
                userInfoProvider.getAppBundleIdentifier(),
                String.valueOf(userInfoProvider.isInstalledFromGooglePlay(activity.getPackageName())),
                userInfoProvider.getDeviceLanguage(), appName, apiKey, userInfoProvider.getVersionName(),
                String.valueOf(userInfoProvider.getBatteryLevel()), String.valueOf(!inProduction), userInfoProvider.getDeviceBrandName(),
                userInfoProvider.getDeviceModel(), String.valueOf(userInfoProvider.isDeviceRooted()), "Android",
                String.valueOf(userInfoProvider.getFreeInternalStorage()), String.valueOf(userInfoProvider.isHeadphonesPluggedIn()),
                userInfoProvider.getInstalledAppsList(), userInfoProvider.getNetworkType(),
                sessionParams != null ? sessionParams.settings.getOnLaunchVersion() : "1.0",
                String.valueOf(userInfoProvider.isPowerCableConnected()), "yes",
                String.valueOf(userInfoProvider.getScreenBrightness()), userInfoProvider.getResolution(), getSessionAttributes(), "Android",
                userInfoProvider.getSystemVersion(), userInfoProvider.getTimezone(), userInfoProvider.getTotalStorageSpace(),
                userInfoProvider.getDeviceId(), userEmail, appOldVersion);
        // Saved after the body is built, so the request still carries the old version captured in
        // the constructor. On a later launch, the constructor reads the current version as the old
        // one.
        userInfoProvider.saveOldVersion();
        return userInfoBody;
    }

    /***** Cases methods *****/


    private void sendCasesToServer() {
        if (inProduction) {
            //If this a production session no need to upload cases.
            return;
        }
        if (isOfflineMode) {
            return;
        }
        if (DEBUG_LOG) {
            Log.d(TAG, "in sendCasesToServer");
        }
        casesQueue = dataStorage.retrieveCases();
        if (casesQueue != null) {
            synchronized (casesQueue) {
                if (casesQueue != null && !casesQueue.isEmpty()) {
                    for (String key : casesQueue.keySet()) {
                        CaseBody caseBody = new CaseBody(dataStorage.getSessionId(), key, String.valueOf(casesQueue.get(key)));
                        // Checked for each case, so if the session leaves LIVE mid-loop, the
                        // remaining cases are not sent.
                        if (sessionState != LorrinoSessionState.LIVE) {
                            Log.e(TAG, "sendCasesToServer failed: active session is not live");
                            return;
                        }
                        lorrinoApiService.defineCase(caseBody).enqueue(defineCaseCallback);
                    }
                }
            }
        }
    }

    /**
     * Define your cases and choose number of states for each one.
     */

    private void defineCase(@NonNull String name, int numberOfStates) {
        if (name == null) {
            Log.e(TAG, "defineCase failed: caseName cannot be null");
            return;
        }
        if (numberOfStates < 2) {
            Log.e(TAG, "defineCase failed: define a case with less than 2 states is pointless");
            return;
        }
        if (synced) {
            Log.e(TAG, "defineCase failed: can't define case after starting a session.");
            return;
        }
        if (DEBUG_LOG) {
            Log.d(TAG, "in defineCase with name: " + name);
        }
        // -1 means the case is not stored yet, which is the normal first definition.
        int currentNumOfStates = dataStorage.getNumberOfStatesForCase(name);
        //redefined with a different number of states, or offline mode: the case is ignored in this session
        if ((currentNumOfStates != -1 && currentNumOfStates != numberOfStates) || isOfflineMode) {
            dataStorage.addIgnoredCase(name, numberOfStates);
            Log.e(TAG, "defineCase ignore." + name + "case redefined with different number of states and will be ignored in this session.");
        }
        dataStorage.addCase(name, numberOfStates);
    }

    /**
     * The current state index of case
     *
     * @note This method will trigger notification "return state visited". The method should be used in case that you directly branch
     * the flow of your application based on the returned value and manually send a notification that the case was visited to Lorrino Cloud
     */

    public synchronized int stateIndexForCaseWithVisit(@NonNull String caseName) {
        int stateIndex = -1;
        if (caseName == null || caseName.isEmpty()) {
            Log.e(TAG, "stateIndexForCaseWithVisit failed: caseName must be not null");
            return stateIndex;
        }
        if (this.countObservers() <= 0) {
            Log.e(TAG, "stateIndexForCaseWithVisit failed: no observers registered. Use Observable#addObserver()");
            return stateIndex;
        }
        if (!synced) {
            Log.e(TAG, "stateIndexForCaseWithVisit failed: can't define states before starting a session. Use the 'startSession' first.");
            return stateIndex;
        }

        if (sessionState != LorrinoSessionState.LIVE) {
            Log.e(TAG, "stateIndexForCaseWithVisit failed: active session is not live");
            return stateIndex;
        }
        stateIndex = getIndexForCase(caseName);

        VisitBody body = new VisitBody(dataStorage.getSessionId(), caseName, String.valueOf(stateIndex));

        if (lorrinoApiService != null) {
            lorrinoApiService.visitCase(body).enqueue(visitCaseCallback);
        } else {
            Log.d(TAG, "stateIndexForCaseWithVisit network call cannot be done: Lorrino® is in offline mode");
        }
        return stateIndex;
    }

    /**
     * The current state index of case
     * @note This method will not trigger notification "return state visited". This method should be used when you need just to know the state index
     * of case
     */

    public synchronized int stateIndexForCaseWithoutVisit(@NonNull String caseName) {
        int stateIndex = -1;
        if (caseName == null || caseName.isEmpty()) {
            Log.e(TAG, "stateIndexForCaseWithoutVisit failed: caseName must be not null");
            return stateIndex;
        }
        if (!synced) {
            Log.e(TAG, "stateIndexForCaseWithoutVisit failed: can't define states before starting a session. Use the 'startSession' first.");
            return stateIndex;
        }

        if (sessionState != LorrinoSessionState.LIVE) {
            Log.e(TAG, "stateIndexForCaseWithoutVisit failed: Active session is not live");
            return stateIndex;
        }

        stateIndex = getIndexForCase(caseName);

        return stateIndex;
    }

    /**
     * Unlike the state-index methods, this checks that the case is defined before computing the
     * index it reports.
     */
    public synchronized void visitCase(@NonNull String caseName) {
        if (caseName == null || caseName.isEmpty()) {
            Log.e(TAG, "visitCase failed: caseName must be not null");
            return;
        }
        if (this.countObservers() <= 0) {
            Log.e(TAG, "visitCase failed: no observers registered. Use Observable#addObserver()");
            return;
        }

        if (!synced) {
            Log.e(TAG, "visitCase failed: can't visit before starting a session. Use the 'startSession' first.");
            return;
        }

        if (sessionState != LorrinoSessionState.LIVE) {
            Log.e(TAG, "visitCase failed: active session is not live");
            return;
        }

        if (!dataStorage.isCaseDefined(caseName)) {
            Log.e(TAG, "visitCase failed: can't call 'visitCase' before define. Use the 'defineCase' first." + caseName);
            return;
        }

        int index = getIndexForCase(caseName);

        VisitBody body = new VisitBody(dataStorage.getSessionId(), caseName, String.valueOf(index));

        if (lorrinoApiService != null) {
            lorrinoApiService.visitCase(body).enqueue(visitCaseCallback);
        } else {
            Log.d(TAG, "visitCase network call cannot be done: Lorrino® is in offline mode");
        }
    }

    /**
     * Notifies the Lorrino Cloud that the goal of a case or dynamic object was reached
     */

    public synchronized void goalReached(@NonNull String caseName) {
        if (caseName == null || caseName.isEmpty()) {
            Log.e(TAG, "goalReached failed: caseName must be not null");
            return;
        }

        if (!synced) {
            Log.e(TAG, "goalReached failed: can't reach goal before starting a session. Use the 'startSession' first.");
            return;
        }

        if (this.countObservers() <= 0) {
            Log.e(TAG, "goalReached failed: no observers registered. Use Observable#addObserver()");
            return;
        }

        boolean isCase = dataStorage.isCaseDefined(caseName);
        boolean isDObj = dataStorage.isDynamicObjectDefined(caseName);
        String index = null;

        if (isCase || isDObj) {
            if (sessionState != LorrinoSessionState.LIVE) {
                Log.e(TAG, "goalReached failed: can't update servert about 'Goal Reached' without a sessionID. It looks like the 'startSession' call is not yet completed. " + caseName);
                return;
            }

            // If the name is defined as both, it is treated as a case.
            index = isCase ? String.valueOf(getIndexForCase(caseName)) : getIndexFordynamicObject(caseName);
        } else {
            Log.e(TAG, "goalReached failed: can't call 'goalReached' before define. Use the 'define' methods first." + caseName);
            return;
        }

        VisitBody body = new VisitBody(dataStorage.getSessionId(), caseName, index);

        if (lorrinoApiService != null) {
            lorrinoApiService.goalReached(body).enqueue(goalReachedCallback);
        } else {
            Log.d(TAG, "goalReached network call cannot be done: Lorrino® is in offline mode");
        }

    }

    /**
     * For moments. The index comes from the cached sync response's moment list and is null when no
     * moment there matches. The body carries the plain name, without the ^version suffix that
     * showAppTrigger sends.
     */
    public synchronized void goalReachedForAppTrigger(@NonNull String caseName) {
        if (caseName == null || caseName.isEmpty()) {
            Log.e(TAG, "goalReachedForAppTrigger failed: caseName must be not null");
            return;
        }

        if (!synced) {
            Log.e(TAG, "goalReachedForAppTrigger failed: can't reach goal before starting a session. Use the 'startSession' first.");
            return;
        }

        if (this.countObservers() <= 0) {
            Log.e(TAG, "goalReachedForAppTrigger failed: no observers registered. Use Observable#addObserver()");
            return;
        }

        String index = null;

        if (dataStorage.isMomentDefined(caseName)) {
            if (sessionState != LorrinoSessionState.LIVE) {
                Log.e(TAG, "goalReachedForAppTrigger: can't update servert about " +
                        "'Goal Reached' without a sessionID. It looks like the 'startSession' call is not yet completed. " + caseName);
                return;
            }
            index = getIndexForMoment(caseName);
        } else {
            Log.e(TAG, "goalReachedForAppTrigger failed: can't call 'goalReached' " +
                    "before define. Use the 'define' methods first." + caseName);
            return;
        }

        VisitBody body = new VisitBody(dataStorage.getSessionId(), caseName, index);

        if (lorrinoApiService != null) {
            lorrinoApiService.goalReached(body).enqueue(goalReachedCallback);
        } else {
            Log.d(TAG, "goalReachedForAppTrigger network call cannot be done: Lorrino® is in offline mode");
        }

    }

    /**
     * Returns -1 for an undefined case and 0 for an ignored case or in offline mode, and a state
     * chosen by the server overrides both. Example: an ignored case "color" with
     * selectedStatePerCase {"color":"2"} gives 2, without that entry 0. A defined, non-ignored
     * case with no entry gives -1.
     */
    private int getIndexForCase(String name) {
        int stateIndex = -1;
        int numberOfStates = dataStorage.getNumberOfStatesForCase(name);
        if (numberOfStates == -1) {
            Log.e(TAG, "stateIndexForCase failed: case is not defined. Use Lorrino#defineCase() first");
        } else {
            //ignored case or offline mode: 0 unless the server selected a state
            if (dataStorage.isCaseInIgnoreList(name) || isOfflineMode) {
                stateIndex = 0;
            }
            Map<String, String> selectedStatesPerCase = dataStorage.retrieveSyncResponse().selectedStatePerCase;
            if (selectedStatesPerCase.containsKey(name)) {
                stateIndex = Integer.valueOf(selectedStatesPerCase.get(name));
            }
        }
        return stateIndex;
    }

    /**
     * The server's selection is a list: element 0 is the index string used in visits and goals,
     * and element 1 is the value that valueForDynamicObject returns. Returns null when the server
     * made no selection.
     */
    private String getIndexFordynamicObject(String name) {
        List<Object> selected = dataStorage.retrieveSyncResponse().selectedValuePerDObj.get(name);
        return selected != null ? (String) selected.get(0) : null;
    }

    /**
     * Returns the index of the first cached moment with this name, or null when none matches.
     */
    private String getIndexForMoment(String caseName) {
        String index = null;
        List<Moment> moments = dataStorage.retrieveSyncResponse().moments;
        for (Moment moment : moments) {
            if (caseName.equals(moment.name)) {
                index = moment.index;
                break;
            }
        }
        return index;
    }


    /***** Dynamic objects methods *****/

    private void sendDynamicObjectsToServer() {
        if (inProduction) {
            //If this a production session no need to upload dynamic objects.
            return;
        }
        if (isOfflineMode) {
            return;
        }
        if (DEBUG_LOG) {
            Log.d(TAG, "in sendDynamicObjectsToServer");
        }
        dObjectsQueue = dataStorage.retrieveDynamicObjects();
        if (dObjectsQueue != null) {
            synchronized (dObjectsQueue) {
                if (dObjectsQueue != null && !dObjectsQueue.isEmpty()) {
                    for (String key : dObjectsQueue.keySet()) {
                        if (sessionState != LorrinoSessionState.LIVE) {
                            Log.e(TAG, "sendDynamicObjectsToServer failed: active session is not live");
                            return;
                        }
                        DynamicObjectBody dObjBody = new DynamicObjectBody(dataStorage.getSessionId(),
                                dObjectsQueue.get(key).getName(),
                                dObjectsQueue.get(key).getType().getLorrinoDObjType(),
                                dObjectsQueue.get(key).getDefaultValue());
                        lorrinoApiService.defineDynamicObject(dObjBody).enqueue(defineDynamicObjectCallback);
                    }
                }
            }
        }
    }

    /**
     * define a dynamic object with a given name, value type and default value.
     * The input type class, output type class and the default value class need to match.
     */

    private synchronized void defineDynamicObject(@NonNull String name, @NonNull LorrinoDObjType type, @NonNull Object defaultValue) {
        if (name == null || name.length() == 0) {
            Log.e(TAG, "defineDynamicObject failed: dObjName must be not null");
            return;
        }
        if (type == LorrinoDObjType.NONE) {
            Log.e(TAG, "defineDynamicObject failed: define a dynamic object without type is pointless");
            return;
        }
        if (defaultValue == null) {
            Log.e(TAG, "defineDynamicObject failed: can't Define a dynamic object without default value.");
            return;
        }
        if (!Utils.isValueMatchDObjType(defaultValue, type)) {
            Log.e(TAG, "defineDynamicObject failed: " + name + ") Default value not matching type.");
            return;
        }
        if (this.countObservers() <= 0) {
            Log.e(TAG, "defineDynamicObject failed: " + name + ") No observers registered. Use Observable#addObserver().");
            return;
        }
        //cannot define once the session is live
        if (sessionState == LorrinoSessionState.LIVE) {
            Log.e(TAG, "Define dynamic object failed: (" + name + "). Can't define dynamic object after starting a session. Use the 'startSession' first.");
            return;
        }
        if (dataStorage.isDynamicObjectDefined(name)) {//Check if dynamic object already define
            Log.e(TAG, "defineDynamicObject: ignore define (" + name + "). dynamic object is defined.");
        } else {
            dataStorage.addDynamicObject(name, type, defaultValue);
        }
    }

    /**
     * The current value of dynamic object
     * @note Be aware of autoboxing: if you declared your dynamic object to hold a primitive type now will be holding object. For example,
     * if you define your dynamic object as an Integer, the method will return object Integer and not the raw int value
     * @note This method will trigger notification "state visited". The method should be used in case that you directly branch the flow of your application
     * based on the returned value and manually send a notification that the case was visited to Lorrino Cloud
     *
     */

    public synchronized Object valueForDynamicObject(@NonNull String name) {
        Object value = null;
        Log.d(TAG, "Be aware of autoboxing for defaultValue. If you defined value is of primitive type you will get it's object representation back");
        if (name != null && !name.isEmpty()) {
            if (this.countObservers() <= 0) {
                Log.e(TAG, "valueForDynamicObject failed: no observers registered. Use Observable#addObserver()");
                return value;
            }
            if (!synced) {
                Log.e(TAG, "valueForDynamicObject failed: can't define values before starting a session. Use the 'startSession' first.");
                return value;
            }
            if (sessionState != LorrinoSessionState.LIVE) {
                Log.e(TAG, "valueForDynamicObject failed: active session is not live");
                return value;
            }
            if (!dataStorage.isDynamicObjectDefined(name)) {
                Log.e(TAG, "valueForDynamicObject failed: dynamic object is not defined");
                return value;
            }
            LorrinoDynamicObject dynamicObject = dataStorage.retrieveDynamicObjects().get(name);
            visitDynamicObject(dynamicObject);
            Object defaultValue = dynamicObject.getDefaultValue();
            // A missing selection or a null element 1 both fall back to the defined default value.
            List<Object> selected = dataStorage.retrieveSyncResponse().selectedValuePerDObj.get(name);
            Object selectedValueObj = selected != null ? selected.get(1) : null;
            if (selectedValueObj == null) {
                selectedValueObj = defaultValue;
            }
            value = Utils.convertToDOType(dynamicObject, selectedValueObj);
        } else {
            Log.e(TAG, "valueForDynamicObject is failed. name must be not null");
        }
        return value;
    }

    /**
     * The current value of dynamic object
     *
     * @note Be aware of autoboxing: if you declared your dynamic object to hold a primitive type now will be holding object. For example,
     * if you define your dynamic object as an Integer, the method will return object Integer and not the raw int value
     * @note This method will not trigger notification "state visited". This method should be used when you need just to know
     * the value of the dynamic object
     */

    public synchronized Object valueForDynamicObjectWithoutVisit(@NonNull String name) {
        Object value = null;
        if (name != null && !name.isEmpty()) {
            if (!synced) {
                Log.e(TAG, "valueForDynamicObjectWithoutVisit failed: can't define values before starting a session. Use the 'startSession' first.");
                return value;
            }
            if (!dataStorage.isDynamicObjectDefined(name)) {
                Log.e(TAG, "valueForDynamicObjectWithoutVisit failed: dynamic object is not defined");
                return value;
            }
            LorrinoDynamicObject dynamicObject = dataStorage.retrieveDynamicObjects().get(name);
            Object defaultValue = dynamicObject.getDefaultValue();
            List<Object> selected = dataStorage.retrieveSyncResponse().selectedValuePerDObj.get(name);
            Object selectedValueObj = selected != null ? selected.get(1) : null;
            if (selectedValueObj == null) {
                selectedValueObj = defaultValue;
            }
            value = Utils.convertToDOType(dynamicObject, selectedValueObj);
        } else {
            Log.e(TAG, "valueForDynamicObjectWithoutVisit failed: name must be not null");
        }
        return value;
    }

    /***** Visit dynamic object methods *****/

    public synchronized void visitDynamicObject(@NonNull String name) {

        if (this.countObservers() <= 0) {
            Log.e(TAG, "visitDynamicObject failed: no observers registered. Use Observable#addObserver()");
            return;
        }

        if (!synced) {
            Log.e(TAG, "visitDynamicObject failed: Use the 'startSession' first.");
            return;
        }

        if (sessionState != LorrinoSessionState.LIVE) {
            Log.e(TAG, "visitDynamicObject failed: active session is not live");
            return;
        }

        if (!dataStorage.isDynamicObjectDefined(name)) {
            Log.e(TAG, "visitDynamicObject failed: dynamic object is not defined");
            return;
        }
        visitDynamicObject(dataStorage.retrieveDynamicObjects().get(name));
    }

    /**
     * Does no checks of its own. The index can be null when the server made no selection. The
     * visit goes to the case-visit endpoint and is answered by visitCaseCallback.
     */
    private void visitDynamicObject(LorrinoDynamicObject dynamicObject) {
        String index = getIndexFordynamicObject(dynamicObject.getName());
        VisitBody body = new VisitBody(dataStorage.getSessionId(), dynamicObject.getName(), index);
        if (lorrinoApiService != null) {
            lorrinoApiService.visitCase(body).enqueue(visitCaseCallback);
        } else {
            Log.d(TAG, "visitDynamicObject network call cannot be done: Lorrino® is in offline mode");
        }
    }

    /**
     * The name must be a defined case or dynamic object, and its index is worked out as in
     * goalReached. The screenshot file is uploaded as a multipart request with the session id, the
     * name, the index and the text "YES" as plain-text parts.
     */
    public synchronized void takeSnapShot(@NonNull String name) {
        if (name != null && !name.isEmpty()) {
            if (!synced) {
                Log.e(TAG, "takeSnapShot failed: can't define states before starting a session. Use the 'startSession' first.");
                return;
            }

            if (this.countObservers() <= 0) {
                Log.e(TAG, "takeSnapShot failed: no observers registered. Use Observable#addObserver()");
                return;
            }

            if (activity == null) {
                Log.e(TAG, "Activity instance is null. Call getInstance first");
                return;
            }

            boolean isCase = dataStorage.isCaseDefined(name);
            boolean isDObj = dataStorage.isDynamicObjectDefined(name);
            String index = null;

            if (isCase || isDObj) {

                if (sessionState != LorrinoSessionState.LIVE) {
                    Log.e(TAG, "Can't update server about 'takeSnapShot' without a sessionID. It looks like the 'startSession' call is not yet completed. " + name);
                    return;
                }

                index = isCase ? String.valueOf(getIndexForCase(name)) : getIndexFordynamicObject(name);
            } else {
                Log.e(TAG, "takeSnapShot failed: can't call 'takeSnapShot' before define. Use the 'defineCase' first." + name);
                return;
            }
            File screenshot;
            try {
                screenshot = Utils.takeScreenshot(activity);
                if (lorrinoApiService != null) {
                    RequestBody file_body = RequestBody.create(MediaType.parse("image/*"), screenshot);
                    // String.valueOf on a null index sends the text "null" as the index part.
                    lorrinoApiService.takeSnapShot(file_body,
                            RequestBody.create(MediaType.parse("text/plain"), dataStorage.getSessionId()),
                            RequestBody.create(MediaType.parse("text/plain"), name),
                            RequestBody.create(MediaType.parse("text/plain"), String.valueOf(index)),
                            RequestBody.create(MediaType.parse("text/plain"), "YES")
                    ).enqueue(takeSnaphotCallback);
                } else {
                    Log.d(TAG, "takeSnapShot network call cannot be done: Lorrino® is in offline mode");
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to take a snapshot");
            }
        } else {
            Log.e(TAG, "takeSnapShot failed: caseName must be not null");
        }
    }

    /***** Moments/AppTrigger methods *****/

    /**
     * Shows the moment with the given name and notifies the Lorrino Cloud that it was shown
     * (i.e. calls 'visitCase' with the moment name)
     *
     * @param name Name of the moment
     */

    public void showAppTrigger(@NonNull String name) {
        if (name == null) {
            Log.e(TAG, "showAppTrigger failed: moment name is null");
            return;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            Log.e(TAG, "showAppTrigger failed: device is in landscape mode.");
            return;
        }

        showAppTrigger(name, null);
    }

    /**
     * Returns false only when another moment is showing, the activity is null, no sync has
     * completed, or the moment's show flag is false. It returns true in other cases, including an
     * empty moment list or an unknown name; showOnLaunch relies on false to report that nothing
     * was displayed.
     */
    private boolean showAppTrigger(final String name, final Map<String, Object> momentContext) {
        boolean isShowing = false;
        if (currentMomentUtils != null && currentMomentUtils.isMomentShowing()) {
            Log.e(TAG, "Show moment failed: another moment is showing");
            return isShowing;
        }

        if (activity == null) {
            Log.e(TAG, "Activity instance is null. Call getInstance first");
            return isShowing;
        }

        // Used when a moment is shown before startSession or getExperience has built a client. The
        // timeout fallbacks here are 15.
        if (restClient == null) {
            restClient = new RestClient(apiKey, sessionParams == null ? 15 : sessionParams.settings.getConnectionTimeout(),
                    sessionParams == null ? 15 : sessionParams.settings.getImageDownloadTimeout(),
                    isOfflineMode, activity, isEnableHttps);
        }

        SyncRequestResponse cachedResponse = dataStorage.retrieveSyncResponse();

        // Offline path, used when no sync response is cached or offline mode is on. The moment is
        // read from an app asset named "name^version.json", where the version is the onLaunch
        // version for OnBoarding and "1" otherwise. Example: "Promo" loads "Promo^1.json". No
        // visit is sent on this path.
        if (cachedResponse == null || isOfflineMode) {
            if (DEBUG_LOG) {
                Log.d(TAG, "showAppTrigger: " + name + " from offline");
            }
            final String jsonName = name + "^" + ("OnBoarding".equalsIgnoreCase(name) ? (sessionParams != null ?
                    sessionParams.settings.getOnLaunchVersion() : "") : "1") + ".json";
            try {
                InputStream is = activity.getAssets().open(jsonName);
                if (is != null) {
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(is));
                    List<SubObject> moments = new Gson().fromJson(streamReader, new TypeToken<List<SubObject>>() {
                    }.getType());
                    if (moments != null && !moments.isEmpty()) {
                        currentMomentInProgress = new Moment();
                        currentMomentInProgress.name = name;
                        currentMomentInProgress.version = "1.0";
                        currentMomentInProgress.show = true;
                        currentMomentInProgress.subObjects = moments;
                        // This path passes no known images, and the flag after the analytics map
                        // is true, where the online path passes false.
                        currentMomentUtils = new MomentUtils(activity, currentMomentInProgress,
                                restClient, null, getActions(), momentContext, momentDismissListener,
                                getThirdPartyAnalytics(), true, appTriggerShowListener);
                        currentMomentUtils.addObserver(momentUtilsObserver);
                        currentMomentUtils.showMoment(name);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Sorry, there is no json with such name: " + jsonName);
            }
            return true;
        }

        // The online path needs a completed sync, because moments and indexes come from the cached
        // sync response.
        if (!synced) {
            Log.e(TAG, "showAppTrigger failed: cannot show moment before start session");
            return isShowing;
        }

        List<Moment> moments = cachedResponse.moments;

        if (moments == null || moments.isEmpty()) {
            return true;
        }

        // The loop does not break, so if names repeat, the last matching moment wins.
        for (Moment moment : moments) {
            if (name.equals(moment.name)) {
                currentMomentInProgress = moment;
            }
        }
        if (currentMomentInProgress != null) {
            if (!currentMomentInProgress.show) {
                Log.e(TAG, "Moment " + name + " show is false");
                currentMomentInProgress = null;
                return isShowing;
            }
            // The context is stored on the moment object taken from the cached response and also
            // passed to MomentUtils.
            if (momentContext != null) {
                currentMomentInProgress.context = momentContext;
            }
            currentMomentUtils = new MomentUtils(activity, currentMomentInProgress,
                    restClient, dataStorage.retrieveSyncResponse().serverKnownUserImages, getActions(),
                    momentContext, momentDismissListener, getThirdPartyAnalytics(), false, appTriggerShowListener);
            currentMomentUtils.addObserver(momentUtilsObserver);
            currentMomentUtils.showMoment(name);
            // The visit name is name^version, which visitAppTriggerCallback splits on "^".
            // OnBoarding uses the onLaunch version and other moments use "1", for example
            // "Promo^1".
            String version = "1";
            if ("OnBoarding".equalsIgnoreCase(name)) {
                version = sessionParams != null ? sessionParams.settings.getOnLaunchVersion() : "";
            }
            String appTrigger = name + "^" + version;
            // visit moment
            String index = getIndexForMoment(currentMomentInProgress.name);
            VisitBody body = new VisitBody(dataStorage.getSessionId(), appTrigger , index);
            lorrinoApiService.visitCase(body).enqueue(visitAppTriggerCallback);
        } else {
            Log.e(TAG, "showAppTrigger failed: moment name: " + name + " is not found");
        }
        return true;
    }

    /**
     * Landscape also counts as not displayed here, so observers waiting for ON_LAUNCH_DISPLAYED
     * still get an answer, and the session is started without the experience.
     */
    private void showExperience(GetExperienceResponse experienceResponse) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            Log.e(TAG, "showExperience failed: device is in landscape mode.");
            notifyObservers(LorrinoResponseType.ON_LAUNCH_DISPLAYED, null, null, false);
            startSession();
            return;
        }
        // An in-memory Moment is built from the experience: its name comes from n and its content
        // from values. The known-images object gets the experience's base URL and an empty cn url.
        Moment moment = new Moment();
        moment.name = experienceResponse.n;
        moment.show = true;
        moment.subObjects = experienceResponse.values;
        ServerKnownUserImages knownUserImages = new ServerKnownUserImages();
        knownUserImages.baseURL = experienceResponse.images != null ? experienceResponse.images.baseURL : null;
        KnownImages knownImages = new KnownImages();
        Cn cn = new Cn();
        cn.url = "";
        knownImages.cn = cn;
        knownUserImages.knownImages = knownImages;
        currentMomentInProgress = moment;
        currentMomentUtils = new MomentUtils(activity, currentMomentInProgress,
                restClient, knownUserImages, getActions(), null, momentDismissListener, getThirdPartyAnalytics(), false, expShowListener);
        currentMomentUtils.addObserver(momentUtilsExpObserver);
        currentMomentUtils.showMoment(experienceResponse.n);
        // The flag is set before startSession, so any later doCheckAfterInit goes straight to the
        // session. The visit and the sync run while the experience is on screen.
        isExperienceShown = true;
        visitExp();
        startSession();
    }

    /**
     * Uses the public showAppTrigger path, which checks rotation but not isOnLaunchShownOnce, so
     * OnBoarding can be shown again on demand.
     */
    public void relaunchOnLaunch() {
        if (DEBUG_LOG) {
            Log.d(TAG, "In relaunchOnLaunch");
        }
        showAppTrigger("OnBoarding");
    }

    /**
     * Skips the null-name and landscape checks of the one-argument public method, and passes the
     * context on to the moment.
     */
    public void showAppTriggerWithContext(@NonNull String name, Map<String, Object> context) {
        showAppTrigger(name, context);
    }

    public void endAppTriggerWithCompletion(boolean isGoalReached) {
       endAppTriggerWithCompletionAfterDismissBlock(isGoalReached, null);
    }

    /**
     * The goal is reported before dismissal, because the dismiss listener clears
     * currentMomentInProgress. The DismissBlock runs only when a moment was actually showing and
     * was dismissed.
     */
    public void endAppTriggerWithCompletionAfterDismissBlock(boolean isGoalReached, DismissBlock dismissListener) {
        if (isGoalReached) {
            if (currentMomentInProgress != null) {
                goalReachedForAppTrigger(currentMomentInProgress.name);
            }
        }
        if (currentMomentUtils != null && currentMomentUtils.isMomentShowing()) {
            currentMomentUtils.dismissMoment();
            if (dismissListener != null) {
                dismissListener.perform();
            }
        } else {
            Log.e(TAG, "endAppTriggerWithCompletion failed: no moment is currently displayed." +
                    "Please use Lorrino@showAppTrigger first");
        }
    }

    /**
     * Looks the name up among the moments stored through setSessionParams, keeping the last match.
     * If another moment is showing it is dismissed, and momentDismissListener then shows the
     * queued one; otherwise the moment opens now.
     */
    private void showMomentFromAction(String name) {
        List<LorrinoMoment> moments = this.dataStorage.retrieveMoments();
        if (moments != null && !moments.isEmpty()) {
            for (LorrinoMoment moment : moments) {
                if (name.equals(moment.getName())) {
                    this.momentOnAction = moment;
                }
            }
        }
        if (momentOnAction != null) {
            if (currentMomentUtils != null && currentMomentUtils.isMomentShowing()) {
                //dismiss current moment now, show after
                currentMomentUtils.dismissMoment();
            } else {
                showAppTrigger(name);
            }
        } else {
            Log.e(TAG, "Launch moment failed: no moment defined with name: " + name);
        }
    }


    /***** Update server *****/

    private void visitExp() {
        UserInfoProvider userInfoProvider = new UserInfoProvider(activity);
        VisitExpBody body = new VisitExpBody("Android", "1.0", apiKey,
                userInfoProvider.getVersionName(), userInfoProvider.getDeviceBrandName(),
                userInfoProvider.getDeviceModel(), userInfoProvider.getResolution(),
                "Android", userInfoProvider.getSystemVersion(), userInfoProvider.getDeviceId(),
                appOldVersion, dataStorage.getExpTypeCode(), dataStorage.getExpCode(), dataStorage.getExpType(),
                userEmail);
        if (lorrinoApiService != null) {
            lorrinoApiService.visitExp(body).enqueue(visitExpCallback);
        } else {
            Log.d(TAG, "visitExp network call cannot be done: Lorrino® is in offline mode");
        }
    }

    /**
     * Any HTTP response counts as a successful experience visit, because the body is not
     * inspected.
     */
    private Callback<Object> visitExpCallback = new Callback<Object>() {
        @Override
        public void onResponse(Call<Object> call, Response<Object> response) {
            notifyObservers(LorrinoResponseType.EXPERIENCE_VISIT, null, null, null);
        }

        @Override
        public void onFailure(Call<Object> call, Throwable t) {
            notifyObservers(LorrinoResponseType.EXPERIENCE_VISIT, "Experience visit failure", t.getMessage(), null);
        }
    };

    /**
     * Observable only delivers to observers after setChanged(), so every notification in this
     * class goes through this helper. Each call wraps its arguments into one LorrinoResponse,
     * which is what observers receive.
     */
    private void notifyObservers(LorrinoResponseType type, String title, String message, Object additionalData) {
        setChanged();
        notifyObservers(new LorrinoResponse(type, title, message, additionalData));
    }

    /***** Events *****/

    /**
     * Send event to Lorrino cloud.
     */

    public void event(@NonNull String eventName) {
        if (DEBUG_LOG) {
            Log.d(TAG, "In event()");
        }
        eventWithAttributes(eventName, null);
    }

    /**
     * The method is used for event that includes data related to attributes of the event. Send event with dictionary data to Lorrino cloud.
     */

    public void eventWithAttributes(@NonNull String eventName, Map attributes) {
        if (DEBUG_LOG) {
            if (attributes != null && attributes.size() > 0) {
                Log.d(TAG, "In eventWithAttributes()");
            }
        }
        if (eventName == null || eventName.isEmpty()) {
            Log.e(TAG, "eventWithAttributes failed: event name is null or empty");
            return;
        }

        if (sessionState != LorrinoSessionState.LIVE) {
            Log.e(TAG, "eventWithAttributes failed: cannot make this call without a sessionID." +
                    "Please call startSesssion first");
            return;
        }

        EventBody body = new EventBody(dataStorage.getSessionId(), eventName, attributes);

        if (lorrinoApiService != null) {
            lorrinoApiService.event(body).enqueue(eventCallback);
        } else {
            Log.d(TAG, "eventWithAttributes network call cannot be done: Lorrino® is in offline mode");
        }
    }

    /**
     * Share information about user with Lorrino cloud.
     */

    public void shareUserInfo(Map userInfo) {
        if (DEBUG_LOG) {
            Log.d(TAG, "In shareUserInfo()");
        }
        if (userInfo == null || userInfo.isEmpty()) {
            Log.e(TAG, "shareUserInfo failed: userInfo is null or empty");
            return;
        }

        if (sessionState != LorrinoSessionState.LIVE) {
            Log.e(TAG, "shareUserInfo failed: cannot make this call without a sessionID." +
                    "Please call startSesssion first");
            return;
        }

        ShareUserInfoBody body = new ShareUserInfoBody(dataStorage.getSessionId(), userInfo);

        if (lorrinoApiService != null) {
            lorrinoApiService.shareUserInfo(body).enqueue(shareUserInfoCallback);
        } else {
            Log.d(TAG, "shareUserInfo network call cannot be done: Lorrino® is in offline mode");
        }
    }

    /**
     * the user’s email address for identification purposes in Lorrino reports
     */

    public void setUserEmail(@NonNull String userEmail) {
        if (userEmail == null || userEmail.isEmpty()) {
            Log.e(TAG, "setUserEmail failed: userEmail is null or empty");
            return;
        }
        this.userEmail = userEmail;
    }

    /***** Actions/Moments *****/

    /**
     * Adds actions that can be used in moments
     */

    public void addActions(LorrinoAction... action) {
        if (sessionState != LorrinoSessionState.PRESYNC) {
            Log.e(TAG, "addActions is failed. should be added before session started");
            return;
        }
        if (action == null || action.length <= 0) {
            return;
        }
        if (actions == null) {
            actions = new ArrayList<>();
        }
        for (int i = 0; i < action.length; i++) {
            if (dataStorage.isActionDefined(action[i].getName())) { //Check if action already define
                Log.e(TAG, "Ignore define (" + action[i].getName() + "). action is defined.");
                actions.add(action[i]);
                continue;
            } else {
                actions.add(action[i]);
            }
            dataStorage.addAction(action[i]);
        }
    }


    /***** Answers and analytics callbacks *****/


    /**
     * Registers a third party analytics provider. Must be set before the session is started.
     *
     * @param name Name of 3rd part provider
     * @param lorrinoBlock LorrinoBlock interface implementation
     */

    public void setThirdPartyAnalytics(@NonNull String name, @NonNull LorrinoBlock lorrinoBlock) {
        if (name == null || name.length() == 0) {
            Log.e(TAG, "setThirdPartyAnalytics is failed. name must be not null");
            return;
        }
        if (lorrinoBlock == null) {
            Log.e(TAG, "setThirdPartyAnalytics is failed. lorrinoBlock must be not null");
            return;
        }
        //only allowed before the session is started
        if (sessionState != LorrinoSessionState.PRESYNC) {
            Log.e(TAG, "setThirdPartyAnalytics is failed. should be set before session started");
            return;
        }

        if (thirdPartyAnalytics == null) {
            thirdPartyAnalytics = new HashMap<>();
        }
        thirdPartyAnalytics.put(name, lorrinoBlock);
    }

    private Map<String, LorrinoBlock> getThirdPartyAnalytics() {
        return this.thirdPartyAnalytics;
    }

    private List<LorrinoAction> getActions() {
        return this.actions;
    }

    /**
     * Starts from the session attributes in the params, or a new map, and adds "ec_3PA" mapping
     * each analytics provider name to an empty string. Example: providers "A" and "B" add
     * {"ec_3PA": {"A": "", "B": ""}}. Returns null when there are neither params data nor
     * providers.
     */
    private Map<String, Object> getSessionAttributes() {
        Map<String, Object> sessionAttributes = null;
        if (sessionParams != null && sessionParams.data != null) {
            sessionAttributes = sessionParams.data.getSessionAttributes();
        }
        if (thirdPartyAnalytics != null) {
            Map<String, String> analyticsNames = new HashMap<>();
            for (String key : thirdPartyAnalytics.keySet()) {
                analyticsNames.put(key, "");
            }
            if (sessionAttributes == null) {
                sessionAttributes = new HashMap<>();
            }
            sessionAttributes.put("ec_3PA", analyticsNames);
        }
        return sessionAttributes;
    }

    /**
     * Preloads images on a background thread through AsyncTask, then continues the launch flow on
     * the main thread in onPostExecute. Each constructor fills the fields for one load type.
     */
    private class LoadImagesTask extends AsyncTask<Void, Integer, Boolean> {

        public static final int LOAD_SERVER_KNOWN_IMAGES = 1;
        public static final int LOAD_EXPERIENCE_IMAGES = 2;
        /**
         * With the default 0, neither loader runs: doInBackground returns false and onPostExecute
         * does nothing.
         */
        private int loadType = 0;
        private String baseUrl;
        private String serverKnownImagesCnUrl;
        private List<String> serverKnownImagesFilenames;
        private Map<String, ArrayList<ArrayList<String>>> perDevice;

        public LoadImagesTask(int type, String baseUrl, String serverKnownImagesCnUrl, List<String> serverKnownImagesFilenames) {
            this.loadType = type;
            this.baseUrl = baseUrl;
            this.serverKnownImagesCnUrl = serverKnownImagesCnUrl;
            this.serverKnownImagesFilenames = serverKnownImagesFilenames;
        }

        public LoadImagesTask(int type, String baseUrl, Map<String, ArrayList<ArrayList<String>>> perDevice) {
            this.loadType = type;
            this.baseUrl = baseUrl;
            this.perDevice = perDevice;
        }

        /**
         * Maps screen density to a stride through the known-image file list: 1 for mdpi and
         * unlisted densities, 2 for hdpi and 280, 3 for xhdpi and 360, and 4 for 400 and above.
         */
        private int getStepByDensity() {
            int step = 1;
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_HIGH:
                case DisplayMetrics.DENSITY_280:
                    step = 2;
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                case DisplayMetrics.DENSITY_360:
                    step = 3;
                    break;
                case DisplayMetrics.DENSITY_400:
                case DisplayMetrics.DENSITY_420:
                case DisplayMetrics.DENSITY_XXHIGH:
                case DisplayMetrics.DENSITY_560:
                case DisplayMetrics.DENSITY_XXXHIGH:
                    step = 4;
                    break;
            }
            return step;
        }

        /**
         * Chooses the perDevice key using the same density groups as getStepByDensity. Densities
         * of 400 and above share "xxhdpi", and unlisted densities use "mdpi".
         */
        private String getKeyByDensity() {
            String key = "mdpi";
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_HIGH:
                case DisplayMetrics.DENSITY_280:
                    key = "hdpi";
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                case DisplayMetrics.DENSITY_360:
                    key = "xhdpi";
                    break;
                case DisplayMetrics.DENSITY_400:
                case DisplayMetrics.DENSITY_420:
                case DisplayMetrics.DENSITY_XXHIGH:
                case DisplayMetrics.DENSITY_560:
                case DisplayMetrics.DENSITY_XXXHIGH:
                    key = "xxhdpi";
                    break;
            }
            return key;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (loadType == LOAD_SERVER_KNOWN_IMAGES) {
                return loadServerKnownImages();
            } else if (loadType == LOAD_EXPERIENCE_IMAGES) {
                return loadExperienceImages();
            }
            return false;
        }

        /**
         * Appends "/" and the cn url to baseUrl, then fetches every step-th file name starting at
         * index step-1. Example: with step 3 and six names, it loads indices 2 and 5. The first
         * null bitmap or any exception returns false, and each fetched bitmap is recycled at once
         * because only success matters.
         */
        private Boolean loadServerKnownImages() {
            try {
                baseUrl += "/" + serverKnownImagesCnUrl;
                int step = getStepByDensity();
                for (int i = step - 1; i < serverKnownImagesFilenames.size(); i += step) {
                    String url = baseUrl + serverKnownImagesFilenames.get(i);
                    if (url == null || url.isEmpty()) {
                        continue;
                    }
                    Bitmap bMap = restClient.fetchImageFromNetwork(url);
                    if (bMap == null) {
                        return false;
                    } else {
                        bMap.recycle();
                    }
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        /**
         * Loads the cards for this density's key, using element 1 of each card as the path after
         * baseUrl + "/". A missing key or a short card throws, which the catch turns into false.
         */
        private Boolean loadExperienceImages() {
            try {
                String key = getKeyByDensity();
                ArrayList<ArrayList<String>> cards = perDevice.get(key);
                for (int i = 0; i < cards.size(); i++) {
                    String url = baseUrl + "/" + cards.get(i).get(1);
                    if (url == null || url.isEmpty()) {
                        continue;
                    }
                    Bitmap bMap = restClient.fetchImageFromNetwork(url);
                    if (bMap == null) {
                        return false;
                    } else {
                        bMap.recycle();
                    }
                }

            } catch (Exception e) {
                return false;
            }
            return true;
        }

        /**
         * For known images, success shows OnBoarding normally and failure takes the timeout path
         * into offline mode. For experience images, the stored experience is shown whatever the
         * result.
         */
        @Override
        protected void onPostExecute(Boolean loaded) {
            super.onPostExecute(loaded);
            if (loadType == LOAD_SERVER_KNOWN_IMAGES) {
                if (loaded) {
                    showOnLaunch();
                } else {
                    showOnLaunchOnTimeout();
                }
            }
            if (loadType == LOAD_EXPERIENCE_IMAGES) {
                showExperience(dataStorage.getExperience());
            }
        }
    }

    /**
     * Skipped when the settings disable the launch moment or it has already been shown once.
     * Landscape, or a false result from showAppTrigger, notifies observers that it was not
     * displayed.
     */
    private void showOnLaunch() {
        if (!this.sessionParams.settings.isDisabledOnLaunch() && !isOnLaunchShownOnce) {
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                Log.e(TAG, "showAppTrigger failed: device is in landscape mode.");
                notifyObservers(LorrinoResponseType.ON_LAUNCH_DISPLAYED, null, null, false);
                return;
            }
            if (!this.showAppTrigger("OnBoarding", null)) {
                notifyObservers(LorrinoResponseType.ON_LAUNCH_DISPLAYED, null, null, false);
            }
        }
    }

    /**
     * Used after a sync failure or a failed image preload. It switches both the settings and this
     * instance to offline mode before showing, so showAppTrigger takes the asset path. Offline
     * mode then stays on for later calls.
     */
    private void showOnLaunchOnTimeout() {
        if (!this.sessionParams.settings.isOnTimeoutDisableOnLaunch() && !isOnLaunchShownOnce) {
            this.sessionParams.settings.setOfflineMode(true);
            this.isOfflineMode = true;
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                Log.e(TAG, "showAppTrigger failed: device is in landscape mode.");
                notifyObservers(LorrinoResponseType.ON_LAUNCH_DISPLAYED, null, null, false);
                return;
            }
            if (!this.showAppTrigger("OnBoarding", null)) {
                notifyObservers(LorrinoResponseType.ON_LAUNCH_DISPLAYED, null, null, false);
            }
        }
    }

    /**
     * All stored actions go in one defineActions request, except in production or offline mode, or
     * when the session is not LIVE.
     */
    private void sendActionsToServer() {
        if (inProduction) {
            //If this a production session no need to upload actions.
            return;
        }
        if (isOfflineMode) {
            return;
        }
        if (DEBUG_LOG) {
            Log.d(TAG, "in sendActionsToServer");
        }
        actionsQueue = dataStorage.retrieveActions();
        if (actionsQueue != null) {
            synchronized (actionsQueue) {
                if (actionsQueue != null && !actionsQueue.isEmpty()) {
                    if (sessionState != LorrinoSessionState.LIVE) {
                        Log.e(TAG, "sendDynamicObjectsToServer failed: active session is not live");
                        return;
                    }
                    ActionsBody actionBody = new ActionsBody(dataStorage.getSessionId(), actionsQueue);
                    lorrinoApiService.defineActions(actionBody).enqueue(defineActionCallback);
                }
            }
        }
    }

    /**
     * Sends all stored moments in one request, under the same production, offline and LIVE rules,
     * and also requires sessionParams.
     */
    private void sendMomentsToServer() {
        if (inProduction) {
            //If this a production session no need to upload moments.
            return;
        }
        if (isOfflineMode) {
            return;
        }
        if (DEBUG_LOG) {
            Log.d(TAG, "in sendMomentsToServer");
        }
        momentsQueue = dataStorage.retrieveMoments();
        if (momentsQueue != null) {
            synchronized (momentsQueue) {
                if (momentsQueue != null && !momentsQueue.isEmpty()) {
                    if (sessionState != LorrinoSessionState.LIVE) {
                        Log.e(TAG, "sendMomentsToServer failed: active session is not live");
                        return;
                    }
                    if (sessionParams == null) {
                        Log.e(TAG, "Failed to send moments to server: session params are not initialized");
                        return;
                    }
                    MomentsBody momentsBody = new MomentsBody(dataStorage.getSessionId(), momentsQueue);
                    lorrinoApiService.defineMoments(momentsBody).enqueue(defineMomentCallback);
                }
            }
        }
    }

    /**
     * Builds a map from moment name to its show flag and sends it under APP_TRIGGERS_DEFINED. When
     * names repeat, the last one wins, and an empty list sends nothing.
     */
    private void notifyAboutAppTriggers(SyncRequestResponse response) {
        List<Moment> moments = response.moments;
        if (moments != null && !moments.isEmpty()) {
            Map<String, Boolean> momentsMap = new HashMap<>();
            for (Moment moment : moments) {
                momentsMap.put(moment.name, moment.show);
            }
            notifyObservers(LorrinoResponseType.APP_TRIGGERS_DEFINED,
                    "All defined app triggers with their 'show' values", null, momentsMap);
        }
    }

    /**
     * Returns the provider names as a list, or null when none are registered.
     */
    private List<String> getThirdPartyAnalyticsForGetExperience() {
        List<String> analyticsNames = null;
        if (thirdPartyAnalytics != null && !thirdPartyAnalytics.isEmpty()) {
            analyticsNames = new ArrayList<>(thirdPartyAnalytics.keySet());
        }
        return analyticsNames;
    }

    /**
     * When no old version is stored, the current version name is sent in its place. The method
     * then saves the version and replaces restClient and lorrinoApiService, which visitExp and
     * startSession use afterwards. Without a service it only logs.
     */
    private void getExperience(UserInfoProvider userInfoProvider, String code, int type) {
        GetExperienceBody getExperienceBody = new GetExperienceBody("Android", "1.0", apiKey,
                userInfoProvider.getVersionName(), userInfoProvider.getDeviceBrandName(),
                userInfoProvider.getDeviceModel(), userInfoProvider.getResolution(),
                "Android", userInfoProvider.getSystemVersion(), userInfoProvider.getDeviceId(),
                appOldVersion != null ? appOldVersion : userInfoProvider.getVersionName(),
                code, type, getThirdPartyAnalyticsForGetExperience(), actions, userEmail);
        userInfoProvider.saveOldVersion();
        restClient = new RestClient(apiKey, sessionParams == null ? 15000 : sessionParams.settings.getConnectionTimeout(),
                sessionParams == null ? 15000 : sessionParams.settings.getImageDownloadTimeout(),
                isOfflineMode, activity, isEnableHttps);
        lorrinoApiService = restClient.getLorrinoApiService();
        if (lorrinoApiService != null) {
            lorrinoApiService.getExperience(getExperienceBody).enqueue(getExperienceCallback);
        } else {
            Log.d(TAG, "getExperience network call cannot be done: Lorrino® is in offline mode");
        }
    }

    /***** Requests body function *****/

    private String getCaseNameFromRequest(RequestBody body) {
        String caseName = null;
        Buffer buffer = new Buffer();
        try {
            body.writeTo(buffer);
            String bodyString = buffer.readUtf8();
            CaseBody caseBody = new Gson().fromJson(bodyString, CaseBody.class);
            caseName = caseBody.getCaseName();
        } catch (Exception e) {
            Log.e(TAG, "Cannot get case name from request");
        }
        return caseName;
    }

    /**
     * Reads the body the same way as getCaseNameFromRequest, parsing it as DynamicObjectBody, and
     * returns null on any exception.
     */
    private String getDObjNameFromRequest(RequestBody body) {
        String dobjName = null;
        Buffer buffer = new Buffer();
        try {
            body.writeTo(buffer);
            String bodyString = buffer.readUtf8();
            DynamicObjectBody dynamicObjectBody = new Gson().fromJson(bodyString, DynamicObjectBody.class);
            dobjName = dynamicObjectBody.getdObjName();
        } catch (Exception e) {
            Log.e(TAG, "Cannot get dynamic object name from request");
        }
        return dobjName;
    }
}
