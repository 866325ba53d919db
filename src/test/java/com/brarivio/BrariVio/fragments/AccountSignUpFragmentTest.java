/*
 * Drives the account sign-up screen through the tab activity and checks what a sign-up leaves
 * behind, both in the app's shared preferences and in the accounts and requests the Backend
 * records. Each test starts the tabs and opens the sign-up form with a parameter map naming the
 * screen to return to. It then fills the five fields, taps the sign-up button and waits for the
 * asynchronous work to finish before asserting. Cases refused by the form checks must leave the
 * sign-up path with no recorded request. Cases refused by the server, or left while the request is
 * pending, are judged by the login flag and the access token in preferences.
 */
package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.activities.TermsPrivacyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

import backend.Backend;

public class AccountSignUpFragmentTest extends AppTest {

    /**
     * Path of the sign-up web service as the Backend records it; the form-check test uses it to
     * prove nothing was sent.
     */
    private static final String SIGN_UP = "/ws/mobile/accountsignup.php";

    @Test
    public void signUpSignsTheNewAccountIn() {
        TabsActivity tabs = startTabs();

        signUp(tabs, "new.driver@brarivio.example", "More");

        assertNotNull(Backend.account("new.driver@brarivio.example"));
        // The token the Backend issued for the new account must equal the one stored in
        // preferences, which shows the app signed in with the response and did not only create the
        // account.
        assertEquals(Backend.account("new.driver@brarivio.example").get("accessToken"), prefs().getString("com.brarivio.BrariVio.KEY_ACCESS_TOKEN", ""));
        assertEquals("new.driver@brarivio.example", prefs().getString("com.brarivio.BrariVio.KEY_USER_EMAIL_ADDRESS", ""));
    }

    @Test
    public void myMemberCodeShowsTheNewAccountsId() {
        TabsActivity tabs = startTabs();
        signUp(tabs, "new.driver@brarivio.example", "More");

        View view = ContentScreensTest.fromMore(tabs, "CarWashScanQrCode").getView();
        // The member code screen fills its id asynchronously, so the check polls until the text
        // matches the userId the Backend gave the new account.
        waitUntil(() -> text(view, R.id.text_car_wash_scan_qr_code_id).equals(Backend.account("new.driver@brarivio.example").get("userId")));
    }

    @Test
    public void termsAndPrivacyButtonShowsTheTermsPage() {
        View view = openSignUp(startTabs()).getView();

        view.findViewById(R.id.button_terms_privacy).performClick();

        Intent next = nextStartedActivity();
        // The started intent is checked by class name and then used to build that activity, so the
        // activity receives the same extras the app set.
        assertEquals(TermsPrivacyActivity.class.getName(), next.getComponent().getClassName());
        TermsPrivacyActivity terms = Robolectric.buildActivity(TermsPrivacyActivity.class, next).setup().get();
        WebView web = terms.findViewById(R.id.webview_terms_privacy);
        // The shadow WebView records the last URL it loaded, which shows the page requested
        // without any network access.
        assertEquals("https://www.terms-host.example/terms/app-terms-privacy.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void formChecksStopTheSignUpBeforeAnythingIsSent() {
        Fragment signUp = openSignUp(startTabs());

        // An empty first name is reported by an animation on the avatar image, not by a dialog, so
        // the test checks that an animation is attached.
        fillAndSend(signUp, "", "a@brarivio.example", "a@brarivio.example", "secret1", "secret1");
        assertNotNull(signUp.getView().findViewById(R.id.img_sign_up_avatar).getAnimation());

        // Mismatched email addresses are reported in an alert dialog, and only the start of its
        // message is compared.
        fillAndSend(signUp, "Alex", "a@brarivio.example", "b@brarivio.example", "secret1", "secret1");
        assertTrue(latestMessage().startsWith("The email addresses you entered do not match"));

        // A three-character password is refused with an animation on the password image rather
        // than a dialog.
        fillAndSend(signUp, "Alex", "a@brarivio.example", "a@brarivio.example", "abc", "abc");
        assertNotNull(signUp.getView().findViewById(R.id.img_sign_up_password).getAnimation());

        fillAndSend(signUp, "Alex", "a@brarivio.example", "a@brarivio.example", "secret1", "secret2");
        assertTrue(latestMessage().startsWith("The passwords you entered do not match"));
        waitUntil(() -> true);

        // All four attempts must have been stopped by the form checks, so the Backend must hold no
        // request for the sign-up path.
        assertTrue(Backend.requests(SIGN_UP).isEmpty());
    }

    @Test
    public void anEmailAlreadySignedUpIsRefusedWithTheServersMessage() {
        Fragment signUp = openSignUp(startTabs());

        fillAndSend(signUp, "Dana", "driver@brarivio.example", "driver@brarivio.example", "secret1", "secret1");
        // The test expects this address to be refused as already taken, and the dialog to show the
        // server's message word for word.
        waitUntil(() -> "An account with this email address already exists.".equals(latestMessage()));

        // A refused sign-up must leave the logged-in flag false and store no access token; both
        // are read with the defaults an untouched preference file gives.
        assertFalse(prefs().getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false));
        assertEquals("", prefs().getString("com.brarivio.BrariVio.KEY_ACCESS_TOKEN", ""));
    }

    @Test
    public void leavingWhileTheSignUpIsSentStillSignsIn() {
        TabsActivity tabs = startTabs();
        Fragment signUp = openSignUp(tabs);

        fillAndSend(signUp, "Alex", "quick.driver@brarivio.example", "quick.driver@brarivio.example", "secret1", "secret1");
        // Switching the tab to More right after the tap replaces the sign-up screen while its
        // request is still pending, and the sign-in must still complete and set the logged-in
        // flag.
        tabs.displayFragment("More", "More", false, null);
        waitUntil(() -> prefs().getBoolean("com.brarivio.BrariVio.KEY_USER_LOGGED_IN", false));

        // Finishing the sign-in must not move the user away from the More screen they switched to.
        assertTrue(current(tabs) instanceof MoreFragment);
    }

    /**
     * Opens the sign-up screen through the inherited display helper; the parameters name "More" as
     * the screen to show after sign-in and supply the description text.
     */
    private static Fragment openSignUp(TabsActivity tabs) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("com.brarivio.BrariVio.KEY_PRE_LOGIN_FRAGMENT_ID", "More");
        parameters.put("com.brarivio.BrariVio.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below.");
        return display(tabs, "AccountSignUp", parameters);
    }

    /**
     * Sets all five fields before tapping, so each call overwrites whatever the previous attempt
     * left in the form.
     */
    private static void fillAndSend(Fragment signUp, String firstName, String email, String emailConfirm, String password, String passwordConfirm) {
        View view = signUp.getView();
        ((EditText) view.findViewById(R.id.account_sign_up_input_first_name)).setText(firstName);
        ((EditText) view.findViewById(R.id.account_sign_up_input_email_address)).setText(email);
        ((EditText) view.findViewById(R.id.account_sign_up_input_email_address_confirm)).setText(emailConfirm);
        ((EditText) view.findViewById(R.id.account_sign_up_input_password)).setText(password);
        ((EditText) view.findViewById(R.id.account_sign_up_input_password_confirm)).setText(passwordConfirm);
        view.findViewById(R.id.button_account_sign_up).performClick();
    }

    /**
     * Returns the message of the most recent alert dialog as a string, or null before any dialog
     * has been shown, so waits can poll it safely.
     */
    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
