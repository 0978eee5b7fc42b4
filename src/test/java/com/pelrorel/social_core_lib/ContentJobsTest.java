/*
 * Robolectric tests that drive the app screen by screen through an AppDriver and check the results
 * against the StandInServer it holds. Each test first seeds members, moments, likes, comments,
 * groups or competitions straight on the server with call and put. It then walks the app with
 * chained tap, until and settle steps, reading screens through describe, view and findText.
 * Finally it asserts on both the server's stored records and the views on screen. The private
 * helpers package the repeated routes: opening moments or my photos, faking the gallery picker,
 * confirming an upload, and finding texts and fragments.
 */
package com.pelrorel.social_core_lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.AddPhotosTabbedActivity;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.FeedCommentsActivity;
import com.pelrorel.social_core_lib.activities.ImageUploadActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.activities.ProfilesPagerActivity;
import com.pelrorel.social_core_lib.entities.FileModel;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** Content jobs: moments, comments, shares, competitions, my photos, invites. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class ContentJobsTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own driver and server, and
     * nothing seeded carries over.
     */
    private final AppDriver app = new AppDriver();


    /**
     * Runs after every test, including failed ones, so the server is stopped before the next test
     * builds its own.
     */
    @After
    public void stopServer() {
        app.server.stop();
    }

    /**
     * Uploads a moment straight to the server as the owner, with a three-byte file body, and
     * returns the new file's id from the reply's value map. For moment(bob, 1, "tree") the extra
     * field becomes {"category":1,"description":"tree"}. Callers pass plain words, because the
     * text is placed into the JSON as it is.
     */
    private String moment(String owner, int category, String description) {
        Map<String, Object> r = (Map<String, Object>) app.server.call("UPLOAD", StandInServer.m("user", "{\"id\":\"" + owner + "\"}",
                "extra", "{\"category\":" + category + ",\"description\":\"" + description + "\"}", "imageType", 2, "myfile", new byte[]{1, 2, 3}));
        return String.valueOf(((Map<String, Object>) r.get("value")).get("id"));
    }

    /**
     * Formats epoch milliseconds as a UTC timestamp with a literal Z. For example, 0 gives
     * "1970-01-01T00:00:00Z". Locale.US keeps the digits and format fixed whatever the machine's
     * locale is.
     */
    private static String date(long t) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(t));
    }

    /**
     * Signs in, taps the moments button, waits up to 10 s for MomentsFragment, then lets the feed
     * load for 2 s. It returns the driver so that callers can keep chaining steps.
     */
    private AppDriver openMoments() {
        return app.startSignedIn().tap("momentsButton").until(() -> app.describe().contains("MomentsFragment"), 10000).settle(2000);
    }

    /** Opens my photos from the moments page's Add button, on the moments tab. */
    private AppDriver openMyPhotos() {
        // Waits up to 5 s for MomentsPhotosFragment after the Add button, then settles 2.5 s so
        // the photo grid has loaded.
        return openMoments().tap("create_button").until(() -> app.describe().contains("MomentsPhotosFragment"), 5000).settle(2500);
    }

    /** Texts of the views with the given id name under v, in layout order. */
    private static List<String> texts(View v, String idName) {
        // Walks the tree depth first, the parent before its children in child-index order. Nested
        // lists therefore come out top to bottom, and the result is an empty list when no view
        // matches.
        List<String> r = new ArrayList<>();
        // A match needs both the id and a TextView, so a layout that reuses the id on another kind
        // of view is skipped.
        if (v.getId() == AppDriver.id(idName) && v instanceof TextView) r.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) r.addAll(texts(((ViewGroup) v).getChildAt(i), idName));
        return r;
    }

    /**
     * Looks one level down, among the child fragments of each top-level fragment, and returns the
     * first whose simple class name matches. When none matches, the AssertionError carries the
     * screen description, so the failure shows what was open.
     */
    private Fragment child(String name) {
        for (Fragment f : ((FragmentActivity) app.current).getSupportFragmentManager().getFragments())
            for (Fragment c : f.getChildFragmentManager().getFragments())
                if (c.getClass().getSimpleName().equals(name)) return c;
        throw new AssertionError("no " + name + " on " + app.describe());
    }

    /**
     * Same lookup as child, but among the activity's top-level fragments only.
     */
    private Fragment child2(String name) {
        for (Fragment f : ((FragmentActivity) app.current).getSupportFragmentManager().getFragments())
            if (f.getClass().getSimpleName().equals(name)) return f;
        throw new AssertionError("no " + name + " on " + app.describe());
    }

    /**
     * Compares against the app's own translated texts, so the assertions hold in whatever language
     * the app shows.
     */
    private String word(String key) {
        return AppUtils.translate(app.current, key);
    }

    /** A link tapped outside the app opens the launcher with it, as the system does (the driver launches without one). */
    private void openLink(String uri) {
        // Asks the package manager which activity takes a browsable VIEW intent for this URI. It
        // then makes the intent explicit with that activity's package and class, so the launch
        // reaches the same screen the system would pick.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo to = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo;
        app.launch(link.setClassName(to.packageName, to.name), 0);
    }

    /** A JPEG of the given size in the app's cache, as a picture in the phone's gallery. */
    private File picture(String name, int width, int height) throws Exception {
        // Writes to the current activity's cache directory, a place the app can read back from the
        // file URI.
        File pic = new File(app.current.getCacheDir(), name);
        // The width and height given here are what uploadAMomentFromTheGallery later expects from
        // the served picture, 360 by 270.
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(pic)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return pic;
    }

    /** The system's picture picker, started by the app, answers with this picture, as the device does. */
    private void pickInGallery(File pic) {
        // The app's picker request is taken to be the last intent it started, so this must be
        // called right after the step that opens the gallery. The ACTION_PICK assertion fails
        // otherwise.
        Intent pick = app.started.get(app.started.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers RESULT_OK with the file URI to the current activity, the way a finished picker
        // answers.
        shadowOf(app.current).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
    }

    /** On the photo screen: Done, then the thank-you pop-up's button; the app goes back to where it came from. */
    private void confirmUpload() {
        // Keeps the upload screen so that the later wait can tell when the app has left it.
        Activity upload = app.current;
        // Done only shows the thank-you pop-up; the wait makes sure it is up before its button is
        // tapped.
        app.tap("doneButton").until(() -> ((BaseActivity) upload).isAnyPopupShowing(), 5000).tap("info_overlay_button");
        app.until(() -> app.current != upload, 5000);
    }

    /** The stored file's served picture, decoded: an upload that arrived empty or broken fails here. */
    private Bitmap served(Map<String, Object> file) throws Exception {
        // decodeStream returns null for bytes that are not an image, so the assertion below turns
        // an empty or damaged upload into a failure.
        Bitmap b = BitmapFactory.decodeStream(new URL(String.valueOf(file.get("fullImage"))).openStream());
        assertNotNull("the served picture does not decode", b);
        return b;
    }

    @Test
    public void momentsFeedShowsAndLikes() throws Exception {
        // The liker is created after bob's moment, so the feed has one post to like.
        String bob = app.member("d30b@x.io", "pw123456", "bob30");
        String pic = moment(bob, 1, "sunset at sea");
        String me = app.member("d30a@x.io", "pw123456", "alice30");
        openMoments();
        assertEquals("bob30", ((TextView) app.view("user_name")).getText().toString());
        app.tap("like_icon").settle(1500);
        // The like is checked on the server, in the user's myLikes list, and then on screen.
        assertTrue(((List<Object>) app.server.get("users", me).get("myLikes")).contains(pic));
        assertEquals("1 " + AppUtils.translate(app.current, "image_like"), ((TextView) app.view("like_count")).getText().toString());
    }

    @Test
    public void commentOnAMoment() throws Exception {
        String bob = app.member("d31b@x.io", "pw123456", "bob31");
        String pic = moment(bob, 1, "a red door");
        app.member("d31a@x.io", "pw123456", "alice31");
        // The comment screen is its own activity, hence the wait on the current activity's type
        // rather than on a fragment name.
        openMoments().tap("comment_icon").until(() -> app.current instanceof FeedCommentsActivity, 5000).settle(1500);
        app.type("commentEditText", "lovely colour").tap("sendButton").settle(2000);
        // The stored comment must hold both the text and the moment's id in oid, so a comment
        // saved against another post fails the check.
        assertTrue(app.server.all("comments").stream().anyMatch(c -> "lovely colour".equals(c.get("text")) && pic.equals(c.get("oid"))));
        assertEquals(Arrays.asList("lovely colour"), texts(app.view("commentsList"), "comment_text"));
        // The comment's reply link opens its thread, the comment on top.
        app.tap("reply").until(() -> app.describe().contains("CommentRepliesFragment"), 5000).settle(1000);
        // The thread's first child fragment inside CommentsFragment is read, so the comment must
        // head the replies view.
        assertEquals(Arrays.asList("lovely colour"), texts(child2("CommentsFragment").getChildFragmentManager().getFragments().get(0).getView(), "comment_text"));
    }

    @Test
    public void seeWhoLikedMyMoment() throws Exception {
        // The moment is alice's own, because likers show only to the owner (see
        // likersOfAnotherMembersMomentStayClosed).
        String me = app.member("d31c@x.io", "pw123456", "alice31c");
        String pic = moment(me, 1, "my garden");
        String bob = app.member("d31d@x.io", "pw123456", "bob31d");
        app.server.call("LIKE", StandInServer.m("userId", bob, "fileModelId", pic, "ownerId", me));
        // alice is set up again after bob, so that she, not bob, is the latest member when the
        // moments open.
        app.member("d31c@x.io", "pw123456", "alice31c");
        openMoments().tap("like_count").settle(3000);
        // SpecificUsersFragment sits inside another fragment, so child, not child2, finds it.
        assertEquals(Arrays.asList("bob31d"), texts(child("SpecificUsersFragment").getView(), "usernameTemplate"));
    }

    @Test
    public void deleteMyComment() throws Exception {
        String bob = app.member("d31f@x.io", "pw123456", "bob31f");
        String pic = moment(bob, 1, "a blue door");
        String me = app.member("d31e@x.io", "pw123456", "alice31e");
        // The comment is seeded on the server, so the test checks only that deleting it works.
        app.server.call("FEEDADDCOMMENT", StandInServer.m("userId", me, "postId", pic, "text", "too dark"));
        // A long press on my comment offers to delete it; the overlay asks before it goes.
        openMoments().tap("comments_count").until(() -> app.current instanceof FeedCommentsActivity, 5000).settle(1500);
        // The 1 s hold makes the long press; the info overlay's button confirms the delete.
        app.hold("comment_text", 1000).tapText(word("delete11")).settle(500).tap("info_overlay_button").settle(1500);
        assertTrue(app.server.all("comments").isEmpty());
        // Expects an empty list: the comment is gone from the screen as well as from the server.
        assertEquals(Arrays.asList(), texts(app.view("commentsList"), "comment_text"));
    }

    @Test
    public void shareAMomentLink() throws Exception {
        String bob = app.member("d32b@x.io", "pw123456", "bob32");
        String pic = moment(bob, 1, "mountain");
        app.member("d32a@x.io", "pw123456", "alice32");
        openMoments().tap("share_icon").tap("copyProfileLink").settle(1500);
        ClipboardManager clip = (ClipboardManager) app.current.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the end of the clipboard text is checked: it must finish with a slash and the
        // moment's id.
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().endsWith("/" + pic));
        // The copied note stays a second after it has faded in, then the menu closes by itself.
        assertTrue(app.view("share_copy_success_wrap").isShown());
        app.settle(1000);
        // After the extra second the wrap must be gone from the hierarchy entirely, not just
        // hidden.
        assertNull(app.current.findViewById(AppDriver.id("share_copy_success_wrap")));
    }

    @Test
    public void shareAMomentWithAMemberIKeep() throws Exception {
        String carl = app.member("d32g@x.io", "pw123456", "carl32g");
        String pic = moment(carl, 1, "the valley");
        String bob = app.member("d32h@x.io", "pw123456", "bob32h");
        String me = app.member("d32f@x.io", "pw123456", "alice32f");
        // Putting bob in alice's kept members is what makes him appear in the share list.
        app.server.call("ADDTOFAVORITES", StandInServer.m("userId", me, "userRequesterId", me, "userTargetId", bob));
        openMoments().tap("share_icon").tap("shareWithAKeeper").until(() -> app.describe().contains("SpecificUsersFragment"), 5000).settle(2000);
        // A member shows as a picture with the name on it; the finger taps the picture.
        tapPicture("bob32h").settle(3000);
        // DIFFCHATS for bob returns his chats keyed by id; he has only one here, so the first
        // value is the one with alice.
        Map<String, Object> chats = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) app.server.call("DIFFCHATS",
                StandInServer.m("userId", bob))).get("value")).get("chats");
        List<Map<String, Object>> messages = (List<Map<String, Object>>) ((Map<String, Object>) chats.values().iterator().next()).get("messages");
        // The message value holds the picture id and owner id joined by a backslash-escaped slash,
        // for example "<pic>\/<carl>", as they appear in the stored text.
        assertTrue(messages.stream().anyMatch(m -> me.equals(m.get("sender")) && bob.equals(m.get("receiver"))
                && String.valueOf(m.get("value")).contains(pic + "\\/" + carl)));
        // The chat with bob shows the link; a tap on it opens carl's profile at that picture.
        assertSharedLinkOpens("bob32h", carl, pic);
    }

    /** Taps the picture that a member or a group shows as, with its name on it, as a finger does. */
    private AppDriver tapPicture(String name) {
        // The name label and the maskImage are expected under the same parent, so the picture is
        // found from the label's parent. That picture is what gets tapped.
        return app.tap(((View) app.findText(app.root(), name).getParent()).findViewById(AppDriver.id("maskImage")));
    }

    /** The chats list opens the chat that took the share; a tap on its link opens the member's profile at the picture. */
    private void assertSharedLinkOpens(String chat, String member, String pic) {
        // Opens the chat board from the title bar, then taps the sub-header's left button before
        // looking for the chat by name.
        app.tap("title_bar_bubble").until(() -> app.describe().contains("ChatBoardFragment"), 10000).settle(1000).tap("subHeaderLeftButton");
        app.tapText(chat).until(() -> app.describe().contains("ChatFragment"), 10000);
        String link = word("tap_here_to_see_image");
        // Waits until the link text is shown, then taps on the translated phrase inside it rather
        // than on the whole view.
        app.until(() -> shownWith(app.root(), link) != null, 10000).tapLink(shownWith(app.root(), link), link);
        app.until(() -> app.describe().contains("MultiImagePagerFragment"), 10000);
        // The profile pager is expected to open at the member who owns the picture, with the
        // picture's id in the intent.
        assertEquals(member, ((WPRFetisher) app.current.getIntent().getParcelableArrayListExtra("fetishers").get(0)).getUserId());
        assertEquals(pic, app.current.getIntent().getStringExtra("imageId"));
    }

    /** A shown text view whose text holds this part. */
    private static TextView shownWith(View v, String part) {
        // Returns the first match in depth-first order and skips views that are not shown. It
        // returns null when nothing matches, which until uses as "not yet".
        if (v instanceof TextView && v.isShown() && String.valueOf(((TextView) v).getText()).contains(part)) return (TextView) v;
        // The instanceof test in the loop condition makes the loop a no-op for leaf views.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView f = shownWith(((ViewGroup) v).getChildAt(i), part);
            if (f != null) return f;
        }
        return null;
    }

    @Test
    public void shareAMomentWithMyGroup() throws Exception {
        String bob = app.member("d32d@x.io", "pw123456", "bob32d");
        String carl = app.member("d32e@x.io", "pw123456", "carl32e");
        String pic = moment(bob, 1, "the summit");
        String me = app.member("d32c@x.io", "pw123456", "alice32c");
        // CREATEGROUP returns the group chat's id, which is then the key of that chat in carl's
        // chats map.
        String group = String.valueOf(((Map<String, Object>) ((Map<String, Object>) app.server.call("CREATEGROUP",
                StandInServer.m("userId", me, "members", StandInServer.l(bob, carl), "groupName", "hikers"))).get("value")).get("chatId"));
        openMoments().tap("share_icon").tap("shareWithGroup").until(() -> app.describe().contains("ShareWithGroupFragment"), 5000).settle(1000);
        // A group shows as its picture with its name on it; the finger taps the picture.
        tapPicture("hikers").settle(3000);
        Map<String, Object> chats = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) app.server.call("DIFFCHATS",
                StandInServer.m("userId", carl))).get("value")).get("chats");
        List<Map<String, Object>> messages = (List<Map<String, Object>>) ((Map<String, Object>) chats.get(group)).get("messages");
        assertTrue(messages.stream().anyMatch(m -> me.equals(m.get("sender")) && String.valueOf(m.get("value")).contains(pic + "\\/" + bob)));
        // Tapping a group sends the share and also closes the group list.
        assertFalse(app.describe().contains("ShareWithGroupFragment"));
        // The group's chat shows the link; a tap on it opens bob's profile at that picture.
        assertSharedLinkOpens("hikers", bob, pic);
    }

    /** A competition running from yesterday for five more days, in category 3; its id. */
    private String runningCompetition() {
        // From one day back (86400000 ms) to five days ahead, so the present time falls inside the
        // competition's run.
        long now = System.currentTimeMillis();
        // put returns the stored record, and its id is what the tests compare uploads against.
        return String.valueOf(app.server.put("competitions", StandInServer.m("name", "Best Smile", "description", "smile wide", "category", 3,
                "from", date(now - 86400000L), "to", date(now + 5 * 86400000L), "created", date(now - 86400000L))).get("id"));
    }

    /** Opens the competition from the moments page and picks a picture from the phone's gallery for it, up to the upload screen. */
    private void pickACompetitionEntry() throws Exception {
        // The banner of a running competition opens CompetitionFragment2.
        openMoments().tap("comp_details_wrapper").until(() -> app.describe().contains("CompetitionFragment2"), 5000).settle(1500);
        // The 360 by 270 picture is picked right after the sheet opens the picker, which is the
        // order pickInGallery needs.
        app.tap("upload").tapText("Phone gallery"); // the sheet reads as words, not as its keys
        pickInGallery(picture("smile.jpg", 360, 270));
        app.until(() -> app.current instanceof ImageUploadActivity, 5000).settle(1500);
    }

    @Test
    public void competitionBannerOpensTheCompetition() throws Exception {
        runningCompetition();
        app.member("d33a@x.io", "pw123456", "alice33");
        openMoments();
        assertEquals(View.VISIBLE, app.view("comp_details_wrapper").getVisibility());
        app.tap("comp_details_wrapper").until(() -> app.describe().contains("CompetitionFragment2"), 5000).settle(1000);
        assertEquals("Best Smile", ((TextView) app.view("compName")).getText().toString());
        assertEquals("smile wide", ((TextView) app.view("about_comp")).getText().toString());
    }

    @Test
    public void enterACompetitionFromItsScreen() throws Exception {
        // Only the competition is seeded; the entry itself goes through the app's own upload
        // screens.
        String comp = runningCompetition();
        String me = app.member("d33b@x.io", "pw123456", "alice33b");
        pickACompetitionEntry();
        confirmUpload();
        app.until(() -> app.server.all("files").size() == 1, 10000);
        Map<String, Object> file = app.server.all("files").get(0);
        assertEquals(me, file.get("userId"));
        assertEquals(comp, file.get("competitionId"));
        // The category is compared as a Long, 3L; Long.equals fails against an Integer, so the
        // stored number must come back as a Long.
        assertEquals(3L, file.get("fileExtraInfo_Category"));
        assertNotNull(served(file));
    }

    /** With the moments limit reached, an entry is refused with the limit's number. */
    @Test
    public void aCompetitionEntryWithTheMomentsFullIsRefused() throws Exception {
        runningCompetition();
        String me = app.member("d33c@x.io", "pw123456", "alice33c");
        // Seeds 50 moments, the limit that the refusal message names.
        for (int i = 0; i < 50; i++) moment(me, 1, "shot " + i);
        pickACompetitionEntry();
        app.tap("doneButton").until(() -> app.findText(app.root(), "You have 50 moments, the most you can keep") != null, 5000);
        // The count stays at 50, so the refused entry was never stored.
        assertEquals(50, app.server.all("files").size());
    }

    @Test
    public void deleteOneOfMyMoments() throws Exception {
        String me = app.member("d34a@x.io", "pw123456", "alice34");
        String pic = moment(me, 1, "old shot");
        // alice is set up a second time before my photos opens.
        app.member("d34a@x.io", "pw123456", "alice34");
        openMyPhotos();
        // The delete is confirmed with the overlay's second button here, not the first one used
        // elsewhere.
        app.tapText(word("photos_cat_1")).tapText(word("delete11")).settle(500).tap("info_overlay_second_button").settle(1500);
        assertNull(app.server.get("files", pic));
    }

    @Test
    public void uploadAMomentFromTheGallery() throws Exception {
        String me = app.member("d34b@x.io", "pw123456", "alice34b");
        openMyPhotos();
        // The photos activity is kept so that the test can check the app comes back to the same
        // instance.
        Activity photos = app.current;
        app.tapText(word("moment_key")).tapText(word("take_from_gallery"));
        pickInGallery(picture("moment.jpg", 360, 270));
        app.until(() -> app.current instanceof ImageUploadActivity, 5000).settle(1500);
        // Picking category 2 in the theme chooser is what the stored fileExtraInfo_Category of 2L
        // checks.
        app.tap("chooseThemeWrapper").settle(1000).tapText(word("photos_cat_2")).settle(1000);
        confirmUpload();
        // assertSame asks for the very same activity instance, not just a screen of the same kind.
        assertSame(photos, app.current);
        app.until(() -> app.server.all("files").size() == 1, 10000).settle(1000);
        Map<String, Object> file = app.server.all("files").get(0);
        assertEquals(me, file.get("userId"));
        assertEquals(2L, file.get("fileExtraInfo_Category"));
        // The JPEG that was sent is served back: it decodes, at the picture's size.
        Bitmap back = served(file);
        assertEquals(Arrays.asList(360, 270), Arrays.asList(back.getWidth(), back.getHeight()));
        GridView grid = (GridView) child2("MomentsPhotosFragment").getView().findViewById(AppDriver.id("momentsGridView"));
        // The new file is expected at grid position 1, not 0.
        assertEquals(file.get("id"), ((FileModel) grid.getAdapter().getItem(1)).getId());
    }

    @Test
    public void inviteAFriend() throws Exception {
        app.member("d35a@x.io", "pw123456", "alice35");
        // The phone has WhatsApp, which takes shared text.
        ResolveInfo whatsapp = new ResolveInfo();
        whatsapp.activityInfo = new ActivityInfo();
        whatsapp.activityInfo.packageName = "com.whatsapp";
        whatsapp.activityInfo.name = "com.whatsapp.ContactPicker";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), whatsapp);
        app.startSignedIn().tap("menuClickWrap").settle(1000).tap("invite_a_friend").settle(2000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(AppUtils.translate(app.current, "send_invitations_title"), shadowOf(d).getTitle().toString());
        // The chooser is expected to show that app's package name as text.
        assertNotNull(app.findText(app.root(), "com.whatsapp"));
    }

    @Test
    public void deepLinkOpensTheProfile() throws Exception {
        String bob = app.member("d35c@x.io", "pw123456", "bob35");
        app.member("d35b@x.io", "pw123456", "alice35b");
        openLink("whiplr://profile/" + bob);
        // The deep link goes through the app's launch path, so the wait allows up to 30 s.
        app.until(() -> app.current instanceof ProfilesPagerActivity, 30000).settle(2000);
        // The pager's first member must be bob, the id named in the link.
        assertEquals(bob, ((WPRFetisher) app.current.getIntent().getParcelableArrayListExtra("fetishers").get(0)).getUserId());
    }

    // ---- rules and error paths

    @Test
    public void secondTapOnLikeUnlikes() throws Exception {
        String bob = app.member("r1b@x.io", "pw123456", "bobr1");
        String pic = moment(bob, 1, "tree");
        String me = app.member("r1a@x.io", "pw123456", "alicer1");
        // The like is tapped twice with a pause between, so the second tap acts on the liked
        // state.
        openMoments().tap("like_icon").settle(1000).tap("like_icon").settle(1500);
        assertFalse(((List<Object>) app.server.get("users", me).get("myLikes")).contains(pic));
        // With no likes left the count label is gone, not showing zero.
        assertEquals(View.GONE, app.view("like_count").getVisibility());
    }

    @Test
    public void likersOfAnotherMembersMomentStayClosed() throws Exception {
        String bob = app.member("r2b@x.io", "pw123456", "bobr2");
        String pic = moment(bob, 1, "lake");
        String carl = app.member("r2c@x.io", "pw123456", "carlr2");
        // carl's like gives the post a count that alice can tap, although the post is bob's.
        app.server.call("LIKE", StandInServer.m("userId", carl, "fileModelId", pic, "ownerId", bob));
        app.member("r2a@x.io", "pw123456", "alicer2");
        openMoments().tap("like_count").settle(1500);
        // The likers list must not open for someone who is not the moment's owner.
        assertFalse(app.describe().contains("SpecificUsersFragment"));
    }

    @Test
    public void categoryTapShowsOnlyThatCategory() throws Exception {
        // A running competition is seeded so that the categories list has one to name.
        runningCompetition();
        String bob = app.member("r3b@x.io", "pw123456", "bobr3");
        moment(bob, 1, "one");
        moment(bob, 2, "two");
        app.member("r3a@x.io", "pw123456", "alicer3");
        openMoments();
        ListView list = app.view("momentsListView");
        // Two moments in categories 1 and 2 give two rows before any filter.
        assertEquals(2, list.getAdapter().getCount());
        // Tapping a row's category name filters the feed to that category, which leaves one row.
        app.tap("category_name").settle(3000);
        list = app.view("momentsListView");
        assertEquals(1, list.getAdapter().getCount());
        // The categories list names the competition; picking it titles the feed with its name.
        app.tap("moments_category_wrapper").settle(1000).tapText(word("mom_competition_title")).settle(1000);
        assertEquals(Arrays.asList("Best Smile"), texts(app.view("moments_cat_list"), "moment_child_title"));
        app.tap(app.findText(app.view("moments_cat_list"), "Best Smile")).settle(2000);
        // The feed title shows the competition's name with its entry count, here zero.
        assertEquals("Best Smile (0)", ((TextView) app.view("moments_category")).getText().toString());
    }

    @Test
    public void endedCompetitionOpensTheResultsScreen() throws Exception {
        long now = System.currentTimeMillis();
        // Ended two days ago, with winners announced an hour ago (3600000 ms), so the banner leads
        // to the results screen instead of the entry screen.
        Map<String, Object> comp = app.server.put("competitions", StandInServer.m("name", "Old Smile", "description", "done", "category", 3, "from", date(now - 9 * 86400000L),
                "to", date(now - 2 * 86400000L), "winnersAnnouncmentDate", date(now - 3600000L), "created", date(now - 9 * 86400000L)));
        String bob = app.member("r4b@x.io", "pw123456", "bobr4");
        String me = app.member("r4a@x.io", "pw123456", "alicer4");
        // My photo won first place: the feed reads its place, and its share with a member I keep names the competition.
        comp.put("firstPlaceWinners", StandInServer.l(me));
        // Links alice's category 3 moment to the competition after upload by setting competitionId
        // on its stored record.
        app.server.get("files", moment(me, 3, "my smile")).put("competitionId", comp.get("id"));
        app.server.call("ADDTOFAVORITES", StandInServer.m("userId", me, "userRequesterId", me, "userTargetId", bob));
        openMoments();
        // The translated place text has its competition placeholder filled in and is upper-cased.
        assertEquals(word("img_won_1_place1").replace("<$competition$>", "Old Smile").toUpperCase(), ((TextView) app.view("moment_competition_first")).getText().toString());
        app.tap("comp_details_wrapper").until(() -> app.describe().contains("CompetitionFragment"), 5000).settle(1000);
        // The plain CompetitionFragment shows, and CompetitionFragment2, the entry screen of a
        // running competition, does not.
        assertFalse(app.describe().contains("CompetitionFragment2"));
        assertEquals("Old Smile", ((TextView) app.view("compName")).getText().toString());
        app.back().settle(1000).tap("share_icon").tap("shareWithAKeeper").until(() -> app.describe().contains("SpecificUsersFragment"), 5000).settle(2000);
        tapPicture("bobr4").settle(3000);
        // The shared message must hold the translated competition line, then a full stop and an
        // escaped newline, in bob's chats.
        assertTrue(String.valueOf(app.server.call("DIFFCHATS", StandInServer.m("userId", bob))).contains(word("share_comp").replace("<$competition$>", "Old Smile") + ".\\n"));
    }

    @Test
    public void addingAMomentBeyondTheLimitIsRefused() throws Exception {
        String me = app.member("r6a@x.io", "pw123456", "alicer6");
        for (int i = 0; i < 50; i++) moment(me, 1, "shot " + i);
        int before = app.server.all("files").size();
        // At the limit, the moment option shows a pop-up instead of the gallery choice.
        openMyPhotos().tapText(word("moment_key")).settle(1000);
        assertTrue(((BaseActivity) app.current).isAnyPopupShowing());
        assertNull(app.findText(app.root(), word("take_from_gallery")));
        assertEquals(before, app.server.all("files").size());
    }

    @Test
    public void aNewProfilePhotoReplacesTheOneInItsSlot() throws Exception {
        String me = app.member("r7a@x.io", "pw123456", "alicer7");
        // Seeds a profile photo with category 0 and order 0, the slot the test then replaces.
        app.server.call("UPLOAD", StandInServer.m("user", "{\"id\":\"" + me + "\"}", "extra", "{\"category\":0,\"order\":0}", "imageType", 2, "myfile", new byte[]{1, 2, 3}));
        String old = String.valueOf(app.server.all("files").get(0).get("id"));
        openMyPhotos();
        AddPhotosTabbedActivity photos = (AddPhotosTabbedActivity) app.current;
        app.tapText(word("profile_photos_tab")).settle(2000);
        // The first slot: the picture above its label.
        View label = app.findText(app.root(), word("profile_photo_0"));
        View holder = (View) label.getParent();
        ViewGroup slots = (ViewGroup) holder.getParent();
        View slot = null;
        for (int i = 0; i < slots.getChildCount(); i++) {
            View c = slots.getChildAt(i);
            // If several siblings match, the last one in child order is tapped.
            if (c != holder && c.hasOnClickListeners() && c.getLeft() == holder.getLeft() && c.getTop() == holder.getTop()) slot = c;
        }
        app.tap(slot).tapText(word("photo_from_galary"));
        pickInGallery(picture("me.jpg", 360, 270));
        app.until(() -> app.current instanceof ImageUploadActivity, 5000).settle(1000);
        confirmUpload();
        // The old photo's removal from the server marks that the replacement is done.
        app.until(() -> app.server.get("files", old) == null, 10000).settle(1000);
        List<Map<String, Object>> files = app.server.all("files");
        assertEquals(1, files.size());
        // The single file left is the new one, stored at order 0.
        assertEquals(0L, files.get(0).get("fileExtraInfo_Order"));
        assertNotNull(served(files.get(0)));
        // The activity's profile photo list must hold just the new file's id.
        assertEquals(Arrays.asList(files.get(0).get("id")), Arrays.asList(photos.getProfilePhotos().stream().map(FileModel::getId).toArray()));
    }

    @Test
    public void deepLinkToABlockedMemberOpensNoProfile() throws Exception {
        String bob = app.member("r5b@x.io", "pw123456", "bobr5");
        String me = app.member("r5a@x.io", "pw123456", "alicer5");
        // Blocking bob means his profile must not open from a link.
        app.server.call("BLOCK", StandInServer.m("userRequesterId", me, "userTargetId", bob));
        openLink("whiplr://profile/" + bob);
        // The link ends on MainActivity with a pop-up instead of on the profile pager.
        app.until(() -> app.current instanceof MainActivity, 30000).settle(2000);
        assertTrue(((BaseActivity) app.current).isAnyPopupShowing());
    }

    @Test
    public void aChatLinkToABlockedMemberOpensNoProfile() throws Exception {
        String carl = app.member("r6c@x.io", "pw123456", "carlr6");
        String dan = app.member("r6d@x.io", "pw123456", "danr6");
        String pic = moment(dan, 1, "the lake");
        String bob = app.member("r6b@x.io", "pw123456", "bobr6");
        String me = app.member("r6a@x.io", "pw123456", "alicer6");
        app.server.call("BLOCK", StandInServer.m("userRequesterId", me, "userTargetId", carl));
        // One block goes each way: alice blocked carl, and dan blocked alice.
        app.server.call("BLOCK", StandInServer.m("userRequesterId", dan, "userTargetId", me));
        // bob shares carl's profile and dan's picture with me.
        for (String[] link : new String[][]{{"See carl here", "1000", carl}, {"See dan here", "4", pic + "/" + dan}})
            app.server.call("SENDCHATMESSAGE", StandInServer.m("userId", bob, "fromUserId", bob, "toUserId", me, "type", 11, "value",
                    "{\"Text\":\"" + link[0] + "\",\"Action\":" + link[1] + ",\"Underline\":\"here\",\"Value\":\"" + link[2] + "\"}"));
        // Waits until the chat bubble is enabled before tapping it, up to 15 s.
        app.startSignedIn().until(() -> app.view("title_bar_bubble").isEnabled(), 15000);
        app.tap("title_bar_bubble").until(() -> app.describe().contains("ChatBoardFragment"), 10000).settle(1000).tap("subHeaderLeftButton");
        app.tapText("bobr6").until(() -> app.describe().contains("ChatFragment"), 10000);
        // A member I blocked, then one who blocked me: the chat says so and opens no profile; then the same in the chat
        // opened from bob's profile (chat, his profile, Chat), a screen of its own, which says so itself.
        for (int fromProfile = 0; fromProfile < 2; fromProfile++) {
            if (fromProfile == 1)
                app.tap("chatHeaderTitle").until(() -> app.current instanceof ProfilesPagerActivity, 10000).settle(1500).tap("msgsButton")
                        .until(() -> app.describe().contains("ChatFragment"), 10000).settle(1000);
            // The screen is kept so that each link can be shown to leave the same activity open.
            Activity screen = app.current;
            for (String text : new String[]{"See carl here", "See dan here"}) {
                app.until(() -> shownWith(app.root(), text) != null, 10000).tapLink(shownWith(app.root(), text), "here");
                app.until(() -> ((BaseActivity) app.current).isAnyPopupShowing(), 10000).settle(2000);
                assertTrue(app.describe(), app.current == screen && app.describe().contains("ChatFragment"));
                // The pop-up must show the translated blocked-access text for both links.
                assertEquals(word("cant_access_blocked"), String.valueOf(((TextView) app.view("info_overlay_text")).getText()));
                // Dismisses the pop-up and waits until it is gone, so the next link's pop-up is
                // not confused with this one.
                app.tap("info_overlay_button").until(() -> !((BaseActivity) app.current).isAnyPopupShowing(), 5000);
            }
        }
    }
}
