/*
 * Runs a one-to-one call screen for incoming or outgoing, voice or video calls, combining the
 * elviRia AV chat SDK with chat messages used as signalling between the two users. onCreate reads
 * the call type and conference id, binds views and asks for permissions, then startCall shows the
 * ringing UI and attaches this activity as the SDK listener. A caller sends a call message with a
 * fresh conference id, repeats tone messages and arms a 25-second missed-call timer, while a
 * callee answers by sending ANSWERED; both sides then reach joinConference. endCall runs its body
 * once, decides which missed-call or busy messages go out, and after two seconds leaves the
 * conference and finishes. An ongoing notification offers answer and end actions through broadcast
 * receivers that check a per-instance token.
 */
package com.pelrorel.social_core_lib.activities;


import com.pelrorel.resources.R;
import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.VolleySingleton;
import com.elviria.sdk.api.elviRiaCamera;
import com.elviria.sdk.api.elviRiaClient;
import com.elviria.sdk.api.sdk_error;
import com.elviria.sdk.api.ui.VideoPanel;
import com.elviria.sdk.interfaces.AVChatListener;
import com.elviria.sdk.interfaces.AudioController;
import com.elviria.sdk.interfaces.AudioControllerListener;
import com.elviria.sdk.interfaces.AudioRoute;
import com.elviria.sdk.interfaces.AudioRouteController;
import com.elviria.sdk.interfaces.Participant;
import com.elviria.sdk.interfaces.VideoController;
import com.elviria.sdk.interfaces.VideoControllerListener;
import com.elviria.sdk.interfaces.VideoDevice;
import com.elviria.sdk.interfaces.VideoRender;
import com.elviria.sdk.interfaces.elviRiaSdkResult;
import com.elviria.sdk.interfaces.elviRiaSdkResultListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The activity is itself the sensor, click and elviRia conference, audio, route and video
 * listener, so every callback lands on this one instance; the SDK listeners are attached only in
 * registerAvChatListeners.
 */
