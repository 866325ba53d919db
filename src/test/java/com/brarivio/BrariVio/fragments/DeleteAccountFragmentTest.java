/*
 * Signs up a fresh account, opens Delete Account from Settings and checks the email confirmation
 * it requires: openFromSettings reaches the screen, and enterEmail types into its entry dialog.
 * Only a matching email leads on to a confirmation and enables the delete button. Deletion then
 * removes the account from Backend and signs the user out.
 */
package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

public class DeleteAccountFragmentTest extends AppTest {

    private static final String EMAIL = "leaving.driver@brarivio.example";

    @Test
    public void deleteRemovesTheAccountAndSignsOut() {
        TabsActivity tabs = startTabs();
        View deleteAccount = openFromSettings(tabs);

        // The email is entered in upper case, so the match against the account's email must ignore
        // case.
        enterEmail(deleteAccount, EMAIL.toUpperCase());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delete button stays disabled until the confirmation's positive button is tapped, so
        // the test waits for it to become enabled.
        waitUntil(() -> deleteAccount.findViewById(R.id.button_delete_account).isEnabled());
        deleteAccount.findViewById(R.id.button_delete_account).performClick();
        waitUntil(() -> "Account Deletion Complete!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));

        assertNull(Backend.account(EMAIL));
        // A default of true means a missing key fails this check, so signing out must store false
        // explicitly.
        assertFalse(prefs().getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", true));
        // The neutral button of the completion dialog leads back to Settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitUntil(() -> tabs.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof SettingsFragment);
    }

    @Test
    public void anEmailOtherThanTheAccountsIsNotAccepted() {
        View deleteAccount = openFromSettings(startTabs());

        enterEmail(deleteAccount, "someone.else@brarivio.example");

        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Please enter the email address under which your account was registered."));
        // A mismatched email leaves the delete button disabled and the account still held in
        // Backend.
        assertFalse(deleteAccount.findViewById(R.id.button_delete_account).isEnabled());
        assertNotNull(Backend.account(EMAIL));
    }

    private static View openFromSettings(TabsActivity tabs) {
        signUp(tabs, EMAIL, "Settings");
        View row = current(tabs).getView().findViewById(R.id.settings_row_delete_account);
        assertEquals("Delete Account", ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString());
        // A positive height shows that the row is laid out, not merely present in the view tree.
        assertTrue(row.getHeight() > 0);
        row.performClick();
        waitUntil(() -> current(tabs) instanceof DeleteAccountFragment);
        return current(tabs).getView();
    }

    private static void enterEmail(View deleteAccount, String email) {
        deleteAccount.findViewById(R.id.text_delete_account_email).performClick();
        AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) entry.findViewById(R.id.input_delete_account_email)).setText(email);
        entry.findViewById(R.id.button_delete_account_email_done).performClick();
    }
}
