// Stand-in for OpenCV's Android glue (org.opencv.android.Utils): the Android build of OpenCV is not usable here, so
// this copies a Mat into a Bitmap through the desktop OpenCV (org.openpnp:opencv) that provides org.opencv.core.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Conversions between OpenCV matrices and Android bitmaps.
 */
public class Utils {

    /**
     * Copies an RGBA Mat (CV_8UC4) of the bitmap's size into the ARGB_8888 bitmap.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        if (mat.type() != CvType.CV_8UC4 || mat.cols() != bitmap.getWidth() || mat.rows() != bitmap.getHeight()) {
            throw new CvException("matToBitmap needs a CV_8UC4 Mat of the bitmap's size");
        }
        byte[] rgba = new byte[mat.cols() * mat.rows() * 4];
        mat.get(0, 0, rgba);
        int[] pixels = new int[mat.cols() * mat.rows()];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (rgba[i * 4 + 3] & 0xff) << 24 | (rgba[i * 4] & 0xff) << 16
                    | (rgba[i * 4 + 1] & 0xff) << 8 | (rgba[i * 4 + 2] & 0xff);
        }
        bitmap.setPixels(pixels, 0, mat.cols(), 0, 0, mat.cols(), mat.rows());
    }
}
