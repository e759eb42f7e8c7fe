/*
 * Builds the token-renewal request. It sends the current session token in a bearer Authorization
 * header, not the Session-Token header that the other requests use.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequestModel;

import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequest;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;

import java.util.Dictionary;

public class RenewTokenRequest {

    private String currentSessionToken;

    private String getCurrentSessionToken() {
        return currentSessionToken;
    }

    public RenewTokenRequest setCurrentSessionToken(String currentSessionToken) {
        this.currentSessionToken = currentSessionToken;
        return this;
    }

    //bearer
    public NetworkRequest build() {
        NetworkRequest networkRequest = new NetworkRequest();
        networkRequest.setUrl(Constants.RENEW_TOKEN_URL);
        Dictionary<String, String> header = GlobalMethods.getNetworkHeaders();
        // Example: token abc gives the header value bearer abc. String.concat throws
        // NullPointerException if the token was never set.
        String headerValue = "bearer".concat(" ").
                concat(getCurrentSessionToken());
        header.put("Authorization", headerValue);
        networkRequest.setHeader(header);
        return networkRequest;
    }

}
