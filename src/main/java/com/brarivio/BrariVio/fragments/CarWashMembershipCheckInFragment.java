/*
 * Lets a car wash member check in by confirming that the device is at one of the wash locations
 * listed in the "locations" array of AppManager.appContent. Tapping Check In runs permission and
 * location-mode checks, then registers one listener on both the network and GPS providers. The
 * first fix is compared against the locations in array order, and the first entry whose detection
 * radius contains the fix is used. A usable match reveals a YES/NO panel, where YES moves to the
 * service selection screen through TabsActivity. A coming-soon match, or no match at all, shows a
 * dialog and resets the screen. When the matched location id differs from the stored one, it is
 * persisted and pushed to OneSignal, Stripe and the hosting BaseActivity.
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
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import com.squareup.picasso.Callback;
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
 * Uses the platform android.app.Fragment, so lifecycle callbacks, requestPermissions and
 * startActivity are the framework versions, not the support library ones.
 */
public class CarWashMembershipCheckInFragment extends Fragment {

    /**
     * View references are looked up once in onViewCreated. After that, only refreshView and the
     * location listener change their visibility, so the screen is always in one of two states: the
     * Check In prompt or the YES/NO confirmation panel.
     */
    FrameLayout frameLayout;
    TextView locationNoticeText;
    ImageView locationImage;
    TextView userConfirmationText;
    Button yesButton;
    Button noButton;
    Button checkInButton;
    TextView infoMessageText;

    /**
     * Set by either onAttach overload and set back to null in onDetach. It serves as the context
     * for dialogs and Picasso loads, so code that can run after detach must not rely on it.
     */
    Context context;

    /**
     * Hold the name and image URL of the last matched location. The listener copies them in and
     * the YES button passes them on. They stay null until a match occurs.
     */
    String locationName;
    String locationImageUrl;
    /**
     * Shared by requestCurrentLocation, which registers the listener; by the listener itself,
     * which unregisters after its first fix; and by onDetach, which unregisters again.
     */
    LocationManager locationManager;
    LocationListener locationListener;

    /**
     * Both onAttach overloads funnel into onAttachToContext, so the context field is set whichever
     * overload the platform invokes. If both run, the same object is simply stored twice.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMembershipCheckInFragment onAttach(Context)...");

        onAttachToContext(context);

    }

    /**
     * Handles hosts that deliver attachment through the deprecated Activity overload. The
     * annotation only silences the deprecation warning.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMembershipCheckInFragment onAttach(Activity)...");

        onAttachToContext(activity);

    }

    /**
     * The single place where the context field is assigned a non-null value.
     */
    private void onAttachToContext(Context context){

        this.context = context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMembershipCheckInFragment onCreate...");

    }

