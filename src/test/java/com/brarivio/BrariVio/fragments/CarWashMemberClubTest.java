/*
 * Drives the wash club screens end to end inside TabsActivity against the in-memory Backend. Each
 * test first sets Backend data or shared preferences, then starts the tabs, clicks through the
 * fragments and asserts both what the views show and what requests and account records Backend
 * holds afterwards. member() is the usual starting point: it chains signUp, findPlan and the
 * Success dialog into one linked plan shown on the summary. linkedPlan, planParams and washes read
 * that same account back. The static helpers keep no state of their own; everything shared lives
 * in Backend, the preferences and the activity.
 */
package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.stripe.android.Stripe;
import com.stripe.android.view.CardInputWidget;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;

/** The wash club: a member's vehicles and plans, plan choice and change, member wash activation. */
public class CarWashMemberClubTest extends AppTest {

    /**
     * One account serves the tests here: signUp, linkedPlan and washes all read or write the
     * Backend account under this address.
     */
    static final String EMAIL = "member@brarivio.example";
    /**
     * Prefix of the parameter keys the screens exchange. params prepends it, so assertions on
     * handed-on maps must add it too, as in K + "SELECTED_PLAN_ID". The preference keys read below
     * spell the same prefix out in full.
     */
    static final String K = "com.brarivio.BrariVio.KEY_";

