package availability;

import android.content.Context;

/** Stand-in for Play services' availability check: the services are there (0, success). */
public class AvailabilityHolder {

    public static final AvailabilityHolder checker = new AvailabilityHolder();

    /**
     * Always reports success, whatever the device has, unlike Play services, which checks.
     */
    public int checkAvailability(Context context, int minVersion) {
        return 0;
    }
}
