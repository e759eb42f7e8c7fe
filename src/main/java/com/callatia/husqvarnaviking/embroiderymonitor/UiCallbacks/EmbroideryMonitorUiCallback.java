/*
 * Callback contract through which monitor code hands results to its screen: available machines,
 * display-ready status data, or an error code and message. It also carries commands to set the
 * current colour block, reset progress, clear block heights, update stitch details, record the
 * last mode and hide the block list.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.UiCallbacks;

import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.AvailableMachineData;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.MachineStatus.MachineStatusData;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.MachineStatus.MachineStatusDataForUi;

import java.util.List;

public interface EmbroideryMonitorUiCallback {
    void onMachineListReceived(List<AvailableMachineData> machines);
    void onMachineStatusError(int code, String message);
    void onMachineStatusReceived(MachineStatusDataForUi machineStatusDataForUi);
    void setCurrentColorBlockId(MachineStatusData machineStatusData);
    void resetAllProgress();
    void clearColorBlockHeight();
    void updateStitchDetailsBlock(MachineStatusDataForUi machineStatusDataForUi);
    void setLastShownMachineMode(String mode);
    void hideColorblockList();
}
