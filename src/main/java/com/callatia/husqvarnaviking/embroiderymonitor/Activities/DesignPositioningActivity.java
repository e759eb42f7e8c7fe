package com.callatia.husqvarnaviking.embroiderymonitor.Activities;

import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.callatia.husqvarnaviking.embroiderymonitor.Algorithm.DesignPlacementAlgorithmInterface;
import com.callatia.husqvarnaviking.embroiderymonitor.Algorithm.DesignPlacementResult;
import com.callatia.husqvarnaviking.embroiderymonitor.Camera.MatFragmentTransactionData;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.Hoop;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.LocalJSONHoopMachineData;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.Machine;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.PopupType;
import com.callatia.husqvarnaviking.embroiderymonitor.Fragments.BoxPlacementFragment;
import com.callatia.husqvarnaviking.embroiderymonitor.Fragments.CameraPreviewFragment;
import com.callatia.husqvarnaviking.embroiderymonitor.Fragments.ChangeHoopFragment;
import com.callatia.husqvarnaviking.embroiderymonitor.Fragments.ChangeMachineFragment;
import com.callatia.husqvarnaviking.embroiderymonitor.Fragments.FinalPreviewFragment;
import com.callatia.husqvarnaviking.embroiderymonitor.Fragments.PopupFragment;
import com.callatia.husqvarnaviking.embroiderymonitor.Managers.HoopManager;
import com.callatia.husqvarnaviking.embroiderymonitor.Presenters.DesignPlacementPresenter;
import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.callatia.husqvarnaviking.embroiderymonitor.UiCallbacks.DesignPlacementUICallback;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.AppPreferences;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.ImageProcessing;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity represents the Design Placement flow of the application. It has references to shared data objects
 * among all fragments and has logic to navigate to fragments in the Design Placement flow.
 *
 */
public class DesignPositioningActivity extends BaseActivity implements ChangeHoopFragment.OnSelectedHoopListener, ChangeMachineFragment.OnSelectedMachineListener, BoxPlacementFragment.OnCameraEventListener, DesignPlacementUICallback {

    private DesignPlacementPresenter designPlacementPresenter;
    private boolean isNetworkErrorShown =  false;
    private Handler connectionCheckHandler;

