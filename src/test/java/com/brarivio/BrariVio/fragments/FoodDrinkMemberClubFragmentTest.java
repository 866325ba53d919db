/*
 * Robolectric tests of the food and drink member club screen: a driver with plans sees each one
 * with its status and can redeem, a new account sees "No Plans" with redeem disabled, a refused
 * token produces an error message, and leaving before an empty list arrives must not crash.
 * Signed-in drivers come from MenuOrderingTest.driverTabs, and new accounts come from signUp.
 */
package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;

import org.junit.Test;

public class FoodDrinkMemberClubFragmentTest extends AppTest {

    @Test
    public void membersPlansAreListedAndAnActiveOneRedeems() {
        TabsActivity tabs = MenuOrderingTest.driverTabs();
        Fragment club = display(tabs, "FoodDrinkMemberClub", null);
        ListView plans = club.getView().findViewById(R.id.listview_user_food_drink_plans);
        // The list is only shown, with its adapter set, once the plans have loaded.
        waitUntil(() -> plans.getVisibility() == View.VISIBLE && plans.getAdapter() != null);

        assertEquals(2, plans.getAdapter().getCount());
        View active = plans.getAdapter().getView(0, null, plans);
        assertEquals("Coffee Club Monthly", text(active, R.id.text_user_food_drink_plan_name));
        assertEquals("Status - Active", text(active, R.id.text_user_food_drink_plan_status));
        // The cancelled plan is listed too, second after the active one.
        assertEquals("Status - Cancelled", text(plans.getAdapter().getView(1, null, plans), R.id.text_user_food_drink_plan_status));

        club.getView().findViewById(R.id.button_food_drink_redeem).performClick();
        // Redeeming opens the QR scan screen.
        assertTrue(current(tabs) instanceof CarWashScanQrCodeFragment);
    }

    @Test
    public void anAccountWithoutPlansSeesNoPlansAndCannotRedeem() {
        TabsActivity tabs = startTabs();
        signUp(tabs, "new.member@brarivio.example", "More");
        Fragment club = display(tabs, "FoodDrinkMemberClub", null);

        waitUntil(() -> "No Plans".equals(text(club, R.id.text_user_food_drink_info_message)));
        assertFalse(club.getView().findViewById(R.id.button_food_drink_redeem).isEnabled());
    }

    @Test
    public void aRefusedPlanListSaysSoInsteadOfLoading() {
        TabsActivity tabs = MenuOrderingTest.driverTabs();
        // Overwriting the stored access token makes the plan request fail, which should produce a
        // message instead of a screen stuck loading.
        prefs().edit().putString("com.brarivio.BrariVio.KEY_ACCESS_TOKEN", "expired").commit();
        Fragment club = display(tabs, "FoodDrinkMemberClub", null);

        waitUntil(() -> text(club, R.id.text_user_food_drink_info_message).startsWith("Unable to load your plans."));
    }

    @Test
    public void goingBackBeforeAnEmptyPlanListArrivesKeepsTheAppRunning() {
        TabsActivity tabs = startTabs();
        signUp(tabs, "new.member@brarivio.example", "More");
        // The test passes as long as leaving before the empty list arrives does not crash.
        leaveBeforeItLoads(tabs, "FoodDrinkMemberClub", null);
    }
}
