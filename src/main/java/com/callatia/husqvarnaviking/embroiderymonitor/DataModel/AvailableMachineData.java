package com.callatia.husqvarnaviking.embroiderymonitor.DataModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson mapping of one client entry. Field initializers act as defaults for keys absent from the
 * JSON, but an explicit JSON null overwrites them with null.
 */
public class AvailableMachineData {

    @SerializedName("timestamp")
    @Expose
    private String timestamp = "";
    @SerializedName("updated")
    @Expose
    private long updated = 0;
    @SerializedName("timeLimit")
    @Expose
    private long timeLimit = 0;
    /**
     * The JSON key is "clientId", not "machineId"; renaming the Java field keeps the wire name,
     * while changing the annotation breaks parsing.
     */
    @SerializedName("clientId")
    @Expose
    private String machineId = "";
    @SerializedName("userId")
    @Expose
    private String userId = "";
    @SerializedName("productId")
    @Expose
    private String productId = "";
    /**
     * The JSON key is "name".
     */
    @SerializedName("name")
    @Expose
    private String machineName = "";
    /**
     * The JSON key is "clientUser".
     */
    @SerializedName("clientUser")
    @Expose
    private String machineUser = "";
    @SerializedName("fullKey")
    @Expose
    private String fullKey = "";

    /**
     * Boxed Boolean, so this getter can return null when the JSON holds null.
     */
    @SerializedName("updatedWithinTimeLimit")
    @Expose
    private Boolean updatedWithinTimeLimit = false;
    @SerializedName("clientType")
    @Expose
    private String clientType = "";
    /**
     * Raw List: elements are whatever Gson builds for untyped JSON, not AcceptedMessages objects,
     * so callers must cast each element themselves.
     */
    @SerializedName("acceptedMessages")
    @Expose
    private List acceptedMessages = new ArrayList();
    @SerializedName("online")
    @Expose
    private Boolean online = false;

    /**
     * @return The timestamp
     */
    public String getTimestamp() {
        return timestamp;
    }

    /**
     * @param timestamp The timestamp
     */
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @return The updated
     */
    public long getUpdated() {
        return updated;
    }

    /**
     * @param updated The updated
     */
    public void setUpdated(long updated) {
        this.updated = updated;
    }

    /**
     * @return The timeLimit
     */
    public long getTimeLimit() {
        return timeLimit;
    }

    /**
     * @param timeLimit The timeLimit
     */
    public void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }

    /**
     * @return The machineId
     */
    public String getMachineId() {
        return machineId;
    }

    /**
     * @param machineId The clientId
     */
    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    /**
     * @return The userId
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @param userId The userId
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @return The productId
     */
    public String getProductId() {
        return productId;
    }

    /**
     * @param productId The productId
     */
    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * @return The name
     */
    public String getMachineName() {
        return machineName;
    }

    /**
     * @param machineName The name
     */
    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    /**
     * @return The clientUser
     */
    public String getMachineUser() {
        return machineUser;
    }

    /**
     * @param machineUser The clientUser
     */
    public void setMachineUser(String machineUser) {
        this.machineUser = machineUser;
    }

    /**
     * @return The fullKey
     */
    public String getFullKey() {
        return fullKey;
    }

    /**
     * @param fullKey The fullKey
     */
    public void setFullKey(String fullKey) {
        this.fullKey = fullKey;
    }

    /**
     * @return The updatedWithinTimeLimit
     */
    public Boolean getUpdatedWithinTimeLimit() {
        return updatedWithinTimeLimit;
    }

    /**
     * @param updatedWithinTimeLimit The updatedWithinTimeLimit
     */
    public void setUpdatedWithinTimeLimit(Boolean updatedWithinTimeLimit) {
        this.updatedWithinTimeLimit = updatedWithinTimeLimit;
    }

    /**
     * @return The clientType
     */
    public String getClientType() {
        return clientType;
    }

    /**
     * @param clientType The clientType
     */
    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    /**
     * @return The acceptedMessages
     */
    public List getAcceptedMessages() {
        return acceptedMessages;
    }

    /**
     * @param acceptedMessages The acceptedMessages
     */
    public void setAcceptedMessages(List acceptedMessages) {
        this.acceptedMessages = acceptedMessages;
    }

    /**
     * @return The online
     */
    public Boolean getOnline() {
        return online;
    }

    /**
     * @param online The online
     */
    public void setOnline(Boolean online) {
        this.online = online;
    }
}
