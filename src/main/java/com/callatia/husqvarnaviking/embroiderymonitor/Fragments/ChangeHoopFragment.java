/*
 * Lists the hoops marked available and reports the user's choice through OnSelectedHoopListener.
 * The list is taken from the activity's local data, choosing one of two hoop lists by
 * GlobalMethods.inPfaff(), and is scrolled to the activity's current hoop. Picking a hoop pops
 * this fragment and then passes that hoop to the listener. Tapping the surrounding container pops
 * and passes null, but only when the hoop given to newInstance differs from a default Hoop. The
 * listener must be set before either kind of tap.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callatia.husqvarnaviking.embroiderymonitor.Activities.DesignPositioningActivity;
import com.callatia.husqvarnaviking.embroiderymonitor.Adapters.ChangeHoopRecyclerViewAdapter;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.Hoop;
import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;

import java.util.ArrayList;
import java.util.List;

public class ChangeHoopFragment extends Fragment implements ChangeHoopRecyclerViewAdapter.AdapterInterface {

    private RelativeLayout mChangeHoopContainer;
    private OnSelectedHoopListener callback;
    /**
     * Set only by newInstance; a fragment made with the bare constructor leaves it null, and the
     * container tap reads it.
     */
    private Hoop mHoop;

    /**
     * The hoop is kept in a field, not in the arguments bundle.
     */
    public static ChangeHoopFragment newInstance(Hoop hoop) {
        ChangeHoopFragment fragment = new ChangeHoopFragment();
        fragment.mHoop = hoop;
        return fragment;
    }

    public ChangeHoopFragment() {
        // Required empty public constructor
    }

    public void setOnSelectedHoopListener(OnSelectedHoopListener callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        View view = inflater.inflate(R.layout.fragment_changehoop_list, container, false);

        // The current hoop comes from the activity, not from mHoop. It is handed to the adapter
        // and also drives the initial scroll.
        Hoop currentHoop = ((DesignPositioningActivity) getActivity()).mHoop;
        final List<Hoop> allHoops;
        if (GlobalMethods.inPfaff()) {
            allHoops = getAvailableHoopsInList(((DesignPositioningActivity) getActivity()).localData.hoopsPFAFF);
        } else {
            allHoops = getAvailableHoopsInList(((DesignPositioningActivity) getActivity()).localData.hoopsHusqvarnaViking);
        }

        // Set the adapter
        Context context = view.getContext();
        RecyclerView recyclerView = view.findViewById(R.id.changeHoopRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new ChangeHoopRecyclerViewAdapter(allHoops, getActivity(), this, currentHoop));

        // indexOf relies on Hoop.equals. It gives -1 when the current hoop was filtered out as
        // unavailable or is absent, and then the list stays at the top.
        int indexInList = allHoops.indexOf(currentHoop);

        if (indexInList != -1) {
            recyclerView.getLayoutManager().scrollToPosition(indexInList);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mChangeHoopContainer = view.findViewById(R.id.selectHoopListContainer);
        mChangeHoopContainer.setOnClickListener(clickedOnChangeHoopContainer);
    }

    private View.OnClickListener clickedOnChangeHoopContainer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only close when the current hoop differs from the default one
            if(mHoop.getId() != new Hoop().getId()) {
                // Popping comes before the callback, so the listener runs with this fragment
                // already removed. Null tells it no new hoop was picked.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
                callback.updateHoopSize(null);
            }
        }
    };

    @Override
    public void hoopHaveBeenSelected(Hoop hoop) {
        getActivity().getSupportFragmentManager().popBackStackImmediate();
        callback.updateHoopSize(hoop);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Keeps the input order and drops hoops whose isAvailable() is false; a null list yields an
     * empty one. For example, three hoops with the second unavailable give a list of the first and
     * third.
     */
    private List<Hoop> getAvailableHoopsInList(List<Hoop> hoops) {
        List<Hoop> availableHoopList = new ArrayList<>();

        if (hoops != null) {
            for (Hoop singleHoop : hoops) {
                if (singleHoop.isAvailable()) {
                    availableHoopList.add(singleHoop);
                }
            }
        }

        return availableHoopList;
    }
    public interface OnSelectedHoopListener {
        void updateHoopSize(Hoop hoop);
    }
}
