package remote;

import java.util.List;
import java.util.Map;

import apicall.RequestBuilder;
import location.Geofence;

/** Stand-in for Play services' remove-geofences call (kind 14): the service stops watching the ids. */
public class RemoveGeofencesCall implements RequestBuilder.Call {

    public final int kind;
    public final List<String> ids;

    public RemoveGeofencesCall(int kind, List<String> ids) {
        this.kind = kind;
        this.ids = ids;
    }

    @Override
    public void run(Map<String, Geofence> registered) {
        for (String id : ids)
            registered.remove(id);
    }
}
