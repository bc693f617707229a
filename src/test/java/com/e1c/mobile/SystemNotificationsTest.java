/*
 * Checks how NotificationUtils posts notifications on the channel that fits their type, how it
 * makes a channel again when the stored one's sound differs, and how channel sounds are served
 * through the app's content resolver. It also checks that the push token is fetched and kept, and
 * that PushNotificationService shows an incoming message. A tap is simulated by taking the saved
 * intent of a notification's content PendingIntent and delivering it to the running activity as a
 * new intent. After a tap, the engine's NativeProcessNotification call is compared with the
 * notification's fields.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.e1c.mobile.common.NotificationUtils;
import com.e1c.mobile.engine.Engine;
import com.e1c.mobile.engine.Launcher;
import com.e1c.mobile.google.DevicePushTokenGetter;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SystemNotificationsTest {

    /**
     * Kept so that taps can be delivered as new intents to the same activity instance.
     */
    ActivityController<App> controller;
    App app;
    NotificationManager notifications;

    @Before
    public void start() throws Exception {
        Engine.reset();
        controller = Launcher.start();
        app = controller.get();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void tap(Notification notification) throws Exception {
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        Launcher.runUntil(() -> true, 0);
    }

    @Test
    public void aNotificationGoesOnItsTypesChannelAndItsTapReachesTheEngine() throws Exception {
        // These extras match the arguments given to showNotification below, because the tap hands
        // them back to the engine.
        Intent open = new Intent(app, App.class).putExtra("text", "Body").putExtra("title", "Title")
                .putExtra("base", "msg1").putExtra("data", "payload").putExtra("local", true);
        PendingIntent tap = PendingIntent.getActivity(app, 5, open, PendingIntent.FLAG_IMMUTABLE);
        // Id 5 is the key that getNotification(5) reads back, and type 2 is expected to choose the
        // "ecsmessages" channel.
        NotificationUtils.showNotification(app, "Body", "Title", "default", 0, "msg1", tap, 5, 2, "payload", true);
        Notification posted = shadowOf(notifications).getNotification(5);
        assertEquals("1c_mobile_channel_ecsmessages", posted.getChannelId());
        // Posting one notification also creates the channels for the other types.
        assertNotNull(notifications.getNotificationChannel("1c_mobile_channel_default"));
        assertNotNull(notifications.getNotificationChannel("1c_mobile_channel_ecscalls"));

        tap(posted);
        // The engine gets title, body, data, base and the local flag, followed by true.
        assertEquals(Arrays.asList("Title", "Body", "payload", "msg1", true, true), Engine.last("NativeProcessNotification").args);
    }

    @Test
    public void aChannelWhoseSoundChangedIsMadeAgain() {
        // Type 1 with the sound "default" uses the plain default channel, with no sound name added
        // to its id.
        NotificationUtils.showNotification(app, "One", null, "default", 0, "a", null, 6, 1, null, true);
        assertEquals("1c_mobile_channel_default", shadowOf(notifications).getNotification(6).getChannelId());
        NotificationUtils.showNotification(app, "Two", null, "default", 0, "b", null, 7, 1, null, true);
        assertEquals("1c_mobile_channel_default", shadowOf(notifications).getNotification(7).getChannelId());

        // Pre-creates a channel under the id that type 1 with "bell.mp3" would use, but without
        // sound, so the stored channel no longer matches what is asked for.
        NotificationChannel silent = new NotificationChannel("1c_mobile_channel_default_bell.mp3", "Notifications", NotificationManager.IMPORTANCE_HIGH);
        silent.setSound(null, null);
        notifications.createNotificationChannel(silent);
        // An Android channel's sound can't be changed after it is created, so a fresh channel is
        // made whose id adds "_v_" and a suffix.
        String remade = NotificationUtils.getOrCreateChannel(app, notifications, 1, "bell.mp3").getId();
        assertTrue(remade.startsWith("1c_mobile_channel_default_bell.mp3_v_"));
        assertNotNull(notifications.getNotificationChannel(remade).getSound());
        // A later post with the same sound goes to the remade channel, so its new id is remembered
        // and not rebuilt each time.
        NotificationUtils.showNotification(app, "Three", null, "bell.mp3", 0, "c", null, 8, 1, null, true);
        assertEquals(remade, shadowOf(notifications).getNotification(8).getChannelId());
    }

    @Test
    public void channelSoundsOpenThroughTheApp() throws Exception {
        // Types 2 and 3 have their own sounds. The path of each sound URI, without its leading
        // slash, is the asset path, and the bytes served through the resolver must equal the
        // asset's bytes.
        for (int type : new int[] { 2, 3 }) {
            Uri sound = NotificationUtils.getOrCreateChannel(app, notifications, type, null).getSound();
            try (InputStream served = app.getContentResolver().openInputStream(sound);
                    InputStream asset = app.getAssets().open(sound.getPath().substring(1))) {
                assertArrayEquals(asset.readAllBytes(), served.readAllBytes());
            }
        }
    }

    @Test
    public void thePushTokenComesFromTheServiceAndIsKept() throws Exception {
        // There is no token before the first fetch.
        assertFalse(DevicePushTokenGetter.hasPushToken(app));
        String[] token = new String[1];
        // The fetch runs off the main thread, where it may wait for the messaging service, and the
        // join is limited to 5 s.
        Thread engine = new Thread(() -> token[0] = DevicePushTokenGetter.getPushToken(app));
        engine.start();
        engine.join(5000);
        assertNotNull(token[0]);
        assertEquals(64, token[0].length());
        assertTrue(DevicePushTokenGetter.hasPushToken(app));
        // on the main thread the service can't be waited for: the kept token answers
        assertEquals(token[0], DevicePushTokenGetter.getPushToken(app));
    }

    @Test
    public void aPushMessageIsShownAndItsTapReachesTheEngine() throws Exception {
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("text", "Hi")
                .putExtra("title", "News").putExtra("base", "m7").putExtra("data", "d7");
        // The service is created and then receives the messaging event through onStartCommand, as
        // the platform delivers a push.
        Robolectric.buildService(PushNotificationService.class, message).create().startCommand(0, 1);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Hi", posted.extras.getString(Notification.EXTRA_TEXT));
        tap(posted);
        // Unlike the local notification above, a push carries false as its local flag.
        assertEquals(Arrays.asList("News", "Hi", "d7", "m7", false, true), Engine.last("NativeProcessNotification").args);
    }
}
