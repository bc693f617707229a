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
        if (matrixImageView.state != 0) {
            return false;
        }
        float f = matrixImageView.scale;
        float f2 = 3.0f;
        float x = me.getX();
        float y = me.getY();
        if (f != 1.0f) {
            f2 = 1.0f;
        }
        matrixImageView.postOnAnimation(new MatrixAnimation(matrixImageView, f2, x, y, false));
        return true;
    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float f, float f2) {
        MatrixImageView matrixImageView = this.view;
        FlingTask flingTask = matrixImageView.flingTask;
        if (flingTask != null) {
            Object scroller = flingTask.scroller;
            if (scroller != null) {
                MatrixImageView matrixImageView2 = (MatrixImageView) flingTask.owner;
                MatrixImageView.setState(matrixImageView2, 0);
                ((OverScroller) scroller).forceFinished(true);
            }
        }
        FlingTask flingTask2 = new FlingTask(matrixImageView, matrixImageView.getContext(), (int) f, (int) f2);
        matrixImageView.flingTask = flingTask2;
        matrixImageView.postOnAnimation(flingTask2);
        return super.onFling(e1, e2, f, f2);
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
