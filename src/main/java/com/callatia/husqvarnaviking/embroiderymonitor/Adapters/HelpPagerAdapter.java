/*
 * Feeds a three-page help pager in which each page shows an image, a title and a description. The
 * three come from parallel resource-id arrays indexed by position. The item count is taken from
 * the image array, so all three arrays must keep the same length and order, or a bind throws
 * ArrayIndexOutOfBoundsException. Rows are inflated with the constructor's context, not the
 * parent's.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callatia.husqvarnaviking.embroiderymonitor.R;

public class HelpPagerAdapter extends RecyclerView.Adapter<HelpPagerAdapter.HelpViewHolder> {
    private Context context;

    public HelpPagerAdapter(Context context) {
        this.context = context;
    }

    /**
     * Index i of this array and of the two below together make slide i.
     */
    int[] mSlideImages = {
            R.drawable.slide_1,
            R.drawable.slide_2,
            R.drawable.slide_3
    };

    int[] mSlideTitles = {
            R.string.callatia_help_slide_1_title,
            R.string.callatia_help_slide_2_title,
            R.string.callatia_help_slide_3_title

    };

    int[] mSlideDescriptions = {
            R.string.callatia_help_slide_1_descr,
            R.string.callatia_help_slide_2_descr,
            R.string.callatia_help_slide_3_descr

    };

    @Override
    public HelpPagerAdapter.HelpViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_help_slide, parent, false);
        return new HelpViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HelpPagerAdapter.HelpViewHolder holder, int position) {
        // setText and setImageResource take resource ids here and resolve them.
        holder.helpTitle.setText(mSlideTitles[position]);
        holder.helpDescription.setText(mSlideDescriptions[position]);
        holder.helpImage.setImageResource(mSlideImages[position]);
    }

    @Override
    public int getItemCount() {
        return mSlideImages.length;
    }

    /**
     * Holds the title, description and image views, looked up once per row.
     */
    public class HelpViewHolder extends RecyclerView.ViewHolder {
        TextView helpTitle, helpDescription;
        ImageView helpImage;

        public HelpViewHolder(View itemView) {
            super(itemView);
            helpTitle = itemView.findViewById(R.id.helpTitle);
            helpDescription = itemView.findViewById(R.id.helpDescr);
            helpImage = itemView.findViewById(R.id.slide_image);
        }
    }

}
