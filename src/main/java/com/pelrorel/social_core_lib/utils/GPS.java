/*
 * Holds a latitude/longitude pair and converts it to and from org.json objects, a Parcel for
 * passing between Android components, and Gson through the @Expose fields.
 */
package com.pelrorel.social_core_lib.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import org.json.JSONException;
import org.json.JSONObject;

public class GPS implements Parcelable {

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
    @Expose
    double latitude, longitude;

    public GPS() {
    }

    public GPS(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GPS(JSONObject json) {
        fromJson(json);
    }

    public void fromJson(JSONObject json) {
        // optDouble yields NaN when a key is missing or is not a number, so partial JSON leaves
        // NaN coordinates rather than failing.
        longitude = json.optDouble("longitude");
        latitude = json.optDouble("latitude");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // put throws JSONException for NaN or infinite values, so a GPS filled from incomplete
        // JSON cannot be written back out.
        json.put("longitude", longitude);
        json.put("latitude", latitude);

        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, latitude then longitude, must match the reads in the Parcel constructor
        // below, or the two values come back swapped.
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    private GPS(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    public static final Parcelable.Creator<GPS> CREATOR = new Parcelable.Creator<GPS>() {
        public GPS createFromParcel(Parcel in) {
            return new GPS(in);
        }

        public GPS[] newArray(int size) {
            return new GPS[size];
        }
    };
}
