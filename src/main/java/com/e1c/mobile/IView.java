/*
 * Declares the geometry and colour accessors of the engine's views. Getters fill a PointF or RectF
 * that the caller passes in, rather than returning new objects, so one object can be reused across
 * reads.
 */
package com.e1c.mobile;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.animation.Animation;

/**
 * A view of the engine's UI tree: its geometry and colours, as the engine and the animations set
 * and read them. Bounds are x, y, width and height, carried in a RectF's four fields.
 */
public interface IView {

    Animation getAnimation();

    void setBackgroundColor(int color);
    int getBackgroundColor();

    void setBorderColor(int color);
    int getBorderColor();

    void setPosition(float x, float y);
    void getPosition(PointF out);

    void setBounds(float x, float y, float width, float height);
    void getBounds(RectF out);

    /** The point scaling and rotation turn about, in the view's own coordinates. */
    void getPivot(PointF out);
}
