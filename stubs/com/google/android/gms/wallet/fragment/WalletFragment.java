// Stand-in for Google Play services' WalletFragment: the Google Pay buy button. The billing
// service is not here, so this is a plain framework Fragment that shows nothing and starts no
// purchase.
package com.google.android.gms.wallet.fragment;

import android.app.Fragment;

public final class WalletFragment extends Fragment {

    private WalletFragmentOptions options;
    private WalletFragmentInitParams initParams;

    public WalletFragment() {
    }

    public static WalletFragment newInstance(WalletFragmentOptions options) {
        WalletFragment fragment = new WalletFragment();
        fragment.options = options;
        return fragment;
    }

    public void initialize(WalletFragmentInitParams initParams) {
        if (this.initParams != null) {
            throw new IllegalStateException("This WalletFragment is already initialized");
        }
        this.initParams = initParams;
    }
}
