/*
 * Tests the membership purchase: a new account signs up from the membership entry at L1, goes
 * through four onboarding pages with CONTINUE, and buys the membership on the payment screen by
 * card or Google Pay, optionally with coupon and referral codes. Flags set on Stripe, Wallet and
 * Backend before paying select the outcome each test expects. Results are checked in three places:
 * the dialogs, through latestMessage(); the account data and recorded requests in Backend; and the
 * purchased flag in AppManager's app content. latestMessage() is shared with
 * CarWashMembershipCheckInFragmentTest.
 */
package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;

import com.brarivio.BrariVio.utilities.AppManager;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.PaymentMethodToken;
import com.google.android.gms.wallet.Wallet;
import com.stripe.android.Stripe;
import com.stripe.android.view.CardInputWidget;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import backend.Backend;

/** The membership entry and its onboarding pages, then buying the membership on the payment screen. */
public class CarWashMembershipFragmentTest extends AppTest {

    /**
     * The one account every test here signs up; subscriptions() reads back its data by this
     * address.
     */
    static final String EMAIL = "member@brarivio.example";

    /** Signs a new account up from the membership entry, at location L1, and returns the screen shown. */
    static TabsActivity signedUpAtMembership() {
        // The location must be committed before startTabs() so the membership entry opens for L1.
        prefs().edit().putString("com.brarivio.BrariVio.KEY_LOCATION_ID", "L1").commit();
        TabsActivity tabs = startTabs();
        signUp(tabs, EMAIL, "CarWashMembership");
        return tabs;
    }

    /** Presses CONTINUE once the button is on, and waits for the next screen. */
    static Fragment pressContinue(Activity tabs) {
        // The current page is captured before the click, so the wait below can detect the next
        // screen by identity.
        Fragment page = current(tabs);
        // The button can be off when the page first appears, so the test waits for it before
        // clicking.
        waitUntil(() -> page.getView().findViewById(R.id.button_car_wash_membership_continue).isEnabled());
        page.getView().findViewById(R.id.button_car_wash_membership_continue).performClick();
        waitUntil(() -> current(tabs) != page);
        return current(tabs);
    }

    @Test
    public void onboardingPagesLeadInOrderToThePayment() {
        TabsActivity tabs = signedUpAtMembership();
        Fragment page = current(tabs);
        assertTrue(page instanceof CarWashMembershipFragment);
        assertEquals("Join the Wash Club", text(page, R.id.text_car_wash_membership_welcome_1));
        assertEquals("Just $19.99 Per Month", text(page, R.id.text_car_wash_membership_pricing));

        page = pressContinue(tabs);
        assertEquals("Wash as often as you like", text(page, R.id.text_car_wash_membership_welcome_2));
        page = pressContinue(tabs);
        assertEquals("One low monthly price", text(page, R.id.text_car_wash_membership_welcome_3));
        page = pressContinue(tabs);
        assertEquals("Cancel any time", text(page, R.id.text_car_wash_membership_welcome_4));
        page = pressContinue(tabs);

        assertTrue(page instanceof CarWashMembershipPaymentStripeFragment);
        // The last CONTINUE is what records onboarding as completed in preferences.
        assertTrue(prefs().getBoolean("com.brarivio.BrariVio.KEY_USER_COMPLETED_CAR_WASH_MEMBERSHIP_ONBOARDING", false));
    }

    /** A new account that has seen the onboarding, on the payment screen. */
    static Fragment payment() {
        // With this flag committed before sign-up, the membership entry skips onboarding and lands
        // on the payment screen, which is what the wait below expects.
        prefs().edit().putBoolean("com.brarivio.BrariVio.KEY_USER_COMPLETED_CAR_WASH_MEMBERSHIP_ONBOARDING", true).commit();
        TabsActivity tabs = signedUpAtMembership();
        waitUntil(() -> current(tabs) instanceof CarWashMembershipPaymentStripeFragment);
        return current(tabs);
    }

    /** Opens the card form, types a card and saves it. */
    static void enterCard(Fragment payment, String number) {
        View v = payment.getView();
        // Tapping the payment method opens the card form; its fields are found by the tags
        // CardInputWidget gives them.
        v.findViewById(R.id.text_car_wash_membership_payment_method).performClick();
        ((EditText) v.findViewWithTag(CardInputWidget.TAG_NUMBER)).setText(number);
        ((EditText) v.findViewWithTag(CardInputWidget.TAG_EXPIRY)).setText("12/30");
        ((EditText) v.findViewWithTag(CardInputWidget.TAG_CVC)).setText("123");
        v.findViewById(R.id.text_stripe_card_widget_done).performClick();
    }

