package apiclient;

/** Stand-in for Play services' API client settings. */
public class Scheduler {
    public static final Object DEFAULT = new Object();
}
