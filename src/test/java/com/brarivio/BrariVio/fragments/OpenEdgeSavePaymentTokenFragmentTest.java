/*
 * Tests the hosted card form that saves a payment token for the wallet. openForm opens the form
 * from the wallet screen. deliver then plays the form's script: it posts the card JSON to the
 * tokenize endpoint on the form's own host and hands the reply to the WebView's chrome client as a
 * console line, which is how the app receives the result. An accepted card must land on the
 * account and show on the balance screen; a refused number must show the form's message and send
 * no save request.
 */
package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import backend.Backend;

public class OpenEdgeSavePaymentTokenFragmentTest extends WalletTest {

    @Test
    public void aCardEnteredInTheHostedFormBecomesTheWalletCard() throws Exception {
        // Turns on card payments in the simulated backend before the card is saved.
        Backend.setTakesCardPayments(true);
        TabsActivity tabs = startSignedIn();
        WebView form = openForm(tabs);

        deliver(form, "{\"cardnumber\":\"4242424242424242\",\"expiry\":\"12/30\",\"cvv\":\"123\"}");
        // The neutral button of this dialog, pressed next, moves the app on to the balance screen.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        // The fragment switch and the masked label are waited for together, since the label can
        // fill in after the switch.
        waitUntil(() -> current(tabs) instanceof BalanceOpenEdgeFragment
                && text(current(tabs).getView(), R.id.text_balance_openedge_payment_method).equals("VISA (**** 4242)"));
        // The account keeps only a masked number: twelve asterisks and the last four digits.
        assertEquals("************4242", ((Map<?, ?>) Backend.account(DRIVER).get("openEdgeCard")).get("cardMaskedNumber"));
    }

    @Test
    public void aNumberTheFormRefusesShowsItsMessageAndSavesNothing() throws Exception {
        WebView form = openForm(startSignedIn());

        // This number differs from the accepted one only in its last digit.
        deliver(form, "{\"cardnumber\":\"4242424242424241\",\"expiry\":\"12/30\",\"cvv\":\"123\"}");

        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Please enter a valid card number.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // No save request reaches the backend when the form refuses the number.
        assertTrue(Backend.requests("/ws/mobile/openedgesavepaymenttoken.php").isEmpty());
    }

    /** Opens the hosted form from the wallet's SELECT PAYMENT METHOD. */
    static WebView openForm(TabsActivity tabs) {
        // Tapping the payment method selector on the wallet screen opens the form's fragment.
        display(tabs, "BalanceOpenEdge", null).getView().findViewById(R.id.img_select_payment_method).performClick();
        waitUntil(() -> current(tabs) instanceof OpenEdgeSavePaymentTokenFragment);
        return current(tabs).getView().findViewById(R.id.webview_openedge_payment);
    }

    /** The form's script runs in a browser: the test posts the card as it would and hands its console line to the app. */
    static void deliver(WebView form, String card) throws Exception {
        // The form's last loaded URL supplies the scheme, host and port for the post.
        String url = shadowOf(form).getLastLoadedUrl();
        String logged = post(new URL(new URL(url), "/tmp/tokenize.php"), card);
        shadowOf(form).getWebChromeClient().onConsoleMessage(new ConsoleMessage(logged, url, 1, ConsoleMessage.MessageLevel.LOG));
    }

    static String post(URL url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The output stream is closed before the response is read, so the whole body is sent
        // first.
        try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        // getInputStream throws on an error status, so a failed post ends the test with an
        // IOException.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
