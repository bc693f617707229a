package tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' Task: the result of an asynchronous call, which its registered
 * listeners hear once it is complete.
 */
public class Task {

    public final List<ListenerRegistration> listeners = new ArrayList<>();
    private boolean complete;
    private Object result;
    private Exception exception;

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized Object getResult() {
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    synchronized void complete(Object value, Exception failure) {
        if (complete)
            throw new IllegalStateException("Task is already complete");
        complete = true;
        result = value;
        exception = failure;
        notifyAll();
        flushListeners();
    }

    /** Hands a complete task to each registered listener, once. */
    public synchronized void flushListeners() {
        if (!complete)
            return;
        for (ListenerRegistration registration : listeners)
            registration.onComplete(this);
        listeners.clear();
    }
}
