/*
 * Connects the login screen to the app's storage, network and analytics helpers, and reports login
 * outcomes through the LoginUiCallback passed to its constructor. The screen can check input with
 * the email and password checks, then call userLogin. userLogin sends the credentials and, on a
 * LoginData response, stamps it with the entered email and the current time, stores it, and
 * signals success. A String response, a null parse result or a network error is passed to
 * onLoginError as a message. The analytics popup stores the user's answer on anonymous data and,
 * on acceptance, pushes two analytics events.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Presenters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

import com.callatia.husqvarnaviking.embroiderymonitor.Analytics.AnalyticsConstants;
import com.callatia.husqvarnaviking.embroiderymonitor.Analytics.AnalyticsManager;
import com.callatia.husqvarnaviking.embroiderymonitor.Analytics.DataModel.EventData;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.LoginData;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkCallbacks.NetworkRequestCallback;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkManager;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequestModel.LoginRequest;
import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.callatia.husqvarnaviking.embroiderymonitor.UiCallbacks.LoginUiCallback;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.AppPreferences;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;

import java.util.Date;

public class LoginPresenter {

    @SuppressWarnings("SameParameterValue")
    public LoginPresenter(LoginUiCallback uiCallback) {
        this.uiCallback = uiCallback;
    }

    /**
     * Set once in the constructor, so every callback from this presenter's requests goes to the
     * same screen, even when the response arrives after the call returns.
     */
    private final LoginUiCallback uiCallback;

    /**
     * This method will check if user is already logged in.
     * @param context  This is the context object.
     * @return Return true if user is already logged in otherwise false
     */
    public boolean isUserAlreadyLoggedIn(Context context) {
        return GlobalMethods.isUserAlreadyLoggedIn(context);
    }

    public boolean isEmailValid(String email) {
        // Null and empty input are rejected before the format check, so GlobalMethods.isEmailValid
        // only ever receives a non-empty string; for example "" returns false without reaching it.
        return (email != null && !email.isEmpty()) && GlobalMethods.isEmailValid(email);
    }

    public boolean isPasswordValid(String password) {
        // Only presence is checked: any non-empty string, even a single space, passes, and there
        // is no length or content rule.
        return (password != null && !password.isEmpty());
    }

    @SuppressWarnings("unused")
    public LoginData getUserDetail(Context context) {
        return AppPreferences.getUserDetails(context);
    }

    public void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The input method service can be unavailable, in which case nothing happens. Hiding
        // through the window leaves a keyboard that is not shown as it is.
        if (imm != null) {
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    @SuppressWarnings("SameParameterValue")
    public void userLogin(final Context context, final String emailAddress, final String password) {
        // Values go into the request exactly as given; any validation must happen before this
        // call, for example with isEmailValid and isPasswordValid.
        LoginRequest loginRequest = new LoginRequest()
                .setEmail(emailAddress)
                .setPassword(password);

        // The callback runs later, when the network answers, which is why context and emailAddress
        // are final: they are captured for use there.
        NetworkManager.loginRequest(context, loginRequest.build(), new NetworkRequestCallback() {
            @Override
            public void onDataReceived(Constants.ApiName apiName, String jsonString) {
                // The parsed result is handled by its type: LoginData means success, a String is
                // shown to the user as the error text, and null falls back to the generic network
                // error string.
                Object loginResponse = GlobalMethods.parseApiResponse(apiName, jsonString);
                if (loginResponse != null) {
                 if (loginResponse instanceof LoginData) {
                     LoginData data = (LoginData) loginResponse;
                     if (data != null) {
                         // The entered email and the time of this login are written onto the
                         // response before saving, so the stored details hold the address used and
                         // when the token was last updated.
                         data.setEmail(emailAddress);
                         data.setLastUpdatedToken(new Date());
                         AppPreferences.saveUserDetails(context, data);
                         // Success is signalled only after saving, so the screen can read the
                         // stored user details as soon as it is notified.
                         uiCallback.onLoginSuccess();
                     } else {
                         uiCallback.onLoginError(context.getString(R.string.common_network_error));
                     }
                 } else if (loginResponse instanceof String) {
                     uiCallback.onLoginError((String) loginResponse);
                 }
                } else {
                    uiCallback.onLoginError(context.getString(R.string.common_network_error));
                }
            }

            @Override
            public void onError(int statusCode, String statusMessage) {
                // The server's status message is passed straight to the screen; the status code is
                // not used.
                uiCallback.onLoginError(statusMessage);
            }
        });
    }


    /**
     * Shows a modal dialog asking whether anonymous usage data may be collected; either button
     * stores the answer through saveAllowAnonymousDataSetting before the dialog is dismissed.
     */
    public void showAnalyticsConfirmationPopup(final Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.AnalyticsConfirmationAlertDialog);
        dialogBuilder.setMessage(context.getString(R.string.analytics_confirmation_message));
        dialogBuilder.setTitle(context.getString(R.string.analytics_confirmation_title));
        dialogBuilder.setNegativeButton(R.string.analytics_confirmation_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining stores false and pushes no events.
                AppPreferences.saveAllowAnonymousDataSetting(context, false);
                dialog.dismiss();
            }
        });
        dialogBuilder.setPositiveButton(R.string.analytics_confirmation_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Save allow analytics settings as true.
                AppPreferences.saveAllowAnonymousDataSetting(context, true);

                // Both pushes share one try block, so an exception in the first skips the second;
                // the failure is only printed and the dialog is still dismissed.
                try {
                    // Push events for analytics enabled events.
                    EventData eventData = new EventData(AnalyticsConstants.Events.analyticsEnabled.toString())
                            .add(AnalyticsConstants.EventParams.fromSettings.toString(), false,
                                    AnalyticsConstants.DataTypes.BOOLEAN.toString());
                    // Records the opt-in with fromSettings set to false, as a boolean parameter.
                    AnalyticsManager.pushData(context, eventData);

                    // Push events for login screen entered event.
                    eventData = new EventData(AnalyticsConstants.Events.viewEntered.toString())
                            .add(AnalyticsConstants.EventParams.fromPushNotification.toString(), false,
                                    AnalyticsConstants.DataTypes.BOOLEAN.toString())
                            .add(AnalyticsConstants.EventParams.viewEntered.toString(),
                                    AnalyticsConstants.ScreenName.Login.toString(),
                                    AnalyticsConstants.DataTypes.STRING.toString());
                    // Records entry to the Login screen, with fromPushNotification set to false.
                    AnalyticsManager.pushData(context, eventData);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                dialog.dismiss();
            }
        });

        // With cancel disabled, back presses and outside taps cannot close the dialog, so it
        // closes only through a button and an answer is always stored.
        dialogBuilder.setCancelable(false);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }
}
