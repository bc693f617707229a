/*
 * Animation that changes the toolbar content container's width and, on each frame, positions the
 * container and its primary and secondary panels. It keeps the left edge fixed when isRtl is true
 * and the right edge fixed otherwise.
 */
package com.e1c.mobile;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class ViewSlideAnimation extends Animation {
    public final int mode;
    public final FloatingToolbar owner;
    public final int startValue;
    public final int endValue;
    public final float startX;
    public final float endX;

    public ViewSlideAnimation(FloatingToolbar toolbarView, int startValue, int endValue, float startLeft, float endRight, int axis) {
        this.mode = axis;
        this.owner = toolbarView;
        this.startValue = startValue;
        this.endValue = endValue;
        this.startX = startLeft;
        this.endX = endRight;
    }

    @Override
    public final void applyTransformation(float interpolatedTime, Transformation t) {
        FloatingToolbar view = owner;
        View mainView = view.contentContainer;
        // Width goes from endValue at time 0 to startValue at time 1. Example: start 300, end 500,
        // time 0.25 gives 450.
        FloatingToolbar.setViewSize(mainView, (int) (interpolatedTime * (startValue - endValue)) + endValue, mainView.getLayoutParams().height);
        boolean leftAligned = view.isRtl();
        switch (mode) {
            case 0:
                // Left edge pinned at startX, with both panels at the container's left.
                if (leftAligned) {
                    view.contentContainer.setX(startX);
                    view.primaryPanel.setX(0.0f);
                    view.secondaryPanel.setX(0.0f);
                } else {
                    // Right edge pinned at endX; each panel is placed that many pixels left of the
                    // container's right edge, the primary by endValue and the secondary by
                    // startValue.
                    view.contentContainer.setX(endX - view.contentContainer.getWidth());
                    view.primaryPanel.setX(view.contentContainer.getWidth() - endValue);
                    view.secondaryPanel.setX(view.contentContainer.getWidth() - startValue);
                }
                return;
            default:
                if (leftAligned) {
                    view.contentContainer.setX(startX);
                    view.primaryPanel.setX(0.0f);
                    view.secondaryPanel.setX(0.0f);
                } else {
                    view.contentContainer.setX(endX - view.contentContainer.getWidth());
                    // Mode 1 swaps the offsets: the primary panel uses startValue and the
                    // secondary uses endValue.
                    view.primaryPanel.setX(view.contentContainer.getWidth() - startValue);
                    view.secondaryPanel.setX(view.contentContainer.getWidth() - endValue);
                }
                return;
        }
    }

}
