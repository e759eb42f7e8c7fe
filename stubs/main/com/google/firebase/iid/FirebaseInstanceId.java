// Stand-in for the push service client (Firebase instance ids): the real library needs a Firebase project and
// Google's servers, which this build cannot reach. The token is made on the device and kept across calls.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Hands out this device's push token.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private String mToken;

    /**
     * The one instance of this process.
     */
    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    /**
     * A completed task whose result holds the token; the token is made on the first call and kept afterwards.
     */
    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (mToken == null) {
            mToken = UUID.randomUUID().toString();
        }
        final String token = mToken;
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
