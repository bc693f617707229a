package geofencing;

import location.Geofence;

/** Stand-in for Play services' Geofence.Builder. */
public class GeofenceBuilder {

    public String requestId;
    public long expirationDuration;
    private double latitude;
    private double longitude;
    private float radius;

    /** One built geofence. */
    public static final class Region implements Geofence {
        public final String requestId;
        public final double latitude;
        public final double longitude;
        public final float radius;
        public final long expirationDuration;

        Region(String requestId, double latitude, double longitude, float radius, long expirationDuration) {
            this.requestId = requestId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.expirationDuration = expirationDuration;
        }

        @Override
        public String getRequestId() {
            return requestId;
        }
    }

    public GeofenceBuilder setCircularRegion(double latitude, double longitude, float radius) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        return this;
    }

    public Geofence build() {
        if (requestId == null)
            throw new IllegalArgumentException("Request ID not set.");
        // Unlike Play services' builder, no transition types are checked, and a radius of zero or
        // less counts as no region set.
        if (radius <= 0)
            throw new IllegalArgumentException("Geofence region not set.");
        return new Region(requestId, latitude, longitude, radius, expirationDuration);
    }
}
