/*
 * Robolectric tests of the video call flow, seen from both the engine side and the Telecom side.
 * The engine's calls are made by invoking VideoCalls' private static methods through reflection,
 * and its callbacks are read back with `Engine.last`. ShadowTelecomManager lets calls in or out
 * and yields the Connection objects whose states are checked. Each test starts with no VoIPService
 * instance, and `@After` ends any call still open so that nothing leaks into the next test. Audio
 * routing is checked two ways: through a shadow that records `setAudioRoute`, and through
 * AudioManager with `CONNECTION_SERVICE_AVAILABLE` switched off.
 */
package com.e1c.mobile.videocalls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.media.AudioManager;
import android.telecom.CallAudioState;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.PhoneAccount;
import android.telecom.TelecomManager;
import android.widget.TextView;

import com.e1c.mobile.App;
import com.e1c.mobile.R;
import com.e1c.mobile.engine.Engine;
import com.e1c.mobile.engine.Launcher;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnection;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    ActivityController<App> controller;
    App app;

    @Before
    public void start() throws Exception {
        Engine.reset();
        // a new process: no call service yet
        Field service = VoIPService.class.getDeclaredField("sharedInstance");
        service.setAccessible(true);
        service.set(null, null);
        controller = Launcher.start();
        app = controller.get();
    }

    /** The engine calls one of VideoCalls' private statics. */
    static Object engine(String name, Object... args) throws Exception {
        // Methods are matched by name and argument count only, and the first match wins. Arguments
        // must fit the parameter types, or `invoke` throws. The receiver is null because the
        // methods are static.
        for (Method method : VideoCalls.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The engine reports a call from Ann; Telecom lets it in and asks for the app's own ringing screen. */
    ActivityController<VoIPIncomingCallActivity> ring(String callID) throws Exception {
        // Reports the call, names the caller and lets Telecom accept it. It then plays Telecom's
        // request to show UI, and builds the ringing screen from the full-screen intent of the
        // notification that results.
        engine("reportNewIncomingCall", callID, "100");
        engine("updateCallerInfo", callID, "Ann");
        ShadowTelecomManager system = shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
        // `get(0)` relies on one registered account; self-managed means the app draws its own call
        // UI instead of the system dialer.
        assertTrue(system.getAllPhoneAccounts().get(0).hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED));
        Connection connection = system.allowIncomingCall(system.getLastIncomingCall());
        assertEquals(Connection.STATE_RINGING, connection.getState());
        // For a self-managed call this callback is what posts the ringing notification read just
        // below.
        connection.onShowIncomingCallUi();

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification ringing = shadowOf(notifications).getNotification(VoIPService.INCOMING_NOTIFICATION_ID);
        // On Android 8 and later a notification only shows if its channel exists.
        assertNotNull(notifications.getNotificationChannel(ringing.getChannelId()));
        Intent screenIntent = shadowOf(ringing.fullScreenIntent).getSavedIntent();
        // `setup()` takes the activity through create, start and resume, so its views are filled
        // before the caller name is read.
        ActivityController<VoIPIncomingCallActivity> screen = Robolectric.buildActivity(VoIPIncomingCallActivity.class, screenIntent).setup();
        assertEquals("Ann", ((TextView) screen.get().findViewById(R.id.incoming_name)).getText().toString());
        return screen;
    }

    @Test
    public void anIncomingCallRingsAndItsScreenAnswersOrDeclines() throws Exception {
        ActivityController<VoIPIncomingCallActivity> screen = ring("c1");
        // The answer button starts App. Handing that intent to the running App via `newIntent` is
        // what produces `onAnswerCall`.
        screen.get().findViewById(R.id.call_signal_button_on).performClick();
        Intent answer = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(App.class.getName(), answer.getComponent().getClassName());
        controller.newIntent(answer);
        assertEquals(Arrays.asList("c1"), Engine.last("onAnswerCall").args);
        assertEquals("IncomingAnswerPressed", engine("getCallState", "c1"));
        // Ends c1 so that only c2 is open when the decline path runs.
        engine("endCall", "c1", "done");

        screen = ring("c2");
        screen.get().findViewById(R.id.call_signal_button_off).performClick();
        // the system delivers the broadcast to the app's receiver
        Intent decline = shadowOf(app.getApplication()).getBroadcastIntents().get(0);
        assertEquals(VoIPActionsReceiver.class.getName(), decline.getComponent().getClassName());
        new VoIPActionsReceiver().onReceive(app, decline);
        assertEquals(Arrays.asList("c2"), Engine.last("onEndCall").args);
        // Declining closes the ringing screen and forgets the call, so its state becomes
        // "NotFound".
        assertTrue(screen.get().isFinishing());
        assertEquals("NotFound", engine("getCallState", "c2"));
    }

    /** The system binds the ongoing-call service when the app asks. */
    ServiceController<VoIPOngoingService> ongoingService() {
        // Creates the service and registers its binder, so that a `bindService` from the app for
        // VoIPOngoingService connects to this instance.
        ServiceController<VoIPOngoingService> ongoing = Robolectric.buildService(VoIPOngoingService.class).create();
        shadowOf(app.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app.getApplicationContext(), VoIPOngoingService.class),
                new ComponentName(app, VoIPOngoingService.class), ongoing.get().onBind(null));
        return ongoing;
    }

    /** The engine ends a call a test left on. */
    @After
    public void endCall() throws Exception {
        // Ends only a call that is still open, with an empty reason, so a test that failed midway
        // still releases the call.
        VoIPService service = VoIPService.getSharedInstance();
        if (service != null && service.callID != null)
            engine("endCall", service.callID, "");
    }

    @Test
    public void anOutgoingCallConnectsRunsInTheForegroundAndEnds() throws Exception {
        ServiceController<VoIPOngoingService> ongoing = ongoingService();
        ShadowApplication system = shadowOf(app.getApplication());
        // Starting the call reports `onStartCall` to the engine at once, before Telecom has
        // accepted it.
        engine("startOutgoingCall", "c5", "200");
        assertEquals(Arrays.asList("c5"), Engine.last("onStartCall").args);
        ShadowTelecomManager telecom = shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
        // `getOnlyOutgoingCall` requires exactly one pending outgoing call.
        Connection connection = telecom.allowOutgoingCall(telecom.getOnlyOutgoingCall());
        assertEquals(Connection.STATE_DIALING, connection.getState());
        engine("reportCallConnectingStarted", "c5");
        engine("reportCallConnected", "c5");
        // The connection only turns active after the main looper is idled, so the change to active
        // is posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        assertEquals("CallInProgress", engine("getCallState", "c5"));
        assertArrayEquals(new String[] { "c5" }, (String[]) engine("getCalls"));
        // While connected, the service runs in the foreground with a notification titled
        // `call_in_progress`.
        Notification notification = shadowOf(ongoing.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.call_in_progress), notification.extras.getString(Notification.EXTRA_TITLE));

        engine("updateCallerInfo", "c5", "Bob");
        // Updating the caller info reaches the live Connection's display name.
        assertEquals("Bob", connection.getCallerDisplayName());
        engine("setMicroEnabled", "c5", false);
        assertEquals(Arrays.asList("c5", false), Engine.last("onMicroEnabled").args);

        engine("endCall", "c5", "done");
        // Ending the call disconnects and destroys the connection, removes it from `getCalls`, and
        // unbinds the ongoing service exactly once.
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertTrue(shadowOf(connection).isDestroyed());
        assertEquals(0, ((String[]) engine("getCalls")).length);
        assertEquals(1, system.getUnboundServiceConnections().size());
    }

    /** Test helper: the system's side of a connection keeps the audio route asked for. */
    @Implements(Connection.class)
    public static class RoutedConnection extends ShadowConnection {
        /**
         * Last route handed to `setAudioRoute`; 0 until the first call to it.
         */
        int route;

        @Implementation
        protected void setAudioRoute(int route) {
            this.route = route;
        }
    }

    /** The route the call's connection has now. */
    static int route() {
        // Needs a call in progress and the RoutedConnection shadow configured, or the cast fails.
        return ((RoutedConnection) Shadow.extract(VoIPService.getSharedInstance().connection)).route;
    }

    @Test
    @Config(shadows = RoutedConnection.class)
    public void withTelecomTheCallsSoundGoesToBluetoothTheWiredHeadsetOrTheEarpiece() throws Exception {
        // The telephony feature makes an earpiece available. The permission, off-call SCO support
        // and a headset proxy are all set so that the Bluetooth path can be taken later.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        AudioManager audio = app.getSystemService(AudioManager.class);
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);

        ongoingService();
        engine("startOutgoingCall", "c7", "300");
        engine("reportCallConnected", "c7");
        shadowOf(Looper.getMainLooper()).idle();
        // With telephony and nothing plugged in, the earpiece is chosen.
        assertEquals(CallAudioState.ROUTE_EARPIECE, route());

        // A plug broadcast with state 1 means a wired headset is now connected, and the route
        // moves to it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CallAudioState.ROUTE_WIRED_HEADSET, route());

        // a headset is there when the headset service connects (later than here on a device), then its call audio
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        // The listener is called directly, because only a real device would connect the headset
        // profile by itself.
        VoIPService.getSharedInstance().audioRouter.bluetoothManager.serviceListener.onServiceConnected(BluetoothProfile.HEADSET, headset);
        // A connected headset starts SCO right away, but the route stays put until the audio link
        // reports connected.
        assertTrue(audio.isBluetoothScoOn());
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CallAudioState.ROUTE_BLUETOOTH, route());
    }

    @Test
    public void withoutTelecomTheCallsSoundIsRoutedThroughTheAudioManagerUntilTheCallEnds() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The flag is static, so the finally block restores it to keep other tests on the Telecom
        // path.
        VoIPService.CONNECTION_SERVICE_AVAILABLE = false;
        try {
            // no earpiece and nothing plugged in: the speaker
            ongoingService();
            engine("startOutgoingCall", "c8", "400");
            engine("reportCallConnected", "c8");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
            assertTrue(audio.isSpeakerphoneOn());
            app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
            shadowOf(Looper.getMainLooper()).idle();
            // Plugging in a headset turns the speaker off.
            assertFalse(audio.isSpeakerphoneOn());

            // the call ends: the audio manager is as before, and a headset unplugged later changes nothing
            engine("endCall", "c8", "done");
            // Ending the call puts the mode back to normal.
            assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
            app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
            shadowOf(Looper.getMainLooper()).idle();
            // The later unplug leaves the speaker off, which shows the plug receiver stopped
            // acting once the call ended.
            assertFalse(audio.isSpeakerphoneOn());
        } finally {
            VoIPService.CONNECTION_SERVICE_AVAILABLE = true;
        }
    }
}
