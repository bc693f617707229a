/*
 * When the player is prepared, sets the seek bar's maximum and the duration text from the player's
 * duration in milliseconds and seeks back to the start. For kind 0, target is a
 * VideoSurfaceListener and the CaptureActivity is reached through it; for any other kind, target
 * must itself be the CaptureActivity. Both branches do the same work.
 */
package com.e1c.mobile;

import android.media.MediaPlayer;

/**
 * Слушатель готовности медиаресурса к воспроизведению.
 */
public final class MediaPreparedListener implements MediaPlayer.OnPreparedListener {
	public final int kind;
	public final Object target;
	
	public MediaPreparedListener(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		switch(kind) {
			case 0: {
				final VideoSurfaceListener parent = (VideoSurfaceListener)target; 
				final int duration = parent.activity.mediaPlayer.getDuration();
				parent.activity.seekBar.setMax(duration);
				parent.activity.durationView.setText(parent.activity.formatTime(duration));
				parent.activity.mediaPlayer.seekTo(0);
				break;
			}
			default: {
				final CaptureActivity activity = (CaptureActivity)target; 
				final int duration = activity.mediaPlayer.getDuration();
				activity.seekBar.setMax(duration);
				activity.durationView.setText(activity.formatTime(duration));
				activity.mediaPlayer.seekTo(0);
				break;
			}
		}
	}
}
