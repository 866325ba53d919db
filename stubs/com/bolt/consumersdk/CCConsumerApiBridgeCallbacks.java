// Stand-in for the CardConnect (Bolt) consumer SDK (com.bolt.consumersdk.CCConsumerApiBridgeCallbacks):
// how a CCConsumerApiBridge answers the SDK.
package com.bolt.consumersdk;

import com.bolt.consumersdk.domain.response.CCConsumerApiBridgeResponse;

public interface CCConsumerApiBridgeCallbacks {
    void onApiResponse(CCConsumerApiBridgeResponse response);
}
