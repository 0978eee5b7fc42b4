/*
 * Adds a sort order and a chat-opener flag to Product, extending its Parcel format with both.
 */
package com.pelrorel.social_core_lib.products;

import android.os.Parcel;

/**
 * A gift of the GETGIFTS catalogue; order sorts the carousel.
 */
public class Gift extends Product {
    private int order;
    private boolean isChatOpener;

    public Gift() {
    }

    protected Gift(Parcel in) {
        super(in);
        // Read after super(in), in the same order writeToParcel appends them after Product's
        // fields.
        order = in.readInt();
        isChatOpener = in.readByte() != 0;
    }

    public int getOrder() {
        return order;
    }

    public boolean isChatOpener() {
        return isChatOpener;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(order);
        // The boolean is stored as one byte, 1 or 0.
        dest.writeByte((byte) (isChatOpener ? 1 : 0));
    }

    public static final Creator<Gift> CREATOR = new Creator<Gift>() {
        @Override
        public Gift createFromParcel(Parcel in) {
            return new Gift(in);
        }

        @Override
        public Gift[] newArray(int size) {
            return new Gift[size];
        }
    };
}
