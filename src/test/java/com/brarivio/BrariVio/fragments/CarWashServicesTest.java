/*
 * Robolectric tests of buying and starting a single wash inside TabsActivity: choosing a service,
 * answering the restriction question, picking a program and light show, checking in by device
 * location, activating a bay by scanning its QR code, and running a timer bay until it is stopped.
 * Screens are opened with display, given a screen name and a map from params, and then driven with
 * click and clickRow, which wait for pending work before returning. The helpers share state in
 * three places: shared preferences under keys beginning with K, Backend's data and per-path
 * request log, and the most recent dialog reported by ShadowAlertDialog. paid must run before a
 * screen that looks up the order it seeds.
 */
package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;

/** Single-wash purchase: service, restriction, program, light show, check-in, bay activation and timer. */
public class CarWashServicesTest extends AppTest {

    /**
     * Prefix of every preference and argument key the tests read or write; params adds it, so
     * callers pass only the suffix.
     */
    static final String K = "com.brarivio.BrariVio.KEY_";
    /**
     * The Backend account whose location, usage and balance the assertions read after a signed-in
     * flow.
     */
    static final String DRIVER = "driver@brarivio.example";

    /** A returning, signed-in driver at Main Street (L1). */
    static TabsActivity startAsDriver() {
        signInDriver();
        // LOCATION_ID is committed synchronously before startTabs, so the tabs start with Main
        // Street (L1) as the driver's location.
        prefs().edit().putString(K + "LOCATION_ID", "L1").commit();
        return startTabs();
    }

    /** The stand-in holds an order id or a pre-authorisation paid on a screen this source does not hold (carWash.paidOrders, .preAuthorizations). */
    @SuppressWarnings("unchecked")
    static void paid(String key, String id) {
        ((List<Object>) ((Map<String, Object>) Backend.data().get("carWash")).get(key)).add(id);
    }

    /**
     * Takes suffix and value pairs, so an odd count throws ArrayIndexOutOfBoundsException on the
     * last key. For example, params("LOCATION_NAME", "BrariVio Main Street") yields one entry
     * whose key is K + "LOCATION_NAME".
     */
    static HashMap<String, String> params(String... keyValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put(K + keyValues[i], keyValues[i + 1]);
        return map;
    }

    /** Clicks a view of the current screen and lets it settle. */
    static void click(TabsActivity tabs, int id) {
        current(tabs).getView().findViewById(id).performClick();
        // The condition is true at once, so this call does nothing beyond what waitUntil does
        // before its first check; the helpers rely on that to let the click's work settle.
        waitUntil(() -> true);
    }

