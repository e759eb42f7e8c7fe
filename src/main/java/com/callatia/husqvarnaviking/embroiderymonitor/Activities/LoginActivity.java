/*
 * Login screen that either forwards a user with a stored, unexpired session straight to the main
 * menu or collects an email and password and hands them to LoginPresenter. On start it clears the
 * saved machine details, checks the stored session, and on a first launch shows the analytics
 * confirmation popup once. A login tap validates the fields, locks the form behind a progress bar
 * and calls the presenter. The presenter reports back through onLoginSuccess or onLoginError from
 * LoginUiCallback.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callatia.husqvarnaviking.embroiderymonitor.Analytics.AnalyticsConstants;
import com.callatia.husqvarnaviking.embroiderymonitor.Analytics.AnalyticsManager;
import com.callatia.husqvarnaviking.embroiderymonitor.Analytics.DataModel.EventData;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.AvailableMachineData;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.LoginData;
import com.callatia.husqvarnaviking.embroiderymonitor.Presenters.LoginPresenter;
import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.callatia.husqvarnaviking.embroiderymonitor.UiCallbacks.LoginUiCallback;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.AppPreferences;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;

public class LoginActivity extends BaseActivity implements LoginUiCallback{

    private LoginPresenter loginPresenter;

    private EditText etEmail, etPassword;
    private TextView tvLogin;
    private ProgressBar loginProgressbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must run before checkIfUserAlreadyLoggedIn, which calls the presenter.
        initObjects();
        checkIfUserAlreadyLoggedIn();
        // Still runs after the auto-login path has called finish, since finish does not stop
        // onCreate.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears all notifications each time this screen comes to the front.
        GlobalMethods.removeAllNotifications(this.getApplicationContext());
    }

    private void checkIfUserAlreadyLoggedIn() {
        // Overwrites the stored machine details with an empty AvailableMachineData every time this
        // check runs.
        AppPreferences.saveMachineDetails(getApplicationContext(), new AvailableMachineData());
        if ( loginPresenter.isUserAlreadyLoggedIn(getApplicationContext()) ) {

            LoginData loginData = loginPresenter.getUserDetail(getApplicationContext());

            // A stored session counts only if the user data loads and its token has not expired;
            // otherwise the else branch wipes it so the user must log in again.
            if ( loginData != null && !loginData.isTokenExpired() ) {

                // Clears the first-launch flag so the analytics popup below is skipped on later
                // launches too.
                AppPreferences.saveIsAppOpenedFirstTime(getApplicationContext(), false);

                loginPresenter.hideKeyboard(LoginActivity.this);

                // Navigate to Main Menu Activity
                navigateToMainMenu();
                finish();
                // Returns so the first-launch popup is not shown on a screen that is closing.
                return;

            }else {
                // Can't login -> Delete User's Data
                AppPreferences.logoutUser(getApplicationContext());
            }
        }

        // If it's the first time the user opens the app
        // Show Disclaimer/Analytics Confirmation Popup
        if ( AppPreferences.isAppOpenedFirstTime(getApplicationContext()) ) {
            loginPresenter.showAnalyticsConfirmationPopup(LoginActivity.this);
            // Cleared right after showing, so the popup appears on only one launch.
            AppPreferences.saveIsAppOpenedFirstTime(getApplicationContext(), false);
        }


    }

    private void initViews() {
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        tvLogin = findViewById(R.id.tvLogin);
        loginProgressbar = findViewById(R.id.login_progressbar);
        hideProgressView();

        addEmailCheckListener();
    }

    private void addEmailCheckListener(){

        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Recolors the email text on every keystroke: black when the trimmed text is a
                // valid email, red otherwise. This is only a visual hint; onLoginClicked checks
                // again.
                if ( GlobalMethods.isEmailValid(s.toString().trim()) ) {
                    etEmail.setTextColor( getResources().getColor(R.color.black) );
                }
                else {
                    etEmail.setTextColor( getResources().getColor(R.color.husqvarna_viking_banner_red) );
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
    }

    private void initObjects() {
        loginPresenter = new LoginPresenter(this);
    }

    /**
     * The email is trimmed before it is checked and sent, while the password is used as typed.
     * Either failing check shows an alert, skipped when the activity is finishing so no dialog
     * opens on a closing window.
     */
    public void onLoginClicked(View view) {
        if ( loginPresenter.isEmailValid(etEmail.getText().toString().trim())) {
            if ( loginPresenter.isPasswordValid(etPassword.getText().toString()) ) {

                loginPresenter.hideKeyboard(LoginActivity.this);

                // userLogin
                userLogin(etEmail.getText().toString().trim(), etPassword.getText().toString());

            }
            else {
                if ( !isFinishing() ) {
                    GlobalMethods.createAlertDialog(this, null, getString(R.string.error_login_email_missing)).show();
                }
            }
        }
        else {
            if ( !isFinishing() ) {
                GlobalMethods.createAlertDialog(this, null, getString(R.string.error_login_email_missing)).show();
            }
        }
    }

    private void userLogin(String email, String password) {
        // Show Progress View
        showProgressView();
        // The result arrives later through onLoginSuccess or onLoginError, which either leave the
        // locked form or unlock it.
        loginPresenter.userLogin(getApplicationContext(), email, password);
    }

    private void hideProgressView() {
        etEmail.setEnabled(true);
        etPassword.setEnabled(true);
        tvLogin.setEnabled(true);
        loginProgressbar.setVisibility(View.INVISIBLE);
    }

    /**
     * Disables the fields and the login button while a request is in flight so a second login
     * cannot be started.
     */
    private void showProgressView() {
        etEmail.setEnabled(false);
        etPassword.setEnabled(false);
        tvLogin.setEnabled(false);
        loginProgressbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoginSuccess() {

        // Analytics: log the login event
        try {
            AnalyticsManager.pushData(
                    getApplicationContext(),
                    new EventData(
                            AnalyticsConstants.Events.userLogin.toString()
                    )
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        navigateToMainMenu();
        finish();
    }

    @Override
    public void onLoginError(String message) {
        // Re-enables the form so the user can correct the input and retry.
        hideProgressView();
        if ( !isFinishing() ) {
            GlobalMethods.createAlertDialog(this, null, message).show();
        }
    }
}
