package com.pelrorel.social_core_lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.pelrorel.resources.R;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.activities.SplashPageActivity;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.services.PubnubService;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.GlobalData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@SuppressWarnings("unchecked")
/** Runs the app under Robolectric the way a user does: the launcher, the activities it starts, taps and typing. */
public class AppDriver {
    public final StandInServer server;
    public Activity current;
    private final List<Activity> stack = new ArrayList<>();
    /** Every activity the app asked the system to start, the share sheets among them. */
    public final List<Intent> started = new ArrayList<>();
    private static ServiceController<PubnubService> pubnub;

    public AppDriver() {
        newProcess();
        server = StandInServer.start();
        System.setProperty("lorrino.baseUrl", server.url() + "/");
        // As the device does: a bound service is created and hands its binder to the connection.
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), PubnubService.class);
        // The previous test's process is gone on a device, and with it that test's service and its PubNub client.
        if (pubnub != null) pubnub.destroy();
        pubnub = Robolectric.buildService(PubnubService.class, bind).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                bind.getComponent(), pubnub.get().onBind(bind));
    }

    /**
     * Each test starts as a new process would: the app's singletons made anew (an idle GlobalData, a new request
     * queue, so that a reply the previous test never delivered holds none of this test's requests).
     */
    private static void newProcess() {
        for (String c : ("utils.GlobalData config.ConfigManager chatutils.ChatCache notifications.NotificationManager2 products.GiftsManager "
                + "utils.AdManager utils.VolleySingleton utils.PersistentCache api.ApiClient").split(" ")) {
            try {
                java.lang.reflect.Field f = Class.forName("com.pelrorel.social_core_lib." + c).getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        GlobalData.initialize(RuntimeEnvironment.getApplication());
        ConfigManager.init();
    }

    /**
     * Makes an active member on the server (FIRSTRUN, SIGNUP, then the account made active) and stores the
     * app's log-in, as a user who signed up before and starts the app again. Returns the user's id.
     */
    public String member(String email, String password, String username) {
        Map<String, Object> first = (Map<String, Object>) server.call("FIRSTRUN", StandInServer.m("deviceId", email));
        String id = String.valueOf(((Map<String, Object>) first.get("value")).get("id"));
        server.call("SIGNUP", StandInServer.m("id", id, "email", email, "password", password));
        Map<String, Object> user = server.get("users", id);
        user.put("status", 1);
        user.put("username", username);
        AppPreferences.getInstance().saveLogin(RuntimeEnvironment.getApplication(), true, email, password);
        return id;
    }

    /** Starts the app as its launcher does, with a stored log-in, and waits for MainActivity. */
    public AppDriver startSignedIn() {
        launch(SplashPageActivity.class, 0);
        return until(() -> current instanceof MainActivity, 30000).settle(2000);
    }

    /** Launches an activity as the launcher does and lets the app go on by itself for the given time. */
    public AppDriver launch(Class<? extends Activity> cls, long settleMs) {
        show(Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get());
        return settle(settleMs);
    }

    private void show(Activity activity) {
        current = activity;
        stack.add(activity);
    }

    /** Runs the main looper and the network for ms milliseconds, opening each activity the app starts. */
    public AppDriver settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
        return this;
    }

    /** Like settle, but returns as soon as the condition holds; fails after timeoutMs. */
    public AppDriver until(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; showing " + describe());
            }
            step();
        }
        return this;
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) started.add(next);
        if (next != null && next.getComponent() != null) {
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                show(Robolectric.buildActivity(cls, next).setup().get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null && service.getComponent() != null) {
            try {
                Class<? extends Service> cls = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(cls, service).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (int i = stack.size() - 1; i > 0 && stack.get(i).isFinishing(); i = stack.size() - 1) {
            stack.remove(i);
            current = stack.get(stack.size() - 1);
        }
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The device's location provider reports a fix at this place. */
    public AppDriver locate(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        return this;
    }

    public static int id(String name) {
        try {
            return R.id.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            try {
                return android.R.id.class.getField(name).getInt(null);
            } catch (ReflectiveOperationException e2) {
                throw new IllegalArgumentException("no view id " + name);
            }
        }
    }

    public <T extends View> T view(String idName) {
        // A dialog on screen covers the activity: its views come first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView().findViewById(id(idName)) : null;
        if (v == null) {
            v = current.getWindow().getDecorView().findViewById(id(idName));
        }
        if (v == null) {
            throw new AssertionError("no view " + idName + " on " + describe());
        }
        return (T) v;
    }

    public AppDriver tap(String idName) {
        View v = view(idName);
        // As a finger does: a touch on a view that takes no clicks goes to the clickable view around it.
        for (View p = v; !p.isClickable() && !p.hasOnClickListeners() && p.getParent() instanceof View; ) {
            p = (View) p.getParent();
            v = p.isClickable() ? p : v;
        }
        if (!v.performClick()) {
            v.callOnClick();
        }
        return settle(300);
    }

    public AppDriver type(String idName, String text) {
        TextView v = view(idName);
        v.setText(text);
        return settle(100);
    }

    public AppDriver back() {
        current.onBackPressed();
        return settle(300);
    }

    /** The activity and its fragments on screen, e.g. "MainActivity [MainPageFragment, ChatFragment]". */
    public String describe() {
        StringBuilder b = new StringBuilder(current.getClass().getSimpleName()).append(" [");
        if (current instanceof FragmentActivity) {
            appendFragments(b, ((FragmentActivity) current).getSupportFragmentManager().getFragments());
        }
        return b.append("]").toString();
    }

    private static void appendFragments(StringBuilder b, List<Fragment> fragments) {
        for (Fragment f : fragments) {
            if (f != null && f.isAdded()) {
                b.append(b.charAt(b.length() - 1) == '[' ? "" : ", ").append(f.getClass().getSimpleName());
                appendFragments(b, f.getChildFragmentManager().getFragments());
            }
        }
    }

    /** Draws the window into a PNG file and returns it. */
    public File screenshot(File dir, String name) throws Exception {
        View decor = current.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
