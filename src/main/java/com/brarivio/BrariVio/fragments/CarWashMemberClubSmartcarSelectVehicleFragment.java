/*
 * Lists the signed-in user's vehicles, fetched from a web service, and lets the user mark one of
 * them. After the view is created, onViewCreated calls getSmartcarVehicles. That method shows a
 * loading message and queues a Volley GET built from the app id and the stored email. Its response
 * listener stores the JSON array and calls refreshVehicles, which turns each element into a
 * SmartcarVehicle and binds the list to a new SmartcarVehicleArrayAdapter. Tapping a row writes
 * the chosen id, make and model into the fragment's selected fields and redraws the rows so the
 * marker follows that id. The context field is set on attach and cleared on detach, and the
 * response listener uses it to skip view updates once the fragment is gone.
 */
package com.brarivio.BrariVio.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashMemberClubSmartcarSelectVehicleFragment extends Fragment {
    /**
     * Either onAttach overload sets this, and onDetach sets it back to null. The web-service
     * response listener checks it for null to tell whether the fragment is still attached.
     */
    Context context;

    FrameLayout frameLayout;
    ListView listView;
    TextView infoMessage;

    /**
     * Holds the last array the web service returned. refreshVehicles reads it, so it must be
     * assigned before that method runs, as the response listener does.
     */
    JSONArray jsonSmartcarVehicles;
    /**
     * The list handed to the adapter. It is cleared and refilled from jsonSmartcarVehicles on each
     * refresh.
     */
    ArrayList<SmartcarVehicle> smartcarVehicles = new ArrayList<SmartcarVehicle>();

    /**
     * Id of the row the user last tapped, or null before any tap. getView compares each row's id
     * with it to decide whether to show the selection marker.
     */
    String selectedVehicleId = null;
    String selectedMake = null;
    String selectedModel = null;
    String selectedColor = null;

    public CarWashMemberClubSmartcarSelectVehicleFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubSmartcarSelectVehicleFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubSmartcarSelectVehicleFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubSmartcarSelectVehicleFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSmartcarSelectVehicleFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_smartcar_select_vehicle, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Log.i("INFO", "Inside CarWashMemberClubSmartcarSelectVehicleFragment onViewCreated...");

        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_info_message);
        listView = (ListView) view.findViewById(R.id.listview_smartcar_vehicles);

        // Runs after the two views are looked up, because getSmartcarVehicles and its callbacks
        // change their visibility and text directly.
        getSmartcarVehicles();

    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubSmartcarSelectVehicleFragment onDetach...");
        super.onDetach();
        context = null;
    }

    private void refreshVehicles() {
        Log.i("INFO", "Refresh Vehicles...");

        // Clearing first keeps a repeated refresh from duplicating rows.
        smartcarVehicles.clear();

        // Each array element becomes one vehicle. optString gives an empty string for any missing
        // key, so a vehicle without a year still gets a row.
        for (int i=0;i<jsonSmartcarVehicles.length();i++) {
            JSONObject jsonVehicle = jsonSmartcarVehicles.optJSONObject(i);
            String id = jsonVehicle.optString("id");
            String make = jsonVehicle.optString("make");
            String model = jsonVehicle.optString("model");
            String year = jsonVehicle.optString("year");
            smartcarVehicles.add(new SmartcarVehicle(id, make, model, year));
        }

        // A new adapter is built on every refresh over the same smartcarVehicles list, which also
        // becomes the adapter's values.
        SmartcarVehicleArrayAdapter smartcarVehicleArrayAdapter = new SmartcarVehicleArrayAdapter(context, R.layout.list_row_smartcar_vehicle, smartcarVehicles);
        listView.setAdapter(smartcarVehicleArrayAdapter);
        smartcarVehicleArrayAdapter.notifyDataSetChanged();

        // The response listener has already shown the list and hidden the message. An empty array
        // flips them back and replaces the text.
        if (smartcarVehicles.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Vehicles Available");
        }

    }

    private void getSmartcarVehicles() {
        Log.i("INFO", "Get Smartcar Vehicles...");

        // The list stays hidden behind the loading message until a response or an error arrives.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Falls back to an empty string when no email was saved, so the request then carries an
        // empty email parameter. The value is passed through Uri.encode so characters such as @ or
        // + keep their meaning in the query string.
        String userEmail = sharedPreferences.getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", "");

        //-- Web Service :: get the Smartcar vehicles for this user...
        String wsUrl = "https://www.app-services.example/ws/smartcar/getvehicles.php" +
                "?appid=" + AppManager.getInstance().getAppId() +
                "&email=" + Uri.encode(userEmail);

        Response.Listener wsResponseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray responses) {
                Log.i("INFO", "Web Service Response (Get Smartcar Vehicles) = [" + responses.toString() + "]");
                // Volley can deliver the response after the fragment detaches. context is null
                // then, so the listener returns before touching any views.
                if (context == null) {
                    return;
                }

                jsonSmartcarVehicles = responses;
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                refreshVehicles();
            }
        };

        Response.ErrorListener wsErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Smartcar Vehicles)... Error Message [" + error.getMessage() + "]");
                // Only the text changes here. getSmartcarVehicles already hid the list and showed
                // the message view, so this text replaces "Loading...".
                infoMessage.setText("Error Retrieving\nYour Vehicles");
            }
        };

        JsonArrayRequest smartcarGetVehiclesWebServiceRequest = new JsonArrayRequest(Request.Method.GET, wsUrl, null, wsResponseListener, wsErrorListener);

        smartcarGetVehiclesWebServiceRequest.setShouldCache(false);
        // The response cache is disabled, so each visit fetches fresh data. With a retry count
        // below zero, Volley's retry check fails on the first timeout, so the request is sent
        // once.
        smartcarGetVehiclesWebServiceRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The shared queue from AppManager runs the request asynchronously. The listeners above
        // are called later on the main thread.
        AppManager.getInstance().httpRequestQueue.add(smartcarGetVehiclesWebServiceRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + wsUrl + "]");
        //-- Web Service :: End

    }

    /**
     * Holds the four string values read from one JSON element. They are fixed at construction.
     */
    public class SmartcarVehicle {
        private String id;
        private String make;
        private String model;
        private String year;

        public SmartcarVehicle(String id, String make, String model, String year) {
            this.id = id;
            this.make = make;
            this.model = model;
            this.year = year;
        }

        public String getId() {
            return id;
        }

        public String getMake() {
            return make;
        }

        public String getModel() {
            return model;
        }

        public String getYear() {
            return year;
        }
    }

    /**
     * An inner, non-static class, so getView and its click listener read and write the enclosing
     * fragment's selected fields directly.
     */
    public class SmartcarVehicleArrayAdapter extends ArrayAdapter<SmartcarVehicle> {
        private final Context context;
        private final int resourceId;
        /**
         * The same list object as the fragment's smartcarVehicles, passed in by refreshVehicles.
         */
        private final List<SmartcarVehicle> values;

        public SmartcarVehicleArrayAdapter(Context context, int resourceId, List<SmartcarVehicle> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call inflates a fresh row from resourceId rather than reusing convertView.
            View rowView = inflater.inflate(resourceId, parent, false);

            SmartcarVehicle vehicle = values.get(position);
            final String sId = vehicle.getId();
            final String sMake = vehicle.getMake();
            final String sModel = vehicle.getModel();
            String year = vehicle.getYear();
            // The year comes first. For example, an empty year with make "X" and model "Z" gives "
            // X Z", with a leading space.
            String vehicleDescription = year + " " + sMake + " " + sModel;
            TextView textViewVehicleDescription = (TextView) rowView.findViewById(R.id.text_vehicle_description);
            textViewVehicleDescription.setText(vehicleDescription);

            ImageView imageViewVehicleSelected = (ImageView) rowView.findViewById(R.id.img_vehicle_selected);
            // The null check keeps the marker hidden on every row before the first tap. After
            // that, each row whose id equals the selected id shows the marker, so duplicate ids
            // would all be marked.
            imageViewVehicleSelected.setVisibility((selectedVehicleId != null && sId.equals(selectedVehicleId)) ? View.VISIBLE : View.GONE);

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Selected Vehicle... ID ["+sId+"]");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // These fields live on the fragment, not the adapter, so the selection
                    // survives the new adapter that refreshVehicles builds. The year is not
                    // stored.
                    selectedVehicleId = sId;
                    selectedMake = sMake;
                    selectedModel = sModel;

                    //-- redraw rows so the selection marker follows the tapped vehicle
                    notifyDataSetChanged();
                }
            });

            return rowView;
        }

    }

}
