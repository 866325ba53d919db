/*
 * Runs the entry screen of a fuel-payment flow and decides where the user goes first. A logged-out
 * user is sent to an account overview screen, which is given texts for this feature and the
 * arguments needed to come back here. A logged-in user can skip straight to the activation screen
 * when there is exactly one configured location, or a saved location ID matches one. Otherwise a
 * check-in screen asks for one location fix and matches it against each location's detection
 * radius. The user then confirms the match with yes or no. The context field, the two location
 * fields and the bound views are shared between the lifecycle callbacks, the location listener and
 * the button handlers.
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

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain framework fragment hosted by a TabsActivity, which is also a BaseActivity as far as the
 * casts here require. Its view fields are bound only on the check-in path of onViewCreated, so
 * refreshView and displayLocationDetails must not run before that binding.
 */
public class FuelPayFragment extends Fragment
{
    /**
     * Set on attach and cleared on detach. Used as the context for dialogs, image loading and
     * button fonts, so those calls expect the fragment to still be attached.
     */
    Context context;

    FrameLayout frameLayout;
    /**
     * The view fields from here down are bound in onViewCreated. refreshView and
     * displayLocationDetails switch them between two states: the check-in state and the
     * location-details state.
     */
    TextView locationNoticeText;
    ImageView locationImage;
    TextView userConfirmationText;
    Button checkInButton;
    Button yesButton;
    Button noButton;
    TextView infoMessageText;

    /**
     * Obtained in onViewCreated. requestCurrentLocation registers the listener on it, and the
     * listener unregisters itself after the first fix it handles; onDestroyView unregisters it as
     * well.
     */
    LocationManager locationManager;
    LocationListener locationListener;

    /**
     * Filled by the single-location shortcut, the saved-location match or the radius match in the
     * listener, then read by displayFuelPayActivateView to pass to the activation screen.
     */
    String locationName;
    String locationImageUrl;


