/*
 * Callback that receives a discovered NFC Tag together with an array of Parcelable extras.
 */
package com.e1c.mobile;

import android.nfc.Tag;
import android.os.Parcelable;

/**
 * Callback interface for processing a raw NFC {@link android.nfc.Tag} together with
 * its accompanying parcelables.
 */
public interface NfcTagListener {

    void handleTag(Tag tag, Parcelable[] parcelables);

}
