/*
 * A TextureView that shows a camera preview, picks a preview size from the supported sizes, and
 * measures itself to a size fitted to that aspect ratio. setSizes installs the size list, clears
 * the cached sizes and registers the view as its own surface listener. When the surface appears or
 * resizes, configureTransform picks a size once, computes the fitted size and requests layout. If
 * the camera device is open, it also builds a preview request and capture session on the surface.
 * Destroying the surface clears the cached sizes, so the next surface recomputes them.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public final class CameraPreviewView extends TextureView implements TextureView.SurfaceTextureListener {
    public Size[] supportedSizes;
    public Size previewSize;
    public int viewWidth;
    public int viewHeight;
    public Point transformSize;
    public CameraNewImpl camera;

    // Picks a size up to 1920x1080 whose aspect ratio is closest to the requested one.
    public static Size chooseOptimalSize(Size[] choices, int width, int height) {
        // Sizes wider than 1920 or taller than 1080 are skipped in every pass.
        int sWidth = 1920;
        int sHeight = 1080;
        // reqRatio is always the short side over the long side, e.g. a 1080x2340 view gives about
        // 0.4615.
        boolean isRotated = width < height;
        float reqRatio = isRotated
            ? (float) width / height:
            (float) height / width;
        ArrayList< Size > coveringSizes = new ArrayList< Size >();
        ArrayList< Size > otherSizes = new ArrayList< Size >();
        float minRatioDiff =  Float.MAX_VALUE;
        // The first pass finds the smallest ratio difference. The second keeps coveringSizes that hit it
        // exactly, which holds because both passes compute the same float.
        for (Size size : choices) {
            if (size.getWidth() <= sWidth &&
                    size.getHeight() <= sHeight) {

                float ratio = size.getWidth() < size.getHeight() ?
                        (float) size.getWidth() / size.getHeight() :
                        (float) size.getHeight() / size.getWidth();
                float diff = Math.abs(reqRatio - ratio);
                if (diff < minRatioDiff) {
                    minRatioDiff = diff;
                }
            }
        }
        for (Size size : choices) {
            if (size.getWidth() <= sWidth &&
                    size.getHeight() <= sHeight) {
                boolean isCurRotated = size.getWidth() < size.getHeight();
                float ratio = isCurRotated ?
                        (float) size.getWidth() / size.getHeight() :
                        (float) size.getHeight() / size.getWidth();
                float diff = Math.abs(reqRatio - ratio);
                if (diff == minRatioDiff) {
                    // A size goes to the covering sizes when it covers the view, or reaches the cap, in either
                    // orientation, e.g. for a 1080x2340 view 1920x1080 qualifies but 1280x720 does
                    // not.
                    if ((isRotated == isCurRotated &&
                            (size.getWidth() >= width || size.getWidth() >= sWidth) &&
                            (size.getHeight() >= height || size.getHeight() >= sHeight))
                            || (size.getWidth() >= height || size.getWidth() >= sHeight) &&
                                (size.getHeight() >= width || size.getHeight() >= sWidth)) {
                        coveringSizes.add(size);
                    }
                    else {
                        otherSizes.add(size);
                    }
                }
            }
        }
        Size res;
        if (coveringSizes.size() > 0) {
            // Of the covering coveringSizes the smallest by SizeComparator(0) wins; otherwise the largest
            // of the rest.
            res = Collections.min(
                    coveringSizes, new SizeComparator(0)
            );
        }
        else if (otherSizes.size() > 0) {
            res = Collections.max(
                    otherSizes, new SizeComparator(0)
            );
        }
        else {
            // Reached when no size lies within the cap, or when the ratio is NaN, e.g. for a 0x0
            // request. An empty choices array throws at choices[0].
            for (Size size : choices) {
                if (size.getWidth() <= sWidth &&
                        size.getHeight() <= sHeight) {
                    return size;
                }
            }
            res = choices[0];
        }
        return res;

    }
    public final void configureTransform(int width, int height) {
        // The work runs only while transformSize is null, so after the first pass later size
        // changes are ignored until setSizes or surface destruction clears it.
        if (transformSize == null) {
            viewWidth = width;
            viewHeight = height;
            if (previewSize == null) {
                // The size is chosen only once per reset. supportedSizes must already be set by
                // setSizes.
                previewSize = chooseOptimalSize(supportedSizes, viewWidth, viewHeight);
            }
            float previewWidth = previewSize.getWidth();
            float previewHeight = previewSize.getHeight();
            // Preview dimensions are swapped when preview and view orientations differ, e.g. a
            // 1920x1080 preview in a 1080x2340 view is treated as 1080x1920.
            if (previewHeight < previewWidth && viewHeight > viewWidth ||
                    previewHeight > previewWidth && viewHeight < viewWidth) {
                previewWidth = previewSize.getHeight();
                previewHeight = previewSize.getWidth();
            }
            // Scaling by the smaller factor keeps the preview inside the view. For a 1080x2340
            // view and a 1080x1920 preview, sh ≈ 1.219 and sw = 1.0, so s = 1.0 and the result is
            // 1080x1920.
            float sh = height / previewHeight;
            float sw = width / previewWidth;
            float s = sh < sw ? sh : sw;
            float h = previewHeight * s;
            float w = previewWidth * s;
            Point point = new Point();
            // x always gets the shorter side and y the longer, e.g. a fitted 1920x1080 becomes x
            // 1080, y 1920.
            if (h < w) {
                point.x = (int) h;
                point.y = (int) w;
            }
            else {
                point.x = (int) w;
                point.y = (int) h;
            }
            transformSize = point;
            // The layout request makes onMeasure use the new transformSize.
            requestLayout();
            CameraNewImpl camera = this.camera;
            // The request and session are rebuilt only if the camera device is already open.
            if (camera.cameraDevice != null) {
                Size cameraPreviewSize = camera.textureView.getPreviewSize();
                if (cameraPreviewSize != null) {
                    try {
                        SurfaceTexture surfaceTexture = camera.textureView.getSurfaceTexture();
                        // The buffer size follows the preview size of the camera's texture view,
                        // not the fitted view size.
                        surfaceTexture.setDefaultBufferSize(
                                cameraPreviewSize.getWidth(), cameraPreviewSize.getHeight());
                        Surface surface = new Surface(surfaceTexture);
                        camera.requestBuilder =
                                camera.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        camera.requestBuilder.addTarget(surface);
                        CameraDevice cameraDevice = camera.cameraDevice;
                        ImageReader imageReader = camera.imageReader;
                        // The image reader surface joins the session when present. A null handler
                        // delivers the session callbacks on the calling thread's looper.
                        cameraDevice.createCaptureSession(
                                imageReader != null
                                        ? Arrays.asList(new Surface[]{surface, imageReader.getSurface()})
                                        : Arrays.asList(new Surface[]{surface}),
                                new CameraSessionCallback(camera, 0), null);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    public Size getPreviewSize() {
        return this.previewSize;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Before a transform exists, the spec sizes are taken as they are, whatever their mode.
        if (transformSize == null) {
            widthMeasureSpec = MeasureSpec.getSize(widthMeasureSpec);
            heightMeasureSpec = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        }
        else {
            setMeasuredDimension(transformSize.x, transformSize.y);
        }
    }

    public CameraPreviewView(Context context) {
        super(context);
    }

    /**
     * Only this method registers the surface listener, so it must run before configureTransform
     * can fire.
     */
    public void setSizes(Size[] coveringSizes) {
        supportedSizes = coveringSizes;
        previewSize = null;
        transformSize = null;
        setSurfaceTextureListener(this);
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        configureTransform(width, height);
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture.
        previewSize = null;
        transformSize = null;
        return true;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        configureTransform(width, height);
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
