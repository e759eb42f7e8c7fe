/*
 * Callback contract for reporting a received machine list, a status error with code and message,
 * and whether sending an image succeeded.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.UiCallbacks;

import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.Machine;

import java.util.List;

public interface DesignPlacementUICallback {
    void onMachineListReceived(List<Machine> machine);
    void onMachineStatusError(int statusCode, String errorMessage);
    void onSendImageToClientResult(Boolean responseStatus, Machine machine);
}
