/*
 * Saves a captured Bitmap as a PNG plus a JSON metadata file in an EmbroideryMonitor folder at the
 * root of external storage. Both files share one random UUID base name, so the image "abc.png" is
 * paired with "abc_metadata.json". saveImageWithMetaLocally first checks that storage is mounted,
 * then builds the JSON with createJsonStructure, then writes the image and then the metadata. A
 * null bitmap or unmounted storage makes it return without writing, and I/O errors are only
 * printed.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Environment;
import android.util.Log;

import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternalStorageData {

    private static final String TAG = "InternalStorageData";
    /**
     * MEDIA_MOUNTED is the read/write state; a read-only mount reports a different state and
     * returns false here.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    public void saveImageWithMetaLocally(Bitmap bitmap, ArrayList<Point> points,boolean sentToMachine,String selected_hoop,Context context){

        // The UUID is generated before the null check, so a call with a null bitmap still draws a
        // new name.
        String fileName = UUID.randomUUID().toString();

        if ( bitmap == null ){
            return;
        }

        if ( isExternalStorageWritable() ) {

            String externalStorage = Environment.getExternalStorageDirectory().toString();
            String foldername = "/EmbroideryMonitor";
            File folder = new File(externalStorage + foldername);
            // mkdir creates only this one level and its result is ignored; an existing folder
            // makes it return false, which is harmless here.
            folder.mkdir();

            // The JSON is built before any file is opened, so a failure while building still
            // leaves a (possibly partial) string to write.
            String json_string = createJsonStructure(fileName,points,sentToMachine,selected_hoop);

            File image_file = new File(folder, fileName+ ".png");
            File json_meta_file = new File(folder, fileName+ "_metadata.json");
            try {
                // Each stream is closed when its block ends, also when writing fails.
                try (FileOutputStream imageStream = new FileOutputStream(image_file)) {
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageStream);
                    imageStream.flush();
                }

                // The metadata is written only after the image succeeded; an exception while
                // writing the PNG skips this block, leaving an image-less or partial pair at most.
                try (FileOutputStream metadataStream = new FileOutputStream(json_meta_file)) {
                    // getBytes uses the platform default charset.
                    metadataStream.write(json_string.getBytes());
                    metadataStream.flush();
                }

                Log.i(TAG,"Successfully loaded image and metadata into folder");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds an object with the file name, an ROI object holding a points array of {x, y} entries
     * in list order, the selected hoop and the sent flag. points must not be null, because size()
     * is called on it; an empty list gives an empty array. A null selected_hoop leaves that key
     * out, because org.json's put removes a key for a null value. On a JSONException, the fields
     * added so far are still returned.
     */
    private static String createJsonStructure(String file_name, ArrayList<Point> points, boolean sentToMachine, String selected_hoop){
        JSONObject json_metadata = new JSONObject();
        JSONObject json_points = new JSONObject();
        JSONArray json_point_array = new JSONArray();

        try {
            json_metadata.put(Constants.META_NAME,file_name);

            // filling points array
            for( int i = 0 ; i < points.size() ; i++ ){
                JSONObject json_point = new JSONObject();
                json_point.put(Constants.META_X,points.get(i).x);
                json_point.put(Constants.META_Y,points.get(i).y);

                json_point_array.put(json_point);
            }

            //adding points array to json_points
            json_metadata.put(Constants.META_ROI,json_points);
            // json_points is already held by json_metadata, so points added to it afterwards
            // still appear in the output.
            json_points.put(Constants.META_POINTS,json_point_array);
            json_metadata.put(Constants.META_SELECTED_HOOP,selected_hoop);
            json_metadata.put(Constants.META_SENT_TO_MACHINE,sentToMachine);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json_metadata.toString();
    }
}
