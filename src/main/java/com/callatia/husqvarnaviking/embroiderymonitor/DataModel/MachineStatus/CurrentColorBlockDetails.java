/*
 * Plain holder for the current color block's id, stitch count, thread number and block type, with
 * no JSON annotations and no link to the other classes.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.DataModel.MachineStatus;

public class CurrentColorBlockDetails {

	/**
	 * Every field starts as an empty string or 0. Each getter turns a null stored through its
	 * setter back into that default and keeps it, so no getter here returns null.
	 */
	private String currentColorBlockId = "";
	private Integer currentNumberOfStitches = 0;
	private String currentThreadNumber = "";
	private String currentColorBlockType = "";

	public String getCurrentColorBlockId() {
		if (currentColorBlockId == null) {
			currentColorBlockId = "";
		}
		return currentColorBlockId;
	}

	public void setCurrentColorBlockId(String currentColorBlockId) {
		this.currentColorBlockId = currentColorBlockId;
	}

	public Integer getCurrentNumberOfStitches() {
		if (currentNumberOfStitches == null) {
			currentNumberOfStitches = 0;
		}
		return currentNumberOfStitches;
	}

	public void setCurrentNumberOfStitches(Integer currentNumberOfStitches) {
		this.currentNumberOfStitches = currentNumberOfStitches;
	}

	public String getCurrentThreadNumber() {
		if (currentThreadNumber == null) {
			currentThreadNumber = "";
		}
		return currentThreadNumber;
	}

	public void setCurrentThreadNumber(String currentThreadNumber) {
		this.currentThreadNumber = currentThreadNumber;
	}

	public String getCurrentColorBlockType() {
		if(currentColorBlockType == null) {
			currentColorBlockType = "";
		}
		return currentColorBlockType;
	}

	public void setCurrentColorBlockType(String currentColorBlockType) {
		this.currentColorBlockType = currentColorBlockType;
	}
}
