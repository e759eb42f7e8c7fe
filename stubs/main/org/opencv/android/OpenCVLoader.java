// Stand-in for OpenCV's Android loader: loads the native library of the desktop OpenCV (org.openpnp:opencv) instead
// of the Android one.
package org.opencv.android;

/**
 * Loads OpenCV's native library.
 */
public class OpenCVLoader {

    /**
     * Loads the library packaged for this machine; false when it cannot be loaded.
     */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }
}
