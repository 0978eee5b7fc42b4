/*
 * Checks that an in-app moment stored on the server's device record opens as a dialog when a
 * signed-in member starts the app. The test seeds a member, writes a device id into the app's
 * preferences, puts a matching device record holding one moment with a text element, and starts
 * the app. It then waits for a showing MomentDlg, reads every TextView inside it, and reads the
 * userInfo the app wrote back to the device record.
 */
package com.pelrorel.social_core_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static standin.StandInServer.l;
import static standin.StandInServer.m;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrino.view.MomentDlg;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Lorrino in-app moments. Its own class: the SDK's session lasts the whole process. */
@RunWith(RobolectricTestRunner.class)
public class LorrinoJobsTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stopServer() {
        app.server.stop();
    }

    @Test
    public void theMomentTheServerDefinesShowsAtStart() {
        app.member("lorrino@x.com", "secret1", "lorrino");
        // The stored deviceId equals the id of the device record put below, which ties the app's
        // device to that record.
        RuntimeEnvironment.getApplication().getSharedPreferences("LorrinoUserInfo", 0).edit().putString("deviceId", "dev-55").commit();
        Map<String, Object> text = m("name", "Text", "show", l(true), "frame", l("{20, 100, 320, 60}"), "color", l("000000"), "fontSize", l(18),
                "alignment", l("center"), "additionalInfo", l("Welcome aboard"), "opacity", l(1));
        app.server.put("lorrinoDevices", m("id", "dev-55", "cases", m(), "dObjs", m(), "actions", l(), "events", l(),
                "moments", l(m("name", "OnBoarding", "version", "1.0", "index", "0", "show", true,
                        "subObjects", l(m("name", "ElementsOrder", "additionalInfo", l("0.1")), text)))));
        app.startSignedIn();
        app.until(() -> ShadowDialog.getLatestDialog() instanceof MomentDlg && ShadowDialog.getLatestDialog().isShowing(), 15000);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Welcome aboard"));
        assertEquals("standin", ((Map<?, ?>) app.server.get("lorrinoDevices", "dev-55").get("userInfo")).get("appoveAPIKey"));
    }

    private static List<String> texts(View v) {
        List<String> r = new ArrayList<>();
        if (v instanceof TextView) r.add(((TextView) v).getText().toString());
        // The walk is depth-first and does not check visibility, so text in hidden views is
        // collected too.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) r.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return r;
    }
}
