/*
 * Captures the window's size, the keyboard height and the per-edge insets a layout should keep
 * clear. The populated constructor takes the larger of the system-bar inset and the display-cutout
 * safe inset on each edge, and records the keyboard height separately. All fields are final, and
 * equals compares all seven, so two snapshots can be compared to spot a change.
 */
package com.e1c.mobile;

import android.graphics.Rect;
import android.os.Build;

import androidx.core.graphics.Insets;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.WindowInsetsCompat;

import metrics.WindowBoundsProvider;

/**
 * Holds the insets of the non-drawable regions of the window together with
 * the window size. Non-zero values indicate that the UI should be pushed inward
 * from the edges to avoid the system bars and display cutout areas.
 */
public final class SafeAreaInsets {

    public final int imeHeight;
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
    public final int width;
    public final int height;

    /**
     * All zeros: no insets, no keyboard and an unknown window size.
     */
    public SafeAreaInsets() {
        this.imeHeight = 0;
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
        // Only exact SafeAreaInsets instances can be equal; the class is final, so no subclass can
        // be.
        if (other == null || getClass() != other.getClass()) return false;

        SafeAreaInsets lhs = (SafeAreaInsets) other;
        return lhs.imeHeight == this.imeHeight &&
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
     * @param insets the window insets
     */
    public SafeAreaInsets(App activity, WindowInsetsCompat insets) {

        // Current window bounds
        Rect displayBounds = WindowBoundsProvider.instance.computeMetrics(activity).getBounds();

        // The keyboard height is taken only when the keyboard is visible; otherwise it is 0, even
        // if the insets report a nonzero keyboard area.
        final boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        // Only the bottom of the keyboard inset is used. Example: a visible keyboard with bottom
        // 800 gives 800. It is kept apart from bottom and never merged into it.
        this.imeHeight = imeVisible ?
                insets.getInsets(WindowInsetsCompat.Type.ime()).bottom : 0;

        // The window bounds' size, not reduced by any inset.
        this.width = displayBounds.width();
        this.height = displayBounds.height();

        // Initial insets from the system bars
        int left = systemBars.left;
        // Starting values come from the system bars alone; without cutout data they are the final
        // result.
        int top = systemBars.top;
        int right = systemBars.right;
        int bottom = systemBars.bottom;

        final DisplayCutoutCompat cutoutHolder = insets.getDisplayCutout();
        // Null when the window has no cutout, so the bar insets stand unchanged.
        if (cutoutHolder != null) {

            /* --- Determine cutout offset per edge --- */
            int leftOffset = 0;
            int topOffset = 0;
            int rightOffset = 0;
            int bottomOffset = 0;
            // The safe insets are read only on API 28 and later; on older versions each offset
            // stays 0 and the max leaves the bar values unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                leftOffset = cutoutHolder.getSafeInsetLeft();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                topOffset = cutoutHolder.getSafeInsetTop();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                rightOffset = cutoutHolder.getSafeInsetRight();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                bottomOffset = cutoutHolder.getSafeInsetBottom();
            }
            /* --- Merge: take the maximum of system bars and cutout per edge */
            left = Math.max(left, leftOffset);
            // Example: status bar top 63 and cutout top 80 give 80; navigation bottom 126 and
            // cutout bottom 0 give 126.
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
