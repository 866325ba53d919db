/*
 * Walks the pet wash club through sign-up and through a member's visit against a simulated
 * backend. billing() signs up a new account at location L1, picks the first plan and enters a
 * card, and each sign-up test then presses Register. member() instead seeds the driver account
 * with a pet plan and a subscription and returns its tabs. checkIn() and deviceAt() drive the
 * location check, and nayax() passes the check-in's parameters, plus a chosen machine, to the
 * Nayax screen and activates it. The tests cover plan listings; refusals by card, by distance and
 * by monthly limit; and late replies that arrive after the plan screens are left.
 */
package com.brarivio.BrariVio.fragments;

import static com.brarivio.BrariVio.fragments.CarWashBooksTest.waitFor;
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
import android.widget.EditText;
import android.widget.ListView;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.stripe.android.Stripe;
import com.stripe.android.view.CardInputWidget;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;

/** Pet wash club: PetWashMemberClub → SelectPlan → AddBillingStripe → Summary → CheckIn → (service, absent) → Nayax. */
public class PetWashMemberClubTest extends AppTest {

    /**
     * Prefix of the app's parameter and preference keys, joined to names such as KEY_LOCATION_ID.
     */
    private static final String K = "com.brarivio.BrariVio.";
    private static final String PET_OWNER = "pet.owner@brarivio.example";

    /**
     * Matches on the title's string form, so a dialog with no title reads as "null" and never
     * matches.
     */
    private static void waitForDialog(String title) {
        waitUntil(() -> latestDialog() != null && title.equals(String.valueOf(shadowOf(latestDialog()).getTitle())));
    }

    /**
     * Builds a fresh view for the summary's first plan row, after the list is shown and has an
     * adapter, so its text reflects the data at call time.
     */
    private static View planRow(PetWashMemberClubSummaryFragment summary) {
        ListView list = summary.getView().findViewById(R.id.listview_pets_plans);
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
        return list.getAdapter().getView(0, null, list);
    }

    /** A new account at L1 that picks Pet Wash Basic and enters a card on the billing screen. */
    private static PetWashMemberClubAddBillingStripeFragment billing(TabsActivity tabs) {
        // Written before sign-up so the flow that follows runs with L1 as the chosen location.
        prefs().edit().putString(K + "KEY_LOCATION_ID", "L1").commit();
        signUp(tabs, PET_OWNER, "More");
        PetWashMemberClubFragment club = display(tabs, "PetWashMemberClub", new HashMap<String, String>());
        assertEquals("Join the Pet Wash Club", text(club.getView(), R.id.text_pet_wash_member_club_overview));
        View continueButton = club.getView().findViewById(R.id.button_pet_wash_member_club_continue);
        // Continue becomes enabled only later, so the test waits for it before clicking.
        waitUntil(continueButton::isEnabled);
        continueButton.performClick();

        PetWashMemberClubSelectPlanFragment plans = waitFor(tabs, PetWashMemberClubSelectPlanFragment.class);
        ListView list = plans.getView().findViewById(R.id.listview_membership_plans);
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
        // The first plan is priced $19; the same plan reads "$19 Per Month" on the billing screen.
        assertEquals("$19", text(list.getAdapter().getView(0, null, list), R.id.text_car_wash_member_price));
        list.getAdapter().getView(0, null, list).performClick();
        plans.getView().findViewById(R.id.button_select_plan_continue).performClick();

        PetWashMemberClubAddBillingStripeFragment billing = waitFor(tabs, PetWashMemberClubAddBillingStripeFragment.class);
        View view = billing.getView();
        assertEquals("$19 Per Month", text(view, R.id.text_pet_wash_membership_plan_amount));
        // Waiting for the customer lookup lets the screen settle its payment state before the
        // Register button's disabled state is checked.
        waitUntil(() -> !Backend.requests("/ws/mobile/stripegetcustomer.php").isEmpty());
        // Register stays disabled until a payment method is entered.
        assertFalse(view.findViewById(R.id.button_pet_wash_member_club_register).isEnabled());
        // Tapping the payment method label opens the card widget that is filled in below.
        view.findViewById(R.id.text_pet_wash_membership_payment_method).performClick();
        CardInputWidget card = view.findViewById(R.id.card_input_widget);
        ((EditText) card.findViewWithTag(CardInputWidget.TAG_NUMBER)).setText("4242424242424242");
        ((EditText) card.findViewWithTag(CardInputWidget.TAG_EXPIRY)).setText("12/30");
        ((EditText) card.findViewWithTag(CardInputWidget.TAG_CVC)).setText("123");
        view.findViewById(R.id.text_stripe_card_widget_done).performClick();
        // The label shows the brand and last four digits only after Done is tapped.
        assertEquals("Visa (**** 4242)", text(view, R.id.text_pet_wash_membership_payment_method));
        return billing;
    }

