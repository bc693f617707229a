package geofencing;

/** Stand-in for Play services' geofence transition mask: entering and leaving. */
public class GeofenceConstants {
    public static final int ENTER_AND_EXIT = 3;
}
