/*
 * Animation that changes the toolbar content container's height between two values. When the
 * overflow opens upward, it also moves the container up and repositions the panels, so the
 * container keeps a fixed anchor.
 */
package com.e1c.mobile;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class VerticalSlideAnimation extends Animation {
    public final int mode;
    public final FloatingToolbar owner;
    public final int startValue;
    public final int endValue;
    public final float baseY;

    public VerticalSlideAnimation(FloatingToolbar toolbarView, int startValue, int endValue, float startTop, int axis) {
        this.mode = axis;
        this.owner = toolbarView;
        this.startValue = startValue;
        this.endValue = endValue;
        this.baseY = startTop;
    }

    @Override
    public final void applyTransformation(float interpolatedTime, Transformation t) {
        FloatingToolbar view = owner;
        View mainView = view.contentContainer;
        switch (mode) {
            case 0:
                // Height goes from endValue at time 0 to startValue at time 1. Example: start 400,
                // end 100, time 0.5 gives 250.
                FloatingToolbar.setViewSize(mainView, mainView.getLayoutParams().width, (int) (interpolatedTime * (startValue - endValue)) + endValue);
                if (view.overflowAtTop) {
                    // Moves the container up by how far it has grown past endValue, measured from
                    // its current height.
                    view.contentContainer.setY(baseY - (view.contentContainer.getHeight() - endValue));
                    view.positionPanelsY();
                }
                return;
            default:
                // Same height curve as mode 0, but here the container is placed so that its bottom
                // stays at baseY.
                FloatingToolbar.setViewSize(mainView, mainView.getLayoutParams().width, endValue + (int) (interpolatedTime * (startValue - endValue)));
                if (view.overflowAtTop) {
                    view.contentContainer.setY(baseY - view.contentContainer.getHeight());
                    view.positionPanelsY();
                }
                return;
        }
    }

}
