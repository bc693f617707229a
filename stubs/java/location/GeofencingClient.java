package location;

import android.app.Activity;
import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import apicall.RequestBuilder;
import apiclient.ApiClient;
import tasks.Task;
import tasks.TaskCompletionSource;

/**
 * Stand-in for Play services' geofencing client and the location service behind it, which can't
 * be had here: the service keeps the geofences it was given, by id, and completes each call's task.
 */
public class GeofencingClient extends ApiClient {

    /** The geofences the location service watches, by request id. */
    public static final Map<String, Geofence> registered = new LinkedHashMap<>();

    public GeofencingClient(Context context, Activity activity, Object api, Object options, Object settings) {
    }

    @Override
    public Task submit(int kind, RequestBuilder.Request request) {
        TaskCompletionSource source = new TaskCompletionSource();
        // Unlike Play services, the call runs at once on the caller's thread, so the task is
        // already complete when it is returned.
        try {
            synchronized (registered) {
                request.call.run(registered);
            }
            source.setResult(null);
        } catch (RuntimeException e) {
            source.setException(e);
        }
        return source.task;
    }
}
