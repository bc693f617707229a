/*
 * Plain static helpers that keep no state.
 */
package com.e1c.mobile;

/**
 * Small helpers that several classes share.
 */
public final class SharedHelpers {

    public static String concat(String first, String second) {
        return first + second;
    }

    /** The value {@code t} of the way from {@code from} to {@code to}, counted from {@code start}. */
    public static float interpolate(float to, float from, float t, float start) {
        // With to 10, from 2, t 0.5 and start 2, the result is (10 - 2) * 0.5 + 2 = 6.
        return (to - from) * t + start;
    }
}
