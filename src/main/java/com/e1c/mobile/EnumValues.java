/*
 * Maps between 1-based enum values and 0-based ordinals: ordinal(1) is 0, values(3) is {1, 2, 3}
 * and values(0) is empty.
 */
package com.e1c.mobile;

/**
 * Values that stand for the constants of an enum, numbered from 1.
 */
public final class EnumValues {

    /** The constant's ordinal. */
    public static int ordinal(int value) {
        return value - 1;
    }

    /** The values 1 to {@code count}. */
    public static int[] values(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++)
            values[i] = i + 1;
        return values;
    }
}
