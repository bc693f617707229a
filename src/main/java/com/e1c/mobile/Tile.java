/*
 * A mutable tile record holding its position and its encoded bytes.
 */
package com.e1c.mobile;

/**
 * One 128×128 tile of a shared screen: where it is and its encoded pixels (null when nothing is
 * pending).
 */
public final class Tile {
    public int x;
    public int y;
    public byte[] data;
}
