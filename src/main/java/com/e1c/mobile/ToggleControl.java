/*
 * Contract for anything with an on/off state that can be read and set.
 */
package com.e1c.mobile;

/**
 * Minimal toggle interface.
 */
public interface ToggleControl {

    boolean isEnabled();
    void setEnabled(boolean enabled);
}
