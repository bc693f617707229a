/*
 * Runs a full-screen capture screen in three modes chosen by the integer extra "mode": 0 takes a
 * photo, 1 records audio through the native multimedia tools, and 2 records video with
 * MediaRecorder through a CameraController. The static show method packs the caller's settings
 * into intent extras, and onCreate reads them back with the same keys before building the view
 * tree for that mode. Capture, review and playback pages are built and torn down in place inside
 * rootLayout. Fields such as cameraActive, isRecording and the view references tell onClick and
 * onBackPressed which page is showing. Each exit path sets outputPath, outputMimeType, resultCode
 * and errorMessage before finish, and onDestroy hands them to native code once.
 */
package com.e1c.mobile;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.RotateAnimation;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;

/**
 * Also serves as the click listener for its own buttons; onClick dispatches by comparing the
 * clicked view against the stored button fields, so those fields must be nulled whenever their
 * views are removed.
 */
public class CaptureActivity extends ComponentActivity implements View.OnClickListener {
    /**
     * Implementation class cached by getCameraClass and shared by every instance; it stays null
     * until a lookup succeeds.
     */
    public static Class cameraClass;
    public static final String MULTIMEDIA_DIR = "multimedia";
    /**
     * Both subdirectories sit under MULTIMEDIA_DIR, which onCreate deletes recursively in the
     * cache directory on every creation, so files kept there don't outlive the next launch.
     */
    public static final String VIDEO_DIR = "multimedia/video";
    public static final String PHOTO_DIR = "multimedia/photo";

    public CameraController cameraController;
    public FrameLayout rootLayout;
    /**
     * 0 photo, 1 audio, 2 video; selects which extras are read, which pages are built and which
     * branch of onClick runs.
     */
    public int mode;
    public int cameraWidth;
    public int cameraHeight;
    public int quality;
    public boolean monochrome;
    public ImageButton backButton;
    public ImageButton switchCameraButton;
    public ImageButton recordButton;
    public ImageButton flashButton;
    public Chronometer recordChronometer;
    public ImageView statusIcon;
    /**
     * Read from the extras: 0 shows the flash-off icon, 1 flash-on, and any other value
     * flash-auto.
     */
    public int flashlightMode;
    public String photoStamp;
    public boolean autoRotate;
    /**
     * True while the live camera page is shown and false on a review page; resumeOrStartCapture
     * and onClick use it to tell the two apart in modes 0 and 2.
     */
    public boolean cameraActive;
    public ImageProcessTask imageProcessTask;
    /**
     * Reported to native code from onDestroy: 0 on the success paths, 1 after back, 2 from
     * finishWithFailure, 3 from finishWithError, 4 from finishCancelled, 5 when no multimedia
     * tools exist, or the error code returned by startAudioRecording.
     */
    public int resultCode = 0;
    public String errorMessage;
    /**
     * Path of the recorded file, set when audio or video recording starts; every failing or
     * cancelling exit nulls it, and a null value makes the recording paths skip their review page.
     */
    public String outputPath;
    public String outputMimeType;
    public String audioOutputPath;
    public int audioFormat;
    public boolean audioStereo;
    public int audioSampleRate;
    public int audioBitRate;
    public boolean startRecording;
    public boolean disableListening;
    public boolean backRecording;
    public MediaRecorder mediaRecorder;
    /**
     * True between prepare and reset, so releaseRecorder only resets a recorder that was actually
     * prepared.
     */
    public boolean isRecorderPrepared;
    public boolean isRecording;
    public TextView elapsedTimeView;
    public TextView durationView;
    public MediaPlayer mediaPlayer;
    public ImageButton playButton;
    public SeekBar seekBar;
    public RotatableFrameLayout videoContainer;
    public RotatableFrameLayout photoContainer;
    public MatrixImageView previewView;
    public ImageButton closeButton;
    public boolean isPlaying;
    /**
     * Runs RecordTimerTask during audio recording; stopRecording cancels and purges it.
     */
    public Timer recordTimer;
    public ProgressBar progressSpinner;
    /**
     * Playback position in milliseconds, advanced by wall-clock time elapsed since lastTickTime
     * rather than read back from the player.
     */
    public long playbackPosition;
    public long lastTickTime;
    public Handler progressHandler;
    public CaptureOrientationListener orientationListener;

    /**
     * Native peer passed through show; stays nonzero until onDestroy has delivered the result,
     * then set to 0 so the result is delivered once.
     */
    public long nativeHandle;
    public int previousOrientation = -1;
    /**
     * elapsedRealtime at which the audio chronometer was stopped in onPause; 0 means the
     * chronometer is not paused.
     */
    public long pausedAt;

    /**
     * Shared static rotation state in degrees, read by every layout helper below; windowRotation
     * holds the raw Display rotation index 0..3 captured in show and turned into degrees in
     * onCreate.
     */
    public static int initialRotation = 0;
    public static int displayRotation = 0;
    public static boolean isNaturalPortrait = true;
    public static int windowRotation = 0;

    /**
     * Reused by formatTime, which sets the zone to UTC on every call before using it.
     */
    public final Calendar calendar = Calendar.getInstance();
    public final TimeZone utcZone = TimeZone.getTimeZone("UTC");

