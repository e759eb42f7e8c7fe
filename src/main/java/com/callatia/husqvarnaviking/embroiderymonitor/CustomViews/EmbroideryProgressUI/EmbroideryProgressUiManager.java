/*
 * Connects one screen's progress widgets: an overall embroidery bar, a per-thread bar, a colour
 * swatch and several text labels. The constructor looks up each view in the given root, sets
 * placeholder text, empties both bars and colours the embroidery bar. Callers set each bar's
 * maximum before sending current values, because the "current/max" labels read the maximum back
 * from the bar. Before any setThreadMaxProgress call, that maximum is the bar's default of 100.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.CustomViews.EmbroideryProgressUI;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;

public class EmbroideryProgressUiManager {

    private AnimatedProgressbar pbEmbroideryProgressbar, pbThreadProgressbar;
    private TextView tvThreadCount, tvEmbroideryCount, tvThreadPercent, tvTimeRequired;
    private ImageView ivStitchColorBlock;

    public EmbroideryProgressUiManager(View rootView){
        initView(rootView);
    }

    private void initView(View rootView){
        pbEmbroideryProgressbar = rootView.findViewById(R.id.pbEmbroideryProgress);
        pbThreadProgressbar = rootView.findViewById(R.id.pbThreadProgress);
        tvThreadPercent = rootView.findViewById(R.id.tvThreadPercent);
        ivStitchColorBlock = rootView.findViewById(R.id.ivStitchColorBlock);
        tvThreadCount = rootView.findViewById(R.id.tvThreadCount);
        tvEmbroideryCount = rootView.findViewById(R.id.tvEmbroideryCount);
        tvTimeRequired = rootView.findViewById(R.id.tvTimeRequired);
        resetAllProgress();
        // setProgressColor empties the bar as well, so this must follow the reset without undoing
        // it.
        pbEmbroideryProgressbar.setProgressColor(pbEmbroideryProgressbar.getContext().getResources().getColor(R.color.overall_progress_color));
    }

    public void setThreadMaxProgress(int maxProgress){
        pbThreadProgressbar.setMax(maxProgress);
    }

    public void setEmbroideryMaxProgress(int maxProgress){
        pbEmbroideryProgressbar.setMax(maxProgress);
    }

    public void setThreadCurrentProgress(int currentProgress, int estimatedTimeInSec){
        // A value of 1 counts as the start: the bar stays empty, but the label still shows
        // "1/max".
        if (currentProgress == 1) {
            pbThreadProgressbar.setProgress(0);
        }else{
            pbThreadProgressbar.setProgress(currentProgress);
        }
        tvThreadCount.setText(currentProgress + "/" + pbThreadProgressbar.getMax());
        tvTimeRequired.setText(getEstimatedTime(estimatedTimeInSec));
    }

    public void resetAllProgress(){
        tvThreadPercent.setText("0%");
        tvThreadCount.setText("--");
        tvEmbroideryCount.setText("--");
        tvTimeRequired.setText("--");
        // The swatch's drawable must be a GradientDrawable or null, otherwise the cast throws.
        GradientDrawable gradientDrawable = (GradientDrawable) ivStitchColorBlock.getDrawable();
        if (gradientDrawable != null){
            gradientDrawable.setColor(Color.TRANSPARENT);
        }
        resetThreadProgress();
        resetEmbroideryProgress();
    }

    public void setEmbroideryCurrentProgress(int currentProgress){
        if (currentProgress == 1) {
            pbEmbroideryProgressbar.setProgress(0);
        }else{
            pbEmbroideryProgressbar.setProgress(currentProgress);
        }
        tvEmbroideryCount.setText(currentProgress + "/" + pbEmbroideryProgressbar.getMax());
    }

    private void resetThreadProgress(){
        pbThreadProgressbar.resetProgress();
    }

    private void resetEmbroideryProgress(){
        pbEmbroideryProgressbar.resetProgress();
    }

    public void setThreadColor(String threadColor){
        // An empty string leaves both colours white. A string that Color.parseColor rejects gives
        // a green fill and a transparent swatch instead.
        int progressColor = Color.WHITE;
        int backgroundColor = Color.WHITE;
        if (!GlobalMethods.isEmpty(threadColor)) {
            try {
                progressColor = Color.parseColor(threadColor);
                backgroundColor = Color.parseColor(threadColor);
            }catch (Exception e){
                e.printStackTrace();
                progressColor = Color.GREEN;
                backgroundColor = Color.TRANSPARENT;
            }
        }
        pbThreadProgressbar.setProgressColor(progressColor);
        GradientDrawable gradientDrawable = (GradientDrawable) ivStitchColorBlock.getDrawable();
        if (gradientDrawable != null){
            gradientDrawable.setColor(backgroundColor);
        }
    }

    /**
     * The label is the rounded share of max. For max 250 and current 3, 3 / 250 * 100 = 1.2 shows
     * "1%".
     */
    public void showProgressInPercent(int max, int current){
        if (current == 1){
            tvThreadPercent.setText("0%");
            resetThreadProgress();
            return;
        }
        long progressInPercent = Math.round((double) current / max * 100);
        tvThreadPercent.setText(progressInPercent + "%");
        // A share that rounds to 0% empties the thread bar, matching the reset done for current =
        // 1.
        if (progressInPercent == 0){
            resetThreadProgress();
        }
    }

    /**
     * Splits seconds into non-zero units. For example, 3725 gives "1h 2m 5s", and 3600 gives "1h "
     * with a trailing space. For zero or any negative input, Java's remainders are never positive,
     * every unit is skipped, and the result is "0s".
     */
    private String getEstimatedTime(int estimatedTimeInSec){
        int hour = estimatedTimeInSec / 3600;
        int min = (estimatedTimeInSec % 3600) / 60;
        int sec = estimatedTimeInSec % 60;

        String timeInString = "";
        if (hour > 0){
            timeInString = hour + "h ";
        }
        if (min > 0){
            timeInString += min + "m ";
        }
        if (sec > 0){
            timeInString += sec + "s";
        }

        if (GlobalMethods.isEmpty(timeInString)){
            timeInString = "0s";
        }

        return timeInString;
    }

}
