/*
 * Checks where the launcher sends a user, using AppTest's start helpers: a returning user reaches
 * TabsActivity with its bottom bar built from AppManager's menu items and the home dashboard
 * shown, and a new user reaches WelcomeActivity.
 */
package com.brarivio.BrariVio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.fragments.HomeDashboardFragment;
import com.brarivio.BrariVio.utilities.AppManager;

import org.junit.Test;

public class LoadingActivityTest extends AppTest {

    @Test
    public void returningUserLandsOnTheTabsBuiltFromTheMenu() {
        TabsActivity tabs = startTabs();

        LinearLayout bar = tabs.findViewById(R.id.bottom_tabs_container);
        assertTrue(bar.getChildCount() >= 2);
        String firstMenuItem = AppManager.getInstance().menuItems.optJSONObject(0).optString("featureName");
        // The bar's child 0 is not compared; the first menu item's featureName is expected as the
        // text of child 1 inside the bar's child at index 1.
        assertEquals(firstMenuItem, ((TextView) ((LinearLayout) bar.getChildAt(1)).getChildAt(1)).getText().toString());
        assertTrue(tabs.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeDashboardFragment);
    }

    @Test
    public void newUserLandsOnWelcome() {
        Activity first = start();

        assertTrue(first instanceof WelcomeActivity);
    }
}
