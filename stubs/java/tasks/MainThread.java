package tasks;

import executor.ExecutorWrapper;

/** Stand-in for Play services' main-thread task executor. */
public class MainThread {
    public static final ExecutorWrapper EXECUTOR = new ExecutorWrapper();
}
