/*
 * An immutable width, height and kind; nothing here checks the values.
 */
package com.e1c.mobile;

/**
 * A width and height; the third argument tells what kind of holder it is (5, a size).
 */
public final class ViewSize {
    public final int width;
    public final int height;
    public final int kind;

    public ViewSize(int width, int height, int kind) {
        this.width = width;
        this.height = height;
        this.kind = kind;
    }
}
