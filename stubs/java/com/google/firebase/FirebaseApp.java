package com.google.firebase;

/** Stand-in for Firebase's default app: the one app of this process. */
public class FirebaseApp {

    private static final FirebaseApp app = new FirebaseApp();

    /**
     * Never throws, unlike Firebase, which throws when the default app was never initialized.
     */
    public static FirebaseApp getInstance() {
        return app;
    }
}
