/*
 * Robolectric tests of the loyalty stamp card. A new account is signed up onto the Loyalty tab,
 * and codes are entered through the dialog that the stamp button opens. The card is read with
 * stamp, which finds a slot in a grid of three-slot rows: a slot shows its number until stamped,
 * then shows ★. Results are checked both on screen and against the account's stampCount in
 * Backend. The tests cover a valid code, a blank or unknown code, a full card that opens a reward
 * redeemable only once, leaving during a pending redeem, and a push notification that refreshes
 * the card.
 */
package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

public class LoyaltyFragmentTest extends AppTest {

    private static final String EMAIL = "stamp.driver@brarivio.example";
    /**
     * The endpoint that checks a security code; its request log shows whether a code ever reached
     * Backend.
     */
    private static final String VALIDATE = "/ws/mobile/validatestampcode.php";

    @Test
    public void aSecurityCodeAddsAStamp() {
        TabsActivity tabs = startTabs();
        signUp(tabs, EMAIL, "Loyalty");
        View loyalty = current(tabs).getView();
        // Index 9 is the tenth slot, in row 3 at position 0, so the wait ends once the whole card
        // is drawn.
        waitUntil(() -> stamp(loyalty, 9) != null);
        assertEquals("1", stamp(loyalty, 0));

        enterCode(loyalty, "2580");
        // The first slot turns from its number to ★ once the code is accepted.
        waitUntil(() -> "★".equals(stamp(loyalty, 0)));

        assertEquals("2", stamp(loyalty, 1));
        assertEquals(1, ((Number) Backend.account(EMAIL).get("stampCount")).intValue());
    }

    @Test
    public void aMissingOrUnknownCodeAddsNoStamp() {
        TabsActivity tabs = startTabs();
        signUp(tabs, EMAIL, "Loyalty");
        View loyalty = current(tabs).getView();

        // A blank code is refused in the app itself, so no validation request is sent.
        enterCode(loyalty, " ");
        assertEquals("Please be sure to enter a security code in order to add a stamp.", latestMessage());
        assertTrue(Backend.requests(VALIDATE).isEmpty());

        // An unknown code is sent and refused by the server, and the card keeps its first slot
        // unstamped.
        enterCode(loyalty, "0000");
        waitUntil(() -> latestMessage().startsWith("That security code is not valid."));
        assertEquals("1", stamp(loyalty, 0));
    }

    @Test
    public void aFullCardOpensTheRewardWhichIsRedeemedOnce() {
        TabsActivity tabs = startTabs();
        signUp(tabs, EMAIL, "Loyalty");
        // With 9 stamps on the account, the next valid code fills the card and should open the
        // reward.
        Backend.account(EMAIL).put("stampCount", 9);

        enterCode(current(tabs).getView(), "2580");
        waitUntil(() -> current(tabs) instanceof RedeemLoyaltyFragment);
        current(tabs).getView().findViewById(R.id.button_redeem_reward).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> current(tabs) instanceof LoyaltyFragment && stamp(current(tabs).getView(), 0) != null);

        assertEquals("1", stamp(current(tabs).getView(), 0));
        // Redeeming resets the account to 0 stamps, so the card starts over with slot 1 showing
        // its number.
        assertEquals(0, ((Number) Backend.account(EMAIL).get("stampCount")).intValue());

        Fragment again = display(tabs, "RedeemLoyalty", null);
        again.getView().findViewById(R.id.button_redeem_reward).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A second redeem on the empty card is refused, saying 10 more stamps are needed.
        waitUntil(() -> "You need 10 more stamps to redeem your reward.".equals(latestMessage()));
    }

    @Test
    public void leavingTheRewardBeforeTheRedeemAnswerKeepsTheAppRunning() {
        TabsActivity tabs = startTabs();
        signUp(tabs, EMAIL, "Loyalty");
        display(tabs, "RedeemLoyalty", null).getView().findViewById(R.id.button_redeem_reward).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The driver switches to More while the redeem answer is still pending; once it arrives,
        // More must still be the current screen.
        tabs.displayFragment("More", "More", false, null);
        tabs.getFragmentManager().executePendingTransactions();

        settleRequests(200);
        assertTrue(current(tabs) instanceof MoreFragment);
    }

    @Test
    public void aReceivedPushShowsTheStampsAddedMeanwhile() {
        TabsActivity tabs = startTabs();
        signUp(tabs, EMAIL, "Loyalty");
        View loyalty = current(tabs).getView();
        waitUntil(() -> "1".equals(stamp(loyalty, 0)));
        // The count changes on Backend alone, so only the push can make the card reload and show
        // the second stamp.
        Backend.account(EMAIL).put("stampCount", 2);

        assertTrue(OneSignal.receiveNotification(new OSNotification("N2", "Stamps", "You earned 2 stamps")));
        waitUntil(() -> "★".equals(stamp(loyalty, 1)));
    }

    /** The text of the stamp at an index of the card, or null when the card does not show it. */
    private static String stamp(View loyalty, int index) {
        LinearLayout stamps = loyalty.findViewById(R.id.container_loyalty_stamps);
        // Each row holds three slots: index 4 is row 1, child 1. A row that is not yet built
        // yields null.
        LinearLayout row = (LinearLayout) stamps.getChildAt(index / 3);
        TextView stamp = row == null ? null : (TextView) row.getChildAt(index % 3);
        return stamp == null ? null : stamp.getText().toString();
    }

    private static void enterCode(View loyalty, String code) {
        loyalty.findViewById(R.id.button_stamp_me).performClick();
        // The click opens the code dialog, which then becomes the latest AlertDialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input_loyalty_security_code)).setText(code);
        dialog.findViewById(R.id.button_loyalty_security_code_ok).performClick();
    }

    private static String latestMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
