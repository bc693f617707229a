/*
 * Sorts SimpleGeofence regions in ascending order of their ids, comparing the first region's id to
 * the second's with compareTo.
 */
package com.e1c.mobile.google;

import java.util.Comparator;

/**
 * Orders geofences by id.
 */
class GeofenceIdComparator implements Comparator<GeofenceTools.SimpleGeofence> {

    @Override
    public int compare(GeofenceTools.SimpleGeofence a, GeofenceTools.SimpleGeofence b) {
        return a.getGeofenceID().compareTo(b.getGeofenceID());
    }
}
