/*
 * Drives the signed-in app through its profile, settings, paid and engagement screens and checks
 * both the views and the records on the local server. Most tests create a member, start the app
 * signed in, open a screen through the side menu, act with chained AppDriver calls, and then poll
 * the server or the view tree with until. Helpers shared by the tests find a member's picture
 * tile, match screen names in the driver's description, gather visible text, and measure layout
 * overlap and colour contrast between text and background. Each test gets its own driver, and the
 * server is stopped after each one.
 */
package com.pelrorel.social_core_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.LocaleUnits;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.StandInServer;

/** My profile and settings, paid features, support and engagement (jobs 43-54). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileSettingsJobsTest {
    /**
     * JUnit builds a new instance for every test method, so each test has its own driver and
     * server.
     */
    private final AppDriver app = new AppDriver();

    @After
    public void stopServer() {
        app.server.stop();
    }

    private String signedIn(String name) {
        String id = app.member(name + "@x.com", "secret1", name);
        app.startSignedIn();
        return id;
    }

    private List<String> texts() {
        List<String> r = new ArrayList<>();
        collect(app.current.getWindow().getDecorView(), r);
        return r;
    }

    private static void collect(View v, List<String> r) {
        // Only the view's own visibility is checked. A hidden parent stops the descent, so its
        // children are skipped even if they are VISIBLE. Text scrolled off screen still counts.
        if (v.getVisibility() != View.VISIBLE) return;
        // String.valueOf flattens spanned text to plain characters, so tests can compare it with
        // equals and contains.
        if (v instanceof TextView) r.add(String.valueOf(((TextView) v).getText()));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), r);
    }

    /** Opens the side menu, waits for it to slide open, and taps its entry; the second half of the menu is scrolled to, as a finger does. */
    private AppDriver menu(String entry) {
        // Each driver call returns the driver, so callers can chain more steps on the result.
        return app.tap("menuClickWrap").settle(500).tap(entry);
    }

    /** Taps the member's picture in the members grid on screen, once the grid shows it (not only a name above it), as a finger does. */
    private AppDriver tapTile(String username) {
        // tile is looked up again after the wait, so the tap goes to the view present at that
        // moment, not an earlier one.
        return app.until(() -> tile(username) != null, 10000).tap(tile(username));
    }

    private View tile(String username) {
        View name = app.findText(app.root(), username);
        // The picture is looked up as maskImage inside the parent of the view showing the name.
        // Null, from a missing name or a parent without maskImage, keeps tapTile's wait going.
        return name == null ? null : ((View) name.getParent()).findViewById(AppDriver.id("maskImage"));
    }

    private boolean shows(String fragment) {
        // This is a substring match: shows("ProfileFragment") is also true while only
        // EditProfileFragment is described.
        return app.describe().contains(fragment);
    }

    @Test
    public void editProfileSavesTheMotto() {
        String id = app.member("editor@x.com", "secret1", "editor");
        // A stored birthdate gives the form an age to show, which the Hide age check below depends
        // on.
        app.server.get("users", id).put("birthdate", "1990-05-01T00:00:00Z");
        app.startSignedIn();
        // Imperial is chosen before the form opens, so the height wheels are in feet and inches
        // and the value reads "6ft 5in".
        menu("settings").tap("measurementUnitsWrapper").tapText("Imperial");
        menu("edit_profile").until(() -> shows("EditProfileFragment"), 5000);
        // No height or weight stored: their rows show only their labels.
        assertFalse(app.view("heightSelectedWrap").isShown() || app.view("weightSelectedWrap").isShown());
        // The wheels set to 6 ft 5 in read back so, and open there again.
        app.tap("heightWrap");
        // The wheels are set directly rather than swiped. From the assertions, the left one holds
        // feet and the right one holds inches.
        app.<NumberPicker>view("heightLeftPicker").setValue(6);
        app.<NumberPicker>view("heightRightPicker").setValue(5);
        app.tap("button1").settle(500);
        assertEquals("6ft 5in", String.valueOf(app.<TextView>view("heightSelectedValue").getText()));
        // Opening the dialog again shows that the wheels start from the saved value, not from
        // their defaults.
        app.tap("heightWrap");
        assertEquals(6, app.<NumberPicker>view("heightLeftPicker").getValue());
        assertEquals(5, app.<NumberPicker>view("heightRightPicker").getValue());
        app.tap("button1").settle(500);
        // The age shows: Hide age is not ticked until it is tapped.
        assertFalse(app.view("hideMyAgeSelectBoxV").isShown());
        assertTrue(app.tap("hideMyAgeWrap").view("hideMyAgeSelectBoxV").isShown());
        app.type("myMottoEditText", "Tie me up");
        assertTrue(readsOn("myMottoEditText", "myMottoWrap")); // on the field's white frame as it is typed
        assertTrue(apart("myMottoSelectedHeader", "myMottoEditText")); // the header sits above what is typed
        assertEquals("My motto", String.valueOf(app.<TextView>view("myMottoSelectedHeader").getText()));
        app.type("mySafeWordEditText", "Red light");
        assertTrue(apart("mySafeWordSelectedHeader", "safeWordMaxChars", "mySafeWordEditText"));
        app.tap("headerDone");
        // Saving is asynchronous, so the server record is polled for up to 10 seconds instead of
        // being read once.
        app.until(() -> "Tie me up".equals(app.server.get("users", id).get("motto")), 10000);
    }

    @Test
    public void refusedNicknameReads() {
        signedIn("editor");
        menu("edit_profile").until(() -> shows("EditProfileFragment"), 5000);
        // The wait is for the error text on the form. No server change is awaited, because the
        // nickname is refused on screen.
        app.tap("nickNameWrap").type("nickName", "ev").tap("headerDone").until(() -> app.view("nicknameErrorInfoText").isShown(), 5000);
        // The refused nickname and its hint read on the pale error field around them.
        assertTrue(readsOn("nickName", "nickNameWrap"));
    }

    @Test
    public void partnerChosenInEditProfileIsAsked() {
        app.server.put("appModel", StandInServer.m("id", "appId", "value", "GUYZ"));
        String pal = app.member("pal@x.com", "secret1", "palmer");
        String id = app.member("lover@x.com", "secret1", "lover");
        // A stored "has kids" and place are shown by the form, and saving the form keeps them.
        app.server.get("users", id).put("hasChildren", true);
        app.server.get("users", id).put("address", "Lyon, France");
        app.startSignedIn();
        menu("edit_profile").until(() -> shows("EditProfileFragment"), 5000);
        assertTrue(app.view("hasKidsSelectBoxV").isShown());
        assertEquals("Lyon, France", String.valueOf(app.<TextView>view("meElsewhereSelectedValue").getText()));
        app.tap("partnerWrap").tapText("In a relationship").tapText("Find your partner by nickname");
        app.until(() -> shows("RelationSelectFragment"), 5000).settle(1000);
        // The search screen covers the page it opened over, and its Close leaves it.
        View screen = (View) app.view("contactsEditText").getParent();
        // The search screen is as tall as its parent, which is what "covers the page" means here.
        assertEquals(((View) screen.getParent()).getHeight(), screen.getHeight());
        // After Close, the same entry is opened again, so the screen must still open a second
        // time.
        app.tap("close").until(() -> !shows("RelationSelectFragment"), 5000).settle(1000).tapText("Find your partner by nickname");
        app.until(() -> shows("RelationSelectFragment"), 5000).type("contactsEditText", "palm");
        app.tapText("palmer").until(() -> !shows("RelationSelectFragment"), 5000);
        // Done keeps the partner on the page's list; the occupation typed, Done again saves the profile.
        app.tap("headerDone").type("occupation", "Carpenter").tap("headerDone");
        // The partner is asked to confirm the relationship (EDITRELATION), as "in a relationship" (2).
        app.until(() -> app.server.all("notifications").stream().anyMatch(n -> pal.equals(n.get("to")) && id.equals(n.get("relatedUserId"))
                && "2".equals(((Map<?, ?>) n.get("additional")).get("type"))), 10000);
        // The occupation is saved, and the form, opened again from the profile shown, shows it.
        app.until(() -> "Carpenter".equals(app.server.get("users", id).get("occupation")), 10000);
        // hasChildren is still true after the save, so the form sent back the stored value instead
        // of clearing it.
        assertEquals(true, app.server.get("users", id).get("hasChildren"));
        app.tap("pagerMenuEditProfile").until(() -> shows("EditProfileFragment"), 5000).settle(500);
        assertTrue(app.view("occupationSelectedValue").isShown());
        assertEquals("Carpenter", String.valueOf(app.<TextView>view("occupationSelectedValue").getText()));
    }

    @Test
    public void settingsSwitchesReachTheServer() {
        String id = signedIn("setter");
        menu("settings").until(() -> shows("SettingsFragment"), 5000);
        // All three switches are tapped at once. Their server fields are awaited together below.
        app.tap("videoChatSwitch").tap("showLastOnlineSwitch").tap("Guyz_who_like_my_photos_switch");
        Map<String, Object> u = app.server.get("users", id);
        app.until(() -> u.get("isVideoAvailable") != null && u.get("showLastOnline") != null
                && ((Map<?, ?>) u.get("statusFlags")).containsKey("AcceptLikePushNotifications"), 10000);
        // The test does not fix the starting state, so each server value is compared with the
        // switch's current state, not with a constant.
        assertEquals(((CompoundButton) app.view("videoChatSwitch")).isChecked(), u.get("isVideoAvailable"));
        assertEquals(((CompoundButton) app.view("showLastOnlineSwitch")).isChecked(), u.get("showLastOnline"));
        app.tap("measurementUnitsWrapper");
        assertEquals(View.VISIBLE, app.view("unitsListView").getVisibility());
        // Each unit's name goes with its measures.
        app.tapText("Imperial");
        // 180 cm is 180 / 2.54 ≈ 70.87 in, which is 5 ft and 10.87 in. That rounds to 5ft 11in,
        // and in metric it reads 1m 80cm.
        assertEquals("5ft 11in", LocaleUnits.formatHeight(180, app.current));
        app.tap("measurementUnitsWrapper").tapText("Metric");
        assertEquals("1m 80cm", LocaleUnits.formatHeight(180, app.current));
    }

    @Test
    public void settingsSwitchRefusedByTheNetworkGoesBackWithoutAskingAgain() {
        String id = signedIn("reverter");
        menu("settings").until(() -> shows("SettingsFragment"), 5000);
        Map<String, Object> u = app.server.get("users", id);
        // Each row gives the switch id, the request path to make fail, and the user field that the
        // request would set.
        for (String[] sw : new String[][] {{"videoChatSwitch", "/api/SETVIDEOCHAT", "isVideoAvailable"}, {"showLastOnlineSwitch", "/api/SHOWLASTONLINE", "showLastOnline"}}) {
            boolean before = ((CompoundButton) app.view(sw[0])).isChecked();
            // A failures record whose id is the request path is put in place before the tap and
            // removed 2 seconds later. The next 2-second settle then shows whether the app sends
            // the request again.
            app.server.put("failures", StandInServer.m("id", sw[1]));
            app.tap(sw[0]).settle(2000);
            app.server.remove("failures", sw[1]);
            app.settle(2000);
            assertEquals(before, ((CompoundButton) app.view(sw[0])).isChecked());
            // The field never appears on the server, so no later retry got through either.
            assertNull(u.get(sw[2]));
            // The popup is dismissed before the next pass, so the next switch tap reaches the
            // settings screen.
            app.tap("info_overlay_button").until(() -> !((BaseActivity) app.current).isAnyPopupShowing(), 5000);
        }
    }

    @Test
    public void changeEmailThenPassword() {
        String id = signedIn("mover");
        menu("settings").tap("account").tap("changeEmail");
        assertEquals("mover@x.com", ((TextView) app.view("newEmailDisplayEmail")).getText().toString());
        // A refused e-mail marks its field, which stays above Submit; what is typed reads on the field in both states.
        app.type("newEmail", "moved").type("newEmailPassword", "secret1").tap("newEmailSubmit");
        // The field's bottom is at or above Submit's top, so the error state does not push the
        // field over the button.
        assertTrue(app.view("newEmail").getBottom() <= app.view("newEmailSubmit").getTop());
        assertTrue(reads("newEmail"));
        app.type("newEmail", "moved@x.com");
        assertTrue(reads("newEmail") && reads("newEmailPassword"));
        app.tap("newEmailSubmit");
        app.until(() -> "moved@x.com".equals(app.server.get("users", id).get("email")), 10000);
        // The overlay fades out before the settings list takes a finger again.
        app.tap("info_overlay_button").settle(500).tap("account").tap("changePassword");
        assertEquals("moved@x.com", ((TextView) app.view("changePassowrdDisplayEmail")).getText().toString());
        app.type("changePasswordCurrentPassword", "secret1").type("changePasswordNewPassword", "better2").tap("changePasswordSubmit");
        // The new password must reach the stored preferences as well as the server. Polling covers
        // the asynchronous save.
        app.until(() -> "better2".equals(AppPreferences.getInstance().getPassword(app.current)), 10000);
        // A direct LOGIN call to the server confirms that it accepts the new password.
        Map<?, ?> login = (Map<?, ?>) app.server.call("LOGIN", StandInServer.m("email", "moved@x.com", "password", "better2"));
        assertEquals(true, login.get("isSuccess"));
    }

    /** Whether the text and the hint of the field read on its background (a contrast of at least 3 to 1). */
    private boolean reads(String field) {
        // The field serves as its own surrounding view, so its own background must be a
        // GradientDrawable.
        return readsOn(field, field);
    }

    /** Whether the views lie apart on screen, none over another. */
    private boolean apart(String... ids) {
        // Each rectangle is tested only against those added before it, so n views take n(n-1)/2
        // checks. Rect.intersects needs a positive overlap, so views sharing an edge still count
        // as apart.
        List<android.graphics.Rect> rs = new ArrayList<>();
        for (String id : ids) {
            View v = app.view(id);
            int[] at = new int[2];
            v.getLocationOnScreen(at);
            // The rectangle is in screen coordinates, so views with different parents can be
            // compared.
            android.graphics.Rect r = new android.graphics.Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
            for (android.graphics.Rect o : rs) if (android.graphics.Rect.intersects(r, o)) return false;
            rs.add(r);
        }
        return true;
    }

    /** Whether the text and the hint of the field read on the background of the view around it (the view itself or a wrap). */
    private boolean readsOn(String field, String around) {
        TextView t = app.view(field);
        // The background must be a GradientDrawable whose getColor returns a ColorStateList, or
        // the cast or the call fails. Only the default colour is used, so pressed or focused
        // states are ignored.
        int bg = ((android.graphics.drawable.GradientDrawable) app.view(around).getBackground()).getColor().getDefaultColor();
        // Both colours must pass, because an empty field shows its hint and a filled one shows its
        // text.
        return contrast(t.getCurrentTextColor(), bg) >= 3 && contrast(t.getCurrentHintTextColor(), bg) >= 3;
    }

    private static double contrast(int a, int b) {
        double la = android.graphics.Color.luminance(a), lb = android.graphics.Color.luminance(b);
        // The ratio of the larger relative luminance to the smaller, each plus 0.05, runs from 1
        // to 21. For black on white it is (1 + 0.05) / (0 + 0.05) = 21, and for equal colours it
        // is 1.
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    @Test
    public void deleteMyAccount() {
        String id = signedIn("leaver");
        menu("settings").tap("account").tap("deleteAccount");
        assertNotNull(app.findText(app.root(), "Are you sure you want to delete your account?"));
        // Changing one's mind leads to the step pages: a step's number with its "%", no Yes or No before the last page; Close returns to Settings.
        app.tap("info_overlay_button").until(() -> shows("DeleteAccountPageFragment"), 5000);
        assertNotNull(app.findText(app.root(), "%"));
        assertFalse(app.view("yes").isShown() || app.view("no").isShown());
        app.tapText("Close").until(() -> !shows("DeleteAccountFragment") && shows("SettingsFragment"), 5000);
        // This time the overlay's second button is taken, which leads to the page asking why.
        app.tap("account").tap("deleteAccount").tap("info_overlay_second_button").until(() -> shows("DeleteAccountPageFragment"), 5000);
        assertNotNull(app.findText(app.root(), "Tell us why"));
        assertFalse(app.view("yes").isShown() || app.view("no").isShown());
        app.type("why", "Found love").tap("deleteMyAccount");
        // A status of -1 on the user record is how the server shows the deletion.
        app.until(() -> ((Number) app.server.get("users", id).get("status")).intValue() == -1, 10000);
        // The reason typed goes to the server's contactus collection as its first entry.
        assertEquals("Found love", app.server.all("contactus").get(0).get("text"));
        app.until(() -> app.findText(app.root(), "Your account is deleted") != null, 5000);
        assertFalse(AppPreferences.getInstance().isLoggedIn(app.current));
    }

    @Test
    public void membershipShowsUnpaid() {
        String id = signedIn("member");
        menu("the_club").until(() -> shows("MembershipFragment"), 5000).settle(1000);
        assertEquals(View.VISIBLE, app.view("freeUserWrapper").getVisibility());
        assertFalse(texts().contains("Redeem")); // an offer not bought has nothing to redeem
        assertTrue(texts().contains("Join the Club"));
        // The count is of option views, so a points package shown instead would change it.
        assertEquals(2, ((ViewGroup) app.view("optionsContainer")).getChildCount()); // the Club's two terms, not a points package
        assertEquals(0, ((Number) app.server.get("users", id).get("dekadomStatus")).intValue());
        assertEquals(null, app.server.get("users", id).get("subscription"));
        app.until(() -> app.findText(app.root(), "Unlimited chats") != null, 5000);
        app.tap("benefits").until(() -> ((ViewGroup) app.view("allPrivilegesListContainer")).getChildCount() > 0, 5000);
        assertTrue(app.view("allPrivilegesListContainer").isShown());
        assertNotNull(app.findText(app.view("allPrivilegesListContainer"), "Unlimited chats")); // a row per benefit, by its name
        // The benefits page is loaded from the local server's address, not from an outside site.
        assertTrue(shadowOf((WebView) app.view("privilegesWebView")).getLastLoadedUrl().startsWith(app.server.url()));
        // Closed and opened again, the benefits show each row once.
        int rows = ((ViewGroup) app.view("allPrivilegesListContainer")).getChildCount();
        // The row count from the first opening is kept, so rows added again on reopening make the
        // counts differ.
        app.back().settle(1000).tap("benefits").settle(1000);
        assertTrue(app.view("allPrivilegesListContainer").isShown());
        assertEquals(rows, ((ViewGroup) app.view("allPrivilegesListContainer")).getChildCount());
    }

    @Test
    public void becomeElite() {
        // Once shown, the detail reads "Join become now", with the marked word as a link. That
        // link is tapped below.
        app.server.put("elite_types", StandInServer.m("type", "1", "detail", "Join <$become$> now"));
        String id = signedIn("elitist");
        menu("elite_menu").until(() -> shows("EliteUsersFragment"), 5000).settle(500);
        app.tapLink((TextView) app.findText(app.root(), "Join become now"), "become").until(() -> shows("BecomeEliteFragment"), 5000);
        ListView types = app.view("contentLview");
        app.tap(types.getChildAt(0));
        app.tap("next").until(() -> shows("EliteDescriptionFragment"), 5000);
        app.type("about", "I know ropes").tap("send");
        app.until(() -> app.server.get("users", id).get("eliteRequest") != null, 10000);
        assertEquals("I know ropes", ((Map<?, ?>) app.server.get("users", id).get("eliteRequest")).get("freeText"));
    }

    @Test
    public void aboutEliteFromAProfileListsEliteMembers() {
        String rex = app.member("rex@x.com", "secret1", "rex");
        app.server.get("users", rex).put("isElite", true);
        // List.of gives a list that cannot be changed, and copying it into an ArrayList gives one
        // that can.
        app.server.get("users", rex).put("eliteCategories", new ArrayList<>(List.of(1)));
        signedIn("admirer");
        app.until(() -> app.findText(app.root(), "rex") != null, 20000);
        tapTile("rex");
        app.until(() -> shows("ProfileFragment"), 15000).settle(1500).tap("aboutElite").until(() -> shows("EliteAboutFragment"), 5000).settle(1000);
        ListView types = app.view("contentLview");
        app.tap(types.getChildAt(0)).until(() -> shows("SpecificUsersFragment"), 5000).until(() -> app.findText(app.root(), "rex") != null, 10000);
        tapTile("rex");
        // Comparing last positions needs the description to list screens opened later after
        // earlier ones. Then a profile opened over the elite list is described after it.
        app.until(() -> app.describe().lastIndexOf("ProfileFragment") > app.describe().lastIndexOf("SpecificUsersFragment"), 15000);
    }

    @Test
    public void helpShowsTheFaq() {
        signedIn("helped");
        menu("help").until(() -> shows("HelpFragment"), 5000).until(() -> texts().contains("Account"), 5000);
    }

    @Test
    public void rateTheApp() {
        signedIn("rater");
        menu("rateUs").until(() -> shows("RateUsFragment"), 5000);
        // The touch lands at 97% of the star bar's width and mid-height, which is the last star
        // and gives the rating of 5 checked below.
        app.touch("star_alliance", 0.97f, 0.5f);
        app.tap("rate_us_button").until(() -> !app.server.all("rate").isEmpty(), 10000);
        assertEquals(5L, ((Number) app.server.all("rate").get(0).get("rating")).longValue());
        assertTrue(((BaseActivity) app.current).isOverlayShowing());
    }

    @Test
    public void partnerWithUs() {
        signedIn("partner");
        menu("partnerWithUs").until(() -> shows("PartnerWithUsFragment"), 5000).settle(1000);
        CharSequence t = ((TextView) app.view("partners_text")).getText();
        assertEquals(1, ((Spanned) t).getSpans(0, t.length(), ClickableSpan.class).length);
        // The link target is the server URL without its scheme, which is how the link appears in
        // the text.
        app.tapLink("partners_text", app.server.url().replace("http://", "") + "/partner");
        assertEquals(app.server.url() + "/partner", app.started.get(app.started.size() - 1).getDataString());
    }

    @Test
    public void partnerWithUsTextWithoutItsLinkMarksStillShows() {
        // A plain text without link marks replaces partners_text, and the screen must still show
        // it unchanged.
        app.server.put("strings", StandInServer.m("id", "partners_text", "text", "Partners text"));
        signedIn("partner2");
        menu("partnerWithUs").until(() -> shows("PartnerWithUsFragment"), 5000).settle(1000);
        assertEquals("Partners text", String.valueOf(((TextView) app.view("partners_text")).getText()));
    }

    @Test
    public void termsOfUse() {
        signedIn("reader");
        menu("settings").tap("termsOfUse").settle(1000);
        WebView w = app.view("termsContent");
        // The check reads the data passed to loadDataWithBaseURL, not a loaded URL.
        assertTrue(shadowOf(w).getLastLoadDataWithBaseURL().data.contains("Terms of use"));
    }

    @Test
    public void contactUs() {
        signedIn("caller");
        menu("contact_us").until(() -> shows("ContactUsFragment"), 5000);
        app.type("contactName", "Caller").type("contactEmail", "caller@x.com").type("contactMessage", "Hello there").tap("contactSendButton");
        app.until(() -> app.server.all("contactus").toString().contains("Hello there"), 10000);
        assertEquals("caller@x.com", app.server.all("contactus").get(0).get("email"));
        app.until(() -> app.findText(app.root(), "Message sent") != null, 5000);
    }

    @Test
    public void kinksSurvey() throws Exception {
        app.server.put("surveys", StandInServer.m("surveyId", 7, "value", "Bondage", "subject", "Kinks"));
        // rex has already given survey 7 a vote of 2, so he shares the kink before the member
        // signs in.
        app.server.get("users", app.member("rex@x.com", "secret1", "rex")).put("surveyVotes", StandInServer.m("7", 2));
        // With rex, 25 members share the kink: more than the first page of 24.
        for (int i = 0; i < 24; i++) app.server.get("users", app.member("kin" + i + "@x.com", "secret1", "kin" + i)).put("surveyVotes", StandInServer.m("7", 2));
        String id = signedIn("surveyed");
        menu("survey").tap("info_overlay_button").until(() -> shows("SurveyFragment"), 5000);
        app.tap("letsGetStarted");
        StickyListHeadersListView kinks = app.view("kinksChoice");
        app.tap(kinks.getWrappedList().getChildAt(0));
        // The picker's lower arrow, twice: two steps up.
        app.touch("votePicker", 0.5f, 0.9f).settle(1000).touch("votePicker", 0.5f, 0.9f).settle(1000);
        app.tap("residableHeaderDone");
        app.until(() -> ((Map<?, ?>) app.server.get("users", id).get("surveyVotes")).size() == 1, 10000);
        assertEquals(2L, ((Number) ((Map<?, ?>) app.server.get("users", id).get("surveyVotes")).get("7")).longValue());
        app.until(() -> ((StickyListHeadersListView) app.view("kinksDisplay")).getCount() == 1, 5000);
        // The results count my vote with rex's.
        app.until(() -> app.findText(app.view("kinksDisplay"), "Bondage (26)") != null, 5000);
        // The result row reads: its label and the " (N)" count stand out from what lies behind them, and the three
        // percentages keep apart.
        View row = ((StickyListHeadersListView) app.view("kinksDisplay")).getWrappedList().getChildAt(0);
        TextView name = (TextView) row.findViewById(AppDriver.id("surveyName"));
        Spanned label = (Spanned) name.getText();
        // The second check takes the first ForegroundColorSpan as the count's colour. A label with
        // no span fails on index 0.
        assertTrue(contrast(name.getCurrentTextColor(), backdrop(name)) >= 3 && contrast(label.getSpans(0, label.length(), ForegroundColorSpan.class)[0].getForegroundColor(), backdrop(name)) >= 3);
        // The comparisons are strict, so the three percentages run left to right with a gap
        // between each pair.
        assertTrue(row.findViewById(AppDriver.id("threeStarVotes")).getRight() < row.findViewById(AppDriver.id("twoStarVotes")).getLeft()
                && row.findViewById(AppDriver.id("twoStarVotes")).getRight() < row.findViewById(AppDriver.id("oneStarVotes")).getLeft());
        // The members who share the kink: a tap opens one.
        app.tap(((StickyListHeadersListView) app.view("kinksDisplay")).getWrappedList().getChildAt(0)).until(() -> shows("SpecificUsersFragment"), 5000);
        app.until(() -> app.findText(app.root(), "kin0") != null, 10000).settle(2000);
        // The second page, loaded at the grid's end, adds rex and no second tile of mine.
        long mine = texts().stream().filter("surveyed"::equals).count();
        ScrollView grid = ((PullToRefreshScrollView) app.view("observableScrollVIew")).getRefreshableView();
        // Scrolling to the bottom edge of the grid's content is what loads the next page.
        grid.scrollTo(0, grid.getChildAt(0).getBottom());
        app.until(() -> app.findText(app.root(), "rex") != null, 10000).settle(2000);
        assertEquals(mine, texts().stream().filter("surveyed"::equals).count());
        tapTile("rex");
        app.until(() -> shows("ProfileFragment"), 15000);
    }

    /** The colour drawn behind the view: the nearest solid background of the view or of those around it. */
    private static int backdrop(View v) {
        while (!(v.getBackground() instanceof ColorDrawable && Color.alpha(((ColorDrawable) v.getBackground()).getColor()) == 255)) v = (View) v.getParent();
        // Semi-transparent colours are passed over. If no opaque ColorDrawable is found up the
        // chain, the cast of the top view's non-View parent fails.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void wrongPasswordsAreRefusedBeforeTheServer() {
        signedIn("guarded");
        menu("settings").tap("account").tap("changePassword");
        app.type("changePasswordCurrentPassword", "wrong99").type("changePasswordNewPassword", "better2").tap("changePasswordSubmit");
        // The error is read right after the tap with no wait, so this check is made on the form
        // and not by the server.
        assertEquals(View.VISIBLE, app.view("changePasswordErrorInfoLayout").getVisibility());
        assertEquals("Wrong login", ((TextView) app.view("changePasswordErrorInfoText")).getText().toString());
        app.type("changePasswordCurrentPassword", "secret1").type("changePasswordNewPassword", "abc").tap("changePasswordSubmit");
        // "abc" has 3 characters, below the range of 6 to 15.
        assertEquals("Your new password must be 6 to 15 characters long.", ((TextView) app.view("changePasswordErrorInfoText")).getText().toString());
        app.back().tap("changeEmail").type("newEmail", "not-an-email").type("newEmailPassword", "secret1").tap("newEmailSubmit");
        assertEquals("Invalid email", ((TextView) app.view("newEmailErrorInfoText")).getText().toString());
        // The half-second settle gives any request that was sent time to reach the server before
        // it is checked.
        app.settle(500);
        // The old password still logs in, so none of the refused forms changed the account.
        Map<?, ?> login = (Map<?, ?>) app.server.call("LOGIN", StandInServer.m("email", "guarded@x.com", "password", "secret1"));
        assertEquals(true, login.get("isSuccess"));
    }
}
