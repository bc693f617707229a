/*
 * Accumulates per-axis signed displacement from a stream of samples with decay. Each sample with a
 * new timestamp first halves the accumulated value and moves the segment's start time halfway
 * toward the previous sample's time. A sign reversal on an axis restarts that axis with the new
 * value. The first sample resets all state.
 */
package com.e1c.mobile;

public final class MotionTracker {

    public boolean started;
    public long lastTime;

    public long timeX;
    public float velocityX;
    public int sampleCountX;

    public long timeY;
    public float velocityY;
    public int sampleCountY;

    /**
     * Samples sharing a timestamp just add up. Example: velocityX 10 at time 100, then a sample at
     * 116 with x 4: halved to 5, then 9, and timeX becomes (timeX + 100) / 2.
     */
    public final void addSample(long time, float x, float y) {

        // Begin a fresh tracking session when this is the first sample
        if (!started) {
            lastTime = time;
            timeY = time;
            timeX = time;
            velocityX = 0f;
            velocityY = 0f;
            started = true;
        }
        else {

            // Halve the accumulated values on both axes when the timestamp is new
            if (time != lastTime){
                long elapsed = lastTime;
                timeX = (timeX + elapsed) / 2;
                velocityX /= 2f;
                timeY = (elapsed + timeY) / 2;
                velocityY /= 2f;
            }
        }
        //  velocityX: handle direction flip ---
        if ((velocityX < 0f && x > 0f) || (velocityX > 0f && x < 0f)) {
            // Direction has reversed - restart the horizontal segment
            velocityX = x;
            timeX = lastTime;
        } else {
            // Same direction continues - accumulate displacement
            velocityX += x;
        }
        //  velocityY: handle direction flip ---
        if ((velocityY < 0f && y > 0f) || (velocityY > 0f && y < 0f)) {
            // Direction has reversed - restart the vertical segment
            velocityY = y;
            timeY = lastTime;
        } else {
            // Same direction continues - accumulate displacement
            velocityY += y;
        }

        // Stored last, so the decay and reversal steps above saw the previous sample's time.
        lastTime = time;
    }
}
