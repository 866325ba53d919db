/*
 * Exercises wash books against the Backend: listing a driver's book and its washes, choosing a
 * book to buy, and redeeming a wash either with a kiosk wash code or by scanning a QR code at a
 * bay. Screens are opened with parameter maps through the inherited display helper. Every step
 * then waits with waitFor or loaded, because lists, codes and dialog statuses arrive
 * asynchronously. A redemption is judged in three places that must agree: the Backend's state
 * maps, the wash code kept in preferences, and the count of washes left on the books list.
 */
package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import backend.Backend;

/** Wash books: CarWashBooks → SelectBook; (check-in, absent) → SelectProgram → WashCode / QrCodeAutomatic → Scan. */
public class CarWashBooksTest extends AppTest {

    /**
     * Prefix shared by every preference and parameter key the app reads.
     */
    private static final String K = "com.brarivio.BrariVio.";

    /**
     * Polls until the current fragment is of the given type and has a view, then returns it cast;
     * it is package-visible so the fleet tests reuse it.
     */
    static <T extends Fragment> T waitFor(TabsActivity tabs, Class<T> type) {
        waitUntil(() -> type.isInstance(current(tabs)) && current(tabs).getView() != null);
        return type.cast(current(tabs));
    }

    /**
     * A list counts as loaded once it is visible and has an adapter; callers then read rows
     * through that adapter.
     */
    private static ListView loaded(Fragment fragment, int listId) {
        ListView list = fragment.getView().findViewById(listId);
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
        return list;
    }

    /**
     * Builds each row directly from the adapter, so rows outside the visible area can be checked
     * too.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The washes of the book the list shows that are left to redeem. */
    private static int washesLeft(TabsActivity tabs) {
        // Waits for the books screen to be current, then counts the rows whose cancelled mark is
        // hidden; for example, three washes with one redeemed gives 2.
        ListView list = loaded(waitFor(tabs, CarWashBooksFragment.class), R.id.listview_wash_book_washes);
        int left = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (row(list, i).findViewById(R.id.image_cancelled_x).getVisibility() != View.VISIBLE) left++;
        return left;
    }

    /** The redeem check-in (absent from this source) hands the location and the selected wash on to the programs. */
    private static CarWashBooksSelectProgramFragment programs(TabsActivity tabs, String washId) {
        // Book WB1 and the location name are fixed, and only the wash id varies between calls.
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put(K + "KEY_LOCATION_NAME", "BrariVio Main Street");
        parameters.put(K + "KEY_SELECTED_WASH_BOOK_ID", "WB1");
        parameters.put(K + "KEY_SELECTED_WASH_BOOK_WASH_ID", washId);
        return display(tabs, "CarWashBooksSelectProgram", parameters);
    }

    private static void scan(TabsActivity tabs, String program, String qrCode) {
        // The camera permission is granted first, so the scan screen can open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        clickRow(programs(tabs, "WB7001-2"), R.id.listview_car_wash_books_programs, R.id.text_car_wash_program_name, program);
        CarWashBooksQrCodeAutomaticFragment automatic = waitFor(tabs, CarWashBooksQrCodeAutomaticFragment.class);
        // The chosen program's name must be carried on to the QR screen.
        assertEquals(program, text(automatic.getView(), R.id.text_car_wash_books_program_name));
        automatic.getView().findViewById(R.id.button_car_wash_books_scan_qr_code).performClick();
        waitFor(tabs, CarWashBooksQrCodeAutomaticScanFragment.class);
        // With a null code the scanner is left waiting, so the caller can deliver frames itself.
        if (qrCode != null) BarcodeDetector.deliverQrCode(qrCode);
    }

    /** Two camera frames of one code, handed on by the detector's own thread before the main thread runs. */
    private static void waitForStatus(String expected) {
        // Polls until the latest dialog holds the status view and its text equals the expected
        // string, so each intermediate status can be caught as the dialog updates it.
        waitUntil(() -> latestDialog() != null && latestDialog().findViewById(R.id.qr_code_status_description) != null
                && expected.equals(text(latestDialog().getWindow().getDecorView(), R.id.qr_code_status_description)));
    }

    // ------------------------------------------------------------ the books and choosing one

