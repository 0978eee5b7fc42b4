/*
 * Robolectric tests that drive the app's account flows end to end through an AppDriver, which
 * holds the server the app talks to, the current activity and the intents started. Each test seeds
 * the server with members, flags or failures, launches an activity or signs in, taps and types by
 * view id, then asserts on the current activity, visible views and the records the server keeps.
 * The helpers boot, welcome, login and signUp each build on the one before, so every flow they
 * open passes through the tour first. The server is stopped after every test, and native graphics
 * mode gives real bitmap encoding and decoding.
 */
package com.pelrorel.social_core_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.ContactUsActivity;
import com.pelrorel.social_core_lib.activities.ForgotPasswordActivity;
import com.pelrorel.social_core_lib.activities.ImageUploadActivity;
import com.pelrorel.social_core_lib.activities.LoginActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.activities.NewEmailActivity;
import com.pelrorel.social_core_lib.activities.ResetPasswordActivity;
import com.pelrorel.social_core_lib.activities.SignUpActivity;
import com.pelrorel.social_core_lib.activities.SplashPageActivity;
import com.pelrorel.social_core_lib.activities.UploadImageChooseActivity;
import com.pelrorel.social_core_lib.activities.WelcomeActivity;
import com.pelrorel.social_core_lib.activities.WhiplrPlusYouActivity;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ReachabilityMonitor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** Account jobs: start, welcome and tour, sign up, profile wizard, log in, password recovery, blocked e-mail, log out. */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {
    /**
     * One driver per test instance. JUnit makes a new instance for each test method, so seeded
     * server data does not carry over between tests.
     */
    private final AppDriver app = new AppDriver();

    @After
    public void stopServer() {
        // Runs after failed tests too, so a broken test still releases the server.
        app.server.stop();
    }

    /**
     * Reads a view's text by id, and throws ClassCastException if that view is not a TextView.
     */
    private String text(String id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    /**
     * Checks only the view's own flag: INVISIBLE and GONE both give false, and a VISIBLE view
     * inside a hidden parent still gives true.
     */
    private boolean shows(String id) {
        return app.view(id).getVisibility() == View.VISIBLE;
    }

    /**
     * First run: the launcher makes an anonymous user and opens the tour, the first screen of a fresh start when the
     * Lorrino service allows no anonymous browsing (with it, and once its session is live, the app opens the main page).
     */
    private AppDriver boot() {
        // Seeded before launch, so the flag is already in place when the splash page starts.
        app.server.put("lorrinoFlags", StandInServer.m("id", "Allow anonimous mode", "value", false));
        // The 30-second limit covers the whole start sequence up to the tour; the settle
        // afterwards lets its fragments attach before tests inspect them.
        app.launch(SplashPageActivity.class, 0).until(() -> app.current instanceof WhiplrPlusYouActivity, 30000);
        return app.settle(500);
    }

    /** The welcome screen, where a new user comes after closing the tour. */
    private AppDriver welcome() {
        return boot().tap("headerClose").until(() -> app.current instanceof WelcomeActivity, 5000).settle(300);
    }

    /** The log-in screen, opened from the welcome screen. */
    private AppDriver login() {
        return welcome().tap("login").until(() -> app.current instanceof LoginActivity, 5000).settle(300);
    }

    /** The sign-up e-mail step, opened from the welcome screen. */
    private AppDriver signUp() {
        return welcome().tap("signupWrapper").until(() -> app.current instanceof SignUpActivity, 5000).settle(500);
    }

    @Test
    public void signedInStartLogsInAgainAndOpensMain() {
        // member seeds an account and returns its id, which later reads of the server's user
        // record use.
        String id = app.member("start@x.io", "secret1", "starter");
        app.startSignedIn();
        assertTrue(app.current instanceof MainActivity);
        // The server-side online flag shows that the stored credentials were sent again, not only
        // that the main screen opened.
        assertEquals(true, app.server.get("users", id).get("online"));
    }

    @Test
    public void failedAppModelOffersTryAgainWhichFallsBackToTheBundledAddress() {
        String id = app.member("retry@x.io", "secret1", "retrier");
        // Two failures are queued, and only /appmodel is lifted later. The retry must therefore
        // reach main while /service still fails.
        app.server.put("failures", StandInServer.m("id", "/service"));
        app.server.put("failures", StandInServer.m("id", "/appmodel"));
        // Waits for the error overlay's button to exist in whatever activity is current, rather
        // than for a particular activity.
        app.launch(SplashPageActivity.class, 0).until(() -> app.current.findViewById(AppDriver.id("info_overlay_button")) != null, 40000);
        assertEquals("Try again", text("info_overlay_button"));
        assertEquals("Oops! Something went wrong...\nPlease try again.", text("info_overlay_text"));
        app.server.remove("failures", "/appmodel");
        app.tap("info_overlay_button").until(() -> app.current instanceof MainActivity, 40000);
        assertEquals(true, app.server.get("users", id).get("online"));
    }

    @Test
    public void theLocationServiceSendsTheDevicesFix() {
        String id = app.member("where@x.io", "secret1", "wanderer");
        // Granted before start, so the app finds location permission already given once signed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app.startSignedIn();
        app.locate(51.5, -0.12);
        // The stored latitude is compared exactly; 51.5 is exactly representable as a double, so
        // no tolerance is needed.
        app.until(() -> app.server.get("users", id).get("gps") != null
                && ((Number) ((Map<String, Object>) app.server.get("users", id).get("gps")).get("latitude")).doubleValue() == 51.5, 10000);
    }

    @Test
    public void aCrashSendsItsTraceAsTheAppCloses() {
        app.member("crash@x.io", "secret1", "crasher");
        app.startSignedIn();
        // The app ends its process after the report; here the exit is refused so that the run goes on.
        SecurityManager before = System.getSecurityManager();
        // checkPermission is left empty so that every other operation stays allowed; only exiting
        // is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Calls the app's default handler directly, because a real uncaught throw on the test
            // thread would fail the test instead of reaching the handler.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (SecurityException exit) {
            // the process would end here
        } finally {
            // Restored in finally, so later tests run without the refusing manager even if the
            // handler throws something else.
            System.setSecurityManager(before);
        }
        // The trace reached the service before the process would have ended.
        assertTrue(app.server.all("trace").toString().contains("boom"));
        // The username in the trace ties the report to the signed-in member.
        assertTrue(app.server.all("trace").toString().contains("crasher"));
    }

    @Test
    public void screenViewsReachTheServerWhenTheModelAsks() {
        // Set before the member and the start, so the model the app loads already asks for screen
        // views.
        app.server.put("appModel", StandInServer.m("id", "saveScreenViews", "value", true));
        String id = app.member("seen@x.io", "secret1", "watched");
        app.startSignedIn().until(() -> app.server.all("screenview").toString().contains("Main Page"), 10000);
        // The first record's userId is compared as text, whatever type the server stored it as.
        assertEquals(id, String.valueOf(app.server.all("screenview").get(0).get("userId")));
    }

    @Test
    public void startWithAnUnfinishedSignUpResumesAtTheProfileStep() {
        // FIRSTRUN and then SIGNUP create a user with an e-mail and password but no finished
        // profile, the state an interrupted sign-up leaves behind.
        Map<String, Object> first = (Map<String, Object>) app.server.call("FIRSTRUN", StandInServer.m("deviceId", "half"));
        String id = String.valueOf(((Map<String, Object>) first.get("value")).get("id"));
        app.server.call("SIGNUP", StandInServer.m("id", id, "email", "half@x.io", "password", "secret1"));
        // Storing the id locally makes the splash page start as that user.
        AppPreferences.getInstance().setUserId(RuntimeEnvironment.getApplication(), id);
        app.launch(SplashPageActivity.class, 0).until(() -> app.describe().contains("SignUpProfileFragment"), 30000);
        assertEquals("SignUpActivity [SignUpProfileFragment]", app.describe());
    }

    @Test
    public void welcomeSlidesAndTourLeadToSignUp() {
        boot();
        // describe lists the activity followed by its fragments in order; here that is the tour
        // and its two text pages.
        assertEquals("WhiplrPlusYouActivity [TourFragment, TourTextFragment, TourTextFragment]", app.describe());
        app.tap("headerClose").until(() -> app.current instanceof WelcomeActivity, 5000);
        assertEquals("Take tour", text("takeTheTour"));
        app.tap("takeTheTour").until(() -> app.current instanceof WhiplrPlusYouActivity, 5000);
        app.settle(500).tap("joinNow").until(() -> app.current instanceof SignUpActivity, 5000);
        assertEquals("SignUpActivity [SignUpEmailFragment]", app.describe());
    }

    @Test
    public void loginWithEmailAndPasswordOpensMain() {
        boot();
        String id = app.member("login@x.io", "secret1", "loginer");
        app.tap("headerClose").until(() -> app.current instanceof WelcomeActivity, 5000);
        app.tap("login").until(() -> app.current instanceof LoginActivity, 5000);
        app.type("email", "login@x.io").type("password", "secret1").tap("login");
        app.until(() -> app.current instanceof MainActivity, 20000);
        // The app's own user must be the member, which shows that the login reply was stored and
        // not just that navigation happened.
        assertEquals(id, GlobalData.getInstance().getMySelf().getUserId());
        assertEquals(true, app.server.get("users", id).get("online"));
    }

    @Test
    public void wrongPasswordIsRefused() {
        login();
        app.member("wrong@x.io", "secret1", "wronger");
        // A fixed settle instead of until, because the expected outcome is that the screen does
        // not change.
        app.type("email", "wrong@x.io").type("password", "nope99").tap("login").settle(3000);
        assertTrue(app.describe(), app.current instanceof LoginActivity);
        assertTrue(shows("errorInfoLayout"));
        assertEquals("Wrong login", text("errorInfoText"));
    }

    @Test
    public void signUpWithEmailStoresTheAccountAndOpensTheProfileStep() {
        // The password ends in a space; the LOGIN check below sends it with that space intact.
        signUp().type("email", "new@x.io").type("password", "secret1 ").tap("next");
        app.until(() -> app.describe().contains("SignUpProfileFragment"), 10000);
        String id = AppPreferences.getInstance().getUserId(app.current);
        assertEquals("new@x.io", app.server.get("users", id).get("email"));
        // The password is kept as typed, as the login sends it.
        assertEquals(true, ((Map<?, ?>) app.server.call("LOGIN", StandInServer.m("email", "new@x.io", "password", "secret1 "))).get("isSuccess"));
    }

    @Test
    public void profileWizardSavesTheDetailsAndOpensMain() throws Exception {
        signUp().type("email", "wizard@x.io").type("password", "secret1").tap("next");
        app.until(() -> app.describe().contains("SignUpProfileFragment"), 10000);
        String id = AppPreferences.getInstance().getUserId(app.current);
        // The photo: the chooser, the device's gallery, then the crop screen's done and its thank-you.
        app.settle(500).tap("upload_your_image").until(() -> app.current instanceof UploadImageChooseActivity, 5000);
        Activity chooser = app.current;
        app.settle(300).tap("uploadFromGallery");
        // The most recent started intent is the gallery request, and its result is delivered by
        // hand further down.
        Intent pick = app.started.get(app.started.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File pic = new File(chooser.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            // A 40x30 solid red PNG, so the uploaded image can be checked by the colour at its
            // centre whatever crop or scaling is applied.
            Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.RED);
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the picked file's URI to the chooser as the gallery's reply.
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        app.until(() -> app.current instanceof ImageUploadActivity, 5000).settle(1000);
        app.tap("doneButton").until(() -> app.root().findViewById(AppDriver.id("info_overlay_button")) != null
                && app.root().findViewById(AppDriver.id("info_overlay_button")).isShown(), 10000);
        app.tap("info_overlay_button").until(() -> app.current instanceof SignUpActivity, 5000);
        assertTrue(shows("pending_approval"));
        // Next with no gender marks it; once one is chosen, header, value and mark each read in their own place.
        app.tap("headerNext").settle(500).tap("iAmAWrap").tapText("Man");
        // The gender image must end at or before the point where the selected value begins.
        assertTrue(app.view("iAmAImage").getRight() <= app.view("iAmASelectedWrap").getLeft());
        assertEquals("I'm a", String.valueOf(app.<TextView>view("iAmASelectedHeader").getText()));
        app.tap("nickNameWrap").type("nickName", "wizzy").tap("headerNext").settle(1000);
        // The date of birth is mandatory: the wizard stays and marks it.
        assertTrue(shows("dateOfBirthErrorInfoLayout"));
        // Status 1 is what the finished profile stores below, so any other value here means the
        // profile was not saved.
        assertNotEquals(1, app.server.get("users", id).get("status"));
        // The picker opens at the youngest allowed age, 18 today, and takes it.
        app.tap("dateOfBirthWrap").tap("button1").tap("headerNext").until(() -> app.current instanceof MainActivity, 20000);
        Map<String, Object> user = app.server.get("users", id);
        assertEquals("wizzy", user.get("username"));
        assertEquals(1, user.get("status"));
        // The upload can arrive after main opens, so it is awaited separately.
        app.until(() -> !app.server.all("files").isEmpty(), 10000);
        Map<String, Object> file = app.server.all("files").get(0);
        assertEquals(id, String.valueOf(file.get("userId")));
        // Downloads the stored image from the URL the server recorded for it.
        Bitmap arrived = BitmapFactory.decodeStream(new URL(String.valueOf(file.get("fullImage"))).openStream());
        assertNotNull(arrived);
        int middle = arrived.getPixel(arrived.getWidth() / 2, arrived.getHeight() / 2);
        // Loose thresholds allow for compression and resampling; the hex pixel value is the
        // failure message.
        assertTrue(Integer.toHexString(middle), Color.red(middle) > 200 && Color.green(middle) < 50 && Color.blue(middle) < 50);
    }

    @Test
    public void resumedSignUpPicksFetishesThenSwipesIntoMain() {
        // Starts at the log-in screen, then creates a half-finished account on the server.
        login();
        Map<String, Object> first = (Map<String, Object>) app.server.call("FIRSTRUN", StandInServer.m("deviceId", "resume"));
        String id = String.valueOf(((Map<String, Object>) first.get("value")).get("id"));
        app.server.call("SIGNUP", StandInServer.m("id", id, "email", "resume@x.io", "password", "secret1"));
        // With a birthdate already stored, logging in should resume past the profile step at the
        // fetish step.
        app.server.get("users", id).put("birthdate", "1990-05-12T00:00:00Z");
        app.type("email", "resume@x.io").type("password", "secret1").tap("login");
        app.until(() -> app.describe().contains("SignUpFetishFragment"), 20000).settle(500);
        // Taps the first offered choice; the check below only needs the interests list to be
        // non-empty.
        app.tap(((ViewGroup) app.view("fetishesContainer")).getChildAt(0));
        app.tap("headerNext").until(() -> app.describe().contains("SignUpSwipeFragment"), 10000);
        assertFalse(String.valueOf(app.server.get("users", id).get("interests")), ((java.util.List<?>) app.server.get("users", id).get("interests")).isEmpty());
        app.settle(500).tap("start").until(() -> app.current instanceof MainActivity, 20000);
        assertEquals(1, app.server.get("users", id).get("status"));
    }

    @Test
    public void signUpRefusesAnEmptyAndATakenEmail() {
        signUp();
        app.member("taken@x.io", "secret1", "taker");
        // The e-mail is still empty for this first Next, so it must fail as Invalid email.
        app.type("password", "secret1").tap("next").settle(500);
        assertEquals("Invalid email", text("errorInfoText"));
        app.type("email", "taken@x.io").tap("next").settle(2000);
        assertTrue(shows("emailExistsWrapper"));
        // The step stays put while emailExistsWrapper shows, so a taken address stops sign-up.
        assertEquals("SignUpActivity [SignUpEmailFragment]", app.describe());
    }

    @Test
    public void forgotPasswordSendsTheRecovery() {
        login();
        app.member("forgot@x.io", "secret1", "forgetter");
        app.tap("forgotPass").until(() -> app.current instanceof ForgotPasswordActivity, 5000);
        app.settle(300).type("email", "forgot@x.io").tap("reset").settle(2000);
        // The confirmation appears in the info overlay, whose button returns to log-in.
        assertEquals("Thanks! We've sent you an e-mail with a link to reset your password.", text("info_overlay_text"));
        app.tap("info_overlay_button").until(() -> app.current instanceof LoginActivity, 5000);
    }

    @Test
    public void resetPasswordRefusesMismatchedPasswords() {
        boot();
        // Nothing in the app opens this screen; it is started as a link to it would be.
        app.launch(ResetPasswordActivity.class, 300).type("newPassword", "secret1").type("repeatPassword", "secret2").tap("submit");
        assertTrue(shows("errorInfoLayout"));
        assertEquals("Passwords don't match", text("errorInfoText"));
        // Matching, the error goes; a mismatch after that shows it again.
        app.type("repeatPassword", "secret1").tap("submit");
        // The shared error layout hides on a match; the final mismatch is checked through the text
        // view.
        assertFalse(shows("errorInfoLayout"));
        app.type("repeatPassword", "secret3").tap("submit");
        assertTrue(shows("errorInfoText"));
    }

    @Test
    public void blockedEmailIsReplacedAndContactUsSends() {
        String id = app.member("blocked@x.io", "secret1", "blocky");
        // Marked on the server record before launch, so the splash page's sign-in meets the block.
        app.server.get("users", id).put("emailBlocked", true);
        app.launch(SplashPageActivity.class, 0).until(() -> app.current instanceof LoginActivity, 30000).settle(500);
        assertEquals("Your e-mail address is blocked. Enter a new e-mail address or contact us.", text("blockedEmailText"));
        // The second blocked-email button leads to contact us, and the first to the new-address
        // screen.
        app.tap("blockedEmailButton2").until(() -> app.current instanceof ContactUsActivity, 5000);
        app.settle(300).type("contactEmail", "blocked@x.io").type("contactMessage", "Please unblock").tap("contactSendButton").settle(2000);
        assertTrue(String.valueOf(app.server.all("contactus")), String.valueOf(app.server.all("contactus")).contains("Please unblock"));
        app.tap("info_overlay_button").until(() -> app.current instanceof LoginActivity, 5000);
        app.tap("blockedEmailButton1").until(() -> app.current instanceof NewEmailActivity, 5000);
        app.settle(300).type("email", "fresh@x.io").tap("send").settle(2000);
        // The server record now holds the replacement address.
        assertEquals("fresh@x.io", app.server.get("users", id).get("email"));
        app.tap("info_overlay_button").until(() -> app.current instanceof LoginActivity, 5000);
        // The new address lifts the block: the panel goes and the user logs in with it.
        app.settle(1000).type("email", "fresh@x.io").type("password", "secret1").tap("login");
        app.until(() -> app.current instanceof MainActivity, 20000);
    }

    @Test
    public void logOutFromSettingsOpensLogin() throws Exception {
        app.member("out@x.io", "secret1", "leaver");
        app.startSignedIn();
        // Reads the monitor's private static listener list by reflection, to count registrations
        // before and after logging out.
        java.lang.reflect.Field watchers = ReachabilityMonitor.class.getDeclaredField("listeners");
        watchers.setAccessible(true);
        // Counted once main is running, so the count includes main's own listener.
        int watching = ((List<?>) watchers.get(null)).size();
        app.tap("menuClickWrap").tap("settings").until(() -> app.describe().contains("SettingsFragment"), 5000);
        app.settle(500).tap("account").settle(500).tap("logout");
        assertNotNull(app.findText(app.root(), "Are you sure you want to log out?"));
        // The confirmation's second button confirms the log-out.
        app.tap("info_overlay_second_button");
        app.until(() -> app.current instanceof LoginActivity, 5000);
        assertFalse(AppPreferences.getInstance().isLoggedIn(app.current));
        // The log-in screen opens with the old address already filled in.
        assertEquals("out@x.io", text("email"));
        // The main screen, ended, no longer listens for connectivity changes.
        assertEquals(watching - 1, ((List<?>) watchers.get(null)).size());
    }
}