    /** Waits until the list holds rows and clicks the row whose text shows the name. */
    static void clickRow(TabsActivity tabs, int listId, int nameId, String name) {
        ListView list = current(tabs).getView().findViewById(listId);
        // Rows arrive asynchronously, so the search waits for an adapter that holds at least one
        // row.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(nameId)).getText().toString())) {
                row.performClick();
                waitUntil(() -> true);
                return;
            }
        }
        // No row carried the name, so the test fails and reports the missing one.
        throw new AssertionError(name + " not listed");
    }

    static String text(TabsActivity tabs, int id) {
        return ((TextView) current(tabs).getView().findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> arguments(Fragment fragment) {
        // The screen's parameters travel as one Serializable map under BUNDLE_PARAMETERS_MAP, and
        // their keys keep the K prefix.
        return (Map<String, String>) fragment.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
    }

    static String dialogMessage() {
        // Reads the message of the most recently shown AlertDialog, whichever screen opened it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Waits for the status dialog of an activation to show its final message, and returns it. */
    static String statusDialogResult() {
        // Uses the description and close-button ids of the QR activation status dialog.
        return statusDialogResult(R.id.qr_code_status_description, R.id.button_qr_code_status_close);
    }

    static String statusDialogResult(int messageId, int closeId) {
        AlertDialog[] dialog = new AlertDialog[1];
        // The close button turns visible only once the final message is shown. The array keeps the
        // dialog found by the last poll, so the message is read from that same dialog.
        waitUntil(() -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && dialog[0].findViewById(closeId) != null
                && dialog[0].findViewById(closeId).getVisibility() == View.VISIBLE);
        return ((TextView) dialog[0].findViewById(messageId)).getText().toString();
    }

    @Test
    public void aServiceWithProgramsAsksTheRestrictionThenListsItsProgramsAndLightShows() {
        TabsActivity tabs = startAsDriver();
        display(tabs, "CarWashServicesSelectService", params("LOCATION_NAME", "BrariVio Main Street"));

        clickRow(tabs, R.id.listview_car_wash_services, R.id.text_car_wash_item_name, "Automatic Wash");
        assertTrue(current(tabs) instanceof CarWashServicesRestrictionsFragment);
        click(tabs, R.id.button_car_wash_services_restrictions_no);
        clickRow(tabs, R.id.listview_car_wash_services_programs, R.id.text_car_wash_program_name, "Ultimate Shine");
        assertTrue(current(tabs) instanceof CarWashServicesLightShowsFragment);
        clickRow(tabs, R.id.listview_light_shows, R.id.text_light_show_name, "Aurora");

        Fragment checkIn = current(tabs);
        assertTrue(checkIn instanceof CarWashServicesCheckInFragment);
        // The choices travel forward as arguments: Ultimate Shine arrives as program P2 at 20.00,
        // and Aurora arrives as light show LS1.
        assertEquals("P2", arguments(checkIn).get(K + "SELECTED_PROGRAM_ID"));
        assertEquals("20.00", arguments(checkIn).get(K + "SELECTED_PROGRAM_PRICE"));
        assertEquals("LS1", arguments(checkIn).get(K + "LIGHT_SHOW_ID"));
    }

    @Test
    public void leavingAWashWithOneServiceBeforeItArrivesKeepsTheAppRunning() {
        signInDriver();
        prefs().edit().putString(K + "LOCATION_ID", "L2").commit();
        // Harbor Road (L2) offers one service; the screen is left before its list arrives, and the
        // test passes as long as that does not crash.
        leaveBeforeItLoads(startTabs(), "CarWashServicesSelectService", params("LOCATION_NAME", "BrariVio Harbor Road"));
    }

    @Test
    public void restrictionsListOnlyTheProgramsThatAllowThem() {
        TabsActivity tabs = startAsDriver();
        display(tabs, "CarWashServicesRestrictions", params("SELECTED_SERVICE_ID", "S1", "LOCATION_NAME", "BrariVio Main Street"));
        // Answering yes should narrow the program list to the programs that allow the restriction.
        click(tabs, R.id.button_car_wash_services_restrictions_yes);

        ListView list = current(tabs).getView().findViewById(R.id.listview_car_wash_services_programs);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        // Along with the single remaining program, the screen shows a message explaining why
        // programs were filtered.
        assertEquals(View.VISIBLE, current(tabs).getView().findViewById(R.id.text_car_wash_services_select_program_restrictions_message).getVisibility());
    }

    /** Opens the check-in for the Express Wash bought at L1 and checks in where the device is. */
    static TabsActivity checkInAt(double latitude, double longitude) {
        TabsActivity tabs = startAsDriver();
        // Permission and location mode are set before the check-in screen opens, so its button can
        // ask for the device's position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Sets up Express Wash (P1) at 10.00 with no tax, activated by automatic QR code on an
        // exacta POS.
        display(tabs, "CarWashServicesCheckIn", params("SELECTED_PROGRAM_ID", "P1", "SELECTED_PROGRAM_PRICE", "10.00",
                "SALES_TAX_AMOUNT", "0.00", "ACTIVATION_METHOD", "qrcodeautomatic", "POS_TYPE", "exacta"));
        // Check-in starts listening for a fix; locate then delivers one.
        click(tabs, R.id.button_car_wash_services_check_in);
        locate(latitude, longitude);
        return tabs;
    }

    /** The device's location service hands a fix to the listeners registered. */
    static void locate(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(here);
        // Lets the listeners' work on the fix finish before the caller asserts.
        waitUntil(() -> true);
    }

    @Test
    public void checkingInAtAnotherWashRepricesTheWashForIt() {
        // With this fix, Harbor Road is the wash the app matches, so LOCATION_ID switches to L2
        // and the yes button is offered.
        TabsActivity tabs = checkInAt(40.7581, -73.9856);
        assertEquals(View.VISIBLE, current(tabs).getView().findViewById(R.id.button_car_wash_services_check_in_yes).getVisibility());
        assertEquals("L2", prefs().getString(K + "LOCATION_ID", ""));

        click(tabs, R.id.button_car_wash_services_check_in_yes);
        // Confirming reprices P1 from 10.00 to 12.00 for L2, passes the new price on as the screen
        // argument, and records L2 on the account.
        assertEquals("At BrariVio Harbor Road your wash is $12.00.",
                statusDialogResult(R.id.location_change_status_description, R.id.button_location_change_status_close));
        assertEquals("12.00", arguments(current(tabs)).get(K + "SELECTED_PROGRAM_PRICE"));
        assertEquals("L2", Backend.account(DRIVER).get("locationId"));
    }

    @Test
    public void aCheckInFarFromEveryWashIsRefused() {
        TabsActivity tabs = checkInAt(41.5, -72.0);
        // With no wash close enough, the check-in is refused, the check-in button stays visible
        // and LOCATION_ID stays L1.
        assertTrue(dialogMessage().startsWith("It looks like you are not close enough to the wash."));
        assertEquals(View.VISIBLE, current(tabs).getView().findViewById(R.id.button_car_wash_services_check_in).getVisibility());
        assertEquals("L1", prefs().getString(K + "LOCATION_ID", ""));
    }

    @Test
    public void aFixArrivingAfterTheCheckInWasLeftIsIgnored() {
        TabsActivity tabs = checkInAt(41.5, -72.0);
        // A second press starts listening again, and the driver then leaves for CarWashUsage
        // before any fix arrives.
        click(tabs, R.id.button_car_wash_services_check_in);
        display(tabs, "CarWashUsage", null);

        locate(41.5, -72.0);
        // The late fix must not pull the driver back, so the usage screen stays current.
        assertTrue(current(tabs) instanceof CarWashUsageFragment);
    }

    /** Opens the QR screen of a paid order, presses SCAN QR CODE and lets the camera read the code. */
    static TabsActivity scanBay(String programId, String posType, String orderId, String qrText) {
        // The order is seeded before the screen opens, so the QR screen finds it paid.
        paid("paidOrders", orderId);
        TabsActivity tabs = startAsDriver();
        display(tabs, "CarWashServicesQrCodeAutomatic", params("ORDER_REFERENCE_ID", orderId,
                "SELECTED_PROGRAM_ID", programId, "SELECTED_PROGRAM_NAME", "Express Wash", "POS_TYPE", posType));
        click(tabs, R.id.button_car_wash_services_scan_qr_code);
        assertTrue(current(tabs) instanceof CarWashServicesQrCodeAutomaticScanFragment);
        // The delivery must report true for the scan to go on to the status dialog.
        assertTrue(BarcodeDetector.deliverQrCode(qrText));
        return tabs;
    }

    @Test
    public void scanningABayCodeActivatesTheWashAndListsItInUsage() {
        TabsActivity tabs = scanBay("P1", "exacta", "ORDER-1", "https://brarivio.example/bay/carwashqrcode_L1BAY1");
        assertEquals("Your wash has started. Please pull forward slowly.", statusDialogResult());
        // The bay id after "carwashqrcode_" in the scanned URL is what the trigger request sends
        // as qrcodeid.
        assertEquals("L1BAY1", Backend.requests("/ws/exacta/washbaytriggerpurchase.php").get(0).get("qrcodeid"));
        // The transaction status is polled three times before the wash reports that it has
        // started.
        assertEquals(3, Backend.requests("/ws/exacta/getwashbaytriggertransactionstatus.php").size());
        // The default "x" makes the check fail if the key is missing, so the pending order
        // reference must be present and cleared to empty.
        assertEquals("", prefs().getString(K + "QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "x"));

        display(tabs, "CarWashUsage", null);
        clickRow(tabs, R.id.listview_car_wash_usage, R.id.text_car_wash_program_name, "Express Wash");
        ListView usage = current(tabs).getView().findViewById(R.id.listview_car_wash_usage);
        View row = usage.getAdapter().getView(0, null, usage);
        // The usage row names its source and price, here the 10.00 one-time purchase of P1.
        assertEquals("One-Time Purchase ($10.00)", ((TextView) row.findViewById(R.id.text_car_wash_usage_source)).getText().toString());
    }

    @Test
    public void aBayCodeThatIsNotTheAppsIsRefused() {
        scanBay("P1", "iotdevice", "ORDER-2", "https://example.com/some-other-qr");
        assertEquals("This QR code is not recognized. Please scan the QR code shown at the wash bay.", statusDialogResult());
        // A code that is not the app's records no usage; getOrDefault covers an account that has
        // no usage entry at all.
        assertTrue(((List<?>) Backend.account(DRIVER).getOrDefault("usage", List.of())).isEmpty());
    }

    @Test
    public void aFailedActivationIsShownAndTheOrderStaysPending() {
        scanBay("P1", "exacta", "ORDER-3", "carwashqrcode_L2BAY1");
        // Scanning an L2 bay for an order made at L1 is rejected before any status polling, and
        // the order reference stays saved as pending.
        assertTrue(statusDialogResult().startsWith("This wash bay belongs to another location."));
        assertTrue(Backend.requests("/ws/exacta/getwashbaytriggertransactionstatus.php").isEmpty());
        assertEquals("ORDER-3", prefs().getString(K + "QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", ""));
    }

    @Test
    public void aTimerBayRunsUntilStoppedAndIsPaidFromTheBalance() {
        TabsActivity tabs = timerBayScanner("4");
        assertTrue(BarcodeDetector.deliverQrCode("carwashqrcode_L1BAY2"));
        assertEquals("Your bay is on. The timer runs until you stop it.", statusDialogResult());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_qr_code_status_close).performClick();
        waitUntil(() -> true);
        assertTrue(current(tabs) instanceof CarWashServicesQrCodeTimerCountUpFragment);

        // Waits until the count-up text reads 0:0 at its start, showing the timer has begun.
        waitUntil(() -> text(tabs, R.id.text_car_wash_qr_code_count_up_timer).startsWith("0:0"));
        click(tabs, R.id.button_qr_code_count_up_timer_stop);
        // Confirms the stop in the dialog that asks for it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Transaction Complete!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // Stopping charges the balance, leaving 10.50, and the receipt dialog mentions $2.00.
        assertEquals("10.50", Backend.account(DRIVER).get("balance"));
        assertTrue(dialogMessage().contains("$2.00"));
    }

    @Test
    public void aTimerBayCodeSeenInSeveralFramesIsPurchasedOnce() throws InterruptedException {
        timerBayScanner("5");
        // The same bay code reaches the scanner in two frames, but only one purchase may follow.
        twoFrames("carwashqrcode_L1BAY2");
        assertEquals("Your bay is on. The timer runs until you stop it.", statusDialogResult());
        // Lets any late duplicate request arrive before the purchases are counted.
        settleRequests(200);
        assertEquals(1, Backend.requests("/ws/iotdevice/timeractivation/processrequestpurchase.php").size());
    }

    /** A driver with a paid order and pre-authorization numbered n, on the timer bay screen with its scanner open. */
    private TabsActivity timerBayScanner(String n) {
        // The numbers 4 and 5 keep these ids apart from ORDER-1 to ORDER-3, which the scan tests
        // use.
        paid("paidOrders", "ORDER-" + n);
        paid("preAuthorizations", "PREAUTH-" + n);
        TabsActivity tabs = startAsDriver();
        display(tabs, "CarWashServicesQrCodeTimer", params("ORDER_REFERENCE_ID", "ORDER-" + n, "SELECTED_PROGRAM_ID", "P3",
                "SELECTED_PROGRAM_NAME", "Self-Serve Bay", "TRANSACTION_ID", "PREAUTH-" + n, "POS_TYPE", "iotdevice"));
        click(tabs, R.id.button_car_wash_services_scan_qr_code);
        return tabs;
    }
}
