package location;

/** Stand-in for Play services' location API key. */
public class GeofencingApi {
    public static final Object API = new Object();
}
