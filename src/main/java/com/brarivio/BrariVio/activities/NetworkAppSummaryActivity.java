package com.brarivio.BrariVio.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Summary screen for the Network App location the user chose. It shows that location and starts
 * loading the chosen app. It reads the selection from shared preferences and the location data
 * from AppManager.networkAppContent.
 */
public class NetworkAppSummaryActivity extends BaseActivity {

    /**
     * NETWORKAPPSUMMARYACTIVITY INSTANCE VARIABLES.
     */
    //--- UI views.
    ExpandableHeightListView listView;
    TextView infoMessage;
    Button selectCarWashButton;
    Button startWashingButton;

    //--- Other objects.
    Context context;

    //--- List of selected network app locations.
    ArrayList<NetworkAppLocation> selectedCarWashes = new ArrayList<NetworkAppLocation>();

    //--- BroadcastReceivers.
    BroadcastReceiver broadcastReceiver;

    //------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------
    // NetworkAppLocation INNER CLASS.
    //------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------
    public class NetworkAppLocation
    {
        /**
         * This is a value holder for one location row. Its fields are set only in the constructor
         * and are never changed.
         */
        private String appId;
        private String locationId;
        private String locationImageUrl;
        private String locationName;
        private String address;
        private String city;
        private String state;
        private double distanceMeters;

        /**
         * distanceMeters uses 10000000 to mean an unknown distance, which the adapter then leaves
         * out.
         */
        public NetworkAppLocation(String appId,
                                  String locationId,
                                  String locationImageUrl,
                                  String locationName,
                                  String address,
                                  String city,
                                  String state,
                                  double distanceMeters) {
            this.appId = appId;
            this.locationId = locationId;
            this.locationImageUrl = locationImageUrl;
            this.locationName = locationName;
            this.address = address;
            this.city = city;
            this.state = state;
            this.distanceMeters = distanceMeters;
        }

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
    }


    //------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------
    // ListView ADAPTER CLASS.
    //------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------

    public class NetworkAppLocationArrayAdapter extends ArrayAdapter<NetworkAppLocation> {
        /**
         * This adapter renders NetworkAppLocation rows using the given layout resource. values is
         * the same list the adapter was built with, so refreshView's clear-and-refill of
         * selectedCarWashes is visible here.
         */
        private final Context context;
        private final int resourceId;
        private final List<NetworkAppLocation> values;