    /**
     * Passes attachToRoot false because the fragment framework adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMembershipCheckInFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_membership_check_in, container, false);
    }

    /**
     * Performs all of the screen's wiring. getJSONObject and getString throw JSONException when a
     * key is missing, and that jumps straight to the catch at the end. In that case every step
     * after the failing lookup is skipped, including button listeners, refreshView and the Yelp
     * prompt.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMembershipCheckInFragment onViewCreated...");

        try {

            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // An off-screen ImageView that serves only as Picasso's target. Once it is loaded, its
            // drawable becomes the container's background. It is final so the callback can reach
            // it.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_membership_check_in_container);

            // Picasso loads asynchronously and reports back through this callback. onError only
            // logs, so the container keeps its layout background when the load fails.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {

                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // A missing key yields an empty string. Blurring therefore happens when the
                    // value is empty or exactly "Y"; any other value, such as "N", sets the image
                    // unblurred.
                    String blurEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    if (blurEnabled.isEmpty() || !blurEnabled.isEmpty() && blurEnabled.equals("Y")) {

                        try {

                            ImageView imageView = backgroundImage;
                            // The blur runs on a quarter-size copy, which has one sixteenth of the
                            // pixels, and the result is scaled back up four times. Example:
                            // 1081x1920 becomes 270x480 after int truncation, then 1080x1920 after
                            // upscaling. Filtering is off in both scalings.
                            Bitmap original = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                            Bitmap scaled = Bitmap.createScaledBitmap(original, (int) (original.getWidth() * 0.25), (int) (original.getHeight() * 0.25), false);
                            Bitmap bitmap = AppManager.getInstance().blurImage(scaled);
                            imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 4.0), (int) (bitmap.getHeight() * 4.0), false));

                            // imageView is the same object as backgroundImage, so its drawable now
                            // holds the upscaled blurred bitmap.
                            frameLayout.setBackground(imageView.getDrawable());

                        } catch (OutOfMemoryError e) {

                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                            // If memory ran out before setImageBitmap ran, backgroundImage still
                            // holds the original unblurred drawable, and that drawable is used
                            // instead.
                            frameLayout.setBackground(backgroundImage.getDrawable());

                        }

                    } else {

                        frameLayout.setBackground(backgroundImage.getDrawable());

                    }

                }
                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Unlike the style lookups below, the logo URL uses getString, so a missing
            // carwashmembership object or key aborts the rest of the setup.
            String logoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");

            ImageView appLogoImage = (ImageView)view.findViewById(R.id.img_car_wash_membership_app_logo);
            Picasso.with(context).load(logoImageUrl).into(appLogoImage);
            locationNoticeText = (TextView)view.findViewById(R.id.text_car_wash_membership_check_in_location_notice);
            locationImage = (ImageView)view.findViewById(R.id.img_car_wash_membership_location);
            userConfirmationText = (TextView)view.findViewById(R.id.text_car_wash_membership_check_in_user_confirmation);
            checkInButton = (Button)view.findViewById(R.id.button_car_wash_membership_check_in);
            yesButton = (Button)view.findViewById(R.id.button_car_wash_membership_check_in_yes);
            noButton = (Button)view.findViewById(R.id.button_car_wash_membership_check_in_no);
            infoMessageText = (TextView)view.findViewById(R.id.text_car_wash_membership_check_in_info_message);

            // optString returns an empty string for missing keys, which skips that override. Only
            // values containing "rgb" are parsed by getColorWithRGB, so a value like "#FF0000" is
            // ignored and the layout color stays.
            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

            if (!carWashMembershipTextColor.isEmpty()) {

                if (carWashMembershipTextColor.indexOf("rgb") >= 0) {

                    // The text color goes to the location notice and confirmation texts only.
                    // infoMessageText keeps its layout color.
                    int color = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);

                    locationNoticeText.setTextColor(color);
                    userConfirmationText.setTextColor(color);

                }

            }

            if (!carWashMembershipButtonColor.isEmpty()) {

                if (carWashMembershipButtonColor.indexOf("rgb") >= 0) {

                    int color = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                    // One drawable instance is shared by the YES and NO buttons. The 8 dp corner
                    // radius is converted to pixels for the current screen density.
                    GradientDrawable buttonDrawable = new GradientDrawable();
                    buttonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    buttonDrawable.setShape(GradientDrawable.RECTANGLE);
                    buttonDrawable.setColor(color);

                    yesButton.setBackground(buttonDrawable);
                    noButton.setBackground(buttonDrawable);

                }

            }

            if (!carWashMembershipActionButtonColor.isEmpty()) {

                if (carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {

                    int color = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);

                    // The Check In button gets its own drawable with the action color, built the
                    // same way as the YES/NO drawable.
                    GradientDrawable actionButtonDrawable = new GradientDrawable();
                    actionButtonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    actionButtonDrawable.setShape(GradientDrawable.RECTANGLE);
                    actionButtonDrawable.setColor(color);

                    checkInButton.setBackground(actionButtonDrawable);

                }

            }

            // The service is fetched through the application-level AppManager, not through the
            // fragment's context.
            locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);

            // Registered on two providers at once, this listener acts on the first fix it receives
            // from either one. After evaluating that fix it unregisters itself. removeUpdates with
            // this listener stops both registrations.
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {

                    Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");

                    // A fix can arrive after the fragment has left its activity. The UI updates
                    // and BaseActivity casts below need the activity, so the listener unregisters
                    // and stops here.
                    if (getActivity() == null) {

                        locationManager.removeUpdates(this);
                        return;

                    }

                    // Locations are scanned in array order, with each entry's coordinates and
                    // radius read as strings.
                    JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");

                    boolean found = false;

                    // These locals shadow the fields of the same names. They reach the fields only
                    // on a match.
                    String locationId = null;
                    String locationName = null;
                    String locationImageUrl = null;
                    String comingSoon = "N";

                    // The loop breaks on the first match, so with overlapping radii the earlier
                    // entry wins. Example: with A at 60 m and radius 100, followed by B at 10 m
                    // and radius 50, A is chosen even though B is closer.
                    for (int i = 0; i < locations.length(); i++) {

                        JSONObject jsonObject = locations.optJSONObject(i);

                        String latitudeStr = jsonObject.optString("latitude");
                        String longitudeStr = jsonObject.optString("longitude");
                        String locationImageUrlStr = jsonObject.optString("locationImageUrl");
                        String locationIdStr = jsonObject.optString("locationId");
                        String locationNameStr = jsonObject.optString("locationName");
                        String comingSoonStr = jsonObject.optString("comingSoon");
                        String detectionRadiusMetersStr = jsonObject.optString("detectionRadiusMeters");

                        // optString never returns null. A missing latitude, longitude or radius
                        // gives an empty string, so such a location is skipped.
                        if (!latitudeStr.isEmpty() && !longitudeStr.isEmpty() && !detectionRadiusMetersStr.isEmpty()) {

                            // The provider name is empty because this Location serves only as a
                            // point for distanceTo, which returns meters.
                            Location locationTemp = new Location("");
                            locationTemp.setLatitude(Double.valueOf(latitudeStr));
                            locationTemp.setLongitude(Double.valueOf(longitudeStr));

                            float distance = location.distanceTo(locationTemp);

                            Log.i("INFO", "Distance from Current Location to Location [" + locationNameStr +
                                    "] at Latitude [" + latitudeStr + "], Longitude [" + longitudeStr + "]" +
                                    " is [" + distance + "] Meters");

                            // Example: a fix 42.5 m away matches a radius of "50" but not "40".
                            if (distance <= Float.valueOf(detectionRadiusMetersStr)) {

                                found = true;

                                locationId = locationIdStr;
                                locationName = locationNameStr;
                                locationImageUrl = locationImageUrlStr;
                                comingSoon = comingSoonStr;

                                break;

                            }

                        }

                    }

                    // A match swaps the screen to the confirmation panel. This also happens for a
                    // coming-soon match, whose branch below calls refreshView and hides the panel
                    // again.
                    if (found) {

                        CarWashMembershipCheckInFragment.this.locationName = locationName;
                        CarWashMembershipCheckInFragment.this.locationImageUrl = locationImageUrl;

                        Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");

                        locationNoticeText.setVisibility(View.VISIBLE);
                        locationImage.setVisibility(View.VISIBLE);
                        userConfirmationText.setVisibility(View.VISIBLE);
                        yesButton.setVisibility(View.VISIBLE);
                        noButton.setVisibility(View.VISIBLE);

                        checkInButton.setVisibility(View.GONE);
                        infoMessageText.setVisibility(View.GONE);

                        // The placeholder drawable shows in locationImage until the location's
                        // image finishes loading.
                        Picasso.with(context).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);

                    }

                    // locationId is assigned only on a match, and optString never returns null, so
                    // this test is equivalent to found.
                    if (locationId != null) {

                        // For a coming-soon location the dialog is shown and the screen resets, so
                        // YES is never offered for it.
                        if (comingSoon.equals("Y")) {

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                            final AlertDialog dialog = alertDialog.create();
                            dialog.setTitle("Sorry!");
                            dialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface eDialog, int which) {

                                    eDialog.dismiss();

                                }
                            });
                            dialog.show();

                            refreshView();

                        } else {

                            // Persisted state is updated only when the matched id differs from the
                            // stored one. Checking in again at the same location shows the panel
                            // but skips everything below.
                            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                            String locationIdOld = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");

                            if (!locationIdOld.equals(locationId)) {

                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("com.brarivio.BrariVio.KEY_LOCATION_ID", locationId);
                                // commit writes synchronously and returns before the Stripe,
                                // OneSignal and activity calls that follow.
                                editor.commit();

                                // A Stripe customer is created only when a publishable key is
                                // configured.
                                if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {

                                    AppManager.getInstance().createStripeCustomerId();

                                }

                                try {

                                    // The matched id is sent as a OneSignal user tag under the key
                                    // "locationId". If building the JSON fails, this is only
                                    // logged and the activity calls below still run.
                                    JSONObject locationIdTag = new JSONObject();
                                    locationIdTag.put("locationId", locationId);

                                    OneSignal.sendTags(locationIdTag);

                                } catch (JSONException e) {

                                    Log.e("ERROR","Exception [" + e.getClass().getSimpleName()
                                            + "] Occurred... Message [" + e.getMessage() + "]");

                                }

                                ((BaseActivity) getActivity()).saveLocationId(locationId);

                                ((BaseActivity) getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                                ((BaseActivity) getActivity()).getMenuItems("com.brarivio.BrariVio.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                                ((BaseActivity) getActivity()).getPushNotificationHistory();

                            }

                        }

                    } else {

                        // The field is cleared in onDetach, so fall back to the activity when the
                        // fragment has detached.
                        Context context;

                        if (CarWashMembershipCheckInFragment.this.context != null) {

                            context = CarWashMembershipCheckInFragment.this.context;

                        } else {

                            context = getActivity();

                        }

                        // The text matches the NO button's dialog, so a failed match and a user's
                        // NO look the same to the user.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                        final AlertDialog dialog = alertDialog.create();
                        dialog.setTitle("Sorry!");
                        dialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface eDialog, int which) {

                                eDialog.dismiss();

                            }
                        });
                        dialog.show();

                        // Resetting re-enables the Check In button, which requestCurrentLocation
                        // disabled, so the user can try again.
                        refreshView();

                    }

                    // Stop Location Updates

                    locationManager.removeUpdates(locationListener);

                }

                // These are required LocationListener methods and are left empty. Provider changes
                // while waiting are ignored, and the request simply stays registered.
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            };

            // Check In starts the permission and location-mode checks. It registers for fixes only
            // when all of them pass.
            checkInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View checkInView) {

                    Log.i("INFO", "Pressed CHECK IN...");

                    checkInView.playSoundEffect(SoundEffectConstants.CLICK);

                    requestCurrentLocation();

                }
            });

            // Passes the name and image URL saved by the listener. The YES button is visible only
            // after a match has set them.
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View yesView) {

                    Log.i("INFO", "Pressed YES...");

                    yesView.playSoundEffect(SoundEffectConstants.CLICK);

                    HashMap<String, String> valuesMap = new HashMap<>();
                    valuesMap.put("com.brarivio.BrariVio.KEY_LOCATION_NAME", locationName);
                    valuesMap.put("com.brarivio.BrariVio.KEY_LOCATION_IMAGE_URL", locationImageUrl);

                    ((TabsActivity) getActivity()).displayFragment("CarWashMembershipSelectService", "", false, valuesMap);

                }
            });

            // NO shows the same not-close-enough dialog as a failed match, then returns the screen
            // to the Check In prompt.
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View noView) {

                    Log.i("INFO", "Pressed NO...");

                    noView.playSoundEffect(SoundEffectConstants.CLICK);

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    final AlertDialog dialog = alertDialog.create();
                    dialog.setTitle("Sorry!");
                    dialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface eDialog, int which) {

                            eDialog.dismiss();

                        }
                    });
                    dialog.show();

                    refreshView();

                }
            });

            // Sets the initial Check In state before any fix is requested.
            refreshView();

            // Receives both the fragment and the context. The manager decides whether a Yelp
            // rating prompt is shown.
            YelpReviewManager yelpReviewManager = new YelpReviewManager(this, context);
            yelpReviewManager.checkDisplayYelpRatingsPrompt();

        } catch (JSONException e) {

            Log.e("ERROR","Exception [" + e.getClass().getSimpleName()
                    + "] Occurred... Message [" + e.getMessage() + "]");

        }

    }

    /**
     * Unregistering here stops fixes from reaching a detached fragment. Clearing context is why
     * the listener's no-match branch falls back to getActivity.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMembershipCheckInFragment onDetach...");

        super.onDetach();

        if (locationManager != null && locationListener != null) {

            locationManager.removeUpdates(locationListener);

        }

        context = null;
    }

    /**
     * Restores the initial state: confirmation panel hidden, Check In shown and enabled, and the
     * default prompt text. The text overwrites the "Requesting Location..." message set by
     * requestCurrentLocation.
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

        checkInButton.setEnabled(true);
        checkInButton.setText("Check In");
        infoMessageText.setText("Tap below when\nyou are ready\nto start your wash!");

    }

    /**
     * Checks run in order: permission, then location services, then high-accuracy mode. Only when
     * all three pass are updates requested. A missing permission triggers a request, and the
     * result comes back through onRequestPermissionsResult, which calls this method again.
     */
    private void requestCurrentLocation() {

        Log.i("INFO", "Request Current Location...");

        boolean accessFineLocationPermissionGranted = false;

        // The permission check uses the application context from AppManager, so it works whether
        // or not the fragment's context field is set.
        if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            accessFineLocationPermissionGranted = true;

        }

