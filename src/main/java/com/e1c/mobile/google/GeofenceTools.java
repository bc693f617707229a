/*
 * Keeps geofences in memory and mirrors them in the "geofences.dat" preferences, keyed by id and
 * holding Base64 Java-serialized SimpleGeofence values. The constructor loads the stored entries.
 * Add and remove requests go through a GeofencingClient, and only their success handlers change
 * the list and the preferences. Every outcome is reported to native code with operationId.
 * clearMonitoredRegions and removeMonitoredRegion fill pendingRemovals before calling
 * removeGeofencesById, and its success handler drops exactly those objects.
 */
package com.e1c.mobile.google;

import executor.ExecutorWrapper;

import apiclient.ApiOptions;
import apiclient.Settings;

import apicall.RequestBuilder;

import checks.Preconditions;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import geofencing.GeofenceBuilder;
import geofencing.GeofenceConstants;
import geofencing.GeofenceRequest;

import location.Geofence;
import location.GeofencingApi;
import location.GeofencingClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executor;

import remote.AddGeofencesCall;
import remote.RemoveGeofencesCall;

import tasks.LifecycleHelper;
import tasks.ListenerRegistration;
import tasks.MainThread;
import tasks.OnFailureListener;
import tasks.OnSuccessListener;
import tasks.Task;

class GeofenceTools {
    /**
     * The stored form of a geofence. Stored entries are serialized instances of this class, so
     * changing its fields can make old entries fail to decode. decodeGeofence then returns null
     * and callers skip them.
     */
    public static class SimpleGeofence implements Serializable {
        public final String geofenceId;

        public final double latitude;

        public final double longitude;

        public final float radius;

        public final String data;

        public final String presentation;

        public final String monitorGroup;

        public SimpleGeofence(String geofenceID, double latitude, double longitude, float radius, String data, String presentation, String monitorGroup) {
            this.geofenceId = geofenceID;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.data = data;
            this.presentation = presentation;
            this.monitorGroup = monitorGroup;
        }

        public String getGeofenceID() {
            return geofenceId;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public float getRadius() {
            return radius;
        }

        public String getGeofenceData() {
            return data;
        }

        public String getGeofencePresentation() {
            return presentation;
        }

    }

    /**
     * Static, so each constructor call overwrites it for every instance. Callbacks report whatever
     * value is current when they run.
     */
    public static long operationId;
    public final GeofencingClient geofencingClient;
    public final Activity activity;
    public final SharedPreferences prefs;
    /**
     * Loaded at construction and changed only by the success handlers.
     */
    public final ArrayList<SimpleGeofence> geofences = new ArrayList<>();
    public PendingIntent transitionIntent;

    /**
     * Reads every stored entry and skips those that fail to decode.
     */
    public GeofenceTools(Activity act, long opId) {
        activity = act;
        operationId = opId;
        int transitionFlag = GeofenceConstants.ENTER_AND_EXIT;
        geofencingClient = new GeofencingClient(act, act, GeofencingApi.API, ApiOptions.NO_OPTIONS, Settings.DEFAULT);

        prefs = act.getSharedPreferences("geofences.dat", Context.MODE_PRIVATE);
        Map<String, ?> allset = prefs.getAll();

        for (Map.Entry<String, ?> entries : allset.entrySet()) {

            GeofenceTools.SimpleGeofence gf = GeofenceTools.decodeGeofence(prefs.getString(entries.getKey(), null));

            if (gf != null) {
                geofences.add(gf);
            }
        }
    }

