// Stand-in for the CardConnect (Bolt) consumer SDK (com.bolt.consumersdk.domain.CCConsumerError):
// an error code and message carried by a bridge response.
package com.bolt.consumersdk.domain;

public class CCConsumerError {

    private int responseCode;
    private String responseMessage;

    public CCConsumerError() { }

    public void setResponseCode(int responseCode) { this.responseCode = responseCode; }
    public void setResponseMessage(String responseMessage) { this.responseMessage = responseMessage; }
    public String getResponseMessage() { return responseMessage; }

    @Override
    public String toString() { return "CCConsumerError[" + responseCode + ": " + responseMessage + "]"; }
}
