/*
 * Tracks playback for a CaptureActivity by adding wall-clock time since the last tick, clamped to
 * the media duration, then updating the elapsed-time text and the seek bar. The two modes differ
 * only in how the play control is reset once the player stops: mode 0 calls resetPlayButton and
 * other modes call showPlayIcon. Each tick reposts itself through the activity's progress handler,
 * so the loop stops only when mediaPlayer is null at tick time.
 */
package com.e1c.mobile;

// Advances the playback position every 50 ms while the media player exists.
public final class ProgressTicker implements Runnable {
    public final int mode;
    public final CaptureActivity activity;

    public ProgressTicker(CaptureActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        String durationStr;
        long playbackDuration;
        long currentTime;
        long elapsed;
        switch (mode) {
            case 0:
                CaptureActivity activity = this.activity;
                if (activity.mediaPlayer != null) {
                    // The position advances by wall-clock time, not by the player's reported
                    // position.
                    currentTime = System.currentTimeMillis();
                    if (activity.isPlaying) {
                        // Example: lastTickTime 1000 and now 1050 add 50 ms. A position of 9990
                        // then becomes 10040 and is clamped to 10000 for a 10000 ms duration.
                        elapsed = currentTime - activity.lastTickTime;
                        activity.playbackPosition += elapsed;
                        playbackDuration = Math.min(
                            activity.playbackPosition, activity.mediaPlayer.getDuration());
                        activity.playbackPosition = playbackDuration;
                        durationStr = activity.formatTime(playbackDuration);
                        activity.elapsedTimeView.setText(durationStr);
                        activity.seekBar.setProgress((int) activity.playbackPosition);
                        // Once the player reports it has stopped, the position rewinds to 0 and
                        // the play control is reset.
                        if (!activity.mediaPlayer.isPlaying()) {
                            activity.playbackPosition = 0;
                            activity.resetPlayButton();
                        }
                    }
                    // This is updated even while paused, so the paused interval is not counted
                    // after resuming.
                    activity.lastTickTime = currentTime;
                    activity.progressHandler.postDelayed(this, 50);
                }
                break;
            default:
                activity = this.activity;
                if (activity.mediaPlayer != null) {
                    currentTime = System.currentTimeMillis();
                    if (activity.isPlaying) {
                        // Same example as mode 0: 50 ms since the last tick adds 50 to the
                        // position before clamping to the duration.
                        elapsed = currentTime - activity.lastTickTime;
                        activity.playbackPosition += elapsed;
                        playbackDuration = Math.min(
                            activity.playbackPosition, activity.mediaPlayer.getDuration());
                        activity.playbackPosition = playbackDuration;
                        durationStr = activity.formatTime(playbackDuration);
                        activity.elapsedTimeView.setText(durationStr);
                        activity.seekBar.setProgress((int) activity.playbackPosition);
                        if (!activity.mediaPlayer.isPlaying()) {
                            activity.playbackPosition = 0;
                            activity.showPlayIcon();
                        }
                    }
                    // This is updated on every tick so that only time since the previous tick is
                    // ever added.
                    activity.lastTickTime = currentTime;
                    activity.progressHandler.postDelayed(this, 50);
                }
                break;
        }
    }
}
