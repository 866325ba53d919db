/*
 * Runs a location check-in screen: tapping Check In checks permission and location settings, asks
 * the platform for a location fix, and compares that fix against the locations listed in
 * AppManager's appContent. On the first fix, the listener picks the first location whose
 * detectionRadiusMeters covers the device, shows a confirmation prompt with that location's image,
 * and stops listening. Yes passes the matched name and image URL to the next screen through the
 * arguments map. No, a miss, or a location flagged comingSoon shows an alert, and refreshView
 * returns the screen to its Check In state. When the matched location id differs from the one
 * saved in SharedPreferences, the new id is stored and the hosting activity is asked to reload
 * content, menu items and push history for it.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.BaseActivity;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.YelpReviewManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the platform android.app.Fragment, so arguments, permissions and getActivity come from
 * that API.
 */
public class PetWashMemberClubCheckInFragment extends Fragment {

    /**
     * Host context, stored on attach and cleared in onDetach; dialogs and image loads use it, so
     * they need the fragment to be attached.
     */
    Context context;
    FrameLayout frameLayout;
    TextView locationNoticeText;
    ImageView locationImage;
    TextView userConfirmationText;
    Button checkInButton;
    Button yesButton;
    Button noButton;
    TextView infoMessageText;

    /**
     * Both are created in onViewCreated. requestCurrentLocation registers the listener, and it is
     * removed after the first fix or in onDestroyView.
     */
    LocationManager locationManager;
    LocationListener locationListener;
    /**
     * Set by the listener when a location matches and read by the Yes button; they keep the last
     * match until a later match replaces them.
     */
    String locationName;
    String locationImageUrl;

