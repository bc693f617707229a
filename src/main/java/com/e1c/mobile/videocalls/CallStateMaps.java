/*
 * Builds four int tables once, in the static initializer; each maps an enum ordinal to a 1-based
 * case label so a switch can branch on the label. Each table's length comes from
 * EnumValues.values. Every single assignment sits in its own try, so one failing entry leaves its
 * slot 0 while the rest are still filled. fiveValueMap is filled first, then the other tables are
 * allocated and filled in declaration order.
 */
package com.e1c.mobile.videocalls;

import com.e1c.mobile.EnumValues;

/**
 *  Switch tables that map enum ordinals to case labels.
 */
public abstract class CallStateMaps {
	/**
	 * Each table holds a 1-based case label per ordinal, and a slot never assigned stays 0, which
	 * matches no case. The length comes from EnumValues.values(5) and must exceed 4. An out-of-range index
	 * throws ArrayIndexOutOfBoundsException, which the catches below do not cover.
	 */
	public static final int[] fiveValueMap = new int[EnumValues.values(5).length];
	/**
	 * Ordinals 1, 2, 0 map to labels 1, 2, 3, so ordinal 0 takes case 3.
	 */
	public static final int[] threeValueMap;
	/**
	 * Ordinal n takes label n + 1.
	 */
	public static final int[] otherThreeValueMap;
	public static final int[] thirtySixValueMap;

	static {
		try {
			// Ordinals 3, 2, 0, 4, 1 get labels 1 to 5 in that order, so ordinal 0 takes case 3.
			fiveValueMap[3] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			fiveValueMap[2] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			fiveValueMap[0] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			fiveValueMap[4] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			fiveValueMap[1] = 5;
		} catch (NoSuchFieldError e) {}
		// Allocated only after fiveValueMap is filled; EnumValues.values(3) must give at least 3
		// values or a write below throws.
		threeValueMap = new int[EnumValues.values(3).length];
		try {
			threeValueMap[1] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			threeValueMap[2] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			threeValueMap[0] = 3;
		} catch (NoSuchFieldError e) {}
		otherThreeValueMap = new int[EnumValues.values(3).length];
		try {
			otherThreeValueMap[0] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			otherThreeValueMap[1] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			otherThreeValueMap[2] = 3;
		} catch (NoSuchFieldError e) {}
		// Ordinals 0 to 16 take labels 1 to 17 and ordinal 18 takes 18. Ordinals 28 to 30 take 19
		// to 21, 19 to 27 take 22 to 30, and 31 to 35 keep their own number as label. Ordinal 17
		// is never set and stays 0. The length must exceed 35.
		thirtySixValueMap = new int[EnumValues.values(36).length];
		try {
			thirtySixValueMap[0] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[1] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[2] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[3] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[4] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[5] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[6] = 7;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[7] = 8;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[8] = 9;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[9] = 10;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[10] = 11;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[11] = 12;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[12] = 13;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[13] = 14;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[14] = 15;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[15] = 16;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[16] = 17;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[18] = 18;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[28] = 19;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[29] = 20;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[30] = 21;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[19] = 22;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[20] = 23;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[21] = 24;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[22] = 25;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[23] = 26;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[24] = 27;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[25] = 28;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[26] = 29;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[27] = 30;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[31] = 31;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[32] = 32;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[33] = 33;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[34] = 34;
		} catch (NoSuchFieldError e) {}
		try {
			thirtySixValueMap[35] = 35;
		} catch (NoSuchFieldError e) {}
	}
}
