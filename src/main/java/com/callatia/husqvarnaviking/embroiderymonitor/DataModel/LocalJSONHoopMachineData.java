/*
 * Container for per-brand hoop lists and machine entries; each list starts out empty.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.DataModel;

import java.util.ArrayList;
import java.util.List;

public class LocalJSONHoopMachineData {
    public List<Hoop> hoopsHusqvarnaViking = new ArrayList<>();
    public List<Hoop> hoopsPFAFF = new ArrayList<>();
    public List<Machine> machineSupportingData = new ArrayList<>();
}
