/*
 * Caches the title view of a machine-list header row and fills it from a HeaderChangeMachine when
 * the row is bound.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.ViewHolders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.HeaderChangeMachine;
import com.callatia.husqvarnaviking.embroiderymonitor.R;

public class MachineListHeaderHolder extends RecyclerView.ViewHolder {
    public final TextView txtTitle;

    public MachineListHeaderHolder(@NonNull View itemView) {
        super(itemView);
        txtTitle = itemView.findViewById(R.id.txtHeader);
    }

    public void updateMachineTitle(HeaderChangeMachine headerTitle) {
        // Relies on the constructor having found txtHeader in this row's layout; otherwise
        // txtTitle is null and this call throws.
        txtTitle.setText(headerTitle.getHeaderChangeMachine());
    }
}
