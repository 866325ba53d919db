/*
 * Keeps one circular geofence registered with Google Play services, using the latitude, longitude
 * and radius read from the app content JSON, so that entering the area starts
 * GeofenceTransitionsIntentService. configureGeofence runs in two phases. Without a connected
 * client it builds one and connects, and onConnected then calls configureGeofence again. That
 * second call removes the geofences tied to the shared PendingIntent and only afterwards adds the
 * new one. Both the reconnect path and the add step require ACCESS_FINE_LOCATION; without it
 * nothing is registered.
 */
package com.brarivio.BrariVio.utilities;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

public class GeofenceConfigurationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    // Singleton
    private static GeofenceConfigurationManager instance = null;

    /**
     * Built by configureGeofence whenever it is null or not connected; once connected it is reused
     * for both removal and addition.
     */
    private GoogleApiClient googleApiClient = null;

    private GeofenceConfigurationManager() {
        Log.i("INFO", "Created Geofence Configuration Manager");
    }

    /**
     * Created lazily on the first call and then shared by every caller.
     */
    public static GeofenceConfigurationManager getInstance() {

        if (instance == null) {
            instance = new GeofenceConfigurationManager();
        }
        return instance;
    }

    public void configureGeofence() {

        Log.i("INFO", "Configure Geofence");

        // If the Google API Client is Connected, configure the Geofence...
        if ((googleApiClient != null) && (googleApiClient.isConnected())) {

            Log.i("INFO", "Ready to Remove Existing Geofence");
            // Removing by PendingIntent clears every geofence registered with the same intent, so
            // changed coordinates replace the old fence instead of adding a second one. The add
            // runs in the callback whatever the status, so a failed or empty removal, as on the
            // first run, still proceeds.
            LocationServices.GeofencingApi.removeGeofences(
                    googleApiClient,
                    getGeofenceTransitionPendingIntent()

            ).setResultCallback(new ResultCallback<Status>() {

                @Override
                public void onResult(Status status) {

                    Log.i("INFO", "Remove Geofence Request Completed... Success [" + status.isSuccess() + "], Message [" + status.getStatusMessage() + "], Code [" + status.getStatusCode() + "]");
                    addGeofence();
                }

            });

        } else {

            // Build the Google API Client
            googleApiClient = new GoogleApiClient.Builder(AppManager.getInstance())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            // Perform the Connection
            googleApiClient.connect();
        }
    }

    /**
     * Without fine location permission this returns silently; the removal has already run by then,
     * so no fence remains.
     */
    private void addGeofence() {

        Log.i("INFO", "Add New Geofence");

        // Only proceed if fine location permission has been granted
        if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            String latitude = null;
            String longitude = null;
            String radiusMeters = null;

            try {
                // getString turns a JSON number into its text and a JSON null into the string
                // "null", so the check below also rejects that text. A missing geofence object or
                // key throws, which leaves the later values null.
                latitude = AppManager.getInstance().appContent.getJSONObject("geofence").getString("latitude").toString();
                longitude = AppManager.getInstance().appContent.getJSONObject("geofence").getString("longitude").toString();
                radiusMeters = AppManager.getInstance().appContent.getJSONObject("geofence").getString("radiusMeters").toString();

                Log.i("INFO", "Got Geofence Data from JSON App Content... Latitude [" + latitude + "], Longitude [" + longitude + "], Radius Meters [" + radiusMeters + "]");

            } catch (Exception e) {
                Log.e("ERROR", "Exception Occurred Getting Geofence Parameters... Message [" + e.getMessage() + "]");
            }

            if ((latitude != null && longitude != null && radiusMeters != null) && (!latitude.equals("null") && !longitude.equals("null") && !radiusMeters.equals("null"))) {

                Log.i("INFO", "Ready to Add New Geofence... Latitude [" + latitude + "], Longitude [" + longitude + "], Radius Meters [" + radiusMeters + "]");

                GeofencingRequest geofencingRequest;
                try {
                    // Non-numeric text such as "abc" makes parseDouble or parseFloat throw; the
                    // method then returns with the old fence already removed and nothing added.
                    geofencingRequest = getGeofencingRequest(latitude, longitude, radiusMeters);
                } catch (NumberFormatException e) {
                    Log.e("ERROR", "Invalid Geofence Parameters... Message [" + e.getMessage() + "]");
                    return;
                }

                LocationServices.GeofencingApi.addGeofences(
                        googleApiClient,
                        geofencingRequest,
                        getGeofenceTransitionPendingIntent()

                ).setResultCallback(new ResultCallback<Status>() {

                    @Override
                    public void onResult(Status status) {

                        Log.i("INFO", "Add Geofence Request Completed... Success [" + status.isSuccess() + "], Message [" + status.getStatusMessage() + "], Code [" + status.getStatusCode() + "]");
                    }

                });

            } else {
                // Nothing to do - absence of a geofence just means the app will not monitor for entry into it
                Log.i("INFO", "No Geofence Defined by User... Nothing to Monitor...");
            }
        }
    }

    /**
     * Builds a request for one circular fence that reports entry only and never expires.
     * INITIAL_TRIGGER_ENTER also fires at once if the device is already inside when the fence is
     * added.
     */
    private GeofencingRequest getGeofencingRequest(String latitudeStr, String longitudeStr, String radiusMetersStr) {

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        ArrayList geofenceList = new ArrayList<Geofence>();

        // The ID is the raw input text joined by dashes; for example, 12.5, 45.25 and 100 give
        // "12.5-45.25-100".
        String id = latitudeStr+"-"+longitudeStr+"-"+radiusMetersStr;
        double latitude = Double.parseDouble(latitudeStr);
        double longitude = Double.parseDouble(longitudeStr);
        float radiusMeters = Float.parseFloat(radiusMetersStr);

        Geofence geofence = new Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(latitude, longitude, radiusMeters)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();

        geofenceList.add(geofence);

        Log.i("INFO", "Creating Geofencing Request... Latitude [" + latitude + "], Longitude [" + longitude + "], Radius Meters [" + radiusMeters + "]");
        builder.addGeofences(geofenceList);

        return builder.build();
    }

    /**
     * The same explicit intent and request code 0 give the same PendingIntent each time, so the
     * removal in configureGeofence matches what addGeofence registered. FLAG_MUTABLE lets Play
     * services add the geofencing event data to the intent when it fires.
     */
    private PendingIntent getGeofenceTransitionPendingIntent() {

        Intent intent = new Intent(AppManager.getInstance(), GeofenceTransitionsIntentService.class);
        return PendingIntent.getService(AppManager.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    // Implementation of GoogleApiClient.ConnectionCallbacks
    @Override
    public void onConnected(Bundle bundle) {
        // Second phase of configureGeofence: with permission it calls configureGeofence again,
        // which now takes the connected branch. Without permission the client stays connected and
        // nothing is registered.
        Log.i("INFO", "[GeofenceConfigurationManager] Google API Services Connection Success");

        // Only proceed if fine location permission has been granted
        if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            configureGeofence();
        }
    }

    // Implementation of GoogleApiClient.ConnectionCallbacks
    @Override
    public void onConnectionSuspended(int i) {
        // Only logged; nothing is re-registered here.
        Log.i("INFO","[GeofenceConfigurationManager] Google API Services Connection Suspended... Cause ["+i+"]");
    }

    // Implementation of GoogleApiClient.OnConnectionFailedListener
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logged; the unconnected client stays in googleApiClient, so the next
        // configureGeofence call builds and connects a fresh one.
        Log.i("INFO","[GeofenceConfigurationManager] Google API Services Connection Failed... Error ["+connectionResult.getErrorMessage()+"]");
    }

}