    /**
     * Both attach overloads route to the same setter, so the context field is set whichever
     * overload the platform version invokes.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO","Inside FuelPayFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO","Inside FuelPayFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * The only place the context field is assigned a non-null value.
     */
    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO","Inside FuelPayFragment onCreate...");

    }

    /**
     * Inflates with attachToRoot false because the container adds the returned view itself; every
     * wiring of the view happens later in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO","Inside FuelPayFragment onCreateView...");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_fuel_pay, container, false);

        return view;
    }

    /**
     * Chooses between three outcomes in order: redirect to sign-in, jump to activation, or build
     * the check-in screen. Each early exit returns before any view field is bound. A JSONException
     * from the required content lookups further down also stops before the buttons get listeners.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO","Inside FuelPayFragment onViewCreated...");

        try
        {
            // A missing login flag reads as false, so a fresh install is treated as logged out.
            AppManager appManager = AppManager.getInstance();
            boolean userLoggedIn = false;

            // Retrieve the values from shared preferences...
            SharedPreferences spfs = appManager.getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            userLoggedIn = spfs.getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false);

            // The caller must supply these arguments. They are forwarded unchanged so the sign-in
            // flow can reopen this screen with the same title and back-button choice.
            final String fragmentId = getArguments().getString("FRAGMENT_ID");
            final String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            final boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // Check if the user is logged in...
            if(userLoggedIn == false)
            {
                // User is not logged in... Display the Account Overview view...

                HashMap<String,String> hashMap = new HashMap<String,String>();

                hashMap.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_FRAGMENT_ID",fragmentId);

                hashMap.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_MENU_ITEM_TITLE",menuItemTitle);

                // The map holds only strings, so the boolean is carried as "Y" or "N"; for
                // example, false becomes "N".
                String includeBackButtonValue = "Y";

                if(includeBackButton)
                {
                    // No need to change value from "Y"...
                }
                else
                {
                    // Do change value to "N"...
                    includeBackButtonValue = "N";
                }

                hashMap.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON",includeBackButtonValue);

                // Customize the welcome screen for the fuel pay feature...
                String accountOverviewTitle = "Starting Fueling Now";
                // These titles and descriptions customise the shared account screens for this
                // feature. The keys must match the ones the account fragments read.
                hashMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_TITLE",accountOverviewTitle);

                String accountOverviewDescription =
                        "Create your fueling account and\n" +
                        "enjoy our convenient and hassle-free\n" +
                        "fuel payments experience.";
                hashMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_OVERVIEW_DESCRIPTION",accountOverviewDescription);

                String accountSignUpToolbarTitle = "Sign Up Now";
                hashMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE",accountSignUpToolbarTitle);

                String accountSignUpDescription =
                        "Just enter your info below so we\n" +
                        "know where to send your member updates.";
                hashMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_DESCRIPTION",accountSignUpDescription);

                String accountSignInDescription =
                        "Just enter your login info below\n" +
                        "to access your fuel pay account.";
                hashMap.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_IN_DESCRIPTION",accountSignInDescription);

                ((TabsActivity) getActivity()).displayFragment("AccountOverview","Welcome",includeBackButton,hashMap);

                // Returning here leaves the check-in views unbound, so nothing below may assume
                // this path ran.
                return;
            }

            // Check if we need to enforce the single wash location check...
            String enforceSingleWashLocationCheck = AppManager.getInstance().appContent.optJSONObject("styles").optString("enforceSingleWashLocationCheck");

            // The shortcuts below run unless the flag is exactly "Y". For example, "" or "N" allow
            // them, and "Y" forces the check-in screen every time.
            if( enforceSingleWashLocationCheck == null || enforceSingleWashLocationCheck.isEmpty() || !enforceSingleWashLocationCheck.equals("Y") )
            {
                // Check if we have only one location or if we previously saved a location ID...

                JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");

                // With exactly one configured location there is nothing to choose, so its name and
                // image are stored and the location check is skipped.
                if(locations.length() == 1)
                {
                    // We have one high level location...

                    JSONObject location = locations.optJSONObject(0);
                    String locationName = location.optString("locationName");
                    String locationImageUrl = location.optString("locationImageUrl");

                    this.locationName = locationName;
                    this.locationImageUrl = locationImageUrl;

                    // Straight to the fuel pay activation view...
                    displayFuelPayActivateView();

                    return;
                }


                // Check if we need to skip a single wash location check...
                String skipSingleWashLocationCheck = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipSingleWashLocationCheck");


                // The doubled negation reduces to "the flag equals Y". Only then may a previously
                // saved location ID bypass the check-in.
                if( (skipSingleWashLocationCheck == null || skipSingleWashLocationCheck.isEmpty() || !skipSingleWashLocationCheck.equals("Y") ) == false )
                {
                    // Get the saved location ID...
                    String savedLocationId = spfs.getString("com.brarivio.BrariVio.KEY_LOCATION_ID","");


                    // Loop through the JSONArray above...
                    for(int m = 0; m < locations.length(); m++)
                    {
                        JSONObject location = locations.optJSONObject(m);
                        String locationId = location.optString("locationId");
                        String locationName = location.optString("locationName");
                        String locationImageUrl = location.optString("locationImageUrl");

                        // The first location whose ID equals the saved one wins, and its name and
                        // image are used for the activation screen.
                        if(savedLocationId.equals(locationId))
                        {
                            this.locationName = locationName;
                            this.locationImageUrl = locationImageUrl;

                            // Straight to the fuel pay activation view...
                            displayFuelPayActivateView();

                            return;
                        }
                    }
                }
            }



            // Retrieve the car wash logo from the JSON object...
            JSONObject car_wash_services_object = AppManager.getInstance().appContent.getJSONObject("carwashservices");
            // Unlike the optional lookups above, getJSONObject and getString throw when the key is
            // missing. The catch at the end then leaves the screen without listeners or styling.
            String car_wash_logo_image_url = car_wash_services_object.getString("carWashLogoImageUrl");

            // Get view references of the layout elements on the screen and set them to properties in this class...
            ImageView car_wash_logo_image_view = (ImageView) view.findViewById(R.id.img_fuel_pay_app_logo);

            // Set the URL to the logo image...
            Picasso.with(context).load(car_wash_logo_image_url).into(car_wash_logo_image_view);

            // Retrieve references to the other UI elements...
            this.locationNoticeText = (TextView) view.findViewById(R.id.text_fuel_pay_check_in_location_notice);
            this.locationImage = (ImageView) view.findViewById(R.id.img_fuel_pay_location);
            this.userConfirmationText = (TextView) view.findViewById(R.id.text_fuel_pay_check_in_user_confirmation);
            this.checkInButton = (Button) view.findViewById(R.id.button_fuel_pay_check_in);
            this.yesButton = (Button) view.findViewById(R.id.button_fuel_pay_check_in_yes);
            this.noButton = (Button) view.findViewById(R.id.button_fuel_pay_check_in_no);
            this.infoMessageText = (TextView) view.findViewById(R.id.text_fuel_pay_check_in_info_message);

            // Location updates come from the system location service through AppManager, which is
            // used as a Context here as elsewhere in this class.
            this.locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);

            this.locationListener = new LocationListener()
            {
                // Handles one fix. It scans the configured locations in array order, and the first
                // one whose detection radius contains the fix decides the outcome. It then either
                // alerts (coming soon or no match) or persists the new location and triggers
                // refreshes. Finally it unregisters itself, so one tap on check-in yields one
                // evaluation.
                public void onLocationChanged(Location location)
                {
                    Log.i("INFO","Location Manager New Location Received... " + "Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");

                    // A null ID after the loop means no location matched. The coming-soon flag
                    // defaults to "N" and only changes on a match.
                    String newLocationId = null;
                    String locationComingSoon = "N";

                    // Get the locations...
                    JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");

                    // Loop through the JSONArray above...
                    for(int m = 0; m < locations.length(); m++)
                    {
                        JSONObject location2 = locations.optJSONObject(m);

                        String fieldLatitude = location2.optString("latitude");
                        String fieldLongitude = location2.optString("longitude");
                        String locationId = location2.optString("locationId");
                        String locationName = location2.optString("locationName");
                        String comingSoon = location2.optString("comingSoon");
                        String detectionRadiusMeters = location2.optString("detectionRadiusMeters");
                        String locationImageUrl = location2.optString("locationImageUrl");

                        // optString never returns null. A missing latitude, longitude or radius
                        // gives an empty string, so such a location is skipped.
                        if(!fieldLatitude.isEmpty() && !fieldLongitude.isEmpty() && !detectionRadiusMeters.isEmpty())
                        {
                            Location fieldLocation = new Location("");
                            fieldLocation.setLatitude(Double.valueOf(fieldLatitude));
                            fieldLocation.setLongitude(Double.valueOf(fieldLongitude));
                            // distanceTo returns the approximate distance in meters between the
                            // fix and the configured point.
                            float distanceInMeters = location.distanceTo(fieldLocation);

                            Log.i("INFO","Distance from Current Location to Location ["+locationName+"] at Latitude ["+fieldLatitude+"], Longitude ["+fieldLongitude+"] is ["+distanceInMeters+"] Meters, Detection Radius Meters ["+ detectionRadiusMeters +"]");

                            // Compare the distance to the detection radius above...
                            if(distanceInMeters <= Float.valueOf(detectionRadiusMeters))
                            {
                                newLocationId = locationId;
                                locationComingSoon = comingSoon;

                                // Stored on the fragment so the yes button can pass this name and
                                // image to the activation screen later.
                                FuelPayFragment.this.locationName = locationName;
                                FuelPayFragment.this.locationImageUrl = locationImageUrl;

                                Log.i("INFO","Success! We Are Close to Location [" + locationName + "]...");

                                // The details view is updated through the activity's UI thread
                                // when an activity is available, and directly otherwise.
                                if(getActivity() != null)
                                {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            Log.i("INFO","Inside Run Method...");
                                            displayLocationDetails(locationImageUrl);
                                        }
                                    });

                                }
                                else
                                {
                                    displayLocationDetails(locationImageUrl);
                                }

                                // Break from the loop...
                                break;
                            }
                        }
                    }


                    // A location within its detection radius was found...
                    if(newLocationId != null)
                    {
                        // A coming-soon match only informs the user and resets the screen. No
                        // location ID is saved and nothing is refreshed.
                        if(locationComingSoon.equals("Y"))
                        {
                            // Location is coming soon. Show the coming soon alert...
                            Context alertContext = context;
                            AlertDialog alertDialog = new AlertDialog.Builder(alertContext).create();
                            alertDialog.setTitle("Sorry!");
                            alertDialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();

                            refreshView();
                        }
                        else
                        {
                            AppManager appManager = AppManager.getInstance();

                            Activity activity = getActivity();
                            SharedPreferences spfs = appManager.getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                            String locationId = spfs.getString("com.brarivio.BrariVio.KEY_LOCATION_ID","");

                            // The following side effects run only when the matched location
                            // differs from the stored one. Re-checking in at the same location
                            // leaves prefs, Stripe, push tags and content untouched.
                            if(locationId.equals(newLocationId) == false)
                            {
                                // We are visiting a different location...
                                // Stash this location ID in shared preferences...
                                SharedPreferences.Editor editor = spfs.edit();
                                editor.putString("com.brarivio.BrariVio.KEY_LOCATION_ID",newLocationId);
                                // commit writes synchronously, so the new ID is already stored
                                // when the activity calls below read shared state.
                                editor.commit();

                                // If we have a Stripe publishable key, create a Stripe customer ID...
                                if( !(AppManager.getInstance().getStripePublishableKey().isEmpty()) )
                                {
                                    // A Stripe customer ID is created only when the app has a
                                    // non-empty publishable key.
                                    AppManager.getInstance().createStripeCustomerId();
                                }

                                try
                                {
                                    // Saving the location ID to One Signal...
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("locationId",newLocationId);
                                    // Tags the device's OneSignal subscription with the location
                                    // ID so pushes can be targeted per location. A JSON failure
                                    // here is only logged, and the activity refreshes below still
                                    // run.
                                    OneSignal.sendTags(jsonObject);
                                }
                                catch(JSONException je)
                                {
                                    Log.e("ERROR","Exception [" + je.getClass().getSimpleName() + "] Occurred... Message [" + je.getMessage() + "]");
                                }

                                ((BaseActivity) getActivity()).saveLocationId(newLocationId);
                                ((BaseActivity) getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_UPDATED_LOCATION_FUEL_PAY");
                                ((BaseActivity) getActivity()).getMenuItems("com.brarivio.BrariVio.SOURCE_UPDATED_LOCATION_FUEL_PAY");
                                ((BaseActivity) getActivity()).getPushNotificationHistory();
                            }
                            else
                            {
                                // We are visiting the same location...
                            }
                        }

                    }
                    else
                    {
                        // We are not close to any location...
                        Context alertContext = null;

                        if(context == null)
                        {
                            if(getActivity() == null)
                            {
                                alertContext = AppManager.getInstance();
                            }
                            else
                            {
                                alertContext = getActivity();
                            }
                        }
                        else
                        {
                            alertContext = context;
                        }

                        AlertDialog alertDialog = new AlertDialog.Builder(alertContext).create();
                        alertDialog.setTitle("Sorry!");
                        alertDialog.setMessage("It looks like you are not close enough to the gas station. Please try to \"check in\" again when you are at the gas station location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();

                        // Resets to the check-in state and re-enables the button that
                        // requestCurrentLocation disabled, so the user can try again.
                        refreshView();
                    }

                    // Stop listening for location changes...
                    locationManager.removeUpdates(locationListener);

                }

                // The remaining callbacks are required by the LocationListener interface and need
                // no handling here.
                public void onStatusChanged(String provider, int status, Bundle extras)
                {

                }

                public void onProviderEnabled(String provider)
                {

                }

                public void onProviderDisabled(String provider)
                {

                }
            };

            // Set on-click listeners for the buttons...
            checkInButton.setOnClickListener(new Button.OnClickListener()
            {
                // Starts the permission, settings and location request chain; the result arrives
                // later in the listener.
                public void onClick(View v)
                {
                    Log.i("INFO","Pressed CHECK IN...");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Make a request for the current location...
                    requestCurrentLocation();
                }
            });


            yesButton.setOnClickListener(new Button.OnClickListener()
            {
                // The user confirms the detected location. The name and image stored by the
                // listener are forwarded to the activation screen.
                public void onClick(View v)
                {
                    Log.i("INFO","Pressed YES...");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    displayFuelPayActivateView();
                }
            });

            noButton.setOnClickListener(new Button.OnClickListener()
            {
                // The user rejects the detected location. This shows the same message as a failed
                // match and returns to the check-in state without saving anything.
                public void onClick(View v)
                {
                    Log.i("INFO","Pressed NO...");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    Context alertContext = context;
                    AlertDialog alertDialog = new AlertDialog.Builder(alertContext).create();
                    alertDialog.setTitle("Sorry!");
                    alertDialog.setMessage("It looks like you are not close enough to the gas station. Please try to \"check in\" again when you are at the gas station location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();

                    refreshView();
                }
            });

            // Configure the font for the buttons...
            AppManager.getInstance().configureActionButtonFont(context, checkInButton);
            AppManager.getInstance().configureActionButtonFont(context, yesButton);
            AppManager.getInstance().configureActionButtonFont(context, noButton);

            // Reset the view to the check in state...
            refreshView();

        }
        catch (JSONException je)
        {
            Log.e("ERROR","Exception [" + je.getClass().getSimpleName() + "] Occurred... Message [" + je.getMessage() + "]");
        }
    }

    /**
     * Unregisters the listener so a late fix cannot touch views that are being destroyed. Both
     * fields are null when onViewCreated returned early, hence the check.
     */
    @Override
    public void onDestroyView()
    {
        // Stop any pending location request when the screen goes away...
        if(locationManager != null && locationListener != null)
        {
            locationManager.removeUpdates(locationListener);
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO","Inside FuelPayFragment onDetach...");

        super.onDetach();

        // Cleared after the superclass call. Dialogs that rely on this field need the fragment to
        // be attached.
        this.context = null;
    }

    /**
     * Returns to the home dashboard with no back button and no extras. getView must be non-null
     * when this is called.
     */
    public void onBackPressed()
    {
        Log.i("INFO", "On Back Pressed... [" + this.toString() + "]");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        ((TabsActivity) getActivity()).displayFragment("HomeDashboard","",false,null);
    }


    /**
     * Restores the check-in state: the details and yes/no buttons are hidden, and the check-in
     * button and info message are shown and reset. It also re-reads the style colours from app
     * content on every call.
     */
    private void refreshView()
    {
        Log.i("INFO","Refresh View...");

        locationNoticeText.setVisibility(View.GONE);
        locationImage.setVisibility(View.GONE);
        userConfirmationText.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        checkInButton.setVisibility(View.VISIBLE);
        infoMessageText.setVisibility(View.VISIBLE);

        checkInButton.setEnabled(true);
        checkInButton.setText("Check In");
        infoMessageText.setText("Tap below when\n" + "you are ready\n" + "to start fueling!");


        // Do the work to get the color for the background of the info message...
        String singleWashCheckInMessageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInMessageBackgroundColor");

        // Check if a color value is present...
        if( !(singleWashCheckInMessageBackgroundColor == null || singleWashCheckInMessageBackgroundColor.isEmpty() || singleWashCheckInMessageBackgroundColor.indexOf("rgb") < 0) )
        {
            // Compute the background color for the info message...
            int computedColor = AppManager.getInstance().getColorWithRGB(singleWashCheckInMessageBackgroundColor);

            // Create a drawable with rounded corners and a solid background color...
            GradientDrawable gradientDrawable = new GradientDrawable();

            // Set the corner radius (8dp converted to pixels)
            float cornerRadius = AppManager.getInstance().getPixelValueFromDpValue(8);
            gradientDrawable.setCornerRadius(cornerRadius);

            // Set the shape of the drawable to rectangle
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            // Set the background color
            gradientDrawable.setColor(computedColor);

            // Set the background drawable for the TextView
            infoMessageText.setBackground(gradientDrawable);
        }


        // If we have top left color and bottom right color for the action button, use it...
        // Do the work to get the top left color and bottom right color to apply the background for the action button...
        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        boolean hasTopLeftColor = false;
        boolean hasBottomRightColor = false;

        // Check for top left color...
        if( !(buttonEnabledBackgroundColorTopLeft == null || "null".equals(buttonEnabledBackgroundColorTopLeft) || buttonEnabledBackgroundColorTopLeft.isEmpty() || buttonEnabledBackgroundColorTopLeft.indexOf("rgb") < 0) )
        {
            hasTopLeftColor = true;
        }

        // Check for bottom right color...
        if( !(buttonEnabledBackgroundColorBottomRight == null || "null".equals(buttonEnabledBackgroundColorBottomRight) || buttonEnabledBackgroundColorBottomRight.isEmpty() || buttonEnabledBackgroundColorBottomRight.indexOf("rgb") < 0) )
        {
            hasBottomRightColor = true;
        }

        // Precedence for button backgrounds: a complete gradient pair, then the action-button
        // colour, then the membership-button colour. If none qualifies, the buttons keep their
        // current background.
        if( hasTopLeftColor && hasBottomRightColor )
        {
            // Create the gradient drawable
            int computedColorTopLeft = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
            int computedColorBottomRight = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);

            // Create a GradientDrawable with a gradient orientation and colors
            int[] gradientColors = new int[]{computedColorTopLeft, computedColorBottomRight};
            // Despite the top-left and bottom-right names, TOP_BOTTOM makes the gradient run
            // vertically, from the first colour at the top to the second at the bottom.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);

            // Set the corner radius (8dp converted to pixels)
            float cornerRadius = AppManager.getInstance().getPixelValueFromDpValue(8);
            gradientDrawable.setCornerRadius(cornerRadius);

            // Set the shape of the drawable to rectangle
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            // Set the background drawable for the buttons
            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);
        }
        else if( !(carWashMembershipActionButtonColor.isEmpty()) && carWashMembershipActionButtonColor.indexOf("rgb") >= 0 )
        {
            // Compute the background color for the buttons...
            int computedColor = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);

            // Create a drawable with rounded corners and a solid background color...
            GradientDrawable gradientDrawable = new GradientDrawable();

            // Set the corner radius (8dp converted to pixels)
            float cornerRadius = AppManager.getInstance().getPixelValueFromDpValue(8);
            gradientDrawable.setCornerRadius(cornerRadius);

            // Set the shape of the drawable to rectangle
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            // Set the background color
            gradientDrawable.setColor(computedColor);

            // Set the background drawable for the buttons
            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);
        }
        // Otherwise, use the carWashMembershipButtonColor (like a solid background color) when that is all you have...
        else if( !(carWashMembershipButtonColor.isEmpty()) && carWashMembershipButtonColor.indexOf("rgb") >= 0 )
        {
            // Compute the background color for the buttons...
            int computedColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

            // Create a drawable with rounded corners and a solid background color...
            GradientDrawable gradientDrawable = new GradientDrawable();

            // Set the corner radius (8dp converted to pixels)
            float cornerRadius = AppManager.getInstance().getPixelValueFromDpValue(8);
            gradientDrawable.setCornerRadius(cornerRadius);

            // Set the shape of the drawable to rectangle
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            // Set the background color
            gradientDrawable.setColor(computedColor);

            // Set the background drawable for the buttons
            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);
        }
    }


    /**
     * Hands the stored location name and image URL to the activation screen, which is shown
     * without a back button. Callers must set the two fields first.
     */
    private void displayFuelPayActivateView()
    {
        Log.i("INFO","Display Fuel Pay Activate View...");

        HashMap<String,String> map = new HashMap<String,String>();
        map.put("com.brarivio.BrariVio.KEY_LOCATION_NAME",this.locationName);
        map.put("com.brarivio.BrariVio.KEY_LOCATION_IMAGE_URL",this.locationImageUrl);

        ((TabsActivity) getActivity()).displayFragment("FuelPayActivateStripe", "", false, map);
    }


    /**
     * Shows the location-details state, the mirror image of refreshView. A placeholder drawable is
     * shown while the image URL loads.
     */
    private void displayLocationDetails(String locationImageUrl)
    {
        Log.i("INFO","Display Location Details...");

        locationNoticeText.setVisibility(View.VISIBLE);
        locationImage.setVisibility(View.VISIBLE);
        userConfirmationText.setVisibility(View.VISIBLE);
        yesButton.setVisibility(View.VISIBLE);
        noButton.setVisibility(View.VISIBLE);
        checkInButton.setVisibility(View.GONE);
        infoMessageText.setVisibility(View.GONE);

        // Set the location image in the UI...
        Picasso.with(context).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);
    }



    /**
     * The checks run in order: fine-location permission, then location services on, then
     * high-accuracy mode. Only when all three pass are updates requested. A missing permission
     * triggers a system request whose answer returns through onRequestPermissionsResult with code
     * 10000.
     */
    private void requestCurrentLocation()
    {
        Log.i("INFO","Request Current Location...");

        // Ensure the manifest file for the APP has the following line:    <uses-permission android:name="android.permission.ACCESS_FINE_LOCATION" />


        // Check for permission to get the current location
        boolean fineLocationAccessGranted = false;
        boolean locationServicesAvailable = false;
        boolean highAccuracyLocationModeEnabled = false;


        // The permission check uses AppManager as the Context, matching the other system lookups
        // in this class.
        if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            // We have permission to access the user's fine location since it was granted...
            fineLocationAccessGranted = true;
        }

        // Check if location services are available...
        locationServicesAvailable = isLocationServicesAvailable();

        // High accuracy is required...
        highAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();

        Log.i("INFO","ACCESS_FINE_LOCATION Permission Granted ["+fineLocationAccessGranted+"], Location Services Available ["+locationServicesAvailable+"], High Accuracy Location Mode Enabled ["+highAccuracyLocationModeEnabled+"]");


        if(fineLocationAccessGranted)
        {
            if(locationServicesAvailable)
            {
                if(highAccuracyLocationModeEnabled)
                {
                    // request location updates from the two sources...
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0,locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0,locationListener);

                    infoMessageText.setText("Requesting Location...");
                    // The button stays disabled until refreshView re-enables it, which blocks
                    // duplicate registrations from repeated taps.
                    checkInButton.setEnabled(false);

                }
                else
                {
                    // Display the high accuracy message...
                    displayLocationModeHighAccuracyAlert();
                }
            }
            else
            {
                // Display the location services message...
                displayLocationServicesAvailableAlert();
            }
        }
        else
        {
            // Ask for the ACCESS_FINE_LOCATION permission...
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
        }
    }


    /**
     * Reads the system location mode. If the setting cannot be read, the mode stays at 0, which
     * equals LOCATION_MODE_OFF, so services count as unavailable.
     */
    private boolean isLocationServicesAvailable()
    {
        int locationMode = 0;

        try
        {
            locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
            Log.i("INFO","Location Mode Detected [" + locationMode + "]");
        }
        catch(Settings.SettingNotFoundException snfe)
        {
            Log.e("ERROR","Error Getting Location Mode [" + snfe.getMessage() + "]");
        }

        boolean locationServicesAvailable = (locationMode != Settings.Secure.LOCATION_MODE_OFF);

        Log.i("INFO","Location Services Available [" + locationServicesAvailable + "]");

        return locationServicesAvailable;
    }


    /**
     * Only LOCATION_MODE_HIGH_ACCURACY counts. Battery-saving or sensors-only modes return false,
     * and so does an unreadable setting.
     */
    private boolean isHighAccuracyLocationModeEnabled()
    {
        int locationMode = 0;
        boolean highAccuracyEnabled = false;

        try
        {
            locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
            Log.i("INFO","Location Mode Detected [" + locationMode + "]");
        }
        catch(Settings.SettingNotFoundException snfe)
        {
            Log.e("ERROR","Error Getting Location Mode [" + snfe.getMessage() + "]");
        }

        if( (locationMode != Settings.Secure.LOCATION_MODE_OFF) )
        {
            if( locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY )
            {
                highAccuracyEnabled = true;
            }
        }

        Log.i("INFO","High Accuracy Location Mode Enabled [" + highAccuracyEnabled + "]");

        return highAccuracyEnabled;
    }


    /**
     * Both settings alerts dismiss themselves and then open the system location settings, so the
     * user can switch modes and come back to tap check-in again.
     */
    private void displayLocationServicesAvailableAlert()
    {
        Log.i("INFO", "Display Location Services Available Alert...");

        // Location services are not available...
        Context alertContext = context;

        AlertDialog alertDialog = new AlertDialog.Builder(alertContext).create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.show();
    }


    /**
     * Shown when location is on but not in high-accuracy mode, which requestCurrentLocation
     * requires before asking for updates.
     */
    private void displayLocationModeHighAccuracyAlert()
    {
        Log.i("INFO","Display Location Mode High Accuracy Alert...");

        // Location Mode setting is not High accuracy...
        Context alertContext = context;

        AlertDialog alertDialog = new AlertDialog.Builder(alertContext).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.show();
    }


    /**
     * Handles the answer to the request made in requestCurrentLocation. A grant retries the whole
     * check chain, so the services and mode checks still apply. A denial, or an empty result from
     * a cancelled prompt, shows an explanation and opens location settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO","Got Request Permission Result");

        switch(requestCode)
        {
            case 10000:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted...
                    Log.i("INFO","Permission for ACCESS_FINE_LOCATION Granted");

                    requestCurrentLocation();
                }
                else
                {
                    // Permission was denied. Explain why it's needed...
                    Log.i("INFO","Permission for ACCESS_FINE_LOCATION Denied");

                    Context alertContext = context;

                    AlertDialog alertDialog = new AlertDialog.Builder(alertContext).create();
                    alertDialog.setTitle("Cannot Access Your Location");
                    alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });
                    alertDialog.show();
                }

                break;
            }
        }
    }

}
