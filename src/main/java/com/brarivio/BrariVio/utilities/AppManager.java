package com.brarivio.BrariVio.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bolt.consumersdk.CCConsumer;
import com.onesignal.OSDeviceState;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;
import com.stripe.android.model.Card;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * AppManager is a singleton meant for storing
 * global state, objects that must persist throughout
 * the running of the application, singular copy of various
 * things that make the app run, and the delegation of some
 * event handling.
 * 
 */

public class AppManager extends Application {

    /**
     * Set once in onCreate to the Application object the platform creates; getInstance() returns
     * null before that, so none of the helpers here, including the static getLocalizedString, may
     * be called before Application.onCreate has run.
     */
    private static AppManager instance;
    
    // Downloaded App Content
    public JSONObject appContent = null;
    public JSONObject networkAppContent = null;
    
    // Menu Items that Display on Menu Screen
    public JSONArray menuItems = null;

    // Push Notification History
    public JSONArray pushNotificationHistory = null;

    // Stripe Customer Object
    public JSONObject stripeCustomer = null;

    // OpenEdge Customer Object
    public JSONObject openEdgeCustomer = null;

    // Moneris Customer Object
    public JSONObject monerisCustomer = null;

    // HTTP Request Queue for Web Service Calls
    public RequestQueue httpRequestQueue = null;
    
    // Credit/Debit Card Created from Entered Card Info
    public Card creditDebitCard = null;

    // Shopping Cart Items for Car Wash Services
    public ArrayList<ShoppingCartItem> shoppingCartItems = new ArrayList<>();

    // Text to Speech Object for Audio Announcements
    public TextToSpeech textToSpeech = null;
    /**
     * Stays false until the TextToSpeech onInit callback reports SUCCESS; speakText checks it so
     * that requests made while the engine is still starting, or after it failed to start, are
     * dropped instead of being sent to an engine that cannot speak.
     */
    private boolean textToSpeechReady = false;

    // Push Notification Opened Flag (Indicates that User Tapped on Notification Banner to Launch App or Bring App to Front)
    public boolean openedPushNotification = false;

    // Bitmap Caching for Recycling of Previously Downloaded Images
    // Key = URL String for Downloaded Image, Value = Downloaded Bitmap
    public ConcurrentHashMap<String, Bitmap> bitmapCache = new ConcurrentHashMap<>();

    /*
     * ==================================================
     * CLASS METHODS
     * ==================================================
     */

    public static AppManager getInstance() {
        // Returns the object stored by onCreate; most methods here reach shared fields and other
        // helpers through this call, so within one process they all work on the same AppManager.
        return instance;
    }

    /**
     * Runs once per process before any activity, service or receiver is created, which makes it
     * the place for shared setup. The order matters: the singleton and the request queue come
     * first because saveDeviceTokenPlayerId, reached later in this method, calls getInstance() and
     * adds its request to httpRequestQueue.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Singleton Assignment
        instance = this;

        // newRequestQueue starts Volley's worker threads right away; passing the application
        // context keeps the queue from holding any single activity alive. Every web-service method
        // in this class adds its requests to this one queue.
        httpRequestQueue = Volley.newRequestQueue(getApplicationContext());

        Log.i("INFO", "Inside Application onCreate()... Current SDK [" + Build.VERSION.SDK_INT + "]");

        // The callbacks only log each activity transition by class name; registering them here
        // makes every activity in the process report its lifecycle without code of its own.
        registerActivityLifecycleCallbacks(new AppManagerActivityLifecycleCallbacks());

        // Specify Log Level
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);

        // Initialize OneSignal
        OneSignal.initWithContext(this);
        // setAppId runs after initWithContext has given the SDK a context; the two handlers set
        // next route notification events back into this class.
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");
        // Opening a notification sets openedPushNotification on this object, which other code can
        // read to tell a launch from a notification tap apart from a normal start.
        OneSignal.setNotificationOpenedHandler(new PushNotificationOpenedHandler());
        // Each foreground notification is handed to a new PushNotificationReceivedHandler with
        // this application as the context; that handler logs the payload and sends an app-wide
        // broadcast.
        OneSignal.setNotificationWillShowInForegroundHandler(event -> new PushNotificationReceivedHandler().remoteNotificationReceived(this, event));

        // Get Push Notification Player ID from OneSignal
        OSDeviceState deviceState = OneSignal.getDeviceState();
        // The device state carries the OneSignal player ID and the push token; the checks below
        // treat a null or empty value as not yet available and then store nothing.
        String oneSignalPlayerId = deviceState.getUserId();
        String notificationDeviceToken = deviceState.getPushToken();
        Log.i("INFO", "----------------------------------------------------------------");
        Log.i("INFO", "OneSignal Player ID [" + oneSignalPlayerId + "], Device Token [" + notificationDeviceToken + "]");
        Log.i("INFO", "----------------------------------------------------------------");

        // Store Player ID in Shared Preferences
        if ((oneSignalPlayerId != null) && (!oneSignalPlayerId.isEmpty())) {

            // Both values are stored together, so the preferences never hold a player ID without
            // the token that came with it from the same device state.
            if ((notificationDeviceToken != null) && (!notificationDeviceToken.isEmpty())) {

                // All app settings live in one private SharedPreferences file under this name;
                // getAccessToken, getAppDeviceId and the location and email lookups elsewhere in
                // this class read from the same file.
                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("com.brarivio.BrariVio.KEY_ONESIGNAL_PLAYER_ID", oneSignalPlayerId);
                editor.putString("com.brarivio.BrariVio.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", notificationDeviceToken);
                // commit writes synchronously and returns once the values are on disk, so any code
                // reading the file right after sees the new player ID and token.
                editor.commit();

                // Save Device Token and OneSignal Player ID on Web Server
                if ((getInstance().getAppDeviceId().equals(""))) {
                    // The device ID is stored by other code; until it exists the token cannot be
                    // tied to a device on the server, so the save is skipped here and happens when
                    // saveDeviceTokenPlayerId is next called.
                    Log.i("INFO", "Can't Save Device Token and Player ID on Server Yet... Missing Device ID");
                } else {
                    // Reached only when the player ID, the token and the stored device ID are all
                    // non-empty; the request is queued and its outcome is only logged.
                    saveDeviceTokenPlayerId(notificationDeviceToken, oneSignalPlayerId);
                }

            }

        }

        // CardConnect (BoltPay) Endpoint
        CCConsumer.getInstance().getApi().setEndPoint("https://drb.cardconnect.com");

        // Create Text to Speech Object
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {

            // TextToSpeech calls this asynchronously once the engine has bound; initStatus is
            // SUCCESS or an error code, and only SUCCESS opens speakText.
            @Override
            public void onInit(int initStatus) {

                Log.i("INFO", "Text to Speech Initialization Complete... Status [" + initStatus + "]");

                // Any other status leaves textToSpeechReady false for the life of the process, so
                // every later speakText call stays silent.
                if (initStatus == TextToSpeech.SUCCESS) {

                    // Set Text to Speech Flag to True
                    textToSpeechReady = true;
                }

            }

        });

	    // Set Desired Language for Text to Speech
        textToSpeech.setLanguage(Locale.US);

    }

    /**
     * The platform calls this when the whole system is short on memory; here it only logs the
     * event and releases nothing this object holds, such as cached bitmaps.
     */
    @Override
    public void onLowMemory() {

        super.onLowMemory();

        Log.i("INFO", "Inside Application onLowMemory()...");
    }

    /**
     * Only logs. Android calls onTerminate in emulated process environments and not on production
     * devices, so no cleanup can rely on it.
     */
    @Override
    public void onTerminate() {

        super.onTerminate();

        Log.i("INFO", "Inside Application onTerminate()...");
    }

