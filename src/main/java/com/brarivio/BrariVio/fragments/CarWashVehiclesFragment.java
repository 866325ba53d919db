/*
 * Shows the signed-in user's vehicles, fetched as a JSON array from a web service, lets the user
 * pick one, and hands the choice back to an earlier fragment. onViewCreated reads a parameters map
 * from the fragment arguments, styles the views from the AppManager "styles" content and starts
 * getUserVehicles. The Volley success listener stores the array and calls refreshView, which
 * rebuilds the Vehicle list and a new adapter. Row taps change selectedVehicleId and call
 * refreshView again. Done writes the chosen id and a text description into the same map and asks
 * TabsActivity to show the fragment named in that map.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.Constants;
import com.brarivio.BrariVio.utilities.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on TabsActivity as its host and on a HashMap argument stored under BUNDLE_PARAMETERS_MAP;
 * getArguments() must be set before the view is created.
 */
public class CarWashVehiclesFragment extends Fragment {

    // Keys for Bundle Parameters Between Activities and Fragments
    static private final String BUNDLE_PARAMETERS_MAP = "BUNDLE_PARAMETERS_MAP";

    // Keys for Communication from Fragment through Parameters Map
    static private final String KEY_WASH_CLUB_VEHICLES = "com.brarivio.BrariVio.KEY_WASH_CLUB_VEHICLES";
    /**
     * Holds the id of the fragment that Done returns to; the caller must put it in the map as a
     * String.
     */
    static private final String KEY_PRE_VEHICLES_FRAGMENT_ID = "com.brarivio.BrariVio.KEY_PRE_VEHICLES_FRAGMENT_ID";
    /**
     * Written into the map by Done, together with the description key below, for the returning
     * fragment to read.
     */
    static private final String KEY_VEHICLE_ID = "com.brarivio.BrariVio.KEY_VEHICLE_ID";
    static private final String KEY_VEHICLE_DESCRIPTION = "com.brarivio.BrariVio.KEY_VEHICLE_DESCRIPTION";

