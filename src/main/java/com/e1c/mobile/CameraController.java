/*
 * Interface a capture screen uses to drive a camera implementation. It covers checking support,
 * initializing into a frame with sizes, camera id and output path, previewing, recording through a
 * MediaRecorder, flash, release, and decoding a barcode from a bitmap or preview bytes.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.widget.FrameLayout;

public interface CameraController
{
	boolean isSupported();
	void initialize(CaptureActivity activity, FrameLayout cameraFrame, int width, int height, int cameraId, int videoWidth, int videoHeight,
		boolean needMagnetometer, int cameraType, String path, boolean encodeVideo);

	void startPreview();
	void stopPreview();
	void onPause();
	void onResume();
	boolean isRecording();
	void configureRecorder(MediaRecorder recorder);
	void startRecording(MediaRecorder recorder);

	void setFlashMode(int mode);
	void release();

	String decodeResult(Bitmap barcode, TransformState transform, byte[] previewData);
}
