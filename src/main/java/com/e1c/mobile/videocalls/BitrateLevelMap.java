/*
 * Fixed lookup table, indexed by video profile, giving the bitrate case for each.
 */
package com.e1c.mobile.videocalls;

/**
 * The bitrate case for each video profile (1 off, 2 low, 3 default, 4 high).
 */
public abstract class BitrateLevelMap {
    public static final int[] map = { 1, 2, 0, 3 };
}
