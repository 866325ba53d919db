// Stand-in for Google Play services' IsReadyToPayRequest: which card networks the app accepts.
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.List;

public final class IsReadyToPayRequest {

    private final List<Integer> allowedCardNetworks = new ArrayList<Integer>();

    private IsReadyToPayRequest() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<Integer> getAllowedCardNetworks() {
        return new ArrayList<Integer>(allowedCardNetworks);
    }

    public static final class Builder {

        private final IsReadyToPayRequest request = new IsReadyToPayRequest();

        private Builder() {
        }

        public Builder addAllowedCardNetwork(int network) {
            request.allowedCardNetworks.add(network);
            return this;
        }

        public IsReadyToPayRequest build() {
            return request;
        }
    }
}
