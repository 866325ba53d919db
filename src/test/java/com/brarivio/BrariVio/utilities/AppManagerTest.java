/*
 * Tests two AppManager behaviours. First, car wash extras go through serialization and back: an
 * extra with an empty price is dropped on reading, and the one kept survives with its sales tax.
 * Second, a push notification opened while TabsActivity is paused brings up the messages screen
 * once the activity resumes.
 */
package com.brarivio.BrariVio.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.fragments.MessagesFragment;
import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

public class AppManagerTest extends AppTest {

    @Test
    public void carWashExtrasRoundTripAndIncompleteOnesAreDropped() {
        CarWashExtraItem wax = new CarWashExtraItem("E1", "Hot Wax", "", "4.00", "rgb(0,0,0)", "rgb(1,1,1)", "rgb(2,2,2)", "N", "", "Y", "0.32");
        CarWashExtraItem noPrice = new CarWashExtraItem("E2", "Tire Shine", "Shiny", "", "rgb(0,0,0)", "rgb(1,1,1)", "rgb(2,2,2)", "N", "T1", "N", "0.00");

        String serialized = AppManager.getInstance().serializeCarWashExtras(new ArrayList<>(Arrays.asList(wax, noPrice)));
        ArrayList<CarWashExtraItem> extras = AppManager.getInstance().deserializeCarWashExtras(serialized);

        assertEquals(1, extras.size());
        // Serializing the one kept extra must give exactly the text that the two-extra string has
        // before its "<VALUES>" marker.
        assertEquals(serialized.substring(0, serialized.indexOf("<VALUES>")), AppManager.getInstance().serializeCarWashExtras(extras));
        assertEquals("0.32", extras.get(0).getSalesTaxAmount());
    }

    @Test
    public void anOpenedPushNotificationShowsTheMessages() {
        startTabs();
        // A second TabsActivity is built and fully set up, and the notification is opened against
        // it.
        ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class).setup();

        // The activity is paused before the notification opens and resumed afterwards, so the open
        // arrives while it is in the background.
        tabs.pause();
        assertTrue(OneSignal.openNotification(new OSNotification("N1", "Car Wash", "Your wash is ready")));
        tabs.resume();

        // Waits until this activity's fragment container holds a MessagesFragment.
        waitUntil(() -> tabs.get().getFragmentManager().findFragmentById(R.id.fragment_container) instanceof MessagesFragment);
    }
}
