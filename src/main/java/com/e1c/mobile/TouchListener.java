/*
 * Implements one-finger panning of a MatrixImageView and routes every touch event through the
 * view's scale and gesture detectors. Those detectors run first and may change the shared state,
 * which this listener then reads. States 0, 1 and 3 go through the pan logic, while in state 2 (a
 * pinch) the matrix is only re-applied.
 */
package com.e1c.mobile;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

public final class TouchListener implements View.OnTouchListener {
    public final PointF lastPoint;
    public final MatrixImageView zoomView;

    public TouchListener(MatrixImageView matrixImageView) {
        this.zoomView = matrixImageView;
        this.lastPoint = new PointF();
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        MatrixImageView matrixImageView = this.zoomView;
        // The detectors see each event before the pan logic, so a pinch start or a fling is
        // already reflected in the state read below.
        matrixImageView.scaleDetector.onTouchEvent(event);
        matrixImageView.gestureDetector.onTouchEvent(event);
        int state = matrixImageView.state;
        Matrix matrix = matrixImageView.matrix;
        if (state == 0 || state == 1 || state == 3) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.lastPoint.set(event.getX(), event.getY());
                    // A touch-down stops a running fling so that the finger takes over from the
                    // animation.
                    FlingTask flingTask = matrixImageView.flingTask;
                    if (flingTask != null) {
                        Object scroller = flingTask.scroller; // OverScroller type
                        if (scroller != null) {
                            MatrixImageView.setState((MatrixImageView) flingTask.owner, 0);
                            ((OverScroller) scroller).forceFinished(true);
                        }
                    }
                    MatrixImageView.setState(matrixImageView, 1);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float deltaX = event.getX() - this.lastPoint.x;
                    float deltaY = event.getY() - this.lastPoint.y;
                    // Panning happens only in state 1, which the touch-down sets.
                    if (matrixImageView.state == 1) {
                        // An axis on which the scaled image fits inside the view is locked: an
                        // 800-pixel-wide image in a 1080-pixel view gets a deltaX of 0, while
                        // vertical movement still applies.
                        if (MatrixImageView.getScaledWidth(matrixImageView) <= ((float) matrixImageView.viewWidth)) {
                            deltaX = 0.0f;
                        }

                        if (MatrixImageView.getScaledHeight(matrixImageView) <= ((float) matrixImageView.viewHeight)) {
                            deltaY = 0.0f;
                        }
                        matrix.postTranslate(deltaX, deltaY);
                        matrixImageView.updateMatrix();
                        this.lastPoint.set(event.getX(), event.getY());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    MatrixImageView.setState(matrixImageView, 0);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    MatrixImageView.setState(matrixImageView, 0);
                    break;
                default:
                    // Do nothing
                    break;
            }
        }
        // The matrix is re-applied on every event, so changes from the detectors or from a pan are
        // shown; returning true keeps the rest of the gesture coming to this listener.
        matrixImageView.setImageMatrix(matrix);
        return true;
    }
}
