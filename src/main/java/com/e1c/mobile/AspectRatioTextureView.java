/*
 * Texture view that sizes itself to the largest box that keeps the video's aspect ratio within the
 * offered space.
 */
package com.e1c.mobile;

import android.content.Context;
import android.view.TextureView;

public final class AspectRatioTextureView extends TextureView {
    public int videoWidth;
    public int videoHeight;

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (videoWidth > 0 && videoHeight > 0) {
            int targetWidth = MeasureSpec.getSize(widthMeasureSpec);
            int targetHeight = MeasureSpec.getSize(heightMeasureSpec);
            // Example: 1080x1920 space with a 1280x720 video gives min(0.84375, 2.67) = 0.84375,
            // so the view is 1080x607.
            float ratio = Math.min(((float) targetWidth) / ((float) videoWidth), ((float) targetHeight) / ((float) videoHeight));
            setMeasuredDimension((int) (((float) videoWidth) * ratio), (int) (((float) videoHeight) * ratio));
            return;
        }
        // Collapses to zero size until both video dimensions are positive.
        setMeasuredDimension(0, 0);
    }

    public AspectRatioTextureView(Context context) {
        super(context);
    }
}
