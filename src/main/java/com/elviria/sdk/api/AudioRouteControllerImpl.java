/*
 * Keeps the device's audio output on one of four fixed routes (earpiece, speaker, wired headphone,
 * Bluetooth) and reports each change to a listener. The constructor starts a private looper
 * thread, and init, setRoute, the headset-plug broadcast and the Bluetooth connect and disconnect
 * callbacks each post a Runnable to its Handler, so route decisions run one at a time on that
 * thread and end in changeRoute. changeRoute marks only the target route active, starts or stops
 * Bluetooth or sets the speakerphone through AudioManager, records the result in user_route and
 * posts the notification to the main loop. setRoute applies a route only after the AVChatMode init
 * has finished on the handler thread; earlier requests are kept in user_route_before_init for that
 * init to use. uninit releases Bluetooth, unregisters the receiver and restores the speakerphone
 * state captured at start.
 */
package com.elviria.sdk.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.elviria.sdk.api.AudioManagerImpl.AVChatMode;
import com.elviria.sdk.interfaces.AudioRoute;
import com.elviria.sdk.interfaces.AudioRouteController;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The same object is registered as the BroadcastReceiver for ACTION_HEADSET_PLUG and as the
 * BluetoothManagerImpl listener, so all event sources update this one set of fields on the handler
 * thread.
 */
@SuppressLint("NewApi")
class AudioRouteControllerImpl extends BroadcastReceiver implements BluetoothManagerImpl.BluetoothListener, AudioRouteController {

	private static final String TAG = "AudioRouteControllerImpl";

    /**
     * Set on the handler thread when init registers this receiver and cleared by uninit, so the
     * receiver is registered at most once and unregistered only if registered.
     */
    private boolean _intent_registered = false;

    /**
     * Set at once by either init overload before any work is posted, so a second init returns
     * early even while the first is still pending on the handler; only uninit clears it.
     */
    private boolean _initialized = false;

	/**
	 * Created only when the BLUETOOTH permission check passes; otherwise it stays null and every
	 * Bluetooth path checks for null first.
	 */
	private BluetoothManagerImpl bluetooth = null;

    /**
     * Routes are created once and compared by reference: changeRoute tests to_route != user_route
     * with ==, so only these instances, as handed out by getRoutes, are recognised as the current
     * route.
     */
    private AudioRouteImpl earpiece_route  = new AudioRouteImpl("Earpiece", AudioRouteId.Earpiece);
    private AudioRouteImpl speaker_route   = new AudioRouteImpl("Speaker",  AudioRouteId.Speaker);
    private AudioRouteImpl bluetooth_route = new AudioRouteImpl("Bluetooth",AudioRouteId.Bluetooth);
    private AudioRouteImpl headphone_route = new AudioRouteImpl("Headphone",AudioRouteId.Headphone);

    /**
     * True only after the AVChatMode init's posted work has run without an exception; until then
     * setRoute stores the request instead of applying it.
     */
    private boolean is_sdk_audio_inited = false;

    /**
     * The value field is what route.getRouteId() is compared against and what audioRouteChanged
     * receives, with -1 standing for no route.
     */
    public enum AudioRouteId
    {
        Undefined(-1),
        Speaker  (0),
        Earpiece (1),
        Headphone(2),
        Bluetooth(3);

        int value = -1;

        AudioRouteId(int value)
        {
            this.value = value;
        }
    }

	private AudioManager audio_manager = null;
	/**
	 * Read in init before any speakerphone change so uninit can put the speakerphone back as it
	 * was found.
	 */
	private boolean is_speaker_on_start = false;
    /**
     * The route last applied by changeRoute; null before the first successful change and after
     * uninit.
     */
    private AudioRouteImpl user_route = null;
    /**
     * Reset to the mode default by the AVChatMode init and replaced by each applied setRoute
     * request.
     */
    private AudioRouteImpl last_user_route = null;
    /**
     * Set only by the AVChatMode init; the AudioRouteId init also reads it for its fallback, so if
     * that overload runs first the value is null and the fallback picks the speaker.
     */
    private AVChatMode route_mode = null;
    /**
     * Decides where audio goes when Bluetooth or the headphone is lost: true for video chat or
     * after the user picks the speaker, false for voice chat or after the user picks the earpiece;
     * Headphone and Bluetooth requests leave it unchanged.
     */
    private boolean m_stored_speaker_on_flag = false;
    /**
     * Last wired-headset state seen, so onReceive can ignore a broadcast that repeats the current
     * state.
     */
    private boolean m_is_headphone_plugin = false;
    /**
     * The route active when the headphone was plugged in; on unplug it allows a return to
     * Bluetooth only if that was the route and Bluetooth is still available.
     */
    private AudioRouteImpl route_on_headphone_connect = null;

