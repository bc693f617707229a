/*
 * Copies the player's reported video width and height into the owner's AspectRatioTextureView and
 * requests a new layout, so the view is measured again with the new size.
 */
package com.e1c.mobile;

import android.media.MediaPlayer;

/**
 * Слушатель изменения размеров видео.
 */
public final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
	public final VideoSurfaceListener owner;
	
	public VideoSizeListener(VideoSurfaceListener owner) {
		this.owner = owner;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		final AspectRatioTextureView view = owner.view;
		view.videoWidth = width;
		view.videoHeight = height;
		view.requestLayout();
	}

}
