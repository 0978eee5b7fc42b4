/*
 * Represents one search hit, such as a tag or a group, with an id, a name, a type and a count. It
 * is filled from JSON and carried between components as a Parcelable. The nested enum maps integer
 * type codes to constants and falls back to UNIDENTIFIED, so the type read from JSON is never
 * null.
 */
package com.pelrorel.social_core_lib.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GroupSearchResult implements Parcelable {

    public enum SearchType {
        UNIDENTIFIED(-1),
        @SerializedName("1")
        TAG(1),
        @SerializedName("2")
        GROUP(2),
        @SerializedName("3")
        GROUP_BY_INVITATION(3),
        @SerializedName("4")
        RECENT_SEARCH(4);

        private int code;
        private static final Map<Integer, SearchType> lookup = new HashMap<Integer, SearchType>();
        static {
            for(SearchType s : EnumSet.allOf(SearchType.class))
                lookup.put(s.getCode(), s);
        }
        SearchType(int value) {
            this.code = value;
        }

        public int getCode() {
            return code;
        }

        public static SearchType get(int code) {
            // Looks up the code and returns UNIDENTIFIED when it is missing. For example, get(0)
            // and get(7) both return UNIDENTIFIED.
            return lookup.get(code) != null ? lookup.get(code) : UNIDENTIFIED;
        }
    }

    private String id;

    private String name;

    private SearchType type;

    private int count;

    public GroupSearchResult(JSONObject json) {
        loadFromJson(json);
    }

    /**
     * Uses opt getters, so nothing throws: a missing id or name becomes "", a missing count
     * becomes 0, and a missing type reads as 0, which maps to UNIDENTIFIED.
     */
    private void loadFromJson(JSONObject json) {
        this.id = json.optString("id");
        this.name = json.optString("name");
        this.type = SearchType.get(json.optInt("type"));
        this.count = json.optInt("count");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public SearchType getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        // Written as a generic value, then cast back on read with the enum's class loader.
        dest.writeValue(this.type);
        dest.writeInt(this.count);
    }

    /**
     * Must read id, name, type and count in the same order writeToParcel writes them.
     */
    protected GroupSearchResult(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.type = (SearchType) in.readValue(SearchType.class.getClassLoader());
        this.count = in.readInt();
    }

    public static final Creator<GroupSearchResult> CREATOR = new Creator<GroupSearchResult>() {
        @Override
        public GroupSearchResult createFromParcel(Parcel source) {
            return new GroupSearchResult(source);
        }

        @Override
        public GroupSearchResult[] newArray(int size) {
            return new GroupSearchResult[size];
        }
    };
}
