/* Stand-in for the CardConnect consumer API: see CCConsumer. */
package com.bolt.consumersdk;

import com.bolt.consumersdk.domain.CCConsumerAccount;

public class CCConsumerApi {

    public void setEndPoint(String endPoint) {
    }

    /** The user's default account: there are no saved accounts, so none. */
    public CCConsumerAccount getDefaultAccount() {
        return null;
    }
}
