/*
 * Shows the machines handed in through setList and reports a choice to OnSelectedMachineListener.
 * setList must run before the view is created, since onCreateView attaches the adapter built
 * there. It also shows either the machine list or the no-machines container according to the
 * list's size. Picking a machine updates the listener's send button, passes the machine on, and
 * pops the back stack, while OK and a background tap do only the first and last of these. A
 * machine the adapter flags as not compatible opens a warning popup through the activity instead.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callatia.husqvarnaviking.embroiderymonitor.Activities.DesignPositioningActivity;
import com.callatia.husqvarnaviking.embroiderymonitor.Adapters.MachineListFinalPreviewRecycleViewAdapter;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.Machine;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.PopupType;
import com.callatia.husqvarnaviking.embroiderymonitor.R;

import java.util.ArrayList;
import java.util.List;

public class ChangeMachineFragment extends Fragment implements MachineListFinalPreviewRecycleViewAdapter.AdapterInterface {

    private OnSelectedMachineListener mCallback;
    /**
     * Starts empty, so if setList never runs, onCreateView shows the no-machines container.
     */
    public List<Machine> mMachineList = new ArrayList<>();
    private MachineListFinalPreviewRecycleViewAdapter adapter;
    private RelativeLayout mChangeMachineParentContainer;
    private Button mRegisterMachineButton;

    public ChangeMachineFragment() {
        // Required empty public constructor
    }

    public void setOnSelectedMachineListener(OnSelectedMachineListener callback) {
        this.mCallback = callback;
    }

    /**
     * Replaces the adapter on every call. The RecyclerView receives the adapter only in
     * onCreateView, so a call made after the view exists does not reach the list on screen.
     */
    public void setList(Context context, List<Machine> machineList) {
        mMachineList = machineList;
        adapter = new MachineListFinalPreviewRecycleViewAdapter(context, machineList, this);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_final_preview_machine_list, container, false);

        View noMachineContainer = view.findViewById(R.id.noMachinesAvailableContainer);
        View machineList = view.findViewById(R.id.availableMachinesList);

        // Set the adapter
        Context context = view.getContext();
        RecyclerView recyclerView = view.findViewById(R.id.changeMachineRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        // INVISIBLE, unlike GONE, keeps the hidden view's space in the layout.
        if (mMachineList.size() > 0) {
            noMachineContainer.setVisibility(View.INVISIBLE);
            machineList.setVisibility(View.VISIBLE);
        }
        else  {
            noMachineContainer.setVisibility(View.VISIBLE);
            machineList.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Skipped when the inflated root has the id emptyMachineListContainer; otherwise the
        // parent container and the OK button must both be found in the root.
        if (view.getId() != R.id.emptyMachineListContainer) {
            mChangeMachineParentContainer = view.findViewById(R.id.parentMachineListContainer);
            mChangeMachineParentContainer.setOnClickListener(clickedOnBackground);

            mRegisterMachineButton = view.findViewById(R.id.ok_button);
            mRegisterMachineButton.setOnClickListener(clickedOnOkButton);
        }
    }

    /**
     * Does nothing once mCallback is null, so after detach or destroy, OK no longer closes the
     * screen.
     */
    private View.OnClickListener clickedOnOkButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCallback != null) {
                mCallback.updateSendToMachineButton();
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        }
    };

    /**
     * Behaves exactly like OK: the send button is refreshed and the list closes, but no machine is
     * reported.
     */
    private View.OnClickListener clickedOnBackground = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCallback != null) {
                mCallback.updateSendToMachineButton();
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        }
    };

    @Override
    public void machineHaveBeenSelected(Machine machine) {
        mCallback.updateSendToMachineButton();
        mCallback.sendSelectedMachineToCallaTia(machine);
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void nonCompatMachine(PopupType warningPopUpType) {
        ((DesignPositioningActivity) getActivity()).goToPopupFragment(warningPopUpType, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Clearing here as well as in onDestroy makes any later OK or background tap a no-op.
        mCallback = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        mCallback = null;
        super.onDestroy();
    }

    public interface OnSelectedMachineListener {
        void sendSelectedMachineToCallaTia(Machine machine);
        void updateSendToMachineButton();
    }
}
