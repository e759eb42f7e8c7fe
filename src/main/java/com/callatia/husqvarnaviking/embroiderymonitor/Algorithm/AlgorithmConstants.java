/*
 * Holds ResultCode, which maps success to 0 and failure to -1 for the codes in
 * DesignPlacementResult.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Algorithm;

public final class AlgorithmConstants {
	
	enum ResultCode {
		FAILED(-1),
		SUCCESS(0);
		
		private int value;
		
		ResultCode(int value) {
			this.value = value;
		}
		
		public int toInt() {
			return value;
		}
	}
	
	
}