    @Test
    public void aPetPlanPaidByCardIsSubscribedAndListedInTheSummary() {
        TabsActivity tabs = startTabs();
        PetWashMemberClubAddBillingStripeFragment billing = billing(tabs);
        // These two switches are what separate this test from the declined-card test, which leaves
        // them off; they take effect when Register is pressed.
        Stripe.setIssuesTokens(true);
        Backend.setTakesCardPayments(true);
        billing.getView().findViewById(R.id.button_pet_wash_member_club_register).performClick();

        // Outstanding requests are settled before the neutral button moves on to the summary.
        waitForDialog("Registration Complete!");
        settleRequests(0);
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        View plan = planRow(waitFor(tabs, PetWashMemberClubSummaryFragment.class));
        // A new member's row shows the plan's limit of 4 washes and no use yet.
        assertEquals("Pet Wash Basic", text(plan, R.id.text_membership_plan));
        assertEquals("4 washes per month", text(plan, R.id.text_membership_plan_limits));
        assertEquals("0 washes used this month", text(plan, R.id.text_membership_plan_usage));
        // The subscription's source is the token issued for the card, which starts with
        // tok_visa_4242.
        assertTrue(Backend.requests("/ws/mobile/stripesubscribecustomer.php").get(0).get("source").startsWith("tok_visa_4242"));

        // The club's entry now takes the member straight to the summary.
        waitUntil(() -> Backend.requests("/ws/mobile/getappcontent.php").stream().filter(r -> PET_OWNER.equals(r.get("email"))).count() >= 2);
        // The wait above holds until app content has been fetched at least twice for this email,
        // and only then is the entry reopened.
        display(tabs, "PetWashMemberClub", new HashMap<String, String>());
        waitFor(tabs, PetWashMemberClubSummaryFragment.class);
    }

    @Test
    public void aDeclinedCardSubscribesNothing() {
        TabsActivity tabs = startTabs();
        // With token issuing and card payments left off, registration ends in an error dialog.
        billing(tabs).getView().findViewById(R.id.button_pet_wash_member_club_register).performClick();

        waitForDialog("Error");
        assertTrue(shadowOf(latestDialog()).getMessage().toString().contains("Your card was declined."));
        // Nothing reaches the subscribe endpoint, and the account's subscriptions list stays
        // empty.
        assertTrue(Backend.requests("/ws/mobile/stripesubscribecustomer.php").isEmpty());
        assertTrue(((List<?>) Backend.account(PET_OWNER).get("subscriptions")).isEmpty());
    }

    // ------------------------------------------------------------ a member's visit

