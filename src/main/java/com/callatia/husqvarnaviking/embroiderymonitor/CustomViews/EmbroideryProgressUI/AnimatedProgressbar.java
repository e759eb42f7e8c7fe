/*
 * Draws a horizontal bar whose white fill grows toward a target value. The container's weight sum
 * acts as the maximum, and the width of the single ImageView child comes only from its layout
 * weight, so the fill covers weight / weightSum of the bar. setProgress(0) empties the bar at
 * once. Other values go to animateProgress, which jumps straight down to lower targets and
 * animates upward over two seconds from whatever weight is current.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.CustomViews.EmbroideryProgressUI;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;

public class AnimatedProgressbar extends LinearLayout {

    private ImageView ivProgress;
    private ValueAnimator progressAnimator = null;
    private LayoutParams progressLayoutParams;


    public AnimatedProgressbar(Context context) {
        super(context);
        initView();
        createViews();
    }

    public AnimatedProgressbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        createViews();
    }

    public AnimatedProgressbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    private void initView(){
        this.setOrientation(HORIZONTAL);
        // The default maximum is 100, so progress reads as a percent until setMax changes it.
        this.setWeightSum(100);
        this.setBackground(getContext().getDrawable(R.drawable.shape_progress_background));
    }

    private void createViews(){
        ivProgress = new ImageView(getContext());
        // Zero width lets the weight alone decide how wide the fill is.
        progressLayoutParams = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        progressLayoutParams.weight = 0;
        ivProgress.setLayoutParams(progressLayoutParams);
        ivProgress.setBackgroundColor(Color.parseColor("#FFFFFF"));
        // A 1dp margin on every side insets the fill inside the background shape.
        setProgressPadding((int) GlobalMethods.convertDpToPixel(getContext(), 1f));
        addView(ivProgress);
    }

    // Progress is the weight of the inner image relative to the layout's weight sum
    private synchronized void animateProgress(int percent){
        // A running animation would go on writing its own target, so it ends here.
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        // Zero or a drop snaps at once: with a current weight of 40, a target of 30 sets 30
        // immediately. An equal target of 40 still animates, from 40 to 40.
        if (percent == 0 || percent < ((LayoutParams)ivProgress.getLayoutParams()).weight) {
            ((LayoutParams)ivProgress.getLayoutParams()).weight = percent;
            ivProgress.requestLayout();
        }else{
            // Starting from the current weight, which may be partway through a cancelled run,
            // keeps the fill from jumping back.
            progressAnimator = ValueAnimator.ofFloat(((LayoutParams)ivProgress.getLayoutParams()).weight, percent);
            progressAnimator.setDuration(2000);
            progressAnimator.setInterpolator(new LinearInterpolator());
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ((LayoutParams)ivProgress.getLayoutParams()).weight = (float) animation.getAnimatedValue();
                    ivProgress.requestLayout();
                }
            });
            progressAnimator.start();
        }
    }

    public void setMax(int maxValue){
        setWeightSum(maxValue);
    }

    /**
     * The weight sum is a float, so a fractional maximum is truncated here.
     */
    public int getMax(){
        return (int) getWeightSum();
    }


    public void resetProgress(){
        // Cancelling first keeps the animator's update listener from writing a nonzero weight back
        // after the reset.
        if (progressAnimator != null && progressAnimator.isRunning()){
            progressAnimator.cancel();
        }
        setProgress(0);
    }

    public synchronized void setProgressColor(int color){
        // Any colour change empties the fill, so the next progress value animates up from zero.
        setProgress(0);
        ivProgress.setBackgroundColor(color);
    }

    public void setProgress(int progressPercent){
        if (progressPercent == 0){
            // The zero path sets the layout params again, which asks for a new layout of the empty
            // fill.
            if (progressLayoutParams == null) {
                progressLayoutParams = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            progressLayoutParams.weight = 0;
            ivProgress.setLayoutParams(progressLayoutParams);
        }else {
            animateProgress(progressPercent);
        }

    }

    private void setProgressPadding(int margin){
        setProgressPadding(margin, margin, margin, margin);
    }

    private void setProgressPadding(int leftMargin, int topMargin, int rightMargin, int bottomMargin){
        // Margins are stored on the shared fill params, which the weight changes also use.
        if (progressLayoutParams == null) {
            progressLayoutParams = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        progressLayoutParams.leftMargin = leftMargin;
        progressLayoutParams.topMargin = topMargin;
        progressLayoutParams.rightMargin = rightMargin;
        progressLayoutParams.bottomMargin = bottomMargin;
        ivProgress.setLayoutParams(progressLayoutParams);
    }

}
