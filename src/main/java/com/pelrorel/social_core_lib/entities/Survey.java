/*
 * Models a survey option with a translated label, the count of votes at each of three star levels,
 * the user's own vote and an optional subject. Copy helpers produce separate Survey objects.
 * compareTo orders surveys by their total vote count. The parcel write and read sides keep the
 * same field order.
 */
package com.pelrorel.social_core_lib.entities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelrorel.social_core_lib.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements raw Comparable, so compareTo takes Object and casts it.
 */
public class Survey implements Parcelable, Comparable {

    private int surveyId;
    private String label;
    private int oneStarCount;
    private int twoStarCount;
    private int threeStarCount;
    private int myVote;
    private String subject;

    public Survey() {

    }

    public Survey(Context context, JSONObject json) {
        loadFromJson(context, json);
    }

    /**
     * The label is the "value" string after AppUtils.translate. "subject" is optional and becomes
     * "" when missing. Any other missing key throws, and the fields after it keep their earlier
     * values.
     */
    public void loadFromJson(Context context, JSONObject json) {
        try {
            this.surveyId = json.getInt("surveyId");
            this.label = AppUtils.translate(context, json.getString("value"));
            this.oneStarCount = json.getInt("totalOneStar");
            this.twoStarCount = json.getInt("totalTwoStars");
            this.threeStarCount = json.getInt("totalThreeStars");
            this.myVote = json.getInt("myVote");
            this.subject = json.optString("subject");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every field; the strings are shared, and the counts are copied by value.
     */
    public Survey(Survey o) {
        this.surveyId = o.surveyId;
        this.label = o.label;
        this.oneStarCount = o.oneStarCount;
        this.twoStarCount = o.twoStarCount;
        this.threeStarCount = o.threeStarCount;
        this.myVote = o.myVote;
        this.subject = o.subject;
    }

    /**
     * Expects a non-null list; each element becomes a new Survey through the copy constructor.
     */
    public static ArrayList<Survey> copyList(ArrayList<Survey> list) {
        ArrayList<Survey> newList = new ArrayList<>();
        for (Survey s : list) {
            newList.add(new Survey(s));
        }
        return newList;
    }

    public int getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(int surveyId) {
        this.surveyId = surveyId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getOneStarCount() {
        return oneStarCount;
    }

    public int getTwoStarCount() {
        return twoStarCount;
    }

    public int getThreeStarCount() {
        return threeStarCount;
    }

    public int getMyVote() {
        return myVote;
    }

    public void setMyVote(int myVote) {
        this.myVote = myVote;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Compares the sums of the three star counts. For example, 2+1+0 against 1+1+1 gives 3 against
     * 3, so the result is 0. A non-Survey argument throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        Survey nextPlace = (Survey)o;
        if ((this.oneStarCount + this.twoStarCount + this.threeStarCount) > (nextPlace.oneStarCount + nextPlace.twoStarCount + nextPlace.threeStarCount)) {
            return 1;
        } else if ((this.oneStarCount + this.twoStarCount + this.threeStarCount) < (nextPlace.oneStarCount + nextPlace.twoStarCount + nextPlace.threeStarCount)) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.surveyId);
        dest.writeString(this.label);
        dest.writeInt(this.oneStarCount);
        dest.writeInt(this.twoStarCount);
        dest.writeInt(this.threeStarCount);
        dest.writeInt(this.myVote);
        dest.writeString(this.subject);
    }

    /**
     * Reads the seven fields in the order writeToParcel writes them.
     */
    private Survey(Parcel in) {
        this.surveyId = in.readInt();
        this.label = in.readString();
        this.oneStarCount = in.readInt();
        this.twoStarCount = in.readInt();
        this.threeStarCount = in.readInt();
        this.myVote = in.readInt();
        this.subject = in.readString();
    }

    public static final Creator<Survey> CREATOR = new Creator<Survey>() {
        @Override
        public Survey createFromParcel(Parcel source) {
            return new Survey(source);
        }

        @Override
        public Survey[] newArray(int size) {
            return new Survey[size];
        }
    };
}
