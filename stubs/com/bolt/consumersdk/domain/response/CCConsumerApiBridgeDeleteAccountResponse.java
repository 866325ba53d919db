// Stand-in for the CardConnect (Bolt) consumer SDK
// (com.bolt.consumersdk.domain.response.CCConsumerApiBridgeDeleteAccountResponse): the answer to a
// bridge's deleteCustomerAccount (the app's bridge builds one and never sends it).
package com.bolt.consumersdk.domain.response;

public class CCConsumerApiBridgeDeleteAccountResponse extends CCConsumerApiBridgeResponse {

    public CCConsumerApiBridgeDeleteAccountResponse() { }
}
