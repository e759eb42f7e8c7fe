// Stand-in for the push service client (Firebase messaging): the Service that push tokens and messages are handed to.
// Nothing here talks to Google's servers; a message reaches onMessageReceived when it is handed to the service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's push message service.
 */
public class FirebaseMessagingService extends Service {

    /**
     * Called with a new push token of this device.
     */
    public void onNewToken(String token) {
    }

    /**
     * Called with each push message.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
