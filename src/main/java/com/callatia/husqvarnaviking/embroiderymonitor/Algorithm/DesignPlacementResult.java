/*
 * Pairs a result code, 0 for success and -1 for failure, with the bitmap produced for it.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Algorithm;

import android.graphics.Bitmap;

public class DesignPlacementResult {
	public int resultCode;
	public Bitmap image;
	
	public DesignPlacementResult(int resultCode, Bitmap image) {
		this.resultCode = resultCode;
		this.image = image;
	}
}
