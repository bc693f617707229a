/*
 * Base camera event handler that ignores close, disconnect, error, freeze and opening events;
 * subclasses cannot override these and must supply any other interface callbacks.
 */
package com.e1c.mobile;

import org.webrtc.CameraVideoCapturer;

public abstract class CameraEventsAdapter implements CameraVideoCapturer.CameraEventsHandler {
    @Override
    public final void onCameraClosed() {
    }

    @Override
    public final void onCameraDisconnected() {
    }

    @Override
    public final void onCameraError(String error) {
    }

    @Override
    public final void onCameraFreezed(String error) {
    }

    @Override
    public final void onCameraOpening(String cameraName) {
    }
}
