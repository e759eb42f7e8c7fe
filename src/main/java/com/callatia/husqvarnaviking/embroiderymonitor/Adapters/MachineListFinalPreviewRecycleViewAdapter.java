/*
 * Shows machines in one scrolling list, with a compatible header before available machines and a
 * non-compatible header before unavailable ones. createNewList flattens the machines and
 * HeaderChangeMachine headers into a single mixed list in input order. getItemViewType tells the
 * two kinds apart by class, and the create and bind methods pick the matching holder. Machine rows
 * receive the AdapterInterface, so their holder can report a selection or a non-compatible popup.
 * mContext must be set before createNewList runs, because it reads the header strings from
 * resources.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.HeaderChangeMachine;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.Machine;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.PopupType;
import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.callatia.husqvarnaviking.embroiderymonitor.ViewHolders.MachineListFinalPreviewHolder;
import com.callatia.husqvarnaviking.embroiderymonitor.ViewHolders.MachineListHeaderHolder;

import java.util.ArrayList;
import java.util.List;

public class MachineListFinalPreviewRecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These two values are the only view types getItemViewType returns.
     */
    private static final int TYPE_HEADER = 0;  // Declaring Variable to Understand which View is being worked on IF the view at position is a Header or Item? We are using 0 for Header and 1 for Items.
    private static final int TYPE_ITEM = 1;
    private final List<Object> mMachineDataList;
    private Context mContext;
    private AdapterInterface mSelectMachineListener;

    public MachineListFinalPreviewRecycleViewAdapter(Context context, List<Machine> items, AdapterInterface selectMachineListener) {
        mContext = context;
        // Runs after mContext is assigned, because createNewList reads string resources through
        // it.
        mMachineDataList = createNewList(items);
        mSelectMachineListener = selectMachineListener;
    }

    /**
     * The headers only group correctly when available machines come first. [A available, B
     * unavailable, C available] gives [compatible header, A, non-compatible header, B, C]. [B
     * unavailable, A available] gives [non-compatible header, B, A], because the compatible header
     * is added only while the list is still empty. Empty input gives an empty list with no
     * headers.
     */
    public List<Object> createNewList(List<Machine> items) {
        List<Object> finalList = new ArrayList<>();
        boolean isFirstUnavailableMachine = true;

        // A ":" is appended to both header labels.
        String compatibleMachine = mContext.getResources().getString(R.string.sewing_machine_list_compatible) + ":";
        String nonCompatibleMachine = mContext.getResources().getString(R.string.sewing_machine_list_non_compatible) + ":";

        for (Machine machine : items) {
            if (machine.getAvailable() && finalList.isEmpty()) {
                finalList.add(new HeaderChangeMachine(compatibleMachine));
            }

            if (machine.getAvailable()) {
                finalList.add(machine);
            } else {
                if (isFirstUnavailableMachine) {
                    isFirstUnavailableMachine = false;
                    finalList.add(new HeaderChangeMachine(nonCompatibleMachine));
                }
                finalList.add(machine);
            }
        }

        return finalList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        if (TYPE_HEADER == viewType) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_final_header_item_machine_list, parent, false);
            viewHolder = new MachineListHeaderHolder(view);
        } else if (TYPE_ITEM == viewType) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_final_preview_change_machine, parent, false);
            viewHolder = new MachineListFinalPreviewHolder(view);
        } else {
            // Only 0 and 1 are produced, so this is reached only if getItemViewType and this
            // method disagree.
            throw new RuntimeException("there is no type that matches the type "
                    + viewType + " + make sure you're using types correctly");
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The casts below rely on getItemViewType having chosen the holder from the same object's
        // class.
        Object object = mMachineDataList.get(position);
        if (object instanceof HeaderChangeMachine) {
            final HeaderChangeMachine machineItem = (HeaderChangeMachine) object;
            ((MachineListHeaderHolder) holder).updateMachineTitle(machineItem);

        } else if (object instanceof Machine) {
            final Machine machineItem = (Machine) object;
            ((MachineListFinalPreviewHolder) holder).updateCell(machineItem, mSelectMachineListener);

        }

    }

    @Override
    public int getItemViewType(int position) {
        if (mMachineDataList.get(position) instanceof HeaderChangeMachine) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return mMachineDataList.size();
    }

    /**
     * This adapter only passes the listener to machine-row holders; it calls neither method
     * itself.
     */
    public interface AdapterInterface {
        void nonCompatMachine(PopupType popupType);

        void machineHaveBeenSelected(Machine machine);
    }
}
