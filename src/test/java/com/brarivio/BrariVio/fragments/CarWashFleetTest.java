/*
 * Covers the fleet car-wash screens for a driver whose membership depends on whether their address
 * is in the members list of the Backend's fleet account F1. The driver helper signs up at location
 * L1, and for members it reloads the app content until that content names F1, which the later
 * screens read. Tests then go through service, restrictions and program choice into one of several
 * activations: a Nayax machine, a wash code, or a QR scan at a bay or timer. Each activation is
 * checked by the dialogs shown, the requests the Backend recorded and the charges it stored
 * against F1.
 */
package com.brarivio.BrariVio.fragments;

import static com.brarivio.BrariVio.fragments.CarWashBooksTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;

public class CarWashFleetTest extends AppTest {

    /**
     * Prefix shared by every preference and parameter key the app reads.
     */
    private static final String K = "com.brarivio.BrariVio.";
    /**
     * The only driver address these tests sign up with; it is a member exactly when it is in F1's
     * members list.
     */
    private static final String DRIVER = "fleet.driver@brarivio.example";

    /** The fleet account F1 of the stand-in's starting data. */
    private static Map<String, Object> fleetAccount() {
        // Reads the first fleet account straight from the Backend's data, so editing its members
        // list changes later answers without any request.
        return map(list(map(Backend.data().get("fleet")).get("accounts")).get(0));
    }

