/*
 * Removes this device's push token from the backend for a given session. The session token arrives
 * in the intent under SESSION_TOKEN_INTENT_KEY, while the push token is read from AppPreferences;
 * the request also carries the device id. On success the stored push token is cleared, so
 * RegisterPushService will fetch a fresh one next time. Each outcome ends with stopSelf.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkCallbacks.NetworkRequestCallback;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkManager;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequestModel.UnRegisterPushTokenRequest;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.AppPreferences;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;

public class UnregisterPushService extends Service {

    /**
     * Senders must put the session token under this key; SettingsPresenter does so when it starts
     * the service.
     */
    public static final String SESSION_TOKEN_INTENT_KEY = "SESSION_TOKEN_INTENT_KEY";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android can deliver a null intent when it restarts a service; there is then no session
        // token, so the service just stops.
        if (intent != null) {
            String sessionToken = intent.getStringExtra(SESSION_TOKEN_INTENT_KEY);
            String pushToken = AppPreferences.getPushToken(this);
            unregisterPushToken(this, pushToken, sessionToken);
        } else {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }



    private void unregisterPushToken(final Context context, String pushToken, String sessionToken) {
        try {
            // With no stored push token there is nothing to unregister, so the service stops
            // without sending a request.
            if (GlobalMethods.isEmpty(pushToken)) {
                stopSelf();
                return;
            }

            UnRegisterPushTokenRequest unRegisterPushTokenRequest = new UnRegisterPushTokenRequest()
                    .setPushId(pushToken)
                    .setDeviceId(GlobalMethods.getDeviceId(context))
                    .setSessionToken(sessionToken);
            NetworkManager.unRegisterPushToken(context, unRegisterPushTokenRequest.build(), new NetworkRequestCallback() {
                @Override
                public void onDataReceived(Constants.ApiName apiName, String jsonString) {
                    // The token is cleared only on success. After an error it stays stored, and
                    // RegisterPushService will reuse it rather than fetch a new one.
                    AppPreferences.savePushToken(context, "");
                    stopSelf();
                }

                @Override
                public void onError(int statusCode, String statusMessage) {
                    stopSelf();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
