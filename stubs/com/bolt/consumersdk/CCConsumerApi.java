// Stand-in for the CardConnect (Bolt) consumer SDK (com.bolt.consumersdk.CCConsumerApi): keeps the
// CardConnect endpoint the app sets. Nothing here talks to CardConnect.
package com.bolt.consumersdk;

public class CCConsumerApi {

    private String endPoint;

    CCConsumerApi() { }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }
}