    /**
     * Reads the map nested under appContent, carwashmembership. Tests put flags such as
     * memberPosType or washClubRfidQuestionEnabled into it before starting the tabs. A missing key
     * makes the second get throw NullPointerException.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> washClubContent() {
        return (Map<String, Object>) ((Map<String, Object>) Backend.data().get("appContent")).get("carwashmembership");
    }

    /**
     * Passes null as the convert view, so the adapter builds the row anew on each call. Checks
     * made after a click must call row again to see what the adapter now shows.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Clicks the row of a list whose text view shows the text (the row's own listener, else the list's). */
    static void clickRow(ListView list, int textId, String text) {
        // Walks the rows by position and compares the text exactly. The first match wins, so with
        // duplicate titles the earlier row is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            if (((TextView) row.findViewById(textId)).getText().toString().equals(text)) {
                // A row with its own click listener is clicked directly. Otherwise
                // performItemClick goes through the list, passing i as both position and id.
                if (row.hasOnClickListeners()) row.performClick();
                else list.performItemClick(row, i, i);
                return;
            }
        }
        // Reached only when no row matched, which includes an empty adapter.
        throw new AssertionError("no row " + text);
    }

    /**
     * String.valueOf turns a null message into the text "null", so the callers' startsWith or
     * contains checks fail instead of throwing.
     */
    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Reads the arguments as key, value pairs and prefixes each key with K. For example,
     * params("SELECTED_PLAN_NAME", "Basic Wash Club") gives one entry under K +
     * "SELECTED_PLAN_NAME". An odd count throws ArrayIndexOutOfBoundsException at the last key,
     * and a repeated key keeps its later value.
     */
    static HashMap<String, String> params(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(K + keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** Looks a plan up in the POS (DRB SiteWatch) by plate, state and card. */
    static CarWashMemberClubLprPlateEntryFragment findPlan(TabsActivity tabs, String plate, String state, String last4) {
        // Opens the plate entry screen with no parameters.
        CarWashMemberClubLprPlateEntryFragment entry = display(tabs, "CarWashMemberClubLprPlateEntry", params());
        View view = entry.getView();
        // The state field opens a dialog listing states; clickRow picks the row by the state's
        // full name, not its code.
        view.findViewById(R.id.text_license_plate_state_code).performClick();
        clickRow(latestDialog().findViewById(R.id.listview_license_plate_states), R.id.text_license_plate_state_name, state);
        ((EditText) view.findViewById(R.id.input_lpr_plate_number)).setText(plate);
        ((EditText) view.findViewById(R.id.input_credit_card_last_four)).setText(last4);
        // The button must be enabled with state, plate and four digits filled in; otherwise the
        // click below would do nothing and the wait would time out.
        assertTrue(view.findViewById(R.id.button_car_wash_member_club_lpr_plate_number_continue).isEnabled());
        view.findViewById(R.id.button_car_wash_member_club_lpr_plate_number_continue).performClick();
        // Done when the plan lookup request has been sent and a different dialog, one without the
        // state list, is showing. That dialog holds either the found plan or the refusal, and each
        // caller checks which.
        waitUntil(() -> !Backend.requests("/ws/drb/sitewatchfindplan.php").isEmpty() && latestDialog().isShowing() && latestDialog().findViewById(R.id.listview_license_plate_states) == null);
        return entry;
    }

    /** A signed-up member at L1 whose POS membership (plate WASH42, Texas) is linked; the summary shows. */
    static TabsActivity member() {
        // Sets the point-of-sale type for the lookup before startTabs, so the tabs start with it.
        washClubContent().put("memberPosType", "drb_sitewatch");
        // Stores L1 as the current location; the check-in test later expects this key to return
        // from L2 to L1.
        prefs().edit().putString("com.brarivio.BrariVio.KEY_LOCATION_ID", "L1").commit();
        TabsActivity tabs = startTabs();
        signUp(tabs, EMAIL, "More");
        // The plate is typed as WASH 42 but the summary shows WASH42 (TX), so the space is dropped
        // along the way.
        findPlan(tabs, "WASH 42", "Texas", "4242");
        assertEquals("Success!", String.valueOf(shadowOf(latestDialog()).getTitle()));
        // The neutral button of the Success dialog leads to the summary.
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitForSummary(tabs);
        return tabs;
    }

    /** Waits until the summary shows the member's plans (no answer is left to arrive after the test). */
    static void waitForSummary(TabsActivity tabs) {
        // Checking only the fragment type could return while the plans list is still hidden, so
        // the visibility check is needed too.
        waitUntil(() -> current(tabs) instanceof CarWashMemberClubSummaryFragment
                && current(tabs).getView().findViewById(R.id.listview_vehicles_plans).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aPlanFoundByPlateAndStateIsLinkedAndTheSummaryListsTheVehicleAndPlan() {
        TabsActivity tabs = member();
        // Enters through the More tab's menu row instead of displaying the summary directly, so
        // the menu's routing is exercised as well.
        ListView more = ((MoreFragment) display(tabs, "More", params())).getView().findViewById(R.id.listview_more);
        clickRow(more, R.id.text_more_menu_item_title, "My Wash Club");
        waitForSummary(tabs);
        View summary = current(tabs).getView();
        ListView plans = summary.findViewById(R.id.listview_vehicles_plans);
        // Exactly one row: the plan found for WASH42 in Texas.
        assertEquals(1, plans.getAdapter().getCount());
        View plan = row(plans, 0);
        assertEquals("Honda Civic Red", text(plan, R.id.text_vehicle_description));
        // endsWith allows any label before the plate; the state shows as its code TX even though
        // Texas was picked by name.
        assertTrue(text(plan, R.id.text_license_plate_number).endsWith("# WASH42 (TX)"));
        assertEquals("Premium Wash Club", text(plan, R.id.text_membership_plan));
        assertEquals(View.VISIBLE, plan.findViewById(R.id.image_selected_checkmark).getVisibility());
        assertTrue(summary.findViewById(R.id.button_car_wash_member_club_start_washing).isEnabled());
        // Linking a plan also stores Y as the active-subscription flag in preferences.
        assertEquals("Y", prefs().getString("com.brarivio.BrariVio.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", ""));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> linkedPlan() {
        // Takes the account's first subscription. member() links one, so index 0 is that plan; an
        // account with none throws IndexOutOfBoundsException.
        return (Map<String, Object>) ((List<Object>) Backend.account(EMAIL).get("subscriptions")).get(0);
    }

    /** What the member-club screens before a wash hand on: the member's plan and vehicle. */
    static HashMap<String, String> planParams(String... more) {
        // The caller's pairs go in first and the plan keys after, so the linked plan's values
        // overwrite any SELECTED_PLAN_ID or VEHICLE_ID the caller passed. The discount flag is
        // always N.
        HashMap<String, String> map = params(more);
        map.putAll(params("SELECTED_PLAN_ID", (String) linkedPlan().get("planId"), "VEHICLE_ID", (String) linkedPlan().get("vehicleId"),
                "VEHICLE_PLAN_ID", (String) linkedPlan().get("vehiclePlanId"), "CAR_WASH_MEMBER_DISCOUNT_CLUB", "N"));
        return map;
    }

    @SuppressWarnings("unchecked")
    static List<Object> washes() {
        // The failed bay test expects null here, so the list can be absent rather than empty when
        // no wash was recorded.
        return (List<Object>) Backend.account(EMAIL).get("washes");
    }

    @Test
    public void aPlateTheStandInDoesNotHoldIsRefusedAndNothingIsLinked() {
        // No location is stored, and the search below uses California while the plan is held under
        // Texas, so the lookup finds nothing.
        washClubContent().put("memberPosType", "drb_sitewatch");
        TabsActivity tabs = startTabs();
        signUp(tabs, EMAIL, "More");
        CarWashMemberClubLprPlateEntryFragment entry = findPlan(tabs, "WASH42", "California", "4242");
        // The refusal names the plate and the state code as searched: WASH42 with California gives
        // WASH42 (CA).
        assertTrue(message(latestDialog()).startsWith("We could not find a membership for license plate WASH42 (CA)"));
        // Continue keeps its label, leaving the screen ready for another try.
        assertEquals("Continue", text(entry.getView(), R.id.button_car_wash_member_club_lpr_plate_number_continue));
        // The account's subscriptions list is still empty.
        assertTrue(((List<?>) Backend.account(EMAIL).get("subscriptions")).isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void addingAVehiclePlanAsksTheRfidQuestionAndHandsTheChosenPlanOnWithTheMemberDiscount() {
        // Both flags are set before member() starts the tabs. The test relies on them to bring up
        // the RFID question screen and the add vehicle plan button.
        washClubContent().put("washClubRfidQuestionEnabled", "Y");
        ((Map<String, Object>) ((Map<String, Object>) Backend.data().get("appContent")).get("styles")).put("memberClubMultipleVehicles", "Y");
        TabsActivity tabs = member();
        current(tabs).getView().findViewById(R.id.button_add_vehicle_plan).performClick();
        waitUntil(() -> current(tabs) instanceof CarWashMemberClubRfidQuestionFragment);
        // Answering No leads on to plan selection; the wait also covers the plan list becoming
        // visible.
        current(tabs).getView().findViewById(R.id.button_car_wash_member_club_rfid_question_no).performClick();
        waitUntil(() -> current(tabs) instanceof CarWashMemberClubSelectPlanFragment
                && current(tabs).getView().findViewById(R.id.listview_membership_plans).getVisibility() == View.VISIBLE);

        View select = current(tabs).getView();
        ListView plans = select.findViewById(R.id.listview_membership_plans);
        // Two plans are listed. Row 1 shows $24.99, and the monthly price handed on below is the
        // same amount without the dollar sign.
        assertEquals(2, plans.getAdapter().getCount());
        assertEquals("$24.99", text(row(plans, 1), R.id.text_car_wash_member_price));
        // Continue stays disabled until a plan row has been clicked.
        assertFalse(select.findViewById(R.id.button_select_plan_continue).isEnabled());
        clickRow(plans, R.id.text_car_wash_program_name, "Premium Wash Club");
        select.findViewById(R.id.button_select_plan_continue).performClick();
        // The next screen receives the chosen plan in its arguments under BUNDLE_PARAMETERS_MAP,
        // with DISCOUNTED_PLANS set to Y.
        HashMap<?, ?> handedOn = (HashMap<?, ?>) current(tabs).getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        assertEquals("price_premium", handedOn.get(K + "SELECTED_PLAN_ID"));
        assertEquals("24.99", handedOn.get(K + "SELECTED_PLAN_MONTHLY_PRICE"));
        assertEquals("Y", handedOn.get(K + "DISCOUNTED_PLANS"));
    }

    @Test
    public void aVehicleIsEnteredFromTheMakesTheStandInServes() {
        // Runs without member(): the vehicle screen is given only the plan name.
        TabsActivity tabs = startTabs();
        CarWashMemberClubAddVehicleFragment add = display(tabs, "CarWashMemberClubAddVehicle", params("SELECTED_PLAN_NAME", "Basic Wash Club"));
        View view = add.getView();
        view.findViewById(R.id.text_car_wash_member_club_add_vehicle_model).performClick();
        // Picking a model before a make is answered with this dialog instead of a model list.
        assertEquals("Please select a make before you can select a model.", message(latestDialog()));
        // Waits for the vehicle data; before it has loaded, the make dialog could open without the
        // Honda row and clickRow would fail.
        waitUntil(() -> add.jsonVehicles != null);
        view.findViewById(R.id.text_car_wash_member_club_add_vehicle_make).performClick();
        clickRow(latestDialog().findViewById(R.id.listview_vehicle_makes), R.id.text_vehicle_attribute, "Honda");
        view.findViewById(R.id.text_car_wash_member_club_add_vehicle_model).performClick();
        clickRow(latestDialog().findViewById(R.id.listview_vehicle_models), R.id.text_vehicle_attribute, "Civic");
        view.findViewById(R.id.text_car_wash_member_club_add_vehicle_color).performClick();
        clickRow(latestDialog().findViewById(R.id.listview_vehicle_colors), R.id.text_vehicle_attribute, "Red");
        // Make, model and color alone leave Continue disabled; the plate is also required.
        assertFalse(view.findViewById(R.id.button_add_vehicle_continue).isEnabled());
        ((EditText) view.findViewById(R.id.text_car_wash_member_club_add_vehicle_license_plate_number)).setText("AB 12");
        view.findViewById(R.id.button_add_vehicle_continue).performClick();
        // Reads the values back from the add screen's own arguments, which the Continue click has
        // filled.
        HashMap<?, ?> handedOn = (HashMap<?, ?>) add.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        assertEquals("Honda Civic Red AB12", handedOn.get(K + "VEHICLE_MAKE") + " " + handedOn.get(K + "VEHICLE_MODEL") + " "
                + handedOn.get(K + "VEHICLE_COLOR") + " " + handedOn.get(K + "LICENSE_PLATE_NUMBER"));
    }

    /** From the summary's CHANGE PLAN to the billing screen of the Basic plan, a new card typed in. */
    static View changeToBasicWithNewCard(TabsActivity tabs) {
        // Expects the summary to be current with the linked plan in row 0, as member() leaves it.
        ListView plans = current(tabs).getView().findViewById(R.id.listview_vehicles_plans);
        row(plans, 0).findViewById(R.id.text_membership_change_plan).performClick();
        // Waits for the plan adapter as well as the fragment, because clickRow reads the adapter.
        waitUntil(() -> current(tabs) instanceof CarWashMemberClubUpdatePlanFragment
                && ((ListView) current(tabs).getView().findViewById(R.id.listview_membership_plans)).getAdapter() != null);
        View update = current(tabs).getView();
        clickRow(update.findViewById(R.id.listview_membership_plans), R.id.text_car_wash_program_name, "Basic Wash Club");
        update.findViewById(R.id.button_update_plan_continue).performClick();
        waitUntil(() -> current(tabs) instanceof CarWashMemberClubUpdateBillingStripeFragment);
        View billing = current(tabs).getView();
        assertEquals("Basic Wash Club", text(billing, R.id.text_car_wash_membership_plan_name));
        // Tapping the payment method opens the card input widget inside the billing view.
        billing.findViewById(R.id.text_car_wash_membership_payment_method).performClick();
        CardInputWidget card = billing.findViewById(R.id.card_input_widget);
        ((EditText) card.findViewWithTag(CardInputWidget.TAG_NUMBER)).setText("4000056655665556");
        ((EditText) card.findViewWithTag(CardInputWidget.TAG_EXPIRY)).setText("12/30");
        ((EditText) card.findViewWithTag(CardInputWidget.TAG_CVC)).setText("123");
        // Done closes the widget, and the payment method then reads as brand plus last four
        // digits: Visa (**** 5556) for a number ending 5556.
        billing.findViewById(R.id.text_stripe_card_widget_done).performClick();
        assertEquals("Visa (**** 5556)", text(billing, R.id.text_car_wash_membership_payment_method));
        // Returns before Register is pressed, so each test decides how tokenizing and payment turn
        // out.
        return billing;
    }

    @Test
    public void changingThePlanPaysWithTheCardStripeTokenizesAndTheSummaryShowsTheNewPlan() {
        TabsActivity tabs = member();
        View billing = changeToBasicWithNewCard(tabs);
        // Both switches are set after the card is typed and before Register; the declined test
        // shows the outcome without them.
        Stripe.setIssuesTokens(true);
        Backend.setTakesCardPayments(true);
        billing.findViewById(R.id.button_car_wash_member_club_register).performClick();
        // The completion dialog can show before the plan record changes, so the record is waited
        // for separately.
        waitUntil(() -> latestDialog() != null && "Update Complete!".equals(String.valueOf(shadowOf(latestDialog()).getTitle())));
        waitUntil(() -> "Basic Wash Club".equals(linkedPlan().get("planName")));
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitForSummary(tabs);
        ListView plans = current(tabs).getView().findViewById(R.id.listview_vehicles_plans);
        assertEquals("Basic Wash Club", text(row(plans, 0), R.id.text_membership_plan));
        // The new card's last four digits are stored on the account.
        assertEquals("5556", ((Map<?, ?>) ((List<?>) Backend.account(EMAIL).get("cards")).get(0)).get("last4"));
    }

    @Test
    public void aDeclinedCardShowsTheErrorAndLeavesThePlanUnchanged() {
        TabsActivity tabs = member();
        View billing = changeToBasicWithNewCard(tabs);
        // Register is pressed without the token and payment switches.
        billing.findViewById(R.id.button_car_wash_member_club_register).performClick();
        waitUntil(() -> message(latestDialog()).contains("Your card was declined."));
        // No update request was sent and the plan is still price_premium, so the decline stopped
        // the flow before the plan change.
        assertTrue(Backend.requests("/ws/mobile/stripesubscribecustomerupdate.php").isEmpty());
        assertEquals("price_premium", linkedPlan().get("planId"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aPlanWithSalesTaxAsksTheBillingZipCodeAndAddsItsTax() {
        // Every plan gets applySalesTax Y before the tabs start; choosing Basic then brings up the
        // zip code dialog.
        for (Object plan : (List<Object>) ((Map<String, Object>) Backend.data().get("washClub")).get("plans"))
            ((Map<String, Object>) plan).put("applySalesTax", "Y");
        TabsActivity tabs = member();
        View billing = changeToBasicWithNewCard(tabs);

        // The zip code dialog is the latest one once the card is done.
        AlertDialog zip = latestDialog();
        ((EditText) zip.findViewById(R.id.input_zip_code)).setText("123");
        // A three-digit zip is refused without any request being sent.
        zip.findViewById(R.id.button_zip_code_done).performClick();
        assertTrue(Backend.requests("/ws/mobile/processbillingzipcode.php").isEmpty());
        ((EditText) zip.findViewById(R.id.input_zip_code)).setText("10001");
        zip.findViewById(R.id.button_zip_code_done).performClick();

        // The tax arrives only after the zip request is answered, as a suffix on the amount: zip
        // 10001 adds $1.25.
        waitUntil(() -> text(billing, R.id.text_car_wash_membership_plan_amount).endsWith("(+ $1.25 Sales Tax)"));
        // The accepted zip is kept in preferences, and Register becomes enabled.
        assertEquals("10001", prefs().getString("com.brarivio.BrariVio.KEY_BILLING_ZIP_CODE", ""));
        assertTrue(billing.findViewById(R.id.button_car_wash_member_club_register).isEnabled());
    }

    @Test
    public void aMemberWithAccessoriesPicksAProgramAndActivatesTheNayaxMachine() {
        TabsActivity tabs = member();
        // Starts directly at the restrictions screen, with the linked plan's parameters and a
        // location name.
        display(tabs, "CarWashMemberClubRestrictions", planParams("LOCATION_NAME", "BrariVio Main Street"));
        current(tabs).getView().findViewById(R.id.button_car_wash_member_club_restrictions_yes).performClick();
        // Yes on the restrictions screen leads to program choice. The wait includes the adapter,
        // which clickRow reads.
        waitUntil(() -> current(tabs) instanceof CarWashMemberClubSelectProgramFragment
                && ((ListView) current(tabs).getView().findViewById(R.id.listview_car_wash_member_club_programs)).getAdapter() != null);
        View select = current(tabs).getView();
        ListView programs = select.findViewById(R.id.listview_car_wash_member_club_programs);
        assertEquals(2, programs.getAdapter().getCount());
        // The restrictions message stays visible on the program list.
        assertEquals(View.VISIBLE, select.findViewById(R.id.text_car_wash_member_club_select_program_restrictions_message).getVisibility());
        // Choosing the vacuum program opens the machine activation screen, which shows that
        // program's name.
        clickRow(programs, R.id.text_car_wash_program_name, "Member Vacuum");
        waitUntil(() -> current(tabs) instanceof CarWashMemberClubNayaxFragment);

        View nayax = current(tabs).getView();
        assertEquals("Member Vacuum", text(nayax, R.id.text_car_wash_member_club_program_name));
        nayax.findViewById(R.id.button_activate_nayax_machine).performClick();
        AlertDialog status = latestDialog();
        // The close button appears only once the status polling has ended. The check for at least
        // three status requests shows the status was asked for repeatedly.
        waitUntil(() -> status.findViewById(R.id.button_nayax_transaction_status_close).getVisibility() == View.VISIBLE);
        assertEquals("Thank you for stopping by today. We look forward to seeing you soon!", text(status.getWindow().getDecorView(), R.id.nayax_transaction_status_description));
        assertTrue(Backend.requests("/ws/nayax/gettransactionstatus.php").size() >= 3);
        // The wash is recorded against machine NX1.
        assertEquals("NX1", ((Map<?, ?>) washes().get(0)).get("at"));
        status.findViewById(R.id.button_nayax_transaction_status_close).performClick();
        waitForSummary(tabs);
    }

    /** Scans a QR code with the camera stand-in and waits for the status dialog's answer. */
    static AlertDialog scan(String qrCode) {
        // Requires the detector to report the code as delivered before any dialog is read.
        assertTrue(BarcodeDetector.deliverQrCode(qrCode));
        AlertDialog status = latestDialog();
        // Captures the dialog right after delivery, and the wait keeps reading that same dialog
        // until its close button is visible.
        waitUntil(() -> status.findViewById(R.id.button_qr_code_status_close).getVisibility() == View.VISIBLE);
        return status;
    }

    @Test
    public void checkingInAtAnotherWashAndScanningTheBayQrCodeStartsTheMemberWash() {
        TabsActivity tabs = member();
        // member() linked the plan at L1; the stored location is now switched to L2, so check-in
        // has to move it back.
        prefs().edit().putString("com.brarivio.BrariVio.KEY_LOCATION_ID", "L2").commit();
        // Grants location and camera permissions and sets high accuracy location mode, so check-in
        // can read the position and the scan screen can use the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        CarWashMemberClubPostCheckInFragment checkIn = display(tabs, "CarWashMemberClubPostCheckIn", planParams("SELECTED_PROGRAM_ID", "P1",
                "SELECTED_PROGRAM_NAME", "Express Exterior", "ACTIVATION_METHOD", "qrcodeautomatic", "POS_TYPE", "iotdevice"));
        checkIn.getView().findViewById(R.id.button_car_wash_member_club_check_in).performClick();
        // The simulated fix is given after the check-in click. Afterwards the stored location is
        // L1, so check-in chose the location at this position.
        Location atMainStreet = new Location(LocationManager.GPS_PROVIDER);
        atMainStreet.setLatitude(40.7129);
        atMainStreet.setLongitude(-74.0061);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(atMainStreet);
        waitUntil(() -> checkIn.getView().findViewById(R.id.button_car_wash_member_club_check_in_yes).getVisibility() == View.VISIBLE);
        assertEquals("L1", prefs().getString("com.brarivio.BrariVio.KEY_LOCATION_ID", ""));
        checkIn.getView().findViewById(R.id.button_car_wash_member_club_check_in_yes).performClick();
        waitUntil(() -> current(tabs) instanceof CarWashMemberClubQrCodeAutomaticFragment);

        assertEquals("Express Exterior", text(current(tabs).getView(), R.id.text_car_wash_member_club_program_name));
        current(tabs).getView().findViewById(R.id.button_car_wash_member_club_scan_qr_code).performClick();
        waitUntil(() -> current(tabs) instanceof CarWashMemberClubQrCodeAutomaticScanFragment);
        // The code arrives as a full URL, and the wash is recorded at L1BAY1, the part after
        // carwashqrcode_.
        AlertDialog status = scan("https://www.washservices.example/carwashqrcode_L1BAY1");
        assertEquals("Your wash is starting. Please pull forward when the light turns green.", text(status.getWindow().getDecorView(), R.id.qr_code_status_description));
        assertEquals("L1BAY1", ((Map<?, ?>) washes().get(0)).get("at"));
        status.findViewById(R.id.button_qr_code_status_close).performClick();
        waitForSummary(tabs);
    }

    @Test
    public void aBayThatDoesNotStartEndsThePolledActivationAsFailedAndReturnsToTheQrScreen() {
        TabsActivity tabs = member();
        // Goes straight to the scan screen with a different point-of-sale type than the successful
        // paths.
        display(tabs, "CarWashMemberClubQrCodeAutomaticScan", planParams("SELECTED_PROGRAM_ID", "P2", "POS_TYPE", "exacta"));
        AlertDialog status = scan("carwashqrcode_L1BAY2");
        assertEquals("The wash bay did not respond. Please try again or see an attendant.", text(status.getWindow().getDecorView(), R.id.qr_code_status_description));
        // At least two status requests were made before the bay was reported as not started, and
        // no wash was recorded.
        assertTrue(Backend.requests("/ws/exacta/getwashbaytriggertransactionstatus.php").size() >= 2);
        assertTrue(washes() == null);
        status.findViewById(R.id.button_qr_code_status_close).performClick();
        // Closing leads back to the QR screen rather than the summary.
        waitUntil(() -> current(tabs) instanceof CarWashMemberClubQrCodeAutomaticFragment);
    }

    @Test
    public void aQrCodeTheStandInDoesNotHoldIsRefused() {
        TabsActivity tabs = member();
        display(tabs, "CarWashMemberClubQrCodeAutomaticScan", planParams("SELECTED_PROGRAM_ID", "P1", "POS_TYPE", "washddi"));
        // An unknown bay code gets exactly one activation request, which is answered with the
        // refusal.
        AlertDialog status = scan("carwashqrcode_NOBAY");
        assertEquals("This QR code is not recognized. Please scan the QR code on the wash bay.", text(status.getWindow().getDecorView(), R.id.qr_code_status_description));
        assertEquals(1, Backend.requests("/ws/washddi/automaticwashactivation/processrequestmember.php").size());
    }

    /** Hands the same QR code to the detector twice from its own thread, as consecutive camera frames, and waits for the answer. */
    void scanTwoFrames(String qrCode) throws InterruptedException {
        // twoFrames comes from AppTest. The wait then checks that the close button exists, because
        // latestDialog may still be an earlier dialog without it.
        twoFrames(qrCode);
        waitUntil(() -> latestDialog().findViewById(R.id.button_qr_code_status_close) != null
                && latestDialog().findViewById(R.id.button_qr_code_status_close).getVisibility() == View.VISIBLE);
        // settleRequests gives any second request the repeated frame might cause time to arrive
        // before the counts are checked.
        settleRequests(200);
    }

    @Test
    public void aBayQrCodeSeenInSeveralFramesStartsOneMemberWash() throws InterruptedException {
        TabsActivity tabs = member();
        display(tabs, "CarWashMemberClubQrCodeAutomaticScan", planParams("SELECTED_PROGRAM_ID", "P1", "POS_TYPE", "washddi"));
        scanTwoFrames("carwashqrcode_L1BAY1");
        // One request and one wash despite two frames: seeing the same code again starts nothing
        // more.
        assertEquals(1, Backend.requests("/ws/washddi/automaticwashactivation/processrequestmember.php").size());
        assertEquals(1, washes().size());
    }

    @Test
    public void aTimerQrCodeSeenInSeveralFramesStartsOneTimer() throws InterruptedException {
        TabsActivity tabs = member();
        display(tabs, "CarWashMemberClubQrCodeTimerScan", planParams("SELECTED_PROGRAM_ID", "P1"));
        scanTwoFrames("carwashqrcode_L1TIMER1");
        assertEquals(1, Backend.requests("/ws/iotdevice/timeractivation/processrequestmember.php").size());
    }

    @Test
    public void aTimerBayScanStartsTheTimerAndKeepsItsTransaction() {
        TabsActivity tabs = member();
        display(tabs, "CarWashMemberClubQrCodeTimerScan", planParams("SELECTED_PROGRAM_ID", "P1"));
        AlertDialog status = scan("carwashqrcode_L1TIMER1");
        assertEquals("Your timer has started. Enjoy your wash!", text(status.getWindow().getDecorView(), R.id.qr_code_status_description));
        // The timer's transaction id is saved in preferences and must match a transaction Backend
        // holds.
        String transaction = prefs().getString("com.brarivio.BrariVio.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
        assertTrue(((Map<?, ?>) Backend.state().get("transactions")).containsKey(transaction));
        status.findViewById(R.id.button_qr_code_status_close).performClick();
        // Closing the status dialog sets the count-up started flag in preferences.
        assertTrue(prefs().getBoolean("com.brarivio.BrariVio.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false));
    }

    @Test
    public void theTagPickupShowsTheInitialWashCodeBarcodeAtFullBrightness() {
        TabsActivity tabs = startTabs();
        // Runs without member(); the screen gets only a wash code id and a sale id.
        CarWashMemberClubTagPickupFragment pickup = display(tabs, "CarWashMemberClubTagPickup", params("DRB_INITIAL_WASH_CODE_ID", "812", "DRB_SALE_ID", "S1"));
        assertEquals(View.VISIBLE, pickup.getView().findViewById(R.id.img_car_wash_member_club_tag_pickup_barcode).getVisibility());
        // Showing the barcode sets the window brightness to the full override.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, tabs.getWindow().getAttributes().screenBrightness, 0f);
        waitUntil(() -> !Backend.requests("/lib/barcode/barcode.php").isEmpty());
        // The barcode image is requested for the wash code with a $C prefix: 812 becomes $C812.
        assertEquals("$C812", Backend.requests("/lib/barcode/barcode.php").get(0).get("text"));
        pickup.getView().findViewById(R.id.button_car_wash_member_club_tag_pickup_ok).performClick();
        waitUntil(() -> current(tabs) instanceof CarWashMemberClubSummaryFragment);
    }

    /** Opens the screen and leaves it for More before its list has loaded; the late answer is let in. */
    void leaveWhileLoading(TabsActivity tabs, String fragmentId, String path) {
        // Exactly one request goes to the list's path; the test passes as long as leaving before
        // its answer does not crash the app.
        leaveBeforeItLoads(tabs, fragmentId, params());
        assertEquals(1, Backend.requests(path).size());
    }

    @Test
    public void leavingThePlanListBeforeItLoadsKeepsTheAppRunning() {
        leaveWhileLoading(startTabs(), "CarWashMemberClubSelectPlan", "/ws/mobile/getcarwashmemberplans.php");
    }

    @Test
    public void leavingTheSmartcarListBeforeItLoadsKeepsTheAppRunning() {
        // The vehicle list is loaded for a linked member, so member() is used here, unlike the
        // plan list above.
        leaveWhileLoading(member(), "CarWashMemberClubSmartcarSelectVehicle", "/ws/smartcar/getvehicles.php");
    }

    @Test
    public void theSmartcarListShowsTheMembersVehiclesAndSelectsOne() {
        TabsActivity tabs = member();
        CarWashMemberClubSmartcarSelectVehicleFragment smartcar = display(tabs, "CarWashMemberClubSmartcarSelectVehicle", params());
        ListView vehicles = smartcar.getView().findViewById(R.id.listview_smartcar_vehicles);
        // The adapter is set only once the vehicles have loaded.
        waitUntil(() -> vehicles.getAdapter() != null);
        assertEquals("2019 Honda Civic", text(row(vehicles, 0), R.id.text_vehicle_description));
        // After the click, row is called again to build a fresh view that shows the selection
        // mark.
        row(vehicles, 0).performClick();
        assertEquals(View.VISIBLE, row(vehicles, 0).findViewById(R.id.img_vehicle_selected).getVisibility());
    }
}
