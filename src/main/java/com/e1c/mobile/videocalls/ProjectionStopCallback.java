/*
 * MediaProjection callback that only logs under the tag RTC when projection stops; it tears
 * nothing down itself.
 */
package com.e1c.mobile.videocalls;

import android.media.projection.MediaProjection;
import android.util.Log;

/**
 * The screen recording permission was withdrawn.
 */
public final class ProjectionStopCallback extends MediaProjection.Callback {

    @Override
    public void onStop() {
        Log.i("RTC", "Screen capture stopped");
    }
}
