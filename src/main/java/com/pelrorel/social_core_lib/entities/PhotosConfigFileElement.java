/*
 * Holds a translated title and a numeric id for one entry of the photo config, read from JSON or
 * restored from a Parcel. writeToParcel and the Parcel constructor use the same order, title then
 * id.
 */
package com.pelrorel.social_core_lib.entities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelrorel.social_core_lib.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotosConfigFileElement implements Parcelable {

    private String title;
    private int elementId;

    /**
     * The "name" value is passed through AppUtils.translate with the Context before it is stored.
     * If "name" is missing, the exception also skips "id", which leaves the title null and the id
     * 0.
     */
    public PhotosConfigFileElement(Context context, JSONObject json) {
        try {
            title = AppUtils.translate(context, json.getString("name"));
            elementId = json.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads title and then id, matching the write order.
     */
    protected PhotosConfigFileElement(Parcel in) {
        title = in.readString();
        elementId = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(elementId);
    }

    public static final Creator<PhotosConfigFileElement> CREATOR = new Creator<PhotosConfigFileElement>() {
        @Override
        public PhotosConfigFileElement createFromParcel(Parcel in) {
            return new PhotosConfigFileElement(in);
        }

        @Override
        public PhotosConfigFileElement[] newArray(int size) {
            return new PhotosConfigFileElement[size];
        }
    };
}
