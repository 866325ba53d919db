/*
 * Checks geofencing for a returning user at location L1. With fine location granted, loading the
 * content registers one geofence, and an entry transition starts GeofenceTransitionsIntentService,
 * which sends a geo-notification request for L1 and this device and records it on the backend
 * device. Without the permission, no geofence is registered after about a second. start must run
 * at the head of each test: it clears the recorded geofences, optionally grants the permission,
 * stores the location id and starts the tabs.
 */
package com.brarivio.BrariVio.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;

import com.brarivio.BrariVio.AppTest;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

import backend.Backend;

public class GeofenceTest extends AppTest {

    /** A returning user at location L1 starts the app; the content load configures the geofence. */
    static void start(boolean locationAllowed) {
        // Clears geofences recorded by earlier tests, so the size checks count only this start.
        GeofencingApi.reset();
        if (locationAllowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Committed before startTabs, so the location id is in place when the app starts.
        prefs().edit().putString("com.brarivio.BrariVio.KEY_LOCATION_ID", "L1").commit();
        startTabs();
    }

    @Test
    public void theContentsGeofenceIsRegisteredAndAnEntryRequestsAGeoNotification() {
        start(true);
        waitUntil(() -> GeofencingApi.getRegisteredGeofences().size() == 1);
        // The request id joins the content's latitude, longitude and a third value with hyphens;
        // the double hyphen comes before the negative longitude.
        assertEquals("40.7128--74.0060-500", GeofencingApi.getRegisteredGeofences().get(0).getRequestId());

        Location there = new Location("gps");
        there.setLatitude(40.7130);
        there.setLongitude(-74.0062);
        // The point lies close to the registered centre; the call returns how many geofences the
        // transition was delivered to, here 1.
        assertEquals(1, GeofencingApi.deliverTransition(RuntimeEnvironment.getApplication(), Geofence.GEOFENCE_TRANSITION_ENTER, there));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GeofenceTransitionsIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records a started service, so the test builds the service from the
        // captured intent and runs handleIntent itself.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, started).create().handleIntent();

        String path = "/ws/mobile/requestgeonotification.php";
        waitUntil(() -> !Backend.requests(path).isEmpty());
        Map<String, String> sent = Backend.requests(path).get(0);
        assertEquals("L1", sent.get("locationid"));
        String deviceId = AppManager.getInstance().getAppDeviceId();
        assertEquals(deviceId, sent.get("deviceid"));
        // The backend device's geoNotifications list becomes exactly ["L1"].
        waitUntil(() -> Arrays.asList("L1").equals(Backend.device(deviceId).get("geoNotifications")));
    }

    @Test
    public void noGeofenceWithoutTheLocationPermission() {
        start(false);
        // There is no state to wait for, so a fixed second of wall time gives the content load its
        // chance to register a geofence.
        long until = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > until);
        assertTrue(GeofencingApi.getRegisteredGeofences().isEmpty());
    }
}