    /** The stand-in's driver (at L1) as a member of Pet Wash Basic with the given washes used this month. */
    @SuppressWarnings("unchecked")
    private static TabsActivity member(int washesThisMonth) {
        // Seeds the shared driver account directly in the backend before driverTabs() starts the
        // app.
        Map<String, Object> account = Backend.account(MenuOrderingTest.DRIVER);
        Map<String, Object> petPlan = new LinkedHashMap<>();
        petPlan.put("petId", "PET1");
        petPlan.put("planId", "PP1");
        petPlan.put("planName", "Pet Wash Basic");
        petPlan.put("discountPlan", "N");
        List<Object> washes = new ArrayList<>();
        // Each wash is dated today in UTC, so all of them count in the current month; member(4)
        // therefore fills the plan's 4-wash limit.
        for (int i = 0; i < washesThisMonth; i++) washes.add(LocalDate.now(ZoneOffset.UTC).toString());
        petPlan.put("washes", washes);
        List<Object> petPlans = new ArrayList<>();
        petPlans.add(petPlan);
        // Replaces any pet plans the account had with this single plan.
        account.put("petPlans", petPlans);
        // The PP1 subscription is appended to the account's existing subscriptions, which must
        // already be a List for the cast to hold.
        Map<String, Object> subscription = new LinkedHashMap<>();
        subscription.put("planid", "PP1");
        ((List<Object>) account.get("subscriptions")).add(subscription);
        return MenuOrderingTest.driverTabs();
    }

    @Test
    public void leavingThePlanScreensBeforeThePlansArrive() {
        TabsActivity tabs = member(0);
        // Stopping Volley's queue holds the screens' requests, so their replies arrive only after
        // the test has moved on to More.
        com.android.volley.RequestQueue queue = com.brarivio.BrariVio.utilities.AppManager.getInstance().httpRequestQueue;
        queue.stop();
        display(tabs, "PetWashMemberClubSummary", new HashMap<String, String>());
        display(tabs, "PetWashMemberClubSelectPlan", new HashMap<String, String>());
        display(tabs, "More", new HashMap<String, String>());
        queue.start();
        // Once the held replies are delivered, the app must stay on More instead of jumping back
        // to a plan screen.
        settleRequests(0);
        assertTrue(current(tabs) instanceof MoreFragment);
    }

    /** START WASHING on the member's summary, with the location services on. */
    private static PetWashMemberClubCheckInFragment checkIn(TabsActivity tabs) {
        display(tabs, "PetWashMemberClub", new HashMap<String, String>());
        PetWashMemberClubSummaryFragment summary = waitFor(tabs, PetWashMemberClubSummaryFragment.class);
        // planRow waits for the plan list, so Start Washing is pressed only after the summary has
        // loaded.
        planRow(summary);
        summary.getView().findViewById(R.id.button_pet_wash_member_club_start_washing).performClick();
        PetWashMemberClubCheckInFragment checkIn = waitFor(tabs, PetWashMemberClubCheckInFragment.class);
        // Permission and high-accuracy mode are set once the check-in screen is up and before its
        // button is pressed, so the check starts with location available.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        checkIn.getView().findViewById(R.id.button_pet_wash_member_club_check_in).performClick();
        return checkIn;
    }

    /**
     * Feeds a single GPS fix to the shadow location manager, as if the device stood at that point.
     */
    private static void deviceAt(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        waitUntil(() -> true);
    }

    /** The pet service list (absent from this source) hands the check-in's map and the chosen machine on. */
    private static PetWashMemberClubNayaxFragment nayax(TabsActivity tabs, Map<?, ?> checkedIn) {
        // Copies the check-in's map, casting each key and value to String, then adds the program
        // and machine NX300 that the service list would have chosen.
        HashMap<String, String> parameters = new HashMap<>();
        for (Map.Entry<?, ?> e : checkedIn.entrySet()) parameters.put((String) e.getKey(), (String) e.getValue());
        parameters.put(K + "KEY_SELECTED_PROGRAM_ID", "PW1");
        parameters.put(K + "KEY_SELECTED_PROGRAM_NAME", "Pet Wash Tub");
        parameters.put(K + "KEY_NAYAX_MACHINE_ID", "NX300");
        PetWashMemberClubNayaxFragment nayax = display(tabs, "PetWashMemberClubNayax", parameters);
        // Activation is pressed at once; waitForStatus reads the status dialog afterwards.
        nayax.getView().findViewById(R.id.button_activate_nayax_machine).performClick();
        return nayax;
    }

