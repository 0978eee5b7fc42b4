/*
 * Describes an elite type built from JSON. The number after the last underscore of the type key
 * becomes typeId, and the key and the detail are translated for display. level is not in the JSON:
 * it starts at 0 and is changed through setLevel. The Parcel constructor reads typeId, name,
 * detail and level in the order writeToParcel writes them.
 */
package com.pelrorel.social_core_lib.entities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelrorel.social_core_lib.utils.AppUtils;

import org.json.JSONObject;

public class EliteType implements Parcelable{

    private String name;
    private String detail;
    private int typeId;
    private int level = 0;

    public EliteType(Context context, JSONObject json){
        String tempName = json.optString("type");
        // For a type of abc_12 the substring after the last underscore is 12. With no underscore,
        // lastIndexOf gives -1 and the whole string is parsed. Text that is not an integer makes
        // Integer.valueOf throw NumberFormatException.
        typeId = Integer.valueOf(tempName.substring(tempName.lastIndexOf("_")+1));
        // The translation uses the whole key, underscore and number included.
        name = AppUtils.translate(context, tempName);
        detail = AppUtils.translate(context, json.optString("detail"));
    }

    protected EliteType(Parcel in) {
        typeId = in.readInt();
        name = in.readString();
        detail = in.readString();
        level = in.readInt();
    }

    public String getName() {
        return name;
    }

    public String getDetail() {
        return detail;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(typeId);
        dest.writeString(name);
        dest.writeString(detail);
        dest.writeInt(level);
    }

    public static final Creator<EliteType> CREATOR = new Creator<EliteType>() {
        @Override
        public EliteType createFromParcel(Parcel in) {
            return new EliteType(in);
        }

        @Override
        public EliteType[] newArray(int size) {
            return new EliteType[size];
        }
    };
}
