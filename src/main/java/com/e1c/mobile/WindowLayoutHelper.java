/*
 * Decides for an ActionMenuPopup whether its floating toolbar should be hidden or laid out again.
 * refreshLayout acts only while pending is set. If the keyboard, a menu or a dialog is open, or
 * the helper is disabled, a showing toolbar is marked hidden, animated out and given an empty
 * touchable region. Otherwise the host's layout listener is attached again to the decor view and
 * the host updates.
 */
package com.e1c.mobile;

import android.view.View;
import android.view.Window;

public final class WindowLayoutHelper {
    public final ActionMenuPopup host;
    public boolean pending = false;
    public boolean dialogOpen;
    public boolean keyboardShown;
    public boolean menuOpen;
    public boolean enabled = true;

    public WindowLayoutHelper(ActionMenuPopup host) {
        this.host = host;
    }

    public final void refreshLayout() {
        if (pending) {
            if (keyboardShown ||
                    menuOpen ||
                    dialogOpen ||
                    !enabled) {
                FloatingToolbar toolbar = host.toolbar;
                if (toolbar.isShowing()) {
                    toolbar.hidden = true;
                    toolbar.hideAnimation.start();
                    // An empty region means the hidden toolbar no longer takes touches while it
                    // animates out.
                    toolbar.touchableRegion.setEmpty();
                }
            } else {
                Window window = host.window;
                View decorView = window.getDecorView();
                LayoutChangeListener observer = host.observer;
                // Removing the listener before adding it keeps it registered only once on the
                // decor view.
                decorView.removeOnLayoutChangeListener(observer);
                window.getDecorView()
                        .addOnLayoutChangeListener(observer);
                host.update();
            }
        }
    }
}
