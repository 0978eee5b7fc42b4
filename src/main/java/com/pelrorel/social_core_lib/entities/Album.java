/*
 * Holds one photo album's id, title, cover and thumbnail URLs and photo count, and carries them
 * through an Android Parcel; the Parcel constructor must read the fields in the order
 * writeToParcel writes them.
 */
package com.pelrorel.social_core_lib.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class Album implements Parcelable {

    private String id;
    private String title;
    private String coverUrl;
    /**
     * Has no accessor. It is only filled from a Parcel and written back to one, so an Album made
     * with the no-arg constructor keeps it null.
     */
    private String thumbUrl;
    private int photoCount;

    public Album() {
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    /**
     * Reads id, title, coverUrl, thumbUrl and photoCount in that order. A new field must go in the
     * same place here and in writeToParcel.
     */
    protected Album(Parcel in) {
        id = in.readString();
        title = in.readString();
        coverUrl = in.readString();
        thumbUrl = in.readString();
        photoCount = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(coverUrl);
        dest.writeString(thumbUrl);
        dest.writeInt(photoCount);
    }

    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
}
