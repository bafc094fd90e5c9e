/* Stand-in for the CardConnect consumer API: see CCConsumer. */
package com.bolt.consumersdk;

public class CCConsumerApi {
    private String endPoint;

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }
}
