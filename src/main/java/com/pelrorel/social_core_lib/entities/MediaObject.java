/*
 * Mutable holder for one gallery item, filled through setters and carried as a Parcel. Its fields
 * are written and read in the same order, with the failed flag packed as a byte.
 */
package com.pelrorel.social_core_lib.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picture or video picked from the device gallery; mediaType is MediaStore's MEDIA_TYPE.
 */
public class MediaObject implements Parcelable {
    private String path;
    private int mediaType;
    private String caption;
    private String placeholder;
    private boolean loadFailed;

    /**
     * Every field starts as null, 0 or false until a setter fills it.
     */
    public MediaObject() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public boolean isLoadFailed() {
        return loadFailed;
    }

    public void setLoadFailed(boolean loadFailed) {
        this.loadFailed = loadFailed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null and readString returns it as null, so unset strings survive the
        // trip.
        dest.writeString(path);
        dest.writeInt(mediaType);
        dest.writeString(caption);
        dest.writeString(placeholder);
        // The boolean travels as 1 or 0; on reading, any nonzero byte counts as true.
        dest.writeByte((byte) (loadFailed ? 1 : 0));
    }

    /**
     * Reads path, type, caption, placeholder and the flag, in the same order writeToParcel wrote
     * them.
     */
    protected MediaObject(Parcel in) {
        path = in.readString();
        mediaType = in.readInt();
        caption = in.readString();
        placeholder = in.readString();
        loadFailed = in.readByte() != 0;
    }

    public static final Creator<MediaObject> CREATOR = new Creator<MediaObject>() {
        @Override
        public MediaObject createFromParcel(Parcel in) {
            return new MediaObject(in);
        }

        @Override
        public MediaObject[] newArray(int size) {
            return new MediaObject[size];
        }
    };
}
