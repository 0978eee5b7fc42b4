/*
 * Describes a group as received as server JSON, passed between Android components as a Parcelable,
 * and sorted by member count with the largest first. The parcel constructor reads fields in
 * exactly the order writeToParcel writes them, with one byte per boolean and a 0x01/0x00 byte
 * before each list to mark present or null. A new field must therefore be added at the same
 * position in both. populate fills the fields from JSON and supplies defaults for missing keys.
 * Two nested enums map integer codes to statuses and list types through static lookup maps.
 */
package com.pelrorel.social_core_lib.chatutils;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelrorel.social_core_lib.utils.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comparable is raw, so compareTo casts its argument; comparing with anything other than a
 * PublicGroup throws ClassCastException.
 */
public class PublicGroup implements Parcelable, Comparable {
    protected PublicGroup(Parcel in) {
        groupId = in.readString();
        // Calendar is Serializable, so writeValue stores it, or null, in a form readValue turns
        // back into a Calendar.
        createDate = (Calendar)in.readValue(Calendar.class.getClassLoader());
        updateDate = (Calendar)in.readValue(Calendar.class.getClassLoader());
        ownerId = in.readString();
        imageUrl = in.readString();
        chatId = in.readString();
        momentCategory = in.readInt();
        name = in.readString();
        description = in.readString();
        // 0x01 means writeToParcel wrote a list next; 0x00 means the list was null and nothing
        // follows for it.
        if (in.readByte() == 0x01) {
            membersPics = new ArrayList<String>();
            in.readList(membersPics, String.class.getClassLoader());
        } else {
            membersPics = null;
        }
        member = in.readByte() != 0x00;
        membersCount = in.readInt();
        type = in.readInt();
        sendPush = in.readByte() != 0x00;
        maxMembers = in.readInt();
        if (in.readByte() == 0x01) {
            tags = new ArrayList<String>();
            in.readList(tags, String.class.getClassLoader());
        } else {
            tags = null;
        }
        requestedToJoin = in.readByte() != 0x00;
        createdByUser = in.readByte() != 0x00;
        // GroupStatus.get returns null for a code it does not know; writeToParcel writes a null
        // status as the code of ALL.
        status = GroupStatus.get(in.readInt());
        if (in.readByte() == 0x01) {
            joinRequests = new ArrayList<String>();
            in.readList(joinRequests, String.class.getClassLoader());
        } else {
            joinRequests = null;
        }
        blocked = in.readByte() != 0x00;
        invited = in.readByte() != 0x00;
        if (in.readByte() == 0x01) {
            categories = new ArrayList<Integer>();
            in.readList(categories, Integer.class.getClassLoader());
        } else {
            categories = null;
        }
        listType = ListType.get(in.readInt());
        chatImageUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(groupId);
        dest.writeValue(createDate);
        dest.writeValue(updateDate);
        dest.writeString(ownerId);
        dest.writeString(imageUrl);
        dest.writeString(chatId);
        dest.writeInt(momentCategory);
        dest.writeString(name);
        dest.writeString(description);
        if (membersPics == null) {
            dest.writeByte((byte)0x00);
        } else {
            dest.writeByte((byte)0x01);
            dest.writeList(membersPics);
        }
        dest.writeByte((byte) (member ? 0x01 : 0x00));
        dest.writeInt(membersCount);
        dest.writeInt(type);
        dest.writeByte((byte) (sendPush ? 0x01 : 0x00));
        dest.writeInt(maxMembers);
        if (tags == null) {
            dest.writeByte((byte)0x00);
        } else {
            dest.writeByte((byte)0x01);
            dest.writeList(tags);
        }
        dest.writeByte((byte) (requestedToJoin ? 0x01 : 0x00));
        dest.writeByte((byte) (createdByUser ? 0x01 : 0x00));
        // A null status travels as code 0, so the receiving side gets ALL rather than null.
        dest.writeInt(status != null ? status.getCode() : GroupStatus.ALL.getCode());
        if (joinRequests == null) {
            dest.writeByte((byte)0x00);
        } else {
            dest.writeByte((byte)0x01);
            dest.writeList(joinRequests);
        }
        dest.writeByte((byte) (blocked ? 0x01 : 0x00));
        dest.writeByte((byte) (invited ? 0x01 : 0x00));
        if (categories == null) {
            dest.writeByte((byte)0x00);
        } else {
            dest.writeByte((byte)0x01);
            dest.writeList(categories);
        }
        dest.writeInt(listType.getCode());
        dest.writeString(chatImageUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android's Parcel looks up this static field to rebuild objects through the protected parcel
     * constructor.
     */
    public static final Parcelable.Creator<PublicGroup> CREATOR = new Parcelable.Creator<PublicGroup>() {
        @Override
        public PublicGroup createFromParcel(Parcel in) {
            return new PublicGroup(in);
        }

        @Override
        public PublicGroup[] newArray(int size) {
            return new PublicGroup[size];
        }
    };

    public PublicGroup(JSONObject json) {
        populate(json);
    }

    private void populate(JSONObject json) {
        // optString gives "" for a missing key, so missing string fields become empty strings.
        groupId = json.optString("id");
        createDate = AppUtils.parseCalendar(json.optString("createDate"));
        updateDate = AppUtils.parseCalendar(json.optString("updateDate"));
        ownerId = json.optString("ownerId");
        imageUrl = json.optString("imageUrl");
        chatId = json.optString("chatId");
        name = json.optString("name");
        description = json.optString("description");
        momentCategory = json.optInt("momentCategory");
        member = json.optBoolean("isMember");
        membersCount = json.optInt("membersCount");
        type = json.optInt("type");
        sendPush = json.optBoolean("isSendPush");
        // maxMembers is the one number with a fallback, 3000; the other optInt calls give 0 when
        // the key is missing.
        maxMembers = json.optInt("maxMembers", 3000);
        // A missing status becomes ALL, but an unknown code gives null from GroupStatus.get.
        status = GroupStatus.get(json.optInt("status", GroupStatus.ALL.getCode()));

        try {
            // Appends to the list created at field initialization, so a missing or null key leaves
            // it empty rather than null. A non-array value throws, is printed, and leaves the list
            // as filled so far.
            if (!json.isNull("membersPics")) {
                JSONArray array = json.getJSONArray("membersPics");
                for (int i = 0; i < array.length(); i++) {
                    membersPics.add(array.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Unlike membersPics, tags stays null when the key is missing; empty strings in the
            // array are dropped.
            JSONArray array = json.optJSONArray("tags");
            if (array != null) {
                tags = new ArrayList<String>();
                for (int i = 0; i < array.length(); i++) {
                    if (array.getString(i) != null && !array.getString(i).isEmpty()) {
                        tags.add(array.getString(i));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Stays null when the key is missing, just like tags.
            JSONArray array = json.optJSONArray("joinRequests");
            if (array != null) {
                joinRequests = new ArrayList<String>();
                for (int i =0; i < array.length(); i++) {
                    if (array.getString(i) != null) {
                        joinRequests.add(array.getString(i));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestedToJoin = json.optBoolean("isRequestedToJoin");
        createdByUser = json.optBoolean("isCreatedByUser");
        blocked = json.optBoolean("isBlocked");
        invited = json.optBoolean("isInvited");

        JSONArray array = json.optJSONArray("categories");
        if (array != null) {
            categories = new ArrayList<Integer>();
            for (int i = 0; i < array.length(); i++) {
                // optInt gives 0 for an entry that is not a number.
                categories.add(array.optInt(i));
            }
        }

        chatImageUrl = json.optString("chatImageUrl");
    }

    public String getGroupId() {
        return groupId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getChatId() {
        return chatId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<String> getMembersPics() {
        return membersPics;
    }

    public boolean isMember() {
        return member;
    }

    public void setMember(boolean val) {
        member = val;
    }

    public int getMembersCount() {
        return membersCount;
    }

    public void setMembersCount(int membersCount) {
        this.membersCount = membersCount;
    }

    public void setMemberFlag(boolean member) {
        this.member = member;
    }

    public boolean isSendPush() { return sendPush; }

    public int getMaxMembers() {
        return maxMembers;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public boolean isRequestedToJoin() {
        return requestedToJoin;
    }

    public void setRequestedToJoin(boolean requestedToJoin) {
        this.requestedToJoin = requestedToJoin;
    }

    public boolean isCreatedByUser() {
        return createdByUser;
    }

    /**
     * By-invitation groups: "type" 8 or listed as such.
     */
    public boolean isPrivate() {
        // populate never sets listType, so for a group built from JSON only the type field
        // decides; listType comes from setListType or a parcel.
        return type == ListType.BY_INVITATION_ONLY.getCode() || listType == ListType.BY_INVITATION_ONLY;
    }

    public GroupStatus getStatus() {
        return status;
    }

    public ArrayList<String> getJoinRequests() {
        return joinRequests;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public ArrayList<Integer> getCategories() {
        return categories;
    }

    public void setListType(ListType listType) {
        this.listType = listType;
    }

    public String getChatImageUrl() {
        return chatImageUrl;
    }

    private String groupId;
    private Calendar createDate;
    private Calendar updateDate;
    private String ownerId;
    private String imageUrl;
    private String chatId;
    private String name;
    private String description;
    /**
     * The only list created up front, so populate can append to it directly.
     */
    private ArrayList<String> membersPics = new ArrayList<String>();
    private boolean member;
    private int membersCount;
    private int type;
    private int momentCategory;
    private boolean sendPush;
    private int maxMembers;
    private ArrayList<String> tags;
    private boolean requestedToJoin;
    private boolean createdByUser;
    private GroupStatus status = GroupStatus.ALL;
    private ArrayList<String> joinRequests;
    private boolean blocked;
    private boolean invited;
    private ArrayList<Integer> categories;
    private ListType listType = ListType.ALL;
    private String chatImageUrl;

    @Override
    public int compareTo(Object another) {
        PublicGroup publicGroup = (PublicGroup)another;
        if (membersCount > publicGroup.getMembersCount())
            return -1;
        else if (membersCount < publicGroup.getMembersCount())
            return 1;
        return 0;
    }

    /**
     * The codes are not contiguous, with 10 for DELETED. get returns null for any code not listed,
     * such as 5.
     */
    public static enum GroupStatus {
        ALL(0),
        PENDING(1),
        ACTIVE(2),
        CLOSED(3),
        DECLINED(4),
        DELETED(10);

        private static final Map<Integer, GroupStatus> lookup = new HashMap<Integer, GroupStatus>();
        private int code;

        static {
            // Runs once when the enum is initialized, registering each constant under its code.
            for(GroupStatus d : EnumSet.allOf(GroupStatus.class))
                lookup.put(d.getCode(), d);
        }

        private GroupStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static GroupStatus get(int code) {
            return lookup.get(code);
        }
    }

    /**
     * Codes 2 and 7 are not mapped, so get returns null for them, as for any other unknown code.
     */
    public static enum ListType {
        ALL(1),
        GROUPS_I_MANAGE(3),
        GROUPS_I_PARTICIPATE_IN(4),
        MOST_POPULAR(5),
        LATEST(6),
        BY_INVITATION_ONLY(8),
        PUBLIC_ONLY(9);

        private static final Map<Integer, ListType> lookup = new HashMap<Integer, ListType>();
        private int code;

        static {
            for (ListType d : EnumSet.allOf(ListType.class))
                lookup.put(d.getCode(), d);
        }

        private ListType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static ListType get(int code) {
            return lookup.get(code);
        }
    }
}
