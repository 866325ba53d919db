// Stand-in for the CardConnect (Bolt) consumer SDK
// (com.bolt.consumersdk.views.payment.accounts.PaymentAccountsActivity): the SDK's saved-cards
// screen, here a plain Activity with a ListView built in code. It takes the app's
// CCConsumerApiBridge from the Parcelable extra "api_bridge_implementation_key", asks it for the
// accounts (getAccounts), lists them as "<issuer> (**** <last4>)", and when one is tapped finishes
// with RESULT_OK and that account in the Parcelable extra "payment_activity_account_selected".
// Back leaves RESULT_CANCELED. (The real screen's card-entry form is not offered.)
package com.bolt.consumersdk.views.payment.accounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bolt.consumersdk.CCConsumerApiBridge;
import com.bolt.consumersdk.CCConsumerApiBridgeCallbacks;
import com.bolt.consumersdk.domain.CCConsumerAccount;
import com.bolt.consumersdk.domain.response.CCConsumerApiBridgeGetAccountsResponse;
import com.bolt.consumersdk.domain.response.CCConsumerApiBridgeResponse;

import java.util.ArrayList;
import java.util.List;

public class PaymentAccountsActivity extends Activity {

    public static final String API_BRIDGE_IMPLEMENTATION_KEY = "api_bridge_implementation_key";
    public static final String PAYMENT_ACTIVITY_ACCOUNT_SELECTED = "payment_activity_account_selected";

    private final List<CCConsumerAccount> accounts = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        statusView = new TextView(this);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        statusView.setPadding(pad, pad, pad, pad);
        root.addView(statusView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectAccount(position);
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        Parcelable extra = getIntent().getParcelableExtra(API_BRIDGE_IMPLEMENTATION_KEY);
        if (!(extra instanceof CCConsumerApiBridge)) {
            statusView.setText("No payment account source was given.");
            return;
        }
        statusView.setText("Loading saved cards...");
        ((CCConsumerApiBridge) extra).getAccounts(new CCConsumerApiBridgeCallbacks() {
            @Override
            public void onApiResponse(final CCConsumerApiBridgeResponse response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showResponse(response);
                    }
                });
            }
        });
    }

    private void showResponse(CCConsumerApiBridgeResponse response) {
        if (isFinishing() || isDestroyed()) return;
        if (response.getCCConsumerError() != null) {
            statusView.setText(response.getCCConsumerError().getResponseMessage());
            return;
        }
        if (!(response instanceof CCConsumerApiBridgeGetAccountsResponse)) return;
        // A copy: the app's bridge hands over its own list and keeps changing it.
        accounts.clear();
        accounts.addAll(((CCConsumerApiBridgeGetAccountsResponse) response).getCCConsumerAccounts());
        adapter.clear();
        for (CCConsumerAccount account : accounts) {
            adapter.add(account.getAccountType() + " (**** " + account.getLast4() + ")"
                    + (account.isDefaultAccount() ? " - default" : ""));
        }
        adapter.notifyDataSetChanged();
        statusView.setText(accounts.isEmpty() ? "No saved cards." : "Select a card.");
    }

    private void selectAccount(int position) {
        if (position < 0 || position >= accounts.size()) return;
        Intent data = new Intent();
        data.putExtra(PAYMENT_ACTIVITY_ACCOUNT_SELECTED, (Parcelable) accounts.get(position));
        setResult(RESULT_OK, data);
        finish();
    }
}
