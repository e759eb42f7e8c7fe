/*
 * Shows the live embroidery status of one selected sewing machine as a color block list and
 * progress bars, with popups for status messages and network errors. The presenter delivers
 * results through the three callback interfaces. onMachineListReceived chooses the machine: the id
 * from a notification intent first, then the saved machine, then the first machine listed.
 * onMachineStatusReceived builds per-block height and position maps and hands off to updateUI,
 * which acts on the status display mode. onResume registers the notification receiver and requests
 * the machine list and status. onPause undoes this in the same pairing.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callatia.husqvarnaviking.embroiderymonitor.Adapters.ColorBlockListRecycleViewAdapter;
import com.callatia.husqvarnaviking.embroiderymonitor.CustomViews.EmbroideryProgressUI.EmbroideryProgressUiManager;
import com.callatia.husqvarnaviking.embroiderymonitor.CustomViews.MachineListDropdownView;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.AvailableMachineData;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.MachineStatus.ColorBlock;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.MachineStatus.CurrentColorBlockDetails;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.MachineStatus.MachineStatusData;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.MachineStatus.MachineStatusDataForUi;
import com.callatia.husqvarnaviking.embroiderymonitor.Presenters.EmbroideryMonitorPresenter;
import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.callatia.husqvarnaviking.embroiderymonitor.UiCallbacks.EmbroideryMonitorUiCallback;
import com.callatia.husqvarnaviking.embroiderymonitor.UiCallbacks.MachineListCallback;
import com.callatia.husqvarnaviking.embroiderymonitor.UiCallbacks.MachineStatusListCallback;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EmbroideryMonitorActivity extends BaseActivity implements EmbroideryMonitorUiCallback, MachineListCallback, MachineStatusListCallback {

    /**
     * The same list object the adapter is constructed with in initObjects; showColorBlockList
     * clears and refills it in place before calling notifyDataSetChanged, so it must not be
     * reassigned after that.
     */
    private List<ColorBlock> arrColorBlockList = new ArrayList<>();
    private ColorBlockListRecycleViewAdapter colorBlockListRecycleViewAdapter;
    private LinearLayoutManager mLayoutManagerForColorBlockRecycleView;
    private RecyclerView rvColorBlocks;
    private RelativeLayout rlMachineNameHeader;
    private RelativeLayout rlStichoutView;
    private TextView tvStitchoutMessage;
    private ImageView ivBackButton;
    private ImageView ivMachineIcon;
    private TextView tvMachineNameHeader;
    private EmbroideryProgressUiManager embroideryProgressUiManager;
    private MachineListDropdownView machineListDropdownView;
    private EmbroideryMonitorPresenter embroideryMonitorPresenter;
    /**
     * The machine whose status is shown. An instance without a machine id means no machine is
     * chosen, and status requests are skipped until one is.
     */
    private AvailableMachineData selectedMachine;
    /**
     * Keeps the network error popup from showing more than once. It is reset by a successful
     * status in onMachineStatusReceived and by onPause.
     */
    private boolean isNetworkErrorShown = false;
    /**
     * Filled through setLastShownMachineMode and passed back into showEmbroideryStatusPopup with
     * each popup-mode status.
     */
    private String lastShownMachineMode = "";
    /**
     * Holds the block id, stitch count and thread number last drawn, which showColorBlockList
     * compares to skip redraws, plus the block type that onMachineStatusReceived compares.
     * setCurrentColorBlockId(null) resets it to "", 0 and "", so the next status with a real block
     * always redraws the list.
     */
    private final CurrentColorBlockDetails currentColorBlockDetails = new CurrentColorBlockDetails();
    /**
     * Machine id taken from the launching intent's extras. It takes precedence over the saved
     * machine in onMachineListReceived and is set to "" once a non-empty list has been handled.
     */
    private String machineIdFromNotification = "";
    /**
     * Maps a block id to its pixel height from the presenter, served through getColorBlockHeight.
     * It is rebuilt only when empty, so clearing it is how a recomputation is requested.
     */
    private HashMap<String, Integer> colorBlockHeightMap = new HashMap<String, Integer>();
    /**
     * Maps a block id to its index in the status block list, used to scroll the current block to
     * the top. It is filled in the same loop as the height map.
     */
    private final HashMap<String, Integer> colorBlockPositionMap = new HashMap<String, Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_embroidery_monitor);

        // Runs before initPresenter so machineIdFromNotification is set before the first machine
        // list arrives. selectedMachine is then replaced by the saved machine in initPresenter.
        // A recreated screen keeps the machine chosen since, instead of reading the intent again.
        if(savedInstanceState == null)
            onNewIntent(getIntent());
        // Must run before initViews, which reads the saved machine name to fill the header.
        initPresenter();
        initViews();
        // Runs after initViews because it attaches the adapter to rvColorBlocks found there.
        initObjects();
        checkIfUserAlreadyLoggedIn();

        if(embroideryMonitorPresenter != null) {
            embroideryMonitorPresenter.renewToken(getApplicationContext());
            if(embroideryMonitorPresenter.getAllowNotificationSetting(getApplicationContext()))
                embroideryMonitorPresenter.getPushTokenFromFCM(getApplicationContext());
        }

        // Schedules a single delayed connectivity check.
        checkInternetConnection();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent != null && intent.getExtras() != null) {
            // Picks up the machine id a notification was opened for. When a new intent reaches an
            // existing screen, the blank machine below replaces the saved one, so
            // onMachineListReceived selects by this id instead.
            machineIdFromNotification = intent.getExtras().getString(Constants.MACHINE_ID);
            if(!GlobalMethods.isEmpty(machineIdFromNotification))
                selectedMachine = new AvailableMachineData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Notifications are cleared whenever the screen comes to the front.
        GlobalMethods.removeAllNotifications(getApplicationContext());

        // Forces the next status to rebuild the height and position maps from fresh data.
        clearColorBlockHeight();

        IntentFilter filter = new IntentFilter();
        filter.addAction(EmbroideryMonitorPresenter.NotificationReceivedBroadcastReceiver.NOTIFICATION_BROADCAST_ACTION);
        // Registered here and unregistered in onPause, so each foreground period has exactly one
        // registration.
        registerReceiver(embroideryMonitorPresenter.getNotificationReceiver(), filter);
        // The result arrives in onMachineListReceived, which selects a machine and requests its
        // status.
        embroideryMonitorPresenter.getAvailableMachines(getApplicationContext(), true);

        // A status is requested right away only if a machine id is already known. Otherwise
        // onMachineListReceived starts it after choosing a machine.
        if(!GlobalMethods.isEmpty(selectedMachine.getMachineId()))
            embroideryMonitorPresenter.getMachineStatus(getApplicationContext(), true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Lets the network error popup show again after the screen returns.
        isNetworkErrorShown = false;
        embroideryMonitorPresenter.hideErrorPopup();
        unregisterReceiver(embroideryMonitorPresenter.getNotificationReceiver());
        embroideryMonitorPresenter.hideEmbroideryStatusPopup(true);
        // Both jobs are stopped while paused and started again by the requests in onResume.
        embroideryMonitorPresenter.stopMachineListJob();
        embroideryMonitorPresenter.stopMachineStatusJob();
    }

    private void checkIfUserAlreadyLoggedIn(){
        if(!embroideryMonitorPresenter.isUserAlreadyLoggedIn(getApplicationContext()))
            navigateToLogin();
    }

    private void initPresenter(){
        embroideryMonitorPresenter = new EmbroideryMonitorPresenter(this);
        // Provides the machine used by initViews and onResume until a fresh machine list arrives.
        selectedMachine = embroideryMonitorPresenter.getSavedMachineDetails(getApplicationContext());
    }

    private void initViews(){
        ImageView ivMachineListViewArrow = findViewById(R.id.ivMachineListDropdownArrow);
        machineListDropdownView = findViewById(R.id.settingsPopup);
        tvMachineNameHeader = findViewById(R.id.tvMachineNameHeader);
        ivMachineIcon = findViewById(R.id.ivMachineIcon);
        ivBackButton = findViewById(R.id.ivBackButton);
        rlMachineNameHeader = findViewById(R.id.rlMachineNameHeader);
        rvColorBlocks = findViewById(R.id.rvColorBlocks);
        rlStichoutView = findViewById(R.id.rlStichoutView);
        tvStitchoutMessage = findViewById(R.id.tvStitchoutMessage);

        // The machine icon is shown only while there is a machine name to go with it.
        if(!GlobalMethods.isEmpty(selectedMachine.getMachineName())) {
            tvMachineNameHeader.setText(selectedMachine.getMachineName());
            ivMachineIcon.setVisibility(View.VISIBLE);
        }
        else {
            tvMachineNameHeader.setText("");
            ivMachineIcon.setVisibility(View.GONE);
        }
        // The block list area stays hidden until a status shows it.
        rlStichoutView.setVisibility(View.GONE);
        machineListDropdownView.setArrowIcon(ivMachineListViewArrow);
        initRecycleView();
        // Keeps the dropdown placed directly under the header.
        applyMarginToSettingPopup();

        ivBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void applyMarginToSettingPopup(){
        ViewTreeObserver viewTreeObserver = rlMachineNameHeader.getViewTreeObserver();

        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is never removed, so it runs on every layout pass. This keeps the
                // dropdown's top margin equal to the header height, which is 0 until the first
                // layout. The params are set only when the margin changes, since setting them
                // requests another layout pass.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) machineListDropdownView.getLayoutParams();
                if (layoutParams.topMargin != rlMachineNameHeader.getHeight()) {
                    layoutParams.topMargin = rlMachineNameHeader.getHeight();
                    machineListDropdownView.setLayoutParams(layoutParams);
                }
            }
        });
    }

    private void initRecycleView(){
        mLayoutManagerForColorBlockRecycleView = new LinearLayoutManager(getApplicationContext());
        rvColorBlocks.setLayoutManager(mLayoutManagerForColorBlockRecycleView);
    }

    private void initObjects(){
        // The progress manager is given the root content view of the window.
        embroideryProgressUiManager = new EmbroideryProgressUiManager(getWindow().getDecorView().findViewById(android.R.id.content));
        arrColorBlockList = new ArrayList<>();
        // The adapter receives this activity as its callback, through which it can read block
        // heights from getColorBlockHeight.
        colorBlockListRecycleViewAdapter = new ColorBlockListRecycleViewAdapter(arrColorBlockList, this);
        rvColorBlocks.setAdapter(colorBlockListRecycleViewAdapter);
    }

    private void updateUI(MachineStatusDataForUi machineStatus){
        // Runs for every display mode, before the mode-specific handling below. It returns early
        // without drawing when a status carries no block id.
        showColorBlockList(machineStatus);

        // A status popup is not shown while the machine dropdown is open. The current block id is
        // passed so the presenter can relate the popup to the drawn block.
        if(machineStatus.getMachineStatusDisplayMode() == Constants.MachineStatusDisplayMode.POPUP_MESSAGE_MODE){
            if(!machineListDropdownView.isShown())
                embroideryMonitorPresenter.showEmbroideryStatusPopup(this, machineStatus, lastShownMachineMode, currentColorBlockDetails.getCurrentColorBlockId());
        }
        else if(machineStatus.getMachineStatusDisplayMode() == Constants.MachineStatusDisplayMode.STITCHOUT_UPDATE) {
            embroideryMonitorPresenter.hideEmbroideryStatusPopup(true);
            updateStitchDetailsBlock(machineStatus);
        }
        else if(machineStatus.getMachineStatusDisplayMode() == Constants.MachineStatusDisplayMode.COLOR_BLOCK_LIST_CHANGED) {
            // Clears the maps after showColorBlockList has already used them. The next status then
            // rebuilds heights and positions for the new block list, and redraws the list with them.
            clearColorBlockHeight();
            setCurrentColorBlockId(null);
            embroideryMonitorPresenter.hideEmbroideryStatusPopup(true);
            updateStitchDetailsBlock(machineStatus);
        }
        else if(machineStatus.getMachineStatusDisplayMode() == Constants.MachineStatusDisplayMode.STITCHOUT_ENTER) {
            setCurrentColorBlockId(null);
            embroideryMonitorPresenter.hideEmbroideryStatusPopup(true);
            updateStitchDetailsBlock(machineStatus);
        }
        else if(machineStatus.getMachineStatusDisplayMode() == Constants.MachineStatusDisplayMode.STITCHOUT_MODE) {
            embroideryMonitorPresenter.hideEmbroideryStatusPopup(true);
            setCurrentColorBlockId(null);
            rlStichoutView.setVisibility(View.VISIBLE);
            tvStitchoutMessage.setVisibility(View.VISIBLE);
            resetAllProgress();
            tvStitchoutMessage.setText(machineStatus.getTitle());

            // The status may carry no machine data, as with the offline status built in
            // onMachineListReceived.
            if(machineStatus.getMachineStatusData() != null && embroideryProgressUiManager != null) {
                if(machineStatus.getMachineStatusData().getMode() != null && machineStatus.getMachineStatusData().getMode().equalsIgnoreCase(Constants.MachineStatusMode.EMBROIDERY_STITCHOUT_EXIT.toString())){
                    embroideryProgressUiManager.resetAllProgress();
                }
            }
        }
    }

    private void showColorBlockList(MachineStatusDataForUi machineStatus){
        // Does nothing unless the status has data with a block id.
        if(machineStatus != null && machineStatus.getMachineStatusData() != null && machineStatus.getMachineStatusData().getColorBlockId() != null){
            String currentColorBlockId = machineStatus.getMachineStatusData().getColorBlockId();
            Integer currentNumberOfStitches = 0;
            String currentThreadNumber = "";

            ColorBlock currentColorBlock = GlobalMethods.getCurrentColorBlock(machineStatus.getMachineStatusData());
            if(currentColorBlock != null) {
                currentNumberOfStitches = currentColorBlock.getNumStitches();
                currentThreadNumber = currentColorBlock.getThreadNumber();
            }

            // Redraws only when the block, its stitch count or its thread number differ from what
            // was last drawn, or when the list is hidden. For example, two statuses for block "b"
            // with 300 stitches and a visible list redraw once; after resetAllProgress hides the
            // list, the next one redraws again.
            if(!currentColorBlockDetails.getCurrentColorBlockId().equalsIgnoreCase(currentColorBlockId) ||
                currentColorBlockDetails.getCurrentNumberOfStitches().intValue() != currentNumberOfStitches.intValue() ||
                    !currentColorBlockDetails.getCurrentThreadNumber().equalsIgnoreCase(currentThreadNumber) || rvColorBlocks.getVisibility() == View.GONE){

                // A finished embroidery leaves the list as it is.
                if(machineStatus.getMachineStatusData().getMode().equalsIgnoreCase(Constants.MachineStatusMode.EMBROIDERY_FINISHED.toString()))
                    return;

                setCurrentColorBlockId(machineStatus.getMachineStatusData());
                // Shows the list container with the list and hides the stitchout message.
                rlStichoutView.setVisibility(View.VISIBLE);
                tvStitchoutMessage.setVisibility(View.GONE);
                rvColorBlocks.setVisibility(View.VISIBLE);

                arrColorBlockList.clear();
                arrColorBlockList.addAll(machineStatus.getMachineStatusData().getColorBlocks());
                colorBlockListRecycleViewAdapter.setThreadId(machineStatus.getMachineStatusData().getColorBlockId());
                colorBlockListRecycleViewAdapter.notifyDataSetChanged();
                setCurrentColorBlockId(machineStatus.getMachineStatusData());

                // Gives -1 when the block is not in the position map, for example right after the
                // maps were cleared, and then no scroll happens. With blocks [a, b, c] and current
                // block b, pos is 1 and b is scrolled to the top with no offset.
                Integer pos = getCurrentThreadPosition(machineStatus.getMachineStatusData().getColorBlockId());
                if(pos != null && pos >= 0)
                    mLayoutManagerForColorBlockRecycleView.scrollToPositionWithOffset(pos, 0);
            }
        }
    }

    /**
     * Used when a machine is chosen automatically. It clears block state and progress, saves the
     * machine, requests its status and records the selection event. The header is updated
     * afterwards by onMachineListReceived.
     */
    private void saveAutoSelectedMachine(AvailableMachineData availableMachine){
        clearColorBlockHeight();
        setCurrentColorBlockId(null);
        embroideryProgressUiManager.resetAllProgress();
        selectedMachine = availableMachine;
        embroideryMonitorPresenter.saveSelectedMachine(getApplicationContext(), selectedMachine);
        embroideryMonitorPresenter.getMachineStatus(getApplicationContext(), true);
        embroideryMonitorPresenter.pushMachineSelectedEvent(getApplicationContext(), selectedMachine);
    }

    private void checkInternetConnection(){
        // Checks the connection once, one second after creation. The Handler is created on the
        // main thread in onCreate, so the runOnUiThread call runs its task at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The same flag as onMachineStatusError, so the two paths together show at
                        // most one popup until the flag is reset.
                        if(!GlobalMethods.isConnectedToNetwork(getApplicationContext()) && !isNetworkErrorShown){
                            isNetworkErrorShown = true;
                            embroideryMonitorPresenter.showErrorPopup(EmbroideryMonitorActivity.this, getString(R.string.failed_to_communicate_with_server), true);
                        }
                    }
                });
            }
        }, 1000);
    }

    /**
     * Returns -1 for a null or unknown id. showColorBlockList treats that as a value that causes
     * no scroll.
     */
    private Integer getCurrentThreadPosition(String currentColorBlockId){
        if(currentColorBlockId != null && colorBlockPositionMap.containsKey(currentColorBlockId))
            return colorBlockPositionMap.get(currentColorBlockId);
        else
            return -1;
    }


    @Override
    public void updateStitchDetailsBlock(MachineStatusDataForUi machineStatus){
        tvStitchoutMessage.setVisibility(View.GONE);

        // A finished embroidery clears progress and hides the list instead of drawing block
        // progress.
        if(machineStatus.getMachineStatusData().getMode().equalsIgnoreCase(Constants.MachineStatusMode.EMBROIDERY_FINISHED.toString())) {
            resetAllProgress();
            return;
        }

        ColorBlock currentColorBlock = GlobalMethods.getCurrentColorBlock(machineStatus.getMachineStatusData());
        if(currentColorBlock != null){
            if(embroideryProgressUiManager != null){
                // Overall progress runs over the whole design's stitches. The block progress and
                // percent run over the current block's stitches, and block progress also gets the
                // estimated seconds to the next stop.
                embroideryProgressUiManager.setEmbroideryMaxProgress(machineStatus.getMachineStatusData().getDesignNumStitches());
                embroideryProgressUiManager.setEmbroideryCurrentProgress(machineStatus.getMachineStatusData().getDesignStitchNumber());
                embroideryProgressUiManager.showProgressInPercent(currentColorBlock.getNumStitches(), machineStatus.getMachineStatusData().getColorBlockStitchNumber());
                embroideryProgressUiManager.setThreadMaxProgress(currentColorBlock.getNumStitches());
                embroideryProgressUiManager.setThreadCurrentProgress(machineStatus.getMachineStatusData().getColorBlockStitchNumber(), machineStatus.getMachineStatusData().getEstimatedTimeToNextStopInSeconds());

                // The first thread color of the block is used when the block has any.
                if(currentColorBlock.getThreadColors() != null && currentColorBlock.getThreadColors().size() > 0){
                    embroideryProgressUiManager.setThreadColor(currentColorBlock.getThreadColors().get(0).getThreadColor());
                } else {

                    // Blocks without thread colors are colored by type. A cutting block uses one
                    // of four needle colors for needles 1 to 4 and white otherwise.
                    // Integer.toHexString gives the ARGB int as hex, so opaque white becomes
                    // "#ffffffff".
                    if (currentColorBlock.getType().equalsIgnoreCase(Constants.ColorBlockType.CUTTING.toString())) {

                        if (currentColorBlock.getCuttingNeedleNumber() != null) {

                            if (currentColorBlock.getCuttingNeedleNumber() == 1)
                                embroideryProgressUiManager.setThreadColor("#"+Integer.toHexString(ContextCompat.getColor(getApplicationContext(), R.color.cutting_block_needle1_color)));
                            else if (currentColorBlock.getCuttingNeedleNumber() == 2)
                                embroideryProgressUiManager.setThreadColor("#"+Integer.toHexString(ContextCompat.getColor(getApplicationContext(), R.color.cutting_block_needle2_color)));
                            else if (currentColorBlock.getCuttingNeedleNumber() == 3)
                                embroideryProgressUiManager.setThreadColor("#"+Integer.toHexString(ContextCompat.getColor(getApplicationContext(), R.color.cutting_block_needle3_color)));
                            else if (currentColorBlock.getCuttingNeedleNumber() == 4)
                                embroideryProgressUiManager.setThreadColor("#"+Integer.toHexString(ContextCompat.getColor(getApplicationContext(), R.color.cutting_block_needle4_color)));
                            else
                                embroideryProgressUiManager.setThreadColor("#"+Integer.toHexString(ContextCompat.getColor(getApplicationContext(), R.color.white)));

                        } else
                            embroideryProgressUiManager.setThreadColor("#"+Integer.toHexString(ContextCompat.getColor(getApplicationContext(), R.color.white)));

                    } else if (currentColorBlock.getType().equalsIgnoreCase(Constants.ColorBlockType.FELTING.toString()))
                        embroideryProgressUiManager.setThreadColor("#"+Integer.toHexString(ContextCompat.getColor(getApplicationContext(), R.color.felting_block_color)));
                    else if (currentColorBlock.getType().equalsIgnoreCase(Constants.ColorBlockType.BASTING.toString()))
                        embroideryProgressUiManager.setThreadColor("#"+Integer.toHexString(ContextCompat.getColor(getApplicationContext(), R.color.basting_default_color)));
                    else
                        embroideryProgressUiManager.setThreadColor("#"+Integer.toHexString(ContextCompat.getColor(getApplicationContext(), R.color.white)));
                }
            }
        }
    }

    @Override
    public void onMachineListReceived(List<AvailableMachineData> availableMachines) {
        // A list arriving means the connection works, so any error popup is closed.
        embroideryMonitorPresenter.hideErrorPopup();

        boolean machineIdFound = false;
        if(selectedMachine == null)
            selectedMachine = new AvailableMachineData();

        if(availableMachines == null)
            availableMachines = new ArrayList<>();

        if(availableMachines.size() > 0){
            // A notification id wins over the saved machine. If the list has no machine with that
            // id, the first machine is chosen below.
            if(!GlobalMethods.isEmpty(machineIdFromNotification)){
                for(AvailableMachineData avaiableMachine : availableMachines){
                    if(avaiableMachine.getMachineId().equalsIgnoreCase(machineIdFromNotification)) {
                        machineIdFound = true;
                        saveAutoSelectedMachine(avaiableMachine);
                        break;
                    }
                }
            }
            else if(!GlobalMethods.isEmpty(selectedMachine.getMachineId())){
                for(AvailableMachineData avaiableMachine : availableMachines){
                    if(avaiableMachine.getMachineId().equalsIgnoreCase(selectedMachine.getMachineId())) {
                        machineIdFound = true;
                        selectedMachine = avaiableMachine;
                        embroideryMonitorPresenter.saveSelectedMachine(getApplicationContext(), selectedMachine);
                        break;
                    }
                }
            }

            // With list [M1, M2] and saved id M2, M2 stays selected and its status is requested.
            // With saved id M9, or no id, M1 is chosen through saveAutoSelectedMachine.
            if(!machineIdFound)
                saveAutoSelectedMachine(availableMachines.get(0));
            else
                embroideryMonitorPresenter.getMachineStatus(getApplicationContext(), false);

            // The header is read back from the saved machine details, which were just saved by one
            // of the branches above.
            if(!GlobalMethods.isEmpty(embroideryMonitorPresenter.getSavedMachineDetails(getApplicationContext()).getMachineName())) {
                tvMachineNameHeader.setText(embroideryMonitorPresenter.getSavedMachineDetails(getApplicationContext()).getMachineName());
                ivMachineIcon.setVisibility(View.VISIBLE);
            }
            else {
                tvMachineNameHeader.setText("");
                ivMachineIcon.setVisibility(View.GONE);
            }
            machineListDropdownView.setMachineListVisibility(true);
            machineListDropdownView.updateMachineList(availableMachines);
            // The notification id is used only once, so later lists fall back to the saved
            // machine.
            machineIdFromNotification = "";
        }
        else{
            // No machines: block state is cleared and a blank machine is saved. An offline message
            // is shown through a STITCHOUT_MODE status with no machine data, the status job is
            // stopped and the dropdown list is hidden.
            clearColorBlockHeight();
            embroideryMonitorPresenter.hideEmbroideryStatusPopup(true);
            setCurrentColorBlockId(null);
            selectedMachine = new AvailableMachineData();
            embroideryMonitorPresenter.saveSelectedMachine(getApplicationContext(), selectedMachine);
            tvMachineNameHeader.setText("");
            ivMachineIcon.setVisibility(View.GONE);
            MachineStatusDataForUi machineStatusData = new MachineStatusDataForUi();
            machineStatusData.setTitle(getString(R.string.common_machine_offline));
            machineStatusData.setMachineStatusDisplayMode(Constants.MachineStatusDisplayMode.STITCHOUT_MODE);
            updateUI(machineStatusData);
            embroideryMonitorPresenter.stopMachineStatusJob();
            machineListDropdownView.setMachineListVisibility(false);
            embroideryProgressUiManager.resetAllProgress();
            machineListDropdownView.updateMachineList(availableMachines);
        }
    }

    @Override
    public void onMachineClicked(AvailableMachineData machine) {
        // Choosing the machine already shown does nothing.
        if(selectedMachine != null && selectedMachine.getMachineId().equalsIgnoreCase(machine.getMachineId()))
            return;

        // Clears the old machine's progress, maps and list before the new status arrives.
        resetAllProgress();
        machineListDropdownView.hideMachineListView();
        setCurrentColorBlockId(null);
        embroideryMonitorPresenter.saveSelectedMachine(getApplicationContext(), machine);
        selectedMachine = machine;
        // Requests the new machine's status, since its id is now set.
        startMachineStatusTask();
        machineListDropdownView.notifyMachineList();
        tvMachineNameHeader.setText(machine.getMachineName());
        embroideryMonitorPresenter.pushMachineSelectedEvent(getApplicationContext(), selectedMachine);
    }

    @Override
    public void onMachineStatusReceived(MachineStatusDataForUi machineStatus) {
        isNetworkErrorShown = false;
        embroideryMonitorPresenter.hideErrorPopup();

        // Drops a status for a machine other than the selected one, such as a late reply after
        // switching machines. The error popup has already been closed by then.
        if(!machineStatus.getMachineStatusData().getMachineId().equalsIgnoreCase(selectedMachine.getMachineId()))
            return;

        // A change of block type invalidates the heights. The height map is cleared so the block
        // below rebuilds it, and the new type is stored.
        if(!machineStatus.getMachineStatusData().getColorBlockType().equalsIgnoreCase(currentColorBlockDetails.getCurrentColorBlockType())){
            colorBlockHeightMap.clear();
            currentColorBlockDetails.setCurrentColorBlockType(machineStatus.getMachineStatusData().getColorBlockType());
        }

        // Builds heights and positions from the block list order. For blocks a (100 stitches) and
        // b (300 stitches) in a 400-stitch design, the presenter is asked for heights from (100,
        // 400) and (300, 400), and the positions become a→0 and b→1.
        if(colorBlockHeightMap == null || colorBlockHeightMap.size() == 0) {
            colorBlockHeightMap = new HashMap<String, Integer>();
            int colorBlockCounter = 0;

            if(machineStatus.getMachineStatusData() != null && machineStatus.getMachineStatusData().getColorBlocks() != null) {
                for (ColorBlock colorBlock : machineStatus.getMachineStatusData().getColorBlocks()) {
                    Integer blockHeigt = embroideryMonitorPresenter.getColorBlockHeight(getApplicationContext(), colorBlock.getNumStitches(), machineStatus.getMachineStatusData().getDesignNumStitches());
                    colorBlockHeightMap.put(colorBlock.getId(), blockHeigt);
                    colorBlockPositionMap.put(colorBlock.getId(), colorBlockCounter);
                    colorBlockCounter++;
                }
            }
        }

        // The maps are ready before updateUI draws the list with them.
        updateUI(machineStatus);
    }

    @Override
    public void onMachineStatusError(int errorCode, String errorMessage) {
        // Only NETWORK_ERROR_CODE shows a popup, once until a successful status or onPause
        // clears the flag. Other errors are ignored here.
        if(errorCode == Constants.NETWORK_ERROR_CODE && !isNetworkErrorShown){
            isNetworkErrorShown = true;
            embroideryMonitorPresenter.showErrorPopup(this, errorMessage, true);
        }
    }

    @Override
    public void startMachineStatusTask(){
        // Nothing is requested while no machine id is chosen.
        if(!GlobalMethods.isEmpty(selectedMachine.getMachineId()))
            embroideryMonitorPresenter.getMachineStatus(getApplicationContext(), true);
    }

    @Override
    public Integer getColorBlockHeight(String colorBlockId){
        // An unknown or null id, or an empty map, gets the minimum block height: MIN_BLOCK_HEIGHT
        // in dp converted to pixels and rounded.
        if(colorBlockHeightMap != null && colorBlockId != null ) {
            if(colorBlockHeightMap.containsKey(colorBlockId))
                return colorBlockHeightMap.get(colorBlockId);
            else
                return Math.round(GlobalMethods.convertDpToPixel(getApplicationContext(), Constants.MIN_BLOCK_HEIGHT));
        }
        else
            return Math.round(GlobalMethods.convertDpToPixel(getApplicationContext(), Constants.MIN_BLOCK_HEIGHT));
    }

    @Override
    public void onSettingsClicked() {
        navigateToSettings();
    }

    @Override
    public void resetAllProgress() {
        if(embroideryProgressUiManager != null)
            embroideryProgressUiManager.resetAllProgress();
        clearColorBlockHeight();
        // A hidden list makes the next showColorBlockList redraw even when the block is unchanged.
        rvColorBlocks.setVisibility(View.GONE);
    }

    @Override
    public void clearColorBlockHeight() {
        // Both maps are cleared together, so the next status rebuilds heights and positions from
        // one block list.
        colorBlockHeightMap.clear();
        colorBlockPositionMap.clear();
    }

    @Override
    public void setLastShownMachineMode(String machineMode) {
        lastShownMachineMode = machineMode;
    }

    @Override
    public void setCurrentColorBlockId(MachineStatusData machineStatusData) {
        // null resets the details to values no real block matches, forcing the next redraw.
        if(machineStatusData == null){
            currentColorBlockDetails.setCurrentColorBlockId("");
            currentColorBlockDetails.setCurrentNumberOfStitches(0);
            currentColorBlockDetails.setCurrentThreadNumber("");
        }
        else{
            currentColorBlockDetails.setCurrentColorBlockId(machineStatusData.getColorBlockId());
            // The stitch count and thread number come from the block matching the status's block
            // id. If no block matches, they are set to 0 and "".
            ColorBlock currentColorBlock = GlobalMethods.getCurrentColorBlock(machineStatusData);

            if(currentColorBlock != null) {
                currentColorBlockDetails.setCurrentNumberOfStitches(currentColorBlock.getNumStitches());
                currentColorBlockDetails.setCurrentThreadNumber(currentColorBlock.getThreadNumber());
            }
            else{
                currentColorBlockDetails.setCurrentNumberOfStitches(0);
                currentColorBlockDetails.setCurrentThreadNumber("");
            }
        }
    }

    @Override
    public void hideColorblockList() {
        // With the list GONE, the next status that carries a block redraws it.
        rlStichoutView.setVisibility(View.GONE);
        tvStitchoutMessage.setVisibility(View.GONE);
        rvColorBlocks.setVisibility(View.GONE);
    }

}
