/*
 * Drives the legacy android.hardware.Camera API for CaptureActivity. It opens the chosen camera on
 * resume, adds a CameraPreview to the container, and releases both on pause. A capture goes
 * through takePicture to onPictureTaken, which builds the turn and mirror transform and hands the
 * picture to the activity once; CameraNewImpl's shared decodeResult finishes it. Each change of
 * the state flag posts a TaskRunnable of kind 4 so the activity shows or hides its controls.
 * initialize must run before onResume, since it resolves the camera index from the facing.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.List;

/**
 * The legacy camera (android.hardware.Camera), for devices whose Camera2 support is too weak.
 */
public class CameraOldImpl implements CameraController, Camera.PictureCallback
{
	public CaptureActivity activity;
	public FrameLayout container;
	public int facing;
	public int outputMode;
	public int jpegQuality;
	public int requestedWidth;
	public int requestedHeight;
	public int flashMode;
	public String watermarkText;
	public boolean rotateImage;

	/**
	 * -1 means no camera with the requested facing was found; release also changes this index when
	 * it switches cameras.
	 */
	public int cameraIndex = -1;
	public Camera camera;
	public CameraPreview preview;
	public AutoFocusManager autoFocus;
	public boolean flashAvailable;
	/** True while the preview runs. */
	public boolean state;
	public final StateCallback callback = new StateCallback();

	/** Shows the capture controls while the preview runs (TaskRunnable kind 4, on the UI thread). */
	public final class StateCallback
	{
		public void notifyState(boolean running)
		{
			activity.showCameraControls(running);
		}
	}

