/*
 * Builds the request that removes a push registration. pushid, deviceid and the fixed platform go
 * into a JSON body, and the session token goes into a header.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequestModel;

import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequest;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.JSONParser;

import java.util.Dictionary;
import java.util.Hashtable;

public class UnRegisterPushTokenRequest {
    private String pushId, deviceId, sessionToken;

    private String getSessionToken() {
        return sessionToken;
    }

    public UnRegisterPushTokenRequest setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
        return this;
    }

    private String getPushId() {
        return pushId;
    }

    public UnRegisterPushTokenRequest setPushId(String pushId) {
        this.pushId = pushId;
        return this;
    }

    private String getDeviceId() {
        return deviceId;
    }

    public UnRegisterPushTokenRequest setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    /**
     * Uses the same platform constant as registration, so both calls send the same platform value.
     */
    private String getPlatform() {
        return Constants.PLATFORM_FOR_PUSH_NOTIFICATION;
    }


    public NetworkRequest build() throws Exception {
        NetworkRequest networkRequest = new NetworkRequest();
        networkRequest.setUrl(Constants.UNREGISTER_PUSH_URL);
        // Unlike registration, the body carries no language or appid. Hashtable rejects null
        // values, so a missing push id or device id throws NullPointerException before the
        // session-token check.
        Dictionary<String, String> postData = new Hashtable<>();
        postData.put("pushid", getPushId());
        postData.put("deviceid", getDeviceId());
        postData.put("platform", getPlatform());
        networkRequest.setPostData(JSONParser.serializeJSON(postData));
        // Only null is rejected, so an empty token is sent as it is.
        if (sessionToken == null)
            throw new Exception("Session token cannot be null");
        Dictionary<String, String> headers = GlobalMethods.getNetworkHeaders();
        headers.put("Session-Token", getSessionToken());
        networkRequest.setHeader(headers);
        return networkRequest;
    }
}
