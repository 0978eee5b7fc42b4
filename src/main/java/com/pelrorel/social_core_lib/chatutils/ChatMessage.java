/*
 * Holds one chat message and converts it between two JSON layouts and an Android Parcel.
 * updateFromJson and toJson use the keys time, direction, receiverId and senderId. mergeJson and
 * toMergedJson use createdDate, sender and receiver, and also carry receipt flags, received and
 * viewed user lists, group members and the old chat id. The Parcel path carries only a subset of
 * the fields. The nested MessageLink and AdditionalData types encode themselves and are embedded
 * as JSON strings, while isViewedByMe and getCorrespondentId compare ids with the current user
 * held by GlobalData.
 */
package com.pelrorel.social_core_lib.chatutils;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are mutable: the readers assign fields in place, and the id lists grow by appending in
 * mergeJson, addReceived and addViewed, or are replaced whole by their setters.
 */
public class ChatMessage implements Parcelable {
    private MessageType type;
    private Calendar createdDate;
    private String value;
    private MessageOwner owner;
    private String messageId;
    private String receiverId;
    private String senderId;
    private boolean wasReceived;
    private boolean wasViewed;
    /**
     * Starts at 1. mergeJson overwrites it with 0 when the JSON has no status, because optInt
     * falls back to 0. updateFromJson never reads it, though toJson writes it.
     */
    private int status = 1;
    private String data;
    /**
     * Package-private, like bitmap. Set for LINK by updateFromJson and for LINK or PHOTO_LINK by
     * mergeJson. When non-null it takes the place of value in both JSON writers.
     */
    MessageLink link;
    private String chatId;
    /**
     * Read from and written to the oldFormatChatId key of the merged layout only. It has no setter
     * and is not parceled.
     */
    private String oldChatId;
    /**
     * Group member ids. Filled only by mergeJson and written by toMergedJson for group chats. The
     * parcel does not carry them, so a parceled copy starts with an empty list.
     */
    private ArrayList<String> members = new ArrayList<>();
    /**
     * addReceived and addViewed store an id only if it is not already present, but mergeJson
     * appends to these lists without that check.
     */
    private ArrayList<String> receivedList = new ArrayList<>();
    private ArrayList<String> viewedList = new ArrayList<>();
    private AdditionalData additionalData;
    /**
     * Every constructor starts this at DEFAULT. Only the nine-argument constructor and mergeJson
     * change it, and it decides whether chatId and the group fields reach the JSON output.
     */
    private ChatBoardItem.ChatType chatType;
    /**
     * Held in memory only; neither JSON layout nor the parcel includes it.
     */
    Bitmap bitmap;
    /**
     * Changed only through setFlagged or the parcel; neither JSON layout reads or writes it.
     */
    private boolean flagged = false;

    public ChatMessage() {
        chatType = ChatBoardItem.ChatType.DEFAULT;
    }

    /**
     * Reads the time/direction layout. The keys type, direction, value, messageId and receiverId
     * are required, and a missing one throws JSONException. senderId and chatId are optional.
     */
    public void updateFromJson(JSONObject newMessage) throws JSONException {
        type = MessageType.get(newMessage.getInt("type"));
        // Group-event types take the local current time, and for them the time key is never read.
        // MEMBER_ADDED and GROUP_CREATED are not in this list, so they still parse time.
        if (type != null && (type == MessageType.MEMBER_JOINED || type == MessageType.MEMBER_LEFT
        || type == MessageType.MEMBER_REMOVED || type == MessageType.CHANGE_GROUP_NAME
        || type == MessageType.CHANGE_GROUP_PROPS)) {
            createdDate = Calendar.getInstance();
        } else {
            // For every other type, time is required; getString throws when it is absent.
            createdDate = AppUtils.parseCalendar(newMessage.getString("time"));
        }
        value = newMessage.getString("value");
        owner = MessageOwner.get(newMessage.getInt("direction"));
        messageId = newMessage.getString("messageId");
        receiverId = newMessage.getString("receiverId");
        // optString turns a missing senderId into an empty string, not null.
        senderId = newMessage.optString("senderId");
        if (type == MessageType.LINK) {
            // Only LINK parses value as link JSON here. A value that is not a JSON object makes
            // this method throw JSONException.
            link = new MessageLink(new JSONObject(value));
        }
        // The direction is inverted after it is read. Code 0 (MINE) ends as OTHER and code 1 ends
        // as MINE. An unknown code, which MessageOwner.get maps to null, also ends as MINE.
        owner = owner == MessageOwner.MINE ? MessageOwner.OTHER : MessageOwner.MINE;
        // isNull is true both for a missing key and for JSON null, so chatId keeps its earlier
        // value in either case.
        if (!newMessage.isNull("chatId")) {
            chatId = newMessage.optString("chatId");
        }
        // A DELIVERED receipt without its own chatId takes one from the JSON inside value. This
        // needs value to parse as an object, or JSONException propagates.
        if (type == MessageType.DELIVERED && (chatId == null)) {
            JSONObject valueJson = new JSONObject(value);
            if (!valueJson.isNull("chatId")) {
                chatId = valueJson.optString("chatId");
            }
        }
        if (!newMessage.isNull("additionalData")) {
            String adds = newMessage.getString("additionalData");
            // An empty additionalData string is skipped, which leaves any earlier additionalData
            // in place.
            if (!adds.isEmpty()) {
                additionalData = new AdditionalData(new JSONObject(adds));
            }
        }
    }

