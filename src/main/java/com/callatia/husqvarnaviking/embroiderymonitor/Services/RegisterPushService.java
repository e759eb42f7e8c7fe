/*
 * Makes sure the device's Firebase push token is registered with the backend for the logged-in
 * session. Each start runs the lookup: a token already saved in AppPreferences is reused;
 * otherwise one is fetched from FirebaseInstanceId, saved, and then registered. The register
 * request carries the token, device id, app language and session token. The service stops itself
 * when that request answers or fails, or when the fetch fails.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.LoginData;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkCallbacks.NetworkRequestCallback;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkManager;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequestModel.RegisterPushTokenRequest;
import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.AppPreferences;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;

public class RegisterPushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getPushTokenFromFCM(this);
        // The intent is not read, so each start repeats the full lookup and registration.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * This method will check if a push token is already saved or not.
     * If not then it will get the push token from FCM and register it with server, and if its already there then it will register it with server.
     *
     * @param context This is the context object.
     */
    private void getPushTokenFromFCM(final Context context) {
        // The saved token works as a cache. When it is empty, the token is fetched asynchronously
        // and registered in the listener; otherwise it is registered straight away.
        if (GlobalMethods.isEmpty(AppPreferences.getPushToken(context))) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        // A failed fetch stops the service without saving anything, so the next
                        // start tries Firebase again.
                        stopSelf();
                        return;
                    }

                    if (task.getResult() != null) {
                        String token = task.getResult().getToken();
                        // The token is saved before the register request, so a later start reuses
                        // it even if this registration fails.
                        AppPreferences.savePushToken(context, token);
                        registerPushToken(context, token);
                    }
                }
            });
        } else {
            registerPushToken(context, AppPreferences.getPushToken(context));
        }
    }

    private void registerPushToken(final Context context, String pushToken) {
        try {
            // If no user details are stored, the getSessionToken call below throws; the catch then
            // stops the service and no request is sent.
            LoginData loginData = AppPreferences.getUserDetails(context);

            RegisterPushTokenRequest pushTokenRequest = new RegisterPushTokenRequest()
                    .setPushId(pushToken)
                    .setDeviceId(GlobalMethods.getDeviceId(context))
                    .setLanguage(context.getResources().getString(R.string.app_language))
                    .setSessionToken(loginData.getSessionToken());
            NetworkManager.registerPushToken(context, pushTokenRequest.build(), new NetworkRequestCallback() {
                @Override
                public void onDataReceived(Constants.ApiName apiName, String jsonString) {
                    // The response body is ignored: success and error both just stop the service.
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
        // Returning null means clients cannot bind to the service; it can only be started.
        return null;
    }
}