    private static void waitForStatus(String expected) {
        // Waits until the latest dialog has the status field, then compares its text through the
        // dialog's decor view.
        waitUntil(() -> latestDialog() != null && latestDialog().findViewById(R.id.nayax_transaction_status_description) != null
                && expected.equals(text(latestDialog().getWindow().getDecorView(), R.id.nayax_transaction_status_description)));
    }

    @Test
    public void aMemberChecksInAtTheWashAndActivatesAPetWashOnANayaxMachine() {
        TabsActivity tabs = member(0);
        PetWashMemberClubCheckInFragment checkIn = checkIn(tabs);
        // A point close enough to a seeded location for the Yes button to appear.
        deviceAt(40.7130, -74.0058);
        assertEquals(View.VISIBLE, checkIn.getView().findViewById(R.id.button_pet_wash_member_club_check_in_yes).getVisibility());
        checkIn.getView().findViewById(R.id.button_pet_wash_member_club_check_in_yes).performClick();
        // The check-in stores the chosen location and pet in its own arguments, which the test
        // reads back and passes on.
        Map<?, ?> checkedIn = (Map<?, ?>) checkIn.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        assertEquals("BrariVio Main Street", checkedIn.get(K + "KEY_LOCATION_NAME"));
        assertEquals("PET1", checkedIn.get(K + "KEY_PET_ID"));

        nayax(tabs, checkedIn);
        // The dialog shows the ready message and then the thank-you message, which are waited for
        // in that order.
        waitForStatus("Your pet wash is ready. Press start on the tub.");
        waitForStatus("Thank you for stopping by today. We look forward to seeing you soon!");
        // The member notice carries the plan id PP1 that member() seeded.
        assertEquals("PP1", Backend.requests("/ws/nayax/notifymemberpet.php").get(0).get("planid"));
        latestDialog().findViewById(R.id.button_nayax_transaction_status_close).performClick();
        // Closing the dialog returns to the summary, where usage has gone from 0 to 1.
        assertEquals("1 washes used this month", text(planRow(waitFor(tabs, PetWashMemberClubSummaryFragment.class)), R.id.text_membership_plan_usage));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aLocationWithoutCoordinatesIsPassedOverAtCheckIn() {
        // A location with only an id and a name is put first in the list, so the distance check
        // meets it before any mapped location.
        Map<String, Object> unmapped = new LinkedHashMap<>();
        unmapped.put("locationId", "L9");
        unmapped.put("locationName", "BrariVio Airport");
        ((List<Object>) map(Backend.data().get("appContent")).get("locations")).add(0, unmapped);
        PetWashMemberClubCheckInFragment checkIn = checkIn(member(0));
        deviceAt(40.7130, -74.0058);
        // The Yes button still appears, so the unmapped entry does not block the nearby match.
        assertEquals(View.VISIBLE, checkIn.getView().findViewById(R.id.button_pet_wash_member_club_check_in_yes).getVisibility());
    }

    @Test
    public void aCheckInFarFromEveryLocationAndAPlanWithNoWashesLeftThisMonthAreRefused() {
        // Four washes dated today equal the plan's 4 per month, so any further wash is over the
        // limit.
        TabsActivity tabs = member(4);
        PetWashMemberClubCheckInFragment checkIn = checkIn(tabs);
        // A point far from every seeded location.
        deviceAt(41.8781, -87.6298);
        waitForDialog("Sorry!");
        assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith("It looks like you are not close enough to the wash."));
        // The check-in button stays visible after the refusal, so the member can try again.
        assertEquals(View.VISIBLE, checkIn.getView().findViewById(R.id.button_pet_wash_member_club_check_in).getVisibility());

        // Skips check-in and passes only the pet and plan ids, since the location was refused.
        HashMap<String, String> member = new HashMap<>();
        member.put(K + "KEY_PET_ID", "PET1");
        member.put(K + "KEY_SELECTED_PLAN_ID", "PP1");
        nayax(tabs, member);
        waitForStatus("You have used all 4 washes of your plan this month.");
        // The limit refusal comes before any transaction, so no status is polled.
        assertTrue(Backend.requests("/ws/nayax/gettransactionstatus.php").isEmpty());
    }
}