    public MatFragmentTransactionData mMatFragmentTransactionData;
    public DesignPlacementAlgorithmInterface mAlgorithmInterface;
    public DesignPlacementResult mCurrentAlgorithmResult;
    public Hoop mHoop;
    public List<Machine> mMachineList;
    public LocalJSONHoopMachineData localData = new LocalJSONHoopMachineData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_design_positioning);

        initPresenter();

        // The login check runs after the machine request, and navigateToLogin finishes this
        // activity. The rest of onCreate still runs afterwards.
        designPlacementPresenter.getAvailableMachines(getApplicationContext(), true);

        //Check if user already logged in
        checkIfUserAlreadyLoggedIn();

        //Initialize local hoops data
        localData = new HoopManager().initLoadHoopsFromLocalJSON(getApplicationContext());

        // commit only schedules the transaction, so the fields below are set before the camera
        // fragment is attached.
        fragmentTransaction(new CameraPreviewFragment(), Constants.Fragments.CameraPreviewFragment.toString(), true);

        mMatFragmentTransactionData = new MatFragmentTransactionData();
        mMachineList = new ArrayList<>();
        mHoop = new Hoop();
        mAlgorithmInterface = new DesignPlacementAlgorithmInterface();
        // This stays null until an algorithm result is stored, and sendSelectedMachineToCallaTia
        // needs it set.
        mCurrentAlgorithmResult = null;

        checkInternetConnection();
    }

    /** Initialize presenter **/
    private void initPresenter() {
        designPlacementPresenter = new DesignPlacementPresenter(this);
    }

    @Override
    public void startCameraEvent() {
        CameraPreviewFragment fragment = (CameraPreviewFragment) getSupportFragmentManager().findFragmentByTag(Constants.Fragments.CameraPreviewFragment.toString());
        if (fragment != null) {
            fragment.cameraManager.startCamera();
            // The capture and back buttons are enabled again here, together with the camera
            // restart.
            fragment.mCameraTakePictureButton.setEnabled(true);
            fragment.mBackNavigationButton.setEnabled(true);
        }
    }

    @Override
    public void stopCameraEvent() {
        CameraPreviewFragment fragment = (CameraPreviewFragment) getSupportFragmentManager().findFragmentByTag(Constants.Fragments.CameraPreviewFragment.toString());
        if (fragment != null) {
            fragment.cameraManager.stopCamera();
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();

        // Back from a lone box-placement fragment reveals the camera preview again, so the camera
        // is restarted before the pop.
        if (fm.getBackStackEntryCount() == 1 && fm.getBackStackEntryAt(0).getName().equals(Constants.Fragments.BoxPlacementFragment.toString())) {
            startCameraEvent();
        }

        super.onBackPressed();
    }

    @Override
    public void updateHoopSize(Hoop hoop) {
        // A null hoop keeps the current one, but the box-placement fragment is still refreshed
        // with it.
        if (hoop != null) {
            mHoop = hoop;
            mAlgorithmInterface.setHoop(hoop);
        }

        BoxPlacementFragment fragment = (BoxPlacementFragment) getSupportFragmentManager().findFragmentByTag(Constants.Fragments.BoxPlacementFragment.toString());
        if (fragment != null) {
            fragment.updateHoopSize(mHoop);
        }
    }

    @Override
    public void updateSendToMachineButton() {
        try {
            FinalPreviewFragment fragment = (FinalPreviewFragment) getSupportFragmentManager().findFragmentByTag(Constants.Fragments.FinalPreviewFragment.toString());

            if (fragment != null) {
                // This resets the clicked state so the send button can be pressed again after a
                // result.
                fragment.setButtonStateClicked(false);
            }
        } catch (Exception e) {
            Log.i("MachineButton ERROR", e.getMessage() + ", " + e.getStackTrace());
        }
    }

    @Override
    public void sendSelectedMachineToCallaTia(Machine machine) {
        //Convert the result bitmap to a Base64 string to send to client
        String base64string = ImageProcessing.BitmapToBase64(mCurrentAlgorithmResult.image);

        // Send the image to Machine
        designPlacementPresenter.postClientMessage(getApplicationContext(),machine, Build.MODEL, mHoop.getSewingAreaSize(), base64string);
    }

    /**
     * Go to Fragment - Box Placement
     * @param originalBitmapWidth
     * @param originalBitmapHeight
     */
    public void goToBoxPlacementFragment(int originalBitmapWidth, int originalBitmapHeight) {
        // Initialize latest hoop from previous session
        int latestHoopID = AppPreferences.getLatestSelectedHoopId(getApplicationContext());
        // -1 means no hoop was stored. The stored id is looked up only in the list for the current
        // brand, and if it is not found the default Hoop is used.
        if (latestHoopID != -1) {
            if (GlobalMethods.inPfaff()) {
                mHoop = findHoop(latestHoopID, localData.hoopsPFAFF);
            } else {
                mHoop = findHoop(latestHoopID, localData.hoopsHusqvarnaViking);
            }
            if (mHoop == null) {
                Log.i("HOOP", "Stored an hoop that have been removed");
                mHoop = new Hoop();
            }
        } else {
            mHoop = new Hoop();
        }

        BoxPlacementFragment fragment = BoxPlacementFragment.newInstance(originalBitmapWidth, originalBitmapHeight, mHoop, mMatFragmentTransactionData);
        fragment.setOnOnCameraEventListener(DesignPositioningActivity.this);
        fragmentTransaction(fragment, Constants.Fragments.BoxPlacementFragment.toString(), true);
    }

    /**
     * Go to Fragment - Change Hoop List
     */
    public void goToChangeHoopFragment() {
        ChangeHoopFragment fragment = ChangeHoopFragment.newInstance(mHoop);
        fragment.setOnSelectedHoopListener(DesignPositioningActivity.this);
        fragmentTransaction(fragment,  Constants.Fragments.ChangeHoopFragment.toString(), true);
    }

    /**
     * Go to Fragment - Change Machine List
     */
    public void goToChangeMachineFragment(List<Machine> machineList) {
        ChangeMachineFragment fragment = new ChangeMachineFragment();
        fragment.setOnSelectedMachineListener(DesignPositioningActivity.this);
        fragment.setList(getApplicationContext(), machineList);
        fragmentTransaction(fragment,  Constants.Fragments.ChangeMachineFragment.toString(), true);
    }

    /**
     * Go to Fragment - Popup
     */
    public void goToPopupFragment(PopupType popupType, Machine machine) {
        PopupFragment fragment = PopupFragment.newInstance(popupType, machine);
        fragmentTransaction(fragment,  Constants.Fragments.PopupFragment.toString(), true);
    }

    /**
     * Go to Fragment - Final Preview
     */
    public void goToFinalPreviewFragment(ArrayList<Point> locationPoints, String suggestedHoop) {
        FinalPreviewFragment fragment = FinalPreviewFragment.newInstance(locationPoints, suggestedHoop, mCurrentAlgorithmResult, mHoop);
        fragmentTransaction(fragment, Constants.Fragments.FinalPreviewFragment.toString(), true);
    }

    /**
     * Create fragment with transaction
     */
    public void fragmentTransaction(Fragment fragment, String tag, Boolean addBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft;
        Boolean isAlreadyOnBackStack = false;

        // Check if the fragment call has a duplicate
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            // Entries added here are always named by their tag. If the tag is already on the back
            // stack, nothing is committed, so a screen is never stacked twice.
            if (fm.getBackStackEntryAt(i).getName().equals(tag)) {
                isAlreadyOnBackStack = true;
                break;
            }
        }

        if (!isAlreadyOnBackStack) {
            ft = fm.beginTransaction();
            // The camera fragment replaces the container's content and is never put on the back
            // stack, so it stays underneath as the base layer. Every other fragment is added on
            // top of it.
            if (fragment instanceof CameraPreviewFragment) {
                ft.replace(R.id.DPActivityFrameLayout, fragment, tag);
            } else {
                ft.add(R.id.DPActivityFrameLayout, fragment, tag);

                // addBackStack is unboxed here and must not be null.
                if (addBackStack)
                    ft.addToBackStack(tag);
            }

            // A result can arrive after the state was saved (the app in the background); the
            // screen is still shown when the user comes back.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onMachineStatusError( int errorcode, String message) {
        // Only NETWORK_ERROR_CODE shows a popup. It shares its flag with the delayed connectivity
        // check, so at most one network error popup appears per activity instance.
        if (errorcode == Constants.NETWORK_ERROR_CODE && !isNetworkErrorShown){
            isNetworkErrorShown = true;
            // No dialog is shown once the activity is finishing.
            if (!isFinishing()){
                designPlacementPresenter.showErrorPopup(this, message, true);
            }
        }
    }

    @Override
    public void onMachineListReceived( List<Machine> machines) {
        designPlacementPresenter.hideErrorPopup();

        // A null list is treated as empty. A non-empty list is copied, so later changes to the
        // argument do not reach mMachineList.
        if (machines == null){
            machines = new ArrayList<>();
        }

        if(machines.size()>0){ //Machine available
            Log.i("DesignPositioning", "Machine available!");
            mMachineList = new ArrayList<>(machines);
        }else{
            Log.i("DesignPositioning", "No machines available!");
            mMachineList = new ArrayList<>();
        }
    }

    @Override
    public void onSendImageToClientResult( Boolean isSentSuccess,  Machine machine) {
        if (isSentSuccess) {
            goToPopupFragment(PopupType.IMAGE_SUCCESS, machine);
        } else {
            // The failure popup is shown without a machine.
            goToPopupFragment(PopupType.IMAGE_FAILED, null);
        }
    }

    /**
     * Shows an error popup if there is no network connection after a short delay
     */
    private void checkInternetConnection() {
        // The Handler is created in onCreate, so it is bound to the main looper. The check runs
        // about 1000 ms later, which gives the first machine request time to report. onDestroy
        // cancels it.
        connectionCheckHandler = new Handler();
        connectionCheckHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!GlobalMethods.isConnectedToNetwork(getApplicationContext()) && !isNetworkErrorShown){
                            isNetworkErrorShown = true;
                            if (!isFinishing()){
                                designPlacementPresenter.showErrorPopup(DesignPositioningActivity.this, getString(R.string.failed_to_communicate_with_server), true);
                            }
                        }

                    }
                });
            }
        }, 1000);
    }

    /**
     * Check whether the user is logged in
     */
    private void checkIfUserAlreadyLoggedIn() {
        //Check if user already logged in or not. If user is not already logged in, navigate to login activity.
        if (!designPlacementPresenter.isUserAlreadyLoggedIn(getApplicationContext())){
            navigateToLogin();
        }
    }

    /**
     * Find hoop by hoop ID
     * @return hoop
     */
    private Hoop findHoop(int hoopId, List<Hoop> hoops) {
        // hoops must not be null. The first hoop with a matching id wins, and null means no match.
        for(Hoop hoop : hoops) {
            if(hoop.getId() == hoopId) {
                return hoop;
            }
        }
        return null;
    }

    @Override protected void onPause() {
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The scheduler and the pending connectivity check are stopped while the presenter is
        // still referenced. After this, the presenter field is null.
        connectionCheckHandler.removeCallbacksAndMessages(null);
        designPlacementPresenter.stopNetworkScheduler();
        designPlacementPresenter = null;
        super.onDestroy();
    }
}
