/*
 * Mutable holder that passes a matrix, a flip flag and a scale to image decoding.
 */
package com.e1c.mobile;

import android.graphics.Matrix;

public final class TransformState {
    public Matrix matrix;
    public boolean flipped;
    public float scale;
}
