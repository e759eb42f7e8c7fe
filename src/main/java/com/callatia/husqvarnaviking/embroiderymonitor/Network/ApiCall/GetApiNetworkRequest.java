/*
 * Sends a blocking HTTP GET for a NetworkRequest and wraps the result in a NetworkResponse.
 * makeRequest first uses appendQueryParameter to merge the request's query parameters into its
 * URL. It then copies every header onto the connection and reads the body from the input stream
 * for status 200, or from the error stream for any other status. If any exception is thrown,
 * makeRequest returns null instead of a response, and callers must treat that as a failure.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Network.ApiCall;

import android.net.Uri;

import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequest;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkResponse;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;

class GetApiNetworkRequest {

    /**
     * Blocks the calling thread until the server answers or a timeout fires. It cannot run on
     * Android's main thread, so NetworkTask calls it from doInBackground.
     */
    NetworkResponse makeRequest(NetworkRequest request) {

        try {
            Uri uri = appendQueryParameter(request.getUrl(), request.getQueryParametersMap());
            URL requestUrl = new URL(uri.toString());
            HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(Constants.READ_TIMEOUT);
            //Set header
            for (Enumeration<String> key = request.getHeader().keys(); key.hasMoreElements(); ) {
                String headerKey = key.nextElement();
                String headerKeyValue = request.getHeader().get(headerKey);
                urlConnection.setRequestProperty(headerKey, headerKeyValue);
            }

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            // getResponseCode sends the request and waits for the status line, so this is where
            // the network call happens.
            int code = urlConnection.getResponseCode();
            String dataResponse;
            boolean responseStatus;
            // Only 200 counts as success. Any other status, including other 2xx codes, is read
            // from the error stream and marked unsuccessful.
            if (code == HttpURLConnection.HTTP_OK) {
                dataResponse = GlobalMethods.getResponseData(urlConnection.getInputStream());
                responseStatus = true;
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
        // Reached only after an exception was caught. NetworkTask reports a null result as an
        // internal error with code 1.
        return null;
    }

    /**
     * Returns the Uri parsed from url, with the dictionary's pairs after any query the url already
     * has. A null or empty dictionary skips the query building, and any exception thrown while
     * building is printed and swallowed.
     */
    private Uri appendQueryParameter(String url, Dictionary<String, Object> queryDictionary) {
        Uri uri = Uri.parse(url);
        if (queryDictionary != null && !queryDictionary.isEmpty()) {
            try {
                StringBuilder query = new StringBuilder();
                Enumeration<String> queryKeys = queryDictionary.keys();
                if (queryKeys != null) {
                    boolean isFirst = true;
                    while (queryKeys.hasMoreElements()) {
                        if (isFirst) {
                            isFirst = false;
                            // The url's existing query, if any, comes first and is joined by '&'
                            // to the new pairs. Each later pair gets its '&' before it, so no
                            // separator trails at the end.
                            query.append(uri.getQuery() == null ? "" : uri.getQuery() + "&");
                        } else {
                            query.append("&");
                        }

                        // java.net.URI leaves '&' and '=' as they are, so keys and values must not
                        // contain them unescaped, or the server reads different pairs. Pair order
                        // follows the dictionary's key enumeration.
                        String key = queryKeys.nextElement();
                        query.append(key);
                        query.append("=");
                        // The value is appended through its toString.
                        query.append(queryDictionary.get(key));

                    }
                }
                // Builds a URI from the parts, which quotes what a query may not hold as it stands
                uri = Uri.parse(new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), query.toString(), null).toString());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The fragment is passed to URI as null, so any fragment in url is dropped whenever
        // parameters are added.
        return uri;
    }
}
