/*
 * Static entry points that turn a NetworkRequest into a GET or POST through NetworkTask, one
 * method per ApiName, with results delivered to the given callback. The public methods build a
 * fresh NetworkTask for every call. The package-private ones used by NetworkJobScheduler take an
 * existing task, create one only when given null, and return it so the scheduler can reuse and
 * cancel it.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Network;

import android.content.Context;

import com.callatia.husqvarnaviking.embroiderymonitor.Network.ApiCall.NetworkTask;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkCallbacks.NetworkRequestCallback;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.AppPreferences;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;

public class NetworkManager {
    public static void loginRequest(Context context, NetworkRequest networkRequest, NetworkRequestCallback requestCallback) {
        NetworkTask networkTask = new NetworkTask(context);
        // Login is sent as a POST, with the credentials carried in the request's postData.
        networkTask.makePostRequest(Constants.ApiName.LOGIN, networkRequest, requestCallback);
    }

    public static void renewTokenRequest(Context context, NetworkRequest networkRequest, NetworkRequestCallback requestCallback) {
        NetworkTask networkTask = new NetworkTask(context);
        // Token renewal is a GET, so any post data on the request is irrelevant here.
        networkTask.makeGetRequest(Constants.ApiName.RENEW_TOKEN, networkRequest, requestCallback);
    }

    static NetworkTask getAvailableMachineRequest(Context context, NetworkRequest networkRequest, NetworkRequestCallback requestCallback, NetworkTask networkTask) {
        // A null task means this is the first call; afterwards the caller passes back the returned
        // task so one instance serves every repeat.
        if (networkTask == null) {
            networkTask = new NetworkTask(context);
        }
        networkTask.makeGetRequest(Constants.ApiName.AVAILABLE_MACHINES, networkRequest, requestCallback);
        return networkTask;
    }

    static NetworkTask sendMessageToClientRequest(Context context, NetworkRequest networkRequest, NetworkRequestCallback requestCallback, NetworkTask networkTask) {
        if (networkTask == null) {
            networkTask = new NetworkTask(context);
        }
        networkTask.makePostRequest(Constants.ApiName.CALLATIA_CLIENT_MESSAGE, networkRequest, requestCallback);
        return networkTask;
    }

    static NetworkTask getMachineStatusRequest(Context context, NetworkRequest networkRequest, NetworkRequestCallback requestCallback, NetworkTask networkTask) {
        if (networkTask == null) {
            networkTask = new NetworkTask(context);
        }
        networkTask.makeGetRequest(Constants.ApiName.MACHINE_STATUS, networkRequest, requestCallback);
        return networkTask;
    }

    public static void registerPushToken(Context context, NetworkRequest networkRequest, NetworkRequestCallback requestCallback) {
        NetworkTask networkTask = new NetworkTask(context);
        networkTask.makePostRequest(Constants.ApiName.REGISTER_PUSH_TOKEN, networkRequest, requestCallback);
    }

    public static void unRegisterPushToken(Context context, NetworkRequest networkRequest, NetworkRequestCallback requestCallback) {
        NetworkTask networkTask = new NetworkTask(context);
        networkTask.makePostRequest(Constants.ApiName.UNREGISTER_PUSH_TOKEN, networkRequest, requestCallback);
    }

    public static void pushAnalyticsEvent(Context context, NetworkRequest networkRequest, NetworkRequestCallback requestCallback) {
        // When the anonymous-data setting is off, no request is made and requestCallback is never
        // invoked, so callers must not wait for a reply.
        if (AppPreferences.getAllowAnonymousDataSetting(context)) {
            NetworkTask networkTask = new NetworkTask(context);
            networkTask.makePostRequest(Constants.ApiName.ANALYTICS, networkRequest, requestCallback);
        }
    }
}
