package com.callatia.husqvarnaviking.embroiderymonitor.DataModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Error body of a failed server call, e.g. {"key": "IAM.Error.Credentials.Invalid", "message": "..."}. Either field
 * may be null when the server leaves it out.
 */
public class Error {

    @SerializedName("key")
    @Expose
    private String key;

    @SerializedName("message")
    @Expose
    private String message;

    /**
     * The error key, matched against the keys in Constants.
     */
    public String getKey() {
        return key;
    }

    /**
     * The server's own message.
     */
    public String getMessage() {
        return message;
    }
}
