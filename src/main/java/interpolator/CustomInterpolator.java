/*
 * Wraps a cubic Bézier PathInterpolator with control points (0.4, 0) and (0.2, 1), mapping
 * animation progress in 0..1 to eased progress.
 */
package interpolator;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/**
 * The curve of the engine's other animation timings: quick out, slow in.
 */
public final class CustomInterpolator implements Interpolator {

    private final PathInterpolator curve = new PathInterpolator(0.4f, 0f, 0.2f, 1f);

    @Override
    public float getInterpolation(float input) {
        return curve.getInterpolation(input);
    }
}
