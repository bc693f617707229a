/*
 * Keeps one Matrix that maps the image into the view. applyMatrix rebuilds it from the fitted size
 * and scale, and scaleAt changes it step by step. After each change, updateMatrix pulls the
 * translation back into range. The gesture listeners made in the constructor drive these calls and
 * record their phase in state. viewToImage and imageToView convert through the same matrix, so
 * they need an image set and applyMatrix to have run on a measured view.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows the taken photo fitted into the view; pinching, double-tapping and flinging zoom it
 * between 1 and 3 times and move it, always keeping it over the view.
 */
public class MatrixImageView extends ImageView {
    public static final float MIN_SCALE = 1f;
    public static final float MAX_SCALE = 3f;

    public final Matrix matrix = new Matrix();
    public final float[] values = new float[9];
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;
    /** 0 none, 1 drag, 2 zoom, 3 fling, 4 animating. */
    public int state;
    /** The zoom over the fitted image. */
    public float scale = MIN_SCALE;
    public int viewWidth;
    public int viewHeight;
    /** The image's size when fitted into the view, at scale 1. */
    public float fitWidth;
    public float fitHeight;
    public FlingTask flingTask;
    /** A zoom to restore once the view is laid out, if any. */
    public ZoomState pendingState;

    public MatrixImageView(Context context) {
        super(context);
        setClickable(true);
        // With MATRIX scale type, the view draws with the matrix given to setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));
        gestureDetector = new GestureDetector(context, new GestureListener(this));
        setOnTouchListener(new TouchListener(this));
    }

    public static void setState(MatrixImageView view, int state) {
        view.state = state;
    }

    public static float getScaledWidth(MatrixImageView view) {
        return view.fitWidth * view.scale;
    }

    public static float getScaledHeight(MatrixImageView view) {
        return view.fitHeight * view.scale;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // The matrix is rebuilt only when the measured size changes, which re-centres the image at
        // the current scale.
        if (width != viewWidth || height != viewHeight) {
            viewWidth = width;
            viewHeight = height;
            applyMatrix();
        }
    }

    /** Back to the whole image. */
    public void resetScale() {
        // Only the field changes; the matrix follows at the next applyMatrix.
        scale = MIN_SCALE;
    }

    /** Fits the image into the view, centred, at the current zoom. */
    public void applyMatrix() {
        Drawable drawable = getDrawable();
        // There is nothing to fit without an image of known size or before the view is measured,
        // and this check keeps the divisors below non-zero.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 || viewWidth == 0 || viewHeight == 0)
            return;
        // With a 1000×800 view and a 4000×2000 image, fit = min(0.25, 0.4) = 0.25, the fitted size
        // is 1000×500, and the image shifts down 150 to centre.
        float fit = Math.min((float) viewWidth / drawable.getIntrinsicWidth(), (float) viewHeight / drawable.getIntrinsicHeight());
        fitWidth = fit * drawable.getIntrinsicWidth();
        fitHeight = fit * drawable.getIntrinsicHeight();
        matrix.setScale(fit, fit);
        matrix.postTranslate((viewWidth - fitWidth) / 2, (viewHeight - fitHeight) / 2);
        // The zoom is applied around the view centre, on top of the centred fit.
        matrix.postScale(scale, scale, viewWidth / 2f, viewHeight / 2f);
        updateMatrix();
        setImageMatrix(matrix);
    }

    /**
     * Zooms by the factor around the focus point, within 1 to 3 times; while the fingers are down
     * ({@code stretch}) it may go a quarter beyond, and springs back when they lift.
     */
    public void scaleAt(double factor, float focusX, float focusY, boolean stretch) {
        float lower = stretch ? MIN_SCALE * 0.75f : MIN_SCALE;
        float upper = stretch ? MAX_SCALE * 1.25f : MAX_SCALE;
        float before = scale;
        // At scale 3, a factor of 1.5 without stretch leaves scale at 3 and applied at 1, so the
        // matrix is unchanged. scale never drops below 0.75, so before is never zero.
        scale = (float) Math.max(lower, Math.min(upper, scale * factor));
        float applied = scale / before;
        matrix.postScale(applied, applied, focusX, focusY);
        updateMatrix();
    }

    /** Moves the image back so that it covers the view, or stays inside it when it is smaller. */
    public void updateMatrix() {
        matrix.getValues(values);
        float dx = correction(values[Matrix.MTRANS_X], viewWidth, getScaledWidth(this));
        float dy = correction(values[Matrix.MTRANS_Y], viewHeight, getScaledHeight(this));
        if (dx != 0 || dy != 0)
            matrix.postTranslate(dx, dy);
    }

    /**
     * Content wider than the view needs an offset in [view - content, 0], so no gap shows;
     * narrower content needs one in [0, view - content], so nothing is cut. A 1000 view with 2000
     * content at offset -1200 gives +200.
     */
    private static float correction(float offset, float viewSize, float contentSize) {
        float min = Math.min(0, viewSize - contentSize);
        float max = Math.max(0, viewSize - contentSize);
        return offset < min ? min - offset : offset > max ? max - offset : 0;
    }

    /** The image pixel under a view point; with {@code clip}, kept inside the image. */
    public void viewToImage(float x, float y, boolean clip, PointF out) {
        matrix.getValues(values);
        Drawable drawable = getDrawable();
        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        // This inverts imageToView. With x 250, translation 0, scaled width 1000 and image width
        // 4000, imageX is 1000.
        float imageX = (x - values[Matrix.MTRANS_X]) * imageWidth / getScaledWidth(this);
        float imageY = (y - values[Matrix.MTRANS_Y]) * imageHeight / getScaledHeight(this);
        if (clip) {
            // Clipping keeps the result within 0 and the image's width and height, edges included.
            imageX = Math.max(0, Math.min(imageWidth, imageX));
            imageY = Math.max(0, Math.min(imageHeight, imageY));
        }
        out.set(imageX, imageY);
    }

    /** The view point over an image pixel. */
    public void imageToView(float imageX, float imageY, PointF out) {
        matrix.getValues(values);
        Drawable drawable = getDrawable();
        out.set(values[Matrix.MTRANS_X] + getScaledWidth(this) * imageX / drawable.getIntrinsicWidth(),
                values[Matrix.MTRANS_Y] + getScaledHeight(this) * imageY / drawable.getIntrinsicHeight());
    }
}
