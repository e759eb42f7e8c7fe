/*
 * Exercises the login flow under Robolectric, from the first-run usage-data dialog through local
 * input checks to a login against the account data seeded by the base class. It also covers the
 * session saved in AppPreferences, its renewal by the monitor screen, logout from settings,
 * mapping of server error keys, and the email rule. Preferences written through context carry
 * across activities within a test, which is how one screen's result is checked from another. The
 * helpers share one order: startLogin answers the first-run question, clickLogin fills and
 * submits, and waitForStart or waitUntil poll for the reply from background work. press idles the
 * main looper so dialog handlers run before the assertions.
 */
package com.callatia.husqvarnaviking.embroiderymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callatia.husqvarnaviking.embroiderymonitor.Activities.EmbroideryMonitorActivity;
import com.callatia.husqvarnaviking.embroiderymonitor.Activities.LoginActivity;
import com.callatia.husqvarnaviking.embroiderymonitor.Activities.MainMenuActivity;
import com.callatia.husqvarnaviking.embroiderymonitor.Activities.SettingsActivity;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.Error;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.LoginData;
import com.callatia.husqvarnaviking.embroiderymonitor.Presenters.LoginPresenter;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.AppPreferences;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

public class LoginTest extends CloudTestBase {

    @Test
    public void firstRunAsksForUsageDataOnceAndStoresTheAnswer() {
        // No first-run flag is saved here, so the screen behaves as on a new install and must
        // raise the usage-data dialog.
        Robolectric.buildActivity(LoginActivity.class).setup();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.analytics_confirmation_title), shadowOf(consent).getTitle());
        press(consent, DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppPreferences.getAllowAnonymousDataSetting(context));

        // reset clears the recorded latest dialog, so the null check proves the second launch
        // raised none rather than finding the first one.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Answering once clears the first-run flag, so the next launch asks nothing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Asked again (as on a fresh install), "No" turns the setting off.
        AppPreferences.saveIsAppOpenedFirstTime(context, true);
        Robolectric.buildActivity(LoginActivity.class).setup();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(AppPreferences.getAllowAnonymousDataSetting(context));
    }

    @Test
    public void emailFieldIsRedWhileTheAddressIsInvalid() {
        EditText email = startLogin().findViewById(R.id.etEmail);
        email.setText("user@");
        // "user@" has no domain, so the field turns red. The padded valid address then turns it
        // black, which shows the check ignores surrounding spaces.
        assertEquals(context.getColor(R.color.husqvarna_viking_banner_red), email.getCurrentTextColor());
        email.setText(" " + EMAIL + " ");
        assertEquals(context.getColor(R.color.black), email.getCurrentTextColor());
    }

    @Test
    public void badEmailOrEmptyPasswordShowsLocalMessageAndSendsNothing() throws Exception {
        Activity login = startLogin();
        // A malformed address and an empty password both give the same email-missing message, and
        // in both cases the button stays enabled because nothing was sent.
        for (String[] input : new String[][] {{"user@example", PASSWORD}, {EMAIL, ""}}) {
            // Resetting each round makes latestMessage read this round's dialog, not the one from
            // the round before.
            ShadowAlertDialog.reset();
            clickLogin(login, input[0], input[1]);
            assertEquals(context.getString(R.string.error_login_email_missing), latestMessage());
            assertTrue(login.findViewById(R.id.tvLogin).isEnabled());
        }
        // Waiting 300 ms gives any request that had started time to surface as a saved token or a
        // started activity before those are checked.
        runFor(300);
        assertEquals("", AppPreferences.getSessionToken(context));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void goodAccountOpensMainMenuAndStoresTheSession() throws Exception {
        // The seeded account carries an expiry of 1234 seconds, which the saved session must keep.
        writeData("accounts.json", "[{\"email\": \"" + EMAIL + "\", \"password\": \"" + PASSWORD
                + "\", \"expires_after_in_seconds\": 1234}]");
        Activity login = startLogin();
        // The time is taken before the click, so the saved token time must be at or after it.
        long before = System.currentTimeMillis();
        // Spaces around the address test trimming: the saved email must equal EMAIL exactly.
        clickLogin(login, " " + EMAIL + " ", PASSWORD);

        // The login reply arrives off the main thread, so the started activity is polled for
        // rather than read at once.
        Intent next = waitForStart(login);
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        LoginData session = AppPreferences.getUserDetails(context);
        assertFalse(session.getSessionToken().isEmpty());
        assertEquals(Long.valueOf(1234), session.getExpiresAfterInSeconds());
        assertEquals(EMAIL, session.getEmail());
        assertTrue(session.getLastUpdatedToken().getTime() >= before);
        assertFalse(session.isTokenExpired());
    }

    @Test
    public void wrongPasswordAndNoNetworkShowTheirMessages() throws Exception {
        Activity login = startLogin();
        clickLogin(login, EMAIL, "wrong");
        // The button being enabled again marks the end of the request. After that, the error
        // dialog's message can be read.
        waitUntil(() -> login.findViewById(R.id.tvLogin).isEnabled());
        assertEquals(context.getString(R.string.error_credentials_invalid), latestMessage());

        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // A null active network makes the screen see no connection, so the login fails with the
        // no-internet message and nothing is saved.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        clickLogin(login, EMAIL, PASSWORD);
        waitUntil(() -> login.findViewById(R.id.tvLogin).isEnabled());
        assertEquals(context.getString(R.string.error_networkmanager_no_internet_connection), latestMessage());
        assertEquals("", AppPreferences.getSessionToken(context));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void storedSessionSkipsLoginUnlessExpired() throws Exception {
        // The session stored here is one the monitor test shows holds EMAIL and a 3600-second
        // expiry.
        storeSession();
        Activity skipped = startLogin();
        // A valid saved session makes the login screen finish at once and open the main menu.
        assertTrue(skipped.isFinishing());
        assertEquals(MainMenuActivity.class.getName(),
                shadowOf(skipped).getNextStartedActivity().getComponent().getClassName());
        // No keyboard comes up on the way.
        assertFalse(shadowOf(context.getSystemService(InputMethodManager.class)).isSoftInputVisible());

        // The token was saved 3601 seconds ago with a 3600-second life, so it is one second past
        // expiry. The screen stays open and clears the saved token and email.
        AppPreferences.saveUserDetails(context,
                new LoginData("old-token", 3600L, new Date(System.currentTimeMillis() - 3601000L), EMAIL));
        Activity login = startLogin();
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", AppPreferences.getSessionToken(context));
        assertEquals("", AppPreferences.getUserDetails(context).getEmail());
    }

    @Test
    public void monitorStartRenewsTheTokenKeepingEmailTimeAndNotificationSetting() throws Exception {
        String token = storeSession();
        // Notifications are switched off first so the renewal can be shown not to reset the
        // setting.
        AppPreferences.saveAllowNotificationSetting(context, false);
        Date saved = AppPreferences.getUserDetails(context).getLastUpdatedToken();
        ActivityController<EmbroideryMonitorActivity> monitor =
                Robolectric.buildActivity(EmbroideryMonitorActivity.class).setup();

        // Polls until the saved token differs from the one storeSession returned, which means the
        // monitor screen has renewed it.
        waitUntil(() -> !AppPreferences.getSessionToken(context).equals(token));
        monitor.pause();
        LoginData renewed = AppPreferences.getUserDetails(context);
        assertNotEquals("", renewed.getSessionToken());
        assertEquals(Long.valueOf(3600), renewed.getExpiresAfterInSeconds());
        assertEquals(EMAIL, renewed.getEmail());
        // The renewal replaces only the token. The saved timestamp, the 3600-second expiry and the
        // email stay as they were.
        assertEquals(saved, renewed.getLastUpdatedToken());
        assertFalse(AppPreferences.getAllowNotificationSetting(context));
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToLogin() throws Exception {
        storeSession();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        RecyclerView options = settings.findViewById(R.id.rvSettingOptions);
        // The settings list fills after setup, and the loop below sees only bound children. It
        // therefore waits until more than three rows exist.
        waitUntil(() -> options.getChildCount() > 3);
        for (int i = 0; i < options.getChildCount(); i++) {
            TextView option = options.getChildAt(i).findViewById(R.id.tvOption);
            // Rows are matched by their text, not by position, so reordering the settings does not
            // break the test.
            if (option.getText().toString().equals(context.getString(R.string.logout))) {
                option.performClick();
            }
        }
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.dialog_logout_question), shadowOf(confirm).getMessage());
        press(confirm, DialogInterface.BUTTON_POSITIVE);

        assertEquals("", AppPreferences.getSessionToken(context));
        // After logout the notification setting reads false, the session token is empty, and the
        // screen hands over to login.
        assertFalse(AppPreferences.getAllowNotificationSetting(context));
        assertTrue(settings.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverErrorKeysMapToLocalMessages() {
        // Each pair is a server error key and the local string it must map to. The key also serves
        // as the assertion message, so a failure names it.
        String[][] known = {
                {"IAM.Error.Credentials.Invalid", context.getString(R.string.error_credentials_invalid)},
                {"IAM.Error.Password.NotSet", context.getString(R.string.error_password_not_set)},
                {"Error.NetworkManager.InternalError", context.getString(R.string.error_internal_message)},
                {"Error.NetworkManager.NoInternetConnection",
                        context.getString(R.string.error_networkmanager_no_internet_connection)},
                {"Error.NetworkManager.ParseError", context.getString(R.string.error_parse)},
                {"IAM.Error.Password.Missing", context.getString(R.string.error_password_missing)},
                {"IAM.Error.Email.Missing", context.getString(R.string.error_email_missing)},
                {"IAM.Error.Email.InvalidEmail", context.getString(R.string.error_invalid_email)}};
        for (String[] pair : known) {
            assertEquals(pair[0], pair[1], errorText("{\"key\": \"" + pair[0] + "\", \"message\": \"server text\"}"));
        }
        // An unknown key, or no key at all, falls back to the server's own message. An empty
        // object or a null Error gives the internal-error text.
        assertEquals("server text", errorText("{\"key\": \"Some.Other.Key\", \"message\": \"server text\"}"));
        assertEquals("server text", errorText("{\"message\": \"server text\"}"));
        assertEquals(context.getString(R.string.error_internal_message), errorText("{}"));
        assertEquals(context.getString(R.string.error_internal_message), GlobalMethods.getErrorFromResponse(context, null));
    }

    @Test
    public void emailRuleRejectsNullEmptyAndMalformedAddresses() {
        // The presenter is built with null because only its email rule is used.
        LoginPresenter presenter = new LoginPresenter(null);
        // The cases cover null, blank, missing local part or domain, a doubled @ and an inner
        // space. The presenter and GlobalMethods must agree on every one.
        for (String bad : new String[] {null, "", " ", "user", "user@", "@example.com", "user@@example.com",
                "user example@example.com"}) {
            assertFalse(String.valueOf(bad), presenter.isEmailValid(bad));
            assertFalse(String.valueOf(bad), GlobalMethods.isEmailValid(bad));
        }
        for (String good : new String[] {EMAIL, "first.last+tag@sub.example.co"}) {
            assertTrue(good, presenter.isEmailValid(good));
            assertTrue(good, GlobalMethods.isEmailValid(good));
        }
    }

    /** Starts the login screen with the usage-data question already answered. */
    private Activity startLogin() {
        // Marking first run as done keeps the consent dialog off the screen, so it is never the
        // latest dialog that latestMessage reads.
        AppPreferences.saveIsAppOpenedFirstTime(context, false);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void clickLogin(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        // performClick returns true only when a click listener ran, so this catches a button with
        // no handler.
        assertTrue(login.findViewById(R.id.tvLogin).performClick());
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    private static void press(AlertDialog dialog, int button) {
        // The same listener check applies to the dialog button. Idling then runs the handler the
        // dialog posts.
        assertTrue(dialog.getButton(button).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent waitForStart(Activity activity) throws InterruptedException {
        // A one-element array lets the lambda keep the intent it polled. getNextStartedActivity
        // removes the intent from the queue, so a second call would return null.
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static String latestMessage() {
        // String.valueOf turns the CharSequence message into a String, and gives "null" when there
        // is no message.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private String errorText(String json) {
        // The raw JSON is parsed as an ERROR reply into an Error, then mapped to text the same way
        // a real server reply would be.
        return GlobalMethods.getErrorFromResponse(context,
                (Error) GlobalMethods.parseApiResponse(Constants.ApiName.ERROR, json));
    }
}
