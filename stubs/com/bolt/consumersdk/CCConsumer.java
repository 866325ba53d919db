// Stand-in for the CardConnect (Bolt) consumer SDK (com.bolt.consumersdk.CCConsumer): the SDK's
// entry point; the app only sets the CardConnect endpoint through it at start.
package com.bolt.consumersdk;

public final class CCConsumer {

    private static final CCConsumer INSTANCE = new CCConsumer();

    private final CCConsumerApi api = new CCConsumerApi();

    private CCConsumer() { }

    public static CCConsumer getInstance() {
        return INSTANCE;
    }

    public CCConsumerApi getApi() {
        return api;
    }
}
