package com.callatia.husqvarnaviking.embroiderymonitor.Camera;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;

import java.io.IOException;

/**
 * Runs the camera preview for design placement inside a container view and keeps the latest preview frame, which
 * getCapturedPhoto hands out as the taken picture.
 */
@SuppressWarnings("deprecation")
public class DesignPositioningCameraManager implements Camera.PreviewCallback, SurfaceHolder.Callback {

    static {
        // The captured picture becomes an OpenCV Mat, which needs OpenCV's native library.
        OpenCVLoader.initDebug();
    }

    private final Activity mActivity;
    private final LinearLayout mPreviewContainer;
    private final Constants.CameraPosition mCameraPosition;
    private CameraAvailabilityListener mCameraAvailabilityListener;
    private Camera mCamera;
    private SurfaceView mPreviewView;
    private int mCameraOrientation;
    private byte[] mLastFrame;
    private int mFrameWidth;
    private int mFrameHeight;

    public DesignPositioningCameraManager(Activity activity, LinearLayout previewContainer, Constants.CameraPosition cameraPosition) {
        mActivity = activity;
        mPreviewContainer = previewContainer;
        mCameraPosition = cameraPosition;
    }

    public void setCameraAvailablityListener(CameraAvailabilityListener cameraAvailabilityListener) {
        mCameraAvailabilityListener = cameraAvailabilityListener;
    }

    /**
     * Opens the camera facing the chosen way and starts its preview in the container. Does nothing while the camera
     * runs or when there is no such camera.
     */
    public void startCamera() {
        if (mCamera != null) {
            return;
        }
        int facing = mCameraPosition == Constants.CameraPosition.Front
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int cameraId = 0; cameraId < Camera.getNumberOfCameras() && mCamera == null; cameraId++) {
            Camera.getCameraInfo(cameraId, cameraInfo);
            if (cameraInfo.facing == facing) {
                try {
                    mCamera = Camera.open(cameraId);
                    mCameraOrientation = cameraInfo.orientation;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        if (mCamera == null) {
            return;
        }
        mLastFrame = null;
        Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
        mFrameWidth = previewSize.width;
        mFrameHeight = previewSize.height;
        // The screen is portrait, so the preview turns by the sensor's own orientation.
        mCamera.setDisplayOrientation(mCameraOrientation);
        mCamera.setPreviewCallback(this);
        mPreviewView = new SurfaceView(mActivity);
        mPreviewView.getHolder().addCallback(this);
        mPreviewContainer.addView(mPreviewView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Started before the surface exists; surfaceCreated hands the surface over once.
        mCamera.startPreview();
    }

    /**
     * Stops the preview, releases the camera and tells the listener no picture can be taken.
     */
    public void stopCamera() {
        if (mCamera == null) {
            return;
        }
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
        mPreviewContainer.removeView(mPreviewView);
        mPreviewView = null;
        if (mCameraAvailabilityListener != null) {
            mCameraAvailabilityListener.toggleCameraButton(false);
        }
    }

    /**
     * The latest preview frame, turned upright, as RGBA bytes of rows x cols in CvType.CV_8UC4; empty data when no
     * frame has arrived.
     */
    public MatFragmentTransactionData getCapturedPhoto() {
        byte[] frame = mLastFrame;
        if (frame == null) {
            return new MatFragmentTransactionData();
        }
        int width = mFrameWidth;
        int height = mFrameHeight;
        boolean isTurnedSideways = mCameraOrientation == 90 || mCameraOrientation == 270;
        int cols = isTurnedSideways ? height : width;
        int rows = isTurnedSideways ? width : height;
        byte[] rgba = new byte[width * height * 4];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // NV21: the luma plane, then interleaved V and U for each 2x2 block.
                int luma = frame[y * width + x] & 0xff;
                int chromaIndex = width * height + (y / 2) * width + (x & ~1);
                int v = (frame[chromaIndex] & 0xff) - 128;
                int u = (frame[chromaIndex + 1] & 0xff) - 128;
                int targetX = x;
                int targetY = y;
                if (mCameraOrientation == 90) {
                    targetX = height - 1 - y;
                    targetY = x;
                } else if (mCameraOrientation == 180) {
                    targetX = width - 1 - x;
                    targetY = height - 1 - y;
                } else if (mCameraOrientation == 270) {
                    targetX = y;
                    targetY = width - 1 - x;
                }
                int index = (targetY * cols + targetX) * 4;
                rgba[index] = clampToByte(luma + 1.402f * v);
                rgba[index + 1] = clampToByte(luma - 0.344f * u - 0.714f * v);
                rgba[index + 2] = clampToByte(luma + 1.772f * u);
                rgba[index + 3] = (byte) 255;
            }
        }
        return new MatFragmentTransactionData(rows, cols, CvType.CV_8UC4, rgba);
    }

    private static byte clampToByte(float value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        boolean isFirstFrame = mLastFrame == null;
        mLastFrame = data;
        if (isFirstFrame && mCameraAvailabilityListener != null) {
            mCameraAvailabilityListener.toggleCameraButton(true);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