    private AudioRouteControllerListener  listener = null;

    /**
     * Told about each route change before the public listener; uninit drops it.
     */
    private AudioControllerImpl m_audio_controller = null;

    /**
     * Set just before a Bluetooth-triggered changeRoute and cleared by changeRoute on every path
     * that does not throw, by the AudioRouteId init and, for this flag only, by uninit.
     */
    private boolean is_bt_connecting_started = false;
    private boolean is_bt_disconnecting_started = false;

    /**
     * Written on the looper thread and read on caller threads, hence volatile; the constructor's
     * latch makes it non-null once construction returns normally.
     */
    private volatile Handler m_controller_handler = null;

    /**
     * Only the last request made before init is kept, because each new one overwrites it.
     */
    private AudioRouteImpl user_route_before_init = null;

    /**
     * Starts a looper thread whose Handler runs every posted route change. The constructor waits
     * until that thread has assigned m_controller_handler.
     */
    AudioRouteControllerImpl()
    {
        // Counted down by the looper thread once the Handler exists, so the constructor never
        // returns a controller without a handler unless it is interrupted.
        final CountDownLatch handler_ready = new CountDownLatch(1);

        Thread handlerThread = new Thread("AudioController handler")
        {
            @Override
            public void run()
            {
                // Looper.prepare must come first so the new Handler binds to this thread's looper
                // rather than failing for lack of one.
                Looper.prepare();

                m_controller_handler = new Handler();

                handler_ready.countDown();

                // Blocks this thread, handling the posted route Runnables in the order they were
                // posted.
                Looper.loop();
            }
        };

        handlerThread.start();

        try {
            handler_ready.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns without waiting further, so in this case
            // m_controller_handler may still be null.
            Thread.currentThread().interrupt();
        }

    }

    /**
     * Must be set before a route change is notified if the internal audioRouteChanged call is
     * wanted; uninit clears it.
     */
    void setAudioControllerImpl(AudioControllerImpl audio_controller)
    {
        m_audio_controller = audio_controller;
    }

