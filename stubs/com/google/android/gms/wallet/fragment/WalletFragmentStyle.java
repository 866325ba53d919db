// Stand-in for Google Play services' WalletFragmentStyle: how the buy button looks.
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentStyle {

    /**
     * These values are only stored here; Play services draws the buy button from them.
     */
    private int buyButtonText;
    private int buyButtonAppearance;
    private int buyButtonWidth;

    public WalletFragmentStyle() {
    }

    public WalletFragmentStyle setBuyButtonText(int buyButtonText) {
        this.buyButtonText = buyButtonText;
        return this;
    }

    public WalletFragmentStyle setBuyButtonAppearance(int buyButtonAppearance) {
        this.buyButtonAppearance = buyButtonAppearance;
        return this;
    }

    public WalletFragmentStyle setBuyButtonWidth(int buyButtonWidth) {
        this.buyButtonWidth = buyButtonWidth;
        return this;
    }
}
