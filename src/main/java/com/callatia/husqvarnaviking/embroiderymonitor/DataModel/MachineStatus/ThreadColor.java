/*
 * Holds one entry of a ColorBlock's threadColors list, bound by Gson from the keys id, threadColor
 * and threadFraction.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.DataModel.MachineStatus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ThreadColor {

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("threadColor")
    @Expose
    private String threadColor;
    /**
     * Like id and threadColor, this field is returned raw by its getter, so it is null when its
     * key is missing from the JSON.
     */
    @SerializedName("threadFraction")
    @Expose
    private Integer threadFraction;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getThreadColor() {
        return threadColor;
    }

    public void setThreadColor(String threadColor) {
        this.threadColor = threadColor;
    }

    public Integer getThreadFraction() {
        return threadFraction;
    }

    public void setThreadFraction(Integer threadFraction) {
        this.threadFraction = threadFraction;
    }
}
