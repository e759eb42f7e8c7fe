/*
 * Repeats one network call on a java.util.Timer at a fixed interval and hands each result to the
 * caller's callback. scheduleJob stores the interval, optionally stops the current job, and starts
 * a timer whose task fires at once and then once per interval, choosing the request by ApiName. A
 * tick is skipped while the previous request has not yet called back. The NetworkTask created on
 * the first tick is reused on later ticks and cancelled by stopScheduler.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Network;

import android.content.Context;

import com.callatia.husqvarnaviking.embroiderymonitor.Network.ApiCall.NetworkTask;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkCallbacks.NetworkRequestCallback;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;

import java.util.Timer;
import java.util.TimerTask;

public class NetworkJobScheduler extends NetworkManager {
    private int repeatAfterTimeInSeconds = 0;
    private Timer autoSyncTimer;
    // Written by the timer thread and by callbacks on the main thread.
    private volatile boolean isTaskRunning = false;
    /**
     * Created on the first tick and passed back into each request helper so it is reused; kept
     * here so stopAutoSync can cancel the request in flight.
     */
    private NetworkTask networkTask;
    private final Context context;

    public NetworkJobScheduler(Context context) {
        this.context = context;
    }

    public void scheduleJob(Constants.ApiName apiName, NetworkRequest networkRequest, int repeatAfterTimeInSeconds, NetworkRequestCallback callback, boolean stopPreviousScheduledJob) {
        // The interval must be positive: startAutoSync passes it in milliseconds as the Timer
        // period, and Timer.schedule throws IllegalArgumentException for zero or less. For
        // example, 30 becomes 30000 ms.
        this.repeatAfterTimeInSeconds = repeatAfterTimeInSeconds;

        // With false while a timer exists, startAutoSync does nothing, so the earlier job keeps
        // running with its own request and callback.
        if (stopPreviousScheduledJob) {
            stopAutoSync();
        }

        startAutoSync(context, networkRequest, callback, apiName);
    }

    public void stopScheduler() {
        stopAutoSync();
    }

    private TimerTask autoSyncTimeTask(Context context, NetworkRequest networkRequest, NetworkRequestCallback requestCallback, Constants.ApiName apiName) {
        return new TimerTask() {
            @Override
            public void run() {
                if (!isTaskRunning) {
                    isTaskRunning = true;
                    if (apiName == Constants.ApiName.MACHINE_STATUS) {
                        networkTask = getMachineStatusRequest(context, networkRequest, requestCallback, networkTask);
                    } else if (apiName == Constants.ApiName.AVAILABLE_MACHINES) {
                        networkTask = getAvailableMachineRequest(context, networkRequest, requestCallback, networkTask);
                    } else if (apiName == Constants.ApiName.CALLATIA_CLIENT_MESSAGE) {
                        networkTask = sendMessageToClientRequest(context, networkRequest, requestCallback, networkTask);
                    }
                }
            }
        };
    }

    private void startAutoSync(Context context, NetworkRequest networkRequest, NetworkRequestCallback requestCallback, Constants.ApiName apiName) {
        if (autoSyncTimer == null) {
            autoSyncTimer = new Timer();
            // Wraps the caller's callback so isTaskRunning is cleared on both success and error
            // before forwarding, which lets the next tick send again.
            autoSyncTimer.schedule(autoSyncTimeTask(context, networkRequest, new NetworkRequestCallback() {
                @Override
                public void onDataReceived(Constants.ApiName apiName, String data) {
                    isTaskRunning = false;
                    requestCallback.onDataReceived(apiName, data);
                }

                @Override
                public void onError(int responseCode, String errorDescription) {
                    isTaskRunning = false;
                    requestCallback.onError(responseCode, errorDescription);
                }
            }, apiName), 0, repeatAfterTimeInSeconds * 1000);
        }
    }

    private void stopAutoSync() {
        // Clearing the flag lets the first tick of a new job send even if the old request never
        // called back.
        isTaskRunning = false;
        if (autoSyncTimer != null) {
            // A cancelled Timer cannot be rescheduled, so the field is nulled and startAutoSync
            // builds a fresh one.
            autoSyncTimer.cancel();
            autoSyncTimer = null;
        }

        if (networkTask != null) {
            networkTask.cancelRequest();
        }
    }
}
