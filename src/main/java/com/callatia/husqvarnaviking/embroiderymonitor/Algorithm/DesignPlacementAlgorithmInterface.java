/*
 * Wraps the native DesignPlacement library. Bitmaps are flattened into ARGB int arrays and corner
 * points into an eight-int x,y array, then passed to the native deskew and hoop-search calls.
 * Those calls return 0 on success. The Java side then reads the output back from this object's
 * fields and rebuilds a Bitmap or a list of four PointF, so each call's result comes from the same
 * instance that ran it.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Algorithm;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;

import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.Hoop;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.ImageProcessing;

import java.util.ArrayList;

public class DesignPlacementAlgorithmInterface {
	
	/**
	 * Output size and pixels of the last deskew, read only after the native deskew returns 0.
	 */
	private int deskewedImageWidth;
	private int deskewedImageHeight;
	private int[] deskewedImageIntArray;
	private int[] foundHoopRoiPointIntArray;
	/**
	 * Stays -1 until setHoop stores a hoop's id.
	 */
	private int hoopId;
	
	public DesignPlacementAlgorithmInterface() {
		nativeInit();
		hoopId = -1;
	}
	
	static {
		// Loaded when the class is first used, before the constructor's nativeInit or any other
		// native method can run.
		System.loadLibrary("DesignPlacement");
	}
	
	private native int nativeInit();
	
	private native int deskewImage(int imageWidth, int imageHeight, int[] imageData, int[] cornersData, int outputHeight);
	
	private native int findHoopROI(int imageWidth, int imageHeight, int[] imageData);
	
	/**
	 * The deskewed image is outputHeight pixels high; the hoop stored by setHoop is not used by
	 * this method. On every failure path, the original pixels come back with FAILED.
	 */
	public DesignPlacementResult deskewImage(Bitmap image, ArrayList<Point> corners, int outputHeight) {
		int[] imageData = getOriginalImageData(image);
		int[] cornersData = getCornersData(corners);
		
		if (cornersData == null) {
			return generateResult(image.getWidth(), image.getHeight(), imageData, false);
		}
		
		// A nonzero native return is handled like too few corners: the original pixels come back
		// marked FAILED.
		if (deskewImage(image.getWidth(), image.getHeight(), imageData, cornersData, outputHeight) != 0) {
			return generateResult(image.getWidth(), image.getHeight(), imageData, false);
		}
		
		Bitmap deskewedImage = Bitmap.createBitmap(deskewedImageWidth, deskewedImageHeight, Bitmap.Config.ARGB_8888);
		deskewedImage.setPixels(deskewedImageIntArray, 0, deskewedImageWidth, 0, 0, deskewedImageWidth, deskewedImageHeight);
		
		// A native call that succeeds but yields an empty bitmap also counts as a failure.
		if (ImageProcessing.isEmptyBitmap(deskewedImage)) {
			return generateResult(image.getWidth(), image.getHeight(), imageData, false);
		}
		
		return generateResult(deskewedImageWidth, deskewedImageHeight, deskewedImageIntArray, true);
	}
	
	public void setHoop(Hoop hoop) {
		hoopId = hoop.getId();
	}
	
	/**
	 * Returns null when the native search fails or gives fewer than eight coordinates; otherwise
	 * returns four points.
	 */
	public ArrayList<PointF> findHoopROI(Bitmap image) {
		int[] imageData = getOriginalImageData(image);
		if (findHoopROI(image.getWidth(), image.getHeight(), imageData) != 0) {
			return null;
		}
		return getCornersFromData(foundHoopRoiPointIntArray);
	}
	
	/**
	 * Reads the first eight ints as four x,y pairs, so [1,2,3,4,5,6,7,8] gives
	 * (1,2),(3,4),(5,6),(7,8). Any entries past the eighth are ignored.
	 */
	private ArrayList<PointF> getCornersFromData(int[] cornersData) {
		if (cornersData == null || cornersData.length < 8) {
			return null;
		}
		
		ArrayList<PointF> corners = new ArrayList<PointF>();
		int i;
		for (i = 0; i < 8; i += 2) {
			if (i + 1 >= 8) break; // theoretically i+1 should never be >=8 but as a safeguard
			corners.add(new PointF(cornersData[i], cornersData[i + 1]));
		}
		
		return corners;
	}
	
	/**
	 * Flattens the first four points in list order, so (10,20),(30,40),(50,60),(70,80) gives
	 * [10,20,30,40,50,60,70,80]. Points past the fourth are dropped, and fewer than four gives
	 * null.
	 */
	private int[] getCornersData(ArrayList<Point> corners) {
		if (corners.size() < 4)
			return null;
		
		int[] cornersData = new int[8];
		int i = 0, j = 1;
		
		for (int k = 0; k < 4; ++k) {
			Point point = corners.get(k);
			cornersData[i] = point.x;
			cornersData[j] = point.y;
			i+=2;
			j+=2;
		}
		return cornersData;
	}
	
	/**
	 * Stores one ARGB int per pixel, row by row, with a stride equal to the image width, so a 4x3
	 * bitmap gives 12 ints.
	 */
	private int[] getOriginalImageData(Bitmap image) {
		int[] imageData = new int[image.getWidth() * image.getHeight()];
		image.getPixels(imageData, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return imageData;
	}
	
	/**
	 * Each resize replaces the buffer with a new zero-filled array, and a size of zero or less
	 * throws.
	 */
	private void resizeDeskewedImageData(int newSize) {
		if (newSize <= 0)
			throw new IllegalArgumentException("Tried to set negative number to size of array, size: " + newSize);
		deskewedImageIntArray = new int[newSize];
	}
	
	private void resizeFoundHoopData(int newSize) {
		if (newSize <= 0)
			throw new IllegalArgumentException("Tried to set negative number to size of array, size: " + newSize);
		foundHoopRoiPointIntArray = new int[newSize];
	}
	
	/**
	 * newImageData must hold at least imageWidth*imageHeight ints; the code becomes 0 for success
	 * and -1 for failure.
	 */
	private DesignPlacementResult generateResult(int imageWidth, int imageHeight, int[] newImageData, boolean success) {
		Bitmap resultImage = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
		resultImage.setPixels(newImageData, 0, imageWidth, 0, 0, imageWidth, imageHeight);
		int resultCode = success ? AlgorithmConstants.ResultCode.SUCCESS.toInt() : AlgorithmConstants.ResultCode.FAILED.toInt();
		return new DesignPlacementResult(resultCode, resultImage);
	}
}