    /**
     * Set on attach and cleared on detach; the web service callback treats null as "no longer
     * attached" and drops the response.
     */
    Context context;
    FrameLayout frameLayout;
    ExpandableHeightListView listView;
    TextView infoMessage;
    JSONArray jsonVehicles;
    /**
     * Rebuilt from jsonVehicles on every refreshView, so its order always matches the server's
     * array order.
     */
    ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();
    /**
     * True only when the map value under KEY_WASH_CLUB_VEHICLES is exactly "Y"; it then blocks
     * selecting vehicles that already have an allocated plan.
     */
    boolean washClubVehicles = false;
    /**
     * Empty means nothing is selected; any real id from the server differs from it, so no row is
     * highlighted and Done reports an empty id and description.
     */
    String selectedVehicleId = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashVehiclesFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Both overloads feed the same helper, so whichever one the platform calls, the context is
     * stored; a second call just stores the same object again.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside CarWashVehiclesFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside CarWashVehiclesFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashVehiclesFragment onCreateView...");
        View view = inflater.inflate(R.layout.fragment_car_wash_vehicles, container, false);
        return view;
    }

    /**
     * Styling reads use optString, which yields "" for a missing key, so each colour is applied
     * only when its string is non-empty and contains "rgb"; otherwise the layout or default value
     * stays.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashVehiclesFragment onViewCreated...");

        // The cast is unchecked; the same map object is read here and later mutated by the Done
        // handler before being passed on.
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable(CarWashVehiclesFragment.BUNDLE_PARAMETERS_MAP);

        // Body text colour for the overview text, defaulting to Constants.COLOR_BLACK when the
        // style is absent or not an rgb string.
        String appContentColorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("bodyTextColor");

        int colorValue = Constants.COLOR_BLACK;

        if (!appContentColorString.isEmpty() && appContentColorString.indexOf("rgb") >= 0) {
            colorValue = AppManager.getInstance().getColorWithRGB(appContentColorString);
        }

        String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");

        final ImageView backgroundImage = new ImageView(view.getContext());

        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_vehicles_container);

        // The image is loaded into an ImageView that is never added to the layout; it only serves
        // as a target, and on success its drawable becomes the container's background. On failure
        // the container keeps its layout background.
        Picasso.with(view.getContext())
                .load(backgroundImageUrl)
                .into(backgroundImage, new Callback() {

                    @Override
                    public void onSuccess() {
                        Log.i("INFO","Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }

                    @Override
                    public void onError() {
                        Log.i("INFO","Failed to Load Background Image with Picasso...");
                    }

                });

        listView = (ExpandableHeightListView) view.findViewById(R.id.listview_vehicles);

        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_vehicles_info_message);

        // The value must be present; a null here would throw on equals below.
        String washClubVehiclesValue = (String) parametersMap.get(CarWashVehiclesFragment.KEY_WASH_CLUB_VEHICLES);

        washClubVehicles = washClubVehiclesValue.equals("Y") ? true : false;

        TextView topToolbarAddVehicleButton = (TextView) view.findViewById(R.id.top_toolbar_car_wash_vehicles_add_vehicle);

        // The toolbar text and the Add Vehicle button both lead to the same handler, so either
        // opens the add-vehicle fragment with the unchanged parameters map.
        topToolbarAddVehicleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed ADD VEHICLE");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                addVehicleButtonPressed();
            }

        });

        Button addVehicleButton = (Button) view.findViewById(R.id.button_add_vehicle);

        addVehicleButton.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_VEHICLES_ADD_VEHICLE"));

        addVehicleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed ADD VEHICLE");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                addVehicleButtonPressed();
            }

        });

        // Reuses the colour variable for the Add Vehicle button; the button keeps its layout
        // background unless a valid rgb string is found, in which case it gets a solid rounded
        // rectangle with an 8dp radius.
        appContentColorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("addVehicleButtonColor");

        if (!appContentColorString.isEmpty() && appContentColorString.indexOf("rgb") >= 0) {

            int addVehicleButtonColorValue = AppManager.getInstance().getColorWithRGB(appContentColorString);

            GradientDrawable backgroundDrawable = new GradientDrawable();

            backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));

            backgroundDrawable.setShape(GradientDrawable.RECTANGLE);

            backgroundDrawable.setColor(addVehicleButtonColorValue);

            addVehicleButton.setBackground(backgroundDrawable);

        }

        Button doneButton = (Button) view.findViewById(R.id.button_car_wash_vehicles_done);

        // Done does not require a selection: with selectedVehicleId empty no vehicle matches, so
        // both the id and the description are written as empty strings.
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed DONE");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // "N" is the default; any non-empty style value replaces it, but only "Y" adds the
                // plate. Example: make "M", model "X", colour "Red", plate "ABC1" gives "M X Red
                // (ABC1)" with "Y", else "M X Red".
                String includeLicensePlateNumber = "N";

                if (!AppManager.getInstance().appContent.optJSONObject("styles").optString("includeLicensePlateNumberInput").isEmpty()) {
                    includeLicensePlateNumber = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeLicensePlateNumberInput");
                }

                String vehicleDescription = "";

                // Every vehicle is scanned with no early exit, so if ids repeat, the last match
                // decides the description.
                for (Vehicle vehicle : vehicles) {

                    if (vehicle.getVehicleId().equals(selectedVehicleId)) {
                        vehicleDescription = includeLicensePlateNumber.equals("Y") ?
                                vehicle.getMake() + " " + vehicle.getModel() + " " + vehicle.getColor() + " (" + vehicle.getLicensePlateNumber() + ")" :
                                vehicle.getMake() + " " + vehicle.getModel() + " " + vehicle.getColor();
                    }

                }

                // Read before the map is changed; the fragment to return to comes from whoever
                // opened this one.
                String vehiclesFragmentId = (String) parametersMap.get(CarWashVehiclesFragment.KEY_PRE_VEHICLES_FRAGMENT_ID);

                parametersMap.put(CarWashVehiclesFragment.KEY_VEHICLE_ID, selectedVehicleId);
                parametersMap.put(CarWashVehiclesFragment.KEY_VEHICLE_DESCRIPTION, vehicleDescription);

                ((TabsActivity) getActivity()).displayFragment(vehiclesFragmentId, "", false, parametersMap);
            }

        });

        // Fallback background for Done; it is replaced only when both gradient colours below are
        // valid.
        Drawable enabledButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

        String buttonEnabledBackgroundColorTopLeftString = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRightString = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        // Besides empty and missing keys, org.json's optString returns the text "null" for a JSON
        // null value, which is why that literal is rejected as well.
        boolean buttonEnabledBackgroundColorTopLeftValid = (buttonEnabledBackgroundColorTopLeftString != null && !"null".equals(buttonEnabledBackgroundColorTopLeftString) && !buttonEnabledBackgroundColorTopLeftString.isEmpty() && buttonEnabledBackgroundColorTopLeftString.indexOf("rgb") >= 0) ? true : false;
        boolean buttonEnabledBackgroundColorBottomRightValid = (buttonEnabledBackgroundColorBottomRightString != null && !"null".equals(buttonEnabledBackgroundColorBottomRightString) && !buttonEnabledBackgroundColorBottomRightString.isEmpty() && buttonEnabledBackgroundColorBottomRightString.indexOf("rgb") >= 0) ? true : false;

        if (buttonEnabledBackgroundColorTopLeftValid && buttonEnabledBackgroundColorBottomRightValid) {

            int[] gradientColorArray = new int[2];

            gradientColorArray[0] = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeftString);
            gradientColorArray[1] = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRightString);

            // The first colour is drawn at the top and the second at the bottom, following the
            // TOP_BOTTOM orientation.
            GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColorArray);

            // Assigned before the radius and shape are set; this is the same object, so those
            // later settings still reach the Done button.
            enabledButtonDrawable = backgroundDrawable;

            backgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));

            backgroundDrawable.setShape(GradientDrawable.RECTANGLE);

        }

        doneButton.setBackground(enabledButtonDrawable);

        TextView title = (TextView) view.findViewById(R.id.top_toolbar_car_wash_vehicles_title);

        TextView overview = (TextView) view.findViewById(R.id.text_car_wash_vehicles_overview);

        title.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_VEHICLES_FRAGMENT_TITLE"));

        overview.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_VEHICLES_FRAGMENT_OVERVIEW"));

        doneButton.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_VEHICLES_FRAGMENT_DONE"));

        overview.setTextColor(colorValue);

        // Must come last, since the request and its callbacks use listView and infoMessage, which
        // are assigned above.
        getUserVehicles();

    }

    @Override
    public void onDetach() {
        Log.i("INFO","Inside CarWashVehiclesFragment onDetach...");
        super.onDetach();
        // Clearing the context lets a late web service response see the fragment as detached and
        // skip touching the views.
        context = null;
    }

    /**
     * Parses jsonVehicles from scratch on each call, then replaces the adapter while keeping the
     * scroll position; called after a load and after each row selection.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View");

        // Clearing first stops repeated refreshes from appending duplicates.
        vehicles.clear();

        for (int i = 0; i < jsonVehicles.length(); i++) {

            JSONObject object = jsonVehicles.optJSONObject(i);

            String vehicleId = object.optString("vehicleId");
            String make = object.optString("make");
            String model = object.optString("model");
            String color = object.optString("color");
            String licensePlateNumber = object.optString("licensePlateNumber");
            String licensePlateStateCode = object.optString("licensePlateStateCode");
            String allocatedPlanCount = object.optString("allocatedPlanCount");

            vehicles.add(new Vehicle(vehicleId, make, model, color, licensePlateNumber, licensePlateStateCode, allocatedPlanCount));
        }

        // If only one vehicle is listed and it is not assigned to a monthly plan, pre-select it
        if (vehicles.size() == 1) {

            // With exactly one vehicle, the loop runs once; if that vehicle has a plan count above
            // zero, selectedVehicleId keeps its earlier value.
            Vehicle vehicle = null;

            Iterator<Vehicle> iterator = vehicles.iterator();

            while (iterator.hasNext()) {
                vehicle = iterator.next();
                // allocatedPlanCount must be a decimal integer string; a missing field arrives as
                // "" from optString and Integer.valueOf throws on it.
                if (Integer.valueOf(vehicle.getAllocatedPlanCount()).intValue() == 0) {
                    selectedVehicleId = vehicle.getVehicleId();
                }
            }

        }

        // Saves the first visible row and its pixel offset before the adapter swap. Example: if
        // row 2 is first and its top sits 15px above the top padding, top is -15, and
        // setSelectionFromTop(2, -15) restores the same scroll.
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

        // A new adapter over the shared vehicles list is created on every refresh, so rows re-read
        // selectedVehicleId when they are drawn.
        VehicleArrayAdapter adapter = new VehicleArrayAdapter(context, R.layout.list_row_vehicle, vehicles);

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        listView.setExpanded(true);
        // setExpanded(true) is set before restoring the position, so the list is measured at full
        // height inside its scrolling parent.
        listView.setSelectionFromTop(index, top);

        // The non-empty case relies on the success listener having already made the list visible.
        if (vehicles.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Vehicles");
        }
    }

    /**
     * Passes the original parameters map on unchanged, so the add-vehicle fragment receives the
     * same keys this fragment was given.
     */
    private void addVehicleButtonPressed() {

        Log.i("INFO","Add Vehicle Button Pressed");

        // Re-read from the arguments rather than kept in a field; this is the same key that
        // onViewCreated reads.
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable(CarWashVehiclesFragment.BUNDLE_PARAMETERS_MAP);

        String addVehicleFragmentId = "CarWashAddVehicle";

        ((TabsActivity) getActivity()).displayFragment(addVehicleFragmentId, "", false, parametersMap);

    }

    /**
     * Shows "Loading..." and queues one GET; the success path shows the list and the error path
     * only changes the message text, so the list stays hidden after an error.
     */
    private void getUserVehicles() {
        Log.i("INFO","Get User Vehicles");

        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String userEmailAddress = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        String endpoint = "https://www.appvendor.example/ws/mobile/getuservehicles.php";

        // The stored email is percent-encoded so characters such as '@' or '+' survive in the
        // query; an empty email is still sent as "email=".
        String query = "?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmailAddress);

        final String url = endpoint + query;

        Response.Listener<JSONArray> onSuccess = new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get User Vehicles) = [" + response.toString() + "]");

                // The response can arrive after onDetach; returning here avoids using a null
                // context for the adapter.
                if (context == null) {
                    return;
                }

                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                // Stored in a field because refreshView re-parses it again on every later row tap.
                jsonVehicles = response;

                refreshView();

            }

        };

        Response.ErrorListener onError = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get User Vehicles)... Error Message [" + error.getMessage() + "]");
                infoMessage.setText("Unable to load your vehicles.\nPlease try again later.");
            }

        };

        // Overriding getHeaders makes Volley ask for the current access token each time it builds
        // this request, adding it as a custom header.
        final JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, onSuccess, onError) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }

        };

        // Turns off Volley's response cache, so each visit fetches the list from the server.
        jsonArrayRequest.setShouldCache(false);
        // Volley's retry policy takes a timeout in milliseconds, a retry count and a backoff
        // multiplier. A timeout of 0 with a retry count of -1 means a failed request is not sent
        // again, so a single error replaces the "Loading..." message with an error text.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * An inner class, so its rows read and write the fragment's selectedVehicleId and call
     * refreshView directly.
     */
    public class VehicleArrayAdapter extends ArrayAdapter<Vehicle> {
        private final Context context;
        private final int resourceId;
        private final List<Vehicle> values;

        public VehicleArrayAdapter(Context context, int resourceId, List<Vehicle> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Prefers the context given at construction, then the host activity, then the
            // AppManager instance, which serves as a Context here.
            Context context = (this.context != null) ? this.context : ((getActivity() == null) ? AppManager.getInstance() : getActivity());

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated on every call and convertView is ignored, so each row's look
            // depends only on its vehicle and the current selection.
            View rowView = inflater.inflate(resourceId, parent, false);

            final Vehicle vehicle = values.get(position);

            String vehicleId = vehicle.getVehicleId();
            
            TextView title = (TextView) rowView.findViewById(R.id.text_vehicle_title);

            title.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_CAR_WASH_VEHICLES_FRAGMENT_VEHICLE_TITLE"));

            // The plain background is loaded first and replaced by the selected one only for the
            // row whose id equals selectedVehicleId; the checkmark below follows the same test.
            Drawable backgroundDrawable = getContext().getResources().getDrawable(R.drawable.background_view_vehicle, null);

            if (vehicleId.equals(selectedVehicleId)) {
                backgroundDrawable = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_selected, null);
            }

            rowView.setBackground(backgroundDrawable);

            TextView description = (TextView) rowView.findViewById(R.id.text_vehicle_description);

            String makeModelColorDescription = vehicle.getMake() + " " + vehicle.getModel() + " " + vehicle.getColor();

            description.setText(makeModelColorDescription);

            TextView textPlateNumber = (TextView) rowView.findViewById(R.id.text_license_plate_number);

            // The plate line is hidden when the plate number is empty, even if a state code
            // exists.
            int textPlateNumberVisibility = vehicle.getLicensePlateNumber().isEmpty() ? View.GONE : View.VISIBLE;

            // The state code is added in parentheses when present. Example: plate "ABC1" with
            // state "TX" shows "Plate # ABC1 (TX)"; with no state it shows "Plate # ABC1".
            String plateNumberDescription = vehicle.getLicensePlateStateCode().isEmpty() ? vehicle.getLicensePlateNumber() : vehicle.getLicensePlateNumber() + " (" + vehicle.getLicensePlateStateCode() + ")";

            textPlateNumber.setText("Plate # " + plateNumberDescription);

            textPlateNumber.setVisibility(textPlateNumberVisibility);

            ImageView imageSelectedCheckmark = (ImageView) rowView.findViewById(R.id.image_selected_checkmark);

            int imageSelectedCheckmarkVisibility = vehicleId.equals(selectedVehicleId) ? View.VISIBLE : View.GONE;

            imageSelectedCheckmark.setVisibility(imageSelectedCheckmarkVisibility);

            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Selected Vehicle ID [" + vehicle.getVehicleId() + "]");

                    // In wash-club mode a vehicle with one or more allocated plans cannot be
                    // picked; the dialog explains this and the selection stays as it was.
                    if (washClubVehicles == true && Integer.valueOf(vehicle.getAllocatedPlanCount()).intValue() > 0) {

                        String vehicleDescription = vehicle.getMake() + " " + vehicle.getModel() + " " + vehicle.getColor();

                        AlertDialog alertDialog = new AlertDialog.Builder(VehicleArrayAdapter.this.context).create();

                        alertDialog.setTitle("Oops!");

                        alertDialog.setMessage("This vehicle (" + vehicleDescription + ") is already assigned to an active monthly plan. Please select or add a different vehicle.");

                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }

                        });

                        alertDialog.show();

                    } else {
                        // Changing the selection and then calling refreshView rebuilds every row,
                        // which moves the highlight and checkmark to the tapped vehicle.
                        selectedVehicleId = vehicle.getVehicleId();
                        refreshView();
                    }
                }

            });

            return rowView;
        }
    }

    /**
     * Plain holder for one JSON vehicle entry; missing fields hold "" and allocatedPlanCount stays
     * a string that is parsed where it is used.
     */
    public class Vehicle {

        private String vehicleId;
        private String make;
        private String model;
        private String color;
        private String licensePlateNumber;
        private String licensePlateStateCode;
        private String allocatedPlanCount;

        public Vehicle(String vehicleId, String make, String model, String color, String licensePlateNumber, String licensePlateStateCode, String allocatedPlanCount) {
            this.vehicleId = vehicleId;
            this.make = make;
            this.model = model;
            this.color = color;
            this.licensePlateNumber = licensePlateNumber;
            this.licensePlateStateCode = licensePlateStateCode;
            this.allocatedPlanCount = allocatedPlanCount;
        }

        public String getVehicleId() {
            return vehicleId;
        }

        public String getMake() {
            return make;
        }

        public String getModel() {
            return model;
        }

        public String getColor() {
            return color;
        }

        public String getLicensePlateNumber() {
            return licensePlateNumber;
        }

        public String getLicensePlateStateCode() {
            return licensePlateStateCode;
        }

        public String getAllocatedPlanCount() {
            return allocatedPlanCount;
        }

    }

}
