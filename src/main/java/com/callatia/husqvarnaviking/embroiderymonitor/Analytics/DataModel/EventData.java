package com.callatia.husqvarnaviking.embroiderymonitor.Analytics.DataModel;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

/**
 * One usage event: its name and its typed parameters, in the order they were added.
 */
public class EventData {

    private final String mEventName;
    private final List<Dictionary<String, Object>> mParameters = new ArrayList<>();

    public EventData(String eventName) {
        mEventName = eventName;
    }

    /**
     * Adds a parameter; a null value throws NullPointerException. Returns this for chaining.
     */
    public EventData add(String name, Object value, String dataType) {
        Dictionary<String, Object> parameter = new Hashtable<>();
        parameter.put("name", name);
        parameter.put("value", value);
        parameter.put("type", dataType);
        mParameters.add(parameter);
        return this;
    }

    public String getEventName() {
        return mEventName;
    }

    public List<Dictionary<String, Object>> getParameters() {
        return mParameters;
    }
}
