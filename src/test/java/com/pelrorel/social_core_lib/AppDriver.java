package com.pelrorel.social_core_lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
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
import org.robolectric.android.controller.ActivityController;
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
    /** Each activity's lifecycle, moved on as the system moves it. */
    private final Map<Activity, ActivityController<?>> lifecycles = new java.util.HashMap<>();
    /** The activities below the top one that are paused, and of those the stopped ones. */
    private final java.util.Set<Activity> paused = new java.util.HashSet<>(), stopped = new java.util.HashSet<>();
    /** The activity that started each one on the stack, which receives its result. */
    private final Map<Activity, Activity> callers = new java.util.HashMap<>();
    /** Every activity the app asked the system to start, the share sheets among them. */
    public final List<Intent> started = new ArrayList<>();
    private static ServiceController<PubnubService> pubnub;

    public AppDriver() {
        // The previous test's process is gone on a device, and with it that test's service and its PubNub client;
        // ended first, so that what its ending delivers does not reach this test's new singletons.
        if (pubnub != null) pubnub.destroy();
        newProcess(true);
        // View animations move on only as the window is drawn, as on a device: each frame, paced by the clock, draws
        // the windows (see drawFrames).
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        server = StandInServer.start();
        System.setProperty("lorrino.baseUrl", server.url() + "/");
        createService();
        // A phone without Google Play services: the advertising-id service the Facebook SDK binds at the start is absent.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    /** As the device does: a bound service is created and hands its binder to the connection. */
    private static void createService() {
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), PubnubService.class);
        pubnub = Robolectric.buildService(PubnubService.class, bind).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                bind.getComponent(), pubnub.get().onBind(bind));
    }

    /**
     * The system ends the app's screens and its process, as when the user closes it; its stored data and log-in stay on the
     * install, with the same server. The next launch (startSignedIn) starts it anew.
     */
    public AppDriver killProcess() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (paused.add(stack.get(i))) lifecycles.get(stack.get(i)).pause();
            destroy(stack.get(i));
        }
        stack.clear();
        paused.clear();
        callers.clear();
        current = null;
        pubnub.destroy();
        newProcess(false);
        createService();
        return this;
    }

    /**
     * Each test starts as a new process would: the app's singletons made anew (an idle GlobalData, a new request
     * queue, so that a reply the previous test never delivered holds none of this test's requests; a new Lorrino session)
     * and its other static state as it starts.
     */
    private static void newProcess(boolean newInstall) {
        endAppThreads();
        // Each class's static field as the class loads it: the singletons, the main page's quick filters, the open action sheet, the screen on top,
        // and the chat sync lock (a sync whose reply the previous test never delivered holds none of this test's syncs).
        for (String c : ("utils.GlobalData.instance config.ConfigManager.instance chatutils.ChatCache.instance "
                + "notifications.NotificationManager2.instance products.GiftsManager.instance utils.AdManager.instance "
                + "utils.VolleySingleton.instance utils.PersistentCache.instance api.ApiClient.instance utils.LorrinoAnalytics.instance "
                + "com.lorrino.provider.Lorrino.instance com.lorrino.model.DataStorage.instance fragments.MainPageFragment.onlineOn=false "
                + "fragments.MainPageFragment.newUsersOn=false fragments.MainPageFragment.anonFilterSelection=0 customviews.ActionSheet.isOpen=false "
                + "database.AppDatabaseHelper.instance activities.BaseActivity.currentActivity api.ApiClient.instanceLock=1").split(" ")) {
            try {
                String[] field = c.split("="), path = field[0].split("\\.(?=[^.]+$)");
                String name = path[0].startsWith("com.") ? path[0] : "com.pelrorel.social_core_lib." + path[0];
                java.lang.reflect.Field f = Class.forName(name).getDeclaredField(path[1]);
                f.setAccessible(true);
                f.set(null, field.length == 1 ? null : f.getType() == boolean.class ? (Object) Boolean.valueOf(field[1])
                        : f.getType() == java.util.concurrent.Semaphore.class ? new java.util.concurrent.Semaphore(Integer.parseInt(field[1])) : (Object) Integer.valueOf(field[1]));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // A new install's files: none of an earlier test's (the chat cache among them). A process ended on the same install keeps them.
        Context app = RuntimeEnvironment.getApplication();
        if (newInstall) {
            for (File dir : new File[]{app.getFilesDir(), app.getCacheDir(), app.getExternalFilesDir(null)}) {
                for (File f : dir.listFiles()) delete(f);
            }
        }
        GlobalData.initialize(RuntimeEnvironment.getApplication());
        ConfigManager.init();
    }

    /**
     * On a device the old process's threads end with it. Here they are let finish first (a chat being saved to its
     * file, a profile being fetched, one just started), so that none of them meets the new process's singletons; one
     * that waits without end, on a lock or a queue, is left as it is.
     */
    private static void endAppThreads() {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> runsAppCode(e.getKey(), e.getValue()))) {
            sleepBriefly();
        }
    }

    /** Another thread running the app's code and not waiting without end, or one the app has just started. */
    private static boolean runsAppCode(Thread thread, StackTraceElement[] stack) {
        if (thread == Thread.currentThread()) return false;
        if (stack.length == 0) return thread.getThreadGroup() == Thread.currentThread().getThreadGroup() && thread.getState() == Thread.State.RUNNABLE;
        return thread.getState() != Thread.State.WAITING
                && java.util.Arrays.stream(stack).anyMatch(f -> f.getClassName().matches("com\\.(pelrorel|lorrino|elviria)\\..*"));
    }

    /** Lets the other threads run for a moment. */
    private static void sleepBriefly() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void delete(File f) {
        File[] inside = f.listFiles();
        if (inside != null) for (File g : inside) delete(g);
        f.delete();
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
        return launch(new Intent(RuntimeEnvironment.getApplication(), cls), settleMs);
    }

    /** Launches the activity the intent names, as the system does for a link tapped outside the app. */
    public AppDriver launch(Intent intent, long settleMs) {
        show(build(intent), null);
        return settle(settleMs);
    }

    /** The activity the intent names, made as the system makes it. */
    private static ActivityController<?> build(Intent intent) {
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * As the system does: the screen below pauses, the new one is created and resumed, and the one below stops unless
     * the new one lets it show through. Over another screen the system takes a moment to start it, in which the main
     * thread goes on with what it has.
     */
    private void show(ActivityController<?> controller, Activity caller) {
        if (current == null) {
            open(controller, caller);
        } else {
            new android.os.Handler(Looper.getMainLooper()).postDelayed(() -> open(controller, caller), 50);
        }
    }

    private void open(ActivityController<?> controller, Activity caller) {
        Activity below = current;
        if (below != null && paused.add(below)) lifecycles.get(below).pause();
        Activity activity = controller.setup().get();
        lifecycles.put(activity, controller);
        if (below != null && !stopped.contains(below)) {
            android.content.res.TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
            if (!a.getBoolean(0, false) && stopped.add(below)) lifecycles.get(below).stop();
            a.recycle();
        }
        current = activity;
        stack.add(activity);
        if (caller != null) callers.put(activity, caller);
    }

    /** As the system ends a finished screen: it pauses, the one below comes back, then it stops and is destroyed. */
    private void end(Activity finished) {
        if (!paused.remove(finished)) lifecycles.get(finished).pause();
        current = stack.get(stack.size() - 1);
        if (!current.isFinishing()) {
            if (stopped.remove(current)) lifecycles.get(current).restart();
            // A result reaches the caller before it resumes; one that finishes on it is not resumed.
            deliverResult(finished);
            if (!current.isFinishing()) {
                paused.remove(current);
                lifecycles.get(current).resume();
            }
        }
        destroy(finished);
    }

    /** A finished screen, out of sight, is stopped (unless it is) and destroyed. */
    private void destroy(Activity finished) {
        if (!stopped.remove(finished)) lifecycles.get(finished).stop();
        lifecycles.remove(finished).destroy();
    }

    /** Runs the main looper and the network for ms milliseconds, opening each activity the app starts. */
    public AppDriver settle(long ms) {
        long end = android.os.SystemClock.uptimeMillis() + ms;
        while (android.os.SystemClock.uptimeMillis() < end) {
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
        if (current != null) drawFrames(current.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) drawFrames(dialog.getWindow().getDecorView());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) started.add(next);
        // Another app's screen (a share target) opens in that app, not here: it is only recorded.
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            show(build(next), current);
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
            end(stack.remove(i));
        }
        // A screen below that finished (the splash page once the main one opens) is destroyed behind the top one.
        for (int i = stack.size() - 2; i >= 0; i--) {
            Activity below = stack.get(i);
            if (!below.isFinishing()) continue;
            stack.remove(i);
            paused.remove(below);
            destroy(below);
            callers.remove(below);
        }
        sleepBriefly();
    }

    private final java.util.Set<View> framed = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /**
     * As a device does, each frame's traversal of the window draws it (here recorded, not painted), so view animations
     * and scrollers move on and end; a message posted meanwhile waits for the frame, as the platform's traversal
     * barrier makes it.
     */
    private void drawFrames(final View root) {
        if (!framed.add(root)) return;
        root.getViewTreeObserver().addOnPreDrawListener(() -> {
            draw(root);
            return true;
        });
    }

    private static void draw(View root) {
        try {
            java.lang.reflect.Field info = View.class.getDeclaredField("mAttachInfo");
            info.setAccessible(true);
            Object attachInfo = info.get(root);
            if (attachInfo == null) return;
            java.lang.reflect.Field time = attachInfo.getClass().getDeclaredField("mDrawingTime");
            time.setAccessible(true);
            time.setLong(attachInfo, android.os.SystemClock.uptimeMillis());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        android.graphics.Picture frame = new android.graphics.Picture();
        root.draw(frame.beginRecording(Math.max(1, root.getWidth()), Math.max(1, root.getHeight())));
        frame.endRecording();
    }

    /** As the system does: the result of an activity started for one reaches the caller's onActivityResult. */
    private void deliverResult(Activity finished) {
        Activity caller = callers.remove(finished);
        if (caller == null || caller.isFinishing()) return;
        try {
            Object instrumentation = org.robolectric.shadow.api.Shadow.extract(androidx.test.platform.app.InstrumentationRegistry.getInstrumentation());
            java.lang.reflect.Method m = instrumentation.getClass().getDeclaredMethod("getTargetAndRequestCodeForIntent", Intent.class);
            m.setAccessible(true);
            Object target = m.invoke(instrumentation, finished.getIntent());
            java.lang.reflect.Field code = target.getClass().getDeclaredField("requestCode");
            code.setAccessible(true);
            if (code.getInt(target) < 0) return;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return; // not started for a result
        }
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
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
        // A dialog on screen covers the activity: its views come first; of several views with the id, the one on top
        // (drawn last) that shows.
        View v = top(root(), id(idName));
        if (v == null) {
            v = top(current.getWindow().getDecorView(), id(idName));
        }
        if (v == null) {
            throw new AssertionError("no view " + idName + " on " + describe());
        }
        return (T) v;
    }

    private static View top(View root, int id) {
        List<View> found = new ArrayList<>();
        collect(root, id, found);
        // A pager's neighbouring page shows too, beside the window: the one in the window comes first.
        for (int i = found.size() - 1; i >= 0; i--) {
            if (found.get(i).isShown() && found.get(i).getGlobalVisibleRect(new Rect())) return found.get(i);
        }
        for (int i = found.size() - 1; i >= 0; i--) {
            if (found.get(i).isShown()) return found.get(i);
        }
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collect(View v, int id, List<View> found) {
        if (v.getId() == id) found.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, found);
    }

    /** Taps the view with this id as a finger does: see {@link #tap(View)}. */
    public AppDriver tap(String idName) {
        return tap(view(idName));
    }

    /**
     * Taps the middle of the view's visible part as a finger does: a press and a release sent through the window, so
     * the touch goes where the platform sends it (the view, a clickable view inside it, the clickable view around it,
     * a list's row). The view must show (itself and its parents visible, or drawn through an animation), with a size,
     * inside the window (a scroll view is first scrolled to it, as a finger swipes) and draw a word or a shape; if the
     * press is taken by a view that is not one of these, the view is covered and the tap fails.
     */
    public AppDriver tap(View v) {
        return hold(v, 50);
    }

    /** Presses the view with this id and keeps the finger on it for ms milliseconds before lifting it. */
    public AppDriver hold(String idName, long ms) {
        return hold(view(idName), ms);
    }

    private AppDriver hold(View v, long ms) {
        Rect visible = touched(v);
        return press(v, visible.exactCenterX(), visible.exactCenterY(), ms);
    }

    /**
     * A finger's press at (x, y) of v's window, held for ms milliseconds, and its release; the press must be taken by
     * v, a view inside it or the view around it that takes it.
     */
    private AppDriver press(View v, float x, float y, long ms) {
        View root = v.getRootView();
        long t = android.os.SystemClock.uptimeMillis();
        boolean taken = root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        View target = taken ? touchTarget(root) : null;
        if (target == null || !(related(target, v) || related(v, target))) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, x, y, 0));
            throw new AssertionError(name(v) + " is covered by " + (!taken ? "nothing that takes touches" : target == null ? "the window's own handler"
                    : name(target)) + " on " + describe());
        }
        if (ms > 50) settle(ms);
        root.dispatchTouchEvent(MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis() + 50, MotionEvent.ACTION_UP, x, y, 0));
        return settle(300);
    }

    /** Taps the shown text anywhere in the window (a list is scrolled to it), as a user taps the row or label that shows it. */
    public AppDriver tapText(String text) {
        until(() -> findText(root(), text) != null, 10000);
        return tap(findText(root(), text));
    }

    /** A view showing exactly this text (case ignored) inside v; a list is scrolled until a row shows it, as a finger scrolls. */
    public View findText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equalsIgnoreCase(String.valueOf(((TextView) v).getText()))) return v;
        if (v instanceof AdapterView && v.isShown()) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (showsText(list.getAdapter().getView(i, null, list), text)) {
                    list.setSelection(i);
                    settle(100);
                    View shown = list.getChildAt(i - list.getFirstVisiblePosition());
                    return shown == null ? null : findText(shown, text);
                }
            }
            return null;
        }
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Whether a row made by a list's adapter, not yet on screen, shows this text in a view it does not hide. */
    private static boolean showsText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) v).getText()))) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (showsText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The window the user sees: a dialog on screen, else the activity's. */
    public View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean onTop = dialog != null && dialog.isShowing() && (dialog.getOwnerActivity() == null || dialog.getOwnerActivity() == current);
        return onTop ? dialog.getWindow().getDecorView() : current.getWindow().getDecorView();
    }

    /** The part of v that a finger can touch; fails, naming v, when v is not shown, has no size, lies outside the window or draws nothing. */
    private Rect touched(View v) {
        String name = name(v);
        // A screen that has just opened is laid out at its next frame: the user waits for it to show.
        for (long end = System.currentTimeMillis() + 1500; (v.getWidth() == 0 || v.getHeight() == 0 || v.isLayoutRequested())
                && System.currentTimeMillis() < end; ) {
            settle(50);
        }
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (!p.isAttachedToWindow() || p.getVisibility() != View.VISIBLE && p.getAnimation() == null) {
                throw new AssertionError(name + " is not shown (" + name(p) + " is hidden) on " + describe());
            }
            if (p.getAlpha() == 0f && p.getAnimation() == null) {
                throw new AssertionError(name + " is not shown (" + name(p) + " is transparent) on " + describe());
            }
        }
        if (v.getWidth() == 0 || v.getHeight() == 0) {
            throw new AssertionError(name + " has no size (" + v.getWidth() + "x" + v.getHeight() + ") on " + describe());
        }
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        settle(50);
        Rect visible = new Rect();
        if (!v.getGlobalVisibleRect(visible) || visible.isEmpty()) {
            throw new AssertionError(name + " lies outside the window on " + describe());
        }
        if (!drawsSomething(v)) {
            throw new AssertionError(name + " shows no word or shape on " + describe());
        }
        return visible;
    }

    /** The view that took the press: the platform keeps, in each view group, the child its touch went to. */
    private static View touchTarget(View root) {
        try {
            java.lang.reflect.Field first = ViewGroup.class.getDeclaredField("mFirstTouchTarget");
            first.setAccessible(true);
            View c = root;
            while (c instanceof ViewGroup) {
                Object target = first.get(c);
                if (target == null) return c == root ? null : c;
                java.lang.reflect.Field child = target.getClass().getDeclaredField("child");
                child.setAccessible(true);
                c = (View) child.get(target);
            }
            return c;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when a is b or one of b's parents. */
    private static boolean related(View a, View b) {
        for (View p = b; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p == a) return true;
        }
        return false;
    }

    /** Whether the view shows something a user can see: a background, a word, a picture, or such a child. */
    private static boolean drawsSomething(View v) {
        Drawable bg = v.getBackground();
        if (bg != null && !(bg instanceof ColorDrawable && ((ColorDrawable) bg).getAlpha() == 0)) return true;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            for (Drawable d : t.getCompoundDrawables()) if (d != null) return true;
            return t.getText().length() > 0 || t.getHint() != null && t.getHint().length() > 0 || v instanceof EditText;
        }
        if (v instanceof ImageView) return ((ImageView) v).getDrawable() != null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if ((c.getVisibility() == View.VISIBLE || c.getAnimation() != null) && c.getWidth() > 0 && c.getHeight() > 0 && drawsSomething(c)) return true;
            }
            // A group that draws itself (a number picker's wheel) shows that.
            return !v.willNotDraw() && !(v instanceof AdapterView) && !(v instanceof android.widget.FrameLayout);
        }
        return v.getClass() != View.class;
    }

    private static String name(View v) {
        if (v.getId() != View.NO_ID) {
            try {
                return v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                // an id made in code
            }
        }
        String text = v instanceof TextView ? String.valueOf(((TextView) v).getText()) : "";
        return v.getClass().getSimpleName() + (text.isEmpty() ? "" : " \"" + text + "\"");
    }

    /**
     * A finger's touch at a point of the view, given as fractions of its width and height (0.5, 0.5 is the middle),
     * sent through the window as the platform sends it: for views that read where they are touched (a rating bar, a
     * number picker's lower half). The view must be one a finger reaches.
     */
    public AppDriver touch(String idName, float fx, float fy) {
        View v = view(idName);
        touched(v);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return press(v, at[0] + fx * v.getWidth(), at[1] + fy * v.getHeight(), 50);
    }

    /** Taps the link (a clickable span) of the text view that shows this text, where a finger touches it. */
    public AppDriver tapLink(String idName, String linkText) {
        return tapLink((TextView) view(idName), linkText);
    }

    public AppDriver tapLink(TextView v, String linkText) {
        String idName = name(v);
        touched(v);
        int start = v.getText().toString().indexOf(linkText);
        if (start < 0) throw new AssertionError(idName + " shows no link " + linkText + ": " + v.getText());
        android.text.Layout layout = v.getLayout();
        int line = layout.getLineForOffset(start + linkText.length() / 2);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getTotalPaddingLeft() - v.getScrollX() + layout.getPrimaryHorizontal(start + linkText.length() / 2);
        float y = at[1] + v.getTotalPaddingTop() - v.getScrollY() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        return press(v, x, y, 50);
    }

    /** Types into the field as a user does after tapping it: the field must be one a finger reaches. */
    public AppDriver type(String idName, String text) {
        return type(view(idName), text);
    }

    /** Types into this field, or the field inside this view, as a user does after tapping it. */
    public AppDriver type(View view, String text) {
        TextView v = field(view);
        touched(v);
        v.requestFocus();
        v.setText(text);
        return settle(100);
    }

    /** The text field a finger on this view types into: the view, or the first field inside it (a field with a counter). */
    private static TextView field(View v) {
        if (v instanceof TextView) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView f = field(((ViewGroup) v).getChildAt(i));
            if (f instanceof EditText) return f;
        }
        return null;
    }

    /** Presses the keyboard's action key (search, done, send) for the field the user typed into. */
    public AppDriver submit(String idName) {
        TextView v = field(view(idName));
        int action = v.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION;
        v.onEditorAction(action == 0 ? android.view.inputmethod.EditorInfo.IME_ACTION_DONE : action);
        return settle(300);
    }

    public AppDriver back() {
        current.onBackPressed();
        return settle(300);
    }

    /** The activity and its fragments on screen, e.g. "MainActivity [MainPageFragment, ChatFragment]". */
    public String describe() {
        if (current == null) return "no screen";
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
