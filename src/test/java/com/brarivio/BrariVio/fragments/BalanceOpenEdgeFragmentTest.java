/*
 * Reloads the balance of the wallet screen opened by the key "BalanceOpenEdge", paying with the
 * card the Backend keeps on file. With card payments enabled on the Backend, paying for the $25
 * tile raises the balance from $12.50 to $40.00, records an order for 25.00 and shows a thank-you
 * dialog. Without that setting the card is declined, the balance stays at 12.50 and no order is
 * saved.
 */
package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

public class BalanceOpenEdgeFragmentTest extends WalletTest {

    @Test
    public void reloadWithTheStoredCardRaisesTheBalanceShown() {
        // Card payments are off unless set here, which the decline test relies on.
        Backend.setTakesCardPayments(true);
        TabsActivity tabs = startSignedIn();
        View view = display(tabs, "BalanceOpenEdge", null).getView();
        // The screen is loaded once the stored card's label appears, so the tile is only chosen
        // after that.
        waitUntil(() -> text(view, R.id.text_balance_openedge_payment_method).equals("VISA (**** 1111)"));

        tapTile((ViewGroup) view.findViewById(R.id.reload_buttons_container), "$25");
        assertEquals("$25 (+ $2.50 BONUS)", text(view, R.id.text_balance_openedge_payment_amount));
        view.findViewById(R.id.button_balance_openedge_pay).performClick();

        // 12.50 starting balance + 25.00 paid + 2.50 bonus = 40.00, which must appear both on
        // screen and in the Backend's account.
        waitUntil(() -> text(view, R.id.text_virtual_card_balance).equals("$40.00"));
        assertEquals("40.00", Backend.account(DRIVER).get("balance"));
        // The saved order carries only the 25.00 paid, not the bonus.
        assertEquals("25.00", Backend.requests("/ws/mobile/saveorderdetails.php").get(0).get("orderamount"));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Thank you for your purchase!"));
    }

    @Test
    public void theStoredCardIsDeclinedUnlessTheStandInTakesCardPayments() {
        View view = display(startSignedIn(), "BalanceOpenEdge", null).getView();
        waitUntil(() -> text(view, R.id.text_balance_openedge_payment_method).equals("VISA (**** 1111)"));

        tapTile((ViewGroup) view.findViewById(R.id.reload_buttons_container), "$10");
        view.findViewById(R.id.button_balance_openedge_pay).performClick();

        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Your card was declined.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A declined card leaves the account at its starting 12.50.
        assertEquals("12.50", Backend.account(DRIVER).get("balance"));
        assertTrue(Backend.requests("/ws/mobile/saveorderdetails.php").isEmpty());
    }
}
