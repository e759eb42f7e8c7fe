/*
 * Drives the app's push flow end to end under Robolectric: the token is registered when the
 * monitor starts, the settings switch and logout unregister and register again, and
 * AppFirebaseMessagingService turns a message into either a notification or a broadcast. Each test
 * first stores a session and then triggers the app. It then pulls the service the app queued with
 * runStartedService and waits until that service stops itself. Last, it checks what the test
 * server received and what AppPreferences now holds. setProcessImportance makes the process look
 * cached, which sends the messaging service down its notification branch.
 */
package com.callatia.husqvarnaviking.embroiderymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Process;
import android.view.View;

import com.callatia.husqvarnaviking.embroiderymonitor.Activities.EmbroideryMonitorActivity;
import com.callatia.husqvarnaviking.embroiderymonitor.Activities.SettingsActivity;
import com.callatia.husqvarnaviking.embroiderymonitor.Presenters.SettingsPresenter;
import com.callatia.husqvarnaviking.embroiderymonitor.Services.PushNotifications.AppFirebaseMessagingService;
import com.callatia.husqvarnaviking.embroiderymonitor.Services.RegisterPushService;
import com.callatia.husqvarnaviking.embroiderymonitor.Services.UnregisterPushService;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.AppPreferences;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The context, server, storeSession, waitUntil, writeData and machineJson used throughout come
 * from CloudTestBase.
 */
public class PushTest extends CloudTestBase {

    @Test
    public void monitorStartRegistersTokenFromPushService() throws Exception {
        storeSession();
        // create() alone is enough for the monitor to queue RegisterPushService; the next line
        // fails if no such start was queued.
        Robolectric.buildActivity(EmbroideryMonitorActivity.class).create();

        RegisterPushService service = runStartedService(RegisterPushService.class);
        // The service completes asynchronously, so the test polls for stopSelf before it reads
        // preferences or server requests.
        waitUntil(() -> shadowOf(service).isStoppedBySelf());

        // FirebaseInstanceId makes one random token per process and returns it on every call, so
        // this is the same token the service just registered.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, AppPreferences.getPushToken(context));
        // The stand-in keeps the body only under a valid Session-Token.
        assertEquals(1, server.received("register").size());
        JSONObject body = new JSONObject(server.received("register").get(0));
        assertEquals(token, body.getString("pushid"));
        assertEquals("device-1", body.getString("deviceid"));
        assertEquals("FCM", body.getString("platform"));
        assertEquals(context.getString(R.string.app_language), body.getString("language"));
        // appid is only checked to be non-empty, not for a value.
        assertFalse(body.getString("appid").isEmpty());
    }

