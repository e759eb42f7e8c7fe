/*
 * Drives the settings screen: it builds the rows the screen shows, runs the logout flow, starts
 * the push-token services and opens links in an external viewer. Logout runs in order:
 * confirmation dialog, logout analytics event, clearPreferences, then navigation back to login.
 * clearPreferences starts UnregisterPushService with the current session token and then logs the
 * user out in AppPreferences. Push registration and unregistration are handed to two services
 * through intents, so that work carries on after these calls return. The presenter keeps no
 * fields; each method works only through the context it is given and static helpers.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Presenters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.callatia.husqvarnaviking.embroiderymonitor.Activities.SettingsActivity;
import com.callatia.husqvarnaviking.embroiderymonitor.Analytics.AnalyticsConstants;
import com.callatia.husqvarnaviking.embroiderymonitor.Analytics.AnalyticsManager;
import com.callatia.husqvarnaviking.embroiderymonitor.Analytics.DataModel.EventData;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.LoginData;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.SettingOptionsData;
import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.callatia.husqvarnaviking.embroiderymonitor.Services.RegisterPushService;
import com.callatia.husqvarnaviking.embroiderymonitor.Services.UnregisterPushService;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.AppPreferences;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;

import java.util.ArrayList;

public class SettingsPresenter {

    @SuppressWarnings("unused")
    public SettingsPresenter() {
    }

    /**
     * This method will unregister the push token and log out the user.
     * This will assure that user has to login from new again.
     */
    private void clearPreferences(Context context) {
        // Order matters: unregisterPushToken reads the session token from the stored user details
        // and puts it into the intent before logoutUser runs, so the service has the token no
        // matter what logout removes.
        unregisterPushToken(context);
        AppPreferences.logoutUser(context);
    }

    public ArrayList<SettingOptionsData> generateSettingOptionsData(Context context) {
        // Rows appear in the order added: two under SETTINGS, two under ACCOUNT and four under
        // ABOUT. The final boolean argument is true only for the first row of each category.
        ArrayList<SettingOptionsData> settingOptionsDataArrayList = new ArrayList<>();

        settingOptionsDataArrayList.add(new SettingOptionsData(Constants.SettingsCategory.SETTINGS,
                context.getResources().getString(R.string.allow_usage_statistics),
                Constants.SettingsNavigationType.ANONYMOUS_DATA_SWITCH, true));

        settingOptionsDataArrayList.add(new SettingOptionsData(Constants.SettingsCategory.SETTINGS,
                context.getResources().getString(R.string.allow_notifications),
                Constants.SettingsNavigationType.NOTIFICATION_SWITCH, false));

        settingOptionsDataArrayList.add(new SettingOptionsData(Constants.SettingsCategory.ACCOUNT,
                context.getResources().getString(R.string.user_account),
                Constants.SettingsNavigationType.EMAIL, true));

        settingOptionsDataArrayList.add(new SettingOptionsData(Constants.SettingsCategory.ACCOUNT,
                context.getResources().getString(R.string.logout),
                Constants.SettingsNavigationType.LOGOUT, false));

        settingOptionsDataArrayList.add(new SettingOptionsData(Constants.SettingsCategory.ABOUT,
                context.getResources().getString(R.string.privacy_policy),
                Constants.SettingsNavigationType.PRIVACY_POLICY_WEB,true));

        settingOptionsDataArrayList.add(new SettingOptionsData(Constants.SettingsCategory.ABOUT,
                context.getResources().getString(R.string.callatia_portal),
                Constants.SettingsNavigationType.CALLATIA_PORTAL_WEB,false));

        settingOptionsDataArrayList.add(new SettingOptionsData(Constants.SettingsCategory.ABOUT,
                context.getResources().getString(R.string.licenses),
                Constants.SettingsNavigationType.LICENSE_WEB,false));

        settingOptionsDataArrayList.add(new SettingOptionsData(Constants.SettingsCategory.ABOUT,
                context.getResources().getString(R.string.version),
                Constants.SettingsNavigationType.VERSION,false));

        return settingOptionsDataArrayList;
    }

    /**
     * Logout needs confirmation; the negative button only dismisses and changes nothing.
     */
    public void showLogoutConfirmationDialog(final SettingsActivity activity) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        dialog.setTitle(R.string.dialog_logout)
                .setMessage(R.string.dialog_logout_question)
                .setPositiveButton(R.string.dialog_logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The logout event is pushed before clearPreferences runs, while the
                        // user's details are still stored; a failure here is only printed, so
                        // logout still goes ahead.
                        try {
                            // push an event on logout.
                            EventData eventData = new EventData(AnalyticsConstants.Events.userLogout.toString());
                            AnalyticsManager.pushData(activity, eventData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        clearPreferences(activity);
                        // Navigation happens only after the unregister service has been started
                        // and the stored login cleared.
                        activity.navigateToLogin();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        dialog.create().show();
    }


    public void unregisterPushToken(Context context) {
        LoginData loginData = AppPreferences.getUserDetails(context);
        // loginData is dereferenced without a check, so callers must make sure user details are
        // stored; clearPreferences calls this before logging out for that reason.
        String sessionToken = loginData.getSessionToken();
        Intent unRegisterPushService = new Intent(context, UnregisterPushService.class);
        unRegisterPushService.putExtra(UnregisterPushService.SESSION_TOKEN_INTENT_KEY, sessionToken);
        // startService returns at once; the unregister request runs inside the service.
        context.startService(unRegisterPushService);
    }


    /**
     * Only starts RegisterPushService. The service decides whether to fetch a new token or reuse
     * the stored one.
     */
    public void getPushTokenFromFCM(Context context) {
        Intent pushIntent = new Intent(context, RegisterPushService.class);
        context.startService(pushIntent);
    }

    public void redirectToWebView(Context context, String url) {
        // A null url does nothing: no event is pushed and no activity is started.
        if (url != null && Uri.parse(url) != null) {
            // An analytics failure is printed and does not stop the link from opening.
            try {
                // Push event for url opened
                EventData eventData = new EventData(AnalyticsConstants.Events.urlOpened.toString())
                        .add(AnalyticsConstants.EventParams.url.toString(), url,
                                AnalyticsConstants.DataTypes.STRING.toString());
                AnalyticsManager.pushData(context, eventData);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent webViewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The context may not be an Activity, and Android requires FLAG_ACTIVITY_NEW_TASK to
            // start an activity from a non-Activity context.
            webViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(webViewIntent);
        }
    }

}
