/*
 * Stand-in for Bolt's CardConnect consumer SDK, a billing service that is not rebuilt here. It
 * keeps the end point it is given and has no saved accounts.
 */
package com.bolt.consumersdk;

public class CCConsumer {
    private static final CCConsumer instance = new CCConsumer();
    private final CCConsumerApi api = new CCConsumerApi();

    public static CCConsumer getInstance() {
        return instance;
    }

    public CCConsumerApi getApi() {
        return api;
    }
}
