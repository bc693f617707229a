/*
 * Gives back the audio focus that the finished player held. For the audio player it also reports
 * the end position to the engine and deletes the temporary playback file.
 */
package com.e1c.mobile;

import android.media.MediaPlayer;

/**
 * A player of MultimediaToolsImpl played to its end: kind 0 the audio player, whose end the
 * engine hears, kind 1 the alert player.
 */
public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final MultimediaToolsImpl tools;
    public final int kind;

    public PlaybackCompletionListener(MultimediaToolsImpl tools, int kind) {
        this.tools = tools;
        this.kind = kind;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (kind == 0) {
            tools.audioManager.abandonAudioFocus(tools.audioFocusListener);
            // Milliseconds become whole seconds, so 12345 ms is reported as 12.
            MultimediaToolsImpl.NativePlayAudioComplete(tools.nativeHandle, player.getCurrentPosition() / 1000);
            if (tools.playbackFile != null) {
                tools.playbackFile.delete();
                // The field is cleared so the deleted file is not deleted again.
                tools.playbackFile = null;
            }
        } else {
            tools.audioManager.abandonAudioFocus(tools.alertFocusListener);
        }
    }
}
