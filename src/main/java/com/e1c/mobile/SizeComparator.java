/*
 * Orders camera sizes by pixel area, smallest first: camera2 Size objects when kind is 0, and
 * older Camera.Size objects for any other kind.
 */
package com.e1c.mobile;

import android.hardware.Camera;
import android.util.Size;

import java.util.Comparator;

public final class SizeComparator implements Comparator {
    public final int kind;

    public SizeComparator(int kind) {
        this.kind = kind;
    }
    @Override
    public final int compare(Object a, Object b) {
        switch (kind) {
            case 0:
            {
                // Areas are computed as long and reduced with signum, so large products cannot
                // overflow and equal areas compare as 0; 1920x1080 against 1280x720 gives 1.
                return Long.signum((long) ((Size) a).getWidth() * ((Size) a).getHeight() - (long) ((Size) b).getWidth() * ((Size) b).getHeight());
            }
            default:
            {
                return Long.signum((long) ((Camera.Size) a).width * ((Camera.Size) a).height -
                        (long) ((Camera.Size) b).width * ((Camera.Size) b).height);
            }
        }
    }
}
