/*
 * Holds a matrix's rows, columns, OpenCV type code and raw bytes as plain public fields, and
 * rebuilds an ARGB_8888 Bitmap from them when asked. The empty constructor leaves zero sizes and
 * null data, for which getBitmap returns null.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Camera;

import android.graphics.Bitmap;
import android.util.Log;

import org.opencv.android.Utils;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class MatFragmentTransactionData {
    public int mRows;
    public int mCols;
    public int mType;
    public byte[] mData;

    public MatFragmentTransactionData() {
        mRows = 0;
        mCols = 0;
        mType = 0;
        mData = null;
    }

    public MatFragmentTransactionData(int rows, int cols, int type, byte[] data) {
        mRows = rows;
        mCols = cols;
        mType = type;
        mData = data;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    public Bitmap getBitmap() {
        if (mRows <= 0 || mCols <= 0) return null;
        if (mData == null) return null;

        // The zero-filled Mat receives mData from element (0,0) onward. The Bitmap is cols wide
        // and rows high. If matToBitmap rejects mType, the exception is only logged and the
        // still-blank bitmap is returned.
        Mat mat_img = new Mat(mRows, mCols, mType, Scalar.all(0));
        mat_img.put(0, 0, mData);

        Bitmap img = Bitmap.createBitmap(mCols, mRows, Bitmap.Config.ARGB_8888);
        try {
            Utils.matToBitmap(mat_img, img);
        } catch (CvException e) {
            Log.d("Exception", e.getMessage());
        }

        return img;
    }
}
