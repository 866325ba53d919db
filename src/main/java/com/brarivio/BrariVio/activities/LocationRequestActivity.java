/*
 * Asks for fine location permission as the last onboarding step, with localized texts and the
 * shared onboarding look. The yes button asks Android for ACCESS_FINE_LOCATION only when it is not
 * held yet; a grant, now or earlier, starts geofence setup on a background thread, while the no
 * button or a denial skip it. Both paths then end in completeOnboarding, so the next screen does
 * not wait on geofence setup.
 */
package com.brarivio.BrariVio.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.GeofenceConfigurationManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Last onboarding step: asks for the location permission. Whichever button is pressed, the user is
 * marked as having completed onboarding and the app starts.
 */
public class LocationRequestActivity extends BaseActivity {

    /**
     * Any int distinct from other requests works; onRequestPermissionsResult ignores results whose
     * code differs.
     */
    private static final int REQUEST_CODE_FINE_LOCATION = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_request);

        Log.i("", "Inside LocationRequestActivity onCreate...savedInstanceState is null [" + (savedInstanceState == null) + "]");

        // If activity is being restored to memory, reload the cached JSON from shared preferences
        if (savedInstanceState != null) {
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

        TextView title = (TextView) findViewById(R.id.text_location_request_title);
        TextView description = (TextView) findViewById(R.id.text_location_request_description);
        Button yesButton = (Button) findViewById(R.id.button_location_request_yes);
        Button noButton = (Button) findViewById(R.id.button_location_request_no);

        title.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_TITLE"));
        description.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_DESCRIPTION"));
        yesButton.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_YES"));
        noButton.setText(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_NO"));

        PhoneNumberEntryActivity.applyOnboardingLook(this, findViewById(R.id.activity_location_request), title, yesButton, noButton);
    }

    /**
     * The permission dialog is shown only when the permission is not yet held, so a press after
     * granting goes straight to geofence setup.
     */
    public void yesButtonPressed(View view) {

        Log.i("INFO", "Pressed YES, CONFIRM MY LOCATION!");
        view.playSoundEffect(SoundEffectConstants.CLICK);

        // checkSelfPermission and requestPermissions are Activity methods from API 23; the
        // dialog's answer arrives later in onRequestPermissionsResult, not here.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            configureGeofenceAndStart();
        } else {
            requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_CODE_FINE_LOCATION);
        }
    }

    /**
     * Skips the permission request altogether; no geofence is configured on this path.
     */
    public void noButtonPressed(View view) {

        Log.i("INFO", "Pressed NO THANKS!");
        view.playSoundEffect(SoundEffectConstants.CLICK);

        completeOnboarding();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != REQUEST_CODE_FINE_LOCATION)
            return;

        // An empty grantResults, as when the request is interrupted, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
            configureGeofenceAndStart();
        } else {
            Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");
            completeOnboarding();
        }
    }

    /**
     * AsyncTask.execute runs the geofence setup on a background executor, so completeOnboarding
     * does not wait for it and TabsActivity opens at once.
     */
    private void configureGeofenceAndStart() {

        // As BaseActivity does once app content is loaded
        AsyncTask.execute(new Runnable() {
            public void run() {
                GeofenceConfigurationManager.getInstance().configureGeofence();
            }
        });

        completeOnboarding();
    }

    /**
     * Shared end of every path here: the flag makes LoadingActivity go straight to the tabs on
     * later launches.
     */
    private void completeOnboarding() {

        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        editor.putBoolean("com.brarivio.BrariVio.KEY_USER_COMPLETED_ONBOARDING", true);
        // commit() writes synchronously, so the flag is stored before the tabs start.
        editor.commit();

        // Start App
        startActivity(new Intent(this, TabsActivity.class));
    }
}
