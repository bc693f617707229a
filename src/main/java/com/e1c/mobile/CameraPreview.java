/*
 * SurfaceView that shows an android.hardware.Camera preview inside a CaptureActivity. The owner
 * must set camera and viewSize first, because onMeasure writes into viewSize and surfaceCreated
 * uses camera without a null check. surfaceChanged picks a preview size once and scales it to fit
 * the measured view. It may then enlarge it toward aspectRatio, stores the result in surfaceSize
 * and starts the preview. The next layout pass then measures the view to surfaceSize.
 * surfaceDestroyed clears surfaceSize so that the next surfaceChanged recomputes it.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

public final class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	public CameraPreview(Context context)
	{
		super(context);
	}

	public Camera camera;

	public Camera.Size previewSize;
	public Point surfaceSize, viewSize;

	public float aspectRatio;

	/**
	 * Compares short-over-long ratios of the view and of each camera size and returns the closest.
	 * Sizes whose width exceeds the screen's long side, or whose height exceeds its short side,
	 * are skipped. Ties keep the earlier entry, and null is returned when every size is skipped.
	 * E.g. a 1080×1920 view gives 0.5625, which 1280×720 matches exactly.
	 */
	public Camera.Size chooseBestPreviewSize(List<Camera.Size> sizeList, float width, float height)
	{
		float viewAspectRatio;

		if (width > height)
		{
			// landscape
			viewAspectRatio = height / width;
		}
		else
		{
			// portrait
			viewAspectRatio = width / height;
		}

		Point screenSize = new Point();
		((Activity) getContext()).getWindowManager().getDefaultDisplay().getRealSize(screenSize);

		int
			screenWidth = screenSize.x
			, screenHeight = screenSize.y
			;

		int maxScreenDimension;
		int minScreenDimension;

		if (screenWidth > screenHeight)
		{
			minScreenDimension = screenHeight;
			maxScreenDimension = screenWidth;
		}
		else
		{
			minScreenDimension = screenWidth;
			maxScreenDimension = screenHeight;
		}

		Camera.Size bestSize = null;
		float bestDeviation = Float.MAX_VALUE;

		for (Camera.Size psize : sizeList)
		{
			if (psize.width > maxScreenDimension || psize.height > minScreenDimension)
				continue;

			float pSizeAspectRatio;

			if (psize.height > psize.width)
				pSizeAspectRatio = (float) psize.width / (float) psize.height;
			else
				pSizeAspectRatio = (float) psize.height / (float) psize.width;

			float deviation = Math.abs(viewAspectRatio - pSizeAspectRatio);

			if (deviation < bestDeviation)
			{
				bestDeviation = deviation;
				bestSize = psize;
			}
		}

		return bestSize;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Records the size the parent offers, which surfaceChanged uses to fit the preview.
		viewSize.x = MeasureSpec.getSize(widthMeasureSpec);
		viewSize.y = MeasureSpec.getSize(heightMeasureSpec);

		// Once surfaceSize exists, the view measures to it, which can be larger than the parent's
		// offer.
		if (surfaceSize != null)
			setMeasuredDimension(surfaceSize.x, surfaceSize.y);
		else
			setMeasuredDimension(viewSize.x, viewSize.y);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Camera camera = this.camera;
		// The fit runs once per surface: a set surfaceSize means it is already done.
		if (camera == null || surfaceSize != null)
			return;


		Camera.Parameters p = camera.getParameters();

		// fit to window
		{
			float w = viewSize.x;
			float h = viewSize.y;

			if (previewSize == null)
			{
				// Chosen once and kept when the surface is recreated. With no size within the
				// screen, the camera's own preview size stays.
				previewSize = chooseBestPreviewSize(p.getSupportedPreviewSizes(), w, h);
				if (previewSize == null)
					previewSize = p.getPreviewSize();
			}

			// scale to fit width
			float pw = previewSize.width;
			float ph = previewSize.height;

			// make pw correspond to the view height
			if (!(ph < pw && h > w) && !(ph > pw && h < w))
			{
				// swap
				float tmp = pw;
				// The sides are swapped unless the preview's long side already lies along the
				// view's long side.
				pw = ph;
				ph = tmp;
			}

			// After the optional swap, pw pairs with the view height and ph with the view width,
			// and the smaller ratio fits the preview inside the view. E.g. a 1280×720 preview in a
			// 1080×1920 view is not swapped, r1 = r2 = 1.5, and the result is 1920×1080.
			float r1 = h / pw;
			float r2 = w / ph;
			float r = r1 < r2 ? r1 : r2;

			pw *= r;
			ph *= r;

			// Both branches store the shorter side as x and the longer side as y; the example
			// above becomes (1080, 1920).
			if (pw < ph)
				surfaceSize = new Point((int) pw, (int) ph);
			else
				surfaceSize = new Point((int) ph, (int) pw);
		}

		// enlarge the surface when its aspect ratio differs from the requested one
		if (aspectRatio > 0)
		{
			float w = surfaceSize.x;
			float h = surfaceSize.y;
			float ar2 = w / h;
			float aspectDevRelative = Math.abs(aspectRatio - ar2);

			if (aspectDevRelative > 0.01f)
			{
				// Both sides grow by the same factor, so the ratio stays and only the size grows.
				// E.g. a 1080×1920 surface (0.5625) with aspectRatio 0.75 grows by 1.1875 to
				// 1282×2280.
				float surfaceSizeF = aspectDevRelative + 1.f;
				surfaceSize.set((int) (surfaceSize.x * surfaceSizeF), (int) (surfaceSize.y * surfaceSizeF));
			}
		}

		// The chosen size is passed to the camera before the preview starts.
		p.setPreviewSize(previewSize.width, previewSize.height);
		camera.setParameters(p);
		try
		{
			camera.startPreview();
		}
		catch (Exception e)
		{
			// If starting the preview fails, the stack trace text is passed to the activity's
			// finishWithFailure.
			e.printStackTrace();
			((CaptureActivity) this.getContext()).finishWithFailure(Utils.stackTraceToString(e));
		}

		// invoke onMeasure
		requestLayout();

		// notify
		CaptureActivity c = (CaptureActivity) this.getContext();

		// On API 24 and below, the current rotation is reported to the activity as both the old
		// and the new value after each fit.
		if (Build.VERSION.SDK_INT <= 24)
		{
			c.onRotationChanged(CaptureActivity.displayRotation, CaptureActivity.displayRotation);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		try
		{

			// An IOException here is only printed, and the preview is left without a display.
			camera.setPreviewDisplay(holder);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		surfaceSize = null;
	}
}
