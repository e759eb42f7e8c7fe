/*
 * Builds the request that registers a push id for this device. pushid, deviceid, platform,
 * language and appid go into a JSON body, and the session token goes into a header.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequestModel;

import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequest;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.JSONParser;

import java.util.Dictionary;
import java.util.Hashtable;

public class RegisterPushTokenRequest {
    private String pushId, deviceId, language, sessionToken;

    private String getSessionToken() {
        return sessionToken;
    }

    public RegisterPushTokenRequest setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
        return this;
    }

    private String getPushId() {
        return pushId;
    }

    public RegisterPushTokenRequest setPushId(String pushId) {
        this.pushId = pushId;
        return this;
    }

    private String getDeviceId() {
        return deviceId;
    }

    public RegisterPushTokenRequest setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    /**
     * Platform cannot be set. It is always the push-notification platform constant, which
     * UnRegisterPushTokenRequest also uses.
     */
    private String getPlatform() {
        return Constants.PLATFORM_FOR_PUSH_NOTIFICATION;
    }


    private String getLanguage() {
        return language;
    }

    public RegisterPushTokenRequest setLanguage(String language) {
        this.language = language;
        return this;
    }

    /**
     * Returns a fixed string, and this class has no setter for it.
     */
    private String getAppId() {
        return "YOUR_APP_ID";
    }

    public NetworkRequest build() throws Exception {
        NetworkRequest networkRequest = new NetworkRequest();
        networkRequest.setUrl(Constants.REGISTER_PUSH_URL);
        // Hashtable throws NullPointerException on a null value. pushId, deviceId and language
        // must therefore all be set before build, and this failure comes before the session-token
        // check.
        Dictionary<String, String> postData = new Hashtable<>();
        postData.put("pushid", getPushId());
        postData.put("deviceid", getDeviceId());
        postData.put("platform", getPlatform());
        postData.put("language", getLanguage());
        postData.put("appid", getAppId());
        networkRequest.setPostData(JSONParser.serializeJSON(postData));
        // Only null is rejected, so an empty token passes. The body is already serialized when
        // this throws, but it is discarded along with the request.
        if (sessionToken == null)
            throw new Exception("Session token should not be null");
        Dictionary<String, String> headers = GlobalMethods.getNetworkHeaders();
        headers.put("Session-Token", getSessionToken());
        networkRequest.setHeader(headers);
        return networkRequest;
    }

}
