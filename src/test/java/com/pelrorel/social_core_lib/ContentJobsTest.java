package com.pelrorel.social_core_lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.pelrorel.social_core_lib.activities.SplashPageActivity;
import com.pelrorel.social_core_lib.entities.FileModel;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** Content jobs: moments, comments, shares, competitions, my photos, invites. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class ContentJobsTest {
    private final AppDriver app = new AppDriver();


    @After
    public void stopServer() {
        app.server.stop();
    }

    private String moment(String owner, int category, String description) {
        Map<String, Object> r = (Map<String, Object>) app.server.call("UPLOAD", StandInServer.m("user", "{\"id\":\"" + owner + "\"}",
                "extra", "{\"category\":" + category + ",\"description\":\"" + description + "\"}", "imageType", 2, "myfile", new byte[]{1, 2, 3}));
        return String.valueOf(((Map<String, Object>) r.get("value")).get("id"));
    }

    private static String date(long t) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(t));
    }

    private AppDriver openMoments() {
        return app.startSignedIn().tap("momentsButton").until(() -> app.describe().contains("MomentsFragment"), 10000).settle(2000);
    }

    /** Texts of the views with the given id name under v, in layout order. */
    private static List<String> texts(View v, String idName) {
        List<String> r = new ArrayList<>();
        if (v.getId() == AppDriver.id(idName) && v instanceof TextView) r.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) r.addAll(texts(((ViewGroup) v).getChildAt(i), idName));
        return r;
    }

    private Fragment child(String name) {
        for (Fragment f : ((FragmentActivity) app.current).getSupportFragmentManager().getFragments())
            for (Fragment c : f.getChildFragmentManager().getFragments())
                if (c.getClass().getSimpleName().equals(name)) return c;
        throw new AssertionError("no " + name + " on " + app.describe());
    }

    @Test
    public void momentsFeedShowsAndLikes() throws Exception {
        String bob = app.member("d30b@x.io", "pw123456", "bob30");
        String pic = moment(bob, 1, "sunset at sea");
        String me = app.member("d30a@x.io", "pw123456", "alice30");
        openMoments();
        assertEquals("bob30", ((TextView) app.view("user_name")).getText().toString());
        app.tap("like_icon").settle(1500);
        assertTrue(((List<Object>) app.server.get("users", me).get("myLikes")).contains(pic));
        assertEquals("1 " + AppUtils.translate(app.current, "image_like"), ((TextView) app.view("like_count")).getText().toString());
    }

    @Test
    public void commentOnAMoment() throws Exception {
        String bob = app.member("d31b@x.io", "pw123456", "bob31");
        String pic = moment(bob, 1, "a red door");
        app.member("d31a@x.io", "pw123456", "alice31");
        openMoments().tap("comment_icon").until(() -> app.current instanceof FeedCommentsActivity, 5000).settle(1500);
        app.type("commentEditText", "lovely colour").tap("sendButton").settle(2000);
        assertTrue(app.server.all("comments").stream().anyMatch(c -> "lovely colour".equals(c.get("text")) && pic.equals(c.get("oid"))));
        assertEquals(Arrays.asList("lovely colour"), texts(app.view("commentsList"), "comment_text"));
    }

    @Test
    public void seeWhoLikedMyMoment() throws Exception {
        String me = app.member("d31c@x.io", "pw123456", "alice31c");
        String pic = moment(me, 1, "my garden");
        String bob = app.member("d31d@x.io", "pw123456", "bob31d");
        app.server.call("LIKE", StandInServer.m("userId", bob, "fileModelId", pic, "ownerId", me));
        app.member("d31c@x.io", "pw123456", "alice31c");
        openMoments().tap("like_count").settle(3000);
        assertEquals(Arrays.asList("bob31d"), texts(child("SpecificUsersFragment").getView(), "usernameTemplate"));
    }

    @Test
    public void shareAMomentLink() throws Exception {
        String bob = app.member("d32b@x.io", "pw123456", "bob32");
        String pic = moment(bob, 1, "mountain");
        app.member("d32a@x.io", "pw123456", "alice32");
        openMoments().tap("share_icon").tap("copyProfileLink").settle(1500);
        ClipboardManager clip = (ClipboardManager) app.current.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().endsWith("/" + pic));
    }

    @Test
    public void competitionBannerOpensTheCompetition() throws Exception {
        long now = System.currentTimeMillis();
        app.server.put("competitions", StandInServer.m("name", "Best Smile", "description", "smile wide", "category", 3,
                "from", date(now - 86400000L), "to", date(now + 5 * 86400000L), "created", date(now - 86400000L)));
        app.member("d33a@x.io", "pw123456", "alice33");
        openMoments();
        assertEquals(View.VISIBLE, app.view("comp_details_wrapper").getVisibility());
        app.tap("comp_details_wrapper").until(() -> app.describe().contains("CompetitionFragment2"), 5000).settle(1000);
        assertEquals("Best Smile", ((TextView) app.view("compName")).getText().toString());
        assertEquals("smile wide", ((TextView) app.view("about_comp")).getText().toString());
    }

    @Test
    public void deleteOneOfMyMoments() throws Exception {
        String me = app.member("d34a@x.io", "pw123456", "alice34");
        String pic = moment(me, 1, "old shot");
        app.member("d34a@x.io", "pw123456", "alice34");
        openMoments().tap("create_button").until(() -> app.describe().contains("MomentsPhotosFragment"), 5000).settle(1500);
        GridView grid = (GridView) child2("MomentsPhotosFragment").getView().findViewById(AppDriver.id("momentsGridView"));
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        app.settle(500);
        app.current.getWindow().getDecorView().findViewWithTag("delete11").performClick();
        app.settle(500).tap("info_overlay_second_button").settle(1500);
        assertNull(app.server.get("files", pic));
    }

    @Test
    public void uploadAMomentFromTheGallery() throws Exception {
        String me = app.member("d34b@x.io", "pw123456", "alice34b");
        openMoments().tap("create_button").until(() -> app.describe().contains("MomentsPhotosFragment"), 5000).settle(1500);
        Activity photos = app.current;
        ((GridView) child2("MomentsPhotosFragment").getView().findViewById(AppDriver.id("momentsGridView"))).getChildAt(0).performClick();
        app.settle(500);
        photos.getWindow().getDecorView().findViewWithTag("take_from_gallery").performClick();
        File pic = new File(photos.getCacheDir(), "moment.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery answers as the system does; as on a device, the upload screen is laid out before the server answers it.
        synchronized (app.server) {
            shadowOf(photos).receiveResult(new Intent(Intent.ACTION_PICK).setType("image/*"), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
            app.until(() -> app.current instanceof ImageUploadActivity && app.view("doneButton").hasOnClickListeners(), 5000);
        }
        app.settle(1500).tap("chooseThemeWrapper").settle(1000);
        ListView cats = app.view("categoriesListView");
        cats.performItemClick(cats.getChildAt(1), 1, 1);
        Activity upload = app.current;
        app.settle(1000).tap("doneButton").until(() -> ((BaseActivity) upload).isAnyPopupShowing(), 5000).tap("info_overlay_button");
        app.until(() -> app.current == photos, 5000);
        shadowOf(photos).receiveResult(new Intent(photos, ImageUploadActivity.class), shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        app.until(() -> app.server.all("files").size() == 1, 10000).settle(1000);
        Map<String, Object> file = app.server.all("files").get(0);
        assertEquals(me, file.get("userId"));
        assertEquals(2L, file.get("fileExtraInfo_Category"));
        assertNotNull(android.graphics.BitmapFactory.decodeStream(new java.net.URL(String.valueOf(file.get("fullImage"))).openStream()));
        GridView grid = (GridView) child2("MomentsPhotosFragment").getView().findViewById(AppDriver.id("momentsGridView"));
        assertEquals(file.get("id"), ((FileModel) grid.getAdapter().getItem(1)).getId());
    }

    private Fragment child2(String name) {
        for (Fragment f : ((FragmentActivity) app.current).getSupportFragmentManager().getFragments())
            if (f.getClass().getSimpleName().equals(name)) return f;
        throw new AssertionError("no " + name + " on " + app.describe());
    }

    @Test
    public void inviteAFriend() throws Exception {
        app.member("d35a@x.io", "pw123456", "alice35");
        app.startSignedIn().tap("invite_a_friend").settle(2000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(AppUtils.translate(app.current, "send_invitations_title"), shadowOf(d).getTitle().toString());
    }

    @Test
    public void deepLinkOpensTheProfile() throws Exception {
        String bob = app.member("d35c@x.io", "pw123456", "bob35");
        app.member("d35b@x.io", "pw123456", "alice35b");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("whiplr://profile/" + bob));
        Robolectric.buildActivity(SplashPageActivity.class, link.setClass(RuntimeEnvironment.getApplication(), SplashPageActivity.class)).setup();
        app.until(() -> app.current instanceof ProfilesPagerActivity, 30000).settle(2000);
        assertEquals(bob, ((WPRFetisher) app.current.getIntent().getParcelableArrayListExtra("fetishers").get(0)).getUserId());
    }

    // ---- rules and error paths

    @Test
    public void secondTapOnLikeUnlikes() throws Exception {
        String bob = app.member("r1b@x.io", "pw123456", "bobr1");
        String pic = moment(bob, 1, "tree");
        String me = app.member("r1a@x.io", "pw123456", "alicer1");
        openMoments().tap("like_icon").settle(1000).tap("like_icon").settle(1500);
        assertFalse(((List<Object>) app.server.get("users", me).get("myLikes")).contains(pic));
        assertEquals(View.GONE, app.view("like_count").getVisibility());
    }

    @Test
    public void likersOfAnotherMembersMomentStayClosed() throws Exception {
        String bob = app.member("r2b@x.io", "pw123456", "bobr2");
        String pic = moment(bob, 1, "lake");
        String carl = app.member("r2c@x.io", "pw123456", "carlr2");
        app.server.call("LIKE", StandInServer.m("userId", carl, "fileModelId", pic, "ownerId", bob));
        app.member("r2a@x.io", "pw123456", "alicer2");
        openMoments().tap("like_count").settle(1500);
        assertFalse(app.describe().contains("SpecificUsersFragment"));
    }

    @Test
    public void categoryTapShowsOnlyThatCategory() throws Exception {
        String bob = app.member("r3b@x.io", "pw123456", "bobr3");
        moment(bob, 1, "one");
        moment(bob, 2, "two");
        app.member("r3a@x.io", "pw123456", "alicer3");
        openMoments();
        ListView list = app.view("momentsListView");
        assertEquals(2, list.getAdapter().getCount());
        app.tap("category_name").settle(3000);
        list = app.view("momentsListView");
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void endedCompetitionOpensTheResultsScreen() throws Exception {
        long now = System.currentTimeMillis();
        app.server.put("competitions", StandInServer.m("name", "Old Smile", "description", "done", "category", 3, "from", date(now - 9 * 86400000L),
                "to", date(now - 2 * 86400000L), "winnersAnnouncmentDate", date(now - 3600000L), "created", date(now - 9 * 86400000L)));
        app.member("r4a@x.io", "pw123456", "alicer4");
        openMoments().tap("comp_details_wrapper").until(() -> app.describe().contains("CompetitionFragment"), 5000).settle(1000);
        assertFalse(app.describe().contains("CompetitionFragment2"));
        assertEquals("Old Smile", ((TextView) app.view("compName")).getText().toString());
    }

    @Test
    public void addingAMomentBeyondTheLimitIsRefused() throws Exception {
        String me = app.member("r6a@x.io", "pw123456", "alicer6");
        for (int i = 0; i < 50; i++) moment(me, 1, "shot " + i);
        int before = app.server.all("files").size();
        openMoments().tap("create_button").until(() -> app.describe().contains("MomentsPhotosFragment"), 5000).settle(1500);
        ((GridView) child2("MomentsPhotosFragment").getView().findViewById(AppDriver.id("momentsGridView"))).getChildAt(0).performClick();
        app.settle(1000);
        assertTrue(((BaseActivity) app.current).isAnyPopupShowing());
        assertNull(app.current.getWindow().getDecorView().findViewWithTag("take_from_gallery"));
        assertEquals(before, app.server.all("files").size());
    }

    @Test
    public void aNewProfilePhotoReplacesTheOneInItsSlot() throws Exception {
        String me = app.member("r7a@x.io", "pw123456", "alicer7");
        app.server.call("UPLOAD", StandInServer.m("user", "{\"id\":\"" + me + "\"}", "extra", "{\"category\":0,\"order\":0}", "imageType", 2, "myfile", new byte[]{1, 2, 3}));
        String old = String.valueOf(app.server.all("files").get(0).get("id"));
        openMoments().tap("create_button").until(() -> app.describe().contains("ProfilePhotosFragment2"), 5000).settle(1000);
        AddPhotosTabbedActivity photos = (AddPhotosTabbedActivity) app.current;
        ((android.support.design.widget.TabLayout) app.view("tab_layout")).getTabAt(0).select();
        app.settle(1000);
        child2("ProfilePhotosFragment2").getView().findViewWithTag(0).performClick();
        app.settle(500);
        photos.getWindow().getDecorView().findViewWithTag("photo_from_galary").performClick();
        File pic = new File(photos.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(photos).receiveResult(new Intent(Intent.ACTION_PICK).setType("image/*"), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        app.until(() -> app.current instanceof ImageUploadActivity, 5000).settle(1000);
        Activity upload = app.current;
        app.tap("doneButton").until(() -> ((BaseActivity) upload).isAnyPopupShowing(), 5000).tap("info_overlay_button").until(() -> app.current == photos, 5000);
        shadowOf(photos).receiveResult(new Intent(photos, ImageUploadActivity.class), shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        app.until(() -> app.server.get("files", old) == null, 10000).settle(1000);
        List<Map<String, Object>> files = app.server.all("files");
        assertEquals(1, files.size());
        assertEquals(0L, files.get(0).get("fileExtraInfo_Order"));
        assertEquals(Arrays.asList(files.get(0).get("id")), Arrays.asList(photos.applyOverlayFonts().stream().map(FileModel::getId).toArray()));
    }

    @Test
    public void deepLinkToABlockedMemberOpensNoProfile() throws Exception {
        String bob = app.member("r5b@x.io", "pw123456", "bobr5");
        String me = app.member("r5a@x.io", "pw123456", "alicer5");
        app.server.call("BLOCK", StandInServer.m("userRequesterId", me, "userTargetId", bob));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("whiplr://profile/" + bob));
        Robolectric.buildActivity(SplashPageActivity.class, link.setClass(RuntimeEnvironment.getApplication(), SplashPageActivity.class)).setup();
        app.until(() -> app.current instanceof MainActivity, 30000).settle(2000);
        assertTrue(((BaseActivity) app.current).isAnyPopupShowing());
    }
}