        // Both helpers read the same secure setting independently and log their result.
        boolean locationServicesAvailable = isLocationServicesAvailable();
        boolean highAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + accessFineLocationPermissionGranted + "]," +
                " Location Services Available [" + locationServicesAvailable+ "]," +
                " High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");

        if (accessFineLocationPermissionGranted) {

            if (locationServicesAvailable) {

                if (highAccuracyLocationModeEnabled) {

                    // A minimum time and distance of zero ask for every update. Both providers
                    // share the listener, and whichever delivers first decides the check-in.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                    infoMessageText.setText("Requesting Location...");
                    // The button stays disabled until refreshView runs, so it cannot register the
                    // listener again while a request is pending.
                    checkInButton.setEnabled(false);

                } else {

                    displayLocationModeHighAccuracyAlert();

                }

            } else {

                displayLocationServicesAvailableAlert();

            }

        } else {

            // The request code 10000 is matched in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);

        }

    }

    /**
     * Returns false only when the location mode reads as LOCATION_MODE_OFF. If the setting is not
     * found, locationMode stays 0, which equals LOCATION_MODE_OFF, so the result is false.
     */
    private boolean isLocationServicesAvailable() {

        boolean locationServicesAvailable = false;

        int locationMode = 0;

        try {

            locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);

            Log.i("INFO", "Location Mode Detected [" + locationMode + "]");

        }catch (Settings.SettingNotFoundException e) {

            Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");

        }

        if (locationMode != Settings.Secure.LOCATION_MODE_OFF)
            locationServicesAvailable = true;

        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");

        return locationServicesAvailable;

    }

    /**
     * Returns true only for LOCATION_MODE_HIGH_ACCURACY. The not-off test is already implied by
     * that equality. Example: battery-saving mode gives false, and requestCurrentLocation shows
     * the high-accuracy alert.
     */
    private boolean isHighAccuracyLocationModeEnabled() {

        boolean highAccuracyLocationModeEnabled = false;

        int locationMode = 0;

        try {

            locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);

            Log.i("INFO", "Location Mode Detected [" + locationMode + "]");

        }catch (Settings.SettingNotFoundException e) {

            Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");

        }

        if (locationMode != Settings.Secure.LOCATION_MODE_OFF &&
                locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
            highAccuracyLocationModeEnabled = true;

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");

        return highAccuracyLocationModeEnabled;

    }

    /**
     * The OK button dismisses the dialog and opens the system location settings. Back on this
     * screen, the user has to tap Check In again.
     */
    private void displayLocationServicesAvailableAlert() {

        Log.i("INFO", "Display Location Services Available Alert...");

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        final AlertDialog dialog = alertDialog.create();
        dialog.setTitle("Turn on Location Services");
        dialog.setMessage("In order to use our services with this app," +
                " please turn on Location Services and change your Location Mode" +
                " to \"High accuracy\" in Settings and return back to this screen.");
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface eDialog, int which) {

                eDialog.dismiss();

                // Take user straight to Settings...

                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);

            }
        });
        dialog.show();

    }
    /**
     * Shown when location is on but not in high-accuracy mode. OK opens the same location settings
     * screen.
     */
    private void displayLocationModeHighAccuracyAlert() {

        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        final AlertDialog dialog = alertDialog.create();
        dialog.setTitle("Set Location Mode to High Accuracy");
        dialog.setMessage("In order to use our services with this app," +
                " please change your Location Mode" +
                " to \"High accuracy\" in Settings and return back to this screen.");
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface eDialog, int which) {

                eDialog.dismiss();

                // Take user straight to Settings...

                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);

            }
        });
        dialog.show();

    }

    /**
     * Only the 10000 request is handled. An empty grantResults array counts as a denial. On a
     * grant, requestCurrentLocation runs again, passes the permission check and continues to the
     * location-mode checks.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        if (requestCode == 10000) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");

                requestCurrentLocation();

            } else {

                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                // On denial the dialog's OK opens the location source settings screen, and the
                // user must tap Check In again later.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                final AlertDialog dialog = alertDialog.create();
                dialog.setTitle("Cannot Access Your Location");
                dialog.setMessage("We need to access your current location" +
                        " in order to verify you are at the wash." +
                        " Please turn on Location Services for this app under Settings and retry.");
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface eDialog, int which) {

                        eDialog.dismiss();

                        // Take user straight to Settings...

                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);

                    }
                });
                dialog.show();

            }

        }

    }

}
