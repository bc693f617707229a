/*
 * Keeps, in static state behind one lock, a log of every native call in order, plus a record per
 * handle; tests query it with calls and last and clear it with reset.
 */
package com.e1c.mobile.engine;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native engine (the libraries starter and 1cem), which is not part of this
 * project. It keeps what the engine was told: the shadows of the native methods in this package
 * record each call here and answer from the state kept here, per handle.
 */
public final class Engine {

    /** One native call: the method's name and its arguments. */
    public static final class Call {
        public final String name;
        public final List<Object> args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString() {
            return name + args;
        }
    }

    /** What the engine was told about one handle. */
    public static final class Handle {
        public final ByteArrayOutputStream written = new ByteArrayOutputStream();
        public final Map<String, Object> results = new HashMap<>();
        public final List<String> events = new ArrayList<>();
    }

    /** What NativeLoadLibs answers: the engine's libraries load. */
    public static boolean librariesLoad = true;
    /** Device bits (1 microphone, 2 camera) that another user of the engine holds: locks on them are refused. */
    public static int busyDevices;
    /** The handle of the root view the engine shows at NativeAppInit. */
    public static final long ROOT_VIEW = 1;

    private static final List<Call> log = new ArrayList<>();
    private static final Map<Long, Handle> handles = new HashMap<>();

    private Engine() { }

    public static synchronized void record(String name, Object... args) {
        log.add(new Call(name, args));
    }

    /** The calls made so far, in order. */
    public static synchronized List<Call> log() {
        return new ArrayList<>(log);
    }

    /** The calls of one native method, in order. */
    public static synchronized List<Call> calls(String name) {
        List<Call> found = new ArrayList<>();
        for (Call call : log)
            if (call.name.equals(name))
                found.add(call);
        return found;
    }

    public static synchronized Handle handle(long handle) {
        return handles.computeIfAbsent(handle, h -> new Handle());
    }

    /** Forgets everything: each test starts with an engine that was told nothing. */
    public static synchronized void reset() {
        log.clear();
        handles.clear();
        librariesLoad = true;
        busyDevices = 0;
    }

    /** The last call of a native method, or null. */
    public static synchronized Call last(String name) {
        for (int i = log.size() - 1; i >= 0; i--)
            if (log.get(i).name.equals(name))
                return log.get(i);
        return null;
    }
}
