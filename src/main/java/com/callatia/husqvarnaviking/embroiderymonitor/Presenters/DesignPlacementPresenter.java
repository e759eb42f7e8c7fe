/*
 * Handles the machine list and the sending of client messages for design placement. Both network
 * methods build a request from the stored session token and hand it to one shared
 * NetworkJobScheduler, which is created on first use. Their results become calls on an optional UI
 * callback. When a callback is set, a finished message send stops that shared scheduler, and
 * stopNetworkScheduler discards it so the next request creates a new one. A single error dialog is
 * built on the first showErrorPopup call and reused after that.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Presenters;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.LoginData;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.Machine;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkCallbacks.NetworkRequestCallback;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkJobScheduler;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequest;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequestModel.AvailableMachinesRequest;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequestModel.SendMessageToClientRequest;
import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.callatia.husqvarnaviking.embroiderymonitor.UiCallbacks.DesignPlacementUICallback;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.AppPreferences;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.JSONParser;

import java.util.ArrayList;
import java.util.Hashtable;

public class DesignPlacementPresenter {

    /**
     * Shared by getAvailableMachines and postClientMessage, so stopping it for one request stops
     * the object the other also schedules on.
     */
    private NetworkJobScheduler networkJobSchedulerForMachineList;
    /**
     * Stays null when the no-argument constructor is used; every network callback then returns at
     * once, so results and failures are dropped.
     */
    private final DesignPlacementUICallback callback;
    private AppCompatDialog errorDialog;

    public DesignPlacementPresenter(){
        this.callback = null;
    }

    public DesignPlacementPresenter(DesignPlacementUICallback callback){
        this.callback = callback;
    }

    public boolean isUserAlreadyLoggedIn(Context context){
        return  GlobalMethods.isUserAlreadyLoggedIn(context);
    }

    public void getAvailableMachines(Context context, boolean startScheduler) {
        // The stored login details are dereferenced directly, so a saved login is a precondition
        // for this call.
        LoginData loginData = AppPreferences.getUserDetails(context);
        NetworkRequest request = new AvailableMachinesRequest().setSessionToken(loginData.getSessionToken()).build();
        if(networkJobSchedulerForMachineList == null) { networkJobSchedulerForMachineList = new NetworkJobScheduler(context);}

        // Whether the scheduler starts is left to the caller through startScheduler; the delay
        // comes from Constants.AVAILABLE_MACHINE_TASK_DELAY_IN_SECONDS.
        networkJobSchedulerForMachineList.scheduleJob(Constants.ApiName.AVAILABLE_MACHINES, request,
                Constants.AVAILABLE_MACHINE_TASK_DELAY_IN_SECONDS, new NetworkRequestCallback() {
                    @Override
                    public void onDataReceived(Constants.ApiName requestId, String data) {
                        if(callback == null) return;
                        // The response is expected to parse into a list with one hashtable of
                        // fields per machine.
                        ArrayList<Hashtable<String, Object>> dataList = (ArrayList<Hashtable<String, Object>>) JSONParser.deserializeJSON(data);
                        // A null parse result produces no callback, unlike an empty list, which
                        // reaches the UI as an empty machine list.
                        if(dataList == null) return;

                        ArrayList<Machine> machineList = new ArrayList<>();
                        // Each entry becomes one Machine, in response order.
                        for (Hashtable dataHashTable : dataList) {
                            Machine machine = new Machine(dataHashTable);
                            machineList.add(machine);
                        }
                        callback.onMachineListReceived(machineList);
                    }

                    // Failures are ignored here, so the UI keeps whatever list it last received.
                    @Override
                    public void onError(int errorCode, String message) {
                    }
                }, startScheduler);
    }

    public void postClientMessage(Context context,final Machine machine,String messageType, String messageTitle, String messageBody){
        LoginData loginData = AppPreferences.getUserDetails(context);
        NetworkRequest request = null;
        try {
            // The message is addressed by the machine's client id; any exception while building
            // skips scheduling entirely.
            request = new SendMessageToClientRequest().setSessionToken(loginData.getSessionToken()).setMessageData(
                    machine.getClientId(),messageType,messageTitle,messageBody).build();
        } catch (Exception e) {
            // If the request cannot be built, nothing is scheduled and the send is reported as
            // failed.
            if(callback != null) { callback.onSendImageToClientResult(false, machine); }
            return;
        }

        if(networkJobSchedulerForMachineList == null) { networkJobSchedulerForMachineList = new NetworkJobScheduler(context);}

        // Unlike the machine list, this job always starts the scheduler and uses a fixed 30000
        // delay rather than a constant.
        networkJobSchedulerForMachineList.scheduleJob(Constants.ApiName.CALLATIA_CLIENT_MESSAGE, request,
                30000, new NetworkRequestCallback() {
                    @Override
                    public void onDataReceived(Constants.ApiName requestId, String data) {
                        if(callback == null) return;
                        // Success and error both stop the shared scheduler before reporting, so
                        // any machine-list job on it stops too.
                        networkJobSchedulerForMachineList.stopScheduler();
                        callback.onSendImageToClientResult(true, machine);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if(callback == null) return;
                        networkJobSchedulerForMachineList.stopScheduler();
                        callback.onSendImageToClientResult(false, machine);
                    }
                },true);
    }

    /**
     * Nulling the field makes the next request create a new scheduler instead of reusing the
     * stopped one.
     */
    public void stopNetworkScheduler() {
        if(networkJobSchedulerForMachineList != null){
            networkJobSchedulerForMachineList.stopScheduler();
            networkJobSchedulerForMachineList = null;
        }
    }

    /**
     * The dialog is not cancelable, so without the OK button only hideErrorPopup can close it.
     */
    public void showErrorPopup(Context context, String errorLabel,boolean showOkOption){
        // When requested, the OK button lets the user dismiss the error popup.

        if(errorDialog == null){
            errorDialog = new AppCompatDialog(context);
            errorDialog.setContentView(R.layout.error_popup);
            if(errorDialog.getWindow()!=null) {
                errorDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            errorDialog.setCancelable(false);
        }
        // Text is set on every call because the same dialog instance is reused, and views missing
        // from the layout are skipped.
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
     * Safe to call before any popup was built; dismisses only when the dialog is showing.
     */
    public void hideErrorPopup(){
        if(errorDialog != null){
            if(errorDialog.isShowing()){
                errorDialog.dismiss();
            }
        }
    }
}
