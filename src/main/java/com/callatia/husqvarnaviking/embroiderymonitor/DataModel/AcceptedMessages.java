/*
 * Pairs one message id with its parameter strings; Machine builds one of these for each
 * accepted-message entry.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.DataModel;

import java.util.ArrayList;
import java.util.List;

public class AcceptedMessages {
    public String id;
    public List<String> parameters;

    public AcceptedMessages() {
        id = "";
        parameters = new ArrayList<>();
    }

    /**
     * Stores the caller's list itself, not a copy.
     */
    public AcceptedMessages(String id, ArrayList<String> parameters) {
        this.id = id;
        this.parameters = parameters;
    }
}
