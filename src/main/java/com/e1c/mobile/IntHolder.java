/*
 * Immutable holder for one int, fixed at construction.
 */
package com.e1c.mobile;

/**
 * Holds a single {@code int} value.
 */
public final class IntHolder {

    public final int value;

    public IntHolder(int value) {
        this.value = value;
    }
}
