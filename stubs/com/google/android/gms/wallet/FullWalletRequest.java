// Stand-in for Google Play services' FullWalletRequest: asks for the payment token of a masked
// wallet's transaction.
package com.google.android.gms.wallet;

public final class FullWalletRequest {

    private Cart cart;
    private String googleTransactionId;

    private FullWalletRequest() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "FullWalletRequest{googleTransactionId=" + googleTransactionId + ", cart=" + cart + "}";
    }

    public static final class Builder {

        private final FullWalletRequest request = new FullWalletRequest();

        private Builder() {
        }

        public Builder setCart(Cart cart) {
            request.cart = cart;
            return this;
        }

        public Builder setGoogleTransactionId(String googleTransactionId) {
            request.googleTransactionId = googleTransactionId;
            return this;
        }

        public FullWalletRequest build() {
            return request;
        }
    }
}
