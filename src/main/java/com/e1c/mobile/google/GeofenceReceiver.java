/*
 * Broadcast receiver for geofence transitions. It parses the event from the intent and looks up
 * each triggering geofence among the stored monitored regions by its request id. It then posts one
 * notification per known region. Each notification carries a PendingIntent that reopens App with
 * the region's presentation text, id and data, flagged as local.
 */
package com.e1c.mobile.google;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.e1c.mobile.App;
import com.e1c.mobile.common.NotificationUtils;

import location.Geofence;
import location.GeofencingEvent;

/**
 * Hears the location service when the device enters or leaves a geofence and shows the region's
 * text as a notification; opening it hands the region to the engine.
 */
public class GeofenceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // An intent that is not a geofencing event, or an event that carries an error code,
        // produces no notifications at all.
        if (event == null || event.hasError())
            return;
        for (Geofence geofence : event.getTriggeringGeofences()) {
            GeofenceTools.SimpleGeofence region = (GeofenceTools.SimpleGeofence) GeofenceTools.getMonitoredRegion(context, geofence.getRequestId());
            // Request ids with no stored region are skipped without a notification.
            if (region == null)
                continue;
            Intent open = new Intent(context, App.class);
            // NEW_TASK is required to start an activity from a receiver's context; SINGLE_TOP
            // reuses an App already on top instead of stacking another.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            open.putExtra("text", region.getGeofencePresentation());
            open.putExtra("base", region.getGeofenceID());
            open.putExtra("data", region.getGeofenceData());
            open.putExtra("local", true);
            // One fresh id serves as both the PendingIntent request code and the notification id.
            // Several regions triggering at once therefore get separate notifications, and
            // FLAG_UPDATE_CURRENT cannot make one region's extras overwrite another's.
            int id = NotificationUtils.generateNotificationId();
            PendingIntent tap = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationUtils.showNotification(context, region.getGeofencePresentation(), null, "default", 0,
                    region.getGeofenceID(), tap, id, 1, region.getGeofenceData(), true);
        }
    }
}