    /**
     * Registers this device's push identity on the server by posting the app ID, the stored device
     * ID, the push token and the OneSignal player ID as one JSON body. The request is
     * fire-and-forget: success and error responses are only logged, nothing is written back to
     * SharedPreferences, and the method returns before any network work starts. Callers pass a
     * non-empty token and player ID, as onCreate does.
     */
    public void saveDeviceTokenPlayerId(String deviceToken, String oneSignalPlayerId) {
        Log.i("INFO", "Save Device Token [" + deviceToken + "] and OneSignal Player ID [" + oneSignalPlayerId + "]");

        getApplicationContext().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Read at call time instead of passed in, so the value sent is whatever device ID is
        // stored at that moment; an empty string goes out as is when none is stored.
        String deviceId = getInstance().getAppDeviceId();

        // Save Device Token and OneSignal Player ID on Web Server
        String webServiceURL = "https://www.mobile-backend.example/ws/mobile/savedevicetokenplayerid.php";
        // Each key becomes a field of the flat JSON body built by new JSONObject(postParams),
        // giving appid, deviceid, devicetoken and playerid, all as strings.
        final Map<String, String> postParams = new HashMap<>();
        postParams.put("appid", getInstance().getAppId());
        postParams.put("deviceid", deviceId);
        postParams.put("devicetoken", deviceToken);
        postParams.put("playerid", oneSignalPlayerId);

        // Volley delivers both listeners on the main thread; the success response is any JSON
        // object and is only logged, without checking an error field inside it.
        Response.Listener<JSONObject> successListener =  new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Device Token and Player ID) = [" + response.toString() + "]");
            }

        };
        // Network failures, timeouts and HTTP statuses outside the 2xx range arrive here as a
        // VolleyError; getMessage() may be null, which the string concatenation prints as the text
        // null.
        Response.ErrorListener errorListener =  new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Device Token and Player ID)... Error Message [" + error.getMessage() + "]");
            }

        };

        // Passing a non-null JSON body to this JsonObjectRequest constructor makes Volley send a
        // POST; the anonymous subclass exists only to add the access-token header.
        JsonObjectRequest request = new JsonObjectRequest(webServiceURL, new JSONObject(postParams), successListener, errorListener) {

            // Volley calls getHeaders when it performs the request on its network thread, so the
            // access token is read from SharedPreferences at send time rather than when the
            // request was built; it is an empty string when no token is stored.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }

        };

        // Turns off Volley's response cache so each call reaches the server instead of being
        // answered from a stored copy of an earlier response.
        request.setShouldCache(false);
        // A zero initial timeout and a retry limit below zero: Volley's retry check fails on the
        // first failure, so the error is reported after a single attempt, and the zero is passed
        // to HttpURLConnection as its timeout, which it treats as no time limit.
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // add only queues the request; it runs later on Volley's network thread, so the log call
        // below runs before any response or error arrives.
        httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "], Post Parameters [" + postParams.toString() + "]");

    }

    /**
     * Posts a debug message to the server only when the styles section of appContent has
     * sendDebugEmailEnabled set to exactly Y, and otherwise does nothing. appContent and its
     * styles object must be loaded before calling, since both are read directly. As with the other
     * calls, the response is only logged.
     */
    public void sendDebugMessage(String debugMessage) {
        // optString returns an empty string for a missing key, so an absent flag and any value
        // other than Y leave sending off; N, y and a missing key all skip the request.
        boolean sendDebugEmailEnabled = !getInstance().appContent.optJSONObject("styles").optString("sendDebugEmailEnabled").isEmpty() && getInstance().appContent.optJSONObject("styles").optString("sendDebugEmailEnabled").equals("Y");

        if (sendDebugEmailEnabled) {
            Log.i("INFO", "Send Debug Message [" + debugMessage + "]");

            String webServiceURL = "https://www.mobile-backend.example/ws/mobile/senddebugmessage.php";
            final Map<String, String> postParams = new HashMap<>();
            // The body carries only the message; unlike the other calls it sends no app, device or
            // location ID, though the access-token header is still added.
            postParams.put("debugmessage", debugMessage);

            Response.Listener<JSONObject> successListener =  new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    Log.i("INFO", "Web Service Response (Send Debug Message) = [" + response.toString() + "]");
                }

            };
            Response.ErrorListener errorListener =  new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("INFO", "Error in Web Service Response (Send Debug Message)... Error Message [" + error.getMessage() + "]");
                }

            };

            // Built the same way as the token request: a POST with a JSON body and the
            // access-token header read when Volley sends it.
            JsonObjectRequest request = new JsonObjectRequest(webServiceURL, new JSONObject(postParams), successListener, errorListener) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                    return headers;
                }

            };

            request.setShouldCache(false);
            // Same no-cache, no-retry setup as the other calls, so a debug message that fails to
            // send is logged and not resent.
            request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            httpRequestQueue.add(request);
            Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "], Post Parameters [" + postParams.toString() + "]");
        }

    }

    /**
     * Asks the server to create a Stripe customer for the signed-in user's email at the current
     * location, then records in SharedPreferences that this succeeded. A user counts as signed in
     * here only when the stored location ID and email are both non-empty; otherwise nothing is
     * sent. The KEY_STRIPE_CUSTOMER_ID_CREATED flag is written only when the response's error
     * field is false, so a failed or malformed response leaves it unset and the call can be made
     * again.
     */
    public void createStripeCustomerId() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Both values default to an empty string when absent, which the check below uses as the
        // signed-out marker.
        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
        Log.i("INFO", "Create Stripe Customer ID... Email [" + emailAddress + "], Location ID [" + locationId + "]");

        // Only Do Validation if User is Signed In
        if ((!locationId.isEmpty()) && (!emailAddress.isEmpty())) {

            // The email and location ID sent are the stored values read above, not parameters, so
            // each call reflects whatever user and location are stored at that moment.
            String webServiceURL = "https://www.mobile-backend.example/ws/mobile/stripecreatecustomerid.php";
            final Map<String, String> postParams = new HashMap<>();
            postParams.put("appid", getInstance().getAppId());
            postParams.put("locationid", locationId);
            postParams.put("email", emailAddress);

            Response.Listener<JSONObject> successListener =  new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    Log.i("INFO", "Web Service Response (Create Stripe Customer ID) = [" + response.toString() + "]");

                    try {
                        // getBoolean throws JSONException when the error field is missing or is
                        // not a boolean (org.json also accepts the strings true and false); the
                        // catch below logs that and the created flag stays unset.
                        boolean errorFlag = response.getBoolean("error");

                        // Success
                        if (!errorFlag) {
                            // Opens the preferences again inside the callback, which runs later on
                            // the main thread, instead of reusing the variable from the enclosing
                            // method.
                            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("com.brarivio.BrariVio.KEY_STRIPE_CUSTOMER_ID_CREATED", true);
                            // commit writes synchronously, so the flag is on disk by the time the
                            // callback returns and any later check of it reads the stored value.
                            editor.commit();

                        }

                    } catch (JSONException e) {
                        Log.i("INFO", "Error Parsing JSON (Create Stripe Customer ID)... Message [" + e.getMessage() + "]");
                    }

                }

            };
            Response.ErrorListener errorListener =  new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("INFO", "Error in Web Service Response (Create Stripe Customer ID)... Error Message [" + error.getMessage() + "]");
                }

            };

            JsonObjectRequest request = new JsonObjectRequest(webServiceURL, new JSONObject(postParams), successListener, errorListener) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                    return headers;
                }

            };

            // A failed request is not retried automatically; since the created flag then stays
            // unset, a later call to this method sends the request again.
            request.setShouldCache(false);
            request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Reached through getInstance(), which is this same object once onCreate has run, so
            // the request joins the shared queue.
            getInstance().httpRequestQueue.add(request);
            Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "], Post Parameters [" + postParams.toString() + "]");
        }

    }

    /**
     * Reports a scanned NFC tag ID to the server together with the app ID, the stored device ID
     * and the current location ID. Unlike createStripeCustomerId it sends even when the device or
     * location ID is empty. The response is only logged, and nothing in the app changes based on
     * it.
     */
    public void processNfcTag(String nfcId) {
        Log.i("INFO", "Process NFC Tag... NFC ID [" + nfcId + "]");

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = getInstance().getAppDeviceId();
        // The location ID is the one stored in SharedPreferences by other code; an empty string is
        // sent when none is stored.
        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");

        String webServiceURL = "https://www.mobile-backend.example/ws/mobile/processnfctag.php";
        final Map<String, String> postParams = new HashMap<>();
        postParams.put("appid", getInstance().getAppId());
        postParams.put("deviceid", deviceId);
        postParams.put("locationid", locationId);
        postParams.put("nfcid", nfcId);

        Response.Listener<JSONObject> successListener =  new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process NFC Tag) = [" + response.toString() + "]");
            }

        };
        Response.ErrorListener errorListener =  new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process NFC Tag)... Error Message [" + error.getMessage() + "]");
            }

        };

        JsonObjectRequest request = new JsonObjectRequest(webServiceURL, new JSONObject(postParams), successListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }

        };

        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "], Post Parameters [" + postParams.toString() + "]");

    }
    
    /**
     * Returns the stored access token, or an empty string when none is stored; the request headers
     * built in this class call it each time a request is sent.
     */
    public String getAccessToken() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        return sharedPreferences.getString("com.brarivio.BrariVio.KEY_ACCESS_TOKEN", "");
    }

    /**
     * Returns the stored device ID, or an empty string when none is stored; onCreate compares the
     * result with an empty string to decide whether the token save can run yet.
     */
    public String getAppDeviceId() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        return sharedPreferences.getString("com.brarivio.BrariVio.KEY_DEVICE_ID", "");
    }

    /**
     * Finds the Stripe publishable key for the user's current location by scanning the locations
     * array of appContent for an entry whose locationId equals the stored location ID. It returns
     * an empty string when appContent is null, no location is stored or nothing matches. The loop
     * does not stop at a match, so if two entries share a locationId the later one supplies the
     * key; with stored ID 7 and locations 3 and 7, only the entry for 7 is used.
     */
    public String getStripePublishableKey() {
        String stripePublishableKey = "";

        // When appContent is not loaded the scan is skipped and the empty default is returned, so
        // callers receive an empty key rather than an exception.
        if (getInstance().appContent != null) {
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

            // Multi-Location Implementation
            String currentLocationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
            // The loop reads the result directly, so appContent is expected to carry a locations
            // array whenever it is loaded.
            JSONArray locations = getInstance().appContent.optJSONArray("locations");

            for (int i = 0; i < locations.length(); i++) {
                JSONObject locationData = locations.optJSONObject(i);
                // optString turns a numeric locationId into text, so an integer 7 from the server
                // becomes the string 7 and compares equal to a stored 7.
                String inputLocationId = locationData.optString("locationId");

                // Compared as plain strings, so 7 and 07 count as different IDs.
                if (inputLocationId.equals(currentLocationId)) {
                    stripePublishableKey = locationData.optString("stripeApiPublishableKey");
                }

            }

        }

        Log.i("INFO", "Get Stripe Publishable API Key [" + stripePublishableKey + "]");
        return stripePublishableKey;
    }

    /**
     * Returns the support email for the current location, matched the same way as the Stripe key,
     * and falls back to the app-wide supportEmailAddress in the app section when no location
     * matches or the match has none. The fallback reads appContent directly, so appContent must be
     * loaded before this is called even though the location scan itself is skipped when it is
     * null.
     */
    public String getSupportEmailAddress() {
        String supportEmailAddress = "";

        if (getInstance().appContent != null) {
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

            // Multi-Location Implementation
            String currentLocationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
            JSONArray locations = getInstance().appContent.optJSONArray("locations");

            for (int i = 0; i < locations.length(); i++) {
                JSONObject locationData = locations.optJSONObject(i);
                String inputLocationId = locationData.optString("locationId");

                if (inputLocationId.equals(currentLocationId)) {
                    supportEmailAddress = locationData.optString("emailAddress");
                }

            }

        }

        // Fall Back to App Support Email Address
        if (supportEmailAddress.isEmpty()) {
            // Also taken when the matching location has an emailAddress key that is empty, because
            // optString returns an empty string both for a missing key and for an empty value.
            supportEmailAddress = getInstance().appContent.optJSONObject("app").optString("supportEmailAddress");
        }

        Log.i("INFO", "Support Email Address [" + supportEmailAddress + "]");
        return supportEmailAddress;
    }

    /**
     * Counts distinct groupId values across the locations in appContent, which must be loaded with
     * its locations array. Entries without a groupId add the empty string as one more group:
     * groups A, A, B plus one entry with no groupId give the set {A, B, empty} and a count of 3.
     */
    public int getLocationGroupCount() {
        HashSet<String> groupIds = new HashSet<>();

        // Add All Group IDs to Hash Set to Eliminate Duplicates
        JSONArray locations = getInstance().appContent.optJSONArray("locations");
        for (int i = 0; i < locations.length(); i++) {
            JSONObject locationData = locations.optJSONObject(i);
            String groupId = locationData.optString("groupId");
            // HashSet ignores repeated values, so its final size is the number of distinct group
            // IDs.
            groupIds.add(groupId);
        }

        Log.i("INFO", "Get Location Group Count [" + groupIds.size() + "]");
        return groupIds.size();
    }

    // This allows us to translate various sized screens properly by
    // helping us to determine pixels from density-independent pixels
    public int getPixelValueFromDpValue(int dpValue) {
        // densityDpi / 160.0 is the scale Android defines for density-independent pixels, and the
        // cast truncates toward zero. For example, 16 dp at 420 dpi is 16 * 2.625 = 42 px, while
        // 15 dp at 420 dpi is 39.375, which becomes 39.
        return (int) (dpValue * (getResources().getDisplayMetrics().densityDpi / 160.0));
    }

    // Function to Blur an Image Bitmap
    public Bitmap blurImage(Bitmap input) {
        // Stays null, and is returned as null, when the input bitmap is null.
        Bitmap outputBitmap = null;

        if (input != null) {
            outputBitmap = Bitmap.createBitmap(input);
            // A new RenderScript context is created on each call, and the two allocations below
            // are bound to it.
            RenderScript renderScript = RenderScript.create(this);
            final Allocation inputAlloc = Allocation.createFromBitmap(renderScript, input);
            final Allocation outputAlloc = Allocation.createFromBitmap(renderScript, outputBitmap);
            // U8_4 means four 8-bit channels per pixel, matching 32-bit ARGB bitmaps, which is the
            // element type the intrinsic blur works on.
            ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            // 25 is the largest radius ScriptIntrinsicBlur accepts, so this is the strongest blur
            // the intrinsic gives in a single pass.
            blurScript.setRadius(25f);
            blurScript.setInput(inputAlloc);
            // forEach runs the blur over every output cell with inputAlloc as the source; copyTo
            // then moves the result from the allocation into outputBitmap, without which the
            // bitmap would keep its unblurred pixels.
            blurScript.forEach(outputAlloc);
            outputAlloc.copyTo(outputBitmap);
        }

        return outputBitmap;
    }

    // Function to Check to See if Prompt Should Be Displayed for User Receiving Free Download Credit
    public void checkDisplayDownloadCreditPrompt(final Context context) {
        // Shows a one-time dialog when the balance section of appContent reports a sign-up credit
        // above zero. The KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED flag is saved right after show(),
        // not when the dialog is dismissed, so the dialog appears at most once while that flag
        // stays stored, even if the user leaves without tapping OK.
        SharedPreferences sharedPreferences = getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final boolean creditPromptDisplayed = sharedPreferences.getBoolean("com.brarivio.BrariVio.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);
        // The balance section must be present in appContent; both the credit amount and the
        // virtual card name are read from it.
        String downloadCreditReceivedString = getInstance().appContent.optJSONObject("balance").optString("downloadCreditReceived");
        // downloadCreditReceived arrives as a string and must hold a number, since Double.valueOf
        // throws NumberFormatException for an empty or non-numeric value; the balance section is
        // therefore expected to always carry a numeric value here.
        double downloadCreditReceivedValue = Double.valueOf(downloadCreditReceivedString);

        // Both conditions must hold: a positive credit such as 5 and no earlier display; a credit
        // of 0 or an already stored flag skips the dialog entirely.
        if ((downloadCreditReceivedValue > 0) && (!creditPromptDisplayed)) {
            String firstName = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_FIRST_NAME", "");
            // An empty stored first name falls back to the localized congratulation title;
            // otherwise the title is built as Congratulations, followed by the name and an
            // exclamation mark.
            String title = (firstName.isEmpty()) ? getLocalizedString("com.brarivio.BrariVio.STRING_CONGRATULATIONS") : "Congratulations, " + firstName + "!";
            String virtualCardName = getInstance().appContent.optJSONObject("balance").optString("virtualCardName");
            // The credit string is inserted unchanged, so the server's formatting carries through:
            // with symbol $ and credit 5.00 the message reads You earned a FREE $5.00 credit on
            // your, followed by the virtual card name.
            String alertMessage = "You earned a FREE " + AppManager.getInstance().getCurrencySymbol() + downloadCreditReceivedString + " credit on your " + virtualCardName + " for signing up and being a valued customer!";
            // The dialog uses the caller's context, which must be an activity able to show
            // windows; the application context cannot host an AlertDialog.
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(alertMessage);
            // The only button is neutral and just dismisses, so nothing depends on how the user
            // closes the dialog.
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });
            alertDialog.show();

            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Saved with commit before returning, so a second call in the same session, for
            // example from another screen, already sees the flag and skips the dialog.
            editor.putBoolean("com.brarivio.BrariVio.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            editor.commit();

        }

    }

    // Function to Get Currency Symbol Associated with ISO Currency Code
    public String getCurrencySymbol() {
        // Starts from the server's currencySymbol and overrides it for the five codes it knows.
        // Each assignment changes the symbol only when its code matches, so at most one override
        // applies: EUR gives the euro sign, GBP the pound sign, and USD, CAD and AUD give $, while
        // any other code such as JPY keeps the server's symbol. An empty code skips the overrides.
        // appContent and its app section must be loaded.
        String currencySymbol = getInstance().appContent.optJSONObject("app").optString("currencySymbol");
        String currencyCode = getInstance().appContent.optJSONObject("app").optString("currencyCode");

        // Override Currency Symbol from Currency Code (If Known)
        if (!currencyCode.isEmpty()) {
            currencySymbol = (currencyCode.equals("USD")) ? "$" : currencySymbol;
            currencySymbol = (currencyCode.equals("CAD")) ? "$" : currencySymbol;
            currencySymbol = (currencyCode.equals("AUD")) ? "$" : currencySymbol;
            currencySymbol = (currencyCode.equals("GBP")) ? "\u00a3" : currencySymbol;
            // EUR is checked last, but since the codes are distinct the order of these assignments
            // does not change the result.
            currencySymbol = (currencyCode.equals("EUR")) ? "\u20ac" : currencySymbol;
        }

        return currencySymbol;
    }

    // Function to Get Currency Symbol associated with Input ISO Currency Code
    public String getCurrencySymbol(String currencyCode) {
        // Same mapping as the no-argument version, but with no server value to fall back on: an
        // unknown or empty code returns an empty string, so CHF gives an empty symbol.
        // currencyCode must not be null.
        String currencySymbol = "";

        // Determine Currency Symbol from Currency Code (If Known)
        if (!currencyCode.isEmpty()) {
            currencySymbol = (currencyCode.equals("USD")) ? "$" : currencySymbol;
            currencySymbol = (currencyCode.equals("CAD")) ? "$" : currencySymbol;
            currencySymbol = (currencyCode.equals("AUD")) ? "$" : currencySymbol;
            currencySymbol = (currencyCode.equals("GBP")) ? "\u00a3" : currencySymbol;
            currencySymbol = (currencyCode.equals("EUR")) ? "\u20ac" : currencySymbol;
        }

        return currencySymbol;
    }

    // Function to Get Twitter Time Label (Returns Input Unchanged if it Cannot Be Parsed)
    public String getTwitterDisplayDate(String inputTime) {
        // Starts as the input, so any parse failure returns the original text unchanged.
        String returnValue = inputTime;
        // Expects a three-letter day name, a three-letter month, the day, a 24-hour time, a
        // numeric zone offset and a four-digit year, separated by spaces; day and month names are
        // parsed in the device's default locale, so on a device whose locale uses other names
        // English names fail to parse and the input comes back as is.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.getDefault());

        try {
            Date tweetDate = simpleDateFormat.parse(inputTime);
            Date currentDate = new Date();
            // Elapsed whole seconds; integer division truncates, and a timestamp in the future
            // gives a negative value, which falls into the just now branch.
            long timeDelta = (currentDate.getTime() - tweetDate.getTime()) / 1000;

            // The buckets are tested in order, so each branch only sees deltas above the previous
            // limit. For example, 1 second gives just now, 30 seconds gives half a minute ago, and
            // 45 seconds gives less than a minute ago.
            if (timeDelta <= 1) {
                returnValue = "just now";
            } else if (timeDelta < 20) {
                // Reached for 2 through 19 seconds, so 15 seconds gives 15 seconds ago.
                returnValue = timeDelta + " seconds ago";
            } else if (timeDelta < 40) {
                returnValue =  "half a minute ago";
            } else if (timeDelta < 60) {
                returnValue = "less than a minute ago";
            } else if (timeDelta <= 90) {
                // Covers 60 through 90 seconds, so 75 seconds gives one minute ago.
                returnValue = "one minute ago";
            } else if (timeDelta <= 60 * 59) {
                // Covers 91 through 3540 seconds; the cast truncates, so 150 seconds gives 150 /
                // 60 = 2.5, shown as 2 minutes ago, and 3540 seconds gives 59 minutes ago.
                returnValue = (int)((double) timeDelta / 60) + " minutes ago";
            } else if (timeDelta <= 60 * 90) {
                // Covers 3541 through 5400 seconds, so 4000 seconds gives 1 hour ago.
                returnValue = "1 hour ago";
            } else if (timeDelta <= 3600 * 24) {
                // Covers 5401 seconds up to 24 hours; 7300 seconds gives 7300 / 3600 = 2.03, shown
                // as 2 hours ago, and exactly 86400 seconds gives 24 hours ago.
                returnValue = (int)((double) timeDelta / 3600) + " hours ago";
            } else if (timeDelta <= 3600 * 36) {
                // Covers just over 24 hours up to 36 hours, so 100000 seconds gives 1 day ago.
                returnValue = "1 day ago";
            } else if (timeDelta < 86400 * 7) {
                // Covers over 36 hours and under 7 days; 200000 seconds gives 2.31, shown as 2
                // days ago, and 600000 seconds gives 6 days ago.
                returnValue = (int)((double) timeDelta / 86400) + " days ago";
            } else if (timeDelta <= 86400 * 9) {
                // Covers exactly 7 days through 9 days, that is 604800 to 777600 seconds.
                returnValue = "1 week ago";
            } else {
                // Past nine days the label becomes the full month name, day and year in the
                // default locale instead of a relative phrase.
                simpleDateFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault());
                // tweetDate is the parsed instant, so the printed date follows the device's time
                // zone and can differ by one day from the date written in the source text.
                returnValue = simpleDateFormat.format(tweetDate);
            }

        } catch (ParseException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        return returnValue;

    }

    // Function to Get Instagram Time Label
    public String getInstagramDisplayDate(String inputTime) {
        // Starts empty and is returned empty when the input cannot be read as a whole number,
        // because the broad catch below swallows that exception.
        String instagramDate = "";

        try {
            // inputTime is Unix time in whole seconds written as decimal text; multiplying by 1000
            // gives the milliseconds Date expects, so a value n becomes n * 1000 ms.
            Date postDate = new Date(Long.valueOf(inputTime) * 1000);
            Date currentDate = new Date();
            long timeDelta = (currentDate.getTime() - postDate.getTime()) / 1000;

            // Each unit truncates toward zero: 45 seconds gives 45s, 3700 seconds gives 1h, 90000
            // seconds gives 1d, and 1300000 seconds gives 1300000 / 604800 = 2.15, shown as 2w. A
            // future timestamp gives a negative delta and falls into this first branch, for
            // example -5s.
            if (timeDelta < 60) {
                instagramDate = timeDelta + "s";
            } else if (timeDelta < 3600) {
                int minutesDifference = (int)((double) timeDelta / 60);
                instagramDate = minutesDifference + "m";
            } else if (timeDelta < 86400) {
                int hoursDifference = (int)((double) timeDelta / 3600);
                instagramDate = hoursDifference + "h";
            } else if (timeDelta < 604800) {
                int daysDifference = (int)((double) timeDelta / 86400);
                instagramDate = daysDifference + "d";
            } else {
                int weeksDifference = (int)((double) timeDelta / 604800);
                instagramDate = weeksDifference + "w";
            }

        } catch (Exception e) {
            // Catches every exception, including the NumberFormatException from a non-numeric or
            // decimal input such as 1.5, and leaves the label empty.
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        return instagramDate;

    }

    // Function to Match Font Result from App Content to Font File Name
    public String getFontFileName(String rawFontName) {
        // Maps the font family names used in appContent styles to file names in the fonts folder
        // of the app's assets; the map is rebuilt on every call. Any name not listed, including
        // one with different capitalization, returns null, which the configure methods check
        // before loading a typeface.
        HashMap<String, String> fontMap = new HashMap<>();
        fontMap.put("OpenSansBold", "OpenSans-Bold.ttf");
        fontMap.put("OpenSansBoldItalic", "OpenSans-BoldItalic.ttf");
        fontMap.put("OpenSansExtraBold", "OpenSans-ExtraBold.ttf");
        fontMap.put("OpenSansExtraBoldItalic", "OpenSans-ExtraBoldItalic.ttf");
        fontMap.put("OpenSansItalic", "OpenSans-Italic.ttf");
        fontMap.put("OpenSansLight", "OpenSans-Light.ttf");
        fontMap.put("OpenSansLightItalic", "OpenSans-LightItalic.ttf");
        fontMap.put("OpenSansRegular", "OpenSans-Regular.ttf");
        fontMap.put("OpenSansSemibold", "OpenSans-Semibold.ttf");
        fontMap.put("OpenSansSemiboldItalic", "OpenSans-SemiboldItalic.ttf");
        fontMap.put("RussoOne", "RussoOne.ttf");
        fontMap.put("BaiJamjuree-Bold", "BaiJamjuree-Bold.ttf");
        // The one OpenType entry among the TrueType files; Typeface.createFromAsset loads both
        // kinds the same way.
        fontMap.put("RingsideCompressed-Ultra", "RingsideCompressed-Ultra.otf");

        // HashMap.get returns null for an unknown name, and the log call prints that as the text
        // null.
        String fontFileName = fontMap.get(rawFontName);
        Log.i("INFO", "Got Font File Name [" + fontFileName + "] for Font Family [" + rawFontName + "]");
        return fontFileName;

    }

    // Function to Customize Navigation Bar Appearance
    public void configureNavigationBarAppearance(Context context, RelativeLayout navigationBar, TextView titleLabel, ImageView leftArrowImageView) {

        // Navigation Bar Title Font Color
        String navigationBarTitleColor = getInstance().appContent.optJSONObject("styles").optString("navigationBarTitleColor");

        // The color string must contain rgb to be applied, because getColorWithRGB only parses the
        // rgb(r,g,b) form; any other form, such as a hex code, leaves the label's current color.
        if ((!navigationBarTitleColor.isEmpty()) && (navigationBarTitleColor.indexOf("rgb") >= 0)) {
            int textColorValue = getInstance().getColorWithRGB(navigationBarTitleColor);
            titleLabel.setTextColor(textColorValue);
        }

        // Navigation Bar Title Font Family
        String actionButtonFont = getInstance().appContent.optJSONObject("styles").optString("navigationBarFont");

        // A font name that getFontFileName does not know leaves the title's current typeface in
        // place.
        if (!actionButtonFont.isEmpty()) {
            String fontFileName = getInstance().getFontFileName(actionButtonFont);

            if (fontFileName != null) {
                // Loads the file from the fonts folder of the app's assets and builds a new
                // Typeface on each call.
                Typeface customTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
                titleLabel.setTypeface(customTypeFace);
            }

        }

        // Navigation Bar Background Alpha
        String navigationBarBackgroundClear = getInstance().appContent.optJSONObject("styles").optString("navigationBarBackgroundClear");

        // Only the exact value Y clears the bar; the color is white with alpha 0, so the bar
        // becomes fully transparent and whatever lies behind it shows through.
        if ((!navigationBarBackgroundClear.isEmpty()) && (navigationBarBackgroundClear.equals("Y"))) {
            navigationBar.setBackgroundColor(Color.argb(0, 255, 255, 255)); // Invisible White Background Color
        }

        // Navigation Bar Left Arrow Color
        if (leftArrowImageView != null) {
            // The arrow view is optional; callers without one pass null, and then only the title
            // and background are styled.
            String navigationBarArrowTintColor = getInstance().appContent.optJSONObject("styles").optString("navigationBarArrowColor");

            if ((!navigationBarArrowTintColor.isEmpty()) && (navigationBarArrowTintColor.indexOf("rgb") >= 0)) {
                int leftArrowColorValue = getInstance().getColorWithRGB(navigationBarArrowTintColor);
                // setColorFilter with a single color tints the image in SRC_ATOP mode, which keeps
                // the arrow's transparent areas and changes only the color of its shape.
                leftArrowImageView.setColorFilter(leftArrowColorValue);
            }

        }

    }
    
    // Function to Configure Button Font for Dynamic UI
    public void configureActionButtonFont(Context context, Button actionButton) {
        // Applies the actionButtonFont from appContent styles to the button with the same lookup
        // the other font helpers use; an empty or unknown name leaves the button's font unchanged.
        // appContent and its styles section must be loaded.
        String actionButtonFont = getInstance().appContent.optJSONObject("styles").optString("actionButtonFont");

        if (!actionButtonFont.isEmpty()) {
            String fontFileName = getInstance().getFontFileName(actionButtonFont);

            if (fontFileName != null) {
                Typeface customTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
                actionButton.setTypeface(customTypeFace);
            }

        }

    }

    // Function to Configure Header Font for Dynamic UI
    public void configureHeaderFont(Context context, TextView headerTextView) {
        // Same as configureActionButtonFont but reads headerFont and applies it to a text view;
        // requires appContent and its styles object to be loaded.
        String headerFont = getInstance().appContent.optJSONObject("styles").optString("headerFont");

        if (!headerFont.isEmpty()) {
            String fontFileName = getInstance().getFontFileName(headerFont);

            if (fontFileName != null) {
                Typeface customTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
                headerTextView.setTypeface(customTypeFace);
            }

        }

    }

    // Function to Configure Back Button Image for Dynamic UI
    public void configureBackButtonImage(Context context, ImageView arrowImageView) {
        // Replaces the back arrow only when leftArrowImageUrl contains http; an empty or relative
        // value keeps whatever image the layout already set.
        String leftArrowImageUrl = getInstance().appContent.optJSONObject("styles").optString("leftArrowImageUrl");

        // Use Downloaded Left Arrow Image If Specified
        if ((!leftArrowImageUrl.isEmpty()) && (leftArrowImageUrl.indexOf("http") >= 0)) {
            // Picasso downloads and decodes the image off the main thread and sets it on the view
            // once ready, so the arrow can change a moment after the screen first appears.
            Picasso.with(context).load(leftArrowImageUrl).into(arrowImageView);
        }

    }

    // Function to Get Color Value from Input RGB String
    public int getColorWithRGB(String rgb) {
        // Parses an rgb(r,g,b) string into an opaque color int. After rgb( and ) are stripped, the
        // rest is split on commas, so rgb(12,34,56) gives 12, 34 and 56 and returns Color.rgb(12,
        // 34, 56). Each part must be a plain integer: Integer.parseInt rejects surrounding spaces,
        // so rgb(12, 34, 56) throws NumberFormatException, and fewer than three parts throw an
        // index exception.
        Log.i("INFO", "Get Color from RGB [" + rgb + "]");
        rgb = rgb.replace("rgb(", "");
        rgb = rgb.replace(")", "");
        String[] rgbSplit = rgb.split(",");

        int redValue = Integer.parseInt(rgbSplit[0]);
        int greenValue = Integer.parseInt(rgbSplit[1]);
        int blueValue = Integer.parseInt(rgbSplit[2]);

        // We could also specify Alpha value here (currently assuming 255 or highest value)
        return Color.rgb(redValue, greenValue, blueValue);
    }

    // Function to Print Formatted JSON Object
    public void printFormattedJsonObject(JSONObject inputObject) {
        // Logs a JSON object pretty-printed with four-space indentation, falling back to the
        // compact form if indenting throws. Logcat cuts off long single messages, so the text is
        // logged in 4000-character pieces: a 9500-character string logs as 4000, 4000 and then the
        // final 1500.
        String objectString = inputObject.toString();

        try {
            objectString = inputObject.toString(4);
        } catch (JSONException e) {
            // Use Original String
        }

        // Split String to Log Over 4000 Character Limit
        while (objectString.length() > 4000){
            // Each pass logs the first 4000 characters and keeps the rest for the next pass;
            // pieces break at a fixed count, so one line of the JSON can be split across two log
            // entries.
            Log.i("INFO", objectString.substring(0, 4000));
            objectString = objectString.substring(4000);
        }

        // Only an empty input reaches here with length zero; an exact multiple such as 8000
        // characters leaves the last 4000 for this final call.
        if (objectString.length() > 0) {
            Log.i("INFO", objectString);
        }

    }

    // Function to Print Formatted JSON Array
    public void printFormattedJsonArray(JSONArray inputArray) {
        // Same chunked logging as printFormattedJsonObject, applied to a JSON array.
        String arrayString = inputArray.toString();

        try {
            arrayString = inputArray.toString(4);
        } catch (JSONException e) {
            // Use Original String
        }

        // Split String to Log Over 4000 Character Limit
        while (arrayString.length() > 4000){
            Log.i("INFO", arrayString.substring(0, 4000));
            arrayString = arrayString.substring(4000);
        }

        if (arrayString.length() > 0) {
            Log.i("INFO", arrayString);
        }

    }
    
    // Function to Get Minimum Allowed Payment Amount Depending on Payment Processor
    public double getMinimumChargeAmount() {
        // Returns the smallest charge allowed for the processor chosen in
        // Constants.PAYMENT_PROCESSOR: 0.5 for STRIPE, 0.1 for REALEX and MONERIS, and 0.0 for any
        // other processor, meaning no lower limit applies. The checks are separate ifs, but
        // because the setting holds one value at most one of them matches.
        double minimumChargeAmount = 0.0;

        // Stripe Processor
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE) {
            minimumChargeAmount = 0.5;
        }

        // RealEx Processor
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {
            minimumChargeAmount = 0.1;
        }

        // Moneris Processor
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) {
            minimumChargeAmount = 0.1;
        }

        return minimumChargeAmount;
    }

    // Function to Get Favorite Location Name
    public String getFavoriteLocationName() {
        // Returns the name of the location whose locationId matches the stored location ID, or an
        // empty string when appContent is null or nothing matches. It stops at the first match, so
        // with duplicate IDs the earliest entry wins, unlike the Stripe key and support email
        // lookups, which keep the last match.
        String favoriteLocationName = "";

        if (getInstance().appContent != null) {
            // Opens the same preferences file as the other helpers; calling getSharedPreferences
            // on the application or its context resolves to this app's file of that name.
            SharedPreferences sharedPreferences = getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String currentLocationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
            JSONArray locations = getInstance().appContent.optJSONArray("locations");

            for (int i = 0; i < locations.length(); i++) {
                JSONObject locationData = locations.optJSONObject(i);
                String inputLocationId = locationData.optString("locationId");

                if (inputLocationId.equals(currentLocationId)) {
                    favoriteLocationName = locationData.optString("locationName");
                    break;
                }

            }

        }

        return favoriteLocationName;
    }

    // Function to Deserialize Menu Item Option Values from String (Stored in Device Preferences)
    public ArrayList<MenuItemOptionValue> deserializeMenuItemOptionValues(String optionValueString) {
        ArrayList<MenuItemOptionValue> menuItemOptionValues = new ArrayList<>();

        // Split String into Multiple Values
        String[] optionValues = null;

        // split takes a regular expression, but < and > have no special meaning in one, so the
        // delimiter is matched literally.
        if (optionValueString.contains("<VALUES>")) {
            optionValues = optionValueString.split("<VALUES>");
        } else {
            optionValues = new String[] {optionValueString};
        }

        // An empty input string gives one empty record, which is dropped below, so the result is
        // an empty list.
        for (String optionValue : optionValues) {
            // A record with no <PARAMS> yields a single part and cannot carry all six fields, so
            // it is dropped.
            String[] optionValueParameters = optionValue.split("<PARAMS>");

            // Fields may appear in any order, because each parameter is matched by its prefix
            // rather than by its position.
            String categoryId = "";
            String itemId = "";
            String optionId = "";
            String valueId = "";
            String title = "";
            String price = "";

            for (String optionValueParameter : optionValueParameters) {

                // Category ID
                if ((optionValueParameter.startsWith("categoryId:")) && categoryId.isEmpty()) {
                    categoryId = optionValueParameter.replace("categoryId:", "");
                }

                // Item ID
                if ((optionValueParameter.startsWith("itemId:")) && itemId.isEmpty()) {
                    itemId = optionValueParameter.replace("itemId:", "");
                }

                // Option ID
                if ((optionValueParameter.startsWith("optionId:")) && optionId.isEmpty()) {
                    optionId = optionValueParameter.replace("optionId:", "");
                }

                // Value ID
                if ((optionValueParameter.startsWith("valueId:")) && valueId.isEmpty()) {
                    valueId = optionValueParameter.replace("valueId:", "");
                }

                // Title
                if ((optionValueParameter.startsWith("title:")) && title.isEmpty()) {
                    title = optionValueParameter.replace("title:", "");
                }

                // Price
                if ((optionValueParameter.startsWith("price:")) && price.isEmpty()) {
                    price = optionValueParameter.replace("price:", "");
                }

            }

            // A record is kept only when all six fields are non-empty; one missing any field, or
            // with an empty price, is skipped without notice while the remaining records still
            // load.
            if ((!categoryId.isEmpty()) && (!itemId.isEmpty()) && (!optionId.isEmpty()) && (!valueId.isEmpty()) && (!title.isEmpty()) && (!price.isEmpty())) {
                // The constructor receives the strings as stored, including price as text; no
                // number parsing happens here.
                MenuItemOptionValue menuItemOptionValue = new MenuItemOptionValue(categoryId, itemId, optionId, valueId, title, price);
                menuItemOptionValues.add(menuItemOptionValue);
            }

        }

        return menuItemOptionValues;
    }

    // Function to Serialize Menu Item Option Values into String (To be Stored in Device Preferences)
    public String serializeMenuItemOptionValues(ArrayList<MenuItemOptionValue> menuItemOptionValues) {
        // Builds the string that deserializeMenuItemOptionValues reads: each value becomes six
        // name:value fields joined by <PARAMS>, and values are joined by <VALUES>. Nothing is
        // escaped, so field values must not contain either delimiter for the round trip to hold.
        // An empty list produces an empty string, which reads back as an empty list.
        ArrayList<String> optionValues = new ArrayList<>();

        for (MenuItemOptionValue menuItemOptionValue : menuItemOptionValues) {
            StringBuilder valueString = new StringBuilder();
            valueString.append("categoryId:");
            valueString.append(menuItemOptionValue.getCategoryId()).append("<PARAMS>");
            valueString.append("itemId:");
            valueString.append(menuItemOptionValue.getItemId()).append("<PARAMS>");
            valueString.append("optionId:");
            valueString.append(menuItemOptionValue.getOptionId()).append("<PARAMS>");
            valueString.append("valueId:");
            valueString.append(menuItemOptionValue.getValueId()).append("<PARAMS>");
            valueString.append("title:");
            valueString.append(menuItemOptionValue.getTitle()).append("<PARAMS>");
            valueString.append("price:");
            // The last field has no trailing <PARAMS>, so splitting a record gives exactly six
            // parts.
            valueString.append(menuItemOptionValue.getPrice());
            optionValues.add(valueString.toString());
        }

        // TextUtils.join puts <VALUES> only between entries, so a single value produces no
        // delimiter at all, which is why the reader also handles a string without <VALUES>.
        String serializedOutputString = TextUtils.join("<VALUES>", optionValues);
        return serializedOutputString;
    }

    // Function to Deserialize Car Wash Extras from String (Stored in Device Preferences)
    public ArrayList<CarWashExtraItem> deserializeCarWashExtras(String extrasString) {
        // Reads the format written by serializeCarWashExtras: records joined by <VALUES>, fields
        // by <PARAMS>, each as name:value. The stored names gradientTopColor and
        // gradientBottomColor fill the start and end gradient colors, and price fills extraPrice.
        // Description and tag IDs may be empty; the other nine fields must all be present and
        // non-empty or the record is dropped.
        ArrayList<CarWashExtraItem> carWashExtras = new ArrayList<>();

        // Split String into Multiple Values
        String[] extras = null;

        if (extrasString.contains("<VALUES>")) {
            extras = extrasString.split("<VALUES>");
        } else {
            extras = new String[] {extrasString};
        }

        for (String extra : extras) {
            String[] extraParameters = extra.split("<PARAMS>");

            String extraId = "";
            String extraName = "";
            String extraDescription = "";
            String extraPrice = "";
            String textColor = "";
            String gradientStartColor = "";
            String gradientEndColor = "";
            String downgrade = "";
            String tagIds = "";
            String applySalesTax = "";
            String salesTaxAmount = "";

            // Fields are matched by prefix, so their order in a record does not matter, and for a
            // repeated field the first copy wins.
            for (String extraParameter : extraParameters) {

                // Extra ID
                if ((extraParameter.startsWith("extraId:")) && extraId.isEmpty()) {
                    extraId = extraParameter.replace("extraId:", "");
                }

                // Extra Name
                if ((extraParameter.startsWith("extraName:")) && extraName.isEmpty()) {
                    extraName = extraParameter.replace("extraName:", "");
                }

                // Extra Description
                if ((extraParameter.startsWith("extraDescription:")) && extraDescription.isEmpty()) {
                    extraDescription = extraParameter.replace("extraDescription:", "");
                }

                // Extra Price
                if ((extraParameter.startsWith("price:")) && extraPrice.isEmpty()) {
                    // The stored name is price, not extraPrice; renaming it on only the writing or
                    // the reading side would make every record fail the check below.
                    extraPrice = extraParameter.replace("price:", "");
                }

                // Text Color
                if ((extraParameter.startsWith("textColor:")) && textColor.isEmpty()) {
                    textColor = extraParameter.replace("textColor:", "");
                }

                // Gradient Start Color
                if ((extraParameter.startsWith("gradientTopColor:")) && gradientStartColor.isEmpty()) {
                    // gradientTopColor fills the start color and gradientBottomColor, below, the
                    // end color; the constructor receives them in that order.
                    gradientStartColor = extraParameter.replace("gradientTopColor:", "");
                }

                // Gradient End Color
                if ((extraParameter.startsWith("gradientBottomColor:")) && gradientEndColor.isEmpty()) {
                    gradientEndColor = extraParameter.replace("gradientBottomColor:", "");
                }

                // Downgrade
                if ((extraParameter.startsWith("downgrade:")) && downgrade.isEmpty()) {
                    downgrade = extraParameter.replace("downgrade:", "");
                }

                // Tag IDs
                if ((extraParameter.startsWith("tagIds:")) && tagIds.isEmpty()) {
                    // tagIds is kept as one string; any list it holds is not split here.
                    tagIds = extraParameter.replace("tagIds:", "");
                }

                // Apply Sales Tax
                if ((extraParameter.startsWith("applySalesTax:")) && applySalesTax.isEmpty()) {
                    // applySalesTax and salesTaxAmount are both required by the check below and
                    // passed to the item as text.
                    applySalesTax = extraParameter.replace("applySalesTax:", "");
                }

                // Sales Tax Amount
                if ((extraParameter.startsWith("salesTaxAmount:")) && salesTaxAmount.isEmpty()) {
                    salesTaxAmount = extraParameter.replace("salesTaxAmount:", "");
                }

            }

            // extraDescription and tagIds are left out of this check, so an extra with no
            // description or no tags still loads, with those fields as empty strings.
            if ((!extraId.isEmpty()) && (!extraName.isEmpty()) && (!extraPrice.isEmpty()) && (!textColor.isEmpty()) && (!gradientStartColor.isEmpty()) && (!gradientEndColor.isEmpty()) && (!downgrade.isEmpty()) && (!applySalesTax.isEmpty()) && (!salesTaxAmount.isEmpty())) {
                // Arguments follow the constructor's parameter order, with the price fourth, after
                // the description.
                CarWashExtraItem carWashExtra = new CarWashExtraItem(extraId, extraName, extraDescription, extraPrice, textColor, gradientStartColor, gradientEndColor, downgrade, tagIds, applySalesTax, salesTaxAmount);
                carWashExtras.add(carWashExtra);
            }

        }

        return carWashExtras;
    }

    // Function to Serialize Car Wash Extras Option Values into String (To be Stored in Device Preferences)
    public String serializeCarWashExtras(ArrayList<CarWashExtraItem> carWashExtras) {
        // Writes eleven name:value fields per extra, joined by <PARAMS>, and joins the extras with
        // <VALUES>; the names must match the prefixes deserializeCarWashExtras looks for. Nothing
        // is escaped, so values must not contain either delimiter. A null getter result is
        // appended as the text null and reads back as that text.
        ArrayList<String> extraValues = new ArrayList<>();

        for (CarWashExtraItem carWashExtraItem : carWashExtras) {
            StringBuilder valueString = new StringBuilder();
            valueString.append("extraId:");
            // Field order does not matter to the reader, but each name written here must match its
            // prefix there exactly, including the colon.
            valueString.append(carWashExtraItem.getExtraId()).append("<PARAMS>");
            valueString.append("extraName:");
            valueString.append(carWashExtraItem.getExtraName()).append("<PARAMS>");
            valueString.append("extraDescription:");
            valueString.append(carWashExtraItem.getExtraDescription()).append("<PARAMS>");
            valueString.append("price:");
            valueString.append(carWashExtraItem.getPrice()).append("<PARAMS>");
            valueString.append("textColor:");
            valueString.append(carWashExtraItem.getTextColor()).append("<PARAMS>");
            valueString.append("gradientTopColor:");
            valueString.append(carWashExtraItem.getGradientTopColor()).append("<PARAMS>");
            valueString.append("gradientBottomColor:");
            valueString.append(carWashExtraItem.getGradientBottomColor()).append("<PARAMS>");
            valueString.append("downgrade:");
            valueString.append(carWashExtraItem.getDowngrade()).append("<PARAMS>");
            valueString.append("tagIds:");
            valueString.append(carWashExtraItem.getTagIds()).append("<PARAMS>");
            valueString.append("applySalesTax:");
            valueString.append(carWashExtraItem.getApplySalesTax()).append("<PARAMS>");
            valueString.append("salesTaxAmount:");
            // The last field carries no trailing delimiter, so a record splits into exactly eleven
            // parts.
            valueString.append(carWashExtraItem.getSalesTaxAmount());
            extraValues.add(valueString.toString());
        }

        String serializedOutputString = TextUtils.join("<VALUES>", extraValues);
        return serializedOutputString;
    }

    // Function to Get Localized String for Input Key from Static Dictionary (Maps Language Codes to Values)
    public static String getLocalizedString(String localizedStringKey) {
        // Looks up a fixed UI string by key in the language named by languageCode in the app
        // section of appContent, or in English while appContent is not loaded. The key must be one
        // registered in the static block, where each entry has an en and an it text; a language
        // code other than those yields null, and an unknown key throws NullPointerException.
        String langCode = "en";

        if (getInstance().appContent != null) {
            // optString gives an empty string when languageCode is missing, which matches no
            // entry, so appContent is expected to set it whenever it is loaded.
            langCode = getInstance().appContent.optJSONObject("app").optString("languageCode");
        }

        return localizedStrings.get(localizedStringKey).get(langCode);
    }

    // Function to have Google's Text to Speech Engine Speak Text
    public void speakText(String speechText) {
        Log.i("INFO", "Speak Text [" + speechText + "]");

        // QUEUE_ADD appends to whatever is already being spoken instead of cutting it off, so
        // back-to-back announcements play in order. Calls made before initialization succeeds are
        // logged and otherwise ignored, not held for later.
        if (textToSpeechReady) {
            textToSpeech.speak(speechText, TextToSpeech.QUEUE_ADD, null);
        }

    }

    // Function to Check Bitmap Cache for Existence of Required Image
    public boolean bitmapCacheContainsImage(String imageUrl) {
        // The expression first computes the opposite: true when the URL is empty, lacks http or
        // has no cached bitmap; negating it gives true only when a usable URL already has a
        // bitmap. A cached http URL gives true, while an empty string or a relative path gives
        // false without looking in the cache.
        boolean contains = imageUrl.isEmpty() || imageUrl.indexOf("http") < 0 || bitmapCache.get(imageUrl) == null;
        contains = !contains;
        Log.i("INFO", "Bitmap Cache Contains [" + imageUrl + "] ... [" + contains + "]");
        return contains;
    }

    // Function to Initiate Downloads of Known Images Required for Dynamic Mini Games
    public void preloadImages() {
        // Starts background downloads for the puzzle game images named in appContent styles: a
        // background, a title and six pieces. A URL is fetched only if it is non-empty, contains
        // http and is not already in bitmapCache. Each download is its own DownloadBitmapTask;
        // AsyncTask.execute runs them one after another on a shared background thread, and each
        // finished bitmap is added to the cache on the main thread.
        Log.i("INFO", "Preload Images...");

        // Puzzle Game Assets
        String puzzleGameBackgroundImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGameBackgroundImageUrl");
        String puzzleGameTitleImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGameTitleImageUrl");
        String puzzleGamePiece1ImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece1RetinaImageUrl");
        String puzzleGamePiece2ImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece2RetinaImageUrl");
        String puzzleGamePiece3ImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece3RetinaImageUrl");
        String puzzleGamePiece4ImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece4RetinaImageUrl");
        String puzzleGamePiece5ImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece5RetinaImageUrl");
        String puzzleGamePiece6ImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece6RetinaImageUrl");

        // Puzzle Game Background
        if ((!puzzleGameBackgroundImageUrl.isEmpty()) && (puzzleGameBackgroundImageUrl.indexOf("http") >= 0) && (bitmapCache.get(puzzleGameBackgroundImageUrl) == null)) {
            // The URL is the task's single parameter; doInBackground reads params[0] and keeps it
            // so onPostExecute can use it as the cache key.
            new DownloadBitmapTask().execute(new String[] {puzzleGameBackgroundImageUrl});
        }

        // Puzzle Game Title
        if ((!puzzleGameTitleImageUrl.isEmpty()) && (puzzleGameTitleImageUrl.indexOf("http") >= 0) && (bitmapCache.get(puzzleGameTitleImageUrl) == null)) {
            new DownloadBitmapTask().execute(new String[] {puzzleGameTitleImageUrl});
        }

        // Puzzle Game Piece 1
        if ((!puzzleGamePiece1ImageUrl.isEmpty()) && (puzzleGamePiece1ImageUrl.indexOf("http") >= 0) && (bitmapCache.get(puzzleGamePiece1ImageUrl) == null)) {
            new DownloadBitmapTask().execute(new String[] {puzzleGamePiece1ImageUrl});
        }

        // Puzzle Game Piece 2
        if ((!puzzleGamePiece2ImageUrl.isEmpty()) && (puzzleGamePiece2ImageUrl.indexOf("http") >= 0) && (bitmapCache.get(puzzleGamePiece2ImageUrl) == null)) {
            new DownloadBitmapTask().execute(new String[] {puzzleGamePiece2ImageUrl});
        }

        // Puzzle Game Piece 3
        if ((!puzzleGamePiece3ImageUrl.isEmpty()) && (puzzleGamePiece3ImageUrl.indexOf("http") >= 0) && (bitmapCache.get(puzzleGamePiece3ImageUrl) == null)) {
            new DownloadBitmapTask().execute(new String[] {puzzleGamePiece3ImageUrl});
        }

        // Puzzle Game Piece 4
        if ((!puzzleGamePiece4ImageUrl.isEmpty()) && (puzzleGamePiece4ImageUrl.indexOf("http") >= 0) && (bitmapCache.get(puzzleGamePiece4ImageUrl) == null)) {
            new DownloadBitmapTask().execute(new String[] {puzzleGamePiece4ImageUrl});
        }

        // Puzzle Game Piece 5
        if ((!puzzleGamePiece5ImageUrl.isEmpty()) && (puzzleGamePiece5ImageUrl.indexOf("http") >= 0) && (bitmapCache.get(puzzleGamePiece5ImageUrl) == null)) {
            new DownloadBitmapTask().execute(new String[] {puzzleGamePiece5ImageUrl});
        }

        // Puzzle Game Piece 6
        if ((!puzzleGamePiece6ImageUrl.isEmpty()) && (puzzleGamePiece6ImageUrl.indexOf("http") >= 0) && (bitmapCache.get(puzzleGamePiece6ImageUrl) == null)) {
            // The same three checks repeat for each URL, so adding an image means reading one more
            // key above and adding one more block like this.
            new DownloadBitmapTask().execute(new String[] {puzzleGamePiece6ImageUrl});
        }

    }
    
    // Function to Get App ID
    public String getAppId() {
        // Returns a fixed ID built into the app; the token, Stripe customer and NFC requests send
        // it as appid.
        return "YOUR_APP_ID";
    }

    /*
     * ==================================================
     * CONSTANTS AND VARIABLES
     * ==================================================
     */

    private static Map<String, Map<String, String>> localizedStrings = new HashMap<>();

    static {
        // Runs once when the class is loaded, before any AppManager instance exists, so it must
        // not call getInstance(); it only fills localizedStrings. Each entry maps a fully
        // qualified key to a small map from language code to text, which getLocalizedString reads.
        Log.i("INFO", "Inside Static Initializer for App Manager");

        /*
         * Localized Strings and Dictionary
         */

        localizedStrings = new HashMap<>();

        // Welcome (WelcomeActivity)
        Map<String, String> stringWelcome = new HashMap<>();
        // en is the language used while appContent is not loaded, so every key needs an en entry.
        stringWelcome.put("en", "Welcome");
        // it is the only other language code present; a languageCode of any other value finds no
        // text.
        stringWelcome.put("it", "Benvenuto");

        // Keys share the package prefix plus STRING_ and, for screen-specific text, the screen
        // name, so the same word on two screens, such as Welcome here and on the dashboard, has
        // separate keys that can be translated apart.
        localizedStrings.put("com.brarivio.BrariVio.STRING_WELCOME", stringWelcome);

        // Ready to experience the (WelcomeFragment)
        Map<String, String> stringWelcomeFragmentGreetingLine1 = new HashMap<>();
        stringWelcomeFragmentGreetingLine1.put("en", "Ready to experience the");
        stringWelcomeFragmentGreetingLine1.put("it", "Pronto a sperimentare");

        localizedStrings.put("com.brarivio.BrariVio.STRING_WELCOME_FRAGMENT_GREETING_LINE_1", stringWelcomeFragmentGreetingLine1);

        // future of car washing? (WelcomeFragment)
        Map<String, String> stringWelcomeFragmentGreetingLine2 = new HashMap<>();
        stringWelcomeFragmentGreetingLine2.put("en", "future of car washing?");
        stringWelcomeFragmentGreetingLine2.put("it", "il futuro del Car Wash?");

        localizedStrings.put("com.brarivio.BrariVio.STRING_WELCOME_FRAGMENT_GREETING_LINE_2", stringWelcomeFragmentGreetingLine2);

        // Get Started (WelcomeFragment)
        Map<String, String> stringWelcomeFragmentGetStarted = new HashMap<>();
        stringWelcomeFragmentGetStarted.put("en", "Get Started");
        stringWelcomeFragmentGetStarted.put("it", "Iniziamo");

        localizedStrings.put("com.brarivio.BrariVio.STRING_WELCOME_FRAGMENT_GET_STARTED", stringWelcomeFragmentGetStarted);

        // Location Verification (RequestLocationFragment)
        Map<String, String> stringRequestLocationFragmentPageTitle = new HashMap<>();
        stringRequestLocationFragmentPageTitle.put("en", "Location Verification");
        stringRequestLocationFragmentPageTitle.put("it", "Verifica Della Posizione");

        localizedStrings.put("com.brarivio.BrariVio.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_TITLE", stringRequestLocationFragmentPageTitle);

        // In order to activate some of our
        // car wash services in the app, we need
        // to verify when you are physically onsite. (RequestLocationFragment)
        Map<String, String> stringRequestLocationFragmentPageDescription = new HashMap<>();
        // The \n sequences force line breaks; the English text has three lines, while the Italian
        // text is one longer sentence and relies on the view's own wrapping.
        stringRequestLocationFragmentPageDescription.put("en", "In order to activate some of our\ncar wash services in the app, we need\nto verify when you are physically onsite.");
        stringRequestLocationFragmentPageDescription.put("it", "Per usufruire appieno di tutti i servizi di car wash nell'App ed usufruire di future iniziative dedicate ai clienti che utilizzeranno l'App presso il Centro, dai il consenso per la geolocalizzazione.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_DESCRIPTION", stringRequestLocationFragmentPageDescription);

        // No Thanks (RequestLocationFragment)
        Map<String, String> stringRequestLocationFragmentButtonNo = new HashMap<>();
        stringRequestLocationFragmentButtonNo.put("en", "No Thanks");
        stringRequestLocationFragmentButtonNo.put("it", "No Grazie");

        localizedStrings.put("com.brarivio.BrariVio.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_NO", stringRequestLocationFragmentButtonNo);

        // Yes, Confirm My Location (RequestLocationFragment)
        Map<String, String> stringRequestLocationFragmentButtonYes = new HashMap<>();
        stringRequestLocationFragmentButtonYes.put("en", "Yes, Confirm My Location");
        stringRequestLocationFragmentButtonYes.put("it", "Si, Do Il Mio Consenso");

        localizedStrings.put("com.brarivio.BrariVio.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_YES", stringRequestLocationFragmentButtonYes);

        // Wallet Balance (HomeDashboardFragment)
        Map<String, String> stringHomeDashboardFragmentWalletBalance = new HashMap<>();
        stringHomeDashboardFragmentWalletBalance.put("en", "Wallet Balance");
        stringHomeDashboardFragmentWalletBalance.put("it", "Saldo Disponibile");

        localizedStrings.put("com.brarivio.BrariVio.STRING_HOME_DASHBOARD_FRAGMENT_WALLET_BALANCE", stringHomeDashboardFragmentWalletBalance);

        // Reward Points (HomeDashboardFragment)
        Map<String, String> stringHomeDashboardFragmentRewardPoints = new HashMap<>();
        stringHomeDashboardFragmentRewardPoints.put("en", "Reward Points");
        stringHomeDashboardFragmentRewardPoints.put("it", "Punti Premio");

        localizedStrings.put("com.brarivio.BrariVio.STRING_HOME_DASHBOARD_FRAGMENT_REWARD_POINTS", stringHomeDashboardFragmentRewardPoints);

        // Welcome (HomeDashboardFragment)
        Map<String, String> stringHomeDashboardFragmentWelcome = new HashMap<>();
        stringHomeDashboardFragmentWelcome.put("en", "Welcome");
        stringHomeDashboardFragmentWelcome.put("it", "Benvenuto");

        localizedStrings.put("com.brarivio.BrariVio.STRING_HOME_DASHBOARD_FRAGMENT_WELCOME", stringHomeDashboardFragmentWelcome);

        // More Menu Item
        Map<String, String> stringMenuItemMore = new HashMap<>();
        stringMenuItemMore.put("en", "More");
        stringMenuItemMore.put("it", "Altro");

        localizedStrings.put("com.brarivio.BrariVio.STRING_MENU_ITEM_MORE", stringMenuItemMore);

        // Member Summary (CarWashMemberClubSummaryFragment)
        Map<String, String> stringCarWashMemberClubSummaryFragmentTitle = new HashMap<>();
        stringCarWashMemberClubSummaryFragmentTitle.put("en", "Member Summary");
        stringCarWashMemberClubSummaryFragmentTitle.put("it", "Riepilogo Sottoscrizioni");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_TITLE", stringCarWashMemberClubSummaryFragmentTitle);

        // Vehicle and Plan (CarWashMemberClubSummaryFragment)
        Map<String, String> stringCarWashMemberClubSummaryFragmentVehiclePlanTitle = new HashMap<>();
        stringCarWashMemberClubSummaryFragmentVehiclePlanTitle.put("en", "Vehicle and Plan");
        stringCarWashMemberClubSummaryFragmentVehiclePlanTitle.put("it", "Veicolo e Piano");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_VEHICLE_PLAN_TITLE", stringCarWashMemberClubSummaryFragmentVehiclePlanTitle);

        // Your membership summary (CarWashMemberClubSummaryFragment)
        Map<String, String> stringCarWashMemberClubSummaryFragmentOverview = new HashMap<>();
        stringCarWashMemberClubSummaryFragmentOverview.put("en", "Your membership summary");
        stringCarWashMemberClubSummaryFragmentOverview.put("it", "Il tuo riepilogo sottoscrizioni");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_OVERVIEW", stringCarWashMemberClubSummaryFragmentOverview);

        // Welcome (CarWashMemberClubSummaryFragment)
        Map<String, String> stringCarWashMemberClubSummaryFragmentWelcome = new HashMap<>();
        stringCarWashMemberClubSummaryFragmentWelcome.put("en", "Welcome");
        stringCarWashMemberClubSummaryFragmentWelcome.put("it", "Benvenuto");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_WELCOME", stringCarWashMemberClubSummaryFragmentWelcome);

        // Change Plan (CarWashMemberClubSummaryFragment)
        Map<String, String> stringCarWashMemberClubSummaryFragmentChangePlan = new HashMap<>();
        stringCarWashMemberClubSummaryFragmentChangePlan.put("en", "Change Plan");
        stringCarWashMemberClubSummaryFragmentChangePlan.put("it", "Cambia Piano");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CHANGE_PLAN", stringCarWashMemberClubSummaryFragmentChangePlan);

        // Cancel Plan (CarWashMemberClubSummaryFragment)
        Map<String, String> stringCarWashMemberClubSummaryFragmentCancelPlan = new HashMap<>();
        stringCarWashMemberClubSummaryFragmentCancelPlan.put("en", "Cancel Plan");
        stringCarWashMemberClubSummaryFragmentCancelPlan.put("it", "Cancella Piano");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CANCEL_PLAN", stringCarWashMemberClubSummaryFragmentCancelPlan);

        // License Plate Scanning (CarWashLPRInstructionsFragment)
        Map<String, String> stringCarWashLPRInstructionsFragmentTitle = new HashMap<>();
        stringCarWashLPRInstructionsFragmentTitle.put("en", "License Plate Scanning");
        stringCarWashLPRInstructionsFragmentTitle.put("it", "Scansione Targa");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_TITLE", stringCarWashLPRInstructionsFragmentTitle);

        // Welcome (CarWashLPRInstructionsFragment)
        Map<String, String> stringCarWashLPRInstructionsFragmentWelcome = new HashMap<>();
        stringCarWashLPRInstructionsFragmentWelcome.put("en", "Welcome");
        stringCarWashLPRInstructionsFragmentWelcome.put("it", "Benvenuto");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_WELCOME", stringCarWashLPRInstructionsFragmentWelcome);

        // Update Plan (CarWashMemberClubSummaryFragment)
        Map<String, String> stringCarWashMemberClubSummaryFragmentUpdatePlan = new HashMap<>();
        stringCarWashMemberClubSummaryFragmentUpdatePlan.put("en", "Update Plan");
        stringCarWashMemberClubSummaryFragmentUpdatePlan.put("it", "Aggiorna Piano");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_UPDATE_PLAN", stringCarWashMemberClubSummaryFragmentUpdatePlan);

        // Cancel Plan (CarWashMemberClubUpdatePlanFragment)
        Map<String, String> stringCarWashMemberClubUpdatePlanFragmentCancelPlan = new HashMap<>();
        // The embedded newline puts the label on two lines in both languages, unlike the
        // single-line Cancel Plan entries used by the other screens.
        stringCarWashMemberClubUpdatePlanFragmentCancelPlan.put("en", "Cancel\nPlan");
        stringCarWashMemberClubUpdatePlanFragmentCancelPlan.put("it", "Cancella\nPiano");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CANCEL_PLAN", stringCarWashMemberClubUpdatePlanFragmentCancelPlan);

        // Continue (CarWashMemberClubUpdatePlanFragment)
        Map<String, String> stringCarWashMemberClubUpdatePlanFragmentContinue = new HashMap<>();
        stringCarWashMemberClubUpdatePlanFragmentContinue.put("en", "Continue");
        stringCarWashMemberClubUpdatePlanFragmentContinue.put("it", "Continua");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CONTINUE", stringCarWashMemberClubUpdatePlanFragmentContinue);

        // Cancel Plan (CarWashMemberClubCancelPlanFragment)
        Map<String, String> stringCarWashMemberClubCancelPlanFragmentCancelPlan = new HashMap<>();
        stringCarWashMemberClubCancelPlanFragmentCancelPlan.put("en", "Cancel Plan");
        stringCarWashMemberClubCancelPlanFragmentCancelPlan.put("it", "Cancella Piano");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN", stringCarWashMemberClubCancelPlanFragmentCancelPlan);

        // EMAIL Heading in CarWashMemberClubCancelPlanFragment
        Map<String, String> stringCarWashMemberClubCancelPlanFragmentEmail = new HashMap<>();
        // Both languages carry the same text, but the it entry is still needed because
        // getLocalizedString does a direct lookup with no fallback to en.
        stringCarWashMemberClubCancelPlanFragmentEmail.put("en", "EMAIL");
        stringCarWashMemberClubCancelPlanFragmentEmail.put("it", "EMAIL");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_EMAIL", stringCarWashMemberClubCancelPlanFragmentEmail);

        // VEHICLE Heading in CarWashMemberClubCancelPlanFragment
        Map<String, String> stringCarWashMemberClubCancelPlanFragmentVehicle = new HashMap<>();
        stringCarWashMemberClubCancelPlanFragmentVehicle.put("en", "VEHICLE");
        stringCarWashMemberClubCancelPlanFragmentVehicle.put("it", "VEICOLO");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_VEHICLE", stringCarWashMemberClubCancelPlanFragmentVehicle);

        // PLAN Heading in CarWashMemberClubCancelPlanFragment
        Map<String, String> stringCarWashMemberClubCancelPlanFragmentPlan = new HashMap<>();
        stringCarWashMemberClubCancelPlanFragmentPlan.put("en", "PLAN");
        stringCarWashMemberClubCancelPlanFragmentPlan.put("it", "PIANO");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_PLAN", stringCarWashMemberClubCancelPlanFragmentPlan);

        // Cancel My Plan (CarWashMemberClubCancelPlanFragment)
        Map<String, String> stringCarWashMemberClubCancelPlanFragmentButton = new HashMap<>();
        stringCarWashMemberClubCancelPlanFragmentButton.put("en", "Cancel My Plan");
        stringCarWashMemberClubCancelPlanFragmentButton.put("it", "Annulla il Mio Piano");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_BUTTON", stringCarWashMemberClubCancelPlanFragmentButton);

        // Card Cancellation Instructions Label in CarWashMemberClubCancelPlanFragment
        Map<String, String> stringCarWashMemberClubCancelPlanFragmentCancellationOverview = new HashMap<>();
        // The doubled \n leaves a blank line between the opening sentence and the instructions in
        // both languages.
        stringCarWashMemberClubCancelPlanFragmentCancellationOverview.put("en", "We are sorry to see you go!\n\nTo cancel your wash club plan,\nenter the email linked to your\nplan and tap the button below.");
        stringCarWashMemberClubCancelPlanFragmentCancellationOverview.put("it", "Ci dispiace vederti andare!\n\nPer cancellare il tuo piano\nunlimited, inserisci l'email\ncollegata al tuo piano e clicca\nil pulsante sottostante.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCELLATION_OVERVIEW", stringCarWashMemberClubCancelPlanFragmentCancellationOverview);

        // Update Billing (CarWashMemberClubUpdatePlanFragment)
        Map<String, String> stringCarWashMemberClubUpdatePlanFragmentUpdateBilling = new HashMap<>();
        stringCarWashMemberClubUpdatePlanFragmentUpdateBilling.put("en", "Update Billing");
        stringCarWashMemberClubUpdatePlanFragmentUpdateBilling.put("it", "Aggiorna Fatturazione");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_UPDATE_BILLING", stringCarWashMemberClubUpdatePlanFragmentUpdateBilling);

        // Update Plan (CarWashMemberClubUpdateBillingFragment)
        Map<String, String> stringCarWashMemberClubUpdateBillingFragmentRegister = new HashMap<>();
        stringCarWashMemberClubUpdateBillingFragmentRegister.put("en", "Update Plan");
        stringCarWashMemberClubUpdateBillingFragmentRegister.put("it", "Registra");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_REGISTER", stringCarWashMemberClubUpdateBillingFragmentRegister);

        // Ready to get cleaning?
        // Just select your payment
        // method and pay below! (CarWashMemberClubUpdateBillingFragment)
        Map<String, String> stringCarWashMemberClubUpdateBillingFragmentPaymentOverview = new HashMap<>();
        stringCarWashMemberClubUpdateBillingFragmentPaymentOverview.put("en", "Ready to get cleaning?\nJust select your payment\nmethod and pay below!");
        stringCarWashMemberClubUpdateBillingFragmentPaymentOverview.put("it", "Pronto per il lavaggio?\nBasta selezionare il tuo\nmetodo di pagamento e cliccare\nil pulsante sottostante!");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PAYMENT_OVERVIEW", stringCarWashMemberClubUpdateBillingFragmentPaymentOverview);

        // CARD (CarWashMemberClubUpdateBillingFragment)
        Map<String, String> stringCarWashMemberClubUpdateBillingFragmentCard = new HashMap<>();
        stringCarWashMemberClubUpdateBillingFragmentCard.put("en", "CARD");
        stringCarWashMemberClubUpdateBillingFragmentCard.put("it", "CARTA");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_CARD", stringCarWashMemberClubUpdateBillingFragmentCard);

        // VEHICLE (CarWashMemberClubUpdateBillingFragment)
        Map<String, String> stringCarWashMemberClubUpdateBillingFragmentVehicle = new HashMap<>();
        stringCarWashMemberClubUpdateBillingFragmentVehicle.put("en", "VEHICLE");
        stringCarWashMemberClubUpdateBillingFragmentVehicle.put("it", "VEICOLO");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_VEHICLE", stringCarWashMemberClubUpdateBillingFragmentVehicle);

        // PLAN (CarWashMemberClubUpdateBillingFragment)
        Map<String, String> stringCarWashMemberClubUpdateBillingFragmentPlan = new HashMap<>();
        stringCarWashMemberClubUpdateBillingFragmentPlan.put("en", "PLAN");
        stringCarWashMemberClubUpdateBillingFragmentPlan.put("it", "PIANO");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PLAN", stringCarWashMemberClubUpdateBillingFragmentPlan);

        // TOTAL (CarWashMemberClubUpdateBillingFragment)
        Map<String, String> stringCarWashMemberClubUpdateBillingFragmentTotal = new HashMap<>();
        stringCarWashMemberClubUpdateBillingFragmentTotal.put("en", "TOTAL");
        stringCarWashMemberClubUpdateBillingFragmentTotal.put("it", "TOTALE");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_TOTAL", stringCarWashMemberClubUpdateBillingFragmentTotal);

        // Select reload amount above Error Message Shown When User Tries to Continue Without Entering Amount
        Map<String, String> stringBalanceStripeFragmentSelectReload = new HashMap<>();
        stringBalanceStripeFragmentSelectReload.put("en", "Select reload amount above");
        stringBalanceStripeFragmentSelectReload.put("it", "Seleziona un importo qui sopra");

        localizedStrings.put("com.brarivio.BrariVio.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_RELOAD", stringBalanceStripeFragmentSelectReload);

        // Want to add value to your card?
        // Select a reload amount and pay!
        Map<String, String> stringBalanceStripeFragmentCallToAction = new HashMap<>();
        stringBalanceStripeFragmentCallToAction.put("en", "Want to add value to your card?\nSelect a reload amount and pay!");
        stringBalanceStripeFragmentCallToAction.put("it", "Vuoi risparmiare sui singoli servizi?\nSeleziona un importo e guadagna credito bonus!");

        localizedStrings.put("com.brarivio.BrariVio.STRING_BALANCE_STRIPE_FRAGMENT_CALL_TO_ACTION", stringBalanceStripeFragmentCallToAction);

        // Select your wash type below Question Label on Car Wash Services Select Program Fragment
        Map<String, String> stringCarWashServicesSelectProgramFragmentQuestion = new HashMap<>();
        stringCarWashServicesSelectProgramFragmentQuestion.put("en", "Select your wash type below");
        stringCarWashServicesSelectProgramFragmentQuestion.put("it", "Seleziona il tipo di lavaggio");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_SERVICES_SELECT_PROGRAM_FRAGMENT_QUESTION", stringCarWashServicesSelectProgramFragmentQuestion);

        // My Reward Points (LoyaltyPointsFragment)
        Map<String, String> stringLoyaltyPointsFragmentTitle = new HashMap<>();
        stringLoyaltyPointsFragmentTitle.put("en", "My Reward Points");
        stringLoyaltyPointsFragmentTitle.put("it", "I Miei Punti Premio");

        localizedStrings.put("com.brarivio.BrariVio.STRING_LOYALTY_POINTS_FRAGMENT_TITLE", stringLoyaltyPointsFragmentTitle);

        // Reward Chart (LoyaltyPointsFragment)
        Map<String, String> stringLoyaltyPointsFragmentChartTitle = new HashMap<>();
        stringLoyaltyPointsFragmentChartTitle.put("en", "Reward Chart");
        stringLoyaltyPointsFragmentChartTitle.put("it", "Tabella Premi");

        localizedStrings.put("com.brarivio.BrariVio.STRING_LOYALTY_POINTS_FRAGMENT_CHART_TITLE", stringLoyaltyPointsFragmentChartTitle);

        // Ready to Redeem? (LoyaltyPointsFragment)
        Map<String, String> stringLoyaltyPointsFragmentReadyToRedeem = new HashMap<>();
        stringLoyaltyPointsFragmentReadyToRedeem.put("en", "Ready to Redeem?");
        stringLoyaltyPointsFragmentReadyToRedeem.put("it", "Pronto a Riscattare?");

        localizedStrings.put("com.brarivio.BrariVio.STRING_LOYALTY_POINTS_FRAGMENT_READY_TO_REDEEM", stringLoyaltyPointsFragmentReadyToRedeem);

        // eGift Cards (GiftCardStripeFragment)
        Map<String, String> stringGiftCardStripeFragmentGiftCard = new HashMap<>();
        // Identical in both languages and still stored twice, because lookup by language code has
        // no fallback.
        stringGiftCardStripeFragmentGiftCard.put("en", "eGift Cards");
        stringGiftCardStripeFragmentGiftCard.put("it", "eGift Cards");

        localizedStrings.put("com.brarivio.BrariVio.STRING_GIFT_CARD_STRIPE_FRAGMENT_GIFT_CARD", stringGiftCardStripeFragmentGiftCard);

        // Select your gift amount and pay!
        Map<String, String> stringGiftCardStripeFragmentCallToAction = new HashMap<>();
        stringGiftCardStripeFragmentCallToAction.put("en", "Select your gift amount and pay!");
        stringGiftCardStripeFragmentCallToAction.put("it", "Seleziona l'importo da regalare ed esegui il pagamento!");

        localizedStrings.put("com.brarivio.BrariVio.STRING_GIFT_CARD_STRIPE_FRAGMENT_CALL_TO_ACTION", stringGiftCardStripeFragmentCallToAction);

        // RECIPIENT (GiftCardStripeFragment)
        Map<String, String> stringGiftCardStripeFragmentRecipient = new HashMap<>();
        stringGiftCardStripeFragmentRecipient.put("en", "RECIPIENT");
        stringGiftCardStripeFragmentRecipient.put("it", "DESTINATARIO");

        localizedStrings.put("com.brarivio.BrariVio.STRING_GIFT_CARD_STRIPE_FRAGMENT_RECIPIENT", stringGiftCardStripeFragmentRecipient);

        // CARD (GiftCardStripeFragment)
        Map<String, String> stringGiftCardStripeFragmentCard = new HashMap<>();
        stringGiftCardStripeFragmentCard.put("en", "CARD");
        stringGiftCardStripeFragmentCard.put("it", "CARTA");

        localizedStrings.put("com.brarivio.BrariVio.STRING_GIFT_CARD_STRIPE_FRAGMENT_CARD", stringGiftCardStripeFragmentCard);

        // DELIVERY DATE (GiftCardStripeFragment)
        Map<String, String> stringGiftCardDeliveryDate = new HashMap<>();
        stringGiftCardDeliveryDate.put("en", "DELIVERY DATE");
        stringGiftCardDeliveryDate.put("it", "DATA DI CONSEGNA");

        localizedStrings.put("com.brarivio.BrariVio.STRING_GIFT_CARD_DELIVERY_DATE", stringGiftCardDeliveryDate);

        // Choose date (GiftCardStripeFragment)
        Map<String, String> stringGiftCardStripeFragmentChooseDate = new HashMap<>();
        stringGiftCardStripeFragmentChooseDate.put("en", "Choose date");
        stringGiftCardStripeFragmentChooseDate.put("it", "Scegli la data");

        localizedStrings.put("com.brarivio.BrariVio.STRING_GIFT_CARD_STRIPE_FRAGMENT_CHOOSE_DATE", stringGiftCardStripeFragmentChooseDate);

        // TOTAL (GiftCardStripeFragment)
        Map<String, String> stringGiftCardStripeFragmentTotal = new HashMap<>();
        stringGiftCardStripeFragmentTotal.put("en", "TOTAL");
        stringGiftCardStripeFragmentTotal.put("it", "TOTALE");

        localizedStrings.put("com.brarivio.BrariVio.STRING_GIFT_CARD_STRIPE_FRAGMENT_TOTAL", stringGiftCardStripeFragmentTotal);

        // Select gift amount above Error Message Shown When User Tries to Continue Without Entering Amount
        Map<String, String> stringGiftCardStripeFragmentSelectAmount = new HashMap<>();
        stringGiftCardStripeFragmentSelectAmount.put("en", "Select gift amount above");
        stringGiftCardStripeFragmentSelectAmount.put("it", "Seleziona un importo qui sopra");

        localizedStrings.put("com.brarivio.BrariVio.STRING_GIFT_CARD_STRIPE_FRAGMENT_SELECT_AMOUNT", stringGiftCardStripeFragmentSelectAmount);

        // Enter gift recipient email Error Message Shown When User Tries to Continue Without Entering Recipient Email
        Map<String, String> stringGiftCardStripeFragmentEnterEmail = new HashMap<>();
        stringGiftCardStripeFragmentEnterEmail.put("en", "Enter gift recipient email");
        stringGiftCardStripeFragmentEnterEmail.put("it", "Inserisci l'indirizzo email");

        localizedStrings.put("com.brarivio.BrariVio.STRING_GIFT_CARD_STRIPE_FRAGMENT_ENTER_EMAIL", stringGiftCardStripeFragmentEnterEmail);

        // Enter Recipient Email Screen Title on GiftCardRecipientEntryFragment
        Map<String, String> stringGiftCardRecipientEntryFragmentTitle = new HashMap<>();
        stringGiftCardRecipientEntryFragmentTitle.put("en", "Enter Recipient Email");
        stringGiftCardRecipientEntryFragmentTitle.put("it", "Inserisci l'E-mail del Destinatario");

        localizedStrings.put("com.brarivio.BrariVio.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_TITLE", stringGiftCardRecipientEntryFragmentTitle);

        // Recipient Email Address Label on GiftCardRecipientEntryFragment
        Map<String, String> stringGiftCardRecipientEntryFragmentRecipientEmail = new HashMap<>();
        stringGiftCardRecipientEntryFragmentRecipientEmail.put("en", "Recipient Email Address");
        stringGiftCardRecipientEntryFragmentRecipientEmail.put("it", "Indirizzo E-mail del Destinatario");

        localizedStrings.put("com.brarivio.BrariVio.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_RECIPIENT_EMAIL", stringGiftCardRecipientEntryFragmentRecipientEmail);

        // Earn Free Money Heading on ReferralCodeFragment
        Map<String, String> stringGiftCardReferralCodeFragmentTitle = new HashMap<>();
        stringGiftCardReferralCodeFragmentTitle.put("en", "Earn Free Money");
        stringGiftCardReferralCodeFragmentTitle.put("it", "Guadagna Soldi Bonus");

        localizedStrings.put("com.brarivio.BrariVio.STRING_REFERRAL_CODE_FRAGMENT_TITLE", stringGiftCardReferralCodeFragmentTitle);

        // View Completed Referrals Button on ReferralCodeFragment
        Map<String, String> stringGiftCardReferralCodeFragmentReferralHistory = new HashMap<>();
        stringGiftCardReferralCodeFragmentReferralHistory.put("en", "View My Completed Referrals");
        stringGiftCardReferralCodeFragmentReferralHistory.put("it", "Guarda i Tuoi Passaparola Completati");

        localizedStrings.put("com.brarivio.BrariVio.STRING_REFERRAL_CODE_FRAGMENT_REFERRAL_HISTORY", stringGiftCardReferralCodeFragmentReferralHistory);

        // Send Promo Code Label on ReferralCodeFragment
        Map<String, String> stringGiftCardReferralCodeFragmentSendPromoCode = new HashMap<>();
        stringGiftCardReferralCodeFragmentSendPromoCode.put("en", "SEND YOUR PROMO CODE");
        stringGiftCardReferralCodeFragmentSendPromoCode.put("it", "INVIA IL TUO CODICE PROMO");

        localizedStrings.put("com.brarivio.BrariVio.STRING_REFERRAL_CODE_FRAGMENT_SEND_PROMO_CODE", stringGiftCardReferralCodeFragmentSendPromoCode);

        // Address Header in ContactFragment
        Map<String, String> stringContactFragmentAddress = new HashMap<>();
        stringContactFragmentAddress.put("en", "Address");
        stringContactFragmentAddress.put("it", "Indirizzo");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CONTACT_FRAGMENT_ADDRESS", stringContactFragmentAddress);

        // Get Directions Header in ContactFragment
        Map<String, String> stringContactFragmentGetDirections = new HashMap<>();
        stringContactFragmentGetDirections.put("en", "Get Directions");
        stringContactFragmentGetDirections.put("it", "Ottieni Indicazioni Stradali");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CONTACT_FRAGMENT_GET_DIRECTIONS", stringContactFragmentGetDirections);

        // Phone Header in ContactFragment
        Map<String, String> stringContactFragmentPhone = new HashMap<>();
        stringContactFragmentPhone.put("en", "Phone");
        stringContactFragmentPhone.put("it", "Telefono");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CONTACT_FRAGMENT_PHONE", stringContactFragmentPhone);

        // Call Us Header in ContactFragment
        Map<String, String> stringContactFragmentCallUs = new HashMap<>();
        stringContactFragmentCallUs.put("en", "Call Us");
        stringContactFragmentCallUs.put("it", "Chiamaci");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CONTACT_FRAGMENT_CALL_US", stringContactFragmentCallUs);

        // Hours Header in ContactFragment
        Map<String, String> stringContactFragmentHours = new HashMap<>();
        stringContactFragmentHours.put("en", "Hours");
        stringContactFragmentHours.put("it", "Ore");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CONTACT_FRAGMENT_HOURS", stringContactFragmentHours);

        // Email Header in ContactFragment
        Map<String, String> stringContactFragmentEmail = new HashMap<>();
        stringContactFragmentEmail.put("en", "Email");
        stringContactFragmentEmail.put("it", "Email");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CONTACT_FRAGMENT_EMAIL", stringContactFragmentEmail);

        // Email Us Header in ContactFragment
        Map<String, String> stringContactFragmentEmailUs = new HashMap<>();
        stringContactFragmentEmailUs.put("en", "Email Us");
        stringContactFragmentEmailUs.put("it", "Inviaci Una Email");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CONTACT_FRAGMENT_EMAIL_US", stringContactFragmentEmailUs);

        // Website Heading in ContactFragment
        Map<String, String> stringContactFragmentWebsite = new HashMap<>();
        stringContactFragmentWebsite.put("en", "Website");
        stringContactFragmentWebsite.put("it", "Website");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CONTACT_FRAGMENT_WEBSITE", stringContactFragmentWebsite);

        // Open Header in ContactFragment
        Map<String, String> stringContactFragmentOpen = new HashMap<>();
        stringContactFragmentOpen.put("en", "Open");
        stringContactFragmentOpen.put("it", "Apri");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CONTACT_FRAGMENT_OPEN", stringContactFragmentOpen);

        // Fleet Wash Program Header (CarWashFleetFragment)
        Map<String, String> stringCarWashFleetFragmentTitle = new HashMap<>();
        stringCarWashFleetFragmentTitle.put("en", "Fleet Wash Program");
        stringCarWashFleetFragmentTitle.put("it", "Servizi a Flotte Aziendali");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_FLEET_FRAGMENT_TITLE", stringCarWashFleetFragmentTitle);

        // Contact Us Button (CarWashFleetFragment)
        Map<String, String> stringCarWashFleetFragmentContactUs = new HashMap<>();
        stringCarWashFleetFragmentContactUs.put("en", "Contact Us");
        stringCarWashFleetFragmentContactUs.put("it", "Contattaci");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_FLEET_FRAGMENT_CONTACT_US", stringCarWashFleetFragmentContactUs);

        // Wash History Menu Item (Car Wash Services)
        Map<String, String> stringMenuItemUsageHistory = new HashMap<>();
        stringMenuItemUsageHistory.put("en", "Wash History");
        stringMenuItemUsageHistory.put("it", "Cronologia di Utilizzo");

        localizedStrings.put("com.brarivio.BrariVio.STRING_MENU_ITEM_USAGE_HISTORY", stringMenuItemUsageHistory);

        // Messages Menu Item
        Map<String, String> stringMenuItemMessages = new HashMap<>();
        stringMenuItemMessages.put("en", "Messages");
        stringMenuItemMessages.put("it", "Messaggi");

        localizedStrings.put("com.brarivio.BrariVio.STRING_MENU_ITEM_MESSAGES", stringMenuItemMessages);

        // Rate This App Menu Item
        Map<String, String> stringMenuItemRateThisApp = new HashMap<>();
        stringMenuItemRateThisApp.put("en", "Rate This App");
        stringMenuItemRateThisApp.put("it", "Valuta la Nostra App");

        localizedStrings.put("com.brarivio.BrariVio.STRING_MENU_ITEM_RATE_THIS_APP", stringMenuItemRateThisApp);

        // Tell a Friend Menu Item
        Map<String, String> stringMenuItemTellFriend = new HashMap<>();
        stringMenuItemTellFriend.put("en", "Tell a Friend");
        stringMenuItemTellFriend.put("it", "Condividi con un Amico");

        localizedStrings.put("com.brarivio.BrariVio.STRING_MENU_ITEM_TELL_FRIEND", stringMenuItemTellFriend);

        // Settings Menu Item
        Map<String, String> stringMenuItemSettings = new HashMap<>();
        stringMenuItemSettings.put("en", "Settings");
        stringMenuItemSettings.put("it", "Impostazioni");

        localizedStrings.put("com.brarivio.BrariVio.STRING_MENU_ITEM_SETTINGS", stringMenuItemSettings);

        // ACCOUNT Heading in SettingsFragment
        Map<String, String> stringSettingsFragmentAccount = new HashMap<>();
        stringSettingsFragmentAccount.put("en", "ACCOUNT");
        stringSettingsFragmentAccount.put("it", "ACCOUNT");

        localizedStrings.put("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_ACCOUNT", stringSettingsFragmentAccount);

        // Enter Your Phone Number in SettingsFragment
        Map<String, String> stringSettingsFragmentEnterPhoneNumber = new HashMap<>();
        stringSettingsFragmentEnterPhoneNumber.put("en", "Enter Your Phone Number");
        stringSettingsFragmentEnterPhoneNumber.put("it", "Inserisci il Tuo Numero di Telefono");

        localizedStrings.put("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER", stringSettingsFragmentEnterPhoneNumber);

        // Update Phone Number in SettingsFragment
        Map<String, String> stringSettingsFragmentUpdatePhoneNumber = new HashMap<>();
        stringSettingsFragmentUpdatePhoneNumber.put("en", "Update Phone Number");
        stringSettingsFragmentUpdatePhoneNumber.put("it", "Aggiorna Numero di Telefono");

        localizedStrings.put("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_UPDATE_PHONE_NUMBER", stringSettingsFragmentUpdatePhoneNumber);

        // Update Your Card in SettingsFragment
        Map<String, String> stringSettingsFragmentUpdateYourCard = new HashMap<>();
        stringSettingsFragmentUpdateYourCard.put("en", "Update Your Card");
        stringSettingsFragmentUpdateYourCard.put("it", "Aggiorna la Tua Carta");

        localizedStrings.put("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_UPDATE_YOUR_CARD", stringSettingsFragmentUpdateYourCard);

        // Update Card in SettingsFragment
        Map<String, String> stringSettingsFragmentUpdateCard = new HashMap<>();
        stringSettingsFragmentUpdateCard.put("en", "Update Card");
        stringSettingsFragmentUpdateCard.put("it", "Aggiorna la Tua Carta");

        localizedStrings.put("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_UPDATE_CARD", stringSettingsFragmentUpdateCard);

        // Change Your Password in SettingsFragment
        Map<String, String> stringSettingsFragmentChangeYourPassword = new HashMap<>();
        stringSettingsFragmentChangeYourPassword.put("en", "Change Your Password");
        stringSettingsFragmentChangeYourPassword.put("it", "Cambia la Tua Password");

        localizedStrings.put("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_CHANGE_YOUR_PASSWORD", stringSettingsFragmentChangeYourPassword);

        // Change Password in SettingsFragment
        Map<String, String> stringSettingsFragmentChangePassword = new HashMap<>();
        stringSettingsFragmentChangePassword.put("en", "Change Password");
        stringSettingsFragmentChangePassword.put("it", "Cambia la Tua Password");

        localizedStrings.put("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_CHANGE_PASSWORD", stringSettingsFragmentChangePassword);

        // Redeem Button in LoyaltyPointsFragment
        Map<String, String> stringLoyaltyPointsFragmentButtonRedeem = new HashMap<>();
        stringLoyaltyPointsFragmentButtonRedeem.put("en", "Redeem");
        stringLoyaltyPointsFragmentButtonRedeem.put("it", "Riscatta");

        localizedStrings.put("com.brarivio.BrariVio.STRING_LOYALTY_POINTS_FRAGMENT_BUTTON_REDEEM", stringLoyaltyPointsFragmentButtonRedeem);

        // Start Washing Button in CarWashMemberClubSummaryFragment
        Map<String, String> stringCarWashMemberClubSummaryFragmentStartWashing = new HashMap<>();
        stringCarWashMemberClubSummaryFragmentStartWashing.put("en", "Start Washing");
        stringCarWashMemberClubSummaryFragmentStartWashing.put("it", "Istruzioni Corsia Automatica");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_START_WASHING", stringCarWashMemberClubSummaryFragmentStartWashing);

        // Points Label (LoyaltyPointsFragment)
        Map<String, String> stringLoyaltyPointsFragmentPoints = new HashMap<>();
        stringLoyaltyPointsFragmentPoints.put("en", "Points");
        stringLoyaltyPointsFragmentPoints.put("it", "Punti");

        localizedStrings.put("com.brarivio.BrariVio.STRING_LOYALTY_POINTS_FRAGMENT_POINTS", stringLoyaltyPointsFragmentPoints);

        // Bonus Label (GiftCardStripeFragment)
        Map<String, String> stringGiftCardStripeFragmentBonus = new HashMap<>();
        stringGiftCardStripeFragmentBonus.put("en", "BONUS");
        stringGiftCardStripeFragmentBonus.put("it", "BONUS");

        localizedStrings.put("com.brarivio.BrariVio.STRING_GIFT_CARD_STRIPE_FRAGMENT_BONUS", stringGiftCardStripeFragmentBonus);

        // Bonus For You Label (GiftCardStripeFragment)
        Map<String, String> stringGiftCardStripeFragmentBonusForYou = new HashMap<>();
        stringGiftCardStripeFragmentBonusForYou.put("en", "BONUS for You");
        stringGiftCardStripeFragmentBonusForYou.put("it", "BONUS per Te");

        localizedStrings.put("com.brarivio.BrariVio.STRING_GIFT_CARD_STRIPE_FRAGMENT_BONUS_FOR_YOU", stringGiftCardStripeFragmentBonusForYou);

        // Bonus Label (BalanceStripeFragment)
        Map<String, String> stringBalanceStripeFragmentBonus = new HashMap<>();
        stringBalanceStripeFragmentBonus.put("en", "BONUS");
        stringBalanceStripeFragmentBonus.put("it", "BONUS");

        localizedStrings.put("com.brarivio.BrariVio.STRING_BALANCE_STRIPE_FRAGMENT_BONUS", stringBalanceStripeFragmentBonus);

        // Card Label (BalanceStripeFragment)
        Map<String, String> stringBalanceStripeFragmentCard = new HashMap<>();
        stringBalanceStripeFragmentCard.put("en", "CARD");
        stringBalanceStripeFragmentCard.put("it", "CARTA");

        localizedStrings.put("com.brarivio.BrariVio.STRING_BALANCE_STRIPE_FRAGMENT_CARD", stringBalanceStripeFragmentCard);

        // Total Label (BalanceStripeFragment)
        Map<String, String> stringBalanceStripeFragmentTotal = new HashMap<>();
        stringBalanceStripeFragmentTotal.put("en", "TOTAL");
        stringBalanceStripeFragmentTotal.put("it", "TOTALE");

        localizedStrings.put("com.brarivio.BrariVio.STRING_BALANCE_STRIPE_FRAGMENT_TOTAL", stringBalanceStripeFragmentTotal);

        // Manage Devices Link in SettingsFragment
        Map<String, String> stringSettingsFragmentManageDevices = new HashMap<>();
        stringSettingsFragmentManageDevices.put("en", "Manage Devices");
        stringSettingsFragmentManageDevices.put("it", "Gestisci i Dispositivi");

        localizedStrings.put("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_MANAGE_DEVICES", stringSettingsFragmentManageDevices);

        // NOTIFICATIONS Heading in SettingsFragment
        Map<String, String> stringSettingsFragmentNotifications = new HashMap<>();
        stringSettingsFragmentNotifications.put("en", "NOTIFICATIONS");
        stringSettingsFragmentNotifications.put("it", "NOTIFICHE");

        localizedStrings.put("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_NOTIFICATIONS", stringSettingsFragmentNotifications);

        // Push Notifications Link in SettingsFragment
        Map<String, String> stringSettingsFragmentPushNotifications = new HashMap<>();
        stringSettingsFragmentPushNotifications.put("en", "Push Notifications");
        stringSettingsFragmentPushNotifications.put("it", "Notifiche Push");

        localizedStrings.put("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_PUSH_NOTIFICATIONS", stringSettingsFragmentPushNotifications);

        // HELP Heading in SettingsFragment
        Map<String, String> stringSettingsFragmentHelp = new HashMap<>();
        stringSettingsFragmentHelp.put("en", "HELP");
        stringSettingsFragmentHelp.put("it", "AIUTO");

        localizedStrings.put("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_HELP", stringSettingsFragmentHelp);

        // Contact Support Link in SettingsFragment
        Map<String, String> stringSettingsFragmentContactSupport = new HashMap<>();
        stringSettingsFragmentContactSupport.put("en", "Contact Support");
        stringSettingsFragmentContactSupport.put("it", "Contatto di Supporto");

        localizedStrings.put("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_CONTACT_SUPPORT", stringSettingsFragmentContactSupport);

        // Version Link in SettingsFragment
        Map<String, String> stringSettingsFragmentVersion = new HashMap<>();
        stringSettingsFragmentVersion.put("en", "Version");
        stringSettingsFragmentVersion.put("it", "Versione");

        localizedStrings.put("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_VERSION", stringSettingsFragmentVersion);

        // Sign Out Link in SettingsFragment
        Map<String, String> stringSettingsFragmentSignOut = new HashMap<>();
        stringSettingsFragmentSignOut.put("en", "Sign Out");
        stringSettingsFragmentSignOut.put("it", "Disconnettiti");

        localizedStrings.put("com.brarivio.BrariVio.STRING_SETTINGS_FRAGMENT_SIGN_OUT", stringSettingsFragmentSignOut);

        // Ready to get washing?
        // Just select your payment
        // method and pay below! (CarWashServicesPaymentStripeFragment)
        Map<String, String> stringCarWashServicesPaymentStripeFragmentPaymentOverview = new HashMap<>();
        stringCarWashServicesPaymentStripeFragmentPaymentOverview.put("en", "Ready to get washing?\nJust select your payment\nmethod and pay below!");
        stringCarWashServicesPaymentStripeFragmentPaymentOverview.put("it", "Pronto per il lavaggio?\nBasta inserire le informazioni\ne pagare di seguito!");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_PAYMENT_OVERVIEW", stringCarWashServicesPaymentStripeFragmentPaymentOverview);

        // CARD (CarWashServicesPaymentStripeFragment)
        Map<String, String> stringCarWashServicesPaymentStripeFragmentCard = new HashMap<>();
        stringCarWashServicesPaymentStripeFragmentCard.put("en", "CARD");
        stringCarWashServicesPaymentStripeFragmentCard.put("it", "CARTA");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_CARD", stringCarWashServicesPaymentStripeFragmentCard);

        // SERVICE (CarWashServicesPaymentStripeFragment)
        Map<String, String> stringCarWashServicesPaymentStripeFragmentService = new HashMap<>();
        stringCarWashServicesPaymentStripeFragmentService.put("en", "SERVICE");
        stringCarWashServicesPaymentStripeFragmentService.put("it", "SERVIZIO");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SERVICE", stringCarWashServicesPaymentStripeFragmentService);

        // TOTAL (CarWashServicesPaymentStripeFragment)
        Map<String, String> stringCarWashServicesPaymentStripeFragmentTotal = new HashMap<>();
        stringCarWashServicesPaymentStripeFragmentTotal.put("en", "TOTAL");
        stringCarWashServicesPaymentStripeFragmentTotal.put("it", "TOTALE");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_TOTAL", stringCarWashServicesPaymentStripeFragmentTotal);

        // REFERRAL CODE (CarWashServicesPaymentStripeFragment)
        Map<String, String> stringCarWashServicesPaymentStripeFragmentReferralCode = new HashMap<>();
        stringCarWashServicesPaymentStripeFragmentReferralCode.put("en", "REFERRAL CODE");
        stringCarWashServicesPaymentStripeFragmentReferralCode.put("it", "CODICE PASSAPAROLA");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE", stringCarWashServicesPaymentStripeFragmentReferralCode);

        // COUPON CODE (CarWashServicesPaymentStripeFragment)
        Map<String, String> stringCarWashServicesPaymentStripeFragmentCouponCode = new HashMap<>();
        stringCarWashServicesPaymentStripeFragmentCouponCode.put("en", "COUPON CODE");
        stringCarWashServicesPaymentStripeFragmentCouponCode.put("it", "CODICE COUPON");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE", stringCarWashServicesPaymentStripeFragmentCouponCode);

        // VEHICLE (CarWashServicesPaymentStripeFragment)
        Map<String, String> stringCarWashServicesPaymentStripeFragmentVehicle = new HashMap<>();
        stringCarWashServicesPaymentStripeFragmentVehicle.put("en", "VEHICLE");
        stringCarWashServicesPaymentStripeFragmentVehicle.put("it", "VEICOLO");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_VEHICLE", stringCarWashServicesPaymentStripeFragmentVehicle);

        // Enter Referral Code (CarWashServicesPaymentStripeFragment)
        Map<String, String> stringCarWashServicesPaymentStripeFragmentReferralCodeModalTitle = new HashMap<>();
        stringCarWashServicesPaymentStripeFragmentReferralCodeModalTitle.put("en", "Enter Referral Code");
        stringCarWashServicesPaymentStripeFragmentReferralCodeModalTitle.put("it", "Inserisci il Codice di Riferimento");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_TITLE", stringCarWashServicesPaymentStripeFragmentReferralCodeModalTitle);

        // Please enter your friend's referral code below and you will both save money (CarWashServicesPaymentStripeFragment)
        Map<String, String> stringCarWashServicesPaymentStripeFragmentReferralCodeModalBody = new HashMap<>();
        stringCarWashServicesPaymentStripeFragmentReferralCodeModalBody.put("en", "Please enter your friend's referral code below and you will both save money");
        stringCarWashServicesPaymentStripeFragmentReferralCodeModalBody.put("it", "Inserisci il codice di riferimento del tuo amico qui sotto e risparmierai entrambi");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_BODY", stringCarWashServicesPaymentStripeFragmentReferralCodeModalBody);

        // Enter Coupon Code (CarWashServicesPaymentStripeFragment)
        Map<String, String> stringCarWashServicesPaymentStripeFragmentCouponCodeModalTitle = new HashMap<>();
        stringCarWashServicesPaymentStripeFragmentCouponCodeModalTitle.put("en", "Enter Coupon Code");
        stringCarWashServicesPaymentStripeFragmentCouponCodeModalTitle.put("it", "Inserisci il Codice Coupon");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_TITLE", stringCarWashServicesPaymentStripeFragmentCouponCodeModalTitle);

        // Please enter a valid coupon code below to save money on your wash program (CarWashServicesPaymentStripeFragment)
        Map<String, String> stringCarWashServicesPaymentStripeFragmentCouponCodeModalBody = new HashMap<>();
        stringCarWashServicesPaymentStripeFragmentCouponCodeModalBody.put("en", "Please enter a valid coupon code below to save money on your wash program");
        stringCarWashServicesPaymentStripeFragmentCouponCodeModalBody.put("it", "Inserisci un codice coupon valido di seguito per risparmiare sul programma di lavaggio");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_BODY", stringCarWashServicesPaymentStripeFragmentCouponCodeModalBody);

        // My Vehicles (CarWashVehiclesFragment)
        Map<String, String> stringCarWashVehiclesFragmentTitle = new HashMap<>();
        stringCarWashVehiclesFragmentTitle.put("en", "My Vehicles");
        stringCarWashVehiclesFragmentTitle.put("it", "I Miei Veicoli");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_VEHICLES_FRAGMENT_TITLE", stringCarWashVehiclesFragmentTitle);

        // Done (CarWashVehiclesFragment)
        Map<String, String> stringCarWashVehiclesFragmentDone = new HashMap<>();
        stringCarWashVehiclesFragmentDone.put("en", "Done");
        stringCarWashVehiclesFragmentDone.put("it", "Fatto");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_VEHICLES_FRAGMENT_DONE", stringCarWashVehiclesFragmentDone);

        // Select or add a vehicle (CarWashVehiclesFragment)
        Map<String, String> stringCarWashVehiclesFragmentOverview = new HashMap<>();
        stringCarWashVehiclesFragmentOverview.put("en", "Select or add a vehicle");
        stringCarWashVehiclesFragmentOverview.put("it", "Seleziona o aggiungi un veicolo");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_VEHICLES_FRAGMENT_OVERVIEW", stringCarWashVehiclesFragmentOverview);

        // Vehicle (CarWashVehiclesFragment)
        Map<String, String> stringCarWashVehiclesFragmentVehicleTitle = new HashMap<>();
        stringCarWashVehiclesFragmentVehicleTitle.put("en", "Vehicle");
        stringCarWashVehiclesFragmentVehicleTitle.put("it", "VEICOLO");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_VEHICLES_FRAGMENT_VEHICLE_TITLE", stringCarWashVehiclesFragmentVehicleTitle);

        // Add Vehicle Button (CarWashVehiclesFragment)
        Map<String, String> stringCarWashVehiclesAddVehicle = new HashMap<>();
        stringCarWashVehiclesAddVehicle.put("en", "Add Vehicle");
        stringCarWashVehiclesAddVehicle.put("it", "Aggiungi Veicolo");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_VEHICLES_ADD_VEHICLE", stringCarWashVehiclesAddVehicle);

        // Add New Plan (Vehicle Plan Button)
        Map<String, String> stringVehiclePlanButtonTextAddVehicle = new HashMap<>();
        stringVehiclePlanButtonTextAddVehicle.put("en", "Add New Plan");
        stringVehiclePlanButtonTextAddVehicle.put("it", "Nuovo Piano Unlimited");

        localizedStrings.put("com.brarivio.BrariVio.STRING_VEHICLE_PLAN_BUTTON_TEXT_ADD_VEHICLE", stringVehiclePlanButtonTextAddVehicle);

        // Select Plan (CarWashMemberClubSelectPlanFragment)
        Map<String, String> stringCarWashMemberClubSelectPlanFragmentTitle = new HashMap<>();
        stringCarWashMemberClubSelectPlanFragmentTitle.put("en", "Select Plan");
        stringCarWashMemberClubSelectPlanFragmentTitle.put("it", "Seleziona Piano");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_TITLE", stringCarWashMemberClubSelectPlanFragmentTitle);

        // Continue (CarWashMemberClubSelectPlanFragment)
        Map<String, String> stringCarWashMemberClubSelectPlanFragmentContinue = new HashMap<>();
        stringCarWashMemberClubSelectPlanFragmentContinue.put("en", "Continue");
        stringCarWashMemberClubSelectPlanFragmentContinue.put("it", "Continua");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_CONTINUE", stringCarWashMemberClubSelectPlanFragmentContinue);

        // Add Billing (CarWashMemberClubAddBillingFragment)
        Map<String, String> stringCarWashMemberClubAddBillingFragmentTitle = new HashMap<>();
        stringCarWashMemberClubAddBillingFragmentTitle.put("en", "Add Billing");
        stringCarWashMemberClubAddBillingFragmentTitle.put("it", "Aggiungi Fatturazione");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TITLE", stringCarWashMemberClubAddBillingFragmentTitle);

        // Ready to get cleaning?
        // Just select your payment
        // method and pay below! (CarWashMemberClubAddBillingFragment)
        Map<String, String> stringCarWashMemberClubAddBillingFragmentPaymentOverview = new HashMap<>();
        stringCarWashMemberClubAddBillingFragmentPaymentOverview.put("en", "Ready to get cleaning?\nJust select your payment\nmethod and pay below!");
        stringCarWashMemberClubAddBillingFragmentPaymentOverview.put("it", "Pronto per il lavaggio?\nBasta selezionare il tuo\nmetodo di pagamento e cliccare\nil pulsante sottostante!");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PAYMENT_OVERVIEW", stringCarWashMemberClubAddBillingFragmentPaymentOverview);

        // CARD (CarWashMemberClubAddBillingFragment)
        Map<String, String> stringCarWashMemberClubAddBillingFragmentCard = new HashMap<>();
        stringCarWashMemberClubAddBillingFragmentCard.put("en", "CARD");
        stringCarWashMemberClubAddBillingFragmentCard.put("it", "CARTA");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_CARD", stringCarWashMemberClubAddBillingFragmentCard);

        // VEHICLE (CarWashMemberClubAddBillingFragment)
        Map<String, String> stringCarWashMemberClubAddBillingFragmentVehicle = new HashMap<>();
        stringCarWashMemberClubAddBillingFragmentVehicle.put("en", "VEHICLE");
        stringCarWashMemberClubAddBillingFragmentVehicle.put("it", "VEICOLO");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_VEHICLE", stringCarWashMemberClubAddBillingFragmentVehicle);

        // PLAN (CarWashMemberClubAddBillingFragment)
        Map<String, String> stringCarWashMemberClubAddBillingFragmentPlan = new HashMap<>();
        stringCarWashMemberClubAddBillingFragmentPlan.put("en", "PLAN");
        stringCarWashMemberClubAddBillingFragmentPlan.put("it", "PIANO");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PLAN", stringCarWashMemberClubAddBillingFragmentPlan);

        // TOTAL (CarWashMemberClubAddBillingFragment)
        Map<String, String> stringCarWashMemberClubAddBillingFragmentTotal = new HashMap<>();
        stringCarWashMemberClubAddBillingFragmentTotal.put("en", "TOTAL");
        stringCarWashMemberClubAddBillingFragmentTotal.put("it", "TOTALE");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TOTAL", stringCarWashMemberClubAddBillingFragmentTotal);

        // COUPON CODE (CarWashMemberClubAddBillingFragment)
        Map<String, String> stringCarWashMemberClubAddBillingFragmentCouponCode = new HashMap<>();
        stringCarWashMemberClubAddBillingFragmentCouponCode.put("en", "COUPON CODE");
        stringCarWashMemberClubAddBillingFragmentCouponCode.put("it", "CODICE COUPON");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE", stringCarWashMemberClubAddBillingFragmentCouponCode);

        // REFERRAL CODE (CarWashMemberClubAddBillingFragment)
        Map<String, String> stringCarWashMemberClubAddBillingFragmentReferralCode = new HashMap<>();
        stringCarWashMemberClubAddBillingFragmentReferralCode.put("en", "REFERRAL CODE");
        stringCarWashMemberClubAddBillingFragmentReferralCode.put("it", "CODICE PASSAPAROLA");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE", stringCarWashMemberClubAddBillingFragmentReferralCode);

        // Select your vehicle (CarWashMemberClubAddBillingFragment)
        Map<String, String> stringCarWashMemberClubAddBillingFragmentSelectVehicle = new HashMap<>();
        stringCarWashMemberClubAddBillingFragmentSelectVehicle.put("en", "Select your vehicle");
        stringCarWashMemberClubAddBillingFragmentSelectVehicle.put("it", "Seleziona il tuo veicolo");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_SELECT_VEHICLE", stringCarWashMemberClubAddBillingFragmentSelectVehicle);

        // Enter to save (CarWashMemberClubAddBillingFragment)
        Map<String, String> stringCarWashMemberClubAddBillingFragmentEnterToSave = new HashMap<>();
        stringCarWashMemberClubAddBillingFragmentEnterToSave.put("en", "Enter to save");
        stringCarWashMemberClubAddBillingFragmentEnterToSave.put("it", "Invio per salvare");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_ENTER_TO_SAVE", stringCarWashMemberClubAddBillingFragmentEnterToSave);

        // Purchase Plan (CarWashMemberClubAddBillingFragment)
        Map<String, String> stringCarWashMemberClubAddBillingFragmentRegister = new HashMap<>();
        stringCarWashMemberClubAddBillingFragmentRegister.put("en", "Purchase Plan");
        stringCarWashMemberClubAddBillingFragmentRegister.put("it", "Registrati");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REGISTER", stringCarWashMemberClubAddBillingFragmentRegister);

        // Per Month (CarWashMemberClubAddBillingFragment)
        Map<String, String> stringCarWashMemberClubAddBillingFragmentPerMonth = new HashMap<>();
        stringCarWashMemberClubAddBillingFragmentPerMonth.put("en", "Per Month");
        stringCarWashMemberClubAddBillingFragmentPerMonth.put("it", "Al Mese");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PER_MONTH", stringCarWashMemberClubAddBillingFragmentPerMonth);

        // Enter Referral Code (CarWashMemberClubAddBillingFragment)
        Map<String, String> stringCarWashMemberClubAddBillingFragmentReferralCodeModalTitle = new HashMap<>();
        stringCarWashMemberClubAddBillingFragmentReferralCodeModalTitle.put("en", "Enter Referral Code");
        stringCarWashMemberClubAddBillingFragmentReferralCodeModalTitle.put("it", "Inserisci il Codice di Riferimento");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_TITLE", stringCarWashMemberClubAddBillingFragmentReferralCodeModalTitle);

        // Please enter your friend's referral code below and you will both save money (CarWashMemberClubAddBillingFragment)
        Map<String, String> stringCarWashMemberClubAddBillingFragmentReferralCodeModalBody = new HashMap<>();
        stringCarWashMemberClubAddBillingFragmentReferralCodeModalBody.put("en", "Please enter your friend's referral code below and you will both save money");
        stringCarWashMemberClubAddBillingFragmentReferralCodeModalBody.put("it", "Inserisci il codice di riferimento del tuo amico qui sotto e risparmierai entrambi");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_BODY", stringCarWashMemberClubAddBillingFragmentReferralCodeModalBody);

        // Enter Coupon Code (CarWashMemberClubAddBillingFragment)
        Map<String, String> stringCarWashMemberClubAddBillingFragmentCouponCodeModalTitle = new HashMap<>();
        stringCarWashMemberClubAddBillingFragmentCouponCodeModalTitle.put("en", "Enter Coupon Code");
        stringCarWashMemberClubAddBillingFragmentCouponCodeModalTitle.put("it", "Inserisci il Codice Coupon");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_TITLE", stringCarWashMemberClubAddBillingFragmentCouponCodeModalTitle);

        // Please enter a valid coupon code below to save money on your wash program (CarWashMemberClubAddBillingFragment)
        Map<String, String> stringCarWashMemberClubAddBillingFragmentCouponCodeModalBody = new HashMap<>();
        stringCarWashMemberClubAddBillingFragmentCouponCodeModalBody.put("en", "Please enter a valid coupon code below to save money on your wash program");
        stringCarWashMemberClubAddBillingFragmentCouponCodeModalBody.put("it", "Inserisci un codice coupon valido di seguito per risparmiare sul programma di lavaggio");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_BODY", stringCarWashMemberClubAddBillingFragmentCouponCodeModalBody);

        // Per Month (CarWashMemberClubUpdateBillingFragment)
        Map<String, String> stringCarWashMemberClubUpdateBillingFragmentPerMonth = new HashMap<>();
        stringCarWashMemberClubUpdateBillingFragmentPerMonth.put("en", "Per Month");
        stringCarWashMemberClubUpdateBillingFragmentPerMonth.put("it", "Per Mese");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PER_MONTH", stringCarWashMemberClubUpdateBillingFragmentPerMonth);

        // Completed Referrals (ReferralHistoryFragment)
        Map<String, String> stringReferralHistoryFragmentTitle = new HashMap<>();
        stringReferralHistoryFragmentTitle.put("en", "Completed Referrals");
        stringReferralHistoryFragmentTitle.put("it", "Referral Completati");

        localizedStrings.put("com.brarivio.BrariVio.STRING_REFERRAL_HISTORY_FRAGMENT_TITLE", stringReferralHistoryFragmentTitle);

        // No Completed
        // Referrals Yet (ReferralHistoryFragment)
        Map<String, String> stringReferralHistoryFragmentNoReferrals = new HashMap<>();
        stringReferralHistoryFragmentNoReferrals.put("en", "No Completed\nReferrals Yet");
        stringReferralHistoryFragmentNoReferrals.put("it", "Nessun Referral\nCompletato Ancora");

        localizedStrings.put("com.brarivio.BrariVio.STRING_REFERRAL_HISTORY_FRAGMENT_NO_REFERRALS", stringReferralHistoryFragmentNoReferrals);

        // Enter to save (CarWashServicesPaymentStripeFragment)
        Map<String, String> stringCarWashServicesPaymentStripeFragmentEnterToSave = new HashMap<>();
        stringCarWashServicesPaymentStripeFragmentEnterToSave.put("en", "Enter to save");
        stringCarWashServicesPaymentStripeFragmentEnterToSave.put("it", "Invio per salvare");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ENTER_TO_SAVE", stringCarWashServicesPaymentStripeFragmentEnterToSave);

        // Select your vehicle (CarWashServicesPaymentStripeFragment)
        Map<String, String> stringCarWashServicesPaymentStripeFragmentSelectVehicle = new HashMap<>();
        stringCarWashServicesPaymentStripeFragmentSelectVehicle.put("en", "Select your vehicle");
        stringCarWashServicesPaymentStripeFragmentSelectVehicle.put("it", "Seleziona il tuo veicolo");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SELECT_VEHICLE", stringCarWashServicesPaymentStripeFragmentSelectVehicle);

        // Enter account email in CarWashMemberClubCancelPlanFragment
        Map<String, String> stringCarWashMemberClubCancelPlanFragmentEnterAccountEmail = new HashMap<>();
        stringCarWashMemberClubCancelPlanFragmentEnterAccountEmail.put("en", "Enter account email");
        stringCarWashMemberClubCancelPlanFragmentEnterAccountEmail.put("it", "Inserisci l'email dell'account");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_ENTER_ACCOUNT_EMAIL", stringCarWashMemberClubCancelPlanFragmentEnterAccountEmail);

        // Please enter the email address of the recipient for this gift card.
        // The recipient will receive their eGift Card on this email account. (GiftCardRecipientEntryFragment)
        Map<String, String> stringGiftCardRecipientEntryFragmentRecipientMessage = new HashMap<>();
        stringGiftCardRecipientEntryFragmentRecipientMessage.put("en", "Please enter the email address of the recipient for this gift card. The recipient will receive their eGift Card on this email account.");
        stringGiftCardRecipientEntryFragmentRecipientMessage.put("it", "Inserisci l'indirizzo e-mail del destinatario per questa carta regalo. Il destinatario ricevera la sua eGift Card su questo account di posta elettronica.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_RECIPIENT_MESSAGE", stringGiftCardRecipientEntryFragmentRecipientMessage);

        // Add New Vehicle in CarWashAddVehicleFragment
        Map<String, String> stringCarWashAddVehicleFragmentTitle = new HashMap<>();
        stringCarWashAddVehicleFragmentTitle.put("en", "Add New Vehicle");
        stringCarWashAddVehicleFragmentTitle.put("it", "Aggiungi Nuovo Veicolo");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_TITLE", stringCarWashAddVehicleFragmentTitle);

        // Enter the details of your vehicle below in CarWashAddVehicleFragment
        Map<String, String> stringCarWashAddVehicleFragmentInstructions = new HashMap<>();
        stringCarWashAddVehicleFragmentInstructions.put("en", "Enter the details of your vehicle below");
        stringCarWashAddVehicleFragmentInstructions.put("it", "Inserisci i dettagli del tuo veicolo qui sotto");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_INSTRUCTIONS", stringCarWashAddVehicleFragmentInstructions);

        // Save in CarWashAddVehicleFragment
        Map<String, String> stringCarWashAddVehicleFragmentSave = new HashMap<>();
        stringCarWashAddVehicleFragmentSave.put("en", "Save");
        stringCarWashAddVehicleFragmentSave.put("it", "Salva");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SAVE", stringCarWashAddVehicleFragmentSave);

        // Select Make in CarWashAddVehicleFragment
        Map<String, String> stringCarWashAddVehicleFragmentSelectMake = new HashMap<>();
        stringCarWashAddVehicleFragmentSelectMake.put("en", "Select Make");
        stringCarWashAddVehicleFragmentSelectMake.put("it", "Seleziona Marca");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_MAKE", stringCarWashAddVehicleFragmentSelectMake);

        // Select Model in CarWashAddVehicleFragment
        Map<String, String> stringCarWashAddVehicleFragmentSelectModel = new HashMap<>();
        stringCarWashAddVehicleFragmentSelectModel.put("en", "Select Model");
        stringCarWashAddVehicleFragmentSelectModel.put("it", "Seleziona il Modello");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_MODEL", stringCarWashAddVehicleFragmentSelectModel);

        // Select Color in CarWashAddVehicleFragment
        Map<String, String> stringCarWashAddVehicleFragmentSelectColor = new HashMap<>();
        stringCarWashAddVehicleFragmentSelectColor.put("en", "Select Color");
        stringCarWashAddVehicleFragmentSelectColor.put("it", "Seleziona il Colore");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_COLOR", stringCarWashAddVehicleFragmentSelectColor);

        // Enter License Plate Number in CarWashAddVehicleFragment
        Map<String, String> stringCarWashAddVehicleFragmentEnterLicensePlate = new HashMap<>();
        stringCarWashAddVehicleFragmentEnterLicensePlate.put("en", "Enter License Plate Number");
        stringCarWashAddVehicleFragmentEnterLicensePlate.put("it", "Immettere il Numero di Targa");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_ENTER_LICENSE_PLATE", stringCarWashAddVehicleFragmentEnterLicensePlate);

        // Thank you for your purchase! Your order was successfully processed, and your order reference ID is (CarWashServicesPaymentStripeFragment)
        Map<String, String> stringCarWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant1 = new HashMap<>();
        // Ends with a space so an order reference can follow directly; the matching _2 entry
        // starts with a period that closes the sentence after it.
        stringCarWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant1.put("en", "Thank you for your purchase! Your order was successfully processed, and your order reference ID is ");
        stringCarWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant1.put("it", "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo, l'ID del tuo ordine e ");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_1", stringCarWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant1);

        // . The attendant will scan your phone to verify your purchase. (CarWashServicesPaymentStripeFragment)
        Map<String, String> stringCarWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant2 = new HashMap<>();
        // Starts with a period and a space so it reads correctly right after the order reference
        // that follows the _1 text.
        stringCarWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant2.put("en", ". The attendant will scan your phone to verify your purchase.");
        stringCarWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant2.put("it", ". Riceverai il ticket del servizio direttamente nella tua casella email.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_2", stringCarWashServicesPaymentStripeFragmentOrderSuccessMessageAttendant2);

        // Order Complete! (CarWashServicesPaymentStripeFragment)
        Map<String, String> stringCarWashServicesPaymentStripeFragmentOrderComplete = new HashMap<>();
        stringCarWashServicesPaymentStripeFragmentOrderComplete.put("en", "Order Complete!");
        stringCarWashServicesPaymentStripeFragmentOrderComplete.put("it", "Ordine Completato!");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_COMPLETE", stringCarWashServicesPaymentStripeFragmentOrderComplete);

        // Plate (CarWashMemberClubSummaryFragment)
        Map<String, String> stringCarWashMemberClubSummaryFragmentPlate = new HashMap<>();
        stringCarWashMemberClubSummaryFragmentPlate.put("en", "Plate");
        stringCarWashMemberClubSummaryFragmentPlate.put("it", "Targa");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_PLATE", stringCarWashMemberClubSummaryFragmentPlate);

        // Next Billing Date (CarWashMemberClubSummaryFragment)
        Map<String, String> stringCarWashMemberClubSummaryFragmentNextBillingDate = new HashMap<>();
        stringCarWashMemberClubSummaryFragmentNextBillingDate.put("en", "Next Billing Date");
        stringCarWashMemberClubSummaryFragmentNextBillingDate.put("it", "Prossima Data di Fatturazione");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_NEXT_BILLING_DATE", stringCarWashMemberClubSummaryFragmentNextBillingDate);

        // Cancellation Date (CarWashMemberClubSummaryFragment)
        Map<String, String> stringCarWashMemberClubSummaryFragmentCancellationDate = new HashMap<>();
        stringCarWashMemberClubSummaryFragmentCancellationDate.put("en", "Cancellation Date");
        stringCarWashMemberClubSummaryFragmentCancellationDate.put("it", "Data di Annullamento");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CANCELLATION_DATE", stringCarWashMemberClubSummaryFragmentCancellationDate);

        // Not enough points yet! You need  (LoyaltyPointsFragment)
        Map<String, String> stringLoyaltyPointsFragmentErrorMessage1 = new HashMap<>();
        // Ends with a space so a number of points can follow; the _2 entry starts with a space for
        // the same reason, giving for example Not enough points yet! You need 50 more points to
        // redeem.
        stringLoyaltyPointsFragmentErrorMessage1.put("en", "Not enough points yet! You need ");
        stringLoyaltyPointsFragmentErrorMessage1.put("it", "Ancora non abbastanza punti! Per riscattare sono necessari ");

        localizedStrings.put("com.brarivio.BrariVio.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_1", stringLoyaltyPointsFragmentErrorMessage1);

        // more points to redeem. (LoyaltyPointsFragment)
        Map<String, String> stringLoyaltyPointsFragmentErrorMessage2 = new HashMap<>();
        stringLoyaltyPointsFragmentErrorMessage2.put("en", " more points to redeem.");
        stringLoyaltyPointsFragmentErrorMessage2.put("it", " punti in piu.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_2", stringLoyaltyPointsFragmentErrorMessage2);

        // Just click 'Yes' below if you would like to add (LoyaltyPointsFragment)
        Map<String, String> stringLoyaltyPointsFragmentRedeemBalanceMessage1 = new HashMap<>();
        // Split around an amount like the points message: a trailing space here and a leading
        // space in the _2 entry.
        stringLoyaltyPointsFragmentRedeemBalanceMessage1.put("en", "Just click 'Yes' below if you would like to add ");
        stringLoyaltyPointsFragmentRedeemBalanceMessage1.put("it", "Fai clic su 'Si' di seguito se desideri aggiungere ");

        localizedStrings.put("com.brarivio.BrariVio.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_1", stringLoyaltyPointsFragmentRedeemBalanceMessage1);

        // to your account balance (wallet). (LoyaltyPointsFragment)
        Map<String, String> stringLoyaltyPointsFragmentRedeemBalanceMessage2 = new HashMap<>();
        stringLoyaltyPointsFragmentRedeemBalanceMessage2.put("en", " to your account balance (wallet).");
        stringLoyaltyPointsFragmentRedeemBalanceMessage2.put("it", " al saldo del tuo account (portafoglio).");

        localizedStrings.put("com.brarivio.BrariVio.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_2", stringLoyaltyPointsFragmentRedeemBalanceMessage2);

        // Please select a card (BalanceStripeFragment)
        Map<String, String> stringBalanceStripeFragmentSelectCard = new HashMap<>();
        stringBalanceStripeFragmentSelectCard.put("en", "Please select a card");
        stringBalanceStripeFragmentSelectCard.put("it", "Seleziona una carta");

        localizedStrings.put("com.brarivio.BrariVio.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_CARD", stringBalanceStripeFragmentSelectCard);

        // Pay with (BalanceStripeFragment)
        Map<String, String> stringBalanceStripeFragmentPayWith = new HashMap<>();
        // Ends with a space so a payment method name can follow directly.
        stringBalanceStripeFragmentPayWith.put("en", "Pay with ");
        stringBalanceStripeFragmentPayWith.put("it", "Paga con ");

        localizedStrings.put("com.brarivio.BrariVio.STRING_BALANCE_STRIPE_FRAGMENT_PAY_WITH", stringBalanceStripeFragmentPayWith);

        // Please enter the email address of the recipient for this app gift card.
        // The recipient will receive it on this email address. (GiftCardRecipientEntryFragment)
        Map<String, String> stringGiftCardRecipientEntryFragmentMessage = new HashMap<>();
        stringGiftCardRecipientEntryFragmentMessage.put("en", "Please enter the email address of the recipient for this app gift card. The recipient will receive it on this email address.");
        stringGiftCardRecipientEntryFragmentMessage.put("it", "Inserisci l'indirizzo e-mail del destinatario per questa carta regalo. Il destinatario ricevera la sua eGift Card su questo account di posta elettronica.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_MESSAGE", stringGiftCardRecipientEntryFragmentMessage);

        // Your Account Balance
        Map<String, String> stringBalanceStripeFragmentAccountOverviewTitle = new HashMap<>();
        stringBalanceStripeFragmentAccountOverviewTitle.put("en", "Your Account Balance");
        stringBalanceStripeFragmentAccountOverviewTitle.put("it", "Il Tuo Credito Prepagato");

        localizedStrings.put("com.brarivio.BrariVio.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_TITLE", stringBalanceStripeFragmentAccountOverviewTitle);

        // Create your account to make
        // purchases within the app
        // at your convenience.
        Map<String, String> stringBalanceStripeFragmentAccountOverviewDescription = new HashMap<>();
        stringBalanceStripeFragmentAccountOverviewDescription.put("en", "Create your account to make\npurchases within the app\nat your convenience.");
        stringBalanceStripeFragmentAccountOverviewDescription.put("it", "Crea il tuo account e acquista credito da utilizzare a tuo piacimento su piu targhe.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_DESCRIPTION", stringBalanceStripeFragmentAccountOverviewDescription);

        // Pay with
        Map<String, String> stringPayWith = new HashMap<>();
        stringPayWith.put("en", "Pay with ");
        stringPayWith.put("it", "Paga con ");

        // Holds the same texts as STRING_BALANCE_STRIPE_FRAGMENT_PAY_WITH under a general key;
        // each key resolves on its own, so editing one leaves the other unchanged.
        localizedStrings.put("com.brarivio.BrariVio.STRING_PAY_WITH", stringPayWith);

        // Please select a card
        Map<String, String> stringPleaseSelectCard = new HashMap<>();
        stringPleaseSelectCard.put("en", "Please select a card");
        stringPleaseSelectCard.put("it", "Prego selezionare una carta");

        // The Italian text differs from the balance-screen entry for the same English phrase,
        // which works because each key has its own map.
        localizedStrings.put("com.brarivio.BrariVio.STRING_PLEASE_SELECT_CARD", stringPleaseSelectCard);

        // Processing...
        Map<String, String> stringProcessing = new HashMap<>();
        stringProcessing.put("en", "Processing...");
        stringProcessing.put("it", "In Lavorazione...");

        localizedStrings.put("com.brarivio.BrariVio.STRING_PROCESSING", stringProcessing);

        // Payment Successful
        Map<String, String> stringPaymentSuccessful = new HashMap<>();
        stringPaymentSuccessful.put("en", "Payment Successful");
        stringPaymentSuccessful.put("it", "Pagamento Riuscito");

        localizedStrings.put("com.brarivio.BrariVio.STRING_PAYMENT_SUCCESSFUL", stringPaymentSuccessful);

        // Pay
        Map<String, String> stringPay = new HashMap<>();
        stringPay.put("en", "Pay");
        stringPay.put("it", "Pagare");

        localizedStrings.put("com.brarivio.BrariVio.STRING_PAY", stringPay);

        // Buy Using Wallet
        Map<String, String> stringBuyUsingBalance = new HashMap<>();
        stringBuyUsingBalance.put("en", "Buy Using Wallet");
        stringBuyUsingBalance.put("it", "Acquista Usando Credito Prepagato");

        localizedStrings.put("com.brarivio.BrariVio.STRING_BUY_USING_BALANCE", stringBuyUsingBalance);

        // Buy Using Coupon
        Map<String, String> stringBuyUsingCoupon = new HashMap<>();
        stringBuyUsingCoupon.put("en", "Buy Using Coupon");
        stringBuyUsingCoupon.put("it", "Acquista Usando Il Coupon");

        localizedStrings.put("com.brarivio.BrariVio.STRING_BUY_USING_COUPON", stringBuyUsingCoupon);

        // Use Coupon & Balance
        Map<String, String> stringBuyUsingBalanceCoupon = new HashMap<>();
        stringBuyUsingBalanceCoupon.put("en", "Use Coupon & Balance");
        stringBuyUsingBalanceCoupon.put("it", "Acquista Usando Credito Prepagato i Coupon");

        localizedStrings.put("com.brarivio.BrariVio.STRING_BUY_USING_BALANCE_COUPON", stringBuyUsingBalanceCoupon);

        // Use
        Map<String, String> stringUse = new HashMap<>();
        stringUse.put("en", "Use");
        stringUse.put("it", "Usa");

        localizedStrings.put("com.brarivio.BrariVio.STRING_USE", stringUse);

        // Balance
        Map<String, String> stringBalance = new HashMap<>();
        stringBalance.put("en", "Balance");
        stringBalance.put("it", "Prepagato");

        localizedStrings.put("com.brarivio.BrariVio.STRING_BALANCE", stringBalance);

        // Coupon
        Map<String, String> stringCoupon = new HashMap<>();
        stringCoupon.put("en", "Coupon");
        stringCoupon.put("it", "Coupon");

        localizedStrings.put("com.brarivio.BrariVio.STRING_COUPON", stringCoupon);

        // Please be sure to enter a referral code in order to save it.
        Map<String, String> stringReferralCodeError = new HashMap<>();
        stringReferralCodeError.put("en", "Please be sure to enter a referral code in order to save it.");
        stringReferralCodeError.put("it", "Assicurati di inserire un codice di riferimento per salvarlo.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_REFERRAL_CODE_ERROR", stringReferralCodeError);

        // Congratulations!
        Map<String, String> stringCongratulations = new HashMap<>();
        stringCongratulations.put("en", "Congratulations!");
        stringCongratulations.put("it", "Congratulazioni!");

        // Used as the dialog title by checkDisplayDownloadCreditPrompt when no first name is
        // stored.
        localizedStrings.put("com.brarivio.BrariVio.STRING_CONGRATULATIONS", stringCongratulations);

        // Congratulations,
        Map<String, String> stringCongratulationsComma = new HashMap<>();
        // Ends with a comma and a space so a name can follow directly.
        stringCongratulationsComma.put("en", "Congratulations, ");
        stringCongratulationsComma.put("it", "Congratulazioni, ");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CONGRATULATIONS_COMMA", stringCongratulationsComma);

        // Is This Email Correct?
        Map<String, String> stringIsThisEmailCorrect = new HashMap<>();
        stringIsThisEmailCorrect.put("en", "Is This Email Correct?");
        stringIsThisEmailCorrect.put("it", "Questa Email e Corretta?");

        localizedStrings.put("com.brarivio.BrariVio.STRING_IS_THIS_EMAIL_CORRECT", stringIsThisEmailCorrect);

        // No
        Map<String, String> stringNo = new HashMap<>();
        stringNo.put("en", "No");
        stringNo.put("it", "No");

        localizedStrings.put("com.brarivio.BrariVio.STRING_NO", stringNo);

        // Yes
        Map<String, String> stringYes = new HashMap<>();
        stringYes.put("en", "Yes");
        stringYes.put("it", "Si");

        // Yes and No carry no screen name in their keys, unlike the fragment-specific entries
        // above.
        localizedStrings.put("com.brarivio.BrariVio.STRING_YES", stringYes);

        // Change Password
        Map<String, String> stringChangePassword = new HashMap<>();
        stringChangePassword.put("en", "Change Password");
        stringChangePassword.put("it", "Cambia la Password");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CHANGE_PASSWORD", stringChangePassword);

        // Current Password
        Map<String, String> stringCurrentPassword = new HashMap<>();
        stringCurrentPassword.put("en", "Current Password");
        stringCurrentPassword.put("it", "Password Attuale");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CURRENT_PASSWORD", stringCurrentPassword);

        // New Password
        Map<String, String> stringNewPassword = new HashMap<>();
        stringNewPassword.put("en", "New Password");
        stringNewPassword.put("it", "Nuova Password");

        localizedStrings.put("com.brarivio.BrariVio.STRING_NEW_PASSWORD", stringNewPassword);

        // Confirm New Password
        Map<String, String> stringConfirmNewPassword = new HashMap<>();
        stringConfirmNewPassword.put("en", "Confirm New Password");
        stringConfirmNewPassword.put("it", "Conferma la Nuova Password");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CONFIRM_NEW_PASSWORD", stringConfirmNewPassword);

        // Change Your Password
        Map<String, String> stringChangeYourPassword = new HashMap<>();
        stringChangeYourPassword.put("en", "Change Your Password");
        stringChangeYourPassword.put("it", "Cambia la Tua Password");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CHANGE_YOUR_PASSWORD", stringChangeYourPassword);

        // Update Card
        Map<String, String> stringUpdateCard = new HashMap<>();
        stringUpdateCard.put("en", "Update Card");
        stringUpdateCard.put("it", "Aggiorna Tua Carta");

        localizedStrings.put("com.brarivio.BrariVio.STRING_UPDATE_CARD", stringUpdateCard);

        // Add New Card Details
        Map<String, String> stringAddNewCardDetails = new HashMap<>();
        stringAddNewCardDetails.put("en", "Add New Card Details");
        stringAddNewCardDetails.put("it", "Aggiungi Nuovi Dettagli della Carta");

        localizedStrings.put("com.brarivio.BrariVio.STRING_ADD_NEW_CARD_DETAILS", stringAddNewCardDetails);

        // No Usage Yet
        Map<String, String> stringNoUsageYet = new HashMap<>();
        stringNoUsageYet.put("en", "No Usage Yet");
        stringNoUsageYet.put("it", "Ancora Nessun Utilizzo");

        localizedStrings.put("com.brarivio.BrariVio.STRING_NO_USAGE_YET", stringNoUsageYet);

        // Tap Here
        // to Continue
        Map<String, String> stringTapHereToContinue = new HashMap<>();
        stringTapHereToContinue.put("en", "Tap Here\nto Continue");
        stringTapHereToContinue.put("it", "Tocca Qui\nper Continuare");

        localizedStrings.put("com.brarivio.BrariVio.STRING_TAP_HERE_TO_CONTINUE", stringTapHereToContinue);

        // Unable to Access Camera
        // Or Save Photos
        //
        // Please Check Your
        // App Permissions to
        // Use This Feature
        // by Tapping Here
        Map<String, String> stringCameraPermissionError = new HashMap<>();
        // The English text uses single and doubled \n to build six text lines around one blank
        // line; the Italian text has five lines and no blank line.
        stringCameraPermissionError.put("en", "Unable to Access Camera\nOr Save Photos\n\nPlease Check Your\nApp Permissions to\nUse This Feature\nby Tapping Here");
        stringCameraPermissionError.put("it", "Impossibile Accedere alla\nFotocamera o Salvare le Foto.\nControlla le Autorizzazioni\nper Utilizzare Questa\nFunzione Toccando Qui");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CAMERA_PERMISSION_ERROR", stringCameraPermissionError);

        // No Internet Connection
        Map<String, String> stringNoInternetConnectionTitle = new HashMap<>();
        stringNoInternetConnectionTitle.put("en", "No Internet Connection");
        stringNoInternetConnectionTitle.put("it", "Nessuna Connessione Internet");

        localizedStrings.put("com.brarivio.BrariVio.STRING_NO_INTERNET_CONNECTION_TITLE", stringNoInternetConnectionTitle);

        // This app requires an active Internet connection to function. Please try again once your connection is restored.
        Map<String, String> stringNoInternetConnectionMessage = new HashMap<>();
        stringNoInternetConnectionMessage.put("en", "This app requires an active Internet connection to function. Please try again once your connection is restored.");
        stringNoInternetConnectionMessage.put("it", "Questa app richiede una connessione Internet attiva per funzionare. Riprova una volta ripristinata la connessione.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_NO_INTERNET_CONNECTION_MESSAGE", stringNoInternetConnectionMessage);

        // Here's a free credit on
        Map<String, String> stringReferralCreditEmailSubject = new HashMap<>();
        stringReferralCreditEmailSubject.put("en", "Here's a free credit on ");
        stringReferralCreditEmailSubject.put("it", "Ecco un credito gratuito per ");

        localizedStrings.put("com.brarivio.BrariVio.STRING_REFERRAL_CREDIT_EMAIL_SUBJECT", stringReferralCreditEmailSubject);

        // Error
        Map<String, String> stringError = new HashMap<>();
        stringError.put("en", "Error");
        stringError.put("it", "Errore");

        localizedStrings.put("com.brarivio.BrariVio.STRING_ERROR", stringError);

        // Referral Code
        Map<String, String> stringReferralCode = new HashMap<>();
        stringReferralCode.put("en", "Referral Code");
        stringReferralCode.put("it", "Codice Passaparola");

        localizedStrings.put("com.brarivio.BrariVio.STRING_REFERRAL_CODE", stringReferralCode);

        // Done
        Map<String, String> stringDone = new HashMap<>();
        stringDone.put("en", "Done");
        stringDone.put("it", "Fatto");

        localizedStrings.put("com.brarivio.BrariVio.STRING_DONE", stringDone);

        // Cancel
        Map<String, String> stringCancel = new HashMap<>();
        stringCancel.put("en", "Cancel");
        stringCancel.put("it", "Cancella");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CANCEL", stringCancel);

        // Save Card
        Map<String, String> stringSaveCard = new HashMap<>();
        stringSaveCard.put("en", "Save Card");
        stringSaveCard.put("it", "Salva Carta");

        localizedStrings.put("com.brarivio.BrariVio.STRING_SAVE_CARD", stringSaveCard);

        // Order Complete!
        Map<String, String> stringOrderComplete = new HashMap<>();
        stringOrderComplete.put("en", "Order Complete!");
        stringOrderComplete.put("it", "Ordine Completato!");

        localizedStrings.put("com.brarivio.BrariVio.STRING_ORDER_COMPLETE", stringOrderComplete);

        // Thank you for your purchase! Your order was successfully processed, and your order reference ID is
        Map<String, String> stringBalanceStripeFragmentOrderSuccessMessage = new HashMap<>();
        stringBalanceStripeFragmentOrderSuccessMessage.put("en", "Thank you for your purchase! Your order was successfully processed, and your order reference ID is ");
        stringBalanceStripeFragmentOrderSuccessMessage.put("it", "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo, l'ID del tuo ordine e ");

        localizedStrings.put("com.brarivio.BrariVio.STRING_BALANCE_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE", stringBalanceStripeFragmentOrderSuccessMessage);

        // Loading vehicles... please wait a second and try again.
        Map<String, String> stringLoadingVehiclesErrorMessage = new HashMap<>();
        stringLoadingVehiclesErrorMessage.put("en", "Loading vehicles... please wait a second and try again.");
        stringLoadingVehiclesErrorMessage.put("it", "Database veicoli in caricamento... attendi un istante e riprova.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_LOADING_VEHICLES_ERROR_MESSAGE", stringLoadingVehiclesErrorMessage);

        // Is This Email Correct?
        Map<String, String> stringIsEmailCorrect = new HashMap<>();
        // Same texts as STRING_IS_THIS_EMAIL_CORRECT under a second key; both keys resolve
        // independently, so changing one does not change the other.
        stringIsEmailCorrect.put("en", "Is This Email Correct?");
        stringIsEmailCorrect.put("it", "Questa Email e Corretta?");

        localizedStrings.put("com.brarivio.BrariVio.STRING_IS_EMAIL_CORRECT", stringIsEmailCorrect);

        // Current Stored Card
        Map<String, String> stringCurrentStoredCard = new HashMap<>();
        stringCurrentStoredCard.put("en", "Current Stored Card");
        stringCurrentStoredCard.put("it", "Carta Memorizzata");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CURRENT_STORED_CARD", stringCurrentStoredCard);

        // Sign Up or Sign Into Your Account
        Map<String, String> stringSignUpOrSignIn = new HashMap<>();
        stringSignUpOrSignIn.put("en", "Sign Up or Sign Into Your Account");
        stringSignUpOrSignIn.put("it", "Iscriviti o Accedi al Tuo Account");

        localizedStrings.put("com.brarivio.BrariVio.STRING_SIGN_UP_OR_SIGN_IN", stringSignUpOrSignIn);

        // Check out this great new app I'm using
        Map<String, String> stringShareEmailBody = new HashMap<>();
        stringShareEmailBody.put("en", "Check out this great new app I'm using");
        stringShareEmailBody.put("it", "Dai un'occhiata a questa nuova fantastica app che sto usando");

        localizedStrings.put("com.brarivio.BrariVio.STRING_SHARE_EMAIL_BODY", stringShareEmailBody);

        // How do you like this app so far
        Map<String, String> stringRateAppHowDoYouLike = new HashMap<>();
        stringRateAppHowDoYouLike.put("en", "How do you like this app so far");
        stringRateAppHowDoYouLike.put("it", "Ti piace quest'app finora");

        localizedStrings.put("com.brarivio.BrariVio.STRING_RATE_APP_HOW_DO_YOU_LIKE", stringRateAppHowDoYouLike);

        // It's OK
        Map<String, String> stringItsOk = new HashMap<>();
        stringItsOk.put("en", "It's OK");
        stringItsOk.put("it", "E' OK");

        localizedStrings.put("com.brarivio.BrariVio.STRING_ITS_OK", stringItsOk);

        // It's Great!
        Map<String, String> stringItsGreat = new HashMap<>();
        stringItsGreat.put("en", "It's Great!");
        stringItsGreat.put("it", "E' GRANDE!");

        localizedStrings.put("com.brarivio.BrariVio.STRING_ITS_GREAT", stringItsGreat);

        // We'd love to hear more
        Map<String, String> stringRateLoveToHearMore = new HashMap<>();
        stringRateLoveToHearMore.put("en", "We'd love to hear more");
        stringRateLoveToHearMore.put("it", "Ci piacerebbe saperne di piu");

        localizedStrings.put("com.brarivio.BrariVio.STRING_RATE_LOVE_TO_HEAR_MORE", stringRateLoveToHearMore);

        // Sorry to hear this app is not quite meeting your expectations.
        // Would you mind telling us how we can make it better?
        Map<String, String> stringNegativeRatingPromptBody = new HashMap<>();
        stringNegativeRatingPromptBody.put("en", "Sorry to hear this app is not quite meeting your expectations. Would you mind telling us how we can make it better?");
        stringNegativeRatingPromptBody.put("it", "Ci dispiace sapere che questa app non soddisfa le tue aspettative. Ti dispiacerebbe dirci come possiamo migliorarla?");

        localizedStrings.put("com.brarivio.BrariVio.STRING_NEGATIVE_RATING_PROMPT_BODY", stringNegativeRatingPromptBody);

        // Not Now
        Map<String, String> stringNotNow = new HashMap<>();
        stringNotNow.put("en", "Not Now");
        stringNotNow.put("it", "Non Adesso");

        localizedStrings.put("com.brarivio.BrariVio.STRING_NOT_NOW", stringNotNow);

        // Give Feedback
        Map<String, String> stringGiveFeedback = new HashMap<>();
        stringGiveFeedback.put("en", "Give Feedback");
        stringGiveFeedback.put("it", "Scrivici");

        localizedStrings.put("com.brarivio.BrariVio.STRING_GIVE_FEEDBACK", stringGiveFeedback);

        // Excellent
        Map<String, String> stringExcellent = new HashMap<>();
        stringExcellent.put("en", "Excellent");
        stringExcellent.put("it", "Eccellente");

        localizedStrings.put("com.brarivio.BrariVio.STRING_EXCELLENT", stringExcellent);

        // Give Rating
        Map<String, String> stringGiveRating = new HashMap<>();
        stringGiveRating.put("en", "Give Rating");
        stringGiveRating.put("it", "Scrivi Recensione");

        localizedStrings.put("com.brarivio.BrariVio.STRING_GIVE_RATING", stringGiveRating);

        // So glad you've had a great experience so far!
        // Would you mind doing us a small favor and rate us on the App Store?
        // Your positive feedback is really important and helps us to keep improving this app.
        Map<String, String> stringPositiveRatingPromptBody = new HashMap<>();
        // Paragraphs are separated by \n\n in both languages, so the prompt shows as three blocks
        // of text.
        stringPositiveRatingPromptBody.put("en", "So glad you've had a great experience so far!\n\nWould you mind doing us a small favor and rate us on the App Store?\n\nYour positive feedback is really important and helps us to keep improving this app.");
        stringPositiveRatingPromptBody.put("it", "Siamo cosi felici che tu abbia avuto un'ottima esperienza finora!\n\nTi dispiacerebbe farci un piccolo favore e votarci sull'App Store?\n\nIl tuo feedback positivo e davvero importante e ci aiuta a continuare a migliorare quest'APP.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_POSITIVE_RATING_PROMPT_BODY", stringPositiveRatingPromptBody);

        // Cancellation Complete
        Map<String, String> stringCancellationComplete = new HashMap<>();
        stringCancellationComplete.put("en", "Cancellation Complete");
        stringCancellationComplete.put("it", "Cancellazione Completata");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CANCELLATION_COMPLETE", stringCancellationComplete);

        // Reset Your Password
        Map<String, String> stringResetYourPassword = new HashMap<>();
        stringResetYourPassword.put("en", "Reset Your Password");
        stringResetYourPassword.put("it", "Resetta la tua Password");

        localizedStrings.put("com.brarivio.BrariVio.STRING_RESET_YOUR_PASSWORD", stringResetYourPassword);

        // Just enter the email address for your account and we will email you a reset password.
        Map<String, String> stringResetYourPasswordDescription = new HashMap<>();
        // The English text wraps with \n at fixed points, while the Italian text is a single line.
        stringResetYourPasswordDescription.put("en", "Just enter the email address for your\naccount and we will email you a reset\npassword.");
        stringResetYourPasswordDescription.put("it", "Inserisci l'indirizzo email del tuo account e ti invieremo una email per il reset della password.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_RESET_YOUR_PASSWORD_DESCRIPTION", stringResetYourPasswordDescription);

        // Email Address
        Map<String, String> stringEmailAddress = new HashMap<>();
        stringEmailAddress.put("en", "Email Address");
        stringEmailAddress.put("it", "Indirizzo Email");

        localizedStrings.put("com.brarivio.BrariVio.STRING_EMAIL_ADDRESS", stringEmailAddress);

        // Confirm Email Address
        Map<String, String> stringConfirmEmailAddress = new HashMap<>();
        stringConfirmEmailAddress.put("en", "Confirm Email Address");
        stringConfirmEmailAddress.put("it", "Conferma l'Indirizzo E-mail");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CONFIRM_EMAIL_ADDRESS", stringConfirmEmailAddress);

        // Password
        Map<String, String> stringPassword = new HashMap<>();
        stringPassword.put("en", "Password");
        stringPassword.put("it", "Password");

        localizedStrings.put("com.brarivio.BrariVio.STRING_PASSWORD", stringPassword);

        // Confirm Password
        Map<String, String> stringConfirmPassword = new HashMap<>();
        stringConfirmPassword.put("en", "Confirm Password");
        stringConfirmPassword.put("it", "Conferma Password");

        localizedStrings.put("com.brarivio.BrariVio.STRING_CONFIRM_PASSWORD", stringConfirmPassword);

        // Reset My Password
        Map<String, String> stringResetMyPassword = new HashMap<>();
        stringResetMyPassword.put("en", "Reset My Password");
        stringResetMyPassword.put("it", "Resetta la Password");

        localizedStrings.put("com.brarivio.BrariVio.STRING_RESET_MY_PASSWORD", stringResetMyPassword);

        // Your Password is Reset
        Map<String, String> stringYourPasswordIsReset = new HashMap<>();
        stringYourPasswordIsReset.put("en", "Your Password is Reset");
        stringYourPasswordIsReset.put("it", "La Tua Password e Resettata");

        localizedStrings.put("com.brarivio.BrariVio.STRING_YOUR_PASSWORD_IS_RESET", stringYourPasswordIsReset);

        // Forgot Your Password?
        Map<String, String> stringForgotYourPassword = new HashMap<>();
        stringForgotYourPassword.put("en", "Forgot Your Password?");
        stringForgotYourPassword.put("it", "Hai Dimenticato la Password?");

        localizedStrings.put("com.brarivio.BrariVio.STRING_FORGOT_YOUR_PASSWORD", stringForgotYourPassword);

        // Sign In
        Map<String, String> stringSignIn = new HashMap<>();
        stringSignIn.put("en", "Sign In");
        stringSignIn.put("it", "Accedi");

        localizedStrings.put("com.brarivio.BrariVio.STRING_SIGN_IN", stringSignIn);

        // Sign Up
        Map<String, String> stringSignUp = new HashMap<>();
        stringSignUp.put("en", "Sign Up");
        stringSignUp.put("it", "Iscriviti");

        localizedStrings.put("com.brarivio.BrariVio.STRING_SIGN_UP", stringSignUp);

        // Create New Account
        Map<String, String> stringJoinNow = new HashMap<>();
        stringJoinNow.put("en", "Create New Account");
        stringJoinNow.put("it", "Crea Account");

        localizedStrings.put("com.brarivio.BrariVio.STRING_JOIN_NOW", stringJoinNow);

        // Your Membership Awaits
        Map<String, String> stringYourMembershipAwaits = new HashMap<>();
        stringYourMembershipAwaits.put("en", "Your Membership Awaits");
        stringYourMembershipAwaits.put("it", "La Tua Iscrizione Attende");

        localizedStrings.put("com.brarivio.BrariVio.STRING_YOUR_MEMBERSHIP_AWAITS", stringYourMembershipAwaits);

        // Join our member wash program and
        // enjoy the convenience and hassle-free
        // clean car experience.
        Map<String, String> stringAccountOverviewDescriptionMemberClub = new HashMap<>();
        stringAccountOverviewDescriptionMemberClub.put("en", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean car experience.");
        stringAccountOverviewDescriptionMemberClub.put("it", "Unisciti al nostro programma Unlimited e goditi la comodita e l'esperienza di un auto sempre pulita.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_MEMBER_CLUB", stringAccountOverviewDescriptionMemberClub);

        // Member Sign Up
        Map<String, String> stringMemberSignUp = new HashMap<>();
        stringMemberSignUp.put("en", "Member Sign Up");
        stringMemberSignUp.put("it", "Iscrizione Membro");

        localizedStrings.put("com.brarivio.BrariVio.STRING_MEMBER_SIGN_UP", stringMemberSignUp);

        // Just enter your info below so we
        // know where to send your member updates.
        Map<String, String> stringAccountSignUpDescriptionMemberClub = new HashMap<>();
        stringAccountSignUpDescriptionMemberClub.put("en", "Just enter your info below so we\nknow where to send your member updates.");
        stringAccountSignUpDescriptionMemberClub.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare gli aggiornamenti dei membri.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB", stringAccountSignUpDescriptionMemberClub);

        // Just enter your login info below
        // to access your member perks.
        Map<String, String> stringAccountSignInDescriptionMemberClub = new HashMap<>();
        stringAccountSignInDescriptionMemberClub.put("en", "Just enter your login info below\nto access your member perks.");
        stringAccountSignInDescriptionMemberClub.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai premi dei membri.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB", stringAccountSignInDescriptionMemberClub);

        // Start Washing Now
        Map<String, String> stringStartWashingNow = new HashMap<>();
        stringStartWashingNow.put("en", "Start Washing Now");
        stringStartWashingNow.put("it", "Inizia a Lavare Ora");

        localizedStrings.put("com.brarivio.BrariVio.STRING_START_WASHING_NOW", stringStartWashingNow);

        // Create your wash account and
        // enjoy our convenient and hassle-free
        // clean car experience.
        Map<String, String> stringAccountOverviewDescriptionSingleWash = new HashMap<>();
        stringAccountOverviewDescriptionSingleWash.put("en", "Create your wash account and\nenjoy our convenient and hassle-free\nclean car experience.");
        stringAccountOverviewDescriptionSingleWash.put("it", "Crea il tuo account e goditi la comodita e l'esperienza di un auto sempre pulita.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SINGLE_WASH", stringAccountOverviewDescriptionSingleWash);

        // Sign Up Now
        Map<String, String> stringSignUpNow = new HashMap<>();
        stringSignUpNow.put("en", "Sign Up Now");
        stringSignUpNow.put("it", "Iscriviti Ora");

        localizedStrings.put("com.brarivio.BrariVio.STRING_SIGN_UP_NOW", stringSignUpNow);

        // Just enter your login info below
        // to access your wash account.
        Map<String, String> stringAccountSignInDescriptionSingleWash = new HashMap<>();
        stringAccountSignInDescriptionSingleWash.put("en", "Just enter your login info below\nto access your wash account.");
        stringAccountSignInDescriptionSingleWash.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere al tuo account di lavaggio.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SINGLE_WASH", stringAccountSignInDescriptionSingleWash);

        // Your eGift Account
        Map<String, String> stringYourEgiftAccount = new HashMap<>();
        stringYourEgiftAccount.put("en", "Your eGift Account");
        stringYourEgiftAccount.put("it", "Il tuo eGift Account");

        localizedStrings.put("com.brarivio.BrariVio.STRING_YOUR_EGIFT_ACCOUNT", stringYourEgiftAccount);

        // Create your account to send
        // electronic gift cards
        // at your convenience.
        Map<String, String> stringAccountOverviewDescriptionGiftCard = new HashMap<>();
        stringAccountOverviewDescriptionGiftCard.put("en", "Create your account to send\nelectronic gift cards\nat your convenience.");
        stringAccountOverviewDescriptionGiftCard.put("it", "Crea il tuo account per inviare buoni regalo elettronici a tuo piacimento.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_GIFT_CARD", stringAccountOverviewDescriptionGiftCard);

        // Account Sign Up
        Map<String, String> stringAccountSignUp = new HashMap<>();
        stringAccountSignUp.put("en", "Account Sign Up");
        stringAccountSignUp.put("it", "Registrazione dell'Account");

        localizedStrings.put("com.brarivio.BrariVio.STRING_ACCOUNT_SIGN_UP", stringAccountSignUp);

        // Just enter your info below so we
        // know where to send your gift receipts.
        Map<String, String> stringAccountSignUpDescriptionGiftCard = new HashMap<>();
        stringAccountSignUpDescriptionGiftCard.put("en", "Just enter your info below so we\nknow where to send your gift receipts.");
        stringAccountSignUpDescriptionGiftCard.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare le ricevute del regalo.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_GIFT_CARD", stringAccountSignUpDescriptionGiftCard);

        // Just enter your login info below
        // to send a gift card now.
        Map<String, String> stringAccountSignInDescriptionGiftCard = new HashMap<>();
        stringAccountSignInDescriptionGiftCard.put("en", "Just enter your login info below\nto send a gift card now.");
        stringAccountSignInDescriptionGiftCard.put("it", "Inserisci le tue informazioni di accesso qui sotto per inviare un buono regalo ora.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_GIFT_CARD", stringAccountSignInDescriptionGiftCard);

        // Your Bonus Awaits
        Map<String, String> stringYourBonusAwaits = new HashMap<>();
        stringYourBonusAwaits.put("en", "Your Bonus Awaits");
        stringYourBonusAwaits.put("it", "Il Tuo Bonus Attende");

        localizedStrings.put("com.brarivio.BrariVio.STRING_YOUR_BONUS_AWAITS", stringYourBonusAwaits);

        // Join our referral program and
        // earn FREE credit on your purchases
        // for every new customer you bring in.
        Map<String, String> stringAccountOverviewDescriptionReferralCode = new HashMap<>();
        stringAccountOverviewDescriptionReferralCode.put("en", "Join our referral program and\nearn FREE credit on your purchases\nfor every new customer you bring in.");
        stringAccountOverviewDescriptionReferralCode.put("it", "Unisciti al nostro programma passaparola e guadagna credito GRATUITO per ogni nuovo cliente che porti.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_REFERRAL_CODE", stringAccountOverviewDescriptionReferralCode);

        // Just enter your info below so we
        // know where to send your bonus awards.
        Map<String, String> stringAccountSignUpDescriptionReferralCode = new HashMap<>();
        stringAccountSignUpDescriptionReferralCode.put("en", "Just enter your info below so we\nknow where to send your bonus awards.");
        stringAccountSignUpDescriptionReferralCode.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare i premi bonus.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_REFERRAL_CODE", stringAccountSignUpDescriptionReferralCode);

        // Just enter your info below so we
        // know where to send your rewards.
        Map<String, String> stringAccountSignUpDescriptionBalance = new HashMap<>();
        stringAccountSignUpDescriptionBalance.put("en", "Just enter your info below so we\nknow where to send your rewards.");
        stringAccountSignUpDescriptionBalance.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare i tuoi premi.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_BALANCE", stringAccountSignUpDescriptionBalance);

        // Just enter your login info below
        // to access your rewards.
        Map<String, String> stringAccountSignInDescriptionBalance = new HashMap<>();
        stringAccountSignInDescriptionBalance.put("en", "Just enter your login info below\nto access your rewards.");
        stringAccountSignInDescriptionBalance.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai tuoi premi.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_BALANCE", stringAccountSignInDescriptionBalance);

        // Your Points Balance
        Map<String, String> stringYourPointsBalance = new HashMap<>();
        stringYourPointsBalance.put("en", "Your Points Balance");
        stringYourPointsBalance.put("it", "Il Tuo Saldo Punti");

        localizedStrings.put("com.brarivio.BrariVio.STRING_YOUR_POINTS_BALANCE", stringYourPointsBalance);

        // Create your account to earn
        // loyalty reward points on
        // every in-app purchase.
        Map<String, String> stringAccountOverviewDescriptionLoyaltyPoints = new HashMap<>();
        stringAccountOverviewDescriptionLoyaltyPoints.put("en", "Create your account to earn\nloyalty reward points on\nevery in-app purchase.");
        stringAccountOverviewDescriptionLoyaltyPoints.put("it", "Crea il tuo account per guadagnare punti fedelta su ogni acquisto in-app.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_LOYALTY_POINTS", stringAccountOverviewDescriptionLoyaltyPoints);

        // Just enter your login info below
        // to access your reward points.
        Map<String, String> stringAccountSignInDescriptionLoyaltyPoints = new HashMap<>();
        stringAccountSignInDescriptionLoyaltyPoints.put("en", "Just enter your login info below\nto access your reward points.");
        stringAccountSignInDescriptionLoyaltyPoints.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai tuoi punti premio.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_LOYALTY_POINTS", stringAccountSignInDescriptionLoyaltyPoints);

        // Just enter the fleet account
        // login info that was sent to you
        // to start washing.
        Map<String, String> stringAccountSignInDescriptionFleet = new HashMap<>();
        stringAccountSignInDescriptionFleet.put("en", "Just enter the fleet account\nlogin info that was sent to you\nto start washing.");
        stringAccountSignInDescriptionFleet.put("it", "Inserirsci i dati di accesso dell'account flotta aziendale che ti sono state inviate per acquistare i lavaggi.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_FLEET", stringAccountSignInDescriptionFleet);

        // Your Account
        Map<String, String> stringYourAccount = new HashMap<>();
        stringYourAccount.put("en", "Your Account");
        stringYourAccount.put("it", "Il Tuo Account");

        localizedStrings.put("com.brarivio.BrariVio.STRING_YOUR_ACCOUNT", stringYourAccount);

        // Create a free account for easy
        // access to premium features
        // in our app.
        Map<String, String> stringAccountOverviewDescriptionSettingsSignIn = new HashMap<>();
        stringAccountOverviewDescriptionSettingsSignIn.put("en", "Create a free account for easy\naccess to premium features\nin our app.");
        // As in most of the overview texts, the English version has fixed \n breaks and the
        // Italian version has none.
        stringAccountOverviewDescriptionSettingsSignIn.put("it", "Crea un account gratuito per accedere facilmente alle funzioni premium della nostra app.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SETTINGS_SIGN_IN", stringAccountOverviewDescriptionSettingsSignIn);

        // Just enter your info below to
        // create your account.
        Map<String, String> stringAccountSignUpDescriptionSettingsSignIn = new HashMap<>();
        stringAccountSignUpDescriptionSettingsSignIn.put("en", "Just enter your info below to\ncreate your account.");
        stringAccountSignUpDescriptionSettingsSignIn.put("it", "Inserisci le tue informazioni qui sotto per crea il tuo account.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_SETTINGS_SIGN_IN", stringAccountSignUpDescriptionSettingsSignIn);

        // Just enter your login info below
        // to access your account.
        Map<String, String> stringAccountSignInDescriptionSettingsSignIn = new HashMap<>();
        stringAccountSignInDescriptionSettingsSignIn.put("en", "Just enter your login info below\nto access your account.");
        stringAccountSignInDescriptionSettingsSignIn.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere al tuo account.");

        localizedStrings.put("com.brarivio.BrariVio.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SETTINGS_SIGN_IN", stringAccountSignInDescriptionSettingsSignIn);

        // First Name
        Map<String, String> stringFirstName = new HashMap<>();
        stringFirstName.put("en", "First Name");
        stringFirstName.put("it", "Nome di Battesimo");

        localizedStrings.put("com.brarivio.BrariVio.STRING_FIRST_NAME", stringFirstName);

        // Sign Me Up
        Map<String, String> stringSignMeUp = new HashMap<>();
        stringSignMeUp.put("en", "Sign Me Up");
        stringSignMeUp.put("it", "Iscrivimi");

        localizedStrings.put("com.brarivio.BrariVio.STRING_SIGN_ME_UP", stringSignMeUp);

        // How to Redeem
        Map<String, String> stringHowToRedeem = new HashMap<>();
        stringHowToRedeem.put("en", "How to Redeem");
        stringHowToRedeem.put("it", "Come Riscattare");

        localizedStrings.put("com.brarivio.BrariVio.STRING_HOW_TO_REDEEM", stringHowToRedeem);

        // Coupon Details
        Map<String, String> stringCouponDetails = new HashMap<>();
        stringCouponDetails.put("en", "Coupon Details");
        stringCouponDetails.put("it", "Dettagli del Coupon");

        // A new string needs its own map with both en and it and a put under a unique key; a
        // repeated key would silently replace the earlier entry in the HashMap.
        localizedStrings.put("com.brarivio.BrariVio.STRING_COUPON_DETAILS", stringCouponDetails);

    }

    /*
     * ==================================================
     * INNER CLASSES
     * ==================================================
     */

    // Handler for Push Notifications Opened by the User
    class PushNotificationOpenedHandler implements OneSignal.OSNotificationOpenedHandler {

        // This fires when the notification is opened by the user
        @Override
        public void notificationOpened(OSNotificationOpenedResult openedResult) {
            // OneSignal calls this when the user taps a notification. As a non-static inner class,
            // the handler can set openedPushNotification on the AppManager that created it; the
            // payload itself is only logged and not stored.
            OSNotification osNotification = openedResult.getNotification();
            String fullRawPayload = osNotification.toString();
            String payloadMessage = osNotification.getBody();
            Log.i("INFO", "Opened OneSignal Push Notification... Payload Body [" + payloadMessage + "], Raw Payload [" + fullRawPayload + "]");
            // Nothing in this class resets the flag to false, so it stays true for the rest of the
            // process unless other code clears it.
            openedPushNotification = true; // Notifies Activities that Push Notification Was Opened
        }

    }

    // Handler for Push Notifications Received by the App
    class PushNotificationReceivedHandler implements OneSignal.OSRemoteNotificationReceivedHandler {

        @Override
        public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent) {
            // Invoked from the foreground handler lambda in onCreate with a new instance each
            // time; it logs the notification and then broadcasts an intent that carries no extras,
            // so receivers learn only that a notification arrived.
            OSNotification notification = notificationReceivedEvent.getNotification();
            String fullRawPayload = notification.toString();
            String payloadMessage = notification.getBody();
            Log.i("INFO", "Received OneSignal Push Notification... Raw [" + fullRawPayload + "], Payload Body [" + payloadMessage + "]");

            // Broadcast Push Notification Received Intent
            Intent customIntent = new Intent();
            customIntent.setAction("com.brarivio.BrariVio.PUSH_NOTIFICATION_RECEIVED");
            // sendBroadcast here is the enclosing AppManager's method, reachable because this is a
            // non-static inner class; it delivers to receivers registered for this action.
            sendBroadcast(customIntent);

        }

    }

    // Inner Class for Tracking Activity Lifecycle Events
    private static final class AppManagerActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {

        /**
         * Static nested class, so it holds no reference to AppManager; each callback logs the
         * activity's class name relative to the app package and changes nothing.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.i("INFO", "App Manager Lifecycle... Activity Created [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Destroyed [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Paused [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Resumed [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.i("INFO", "App Manager Lifecycle... Activity Save Instance State [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Started [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Stopped [" + activity.getLocalClassName() + "]");
        }

    }

    // Class for Downloading Bitmap from URL in Background Task
    private class DownloadBitmapTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Set in doInBackground on the worker thread and read in onPostExecute on the main thread;
         * AsyncTask makes the write visible there, so no extra synchronization is needed. Each
         * task instance handles one URL.
         */
        private String imageUrl;

        // doInBackground -> Runs on a Background Thread
        @Override
        protected Bitmap doInBackground(String... params) {
            // Stays null if the URL is malformed, the connection fails or the data is not a
            // decodable image; each such case is logged and returned as null.
            Bitmap downloadedBitmap = null;

            this.imageUrl = params[0];

            try {
                // Only the first parameter is used; any further URLs passed to execute are
                // ignored.
                URL url = new URL(imageUrl);

                // Decode Input Stream as Bitmap
                downloadedBitmap = BitmapFactory.decodeStream(url.openStream());

            } catch (Exception e) {
                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
            }

            return downloadedBitmap;
        }

        // onPostExecute -> Runs on UI Thread
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread after doInBackground returns; a cancelled task skips this
            // method.
            Log.i("INFO", "Saving Bitmap to Cache from URL [" + this.imageUrl + "]");

            // Save Result in Bitmap Cache
            if (bitmap != null) {
                // The null check is needed because ConcurrentHashMap rejects null values; a failed
                // download therefore leaves no entry, and preloadImages fetches that URL again on
                // its next call.
                bitmapCache.put(this.imageUrl, bitmap);
            }

        }

    }

}
