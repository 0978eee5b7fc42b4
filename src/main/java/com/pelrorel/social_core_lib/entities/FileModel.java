/*
 * Describes one stored media file, such as a profile, full or chat image, with its moderation
 * status, category, display order and like and comment counts. Instances come from loadFromJson,
 * from the copy constructor or copyList, or from a Parcel, and toJson sends back a smaller set of
 * editable fields. The Parcel constructor and writeToParcel move the fields in one fixed order
 * that both sides must share. Enums and Calendars pass through readValue and writeValue, and the
 * crop object is guarded by a presence byte.
 */
package com.pelrorel.social_core_lib.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FileModel implements Parcelable{
    private String fileId;
    private String appId;
    private String userId;
    private FileType fileType;
    private Calendar dateCreated;
    private Calendar dateModified;
    private String path;
    private AppTypes.ModerationStatus status;
    private String chatId;
    private String messageId;
    private String profileImage;
    private String fullImage;
    /**
     * Never set from JSON; it travels only through the parcel.
     */
    private int flags;
    private AppTypes.GroupCategory fileCategory;
    private int order;
    private boolean mainProfileImage;
    /**
     * hidden, favorite and cropObject are not read from JSON; they change only through setters and
     * are restored from a parcel.
     */
    private boolean favorite = false;
    private boolean hidden = false;
    private ImageCropObject cropObject = null;
    private int likesCounter;
    private String description;
    private String eventId;
    private String competitionId;
    private String eventName;
    private int commentsCounter;
    private int competitionPlace;

    /**
     * Codes map to constants through a static HashMap filled when the enum class loads; get
     * returns null for an unknown code, for example get(2) gives FULL_IMAGE and get(5) gives null.
     */
    public enum FileType {
        NONE(0), PROFILE_IMAGE(1), FULL_IMAGE(2), CHAT(3), EXTRA(4);
        private int code;
        private static final Map<Integer,FileType> lookup = new HashMap<Integer,FileType>();

        FileType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        static {
            for(FileType st : EnumSet.allOf(FileType.class))
                lookup.put(st.getCode(), st);
        }

        public static FileType get(int code) {
            return lookup.get(code);
        }
    }

    /**
     * Leaves every field at its default, for callers that fill the object through setters.
     */
    public FileModel() {

    }

    /**
     * Copies the fields assigned below from obj. Strings are re-created, Calendars are cloned so
     * changing a date on the copy leaves obj untouched, and enums are re-resolved by code, which
     * yields the same constant. obj must be non-null.
     */
    public FileModel(FileModel obj) {

        if(obj.fileId != null)
            this.fileId = new String(obj.fileId);

        if(obj.appId != null)
            this.appId = new String(obj.appId);

        if(obj.userId != null)
            this.userId = new String(obj.userId);

        if(obj.fileType != null)
            this.fileType = FileType.get(obj.fileType.getCode());

        if(obj.dateCreated != null)
            this.dateCreated = (Calendar) obj.dateCreated.clone();

        if(obj.dateModified != null)
            this.dateModified = (Calendar) obj.dateModified.clone();

        this.path = (obj.path != null) ? new String(obj.path) : null;

        if(obj.status != null)
            this.status = AppTypes.ModerationStatus.get(obj.status.getCode());

        if(obj.chatId != null)
            this.chatId = new String(obj.chatId);

        if(obj.messageId != null)
            this.messageId = new String(obj.messageId);

        if(obj.profileImage != null)
            this.profileImage = new String(obj.profileImage);

        if(obj.fullImage != null)
            this.fullImage = new String(obj.fullImage);

        if(obj.fileCategory != null)
            this.fileCategory = AppTypes.GroupCategory.get(obj.fileCategory.getCode());

        this.order = obj.order;
        this.mainProfileImage = obj.mainProfileImage;

        if (obj.description != null)
            this.description = new String(obj.description);

        if (obj.eventName != null)
            this.eventName = new String(obj.eventName);

        this.likesCounter = obj.likesCounter;
        this.commentsCounter = obj.commentsCounter;
    }

    public FileModel(JSONObject jsonObject) {
        loadFromJson(jsonObject);
    }

    /**
     * Mixes opt reads, which fall back to an empty string or 0, with get reads for
     * fileExtraInfo_Order, fileExtraInfo_IsMainProfileImage and likesCounter, which throw when the
     * key is missing. The whole body shares one try, so such a throw skips every later assignment.
     * For example, without fileExtraInfo_Order, mainProfileImage, likesCounter, description and
     * all fields after them keep their prior values.
     */
    public void loadFromJson(JSONObject jsonObject) {
        try {
            this.fileId = jsonObject.optString("id");
            this.appId = jsonObject.optString("appId");
            this.userId = jsonObject.optString("userId");
            this.fileType = FileType.get(jsonObject.optInt("fileType"));

            // isNull covers both a missing key and JSON null, so getString runs only on a present
            // value and the Calendar otherwise stays null.
            if (!jsonObject.isNull("dateCreated"))
            {
                this.dateCreated = AppUtils.parseCalendar(jsonObject.getString("dateCreated"));
            }

            if (!jsonObject.isNull("dateModified"))
            {
                this.dateModified = AppUtils.parseCalendar(jsonObject.getString("dateModified"));
            }

            if (!jsonObject.isNull("path"))
            {
                this.path = jsonObject.getString("path");
            }

            this.status = AppTypes.ModerationStatus.get(jsonObject.optInt("status"));
            this.chatId = jsonObject.optString("chatId");
            this.messageId = jsonObject.optString("messageId");
            this.profileImage = jsonObject.optString("profileImage");
            // Both image paths are passed through AppUtils.prefixWithMediaUrl, so profileImage and
            // fullImage hold the prefixed form.
            if (this.profileImage != null) {
                this.profileImage = AppUtils.prefixWithMediaUrl(this.profileImage);
            }
            this.fullImage = jsonObject.optString("fullImage");
            if (this.fullImage != null) {
                this.fullImage = AppUtils.prefixWithMediaUrl(this.fullImage);
            }
            // A missing category or status key gives optInt 0, which is then looked up as code 0
            // in the matching AppTypes enum.
            this.fileCategory = AppTypes.GroupCategory.get(jsonObject.optInt("fileExtraInfo_Category"));
            this.order = jsonObject.getInt("fileExtraInfo_Order");
            if (this.order == -1) {
                // an order of -1 is stored as zero
                this.order = 0;
            }
            this.mainProfileImage = jsonObject.getBoolean("fileExtraInfo_IsMainProfileImage");
            this.likesCounter = jsonObject.getInt("likesCounter");
            if (!jsonObject.isNull("description"))
            {
                this.description = jsonObject.optString("description");
            }
            if (!jsonObject.isNull("competitionId"))
            {
                this.competitionId = jsonObject.optString("competitionId", null);
            }
            if (!jsonObject.isNull("offlineEventId"))
            {
                this.eventId = jsonObject.optString("offlineEventId");
            }
            if (!jsonObject.isNull("eventName"))
            {
                this.eventName = jsonObject.optString("eventName");
            }
            // Counters and place are read only when present and non-null; otherwise they keep
            // their current value, 0 on a new object.
            if (!jsonObject.isNull("commentsCounter"))
            {
                this.commentsCounter = jsonObject.optInt("commentsCounter");
            }
            if (!jsonObject.isNull("competitionPlace"))
            {
                this.competitionPlace = jsonObject.optInt("competitionPlace");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a JSON body with the editable fields. JSONObject.put with a null value removes the
     * key, so a null description, eventId or competitionId is left out, and category is written
     * only when it is set.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("order", this.order);
            if (this.fileCategory != null) {
                jsonObject.put("category", this.fileCategory.getCode());
            }
            jsonObject.put("isMainProfileImage ", this.mainProfileImage);
            jsonObject.put("imageId ", this.fileId);
            jsonObject.put("description", this.description);
            jsonObject.put("eventId", this.eventId);
            jsonObject.put("competitionId", this.competitionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    // getters and setters

    public String getId() {
        return fileId;
    }

    public void setId(String fileId) {
        this.fileId = fileId;
    }

    public String getUserId() {
        return userId;
    }

    public Calendar getDateCreated() {
        return dateCreated;
    }

    public Calendar getDateModified() {
        return dateModified;
    }

    public String getPath() {
        return path;
    }

    public AppTypes.ModerationStatus getStatus() {
        return status;
    }

    public void setStatus(AppTypes.ModerationStatus status) {
        this.status = status;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public String getFullImage() {
        return fullImage;
    }

    public void setFullImage(String fullImage) {
        this.fullImage = fullImage;
    }

    public void setHidden(boolean hidden) {this.hidden = hidden;}

    public void setCropObject(ImageCropObject cropObject) {this.cropObject = cropObject;}

    public AppTypes.GroupCategory getFileCategory() {
        return fileCategory;
    }

    public void setFileCategory(AppTypes.GroupCategory category) {
        this.fileCategory = category;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setMainProfileImage(boolean mainProfileImage) {
        this.mainProfileImage = mainProfileImage;
    }

    public int getLikesCounter() {
        return likesCounter;
    }

    public void setLikesCounter(int likesCounter) {
        this.likesCounter = likesCounter;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getCompetitionId() {return competitionId;}

    public void setCompetitionId(String competitionId) {
        this.competitionId = competitionId;
    }

    public String getEventName() {
        return eventName;
    }

    /**
     * Counts as a placeholder when the moderation status is NONE or when the id equals the fixed
     * id string compared here.
     */
    public boolean isPlaceholder() {return status == AppTypes.ModerationStatus.NONE || (fileId != null && fileId.equals("000000000000000000000000"));}

    public int getCommentsCounter() {
        return commentsCounter;
    }

    public void setCommentsCounter(int commentsCounter) {
        this.commentsCounter = commentsCounter;
    }

    public int getCompetitionPlace() {return competitionPlace;}

    //=============================================================================================
    //  PARCELABLE
    //=============================================================================================

    public static final Parcelable.Creator<FileModel> CREATOR
            = new Parcelable.Creator<FileModel>() {
        public FileModel createFromParcel(Parcel in) {
            return new FileModel(in);
        }

        public FileModel[] newArray(int size) {
            return new FileModel[size];
        }
    };

    /**
     * Reads fields in the exact order writeToParcel writes them. readValue needs the class loader
     * for each enum or Calendar and returns null where null was written.
     */
    protected FileModel(Parcel in) {
        fileId = in.readString();
        appId = in.readString();
        userId = in.readString();
        fileType = (FileType) in.readValue(FileType.class.getClassLoader());
        dateCreated = (Calendar) in.readValue(Calendar.class.getClassLoader());
        dateModified = (Calendar) in.readValue(Calendar.class.getClassLoader());
        path = in.readString();
        status = (AppTypes.ModerationStatus) in.readValue(AppTypes.ModerationStatus.class.getClassLoader());
        chatId = in.readString();
        messageId = in.readString();
        profileImage = in.readString();
        fullImage = in.readString();
        fileCategory = (AppTypes.GroupCategory) in.readValue(AppTypes.GroupCategory.class.getClassLoader());
        order = in.readInt();
        mainProfileImage = in.readByte() != 0;
        hidden = in.readByte() != 0;
        favorite = in.readByte() != 0;
        // A presence byte of 1 means a crop object follows; with 0, cropObject stays null.
        if (in.readByte() != 0) {
            cropObject = in.readParcelable(ImageCropObject.class.getClassLoader());
        }
        flags = in.readInt();
        description = in.readString();
        competitionId = in.readString();
        eventId = in.readString();
        eventName = in.readString();
        commentsCounter = in.readInt();
        competitionPlace = in.readInt();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Field order here defines the layout read by FileModel(Parcel), so any change must be
     * mirrored there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileId);
        dest.writeString(appId);
        dest.writeString(userId);
        dest.writeValue(fileType);
        dest.writeValue(dateCreated);
        dest.writeValue(dateModified);
        dest.writeString(path);
        dest.writeValue(status);
        dest.writeString(chatId);
        dest.writeString(messageId);
        dest.writeString(profileImage);
        dest.writeString(fullImage);
        dest.writeValue(fileCategory);
        dest.writeInt(order);
        dest.writeByte((byte) (mainProfileImage ? 1 : 0));
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeByte((byte) (favorite ? 1 : 0));
        // Null is encoded by the leading byte rather than by writeParcelable, so the reader knows
        // whether to read a crop object at all.
        if (cropObject != null) {
            dest.writeByte((byte) 1);
            dest.writeParcelable(cropObject, flags);
        } else {
            dest.writeByte((byte) 0);
        }
        // this.flags is the field; the flags parameter of this method is only passed on to
        // writeParcelable above.
        dest.writeInt(this.flags);
        dest.writeString(description);
        dest.writeString(competitionId);
        dest.writeString(eventId);
        dest.writeString(eventName);
        dest.writeInt(commentsCounter);
        dest.writeInt(competitionPlace);
    }

    //=============================================================================================

    /**
     * creates deep copy of the array
     *
     * @param files {@link java.util.ArrayList} of {@link FileModel}
     * @return {@link java.util.ArrayList} of {@link FileModel}
     */
    public static ArrayList<FileModel> copyList(ArrayList<FileModel> files) {
        // Returns null for a null list and otherwise a new list of the same length, each element
        // copied through the copy constructor, which does not accept a null element.
        ArrayList<FileModel> copy = null;

        if (files != null) {
            copy = new ArrayList<FileModel>();
            for (FileModel currentFile : files) {
                copy.add(new FileModel(currentFile));
            }
        }

        return copy;
    }
}
