/*
 * Decodes a captured image in the background through the camera controller and hands the resulting
 * path back to the capture activity. If the progress spinner is still shown when decoding ends, it
 * also closes the screen.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.os.AsyncTask;

public final class ImageProcessTask extends AsyncTask<Void, Void, String> {
    public final CaptureActivity activity;
    public final CameraController processor;
    public final Bitmap bitmap;
    public final TransformState transform;
    public final byte[] data;

    public ImageProcessTask(CaptureActivity activity, CameraController processor, Bitmap bitmap, TransformState transform, byte[] data) {
        this.activity = activity;
        this.processor = processor;
        this.bitmap = bitmap;
        this.transform = transform;
        this.data = data;
    }

    @Override
    public final String doInBackground(Void[] ps) {
        return this.processor.decodeResult(this.bitmap, this.transform, this.data);
    }

    @Override
    public final void onPostExecute(String result) {
        // Cleared first so the activity sees no pending task, even when decoding failed.
        this.activity.imageProcessTask = null;
        this.activity.outputPath = result;
        // A failed decode has already finished the screen with its error.
        if (result == null)
            return;
        // The screen finishes only while the spinner is present; clearFlags(16) removes
        // FLAG_NOT_TOUCHABLE so the window takes touches again.
        if (this.activity.progressSpinner != null) {
            this.activity.getWindow().clearFlags(16);
            this.activity.rootLayout.removeView(this.activity.progressSpinner);
            this.activity.progressSpinner = null;
            this.activity.clearPhotoPreview();
            this.activity.outputMimeType = "image/jpeg";
            this.activity.resultCode = 0;
            this.activity.finish();
        }
    }
}
