/*
 * Base activity for the app's screens that forces portrait mode, hides the status bar, and logs
 * analytics events each time a screen is entered or left. onResume records a "view entered" event
 * and pushes the screen name onto the shared AnalyticsConstants.ACTIVITY_STACK. onPause records a
 * "view exited" event with the time spent on the screen. To name the screen being opened, it reads
 * either the stack (after a back press) or the target recorded by the navigate methods. The
 * direction flags are set by onBackPressed or the navigate methods and are cleared in
 * pushScreenExitEvent when it uses them.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.callatia.husqvarnaviking.embroiderymonitor.Analytics.AnalyticsConstants;
import com.callatia.husqvarnaviking.embroiderymonitor.Analytics.AnalyticsManager;
import com.callatia.husqvarnaviking.embroiderymonitor.Analytics.DataModel.EventData;
import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;

/**
 * BaseActivity is the base class of all Activities in the application. It serves the
 * following purpose:
 * 1- All activities should set themselves to Portrait mode
 * 2- It contains methods to navigate to various activities.
 *
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Set in onResume and read in onPause to compute timeSpentInSecs for the exit event.
     */
    private long startTime;
    /**
     * Set by onBackPressed so that the next exit event takes the entered screen from the stack,
     * not from activityOpened.
     */
    private boolean isInBackwardDirection =  false;
    private boolean isInForwardDirection =  false;
    /**
     * Full class name of the activity last started through a navigate method; getScreenName maps
     * it to the entered screen.
     */
    private String activityOpened =  "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideStatusBar();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onBackPressed() {
        // The top entry is the current screen, pushed in onResume, so popping it leaves the
        // previous screen on top for pushScreenExitEvent to read.
        if (!AnalyticsConstants.ACTIVITY_STACK.isEmpty()) {
            AnalyticsConstants.ACTIVITY_STACK.pop();
        }
        isInBackwardDirection = true;
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalMethods.resetSessionIdForAnalytics();
        // Each resume restarts the timer, so time spent covers only the latest visible period.
        startTime = GlobalMethods.getCurrentTimeStamp();
        pushScreenEnteredEvent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pushScreenExitEvent();
    }

    /**
     * Hide status bar
     */
    public void hideStatusBar() {
        View decorView = getWindow().getDecorView();
        // Hide the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        // The window fullscreen flag is set as well as the decor-view UI flag, so the status bar
        // stays hidden.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Navigation to login activity
     */
    public void navigateToLogin() {
        updateForwardNavigationDetails(LoginActivity.class.getName());

        Intent intent = new Intent(this, LoginActivity.class);
        // The task is cleared, so no earlier screen can be reached with back; the analytics stack
        // is emptied to match.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        AnalyticsConstants.ACTIVITY_STACK.clear();
        finish();
    }

    /**
     * Navigation to embroidery monitor
     */
    void navigateToEmbroideryMonitor() {
        updateForwardNavigationDetails(EmbroideryMonitorActivity.class.getName());
        startActivity(new Intent(this, EmbroideryMonitorActivity.class));
    }

    /**
     * Navigation to design placement
     */
    void navigateToDesignPlacement() {
        updateForwardNavigationDetails(DesignPositioningActivity.class.getName());
        startActivity(new Intent(this, DesignPositioningActivity.class));
    }

    /**
     * Navigation to main menu
     */
    void navigateToMainMenu() {
        updateForwardNavigationDetails(MainMenuActivity.class.getName());
        startActivity(new Intent(this, MainMenuActivity.class));
    }

    /**
     * Navigation to help
     */
    void navigateToHelp() {
        updateForwardNavigationDetails(HelpActivity.class.getName());
        startActivity(new Intent(this, HelpActivity.class));
    }

    /**
     * Navigation to settings
     */
    void navigateToSettings() {
        updateForwardNavigationDetails(SettingsActivity.class.getName());
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Navigate to license
     */
    void navigateToLicenses(String htmlString) {
        updateForwardNavigationDetails(LicenseWebActivity.class.getName());
        startActivity(new Intent(this, LicenseWebActivity.class).putExtra("HTML_STRING", htmlString));
    }

    /***
     * Event Entered in an Activity
     */
    private void pushScreenEnteredEvent(){
        try {
            EventData eventData = new EventData(AnalyticsConstants.Events.viewEntered.toString())
                    .add(AnalyticsConstants.EventParams.fromPushNotification.toString(), false, AnalyticsConstants.DataTypes.BOOLEAN.toString())
                    .add(AnalyticsConstants.EventParams.viewEntered.toString(), getScreenName(getLocalClassName()), AnalyticsConstants.DataTypes.STRING.toString());
            AnalyticsManager.pushData(getApplicationContext(), eventData);

            if (!GlobalMethods.isEmpty(getScreenName(getLocalClassName()))){
                if (!AnalyticsConstants.ACTIVITY_STACK.isEmpty()) {
                    // Stack.remove drops the first matching name, so a screen that is resumed
                    // again moves to the top instead of appearing twice.
                    AnalyticsConstants.ACTIVITY_STACK.remove(getScreenName(getLocalClassName()));
                } //very important to make sure duplicate entries aren't made
                AnalyticsConstants.ACTIVITY_STACK.push(getScreenName(getLocalClassName()));
            }

        }catch (Exception e){e.printStackTrace();}
    }

    /***
     * Event Exited
     */
    private void pushScreenExitEvent(){
        try {
            String screenNameEntered = "";
            // For example, if the user presses back on Settings, onBackPressed pops "Settings" and
            // leaves "EmbroideryMonitor" on top. That name differs from the current screen, so it
            // is popped and reported as entered, and its own onResume pushes it back.
            if (!AnalyticsConstants.ACTIVITY_STACK.empty()){
                if (!AnalyticsConstants.ACTIVITY_STACK.peek().equalsIgnoreCase(getScreenName(getLocalClassName())) && isInBackwardDirection) {
                    screenNameEntered = AnalyticsConstants.ACTIVITY_STACK.pop();
                    isInBackwardDirection = false;
                }else if (isInForwardDirection){
                    screenNameEntered = getScreenName(activityOpened);
                    isInForwardDirection = false;
                }
            }else {
                // With an empty stack, activityOpened is used even when no forward move was
                // recorded.
                screenNameEntered = getScreenName(activityOpened);
            }

            EventData eventData = new EventData(AnalyticsConstants.Events.viewExited.toString())
                                        .add(AnalyticsConstants.EventParams.viewEntered.toString(), screenNameEntered, AnalyticsConstants.DataTypes.STRING.toString())
                                        .add(AnalyticsConstants.EventParams.viewExited.toString(), getScreenName(getLocalClassName()), AnalyticsConstants.DataTypes.STRING.toString())
                                        .add(AnalyticsConstants.EventParams.timeSpentInSecs.toString(), GlobalMethods.getTimeDifferenceInSeconds(startTime, GlobalMethods.getCurrentTimeStamp()), AnalyticsConstants.DataTypes.INTEGER.toString());
            AnalyticsManager.pushData(getApplicationContext(), eventData);

        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Screen Name according to activity
     */
    private String getScreenName(String localClassName) {
        // The substring matches are case-sensitive and are checked in order, so the first match
        // wins. A full name such as "...embroiderymonitor.Activities.LoginActivity" matches only
        // "Login", because its lowercase package part does not match "EmbroideryMonitor". Any name
        // with none of the three substrings, such as DesignPositioningActivity, maps to na.
        if(localClassName.contains("Login"))
            return AnalyticsConstants.ScreenName.Login.toString();
        else if(localClassName.contains("EmbroideryMonitor"))
            return AnalyticsConstants.ScreenName.EmbroideryMonitor.toString();
        else if(localClassName.contains("Settings"))
            return AnalyticsConstants.ScreenName.Settings.toString();
        else
            return AnalyticsConstants.ScreenName.na.toString();
    }

    /**
     * Update Forward navigation to screen details
     */
    private void updateForwardNavigationDetails(String activityOpenedName) {
        // Each navigate method calls this before starting the activity, because the current
        // activity's onPause reads the flags during the switch.
        isInForwardDirection = true;
        activityOpened = activityOpenedName;
    }
}
