/*
 * Robolectric tests of App's lifecycle. Stop and start, back and key input, low memory and locale
 * changes must reach the engine. Lifecycle listeners such as an ad view must move to a newer App
 * instance, and window insets must be reported once per change. Orientation must be reported only
 * after it settles and only while auto-rotate is on. The accelerometer test drives the real
 * orientation listener through fake sensor events and the system auto-rotate setting.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.KeyEvent;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.e1c.mobile.engine.Engine;
import com.e1c.mobile.engine.Launcher;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {

    ActivityController<App> controller;
    App app;

    @Before
    public void start() throws Exception {
        Engine.reset();
        controller = Launcher.start();
        app = controller.get();
    }

    @Test
    public void lifecycleAndInputReachTheEngineAndListeners() throws Exception {
        // An ad view with id 7 is live during the stop and start below.
        IView ad = UIAdView.create(7);
        // Stopping must report state false plus NativeOnAppStop, and starting again must report
        // true plus NativeOnAppStart.
        controller.pause().stop();
        assertEquals(false, Engine.last("NativeApplicationStateChanged").args.get(0));
        assertNotNull(Engine.last("NativeOnAppStop"));
        controller.start().resume();
        assertEquals(true, Engine.last("NativeApplicationStateChanged").args.get(0));
        assertNotNull(Engine.last("NativeOnAppStart"));

        app.onBackPressed();
        assertNotNull(Engine.last("NativeOnBack"));
        // Argument 1 of NativeOnKeyEvent carries the key code.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(KeyEvent.KEYCODE_A, Engine.last("NativeOnKeyEvent").args.get(1));
        app.onLowMemory();
        assertNotNull(Engine.last("NativeOnLowMemory"));

        // Switching to a German locale through the controller must be reported as a locale change.
        Configuration german = new Configuration(app.getResources().getConfiguration());
        german.setLocale(Locale.GERMANY);
        controller.configurationChange(german);
        assertNotNull(Engine.last("NativeOnLocaleChanged"));
    }

    @Test
    public void listenersMoveToASecondInstance() throws Exception {
        UIAdView.create(7);
        // The second App becomes App.sActivity. Destroying the first must leave the last reported
        // state at true and empty the first instance's listener list.
        ActivityController<App> second = Robolectric.buildActivity(App.class).setup();
        assertEquals(second.get(), App.sActivity);
        controller.pause().stop().destroy();
        assertEquals(true, Engine.last("NativeApplicationStateChanged").args.get(0));
        assertTrue(app.lifecycleListeners.isEmpty());
        // With the recorder cleared, stopping the second instance must report id 7, showing that
        // the ad view's listener moved over.
        Engine.reset();
        second.pause().stop();
        assertEquals(7L, Engine.last("NativeOnAppStop").args.get(0));
    }

    @Test
    public void safeAreaIsReportedOncePerChange() {
        UIView root = (UIView) app.contentView;
        // Insets of 24 at the top and 48 at the bottom, which NativeOnDesktopVisibleAreaChanged
        // carries as arguments 4 and 6.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build();
        Engine.reset();
        // The same insets dispatched twice must still give exactly one call.
        ViewCompat.dispatchApplyWindowInsets(root, insets);
        ViewCompat.dispatchApplyWindowInsets(root, insets);
        assertEquals(1, Engine.calls("NativeOnDesktopVisibleAreaChanged").size());
        assertEquals(24, Engine.last("NativeOnDesktopVisibleAreaChanged").args.get(4));
        assertEquals(48, Engine.last("NativeOnDesktopVisibleAreaChanged").args.get(6));

        // Device info must carry the decor view width first and the current device orientation at
        // index 3.
        Utils.fillDeviceInfo();
        Engine.Call info = Engine.last("NativeFillDeviceInfo");
        assertEquals(app.getWindow().getDecorView().getWidth(), info.args.get(0));
        assertEquals(App.getDeviceOrientation(), info.args.get(3));
    }

    @Test
    public void aSettledRotationReachesTheEngine() throws Exception {
        // Resetting the cached report ensures the settled rotation below is not taken as already
        // reported.
        App.cachedOrientation = -1;
        int before = App.getDeviceOrientation();
        // The first 90-degree reading only starts the 150 ms wait. The second, 200 ms later, finds
        // the wait elapsed and reports the new orientation.
        app.orientationListener.onOrientationChanged(90);
        Thread.sleep(200);
        app.orientationListener.onOrientationChanged(90);
        Engine.Call call = Engine.last("NativeOnOrientationChanged");
        assertNotNull(call);
        assertEquals(App.getDeviceOrientation(), call.args.get(0));
        assertFalse(before == App.getDeviceOrientation());
    }

    @Test
    public void aHeldTiltReachesTheEngineOnlyWhileRotationIsUnlocked() throws Exception {
        // A fake accelerometer is added and auto-rotate is switched off before a fresh launch, so
        // the new App starts with rotation locked.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        controller = Launcher.start();
        app = controller.get();
        // the engine asks at its start
        App.cachedOrientation = -1;
        App.getDeviceOrientation();
        // While rotation is locked the listener was never enabled, so a held tilt produces no
        // report.
        tilt(sensors, accelerometer, 9.8f);
        assertNull(Engine.last("NativeOnOrientationChanged"));

        // Turning auto-rotate on must unlock rotation within a second, after which the same tilt
        // is reported exactly once.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        Launcher.runUntil(() -> !app.rotationLocked, 1000);
        tilt(sensors, accelerometer, 9.8f);
        assertEquals(1, Engine.calls("NativeOnOrientationChanged").size());

        // After locking again, stop and start must not re-enable the listener, so a tilt to the
        // other side adds no report.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        Launcher.runUntil(() -> app.rotationLocked, 1000);
        controller.pause().stop();
        controller.start().resume();
        tilt(sensors, accelerometer, -9.8f);
        assertEquals(1, Engine.calls("NativeOnOrientationChanged").size());
    }

    /** The device held on one side: two slightly different readings 200 ms apart. */
    static void tilt(SensorManager sensors, Sensor accelerometer, float gravity) throws InterruptedException {
        // Two readings 200 ms apart, slightly different so both count as events, let the 150 ms
        // settle time pass between them. The x-axis value picks the side that is down.
        for (float sway : new float[] {0, 0.5f}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {gravity, sway, 0}).build());
            Thread.sleep(200);
        }
    }
}
