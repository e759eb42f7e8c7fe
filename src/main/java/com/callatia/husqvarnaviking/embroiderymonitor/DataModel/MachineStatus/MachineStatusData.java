/*
 * Holds a machine status message as Gson binds it from JSON: machine identity, mode and state, a
 * time value, the design name and stitch counters, an estimated time to the next stop, an image
 * field, and the design's list of ColorBlock entries. Almost every getter returns its field
 * untouched, so a missing key reads as null. The exceptions are getColorBlockType, which swaps
 * null for an empty string, and the primitive time, which reads 0 when absent.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.DataModel.MachineStatus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MachineStatusData {

    @SerializedName("machineId")
    @Expose
    private String machineId;
    /**
     * Typed as Object, so whatever JSON value arrives, whether string, number or null, is stored
     * and returned unconverted.
     */
    @SerializedName("machineName")
    @Expose
    private Object machineName;
    @SerializedName("mode")
    @Expose
    private String mode;
    /**
     * A primitive long, so a message without this key leaves it at 0 instead of null.
     */
    @SerializedName("time")
    @Expose
    private long time;
    @SerializedName("currentState")
    @Expose
    private String currentState;
    @SerializedName("designName")
    @Expose
    private String designName;
    /**
     * This and the stitch counter fields below are boxed Integers that may be null, so unboxing
     * them without a check throws a NullPointerException.
     */
    @SerializedName("designNumStitches")
    @Expose
    private Integer designNumStitches;
    @SerializedName("designStitchNumber")
    @Expose
    private Integer designStitchNumber;
    @SerializedName("colorBlockStitchNumber")
    @Expose
    private Integer colorBlockStitchNumber;
    @SerializedName("colorBlockId")
    @Expose
    private String colorBlockId;
    @SerializedName("colorBlockType")
    @Expose
    private String colorBlockType;

    public String getColorBlockType() {
        // Stores the empty-string default back into the field on the first read, unlike
        // getColorBlockId, which can return null.
        if (colorBlockType == null) {
            colorBlockType = "";
        }
        return colorBlockType;
    }

    public void setColorBlockType(String colorBlockType) {
        this.colorBlockType = colorBlockType;
    }

    /**
     * The getter comes before its field, which Java allows. It returns the boxed value, so a
     * missing key yields null rather than false.
     */
    public Boolean getColorBlockListMonochrome() {
        return colorBlockListMonochrome;
    }

    public void setColorBlockListMonochrome(Boolean colorBlockListMonochrome) {
        this.colorBlockListMonochrome = colorBlockListMonochrome;
    }

    @SerializedName("estimatedTimeToNextStopInSeconds")
    @Expose
    private Integer estimatedTimeToNextStopInSeconds;
    /**
     * Object like machineName; nothing in this class decodes or converts its content.
     */
    @SerializedName("designImagePng")
    @Expose
    private Object designImagePng;
    @SerializedName("colorBlockListMonochrome")
    @Expose
    private Boolean colorBlockListMonochrome;
    /**
     * Null when the JSON has no colorBlocks key. getColorBlocks returns this list itself, so
     * changes made through the returned list show up here.
     */
    @SerializedName("colorBlocks")
    @Expose
    private List<ColorBlock> colorBlocks = null;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getCurrentState() {
        return currentState;
    }

    public void setCurrentState(String currentState) {
        this.currentState = currentState;
    }

    public String getDesignName() {
        return designName;
    }

    public void setDesignName(String designName) {
        this.designName = designName;
    }

    public Integer getDesignNumStitches() {
        return designNumStitches;
    }

    public void setDesignNumStitches(Integer designNumStitches) {
        this.designNumStitches = designNumStitches;
    }

    public String getColorBlockId() {
        return colorBlockId;
    }

    public void setColorBlockId(String colorBlockId) {
        this.colorBlockId = colorBlockId;
    }

    public Integer getDesignStitchNumber() {
        return designStitchNumber;
    }

    public void setDesignStitchNumber(Integer designStitchNumber) {
        this.designStitchNumber = designStitchNumber;
    }

    public Integer getColorBlockStitchNumber() {
        return colorBlockStitchNumber;
    }

    public void setColorBlockStitchNumber(Integer colorBlockStitchNumber) {
        this.colorBlockStitchNumber = colorBlockStitchNumber;
    }

    public Integer getEstimatedTimeToNextStopInSeconds() {
        return estimatedTimeToNextStopInSeconds;
    }

    public void setEstimatedTimeToNextStopInSeconds(Integer estimatedTimeToNextStopInSeconds) {
        this.estimatedTimeToNextStopInSeconds = estimatedTimeToNextStopInSeconds;
    }

    public Object getDesignImagePng() {
        return designImagePng;
    }

    public void setDesignImagePng(Object designImagePng) {
        this.designImagePng = designImagePng;
    }

    public List<ColorBlock> getColorBlocks() {
        return colorBlocks;
    }

    public void setColorBlocks(List<ColorBlock> colorBlocks) {
        this.colorBlocks = colorBlocks;
    }

    public Object getMachineName() {
        return machineName;
    }

    public void setMachineName(Object machineName) {
        this.machineName = machineName;
    }
}
