// Stand-in for Google Play services' WalletFragmentInitParams: the masked wallet request the
// buy button would start, and the request code its result would come back with.
package com.google.android.gms.wallet.fragment;

import com.google.android.gms.wallet.MaskedWalletRequest;

/**
 * Unlike the Play services class, the values set here have no getters.
 */
public final class WalletFragmentInitParams {

    private MaskedWalletRequest maskedWalletRequest;
    private int maskedWalletRequestCode = -1;
    private String accountName;

    private WalletFragmentInitParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private final WalletFragmentInitParams params = new WalletFragmentInitParams();

        private Builder() {
        }

        public Builder setMaskedWalletRequest(MaskedWalletRequest maskedWalletRequest) {
            params.maskedWalletRequest = maskedWalletRequest;
            return this;
        }

        public Builder setMaskedWalletRequestCode(int requestCode) {
            params.maskedWalletRequestCode = requestCode;
            return this;
        }

        public Builder setAccountName(String accountName) {
            params.accountName = accountName;
            return this;
        }

        public WalletFragmentInitParams build() {
            return params;
        }
    }
}
