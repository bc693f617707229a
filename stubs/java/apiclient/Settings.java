package apiclient;

/** Stand-in for Play services' API client settings. */
public class Settings {
    public static final Object DEFAULT = new Object();
}
