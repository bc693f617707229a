package com.e1c.mobile.engine;

import com.e1c.mobile.Utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine stand-in's side of Utils' native methods. It has no string table: a string is
 * answered with its key.
 */
@Implements(Utils.class)
public class ShadowUtils {

    @Implementation
    protected static String NativeLoadString(String key) {
        return key;
    }

    @Implementation
    protected static void NativeFillDeviceInfo(int width, int height, int dpi, int orientation, boolean isTablet,
            int safeLeft, int safeTop, int safeRight, int safeBottom, float frequency) {
        Engine.record("NativeFillDeviceInfo", width, height, dpi, orientation, isTablet, safeLeft, safeTop, safeRight, safeBottom, frequency);
    }
}
