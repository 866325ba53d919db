/*
 * Drives content screens through a started TabsActivity and checks what each one shows or
 * launches. Most tests open a screen by tapping its row in the More list through fromMore, then
 * read its text, its list rows, the last URL its WebView loaded, or the next started activity.
 * Launched intents are read with started, which takes one intent off Robolectric's queue per call,
 * so an assertNull(started()) holds only after every earlier launch has been taken. Style flags
 * are changed in place through setStyle, and shared preferences are seeded before startTabs
 * wherever a screen reads them when it is built.
 */
package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;
import com.brarivio.BrariVio.utilities.GoogleReviewsManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;

/** The content screens of the More list, the Messages tab and the dashboard's dynamic link. */
public class ContentScreensTest extends AppTest {

    /** Opens the More tab and taps the row of the given screen. */
    static Fragment fromMore(TabsActivity tabs, String fragmentId) {
        // Each row's MenuItem is matched by its fragment id rather than by its position, so the
        // order of rows in the content does not matter; the search stops at the first match.
        ListView list = display(tabs, "More", null).getView().findViewById(R.id.listview_more);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (fragmentId.equals(((MoreFragment.MenuItem) list.getAdapter().getItem(i)).getFragmentId())) {
                // The row view is built fresh from the adapter, and the position is passed as both
                // the position and the row id of the click.
                list.performItemClick(row(list, i), i, i);
                waitUntil(() -> true);
                // Returns whatever fragment now fills the container; callers inspect it or cast
                // it, as the brushing timer test casts it to BrushingTimerFragment.
                return tabs.getFragmentManager().findFragmentById(R.id.fragment_container);
            }
        }
        // An AssertionError that names the missing id fails the test here instead of handing a
        // null fragment back to the caller.
        throw new AssertionError(fragmentId + " is not listed in More");
    }

    static View row(ListView list, int position) {
        // The row is built through the adapter with no recycled view, so it reflects the adapter's
        // data even when the ListView has not laid the row out.
        return list.getAdapter().getView(position, null, list);
    }

    static String loadedUrl(Fragment fragment, int webViewId) {
        // The URL comes from the WebView's Robolectric shadow, which records the last loadUrl
        // call.
        return shadowOf((WebView) fragment.getView().findViewById(webViewId)).getLastLoadedUrl();
    }

    static Intent started() {
        // Each call removes one intent from the application's started-activity queue and returns
        // null once the queue is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aboutShowsTheAboutContent() {
        View about = fromMore(startTabs(), "About").getView();

        assertEquals("About Us", text(about, R.id.top_toolbar_about_title));
        assertEquals("About BrariVio", text(about, R.id.text_about_title));
        assertEquals("Family-owned car washes since 1999.", text(about, R.id.text_about_body));
    }

    @Test
    public void documentsListsTheDocuments() {
        ListView list = fromMore(startTabs(), "Documents").getView().findViewById(R.id.listview_documents);

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Wash Club Terms", text(row(list, 0), R.id.text_document_title));
    }

    @Test
    public void pdfShowsThePdfInTheDocsViewer() {
        Fragment pdf = fromMore(startTabs(), "Pdf");

        // The PDF's own URL is percent-encoded into the url query parameter of the docs viewer, so
        // ':' becomes %3A and '/' becomes %2F.
        assertEquals("https://docs.google.com/gview?embedded=true&url=https%3A%2F%2Fwww.webservice.example%2Fdocs%2Fmenu.pdf", loadedUrl(pdf, R.id.webview_pdf));
    }

    @Test
    public void listRowOpensItsItemsAndBackReturnsToTheLists() {
        TabsActivity tabs = startTabs();
        ListView lists = fromMore(tabs, "Lists").getView().findViewById(R.id.listview_lists);
        assertEquals("Wash Tips", text(row(lists, 0), R.id.text_list_title));

        // Tapping a list row replaces the screen with ListItemFragment, so the wait polls the
        // container until that swap has happened before the item rows are read.
        lists.performItemClick(row(lists, 0), 0, 0);
        waitUntil(() -> tabs.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ListItemFragment);
        View items = tabs.getFragmentManager().findFragmentById(R.id.fragment_container).getView();
        ListView itemList = items.findViewById(R.id.listview_list_items);
        assertEquals(2, itemList.getAdapter().getCount());
        assertEquals("Dry with microfiber", text(row(itemList, 1), R.id.text_list_item_title));

        // The back image returns to ListsFragment, and the test ends once the container holds that
        // type again.
        items.findViewById(R.id.img_list_item_back_button).performClick();
        waitUntil(() -> tabs.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ListsFragment);
    }

    @Test
    public void offeringsListTheServicesWithPrices() {
        ListView list = fromMore(startTabs(), "Offerings").getView().findViewById(R.id.listview_offerings);

        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is checked to show that the price line prefixes the amount with a dollar sign and
        // gives two decimals.
        assertEquals("Ceramic Coat", text(row(list, 1), R.id.text_offering_title));
        assertEquals("Price: $99.00", text(row(list, 1), R.id.text_offering_price));
    }

    @Test
    public void openTableLoadsTheRestaurantsBookingPage() {
        Fragment openTable = fromMore(startTabs(), "OpenTable");

        assertEquals("http://www.opentable.com/single.aspx?rid=12345&restref=12345", loadedUrl(openTable, R.id.webview_opentable));
    }

    @Test
    public void instagramOpensTheBrowserOrTheEmbeddedPage() {
        TabsActivity tabs = startTabs();
        Fragment browser = fromMore(tabs, "Instagram");
        // With the embedded page off, opening the screen launches the browser at once, and tapping
        // the continue message launches it a second time; each started() call takes one of these
        // two intents.
        assertEquals("https://www.instagram.com/brarivio", started().getDataString());
        browser.getView().findViewById(R.id.text_instagram_continue_message).performClick();
        assertEquals("https://www.instagram.com/brarivio", started().getDataString());

        // Once the flag is on, the next opening loads the page in the WebView instead, and
        // assertNull confirms that no third intent was queued.
        setStyle("enableInstagramPageEmbeddedWebView", "Y");
        Fragment embedded = fromMore(tabs, "Instagram");
        assertNull(started());
        assertEquals("https://www.instagram.com/brarivio", loadedUrl(embedded, R.id.webview_instagram));
    }

    @Test
    public void messagesTabListsThePushHistoryAndOpensALink() {
        // The stored view count of 2 is written before the activity starts, so the Messages screen
        // can read it when it builds its rows.
        prefs().edit().putInt("com.brarivio.BrariVio.KEY_PUSH_NOTIFICATION_MESSAGE_VIEW_COUNT", 2).commit();
        TabsActivity tabs = startTabs();
        LinearLayout bar = tabs.findViewById(R.id.bottom_tabs_container);
        // Tabs are found by the label in each tab's second child, not by index, and every tab
        // labelled Messages is clicked.
        for (int i = 0; i < bar.getChildCount(); i++)
            if ("Messages".equals(((TextView) ((ViewGroup) bar.getChildAt(i)).getChildAt(1)).getText().toString()))
                bar.getChildAt(i).performClick();
        waitUntil(() -> tabs.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof MessagesFragment);
        ListView list = tabs.getFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.listview_messages);

        // With the stored count at 2, the row at index 1 is marked viewed and the one at index 2
        // is not; after display, the stored count equals the three listed messages.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("BrariVio", text(row(list, 1), R.id.text_message_sender_name));
        assertTrue(((MessagesFragment.MessageItem) list.getAdapter().getItem(1)).getViewed());
        assertFalse(((MessagesFragment.MessageItem) list.getAdapter().getItem(2)).getViewed());
        assertEquals(3, prefs().getInt("com.brarivio.BrariVio.KEY_PUSH_NOTIFICATION_MESSAGE_VIEW_COUNT", 0));

        // Tapping row 0 starts no activity, while tapping row 1 starts one for that message's
        // link.
        list.performItemClick(row(list, 0), 0, 0);
        assertNull(started());
        list.performItemClick(row(list, 1), 1, 1);
        assertEquals("https://www.webservice.example/news/coffee", started().getDataString());
    }

    @Test
    public void dashboardDynamicLinkOpensTheLinkWithTheUsersValues() {
        // A returning user signed in as the stand-in's account U1.
        signInDriver();
        TabsActivity tabs = startTabs();
        LinearLayout quickLinks = tabs.findViewById(R.id.container_quick_links);
        // The fifth quick link (third row, left) is the dynamic "My Profile" link.
        ((ViewGroup) quickLinks.getChildAt(2)).getChildAt(0).performClick();
        waitUntil(() -> tabs.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof DynamicLinkFragment);

        // The expected jwt parameter is the Base64 of a JSON object that holds the user's name and
        // id under payload, plus a version. It is encoded with NO_WRAP so that no line breaks end
        // up inside the URL.
        String jwt = Base64.encodeToString(("{\"payload\":{\"name\":\"Dana\",\"id\":\"U1\"},\"version\":\"1.0.0\"}").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // The loaded URL joins the user id, the signed-in email and that token as query
        // parameters.
        assertEquals("https://www.webservice.example/profile?user=U1&email=driver@brarivio.example&jwt=" + jwt,
                loadedUrl(tabs.getFragmentManager().findFragmentById(R.id.fragment_container), R.id.webview_dynamiclink));
    }

    @Test
    public void brushingTimerCountsDownAndCongratulatesAtTheEnd() {
        BrushingTimerFragment timer = (BrushingTimerFragment) fromMore(startTabs(), "BrushingTimer");
        View view = timer.getView();
        assertEquals("02:00", text(view, R.id.text_brushing_timer_minutes_seconds));

        // Starting turns the button label to Stop and shows the animated brusher, and the wait
        // then lets one second tick off.
        view.findViewById(R.id.button_brushing_timer_start_stop).performClick();
        assertEquals("Stop", text(view, R.id.button_brushing_timer_start_stop));
        assertEquals(View.VISIBLE, view.findViewById(R.id.img_brushing_timer_animated_brusher).getVisibility());
        waitUntil(() -> "01:59".equals(text(view, R.id.text_brushing_timer_minutes_seconds)));
        // Reset puts the display back to 02:00 and the button back to Start, even while the timer
        // is running.
        view.findViewById(R.id.button_brushing_timer_reset).performClick();
        assertEquals("02:00", text(view, R.id.text_brushing_timer_minutes_seconds));
        assertEquals("Start", text(view, R.id.button_brushing_timer_start_stop));

        timer.timeRemainingSeconds = 1;   // the last second of the two minutes
        // With one second left, a start ends the countdown after a single tick, which opens the
        // congratulation dialog and resets the display to 02:00.
        view.findViewById(R.id.button_brushing_timer_start_stop).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Great job brushing!", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text_brushing_timer_congratulatory_message)).getText().toString());
        assertEquals("02:00", text(view, R.id.text_brushing_timer_minutes_seconds));
    }

    @Test
    public void locationGroupsListsTheGroupsWithTheirLocationCounts() {
        ListView list = fromMore(startTabs(), "LocationGroups").getView().findViewById(R.id.listview_location_groups);
        // The adapter is only checked after it has been set, so the wait comes before any count is
        // read.
        waitUntil(() -> list.getAdapter() != null);

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Shelbyville", text(row(list, 1), R.id.text_location_group_name));
        // The count text uses the singular form for a group with one location.
        assertEquals("1 location", text(row(list, 1), R.id.text_location_group_count));
    }

    @Test
    public void googleReviewsOpensTheReviewsPage() {
        // Without the filter style, the screen opens the reviews page at once and marks the user
        // as having responded, which the last test shows stops later prompts.
        fromMore(startTabs(), "GoogleReviews");

        assertEquals("https://www.webservice.example/reviews", started().getDataString());
        assertTrue(prefs().getBoolean("com.brarivio.BrariVio.KEY_GOOGLE_REVIEWS_PROMPT_USER_RESPONDED", false));
    }

    @Test
    public void googleReviewsPromptLeadsToTheReviewsOrToTheFeedbackPage() {
        TabsActivity tabs = startTabs();
        // With includeGoogleReviewsFilter on, the screen asks first. Choosing "It's Great!" and
        // then "Give Rating" leads to the reviews page, while "It's OK" and then "Give Feedback"
        // leads to the feedback page.
        setStyle("includeGoogleReviewsFilter", "Y");
        fromMore(tabs, "GoogleReviews");
        answer("It's Great!");
        answer("Give Rating");
        assertEquals("https://www.webservice.example/reviews", started().getDataString());

        fromMore(tabs, "GoogleReviews");
        answer("It's OK");
        answer("Give Feedback");
        assertEquals("https://www.webservice.example/feedback", started().getDataString());
        // The two prompted visits leave the interaction count at 2.
        assertEquals(2, prefs().getInt("com.brarivio.BrariVio.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0));
    }

    @Test
    public void googleReviewsPromptComesBackEveryFifthVisitUntilAnswered() {
        TabsActivity tabs = startTabs();
        Fragment fragment = fromMore(tabs, "About");
        for (int count = 1; count <= 10; count++) {
            // The count is stored before each call, so the manager sees visits 1 to 10 in turn,
            // and the prompt is expected at 5 and 10 only.
            prefs().edit().putInt("com.brarivio.BrariVio.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", count).commit();
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            new GoogleReviewsManager(fragment, tabs).checkDisplayGoogleReviewsRatingsPrompt();
            // A prompt counts as shown when the latest dialog differs from the one captured before
            // the call.
            assertEquals("visit " + count, count % 5 == 0, ShadowAlertDialog.getLatestAlertDialog() != before);
        }
        // At 15 the count is again a multiple of five, but with the responded flag set, no new
        // dialog may appear.
        prefs().edit().putInt("com.brarivio.BrariVio.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 15)
                .putBoolean("com.brarivio.BrariVio.KEY_GOOGLE_REVIEWS_PROMPT_USER_RESPONDED", true).commit();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        new GoogleReviewsManager(fragment, tabs).checkDisplayGoogleReviewsRatingsPrompt();
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    static void setStyle(String key, String value) {
        try {
            // Writes into the styles object of the loaded content in place, so only screens built
            // after this call see the new value.
            AppManager.getInstance().appContent.optJSONObject("styles").put(key, value);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the button of the latest dialog that carries the given text. */
    static void answer(String buttonText) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checks the positive, negative and neutral buttons in that order and taps the first whose
        // label matches exactly; buttons the dialog lacks are skipped.
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL})
            if (dialog.getButton(which) != null && buttonText.equals(dialog.getButton(which).getText().toString())) {
                dialog.getButton(which).performClick();
                waitUntil(() -> true);
                return;
            }
        throw new AssertionError("no button " + buttonText);
    }
}
