/*
 * Runs the member check-in step before a car wash: it confirms by a one-shot device location fix
 * that the user is inside a configured wash location's radius, then routes to the next activation
 * screen. On view creation it first looks for a QR-code session saved in shared preferences and,
 * if one is found, jumps straight to that screen instead. Otherwise the Check In button requests
 * location, the listener matches the fix against the locations in the app content, and the user
 * confirms with Yes or No. If the matched location differs from the stored one, Yes first posts
 * the selected program and extras to a web service, which may change prices, activation method or
 * POS type in the shared arguments map before routing. The location flags and dialog fields are
 * written by the listener and the request callbacks and read later by button handlers.
 */
package com.brarivio.BrariVio.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.BaseActivity;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.CarWashExtraItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose layout toggles between a check-in prompt (button plus info message) and a
 * confirmation prompt (location notice, image, Yes/No); refreshView restores the first state and a
 * matched location switches to the second.
 */
public class CarWashMemberClubPostCheckInFragment extends Fragment {

    /**
     * Host set on attach and cleared to null in onDetach; the location listener returns early when
     * it is null, so a fix arriving after detach changes nothing.
     */
    Context context;

    /**
     * Views bound in onViewCreated only when no saved QR session causes a redirect; refreshView
     * and the listener assume they are set.
     */
    TextView locationNoticeText;
    ImageView locationImage;
    TextView userConfirmationText;
    Button checkInButton;
    Button yesButton;
    Button noButton;
    TextView infoMessageText;

    /**
     * Widgets of the location-change status dialog, assigned each time
     * displayLocationChangeStatusDialog runs and updated later by the web-service callbacks.
     */
    FrameLayout frameLayout;
    ProgressBar progressBar;
    Button closeDialogButton;

    /**
     * Kept as a field so the close button and the response callback can dismiss the same dialog
     * instance they were shown with.
     */
    AlertDialog locationChangeStatusDialog;
    TextView responseMessage;

    /**
     * One listener instance is registered with both the network and GPS providers, so removing it
     * once stops both.
     */
    LocationListener locationListener;
    LocationManager locationManager;

    /**
     * Name and image of the location the last fix matched, written by the listener.
     */
    String locationName;
    String locationImageUrl;

    /**
     * Set when a matched location differs from the stored location id; Yes then runs the server
     * menu check instead of going straight to the next view.
     */
    boolean locationChanged = false;
    /**
     * Copy of the server's error flag; when true, closing the status dialog leaves the user on
     * this screen.
     */
    boolean menuCheckError = false;
    /**
     * Copy of the server's canProceed flag; when no error occurred, the close button uses it to
     * choose the next view or the services screen.
     */
    boolean menuCheckCanProceed = false;