    @Test
    public void notificationSwitchUnregistersThenRegistersAgain() throws Exception {
        storeSession();
        // A saved token is needed for the unregister body to carry a pushid; with an empty token
        // the service stops without any request, as the last test shows.
        AppPreferences.savePushToken(context, "old-token");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The switch is found by its tag rather than by its row position, so reordering the
        // settings list does not break this lookup.
        View notificationSwitch = settings.findViewById(R.id.rvSettingOptions)
                .findViewWithTag(Constants.SwitchType.NOTIFICATION);

        // Turning the switch off clears the preference and queues UnregisterPushService; running
        // that service sends old-token and then empties the stored token.
        notificationSwitch.performClick();
        assertFalse(AppPreferences.getAllowNotificationSetting(context));
        UnregisterPushService unregister = runStartedService(UnregisterPushService.class);
        waitUntil(() -> shadowOf(unregister).isStoppedBySelf());
        assertEquals("old-token", new JSONObject(server.received("unregister").get(0)).getString("pushid"));
        assertEquals("", AppPreferences.getPushToken(context));

        // Turning it back on queues RegisterPushService. The stored token is now empty, so the
        // pushid sent is the generated token, not old-token.
        notificationSwitch.performClick();
        assertTrue(AppPreferences.getAllowNotificationSetting(context));
        RegisterPushService register = runStartedService(RegisterPushService.class);
        waitUntil(() -> shadowOf(register).isStoppedBySelf());
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, AppPreferences.getPushToken(context));
        assertEquals(token, new JSONObject(server.received("register").get(0)).getString("pushid"));
    }

    @Test
    public void logoutUnregistersWithSessionOfIntent() throws Exception {
        storeSession();
        AppPreferences.savePushToken(context, "old-token");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ArrayList<View> rows = new ArrayList<>();
        // findViewsWithText matches on a case-insensitive substring, so rows.get(0) relies on the
        // logout row being the first row whose text contains the logout string.
        settings.findViewById(R.id.rvSettingOptions)
                .findViewsWithText(rows, context.getString(R.string.logout), View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
        // Confirming the dialog logs out; waiting for an empty session token keeps the service
        // checks after the logout has finished.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> AppPreferences.getSessionToken(context).isEmpty());

        // The stored session is gone now: only the token in the intent gets past the stand-in.
        UnregisterPushService service = runStartedService(UnregisterPushService.class);
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
        // The body still carries old-token even though no session is stored anymore, and the token
        // is cleared afterwards, as in the switch test.
        assertEquals("old-token", new JSONObject(server.received("unregister").get(0)).getString("pushid"));
        assertEquals("", AppPreferences.getPushToken(context));
    }

    @Test
    public void backgroundMessagePostsNotificationThatOpensMachine() throws Exception {
        storeSession();
        // Two machines are written, so the tap intent has to pick m1 rather than simply falling
        // back to the first machine.
        writeData("machines.json", "[" + machineJson("m0", "First", "p0", false) + ", "
                + machineJson("m1", "Second", "p1", false) + "]");
        // A cached process makes the messaging service post a system notification instead of
        // broadcasting to the monitor.
        setProcessImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);

        // The service is built directly and the message is handed in by a plain call; nothing else
        // delivers messages in these tests.
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get().onMessageReceived(message("m1"));

        List<Notification> posted = shadowOf(notificationManager()).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("1", notification.getChannelId());
        // Title and text come from the message's title and message keys, which end up as
        // EXTRA_TITLE and EXTRA_TEXT.
        assertEquals("Embroidery done", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Remove the hoop", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent of the notification's PendingIntent must target the monitor and carry
        // the message's machineId under MACHINE_ID.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(EmbroideryMonitorActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("m1", tap.getStringExtra("MACHINE_ID"));

        // Opening the monitor with the tap intent must select m1 and cancel the posted
        // notification, which the empty list after pause confirms.
        ActivityController<EmbroideryMonitorActivity> monitor =
                Robolectric.buildActivity(EmbroideryMonitorActivity.class, tap).create().start().resume();
        waitUntil(() -> "m1".equals(AppPreferences.getSelectedMachineId(context)));
        monitor.pause();
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());

        // A message that names no machine is still shown.
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(Map.of("title", "Embroidery done", "message", "Remove the hoop")));
        // Exactly one is counted because the earlier notification was cancelled when the monitor
        // opened.
        assertEquals(1, shadowOf(notificationManager()).getAllNotifications().size());
    }

    @Test
    public void foregroundMessageBroadcastsToMonitorAndNothingWhileNotAllowed() throws Exception {
        storeSession();
        // With the monitor resumed and the process importance left at its default, a message must
        // go out as one broadcast that a registered receiver matches, and no notification is
        // posted.
        ActivityController<EmbroideryMonitorActivity> monitor =
                Robolectric.buildActivity(EmbroideryMonitorActivity.class).create().start().resume();
        AppFirebaseMessagingService messaging =
                Robolectric.buildService(AppFirebaseMessagingService.class).create().get();
        Application application = (Application) context;

        messaging.onMessageReceived(message("m1"));
        List<Intent> sent = shadowOf(application).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("NOTIFICATION.ACTION_CUSTOM", sent.get(0).getAction());
        assertTrue(shadowOf(application).hasReceiverForIntent(sent.get(0)));
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
        monitor.pause();

        // With notifications disallowed, neither a message in the foreground nor one after the
        // process is made cached may broadcast or notify; the broadcast list is cleared first so
        // only these messages count.
        AppPreferences.saveAllowNotificationSetting(context, false);
        shadowOf(application).clearBroadcastIntents();
        messaging.onMessageReceived(message("m1"));
        setProcessImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        messaging.onMessageReceived(message("m1"));
        assertTrue(shadowOf(application).getBroadcastIntents().isEmpty());
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    @Test
    public void newTokenIsReusedAndUnregisterKeepsTokenUnlessConfirmed() throws Exception {
        // The returned session token is kept so that UnregisterPushService can later be started by
        // hand with a valid session.
        String session = storeSession();
        // onNewToken stores the token straight into AppPreferences.
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get().onNewToken("new-token");
        assertEquals("new-token", AppPreferences.getPushToken(context));

        // A stored token is registered as it is, without asking the push service.
        new SettingsPresenter().getPushTokenFromFCM(context);
        RegisterPushService register = runStartedService(RegisterPushService.class);
        waitUntil(() -> shadowOf(register).isStoppedBySelf());
        // The pushid is new-token rather than the generated token, which shows the push service
        // was not asked.
        assertEquals("new-token", new JSONObject(server.received("register").get(0)).getString("pushid"));

        // Rejected by the stand-in: the service stops and the token stays.
        UnregisterPushService rejected = startUnregister("unknown-session");
        // The stored token is cleared only after a request the server accepts.
        waitUntil(() -> shadowOf(rejected).isStoppedBySelf());
        assertEquals("new-token", AppPreferences.getPushToken(context));

        // Nothing stored: the service stops without a request.
        AppPreferences.savePushToken(context, "");
        UnregisterPushService nothing = startUnregister(session);
        waitUntil(() -> shadowOf(nothing).isStoppedBySelf());
        // The rejected call left no body either, so an empty list shows only that no accepted
        // request went out.
        assertTrue(server.received("unregister").isEmpty());
    }

    /** Runs the next service the app started, which must be of the given class. */
    private <T extends Service> T runStartedService(Class<T> serviceClass) {
        // getNextStartedService takes the oldest queued start, so calls must follow the order in
        // which the app started services; null means nothing was queued.
        Intent intent = shadowOf((Application) context).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // Building the service with the app's own intent hands its extras to onStartCommand;
        // startCommand(0, 1) passes no flags and start id 1.
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
    }

    /**
     * Starts UnregisterPushService directly with a chosen session token in its intent, so a test
     * can send an unknown session or the stored one.
     */
    private UnregisterPushService startUnregister(String sessionToken) {
        Intent intent = new Intent(context, UnregisterPushService.class)
                .putExtra(UnregisterPushService.SESSION_TOKEN_INTENT_KEY, sessionToken);
        return Robolectric.buildService(UnregisterPushService.class, intent).create().startCommand(0, 1).get();
    }

    /** Sets the importance that ActivityManager.getMyMemoryState reports for this process. */
    private void setProcessImportance(int importance) {
        // A single entry with this process's pid is installed, so the app sees exactly the given
        // importance.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        process.importance = importance;
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    private NotificationManager notificationManager() {
        return context.getSystemService(NotificationManager.class);
    }

    private static RemoteMessage message(String machineId) {
        // Every test message has the same title and text; only machineId differs.
        return new RemoteMessage(Map.of("title", "Embroidery done", "message", "Remove the hoop", "machineId", machineId));
    }
}
