/*
 * Shows a live camera preview inside a container view and hands a captured frame to the hosting
 * DesignPositioningActivity. When the view is created, the shutter button is disabled and both
 * buttons get their touch and click listeners. A DesignPositioningCameraManager is then built on
 * the back camera, with an availability listener that sets the shutter's enabled state on the main
 * thread. The manager is stopped in onPause and restarted in onResume only while the fragment
 * manager's back stack is empty. A shutter tap stores the manager's captured photo on the activity
 * and opens box placement, while the back button finishes the activity.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.callatia.husqvarnaviking.embroiderymonitor.Activities.DesignPositioningActivity;
import com.callatia.husqvarnaviking.embroiderymonitor.Camera.CameraAvailabilityListener;
import com.callatia.husqvarnaviking.embroiderymonitor.Camera.DesignPositioningCameraManager;
import com.callatia.husqvarnaviking.embroiderymonitor.ClickListeners.OneClickListener;
import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;

import org.opencv.core.Mat;

public class CameraPreviewFragment extends Fragment {

    private static final String TAG = "CameraPreviewFragment";
    private LinearLayout mCameraViewContainer;
    /**
     * Created in onViewCreated and null before that, which is why onPause, onResume and the
     * shutter handler all check it.
     */
    public DesignPositioningCameraManager cameraManager;
    @SuppressWarnings("unused")
    private Mat mCapturedImage;
    public ImageView mCameraTakePictureButton;
    public ImageView mBackNavigationButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "called onCreateView");
        return inflater.inflate(R.layout.fragment_camera_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mCameraViewContainer = view.findViewById(R.id.camera_view_container);
        mCameraTakePictureButton = view.findViewById(R.id.camera_take_picture);
        mBackNavigationButton = view.findViewById(R.id.backbutton);

        // The shutter is disabled and wired before the camera starts, because the availability
        // listener may enable it as soon as the manager reports a frame.
        setupTakePictureButton();
        setupBackButton();
        startupCamera(new CameraAvailabilityListener() {
            @Override
            public void toggleCameraButton(final boolean status) {
                // The thread the callback runs on is not assumed, so the enabled change is posted
                // to the main looper, where views may be touched.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if(mCameraTakePictureButton != null) {
                            mCameraTakePictureButton.setEnabled(status);
                        }

                    }
                });
            }
        });
    }

    /**
     * Builds a new manager on every call, bound to the current activity and container and fixed to
     * the back camera. The listener is registered before startCamera so the first availability
     * report has somewhere to go.
     */
    private void startupCamera(CameraAvailabilityListener listener) {
        Constants.CameraPosition cameraPosition = Constants.CameraPosition.Back;
        cameraManager = new DesignPositioningCameraManager(getActivity(), mCameraViewContainer, cameraPosition);

        cameraManager.setCameraAvailablityListener(listener);
        cameraManager.startCamera();
    }

    private void setupTakePictureButton() {
        // Disabled until the camera manager reports the first frame.
        mCameraTakePictureButton.setEnabled(false);
        mCameraTakePictureButton.setOnTouchListener(takePictureButtonFocused);
        mCameraTakePictureButton.setOnClickListener(takePictureButtonClicked);
    }

    private void setupBackButton() {
        mBackNavigationButton.setOnTouchListener(backButtonFocused);
        mBackNavigationButton.setOnClickListener(backButtonClicked);
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released while the screen is away, and before a recreated view starts a
        // new manager.
        if (cameraManager != null) {
            cameraManager.stopCamera();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opened again when the preview is what the user sees. Under box placement it stays off
        // until going back restarts it (startCameraEvent).
        if (cameraManager != null && getParentFragmentManager().getBackStackEntryCount() == 0) {
            cameraManager.startCamera();
        }
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Shows the selected image on press and the normal one on release. Returning false leaves the
     * event unconsumed, so the click listener still fires.
     */
    private View.OnTouchListener takePictureButtonFocused = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mCameraTakePictureButton.setImageResource(R.drawable.btn_camera_selxxxhdpi);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    mCameraTakePictureButton.setImageResource(R.drawable.btn_cameraxxxhdpi);
                    break;
                }
            }
            return false;
        }
    };

    /**
     * With no manager yet, a tap does nothing. Otherwise the captured photo is put on the activity
     * before navigating, and the container's measured width and height go with the request.
     */
    private OneClickListener takePictureButtonClicked = new OneClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (cameraManager != null) {
                ((DesignPositioningActivity) getActivity()).mMatFragmentTransactionData = cameraManager.getCapturedPhoto();
                ((DesignPositioningActivity) getActivity()).goToBoxPlacementFragment(mCameraViewContainer.getWidth(), mCameraViewContainer.getHeight());
            }
        }
    };

    /**
     * Uses the same press and release image swap as the shutter, and also returns false so the
     * click still arrives.
     */
    private View.OnTouchListener backButtonFocused = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mBackNavigationButton.setImageResource(R.drawable.btn_back_selxxxhdpi);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    mBackNavigationButton.setImageResource(R.drawable.btn_backxxxhdpi);
                    break;
                }
            }
            return false;
        }
    };

    /**
     * Finishes the whole activity rather than popping a fragment.
     */
    private OneClickListener backButtonClicked = new OneClickListener() {
        @Override
        public void onSingleClick(View v) {
            getActivity().finish();
        }
    };
}
