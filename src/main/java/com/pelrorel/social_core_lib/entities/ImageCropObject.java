/*
 * Holds the seven numbers of an image crop: the scale, the crop offset, the image size and the
 * mask size. It moves between components as a Parcel and is sent as JSON whose keys are the field
 * names. The Parcel constructor must read the fields in exactly the order writeToParcel writes
 * them.
 */
package com.pelrorel.social_core_lib.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crop of an uploaded image: scale, crop offset, image size and crop (mask) size.
 */
public class ImageCropObject implements Parcelable {
    /**
     * The scale is a float; all the other values are whole ints.
     */
    private float scale;
    private int x;
    private int y;
    private int width;
    private int height;
    private int maskWidth;
    private int maskHeight;

    public ImageCropObject(float scale, int x, int y, int width, int height, int maskWidth, int maskHeight) {
        this.scale = scale;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.maskWidth = maskWidth;
        this.maskHeight = maskHeight;
    }

    public float getScale() {
        return scale;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getMaskWidth() {
        return maskWidth;
    }

    public int getMaskHeight() {
        return maskHeight;
    }

    /**
     * The float scale is widened to double; JSONObject rejects a NaN or infinite value with
     * JSONException, which is caught and printed, so that object comes back without scale or any
     * later key.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("scale", scale);
            json.put("x", x);
            json.put("y", y);
            json.put("width", width);
            json.put("height", height);
            json.put("maskWidth", maskWidth);
            json.put("maskHeight", maskHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is scale, x, y, width, height, maskWidth, maskHeight; the Parcel constructor
        // reads the same sequence.
        dest.writeFloat(scale);
        dest.writeInt(x);
        dest.writeInt(y);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(maskWidth);
        dest.writeInt(maskHeight);
    }

    /**
     * Used only by CREATOR to rebuild an object from a Parcel.
     */
    protected ImageCropObject(Parcel in) {
        scale = in.readFloat();
        x = in.readInt();
        y = in.readInt();
        width = in.readInt();
        height = in.readInt();
        maskWidth = in.readInt();
        maskHeight = in.readInt();
    }

    /**
     * The Parcelable contract needs this static field to recreate instances.
     */
    public static final Creator<ImageCropObject> CREATOR = new Creator<ImageCropObject>() {
        @Override
        public ImageCropObject createFromParcel(Parcel in) {
            return new ImageCropObject(in);
        }

        @Override
        public ImageCropObject[] newArray(int size) {
            // The new array's entries are all null.
            return new ImageCropObject[size];
        }
    };
}
