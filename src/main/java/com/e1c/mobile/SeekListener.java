/*
 * Handles user drags on a CaptureActivity seek bar by seeking the media player and updating the
 * elapsed-time label and the position fields. The kind sets how playbackPosition is stored: 0
 * rounds up to whole seconds, while any other value keeps exact milliseconds. Changes not made by
 * the user, or made while there is no player, are ignored. Starting and stopping a drag do nothing
 * for either kind.
 */
package com.e1c.mobile;

import android.widget.SeekBar;

public final class SeekListener implements SeekBar.OnSeekBarChangeListener {

    public final CaptureActivity activity;
    public final int kind;

    public SeekListener(CaptureActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (kind) {
            case 0:
            {
                if (fromUser) {
                    if (activity.mediaPlayer != null) {
                        // Rounds up, so 1234 ms gives 2000 and 0 stays 0. The player still seeks
                        // to the exact progress.
                        activity.playbackPosition = (((progress + 999) / 1000) * 1000);
                        // The position and lastTickTime are set together, so both describe the
                        // moment of the seek.
                        activity.lastTickTime = System.currentTimeMillis();
                        activity.elapsedTimeView.setText(activity.formatTime(progress));
                        activity.mediaPlayer.seekTo(progress);
                    }
                }
                    break;
            }
            default:
            {
                if (fromUser) {
                    if (activity.mediaPlayer != null) {
                        // Unlike case 0, the position is stored unrounded, so 1234 stays 1234.
                        activity.playbackPosition = progress;
                        activity.lastTickTime = System.currentTimeMillis();
                        activity.elapsedTimeView.setText(activity.formatTime(progress));
                        activity.mediaPlayer.seekTo(progress);
                    }
                }
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // Case 0 falls through to default, but both blocks are empty, so nothing happens.
        switch (kind) {
            case 0:
            {

            }
            default:
            {

            }
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // As at drag start, both cases are empty and nothing happens.
        switch (kind) {
            case 0:
            {

            }
            default:
            {

            }
        }
    }
}
