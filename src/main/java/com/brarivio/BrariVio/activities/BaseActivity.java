/*
 * Serves as the base activity that refreshes app state from a remote web service and keeps that
 * state in the AppManager singleton, a private SharedPreferences file and broadcast intents. Each
 * request method builds a URL or a JSON body from the saved email, location id, app id and device
 * id, then queues a Volley request on AppManager's shared queue. On success, the callback stores
 * the parsed JSON in an AppManager field, often persists it, and sends a broadcast action so other
 * components can react; failures are only logged. applicationDidBecomeActive, run from onRestart,
 * checks connectivity and fires the content, menu, history and device requests. Some callbacks
 * queue further requests, and responses arrive asynchronously in no fixed order.
 */
package com.brarivio.BrariVio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onesignal.OneSignal;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.GeofenceConfigurationManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance fields, so everything shared between these methods goes through AppManager,
 * the preferences file or broadcasts. Subclasses inherit both the lifecycle logging and the
 * web-service helpers.
 */
public class BaseActivity extends Activity {

    /**
     * The lifecycle overrides only call super and log, except onRestart, which also starts a full
     * refresh.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside BaseActivity onCreate... savedInstanceState is null [" + (savedInstanceState == null) + "]");
    }

    protected void onStart() {
        super.onStart();
        Log.i("INFO", "Inside BaseActivity onStart...");
    }

    protected void onPause() {
        super.onPause();
        Log.i("INFO", "Inside BaseActivity onPause...");
    }

    /**
     * Android calls onRestart only when a stopped activity returns to the foreground, never on
     * first creation. So the refresh below runs on each return from the background, tagged with
     * the restart source.
     */
    protected void onRestart() {
        super.onRestart();
        Log.i("INFO", "Inside BaseActivity onRestart...");
        // The source string is forwarded into the broadcasts for app content and menu items, so
        // receivers can tell a restart refresh from other refreshes.
        this.applicationDidBecomeActive("com.brarivio.BrariVio.SOURCE_RESTART");
    }

    protected void onResume() {
        super.onResume();
        Log.i("INFO", "Inside BaseActivity onResume...");
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("INFO", "Inside BaseActivity onSaveInstanceState...");
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i("INFO", "Inside BaseActivity onRestoreInstanceState...");
    }

    protected void onStop() {
        super.onStop();
        Log.i("INFO", "Inside BaseActivity onStop...");
    }

    protected void onDestroy() {
        super.onDestroy();
        Log.i("INFO", "Inside BaseActivity onDestroy...");
    }

    /**
     * Entry point for a foreground refresh. When online and an app id is known, it queues the app
     * content, menu item and push history requests, then either registers the device or logs
     * access, depending on whether a device id is stored. sourceAction is passed through to the
     * content and menu requests.
     */
    public void applicationDidBecomeActive(String sourceAction) {

        Log.i("INFO", "Application Did Become Active... Source [" + sourceAction + "]");

        // The offline branch shows an alert and skips both the requests and the active broadcast
        // below.
        if (this.isInternetActive()) {

            // With an empty app id no request is queued, but the active broadcast below is still
            // sent.
            if (!AppManager.getInstance().getAppId().isEmpty()) {
                // These three requests are queued back to back and may complete in any order; each
                // sends its own broadcast when its response lands.
                this.getAppContent(sourceAction);
                this.getMenuItems(sourceAction);
                this.getPushNotificationHistory();
                String appDeviceId = AppManager.getInstance().getAppDeviceId();
                // An empty device id means no registration has succeeded yet. createAppUserDevice
                // saves the id the server returns, so a later activation that finds it takes the
                // logAccess branch instead.
                if (appDeviceId.isEmpty()) {
                    // Create App User Device ID Here
                    this.createAppUserDevice();
                } else {
                    Log.i("INFO", "Loaded Device ID [" + appDeviceId + "]");
                    this.logAccess();
                }
            }

            // This is sent as soon as the requests are queued, not after their responses, so
            // receivers cannot rely on fresh data being present when it arrives.
            Intent intent = new Intent();
            intent.setAction("com.brarivio.BrariVio.APPLICATION_DID_BECOME_ACTIVE");
            sendBroadcast(intent);

        } else {
            // A single neutral OK button just dismisses the dialog; no retry is scheduled, so the
            // next refresh waits for another restart.
            AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setTitle("No Internet Connection");
            ad.setMessage("This app requires an active Internet connection to function. Please try again once your connection is restored.");
            ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            ad.show();
        }
    }

