// Stand-in for Google Play services' WalletFragmentOptions: environment, style, theme and mode
// of a WalletFragment.
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentOptions {

    /**
     * These values are only stored here; Play services sets up the fragment from them.
     */
    private int environment;
    private WalletFragmentStyle fragmentStyle;
    private int theme;
    private int mode;

    private WalletFragmentOptions() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private final WalletFragmentOptions options = new WalletFragmentOptions();

        private Builder() {
        }

        public Builder setEnvironment(int environment) {
            options.environment = environment;
            return this;
        }

        public Builder setFragmentStyle(WalletFragmentStyle fragmentStyle) {
            options.fragmentStyle = fragmentStyle;
            return this;
        }

        public Builder setTheme(int theme) {
            options.theme = theme;
            return this;
        }

        public Builder setMode(int mode) {
            options.mode = mode;
            return this;
        }

        public WalletFragmentOptions build() {
            return options;
        }
    }
}
