/*
 * Holds a store product's id, name, price and status and writes them to a Parcel; Gift builds on
 * this format.
 */
package com.pelrorel.social_core_lib.products;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A store product as GETGIFTS sends it (read with Gson, so field names are the JSON keys).
 */
public class Product implements Parcelable {

    public enum ProductType {
        SPARK(1);

        private int code;

        ProductType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public enum Status {
        /**
         * Gson maps the JSON values "0" and "1" to these constants.
         */
        @SerializedName("0") INACTIVE,
        @SerializedName("1") ACTIVE
    }

    /**
     * The class has no setters; Gson fills these fields by their names.
     */
    private int productId;
    private String name;
    private double price;
    private Status status;

    public Product() {
    }

    protected Product(Parcel in) {
        productId = in.readInt();
        name = in.readString();
        price = in.readDouble();
        int s = in.readInt();
        // The status comes back by ordinal, so the order of the constants must match between write
        // and read; -1 restores null.
        status = s == -1 ? null : Status.values()[s];
    }

    public int getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(productId);
        dest.writeString(name);
        dest.writeDouble(price);
        // -1 marks a null status.
        dest.writeInt(status != null ? status.ordinal() : -1);
    }
}
