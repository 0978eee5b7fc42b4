package com.pelrorel.social_core_lib.api;

import android.content.Context;
import com.pelrorel.social_core_lib.database.AppDatabaseHelper;
import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.chatutils.PublicGroup;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.GroupSearchResult;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group operations built on SocialApi. Every request is signed with the configured API key and the
 * current user's id. Each method reports to its listener exactly once per response, either on
 * completion or with an error code. Any listener may be null, in which case the result is dropped.
 */
public class ApiClient extends SocialApi {

    public interface NotificationSettingListener {
        void onComplete();

        void onError(int code);
    }

    public interface GroupLeaveListener {
        void onComplete();

        void onError(int code);
    }

    public interface GroupTagsListener {
        void onResult(ArrayList<String> results);

        void onError(int code);
    }

    public interface GroupSearchResultsCallback {
        void onResult(ArrayList<GroupSearchResult> recent, ArrayList<GroupSearchResult> trending, ArrayList<GroupSearchResult> recommended);

        void onError(int code);
    }

    public interface GroupCreateListener {
        void onComplete();

        void onError(int code);
    }

    public interface GroupDetailsListener {
        void onGroupLoaded(final PublicGroup group, ArrayList<WPRFetisher> arrayList);

        void onError(int code);
    }

    public interface GroupDeleteListener {
        void onComplete();

        void onError(int code);
    }

    public interface GroupSearchResultsListener {
        void onResult(ArrayList<PublicGroup> groups, ArrayList<WPRFetisher> arrayList, ArrayList<String> tags);

        void onError(int code);
    }

    public interface GroupMembersListener {
        void onComplete();

        void onError(int code);
    }

    public interface ChatBoardUpdateListener {
        void onComplete();

        void onError(int code);
    }

    public interface FailureListener {
        void onError(int code);
    }

    public interface StatusListener {
        void onComplete();

        void onError(int code);
    }

    public interface RequestListener {
        void onComplete();

        void onError(int code);
    }

    public interface ErrorCodeListener {
        void onError(int code);
    }

    public interface JsonArrayListener {
        void onError(int code);

        void onResult(JSONArray array);
    }

    public interface JsonArrayCallback {
        void onError(int code);

        void onResult(JSONArray array);
    }