    // Prefers the Camera2-based implementation when the device supports it.
    public static Class getCameraClass() {
        // The lookup runs only while nothing is cached. On API 22 and above the Camera2 class's
        // static isCamera2ApiSupported is invoked reflectively, where the receiver argument is
        // ignored for a static method. If any step throws, cameraClass stays null, null is
        // returned, and the next call tries again.
        if (cameraClass == null) {
            try {
                if (Build.VERSION.SDK_INT >= 22) {
                    Method method = CameraNewImpl.class.getDeclaredMethod("isCamera2ApiSupported");
                    if ((Boolean) method.invoke(CameraNewImpl.class)) {
                        cameraClass = CameraNewImpl.class;
                    }
                }

                if (cameraClass == null) {
                    cameraClass = CameraOldImpl.class;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return cameraClass;
    }

    /**
     * The same int is first checked as a device index by isSpecificDeviceCameraSupported. The
     * array then comes from the implementation class's static method of the same name; null is
     * returned when the check fails or the reflective call throws.
     */
    public static int[] getSupportedCameraResolutions(int resolutionType) {
        if (isSpecificDeviceCameraSupported(resolutionType)) {
            DeviceToolsManager.turnFlashlightOff();

            try {
                Class cls = getCameraClass();
                Method method = cls.getDeclaredMethod("getSupportedCameraResolutions", new Class[] {int.class});
                return (int[])method.invoke(cls, new Object[] {resolutionType});
            } catch (Exception ex) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Counts cameras through the legacy Camera API whichever implementation getCameraClass picks;
     * any exception reads as no camera.
     */
    public static boolean isCameraSupported() {
        DeviceToolsManager.turnFlashlightOff();

        try {
            return Camera.getNumberOfCameras() > 0;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Requires at least one camera, then defers to the implementation's static check.
     * Boolean.TRUE.equals turns a null result into false, and any reflective exception also ends
     * in false.
     */
    public static boolean isSpecificDeviceCameraSupported(int deviceIndex) {
        if (isCameraSupported()) {
            DeviceToolsManager.turnFlashlightOff();

            try {
                Class cls = getCameraClass();
                Method method = cls.getDeclaredMethod("isSpecificDeviceCameraSupported", new Class[] {int.class});
                return Boolean.TRUE.equals(method.invoke(cls, new Object[] {deviceIndex}));
            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * Maps displayRotation to an icon angle, turning flash and other icons opposite ways in some
     * cases. Example: displayRotation 0 with isNaturalPortrait true gives 90 for the flash icon
     * and 270 for others; displayRotation 90 with isNaturalPortrait true gives 0 for both. Any
     * value outside 0, 90, 180 and 270 gives 0.
     */
    public static int getIconRotation(boolean isFlashIcon) {
        switch (displayRotation) {
            case 0:
                return isNaturalPortrait ? (isFlashIcon ? 90 : 270) : 0;

            case 90:
                return isNaturalPortrait ? 0 : (isFlashIcon ? 270 : 90);

            case 180:
                return isNaturalPortrait ? (isFlashIcon ? 270 : 90) : 180;

            case 270:
                return isNaturalPortrait ? 180 : (isFlashIcon ? 90 : 270);
        }

        return 0;
    }

    /**
     * Adds a quarter turn when isNaturalPortrait is false and wraps the result back below 360: 270
     * becomes 360, then 0. With isNaturalPortrait true the angle is returned unchanged. Inputs are
     * expected as non-negative multiples of 90; a negative input is not wrapped.
     */
    public final int adjustRotation(int rotation) {
        if (!isNaturalPortrait) {
            rotation += 90;

            while (rotation >= 360)
                rotation -= 360;
        }

        return rotation;
    }

    /**
     * Static entry point run on the caller side: it reads the window rotation from App.sActivity
     * and starts this activity from it. Only the extras for the given mode are written, so
     * onCreate must read the same keys for the same mode; a mode other than 0, 1 or 2 sends only
     * the native handle and mode and sets no intent flags.
     */
    public static void show(long nativeHandle,
            int mode,
            int cameraIndex,
            int width,
            int height,
            int quality,
            boolean monochrome,
            int flashMode,
            String photoStamp,
            String audioOutputPath,
            int audioFormat,
            boolean audioStereo,
            int audioSampleRate,
            int audioBitRate,
            boolean startRecording,
            boolean disableListening,
            boolean autoRotate,
            boolean backRecording) {
        DeviceToolsManager.turnFlashlightOff();

        // Display rotation index 0..3 as in Surface.ROTATION_*; onCreate multiplies it by 90, so
        // index 1 becomes 90 degrees.
        windowRotation = App.sActivity.getWindowManager().getDefaultDisplay().getRotation();

        App appInstance = App.sActivity;
        Intent intent = new Intent(appInstance, CaptureActivity.class);
        Bundle extras = new Bundle();

        extras.putLong("native", nativeHandle);
        extras.putInt("mode", mode);

        switch (mode) {
            case 0:
                extras.putInt("camera_type", cameraIndex);
                extras.putInt("width", width);
                extras.putInt("height", height);
                extras.putInt("quality", quality);
                extras.putBoolean("monochrome", monochrome);
                extras.putInt("flashlight", flashMode);
                extras.putString("photostamp", photoStamp);
                extras.putBoolean("autorotate", autoRotate);
                // Photo and video launches are kept out of recents, while the audio launch uses
                // SINGLE_TOP instead.
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                break;

            case 1:
                extras.putString("audio_output_filepath", audioOutputPath);
                extras.putInt("audio_format", audioFormat);
                extras.putBoolean("audio_stereo", audioStereo);
                extras.putInt("audio_sample_rate", audioSampleRate);
                extras.putInt("audio_encoding_bit_rate", audioBitRate);
                extras.putBoolean("startrecording", startRecording);
                extras.putBoolean("disablelistening", disableListening);
                extras.putBoolean("back_recording", backRecording);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                break;

            case 2:
                extras.putInt("camera_type", cameraIndex);
                extras.putInt("quality", quality);
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                break;
        }

        intent.putExtras(extras);
        // Restricts the explicit intent to this app's own package.
        intent.setPackage(appInstance.getPackageName());
        appInstance.startActivity(intent);
    }

    /**
     * Confirm button at the bottom-end corner, 64dp square with 10dp margins. Each call creates a
     * new button and overwrites closeButton; clearPhotoPreview, stopVideoPreview and releasePlayer
     * null it again when their pages go away.
     */
    public final void addCloseButton(FrameLayout parent) {
        closeButton = new ImageButton(this);
        closeButton.setBackgroundResource(R.drawable.capture_close_background);
        closeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.capture_accept));
        closeButton.setOnClickListener(this);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Utils.dpToPx(this, 64),
                Utils.dpToPx(this, 64));
        int margin = Utils.dpToPx(this, 10);
        params.setMargins(margin, margin, margin, margin);
        params.gravity = Gravity.BOTTOM | Gravity.END;

        parent.addView(closeButton, params);
    }

    /**
     * Created only while backButton is null, so removeControls or a page teardown must null it
     * before another call can add a new one. returnToCamera picks the rotating corner layout from
     * createBackParams and turns the icon; otherwise the button stays top-left and unrotated.
     */
    public final void addBackButton(FrameLayout parent, boolean returnToCamera) {
        if (backButton == null) {
            backButton = new ImageButton(this);
            backButton.setBackgroundResource(returnToCamera || mode == 1 ? R.drawable.capture_round_background : R.drawable.capture_alt_background);
            backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.capture_back));
            backButton.setOnClickListener(this);

            parent.addView(backButton, createBackParams(displayRotation, returnToCamera));

            if (returnToCamera) {
                backButton.setRotation(adjustRotation(displayRotation));
            }
        }
    }

    /**
     * With returnToCamera the corner follows the rotation: 90 puts the button top-right, 180
     * bottom-right, 270 bottom-left, and anything else top-left. Without it the button is always
     * top-left.
     */
    public final FrameLayout.LayoutParams createBackParams(int rotation, boolean returnToCamera) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Utils.dpToPx(this, 48),
                Utils.dpToPx(this, 48));
        int margin = Utils.dpToPx(this, 10);
        params.setMargins(margin, margin, margin, margin);

        int gravity = Gravity.TOP | Gravity.LEFT;

        if (returnToCamera) {
            switch (rotation) {
                case 90:
                    gravity = Gravity.TOP | Gravity.RIGHT;
                    break;

                case 180:
                    gravity = Gravity.BOTTOM | Gravity.RIGHT;
                    break;

                case 270:
                    gravity = Gravity.BOTTOM | Gravity.LEFT;
                    break;

                default:
                    gravity = Gravity.TOP | Gravity.LEFT;
                    break;
            }
        }

        params.gravity = gravity;

        return params;
    }

    /**
     * Added to rootLayout only while recordButton is null. Audio mode gets the alt background and
     * other modes the round one; mode 0 shows the shutter icon with 3dp padding, while modes 1 and
     * 2 show the record icon.
     */
    public final void addRecordButton() {
        if (recordButton == null) {
            recordButton = new ImageButton(this);
            recordButton.setBackground(ContextCompat.getDrawable(this, mode == 1 ? R.drawable.capture_alt_background : R.drawable.capture_round_background));
            recordButton.setImageDrawable(ContextCompat.getDrawable(this, mode == 0 ? R.drawable.capture_shutter : R.drawable.capture_record));
            recordButton.setOnClickListener(this);

            if (mode == 0) {
                int padding = Utils.dpToPx(this, 3);
                recordButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                recordButton.setPadding(padding, padding, padding, padding);
            }

            rootLayout.addView(recordButton, createButtonParams(displayRotation));
            recordButton.setRotation(adjustRotation(displayRotation));
        }
    }

    /**
     * Rotation 180 places the button top-center; every other value places it bottom-center.
     */
    public final FrameLayout.LayoutParams createButtonParams(int rotation) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Utils.dpToPx(this, 64),
                Utils.dpToPx(this, 64));
        int margin = Utils.dpToPx(this, 10);
        params.setMargins(margin, margin, margin, margin);
        params.gravity = rotation == 180 ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        return params;
    }

    /**
     * Rotation 180 puts the switch button top-left and every other value bottom-right, so at 0 it
     * sits opposite the flash button.
     */
    public final FrameLayout.LayoutParams createSwitchParams(int rotation) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Utils.dpToPx(this, 56),
                Utils.dpToPx(this, 56));
        int margin = Utils.dpToPx(this, 10);
        params.setMargins(margin, margin, margin, margin);
        params.gravity = rotation == 180 ? Gravity.TOP | Gravity.LEFT : Gravity.BOTTOM | Gravity.RIGHT;

