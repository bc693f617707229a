package taskutil;

import android.os.Looper;

import java.util.concurrent.ExecutionException;

import tasks.Task;

/** Stand-in for Play services' Tasks: waits for a task off the main thread. */
public class Tasks {

    public static Object await(Task task) throws ExecutionException, InterruptedException {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Must not be called on the main application thread");
        synchronized (task) {
            while (!task.isComplete())
                task.wait();
        }
        if (task.getException() != null)
            throw new ExecutionException(task.getException());
        return task.getResult();
    }
}
