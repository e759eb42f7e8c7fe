/*
 * Runs the embroidery monitor screen. Two separately created NetworkJobSchedulers poll the
 * available machines and the selected machine's status. Each response is parsed by
 * GlobalMethods.parseApiResponse and passed to the UI callback as typed data. Status results drive
 * showEmbroideryStatusPopup, which uses the machine mode to decide whether to refresh a reused
 * status dialog and tells the callback to update or reset progress. The status and error popups
 * each close the other before opening. A notification broadcast re-requests the status, and
 * renewToken replaces the stored session while keeping local-only fields.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Presenters;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.callatia.husqvarnaviking.embroiderymonitor.Analytics.AnalyticsConstants;
import com.callatia.husqvarnaviking.embroiderymonitor.Analytics.AnalyticsManager;
import com.callatia.husqvarnaviking.embroiderymonitor.Analytics.DataModel.EventData;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.AvailableMachineData;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.LoginData;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.MachineStatus.ColorBlock;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.MachineStatus.MachineStatusData;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.MachineStatus.MachineStatusDataForUi;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkCallbacks.NetworkRequestCallback;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkJobScheduler;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkManager;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequest;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequestModel.AvailableMachinesRequest;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequestModel.MachineStatusRequest;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequestModel.RenewTokenRequest;
import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.callatia.husqvarnaviking.embroiderymonitor.Services.RegisterPushService;
import com.callatia.husqvarnaviking.embroiderymonitor.UiCallbacks.EmbroideryMonitorUiCallback;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.AppPreferences;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;

import java.util.ArrayList;
import java.util.Arrays;

public class EmbroideryMonitorPresenter {
    //Member variables
    private final EmbroideryMonitorUiCallback callback;
    /**
     * Kept separate so that stopping the machine-list poll leaves status polling running, and the
     * reverse.
     */
    private NetworkJobScheduler networkJobSchedulerForMachineList, networkJobSchedulerForMachineStatus;
    /**
     * Created once on demand, so registering and unregistering use the same instance.
     */
    private NotificationReceivedBroadcastReceiver notificationReceivedBroadcastReceiver;
    /**
     * Each dialog is built on first use and reused afterwards, so every show must reset the views
     * it changes.
     */
    private AppCompatDialog embroideryStatusDialog,errorDialog;

    public EmbroideryMonitorPresenter(EmbroideryMonitorUiCallback callback) {
        this.callback = callback;
    }

    public boolean isUserAlreadyLoggedIn(Context context) {
        return GlobalMethods.isUserAlreadyLoggedIn(context);
    }

    public boolean getAllowNotificationSetting(Context context){
        return AppPreferences.getAllowNotificationSetting(context);
    }

    public void saveSelectedMachine(Context context, AvailableMachineData machineData){
        AppPreferences.saveMachineDetails(context, machineData);
    }

    public AvailableMachineData getSavedMachineDetails(Context context){
        return AppPreferences.getSavedMachineDetails(context);
    }

    public void renewToken(final Context context){
        final LoginData loginData = AppPreferences.getUserDetails(context);
        // With no stored session token there is nothing to renew, and no request is sent.
        if(GlobalMethods.isEmpty(loginData.getSessionToken())) return;

        RenewTokenRequest renewTokenRequest = new RenewTokenRequest();
        NetworkRequest request =  renewTokenRequest.setCurrentSessionToken(loginData.getSessionToken()).build();
        NetworkManager.renewTokenRequest(context, request, new NetworkRequestCallback() {
            @Override
            public void onDataReceived(Constants.ApiName apiName, String data) {
                // Any parse result other than LoginData, including error payloads, leaves the
                // stored details as they were.
                Object responseData = GlobalMethods.parseApiResponse(apiName, data);
                if(responseData instanceof LoginData) {
                    LoginData loginDataForPreference = (LoginData) responseData;
                    // The renewed details replace the stored ones, so the email, last-updated token and the user's
                    // notification setting are carried over. An error leaves the stored details untouched.
                    loginDataForPreference.setEmail(loginData.getEmail());
                    loginDataForPreference.setLastUpdatedToken(loginData.getLastUpdatedToken());
                    // Read before saveUserDetails and written back after it, so the value from
                    // before the save is kept.
                    boolean allowNotification = AppPreferences.getAllowNotificationSetting(context);
                    AppPreferences.saveUserDetails(context, loginDataForPreference);
                    AppPreferences.saveAllowNotificationSetting(context, allowNotification);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }

    public void getAvailableMachines(Context context, boolean startScheduler) {
        LoginData loginData = AppPreferences.getUserDetails(context);
        NetworkRequest request = new AvailableMachinesRequest().setSessionToken(loginData.getSessionToken()).build();
        if(networkJobSchedulerForMachineList == null) {networkJobSchedulerForMachineList = new NetworkJobScheduler(context);}

        // The request holds the session token read at call time; callback is used without a null
        // check, so this presenter needs a non-null callback.
        networkJobSchedulerForMachineList.scheduleJob(Constants.ApiName.AVAILABLE_MACHINES, request, Constants.AVAILABLE_MACHINE_TASK_DELAY_IN_SECONDS, new NetworkRequestCallback() {
            @Override
            public void onDataReceived(Constants.ApiName apiName, String data) {
                Object parsedData = GlobalMethods.parseApiResponse(apiName, data);
                // A null result or one of any other type sends nothing to the UI, and errors below
                // are ignored the same way.
                if(parsedData instanceof AvailableMachineData[]){
                    // The array is copied into a mutable ArrayList in its original order.
                    ArrayList<AvailableMachineData> dataList = new ArrayList<>(Arrays.asList((AvailableMachineData[]) parsedData));
                    callback.onMachineListReceived(dataList);
                }
            }

            @Override
            public void onError(int errorCode, String message) {

            }
        }, startScheduler);
    }

    /**
     * Stops polling but keeps the scheduler object, so a later getAvailableMachines reuses it.
     */
    public void stopMachineListJob() {
        if(networkJobSchedulerForMachineList != null) {networkJobSchedulerForMachineList.stopScheduler();}
    }

    /**
     * The machine id and token are read from preferences on every call, so a newly saved machine
     * is picked up the next time this runs.
     */
    public void getMachineStatus(final Context context, boolean startScheduler) {
        String machineId = AppPreferences.getSelectedMachineId(context);
        String sessionToken = AppPreferences.getSessionToken(context);

        // Exceptions from building or scheduling are only printed; the UI gets no error callback
        // for them.
        try {
            NetworkRequest networkRequest = new MachineStatusRequest().setSessionToken(sessionToken).setMachineId(machineId).build();
            if(networkJobSchedulerForMachineStatus == null) {networkJobSchedulerForMachineStatus = new NetworkJobScheduler(context);}

            networkJobSchedulerForMachineStatus.scheduleJob(Constants.ApiName.MACHINE_STATUS, networkRequest,
                    Constants.MACHINE_STATUS_TASK_DELAY_IN_SECONDS, new NetworkRequestCallback() {
                        @Override
                        public void onDataReceived(Constants.ApiName apiName, String data) {
                            Object parsedData = GlobalMethods.parseApiResponse(apiName, data);
                            if(parsedData instanceof MachineStatusData){
                                MachineStatusData machineStatusData = (MachineStatusData) parsedData;
                                callback.onMachineStatusReceived(GlobalMethods.parseMachineStatusForUi(context,machineStatusData));
                            } else {
                                callback.onMachineStatusError(0,context.getString(R.string.common_network_error));
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            callback.onMachineStatusError(errorCode,message);
                        }
                    }, startScheduler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopMachineStatusJob() {
        if(networkJobSchedulerForMachineStatus != null) {networkJobSchedulerForMachineStatus.stopScheduler();}
    }

    public void getPushTokenFromFCM(Context context){
        Intent intent = new Intent(context, RegisterPushService.class);
        context.startService(intent);
    }

    /**
     * Blocks below MAX_NUMBER_OF_STITCHES_FOR_MIN_BLOCK_SIZE get MIN_BLOCK_HEIGHT. Larger blocks
     * are scaled against the largest block onto a 260 range plus the minimum; for example, 500 of
     * 1000 stitches gives ceil(0.5 × 260) = 130, plus MIN_BLOCK_HEIGHT.
     */
    public Integer getColorBlockHeight(Context context,Integer colorBlockStitch, Integer highestStitch){
        int colorBlockHeight;
        if(colorBlockStitch < Constants.MAX_NUMBER_OF_STITCHES_FOR_MIN_BLOCK_SIZE){
            colorBlockHeight = Constants.MIN_BLOCK_HEIGHT;
        } else {
            // The cast to double makes the division fractional; integer division would give 0 for
            // any block smaller than the largest.
            colorBlockHeight = (int) Math.ceil((double) colorBlockStitch.intValue() / highestStitch.intValue() * 260.0) + Constants.MIN_BLOCK_HEIGHT;
        }

        //Pick higher value from min and colorBlockHeight
        colorBlockHeight = Constants.MIN_BLOCK_HEIGHT > colorBlockHeight ? Constants.MIN_BLOCK_HEIGHT : colorBlockHeight;

        //Return height after converting into pixel
        return Math.round(GlobalMethods.convertDpToPixel(context,colorBlockHeight));
    }

    /**
     * Logs the selection with the product and machine ids as string parameters; any failure is
     * printed and does not interrupt selection.
     */
    public void pushMachineSelectedEvent(Context context, AvailableMachineData machineData){
        try {
            AnalyticsManager.pushData(context, new EventData(AnalyticsConstants.Events.machineSelected.toString())
                    .add(AnalyticsConstants.EventParams.productId.toString(), machineData.getProductId(), AnalyticsConstants.DataTypes.STRING.toString())
                    .add(AnalyticsConstants.EventParams.machineId.toString(), machineData.getMachineId(), AnalyticsConstants.DataTypes.STRING.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the error popup first; the status dialog is shown only if this update differs from
     * the one shown before.
     */
    public void showEmbroideryStatusPopup(Activity activity, MachineStatusDataForUi statusData, String previousMode, String previousColorBlockId){

        // Hide error popup before showing embroidery status
        hideErrorPopup();

        if(embroideryStatusDialog == null){
            embroideryStatusDialog = new AppCompatDialog(activity);
            embroideryStatusDialog.setContentView(R.layout.machine_status_popup);
            if(embroideryStatusDialog.getWindow()!=null) {
                embroideryStatusDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            embroideryStatusDialog.setCancelable(false);
        }

        // Skip if the same mode and color block were already shown
        if(statusData.getMachineStatusData() != null && statusData.getMachineStatusData().getMode() != null){
            // previousMode and previousColorBlockId must be non-null here. If both match, ignoring
            // case, the method returns before touching any view, so a status repeated each poll
            // does not reopen or redraw the dialog.
            if(previousMode.equalsIgnoreCase(statusData.getMachineStatusData().getMode()) &&
                    previousColorBlockId.equalsIgnoreCase(statusData.getMachineStatusData().getColorBlockId())) {
                return;
            }
            // The new mode is stored through the callback; updates without status data or a mode
            // clear it, so they never count as repeats.
            callback.setLastShownMachineMode(statusData.getMachineStatusData().getMode());
        } else {
            callback.setLastShownMachineMode("");
        }

        ImageView ivPopupLogo = embroideryStatusDialog.findViewById(R.id.ivPopupLogo);
        ImageView ivThreadBackgroundColor = embroideryStatusDialog.findViewById(R.id.ivThreadBackgroundColor);
        TextView tvPopupTitle = embroideryStatusDialog.findViewById(R.id.tvPopupTitle);
        TextView tvPopupMessage = embroideryStatusDialog.findViewById(R.id.tvPopupMessage);
        TextView tvPopupThreadNumber = embroideryStatusDialog.findViewById(R.id.tvPopupThreadNumber);
        Button btnOk = embroideryStatusDialog.findViewById(R.id.btnOk);
        // All optional views are first hidden or emptied, so text or color from an earlier status
        // does not remain in the reused dialog.
        if(ivThreadBackgroundColor != null) {ivThreadBackgroundColor.setVisibility(View.GONE); }
        if(tvPopupTitle != null){
            tvPopupTitle.setText(statusData.getTitle());
            tvPopupTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        if(ivPopupLogo != null){ ivPopupLogo.setImageResource(statusData.getImageResource());}
        if(tvPopupMessage != null){
            tvPopupMessage.setText("");
            tvPopupMessage.setVisibility(View.GONE);
        }
        if(tvPopupThreadNumber != null){
            tvPopupThreadNumber.setText("");
            tvPopupThreadNumber.setVisibility(View.GONE);
        }

        // Only popup-message statuses get the OK button and the mode-specific details; other
        // display modes show just the title and logo.
        if(statusData.getMachineStatusDisplayMode() == Constants.MachineStatusDisplayMode.POPUP_MESSAGE_MODE) {

            if (btnOk != null) {
                btnOk.setVisibility(View.VISIBLE);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideEmbroideryStatusPopup(false);
                    }
                });
            } else {
                // If the layout has no OK button, the dialog is made cancelable so the user can
                // still close it.
                embroideryStatusDialog.setCancelable(true);
            }

            if(statusData.getMachineStatusData() != null && statusData.getMachineStatusData().getMode() != null) {

                if (statusData.getMachineStatusData().getMode().equalsIgnoreCase(Constants.MachineStatusMode.CHANGE_THREAD.toString())) {

                    if(!GlobalMethods.isEmpty(statusData.getThreadManufacturer())) {
                        if(tvPopupTitle != null) {
                            tvPopupTitle.setGravity(Gravity.LEFT);
                        }

                        if(tvPopupMessage != null){
                            tvPopupMessage.setVisibility(View.VISIBLE);
                            // A non-empty message is shown instead of the thread manufacturer;
                            // getMessage is assumed non-null.
                            if(!statusData.getMessage().isEmpty()){
                                tvPopupMessage.setText(statusData.getMessage());
                            } else {
                                tvPopupMessage.setText(statusData.getThreadManufacturer());
                            }

                        }
                    }

                    // Either a manufacturer or a thread number left-aligns the title so it lines
                    // up with the detail lines below.
                    if(!GlobalMethods.isEmpty(statusData.getThreadNumber())) {
                        if (tvPopupTitle != null) {
                            tvPopupTitle.setGravity(Gravity.LEFT);
                        }
                        if (tvPopupThreadNumber != null) {
                            tvPopupThreadNumber.setVisibility(View.VISIBLE);
                            tvPopupThreadNumber.setText(statusData.getThreadNumber());
                        }
                    }

                    // Show the thread color unless a ribbon icon is displayed
                    if(statusData.getImageResource() != R.drawable.icon_popup_ribbon_attachment && statusData.getImageResource() != R.drawable.icon_popup_ribbon_cut) {
                        ColorBlock blockFromJSON = GlobalMethods.getCurrentColorBlock(statusData.getMachineStatusData());
                        // Uses the first thread color of the current block. Color.parseColor
                        // throws on a string it cannot read; that is caught, and the swatch stays
                        // hidden.
                        if (blockFromJSON != null && blockFromJSON.getThreadColors() != null && blockFromJSON.getThreadColors().size() > 0 && !GlobalMethods.isEmpty(blockFromJSON.getThreadColors().get(0).getThreadColor())) {
                            try {
                                int backgroundColor = Color.parseColor(blockFromJSON.getThreadColors().get(0).getThreadColor());
                                if (ivThreadBackgroundColor != null) {
                                    ivThreadBackgroundColor.setVisibility(View.VISIBLE);
                                    ivThreadBackgroundColor.setBackgroundColor(backgroundColor);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // For every popup-message mode except finished, the current block id is cleared
                // and the stitch details are refreshed from this status.
                if (!statusData.getMachineStatusData().getMode().equalsIgnoreCase(Constants.MachineStatusMode.EMBROIDERY_FINISHED.toString())) {
                    callback.setCurrentColorBlockId(null);
                    callback.updateStitchDetailsBlock(statusData);
                }
            }
        }

        // Reset progress when the embroidery is finished
        if(statusData.getMachineStatusData() != null && statusData.getMachineStatusData().getMode() != null) {
            // This runs in any display mode: a finished embroidery records its block and clears
            // progress, block heights and the block list.
            if (statusData.getMachineStatusData().getMode().equalsIgnoreCase(Constants.MachineStatusMode.EMBROIDERY_FINISHED.toString())) {
                callback.setCurrentColorBlockId(statusData.getMachineStatusData());
                callback.resetAllProgress();
                callback.clearColorBlockHeight();
                callback.hideColorblockList();
            }
        } else {
            callback.setLastShownMachineMode("");
        }

        // A dialog is not shown for a finishing activity; the views are still updated for the next
        // call.
        if(!activity.isFinishing())
            embroideryStatusDialog.show();
    }

    /**
     * Mirrors the status popup: the status dialog closes first, with false so the last shown mode
     * is kept, and then this dialog is reused the same way.
     */
    public void showErrorPopup(Context context, String errorLabel,boolean showOkOption){
        // Hide embroidery status popup before showing error popup
        hideEmbroideryStatusPopup(false);

        // When requested, the OK button lets the user dismiss the error popup.

        if(errorDialog == null){
            errorDialog = new AppCompatDialog(context);
            errorDialog.setContentView(R.layout.error_popup);
            if(errorDialog.getWindow()!=null) {
                errorDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            errorDialog.setCancelable(false);
        }
        // Views absent from the layout are skipped; the message is set on every call because the
        // dialog instance is shared.
        TextView tvErrorMessage = errorDialog.findViewById(R.id.tvErrorMessage);
        if(tvErrorMessage != null) {
            tvErrorMessage.setText(errorLabel);
        }

        if(showOkOption) {
            Button okButton = errorDialog.findViewById(R.id.btnOk);
            if (okButton != null) {
                okButton.setVisibility(View.VISIBLE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        errorDialog.dismiss();
                    }
                });
            }
        } else if (errorDialog.findViewById(R.id.btnOk) != null) {
            // The dialog is reused, so an OK button shown before is hidden again.
            errorDialog.findViewById(R.id.btnOk).setVisibility(View.GONE);
        }
        errorDialog.show();
    }

    /**
     * Does nothing before the first error popup or when it is already hidden.
     */
    public void hideErrorPopup(){
        if(errorDialog != null){
            if(errorDialog.isShowing()){
                errorDialog.dismiss();
            }
        }
    }

    /**
     * When the embroidery is finished, the last shown mode is also cleared, so a later status is
     * no longer matched against it as a repeat.
     */
    public void hideEmbroideryStatusPopup(boolean isEmbroideryFinished){
        if(embroideryStatusDialog != null){
            if(embroideryStatusDialog.isShowing()){
                embroideryStatusDialog.dismiss();
            }
        }
        if(isEmbroideryFinished){
            callback.setLastShownMachineMode("");
        }
    }

    /**
     * Always returns the same receiver instance, so whatever registers it can unregister the same
     * object.
     */
    public BroadcastReceiver getNotificationReceiver() {
        if(notificationReceivedBroadcastReceiver == null) {
            notificationReceivedBroadcastReceiver = new NotificationReceivedBroadcastReceiver();
        }
        return notificationReceivedBroadcastReceiver;
    }

    /**
     * An inner class, so it calls back into this presenter; NOTIFICATION_BROADCAST_ACTION names
     * the action it is meant for.
     */
    public class NotificationReceivedBroadcastReceiver extends BroadcastReceiver {
        public static final String NOTIFICATION_BROADCAST_ACTION = "NOTIFICATION.ACTION_CUSTOM";
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each notification re-requests the status with the scheduler started, so polling
            // resumes even after stopMachineStatusJob.
            getMachineStatus(context,true);
        }
    }
}
