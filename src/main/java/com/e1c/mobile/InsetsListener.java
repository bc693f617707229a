package com.e1c.mobile;

import android.view.View;

public final class InsetsListener implements D.l_2 {
    public final App app;
    public InsetsListener(App app) {
        this.app = app;
    }

    @Override
    public final D.W_2 b(View v, D.W_2 insets) {
        SafeAreaInsets area = new SafeAreaInsets(app, insets);
        // Native code is called only when the computed area differs, so repeated identical insets
        // cause no call.
        if (!app.visibleArea.equals(area)) {
            app.visibleArea = area;
            App.NativeOnDesktopVisibleAreaChanged(area.width, area.height, area.cutout, area.left, area.top,
                    area.right, area.bottom);
        }
        return D.W_2.b;
    }
}