    /** A driver signed up at L1 (listed by the fleet account F1 when a member), with the app content loaded again. */
    private static TabsActivity driver(boolean member) {
        // The address is added before the sign-up, so the content load requested below already
        // reports the fleet account.
        if (member) list(fleetAccount().get("members")).add(DRIVER);
        TabsActivity tabs = startTabs();
        prefs().edit().putString(K + "KEY_LOCATION_ID", "L1").commit();
        signUp(tabs, DRIVER, "More");
        if (member) {
            // Requests the app content again and waits until its carwashfleet section names F1, so
            // the screens opened afterwards see the membership.
            tabs.getAppContent(K + "SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
            waitUntil(() -> "F1".equals(AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("fleetAccountId")));
        }
        return tabs;
    }

    /** The text of a status dialog's view once it holds the expected text. */
    private static void waitForDialogText(int id, String expected) {
        // Polls until the latest dialog holds the view and its text equals the expected string, so
        // each status can be caught as it changes.
        waitUntil(() -> latestDialog() != null && latestDialog().findViewById(id) != null
                && expected.equals(((TextView) latestDialog().findViewById(id)).getText().toString()));
    }

    private static HashMap<String, String> location() {
        // Every fleet screen here needs the location name, and program() adds to this map.
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put(K + "KEY_LOCATION_NAME", "BrariVio Main Street");
        return parameters;
    }

    /** The fleet check-in (absent from this source) hands the location on to the service list. */
    private static CarWashFleetSelectServiceFragment services(TabsActivity tabs) {
        return display(tabs, "CarWashFleetSelectService", location());
    }

    private static List<Map<String, Object>> charges() {
        // Copies the Backend's stored fleet charges into a new list; when none are stored the list
        // is empty, so tests can assert isEmpty.
        List<Map<String, Object>> out = new java.util.ArrayList<>();
        Object c = Backend.state().get("fleetCharges");
        if (c != null) for (Object o : list(c)) out.add(map(o));
        return out;
    }

    // ------------------------------------------------------------ the entry screen

    @Test
    public void anActiveFleetMemberIsRoutedByTheEntryScreen() {
        // With activation set to "attendant", the entry screen must route an active member to the
        // QR scan screen.
        map(map(Backend.data().get("appContent")).get("carwashmembership")).put("memberActivationMethod", "attendant");
        list(fleetAccount().get("members")).add(DRIVER);
        TabsActivity tabs = startTabs();
        signUp(tabs, DRIVER, "More");

        // The content loaded before the sign-up shows no membership: the screen asks for it again and routes.
        display(tabs, "CarWashFleet", new HashMap<String, String>());
        waitFor(tabs, CarWashScanQrCodeFragment.class);
    }

    @Test
    public void anActiveFleetMemberIsNotSentToTheMemberActivationWhenTheFleetIgnoresIt() {
        map(map(Backend.data().get("appContent")).get("carwashmembership")).put("memberActivationMethod", "attendant");
        // The ignore flag set to "Y" must keep the same member on the fleet entry screen despite
        // the attendant activation.
        map(map(Backend.data().get("appContent")).get("styles")).put("fleetAccountIgnoreMemberActivationMethod", "Y");
        list(fleetAccount().get("members")).add(DRIVER);
        TabsActivity tabs = startTabs();
        signUp(tabs, DRIVER, "More");

        display(tabs, "CarWashFleet", new HashMap<String, String>());
        waitUntil(() -> "Y".equals(AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("activeMember")));
        waitUntil(() -> true);
        assertTrue(current(tabs) instanceof CarWashFleetFragment);   // routed to the fleet check-in, absent from this source
    }

    @Test
    public void aNonMemberIsShownTheInvitationAndContactsTheFleetDesk() {
        TabsActivity tabs = driver(false);
        // Content loads are counted first, so the wait can see that the entry screen asked for
        // fresh content.
        int loads = Backend.requests("/ws/mobile/getappcontent.php").size();
        CarWashFleetFragment fleet = display(tabs, "CarWashFleet", new HashMap<String, String>());
        waitUntil(() -> Backend.requests("/ws/mobile/getappcontent.php").size() > loads);
        waitUntil(() -> true);
        // A non-member stays on the entry screen, which shows the invitation.
        assertTrue(current(tabs) == fleet);
        assertEquals("Ask us about fleet accounts for your business.", text(fleet.getView(), R.id.text_car_wash_fleet_invitation));

        fleet.getView().findViewById(R.id.button_car_wash_fleet_contact_us).performClick();
        // The contact button starts a chooser, and the email intent sits inside it as
        // EXTRA_INTENT, addressed first to the fleet desk.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("fleet@brarivio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    // ------------------------------------------------------------ service, restrictions, program

    @Test
    public void aServiceWithRestrictionsListsOnlyTheProgramsAllowedThenOpensTheQrActivation() {
        TabsActivity tabs = driver(true);
        // "Automatic Wash" has restrictions, so a screen asking to accept them comes before the
        // program list.
        clickRow(services(tabs), R.id.listview_car_wash_fleet_services, R.id.text_car_wash_item_name, "Automatic Wash");
        CarWashFleetRestrictionsFragment restrictions = waitFor(tabs, CarWashFleetRestrictionsFragment.class);
        restrictions.getView().findViewById(R.id.button_car_wash_fleet_restrictions_yes).performClick();

        CarWashFleetSelectProgramFragment programs = waitFor(tabs, CarWashFleetSelectProgramFragment.class);
        ListView list = programs.getView().findViewById(R.id.listview_car_wash_fleet_programs);
        waitUntil(() -> list.getAdapter() != null);
        // Accepting them limits the list to two programs and shows the restrictions message.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, programs.getView().findViewById(R.id.text_car_wash_fleet_select_program_restrictions_message).getVisibility());
        clickRow(programs, R.id.listview_car_wash_fleet_programs, R.id.text_car_wash_program_name, "Express Wash");

        CarWashFleetQrCodeAutomaticFragment automatic = waitFor(tabs, CarWashFleetQrCodeAutomaticFragment.class);
        assertEquals("Express Wash", text(automatic.getView(), R.id.text_car_wash_fleet_program_name));
        // The programs request carries F1 as the fleet account id.
        assertEquals("F1", Backend.requests("/ws/mobile/getcarwashprogramsfleet.php").get(0).get("fleetaccountid"));
    }

    @Test
    public void aServiceComingSoonOnlySaysSo() {
        TabsActivity tabs = driver(true);
        CarWashFleetSelectServiceFragment list = services(tabs);
        clickRow(list, R.id.listview_car_wash_fleet_services, R.id.text_car_wash_item_name, "Detailing");
        // "Detailing" is not ready yet: a dialog says so and the service list stays current.
        assertEquals("Coming Soon!", shadowOf(latestDialog()).getTitle().toString());
        assertTrue(current(tabs) == list);
    }

    // ------------------------------------------------------------ Nayax

    @Test
    public void aSingleProgramServiceOpensItsNayaxMachineWhichChargesTheFleet() {
        TabsActivity tabs = driver(true);
        // "Vacuum" has a single program, so it opens the machine screen directly, priced at $3.00
        // charged to the account.
        clickRow(services(tabs), R.id.listview_car_wash_fleet_services, R.id.text_car_wash_item_name, "Vacuum");
        CarWashFleetNayaxFragment nayax = waitFor(tabs, CarWashFleetNayaxFragment.class);
        assertEquals("$3.00 (Charged to Account)", text(nayax.getView(), R.id.text_car_wash_fleet_payment_amount));

        nayax.getView().findViewById(R.id.button_activate_nayax_machine).performClick();
        waitForDialogText(R.id.nayax_transaction_status_description, "Contacting Machine...");
        waitForDialogText(R.id.nayax_transaction_status_description,
                "Thank you for your purchase! Total amount charged to your company's fleet account is $3.00.");
        // The notification names machine NX100, and the Backend stores a 3.00 charge against F1.
        assertEquals("NX100", Backend.requests("/ws/nayax/notifyfleet.php").get(0).get("nayaxid"));
        assertEquals("3.00", charges().get(0).get("amount"));
        assertEquals("F1", charges().get(0).get("fleetAccountId"));
    }

    @Test
    public void aDriverNoLongerInTheFleetIsRefusedAtTheNayaxMachine() {
        TabsActivity tabs = driver(true);
        clickRow(services(tabs), R.id.listview_car_wash_fleet_services, R.id.text_car_wash_item_name, "Vacuum");
        CarWashFleetNayaxFragment nayax = waitFor(tabs, CarWashFleetNayaxFragment.class);
        // The driver is removed after the screen has opened, so the refusal comes from the Backend
        // at activation time.
        list(fleetAccount().get("members")).remove(DRIVER);

        nayax.getView().findViewById(R.id.button_activate_nayax_machine).performClick();
        waitForDialogText(R.id.nayax_transaction_status_description,
                "Your account is not linked to an active fleet account. Please contact your fleet manager.");
        // A refused activation stores no charge.
        assertTrue(charges().isEmpty());
    }

    // ------------------------------------------------------------ wash codes

    @Test
    @Config(qualifiers = "xxhdpi")
    public void aWashCodeIsMadeByTheStandInShownAgainOnReturnAndFinished() {
        TabsActivity tabs = driver(true);
        clickRow(services(tabs), R.id.listview_car_wash_fleet_services, R.id.text_car_wash_item_name, "Automatic Wash");
        // Tapping "no" on the restrictions still leads to the program list, where "Ultimate Wash"
        // produces a wash code.
        waitFor(tabs, CarWashFleetRestrictionsFragment.class).getView().findViewById(R.id.button_car_wash_fleet_restrictions_no).performClick();
        clickRow(waitFor(tabs, CarWashFleetSelectProgramFragment.class), R.id.listview_car_wash_fleet_programs, R.id.text_car_wash_program_name, "Ultimate Wash");

        CarWashFleetWashCodeFragment code = waitFor(tabs, CarWashFleetWashCodeFragment.class);
        waitUntil(() -> !prefs().getString(K + "KEY_WASH_CODE_FLEET", "").isEmpty());
        String washCode = prefs().getString(K + "KEY_WASH_CODE_FLEET", "");
        // The saved code must be one the Backend holds and the one shown on screen.
        assertTrue(map(Backend.state().get("washCodes")).containsKey(washCode));
        assertEquals(washCode, text(code.getView(), R.id.text_car_wash_fleet_wash_code));
        assertEquals("Fleet Account (Springfield Deliveries)", text(code.getView(), R.id.text_car_wash_fleet_company_name));
        // At xxhdpi the density is 3, so 30dp reads back as 90 pixels, within 0.5.
        assertEquals(90f, ((TextView) code.getView().findViewById(R.id.text_car_wash_fleet_wash_code)).getTextSize(), 0.5f);   // 30dp

        // The fleet entry shows the saved code again, without asking for another.
        display(tabs, "CarWashFleet", new HashMap<String, String>());
        code = waitFor(tabs, CarWashFleetWashCodeFragment.class);
        assertEquals(washCode, text(code.getView(), R.id.text_car_wash_fleet_wash_code));
        // A single code request shows that reopening the fleet entry reused the saved code.
        assertEquals(1, Backend.requests("/ws/mobile/getcarwashcodefleet.php").size());

        code.getView().findViewById(R.id.button_car_wash_fleet_finished).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Finishing clears the saved code; the "x" default shows it becomes an empty string rather
        // than being removed.
        waitUntil(() -> prefs().getString(K + "KEY_WASH_CODE_FLEET", "x").isEmpty());
    }

    @Test
    public void aPreAuthorizedWashCodeWaitsForTheWashAndShowsWhatTheFleetWasCharged() {
        TabsActivity tabs = driver(true);
        // The self-serve bay program pre-authorizes: a transaction id is saved, finished stays
        // disabled, and the code request asks for 20.00.
        clickRow(services(tabs), R.id.listview_car_wash_fleet_services, R.id.text_car_wash_item_name, "Self-Serve Bay");
        clickRow(waitFor(tabs, CarWashFleetSelectProgramFragment.class), R.id.listview_car_wash_fleet_programs, R.id.text_car_wash_program_name, "Self-Serve Bay");

        CarWashFleetWashCodeFragment code = waitFor(tabs, CarWashFleetWashCodeFragment.class);
        waitUntil(() -> !prefs().getString(K + "KEY_TRANSACTION_ID", "").isEmpty());
        assertFalse(code.getView().findViewById(R.id.button_car_wash_fleet_finished).isEnabled());
        assertEquals("20.00", Backend.requests("/ws/mobile/getcarwashcodefleet.php").get(0).get("preauthamount"));

        // When the wash completes, the final charge of 0.50 replaces the 20.00 pre-authorization
        // in the dialog and in the stored charge.
        waitUntil(() -> latestDialog() != null && "Transaction Complete!".equals(shadowOf(latestDialog()).getTitle().toString()));
        assertEquals("Your company's fleet account has been charged $0.50 for your total wash time. Thank you for your visit!",
                shadowOf(latestDialog()).getMessage().toString());
        assertEquals("0.50", charges().get(0).get("amount"));
        // The neutral button closes the dialog, after which the saved code is cleared.
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitUntil(() -> prefs().getString(K + "KEY_WASH_CODE_FLEET", "x").isEmpty());
    }

    @Test
    public void aSavedWashCodeTheStandInNoLongerHoldsIsShownAsOldAndNeverCompletes() {
        TabsActivity tabs = driver(true);
        // Seeds a code, transaction T1 and a timestamp 7 × 3600 × 1000 = 25,200,000 ms old, which
        // the screen reports as an old code.
        prefs().edit().putString(K + "KEY_WASH_CODE_FLEET", "12345").putString(K + "KEY_TRANSACTION_ID", "T1")
                .putLong(K + "KEY_WASH_CODE_FLEET_TIMESTAMP", System.currentTimeMillis() - 7 * 3600 * 1000L).commit();

        display(tabs, "CarWashFleet", new HashMap<String, String>());
        CarWashFleetWashCodeFragment code = waitFor(tabs, CarWashFleetWashCodeFragment.class);
        assertEquals("12345", text(code.getView(), R.id.text_car_wash_fleet_wash_code));
        assertEquals("Old Wash Code Alert", shadowOf(latestDialog()).getTitle().toString());

        // Even after at least two status polls for T1, the alert stays up and finished stays
        // disabled.
        waitUntil(() -> Backend.requests("/ws/exacta/gettransactionstatus.php").size() >= 2);
        waitUntil(() -> true);
        assertEquals("T1", Backend.requests("/ws/exacta/gettransactionstatus.php").get(0).get("id"));
        assertEquals("Old Wash Code Alert", shadowOf(latestDialog()).getTitle().toString());
        assertFalse(code.getView().findViewById(R.id.button_car_wash_fleet_finished).isEnabled());
    }

    // ------------------------------------------------------------ QR code at the bay

    private static HashMap<String, String> program(String id, String name, String posType) {
        // Builds the parameters for a chosen program on service S1; its POS type picks the
        // activation path, for example "exacta" for the bay trigger and "washddi" for the
        // activation request.
        HashMap<String, String> parameters = location();
        parameters.put(K + "KEY_SELECTED_SERVICE_ID", "S1");
        parameters.put(K + "KEY_SELECTED_PROGRAM_ID", id);
        parameters.put(K + "KEY_SELECTED_PROGRAM_NAME", name);
        parameters.put(K + "KEY_POS_TYPE", posType);
        return parameters;
    }

    /** Opens the scan from the program's QR screen with the camera allowed. */
    private static void scan(TabsActivity tabs, HashMap<String, String> program) {
        // The camera permission is granted before the scan screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CarWashFleetQrCodeAutomaticFragment automatic = display(tabs, "CarWashFleetQrCodeAutomatic", program);
        automatic.getView().findViewById(R.id.button_car_wash_fleet_scan_qr_code).performClick();
        waitFor(tabs, CarWashFleetQrCodeAutomaticScanFragment.class);
    }

    @Test
    public void aQrCodeScannedAtAnExactaBayStartsTheWashAfterItsStatusAdvances() {
        TabsActivity tabs = driver(true);
        scan(tabs, program("P1", "Express Wash", "exacta"));
        // The delivery itself must be accepted, as the assertion checks.
        assertTrue(BarcodeDetector.deliverQrCode("https://www.webservice.example/carwashqrcode_2001"));

        // The status messages carry the program name chosen in the parameters.
        waitForDialogText(R.id.qr_code_status_description, "Starting your Express Wash...");
        waitForDialogText(R.id.qr_code_status_description, "Your Express Wash has started. Please pull forward.");
        assertEquals("2001", Backend.requests("/ws/exacta/washbaytriggerfleet.php").get(0).get("qrcodeid"));
        latestDialog().findViewById(R.id.button_qr_code_status_close).performClick();
        // Closing the dialog after a started wash returns to the fleet entry screen.
        waitFor(tabs, CarWashFleetFragment.class);
    }

    @Test
    public void aQrCodeTheBayDoesNotHoldFailsTheActivationAndReturnsToTheProgram() {
        TabsActivity tabs = driver(true);
        scan(tabs, program("P3", "Touchless Wash", "washddi"));
        BarcodeDetector.deliverQrCode("9999");

        waitForDialogText(R.id.qr_code_status_description,
                "This QR code is not recognized at this location. Please scan the code posted at the wash bay.");
        // A single activation request was made, and no charge was stored.
        assertEquals(1, Backend.requests("/ws/washddi/automaticwashactivation/processrequestfleet.php").size());
        assertTrue(charges().isEmpty());
        latestDialog().findViewById(R.id.button_qr_code_status_close).performClick();
        waitFor(tabs, CarWashFleetQrCodeAutomaticFragment.class);
    }

    @Test
    public void aQrCodeScannedForATimerStartsTheBayTimerUnderTheAppsTransactionId() {
        TabsActivity tabs = driver(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The fleet timer screen (absent from this source) hands the program on to the scan.
        display(tabs, "CarWashFleetQrCodeTimerScan", program("P6", "Self-Serve Timer", ""));
        // Here the code is delivered without the URL part.
        BarcodeDetector.deliverQrCode("carwashqrcode_2002");

        waitForDialogText(R.id.qr_code_status_description, "Your bay is on. The timer has started.");
        // The transaction id the app saved is the key of the Backend's timer record, whose QR code
        // id must be 2002.
        String transactionId = prefs().getString(K + "KEY_QR_CODE_TIMER_COUNT_UP_TRANSACTION_ID", "");
        assertEquals("2002", map(map(Backend.state().get("timers")).get(transactionId)).get("qrCodeId"));
        latestDialog().findViewById(R.id.button_qr_code_status_close).performClick();
        // Closing the dialog leaves the timer marked as started.
        assertTrue(prefs().getBoolean(K + "KEY_QR_CODE_TIMER_COUNT_UP_STARTED", false));
    }

    @Test
    public void twoFramesOfOneQrCodeStartTheBayTimerOnce() throws InterruptedException {
        TabsActivity tabs = driver(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        display(tabs, "CarWashFleetQrCodeTimerScan", program("P6", "Self-Serve Timer", ""));
        twoFrames("carwashqrcode_2002");

        waitForDialogText(R.id.qr_code_status_description, "Your bay is on. The timer has started.");
        // Two deliveries of the same code must produce exactly one timer activation.
        assertEquals(1, Backend.requests("/ws/iotdevice/timeractivation/processrequestfleet.php").size());
    }
}
