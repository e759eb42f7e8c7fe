/*
 * Builds a request that sends a hoop background image to one device. The device id ends the URL,
 * and the JSON body names the load-embedded-hoop-background command with a list of key/value
 * parameters. The session token goes in a header.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequestModel;

import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequest;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.JSONParser;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

public class SendMessageToClientRequest {
    private String sessionToken;

    private String getSessionToken() {
        return sessionToken;
    }

    public SendMessageToClientRequest setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
        return this;
    }


    private String deviceId, deviceName, hoopId, imageInBase64;

    private String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getHoopId() {
        return hoopId;
    }

    public String getImageInBase64() {
        return imageInBase64;
    }

    /**
     * Sets all four message fields in one call, and build reads every one of them.
     */
    public SendMessageToClientRequest setMessageData(String deviceId, String deviceName, String hoopId, String imageInBase64) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.hoopId = hoopId;
        this.imageInBase64 = imageInBase64;
        return this;
    }

    public NetworkRequest build() throws Exception {
        NetworkRequest networkRequest = new NetworkRequest();
        // A null device id does not fail here, because string concatenation turns it into the text
        // null. It fails at the Hashtable put below.
        networkRequest.setUrl(Constants.CALLATIA_CLIENT_MESSAGE + getDeviceId());
        // Each parameter is its own dictionary with key and value entries, and the list of them is
        // stored under parameters.
        ArrayList<Dictionary<String, String>> parameters = new ArrayList<>();

        Dictionary<String, String> hoopIdParameter = new Hashtable<>();
        hoopIdParameter.put("key", "hoop-id");
        hoopIdParameter.put("value", getHoopId());
        parameters.add(hoopIdParameter);

        Dictionary<String, String> imageParameter = new Hashtable<>();
        imageParameter.put("key", "jpg-data-in-base64");
        imageParameter.put("value", getImageInBase64());
        parameters.add(imageParameter);

        // Object values let the list sit beside the plain strings. Hashtable throws
        // NullPointerException on any null, so device name, hoop id and image must all be set.
        Dictionary<String, Object> postData = new Hashtable<>();
        postData.put("deviceId", getDeviceId());
        postData.put("deviceName", getDeviceName());
        postData.put("id", "load-embedded-hoop-background");
        postData.put("parameters", parameters);
        networkRequest.setPostData(JSONParser.serializeJSON(postData));
        // Only a null token is rejected, and only after the body has been serialized.
        if (sessionToken == null)
            throw new Exception("Session token should not be null");
        Dictionary<String, String> headers = GlobalMethods.getNetworkHeaders();
        headers.put("Session-Token", getSessionToken());
        networkRequest.setHeader(headers);
        return networkRequest;


    }
}
