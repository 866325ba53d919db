package com.brarivio.BrariVio.utilities;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.location.GeofencingEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Our service to handle Geofence transitions. This class receives geofence transitions and,
 * on entering a geofence, requests a geo notification from the web service.
 */
public class GeofenceTransitionsIntentService extends IntentService {


    /**
     * Constructor. Initialize an instance of the intent service.
     */
    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }


    /**
     * Invoked when a geofence transition is delivered.
     * On an enter transition with a known triggering location, it requests a geo notification.
     * @param intent The Intent supplied to startService(Intent), as given.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("INFO", "Geofence Intent Service Was Triggered!");
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if((geofencingEvent != null) && (geofencingEvent.getTriggeringLocation() != null)) {
            List<com.google.android.gms.location.Geofence> geofenceList = geofencingEvent.getTriggeringGeofences();
            // This takes the first triggering geofence without a size check, and before the error
            // check below. The value is not used afterwards.
            com.google.android.gms.location.Geofence geofence = geofenceList.get(0);
        }
        // An event built from an intent with no geofencing data, or an event carrying an error
        // code, stops here before any transition is read.
        if((geofencingEvent == null) || geofencingEvent.hasError()){
            //Geofencing event is null or triggered error...
            Log.e("ERROR", "Geofencing Event Error Code [" + (geofencingEvent != null ? geofencingEvent.getErrorCode() : "none") + "]");
            return;
        }
        //Geofence transitions can be of various types e.g. Enter, Exit or Dwell...
        //Currently, we are only interested in Enter events...
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        // Only enter transitions reach the web request. The fences are registered for ENTER only,
        // so other types are ignored.
        if(geofenceTransition == com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER) {
            if(geofencingEvent.getTriggeringLocation() != null) {
                Log.i("INFO", "Entered Geofence at Location [" + geofencingEvent.getTriggeringLocation().toString() + "]");
                requestGeoNotification();
            }
        }
    }


    /**
     * requestGeoNotification. Call web service and request geo notification...
     */
    private void requestGeoNotification() {
        Log.i("INFO", "Send Request to Geo Notification Service");
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getAppDeviceId();
        // If no location was ever saved, the request carries an empty locationid rather than being
        // skipped.
        String locationId = prefs.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        //Call web service and request geo notification for this customer (device) at current location...
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("deviceid", deviceId);
        params.put("locationid", locationId);
        //Invoke asynchronous web service...
        String url = "https://ws.orderservice.example/ws/mobile/requestgeonotification.php";
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                //Request POSTed successfully to server...
                Log.i("INFO", "Web Service Response (Request Geo Notification) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //Error occurred sending request to web service...
                Log.i("INFO", "Error in Web Service Response (Request Geo Notification)... Error Message [" + error.getMessage() + "]");
            }
        };
        // Volley's JsonObjectRequest sends a POST whenever a JSON body is supplied. The response
        // is queued on the shared request queue, and only logging happens in the listeners.
        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(params), successListener, errorListener);
        // Caching is disabled so that every entry into the geofence produces a fresh server call.
        request.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }
}
