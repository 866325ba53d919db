// Stand-in for the CardConnect (Bolt) consumer SDK
// (com.bolt.consumersdk.domain.response.CCConsumerApiBridgeSaveAccountResponse): the account a
// bridge's saveAccountToCustomer saved, or the error (getCCConsumerError) it met.
package com.bolt.consumersdk.domain.response;

import com.bolt.consumersdk.domain.CCConsumerAccount;

public class CCConsumerApiBridgeSaveAccountResponse extends CCConsumerApiBridgeResponse {

    private CCConsumerAccount account;

    public CCConsumerApiBridgeSaveAccountResponse() { }

    public void setCCConsumerAccount(CCConsumerAccount account) { this.account = account; }
    public CCConsumerAccount getCCConsumerAccount() { return account; }
}
