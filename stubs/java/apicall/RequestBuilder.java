package apicall;

import java.util.Map;

/** Stand-in for Play services' call builder: a call on the location service. */
public class RequestBuilder {

    /** A call that the service runs on the geofences it keeps. */
    public interface Call {
        void run(Map<String, location.Geofence> registered);
    }

    /** A built call. */
    public static final class Request {
        public final Call call;
        public final int methodKey;

        Request(Call call, int methodKey) {
            this.call = call;
            this.methodKey = methodKey;
        }
    }

    public boolean autoResolve;
    public Call call;
    public int methodKey;

    public Request build() {
        if (call == null)
            throw new NullPointerException("execute parameter required");
        return new Request(call, methodKey);
    }
}
