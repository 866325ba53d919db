// Stand-in for Google Play services' MaskedWalletRequest: the first step of a Google Pay
// purchase, as set up by the buy button.
package com.google.android.gms.wallet;

public final class MaskedWalletRequest {

    private PaymentMethodTokenizationParameters tokenizationParameters;
    private String merchantName;
    private boolean shippingAddressRequired;
    private boolean phoneNumberRequired;
    private String estimatedTotalPrice;
    private String currencyCode;

    private MaskedWalletRequest() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private final MaskedWalletRequest request = new MaskedWalletRequest();

        private Builder() {
        }

        public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters parameters) {
            request.tokenizationParameters = parameters;
            return this;
        }

        public Builder setMerchantName(String merchantName) {
            request.merchantName = merchantName;
            return this;
        }

        public Builder setShippingAddressRequired(boolean required) {
            request.shippingAddressRequired = required;
            return this;
        }

        public Builder setPhoneNumberRequired(boolean required) {
            request.phoneNumberRequired = required;
            return this;
        }

        public Builder setEstimatedTotalPrice(String estimatedTotalPrice) {
            request.estimatedTotalPrice = estimatedTotalPrice;
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            request.currencyCode = currencyCode;
            return this;
        }

        public MaskedWalletRequest build() {
            return request;
        }
    }
}