    /**
     * Builds an explicit broadcast to GeofenceReceiver with request code 0 and
     * FLAG_UPDATE_CURRENT, so the boot receiver and instances get matching PendingIntents.
     */
    public static PendingIntent getTransitionIntent(Context context) {
        Intent intent = new Intent(context, GeofenceReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 and later require an explicit mutability flag
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    /**
     * Read when the removal success callback runs, not when the request is submitted.
     */
    public ArrayList pendingRemovals;
    public SimpleGeofence lastGeofence;

    /**
     * Any exception, from null input, bad Base64 or an object of another class, is printed and
     * gives null.
     */
    public static SimpleGeofence decodeGeofence(String serizl) {
        SimpleGeofence gf = null;
        try {
            byte[] b = Base64.decode(serizl, Base64.DEFAULT);
            java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(b);
            java.io.ObjectInputStream ois = new java.io.ObjectInputStream(bais);
            Object value = ois.readObject();
            gf = (SimpleGeofence) value;
            ois.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gf;
    }

    /**
     * An unknown id gives null, because the null preference value fails to decode.
     */
    public static Object getMonitoredRegion(Context context, String geofenceId) {
        SharedPreferences prefs = context.getSharedPreferences("geofences.dat", Context.MODE_PRIVATE);
        return decodeGeofence(prefs.getString(geofenceId, null));
    }

    /**
     * At most 100 regions in all: with 97 stored, a count of 3 gives true and 4 gives false.
     */
    public boolean checkRegionsAddingPossibility(int count) {
        return (100 - geofences.size()) >= count;
    }

    public static native void NativeOnOperationFinished(long id, boolean success);

    /**
     * The success handler keeps the region of its own call, so several adds may be pending at a
     * time.
     */
    public void addMonitoredRegion(String geofenceID, double latitude, double longitude, double radius, String data, String presentation, String monitorGroup) {

        // The radius is narrowed to float for storage and for the circular region.
        lastGeofence = new SimpleGeofence(geofenceID, latitude, longitude, (float) radius, data, presentation, monitorGroup);

        ArrayList geofenceList = new ArrayList();

        GeofenceBuilder geofenceBuilder = new GeofenceBuilder();
        String requestId = lastGeofence.getGeofenceID();
        Preconditions.checkNotNull(requestId, "Request ID can't be set to null");
        geofenceBuilder.requestId = requestId;
        geofenceBuilder.setCircularRegion(lastGeofence.getLatitude(), lastGeofence.getLongitude(), lastGeofence.getRadius());
        geofenceBuilder.expirationDuration = -1L;
        geofenceList.add(geofenceBuilder.build());

        ArrayList requestGeofences = new ArrayList();
        for (Object geofence : geofenceList) {
            Preconditions.checkArgument("Geofence must be created using Geofence.Builder.", geofence instanceof Geofence);
            requestGeofences.add(geofence);
        }
        Preconditions.checkArgument("No geofence has been added to this request.", !requestGeofences.isEmpty());
        GeofenceRequest request = new GeofenceRequest(new ArrayList(requestGeofences), 1, null);

        // Created lazily once per instance and reused for later adds.
        if (transitionIntent == null) {
            transitionIntent = getTransitionIntent(activity);
        }

        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.autoResolve = true;
        requestBuilder.call = new AddGeofencesCall(request, transitionIntent);
        requestBuilder.methodKey = 2424;
        // The returned task is watched below; nothing is stored before it succeeds.
        Task geofencingTask = geofencingClient.submit(1, requestBuilder.build());

        // the region of this call, also when another add follows before the answer
        final SimpleGeofence added = lastGeofence;
        OnSuccessListener successListener = new OnSuccessListener() {
            @Override
            public void onSuccess(Object o) {
                // Memory and preferences change only after the service accepts the geofence.
                // commit writes synchronously before native code is told.
                // A geofence added again under its id replaces the one kept before.
                for (int i = geofences.size() - 1; i >= 0; i--)
                    if (geofences.get(i).getGeofenceID().equals(added.getGeofenceID()))
                        geofences.remove(i);
                geofences.add(added);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(added.getGeofenceID(), GeofenceTools.geofenceToBase64(added));
                editor.commit();
                NativeOnOperationFinished(operationId, true);
            }
        };
        ExecutorWrapper mainExecutor = MainThread.EXECUTOR;
        ListenerRegistration successRegistration = new ListenerRegistration((Executor) mainExecutor, successListener);
        geofencingTask.listeners.add(successRegistration);
        // Both callbacks run on MainThread.EXECUTOR and are also registered with the activity's
        // LifecycleHelper.
        LifecycleHelper.of(activity).register(successRegistration);
        geofencingTask.flushListeners();

        OnFailureListener failureListener = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // On failure memory and preferences stay unchanged.
                NativeOnOperationFinished(operationId, false);
            }
        };
        ListenerRegistration failureRegistration = new ListenerRegistration((Executor) mainExecutor, failureListener);
        geofencingTask.listeners.add(failureRegistration);
        LifecycleHelper.of(activity).register(failureRegistration);
        geofencingTask.flushListeners();
    }

    /**
     * Inverse of decodeGeofence; it gives null on IOException.
     */
    private static String geofenceToBase64(SimpleGeofence gf) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(gf);
            byte[] b = baos.toByteArray();
            String s = Base64.encodeToString(b, Base64.DEFAULT);
            return s;
        }catch (IOException ioe) {
            return null;
        }
    }

