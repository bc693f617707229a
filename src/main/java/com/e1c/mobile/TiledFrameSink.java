/*
 * Forwards WebRTC frames to a background executor one at a time. onFrame sets busy and posts a
 * FrameTilesTask, and every frame that arrives while busy stays set is dropped. onStart and onStop
 * flip paused and post FrameBufferTask kinds 0 and 1 to the same executor.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;

import java.util.ArrayList;

import org.webrtc.VideoFrame;

/**
 * Receives WebRTC video frames and hands them to a background task for the
 * registered {@link TiledFrameSender} sessions.
 *
 * Frames are submitted to {@link ExecutorHolder#callbackExecutor} from the WebRTC thread
 * ({@link #onFrame}). The {@link #busy} flag guards against queuing more than one
 * outstanding task at a time: if a frame arrives while a submission is still in-flight
 * the new frame is dropped.
 *
 * Session state is changed by {@link #onStart()} / {@link #onStop()} which
 * post {@link FrameBufferTask} callbacks for all registered senders.
 */
public final class TiledFrameSink implements VideoFrameSink {

    /**
     * The registered sessions; while the list is empty, every frame is dropped.
     */
    public final ArrayList sessions = new ArrayList();

    public ArrayList queue = new ArrayList();
    public Bitmap lastBitmap = null;
    public short lastCommand = 0;
    public int frameCount = 0;

    /**
     * Set while a frame task submitted to {@link ExecutorHolder#callbackExecutor} is
     * outstanding, so that only one frame task is queued at a time.
     */
    public boolean busy = false;
    public boolean paused = false;

    /**
     * Clears the paused flag and posts the start request for all sessions.
     */
    @Override
    public void onStart() {
        // paused is cleared before the task is posted, so the task sees the new value.
        this.paused = false;
        ExecutorHolder.callbackExecutor.execute(new FrameBufferTask(this, 0));
    }

    /**
     * Sets the paused flag and posts the stop request for all sessions.
     */
    @Override
    public void onStop() {
        // paused is set before the stop task is posted.
        this.paused = true;
        ExecutorHolder.callbackExecutor.execute(new FrameBufferTask(this, 1));
    }

    /**
     * Called by the WebRTC thread for every frame.
     *
     * If no frame submission is outstanding and at least one session is registered,
     * retains the frame, posts a task for it to the background executor and marks
     * the submission as in-flight.
     *
     * @param frame the frame from the WebRTC stack
     */
    @Override
    public void onFrame(VideoFrame frame) {
        // Drop the frame if already busy, no sessions are active, or the frame itself is null.
        if (!this.busy && !this.sessions.isEmpty() && frame != null) {
            // Retain the frame so its buffer is not released while the background task runs.
            this.busy = true;
            frame.retain();
            // Within this class only onFrame sets busy, and nothing here clears it.
            ExecutorHolder.callbackExecutor.execute(new FrameTilesTask(this, 9, frame));
        }
    }

}
