/*
 * Drives CaptureActivity end to end under Robolectric, with cameras, sensors, recorders and
 * players faked by shadows. Each test registers a camera in both the old Camera API and camera2.
 * It then opens the screen through CaptureActivity.show and the intent that call starts, hands the
 * preview a texture by hand, and clicks the screen's buttons or touches its views. Work done on
 * the camera's own thread is waited for with idleUntil, which alternates simulated main-looper
 * time with short real sleeps. Every outcome is checked in the last NativeOnResult call the engine
 * recorded: handle first, then path, MIME type, a result code and one more argument.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.os.Looper;
import android.hardware.Camera;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Gravity;
import android.view.TextureView;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Size;

import com.e1c.mobile.engine.Engine;
import com.e1c.mobile.engine.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    /**
     * The application the launcher returns; its system services hold the shadow cameras, sensors
     * and audio state each test sets up.
     */
    App app;

    @Before
    public void start() throws Exception {
        // Clears the calls the engine recorded, so Engine.last and Engine.calls see only what this
        // test causes.
        Engine.reset();
        app = Launcher.start().get();
    }

    /** The platform's internal format of JPEG output. */
    static final int BLOB = 0x21;

    /** One back camera of the given hardware level, taking JPEGs of 640x480 and 1280x720. */
    void backCamera(int level) {
        camera("0", CameraMetadata.LENS_FACING_BACK, level);
    }

    /**
     * Registers the camera twice: in the old Camera API under its numeric id, and in camera2's
     * CameraManager under the string id, so either implementation finds it. The id must therefore
     * parse as an int. Flash is always reported available, and the JPEG sizes are 640x480 and
     * 1280x720.
     */
    void camera(String id, int facing, int level) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // camera2's facing constant is mapped onto the old API's, so both views agree on which way
        // the lens points.
        info.facing = facing == CameraMetadata.LENS_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(Integer.parseInt(id), info);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        // Output sizes are listed under the JPEG format only, and getSupportedCameraResolutions
        // reads its answer from them.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(BLOB, new Size(640, 480)).addOutputSize(BLOB, new Size(1280, 720)).build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    @Test
    public void theDevicesCamerasAreReportedThroughCamera2() {
        backCamera(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // Only id 0 is registered, so id 1 is unsupported and has no resolutions.
        assertTrue(CaptureActivity.isCameraSupported());
        assertTrue(CaptureActivity.isSpecificDeviceCameraSupported(0));
        assertFalse(CaptureActivity.isSpecificDeviceCameraSupported(1));
        // The array holds the count first, then width and height pairs, here {2, w, h, w, h}.
        // Their order is not fixed, so the check compares them as a set of strings such as
        // 640x480.
        int[] sizes = CaptureActivity.getSupportedCameraResolutions(0);
        assertEquals(2, sizes[0]);
        assertTrue(Arrays.asList(sizes[1] + "x" + sizes[2], sizes[3] + "x" + sizes[4]).containsAll(Arrays.asList("640x480", "1280x720")));
        assertNull(CaptureActivity.getSupportedCameraResolutions(1));
    }

    /** Opens the capture screen and starts its preview from a texture ready before the camera. */
    ActivityController<CaptureActivity> preview(long handle, int mode) throws InterruptedException {
        // show starts the activity through the application, so the shadow's next started intent is
        // the one to build the screen from; only the handle and mode vary between callers.
        CaptureActivity.show(handle, mode, 0, 640, 480, 90, false, 0, "", null, 0, false, 0, 0, false, false, false, false);
        // setup runs create, start and resume, so cameraController exists when it returns.
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        CaptureActivity capture = controller.get();
        CameraNewImpl camera = (CameraNewImpl) capture.cameraController;
        // The texture is set on the camera's TextureView and its listener callback is invoked
        // directly at 320x470, announcing a surface that is ready before the camera opens.
        SurfaceTexture texture = new SurfaceTexture(0);
        camera.textureView.setSurfaceTexture(texture);
        camera.textureView.onSurfaceTextureAvailable(texture, 320, 470);
        // Returns only after the camera's isRecording reports true, which idleUntil asserts.
        idleUntil(camera::isRecording);
        return controller;
    }

    /** Runs the main looper, and gives the camera's own thread real time, until done. */
    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds: each moves the main looper 50 ms of simulated time, then sleeps 10
        // ms of real time so the camera's thread can run. That allows 5 s of looper time and about
        // 1 s of wall time before the final assert fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a condition that never came true fails the test
        // here rather than in a later assertion.
        assertTrue(done.getAsBoolean());
    }

    @Test
    @Config(shadows = ShadowCameraDevice.class)
    public void theSwitchButtonSwitchesTheCameraAndTheFlashButtonCyclesTheFlash() throws Exception {
        // Two cameras give the switch button somewhere to go, and the flash feature is declared
        // for the flash button to act on.
        backCamera(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        camera("1", CameraMetadata.LENS_FACING_FRONT, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CaptureActivity capture = preview(51, 0).get();
        CameraNewImpl camera = (CameraNewImpl) capture.cameraController;

        // One click moves flashlightMode to 1 and leaves camera 0 open.
        capture.flashButton.performClick();
        assertEquals(1, capture.flashlightMode);
        assertEquals("0", camera.cameraId);
        capture.switchCameraButton.performClick();
        // the camera opens on the camera's own thread
        idleUntil(() -> "1".equals(camera.cameraId));
    }

    /** Opens the photo screen with its preview running; the camera will deliver the given JPEG. */
    ActivityController<CaptureActivity> photoScreen(long handle, ByteArrayOutputStream jpeg) throws InterruptedException {
        // A blank 640x480 bitmap is compressed at quality 90 into the caller's stream, so the test
        // keeps the exact bytes the fake camera will deliver.
        backCamera(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The field is static on the shadow reader, so the next captured image yields these bytes;
        // it is set before the preview opens.
        ShadowCameraDevice.Reader.jpeg = jpeg.toByteArray();
        return preview(handle, 0);
    }

    @Test
    @Config(shadows = {ShadowCameraDevice.class, ShadowCameraDevice.Session.class, ShadowCameraDevice.Reader.class})
    public void theShutterTakesAPhotoThatIsReviewedWithZoomAndPanAndAcceptedAsAFile() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ActivityController<CaptureActivity> controller = photoScreen(52, jpeg);
        CaptureActivity capture = controller.get();
        // In photo mode the record button is the shutter.
        capture.recordButton.performClick();
        // The review view exists and has a width only once the JPEG has come back from the camera
        // thread and been laid out.
        idleUntil(() -> capture.previewView != null && capture.previewView.viewWidth > 0);
        MatrixImageView photo = capture.previewView;
        long t = SystemClock.uptimeMillis();
        // Two taps at (160, 200). obtain reads t before the += runs, so each event's time is the
        // previous one plus 60 ms: DOWN, UP, DOWN, UP land 60 ms apart and count as a double tap.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            photo.dispatchTouchEvent(MotionEvent.obtain(t, t += 60, action, 160, 200, 0));
        // The zoom to MAX_SCALE runs on the main looper over time, hence the wait instead of a
        // direct check.
        idleUntil(() -> photo.scale == MatrixImageView.MAX_SCALE);
        float[] before = new float[9];
        photo.matrix.getValues(before);
        // A drag with DOWN at x=100, then MOVE and UP at x=150, all at y=100: a 50 px horizontal
        // pan.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            photo.dispatchTouchEvent(MotionEvent.obtain(t, t += 60, action, action == MotionEvent.ACTION_DOWN ? 100 : 150, 100, 0));
        float[] after = new float[9];
        photo.matrix.getValues(after);
        // The pan must shift the matrix's x translation by exactly the finger's 50 px.
        assertEquals(before[Matrix.MTRANS_X] + 50, after[Matrix.MTRANS_X], 0.01);

        // Closing the review accepts the photo, and the screen finishes.
        capture.closeButton.performClick();
        idleUntil(capture::isFinishing);
        // The lifecycle is run down to destroy before the result is read, so the check holds
        // whichever lifecycle step sends it.
        controller.pause().stop().destroy();
        Engine.Call result = Engine.last("NativeOnResult");
        // Handle 52, MIME image/jpeg, code 0 and a null last argument; the path in argument 1 is
        // checked next.
        assertEquals(Arrays.asList(52L, "image/jpeg", 0, null), Arrays.asList(result.args.get(0), result.args.get(2), result.args.get(3), result.args.get(4)));
        // The saved file must equal the delivered JPEG byte for byte, so the photo is stored as
        // taken, with no re-encoding.
        assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(Paths.get((String) result.args.get(1))));
    }

    @Test
    @Config(shadows = {ShadowCameraDevice.class, ShadowCameraDevice.Session.class, ShadowCameraDevice.Reader.class})
    public void aPhotoThatCannotBeSavedIsReportedAsAnError() throws Exception {
        ActivityController<CaptureActivity> controller = photoScreen(56, new ByteArrayOutputStream());
        // a file stands where the photo folder would be made
        File folder = new File(Utils.getCacheDirectory(), CaptureActivity.PHOTO_DIR);
        // Making the parent first lets createNewFile put a plain file at the folder's name, so
        // creating the photo folder fails.
        folder.getParentFile().mkdirs();
        folder.createNewFile();
        controller.get().recordButton.performClick();
        idleUntil(controller.get()::isFinishing);
        controller.pause().stop().destroy();
        // A photo that cannot be saved reports no path and no MIME type, with code 3.
        assertEquals(Arrays.asList(56L, null, null, 3), Engine.last("NativeOnResult").args.subList(0, 4));
    }

    @Test
    @Config(shadows = ShadowCameraDevice.class)
    public void aVideoIsRecordedStoppedReviewedAndAcceptedAsAnMp4() throws Exception {
        backCamera(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // A low-quality MPEG_4/H264 profile of 640x480 for camera 0; the recorder takes its video
        // width of 640 from it.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_LOW,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 1000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 64000, 44100, 1));
        // Every source the player opens claims 3000 ms, which becomes the seek bar's maximum.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Mode 2 opens the video screen, as the .mp4 output below shows.
        ActivityController<CaptureActivity> controller = preview(53, 2);
        CaptureActivity capture = controller.get();

        // The first click starts recording; isRecording is waited for rather than checked at once.
        capture.recordButton.performClick();
        idleUntil(() -> capture.isRecording);
        ShadowMediaRecorder recorder = shadowOf(capture.mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(640, recorder.getVideoWidth());
        String path = recorder.getOutputPath();
        assertTrue(path.endsWith(".mp4"));

        // The second click stops recording and opens the review, whose player draws into a
        // TextureView added as the container's first child.
        capture.recordButton.performClick();
        TextureView video = (TextureView) capture.videoContainer.getChildAt(0);
        // The review's surface is announced by hand through its listener, then the looper is idled
        // so the player prepares and the seek bar takes the duration.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, capture.seekBar.getMax());
        capture.playButton.performClick();
        assertTrue(capture.mediaPlayer.isPlaying());
        // a tap on the picture pauses it
        video.performClick();
        assertFalse(capture.mediaPlayer.isPlaying());
        assertFalse(capture.isPlaying);
        // The listener is called as a user drag (fromUser true) to 1500 ms, and after idling the
        // player sits there.
        shadowOf(capture.seekBar).getOnSeekBarChangeListener().onProgressChanged(capture.seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, capture.mediaPlayer.getCurrentPosition());

        capture.closeButton.performClick();
        controller.pause().stop().destroy();
        // The path reported is the one the recorder wrote to, with MIME video/mp4 and code 0.
        assertEquals(Arrays.asList(53L, path, "video/mp4", 0, null), Engine.last("NativeOnResult").args.subList(0, 5));
    }

    @Test
    @Config(shadows = ShadowCameraDevice.class)
    public void aSettledTurnUpsideDownMovesAndTurnsTheControls() throws Exception {
        // The accelerometer is registered with the shadow sensor manager, so the activity's
        // orientation listener receives the events sent below.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        backCamera(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        CaptureActivity capture = preview(55, 0).get();

        for (float gravity : new float[] {-9.8f, 9.8f}) {
            // the device held upside down, then upright again: two slightly different readings 200 ms apart
            for (float sway : new float[] {0, 0.5f}) {
                // Gravity lies along y, with -9.8 for the device upside down and 9.8 upright; sway
                // changes x a little between the two readings.
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {sway, gravity, 0}).build());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            }
            // Once the reading settles, upside down gives 180 degrees and upright gives 0, stored
            // in the static initialRotation.
            int expected = gravity < 0 ? 180 : 0;
            assertEquals(expected, CaptureActivity.initialRotation);
            // The record button moves to the top edge when upside down and back to the bottom
            // upright.
            int vertical = ((FrameLayout.LayoutParams) capture.recordButton.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK;
            assertEquals(gravity < 0 ? Gravity.TOP : Gravity.BOTTOM, vertical);
            Transformation turn = new Transformation();
            Animation animation = capture.recordButton.getAnimation();
            // The turn animation is given a size before its transformation is read, and it is read
            // 300 ms after its start.
            animation.initialize(64, 64, 64, 64);
            animation.getTransformation(animation.getStartTime() + 300, turn);
            float[] matrix = new float[9];
            turn.getMatrix().getValues(matrix);
            // MSCALE_X of a rotation matrix is the cosine of its angle: -1 at 180 degrees and 1 at
            // 0, so the button ends turned to match.
            assertEquals(gravity < 0 ? -1 : 1, matrix[Matrix.MSCALE_X], 0.001);
        }
    }

    /** The engine's media tools of the audio screen, freed as the engine does after each test. */
    MultimediaToolsImpl tools;

    /**
     * Frees the tools after each test that made them; tests that never call audio leave the field
     * null.
     */
    @After
    public void freeTools() {
        if (tools != null)
            tools.freeResources();
    }

    /** Opens the audio screen of handle 54, whose engine tools are a MultimediaToolsImpl. */
    ActivityController<CaptureActivity> audio(String path, int format, boolean startRecording, boolean disableListening) {
        // The engine answers "tools" on handle 54 with this object, so the screen records and
        // plays through the instance this test frees.
        tools = new MultimediaToolsImpl(54);
        Engine.handle(54).results.put("tools", tools);
        // Mode 1 is the audio screen. The path, the format, 44100, 64000 and the two start flags
        // are passed through from the caller.
        CaptureActivity.show(54, 1, 0, 0, 0, 0, false, 0, null, path, format, false, 44100, 64000, startRecording, disableListening, false, false);
        return Robolectric.buildActivity(CaptureActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    @Test
    public void audioIsRecordedWithABlinkingButtonThenReviewedAndAccepted() throws Exception {
        // Playback of any recording claims 3000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        String path = app.getCacheDir() + "/voice.m4a";
        ActivityController<CaptureActivity> controller = audio(path, 0, false, false);
        CaptureActivity capture = controller.get();

        capture.recordButton.performClick();
        assertTrue(capture.isRecording);
        // The blinking is a color filter that changes over time, so the loop waits for the
        // button's filter to reach the given color.
        idleUntil(() -> ((PorterDuffColorFilter) capture.recordButton.getColorFilter()).getColor() == 0xfffd3b31);
        // A second click stops recording and sets up playback of the file; idling lets the player
        // hand its duration to the seek bar.
        capture.recordButton.performClick();
        assertFalse(capture.isRecording);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, capture.seekBar.getMax());
        capture.playButton.performClick();
        assertTrue(capture.mediaPlayer.isPlaying());
        shadowOf(capture.seekBar).getOnSeekBarChangeListener().onProgressChanged(capture.seekBar, 1200, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1200, capture.mediaPlayer.getCurrentPosition());

        capture.closeButton.performClick();
        controller.pause().stop().destroy();
        // The path given to the screen comes back unchanged, with MIME audio/mp4 and code 0.
        assertEquals(Arrays.asList(54L, path, "audio/mp4", 0, null), Engine.last("NativeOnResult").args.subList(0, 5));
    }

    @Test
    public void aWavRecordingOfTheAudioScreenHoldsTheSound() throws Exception {
        // Every AudioRecord now reads the 440 Hz tone in real time.
        ShadowAudioRecord.setSource(new MediaTest.Tone());
        // the engine's file for the recording
        Engine.handle(54).results.put("stream", new NativeFileOutputStream(56));
        String path = app.getCacheDir() + "/voice.wav";
        // Format 1 records PCM as WAV into the engine's stream. startRecording true begins at
        // once, and disableListening is turned on.
        ActivityController<CaptureActivity> controller = audio(path, 1, true, true);
        // The 44-byte WAV header plus more than 800 bytes of samples (over 400 samples) must reach
        // handle 56.
        assertTrue(Launcher.runUntil(() -> Engine.handle(56).written.size() > 44 + 800, 5000));
        controller.get().recordButton.performClick();
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList(54L, path, "audio/wav", 0, null), Engine.last("NativeOnResult").args.subList(0, 5));
        // the sizes are written once the recording has ended
        Launcher.runUntil(() -> ByteBuffer.wrap(Engine.handle(56).written.toByteArray()).getInt(40) != 0, 5000);
        // The header's two sizes, and every sample from the first, must match the tone.
        MediaTest.assertWavOfTone(Engine.handle(56).written.toByteArray());
    }

    @Test
    public void aRecorderErrorCodeFinishesTheAudioScreenWithThatCode() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        ActivityController<CaptureActivity> controller = audio(app.getCacheDir() + "/voice.m4a", 0, true, false);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // The failure code 6 is passed through as the result's code, with no path or MIME type.
        assertEquals(Arrays.asList(54L, null, null, 6, null), Engine.last("NativeOnResult").args.subList(0, 5));
    }

    @Test
    public void aPhotoScreenLeftWithBackReportsACancelOnce() {
        // A LIMITED hardware level, which must still get the camera2 implementation.
        backCamera(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        CaptureActivity.show(50, 0, 0, 640, 480, 90, false, 0, null, null, 0, false, 0, 0, false, false, false, false);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
        // The engine's handle travels in the intent's "native" extra.
        assertEquals(50L, started.getLongExtra("native", 0));

        ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class, started).setup();
        assertTrue(capture.get().cameraController instanceof CameraNewImpl);
        // Back, followed by the later destroy, must produce a single cancel result: code 1 and no
        // path.
        capture.get().onBackPressed();
        capture.pause().stop().destroy();
        assertEquals(1, Engine.calls("NativeOnResult").size());
        assertEquals(Arrays.asList(50L, null, null, 1, null), Engine.last("NativeOnResult").args.subList(0, 5));
    }

    @Test
    public void theOldCameraPreviewsAlsoWhenNoPreviewSizeFitsTheScreen() {
        // A LEGACY camera, though the implementation is forced to CameraOldImpl below in any case.
        backCamera(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        // cameraClass is static, so it is restored in finally to keep the choice from leaking into
        // other tests.
        Class chosen = CaptureActivity.cameraClass;
        CaptureActivity.cameraClass = CameraOldImpl.class;
        try {
            CaptureActivity.show(58, 0, 0, 640, 480, 90, false, 0, "", null, 0, false, 0, 0, false, false, false, false);
            ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            CameraOldImpl camera = (CameraOldImpl) controller.get().cameraController;
            // a camera whose every preview is larger than the screen
            Camera.Parameters parameters = camera.camera.getParameters();
            // initSupportedPreviewSizes replaces the list, leaving 4000x3000 as the only size, and
            // that is larger than the 320x470 surface.
            shadowOf(parameters).initSupportedPreviewSizes();
            shadowOf(parameters).addSupportedPreviewSize(4000, 3000);
            // 1920x1080 is set as the current size before the surface arrives.
            parameters.setPreviewSize(1920, 1080);
            camera.camera.setParameters(parameters);
            // The surface change is fed directly. With no size that fits, the camera keeps
            // 1920x1080 and still previews instead of finishing the screen.
            camera.preview.surfaceChanged(camera.preview.getHolder(), 0, 320, 470);
            assertEquals(1920, camera.camera.getParameters().getPreviewSize().width);
            assertTrue(shadowOf(camera.camera).isPreviewing());
            assertFalse(controller.get().isFinishing());
        } finally {
            CaptureActivity.cameraClass = chosen;
        }
    }
}
