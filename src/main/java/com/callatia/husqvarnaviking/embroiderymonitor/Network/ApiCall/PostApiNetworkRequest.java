/*
 * Sends a blocking HTTP POST of a NetworkRequest's post data and wraps the result in a
 * NetworkResponse. It copies the headers onto the connection and writes the body. The status then
 * decides whether the response comes from the input stream, a fixed text, or the error stream. If
 * any exception is thrown, it returns null.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Network.ApiCall;

import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequest;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkResponse;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;

class PostApiNetworkRequest {

    NetworkResponse makeRequest(NetworkRequest request) {

        try {
            URL requestUrl = new URL(request.getUrl());
            HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(Constants.READ_TIMEOUT);
            //Set header
            for (Enumeration<String> key = request.getHeader().keys(); key.hasMoreElements(); ) {
                String headerKey = key.nextElement();
                String headerKeyValue = request.getHeader().get(headerKey);
                urlConnection.setRequestProperty(headerKey, headerKeyValue);
            }
            urlConnection.setDoInput(true);
            // setDoOutput(true) must be set before getOutputStream, which otherwise throws
            // ProtocolException.
            urlConnection.setDoOutput(true);

            // getBytes uses the platform default charset, which is UTF-8 on Android. Null post
            // data throws here, and the catch turns that into a null result.
            byte[] postDataBytes = request.getPostData().getBytes();
            urlConnection.getOutputStream().write(postDataBytes);
            // Reading the status completes the send of the written body and waits for the reply.
            int code = urlConnection.getResponseCode();
            String dataResponse;
            boolean responseStatus;
            if (code == HttpURLConnection.HTTP_OK) {
                dataResponse = GlobalMethods.getResponseData(urlConnection.getInputStream());
                responseStatus = true;
            } else if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                responseStatus = true;
                dataResponse = "No Content";
            } else {
                responseStatus = false;
                dataResponse = GlobalMethods.getResponseData(urlConnection.getErrorStream());
            }
            NetworkResponse networkResponse = new NetworkResponse();
            networkResponse.setResponse(dataResponse);
            networkResponse.setResponseCode(code);
            networkResponse.setSuccess(responseStatus);
            urlConnection.disconnect();
            return networkResponse;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // NetworkTask reports a null result as an internal error.
        return null;
    }

}
