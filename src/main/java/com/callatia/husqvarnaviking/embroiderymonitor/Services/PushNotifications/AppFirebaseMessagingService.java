package com.callatia.husqvarnaviking.embroiderymonitor.Services.PushNotifications;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.callatia.husqvarnaviking.embroiderymonitor.Activities.EmbroideryMonitorActivity;
import com.callatia.husqvarnaviking.embroiderymonitor.Presenters.EmbroideryMonitorPresenter;
import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.AppPreferences;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;

import java.util.Objects;

/**
 * Receives push tokens and messages. The token goes to AppPreferences. A message becomes a
 * notification when the app is in the background, or a broadcast when it is in the foreground.
 */
public class AppFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Stored under SP_PUSH_TOKEN_KEY in SP_USER_DETAILS. Logout does not overwrite that key,
        // so the token survives it.
        AppPreferences.savePushToken(AppFirebaseMessagingService.this, token);
    }

    /**
     * This will receive message both when the app is in background or foreground
     * In background a notification is shown from the message data, in foreground a broadcast is sent
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Show notification only if the allow notification settings is true
        if (!AppPreferences.getAllowNotificationSetting(AppFirebaseMessagingService.this))
            return;

        // The settings check above returns first, so with notifications disabled the foreground
        // broadcast is skipped as well.
        if (checkIfAppIsInBackground()) {
            // For data
            if (remoteMessage.getData().size() > 0) {
                // Custom data
                String title = remoteMessage.getData().get("title");
                String body = remoteMessage.getData().get("message");
                // Payload keys must match these names exactly; an absent key yields null.
                String machineId = remoteMessage.getData().get("machineId");
                showNotification(title, body, machineId);
            }
        } else {
            // This will be called when the app is in foreground
            Intent intent = new Intent(EmbroideryMonitorPresenter.NotificationReceivedBroadcastReceiver.NOTIFICATION_BROADCAST_ACTION);
            // The broadcast carries no extras, so receivers learn only that a message arrived.
            sendBroadcast(intent);
        }
    }

    /**
     * This method return true if the app is in background else false
     *
     * @return boolean
     */
    private boolean checkIfAppIsInBackground() {
        // getMyMemoryState fills in the importance of this process. Anything other than
        // IMPORTANCE_FOREGROUND, including merely visible, counts as background.
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        return (appProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    }

    /**
     * Shows a notification that opens the embroidery monitor for the given machine
     */
    private void showNotification(String title, String body, String machineId) {
        Intent intent = new Intent(AppFirebaseMessagingService.this, EmbroideryMonitorActivity.class);
        intent.putExtra(Constants.MACHINE_ID, machineId);
        // Using the machine id's hash as the request code gives each machine its own
        // PendingIntent, and a message without a machine id the code 0. FLAG_UPDATE_CURRENT
        // replaces the extras of an existing one for the same machine.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Objects.hashCode(machineId), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id "1" must match channel_id below.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "1")
                .setSmallIcon(R.drawable.machine_icon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // In Android Oreo and greater the notification needs a channel
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Creating the channel on every message is harmless, because an existing channel with
            // the same id keeps its settings.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String channel_id = "1";
                String channel_name = "mySewMonitor";
                NotificationChannel notificationChannel = new NotificationChannel(channel_id, channel_name, importance);
                notificationManager.createNotificationChannel(notificationChannel);
                notificationBuilder.setChannelId(channel_id);
            }

            // Synchronize on the notification manager while posting
            synchronized (notificationManager) {
                // The same machine id gives the same notification id, so a newer message for a
                // machine replaces its earlier notification instead of stacking.
                notificationManager.notify(Objects.hashCode(machineId), notificationBuilder.build());
            }
        }
    }
}
