/*
 * Pairs a category type code with a count of groups. It can be built from JSON, where a missing
 * key gives 0, from two ints, or from a Parcel. writeToParcel writes the type then the count, and
 * the parcel constructor reads them back in that same order, so the two must change together.
 */
package com.pelrorel.social_core_lib.chatutils;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PublicGroupCategory implements Parcelable {
    public PublicGroupCategory(JSONObject json) {
        populate(json);
    }

    public PublicGroupCategory(int type, int count) {
        categoryType = type;
        groupsCount = count;
    }

    protected PublicGroupCategory(Parcel in) {
        categoryType = in.readInt();
        groupsCount = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(categoryType);
        dest.writeInt(groupsCount);
    }

    /**
     * Android's Parcel looks up this static field to rebuild an instance through the protected
     * parcel constructor.
     */
    public static final Parcelable.Creator<PublicGroupCategory> CREATOR
            = new Parcelable.Creator<PublicGroupCategory>() {
        @Override
        public PublicGroupCategory createFromParcel(Parcel in) {
            return new PublicGroupCategory(in);
        }

        @Override
        public PublicGroupCategory[] newArray(int size) {
            return new PublicGroupCategory[size];
        }
    };

    /**
     * optInt returns 0 for a missing or non-numeric value, so an empty JSON object gives type 0
     * with count 0.
     */
    private void populate(JSONObject json) {
        categoryType = json.optInt("categoryType");
        groupsCount = json.optInt("groupsCount");
    }

    public int getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(int categoryType) {
        this.categoryType = categoryType;
    }

    public int getGroupsCount() {
        return groupsCount;
    }

    public void setGroupsCount(int groupsCount) {
        this.groupsCount = groupsCount;
    }

    private int categoryType;
    private int groupsCount;
}
