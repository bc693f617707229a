/*
 * A touch listener that leaves touches inside a region to the owning view and forwards all others
 * to the main activity.
 */
package com.e1c.mobile;

import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;

// Touches outside the region are handed to the main activity, shifted into its window coordinates.
public final class RegionTouchListener implements View.OnTouchListener {
    public final Region region;

    public RegionTouchListener(Region region) {
        this.region = region;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Coordinates are rounded to whole pixels because Region tests integer points.
        int x = Math.round(event.getX());
        int y = Math.round(event.getY());
        if (region.contains(x, y)) {
            // Returning false leaves the touch to the view's normal handling.
            return false;
        } else {
            if (App.sActivity != null) {
                int[] srcOrigin = new int[2];
                int[] dstOrigin = new int[2];

                v.getRootView().getLocationOnScreen(srcOrigin);
                App.sActivity.getWindow().getDecorView().getRootView().getLocationOnScreen(dstOrigin);
                // The offset is the difference between the two root views' screen origins, e.g. a
                // source root at (0,200) and an activity root at (0,0) shift the event down by
                // 200.
                event.offsetLocation(
                        srcOrigin[0] - dstOrigin[0], srcOrigin[1] - dstOrigin[1]);
                App.sActivity.dispatchTouchEvent(event);
            }
            // The touch is consumed even when no activity exists.
            return true;
        }
    }
}
