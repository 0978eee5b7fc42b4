/*
 * Holds one feed post and fills it from one of three sources: a Parcel, a FileModel, or a JSON
 * object. JSON input goes through fromJson, which can also be called on an existing instance to
 * refill it. writeToParcel and the Parcel constructor must handle the fields in the same order,
 * and CREATOR connects them for Android. The nested MediaType2 enum maps integer codes to media
 * types through a static lookup map.
 */
package com.pelrorel.social_core_lib.feed;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelrorel.social_core_lib.entities.FileModel;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A post in the feed.
 */
public class Post implements Parcelable {
    /**
     * Neither parcelled nor read from JSON, so a Post rebuilt from a Parcel or JSON starts visible
     * again and only setVisible changes it.
     */
    private boolean visible = true;

    private String postId;
    private String userId;
    private MediaType2 mediaType;
    private Calendar dateCreated;
    private Calendar dateModified;
    private String itemUrl;
    private int category;
    private int likesCounter;
    private boolean liked;
    private int commentsCounter;
    private String competitionId;
    private int competitionPlace;
    private String competitionName;
    private String eventId;
    private String eventName;
    private String description;

    /**
     * Set only from the JSON "size" object; the FileModel constructor leaves width and height at
     * 0, as it does competitionPlace and competitionName.
     */
    private int width;
    private int height;

    /**
     * Constructor for parcel.
     *
     * @param p the parcel.
     */
    protected Post(Parcel p) {
        // Each read must match writeToParcel's order exactly; swapping two reads would shift every
        // later field onto the wrong value.
        postId = p.readString();
        userId = p.readString();
        // MediaType2.get returns null for a code it does not know, and writeToParcel then writes
        // -1 so the null type survives the round trip.
        mediaType = MediaType2.get(p.readInt());
        // Pairs with writeValue in writeToParcel, which also carries a null date through the round
        // trip.
        dateCreated = (Calendar) p.readValue(Calendar.class.getClassLoader());
        dateModified = (Calendar) p.readValue(Calendar.class.getClassLoader());
        itemUrl = p.readString();
        category = p.readInt();
        likesCounter = p.readInt();
        // The liked flag travels as a single byte, 1 for true and 0 for false.
        liked = p.readByte() != 0;
        commentsCounter = p.readInt();
        competitionId = p.readString();
        competitionPlace = p.readInt();
        competitionName = p.readString();
        eventId = p.readString();
        eventName = p.readString();
        description = p.readString();
        width = p.readInt();
        height = p.readInt();

    }

    /**
     * Constructor for use with file model.
     *
     * @param fi the file model.
     */
    public Post(FileModel fi) {
        postId = fi.getId();
        userId = fi.getUserId();
        // A FileModel always becomes an image post here, whatever the file holds.
        mediaType = MediaType2.IMAGE;
        dateCreated = fi.getDateCreated();
        dateModified = fi.getDateModified();
        itemUrl = fi.getFullImage();
        // Only the category's integer code is kept, matching the int read from JSON and the
        // Parcel.
        category = fi.getFileCategory().getCode();
        likesCounter = fi.getLikesCounter();
        commentsCounter = fi.getCommentsCounter();
        competitionId = fi.getCompetitionId();
        eventId = fi.getEventId();
        eventName = fi.getEventName();
        description = fi.getDescription();
        // Computed from the current user's like list in GlobalData, so that user must already be
        // loaded when this constructor runs.
        liked = GlobalData.getGlobal().getMySelf().getMyLikes().contains(fi.getId());
    }

    /**
     * Constructor for the json object.
     *
     * @param jo the json object.
     */
    public Post(JSONObject jo) {
        fromJson(jo);
    }

