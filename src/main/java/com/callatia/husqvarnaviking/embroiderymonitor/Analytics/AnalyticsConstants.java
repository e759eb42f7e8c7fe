package com.callatia.husqvarnaviking.embroiderymonitor.Analytics;

import java.util.Stack;

/**
 * Names used in usage events. Each constant's name is what is sent.
 */
public class AnalyticsConstants {

    /**
     * Screen names of the activities on the way back, the shown screen on top.
     */
    public static final Stack<String> ACTIVITY_STACK = new Stack<>();

    public enum Events {
        viewEntered,
        viewExited,
        userLogin,
        userLogout,
        analyticsEnabled,
        urlOpened,
        pushNotificationsChanged,
        machineSelected
    }

    public enum EventParams {
        fromPushNotification,
        fromSettings,
        viewEntered,
        viewExited,
        timeSpentInSecs,
        productId,
        machineId,
        url,
        enabled
    }

    public enum DataTypes {
        BOOLEAN,
        STRING,
        INTEGER
    }

    public enum ScreenName {
        Login,
        EmbroideryMonitor,
        Settings,
        na
    }
}
