/*
 * Moves a floating toolbar's handle view horizontally between two x positions, linearly with the
 * interpolated time. In left-to-right layouts the position is also shifted by the container's
 * current width minus the width captured at construction, so the handle follows the container edge
 * while the container resizes. Both mode branches compute the same position.
 */
package com.e1c.mobile;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class TranslateXAnimation extends Animation {
    public final int mode;
    public final FloatingToolbar owner;
    public final float startX;
    public final float endX;
    /**
     * The container width at construction, used as the baseline for the left-to-right correction.
     */
    public final int offset;

    public TranslateXAnimation(FloatingToolbar owner, float startX, float endX, int offset, int mode) {
        super();

        this.mode = mode;
        this.owner = owner;
        this.startX = startX;
        this.endX = endX;
        this.offset = offset;
    }

    @Override
    public final void applyTransformation(float it, Transformation transformation) {

        switch (mode) {
            case 0: {
                float t = this.startX;
                // Example: startX 500, endX 1052 and time 0.5 give 776.
                float nx = t + (this.endX - t) * it;
                FloatingToolbar owner = this.owner;
                if (!owner.isRtl()) {
                    // Example: an offset of 600 with the container now 500 wide shifts nx left by
                    // 100.
                    nx += owner.contentContainer.getWidth() - offset;
                }
                owner.handleView.setX(nx);
                break;
            }
            default: {
                float t = this.startX;
                // The same linear step as mode 0, e.g. startX 1052, endX 500 and time 0.5 give
                // 776.
                float nx = t + (this.endX - t) * it;
                FloatingToolbar owner = this.owner;
                if (!owner.isRtl()) {
                    nx += owner.contentContainer.getWidth() - offset;
                }
                owner.handleView.setX(nx);
                break;
            }
        }
    }
}
