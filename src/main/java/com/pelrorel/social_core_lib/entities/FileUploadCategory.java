/*
 * Models an upload category that is filled from JSON and passed between Android components as a
 * Parcelable. The JSON loader and the Parcel constructor set the same five fields. writeToParcel
 * and the Parcel constructor must keep the same field order. The nested enum turns integer codes
 * into upload types, both for the JSON loader and, through its @SerializedName values, for Gson,
 * which sees only the fields marked @Expose.
 */
package com.pelrorel.social_core_lib.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FileUploadCategory implements Parcelable {

    @Expose
    private String categoryId;
    @Expose
    private UploadType type;
    @Expose
    private String name;
    @Expose
    private String competitionId;
    @Expose
    private String competitionName;

    /**
     * Codes jump from 1 to 3, so code 2, like any code not listed, has no constant.
     */
    public enum UploadType {
        /**
         * Gson matches the JSON string "0" to this constant; the loader below uses the integer
         * code from getCode instead.
         */
        @SerializedName("0")
        PROFILE(0),
        @SerializedName("1")
        CATEGORY(1),
        @SerializedName("3")
        EVENT(3) ;

        private int type;
        /**
         * Filled once from every constant when the enum loads, so get runs in constant time.
         */
        private static final Map<Integer, UploadType> lookup = new HashMap<Integer, UploadType>();
        static {
            for(UploadType s : EnumSet.allOf(UploadType.class))
                lookup.put(s.getCode(), s);
        }
        UploadType(int value) {
            this.type = value;
        }

        public int getCode() {
            return type;
        }

        /**
         * Returns null for any code with no constant; for example, get(2) yields null.
         */
        public static UploadType get(int code) {
            return lookup.get(code);
        }
    }

    public FileUploadCategory() {}

    public FileUploadCategory(JSONObject json){
        loadFromJson(json);
    }

    /**
     * Keys that are absent or JSON null are skipped, so on reuse they keep their earlier values
     * rather than being cleared. For "type", optInt returns 0 on a non-numeric value, which maps
     * to PROFILE.
     */
    public void loadFromJson(JSONObject json){
        if (!json.isNull("id"))
            categoryId = json.optString("id");
        if (!json.isNull("type"))
            type = UploadType.get(json.optInt("type"));
        if (!json.isNull("name"))
            name = json.optString("name");
        if (!json.isNull("competitionId"))
            competitionId = json.optString("competitionId");
        if (!json.isNull("competitionName"))
            competitionName = json.optString("competitionName");
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public UploadType getType() {
        return type;
    }

    public void setType(UploadType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getCompetitionId() {
        return competitionId;
    }

    public void setCompetitionId(String competitionId) {
        this.competitionId = competitionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.categoryId);
        // The enum goes in as a generic value, so the read side must cast it back with a class
        // loader that can resolve UploadType.
        dest.writeValue(this.type);
        dest.writeString(this.name);
        dest.writeString(this.competitionId);
        dest.writeString(this.competitionName);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; reordering either side shifts
     * every later field.
     */
    protected FileUploadCategory(Parcel in) {
        this.categoryId = in.readString();
        this.type = (UploadType) in.readValue(UploadType.class.getClassLoader());
        this.name = in.readString();
        this.competitionId = in.readString();
        this.competitionName = in.readString();
    }

    public static final Creator<FileUploadCategory> CREATOR = new Creator<FileUploadCategory>() {
        @Override
        public FileUploadCategory createFromParcel(Parcel source) {
            return new FileUploadCategory(source);
        }

        @Override
        public FileUploadCategory[] newArray(int size) {
            return new FileUploadCategory[size];
        }
    };
}
