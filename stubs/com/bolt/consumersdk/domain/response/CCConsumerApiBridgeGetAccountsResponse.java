// Stand-in for the CardConnect (Bolt) consumer SDK
// (com.bolt.consumersdk.domain.response.CCConsumerApiBridgeGetAccountsResponse): the accounts a
// bridge's getAccounts found.
package com.bolt.consumersdk.domain.response;

import com.bolt.consumersdk.domain.CCConsumerAccount;

import java.util.ArrayList;
import java.util.List;

public class CCConsumerApiBridgeGetAccountsResponse extends CCConsumerApiBridgeResponse {

    private List<CCConsumerAccount> accounts = new ArrayList<>();

    public CCConsumerApiBridgeGetAccountsResponse() { }

    public void setCCConsumerAccounts(List<CCConsumerAccount> accounts) {
        this.accounts = accounts == null ? new ArrayList<CCConsumerAccount>() : accounts;
    }

    public List<CCConsumerAccount> getCCConsumerAccounts() { return accounts; }
}