    /**
     * Inflate this object from json.
     *
     * @param jo the json to inflate from.
     */
    public void fromJson(JSONObject jo) {
        // optString gives an empty string for a missing key, so an absent id becomes "" rather
        // than null.
        postId = jo.optString("id");
        userId = jo.optString("userId");
        // A missing mediaType falls back to 0, which is IMAGE; a code outside 0 to 3, such as 7,
        // leaves mediaType null.
        mediaType = MediaType2.get(jo.optInt("mediaType", 0));
        // isNull is true for a missing key and for JSON null, so the date keeps its earlier value
        // (null on a new object) instead of being parsed.
        if (!jo.isNull("dateCreated")) {
            dateCreated = AppUtils.parseCalendar(jo.optString("dateCreated"));
        }
        if (!jo.isNull("dateModified")) {
            dateModified = AppUtils.parseCalendar(jo.optString("dateModified"));
        }

        itemUrl = jo.optString("itemUrl");
        // Missing numeric fields become 0 and a missing isILike becomes false.
        category = jo.optInt("category");
        likesCounter = jo.optInt("likesCounter");
        liked = jo.optBoolean("isILike");
        commentsCounter = jo.optInt("commentsCounter");
        // Guarded like the dates, so a null competitionId keeps the previous value when refilling
        // an existing Post.
        if (!jo.isNull("competitionId")) {
            competitionId = jo.optString("competitionId");
        }
        competitionPlace = jo.optInt("competitionPlace");
        // If "size" is absent, width and height keep their previous values rather than being reset
        // to 0.
        JSONObject size = jo.optJSONObject("size");
        competitionName = jo.optString("competitionName");
        eventId = jo.optString("eventId");
        eventName = jo.optString("eventName");
        description = jo.optString("description");
        if (size != null) {
            width = size.optInt("width");
            height = size.optInt("height");
        }
    }

    public String getPostId() {
        return postId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Calendar getDateCreated() {
        return dateCreated;
    }

    public String getItemUrl() {
        return itemUrl;
    }

    public int getCategory() {
        return category;
    }

    public int getLikesCounter() {
        return likesCounter;
    }

    public void setLikesCounter(int likesCounter) {
        this.likesCounter = likesCounter;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public int getCommentsCounter() {
        return commentsCounter;
    }

    public void setCommentsCounter(int commentsCounter) {
        this.commentsCounter = commentsCounter;
    }

    public String getCompetitionId() {
        return competitionId;
    }

    public int getCompetitionPlace() {
        return competitionPlace;
    }

    public String getCompetitionName() {
        return competitionName;
    }

    public String getEventId() {
        return eventId;
    }

    public String getDescription() {
        return description;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order mirrors the Parcel constructor field by field; any new field must be added
        // at the same position in both.
        dest.writeString(postId);
        dest.writeString(userId);
        // A null mediaType, for example after an unknown code came in from JSON, is written as -1.
        dest.writeInt(mediaType != null ? mediaType.getCode() : -1);
        dest.writeValue(dateCreated);
        dest.writeValue(dateModified);
        dest.writeString(itemUrl);
        dest.writeInt(category);
        dest.writeInt(likesCounter);
        dest.writeByte((byte) (this.liked ? 1 : 0));
        dest.writeInt(commentsCounter);
        dest.writeString(competitionId);
        dest.writeInt(competitionPlace);
        dest.writeString(competitionName);
        dest.writeString(eventId);
        dest.writeString(eventName);
        dest.writeString(description);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    /**
     * Android uses CREATOR to rebuild a Post through the protected Parcel constructor, and to
     * allocate typed arrays.
     */
    public static final Parcelable.Creator<Post> CREATOR = new Parcelable.Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel p) {
            return new Post(p);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };

    public enum MediaType2 {
        IMAGE(0), VIDEO(1), AUDIO(2), TEXT(3);
        /**
         * Filled once in the static block below, keyed by each constant's code, so it holds
         * exactly the keys 0 to 3.
         */
        private static final Map<Integer, MediaType2> lookup = new HashMap<>();

        static {
            for (MediaType2 s : EnumSet.allOf(MediaType2.class))
                lookup.put(s.getCode(), s);
        }

        private int code;

        private MediaType2(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns null for any code not in the map, including the -1 that writeToParcel writes for
         * a null media type.
         */
        public static MediaType2 get(int code) {
            return lookup.get(code);
        }
    }
}
