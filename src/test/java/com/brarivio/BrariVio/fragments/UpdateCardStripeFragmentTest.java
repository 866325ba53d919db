/*
 * Tests the update-card screen for a signed-in driver on two payment paths. On the Stripe path, a
 * card typed into the CardInputWidget replaces the seeded Visa ending 4242, and the account's
 * default card becomes the card added second. On the CardConnect path with a SiteWatch member POS,
 * tapping "enter new card" starts PaymentAccountsActivity for a result; the test builds that
 * activity from the intent, picks its second account and hands the result back to the tabs. After
 * that, the stored card shown changes and the SiteWatch update request carries account id "2".
 * account builds the seeded account maps, and findList reaches the list of the accounts activity.
 */
package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.brarivio.BrariVio.R;
import com.bolt.consumersdk.views.payment.accounts.PaymentAccountsActivity;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;
import com.stripe.android.Stripe;
import com.stripe.android.view.CardInputWidget;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;

public class UpdateCardStripeFragmentTest extends WalletTest {

    @Test
    public void aNewCardReplacesTheStoredOne() {
        Stripe.setIssuesTokens(true);
        TabsActivity tabs = startSignedIn();
        View view = display(tabs, "UpdateCardStripe", null).getView();
        // The stored card is shown as the brand followed by the last four digits.
        waitUntil(() -> text(view, R.id.text_current_stored_card_name).equals("Visa (**** 4242)"));

        // The widget's fields are found by tag; DONE closes the widget and the update button sends
        // the card.
        view.findViewById(R.id.text_enter_new_card_details).performClick();
        ((EditText) view.findViewWithTag(CardInputWidget.TAG_NUMBER)).setText("5555555555554444");
        ((EditText) view.findViewWithTag(CardInputWidget.TAG_EXPIRY)).setText("11/31");
        ((EditText) view.findViewWithTag(CardInputWidget.TAG_CVC)).setText("123");
        view.findViewById(R.id.text_stripe_card_widget_done).performClick();
        view.findViewById(R.id.button_update_card).performClick();

        waitUntil(() -> text(view, R.id.text_current_stored_card_name).equals("MasterCard (**** 4444)"));
        // The account's default card must be the id of the second card in its list, the one added.
        assertEquals(Backend.account(DRIVER).get("defaultCard"), ((Map<?, ?>) ((List<?>) Backend.account(DRIVER).get("cards")).get(1)).get("id"));
    }

    @Test
    public void aCardConnectBrandPicksAnotherSavedCardAsTheDefault() throws Exception {
        // Two CardConnect accounts: id 1, VISA, default, token ending 1111; and id 2, MC, not
        // default, token ending 4444. The screen first shows the default, "VISA (**** 1111)".
        Backend.account(DRIVER).put("cardConnectAccounts", new ArrayList<>(List.of(
                account("1", "VISA", "Y", "9418594164541111"), account("2", "MC", "N", "9541234567894444"))));
        TabsActivity tabs = startSignedIn();
        // A brand that takes its cards through CardConnect, for members of a DRB SiteWatch site.
        AppManager.getInstance().appContent.getJSONObject("payments").put("paymentProcessor", "cardconnect");
        AppManager.getInstance().appContent.getJSONObject("carwashmembership").put("memberPosType", "drb_sitewatch");
        View view = display(tabs, "UpdateCardStripe", null).getView();
        waitUntil(() -> text(view, R.id.text_current_stored_card_name).equals("VISA (**** 1111)"));

        view.findViewById(R.id.text_enter_new_card_details).performClick();
        // The intent that the tabs activity started for a result is captured and used to build the
        // accounts activity.
        Intent pick = shadowOf(tabs).getNextStartedActivityForResult().intent;
        PaymentAccountsActivity accounts = Robolectric.buildActivity(PaymentAccountsActivity.class, pick).setup().get();
        waitUntil(() -> findList(accounts).getCount() == 2);
        // Position 1 is the second account, id "2", type MC.
        shadowOf(findList(accounts)).performItemClick(1);
        // Hands the accounts activity's result intent back to the tabs activity with RESULT_OK, as
        // if the user returned from it.
        shadowOf(tabs).receiveResult(pick, Activity.RESULT_OK, shadowOf(accounts).getResultIntent());
        view.findViewById(R.id.button_update_card).performClick();

        waitUntil(() -> text(view, R.id.text_current_stored_card_name).equals("MC (**** 4444)"));
        // The SiteWatch update request names the chosen account.
        assertEquals("2", Backend.requests("/ws/drb/sitewatchupdatecard.php").get(0).get("acctid"));
    }

    static Map<String, Object> account(String id, String type, String isDefault, String token) {
        Map<String, Object> a = new HashMap<>();
        a.put("accountId", id);
        a.put("accountType", type);
        a.put("defaultAccount", isDefault);
        a.put("expirationDateTimeUTC", "1924992000000");
        a.put("token", token);
        return a;
    }

    static ListView findList(Activity activity) {
        // Goes from the content view to its first child, then to that child's second child; the
        // cast holds only for that layout of the accounts activity.
        return (ListView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
    }
}
