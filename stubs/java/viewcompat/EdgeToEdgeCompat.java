package viewcompat;

import android.view.Window;

/**
 * Stand-in for androidx's API 29 edge-to-edge window helper: the system draws no contrast scrim
 * behind the transparent status and navigation bars.
 */
public final class EdgeToEdgeCompat {

    public static void configureWindow(Window window) {
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(false);
    }
}
