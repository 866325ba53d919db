/*
 * Checks the wallet screen opened by the key "BalanceRealex": it shows the balance and keeps the
 * pay button disabled until a reload tile is chosen. It shows the bare tile amount and asks for
 * the hosted payment page screen when pay is tapped.
 */
package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.brarivio.BrariVio.R;

import org.junit.Test;

public class BalanceRealexFragmentTest extends WalletTest {

    @Test
    public void theBalanceIsShownAndTheChosenReloadGoesToTheHostedPaymentPage() {
        View view = display(startSignedIn(), "BalanceRealex", null).getView();
        waitUntil(() -> text(view, R.id.text_virtual_card_balance).equals("$12.50"));
        // No tile has been chosen yet, so paying must not be possible.
        assertFalse(view.findViewById(R.id.button_balance_realex_pay).isEnabled());

        tapTile((ViewGroup) view.findViewById(R.id.reload_buttons_container), "$10");
        // Unlike the other wallets, this amount label has no bonus text.
        assertEquals("$10", text(view, R.id.text_balance_realex_payment_amount));
        view.findViewById(R.id.button_balance_realex_pay).performClick();

        assertTrue(asked("BalanceRealexHostedPaymentPage"));
    }
}
