package com.callatia.husqvarnaviking.embroiderymonitor.Camera;

/**
 * Told whether a picture can be taken: true once preview frames arrive, false when the camera stops.
 */
public interface CameraAvailabilityListener {
    void toggleCameraButton(boolean status);
}
