package core;

/** Stand-in for Firebase's default app: the one app of this process. */
public class AppContext {

    private static final AppContext app = new AppContext();

    public static AppContext get() {
        return app;
    }
}
