// Stand-in for Google Play services' Cart: the line items and total of a Google Pay purchase.
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.List;

public final class Cart {

    private final List<LineItem> lineItems = new ArrayList<LineItem>();
    private String currencyCode;
    private String totalPrice;

    private Cart() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "Cart{lineItems=" + lineItems + ", totalPrice=" + totalPrice + ", currencyCode=" + currencyCode + "}";
    }

    public static final class Builder {

        private final Cart cart = new Cart();

        private Builder() {
        }

        public Builder addLineItem(LineItem lineItem) {
            cart.lineItems.add(lineItem);
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            cart.currencyCode = currencyCode;
            return this;
        }

        public Builder setTotalPrice(String totalPrice) {
            cart.totalPrice = totalPrice;
            return this;
        }

        public Cart build() {
            return cart;
        }
    }
}
