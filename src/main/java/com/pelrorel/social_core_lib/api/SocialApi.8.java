package com.pelrorel.social_core_lib.api;


import com.pelrorel.social_core_lib.chatutils.ChatBoardItem;
import com.pelrorel.social_core_lib.entities.ImageCropObject;
import com.pelrorel.social_core_lib.entities.ParamList;
import com.pelrorel.social_core_lib.entities.Survey;
import com.pelrorel.social_core_lib.products.Product;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.GPS;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Private helpers that build the JSON request bodies for the API calls, plus the callback interfaces they serve.
public abstract class SocialApi {

    final long timestamp;

    /**
     * Holds the same "userId" string as USERID. Either constant produces the same key.
     */
    private static final String USER_ID = "userId";
    private static final String APP_ID = "appId";

    /**
     * Lower-case "appid" key, unlike APP_ID's "appId". Each builder uses one or the other, so
     * swapping them changes the wire key the server reads.
     */
    private final static String APPID = "appid";
    private final static String ID = "id";
    private final static String DESCRIPTION = "description";
    private final static String NAME = "name";
    private final static String USERID = "userId";
    private final static String ACTIVITY_ID = "activityId";
    private final static String MESSAGE_ID = "messageId";
    private final static String MESSAGE = "message";
    private final static String CHAT_ID = "chatId";
    private final static String NOTIFICATION_ID = "notificationId";
    private final static String FILTERS = "filters";

    private final static String FUSER_ID = "fromUserId";
    private final static String TUSER_ID = "toUserId";
    private final static String RATING = "rating";
    private final static String TEXT = "text";
    private final static String PICTURE_ID = "pictureId";
    private final static String PAGE = "page";

    /**
     * Each callback interface hands back a single result type. Implementations choose which one
     * fits the request.
     */
    protected interface CodeCallback {
        void onIntResult(int code);
    }

    /**
     * Progress is reported between onStart and onFinish as an int. The shown code does not fix its
     * range.
     */
    protected interface ActionCallback {
        void onStart();

        void onProgress(int progress);

        void onFinish();
    }

    protected interface StringCallback {
        void onResult(String orderId);
    }

    protected interface ArrayCallback {
        void onArray(JSONArray ids);
    }

    protected interface JsonCallback {
        void onJson(JSONObject response);
    }

    protected interface ErrorCallback {
        void onError(int gift);
    }

