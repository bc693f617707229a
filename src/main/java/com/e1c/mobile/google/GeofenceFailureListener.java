/*
 * Failure callback for a location-service task: it passes the shared GeofenceTools.operationId,
 * read when the failure arrives, to the native engine with false.
 */
package com.e1c.mobile.google;

import tasks.OnFailureListener;

/**
 * Tells the engine that the location service refused an operation.
 */
class GeofenceFailureListener implements OnFailureListener {

    @Override
    public void onFailure(Exception e) {
        GeofenceTools.NativeOnOperationFinished(GeofenceTools.operationId, false);
    }
}
