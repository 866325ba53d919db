/*
 * Checks that a newly signed-up account's referral code is fetched onto the referral screen and
 * written into an email invite. The code is read from the simulated backend's account, and the
 * test waits until the screen shows the same value. The invite button must then start an activity
 * whose wrapped intent carries that code in single quotes.
 */
package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;

import org.junit.Test;

import backend.Backend;

public class ReferralCodeFragmentTest extends AppTest {

    private static final String EMAIL = "referring.driver@brarivio.example";

    @Test
    public void theNewAccountsCodeIsFetchedAndSentInTheInvite() {
        TabsActivity tabs = startTabs();
        signUp(tabs, EMAIL, "ReferralCode");
        View referral = current(tabs).getView();
        TextView code = referral.findViewById(R.id.text_referral_code);
        // The code is read from the backend, so the comparison does not depend on how codes are
        // made.
        String issued = (String) Backend.account(EMAIL).get("referralCode");
        waitUntil(() -> issued.equals(code.getText().toString()));

        referral.findViewById(R.id.button_referral_email_invite).performClick();

        // The started intent wraps the real invite under EXTRA_INTENT, as a chooser intent does.
        Intent invite = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/email", invite.getType());
        // The body quotes the code, so matching it together with its quotes checks it exactly.
        assertTrue(invite.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("'" + issued + "'"));
    }
}
