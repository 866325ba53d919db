/*
 * Drives the check-in screen shown before paying for a car wash. Tapping the check-in button
 * verifies the location permission and the device location settings, then asks the network and GPS
 * providers for one fix. The listener compares that fix against each configured location's
 * detection radius. On a match it shows that location's picture with yes/no buttons, and if the
 * matched location differs from the saved one it persists the new id and asks the hosting activity
 * to reload content for it. The yes button then leads one of three ways: to a pending QR-code
 * automatic order, to a server-side menu check for the new location, or straight to the payment
 * screen. Fields such as locationChanged, menuCheckError and menuCheckCanProceed carry state
 * between these callbacks.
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

import com.android.volley.AuthFailureError;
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
import com.brarivio.BrariVio.utilities.Constants;
import com.brarivio.BrariVio.utilities.GoogleReviewsManager;
import com.brarivio.BrariVio.utilities.YelpReviewManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen-level controller for the single-wash check-in step; it expects a HashMap under
 * "BUNDLE_PARAMETERS_MAP" in its arguments holding the selected program, and passes it on to the
 * next fragment.
 */
public class CarWashServicesCheckInFragment extends Fragment
{
    /**
     * Set by onAttachToContext and cleared in onDetach; the location listener treats a null value
     * as a sign the fragment is gone and drops the fix.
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
     * Obtained in onViewCreated; requestCurrentLocation registers locationListener with it, and
     * the listener itself, onDestroyView and the end of each callback unregister it.
     */
    LocationManager locationManager;
    LocationListener locationListener;
    /**
     * Filled from the matched entry in the "locations" array when a fix falls inside that
     * location's detection radius.
     */
    String locationName;
    String locationImageUrl;

    /**
     * Created by displayLocationChangeStatusDialog; the web-service callbacks in
     * processCarWashMenuLocationChange write to responseMessage, progressBar and
     * closeDialogButton, so the dialog must exist before a response arrives.
     */
    AlertDialog locationChangeStatusDialog;
    TextView responseMessage;
    ProgressBar progressBar;
    Button closeDialogButton;
    Timer timer;

    /**
     * Set to true only when a matched location id differs from the one stored in shared
     * preferences; the yes button uses it to decide whether the menu must be rechecked for the new
     * location.
     */
    boolean locationChanged = false;

    /**
     * Copied from the menu-check response and read by the dialog's Close button to choose where to
     * go next.
     */
    boolean menuCheckError = false;
    boolean menuCheckCanProceed = false;

