/*
 * Registers each geofence under its request ID, so a repeated ID replaces the earlier entry.
 */
package remote;

import android.app.PendingIntent;

import java.util.Map;

import apicall.RequestBuilder;
import geofencing.GeofenceRequest;
import location.Geofence;

/** Stand-in for Play services' add-geofences call: the service watches the request's geofences. */
public class AddGeofencesCall implements RequestBuilder.Call {

    public final GeofenceRequest request;
    public final PendingIntent transitionIntent;

    public AddGeofencesCall(GeofenceRequest request, PendingIntent transitionIntent) {
        this.request = request;
        this.transitionIntent = transitionIntent;
    }

    @Override
    public void run(Map<String, Geofence> registered) {
        for (Object geofence : request.geofences)
            registered.put(((Geofence) geofence).getRequestId(), (Geofence) geofence);
    }
}
