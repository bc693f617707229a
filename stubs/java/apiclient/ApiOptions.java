package apiclient;

/** Stand-in for Play services' API options. */
public class ApiOptions {
    public static final Object NO_OPTIONS = new Object();
}
