/*
 * Contract for routing call audio: start, refresh the current device, or set one.
 */
package com.e1c.mobile;

/**
 * Chooses where a call's sound goes.
 */
public interface AudioRouter {
    void start();
    void updateAudioDevice();
    void setAudioDevice(int device);
}
