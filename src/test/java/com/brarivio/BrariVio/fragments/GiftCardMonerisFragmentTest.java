/*
 * Walks the Moneris gift card screen from amount to payment. A $50 tile is tapped, a recipient
 * email is typed into its entry dialog, and the confirmation dialog must quote that email before
 * its positive button is tapped. After the dialog closes, the screen shows the recipient and the
 * amount, and the payment button must ask for GiftCardMonerisPayment.
 */
package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brarivio.BrariVio.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class GiftCardMonerisFragmentTest extends WalletTest {

    @Test
    public void aGiftCardForAConfirmedRecipientGoesToPayment() {
        View view = display(startSignedIn(), "GiftCardMoneris", null).getView();
        tapTile((ViewGroup) view.findViewById(R.id.gift_amount_buttons_container), "$50");

        view.findViewById(R.id.text_gift_card_recipient).performClick();
        Dialog entry = ShadowDialog.getLatestDialog();
        ((EditText) entry.findViewById(R.id.input_gift_card_recipient_email)).setText("friend@brarivio.example");
        entry.findViewById(R.id.button_gift_card_recipient_done).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("\"friend@brarivio.example\""));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waiting for the dialog to close makes sure the confirmed recipient has been applied
        // before the screen's text is read.
        waitUntil(() -> !confirm.isShowing());

        assertEquals("friend@brarivio.example", text(view, R.id.text_gift_card_recipient));
        assertEquals("$50", text(view, R.id.text_gift_card_moneris_payment_amount));
        view.findViewById(R.id.button_gift_card_moneris_select_payment_method).performClick();
        assertTrue(asked("GiftCardMonerisPayment"));
    }
}
