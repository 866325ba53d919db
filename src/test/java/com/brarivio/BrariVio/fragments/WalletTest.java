package com.brarivio.BrariVio.fragments;

import android.view.ViewGroup;
import android.widget.TextView;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.activities.TabsActivity;

import org.robolectric.shadows.ShadowLog;

import backend.Backend;

/** The wallet screens' tests: a returning driver signed in with the seeded account. */
public abstract class WalletTest extends AppTest {

    static final String DRIVER = "driver@brarivio.example";

    /** The tabs of the seeded driver, signed in on an earlier run of the app at its location (free reward taken, so no alert). */
    static TabsActivity startSignedIn() {
        Backend.account(DRIVER).put("freeRewardActive", "N");
        signInDriver();
        prefs().edit().putString("com.brarivio.BrariVio.KEY_LOCATION_ID", "L1").commit();
        return startTabs();
    }

    /** Taps the amount tile (built in code) whose first text is the given label, e.g. "$25". */
    static void tapTile(ViewGroup container, String label) {
        // Every child must be a ViewGroup whose first child is a TextView, or the casts throw.
        for (int i = 0; i < container.getChildCount(); i++) {
            ViewGroup tile = (ViewGroup) container.getChildAt(i);
            if (((TextView) tile.getChildAt(0)).getText().toString().equals(label)) {
                tile.performClick();
                return;
            }
        }
        // No matching tile fails the test and names the label.
        throw new AssertionError("no tile " + label);
    }

    /** Whether the app asked TabsActivity for a screen (those absent from this source only log it). */
    static boolean asked(String fragmentId) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("INFO"))
            if (item.msg.startsWith("Display Fragment [" + fragmentId + "]")) return true;
        return false;
    }
}
