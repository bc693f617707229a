/*
 * A global-layout listener that, only in multi-window mode, rotates the capture activity's root
 * layout whenever the mapped display rotation changes. The last value is remembered, so repeated
 * layouts with the same rotation do nothing.
 */
package com.e1c.mobile;

import android.view.ViewTreeObserver;

public final class RotationLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final CaptureActivity activity;

    public RotationLayoutListener(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGlobalLayout() {
        CaptureActivity activity = this.activity;
        if (activity.isInMultiWindowMode()) {
            int displayRotation = Utils.rotationForOrientation(
                    App.sActivity.getWindowManager().getDefaultDisplay().getRotation());
            // The mapped value is compared with the last one so each change is applied once.
            if (activity.previousOrientation != displayRotation) {
                // The mapping is 0 to -90, 1 to 0, 8 to -270 and 9 to -180. Any other value leaves
                // the rotation unchanged but is still recorded.
                switch (displayRotation) {
                    case 0:
                        activity.rootLayout.setRotation(-90.0f);
                        break;
                    case 1:
                        activity.rootLayout.setRotation(0.0f);
                        break;
                    case 8:
                        activity.rootLayout.setRotation(-270.0f);
                        break;
                    case 9:
                        activity.rootLayout.setRotation(-180.0f);
                }

                activity.previousOrientation = displayRotation;
            }
        }
    }
}
