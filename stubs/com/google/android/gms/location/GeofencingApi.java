// Stand-in for Google Play services' GeofencingApi: the geofences registered with the device's
// location service. The stand-in keeps them in memory (readable by a test) and, when a test
// reports where the device is, delivers the transition to the PendingIntent they were registered
// with, as the location service would.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

/**
 * In Play services GeofencingApi is an interface; here it is a class with static lists, so tests
 * reach its hooks directly.
 */
public class GeofencingApi {

    private static final List<Geofence> fences = new ArrayList<Geofence>();
    private static final List<PendingIntent> targets = new ArrayList<PendingIntent>();

    GeofencingApi() {
    }

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        if (client == null || !client.isConnected()) {
            return new PendingResult<Status>(new Status(Status.API_NOT_CONNECTED, "API_NOT_CONNECTED"));
        }
        synchronized (fences) {
            for (Geofence geofence : request.getGeofences()) {
                // A fence added again under the same id replaces the earlier one.
                for (int i = fences.size() - 1; i >= 0; i--) {
                    if (fences.get(i).getRequestId().equals(geofence.getRequestId())) {
                        fences.remove(i);
                        targets.remove(i);
                    }
                }
                fences.add(geofence);
                targets.add(pendingIntent);
            }
        }
        return new PendingResult<Status>(new Status(Status.SUCCESS, "SUCCESS"));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        if (client == null || !client.isConnected()) {
            return new PendingResult<Status>(new Status(Status.API_NOT_CONNECTED, "API_NOT_CONNECTED"));
        }
        synchronized (fences) {
            for (int i = fences.size() - 1; i >= 0; i--) {
                if (targets.get(i).equals(pendingIntent)) {
                    fences.remove(i);
                    targets.remove(i);
                }
            }
        }
        return new PendingResult<Status>(new Status(Status.SUCCESS, "SUCCESS"));
    }

    // Test hook: the geofences registered now.
    public static List<Geofence> getRegisteredGeofences() {
        synchronized (fences) {
            return new ArrayList<Geofence>(fences);
        }
    }

    // Test hook: forgets every registered geofence and every undelivered event.
    public static void reset() {
        synchronized (fences) {
            fences.clear();
            targets.clear();
        }
        GeofencingEvent.clearPending();
    }

    // Test hook: the device is at the given location and makes the given transition. Every
    // registered fence that watches that transition (and, for ENTER, contains the location) is
    // triggered; each PendingIntent gets one event listing its triggered fences. Returns the
    // number of PendingIntents sent. The service started by the PendingIntent reads the event
    // back with GeofencingEvent.fromIntent.
    public static int deliverTransition(Context context, int transition, Location location) {
        List<PendingIntent> sentTo = new ArrayList<PendingIntent>();
        List<List<Geofence>> triggeredPerTarget = new ArrayList<List<Geofence>>();
        synchronized (fences) {
            for (int i = 0; i < fences.size(); i++) {
                Geofence geofence = fences.get(i);
                if ((geofence.getTransitionTypes() & transition) == 0) {
                    continue;
                }
                if (transition == Geofence.GEOFENCE_TRANSITION_ENTER
                        && !geofence.contains(location.getLatitude(), location.getLongitude())) {
                    continue;
                }
                int index = sentTo.indexOf(targets.get(i));
                if (index < 0) {
                    sentTo.add(targets.get(i));
                    triggeredPerTarget.add(new ArrayList<Geofence>());
                    index = sentTo.size() - 1;
                }
                triggeredPerTarget.get(index).add(geofence);
            }
        }
        for (int i = 0; i < sentTo.size(); i++) {
            Intent fillIn = GeofencingEvent.queue(transition, triggeredPerTarget.get(i), location);
            try {
                sentTo.get(i).send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                Log.e("GeofencingApi", "PendingIntent was cancelled", e);
            }
        }
        return sentTo.size();
    }
}
