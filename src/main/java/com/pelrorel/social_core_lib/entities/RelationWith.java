/*
 * Models a relation between two users, with a pending or approved status, a creation date and an
 * integer type. It is filled from JSON, copied field by field, compared by identity fields, and
 * parceled. Equality and hashing use only the user ids, the username and the type. The type also
 * builds translation keys for the partner labels.
 */
package com.pelrorel.social_core_lib.entities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelrorel.social_core_lib.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RelationWith implements Parcelable {

    /**
     * get returns null for codes other than 1 and 2, so status can be null after loading or
     * unparceling.
     */
    public enum RelationStatus {
        PENDING(1),
        APPROVED(2) ;

        private int code;
        private static final Map<Integer, RelationStatus> lookup = new HashMap<Integer, RelationStatus>();
        static {
            for(RelationStatus s : EnumSet.allOf(RelationStatus.class))
                lookup.put(s.getCode(), s);
        }
        RelationStatus(int value) {
            this.code = value;
        }

        public int getCode() {
            return code;
        }

        public static RelationStatus get(int code) {
            return lookup.get(code);
        }
    }

    private String userId;
    private String withUserId;
    private String username;
    private RelationStatus status;
    private String sentNotificationMsgId;
    private Calendar dateCreated;
    private int type;

    /**
     * A new, unloaded relation starts as PENDING.
     */
    public RelationWith() {
        status = RelationStatus.PENDING;
    }

    public RelationWith(JSONObject json) {
        loadFromJson(json);
    }

    /**
     * Copies every field except dateCreated, which is set to null rather than shared with the
     * source.
     */
    public RelationWith(RelationWith o) {
        this.userId = o.userId;
        this.withUserId = o.withUserId;
        this.username = o.username;
        this.status = o.status;
        this.sentNotificationMsgId = o.sentNotificationMsgId;
        this.dateCreated = null;
        this.type = o.type;
    }

    public void loadFromJson(JSONObject json) {
        this.userId = json.optString("userId");
        this.withUserId = json.optString("withUserId");
        this.username = json.optString("username");
        // A missing "status" defaults to 1, which is PENDING. An unknown code such as 3 gives a
        // null status.
        this.status = RelationStatus.get(json.optInt("status", 1));
        this.sentNotificationMsgId = json.optString("sentNotificationMsgId");
        // When the key is missing, optString passes "" to AppUtils.parseCalendar.
        this.dateCreated = AppUtils.parseCalendar(json.optString("dateCreated"));
        this.type = json.optInt("type");
    }

    /**
     * Builds the translation key from the type; for example, type 2 looks up "partner_2".
     */
    public String getPartnerLabel(Context context) {
        return AppUtils.translate(context, "partner_" + type);
    }

    public String getPartnerWithLabel(Context context) {
        return AppUtils.translate(context, "partnerwith_" + type);
    }

    /**
     * A null list returns null. Each entry goes through the copy constructor, so the copies have
     * no dateCreated.
     */
    public static ArrayList<RelationWith> copyList(ArrayList<RelationWith> list) {
        if (list == null)
            return null;
        ArrayList<RelationWith> newList = new ArrayList<>();
        for (RelationWith rw : list) {
            newList.add(new RelationWith(rw));
        }
        return newList;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public RelationStatus getStatus() {
        return status;
    }

    public void setStatus(RelationStatus status) {
        this.status = status;
    }

    public void setSentNotificationMsgId(String sentNotificationMsgId) {
        this.sentNotificationMsgId = sentNotificationMsgId;
    }

    public void setDateCreated(Calendar dateCreated) {
        this.dateCreated = dateCreated;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getWithUserId() {
        return withUserId;
    }

    public void setWithUserId(String withUserId) {
        this.withUserId = withUserId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(withUserId);
        dest.writeString(username);
        // A null status, for instance after loading an unknown status code, is written as -1.
        dest.writeInt(status != null ? status.getCode() : -1);
        dest.writeString(sentNotificationMsgId);
        // The Calendar is written as a generic value and cast back on read.
        dest.writeValue(dateCreated);
        dest.writeInt(type);
    }

    /**
     * Compares userId, withUserId, username and type only, so relations that differ only in
     * status, date or message id are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof RelationWith)) {
            return false;
        }
        RelationWith otherRelationWith = (RelationWith) other;
        return  AppUtils.equalsNullable(userId, otherRelationWith.userId) &&
                AppUtils.equalsNullable(withUserId, otherRelationWith.withUserId) &&
                AppUtils.equalsNullable(username, otherRelationWith.username) &&
                type == otherRelationWith.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares, so equal relations always have equal
        // hashes.
        return Arrays.hashCode(new Object[] { userId, withUserId, username, type });
    }

    protected RelationWith(Parcel in) {
        userId = in.readString();
        withUserId = in.readString();
        username = in.readString();
        // The -1 written for a null status matches no constant, so get turns it back into null.
        status = RelationStatus.get(in.readInt());
        sentNotificationMsgId = in.readString();
        dateCreated = (Calendar) in.readValue(Calendar.class.getClassLoader());
        type = in.readInt();
    }

    public static final Creator<RelationWith> CREATOR = new Creator<RelationWith>() {
        @Override
        public RelationWith createFromParcel(Parcel source) {
            return new RelationWith(source);
        }

        @Override
        public RelationWith[] newArray(int size) {
            return new RelationWith[size];
        }
    };
}
