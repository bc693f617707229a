package dispatch;

import com.google.firebase.messaging.FirebaseMessaging;

import tasks.TaskCompletionSource;

/** Stand-in for Firebase's token request (kind 4): puts the token, or the failure, in the source. */
public class TokenRunnable implements Runnable {

    public final FirebaseMessaging messaging;
    public final int kind;
    public final TaskCompletionSource source;

    public TokenRunnable(FirebaseMessaging messaging, int kind, TaskCompletionSource source) {
        this.messaging = messaging;
        this.kind = kind;
        this.source = source;
    }

    @Override
    public void run() {
        try {
            source.setResult(messaging.blockingGetToken());
        } catch (RuntimeException e) {
            source.setException(e);
        }
    }
}
