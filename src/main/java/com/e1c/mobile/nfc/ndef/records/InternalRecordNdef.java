/*
 * Immutable carrier that moves one NDEF record's TNF, type, id and payload across a Parcel.
 * writeToParcel and CREATOR must keep the same field order: tnf as an int, then type, id and
 * payload as byte arrays.
 */
package com.e1c.mobile.nfc.ndef.records;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One NDEF record, as a result bundle carries it (type code 34 in App.getElementTypeCode).
 */
public final class InternalRecordNdef implements Parcelable {
    public final short tnf;
    public final byte[] type;
    public final byte[] id;
    public final byte[] payload;

    public InternalRecordNdef(short tnf, byte[] type, byte[] id, byte[] payload) {
        this.tnf = tnf;
        this.type = type;
        this.id = id;
        this.payload = payload;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Parcel has no short writer, so the short is widened to an int here and narrowed back in
        // createFromParcel.
        out.writeInt(tnf);
        out.writeByteArray(type);
        out.writeByteArray(id);
        out.writeByteArray(payload);
    }

    public static final Creator<InternalRecordNdef> CREATOR = new Creator<InternalRecordNdef>() {
        @Override
        public InternalRecordNdef createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three arrays are read back in write
            // order: type, id, payload. A null array that was written comes back as null.
            return new InternalRecordNdef((short) in.readInt(), in.createByteArray(), in.createByteArray(), in.createByteArray());
        }

        @Override
        public InternalRecordNdef[] newArray(int size) {
            return new InternalRecordNdef[size];
        }
    };
}
