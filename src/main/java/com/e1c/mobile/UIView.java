/*
 * Wraps an engine object, by its handle, in an Android ViewGroup whose children are placed by
 * engine-set bounds instead of layout params. setBounds stores the rectangle, then either requests
 * a layout when the size changed or moves the view at once. onMeasure and onLayout size and place
 * each UIView child from those stored floats, rounded to pixels. Drawing takes two passes: onDraw
 * paints the content image inside the padding and inset, and dispatchDraw adds a border over the
 * children.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

/**
 * The engine's view: a native object (its handle) shown as a ViewGroup. The engine places it by
 * its bounds in the parent view and gives it a background, a border and a content image, drawn
 * by {@link BitmapDrawer} in the content mode.
 */
public class UIView extends ViewGroup implements IView {

    /** Tells the engine that an animation of the view ended: finished, or replaced and cancelled. */
    public static native void NativeOnAnimationEnd(long handle, boolean finished);

    public long nativeHandle;
    /** The root of the engine's tree, filling the window. */
    public boolean contentRoot;
    /** How the content image fills the view (BitmapDrawer's content modes). */
    public int contentMode;
    /** The content image, or null. */
    public BitmapDrawer textLayout;
    /** The colour filter on the content image, or null. */
    public PorterDuffColorFilter textFlags;
    /** The margin kept free of content on every side. */
    public int inset;
    /**
     * Position in the parent and size, in pixels as floats; they are rounded only when measuring
     * and laying out.
     */
    public float boundsX, boundsY, boundsWidth, boundsHeight;
    public int backgroundColor;
    public int borderColor;
    /**
     * Shared by all views, so it is locked while its colour is set and used.
     */
    public static final Paint borderPaint = new Paint();

    static {
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public UIView() {
        // Uses the app's activity as the context.
        this(App.sActivity);
    }

    public UIView(Context context) {
        super(context);
        // ViewGroup skips onDraw by default, and the content image needs it.
        setWillNotDraw(false);
    }

    public static IView create(long handle) {
        UIView view = new UIView();
        view.nativeHandle = handle;
        return view;
    }

    /** The engine let go of the view. */
    public void detachNative() {
        // Zero marks a view the engine no longer owns.
        nativeHandle = 0;
    }

    public void setContentImage(Bitmap bitmap) {
        // The drawer is created on first use and reused for later images.
        if (textLayout == null)
            textLayout = new BitmapDrawer();
        textLayout.setBitmap(bitmap);
        invalidate();
    }

    public void setVisible(boolean visible) {
        // INVISIBLE keeps the view's place in the layout, unlike GONE.
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /** The children in this order: the others are removed. */
    public void doSyncChildren(IView[] children) {
        for (int i = 0; i < children.length; i++) {
            View child = (View) children[i];
            // Children already in their place are left alone, so they are not detached.
            if (getChildAt(i) == child)
                continue;
            // With children [A, B] over current [A, C, B], B is taken out and put back at index 1,
            // giving [A, B, C]; C is then removed below.
            if (child.getParent() instanceof ViewGroup)
                ((ViewGroup) child.getParent()).removeView(child);
            addView(child, i);
        }
        // Whatever lies past the given children is removed from the end.
        if (getChildCount() > children.length)
            removeViews(children.length, getChildCount() - children.length);
    }

    /** Prints the tree from this view down, indented by depth. */
    public void traceViews(int indent) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < indent; i++)
            line.append("  ");
        // Written to standard output, not to the Android log.
        System.out.println(line + getClass().getSimpleName() + " #" + Long.toHexString(nativeHandle)
                + " " + boundsX + "," + boundsY + " " + boundsWidth + "x" + boundsHeight);
        for (int i = 0; i < getChildCount(); i++)
            if (getChildAt(i) instanceof UIView)
                ((UIView) getChildAt(i)).traceViews(indent + 1);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Kept so getBackgroundColor can return it without reading the background drawable.
        backgroundColor = color;
        super.setBackgroundColor(color);
    }

    @Override
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void setBorderColor(int color) {
        borderColor = color;
        // Only a redraw is needed, because the border is painted in dispatchDraw.
        invalidate();
    }

    @Override
    public int getBorderColor() {
        return borderColor;
    }

    @Override
    public void setPosition(float x, float y) {
        // The current size is kept, so a move alone never requests a layout.
        setBounds(x, y, boundsWidth, boundsHeight);
    }

    @Override
    public void getPosition(PointF out) {
        out.set(boundsX, boundsY);
    }

    @Override
    public void setBounds(float x, float y, float width, float height) {
        // The floats are compared exactly, so any change of size counts.
        boolean resized = width != boundsWidth || height != boundsHeight;
        boundsX = x;
        boundsY = y;
        boundsWidth = width;
        boundsHeight = height;
        // A new size needs measuring, so a layout pass is requested. A pure move is applied at
        // once unless a layout is already pending, which will place the view anyway. For example,
        // x 10.4, y 20.6, width 100 and height 50 lay out at 10, 21, 110, 71.
        if (resized)
            requestLayout();
        else if (!isLayoutRequested())
            layout(Math.round(x), Math.round(y), Math.round(x + width), Math.round(y + height));
    }

    @Override
    public void getBounds(RectF out) {
        // RectF.set takes left, top, right, bottom, so here out.right and out.bottom carry the
        // width and height, not the far edges.
        out.set(boundsX, boundsY, boundsWidth, boundsHeight);
    }

    @Override
    public void getPivot(PointF out) {
        // The centre, relative to the view's own top-left corner.
        out.set(boundsWidth / 2, boundsHeight / 2);
    }

    /** The root fills what its parent gives; an engine view takes its bounds. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The root, or a view under a parent that is not a UIView, fills the spec's size. A view
        // under another UIView takes its own bounds, rounded.
        if (contentRoot || !(getParent() instanceof UIView))
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        else
            setMeasuredDimension(Math.round(boundsWidth), Math.round(boundsHeight));
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof UIView) {
                UIView view = (UIView) child;
                // EXACTLY specs make each engine child measure to its bounds; other children are
                // not measured here.
                view.measure(MeasureSpec.makeMeasureSpec(Math.round(view.boundsWidth), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.round(view.boundsHeight), MeasureSpec.EXACTLY));
            }
        }
    }

    /** The engine's views go where their bounds say; other children are placed by their owner. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof UIView) {
                UIView view = (UIView) child;
                int x = Math.round(view.boundsX);
                int y = Math.round(view.boundsY);
                // Uses the measured size, which onMeasure took from the bounds, so both position
                // and size come from the engine.
                view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (textLayout != null) {
            int saved = canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop());
            // With width 100, no padding and an inset of 4, the content gets 100 - 8 = 92.
            textLayout.draw2(canvas, getWidth() - getPaddingLeft() - getPaddingRight() - inset * 2,
                    getHeight() - getPaddingTop() - getPaddingBottom() - inset * 2, contentMode, textFlags, inset);
            // Restores the canvas so the translation does not reach the children or the border.
            canvas.restoreToCount(saved);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The border is drawn only when the colour's alpha byte is non-zero; an alpha of 0 is
        // fully transparent.
        if ((borderColor >>> 24) != 0) {
            synchronized (borderPaint) {
                borderPaint.setColor(borderColor);
                // Drawn after the children so it stays on top. The half-pixel offset puts the
                // default hairline stroke on the centres of the edge pixels.
                canvas.drawRect(0.5f, 0.5f, getWidth() - 0.5f, getHeight() - 0.5f, borderPaint);
            }
        }
    }
}
