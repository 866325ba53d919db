// Stand-in for the Stripe Android SDK (com.stripe.android.net.TokenParser): reads a Token from
// Stripe's token JSON (as Google Pay hands it back with the Stripe gateway), e.g.
// {"id":"tok_...","object":"token","type":"card","created":1700000000,"livemode":false,
//  "card":{"last4":"4242","brand":"Visa","exp_month":12,"exp_year":2030}}
package com.stripe.android.net;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public class TokenParser {

    private TokenParser() { }

    /** Throws JSONException when the text is not JSON or has no "id". */
    public static Token parseToken(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        String id = o.getString("id");
        String type = o.optString("type", Token.TYPE_CARD);
        Date created = o.has("created") ? new Date(o.optLong("created") * 1000L) : null;
        boolean livemode = o.optBoolean("livemode", false);
        Card card = null;
        JSONObject c = o.optJSONObject("card");
        if (c != null) {
            card = Card.fromTokenDetails(
                    c.has("last4") ? c.optString("last4") : null,
                    c.has("brand") ? c.optString("brand") : null,
                    c.has("exp_month") ? Integer.valueOf(c.optInt("exp_month")) : null,
                    c.has("exp_year") ? Integer.valueOf(c.optInt("exp_year")) : null);
        }
        return new Token(id, type, created, livemode, card);
    }
}