        public NetworkAppLocationArrayAdapter(Context context,
                                              int resourceId,
                                              List<NetworkAppLocation> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row view is inflated on every call; convertView is not reused.
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = vi.inflate(this.resourceId, parent, false);

            //--- Get the App Location object for this position.
            NetworkAppLocation appLocation = values.get(position);

            //--- Get the values for different fields for this row from the
            //--- App Location object.
            String locationImageUrl = appLocation.getLocationImageUrl();
            String locationName = appLocation.getLocationName();
            String locationAddress = appLocation.getAddress();
            String locationCity = appLocation.getCity();
            String locationState = appLocation.getState();
            double locationDistanceMeters = appLocation.getDistanceMeters();

            //--- Display location image on the image view for this row.
            ImageView imgView_Image = (ImageView) v.findViewById(R.id.img_network_app_location_image);
            // The placeholder is shown until the image loads.
            Picasso.with(context)
                    .load(locationImageUrl)
                    .placeholder(R.drawable.networkapp_location_loading)
                    .into(imgView_Image);

            //--- Display location name on the text view for this row.
            TextView textView_Name = (TextView) v.findViewById(R.id.text_network_app_location_name);
            textView_Name.setText(locationName);

            //--- Display location address on the text view for this row.
            TextView textView_Address = (TextView) v.findViewById(R.id.text_network_app_location_address);
            textView_Address.setText(locationAddress);

            //--- Prepare distances depending on the distance unit configured in app.
            String distanceUnit = AppManager.getInstance().networkAppContent
                    .optJSONObject("networkapp")
                    .optString("distanceUnit");
            // Locale.US keeps a dot as the decimal separator whatever the device language is.
            // Example: 1609 meters * 0.000621371 = 0.99979 and shows as "1.0 Miles".
            String distanceMiles = String.format(Locale.US, "%.1f", (locationDistanceMeters) * 0.000621371) + " Miles";
            // Example: 2500 meters * 0.001 = 2.5 and shows as "2.5 Kilometers". One decimal place
            // is kept, so 2549 meters shows as "2.5 Kilometers".
            String distanceKilometers = String.format(Locale.US, "%.1f", (locationDistanceMeters) * 0.001) + " Kilometers";
            // Only the exact string "km" picks kilometers. Any other value, including an empty or
            // missing distanceUnit, falls back to miles.
            String distance = (distanceUnit.equals("km") ? distanceKilometers : distanceMiles);
            //--- A distance of 1e7 meters means the distance is unknown and is not shown.
            String locationNameCityState = locationCity + ", " + locationState + (locationDistanceMeters!=1e7 ? (" \u2022 " + distance) : "");

            //--- Display location city and state on the text view for this row.
            TextView textView_CityState = (TextView) v.findViewById(R.id.text_network_app_location_city_state);
            textView_CityState.setText(locationNameCityState);

            //--- Return this View.
            return v;
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------
    // onCreate METHOD.
    //------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //----------------------------------------------------------------------
        // Set the view from activity_network_app_summary.xml
        //----------------------------------------------------------------------
        setContentView(R.layout.activity_network_app_summary);

        Log.i("","Inside NetworkAppSummaryActivity onCreate...");

        //----------------------------------------------------------------------
        // Get the context.
        //----------------------------------------------------------------------
        context = this;

        //----------------------------------------------------------------------
        // Get the Shared Preferences from the AppManager singleton class.
        //----------------------------------------------------------------------
        SharedPreferences sharedPreferences = AppManager.getInstance()
                .getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", MODE_PRIVATE);

        //----------------------------------------------------------------------
        // If we have saved instance state bundle, load app content from there.
        //----------------------------------------------------------------------
        if (savedInstanceState != null)
        {
            try {
                Log.i("INFO", "AppManager.networkAppContent null [" +
                        (AppManager.getInstance().networkAppContent == null) +
                        "], " +
                        "JSON_NETWORK_APP_CONTENT null [" +
                        (savedInstanceState.getString("JSON_NETWORK_APP_CONTENT") == null) +
                        "]");

                // Restore only when the singleton has lost its content, which happens when the
                // process was recreated. Content still held in memory always wins over the saved
                // copy. If the saved string fails to parse, the error is only logged and
                // networkAppContent stays null.
                if (AppManager.getInstance().networkAppContent == null &&
                        savedInstanceState.getString("JSON_NETWORK_APP_CONTENT") != null) {
                    AppManager.getInstance().networkAppContent =
                            new JSONObject(savedInstanceState.getString("JSON_NETWORK_APP_CONTENT"));
                }

            } catch (JSONException e) {
                Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
            }
        }

        //----------------------------------------------------------------------
        // Get the App ID and Location ID of the Network App chosen from the
        // shared preferences key-value pairs.
        //----------------------------------------------------------------------
        String appIdSelected = sharedPreferences.getString("com.brarivio.BrariVio.KEY_APP_ID_SELECTED", "");
        String locationIdSelected = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID_SELECTED", "");

        //----------------------------------------------------------------------
        // If no Network App was chosen before, display "Locations" view
        // to let user choose the Network App.
        //----------------------------------------------------------------------
        if ((appIdSelected.isEmpty() && locationIdSelected.isEmpty())) {
            displayLocationsView();
            // Returning here skips all view lookups and refreshView, so listView and the buttons
            // stay unassigned for this instance.
            return;
        }

        //----------------------------------------------------------------------
        // Get the Network App Name from the
        // global "JSONObject networkAppContent" object in AppManager.
        //----------------------------------------------------------------------
        String networkAppName = AppManager.getInstance().networkAppContent
                .optJSONObject("networkapp")
                .optString("networkAppName");

        //----------------------------------------------------------------------
        // Set the text of the top toolbar to the Network App Name.
        //----------------------------------------------------------------------
        ((TextView)(this.findViewById(R.id.top_toolbar_network_app_summary_title)))
                .setText(networkAppName);

        //----------------------------------------------------------------------
        // Set the text of the welcome text view in the top of the
        // screen depending on whether user logged in before or not.
        //----------------------------------------------------------------------
        String userNameWelcome = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_FIRST_NAME", "");
        // Without a stored first name the greeting has no name. The logout path clears this name
        // when the user switches apps.
        String welcomeString = "Welcome!";
        if (!userNameWelcome.isEmpty()) {
            welcomeString = "Welcome, " + userNameWelcome + "!";
        }
        ((TextView)(this.findViewById(R.id.text_network_app_summary_welcome)))
                .setText(welcomeString);

        //----------------------------------------------------------------------
        // Get a reference to the list view for selected car washes.
        // Get the reference to the TextView, which displays info message.
        // Get the reference to the "Select Car Wash" button.
        // Attach click-listener for the "Select Car Wash" button.
        //----------------------------------------------------------------------
        listView = (ExpandableHeightListView) this.findViewById(R.id.listview_selected_car_washes);
        infoMessage = (TextView) this.findViewById(R.id.text_network_app_summary_info_message);
        selectCarWashButton = (Button) this.findViewById(R.id.button_network_app_summary_select_car_wash);
        // The Locations screen is where the stored app and location selection is changed.
        selectCarWashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                //--- Display logging info.
                Log.i("INFO","Pressed SELECT CAR WASH");

                //--- Play the default click sound.
                view.playSoundEffect(SoundEffectConstants.CLICK);

                //--- Display the Locations view.
                displayLocationsView();
            }
        });

        //----------------------------------------------------------------------
        // Get the reference to the "Start Washing Now" button.
        // Attach click-listener for the "Start Washing Now" button.
        //----------------------------------------------------------------------
        startWashingButton = (Button) this.findViewById(R.id.button_network_app_summary_start_washing);
        startWashingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                //--- Display logging info.
                Log.i("INFO","Pressed START WASHING");

                //--- Play the default click sound.
                view.playSoundEffect(SoundEffectConstants.CLICK);

                //------------------------------------------------------------------
                // Get the Shared Preferences from the AppManager singleton class.
                //------------------------------------------------------------------
                SharedPreferences preferences = AppManager.getInstance()
                        .getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                //-------------------------------------------------------------------------------
                // Get the previously set App ID.
                // Get the selected AppId/LocationId values saved on the device, if any.
                //-------------------------------------------------------------------------------
                String previousAppId = AppManager.getInstance().getAppId();
                // previousAppId is the app currently in use, taken from AppManager. The values
                // below are the ones the user just picked.
                String newAppId = preferences.getString("com.brarivio.BrariVio.KEY_APP_ID_SELECTED", "");
                String newLocationId = preferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID_SELECTED", "");

                //------------------------------------------------------------------
                // If the selected Network App ID is different from the current
                // App ID, the user is switching to a different Car Wash Network App.
                // In that case, reset userLoggedIn, deviceManagerLoggedIn,
                // userEmailAddress, and userFirstName to their defaults, so that the
                // existing user is logged out. Save the changed values to the
                // shared preferences.
                //------------------------------------------------------------------
                if (!previousAppId.equals(newAppId)) {
                    // These logout values are written only when the chosen app differs from the
                    // current one. Keeping the same app keeps the logged-in user.
                    editor.putBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false);
                    editor.putBoolean("com.brarivio.BrariVio.KEY_DEVICE_MANAGER_LOGGED_IN", false);
                    editor.putString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");
                    editor.putString("com.brarivio.BrariVio.KEY_USER_FIRST_NAME", "");
                    // commit() writes synchronously, so the logout values are stored before the
                    // new IDs are written below.
                    editor.commit();
                }

                //---------------------------------------------------------------
                // Set the selected Network App ID and Location ID as the
                // current App ID and Location ID in shared preferences.
                //---------------------------------------------------------------
                editor.putString("com.brarivio.BrariVio.KEY_APP_ID", newAppId);
                // The chosen IDs become the current KEY_APP_ID and KEY_LOCATION_ID before any
                // request is sent, so the requests below run against the new selection.
                editor.putString("com.brarivio.BrariVio.KEY_LOCATION_ID", newLocationId);
                // The new IDs are committed in a second write. This runs whether or not the logout
                // block above ran.
                editor.commit();

                //--- Disable these two buttons.
                selectCarWashButton.setEnabled(false);
                // Both buttons stay disabled while the requests run, so a second tap cannot send
                // them again. refreshView enables them again once the requests are done.
                startWashingButton.setEnabled(false);

                //--- Send web service request to load app content
                //--- of the selected Network App.
                getAppContent("com.brarivio.BrariVio.SOURCE_LOAD_NETWORK_APP");

                //--- Send web service request to load menu items
                //--- for the selected Network App.
                getMenuItems("com.brarivio.BrariVio.SOURCE_LOAD_NETWORK_APP");

                //--- Get the push notification history.
                getPushNotificationHistory();

                //--- Check if the device identifier exists. If not, create a device.
                if (AppManager.getInstance().getAppDeviceId().isEmpty()) {
                    // A new device is created only when no device ID is stored. Otherwise the
                    // existing ID is reused and only the access is logged.
                    createAppUserDevice();
                } else {
                    //--- Do logging.
                    Log.i("INFO", "Loaded Device ID [" + AppManager.getInstance().getAppDeviceId() + "]");
                    //--- Send web service request to log app access.
                    logAccess();
                }

            }
        });

        //----------------------------------------------------------------------
        // Refresh view with the selected Network App Location.
        //----------------------------------------------------------------------
        refreshView();

    }

    //------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------
    // onSaveInstanceState METHOD.
    //------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        Log.i("INFO","Inside NetworkAppSummaryActivity onSaveInstanceState...");

        //--------------------------------------------------------------------------
        // Save Network App Content so that it can be restored in onCreate.
        //--------------------------------------------------------------------------
        if (AppManager.getInstance().networkAppContent != null)
        {
            // This is the only place JSON_NETWORK_APP_CONTENT is written. It pairs with the
            // restore in onCreate. Nothing is saved while networkAppContent is null.
            outState.putString("JSON_NETWORK_APP_CONTENT", AppManager.getInstance().networkAppContent.toString());
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------
    // onRestoreInstanceState METHOD.
    //------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        Log.i("INFO","Inside NetworkAppSummaryActivity onRestoreInstanceState...");
    }

    //------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------
    // onStart METHOD.
    //------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onStart()
    {
        super.onStart();

        //-------------------------------------------------------------------------
        // When Activity starts, register the Activity to receive following
        // broadcast messages from the web service task.
        //   - WEB_SERVICE_APP_CONTENT_RECEIVED
        //   - WEB_SERVICE_MENU_ITEMS_RECEIVED
        //-------------------------------------------------------------------------
        Log.i("INFO","Inside NetworkAppSummaryActivity onStart...");
        // The receiver exists only between onStart and onStop. A broadcast sent while the screen
        // is stopped is missed, so checkLoadingCompletion does not run for it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brarivio.BrariVio.WEB_SERVICE_APP_CONTENT_RECEIVED");
        intentFilter.addAction("com.brarivio.BrariVio.WEB_SERVICE_MENU_ITEMS_RECEIVED");

        // A new receiver is built on each onStart. The field always holds the instance that onStop
        // must unregister.
        broadcastReceiver = new NetworkAppSummaryActivityReceiver(NetworkAppSummaryActivity.this);

        // The export flag is available from API 33. RECEIVER_NOT_EXPORTED limits the receiver to
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(broadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------
    // onResume METHOD.
    //------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
        super.onResume();

        Log.i("INFO","Inside NetworkAppSummaryActivity onResume...");
    }

    //------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------
    // onStop METHOD.
    //------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onStop()
    {
        Log.i("INFO","Inside NetworkAppSummaryActivity onStop...");

        // This unregisters exactly the instance registered in onStart. It runs before
        // super.onStop().
        unregisterReceiver(broadcastReceiver);
        super.onStop();
    }

    //------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------
    // refreshView METHOD.
    //------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------
    private void refreshView() {
        Log.i("INFO","Refresh View");

        //---------------------------------------------------------------------------
        // Get the Shared Preferences from the AppManager singleton class.
        // Get most recently selected App ID and Location ID.
        //---------------------------------------------------------------------------
        SharedPreferences sharedPreferences = AppManager.getInstance()
                .getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", MODE_PRIVATE);
        // The selection is read again here instead of being passed in, so refreshView always
        // reflects what is currently stored.
        String appIdSelected = sharedPreferences.getString("com.brarivio.BrariVio.KEY_APP_ID_SELECTED", "");
        String locationIdSelected = sharedPreferences.getString("com.brarivio.BrariVio.KEY_LOCATION_ID_SELECTED", "");

        //--- Hide info message text view.
        infoMessage.setVisibility(View.GONE);

        //---------------------------------------------------------------------------
        // Clear all previous Selected Car Washes.
        //---------------------------------------------------------------------------
        selectedCarWashes.clear();

        //---------------------------------------------------------------------------
        // A JSONArray of "locations" object.
        //---------------------------------------------------------------------------
        JSONArray locations = AppManager.getInstance().networkAppContent.optJSONArray("locations");

        //---------------------------------------------------------------------------
        // Go through each location object in the JSONArray.
        //---------------------------------------------------------------------------
        for(int i=0; i < locations.length(); ++i) {

            //---------------------------------------------------------------------------
            // Get JSONObject for each location from the JSONArray.
            //---------------------------------------------------------------------------
            JSONObject location = locations.optJSONObject(i);

            //---------------------------------------------------------------------------
            // Get the information for each location.
            //---------------------------------------------------------------------------
            String appId = location.optString("appId");
            // optString returns an empty string for a missing key, so a location without IDs never
            // matches a non-empty selection.
            String locationId = location.optString("locationId");
            String locationImageUrl = location.optString("imageUrl");
            String locationName = location.optString("locationName");
            String address = location.optString("address");
            String city = location.optString("city");
            String state = location.optString("state");

            //---------------------------------------------------------------------------
            // Compare the Network App ID and Location ID previously selected by user
            // with current location's App ID and Location ID.
            // If they match then the current location is the selected one and
            // must be included in the List View.
            //---------------------------------------------------------------------------
            if( appIdSelected.equals(appId) && locationIdSelected.equals(locationId) )
            {
                //---------------------------------------------------------------------------
                // Add current location to the list of selected car washes.
                //---------------------------------------------------------------------------
                selectedCarWashes.add(new NetworkAppLocation(appId,
                                                        locationId,
                                                        locationImageUrl,
                                                        locationName,
                                                        address,
                                                        city,
                                                        state,
                                                        10000000));
            }

        } /*----- End of FOR Loop for checking each location. ------*/

        //----------------------------------------------------------------------
        // Store current ListView first visible position and its pixel Y offset.
        //----------------------------------------------------------------------
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        View listViewFirstVisibleChild = listView.getChildAt(0);
        // The offset is measured from inside the top padding, which is the value
        // setSelectionFromTop expects.
        int listViewOffsetTop = (listViewFirstVisibleChild == null)
                ? 0
                : (listViewFirstVisibleChild.getTop() - listView.getPaddingTop());

        //---------------------------------------------------------------------------
        // Create a custom array adapter for "selected car washes" list view of
        // Network App Locations. Set the adapter of the list view.
        // Notify that dataset has been changed.
        //---------------------------------------------------------------------------
        NetworkAppLocationArrayAdapter adapter =
                new NetworkAppLocationArrayAdapter(this,
                                                    R.layout.list_row_network_app_location,
                                                    selectedCarWashes);
        // A fresh adapter is set on every refresh instead of updating the old one.
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        //----------------------------------------------------------------------
        // Expand the list view height based on number of items displayed.
        //----------------------------------------------------------------------
        listView.setExpanded(true);

        //----------------------------------------------------------------------
        // Set the first visible position and its pixel Y offset back
        // to the saved values so scroll position on the listview is NOT
        // affected after the listview gets updated.
        //----------------------------------------------------------------------
        listView.setSelectionFromTop(firstVisiblePosition, listViewOffsetTop);

        //----------------------------------------------------------------------
        // Set styles for buttons.
        //----------------------------------------------------------------------
        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().networkAppContent
                .optJSONObject("styles")
                .optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().networkAppContent
                .optJSONObject("styles")
                .optString("buttonEnabledBackgroundColorBottomRight");

        // Only a value containing "rgb" is used as a color. A missing key, the literal "null" or
        // any other format falls back to the default drawable.
        if (buttonEnabledBackgroundColorTopLeft == null ||
                "null".equals(buttonEnabledBackgroundColorTopLeft) ||
                buttonEnabledBackgroundColorTopLeft.isEmpty() ||
                buttonEnabledBackgroundColorTopLeft.indexOf("rgb") < 0) {
            buttonEnabledBackgroundColorTopLeft = "";
        }

        if (buttonEnabledBackgroundColorBottomRight == null ||
                "null".equals(buttonEnabledBackgroundColorBottomRight) ||
                buttonEnabledBackgroundColorBottomRight.isEmpty() ||
                buttonEnabledBackgroundColorBottomRight.indexOf("rgb") < 0) {
            buttonEnabledBackgroundColorBottomRight = "";
        }

        // No stored location matched, so the list is hidden and only the select button is usable.
        if (selectedCarWashes.isEmpty()) {
            //---------------------------------------------------------------------------
            // Hide list view.
            // Display info message text view with instructions for user
            // so that user may know what to do after screen is loaded.
            // Set background for enabled state of "Select Car Wash" button.
            // Enable "Select Car Wash" button and disable "Start Washing" button.
            //---------------------------------------------------------------------------
            Drawable drawable;

            // A gradient is built only when both colors are usable. If either one is missing, the
            // default enabled drawable is used.
            if (buttonEnabledBackgroundColorTopLeft.isEmpty() || buttonEnabledBackgroundColorBottomRight.isEmpty()) {
                //--- Use default drawable.
                drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            } else {
                //--- Create a new GradientDrawable.
                int[] colors = new int[] { AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft),
                        AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight) };
                // The top-left color becomes the top of the gradient and the bottom-right color
                // the bottom, because the orientation is TOP_BOTTOM.
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                // The 8 dp corner radius is converted to pixels for the current screen density.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                drawable = gradientDrawable;
            }

            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Car Wash\nSelected Yet.\n\nPlease Tap Below to\nSelect Your Car Wash.");
            selectCarWashButton.setText("Select Your Car Wash");
            selectCarWashButton.setEnabled(true);
            selectCarWashButton.setBackground(drawable);

            // The disabled look is a fixed drawable. It does not use the configured colors.
            drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
            startWashingButton.setEnabled(false);
            startWashingButton.setBackground(drawable);
        }
        else {

            //---------------------------------------------------------------------------
            // Display list view.
            // Hide info message text view.
            // Set background for "Change Car Wash" button and enable it.
            // Set background for enabled state of "Start Washing" button and enable it.
            //---------------------------------------------------------------------------
            Drawable drawable;

            // A location matched. The select button becomes "Change Your Car Wash" with its fixed
            // drawable, and Start Washing uses the configured gradient.
            listView.setVisibility(View.VISIBLE);
            infoMessage.setVisibility(View.GONE);

            drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_change_car_wash, null);
            selectCarWashButton.setText("Change Your Car Wash");
            selectCarWashButton.setEnabled(true);
            selectCarWashButton.setBackground(drawable);

            if (buttonEnabledBackgroundColorTopLeft.isEmpty() || buttonEnabledBackgroundColorBottomRight.isEmpty()) {
                //--- Use default drawable.
                drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            } else {
                //--- Create a new GradientDrawable.
                int[] colors = new int[] { AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft),
                        AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight) };
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                drawable = gradientDrawable;
            }
            startWashingButton.setEnabled(true);
            startWashingButton.setBackground(drawable);
        }

    } /*----- End Of refreshView() method. ------*/

    //------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------
    // displayLocationsView METHOD.
    //------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------
    private void displayLocationsView()
    {
        Log.i("INFO","Display Locations View...");

        // This opens the Locations screen on top of this one. This activity is not finished.
        Intent intent = new Intent(context, NetworkAppLocationsActivity.class);
        startActivity(intent);
    }

    //------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------
    // checkLoadingCompletion() METHOD.
    //------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------
    private void checkLoadingCompletion()
    {
        Log.i("INFO","Check Loading Completion for NetworkAppSummaryFragment...");

        // The tabs screen opens only when both appContent and menuItems are non-null. Either
        // broadcast can arrive first, and the check repeats on each one.
        boolean appContentLoaded = (AppManager.getInstance().appContent != null);
        boolean menuItemsLoaded = (AppManager.getInstance().menuItems != null);

        if (appContentLoaded && menuItemsLoaded)
        {
            //--- The requests are done, so the buttons disabled by Start Washing are enabled again.
            refreshView();

            //--- Both app content and menu items are loaded; open the tabs screen.
            Intent intent = new Intent(this, TabsActivity.class);
            // This opens the tabs screen. This activity is not finished.
            startActivity(intent);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------
    // NetworkAppSummaryActivityReceiver INNER CLASS.
    //------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------
    public class NetworkAppSummaryActivityReceiver extends BroadcastReceiver {

        private NetworkAppSummaryActivity activity;

        /**
         * The receiver keeps a reference to the activity so it can call the private completion
         * check.
         */
        public NetworkAppSummaryActivityReceiver(NetworkAppSummaryActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("","NetworkAppSummaryActivityReceiver Got Intent Action [" + intent.getAction() + "]");

            // Only broadcasts tagged with the SOURCE_LOAD_NETWORK_APP source count. Content loaded
            // for other sources is ignored here.
            if ("com.brarivio.BrariVio.WEB_SERVICE_APP_CONTENT_RECEIVED".equals(intent.getAction()) &&
                    "com.brarivio.BrariVio.SOURCE_LOAD_NETWORK_APP".equals(intent.getStringExtra("com.brarivio.BrariVio.SOURCE"))) {

                activity.checkLoadingCompletion();
            }

            // This is a separate check rather than an else. Each action is tested on its own and
            // triggers the same completion check.
            if ("com.brarivio.BrariVio.WEB_SERVICE_MENU_ITEMS_RECEIVED".equals(intent.getAction()) &&
                    "com.brarivio.BrariVio.SOURCE_LOAD_NETWORK_APP".equals(intent.getStringExtra("com.brarivio.BrariVio.SOURCE"))) {

                activity.checkLoadingCompletion();
            }
        }

    } /*---- End of Class that receives broadcast messages. -----*/

}
