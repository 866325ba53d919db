// Stand-in for the Stripe Android SDK (com.stripe.android.model.Token): the one-time token Stripe
// issues for a card; the app sends its id to its backend as the payment source.
package com.stripe.android.model;

public class Token {

    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() { return id; }
}
