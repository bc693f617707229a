/*
 * Drives a device camera through the Camera2 API for a capture activity, producing either a JPEG
 * still or a video recording. initialize stores the caller's options and picks a camera id.
 * onResume starts a background handler thread and calls openCamera, which adds a preview view,
 * sizes an ImageReader or gathers video sizes, reads flash and focus capabilities, then takes
 * cameraLock before asking the manager to open the device. Stills arrive in onImageAvailable,
 * which decodes the JPEG, builds an optional rotation matrix and posts the result to the UI
 * thread; decodeResult then writes it, watermarked through drawWatermark when needed, to a cache
 * file. stopPreview and onPause tear down the session, device, reader and thread.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CameraNewImpl implements CameraController, ImageReader.OnImageAvailableListener
{
	/**
	 * openCamera acquires this permit with a 2500 ms timeout before opening the device and
	 * releases it itself only when that call throws; stopPreview acquires and releases it around
	 * closing, so teardown blocks while a permit is held.
	 */
	public final Semaphore cameraLock = new Semaphore(1);

	public final Handler mainHandler = new Handler();
	public final CameraTask cameraTask = new CameraTask(this, 1);

	public CaptureActivity activity;
	public FrameLayout container;

	public int flashMode;
	/**
	 * Kept as a byte because CaptureRequest.JPEG_QUALITY takes a Byte; initialize narrows the int
	 * with a cast, which leaves 0 to 100 unchanged. configureRecorder also reads 0 here as a
	 * request for the high-quality video profile.
	 */
	public byte jpegQuality;
	public int outputMode;
	public int requestedWidth;
	public int requestedHeight;
	public boolean monoEffect;
	public boolean rotateImage;
	public String watermarkText;

	public boolean recording;
	public String cameraId;
	public HandlerThread handlerThread;
	public ImageReader imageReader;
	public CaptureRequest.Builder requestBuilder;
	public final CameraCaptureCallback captureCallback = new CameraCaptureCallback(this);
	public CameraCaptureSession captureSession;
	public CameraDevice cameraDevice;
	public Handler backgroundHandler;
	public Size[] videoSizes;
	public CameraPreviewView textureView;

	public boolean autoFocusAvailable;
	public boolean flashAvailable;
	public boolean focusAdjustable;
	public boolean frontFacing;
	/**
	 * Set to 1 when startPreview sends an autofocus START trigger and back to 0 once
	 * triggerAutoFocus has sent a CANCEL.
	 */
	public int afTriggerState = 0;
	public Integer lastAfState;

	/**
	 * Returns a flat array: the count first, then a width and height pair for each JPEG output
	 * size, so sizes 4000x3000 and 1920x1080 give {2, 4000, 3000, 1920, 1080}. Null when no camera
	 * matches the facing, the camera service is absent, the configuration map is missing or a
	 * lookup throws.
	 */
	public static int[] getSupportedCameraResolutions(int facing)
	{
		String cameraId = findCameraId(facing);
		if (cameraId == null)
			return null;

		CameraManager cameraManager = (CameraManager)App.sActivity.getSystemService(Context.CAMERA_SERVICE);
		if (cameraManager == null)
			return null;

		Size[] supportedLegacySizes;
		try
		{
			CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
			StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			if (configurationMap == null)
				return null;

			supportedLegacySizes = configurationMap.getOutputSizes(ImageFormat.JPEG);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}

		int supportedLegacySizesCount = supportedLegacySizes.length;
		int[] result = new int[supportedLegacySizesCount * 2 + 1];

		result[0] = supportedLegacySizesCount;

		for (int i = 0; i < supportedLegacySizes.length; ++i)
		{
			result[i * 2 + 1] = supportedLegacySizes[i].getWidth();
			result[i * 2 + 2] = supportedLegacySizes[i].getHeight();
		}

		return result;
	}

	public static boolean hasSeveralCameras()
	{
		CameraManager cameraManager = (CameraManager)App.sActivity.getSystemService(Context.CAMERA_SERVICE);
		if (cameraManager == null)
			return false;

		try
		{
			// True only when more than one camera id is listed; an access error falls through to
			// false.
			return cameraManager.getCameraIdList().length > 1;
		}
		catch (CameraAccessException e)
		{
			e.printStackTrace();
		}

		return false;
	}

	public static boolean isCamera2ApiSupported()
	{
		CameraManager cameraManager = (CameraManager)App.sActivity.getSystemService(Context.CAMERA_SERVICE);
		if (cameraManager == null)
			return false;

		try
		{
			String[] cameraIdList = cameraManager.getCameraIdList();

			// Only the first listed camera is inspected; an empty list or any exception yields
			// false.
			if (cameraIdList.length > 0)
			{
				CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraIdList[0]);
				Integer hardwareSupportLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

				// Every level counts; their values are not ordered by capability (LIMITED is 0,
				// FULL 1, LEGACY 2).
				return hardwareSupportLevel != null;
			}
		}
		catch (Exception ignored)
		{
		}

		return false;
	}

	public static boolean isSpecificDeviceCameraSupported(int facing)
	{
		return findCameraId(facing) != null;
	}

	/**
	 * Renders the bitmap through the matrix into a new bitmap sized to the transformed bounds,
	 * then draws the watermark text in the bottom-right corner. Returns null when the allocation
	 * fails three times.
	 */
	public static Bitmap drawWatermark(Bitmap bitmap, Matrix matrix, String watermark)
	{
		int sourceBitmapWidth = bitmap.getWidth();
		int sourceBitmapHeight = bitmap.getHeight();
		RectF imageRect = new RectF(0.0f, 0.0f, (float)sourceBitmapWidth, (float)sourceBitmapHeight);
		RectF transformedRect = null;

		int destinationBitmapWidth = sourceBitmapWidth;
		int destinationBitmapHeight = sourceBitmapHeight;
		Canvas canvas;
		Bitmap destinationBitmap = null;
		// Allocation loop: on OutOfMemoryError it notifies native code, requests a GC and shrinks
		// the matrix by 0.75, so a 4000x3000 target is retried at 3000x2250 and then 2250x1688
		// before the third failure returns null.
		for (int tries = 0; ; )
		{
			if (matrix != null)
			{
				transformedRect = new RectF();
				// mapRect gives the axis-aligned bounds of the transformed image, so a 90-degree
				// rotation of 4000x3000 yields 3000x4000, possibly with a negative left or top.
				matrix.mapRect(transformedRect, imageRect);
				destinationBitmapWidth = Math.round(transformedRect.width());
				destinationBitmapHeight = Math.round(transformedRect.height());
			}

			try
			{
				destinationBitmap = Bitmap.createBitmap(destinationBitmapWidth, destinationBitmapHeight,
						bitmap.getConfig());
			}
			catch (final OutOfMemoryError ignored)
			{
				++tries;

				if (tries > 2)
					return null;

				App.NativeOnLowMemory();
				System.gc();

				if (matrix == null)
					matrix = new Matrix();
				matrix.postScale(0.75f, 0.75f);
			}

			if (destinationBitmap != null)
				break;
		}

		destinationBitmap.setDensity(bitmap.getDensity());
		canvas = new Canvas(destinationBitmap);

		if (transformedRect != null)
		{
			// Shifts the origin so the transformed bounds start at (0,0); without it a rotated
			// image would land partly off the canvas.
			canvas.translate(-transformedRect.left, -transformedRect.top);
			canvas.concat(matrix);
		}

		canvas.drawBitmap(bitmap, 0, 0, null);
		if (!watermark.isEmpty())
		{
			// Text scales with the shorter side against a 288 px base: a 3000x4000 result gives a
			// modifier of 10.42, 125 px text and an 83 px margin.
			float textSizeModifier = (destinationBitmapWidth < destinationBitmapHeight ? destinationBitmapWidth : destinationBitmapHeight) / 288.0f;
			int textSize = (int)(textSizeModifier * 12 + 0.5f);
			int margin = (int)(textSizeModifier * 8 + 0.5f);

			TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.YELLOW);
			paint.setShadowLayer(1.0f, 1.0f, 1.0f, Color.argb(0x01, 0xff, 0x8c, 0x00));
			paint.setTextSize(textSize);

			int textWidth = canvas.getWidth() - (margin * 2);
			// Lines wrap within the canvas width minus both margins and align to the opposite
			// edge, which is the right side for left-to-right text.
			StaticLayout layout = new StaticLayout(watermark, paint, textWidth, Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false);

			int textHeight = layout.getHeight();
			float py = destinationBitmapHeight - textHeight - margin;

			// Drops the image transform so the text is placed in destination pixels, upright and
			// unscaled, then moves to the bottom-right box inside the margin.
			canvas.setMatrix(null);
			canvas.translate(destinationBitmapWidth - textWidth - margin, py);
			layout.draw(canvas);
		}

		// Detaches the canvas from the bitmap before the bitmap is handed back.
		canvas.setBitmap(null);

		return destinationBitmap;
	}

	/**
	 * Facing 0 selects a back lens, 1 a front lens, and any other value the first listed camera.
	 * Returns the first matching id, or null when none matches or access fails.
	 */
	public static String findCameraId(int facing)
	{
		CameraManager cameraManager = (CameraManager)App.sActivity.getSystemService(Context.CAMERA_SERVICE);
		if (cameraManager == null)
			return null;

		Integer checkCameraCharacteristic = null;
		if (facing == 0)
			checkCameraCharacteristic = CameraMetadata.LENS_FACING_BACK;
		else if (facing == 1)
			checkCameraCharacteristic = CameraMetadata.LENS_FACING_FRONT;

		try
		{
			String[] allCameras = cameraManager.getCameraIdList();
			for (String cameraId : allCameras)
			{
				CameraCharacteristics characteristic = cameraManager.getCameraCharacteristics(cameraId);
				Integer facingCharacteristic = characteristic.get(CameraCharacteristics.LENS_FACING);
				if (checkCameraCharacteristic != null)
				{
					if (facingCharacteristic != null && checkCameraCharacteristic.compareTo(facingCharacteristic) == 0)
						return cameraId;
				}
				else
					return cameraId;
			}
		}
		catch (CameraAccessException ignored)
		{
		}

		return null;
	}

	@Override
	public final void release()
	{
		// Acts only while recording: it stops the preview and opens the next camera id in list
		// order, wrapping from last to first; with one camera nothing happens.
		if (isRecording())
		{
			CameraManager cameraManager = (CameraManager)activity.getSystemService(Context.CAMERA_SERVICE);
			if (cameraManager == null)
				return;

			try
			{
				String[] allCameras = cameraManager.getCameraIdList();
				if (allCameras.length > 1)
				{
					for (int i = 0; i < allCameras.length; ++i)
					{
						if (allCameras[i].compareTo(cameraId) == 0)
						{
							stopPreview();
							openCamera(allCameras[(i + 1) % allCameras.length]);
							break;
						}
					}
				}
			}
			catch (CameraAccessException ignored)
			{
			}
		}
	}

	@Override
	public final boolean isRecording()
	{
		return recording;
	}

	@Override
	public final void configureRecorder(MediaRecorder mediaRecorder)
	{
		// Closes the preview session first; startRecording later builds a new session that
		// includes the recorder's surface.
		if (captureSession != null)
		{
			captureSession.close();
			captureSession = null;
		}

		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

		// The camera id is parsed as the CamcorderProfile camera index; a non-numeric id falls
		// back to camera 0.
		int cntParse = 0;
		try
		{
			cntParse = Integer.parseInt(cameraId);
		}
		catch (NumberFormatException e)
		{
			cntParse = 0;
		}

		// jpegQuality 0 selects the high-quality profile; any other value selects the low one.
		int quality = CamcorderProfile.QUALITY_LOW;
		if (jpegQuality == 0)
			quality = CamcorderProfile.QUALITY_HIGH;

		CamcorderProfile camcorderProfile = CamcorderProfile.get(cntParse, quality);
		if (camcorderProfile == null)
		{
			// Fallback profile: camera 0 at low quality, forced to MPEG-4 at 15 fps.
			camcorderProfile = CamcorderProfile.get(0, CamcorderProfile.QUALITY_LOW);
			camcorderProfile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
			camcorderProfile.videoFrameRate = 15;
		}

		// If the profile's frame size is not among the camera's MediaRecorder sizes, the size with
		// the same landscape or portrait shape and the closest pixel count replaces it. A 1280x720
		// profile (921600 px) against 1920x1080 and 960x720 picks 960x720, whose difference of
		// 230400 beats 1152000.
		if (videoSizes != null)
		{
			boolean cameraResolutionFound = false;
			for (Size resolution : videoSizes)
			{
				if (resolution.getWidth() == camcorderProfile.videoFrameWidth && resolution.getHeight() == camcorderProfile.videoFrameHeight)
				{
					cameraResolutionFound = true;
					break;
				}
			}

			if (!cameraResolutionFound)
			{
				Size optimalResolution = null;
				boolean isRequestedWidthGreaterThanHeight = camcorderProfile.videoFrameWidth > camcorderProfile.videoFrameHeight;
				long mm = camcorderProfile.videoFrameWidth * camcorderProfile.videoFrameHeight;

				long minDiff = 0;
				for (Size resolution : videoSizes)
				{
					if (isRequestedWidthGreaterThanHeight == resolution.getWidth() > resolution.getHeight())
					{
						long diff = Math.abs(mm - (resolution.getWidth() * resolution.getHeight()));

						if (optimalResolution == null || diff < minDiff)
						{
							minDiff = diff;
							optimalResolution = resolution;
						}
					}
				}

				if (optimalResolution != null)
				{
					camcorderProfile.videoFrameWidth = optimalResolution.getWidth();
					camcorderProfile.videoFrameHeight = optimalResolution.getHeight();
				}
			}
		}

		mediaRecorder.setProfile(camcorderProfile);
		mediaRecorder.setOrientationHint(CaptureActivity.getIconRotation(frontFacing));
	}

	@Override
	public final void startPreview()
	{
		try
		{
			// Sends a single capture carrying the autofocus START trigger rather than a repeating
			// request, and records in afTriggerState that the trigger was sent.
			requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
			afTriggerState = 1;
			captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
		}
		catch (CameraAccessException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public final void initialize(CaptureActivity activity, FrameLayout container, int facing, int outputMode,
								 int jpegQuality, int requestedWidth, int requestedHeight, boolean monoEffect,
								 int flashMode, String watermarkText, boolean rotateImage)
	{
		this.activity = activity;
		this.container = container;
		this.outputMode = outputMode;
		this.jpegQuality = (byte)jpegQuality;
		this.requestedWidth = requestedWidth;
		this.requestedHeight = requestedHeight;
		this.monoEffect = monoEffect;
		this.flashMode = flashMode;
		this.watermarkText = watermarkText;
		this.rotateImage = rotateImage;
		// A null id here, meaning no camera with that facing, is passed on unchanged when onResume
		// calls openCamera.
		cameraId = findCameraId(facing);
	}

	@Override
	public final String decodeResult(Bitmap image, TransformState state, byte[] data)
	{
		return decodeResult(activity, image, state, data, watermarkText, jpegQuality);
	}

	/** Writes the photo to a cache file and returns its path; CameraOldImpl shares it. */
	public static String decodeResult(CaptureActivity activity, Bitmap image, TransformState state, byte[] data,
			String watermarkText, int jpegQuality)
	{
		// Raw JPEG bytes, when given, are written as they are and the bitmap is ignored; otherwise
		// the bitmap is transformed, watermarked and compressed. Every failure path ends the
		// activity through finishWithError or finishCancelled and returns null.
		File cacheFile = Utils.createCacheFile(CaptureActivity.PHOTO_DIR, ".jpg");
		if (cacheFile != null)
		{
			FileOutputStream str = null;
			try
			{
				str = new FileOutputStream(cacheFile);
				if (data != null)
				{
					str.write(data);
					str.flush();
					return cacheFile.getAbsolutePath();
				}

				// A null state.matrix makes drawWatermark copy the image without any transform.
				final Bitmap transformedImage = drawWatermark(image, state.matrix, watermarkText);

				if (transformedImage != null)
				{
					if (transformedImage.compress(Bitmap.CompressFormat.JPEG, jpegQuality, str))
					{
						str.flush();
						return cacheFile.getAbsolutePath();
					}
					else
						activity.finishWithError("Bitmap to JPEG compressing error.");
				}
				else
					activity.finishCancelled();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				activity.finishWithError(Utils.stackTraceToString(e));
			}
			finally
			{
				// Runs on every path, including the early returns after a successful write.
				if (str != null)
				{
					try
					{
						str.close();
					}
					catch (IOException ignored)
					{
					}
				}
			}
		}
		else
			activity.finishWithError("Cannot create the photo file.");

		return null;
	}

	@Override
	public final void setFlashMode(int flashMode)
	{
		this.flashMode = flashMode;
		// The mode is re-applied at once only while recording, by replacing the repeating request;
		// otherwise it takes effect on the next request built through applyFlashMode.
		if (recording)
		{
			try
			{
				applyFlashMode(requestBuilder);
				captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
			}
			catch (CameraAccessException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public final void stopPreview()
	{
		// The recording flag is cleared and a CameraTask is posted to the UI thread before any
		// camera object is closed.
		if (recording)
		{
			recording = false;
			activity.runOnUiThread(new CameraTask(this, 0));
		}

		if (cameraLock != null)
		{
			try
			{
				// Waits for any permit held by an open in progress; the session is closed before
				// its device, and the reader last.
				cameraLock.acquire();

				if (captureSession != null)
				{
					captureSession.close();
					captureSession = null;
				}
				if (cameraDevice != null)
				{
					cameraDevice.close();
					cameraDevice = null;
				}
				if (imageReader != null)
				{
					imageReader.close();
					imageReader = null;
				}
			}
			catch (InterruptedException ignored)
			{
			}
			finally
			{
				cameraLock.release();
			}
		}

		// The preview view is removed, so the next openCamera adds a fresh one.
		if (container != null && textureView != null)
		{
			container.removeView(textureView);
			textureView = null;
		}
	}

	@Override
	public final void startRecording(MediaRecorder mediaRecorder)
	{
		// A preview size from the view is required; without one nothing is started. The record
		// template targets both the preview surface and the recorder surface, and the session is
		// created with exactly those two, so each frame goes both to the screen and to the
		// recorder.
		Size previewSize = textureView.getPreviewSize();
		if (previewSize != null)
		{
			SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();

			// Makes the preview buffers match the chosen preview size before the surface is
			// wrapped.
			surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

			try
			{
				requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

				Surface previewSurface = new Surface(surfaceTexture);
				requestBuilder.addTarget(previewSurface);
				requestBuilder.addTarget(mediaRecorder.getSurface());

				cameraDevice.createCaptureSession(Arrays.asList(previewSurface, mediaRecorder.getSurface()),
						new CameraSessionCallback(this, 1), backgroundHandler);
			}
			catch (CameraAccessException e)
			{
				e.printStackTrace();
			}
		}
	}


	/**
	 * An exact match wins; otherwise, among sizes within 0.1 of the requested aspect ratio, the
	 * one with the nearest width; if none qualifies, the nearest width of any ratio. A 1600x1200
	 * request picks 1920x1440 (width diff 320) over 4000x3000 (2400), and 1920x1080 is skipped for
	 * its 1.78 ratio. Null choices give null.
	 */
	public final Size chooseSize(Size[] choices)
	{
		double targetRatio = (double)requestedWidth / requestedHeight;
		if (choices == null)
			return null;
		Size optimalSize = null;

		double minDiff = Double.MAX_VALUE;
		for (Size size: choices)
		{
			int width = size.getWidth();
			int height = size.getHeight();
			if (width == requestedWidth && height == requestedHeight)
				return size;
			double ratio = (double) width / height;
			if (Math.abs(ratio - targetRatio) > 0.1)
				continue;
			if (Math.abs(width - requestedWidth) < minDiff)
			{
				optimalSize = size;
				minDiff = Math.abs(width - requestedWidth);
			}
		}

		if (optimalSize == null)
		{
			minDiff = Double.MAX_VALUE;
			for (Size size: choices)
			{
				if (Math.abs(size.getWidth() - requestedWidth) < minDiff)
				{
					optimalSize = size;
					minDiff = Math.abs(size.getWidth() - requestedWidth);
				}
			}
		}

		return optimalSize;
	}

	/**
	 * Does nothing when the camera has no flash. Mode 0 keeps normal auto-exposure with flash off,
	 * 1 forces the flash, and any other value lets auto-exposure decide.
	 */
	public final void applyFlashMode(CaptureRequest.Builder requestBuilder)
	{
		if (!flashAvailable)
			return;

		switch (this.flashMode)
		{
			case 0:
				requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
				requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
				break;

			case 1:
				requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
				requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
				break;

			default:
				requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
				requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
				break;
		}
	}

	public final void openCamera(String cameraId)
	{
		Semaphore cameraLock = this.cameraLock;
		CameraManager cameraManager = (CameraManager)activity.getSystemService(Context.CAMERA_SERVICE);

		if (cameraManager == null)
		{
			activity.finishWithFailure(null);
			return;
		}

		try
		{
			CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
			StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			if (map == null)
			{
				activity.finishWithFailure(null);
				return;
			}

			// Inserted at index 0, so the preview lies beneath the container's other children,
			// centred.
			textureView = new CameraPreviewView(activity);
			textureView.camera = this;
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER;
			container.addView(textureView, 0, layoutParams);

			// outputMode 0 is the still-photo path: the JPEG reader gets the size from chooseSize,
			// or the maximum under SizeComparator when either requested dimension is 0, and holds
			// one image; the preview size is then matched to it. Other modes only keep the
			// recorder sizes for configureRecorder.
			if (outputMode == 0)
			{
				Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
				Size maxSize;
				if (requestedWidth != 0 && requestedHeight != 0)
					maxSize = chooseSize(sizes);
				else
					maxSize = Collections.max(Arrays.asList(sizes), new SizeComparator(0));

				imageReader = ImageReader.newInstance(maxSize.getWidth(), maxSize.getHeight(), ImageFormat.JPEG, 1);
				// Image callbacks run on backgroundHandler, which onResume creates before calling
				// openCamera.
				imageReader.setOnImageAvailableListener(this, backgroundHandler);
				textureView.supportedSizes = map.getOutputSizes(SurfaceTexture.class);
				textureView.previewSize = CameraPreviewView.chooseOptimalSize(textureView.supportedSizes,
						maxSize.getWidth(), maxSize.getHeight());
				textureView.transformSize = null;
				textureView.setSurfaceTextureListener(textureView);
			}
			else
			{
				videoSizes = map.getOutputSizes(MediaRecorder.class);
				textureView.setSizes(map.getOutputSizes(SurfaceTexture.class));
			}

			Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
			// A missing value counts as no flash.
			this.flashAvailable = flashAvailable != null ? flashAvailable : false;

			Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
			frontFacing = facing == null || facing == CameraCharacteristics.LENS_FACING_BACK;

			Float minimumFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
			// A positive minimum focus distance means the lens can refocus; null or 0 gives false.
			focusAdjustable = minimumFocusDistance != null
					&& minimumFocusDistance > 0.0f;

			// Determine available auto-focus support
			int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
			autoFocusAvailable = false;
			// Autofocus counts as available only when the continuous-picture mode is listed.
			if (afModes != null && afModes.length > 0)
			{
				for (int afMode : afModes)
				{
					if (afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
					{
						autoFocusAvailable = true;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			activity.finishWithFailure(Utils.stackTraceToString(e));
			return;
		}

		try
		{
			// Waits up to 2.5 s for the lock, and a timeout fails the activity. After a successful
			// openCamera call the permit stays held; this method releases it only when the call
			// throws.
			if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS))
			{
				activity.finishWithFailure(null);
				return;
			}

			cameraManager.openCamera(cameraId, new CameraStateCallback(this), backgroundHandler);
		}
		catch (Exception e)
		{
			cameraLock.release();
			e.printStackTrace();
			activity.finishWithFailure(Utils.stackTraceToString(e));
		}
	}

	@Override
	public final boolean isSupported()
	{
		// Reports the flash availability read in openCamera; false before any camera has been
		// opened.
		return flashAvailable;
	}

	/**
	 * Builds a still request into the ImageReader with continuous-picture autofocus, the flash
	 * mode, the JPEG quality and the optional mono effect. The repeating preview stops first, and
	 * the image arrives through onImageAvailable.
	 */
	public final void takePicture()
	{
		if (cameraDevice == null)
			return;

		final CaptureRequest.Builder captureBuilder;
		try
		{
			captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			captureBuilder.addTarget(imageReader.getSurface());
			captureBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
			captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
			applyFlashMode(captureBuilder);
			captureBuilder.set(CaptureRequest.JPEG_QUALITY, jpegQuality);
			int effectMode = CaptureRequest.CONTROL_EFFECT_MODE_OFF;
			if (monoEffect)
				effectMode = CaptureRequest.CONTROL_EFFECT_MODE_MONO;
			captureBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, effectMode);

			CameraCaptureSession.CaptureCallback captureCallback = new EmptyCaptureCallback();

			captureSession.stopRepeating();
			captureSession.capture(captureBuilder.build(), captureCallback, null);
		}
		catch (CameraAccessException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public final void onImageAvailable(ImageReader reader)
	{
		// Copies plane 0, which holds the whole JPEG for this format, into an array; the
		// allocation is retried once after freeing memory, and a second failure cancels the
		// activity.
		Image image = reader.acquireNextImage();
		if (imageReader == null || image == null)
			return;

		ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
		byte[] bytes = null;
		try
		{
			bytes = new byte[byteBuffer.remaining()];
		}
		catch (final OutOfMemoryError ignored)
		{
			App.NativeOnLowMemory();
			System.gc();

			try
			{
				bytes = new byte[byteBuffer.remaining()];
			}
			catch (final OutOfMemoryError e)
			{
				activity.finishCancelled();
				return;
			}
		}

		byteBuffer.get(bytes);
		// Closing the image frees the reader's single slot for the next capture.
		image.close();

		Bitmap destinationBitmap = null;
		// Decode the JPEG bytes, retrying once after freeing memory.
		try
		{
			destinationBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		catch (final OutOfMemoryError ignored)
		{
			App.NativeOnLowMemory();
			System.gc();

			try
			{
				destinationBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
			catch (final OutOfMemoryError e)
			{
				activity.finishCancelled();
				return;
			}
		}

		// With rotateImage off, the state keeps a null matrix and the photo is saved
		// untransformed.
		TransformState state = new TransformState();
		if (rotateImage)
		{
			state.matrix = new Matrix();
			if (!frontFacing)
			{
				Matrix mirrorMatrix = new Matrix();
				float[] mirrorY = {-1, 0, 0, 0, 1, 0, 0, 0, 1};
				mirrorMatrix.setValues(mirrorY);
				state.matrix.postConcat(mirrorMatrix);
				state.flipped = true;
			}

			final Matrix matrix = state.matrix;
			CameraManager cameraManager = (CameraManager)App.sActivity.getSystemService(Context.CAMERA_SERVICE);
			int previewOrientation = 0;
			if (cameraManager != null)
			{
				try
				{
					CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
					previewOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			// Combines sensor orientation, a fixed 270 and the icon rotation; sensor 90 with icon
			// rotation 0 gives (90 + 270 + 0) % 360 = 0, and when frontFacing is false 180 is
			// added, giving 180. state.scale stores that angle in degrees.
			int rotation = (previewOrientation + 270 + CaptureActivity.getIconRotation(frontFacing)) % 360;
			state.scale = !frontFacing ? rotation + 180 : rotation;
			matrix.setRotate(state.scale);
			// A zero angle leaves an identity matrix, which is dropped so decodeResult copies the
			// image without a transform.
			if (matrix.isIdentity())
				state.matrix = null;
		}

		// When the bitmap will be transformed or watermarked, the raw bytes are dropped so
		// decodeResult re-encodes from the bitmap; otherwise the original JPEG bytes are passed on
		// and written unchanged.
		if (state.matrix != null || !watermarkText.isEmpty())
		{
			// Free memory.
			System.gc();
			bytes = null;
		}

		// cameraActive is cleared before posting, so only one result is posted while it stays
		// false.
		if (activity.cameraActive)
		{
			activity.cameraActive = false;

			final Bitmap finalDestinationBitmap = destinationBitmap;
			final byte[] finalBytes = bytes;
			activity.runOnUiThread(new CaptureSetupRunnable(activity, finalDestinationBitmap, state, finalBytes, 0));
		}
	}

	@Override
	public final void onPause()
	{
		// The camera closes first, then pending handler work is cleared and the thread is stopped
		// and joined; a null backgroundHandler tells onResume to start a new thread.
		stopPreview();

		if (backgroundHandler != null)
		{
			backgroundHandler.removeCallbacksAndMessages(null);
			backgroundHandler = null;
			handlerThread.quitSafely();
			try
			{
				handlerThread.join();
			}
			catch (InterruptedException ignored)
			{
			}
			handlerThread = null;
		}
	}

	@Override
	public final void onResume()
	{
		// The thread is created only when none is running, so repeated resumes reuse it;
		// openCamera needs backgroundHandler for its callbacks.
		if (backgroundHandler == null)
		{
			handlerThread = new HandlerThread("CameraHandlerThread");
			handlerThread.start();
			backgroundHandler = new Handler(handlerThread.getLooper());
		}
		openCamera(cameraId);
	}

	/**
	 * Cancels any running autofocus sweep with one capture, then installs a repeating request that
	 * carries the START trigger. Without a capture session nothing is sent.
	 */
	public final void triggerAutoFocus()
	{
		if (this.captureSession != null)
		{
			try
			{
				this.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
						CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
				applyFlashMode(this.requestBuilder);
				this.captureSession.capture(this.requestBuilder.build(), this.captureCallback, backgroundHandler);
				this.afTriggerState = 0;

				this.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
						CaptureRequest.CONTROL_AF_TRIGGER_START);
				this.captureSession.setRepeatingRequest(this.requestBuilder.build(), captureCallback, backgroundHandler);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
