/*
 * Shows a list of network locations from the JSON content kept in the AppManager singleton, sorted
 * by distance from the user's current position, each row opening a detail screen. onCreate
 * restores that JSON from the saved bundle if needed, wires the back and map buttons, builds a
 * one-shot location listener, asks for the device location and draws the list once with default
 * distances. requestCurrentLocation checks the permission, whether location is on and whether
 * high-accuracy mode is set, and shows a dialog for the first check that fails. When a fix arrives
 * the listener stops updates and refreshView rebuilds, re-sorts and redisplays the list. The
 * permission result callback calls requestCurrentLocation again when request code 10000 is
 * granted.
 */
package com.brarivio.BrariVio.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkAppLocationsActivity extends BaseActivity {

    /**
     * Cleared and refilled on every refreshView; the adapter built there is given this same list
     * object.
     */
    ArrayList<NetworkAppLocation> locations = new ArrayList<NetworkAppLocation>();
    /**
     * Stays null until the listener gets a fix; while null, refreshView gives every location the
     * 10000000 m default distance.
     */
    Location userCurrentLocation = null;
    Context context;

    ListView listView;
    TextView infoMessage;

    LocationManager locationManager;
    /**
     * One listener object is registered for both providers, so a single removeUpdates call on it
     * cancels both.
     */
    LocationListener locationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_app_locations);

        Log.i("", "Inside NetworkAppLocationsActivity onCreate...");
        context = this;

        // A non-null bundle means the activity is being recreated; the JSON saved by
        // onSaveInstanceState is parsed back only when the singleton no longer holds content, so
        // newer in-memory content is never overwritten.
        if (savedInstanceState != null) {
            try {
                Log.i("INFO", "AppManager.networkAppContent null [" + (AppManager.getInstance().networkAppContent == null) + "], JSON_NETWORK_APP_CONTENT null [" + (savedInstanceState.getString("JSON_NETWORK_APP_CONTENT") == null) + "]");
                if (AppManager.getInstance().networkAppContent == null && savedInstanceState.getString("JSON_NETWORK_APP_CONTENT") != null) {
                    AppManager.getInstance().networkAppContent = new JSONObject(savedInstanceState.getString("JSON_NETWORK_APP_CONTENT"));
                }
            } catch (JSONException e) {
                // A parse failure is only logged, so refreshView then runs with whatever the
                // singleton holds.
                Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
            }
        } // End of (savedInstanceState != null)

        // Set BACK button Click Event
        ImageView imgBackButton = (ImageView)findViewById(R.id.img_network_app_locations_back_button);
        imgBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // Always starts the summary screen instead of finishing, so this screen stays on
                // the back stack under the new one.
                Intent intent = new Intent(AppManager.getInstance(), NetworkAppSummaryActivity.class);
                startActivity(intent);
            }
        });

        // Hide the BACK button when neither an app nor a location has been selected
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sAppIdSelected = sharedPreferences.getString("com.brarivio.BrariVio.KEY_APP_ID_SELECTED","");
        String sLocationIdSelected = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID_SELECTED", "");
        // Both keys default to "", so the button is hidden only when neither an app id nor a
        // location id has been stored.
        if (sAppIdSelected.isEmpty() && sLocationIdSelected.isEmpty())
            imgBackButton.setVisibility(View.GONE);
        else
            imgBackButton.setVisibility(View.VISIBLE);

        // Set MAP BUTTON Click Event
        ImageView imgMapButton = (ImageView)findViewById(R.id.img_network_app_locations_map);
        imgMapButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed LOCATIONS MAP");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                Intent intent = new Intent(AppManager.getInstance(), NetworkAppLocationsMapActivity.class);
                startActivity(intent);
            }
        });

        listView = (ListView) findViewById(R.id.listview_network_app_locations);
        infoMessage = (TextView) findViewById(R.id.text_network_app_locations_info_message);

        // Retrieve handle to LocationManager
        locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);

        // Define location listener to receive updates
        locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");
                userCurrentLocation = location;
                // Unregistering on the first fix makes this a one-shot request: whichever of the
                // network or GPS providers answers first supplies the location, and later fixes
                // are ignored.
                locationManager.removeUpdates(locationListener);
                // Redraws the list so the distances and the order reflect the new location.
                refreshView();
            }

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

        // Request Current Location if not already determined
        if (userCurrentLocation == null)
            requestCurrentLocation();

        // Draws the list at once with default distances; the listener redraws it later if a fix
        // arrives.
        refreshView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Runs before the activity can be destroyed; the JSON goes into the bundle as a string
        // because a JSONObject cannot be put in it directly.
        super.onSaveInstanceState(outState);
        Log.i("INFO", "Inside NetworkAppLocationsActivity onSaveInstanceState...");
        // Save the JSON content in the bundle so it could be retrieved at onCreate() later
        if (AppManager.getInstance().networkAppContent != null)
            outState.putString("JSON_NETWORK_APP_CONTENT", AppManager.getInstance().networkAppContent.toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i("INFO", "Inside NetworkAppLocationsActivity onRestoreInstanceState...");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("INFO", "Inside NetworkAppLocationsActivity onStart...");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("INFO", "Inside NetworkAppLocationsActivity onResume...");
    }

    @Override
    protected void onStop() {
        Log.i("INFO", "Inside NetworkAppLocationsActivity onStop...");
        super.onStop();
    }

    /**
     * Rebuilds the list from AppManager's networkAppContent "locations" array on each call, from
     * onCreate and again after a location fix, so it relies on that content having been loaded.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View");

        // Clear the location array, to add new ones
        locations.clear();

        JSONArray jsonLocations = AppManager.getInstance().networkAppContent.optJSONArray("locations");
        for (int i=0; i < jsonLocations.length(); i++) {
            JSONObject jsonLocation = jsonLocations.optJSONObject(i);
            String appId = jsonLocation.optString("appId");
            String locationId = jsonLocation.optString("locationId");
            String locationImageUrl = jsonLocation.optString("imageUrl");
            String locationName = jsonLocation.optString("locationName");
            String address = jsonLocation.optString("address");
            String city = jsonLocation.optString("city");
            String state = jsonLocation.optString("state");
            String latitude = jsonLocation.optString("latitude");
            String longitude = jsonLocation.optString("longitude");
            String testOnly = jsonLocation.optString("testOnly");
            // This value doubles as a marker: the adapter compares distanceMeters to exactly
            // 10000000 to decide whether to hide the distance text, so both places must change
            // together.
            double distanceMeters = 10000000; // Worst case distance to be used as default, if  actual distance cannot be calculated

            // Calculate the distance from the User Current Location to the Network Location
            if (!latitude.isEmpty() && !longitude.isEmpty() && userCurrentLocation != null) {
                Location networkLocation = new Location("");
                networkLocation.setLatitude(Double.valueOf(latitude));
                networkLocation.setLongitude(Double.valueOf(longitude));
                // Location.distanceTo returns the approximate distance in metres, as a float
                // widened to double here.
                distanceMeters = userCurrentLocation.distanceTo(networkLocation);
            }
            // Only entries whose testOnly is exactly "N" are listed; a missing testOnly reads as
            // "" and is left out.
            if (testOnly.equals("N"))
                locations.add(new NetworkAppLocation(appId, locationId, locationImageUrl, locationName, address, city, state, distanceMeters));
        } // End of jsonLocation for

        // Sorts nearest first using compareTo below; Collections.sort is stable, so locations that
        // compare equal keep their JSON order.
        Collections.sort(locations);

        // Save the List View position
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        // The first visible row's offset from the top padding, for example -40 when the row is
        // scrolled 40 px up; 0 when the list has no children yet.
        int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

        // A new adapter is built on each refresh around the shared locations list.
        NetworkAppLocationArrayAdapter networkAppLocationArrayAdapter = new NetworkAppLocationArrayAdapter(this, R.layout.list_row_network_app_location, locations);
        listView.setAdapter(networkAppLocationArrayAdapter);
        networkAppLocationArrayAdapter.notifyDataSetChanged();

        // Now update the list view selected position with the value we saved earlier
        listView.setSelectionFromTop(index, top);

        // Show the info message when there are no locations to list
        if (locations.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Car Washes\nAvailable");
        }
    }

    /**
     * Checks run in a fixed order, permission, then location services on, then high-accuracy mode,
     * and only the first failing check produces a dialog; updates are requested only when all
     * three pass.
     */
    private void requestCurrentLocation() {
        Log.i("INFO", "Request Current Location");

        // Check if we have permission to use Location Services in the app
        boolean bFineLocationPermissionGranted = (ContextCompat.checkSelfPermission(AppManager.getInstance(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        // Check if Location Services are turned on
        boolean bLocationServicesAvailable = isLocationServicesAvailable();

        // Check if Location Mode is set to High accuracy
        boolean bHighAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + bFineLocationPermissionGranted + "], Location Services Available [" + bLocationServicesAvailable + "], High Accuracy Location Mode Enabled [" + bHighAccuracyLocationModeEnabled + "]");

        // Take the appropriate action based on the flags
        if (bFineLocationPermissionGranted) {
            if (bLocationServicesAvailable) {
                if (bHighAccuracyLocationModeEnabled) {
                    // Register the listener with the Location Manager to receive location updates
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,     0, 0, locationListener);
                    Log.i("INFO", "Requesting Location...");
                } else { // Not Location Mode High Accuracy
                    displayLocationModeHighAccuracyAlert();
                } // End of Inner if/else
            } else { // Location Services Not Available
                displayLocationServicesAvailableAlert();
            } // End of Outer if/else
        } else { // ACCESS_FINE_LOCATION permission not granted
            // The system permission prompt appears only after the user answers Yes here; No just
            // closes the dialog, and the list keeps default distances.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setTitle("Find the Closest Location?");
            alertDialog.setMessage("We can show you the locations that are closest to you if you turn on location services for this app. Would you like to find the closest location?");
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Request permission from user
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
                }
            });
            alertDialog.show();
        } // End of Outer if/else
    }

    /**
     * Returns true for any location mode other than off; if the setting cannot be read,
     * locationMode keeps its LOCATION_MODE_OFF default and the result is false.
     */
    private boolean isLocationServicesAvailable() {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        boolean bLocationServicesAvailable = false;
        try {
            locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
            Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
        } catch (Settings.SettingNotFoundException ex) {
            Log.e("ERROR", "Error Getting Location Mode [" + ex.getMessage() + "]");
        }
        if (locationMode != Settings.Secure.LOCATION_MODE_OFF)
            bLocationServicesAvailable = true;

        Log.i("INFO", "Location Services Available [" + bLocationServicesAvailable + "]");
        return bLocationServicesAvailable;
    } // End of isLocationServicesAvailable

    /**
     * Returns true only when the mode is exactly LOCATION_MODE_HIGH_ACCURACY, so battery-saving
     * and sensors-only modes lead to the high-accuracy alert; an unreadable setting also gives
     * false.
     */
    private boolean isHighAccuracyLocationModeEnabled() {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        boolean bHighAccuracyLocationModeEnabled = false;
        try {
            locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
            Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
        } catch (Settings.SettingNotFoundException ex) {
            Log.e("ERROR", "Error Getting Location Mode [" + ex.getMessage() + "]");
        }
        if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
            if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
                bHighAccuracyLocationModeEnabled = true;
        }

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + bHighAccuracyLocationModeEnabled + "]");
        return bHighAccuracyLocationModeEnabled;
    } // End of isHighAccuracyLocationModeEnabled

    /**
     * Shown when location is off; it only informs the user, and the screen does not check again
     * until requestCurrentLocation runs again, as it does on a new onCreate.
     */
    private void displayLocationServicesAvailableAlert() {
        Log.i("INFO", "Display Location Services Available Alert...");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to see what locations are closest to you, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Shown when location is on but not in high-accuracy mode; like the other alert, it only
     * closes on OK.
     */
    private void displayLocationModeHighAccuracyAlert() {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to see what locations are closest to you, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Only request code 10000 is handled; a denial or an empty result array, which Android can
     * deliver when the request is interrupted, leaves the list with default distances.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");

        // Check if the permission request was for ACCESS_FINE-LOCATION or not
        switch (requestCode) {
            case 10000: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
                    // Now check if it was possible to obtain device location
                    requestCurrentLocation();
                }
                break;
            }
        } // End of switch
    }

    /**
     * Binds each NetworkAppLocation to a row built from the given layout resource and makes the
     * row open the detail screen for that location.
     */
    public class NetworkAppLocationArrayAdapter extends ArrayAdapter<NetworkAppLocation> {
        private final Context context;
        private final int resource;
        private final List<NetworkAppLocation> values;

        public NetworkAppLocationArrayAdapter(Context context, int resource, List<NetworkAppLocation> values) {
            super(context, resource, values);
            this.context = context;
            this.resource = resource;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resource, parent, false);

            // Position indexes the same list the activity fills and sorts, so rows appear nearest
            // first.
            NetworkAppLocation networkAppLocation = values.get(position);
            final String sAppId = networkAppLocation.getAppId();
            final String sLocationId = networkAppLocation.getLocationId();
            String sLocationImageUrl = networkAppLocation.getLocationImageUrl();
            String sLocationName = networkAppLocation.getLocationName();
            String sAddress = networkAppLocation.getAddress();
            String sCity = networkAppLocation.getCity();
            String sState = networkAppLocation.getState();
            double distanceMeters = networkAppLocation.getDistanceMeters();

            ImageView imgLocationImage = (ImageView) rowView.findViewById(R.id.img_network_app_location_image);
            // Picasso loads the image in the background and shows the loading drawable until it
            // arrives.
            Picasso.with(context).load(sLocationImageUrl).placeholder(R.drawable.networkapp_location_loading).into(imgLocationImage);

            TextView tvLocationName = (TextView) rowView.findViewById(R.id.text_network_app_location_name);
            tvLocationName.setText(sLocationName);

            TextView tvAddress = (TextView) rowView.findViewById(R.id.text_network_app_location_address);
            tvAddress.setText(sAddress);

            // Reads the unit on every row from the shared JSON; "km" picks kilometres and any
            // other value, including a missing one, picks miles.
            String sDistanceUnit = AppManager.getInstance().networkAppContent.optJSONObject("networkapp").optString("distanceUnit");
            // For example 1609.34 m gives 1609.34 * 0.000621371, about 1.0, shown as "1.0 Miles",
            // or "1.6 Kilometers" with the km unit; Locale.US keeps the decimal point a dot.
            String sDistanceMiles = String.format(Locale.US, "%.1f", (distanceMeters * 0.000621371)) + " Miles";
            String sDistanceKilometers = String.format(Locale.US, "%.1f", (distanceMeters * 0.001)) + " Kilometers";
            String sDistance = (sDistanceUnit.equals("km") ? sDistanceKilometers : sDistanceMiles);
            // Produces "City, ST • 1.0 Miles"; the bullet and distance are left out when the
            // distance still equals the 10000000 default, that is, when no real distance was
            // computed.
            String sCityState = sCity + ", " + sState + (distanceMeters != 10000000 ? (" \u2022 " + sDistance) : "");
            TextView tvCityState = (TextView) rowView.findViewById(R.id.text_network_app_location_city_state);
            tvCityState.setText(sCityState);

            // Set Click Event
            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // sAppId and sLocationId are final so this listener can capture them; each row
                    // keeps its own pair.
                    Log.i("INFO", "Selected App ID [" + sAppId + "], Location ID [" + sLocationId + "]");
                    // The ids go to the detail screen as extras under the same key names this
                    // activity reads from SharedPreferences.
                    Intent intent = new Intent(context, NetworkAppLocationDetailActivity.class);
                    intent.putExtra("com.brarivio.BrariVio.KEY_APP_ID_SELECTED", sAppId);
                    intent.putExtra("com.brarivio.BrariVio.KEY_LOCATION_ID_SELECTED", sLocationId);
                    startActivity(intent);
                }
            });

            return rowView;
        }
    }

    /**
     * Holds one listed location and orders locations by distance from the user for
     * Collections.sort in refreshView.
     */
    public class NetworkAppLocation implements Comparable<NetworkAppLocation> {

        private String appId;
        private String locationId;
        private String locationImageUrl;
        private String locationName;
        private String address;
        private String city;
        private String state;
        /**
         * Metres from the user's fix, or 10000000 when it could not be worked out, which sorts
         * such locations after any real distance below that.
         */
        private double distanceMeters;

        public NetworkAppLocation(String appId, String locationId, String locationImageUrl, String locationName, String address, String city, String state, double distanceMeters) {
            this.appId = appId;
            this.locationId = locationId;
            this.locationImageUrl = locationImageUrl;
            this.locationName = locationName;
            this.address = address;
            this.city = city;
            this.state = state;
            this.distanceMeters = distanceMeters;
        } // End of Constructor

        public String getAppId() {
            return appId;
        }

        public String getLocationId() {
            return locationId;
        }

        public String getLocationImageUrl() {
            return locationImageUrl;
        }

        public String getLocationName() {
            return locationName;
        }

        public String getAddress() {
            return address;
        }

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }

        public double getDistanceMeters() {
            return distanceMeters;
        }

        @Override
        public int compareTo(NetworkAppLocation networkAppLocation) {
            // Casts the difference to int, so gaps under one metre truncate to 0: 1500.7 against
            // 1500.2 gives 0.5, cast to 0, and the two count as equal; 2000 against 10000000 gives
            // a negative result, so the located entry comes first.
            return (int)(this.distanceMeters - networkAppLocation.getDistanceMeters());
        }
    } // End of Class NetworkAppLocation

} // End of NetworkAppLocationsActivity
