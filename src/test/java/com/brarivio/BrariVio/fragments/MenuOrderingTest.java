/*
 * Drives the food ordering flow for a signed-in user with location L1 stored in preferences.
 * Screens are opened either by tapping through tabs and lists or directly through display, with
 * parameter map keys all built from P. Items land in AppManager's shoppingCartItems and are read
 * back from there. Payment results are checked both in the dialogs shown and in the account that
 * Backend holds for DRIVER. Most taps replace the fragment, so helpers return current(tabs) after
 * each tap instead of reusing the old one.
 */
package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;

/** Ordering food and drink: Menu → MenuItems → MenuItemDetails ⇄ MenuItemOptions → ShoppingCart → PickupTime → CheckoutMoneris. */
public class MenuOrderingTest extends AppTest {

    static final String DRIVER = "driver@brarivio.example";
    /**
     * Common prefix of every preference and parameter key used here.
     */
    static final String P = "com.brarivio.BrariVio.";

    /** A returning user signed in as the stand-in's driver (balance 12.50) with location L1 chosen. */
    static TabsActivity driverTabs() {
        signInDriver();
        // The location id is stored before the activity starts, so the screens built afterwards
        // see a chosen location.
        prefs().edit().putString(P + "KEY_LOCATION_ID", "L1").commit();
        return startTabs();
    }