    /**
     * Writes the layout that updateFromJson reads. type and owner are dereferenced for their
     * codes, so both must be set. On JSONException the trace is printed and the partly built
     * object is returned.
     */
    public JSONObject toJson() {
        JSONObject messageJson = new JSONObject();
        try {
            messageJson.put("type", type.getCode());
            messageJson.put("time", AppUtils.formatCalendar(createdDate));
            messageJson.put("direction", owner.getCode());
            messageJson.put("messageId", messageId);
            messageJson.put("receiverId", receiverId);
            messageJson.put("senderId", senderId);
            messageJson.put("status", status);
            // A link is written as its JSON serialized to a string, not as a nested object.
            if (link != null) {
                messageJson.put("value", link.toJson().toString());
            } else {
                try {
                    // A value that holds JSON object text is embedded as a nested object. Other
                    // text, such as a plain word like hello, fails to parse and is written as a
                    // string.
                    messageJson.put("value", new JSONObject(value));
                } catch (JSONException ignored) {
                    messageJson.put("value", value);
                }
            }
            // Other chat types omit the key; getChatId can derive an id for them from the two
            // participant ids.
            if (chatType == ChatBoardItem.ChatType.GROUP) {
                messageJson.put("chatId", chatId);
            }
            if (additionalData != null) {
                messageJson.put("additionalData", additionalData.toJson().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return messageJson;
    }

    /**
     * Reads the layout written by toMergedJson. type, messageId, wasReceived and wasViewed are
     * required, since getInt, getString and getBoolean throw when a key is absent. The other keys
     * are optional and fall back to empty strings or 0.
     */
    public void mergeJson(JSONObject newMessage) throws JSONException {
        type = MessageType.get(newMessage.getInt("type"));

        // createdDate keeps its earlier value when the key is missing or null.
        if (!newMessage.isNull("createdDate")) {
            createdDate = AppUtils.parseCalendar(newMessage.getString("createdDate"));
        }
        // A missing value becomes an empty string, so a LINK or PHOTO_LINK message without one
        // throws when value is parsed below.
        value = newMessage.optString("value");
        senderId = newMessage.optString("sender");
        receiverId = newMessage.optString("receiver");
        messageId = newMessage.getString("messageId");
        wasReceived = newMessage.getBoolean("wasReceived");
        wasViewed = newMessage.getBoolean("wasViewed");
        data = newMessage.optString("data");
        status = newMessage.optInt("status");
        if (type == MessageType.LINK || type == MessageType.PHOTO_LINK) {
            link = new MessageLink(new JSONObject(value));
        }
        // chatType comes only from this key. toMergedJson writes it for group chats alone, so any
        // other chat keeps the chat type it already had.
        if (!newMessage.isNull("chatType")) {
            chatType = ChatBoardItem.ChatType.get(newMessage.getInt("chatType"));
        }
        if (!newMessage.isNull("chatId")) {
            chatId = newMessage.optString("chatId");
        }
        if (!newMessage.isNull("oldFormatChatId")) {
            oldChatId = newMessage.optString("oldFormatChatId");
        }
        if (!newMessage.isNull("members")) {
            // Entries are appended to the current list without clearing it or skipping duplicates.
            // Merging the same JSON twice therefore lists each member twice.
            JSONArray membersJson = newMessage.getJSONArray("members");
            for (int i = 0; i < membersJson.length(); i++) {
                members.add(membersJson.getString(i));
            }
        }
        if (!newMessage.isNull("received")) {
            // Both receipt lists follow the same appending rule as members, with no duplicate
            // check, unlike addReceived and addViewed.
            JSONArray receivedListJson = newMessage.getJSONArray("received");
            for (int i = 0; i < receivedListJson.length(); i++) {
                receivedList.add(receivedListJson.getString(i));
            }
        }
        if (!newMessage.isNull("viewed")) {
            JSONArray viewedListJson = newMessage.getJSONArray("viewed");
            for (int i = 0; i < viewedListJson.length(); i++) {
                viewedList.add(viewedListJson.getString(i));
            }
        }
        if (!newMessage.isNull("additionalData")) {
            String adds = newMessage.getString("additionalData");
            if (!adds.isEmpty()) {
                additionalData = new AdditionalData(new JSONObject(adds));
            }
        }
    }

    /**
     * Builds the layout that mergeJson reads, including receipt flags and lists. type is
     * dereferenced without a guard, so it must be set. On JSONException the partly built object is
     * returned.
     */
    public JSONObject toMergedJson() {
        JSONObject mergedMessage = new JSONObject();

        try {
            mergedMessage.put("type", type.getCode());
            if (createdDate != null) {
                mergedMessage.put("createdDate", AppUtils.formatCalendar(createdDate));
            }
            mergedMessage.put("messageId", messageId);
            mergedMessage.put("receiver", receiverId);
            mergedMessage.put("sender", senderId);
            mergedMessage.put("status", status);
            mergedMessage.put("wasReceived", wasReceived);
            // org.json's put removes a key whose value is null, so a null data or value is left
            // out. mergeJson then reads it back as an empty string through optString.
            mergedMessage.put("data", data);
            mergedMessage.put("wasViewed", wasViewed);
            if (link != null) {
                mergedMessage.put("value", link.toJson().toString());
            } else {
                // Unlike toJson, value is always written as a string here, never as a nested
                // object.
                mergedMessage.put("value", value);
            }
            // Empty lists are omitted; mergeJson treats the missing key like JSON null and leaves
            // its own list untouched.
            if (receivedList != null && !receivedList.isEmpty()) {
                mergedMessage.put("received", new JSONArray(receivedList));
            }
            if (viewedList != null && !viewedList.isEmpty()) {
                mergedMessage.put("viewed", new JSONArray(viewedList));
            }
            // chatType, chatId, the old id and the members are written for group chats only.
            if (chatType == ChatBoardItem.ChatType.GROUP) {
                mergedMessage.put("chatId", chatId);
                mergedMessage.put("chatType", chatType.getCode());
                mergedMessage.put("oldFormatChatId", oldChatId);
                if (members != null && !members.isEmpty()) {
                    mergedMessage.put("members", new JSONArray(members));
                }
            }
            if (additionalData != null) {
                mergedMessage.put("additionalData", additionalData.toJson().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mergedMessage;
    }

    /**
     * Scans the list and adds userId only when no equal id is already stored. The cost grows with
     * the list length.
     */
    public void addReceived(String userId) {
        for (String id: receivedList) {
            if (id.equals(userId)) {
                return;
            }
        }
        receivedList.add(userId);
    }

    /**
     * Same rule as addReceived, applied to the viewed list.
     */
    public void addViewed(String userId) {
        for (String id: viewedList) {
            if (id.equals(userId)) {
                return;
            }
        }
        viewedList.add(userId);
    }

    /**
     * True when the current user sent the message, when wasViewed is set, or when the current
     * user's id appears in viewedList. senderId and the current user from GlobalData are
     * dereferenced, so both must be non-null.
     */
    public boolean isViewedByMe() {
        if (senderId.equals(GlobalData.getGlobal().getMySelf().getUserId())) {
            return true;
        }
        if (wasViewed) {
            return true;
        }
        // This guard covers a list replaced with null through setViewedList.
        if (viewedList != null) {
            for (String userId : viewedList) {
                if (userId.equals(GlobalData.getGlobal().getMySelf().getUserId())) {
                    return true;
                }
            }
        }
        return false;
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public Calendar getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Calendar createdDate) {
        this.createdDate = createdDate;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public MessageOwner getOwner() {
        return owner;
    }

    public void setOwner(MessageOwner owner) {
        this.owner = owner;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    /**
     * Each constant carries the wire code used in JSON and in the parcel. Codes 21, 101 and 111
     * have no constant, so get maps them to UNSPECIFIED.
     */
    public enum MessageType {
        FREE_USER_CANT_ANSWER(-1002),
        FIRST_MESSAGE_AFTER_JOIN(-1001),
        UNREAD_MESSAGES_BANNER(-1000),
        DELETE_CHAT(-2),
        TYPING(-1),
        UNSPECIFIED(0),
        TEXT(1),
        POSITION(2),
        PICTURE(3),
        PLAY(4),
        MISSED_VIDEO_CALL(5),
        MISSED_VOICE_CALL(6),
        VIDEO_CALL(7),
        VOICE_CALL(8),
        BUSY(9),
        ANSWERED(10),
        LINK(11),
        MESSAGE_DELETE(12),
        MEDIA_BLOCK(13),
        MEDIA_UNBLOCK(14),
        VIDEO_TONE(15),
        VOICE_TONE(16),
        DELIVERED(17),
        AUDIO(18),
        VIDEO(19),
        VIEWED(20),
        GIFT(22),
        PHOTO_LINK(23),
        CALL_ENDED(24),
        ACTIVITY(100),
        NEW_NOTIFICATION(102),
        MEMBER_JOINED(103),
        MEMBER_LEFT(104),
        MEMBER_ADDED(105),
        GROUP_CREATED(106),
        MEMBER_REMOVED(107),
        CHANGE_GROUP_NAME(108),
        CHANGE_GROUP_PROPS(109),
        BLOCK_USER(110),
        USER_PROFILE_CHANGED(112),
        REFRESH_CHAT(113);

        private int code;

        MessageType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Filled once from every constant in the static block. All codes are distinct, so no entry
         * overwrites another.
         */
        private static final Map<Integer, MessageType> lookup = new HashMap<>();

        static {
            for (MessageType mt : EnumSet.allOf(MessageType.class)) {
                lookup.put(mt.getCode(), mt);
            }
        }

        /**
         * Unknown codes map to UNSPECIFIED rather than null; get(21), for example, returns
         * UNSPECIFIED.
         */
        public static MessageType get(int code) {
            return lookup.get(code) != null ? lookup.get(code) : MessageType.UNSPECIFIED;
        }

    }

    /**
     * Direction codes 0 and 1, used by the direction key and the parcel.
     */
    public enum MessageOwner {
        MINE(0),
        OTHER(1);

        private int code;

        MessageOwner(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        private static final Map<Integer, MessageOwner> lookup = new HashMap<>();


        static {
            for (MessageOwner mt : EnumSet.allOf(MessageOwner.class)) {
                lookup.put(mt.getCode(), mt);
            }
        }

        /**
         * Unlike MessageType.get, an unknown code such as 2 returns null.
         */
        public static MessageOwner get(int code) {
            return lookup.get(code);
        }
    }

    public boolean isWasReceived() {
        return wasReceived;
    }

    public void setWasReceived(boolean wasReceived) {
        this.wasReceived = wasReceived;
    }

    public boolean isWasViewed() {
        return wasViewed;
    }

    public void setWasViewed(boolean wasViewed) {
        this.wasViewed = wasViewed;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public MessageLink getLink() {
        return link;
    }

    public void setLink(MessageLink link) {
        this.link = link;
    }

    public String getOldChatId() {
        return oldChatId;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes show up in this message.
     */
    public ArrayList<String> getReceivedList() {
        return receivedList;
    }

    public void setReceivedList(ArrayList<String> receivedList) {
        this.receivedList = receivedList;
    }

    /**
     * Also the live list; isViewedByMe reads it directly.
     */
    public ArrayList<String> getViewedList() {
        return viewedList;
    }

    public void setViewedList(ArrayList<String> viewedList) {
        this.viewedList = viewedList;
    }

    public ChatBoardItem.ChatType getChatType() {
        return chatType;
    }

    public AdditionalData getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(AdditionalData additionalData) {
        this.additionalData = additionalData;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public String getChatId() {
        // Without a chat id, build one from both participant ids in sorted order
        if (chatId == null || chatId.isEmpty()) {
            // Example: receiver b and sender a gives b compared with a greater than 0, so the id
            // is a_b. Swapping the two roles also gives a_b, so both participants derive the same
            // id. The result is stored in chatId, so later calls return it even if the ids change.
            if (receiverId.compareTo(senderId) < 0) {
                chatId = receiverId + "_" + senderId;
            } else {
                chatId = senderId + "_" + receiverId;
            }
        }
        return chatId;
    }

    /**
     * The other user of a one-to-one message: the receiver of my messages, else the sender. A group
     * message has no single receiver: its correspondent is the group chat itself, its chat id.
     */
    public String getCorrespondentId() {
        if (chatType == ChatBoardItem.ChatType.GROUP)
            return getChatId();
        MySelf me = GlobalData.getGlobal().getMySelf();
        // When no current user is set, the sender is returned.
        return me != null && me.getUserId().equals(senderId) ? receiverId : senderId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in a fixed order that the private Parcel constructor reads back one for one,
     * so adding or reordering a field needs the same change there. chatType, members, both receipt
     * lists, oldChatId and bitmap are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // A null type is written as UNSPECIFIED. Any exception inside this block is rethrown
            // rather than leaving a partly written parcel unnoticed.
            dest.writeInt(type != null ? type.getCode() : MessageType.UNSPECIFIED.getCode());
            // 0 stands for a missing date, and the reader leaves createdDate null when it sees 0.
            dest.writeLong(createdDate != null ? createdDate.getTimeInMillis() : 0);
            dest.writeString(value);
            // -1 stands for a null owner, and the reader leaves owner null when it sees -1.
            dest.writeInt(owner != null ? owner.getCode() : -1);
            dest.writeString(messageId);
            dest.writeString(receiverId);
            dest.writeString(senderId);
            dest.writeString(data);
            dest.writeInt(status);
            // The link is written as a nested Parcelable and may be null. Its own writeToParcel
            // writes a null linkType as code 0.
            dest.writeParcelable(link, flags);
            dest.writeByte((byte) (wasReceived ? 1 : 0));
            dest.writeByte((byte) (wasViewed ? 1 : 0));
            dest.writeString(chatId);
            dest.writeByte((byte) (flagged ? 1 : 0));
            // writeValue tags each entry with its kind, so readValue returns null for a null
            // additionalData.
            dest.writeValue(additionalData);
        } catch (Exception e) {
            Log.d("", "", e);
            throw new RuntimeException(e);
        }

    }

    /**
     * Reads in exactly the order writeToParcel writes. chatType is reset to DEFAULT and the lists
     * start empty because the parcel does not carry them.
     */
    private ChatMessage(Parcel in) {
        chatType = ChatBoardItem.ChatType.DEFAULT;
        // An unknown code comes back as UNSPECIFIED.
        type = MessageType.get(in.readInt());
        long createdDateInMillis = in.readLong();
        if (createdDateInMillis != 0) {
            createdDate = Calendar.getInstance();
            createdDate.setTimeInMillis(createdDateInMillis);
        }
        value = in.readString();
        int directionInt = in.readInt();
        if (directionInt != -1) {
            owner = MessageOwner.get(directionInt);
        }
        messageId = in.readString();
        receiverId = in.readString();
        senderId = in.readString();
        data = in.readString();
        status = in.readInt();
        // Passing the MessageLink class loader lets the parcel build the nested object through its
        // CREATOR.
        link = in.readParcelable(MessageLink.class.getClassLoader());
        wasReceived = in.readByte() != 0;
        wasViewed = in.readByte() != 0;
        chatId = in.readString();
        flagged = in.readByte() != 0;
        additionalData = (AdditionalData) in.readValue(AdditionalData.class.getClassLoader());
    }

    /**
     * False for DELIVERED and VIEWED and for the seven types that isCallType accepts. Any other
     * type, including a null type, counts as regular.
     */
    public boolean isRegularMessage() {
        if (type == MessageType.DELIVERED
                || type == MessageType.ANSWERED
                || type == MessageType.BUSY
                || type == MessageType.VIDEO_CALL
                || type == MessageType.VIDEO_TONE
                || type == MessageType.VOICE_CALL
                || type == MessageType.VOICE_TONE
                || type == MessageType.VIEWED
                || type == MessageType.CALL_ENDED)
            return false;
        else
            return true;
    }

    /**
     * Required by Parcelable; hands each parcel to the private constructor.
     */
    public static final Parcelable.Creator<ChatMessage> CREATOR = new Parcelable.Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel in) {
            return new ChatMessage(in);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };

    /**
     * chatId stays null, so getChatId derives it from the two ids on its first call, and chatType
     * stays DEFAULT.
     */
    public ChatMessage(MessageType messageType, Calendar createdDate, String value, MessageOwner owner, String messageId,
                       String receiverId, String senderId) {
        chatType = ChatBoardItem.ChatType.DEFAULT;
        this.type = messageType;
        this.createdDate = createdDate;
        this.value = value;
        this.owner = owner;
        this.messageId = messageId;
        this.receiverId = receiverId;
        this.senderId = senderId;
    }

    public ChatMessage(MessageType messageType, Calendar createdDate, String value, String chatId, MessageOwner owner, String messageId,
                       String receiverId, String senderId, ChatBoardItem.ChatType chatType) {
        // Delegates first, then replaces the DEFAULT chatType and sets chatId.
        this(messageType, createdDate, value, owner, messageId, receiverId, senderId);
        this.chatId = chatId;
        this.chatType = chatType;
    }

    /**
     * Link payload stored as JSON text in a message's value under capitalized keys such as Text
     * and Action. It also travels nested inside the message parcel.
     */
    public static class MessageLink implements Parcelable {
        private String text;
        private LinkType linkType;
        private String underline;
        private String value;
        private String url;
        private String imageId;
        private String imageUrl;

        /**
         * url, imageId and imageUrl stay null, so toJson omits those keys.
         */
        public MessageLink(String text, LinkType linkType, String underline, String value) {
            this.text = text;
            this.linkType = linkType;
            this.underline = underline;
            this.value = value;
        }

        public MessageLink(JSONObject linkJson) {
            readJson(linkJson);
        }

        /**
         * optString gives empty strings for missing keys, so a link read from JSON has no null
         * strings and toJson writes every string key back. A missing Action reads as 0, get turns
         * it into null, and toJson then omits Action.
         */
        private void readJson(JSONObject linkJson) {
            text = linkJson.optString("Text");
            linkType = LinkType.get(linkJson.optInt("Action"));
            underline = linkJson.optString("Underline");
            value = linkJson.optString("Value");
            url = linkJson.optString("Url");
            imageId = linkJson.optString("ImageId");
            // toJson writes imageUrl under this same key, so a read followed by a write keeps it.
            imageUrl = linkJson.optString("IpmageUrl");
        }

        /**
         * Each field is written only when non-null. On JSONException the object built so far is
         * returned.
         */
        public JSONObject toJson() {
            JSONObject linkJson = new JSONObject();
            try {
                if (text != null) {
                    linkJson.put("Text", text);
                }
                if (linkType != null) {
                    linkJson.put("Action", linkType.getCode());
                }
                if (underline != null) {
                    linkJson.put("Underline", underline);
                }
                if (value != null) {
                    linkJson.put("Value", value);
                }
                if (url != null) {
                    linkJson.put("Url", url);
                }
                if (imageId != null) {
                    linkJson.put("ImageId", imageId);
                }
                if (imageUrl != null) {
                    linkJson.put("IpmageUrl", imageUrl);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return linkJson;
        }

        public String getText() {
            return text;
        }

        public LinkType getLinkType() {
            return linkType;
        }

        public String getUnderline() {
            return underline;
        }

        public String getValue() {
            return value;
        }

        public String getUrl() {
            return url;
        }

        public String getImageId() {
            return imageId;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The field order must match the private Parcel constructor below. No constant has code 0,
         * so a null type is still null after the round trip.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(text);
            dest.writeInt(linkType != null ? linkType.getCode() : 0);
            dest.writeString(underline);
            dest.writeString(value);
            dest.writeString(url);
            dest.writeString(imageId);
            dest.writeString(imageUrl);
        }

        private MessageLink(Parcel in) {
            text = in.readString();
            linkType = LinkType.get(in.readInt());
            underline = in.readString();
            value = in.readString();
            url = in.readString();
            imageId = in.readString();
            imageUrl = in.readString();
        }

        public static final Parcelable.Creator<MessageLink> CREATOR = new Parcelable.Creator<MessageLink>() {
            @Override
            public MessageLink createFromParcel(Parcel in) {
                return new MessageLink(in);
            }

            @Override
            public MessageLink[] newArray(int size) {
                return new MessageLink[size];
            }
        };

        /**
         * Action codes carried under the Action key. The codes are sparse; for example, nothing
         * lies between 6 and 99.
         */
        public enum LinkType {


            GUIDE(1),
            IMAGE(4),
            COMPETITION(5),
            FIRST_DEKADOM(6),
            EXTERNAL(99),
            PROFILE(1000);

            private int code;

            LinkType(int code) {
                this.code = code;
            }

            public int getCode() {
                return code;
            }

            private static final Map<Integer, LinkType> lookup = new HashMap<>();


            static {
                for (LinkType mt : EnumSet.allOf(LinkType.class)) {
                    lookup.put(mt.getCode(), mt);
                }
            }

            /**
             * Returns null for an unknown action code. A null linkType is parceled as code 0.
             */
            public static LinkType get(int code) {
                return lookup.get(code);
            }
        }
    }

    /**
     * True for thirteen types: TEXT, LINK, PHOTO_LINK, PICTURE, AUDIO, VIDEO, PLAY, GIFT,
     * POSITION, both missed calls, VIDEO_CALL and VOICE_CALL. Tones, receipts, group events and a
     * null type give false.
     */
    public boolean isTextLike() {
        if (type == MessageType.TEXT
                || type == MessageType.LINK
                || type == MessageType.AUDIO
                || type == MessageType.GIFT
                || type == MessageType.MISSED_VIDEO_CALL
                || type == MessageType.MISSED_VOICE_CALL
                || type == MessageType.PICTURE
                || type == MessageType.PLAY
                || type == MessageType.VIDEO
                || type == MessageType.PHOTO_LINK
                || type == MessageType.VIDEO_CALL
                || type == MessageType.VOICE_CALL
                || type == MessageType.POSITION) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Overlaps isTextLike only in VIDEO_CALL and VOICE_CALL, and every type accepted here is
     * rejected by isRegularMessage.
     */
    public boolean isCallType() {
        return type == MessageType.VIDEO_CALL
                || type == MessageType.VOICE_CALL
                || type == MessageType.VIDEO_TONE
                || type == MessageType.VOICE_TONE
                || type == MessageType.ANSWERED
                || type == MessageType.BUSY
                || type == MessageType.CALL_ENDED;
    }

    /**
     * Optional extras. The message JSON embeds them as a string under additionalData, and the
     * parcel carries them through writeValue.
     */
    public static class AdditionalData implements Parcelable {
        private String imageCaption;

        public AdditionalData() {}

        public AdditionalData(JSONObject additionalDataJson) {
            readJson(additionalDataJson);
        }

        public void readJson(JSONObject additionalDataJson) {
            // A missing key gives an empty caption, which toJson then omits.
            imageCaption = additionalDataJson.optString("imageCaption");
        }

        public JSONObject toJson() {
            JSONObject additionalDataJson = new JSONObject();
            try {
                // An empty caption still serializes to an empty object, whose text is not an empty
                // string. The message readers therefore build an AdditionalData with an empty
                // caption from it.
                if (imageCaption != null && !imageCaption.isEmpty()) {
                    additionalDataJson.put("imageCaption", imageCaption);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return additionalDataJson;
        }

        public String getImageCaption() {
            return imageCaption;
        }

        public void setImageCaption(String imageCaption) {
            this.imageCaption = imageCaption;
        }

        /**
         * Used by CREATOR; reads the single string that writeToParcel writes.
         */
        protected AdditionalData(Parcel in) {
            imageCaption = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(imageCaption);
        }

        public static final Creator<AdditionalData> CREATOR = new Creator<AdditionalData>() {
            @Override
            public AdditionalData createFromParcel(Parcel in) {
                return new AdditionalData(in);
            }

            @Override
            public AdditionalData[] newArray(int size) {
                return new AdditionalData[size];
            }
        };
    }
}
