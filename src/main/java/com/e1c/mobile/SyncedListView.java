/*
 * List for the floating toolbar overflow that swallows touches while the toolbar animates and
 * takes its height from the toolbar's sizes.
 */
package com.e1c.mobile;

import android.view.MotionEvent;
import android.widget.ListView;

public final class SyncedListView extends ListView {

    public final FloatingToolbar owner;

    public SyncedListView(FloatingToolbar floatingToolbar) {
        super(floatingToolbar.app);
        this.owner = floatingToolbar;
    }

    @Override
    public final boolean awakenScrollBars() {
        return super.awakenScrollBars();
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // Returns true without dispatching while animating, so touches during the transition are
        // consumed.
        return this.owner.isAnimating() || super.dispatchTouchEvent(ev);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is exactly the overflow height minus the handle height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((this.owner.overflowSize.height - this.owner.handleSize.height), MeasureSpec.EXACTLY));
    }
}
