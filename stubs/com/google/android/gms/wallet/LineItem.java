// Stand-in for Google Play services' LineItem: one line of a Google Pay cart.
package com.google.android.gms.wallet;

public final class LineItem {

    private String currencyCode;
    private String quantity;
    private String description;
    private String totalPrice;
    private String unitPrice;

    private LineItem() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "LineItem{description=" + description + ", quantity=" + quantity + ", unitPrice=" + unitPrice
                + ", totalPrice=" + totalPrice + ", currencyCode=" + currencyCode + "}";
    }

    public static final class Builder {

        private final LineItem item = new LineItem();

        private Builder() {
        }

        public Builder setCurrencyCode(String currencyCode) {
            item.currencyCode = currencyCode;
            return this;
        }

        public Builder setQuantity(String quantity) {
            item.quantity = quantity;
            return this;
        }

        public Builder setDescription(String description) {
            item.description = description;
            return this;
        }

        public Builder setTotalPrice(String totalPrice) {
            item.totalPrice = totalPrice;
            return this;
        }

        public Builder setUnitPrice(String unitPrice) {
            item.unitPrice = unitPrice;
            return this;
        }

        public LineItem build() {
            return item;
        }
    }
}
