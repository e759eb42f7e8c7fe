/*
 * Shows each hoop as a row with its name and sewing-area size. The row whose hoop id matches the
 * current selection is tinted with the positioning colour and has no click listener. Every other
 * row is tinted as available, and a tap on it passes that hoop to the AdapterInterface callback.
 * The list is kept as given, not copied, so later changes to it appear only after the adapter is
 * notified.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.Hoop;
import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.callatia.husqvarnaviking.embroiderymonitor.ViewHolders.ChangeHoopViewHolder;

import java.util.List;

public class ChangeHoopRecyclerViewAdapter extends RecyclerView.Adapter<ChangeHoopViewHolder> {

    private final List<Hoop> mHoopValues;
    private Context mContext;
    private AdapterInterface mSelectHoopListener;
    /**
     * May be null; then no row counts as selected and every row gets a click listener.
     */
    private Hoop mCurrentSelected;

    public ChangeHoopRecyclerViewAdapter(List<Hoop> items, Context context, AdapterInterface selectHoopListener, Hoop currentSeleted) {
        mHoopValues = items;
        mContext = context;
        mSelectHoopListener = selectHoopListener;
        mCurrentSelected = currentSeleted;
    }

    @Override
    public ChangeHoopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_changehoop, parent, false);
        return new ChangeHoopViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ChangeHoopViewHolder holder, int position) {
        // The name is read by adapter position and the size by the bound position; both are the
        // same index during a normal bind.
        holder.mHoopName.setText(mHoopValues.get(holder.getAdapterPosition()).getName());
        holder.mContentView.setText(mHoopValues.get(position).getSewingAreaSize());

        if (mCurrentSelected != null && mCurrentSelected.getId() == mHoopValues.get(holder.getAdapterPosition()).getId()) {
            holder.mCellBackground.getBackground().setTint(mContext.getResources().getColor(R.color.callaTia_design_positioning_background));
            // A reused row may still hold the listener of the hoop it showed before.
            holder.mView.setOnClickListener(null);
        } else {
            holder.mCellBackground.getBackground().setTint(mContext.getResources().getColor(R.color.callaTia_hoop_cell_available));
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, so the callback gets the hoop the row
                    // shows now, even if rows moved after binding.
                    mSelectHoopListener.hoopHaveBeenSelected(mHoopValues.get(holder.getAdapterPosition()));
                }
            });
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The first row gets no top margin and every later row gets 10 px above it, so row 0 gets
        // (15, 0, 15, 0) and row 1 gets (15, 10, 15, 0); setMargins takes pixels.
        if (holder.getAdapterPosition() > 0) {
            params.setMargins(15, 10, 15, 0);
        } else {
            params.setMargins(15, 0, 15, 0);
        }
        holder.mCellBackground.setLayoutParams(params);


    }

    @Override
    public int getItemCount() {
        return mHoopValues.size();
    }

    /**
     * The only way a hoop choice leaves this adapter; it is called only from rows that are not the
     * current selection.
     */
    public interface AdapterInterface {
        void hoopHaveBeenSelected(Hoop hoop);
    }
}
