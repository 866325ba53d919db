// Stand-in for the Stripe Android SDK (com.stripe.android.Stripe): turns a Card into a one-time
// token. Stripe is a payment service that cannot be reached here, so by default every card is
// declined (TokenCallback.onError). A test may call Stripe.setIssuesTokens(true) to have valid
// cards tokenized instead. Either answer is posted to the main looper, as an asynchronous SDK
// call would arrive (under Robolectric: shadowOf(getMainLooper()).idle()).
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.Locale;

public class Stripe {

    private static volatile boolean issuesTokens = false;
    private static int tokensIssued = 0;

    private final String publishableKey;

    public Stripe(Context context, String publishableKey) {
        this.publishableKey = publishableKey;
    }

    /** Test hook: true makes createToken issue tokens for valid cards; false (default) declines. */
    public static void setIssuesTokens(boolean issue) {
        issuesTokens = issue;
    }

    public void createToken(final Card card, final TokenCallback callback) {
        final Exception error;
        final Token token;
        if (publishableKey == null || publishableKey.trim().isEmpty()) {
            error = new Exception("Invalid Publishable Key: you must use a valid Stripe API key to create a token.");
            token = null;
        } else if (card == null) {
            error = new Exception("Required Parameter: 'card' is required to create a token");
            token = null;
        } else if (!card.validateNumber()) {
            error = new Exception("Your card's number is invalid");
            token = null;
        } else if (!card.validateExpiryDate()) {
            error = new Exception("Your card's expiration date is invalid");
            token = null;
        } else if (!card.validateCVC()) {
            error = new Exception("Your card's security code is invalid");
            token = null;
        } else if (!issuesTokens) {
            error = new Exception("Your card was declined.");
            token = null;
        } else {
            error = null;
            token = new Token(newTokenId(card));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token != null) {
                    callback.onSuccess(token);
                } else {
                    callback.onError(error);
                }
            }
        });
    }

    private static synchronized String newTokenId(Card card) {
        tokensIssued++;
        String brand = card.getBrand().toLowerCase(Locale.US).replace(" ", "");
        // Stripe's token ids are opaque; these carry the card, e.g. tok_visa_4242_1230_1 for a
        // first Visa ending 4242 expiring 12/2030.
        return String.format(Locale.US, "tok_%s_%s_%02d%02d_%d", brand, card.getLast4(),
                card.getExpMonth(), card.getExpYear() % 100, tokensIssued);
    }
}
