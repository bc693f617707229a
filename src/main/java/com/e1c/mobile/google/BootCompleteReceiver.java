/*
 * Re-registers the stored geofences after the device finishes booting. It acts only on the
 * boot-completed action and only when the availability check returns 0. Every entry in the
 * "geofences.dat" preferences is decoded with GeofenceTools.decodeGeofence and rebuilt the way
 * addMonitoredRegion builds a region. All of them are sent in a single add request that carries
 * the shared transition PendingIntent.
 */
package com.e1c.mobile.google;

import availability.AvailabilityHolder;
import availability.Constants;

import apiclient.ApiClient;
import apiclient.ApiOptions;
import apiclient.Settings;

import apicall.RequestBuilder;

import checks.Preconditions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import geofencing.GeofenceBuilder;
import geofencing.GeofenceConstants;
import geofencing.GeofenceRequest;

import legacy.BaseReceiver;

import location.Geofence;
import location.GeofencingApi;
import location.GeofencingClient;

import remote.AddGeofencesCall;

import java.util.ArrayList;
import java.util.Map;

public class BootCompleteReceiver extends BaseReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored.
        if ((intent != null) && (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))) {

            if (AvailabilityHolder.checker.checkAvailability(context, Constants.MIN_VERSION) == 0) {
                final ArrayList geofenceList = new ArrayList();
                SharedPreferences prefs = context.getSharedPreferences("geofences.dat", Context.MODE_PRIVATE);

                Map<String, ?> allset = prefs.getAll();

                for (Map.Entry<String, ?> entries : allset.entrySet()) {

                    // Entries that fail to decode come back as null and are skipped.
                    GeofenceTools.SimpleGeofence gf = GeofenceTools.decodeGeofence(prefs.getString(entries.getKey(), null));

                    if (gf != null) {
                        GeofenceBuilder geofenceBuilder = new GeofenceBuilder();
                        String requestId = gf.getGeofenceID();
                        Preconditions.checkNotNull(requestId, "Request ID can't be set to null");
                        geofenceBuilder.requestId = requestId;
                        geofenceBuilder.setCircularRegion(gf.getLatitude(), gf.getLongitude(), gf.getRadius());
                        // Same expiration value as addMonitoredRegion uses, so restored geofences
                        // match those added at run time.
                        geofenceBuilder.expirationDuration = -1L;
                        geofenceList.add(geofenceBuilder.build());
                    }
                }

                // With nothing decoded no request is made.
                if (geofenceList.size() > 0) {
                    int transitionFlag = GeofenceConstants.ENTER_AND_EXIT;
                    // No activity is passed here, unlike the client in GeofenceTools.
                    ApiClient client = new GeofencingClient(context, null, GeofencingApi.API, ApiOptions.NO_OPTIONS, Settings.DEFAULT);

                    ArrayList requestGeofences = new ArrayList();
                    for (Object geofence : geofenceList) {
                        Preconditions.checkArgument("Geofence must be created using Geofence.Builder.", geofence instanceof Geofence);
                        requestGeofences.add(geofence);
                    }
                    Preconditions.checkArgument("No geofence has been added to this request.", !requestGeofences.isEmpty());
                    GeofenceRequest request = new GeofenceRequest(new ArrayList(requestGeofences), 1, null);
                    PendingIntent transitionIntent = GeofenceTools.getTransitionIntent(context);

                    RequestBuilder requestBuilder = new RequestBuilder();
                    requestBuilder.autoResolve = true;
                    requestBuilder.call = new AddGeofencesCall(request, transitionIntent);
                    requestBuilder.methodKey = 2424;
                    // No listeners are attached to the returned task, so neither success nor
                    // failure is reported.
                    client.submit(1, requestBuilder.build());
                }
            }
        }
    }
}
