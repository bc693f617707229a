/*
 * Hosts one optional ad view as a centered child and forwards activity lifecycle events to native
 * code through nativeHandle. create registers the view as a lifecycle listener on the activity and
 * detachNative unregisters it, so callbacks reach native code only between those two calls.
 * setAdView swaps the child, and each onLayout re-centers it within the new size.
 */
package com.e1c.mobile;

import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

class UIAdView extends UIView implements LifecycleListener {
    public View adView;

    public static native void NativeOnAppDestroy(long handle);
    public static native void NativeOnAppStart(long handle);
    public static native void NativeOnAppStop(long handle);
    public static native void NativeOnAppRotate(long handle);

    public UIAdView() {
    }

    /**
     * Measures the ad against the display and centers it in resW x resH, clamping the offset to 0
     * when the ad is larger; for example resW 720 and adW 320 give adX 200.
     */
    private void layoutAdView(int resW, int resH) {
        if (adView == null)
            return;

        final WindowManager wm = App.sActivity.getWindowManager();
        final Display disp = wm.getDefaultDisplay();
        final int w = disp.getWidth();
        final int h = disp.getHeight();
        // The width may be at most the display width while the height is unconstrained, so the ad
        // reports its natural height.
        adView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
        int adW = adView.getMeasuredWidth();
        int adH = adView.getMeasuredHeight();
        int adX = Math.max(0, (resW - adW) / 2);
        int adY = Math.max(0, (resH - adH) / 2);
        adView.layout(adX, adY, adX + adW, adY + adH);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutAdView(r - l, b - t);
    }

    public static IView create(long handle) {
        final UIAdView ad = new UIAdView();
        ad.nativeHandle = handle;
        // Keeps focus from moving into the ad child.
        ad.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        App.sActivity.addLifecycleListener(ad);
        return ad;
    }

    public final void removeAdView() {
        if (adView == null)
            return;

        removeView(adView);
        adView = null;
    }

    @Override
    public final void detachNative() {
        // Unregisters first so no lifecycle event is forwarded for this handle once the native
        // side is detached.
        App.sActivity.removeLifecycleListener(this);
        removeAdView();
        super.detachNative();
    }

    @Override
    public final void onPause() {
    }

    @Override
    public final void onResume() {
    }

    @Override
    public final void onDestroy() {
        NativeOnAppDestroy(nativeHandle);
        adView = null;
    }

    @Override
    public final void onRotate() {
        NativeOnAppRotate(nativeHandle);
    }

    @Override
    public final void onStart() {
        NativeOnAppStart(nativeHandle);
    }

    @Override
    public final void onStop() {
        NativeOnAppStop(nativeHandle);
    }

    public void setAdView(View view) {
        // Setting the same view again is a no-op instead of a remove and re-add, and passing null
        // just clears the current child.
        if (adView == view)
            return;

        removeAdView();
        adView = view;
        if (view != null)
            addView(view);
    }
}
