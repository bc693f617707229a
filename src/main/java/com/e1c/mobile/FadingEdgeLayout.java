/*
 * FrameLayout that fades its children out toward the left and right edges. It draws gradient
 * rectangles in DST_IN mode over an offscreen layer. updateFadeState turns the ratios into pixel
 * widths and creates the paints and rects. It must run after fadeEnabled is turned on and before
 * drawing, because dispatchDraw and the dirty bits set by onSizeChanged rely on those objects.
 * dirtyFlags tells dispatchDraw which gradient to rebuild, and width or horizontal padding changes
 * set it again.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.View;
import android.widget.FrameLayout;

public abstract class FadingEdgeLayout extends FrameLayout {
	/**
	 * Transparent to opaque black. With DST_IN, the content keeps the gradient's alpha, so it is
	 * invisible at the outer edge and fully shown at the inner end.
	 */
	public static final int[] FADE_COLORS = new int[] { 0, 0xFF000000 };
	public boolean fadeEnabled = false;
	public int leftFadeWidth = 0;
	public int rightFadeWidth = 0;
	public Paint leftPaint = null;
	public Paint rightPaint = null;
	public Rect leftRect = null;
	public Rect rightRect = null;
	public float leftFadeRatio = 0;
	public float rightFadeRatio = 0;
	// Bit 1: left gradient must be rebuilt, bit 2: right gradient must be rebuilt
	public int dirtyFlags = 0;

	public FadingEdgeLayout(Context context) {
		super(context);
	}

	public final void updateFadeState() {
		if (this.fadeEnabled) {
			// Example for width 400: leftFadeRatio 0.1 gives 40 px. The right ratio is measured
			// from the left, so rightFadeRatio 0.9 gives 400 * 0.1 = 40 px, while 0.1 would give
			// 360 px.
			leftFadeWidth = Math.round(this.getWidth() * leftFadeRatio);
			rightFadeWidth = Math.round(this.getWidth()
					* (1.0f - rightFadeRatio));
			// Only a side with a positive width is marked for a rebuild; a zero-width side never
			// gets a gradient.
			if (leftFadeWidth > 0) {
				dirtyFlags |= 1;
			}
			if (rightFadeWidth > 0) {
				dirtyFlags |= 2;
			}
			PorterDuffXfermode xfermode = new PorterDuffXfermode(
					PorterDuff.Mode.DST_IN);
			leftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			leftPaint.setXfermode(xfermode);
			rightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			rightPaint.setXfermode(xfermode);

			this.leftRect = new Rect();
			this.rightRect = new Rect();
		} else {
			leftFadeWidth = 0;
			rightFadeWidth = 0;
			leftPaint = null;
			rightPaint = null;
			leftRect = null;
			rightRect = null;
			dirtyFlags = 0;
		}
	}

	@Override
	public final void dispatchDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		final boolean fadeEnabled = this.fadeEnabled;
		// A hidden, zero-sized or non-fading view draws its children directly, with no layer and
		// no gradients.
		if (getVisibility() == View.GONE || width == 0 || height == 0
				|| !fadeEnabled) {
			super.dispatchDraw(canvas);
			return;
		}
		int[] colors = FADE_COLORS;
		if ((dirtyFlags & 1) == 1) {
			dirtyFlags &= ~1;
			int measuredWidth = getWidth() - getPaddingLeft()
					- getPaddingRight();
			// The fade is clamped to the width between the paddings; for example, a 40 px fade in
			// a 30 px content area becomes 30 px.
			int fadeWidth = Math.min(leftFadeWidth, measuredWidth);
			final int left = getPaddingLeft();
			final int top = getPaddingTop();
			final int right = left + fadeWidth;
			final int bottom = getHeight() - getPaddingBottom();
			leftRect.set(left, top, right, bottom);
			final LinearGradient lt = new LinearGradient(left, top, right, top,
					colors, null, Shader.TileMode.CLAMP);
			leftPaint.setShader(lt);
		}
		if ((dirtyFlags & 2) == 2) {
			dirtyFlags &= ~2;
			int measuredWidth = getWidth() - getPaddingLeft()
					- getPaddingRight();
			int fadeWidth = Math.min(rightFadeWidth, measuredWidth);
			final int top = getPaddingTop();
			final int right = getWidth() - getPaddingRight();
			final int left = right - fadeWidth;
			final int bottom = getHeight() - getPaddingBottom();
			rightRect.set(left, top, right, bottom);
			final LinearGradient lt = new LinearGradient(right, top, left, top,
					colors, null, Shader.TileMode.REPEAT);
			rightPaint.setShader(lt);
		}

		// The offscreen layer limits DST_IN to this view's children, so what lies beneath is not
		// erased; restoreToCount then composites the layer.
		int count = canvas.saveLayer(0, 0, getWidth(), getHeight(), null,
				Canvas.ALL_SAVE_FLAG);
		super.dispatchDraw(canvas);

		if (fadeEnabled && leftFadeWidth > 0) {
			canvas.drawRect(leftRect, leftPaint);
		}
		if (fadeEnabled && rightFadeWidth > 0) {
			canvas.drawRect(rightRect, rightPaint);
		}

		canvas.restoreToCount(count);
	}

	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only a width change marks both sides; a height-only change keeps the old gradient rects.
		if (w != oldw) {
			dirtyFlags |= 3;
		}
	}

	@Override
	public final void setPadding(int left, int top, int right, int bottom) {
		// Each horizontal padding change marks only the side it affects; top and bottom padding do
		// not mark either side.
		if (this.getPaddingLeft() != left) {
			dirtyFlags |= 1;
		}
		if (this.getPaddingRight() != right) {
			dirtyFlags |= 2;
		}
		super.setPadding(left, top, right, bottom);
	}
}
