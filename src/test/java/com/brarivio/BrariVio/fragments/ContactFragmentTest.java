/*
 * Tests the Contact screen for location L2: its address, phone, hours and email, a map with one
 * marker centred on the location, the intents launched by tapping address and phone, and saving L2
 * as the preferred location. The preferred-location test follows one click to four effects: the
 * preference, the savelocationid and getappcontent requests Backend records, the device record,
 * and the OneSignal tag.
 */
package com.brarivio.BrariVio.fragments;

import static com.brarivio.BrariVio.fragments.ContentScreensTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.onesignal.OneSignal;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;

public class ContactFragmentTest extends AppTest {

    /** Opens Contact as the location list (absent here) would, for location L2. */
    static ContactFragment openContact(TabsActivity tabs) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("com.brarivio.BrariVio.KEY_SELECTED_LOCATION_ID", "L2");
        return display(tabs, "Contact", parameters);
    }

    @Test
    public void contactShowsTheLocationOnTheMapWithItsDetails() {
        ContactFragment contact = openContact(startTabs());
        View view = contact.getView();

        assertEquals("200 Harbor Road, Shelbyville", text(view, R.id.text_address_body));
        assertEquals("5550200", text(view, R.id.text_phone_number_body));
        assertEquals("Mon-Sat 8:00 AM - 6:00 PM", text(view, R.id.text_hours_body));
        assertEquals("harbor@brarivio.example", text(view, R.id.text_email_body));
        // A one-element array holds the map, because the callback lambda cannot assign a local
        // variable.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) contact.getChildFragmentManager().findFragmentById(R.id.google_map_container)).getMapAsync(m -> map[0] = m);
        waitUntil(() -> map[0] != null);
        assertEquals(1, map[0].getMarkers().size());
        // The camera centre is compared with a 1e-9 tolerance against L2's latitude.
        assertEquals(40.7580, map[0].getCameraPosition().target.latitude, 1e-9);

        view.findViewById(R.id.address_container).performClick();
        // The address goes into the maps query URL-encoded: spaces become + and the comma becomes
        // %2C.
        assertEquals("http://maps.google.com/?q=200+Harbor+Road%2C+Shelbyville", started().getDataString());
        view.findViewById(R.id.phone_number_container).performClick();
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550200", dial.getDataString());
    }

    @Test
    public void makePreferredLocationSavesAndSendsTheLocation() {
        TabsActivity tabs = startTabs();
        View view = openContact(tabs).getView();
        assertEquals("Make This Preferred Location", text(view, R.id.button_make_preferred_location));

        view.findViewById(R.id.button_make_preferred_location).performClick();
        // Both the save and a fresh app-content request for L2 are awaited, since the screen
        // reloads content for the new location.
        waitUntil(() -> !Backend.requests("/ws/mobile/savelocationid.php").isEmpty()
                && Backend.requests("/ws/mobile/getappcontent.php").stream().anyMatch(r -> "L2".equals(r.get("locationid"))));

        assertEquals("L2", prefs().getString("com.brarivio.BrariVio.KEY_LOCATION_ID", ""));
        List<Map<String, String>> saved = Backend.requests("/ws/mobile/savelocationid.php");
        // The last save is checked, since earlier savelocationid requests may already be on
        // record.
        assertEquals("L2", saved.get(saved.size() - 1).get("locationid"));
        String deviceId = prefs().getString("com.brarivio.BrariVio.KEY_DEVICE_ID", "");
        // The device record is updated asynchronously, so it is awaited separately.
        waitUntil(() -> "L2".equals(Backend.device(deviceId).get("locationId")));
        assertEquals("L2", OneSignal.getSentTags().optString("locationId"));
        assertEquals("This Is Your Preferred Location", text(view, R.id.button_make_preferred_location));
        // Once the location is preferred, the button's label changes and it is disabled.
        assertFalse(view.findViewById(R.id.button_make_preferred_location).isEnabled());
    }
}
