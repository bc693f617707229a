/*
 * Serves native multimedia requests on Android: text-to-speech, file and alert playback,
 * vibration, and microphone recording. The native handle given at construction travels with every
 * callback that reports text finished, audio finished with its position, or recording stopped, and
 * with the call that opens the stream PCM recording writes into. Each playback requests audio
 * focus before starting and abandons it when it ends or is stopped. The constructor registers the
 * instance for activity lifecycle callbacks and as App.multimediaSession, so activity stop, pause,
 * resume and destroy can halt playback or pause, resume and end recording. initTts must run before
 * any text method other than stopTextPlayback, and freeResources undoes the registration, shuts
 * down the speech engine and releases both players.
 */
package com.e1c.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.e1c.mobile.common.NotificationUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MultimediaToolsImpl implements LifecycleListener {

    public final AudioManager audioManager;
    public final MediaPlayer audioPlayer;
    public final MediaPlayer alertPlayer;
    public final Vibrator vibrator;
    public final AudioFocusHandler audioFocusListener;
    public final AudioFocusHandler alertFocusListener;
    /**
     * Null until initTts runs; resolveLocale, and every text method that uses it, reads it without
     * a null check.
     */
    public TextToSpeech tts;
    public AudioFocusHandler ttsFocusListener;

    /**
     * Cache file created by requestTempFilePath; the path-less playAudio and getAudioDuration
     * overloads read it, and getAudioDuration deletes it afterwards.
     */
    public File tempFile;
    /**
     * Temp file of the current playback, deleted by stopAudioPlayback or freeResources.
     */
    public File playbackFile;

    /**
     * When false, activity onStop ends the matching playback; each flag is set by the latest
     * playAudio or playText call.
     */
    public boolean keepAudioPlaybackOnStop;
    public boolean keepTextPlaybackOnStop;
    public boolean hasVibrator;

    /**
     * currentIndex is the next chunk to queue and also becomes that chunk's utterance id;
     * lastIndex is the id whose completion ends the text.
     */
    public int currentIndex;
    public int lastIndex;

    /**
     * Chunks of at most 300 characters built by playText, spoken in order.
     */
    public ArrayList<String> sentences;

    /**
     * Non-null while a file recording (storage 0) is active.
     */
    public MediaRecorder recorder;
    public boolean recordingPaused;
    /**
     * Non-null while a PCM stream recording (storage 1) is active.
     */
    public AudioRecorderTask recordingTask;
    public AudioForegroundService recordingService;
    /**
     * Passed back in every native callback; freeResources sets it to 0.
     */
    public long nativeHandle;

    /**
     * Bound when a foreground recording starts and unbound by stopAudioRecording once
     * recordingService is set.
     */
    public final ForegroundServiceConnection serviceConnection = new ForegroundServiceConnection(this, 2);

    /**
     * Chosen per recording; decides whether pause and resume move the bound service into and out
     * of the foreground or actually pause the recording.
     */
    public boolean foregroundRecording;
    /**
     * When true, activity pause and resume pause and resume the recording.
     */
    public boolean pausableOnLifecycle;

    public static native void NativeOnPlayTextComplete(long nativeHandle);

    public static native void NativeTtsInitialized(long nativeHandle);

    public static native void NativeOnStopAudioRecording(long nativeHandle);

    public static native void NativePlayAudioComplete(long nativeHandle, int seconds);

    public static native void NativeWriteAudioBuffer(long nativeHandle, byte[] buf, int count);

    public static native OutputStream NativeOpenAudioRecordStream(long nativeHandle);

    /**
     * The four-argument TextToSpeech.speak found by playText on Lollipop and later; while null,
     * speakNextSentence uses the HashMap overload.
     */
    public Method speakMethod;
    public Object unusedHolder;

    public static native boolean NativeTryLockDevices(int devices, int ignoredParam);

    public static native void NativeUnlockDevices(int devices);

    /**
     * Drives the chain of chunks: each finished utterance queues the next one until the id equal
     * to lastIndex finishes, then the list is cleared, focus dropped and native code told the text
     * is complete.
     */
    public class TTSUtteranceProgressListener extends UtteranceProgressListener {
        public static final int DEFAULT_INDEX = 0;
        @Override
        public void onStart(String utteranceId) {}

        @Override
        public void onDone(String utteranceId) {
            // Ids are chunk indices as strings, e.g. with 3 chunks lastIndex is 2, so completion
            // of "0" and "1" queues the next chunk and completion of "2" ends playback.
            if (utteranceId.equals(String.valueOf(lastIndex))) {
                sentences.clear();
                audioManager.abandonAudioFocus(ttsFocusListener);
                NativeOnPlayTextComplete(nativeHandle);
            } else {
                speakNextSentence();
            }
        }

        /**
         * A failed utterance ends the whole text, not only that chunk.
         */
        @Override
        public void onError(String utteranceId) {
            sentences.clear();
            audioManager.abandonAudioFocus(ttsFocusListener);
            NativeOnPlayTextComplete(nativeHandle);
        }

        /**
         * Handled exactly like an error, so a stopped text still reports completion to native
         * code.
         */
        @Override
        public void onStop(String utteranceId, boolean interrupted) {
            onError(utteranceId);
        }
    }

    /**
     * Needs App.sActivity to be set; creates both players with their completion and focus
     * handlers, probes for a vibrator and registers for lifecycle callbacks, replacing any earlier
     * App.multimediaSession.
     */
    public MultimediaToolsImpl(long nativeHandle) {
        audioManager = (AudioManager) App.sActivity.getSystemService(Context.AUDIO_SERVICE);

        audioPlayer = new MediaPlayer();
        audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        audioPlayer.setOnCompletionListener(new PlaybackCompletionListener(this, 0));
        audioFocusListener = new AudioFocusHandler(this, audioPlayer);

        alertPlayer = new MediaPlayer();
        alertPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
        alertPlayer.setOnCompletionListener(new PlaybackCompletionListener(this, 1));
        alertFocusListener = new AudioFocusHandler(this, alertPlayer);

        vibrator = (Vibrator)App.sActivity.getSystemService(Context.VIBRATOR_SERVICE);

        // Looked up reflectively and left false when the call fails, so vibration methods do
        // nothing where a vibrator can't be confirmed.
        boolean hasVibratorBool = false;
        try {
            Method hasVibro = Vibrator.class.getMethod("hasVibrator");
            Object result = hasVibro.invoke(vibrator);
            hasVibratorBool = (boolean) result;
        }
        catch (Throwable ignore) {
        }
        this.hasVibrator = hasVibratorBool;

        this.nativeHandle = nativeHandle;
        this.tempFile = null;
        this.playbackFile = null;

        App.sActivity.addLifecycleListener(this);
        App.multimediaSession = this;
    }

    /**
     * The focus handler is created alongside the engine so playText can request focus with it;
     * engine readiness is reported through TtsInitListener.
     */
    public void initTts() {
        ttsFocusListener = new AudioFocusHandler(this, null);
        tts = new TextToSpeech(App.sActivity, new TtsInitListener(this));
    }

    /**
     * Opens basePath/audioName.mp3 from the app assets, e.g. ("beep", p, "platform_sounds") opens
     * "platform_sounds/beep.mp3"; reset clears the player's previous source so one player can be
     * reused, and any IO error, such as a missing asset, gives false.
     */
    public static boolean prepareFromAssets(String audioName, MediaPlayer mediaPlayer, String basePath) {
        try {
            String filePath = basePath + "/" + audioName + ".mp3";
            AssetFileDescriptor afd = App.sActivity.getAssets().openFd(filePath);
            mediaPlayer.reset();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor may be closed once setDataSource has returned, before prepare.
            afd.close();
            mediaPlayer.prepare();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Catches Throwable, so a bad URI, missing permission or unsupported format all give false
     * instead of an exception.
     */
    public static boolean prepareFromUri(Uri uri, MediaPlayer mediaPlayer) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(App.sActivity, uri);
            mediaPlayer.prepare();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * On activity destroy a foreground recording drops its foreground state or notification, then
     * stops with released false so native code gets no stop callback; other recordings are not
     * stopped here.
     */
    @Override
    public void onDestroy() {
        if (this.foregroundRecording) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (recordingService != null) {
                    recordingService.stopForeground(true);
                }
            } else {
                NotificationManager notificationManager = (NotificationManager) App.sActivity.getSystemService(Service.NOTIFICATION_SERVICE);
                notificationManager.cancel(1879048192);
            }

            stopAudioRecording(false);
        }
    }

    /**
     * Activity stop ends text and audio playback unless the latest play call asked to keep it.
     */
    @Override
    public void onStop() {
        if(!keepTextPlaybackOnStop) {
            stopTextPlayback();
        }
        if(!keepAudioPlaybackOnStop) {
            stopAudioPlayback();
        }
    }

    @Override
    public void onStart() {}

    @Override
    public void onResume() {
        if (pausableOnLifecycle){
            resumeAudioRecording(App.sActivity);
        }
    }

    @Override
    public void onPause() {
        if (pausableOnLifecycle){
            pauseAudioRecording(App.sActivity);
        }
    }

    @Override
    public void onRotate() {}

    /**
     * An empty code selects the device default; otherwise the code is split on '_' or '-', so
     * "en-US" gives language en and country US, three parts add a variant, and any other count
     * uses the whole code as the language. Returns null when the engine lacks data for the locale
     * or doesn't support it.
     */
    public final Locale resolveLocale(String languageCode) {
        Locale locale;

        if (languageCode.isEmpty()) {
            locale = Locale.getDefault();
        } else  {
            String[] languageVariant = languageCode.split("[_-]");
            if (languageVariant.length == 3) {
                locale = new Locale(languageVariant[0], languageVariant[1], languageVariant[2]);
            } else if (languageVariant.length == 2) {
                locale = new Locale(languageVariant[0], languageVariant[1]);
            } else {
                locale = new Locale(languageCode);
            }
        }

        return tts.isLanguageAvailable(locale) == TextToSpeech.LANG_MISSING_DATA
                || tts.isLanguageAvailable(locale) == TextToSpeech.LANG_NOT_SUPPORTED ? null : locale;
    }

    /**
     * Queues the chunk at currentIndex under currentIndex as its utterance id, then advances; the
     * progress listener calls it again each time a chunk other than the last finishes.
     */
    public final void speakNextSentence() {
        String sentence = sentences.get(this.currentIndex);
        if (speakMethod != null) {
            // Arguments follow speak(CharSequence, int, Bundle, String); the null Bundle leaves
            // engine parameters at their defaults.
            Object[] params = {sentence, TextToSpeech.QUEUE_ADD, null, String.valueOf(currentIndex)};
            try {
                speakMethod.invoke(tts, params);
            } catch (Throwable e) {
            }
        } else {
            final HashMap<String, String> params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(currentIndex));
            tts.speak(sentence, TextToSpeech.QUEUE_ADD, params);
        }
        currentIndex++;
    }

    /**
     * Returns false when focus is granted but the locale can't be resolved or the reflective speak
     * can't be found; returns true when focus is refused, when nothing is left to speak, or once
     * the first chunk is queued.
     */
    public boolean playText(String sText, String sLang, double fSpeechRate,
                            double fPitch, boolean keepPlaybackOnStop) {
        // Ends any text still speaking before the new one is set up.
        stopTextPlayback();
        int result = audioManager.requestAudioFocus(ttsFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            this.keepTextPlaybackOnStop = keepPlaybackOnStop;
            
            Locale locale = resolveLocale(sLang);
            sentences = new ArrayList<>();
            currentIndex = 0;

            if (locale == null) {
                audioManager.abandonAudioFocus(ttsFocusListener);
                return false;
            }

            tts.setLanguage(locale);
            tts.setSpeechRate((float) fSpeechRate);
            tts.setPitch((float) fPitch);

            // Not more than 300 symbols
            int offset = 300;

            BreakIterator iterator = BreakIterator.getSentenceInstance(locale);
            // Newlines become spaces so line breaks alone do not split sentences.
            sText = sText.replace('\n', ' ');
            iterator.setText(sText);

            int start = iterator.first();
            int end = iterator.next();
            while (end != BreakIterator.DONE) {
                boolean longSentence = end - start > offset;
                if (longSentence) {
                    // Split a long sentence at word boundaries, or cut it hard if a single word is too long
                    BreakIterator wordIterator = BreakIterator.getWordInstance(locale);
                    // Offsets within this sentence are relative to its start, not to sText.
                    String sentence = sText.substring(start, end);
                    wordIterator.setText(sentence);
                    int wordStart = wordIterator.first();
                    int wordEnd = wordIterator.next();
                    int lastWordEnd = -1;
                    while (wordEnd != BreakIterator.DONE) {
                        // wordStart marks the start of the current chunk rather than of the word,
                        // so this tests whether extending the chunk to wordEnd would pass 300
                        // characters.
                        boolean longWord = wordEnd - wordStart > offset;
                        if (!longWord) {
                            lastWordEnd = wordEnd;
                            wordEnd = wordIterator.next();
                        } else {
                            // A single word longer than the limit is cut hard, e.g. a
                            // 700-character word yields chunks [0,300), [300,600) and, after the
                            // loop, [600,700).
                            if (lastWordEnd == -1) {
                                lastWordEnd = wordStart + offset;
                            }
                            sentences.add(sentence.substring(wordStart, lastWordEnd));
                            // wordEnd is not advanced, so the same boundary is tested again
                            // against the new chunk start.
                            wordStart = lastWordEnd;
                            lastWordEnd = -1;
                        }
                    }
                    // Adds the tail left after the last cut.
                    if (lastWordEnd != -1) {
                        sentences.add(sentence.substring(wordStart, lastWordEnd));
                    }
                } else {
                    sentences.add(sText.substring(start, end));
                }
                start = end;
                end = iterator.next();
            }

            // Text with no sentences, such as an empty string, counts as success with nothing
            // spoken and no completion callback.
            if (sentences.isEmpty()) {
                audioManager.abandonAudioFocus(ttsFocusListener);
                return true;
            }

            // Set before the first speak so the listener can recognise the final chunk.
            lastIndex = sentences.size() - 1;

            // On versions before Lollipop speakMethod stays null and the HashMap overload is used.
            if (Utils.getAndroidVersionCode() >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    Class[] arrayOfParams = new Class[4];
                    arrayOfParams[0] = CharSequence.class;
                    arrayOfParams[1] = int.class;
                    arrayOfParams[2] = Bundle.class;
                    arrayOfParams[3] = String.class;

                    speakMethod = TextToSpeech.class.getMethod("speak", arrayOfParams);

                } catch (Throwable e) {
                    audioManager.abandonAudioFocus(ttsFocusListener);
                    return false;
                }
            }
            speakNextSentence();
        }
        return true;
    }

    /**
     * Acts only while the engine is speaking.
     */
    public void stopTextPlayback(){
        if (tts != null && tts.isSpeaking()) {
            // Lowers lastIndex to the sentence already queued, so no more are queued; the stop
            // reports completion through onStop.
            lastIndex = currentIndex - 1;
            tts.stop();
            audioManager.abandonAudioFocus(ttsFocusListener);
        }
    }

    public boolean isTextPlaybackSupported(String languageCode) {
        return resolveLocale(languageCode) != null;
    }

    /**
     * Final teardown: listeners are detached before stopping so no completion reaches native code,
     * both players are released and can't be used again, nativeHandle is cleared and any recording
     * stops without a stop callback.
     */
    public void freeResources() {
        if (tts != null) {
            // API level 15 is where setOnUtteranceProgressListener appears; it is called
            // reflectively with null, and older versions clear the completed listener instead.
            if (Utils.getAndroidVersionCode() >= 15) {
                try {
                    Method meth = TextToSpeech.class.getMethod("setOnUtteranceProgressListener",
                            Class.forName("android.speech.tts.UtteranceProgressListener"));
                    Object[] params = {null};
                    meth.invoke(tts, params);
                } catch (Throwable e) {
                }
            } else {
                tts.setOnUtteranceCompletedListener(null);
            }
            audioManager.abandonAudioFocus(ttsFocusListener);
            stopTextPlayback();
            tts.shutdown();
        }
        if (audioPlayer != null) {
            audioPlayer.setOnCompletionListener(null);
            audioManager.abandonAudioFocus(audioFocusListener);
            audioPlayer.stop();
            audioPlayer.release();
            if (playbackFile != null){
                playbackFile.delete();
                playbackFile = null;
            }
        }
        if (alertPlayer != null) {
            alertPlayer.setOnCompletionListener(null);
            audioManager.abandonAudioFocus(alertFocusListener);
            alertPlayer.stop();
            alertPlayer.release();
        }

        // Cleared before stopping the recording; the false argument keeps both the task and this
        // method from reporting the stop.
        nativeHandle = 0;
        stopAudioRecording(false);

        App.sActivity.removeLifecycleListener(this);
        if (App.multimediaSession == this)
            App.multimediaSession = null;
    }

    /**
     * Prepares a throwaway player and returns its length in whole seconds, truncated, e.g. 125400
     * ms gives 125, or -1 if preparation fails; any pending tempFile is deleted afterwards whether
     * or not path pointed to it.
     */
    public int getAudioDuration(String path, boolean isAlert) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        int duration = -1;

        boolean isOk;
        if (isAlert)
            isOk = prepareFromAssets(path, mediaPlayer, "platform_sounds");
        else
            isOk = prepareFromUri(Uri.parse(path), mediaPlayer);

        if (isOk) {
            duration = mediaPlayer.getDuration() / 1000;
        }
        mediaPlayer.release();

        if (tempFile != null){
            tempFile.delete();
            tempFile = null;
        }

        return duration;
    }

    /**
     * Needs requestTempFilePath to have been called first; measures that file, which is then
     * deleted.
     */
    public int getAudioDuration() {
        return getAudioDuration(tempFile.getAbsolutePath(), false);
    }

    public int getAudioDuration(String path) {
        return getAudioDuration(path, false);
    }

    /**
     * Returns false only when the source can't be prepared; if focus is refused it returns true
     * without playing. startPosition is in seconds, e.g. 90 seeks to 90000 ms.
     */
    public boolean playAudio(String path, int startPosition, boolean playbackPauseOnStop, boolean isAlert) {
        stopAudioPlayback();
        // Whatever temp file exists now becomes the one deleted when this playback is stopped.
        playbackFile = tempFile;

        this.keepAudioPlaybackOnStop = playbackPauseOnStop;
        boolean canPlay;

        if (isAlert)
            canPlay = prepareFromAssets(path, audioPlayer, "platform_sounds");
        else
            canPlay = prepareFromUri(Uri.parse(path), audioPlayer);

        if (canPlay) {
            int result = audioManager.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioPlayer.seekTo(startPosition * 1000);
                audioPlayer.start();
            }
        } else {
            return false;
        }
        return true;
    }

    public boolean playAudio(String path, int startPosition, boolean playbackPauseOnStop) {
        return playAudio(path, startPosition, playbackPauseOnStop, false);
    }

    public boolean playAudio(int startPosition, boolean playbackPauseOnStop) {
        return playAudio(tempFile.getAbsolutePath(), startPosition, playbackPauseOnStop, false);
    }

    /**
     * Acts only while the player is playing, so a finished or never-started player is left alone;
     * natural completion goes to PlaybackCompletionListener.
     */
    public void stopAudioPlayback() {
        if ((audioPlayer != null) && (audioPlayer.isPlaying())) {
            audioPlayer.stop();
            audioManager.abandonAudioFocus(audioFocusListener);
            // The position is read after stop and reported in whole seconds, e.g. 61500 ms as 61.
            NativePlayAudioComplete(nativeHandle, (audioPlayer.getCurrentPosition() / 1000));

            if (playbackFile != null){
                playbackFile.delete();
                playbackFile = null;
            }
        }
    }

    /**
     * Plays an alert sound, then vibrates once with pattern, since repeat index -1 means no
     * repeat. Returns false only when a named asset can't be prepared, and then it does not
     * vibrate.
     */
    public boolean playSoundAlert(String soundAlert, long[] pattern, boolean isPlatformSound) {

        // Stops an alert still sounding so the player can be reset for the new source.
        if (alertPlayer.isPlaying()) {
            alertPlayer.stop();
        }

        switch (soundAlert) {
            // Uses the system notification sound; if there is none, or it can't be prepared or
            // focus is refused, the alert is only vibrated and still returns true.
            case "defaultSoundAlert": {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (uri != null) {
                    if (prepareFromUri(uri, alertPlayer)) {
                        int result = audioManager.requestAudioFocus(alertFocusListener,
                                AudioManager.STREAM_NOTIFICATION,
                                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                            alertPlayer.start();
                    }
                }
            } break;
            // Sound is skipped but the vibration below still runs.
            case "emptySoundAlert": {
                // Do nothing for vibration only
            } break;
            // Any other name is an mp3 asset, from platform_sounds for platform sounds and from
            // sounds otherwise.
            default: {
                if (isPlatformSound) {
                    if (!prepareFromAssets(soundAlert, alertPlayer, "platform_sounds")) {
                        return false;
                    }
                } else {
                    if (!prepareFromAssets(soundAlert, alertPlayer, "sounds")) {
                        return false;
                    }
                }
                int result = audioManager.requestAudioFocus(alertFocusListener,
                        AudioManager.STREAM_NOTIFICATION,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    alertPlayer.start();
                }
            }
        }

        if (hasVibrator) {
            // On Lollipop and later the vibration carries notification usage attributes built by
            // reflection; if any reflective step throws, nothing vibrates.
            if (Utils.getAndroidVersionCode() >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    Class audioAttrClazz = Class.forName("android.media.AudioAttributes");
                    Class audioAttrBuilderClazz = Class.forName("android.media.AudioAttributes$Builder");
                    Object audioAttrBuilder = audioAttrBuilderClazz.newInstance();
                    audioAttrBuilderClazz.getMethod("setUsage", int.class)
                            .invoke(audioAttrBuilder, audioAttrClazz.getField("USAGE_NOTIFICATION").getInt(null));
                    Object audioAttributes = audioAttrBuilderClazz.getMethod("build").invoke(audioAttrBuilder);
                    Class[] vibroParams = new Class[3];
                    // "[J" is the JVM class name of long[], matching the pattern parameter.
                    vibroParams[0] = Class.forName("[J");
                    vibroParams[1] = int.class;
                    vibroParams[2] = audioAttrClazz;
                    Method vibro = Vibrator.class.getMethod("vibrate", vibroParams);
                    vibro.invoke(vibrator, pattern, -1, audioAttributes);
                } catch (Throwable ignore) {
                }
            } else {
                vibrator.vibrate(pattern, -1);
            }
        }
        return true;
    }

    /**
     * Creates an empty cache file, remembered as tempFile, and returns its path; on failure
     * returns null and leaves tempFile as it was.
     */
    public String requestTempFilePath () {
        String filePath = null;
        try {
            tempFile = File.createTempFile("tempAudioFile", null, App.sActivity.getCacheDir());
            filePath = tempFile.getAbsolutePath();
        }
        catch (IOException ex){
        }
        return filePath;
    }

    /**
     * selectedStorage 0 records AAC into an MPEG-4 file at path through MediaRecorder; 1 streams
     * 16-bit PCM into a native stream through AudioRecorderTask, ignoring path. A recording
     * already running in the chosen mode returns 0 without restarting. Code 6 comes from an active
     * call or an IllegalStateException during setup, and 5 from other setup errors or an unusable
     * buffer size.
     */
    public int startAudioRecording(String path, int selectedStorage, boolean IsStereoSelected,
                                   int SampleRate, int Bitrate, boolean playbackPauseOnStop, boolean foreground) {


        // Result codes: 0 when recording has started, 5 or 6 on failure
        int errorCode = 6;

        // Recording is not started while a call is in progress
        int mode = audioManager.getMode();
        // The mode is checked before any flag is set, so a refused start leaves the previous
        // recording's flags untouched.
        if (mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_IN_CALL) {
            return errorCode;
        }

        // Set before setup so the stopAudioRecording on the failure path sees this call's
        // foreground choice.
        this.pausableOnLifecycle = playbackPauseOnStop;
        this.foregroundRecording = foreground;
        this.recordingPaused = false;

        if (selectedStorage == 0) {
            if (recorder != null) {
                errorCode = 0;
            } else {
                try {
                    recorder = new MediaRecorder();
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    recorder.setAudioSamplingRate(SampleRate);
                    recorder.setAudioEncodingBitRate(Bitrate);
                    recorder.setAudioChannels(IsStereoSelected ? 2 : 1);
                    recorder.setOutputFile(path);
                    recorder.prepare();
                    recorder.start(); // Recording is now started
                    errorCode = 0;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    errorCode = 5;
                }
            }
        }
        else if (selectedStorage != 1 || recordingTask != null) {
            // Any storage value other than 0 or 1 starts nothing yet still reports 0.
            errorCode = 0;
        }
        else {
            boolean deviceUnavailable = false;
            int channelConfig = IsStereoSelected ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            // A negative error code here means the rate and channel setup isn't supported, which
            // is reported as 5 without opening the native stream.
            int minSize = AudioRecord.getMinBufferSize(SampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            if (minSize == AudioRecord.ERROR || minSize == AudioRecord.ERROR_BAD_VALUE) {
                deviceUnavailable = true;
            }
            if (!deviceUnavailable) {
                OutputStream outStream = NativeOpenAudioRecordStream(nativeHandle);
                try {
                    recordingTask = new AudioRecorderTask(this, outStream, SampleRate, channelConfig, minSize);
                    errorCode = 0;
                }
                catch (IllegalStateException e){
                }
                catch (Exception e){
                    deviceUnavailable = true;
                }
            }
            if (deviceUnavailable) {
                errorCode = 5;
            }
        }

        // On success a foreground recording binds AudioForegroundService, which
        // pauseAudioRecording later moves to the foreground; on failure any half-built recorder or
        // task is torn down, with playbackPauseOnStop passed as released.
        if(errorCode == 0){
            if (foreground) {
                Intent intent = new Intent(App.sActivity.getApplicationContext(), AudioForegroundService.class);

                Context context = App.sActivity.getApplicationContext();
                intent.setPackage(context.getPackageName());
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        else{
            stopAudioRecording(playbackPauseOnStop);
        }
        return errorCode;
    }

    /**
     * released decides whether native code hears of the stop: the PCM task gets it as notifyOnEnd,
     * and for MediaRecorder notifyNativeStop is posted to the UI thread. Does nothing when no
     * recording or service binding is active.
     */
    public void stopAudioRecording(boolean released) {


        if (this.foregroundRecording) {
            if (recordingService != null) {
                Context context = App.sActivity.getApplicationContext();
                context.unbindService(serviceConnection);
                recordingService = null;
            }
        }

        if (recordingTask != null) {
            // notifyOnEnd is set before recording is cleared, so the task already knows whether to
            // notify when it sees the stop; this method does not wait for the task to finish.
            recordingTask.notifyOnEnd = released;
            recordingTask.recording = false;
            recordingTask = null;
        }

        if (recorder != null) {
            try {
                // stop throws if the recorder captured no data or never started; the error is
                // logged and the recorder is still released.
                recorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;

            if (released) {
                App.sActivity.runOnUiThread(() -> notifyNativeStop());
            }
        }
    }

    /**
     * Vibrates once if a vibrator was found, for a fixed 400 ms before Android O.
     */
    public void playVibro() {
        if (hasVibrator) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(ApiCompat.createVibrationEffect());
            } else {
                vibrator.vibrate(400);
            }
        }
    }

    public final void notifyNativeStop() {
        NativeOnStopAudioRecording(nativeHandle);
    }

    /**
     * A foreground recording was never paused, so resume only leaves the foreground state on P and
     * later or cancels the notification. Other recordings cancel the paused notification and, if
     * pauseAudioRecording paused them, resume the task or recorder.
     */
    public final void resumeAudioRecording(androidx.activity.ComponentActivity context) {
        if (this.foregroundRecording) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (recordingService != null) {
                    recordingService.stopForeground(true);
                }
            } else {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
                notificationManager.cancel(1879048192);
            }
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
            notificationManager.cancel(1879048192);

            if (recordingPaused) {
                if (recordingTask != null) {
                    recordingTask.paused = false;
                }

                if (recorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        // MediaRecorder.resume exists from Android N and is called reflectively; a
                        // failure is ignored and recordingPaused is still cleared.
                        Method method = recorder.getClass().getDeclaredMethod("resume");
                        method.invoke(recorder);
                    } catch (Exception e) {
                    }
                }

                recordingPaused = false;
            }
        }
    }

    /**
     * Posted under the same fixed id that resume and destroy cancel.
     */
    public static void showPausedNotification(androidx.activity.ComponentActivity context) {

        String contentText = Utils.NativeLoadString("IDS_MULTIMEDIATOOLS_AUDIORECORDING_PAUSED");

        Notification notification = buildNotification(context, contentText);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
        notificationManager.notify(1879048192, notification);
    }

    /**
     * On O and later the channel from ApiCompat is registered before building, since notifications
     * there need a channel; the title is the app's label.
     */
    public static Notification buildNotification(androidx.activity.ComponentActivity context, String contentText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = ApiCompat.createChannel();
            NotificationManager notificationManager = (NotificationManager) SystemServices.getNotificationService(context);
            notificationManager.createNotificationChannel(channel);
        }

        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString())
                .setContentText(contentText);

        NotificationUtils.applyIcons(context, builder);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiCompat.applyChannel(builder);
        }

        return builder.build();
    }

    /**
     * A foreground recording keeps recording: the bound service goes to the foreground with an
     * in-progress notification and true is returned, even when no service is bound yet. If that
     * throws, the recording is treated as not foreground from then on and is paused below.
     * Otherwise the PCM task or MediaRecorder is paused and the paused notification shown.
     */
    public final boolean pauseAudioRecording(androidx.activity.ComponentActivity context) {
        if (this.foregroundRecording) {
            try {
                if (recordingService != null) {
                    Notification notification = buildNotification(context, Utils.NativeLoadString("IDS_MULTIMEDIATOOLS_AUDIORECORDING_IN_PROGRESS"));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        ViewReflector.ForegroundCompat.startForeground(recordingService, notification);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        recordingService.startForeground(1879048192, notification);
                    } else {
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
                        notificationManager.notify(1879048192, notification);
                    }
                }
                return true;
            } catch (Throwable e) {
                foregroundRecording = false;
            }
        }

        if (recordingTask != null) {
            recordingTask.paused = true;
        } else if (recorder != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Method method = recorder.getClass().getDeclaredMethod("pause");
                    method.invoke(recorder);
                } catch (Exception e) {
                    return false;
                }
            } else {
                // MediaRecorder can't pause before Android N, so the recording is stopped, native
                // code is told when pausableOnLifecycle is set, and false signals it did not
                // pause.
                stopAudioRecording(pausableOnLifecycle);
                showPausedNotification(context);
                return false;
            }
        } else {
            return false;
        }

        showPausedNotification(context);

        // Set only once pausing succeeded, so resumeAudioRecording knows there is something to
        // resume.
        recordingPaused = true;
        return true;
    }
}
