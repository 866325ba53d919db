/*
 * Builds a contact screen for one store location, chosen by the id passed in the fragment
 * arguments. onViewCreated does all the setup in one pass. It reads the shared app content JSON
 * held by AppManager, loads and may blur a background image, and finds the matching entry in the
 * locations array. It then shows or hides a map, address, phone, hours, email and website row
 * depending on which values that entry holds, and most visible rows open another app when tapped.
 * A button saves the location as the preferred one in shared preferences, asks TabsActivity to
 * reload content, then redraws itself through refreshMakePreferredLocationButton, which compares
 * the saved id with locationId.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.onesignal.OneSignal;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the platform android.app.Fragment, so the map is a platform MapFragment added through
 * getChildFragmentManager rather than a support-library fragment.
 */
public class ContactFragment extends Fragment {

    /**
     * Id of the location on screen; set from the arguments in onViewCreated and read later by the
     * preferred-location click handler and by refreshMakePreferredLocationButton, so both compare
     * against the same value.
     */
    String locationId;
    /**
     * Host set in onAttach and cleared in onDetach; the styling calls and the button refresh pass
     * it to AppManager and ContextCompat, so they rely on the fragment being attached when they
     * run.
     */
    Context context;
    /**
     * Stays null unless a map was created in onViewCreated, which lets onResume skip forwarding
     * when no map is shown.
     */
    MapFragment mapFragment = null;
    /**
     * Kept as a field so the Picasso callback, which can run after onViewCreated has returned, can
     * still set the background on it.
     */
    FrameLayout frameLayout;
    /**
     * A field rather than a local because refreshMakePreferredLocationButton restyles it both
     * during setup and after each tap.
     */
    Button makePreferredLocationButton;