    static void clickRow(Fragment f, int listId, int position) {
        ListView list = f.getView().findViewById(listId);
        // The row's position doubles as its id in the click.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static View row(Fragment f, int listId, int position) {
        ListView list = f.getView().findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void dialogOk() {
        // Information dialogs in these tests close with their neutral button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    }

    /** Opens an item's details as MenuItems hands them on. */
    static Fragment details(TabsActivity tabs, String categoryId, String itemId) {
        // The map carries the category, item and title keys that MenuItemDetails reads, and the
        // title is always Menu.
        HashMap<String, String> p = new HashMap<>();
        p.put(P + "KEY_MENU_CATEGORY_ID", categoryId);
        p.put(P + "KEY_MENU_ITEM_ID", itemId);
        p.put(P + "KEY_MENU_ITEM_TITLE", "Menu");
        return display(tabs, "MenuItemDetails", p);
    }

    /** Adds a Burger (8.50, no required option) and opens the cart from the details screen. */
    static Fragment cartWithBurger(TabsActivity tabs) {
        Fragment burger = details(tabs, "C2", "I3");
        // The Burger needs no option screen before it goes into the cart.
        burger.getView().findViewById(R.id.button_add_to_cart).performClick();
        burger.getView().findViewById(R.id.img_menu_item_details_shopping_cart).performClick();
        return current(tabs);
    }

    static Fragment checkout(TabsActivity tabs, String pickupTimeUtc) {
        HashMap<String, String> p = new HashMap<>();
        // Only the requested pickup time is passed, either as a string of milliseconds or as an
        // empty string.
        p.put(P + "KEY_REQUESTED_PICKUP_TIME_UTC", pickupTimeUtc);
        return display(tabs, "CheckoutMoneris", p);
    }

    @Test
    public void menuTabPicksAnItemWithItsOptionIntoTheCart() {
        TabsActivity tabs = driverTabs();
        LinearLayout bar = tabs.findViewById(R.id.bottom_tabs_container);
        for (int i = 0; i < bar.getChildCount(); i++)
            if ("Order Food".equals(((TextView) ((LinearLayout) bar.getChildAt(i)).getChildAt(1)).getText().toString()))
                bar.getChildAt(i).performClick();
        Fragment menu = current(tabs);
        assertTrue(menu instanceof MenuFragment);
        // Two menu categories are expected: the first, Coffee, lists Latte first, at $4.50.
        assertEquals(2, ((ListView) menu.getView().findViewById(R.id.listview_menu)).getAdapter().getCount());

        clickRow(menu, R.id.listview_menu, 0);
        Fragment items = current(tabs);
        assertEquals("Coffee", text(items, R.id.top_toolbar_menu_items_title));
        assertEquals("Latte", text(row(items, R.id.listview_menu_items, 0), R.id.text_menu_item_title));
        clickRow(items, R.id.listview_menu_items, 0);

        Fragment latte = current(tabs);
        assertEquals("$4.50", text(latte, R.id.text_menu_item_price));
        // Option 1 gets its first value and option 0 its second, so the rows then show Extra shot
        // and Large. Each call returns the newly shown details screen, which is why latte is
        // reassigned.
        latte = chooseOption(tabs, latte, 1, 0);
        latte = chooseOption(tabs, latte, 0, 1);
        assertEquals("\u2022 Large", optionRowValues(latte, 0));
        assertEquals("\u2022 Extra shot", optionRowValues(latte, 1));

        latte.getView().findViewById(R.id.button_add_to_cart).performClick();
        assertEquals("1", text(latte, R.id.text_shopping_cart_item_count));
        assertEquals("Latte", AppManager.getInstance().shoppingCartItems.get(0).getTitle());
        // The cart holds one Latte that carries both chosen option values.
        assertEquals(2, AppManager.getInstance().shoppingCartItems.get(0).getOptionValues().size());
    }

    /** Opens an option of the item's details, adds (or selects) one of its values and saves. */
    static Fragment chooseOption(TabsActivity tabs, Fragment details, int option, int value) {
        ((LinearLayout) details.getView().findViewById(R.id.container_options_list)).getChildAt(option).performClick();
        Fragment options = current(tabs);
        // The add control sits inside the value's row, so it is found on a row built by the
        // adapter.
        row(options, R.id.listview_menu_item_option_values, value).findViewById(R.id.text_menu_item_option_add).performClick();
        assertEquals("1 option(s) added", text(options, R.id.text_menu_item_options_summary));
        options.getView().findViewById(R.id.button_save).performClick();
        return current(tabs);
    }

    static String optionRowValues(Fragment details, int option) {
        RelativeLayout row = (RelativeLayout) ((LinearLayout) details.getView().findViewById(R.id.container_options_list)).getChildAt(option);
        // The row's second child holds the chosen values, each prefixed with a bullet.
        return ((TextView) row.getChildAt(1)).getText().toString();
    }

    @Test
    public void aRequiredOptionLeftEmptyIsRefused() {
        TabsActivity tabs = driverTabs();
        Fragment latte = details(tabs, "C1", "I1");

        // Adding this item without its required Size option shows a dialog that quotes the option
        // name and leaves the cart empty.
        latte.getView().findViewById(R.id.button_add_to_cart).performClick();

        assertTrue(dialogMessage().contains("\"Size\""));
        assertTrue(AppManager.getInstance().shoppingCartItems.isEmpty());
    }

    @Test
    public void aCommentGoesWithTheItemAndABlankOneIsRefused() {
        TabsActivity tabs = driverTabs();
        Fragment burger = details(tabs, "C2", "I3");
        burger.getView().findViewById(R.id.text_menu_item_comments_edit_button).performClick();
        AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
        TextView input = entry.findViewById(R.id.input_menu_item_comments);
        // A comment of only spaces counts as blank and is refused with a dialog, while the same
        // entry dialog is reused for the second attempt.
        input.setText("  ");
        entry.findViewById(R.id.button_menu_item_comments_done).performClick();
        assertTrue(dialogMessage().startsWith("Please be sure to enter"));

        input.setText("No onions");
        entry.findViewById(R.id.button_menu_item_comments_done).performClick();
        assertEquals("No onions", text(burger, R.id.text_menu_item_comments));
        burger.getView().findViewById(R.id.button_add_to_cart).performClick();
        // The accepted comment is shown on the details screen and travels with the cart item.
        assertEquals("No onions", AppManager.getInstance().shoppingCartItems.get(0).getComments());
    }

    @Test
    public void cartChangesTheQuantityAndTotalsWithTheBalance() {
        TabsActivity tabs = driverTabs();
        Fragment cart = cartWithBurger(tabs);
        assertEquals("My Basket (1)", text(cart, R.id.top_toolbar_shopping_cart_title));
        // One Burger at 8.50 against a balance of 12.50 is covered entirely, so 8.50 of the
        // balance is used.
        assertEquals("$8.50 (Use $8.50 Balance)", text(cart, R.id.text_shopping_cart_total_amount));

        row(cart, R.id.listview_shopping_cart_items, 0).findViewById(R.id.button_increment_quantity).performClick();
        assertEquals("My Basket (2)", text(cart, R.id.top_toolbar_shopping_cart_title));
        // Two Burgers total 17.00, more than the 12.50 balance, so the balance used is capped at
        // 12.50.
        assertEquals("$17.00 (Use $12.50 Balance)", text(cart, R.id.text_shopping_cart_total_amount));

        // Decrementing through the row at index 1 brings the basket count back to 1.
        row(cart, R.id.listview_shopping_cart_items, 1).findViewById(R.id.button_decrement_quantity).performClick();
        assertEquals("My Basket (1)", text(cart, R.id.top_toolbar_shopping_cart_title));
    }

    @Test
    public void anEmptyCartCannotContinueOrPay() {
        TabsActivity tabs = driverTabs();
        Fragment cart = display(tabs, "ShoppingCart", new HashMap<String, String>());
        // An empty cart shows its information message and keeps Continue disabled; checkout with
        // that cart and an empty pickup time keeps Pay disabled.
        assertEquals(View.VISIBLE, cart.getView().findViewById(R.id.text_shopping_cart_information_message).getVisibility());
        assertFalse(cart.getView().findViewById(R.id.button_continue).isEnabled());

        Fragment checkout = checkout(tabs, "");
        assertFalse(checkout.getView().findViewById(R.id.button_pay).isEnabled());
    }

    @Test
    public void pickupTimeIsChosenOnTheSlider() {
        TabsActivity tabs = driverTabs();
        cartWithBurger(tabs).getView().findViewById(R.id.button_continue).performClick();
        Fragment pickup = current(tabs);
        assertTrue(pickup instanceof PickupTimeFragment);
        Button next = pickup.getView().findViewById(R.id.button_continue);
        // Continue stays disabled until a pickup time is chosen on the slider.
        assertFalse(next.isEnabled());

        SeekBar slider = pickup.getView().findViewById(R.id.seekbar_pickup_time);
        assertEquals(View.VISIBLE, slider.getVisibility());
        // Moving the slider to 50 enables Continue and fills in the local time text.
        slider.setProgress(50);
        assertTrue(next.isEnabled());
        assertFalse(text(pickup, R.id.text_pickup_time_local).isEmpty());
        next.performClick();

        // The chosen time is read back from the pickup screen's own argument map, where it is
        // stored as a string of milliseconds, and it must lie in the future.
        Map<?, ?> handedOn = (Map<?, ?>) pickup.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        long chosen = Long.parseLong((String) handedOn.get(P + "KEY_REQUESTED_PICKUP_TIME_UTC"));
        assertTrue(chosen > System.currentTimeMillis());
    }

    @Test
    public void pickupTimeIsOfferedOnADeviceInAnotherLanguage() {
        java.util.Locale device = java.util.Locale.getDefault();
        // The default locale is switched to German for this test and restored in finally, so later
        // tests run under the original locale.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            TabsActivity tabs = driverTabs();
            cartWithBurger(tabs).getView().findViewById(R.id.button_continue).performClick();
            assertEquals(View.VISIBLE, current(tabs).getView().findViewById(R.id.seekbar_pickup_time).getVisibility());
        } finally {
            java.util.Locale.setDefault(device);
        }
    }

    @Test
    public void payingFromTheBalanceSavesTheOrderAndLowersTheBalance() {
        TabsActivity tabs = driverTabs();
        cartWithBurger(tabs);
        // The pickup time string is passed through unchanged and must reappear as the order's
        // pickupTimeUTC.
        Fragment checkout = checkout(tabs, "1767268800000");
        Button pay = checkout.getView().findViewById(R.id.button_pay);
        assertEquals("$8.50 (Use $8.50 Balance)", text(checkout, R.id.text_checkout_total_amount));

        pay.performClick();
        // Paying 8.50 from a balance of 12.50 leaves 4.00, which the dialog states.
        assertTrue(dialogMessage().contains("new account balance is $4.00"));
        dialogOk();
        // The balance in the loaded content only reaches 4.00 after the dialog closes, so the test
        // waits for it.
        waitUntil(() -> "4.00".equals(AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount")));

        // The Backend account records the order with its amount, pickup time and item title, and
        // holds the new balance of 4.00.
        List<?> orders = (List<?>) Backend.account(DRIVER).get("orders");
        Map<?, ?> order = (Map<?, ?>) orders.get(0);
        assertEquals("8.50", order.get("orderAmount"));
        assertEquals("1767268800000", order.get("pickupTimeUTC"));
        assertEquals("Burger", ((Map<?, ?>) ((List<?>) order.get("items")).get(0)).get("itemtitle"));
        assertEquals("4.00", Backend.account(DRIVER).get("balance"));
        // A paid order empties the shared cart, and the final OK returns to the menu.
        assertTrue(AppManager.getInstance().shoppingCartItems.isEmpty());
        dialogOk();
        assertTrue(current(tabs) instanceof MenuFragment);
    }

    @Test
    public void aShortfallUnderTheMinimumChargeIsRaisedToIt() {
        // The balance is lowered to 8.30 before the activity starts, leaving it 0.20 short of the
        // 8.50 total.
        Backend.account(DRIVER).put("balance", "8.30");
        TabsActivity tabs = driverTabs();
        cartWithBurger(tabs);
        Fragment checkout = checkout(tabs, "");
        // The 0.20 shortfall is raised to a 0.50 charge, so only 8.00 of the balance is applied
        // and 0.30 is left, and the Pay button asks for a payment method instead.
        assertEquals("$8.50 (Use $8.00 Balance)", text(checkout, R.id.text_checkout_total_amount));
        assertEquals("Select Payment Method", text(checkout, R.id.button_pay));

        checkout.getView().findViewById(R.id.button_pay).performClick();

        assertTrue(dialogMessage().contains("remaining payment amount is $0.50 and your new account balance is $0.30"));
    }

    @Test
    public void aReferralCodeTheStandInDoesNotHoldIsRefused() {
        TabsActivity tabs = driverTabs();
        cartWithBurger(tabs);
        Fragment checkout = checkout(tabs, "");

        checkout.getView().findViewById(R.id.img_enter_referral_code).performClick();
        AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) entry.findViewById(R.id.input_referral_code)).setText("NOPE99");
        entry.findViewById(R.id.button_referral_code_done).performClick();

        // The refusal appears in a new dialog, so the test waits until the latest dialog is no
        // longer the entry dialog.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != entry);
        assertEquals("That referral code is not valid. Please check it and try again.", dialogMessage());
    }
}