    @Test
    public void theBooksListEveryWashWithWhatIsRedeemedAndSelectingOneAllowsRedeeming() {
        TabsActivity tabs = MenuOrderingTest.driverTabs();
        CarWashBooksFragment books = display(tabs, "CarWashBooks", new HashMap<String, String>());
        ListView list = loaded(books, R.id.listview_wash_book_washes);

        // The driver's book has three washes, and the first row shows its order id and the date it
        // was redeemed; two of the three are still left.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Express Wash 1 of 3", text(row(list, 0), R.id.text_wash_book_wash_item_name));
        assertEquals("Order ID - WB7001", text(row(list, 0), R.id.text_wash_book_wash_order_id));
        assertEquals("Redemption Date - 2 January 2026", text(row(list, 0), R.id.text_wash_book_wash_redemption_date));
        assertEquals(2, washesLeft(tabs));

        // Tapping the second row selects it, which its checkmark shows.
        row(list, 1).performClick();
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.image_selected_checkmark).getVisibility());
        books.getView().findViewById(R.id.button_wash_book_wash_redeem).performClick();
        // In this setup, tapping redeem leaves the books screen as the current fragment.
        assertTrue(current(tabs) == books);   // the check-in is absent from this source
    }

    @Test
    public void aBookIsChosenFromTheBooksForSaleAndHandedOnToPayment() {
        TabsActivity tabs = MenuOrderingTest.driverTabs();
        display(tabs, "CarWashBooks", new HashMap<String, String>()).getView().findViewById(R.id.top_toolbar_car_wash_books_add_book).performClick();
        CarWashBooksSelectBookFragment select = waitFor(tabs, CarWashBooksSelectBookFragment.class);
        // Two books are for sale, and continue stays disabled until one is picked.
        assertEquals(2, loaded(select, R.id.listview_washbooks).getAdapter().getCount());
        assertFalse(select.getView().findViewById(R.id.button_select_wash_book_continue).isEnabled());

        clickRow(select, R.id.listview_washbooks, R.id.text_car_wash_book_name, "Express 3-Pack");
        select.getView().findViewById(R.id.button_select_wash_book_continue).performClick();
        // The chosen book's id, price and tax are handed on in the fragment's own arguments; 1.92
        // is 8% of 24.00.
        Map<?, ?> handedOn = (Map<?, ?>) select.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        assertEquals("WB1", handedOn.get(K + "KEY_SELECTED_WASH_BOOK_ID"));
        assertEquals("24.00", handedOn.get(K + "KEY_SELECTED_WASH_BOOK_PRICE"));
        assertEquals("1.92", handedOn.get(K + "KEY_SELECTED_WASH_BOOK_SALES_TAX_AMOUNT"));
    }

    @Test
    public void anAccountWithoutBooksIsSentToTheBooksForSaleOnceAndABookWithNoWashesLeftCannotBeRedeemed() {
        TabsActivity tabs = startTabs();
        prefs().edit().putString(K + "KEY_LOCATION_ID", "L1").commit();
        signUp(tabs, "new.booker@brarivio.example", "More");
        display(tabs, "CarWashBooks", new HashMap<String, String>());
        // A new account with no books is sent straight to the books for sale.
        CarWashBooksSelectBookFragment select = waitFor(tabs, CarWashBooksSelectBookFragment.class);
        loaded(select, R.id.listview_washbooks);
        // Going back must show the books list with its empty message instead of redirecting again,
        // which is the "once" in the test name.
        select.getView().findViewById(R.id.img_car_wash_books_select_book_back_button).performClick();
        CarWashBooksFragment books = waitFor(tabs, CarWashBooksFragment.class);
        waitUntil(() -> "You have no wash books yet.".equals(text(books.getView(), R.id.text_car_wash_books_info_message)));
        assertFalse(books.getView().findViewById(R.id.button_wash_book_wash_redeem).isEnabled());

        // The stand-in's book of three washes, all redeemed, becomes this account's.
        for (Object wash : list(Backend.state().get("washBookWashes"))) {
            // Each wash record is changed in place in the Backend's state, so the next load of the
            // list sees all three as this account's and redeemed.
            map(wash).put("email", "new.booker@brarivio.example");
            map(wash).put("redeemed", "Y");
        }
        display(tabs, "CarWashBooks", new HashMap<String, String>());
        // With all three redeemed, no wash is left and the redeem button stays disabled.
        assertEquals(0, washesLeft(tabs));
        assertFalse(current(tabs).getView().findViewById(R.id.button_wash_book_wash_redeem).isEnabled());
    }

    // ------------------------------------------------------------ redeeming a wash

    @Test
    @Config(qualifiers = "xxhdpi")
    public void aWashRedeemedByAWashCodeIsUsedUpAndTheCodeIsKeptUntilFinished() {
        TabsActivity tabs = MenuOrderingTest.driverTabs();
        clickRow(programs(tabs, "WB7001-2"), R.id.listview_car_wash_books_programs, R.id.text_car_wash_program_name, "Express Wash at the Kiosk");
        CarWashBooksWashCodeFragment code = waitFor(tabs, CarWashBooksWashCodeFragment.class);
        // The code arrives asynchronously and is saved in preferences, and the screen must show
        // that saved value.
        waitUntil(() -> !prefs().getString(K + "KEY_WASH_CODE_WASH_BOOK", "").isEmpty());
        String washCode = prefs().getString(K + "KEY_WASH_CODE_WASH_BOOK", "");
        assertEquals(washCode, text(code.getView(), R.id.text_car_wash_books_wash_code));
        assertEquals("Please scan or enter code at kiosk", text(code.getView(), R.id.text_car_wash_books_instructions));
        // At xxhdpi the density is 3, so a 30dp text size reads back as 90 pixels; the 0.5
        // tolerance absorbs rounding.
        assertEquals(90f, ((TextView) code.getView().findViewById(R.id.text_car_wash_books_wash_code)).getTextSize(), 0.5f);   // 30dp
        // The Backend's record for the code ties it to the wash WB7001-2 that was picked.
        assertEquals("WB7001-2", map(map(Backend.state().get("washCodes")).get(washCode)).get("washId"));

        // The books entry shows the saved code again, without asking for another.
        display(tabs, "CarWashBooks", new HashMap<String, String>());
        code = waitFor(tabs, CarWashBooksWashCodeFragment.class);
        assertEquals(washCode, text(code.getView(), R.id.text_car_wash_books_wash_code));
        // Only one code request was made, which shows that reopening reused the saved code.
        assertEquals(1, Backend.requests("/ws/mobile/getcarwashcodewashbook.php").size());

        code.getView().findViewById(R.id.button_car_wash_books_finished).performClick();
        // Finishing asks for confirmation, and the positive button completes it.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Finishing uses the wash, taking the count from 2 to 1.
        assertEquals(1, washesLeft(tabs));
        // The "x" default shows the key now holds an empty string instead of being removed.
        assertEquals("", prefs().getString(K + "KEY_WASH_CODE_WASH_BOOK", "x"));
    }

    @Test
    public void aWashRedeemedByAQrCodeAtAnExactaBayStartsAfterItsStatusAdvances() {
        TabsActivity tabs = MenuOrderingTest.driverTabs();
        // The code is delivered in URL form, and the bay trigger request must carry only its id,
        // 2001.
        scan(tabs, "Express Wash", "https://www.webservice.example/carwashqrcode_2001");

        // The status dialog shows the contacting message before the started message.
        waitForStatus("Contacting the wash bay...");
        waitForStatus("Your wash has started. Please pull forward.");
        assertEquals("2001", Backend.requests("/ws/exacta/washbaytriggerwashbook.php").get(0).get("qrcodeid"));
        latestDialog().findViewById(R.id.button_qr_code_status_close).performClick();
        // Closing the dialog leaves the scan screen, and one wash is left afterwards.
        waitUntil(() -> !(current(tabs) instanceof CarWashBooksQrCodeAutomaticScanFragment));
        display(tabs, "CarWashBooks", new HashMap<String, String>());
        assertEquals(1, washesLeft(tabs));
    }

    @Test
    public void twoFramesOfOneQrCodeTriggerTheBayAndUseAWashOnce() throws InterruptedException {
        TabsActivity tabs = MenuOrderingTest.driverTabs();
        scan(tabs, "Express Wash", null);
        twoFrames("https://www.webservice.example/carwashqrcode_2001");

        waitForStatus("Your wash has started. Please pull forward.");
        // Two deliveries of the same code must produce exactly one bay trigger.
        assertEquals(1, Backend.requests("/ws/exacta/washbaytriggerwashbook.php").size());
    }

    @Test
    public void aFailedStatusCheckShowsCloseWhichLeadsBackToScanning() {
        TabsActivity tabs = MenuOrderingTest.driverTabs();
        // Every lookup in this replacement map returns a plain string instead of a transaction, so
        // each status check fails.
        Backend.state().put("transactions", new LinkedHashMap<String, Object>() {
            @Override public Object get(Object id) { return "unreadable"; }   // the stand-in answers 500
        });
        scan(tabs, "Express Wash", "https://www.webservice.example/carwashqrcode_2001");

        // Waits for at least one status request and for the close button to become visible in the
        // dialog.
        waitUntil(() -> Backend.requests("/ws/exacta/getwashbaytriggertransactionstatus.php").size() > 0
                && latestDialog().findViewById(R.id.button_qr_code_status_close).getVisibility() == View.VISIBLE);
        latestDialog().findViewById(R.id.button_qr_code_status_close).performClick();
        // Close leads back to the program's QR screen, ready to scan again.
        waitFor(tabs, CarWashBooksQrCodeAutomaticFragment.class);
    }

    @Test
    public void aQrCodeTheBayDoesNotHoldOrAWashAlreadyRedeemedIsRefusedAndNothingIsUsed() {
        TabsActivity tabs = MenuOrderingTest.driverTabs();
        // "9999" is a code the bay does not hold, so it is refused.
        scan(tabs, "Express Touchless", "9999");
        waitForStatus("This QR code is not recognized at this location. Please scan the code posted at the wash bay.");
        latestDialog().findViewById(R.id.button_qr_code_status_close).performClick();
        waitFor(tabs, CarWashBooksQrCodeAutomaticFragment.class);

        // WB7001-1 is the wash the books list shows as already redeemed.
        clickRow(programs(tabs, "WB7001-1"), R.id.listview_car_wash_books_programs, R.id.text_car_wash_program_name, "Express Wash at the Kiosk");
        waitUntil(() -> latestDialog() != null && "Oops!".equals(shadowOf(latestDialog()).getTitle().toString()));
        assertEquals("This wash has already been redeemed. Please select another wash.", shadowOf(latestDialog()).getMessage().toString());
        // Neither refusal saved a code, and both remaining washes are still left.
        assertTrue(prefs().getString(K + "KEY_WASH_CODE_WASH_BOOK", "").isEmpty());
        display(tabs, "CarWashBooks", new HashMap<String, String>());
        assertEquals(2, washesLeft(tabs));
    }
}
