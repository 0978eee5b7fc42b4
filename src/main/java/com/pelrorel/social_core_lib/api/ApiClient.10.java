package com.pelrorel.social_core_lib.api;

import android.content.Context;
import android.util.Log;

import com.a.a.b.d_2;
import com.pelrorel.social_core_lib.chatutils.ChatBoard;
import com.pelrorel.social_core_lib.chatutils.PublicGroup;
import com.pelrorel.social_core_lib.chatutils.PublicGroupCategory;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.Competition;
import com.pelrorel.social_core_lib.entities.FileModel;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.enumerators.GeneralEnumerator;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.UrlUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient extends SocialApi {
    /**
     * Loads the user list for the current user and delivers it as WPRFetisher objects, keeping the
     * server's order.
     */
    public void loadUsers(Context context, final UsersCallback callback) {
        requestUsers(context, ConfigManager.getInstance().getConfig().getApiKey(), GlobalData.getGlobal().getMySelf().getUserId(), new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject resp) {
                try {
                    // When "isSuccess" is false, the server's rejection is reported with the same
                    // JSON_PARSE_ERROR code as a malformed body. Callers cannot tell the two cases
                    // apart by the code.
                    if (resp.getBoolean("isSuccess")) {
                        JSONArray users = resp.optJSONArray("value");
                        ArrayList<WPRFetisher> list = new ArrayList<>();
                        for (int i = 0; i < users.length(); i++) {
                            list.add(new WPRFetisher(users.getJSONObject(i)));
                        }
                        if (callback != null) {
                            callback.onResult(list);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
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
     * Loads the home screen's groups. Which callback method reports success depends on whether the
     * response carries "myGroupsPreview".
     */
    public void loadHomeGroups(Context context, final HomeGroupsCallback callback) {
        super.requestHomeGroups(context, ConfigManager.getInstance().getConfig().getApiKey(), GlobalData.getInstance().getMySelf().getUserId(), new SocialApi.JsonCallback() {
            @Override
            public void onJson(JSONObject resp) {
                try {
                    if (resp.getBoolean("isSuccess")) {
                        ArrayList<PublicGroupCategory> categoriesList = new ArrayList<>();
                        JSONObject resultObject = resp.getJSONObject("value");

                        // load categories first
                        JSONArray categories = resultObject.getJSONArray("categories");
                        for (int i = 0; i < categories.length(); i++) {
                            PublicGroupCategory category = new PublicGroupCategory(categories.getJSONObject(i));
                            categoriesList.add(category);
                            // The image path is built from the category type. For example, type 3
                            // gives "<PUBLICGROUPSIMAGES>/wall/cat_3.png", which is then prefixed
                            // with the media URL. The request runs once per category, in the order
                            // the categories arrive.
                            d_2.a().a(UrlUtils.prefixWithMediaUrl(ConfigManager.getInstance().getConfig().getUrl("PUBLICGROUPSIMAGES") + "/wall/cat_" + category.getCategoryType() + ".png"), (com.a.a.b.f.a_2) null);
                        }

                        // A null or absent "myGroupsPreview" selects the category-preview layout,
                        // which reports through onHomeGroupsLoaded. Any other value selects the
                        // my-groups layout, which reports through onComplete. Exactly one of the
                        // two success callbacks fires per response.
                        if (resultObject.isNull("myGroupsPreview")) {
                            ArrayList<PublicGroup> myPublicGroups = new ArrayList<>();
                            ArrayList<PublicGroup> byInvitationGroups = new ArrayList<>();
                            ArrayList<PublicGroup> newGroups = new ArrayList<>();
                            ArrayList<PublicGroup> mostPopularGroups = new ArrayList<>();
                            ArrayList<WPRFetisher> users = new ArrayList<>();

                            JSONObject categoryPreviewObject = resultObject.getJSONObject("categoryPreview");
                            PublicGroupCategory category = new PublicGroupCategory(categoryPreviewObject.getJSONObject("category"));
                            // The "companyGroups" key feeds the list delivered to callers as
                            // companyGroups, held here as myPublicGroups.
                            JSONArray publicGroups = categoryPreviewObject.getJSONArray("companyGroups");
                            for (int i = 0; i < publicGroups.length(); i++) {
                                PublicGroup group = new PublicGroup(publicGroups.getJSONObject(i));
                                // Each group is tagged with the list it came from, so a group
                                // stays tied to its section after the lists are handed on. Here
                                // the tag is PUBLIC_ONLY.
                                group.setListType(PublicGroup.ListType.PUBLIC_ONLY);
                                myPublicGroups.add(group);
                            }

                            JSONArray byInvitationGroupsArray = categoryPreviewObject.getJSONArray("byInvitationGroups");
                            for (int i = 0; i < byInvitationGroupsArray.length(); i++) {
                                PublicGroup group = new PublicGroup(byInvitationGroupsArray.getJSONObject(i));
                                // These groups are tagged BY_INVITATION_ONLY, so they keep their
                                // section even if mixed with other lists later.
                                group.setListType(PublicGroup.ListType.BY_INVITATION_ONLY);
                                byInvitationGroups.add(group);
                            }

                            JSONArray newGroupsArray = categoryPreviewObject.getJSONArray("newGroups");
                            for (int i = 0; i < newGroupsArray.length(); i++) {
                                PublicGroup group = new PublicGroup(newGroupsArray.getJSONObject(i));
                                // These groups are tagged LATEST.
                                group.setListType(PublicGroup.ListType.LATEST);
                                newGroups.add(group);
                            }

                            JSONArray mostPopularGroupsArray = categoryPreviewObject.getJSONArray("mostPopularGroups");
                            for (int i = 0; i < mostPopularGroupsArray.length(); i++) {
                                PublicGroup group = new PublicGroup(mostPopularGroupsArray.getJSONObject(i));
                                // These groups are tagged MOST_POPULAR.
                                group.setListType(PublicGroup.ListType.MOST_POPULAR);
                                mostPopularGroups.add(group);
                            }

                            // Every array is read with getJSONArray, so a missing key throws. Any
                            // missing section makes the whole load report an error instead of
                            // delivering partial lists.
                            JSONArray usersArray = categoryPreviewObject.getJSONArray("users");
                            for (int i = 0; i < usersArray.length(); i++) {
                                WPRFetisher user = new WPRFetisher(usersArray.getJSONObject(i));
                                users.add(user);
                            }

                            callback.onHomeGroupsLoaded(categoriesList, category, myPublicGroups, byInvitationGroups, newGroups, mostPopularGroups, users);
                        } else {
                            ArrayList<PublicGroup> publicGroupsIManage = new ArrayList<>();
                            ArrayList<PublicGroup> publicGroupsImIn = new ArrayList<>();
                            ArrayList<WPRFetisher> users = new ArrayList<>();

                            // In this layout the groups are not tagged with a list type, unlike
                            // the category-preview branch.
                            JSONObject myGroupsPreviewObject = resultObject.getJSONObject("myGroupsPreview");
                            JSONArray manageArray = myGroupsPreviewObject.getJSONArray("groupsIManage");
                            for (int i = 0; i < manageArray.length(); i++) {
                                PublicGroup publicGroup = new PublicGroup(manageArray.getJSONObject(i));
                                publicGroupsIManage.add(publicGroup);
                            }

                            JSONArray inArray = myGroupsPreviewObject.getJSONArray("groupsImIn");
                            for (int i = 0; i < inArray.length(); i++) {
                                PublicGroup publicGroup = new PublicGroup(inArray.getJSONObject(i));
                                publicGroupsImIn.add(publicGroup);
                            }

                            JSONArray usersArray = myGroupsPreviewObject.getJSONArray("users");
                            for (int i = 0; i < usersArray.length(); i++) {
                                WPRFetisher user = new WPRFetisher(usersArray.getJSONObject(i));
                                users.add(user);
                            }
                            callback.onComplete(categoriesList, publicGroupsIManage, publicGroupsImIn, users);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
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
     * Loads the full group lists for one category type and delivers them all through a single
     * onCategoryGroupsLoaded call.
     */
    public void loadCategoryGroups(Context context, int categoryType, final CategoryGroupsCallback callback) {
        // requestCategoryGroups takes the user id before the API key, which is the reverse of the
        // other request calls in this class.
        super.requestCategoryGroups(context,
                GlobalData.getInstance().getMySelf().getUserId(),
                ConfigManager.getInstance().getConfig().getApiKey(),
                categoryType,
                new JsonCallback() {
                    @Override
                    public void onJson(JSONObject resp) {
                        try {
                            if (resp.getBoolean("isSuccess")) {
                                JSONObject categoryObject = resp.getJSONObject("value");

                                ArrayList<PublicGroup> allPublicGroups = new ArrayList<>();
                                ArrayList<PublicGroup> allByInvitationGroups = new ArrayList<>();
                                ArrayList<PublicGroup> allNewGroups = new ArrayList<>();
                                ArrayList<PublicGroup> allPopularGroups = new ArrayList<>();
                                ArrayList<WPRFetisher> usersList = new ArrayList<>();

                                PublicGroupCategory category = new PublicGroupCategory(categoryObject.getJSONObject("category"));

                                // Groups loaded for a single category are not tagged with a list
                                // type, unlike the home-preview lists.
                                JSONArray allPublicGroupsArray = categoryObject.getJSONArray("companyGroups");
                                for (int i = 0; i < allPublicGroupsArray.length(); i++) {
                                    PublicGroup group = new PublicGroup(allPublicGroupsArray.getJSONObject(i));
                                    allPublicGroups.add(group);
                                }
                                JSONArray allByInvitationGroupsArray = categoryObject.getJSONArray("byInvitationGroups");
                                for (int i = 0; i < allByInvitationGroupsArray.length(); i++) {
                                    PublicGroup group = new PublicGroup(allByInvitationGroupsArray.getJSONObject(i));
                                    allByInvitationGroups.add(group);
                                }
                                JSONArray allNewGroupsArray = categoryObject.getJSONArray("newGroups");
                                for (int i = 0; i < allNewGroupsArray.length(); i++) {
                                    PublicGroup group = new PublicGroup(allNewGroupsArray.getJSONObject(i));
                                    allNewGroups.add(group);
                                }
                                JSONArray allPopularGroupsArray = categoryObject.getJSONArray("mostPopularGroups");
                                for (int i = 0; i < allPopularGroupsArray.length(); i++) {
                                    PublicGroup group = new PublicGroup(allPopularGroupsArray.getJSONObject(i));
                                    allPopularGroups.add(group);
                                }
                                JSONArray usersArray = categoryObject.getJSONArray("users");
                                for (int i = 0; i < usersArray.length(); i++) {
                                    WPRFetisher user = new WPRFetisher(usersArray.getJSONObject(i));
                                    usersList.add(user);
                                }
                                callback.onCategoryGroupsLoaded(category, allPublicGroups, allByInvitationGroups, allNewGroups, allPopularGroups, usersList);
                            } else {
                                if (callback != null) {
                                    callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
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
     * Loads the groups the current user manages and the groups the user has joined, together with
     * the related users.
     */
    public void loadManagedGroups(Context context, final ManagedGroupsCallback callback) {
        super.requestManagedGroups(context,
                ConfigManager.getInstance().getConfig().getApiKey(),
                GlobalData.getInstance().getMySelf().getUserId(),
                new JsonCallback() {
                    @Override
                    public void onJson(JSONObject resp) {
                        try {
                            if (resp.getBoolean("isSuccess")) {
                                ArrayList<PublicGroup> allManageGroups = new ArrayList<>();
                                ArrayList<PublicGroup> allJoinedGroups = new ArrayList<>();
                                ArrayList<WPRFetisher> usersList = new ArrayList<>();

                                JSONObject valueObject = resp.getJSONObject("value");
                                JSONArray manageGroupJSONArray = valueObject.getJSONArray("groupsIManage");
                                for (int i = 0; i < manageGroupJSONArray.length(); i++) {
                                    PublicGroup group = new PublicGroup(manageGroupJSONArray.getJSONObject(i));
                                    allManageGroups.add(group);
                                }
                                JSONArray joinedGroupJSONArray = valueObject.getJSONArray("groupsImIn");
                                for (int i = 0; i < joinedGroupJSONArray.length(); i++) {
                                    PublicGroup group = new PublicGroup(joinedGroupJSONArray.getJSONObject(i));
                                    allJoinedGroups.add(group);
                                }
                                JSONArray usersArray = valueObject.getJSONArray("users");
                                for (int i = 0; i < usersArray.length(); i++) {
                                    WPRFetisher user = new WPRFetisher(usersArray.getJSONObject(i));
                                    usersList.add(user);
                                }
                                callback.onManagedGroupsLoaded(allManageGroups, allJoinedGroups, usersList);
                            } else {
                                if (callback != null) {
                                    callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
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
     * Loads every group category, keeping the server's order.
     */
    public void loadCategories(Context context, final CategoriesCallback2 callback) {
        super.requestCategories(context,
                ConfigManager.getInstance().getConfig().getApiKey(),
                GlobalData.getInstance().getMySelf().getUserId(),
                new JsonCallback() {
                    @Override
                    public void onJson(JSONObject resp) {
                        try {
                            if (resp.getBoolean("isSuccess")) {
                                ArrayList<PublicGroupCategory> categoriesList = new ArrayList<>();
                                JSONArray categoriesArray = resp.getJSONArray("value");
                                for (int i = 0; i < categoriesArray.length(); i++) {
                                    PublicGroupCategory category = new PublicGroupCategory(categoriesArray.getJSONObject(i));
                                    categoriesList.add(category);
                                }
                                callback.onCategoriesLoaded(categoriesList);
                            } else {
                                if (callback != null) {
                                    callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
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
     * Loads the members, invited users and removed users of one group. The lists are passed to the
     * callback in that order.
     */
    public void loadGroupMembers(Context context, String groupId, final MembersCallback callback) {
        requestGroupMembers(context, ConfigManager.getInstance().getConfig().getApiKey(), GlobalData.getGlobal().getMySelf().getUserId(), groupId, new JsonCallback() {
            @Override
            public void onJson(JSONObject resp) {
                try {
                    if (resp.getBoolean("isSuccess")) {
                        ArrayList<WPRFetisher> members = new ArrayList<>();
                        ArrayList<WPRFetisher> invited = new ArrayList<>();
                        ArrayList<WPRFetisher> removed = new ArrayList<>();
                        JSONObject values = resp.getJSONObject("value");
                        // optJSONArray yields null for a missing or non-array key. Each section is
                        // therefore optional, and an absent section arrives as an empty list
                        // rather than failing the load.
                        JSONArray membersArray = values.optJSONArray("members");
                        if (membersArray != null) {
                            for (int i = 0; i < membersArray.length(); i++) {
                                members.add(new WPRFetisher(membersArray.getJSONObject(i)));
                            }
                        }
                        JSONArray invitedArray = values.optJSONArray("invited");
                        if (invitedArray != null) {
                            for (int i = 0; i < invitedArray.length(); i++) {
                                invited.add(new WPRFetisher(invitedArray.getJSONObject(i)));
                            }
                        }
                        JSONArray removedArray = values.optJSONArray("removed");
                        if (removedArray != null) {
                            for (int i = 0; i < removedArray.length(); i++) {
                                removed.add(new WPRFetisher(removedArray.getJSONObject(i)));
                            }
                        }
                        if (callback != null) {
                            callback.onMembersLoaded(members, invited, removed);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(AppTypes.ServiceError.JSON_PARSE_ERROR.getCode());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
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
     * Passes the object on to the config parser.
     */
    private void applyAdditionalData(JSONObject object3, Context context) {
        ConfigManager.getInstance().parseConfig(object3, context);
    }

    public interface ResultListener {
        public void onSuccess();

        public void onError(int code);
    }

    public interface ErrorCodeListener {
        public void onError(int code);
    }

    public interface ErrorListener {
        public void onError(int code);
    }

    private void parseSearchResult(Context context, JSONObject object, boolean islist) throws JSONException {
        if (AppPreferences.getInstance().isDebug(context))
            Log.d(this.getClass().getName(), "Started parcing search result");
        // A null or absent "value" skips the parsing, including the closing debug log.
        if (!object.isNull("value")) {
            JSONObject object2 = object.getJSONObject("value");
            // "users" is read only when "total" is positive, so a response with a total of zero
            // needs no users array.
            if (object2.getInt("total") > 0) {
                JSONArray array = object2.getJSONArray("users");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject fetisherObject = array.getJSONObject(i);
                    String userId = fetisherObject.getString("id");
                    for (WPRFetisher fetisher : GlobalData.getGlobal().getFetisherList()) {
                        if (fetisher.getUserId().equals(userId)) {
                        }
                    }
                }
            }
            if (AppPreferences.getInstance().isDebug(context))
                Log.d(this.getClass().getName(), "Finished parcing search result");
        }
    }

    /**
     * Returns users in the server's order. A missing or non-array "value" throws to the caller.
     */
    private ArrayList<WPRFetisher> parseUsers(Context context, JSONObject object) throws JSONException {
        ArrayList<WPRFetisher> users = new ArrayList<>();
        JSONArray usersArray = object.getJSONArray("value");
        for (int i = 0; i < usersArray.length(); i++) {
            users.add(new WPRFetisher(usersArray.getJSONObject(i)));
        }
        return users;
    }

    /**
     * Sets the current user from the response's "value" object. A JSON error is logged and
     * otherwise ignored.
     */
    private void applyCurrentUser(JSONObject object) {
        try {
            JSONObject object2 = object.getJSONObject("value");
            // The current user is replaced before the token is read, so a JSON error while reading
            // the token still leaves the new user set.
            GlobalData.getInstance().setMySelf(new MySelf(object2));
            Log.i(getClass().getName(), GlobalData.getInstance().getMySelf().getUsername() + "");
            JSONObject additionalObject = object.optJSONObject("additionalData");
            // The token is replaced only when "additionalData" exists and its "token" is non-null.
            // Otherwise the previously stored token stays in place.
            if (additionalObject != null && !additionalObject.isNull("token")) {
                String token = additionalObject.getString("token");
                ConfigManager.getInstance().setToken(token);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills only the id and username of the given profile. If either key is missing, neither is
     * set, because the exception is thrown before the setters run.
     */
    private void fillSelfProfile(JSONObject object, MySelf profile) {
        try {
            JSONObject valueObj = object.getJSONObject("value");
            String id = valueObj.getString("id");
            String username = valueObj.getString("username");
            profile.setUserId(id);
            profile.setUsername(username);
            // The enumerators are always reset to an empty list, even when the profile already had
            // some.
            profile.setGeneralEnumerators(new ArrayList<GeneralEnumerator>());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the "link" string from "value", or null when either key is missing.
     */
    private String getLink(JSONObject object) {
        try {
            JSONObject valueObject = object.getJSONObject("value");
            String link = valueObject.getString("link");
            return link;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Applies an upload response either to the given file or, when the file is null, directly to
     * the current user's profile images. A JSON error leaves any fields set so far in place.
     */
    private void applyUploadedImage(JSONObject object, FileModel file) {
        try {
            JSONObject valueObject = object.getJSONObject("value");
            if (file != null) {
                // The FileModel is refreshed from the response before its fields are read, so the
                // profile picture gets the server's values.
                file.updateFromJson(valueObject);
                // the first image of the profile also becomes the profile picture
                if (file.getGroupCategory() == AppTypes.GroupCategory.NONE && file.getIndex() == 0) {
                    GlobalData.getInstance().getMySelf().setFullImage(file.getFullImage());
                    GlobalData.getInstance().getMySelf().setProfileImage(file.getProfileImage());
                    // The copy stored in photo slot 0 is updated field by field so that it matches
                    // the uploaded file. If that slot is empty, only the profile URLs change.
                    FileModel profileImage = GlobalData.getInstance().getMySelf().getPhoto(0);
                    if (profileImage != null) {
                        profileImage.setFileId(file.getFileId());
                        profileImage.setProfileImage(file.getProfileImage());
                        profileImage.setFullImage(file.getFullImage());
                        profileImage.setStatus(file.getStatus());
                        profileImage.setThumbnail(file.getThumbnail());
                        profileImage.setPrivate(file.isPrivate());
                    }
                }
            } else {
                // Without a FileModel, only the two profile image URLs are updated. Each URL is
                // prefixed with the media URL before it is stored.
                GlobalData.getInstance().getMySelf().setFullImage(UrlUtils.prefixWithMediaUrl(valueObject.getString("fullImage")));
                GlobalData.getInstance().getMySelf().setProfileImage(UrlUtils.prefixWithMediaUrl(valueObject.getString("profileImage")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the chat board from a response. A JSON error stops the work at the point of failure,
     * so the time difference may already be saved when the board is not.
     */
    private void applyChatBoard(Context context, JSONObject object) {
        try {
            JSONObject valueObject = object.getJSONObject("value");
            // The time difference is stored under the current user's id before the board is built,
            // which keeps the values of different accounts apart.
            AppPreferences.getInstance().saveDiffTime(context, valueObject.getString("diffTime"), GlobalData.getGlobal().getMySelf().getUserId());
            ChatBoard chatBoard = new ChatBoard(valueObject);
            // The first board received becomes the global board and is saved in full. Later boards
            // are merged into the existing board, not replacing it.
            if (GlobalData.getGlobal().getChatBoard() == null) {
                GlobalData.getGlobal().setChatBoard(chatBoard);
                chatBoard.saveAll(context);
            } else {
                GlobalData.getGlobal().getChatBoard().mergeBoard(context, chatBoard);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Two success shapes: onHomeGroupsLoaded for a category preview and onComplete for a preview
     * of the user's own groups. Only one of them is called per load.
     */
    public interface HomeGroupsCallback {
        public void onHomeGroupsLoaded(ArrayList<PublicGroupCategory> allCategories, PublicGroupCategory category,
                                       ArrayList<PublicGroup> companyGroups,
                                       ArrayList<PublicGroup> byInvitationGroups,
                                       ArrayList<PublicGroup> newGroups,
                                       ArrayList<PublicGroup> popularGroups, ArrayList<WPRFetisher> usersList);

        public void onComplete(ArrayList<PublicGroupCategory> categoriesList, ArrayList<PublicGroup> publicGroupsIManage, ArrayList<PublicGroup> publicGroupsImIn, ArrayList<WPRFetisher> users);
        public void onError(int code);
    }

    public interface CategoryGroupsCallback {
        public void onCategoryGroupsLoaded(PublicGroupCategory category,
                                           ArrayList<PublicGroup> companyGroups,
                                           ArrayList<PublicGroup> byInvitationGroups,
                                           ArrayList<PublicGroup> newGroups,
                                           ArrayList<PublicGroup> popularGroups, ArrayList<WPRFetisher> usersList);

        public void onError(int code);
    }

    public interface ManagedGroupsCallback {
        public void onManagedGroupsLoaded(ArrayList<PublicGroup> managedGroups, ArrayList<PublicGroup> joinedGroups,
                                          ArrayList<WPRFetisher> usersList);

        public void onError(int code);
    }

    public interface CategoriesCallback2 {
        public void onCategoriesLoaded(ArrayList<PublicGroupCategory> categoriesList);

        public void onError(int code);
    }

    /**
     * An absent section of the response is delivered as an empty list, never as null.
     */
    public interface MembersCallback {
        public void onMembersLoaded(ArrayList<WPRFetisher> members,
                                    ArrayList<WPRFetisher> invited,
                                    ArrayList<WPRFetisher> removed);

        public void onError(int code);
    }

    public interface ArrayCallback {
        public void onSuccess(JSONArray results);

        public void onError(int error);
    }

    public interface ConfigErrorCallback {
        public void onError(int errorCode);
    }

    /**
     * onResult receives the users in the order the server returned them.
     */
    public interface UsersCallback {
        void onResult(ArrayList<WPRFetisher> users);

        void onError(int errorCode);
    }

    public interface CompetitionListCallback {
        void onSuccess(ArrayList<Competition> competitions);

        void onError(int errorCode);
    }
}
