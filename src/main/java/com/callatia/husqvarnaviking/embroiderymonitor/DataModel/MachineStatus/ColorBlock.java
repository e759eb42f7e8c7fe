/*
 * Holds one color block of a machine status message, bound by Gson from the JSON keys named in its
 * SerializedName annotations, and used as an element of MachineStatusData's colorBlocks list. Most
 * getters return the stored value unchanged. The stitch count, thread number and felting color
 * getters replace a null with 0 or an empty string and write that default back into the field. The
 * cutting needle getter turns a loosely typed value into an Integer.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.DataModel.MachineStatus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ColorBlock {

    @SerializedName("index")
    @Expose
    private Integer index;
    @SerializedName("id")
    @Expose
    private String id;
    /**
     * The type field starts as an empty string when the object is built through the implicit
     * no-argument constructor, so a message without this key leaves it empty rather than null.
     * setType can still store null.
     */
    @SerializedName("type")
    @Expose
    private String type = "";
    @SerializedName("numStitches")
    @Expose
    private Integer numStitches;
    @SerializedName("stopAfter")
    @Expose
    private Boolean stopAfter;
    @SerializedName("baseBlock")
    @Expose
    private Boolean baseBlock;
    /**
     * Typed as Object, so any JSON value is accepted and returned unconverted.
     */
    @SerializedName("hoopAttachmentNumber")
    @Expose
    private Object hoopAttachmentNumber;
    @SerializedName("threadName")
    @Expose
    private String threadName;
    @SerializedName("threadManufacturer")
    @Expose
    private String threadManufacturer;
    @SerializedName("threadNickname")
    @Expose
    private String threadNickname;
    @SerializedName("threadNumber")
    @Expose
    private String threadNumber;
    /**
     * Kept as Object like hoopAttachmentNumber; getCuttingNeedleNumber below narrows it to an
     * Integer.
     */
    @SerializedName("cuttingNeedleNumber")
    @Expose
    private Object cuttingNeedleNumber;
    @SerializedName("feltingNeedleNumber")
    @Expose
    private Object feltingNeedleNumber;
    @SerializedName("feltingColor")
    @Expose
    private String feltingColor;
    /**
     * Null until it is set or filled from JSON, and getThreadColors returns this same list
     * reference, so callers must handle null.
     */
    @SerializedName("threadColors")
    @Expose
    private List<ThreadColor> threadColors = null;

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getNumStitches() {

        // Writes the 0 default into the field, so after the first call a missing count and an
        // explicit zero look the same.
        if (numStitches == null) {
            numStitches = 0;
        }
        return numStitches;
    }

    public void setNumStitches(Integer numStitches) {
        this.numStitches = numStitches;
    }

    public Boolean getStopAfter() {
        return stopAfter;
    }

    public void setStopAfter(Boolean stopAfter) {
        this.stopAfter = stopAfter;
    }

    public Boolean getBaseBlock() {
        return baseBlock;
    }

    public void setBaseBlock(Boolean baseBlock) {
        this.baseBlock = baseBlock;
    }

    public Object getHoopAttachmentNumber() {
        return hoopAttachmentNumber;
    }

    public void setHoopAttachmentNumber(Object hoopAttachmentNumber) {
        this.hoopAttachmentNumber = hoopAttachmentNumber;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public String getThreadManufacturer() {
        return threadManufacturer;
    }

    public void setThreadManufacturer(String threadManufacturer) {
        this.threadManufacturer = threadManufacturer;
    }

    public String getThreadNickname() {
        return threadNickname;
    }

    public void setThreadNickname(String threadNickname) {
        this.threadNickname = threadNickname;
    }

    public String getThreadNumber() {
        // Replaces null with an empty string and keeps it, so callers can compare or concatenate
        // without a null check.
        if (threadNumber == null) {
            threadNumber = "";
        }
        return threadNumber;
    }

    public void setThreadNumber(String threadNumber) {
        this.threadNumber = threadNumber;
    }

    public List<ThreadColor> getThreadColors() {
        return threadColors;
    }

    public void setThreadColors(List<ThreadColor> threadColors) {
        this.threadColors = threadColors;
    }

    /**
     * Returns 1 for null and for any value that is neither an Integer nor a Double, such as a
     * String or a Long.
     */
    public Integer getCuttingNeedleNumber() {
        if (cuttingNeedleNumber == null) {
            return 1; //Default number
        }

        if (cuttingNeedleNumber instanceof Integer) {
            return ((Integer) cuttingNeedleNumber).intValue();
        } else if (cuttingNeedleNumber instanceof Double) {
            return ((Double) cuttingNeedleNumber).intValue();
        }
        else {
            return 1; //Default number
        }
    }

    public void setCuttingNeedleNumber(Object cuttingNeedleNumber) {
        this.cuttingNeedleNumber = cuttingNeedleNumber;
    }

    public Object getFeltingNeedleNumber() {
        return feltingNeedleNumber;
    }

    public void setFeltingNeedleNumber(Object feltingNeedleNumber) {
        this.feltingNeedleNumber = feltingNeedleNumber;
    }

    public String getFeltingColor() {
        // Uses the same stored empty-string default as getThreadNumber.
        if (feltingColor == null) {
            feltingColor = "";
        }
        return feltingColor;
    }

    public void setFeltingColor(String feltingColor) {
        this.feltingColor = feltingColor;
    }

}
