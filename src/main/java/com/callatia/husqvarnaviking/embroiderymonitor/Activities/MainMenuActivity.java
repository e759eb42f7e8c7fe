/*
 * Main menu that routes to design placement, the embroidery monitor, settings and help, guarded by
 * a login check and a delayed network check. Every button disables all four before navigating so a
 * second tap cannot open another screen, and onResume enables them again when the user comes back.
 * Design placement first needs camera permission: without it the button asks for it on API 23 and
 * above, and a grant in onRequestPermissionsResult navigates there.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.PermissionChecker;

import com.callatia.husqvarnaviking.embroiderymonitor.ClickListeners.OneClickListener;
import com.callatia.husqvarnaviking.embroiderymonitor.Presenters.DesignPlacementPresenter;
import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;

public class MainMenuActivity extends BaseActivity {

    private LinearLayout mDesignPlacementButton, mEmbroideryMonitorButton, mSettingsButton, mHelpButton;

    private DesignPlacementPresenter designPositioningPresenter;

    private boolean isNetworkErrorShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        designPositioningPresenter = new DesignPlacementPresenter();
        initViews();
        // Schedules a check about one second later instead of testing the network right away.
        checkInternetConnection();
        // Sends the user to the login screen when no stored login exists.
        checkIfUserAlreadyLoggedIn();
    }

    private void initViews(){

        mDesignPlacementButton = findViewById(R.id.designPlacementLayoutButton);
        mEmbroideryMonitorButton = findViewById(R.id.embroideryMonitorLayoutButton);
        mSettingsButton = findViewById(R.id.settings_button);
        mHelpButton = findViewById(R.id.help_button);

        mDesignPlacementButton.setOnClickListener(new OneClickListener() {
            @Override
            public void onSingleClick(View v) {

                // Below API 23 with no camera access, the tap does nothing.
                if ( !hasAccessToCamera() ) {

                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                        requestCameraPermissionAPI23AndAbove();
                    }

                } else {
                    disableButtons();
                    navigateToDesignPlacement();
                }

            }
        });

        mEmbroideryMonitorButton.setOnClickListener(new OneClickListener() {
            @Override
            public void onSingleClick(View v) {
                disableButtons();
                navigateToEmbroideryMonitor();
            }
        });

        mSettingsButton.setOnClickListener(new OneClickListener() {
            @Override
            public void onSingleClick(View v) {
                disableButtons();
                navigateToSettings();
            }
        });

        mHelpButton.setOnClickListener(new OneClickListener() {
            @Override
            public void onSingleClick(View v) {
                disableButtons();
                navigateToHelp();
            }
        });

    }

    /**
     * Called before each navigation so a second tap cannot start another screen while the first
     * one opens.
     */
    private void disableButtons(){
        mDesignPlacementButton.setEnabled(false);
        mEmbroideryMonitorButton.setEnabled(false);
        mSettingsButton.setEnabled(false);
        mHelpButton.setEnabled(false);
    }

    private void enableButtons(){
        mDesignPlacementButton.setEnabled(true);
        mEmbroideryMonitorButton.setEnabled(true);
        mSettingsButton.setEnabled(true);
        mHelpButton.setEnabled(true);
    }

    private void checkIfUserAlreadyLoggedIn() {
        if ( !designPositioningPresenter.isUserAlreadyLoggedIn(getApplicationContext()) ) {
            navigateToLogin();
        }
    }

    private void checkInternetConnection() {
        // The Handler is created on the main thread, so the runnable runs there after 1000 ms;
        // runOnUiThread then runs the check immediately.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        boolean isNetworkConnected = GlobalMethods.isConnectedToNetwork(getApplicationContext());

                        if ( !isNetworkConnected ) {
                            // Show Retry Popup
                            if ( !isNetworkErrorShown ) {
                                isNetworkErrorShown = true;
                                // Skips the popup if the activity is closing, since a dialog needs
                                // a live window.
                                if ( !isFinishing() ) {
                                    designPositioningPresenter.showErrorPopup(MainMenuActivity.this, getString(R.string.failed_to_communicate_with_server), true);
                                }
                            }

                        }

                    }
                });
            }
        }, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the buttons that were disabled before navigating away.
        enableButtons();
    }

    private boolean hasAccessToCamera() {
        return PermissionChecker.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestCameraPermissionAPI23AndAbove() {
        // The request code must match the check in onRequestPermissionsResult.
        requestPermissions(new String[]{Manifest.permission.CAMERA}, Constants.REQUEST_CAMERA_PREMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if ( requestCode == Constants.REQUEST_CAMERA_PREMISSION ) {
            // An empty result array means the request ended without an answer, so nothing happens.
            if ( grantResults.length < 1 ) {
                return;
            }

            if ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                // Navigates straight to design placement on a grant, without waiting for another
                // tap.
                navigateToDesignPlacement();
            }
        }
    }

}
