/*
 * Static helpers keep the app's persisted state in private SharedPreferences. Login details and
 * the push token go in the file named by Constants.SP_USER_DETAILS, the chosen machine in
 * SP_MACHINE_DETAILS, and switches and the last hoop in SP_SETTINGS. Each save ends with apply(),
 * which updates the in-memory values at once and writes to disk in the background, so a getter
 * called right after sees the new value. Getters rebuild values from keys and fall back to fixed
 * defaults for keys never written. logoutUser calls several savers in an order that matters.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.AvailableMachineData;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.LoginData;

import java.util.Date;

public class AppPreferences {
    /*
     * LoginData
     */
    public static void saveUserDetails(Context context, LoginData loginData) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SP_USER_DETAILS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // SharedPreferences treats putString with a null value as removing the key, so a null
        // email or session token reads back as the empty string.
        editor.putString(Constants.SP_EMAIL_KEY, loginData.getEmail());
        editor.putString(Constants.SP_SESSION_TOKEN_KEY, loginData.getSessionToken());
        editor.putLong(Constants.SP_TOKEN_EXPIRES_KEY, loginData.getExpiresAfterInSeconds());
        // getTime() is called on the date, so getLastUpdatedToken() must not be null here; it is
        // kept as epoch milliseconds and turned back into a Date by getUserDetails.
        editor.putLong(Constants.SP_LAST_UPDATED_TOKEN_KEY, loginData.getLastUpdatedToken().getTime());
        editor.apply();

        // Every save of user details turns notifications on, as a login wants; logout turns them
        // off again afterwards and the token renewal restores the user's setting.
        saveAllowNotificationSetting(context, true);
    }

    public static LoginData getUserDetails(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SP_USER_DETAILS, Context.MODE_PRIVATE);
        // Missing keys give defaults: empty strings, 0 for the expiry, and 0 milliseconds for the
        // last update, which becomes new Date(0), the start of 1970 UTC.
        String email = sharedPreferences.getString(Constants.SP_EMAIL_KEY, "");
        String sessionToken = sharedPreferences.getString(Constants.SP_SESSION_TOKEN_KEY, "");
        Long tokenExpires = sharedPreferences.getLong(Constants.SP_TOKEN_EXPIRES_KEY, 0);
        long lastUpdatedLong = sharedPreferences.getLong(Constants.SP_LAST_UPDATED_TOKEN_KEY, 0);
        Date lastUpdatedToken = new Date(lastUpdatedLong);

        // The constructor takes session token, expiry, date and email in that order, which differs
        // from the order of the puts in saveUserDetails.
        return new LoginData(sessionToken, tokenExpires, lastUpdatedToken, email);
    }

    /*
     * Save the Push notification token
     */
    public static void savePushToken(Context context, String pushToken) {
        // A null token is ignored and leaves any earlier token in place; onNewToken in the
        // messaging service is the caller shown here.
        if (pushToken != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SP_USER_DETAILS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(Constants.SP_PUSH_TOKEN_KEY, pushToken);
            editor.apply();
        }
    }

    /*
     * Get the Push notification token
     */
    public static String getPushToken(Context context) {
        // The push token shares the user-details file, but saveUserDetails never writes its key,
        // so a logout leaves it stored; '' means no token has been saved yet.
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SP_USER_DETAILS, Context.MODE_PRIVATE);
        return sharedPreferences.getString(Constants.SP_PUSH_TOKEN_KEY, "");
    }

    /*
     * Get the session token
     */
    public static String getSessionToken(Context context) {
        // Reads only the key that saveUserDetails fills from getSessionToken(), without building a
        // LoginData; '' when absent.
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SP_USER_DETAILS, Context.MODE_PRIVATE);
        return sharedPreferences.getString(Constants.SP_SESSION_TOKEN_KEY, "");
    }

    /*
     * Save machine details
     */
    public static void saveMachineDetails(Context context, AvailableMachineData availableMachineData) {
        // Writes ten fields under the same keys getSavedMachineDetails reads; a null string field
        // removes its key and later reads as ''.
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SP_MACHINE_DETAILS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(Constants.SP_TIME_STAMP_KEY, availableMachineData.getTimestamp());
        editor.putLong(Constants.SP_UPDATED_KEY, availableMachineData.getUpdated());
        editor.putLong(Constants.SP_TIME_LIMIT_KEY, availableMachineData.getTimeLimit());
        // This key also backs getSelectedMachineId, so each machine save changes the selected id.
        editor.putString(Constants.SP_MACHINE_ID_KEY, availableMachineData.getMachineId());
        editor.putString(Constants.SP_USER_ID_KEY, availableMachineData.getUserId());
        editor.putString(Constants.SP_PRODUCT_ID_KEY, availableMachineData.getProductId());
        editor.putString(Constants.SP_MACHINE_NAME_KEY, availableMachineData.getMachineName());
        editor.putString(Constants.SP_MACHINE_USER_KEY, availableMachineData.getMachineUser());
        editor.putString(Constants.SP_FULL_KEY_KEY, availableMachineData.getFullKey());
        editor.putBoolean(Constants.SP_UPDATED_WITH_IN_TIME_LIMIT_KEY, availableMachineData.getUpdatedWithinTimeLimit());
        editor.apply();
    }

    /*
     * Get the Saved machine details
     */
    public static AvailableMachineData getSavedMachineDetails(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SP_MACHINE_DETAILS, Context.MODE_PRIVATE);
        // Defaults for keys never written: '' for strings, 0 for updated and timeLimit, false for
        // the within-limit flag.
        String timeStamp = sharedPreferences.getString(Constants.SP_TIME_STAMP_KEY, "");
        long updated = sharedPreferences.getLong(Constants.SP_UPDATED_KEY, 0);
        long timeLimit = sharedPreferences.getLong(Constants.SP_TIME_LIMIT_KEY, 0);
        String machineId = sharedPreferences.getString(Constants.SP_MACHINE_ID_KEY, "");
        String userId = sharedPreferences.getString(Constants.SP_USER_ID_KEY, "");
        String productId = sharedPreferences.getString(Constants.SP_PRODUCT_ID_KEY, "");
        String machineName = sharedPreferences.getString(Constants.SP_MACHINE_NAME_KEY, "");
        String machineUser = sharedPreferences.getString(Constants.SP_MACHINE_USER_KEY, "");
        String fullKey = sharedPreferences.getString(Constants.SP_FULL_KEY_KEY, "");
        boolean updatedWithInTimeLimit = sharedPreferences.getBoolean(Constants.SP_UPDATED_WITH_IN_TIME_LIMIT_KEY, false);

        // A new object is filled through setters on each call, so a caller can change it without
        // touching the stored values.
        AvailableMachineData availableMachineData = new AvailableMachineData();
        availableMachineData.setTimestamp(timeStamp);
        availableMachineData.setUpdated(updated);
        availableMachineData.setTimeLimit(timeLimit);
        availableMachineData.setMachineId(machineId);
        availableMachineData.setUserId(userId);
        availableMachineData.setProductId(productId);
        availableMachineData.setMachineName(machineName);
        availableMachineData.setMachineUser(machineUser);
        availableMachineData.setFullKey(fullKey);
        availableMachineData.setUpdatedWithinTimeLimit(updatedWithInTimeLimit);

        return availableMachineData;
    }

    /*
     * Get the machine id of the latest selected machine
     */
    public static String getSelectedMachineId(Context context) {
        // Use this when only the id is needed; it returns '' before any machine is saved or when
        // the saved id was null.
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SP_MACHINE_DETAILS, Context.MODE_PRIVATE);
        return sharedPreferences.getString(Constants.SP_MACHINE_ID_KEY, "");
    }

    /*
     * Save allow/disabled notification in settings
     */
    public static void saveAllowNotificationSetting(Context context, boolean allowNotification) {
        // Shares the settings file with the analytics, first-time and hoop keys; logoutUser
        // changes only this switch in that file.
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SP_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(Constants.SP_ALLOW_NOTIFICATION_KEY, allowNotification);
        editor.apply();
    }

    public static boolean getAllowNotificationSetting(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SP_SETTINGS, Context.MODE_PRIVATE);
        // Defaults to false, so until some call stores true the messaging service drops every
        // incoming push at its first check.
        return sharedPreferences.getBoolean(Constants.SP_ALLOW_NOTIFICATION_KEY, false);
    }

    /*
     * Save allow/disabled Anonymous Data in settings
     */
    public static void saveAllowAnonymousDataSetting(Context context, boolean allowAnonymousData) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SP_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(Constants.SP_ALLOW_ANALYTICS_KEY, allowAnonymousData);
        editor.apply();
    }

    public static boolean getAllowAnonymousDataSetting(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SP_SETTINGS, Context.MODE_PRIVATE);
        // Defaults to false: without a stored choice, anonymous data counts as not allowed.
        return sharedPreferences.getBoolean(Constants.SP_ALLOW_ANALYTICS_KEY, false);
    }

    /*
     * Save boolean flag if App is opened for the first time
     */
    public static void saveIsAppOpenedFirstTime(Context context, boolean isAppOpenedFirstTime) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SP_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(Constants.SP_APP_FIRST_TIME_OPENED, isAppOpenedFirstTime);
        editor.apply();
    }

    public static boolean isAppOpenedFirstTime(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SP_SETTINGS, Context.MODE_PRIVATE);
        // Defaults to true, so this reports a first opening until
        // saveIsAppOpenedFirstTime(context, false) has been called once.
        return sharedPreferences.getBoolean(Constants.SP_APP_FIRST_TIME_OPENED, true);
    }

    /*
     * On Logout method clears the shared preferences
     */
    public static void logoutUser(Context context) {
        // Logout overwrites rather than clears: empty objects go through the normal savers, so
        // their null fields drop keys that then read back as defaults.
        LoginData loginData = new LoginData();
        saveUserDetails(context, loginData);

        AvailableMachineData availableMachineData = new AvailableMachineData();
        saveMachineDetails(context, availableMachineData);

        // Must stay after saveUserDetails, which sets notifications to true; swapping the order
        // would leave them enabled after logout.
        saveAllowNotificationSetting(context, false);
    }

    /*
     * Save the latest selected hoop id in design placement
     */
    public static void saveLatestSelectedHoopId(Context context, int position) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SP_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(Constants.SP_DP_LATEST_HOOP, position);
        editor.apply();
    }

    public static int getLatestSelectedHoopId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SP_SETTINGS, Context.MODE_PRIVATE);
        // Returns -1 when no hoop was ever saved, so a caller using it as a list position must
        // check for -1 first.
        return sharedPreferences.getInt(Constants.SP_DP_LATEST_HOOP, -1);
    }
}
