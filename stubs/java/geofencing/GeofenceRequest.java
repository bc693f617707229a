/*
 * A plain holder, whereas Play services builds GeofencingRequest through its Builder.
 */
package geofencing;

import java.util.List;

/** Stand-in for Play services' GeofencingRequest. */
public class GeofenceRequest {

    public final List geofences;
    public final int initialTrigger;
    public final String tag;

    public GeofenceRequest(List geofences, int initialTrigger, String tag) {
        this.geofences = geofences;
        this.initialTrigger = initialTrigger;
        this.tag = tag;
    }
}
