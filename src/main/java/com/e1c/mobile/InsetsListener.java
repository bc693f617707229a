/*
 * Turns window inset changes into a SafeAreaInsets for the App and notifies native code only when
 * the new area differs from the stored one, then returns CONSUMED so the insets are not passed on
 * to child views.
 */
package com.e1c.mobile;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class InsetsListener implements OnApplyWindowInsetsListener {
    public final App app;
    public InsetsListener(App app) {
        this.app = app;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        SafeAreaInsets area = new SafeAreaInsets(app, insets);
        if (!app.safeAreaInsets.equals(area)) {
            app.safeAreaInsets = area;
            App.NativeOnDesktopVisibleAreaChanged(area.width, area.height, area.imeHeight, area.left, area.top,
                    area.right, area.bottom);
        }
        return WindowInsetsCompat.CONSUMED;
    }
}
