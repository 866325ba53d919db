/*
 * Tests the member wash flow inside TabsActivity: an account signed in at location L1 checks in
 * from a simulated location fix, picks a service and then a program, and activates a wash machine
 * whose result dialog is read back. The helpers signedIn, checkIn, at and nayax prepare
 * preferences, location state and the argument maps that display() receives. Screen changes and
 * backend calls finish asynchronously, so each test waits for current(tabs) to become the expected
 * fragment class, often together with a list turning VISIBLE. Backend supplies the account data,
 * and the requests it records for a path (notify, gettransactionstatus) serve as evidence of what
 * the app sent.
 */
package com.brarivio.BrariVio.fragments;

import static com.brarivio.BrariVio.fragments.CarWashMembershipFragmentTest.latestMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

import backend.Backend;

/** A member's wash: check in at the location, choose the service and program, activate the Nayax machine. */
public class CarWashMembershipCheckInFragmentTest extends AppTest {

    /** A returning user signed in as the given account, at location L1. */
    static TabsActivity signedIn(String email) {
        // The account is read first because its access token goes into preferences; commit()
        // writes synchronously, so all four keys are stored before startTabs() runs.
        Map<String, Object> account = Backend.account(email);
        prefs().edit().putBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", true)
                .putString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", email)
                .putString("com.brarivio.BrariVio.KEY_ACCESS_TOKEN", (String) account.get("accessToken"))
                .putString("com.brarivio.BrariVio.KEY_LOCATION_ID", "L1").commit();
        return startTabs();
    }

    /** Presses CHECK IN and hands the device's location fix to the listener, as the location service would. */
    static void checkIn(Fragment checkIn, double latitude, double longitude) {
        // Permission, the location setting and both providers are set before the click, so
        // whatever request the button makes finds location fully available.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        checkIn.getView().findViewById(R.id.button_car_wash_membership_check_in).performClick();
        // The fix is simulated after the click, so it goes to whatever listener the click
        // registered with the LocationManager.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        shadowOf(lm).simulateLocation(here);
        waitUntil(() -> true);
    }

    /**
     * Builds the row through the adapter instead of reading the ListView's children, so a row can
     * be had even if the list has not laid out; a null convertView makes the adapter create a
     * fresh view.
     */
    static View row(Fragment f, int listId, int position) {
        ListView list = f.getView().findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Argument map carrying only the location name; nayax() starts from it and adds the service,
     * program and machine keys.
     */
    static HashMap<String, String> at(String locationName) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("com.brarivio.BrariVio.KEY_LOCATION_NAME", locationName);
        return parameters;
    }

    @Test
    public void memberChecksInAtTheWashAndSeesItsServices() {
        TabsActivity tabs = signedIn("wash.member@brarivio.example");
        Fragment checkIn = display(tabs, "CarWashMembership", null);
        assertTrue(checkIn instanceof CarWashMembershipCheckInFragment);

        // These coordinates are expected to be accepted, since the YES button must then be
        // VISIBLE; the far-away case uses 41.5, -75.0 and expects it to stay GONE.
        checkIn(checkIn, 40.7129, -74.0061);
        assertEquals(View.VISIBLE, checkIn.getView().findViewById(R.id.button_car_wash_membership_check_in_yes).getVisibility());
        checkIn.getView().findViewById(R.id.button_car_wash_membership_check_in_yes).performClick();
        // Waiting on the class alone is not enough: the services list becomes VISIBLE only once
        // its data has loaded, and the next asserts read its adapter.
        waitUntil(() -> current(tabs) instanceof CarWashMembershipSelectServiceFragment
                && current(tabs).getView().findViewById(R.id.listview_car_wash_membership_services).getVisibility() == View.VISIBLE);

        Fragment services = current(tabs);
        assertEquals("BrariVio Main Street", text(services, R.id.text_car_wash_membership_location_name));
        // Two services are expected here; the row at position 1 is the one the restrictions test
        // opens.
        assertEquals(2, ((ListView) services.getView().findViewById(R.id.listview_car_wash_membership_services)).getAdapter().getCount());
        assertEquals("Soft Touch Tunnel", ((TextView) row(services, R.id.listview_car_wash_membership_services, 1)
                .findViewById(R.id.text_car_wash_membership_item_name)).getText().toString());
    }

