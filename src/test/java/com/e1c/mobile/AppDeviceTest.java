/*
 * Robolectric tests that drive App's device-facing entry points and check, through the Engine
 * recorder, which native callbacks arrive and with which arguments. Each test starts from a
 * cleared recorder and a freshly launched activity. Launcher.runUntil waits for a condition with a
 * limit in milliseconds and returns whether it held. The tests cover media-library observers, the
 * proximity sensor and its wake lock, UI-thread call helpers, shutdown, the camera torch, and
 * small queries: battery, screenshots, hard keyboard and localized strings.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore;

import com.e1c.mobile.engine.Engine;
import com.e1c.mobile.engine.Launcher;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class AppDeviceTest {

    App app;

    @Before
    public void start() throws Exception {
        // Clearing the recorder keeps calls from earlier tests out of last() and calls().
        Engine.reset();
        app = Launcher.start().get();
    }

    @Test
    public void mediaLibraryChangesReachTheEngineWhileMediaToolsAreOpen() throws Exception {
        // Before any MultimediaToolsImpl exists, a media change must reach no engine callback.
        app.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        Launcher.runUntil(() -> true, 0);
        assertNull(Engine.last("NativeOnMultimediaContentChanged"));

        // Once the tools exist, media changes reach the engine: the audio URI is reported as 2 and
        // the images URI as 0.
        MultimediaToolsImpl tools = new MultimediaToolsImpl(5);
        app.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        Launcher.runUntil(() -> Engine.last("NativeOnMultimediaContentChanged") != null, 1000);
        assertEquals(Arrays.asList(2), Engine.last("NativeOnMultimediaContentChanged").args);
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        // Waits for a second call rather than for last() != null, because last() is already set by
        // the audio change.
        Launcher.runUntil(() -> Engine.calls("NativeOnMultimediaContentChanged").size() == 2, 1000);
        assertEquals(Arrays.asList(0), Engine.last("NativeOnMultimediaContentChanged").args);

        // freeResources is expected to clear App.multimediaSession.
        tools.freeResources();
        assertNull(App.multimediaSession);
    }

    @Test
    public void aNearObjectReachesTheEngine() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).addSensor(proximity);
        // Activating the sensor must also hold the proximity wake lock. A reading of 0 is then
        // reported as true.
        App.makeProximitySensorActive(true);
        assertTrue(App.proximityWakeLock.isHeld());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 0 }).build());
        assertEquals(Arrays.asList(true), Engine.last("NativeOnProximityStateChanged").args);
        // Deactivating must drop the wake lock field to null, not merely release it.
        App.makeProximitySensorActive(false);
        assertNull(App.proximityWakeLock);
    }

    @Test
    public void uiThreadServicesCallTheEngineBack() throws Exception {
        // ucall results must reach PerformOnSystemThread in call order, each with its id and true.
        UIThread.ucall(5);
        UIThread.ucall(6);
        Launcher.runUntil(() -> Engine.calls("PerformOnSystemThread").size() == 2, 1000);
        assertEquals(Arrays.asList(5L, true), Engine.calls("PerformOnSystemThread").get(0).args);
        assertEquals(Arrays.asList(6L, true), Engine.calls("PerformOnSystemThread").get(1).args);

        // The work item and the 50 ms timer may finish in either order, so the wait checks for
        // both callbacks rather than a count.
        UIThread.dispatchWorkItem(8);
        UIThread.dispatchTimer(7, 50);
        assertTrue(Launcher.runUntil(() -> Engine.last("timerCallback") != null && Engine.last("workItemCallback") != null, 2000));
        assertEquals(7L, Engine.last("timerCallback").args.get(0));
        assertEquals(8L, Engine.last("workItemCallback").args.get(0));

        UIThread.syncHourglassOnUIThread();
        Launcher.runUntil(() -> Engine.last("NativeHourglassSync") != null, 1000);
        assertEquals(Arrays.asList(true), Engine.last("NativeHourglassSync").args);
    }

    @Test
    public void exitEndsTheEngineAndTheActivity() throws Exception {
        // exit finishes asynchronously, so the test waits up to 12000 ms for the activity to
        // report finishing. It then expects engine termination, library unloading and a cleared
        // UIThread.executor.
        App.exit();
        Launcher.runUntil(app::isFinishing, 12000);
        assertNotNull(Engine.last("NativeAppTerm"));
        assertNotNull(Engine.last("NativeUnLoadLibs"));
        assertTrue(app.isFinishing());
        assertNull(UIThread.executor);
    }

    @Test
    public void theFlashlightSwitchesTheTorch() throws Exception {
        // A fake camera "0" with full hardware level and a flash, which should lead
        // DeviceToolsManager to the camera2 torch backend.
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", characteristics);

        DeviceToolsManager tools = new DeviceToolsManager();
        assertTrue(tools.flashlightSupported());
        assertTrue(tools.getBackend() instanceof Camera2FlashlightBackend);
        // Torch state is read back from the shadow camera manager under the same camera id.
        tools.turnFlashlightOn(true);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // The static off switch is expected to reach the backend chosen by the instance above.
        DeviceToolsManager.turnFlashlightOff();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void smallDeviceQueries() throws Exception {
        // App.lastBatteryCheckTime is zeroed before the sticky battery broadcast. A level of 9 on
        // a scale of 100, 9%, must count as low.
        App.lastBatteryCheckTime = 0;
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 9).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertTrue(App.isLowBattery());

        File shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots");
        shots.mkdirs();
        // Two screenshots with different modification times; the later one, b.png at 2000000 ms,
        // must come back as an absolute path.
        File older = new File(shots, "a.png"), newer = new File(shots, "b.png");
        older.createNewFile();
        newer.createNewFile();
        older.setLastModified(1000000);
        newer.setLastModified(2000000);
        assertEquals(newer.getAbsolutePath(), App.getLastScreenshotLocation());

        // Setting the live configuration to a QWERTY keyboard must read as a connected hard
        // keyboard.
        Configuration keyboard = new Configuration(app.getResources().getConfiguration());
        keyboard.keyboard = Configuration.KEYBOARD_QWERTY;
        app.getResources().getConfiguration().setTo(keyboard);
        assertTrue(App.isHardKeyboardConnected());

        // A known resource name returns its text, while an unknown one falls back to the default
        // key passed in.
        assertEquals(app.getString(R.string.app_name), App.getLocalizedString("app_name", "IDS_APP"));
        assertEquals("IDS_NONE", App.getLocalizedString("no_such_string", "IDS_NONE"));
    }
}