        return params;
    }

    /**
     * Rotation 180 gives top-right, 270 gives top-left, and every other value gives bottom-left.
     */
    public final FrameLayout.LayoutParams createFlashParams(int rotation) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Utils.dpToPx(this, 56),
                Utils.dpToPx(this, 56));
        int margin = Utils.dpToPx(this, 10);
        params.setMargins(margin, margin, margin, margin);
        params.gravity = rotation == 180 ? Gravity.TOP | Gravity.RIGHT :
                (rotation == 270 ? Gravity.TOP | Gravity.LEFT : Gravity.BOTTOM | Gravity.LEFT);

        return params;
    }

    /**
     * Does nothing while recordChronometer exists, which in audio mode it always does after
     * onCreate; in practice this adds the video-mode timer overlay.
     */
    public final void addChronometer() {
        if (recordChronometer == null) {
            recordChronometer = new Chronometer(this);
            recordChronometer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
            recordChronometer.setTextColor(Color.WHITE);
            rootLayout.addView(recordChronometer, createChronometerParams(displayRotation));
            // Pivot is taken from the chronometer's current size so the rotation turns it about
            // its center.
            recordChronometer.setPivotX(recordChronometer.getWidth() >> 1);
            recordChronometer.setPivotY(recordChronometer.getHeight() >> 1);
            recordChronometer.setRotation(adjustRotation(displayRotation));
        }
    }

    /**
     * Places the timer on the edge that depends on rotation: 0 or any unlisted value top-center,
     * 90 center-right, 180 bottom-center, 270 center-left.
     */
    public static FrameLayout.LayoutParams createChronometerParams(int rotation) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        switch (rotation) {
            case 90:
                gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                break;

            case 180:
                gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;

            case 270:
                gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                break;
        }

        params.gravity = gravity;

        return params;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Window feature and flags are set before super.onCreate and before any content view,
        // since requestWindowFeature must come before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        try {
            // Probe call into native code: any Throwable, including a linkage error, finishes the
            // activity before the extras are read, so nativeHandle stays 0 and onDestroy reports
            // nothing.
            PushNotificationService.NativeFake();
        } catch (Throwable ex) {
            super.finish();
            return;
        }

        // Stays -1 in audio mode, which reads no camera index.
        int cameraIndex = -1;
        Bundle extras = getIntent().getExtras();

        // Missing extras leave mode at 0 and every setting at its default value.
        if (extras != null) {
            nativeHandle = extras.getLong("native");
            mode = extras.getInt("mode");

            switch (mode) {
                case 0:
                    cameraIndex = extras.getInt("camera_type");
                    cameraWidth = extras.getInt("width");
                    cameraHeight = extras.getInt("height");
                    quality = extras.getInt("quality");
                    monochrome = extras.getBoolean("monochrome");
                    flashlightMode = extras.getInt("flashlight");
                    photoStamp = extras.getString("photostamp");
                    autoRotate = extras.getBoolean("autorotate");
                    break;

                case 1:
                    audioOutputPath = extras.getString("audio_output_filepath");
                    audioFormat = extras.getInt("audio_format");
                    audioStereo = extras.getBoolean("audio_stereo");
                    audioSampleRate = extras.getInt("audio_sample_rate");
                    audioBitRate = extras.getInt("audio_encoding_bit_rate");
                    startRecording = extras.getBoolean("startrecording");
                    disableListening = extras.getBoolean("disablelistening");
                    backRecording = extras.getBoolean("back_recording");
                    break;

                case 2:
                    cameraIndex = extras.getInt("camera_type");
                    quality = extras.getInt("quality");
                    break;
            }
        }

        rootLayout = new FrameLayout(this);
        rootLayout.setFitsSystemWindows(true);
        setContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Clears the whole multimedia cache tree, including the photo and video subdirectories,
        // before anything new is written there.
        Utils.deleteRecursively(new File(Utils.getCacheDirectory() + "/" + MULTIMEDIA_DIR));

        boolean isAudio = mode == 1;

        if (isAudio) {
            // The audio page follows the orientation of the activity behind it, whereas the camera
            // modes lock portrait and turn their controls by hand.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);

            LinearLayout container = new LinearLayout(this);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
            FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            containerParams.gravity = Gravity.CENTER;

            rootLayout.addView(container, containerParams);

            statusIcon = new ImageView(this);
            statusIcon.setAdjustViewBounds(true);
            statusIcon.setImageResource(R.drawable.capture_mic_idle);

            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(Utils.dpToPx(this, 256), ViewGroup.LayoutParams.WRAP_CONTENT);
            iconParams.gravity = Gravity.CENTER;
            container.addView(statusIcon, iconParams);

            recordChronometer = new Chronometer(this);
            recordChronometer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50.0f);
            recordChronometer.setGravity(Gravity.CENTER);
            recordChronometer.setTextColor(Color.BLACK);
            recordChronometer.setPadding(0, 0, 0, 0);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            container.addView(recordChronometer, textParams);

            // Uses returnToCamera false, but mode 1 still gives the back button the round
            // background in addBackButton.
            addBackButton(rootLayout, false);
            addRecordButton();

            rootLayout.setBackgroundColor(Color.WHITE);

            // With startRecording the recording begins at once, without a tap on the record
            // button.
            if (startRecording) {
                startAudioRecording();
            }
        } else {
            // Window rotation index times 90 gives degrees, so index 3 gives 270; both statics
            // start from that value.
            initialRotation = displayRotation = windowRotation * 90;

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Taken from Utils.isLandscape as it stands; when it is false, initialRotation is
            // forced to 270 and adjustRotation adds 90 to every control angle.
            isNaturalPortrait = Utils.isLandscape;

            if (!isNaturalPortrait)
                initialRotation = 270;

            rootLayout.setBackgroundColor(Color.BLACK);

            CameraController controller;
            try {
                // Instantiated reflectively from getCameraClass; a null class or a failing
                // constructor throws into the catch, leaves cameraController null, and initialize
                // is then skipped.
                controller = (CameraController)getCameraClass().getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                controller = null;
            }
            cameraController = controller;

            if (cameraController != null) {
                cameraController.initialize(this, rootLayout, cameraIndex, mode, quality, cameraWidth, cameraHeight, monochrome, flashlightMode, photoStamp, autoRotate);
            }

            // Set even when no controller could be created.
            cameraActive = true;

            if (orientationListener == null) {
                // Created once per instance; onStart enables it and onStop disables it.
                orientationListener = new CaptureOrientationListener(this, this);
            }
        }

        if (Build.VERSION.SDK_INT >= 24) {
            // The rotation layout listener is registered only on API 24 and above.
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new RotationLayoutListener(this));
        }
    }

    @Override
    public final void onDestroy() {
        // a review screen left by other means than its buttons still lets go of its player
        releasePlayer();
        // The controller's preview stops before super.onDestroy, while the native result is sent
        // after it.
        if (cameraController != null) {
            cameraController.stopPreview();
            cameraController = null;
        }

        super.onDestroy();

        // Reads the fields left by whichever exit path ran, for example resultCode 1 and a null
        // path after back; zeroing the handle keeps a second destroy from repeating the callback.
        if (nativeHandle != 0) {
            NativeOnResult(nativeHandle, outputPath, outputMimeType, resultCode, errorMessage);
            nativeHandle = 0;
        }
    }

    @Override
    public final void onBackPressed() {
        // resumeOrStartCapture returns true when it brought the screen back from a review page to
        // capture; only when it returns false does back cancel the activity with resultCode 1.
        if (!resumeOrStartCapture()) {
            // An audio recording in progress is stopped first, so the native side stops recording
            // before the activity finishes.
            if (mode == 1 && isRecording) {
                stopRecording();
            }

            outputPath = null;
            outputMimeType = null;
            resultCode = 1;

            removeControls();
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // The back button always goes through onBackPressed, so it also returns from a review page
        // to capture instead of closing.
        if (view == backButton) {
            onBackPressed();
            return;
        }

        switch (mode) {
            case 0:
                if (!cameraActive) {
                    if (view == closeButton) {
                        // A pending image processing task keeps the activity open: a spinner
                        // appears and the window stops taking touches, and resumeOrStartCapture
                        // refuses to return to capture while progressSpinner is set.
                        if (imageProcessTask != null) {
                            progressSpinner = new ProgressBar(this);
                            progressSpinner.setIndeterminate(true);
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.gravity = Gravity.CENTER;
                            rootLayout.addView(progressSpinner, params);
                            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            progressSpinner.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                            break;
                        }

                        // Without a pending task the preview is removed and the activity finishes
                        // reporting image/jpeg with resultCode 0.
                        clearPhotoPreview();
                        outputMimeType = "image/jpeg";
                        this.resultCode = 0;
                        finish();
                        break;
                    }
                } else {
                    // On the live camera page, a tap while the controller reports isRecording
                    // removes the controls and calls startPreview.
                    if (cameraController.isRecording()) {
                        removeControls();
                        cameraController.startPreview();
                        break;
                    }
                }
                break;

            case 1:
                // The record button toggles between starting and finishing the audio recording,
                // based on isRecording.
                if (view == recordButton) {
                    if (isRecording) {
                        finishAudioRecording();
                    } else {
                        startAudioRecording();
                    }
                } else if (view == playButton) {
                    if (isPlaying && mediaPlayer.isPlaying()) {
                        if (mediaPlayer != null) {
                            // Pause: playbackPosition advances by wall time since the last tick
                            // and is clamped to the duration. Example: position 4000, last tick
                            // 1500 ms ago and duration 5000 give min(5500, 5000) = 5000.
                            long currentTime = System.currentTimeMillis();
                            playbackPosition += currentTime - lastTickTime;
                            playbackPosition = Math.min(playbackPosition, mediaPlayer.getDuration());
                            elapsedTimeView.setText(formatTime(playbackPosition));
                            seekBar.setProgress((int) playbackPosition);
                            lastTickTime = currentTime;
                            mediaPlayer.pause();
                            showPlayIcon();
                        }
                    } else if (mediaPlayer != null) {
                        // Play: the tick base resets to now, so the next update counts only time
                        // spent playing.
                        mediaPlayer.start();
                        lastTickTime = System.currentTimeMillis();
                        isPlaying = true;
                        statusIcon.setImageResource(R.drawable.capture_audio_playing);
                        playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.capture_pause));
                    }
                } else if (view == closeButton) {
                    // Accept on the audio review: the player is released and the file returned;
                    // audioFormat 0 is reported as audio/mp4 and any other value as audio/wav.
                    releasePlayer();
                    outputMimeType = audioFormat == 0 ? "audio/mp4" : "audio/wav";
                    resultCode = 0;
                    finish();
                }
                break;

            case 2:
                if (cameraActive) {
                    // Taps on record act only while the controller reports isRecording; the
                    // activity's own isRecording field then chooses between the stop and start
                    // branches.
                    if (view == recordButton && cameraController.isRecording()) {
                        if (isRecording) {
                            // Stopping: the recorder is released before the page is rebuilt. If
                            // stop threw, releaseRecorder has nulled outputPath, and the
                            // else-branch returns to capture instead of showing a review.
                            cameraActive = false;
                            removeControls();
                            releaseRecorder();
                            cameraController.onPause();
                            // The whole camera page is cleared; the review page is built inside
                            // videoContainer so it can be rotated as one unit.
                            rootLayout.removeAllViews();

                            if (outputPath != null) {
                                playbackPosition = 0;
                                videoContainer = new RotatableFrameLayout(this);
                                FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT);
                                videoParams.gravity = Gravity.CENTER;
                                rootLayout.addView(videoContainer, videoParams);

                                playButton = new ImageButton(this);
                                playButton.setBackgroundResource(R.drawable.capture_round_background);
                                playButton.setOnClickListener(this);
                                FrameLayout.LayoutParams playParams = new FrameLayout.LayoutParams(Utils.dpToPx(this, 96),
                                        Utils.dpToPx(this, 96));
                                playParams.gravity = Gravity.CENTER;
                                videoContainer.addView(playButton, playParams);

                                addCloseButton(videoContainer);
                                addBackButton(videoContainer, false);

                                int padding = Utils.dpToPx(this, 10);
                                elapsedTimeView = new TextView(this);
                                elapsedTimeView.setTextSize(20.0f);
                                elapsedTimeView.setText("00:00");
                                elapsedTimeView.setTextColor(Color.WHITE);
                                FrameLayout.LayoutParams timeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                timeParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                                timeParams.rightMargin = padding * 3;
                                timeParams.leftMargin = padding * 3;
                                timeParams.bottomMargin = Utils.dpToPx(this, 108);
                                videoContainer.addView(elapsedTimeView, timeParams);

                                durationView = new TextView(this);
                                durationView.setTextSize(20.0f);
                                durationView.setTextColor(Color.WHITE);
                                FrameLayout.LayoutParams durationParams = new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                durationParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                                durationParams.rightMargin = padding * 3;
                                durationParams.leftMargin = padding * 3;
                                durationParams.bottomMargin = Utils.dpToPx(this, 108);
                                videoContainer.addView(durationView, durationParams);

                                seekBar = new SeekBar(this);
                                seekBar.setOnSeekBarChangeListener(new SeekListener(this, 0));
                                FrameLayout.LayoutParams seekParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                seekParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                                seekParams.rightMargin = padding;
                                seekParams.leftMargin = padding;
                                seekParams.bottomMargin = Utils.dpToPx(this, 96);
                                videoContainer.addView(seekBar, seekParams);

                                resetPlayButton();

                                AspectRatioTextureView textureView = new AspectRatioTextureView(this);
                                textureView.setOnClickListener(new ButtonClickListener(0, this));
                                textureView.setSurfaceTextureListener(new VideoSurfaceListener(this, textureView));
                                FrameLayout.LayoutParams textureParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT);
                                textureParams.gravity = Gravity.CENTER;
                                // Inserted at index 0 so the texture draws beneath the play button
                                // and the other overlays; tapping it goes to ButtonClickListener
                                // with argument 0.
                                videoContainer.addView(textureView, 0, textureParams);

                                progressHandler = new Handler();
                                // Progress ticks start 50 ms later with argument 0, where the
                                // audio review passes 1; stopVideoPreview removes them with
                                // removeCallbacksAndMessages.
                                progressHandler.postDelayed(new ProgressTicker(this, 0), 50L);

                                // The review page is turned to the current displayRotation when it
                                // first appears.
                                videoContainer.setRotation(displayRotation);
                            } else {
                                resumeOrStartCapture();
                            }
                        } else {
                            try {
                                // Clears the button's listener before the recorder is set up, so
                                // further taps on it don't reach onClick during setup.
                                recordButton.setOnClickListener(null);
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                mediaRecorder = new MediaRecorder();
                                // Order follows the MediaRecorder state machine: the controller
                                // configures sources and format, then setOutputFile, then prepare,
                                // and only then startRecording.
                                cameraController.configureRecorder(mediaRecorder);
                                File outputFile = Utils.createCacheFile(VIDEO_DIR, ".mp4");
                                // createCacheFile may return null, which leaves outputPath null.
                                outputPath = outputFile != null ? outputFile.getAbsolutePath() : null;
                                mediaRecorder.setOutputFile(outputPath);
                                mediaRecorder.prepare();
                                isRecorderPrepared = true;
                                cameraController.startRecording(mediaRecorder);
                            } catch (Exception e) {
                                e.printStackTrace();
                                releaseRecorder();
                                break;
                            }

                            // The switch-camera button is removed once recording starts, so the
                            // camera can't change mid-recording.
                            ImageButton switchButton = switchCameraButton;
                            if (switchButton != null) {
                                rootLayout.removeView(switchButton);
                                switchCameraButton = null;
                            }

                            recordButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.capture_stop));
                            recordButton.setColorFilter(-65536);
                        }
                    }
                } else if (view == playButton) {
                    // Same pause arithmetic as the audio review, but resetPlayButton is called,
                    // which also clears the fade-out animation on the play button.
                    if (isPlaying && mediaPlayer.isPlaying()) {
                        if (mediaPlayer != null) {
                            long currentTime = System.currentTimeMillis();
                            playbackPosition += currentTime - lastTickTime;
                            playbackPosition = Math.min(playbackPosition, mediaPlayer.getDuration());
                            elapsedTimeView.setText(formatTime(playbackPosition));
                            seekBar.setProgress((int) playbackPosition);
                            lastTickTime = currentTime;
                            mediaPlayer.pause();
                            resetPlayButton();
                        }
                    } else if (mediaPlayer != null) {
                        mediaPlayer.start();
                        lastTickTime = System.currentTimeMillis();
                        isPlaying = true;
                        playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.capture_pause));

                        // While playing, the pause icon fades out after 500 ms over one second and
                        // stays hidden because of setFillAfter.
                        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                        fadeOut.setStartOffset(500);
                        fadeOut.setDuration(1000);
                        fadeOut.setFillAfter(true);
                        playButton.setAnimation(fadeOut);
                    }
                } else if (view == closeButton) {
                    // stopVideoPreview stops and releases the player and removes the review page
                    // before the activity returns video/mp4 with resultCode 0.
                    stopVideoPreview();
                    outputMimeType = "video/mp4";
                    resultCode = 0;
                    finish();
                }
                break;
        }
    }

    /**
     * Used by the audio review only; it also switches statusIcon, which exists only in mode 1.
     */
    public final void showPlayIcon() {
        isPlaying = false;
        statusIcon.setImageResource(R.drawable.capture_audio_ready);
        playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.capture_play));
    }

    /**
     * Video-review counterpart of showPlayIcon: it clears the fade-out so the play icon shows
     * fully again.
     */
    public final void resetPlayButton() {
        isPlaying = false;
        playButton.setAnimation(null);
        playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.capture_play));
    }

    /**
     * Formats a millisecond duration as a UTC clock time; negative values clamp to 0. The hour
     * test uses Calendar.HOUR, the 12-hour field. Examples: 75000 gives "01:15", and 3725000 has
     * hour 1 and gives "01:02:05".
     */
    public final String formatTime(long timeMillis) {
        if (timeMillis < 0) {
            timeMillis = 0;
        }

        Date date = new Date(timeMillis);
        calendar.setTimeZone(utcZone);
        calendar.setTime(date);

        String format = calendar.get(Calendar.HOUR) != 0 ? "HH:mm:ss" : "mm:ss";
        // A new SimpleDateFormat is made on every call and also set to UTC, so the duration isn't
        // shifted by the device's time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setTimeZone(utcZone);

        return dateFormat.format(date);
    }

    /**
     * Called with the old and new rotation in degrees. It first re-lays out each existing control
     * for its new corner, then animates each from the adjusted old angle to the adjusted new one.
     */
    public final void onRotationChanged(int oldRotation, int newRotation) {
        if (recordButton != null) {
            recordButton.setLayoutParams(createButtonParams(newRotation));
        }

        if (switchCameraButton != null) {
            switchCameraButton.setLayoutParams(createSwitchParams(newRotation));
        }

        if (flashButton != null) {
            flashButton.setLayoutParams(createFlashParams(newRotation));
        }

        if (mode == 2 && recordChronometer != null) {
            recordChronometer.setLayoutParams(createChronometerParams(newRotation));
        }

        // The back button follows rotation only on the live camera page of modes 0 and 2; on a
        // review page it lives in videoContainer, which is rotated as a whole.
        if (mode != 1 && videoContainer == null && backButton != null) {
            backButton.setLayoutParams(createBackParams(newRotation, true));
        }

        int adjustedOldRotation = adjustRotation(oldRotation);
        int adjustedNewRotation = adjustRotation(newRotation);

        if (recordButton != null) {
            // View rotation is reset to 0 because the fill-after animation now carries the whole
            // angle; keeping both would turn the icon twice.
            recordButton.setRotation(0.0f);

            RotateAnimation animation = createRotateAnimation(
                    recordButton.getWidth() >> 1,
                    recordButton.getHeight() >> 1,
                    adjustedOldRotation,
                    adjustedNewRotation);
            recordButton.startAnimation(animation);
        }

        if (flashButton != null) {
            flashButton.setRotation(0.0f);

            RotateAnimation animation = createRotateAnimation(
                    flashButton.getWidth() >> 1,
                    flashButton.getHeight() >> 1,
                    adjustedOldRotation,
                    adjustedNewRotation);
            flashButton.startAnimation(animation);
        }

        if (switchCameraButton != null) {
            switchCameraButton.setRotation(0.0f);

            RotateAnimation animation = createRotateAnimation(
                    switchCameraButton.getWidth() >> 1,
                    switchCameraButton.getHeight() >> 1,
                    adjustedOldRotation,
                    adjustedNewRotation);
            switchCameraButton.startAnimation(animation);
        }

        // The video timer is turned directly, without an animation.
        if (mode == 2 && recordChronometer != null) {
            recordChronometer.setPivotX(recordChronometer.getWidth() >> 1);
            recordChronometer.setPivotY(recordChronometer.getHeight() >> 1);
            recordChronometer.setRotation(adjustedNewRotation);
        }

        // On a review page the container turns, plus photoContainer when present; otherwise the
        // back button gets the same animation as the other controls.
        if (videoContainer != null) {
            videoContainer.setRotation(adjustedNewRotation);
            if (photoContainer != null) {
                photoContainer.setRotation(adjustedNewRotation);
            }
        } else if (backButton != null) {
            backButton.setRotation(0.0f);
            RotateAnimation animation = createRotateAnimation(
                    backButton.getWidth() >> 1,
                    backButton.getHeight() >> 1,
                    adjustedOldRotation,
                    adjustedNewRotation);
            backButton.startAnimation(animation);
        }
    }

    // Avoids spinning the long way round when crossing the 0/270 boundary.
    public static RotateAnimation createRotateAnimation(float pivotX, float pivotY, int fromDegrees, int toDegrees) {
        // Example: 0 to 270 becomes 360 to 270, a 90-degree turn, and 270 to 0 becomes 270 to 360.
        // Other pairs, such as 90 to 270, animate as given.
        if (fromDegrees == 0 && toDegrees == 270) {
            fromDegrees = 360;
        } else if (fromDegrees == 270 && toDegrees == 0) {
            toDegrees = 360;
        }

        RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees, pivotX, pivotY);
        // Lasts 300 ms, and the end angle is kept after it finishes, so the icon stays turned.
        animation.setDuration(300L);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);

        return animation;
    }

    public final void startAudioRecording() {
        // Fetches the tools object tied to nativeHandle. Error code 0 means recording started;
        // outputPath then takes the requested path and the UI switches to its recording state.
        MultimediaToolsImpl multimediaTools = NativeGetMultimediaToolsImpl(nativeHandle);
        if (multimediaTools != null) {
            int errorCode = multimediaTools.startAudioRecording(audioOutputPath, audioFormat, audioStereo, audioSampleRate, audioBitRate, false, backRecording);
            if (errorCode == 0) {
                outputPath = audioOutputPath;
                isRecorderPrepared = true;
                isRecording = true;
                // The listener is set again so the next tap on the record button reaches
                // finishAudioRecording.
                recordButton.setOnClickListener(this);
                statusIcon.setImageResource(R.drawable.capture_mic_recording);
                recordButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.capture_stop));
                recordButton.setColorFilter(-5888224);
                recordTimer = new Timer();
                // Fires every 500 ms after an initial 500 ms delay, until stopRecording cancels
                // the timer.
                recordTimer.schedule(new RecordTimerTask(this), 500L, 500L);
                recordChronometer.setBase(SystemClock.elapsedRealtime());
                recordChronometer.start();

                // Keep-screen-on is set only for foreground recording; with back recording the
                // screen may turn off.
                if (!backRecording) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            } else {
                // A non-zero code still calls stopAudioRecording, then finishes with that code as
                // resultCode and no output.
                multimediaTools.stopAudioRecording(false);
                outputPath = null;
                outputMimeType = null;
                resultCode = errorCode;
                finish();
            }
        } else {
            outputPath = null;
            outputMimeType = null;
            // No tools object for this handle gives resultCode 5.
            resultCode = 5;
            finish();
        }
    }

    /**
     * Three outcomes after stopping: with disableListening the file is returned at once, with an
     * outputPath a playback review page is added to rootLayout, and otherwise the screen returns
     * to capture.
     */
    public final void finishAudioRecording() {
        if (!backRecording) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        stopRecording();

        if (disableListening) {
            outputMimeType = audioFormat == 0 ? "audio/mp4" : "audio/wav";
            resultCode = 0;
            finish();
        } else if (outputPath != null) {
            int padding = Utils.dpToPx(this, 10);
            playbackPosition = 0;
            playButton = new ImageButton(this);
            playButton.setBackgroundResource(R.drawable.capture_round_background);
            playButton.setOnClickListener(this);

            FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(Utils.dpToPx(this, 96),
                    Utils.dpToPx(this, 96));
            buttonParams.gravity = Gravity.CENTER;
            rootLayout.addView(playButton, buttonParams);

            addCloseButton(rootLayout);
            addBackButton(rootLayout, false);

            elapsedTimeView = new TextView(this);
            elapsedTimeView.setTextSize(20.0f);
            elapsedTimeView.setText("00:00");
            elapsedTimeView.setTextColor(-16777216);
            FrameLayout.LayoutParams timeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            timeParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            timeParams.rightMargin = padding * 3;
            timeParams.leftMargin = padding * 3;
            timeParams.bottomMargin = Utils.dpToPx(this, 100);
            rootLayout.addView(elapsedTimeView, timeParams);

            durationView = new TextView(this);
            durationView.setTextSize(20.0f);
            durationView.setTextColor(-16777216);
            FrameLayout.LayoutParams durationParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            durationParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            durationParams.rightMargin = padding * 3;
            durationParams.leftMargin = padding * 3;
            durationParams.bottomMargin = Utils.dpToPx(this, 100);
            rootLayout.addView(durationView, durationParams);

            seekBar = new SeekBar(this);
            seekBar.setOnSeekBarChangeListener(new SeekListener(this, 1));
            FrameLayout.LayoutParams seekParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            seekParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            seekParams.rightMargin = padding;
            seekParams.leftMargin = padding;
            seekParams.bottomMargin = Utils.dpToPx(this, 88);
            rootLayout.addView(seekBar, seekParams);

            // Needs playButton and statusIcon to exist, so it runs after the play button has been
            // added.
            showPlayIcon();

            mediaPlayer = new MediaPlayer();

            try {
                mediaPlayer.setDataSource(outputPath);
                // The prepared listener is set before the synchronous prepare so it is in place
                // when preparation completes; an IOException is only logged.
                mediaPlayer.setOnPreparedListener(new MediaPreparedListener(1, this));
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }

            progressHandler = new Handler();
            // Audio ticker with argument 1 starts 50 ms later; releasePlayer removes it.
            progressHandler.postDelayed(new ProgressTicker(this, 1), 50L);
        } else {
            resumeOrStartCapture();
        }
    }

    /**
     * Does nothing without a recorder, so it can be called from onPause at any time.
     * MediaRecorder.stop throws a RuntimeException when no valid data was recorded; the file is
     * then dropped by nulling outputPath.
     */
    public final void releaseRecorder() {
        if (mediaRecorder != null) {
            if (isRecording) {
                try {
                    mediaRecorder.stop();
                } catch (RuntimeException ex) {
                    outputPath = null;
                }

                isRecording = false;
            }

            if (isRecorderPrepared) {
                // reset only follows a successful prepare, as tracked by isRecorderPrepared.
                mediaRecorder.reset();
                isRecorderPrepared = false;
            }

            mediaRecorder.release();
            mediaRecorder = null;
            // Also clears the keep-screen-on flag that the video start path set.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public final void stopRecording() {
        // Controls go first so no more taps reach the recorder; then the timer is cancelled and
        // purged, the chronometer is stopped and hidden until resumeOrStartCapture shows it again,
        // and finally native recording stops.
        removeControls();

        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer.purge();
            recordTimer = null;
        }

        recordChronometer.stop();
        recordChronometer.setVisibility(View.GONE);
        isRecording = false;

        MultimediaToolsImpl multimediaTools = NativeGetMultimediaToolsImpl(nativeHandle);
        if (multimediaTools != null) {
            multimediaTools.stopAudioRecording(false);
        }
    }

    /**
     * Detaches listeners and removes each control from rootLayout, nulling the fields so the add
     * methods can create them again. The chronometer is removed only in mode 2; in audio mode it
     * lives in the centered container and is kept.
     */
    public final void removeControls() {
        if (backButton != null) {
            backButton.setOnClickListener(null);
            rootLayout.removeView(backButton);
            backButton = null;
        }

        if (recordButton != null) {
            recordButton.setOnClickListener(null);
            rootLayout.removeView(recordButton);
            recordButton = null;
        }

        if (switchCameraButton != null) {
            switchCameraButton.setOnClickListener(null);
            rootLayout.removeView(switchCameraButton);
            switchCameraButton = null;
        }

        if (flashButton != null) {
            flashButton.setOnClickListener(null);
            rootLayout.removeView(flashButton);
            flashButton = null;
        }

        if (mode == 2 && recordChronometer != null) {
            recordChronometer.stop();
            rootLayout.removeView(recordChronometer);
            recordChronometer = null;
        }
    }

    /**
     * Returns true when it moved from a review page back to capture, and false when capture was
     * already showing or, in mode 0, while the processing spinner is up. Mode 1 recognises its
     * review page by recordButton being null; modes 0 and 2 by cameraActive being false.
     */
    public final boolean resumeOrStartCapture() {
        boolean statusIconValue = true;
        switch (mode) {
            case 1:
                if (recordButton == null) {
                    // Audio: the player and review widgets are dropped, the capture controls
                    // restored, and the chronometer reset to zero and shown again.
                    releasePlayer();
                    addBackButton(rootLayout, false);
                    addRecordButton();
                    recordChronometer.setBase(SystemClock.elapsedRealtime());
                    recordChronometer.setVisibility(View.VISIBLE);
                    statusIcon.setImageResource(R.drawable.capture_mic_idle);
                } else {
                    statusIconValue = false;
                }
                break;
            case 2:
                if (cameraActive) {
                    statusIconValue = false;
                } else {
                    // Video: the review page is torn down, the timer overlay restored and the
                    // camera resumed.
                    stopVideoPreview();
                    addChronometer();
                    cameraController.onResume();
                    cameraActive = true;
                }
                break;
            default:
                if (cameraActive) {
                    statusIconValue = false;
                } else if (progressSpinner != null) {
                    statusIconValue = false;
                } else {
                    // Photo: the preview containers are removed and the camera resumed.
                    clearPhotoPreview();
                    cameraController.onResume();
                    cameraActive = true;
                }
                break;
        }
        return statusIconValue;
    }

    /**
     * Removes the photo review page and expects photoContainer to be set whenever videoContainer
     * is. closeButton and backButton were children of these containers, so only their fields are
     * nulled.
     */
    public final void clearPhotoPreview() {
        if (videoContainer != null) {
            videoContainer.removeAllViews();
            previewView = null;
            rootLayout.removeView(videoContainer);
            videoContainer = null;
            photoContainer.removeAllViews();
            closeButton = null;
            backButton = null;
            rootLayout.removeView(photoContainer);
            photoContainer = null;
        }
    }

    /**
     * Video review teardown: progress callbacks are removed, the player is stopped and released,
     * and videoContainer goes with all its children, with every field that pointed into it nulled.
     */
    public final void stopVideoPreview() {
        isPlaying = false;

        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
            progressHandler = null;
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (videoContainer != null) {
            videoContainer.removeAllViews();
            closeButton = null;
            backButton = null;
            seekBar = null;
            elapsedTimeView = null;
            durationView = null;
            playButton = null;
            rootLayout.removeView(videoContainer);
            videoContainer = null;
        }
    }

    /**
     * Audio review teardown: its widgets are direct children of rootLayout, so each is removed one
     * by one; the player is released without a stop call.
     */
    public final void releasePlayer() {
        isPlaying = false;

        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
            progressHandler = null;
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (seekBar != null) {
            rootLayout.removeView(seekBar);
            seekBar = null;
            rootLayout.removeView(elapsedTimeView);
            elapsedTimeView = null;
            rootLayout.removeView(durationView);
            durationView = null;
            rootLayout.removeView(playButton);
            playButton = null;
        }

        // closeButton and backButton are removed together, so the next addBackButton creates a
        // fresh back button.
        if (closeButton != null) {
            rootLayout.removeView(closeButton);
            closeButton = null;
            rootLayout.removeView(backButton);
            backButton = null;
        }
    }

    /**
     * All three finish helpers drop the output and differ only in code: 2 here, 3 in
     * finishWithError and 4 in finishCancelled, which leaves errorMessage unchanged.
     */
    public final void finishWithFailure(String message) {
        outputPath = null;
        outputMimeType = null;
        resultCode = 2;
        errorMessage = message;
        finish();
    }

    public final void finishWithError(String message) {
        outputPath = null;
        outputMimeType = null;
        resultCode = 3;
        errorMessage = message;
        finish();
    }

    public final void finishCancelled() {
        outputPath = null;
        outputMimeType = null;
        resultCode = 4;
        finish();
    }

    /**
     * Adds the live camera controls, or removes them all when the argument is false. Each control
     * is created only while its field is null, so repeated calls don't add duplicate views.
     */
    public final void showCameraControls(boolean showRecordButton) {
        if (showRecordButton) {
            addBackButton(rootLayout, true);
            addRecordButton();

            boolean hasSeveralCameras = false;

            try {
                // The several-cameras query is a static method on the implementation class; any
                // reflective failure leaves the switch button hidden.
                Class cls = getCameraClass();
                Method method = cls.getDeclaredMethod("hasSeveralCameras");
                hasSeveralCameras = Boolean.TRUE.equals(method.invoke(cls));
            } catch (Exception e) {
            }

            if (hasSeveralCameras && switchCameraButton == null) {
                switchCameraButton = new ImageButton(this);
                switchCameraButton.setBackgroundResource(R.drawable.capture_round_background);
                switchCameraButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.capture_switch));
                rootLayout.addView(switchCameraButton, createSwitchParams(displayRotation));
                switchCameraButton.setOnClickListener(new ButtonClickListener(1, this));
                switchCameraButton.setRotation(adjustRotation(displayRotation));
            }

            if (mode == 0) {
                // The flash button needs mode 0, the system flash feature, a controller whose
                // isSupported is true, and no existing button.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && cameraController != null && cameraController.isSupported() && flashButton == null) {
                    flashButton = new ImageButton(this);
                    flashButton.setBackgroundResource(R.drawable.capture_round_background);

                    int flashIcon = flashlightMode == 0 ? R.drawable.capture_flash_off :
                            (flashlightMode == 1 ? R.drawable.capture_flash_on : R.drawable.capture_flash_auto);

                    flashButton.setImageDrawable(ContextCompat.getDrawable(this, flashIcon));
                    flashButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    rootLayout.addView(flashButton, createFlashParams(displayRotation));
                    flashButton.setOnClickListener(new ButtonClickListener(2, this));
                    flashButton.setRotation(adjustRotation(displayRotation));
                }
            }

            if (mode == 2) {
                // Video mode adds its timer overlay alongside the other controls.
                addChronometer();
            }
        } else {
            removeControls();
        }
    }

    @Override
    public final void onPause() {
        // An audio recording survives a pause only when the native tools can pause it; otherwise,
        // or without tools, it is finished, which may return the file or open the review page.
        // Other modes release any video recorder, which ends a recording.
        if (mode == 1) {
            if (isRecording) {
                if (!backRecording) {
                    // The chronometer is stopped only for foreground recording; with back
                    // recording it keeps running.
                    pausedAt = SystemClock.elapsedRealtime();
                    recordChronometer.stop();
                }

                MultimediaToolsImpl multimediaTools = NativeGetMultimediaToolsImpl(nativeHandle);
                if (multimediaTools == null || !multimediaTools.pauseAudioRecording(this)) {
                    finishAudioRecording();
                }
            }
        } else {
            releaseRecorder();
        }

        // The camera is paused only while the live page is shown.
        if (cameraActive) {
            cameraController.onPause();
        }

        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        if (mode == 1) {
            if (isRecording) {
                if (pausedAt > 0L) {
                    // The base moves forward by the paused time, so the display resumes where it
                    // stopped. Example: paused at 10000 and resumed at 15000, a base of 2000
                    // becomes 7000.
                    recordChronometer.setBase(recordChronometer.getBase() + SystemClock.elapsedRealtime() - pausedAt);
                    pausedAt = 0;
                    recordChronometer.start();
                }

                MultimediaToolsImpl multimediaTools = NativeGetMultimediaToolsImpl(nativeHandle);
                if (multimediaTools != null) {
                    // Native recording resumes only when a tools object exists for the handle.
                    multimediaTools.resumeAudioRecording(this);
                }
            }
        } else if (cameraActive) {
            // The camera is resumed only while the live page is active.
            cameraController.onResume();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        if (orientationListener != null) {
            // Paired with disable in onStop, so orientation changes are handled only while the
            // activity is visible.
            orientationListener.enable();
        }
    }

    @Override
    public final void onStop() {
        if (orientationListener != null) {
            orientationListener.disable();
        }

        super.onStop();
    }

    /**
     * Called once, from onDestroy, with whatever result fields the exit path left.
     */
    public static native void NativeOnResult(long nativeHandle, String outputPath, String outputMimeType, int resultCode, String errorMessage);
    /**
     * May return null; every caller checks before using the result.
     */
    public static native MultimediaToolsImpl NativeGetMultimediaToolsImpl(long nativeHandle);
}