    /**
     * Starts from true and only turns false when the active network reports no capabilities or
     * lacks the internet capability. That capability means the network claims internet access, not
     * that the web service is reachable.
     */
    public boolean isInternetActive() {

        boolean internetActive = true;

        // toLowerCase makes the comparison case-insensitive, so "Samsung" and "SAMSUNG" both
        // match. On those devices the capability check is skipped entirely and the method always
        // returns true.
        if (!Build.MANUFACTURER.toLowerCase().equals("samsung")) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);

            if (networkCapabilities == null || !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                internetActive = false;
            }
        }

        Log.i("INFO", "Internet Active [" + internetActive + "], Manufacturer [" + Build.MANUFACTURER + "], Model [" + Build.MODEL + "]");

        return internetActive;
    }

    public boolean isValidEmail(String target) {
        Log.i("INFO", "Checking for Email Validity [" + target + "]");
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Computes an HMAC-SHA256 of blueprint with secretKey and returns it Base64-encoded. A 32-byte
     * digest becomes a 44-character string; any exception yields the empty string instead.
     */
    private String generateHashHMAC(String blueprint, String secretKey) {
        Log.i("INFO", "Generate Hash HMAC... Blueprint [" + blueprint + "], Key [" + secretKey + "]");
        String hash = "";

        try {
            // Both key and message are converted with an explicit UTF-8 charset, so the same text
            // yields the same bytes regardless of the device default encoding.
            SecretKeySpec signingKey = new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA256");
            Mac mac = Mac.getInstance(signingKey.getAlgorithm());
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(blueprint.getBytes("UTF-8"));
            // NO_WRAP keeps the output on one line, so no newline ends up inside the hash field of
            // the JSON body.
            hash = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
            Log.i("INFO", "Generated Hash HMAC [" + hash + "]");
        } catch (Exception ex) {
            Log.e("ERROR", "Exception [" + ex.getClass().getSimpleName() + "] Occurred... Message [" + ex.getMessage() + "]");
        }

        return hash;
    }

    /**
     * Registers this device with the server using OS, app and model details, and handles the
     * returned device id. Only a response whose error flag is false is acted on. That branch
     * persists the id, tags the push and crash-reporting libraries with it, and links a stored
     * messaging token and player id to the device when both exist.
     */
    public void createAppUserDevice() {
        Log.i("INFO", "Create App User Device...");

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("ostype", "android");
        postParams.put("osversion", Build.VERSION.RELEASE);
        postParams.put("appversion", "2.1.0");
        // Manufacturer and model are joined with one space; for example, manufacturer "Acme" and
        // model "X1" send "Acme X1".
        postParams.put("devicemodel", Build.MANUFACTURER + " " + Build.MODEL);

        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Create App User Device) = [" + response.toString() + "]");
                try {
                    // getBoolean throws JSONException when the error field is missing or not a
                    // boolean. The catch below then logs it and nothing is stored.
                    boolean responseError = response.getBoolean("error");
                    if (responseError == true) {
                        Log.i("INFO", "Error Creating App User Device...");
                    } else {

                        // getString also throws when deviceId is absent, so a success flag without
                        // an id falls through to the same catch.
                        String deviceId = response.getString("deviceId");
                        Log.i("INFO", "Got Device ID [" + deviceId + "]");

                        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
                        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                        sharedPreferencesEditor.putString("com.brarivio.BrariVio.KEY_DEVICE_ID", deviceId);
                        // commit writes synchronously, so the id is on disk before the tags are
                        // sent and before the saved token and player id are read back.
                        sharedPreferencesEditor.commit();

                        JSONObject tags = new JSONObject();
                        tags.put("deviceId", deviceId);
                        // Tagging the push subscription and the crash reporter with the same id
                        // lets both be matched to this device record.
                        OneSignal.sendTags(tags);
                        FirebaseCrashlytics.getInstance().setCustomKey("deviceId", deviceId);

                        String currentFirebaseMessagingDeviceToken = sharedPreferences.getString("com.brarivio.BrariVio.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", "");
                        String oneSignalPlayerId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_ONESIGNAL_PLAYER_ID", "");

                        // The pairing is saved here only when both stored values are non-empty; if
                        // either is still "", this step is skipped for this response.
                        if (!currentFirebaseMessagingDeviceToken.equals("") && !oneSignalPlayerId.equals("")) {
                            AppManager.getInstance().saveDeviceTokenPlayerId(currentFirebaseMessagingDeviceToken, oneSignalPlayerId);
                        }
                    }
                } catch (JSONException ex) {
                    Log.i("INFO", "Error Parsing JSON (Create App User Device)... Message [" + ex.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Create App User Device)... Error Message [" + error.getMessage() + "]");
            }
        };


        // A non-null JSON body makes this JsonObjectRequest constructor send a POST, with each map
        // entry as a top-level string field. Unlike most requests here, it keeps Volley's default
        // retry policy.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.webservice.example/ws/mobile/createappuserdevice.php", new JSONObject(postParams), listener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://www.webservice.example/ws/mobile/createappuserdevice.php], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Blocks the calling thread for up to 10000 ms waiting for the test endpoint. It returns true
     * only when a JSON object arrives in time; interruption, a request error or a timeout all
     * leave it false.
     */
    private boolean testInternetConnection() {
        Log.i("INFO", "Test Internet Connection");
        boolean internetConnected = false;

        RequestFuture<JSONObject> requestFuture = RequestFuture.newFuture();

        // A null body makes this a GET. The future serves as both success and error listener, so
        // either outcome completes the get below.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.webservice.example/ws/mobile/testinternetconnection.php", null, requestFuture, requestFuture);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Added URL Request to Queue for URL [https://www.webservice.example/ws/mobile/testinternetconnection.php]");

        try {
            // ExecutionException wraps the Volley error, for example a non-2xx status or a
            // response body that is not a JSON object.
            JSONObject jsonObject = requestFuture.get(10000, TimeUnit.MILLISECONDS);
            Log.i("INFO", "Web Service Response (Test Internet Connection) [Length " + jsonObject.length() + "]:");
            AppManager.getInstance().printFormattedJsonObject(jsonObject);
            internetConnected = true;
        } catch (InterruptedException ex1) {
            Log.i("INFO", "InterruptedException [" + ex1.getMessage() + "]");
        } catch (ExecutionException ex2) {
            Log.i("INFO", "ExecutionException [" + ex2.getMessage() + "]");
        } catch (TimeoutException ex3) {
            Log.i("INFO", "TimeoutException [" + ex3.getMessage() + "]");
        }

        return internetConnected;
    }

    /**
     * Fetches content for a fixed network app id, stores it in AppManager.networkAppContent and
     * broadcasts the result with sourceAction. Unlike getAppContent, it does not persist the
     * content to preferences.
     */
    public void getNetworkAppContent(String sourceAction) {
        Log.i("INFO", "Get Network App Content... Source [" + sourceAction + "]");

        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Network App Content) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);
                AppManager.getInstance().networkAppContent = response;
                Intent intent = new Intent();
                intent.setAction("com.brarivio.BrariVio.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED");
                // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast also reach receivers in
                // packages in the stopped state. The same flag is added to every data broadcast in
                // this class.
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("com.brarivio.BrariVio.SOURCE", sourceAction);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Network App Content)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.webservice.example/ws/mobile/getnetworkappcontent.php?networkappid=xxxxxxxxxx", null, listener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        // An initial timeout of 0 with a retry count of -1 makes Volley attempt the request once,
        // with no retry after a failure. The same policy is used by most requests below.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://www.webservice.example/ws/mobile/getnetworkappcontent.php?networkappid=xxxxxxxxxx]");
    }

    /**
     * Loads the app content for the saved email, device and location, then stores and persists it.
     * If the content lists exactly one location and none is saved yet, it adopts that location and
     * restarts the loading chain. Otherwise it updates the subscription tag, broadcasts the
     * content with sourceAction and reconfigures geofences.
     */
    public void getAppContent(String sourceAction) {
        Log.i("INFO", "Get App Content... Source [" + sourceAction + "]");

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        String deviceId = AppManager.getInstance().getAppDeviceId();
        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");

        String url = "https://www.webservice.example/ws/mobile/getappcontent.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmailAddress) + "&deviceid=" + deviceId + "&locationid=" + locationId;

        // The callback compares against the locationId read when the request was built, not the
        // value in preferences when the response arrives.
        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get App Content) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);

                Context context = getApplicationContext();

                SharedPreferences sharedPreferences = context.getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

                // The response is kept in memory and persisted before any field is parsed, so a
                // later JSONException still leaves this content saved under JSON_APP_CONTENT.
                AppManager.getInstance().appContent = response;
                sharedPreferencesEditor.putString("JSON_APP_CONTENT", response.toString());
                sharedPreferencesEditor.commit();

                try {
                    // Auto-selects a location only when the content lists exactly one and none was
                    // saved. For example, [{"locationId":"7"}] with a saved "" stores "7" and
                    // reloads; two locations, or an already saved id, go to the else branch.
                    if (AppManager.getInstance().appContent.getJSONArray("locations").length() == 1 && "".equals(locationId)) {
                        JSONArray locations = AppManager.getInstance().appContent.getJSONArray("locations");
                        // Picks the first entry whose locationId is non-empty. optString returns
                        // "" for a missing key, so an entry without one is skipped; if none
                        // qualifies, this response ends with no broadcast.
                        for (int i = 0; i < locations.length(); i++) {
                            String savedLocationId = locations.getJSONObject(i).optString("locationId");
                            if (!savedLocationId.isEmpty()) {
                                sharedPreferencesEditor.putString("com.brarivio.BrariVio.KEY_LOCATION_ID", savedLocationId);
                                sharedPreferencesEditor.commit();
                                // A payment customer is only created when a publishable key is
                                // configured, which an empty key string rules out.
                                if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                                    AppManager.getInstance().createStripeCustomerId();
                                }
                                try {
                                    JSONObject tags = new JSONObject();
                                    tags.put("locationId", savedLocationId);
                                    OneSignal.sendTags(tags);
                                } catch (JSONException ex) {
                                    Log.e("ERROR", "Exception [" + ex.getClass().getSimpleName() + "] Occurred... Message [" + ex.getMessage() + "]");
                                }
                                // Reports the chosen location to the server, then re-requests
                                // content, menu items and history. The second getAppContent reads
                                // "7" from preferences, so its response takes the else branch and
                                // does not loop.
                                saveLocationId(savedLocationId);
                                getAppContent("com.brarivio.BrariVio.SOURCE_UPDATED_LOCATION_REFRESH");
                                getMenuItems("com.brarivio.BrariVio.SOURCE_UPDATED_LOCATION_REFRESH");
                                getPushNotificationHistory();
                                // Returning here skips the broadcast for this response; the reload
                                // queued just above sends it with the updated location source
                                // instead.
                                return;
                            }
                        }
                    } else {
                        // The else branch runs for zero, two or more locations, or when a location
                        // is already saved.
                        AppManager.getInstance().preloadImages();

                        // getJSONObject and getString throw when settings or activeSubscription is
                        // missing. The catch at the end then skips the tag, the broadcast and the
                        // geofence step.
                        String activeSubscription = AppManager.getInstance().appContent.getJSONObject("settings").getString("activeSubscription");
                        String oneSignalTagActiveSubscription = sharedPreferences.getString("com.brarivio.BrariVio.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "");
                        // Tags only on first sight or on change. For example, a saved tag "no" and
                        // a new value "yes" send the tag and save "yes"; equal values send
                        // nothing.
                        if (oneSignalTagActiveSubscription.equals("") || !activeSubscription.equals(oneSignalTagActiveSubscription)) {
                            try {
                                JSONObject tags = new JSONObject();
                                tags.put("activeSubscription", activeSubscription);
                                OneSignal.sendTags(tags);
                            } catch (JSONException ex) {
                                Log.e("ERROR", "Exception [" + ex.getClass().getSimpleName() + "] Occurred... Message [" + ex.getMessage() + "]");
                            }
                            // The saved value is updated even if building the tag object failed
                            // above, so the same value is not retried on the next response.
                            sharedPreferencesEditor.putString("com.brarivio.BrariVio.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", activeSubscription);
                            sharedPreferencesEditor.commit();
                        }

                        Intent intent = new Intent();
                        intent.setAction("com.brarivio.BrariVio.WEB_SERVICE_APP_CONTENT_RECEIVED");
                        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        intent.putExtra("com.brarivio.BrariVio.SOURCE", sourceAction);
                        sendBroadcast(intent);
                        // AsyncTask.execute(Runnable) runs the geofence setup on AsyncTask's
                        // serial background executor, off the main thread where Volley delivers
                        // this callback.
                        AsyncTask.execute(new Runnable() {
                            public void run() {
                                GeofenceConfigurationManager.getInstance().configureGeofence();
                            }
                        });
                    }
                } catch (JSONException ex) {
                    Log.e("ERROR", "Exception [" + ex.getClass().getSimpleName() + "] Occurred... Message [" + ex.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get App Content)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, listener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Loads the menu item array for the saved location and email, stores it in
     * AppManager.menuItems and persists it under JSON_MENU_ITEMS before broadcasting with
     * sourceAction.
     */
    public void getMenuItems(String sourceAction) {
        Log.i("INFO", "Get Menu Items... Source [" + sourceAction + "]");

        Context context = getApplicationContext();

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", MODE_PRIVATE);

        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        // Here too only the email is percent-encoded; an empty saved location sends "locationid="
        // with no value.
        String url = "https://www.webservice.example/ws/mobile/getmenuitems.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(userEmailAddress);

        Response.Listener listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Menu Items) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonArray(response);
                AppManager.getInstance().menuItems = response;

                Context context = getApplicationContext();
                SharedPreferences sharedPreferences = context.getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                sharedPreferencesEditor.putString("JSON_MENU_ITEMS", response.toString());
                // The array is persisted before the broadcast, so a receiver that reads the
                // preference key on receipt finds the new menu.
                sharedPreferencesEditor.commit();

                Intent intent = new Intent();
                intent.setAction("com.brarivio.BrariVio.WEB_SERVICE_MENU_ITEMS_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("com.brarivio.BrariVio.SOURCE", sourceAction);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Menu Items)... Error Message [" + error.getMessage() + "]");
            }
        };

        // JsonArrayRequest is used because this endpoint's response is parsed as a JSON array; a
        // top-level object would fail parsing and reach the error listener.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, listener, errorListener);
        jsonArrayRequest.setShouldCache(false);
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Loads the push notification history for this device, email and location into
     * AppManager.pushNotificationHistory. The history is kept only in memory, and its broadcast
     * carries no source extra.
     */
    public void getPushNotificationHistory() {
        Log.i("INFO", "Get Push Notification History...");

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", MODE_PRIVATE);

        String deviceId = AppManager.getInstance().getAppDeviceId();
        String userEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");

        String url = "https://www.webservice.example/ws/mobile/getpushnotificationhistory.php?appid=" + AppManager.getInstance().getAppId() + "&deviceid=" + deviceId + "&email=" + Uri.encode(userEmailAddress) + "&locationid=" + locationId;

        Response.Listener listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // The whole array is logged in one line rather than pretty-printed, unlike the
                // content and menu responses.
                Log.i("INFO", "Web Service Response (Get Push Notification History) = [" + response.toString() + "]");
                AppManager.getInstance().pushNotificationHistory = response;

                Intent intent = new Intent();
                intent.setAction("com.brarivio.BrariVio.WEB_SERVICE_PUSH_NOTIFICATION_HISTORY_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Push Notification History)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, listener, errorListener);
        jsonArrayRequest.setShouldCache(false);
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Sends a POST recording that this registered device opened the app, with app and OS versions;
     * the response is only logged and changes no state.
     */
    public void logAccess() {
        Log.i("INFO", "Log Access...");

        Context context = getApplicationContext();
        context.getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", MODE_PRIVATE);

        String deviceId = AppManager.getInstance().getAppDeviceId();

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        // A device id is expected here because applicationDidBecomeActive calls this only when
        // getAppDeviceId returned a non-empty value.
        postParams.put("deviceid", deviceId);
        postParams.put("appversion", "2.1.0");
        postParams.put("osversion", Build.VERSION.RELEASE);

        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Log Access) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Log Access)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.webservice.example/ws/mobile/logaccess.php", new JSONObject(postParams), listener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://www.webservice.example/ws/mobile/logaccess.php], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Posts a user action id with the app, location, device and email, sending AppManager's access
     * token as a request header. The response is only logged.
     */
    public void recordUserActionId(String userActionId) {
        Log.i("INFO", "Record User Action ID [" + userActionId + "]");

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", MODE_PRIVATE);

        String deviceId = AppManager.getInstance().getAppDeviceId();
        String userEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("locationid", locationId);
        postParams.put("deviceid", deviceId);
        // The email goes in the JSON body, which needs no percent-encoding, unlike the
        // query-string methods.
        postParams.put("email", userEmailAddress);
        postParams.put("actionid", userActionId);

        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Record User Action) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Record User Action)... Error Message [" + error.getMessage() + "]");
            }
        };

        // getHeaders is overridden in an anonymous subclass. Volley calls it when the request is
        // performed, so the token is read then rather than when this method runs.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.webservice.example/ws/mobile/recorduseraction.php", new JSONObject(postParams), listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The returned map replaces the request's headers, so this token header is the
                // only custom one sent.
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://www.webservice.example/ws/mobile/recorduseraction.php], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Posts the chosen location for this device and email to the server. It does not write the
     * preference itself; getAppContent commits KEY_LOCATION_ID before calling this.
     */
    public void saveLocationId(String locationId) {
        Log.i("INFO", "Save Location ID [" + locationId + "]");

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", MODE_PRIVATE);

        String deviceId = AppManager.getInstance().getAppDeviceId();
        String userEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        // Unlike the other POSTs, this body carries no app id.
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("locationid", locationId);
        postParams.put("deviceid", deviceId);
        postParams.put("email", userEmailAddress);

        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Location ID) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Location ID)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.webservice.example/ws/mobile/savelocationid.php", new JSONObject(postParams), listener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://www.webservice.example/ws/mobile/savelocationid.php], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Convenience overload that reads the saved location (defaulting to "") and delegates to the
     * one-argument version.
     */
    public void stripeGetCustomer() {
        Log.i("INFO", "Stripe Get Customer...");

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", MODE_PRIVATE);

        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");

        this.stripeGetCustomer(locationId);
    }

    /**
     * Looks up the customer record for the given location and saved email on the customer
     * endpoint. It stores the object in the matching AppManager customer field and broadcasts that
     * it arrived.
     */
    public void stripeGetCustomer(String locationId) {
        Log.i("INFO", "Stripe Get Customer... Location ID [" + locationId + "]");

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://www.webservice.example/ws/mobile/stripegetcustomer.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmailAddress) + "&locationid=" + locationId;

        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Stripe Get Customer) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);
                AppManager.getInstance().stripeCustomer = response;
                Intent intent = new Intent();
                intent.setAction("com.brarivio.BrariVio.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Stripe Get Customer)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, listener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Convenience overload reading the saved location, matching the pattern above, before
     * delegating.
     */
    public void openEdgeGetCustomer() {
        Log.i("INFO", "OpenEdge Get Customer...");

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", MODE_PRIVATE);

        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");

        this.openEdgeGetCustomer(locationId);
    }

    /**
     * Same flow as the customer lookup above, against a different customer endpoint, with the
     * result going to its own AppManager field and broadcast action.
     */
    public void openEdgeGetCustomer(String locationId) {
        Log.i("INFO", "OpenEdge Get Customer... Location ID [" + locationId + "]");

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://www.webservice.example/ws/mobile/openedgegetcustomer.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmailAddress) + "&locationid=" + locationId;

        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (OpenEdge Get Customer) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);
                AppManager.getInstance().openEdgeCustomer = response;
                Intent intent = new Intent();
                intent.setAction("com.brarivio.BrariVio.WEB_SERVICE_OPENEDGE_CUSTOMER_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (OpenEdge Get Customer)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, listener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Reads both email and location from preferences with no overload taking a location. Like
     * createAppUserDevice, it keeps Volley's default retry policy.
     */
    public void monerisGetCustomer() {
        Log.i("INFO", "Moneris Get Customer...");

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", MODE_PRIVATE);

        String userEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");

        String url = "https://www.webservice.example/ws/mobile/monerisgetcustomer.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmailAddress) + "&locationid=" + locationId;

        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Moneris Get Customer) [Length " + response.length() + "]:");
               AppManager.getInstance().printFormattedJsonObject(response);
                // The response replaces any earlier object in this field; receivers of the
                // broadcast below read it from there.
                AppManager.getInstance().monerisCustomer = response;
                Intent intent = new Intent();
                intent.setAction("com.brarivio.BrariVio.WEB_SERVICE_MONERIS_CUSTOMER_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Moneris Get Customer)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, listener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Posts a balance change of amount, signed with an HMAC of the request fields, and reloads the
     * app content when the server reports no error. amount is passed through as text, unparsed.
     */
    public void updateAccountBalance(String amount) {
        Log.i("INFO", "Update Account Balance [" + amount + "]");

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", MODE_PRIVATE);

        String deviceId = AppManager.getInstance().getAppDeviceId();
        String userEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> postParams = new HashMap<String, String>();
        String blueprint = deviceId + "." + AppManager.getInstance().getAppId() + "." + userEmailAddress + "." + "2" + "." + "1" + "." + "0" + "." + amount;
        String hash = generateHashHMAC(blueprint, AppManager.getInstance().getAppId());
        postParams.put("deviceid", deviceId);
        postParams.put("amount", amount);
        // If hashing failed, this field is the empty string and the request is still sent.
        postParams.put("hash", hash);
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("email", userEmailAddress);

        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Update Account Balance) = [" + response.toString() + "]");
                try {
                    boolean responseError = response.getBoolean("error");
                    // Only an explicit false error flag triggers the refresh. The reload's
                    // broadcast carries the account balance source so receivers can tell why the
                    // content changed.
                    if (!responseError) {
                        getAppContent("com.brarivio.BrariVio.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                    }
                } catch (JSONException ex) {
                    Log.i("INFO", "Error Parsing JSON (Update Account Balance)... Message [" + ex.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Update Account Balance)... Error Message [" + error.getMessage() + "]");
            }
        };

        // The JSON body again makes this a POST, with the single-attempt retry policy set on the
        // next lines.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.webservice.example/ws/mobile/updatebalance.php", new JSONObject(postParams), listener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://www.webservice.example/ws/mobile/updatebalance.php], Post Parameters [" + postParams.toString() + "]");
    }
}
