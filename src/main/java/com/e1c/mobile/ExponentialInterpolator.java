/*
 * Interpolator that accelerates exponentially, mapping 0 to 0 and 1 to 1; the halfway point gives
 * about 0.09.
 */
package com.e1c.mobile;

import android.view.animation.Interpolator;

public final class ExponentialInterpolator implements Interpolator {
    /**
     * Scale factor that makes the curve end exactly at 1.
     */
    public static final float normalizer = 1.0f / (float) (1.0 - Math.pow(100.0d, -1.0f));

    @Override
    public final float getInterpolation(float v) {
        return 1.0f - (float) (1.0 - Math.pow(100.0d, -(1.0f - v))) * normalizer;
    }
}
