/*
 * A native-created view for screen-share frames: setScreenTrack registers it as the renderer of
 * the FrameHolder stored under the track id and shows any bitmap that holder already has.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.e1c.mobile.SetBitmapTask;

public class UIRTCScreenRendererView extends UIView {
    public static IView create(long handle) {
        Long.toHexString(handle);
        final UIRTCScreenRendererView r = new UIRTCScreenRendererView(App.sActivity.getApplicationContext());
        r.nativeHandle = handle;
        // Enables drawing on this container so onDraw runs.
        r.setWillNotDraw(false);
        return r;
    }

    public UIRTCScreenRendererView(Context ctx) {
        super(ctx);
    }

    public void setScreenTrack(long trackId) {
        FrameHolder holder = (FrameHolder) ((SparseArray) CertChainValidator.getInstance().factory).get((int) trackId);
        holder.renderer = this;
        final Bitmap bmp = holder.bitmap;
        if (bmp != null)
            App.sActivity.runOnUiThread(new SetBitmapTask(this, 10, bmp));
    }
}
