package com.callatia.husqvarnaviking.embroiderymonitor.Network;

/**
 * Result of one HTTP call: the body text, the status code and whether it counts as success. The setters return this,
 * so a response can be built in one chain.
 */
public class NetworkResponse {

    private String response = "";

    private int responseCode;

    private boolean success;

    public String getResponse() {
        return response;
    }

    public NetworkResponse setResponse(String response) {
        this.response = response;
        return this;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public NetworkResponse setResponseCode(int responseCode) {
        this.responseCode = responseCode;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public NetworkResponse setSuccess(boolean success) {
        this.success = success;
        return this;
    }
}
