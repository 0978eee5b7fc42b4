/*
 * Groups activity subsections under one category id, along with a title, a count and an expanded
 * flag. The JSON constructor builds each subsection from the subsections array and passes its own
 * catid to it. writeToParcel writes title, subsections, catId, count and expanded, and the private
 * Parcel constructor reads them back in that order. notes is neither parsed nor parcelled.
 */
package com.pelrorel.social_core_lib.useractivities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySection implements Parcelable{
    private String title;
    /**
     * Starts empty, and both constructors fill it in place, so readTypedList has a list to fill.
     */
    private ArrayList<ActivitySubsection> subsections = new ArrayList<ActivitySubsection>();
    private int catId;
    private int count = 0;
    private ArrayList<String> notes = new ArrayList<String>();

    private boolean expanded = false;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<ActivitySubsection> getSubsections() {
        return subsections;
    }


    public int getCatId() {
        return catId;
    }

    public ActivitySection() {
    }

    /**
     * A section of the app model's activitySections: {catid, title, subsections:[{catid, title, enabled?}]}.
     */
    public ActivitySection(JSONObject json) throws JSONException {
        // title, catid and subsections are all required: getString, getInt and getJSONArray throw
        // JSONException when one is missing. One bad subsection makes the whole section fail.
        title = json.getString("title");
        catId = json.getInt("catid");
        JSONArray subs = json.getJSONArray("subsections");
        for (int i = 0; i < subs.length(); i++)
            subsections.add(new ActivitySubsection(subs.getJSONObject(i), catId));
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        // writeTypedList uses each subsection's own writeToParcel, which leaves out its count, so
        // subsection counts come back as 0 after unparcelling.
        dest.writeTypedList(subsections);
        dest.writeInt(catId);
        dest.writeInt(count);
        dest.writeByte((byte) (expanded ? 0x01 : 0x00));
    }

    public static final Parcelable.Creator<ActivitySection> CREATOR = new Parcelable.Creator<ActivitySection>() {
        @Override
        public ActivitySection createFromParcel(Parcel source) {
            return new ActivitySection(source);
        }

        @Override
        public ActivitySection[] newArray(int size) {
            return new ActivitySection[size];
        }
    };
    /**
     * Reads back in writeToParcel's order. notes is not carried, so it comes back empty.
     */
    private ActivitySection(Parcel in) {
        title = in.readString();
        in.readTypedList(subsections, ActivitySubsection.CREATOR);
        catId = in.readInt();
        count = in.readInt();
        expanded = in.readByte() !=0;
    }

}
