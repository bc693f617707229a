/*
 * A timed source whose timestamp is its id, with no sink and a fixed priority of 9500.
 */
package com.e1c.mobile;

import java.util.function.Consumer;

public final class TaskInfo implements TimedSource {
    public final long id;

    public TaskInfo(long id) {
        this.id = id;
    }

    @Override
    public final long getTimestamp() {
        return id;
    }

    @Override
    public final Consumer getSink() {
        return null;
    }

    @Override
    public final int getPriority() {
        return 9500;
    }
}
