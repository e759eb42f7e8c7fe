package com.callatia.husqvarnaviking.embroiderymonitor.Analytics;

import android.content.Context;

import com.callatia.husqvarnaviking.embroiderymonitor.Analytics.DataModel.EventData;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkCallbacks.NetworkRequestCallback;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkManager;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequest;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.JSONParser;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Sends usage events to the hub. NetworkManager sends nothing while the user does not allow usage data.
 */
public class AnalyticsManager {

    /**
     * Posts the event as {"sessionId", "event", "timestamp", "parameters": [{"name", "value", "type"}]}, with the
     * shared headers only: usage data is anonymous. The reply is not used.
     */
    public static void pushData(Context context, EventData eventData) {
        Dictionary<String, Object> event = new Hashtable<>();
        event.put("sessionId", GlobalMethods.getSessionIdForAnalytics());
        event.put("event", eventData.getEventName());
        event.put("timestamp", GlobalMethods.getCurrentTimeStamp());
        event.put("parameters", eventData.getParameters());

        NetworkRequest networkRequest = new NetworkRequest();
        networkRequest.setUrl(Constants.ANALYTICS_EVENT_URL);
        networkRequest.setPostData(JSONParser.serializeJSON(event));

        NetworkManager.pushAnalyticsEvent(context, networkRequest, new NetworkRequestCallback() {
            @Override
            public void onDataReceived(Constants.ApiName apiName, String response) {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
    }
}
