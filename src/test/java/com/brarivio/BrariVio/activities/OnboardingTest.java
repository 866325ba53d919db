/*
 * Walks new users through onboarding as a user would and checks which screens appear, in order,
 * for each mix of Backend's style flags, plus the rules of single screens. configure edits
 * Backend's data before start() so the launcher reads the flags. onboard then does each screen's
 * job with doJob and opens the next started intent with open, until a TabsActivity appears. Every
 * screen on the way must start another activity, or nextStartedActivity times out after 15 s.
 */
package com.brarivio.BrariVio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;

public class OnboardingTest extends AppTest {

    private static final String COMPLETED = "com.brarivio.BrariVio.KEY_USER_COMPLETED_ONBOARDING";

    /** Sets the stand-in's onboarding flags (and keeps only its first location when asked) before the start. */
    @SuppressWarnings("unchecked")
    private static void configure(String disclaimer, String sms, String skipLocationPermission, boolean oneLocation) {
        // Changes the map Backend.data() returns in place, so each test calls this before start();
        // the flags are the strings "Y" or "N".
        Map<String, Object> appContent = (Map<String, Object>) Backend.data().get("appContent");
        Map<String, Object> styles = (Map<String, Object>) appContent.get("styles");
        styles.put("onboardingDisclaimerEnabled", disclaimer);
        styles.put("includeSmsVerification", sms);
        styles.put("skipLocationPermissionView", skipLocationPermission);
        // Removes the entry at index 1 of appContent's locations list; only the single-location
        // tests pass true.
        if (oneLocation) ((List<Object>) appContent.get("locations")).remove(1);
    }

