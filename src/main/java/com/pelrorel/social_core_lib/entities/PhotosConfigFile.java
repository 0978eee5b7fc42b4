/*
 * Holds two lists of photo config elements, profile photos and photo categories, built from the
 * "profile_photos" and "photos_cats" JSON arrays. Each element is translated through its own
 * constructor using the given Context. For parceling, each list is preceded by a marker byte that
 * records whether it is null, and the Parcel constructor reads the markers back in the same order.
 */
package com.pelrorel.social_core_lib.entities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotosConfigFile implements Parcelable {

    private ArrayList<PhotosConfigFileElement> profilePhotos;
    private ArrayList<PhotosConfigFileElement> photosCats;

    /**
     * Both lists start empty, so a JSON error still leaves non-null lists. If "profile_photos" is
     * missing, the exception skips "photos_cats" too, and both lists stay empty. An error partway
     * through an array keeps the elements already added.
     */
    public PhotosConfigFile(Context context, JSONObject json) {
        profilePhotos = new ArrayList<>();
        photosCats = new ArrayList<>();

        try {
            JSONArray profilePhotosJsonArray = json.getJSONArray("profile_photos");
            for (int i = 0; i < profilePhotosJsonArray.length(); i++) {
                profilePhotos.add(new PhotosConfigFileElement(context, profilePhotosJsonArray.getJSONObject(i)));
            }
            JSONArray photosCatsJsonArray = json.getJSONArray("photos_cats");
            for (int i = 0; i < photosCatsJsonArray.length(); i++) {
                photosCats.add(new PhotosConfigFileElement(context, photosCatsJsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The two lists created first are always replaced, either by a new list from the parcel or by
     * null when the marker byte is 0.
     */
    protected PhotosConfigFile(Parcel in) {
        profilePhotos = new ArrayList<>();
        photosCats = new ArrayList<>();
        // Marker 1 means a list follows; any other value is read as null. This mirrors the bytes
        // written in writeToParcel.
        if (in.readByte() == 0x01) {
            profilePhotos = new ArrayList<PhotosConfigFileElement>();
            in.readList(profilePhotos, PhotosConfigFileElement.class.getClassLoader());
        } else {
            profilePhotos = null;
        }
        if (in.readByte() == 0x01) {
            photosCats = new ArrayList<PhotosConfigFileElement>();
            in.readList(photosCats, PhotosConfigFileElement.class.getClassLoader());
        } else {
            photosCats = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes a 0 byte for a null list and a 1 byte before a present one, so the reader can
        // restore null as null rather than as an empty list.
        if (profilePhotos == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(profilePhotos);
        }
        if (photosCats == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(photosCats);
        }
    }

    public static final Creator<PhotosConfigFile> CREATOR = new Creator<PhotosConfigFile>() {
        @Override
        public PhotosConfigFile createFromParcel(Parcel in) {
            return new PhotosConfigFile(in);
        }

        @Override
        public PhotosConfigFile[] newArray(int size) {
            return new PhotosConfigFile[size];
        }
    };
}
