/*
 * Holds one info block of header, text and bullet strings. When built from JSON with a Context,
 * each string is passed through AppUtils.translate. The block travels through a Parcel in the
 * order header, text, bullets.
 */
package com.pelrorel.social_core_lib.entities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelrorel.social_core_lib.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EliteInfoElement implements Parcelable{

    private String header;
    private String text;
    private ArrayList<String> bullets;

    /**
     * A missing headerText or text becomes the empty string before translation. A missing bullets
     * array leaves an empty list rather than null.
     */
    public EliteInfoElement(Context context, JSONObject json){
        header = AppUtils.translate(context, json.optString("headerText"));
        text = AppUtils.translate(context, json.optString("text"));

        JSONArray array = json.optJSONArray("bullets");
        bullets = new ArrayList<>();
        if(array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    // Each bullet is read and translated on its own. A bullet that getString
                    // rejects is logged and skipped, and the later bullets still load.
                    bullets.add(AppUtils.translate(context, array.getString(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getHeader() {
        return header;
    }

    public String getText() {
        return text;
    }

    public ArrayList<String> getBullets() {
        return bullets;
    }

    protected EliteInfoElement(Parcel in) {
        header = in.readString();
        text = in.readString();
        // A 0x01 flag byte means a list follows, and 0x00 restores null. Only a Parcel written
        // from a null list can carry null, since the JSON constructor always creates a list.
        if (in.readByte() == 0x01) {
            bullets = new ArrayList<>();
            in.readList(bullets, String.class.getClassLoader());
        } else {
            bullets = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(header);
        dest.writeString(text);
        if (bullets == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeList(bullets);
        }
    }

    public static final Creator<EliteInfoElement> CREATOR = new Creator<EliteInfoElement>() {
        @Override
        public EliteInfoElement createFromParcel(Parcel in) {
            return new EliteInfoElement(in);
        }

        @Override
        public EliteInfoElement[] newArray(int size) {
            return new EliteInfoElement[size];
        }
    };
}
