/*
 * A runnable with two behaviors selected by mode. Mode 0 takes a CaptureActivity, a captured
 * Bitmap, a TransformState and a byte array. It pauses the camera, rebuilds the root layout with a
 * rotated container showing the still image, adds a second container with close and back buttons
 * on top, then starts an ImageProcessTask on the data. Any other mode closes an open cascading
 * submenu at once and, if the item is enabled and has a submenu, opens it through the menu
 * builder.
 */
package com.e1c.mobile;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.view.menu.CascadingMenuPopup;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;

public final class CaptureSetupRunnable implements Runnable {
    public final int mode;
    /**
     * target, bitmap, state and data are untyped and cast differently per mode, so the constructor
     * arguments must match the mode or the casts fail.
     */
    public final Object target;
    public final Object bitmap;
    public final Object state;
    public final Object data;

    public CaptureSetupRunnable(Object target, Object bitmap, Object state, Object data, int mode) {
        this.mode = mode;
        this.target = target;
        this.bitmap = bitmap;
        this.state = state;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                CaptureActivity activity = (CaptureActivity) this.target;
                // The camera is paused and the old controls and views are removed before the new
                // hierarchy is built.
                activity.cameraController.onPause();
                activity.removeControls();
                activity.rootLayout.removeAllViews();
                activity.videoContainer = new RotatableFrameLayout(activity);

                // Each container fills the root layout.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.gravity = Gravity.CENTER;
                activity.rootLayout.addView(activity.videoContainer, layoutParams);

                activity.previewView = new MatrixImageView(activity);
                FrameLayout.LayoutParams imgViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                imgViewParams.gravity = Gravity.CENTER;

                TransformState transformState = (TransformState) this.state;
                // The base rotation is copied from the state's scale field only when a matrix is
                // present, and a relayout is requested after it.
                if (transformState.matrix != null) {
                    activity.videoContainer.baseRotation = transformState.scale;
                    activity.videoContainer.requestLayout();
                }

                activity.videoContainer.addView(activity.previewView, imgViewParams);

                MatrixImageView imgView = activity.previewView;
                boolean isFrontCamera = transformState.flipped;
                // Pending state is cleared before the new drawable is set.
                imgView.pendingState = null;

                Resources res = imgView.getContext().getResources();
                Bitmap bitmap = (Bitmap) this.bitmap;
                BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
                // Matching the bitmap's own density keeps the drawable's intrinsic size equal to
                // the bitmap's pixel size.
                drawable.setTargetDensity(drawable.getBitmap().getDensity());
                // Front-camera images are auto-mirrored, so the drawable flips under a
                // right-to-left layout direction.
                drawable.setAutoMirrored(isFrontCamera);

                imgView.setImageDrawable(drawable);
                // The scale reset, matrix application and invalidate follow the drawable change in
                // that order, so the view redraws with the new image's matrix.
                imgView.resetScale();
                imgView.applyMatrix();
                imgView.invalidate();

                // Both containers get the same display rotation.
                activity.videoContainer.setRotation(CaptureActivity.displayRotation);
                activity.photoContainer = new RotatableFrameLayout(activity);
                FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                viewParams.gravity = Gravity.CENTER;
                // Added after videoContainer, photoContainer draws on top and its buttons receive
                // touches first.
                activity.rootLayout.addView(activity.photoContainer, viewParams);
                activity.addCloseButton(activity.photoContainer);
                activity.addBackButton(activity.photoContainer, false);
                activity.photoContainer.setRotation(CaptureActivity.displayRotation);
                activity.imageProcessTask = new ImageProcessTask(
                        activity,
                        activity.cameraController,
                        bitmap,
                        transformState,
                        (byte[]) this.data);
                // The task receives the bitmap, the transform state and the raw bytes before it
                // starts.
                activity.imageProcessTask.execute();
                return;
            default:
                // menuInfo may be null, in which case only the submenu check runs.
                CascadingMenuPopup.CascadingMenuInfo menuInfo = (CascadingMenuPopup.CascadingMenuInfo) this.bitmap;
                if (menuInfo != null) {
                    // The popup closes at once only for the duration of the close(false) call.
                    CascadingMenuPopup.ItemHoverListener listener = (CascadingMenuPopup.ItemHoverListener) this.target;
                    ((CascadingMenuPopup) listener.popup).shouldCloseImmediately = true;
                    menuInfo.menu.close(false);
                    ((CascadingMenuPopup) listener.popup).shouldCloseImmediately = false;
                }

                MenuItemImpl menuItem = (MenuItemImpl) this.state;
                // Items that are disabled or have no submenu are left alone.
                if (menuItem.isEnabled() && menuItem.hasSubMenu()) {
                    ((MenuBuilder) this.data).performItemAction(menuItem, null, 4);
                    return;
                }
        }
    }
}
