/*
 * Holds one status flag: a status code, a text and a counter. It is filled from JSON or restored
 * from a Parcel, and the write and read sides use the same order: status, text, counter.
 */
package com.pelrorel.social_core_lib.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusFlagsItem implements Parcelable {

    private int status;
    private String text;
    /**
     * Public, so it can be changed directly as well as through setCounter and incrementCounter.
     */
    public int counter;

    public StatusFlagsItem() {

    }

    public StatusFlagsItem(JSONObject json){
        loadFromJson(json);
    }

    /**
     * Each key is required. A missing "text" keeps the status just read, but leaves text and
     * counter at their earlier values.
     */
    public void loadFromJson(JSONObject json) {
        try{
            this.status = json.getInt("status");
            this.text = json.getString("text");
            this.counter = json.getInt("counter");
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one with plain int arithmetic, so Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
     */
    public void incrementCounter(){
        counter++;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.status);
        dest.writeString(this.text);
        dest.writeInt(this.counter);
    }

    /**
     * Reads status, text and counter in the order writeToParcel writes them.
     */
    private StatusFlagsItem(Parcel in) {
        this.status=in.readInt();
        this.text=in.readString();
        this.counter=in.readInt();
    }

    public static final Parcelable.Creator<StatusFlagsItem> CREATOR = new Parcelable.Creator<StatusFlagsItem>() {
        public StatusFlagsItem createFromParcel(Parcel in) {
            return new StatusFlagsItem(in);
        }

        public StatusFlagsItem[] newArray(int size) {
            return new StatusFlagsItem[size];
        }
    };
}
