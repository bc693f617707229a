/*
 * Turns pinch gestures into zoom on a MatrixImageView. During a pinch the view is in state 2, and
 * each step scales about the gesture's focus point. When the pinch ends, the scale is eased back
 * into the range 1 to 3.
 */
package com.e1c.mobile;

import android.view.ScaleGestureDetector;

public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final MatrixImageView view;

    public ScaleListener(MatrixImageView matrixImageView) {
        this.view = matrixImageView;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        double scaleFactor = detector.getScaleFactor();
        float focusX = detector.getFocusX();
        float focusY = detector.getFocusY();
        this.view.scaleAt(scaleFactor, focusX, focusY, true);
        return true;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        // State 2 makes TouchListener skip its drag handling for the length of the pinch.
        MatrixImageView.setState(this.view, 2);
        return true;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector detector) {
        super.onScaleEnd(detector);
        MatrixImageView view = this.view;
        MatrixImageView.setState(view, 0);
        float currentScale = view.scale;
        float finalScale;
        boolean shouldAnimate;
        // A scale outside the range animates to the nearest limit about the view centre; for
        // example, 3.6 in a 1080 by 1920 view animates to 3.0 about (540, 960).
        if (currentScale > 3.0f) {
            shouldAnimate = true;
            finalScale = 3.0f;
        } else if (currentScale < 1.0f) {
            shouldAnimate = true;
            finalScale = 1.0f;
        } else {
            shouldAnimate = false;
            finalScale = currentScale;
        }

        if (shouldAnimate) {
            MatrixAnimation matrixAnimation = new MatrixAnimation(view, finalScale, ((float) view.viewWidth) / 2.0f, ((float) view.viewHeight) / 2.0f, true);
            view.postOnAnimation(matrixAnimation);
        }
    }
}
