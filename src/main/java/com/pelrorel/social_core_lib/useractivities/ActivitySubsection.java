/*
 * Describes one subsection: a title, its own catid, the id of its enclosing section, a display
 * count, and selected and enabled flags. ActivitySection builds it from JSON and passes in the
 * section id, and CREATOR rebuilds it from a Parcel. count is not part of the parcel and comes
 * back as 0.
 */
package com.pelrorel.social_core_lib.useractivities;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySubsection implements Parcelable {
    private String title;
    private int catId;
    private int subCatId;
    private int count = 0;
    /**
     * selected is never read from JSON. It starts false and changes only through setSelected or a
     * parcel.
     */
    private boolean selected = false;
    private boolean enabled = false;

    /**
     * As the code reads it, catId is the subsection's own id (an activity's subcatid) and subCatId
     * the id of its section; enabled marks the subsection whose name the user writes.
     */
    ActivitySubsection(JSONObject json, int sectionCatId) throws JSONException {
        // title and catid must be present, or JSONException is thrown; enabled defaults to false
        // when absent.
        title = json.getString("title");
        catId = json.getInt("catid");
        subCatId = sectionCatId;
        enabled = json.optBoolean("enabled");
    }

    public String getTitle() {
        return title;
    }

    public int getCatId() {
        return catId;
    }

    public int getSubCatId() {
        return subCatId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(catId);
        dest.writeInt(subCatId);
        // count is skipped here and in the Parcel constructor alike, so the two stay aligned.
        dest.writeByte((byte) (selected ? 0x01 : 0x00));
        dest.writeByte((byte) (enabled ? 0x01 : 0x00));
    }

    public static final Parcelable.Creator<ActivitySubsection> CREATOR = new Parcelable.Creator<ActivitySubsection>() {
        @Override
        public ActivitySubsection createFromParcel(Parcel source) {
            return new ActivitySubsection(source);
        }

        @Override
        public ActivitySubsection[] newArray(int size) {
            return new ActivitySubsection[size];
        }
    };


    /**
     * Reads the same five values in the order writeToParcel writes them.
     */
    private ActivitySubsection(Parcel in) {
        title = in.readString();
        catId = in.readInt();
        subCatId = in.readInt();
        selected = in.readByte()  != 0;
        enabled = in.readByte()  != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
