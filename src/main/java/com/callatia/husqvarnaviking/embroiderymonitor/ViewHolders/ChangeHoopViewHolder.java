/*
 * Caches the views of one hoop row, found once in the constructor, so binding code can set name,
 * description and background without repeated lookups.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.ViewHolders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;

/**
 * View Holder to display a hoop's name and description
 */
public class ChangeHoopViewHolder extends RecyclerView.ViewHolder {

    public final View mView;
    public final TextView mHoopName;
    public final TextView mContentView;
    public final LinearLayout mCellBackground;
    /**
     * Not final, so binding code may change it; every holder starts as MACHINE.
     */
    public Constants.DPCellType mCellType;


    public ChangeHoopViewHolder(View view) {
        super(view);
        mView = view;
        mHoopName = view.findViewById(R.id.hoop_name);
        mContentView = view.findViewById(R.id.hoop_description);
        mCellBackground = view.findViewById(R.id.cellBackground);
        mCellType = Constants.DPCellType.MACHINE;

    }


    @NonNull
    @Override
    public String toString() {
        // A description of Large yields the default holder string followed by 'Large'.
        return super.toString() + " '" + mContentView.getText() + "'";
    }
}
