package com.google.zxing.client.android;

import android.view.OrientationEventListener;

import androidx.activity.ComponentActivity;

/**
 * Stand-in for the barcode scanner's screen, which is not part of this project: the rotation-lock
 * state that SettingsObserver keeps for it.
 */
public class CaptureActivity extends ComponentActivity {

    /** The orientation listener, off while rotation is locked. */
    public OrientationEventListener orientationListener;
    /** True while rotation is locked. */
    public boolean rotationLocked;
}
