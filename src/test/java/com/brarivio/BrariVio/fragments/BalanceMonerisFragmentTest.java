/*
 * Checks the wallet screen opened by the key "BalanceMoneris". For a signed-in driver it shows the
 * balance, a chosen reload tile fills in the amount with its bonus, and the payment-method button
 * asks for the payment screen. When signed out, this screen and the "BalanceRealex" screen each
 * ask for the account overview, while staying on screen and surviving the content response.
 */
package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import backend.Backend;

public class BalanceMonerisFragmentTest extends WalletTest {

    @Test
    public void theBalanceIsShownAndTheChosenReloadWithItsBonusGoesToPayment() {
        View view = display(startSignedIn(), "BalanceMoneris", null).getView();
        // The balance arrives asynchronously, so the label is polled until it shows the account's
        // starting $12.50.
        waitUntil(() -> text(view, R.id.text_virtual_card_balance).equals("$12.50"));

        tapTile((ViewGroup) view.findViewById(R.id.reload_buttons_container), "$50");
        // The amount label pairs the tile price with the free bonus that goes with that reload.
        assertEquals("$50 (+ $10.00 FREE)", text(view, R.id.text_balance_moneris_payment_amount));
        view.findViewById(R.id.button_balance_moneris_select_payment_method).performClick();

        assertTrue(asked("BalanceMonerisPayment"));
    }

    @Test
    public void signedOutEitherWalletsRowAsksForAnAccountAndTheContentAnswerCrashesNothing() {
        TabsActivity tabs = startTabs();
        for (String wallet : new String[] {"BalanceMoneris", "BalanceRealex"}) {
            // The log is cleared at the start of each pass, so output from the first wallet does
            // not carry into the second.
            ShadowLog.clear();
            // Content loads are counted before the screen opens, so the wait below can tell that
            // this screen made a fresh request.
            int loads = Backend.requests("/ws/mobile/getappcontent.php").size();
            Fragment shown = ContentScreensTest.fromMore(tabs, wallet);
            assertEquals(wallet + "Fragment", shown.getClass().getSimpleName());
            waitUntil(() -> Backend.requests("/ws/mobile/getappcontent.php").size() > loads);
            // The content response is handled before the checks, since the request for the account
            // overview follows from it.
            settleRequests(0);

            assertTrue(asked("AccountOverview"));
            // Asking for the account overview must leave this wallet screen as the current
            // fragment.
            assertSame(shown, current(tabs));
        }
    }
}
