// Stand-in for the push service client (Firebase messaging): one push message and its data payload.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message carrying key/value data.
 */
public class RemoteMessage {

    private final Map<String, String> mData;

    public RemoteMessage(Map<String, String> data) {
        mData = new HashMap<>(data);
    }

    /**
     * The message's data payload.
     */
    public Map<String, String> getData() {
        return mData;
    }
}
