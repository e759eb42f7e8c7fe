/*
 * Renders each colour block as a row whose height comes from MachineStatusListCallback and whose
 * swatch, icons and labels depend on the block's type string. The type is compared, ignoring case,
 * against the THREAD, CUTTING, FELTING, BASTING and RIBBON values of Constants.ColorBlockType,
 * with a plain fallback for anything else. One row is highlighted when its id equals threadId,
 * ignoring case. threadId starts as the first block's id and can be replaced with setThreadId. A
 * bind first resets several views that a recycled row may carry over, and then the type branch
 * sets the rest, so the order of those steps matters.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Adapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.MachineStatus.ColorBlock;
import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.callatia.husqvarnaviking.embroiderymonitor.UiCallbacks.MachineStatusListCallback;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;

import java.util.List;

public class ColorBlockListRecycleViewAdapter extends RecyclerView.Adapter<ColorBlockListRecycleViewAdapter.ColorBlockViewHolder> {

    /**
     * Held as given, not copied; getItemCount reads its size on every call.
     */
    private final List<ColorBlock> colorBlocks;
    private final MachineStatusListCallback listCallback;
    /**
     * Id of the highlighted block; it is compared ignoring case, and null highlights nothing.
     */
    private String threadId = "";

    public ColorBlockListRecycleViewAdapter(List<ColorBlock> colorBlocks, MachineStatusListCallback listCallback) {
        this.colorBlocks = colorBlocks;
        this.listCallback = listCallback;

        // Pre select the first color block
        if (colorBlocks != null && colorBlocks.size() > 0) {
            threadId = colorBlocks.get(0).getId();
        }
    }

    // Set the id of the thread id you wana be selected
    public void setThreadId(String threadId) {
        // Only stores the id; rows already on screen keep their old highlight until they are
        // rebound, so the caller must notify the adapter.
        this.threadId = threadId;
    }

    @Override
    public ColorBlockViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the layout_ attributes on the row's root are not applied;
        // the block height is set on rlBlockParent at bind time instead.
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_color_blocks, null);
        return new ColorBlockViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ColorBlockViewHolder holder, int position) {
        // The callback chooses the height per block id. At the end of the bind it is written into
        // rlBlockParent's params, and that cast needs rlBlockParent's parent to be a
        // RelativeLayout.
        int cellHeight = listCallback.getColorBlockHeight(colorBlocks.get(position).getId());
        ColorBlock colorBlock = colorBlocks.get(position);

        // A missing id or name shows as "--".
        if (!GlobalMethods.isEmpty(colorBlock.getId()))
            holder.tvThreadId.setText(colorBlock.getId());
        else
            holder.tvThreadId.setText("--");

        if (!GlobalMethods.isEmpty(colorBlock.getThreadName()))
            holder.tvThreadName.setText(colorBlock.getThreadName());
        else
            holder.tvThreadName.setText("--");

        // Hidden and cleared when empty, but the type branches below decide the final visibility.
        // The thread branch shows it again even when the number is empty.
        if (!GlobalMethods.isEmpty(colorBlock.getThreadNumber())) {
            holder.tvThreadNumber.setText(colorBlock.getThreadNumber());
        } else {
            holder.tvThreadNumber.setText("");
            holder.tvThreadNumber.setVisibility(View.GONE);
        }
        // Hidden on every bind; only the basting branch shows it again.
        holder.ivBastingImage.setVisibility(View.GONE);
        // Show highlighter if color blocks id is matching to selected thread color..
        if (threadId != null && threadId.equalsIgnoreCase(colorBlock.getId())) {
            holder.selectedHighlighter.setVisibility(View.VISIBLE);
        } else {
            holder.selectedHighlighter.setVisibility(View.GONE);
        }
        if (GlobalMethods.inPfaff()) {
            holder.ivAlphaViewForPfaff.setVisibility(View.VISIBLE);
        } else {
            holder.ivAlphaViewForPfaff.setVisibility(View.GONE);
        }
        // show color block using "ColorBlockType" type
        if (colorBlock != null) {
            // Hidden by default; only a ribbon block with at least one thread colour shows it.
            holder.ribbonIconBg.setVisibility(View.GONE);
            // A thread block needs at least one thread colour. A THREAD block with an empty list
            // matches none of the later branches and ends in the final else, with a white swatch
            // and the number hidden.
            if (colorBlock.getType().equalsIgnoreCase(Constants.ColorBlockType.THREAD.toString()) && colorBlock.getThreadColors().size() > 0) {
                holder.tvThreadNumber.setVisibility(View.VISIBLE);
                holder.ivCuttingIcon.setVisibility(View.GONE);
                // Only the first thread colour of the block is used for the swatch.
                String color = colorBlock.getThreadColors().get(0).getThreadColor();
                if (color != null) {
                    try {
                        // Color.parseColor accepts strings such as "#00FF00" (green) and throws on
                        // a string it cannot read, such as "zz"; the catch then falls back to
                        // cutting_block_color.
                        holder.ivBlockColor.setBackgroundColor(Color.parseColor(color));
                    } catch (Exception e) {
                        holder.ivBlockColor.setBackgroundColor(holder.ivBlockColor.getContext().getResources().getColor(R.color.cutting_block_color));
                    }
                } else {
                    holder.ivBlockColor.setBackgroundColor(holder.ivBlockColor.getContext().getResources().getColor(R.color.cutting_block_color));
                }
            } else if (colorBlock.getType().equalsIgnoreCase(Constants.ColorBlockType.CUTTING.toString())) {
                holder.tvThreadNumber.setVisibility(View.GONE);
                holder.ivBlockColor.setBackgroundColor(holder.ivBlockColor.getContext().getResources().getColor(R.color.cutting_block_color));
                // Needle numbers 1 to 4 pick one of four drawables. Any other number leaves the
                // icon visible with whatever drawable the view already holds, and null hides the
                // icon.
                if (colorBlock.getCuttingNeedleNumber() != null) {
                    holder.ivCuttingIcon.setVisibility(View.VISIBLE);
                    if (colorBlock.getCuttingNeedleNumber() == 1) {
                        holder.ivCuttingIcon.setImageDrawable(holder.ivCuttingIcon.getContext().getDrawable(R.drawable.needle_incune_001));
                    } else if (colorBlock.getCuttingNeedleNumber() == 2) {
                        holder.ivCuttingIcon.setImageDrawable(holder.ivCuttingIcon.getContext().getDrawable(R.drawable.needle_incune_002));
                    } else if (colorBlock.getCuttingNeedleNumber() == 3) {
                        holder.ivCuttingIcon.setImageDrawable(holder.ivCuttingIcon.getContext().getDrawable(R.drawable.needle_incune_003));
                    } else if (colorBlock.getCuttingNeedleNumber() == 4) {
                        holder.ivCuttingIcon.setImageDrawable(holder.ivCuttingIcon.getContext().getDrawable(R.drawable.needle_incune_004));
                    }
                } else {
                    holder.ivCuttingIcon.setVisibility(View.GONE);
                }
            } else if (colorBlock.getType().equalsIgnoreCase(Constants.ColorBlockType.FELTING.toString())) {
                // Felting uses a fixed icon and felting_block_color and ignores any thread
                // colours.
                holder.tvThreadNumber.setVisibility(View.GONE);
                holder.ivCuttingIcon.setVisibility(View.VISIBLE);
                holder.ivCuttingIcon.setImageDrawable(holder.ivCuttingIcon.getContext().getDrawable(R.drawable.needle_felting));
                holder.ivBlockColor.setBackgroundColor(holder.ivBlockColor.getContext().getResources().getColor(R.color.felting_block_color));
            } else if (colorBlock.getType().equalsIgnoreCase(Constants.ColorBlockType.BASTING.toString())) {
                holder.tvThreadNumber.setVisibility(View.GONE);
                holder.ivCuttingIcon.setVisibility(View.GONE);
                holder.ivBastingImage.setVisibility(View.VISIBLE);
                holder.ivBastingImage.setImageDrawable(holder.ivCuttingIcon.getContext().getDrawable(R.drawable.basting_block));
                // The label replaces the thread name set earlier; GlobalMethods.inPfaff() chooses
                // between the basting string and the fix string.
                if (GlobalMethods.inPfaff()) {
                    holder.tvThreadName.setText(holder.tvThreadName.getContext().getString(R.string.basting));
                } else {
                    holder.tvThreadName.setText(holder.tvThreadName.getContext().getString(R.string.fix));
                }
                // Basting also accepts a null colour list, and a missing, null or unreadable
                // colour falls back to basting_default_color.
                if (colorBlock.getThreadColors() != null && colorBlock.getThreadColors().size() > 0) {
                    String color = colorBlock.getThreadColors().get(0).getThreadColor();
                    if (color != null) {
                        try {
                            holder.ivBlockColor.setBackgroundColor(Color.parseColor(color));
                        } catch (Exception e) {
                            holder.ivBlockColor.setBackgroundColor(holder.ivBlockColor.getContext().getResources().getColor(R.color.basting_default_color));
                        }
                    } else {
                        holder.ivBlockColor.setBackgroundColor(holder.ivBlockColor.getContext().getResources().getColor(R.color.basting_default_color));
                    }
                } else {
                    holder.ivBlockColor.setBackgroundColor(holder.ivBlockColor.getContext().getResources().getColor(R.color.basting_default_color));
                }
            } else if (colorBlock.getType().equalsIgnoreCase(Constants.ColorBlockType.RIBBON.toString())) {
                // A ribbon block with no thread colours changes nothing here, so its number,
                // cutting icon and swatch stay as the earlier steps or a previous binding left
                // them.
                if (colorBlock.getThreadColors().size() > 0) {
                    holder.tvThreadNumber.setVisibility(View.GONE);
                    holder.ivCuttingIcon.setVisibility(View.VISIBLE);
                    holder.ivCuttingIcon.setImageDrawable(holder.ivCuttingIcon.getContext().getDrawable(R.drawable.icon_ribbon));
                    holder.ivBastingImage.setVisibility(View.GONE);
                    holder.ribbonIconBg.setVisibility(View.VISIBLE);
                    String color = colorBlock.getThreadColors().get(0).getThreadColor();
                    if (color != null) {
                        try {
                            holder.ivBlockColor.setBackgroundColor(Color.parseColor(color));
                        } catch (Exception e) {
                            holder.ivBlockColor.setBackgroundColor(holder.ivBlockColor.getContext().getResources().getColor(R.color.cutting_block_color));
                        }
                    } else {
                        holder.ivBlockColor.setBackgroundColor(holder.ivBlockColor.getContext().getResources().getColor(R.color.cutting_block_color));
                    }
                }
            } else {
                // Any unrecognised type hides the number and both icons and shows a white swatch.
                holder.tvThreadNumber.setVisibility(View.GONE);
                holder.ivCuttingIcon.setVisibility(View.GONE);
                holder.ivBastingImage.setVisibility(View.GONE);
                holder.ivBlockColor.setBackgroundColor(holder.ivBlockColor.getContext().getResources().getColor(R.color.white));
            }
        }
        ((RelativeLayout.LayoutParams) holder.rlBlockParent.getLayoutParams()).height = cellHeight;
    }

    @Override
    public int getItemCount() {
        return colorBlocks.size();
    }

    /**
     * Looks up its child views once so that binds reuse them.
     */
    class ColorBlockViewHolder extends RecyclerView.ViewHolder {
        TextView tvThreadId, tvThreadName, tvThreadNumber;
        RelativeLayout rlBlockParent;
        ImageView ivBlockColor, ivAlphaViewForPfaff, ivCuttingIcon, ivBastingImage;
        View selectedHighlighter, ribbonIconBg;

        private ColorBlockViewHolder(View itemView) {
            super(itemView);
            initViews(itemView);
        }

        private void initViews(View view) {
            tvThreadId = view.findViewById(R.id.tvThreadId);
            tvThreadName = view.findViewById(R.id.tvThreadName);
            tvThreadNumber = view.findViewById(R.id.tvThreadNumber);
            rlBlockParent = view.findViewById(R.id.rlBlockParent);
            ivBlockColor = view.findViewById(R.id.ivBlockColor);
            ivCuttingIcon = view.findViewById(R.id.ivCuttingIcon);
            ivAlphaViewForPfaff = view.findViewById(R.id.ivAlphaViewForPfaff);
            ivBastingImage = view.findViewById(R.id.ivBastingImage);
            selectedHighlighter = view.findViewById(R.id.selectedHighlighter);
            ribbonIconBg = view.findViewById(R.id.ribbonIconBg);
        }
    }
}
