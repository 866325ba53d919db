/*
 * Checks the kickback points transaction list for a signed-up user whose points pin and last name
 * are stored in shared preferences before the screen opens. The pin 2468 yields two transactions,
 * 1111 yields the empty message, and leaving before the list loads must keep the app running.
 */
package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;

import org.junit.Test;

public class KickbackPointsTransactionsFragmentTest extends AppTest {

    @Test
    public void theCardsTransactionsAreListed() {
        Fragment transactions = openWithCard("2468");
        ListView list = transactions.getView().findViewById(R.id.listview_kickback_points_transactions);
        // The adapter is only checked after it has been set, so the count is read after the wait.
        waitUntil(() -> list.getAdapter() != null);

        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The amount line of row 0 states its total in points, and its location line names where
        // the transaction took place.
        assertEquals("Transaction Total: 120 Points", ((TextView) row.findViewById(R.id.text_kickback_points_transaction_amount)).getText().toString());
        assertEquals("BrariVio Main Street", ((TextView) row.findViewById(R.id.text_kickback_points_transaction_location_name)).getText().toString());
    }

    @Test
    public void aWrongPinListsNothing() {
        Fragment transactions = openWithCard("1111");
        TextView info = transactions.getView().findViewById(R.id.text_kickback_points_transactions_info_message);

        waitUntil(() -> "No Transactions Yet".equals(info.getText().toString()));
    }

    @Test
    public void goingBackBeforeTheListArrivesKeepsTheAppRunning() {
        // leaveBeforeItLoads receives the signed-up activity, the transactions screen id and no
        // parameters.
        leaveBeforeItLoads(signedUpWithCard("2468"), "KickbackPointsTransactions", null);
    }

    /** Signs up, then opens the list with the pin and last name the points screen (absent from this source) saves. */
    private static Fragment openWithCard(String pin) {
        return display(signedUpWithCard(pin), "KickbackPointsTransactions", null);
    }

    private static TabsActivity signedUpWithCard(String pin) {
        TabsActivity tabs = startTabs();
        signUp(tabs, "points.driver@brarivio.example", "More");
        // The pin and last name are written after sign-up and before the screen is displayed,
        // since the transaction results change with the pin.
        prefs().edit().putString("com.brarivio.BrariVio.KEY_KICKBACK_POINTS_PIN", pin)
                .putString("com.brarivio.BrariVio.KEY_KICKBACK_POINTS_LAST_NAME", "Driver").commit();
        return tabs;
    }
}
