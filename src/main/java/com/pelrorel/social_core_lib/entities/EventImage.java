/*
 * Holds one image record, with its own id, image address and related event and competition ids,
 * filled from the JSON keys id, img, eventid and competitionid. It also travels as a Parcelable
 * whose constructor reads the four strings in the order writeToParcel writes them. The Gson
 * annotations mark the same fields, with the lowercase key names, for Gson-based conversion.
 */
package com.pelrorel.social_core_lib.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class EventImage implements Parcelable{
    @Expose
    private String imageId;
    @Expose
    private String imageUrl;
    @Expose
    @SerializedName("eventid")
    private String eventId;
    @Expose
    @SerializedName("competitionid")
    private String competitionId;

    public String getImageId() {
        return imageId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public EventImage(JSONObject jObj) {
        loadFromJson(jObj);
    }

    /**
     * optString returns an empty string for a missing key, so every field is non-null after
     * loading.
     */
    public void loadFromJson(JSONObject jObj) {
        this.imageId = jObj.optString("id");
        this.imageUrl = jObj.optString("img");
        this.eventId = jObj.optString("eventid");
        this.competitionId = jObj.optString("competitionid");
    }

    public static final Creator<EventImage> CREATOR = new Creator<EventImage>() {
        @Override
        public EventImage createFromParcel(Parcel in) {
            return new EventImage(in);
        }

        @Override
        public EventImage[] newArray(int size) {
            return new EventImage[size];
        }
    };

    protected EventImage(Parcel in) {
        imageId = in.readString();
        imageUrl = in.readString();
        eventId = in.readString();
        competitionId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageId);
        dest.writeString(imageUrl);
        dest.writeString(eventId);
        dest.writeString(competitionId);
    }
}