    /**
     * Robolectric only records a started intent, so the activity it names is built and set up here
     * with that intent.
     */
    private static Activity open(Intent intent) {
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Does one onboarding screen's job as a user would. */
    private static void doJob(Activity screen) {
        // Each check is by type, so a screen gets only its own input; the number typed here is the
        // one the SMS test reads back from the preferences.
        if (screen instanceof DisclaimerActivity)
            ((Switch) screen.findViewById(R.id.switch_acknowledge)).setChecked(true);
        if (screen instanceof PhoneNumberEntryActivity)
            ((EditText) screen.findViewById(R.id.edit_phone_number)).setText("5550123");
        if (screen instanceof FavoriteLocationActivity) {
            ListView list = screen.findViewById(R.id.listview_favorite_locations);
            // Clicks position 1, the second row; with the locations left whole, the first test
            // expects location id L2 to be stored.
            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        }
        // Every known continue button is tried and only those present are clicked; on
        // LocationRequestActivity that is the no button, so the permission request is left to its
        // own test.
        int[] buttons = { R.id.button_get_started, R.id.button_disclaimer_continue, R.id.button_phone_number_continue, R.id.button_location_request_no };
        for (int id : buttons)
            if (screen.findViewById(id) != null) screen.findViewById(id).performClick();
    }

    /** A new user's start, each screen's job done, up to the tabs: the screens passed. */
    private static List<String> onboard() {
        List<String> screens = new ArrayList<>();
        Activity screen = start();
        // start() already returns the activity after the launcher, so the list begins with
        // WelcomeActivity and never holds TabsActivity.
        while (!(screen instanceof TabsActivity)) {
            screens.add(screen.getClass().getSimpleName());
            doJob(screen);
            screen = open(nextStartedActivity());
        }
        assertTrue(prefs().getBoolean(COMPLETED, false));
        return screens;
    }

    @Test
    public void newUserChoosesAFavoriteLocationAndLandsOnTheTabs() {
        assertEquals(Arrays.asList("WelcomeActivity", "FavoriteLocationActivity"), onboard());

        assertEquals("L2", prefs().getString("com.brarivio.BrariVio.KEY_LOCATION_ID", ""));
        // The preference is set by the time of the previous assert, but the device record is
        // checked only after Backend has logged a call to savelocationid.php.
        waitUntil(() -> !Backend.requests("/ws/mobile/savelocationid.php").isEmpty());
        assertEquals("L2", Backend.device(prefs().getString("com.brarivio.BrariVio.KEY_DEVICE_ID", "")).get("locationId"));
    }

    @Test
    public void disclaimerSmsAndLocationPermissionBranchesRunToTheTabs() {
        configure("Y", "Y", "N", false);

        assertEquals(Arrays.asList("WelcomeActivity", "DisclaimerActivity", "PhoneNumberEntryActivity",
                "FavoriteLocationActivity", "LocationRequestActivity"), onboard());
        assertEquals("5550123", prefs().getString("com.brarivio.BrariVio.KEY_USER_PHONE_NUMBER", ""));
    }

    @Test
    public void singleLocationSkippingThePermissionGoesStraightToTheTabs() {
        configure("N", "N", "Y", true);
        assertEquals(Arrays.asList("WelcomeActivity"), onboard());
    }

    @Test
    public void singleLocationSmsBranchSkipsTheLocationScreens() {
        configure("N", "Y", "Y", true);
        assertEquals(Arrays.asList("WelcomeActivity", "PhoneNumberEntryActivity"), onboard());
    }

    @Test
    public void singleLocationDisclaimerBranchAsksTheLocationPermission() {
        configure("Y", "N", "N", true);
        assertEquals(Arrays.asList("WelcomeActivity", "DisclaimerActivity", "LocationRequestActivity"), onboard());
    }

    @Test
    public void disclaimerContinueStaysOffUntilTheSwitchIsOn() {
        // Only the disclaimer flag is on, so the screen after Welcome is DisclaimerActivity; doJob
        // on the first screen just moves past Welcome.
        configure("Y", "N", "Y", false);
        doJob(start());
        Activity disclaimer = open(nextStartedActivity());
        Button continueButton = disclaimer.findViewById(R.id.button_disclaimer_continue);
        Switch acknowledge = disclaimer.findViewById(R.id.switch_acknowledge);

        assertFalse(continueButton.isEnabled());
        acknowledge.setChecked(true);
        assertTrue(continueButton.isEnabled());
        acknowledge.setChecked(false);
        assertFalse(continueButton.isEnabled());
    }

    @Test
    public void anEmptyPhoneNumberIsRefused() {
        configure("N", "Y", "Y", false);
        doJob(start());
        Activity phone = open(nextStartedActivity());

        // The phone field is left empty here, unlike in doJob, so continuing must show the alert,
        // start nothing and store no number.
        phone.findViewById(R.id.button_phone_number_continue).performClick();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Enter Your Phone Number", shadowOf(alert).getMessage().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("", prefs().getString("com.brarivio.BrariVio.KEY_USER_PHONE_NUMBER", ""));
    }

    @Test
    public void termsAndPrivacyShowsTheTermsPageAndCloses() {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_FRAGMENT_ID", "More");
        // Opens AccountSignUp directly through display, with a pre-login return id of More.
        Fragment signUp = display(startTabs(), "AccountSignUp", parameters);

        signUp.getView().findViewById(R.id.button_terms_privacy).performClick();
        Activity terms = open(nextStartedActivity());

        WebView page = terms.findViewById(R.id.webview_terms_privacy);
        assertEquals("https://www.terms-host.example/terms/app-terms-privacy.html", shadowOf(page).getLastLoadedUrl());
        ((ViewGroup) page.getParent()).getChildAt(0).performClick();
        assertTrue(terms.isFinishing());
    }

    @Test
    public void confirmingTheLocationAsksThePermissionThenStartsTheApp() {
        configure("N", "N", "N", true);
        doJob(start());
        Activity request = open(nextStartedActivity());

        request.findViewById(R.id.button_location_request_yes).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(request).getLastRequestedPermission().requestedPermissions[0]);
        // The permission is granted and the result handed to the activity by hand, reusing the
        // request code Robolectric recorded.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        request.onRequestPermissionsResult(shadowOf(request).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_GRANTED });

        assertEquals(TabsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(prefs().getBoolean(COMPLETED, false));
    }
}
