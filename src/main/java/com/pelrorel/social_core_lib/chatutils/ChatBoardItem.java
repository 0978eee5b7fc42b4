/*
 * Keeps the state of one chat in a chat list and converts it between three forms. The state covers
 * its id, last message and date, unread, sent and received counters, block and membership flags,
 * and admin, blocked and invited user lists. updateFromJson fills it from a server JSON object.
 * toContentValues and the Cursor constructor map it to and from a row of the SQLite table
 * chatBoardItem, and writeToParcel with the private Parcel constructor carry it through Android
 * parcels. save, insert, update and delete find that row by chatId, while Status and ChatType turn
 * the integer codes stored in every form back into enum constants.
 */
package com.pelrorel.social_core_lib.chatutils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelrorel.social_core_lib.database.AppDatabaseHelper;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatBoardItem implements Parcelable{

    /**
     * Each constant carries the integer code used in JSON, database rows and parcels; lookup maps
     * codes back to constants, so codes must stay unique or a later constant would replace an
     * earlier one in the map.
     */
    public enum Status {

        UNKNOWN(-1),
        DELETED(0),
        ACTIVE(1),
        INACTIVE(2),
        HIDDEN(3),
        PENDING_CONFIRMATION(4),
        LEFT(5),
        REMOVED(6),
        CLOSED(7);

        private int code;

        private static final Map<Integer, Status> lookup = new HashMap<>();

        static {
            // Filled once when the enum class is initialised; after that the map is only read.
            for (Status s : EnumSet.allOf(Status.class))
                lookup.put(s.getCode(), s);
        }

        private Status(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Codes with no constant fall back to UNKNOWN rather than null, e.g. get(9) returns
         * UNKNOWN while get(4) returns PENDING_CONFIRMATION.
         */
        public static Status get(int code) {
            return lookup.get(code) != null ? lookup.get(code) : UNKNOWN;
        }
    }

    /**
     * Uses the same code-to-constant scheme as Status, but has no fallback constant.
     */
    public enum ChatType {
        DEFAULT(0),
        INDIVIDUAL(1),
        GROUP(2);

        private int code;

        private static final Map<Integer, ChatType> lookup = new HashMap<>();

        static {
            for (ChatType s : EnumSet.allOf(ChatType.class))
                lookup.put(s.getCode(), s);
        }

        private ChatType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns null for a code with no constant, e.g. get(5), so callers such as the Cursor
         * constructor and updateFromJson can leave chatType null.
         */
        public static ChatType get(int code) {
            return lookup.get(code);
        }
    }


    public interface ChatBoardItemMarker {
    }
    /**
     * Serves as the row key in the database methods below and is the one key every JSON update
     * must carry.
     */
    private String chatId;
    private Calendar lastReceiveMessageDate;
    private int newMessagesCounter;
    private ChatMessage lastMessageReceived;
    private WPRFetisher userProfile;


    private Calendar lastMissedCall;
    private boolean sendPlayAvailable;
    private boolean withUserFavorite;
    private boolean blocking;
    private boolean blocked;
    /**
     * Has no initial value, so an item built with the no-argument constructor has a null status
     * until one is set; writeToParcel and toContentValues both handle that null.
     */
    private Status status;
    /**
     * Starts at DEFAULT, which the Parcel constructor keeps when it reads the -1 marker for a
     * missing chat type.
     */
    private ChatType chatType = ChatType.DEFAULT;
    /**
     * These three start as empty strings, but the Cursor constructor can replace them with null
     * from the row, and updateFromJson changes them only when the JSON holds a non-null value.
     */
    private String name = "";
    private String ownerId = "";
    private String image = "";
    private String activityId;
    private String eventId;
    private boolean publicChat;
    private String publicGroupId;
    private String firstMessageAfterJoin;
    /**
     * Lists are created up front; updateFromJson clears and refills them in place, while the
     * Cursor and Parcel constructors may replace them with new lists.
     */
    private ArrayList<String> admins = new ArrayList<>();
    private ArrayList<String> blockedUsers = new ArrayList<>();
    private int sentMessagesCount = 0;
    private int receivedMessagesCount = 0;
    private ChatBoardItemMarker marker = null;
    private boolean forcedOpen;
    private boolean member;
    private boolean invited;
    private ArrayList<String> invitedUserIds = new ArrayList<>();
    private Calendar mutedUntil;

    public ChatBoardItem() {
    }

    /**
     * Builds an item from the current row of a cursor over table chatBoardItem, reading each
     * column by the name toContentValues writes, so the cursor must already sit on a row.
     * mutedUntil and invitedUserIds are not read here and keep their initial values, null and an
     * empty list.
     */
    public ChatBoardItem(Cursor cursor) {

        chatId = cursor.getString(cursor.getColumnIndex("chatId"));

        // -1 is what toContentValues stores for a missing date, so it maps back to a null
        // Calendar; any other value becomes a Calendar at that epoch millisecond.
        long millis = cursor.getLong(cursor.getColumnIndex("lastReceiveMessageDate"));
        if( millis != -1 ) {
            lastReceiveMessageDate = Calendar.getInstance();
            lastReceiveMessageDate.setTimeInMillis(millis);
        }

        newMessagesCounter = cursor.getInt(cursor.getColumnIndex("newMessagesCounter"));

        // The profile is stored as JSON text; if it does not parse, the exception is printed and
        // userProfile stays null.
        String userProfileS = cursor.getString(cursor.getColumnIndex("withUserProfile"));
        if( userProfileS != null ) {
            try {
                userProfile = new WPRFetisher(new JSONObject(userProfileS));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String lastMessageReceivedS = cursor.getString(cursor.getColumnIndex("lastMessageReceived"));
        if( lastMessageReceivedS != null ) {
            try {
                // The ChatMessage is created before the text is parsed, so malformed JSON leaves
                // lastMessageReceived as an empty message rather than null.
                lastMessageReceived = new ChatMessage();
                JSONObject jsonObject = new JSONObject(lastMessageReceivedS);

                lastMessageReceived.mergeJson(jsonObject);

                if( !jsonObject.isNull("createdDate") ) {
                    if( !jsonObject.isNull("createdDate") )
                    AppUtils.parseCalendar(jsonObject.optString("createdDate"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        millis = cursor.getLong(cursor.getColumnIndex("lastMissedCall"));
        if( millis != -1 ) {
            lastMissedCall = Calendar.getInstance();
            lastMissedCall.setTimeInMillis(millis);
        }

        // Booleans were stored through ContentValues.put(Boolean), which SQLite keeps as 1 or 0;
        // only 1 reads as true.
        sendPlayAvailable = cursor.getInt(cursor.getColumnIndex("isSendPlayAvailable")) == 1;

        withUserFavorite = cursor.getInt(cursor.getColumnIndex("isWithUserFavorite")) == 1;

        blocking = cursor.getInt(cursor.getColumnIndex("isBlocking")) == 1;

        blocked = cursor.getInt(cursor.getColumnIndex("isBlocked")) == 1;

        // An unknown stored code becomes Status.UNKNOWN, which is also what toContentValues writes
        // for a null status.
        status = Status.get(cursor.getInt(cursor.getColumnIndex("status")));

        chatType =  ChatType.get(cursor.getInt(cursor.getColumnIndex("chatType")));

        name = cursor.getString(cursor.getColumnIndex("name"));

        ownerId = cursor.getString(cursor.getColumnIndex("ownerId"));

        image = cursor.getString(cursor.getColumnIndex("image"));

        activityId = cursor.getString(cursor.getColumnIndex("activityId"));

        eventId = cursor.getString(cursor.getColumnIndex("eventId"));

        publicChat = cursor.getInt(cursor.getColumnIndex("isPublic")) == 1;

        publicGroupId = cursor.getString(cursor.getColumnIndex("publicGroupId"));

        firstMessageAfterJoin = cursor.getString(cursor.getColumnIndex("firstMessageAfterJoin"));

        // The admins and blocked columns hold JSON arrays of user ids written by toContentValues;
        // Gson turns each back into a list that replaces the initial empty one, and a null column
        // keeps the empty list.
        String adminsS =  cursor.getString(cursor.getColumnIndex("admins"));
        if( adminsS != null ) {
            admins = new Gson().fromJson(adminsS, new TypeToken<List<String>>() {
            }.getType());
        }

        if( cursor.getString(cursor.getColumnIndex("blocked")) != null ) {
            blockedUsers = new Gson().fromJson(cursor.getString(cursor.getColumnIndex("blocked")), new TypeToken<List<String>>() {
            }.getType());
        }

        sentMessagesCount = cursor.getInt(cursor.getColumnIndex("sentMessagesCount"));

        receivedMessagesCount = cursor.getInt(cursor.getColumnIndex("receivedMessagesCount"));

        forcedOpen = cursor.getInt(cursor.getColumnIndex("isForcedOpen")) == 1;

        member = cursor.getInt(cursor.getColumnIndex("isMember")) == 1;

        invited = cursor.getInt(cursor.getColumnIndex("isInvited")) == 1;

    }

    /**
     * Delegates to updateFromJson, so a JSON object without chatId yields an item whose fields all
     * keep their initial values.
     */
    public ChatBoardItem(JSONObject boardItem) {
        updateFromJson(boardItem);
    }

    /**
     * Merges a server JSON object into this item. Fields guarded by isNull keep their current
     * value when the key is missing or JSON null, while the unguarded opt calls overwrite, e.g. a
     * missing isBlocking sets blocking to false and a missing newMessagesCounter sets it to 0. A
     * JSONException stops the merge where it occurs: fields assigned before it keep their new
     * values and the rest keep their old ones.
     */
    public void updateFromJson(JSONObject object) {

        try {
            // getString throws when the key is absent, so an object without chatId changes
            // nothing.
            chatId = object.getString("chatId");

            lastReceiveMessageDate = AppUtils.parseCalendar(object.optString("lastReceiveMessageDate"));

            newMessagesCounter = object.optInt("newMessagesCounter");

            // The profile is read from the key withSmallUserProfile; a missing or non-object value
            // leaves the current profile in place.
            JSONObject userProfileJson = object.optJSONObject("withSmallUserProfile");
            if (userProfileJson != null)
                userProfile = new WPRFetisher(userProfileJson);

            sendPlayAvailable = object.optBoolean("isSendPlayAvailable");

            withUserFavorite = object.optBoolean("isWithUserFavorite");

            blocking = object.optBoolean("isBlocking");

            blocked = object.optBoolean("isBlocked");

            // A missing status defaults to ACTIVE's code and so becomes ACTIVE, while a present
            // but unlisted code, e.g. 12, becomes UNKNOWN.
            status = Status.get(object.optInt("status", Status.ACTIVE.getCode()));

            // mergeJson is applied to a new ChatMessage, so nothing from the previous last message
            // carries over.
            if (!object.isNull("lastMessageReceived")){
                lastMessageReceived = new ChatMessage();
                lastMessageReceived.mergeJson(object.getJSONObject("lastMessageReceived"));
            }

            if (!object.isNull("lastMissedCall"))
                lastMissedCall = AppUtils.parseCalendar(object.optString("lastMissedCall", null));

            // A missing chatType becomes DEFAULT, but a present code with no constant, e.g. 3,
            // sets chatType to null.
            chatType = ChatType.get(object.optInt("chatType", ChatType.DEFAULT.getCode()));

            if (!object.isNull("name")) {
                name = object.optString("name");
            }

            if (!object.isNull("ownerId")) {
                ownerId = object.optString("ownerId");
            }

            if (!object.isNull("image")) {
                image = object.optString("image");
            }

            if (!object.isNull("activityId")) {
                activityId = object.getString("activityId");
            }

            if (!object.isNull("eventId")) {
                eventId = object.getString("eventId");
            }

            publicChat = object.optBoolean("isPublic");

            if (!object.isNull("publicGroupId")) {
                publicGroupId = object.optString("publicGroupId", null);
            }

            if (!object.isNull("firstMessageAfterJoin")) {
                firstMessageAfterJoin = object.optString("firstMessageAfterJoin", null);
            }

            // The existing list is cleared first, then refilled with the server's entries.
            if (!object.isNull("admins")) {
                JSONArray adminsArray = object.getJSONArray("admins");
                admins.clear();
                for (int i = 0; i < adminsArray.length(); i++) {

                        admins.add(adminsArray.getString(i));

                }
            }

            // Unlike admins, entries that are empty strings are left out of blockedUsers.
            if (!object.isNull("blocked")) {
                JSONArray blockedArray = object.getJSONArray("blocked");
                blockedUsers.clear();
                for (int i = 0; i < blockedArray.length(); i++) {
                    if (blockedArray.getString(i) != null && !blockedArray.getString(i).isEmpty()) {
                        blockedUsers.add(blockedArray.getString(i));
                    }
                }
            }

            sentMessagesCount = object.optInt("sentMessagesCount");

            receivedMessagesCount = object.optInt("receivedMessagesCount");

            forcedOpen = object.optBoolean("isForcedOpen");

            member = object.optBoolean("isMember");

            invited = object.optBoolean("isInvited");

            // optJSONArray returns null when the key is missing or not an array, and the current
            // invited list is then kept as it is.
            JSONArray invitedArray = object.optJSONArray("invitedUserIds");
            if (invitedArray != null) {
                invitedUserIds.clear();
                for (int i = 0; i < invitedArray.length(); i++)
                    invitedUserIds.add(invitedArray.getString(i));
            }

            // Besides the Parcel constructor, this is the only assignment of mutedUntil, since it
            // has no setter.
            if (!object.isNull("mutedUntil"))
                mutedUntil = AppUtils.parseCalendar(object.optString("mutedUntil"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public Calendar getLastReceiveMessageDate() {
        return lastReceiveMessageDate;
    }

    public void setLastReceiveMessageDate(Calendar lastReceiveMessageDate) {
        this.lastReceiveMessageDate = lastReceiveMessageDate;
    }

    public int getNewMessagesCounter() {
        return newMessagesCounter;
    }

    public void setNewMessagesCounter(int newMessagesCounter) {
        this.newMessagesCounter = newMessagesCounter;
    }

    public ChatMessage getLastMessageReceived() {
        return lastMessageReceived;
    }

    public void setLastMessageReceived(ChatMessage lastMessageReceived) {
        this.lastMessageReceived = lastMessageReceived;
    }

    public WPRFetisher getUserProfile() {
        return userProfile;
    }


    public String getPublicGroupId() {
        return publicGroupId;
    }


    public boolean isSendPlayAvailable() {
        return sendPlayAvailable;
    }

    public void setSendPlayAvailable(boolean sendPlayAvailable) {
        this.sendPlayAvailable = sendPlayAvailable;
    }

    public boolean isWithUserFavorite() {
        return withUserFavorite;
    }

    public void setWithUserFavorite(boolean withUserFavorite) {
        this.withUserFavorite = withUserFavorite;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setMember(boolean member) {
        this.member = member;
    }


    public boolean isInvited() {
        return invited;
    }

    public void setInvited(boolean invited) {
        this.invited = invited;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getEventId() {
        return eventId;
    }

    public boolean isPublicChat() {
        return publicChat;
    }

    public String getFirstMessageAfterJoin() {
        return firstMessageAfterJoin;
    }

    public void setFirstMessageAfterJoin(String firstMessageAfterJoin) {
        this.firstMessageAfterJoin = firstMessageAfterJoin;
    }

    /**
     * Returns the item's own list, not a copy, so changes made through it show up in this item and
     * in what toContentValues and writeToParcel write; the same holds for getInvitedUserIds and
     * getBlockedUsers.
     */
    public ArrayList<String> getAdmins() {
        return admins;
    }

    public ArrayList<String> getInvitedUserIds() {
        return invitedUserIds;
    }

    public Calendar getMutedUntil() {
        return mutedUntil;
    }

    public ArrayList<String> getBlockedUsers() {
        return blockedUsers;
    }

    public int getSentMessagesCount() {
        return sentMessagesCount;
    }

    public void incrementSentMessagesCount() {
        sentMessagesCount ++;
    }

    public int getReceivedMessagesCount() {
        return receivedMessagesCount;
    }

    public void setReceivedMessagesCount(int receivedMessagesCount) {
        this.receivedMessagesCount = receivedMessagesCount;
    }

    /**
     * 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isForcedOpen() {
        return forcedOpen;
    }

    public void setForcedOpen(boolean forcedOpen) {
        this.forcedOpen = forcedOpen;
    }

    /**
     * Writes fields in a fixed order that the private Parcel constructor reads back in exactly the
     * same order; adding, removing or reordering a write here needs the same change there, or
     * every later field is read from the wrong position.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(chatId);
        // Parcels use 0 for a missing date, unlike the -1 stored in the database; the Parcel
        // constructor turns 0 back into null.
        out.writeLong(lastReceiveMessageDate != null ? lastReceiveMessageDate.getTimeInMillis() : 0);
        out.writeParcelable(userProfile, flags);
        out.writeParcelable(lastMessageReceived, flags);
        out.writeLong(lastMissedCall != null ? lastMissedCall.getTimeInMillis() : 0);
        out.writeByte((byte) (sendPlayAvailable ? 1 : 0));
        out.writeByte((byte) (withUserFavorite ? 1 : 0));
        out.writeByte((byte) (blocking ? 1 : 0));
        out.writeByte((byte) (blocked ? 1 : 0));
        // Status already uses -1 for UNKNOWN, so a null status needs another marker,
        // Integer.MIN_VALUE; ChatType has no -1 code, so -1 marks a null chat type.
        out.writeInt(status != null ? status.getCode() : Integer.MIN_VALUE);
        out.writeInt(chatType != null ? chatType.getCode() : -1);
        out.writeString(name);
        out.writeString(ownerId);
        out.writeString(image);
        out.writeString(activityId);
        out.writeString(eventId);
        out.writeByte((byte) (publicChat ? 1 : 0));
        out.writeString(publicGroupId);
        out.writeString(firstMessageAfterJoin);
        // A null list is written as null by writeSerializable and comes back null.
        out.writeSerializable(admins);
        out.writeSerializable(blockedUsers);
        out.writeInt(sentMessagesCount);
        out.writeInt(receivedMessagesCount);
        out.writeByte((byte) (forcedOpen ? 1 : 0));
        out.writeByte((byte) (member ? 1 : 0));
        out.writeByte((byte) (invited ? 1 : 0));
        out.writeSerializable(invitedUserIds);
        out.writeLong(mutedUntil != null ? mutedUntil.getTimeInMillis() : 0);
    }

    /**
     * Android uses CREATOR to rebuild items from a parcel, and newArray to size arrays of them.
     */
    public static final Parcelable.Creator<ChatBoardItem> CREATOR
            = new Parcelable.Creator<ChatBoardItem>() {
        @Override
        public ChatBoardItem createFromParcel(Parcel in) {
            return new ChatBoardItem(in);
        }

        @Override
        public ChatBoardItem[] newArray(int size) {
            return new ChatBoardItem[size];
        }

    };

    private ChatBoardItem(Parcel in) {
        chatId = in.readString();
        long ms = in.readLong();
        if (ms != 0) {
            lastReceiveMessageDate = Calendar.getInstance();
            lastReceiveMessageDate.setTimeInMillis(ms);
        }
        userProfile = in.readParcelable(WPRFetisher.class.getClassLoader());
        lastMessageReceived = in.readParcelable(ChatMessage.class.getClassLoader());
        ms = in.readLong();
        if (ms != 0) {
            lastMissedCall = Calendar.getInstance();
            lastMissedCall.setTimeInMillis(ms);
        }
        sendPlayAvailable = in.readByte() != 0;
        withUserFavorite = in.readByte() != 0;
        blocking = in.readByte() != 0;
        blocked = in.readByte() != 0;
        // Integer.MIN_VALUE and -1 mark a missing status and chat type
        int code = in.readInt();
        if (code != Integer.MIN_VALUE)
            status = Status.get(code);
        code = in.readInt();
        // A null status round-trips as null, but a null chat type comes back as DEFAULT, because
        // the field initializer has already run when this check skips the assignment.
        if (code != -1) {
            chatType = ChatType.get(code);
        }
        name = in.readString();
        ownerId = in.readString();
        image = in.readString();
        activityId = in.readString();
        eventId = in.readString();
        publicChat = in.readByte() != 0;
        publicGroupId = in.readString();
        firstMessageAfterJoin = in.readString();
        // The values were written as ArrayList<String> by writeSerializable, so they come back as
        // ArrayLists, or null if a null list was written.
        admins = (ArrayList<String>) in.readSerializable();
        blockedUsers = (ArrayList<String>) in.readSerializable();
        sentMessagesCount = in.readInt();
        receivedMessagesCount = in.readInt();
        forcedOpen = in.readByte() != 0;
        member = in.readByte() != 0;
        invited = in.readByte() != 0;
        invitedUserIds = (ArrayList<String>) in.readSerializable();
        ms = in.readLong();
        if (ms != 0) {
            mutedUntil = Calendar.getInstance();
            mutedUntil.setTimeInMillis(ms);
        }


    }

    /**
     * Does not check for duplicates, so adding the same id twice stores it twice; the list is
     * created here if reading a parcel left it null.
     */
    public void addBlockedUser(String userId){
        if (blockedUsers == null)
            blockedUsers = new ArrayList<String>();
        blockedUsers.add(userId);
    }

    /**
     * ArrayList.remove(Object) removes only the first matching entry, so an id added twice needs
     * two calls, and an absent id leaves the list unchanged.
     */
    public void removeBlockedUser(String userId){
        if (blockedUsers != null)
            blockedUsers.remove(userId);
    }


    /**
     * Maps each stored field to its column in chatBoardItem; the Cursor constructor reads the same
     * column names back, so a renamed key must change in both places.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("chatId", chatId);
        // -1 marks a missing date, the value the Cursor constructor turns back into null.
        values.put("lastReceiveMessageDate", lastReceiveMessageDate != null ? lastReceiveMessageDate.getTimeInMillis() : -1);
        values.put("newMessagesCounter", newMessagesCounter);
        try {
            // If serialising the profile throws, no withUserProfile value is put, so an update
            // leaves the stored profile as it was and an insert does not set that column.
            values.put("withUserProfile", userProfile != null ? userProfile.toJsonFull().toString() : null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        values.put("lastMessageReceived", lastMessageReceived != null ? lastMessageReceived.toMergedJson().toString() : null);
        values.put("lastMissedCall", lastMissedCall != null ? lastMissedCall.getTimeInMillis() : -1);
        values.put("isSendPlayAvailable", sendPlayAvailable);
        values.put("isWithUserFavorite", withUserFavorite);
        values.put("isBlocking", blocking);
        values.put("isBlocked", blocked);
        // A null status is stored as UNKNOWN's code -1 and a null chat type as DEFAULT's code 0,
        // so reading the row back gives UNKNOWN and DEFAULT rather than null.
        values.put("status", status != null ? status.getCode() : Status.UNKNOWN.getCode());
        values.put("chatType", chatType != null ? chatType.getCode() : ChatType.DEFAULT.getCode());
        values.put("name", name);
        values.put("ownerId", ownerId);
        values.put("image", image);
        values.put("activityId", activityId);
        values.put("eventId", eventId);
        values.put("isPublic", publicChat);
        values.put("publicGroupId", publicGroupId);
        values.put("firstMessageAfterJoin", firstMessageAfterJoin);
        // Lists are stored as JSON array text, which the Cursor constructor parses back with Gson.
        values.put("admins", admins != null ? new JSONArray(admins).toString() : null);
        values.put("blocked", blockedUsers != null ? new JSONArray(blockedUsers).toString() : null);
        values.put("sentMessagesCount", sentMessagesCount);
        values.put("receivedMessagesCount", receivedMessagesCount);
        values.put("isForcedOpen", forcedOpen);
        values.put("isMember", member);
        values.put("isInvited", invited);
        // Each row also records the current user's id taken from GlobalData; the Cursor
        // constructor does not read this column back.
        values.put("myUserId", GlobalData.getGlobal().getMySelf().getUserId());

        return values;
    }


    /**
     * Updates the row whose chatId matches when one exists and inserts a new row otherwise, so
     * saving the same chat again updates its row rather than adding another.
     */
    public void save(SQLiteDatabase db) {
        if( AppDatabaseHelper.rowExists(db, "chatBoardItem", "chatId", chatId) )
            update(db);
        else
            insert(db);
    }

    public void insert(SQLiteDatabase db) {
        db.insert("chatBoardItem", null, toContentValues());
    }

    public void update(SQLiteDatabase db) {
        // chatId is passed as a bound argument, and update and delete act on every row whose
        // chatId matches.
        db.update("chatBoardItem", toContentValues(), "chatId=?", new String[] { chatId });
    }

    public void delete(SQLiteDatabase db) {
        db.delete("chatBoardItem", "chatId=?", new String[] { chatId });
    }
}
