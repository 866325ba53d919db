/*
 * Lists each location in the app content as a two-line row of name and address and, when one is
 * tapped, stores its id and moves onboarding on. onCreate first refills the shared AppManager
 * content from shared preferences if the activity is recreated, then builds the list from
 * appContent's "locations" array, so appContent must be loaded before this screen opens. The click
 * listener hands the chosen id to locationSelected, which saves it, creates a Stripe customer when
 * a publishable key is set, tags the device in OneSignal, asks the inherited loaders for fresh
 * content, and opens either the tabs or the location permission screen.
 */
package com.brarivio.BrariVio.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.onesignal.OneSignal;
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
 * Onboarding step shown when the app has more than one location: the user picks a favorite
 * location, which is saved as ContactFragment's "make preferred location" does.
 */
public class FavoriteLocationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_location);

        Log.i("", "Inside FavoriteLocationActivity onCreate...savedInstanceState is null [" + (savedInstanceState == null) + "]");

        // If activity is being restored to memory, reload the cached JSON from shared preferences
        if (savedInstanceState != null) {
            // Runs only on recreation; a field is filled only when it is null and its stored JSON
            // is non-empty, so content already in memory wins, and a parse failure is logged while
            // onCreate carries on.
            try {
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                String jsonAppContent = prefs.getString("JSON_APP_CONTENT", "");
                String jsonMenuItems = prefs.getString("JSON_MENU_ITEMS", "");
                if (AppManager.getInstance().appContent == null && !jsonAppContent.isEmpty())
                    AppManager.getInstance().appContent = new JSONObject(jsonAppContent);
                if (AppManager.getInstance().menuItems == null && !jsonMenuItems.isEmpty())
                    AppManager.getInstance().menuItems = new JSONArray(jsonMenuItems);
            } catch (JSONException exception) {
                Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
            }
        }

        TextView title = (TextView) findViewById(R.id.text_favorite_location_title);
        ListView listView = (ListView) findViewById(R.id.listview_favorite_locations);

        // One row per location: name and address
        final JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
        // Rows follow the array order one to one, which lets the click handler use the row
        // position as an index into locations.
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (int i = 0; i < locations.length(); i++) {
            JSONObject location = locations.optJSONObject(i);
            Map<String, String> row = new HashMap<String, String>();
            row.put("locationName", location.optString("locationName"));
            row.put("address", location.optString("address"));
            rows.add(row);
        }
        // simple_list_item_2 shows locationName in text1 and address in text2.
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[] { "locationName", "address" }, new int[] { android.R.id.text1, android.R.id.text2 }));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The view can be null here, so the click sound is played only when there is one.
                if (view != null) view.playSoundEffect(SoundEffectConstants.CLICK);
                // A location without a locationId yields an empty string from optString, which is
                // then stored and tagged as is.
                String locationId = locations.optJSONObject(position).optString("locationId");
                Log.i("INFO", "Selected Favorite Location ID [" + locationId + "]");
                locationSelected(locationId);
            }
        });

        // No buttons are passed, so only the background and the title get the onboarding look.
        PhoneNumberEntryActivity.applyOnboardingLook(this, findViewById(R.id.activity_favorite_location), title);
    }

    /**
     * Steps run in order on the main thread: store the id, create a Stripe customer only when a
     * publishable key is present, send the OneSignal tag, save and refresh, then start the next
     * screen.
     */
    private void locationSelected(String locationId) {

        // Store the Selected Location Id as a Preference
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        editor.putString("com.brarivio.BrariVio.KEY_LOCATION_ID", locationId);
        // commit() writes synchronously, unlike apply(), so the id is on disk before the rest of
        // this method runs.
        editor.commit();

        // Create Stripe Customer Id
        if (!AppManager.getInstance().getStripePublishableKey().isEmpty())
            AppManager.getInstance().createStripeCustomerId();

        // Update OneSignal Tags
        try {
            JSONObject tags = new JSONObject();
            // A JSONException from put is caught below and only logged; the selection goes on
            // without the tag.
            tags.put("locationId", locationId);
            OneSignal.sendTags(tags);
        } catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        // Save the Selected Location Id, then refresh App Content, Menu Items and Push Notification History
        saveLocationId(locationId);
        getAppContent("com.brarivio.BrariVio.SOURCE_UPDATED_LOCATION_REFRESH");
        getMenuItems("com.brarivio.BrariVio.SOURCE_UPDATED_LOCATION_REFRESH");
        getPushNotificationHistory();

        // Next screen: the location permission request, unless it is skipped
        if ("Y".equals(AppManager.getInstance().appContent.optJSONObject("styles").optString("skipLocationPermissionView"))) {
            // The editor is reused after its first commit, so this commit writes only the
            // onboarding flag; any styles value other than exactly "Y", or none at all, takes the
            // permission screen instead.
            editor.putBoolean("com.brarivio.BrariVio.KEY_USER_COMPLETED_ONBOARDING", true);
            editor.commit();
            startActivity(new Intent(this, TabsActivity.class));
        } else {
            startActivity(new Intent(this, LocationRequestActivity.class));
        }
    }
}
