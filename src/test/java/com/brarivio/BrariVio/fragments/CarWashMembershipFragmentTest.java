package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.widget.TextView;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;

import org.junit.Test;

/** The membership entry and its onboarding pages, then buying the membership on the payment screen. */
public class CarWashMembershipFragmentTest extends AppTest {

    static final String EMAIL = "member@brarivio.example";

    /** Signs a new account up from the membership entry, at location L1, and returns the screen shown. */
    static TabsActivity signedUpAtMembership() {
        prefs().edit().putString("com.brarivio.BrariVio.KEY_LOCATION_ID", "L1").commit();
        TabsActivity tabs = startTabs();
        signUp(tabs, EMAIL, "CarWashMembership");
        return tabs;
    }

    static Fragment current(TabsActivity tabs) {
        return tabs.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /** Presses CONTINUE once the button is on, and waits for the next screen. */
    static Fragment pressContinue(TabsActivity tabs) {
        Fragment page = current(tabs);
        waitUntil(() -> page.getView().findViewById(R.id.button_car_wash_membership_continue).isEnabled());
        page.getView().findViewById(R.id.button_car_wash_membership_continue).performClick();
        waitUntil(() -> current(tabs) != page);
        return current(tabs);
    }

    @Test
    public void onboardingPagesLeadInOrderToThePayment() {
        TabsActivity tabs = signedUpAtMembership();
        Fragment page = current(tabs);
        assertTrue(page instanceof CarWashMembershipFragment);
        assertEquals("Join the Wash Club", text(page, R.id.text_car_wash_membership_welcome_1));
        assertEquals("Just $19.99 Per Month", text(page, R.id.text_car_wash_membership_pricing));

        page = pressContinue(tabs);
        assertEquals("Wash as often as you like", text(page, R.id.text_car_wash_membership_welcome_2));
        page = pressContinue(tabs);
        assertEquals("One low monthly price", text(page, R.id.text_car_wash_membership_welcome_3));
        page = pressContinue(tabs);
        assertEquals("Cancel any time", text(page, R.id.text_car_wash_membership_welcome_4));
        page = pressContinue(tabs);

        assertTrue(page instanceof CarWashMembershipPaymentStripeFragment);
        assertTrue(prefs().getBoolean("com.brarivio.BrariVio.KEY_USER_COMPLETED_CAR_WASH_MEMBERSHIP_ONBOARDING", false));
    }
}
