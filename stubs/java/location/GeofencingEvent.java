package location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' GeofencingEvent: the transition that the location service's intent
 * carries (its type and the ids of the geofences it concerns).
 */
public class GeofencingEvent {

    public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    public static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list";

    private final int transition;
    private final List<Geofence> geofences = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
        if (ids != null)
            for (String id : ids)
                geofences.add(() -> id);
    }

    /** Null for an intent that carries no transition. */
    public static GeofencingEvent fromIntent(Intent intent) {
        // Play services returns null only for a null intent; this also returns null when the
        // transition extra is absent.
        return intent == null || !intent.hasExtra(EXTRA_TRANSITION) ? null : new GeofencingEvent(intent);
    }

    /**
     * Play services reports an error through an error code; here a transition of -1 stands for it.
     */
    public boolean hasError() {
        return transition == -1;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }
}
