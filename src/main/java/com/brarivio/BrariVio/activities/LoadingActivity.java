/*
 * Waits until app content, menu items and network app content are all loaded, then opens the tabs
 * if onboarding was completed before, else the welcome screen. onStart registers a receiver for
 * the three load broadcasts and starts the loads; each broadcast, whatever its action, calls
 * checkLoadingCompletion, which does nothing until all three AppManager fields are non-null. The
 * receiver is registered only between onStart and onStop.
 */
package com.brarivio.BrariVio.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.brarivio.BrariVio.utilities.AppManager;

public class LoadingActivity extends BaseActivity {

    /**
     * Created anew in each onStart and unregistered in onStop, so the two calls must stay paired.
     */
    private LoadingActivityReceiver broadcastReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("", "Inside LoadingActivity onCreate...");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each broadcast counts, whatever its source: with a single location the first app
        // content answer is requested again under another source.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brarivio.BrariVio.WEB_SERVICE_APP_CONTENT_RECEIVED");
        intentFilter.addAction("com.brarivio.BrariVio.WEB_SERVICE_MENU_ITEMS_RECEIVED");
        intentFilter.addAction("com.brarivio.BrariVio.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED");
        broadcastReceiver = new LoadingActivityReceiver(this);
        // RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU) and keeps the receiver unreachable
        // by other apps; older versions take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(broadcastReceiver, intentFilter);

        // Loads app content, menu items and push history, and creates the device id or logs access.
        // Without internet it shows the no internet alert.
        applicationDidBecomeActive("com.brarivio.BrariVio.SOURCE_LOADING");
        // The network app content, which the More row "changecarwash" (NetworkAppSummaryActivity) reads.
        getNetworkAppContent("com.brarivio.BrariVio.SOURCE_LOADING");
    }

    @Override
    protected void onStop() {
        unregisterReceiver(broadcastReceiver);

        super.onStop();
    }

    //------------------------------------------------------------------------------------------------------------------------------
    // checkLoadingCompletion() METHOD.
    //------------------------------------------------------------------------------------------------------------------------------
    private void checkLoadingCompletion()
    {
        // isFinishing() is true once finish() below has run, so a broadcast that lands after the
        // hand-off cannot start a second screen.
        if (isFinishing() || AppManager.getInstance().appContent == null || AppManager.getInstance().menuItems == null
                || AppManager.getInstance().networkAppContent == null)
            return;

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.brarivio.BrariVio.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Defaults to false, so a fresh install goes to WelcomeActivity.
        boolean completedOnboarding = sharedPreferences.getBoolean("com.brarivio.BrariVio.KEY_USER_COMPLETED_ONBOARDING", false);

        Intent intent = new Intent(this, completedOnboarding ? TabsActivity.class : WelcomeActivity.class);
        startActivity(intent);
        // finish() drops the loading screen from the back stack, so Back from the next screen does
        // not return to it.
        finish();
    }

    //------------------------------------------------------------------------------------------------------------------------------
    // LoadingActivityReceiver INNER CLASS.
    //------------------------------------------------------------------------------------------------------------------------------
    public class LoadingActivityReceiver extends BroadcastReceiver {

        /**
         * Held so onReceive can call the outer activity's private checkLoadingCompletion.
         */
        private LoadingActivity activity;

        public LoadingActivityReceiver(LoadingActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("","LoadingActivityReceiver Got Intent Action [" + intent.getAction() + "]");

            // The intent is not inspected: every broadcast just re-checks all three fields, so
            // arrival order does not matter.
            activity.checkLoadingCompletion();
        }
    }
}
