/*
 * Checks throw on failure; checkNotNull returns Object, unlike Play services' generic version.
 */
package checks;

/** Stand-in for Play services' argument checks. */
public class Preconditions {

    public static Object checkNotNull(Object value, String message) {
        if (value == null)
            throw new NullPointerException(message);
        return value;
    }

    public static void checkArgument(String message, boolean condition) {
        if (!condition)
            throw new IllegalArgumentException(message);
    }
}
