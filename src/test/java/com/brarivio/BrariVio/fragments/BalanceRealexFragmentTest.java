package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;

import org.junit.Test;

import backend.Backend;

public class BalanceRealexFragmentTest extends WalletTest {

    @Test
    public void theBalanceIsShownAndTheChosenReloadGoesToTheHostedPaymentPage() {
        View view = display(startSignedIn(), "BalanceRealex", null).getView();
        waitUntil(() -> text(view, R.id.text_virtual_card_balance).equals("$12.50"));
        assertFalse(view.findViewById(R.id.button_balance_realex_pay).isEnabled());

        tapTile((ViewGroup) view.findViewById(R.id.reload_buttons_container), "$10");
        assertEquals("$10", text(view, R.id.text_balance_realex_payment_amount));
        view.findViewById(R.id.button_balance_realex_pay).performClick();

        assertTrue(asked("BalanceRealexHostedPaymentPage"));
    }

    @Test
    public void signedOutTheRowAsksForAnAccountAndTheContentAnswerCrashesNothing() {
        TabsActivity tabs = startTabs();
        int loads = Backend.requests("/ws/mobile/getappcontent.php").size();
        assertTrue(ContentScreensTest.fromMore(tabs, "BalanceRealex") instanceof BalanceRealexFragment);
        waitUntil(() -> Backend.requests("/ws/mobile/getappcontent.php").size() > loads);
        settleRequests(0);

        assertTrue(asked("AccountOverview"));
        assertTrue(tabs.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof BalanceRealexFragment);
    }
}
