/*
 * Builds the login request: Email and Password are serialized as a JSON object into the post data,
 * and no headers are set here.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequestModel;

import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequest;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.JSONParser;

import java.util.Dictionary;
import java.util.Hashtable;

public class LoginRequest {
    private String email, password;

    private String getEmail() {
        return email;
    }

    public LoginRequest setEmail(String email) {
        this.email = email;
        return this;
    }

    private String getPassword() {
        return password;
    }

    public LoginRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public NetworkRequest build() {
        NetworkRequest networkRequest = new NetworkRequest();
        networkRequest.setUrl(Constants.LOGIN_URL);
        // Hashtable rejects null values, so build throws NullPointerException unless both setEmail
        // and setPassword were called with non-null values.
        Dictionary<String, String> postData = new Hashtable<>();
        postData.put("Email", getEmail());
        postData.put("Password", getPassword());
        networkRequest.setPostData(JSONParser.serializeJSON(postData));
        return networkRequest;
    }
}
