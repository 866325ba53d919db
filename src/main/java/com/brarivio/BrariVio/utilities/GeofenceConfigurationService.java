package com.brarivio.BrariVio.utilities;

import android.Manifest;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

/**
 * Geofence Configuration Service.
 * As the service is triggered for the first time in a new store, it removes the old geofence
 * then it requests a new geofence based on the new store's latitude/longitude and monitoring radius
 * defined in the app content.
 *
 */
public class GeofenceConfigurationService extends IntentService implements
                                                                GoogleApiClient.ConnectionCallbacks,
                                                                GoogleApiClient.OnConnectionFailedListener {

    /**
     * Created on each onHandleIntent call and released in onDestroy. Callbacks run on this
     * service's instance, so the client must outlive the handler call.
     */
    private GoogleApiClient googleApiClient;


    /**
     * Constructor. Initialize an instance of the class.
     */
    public GeofenceConfigurationService() {
        super("GeofenceConfigurationService");
    }


    /**
     * Called to process incoming requests previously invoked with startService(...).
     * @param intent The Intent supplied to startService(Intent), as given.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("INFO", "Geofence Configuration Service Started...");
        //Create and connect to Google API client...
        googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Blocks the worker thread until the connection resolves. onConnected or
        // onConnectionFailed is invoked from here, and the geofence requests are then started
        // asynchronously after onHandleIntent returns.
        googleApiClient.blockingConnect();
    }


    /**
     *  onDestroy. Called by the system to notify a Service that is no longer used and is being removed.
     */
    @Override
    public void onDestroy() {
        Log.i("INFO", "Geofence Configuration Service Destroyed...");
        //Disconnect from Google API client...
        if(googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }


    /**
     * onConnected. This method is invoked upon completing successful connection to Google API client.
     * @param bundle Bundle of data provided to clients by Google Play services. May be null.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.i("INFO", "Google API Services Connection Success");
        // Without fine location permission nothing is removed or added, and the service does
        // nothing beyond logging.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.i("INFO", "Ready to Remove Existing Geofence");
            //Remove geofence first.
            if(googleApiClient.isConnected()){
                // The same PendingIntent is used for removal and for adding. Removing by
                // PendingIntent clears every geofence registered with it, including the previous
                // store's fence.
                PendingResult<Status> request = LocationServices.GeofencingApi.removeGeofences(googleApiClient, getGeofenceTransitionPendingIntent());
                // The add step runs only from the removal callback, so a new fence is never
                // registered before the old one is cleared. It runs even when removal reports
                // failure, because the status is only logged.
                request.setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        Log.i("INFO", "Remove Geofence Request Completed... Success [" + status.isSuccess() + "], Message [" + status.getStatusMessage() + "], Code [" + status.getStatusCode() + "]");
                        //then add geofence using new store location...
                        addGeofence();
                    }
                });
            }
        }
    }


    /**
     * onConnectionSuspended. The connection to Google Play services was lost for some reason.
     * @param i The reason for the disconnection.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Log.i("INFO", "Google API Services Connection Suspended... Cause [" + i + "]");
    }


    /**
     * onConnectionFailed. The connection to Google Play services has failed.
     * @param connectionResult Result describing the failure.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i("INFO", "Google API Services Connection Failed... Error [" + connectionResult.getErrorMessage() + "]");
    }


    /**
     * addGeofence. Request geofence from location services...
     */
    private void addGeofence() {
        Log.i("INFO", "Add New Geofence");
        // This check is repeated because addGeofence runs later, from an asynchronous callback.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            //Must have app permission to access device location...
            String storeLatitude = null;
            String storeLongitude = null;
            String storeMonitoringRadius = null;
            //Extract latitude, longitude and radius for current store from app content...
            try {
                storeLatitude = AppManager.getInstance().appContent.getJSONObject("geofence").getString("latitude").toString();
                storeLongitude = AppManager.getInstance().appContent.getJSONObject("geofence").getString("longitude").toString();
                storeMonitoringRadius = AppManager.getInstance().appContent.getJSONObject("geofence").getString("radiusMeters").toString();
                Log.i("INFO", "Got Geofence Data from JSON App Content... Latitude [" + storeLatitude + "], Longitude ["
                        + storeLongitude + "], Radius Meters [" + storeMonitoringRadius + "]");
            } catch(Exception exc) {
                Log.e("ERROR", "Exception Occurred Getting Geofence Parameters... Message [" + exc.getMessage() + "]");
            }
            // optString-style reads of a JSON null give the literal text "null", so that text is
            // treated the same as a missing value. A missing key throws inside the try block and
            // leaves the variables null.
            if((storeLatitude != null) && (storeLongitude != null) && (storeMonitoringRadius != null) &&
                    !storeLatitude.equals("null") && !storeLongitude.equals("null") && !storeMonitoringRadius.equals("null")) {
                //Latitude, longitude and monitoring radius are defined. Create and submit new add geofence request for the new store (current location set by user)...
                //(only if all parameters are not null)
                Log.i("INFO", "Ready to Add New Geofence... Latitude [" + storeLatitude + "], Longitude [" + storeLongitude + "], Radius Meters [" + storeMonitoringRadius + "]");
                GeofencingRequest request = getGeofencingRequest(storeLatitude, storeLongitude, storeMonitoringRadius);
                PendingResult<Status> result = LocationServices.GeofencingApi.addGeofences(googleApiClient, request, getGeofenceTransitionPendingIntent());
                result.setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        Log.i("INFO", "Add Geofence Request Completed... Success [" + status.isSuccess() + "], Message [" + status.getStatusMessage() + "], Code [" + status.getStatusCode() + "]");
                    }
                });
            } else {
                Log.i("INFO", "No Geofence Defined by User... Nothing to Monitor...");
            }
        }
    }


    /**
     * getGeofencingRequest. Get a Geofencing request.
     * @param store_latitude Geographical latitude of store location to monitor.
     * @param store_longitude Geographical longitude of store location to monitor.
     * @param store_monitoring_radius Radius of store location to monitor.
     * @return a GeofencingRequest to be submitted to Google Play Services.
     */
    private GeofencingRequest getGeofencingRequest(String store_latitude, String store_longitude, String store_monitoring_radius) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With an initial ENTER trigger, a device already inside the circle when the fence is
        // added gets an enter transition immediately.
        builder.setInitialTrigger(com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER);
        //Build a circular region around the store...
        ArrayList<Geofence> fences = new ArrayList<Geofence>();
        // The request id combines the three raw strings. For example, "40.1", "-74.2" and "150"
        // give "40.1--74.2-150", so a changed radius yields a distinct id.
        String requestId = store_latitude + "-" + store_longitude + "-" + store_monitoring_radius;
        // This throws NumberFormatException if the content holds non-numeric text. Only null and
        // "null" are filtered out before this call.
        double latitude = Double.parseDouble(store_latitude);
        double longitude = Double.parseDouble(store_longitude);
        float radius = Float.parseFloat(store_monitoring_radius);
        Geofence geofenceRectangle = new Geofence.Builder()
                .setRequestId(requestId)
                .setCircularRegion(
                        latitude,
                        longitude,
                        radius
                )
                .setTransitionTypes(com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER)
                .setExpirationDuration(com.google.android.gms.location.Geofence.NEVER_EXPIRE)
                .build();
        Log.i("INFO", "Creating Geofencing Request... Latitude [" + latitude + "], Longitude [" + longitude + "], Radius Meters [" + radius + "]");
        fences.add(geofenceRectangle);
        builder.addGeofences(fences);
        return builder.build();
    }


    /**
     * getGeofenceTransitionPendingIntent. Gets a PendingIntent to send with a request to add Geofences.
     * Using a PendingIntent allows location services to deliver geofence transitions to
     * GeofenceTransitionsIntentService even after this service is gone.
     * @return A PendingIntent for the Intent to be assigned and fired by Location Services.
     */
    private PendingIntent getGeofenceTransitionPendingIntent() {
        Intent intent = new Intent(getApplicationContext(), GeofenceTransitionsIntentService.class);
        // Request code 0 together with an explicit component gives a stable PendingIntent
        // identity, which removeGeofences depends on to match the fence added earlier.
        return PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
