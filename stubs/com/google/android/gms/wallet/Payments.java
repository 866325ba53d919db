// Stand-in for Google Play services' Wallet Payments API: the billing service is not here, so
// the user is not ready to pay (unless a test called Wallet.setReadyToPay) and no full wallet
// (no payment token) is ever issued.
package com.google.android.gms.wallet;

import android.util.Log;

import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class Payments {

    Payments() {
    }

    // Ready only when a test has said so and the request accepts at least one card network.
    public PendingResult<BooleanResult> isReadyToPay(GoogleApiClient client, IsReadyToPayRequest request) {
        // The client is ignored here, while Play services sends the request through it.
        boolean ready = Wallet.readyToPay && !request.getAllowedCardNetworks().isEmpty();
        return new PendingResult<BooleanResult>(new BooleanResult(new Status(Status.SUCCESS, "SUCCESS"), ready));
    }

    // No payment goes through: the request is not answered, so no full wallet reaches the app.
    public void loadFullWallet(GoogleApiClient client, FullWalletRequest request, int requestCode) {
        Log.i("Payments", "loadFullWallet: no billing service here, request " + requestCode + " left unpaid");
    }
}
