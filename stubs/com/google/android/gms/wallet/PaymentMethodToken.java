// Stand-in for Google Play services' PaymentMethodToken: the gateway's payment token (for
// Stripe, its token JSON).
package com.google.android.gms.wallet;

public final class PaymentMethodToken {

    private final String token;

    public PaymentMethodToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
