// Stand-in for the CardConnect (Bolt) consumer SDK
// (com.bolt.consumersdk.domain.response.CCConsumerApiBridgeSaveAccountResponse): a bridge's
// saveAccountToCustomer answer, with the error (getCCConsumerError) it met.
package com.bolt.consumersdk.domain.response;

import com.bolt.consumersdk.domain.CCConsumerAccount;

public class CCConsumerApiBridgeSaveAccountResponse extends CCConsumerApiBridgeResponse {

    public CCConsumerApiBridgeSaveAccountResponse() { }

    public void setCCConsumerAccount(CCConsumerAccount account) { }
}