public class VideoCallActivity extends BaseActivity implements SensorEventListener, View.OnClickListener,
        AVChatListener, AudioControllerListener, AudioRouteController.AudioRouteControllerListener, VideoControllerListener {

    ImageView backgroundImage;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    TextView usernameView;
    private TextView inCallUsernameView;
    MediaPlayer ringtonePlayer;
    RelativeLayout incomingCallButtons;
    RelativeLayout connectedCallButtons;
    RelativeLayout meWrap;
    RelativeLayout connectedCallHeader;
    RelativeLayout incomingCallHeader;
    ImageView leftButton;
    ImageView centerButton;
    ImageView rightButton;
    ImageView muteButton;
    ImageView answerButton;
    ImageView ignoreButton;
    /**
     * Taken from GlobalData's secondary fetisher in onCreate; its user id addresses the ANSWERED
     * and CALL_ENDED messages, and onDestroy clears the global reference.
     */
    WPRFetisher remoteFetisher;
    private elviRiaClient client;
    // 1 incoming video, 2 outgoing video, 3 incoming voice, 4 outgoing voice
    private int callType;
    /**
     * Incoming calls read this from the intent extras; outgoing calls overwrite it with a new UUID
     * in sendCallMessage, and joinConference joins whichever value it holds.
     */
    private String conferenceId;
    /**
     * Mirrors the SDK record-mute state as toggled by the left button.
     */
    private boolean micEnabled = true;
    /**
     * Toggled by the right button in voice calls, and forced on for video and off for voice when
     * the remote participant joins.
     */
    private boolean speakerOn = false;
    VideoPanel localVideoPanel;
    VideoPanel remoteVideoPanel;
    /**
     * Shown while the proximity sensor reads near, and it swallows every touch so a cheek cannot
     * press buttons.
     */
    private View blackOverlay;
    TextView infoView;
    /**
     * Set only when an ANSWERED message from the remote user arrives; endCall uses it to choose
     * missed-call, busy and label behaviour.
     */
    private boolean callAnswered = false;
    /**
     * Set by endCall; onBackPressed then sends a CALL_ENDED message through sendBusyMessage.
     */
    boolean sendBusyOnExit = false;
    /**
     * onBackPressed finishes only once this is true, which happens two seconds after endCall.
     */
    boolean readyToFinish = false;
    /**
     * Starts true and is cleared by endCall, so the end sequence runs at most once however many
     * paths trigger it.
     */
    private boolean callActive = true;
    TextView secondaryUsernameView;
    TextView secondaryInfoView;
    TextView timerView1,timerView2,timerView3;

    /**
     * Set by the end and ignore buttons and by the missed-call timeout; a remote hang-up leaves it
     * false.
     */
    private boolean userEndedCall = false;

    private final int defaultCallState = 1;
    /**
     * Stamped when the remote participant joins; timerTicker measures elapsed time from it.
     */
    private long callStartTime = 0;
    private boolean audioInitialized = false;
    private VideoRender remoteRender = null;
    /**
     * Kept in step with onConferenceStateChanged.
     */
    private boolean conferenceJoined = false;
    /**
     * These two flags let openCameraAndPreview skip steps already done; onCameraStateChanged also
     * sets and clears them.
     */
    private boolean cameraOpened = false;
    private boolean previewOpened = false;
    /**
     * Values 6 and 7 lie outside the call types 1 to 4, so updateCallNotification can take either
     * a call type or one of these states.
     */
    private final int inCallNotificationType = 6;
    private final int endedNotificationType = 7;
    /**
     * Each pending-intent builder registers a new receiver and adds it here; onDestroy unregisters
     * every entry.
     */
    ArrayList<BroadcastReceiver> notificationReceivers = new ArrayList<BroadcastReceiver>();
    /**
     * Random per instance; it goes into every notification intent, and the receivers ignore
     * broadcasts that carry any other token.
     */
    private final String notificationToken = UUID.randomUUID().toString();
    /**
     * Single-thread scheduler that drives the tone loop; it is shut down when ANSWERED arrives or
     * endCall runs.
     */
    private ScheduledExecutorService timerExecutor;
    /**
     * Makes sendBusyMessage send at most one CALL_ENDED message.
     */
    private boolean endSent = false;
    /**
     * Set by the missed-call timer so endCall neither sends a second missed-call message nor sets
     * the busy flag.
     */
    private boolean timedOut = false;
    ChatMessage currentMessage;
    /**
     * Filled on the first camera switch and reused afterwards.
     */
    ArrayList<VideoDevice> videoDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The slide-in transition is set before super.onCreate so it applies to this activity's
        // entry animation.
        overridePendingTransition(R.anim.slide_in_from_bottom,0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_call);
        initOverlayViews();
        // Any exception during setup, for example a null secondary fetisher from GlobalData, is
        // only printed when debug logging is on, and no call is started.
        try {
            AdManager.getInstance().hideBanner();
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Without a callType extra the value stays 0, which takes the
                // camera-and-microphone branch below and is then treated by startCall as an
                // outgoing voice call.
                if (extras.containsKey("callType")) {
                    callType = extras.getInt("callType");
                }
                if (extras.containsKey("conferenceId")) {
                    conferenceId = extras.getString("conferenceId");
                }
            }
            bindViews();
            setClickListeners();
            initButtons();
            // The launching code must have stored the other user in GlobalData before this
            // activity starts.
            remoteFetisher = GlobalData.getInstance().getSecondaryFetisher();
            usernameView.setText(remoteFetisher.getUsername());
            secondaryUsernameView.setText(remoteFetisher.getUsername());
            inCallUsernameView.setText(remoteFetisher.getUsername());
            loadAvatar();
            // Voice calls need only the microphone. Video calls ask for the camera first, then the
            // microphone. Any denial ends the call, and only a full grant starts elviRia and the
            // ring/answer flow.
            if (callType == 3 || callType == 4){
                rightButton.setImageResource(R.drawable.call_speaker_off);
                requestPermissionsWithRationale(new String[]{Manifest.permission.RECORD_AUDIO}, null, new BaseActivity.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        startCall();
                    }

                    @Override
                    public void onDenied() {
                        endCall();
                    }
                });

            }else{
                requestPermissionsWithRationale(new String[]{Manifest.permission.CAMERA }, null, new BaseActivity.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        requestPermissionsWithRationale(new String[]{Manifest.permission.RECORD_AUDIO}, null, new BaseActivity.PermissionCallback() {
                            @Override
                            public void onGranted() {
                                startCall();
                            }

                            @Override
                            public void onDenied() {
                                endCall();
                            }
                        });
                    }

                    @Override
                    public void onDenied() {
                        endCall();
                    }
                });

            }

            // The call type doubles as the notification type here: 1 and 3 get Answer and Ignore
            // actions, 2 and 4 a Dismiss action; it runs as soon as the permission requests are
            // issued, before any grant.
            updateCallNotification(callType);
        } catch (Exception e) {
            if (isDebugLogging())
                e.printStackTrace();
        }

        // The keyboard is hidden after half a second, once the layout has settled.
        usernameView.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.hideKeyboard(usernameView);
            }
        }, 500);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // For incoming calls the mutex held in GlobalData is released one second after the screen
        // starts; the Handler is created on the UI thread, so the release runs there.
        if (callType == 3
                || callType == 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    GlobalData.getGlobal().releaseMutex();
                }
            }, 1000);
        }
    }

    private void startCall() {
        try {
            // elviRia is initialised only when the shared client is not yet authorized; the two
            // reflection exceptions are printed and the flow continues regardless.
            if (!elviRiaClient.sharedInstance().isAuthorized()){
                AppUtils.initElviRia(this);
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Every type other than 1 and 3 is treated as outgoing; type 2 maps to a VIDEO_CALL
        // message and any other value to VOICE_CALL.
        if (callType != 1 && callType != 3) {
            showOutgoingCall(callType == 2 ? ChatMessage.MessageType.VIDEO_CALL : ChatMessage.MessageType.VOICE_CALL);
        } else {
            showIncomingCall(callType);
        }
        // SDK callbacks reach this activity only after this registration, which follows the
        // ringing UI setup.
        registerAvChatListeners();
    }

    private void showIncomingCall(int callType) {
        // The tone loops until stopRingtone runs on answer, accept or end.
        playTone(this, R.raw.incomming_call_tone);
        connectedCallButtons.setVisibility(RelativeLayout.GONE);
        incomingCallButtons.setVisibility(RelativeLayout.VISIBLE);
        incomingCallHeader.setVisibility(RelativeLayout.VISIBLE);
        // Only types 1 and 3 set the secondary info text and track a screen; other values leave
        // both unchanged.
        if (callType == 3) {

            secondaryInfoView.setText(AppUtils.translate(this,"incoming_voice_call"));
            AppUtils.trackScreen(this, "Chat media audio call - In");

        }
        if (callType == 1) {

            secondaryInfoView.setText(AppUtils.translate(this,"incoming_video_call"));
            AppUtils.trackScreen(this, "Chat media video call - In");
        }
    }

    private void showOutgoingCall(ChatMessage.MessageType messageType){
        playTone(this, R.raw.outgoing_call_tone);
        infoView.setText(AppUtils.translate(this, AppUtils.translate(this, "calling")));
        connectedCallButtons.setVisibility(RelativeLayout.VISIBLE);
        incomingCallButtons.setVisibility(RelativeLayout.GONE);
        connectedCallHeader.setVisibility(RelativeLayout.VISIBLE);
        incomingCallHeader.setVisibility(RelativeLayout.GONE);
        if (messageType == ChatMessage.MessageType.VIDEO_CALL){
            LorrinoAnalytics.getInstance().trackOutgoingVideoCall(this);
            AppUtils.trackScreen(this, "Chat media video call - Out");
        }else if (messageType == ChatMessage.MessageType.VOICE_CALL){
            LorrinoAnalytics.getInstance().trackOutgoingVoiceCall(this);
            AppUtils.trackScreen(this, "Chat media audio call - Out");
        }
        // sendCallMessage must run first because it creates the conferenceId that the tone loop
        // reads; the missed-call timer then fires at 25 seconds and the first tone goes out at 3
        // seconds.
        sendCallMessage(messageType);
        startMissedCallTimer();

        startToneLoop();
    }

    private void sendCallMessage(ChatMessage.MessageType messageType) {
        // Each outgoing call gets a new UUID, stored as the GlobalData session name and carried in
        // the call message; joinConference later joins this same id.
        conferenceId = UUID.randomUUID().toString();
        GlobalData.getGlobal().setSessionName(conferenceId);

        currentMessage = new ChatMessage(messageType,
                Calendar.getInstance(),
                GlobalData.getInstance().getMySelf().getUserId(),
                ChatMessage.MessageOwner.MINE,
                conferenceId,GlobalData.getInstance().getSecondaryFetisher().getUserId(),
                GlobalData.getInstance().getMySelf().getUserId());

        // A null callback means the result of sending the call message is not observed here.
        sendChatMessage(currentMessage, null);
    }

    /**
     * Starts a ringing loop: 3 s after the call message, and then every 1
     * s, a VIDEO_TONE or VOICE_TONE message for this conference is sent to the callee. The loop
     * stops when ANSWERED arrives or endCall runs.
     */
    private void startToneLoop() {
        timerExecutor = Executors.newSingleThreadScheduledExecutor();
        timerExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Type 2 sends VIDEO_TONE; every other type sends VOICE_TONE.
                ChatMessage.MessageType messageType = callType==2?ChatMessage.MessageType.VIDEO_TONE:ChatMessage.MessageType.VOICE_TONE;
                ChatMessage toneMessage = new ChatMessage(messageType,
                        Calendar.getInstance(),
                        GlobalData.getInstance().getMySelf().getUserId(),
                        ChatMessage.MessageOwner.MINE,
                        conferenceId,GlobalData.getInstance().getSecondaryFetisher().getUserId(),
                        GlobalData.getInstance().getMySelf().getUserId());
                // This runs on the executor's own thread, not the UI thread, and uses
                // sendPubnubMessage instead of sendChatMessage.
                sendPubnubMessage(toneMessage);
            }
        }, 3, 1, TimeUnit.SECONDS);

    }

    private void bindViews() {
        remoteVideoPanel = (VideoPanel)findViewById(R.id.otherParticipant);
        blackOverlay = findViewById(R.id.blackOverlay);
        meWrap = (RelativeLayout)findViewById(R.id.meWrap);
        localVideoPanel = (VideoPanel)findViewById(R.id.me);
        // A transparent format plus media-overlay z-order lets the small local preview draw above
        // the full-screen remote video panel.
        localVideoPanel.getHolder().setFormat(PixelFormat.TRANSPARENT);
        localVideoPanel.setZOrderMediaOverlay(true);

        usernameView = (TextView)findViewById(R.id.username);
        infoView = (TextView) findViewById(R.id.info1);
        backgroundImage = (ImageView) findViewById(R.id.fullImageView);

        connectedCallHeader = (RelativeLayout)findViewById(R.id.connectedCallHeader);
        incomingCallHeader = (RelativeLayout)findViewById(R.id.incomingCallHeader);
        secondaryUsernameView = (TextView)findViewById(R.id.username2);
        secondaryInfoView = (TextView)findViewById(R.id.info2);
        timerView1 = (TextView)findViewById(R.id.timerTextView1);
        timerView2 = (TextView)findViewById(R.id.timerTextView2);
        timerView3 = (TextView)findViewById(R.id.timerTextView3);

        connectedCallButtons = (RelativeLayout) findViewById(R.id.connected_call_buttons);
        leftButton = (ImageView)findViewById(R.id.connecting_left_button);
        centerButton = (ImageView)findViewById(R.id.connecting_center_button);
        rightButton = (ImageView)findViewById(R.id.connecting_right_button);
        incomingCallButtons = (RelativeLayout) findViewById(R.id.incomming_call_buttons);
        answerButton = (ImageView)findViewById(R.id.calling_answer_button);
        ignoreButton = (ImageView)findViewById(R.id.calling_ignore_button);
        inCallUsernameView  = (TextView)findViewById(R.id.inVideoChatUsername);
        muteButton = (ImageView) findViewById(R.id.mute);
    }

    private void setClickListeners() {
        //apply listeners for clicks
        answerButton.setOnClickListener(this);
        ignoreButton.setOnClickListener(this);
        centerButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);

        //transparent overlay screen to prevent accidental events
        blackOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so while the overlay is visible nothing
                // underneath receives events.
                return true;
            }
        });
    }

    private void initButtons() {
        // Each call button gets a touch-fade press effect.
        AppUtils.enableTouchFade(answerButton);
        AppUtils.enableTouchFade(ignoreButton);
        AppUtils.enableTouchFade(centerButton);
        AppUtils.enableTouchFade(rightButton);
        AppUtils.enableTouchFade(leftButton);

    }

    private void registerAvChatListeners() {
        //elviRia setup
        try {
            // The shared client is stored for later calls; if sharedInstance throws, client stays
            // null, which leaveConference checks for.
            client = elviRiaClient.sharedInstance();
            client.getAVChat().setListener(this);
            client.getAVChat().getVideoController().setListener(this);
            client.getAVChat().getAudioController().setListener(this);
            client.getAVChat().getAudioController().getAudioRouteController().setListener(this);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void joinConference() {
        // The visibility change is posted to the UI thread because joinConference is reached from
        // message callbacks as well as from clicks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectedCallButtons.setVisibility(RelativeLayout.VISIBLE);
                incomingCallButtons.setVisibility(RelativeLayout.GONE);
            }
        });

        // Types 1 and 2 use video-chat audio routing; every other type uses voice-chat routing and
        // turns on the proximity sensor.
        if (callType != 1 && callType != 2) {
            client.getAVChat().getAudioController().setAudioRouteMode(AudioController.AudioRouteMode.AudioRouteModeVoiceChat);
            registerProximitySensor();
        }else{
            client.getAVChat().getAudioController().setAudioRouteMode(AudioController.AudioRouteMode.AudioRouteModeVideoChat);
        }

        // audioInitialized is set only when initAudio reports OK, so leaveConference
        // uninitialises audio only if it was really set up.
        client.getAVChat().getAudioController().initAudio(new elviRiaSdkResultListener() {
            @Override
            public void onResult(elviRiaSdkResult sdkResult) {
                if (sdkResult.getResult() == sdk_error.OK) {
                    audioInitialized = true;
                }
            }
        });

        try {
            // With a null participant id the local panel is bound as the preview target; remote
            // participants are bound by id later in onParticipantJoined.
            client.getAVChat().getVideoController().bindRender(null, localVideoPanel);
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        client.getAVChat().join(conferenceId, "");
        // The notification switches to the in-call form with an End call action.
        updateCallNotification(inCallNotificationType);
    }

    @Override
    public void onDestroy() {
        // Releases the background avatar image held by the view.
        ImageUtils.clearImage(backgroundImage,this);
        // Removing the ticker stops its self-reposting every 500 ms.
        uiHandler.removeCallbacks(timerTicker);
        // Clears the global remote user so later screens do not pick up this call's user.
        GlobalData.getInstance().setSecondaryFetisher((WPRFetisher)null);
        super.onDestroy();
        // Every receiver registered by the pending-intent builders is unregistered here, after
        // super.onDestroy.
        for (BroadcastReceiver b : notificationReceivers) {
            unregisterReceiver(b);
        }
    }

    private void sendBusyMessage() {
        // The endSent flag caps this at one CALL_ENDED message even though both the missed-call
        // callback and onBackPressed call it.
        if (!endSent) {
            endSent = true;
            // Despite the method name the message type is CALL_ENDED; when the remote side runs
            // this screen, its showChatMessage ends the call on either BUSY or CALL_ENDED.
            ChatMessage endMessage = new ChatMessage(ChatMessage.MessageType.CALL_ENDED,
                    Calendar.getInstance(),
                    remoteFetisher.getUserId(),
                    ChatMessage.MessageOwner.MINE,
                    UUID.randomUUID().toString(),
                    remoteFetisher.getUserId(),
                    GlobalData.getInstance().getMySelf().getUserId());
            if (isDebugLogging()){
                Log.d(getClass().getName(), "Sending busy");
            }
            sendChatMessage(endMessage, null);
        }
    }

    private void loadAvatar(){
        RequestQueue queue = VolleySingleton.getInstance(this).getRequestQueue();
        // The URL depends on the background view's width, so the cache lookup below only hits for
        // an image built at the same width.
        final String imageUrl = ImageUtils.buildImageUrl(remoteFetisher.getDisplayProfilePicture(true), AppUtils.getViewWidth(backgroundImage), 0, AppTypes.MaskType.NO_MASK,0,70);
        // A cache hit decodes the stored bytes at once on this thread; a miss queues a network
        // ImageRequest.
        Cache.Entry cacheEntry = queue.getCache().get(imageUrl);
        if (cacheEntry == null) {
            // The listener is raw-typed, so onResponse receives an Object and casts it to Bitmap.
            ImageRequest request = new ImageRequest(imageUrl, new Response.Listener() {
                public void showBitmap(Bitmap b) {
                    ImageUtils.applyMask(VideoCallActivity.this, backgroundImage, b, R.drawable.mask_android, null, false);
                }

                @Override
                public void onResponse(Object bitmap) {
                    showBitmap((Bitmap) bitmap);
                }
            }, AppUtils.getViewWidth(backgroundImage), 0, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a failed download a generated large avatar, chosen by the user's
                            // gender code, is masked into the background instead.
                            Bitmap bitmap = AppUtils.getBigAvatar(AppUtils.getAppContext(),AppUtils.getViewWidth(backgroundImage),remoteFetisher.getGender().getCode());
                            ImageUtils.applyMask(VideoCallActivity.this, backgroundImage, bitmap, R.drawable.mask_android, null, false);
                        }
                    });
            queue.add(request);
        }else{
            Bitmap b = BitmapFactory.decodeByteArray(cacheEntry.data, 0, cacheEntry.data.length);
            ImageUtils.applyMask(this, backgroundImage, b, R.drawable.mask_android,null,false);
        }
    }

    @Override
    public void showChatMessage(final ChatMessage message) {
        super.showChatMessage(message);
        // Only messages from the current remote user affect the call; all others go only to the
        // base handling.
        if (remoteFetisher != null && message.getSenderId().equals(remoteFetisher.getUserId())) {
            // On the caller's side ANSWERED stops the missed-call timer, the ringtone and the tone
            // loop before joining the conference.
            if (message.getType() == ChatMessage.MessageType.ANSWERED) {
                callAnswered = true;
                if (missedCallTimer != null) {
                    missedCallTimer.cancel();
                }

                stopRingtone();
                if (timerExecutor != null) {
                    timerExecutor.shutdown();
                }

                infoView.post(new Runnable() {
                    @Override
                    public void run() {
                        infoView.setText(AppUtils.translate(VideoCallActivity.this,AppUtils.translate(VideoCallActivity.this,"connecting")));
                    }
                });

                joinConference();
            } else if (message.getType() == ChatMessage.MessageType.BUSY || message.getType() == ChatMessage.MessageType.CALL_ENDED) {
                endCall();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The answer button is the only way, besides the notification action, to reach acceptCall.
        if (v.getId() == R.id.calling_answer_button) {
            acceptCall();
        } else if (v.getId() == R.id.connecting_center_button || v.getId() == R.id.calling_ignore_button) {
            // Ending and ignoring share one path; marking the user as the one who ended the call
            // drives the missed-call and busy decisions in endCall.
            userEndedCall = true;
            endCall();
        }else if (v.getId() == R.id.connecting_right_button){
            // For video calls the right button switches cameras; for voice calls it toggles the
            // speakerphone.
            if (callType == 1 || callType == 2){
                try {
                    if (videoDevices==null) videoDevices = elviRiaClient.sharedInstance().getAVChat().getVideoController().getDeviceList();
                    VideoDevice activeDevice = elviRiaClient.sharedInstance().getAVChat().getVideoController().getActiveDevice();
                    for (int i=0;i<videoDevices.size();i++){
                        VideoDevice device = videoDevices.get(i);
                        // Only devices named FRONT and BACK swap: the first device opposite the
                        // active one becomes active and the method returns; an active device with
                        // any other name changes nothing.
                        if (activeDevice.getName().equals("FRONT") && device.getName().equals("BACK")){
                            elviRiaClient.sharedInstance().getAVChat().getVideoController().setActiveDevice(device);
                            return;
                        }else if (activeDevice.getName().equals("BACK") && device.getName().equals("FRONT")){
                            elviRiaClient.sharedInstance().getAVChat().getVideoController().setActiveDevice(device);
                            return;
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }else{
                //using as a speaker
                if (speakerOn) {
                    rightButton.setImageResource(R.drawable.call_speaker_off);
                } else {
                    rightButton.setImageResource(R.drawable.call_speaker_on);
                }

                // The icon is set for the new state before the flag flips, so icon and
                // speakerphone always agree.
                speakerOn = !speakerOn;
                AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                audioManager.setSpeakerphoneOn(speakerOn);
            }
        }else if (v.getId() == R.id.connecting_left_button) {

            if (micEnabled) {
                // Uses the client stored by registerAvChatListeners, so muting needs startCall to
                // have run.
                client.getAVChat().getAudioController().setRecordMuted(true);
                micEnabled = false;
                muteButton.setVisibility(View.VISIBLE);
                leftButton.setImageResource(R.drawable.mute_big);
            } else {
                client.getAVChat().getAudioController().setRecordMuted(false);
                micEnabled = true;
                muteButton.setVisibility(View.GONE);
                leftButton.setImageResource(R.drawable.connecting_left_button);

            }
        }
    }

    private void acceptCall() {
        // On the callee side answering stops the ringtone but leaves callAnswered unchanged; that
        // flag is set only by an incoming ANSWERED message.
        stopRingtone();
        infoView.post(new Runnable() {
            @Override
            public void run() {
                infoView.setText(AppUtils.translate(VideoCallActivity.this,AppUtils.translate(VideoCallActivity.this,"connecting")));
            }
        });
        // The caller's showChatMessage joins the conference when this ANSWERED message arrives.
        sendChatMessage(new ChatMessage(ChatMessage.MessageType.ANSWERED,
                Calendar.getInstance(),
                remoteFetisher.getUserId(),
                ChatMessage.MessageOwner.MINE,
                UUID.randomUUID().toString(),
                remoteFetisher.getUserId(),
                GlobalData.getInstance().getMySelf().getUserId()), null);
        incomingCallHeader.setVisibility(View.GONE);
        connectedCallHeader.setVisibility(View.VISIBLE);
        joinConference();
    }

    private void endCall() {
        if (isDebugLogging()) {
            Log.d(getClass().getName(), "EndCall");
        }

        // The callActive guard turns repeated calls from buttons, remote messages, a participant
        // leaving or the timer into no-ops.
        if (callActive) {
            // Buttons are dimmed and disabled on the UI thread because endCall can run on the
            // missed-call timer's thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.setAlphaCompat(incomingCallButtons,.5f);
                    AppUtils.setAlphaCompat(connectedCallButtons,.5f);

                    answerButton.setEnabled(false);
                    ignoreButton.setEnabled(false);
                    leftButton.setEnabled(false);
                    centerButton.setEnabled(false);
                    rightButton.setEnabled(false);
                }
            });

            if (timerExecutor!=null){timerExecutor.shutdown();}

            callActive = false;

            // A missed-call message goes out only for an unanswered outgoing call that the user
            // ended before the timeout; for example, hanging up after 10 seconds sends it, while
            // at 25 seconds onNoAnswer has already sent it and timedOut skips this.
            if( !timedOut && !callAnswered &&  (callType == 2 || callType == 4) && userEndedCall) {
                sendMissedCallMessage();
            }
            // The busy-on-exit flag is set when the call did not time out and either an incoming
            // call was never answered or the user ended it; for example, tapping Ignore on an
            // incoming voice call sets it.
            if (!timedOut &&
                    ((
                        (!callAnswered && (callType == 1 || callType == 3))
                    ) || userEndedCall )){
                sendBusyOnExit = true;
            }
            // The proximity listener is only removed for voice types, matching where it is
            // registered.
            if (callType == 4 || callType == 3) {
                if (sensorManager != null) sensorManager.unregisterListener(this);
            }

            if (missedCallTimer != null) {
                missedCallTimer.cancel();
            }

            stopRingtone();

            updateCallNotification(endedNotificationType);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The label reads ended unless an unanswered outgoing call was ended by
                    // something other than the user, such as a remote busy or hang-up, in which
                    // case it reads busy.
                    if (callAnswered || !(callType == 2 || callType == 4) || userEndedCall) {
                        infoView.setText(AppUtils.translate(VideoCallActivity.this, "ended"));
                        secondaryInfoView.setText(AppUtils.translate(VideoCallActivity.this, "ended"));

                    } else {
                        infoView.setText(AppUtils.translate(VideoCallActivity.this,"busy"));
                        secondaryInfoView.setText(AppUtils.translate(VideoCallActivity.this,"busy"));
                    }
                    // The two-second delay keeps the final label visible; then the conference is
                    // left, finishing is allowed and onBackPressed sends any pending busy message
                    // and closes the screen.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            leaveConference();
                            readyToFinish = true;
                            onBackPressed();
                        }
                    }, 2000);
                }
            });

        }
    }

    public void leaveConference(){
        // This leaves the conference and uninitialises audio; the guard lets it run
        // safely when the client was never created, for example after a permission denial.
        if (client==null || client.getAVChat()==null)return;
        // The camera and remote render are released before leaving the conference.
        releaseCamera();
        client.getAVChat().leave();
        // Audio is uninitialised only when initAudio reported OK; the listener clears the flag
        // once uninit succeeds.
        if (audioInitialized)
        client.getAVChat().getAudioController().uninitAudio(new elviRiaSdkResultListener() {
            @Override
            public void onResult(elviRiaSdkResult sdkResult) {
                if (sdkResult.getResult() == sdk_error.OK) {
                    audioInitialized = false;
                }
            }
        });
    }

    public void releaseCamera(){
        try {
            // The remote render is unbound before the camera is closed.
            unbindRemoteRender();
            // Any exception here, including one from a null client, is printed so leaving can
            // continue.
            client.getAVChat().getVideoController().closeCamera();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unbindRemoteRender(){

        // Does nothing while remoteRender is null.
        if (remoteRender!=null){
            try {
                client.getAVChat().getVideoController().unbindRender(null, remoteRender);
                remoteRender = null;
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A java.util.Timer runs its task on its own background thread, not the UI thread.
     */
    Timer missedCallTimer;

    /**
     * Armed only for outgoing calls; 25000 ms after the call message, an unanswered call is marked
     * timed out and user-ended before onNoAnswer, so endCall skips the duplicate missed-call
     * message and shows ended.
     */
    private void startMissedCallTimer() {
        missedCallTimer = new Timer();
        missedCallTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!callAnswered) {
                    timedOut = true;
                    userEndedCall = true;
                    onNoAnswer();
                }
            }
        }, 25000);
    }

    /**
     * The missed-call message is sent before endCall; its callback then sends CALL_ENDED.
     */
    private void onNoAnswer() {
        sendMissedCallMessage();
        endCall();
    }

    private void sendMissedCallMessage() {

        // Type 2 records a missed video call; every other type records a missed voice call.
        ChatMessage.MessageType messageType = callType == 2 ? ChatMessage.MessageType.MISSED_VIDEO_CALL : ChatMessage.MessageType.MISSED_VOICE_CALL;
        ChatMessage message = new ChatMessage(messageType,
                Calendar.getInstance(),
                GlobalData.getInstance().getMySelf().getUserId(),
                ChatMessage.MessageOwner.MINE,
                UUID.randomUUID().toString(),
                GlobalData.getInstance().getSecondaryFetisher().getUserId(),
                GlobalData.getInstance().getMySelf().getUserId());
        // Whether the server send succeeds or fails, a CALL_ENDED message follows, which endSent
        // limits to one.
        sendChatMessage(message, new ChatSendCallback() {
            @Override
            public void onSuccess(boolean fromServer) {
                if (isDebugLogging()){
                    Log.d(getClass().getName(), "Sent server missed call success");
                }
                sendBusyMessage();
            }

            @Override
            public void onFailure() {

                if (isDebugLogging()){
                    Log.d(getClass().getName(), "Error sending missed call");
                }

                sendBusyMessage();
            }
        });
    }

    /**
     * Any new intent delivered to this running screen is ignored, so callType and conferenceId
     * stay as read in onCreate.
     */
    @Override
    public void onNewIntent(Intent intent) {

    }

    private void registerProximitySensor() {
        // Called from joinConference for voice routing and again when a voice participant joins.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor =sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(this,proximitySensor,SensorManager.SENSOR_DELAY_NORMAL);
    }


    /**
     * Sensor related callbacks
     */

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {

            // A reading of 0 is treated as near and shows the touch-blocking overlay; any other
            // reading hides it.
            if (event.values[0] == 0) {
                if (blackOverlay.getVisibility()== View.GONE)
                    blackOverlay.setVisibility(View.VISIBLE);
            }else{
                if (blackOverlay.getVisibility()==View.VISIBLE)
                    blackOverlay.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * The tone loops until stopRingtone stops it, and plays only when sound is
     * enabled in preferences.
     */
    public void playTone(Context context, int audioId) {
        if (AppPreferences.getInstance().isSoundOn(context)) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Audio mode is set to normal before the ringtone starts.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            // When sound is off in preferences no player is created, so ringtonePlayer stays null
            // and stopRingtone does nothing.
            ringtonePlayer = MediaPlayer.create(context, audioId);
            ringtonePlayer.setLooping(true);
            ringtonePlayer.start();
        }
    }

    /**
     * Stops the looping ringtone; it is called on answer, on accept and on
     * end.
     */
    public void stopRingtone(){
        if (ringtonePlayer!=null) {
            if (ringtonePlayer.isPlaying()) {
                ringtonePlayer.stop();
            }
            // Releasing and nulling the player makes later stopRingtone calls no-ops.
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
    }


    @Override
    public void onParticipantJoined(Participant participant, String avChatInstance) {
        if (isDebugLogging()){
            Log.d(getClass().getName(), "onParticipantJoined");
        }
        try {
            // For video types the remote participant is bound to the remote panel at high
            // resolution, then the UI switches to full video, the timer starts, speakerphone is
            // forced on and the camera is opened.
            if (callType == 2 || callType == 1) {
                client.getAVChat().getVideoController().setActiveResolution(VideoController.ResolutionLevel.ResolutionLevelHigh);
                client.getAVChat().getVideoController().bindRender(participant.getID(), remoteVideoPanel);
                client.getAVChat().getVideoController().registerRemote(participant.getID());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        remoteVideoPanel.setVisibility(View.VISIBLE);
                        meWrap.setVisibility(View.VISIBLE);
                        backgroundImage.setVisibility(View.GONE);
                        timerView3.setVisibility(View.VISIBLE);
                        inCallUsernameView.setVisibility(View.VISIBLE);
                        // The start time is stamped on the UI thread just before the ticker's
                        // first run, so the timer begins at 00 : 00 : 00.
                        callStartTime = Calendar.getInstance().getTimeInMillis();
                        uiHandler.postDelayed(timerTicker,0);

                        incomingCallHeader.setVisibility(View.GONE);
                        connectedCallHeader.setVisibility(View.GONE);

                        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                        speakerOn = true;
                        audioManager.setSpeakerphoneOn(speakerOn);


                    }
                });
                // Opening the camera is not posted to the UI thread; onCameraStateChanged then
                // starts the preview and transmission.
                openCameraAndPreview();

            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For voice calls the info labels give way to the two voice timers,
                        // speakerphone is forced off and the proximity sensor is registered.
                        infoView.setVisibility(View.GONE);
                        secondaryInfoView.setVisibility(View.GONE);
                        callStartTime = Calendar.getInstance().getTimeInMillis();
                        timerView1.setVisibility(View.VISIBLE);
                        timerView2.setVisibility(View.VISIBLE);
                        uiHandler.postDelayed(timerTicker,0);

                        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                        speakerOn = false;
                        audioManager.setSpeakerphoneOn(speakerOn);
                        registerProximitySensor();
                    }
                });
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onParticipantLeft(Participant participant) {
        if (isDebugLogging()){
                Log.d(getClass().getName(), "onParticipantLeft");
        }
        // The remote side leaving ends the call without marking it as user-ended.
        endCall();
    }

    @Override
    public void onConferenceStateChanged(AVChatListener.ConferenceState conferenceState, sdk_error sdkError) {
        if (isDebugLogging()){
                Log.d(getClass().getName(), "onConferenceStateChanged : " + conferenceState);
        }

        // A successful join sets the flag, a failed join is ignored, a disconnect clears it, and
        // every other state leaves it unchanged.
        if (conferenceState == ConferenceState.Joined && sdkError == sdk_error.OK)
            conferenceJoined = true;
        else if (conferenceState == ConferenceState.Joined && sdkError != sdk_error.OK)
            return;
        else if (conferenceState == ConferenceState.Disconnected)
            conferenceJoined = false;
    }

    /**
     * This and the following SDK callbacks only log when debug logging is on; none of them changes
     * call state.
     */
    @Override
    public void onReceiveData(String s, byte[] bytes) {
        if (isDebugLogging()){
            Log.d(getClass().getName(), "onReceiveData");
        }
    }

    @Override
    public void onConferenceError(sdk_error sdkError) {
        if (isDebugLogging()){
            Log.d(getClass().getName(), "onConferenceError");
        }
    }

    @Override
    public void onNetworkReliability(int i) {
        if (isDebugLogging()){
            Log.d(getClass().getName(), "onNetworkReliability");
        }
    }

    @Override
    public void onSecurityState(boolean b) {
        if (isDebugLogging()){
            Log.d(getClass().getName(), "onSecurityState");
        }
    }

    @Override
    public void onAudioTransmitStateChanged(boolean b, sdk_error sdkError) {
        if (isDebugLogging()){
            Log.d(getClass().getName(), "onAudioTransmitStateChanged");
        }
    }

    @Override
    public void onAudioReceiveStateChanged(boolean b, sdk_error sdkError) {
        if (isDebugLogging()){
            Log.d(getClass().getName(), "onAudioReceiveStateChanged");
        }
    }

    @Override
    public void onMicrophoneStateChange(boolean b, sdk_error sdkError) {
        if (isDebugLogging()){
            Log.d(getClass().getName(), "onMicrophoneStateChange");
        }
    }

    @Override
    public void onSpeakerStateChange(boolean b, sdk_error sdkError) {
        if (isDebugLogging()){
            Log.d(getClass().getName(), "onSpeakerStateChange");
        }
    }

    @Override
    public void onAudioRouteChanged(AudioRoute audioRoute, AudioRoute audioRoute1) {
        if (isDebugLogging()){
            Log.d(getClass().getName(), "onAudioRouteChanged");
        }
    }

    @Override
    public void onRemoteVideoStateChanged(String s, RemoteVideoState remoteVideoState, int i, int i1, sdk_error sdkError) {
        if (isDebugLogging()){
            Log.d(getClass().getName(), "onRemoteVideoStateChanged");
        }
    }

    @Override
    public void onAudioStateChange(AudioControllerListener.AudioState audioState) {
    }

    /**
     * Synchronized so concurrent calls on this activity cannot open the camera or preview twice.
     */
    public synchronized void openCameraAndPreview(){
        // Whichever step is still closed gets opened; for example, with the camera open and the
        // preview closed only openPreview runs, and with both open nothing runs.
        if (!cameraOpened){
            client.getAVChat().getVideoController().openCamera();
            cameraOpened = true;
            if (!previewOpened){
                client.getAVChat().getVideoController().openPreview();
                previewOpened = true;
            }
        }else{
            if (!previewOpened){
                client.getAVChat().getVideoController().openPreview();
                previewOpened = true;
            }
        }
    }

    @Override
    public void onCameraStateChanged(elviRiaCamera.elviRiaCameraState camState, String s, int i, int i1, int i2, sdk_error sdkError) {
        // Transmission starts only from here, once the SDK reports the camera open; a close shuts
        // the preview and clears both flags so the next openCameraAndPreview reopens both.
        if (camState == elviRiaCamera.elviRiaCameraState.CameraOpened){
            client.getAVChat().getVideoController().openPreview();
            client.getAVChat().getVideoController().startTransmit();
            cameraOpened = true;
            previewOpened = true;
        }else if (camState == elviRiaCamera.elviRiaCameraState.CameraClosed){
            client.getAVChat().getVideoController().closePreview();
            cameraOpened = false;
            previewOpened = false;
        }

    }



    @Override
    public void onTransmitStateChanged(boolean b, sdk_error sdkError) {


    }

    @Override
    public void onVideoPreviewStateChanged(boolean b, sdk_error sdkError) {
    }

    Handler uiHandler = new Handler();
    Runnable timerTicker = new Runnable() {
        @Override
        public void run() {
            // Elapsed seconds split into hours, minutes and seconds; for example 3725 seconds
            // gives h=1, m=2, s=5 and shows 01 : 02 : 05, and hours are not wrapped.
            int duration = (int)((System.currentTimeMillis()-callStartTime)/1000);
            final int s = duration%60;
            int m = (duration/60)%60;
            final int h = ((duration/60)/60);

            timerView1.setText(String.format("%02d : %02d : %02d", h,m,s));
            timerView2.setText(String.format("%02d : %02d : %02d", h,m,s));
            timerView3.setText(String.format("%02d : %02d : %02d", h,m,s));

            // The ticker redraws every 500 ms so the seconds label never lags by a full second. It
            // reposts itself until onDestroy removes it.
            uiHandler.postDelayed(this,500);
        }
    };

    /**
     * Every state uses notification id 1, so each call replaces the previous notification.
     */
    private void updateCallNotification(int notificationType) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // The ended state cancels the notification and returns without building a new one.
        if (notificationType==endedNotificationType){
            mNotificationManager.cancel(1);
            return;
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.whiplr_icon)
                .setContentTitle(getString(R.string.appDisplayableName))
                .setAutoCancel(true);
        mBuilder.setPriority(NotificationCompat.PRIORITY_LOW );
        String contentText = "";
        // Types 1 and 3 are incoming and get Answer and Ignore actions, types 2 and 4 are outgoing
        // and get Dismiss, and the in-call state gets End call; any other value yields a
        // notification with empty text.
        if (notificationType == 1){
            //show open buttons
            mBuilder.addAction(R.drawable.video_notification, "Answer", answerPendingIntent(1));
            mBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Ignore", endCallPendingIntent(1));
            mBuilder.setOngoing(true);
            contentText = AppUtils.translate(this,"vid_cal_from") + " "+remoteFetisher.getUsername();
        }else if (notificationType == 3){
            mBuilder.addAction(android.R.drawable.ic_menu_call, "Answer", answerPendingIntent(1));
            mBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Ignore", endCallPendingIntent(1));
            mBuilder.setOngoing(true);
            // As in the video case above, the username is appended after translating.
            contentText = AppUtils.translate(this,"voice_cal_from") + " "+remoteFetisher.getUsername();
        }else if (notificationType == 4){
            mBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Dismiss", endCallPendingIntent(1));
            mBuilder.setOngoing(true);
            contentText = AppUtils.translate(this,"calling") + " "+remoteFetisher.getUsername();
        }else if (notificationType == 2){
            mBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Dismiss", endCallPendingIntent(1));
            mBuilder.setOngoing(true);
            contentText = AppUtils.translate(this,"calling") + " "+remoteFetisher.getUsername();
        }else if (notificationType == inCallNotificationType){
            if (callType == 1 || callType == 2){
                // The in-call state picks its text from callType, not from the notificationType
                // argument, which is fixed to inCallNotificationType.
                contentText = "In a video call with "+" "+remoteFetisher.getUsername();
            }
            if (callType == 3 || callType == 4){
                contentText = "In a voice call with "+" "+remoteFetisher.getUsername();
            }
            mBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "End call", endCallPendingIntent(1));
            mBuilder.setOngoing(true);
        }
        mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(contentText));
        // Posting under id 1 replaces whatever call notification was showing.
        mNotificationManager.notify(1, mBuilder.build());
    }

    public PendingIntent endCallPendingIntent( int notificationId ) {
        Intent intent = new Intent ( "com.pelrorel.social_core_lib.activities.VideoCallActivity$CallsNotificationsBroadcast" );
        // Restricting the intent to this app's package keeps the broadcast inside the app.
        intent.setPackage(getPackageName());
        intent.putExtra("NOTIFICATION_ID", notificationId);
        intent.putExtra("NOTIFICATION_TOKEN", notificationToken);

        IntentFilter filter = new IntentFilter("com.pelrorel.social_core_lib.activities.VideoCallActivity$CallsNotificationsBroadcast");
        EndCallReceiver receiver = new EndCallReceiver();
        // A new receiver is registered on every call and recorded so onDestroy can unregister it.
        registerReceiver(receiver, filter);
        notificationReceivers.add(receiver);
        // With request code 0 and FLAG_UPDATE_CURRENT, the same action yields the same
        // PendingIntent with its extras replaced by these.
        return PendingIntent.getBroadcast( this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
    }

    public PendingIntent answerPendingIntent( int notificationId ) {
        Intent intent = new Intent ( "com.pelrorel.social_core_lib.activities.VideoCallActivity$CallsNotificationsAnswerBroadcast" );
        // Built like the end intent but with its own action, so AnswerCallReceiver rather than
        // EndCallReceiver handles it.
        intent.setPackage(getPackageName());
        intent.putExtra("NOTIFICATION_ID", notificationId);
        intent.putExtra("NOTIFICATION_TOKEN", notificationToken);
        IntentFilter filter = new IntentFilter("com.pelrorel.social_core_lib.activities.VideoCallActivity$CallsNotificationsAnswerBroadcast");
        AnswerCallReceiver receiver = new AnswerCallReceiver();
        registerReceiver(receiver,filter);
        notificationReceivers.add(receiver);
        return PendingIntent.getBroadcast( this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the screen on its own; it only sends a pending
        // busy message, and finishing waits for readyToFinish.
        if (sendBusyOnExit)
            sendBusyMessage();
        if (readyToFinish){
            finish();
            // The slide-out transition matches the slide-in set in onCreate.
            overridePendingTransition(0,R.anim.slide_out_to_bottom);
        }
    }

    public class EndCallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts carrying another instance's token, or none, are ignored.
            if (!notificationToken.equals(intent.getStringExtra("NOTIFICATION_TOKEN"))) {
                return;
            }

            // Closing system dialogs collapses the notification shade after the action is tapped.
            Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(closeIntent);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id comes from the intent extras and defaults to -1.
            mNotificationManager.cancel(intent.getIntExtra("NOTIFICATION_ID", -1));
            // userEndedCall is not set here, so ending an unanswered outgoing call from the
            // notification shows busy and sends no missed-call message.
            endCall();
        }
    }

    public class AnswerCallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The same token check as the end receiver keeps other instances' answers out.
            if (!notificationToken.equals(intent.getStringExtra("NOTIFICATION_TOKEN"))) {
                return;
            }

            Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(closeIntent);

            // Answering from the notification follows the same path as the on-screen answer
            // button.
            acceptCall();

        }
    }

}
