/*
 * A LinearLayout for a floating toolbar that takes child touches and fixes its width while the
 * toolbar animates.
 */
package com.e1c.mobile;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public final class InterceptLinearLayout extends LinearLayout {
    public final FloatingToolbar owner;

    public InterceptLinearLayout(FloatingToolbar owner, App context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true while animating sends the gesture to this layout instead of its children.
        return this.owner.isAnimating();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        FloatingToolbar ft = this.owner;
        boolean animating = ft.isAnimating();
        // While animating, the width is pinned to the collapsed width.
        if (animating) {
            // The EXACTLY spec makes super.onMeasure use mainSize.width whatever the parent
            // offered.
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(ft.mainSize.width, View.MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