    /**
     * Sends one remove request with method key 2425 for all the ids. An empty list reports failure
     * at once without a request.
     */
    public final void removeGeofencesById(ArrayList<String> ids) {
        if (ids.size() > 0) {
            GeofencingClient geofencingClient = this.geofencingClient;
            RequestBuilder requestBuilder = new RequestBuilder();
            requestBuilder.autoResolve = true;
            requestBuilder.call = new RemoveGeofencesCall(14, ids);
            requestBuilder.methodKey = 2425;
            Task geofencingTask = geofencingClient.submit(1, requestBuilder.build());

            OnSuccessListener successListener = new OnSuccessListener() {
                @Override
                public void onSuccess(Object o) {
                    // list.remove relies on equals, which SimpleGeofence does not override. This
                    // works because pendingRemovals holds the very objects taken from geofences.
                    // Each removal is committed separately.
                    for (Object orem : pendingRemovals) {
                        SimpleGeofence rem = (SimpleGeofence) orem;
                        geofences.remove(rem);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove(rem.getGeofenceID());
                        editor.commit();
                    }
                    NativeOnOperationFinished(operationId, true);
                }
            };
            ExecutorWrapper mainExecutor = MainThread.EXECUTOR;
            ListenerRegistration successRegistration = new ListenerRegistration((Executor) mainExecutor, successListener);
            geofencingTask.listeners.add(successRegistration);
            LifecycleHelper.of(activity).register(successRegistration);
            geofencingTask.flushListeners();

            GeofenceFailureListener failureListener = new GeofenceFailureListener();
            ListenerRegistration failureRegistration = new ListenerRegistration((Executor) mainExecutor, (OnFailureListener) failureListener);
            geofencingTask.listeners.add(failureRegistration);
            LifecycleHelper.of(activity).register(failureRegistration);
            geofencingTask.flushListeners();
        } else {
            // empty ids
            NativeOnOperationFinished(operationId, false);
        }
    }

    /**
     * Collects every region of the group. An empty group leads to a failure report from
     * removeGeofencesById.
     */
    public void clearMonitoredRegions(String monitorGroup) {
        pendingRemovals = new ArrayList();
        ArrayList<String> geofencesToRemove = new ArrayList();
        for (SimpleGeofence gf : geofences) {
            // Group matching is exact and case-sensitive.
            if (gf.monitorGroup.contentEquals(monitorGroup)) {
                geofencesToRemove.add(gf.getGeofenceID());
                pendingRemovals.add(gf);
            }
        }

        removeGeofencesById(geofencesToRemove);
    }

    /**
     * Returns a sorted copy of the group's regions as a SimpleGeofence array; the stored list is
     * not reordered.
     */
    public Object[] getMonitoredRegions(String monitorGroup) {
        ArrayList geofences = new ArrayList();
        for (SimpleGeofence gf : this.geofences) {
            if (gf.monitorGroup.contentEquals(monitorGroup)) {
                geofences.add(gf);
            }
        }
        Collections.sort(geofences, new GeofenceIdComparator());
        SimpleGeofence[] array = new SimpleGeofence[geofences.size()];
        geofences.toArray(array);
        return array;
    }

    /**
     * Ids with no stored region are skipped. An id repeated in the input is queued twice, and if
     * nothing matches, failure is reported.
     */
    public void removeMonitoredRegion(String[] ids) {
        pendingRemovals = new ArrayList();
        ArrayList<String> geofencesToRemove = new ArrayList();

        for (String id : ids) {
            for (SimpleGeofence gf : geofences) {
                if (id.contentEquals(gf.getGeofenceID())) {
                    geofencesToRemove.add(id);
                    pendingRemovals.add(gf);
                }
            }
        }
        removeGeofencesById(geofencesToRemove);
    }
}
