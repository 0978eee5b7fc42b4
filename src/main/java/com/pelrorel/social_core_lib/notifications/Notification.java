/*
 * Models one entry of the notifications list, built from a JSON object and passed between screens
 * as a Parcelable. The JSON constructor maps the numeric type and status to enums and keeps absent
 * ids null. It stores the "additional" entries as strings and builds the nested activity, event,
 * post and comment when present. writeToParcel and the Parcel constructor must handle the same
 * fields in the same order. Status and the additional map can change after construction, and
 * NotificationManager2 updates both.
 */
package com.pelrorel.social_core_lib.notifications;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelrorel.social_core_lib.entities.Event;
import com.pelrorel.social_core_lib.feed.Comment;
import com.pelrorel.social_core_lib.feed.Post;
import com.pelrorel.social_core_lib.useractivities.Activity;
import com.pelrorel.social_core_lib.utils.AppUtils;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * One entry of the notifications list (GETNOTIFICATIONS "value" items).
 */
public class Notification implements Parcelable {

    /**
     * Codes as sent in the JSON "type" field; get returns null for a code with no constant, such
     * as 0 or -1.
     */
    public enum NotificationType {
        ADD_NEW_ACTIVITY(1), JOINED_ACTIVITY(2), ACCEPT_ACTIVITY(3), ACTIVITY_REMINDER(4), ACTIVITY_REMINDER_OWNER(5),
        JOINED_OFFLINE_EVENT(6), ADD_NEW_IMAGE(7), LIKE(8), AMIGO_ADDED(9), AMIGO_ACCEPTED(10), INVITEE_JOINED_2_INV(11),
        RELATIONSHIP_REQUEST(12), RELATIONSHIP_REQUEST_APPROVE(13), USER_COMMENTED_MY_POST(14), USER_REPLIED_TO_MY_COMMENT(15),
        USER_LIKED_MY_COMMENT(16), USER_LIKED_MY_REPLY(17), GROUP_CLOSED(18), REQUEST_TO_JOIN_PUBLIC_GROUP(19),
        REQUEST_TO_JOIN_PUBLIC_GROUP_ACCEPTED(20), USER_BLOCKED_IN_GROUP(21), USER_UNBLOCKED_IN_GROUP(22),
        GROUP_MESSAGE_REMOVED(23), USER_REMOVED_FROM_GROUP(24), PUBLIC_GROUP_APPROVED(25), PUBLIC_GROUP_DECLINED(26),
        PRIVATE_PICTURE_REQUEST_PERMISSION(27), PRIVATE_PICTURE_GRANT_PERMISSION(28), PRIVATE_PICTURE_REVOKE_PERMISSION(29),
        FAVORITES_BOTH_SIDE(30);

        private int code;
        /**
         * Filled once in the static block from every constant, so get is a single map lookup.
         */
        private static final Map<Integer, NotificationType> lookup = new HashMap<Integer, NotificationType>();
        static {
            for (NotificationType s : EnumSet.allOf(NotificationType.class))
                lookup.put(s.getCode(), s);
        }

        NotificationType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static NotificationType get(int code) {
            return lookup.get(code);
        }
    }

    /**
     * Codes of the JSON "status" field; get likewise returns null for an unknown code.
     */
    public enum NotificationStatus {
        NEW(0), RECEIVED(1), APPROVED(2), DECLINED(3);

        private int code;
        private static final Map<Integer, NotificationStatus> lookup = new HashMap<Integer, NotificationStatus>();
        static {
            for (NotificationStatus s : EnumSet.allOf(NotificationStatus.class))
                lookup.put(s.getCode(), s);
        }

        NotificationStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static NotificationStatus get(int code) {
            return lookup.get(code);
        }
    }

    /**
     * The post and, for comment notifications, the comment the notification is about.
     */
    public static class PostData {
        /**
         * Set directly by Notification's constructors, since the class has no setters; either
         * field may stay null.
         */
        private Post post;
        private Comment comment;

        public Post getPost() {
            return post;
        }

        public Comment getComment() {
            return comment;
        }
    }

    private String id;
    private NotificationType type;
    private NotificationStatus status;
    private String text;
    private String userGeneratorId;
    private String username;
    private String profilePicture;
    private Calendar dateCreated;
    private String activityId;
    private String offlineEventId;
    private String referenceId;
    private String relatedUserId;
    /**
     * The JSON constructor stores every value as a string, though the map is typed Object.
     */
    private HashMap<String, Object> additional = new HashMap<String, Object>();
    private Activity activity;
    private Event offlineEvent;
    /**
     * Created up front so getPostData never returns null.
     */
    private PostData postData = new PostData();

