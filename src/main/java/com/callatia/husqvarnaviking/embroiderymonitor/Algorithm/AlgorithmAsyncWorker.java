/*
 * Runs the deskew step of DesignPlacementAlgorithmInterface off the main thread with AsyncTask and
 * reports the result together with its elapsed time. onPreExecute stamps the start on the UI
 * thread. doInBackground calls deskewImage with the stored bitmap, corners and height.
 * onPostExecute, back on the UI thread, computes the time difference and hands both values to the
 * listener.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Algorithm;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;

import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;

import java.util.ArrayList;

public class AlgorithmAsyncWorker extends AsyncTask<Void, Void, DesignPlacementResult> {
	
	private Bitmap mImage;
	private ArrayList<Point> mCorners;
	private AlgorithmAsyncWorkerListener mAlgorithmAsyncWorkerListener;
	/**
	 * The algorithm object keeps its deskew output in its own fields, so workers running at the
	 * same time on one instance would share those fields.
	 */
	private DesignPlacementAlgorithmInterface mDesignPlacementAlgorithmInterface;
	private long mAlgorithmStartTime;
	private int mImageHeight;
	
	public AlgorithmAsyncWorker(Bitmap image, ArrayList<Point> corners, AlgorithmAsyncWorkerListener algorithmAsyncWorkerListener, DesignPlacementAlgorithmInterface designPlacementAlgoInterface, int imageHeight) {
		mImage = image;
		mCorners = corners;
		mAlgorithmAsyncWorkerListener = algorithmAsyncWorkerListener;
		mDesignPlacementAlgorithmInterface = designPlacementAlgoInterface;
		mImageHeight = imageHeight;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The stamp is taken before the task is handed to the background executor, so the measured
		// time also includes any wait in the queue.
		mAlgorithmStartTime = GlobalMethods.getCurrentTimeStamp();
	}
	
	@Override
	protected DesignPlacementResult doInBackground(Void... params){
		// The third argument is the height of the deskewed image.
		return mDesignPlacementAlgorithmInterface.deskewImage(mImage, mCorners, mImageHeight);
	}
	
	@Override
	protected void onPostExecute(DesignPlacementResult deskewedImage) {
		super.onPostExecute(deskewedImage);
		long currentTime = GlobalMethods.getCurrentTimeStamp();
		long algoProcessingTime = GlobalMethods.getTimeDifferenceInSeconds(mAlgorithmStartTime, currentTime);
		mAlgorithmAsyncWorkerListener.OnFinishedProcessing(deskewedImage, algoProcessingTime);
	}
	
	public interface AlgorithmAsyncWorkerListener{
		void OnFinishedProcessing(DesignPlacementResult deskewedImage, long processingTime);
	}
}
