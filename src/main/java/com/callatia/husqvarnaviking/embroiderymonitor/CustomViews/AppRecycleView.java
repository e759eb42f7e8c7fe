/*
 * A RecyclerView that fills its parent's width and whose height is capped at half the screen's
 * pixel height. The cap is applied in onMeasure, which replaces whatever height constraint the
 * parent passed in.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * This custom RecycleView will only take up half of the devices available height.
 */
public class AppRecycleView extends RecyclerView {

    public AppRecycleView(Context context){
        super(context);

        initLayout();
    }

    public AppRecycleView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public AppRecycleView(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);

        initLayout();
    }

    private void initLayout(){

        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is discarded. With AT_MOST, the list can be shorter than the
        // cap but not taller; for example, on a 1920-pixel-high display it gets at most 960
        // pixels.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getDeviceHeight()/2, MeasureSpec.AT_MOST));
    }

    private int getDeviceHeight(){
        return getContext().getResources().getDisplayMetrics().heightPixels;
    }
}
