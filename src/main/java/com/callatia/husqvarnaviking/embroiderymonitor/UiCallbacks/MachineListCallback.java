/*
 * Callback contract for a tapped machine, tapped settings, and starting the machine status task.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.UiCallbacks;

import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.AvailableMachineData;

public interface MachineListCallback {
    void onMachineClicked(AvailableMachineData machineData);
    void onSettingsClicked();
    void startMachineStatusTask();
}