    /**
     * The platform may call either onAttach overload depending on its level, so both forward to
     * onAttachToContext to make sure context is set.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesCheckInFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Activity form of onAttach; it stores the activity as the context through the same helper.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesCheckInFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Single place where the context field is assigned, so both attach paths behave the same.
     */
    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesCheckInFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashServicesCheckInFragment onCreateView...");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_services_check_in, container, false);
    }

    /**
     * Wires up the whole screen: logo, view references, the one-shot location listener, the three
     * button handlers, the initial styling via refreshView, and the review prompt.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashServicesCheckInFragment onViewCreated...");

        //Configure App's Logo...
        String appLogoUrl =  AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");
        ImageView appLogoImg = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
        // The logo URL comes from the "carwashservices" block of the app content; Picasso loads it
        // asynchronously into the header image.
        Picasso.with(context).load(appLogoUrl).into(appLogoImg);

        //Initialize and Configure GUI Components...
        locationNoticeText = (TextView) view.findViewById(R.id.text_car_wash_services_check_in_location_notice);
        // These views are switched between two states: refreshView shows the check-in button and
        // info message, and displayLocationDetails shows the notice, picture and yes/no buttons.
        locationImage = (ImageView) view.findViewById(R.id.img_car_wash_services_location);
        userConfirmationText = (TextView) view.findViewById(R.id.text_car_wash_services_check_in_user_confirmation);
        checkInButton = (Button) view.findViewById(R.id.button_car_wash_services_check_in);
        yesButton = (Button) view.findViewById(R.id.button_car_wash_services_check_in_yes);
        noButton = (Button) view.findViewById(R.id.button_car_wash_services_check_in_no);
        infoMessageText = (TextView) view.findViewById(R.id.text_car_wash_services_check_in_info_message);

        //Get Instance of Location Manager and Location Listener Objects...
        locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
        // One listener serves both providers; it handles the first fix it receives and then
        // unregisters itself, so each check-in tap yields a single evaluation.
        locationListener = new LocationListener()
        {
            // Scans the configured locations for the first one whose detection radius contains the
            // fix, then shows the result and, for a new location, persists it and refreshes app
            // data.
            public void onLocationChanged(Location location)
            {
                Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");
                // A fix can arrive after the fragment was detached, when getActivity() or context
                // is null; updates are removed and nothing is shown.
                if (getActivity() == null || context == null)
                {
                    locationManager.removeUpdates(locationListener);
                    return;
                }

                // Each entry is read with optString, so missing fields come back as empty strings
                // and are filtered out below rather than throwing.
                JSONArray locationsArray = AppManager.getInstance().appContent.optJSONArray("locations");
                String locationId = null;
                // Defaults to "N" so that a location without a "comingSoon" value is treated as
                // open only after a match overwrites it.
                String locationComingSoon = "N";
                for (int index = 0; index < locationsArray.length(); index++)
                {
                    JSONObject locationObj = locationsArray.optJSONObject(index);
                    String latitude = locationObj.optString("latitude");
                    String longitude = locationObj.optString("longitude");
                    final String sLocationId = locationObj.optString("locationId");
                    String sLocationName = locationObj.optString("locationName");
                    String sLocationComingSoon = locationObj.optString("comingSoon");
                    String sDetectionRadiusMeters = locationObj.optString("detectionRadiusMeters");
                    final String sLocationImageUrl = locationObj.optString("locationImageUrl");
                    // Entries lacking latitude, longitude or a radius are skipped, since a
                    // distance cannot be computed or compared for them.
                    if (!latitude.isEmpty() && !longitude.isEmpty() && !sDetectionRadiusMeters.isEmpty())
                    {
                        // Builds a target point from the configured coordinates so
                        // Location.distanceTo can return the distance in meters.
                        Location locationTo = new Location("");
                        locationTo.setLatitude(Double.valueOf(latitude));
                        locationTo.setLongitude(Double.valueOf(longitude));
                        float distanceToMeters = location.distanceTo(locationTo);

                        Log.i("INFO", "Distance from Current Location to Location [" + sLocationName + "] at Latitude [" + latitude + "], Longitude [" + longitude + "] is [" + distanceToMeters + "] Meters, Detection Radius Meters [" + sDetectionRadiusMeters + "]");
                        // Inclusive comparison: a fix 42.5 m away from a location with radius "50"
                        // matches, and one 50.1 m away does not.
                        if (distanceToMeters <= Float.valueOf(sDetectionRadiusMeters))
                        {
                            locationId = sLocationId;
                            locationName = sLocationName;
                            locationComingSoon = sLocationComingSoon;
                            locationImageUrl = sLocationImageUrl;
                            Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");
                            // The UI switch is posted through the activity's runOnUiThread; when
                            // no activity is present the details are shown directly.
                            if (getActivity() != null)
                            {
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        Log.i("INFO", "Inside Run Method...");
                                        displayLocationDetails(sLocationImageUrl);
                                    }
                                });
                            }
                            else
                            {
                                displayLocationDetails(sLocationImageUrl);
                            }
                            // Stops at the first match in array order, so when radii overlap the
                            // earlier entry wins even if a later one is closer.
                            break;
                        }
                    }
                }

                // A null locationId after the loop means no configured location contained the fix.
                if (locationId != null)
                {
                    // A matched location flagged "Y" is not yet usable: the user is told so and
                    // the screen returns to the check-in state.
                    if (locationComingSoon.equals("Y"))
                    {
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Sorry!");
                        alertDialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); } });
                        alertDialog.show();

                        // refreshView hides the yes/no buttons that displayLocationDetails showed
                        // a moment earlier and re-enables the check-in button.
                        refreshView();
                    }
                    else
                    {
                        //Check if the Current Location Id Has Changed and Update it if Necessary...
                        String prevLocationId = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");
                        // The saved id defaults to an empty string, so the first successful
                        // check-in on a device always counts as a location change.
                        if (!prevLocationId.equals(locationId))
                        {
                            // Makes the next yes tap go through processCarWashMenuLocationChange
                            // instead of straight to payment.
                            locationChanged = true;
                            SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
                            editor.putString("com.brarivio.BrariVio.KEY_LOCATION_ID", locationId);
                            // commit writes synchronously, so the new id is already stored when
                            // processCarWashMenuLocationChange reads it back later.
                            editor.commit();

                            //If this app is configured for the Stripe payment processor, create a new Stripe Customer Id for the selected location...
                            if (!AppManager.getInstance().getStripePublishableKey().isEmpty())
                                AppManager.getInstance().createStripeCustomerId();

                            //Set the Location Id to be used as a Tag in OneSignal...
                            try
                            {
                                // Tags the push-notification subscription with the location id so
                                // messages can be targeted per location.
                                JSONObject oneSignalTagsObj = new JSONObject();
                                oneSignalTagsObj.put("locationId", locationId);
                                OneSignal.sendTags(oneSignalTagsObj);
                            }
                            catch (JSONException e)
                            {
                                // A tag failure is only logged; saving the location and reloading
                                // content below still run.
                                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                            }

                            ((BaseActivity)(getActivity())).saveLocationId(locationId);
                            ((BaseActivity)(getActivity())).getAppContent("com.brarivio.BrariVio.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");
                            ((BaseActivity)(getActivity())).getMenuItems("com.brarivio.BrariVio.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");
                            ((BaseActivity)(getActivity())).getPushNotificationHistory();
                        }
                    }
                }
                else
                {
                    // Shown when no configured location's radius contained the fix; the screen is
                    // reset so the user can try again.
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Sorry!");
                    alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                        { public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); } });
                    alertDialog.show();

                    refreshView();
                }

                // Runs after every evaluated fix, including the no-match and coming-soon paths, so
                // a new attempt needs another tap on the check-in button.
                locationManager.removeUpdates(locationListener);
            }

            // These callbacks are required by the LocationListener interface but are not used by
            // this screen.
            public void onStatusChanged(String provider, int status, Bundle extras) { }
            public void onProviderEnabled(String provider) { }
            public void onProviderDisabled(String provider) { }
        };

        // Starts the permission and settings checks; location updates begin only if all of them
        // pass.
        checkInButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed CHECK IN...");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                requestCurrentLocation();
            }
        });

        // Confirms the detected location. A stored QR-code order reference takes priority, then a
        // location change triggers the menu check, and otherwise the user goes straight to
        // payment.
        yesButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed YES...");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                //First, Determine if an Order Reference Id for a QR Code Activation Automatic Purchase Already Exists...
                SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                // A non-empty reference means a QR-code activation created an automatic order that
                // is still waiting for this check-in.
                String orderReferenceId = sharedPrefs.getString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");
                if (!orderReferenceId.isEmpty())
                {
                    //Save the Time the User Has Acknowledged Location Detection (Check-In)...
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    // Records when the user confirmed being at the wash, for the
                    // automatic-purchase screen to use.
                    editor.putLong("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis());
                    editor.commit();

                    //A QR Code Activation has Occurred, Invoke the QR Code Automatic Screen to Complete the Order...
                    String selectedProgramId = sharedPrefs.getString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "");
                    String selectedProgramName = sharedPrefs.getString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", "");
                    String posType = sharedPrefs.getString("com.brarivio.BrariVio.KEY_QR_CODE_AUTOMATIC_POS_TYPE", "");

                    // Rebuilds the parameter map for the QR-code screen from the values stored in
                    // preferences, not from this fragment's arguments.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("com.brarivio.BrariVio.KEY_ORDER_REFERENCE_ID", orderReferenceId);
                    params.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID", selectedProgramId);
                    params.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME", selectedProgramName);
                    params.put("com.brarivio.BrariVio.KEY_POS_TYPE", posType);

                    ((TabsActivity)(getActivity())).displayFragment("CarWashServicesQrCodeAutomatic", "", false, params);
                }
                else if (locationChanged)
                {
                    //The location has changed, so check the selected menu item against the menu at the new location...
                    processCarWashMenuLocationChange();
                }
                else
                {
                    // Same location as before, so the selected program and prices are still valid
                    // and can be paid as they are.
                    displayCarWashServicesPaymentView();
                }
            }
        });

        // The user denies being at the detected location; they get the same not-close-enough
        // message as a failed match and the screen is reset.
        noButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed NO...");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Sorry!");
                alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                    { public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); } });
                alertDialog.show();

                // Returns the screen to the check-in state; the saved location id and
                // locationChanged keep any value set by the listener.
                refreshView();
            }
        });

        //Configure Action Button Fonts...
        AppManager.getInstance().configureActionButtonFont(context, checkInButton);
        // Fonts are applied once here, and refreshView then sets the initial visibility, texts and
        // colours.
        AppManager.getInstance().configureActionButtonFont(context, yesButton);
        AppManager.getInstance().configureActionButtonFont(context, noButton);
        // Puts the screen in its initial state, with the check-in button enabled and the yes/no
        // area hidden.
        refreshView();

        //Verify Whether a Prompt to Rate the Car Wash Service on Google or Yelp Should Be Displayed...
        String googleReviewsUrl = AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl");
        // At most one review prompt is considered: the Google prompt when its URL is configured,
        // otherwise the Yelp prompt.
        if (!googleReviewsUrl.isEmpty())
        {
            // Both managers receive this fragment and the context and decide for themselves
            // whether to show a prompt.
            GoogleReviewsManager googleReviewsManager = new GoogleReviewsManager(this, context);
            googleReviewsManager.checkDisplayGoogleReviewsRatingsPrompt();
        }
        else
        {
            //Only Display Yelp Prompt if Google Reviews Prompt is Not Configured...
            YelpReviewManager yelpReviewManager = new YelpReviewManager(this, context);
            yelpReviewManager.checkDisplayYelpRatingsPrompt();
        }
    }

    /**
     * Unregisters the listener so a pending request does not deliver a fix after the views it
     * updates are gone.
     */
    @Override
    public void onDestroyView()
    {
        if (locationManager != null && locationListener != null)
            locationManager.removeUpdates(locationListener);
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashServicesCheckInFragment onDetach...");
        super.onDetach();
        // Cleared after super.onDetach so that late location callbacks see a null context and exit
        // early.
        context = null;
    }

    /**
     * Restores the check-in state and reapplies all style-driven colours and texts from the
     * "styles" block of the app content.
     */
    private void refreshView()
    {
        Log.i("INFO", "Refresh View...");

        // Exact inverse of displayLocationDetails: the check-in button and info message are
        // visible and the detection views are hidden.
        locationNoticeText.setVisibility(View.GONE);
        locationImage.setVisibility(View.GONE);
        userConfirmationText.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        checkInButton.setVisibility(View.VISIBLE);
        infoMessageText.setVisibility(View.VISIBLE);

        // An empty or missing title falls back to "Check In".
        String checkInButtonLabel = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInButtonTitle");
        if (checkInButtonLabel.isEmpty())
            checkInButtonLabel = "Check In"; //Set a Default Title...

        // requestCurrentLocation disables the button while waiting for a fix, so every reset path
        // re-enables it here.
        checkInButton.setEnabled(true);
        checkInButton.setText(checkInButtonLabel);

        // A missing message falls back to a three-line default built with newlines.
        String checkInMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInMessage");
        if (checkInMessage.isEmpty())
            checkInMessage = "Tap below when\nyou are ready\nto start your wash!";
        infoMessageText.setText(checkInMessage);

        //Configure the Membership Text Color (Used Throughout Check-In Screen)...
        String textColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // Only values containing "rgb" are accepted; getColorWithRGB turns them into a colour int,
        // and anything else keeps the layout's colour.
        if (!textColor.isEmpty() && textColor.indexOf("rgb") >= 0)
        {
            int textColorInt = AppManager.getInstance().getColorWithRGB(textColor);
            locationNoticeText.setTextColor(textColorInt);
            userConfirmationText.setTextColor(textColorInt);
        }

        //Configure the Single-Wash Check-In Message Background Color...
        String singleWashCheckInMessageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInMessageBackgroundColor");
        // The info message background becomes a rounded rectangle in the configured colour;
        // without a valid value the layout's background stays.
        if (!singleWashCheckInMessageBackgroundColor.isEmpty() && singleWashCheckInMessageBackgroundColor.indexOf("rgb") >= 0)
        {
            int backgroundColorInt = AppManager.getInstance().getColorWithRGB(singleWashCheckInMessageBackgroundColor);

            GradientDrawable shape = new GradientDrawable();
            // The 8 dp radius is converted to pixels so the corners look the same at every screen
            // density.
            shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setColor(backgroundColorInt);
            infoMessageText.setBackground(shape);
        }

        //Configure the CHECK IN/YES Button Backgrounds: Use the Action Button Gradient Colors if Set, Otherwise Fall Back to
        //the Membership Action Button Color, then the Membership Button Color...
        String buttonTopLeftColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonBottomRightColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
        // Both gradient ends must be set, non-empty, not the literal text "null", and contain
        // "rgb"; if either one fails, the solid-colour fallbacks below are used.
        boolean gradientColorsConfigured = (buttonTopLeftColor != null && !"null".equals(buttonTopLeftColor) && !buttonTopLeftColor.isEmpty() && buttonTopLeftColor.indexOf("rgb") >= 0  &&
            buttonBottomRightColor != null && !"null".equals(buttonBottomRightColor) && !buttonBottomRightColor.isEmpty() && buttonBottomRightColor.indexOf("rgb") >= 0);
        // Precedence is gradient, then membership action button colour, then membership button
        // colour; if none is valid the buttons keep their layout backgrounds.
        if (gradientColorsConfigured)
        {
            int gradientStartColorInt = AppManager.getInstance().getColorWithRGB(buttonTopLeftColor);
            int gradientEndColorInt = AppManager.getInstance().getColorWithRGB(buttonBottomRightColor);
            int[] gradientColors = {gradientStartColorInt, gradientEndColorInt};

            // Drawn top to bottom, from the "TopLeft" colour at the top to the "BottomRight"
            // colour at the bottom.
            GradientDrawable gradientShape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
            gradientShape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientShape.setShape(GradientDrawable.RECTANGLE);
            // The same drawable object is set on both the check-in and yes buttons.
            checkInButton.setBackground(gradientShape);
            yesButton.setBackground(gradientShape);
        }
        else if (!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0)
        {
            // Solid fallback using the membership action button colour, with the same 8 dp rounded
            // rectangle.
            int solidColorInt = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setColor(solidColorInt);
            checkInButton.setBackground(shape);
            yesButton.setBackground(shape);
        }
        else if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0)
        {
            // Last fallback, the plain membership button colour, with the same shape.
            int solidColorInt = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setColor(solidColorInt);
            checkInButton.setBackground(shape);
            yesButton.setBackground(shape);
        }
    }

    /**
     * Shows a modal progress dialog while the menu is checked for the new location; only its Close
     * button or the success path can dismiss it.
     */
    private void displayLocationChangeStatusDialog()
    {
        Log.i("INFO", "Display Location Change Status Dialog");

        // getView() is non-null here because this runs from a button tap while the view exists.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        locationChangeStatusDialog = new AlertDialog.Builder(context).create();
        View promptsView = getActivity().getLayoutInflater().inflate(R.layout.dialog_location_change_status, null);
        locationChangeStatusDialog.setView(promptsView);
        // Back presses and outside touches cannot close it, so the user always ends up on one of
        // the routes chosen below or in the success handler.
        locationChangeStatusDialog.setCancelable(false);
        locationChangeStatusDialog.setCanceledOnTouchOutside(false);

        responseMessage = (TextView) promptsView.findViewById(R.id.location_change_status_description);

        progressBar = (ProgressBar) promptsView.findViewById(R.id.progress_spinner_location_change_status);
        // The spinner shows while the request is pending; the callbacks swap it for the Close
        // button once there is a message to read.
        progressBar.setVisibility(android.view.View.VISIBLE);

        closeDialogButton = (Button) promptsView.findViewById(R.id.button_location_change_status_close);
        // Hidden until a response or an error provides a message to acknowledge.
        closeDialogButton.setVisibility(android.view.View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed CLOSE");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // Dismissed before navigating so the dialog does not outlive the fragment
                // transition.
                locationChangeStatusDialog.dismiss();

                //If No Errors and Can Proceed...
                if (!menuCheckError)
                {
                    // On an error the user simply stays on the check-in screen. Without an error,
                    // a proceedable result goes to payment with the updated parameters, and a
                    // refused one returns to the CarWashServices menu to choose again.
                    if (menuCheckCanProceed)
                        displayCarWashServicesPaymentView();
                    else
                        ((TabsActivity)(getActivity())).displayFragment("CarWashServices", "", false, null);
                }
            }
        });

        // processCarWashMenuLocationChange calls this before it sends the request, so the views
        // used by the callbacks are already assigned.
        locationChangeStatusDialog.show();
    }

    /**
     * Forwards the argument map to the payment screen for the processor selected in Constants.
     */
    private void displayCarWashServicesPaymentView()
    {
        Log.i("INFO", "Display Car Wash Services Payment View...");

        // The map arrives in this fragment's arguments and is passed on unchanged;
        // processCarWashMenuLocationChange may have edited entries in the map it read from the
        // same key.
        HashMap<String, String> params = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Starts with the default fragment name; the two checks below replace it when
        // Constants.PAYMENT_PROCESSOR names another processor.
        String selectedPaymentFragment = "CarWashServicesPaymentStripe"; //By Default, Display the Stripe Payment Fragment
        // Two independent if statements rather than else-if; since PAYMENT_PROCESSOR holds one
        // value, at most one of them matches.
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX)
            selectedPaymentFragment = "CarWashServicesPaymentRealex"; //If the Realex Payment Processor is Selected, Display the Realex Payment Fragment
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS)
            selectedPaymentFragment = "CarWashServicesPaymentMoneris"; //If the Moneris Payment Processor is Selected, Display the Moneris Payment Fragment

        ((TabsActivity)(getActivity())).displayFragment(selectedPaymentFragment, "", false, params);
    }

    /**
     * Switches to the detection state, the inverse of refreshView, and loads the matched
     * location's picture.
     */
    private void displayLocationDetails(String locationImageUrl)
    {
        Log.i("INFO", "Display Location Details...");

        locationNoticeText.setVisibility(View.VISIBLE);
        locationImage.setVisibility(View.VISIBLE);
        userConfirmationText.setVisibility(View.VISIBLE);
        yesButton.setVisibility(View.VISIBLE);
        noButton.setVisibility(View.VISIBLE);
        checkInButton.setVisibility(View.GONE);
        infoMessageText.setVisibility(View.GONE);

        // The placeholder stays visible while Picasso loads the image asynchronously.
        Picasso.with(context).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);
    }

    /**
     * Checks the permission first, then whether location services are on, then whether the mode is
     * high accuracy; only when all three hold are updates requested, and each failure shows its
     * own prompt instead.
     */
    private void requestCurrentLocation()
    {
        Log.i("INFO", "Request Current Location...");

        //Check if the ACCESS_FINE_LOCATION Permission Has Already Been Granted...
        boolean accessFineLocationPermission = false;
        // Checked against the application context returned by AppManager.getInstance(), not the
        // fragment's context.
        if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            accessFineLocationPermission = true;

        //Check if Location Services is Available in App Settings...
        boolean locationServicesAvailable = isLocationServicesAvailable();

        //Check if High Accuracy is Enabled for Location Mode in App Settings...
        boolean localHighAccuracyLocationEnabled = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + accessFineLocationPermission + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + localHighAccuracyLocationEnabled + "]");
        // The nesting decides which prompt appears: a missing permission triggers the system
        // request, and the settings alerts send the user to the location settings screen.
        if (accessFineLocationPermission)
        {
            if (locationServicesAvailable)
            {
                if (localHighAccuracyLocationEnabled)
                {
                    //Request Location Updates from both NETWORK_PROVIDER and GPS_PROVIDER in order to get the best possible result...
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    // Zero time and distance ask for fixes as soon as any are available; the
                    // listener handles whichever provider reports first and then removes itself
                    // from both.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                    // The button stays disabled until refreshView runs after the fix is evaluated,
                    // which stops duplicate registrations from repeated taps.
                    infoMessageText.setText("Requesting Location...");
                    checkInButton.setEnabled(false);
                }
                else
                {
                    // Location is on but not in high-accuracy mode.
                    displayLocationModeHighAccuracyAlert();
                }
            }
            else
            {
                // Location is off entirely.
                displayLocationServicesAvailableAlert();
            }
        }
        else
        {
            // Request code 10000 is what onRequestPermissionsResult matches to resume this flow.
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
        }
    }

    /**
     * Reads the secure LOCATION_MODE setting; if the setting cannot be read the mode stays
     * LOCATION_MODE_OFF, so services are reported unavailable.
     */
    private boolean isLocationServicesAvailable()
    {
        //Determine if Location Services are Enabled in App Settings...
        boolean locationServicesAvailable = false;
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try
        {
            locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
            Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
        }
        catch (Settings.SettingNotFoundException e)
        {
            Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
        }

        // Any mode other than off counts as available, including battery-saving and device-only
        // modes.
        if (locationMode != Settings.Secure.LOCATION_MODE_OFF)
            locationServicesAvailable = true;

        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");
        return locationServicesAvailable;
    }

    /**
     * Same read as isLocationServicesAvailable, but true only for LOCATION_MODE_HIGH_ACCURACY,
     * which uses both the GPS and network sources requested later.
     */
    private boolean isHighAccuracyLocationModeEnabled()
    {
        //Determine if Location Mode is Set to "High Accuracy" in App Settings...
        boolean highAccuracyLocationModeEnabled = false;
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try
        {
            locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
            Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
        }
        catch (Settings.SettingNotFoundException e)
        {
            Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
        }

        // The outer off-check is implied by the equality test below; the result is false for every
        // mode except high accuracy.
        if (locationMode != Settings.Secure.LOCATION_MODE_OFF)
        {
            if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
                highAccuracyLocationModeEnabled = true;
        }

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");
        return highAccuracyLocationModeEnabled;
    }

    /**
     * Explains that location must be on and set to high accuracy, then opens the system location
     * settings when OK is tapped.
     */
    private void displayLocationServicesAvailableAlert()
    {
        Log.i("INFO", "Display Location Services Available Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // Launched from the fragment, so the user can come back to this screen afterwards
                // and tap check in again.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.show();
    }

    /**
     * Same as the services alert, but for the case where location is on and only the mode needs
     * changing.
     */
    private void displayLocationModeHighAccuracyAlert()
    {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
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
     * Resumes the check-in flow after the permission dialog started by requestCurrentLocation.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");

        // Results for other request codes are ignored here.
        if (requestCode == 10000)
        {
            // An empty result array counts as a denial, the same as an explicit refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
                // Goes through requestCurrentLocation again instead of requesting updates
                // directly, so the location-settings checks still apply.
                requestCurrentLocation();
            }
            else
            {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                // On denial the user is sent to the location settings, and nothing is retried
                // automatically.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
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
        }
    }

    /**
     * Asks the server whether the selected program, extras and prices are still valid at the newly
     * detected location, and updates the selection in the argument map to match its reply.
     */
    private void processCarWashMenuLocationChange()
    {
        Log.i("INFO", "Process Car Wash Menu Location Change");

        // The dialog must exist before the request is queued, because both callbacks write into
        // its views.
        displayLocationChangeStatusDialog();

        //Get Selected Menu Parameters...
        HashMap<String, String> fragmentParams = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Each value is read from the argument map; keys that are absent come back as null and are
        // sent that way.
        String selectedProgramId = fragmentParams.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID");
        String selectedProgramPrice = fragmentParams.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_PRICE");
        String selectedProgramExtras = fragmentParams.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_EXTRAS");
        String selectedSalesTaxAmount = fragmentParams.get("com.brarivio.BrariVio.KEY_SALES_TAX_AMOUNT");
        String selectedActivationMethod = fragmentParams.get("com.brarivio.BrariVio.KEY_ACTIVATION_METHOD");
        String selectedPosType = fragmentParams.get("com.brarivio.BrariVio.KEY_POS_TYPE");

        //Get Current Location Id Parameter...
        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Read back from preferences, where the location listener has just committed the newly
        // detected id.
        String locationId = sharedPrefs.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");

        //Join Selected Extras into a Comma-Delimited String to Be Passed to the Web Service...
        String selectedExtrasString = "";
        ArrayList<CarWashExtraItem> selectedCarWashExtraItems = null;
        // Without selected extras, the "extras" parameter is sent as an empty string.
        if (selectedProgramExtras != null)
        {
            selectedCarWashExtraItems = AppManager.getInstance().deserializeCarWashExtras(selectedProgramExtras);
            ArrayList<String> selectedExtrasList = new ArrayList<>();
            for (CarWashExtraItem selectedItem: selectedCarWashExtraItems)
            {
                // Each extra becomes "id|price|tax"; two extras with ids E1 and E2 give, for
                // example, "E1|3.00|0.24,E2|1.50|0.12" after joining.
                selectedExtrasList.add(selectedItem.getExtraId() + "|" + selectedItem.getPrice() + "|" + selectedItem.getSalesTaxAmount());
            }
            selectedExtrasString = TextUtils.join(",", selectedExtrasList);
        }

        //Build a Map of Parameters to Pass into the Web Service Request...
        Map<String, String> params = new HashMap<>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", locationId);
        params.put("programid", selectedProgramId);
        params.put("price", selectedProgramPrice);
        params.put("extras", selectedExtrasString);
        params.put("salestaxamount", selectedSalesTaxAmount);
        params.put("method", selectedActivationMethod);
        params.put("postype", selectedPosType);

        // Parses the verdict, stores it in the menuCheck flags and either finishes on its own or
        // leaves the dialog open for the user to read the message.
        Response.Listener successListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Process Car Wash Menu Location Change) = [" + response.toString() + "]");
                try
                {
                    // getBoolean and getString throw when a field is missing or of the wrong type;
                    // the catch below turns that into a generic error message in the dialog.
                    boolean error = response.getBoolean("error");
                    boolean canProceed = response.getBoolean("canProceed");
                    boolean priceAdjustment = response.getBoolean("priceAdjustment");
                    String adjustedPrice = response.getString("programPrice");
                    String adjustedExtras = response.getString("extras");
                    String responseMessageString = response.getString("responseMessage");
                    String adjustedSalesTaxAmount = response.getString("programSalesTaxAmount");
                    String computedActivationMethod = response.getString("activationMethod");
                    String computedPosType = response.getString("posType");

                    // Stored before branching, so the Close button acts on the same verdict that
                    // this handler displays.
                    menuCheckError = error;
                    menuCheckCanProceed = canProceed;
                    responseMessage.setText(responseMessageString);
                    // Error: only the message and the Close button are shown, and closing keeps
                    // the user on this screen.
                    if (error)
                    {
                        progressBar.setVisibility(android.view.View.GONE);
                        closeDialogButton.setVisibility(android.view.View.VISIBLE);
                    }
                    else
                    {
                        // The server may change the activation method and POS type for the new
                        // location even when the price stays the same.
                        if (canProceed)
                        {
                            //Update the Fragment Params with the New Selected Activation Method and POS Type...
                            fragmentParams.put("com.brarivio.BrariVio.KEY_ACTIVATION_METHOD", computedActivationMethod);
                            // These changes go into the argument map, which
                            // displayCarWashServicesPaymentView later hands to the payment screen.
                            fragmentParams.put("com.brarivio.BrariVio.KEY_POS_TYPE", computedPosType);

                            //If the Menu Price, Selected Extras Price, and/or Tax Must Be Updated, Update the Fragment Params and Let the User Close the Dialog...
                            if (priceAdjustment)
                            {
                                //Update the Fragment Params with New Price, Selected Extras, and Sales Tax...
                                fragmentParams.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_PRICE", adjustedPrice);
                                // The price and tax are replaced when priceAdjustment is true; the
                                // message explains the change and the user must tap Close to
                                // continue to payment.
                                fragmentParams.put("com.brarivio.BrariVio.KEY_SALES_TAX_AMOUNT", adjustedSalesTaxAmount);
                                // Reply extras use the same "id|price|tax" comma-separated format
                                // as the request; with an empty value the stored extras are left
                                // as they were.
                                if (!adjustedExtras.isEmpty())
                                {
                                    ArrayList<CarWashExtraItem> newSelectedCarWashExtraItems = new ArrayList<>();
                                    String[] adjustedExtrasArray = adjustedExtras.split(",");
                                    for (String adjustedNewSelectedExtraString: adjustedExtrasArray)
                                    {
                                        // The pipe is escaped because String.split takes a regular
                                        // expression, in which a bare "|" would match an empty
                                        // string.
                                        String[] keyValues = adjustedNewSelectedExtraString.split("\\|");
                                        String extraId = keyValues[0];
                                        String extraPrice = keyValues[1];
                                        // The tax part is optional: "E2|2.00" splits into two
                                        // parts, so the tax stays "0.00".
                                        String extraSalesTaxAmount = "0.00";
                                        if (keyValues.length > 2)
                                            extraSalesTaxAmount = keyValues[2];

                                        //Gather Additional Extra Information and Populate the Extra Object from Existing Selected Extras...
                                        String currentSelectedProgramExtras = fragmentParams.get("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_EXTRAS");
                                        // KEY_SELECTED_PROGRAM_EXTRAS is replaced only after this
                                        // loop, so every pass reads the extras as they were before
                                        // the check.
                                        if (currentSelectedProgramExtras != null)
                                        {
                                            ArrayList<CarWashExtraItem> prevSelectedCarWashExtraItems = AppManager.getInstance().deserializeCarWashExtras(currentSelectedProgramExtras);
                                            for (int i = 0; i < prevSelectedCarWashExtraItems.size(); i++)
                                            {
                                                CarWashExtraItem selectedExtra = prevSelectedCarWashExtraItems.get(i);
                                                // Only extras already in the previous selection are
                                                // kept. Their name, description, colours, tags and
                                                // flags are copied, and the server supplies the new
                                                // price and tax.
                                                if (selectedExtra.getExtraId().equals(extraId))
                                                {
                                                    CarWashExtraItem newSelectedCarWashExtraItem = new CarWashExtraItem(extraId, selectedExtra.getExtraName(), selectedExtra.getExtraDescription(), extraPrice, selectedExtra.getTextColor(), selectedExtra.getGradientTopColor(), selectedExtra.getGradientBottomColor(), selectedExtra.getDowngrade(), selectedExtra.getTagIds(), selectedExtra.getApplySalesTax(), extraSalesTaxAmount);
                                                    newSelectedCarWashExtraItems.add(newSelectedCarWashExtraItem);
                                                }
                                            }
                                        }
                                    }

                                    // If none of the returned ids matched a previous extra, the
                                    // stored extras are left unchanged.
                                    if (!newSelectedCarWashExtraItems.isEmpty())
                                    {
                                        String newSelectedProgramExtrasString = AppManager.getInstance().serializeCarWashExtras(newSelectedCarWashExtraItems);
                                        fragmentParams.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_EXTRAS", newSelectedProgramExtrasString);
                                    }
                                }

                                // Waits for the user to acknowledge the adjusted prices; Close
                                // then goes to payment because menuCheckCanProceed is true.
                                progressBar.setVisibility(android.view.View.GONE);
                                closeDialogButton.setVisibility(android.view.View.VISIBLE);
                            }
                            else
                            {
                                // Nothing changed in price, so the dialog closes and payment opens
                                // without waiting for the user.
                                locationChangeStatusDialog.dismiss();
                                displayCarWashServicesPaymentView();
                            }
                        }
                        else
                        {
                            // The program cannot be bought here; Close sends the user back to
                            // CarWashServices because menuCheckCanProceed is false.
                            progressBar.setVisibility(android.view.View.GONE);
                            closeDialogButton.setVisibility(android.view.View.VISIBLE);
                        }
                    }
                }
                catch (JSONException e)
                {
                    Log.i("INFO", "Error Parsing JSON (Process Car Wash Menu Location Change)... Message [" + e.getMessage() + "]");
                    // A malformed reply is shown as a generic failure. The menuCheck flags may
                    // already hold values set earlier in this handler, and Close acts on them.
                    responseMessage.setText("An unexpected error occurred when attempting to check for menu differences at your current location. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(android.view.View.GONE);
                    closeDialogButton.setVisibility(android.view.View.VISIBLE);
                }
            }
        };

        // Network or HTTP failure: the message is shown but the menuCheck flags are not updated,
        // so Close acts on their current values.
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Process Car Wash Menu Location Change)... Error Message [" + error.getMessage() + "]");
                responseMessage.setText("An unexpected error occurred when attempting to check for menu differences at your current location. Please try again or contact support if the error continues.");
                progressBar.setVisibility(android.view.View.GONE);
                closeDialogButton.setVisibility(android.view.View.VISIBLE);
            }
        };

        // Menu-check endpoint; the request body is the params map encoded as a JSON object.
        String webServiceUrl = "https://www.carwashapi.example/ws/mobile/processcarwashmenulocationchange.php";
        // Passing a JSON body with no explicit method makes Volley send this request as a POST.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(params), successListener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                // Each request sends the current access token as a header; this local map only
                // shadows the outer params for the header.
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };

        // Caching is turned off so each check reaches the server and reflects the current
        // location's menu.
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the shared request queue; the callbacks run later, after this method has
        // returned.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + params.toString() + "]");
    }
}
