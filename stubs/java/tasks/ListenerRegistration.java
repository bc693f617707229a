package tasks;

import java.util.concurrent.Executor;

/**
 * Stand-in for Play services' task listener registration: runs a success or a failure listener
 * on its executor when the task completes, unless it was cancelled before.
 */
public class ListenerRegistration {

    private final Executor executor;
    private OnSuccessListener success;
    private OnFailureListener failure;

    public ListenerRegistration(Executor executor, OnSuccessListener listener) {
        this.executor = executor;
        this.success = listener;
    }

    public ListenerRegistration(Executor executor, OnFailureListener listener) {
        this.executor = executor;
        this.failure = listener;
    }

    public synchronized void cancel() {
        success = null;
        failure = null;
    }

    void onComplete(Task task) {
        executor.execute(() -> {
            OnSuccessListener onSuccess;
            OnFailureListener onFailure;
            synchronized (this) {
                onSuccess = success;
                onFailure = failure;
            }
            if (task.getException() == null) {
                if (onSuccess != null)
                    onSuccess.onSuccess(task.getResult());
            } else if (onFailure != null) {
                onFailure.onFailure(task.getException());
            }
        });
    }
}
