// Stand-in for the Stripe Android SDK (com.stripe.android.net.TokenParser): reads a Token from
// Stripe's token JSON (as Google Pay hands it back with the Stripe gateway), e.g.
// {"id":"tok_...","object":"token","type":"card","created":1700000000,"livemode":false,
//  "card":{"last4":"4242","brand":"Visa","exp_month":12,"exp_year":2030}}
package com.stripe.android.net;

import com.stripe.android.model.Token;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenParser {

    private TokenParser() { }

    /** Throws JSONException when the text is not JSON or has no "id". */
    public static Token parseToken(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // Reads only the id, unlike Stripe's parser.
        return new Token(o.getString("id"));
    }
}
