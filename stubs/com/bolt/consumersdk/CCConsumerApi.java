// Stand-in for the CardConnect (Bolt) consumer SDK (com.bolt.consumersdk.CCConsumerApi): takes the
// CardConnect endpoint the app sets. Nothing here talks to CardConnect.
package com.bolt.consumersdk;

public class CCConsumerApi {

    CCConsumerApi() { }

    public void setEndPoint(String endPoint) {
    }
}
