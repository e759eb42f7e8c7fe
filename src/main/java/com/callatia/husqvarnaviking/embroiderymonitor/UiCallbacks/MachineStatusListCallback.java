/*
 * Lets a status list look up a colour block's height by name.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.UiCallbacks;

public interface MachineStatusListCallback {
    Integer getColorBlockHeight(String colorBlockName);
}
