// Stand-in for Google Play services' GeofencingEvent: the geofence transition that the location
// service sent to the app's PendingIntent. The stand-in's GeofencingApi keeps each event it
// sends and marks the fill-in Intent with the event's number; fromIntent reads the event back
// from that mark. When the PendingIntent is immutable the mark cannot reach the service, so
// fromIntent then takes the oldest event not yet read.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingEvent {

    private static final String EXTRA_EVENT_NUMBER = "com.google.android.gms.location.EXTRA_GEOFENCING_EVENT_NUMBER";
    private static final int NO_ERROR = -1;

    private static final Map<Integer, GeofencingEvent> pending = new LinkedHashMap<Integer, GeofencingEvent>();
    private static int nextNumber = 1;

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences, Location triggeringLocation) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        synchronized (pending) {
            int number = intent.getIntExtra(EXTRA_EVENT_NUMBER, 0);
            GeofencingEvent event = pending.remove(number);
            if (event == null && number == 0 && !pending.isEmpty()) {
                event = pending.remove(pending.keySet().iterator().next());
            }
            if (event != null) {
                return event;
            }
        }
        // An intent that carries no transition: no error, no transition, no fences, no location.
        return new GeofencingEvent(NO_ERROR, -1, null, null);
    }

    public boolean hasError() {
        return errorCode != NO_ERROR;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }

    // Keeps an event for fromIntent and returns the fill-in Intent that marks it.
    static Intent queue(int transition, List<Geofence> geofences, Location location) {
        synchronized (pending) {
            int number = nextNumber++;
            pending.put(number, new GeofencingEvent(NO_ERROR, transition, new ArrayList<Geofence>(geofences), location));
            return new Intent().putExtra(EXTRA_EVENT_NUMBER, number);
        }
    }

    static void clearPending() {
        synchronized (pending) {
            pending.clear();
        }
    }
}
