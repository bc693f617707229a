/*
 * On a successful init, installs MultimediaToolsImpl's utterance progress listener on its
 * TextToSpeech and tells the engine that speech is ready. A failed status does nothing.
 */
package com.e1c.mobile;

import android.speech.tts.TextToSpeech;

/**
 * Speech is ready: MultimediaToolsImpl hears how each sentence goes, and the engine that it can speak.
 */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final MultimediaToolsImpl tools;

    public TtsInitListener(MultimediaToolsImpl tools) {
        this.tools = tools;
    }

    @Override
    public void onInit(int status) {
        // a failure is reported from inside the TextToSpeech constructor, before tools.tts is set
        if (status != TextToSpeech.SUCCESS)
            return;
        // TTSUtteranceProgressListener is an inner class, so it is created on tools.
        tools.tts.setOnUtteranceProgressListener(tools.new TTSUtteranceProgressListener());
        MultimediaToolsImpl.NativeTtsInitialized(tools.nativeHandle);
    }
}
