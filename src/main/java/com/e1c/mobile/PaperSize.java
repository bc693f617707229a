/*
 * Enumerates paper sizes with an integer code each. toString turns a constant's name into readable
 * text. Parcelling writes only the ordinal, and PaperSizeCreator maps it back through values().
 */
package com.e1c.mobile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Paper sizes, each with its numeric code. Constants are parcelled by ordinal.
 */
public enum PaperSize implements Parcelable {

    AUTO(-1),
    CUSTOM(0),
    LETTER( 0x01),
    LEGAL( 0x05),
    EXECUTIVE( 0x07),
    A4( 0x09),
    A5(0x0B),
    B5( 0x0D),
    ENV_10( 0x14),
    ENV_DL(0x1B),
    ENV_C6(0x1F),
    JAPANESE_POSTCARD(0x2B),
    A6(0x46),
    DBL_JAPANESE_POSTCARD_ROTATED( 0x52);

    /**
     * Per-size code given in each constant's declaration; AUTO and CUSTOM use -1 and 0.
     */
    public final int code;

    PaperSize(int code) {
        this.code = code;
    }

    public String toString() {
        // Example: ENV_DL becomes "Env dl", JAPANESE_POSTCARD becomes "Japanese postcard", and A4
        // stays "A4".
        String name = super.toString().replace('_', ' ');
        if (name.length() == 0) {
            return "";
        } else if (name.length() == 1) {
            return name.toUpperCase();
        } else {
            return name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
        }
    }

    /**
     * Only the ordinal is written, so reordering or inserting constants changes what existing
     * parcels decode to.
     */
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        parcel.writeInt(this.ordinal());
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PaperSize> CREATOR = new PaperSizeCreator();

}
