/*
 * Callback contract for a toggled switch with its type and state, a web link, logout and HTML
 * licences.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.UiCallbacks;

import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;

public interface SettingsUiCallback {
    void onSwitchSettingChanged(Constants.SwitchType switchType, boolean checkedState);
    void onWebUrlClicked(String url);
    void onLogoutClicked();
    void onLicensesClicked(String html);
}
