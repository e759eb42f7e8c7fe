/*
 * Mutable holder for one call's URL, body, headers and query parameters, passed to NetworkTask.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Network;

import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;

import java.util.Dictionary;
import java.util.Hashtable;

public class NetworkRequest {
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPostData() {
        return postData;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    public Dictionary<String, String> getHeader() {
        // Headers are built lazily from GlobalMethods.getNetworkHeaders on the first read unless
        // already set; setting null makes the next read rebuild them.
        if (header == null)
            header = GlobalMethods.getNetworkHeaders();

        return header;
    }

    public void setHeader(Dictionary<String, String> header) {
        this.header = header;
    }

    public Dictionary<String, Object> getQueryParametersMap() {
        return queryParametersMap;
    }

    public void setQueryParametersMap(Dictionary<String, Object> queryParametersMap) {
        this.queryParametersMap = queryParametersMap;
    }

    private String url = "";

    private String postData = "";

    private Dictionary<String, String> header;

    /**
     * Starts as an empty Hashtable, which rejects null keys and values, so a missing parameter has
     * to be left out rather than stored as null.
     */
    private Dictionary<String, Object> queryParametersMap = new Hashtable<>();

}
