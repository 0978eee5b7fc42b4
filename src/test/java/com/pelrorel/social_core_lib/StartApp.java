package com.pelrorel.social_core_lib;

import com.pelrorel.social_core_lib.activities.SplashPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command: starts the stand-in server, launches SplashPageActivity, then takes the user's steps from the
 * system property "steps", separated by ';': "type:ID=text", "enter:ID" (the keyboard's action key), "tap:ID",
 * "back", "wait:MS". After the start and
 * after each step it prints the activity and fragments on screen and writes a PNG under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        File dir = new File("target/screens");
        AppDriver app = new AppDriver().launch(SplashPageActivity.class, 8000);
        report(app, dir, 0, "start");
        String steps = System.getProperty("steps", "");
        int n = 0;
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            if (step.equals("back")) {
                app.back();
            } else if (step.startsWith("tap:")) {
                app.tap(step.substring(4));
            } else if (step.startsWith("type:")) {
                String[] kv = step.substring(5).split("=", 2);
                app.type(kv[0], kv.length > 1 ? kv[1] : "");
            } else if (step.startsWith("enter:")) {
                app.submit(step.substring(6));
            } else if (step.startsWith("wait:")) {
                app.settle(Long.parseLong(step.substring(5)));
            } else {
                throw new IllegalArgumentException("unknown step " + step);
            }
            app.settle(2000);
            report(app, dir, ++n, step.replaceAll("[^A-Za-z0-9_]", "_"));
        }
    }

    private static void report(AppDriver app, File dir, int n, String label) throws Exception {
        File png = app.screenshot(dir, String.format("%02d-%s-%s", n, app.current.getClass().getSimpleName(), label));
        System.out.println("SCREEN " + n + " (" + label + "): " + app.describe() + " -> " + png);
    }
}
