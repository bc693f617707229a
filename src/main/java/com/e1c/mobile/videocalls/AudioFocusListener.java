/*
 * Receives audio focus changes for a call and lets each one pass without any effect.
 */
package com.e1c.mobile.videocalls;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener
{
    @Override
    public final void onAudioFocusChange(int focusChange) {
    }
}
