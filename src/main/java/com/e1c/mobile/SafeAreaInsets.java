package com.e1c.mobile;

import android.graphics.Rect;
import android.os.Build;

/**
 * Holds the insets of the non-drawable regions of the window together with
 * the window size. Non-zero values indicate that the UI should be pushed inward
 * from the edges to avoid the system bars and display cutout areas.
 */
public final class SafeAreaInsets {

    public final int cutout;
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
    public final int width;
    public final int height;

    public SafeAreaInsets() {
        this.cutout = 0;
        this.left = 0;
        this.top = 0;
        this.right = 0;
        this.bottom = 0;
        this.width = 0;
        this.height = 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        SafeAreaInsets lhs = (SafeAreaInsets) other;
        return lhs.cutout == this.cutout &&
                lhs.left == this.left &&
                lhs.top == this.top &&
                lhs.right == this.right &&
                lhs.bottom == this.bottom &&
                lhs.width == this.width &&
                lhs.height == this.height;
    }

    /**
     * Constructs a populated SafeAreaInsets by merging the system bar insets
     * with any display cutout information.
     *
     * The resulting insets are the per-edge maximum of the two sources.
     *
     * @param activity the hosting activity (used to query the window bounds)
     * @param holder the window insets
     */
    public SafeAreaInsets(App activity, D.W_2 holder) {

        final int flags = g0.b_2.a;
        // Current window bounds
        Rect displayBounds = g0.e_2.b.a(activity).a();

        final D.U_2 deviceInsets = holder.a;
        final boolean hasCutout = deviceInsets.o(8);
        w.d_2 systemBars = deviceInsets.f(7);

        this.cutout = hasCutout ?
                deviceInsets.f(8).d : 0;

        this.width = displayBounds.width();
        this.height = displayBounds.height();

        // Initial insets from the system bars
        int left = systemBars.a;
        int top = systemBars.b;
        int right = systemBars.c;
        int bottom = systemBars.d;

        final D.e_2 cutoutHolder = deviceInsets.e();
        if (cutoutHolder != null) {

            /* --- Determine cutout offset per edge --- */
            int leftOffset = 0;
            int topOffset = 0;
            int rightOffset = 0;
            int bottomOffset = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                leftOffset = D.d_2.d(cutoutHolder.a);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                topOffset = D.d_2.f(cutoutHolder.a);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                rightOffset = D.d_2.e(cutoutHolder.a);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                bottomOffset = D.d_2.c(cutoutHolder.a);
            }
            /* --- Merge: take the maximum of system bars and cutout per edge */
            left = Math.max(left, leftOffset);
            top = Math.max(top, topOffset);
            right = Math.max(right, rightOffset);
            bottom = Math.max(bottom, bottomOffset);
        }
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