	/** The index of the first camera facing back (0) or front (1), or -1. */
	public static int findCamera(int facing)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); ++i)
		{
			Camera.getCameraInfo(i, info);
			// Facing 1 asks for a front camera; any other value asks for a back one.
			if (info.facing == (facing == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK))
				return i;
		}
		return -1;
	}

	/** [count, w0, h0, w1, h1, ...] of the camera's picture sizes, or null. */
	public static int[] getSupportedCameraResolutions(int facing)
	{
		int index = findCamera(facing);
		if (index < 0)
			return null;
		List<Camera.Size> sizes;
		Camera camera = null;
		// The camera is opened only to read its parameters and is released in finally, whether
		// reading succeeded or not.
		try
		{
			camera = Camera.open(index);
			sizes = camera.getParameters().getSupportedPictureSizes();
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			if (camera != null)
				camera.release();
		}
		// Two sizes 4000x3000 and 1920x1080 give [2, 4000, 3000, 1920, 1080].
		int[] result = new int[sizes.size() * 2 + 1];
		result[0] = sizes.size();
		for (int i = 0; i < sizes.size(); ++i)
		{
			result[i * 2 + 1] = sizes.get(i).width;
			result[i * 2 + 2] = sizes.get(i).height;
		}
		return result;
	}

	public static boolean isSpecificDeviceCameraSupported(int facing)
	{
		return findCamera(facing) >= 0;
	}

	public static boolean hasSeveralCameras()
	{
		return Camera.getNumberOfCameras() > 1;
	}

	@Override
	public final void initialize(CaptureActivity activity, FrameLayout container, int facing, int outputMode,
								 int jpegQuality, int requestedWidth, int requestedHeight, boolean monoEffect,
								 int flashMode, String watermarkText, boolean rotateImage)
	{
		this.activity = activity;
		this.container = container;
		this.facing = facing;
		this.outputMode = outputMode;
		this.jpegQuality = jpegQuality;
		this.requestedWidth = requestedWidth;
		this.requestedHeight = requestedHeight;
		this.flashMode = flashMode;
		this.watermarkText = watermarkText;
		this.rotateImage = rotateImage;
		// Only the index is resolved here; the camera itself opens in onResume.
		cameraIndex = findCamera(facing);
	}

	@Override
	public final void onResume()
	{
		// Opens the camera chosen in initialize, or the one release last switched to.
		openCamera(cameraIndex);
	}

	@Override
	public final void onPause()
	{
		// Pausing releases the camera completely, so onResume must reopen it.
		stopPreview();
	}

	public final void openCamera(int index)
	{
		try
		{
			cameraIndex = index;
			// Any RuntimeException while opening or configuring the camera ends the activity with
			// the stack trace, and no preview is added.
			camera = Camera.open(index);
			Camera.Parameters parameters = camera.getParameters();
			List<String> flashModes = parameters.getSupportedFlashModes();
			// Flash counts as available only if FLASH_MODE_ON is among the supported modes; a null
			// list means no flash.
			flashAvailable = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_ON);
			// Picture size and JPEG quality are set only in output mode 0; with no requested size,
			// the largest supported size under SizeComparator(1) is used.
			if (outputMode == 0)
			{
				Camera.Size size = Collections.max(parameters.getSupportedPictureSizes(), new SizeComparator(1));
				if (requestedWidth != 0 && requestedHeight != 0)
					parameters.setPictureSize(requestedWidth, requestedHeight);
				else
					parameters.setPictureSize(size.width, size.height);
				// Quality is clamped to 1..100: 0 becomes 1 and 150 becomes 100.
				parameters.setJpegQuality(Math.max(1, Math.min(100, jpegQuality)));
			}
			camera.setParameters(parameters);
			// setFlashMode runs after the other parameters are applied, because it reads and
			// writes the parameters again itself.
			setFlashMode(flashMode);
			// The display is turned by the sensor's mounting angle, reduced modulo 360.
			camera.setDisplayOrientation(getSensorOrientation() % 360);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			activity.finishWithFailure(Utils.stackTraceToString(e));
			return;
		}

		preview = new CameraPreview(activity);
		preview.camera = camera;
		preview.viewSize = new Point();
		// With a requested size, the preview keeps its short-to-long side ratio: 1920x1080 gives
		// 1080/1920 = 0.5625.
		if (requestedWidth != 0 && requestedHeight != 0)
			preview.aspectRatio = (float) Math.min(requestedWidth, requestedHeight) / Math.max(requestedWidth, requestedHeight);
		// The preview listens to its own surface events.
		preview.getHolder().addCallback(preview);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		// Index 0 puts the preview beneath the container's other children.
		container.addView(preview, 0, layoutParams);
		autoFocus = new AutoFocusManager(camera);
		// The preview now counts as running, and the posted task shows the capture controls on the
		// UI thread.
		state = true;
		activity.runOnUiThread(new TaskRunnable(4, this));
	}

	public final int getSensorOrientation()
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraIndex, info);
		return info.orientation;
	}

	/** Takes the picture; onPictureTaken gets it. */
	@Override
	public final void startPreview()
	{
		// Without an open camera nothing is taken; a takePicture failure is only printed.
		if (camera == null)
			return;
		try
		{
			// Only the JPEG callback is given; the shutter and raw callbacks are null.
			camera.takePicture(null, null, this);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public final void onPictureTaken(byte[] data, Camera camera)
	{
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		TransformState transform = new TransformState();
		if (rotateImage)
		{
			boolean back = facing != 1;
			// The angle adds the sensor angle, 270, the current icon rotation and, for the front
			// camera, 180, and is kept in the transform's scale field. A back camera with sensor
			// 90 and icon rotation 0 gives (90+270+0)%360 = 0, so no turn; with icon rotation 90
			// it gives 90.
			transform.scale = (getSensorOrientation() + 270 + CaptureActivity.getIconRotation(back) + (back ? 0 : 180)) % 360;
			transform.matrix = new Matrix();
			transform.matrix.setRotate(transform.scale);
			if (!back)
			{
				// Front pictures are mirrored horizontally after the turn, and flipped records
				// that.
				transform.matrix.postScale(-1, 1);
				transform.flipped = true;
			}
			// A matrix that changes nothing is dropped, so later steps can skip the transform.
			if (transform.matrix.isIdentity())
				transform.matrix = null;
		}
		// the JPEG is kept as it came only when it needs no turn and no watermark
		byte[] bytes = transform.matrix == null && watermarkText.isEmpty() ? data : null;
		// cameraActive lets only one picture through: the flag is cleared before the hand-off, so
		// a second delivery is ignored.
		if (activity.cameraActive)
		{
			activity.cameraActive = false;
			activity.runOnUiThread(new CaptureSetupRunnable(activity, bitmap, transform, bytes, 0));
		}
	}

	@Override
	public final void stopPreview()
	{
		if (camera != null)
		{
			// Pending autofocus is cancelled before the preview stops and the camera is released;
			// camera is then null, so a second call skips this block.
			autoFocus.cancelPending();
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (preview != null)
		{
			container.removeView(preview);
			preview = null;
		}
		// The controls task is posted only when the preview was running, so repeated stops post
		// nothing.
		if (state)
		{
			state = false;
			activity.runOnUiThread(new TaskRunnable(4, this));
		}
	}

	@Override
	public final boolean isRecording()
	{
		return state;
	}

	@Override
	public final boolean isSupported()
	{
		return flashAvailable;
	}

	@Override
	public final void setFlashMode(int flashMode)
	{
		this.flashMode = flashMode;
		if (camera == null || !flashAvailable)
			return;
		Camera.Parameters parameters = camera.getParameters();
		parameters.setFlashMode(flashMode == 0 ? Camera.Parameters.FLASH_MODE_OFF
				: flashMode == 1 ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_AUTO);
		camera.setParameters(parameters);
	}

	/** Switches to the next camera, wrapping to the first. */
	@Override
	public final void release()
	{
		// Only a running preview with more than one camera switches; with 2 cameras, index 1 moves
		// to (1+1)%2 = 0.
		if (isRecording() && Camera.getNumberOfCameras() > 1)
		{
			int next = (cameraIndex + 1) % Camera.getNumberOfCameras();
			stopPreview();
			openCamera(next);
		}
	}

	@Override
	public final void configureRecorder(MediaRecorder recorder)
	{
		autoFocus.cancelPending();
		// The camera must be unlocked before MediaRecorder can take it over.
		camera.unlock();
		recorder.setCamera(camera);
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		// a quality of 0 selects the high profile, as CameraNewImpl does
		recorder.setProfile(CamcorderProfile.get(cameraIndex, jpegQuality == 0 ? CamcorderProfile.QUALITY_HIGH : CamcorderProfile.QUALITY_LOW));
		// The orientation hint follows the current icon rotation, where back means any facing
		// other than 1.
		recorder.setOrientationHint(CaptureActivity.getIconRotation(facing != 1));
	}

	@Override
	public final void startRecording(MediaRecorder recorder)
	{
		// The activity's flag is set before the recorder starts, and the chronometer counts from
		// the moment recording begins.
		activity.isRecording = true;
		recorder.start();
		activity.recordButton.setOnClickListener(activity);
		activity.recordChronometer.setBase(SystemClock.elapsedRealtime());
		activity.recordChronometer.start();
	}

	@Override
	public final String decodeResult(Bitmap image, TransformState transform, byte[] data)
	{
		// Decoding, turning and watermarking are shared with CameraNewImpl through its static
		// method.
		return CameraNewImpl.decodeResult(activity, image, transform, data, watermarkText, jpegQuality);
	}
}
