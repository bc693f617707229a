/*
 * Contract for a source that exposes a timestamp, a consumer used as its sink and an integer
 * priority.
 */
package com.e1c.mobile;

import java.util.function.Consumer;

/**
 * A source that exposes a timestamp, a consumer and a priority.
 */
public interface TimedSource {

    long getTimestamp();
    java.util.function.Consumer getSink();
    int getPriority();

}
