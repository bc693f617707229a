/*
 * Frame layout that rotates about its centre by the sum of a base angle and an extra angle,
 * applied during layout.
 */
package com.e1c.mobile;

import android.content.Context;
import android.widget.FrameLayout;

public final class RotatableFrameLayout extends FrameLayout {
    public float baseRotation;
    public float rotation;

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        setPivotX(getWidth() >> 1);
        setPivotY(getHeight() >> 1);
        // Example: base 90 plus 270 gives 0, so no rotation.
        super.setRotation((baseRotation + rotation) % 360.0f);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float actualRotation = (baseRotation + rotation) % 360.0f;
        // Quarter turns swap the width and height specs, so children are measured for the rotated
        // box; angles are compared exactly, so negative or in-between values are measured
        // unswapped.
        if (actualRotation == 90.0f || actualRotation == 270.0f) {
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setRotation(float rotation) {
        // Stores only the extra angle; the real rotation is applied in onLayout after the
        // requested layout.
        this.rotation = rotation;
        requestLayout();
    }

    public RotatableFrameLayout(Context context) {
        super(context);
    }
}
