/*
 * Shows the network app locations whose testOnly is "N" both as map markers and as a list, and
 * opens the detail screen for the row tapped. onCreate restores networkAppContent from the saved
 * bundle if needed, filters the locations into the locations field and the row list in the same
 * order, then attaches a new MapFragment whose ready callback places a marker per location with a
 * valid position. The list and the markers both read the locations field, which is filled before
 * getMapAsync is called.
 */
package com.brarivio.BrariVio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the network app locations (the same ones as NetworkAppLocationsActivity) as markers on a
 * map, with a list under it; choosing a location opens NetworkAppLocationDetailActivity.
 */
public class NetworkAppLocationsMapActivity extends BaseActivity {

    /**
     * Holds exactly the locations shown, in row order, so a row position is a direct index; filled
     * once in onCreate.
     */
    final List<JSONObject> locations = new ArrayList<JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_app_locations_map);

        Log.i("", "Inside NetworkAppLocationsMapActivity onCreate...");

        // Restores only when AppManager's copy is null; a parse failure is logged and onCreate
        // goes on.
        if (savedInstanceState != null) {
            try {
                if (AppManager.getInstance().networkAppContent == null && savedInstanceState.getString("JSON_NETWORK_APP_CONTENT") != null) {
                    AppManager.getInstance().networkAppContent = new JSONObject(savedInstanceState.getString("JSON_NETWORK_APP_CONTENT"));
                }
            } catch (JSONException e) {
                Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
            }
        } // End of (savedInstanceState != null)

        // Only the locations that are not test-only, as in the list screen
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        JSONArray jsonLocations = AppManager.getInstance().networkAppContent.optJSONArray("locations");
        // A missing locations array gives an empty list and a map with no markers.
        for (int i = 0; jsonLocations != null && i < jsonLocations.length(); i++) {
            JSONObject jsonLocation = jsonLocations.optJSONObject(i);
            // Only the exact value "N" is kept; a missing key reads as "" and is skipped, as is
            // "Y".
            if (!jsonLocation.optString("testOnly").equals("N"))
                continue;
            locations.add(jsonLocation);
            Map<String, String> row = new HashMap<String, String>();
            row.put("locationName", jsonLocation.optString("locationName"));
            // The second line joins address, city and state with ", ": address "1 Main St", city
            // "Springfield" and state "IL" show as "1 Main St, Springfield, IL".
            row.put("address", jsonLocation.optString("address") + ", " + jsonLocation.optString("city") + ", " + jsonLocation.optString("state"));
            rows.add(row);
        }

        // The map has no marker click listener here, so locations are chosen from the list under it
        ListView listView = (ListView) findViewById(R.id.listview_network_app_locations_map);
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[] { "locationName", "address" }, new int[] { android.R.id.text1, android.R.id.text2 }));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view != null) view.playSoundEffect(SoundEffectConstants.CLICK);
                // Row order matches the locations list, so position 0 is the first kept location,
                // not the first array entry.
                JSONObject location = locations.get(position);
                Log.i("INFO", "Selected App ID [" + location.optString("appId") + "], Location ID [" + location.optString("locationId") + "]");
                Intent intent = new Intent(NetworkAppLocationsMapActivity.this, NetworkAppLocationDetailActivity.class);
                intent.putExtra("com.brarivio.BrariVio.KEY_APP_ID_SELECTED", location.optString("appId"));
                intent.putExtra("com.brarivio.BrariVio.KEY_LOCATION_ID_SELECTED", location.optString("locationId"));
                startActivity(intent);
            }
        });

        // A new MapFragment replaces whatever is in the container each time onCreate runs,
        // including after recreation.
        MapFragment mapFragment = MapFragment.newInstance();
        getFragmentManager().beginTransaction().replace(R.id.network_app_locations_map_container, mapFragment).commit();
        // The callback comes later on the main thread, after the fragment is attached, so
        // locations is already complete.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                Log.i("INFO", "Map is Ready");
                LatLng firstLatLng = null;
                for (JSONObject location : locations) {
                    try {
                        // optString gives "" for a missing coordinate, which Double.valueOf
                        // rejects with NumberFormatException; that location gets no marker but
                        // stays in the list.
                        LatLng latLng = new LatLng(Double.valueOf(location.optString("latitude")), Double.valueOf(location.optString("longitude")));
                        googleMap.addMarker(new MarkerOptions().position(latLng).title(location.optString("locationName")));
                        // The camera centers on the first location that got a marker, not
                        // necessarily the first row.
                        if (firstLatLng == null)
                            firstLatLng = latLng;
                    } catch (NumberFormatException e) {
                        Log.i("INFO", "No valid position for Location ID [" + location.optString("locationId") + "]");
                    }
                }
                // With no valid position the camera stays where the map starts.
                if (firstLatLng != null)
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(firstLatLng).zoom((float) 10.0).build()));
                // Zoom buttons are enabled whether or not any marker was placed.
                googleMap.getUiSettings().setZoomControlsEnabled(true);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("INFO", "Inside NetworkAppLocationsMapActivity onSaveInstanceState...");
        // Save the JSON content in the bundle so it could be retrieved at onCreate() later
        if (AppManager.getInstance().networkAppContent != null)
            outState.putString("JSON_NETWORK_APP_CONTENT", AppManager.getInstance().networkAppContent.toString());
    }
}
