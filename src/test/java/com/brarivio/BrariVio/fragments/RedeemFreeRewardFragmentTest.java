/*
 * Tests the free reward flow for the seeded driver account. While a reward is active, asking for
 * Loyalty ends on the reward screen. redeem() taps Redeem, confirms, and waits for the
 * instructions dialog. After the first redemption the backend marks the reward inactive and the
 * app returns to the loyalty screen; a second try from the reward screen ends in the
 * already-redeemed message.
 */
package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

public class RedeemFreeRewardFragmentTest extends AppTest {

    private static final String EMAIL = "driver@brarivio.example";

    @Test
    public void theFreeRewardIsRedeemedOnceThenTheStampCardShows() {
        // The seeded account, signed in as the sign-in screen (absent from this source) leaves it.
        signInDriver();
        TabsActivity tabs = startTabs();

        // Asking for Loyalty ends on the reward screen while this account has a reward to redeem.
        display(tabs, "Loyalty", null);
        waitUntil(() -> current(tabs) instanceof RedeemFreeRewardFragment);
        assertEquals("Enjoy a free tire shine on us.", ((TextView) current(tabs).getView().findViewById(R.id.text_redeem_free_reward_description)).getText().toString());
        redeem(tabs);
        assertEquals("Show this screen to the attendant.", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // Dismissing the instructions returns the app to the loyalty screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitUntil(() -> current(tabs) instanceof LoyaltyFragment);

        // The backend stores the used reward as "N".
        assertEquals("N", Backend.account(EMAIL).get("freeRewardActive"));
        // The reward screen is opened directly for the second try.
        display(tabs, "RedeemFreeReward", null);
        redeem(tabs);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The refusal appears in a dialog after the instructions are dismissed, so the test waits
        // for its message.
        waitUntil(() -> "This free reward has already been redeemed.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    private static void redeem(TabsActivity tabs) {
        current(tabs).getView().findViewById(R.id.button_redeem_free_reward).performClick();
        // The positive button confirms the redemption in the dialog that the Redeem tap opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Your Instructions:".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }
}
