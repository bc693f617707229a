package location;

/** Stand-in for Play services' Geofence: a circular region watched for entering and leaving. */
public interface Geofence {
    String getRequestId();
}
