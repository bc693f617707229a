package com.e1c.mobile.engine;

import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The engine stand-in's side of UIThread: each callback is recorded, with whether it ran on the UI thread. */
@Implements(className = "com.e1c.mobile.UIThread")
public class ShadowUIThread {

    private static boolean onUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @Implementation protected static void workItemCallback(long handle) { Engine.record("workItemCallback", handle, onUiThread()); }
    @Implementation protected static void NativeHourglassSync() { Engine.record("NativeHourglassSync", onUiThread()); }
    @Implementation protected static void PerformOnSystemThread(long handle) { Engine.record("PerformOnSystemThread", handle, onUiThread()); }
    @Implementation protected static void timerCallback(long handle) { Engine.record("timerCallback", handle, onUiThread()); }
}