    /**
     * Both attach overloads store the host so context is set whichever one the platform calls;
     * where both are called, the same object is stored again.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * Single place that records the host context for both attach paths.
     */
    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onCreate...");
    }

    /**
     * Only inflates the layout; binding, listeners and styling happen in onViewCreated so the
     * early redirects there can skip them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_member_club_post_check_in, container, false);
    }

    /**
     * Checks for saved sessions in a fixed order (QR automatic first, then QR timer) and returns
     * right after a redirect, so a saved session always wins over a fresh check-in; only with
     * neither does it bind views, build the location listener and wire the buttons.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){

        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onViewCreated...");

        // An empty default means a missing key reads as no saved session, and the isEmpty test
        // below takes that as a fresh check-in.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
        String qrCodeOrderReferenceId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID","");

        // A saved order reference id marks a QR automatic session that is still in progress, so
        // the user is sent back to that screen with the saved program, plan, vehicle and POS type.
        if(!qrCodeOrderReferenceId.isEmpty()){

            String selectedProgramId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID","");
            String selectedProgramName = sharedPreferences.getString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME","");
            String selectedPlanId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID","");
            String vehicleId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID","");
            String posType = sharedPreferences.getString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE","");

            HashMap<String,Object> bundleParametersMap = new HashMap<>();
            bundleParametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID",selectedProgramId);
            bundleParametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME",selectedProgramName);
            bundleParametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PLAN_ID",selectedPlanId);
            bundleParametersMap.put("com.brarivio.BrariVio.KEY_VEHICLE_ID",vehicleId);
            // The automatic QR path always belongs to the discount club, so the flag is a fixed Y
            // here, unlike the timer path below.
            bundleParametersMap.put("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB","Y");
            bundleParametersMap.put("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID",qrCodeOrderReferenceId);
            bundleParametersMap.put("com.brarivio.BrariVio.KEY_POS_TYPE",posType);

            ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic","",false,bundleParametersMap);

            // Returning here skips view binding and listener creation, which is why onDestroyView
            // null-checks the location manager and listener.
            return;
        }

        // The timer session is detected by a saved program id, not an order reference id; the
        // order reference may be empty for a timer session outside the discount club.
        String selectedProgramId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID","");

        if(!selectedProgramId.isEmpty()){

            String selectedProgramName = sharedPreferences.getString("com.brarivio.BrariVio.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME","");
            String selectedPlanId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID","");
            String vehicleId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID","");
            String orderReferenceId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID","");
            String transactionId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID","");
            boolean countUpStarted = sharedPreferences.getBoolean("com.brarivio.BrariVio.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED",false);

            HashMap<String,Object> bundleParametersMap = new HashMap<>();

            // The flag is Y only when a club order reference was saved; for example an empty
            // orderReferenceId gives N while the rest of the map is filled the same way.
            String carWashMemberDiscountClubParameter = "N";

            if(!orderReferenceId.isEmpty())
                carWashMemberDiscountClubParameter = "Y";

            bundleParametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID",selectedProgramId);
            bundleParametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME",selectedProgramName);
            bundleParametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PLAN_ID",selectedPlanId);
            bundleParametersMap.put("com.brarivio.BrariVio.KEY_VEHICLE_ID",vehicleId);
            bundleParametersMap.put("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB",carWashMemberDiscountClubParameter);
            bundleParametersMap.put("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID",orderReferenceId);
            bundleParametersMap.put("com.brarivio.BrariVio.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID",transactionId);

            // The saved count-up flag picks between resuming the timer's count-up screen and its
            // normal timer screen, both given the same parameter map.
            if(countUpStarted)
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeTimerCountUp","",false,bundleParametersMap);
            else
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeTimer","",false,bundleParametersMap);

            return;
        }

        // Loads the membership logo from the app content; optJSONObject returns null when
        // carwashmembership is absent, so that section is required here.
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        ImageView carWashLogoImageView = view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(context).load(carWashLogoImageUrl).into(carWashLogoImageView);

        this.locationNoticeText = view.findViewById(R.id.text_car_wash_member_club_check_in_location_notice);
        this.locationImage = view.findViewById(R.id.img_car_wash_member_club_location);
        this.userConfirmationText = view.findViewById(R.id.text_car_wash_member_club_check_in_user_confirmation);
        this.checkInButton = view.findViewById(R.id.button_car_wash_member_club_check_in);
        this.yesButton = view.findViewById(R.id.button_car_wash_member_club_check_in_yes);
        this.noButton = view.findViewById(R.id.button_car_wash_member_club_check_in_no);
        this.infoMessageText = view.findViewById(R.id.text_car_wash_member_club_check_in_info_message);

        // The location manager is obtained from the application-level AppManager rather than the
        // fragment host.
        this.locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);

        // Handles the first location fix after a Check In press: unregisters itself, logs a debug
        // message when no location is in range, applies optional coordinate overrides, then finds
        // the first in-range location and either shows the confirmation prompt or a
        // not-close-enough alert.
        this.locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {

                Log.i("INFO","Location Manager New Location Received... Current Latitude [" + location.getLatitude() +"], Current Longitude [" + location.getLongitude() + "]");

                // Removing updates on the first callback makes the request one-shot, so whichever
                // provider answers first decides the result and later fixes are ignored.
                locationManager.removeUpdates(locationListener);

                // context is null once the fragment has detached; the fix is dropped so no dialog
                // or view update targets a gone host.
                if(CarWashMemberClubPostCheckInFragment.this.context == null)
                    return;

                // Fixed to true, so this diagnostic pass always runs before the matching pass
                // below.
                boolean checkLocationDetectionRadius = true;

                if(checkLocationDetectionRadius){

                    String latitude;
                    String longitude;
                    String detectionRadiusMeters;
                    Location locationPoint;
                    float distanceMeters;
                    // Starts at Float.MAX_VALUE so the first valid distance replaces it; if no
                    // location has usable coordinates it stays at that value in the debug message.
                    float minimumDistanceMeters = Float.MAX_VALUE;
                    boolean inLocationRange = false;

                    // Diagnostic pass over the locations array using the raw fix, before any
                    // override, so the debug message reports where the device really was.
                    for(int i=0; i< AppManager.getInstance().appContent.optJSONArray("locations").length(); i++){

                        JSONObject locationObject = AppManager.getInstance().appContent.optJSONArray("locations").optJSONObject(i);

                        latitude = locationObject.optString("latitude");
                        longitude = locationObject.optString("longitude");
                        detectionRadiusMeters = locationObject.optString("detectionRadiusMeters");

                        // optString never returns null. A missing coordinate or radius gives an
                        // empty string, so such a location is skipped.
                        if(!latitude.isEmpty() && !longitude.isEmpty() && !detectionRadiusMeters.isEmpty()){

                            locationPoint = new Location("");
                            locationPoint.setLatitude(Double.valueOf(latitude));
                            locationPoint.setLongitude(Double.valueOf(longitude));

                            distanceMeters = location.distanceTo(locationPoint);

                            // Tracks the closest location seen so far; because the loop breaks on
                            // the first in-range match, the minimum only matters when nothing
                            // matches.
                            if(distanceMeters < minimumDistanceMeters)
                                minimumDistanceMeters = distanceMeters;

                            // The radius string is parsed per location and compared in meters; for
                            // example a distance of 120.5 with detectionRadiusMeters "150" counts
                            // as in range and stops the scan.
                            if(distanceMeters <= Float.valueOf(detectionRadiusMeters)) {
                                inLocationRange = true;
                                break;
                            }
                        }
                    }

                    // Only a failed range check produces a debug report, carrying app id, stored
                    // location id, email, the raw coordinates and the closest distance.
                    if(!inLocationRange) {

                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
                        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID","");
                        String emailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS","");

                        String errorMessage = "Member Check In Failed:" +
                                "<br /><br />App ID [" + AppManager.getInstance().getAppId() + "]" +
                                "<br /><br />Location ID [" + locationId + "]" +
                                "<br /><br />Email [" + emailAddress + "]" +
                                "<br /><br />Current Latitude [" + location.getLatitude() + "]" +
                                "<br /><br />Current Longitude [" + location.getLongitude() + "]" +
                                "<br /><br />Closest Distance to Car Wash Location [" + minimumDistanceMeters + " Meters]";

                        AppManager.getInstance().sendDebugMessage(errorMessage);
                    }
                }

                // When both override strings are set, the fix's coordinates are replaced before
                // matching, so the matching pass below uses the configured point instead of the
                // device position.
                String latitudeOverride = AppManager.getInstance().appContent.optJSONObject("styles").optString("latitudeOverrideMember");
                String longitudeOverride = AppManager.getInstance().appContent.optJSONObject("styles").optString("longitudeOverrideMember");

                if(!latitudeOverride.isEmpty() && !longitudeOverride.isEmpty()){

                    Log.i("INFO", "Latitude Override Member [" + latitudeOverride + "], Longitude Override Member [" + longitudeOverride + "]");
                    location.setLatitude(Double.valueOf(latitudeOverride));
                    location.setLongitude(Double.valueOf(longitudeOverride));
                }

                // Working values for the matching pass; locationId and comingSoon keep the values
                // from the entry the loop stopped on.
                String latitude;
                String longitude;
                Location locationPoint;
                float distanceMeters;
                String locationImageUrl;
                String locationName;
                String locationId = null;
                String comingSoon = "N";
                String detectionRadiusMeters;

                // Matching pass: the first entry whose radius contains the (possibly overridden)
                // fix is taken, so array order decides between overlapping locations.
                JSONArray locationsArray = AppManager.getInstance().appContent.optJSONArray("locations");

                for (int i = 0; i < locationsArray.length(); i++) {

                    JSONObject locationObject = locationsArray.optJSONObject(i);

                    latitude = locationObject.optString("latitude");
                    longitude = locationObject.optString("longitude");

                    locationImageUrl = locationObject.optString("locationImageUrl");
                    // Id and coming-soon flag are read before the coordinate check on each
                    // iteration, so after a break they describe the matched entry.
                    locationId = locationObject.optString("locationId");
                    locationName = locationObject.optString("locationName");
                    comingSoon = locationObject.optString("comingSoon");
                    detectionRadiusMeters = locationObject.optString("detectionRadiusMeters");

                    if(!latitude.isEmpty() && !longitude.isEmpty() && !detectionRadiusMeters.isEmpty()){

                        locationPoint = new Location("");
                        locationPoint.setLatitude(Double.valueOf(latitude));
                        locationPoint.setLongitude(Double.valueOf(longitude));

                        distanceMeters = location.distanceTo(locationPoint);

                        Log.i("INFO", "Distance from Current Location to Location ["+ locationName +"] at Latitude [" + latitude + "], Longitude [" + longitude + "] is [" + distanceMeters + "] Meters, Detection Radius Meters ["+ detectionRadiusMeters +"]");

                        // Same radius rule as the diagnostic pass; a hit stores the location's
                        // name and image and switches the view to the confirmation prompt.
                        if(distanceMeters <= Float.valueOf(detectionRadiusMeters)){

                            CarWashMemberClubPostCheckInFragment.this.locationName = locationName;
                            CarWashMemberClubPostCheckInFragment.this.locationImageUrl = locationImageUrl;

                            Log.i("INFO", "Success! We Are Close to Location ["+ locationName +"]...");

                            // Shows the notice, image and Yes/No buttons and hides the Check In
                            // button and info message, the reverse of refreshView.
                            CarWashMemberClubPostCheckInFragment.this.locationNoticeText.setVisibility(View.VISIBLE);
                            CarWashMemberClubPostCheckInFragment.this.locationImage.setVisibility(View.VISIBLE);
                            CarWashMemberClubPostCheckInFragment.this.userConfirmationText.setVisibility(View.VISIBLE);
                            CarWashMemberClubPostCheckInFragment.this.yesButton.setVisibility(View.VISIBLE);
                            CarWashMemberClubPostCheckInFragment.this.noButton.setVisibility(View.VISIBLE);
                            CarWashMemberClubPostCheckInFragment.this.checkInButton.setVisibility(View.GONE);
                            CarWashMemberClubPostCheckInFragment.this.infoMessageText.setVisibility(View.GONE);

                            // The placeholder shows while the location image downloads.
                            Picasso.with(CarWashMemberClubPostCheckInFragment.this.context).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(CarWashMemberClubPostCheckInFragment.this.locationImage);

                            // Stopping here leaves locationId and comingSoon describing the
                            // matched location for the checks below.
                            break;

                        } else
                            locationId = null;
                    }
                }

                // With an id set, the location is either announced as coming soon or adopted; the
                // else branch shows the not-close-enough alert and resets the view.
                if(locationId != null){

                    // A coming-soon location cannot be used; refreshView hides the confirmation
                    // prompt the match just showed and re-enables Check In.
                    if(comingSoon.equals("Y")){

                        AlertDialog alertDialog = new AlertDialog.Builder(CarWashMemberClubPostCheckInFragment.this.context).create();
                        alertDialog.setTitle("Sorry!");
                        alertDialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");

                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        alertDialog.show();

                        refreshView();

                    } else {

                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
                        // Compares the matched id with the stored one; an equal id keeps
                        // locationChanged false, so Yes skips the server menu check.
                        String currentLocationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID","");

                        // On a new location the id is stored, locationChanged is raised, a Stripe
                        // customer is created when a publishable key exists, a OneSignal
                        // locationId tag is sent, and the host activity saves the id and reloads
                        // app content, menu items and push history for it.
                        if(!currentLocationId.equals(locationId)){

                            CarWashMemberClubPostCheckInFragment.this.locationChanged = true;

                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("com.brarivio.BrariVio.KEY_LOCATION_ID", locationId);
                            // commit writes synchronously, so the new id is already stored when
                            // the activity reloads and when processCarWashMenuLocationChangeExtras
                            // reads it later.
                            editor.commit();

                            if(!AppManager.getInstance().getStripePublishableKey().isEmpty())
                                AppManager.getInstance().createStripeCustomerId();

                            // JSONObject.put declares JSONException, so the tag is built in a try;
                            // a failure is only logged and the activity refresh below still runs.
                            try{

                                JSONObject locationTag = new JSONObject();
                                locationTag.put("locationId", locationId);
                                OneSignal.sendTags(locationTag);

                            } catch(JSONException e){

                                Log.e("ERROR","Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                            }

                            ((BaseActivity)CarWashMemberClubPostCheckInFragment.this.getActivity()).saveLocationId(locationId);
                            ((BaseActivity)CarWashMemberClubPostCheckInFragment.this.getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                            ((BaseActivity)CarWashMemberClubPostCheckInFragment.this.getActivity()).getMenuItems("com.brarivio.BrariVio.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                            ((BaseActivity)CarWashMemberClubPostCheckInFragment.this.getActivity()).getPushNotificationHistory();
                        }
                    }

                } else {

                    // The activity is used as a fallback for the dialog when context is not set.
                    Context alertDialogContext = (CarWashMemberClubPostCheckInFragment.this.context != null) ? CarWashMemberClubPostCheckInFragment.this.context : CarWashMemberClubPostCheckInFragment.this.getActivity();

                    // Same not-close-enough message as the No button; refreshView then brings back
                    // the Check In button that requestCurrentLocation disabled.
                    AlertDialog alertDialog = new AlertDialog.Builder(alertDialogContext).create();
                    alertDialog.setTitle("Sorry!");
                    alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");

                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    alertDialog.show();

                    refreshView();
                }

            }

            @Override public void onStatusChanged(String s, int i, Bundle bundle) {}

            @Override public void onProviderEnabled(String s) {}

            @Override public void onProviderDisabled(String s) {}
        };

        // Check In starts the permission and settings checks and, when they pass, the location
        // request.
        checkInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed CHECK IN...");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                requestCurrentLocation();
            }
        });

        // Yes goes straight to the next view when the stored location did not change; otherwise
        // the server must first confirm the program and extras for the new location.
        yesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed YES...");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // locationChanged is only set by the listener when the matched id differs from the
                // stored one.
                if(locationChanged)
                    processCarWashMenuLocationChangeExtras();
                else
                    displayNextView();
            }
        });

        // No treats the matched location as wrong, shows the not-close-enough alert and returns to
        // the check-in prompt.
        noButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed NO...");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                AlertDialog alertDialog = new AlertDialog.Builder(CarWashMemberClubPostCheckInFragment.this.context).create();
                alertDialog.setTitle("Sorry!");
                alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");

                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                alertDialog.show();

                refreshView();
            }
        });

        // Sets the initial check-in prompt and applies the style overrides from app content.
        refreshView();
    }

    /**
     * Unregisters the listener so a fix arriving after the view is gone does not touch destroyed
     * views; both fields are null when onViewCreated redirected early.
     */
    @Override
    public void onDestroyView() {

        if((this.locationManager != null) && (this.locationListener != null))
            this.locationManager.removeUpdates(this.locationListener);

        super.onDestroyView();
    }

    @Override
    public void onDetach() {

        Log.i("INFO","Inside CarWashMemberClubPostCheckInFragment onDetach...");

        super.onDetach();

        // Cleared after super.onDetach so the location listener can tell the fragment is detached.
        this.context = null;
    }

    /**
     * Puts the screen back to the check-in prompt, re-enables the button and reapplies text and
     * colors from the styles section of the app content, which must be present since optJSONObject
     * results are used directly.
     */
    private void refreshView(){

        Log.i("INFO","Refresh View...");

        this.locationNoticeText.setVisibility(View.GONE);
        this.locationImage.setVisibility(View.GONE);
        this.userConfirmationText.setVisibility(View.GONE);
        this.yesButton.setVisibility(View.GONE);
        this.noButton.setVisibility(View.GONE);
        this.checkInButton.setVisibility(View.VISIBLE);
        this.infoMessageText.setVisibility(View.VISIBLE);

        // An empty style value falls back to the built-in title, for example an absent
        // washClubCheckInButtonTitle gives "Check In".
        String styleOverrideWashClubCheckInButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInButtonTitle");
        String buttonTitle = (styleOverrideWashClubCheckInButtonTitle.isEmpty()) ? "Check In" : styleOverrideWashClubCheckInButtonTitle;

        // Re-enabling is needed because requestCurrentLocation disables the button while waiting
        // for a fix.
        checkInButton.setEnabled(true);
        checkInButton.setText(buttonTitle);

        String styleOverrideWashClubCheckInMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessage");
        String checkInMessage = (styleOverrideWashClubCheckInMessage.isEmpty()) ? "Tap below when\nyou are ready\nto start your wash!" : styleOverrideWashClubCheckInMessage;

        infoMessageText.setText(checkInMessage);

        // text color

        String textColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

        // Colors are applied only when the value contains "rgb", the form getColorWithRGB parses;
        // any other text leaves the current color unchanged.
        if(!textColor.isEmpty() && textColor.indexOf("rgb") >= 0){

            int color = AppManager.getInstance().getColorWithRGB(textColor);

            this.locationNoticeText.setTextColor(color);
            this.userConfirmationText.setTextColor(color);
        }

        // info message background color

        String infoMessageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessageBackgroundColor");

        // The info message gets a rounded rectangle in the configured color; without a valid value
        // its existing background stays.
        if(!infoMessageBackgroundColor.isEmpty() && infoMessageBackgroundColor.indexOf("rgb") >= 0){

            int backgroundColor = AppManager.getInstance().getColorWithRGB(infoMessageBackgroundColor);

            GradientDrawable gradientDrawable = new GradientDrawable();
            // The 8 dp corner radius is converted to pixels for the current screen density.
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(backgroundColor);

            infoMessageText.setBackground(gradientDrawable);
        }

        // button background colors

        String gradientTopColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        // Button backgrounds are chosen in order: a top-to-bottom gradient when both gradient
        // colors are valid, else the action button color, else the general button color, else the
        // layout's own background.
        String gradientBottomColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String buttonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String actionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        // The extra "null" check rejects the literal text null that a JSON null can produce
        // through optString.
        boolean gradientTopColorSet = (gradientTopColor != null) && !("null".equals(gradientTopColor)) && !gradientTopColor.isEmpty() && gradientTopColor.indexOf("rgb") >= 0;
        boolean gradientBottomColorSet = (gradientBottomColor != null) && !("null".equals(gradientBottomColor)) && !gradientBottomColor.isEmpty() && gradientBottomColor.indexOf("rgb") >= 0;

        // Both ends must be valid for a gradient; with only one of them set, the single-color
        // options below are tried instead.
        if(gradientTopColorSet && gradientBottomColorSet){

            int topColor = AppManager.getInstance().getColorWithRGB(gradientTopColor);
            int bottomColor = AppManager.getInstance().getColorWithRGB(gradientBottomColor);

            int[] colorArray=new int[]{topColor, bottomColor};

            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorArray);
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            // The same drawable object is set on both Check In and Yes, so they share one
            // background.
            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);

        } else if(!actionButtonColor.isEmpty() && actionButtonColor.indexOf("rgb") >= 0){

            // Reached when the gradient is incomplete; the action button color takes priority over
            // carWashMembershipButtonColor.
            int backgroundColor = AppManager.getInstance().getColorWithRGB(actionButtonColor);

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(backgroundColor);

            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);

        } else if(!buttonColor.isEmpty() && buttonColor.indexOf("rgb") >= 0){

            // Last fallback; when none of the three style values holds an rgb color, both buttons
            // keep their current backgrounds.
            int backgroundColor = AppManager.getInstance().getColorWithRGB(buttonColor);

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(backgroundColor);

            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);
        }
    }

    /**
     * Gate before asking for location: permission first, then location services on, then
     * high-accuracy mode; each failure ends in a request or an alert instead of a location fix.
     */
    private void requestCurrentLocation(){

        Log.i("INFO", "Request Current Location...");

        // Fine-location permission is checked against the application context from AppManager.
        boolean permissionGranted = (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        boolean locationServicesAvailable = this.isLocationServicesAvailable();
        boolean highAccuracyLocationModeEnabled = this.isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + permissionGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");

        // Without permission the system dialog is shown with request code 10000, and
        // onRequestPermissionsResult retries this method when it is granted.
        if(permissionGranted){

            if(locationServicesAvailable){

                if(highAccuracyLocationModeEnabled) {

                    // Zero minimum time and distance ask for updates as soon as possible; the
                    // listener takes the first fix from either provider and unregisters.
                    this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                    // The button stays disabled until refreshView runs after the listener rejects
                    // a location or the user answers No.
                    infoMessageText.setText("Requesting Location...");
                    checkInButton.setEnabled(false);

                } else
                    displayLocationModeHighAccuracyAlert();

            } else
                displayLocationServicesAvailableAlert();

        } else
            this.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 10000);
    }

    /**
     * Reads the secure LOCATION_MODE setting; if it is missing the mode stays 0, which equals
     * LOCATION_MODE_OFF, so the result is false.
     */
    private boolean isLocationServicesAvailable(){

        int locationMode = 0;

        try {

            locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);

            Log.i("INFO", "Location Mode Detected [" + locationMode + "]");

        } catch(Settings.SettingNotFoundException e){

            Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
        }

        // Any mode other than off counts as available, including battery-saving and device-only
        // modes.
        boolean locationServicesAvailable = (Settings.Secure.LOCATION_MODE_OFF != locationMode);

        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");

        return locationServicesAvailable;
    }

    /**
     * Same setting read as isLocationServicesAvailable, but true only for
     * LOCATION_MODE_HIGH_ACCURACY; battery-saving and device-only modes return false.
     */
    private boolean isHighAccuracyLocationModeEnabled(){

        int locationMode = 0;

        try {

            locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);

            Log.i("INFO", "Location Mode Detected [" + locationMode + "]");

        } catch(Settings.SettingNotFoundException e){

            Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
        }

        boolean highAccuracyLocationModeEnabled = (Settings.Secure.LOCATION_MODE_OFF != locationMode && Settings.Secure.LOCATION_MODE_HIGH_ACCURACY == locationMode);

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");

        return highAccuracyLocationModeEnabled;
    }

    /**
     * Asks the user to turn location on; OK dismisses and opens the system location settings
     * screen.
     */
    private void displayLocationServicesAvailableAlert(){

        Log.i("INFO", "Display Location Services Available Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // After changing settings the user returns and must press Check In again,
                        // since nothing here retries automatically.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });

        alertDialog.show();
    }

    /**
     * Shown when location is on but not in high-accuracy mode; OK opens the location settings
     * screen.
     */
    private void displayLocationModeHighAccuracyAlert(){

        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });

        alertDialog.show();
    }

    /**
     * Builds the blocking status dialog shown during the server menu check and stores its widgets
     * in fields for the response callbacks; it must run before the request so those fields are
     * set.
     */
    private void displayLocationChangeStatusDialog(){

        Log.i("INFO", "Display Location Change Status Dialog");

        // getView must be non-null here; this runs from the Yes handler while the view exists.
        this.getView().playSoundEffect(SoundEffectConstants.CLICK);

        this.locationChangeStatusDialog = new AlertDialog.Builder(this.context).create();

        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_location_change_status, null);

        this.locationChangeStatusDialog.setView(dialogView);
        // Neither back nor an outside tap closes it, so the user leaves only through the close
        // button once a response arrives, or when the callback dismisses it.
        this.locationChangeStatusDialog.setCancelable(false);
        this.locationChangeStatusDialog.setCanceledOnTouchOutside(false);

        this.responseMessage = (TextView)dialogView.findViewById(R.id.location_change_status_description);
        this.progressBar = (ProgressBar)dialogView.findViewById(R.id.progress_spinner_location_change_status);
        progressBar.setVisibility(View.VISIBLE);
        this.closeDialogButton = (Button)dialogView.findViewById(R.id.button_location_change_status_close);
        // The spinner shows and the close button stays hidden until the web-service callback sets
        // the outcome.
        this.closeDialogButton.setVisibility(View.GONE);

        // Close dismisses the dialog; after a server error the user stays here, otherwise
        // canProceed chooses between the next activation view and the car wash services screen.
        this.closeDialogButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                Log.i("INFO", "Pressed CLOSE");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                CarWashMemberClubPostCheckInFragment.this.locationChangeStatusDialog.dismiss();

                if(!menuCheckError) {

                    if(menuCheckCanProceed)
                        CarWashMemberClubPostCheckInFragment.this.displayNextView();
                    else
                        ((TabsActivity)CarWashMemberClubPostCheckInFragment.this.getActivity()).displayFragment("CarWashServices","",false,null);
                }
            }
        });

        this.locationChangeStatusDialog.show();
    }

    /**
     * Routes to the next screen from the BUNDLE_PARAMETERS_MAP argument: the extras payment screen
     * when selected extras exist, otherwise a screen chosen by the activation method.
     */
    private void displayNextView(){

        Log.i("INFO", "Display Next View");

        // The map comes from the fragment arguments; the server callback writes updated values
        // into this same map before calling here.
        HashMap<String,Object> bundleParametersMap = (HashMap<String,Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String selectedProgramExtras = ((String)bundleParametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_EXTRAS"));

        // Extras count only when the serialized string exists and deserializes to a non-empty
        // list; an empty list routes as if no extras were chosen.
        boolean carWashExtrasAvailable = (selectedProgramExtras != null) && !AppManager.getInstance().deserializeCarWashExtras(selectedProgramExtras).isEmpty();

        if(carWashExtrasAvailable)
            ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubExtrasStripe","",false,bundleParametersMap);
        else {

            // With no extras there is no extras order, so an empty reference id is put in the map
            // for the following screens.
            String carWashMemberExtrasOrderReferenceId = "";
            bundleParametersMap.put("com.brarivio.BrariVio.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID", carWashMemberExtrasOrderReferenceId);

            String activationMethod = ((String)bundleParametersMap.get("com.brarivio.BrariVio.KEY_ACTIVATION_METHOD"));

            // Known methods are qrcodeautomatic, qrcodetimer and attendant; any other value goes
            // to the wash code screen.
            if(activationMethod.equals("qrcodeautomatic"))
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, bundleParametersMap);
            else if(activationMethod.equals("qrcodetimer"))
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, bundleParametersMap);
            else if(activationMethod.equals("attendant"))
                ((TabsActivity)getActivity()).displayFragment("CarWashScanQrCode","",false,bundleParametersMap);
            else
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubWashCode", "", false, bundleParametersMap);
        }
    }

    /**
     * Handles the result of the fine-location request started by requestCurrentLocation under code
     * 10000.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO","Got Request Permission Result");

        if(requestCode == 10000) {

            // An empty grantResults array, as when the request is interrupted, is treated the same
            // as a denial.
            if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){

                Log.i("INFO","Permission for ACCESS_FINE_LOCATION Granted");
                // Running the whole check again means the settings checks still apply after
                // permission is granted.
                this.requestCurrentLocation();

            } else { // permission denied

                Log.i("INFO","Permission for ACCESS_FINE_LOCATION Denied");

                // Denial shows an explanation and OK opens the location settings screen; the
                // button stays enabled so the user can retry.
                AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
                alertDialog.setTitle("Cannot Access Your Location");
                alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");

                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        });

                alertDialog.show();
            }
        }
    }

    /**
     * Asks the server whether the selected program and extras can be used at the newly stored
     * location; the response can block check-in, update the activation method and POS type, and
     * replace extra prices, all written into the shared arguments map.
     */
    private void processCarWashMenuLocationChangeExtras(){

        Log.i("INFO", "Process Car Wash Menu Location Change Extras");

        // Shown first so the dialog's message, spinner and close button fields exist before either
        // callback uses them.
        this.displayLocationChangeStatusDialog();

        // Final so the anonymous response listener can update the map; displayNextView later reads
        // the same arguments.
        final HashMap<String,Object> bundleParametersMap = (HashMap<String,Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String programId = (String)bundleParametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID");
        String extras = (String)bundleParametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_EXTRAS");
        String activationMethod = (String)bundleParametersMap.get("com.brarivio.BrariVio.KEY_ACTIVATION_METHOD");
        String posType = (String)bundleParametersMap.get("com.brarivio.BrariVio.KEY_POS_TYPE");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
        // The location id committed by the listener is the one sent, so the server checks the menu
        // of the new location.
        String locationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID","");

        // Extras are sent as comma-joined id|price|salesTax entries; with two extras the string
        // could be "E1|5.00|0.40,E2|3.00|0.24", and with none it stays empty.
        String extraIds = "";

        if(extras != null) {

            ArrayList<CarWashExtraItem> carWashExtraItems = AppManager.getInstance().deserializeCarWashExtras(extras);
            ArrayList<String> extrasList = new ArrayList<>();

            for (CarWashExtraItem item : carWashExtraItems)
                extrasList.add(item.getExtraId() + "|" + item.getPrice() + "|" + item.getSalesTaxAmount());

            extraIds = TextUtils.join(",", extrasList);
        }

        // Each value goes into a JSON body; a null program id, activation method or POS type from
        // the map ends up there as given.
        Map<String, String> postParams = new HashMap<>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("locationid", locationId);
        postParams.put("programid", programId);
        postParams.put("extras", extraIds);
        postParams.put("method", activationMethod);
        postParams.put("postype", posType);

        // Parses the server's verdict and decides whether to block, continue silently, or show the
        // message and wait for the close button.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Process Car Wash Menu Location Change) = [" + response.toString() + "]");

                try {

                    // getBoolean and getString throw JSONException when a key is missing or the
                    // wrong type, so any incomplete response goes to the generic error in the
                    // catch block.
                    final boolean responseError = response.getBoolean("error");
                    final boolean responseCanProceed = response.getBoolean("canProceed");
                    final boolean responsePriceAdjustments = response.getBoolean("priceAdjustment");
                    final String responseExtras = response.getString("extras");
                    final String responseMessage = response.getString("responseMessage");
                    final String responseActivationMethod = response.getString("activationMethod");
                    final String responsePosType = response.getString("posType");

                    // Stored for the close button, which runs after this callback returns.
                    menuCheckError = responseError;
                    menuCheckCanProceed = responseCanProceed;

                    // The server's message is shown whatever the outcome, so blocked, adjusted and
                    // error cases all explain themselves.
                    CarWashMemberClubPostCheckInFragment.this.responseMessage.setText(responseMessage);

                    // On error the spinner stops and the close button appears; with menuCheckError
                    // set, closing keeps the user on this screen.
                    if(responseError){

                        CarWashMemberClubPostCheckInFragment.this.progressBar.setVisibility(View.GONE);
                        CarWashMemberClubPostCheckInFragment.this.closeDialogButton.setVisibility(View.VISIBLE);

                    } else {

                        // With canProceed the server's activation method and POS type replace
                        // those in the map, so displayNextView routes by the location's settings.
                        if(responseCanProceed){

                            bundleParametersMap.put("com.brarivio.BrariVio.KEY_ACTIVATION_METHOD",responseActivationMethod);
                            bundleParametersMap.put("com.brarivio.BrariVio.KEY_POS_TYPE",responsePosType);

                            // Price adjustments stop for the close button so the user reads the
                            // message first; without adjustments the dialog closes and the flow
                            // continues at once.
                            if(responsePriceAdjustments){

                                // An empty extras string leaves the selected extras unchanged even
                                // though prices were adjusted.
                                if(!responseExtras.isEmpty()){

                                    ArrayList<CarWashExtraItem> programExtrasArrayList = new ArrayList<>();
                                    // Each entry is id|newPrice with an optional sales tax; for
                                    // example "E1|6.00" gives tax "0.00", while "E2|4.00|0.32"
                                    // gives tax "0.32".
                                    String[] extraItemsArray = responseExtras.split(",");

                                    for(String extraItem : extraItemsArray){

                                        // The pipe is escaped because split takes a regular
                                        // expression, where a bare pipe matches the empty string.
                                        String[] extraInfo = extraItem.split("\\|");
                                        String extraId = extraInfo[0];
                                        String newPrice = extraInfo[1];
                                        String salesTaxAmount = (extraInfo.length > 2) ? extraInfo[2] : "0.00";

                                        // The selected extras are read again for every returned
                                        // entry, so entries already rebuilt in this loop do not
                                        // affect the lookup.
                                        String selectedProgramExtras = ((String)bundleParametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_EXTRAS"));

                                        if(selectedProgramExtras != null) {

                                            ArrayList<CarWashExtraItem> selectedExtrasArrayList = AppManager.getInstance().deserializeCarWashExtras(selectedProgramExtras);

                                            for (int i = 0; i < selectedExtrasArrayList.size(); i++) {

                                                CarWashExtraItem selectedExtraItem = selectedExtrasArrayList.get(i);

                                                // Only extras the user selected are kept; the new
                                                // item copies name, colors, tags and tax flag from
                                                // the selected one and takes the server's price and
                                                // sales tax.
                                                if (selectedExtraItem.getExtraId().equals(extraId)) {

                                                    programExtrasArrayList.add(new CarWashExtraItem(
                                                            extraId,
                                                            selectedExtraItem.getExtraName(),
                                                            selectedExtraItem.getExtraDescription(),
                                                            newPrice,
                                                            selectedExtraItem.getTextColor(),
                                                            selectedExtraItem.getGradientTopColor(),
                                                            selectedExtraItem.getGradientBottomColor(),
                                                            selectedExtraItem.getDowngrade(),
                                                            selectedExtraItem.getTagIds(),
                                                            selectedExtraItem.getApplySalesTax(),
                                                            salesTaxAmount));
                                                }
                                            }
                                        }
                                    }

                                    // When no returned id matches a selected extra, the original
                                    // selection is kept and the map is not changed.
                                    if (!programExtrasArrayList.isEmpty()) {

                                        String serializedExtras = AppManager.getInstance().serializeCarWashExtras(programExtrasArrayList);

                                        bundleParametersMap.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_EXTRAS", serializedExtras);
                                    }
                                }

                                // Close then calls displayNextView because canProceed is true and
                                // there was no error.
                                CarWashMemberClubPostCheckInFragment.this.progressBar.setVisibility(View.GONE);
                                CarWashMemberClubPostCheckInFragment.this.closeDialogButton.setVisibility(View.VISIBLE);

                            } else {

                                // No price change means nothing to confirm, so the flow continues
                                // without waiting for the close button.
                                CarWashMemberClubPostCheckInFragment.this.locationChangeStatusDialog.dismiss();

                                CarWashMemberClubPostCheckInFragment.this.displayNextView();
                            }

                        } else {

                            // canProceed false without an error shows the server message; close
                            // then sends the user to the car wash services screen.
                            CarWashMemberClubPostCheckInFragment.this.progressBar.setVisibility(View.GONE);
                            CarWashMemberClubPostCheckInFragment.this.closeDialogButton.setVisibility(View.VISIBLE);
                        }
                    }

                } catch(JSONException e){

                    // The flags are not updated in this path, so they keep their earlier values
                    // when close is pressed.
                    Log.i("INFO", "Error Parsing JSON (Process Car Wash Menu Location Change Extras)... Message [" + e.getMessage() + "]");

                    CarWashMemberClubPostCheckInFragment.this.responseMessage.setText("An unexpected error occurred when attempting to check for menu differences at your current location. Please try again or contact support if the error continues.");
                    CarWashMemberClubPostCheckInFragment.this.progressBar.setVisibility(View.GONE);
                    CarWashMemberClubPostCheckInFragment.this.closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        // Network or HTTP failures show the same generic message; menuCheckError is left as it
        // was, so the close button acts on the previous flags.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Process Car Wash Menu Location Change Extras)... Error Message [" + error.getMessage() + "]");

                CarWashMemberClubPostCheckInFragment.this.responseMessage.setText("An unexpected error occurred when attempting to check for menu differences at your current location. Please try again or contact support if the error continues.");
                CarWashMemberClubPostCheckInFragment.this.progressBar.setVisibility(View.GONE);
                CarWashMemberClubPostCheckInFragment.this.closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        String url = "https://www.service-host.example/ws/mobile/processcarwashmenulocationchangeextras.php";

        // Passing a JSON body makes Volley send this as a POST with the parameters as JSON, not
        // form fields.
        JsonObjectRequest webServiceRequest = new JsonObjectRequest(
                url,
                new JSONObject(postParams),
                listener,
                errorListener
        );

        // Without caching, each check gets the server's current menu for the location.
        webServiceRequest.setShouldCache(false);  // do NOT cache this request
        // With a negative retry count the request is sent once, and a failure goes straight to
        // errorListener.
        webServiceRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The shared AppManager queue runs the request, and Volley calls the listeners back on the
        // main thread, where they update the dialog views.
        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }
}
