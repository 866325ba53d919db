package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.stripe.android.Stripe;
import com.stripe.android.view.CardInputWidget;

import org.junit.After;
import org.junit.Test;

import backend.Backend;

public class UpdateCardStripeFragmentTest extends WalletTest {

    @After
    public void declineAgain() {
        Stripe.setIssuesTokens(false);
    }

    @Test
    public void aNewCardReplacesTheStoredOne() {
        Stripe.setIssuesTokens(true);
        TabsActivity tabs = startSignedIn();
        View view = display(tabs, "UpdateCardStripe", null).getView();
        waitUntil(() -> text(view, R.id.text_current_stored_card_name).equals("Visa (**** 4242)"));

        view.findViewById(R.id.text_enter_new_card_details).performClick();
        ((EditText) view.findViewWithTag(CardInputWidget.TAG_NUMBER)).setText("5555555555554444");
        ((EditText) view.findViewWithTag(CardInputWidget.TAG_EXPIRY)).setText("11/31");
        ((EditText) view.findViewWithTag(CardInputWidget.TAG_CVC)).setText("123");
        view.findViewById(R.id.text_stripe_card_widget_done).performClick();
        view.findViewById(R.id.button_update_card).performClick();

        waitUntil(() -> text(view, R.id.text_current_stored_card_name).equals("MasterCard (**** 4444)"));
        assertEquals(Backend.account(DRIVER).get("defaultCard"), ((java.util.Map<?, ?>) ((java.util.List<?>) Backend.account(DRIVER).get("cards")).get(1)).get("id"));
    }
}
