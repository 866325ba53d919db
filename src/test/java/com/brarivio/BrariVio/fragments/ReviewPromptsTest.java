/*
 * Checks two review prompts. The first is the rate row of the More list, which opens the Play
 * Store page. The second is the Yelp prompt after a car wash check-in, when no Google reviews page
 * is configured. Each prompt is answered twice with the positive button. The private answer helper
 * presses a button on the latest dialog and returns the next activity intent the application
 * started, so the intent from the second answer is the page that opened. The Yelp test changes the
 * app content and seeds the interaction count before the check-in screen is shown.
 */
package com.brarivio.BrariVio.fragments;

import static com.brarivio.BrariVio.fragments.CarWashServicesTest.params;
import static com.brarivio.BrariVio.fragments.CarWashServicesTest.startAsDriver;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ReviewPromptsTest extends AppTest {

    /** Answers the latest prompt with its button and returns the intent the app opened, if any. */
    private static Intent answer(int button) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(button).performClick();
        waitUntil(() -> true);
        // Robolectric returns null here when no activity was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void rateRowOfMoreAsksThenOpensTheStorePage() {
        TabsActivity tabs = startTabs();
        ListView more = display(tabs, "More", null).getView().findViewById(R.id.listview_more);
        int rate = 0;
        // Scans the rows, ignoring case, for the title that matches the localized "rate this app"
        // string; rate ends at that row's position.
        while (!((TextView) more.getAdapter().getView(rate, null, more).findViewById(R.id.text_more_menu_item_title)).getText().toString().equalsIgnoreCase(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_MENU_ITEM_RATE_THIS_APP")))
            rate++;
        // The row's position is passed as both the position and the id.
        more.performItemClick(more.getAdapter().getView(rate, null, more), rate, rate);

        assertEquals(AppManager.getLocalizedString("com.brarivio.BrariVio.STRING_RATE_APP_HOW_DO_YOU_LIKE") + "?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The first positive answer goes to the "How do you like" dialog and its intent is
        // ignored; the second answer opens the store.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent store = answer(DialogInterface.BUTTON_POSITIVE);
        // The opened URL must be the googlePlayStoreUrl from the "app" section of the app content.
        assertEquals(AppManager.getInstance().appContent.optJSONObject("app").optString("googlePlayStoreUrl"), store.getDataString());
    }

    @Test
    public void yelpPromptAtEveryFifthWashWhenNoGoogleReviewsPageIsGiven() throws Exception {
        TabsActivity tabs = startAsDriver();
        // An empty Google reviews URL together with a Yelp URL selects the Yelp prompt.
        AppManager.getInstance().appContent.getJSONObject("googlereviews").put("googleReviewsUrl", "");
        AppManager.getInstance().appContent.put("yelp", new JSONObject().put("yelpUrl", "https://www.yelp.example/biz/brarivio"));
        // The count is seeded at 5 for the fifth wash. commit writes it synchronously, before the
        // check-in screen reads it.
        prefs().edit().putInt("com.brarivio.BrariVio.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 5).commit();
        // Clears the dialogs recorded by the driver start, so getLatestAlertDialog in answer
        // returns the check-in's prompt.
        ShadowAlertDialog.reset();

        display(tabs, "CarWashServicesCheckIn", params("SELECTED_PROGRAM_ID", "P1", "SELECTED_PROGRAM_PRICE", "10.00",
                "SALES_TAX_AMOUNT", "0.00", "ACTIVATION_METHOD", "qrcodeautomatic", "POS_TYPE", "exacta"));
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent yelp = answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals("https://www.yelp.example/biz/brarivio", yelp.getDataString());
        // The default of false makes a missing flag fail the check.
        assertEquals(true, prefs().getBoolean("com.brarivio.BrariVio.KEY_YELP_REVIEW_PROMPT_USER_RESPONDED", false));
    }
}
