package availability;

/** Stand-in for the Play services version the app was built with. */
public class Constants {
    public static final int MIN_VERSION = 12451000;
}
