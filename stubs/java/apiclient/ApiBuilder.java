package apiclient;

/** Stand-in for Play services' API options. */
public class ApiBuilder {
    public static final Object NO_OPTIONS = new Object();
}
