/*
 * Exercises TabsActivity after a returning user's start: opening a screen from the More list, the
 * out-of-date prompt's version and hourly rules, and passing back presses and a left swipe to the
 * shown screen. promptFor builds a fresh TabsActivity each time over the same AppManager content
 * and preferences, so its calls build on each other.
 */
package com.brarivio.BrariVio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.fragments.AboutFragment;
import com.brarivio.BrariVio.fragments.CarWashMembershipOnboarding3Fragment;
import com.brarivio.BrariVio.fragments.HomeDashboardFragment;
import com.brarivio.BrariVio.fragments.MoreFragment;
import com.brarivio.BrariVio.utilities.AppManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class TabsActivityTest extends AppTest {

    @Test
    public void moreListOpensTheScreenOfARow() {
        TabsActivity tabs = startTabs();
        LinearLayout bar = tabs.findViewById(R.id.bottom_tabs_container);
        // The last child of the bottom bar is taken to be the More tab.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        waitUntil(() -> current(tabs) instanceof MoreFragment);

        ListView list = current(tabs).getView().findViewById(R.id.listview_more);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.text_more_menu_item_title);
            if (title.getText().toString().equals("About Us")) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                break;
            }
        }
        waitUntil(() -> current(tabs) instanceof AboutFragment);
    }

    /** Starts the tabs again with the given latest version and tells whether the update prompt showed. */
    private static boolean promptFor(String version) throws Exception {
        // Changes the cached app content in place, so the TabsActivity built next reads this
        // version.
        AppManager.getInstance().appContent.getJSONObject("app").put("androidVersion", version);
        ShadowDialog.reset();
        Robolectric.buildActivity(TabsActivity.class).setup();
        // Only a dialog whose title ends in "Is Out of Date" counts; other dialogs are ignored.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            if (String.valueOf(shadowOf((AlertDialog) dialog).getTitle()).endsWith("Is Out of Date"))
                return dialog.isShowing();
        return false;
    }

    @Test
    public void updatePromptOnlyForANewerVersionAndAtMostHourly() throws Exception {
        startTabs();

        // Empty, 2.1.0 and 2.0.9 expect no prompt and 2.2 expects one; the repeat right after
        // expects none.
        assertFalse(promptFor(""));
        assertFalse(promptFor("2.1.0"));
        assertFalse(promptFor("2.0.9"));
        assertTrue(promptFor("2.2"));
        assertFalse(promptFor("2.2"));

        // Setting the last prompt time to 61 minutes ago, just over an hour, lets 2.2 prompt
        // again.
        prefs().edit().putLong("com.brarivio.BrariVio.KEY_TIMESTAMP_OF_LAST_UPDATE_PROMPT", System.currentTimeMillis() - 61 * 60 * 1000).commit();
        assertTrue(promptFor("2.2"));
    }

    @Test
    public void backAndSwipeLeftReachTheScreensOwnHooks() {
        TabsActivity tabs = startTabs();

        display(tabs, "CarWashScanQrCode", null);
        tabs.onBackPressed();
        waitUntil(() -> current(tabs) instanceof HomeDashboardFragment);

        display(tabs, "CarWashMembershipOnboarding2", null);
        long now = SystemClock.uptimeMillis();
        // Down at x 300 and up at x 50 on the same row, 50 ms apart, is a 250-pixel leftward
        // swipe, expected to move on to step 3 without finishing the activity.
        tabs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0));
        tabs.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 100, 0));
        waitUntil(() -> current(tabs) instanceof CarWashMembershipOnboarding3Fragment);
        assertEquals(false, tabs.isFinishing());
    }
}
