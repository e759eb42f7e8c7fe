package com.callatia.husqvarnaviking.embroiderymonitor.ViewHolders;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.callatia.husqvarnaviking.embroiderymonitor.Adapters.MachineListFinalPreviewRecycleViewAdapter;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.Machine;
import com.callatia.husqvarnaviking.embroiderymonitor.R;

/**
 * ViewHolder for the final list
 */
public class MachineListFinalPreviewHolder extends RecyclerView.ViewHolder {


    public final LinearLayout mViewHolderBackground;
    public final ImageView mMachineCellIcon;
    public final TextView mMachineName;

    public MachineListFinalPreviewHolder(@NonNull View itemView) {
        super(itemView);
        this.mMachineName = itemView.findViewById(R.id.machine_name);
        this.mViewHolderBackground = itemView.findViewById(R.id.machineCellBackground);
        this.mMachineCellIcon = itemView.findViewById(R.id.machineCellIcon);
    }

    /**
     * Binds one machine row. An empty name falls back to the product name. An unavailable machine
     * gets the non-available background and reports its popup type on click. An available one gets
     * the touch highlight and reports the machine itself on click.
     */
    public void updateCell(Machine machine, MachineListFinalPreviewRecycleViewAdapter.AdapterInterface machineListener){
        String name = machine.getName();
        if (name.equals("")) { name = machine.getProductName();}
        mMachineName.setText(name);
        mMachineCellIcon.setImageResource(machine.getClientTypeImageId());

        if(!machine.getAvailable()){
            itemView.setBackgroundResource(R.drawable.non_available_machine_background);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    machineListener.nonCompatMachine(machine.getPopupType());
                }
            });
        }else {
            // A reused holder may still carry the non-available background.
            itemView.setBackground(null);
            // The tag must hold an int before the touch listener is attached, because onTouch
            // casts it to int. It starts as the normal background id.
            mViewHolderBackground.setTag(R.drawable.machine_cell_bg);
            itemView.setOnTouchListener(sendToMachineFocused);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    machineListener.machineHaveBeenSelected(machine);
                }
            });
        }
    }

    /**
     * OnTouchListener for an available machine cell
     */
    private View.OnTouchListener sendToMachineFocused = new View.OnTouchListener() {  // declare a listener for the machine cell touch
        // ACTION_DOWN shows the focused background, and ACTION_UP or ACTION_CANCEL the normal one.
        // Each swap is guarded by the tag, so a repeated event changes nothing.
        @Override
        public boolean onTouch(View v, MotionEvent event) {  // this is called when the machine cell is touched or un-touched
            int pLeft = mViewHolderBackground.getPaddingStart();   // preserve the cell padding so that it does not change
            int pRight = mViewHolderBackground.getPaddingEnd();
            int pTop = mViewHolderBackground.getPaddingTop();
            int pBottom = mViewHolderBackground.getPaddingBottom();

            int tag = (int) mViewHolderBackground.getTag();   // we use the TAG for the cell background to keep its state since we want to write different background drawables depending on the state


            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:   // if the cell is touched

                    if (tag == R.drawable.machine_cell_bg) {   // if the current background is the normal background
                        mViewHolderBackground.setBackgroundResource(R.drawable.machine_cell_bg_focused);  // change the background to the focused background
                        mViewHolderBackground.setPadding(pLeft, pTop, pRight, pBottom);   // set the padding of the cell to preserve it since setting the background deletes the padding
                        // Updating the tag keeps it matching the drawable now shown, which the
                        // check on the next event relies on.
                        mViewHolderBackground.setTag(R.drawable.machine_cell_bg_focused);
                    }
                    break;
                case MotionEvent.ACTION_UP:   // if the touch of the cell ended
                case MotionEvent.ACTION_CANCEL:   // if the touch of the cell was canceled
                    if (tag == R.drawable.machine_cell_bg_focused) {   // if current background is the focused background
                        mViewHolderBackground.setBackgroundResource(R.drawable.machine_cell_bg);   // change the background to the normal background
                        mViewHolderBackground.setPadding(pLeft, pTop, pRight, pBottom);  // set the padding of the cell to preserve it since setting the background deletes the padding
                        mViewHolderBackground.setTag(R.drawable.machine_cell_bg);
                    }
            }
            // Returning false leaves the event unconsumed, so the click listener set in updateCell
            // still fires.
            return false;
        }
    };
}
