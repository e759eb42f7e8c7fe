/*
 * Settings screen that lists its options in a RecyclerView and acts on the choices the list
 * reports back. SettingsPresenter builds the option data and performs logout, web redirects and
 * push-token work. The adapter receives this activity, which implements SettingsUiCallback, and
 * the callback methods below react when the user taps or toggles an option.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callatia.husqvarnaviking.embroiderymonitor.Adapters.SettingOptionsRecycleViewAdapter;
import com.callatia.husqvarnaviking.embroiderymonitor.Analytics.AnalyticsConstants;
import com.callatia.husqvarnaviking.embroiderymonitor.Analytics.AnalyticsManager;
import com.callatia.husqvarnaviking.embroiderymonitor.Analytics.DataModel.EventData;
import com.callatia.husqvarnaviking.embroiderymonitor.Presenters.SettingsPresenter;
import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.callatia.husqvarnaviking.embroiderymonitor.UiCallbacks.SettingsUiCallback;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.AppPreferences;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;

public class SettingsActivity extends BaseActivity implements SettingsUiCallback {

    private SettingsPresenter settingsPresenter;

    private ImageView ivBack;
    private RecyclerView rvSettingOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Runs before initViews because initRecyclerView asks the presenter for the option data.
        initObjects();
        initViews();
    }

    private void initViews() {
        ivBack = findViewById(R.id.ivBack);
        rvSettingOptions = findViewById(R.id.rvSettingOptions);
        initRecyclerView();
        addUiListeners();
    }

    private void initObjects() {
        settingsPresenter = new SettingsPresenter();
    }

    private void initRecyclerView() {
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        rvSettingOptions.setLayoutManager(layoutManager);
        // Passes this activity, which implements SettingsUiCallback, together with the option list
        // the presenter generates.
        SettingOptionsRecycleViewAdapter settingOptionsRecycleViewAdapter = new SettingOptionsRecycleViewAdapter(this, settingsPresenter.generateSettingOptionsData(getApplicationContext()));
        rvSettingOptions.setAdapter(settingOptionsRecycleViewAdapter);
    }

    private void addUiListeners() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon acts the same as the system back action.
                onBackPressed();
            }
        });
    }

    @Override
    public void onLogoutClicked() {
        // Logout goes through a confirmation dialog from the presenter rather than happening
        // immediately.
        settingsPresenter.showLogoutConfirmationDialog(this);
    }

    @Override
    public void onWebUrlClicked(String url) {
        settingsPresenter.redirectToWebView(getApplicationContext(), url);
    }

    @Override
    public void onLicensesClicked(String html) {
        navigateToLicenses(html);
    }

    @Override
    public void onSwitchSettingChanged(Constants.SwitchType settingType, boolean isChecked) {
        // A null type is ignored, and any type other than the two handled below changes nothing.
        if ( settingType != null ) {
            if ( settingType == Constants.SwitchType.ANONYMOUS_DATA ) {
                // Only stores the choice; no token or analytics work follows for this switch.
                AppPreferences.saveAllowAnonymousDataSetting(getApplicationContext(), isChecked);
            } else if ( settingType == Constants.SwitchType.NOTIFICATION ) {
                AppPreferences.saveAllowNotificationSetting(getApplicationContext(), isChecked);
                // Turning notifications off unregisters the push token; turning them on fetches a
                // token from FCM and registers it.
                if ( !isChecked ) {
                    // Unregister from FCM
                    settingsPresenter.unregisterPushToken(getApplicationContext());
                } else {
                    // Fetch Token from FCM and Register
                    settingsPresenter.getPushTokenFromFCM(getApplicationContext());
                }

                // Logs the change with an enabled parameter of type BOOLEAN; a failure is printed
                // and ignored, so the saved setting and token work still stand.
                try {
                    AnalyticsManager.pushData(
                            getApplicationContext(),
                            new EventData(
                                    AnalyticsConstants.Events.pushNotificationsChanged.toString()
                            ).add(
                                    AnalyticsConstants.EventParams.enabled.toString(),
                                    isChecked,
                                    AnalyticsConstants.DataTypes.BOOLEAN.toString()
                            )
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

}
