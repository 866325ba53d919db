// Stand-in for Google Play services' Wallet (Google Pay): a billing service that is not here.
// It answers that the user is not ready to pay; only a test's own call to setReadyToPay may
// change that.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.Api;

public final class Wallet {

    public static final Api<WalletOptions> API = new Api<WalletOptions>("Wallet.API");

    public static final Payments Payments = new Payments();

    static volatile boolean readyToPay = false;

    private Wallet() {
    }

    // Test hook: whether isReadyToPay answers that the user can pay (false until set).
    public static void setReadyToPay(boolean ready) {
        readyToPay = ready;
    }

    public static final class WalletOptions {

        private WalletOptions() {
        }

        public static final class Builder {

            public Builder() {
            }

            /**
             * Environment and theme are dropped here; Play services keeps them in the built
             * options.
             */
            public Builder setEnvironment(int environment) {
                return this;
            }

            public Builder setTheme(int theme) {
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions();
            }
        }
    }
}
