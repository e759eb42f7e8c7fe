/*
 * Builds the GET request for the available-machines endpoint, authenticated with a session-token
 * header.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequestModel;

import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequest;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;

import java.util.Dictionary;

public class AvailableMachinesRequest {
    private String sessionToken;

    private String getSessionToken() {
        return sessionToken;
    }

    public AvailableMachinesRequest setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
        return this;
    }


    public NetworkRequest build() {
        NetworkRequest networkRequest = new NetworkRequest();
        networkRequest.setUrl(Constants.AVAILABLE_MACHINE_URLS_NEW_API);
        // Adds the session token to the shared headers from getNetworkHeaders. No check is made
        // here for a null or empty token.
        Dictionary<String,String> headers = GlobalMethods.getNetworkHeaders();
        headers.put("Session-Token",getSessionToken());
        networkRequest.setHeader(headers);
        return networkRequest;
    }
}