    @Override
    public void onAttach(Context context) {
        // In the platform Fragment, super.onAttach(Context) also calls onAttach(Activity) when the
        // host is an activity, so both overloads can run; each one only stores the same reference.
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubCheckInFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside PetWashMemberClubCheckInFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PetWashMemberClubCheckInFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubCheckInFragment onCreateView...");
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_pet_wash_member_club_check_in, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubCheckInFragment onViewCreated...");

        // Reads the logo URL from the "carwashmembership" object of appContent; optString yields
        // an empty string when the key is missing.
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        ImageView appLogo = view.findViewById(R.id.img_pet_wash_member_club_app_logo);
        Picasso.with(context)
                .load(carWashLogoImageUrl)
                .into(appLogo);

        // Get reference to views
        locationNoticeText = (TextView) view.findViewById(R.id.text_pet_wash_member_club_check_in_location_notice);
        locationImage = (ImageView) view.findViewById(R.id.img_pet_wash_member_club_location);
        userConfirmationText = (TextView) view.findViewById(R.id.text_pet_wash_member_club_check_in_user_confirmation);

        checkInButton = (Button) view.findViewById(R.id.button_pet_wash_member_club_check_in);
        yesButton = (Button) view.findViewById(R.id.button_pet_wash_member_club_check_in_yes);
        noButton = (Button) view.findViewById(R.id.button_pet_wash_member_club_check_in_no);
        infoMessageText = (TextView) view.findViewById(R.id.text_pet_wash_member_club_check_in_info_message);

        // Set styles from app content if present
        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        // A gradient is used only when both corner colors are present and contain "rgb"; otherwise
        // the solid colors below are tried.
        boolean buttonGradient = false;
        if (buttonEnabledBackgroundColorTopLeft != null &&
                !"null".equals(buttonEnabledBackgroundColorTopLeft) &&
                !buttonEnabledBackgroundColorTopLeft.isEmpty() &&
                buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0) {

            if (buttonEnabledBackgroundColorBottomRight != null &&
                    !"null".equals(buttonEnabledBackgroundColorBottomRight) &&
                    !buttonEnabledBackgroundColorBottomRight.isEmpty() &&
                    buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0) {
                buttonGradient = true;
            }
        }


        // The text color applies only to the notice and confirmation texts; the info message keeps
        // its color from the layout.
        if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {
            int colorValue = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
            locationNoticeText.setTextColor(colorValue);
            userConfirmationText.setTextColor(colorValue);
        }

        // Background precedence is the gradient first, then carWashMembershipActionButtonColor,
        // then carWashMembershipButtonColor; if none qualifies, the layout background stays. Only
        // Check In and Yes are restyled, and No keeps its layout look.
        if (buttonGradient) {
            int colorArray[] = {
                    AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft),
                    AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight),
            };
            // TOP_BOTTOM puts the first color at the top and the second at the bottom. The same
            // drawable instance is set on both buttons, so they share its state.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorArray);
            gradientDrawable.setCornerRadius((float) AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);
        } else if (!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
            int colorValue = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius((float) AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(colorValue);

            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);
        } else if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
            int colorValue = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius((float) AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(colorValue);

            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);
        }

        // Setup location manager and listener
        locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
        // One listener serves both the network and GPS providers; the first fix from either is
        // handled and then updates stop, so later fixes are ignored.
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // Runs once per check-in: this method unregisters the listener at its end, after
                // the match, any alert and any reload.
                Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");

                String locationId = null;
                // Starts as "N" but is overwritten on every pass. Because the loop breaks on a
                // match, it ends up holding the matched location's flag, and it is only consulted
                // when a match exists.
                String comingSoon = "N";
                String locationNameToUse = null;
                String locationImageUrlToUse = null;

                // Loop through locations and see if we are within the detection radius of one of them
                JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
                // First match wins: locations are checked in array order, and the loop stops at
                // the first one whose radius covers the fix, even if a later one is closer.
                for (int i = 0; i < locations.length(); i++) {
                    JSONObject location1 = locations.optJSONObject(i);

                    String latitude = location1.optString("latitude");
                    String longitude = location1.optString("longitude");
                    String locationImageUrl = location1.optString("locationImageUrl");
                    String thisLocationId = location1.optString("locationId");
                    String locationName = location1.optString("locationName");
                    comingSoon = location1.optString("comingSoon");
                    String detectionRadiusMeters = location1.optString("detectionRadiusMeters");

                    // Make sure we have latitude and longitude values to use for a location
                    if (!latitude.isEmpty() && !longitude.isEmpty() && !detectionRadiusMeters.isEmpty()) {
                        // Calculate the distance between the current location and a wash location
                        Location locationA = new Location("");
                        // Builds a Location for the wash point from its stored coordinates;
                        // distanceTo then gives the approximate distance from the fix in meters.
                        locationA.setLatitude(Double.valueOf(latitude));
                        locationA.setLongitude(Double.valueOf(longitude));

                        // The current location
                        Location locationB = location;

                        // Distance in Meters
                        float distance = locationB.distanceTo(locationA);

                        Log.i("INFO", "Distance from Current Location to Location [" + locationName + "] at Latitude [" + latitude + "], Longitude [" + longitude + "] is [" + distance + "] Meters");

                        // If distance is within the location's detection radius, this location is considered close
                        if (distance <= Float.valueOf(detectionRadiusMeters)) {
                            locationNameToUse = locationName;
                            locationImageUrlToUse = locationImageUrl;
                            Log.i("INFO", "Success! We Are Close to Location [" + locationNameToUse + "]...");

                            // Store these values in the fragment to use when launching next fragment
                            PetWashMemberClubCheckInFragment.this.locationName = locationNameToUse;
                            PetWashMemberClubCheckInFragment.this.locationImageUrl = locationImageUrlToUse;
                            locationId = thisLocationId;

                            // Switches to the confirmation layout immediately, before the
                            // comingSoon check below; that branch calls refreshView to undo it.
                            locationNoticeText.setVisibility(View.VISIBLE);
                            locationImage.setVisibility(View.VISIBLE);
                            userConfirmationText.setVisibility(View.VISIBLE);
                            yesButton.setVisibility(View.VISIBLE);
                            noButton.setVisibility(View.VISIBLE);

                            checkInButton.setVisibility(View.GONE);
                            infoMessageText.setVisibility(View.GONE);

                            // Load the image from app content url
                            Picasso.with(context)
                                    .load(locationImageUrl)
                                    .placeholder(R.drawable.car_wash_location_loading)
                                    .into(locationImage);

                            break;
                        }
                    }
                }

                // If we found a location...
                if (locationId != null) {
                    // If the location is currently set to not available, alert the user.
                    if (comingSoon.equals("Y")) {
                        // A location was matched but is flagged "Y", so the user gets an alert
                        // instead of the prompt.
                        AlertDialog alert = new AlertDialog.Builder(context).create();
                        alert.setTitle("Sorry!");
                        alert.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.show();

                        // Hides the prompt shown in the loop and re-enables Check In; locationName
                        // and locationImageUrl still hold this location's values.
                        refreshView();
                    } else {
                        // We found a location that is available in the app, see if the saved location id is different.
                        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        // The empty default means the first match on a fresh install always counts
                        // as a change.
                        String lastLocationId = prefs.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
                        // Only a different id triggers the save and the reloads; a repeat check-in
                        // at the same location just leaves the prompt showing. When the fragment
                        // is no longer attached, none of this runs and the id is not saved.
                        if (!lastLocationId.equals(locationId) && getActivity() != null) {
                            // Save new location id
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("com.brarivio.BrariVio.KEY_LOCATION_ID", locationId);
                            // commit writes synchronously, so the new id is already stored before
                            // the activity calls below run.
                            editor.commit();

                            // Create a Stripe Customer Id with this location id if we have a Stripe Publishable Key
                            if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                                // Called only when a publishable key is set, and after the new id
                                // has been committed.
                                AppManager.getInstance().createStripeCustomerId();
                            }

                            // Send One Signal Tags
                            try {
                                JSONObject data = new JSONObject();
                                data.put("locationId", locationId);
                                // Tags the push subscription with the location id; a JSONException
                                // from put is only logged, and the activity calls after it still
                                // run. Those calls cast the host to BaseActivity.
                                OneSignal.sendTags(data);
                            } catch (JSONException e) {
                                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                            }

                            // Save the new location id.
                            ((BaseActivity) getActivity()).saveLocationId(locationId);

                            // Get new app content for this location id
                            ((BaseActivity) getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_UPDATED_LOCATION_PET_WASH_MEMBERSHIP");

                            // Get new Menu Items for this new location
                            ((BaseActivity) getActivity()).getMenuItems("com.brarivio.BrariVio.SOURCE_UPDATED_LOCATION_PET_WASH_MEMBERSHIP");

                            // Get new Push Notification History for this location id
                            ((BaseActivity) getActivity()).getPushNotificationHistory();
                        }
                    }
                } else {
                    // We are not close to a location. Let them know that.
                    Context alertContext = null;
                    // context is null after onDetach, so the dialog falls back to getActivity.
                    // This branch runs when no listed location is in range of the fix.
                    if (PetWashMemberClubCheckInFragment.this.context != null) {
                        alertContext = PetWashMemberClubCheckInFragment.this.context;
                    } else {
                        alertContext = PetWashMemberClubCheckInFragment.this.getActivity();
                    }

                    AlertDialog alert = new AlertDialog.Builder(alertContext).create();
                    alert.setTitle("Sorry!");
                    alert.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                    alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();

                    refreshView();
                }

                // No need to continue listening for locations once one has been handled
                locationManager.removeUpdates(locationListener);
            }

            // Empty: provider status changes are ignored, and only a fix followed by refreshView
            // re-enables Check In.
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };

        // Set CLICK event for Check In button
        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CHECK IN...");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Repeat taps are blocked while a request is pending, because
                // requestCurrentLocation disables the button.
                requestCurrentLocation();
            }
        });

        // Set CLICK event for Yes button
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment must have been given arguments holding a HashMap under
                // BUNDLE_PARAMETERS_MAP, and the host must be a TabsActivity for the cast below.
                Log.i("INFO", "Pressed YES...");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Get shared bundle parameters map
                HashMap<String,String> paramatersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                // Add the location name and image url to the bundle
                paramatersMap.put("com.brarivio.BrariVio.KEY_LOCATION_NAME", locationName);
                // These values come from the listener's last match; Yes is only visible after a
                // match has shown the prompt.
                paramatersMap.put("com.brarivio.BrariVio.KEY_LOCATION_IMAGE_URL", locationImageUrl);

                // Display Pet Wash Member Club Select Service fragment
                ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSelectService", "", false, paramatersMap);
            }
        });

        // Set CLICK event for No button
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed NO...");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Display too far away from wash messages
                AlertDialog alert = new AlertDialog.Builder(PetWashMemberClubCheckInFragment.this.context).create();
                // No reuses the out-of-range message and resets to the Check In state. A new
                // check-in registers the listener again, since it was removed after the previous
                // fix.
                alert.setTitle("Sorry!");
                alert.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();

                refreshView();
            }
        });

        // Starts in the Check In state, with the prompt hidden and the button enabled.
        refreshView();

        // Created last, once the views and listeners exist; it receives this fragment and the
        // attached context.
        YelpReviewManager yelpReviewManager = new YelpReviewManager(PetWashMemberClubCheckInFragment.this, context);
        yelpReviewManager.checkDisplayYelpRatingsPrompt();
    }

    @Override
    public void onDestroyView() {
        // Stops any pending request so that a late fix cannot touch views or show dialogs after
        // the view is gone.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PetWashMemberClubCheckInFragment onDetach...");
        super.onDetach();
        // Cleared after super; the listener's no-match path checks for null and falls back to
        // getActivity.
        context = null;
    }

    /**
     * Restores the initial Check In layout and undoes what requestCurrentLocation did to the
     * button and the info text, which it had set to "Requesting Location..." with the button
     * disabled.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        locationNoticeText.setVisibility(View.GONE);
        locationImage.setVisibility(View.GONE);
        userConfirmationText.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);

        checkInButton.setVisibility(View.VISIBLE);
        infoMessageText.setVisibility(View.VISIBLE);

        // Enable the button in case it was disable and reset for check in
        checkInButton.setEnabled(true);
        checkInButton.setText("Check In");
        infoMessageText.setText("Tap below when\nyou are ready\nto start your wash!");


    }

    /**
     * Checks permission, then location services, then high-accuracy mode, in that order, and
     * requests updates only when all three pass. Each failure leads to its own alert, or to a
     * permission request.
     */
    private void requestCurrentLocation() {
        Log.i("INFO", "Request Current Location...");
        boolean permissionGranted = false;
        boolean locationServicesFlag = false;
        boolean highAccuracyFlag = false;

        // Determine current permission for ACCESS_FINE_LOCATION
        permissionGranted = (ContextCompat.checkSelfPermission(AppManager.getInstance(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        // Get whether Location Services are available and enabled
        locationServicesFlag = isLocationServicesAvailable();

        // Get whether High Accuracy Location Mode is enabled
        highAccuracyFlag = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + permissionGranted + "], Location Services Available [" + locationServicesFlag + "], High Accuracy Location Mode Enabled [" + highAccuracyFlag + "]");

        if (permissionGranted) {
            if (locationServicesFlag) {
                if (highAccuracyFlag) {
                    // Request location from Network and/or GPS Provider
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    // A minTime and minDistance of 0 ask for updates as often as they are
                    // available; because the same listener is registered with both providers, the
                    // first fix from either is used.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                    infoMessageText.setText("Requesting Location...");
                    // Stays disabled until refreshView runs, after a miss, a comingSoon location
                    // or a No.
                    checkInButton.setEnabled(false);
                } else {
                    displayLocationModeHighAccuracyAlert();
                }
            } else {
                displayLocationServicesAvailableAlert();
            }
        } else {
            // Request code 10000 must match the check in onRequestPermissionsResult, which calls
            // this method again once permission is granted.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
        }
    }

    /**
     * If LOCATION_MODE cannot be read, locationMode stays 0, which equals LOCATION_MODE_OFF, so
     * the result is false. Example: mode 2 (battery saving) returns true here.
     */
    private boolean isLocationServicesAvailable() {
        int locationMode = 0;
        boolean isAvailable = false;

        try {
            locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
            Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
        } catch (Settings.SettingNotFoundException e) {
            Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
        }

        if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
            isAvailable = true;
        }

        Log.i("INFO", "Location Services Available [" + isAvailable + "]");
        return isAvailable;
    }

    /**
     * True only for LOCATION_MODE_HIGH_ACCURACY; sensors-only (1) and battery-saving (2) return
     * false, which makes requestCurrentLocation show the high-accuracy alert.
     */
    private boolean isHighAccuracyLocationModeEnabled() {
        int locationMode = 0;
        boolean isEnabled = false;

        try {
            locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
            Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
        } catch (Settings.SettingNotFoundException e) {
            Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
        }

        if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
            if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                isEnabled = true;
            }
        }

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + isEnabled + "]");
        return isEnabled;
    }

    /**
     * Opens the location settings screen from the OK handler after dismissing; the check runs
     * again only when Check In is tapped.
     */
    private void displayLocationServicesAvailableAlert() {
        Log.i("INFO", "Display Location Services Available Alert...");

        AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setTitle("Turn on Location Services");
        alert.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Open device location settings
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        alert.show();
    }

    /**
     * Shown when location is on but not in high-accuracy mode; OK opens the same settings screen.
     */
    private void displayLocationModeHighAccuracyAlert() {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setTitle("Set Location Mode to High Accuracy");
        alert.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Open device location settings
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        alert.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        if (requestCode == 10000) {
            // An empty grantResults, as when the request is interrupted, is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
                // Runs the whole check again, so the location-services and high-accuracy checks
                // still apply after permission is granted.
                requestCurrentLocation();
            } else {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                // Uses the stored context, so the fragment must still be attached when the result
                // arrives.
                AlertDialog alert = new AlertDialog.Builder(context).create();
                alert.setTitle("Cannot Access Your Location");
                alert.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
                alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Open device location settings
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
                alert.show();
            }
        }
    }

}
