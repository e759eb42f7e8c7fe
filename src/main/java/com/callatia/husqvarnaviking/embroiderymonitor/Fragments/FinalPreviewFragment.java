/*
 * Shows the placement result image framed by the chosen hoop and lets the user send it to a
 * machine, go back, or leave. newInstance stores the points, hoop name, algorithm result and hoop
 * in fields. onViewCreated then sizes the image to the hoop's aspect ratio, shows the bitmap, size
 * text and frame, and wires the buttons. The send button toggles the machine list: if a back stack
 * entry with the machine list's name exists it pops, otherwise it gets a machine list from
 * HoopManager and asks the activity to open it. Home finishes the activity, and back pops one
 * entry.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Fragments;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.callatia.husqvarnaviking.embroiderymonitor.Activities.DesignPositioningActivity;
import com.callatia.husqvarnaviking.embroiderymonitor.Algorithm.DesignPlacementResult;
import com.callatia.husqvarnaviking.embroiderymonitor.ClickListeners.OneClickListener;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.Hoop;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.LocalJSONHoopMachineData;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.Machine;
import com.callatia.husqvarnaviking.embroiderymonitor.Managers.HoopManager;
import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class FinalPreviewFragment extends Fragment {

    public ArrayList<Point> mPoints;
    public String mHoopName;
    private Hoop mCurrentHoop;

    private ImageView mHoopImageView;
    private ImageView mBackButton;
    private TextView mHoopSizeText;
    private ImageView mHoopFrameView;
    private ImageView mHomeButton;
    private ImageView mSendToMachineButton;

    private ConstraintLayout mMainContainer;

    /**
     * When null, the size text, image and frame all stay unset; its image may also be null on its
     * own, which skips only the bitmap and ratio.
     */
    private DesignPlacementResult mAlgorithmResult;

    public FinalPreviewFragment() {
        // Required empty public constructor
    }

    public static FinalPreviewFragment newInstance(ArrayList<Point> points, String name, DesignPlacementResult algorithmResult, Hoop hoop) {
        FinalPreviewFragment fragment = new FinalPreviewFragment();
        fragment.mPoints = points;
        fragment.mHoopName = name;
        fragment.mAlgorithmResult = algorithmResult;
        fragment.mCurrentHoop = hoop;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_final_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mHoopImageView = view.findViewById(R.id.hoopImageView);
        mHoopFrameView = view.findViewById(R.id.hoopFrameView);
        mSendToMachineButton = view.findViewById(R.id.sendToMachineButton);
        // Kept disabled while the view is wired, then enabled at the end of onViewCreated once its
        // listeners exist.
        mSendToMachineButton.setEnabled(false);
        mBackButton = view.findViewById(R.id.backbutton);
        mHoopSizeText = view.findViewById(R.id.hoop_size);
        mHomeButton = view.findViewById(R.id.homebutton);
        mMainContainer = view.findViewById(R.id.FragmentCameraPreview);
        // An empty click listener makes the container clickable, so taps on blank areas are
        // consumed here rather than reaching views behind this fragment.
        mMainContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // This listener is replaced when setupHomeButton installs homeButtonClicked below. Both of
        // them finish the activity.
        mHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        if (mAlgorithmResult != null) {
            if (mCurrentHoop != null && mHoopImageView != null) {
                // The size text is set whenever a hoop is present, even if the result carries no
                // image.
                mHoopSizeText.setText(mCurrentHoop.getSewingAreaSize());
                if (mAlgorithmResult.image != null) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mHoopImageView.getLayoutParams();
                    // The hoop supplies a ConstraintLayout ratio string, so the image keeps the
                    // hoop's shape. The params must go back through setLayoutParams to take
                    // effect.
                    params.dimensionRatio = mCurrentHoop.getAspectRatioAsString();
                    mHoopImageView.setLayoutParams(params);
                    mHoopImageView.setImageBitmap(mAlgorithmResult.image);
                }
                // For a hoop id of -1 no frame image is set, and the layout's own drawable stays.
                if (mCurrentHoop.getId() != -1) {
                    mHoopFrameView.setImageResource(mCurrentHoop.getImageId());
                }
            }
        }

        setupSendToMachine();
        setupBackButton();
        setupHomeButton();
        // Enabled only after every listener is attached.
        mSendToMachineButton.setEnabled(true);
    }

    private void setupSendToMachine() {
        mSendToMachineButton.setOnTouchListener(sendToMachineFocused);
        mSendToMachineButton.setOnClickListener(sendToMachineClicked);
    }

    private void setupBackButton() {
        mBackButton.setOnTouchListener(backButtonFocused);
        mBackButton.setOnClickListener(backButtonClicked);
    }

    private void setupHomeButton() {
        mHomeButton.setOnTouchListener(homeButtonFocused);
        mHomeButton.setOnClickListener(homeButtonClicked);
    }

    private OneClickListener homeButtonClicked = new OneClickListener() {
        @Override
        public void onSingleClick(View v) {
            getActivity().finish();
        }
    };

    private View.OnTouchListener homeButtonFocused = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mHomeButton.setImageResource(R.drawable.btn_home_selected);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    mHomeButton.setImageResource(R.drawable.btn_home);
                    break;
                }
            }
            return false;
        }
    };

    private OneClickListener backButtonClicked = new OneClickListener() {
        @Override
        public void onSingleClick(View v) {
            // Disabled first, so the button takes no further clicks while this fragment is being
            // popped.
            mBackButton.setEnabled(false);
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    };

    private View.OnTouchListener backButtonFocused = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mBackButton.setImageResource(R.drawable.btn_back_selxxxhdpi);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    mBackButton.setImageResource(R.drawable.btn_backxxxhdpi);
                    break;
                }
            }
            return false;
        }
    };

    private OneClickListener sendToMachineClicked = new OneClickListener() {
        @Override
        public void onSingleClick(View v) {

            // A match is found only when the machine list was added with the name
            // Constants.Fragments.ChangeMachineFragment.toString(). The scan stops at the first
            // match.
            FragmentManager fragmentManager = getFragmentManager();
            Boolean isChangeMachineFragmentLoaded = false;
            for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                if (fragmentManager.getBackStackEntryAt(i).getName().equals(Constants.Fragments.ChangeMachineFragment.toString())) {
                    isChangeMachineFragmentLoaded = true;
                    break;
                }
            }

            // On a second tap while the list is open, the image is reset and the top back stack
            // entry is popped.
            if (isChangeMachineFragmentLoaded) {
                mSendToMachineButton.setImageResource(R.drawable.btn_send);
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            } else {

                List<Machine> machineList = ((DesignPositioningActivity) getActivity()).mMachineList;
                LocalJSONHoopMachineData localData = ((DesignPositioningActivity) getActivity()).localData;

                Hoop hoop = ((DesignPositioningActivity) getActivity()).mHoop;
                // What gets shown is whatever getAvailableMachines returns for the activity's
                // machines, local data and hoop. That hoop is the activity's, which may differ
                // from mCurrentHoop.
                HoopManager hoopManager = new HoopManager();
                List<Machine> compatibleMachineList = hoopManager.getAvailableMachines(machineList, localData, hoop);

                // call changeMachineFragment!
                setButtonStateClicked(true);
                ((DesignPositioningActivity) getActivity()).goToChangeMachineFragment(compatibleMachineList);
            }
        }
    };

    /**
     * Press shows the selected image and release the normal one. Returning false lets the click
     * follow.
     */
    private View.OnTouchListener sendToMachineFocused = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mSendToMachineButton.setImageResource(R.drawable.btn_send_sel);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    mSendToMachineButton.setImageResource(R.drawable.btn_send);
                    break;
                }
            }
            return false;
        }
    };


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * True shows the selected image and false the normal one. It touches mSendToMachineButton, so
     * onViewCreated must already have run.
     */
    public void setButtonStateClicked(boolean status) {
        if(status) {
            mSendToMachineButton.setImageResource(R.drawable.btn_send_sel);
        } else {
            mSendToMachineButton.setImageResource(R.drawable.btn_send);
        }
    }
}