    @Test
    public void checkInFarFromEveryWashIsRefused() {
        TabsActivity tabs = signedIn("wash.member@brarivio.example");
        Fragment checkIn = display(tabs, "CarWashMembershipCheckIn", null);

        // The refusal is read from the latest alert dialog through latestMessage(), which returns
        // an empty string when no dialog exists.
        checkIn(checkIn, 41.5, -75.0);

        assertTrue(latestMessage().startsWith("It looks like you are not close enough to the wash."));
        assertEquals(View.GONE, checkIn.getView().findViewById(R.id.button_car_wash_membership_check_in_yes).getVisibility());
    }

    @Test
    public void aFixArrivingAfterTheCheckInWasLeftIsIgnored() {
        TabsActivity tabs = signedIn("wash.member@brarivio.example");
        Fragment checkIn = display(tabs, "CarWashMembershipCheckIn", null);
        // The first check-in is answered with a far fix; the second click starts another request
        // that is still open when the screen changes to CarWashUsage.
        checkIn(checkIn, 41.5, -75.0);
        checkIn.getView().findViewById(R.id.button_car_wash_membership_check_in).performClick();
        display(tabs, "CarWashUsage", null);

        Location far = new Location(LocationManager.GPS_PROVIDER);
        far.setLatitude(41.5);
        far.setLongitude(-75.0);
        // The fix delivered after leaving must not pull the app off CarWashUsage, which the final
        // assert checks.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(far);
        waitUntil(() -> true);
        assertTrue(current(tabs) instanceof CarWashUsageFragment);
    }

    @Test
    public void restrictionsAnsweredYesListOnlyTheProgramsThatAllowThem() {
        TabsActivity tabs = signedIn("wash.member@brarivio.example");
        Fragment services = display(tabs, "CarWashMembershipSelectService", at("BrariVio Main Street"));
        waitUntil(() -> services.getView().findViewById(R.id.listview_car_wash_membership_services).getVisibility() == View.VISIBLE);

        // Service row 1 leads to the restrictions question, while row 0 in the next test goes
        // straight to the machine screen.
        row(services, R.id.listview_car_wash_membership_services, 1).performClick();
        waitUntil(() -> current(tabs) instanceof CarWashMembershipRestrictionsFragment);
        current(tabs).getView().findViewById(R.id.button_car_wash_membership_restrictions_yes).performClick();
        waitUntil(() -> current(tabs) instanceof CarWashMembershipSelectProgramFragment
                && current(tabs).getView().findViewById(R.id.listview_car_wash_membership_programs).getVisibility() == View.VISIBLE);

        Fragment programs = current(tabs);
        ListView list = programs.getView().findViewById(R.id.listview_car_wash_membership_programs);
        // Answering YES narrows the program list to one entry and shows the restrictions message
        // above it.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, programs.getView().findViewById(R.id.text_car_wash_membership_select_program_restrictions_message).getVisibility());
        row(programs, R.id.listview_car_wash_membership_programs, 0).performClick();
        waitUntil(() -> current(tabs) instanceof CarWashMembershipNayaxFragment);
        assertEquals("Tunnel Basic", text(current(tabs), R.id.text_car_wash_membership_program_name));
    }

