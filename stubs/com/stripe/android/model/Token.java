// Stand-in for the Stripe Android SDK (com.stripe.android.model.Token): the one-time token Stripe
// issues for a card; the app sends its id to its backend as the payment source.
package com.stripe.android.model;

import java.util.Date;

public class Token {

    public static final String TYPE_CARD = "card";

    private final String id;
    private final String type;
    private final Date created;
    private final boolean livemode;
    private final Card card;

    public Token(String id, String type, Date created, boolean livemode, Card card) {
        this.id = id;
        this.type = type;
        this.created = created;
        this.livemode = livemode;
        this.card = card;
    }

    public String getId() { return id; }
    public String getType() { return type; }
    public Date getCreated() { return created; }
    public boolean getLivemode() { return livemode; }
    public Card getCard() { return card; }

    @Override
    public String toString() { return "Token[" + id + "]"; }
}
