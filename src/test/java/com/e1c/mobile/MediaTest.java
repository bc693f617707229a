/*
 * Exercises MultimediaToolsImpl for engine handle 40 under Robolectric shadows: text to speech,
 * file and alert playback, vibration, and recording. Recordings go either through MediaRecorder to
 * a file or as PCM to the engine. Results are read from the calls the engine records. A synthetic
 * 440 Hz tone fed to AudioRecord lets recorded bytes be checked sample by sample, and Tone and the
 * WAV checks are also used by CaptureTest.
 */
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

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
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
        // Any source the player opens claims 3000 ms, so every played file lasts three seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        tools = new MultimediaToolsImpl(40);
    }

    @After
    public void free() {
        // Releases the tools' resources after each test, including one that failed.
        tools.freeResources();
    }

    @Test
    public void speechIsReadySpeaksEachSentenceAndGivesFocusBack() {
        // Declaring the default locale available makes the language check pass.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        tools.initTts();
        // The engine's init callback is fired by hand with SUCCESS, and the tools then report
        // NativeTtsInitialized with their handle.
        shadowOf(tools.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList(40L), Engine.last("NativeTtsInitialized").args);
        assertTrue(tools.isTextPlaybackSupported(""));

        // The text is spoken one sentence at a time, so after idling the last utterance is "Two."
        // and completion has been reported.
        assertTrue(tools.playText("One. Two.", "", 1.0, 1.0, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Two.", shadowOf(tools.tts).getLastSpokenText());
        assertEquals(Arrays.asList(40L), Engine.last("NativeOnPlayTextComplete").args);
        // Focus is given back through the same listener it was requested with.
        assertEquals(tools.ttsFocusListener, shadowOf(audio).getLastAbandonedAudioFocusListener());

        // nothing to say: no sentence, no throw into the engine, focus given back
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        assertTrue(tools.playText("", "", 1.0, 1.0, false));
    }

    @Test
    public void aFileIsPlayedFromItsStartAndItsEndOrStopReachesTheEngine() throws Exception {
        // The temp path already names an existing file, and its duration is given in whole
        // seconds: 3000 ms gives 3.
        String path = tools.requestTempFilePath();
        assertTrue(new File(path).isFile());
        assertEquals(3, tools.getAudioDuration(path));

        // The second argument is the start in seconds, so 1 puts the player at 1000 ms.
        assertTrue(tools.playAudio(path, 1, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tools.audioPlayer.isPlaying());
        assertEquals(1000, tools.audioPlayer.getCurrentPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // When playback ends, the engine gets the position in seconds, here the end at 3.
        assertEquals(Arrays.asList(40L, 3), Engine.last("NativePlayAudioComplete").args);

        assertTrue(tools.playAudio(path, 2, false));
        shadowOf(Looper.getMainLooper()).idle();
        // onStop stops playback unless asked otherwise and reports where it stopped: 2, the start.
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
        // Named alerts and bundled sounds play. An unknown name fails, and so does any call whose
        // last argument is false.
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

    /** The microphone hears a 440 Hz tone as it goes on, in 16-bit samples at 8000 Hz, and in real time. */
    static final class Tone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Index of the next sample to hand out; it keeps counting across reads, so the tone stays
         * continuous.
         */
        int sample;

        static short at(int sample) {
            // An amplitude of 8000 keeps the value within 16 bits; at 8000 Hz one 440 Hz period
            // spans about 18 samples.
            return (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000));
        }

        @Override
        public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
            // Rounds the request down to whole 16-bit samples.
            size &= ~1;
            for (int i = 0; i < size; i += 2)
                buffer.order(ByteOrder.LITTLE_ENDIAN).putShort(i, at(sample++));
            try {
                // size bytes are size/2 samples, which take size/16 ms at 8000 per second: 1600
                // bytes wait 100 ms.
                Thread.sleep(size / 16);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }

    /** A WAV file of the whole tone that was heard: the header's sizes and the samples. */
    static void assertWavOfTone(byte[] wav) {
        // WAV fields are little-endian, and the file must be a RIFF with a 44-byte header.
        ByteBuffer file = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        // The RIFF size leaves out its own 8-byte tag and size field. The data size at offset 40
        // leaves out the whole 44-byte header.
        assertEquals(wav.length - 8, file.getInt(4));
        assertEquals(wav.length - 44, file.getInt(40));
        assertTonePlays(file, 44);
    }

    static void assertTonePlays(ByteBuffer sound, int start) {
        // More than 800 bytes (400 samples) must follow the start.
        assertTrue(sound.limit() - start > 800);
        sound.order(ByteOrder.LITTLE_ENDIAN);
        // Every sample from the first must be the tone's, in order, so a dropped or repeated read
        // fails; the loop stops before an odd trailing byte.
        for (int i = start, sample = 0; i + 1 < sound.limit(); i += 2, sample++)
            assertEquals(Tone.at(sample), sound.getShort(i));
    }

    @Test
    public void aRecordingGoesToAFileOrToTheEngineAndItsStopIsReported() throws Exception {
        File file = new File(app.getCacheDir(), "note.m4a");
        // Format 0 uses MediaRecorder with AAC into the given path, and 0 is returned when it has
        // started.
        assertEquals(0, tools.startAudioRecording(file.getPath(), 0, false, 44100, 64000, false, false));
        assertEquals(file.getPath(), shadowOf(tools.recorder).getOutputPath());
        assertEquals(MediaRecorder.AudioEncoder.AAC, shadowOf(tools.recorder).getAudioEncoder());
        tools.stopAudioRecording(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The stop is reported with the name of the main thread.
        assertEquals(Arrays.asList(40L, Looper.getMainLooper().getThread().getName()), Engine.last("NativeOnStopAudioRecording").args);

        // a PCM recording to the file the engine opens (handle 41)
        Engine.reset();
        ShadowAudioRecord.setSource(new Tone());
        // With "stream" answered, PCM format 1 writes a WAV into the engine's file 41.
        Engine.handle(40).results.put("stream", new NativeFileOutputStream(41));
        assertEquals(0, tools.startAudioRecording(null, 1, false, 8000, 0, false, false));
        assertTrue(Launcher.runUntil(() -> Engine.handle(41).written.size() > 44 + 800, 5000));

        // the app goes to the background: the recording pauses, and goes on when it's back
        AudioRecorderTask task = tools.recordingTask;
        // The task's paused flag follows both calls.
        assertTrue(tools.pauseAudioRecording(app));
        assertTrue(task.paused);
        tools.resumeAudioRecording(app);
        assertFalse(task.paused);

        tools.stopAudioRecording(true);
        assertTrue(Launcher.runUntil(() -> Engine.last("NativeOnStopAudioRecording") != null, 5000));
        assertEquals(Looper.getMainLooper().getThread().getName(), Engine.last("NativeOnStopAudioRecording").args.get(1));
        // Despite the pause, the file must hold the tone unbroken from its first sample.
        assertWavOfTone(Engine.handle(41).written.toByteArray());

        // without a file the engine is handed the sound itself
        Engine.handle(40).results.clear();
        ShadowAudioRecord.setSource(new Tone());
        assertEquals(0, tools.startAudioRecording(null, 1, false, 8000, 0, false, false));
        assertTrue(Launcher.runUntil(() -> Engine.handle(40).written.size() > 800, 5000));
        tools.stopAudioRecording(false);
        // Without a file, the bytes go to handle 40 itself as bare samples from offset 0, with no
        // header.
        assertTonePlays(ByteBuffer.wrap(Engine.handle(40).written.toByteArray()), 0);

        audio.setMode(AudioManager.MODE_IN_CALL);
        // In call mode, starting fails with 6 and leaves no recorder behind.
        assertEquals(6, tools.startAudioRecording(file.getPath(), 0, false, 44100, 64000, false, false));
        assertNull(tools.recorder);
    }
}
