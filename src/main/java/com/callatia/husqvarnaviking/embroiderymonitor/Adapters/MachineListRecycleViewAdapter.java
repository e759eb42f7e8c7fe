/*
 * Lists machines and marks the one whose id matches the selected machine id in AppPreferences with
 * the active icon and selected text colour. Each bind of that row also asks MachineListCallback to
 * start the machine status task. That happens again on every rebind, including when the row
 * scrolls back into view. A tap passes the machine at the row's current position to the callback.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.AvailableMachineData;
import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.callatia.husqvarnaviking.embroiderymonitor.UiCallbacks.MachineListCallback;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.AppPreferences;

import java.util.List;

public class MachineListRecycleViewAdapter extends RecyclerView.Adapter<MachineListRecycleViewAdapter.MachineListViewHolder> {

    private final List<AvailableMachineData> machineDataList;
    private final MachineListCallback machineListCallback;

    public MachineListRecycleViewAdapter(List<AvailableMachineData> machineDataList, MachineListCallback machineListCallback) {
        this.machineDataList = machineDataList;
        this.machineListCallback = machineListCallback;
    }

    @Override
    public MachineListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the layout_ attributes on the row's root are not applied.
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_machine_list, null);
        return new MachineListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MachineListViewHolder holder, int position) {
        // The selected id is read from preferences on each bind and compared ignoring case, so a
        // new selection shows only after rows are rebound.
        if (machineDataList.get(position).getMachineId().equalsIgnoreCase(AppPreferences.getSelectedMachineId(holder.rlListParent.getContext()))) {
            holder.ivMachineIcon.setImageResource(R.drawable.machine_icon_active);
            holder.tvMachineName.setTextColor(holder.tvMachineName.getResources().getColor(R.color.settings_machine_selected_color));
            // Runs on every bind of the selected row, so the callback must cope with repeated
            // calls.
            this.machineListCallback.startMachineStatusTask();


        } else {
            holder.ivMachineIcon.setImageResource(R.drawable.machine_icon);
            holder.tvMachineName.setTextColor(holder.tvMachineName.getResources().getColor(R.color.settings_machine_unselected_color));
        }
        holder.tvMachineName.setText(this.machineDataList.get(position).getMachineName());

        // A new listener is set on each bind; it reads the position at tap time instead of
        // capturing the bound position.
        holder.rlListParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int clickedPosition = holder.getAdapterPosition();

                // Skips NO_POSITION (-1), which a row reports while it is being removed, and any
                // index past the end of a list that has shrunk.
                if (clickedPosition >= 0 && clickedPosition < machineDataList.size()) {
                    machineListCallback.onMachineClicked(machineDataList.get(clickedPosition));
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return this.machineDataList.size();
    }

    /**
     * Holds the name, parent layout and icon views, looked up once per row.
     */
    class MachineListViewHolder extends RecyclerView.ViewHolder {
        TextView tvMachineName;
        RelativeLayout rlListParent;
        ImageView ivMachineIcon;

        private MachineListViewHolder(View itemView) {
            super(itemView);
            initViews(itemView);
        }

        private void initViews(View view) {
            tvMachineName = view.findViewById(R.id.tvMachineName);
            rlListParent = view.findViewById(R.id.rlListParent);
            ivMachineIcon = view.findViewById(R.id.ivMachineIcon);
        }
    }
}
