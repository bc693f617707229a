package com.e1c.mobile.videocalls;

/**
 * A mode and an on flag; a new one has mode 1, disabled.
 */
public final class MediaSettings {
    public int mode;
    public boolean enabled;

    public MediaSettings() {
        mode = 1;
        enabled = false;
    }
}