    public Notification(JSONObject json) {
        id = json.optString("id");
        // A missing "type" reads as 0, which has no constant, so type is null.
        type = NotificationType.get(json.optInt("type"));
        // A missing "status" reads as 0, which is NEW.
        status = NotificationStatus.get(json.optInt("status"));
        text = json.optString("text");
        userGeneratorId = json.optString("userGeneratorId");
        username = json.optString("username");
        // The isNull guard keeps org.json from turning a JSON null into the text "null"; a missing
        // key also counts as null.
        if (!json.isNull("profilePicture"))
            profilePicture = AppUtils.prefixWithMediaUrl(json.optString("profilePicture"));
        dateCreated = AppUtils.parseCalendar(json.optString("dateCreated"));
        // A missing or unparseable date falls back to the construction time, which keeps
        // dateCreated non-null for writeToParcel.
        if (dateCreated == null)
            dateCreated = Calendar.getInstance();
        // Same guard: a JSON null or missing key gives a null id rather than a string.
        activityId = json.isNull("activityId") ? null : json.optString("activityId");
        offlineEventId = json.isNull("offlineEventId") ? null : json.optString("offlineEventId");
        referenceId = json.isNull("referenceId") ? null : json.optString("referenceId");
        relatedUserId = json.isNull("relatedUserId") ? null : json.optString("relatedUserId");
        JSONObject additionalJson = json.optJSONObject("additional");
        if (additionalJson != null) {
            Iterator<String> keys = additionalJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Nested objects and arrays are kept as their JSON text by optString.
                additional.put(key, additionalJson.optString(key));
            }
        }
        // Each nested object is built only when the key holds a JSON object.
        if (json.optJSONObject("activity") != null)
            activity = new Activity(json.optJSONObject("activity"));
        if (json.optJSONObject("offlineEvent") != null)
            offlineEvent = new Event(json.optJSONObject("offlineEvent"));
        if (json.optJSONObject("post") != null)
            postData.post = new Post(json.optJSONObject("post"));
        if (json.optJSONObject("comment") != null)
            postData.comment = new Comment(json.optJSONObject("comment"));
    }

    public String getId() {
        return id;
    }

    public NotificationType getType() {
        return type;
    }

    public NotificationStatus getStatus() {
        return status;
    }

    public void setStatus(NotificationStatus status) {
        this.status = status;
    }

    public String getText() {
        return text;
    }

    public String getUserGeneratorId() {
        return userGeneratorId;
    }

    public String getUsername() {
        return username;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public Calendar getDateCreated() {
        return dateCreated;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getOfflineEventId() {
        return offlineEventId;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public String getRelatedUserId() {
        return relatedUserId;
    }

    public HashMap<String, Object> getAdditional() {
        return additional;
    }

    public Activity getActivity() {
        return activity;
    }

    public Event getOfflineEvent() {
        return offlineEvent;
    }

    public PostData getPostData() {
        return postData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        // -1 stands for a null enum; get(-1) finds no constant, so null survives the round trip.
        dest.writeInt(type != null ? type.getCode() : -1);
        dest.writeInt(status != null ? status.getCode() : -1);
        dest.writeString(text);
        dest.writeString(userGeneratorId);
        dest.writeString(username);
        dest.writeString(profilePicture);
        // Relies on dateCreated being non-null, which both constructors ensure.
        dest.writeLong(dateCreated.getTimeInMillis());
        dest.writeString(activityId);
        dest.writeString(offlineEventId);
        dest.writeString(referenceId);
        dest.writeString(relatedUserId);
        dest.writeMap(additional);
        dest.writeParcelable(activity, flags);
        dest.writeParcelable(offlineEvent, flags);
        dest.writeParcelable(postData.post, flags);
        dest.writeParcelable(postData.comment, flags);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; changing one side alone
     * misaligns every later field.
     */
    protected Notification(Parcel in) {
        id = in.readString();
        type = NotificationType.get(in.readInt());
        status = NotificationStatus.get(in.readInt());
        text = in.readString();
        userGeneratorId = in.readString();
        username = in.readString();
        profilePicture = in.readString();
        // The date comes back as milliseconds set on a fresh Calendar in the default time zone.
        dateCreated = Calendar.getInstance();
        dateCreated.setTimeInMillis(in.readLong());
        activityId = in.readString();
        offlineEventId = in.readString();
        referenceId = in.readString();
        relatedUserId = in.readString();
        // Fills the existing additional map rather than replacing it.
        in.readMap(additional, Notification.class.getClassLoader());
        activity = in.readParcelable(Activity.class.getClassLoader());
        offlineEvent = in.readParcelable(Event.class.getClassLoader());
        postData.post = in.readParcelable(Post.class.getClassLoader());
        postData.comment = in.readParcelable(Comment.class.getClassLoader());
    }

    public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel in) {
            return new Notification(in);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };
}
