/*
 * Shows one network app location, found by the app id and location id passed in the intent extras,
 * and on confirm stores both ids as the selection and reopens the summary screen. onCreate reads
 * the ids, searches networkAppContent's "locations" array for the entry matching both, and fills
 * image and texts only when one is found. onSaveInstanceState puts networkAppContent into the
 * bundle so onCreate can put it back in AppManager when the activity is recreated without it.
 */
package com.brarivio.BrariVio.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one network app location, chosen from the list or the map, and lets the user confirm it as
 * the selected app and location.
 */
public class NetworkAppLocationDetailActivity extends BaseActivity {

    /**
     * Package-private and set once in onCreate from the intent; confirmButtonPressed stores them
     * as they are.
     */
    String appIdSelected;
    String locationIdSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_app_location_detail);

        Log.i("", "Inside NetworkAppLocationDetailActivity onCreate...");

        if (savedInstanceState != null) {
            try {
                // Fills AppManager only when its copy is null, so content already in memory is
                // kept; a bad string is logged and onCreate goes on.
                if (AppManager.getInstance().networkAppContent == null && savedInstanceState.getString("JSON_NETWORK_APP_CONTENT") != null) {
                    AppManager.getInstance().networkAppContent = new JSONObject(savedInstanceState.getString("JSON_NETWORK_APP_CONTENT"));
                }
            } catch (JSONException e) {
                Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
            }
        } // End of (savedInstanceState != null)

        appIdSelected = getIntent().getStringExtra("com.brarivio.BrariVio.KEY_APP_ID_SELECTED");
        locationIdSelected = getIntent().getStringExtra("com.brarivio.BrariVio.KEY_LOCATION_ID_SELECTED");
        Log.i("INFO", "App ID [" + appIdSelected + "], Location ID [" + locationIdSelected + "]");

        // Find the location matching both ids
        JSONObject location = null;
        JSONArray jsonLocations = AppManager.getInstance().networkAppContent.optJSONArray("locations");
        // A missing locations array is treated as empty, leaving location null.
        for (int i = 0; jsonLocations != null && i < jsonLocations.length(); i++) {
            JSONObject jsonLocation = jsonLocations.optJSONObject(i);
            // optString gives "" for an absent key, so an entry without appId matches only an
            // empty id, while a missing extra is null and matches nothing.
            if (jsonLocation.optString("appId").equals(appIdSelected) && jsonLocation.optString("locationId").equals(locationIdSelected)) {
                location = jsonLocation;
                break;
            }
        }

        // With no match the views keep their layout defaults.
        if (location != null) {
            ImageView imgLocationImage = (ImageView) findViewById(R.id.img_network_app_location_detail_image);
            // Picasso loads the image off the main thread and shows the loading drawable until it
            // arrives.
            Picasso.with(this).load(location.optString("imageUrl")).placeholder(R.drawable.networkapp_location_loading).into(imgLocationImage);

            ((TextView) findViewById(R.id.text_network_app_location_detail_name)).setText(location.optString("locationName"));
            ((TextView) findViewById(R.id.text_network_app_location_detail_address)).setText(location.optString("address"));
            ((TextView) findViewById(R.id.text_network_app_location_detail_city_state)).setText(location.optString("city") + ", " + location.optString("state"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("INFO", "Inside NetworkAppLocationDetailActivity onSaveInstanceState...");
        // Save the JSON content in the bundle so it could be retrieved at onCreate() later
        if (AppManager.getInstance().networkAppContent != null)
            outState.putString("JSON_NETWORK_APP_CONTENT", AppManager.getInstance().networkAppContent.toString());
    }

    public void confirmButtonPressed(View view) {

        Log.i("INFO", "Pressed CONFIRM... App ID [" + appIdSelected + "], Location ID [" + locationIdSelected + "]");
        view.playSoundEffect(SoundEffectConstants.CLICK);

        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        editor.putString("com.brarivio.BrariVio.KEY_APP_ID_SELECTED", appIdSelected);
        editor.putString("com.brarivio.BrariVio.KEY_LOCATION_ID_SELECTED", locationIdSelected);
        // A null id from a missing extra makes putString remove that key, as SharedPreferences
        // treats a null value.
        editor.commit();

        // A Summary created with nothing selected has no views bound, so any Summary in the task
        // is cleared together with the Locations screens above it, and a fresh one is created.
        Intent intent = new Intent(this, NetworkAppSummaryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // finish() drops this screen even when no summary is in the task, a case where CLEAR_TOP
        // clears nothing.
        finish();
    }
}
