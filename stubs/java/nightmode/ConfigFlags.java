package nightmode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Stand-in for AppCompat's default night mode state: the mode (-100 unspecified, 1 never night)
 * and the live AppCompat delegates it would apply to. This app has no AppCompat activity, so the
 * list stays empty.
 */
public final class ConfigFlags {

    public static int mode = -100;
    public static final Object lock = new Object();
    public static final ArrayList<WeakReference<Object>> delegates = new ArrayList<>();
}
