/*
 * Builds the status request for one machine. The machine id forms the end of the URL and the
 * session token goes in a header.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequestModel;

import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequest;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;

import java.util.Dictionary;

public class MachineStatusRequest {
    private String sessionToken;

    private String getSessionToken() {
        return sessionToken;
    }

    public MachineStatusRequest setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
        return this;
    }

    private String machineId;

    private String getMachineId() {
        return machineId;
    }

    public MachineStatusRequest setMachineId(String machineId) {
        this.machineId = machineId;
        return this;
    }


    /**
     * Checks both inputs before building, machine id first. Null and empty strings alike are
     * rejected with a plain Exception.
     */
    public NetworkRequest build() throws Exception {
        if (getMachineId() == null || getMachineId().isEmpty()) {
            throw new Exception("Machine id cannot be null");
        }

        if (getSessionToken() == null || getSessionToken().isEmpty()) {
            throw new Exception("Session token cannot be null");
        }

        NetworkRequest networkRequest = new NetworkRequest();
        // The id is appended exactly as it is, with no separator or encoding added. For example,
        // the constant followed by id 42 gives the constant with 42 at its end.
        String updatedUrl = Constants.MACHINE_STATUS_URLS.concat(getMachineId());
        networkRequest.setUrl(updatedUrl);
        Dictionary<String, String> headers = GlobalMethods.getNetworkHeaders();
        headers.put("Session-Token", getSessionToken());
        networkRequest.setHeader(headers);
        return networkRequest;
    }
}
