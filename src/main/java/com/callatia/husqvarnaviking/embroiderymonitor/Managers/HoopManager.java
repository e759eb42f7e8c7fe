/*
 * Loads hoop and machine compatibility tables from a JSON asset and uses them to decide which
 * reported machines can receive the selected hoop's background image. initLoadHoopsFromLocalJSON
 * builds the tables that getAvailableMachines later takes as a parameter. getAvailableMachines
 * marks each machine available or tags it with NON_COMPAT_HOOP or NON_COMPAT_MACHINE, then orders
 * the available ones first. A machine qualifies only if it accepts load-embedded-hoop-background
 * with hoop-id and jpg-data-in-base64, and its local entry lists the selected hoop's id for the
 * brand the app is running as.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Managers;

import android.content.Context;

import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.AcceptedMessages;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.Brand;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.Hoop;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.LocalJSONHoopMachineData;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.Machine;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.PopupType;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HoopManager {
    /**
     * -- Initial load of Hoop and Machine JSON data and returning the data to the caller
     */
    public LocalJSONHoopMachineData initLoadHoopsFromLocalJSON(Context context) {
        LocalJSONHoopMachineData localJSONHoopMachineData = new LocalJSONHoopMachineData();

        try {
            String jsonData = GlobalMethods.loadJSONFromAsset(context);
            // The root must hold arrays under hv-hoops, pfaff-hoops and machines. Malformed text
            // or a missing key throws JSONException before any field is assigned, so the caller
            // then gets the object with none of the three lists set here.
            JSONObject jsonObject = new JSONObject(jsonData);

            JSONArray hvHoopsArray = jsonObject.getJSONArray("hv-hoops");
            JSONArray pfaffHoopsArray = jsonObject.getJSONArray("pfaff-hoops");
            JSONArray machinesArray = jsonObject.getJSONArray("machines");

            // The array's key is passed to every Hoop so each one knows which brand list it was
            // read from.
            localJSONHoopMachineData.hoopsHusqvarnaViking = getHoopFromJSON(hvHoopsArray, "hv-hoops");
            localJSONHoopMachineData.hoopsPFAFF = getHoopFromJSON(pfaffHoopsArray, "pfaff-hoops");
            localJSONHoopMachineData.machineSupportingData = getMachinesFromJSON(machinesArray);
            return localJSONHoopMachineData;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return localJSONHoopMachineData;
    }

    /* ------- JSON PARSERS for Hoops Support -------- */

    private ArrayList<Hoop> getHoopFromJSON(JSONArray jsonArray, String key) {
        ArrayList<Hoop> listData = new ArrayList<>();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                // A bad element ends the loop: the JSONException is caught below and the hoops
                // parsed so far are returned, so a failure at index 3 yields elements 0 to 2.
                listData.add(new Hoop(jsonArray.getJSONObject(i), key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listData;
    }

    private ArrayList<Machine> getMachinesFromJSON(JSONArray jsonArray) {
        ArrayList<Machine> listData = new ArrayList<>();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                // Same partial-result rule as the hoop parser: parsing stops at the first element
                // that throws, and the machines read before it are kept.
                listData.add(new Machine(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listData;
    }

    /**
     * -- CallatiaMessageClient availability calculation:
     * - If machine contains a accepted message "load-embedded-hoop-background"
     * and the current selected hoop is supported by the currently avail. machine.
     * - Accepted messages contains "jpg-data-in-base64" and "hoop-id" Parameters
     */
    public List<Machine> getAvailableMachines(List<Machine> machines, LocalJSONHoopMachineData localJSONHoopMachineData, Hoop currentSelectedHoop) {
        // Always returns a non-null list; null input gives an empty one, and every input machine
        // gets exactly one of the three outcomes below.
        List<Machine> calculatedAvilableMachines = new ArrayList<>();
        if (machines != null) {
            for (Machine machine : machines) {
                // Lets calcuate that we have the support for querying the designEmbeddedBackground
                if (haveAcceptedMessageForDesignPlacement(machine)) {
                    // Does the machine need the hoop, is the hoops supported by the machine?
                    if (machineIsSupportingCurrentHoop(machine, localJSONHoopMachineData, currentSelectedHoop)) {
                        calculatedAvilableMachines.add(machine.setMachineStatusAndAvailability(true, null));
                    } else {
                        calculatedAvilableMachines.add(machine.setMachineStatusAndAvailability(false, PopupType.NON_COMPAT_HOOP));
                    }
                } else {
                    calculatedAvilableMachines.add(machine.setMachineStatusAndAvailability(false, PopupType.NON_COMPAT_MACHINE));
                }
            }

            // Sort the machines based on availability - the available ones first
            if (!calculatedAvilableMachines.isEmpty()) {
                Collections.sort(calculatedAvilableMachines, new Comparator<Machine>() {
                    @Override
                    public int compare(Machine o1, Machine o2) {
                        // The reversed argument order puts true before false. Collections.sort is
                        // stable, so [A unavailable, B available, C available] becomes [B, C, A],
                        // with each group in input order.
                        return Boolean.compare(o2.getAvailable(), o1.getAvailable());
                    }
                });
            }
        }
        return calculatedAvilableMachines;
    }

    /**
     * -- Lets calcuate if we have the support for querying the designEmbeddedBackground
     * - If found lets return true
     */
    private boolean haveAcceptedMessageForDesignPlacement(Machine machine) {
        // The list is iterated directly and so must not be null; an empty list gives false.
        List<AcceptedMessages> acceptedMessage = machine.getAcceptedMessages();
        for (AcceptedMessages message : acceptedMessage) {
            // All three conditions must hold for the same message; a message with the right id but
            // missing either parameter does not count.
            if (message.id.equals("load-embedded-hoop-background") &&
                    message.parameters.contains("hoop-id") &&
                    message.parameters.contains("jpg-data-in-base64")) {
                return true;
            }
        }
        return false;
    }

    /**
     * -- Lets get and compare the current supported hoops from the machine
     * with the the currently used hoop.
     */
    private boolean machineIsSupportingCurrentHoop(Machine machine, LocalJSONHoopMachineData localJSONHoopMachineData, Hoop currentSelectedHoop) {
        Machine currentMachine = getCurrentMachine(machine.getProductIdentifier(), localJSONHoopMachineData);
        Hoop currentHoop = getCurrentHoopInBrand(machine.getProductBrand(), localJSONHoopMachineData, currentSelectedHoop);
        // The hoop id is compared as a string with the machine's supported identifiers, so hoop id
        // 12 must appear there as "12". A failed machine or hoop lookup returns false, which the
        // caller reports as NON_COMPAT_HOOP.
        if (currentMachine != null && currentHoop != null && currentMachine.getSupportedHoopIdentifiers().contains(String.valueOf(currentHoop.getId()))) {
            return true;
        }
        return false;
    }

    private Machine getCurrentMachine(String machineIdentifier, LocalJSONHoopMachineData localJSONHoopMachineData) {
        if (localJSONHoopMachineData.machineSupportingData != null) {
            for (Machine machine : localJSONHoopMachineData.machineSupportingData) {
                // The first local entry with an equal product identifier wins; null is returned
                // when none matches or the list is null.
                if (machine.getProductIdentifier().equals(machineIdentifier)) {
                    return machine;
                }
            }
        }
        return null;
    }

    private Hoop getCurrentHoopInBrand(Brand brand, LocalJSONHoopMachineData localJSONHoopMachineData, Hoop currentSelectedHoop) {
        List<Hoop> hoops = new ArrayList<>();
        // A hoop list is chosen only when the machine's brand matches the brand the app runs as. A
        // machine of the other brand keeps the empty list, gets null back and is therefore
        // reported as NON_COMPAT_HOOP.
        if (GlobalMethods.inPfaff() && brand.equals(Brand.PFAFF)) {
            hoops = localJSONHoopMachineData.hoopsPFAFF;
        } else if (!GlobalMethods.inPfaff() && brand.equals(Brand.HV)) {
            hoops = localJSONHoopMachineData.hoopsHusqvarnaViking;
        }

        // Loop through the hoops and find the current hoop
        if (hoops != null && !hoops.isEmpty()) {
            for (Hoop hoop : hoops) {
                // Matching is by id, and the returned object is the entry from the local JSON, not
                // currentSelectedHoop itself.
                if (hoop.getId() == currentSelectedHoop.getId()) {
                    return hoop;
                }
            }
        }
        return null;
    }
}
