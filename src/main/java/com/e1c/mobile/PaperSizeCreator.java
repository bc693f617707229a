/*
 * Recreates PaperSize values from parcels by reading the ordinal and indexing PaperSize.values();
 * newArray gives a typed PaperSize array.
 */
package com.e1c.mobile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable.Creator for {@link PaperSize}.
 * Each enum constant is serialized as its ordinal.
 */
public final class PaperSizeCreator implements Parcelable.Creator {

    public Object createFromParcel(Parcel parcel) {
        // Example: 5 yields A4. An int outside the constants' range throws
        // ArrayIndexOutOfBoundsException.
        return PaperSize.values()[parcel.readInt()];
    }

    public Object[] newArray(int size) {
        return new PaperSize[size];
    }

    public PaperSizeCreator() {}
}
