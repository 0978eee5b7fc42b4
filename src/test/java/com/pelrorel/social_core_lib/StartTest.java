package com.pelrorel.social_core_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelrorel.social_core_lib.activities.SplashPageActivity;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.utils.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The start: app model, LANG, push registration, Lorrino session and the anonymous first run. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stopServer() {
        app.server.stop();
    }

    @Test
    public void firstRunLoadsTheAppModelAndMakesAnAnonymousUser() {
        app.server.put("lorrinoFlags", standin.StandInServer.m("id", "Allow anonimous mode", "value", true));
        app.launch(SplashPageActivity.class, 0).until(() -> !(app.current instanceof SplashPageActivity), 30000);
        assertNotNull(ConfigManager.getInstance().getConfig().getModel());
        String userId = AppPreferences.getInstance().getUserId(app.current);
        Map<String, Object> user = app.server.get("users", userId);
        assertNotNull("FIRSTRUN stored the anonymous user " + userId, user);
        assertEquals(-2, user.get("status"));
        // The start's background work ends: none of it waits for ever on a service the phone doesn't have.
        app.until(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> java.util.Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith("com.facebook.internal.AttributionIdentifiers"))), 5000);
        // Opened again from the launcher, with the Lorrino session live: browsing without an account, the main page's header offers to sign up.
        app.launch(SplashPageActivity.class, 0).until(() -> app.current instanceof com.pelrorel.social_core_lib.activities.MainActivity, 30000).settle(1000).tap("menuSignUp");
        app.until(() -> app.current instanceof com.pelrorel.social_core_lib.activities.WelcomeActivity, 5000);
    }
}
