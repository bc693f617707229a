/*
 * Animates a MatrixImageView's zoom over 500 ms toward a target scale around a given view point.
 * The constructor puts the view in state 4, converts the point to image coordinates and records
 * where that image point now sits on screen. Each run scales about that image point and shifts the
 * matrix so the point lands on a position SharedHelpers interpolates from the view centre and its
 * starting screen position. It then applies the matrix and reposts itself until time is up, then
 * sets state 0.
 */
package com.e1c.mobile;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.animation.AccelerateDecelerateInterpolator;

public final class MatrixAnimation implements Runnable {

    public final MatrixImageView view;
    public final AccelerateDecelerateInterpolator interpolator;
    public final long startTime;
    public final double startScale;
    public final double endScale;
    public final float targetX, targetY;
    public final PointF startPoint = new PointF();
    public final PointF endPoint = new PointF();
    public final PointF center;
    public final boolean reset;
    
    public MatrixAnimation(MatrixImageView view, float scale, float x, float y, boolean reset) {
        this.view = view;
        this.interpolator = new AccelerateDecelerateInterpolator();
        MatrixImageView.setState(view, 4);
        this.startTime = System.currentTimeMillis();
        this.startScale = view.scale;
        this.endScale = scale;
        this.reset = reset;
        // endPoint first holds the given point in image coordinates; run later reuses it for that
        // point's current screen position.
        view.viewToImage(x, y, false, this.endPoint);
        this.targetX = this.endPoint.x;
        this.targetY = this.endPoint.y;
        view.imageToView(this.targetX, this.targetY, this.startPoint);
        this.center = new PointF(view.viewWidth / 2.0F, view.viewHeight / 2.0F);
    }

    @Override
    public final void run() {
        // Elapsed time over 500 ms, capped at 1; 250 ms gives 0.5, which the accelerate-decelerate
        // curve maps to 0.5.
        float t = interpolator.getInterpolation(Math.min(1f, (System.currentTimeMillis() - startTime) / 500f));
        double deltaScale = (endScale - startScale) * t + startScale;
        // The absolute scale wanted for this frame is divided by the view's current scale to get
        // the factor passed to scaleAt; start 1, end 3 and t 0.5 want 2, so a view now at 1.5 gets
        // about 1.333.
        double scale = deltaScale / view.scale;
        view.scaleAt(scale, targetX, targetY, reset);
        PointF correctPoint = startPoint;
        float pointX = SharedHelpers.interpolate(center.x, correctPoint.x, t, correctPoint.x);
        float pointY = SharedHelpers.interpolate(center.y, correctPoint.y, t, correctPoint.y);
        view.imageToView(targetX, targetY, endPoint);
        Matrix matrix = view.matrix;
        // The shift is the gap between where the target point sits after scaling and where it
        // should be this frame.
        matrix.postTranslate(pointX - endPoint.x, pointY - endPoint.y);
        view.updateMatrix();
        view.setImageMatrix(matrix);
        // Frames repeat through postOnAnimation until t reaches 1; the last frame returns the view
        // to state 0.
        if (t < 1f) {
            view.postOnAnimation(this);
        } else {
            MatrixImageView.setState(view, 0);
        }
    }
}
