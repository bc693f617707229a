/*
 * Plays the captured file in a TextureView. When the surface becomes available, it creates the
 * activity's MediaPlayer, renders to that surface, registers the size listener and the kind 0
 * prepared listener, points the player at activity.outputPath and prepares it synchronously. The
 * listeners are set before prepare. Size changes and frame updates are ignored here.
 */
package com.e1c.mobile;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

public final class VideoSurfaceListener implements TextureView.SurfaceTextureListener {

	public final CaptureActivity activity;
	public final AspectRatioTextureView view;
	
	public VideoSurfaceListener(CaptureActivity parent, AspectRatioTextureView view) {
		this.activity = parent;
		this.view = view;
		
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		activity.mediaPlayer = new MediaPlayer();
		try {
			activity.mediaPlayer.setSurface(new Surface(surface));
			activity.mediaPlayer.setOnVideoSizeChangedListener(new VideoSizeListener(this));
			activity.mediaPlayer.setDataSource(activity.outputPath);
			activity.mediaPlayer.setOnPreparedListener(new MediaPreparedListener(0, this));
			activity.mediaPlayer.prepare();
		} catch (IOException ex) {
			ex.printStackTrace();
		}		
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {	
		// Returning false tells TextureView not to release the SurfaceTexture itself.
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
}
