/*
 * Robolectric tests of choosing a car wash location, starting from the More tab's "changecarwash"
 * row: picking a location from the list, confirming it on the detail screen, starting washing from
 * the summary, re-sorting the list by the device's position, and opening the map. Every test
 * begins with openLocationsFromMore, which drives the More list, the summary activity and the
 * location list in the order a device would. Activities that the code under test asks to start are
 * read with nextStartedActivity and then launched with open. Rows are built through the adapter
 * with row, and names reads their name texts, so assertions check what the adapter binds.
 */
package com.brarivio.BrariVio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.fragments.HomeDashboardFragment;
import com.brarivio.BrariVio.fragments.MoreFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;

public class NetworkAppTest extends AppTest {

    /**
     * Launches whichever activity an intent targets, found by its class name, and takes it through
     * setup so its views exist before the caller reads them. A target that cannot be loaded fails
     * the test as an AssertionError instead of surfacing a checked exception.
     */
    private static Activity open(Intent intent) {
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The More row "changecarwash", with nothing chosen yet: the summary opens the car wash list. */
    private static Activity openLocationsFromMore() {
        // An empty map passes no parameters to the More screen.
        MoreFragment more = display(startTabs(), "More", new HashMap<String, String>());
        ListView list = more.getView().findViewById(R.id.listview_more);
        // Searches by menu id instead of using a fixed position, so the click still lands if the
        // More menu changes order.
        for (int i = 0; i < list.getCount(); i++)
            if (((MoreFragment.MenuItem) list.getItemAtPosition(i)).getMenuItemId().equals("changecarwash"))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // Under Robolectric the click only records the intent; nothing runs until the test builds
        // the activity from it.
        Intent intent = nextStartedActivity();
        assertEquals(NetworkAppSummaryActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<NetworkAppSummaryActivity> summary = Robolectric.buildActivity(NetworkAppSummaryActivity.class, intent).setup();
        // With no location chosen yet, setting up the summary immediately asks for the location
        // list, so that list is the next started intent.
        Activity locations = open(nextStartedActivity());
        summary.pause().stop(); // covered by the car wash list, as on a device
        return locations;
    }

    private static View row(ListView list, int position) {
        // Passing a null convertView makes the adapter inflate and bind a fresh row for this
        // position on every call.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Counts through the adapter rather than the list's laid-out children, so every row is
        // read whether or not it is on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) row(list, i).findViewById(R.id.text_network_app_location_name)).getText().toString());
        return names;
    }

    @Test
    public void choosingACarWashAndStartingWashingLoadsItsContentAndOpensTheTabs() {
        Activity locations = openLocationsFromMore();
        // Position 1 is Harbor Road, because without a device fix the list keeps Main Street first
        // (see the sorting test).
        row(locations.findViewById(R.id.listview_network_app_locations), 1).performClick();

        Activity detail = open(nextStartedActivity());
        assertEquals("BrariVio Harbor Road", ((TextView) detail.findViewById(R.id.text_network_app_location_detail_name)).getText().toString());
        detail.findViewById(R.id.button_network_app_location_detail_confirm).performClick();
        // Confirming stores the chosen location's id, L2, in shared preferences under the
        // selected-location key.
        assertEquals("L2", prefs().getString("com.brarivio.BrariVio.KEY_LOCATION_ID_SELECTED", ""));

        Activity summary = open(nextStartedActivity());
        assertEquals(Arrays.asList("BrariVio Harbor Road"), names(summary.findViewById(R.id.listview_selected_car_washes)));
        // The count taken before the click lets the later check prove the start button adds
        // exactly one content request.
        int before = Backend.requests("/ws/mobile/getappcontent.php").size();
        summary.findViewById(R.id.button_network_app_summary_start_washing).performClick();

        TabsActivity tabs = (TabsActivity) open(nextStartedActivity());
        assertEquals(HomeDashboardFragment.class, tabs.getFragmentManager().findFragmentById(R.id.fragment_container).getClass());
        List<Map<String, String>> contentRequests = Backend.requests("/ws/mobile/getappcontent.php");
        // The newest content request must carry the chosen location id.
        assertEquals("L2", contentRequests.get(contentRequests.size() - 1).get("locationid"));
        assertEquals(before + 1, contentRequests.size());
        // The start button is still enabled after the tabs open, so the summary remains usable
        // when the driver returns to it.
        assertTrue(summary.findViewById(R.id.button_network_app_summary_start_washing).isEnabled());
    }

    @Test
    public void theListSortsByDistanceFromTheDeviceAndHidesTestOnlyLocations() {
        // Granting the permission and turning location mode on lets the list ask the device for
        // its position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Activity locations = openLocationsFromMore();
        ListView list = locations.findViewById(R.id.listview_network_app_locations);
        // Before any fix arrives the list shows Main Street ahead of Harbor Road.
        assertEquals(Arrays.asList("BrariVio Main Street", "BrariVio Harbor Road"), names(list));

        Location nearHarborRoad = new Location(LocationManager.GPS_PROVIDER);
        nearHarborRoad.setLatitude(40.7590);
        nearHarborRoad.setLongitude(-73.9850);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The simulated fix reaches the registered listeners; waitUntil then polls until the list
        // has re-sorted with Harbor Road first.
        shadowOf(manager).simulateLocation(nearHarborRoad);
        waitUntil(() -> names(list).get(0).equals("BrariVio Harbor Road"));

        assertEquals(Arrays.asList("BrariVio Harbor Road", "BrariVio Main Street"), names(list));
    }

    @Test
    public void theMapShowsTheLocationsAsMarkersAndOpensTheDetail() {
        Activity locations = openLocationsFromMore();
        locations.findViewById(R.id.img_network_app_locations_map).performClick();
        Activity map = open(nextStartedActivity());
        // A one-element array holds the map, because the callback lambda can only capture
        // effectively final locals.
        GoogleMap[] googleMap = new GoogleMap[1];
        ((MapFragment) map.getFragmentManager().findFragmentById(R.id.network_app_locations_map_container)).getMapAsync(m -> googleMap[0] = m);
        // getMapAsync delivers the map later, so the test waits for the callback before reading
        // markers.
        waitUntil(() -> googleMap[0] != null);

        List<String> titles = new ArrayList<>();
        for (Marker marker : googleMap[0].getMarkers()) titles.add(marker.getTitle());
        assertEquals(Arrays.asList("BrariVio Main Street", "BrariVio Harbor Road"), titles);

        ListView list = map.findViewById(R.id.listview_network_app_locations_map);
        // Clicking row 1 (Harbor Road) must start the detail activity with L2 as the selected
        // location extra.
        list.performItemClick(row(list, 1), 1, 1);
        Intent detail = nextStartedActivity();
        assertEquals(NetworkAppLocationDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("L2", detail.getStringExtra("com.brarivio.BrariVio.KEY_LOCATION_ID_SELECTED"));
    }
}
