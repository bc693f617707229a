/*
 * Plain holder for a zoom scale, a focus point and an image scale type.
 */
package com.e1c.mobile;

import android.widget.ImageView;

public final class ZoomState {
    public float scale;
    public float focusX;
    public float focusY;
    public ImageView.ScaleType scaleType;
}
