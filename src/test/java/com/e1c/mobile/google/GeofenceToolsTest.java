/*
 * Robolectric tests that drive GeofenceTools as the engine would. Added regions are visible in the
 * static `registered` map of GeofencingClient, and results reach the engine as
 * `NativeOnOperationFinished` calls. Each call carries the operation id and a success flag. Every
 * test resets the engine and that map, then launches the app. It calls `settle` after region
 * changes so their results are in before asserting. Boot and transition handling is tested by
 * calling the receivers' `onReceive` directly with hand-built intents.
 */
package com.e1c.mobile.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.e1c.mobile.App;
import com.e1c.mobile.engine.Engine;
import com.e1c.mobile.engine.Launcher;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import location.GeofencingClient;
import location.GeofencingEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeofenceToolsTest {

    App app;

    @Before
    public void start() throws Exception {
        // Both are static and outlive a test, so without clearing them `Engine.last` and
        // `registered` could show what an earlier test left.
        Engine.reset();
        GeofencingClient.registered.clear();
        app = Launcher.start().get();
    }

    private void settle() throws InterruptedException {
        // Used after each batch of region changes so that their queued results have arrived before
        // the asserts run.
        Launcher.runUntil(() -> true, 0);
    }

    @Test
    public void regionsAreWatchedKeptAndRemoved() throws Exception {
        GeofenceTools tools = new GeofenceTools(app, 3);
        tools.addMonitoredRegion("b", 55.7, 37.6, 100, "data-b", "Office", "g");
        settle();
        // The 3 is the operation id this GeofenceTools was built with; true reports that the add
        // succeeded.
        assertEquals(Arrays.asList(3L, true), Engine.last("NativeOnOperationFinished").args);
        tools.addMonitoredRegion("a", 55.8, 37.5, 200, "data-a", "Home", "g");
        // A second add with the same id replaces the first rather than adding a copy, so the group
        // holds two regions and "a" keeps the 300 m radius.
        tools.addMonitoredRegion("a", 55.9, 37.4, 300, "data-a2", "Home", "g");
        settle();
        Object[] regions = tools.getMonitoredRegions("g");
        assertEquals(2, regions.length);
        // "a" comes back ahead of "b" even though "b" was added first.
        assertEquals("a", ((GeofenceTools.SimpleGeofence) regions[0]).getGeofenceID());
        assertEquals(300f, ((GeofenceTools.SimpleGeofence) regions[0]).getRadius(), 0);
        assertTrue(GeofencingClient.registered.containsKey("b"));
        // With two regions stored, 2 + 98 = 100 passes and 2 + 99 = 101 fails, which pins the
        // limit at 100.
        assertTrue(tools.checkRegionsAddingPossibility(98));
        assertFalse(tools.checkRegionsAddingPossibility(99));

        tools.removeMonitoredRegion(new String[] { "b" });
        settle();
        assertFalse(GeofencingClient.registered.containsKey("b"));
        // A fresh instance with id 4 still sees the stored region. Building it also makes 4 the id
        // used in the next report.
        assertEquals(1, new GeofenceTools(app, 4).getMonitoredRegions("g").length);

        // the operation id is the one the newest GeofenceTools was made with
        tools.removeMonitoredRegion(new String[] { "nothing" });
        // The unknown id is reported as a failure with no `settle` in between, so this result
        // arrives before any queued work runs.
        assertEquals(Arrays.asList(4L, false), Engine.last("NativeOnOperationFinished").args);
        tools.clearMonitoredRegions("g");
        settle();
        assertEquals(0, tools.getMonitoredRegions("g").length);
    }

    @Test
    public void storedRegionsAreWatchedAgainAfterBoot() throws Exception {
        new GeofenceTools(app, 5).addMonitoredRegion("c", 1, 2, 50, "", "Gate", "g");
        settle();
        // Emptying the map stands in for a reboot dropping every watch, so only the boot receiver
        // can bring "c" back.
        GeofencingClient.registered.clear();
        new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(GeofencingClient.registered.containsKey("c"));
    }

    @Test
    public void eachEnteredRegionIsShownAndItsTapReachesTheEngine() throws Exception {
        GeofenceTools tools = new GeofenceTools(app, 6);
        // two adds before the service answers keep both regions
        tools.addMonitoredRegion("d", 1, 2, 50, "door-data", "At the door", "g");
        tools.addMonitoredRegion("e", 1, 2, 80, "yard-data", "In the yard", "g");
        settle();
        // Transition 1 names both ids, and one notification is expected for each of them.
        Intent transition = new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, 1)
                .putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new String[] { "d", "e" });
        new GeofenceReceiver().onReceive(app, transition);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(2, posted.size());
        Set<List<Object>> tapped = new HashSet<>();
        for (Notification shown : posted) {
            // The intent saved in the notification's content intent is handed to the app as a new
            // intent, standing in for a tap.
            app.onNewIntent(shadowOf(shown.contentIntent).getSavedIntent());
            // the text, data and region the engine is told
            List<Object> told = Engine.last("NativeProcessNotification").args.subList(1, 4);
            assertEquals(shown.extras.getString(Notification.EXTRA_TEXT), told.get(0));
            tapped.add(told);
        }
        // A set is compared because the posting order of the two notifications is not fixed.
        assertEquals(Set.of(Arrays.asList("At the door", "door-data", "d"), Arrays.asList("In the yard", "yard-data", "e")), tapped);
    }
}
