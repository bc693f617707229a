package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.e1c.mobile.engine.Engine;
import com.e1c.mobile.engine.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    App app;
    MultimediaToolsImpl tools;
    AudioManager audio;

    @Before
    public void start() throws Exception {
        Engine.reset();
        app = Launcher.start().get();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        tools = new MultimediaToolsImpl(40);
    }

    @After
    public void free() {
        tools.freeResources();
    }

    @Test
    public void speechIsReadySpeaksEachSentenceAndGivesFocusBack() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        tools.initTts();
        shadowOf(tools.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList(40L), Engine.last("NativeTtsInitialized").args);
        assertTrue(tools.isTextPlaybackSupported(""));

        assertTrue(tools.playText("One. Two.", "", 1.0, 1.0, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Two.", shadowOf(tools.tts).getLastSpokenText());
        assertEquals(Arrays.asList(40L), Engine.last("NativeOnPlayTextComplete").args);
        assertEquals(tools.ttsFocusListener, shadowOf(audio).getLastAbandonedAudioFocusListener());

        // nothing to say: no sentence, no throw into the engine, focus given back
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        assertTrue(tools.playText("", "", 1.0, 1.0, false));
    }

    @Test
    public void aFileIsPlayedFromItsStartAndItsEndOrStopReachesTheEngine() throws Exception {
        String path = tools.requestTempFilePath();
        assertTrue(new File(path).isFile());
        assertEquals(3, tools.getAudioDuration(path));

        assertTrue(tools.playAudio(path, 1, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tools.audioPlayer.isPlaying());
        assertEquals(1000, tools.audioPlayer.getCurrentPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList(40L, 3), Engine.last("NativePlayAudioComplete").args);

        assertTrue(tools.playAudio(path, 2, false));
        shadowOf(Looper.getMainLooper()).idle();
        tools.onStop();
        assertFalse(tools.audioPlayer.isPlaying());
        assertEquals(Arrays.asList(40L, 2), Engine.last("NativePlayAudioComplete").args);

        // kept playing when the app stops if asked
        assertTrue(tools.playAudio(path, 0, true));
        tools.onStop();
        assertTrue(tools.audioPlayer.isPlaying());
        tools.stopAudioPlayback();
    }

    @Test
    public void alertsPlayTheirSoundAndVibrate() {
        long[] pattern = { 0, 100 };
        assertTrue(tools.playSoundAlert("defaultSoundAlert", pattern, true));
        assertTrue(tools.alertPlayer.isPlaying());
        assertTrue(tools.playSoundAlert("newMessage.wav", pattern, true));
        assertTrue(tools.alertPlayer.isPlaying());
        assertTrue(tools.playSoundAlert("emptySoundAlert", pattern, true));
        assertFalse(tools.playSoundAlert("missing", pattern, true));
        assertFalse(tools.playSoundAlert("newMessage.wav", pattern, false));

        tools.playVibro();
        assertTrue(shadowOf(tools.vibrator).isVibrating());
    }

    @Test
    public void aRecordingGoesToAFileOrToTheEngineAndItsStopIsReported() throws Exception {
        File file = new File(app.getCacheDir(), "note.m4a");
        assertEquals(0, tools.startAudioRecording(file.getPath(), 0, false, 44100, 64000, false, false));
        assertEquals(file.getPath(), shadowOf(tools.recorder).getOutputPath());
        assertEquals(MediaRecorder.AudioEncoder.AAC, shadowOf(tools.recorder).getAudioEncoder());
        tools.stopAudioRecording(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(40L, Looper.getMainLooper().getThread().getName()), Engine.last("NativeOnStopAudioRecording").args);

        Engine.reset();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Engine.handle(40).results.put("stream", stream);
        assertEquals(0, tools.startAudioRecording(null, 1, false, 8000, 0, false, false));
        assertTrue(Launcher.runUntil(() -> stream.size() >= 44, 5000));
        assertEquals("RIFF", new String(stream.toByteArray(), 0, 4));

        // the app goes to the background: the recording pauses, and goes on when it's back
        AudioRecorderTask task = tools.recordingTask;
        assertTrue(tools.pauseAudioRecording(app));
        assertTrue(task.paused);
        tools.resumeAudioRecording(app);
        assertFalse(task.paused);

        tools.stopAudioRecording(true);
        assertTrue(Launcher.runUntil(() -> Engine.last("NativeOnStopAudioRecording") != null, 5000));
        assertEquals(Looper.getMainLooper().getThread().getName(), Engine.last("NativeOnStopAudioRecording").args.get(1));

        audio.setMode(AudioManager.MODE_IN_CALL);
        assertEquals(6, tools.startAudioRecording(file.getPath(), 0, false, 44100, 64000, false, false));
        assertNull(tools.recorder);
    }
}
