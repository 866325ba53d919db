/*
 * Tests the Settings screen. The push-notification switch, which starts checked, is clicked; the
 * test then waits until the app content's settings read "N" and checks that exactly one update
 * request was sent, the backend device record changed and the switch is off. For sign-out, a user
 * signs up, the test counts the content requests made so far and confirms sign-out. It then waits
 * for one more content request and checks the cleared preferences, the account rows that are
 * hidden or shown, and the empty email the new request carries.
 */
package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import backend.Backend;

public class SettingsFragmentTest extends AppTest {

    private static final String CONTENT = "/ws/mobile/getappcontent.php";

    @Test
    public void pushSwitchSendsItsValue() {
        Fragment settings = display(startTabs(), "Settings", null);
        Switch push = settings.getView().findViewById(R.id.switch_settings_row_push_notifications);
        assertTrue(push.isChecked());

        push.performClick();
        // The wait is on the app content value; the request, the device record and the switch are
        // then compared with it.
        waitUntil(() -> "N".equals(AppManager.getInstance().appContent.optJSONObject("settings").optString("enablePushNotifications")));

        List<Map<String, String>> sent = Backend.requests("/ws/mobile/updatepushnotificationsetting.php");
        assertEquals(1, sent.size());
        assertEquals("N", sent.get(0).get("enabled"));
        // The backend keeps device records keyed by the app's device id.
        assertEquals("N", Backend.device(AppManager.getInstance().getAppDeviceId()).get("enablePushNotifications"));
        assertFalse(push.isChecked());
    }

    @Test
    public void signOutClearsTheLogin() {
        TabsActivity tabs = startTabs();
        signUp(tabs, "settings.driver@brarivio.example", "Settings");
        View view = tabs.getFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals("settings.driver@brarivio.example", ((TextView) view.findViewById(R.id.text_settings_account_header_email)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.settings_row_account_sign_up_sign_in).getVisibility());

        // The first content request after sign-out lands at this index; with 3 earlier requests it
        // is at index 3, read by the last assert.
        int contentRequests = Backend.requests(CONTENT).size();

        view.findViewById(R.id.button_settings_sign_out).performClick();
        // Sign-out asks for confirmation, and the positive button gives it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> Backend.requests(CONTENT).size() > contentRequests);

        // The default of true makes a missing key fail the check.
        assertFalse(prefs().getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", true));
        // The email is kept as an empty string, and the null default makes a missing key fail the
        // check.
        assertEquals("", prefs().getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", null));
        assertEquals(View.GONE, view.findViewById(R.id.settings_account_header_container).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.settings_row_account_sign_up_sign_in).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.button_settings_sign_out).getVisibility());
        assertEquals("", Backend.requests(CONTENT).get(contentRequests).get("email"));
    }
}
