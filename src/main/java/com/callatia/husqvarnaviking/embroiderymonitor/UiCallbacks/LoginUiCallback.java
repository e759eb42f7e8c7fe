/*
 * Callback contract reporting a login's success, or its failure with a message.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.UiCallbacks;

public interface LoginUiCallback {
    void onLoginSuccess();
    void onLoginError(String message);
}