    /**
     * Completes only when the response has isSuccess true. Otherwise the server's own errorCode is
     * forwarded. If isSuccess or errorCode is missing or not parseable, JSON_PARSE_ERROR is
     * reported instead.
     */
    public void leaveGroup(final Context context, final String chatId, final ApiClient.GroupLeaveListener callback) {
        acceptRelation(context, ConfigManager.getInstance().getConfig().getApiKey(), GlobalData.getGlobal().getMySelf().getUserId(), chatId, new JsonCallback() {
            @Override
            public void onJson(JSONObject object) {
                try {
                    if (object.getBoolean("isSuccess")) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {

                        // Unlike most methods below, this branch forwards the server's errorCode
                        // rather than a fixed parse-error code.
                        if (callback != null) {
                            callback.onError(object.getInt("errorCode"));
                        }
                    }

                } catch (JSONException exc) {
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * Same response handling as leaveGroup: on failure the server's errorCode is forwarded to the
     * listener.
     */
    public void deleteGroup(final Context context, final String chatId, final ApiClient.GroupDeleteListener callback) {
        declineRelation(context, ConfigManager.getInstance().getConfig().getApiKey(), GlobalData.getGlobal().getMySelf().getUserId(), chatId, new JsonCallback() {
            @Override
            public void onJson(JSONObject object) {
                try {
                    if (object.getBoolean("isSuccess")) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {

                        if (callback != null) {
                            callback.onError(object.getInt("errorCode"));
                        }
                    }

                } catch (JSONException exc) {
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * Delivers the group together with its members, sorted by username. A missing "value", "group"
     * or "members" key throws, so it is reported as JSON_PARSE_ERROR rather than as an empty
     * group.
     */
    public void loadGroupDetails(final Context context, final String publicId, final ApiClient.GroupDetailsListener callback) {

        getPublicGroupDetails(context, ConfigManager.getInstance().getConfig().getApiKey(), GlobalData.getGlobal().getMySelf().getUserId(), publicId, new JsonCallback() {
            @Override
            public void onJson(JSONObject object) {
                try {
                    if (object.getBoolean("isSuccess")) {
                        JSONObject json = object.getJSONObject("value");
                        PublicGroup group = new PublicGroup(json.getJSONObject("group"));

                        JSONArray membersArray = json.getJSONArray("members");
                        ArrayList<WPRFetisher> usersList = new ArrayList<>();

                        // getJSONArray throws instead of returning null, so an absent "members"
                        // key is handled by the catch below, not by this check.
                        if (membersArray != null) {
                            for (int i = 0; i < membersArray.length(); i++) {
                                usersList.add(new WPRFetisher(membersArray.getJSONObject(i)));
                            }
                        }

                        // Sorting happens before delivery, so listeners always receive members in
                        // username order, not in server order.
                        Collections.sort(usersList, new WPRFetisher.UsernameComparator());

                        if (callback != null) {
                            callback.onGroupLoaded(group, usersList);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(object.getInt("errorCode"));
                        }
                    }

                } catch (JSONException exc) {
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * Sends the enabled flag for this chat only. Failures forward the server's errorCode, as in
     * leaveGroup.
     */
    public void setGroupNotifications(final Context context, final String chatId, final boolean enabled, final ApiClient.NotificationSettingListener callback) {

        setPushSettings(context, ConfigManager.getInstance().getConfig().getApiKey(), GlobalData.getGlobal().getMySelf().getUserId(), chatId, enabled, new JsonCallback() {
            @Override
            public void onJson(JSONObject object) {
                try {
                    if (object.getBoolean("isSuccess")) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {

                        if (callback != null) {
                            callback.onError(object.getInt("errorCode"));
                        }
                    }

                } catch (JSONException exc) {
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * Returns matching groups, users and the distinct tags across those groups. limit, query and
     * count are passed to the server unchanged. When isSuccess is false, JSON_PARSE_ERROR is
     * reported even though the response itself parsed.
     */
    public void searchGroupsAndUsers(final Context context, final int limit, final String query, final int count, final ApiClient.GroupSearchResultsListener callback) {

        super.fetchPublicGroupsAll(context, ConfigManager.getInstance().getConfig().getApiKey(), limit, query, count, GlobalData.getGlobal().getMySelf().getUserId(), new JsonCallback() {
            @Override
            public void onJson(JSONObject object) {
                try {
                    if (object.getBoolean("isSuccess")) {
                        ArrayList<PublicGroup> groups = new ArrayList<>();
                        ArrayList<WPRFetisher> users = new ArrayList<>();


                        JSONObject value = object.getJSONObject("value");
                        // Both keys are required. If either is absent, getJSONArray throws and the
                        // whole search fails with JSON_PARSE_ERROR.
                        JSONArray groupsArray = value.getJSONArray("groups");
                        JSONArray usersArray = value.getJSONArray("users");
                        ArrayList<String> tagsList = new ArrayList<>();

                        if (groupsArray != null) {
                            for (int i = 0; i < groupsArray.length(); i++) {
                                PublicGroup group = new PublicGroup(groupsArray.getJSONObject(i));
                                groups.add(group);

                                // collect each tag once across all groups
                                for (int j = 0; j < group.getTags().size(); j++) {
                                    // groups.get(i) is the group just added, because one group is
                                    // appended per iteration of i. The contains check makes the
                                    // loop quadratic in the number of tags but keeps first-seen
                                    // order. For example, groups tagged [a,b] and [b,c] yield
                                    // [a,b,c].
                                    if (!tagsList.contains(groups.get(i).getTags().get(j))) {
                                        tagsList.add(groups.get(i).getTags().get(j));
                                    }
                                }
                            }
                        }

                        if (usersArray != null) {

                            for (int i = 0; i < usersArray.length(); i++) {
                                users.add(new WPRFetisher(usersArray.getJSONObject(i)));
                            }
                        }

                        if (callback != null) {
                            callback.onResult(groups, users, tagsList);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                } catch (JSONException exc) {
                    exc.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * Autocompletes tags for the given prefix. A missing "value" gives an empty list, because
     * optJSONArray returns null. An element without "tagValue" fails the whole request.
     */
    public void loadGroupTags(final Context context, final String tag, final ApiClient.GroupTagsListener callback) {
        super.fetchTagsAutocomplete(context, ConfigManager.getInstance().getConfig().getApiKey(), tag, new JsonCallback() {
            @Override
            public void onJson(JSONObject object) {

                try {
                    if (object.getBoolean("isSuccess")) {
                        ArrayList<String> tags = new ArrayList<>();
                        JSONArray arr = object.optJSONArray("value");

                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {

                                tags.add(arr.getJSONObject(i).getString("tagValue"));
                            }
                        }

                        if (callback != null) {
                            callback.onResult(tags);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                } catch (JSONException exc) {
                    exc.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * Passes viewer and commenter id lists and numeric tag ids to the server as given. Any
     * unsuccessful response is reported as JSON_PARSE_ERROR, not as the server's code.
     */
    public void createGroup(final Context context, final String name, final String description, final ArrayList<String> viewers, final ArrayList<String> commenters, final ArrayList<Integer> tags, final ApiClient.GroupMembersListener callback) {

        super.addPublicGroup(context, ConfigManager.getInstance().getConfig().getApiKey(), GlobalData.getGlobal().getMySelf().getUserId(), name, description, viewers, commenters, tags, new JsonCallback() {
            @Override
            public void onJson(JSONObject object) {
                try {
                    if (object.getBoolean("isSuccess")) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                } catch (JSONException exc) {
                    exc.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * Blocks the user in the given chat on the server. The local copy is changed only after the
     * server confirms.
     */
    public void updateChatBoardName(final Context context, final String chatId, final String user, final ApiClient.ChatBoardUpdateListener callback) {

        super.blockPublicGroupUser(context, ConfigManager.getInstance().getConfig().getApiKey(), chatId, GlobalData.getGlobal().getMySelf().getUserId(), user, new JsonCallback() {
            @Override
            public void onJson(JSONObject object) {
                try {
                    if (object.getBoolean("isSuccess")) {
                        // The in-memory chat board item is changed and written to the database
                        // before the listener runs, so the listener sees the blocked user already
                        // persisted.
                        ChatBoardItem item = GlobalData.getGlobal().getChatBoard().getItem(chatId);
                        item.addBlockedUser(user);
                        item.save(AppDatabaseHelper.getInstance(context).getWritableDatabase());
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                } catch (JSONException exc) {
                    exc.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * Unblocks the user in the given chat. The local item is updated and saved after server
     * success and before the listener runs, mirroring the block path.
     */
    public void updateChatBoardDescription(final Context context, final String chatId, final String user, final ApiClient.ChatBoardUpdateListener callback) {

        super.unblockPublicGroupUser(context, ConfigManager.getInstance().getConfig().getApiKey(), chatId, GlobalData.getGlobal().getMySelf().getUserId(), user, new JsonCallback() {
            @Override
            public void onJson(JSONObject object) {
                try {
                    if (object.getBoolean("isSuccess")) {
                        ChatBoardItem item = GlobalData.getGlobal().getChatBoard().getItem(chatId);
                        item.removeBlockedUser(user);
                        item.save(AppDatabaseHelper.getInstance(context).getWritableDatabase());
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                } catch (JSONException exc) {
                    exc.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * Sends name, description, string tags and numeric sub-topic ids for an existing publicId.
     * Failure reports JSON_PARSE_ERROR regardless of the server's code.
     */
    public void createPublicGroup(final Context context, final String publicId, final String name, final String description, final ArrayList<String> tags, final ArrayList<Integer> subTopics, final ApiClient.GroupCreateListener callback) {

        super.updatePublicGroup(context, ConfigManager.getInstance().getConfig().getApiKey(), GlobalData.getGlobal().getMySelf().getUserId(), publicId, name, description, tags, subTopics, new JsonCallback() {
            @Override
            public void onJson(JSONObject object) {
                try {
                    if (object.getBoolean("isSuccess")) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                } catch (JSONException exc) {
                    exc.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * Each of the three lists is optional in the response. A missing key or a missing "value"
     * yields an empty list rather than an error, so listeners always get three non-null lists.
     */
    public void loadRecommendedGroups(final Context context, final GroupSearchResultsCallback callback) {
        super.fetchSuggestedPublicGroups(context, ConfigManager.getInstance().getConfig().getApiKey(), GlobalData.getGlobal().getMySelf().getUserId(), new JsonCallback() {
            @Override
            public void onJson(JSONObject object) {

                try {
                    if (object.getBoolean("isSuccess")) {
                        ArrayList<GroupSearchResult> recentList = new ArrayList<>();
                        ArrayList<GroupSearchResult> trendingList = new ArrayList<>();
                        ArrayList<GroupSearchResult> recommendedList = new ArrayList<>();

                        JSONObject json = object.optJSONObject("value");

                        if (json != null) {

                            if(json.has("recent")) {
                                JSONArray arr = json.getJSONArray("recent");
                                for (int i = 0; i < arr.length(); i++) {
                                    recentList.add(new GroupSearchResult(arr.getJSONObject(i)));
                                }
                            }

                            if(json.has("trending")) {
                                JSONArray arr = json.getJSONArray("trending");
                                for (int i = 0; i < arr.length(); i++) {
                                    trendingList.add(new GroupSearchResult(arr.getJSONObject(i)));
                                }
                            }

                            // The key is read exactly as spelled here. Changing the spelling makes
                            // the recommended list always come back empty.
                            if(json.has("recomended")) {
                                JSONArray arr = json.getJSONArray("recomended");
                                for (int i = 0; i < arr.length(); i++) {
                                    recommendedList.add(new GroupSearchResult(arr.getJSONObject(i)));
                                }
                            }
                        }

                        if (callback != null) {
                            callback.onResult(recentList, trendingList, recommendedList);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }

                } catch (JSONException exc) {
                    exc.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }

    public interface GroupSearchCallback {
        void onResult(ArrayList<GroupSearchResult> results);

        void onError(int code);
    }

    /**
     * Only the "terms" array is read. A missing "value" or "terms" returns an empty result instead
     * of an error.
     */
    public void searchGroupTerms(final Context context, final String query, final AppTypes.FilterType filterType, final ApiClient.GroupSearchCallback callback) {

        super.searchPublicGroups(context, ConfigManager.getInstance().getConfig().getApiKey(), GlobalData.getGlobal().getMySelf().getUserId(), query, filterType, new JsonCallback() {
            @Override
            public void onJson(JSONObject object) {

                try {
                    if (object.getBoolean("isSuccess")) {
                        ArrayList<GroupSearchResult> groupSearchResult = new ArrayList<>();

                        JSONObject json = object.optJSONObject("value");

                        if (json != null && json.has("terms")) {
                            JSONArray arr = json.getJSONArray("terms");

                            for (int i = 0; i < arr.length(); i++) {
                                groupSearchResult.add(new GroupSearchResult(arr.getJSONObject(i)));
                            }
                        }

                        if (callback != null) {
                            callback.onResult(groupSearchResult);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }

                } catch (JSONException exc) {
                    exc.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }

    public interface CompletionCallback {
        void onComplete();

        void onError(int code);
    }

    /**
     * Completes on isSuccess true. Any other outcome reports JSON_PARSE_ERROR, and the server's
     * errorCode is not forwarded.
     */
    public void joinGroup(final Context context, final String chatId, final ApiClient.CompletionCallback callback) {
        requestPrivatePic(context, ConfigManager.getInstance().getConfig().getApiKey(), GlobalData.getGlobal().getMySelf().getUserId(), chatId, new JsonCallback() {
            @Override
            public void onJson(JSONObject object) {
                try {
                    if (object.getBoolean("isSuccess")) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }

                } catch (JSONException exc) {
                    exc.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * Same contract as joinGroup: success completes, everything else is reported as
     * JSON_PARSE_ERROR or as the transport code.
     */
    public void exitGroup(final Context context, final String chatId, final ApiClient.CompletionCallback callback) {
        grantPrivatePic(context, ConfigManager.getInstance().getConfig().getApiKey(), GlobalData.getGlobal().getMySelf().getUserId(), chatId, new JsonCallback() {
            @Override
            public void onJson(JSONObject object) {
                try {
                    if (object.getBoolean("isSuccess")) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }

                } catch (JSONException exc) {
                    exc.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * Same contract as joinGroup. The chatId is sent with the current user's id, and no local
     * state is changed.
     */
    public void blockGroup(final Context context, final String chatId, final ApiClient.CompletionCallback callback) {
        revokePrivatePic(context, ConfigManager.getInstance().getConfig().getApiKey(), GlobalData.getGlobal().getMySelf().getUserId(), chatId, new JsonCallback() {
            @Override
            public void onJson(JSONObject object) {
                try {
                    if (object.getBoolean("isSuccess")) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }

                } catch (JSONException exc) {
                    exc.printStackTrace();
                    if (callback != null) {
                        callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                    }
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(int code) {
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }
}
