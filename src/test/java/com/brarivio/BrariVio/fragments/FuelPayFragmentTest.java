/*
 * Checks the FuelPay check-in against a simulated location after locationOn grants fine-location
 * permission and turns on the location service and both the GPS and network providers. A fix
 * beside station L2 must lead to a savelocationid request and a stored location id. A second test
 * leaves the screen before the fix arrives.
 */
package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

public class FuelPayFragmentTest extends WalletTest {

    @Test
    public void checkingInAtAStationSelectsItAndGoesOnToActivate() {
        TabsActivity tabs = startSignedIn();
        LocationManager locationManager = locationOn();
        View view = display(tabs, "FuelPay", null).getView();

        view.findViewById(R.id.button_fuel_pay_check_in).performClick();
        shadowOf(locationManager).simulateLocation(station());

        // The wait needs both the yes button shown and at least one savelocationid request
        // recorded, so the get(0) below cannot run on an empty list.
        waitUntil(() -> view.findViewById(R.id.button_fuel_pay_check_in_yes).getVisibility() == View.VISIBLE
                && !Backend.requests("/ws/mobile/savelocationid.php").isEmpty());
        assertEquals("L2", Backend.requests("/ws/mobile/savelocationid.php").get(0).get("locationid"));
        assertEquals("L2", prefs().getString("com.brarivio.BrariVio.KEY_LOCATION_ID", ""));
        view.findViewById(R.id.button_fuel_pay_check_in_yes).performClick();
        assertTrue(asked("FuelPayActivateStripe"));
    }

    @Test
    public void leavingWhileTheLocationIsAskedKeepsTheAppRunning() {
        TabsActivity tabs = startSignedIn();
        LocationManager locationManager = locationOn();
        display(tabs, "FuelPay", null).getView().findViewById(R.id.button_fuel_pay_check_in).performClick();
        // Switching to More before the fix arrives replaces FuelPay while its location request is
        // still open.
        display(tabs, "More", null);

        shadowOf(locationManager).simulateLocation(station());
        // settleRequests(200) gives the late fix time to be handled, and More must still be the
        // current screen afterwards.
        settleRequests(200);
        assertTrue(current(tabs) instanceof MoreFragment);
    }

    private static LocationManager locationOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return locationManager;
    }

    /** A point beside the second station (L2). */
    private static Location station() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7581);
        here.setLongitude(-73.9856);
        return here;
    }
}
