package com.pelrorel.social_core_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrorel.social_core_lib.entities.StatusFlagsItem;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** Jobs 36-42: events, activities and public groups. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class GroupsEventsJobsTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stopServer() {
        GlobalData.getGlobal().setBusy(false); // as onSaveInstanceState does when the app goes away
        app.server.stop();
    }

    private Map<String, Object> event(String text, long fromNowMs) {
        long now = System.currentTimeMillis();
        return app.server.put("events", StandInServer.m("text", text, "status", 1, "type", 4, "city", "Lyon", "country", "France",
                "startDate", date(now + fromNowMs), "endDate", date(now + fromNowMs + 86400000L)));
    }

    private static String date(long t) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(t));
    }

    /** Waits for the screen of this fragment to open and slide in, as a user waits before tapping on it. */
    private AppDriver at(String fragment) {
        return app.until(() -> app.describe().contains(fragment), 8000).settle(800);
    }

    /** Opens My activities from the side menu (its entry shows outside WHIPLR). */
    private void openMyActivities() {
        app.startSignedIn().tap("menuClickWrap").tap("activities_menu");
        at("MyActivitiesFragment");
    }

    private Map<String, Object> activity(String owner, String text) {
        long now = System.currentTimeMillis();
        Map<String, Object> r = (Map<String, Object>) app.server.call("ACTIVITYCREATE", StandInServer.m("userId", owner, "catid", 1, "subcatid", 101,
                "type", 1, "text", text, "startdate", date(now + 3600000L), "enddate", date(now + 7200000L)));
        return (Map<String, Object>) r.get("value");
    }

    /** Taps the option of an action sheet that shows the translated key. */
    private void pick(String key) {
        String label = AppUtils.translate(app.current, key);
        // The sheet takes a tap once it has slid up (ActionSheet ignores a dismiss before), then slides away.
        app.until(() -> app.findText(app.root(), label) != null, 5000).settle(700);
        app.tapText(label).until(() -> app.findText(app.root(), label) == null, 5000);
    }

    /** The shown row of the list that holds this text (the driver's tapText does not look into a list's rows). */
    private View row(String listId, String text) {
        app.until(() -> find(app.view(listId), text) != null, 15000);
        return find(app.view(listId), text);
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) return v instanceof ListView ? ((android.view.ViewGroup) v).getChildAt(i) : f;
            }
        return null;
    }

    @Test
    public void myActivitiesListsCreatedAcceptsAJoinRequestAndDeletesOne() {
        String other = app.member("oth40@x.org", "pw123456", "olly");
        String me = app.member("ac40@x.org", "pw123456", "ava");
        Map<String, Object> a = activity(me, "Morning tennis");
        ((List<Object>) a.get("members")).add(other); // olly asked to join
        app.server.put("appModel", StandInServer.m("id", "appId", "value", "GUYZ"));
        openMyActivities();
        View r = row("myActivities_icreated_listView", "Morning tennis");
        assertTrue(find(r, "Tennis") != null && find(r, "Sports") != null); // its subsection and section, as LANG names them
        assertTrue(find(r, "1 " + AppUtils.translate(app.current, "requested4").toUpperCase()).isShown());
        app.tapText("Morning tennis");
        pick("manage_requests");
        View request = row("membersJoinedLview", "olly");
        app.tapText("olly").until(() -> request.findViewById(AppDriver.id("acceptButton")).isShown(), 5000); // the row opens on its actions
        app.tap(request.findViewById(AppDriver.id("acceptButton")));
        app.until(() -> ((List<?>) a.get("acceptedmembers")).contains(other), 8000).back();
        app.until(() -> app.root().findViewWithTag("showMembersJoinedTag") == null, 5000);
        app.tapText("Morning tennis");
        pick("delete6");
        app.tap("info_overlay_second_button");
        app.until(() -> Boolean.TRUE.equals(a.get("deleted")), 10000);
    }

    @Test
    public void aGroupMadeFromAnActivitysMembersCoversThePageBehind() {
        String o1 = app.member("o40a@x.org", "pw123456", "olly"), o2 = app.member("o40b@x.org", "pw123456", "otto");
        String me = app.member("ac40b@x.org", "pw123456", "ava");
        Map<String, Object> a = activity(me, "Doubles");
        a.put("type", 2); // a group activity, two members accepted
        for (String o : new String[] {o1, o2}) { ((List<Object>) a.get("members")).add(o); ((List<Object>) a.get("acceptedmembers")).add(o); }
        app.server.put("appModel", StandInServer.m("id", "appId", "value", "GUYZ"));
        openMyActivities();
        app.tapText("Doubles");
        pick("manage_requests");
        app.until(() -> app.view("createGroupButton").isShown(), 5000).tap("createGroupButton");
        at("CreateGroupFragment");
        View screen = app.view("groupName");
        while (((View) screen.getParent()).getId() != AppDriver.id("my_activities_root")) screen = (View) screen.getParent();
        assertEquals(((View) screen.getParent()).getHeight(), screen.getHeight()); // the members list behind stays hidden
    }

    /** Opens an activity from the activities tab of the home screen (the footer's Activities entry, outside WHIPLR). */
    private void browseTo(String row) {
        app.startSignedIn().tap("activitiesButton").tapText("Sports (1)").tapText("Tennis (1)").tapText(row);
        app.until(() -> app.describe().contains("ActivityDetailsFragment"), 8000);
    }

    /** From My activities: create, the Sports section, then its Tennis subsection (the row shows how many I have). */
    private void chooseSubsection(String sportsRow, String tennisRow) {
        openMyActivities();
        app.tap("create_activity");
        at("AddActivityFragment");
        app.tapText(sportsRow).tapText(tennisRow);
    }

    @Test
    public void browseACategoryOpenAnActivityAndJoin() {
        app.server.put("appModel", StandInServer.m("id", "appId", "value", "GUYZ"));
        String owner = app.member("own38@x.org", "pw123456", "otto");
        Map<String, Object> a = activity(owner, "Doubles at noon");
        activity(app.member("oth38@x.org", "pw123456", "olaf"), "Singles at dawn");
        String me = app.member("ac38@x.org", "pw123456", "abe");
        app.startSignedIn().tap("activitiesButton").tapText("Sports (2)").tapText("Tennis (2)").tapText("otto: Doubles at noon");
        at("ActivityDetailsFragment").tap("same_wrapper");
        // The header Back of the users with the same activity closes that page, once, back to the details over the list.
        at("SameActivityUsersFragment").tap("backClickWrap").until(() -> !app.describe().contains("SameActivityUsersFragment"), 8000);
        assertTrue(app.describe().contains("ActivityDetailsFragment") && app.findText(app.view("activitieSectionMainScreen"), "Tennis (2)") != null);
        // A profile that came without a joined-activities flag: the join starts the count, and the flags I had stay.
        GlobalData.getGlobal().getMySelf().getStatusFlags().getFlags().remove("activities_joined");
        app.tap("join_details");
        app.until(() -> ((List<?>) a.get("members")).contains(me), 8000);
        app.until(() -> flags().containsKey("activities_joined"), 8000);
        assertEquals(1, flags().get("activities_joined").getCounter());
        assertTrue(flags().containsKey("editProfile"));
    }

    private static Map<String, StatusFlagsItem> flags() {
        return GlobalData.getGlobal().getMySelf().getStatusFlags().getFlags();
    }

    @Test
    public void createAnActivityThroughTheScreensAndShareIt() {
        app.server.put("appModel", StandInServer.m("id", "appId", "value", "GUYZ"));
        String me = app.member("ac39@x.org", "pw123456", "cleo");
        chooseSubsection("Sports", "Tennis");
        at("NewActivityFragment").type("freeText", "Friendly match");
        // The start, three days on, set in the Starts row's dialog and confirmed with its Ok.
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DAY_OF_MONTH, 3);
        app.tap("startDateWrapper");
        app.<android.widget.DatePicker>view("datePicker").updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        app.tap("button1");
        // A phone with a messaging app that takes shared text; the third share toggle sends the new activity there.
        android.content.pm.ResolveInfo messenger = new android.content.pm.ResolveInfo();
        messenger.activityInfo = new android.content.pm.ActivityInfo();
        messenger.activityInfo.packageName = "com.whatsapp";
        messenger.activityInfo.name = "com.whatsapp.ContactPicker";
        messenger.nonLocalizedLabel = "Messenger";
        org.robolectric.Shadows.shadowOf(app.current.getPackageManager()).addResolveInfoForIntent(
                new android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain"), messenger);
        app.tap("share_3").tap("addActivityDone");
        app.until(() -> app.server.all("activities").stream().anyMatch(x -> "Friendly match".equals(x.get("text"))), 8000);
        Map<String, Object> made = app.server.all("activities").stream().filter(x -> "Friendly match".equals(x.get("text"))).findFirst().get();
        assertEquals(me, made.get("ownerid"));
        assertEquals(101L, ((Number) made.get("subcatid")).longValue());
        assertEquals(1L, ((Number) made.get("catid")).longValue());
        assertEquals(day.get(java.util.Calendar.DAY_OF_YEAR), AppUtils.parseCalendar((String) made.get("startdate")).get(java.util.Calendar.DAY_OF_YEAR));
        // The form closes once its confirmation has shown, back on the subsections; back twice leaves the categories.
        app.until(() -> app.view("activitiesSubSectionsListview").isShown(), 10000);
        // Then the share sheet offers the messaging app the activity's share link.
        app.until(() -> app.started.stream().anyMatch(i -> android.content.Intent.ACTION_CHOOSER.equals(i.getAction())
                && String.valueOf(((android.content.Intent) i.getParcelableExtra(android.content.Intent.EXTRA_INTENT)).getStringExtra(android.content.Intent.EXTRA_TEXT))
                        .endsWith("/share/2/" + made.get("id"))), 10000).back().back();
        app.until(() -> !app.describe().contains("AddActivityFragment"), 8000);
        assertEquals(true, made.get("updateamigos"));
    }

    @Test
    public void editAnActivityFromMyActivities() {
        app.server.put("appModel", StandInServer.m("id", "appId", "value", "GUYZ"));
        String me = app.member("ac39e@x.org", "pw123456", "cora");
        Map<String, Object> a = activity(me, "Friendly match");
        openMyActivities();
        app.tapText("Friendly match");
        pick("edit3");
        at("NewActivityFragment").tap("updateFriendsSwitch").tap("addActivityDone");
        app.until(() -> Boolean.TRUE.equals(a.get("updateamigos")), 8000);
        assertEquals("Friendly match", a.get("text"));
    }

    // ---- rules and error paths of jobs 36-42

    @Test
    public void anActivityAlreadyAskedToJoinShowsPendingAndCannotBeJoinedAgain() {
        app.server.put("appModel", StandInServer.m("id", "appId", "value", "GUYZ"));
        String owner = app.member("own38b@x.org", "pw123456", "olly");
        Map<String, Object> a = activity(owner, "Evening run");
        String me = app.member("ac38b@x.org", "pw123456", "bea");
        ((List<Object>) a.get("members")).add(me);
        browseTo("olly: Evening run");
        TextView join = app.view("join_details");
        assertEquals(AppUtils.translate(app.current, "pending_short").toUpperCase(), String.valueOf(join.getText()));
        assertTrue(!join.isEnabled() && !join.hasOnClickListeners());
    }

    @Test
    public void backFromAnOwnNameFormAnotherSubsectionOpensItsOwnForm() {
        app.server.put("appModel", StandInServer.m("id", "appId", "value", "GUYZ"));
        app.server.put("appModel", StandInServer.m("id", "activitySections", "value", StandInServer.l(
                StandInServer.m("catid", 1, "title", "Sports", "subsections", StandInServer.l(StandInServer.m("catid", 101, "title", "Tennis"))),
                StandInServer.m("catid", 2, "title", "Arts", "subsections", StandInServer.l(StandInServer.m("catid", 202, "title", "Other art", "enabled", true))))));
        app.member("ac39d@x.org", "pw123456", "fern");
        chooseSubsection("Arts", "activity_202"); // LANG names no subsection of this section
        at("NewActivityFragment").tap("backClickWrap").settle(800).tap("backClickWrap").tapText("Sports").tapText("Tennis");
        at("NewActivityFragment");
        assertEquals("Tennis", String.valueOf(((TextView) app.view("activityName")).getText()));
    }

    @Test
    public void atTheActiveActivitiesLimitNoNewActivityCanBeStarted() {
        app.server.put("appModel", StandInServer.m("id", "appId", "value", "GUYZ"));
        String me = app.member("ac39b@x.org", "pw123456", "dora");
        for (int i = 0; i < 3; i++) activity(me, "Match " + i); // maxActiveActivities in the stand-in model
        chooseSubsection("Sports (3)", "Tennis (3)");
        String limit = AppUtils.translate(app.current, "max_activities_reached").replace("<$number$>", "3");
        app.until(() -> app.findText(app.root(), limit) != null, 5000);
        assertTrue(!app.describe().contains("NewActivityFragment"));
        assertEquals(3, app.server.all("activities").size());
    }

    @Test
    public void aRecurringActivityNeedsAnEndDateBeforeItCanBeSaved() {
        app.server.put("appModel", StandInServer.m("id", "appId", "value", "GUYZ"));
        app.member("ac39c@x.org", "pw123456", "erin");
        chooseSubsection("Sports", "Tennis");
        at("NewActivityFragment");
        assertTrue(((View) app.view("addActivityDone")).isEnabled());
        app.tap("recurringSwitch");
        assertTrue(!((View) app.view("addActivityDone")).isEnabled());
        TextView err = app.view("EndDateValueErr");
        assertTrue(err.isShown());
        assertEquals(AppUtils.translate(app.current, "act_req_end_date"), String.valueOf(err.getText()));
        // With an end date it can be saved, but not once its only day is taken off.
        app.tap("EndDateWrapper").tap("button1");
        assertTrue(((View) app.view("addActivityDone")).isEnabled());
        app.tap(app.view("daysContainer").findViewWithTag("selected"));
        assertTrue(!((View) app.view("addActivityDone")).isEnabled());
        assertTrue(app.view("recurringErrTextView").isShown());
    }

    @Test
    public void aPublicGroupNeedsADescriptionAndACategoryBeforeNext() {
        String me = app.member("pg42b@x.org", "pw123456", "pete");
        app.server.get("users", me).put("dekadomStatus", 3);
        app.startSignedIn().tap("pGroupsButton").tap("createGroupButton");
        at("CreatePublicGroupFragment2");
        app.type("groupName", "Rope club");
        assertTrue(!((View) app.view("headerNext")).isEnabled());
        // The field taken keeps its place under its label, above the description.
        int[] name = new int[2], about = new int[2];
        app.view("groupNameWrap").getLocationInWindow(name);
        app.view("groupDescriptionWrap").getLocationInWindow(about);
        assertTrue(name[1] < about[1]);
        app.type("groupDescription", "All about rope");
        assertTrue(!((View) app.view("headerNext")).isEnabled());
        app.tap("categoriesWrap");
        at("PublicGroupCategoriesFragment").tapText(AppUtils.translate(app.current, "pub_group_1")).tap("headerDone");
        app.until(() -> ((View) app.view("headerNext")).isEnabled(), 5000);
    }

    @Test
    public void aFreeMemberIsOfferedTheUpgradeInsteadOfCreatingAGroup() {
        app.member("pg42c@x.org", "pw123456", "fay");
        app.startSignedIn().tap("pGroupsButton").tap("createGroupButton");
        app.until(() -> app.describe().contains("HardLimitFragment"), 8000);
        assertTrue(!app.describe().contains("CreatePublicGroupFragment2"));
    }

    @Test
    public void eventsListShowsUpcomingEventsAndJoins() {
        Map<String, Object> e = event("Jazz night", 86400000L);
        String me = app.member("ev36@x.org", "pw123456", "eva");
        app.startSignedIn().tap("eventsButton");
        app.tap(row("eventsLview", "Jazz night").findViewById(AppDriver.id("join"))).settle(1500);
        assertTrue(((List<?>) app.server.get("users", me).get("offlineEvents")).contains(e.get("id")));
    }

    @Test
    public void eventDetailsAttendLeaveAndJoinTheEventChat() {
        String host = app.member("host37@x.org", "pw123456", "hank");
        Map<String, Object> chat = (Map<String, Object>) ((Map<String, Object>) app.server.call("CREATEPUBLICGROUP",
                StandInServer.m("userId", host, "name", "Gala chat", "categories", java.util.Arrays.asList(1)))).get("value");
        Map<String, Object> e = event("Summer gala", 86400000L);
        e.put("chatId", chat.get("id"));
        String me = app.member("ev37@x.org", "pw123456", "eve");
        app.startSignedIn().tap("eventsButton");
        app.tapText("Summer gala");
        app.until(() -> app.describe().contains("EventDetailsFragment"), 8000).tap("attend");
        List<?> mine = (List<?>) app.server.get("users", me).get("offlineEvents");
        app.until(() -> mine.contains(e.get("id")), 8000).tap("attend");
        app.until(() -> !mine.contains(e.get("id")), 8000).tap("joinGroupChat");
        app.until(() -> ((List<?>) app.server.get("chats", (String) chat.get("id")).get("members")).contains(me) && app.describe().contains("ChatFragment"), 8000);
        // Its attendees page offers an upload to the event, in words.
        app.back().until(() -> !app.describe().contains("ChatFragment"), 8000).tap("membersJoinedWrapper");
        app.until(() -> app.describe().contains("SpecificUsersFragment"), 8000);
        assertEquals("Upload", String.valueOf(app.<TextView>view("attendingUpload").getText()));
        // Its row opens the event's details under it, and closes them again.
        app.tap("row1wrapper").settle(1500).tap("row1wrapper").settle(1500);
        assertFalse(app.view("expandableLayout").isShown());
    }

    private Map<String, Object> group(String owner, String name, int category) {
        return (Map<String, Object>) ((Map<String, Object>) app.server.call("CREATEPUBLICGROUP", StandInServer.m("userId", owner, "name", name,
                "description", name + " here", "tags", java.util.Arrays.asList("rope"), "categories", java.util.Arrays.asList(category)))).get("value");
    }

    @Test
    public void publicGroupsListDetailsJoinAndLeave() {
        String owner = app.member("own41@x.org", "pw123456", "olga");
        Map<String, Object> g = group(owner, "Knot lovers", 1);
        group(owner, "Boot camp", 2);
        String me = app.member("pg41@x.org", "pw123456", "pia");
        app.startSignedIn().tap("pGroupsButton").until(() -> app.findText(app.root(), "Knot lovers") != null, 10000);
        assertNull(app.findText(app.root(), "pub_group_1")); // its category reads as a word, not as the text's key
        // A search's results fill the place of the recommendations: the tabs take its width ("Groups" does not wrap) and
        // the rows of "boot" leave none of the recommendations under them.
        app.tap("search_icon").until(() -> app.findText(app.view("searchSgContainer"), "Knot lovers") != null, 8000);
        app.type("pg_searchEditText2", "qqq").submit("pg_searchEditText2").until(() -> app.view("emptyCase").isShown(), 8000);
        View box = app.view("searchSgContainer"), results = (View) app.view("allWrapper").getParent().getParent();
        assertEquals(box.getWidth(), results.getWidth());
        app.type("pg_searchEditText2", "").type("pg_searchEditText2", "boot").submit("pg_searchEditText2").until(() -> app.findText(results, "Boot camp") != null, 8000);
        assertNotNull(app.findText(results, "1 members")); // its count reads as members, not as the text's key
        assertEquals(box.getHeight(), results.getHeight());
        app.tap("pg_search2_back").until(() -> !app.describe().contains("GroupSearchTabsFragment"), 8000);
        app.tapText("Knot lovers");
        at("PublicGroupDetailsFragment");
        app.until(() -> "Knot lovers".equals(String.valueOf(((TextView) app.view("pgdName")).getText())), 8000).tap("pgdAction");
        List<?> members = (List<?>) app.server.get("chats", (String) g.get("id")).get("members");
        app.until(() -> members.contains(me) && app.describe().contains("ChatFragment"), 8000);
        app.until(() -> app.findText(app.view("chatListView"), "You joined the group") != null, 8000).back();
        // Back from the group's chat, the details offer to leave it.
        app.until(() -> app.view("pgdLeave").isShown(), 8000).tap("pgdLeave");
        app.until(() -> !members.contains(me) && !app.view("pgdLeave").isShown(), 8000);
        assertEquals(AppUtils.translate(app.current, "join").toUpperCase(), String.valueOf(((TextView) app.view("pgdAction")).getText()));
    }

    @Test
    public void withNoGroupToSuggestTheSearchOpensWithoutItsTrendingSection() {
        app.member("pg41n@x.org", "pw123456", "nell");
        app.startSignedIn().tap("pGroupsButton").tap("search_icon");
        app.until(() -> app.describe().contains("GroupRecommendationsFragment"), 8000).settle(1000);
        assertFalse(app.view("trendingHeader").isShown());
    }

    @Test
    public void aSectionsSeeAllPageSearchesTheGroups() {
        String owner = app.member("own41s@x.org", "pw123456", "olga");
        group(owner, "Knot lovers", 1);
        group(owner, "Boot camp", 2);
        app.member("pg41s@x.org", "pw123456", "sara");
        app.startSignedIn().tap("pGroupsButton").tapText("See all");
        app.until(() -> app.describe().matches(".*PublicGroupsFragment[,\\]].*"), 8000).settle(800).tap("search_icon").settle(800);
        app.tap("pg_searchEditText2").type("pg_searchEditText2", "boot").tap("search_icon2");
        app.until(() -> app.findText(app.view("searchSgContainer"), "Boot camp") != null, 8000);
    }

    @Test
    public void afterACategoryTileTheMyGroupsTileLeadsBack() {
        String owner = app.member("own41t@x.org", "pw123456", "olga");
        Map<String, Object> g = group(owner, "Knot lovers", 1);
        String me = app.member("pg41t@x.org", "pw123456", "tara");
        app.server.get("users", me).put("dekadomStatus", 3);
        // In a group, the page opens on My groups, its spinner gone once they show.
        app.server.call("JOINGROUP", StandInServer.m("userId", me, "chatId", g.get("id")));
        app.startSignedIn().tap("pGroupsButton").until(() -> app.findText(app.root(), "Knot lovers") != null, 10000);
        assertFalse(app.view("pg_main_progress").isShown());
        // The create form's category chooser, opened and left, leaves the page's tiles as they were.
        app.tap("createGroupButton").tap("categoriesWrap");
        at("PublicGroupCategoriesFragment").back().settle(500).back().until(() -> !app.describe().contains("CreatePublicGroupFragment2"), 8000).settle(500);
        View tiles = app.view("categories_recycler");
        app.tap(app.findText(tiles, AppUtils.translate(app.current, "pub_group_2"))).settle(1000);
        app.tap(app.findText(tiles, AppUtils.translate(app.current, "pub_group_999"))).settle(1000);
        assertEquals(AppUtils.translate(app.current, "pub_group_999"), String.valueOf(((TextView) app.view("chosen_categoryName")).getText()));
        assertNotNull(app.findText(tiles, AppUtils.translate(app.current, "pub_group_2"))); // the left tile is back in the row
    }

    @Test
    public void createPublicGroupWithCategory() {
        String me = app.member("pg42@x.org", "pw123456", "paul");
        app.server.get("users", me).put("dekadomStatus", 3);
        app.startSignedIn().tap("pGroupsButton").tap("createGroupButton");
        at("CreatePublicGroupFragment2");
        app.type("groupName", "Leather club");
        app.type("groupDescription", "All about leather");
        app.tap("categoriesWrap");
        at("PublicGroupCategoriesFragment").tapText(AppUtils.translate(app.current, "pub_group_1")).tap("headerDone").tap("headerNext");
        app.until(() -> app.describe().matches(".*CreatePublicGroupFragment[,\\]].*"), 8000).settle(800);
        // The invite step covers the form: the form's categories take no tap.
        assertThrows(AssertionError.class, () -> app.tap("categoriesWrap"));
        app.tap("headerCreate").tap("info_overlay_button"); // no one invited yet: create it anyway
        app.until(() -> app.server.all("chats").stream().anyMatch(c -> "Leather club".equals(c.get("name"))), 8000);
        Map<String, Object> made = app.server.all("chats").stream().filter(c -> "Leather club".equals(c.get("name"))).findFirst().orElse(null);
        assertEquals(me, made.get("ownerId"));
        assertEquals("All about leather", made.get("description"));
        assertEquals(1, ((List<?>) made.get("categories")).size());
        // Its confirmation taken, the form closes on the groups list, which shows the new group at once.
        app.until(() -> app.findText(app.root(), AppUtils.translate(app.current, "group_created_ok")) != null, 8000).settle(500).tap("info_overlay_button");
        app.until(() -> app.findText(app.view("pg_list"), "Leather club") != null, 8000);
    }

    /** A group made while the app runs reaches the groups list and its info, where its owner sees who asked to join and edits it. */
    @Test
    public void aGroupMadeWhileTheAppRunsShowsItsInfoAndItsOwnerEditsIt() {
        String asker = app.member("ask42@x.org", "pw123456", "abel");
        String me = app.member("pg42e@x.org", "pw123456", "edna");
        app.server.get("users", me).put("dekadomStatus", 3);
        app.startSignedIn();
        Map<String, Object> g = group(me, "Latex club", 1);
        ((List<Object>) app.server.get("chats", (String) g.get("chatId")).get("joinRequests")).add(asker);
        app.until(() -> GlobalData.getGlobal().getChatBoard().findItem((String) g.get("chatId")) != null, 8000);
        app.tap("pGroupsButton").tapText("Latex club"); // its owner goes to its chat
        at("ChatFragment").tap("chatHeaderTitle");
        at("GroupDetailsFragment").tap("requestToJoinWrapper"); // the owner sees who asked to join
        at("BlockedMembersFragment").until(() -> app.findText(app.view("membersListView"), "abel") != null, 8000);
        View page = app.view("membersListView");
        while (((View) page.getParent()).getId() != AppDriver.id("root_view")) page = (View) page.getParent();
        assertEquals(((View) page.getParent()).getHeight(), page.getHeight()); // group info behind stays hidden
        // The owner accepts abel (his join line is checked in the chat at the end).
        app.tapText("abel").tapText(AppUtils.translate(app.current, "accept"));
        app.until(() -> ((List<?>) app.server.get("chats", (String) g.get("chatId")).get("members")).contains(asker), 8000);
        app.back();
        app.until(() -> !app.describe().contains("BlockedMembersFragment"), 5000).settle(1000);
        // Then blocks him from his row: the blocked members' row shows at once.
        View row = app.findText(app.view("membersListView"), "abel");
        while (row.findViewById(AppDriver.id("block")) == null) row = (View) row.getParent();
        app.tap(row).tap(row.findViewById(AppDriver.id("block"))).tap("info_overlay_second_button");
        app.until(() -> app.view("blockedUsersWrapper").isShown(), 8000).tap("editPublicGroup");
        at("CreatePublicGroupFragment2").tap("tagsWrap");
        at("GroupTagsFragment").type("tagsEditText", "shiny").submit("tagsEditText").tap("headerDone").tap("headerNext");
        Map<String, Object> stored = app.server.get("chats", (String) g.get("chatId"));
        app.until(() -> ((List<?>) stored.get("tags")).contains("shiny"), 8000);
        assertEquals("Latex club", stored.get("name"));
        // Renamed in the edit, then Back to the chat: renamed once (UPDATEPUBLICGROUP and one CHANGE_GROUP_NAME line), with no
        // EDITGROUP after it (the stand-in fails one, which would show the error), and the chat's header shows the new name.
        app.server.put("failures", StandInServer.m("id", "/api/EDITGROUP"));
        app.until(() -> !app.describe().contains("CreatePublicGroupFragment2"), 8000).settle(800).tap("editPublicGroup");
        // The form's name field (the info under it has a field of the same id).
        at("CreatePublicGroupFragment2").tap("groupNameSelectedValue");
        app.type(app.view("groupNameWrap").findViewById(AppDriver.id("groupName")), "Rubber club").tap("headerNext");
        app.until(() -> "Rubber club".equals(stored.get("name")) && !app.describe().contains("CreatePublicGroupFragment2"), 8000).settle(800);
        app.back().until(() -> !app.describe().contains("GroupDetailsFragment"), 8000).settle(1000);
        assertTrue("an EDITGROUP was sent", !((com.pelrorel.social_core_lib.activities.BaseActivity) app.current).isAnyPopupShowing());
        app.until(() -> "Rubber club".contentEquals(app.<TextView>view("chatHeaderTitle").getText()), 5000);
        assertNotNull(app.findText(app.view("chatListView"), "You changed the group name to Rubber club"));
        Map<String, Object> chats = (Map<String, Object>) ((Map<String, Object>) app.server.call("DIFFCHATS", StandInServer.m("userId", me, "lastSeq", 0))).get("value");
        List<Map<String, Object>> lines = (List<Map<String, Object>>) ((Map<String, Object>) ((Map<String, Object>) chats.get("chats")).get(g.get("chatId"))).get("messages");
        assertEquals(1, lines.stream().filter(x -> ((Number) x.get("type")).intValue() == 108).count());
        assertEquals(1, lines.stream().filter(x -> ((Number) x.get("type")).intValue() == 103).count()); // abel's join, once
        // Opened again, the chat has abel's join lines: they name abel, not the owner who accepted him.
        app.back().until(() -> !app.describe().contains("ChatFragment"), 5000).tapText("Rubber club");
        at("ChatFragment").until(() -> app.findText(app.view("chatListView"), "abel joined the group") != null, 8000);
        assertNull(app.findText(app.view("chatListView"), "You joined the group"));
    }
}
