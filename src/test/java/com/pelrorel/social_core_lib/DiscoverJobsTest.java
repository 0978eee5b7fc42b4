/*
 * Robolectric tests that drive the app's discover screens through an AppDriver, as a user would,
 * against the records held by app.server. Each test seeds members on the server, starts the app
 * signed in, and taps views by their id names. It then asserts on two things: what the screen
 * shows, and the server records that the taps change. Private helpers walk the decor view tree to
 * read shown names, to find a member's grid tile or a list row holding some text, or to find the
 * first view of a class. Other helpers send raw touch sequences or shrink the display the way a
 * soft keyboard does. The Places shadow answers geocoder lookups for the map search test.
 */
package com.pelrorel.social_core_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.activities.ProfilesPagerActivity;
import com.pelrorel.social_core_lib.activities.ReportAMemberActivity;
import com.pelrorel.social_core_lib.activities.SplashPageActivity;
import com.pelrorel.social_core_lib.activities.ViewPhotosTabbedActivity;
import com.pelrorel.social_core_lib.customviews.RangeSeekBar;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.LocaleUnits;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.StandInServer;

/** B. Discover members: jobs 9-19 through the screens, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverJobsTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own driver and
     * server; the server is stopped after the test.
     */
    private final AppDriver app = new AppDriver();


    /**
     * Runs after every test, failing ones included, so one test's server does not outlive it.
     */
    @After
    public void stopServer() {
        app.server.stop();
    }

    /** Texts of the shown views with the given id name, in layout order. */
    private List<String> texts(String idName) {
        // Only TextViews that are shown count, so hidden tiles or rows do not add names; the order
        // is a depth-first walk of the window, parent before children.
        List<String> r = new ArrayList<>();
        collect(app.current.getWindow().getDecorView(), AppDriver.id(idName), r);
        return r;
    }

    /**
     * Pre-order recursion: a matching view is added before any matching view inside it, and
     * siblings are visited in child index order.
     */
    private static void collect(View v, int id, List<String> r) {
        if (v.getId() == id && v instanceof TextView && v.isShown()) r.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, r);
    }

    /** Members other, then the signed-in user me; starts the app and waits for the grid to show the others. */
    private String[] start(String me, String... others) {
        // ids[0] is the signed-in user and ids[i + 1] is the i-th other, e.g. start("me10",
        // "carla", "dora") gives {me10, carla, dora}; the others are created on the server before
        // me.
        String[] ids = new String[others.length + 1];
        for (int i = 0; i < others.length; i++) ids[i + 1] = app.member(others[i] + "@x.io", "pw1", others[i]);
        ids[0] = app.member(me + "@x.io", "pw1", me);
        // The grid shows the signed-in user's own tile with a name too, so two others need at
        // least three shown names before the start counts as done.
        app.startSignedIn().until(() -> texts("usernameTemplate").size() > others.length, 20000);
        return ids;
    }

    /** Opens a member's profile as a finger taps the member's tile in the grid. */
    private void openProfile(String username) {
        // The tap lands on the tile's maskImage, the same view a finger would hit on the photo.
        app.tap(tile(username, "maskImage"));
        // Waits for both the pager activity and its profile fragment, then settles 1500 ms before
        // the caller reads profile views.
        app.until(() -> app.current instanceof ProfilesPagerActivity && app.describe().contains("ProfileFragment"), 15000).settle(1500);
    }

    /** The view with the given id on the shown grid tile of the member. */
    private View tile(String username, String idName) {
        // Gathers every usernameTemplate view, shown or not; the loop below then keeps only a
        // shown one whose text is the exact username.
        List<View> names = new ArrayList<>();
        views(app.current.getWindow().getDecorView(), AppDriver.id("usernameTemplate"), names);
        for (View v : names)
            if (v.isShown() && username.equals(((TextView) v).getText().toString())) return ((View) v.getParent()).findViewById(AppDriver.id(idName));
        // Fails the test by name when no shown tile carries the username, instead of returning
        // null to a tap.
        throw new AssertionError("no tile of " + username);
    }

    /**
     * Unlike collect, keeps views of any type and hidden ones too; callers filter by isShown
     * themselves.
     */
    private static void views(View v, int id, List<View> r) {
        if (v.getId() == id) r.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), id, r);
    }

    /**
     * Returns the member's live record map on the server; tests put into it to change a member
     * before the app next reads that member.
     */
    private Map<String, Object> user(String id) {
        return app.server.get("users", id);
    }

    @Test
    public void profilesGridAndOnlineQuickFilter() {
        String ann = app.member("ann@x.io", "pw1", "ann"), bob = app.member("bob@x.io", "pw1", "bob");
        app.member("me9@x.io", "pw1", "me9");
        // Before a search has come to its end, no "no more members" line.
        app.launch(SplashPageActivity.class, 0).until(() -> app.current instanceof MainActivity, 30000);
        assertFalse(app.view("allProfilesShowing").isShown());
        app.until(() -> texts("usernameTemplate").containsAll(List.of("ann", "bob")), 20000);
        // The new-members filter, drawn off, shows only members who joined in the last month.
        user(ann).put("created", System.currentTimeMillis() - 60L * 86400000);
        app.settle(1000).tap("title_bar_new").until(() -> !texts("usernameTemplate").contains("ann"), 15000);
        assertTrue(texts("usernameTemplate").contains("bob"));
        // A second tap on the same title bar button turns the new filter off, and ann comes back.
        app.tap("title_bar_new").until(() -> texts("usernameTemplate").contains("ann"), 15000);
        // bob gets both an online flag and a fresh seen time; ann has neither, so only bob should
        // pass the online filter.
        user(bob).put("online", true);
        user(bob).put("seen", System.currentTimeMillis());
        app.tap("title_bar_online").until(() -> !texts("usernameTemplate").contains("ann"), 15000);
        assertTrue(texts("usernameTemplate").contains("bob"));
    }

    @Test
    public void searchByNameFromSideMenu() {
        start("me10", "carla", "dora");
        // The side menu opens first; the name is typed into its search field and submitted as a
        // search.
        app.tap("menuClickWrap").type("searchEditText", "car").submit("searchEditText");
        app.until(() -> !texts("usernameTemplate").contains("dora"), 15000);
        assertTrue(texts("usernameTemplate").contains("carla"));
    }

    @Test
    public void filterFavouritesOnly() {
        String[] ids = start("me11", "kim", "lea");
        // The signed-in user's favourites hold only lea (ids[2]), so a favourites filter must drop
        // kim (ids[1]).
        user(ids[0]).put("myFavorites", new ArrayList<>(List.of(ids[2])));
        app.tap("title_bar_filter").until(() -> app.describe().contains("FilterFragment"), 5000);
        // No blank rows of the other flavours: Survey follows Expertise, Events follows Has partner.
        View rows = app.view("main_scrollview");
        // Equal edges mean the two rows touch, with no empty row of another flavour laid out
        // between them.
        assertEquals(rows.findViewById(AppDriver.id("experience")).getBottom(), rows.findViewById(AppDriver.id("survey")).getTop());
        assertEquals(rows.findViewById(AppDriver.id("partner")).getBottom(), rows.findViewById(AppDriver.id("events")).getTop());
        app.tap("favoritesWrap").tap("apply").until(() -> !texts("usernameTemplate").contains("kim"), 15000);
        assertTrue(texts("usernameTemplate").contains("lea"));
    }

    @Test
    public void filterOnGuyzFavouritesRowAndTab() {
        // Setting the appModel value to GUYZ before start picks the flavour whose filter rows this
        // test checks.
        app.server.put("appModel", StandInServer.m("id", "appId", "value", "GUYZ"));
        String[] ids = start("me11g", "kim", "lea");
        user(ids[0]).put("myFavorites", new ArrayList<>(List.of(ids[2])));
        app.tap("title_bar_filter").until(() -> app.describe().contains("FilterFragment"), 5000);
        // The who's new and has picture rows read their words.
        assertEquals("Who's new", String.valueOf(app.<TextView>view("whosNew").getText()));
        assertEquals("Has picture", String.valueOf(app.<TextView>view("hasPic").getText()));
        // The Favorites row has its own place: a finger on it ticks it and opens no Age range.
        app.tap("favoritesWrap");
        // The tick box under the row shows after one tap.
        assertTrue(app.view("favoritesSelectBoxV").isShown());
        // The tap on the Favorites row must not open the Age range fragment.
        assertFalse(app.describe().contains("RangeFilterFragment"));
        // Unticked again, the "Favorites only" tab applies a search of my favourites only.
        app.tap("favoritesWrap").tap("favoritesOnly").until(() -> !texts("usernameTemplate").contains("kim"), 15000);
        assertTrue(texts("usernameTemplate").contains("lea"));
    }

    @Test
    public void viewAProfile() {
        start("me12", "eve");
        openProfile("eve");
        // The pager header names the member whose tile was tapped.
        assertEquals("eve", ((TextView) app.view("pagerUsername")).getText().toString());
        assertFalse(app.view("aboutElite").isShown()); // only an elite's profile links to About elite
    }

    @Test
    public void favouriteAndMatchPopup() {
        String[] ids = start("me13", "fay");
        // fay already favours me, so my favouriting her makes the pair mutual; that is the case in
        // which the test waits for the match fragment.
        user(ids[1]).put("myFavorites", new ArrayList<>(List.of(ids[0])));
        // An elite with more than one photo: the "+N More" strip leaves the buttons whole to a finger.
        user(ids[1]).put("isElite", true);
        // Two photos, orders 0 and 1, so the profile has more than one image.
        for (int i = 0; i < 2; i++) photo(ids[1], i);
        openProfile("fay");
        app.tap("favouriteButton").until(() -> app.describe().contains("FavouriteMatchFragment"), 5000);
        // The favourite is stored on the signed-in user's server record, not only shown on screen.
        assertTrue(((List<?>) user(ids[0]).get("myFavorites")).contains(ids[1]));
    }

    @Test
    public void privateNoteShowsOnTheProfile() {
        String una = app.member("una@x.io", "pw1", "una"), me = app.member("me14@x.io", "pw1", "me14");
        user(me).put("dekadomStatus", 2);
        // The note is written on the server before the app starts, so the profile's first load
        // already has it.
        app.server.call("ADDNOTE", StandInServer.m("userId", me, "userTargetId", una, "text", "met at the club"));
        app.startSignedIn().until(() -> texts("usernameTemplate").contains("una"), 20000);
        openProfile("una");
        // Exactly one shown note view, holding the stored text.
        assertEquals(List.of("met at the club"), texts("note"));
        // The keyboard the note opens brings the note's Done, which closes it; the note is saved as it closes.
        app.tap("note").type("note", "met at the party");
        // The display shrinks while the note is edited, so the Done button tied to the keyboard is
        // shown and can be tapped.
        keyboard(true);
        app.tap("keyboardDone");
        // After Done the soft input is reported hidden by the input manager's shadow.
        assertFalse(shadowOf((InputMethodManager) app.current.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        // Restores the full display height, so later layout is not squeezed.
        keyboard(false);
        // Polls the server's note list until the edited text is stored, because the save is not
        // awaited by the tap.
        app.until(() -> app.server.call("GETNOTES", StandInServer.m("userId", me)).toString().contains("met at the party"), 10000);
    }

    /** The soft keyboard as a device shows and hides it: the window's visible part shrinks by its height, or grows back. */
    private void keyboard(boolean shown) {
        // The decor view's current height is the full window; halving it mimics a keyboard that
        // covers half the screen.
        View decor = app.current.getWindow().getDecorView();
        // e.g. a 1000-pixel-high decor sets a 500-pixel display when shown, then back to 1000 when
        // hidden.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(shown ? decor.getHeight() / 2 : decor.getHeight());
        // A new layout pass makes the views react to the changed display height before the settle.
        decor.requestLayout();
        app.settle(500);
    }

    @Test
    public void vouchBackFromTheNotification() {
        String[] ids = start("me15", "gil");
        // gil asks to vouch for the signed-in user, server side, after the app has started, so the
        // notification reaches a running app.
        app.server.call("ADDAMIGO", StandInServer.m("userRequesterId", ids[1], "UserTargetId", ids[0]));
        // Waits for the bubble button to become enabled before tapping it, since a tap on a
        // disabled button would do nothing.
        app.until(() -> app.view("title_bar_bubble").isEnabled(), 15000).tap("title_bar_bubble");
        // The right sub-header button switches the chat board to the list that holds the vouch
        // notification.
        app.until(() -> app.describe().contains("ChatBoardFragment"), 10000).tap("subHeaderRightButton").settle(1000);
        // A tap on the notification's row brings out its buttons.
        View row = row(app.current.getWindow().getDecorView(), "gil vouched for you");
        // Both buttons are looked up inside the same row object, so the join button belongs to
        // gil's notification; the 600 ms settle lets the row open first.
        app.tap(row.findViewById(AppDriver.id("draggableWrapper"))).settle(600).tap(row.findViewById(AppDriver.id("joinButton")));
        // The vouch back shows as gil in the signed-in user's myAmigos on the server.
        app.until(() -> ((List<?>) user(ids[0]).get("myAmigos")).contains(ids[1]), 10000);
    }

    @Test
    public void whiplrProfileShowsNoVouchButton() {
        start("me15w", "ida");
        // ida's profile is opened without an appModel record being put first.
        openProfile("ida");
        // WHIPLR wires the Spark button in its place.
        assertFalse(app.view("validatorButton").isShown());
    }

    /** The list row on screen that shows the text. */
    private static View row(View v, String text) {
        // Only shown ListViews are searched, and only their current child rows, so rows scrolled
        // out of view are not found.
        if (v instanceof ListView && v.isShown()) {
            for (int i = 0; i < ((ListView) v).getChildCount(); i++) {
                View r = ((ListView) v).getChildAt(i);
                List<String> t = new ArrayList<>();
                collectAll(r, t);
                // A row matches when any TextView in it contains the text as a substring; the
                // first matching row in walk order wins.
                if (t.stream().anyMatch(x -> x.contains(text))) return r;
            }
        }
        // Keeps descending after a ListView without a match, so a list nested deeper is still
        // searched.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = row(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        // null when no shown list row holds the text.
        return null;
    }

    /**
     * Takes every TextView, shown or not, in pre-order, so a row's hidden texts can match too.
     */
    private static void collectAll(View v, List<String> r) {
        if (v instanceof TextView) r.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectAll(((ViewGroup) v).getChildAt(i), r);
    }

    @Test
    public void grantAndRevokePrivatePhotoAccess() {
        String[] ids = start("me16", "max");
        openProfile("max");
        // The lock button and the overlay's second button together toggle access: the first round
        // grants it, the second removes it.
        app.tap("lockButton").tap("info_overlay_second_button").settle(1000);
        assertTrue(((List<?>) user(ids[0]).get("privateAccess")).contains(ids[1]));
        app.tap("lockButton").tap("info_overlay_second_button").settle(1000);
        assertTrue(((List<?>) user(ids[0]).get("privateAccess")).isEmpty());
        // Granted again, and revoked from Settings > Private photo access: the row swiped open, its Revoke.
        app.tap("lockButton").tap("info_overlay_second_button").settle(1000);
        // Back to the main screen, then side menu, Settings and the private photo access row, with
        // settles for each screen change.
        app.back().settle(1000).tap("menuClickWrap").settle(500).tap("settings").settle(500).tap("photoPermissionsWrapper");
        ListView list = app.view("photosPermissionsListView");
        // The list must hold exactly one row, max's, before the tap on his name opens it and
        // Revoke is pressed.
        app.until(() -> list.getChildCount() == 1, 8000).tapText("max").settle(500).tap("revoke");
        // The revoke must clear the server record first, and then the list's adapter must drop to
        // zero rows.
        app.until(() -> ((List<?>) user(ids[0]).get("privateAccess")).isEmpty(), 8000).until(() -> list.getAdapter().getCount() == 0, 5000);
    }

    @Test
    public void askForPrivatePhotos() {
        String sam = askForPrivatePhotos(2);
        // A notification of type 27 addressed to sam must exist once a member of status 2 has
        // asked.
        assertTrue(app.server.all("notifications").stream().anyMatch(n -> Integer.valueOf(27).equals(n.get("type")) && sam.equals(n.get("to"))));
    }

    @Test
    public void aFreeMemberIsOfferedMembershipInsteadOfAskingForPrivatePhotos() {
        askForPrivatePhotos(0);
        // With status 0, the ask ends on the hard limit fragment.
        assertTrue(app.describe().contains("HardLimitFragment"));
        // No notification of that type is stored for anyone.
        assertTrue(app.server.all("notifications").stream().noneMatch(n -> Integer.valueOf(27).equals(n.get("type"))));
    }

    /** A member of the given status opens sam's photos, private tab, and taps the ask button; returns sam's id. */
    private String askForPrivatePhotos(int dekadomStatus) {
        // The caller's status is put on the signed-in user's record before start, so the first
        // load already has it.
        String sam = app.member("sam@x.io", "pw1", "sam"), me = app.member("me16a@x.io", "pw1", "me16a");
        user(me).put("dekadomStatus", dekadomStatus);
        // Two photos for sam, so his profile has more images to open.
        for (int i = 0; i < 2; i++) photo(sam, i);
        app.startSignedIn().until(() -> texts("usernameTemplate").contains("sam"), 20000);
        openProfile("sam");
        app.tap("moreImagesInnerWrap").until(() -> app.current instanceof ViewPhotosTabbedActivity, 5000);
        // The tab is found by its translated text, not by an id.
        app.tapText(AppUtils.translate(app.current, "private_photos_tab"));
        // actionButton on the private photos fragment is the ask; the 1000 ms settle gives the
        // server call time before the caller checks.
        app.until(() -> app.describe().contains("PrivatePhotosFragment"), 5000).settle(500).tap("actionButton").settle(1000);
        return sam;
    }

    private Map<String, Object> photo(String owner, int order) {
        // Photo URLs point under the server's own /media path, so image loads go to the test
        // server.
        String url = app.server.url() + "/media/p" + order + ".jpg";
        // Stores the file record and returns the stored map; callers read its generated id, as
        // likeAMembersPhoto does.
        return app.server.put("files", StandInServer.m("userId", owner, "fileExtraInfo_Category", 0, "fileExtraInfo_Order", order,
                "fullImage", url, "profileImage", url, "status", 2, "mediaType", 0));
    }

    @Test
    public void likeAMembersPhoto() {
        String[] ids = start("me17", "ned");
        // Two photos: order 0 opens first, and f is order 1, the one the upward swipe brings into
        // view.
        photo(ids[1], 0);
        Map<String, Object> f = photo(ids[1], 1);
        openProfile("ned");
        app.tap("layoutContainer").until(() -> app.describe().contains("MultiImagePagerFragment"), 5000).settle(500);
        swipeUp(app.view("imagesViewPager"));
        app.tap("like_icon").settle(1000);
        // The like is stored as the photo's id in the signed-in user's myLikes.
        assertTrue(((List<?>) user(ids[0]).get("myLikes")).contains(f.get("id")));
        // The shown count reads "1 like" after one tap.
        assertTrue(texts("like_count").contains("1 like"));
    }

    /** A finger's swipe up over the view, sent through the window: a press low on it, moves 10 ms apart, a release high on it. */
    private void swipeUp(View v) {
        // Window coordinates match the decor view the events are sent through.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The press starts at the horizontal middle and at 80% of the view's height.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() * 0.8f;
        long t = SystemClock.uptimeMillis();
        View root = app.current.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twelve moves, 10 ms apart, each 5% of the height higher; the last move is at 80% − 60% =
        // 20% of the height, 120 ms after the press.
        for (int i = 1; i <= 12; i++) root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y - v.getHeight() * 0.05f * i, 0));
        // The release at 130 ms lands at the same 20% mark as the last move.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 130, MotionEvent.ACTION_UP, x, y - v.getHeight() * 0.6f, 0));
        // Lets the pager finish its scroll before the caller taps.
        app.settle(1000);
    }

    @Test
    public void reportAMember() {
        String[] ids = start("me18", "hal");
        openProfile("hal");
        app.tap("flagImage");
        // The first child of the report list is the reason chosen.
        app.tap(((ViewGroup) app.view("makeAReportListContainer")).getChildAt(0));
        app.until(() -> app.current instanceof ReportAMemberActivity, 5000).type("reportContent", "spam").tap("send").settle(1000);
        // The first addreport record on the server; the test makes only one report.
        Map<String, Object> report = app.server.all("addreport").get(0);
        // Order matters: reporter is the signed-in user, reported is hal, text is what was typed.
        assertEquals(List.of(ids[0], ids[1], "spam"), List.of(report.get("reporterId"), report.get("reportedId"), report.get("text")));
    }

    @Test
    public void aProfileWithoutPictureSharedByEmailSendsTheAvatar() {
        // GUYZ flavour, and vic has no photos, so the share must fall back to the avatar.
        app.server.put("appModel", StandInServer.m("id", "appId", "value", "GUYZ"));
        start("meP", "vic");
        openProfile("vic");
        // The sheet takes a choice once it has slid up.
        app.tap("pagerHeaderMore").settle(600).tapText(AppUtils.translate(app.current, "share1"));
        app.until(() -> app.root().findViewById(AppDriver.id("shareViaEmail")) != null, 10000).tap("shareViaEmail");
        // The last started intent wraps the mail intent in its EXTRA_INTENT.
        Intent mail = app.started.get(app.started.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail must carry an attached stream, here the avatar image.
        assertTrue(mail.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void block() {
        String[] ids = start("me19", "ida");
        // A message from ida gives the signed-in user a chat with her before she is blocked.
        app.server.call("SENDCHATMESSAGE", StandInServer.m("userId", ids[1], "fromUserId", ids[1], "toUserId", ids[0], "type", 1, "value", "hi"));
        openProfile("ida");
        // Delete, then the overlay's second button, confirms the block; 3000 ms lets the server
        // calls complete.
        app.tap("deleteButton").tap("info_overlay_second_button").settle(3000);
        assertTrue(((List<?>) user(ids[0]).get("myBlocks")).contains(ids[1]));
        // Back on the main screen, which reloads the chats: the blocked member's chat stays gone.
        app.back().until(() -> app.current instanceof MainActivity, 5000).settle(2000).tap("title_bar_bubble");
        // The left sub-header button shows the chats list.
        app.until(() -> app.describe().contains("ChatBoardFragment"), 10000).settle(1000).tap("subHeaderLeftButton").settle(1000);
        assertNull(app.findText(app.view("chatsListView"), "ida"));
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void nameSearchWithoutMatchSaysSoAndClosingItShowsAllAgain() {
        start("meS", "olga");
        // Two rounds, so that the second search runs after a closed one.
        for (int search = 0; search < 2; search++) {
            // A second search after a closed one shows its own result bar again.
            app.tap("menuClickWrap").type("searchEditText", "zzz").submit("searchEditText");
            app.until(() -> !texts("usernameTemplate").contains("olga"), 15000);
            // Only the translated text before its first "<" is compared, since what follows is
            // markup rather than plain text on screen.
            assertTrue(texts("resultsInfo").get(0).startsWith(AppUtils.translate(app.current, "no_results_username").split("<")[0]));
            app.tap("closeSearchResults").until(() -> texts("usernameTemplate").contains("olga"), 15000);
            // Closing the results must also drop the username entry from the global entity map, or
            // later searches would still carry it.
            assertTrue(!GlobalData.getInstance().getEntityMap().containsKey("username"));
        }
    }

    @Test
    public void ownTileShowsOnceAfterRepeatedSearches() {
        // Three others plus the own tile make four names in the full grid.
        start("meT", "pam", "quy", "rae");
        for (int i = 0; i < 2; i++) {
            // Each tile of the re-sorted grid, the own one too, shows its member's name.
            app.tap("menuClickWrap").type("searchEditText", "pam").submit("searchEditText");
            // Searching "pam" leaves only the own tile and pam, in that order.
            app.until(() -> texts("usernameTemplate").equals(List.of("meT", "pam")), 15000).settle(1000);
            // Back to four names, none empty, so every re-sorted tile got its name.
            app.tap("closeSearchResults").until(() -> texts("usernameTemplate").size() == 4 && !texts("usernameTemplate").contains(""), 15000);
        }
        List<View> ownTiles = new ArrayList<>();
        // Collects every own-profile frame in the window, hidden ones included, to count the shown
        // ones.
        views(app.current.getWindow().getDecorView(), AppDriver.id("myProfileFrame"), ownTiles);
        // Exactly one own tile is shown after the repeated searches.
        assertEquals(1, ownTiles.stream().filter(View::isShown).count());
    }

    @Test
    public void aloneInTheGridTheNoMoreMembersLineShowsWhole() {
        app.member("meN@x.io", "pw1", "meN");
        // With no other member, the search ends at once and the line shows.
        app.startSignedIn().until(() -> app.view("allProfilesShowing").isShown(), 20000).settle(500);
        View line = app.view("allProfilesShowing");
        int[] at = new int[2];
        line.getLocationInWindow(at);
        // The line's left edge and right edge must both lie within the root's width; the message
        // gives its position and width when this fails.
        assertTrue(at[0] + " wide " + line.getWidth(), at[0] >= 0 && at[0] + line.getWidth() <= line.getRootView().getWidth());
    }

    @Test
    public void eachTileShowsTheMembersDistance() {
        String lou = app.member("lou@x.io", "pw1", "lou");
        // lou at 51.51, −0.13 against the device at 51.5, −0.12 is roughly 1.3 km away, so a
        // correct distance is not zero.
        user(lou).put("gps", StandInServer.m("latitude", 51.51, "longitude", -0.13));
        app.member("meD@x.io", "pw1", "meD");
        // Location permissions are granted before start so the app can take the device's location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app.startSignedIn();
        app.locate(51.5, -0.12);
        // Waits until the location set by the driver has reached the global data and lou's tile is
        // shown.
        app.until(() -> GlobalData.getGlobal().getLocation().getLatitude() == 51.5 && texts("usernameTemplate").contains("lou"), 20000);
        // The name search gives a result bar, and lou's tile is read inside the search results.
        app.tap("menuClickWrap").type("searchEditText", "lou").submit("searchEditText");
        app.until(() -> app.view("resultInfoLayout").isShown() && texts("usernameTemplate").contains("lou"), 15000);
        String shown = ((TextView) tile("lou", "distance")).getText().toString();
        // The distance must be shown, and must differ from what the app's formatter gives for a
        // distance of 0.0.
        assertTrue(shown, !shown.isEmpty() && !shown.equals(LocaleUnits.formatDistance(0.0, app.current)));
    }

    @Test
    public void secondTapsRemoveTheFavouriteAndTheLike() {
        String[] ids = start("meR", "pia");
        Map<String, Object> f = photo(ids[1], 0);
        openProfile("pia");
        // Two taps toggle the favourite on and off again.
        app.tap("favouriteButton").settle(1000).tap("favouriteButton").settle(1000);
        assertTrue(((List<?>) user(ids[0]).get("myFavorites")).isEmpty());
        app.tap("layoutContainer").until(() -> app.describe().contains("MultiImagePagerFragment"), 5000);
        // Two taps toggle the like on and off.
        app.tap("like_icon").settle(1000).tap("like_icon").settle(1000);
        assertTrue(((List<?>) user(ids[0]).get("myLikes")).isEmpty());
        // With no likes, every shown like count is empty.
        assertTrue(texts("like_count").stream().allMatch(String::isEmpty));
    }

    @Test
    public void filterClearShowsEveryMemberAgain() {
        String[] ids = start("meC", "quin", "rita");
        // Only rita is a favourite, so the favourites filter alone already leaves quin out.
        user(ids[0]).put("myFavorites", new ArrayList<>(List.of(ids[2])));
        // quin joined two months ago, so Who's new leaves him out too; Clear drops that filter with the rest.
        user(ids[1]).put("created", System.currentTimeMillis() - 60 * 86400000L);
        app.tap("title_bar_filter").until(() -> app.describe().contains("FilterFragment"), 5000);
        // Favorites and Who's new are both ticked before apply.
        app.tap("favoritesWrap").tap("whosNewWrap").tap("apply").until(() -> !texts("usernameTemplate").contains("quin"), 15000);
        app.tap("title_bar_filter").until(() -> app.describe().contains("FilterFragment"), 5000);
        // Clear followed by apply must bring back both quin and rita.
        app.tap("clear").tap("apply").until(() -> texts("usernameTemplate").containsAll(List.of("quin", "rita")), 15000);
    }

    @Test
    public void ageRangeDraggedOnTheSliderShowsOnlyMembersInside() {
        String[] ids = start("meA", "tess", "uma");
        // tess is 30 and uma is 60, so after the upper bound drops to 44, tess stays and uma goes.
        user(ids[1]).put("birthdate", born(30));
        user(ids[2]).put("birthdate", born(60));
        app.tap("title_bar_filter").until(() -> app.describe().contains("FilterFragment"), 5000);
        app.tap(app.findText(app.view("ageRange"), "Age range")).until(() -> app.describe().contains("RangeFilterFragment"), 5000);
        // The first RangeSeekBar in the window; it must be laid out, with a non-zero width, before
        // it can be touched.
        RangeSeekBar<?> bar = find(app.current.getWindow().getDecorView(), RangeSeekBar.class);
        app.until(() -> bar.getWidth() > 0, 5000);
        // The finger takes the upper thumb at the right end and leaves it mid-track, the touches sent through the
        // window: 18-70 becomes 18-44.
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        float y = at[1] + bar.getHeight() / 2f;
        // Press at the right end of the bar, then move and release at the middle, all at half its
        // height.
        for (float[] e : new float[][] {{MotionEvent.ACTION_DOWN, bar.getWidth() - 1}, {MotionEvent.ACTION_MOVE, bar.getWidth() / 2f}, {MotionEvent.ACTION_UP, bar.getWidth() / 2f}})
            bar.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t += 100, (int) e[0], at[0] + e[1], y, 0));
        // Back closes the range fragment; apply then runs the search with the new range.
        app.back().tap("apply").until(() -> !texts("usernameTemplate").contains("uma"), 15000);
        assertTrue(texts("usernameTemplate").contains("tess"));
    }

    /** A birth date (as the server keeps it) that makes a member the given whole years old. */
    private static String born(int years) {
        // Goes back (years + 0.5) × 365.25 days, e.g. 30 gives 30.5 × 365.25 × 86 400 = 962 506
        // 800 s; the half year keeps the whole age at 30. Instant.toString gives an ISO-8601 UTC
        // string.
        return Instant.now().minus((long) ((years + 0.5) * 365.25 * 86400), ChronoUnit.SECONDS).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> cls) {
        // Depth-first: the first view of the class in pre-order wins; null when none is found.
        if (cls.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T r = find(((ViewGroup) v).getChildAt(i), cls);
                if (r != null) return r;
            }
        return null;
    }

    @Test
    @Config(shadows = Places.class)
    public void searchingAnotherPlaceOnTheMapSortsTheGridFromThere() {
        String bea = app.member("bea@x.io", "pw1", "bea"), lou = app.member("lou@x.io", "pw1", "lou");
        // bea is in Berlin and lou in London; from the device's London fix, lou sorts first.
        user(bea).put("gps", StandInServer.m("latitude", 52.52, "longitude", 13.40));
        user(lou).put("gps", StandInServer.m("latitude", 51.51, "longitude", -0.13));
        app.member("meM@x.io", "pw1", "meM");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app.startSignedIn();
        app.locate(51.5, -0.12);
        app.until(() -> GlobalData.getGlobal().getLocation().getLatitude() == 51.5 && texts("usernameTemplate").containsAll(List.of("bea", "lou")), 20000);
        app.tap("title_bar_filter").until(() -> app.describe().contains("FilterFragment"), 5000);
        // The map opens on the device's place; the user looks another one up and explores there.
        app.tap("faraway").until(() -> ((TextView) app.view("placesSearch")).getText().toString().startsWith("London"), 10000);
        // "Berl" matches only Berlin in the name lookup.
        app.type("placesSearch", "Berl");
        // Choosing Berlin and exploring there closes the map fragment and returns to the filter.
        app.tapText("Berlin, Germany").tap("explore_here_root").until(() -> !app.describe().contains("MapSearchFragment"), 5000);
        app.tap("apply").until(() -> {
            List<String> t = texts("usernameTemplate");
            // From Berlin, bea must come before lou in the grid.
            return t.contains("bea") && t.indexOf("bea") < t.indexOf("lou");
        }, 15000);
    }

    /** The geocoder's host stands in as a gazetteer of two places. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Each row holds a name, a latitude and a longitude, read by position.
         */
        private static final Object[][] PLACES = {{"London, United Kingdom", 51.5, -0.12}, {"Berlin, Germany", 52.52, 13.40}};

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Nearest place by plain distance in degrees; the comparison is strict, so a tie keeps
            // the earlier row, London. e.g. 51.5, −0.12 is 0 from London.
            Object[] near = PLACES[0];
            for (Object[] p : PLACES)
                if (Math.hypot((double) p[1] - latitude, (double) p[2] - longitude) < Math.hypot((double) near[1] - latitude, (double) near[2] - longitude)) near = p;
            // A list of one address, whatever the maxResults.
            return List.of(address(near));
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> r = new ArrayList<>();
            for (Object[] p : PLACES)
                if (((String) p[0]).toLowerCase().contains(name.toLowerCase()) && r.size() < maxResults) r.add(address(p));
            return r;
        }

        private static Address address(Object[] p) {
            // Address in the default locale, with the place name as its first address line.
            Address a = new Address(Locale.getDefault());
            a.setAddressLine(0, (String) p[0]);
            a.setLatitude((double) p[1]);
            a.setLongitude((double) p[2]);
            return a;
        }
    }
}
