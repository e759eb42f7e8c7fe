/*
 * Receives a request's result: the raw response text with its ApiName on success, or an error code
 * and message on failure.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkCallbacks;

import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;

public interface NetworkRequestCallback {

    void onDataReceived(Constants.ApiName apiName, String response);
    void onError(int errorCode, String errorMessage);
}