    /**
     * Every builder in this class follows one rule: a JSONException is printed and swallowed, and
     * the body is returned anyway. Keys put before the failure are kept, and later keys are
     * missing, so callers never see an exception from here.
     */
    private JSONObject buildChatBody(String appId, String userId, String chatId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
            body.put(CHAT_ID, chatId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * category is a raw integer with no range check here.
     */
    private JSONObject buildCategoryBody(String userId, String appId, int category) {
        JSONObject body = new JSONObject();
        try {
            body.put(USER_ID, userId);
            body.put(APP_ID, appId);
            body.put("category", category);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildAppUserQueryBody(String appId, String userId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildCommentBody(String appId, String userId, String postId, String commentId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
            body.put("postId", postId);
            body.put("commentId", commentId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildTermSearchBody(String appId, String userId, String term, AppTypes.FilterType type) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
            body.put("term", term);
            // type must be non-null. Its code, not the enum name, is what goes on the wire.
            body.put("type", type.getCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildAppUserFetchBody(String appId, String userId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * Tags and categories are each sent as JSON arrays in list order.
     */
    private JSONObject buildUpdateEntityBody(String appId, String userId, String id, String name, String description, ArrayList<String> tags, ArrayList<Integer> categories) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
            body.put(ID, id);
            body.put(NAME, name);
            body.put(DESCRIPTION, description);
            body.put("tags", new JSONArray(tags));
            body.put("categories", new JSONArray(categories));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildAppUserLookupBody(String appId, String userId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * USERID carries the other user and "myUserId" the caller. Passing the arguments in the wrong
     * order silently swaps who acts on whom.
     */
    private JSONObject buildUserRelationBody(String appId, String myUserId, String userId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
            body.put("myUserId", myUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * Same keys as buildUserRelationBody, including the myUserId and USERID split. It uses the
     * camel-case APP_ID key.
     */
    private JSONObject buildUserPairRequestBody(String appId, String myUserId, String userId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
            body.put("myUserId", myUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * Identical to buildUserPairRequestBody except that the app id goes under lower-case "appid".
     * Keep this difference when merging the two.
     */
    private JSONObject buildUserPairBody(String appId, String myUserId, String userId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
            body.put("myUserId", myUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildChatOwnerBody(String appId, String chatId, String ownerId, String userId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
            body.put(CHAT_ID, chatId);
            body.put("ownerId", ownerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * The invitees, tags and categories are each sent as JSON arrays in list order.
     */
    private JSONObject buildCreateEntityBody(String appId, String userId, String name, String description, ArrayList<String> userIdsToInvite, ArrayList<String> tags, ArrayList<Integer> categories) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
            body.put(NAME, name);
            body.put(DESCRIPTION, description);
            body.put("userIdsToInvite", new JSONArray(userIdsToInvite));
            body.put("tags", new JSONArray(tags));
            body.put("categories", new JSONArray(categories));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildTagBody(String appId, String tag) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put("tag", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * isSend is sent as a JSON boolean next to the chat id.
     */
    private JSONObject buildChatSendBody(String appId, String userId, String chatId, boolean isSend) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
            body.put(CHAT_ID, chatId);
            body.put("isSend", isSend);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * filter and category are raw integers. term may be any string and is sent as given.
     */
    private JSONObject buildSearchBody(String appId, String userId, int filter, String term, int category) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
            body.put("filter", filter);
            body.put("term", term);
            body.put("category", category);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildNotificationActionBody(String appId, String userId, String notificationId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
            body.put(NOTIFICATION_ID, notificationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildNotificationRefBody(String appId, String userId, String notificationId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
            body.put(NOTIFICATION_ID, notificationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * relationType is sent as a raw integer, and withUserId names the other side of the relation.
     */
    private JSONObject buildRelationBody(String appId, String userId, int relationType, String withUserId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(USERID, userId);
            body.put("relationType", relationType);
            body.put("withUserId", withUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildMessageBody(String messageId, String appId, String userId) {
        JSONObject body = new JSONObject();
        try {
            body.put(MESSAGE_ID, messageId);
            body.put(USERID, userId);
            body.put(APP_ID, appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildLocationBody(String userId, String appId, GPS gps, String screen, AppTypes.Platform platform) {
        JSONObject body = new JSONObject();
        try {
            body.put(USER_ID, userId);
            body.put(APP_ID, appId);
            // gps must be non-null. The location is nested as its own JSON object rather than
            // flattened into the body.
            body.put("gps", gps.toJson());
            body.put("screen", screen);
            // The platform code is sent as a string under "deviceOs". buildDeviceReportBody sends
            // it as a number under "deviceOS", so the two keys differ in both case and type.
            body.put("deviceOs", String.valueOf(platform.getCode()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildObjectTypeBody(String userId, String appId, AppTypes.ActivityKind kind, String objectId) {
        JSONObject body = new JSONObject();
        try {
            body.put(USER_ID, userId);
            body.put(APP_ID, appId);
            // The activity kind is sent by code under "type", and the object id under "oid".
            body.put("type", kind.getCode());
            body.put("oid", objectId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * lang, eventId and competitionId are sent exactly as passed.
     */
    private JSONObject buildCompetitionBody(String userId, String appId, String lang, String eventId, String competitionId) {
        JSONObject body = new JSONObject();
        try {
            body.put(USER_ID, userId);
            body.put(APP_ID, appId);
            body.put("lang", lang);
            body.put("eventId", eventId);
            body.put("competitionId", competitionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * fileModelId and ownerId go side by side. The owner may differ from the acting user.
     */
    private JSONObject buildFileModelRequestBody(String userId, String fileModelId, String appId, String ownerId) {
        JSONObject body = new JSONObject();
        try {
            body.put(USER_ID, userId);
            body.put(APP_ID, appId);
            body.put("fileModelId", fileModelId);
            body.put("ownerId", ownerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildFileModelBody(String userId, String fileModelId, String appId, String ownerId) {
        JSONObject body = new JSONObject();
        try {
            body.put(USER_ID, userId);
            body.put(APP_ID, appId);
            body.put("fileModelId", fileModelId);
            body.put("ownerId", ownerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildAppUserBody(String appId, String userId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * The sender and receiver use the "fromUserId" and "toUserId" keys rather than "userId".
     * giftId is numeric and msgId is text.
     */
    private JSONObject buildGiftBody(String appId, String fromUserId, String toUserId, int giftId, String msgId, Product.ProductType type) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(FUSER_ID, fromUserId);
            body.put(TUSER_ID, toUserId);
            body.put("giftId", giftId);
            body.put("msgId", msgId);
            // The "type" key is left out entirely when no product type is given, so the server can
            // tell a missing type from any coded value.
            if (type != null)
                body.put("type", type.getCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildAppUserRefBody(String appId, String userId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildTypedTextBody(String appId, String userId, String freeText, ArrayList<String> types) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
            body.put("freeText", freeText);
            body.put("types", new JSONArray(types));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * members becomes a JSON array in list order, sent alongside the activity the group belongs
     * to.
     */
    private JSONObject buildGroupBody(String appId, String userId, String groupName, ArrayList<String> members, String activityId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
            body.put("groupName", groupName);
            body.put("members", new JSONArray(members));
            body.put(ACTIVITY_ID, activityId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildSettingsBody(String appId, String userId, HashMap<String, String> settings) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
            // The settings map becomes a nested JSON object whose keys and values are strings.
            body.put("settings", new JSONObject(settings));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildNotificationBody(String appId, String userId, String notificationId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
            body.put(NOTIFICATION_ID, notificationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildNotificationIdsBody(String appId, String userId, ArrayList<String> notificationIds) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
            body.put("notificationIds", new JSONArray(notificationIds));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildAppUserRequestBody(String appId, String userId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * joinedUserId names the user joining. USERID is the user making the request.
     */
    private JSONObject buildJoinActivityBody(String appId, String userId, String joinedUserId, String activityId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
            body.put("joinedUserId", joinedUserId);
            body.put(ACTIVITY_ID, activityId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * activityOwnerId is sent separately from the acting user, so the owner and the requester can
     * differ.
     */
    private JSONObject buildActivityBody(String appId, String userId, String activityOwnerId, String activityId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
            body.put("activityOwnerId", activityOwnerId);
            body.put(ACTIVITY_ID, activityId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * The page number is passed through unchanged. Whether it starts at 0 or 1 depends on the
     * server.
     */
    private JSONObject buildPageBody(String appId, String userId, int page) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
            body.put(PAGE, page);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildMessageIdsBody(String appId, String userId, ArrayList<String> messageIds) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
            body.put("messageIds", new JSONArray(messageIds));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * This batch body carries no acting user id, only the app, the list of user ids, and the isAll
     * flag.
     */
    private JSONObject buildUserIdsBatchBody(String appId, ArrayList<String> userIds, boolean isAll) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put("userIds", new JSONArray(userIds));
            body.put("isAll", isAll);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildSurveyVotesBody(String appId, String userId, ArrayList<Survey> surveys) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
            // Votes form an object keyed by survey id as text, for example survey 7 with vote 2
            // gives {"7": 2}. Two surveys with the same id leave only the later vote, and an empty
            // list sends an empty object.
            JSONObject myVotes = new JSONObject();
            // surveys must be non-null. Iterating a null list throws a NullPointerException, which
            // is not caught here.
            for (Survey s : surveys) {
                myVotes.put(String.valueOf(s.getSurveyId()), s.getMyVote());
            }
            body.put("votes", myVotes);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildAppUserIdsBody(String appId, String userId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * Unlike the other builders, this one nests the filters as an array produced by ParamList
     * rather than a plain object.
     */
    private JSONObject buildFiltersBody2(String appId, String userId, HashMap<String, ParamList> filters) {
        JSONObject body = new JSONObject();
        try {
            body.put(APPID, appId);
            body.put(USERID, userId);
            // The filter map is converted by ParamList.toJsonArray with its flag set to true. The
            // result goes under "filters".
            body.put(FILTERS, ParamList.toJsonArray(filters, true));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * No app or user id is sent, only the description, the message and the platform code.
     */
    private JSONObject buildDeviceReportBody(String description, String message, AppTypes.Platform platform) {
        JSONObject body = new JSONObject();
        try {
            body.put(DESCRIPTION, description);
            body.put(MESSAGE, message);
            body.put("deviceOS", platform.getCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * showLastOnline is sent as a JSON boolean.
     */
    private JSONObject buildShowLastOnlineBody(String appId, String userId, boolean showLastOnline) {
        JSONObject body = new JSONObject();
        try {
            body.put(USERID, userId);
            body.put(APPID, appId);
            body.put("showLastOnline", showLastOnline);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildOfflineEventRefBody(String appId, String userId, String eventId) {
        JSONObject body = new JSONObject();
        try {
            body.put(USERID, userId);
            body.put(APPID, appId);
            body.put("offlineEventId", eventId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildOfflineEventBody(String appId, String userId, String eventId) {
        JSONObject body = new JSONObject();
        try {
            body.put(USERID, userId);
            body.put(APPID, appId);
            body.put("offlineEventId", eventId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildEventBody(String appId, String userId, String eventId) {
        JSONObject body = new JSONObject();
        try {
            body.put(USERID, userId);
            body.put(APPID, appId);
            body.put("eventId", eventId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * isPast and the event id list travel together. The list is sent as a JSON array in the order
     * given.
     */
    private JSONObject buildPastEventsBody(String appId, String userId, boolean past, ArrayList<String> eventsIds) {
        JSONObject body = new JSONObject();
        try {
            body.put(USERID, userId);
            body.put(APPID, appId);
            body.put("isPast", past);
            body.put("eventIds", new JSONArray(eventsIds));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * Only the user event id and the app id are sent, with no acting user id.
     */
    private JSONObject buildUserEventBody(String appId, String userEventId) {
        JSONObject body = new JSONObject();
        try {
            body.put("userEventId", userEventId);
            body.put(APPID, appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildAppUserSwappedBody(String appId, String swappedUserId) {
        JSONObject body = new JSONObject();
        try {
            // The swapped user's id goes under the ordinary "userId" key, so the server sees it as
            // the acting user.
            body.put(USERID, swappedUserId);
            body.put(APPID, appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * The rating is sent as a plain integer. No range is enforced here.
     */
    private JSONObject buildRatingBody(String userId, String appId, String text, int rating) {
        JSONObject body = new JSONObject();
        try {
            body.put(USERID, userId);
            body.put(APPID, appId);
            body.put(TEXT, text);
            body.put(RATING, rating);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildImageBody(String userId, String appId, String imageId) {
        JSONObject body = new JSONObject();
        try {
            body.put(USERID, userId);
            body.put(APPID, appId);
            body.put("imageId", imageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildOrdersBody(String userId, String appId, HashMap<String, Integer> ordersList) {
        JSONObject body = new JSONObject();
        try {
            body.put(USERID, userId);
            body.put(APPID, appId);
            // Orders become a nested object that maps each key to its integer count, for example
            // {"a": 2}.
            body.put("orders", new JSONObject(ordersList));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * imageCropObject must be non-null. The crop geometry is sent as separate flat keys next to
     * the picture id, not as a nested object.
     */
    private JSONObject buildImageCropBody(String userId, String appId, ImageCropObject imageCropObject, String pictureId, String description) {
        JSONObject body = new JSONObject();
        try {
            body.put(USERID, userId);
            body.put(APPID, appId);
            // Scale, offsets, size and mask size are copied exactly as the crop object reports
            // them, with no rescaling here.
            body.put("scale", imageCropObject.getScale());
            body.put("x", imageCropObject.getX());
            body.put("y", imageCropObject.getY());
            body.put("width", imageCropObject.getWidth());
            body.put("height", imageCropObject.getHeight());
            body.put("maskWidth", imageCropObject.getMaskWidth());
            body.put("maskHeight", imageCropObject.getMaskHeight());
            body.put(PICTURE_ID, pictureId);
            body.put(DESCRIPTION, description);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildChatTypeBody(String userId, String appId, String chatId, ChatBoardItem.ChatType chatType) {
        JSONObject body = new JSONObject();
        try {
            body.put(USERID, userId);
            body.put(APPID, appId);
            body.put(CHAT_ID, chatId);
            // chatType must be non-null. Only its code is sent.
            body.put("chatType", chatType.getCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildItemIdBody(String userId, String appId, String id) {
        JSONObject body = new JSONObject();
        try {
            body.put(USERID, userId);
            body.put(APPID, appId);
            body.put(ID, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildChatSyncBody(String userId, String appId, String chatId, String lastDiff) {
        JSONObject body = new JSONObject();
        try {
            body.put(USERID, userId);
            body.put(APPID, appId);
            body.put(CHAT_ID, chatId);
            body.put("lastDiff", lastDiff);
            // The direction is always -1 for chat sync, and callers cannot change it.
            body.put("dir", -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * lastDiff and lastSeq are passed through as strings unchanged. isRaw is sent as a JSON
     * boolean.
     */
    private JSONObject buildSyncBody(String userId, String appId, String lastDiff, String lastSeq, boolean isRaw) {
        JSONObject body = new JSONObject();
        try {
            body.put(USERID, userId);
            body.put(APPID, appId);
            body.put("lastDiff", lastDiff);
            body.put("lastSeq", lastSeq);
            body.put("isRaw", isRaw);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * Only the email and app id are sent, with no user id, so this body can be built before the
     * user is known.
     */
    private JSONObject buildEmailAppBody2(String email, String appId) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put(APP_ID, appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * The reported picture and chat message ids sit next to the reporter and reported users. The
     * numeric type and the free text describe the report.
     */
    private JSONObject buildChatReportBody(String appId, String chatId, String reporterId, String reportedId, int type, String text, String reportedPictureId, String chatMessageId) {
        JSONObject body = new JSONObject();
        try {
            body.put(APP_ID, appId);
            body.put(CHAT_ID, chatId);
            body.put("reporterId", reporterId);
            body.put("reportedId", reportedId);
            body.put("reportedPictureId", reportedPictureId);
            body.put("chatMessageId", chatMessageId);
            body.put("type", type);
            body.put(TEXT, text);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildUserAppBody2(String userId, String appId) {
        JSONObject body = new JSONObject();
        try {
            body.put(USER_ID, userId);
            body.put(APP_ID, appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildIdsBody(String userId, String appId, ArrayList<String> ids) {
        JSONObject body = new JSONObject();
        try {
            body.put(USER_ID, userId);
            body.put(APP_ID, appId);
            body.put("ids", new JSONArray(ids));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * The target user goes under "userTargetId", while the sender goes under the regular "userId"
     * key.
     */
    private JSONObject buildUserTargetTextBody(String userId, String appId, String targetUserId, String text) {
        JSONObject body = new JSONObject();
        try {
            body.put(USER_ID, userId);
            body.put(APP_ID, appId);
            body.put(TEXT, text);
            body.put("userTargetId", targetUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private JSONObject buildFeedbackBody(String userId, String appId, int subject, String name, String email, String text, AppTypes.MenuItem caller) {
        JSONObject body = new JSONObject();
        try {
            body.put(USER_ID, userId);
            body.put(APP_ID, appId);
            body.put(NAME, name);
            body.put("email", email);
            body.put(TEXT, text);
            // A subject of -1 means "none" and omits the key. Any other value, including 0, is
            // sent.
            if (subject != -1)
                body.put("subject", subject);
            // caller must be non-null. Its getCode() would throw a NullPointerException, which the
            // JSONException handler does not catch.
            body.put("screen", caller.getCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }
}
