// Stand-in for the Stripe Android SDK (com.stripe.android.TokenCallback): the answer to
// Stripe.createToken, delivered later on the main thread.
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {
    void onError(Exception error);
    void onSuccess(Token token);
}