	/**
	 * Runs its first part on the caller's thread: it takes the AudioManager, checks the permission
	 * and picks a starting route, for example VoiceChat on a phone gives the earpiece, VoiceChat
	 * on a tablet or VideoChat gives the speaker. The Bluetooth setup, receiver registration and
	 * first changeRoute run later on the handler thread.
	 */
	void init(final Context context, final AVChatMode route_mode)
	{

        if(_initialized)
        {
            LogSdk.w(TAG, "AMI -> already initialized");
            return;
        }

        _initialized = true;

        if (audio_manager == null)
        {
            audio_manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        final boolean is_bluetooth_permitted = isBluetoothPermitted(context);

        AudioRouteImpl prepared_route = null;

        this.route_mode = route_mode;
        if (this.route_mode == AVChatMode.AudioRouteModeVoiceChat)
        {
            if(elviRiaClientImpl.isTablet())
                prepared_route = speaker_route;
            else
                prepared_route = earpiece_route;
        }
        else
        {
            prepared_route = speaker_route;
        }

        // A stored request that differs from the default replaces it, except earpiece on a tablet:
        // a tablet in VoiceChat with a stored earpiece request keeps the speaker.
        if(user_route_before_init != null && user_route_before_init.getRouteId() != prepared_route.getRouteId())
        {
            LogSdk.d(TAG, "AMI -> User ask to set route before init to ["+user_route_before_init + "]");
            if(user_route_before_init.getRouteId() == earpiece_route.getRouteId() && elviRiaClientImpl.isTablet())
            {
                LogSdk.d(TAG, "AMI -> User ask to set route to ["+user_route_before_init+"], but the device detected as tablet and no support the route, we ignored the user choice and continue regular flow, route will set to ["+prepared_route+"]");
            }
            else
            {
                LogSdk.d(TAG, "AMI -> User ask to set route to ["+user_route_before_init+"] approved.");
                prepared_route = user_route_before_init;
            }
        }

        // Only speaker or earpiece is marked here, so any other prepared route, such as a stored
        // Bluetooth request, marks the earpiece; changeRoute later clears all four flags and sets
        // the real one.
        if(prepared_route == speaker_route)
           speaker_route.setActive(true);
        else
           earpiece_route.setActive(true);

        m_controller_handler.post(new Runnable() {
            @Override
            public void run() {

                try
                {
                    LogSdk.d(TAG, "AMI -> AudioRouteControllerImpl init ["+route_mode+"] prepare bluetooth ["+bluetooth+"]");

                    if(!_intent_registered) {
                        elviRiaClientImpl.getContext().registerReceiver(AudioRouteControllerImpl.this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
                        _intent_registered = true;
                    }
                    else
                    {
                        LogSdk.w(TAG, "AMI -> already registered for intent");
                    }

                    // Captured on the handler thread before this block changes the speakerphone,
                    // so uninit can restore it.
                    is_speaker_on_start = audio_manager.isSpeakerphoneOn();

                    // Without the BLUETOOTH permission this whole block is skipped: the
                    // speakerphone is not set here and bluetooth stays null.
                    if(is_bluetooth_permitted) {
                        m_is_headphone_plugin = audio_manager.isWiredHeadsetOn();
                        if (m_is_headphone_plugin) {

                            LogSdk.d(TAG, "AMI -> AudioRouteControllerImpl init [headset connected]");

                            earpiece_route.setActive(false);
                            speaker_route.setActive(false);
                            headphone_route.setActive(true);

                            // Applies the headphone route's own speaker flag instead of the mode's
                            // default.
                            turnOnSpeaker(headphone_route.getSpeakerOnFlag());
                        } else {
                            turnOnSpeaker(route_mode == AVChatMode.AudioRouteModeVideoChat);
                        }

                        bluetooth = new BluetoothManagerImpl();
                        bluetooth.setBluetoothListener(AudioRouteControllerImpl.this);

                        LogSdk.d(TAG, "AMI -> AudioRouteControllerImpl bluetooth [" + bluetooth + "]");
                    }

                    boolean is_headset_plugin = audio_manager.isWiredHeadsetOn();

                    LogSdk.d(TAG, "AMI -> AudioRouteControllerImpl is_speaker_on_start [" + bluetooth + "]");
                    LogSdk.d(TAG, "AMI -> AudioRouteControllerImpl is_headset_plugin [" + is_headset_plugin + "]");

                    m_stored_speaker_on_flag = route_mode == AVChatMode.AudioRouteModeVideoChat ? true : false;

                    AudioRouteImpl order_route = null;

                    // Priority is an available Bluetooth device, then a stored user request, then
                    // the mode default; a plugged-in wired headset below overrides all three.
                    if (bluetooth != null && bluetooth.isBluetoothAvailable()) {
                        order_route = bluetooth_route;
                    } else {
                        if(user_route_before_init != null)
                        {
                            order_route = user_route_before_init;
                        }
                        else {
                            if (route_mode == AVChatMode.AudioRouteModeVoiceChat) {
                                if(elviRiaClientImpl.isTablet())
                                    order_route = speaker_route;
                                else
                                    order_route = earpiece_route;
                            } else {
                                order_route = speaker_route;
                            }
                        }
                    }

                    // Cleared so a later init does not apply the same request again.
                    user_route_before_init = null;

                    LogSdk.d(TAG, "AMI -> AudioRouteControllerImpl route on init to  [" + order_route + "]");

                    if (is_headset_plugin) {
                        order_route = headphone_route;
                    }

                    // Reset to the mode default whatever route is actually chosen, so a request
                    // made before init is not kept here.
                    last_user_route = route_mode == AVChatMode.AudioRouteModeVoiceChat ? (elviRiaClientImpl.isTablet() ? speaker_route : earpiece_route) : speaker_route;

                    if (last_user_route == speaker_route)
                    {
                        speaker_route.setActive(true);
                    }
                    else
                    {
                        earpiece_route.setActive(true);
                    }

                    // is_sdk_audio_inited becomes true only after this call; changeRoute catches
                    // its own exceptions, so a failure inside it still counts as initialised.
                    changeRoute(order_route, false);

                    is_sdk_audio_inited = true;

                }catch (Exception err)
                {
                    // Leaving the flag false keeps setRoute in its store-for-later branch;
                    // _initialized stays true, so calling init again returns early.
                    LogSdk.d(TAG, "AMI -> init err = ["+err+"]");
                    is_sdk_audio_inited = false;
                }
            }
        });
    }


    /**
     * synchronized only covers posting; the work runs later on the handler thread. A route that is
     * not an AudioRouteImpl fails the cast and is only logged.
     */
    @Override
    public synchronized void setRoute(final AudioRoute route)
    {
        m_controller_handler.post(new Runnable() {
            @Override
            public void run() {
                try
                {
                    if(is_sdk_audio_inited) {

                        LogSdk.d(TAG, "AMI -> setRoute to [" + route + "]");

                        // Only Earpiece and Speaker requests change the stored fallback, for
                        // example picking the speaker during voice chat makes a later Bluetooth
                        // disconnect fall back to the speaker.
                        if(route.getRouteId() == AudioRouteId.Earpiece.value)
                            m_stored_speaker_on_flag = false;

                        if(route.getRouteId() == AudioRouteId.Speaker.value)
                            m_stored_speaker_on_flag = true;

                        last_user_route = (AudioRouteImpl)route;

                        changeRoute(route, true);
                    }
                    else
                    {
                        LogSdk.e(TAG, "AMI -> setRoute called before audio inited, we store the route and will use on init stored ["+route.toString()+"]");
                        user_route_before_init = (AudioRouteImpl)route;
                    }
                }
                catch (Exception err)
                {
                    LogSdk.e(TAG, "AMI -> setRoute err = [" + err+"]");
                }
            }
        });
    }

    /**
     * Always called on the handler thread; is_user_request is passed by setRoute but the shown
     * body does not read it.
     */
    private synchronized void changeRoute(AudioRoute route, final boolean is_user_request)
    {
        try{
                AudioRouteImpl to_route = (AudioRouteImpl) route;

                // A tablet never uses the earpiece: an earpiece request there becomes the speaker.
                if(elviRiaClientImpl.isTablet() && route.getRouteId() == AudioRouteId.Earpiece.value)
                {
                    to_route = speaker_route;
                }

                // Final copy so the notification Runnable sees the route chosen now, even if later
                // changes replace user_route.
                final AudioRoute new_route = to_route;

                // All four flags are cleared before the target is set, so only one route is marked
                // active on success.
                earpiece_route.setActive(false);
                speaker_route.setActive(false);
                bluetooth_route.setActive(false);
                headphone_route.setActive(false);

                to_route.setActive(true);

                if(user_route != null)
                    LogSdk.d(TAG, "AMI -> setRoute from "+ user_route+" to [" + to_route+"]," + " need to be changed " + (to_route != user_route ? "Yes" : "No") + ", listener = " + listener);
                else
                    LogSdk.d(TAG, "AMI -> InitRoute to [" + to_route+"]" + " listener = " + listener);

                // Reference comparison; asking again for the current route only clears the
                // Bluetooth flags and sends no notification.
                if(to_route != user_route) {

                    final AudioRoute old_route = user_route;

                    LogSdk.d(TAG, "AMI -> setRoute to = [" + to_route + "] from = [" + user_route + "]");

                    // Switching to Bluetooth succeeds only if startBluetooth reports success;
                    // otherwise the flags go back to the old route, user_route stays as it was and
                    // nothing is notified.
                    if (new_route.getRouteId() == AudioRouteId.Bluetooth.value) {
                        if (!turnOnBluetooth(true)) {
                            bluetooth_route.setActive(false);
                            if (old_route != null)
                                ((AudioRouteImpl) old_route).setActive(true);

                            LogSdk.d(TAG, "AMI -> setRoute to = [" + to_route + "] from = [" + user_route + "] failed, keep old audio route direction!");

                            is_bt_connecting_started = false;
                            is_bt_disconnecting_started = false;
                            return;

                        }
                    } else {

                        // Any other route stops a connected Bluetooth link first, then sets the
                        // speakerphone from the target route's own flag.
                        turnOnBluetooth(false);

                        turnOnSpeaker(to_route.getSpeakerOnFlag());
                    }

                    user_route = to_route;
                    LogSdk.d(TAG, "AMI -> current route to " + user_route);
                    is_bt_connecting_started = false;
                    is_bt_disconnecting_started = false;

                    // Notification runs on the main loop, not the handler thread; listener is read
                    // when the Runnable runs, and m_audio_controller is notified only when a
                    // listener is also set.
                    MainThreadDispatcher.mainLoop().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LogSdk.d(TAG, "AMI -> notify send to " + listener);
                                if (listener != null) {

                                    if(m_audio_controller != null) {
                                        // internal notify
                                        m_audio_controller.audioRouteChanged(old_route != null ? old_route.getRouteId() : -1 , new_route != null ? new_route.getRouteId() : -1);
                                        LogSdk.d(TAG, "AMI -> audioRouteChanged notify middle");
                                    }

                                    listener.onAudioRouteChanged(old_route, new_route);
                                } else {
                                    LogSdk.w(TAG, "AMI -> no listener!!!");
                                }
                            } catch (Exception err) {
                                if (listener != null) {
                                    LogSdk.e(TAG, "AMI -> notify send to err " + err, err);
                                }
                            }
                        }
                    });
                }
                else
                {
                    is_bt_connecting_started = false;
                    is_bt_disconnecting_started = false;
                    LogSdk.d(TAG, "AMI -> Ignore route [" + to_route + "] already set !");
                }

        } catch (Exception e)
        {
            // Exceptions are printed and not rethrown, so callers on the handler thread carry on;
            // the Bluetooth flags keep whatever value they had.
            e.printStackTrace();
        }
    }

    @Override
    public void setListener(AudioRouteControllerListener listener) {
        this.listener = listener;
        LogSdk.d(TAG, "AMI -> setListener "+listener);
    }

    @Override
    public ArrayList<AudioRoute> getRoutes() {

        return fillRoutesArray();
    }

    /**
     * Headset plugged gives [headphone, speaker]; otherwise [earpiece, speaker] on a phone or
     * [speaker] on a tablet. Bluetooth is appended, named after the bonded device, only if
     * available or connected and that device is non-null.
     */
    private ArrayList<AudioRoute> fillRoutesArray()
    {
        LogSdk.d(TAG, "AMI -> fillRoutesArray");



        ArrayList<AudioRoute> routes = new ArrayList<AudioRoute>();

        try
        {
            synchronized (routes) {

                routes.clear();

                // Created lazily here in case getRoutes is called before init has fetched the
                // AudioManager.
                if (audio_manager == null) {
                    audio_manager = (AudioManager) elviRiaClient.getContext().getSystemService(Context.AUDIO_SERVICE);
                }

                boolean is_headset_plugin = audio_manager.isWiredHeadsetOn();
                boolean bluetooth_available = bluetooth != null && bluetooth.isBluetoothAvailable() ? true : false;
                boolean bluetooth_connected = bluetooth != null && bluetooth.isBluetoothConnected() ? true : false;

                LogSdk.d(TAG, "AMI -> fillRoutesArray is_headset_plugin = " + is_headset_plugin + " bluetooth_available = " + bluetooth_available + " bluetooth_connected = " + bluetooth_connected);

                if (is_headset_plugin) {
                    routes.add(headphone_route);
                    routes.add(speaker_route);
                } else {
                    if(!elviRiaClientImpl.isTablet()) {
                        routes.add(earpiece_route);
                    }
                    routes.add(speaker_route);
                }

                // bluetooth is non-null here because both flags are false when it is null.
                if(bluetooth_available || (bluetooth_connected)) {

                    BluetoothDevice bondedDevice = bluetooth.getBoundedDevice();

                    if (bondedDevice != null) {
                        bluetooth_route.setName(bondedDevice.getName());
                        routes.add(bluetooth_route);
                    }
                }

                LogSdk.d(TAG, "AMI -> fillRoutesArray routes = " + routes);
            }
        } catch (Exception e)
        {
            // On an exception the routes added so far are still returned.
            LogSdk.e(TAG, "AMI -> fillRoutesArray err = [" + e + "]");
        }



        return routes;

    }

    /**
     * Returns true only when the BLUETOOTH permission is granted and the API level is at least
     * ICE_CREAM_SANDWICH; otherwise it returns false.
     */
    private boolean isBluetoothPermitted(Context context)
    {
        boolean is_granted_permission = false;
        int result = context.getPackageManager().checkPermission(
                android.Manifest.permission.BLUETOOTH,
                context.getPackageName());

        LogSdk.d(TAG, "AMI ->  isBluetoothPermitted " + (result == PackageManager.PERMISSION_GRANTED ? " granted" : "not granted"));

        is_granted_permission = result == PackageManager.PERMISSION_GRANTED ? true : false;

        if(is_granted_permission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            is_granted_permission = true;
        else
            is_granted_permission = false;

        return is_granted_permission;
    }

	/**
	 * With enable true it returns startBluetooth's result; with enable false it stops the link
	 * only if connected and returns true. If bluetooth is null it returns false either way.
	 */
	private boolean turnOnBluetooth(boolean enable)
	{
		boolean result = false;

		if (bluetooth != null)
		{
			LogSdk.d(TAG, "AMI -> Turning bluetooth phone " + enable);

			if (enable)
            {
                result = bluetooth.startBluetooth();
                if(result)
                {
                    LogSdk.d(TAG, "AMI -> request to restart audio from " + m_audio_controller + ", old route is " + user_route);
                }
            }
			else if (bluetooth.isBluetoothConnected())
			{
                bluetooth.stopBluetooth();
			}

			LogSdk.d(TAG, "AMI -> Bluetooth phone new " + enable);

			// result is still false on the disable path, so inverting it reports success for
			// disabling.
			if (!enable)
				result = !result;
		}

		return result;

	}

	/**
	 * Requires audio_manager to be set already, which init or getRoutes does.
	 */
	private void turnOnSpeaker(boolean enable)
	{
		LogSdk.d(TAG, "AMI -> Turning speaker phone " + enable);
		audio_manager.setSpeakerphoneOn(enable);
		LogSdk.d(TAG, "AMI -> Speaker phone now " + enable);
	}

    /**
     * Runs on the caller's thread, not through the handler. listener and route_mode are kept for a
     * later init.
     */
    void uninit()
    {
        if(!_initialized)
        {
            LogSdk.w(TAG, "AMI -> already uninitialized");
            return;
        }

        LogSdk.d(TAG, "AMI -> uninit ");

        _initialized = false;

        try
        {

            // Releases Bluetooth first so no more Bluetooth callbacks are set up through it, then
            // stops headset broadcasts.
            if(bluetooth != null) {
                bluetooth.uninit();
                bluetooth = null;
            }

            if(_intent_registered) {
                elviRiaClientImpl.getContext().unregisterReceiver(this);
                _intent_registered = false;
            }
            else
            {
                LogSdk.w(TAG, "AMI -> already unregistered from intent");
            }

            m_audio_controller = null;

            // Puts the speakerphone back to the state read when init's posted work ran.
            if (audio_manager != null)
                audio_manager.setSpeakerphoneOn(is_speaker_on_start);

            // Clears the current route, if any, so a later init applies its route again.
            if (user_route != null)
                user_route.setActive(false);
            user_route = null;

            earpiece_route.setActive(false);
            speaker_route.setActive(false);
            bluetooth_route.setActive(false);
            headphone_route.setActive(false);

            is_bt_connecting_started = false;

            LogSdk.d(TAG, "AMI -> uninit done");
        }
        catch (Exception err)
        {
            LogSdk.d(TAG, "AMI -> uninit err = ["+err+"]");
        }
    }

    @Override
    public void onDeviceConnected()
    {
        try
        {
            if(m_controller_handler != null) {
                m_controller_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogSdk.d(TAG, "AMI -> On BT onDeviceConnected event is_bt_connecting_started = " + is_bt_connecting_started + ", current bT ? " + (user_route != bluetooth_route ? "No" : "YES"));

                        // The flag is set before changeRoute and cleared inside it, so a connect
                        // event that arrives while it is set does not start a second switch.
                        if (!is_bt_connecting_started) {

                            is_bt_connecting_started = true;

                            LogSdk.d(TAG, "AMI -> On BT starting connect");

                            changeRoute(bluetooth_route, false);
                        }
                    }
                });
            }
        } catch (Exception err)
        {
            LogSdk.d(TAG, "AMI -> onDeviceConnected err = ["+err+"]");
        }
    }

    @Override
    public void onDeviceDisconnected()
    {
        try
        {
            if(m_controller_handler != null) {
                m_controller_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!is_bt_disconnecting_started && user_route == bluetooth_route) {

                            LogSdk.d(TAG, "AMI -> BT disconnect event " + user_route);

                            AudioRouteImpl next_route = null;

                            LogSdk.d(TAG, "AMI -> BT disconnect event m_stored_speaker_on_flag " + m_stored_speaker_on_flag);

                            // Fallback order: the stored speaker choice, then a plugged-in wired
                            // headset, then speaker on a tablet or earpiece on a phone. For
                            // example, voice chat on a phone with no headset goes to the earpiece.
                            if (m_stored_speaker_on_flag) {
                                next_route = speaker_route;
                            } else {
                                if (audio_manager.isWiredHeadsetOn()) {
                                    next_route = headphone_route;
                                } else {
                                    if(elviRiaClientImpl.isTablet())
                                        next_route = speaker_route;
                                     else
                                        next_route = earpiece_route;
                                }
                            }

                            is_bt_disconnecting_started = true;

                            changeRoute(next_route, false);
                        }
                    }
                });
            }
        } catch (Exception err)
        {
            LogSdk.d(TAG, "AMI -> onDeviceDisconnected err = ["+err+"]");
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        try
        {
            if(m_controller_handler != null) {
                m_controller_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (intent.hasExtra("state")) {
                                int state = intent.getIntExtra("state", 0);
                                boolean is_plugged_in = state == 1;
                                if (m_is_headphone_plugin != is_plugged_in) {
                                    LogSdk.d(TAG, "AMI -> Headphone plugin event [" + (is_plugged_in ? " PLUG IN" : "PLUG OUT") + "]");

                                    m_is_headphone_plugin = is_plugged_in;

                                    AudioRouteImpl route = null;

                                    if (m_is_headphone_plugin) {
                                        // Remembers the route in use so unplugging can return to
                                        // Bluetooth, for example Bluetooth, plug in to headphone,
                                        // unplug with Bluetooth still available, back to
                                        // Bluetooth.
                                        route_on_headphone_connect = user_route;
                                        route = headphone_route;
                                    } else {
                                        if (route_on_headphone_connect == bluetooth_route && bluetooth != null && bluetooth.isBluetoothAvailable()) {
                                            route = bluetooth_route;
                                        } else {
                                            // Without a return to Bluetooth, unplugging follows
                                            // the stored speaker choice, then the tablet or phone
                                            // default.
                                            if (m_stored_speaker_on_flag) {
                                                route = speaker_route;
                                            } else {
                                                if(elviRiaClientImpl.isTablet())
                                                    route = speaker_route;
                                                else
                                                    route = earpiece_route;
                                            }
                                        }
                                    }

                                    if (route != null) {
                                        changeRoute(route, false);
                                    }
                                }
                            }
                        } catch (Exception err) {
                            LogSdk.d(TAG, "AMI -> onReceive err = [" + err + "]");
                        }
                    }
                });
            }
        }catch (Exception err)
        {
            LogSdk.d(TAG, "AMI -> onReceive err = ["+err+"]");
        }
    }

    /**
     * Second overload that switches straight to a given route and does not set
     * is_sdk_audio_inited. Its guard shares _initialized with the AVChatMode init, so only the
     * first init after construction or uninit runs.
     */
    void init(final Context context, final AudioRouteId id_on_init) {

        if(_initialized)
        {
            LogSdk.w(TAG, "AMI -> already initialized");
            return;
        }
        _initialized = true;

        try
        {
            if (audio_manager == null)
            {
                audio_manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            }

            final boolean is_bluetooth_permitted = isBluetoothPermitted(context);

            m_controller_handler.post(new Runnable() {
                @Override
                public void run() {

                    try
                    {
                        if(!_intent_registered) {
                            elviRiaClientImpl.getContext().registerReceiver(AudioRouteControllerImpl.this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
                            _intent_registered = true;
                        }

                        boolean bluetooth_exception = false;

                        AudioRouteId next_audio_id = id_on_init;

                        // Clears any pending connect or disconnect state before the forced switch.
                        is_bt_disconnecting_started = is_bt_connecting_started = false;

                        LogSdk.d(TAG, "AMI -> AudioRouteControllerImpl reinit to [" + id_on_init + "]");

                        // The headphone flag is not cleared here; changeRoute clears all four when
                        // it runs.
                        speaker_route.setActive(false);
                        bluetooth_route.setActive(false);
                        earpiece_route.setActive(false);

                        // If Bluetooth is requested and the manager already exists, or is created
                        // but not connected, next_audio_id stays Bluetooth and no branch below
                        // matches, so switching waits for onDeviceConnected.
                        if(next_audio_id == AudioRouteId.Bluetooth)
                        {
                            AudioRouteImpl order_route = null;

                            if (bluetooth == null && is_bluetooth_permitted)
                            {
                                try {

                                    LogSdk.d(TAG, "AMI -> AudioRouteControllerImpl create new BluetoothManagerImpl");

                                    bluetooth = new BluetoothManagerImpl();

                                    bluetooth.setBluetoothListener(AudioRouteControllerImpl.this);

                                    LogSdk.d(TAG, "AMI -> AudioRouteControllerImpl bluetooth [" + bluetooth + "]");

                                    if(bluetooth.isBluetoothConnected())
                                    {
                                        user_route = bluetooth_route;
                                        user_route.setActive(true);
                                        changeRoute(user_route, false);

                                        LogSdk.d(TAG, "AMI -> AudioRouteControllerImpl bluetooth reconnected OK!");
                                    }

                                } catch (Exception err)
                                {
                                    LogSdk.e(TAG, "Fail to reset bluetooth " + err);
                                    bluetooth_exception = true;
                                }
                            }

                            // Falls back to the mode default when Bluetooth can't be used; for
                            // example with route_mode still null it chooses the speaker.
                            if (bluetooth_exception || !is_bluetooth_permitted) {
                                if(route_mode == AVChatMode.AudioRouteModeVoiceChat)
                                {
                                    if(elviRiaClientImpl.isTablet())
                                        order_route = speaker_route;
                                    else
                                        order_route = earpiece_route;
                                }
                                else
                                {
                                    order_route = speaker_route;
                                }

                                if(order_route == speaker_route)
                                    next_audio_id = AudioRouteId.Speaker;
                                else
                                    next_audio_id = AudioRouteId.Earpiece;
                            }
                        }

                        // Undefined and Bluetooth match no branch, so they leave the route
                        // unchanged here.
                        if (next_audio_id == AudioRouteId.Earpiece) {
                            changeRoute(earpiece_route, false);
                        } else if (next_audio_id == AudioRouteId.Headphone) {
                            changeRoute(headphone_route, false);
                        } else if (next_audio_id == AudioRouteId.Speaker) {
                            changeRoute(speaker_route, false);
                        }

                    }catch (Exception err)
                    {
                        LogSdk.d(TAG, "AMI -> init err = ["+err+"]");
                    }
                }
            });
        }catch (Exception err)
        {
            LogSdk.e(TAG, "AMI -> init on unHold err = ["+err+"]");
        }
    }

    AudioManager getAudioManager()
    {
        return  audio_manager;
    }

    AudioRouteControllerListener getListener()
    {
        return listener;
    }

    /**
     * Returns Undefined until a successful changeRoute sets user_route, and again after uninit.
     */
    AudioRouteId getCurrentRouteId()
    {
        return user_route != null ? user_route.getId() : AudioRouteId.Undefined;
    }


}
