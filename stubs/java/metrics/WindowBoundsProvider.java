package metrics;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;

/**
 * Stand-in for the window-metrics calculator of androidx.window, which no registry here serves:
 * the current window's bounds, from the platform.
 */
public final class WindowBoundsProvider {

    public static final WindowBoundsProvider instance = new WindowBoundsProvider();

    /** The metrics of a window: its bounds on the screen. */
    public static final class Metrics {
        private final Rect bounds;

        Metrics(Rect bounds) {
            this.bounds = bounds;
        }

        public Rect getBounds() {
            return bounds;
        }
    }

    public Metrics computeMetrics(Activity activity) {
        if (Build.VERSION.SDK_INT >= 30)
            return new Metrics(activity.getWindowManager().getCurrentWindowMetrics().getBounds());
        Rect bounds = new Rect();
        activity.getWindowManager().getDefaultDisplay().getRectSize(bounds);
        return new Metrics(bounds);
    }
}
