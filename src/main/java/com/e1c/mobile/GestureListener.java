/*
 * Handles taps and flings for a MatrixImageView: a double tap toggles zoom, a fling replaces any
 * running fling animation, and long press and single tap are forwarded to the view's click
 * handling.
 */
package com.e1c.mobile;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.OverScroller;

public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
    public final MatrixImageView view;

    public GestureListener(MatrixImageView matrixImageView) {
        this.view = matrixImageView;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent me) {
        MatrixImageView matrixImageView = this.view;
        // A double tap is ignored unless the view's state is 0.
        if (matrixImageView.state != 0) {
            return false;
        }
        float scale = matrixImageView.scale;
        float targetScale = 3.0f;
        float x = me.getX();
        float y = me.getY();
        // Any scale other than exactly 1 animates back to 1; at a scale of 1 it zooms to 3,
        // centred on the tap point.
        if (scale != 1.0f) {
            targetScale = 1.0f;
        }
        matrixImageView.postOnAnimation(new MatrixAnimation(matrixImageView, targetScale, x, y, false));
        return true;
    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        MatrixImageView matrixImageView = this.view;
        FlingTask flingTask = matrixImageView.flingTask;
        // A running fling is stopped and its view set back to state 0 before the new FlingTask
        // takes over the view's flingTask field and sets state 3.
        if (flingTask != null) {
            Object scroller = flingTask.scroller;
            if (scroller != null) {
                MatrixImageView flingView = (MatrixImageView) flingTask.owner;
                MatrixImageView.setState(flingView, 0);
                ((OverScroller) scroller).forceFinished(true);
            }
        }
        FlingTask newFling = new FlingTask(matrixImageView, matrixImageView.getContext(), (int) velocityX, (int) velocityY);
        matrixImageView.flingTask = newFling;
        matrixImageView.postOnAnimation(newFling);
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public final void onLongPress(MotionEvent e) {
        this.view.performLongClick();
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        return this.view.performClick();
    }
}
