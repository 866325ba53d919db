// Stand-in for the CardConnect (Bolt) consumer SDK
// (com.bolt.consumersdk.domain.response.CCConsumerApiBridgeResponse): what a bridge hands to
// CCConsumerApiBridgeCallbacks.onApiResponse; carries an error when the bridge call failed.
package com.bolt.consumersdk.domain.response;

import com.bolt.consumersdk.domain.CCConsumerError;

public abstract class CCConsumerApiBridgeResponse {

    private CCConsumerError error;

    public void setCCConsumerError(CCConsumerError error) { this.error = error; }
    public CCConsumerError getCCConsumerError() { return error; }
}