    /**
     * Both onAttach overloads feed the same helper, so whichever one the platform calls, context
     * is set before onViewCreated uses it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside ContactFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Deprecated Activity form, kept for hosts that still call it; it does the same work as the
     * Context form, and running both only stores the same host twice.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside ContactFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside ContactFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside ContactFragment onCreateView...");
        // Inflates with attachToRoot false because the framework adds the returned view to
        // container itself.
        return inflater.inflate(R.layout.fragment_contact, container, false);
    }

    /**
     * All wiring happens here in a fixed order; a JSONException from any required read (locations,
     * styles, app, appName, viewBackgroundImageUrl) jumps to the catch at the end, so every step
     * after the failing read is skipped and those views keep their layout defaults.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside ContactFragment onViewCreated...");

        try {

            // Get HashMap from Bundle
            Bundle bundleParametersMap = getArguments();
            // The arguments must carry a serializable HashMap under BUNDLE_PARAMETERS_MAP; the
            // same map is handed back unchanged to TabsActivity by the back button.
            final HashMap<String, String> parametersMap = (HashMap<String, String>) bundleParametersMap.getSerializable("BUNDLE_PARAMETERS_MAP");
            final String sourceLocationId = parametersMap.get("com.brarivio.BrariVio.KEY_SELECTED_LOCATION_ID");
            // Copied to the field so the click listener and refreshMakePreferredLocationButton can
            // still see it after this method returns.
            locationId = sourceLocationId;

            // Configure Number of Locations
            JSONArray locationsArray = AppManager.getInstance().appContent.getJSONArray("locations");
            // Only the count is kept: it picks the back button target and decides whether the
            // preferred-location button is shown.
            final int locationCount = locationsArray.length();

            // Set Background Image from URL
            String viewBackgroundImageURL = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            final String backgroundImageUrl = viewBackgroundImageURL;
            // Picasso loads into an ImageView that is never added to the layout; it only holds the
            // downloaded drawable so the drawable can be moved onto frameLayout as its background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = view.findViewById(R.id.fragment_contact_container);
            // Loading is asynchronous, so the background appears only when onSuccess runs; on
            // failure the container keeps whatever background the layout gives it.
            Picasso.with(view.getContext()).load(viewBackgroundImageURL).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    // Configure Blur Background
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blurs when the style value is missing or empty, or is "Y"; any other value,
                    // such as "N", sets the image unblurred.
                    if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
                        try {
                            // Blur the Bitmap
                            ImageView imageView = backgroundImage;
                            // Get Bitmap from Drawable
                            Bitmap sourceBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                            // Scale Down the Bitmap for Memory Performance During Blur Operation
                            double scaleFactor = 0.25;
                            // Blurring a quarter-size copy cuts memory and work: a 1000x800 bitmap
                            // becomes 250x200, is blurred, then scaled by 1/0.25 back to 1000x800.
                            // The int casts truncate, so an odd width such as 1001 becomes 250 and
                            // returns as 1000.
                            Bitmap smallBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int)(sourceBitmap.getWidth() * scaleFactor), (int)(sourceBitmap.getHeight() * scaleFactor), false);
                            Bitmap blurredSmallBitmap = AppManager.getInstance().blurImage(smallBitmap);
                            Bitmap blurredBitmap = Bitmap.createScaledBitmap(blurredSmallBitmap, (int)(blurredSmallBitmap.getWidth() / scaleFactor), (int)(blurredSmallBitmap.getHeight() / scaleFactor), false);
                            imageView.setImageBitmap(blurredBitmap);
                            // Add Blurred Drawable to Background
                            frameLayout.setBackground(imageView.getDrawable());
                        } catch (OutOfMemoryError e) {
                            // Either bitmap allocation above can run out of memory; catching the
                            // Error lets the screen still show the original unblurred drawable.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            // Fall Back to Default Background Image (Unblurred)
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        // Set Background Image Without Blurring
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }
                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Get App Name
            JSONObject appJSON = AppManager.getInstance().appContent.getJSONObject("app");
            // Read here so the map callback can use it as the marker title.
            final String appName = appJSON.getString("appName").toString();

            // Configure Title Appearance
            TextView titleTextView = view.findViewById(R.id.top_toolbar_contact_title);
            // Configure Toolbar Title String Value
            titleTextView.setText(getArguments().getString("MENU_ITEM_TITLE"));

            // Configure Back Image Button
            ImageView backImageView = view.findViewById(R.id.img_contact_back_button);
            // Back leads to the Locations tab when there are several locations and to More when
            // there are one or none, e.g. locationCount 3 gives Locations and 1 gives More.
            backImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK");
                    // Sound effect 0 is SoundEffectConstants.CLICK, the same tap sound every
                    // listener in this class plays.
                    view.playSoundEffect(0);
                    // Display Fragment for Selected Tab
                    String tabItemTitle1 = "Locations";
                    String tabItemTitle2 = "Locations";
                    if (locationCount <= 1) {
                        tabItemTitle1 = "More";
                        tabItemTitle2 = "More";
                    }
                    ((TabsActivity) getActivity()).displayFragment(tabItemTitle1, tabItemTitle2, false, parametersMap);
                }
            });
            // Visibility comes from INCLUDE_BACK_BUTTON, which getBoolean reads as false when
            // absent, so the listener above only matters when the caller asked for the button.
            backImageView.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);
            // AppManager styling uses context, so this and the navigation bar call below depend on
            // onAttach having run.
            AppManager.getInstance().configureBackButtonImage(context, backImageView);

            // Configure Navigation Bar Appearance
            RelativeLayout topToolbarRelativeLayout = view.findViewById(R.id.top_toolbar_contact);
            AppManager.getInstance().configureNavigationBarAppearance(context, topToolbarRelativeLayout, titleTextView, backImageView);

            // Locate Selected Location Data
            String latitude = null;
            String longitude = null;
            String address = null;
            String phoneNumber = null;
            String hours = null;
            String emailAddress = null;
            String locationWebAddress = null;
            JSONArray locationArray = AppManager.getInstance().appContent.getJSONArray("locations");
            // Linear search that stops at the first match, so with duplicate ids only the earliest
            // entry is used.
            for (int j = 0; j < locationArray.length(); j++) {
                JSONObject locationJSON = locationArray.getJSONObject(j);
                // This local shadows the field of the same name; the comparison uses
                // sourceLocationId, which holds the same value as the field.
                String locationId = locationJSON.optString("locationId");
                if (locationId.equals(sourceLocationId)) {
                    // optString turns a JSON null into the text "null" and a missing key into an
                    // empty string, which is why the checks below compare with "null" rather than
                    // testing for Java null.
                    latitude = locationJSON.optString("latitude");
                    longitude = locationJSON.optString("longitude");
                    address = locationJSON.optString("address");
                    phoneNumber = locationJSON.optString("phoneNumber");
                    hours = locationJSON.optString("hours");
                    emailAddress = locationJSON.optString("emailAddress");
                    locationWebAddress = locationJSON.optString("locationWebAddress");
                    break;
                }
            }

            // Initialize Google Maps Determine status of Google Play Services
            boolean googlePlayServicesExist = true;
            // Any status other than SUCCESS, including one the user could resolve by updating Play
            // Services, takes the placeholder branch below.
            int playServicesStatusValue = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            if (playServicesStatusValue == ConnectionResult.SUCCESS) {
                googlePlayServicesExist = true;
            } else { /* Google Play Services Do Not Exist */
                googlePlayServicesExist = false;
            }
            final boolean playServicesExist = googlePlayServicesExist;
            Log.i("INFO", "Google Play Services Available [" + playServicesExist + "]");
            FrameLayout googleMapContainer = view.findViewById(R.id.google_map_container);
            if (googlePlayServicesExist) {
                Log.i("INFO", "Latitude [" + latitude + "], Longitude [" + longitude + "]");
                // Display a Map on Screen if the Longitude and Latitude values are not null
                if (!"null".equals(latitude) && !"null".equals(longitude)) {
                    googleMapContainer.setVisibility(View.VISIBLE);
                    final String finalLatitude = latitude;
                    final String finalLongitude = longitude;
                    mapFragment = MapFragment.newInstance();
                    // The child fragment manager ties the map's lifecycle to this fragment, and
                    // replace leaves a single map even if the container already held a fragment.
                    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.google_map_container, mapFragment);
                    fragmentTransaction.commit();
                    // Not retained, so a configuration change rebuilds the map together with this
                    // fragment.
                    mapFragment.setRetainInstance(false);
                    // getMapAsync delivers the map later on the main thread; finalLatitude and
                    // finalLongitude exist because the originals are reassigned and the anonymous
                    // callback can only capture effectively final locals.
                    mapFragment.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            Log.i("INFO", "Map is Ready");
                            LatLng latLng = new LatLng(Double.valueOf(finalLatitude), Double.valueOf(finalLongitude));
                            // Centers the camera on the point at zoom 15 and adds one marker
                            // titled with the app name.
                            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(latLng).zoom((float) 15.0).build()));
                            googleMap.addMarker(new MarkerOptions().position(latLng).title(appName));
                            // Configure Zoom/Pan Controls
                            googleMap.getUiSettings().setCompassEnabled(true);
                            googleMap.getUiSettings().setMapToolbarEnabled(true);
                            googleMap.getUiSettings().setZoomControlsEnabled(true);
                        }
                    });
                } else { /* No Latitude or Longitude Values Exist */
                    googleMapContainer.setVisibility(View.GONE);
                }
            } else { /* Google Play Services Do Not Exist */
                // Without Play Services the container keeps its layout visibility and receives a
                // center-cropped placeholder picture in place of a map.
                ImageView imageView = new ImageView(context);
                imageView.setImageResource(R.drawable.placeholder_map);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                googleMapContainer.addView(imageView);
            }

            // Address
            Log.i("INFO", "Address [" + address + "]");
            RelativeLayout addressRelativeLayout = view.findViewById(R.id.address_container);
            // Each row below follows the same rule: a JSON null value hides its container,
            // anything else shows the text and, except for hours, installs a tap handler.
            if (!"null".equals(address)) {
                addressRelativeLayout.setVisibility(View.VISIBLE);
                TextView addressTextView = view.findViewById(R.id.text_address_body);
                addressTextView.setText(address);
                final String sAddress = address;
                addressRelativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed Address [" + sAddress + "]");
                        view.playSoundEffect(0);
                        try {
                            // The address is URL-encoded as UTF-8 so spaces and commas survive in
                            // the query; encoding failures and a missing app for the view intent,
                            // whose ActivityNotFoundException is an Exception, are caught and only
                            // logged.
                            String url = "http://maps.google.com/?q=" + URLEncoder.encode(sAddress, "UTF-8");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        } catch (Exception e) {
                            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                        }
                    }
                });
            } else { /* No Address Value Exists */
                addressRelativeLayout.setVisibility(View.GONE);
            }

            // Phone Number
            Log.i("INFO", "Phone Number [" + phoneNumber + "]");
            RelativeLayout phoneNumberRelativeLayout = view.findViewById(R.id.phone_number_container);
            if (!"null".equals(phoneNumber)) {
                phoneNumberRelativeLayout.setVisibility(View.VISIBLE);
                TextView phoneNumberTextView = view.findViewById(R.id.text_phone_number_body);
                phoneNumberTextView.setText(phoneNumber);
                final String sPhoneNumber = phoneNumber;
                phoneNumberRelativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed Phone Number [" + sPhoneNumber + "]");
                        view.playSoundEffect(0);
                        // ACTION_DIAL only fills the dialer with the number; the user still places
                        // the call, so no call permission is involved.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + sPhoneNumber));
                        startActivity(intent);
                    }
                });
            } else { /* No Phone Number Value Exists */
                phoneNumberRelativeLayout.setVisibility(View.GONE);
            }

            // Hours
            Log.i("INFO", "Hours [" + hours + "]");
            RelativeLayout hoursRelativeLayout = view.findViewById(R.id.hours_container);
            // Hours are display-only; this row gets no click listener.
            if (!"null".equals(hours)) {
                hoursRelativeLayout.setVisibility(View.VISIBLE);
                TextView hoursTextView = view.findViewById(R.id.text_hours_body);
                hoursTextView.setText(hours);
            } else { /* No Hours Value Exists */
                hoursRelativeLayout.setVisibility(View.GONE);
            }

            // Email Address
            Log.i("INFO", "Email Address [" + emailAddress + "]");
            RelativeLayout emailRelativeLayout = view.findViewById(R.id.email_container);
            if (!"null".equals(emailAddress)) {
                emailRelativeLayout.setVisibility(View.VISIBLE);
                TextView emailTextView = view.findViewById(R.id.text_email_body);
                emailTextView.setText(emailAddress);
                final String sEmailAddress = emailAddress;
                emailRelativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed Email [" + sEmailAddress + "]");
                        view.playSoundEffect(0);
                        // The address goes in EXTRA_EMAIL as a one-element array, the form that
                        // extra expects, and the chooser lets the user pick the mail app.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/email");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {sEmailAddress});
                        startActivity(Intent.createChooser(intent, "Send Email"));
                    }
                });
            } else { /* No Email Address Value Exists */
                emailRelativeLayout.setVisibility(View.GONE);
            }

            // Check for Hiding Email
            String hideContactUsEmail = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideContactUsEmail");
            // Runs after the email row setup, so "Y" here hides the row even when the location has
            // an address; any other value, including empty, leaves the row as set above.
            if (!hideContactUsEmail.isEmpty() && hideContactUsEmail.equals("Y")) {
                emailRelativeLayout.setVisibility(View.GONE);
            }

            // Web Address
            final String sWebAddress = locationWebAddress;
            Log.i("INFO", "Web Address [" + sWebAddress + "]");
            RelativeLayout liveWebsiteRelativeLayout = view.findViewById(R.id.website_container);
            if (!"null".equals(sWebAddress)) {
                liveWebsiteRelativeLayout.setVisibility(View.VISIBLE);
                TextView liveWebsiteTextView = view.findViewById(R.id.text_website_body);
                liveWebsiteTextView.setText(sWebAddress);
                liveWebsiteRelativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.playSoundEffect(0);
                        String webAddress = sWebAddress;
                        if (!webAddress.startsWith("http")) {
                            webAddress = "http://" + webAddress;
                        }
                        Log.i("INFO", "Pressed Web Address [" + webAddress + "]");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(webAddress));
                        startActivity(intent);
                    }
                });
            } else { /* No Web Address Value Exists */
                liveWebsiteRelativeLayout.setVisibility(View.GONE);
            }

            // Configure Make Preferred Location Button
            makePreferredLocationButton = view.findViewById(R.id.button_make_preferred_location);
            // Step order matters: commit writes the preference before returning, so the refresh at
            // the end reads the new id and shows the button in its already-preferred state.
            makePreferredLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed MAKE PREFERRED LOCATION Button");
                    view.playSoundEffect(0);

                    // Store the Selected Location Id as a Preference
                    SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
                    editor.putString("com.brarivio.BrariVio.KEY_LOCATION_ID", locationId);
                    editor.commit();

                    // Create Stripe Customer Id
                    if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                        // Stripe Publishable Key is Not Blank and Therefore is Valid
                        AppManager.getInstance().createStripeCustomerId();
                    }

                    // Update OneSignal Tags
                    try {
                        // Tags the push notification user with the location id; a JSONException
                        // only skips the tag update, and the TabsActivity refresh calls after it
                        // still run.
                        JSONObject tags = new JSONObject();
                        tags.put("locationId", locationId);
                        OneSignal.sendTags(tags);
                    } catch (JSONException e) {
                        Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                    }

                    // Save the Selected Location Id
                    ((TabsActivity) getActivity()).saveLocationId(locationId);

                    // Refresh App Content and Displays Content in Tabs Menu
                    ((TabsActivity) getActivity()).getAppContent("com.brarivio.BrariVio.SOURCE_UPDATED_LOCATION_REFRESH");

                    // Refresh Menu Items
                    ((TabsActivity) getActivity()).getMenuItems("com.brarivio.BrariVio.SOURCE_UPDATED_LOCATION_REFRESH");

                    // Refresh Push Notification History
                    ((TabsActivity) getActivity()).getPushNotificationHistory();

                    // Refresh Make Preferred Location Button
                    refreshMakePreferredLocationButton();
                }
            });

            // Exactly one location hides the button since there is nothing to choose; zero or
            // several locations show it in its current state.
            if (locationCount == 1) {
                makePreferredLocationButton.setVisibility(View.GONE);
            } else {
                refreshMakePreferredLocationButton();
            }

            /*
             * Translate Screen Text to Locale Language if Translations Content Exists
             */
            TextView addressTitleTextView = (TextView) view.findViewById(R.id.text_address_title);
            TextView addressActionTextView = (TextView) view.findViewById(R.id.text_address_action);
            TextView phoneTitleTextView = (TextView) view.findViewById(R.id.text_phone_number_title);
            TextView phoneActionTextView = (TextView) view.findViewById(R.id.text_phone_number_action);
            TextView hoursTitleTextView = (TextView) view.findViewById(R.id.text_hours_title);
            TextView emailTitleTextView = (TextView) view.findViewById(R.id.text_email_title);
            TextView emailActionTextView = (TextView) view.findViewById(R.id.text_email_action);
            TextView websiteTitleTextView = (TextView) view.findViewById(R.id.text_website_title);
            TextView websiteActionTextView = (TextView) view.findViewById(R.id.text_website_action);
            // Each label is replaced by the text AppManager.getLocalizedString returns for its
            // key, overriding the layout's text.
            addressTitleTextView.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CONTACT_FRAGMENT_ADDRESS"));
            addressActionTextView.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CONTACT_FRAGMENT_GET_DIRECTIONS"));
            phoneTitleTextView.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CONTACT_FRAGMENT_PHONE"));
            phoneActionTextView.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CONTACT_FRAGMENT_CALL_US"));
            hoursTitleTextView.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CONTACT_FRAGMENT_HOURS"));
            emailTitleTextView.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CONTACT_FRAGMENT_EMAIL"));
            emailActionTextView.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CONTACT_FRAGMENT_EMAIL_US"));
            websiteTitleTextView.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CONTACT_FRAGMENT_WEBSITE"));
            websiteActionTextView.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CONTACT_FRAGMENT_OPEN"));

            // Check for Button Font Family
            AppManager.getInstance().configureActionButtonFont(context, makePreferredLocationButton);

        } catch (JSONException je) {
            // Parse errors are only logged; the screen stays partly set up and nothing retries.
            Log.e("ERROR", "Exception Occurred... Message [" + je.getMessage() + "]");
        }

    }

    /**
     * Forwards resume to the map, when one was created, after the framework's own resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i("INFO", "Inside ContactFragment onResume...");
        if (mapFragment != null) {
            mapFragment.onResume();
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside ContactFragment onDetach...");
        super.onDetach();
        // Dropping the host reference here means the styling and refresh code that uses context
        // works again only after the next attach.
        context = null;
    }


    /**
     * When the saved id equals locationId, the button becomes a disabled already-preferred button;
     * otherwise it is enabled, with a top-to-bottom gradient when both style colors pass the rgb
     * test or the stock drawable when either fails. With nothing saved, the default empty string
     * matches only an empty locationId.
     */
    private void refreshMakePreferredLocationButton() {
        Log.i("INFO", "Refresh Make Preferred Location Button");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String preferredLocationId = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID", "");

        // Check for Gradient Text Button Style
        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        // Check for Unavailable RGB String Values
        boolean topLeftRgbValueAvailable = true;
        boolean bottomRightRgbValueAvailable = true;
        // A color counts only if it contains "rgb"; e.g. "rgb(10,20,30)" passes, while a hex
        // value, an empty string or the text "null" fails and leads to the stock drawable.
        if (buttonEnabledBackgroundColorTopLeft == null || "null".equals(buttonEnabledBackgroundColorTopLeft) || buttonEnabledBackgroundColorTopLeft.isEmpty() || buttonEnabledBackgroundColorTopLeft.indexOf("rgb") < 0) {
            topLeftRgbValueAvailable = false;
        }
        if (buttonEnabledBackgroundColorBottomRight == null || "null".equals(buttonEnabledBackgroundColorBottomRight) || buttonEnabledBackgroundColorBottomRight.isEmpty() || buttonEnabledBackgroundColorBottomRight.indexOf("rgb") < 0) {
            bottomRightRgbValueAvailable = false;
        }

        // The disabled state keeps the button from running the save and refresh sequence again for
        // a location that is already preferred.
        if (preferredLocationId.equals(locationId)) { /* Already Previously Saved */
            makePreferredLocationButton.setText("This Is Your Preferred Location");
            makePreferredLocationButton.setEnabled(false);
            makePreferredLocationButton.setBackground(ContextCompat.getDrawable(context, R.drawable.button_onboarding_no));
        } else {
            makePreferredLocationButton.setText("Make This Preferred Location");
            makePreferredLocationButton.setEnabled(true);
            if (topLeftRgbValueAvailable == true && bottomRightRgbValueAvailable == true) {
                int startColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
                int endColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);
                int[] colors = {startColor, endColor};
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                // The corner radius is 8 dp converted to pixels by AppManager, so the rounding
                // looks the same across screen densities.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                makePreferredLocationButton.setBackground(gradientDrawable);
            } else {
                makePreferredLocationButton.setBackground(ContextCompat.getDrawable(context, R.drawable.button_onboarding));
            }
        }
    }


}
