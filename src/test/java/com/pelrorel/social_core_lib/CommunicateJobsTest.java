/*
 * Drives the app under Robolectric through its chat, group chat, call, gift, points, spark,
 * gallery and notification screens. Outcomes are checked on screen, in what the server stored, or
 * in what it pushed over its PubNub channels. Each test seeds members and data on the server
 * through AppDriver and plays the other member's part with direct server calls or hand-built
 * PubNub messages. It then taps through the signed-in user's screens and polls until the expected
 * state shows. Helpers such as pair, inChat, openBoard and openChatWith set up the usual path to
 * an open chat, while find, shows, messages, sent and pubnubFor read results back.
 */
package com.pelrorel.social_core_lib;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** Communicate jobs 20-29: chats, group chats, calls, gifts, gift points, notifications. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class CommunicateJobsTest {
    /**
     * JUnit 4 creates a new test-class instance for each test method, so every test gets its own
     * driver. Static state, such as the singletons that newLorrinoSession clears, is not renewed
     * this way.
     */
    private final AppDriver app = new AppDriver();


    @After
    public void stopServer() {
        // Runs after every test, failed ones included, so the server that test used is stopped
        // even when an assertion throws.
        app.server.stop();
    }

    /**
     * Forwards alternating key and value arguments to the server's map builder; for example,
     * m("userId", a, "lastSeq", 0) gives a two-entry map. Nearly every server call here builds its
     * arguments this way.
     */
    private static Map<String, Object> m(Object... kv) {
        return StandInServer.m(kv);
    }

    /** alice signed in, bob another member; returns {alice, bob}. */
    private String[] pair(String tag) {
        // bob is made first and alice last. The tag goes into both emails and display names, so
        // "c20" yields "bobc20" and "alicec20", the text the tests search for on screen.
        String bob = app.member(tag + "b@x.io", "pw123456", "bob" + tag);
        String me = app.member(tag + "a@x.io", "pw123456", "alice" + tag);
        // alice's stored dekadomStatus is set to 2 for these tests; aFreeMemberCannotCreateAGroup
        // sets it to 0 instead and then finds group creation closed.
        app.server.get("users", me).put("dekadomStatus", 2);
        return new String[]{me, bob};
    }

    /** The id the server gives the chat of two members. */
    private static String chatOf(String a, String b) {
        // Orders the two ids with String.compareTo and joins them with an underscore, so either
        // argument order gives the same id. For "u7" and "u3", "u3" sorts first and the result is
        // "u3_u7". Tests use it to read or change the chat's server record directly.
        return a.compareTo(b) < 0 ? a + "_" + b : b + "_" + a;
    }

    private String send(String from, String to, String text) {
        // Calls the server as the sender's client would, with type 1 and the text as the value.
        // The reply's value map carries the chatId, which the gallery test reuses for its uploads.
        Map<String, Object> r = (Map<String, Object>) app.server.call("SENDCHATMESSAGE", m("userId", from, "fromUserId", from, "toUserId", to, "type", 1, "value", text));
        return String.valueOf(((Map<String, Object>) r.get("value")).get("chatId"));
    }

    private boolean shows(String text) {
        // Searches the whole view tree of the current activity's window, so text in any fragment
        // counts, but only when find sees it as shown.
        return find(app.current.getWindow().getDecorView(), text) != null;
    }

    private static View find(View v, String text) {
        // Depth-first, checking the view before its children. A TextView matches when its text
        // contains the string anywhere and isShown is true, which needs it and every ancestor
        // visible. A hidden copy of the same text elsewhere is skipped.
        if (v instanceof TextView && String.valueOf(((TextView) v).getText()).contains(text) && v.isShown()) return v;
        // Children are visited in index order and the first hit wins; null means no shown TextView
        // in the subtree holds the text.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Taps the shown row of a list that shows the text, as a finger on that row does. */
    private AppDriver tapRow(String list, String text) {
        // Waits up to ten seconds for the row, then looks it up again rather than keeping the view
        // from the wait, since a list can rebind its rows in between. The short settle lets the
        // click handler run.
        app.until(() -> find(app.view(list), text) != null, 10000);
        return app.tap(find(app.view(list), text)).settle(200);
    }

    /** The picker the app started answers as the system does: its result reaches whoever asked for it. */
    private AppDriver pick(String type, java.io.File file) {
        // The most recent intent the app started must be the picker. The assertion prints that
        // intent when its action or MIME type differs, for example an image chooser where a video
        // one was expected.
        android.content.Intent asked = app.started.get(app.started.size() - 1);
        assertTrue(String.valueOf(asked), android.content.Intent.ACTION_PICK.equals(asked.getAction()) && type.equals(asked.getType()));
        // Robolectric delivers RESULT_OK, with a file Uri for the chosen file, to the current
        // activity as if the system picker had returned. The half-second settle gives the app time
        // to read the file.
        org.robolectric.Shadows.shadowOf(app.current).receiveResult(asked, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        return app.settle(500);
    }

    /** What PubNub holds for the user's channel, as their client would read it; empty while it holds nothing. */
    private String pubnubFor(String user) {
        try {
            // Issues the subscribe request a client makes, at timetoken 0, against the server's
            // PubNub endpoint. The name given may also be a group's chat id, as
            // theOwnerAddsAMemberToAPrivateGroupAndRenamesIt passes.
            java.net.URLConnection c = new java.net.URL(app.server.url() + "/v2/subscribe/sub-standin/" + user + "/0?tt=1").openConnection();
            // An empty channel holds the subscribe open; the app goes on meanwhile.
            c.setReadTimeout(500);
            try (java.io.InputStream in = c.getInputStream()) {
                // Backslashes are dropped so that quotes escaped inside the published payload
                // compare as plain quotes. That is what lets callers look for a fragment such as
                // "type":13.
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).replace("\\", "");
            }
        } catch (java.net.SocketTimeoutException e) {
            return "";
        } catch (java.io.IOException e) {
            // Any other I/O failure ends the test through an unchecked exception; callers use this
            // helper inside lambdas that cannot throw checked ones.
            throw new IllegalStateException(e);
        }
    }

    /** The stored message the sender sent of this type, once there is one. */
    private Map<String, Object> sent(String from, String to, int type) {
        // Polls for up to fifteen seconds for a message from the sender with this type among the
        // recipient's chats. It then reads them again and takes the first match, which the wait
        // has just shown to exist.
        app.until(() -> messages(to).stream().anyMatch(x -> from.equals(x.get("sender")) && ((Number) x.get("type")).intValue() == type), 15000);
        return messages(to).stream().filter(x -> from.equals(x.get("sender")) && ((Number) x.get("type")).intValue() == type).findFirst().get();
    }

    /** The messages of a chat as the given user's client reads them. */
    private List<Map<String, Object>> messages(String user) {
        // lastSeq 0 asks for the user's chats from the start. The result therefore spans all of
        // that user's chats, not one chat, and callers narrow it by sender, type or text.
        Map<String, Object> r = (Map<String, Object>) app.server.call("DIFFCHATS", m("userId", user, "lastSeq", 0));
        Map<String, Object> chats = (Map<String, Object>) ((Map<String, Object>) r.get("value")).get("chats");
        List<Map<String, Object>> all = new java.util.ArrayList<>();
        // Each chat's messages are appended in the map's iteration order, so no order across chats
        // is implied.
        for (Object c : chats.values()) all.addAll((List<Map<String, Object>>) ((Map<String, Object>) c).get("messages"));
        return all;
    }

    /** What the other user's PubNub client publishes to the user's channel. */
    private void publish(String from, String to, int type, String id, String value) {
        // The time is formatted with the app's own formatter so it parses like any other message,
        // and direction 0 and status 1 are fixed for every message published here. The id and
        // value go between quotes as given, so callers pass plain words or ids.
        app.server.pubnubPublish(to, "{\"type\":" + type + ",\"time\":\"" + AppUtils.formatCalendar(Calendar.getInstance()) + "\",\"direction\":0,\"messageId\":\""
                + id + "\",\"receiverId\":\"" + to + "\",\"senderId\":\"" + from + "\",\"status\":1,\"value\":\"" + value + "\"}");
    }

    private AppDriver openBoard() {
        // The title-bar bubble stays disabled until the signed-in start has loaded, so the tap
        // waits for it to enable.
        app.startSignedIn().until(() -> app.view("title_bar_bubble").isEnabled(), 15000).tap("title_bar_bubble");
        // Once the board fragment shows and settles, the left sub-header button is tapped, giving
        // the chatsListView the chat tests search. The notifications test taps the right one
        // instead to reach the updates list.
        return app.until(() -> app.describe().contains("ChatBoardFragment"), 10000).settle(1000).tap("subHeaderLeftButton");
    }

    @Test
    public void chatsListShowsEachChatWithItsLastMessage() {
        String[] u = pair("c20");
        // bob writes before alice's app starts, so the board loads this chat with his message as
        // its latest line under his name.
        send(u[1], u[0], "hi alice");
        openBoard();
        assertTrue(app.describe(), shows("bobc20"));
        assertTrue(shows("hi alice"));
    }

    @Test
    public void chatWithAUserShowsTheConversationAndSends() {
        String[] u = pair("c21");
        send(u[1], u[0], "hi alice");
        openBoard();
        tapRow("chatsListView", "bobc21");
        // The conversation can load its history after the screen appears, hence the longer second
        // wait for bob's line.
        app.until(() -> app.describe().contains("ChatFragment"), 10000).until(() -> shows("hi alice"), 25000);
        app.type("chatMessageInput", "hello bob").tap("chatSendButton");
        // What alice sends is checked from bob's side: the text must turn up in bob's chats with
        // alice as the sender.
        app.until(() -> messages(u[1]).stream().anyMatch(x -> "hello bob".equals(x.get("value")) && u[0].equals(x.get("sender"))), 10000);
        // A live line arriving on alice's channel must appear in the chat already open, without
        // reopening it.
        publish(u[1], u[0], 1, "live1", "still there?");
        app.until(() -> shows("still there?"), 15000);
        // The chat opened again: my bubble sits at the list's right edge, bob's at its left.
        app.back().until(() -> !app.describe().contains("ChatFragment"), 5000);
        openChatWith("bobc21").until(() -> shows("still there?") && shows("hello bob"), 10000);
        int[] list = edges(app.view("chatListView"));
        // The tolerance is 10 dp in this device's pixels. At a density of 1.5 that is 15 px, so
        // with the list spanning 0 to 480 my bubble's right edge must exceed 465.
        int near = AppUtils.dpToPx(10, app.current);
        assertTrue(java.util.Arrays.toString(edges(bubble("hello bob"))), edges(bubble("hello bob"))[1] > list[1] - near);
        assertTrue(java.util.Arrays.toString(edges(bubble("hi alice"))), edges(bubble("hi alice"))[0] < list[0] + near);
        // A message whose send failed shows its error mark beside it; a tap on it sends it again, and the mark goes.
        app.server.put("failures", m("id", "/api/SENDCHATMESSAGE"));
        // From the put above on, the server fails SENDCHATMESSAGE requests, so this send fails.
        app.type("chatMessageInput", "are you there?").tap("chatSendButton");
        // The error mark is looked up under the bubble's parent, that is, within the row holding
        // this very message, and must be shown there.
        java.util.function.BooleanSupplier marked = () -> ((View) bubble("are you there?").getParent()).findViewById(AppDriver.id("sent_error")).isShown();
        app.until(() -> shows("are you there?") && marked.getAsBoolean(), 10000);
        // Only once the failure is lifted does the tap on the bubble resend, so the retry reaches
        // bob.
        app.server.remove("failures", "/api/SENDCHATMESSAGE");
        app.tap(bubble("are you there?"));
        app.until(() -> messages(u[1]).stream().anyMatch(x -> "are you there?".equals(x.get("value")) && u[0].equals(x.get("sender"))), 10000);
        app.until(() -> !marked.getAsBoolean(), 5000);
    }

    /** The bubble that shows this text. */
    private View bubble(String text) {
        // Climbs from the shown TextView holding the text to the row's bubble_wrap view, whose
        // bounds are the bubble's edges.
        View v = find(app.view("chatListView"), text);
        while (v.getId() != AppDriver.id("bubble_wrap")) v = (View) v.getParent();
        return v;
    }

    /** The left and right edges of the view in the window. */
    private static int[] edges(View v) {
        // getLocationInWindow fills x, then y, and only x is used. The right edge is x plus the
        // width, so a view at x 300 with width 150 gives {300, 450}.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new int[]{at[0], at[0] + v.getWidth()};
    }

    @Test
    public void aVideoCallFromTheChatPartnerRingsAndAnsweringTellsThem() {
        String[] u = pair("c24");
        // alice's stored record is set to allow video before her app starts.
        app.server.get("users", u[0]).put("isVideoAvailable", true);
        // A user who allowed the camera and the microphone before, on a device that plays the ring tones.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        // Every MediaPlayer source now reports a one-second duration and no preparation delay, so
        // the ring tones can prepare and play under Robolectric.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(d -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        send(u[1], u[0], "can I call?");
        openBoard();
        openChatWith("bobc24");
        // bob rings alice with type 7, with his own id as the value.
        publish(u[1], u[0], 7, "conf24", u[1]);
        app.until(() -> app.current instanceof com.pelrorel.social_core_lib.activities.VideoCallActivity && shows("bobc24"), 15000).tap("calling_answer_button");
        // Answering makes alice's app send bob a type 10 message, read here from bob's side.
        app.until(() -> messages(u[1]).stream().anyMatch(x -> u[0].equals(x.get("sender")) && ((Number) x.get("type")).intValue() == 10), 10000);
        // Once that call has ended and the chat screen has bound to the service again, the same member's next call rings again.
        app.tap("connecting_center_button").until(() -> !(app.current instanceof com.pelrorel.social_core_lib.activities.VideoCallActivity), 10000).settle(300);
        // The settle above gives the chat screen time to bind to the service again. A new message
        // id makes this a second ring rather than a repeat of the first.
        publish(u[1], u[0], 7, "conf24b", u[1]);
        app.until(() -> app.current instanceof com.pelrorel.social_core_lib.activities.VideoCallActivity && shows("bobc24"), 15000);
    }

    @Test
    public void aPictureChosenInTheChatIsUploadedAndSent() throws Exception {
        String[] u = pair("c21p");
        send(u[1], u[0], "show me");
        openBoard();
        openChatWith("bobc21p").tap("chatAttachButton");
        // An 8 by 8 ARGB bitmap, all pixels zero, is compressed to PNG as the file the picker
        // returns.
        java.io.File pic = new java.io.File(app.current.getCacheDir(), "pick.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(pic)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        pick("image/*", pic);
        // The picked image goes through a confirm screen, and only its send button uploads the
        // image and posts the message.
        app.until(() -> app.describe().contains("SendMediaConfirmFragment"), 10000).tap("send_media");
        // Success is a type 3 message from alice whose value holds the uploaded file's /media/
        // path.
        app.until(() -> messages(u[1]).stream().anyMatch(x -> u[0].equals(x.get("sender")) && ((Number) x.get("type")).intValue() == 3
                && String.valueOf(x.get("value")).contains("/media/")), 15000).settle(500);
        // My picture sits at the list's right edge in a bubble about its own width, and stays there once its row is drawn again.
        java.util.function.Supplier<int[]> picture = () -> {
            // Finds the list's image view and climbs to its bubble, as bubble() does for text.
            View v = app.view("chatListView").findViewById(AppDriver.id("image"));
            while (v.getId() != AppDriver.id("bubble_wrap")) v = (View) v.getParent();
            return edges(v);
        };
        int[] list = edges(app.view("chatListView"));
        int near = AppUtils.dpToPx(10, app.current);
        // The bubble must end within 10 dp of the list's right edge and be narrower than 80
        // percent of the list; on a 480 px list that means under 384 px.
        assertTrue(java.util.Arrays.toString(picture.get()), picture.get()[1] > list[1] - near && picture.get()[1] - picture.get()[0] < (list[1] - list[0]) * 0.8);
        // An incoming line makes the list draw its rows again, and the same check must then hold
        // for the picture's row.
        publish(u[1], u[0], 1, "live21p", "nice one");
        app.until(() -> shows("nice one"), 15000);
        assertTrue(java.util.Arrays.toString(picture.get()), picture.get()[1] > list[1] - near && picture.get()[1] - picture.get()[0] < (list[1] - list[0]) * 0.8);
    }

    /** alice, allowed what the device asks for, in her chat with bob (who wrote first); returns {alice, bob}. */
    private String[] inChat(String tag, String... permissions) {
        String[] u = pair(tag);
        // With no permissions passed, grantPermissions receives an empty array and grants nothing,
        // as in aVideoPickedInTheChatReachesThePartner.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // bob's "hi" puts the chat on alice's board so it can be opened by his name.
        send(u[1], u[0], "hi");
        openBoard();
        openChatWith("bob" + tag);
        return u;
    }

    @Test
    public void anAudioClipRecordedInTheChatReachesThePartner() throws Exception {
        String[] u = inChat("c21a", android.Manifest.permission.RECORD_AUDIO);
        // Opens the audio panel. Its record control is then held for 1.5 seconds, and the send
        // control enables only after recording stops.
        app.tap("chatAudioButton");
        // Held past the shortest clip; the recording stops a second after the finger lifts.
        app.hold("record", 1500).until(() -> app.view("audioRecSend").isEnabled(), 5000);
        // A device's recorder writes the clip to the view's output path; Robolectric's writes nothing, so the test does.
        View recorder = app.view("record");
        while (!(recorder instanceof com.pelrorel.social_core_lib.customviews.AudioRecordView)) recorder = (View) recorder.getParent();
        // Climbs from the record control to the enclosing AudioRecordView. Its private outputPath
        // field names the file that the send uploads.
        java.lang.reflect.Field outputPath = recorder.getClass().getDeclaredField("outputPath");
        outputPath.setAccessible(true);
        // Three bytes give the upload a non-empty file.
        java.nio.file.Files.write(java.nio.file.Paths.get((String) outputPath.get(recorder)), new byte[]{1, 2, 3});
        app.tap("audioRecSend");
        // Type 18 is the message this test expects for the clip, with the uploaded /media/ path as
        // its value.
        Map<String, Object> audio = sent(u[0], u[1], 18);
        assertTrue(String.valueOf(audio), String.valueOf(audio.get("value")).contains("/media/"));
        // The message id must also reach bob's PubNub channel, so the app published the clip live
        // as well as storing it.
        app.until(() -> pubnubFor(u[1]).contains(String.valueOf(audio.get("messageId"))), 10000);
    }

    @Test
    public void aVideoPickedInTheChatReachesThePartner() throws Exception {
        String[] u = inChat("c21v");
        app.tap("chatVideoButton");
        java.io.File clip = new java.io.File(app.current.getCacheDir(), "clip.mp4");
        // The first bytes of an MP4 file's ftyp box, written as the picked clip.
        java.nio.file.Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        pick("video/*", clip).until(() -> app.describe().contains("SendMediaConfirmFragment"), 10000).tap("send_media");
        // Type 19 here, with a value naming an .mp4 file.
        Map<String, Object> video = sent(u[0], u[1], 19);
        assertTrue(String.valueOf(video), String.valueOf(video.get("value")).contains(".mp4"));
        app.until(() -> pubnubFor(u[1]).contains(String.valueOf(video.get("messageId"))), 10000);
    }

    @Test
    public void theDevicesPlaceIsSentInTheChat() {
        String[] u = pair("c21g");
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        send(u[1], u[0], "where are you?");
        openBoard();
        // The device location is set after the grants and before the chat opens, so the position
        // button has a place to send.
        app.locate(51.5, -0.12);
        openChatWith("bobc21g").tap("chatPositionButton");
        Map<String, Object> place = sent(u[0], u[1], 2);
        // The value is latitude and longitude joined by a semicolon, exactly as they were given to
        // locate.
        assertEquals("51.5;-0.12", place.get("value"));
        app.until(() -> pubnubFor(u[1]).contains(String.valueOf(place.get("messageId"))), 10000);
    }

    @Test
    public void aVideoCallAndAVoiceCallFromTheChatRingThePartner() {
        // Set before the chat opens, so any tone the call screens play can prepare.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(d -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        String[] u = inChat("c24o", android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        app.tap("chatVideoCall").until(() -> app.current instanceof com.pelrorel.social_core_lib.activities.VideoCallActivity, 10000);
        // Starting a video call posts a type 7 message to bob, which must also reach his channel.
        Map<String, Object> video = sent(u[0], u[1], 7);
        app.until(() -> pubnubFor(u[1]).contains(String.valueOf(video.get("messageId"))), 10000);
        // Hanging up before an answer leaves the partner a missed call, back on the chat.
        app.tap("connecting_center_button").until(() -> app.describe().contains("ChatFragment"), 10000);
        // Hanging up unanswered stores a type 5 message from alice to bob; sent waits for it.
        sent(u[0], u[1], 5);
        // The missed call's line calls back the same way: a video call.
        app.tapText(AppUtils.translate(app.current, "call_again")).until(() -> app.current instanceof com.pelrorel.social_core_lib.activities.VideoCallActivity, 10000);
        // The call-again button's text is read from the app's translations rather than written
        // out. The call screen it opens carries callType 2, matching the missed video call.
        assertEquals(2, app.current.getIntent().getIntExtra("callType", 0));
        app.tap("connecting_center_button").until(() -> app.describe().contains("ChatFragment"), 10000);
        app.tap("chatVoiceCall").until(() -> app.current instanceof com.pelrorel.social_core_lib.activities.VideoCallActivity, 10000);
        // The voice call button posts type 8.
        Map<String, Object> voice = sent(u[0], u[1], 8);
        app.until(() -> pubnubFor(u[1]).contains(String.valueOf(voice.get("messageId"))), 10000);
    }

    @Test
    public void twoOwnMessagesSelectedInTheChatAreDeleted() {
        String[] u = inChat("c19d");
        // Each send waits for bob's side to hold the text before the next, so none is still in
        // flight when selection starts.
        for (String text : new String[]{"first", "second", "third"}) {
            app.type("chatMessageInput", text).tap("chatSendButton");
            sentText(u, text);
        }
        // In selection mode a tap on a row picks the message.
        app.tap("chatSelectButton");
        tapRow("chatListView", "first");
        tapRow("chatListView", "third");
        app.tap("chatDeleteButton");
        app.until(() -> deleted(u, "first") && deleted(u, "third"), 10000);
        // Only the two picked messages carry the deleted status; the middle one stays.
        assertFalse(deleted(u, "second"));
        app.until(() -> !shows("first") && !shows("third") && shows("second"), 5000);
        // "third" was the chat's latest line, so once it is deleted the board row shows the
        // deleted-message text.
        app.back().until(() -> find(app.view("chatsListView"), "Message deleted") != null, 5000);
    }

    private void sentText(String[] u, String text) {
        // Same condition as in chatWithAUserShowsTheConversationAndSends: the text must be in
        // bob's chats with alice as the sender.
        app.until(() -> messages(u[1]).stream().anyMatch(x -> text.equals(x.get("value")) && u[0].equals(x.get("sender"))), 10000);
    }

    /** The stand-in keeps a deleted message with status -1. */
    private boolean deleted(String[] u, String text) {
        return messages(u[1]).stream().anyMatch(x -> text.equals(x.get("value")) && ((Number) x.get("status")).intValue() == -1);
    }

    @Test
    public void callsFromTheChatPartnerAreBlockedThenAllowed() {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(d -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        String[] u = inChat("c24b", android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        // The chat's server record is read by this id to see who has blocked calls in it.
        String chat = chatOf(u[0], u[1]);
        // A call screen opened and closed over the chat: the main screen comes back and reloads the board.
        app.tap("chatVoiceCall").until(() -> app.current instanceof com.pelrorel.social_core_lib.activities.VideoCallActivity, 10000);
        // The extra settle lets the board reload that follows the call screen finish before the
        // block button is tapped.
        app.tap("connecting_center_button").until(() -> app.describe().contains("ChatFragment"), 10000).settle(1000);
        // The partner is told (MEDIA_BLOCK, then MEDIA_UNBLOCK).
        app.tap("chatBlockCalls").until(() -> String.valueOf(app.server.get("chats", chat).get("mediaBlockedBy")).contains(u[0]) && pubnubFor(u[1]).contains("\"type\":13"), 10000);
        // The chat opened again offers to allow them: one tap does.
        app.tap("backText").until(() -> !app.describe().contains("ChatFragment"), 10000);
        // The block had to show both in the chat's mediaBlockedBy, holding alice's id, and as a
        // type 13 line on bob's channel. Reopened from the list, the chat offers "Allow calls" on
        // the same button.
        openChatWith("bobc24b").until(() -> shows("Allow calls"), 5000).tap("chatBlockCalls");
        // Allowing takes alice out of mediaBlockedBy, pushes type 14 to bob, and turns the button
        // text back.
        app.until(() -> !String.valueOf(app.server.get("chats", chat).get("mediaBlockedBy")).contains(u[0]) && pubnubFor(u[1]).contains("\"type\":14") && shows("Block calls"), 10000);
    }

    @Test
    public void aPartnerWhoBlockedMyCallsIsNotCalledUntilTheyAllowThem() {
        String[] u = pair("c24p");
        send(u[1], u[0], "hi");
        String chat = chatOf(u[0], u[1]);
        // bob blocks calls in this chat on the server before alice's app starts, so the chat loads
        // in its blocked state.
        app.server.call("SETBLOCKVOICEVIDEOSTATUS", m("userId", u[1], "chatId", chat, "isBlock", true));
        openBoard();
        openChatWith("bobc24p").settle(1000);
        // Neither call button may be visible while bob's block stands.
        assertFalse(app.view("chatVideoCall").isShown() || app.view("chatVoiceCall").isShown());
        // They allow my calls again, and tell me.
        app.server.call("SETBLOCKVOICEVIDEOSTATUS", m("userId", u[1], "chatId", chat, "isBlock", false));
        // Besides the server change, the type 14 line is published to alice's channel with her id
        // as the value, and the video button must come back in the open chat.
        publish(u[1], u[0], 14, "unblock24", u[0]);
        app.until(() -> app.view("chatVideoCall").isShown(), 10000);
    }

    @Test
    public void notificationsTabListsTheServersNotifications() {
        String[] u = pair("c29");
        // bob asks alice for relation type 1, giving the server a notification for alice to list.
        app.server.call("EDITRELATION", m("userId", u[1], "withUserId", u[0], "relationType", 1));
        // The server's push reaches the closed app as GCM delivers it, and shows as a notification.
        android.app.Application context = org.robolectric.RuntimeEnvironment.getApplication();
        // The broadcast carries the GCM receive action, with the app's package as category and the
        // extras of a GCM data message. The alert is the text the shown notification must carry.
        context.sendBroadcast(new android.content.Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName())
                .putExtra("message_type", "gcm").putExtra("type", "2").putExtra("alert", "bobc29 asks to be your partner").putExtra("sound", "s"));
        // Waits for a posted notification whose EXTRA_TEXT equals the alert.
        app.until(() -> org.robolectric.Shadows.shadowOf((android.app.NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .getAllNotifications().stream().anyMatch(n -> "bobc29 asks to be your partner".equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)))), 10000);
        openBoard();
        // The right sub-header button switches the board to the updates list.
        app.tap("subHeaderRightButton").settle(1000);
        assertTrue(app.describe(), shows("bobc29 asks to be your partner"));
        // A tap on the row shows its actions; Accept answers the relation request.
        tapRow("updatesListView", "bobc29 asks to be your partner").settle(500).tap("joinButton");
        // Accepting sets a stored notification's status to 2 on the server.
        app.until(() -> app.server.all("notifications").stream().anyMatch(x -> ((Number) x.get("status")).intValue() == 2), 10000);
    }

    @Test
    public void privateGroupChatIsCreatedWithTheChosenMembers() {
        String[] u = pair("c23");
        String carol = app.member("c23c@x.io", "pw123456", "carolc23");
        // alice's email, password and name from pair are passed to member again, after carol is
        // made.
        app.member("c23a@x.io", "pw123456", "alicec23");
        // bob and carol each write alice, so both appear among the members she can choose.
        send(u[1], u[0], "hi");
        send(carol, u[0], "hey");
        openBoard().tap("groupChatCreate").until(() -> app.describe().contains("AddGroupMembersFragment") && shows("carolc23"), 10000);
        tapRow("namesListView", "bobc23");
        tapRow("namesListView", "carolc23");
        // The group name is typed before create, which then opens the new group's chat.
        app.type("groupName", "Book club").tap("headerCreate");
        app.until(() -> app.describe().contains("ChatFragment"), 10000);
        // carol's own board, read from the server, must list the group by name.
        Map<String, Object> chats = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) app.server.call("GETCHATBOARD", m("userId", carol))).get("value"));
        assertTrue(String.valueOf(chats), String.valueOf(chats.get("chatBoardItems")).contains("Book club"));
    }

    @Test
    public void membersToChooseThatFailToLoadEndTheSpinnerWithTheNetworkError() {
        String[] u = pair("c23f");
        send(u[1], u[0], "hi");
        openBoard();
        // Failures are switched on only after the board has loaded, so only the member list
        // request fails.
        app.server.put("failures", m("id", "/api/GETSMALLUSERS"));
        app.tap("groupChatCreate").until(() -> app.describe().contains("AddGroupMembersFragment"), 10000);
        // The spinner must be gone and an error popup shown.
        app.until(() -> app.view("itemsLoadingProgress").getVisibility() == View.GONE && ((BaseActivity) app.current).isAnyPopupShowing(), 10000);
    }

    @Test
    public void aMemberLeavesAPrivateGroupFromItsDetails() {
        String[] u = pair("c23l");
        // bob creates the group on the server with alice as a member; the reply's value holds the
        // new chatId.
        Map<String, Object> r = (Map<String, Object>) app.server.call("CREATEGROUP", m("userId", u[1], "members", java.util.Arrays.asList(u[0]), "groupName", "Chess club"));
        String chat = String.valueOf(((Map<String, Object>) r.get("value")).get("chatId"));
        // The members list is read once here, and the later wait checks that same object.
        List<?> members = (List<?>) app.server.get("chats", chat).get("members");
        openBoard();
        tapRow("chatsListView", "Chess club");
        app.until(() -> app.describe().contains("ChatFragment"), 10000).tap("chatHeaderTitle");
        // Leaving asks for confirmation, and the overlay's second button gives it.
        app.until(() -> app.describe().contains("GroupDetailsFragment"), 10000).tap("leaveGroup").tap("info_overlay_second_button");
        // The details close once the server has taken the user out, back on the group's chat.
        app.until(() -> !members.contains(u[0]) && !app.describe().contains("GroupDetailsFragment"), 10000);
        // Once out, alice stays on the group's chat, which still shows its name.
        assertTrue(app.describe(), app.describe().contains("ChatFragment") && shows("Chess club"));
        // A group I left takes no message from me, after the app starts again too.
        assertFalse(app.view("chatInputBar").isShown());
        // The process is killed so the next start loads the group anew rather than from memory.
        app.killProcess();
        openBoard();
        tapRow("chatsListView", "Chess club");
        app.until(() -> app.describe().contains("ChatFragment"), 10000).settle(500);
        assertFalse(app.view("chatInputBar").isShown());
        // Let in again by the owner, the open chat takes messages at once.
        app.server.call("ADDGROUPMEMBERS", m("userId", u[1], "chatId", chat, "members", java.util.Arrays.asList(u[0])));
        // The owner has re-added alice on the server; the chat already open must show its input
        // bar without being reopened.
        app.until(() -> app.view("chatInputBar").isShown(), 10000);
    }

    @Test
    public void theOwnerAddsAMemberToAPrivateGroupAndRenamesIt() {
        String carol = app.member("c23oc@x.io", "pw123456", "carolc23o");
        String[] u = pair("c23o");
        // carol writes alice so she appears among the people alice can add.
        send(carol, u[0], "hey");
        // alice owns this group, so its details offer her the add and rename controls.
        Map<String, Object> r = (Map<String, Object>) app.server.call("CREATEGROUP", m("userId", u[0], "members", java.util.Arrays.asList(u[1]), "groupName", "Chess club"));
        String chat = String.valueOf(((Map<String, Object>) r.get("value")).get("chatId"));
        openBoard();
        tapRow("chatsListView", "Chess club");
        app.until(() -> app.describe().contains("ChatFragment"), 10000).tap("chatHeaderTitle");
        app.until(() -> app.describe().contains("GroupDetailsFragment"), 10000).tap("headerPlus");
        app.until(() -> app.describe().contains("AddToGroupFragment") && shows("carolc23o"), 10000);
        // The picker's list must span the full root width.
        assertEquals(app.root().getWidth(), app.view("namesListView").getWidth());
        tapRow("namesListView", "carolc23o");
        app.tap("headerDone");
        // Back on the info, with carol among the members.
        app.until(() -> ((List<?>) app.server.get("chats", chat).get("members")).contains(carol) && !app.describe().contains("AddToGroupFragment"), 10000);
        // carol must also show in the members list before the test goes on.
        app.until(() -> find(app.view("membersListView"), "carolc23o") != null, 5000).settle(1000);
        // bob's profile opened from the info (his row swiped open) and closed: the main screen, back, loads the board anew.
        Object item = GlobalData.getGlobal().getChatBoard().findItem(chat);
        // Just before this, the board's item for the group is kept, so the wait below can tell a
        // reloaded board by a different object.
        tapRow("membersListView", "bobc23o").settle(500).tap("viewProfile");
        app.until(() -> shows("bobc23o") && app.describe().contains("Profile"), 10000).back();
        // A reference comparison: after the board reloads, findItem returns a different object for
        // the chat.
        app.until(() -> GlobalData.getGlobal().getChatBoard().findItem(chat) != item && app.describe().contains("GroupDetailsFragment"), 10000).settle(1000);
        // The info closed with a new name renames the group for everyone.
        app.type("groupName", "Poker club").tap("backClickWrap");
        // The rename must reach the server record and appear as a type 108 line on the group's own
        // channel, read by chat id.
        app.until(() -> "Poker club".equals(app.server.get("chats", chat).get("name")) && pubnubFor(chat).contains("\"type\":108"), 10000);
        app.until(() -> "Poker club".contentEquals(((TextView) app.view("chatHeaderTitle")).getText()), 5000);
        app.until(() -> shows("You changed the group name to Poker club"), 5000);
        // A group needs a name: the info closed with the name cleared sends none and keeps the old one.
        app.tap("chatHeaderTitle").until(() -> app.describe().contains("GroupDetailsFragment"), 10000);
        // The details reopen holding the current name.
        assertEquals("Poker club", String.valueOf(((TextView) app.view("groupName")).getText()));
        // Closing the details with the name field empty must change the name nowhere.
        app.type("groupName", "").tap("backClickWrap");
        app.until(() -> !app.describe().contains("GroupDetailsFragment"), 5000).settle(1000);
        assertEquals("Poker club", app.server.get("chats", chat).get("name"));
        assertEquals("Poker club", String.valueOf(((TextView) app.view("chatHeaderTitle")).getText()));
        // The chats list, back, shows the new name.
        app.back().until(() -> app.describe().contains("ChatBoardFragment") && !app.describe().contains("ChatFragment"), 5000);
        // The board row shows the new name, and its latest line reads "Group name changed".
        assertTrue(app.describe(), find(app.view("chatsListView"), "Poker club") != null);
        assertTrue(find(app.view("chatsListView"), "Group name changed") != null);
    }

    @Test
    public void anotherMembersLinesAndRenameReachTheGroupChat() {
        String carol = app.member("c23rc@x.io", "pw123456", "carolc23r");
        String[] u = pair("c23r");
        // bob owns this group, with alice and carol as members.
        Map<String, Object> r = (Map<String, Object>) app.server.call("CREATEGROUP", m("userId", u[1], "members", java.util.Arrays.asList(u[0], carol), "groupName", "Film buffs"));
        String chat = String.valueOf(((Map<String, Object>) r.get("value")).get("chatId"));
        openBoard();
        tapRow("chatsListView", "Film buffs");
        // carol leaves, and her app posts the line: it reaches my open chat, and, though she is no member any more, names her.
        app.until(() -> app.describe().contains("ChatFragment"), 10000);
        app.server.call("LEAVEGROUP", m("userId", carol, "chatId", chat));
        // carol posts the type 104 line, with her own id as the value, after she has left the
        // group.
        app.server.call("SENDCHATMESSAGE", m("userId", carol, "fromUserId", carol, "chatId", chat, "type", 104, "value", carol));
        app.until(() -> shows("carolc23r left the group"), 10000);
        // bob renames the group: his app stores the name and tells the members (the line reaches my PubNub channel, which
        // the app always listens to; a group's own channel only when the board came before PubNub connected).
        app.server.call("EDITGROUP", m("userId", u[1], "chatId", chat, "name", "Film nerds"));
        // Published to alice's own channel. The JSON names the group as receiver and chatId, with
        // chatType 2.
        app.server.pubnubPublish(u[0], "{\"type\":108,\"time\":\"" + AppUtils.formatCalendar(Calendar.getInstance()) + "\",\"direction\":0,\"messageId\":\"ren1\","
                + "\"receiverId\":\"" + chat + "\",\"senderId\":\"" + u[1] + "\",\"status\":1,\"value\":\"Film nerds\",\"chatId\":\"" + chat + "\",\"chatType\":2}");
        app.until(() -> shows("bobc23r changed the group name to Film nerds"), 10000);
        app.until(() -> "Film nerds".contentEquals(((TextView) app.view("chatHeaderTitle")).getText()), 5000);
        // The chats list, back, and the chat opened again show the new name.
        app.back().until(() -> app.describe().contains("ChatBoardFragment") && !app.describe().contains("ChatFragment"), 5000);
        assertTrue(app.describe(), find(app.view("chatsListView"), "Film nerds") != null);
        // openChatWith matches the board row by any shown text, here the group's new name.
        openChatWith("Film nerds").settle(1000);
        assertEquals("Film nerds", String.valueOf(((TextView) app.view("chatHeaderTitle")).getText()));
    }

    private void gifts() {
        // Two active gifts, priced 10 and 90 points with ids 7 and 8, which gift messages and
        // preferred gifts refer to. Screens find them by price plus a space, so "10 " does not
        // match inside "100 ".
        app.server.put("gifts", m("productId", 7, "name", "Rose", "price", 10, "status", 1, "order", 1, "isChatOpener", false));
        app.server.put("gifts", m("productId", 8, "name", "Ring", "price", 90, "status", 1, "order", 2, "isChatOpener", false));
    }

    /** Opens the partner's profile from the chat with them. */
    private AppDriver openChatWith(String name) {
        // Taps the board row showing the name and waits for the chat screen. Callers reach the
        // profile by tapping the header title.
        tapRow("chatsListView", name);
        return app.until(() -> app.describe().contains("ChatFragment"), 10000);
    }

    @Test
    public void sendAGiftFromTheProfileSpendsPoints() {
        gifts();
        String[] u = pair("c26");
        // 50 points: two 10-point gifts leave 40, then 30.
        app.server.get("users", u[0]).put("credit", 50);
        send(u[1], u[0], "hi");
        openBoard();
        openChatWith("bobc26").tap("chatHeaderTitle");
        // The user goes on with a second gift after the first, each spending its points.
        for (long left : new long[] {40, 30}) {
            app.until(() -> shows("bobc26") && app.describe().contains("Profile"), 10000).tap("seeAll");
            app.until(() -> app.current instanceof com.pelrorel.social_core_lib.activities.GiftsGiveActivity && shows("10 "), 10000);
            tapRow("contentContainer", "10 ").until(() -> app.current instanceof com.pelrorel.social_core_lib.activities.GiftsCarouselActivity, 10000);
            app.settle(1000).tap("sendGift");
            // Long.valueOf(left).equals compares two boxed Longs, so the stored credit, whatever
            // its Number type, is converted with longValue first.
            app.until(() -> Long.valueOf(left).equals(((Number) app.server.get("users", u[0]).get("credit")).longValue()), 10000);
        }
        // Back from the profile (its sync, started as the gift screens close, ends after it), the chat shows the gifts
        // without being opened again.
        app.until(() -> shows("bobc26") && app.describe().contains("Profile"), 10000).back();
        // The wrapper is checked for null first, since the chat's rows may not be bound yet.
        app.until(() -> app.describe().contains("ChatFragment") && app.root().findViewById(AppDriver.id("giftContainerWrapper")) != null
                && app.root().findViewById(AppDriver.id("giftContainerWrapper")).isShown(), 10000);
    }

    @Test
    public void aGiftReceivedInTheChatIsUnwrappedByATap() {
        gifts();
        String[] u = pair("c26u");
        // bob sends a type 22 message whose value "7" is the Rose gift's product id from gifts().
        app.server.call("SENDCHATMESSAGE", m("userId", u[1], "fromUserId", u[1], "toUserId", u[0], "type", 22, "value", "7"));
        openBoard();
        openChatWith("bobc26u").until(() -> app.view("packageContainer").isShown(), 10000);
        // Before the tap only the wrapped package shows, with neither the gift nor its name.
        assertFalse(app.view("giftContainer").isShown() || shows("Rose"));
        // One tap swaps the package for the gift, named Rose.
        app.tap("packageContainer").until(() -> app.view("giftContainer").isShown() && !app.view("packageContainer").isShown() && shows("Rose"), 5000);
    }

    @Test
    public void chooseWishedGiftsSavesThemToTheProfile() {
        gifts();
        String me = pair("c27")[0];
        // Edit profile is reached from the side menu, and its perfect gifts row opens the gift
        // chooser.
        app.startSignedIn().tap("menuClickWrap").tap("edit_profile").until(() -> app.describe().contains("EditProfileFragment"), 10000).settle(1000).tap("perfectGiftsWrap");
        app.until(() -> app.current instanceof com.pelrorel.social_core_lib.activities.GiftsChooseActivity && shows("90 "), 10000);
        tapRow("contentContainer", "90 ").tap("done");
        // Choosing the 90-point gift stores product id 8 in preferredGifts, and not 7.
        app.until(() -> String.valueOf(app.server.get("users", me).get("preferredGifts")).contains("8"), 10000);
        assertFalse(String.valueOf(app.server.get("users", me).get("preferredGifts")).contains("7"));
    }

    @Test
    public void giftPointsScreenShowsThePointsAndBuysNothingUnpaid() {
        gifts();
        String[] u = pair("c28");
        app.server.get("users", u[0]).put("credit", 30);
        send(u[1], u[0], "hi");
        openBoard();
        openChatWith("bobc28").tap("chatHeaderTitle").until(() -> app.describe().contains("Profile"), 10000).tap("seeAll");
        app.until(() -> app.current instanceof com.pelrorel.social_core_lib.activities.GiftsGiveActivity, 10000).tap("buyMore");
        app.until(() -> app.current instanceof com.pelrorel.social_core_lib.activities.GiftsMainActivity, 10000).settle(2000);
        // The points screen must show the stored 30.
        app.until(() -> "30".equals(String.valueOf(app.<TextView>view("numPoints").getText())), 5000);
        // Opening the points screen charges nothing.
        assertEquals(30L, ((Number) app.server.get("users", u[0]).get("credit")).longValue());
    }

    /** The remote-flags session (once per process) made anew, as in a new process, so it reads this app's flavor and flags. */
    private static void newLorrinoSession() throws ReflectiveOperationException {
        // For the three class names split from one string, the static field named instance is
        // cleared by reflection.
        for (String c : "com.pelrorel.social_core_lib.utils.LorrinoAnalytics com.lorrino.provider.Lorrino com.lorrino.model.DataStorage".split(" ")) {
            java.lang.reflect.Field f = Class.forName(c).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Test
    public void aGiftPackageTappedIsLeftUnpaidAndAddsNoPoints() throws Exception {
        // The shop's menu entry exists outside WHIPLR, while the remote flag allows gift packages.
        app.server.put("appModel", StandInServer.m("id", "appId", "value", "GUYZ"));
        // The app model id stored under appId and this remote flag are both in place before the
        // session is renewed below.
        app.server.put("lorrinoFlags", m("id", "Allow gifts packages", "value", true));
        String me = pair("c28u")[0];
        app.server.get("users", me).put("credit", 30);
        // Cleared after the flags are stored and before the app starts; the finally clears them
        // again for later tests in this process.
        newLorrinoSession();
        try {
            assertEquals(View.VISIBLE, app.startSignedIn().view("gifts_menu").getVisibility());
            app.tap("menuClickWrap").tap("gifts_menu");
            ListView packages = app.until(() -> app.describe().contains("GiftShopFragment") && app.<ListView>view("contentLview").getChildCount() > 0, 10000).view("contentLview");
            // The first row is the 100-point package.
            assertNotNull(app.findText(packages.getChildAt(0), "100")); // the points package, by its points
            app.tap(packages.getChildAt(0));
            // The purchase ends in the general network error text, read through the app's
            // translations.
            app.until(() -> shows(AppUtils.translate(app.current, "general_net_err")), 10000);
            // The points line still reads 30 followed by the translated suffix, and the server
            // credit is unchanged.
            app.until(() -> ("30 " + AppUtils.translate(app.current, "points_left1")).equals(String.valueOf(app.<TextView>view("pointsLeft").getText())), 5000);
            assertEquals(30L, ((Number) app.server.get("users", me).get("credit")).longValue());
        } finally {
            newLorrinoSession();
        }
    }

    /** alice, holding the given points, opens the sparks panel on bob's profile and leaves its first-time hint; returns the sparks. */
    private ViewGroup openSparks(String[] u, int credit) {
        app.server.get("users", u[0]).put("credit", credit);
        send(u[1], u[0], "hi");
        openBoard();
        // bob's chat is found by his stored username, since callers pass only ids.
        openChatWith(String.valueOf(app.server.get("users", u[1]).get("username"))).tap("chatHeaderTitle")
                .until(() -> app.describe().contains("Profile"), 10000).tap("whipButton");
        app.until(() -> app.<ViewGroup>view("sparksContainer").getChildCount() > 0, 10000);
        assertTrue(shows("Tap a spark to send it, Club members send more"));
        // The proceed button clears the first-time hint, and the settle lets it go before the
        // container is returned.
        return app.tap("proceed").settle(1000).view("sparksContainer");
    }

    @Test
    public void sendASparkFromTheProfile() {
        String[] u = pair("c25");
        // With 5 points, the first spark is stored as type 1 from alice to bob.
        app.tap(openSparks(u, 5).getChildAt(0));
        app.until(() -> app.server.all("giftsSent").stream().anyMatch(g -> u[0].equals(g.get("from")) && u[1].equals(g.get("to"))
                && ((Number) g.get("type")).intValue() == 1), 10000);
    }

    @Test
    public void aSparkWithNoPointsLeftIsNotSent() {
        String[] u = pair("c25n");
        // With 0 points, the hard limit screen shows and nothing reaches giftsSent.
        app.tap(openSparks(u, 0).getChildAt(0)).until(() -> app.describe().contains("HardLimitFragment"), 5000).settle(1000);
        assertTrue(app.server.all("giftsSent").isEmpty());
    }

    /** A picture uploaded into a chat by its sender, as the sender's client does; returns the file id. */
    private String upload(String from, String chat) {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        // The user field is a JSON object holding the id, and mediaType "0" goes as text; the
        // reply's value id names the stored file.
        Map<String, Object> r = (Map<String, Object>) app.server.call("UPLOAD", m("user", "{\"id\":\"" + from + "\"}", "myfile", png.toByteArray(), "chatid", chat, "mediaType", "0"));
        return String.valueOf(((Map<String, Object>) r.get("value")).get("id"));
    }

    @Test
    public void chatGalleryListsTheChatsPicturesAndDeletesTheChosenOne() {
        String[] u = pair("c22");
        // bob's message creates the chat and yields its id for the uploads.
        String chat = send(u[1], u[0], "look");
        String keep = upload(u[1], chat), gone = upload(u[1], chat);
        // The chat gallery opens from the photo manager's add-photo choices (moments, then add).
        app.startSignedIn().tap("momentsButton").until(() -> app.describe().contains("MomentsFragment"), 10000).settle(2000).tap("create_button");
        // The first cell of the photos grid opens the add-photo choices; the one tagged
        // take_from_custom_gallery opens the chat gallery.
        app.until(() -> app.describe().contains("MomentsPhotosFragment"), 5000).settle(1500);
        app.tap(app.<android.widget.GridView>view("momentsGridView").getChildAt(0));
        app.tap(app.root().findViewWithTag("take_from_custom_gallery"));
        app.until(() -> app.current instanceof com.pelrorel.social_core_lib.activities.WhiplrGalleryActivity, 5000);
        android.widget.GridView grid = app.until(() -> app.<android.widget.GridView>view("galleryGridview").getCount() == 2, 10000).view("galleryGridview");
        // Cells are tapped only once both are laid out with click listeners, that is, once the
        // adapter has bound them.
        app.until(() -> grid.getChildCount() == 2 && grid.getChildAt(0).hasOnClickListeners() && grid.getChildAt(1).hasOnClickListeners(), 10000);
        // The test expects the second cell to hold the later upload, the one kept in gone.
        app.tap(grid.getChildAt(1));
        // Deleting removes that file from the server while keep stays, and the grid drops to one
        // cell.
        app.tap("delete").until(() -> app.server.get("files", gone) == null, 10000);
        assertNotNull(app.server.get("files", keep));
        app.until(() -> grid.getCount() == 1, 5000);
    }

    @Test
    public void aGiftCostingMoreThanThePointsIsNotSent() {
        gifts();
        String[] u = pair("c26n");
        app.server.get("users", u[0]).put("credit", 50);
        send(u[1], u[0], "hi");
        openBoard();
        openChatWith("bobc26n").tap("chatHeaderTitle").until(() -> app.describe().contains("Profile"), 10000).tap("seeAll");
        app.until(() -> app.current instanceof com.pelrorel.social_core_lib.activities.GiftsGiveActivity && shows("90 "), 10000);
        // The 90-point gift costs more than alice's 50 points.
        tapRow("contentContainer", "90 ").until(() -> app.current instanceof com.pelrorel.social_core_lib.activities.GiftsCarouselActivity, 10000);
        app.settle(1000).tap("sendGift").settle(2000);
        // Two seconds after the tap, the credit is still 50 and the carousel is still open.
        assertEquals(50L, ((Number) app.server.get("users", u[0]).get("credit")).longValue());
        assertTrue(app.current instanceof com.pelrorel.social_core_lib.activities.GiftsCarouselActivity);
    }

    @Test
    public void aFreeMemberCannotCreateAGroup() {
        String[] u = pair("c23f");
        // Status 0 here, instead of the 2 that pair sets.
        app.server.get("users", u[0]).put("dekadomStatus", 0);
        send(u[1], u[0], "hi");
        // The create button then opens no group creation screen.
        openBoard().tap("groupChatCreate").settle(1000);
        assertFalse(app.describe().contains("CreateGroupFragment"));
    }
}
