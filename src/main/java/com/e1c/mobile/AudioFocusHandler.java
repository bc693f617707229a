/*
 * Reacts to audio focus changes for one media player or, when the player is null, for speech
 * playback in MultimediaToolsImpl. A short loss records in pausedByLoss that it paused the player,
 * so the next focus gain resumes only what it paused.
 */
package com.e1c.mobile;

import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Follows the audio focus for one player of MultimediaToolsImpl, or for speech when the player is
 * null: a lasting loss stops it, a short loss pauses it, and a loss that allows ducking lowers it.
 */
public final class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {
    public final MultimediaToolsImpl tools;
    public final MediaPlayer player;
    /**
     * True only between a short loss that paused a playing player and the next focus gain.
     */
    public boolean pausedByLoss;

    public AudioFocusHandler(MultimediaToolsImpl tools, MediaPlayer player) {
        this.tools = tools;
        this.player = player;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
        case AudioManager.AUDIOFOCUS_LOSS:
            // A null player stands for speech; the tools' main audio player stops through its own
            // stop routine; any other player is stopped directly, and only if it is playing.
            if (player == null)
                tools.stopTextPlayback();
            else if (player == tools.audioPlayer)
                tools.stopAudioPlayback();
            else if (player.isPlaying())
                player.stop();
            break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            if (player != null && player.isPlaying()) {
                player.pause();
                pausedByLoss = true;
            }
            break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            // Ducking lowers the player to a fifth of full volume; the next gain restores it to 1.
            if (player != null)
                player.setVolume(0.2f, 0.2f);
            break;
        case AudioManager.AUDIOFOCUS_GAIN:
            if (player != null) {
                player.setVolume(1f, 1f);
                if (pausedByLoss)
                    player.start();
            }
            // Cleared on every gain, even without a player, so a later gain does not start the
            // player again.
            pausedByLoss = false;
            break;
        }
    }
}
