/*
 * Pairs a raw MachineStatusData with the title, message, image resource number, thread details and
 * display mode prepared for showing it, all as plain get and set properties with no logic.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.DataModel.MachineStatus;

import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;

public class MachineStatusDataForUi {

	/**
	 * Null until setMachineStatusData is called. The other fields start at empty strings, 0 and
	 * MachineStatusDisplayMode.NONE.
	 */
	private MachineStatusData machineStatusData;
	private String title = "";
	private String message = "";
	private int imageResource = 0;
	/**
	 * These thread fields are separate copies, filled only through their setters and never read
	 * from machineStatusData by this class.
	 */
	private String threadManufacturer = "";
	private String threadNumber = "";
	private Constants.MachineStatusDisplayMode machineStatusDisplayMode = Constants.MachineStatusDisplayMode.NONE;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getImageResource() {
		return imageResource;
	}

	public void setImageResource(int imageResource) {
		this.imageResource = imageResource;
	}

	public MachineStatusData getMachineStatusData() {
		return machineStatusData;
	}

	public void setMachineStatusData(MachineStatusData machineStatusData) {
		this.machineStatusData = machineStatusData;
	}

	public Constants.MachineStatusDisplayMode getMachineStatusDisplayMode() {
		return machineStatusDisplayMode;
	}

	public void setMachineStatusDisplayMode(Constants.MachineStatusDisplayMode machineStatusDisplayMode) {
		this.machineStatusDisplayMode = machineStatusDisplayMode;
	}

	public String getThreadManufacturer() {
		return threadManufacturer;
	}

	public void setThreadManufacturer(String threadManufacturer) {
		this.threadManufacturer = threadManufacturer;
	}

	public String getThreadNumber() {
		return threadNumber;
	}

	public void setThreadNumber(String threadNumber) {
		this.threadNumber = threadNumber;
	}
}
