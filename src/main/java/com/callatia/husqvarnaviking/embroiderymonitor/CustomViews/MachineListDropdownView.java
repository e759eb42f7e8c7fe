/*
 * Shows a panel holding a RecyclerView of available machines. The panel slides down from above or
 * back up when an outside arrow view is tapped, and the arrow turns half a circle each way. The
 * adapter is built once around the list this view owns. updateMachineList refills that same list
 * in place and then tells the adapter to redraw. setArrowIcon has to be called before
 * updateMachineList, which changes the arrow's visibility. The hosting Context must implement
 * MachineListCallback, because the adapter is handed the Context cast to that type.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.callatia.husqvarnaviking.embroiderymonitor.Adapters.MachineListRecycleViewAdapter;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.AvailableMachineData;
import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.callatia.husqvarnaviking.embroiderymonitor.UiCallbacks.MachineListCallback;

import java.util.ArrayList;
import java.util.List;

public class MachineListDropdownView extends RelativeLayout {

    private MachineListRecycleViewAdapter machineListRecycleViewAdapter;
    private ArrayList<AvailableMachineData>machineDataList;

    private RelativeLayout rlDropdownParentView;
    private AppRecycleView rvMachineList;
    private View arrowIcon;

    public MachineListDropdownView(Context context) {
        super(context);
        initLayout();
    }

    public MachineListDropdownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MachineListDropdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    private void initLayout() {
        machineDataList = new ArrayList<>();
        // Inflated without a parent, so the view is added by hand below. removeAllViews first
        // keeps it the only child.
        View mainView = LayoutInflater.from(getContext()).inflate(R.layout.machine_list_dropdown_view, null);
        rlDropdownParentView = mainView.findViewById(R.id.rlMachineDropdownParentView);
        rvMachineList = mainView.findViewById(R.id.rvMachineList);
        initRecyclerView();
        this.removeAllViews();
        this.addView(mainView);
    }

    private void initRecyclerView(){
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        rvMachineList.setLayoutManager(layoutManager);
        // Throws ClassCastException if the Context does not implement MachineListCallback.
        machineListRecycleViewAdapter = new MachineListRecycleViewAdapter(machineDataList, (MachineListCallback) getContext());
        rvMachineList.setAdapter(machineListRecycleViewAdapter);
    }

    public void setArrowIcon(View arrowIcon) {
        this.arrowIcon = arrowIcon;
        this.arrowIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding sets GONE only when its animation ends, so a tap during the slide-out
                // runs another hide rather than a show.
                if (rlDropdownParentView.getVisibility() == GONE) {
                    showMachineListView();
                } else {
                    hideMachineListView();
                }
            }
        });
    }


    private void showMachineListView() {
        if (arrowIcon != null) {
            // With fillAfter, the arrow keeps its end angle, so show and hide mirror each other
            // between 0 and 180 degrees.
            rotateArrowIcon(0f, 180f);
        }
        rlDropdownParentView.setVisibility(VISIBLE);
        int topDropdownViewHeight = rlDropdownParentView.getHeight();
        // Not laid out yet: fall back to a fixed slide distance
        if (topDropdownViewHeight == 0) {
            topDropdownViewHeight = 500;
        }
        // Starts one panel height above its place and slides down to rest.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -topDropdownViewHeight, 0);
        translateAnimation.setDuration(500);
        translateAnimation.setFillAfter(true);
        rlDropdownParentView.startAnimation(translateAnimation);
    }

    public void hideMachineListView() {
        if (arrowIcon != null) {
            rotateArrowIcon(180f, 0f);
        }
        // Slides up by its own height. GONE is set only after the slide so that the motion is
        // visible.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -rlDropdownParentView.getHeight());
        translateAnimation.setDuration(500);
        translateAnimation.setFillAfter(true);
        translateAnimation.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rlDropdownParentView.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        rlDropdownParentView.startAnimation(translateAnimation);
    }

    public void updateMachineList(List<AvailableMachineData>list){
        // Refilling in place keeps the list object the adapter holds. A null or empty list leaves
        // the list empty and hides the arrow.
        machineDataList.clear();
        if (list != null) {
            machineDataList.addAll(list);
        }
        if (list != null && list.size() > 0){
            arrowIcon.setVisibility(VISIBLE);
        }else{
            arrowIcon.setVisibility(GONE);
        }
        notifyMachineList();
    }

    public void notifyMachineList(){
        machineListRecycleViewAdapter.notifyDataSetChanged();
    }

    /**
     * This affects only the RecyclerView, not the panel that the arrow toggles.
     */
    public void setMachineListVisibility(boolean isVisible){
        if (isVisible) {
            rvMachineList.setVisibility(VISIBLE);
        }else{
            rvMachineList.setVisibility(GONE);
        }
    }

    private void rotateArrowIcon(float fromDegree, float toDegree) {
        RotateAnimation rotate = new RotateAnimation(fromDegree, toDegree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(500);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setFillAfter(true);
        arrowIcon.startAnimation(rotate);
    }

    /**
     * Reports only whether the panel is visible. This view's own visibility and its parents' are
     * not checked here.
     */
    @Override
    public boolean isShown() {
        return rlDropdownParentView.getVisibility() == VISIBLE;
    }

}
