/*
 * Drives the Nayax machine screen through two sales against a simulated backend. The first test
 * waits until the stored payment method shows as a Visa card, then picks the second listed machine
 * and activates it. It waits on the status dialog until the balance covers the order, then checks
 * the backend's balance, purchase notice and status polls. The second test signs up a fresh
 * account, types a card only into the on-screen widget, and expects a refusal before any status
 * poll.
 */
package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.stripe.android.view.CardInputWidget;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

public class NayaxMachinesStripeFragmentTest extends WalletTest {

    @Test
    public void aSaleIsFollowedToItsEndAndPaidFromTheBalance() {
        TabsActivity tabs = startSignedIn();
        View view = display(tabs, "NayaxMachinesStripe", null).getView();
        // The payment method label fills in after a backend reply, so the test waits for the card
        // label before choosing a machine.
        waitUntil(() -> text(view, R.id.text_nayax_machines_stripe_payment_method).equals("Visa (**** 4242)"));
        ListView machines = view.findViewById(R.id.listview_nayax_machines);
        // Position 1 is the second machine; its id NX2 is what the purchase notice must carry
        // below.
        machines.getAdapter().getView(1, null, machines).performClick();

        view.findViewById(R.id.button_activate_nayax_machine).performClick();

        // The status text sits in the latest dialog, which activation opens; it changes as replies
        // arrive, so the test waits for the balance message instead of reading it at once.
        View status = ShadowDialog.getLatestDialog().findViewById(R.id.nayax_transaction_status_description);
        waitUntil(() -> text(status, R.id.nayax_transaction_status_description).startsWith("Your account balance"));
        assertEquals("Your account balance of $12.50 was enough to fully cover this $3.50 order, so no additional payment is needed. Your new account balance is $9.00.",
                text(status, R.id.nayax_transaction_status_description));
        // The balance of 12.50 minus the 3.50 order leaves 9.00, which is stored as a two-decimal
        // string.
        assertEquals("9.00", Backend.account(DRIVER).get("balance"));
        assertEquals("NX2", Backend.requests("/ws/nayax/notifypurchase.php").get(0).get("nayaxid"));
        // This sale is expected to take exactly three status polls before it reaches its end.
        assertEquals(3, Backend.requests("/ws/nayax/gettransactionstatus.php").size());
    }

    @Test
    public void anAccountWithNoCardOrBalanceIsRefusedAtTheMachine() {
        TabsActivity tabs = startTabs();
        signUp(tabs, "new.driver@brarivio.example", "NayaxMachinesStripe");
        View view = tabs.getFragmentManager().findFragmentById(R.id.fragment_container).getView();
        ListView machines = view.findViewById(R.id.listview_nayax_machines);
        // Position 0 picks the first machine, unlike the first test.
        machines.getAdapter().getView(0, null, machines).performClick();
        // A card typed in stays on the device; the machine charges the card on file.
        view.findViewById(R.id.img_select_payment_method).performClick();
        ((EditText) view.findViewWithTag(CardInputWidget.TAG_NUMBER)).setText("4242424242424242");
        ((EditText) view.findViewWithTag(CardInputWidget.TAG_EXPIRY)).setText("11/31");
        ((EditText) view.findViewWithTag(CardInputWidget.TAG_CVC)).setText("123");
        view.findViewById(R.id.text_stripe_card_widget_done).performClick();

        view.findViewById(R.id.button_activate_nayax_machine).performClick();

        View status = ShadowDialog.getLatestDialog().findViewById(R.id.nayax_transaction_status_description);
        waitUntil(() -> text(status, R.id.nayax_transaction_status_description).equals("Please add a card to your account to use this machine."));
        // The refusal comes before any transaction starts, so no transaction status is ever
        // requested.
        assertTrue(Backend.requests("/ws/nayax/gettransactionstatus.php").isEmpty());
    }
}