    @Test
    public void memberWashOnANayaxMachineIsFollowedToItsEnd() {
        TabsActivity tabs = signedIn("wash.member@brarivio.example");
        Fragment services = display(tabs, "CarWashMembershipSelectService", at("BrariVio Main Street"));
        waitUntil(() -> services.getView().findViewById(R.id.listview_car_wash_membership_services).getVisibility() == View.VISIBLE);
        row(services, R.id.listview_car_wash_membership_services, 0).performClick();
        waitUntil(() -> current(tabs) instanceof CarWashMembershipNayaxFragment);
        Fragment nayax = current(tabs);

        nayax.getView().findViewById(R.id.button_activate_nayax_machine).performClick();
        // The wash is finished once the status dialog shows its close button; until then isShown()
        // returns false and waitUntil keeps polling.
        waitUntil(() -> isShown(R.id.button_nayax_transaction_status_close));

        assertEquals("Thank you for stopping by today. We look forward to seeing you soon!", dialogText());
        // The first notify request must carry machine NX10, and the status endpoint must have been
        // polled exactly three times before the dialog closed out the wash.
        assertEquals("NX10", Backend.requests("/ws/nayax/notify.php").get(0).get("nayaxid"));
        assertEquals(3, Backend.requests("/ws/nayax/gettransactionstatus.php").size());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_nayax_transaction_status_close).performClick();
        // Closing the status dialog returns the user to the check-in screen.
        waitUntil(() -> current(tabs) instanceof CarWashMembershipCheckInFragment);
    }

    /** The Nayax screen of Express Exterior on machine NX10. */
    static Fragment nayax(TabsActivity tabs) {
        // Building the arguments directly skips the check-in, service and program screens, giving
        // the machine screen service MS1, program MP1 and machine NX10.
        HashMap<String, String> parameters = at("BrariVio Main Street");
        parameters.put("com.brarivio.BrariVio.KEY_SELECTED_SERVICE_ID", "MS1");
        parameters.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_ID", "MP1");
        parameters.put("com.brarivio.BrariVio.KEY_SELECTED_PROGRAM_NAME", "Express Exterior");
        parameters.put("com.brarivio.BrariVio.KEY_NAYAX_MACHINE_ID", "NX10");
        return display(tabs, "CarWashMembershipNayax", parameters);
    }

    @Test
    public void nayaxWashIsRefusedToANonMember() {
        // This account holds no membership, so activation must be refused before any status
        // polling, as the empty gettransactionstatus list shows.
        TabsActivity tabs = signedIn("driver@brarivio.example");
        Fragment nayax = nayax(tabs);

        nayax.getView().findViewById(R.id.button_activate_nayax_machine).performClick();
        waitUntil(() -> isShown(R.id.button_nayax_transaction_status_close));

        assertEquals("An active membership is required to start a member wash.", dialogText());
        assertTrue(Backend.requests("/ws/nayax/gettransactionstatus.php").isEmpty());
    }

    @Test
    public void aNayaxActivationThatFailedCanBeTriedAgain() {
        Fragment nayax = nayax(signedIn("wash.member@brarivio.example"));
        // put() returns the previous value, which is kept so the member services can be put back
        // once the failed attempt has been closed.
        Object services = Backend.data().put("memberServices", "unreadable"); // the stand-in answers 500
        nayax.getView().findViewById(R.id.button_activate_nayax_machine).performClick();
        waitUntil(() -> isShown(R.id.button_nayax_transaction_status_close));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_nayax_transaction_status_close).performClick();
        Backend.data().put("memberServices", services);

        // After a failed activation the button must be enabled again, and the second press, with
        // the data restored, must complete the wash.
        assertTrue(nayax.getView().findViewById(R.id.button_activate_nayax_machine).isEnabled());
        nayax.getView().findViewById(R.id.button_activate_nayax_machine).performClick();
        waitUntil(() -> isShown(R.id.button_nayax_transaction_status_close));
        assertEquals("Thank you for stopping by today. We look forward to seeing you soon!", dialogText());
    }

    /**
     * A null view counts as not shown, so a waitUntil on a dialog that lacks the close button
     * keeps waiting instead of failing.
     */
    static boolean isShown(int id) {
        View v = ShadowAlertDialog.getLatestAlertDialog().findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /**
     * Reads the description text of the latest alert dialog, the status dialog that the machine
     * screen opens.
     */
    static String dialogText() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.nayax_transaction_status_description)).getText().toString();
    }
}
