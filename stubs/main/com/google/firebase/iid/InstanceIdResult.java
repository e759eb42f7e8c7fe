// Stand-in for the push service client (Firebase instance ids): the result of FirebaseInstanceId.getInstanceId().
package com.google.firebase.iid;

/**
 * The push token of this device.
 */
public interface InstanceIdResult {
    String getToken();
}