    /** Types a code into the coupon or referral dialog and waits for the stand-in's answer. */
    static void enterCode(Fragment payment, int field, int input, int done, String code) {
        // The dialog is captured so the wait can end either way: a newer dialog appears for a
        // rejected code, or the field text changes for an accepted one. For example, NOSUCHCODE
        // leaves "Enter to save" in place and raises an error dialog, while WASH5 replaces the
        // field text.
        payment.getView().findViewById(field).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(input)).setText(code);
        dialog.findViewById(done).performClick();
        String shown = text(payment, field);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog || !text(payment, field).equals(shown));
    }

    static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An empty string, rather than null, lets startsWith and contains in waitUntil conditions
        // return false while no dialog exists yet.
        return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    static List<Object> subscriptions() {
        return (List<Object>) Backend.account(EMAIL).get("subscriptions");
    }

    @Test
    public void cardAcceptedBuysTheMembershipAndWelcomesTheNewMember() throws Exception {
        // The billing zip saved beforehand has to appear in the new subscription's billingZipCode.
        prefs().edit().putString("com.brarivio.BrariVio.KEY_BILLING_ZIP_CODE", "90210").commit();
        Fragment payment = payment();
        Activity tabs = payment.getActivity();
        enterCard(payment, "4242424242424242");
        // The pay button's label is built from the card brand and its last four digits.
        assertEquals("Pay with Visa (**** 4242)", text(payment, R.id.button_car_wash_membership_pay));
        Stripe.setIssuesTokens(true);
        Backend.setTakesCardPayments(true);

        payment.getView().findViewById(R.id.button_car_wash_membership_pay).performClick();
        // Both conditions are awaited, because the purchased flag in app content can be updated
        // separately from the thank-you dialog.
        waitUntil(() -> latestMessage().startsWith("Thank you for your purchase!")
                && "Y".equals(AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitUntil(() -> current(tabs) instanceof CarWashMembershipNewMemberFragment);

        assertEquals("Welcome to the Wash Club!", text(current(tabs), R.id.text_car_wash_membership_new_member_welcome));
        assertEquals("price_basic", ((Map<String, Object>) subscriptions().get(0)).get("planId"));
        assertEquals("90210", ((Map<String, Object>) subscriptions().get(0)).get("billingZipCode"));
        assertEquals("4242", ((Map<String, Object>) ((List<Object>) Backend.account(EMAIL).get("cards")).get(0)).get("last4"));
        // CONTINUE on the new-member screen leads on to check-in.
        assertTrue(pressContinue(tabs) instanceof CarWashMembershipCheckInFragment);
    }

    @Test
    public void googlePayTakesThePlaceOfTheCardAndPaysWithItsToken() {
        Wallet.setReadyToPay(true);
        Backend.setTakesCardPayments(true);
        Fragment payment = payment();
        // When Google Pay is ready, its button container is shown and the card pay button is
        // hidden.
        waitUntil(() -> payment.getView().findViewById(R.id.android_pay_button_container).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, payment.getView().findViewById(R.id.button_car_wash_membership_pay).getVisibility());

        // Two activity results are fed in order: first a masked wallet, then a full wallet whose
        // token JSON carries the id that must reach the subscribe request as its source.
        payment.onActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET", new MaskedWallet("gtx_1")));
        String token = "{\"id\":\"tok_mastercard_4444_1230_9\",\"type\":\"card\",\"card\":{\"last4\":\"4444\",\"brand\":\"MasterCard\"}}";
        payment.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("com.google.android.gms.wallet.EXTRA_FULL_WALLET", new FullWallet(new PaymentMethodToken(token))));
        waitUntil(() -> latestMessage().startsWith("Thank you for your purchase!"));

        assertEquals("tok_mastercard_4444_1230_9", Backend.requests("/ws/mobile/stripesubscribecustomer.php").get(0).get("source"));
        assertEquals(1, subscriptions().size());
    }

    @Test
    public void cardDeclinedLeavesTheAccountANonMember() {
        Fragment payment = payment();
        // The test expects this card to be declined: no subscribe request may be sent and the pay
        // button must be enabled again for a retry.
        enterCard(payment, "4000000000000002");

        payment.getView().findViewById(R.id.button_car_wash_membership_pay).performClick();
        waitUntil(() -> latestMessage().contains("Your card was declined."));

        assertTrue(subscriptions().isEmpty());
        assertTrue(Backend.requests("/ws/mobile/stripesubscribecustomer.php").isEmpty());
        assertTrue(payment.getView().findViewById(R.id.button_car_wash_membership_pay).isEnabled());
    }

    @Test
    public void couponAndReferralCodesAreCheckedAndTheCouponLowersThePrice() {
        Fragment payment = payment();
        int coupon = R.id.text_coupon_code_value, referral = R.id.text_referral_code_value;
        enterCode(payment, coupon, R.id.input_coupon_code, R.id.button_coupon_code_done, "NOSUCHCODE");
        assertEquals("Sorry, that coupon code is not valid.", latestMessage());
        assertEquals("Enter to save", text(payment, coupon));
        enterCode(payment, coupon, R.id.input_coupon_code, R.id.button_coupon_code_done, "WASH5");
        assertEquals("WASH5", text(payment, coupon));

        // The account's own referral code is taken from Backend, so the self-referral check is
        // tested against the real value.
        String own = (String) Backend.account(EMAIL).get("referralCode");
        enterCode(payment, referral, R.id.input_referral_code, R.id.button_referral_code_done, own);
        assertEquals("You cannot use your own referral code.", latestMessage());
        enterCode(payment, referral, R.id.input_referral_code, R.id.button_referral_code_done, "DANA5");
        assertEquals("DANA5", text(payment, referral));

        enterCard(payment, "4242424242424242");
        Stripe.setIssuesTokens(true);
        Backend.setTakesCardPayments(true);
        payment.getView().findViewById(R.id.button_car_wash_membership_pay).performClick();
        // The referral is credited to the other account, whose referralCount must read "3"; the
        // coupon and subscription-detail requests must also have been sent.
        waitUntil(() -> Backend.account("driver@brarivio.example").get("referralCount").equals("3")
                && !Backend.requests("/ws/mobile/processcouponcode.php").isEmpty() && !Backend.requests("/ws/mobile/savesubscriptiondetails.php").isEmpty());

        // WASH5 lowers the monthly price shown on the first page by 5.00, so 19.99 becomes 14.99.
        waitUntil(() -> "14.99".equals(((Map<String, Object>) subscriptions().get(0)).get("monthlyAmount")));
        assertEquals(List.of("WASH5"), Backend.account(EMAIL).get("couponsUsed"));
    }
}
