package com.callatia.husqvarnaviking.embroiderymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.callatia.husqvarnaviking.embroiderymonitor.Activities.DesignPositioningActivity;
import com.callatia.husqvarnaviking.embroiderymonitor.Activities.MainMenuActivity;
import com.callatia.husqvarnaviking.embroiderymonitor.Algorithm.DesignPlacementResult;
import com.callatia.husqvarnaviking.embroiderymonitor.Camera.InternalStorageData;
import com.callatia.husqvarnaviking.embroiderymonitor.CustomViews.BackgroundCanvas;
import com.callatia.husqvarnaviking.embroiderymonitor.Fragments.BoxPlacementFragment;
import com.callatia.husqvarnaviking.embroiderymonitor.Fragments.CameraPreviewFragment;
import com.callatia.husqvarnaviking.embroiderymonitor.Fragments.ChangeHoopFragment;
import com.callatia.husqvarnaviking.embroiderymonitor.Fragments.ChangeMachineFragment;
import com.callatia.husqvarnaviking.embroiderymonitor.Fragments.FinalPreviewFragment;
import com.callatia.husqvarnaviking.embroiderymonitor.Fragments.PopupFragment;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Design placement from the main menu to a machine: camera, hoop choice, corners and deskew, final preview, sending.
 * The phone has a front camera (id 0) and a back camera (id 1) turned 90 degrees, as phones have; frames are 640x480
 * NV21, so pictures are 480x640. The screen is 320x470.
 */
public class DesignPlacementTest extends CloudTestBase {

    /**
     * Set by startDesignPlacement and taken down after each test. JUnit makes a new instance per
     * test, so it stays null in tests that never open design placement.
     */
    private ActivityController<DesignPositioningActivity> mController;

    @Before
    public void cameras() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Id 0 is the front camera. The preview test asserts that id 1, the back camera, is the
        // one opened.
        ShadowCamera.addCameraInfo(0, front);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Back camera turned 90 degrees. The activity stores the 640x480 frames as 480x640
        // pictures, as asserted later.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(1, back);
    }

    @After
    public void closeDesignPlacement() {
        // Tests that only use the main menu or storage leave no controller to close.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    @Test
    public void designPlacementButtonAsksForCameraAndGrantOpensDesignPlacement() throws Exception {
        storeSession();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

        menu.findViewById(R.id.designPlacementLayoutButton).performClick();
        // The click must ask for CAMERA alone, with request code 20; the denied and granted
        // results below reuse that code.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(menu).getLastRequestedPermission().requestedPermissions));
        assertEquals(20, shadowOf(menu).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request as a started activity with this action.
        // getNextStartedActivity consumes it, so the next check sees only what the result starts.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(menu).getNextStartedActivity().getAction());
        menu.onRequestPermissionsResult(20, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denied result opens nothing.
        assertNull(shadowOf(menu).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        menu.onRequestPermissionsResult(20, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The permission is both granted in the application and reported granted before the
        // started intent is read.
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(DesignPositioningActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void previewRunsOnBackCameraAndEnablesCaptureOnceFramesComeAndBackLeaves() throws Exception {
        DesignPositioningActivity activity = startDesignPlacement();
        CameraPreviewFragment preview = fragment(activity, CameraPreviewFragment.class);
        // The preview sits in the activity's frame layout.
        assertEquals(R.id.DPActivityFrameLayout, preview.getId());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        ViewGroup container = preview.getView().findViewById(R.id.camera_view_container);
        assertTrue(container.getChildAt(0) instanceof SurfaceView);
        View takePicture = preview.getView().findViewById(R.id.camera_take_picture);
        // Capture stays disabled until the first preview frame arrives.
        assertFalse(takePicture.isEnabled());

        shadowOf(camera(activity)).invokePreviewCallback(hoopFrame(100, 80, 500, 400));
        // Lets the work the callback posted to the main looper run, which enables the button.
        idle();
        assertTrue(takePicture.isEnabled());

        // Away from the screen the camera is released, and back on it the preview runs again.
        Camera first = camera(activity);
        // The first camera is kept in a local first, because camera(activity) returns whatever
        // camera the manager holds after the restart.
        mController.pause();
        assertTrue(shadowOf(first).isReleased());
        mController.resume();
        assertTrue(shadowOf(camera(activity)).isPreviewing());

        preview.getView().findViewById(R.id.backbutton).performClick();
        // Back on the camera screen ends design placement itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pictureHoopChoiceCornersDeskewFinalPreviewAndSendToCompatibleMachine() throws Exception {
        // Both machines accept the image. The FPF-100 entry is listed first in the file.
        writeData("machines.json", "[" + machineJson("m1", "Small one", "FPF-100", true) + ", "
                + machineJson("m2", "Big one", "FPF-200", true) + "]");
        DesignPositioningActivity activity = startDesignPlacement();
        Camera camera = camera(activity);
        // In the frame, the bright hoop covers x 100..499 and y 80..399.
        takePicture(activity, hoopFrame(100, 80, 500, 400));
        // Comparing the picture's data, as a collection does, leaves it whole.
        assertTrue(List.of(activity.mMatFragmentTransactionData).contains(activity.mMatFragmentTransactionData));
        // Picture height 640: the 480-row frame is stored turned by the back camera's 90 degrees.
        assertEquals(640, activity.mMatFragmentTransactionData.getBitmap().getHeight());

        // The photo is shown upright (the hoop now spans x 80-399, y 100-499), and with no stored hoop the PFAFF hoop
        // list opens.
        BoxPlacementFragment box = fragment(activity, BoxPlacementFragment.class);
        Bitmap photo = ((BitmapDrawable) ((ImageView) box.getView().findViewById(R.id.hoopImageView)).getDrawable()).getBitmap();
        assertEquals(480, photo.getWidth());
        assertEquals(640, photo.getHeight());
        // The quarter turn maps frame x to photo y, and frame y to photo x = 479 - y. Frame x
        // 100..499 becomes photo y 100..499, and frame y 80..399 becomes photo x 80..399. So
        // (240,120) is bright, (240,520) lies below the hoop and (60,300) left of it.
        assertEquals(0xffe0e0e0, photo.getPixel(240, 120));
        assertEquals(0xff202020, photo.getPixel(240, 520));
        assertEquals(0xff202020, photo.getPixel(60, 300));
        RecyclerView hoops = fragment(activity, ChangeHoopFragment.class).getView().findViewById(R.id.changeHoopRecyclerView);
        // Seven PFAFF hoops. Position 4 is 240x150, stored below as id 15.
        assertEquals(7, hoops.getAdapter().getItemCount());
        hoops.scrollToPosition(4);
        // Scrolling and idling lay out row 4; findViewHolderForAdapterPosition returns null for a
        // row that is not laid out.
        idle();
        View medium = hoops.findViewHolderForAdapterPosition(4).itemView;
        assertEquals("240x150", ((TextView) medium.findViewById(R.id.hoop_description)).getText().toString());

        // Picking the hoop shows and stores it, places the corners on the detected hoop and deskews.
        medium.performClick();
        idle();
        // Picking a hoop closes the list.
        assertNull(fragment(activity, ChangeHoopFragment.class));
        assertEquals("240x150", ((TextView) box.getView().findViewById(R.id.hoop_size)).getText().toString());
        assertEquals(15, AppPreferences.getLatestSelectedHoopId(context));
        // Image (80, 100) is shown at (53, 73), (399, 499) at (266, 366).
        assertEquals(53f, box.mBoxTopLeft.getX(), 0.5f);
        // A tolerance of half a pixel allows for rounding in the image-to-screen mapping.
        assertEquals(73f, box.mBoxTopLeft.getY(), 0.5f);
        assertEquals(266f, box.mBoxBottomRight.getX(), 0.5f);
        assertEquals(366f, box.mBoxBottomRight.getY(), 0.5f);
        // The deskew runs in the background; waitUntil runs the looper until its result is stored.
        waitUntil(() -> activity.mCurrentAlgorithmResult != null);
        DesignPlacementResult first = activity.mCurrentAlgorithmResult;
        assertEquals(600, first.image.getHeight());
        // The detected region is 320 wide and 400 tall in the photo, so at height 600 the width is
        // 600 * 320 / 400 = 480, give or take 8 px.
        assertEquals(600 * 320 / 400, first.image.getWidth(), 8);
        assertEquals(0xffe0e0e0, first.image.getPixel(first.image.getWidth() / 2, 300));
        // Once a picture is taken, the camera is released.
        assertTrue(shadowOf(camera).isReleased());

        // Dragging a corner deskews again.
        drag(box.mBoxTopLeft, 53, 73, 93, 73);
        // Each deskew stores a new result object, so a reference comparison detects the rerun.
        waitUntil(() -> activity.mCurrentAlgorithmResult != first);
        assertEquals(600, activity.mCurrentAlgorithmResult.image.getHeight());
        assertTrue(activity.mCurrentAlgorithmResult.image.getWidth() < first.image.getWidth() - 20);

        // Done shows the deskewed image in the hoop's frame.
        click(box.getView().findViewById(R.id.box_placement_done));
        FinalPreviewFragment finalPreview = fragment(activity, FinalPreviewFragment.class);
        ImageView shown = finalPreview.getView().findViewById(R.id.hoopImageView);
        // The same bitmap instance is shown, not a copy.
        assertSame(activity.mCurrentAlgorithmResult.image, ((BitmapDrawable) shown.getDrawable()).getBitmap());
        // 240 / 150 = 1.6: the image view takes the hoop's shape.
        assertEquals(1.6f, shown.getWidth() / (float) shown.getHeight(), 0.02f);
        assertEquals("240x150", text(finalPreview.getView(), R.id.hoop_size));
        assertEquals("240x150", finalPreview.mHoopName);
        ImageView frame = finalPreview.getView().findViewById(R.id.hoopFrameView);
        assertEquals(R.mipmap.hoop_240x150, shadowOf(frame.getDrawable()).getCreatedFromResId());

        // Send lists the compatible machine first and posts the image to it.
        waitUntil(() -> activity.mMachineList.size() == 2);
        click(finalPreview.getView().findViewById(R.id.sendToMachineButton));
        RecyclerView machines = fragment(activity, ChangeMachineFragment.class).getView().findViewById(R.id.changeMachineRecyclerView);
        // Big one is listed second in machines.json but shown first, because only it is available
        // for hoop 15.
        assertEquals(Arrays.asList("Big one", "Small one"), machineNames(machines));
        // Position 1 holds Big one, as the popup's machine name confirms.
        machines.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitUntil(() -> fragment(activity, PopupFragment.class) != null);
        View popup = fragment(activity, PopupFragment.class).getView();
        assertEquals(context.getString(R.string.callatia_pop_image_sent_title), text(popup, R.id.popupTitle));
        assertEquals("Big one", text(popup, R.id.popupMachineName));

        List<String> messages = server.received("message");
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).startsWith("m2 "));
        JSONObject body = new JSONObject(messages.get(0).substring(3));
        assertEquals("load-embedded-hoop-background", body.getString("id"));
        JSONArray parameters = body.getJSONArray("parameters");
        assertEquals("hoop-id", parameters.getJSONObject(0).getString("key"));
        assertEquals("240x150", parameters.getJSONObject(0).getString("value"));
        // Parameters are sent as key/value objects, in the order hoop-id then image.
        assertEquals("jpg-data-in-base64", parameters.getJSONObject(1).getString("key"));
        byte[] jpeg = Base64.decode(parameters.getJSONObject(1).getString("value"), Base64.DEFAULT);
        assertEquals((byte) 0xff, jpeg[0]);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the image is encoded as JPEG after
        // Base64 decoding.
        assertEquals((byte) 0xd8, jpeg[1]);
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The decoded width equals the deskewed width, so the image is sent at full size.
        assertEquals(activity.mCurrentAlgorithmResult.image.getWidth(), sent.getWidth());

        closePopup(activity);
        finalPreview.getView().findViewById(R.id.homebutton).performClick();
        // Home on the final preview ends design placement.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noUsableDeskewShowsCameraPopupAndRetakeGoesBackToCamera() throws Exception {
        // With hoop 17 stored, no hoop list opens and the 360x200 hoop is used directly.
        AppPreferences.saveLatestSelectedHoopId(context, 17);
        DesignPositioningActivity activity = startDesignPlacement();
        // A very thin bright strip across the picture: it is found, but its deskew would be far too wide.
        takePicture(activity, hoopFrame(316, 10, 324, 470));
        BoxPlacementFragment box = fragment(activity, BoxPlacementFragment.class);
        assertNull(fragment(activity, ChangeHoopFragment.class));
        assertEquals("360x200", ((TextView) box.getView().findViewById(R.id.hoop_size)).getText().toString());
        waitUntil(() -> box.getView().findViewById(R.id.box_placement_done).isEnabled());
        // Done is enabled once the run ends, even though no result was stored.
        assertNull(activity.mCurrentAlgorithmResult);

        click(box.getView().findViewById(R.id.box_placement_done));
        // Without a result, Done opens no final preview and shows the camera popup instead.
        assertNull(fragment(activity, FinalPreviewFragment.class));
        View popup = fragment(activity, PopupFragment.class).getView();
        assertEquals(context.getString(R.string.callatia_pop_camera_title), text(popup, R.id.popupTitle));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.popupRefreshIcon).getVisibility());
        // The refresh icon only closes the popup; the corner screen stays open.
        click(popup.findViewById(R.id.popupRefreshIcon));
        assertNull(fragment(activity, PopupFragment.class));

        click(box.getView().findViewById(R.id.retakePictureButton));
        assertNull(fragment(activity, BoxPlacementFragment.class));
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        // Retake restarts the preview and clears the stored picture, so its row count is 0.
        assertEquals(0, activity.mMatFragmentTransactionData.mRows);

        // A picture without a hoop: the corners take the hoop's 360:200 shape.
        takePicture(activity, hoopFrame(0, 0, 0, 0));
        BoxPlacementFragment retaken = fragment(activity, BoxPlacementFragment.class);
        float width = retaken.mBoxBottomRight.getX() - retaken.mBoxTopLeft.getX();
        float height = retaken.mBoxBottomRight.getY() - retaken.mBoxTopLeft.getY();
        assertTrue(width > 250);
        // 360 / 200 = 1.8: with nothing found, the corners form a level box of the hoop's shape,
        // more than 250 px wide.
        assertEquals(1.8f, width / height, 0.02f);
        assertEquals(retaken.mBoxTopLeft.getY(), retaken.mBoxTopRight.getY(), 0.5f);
        // A deskew still runs on these default corners.
        waitUntil(() -> activity.mCurrentAlgorithmResult != null);
    }

    @Test
    public void hoopButtonReopensTheListAndAnotherHoopKeepsTheCornersTheUserMoved() throws Exception {
        // With hoop 15 stored, the corners open directly with the 240x150 hoop.
        AppPreferences.saveLatestSelectedHoopId(context, 15);
        DesignPositioningActivity activity = startDesignPlacement();
        takePicture(activity, hoopFrame(100, 80, 500, 400));
        BoxPlacementFragment box = fragment(activity, BoxPlacementFragment.class);
        waitUntil(() -> activity.mCurrentAlgorithmResult != null);

        // The list marks the current hoop, which cannot be picked again; a tap beside the list keeps it.
        click(box.getView().findViewById(R.id.changeHoopButton));
        RecyclerView hoops = fragment(activity, ChangeHoopFragment.class).getView().findViewById(R.id.changeHoopRecyclerView);
        idle();
        assertFalse(hoops.findViewHolderForAdapterPosition(4).itemView.hasOnClickListeners());
        // Row 4, the current hoop, has no click listener; row 6 has one.
        assertTrue(hoops.findViewHolderForAdapterPosition(6).itemView.hasOnClickListeners());
        DesignPlacementResult first = activity.mCurrentAlgorithmResult;
        click(fragment(activity, ChangeHoopFragment.class).getView().findViewById(R.id.selectHoopListContainer));
        assertNull(fragment(activity, ChangeHoopFragment.class));
        assertEquals("240x150", text(box.getView(), R.id.hoop_size));
        // Closing the list without a pick keeps the hoop, and a new result is still stored after
        // it.
        waitUntil(() -> activity.mCurrentAlgorithmResult != first);

        // After a drag, another hoop is deskewed with the user's corners instead of the detected ones.
        drag(box.mBoxTopLeft, 53, 73, 93, 73);
        // Each drag starts a fresh deskew, so the test waits for the result of this one before
        // changing the hoop.
        DesignPlacementResult dragged = activity.mCurrentAlgorithmResult;
        waitUntil(() -> activity.mCurrentAlgorithmResult != dragged);
        click(box.getView().findViewById(R.id.changeHoopButton));
        hoops = fragment(activity, ChangeHoopFragment.class).getView().findViewById(R.id.changeHoopRecyclerView);
        hoops.scrollToPosition(0);
        idle();
        // Row 0 is the 120x120 hoop, stored as id 11.
        hoops.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals("120x120", text(box.getView(), R.id.hoop_size));
        assertEquals(11, AppPreferences.getLatestSelectedHoopId(context));
        // The top-left corner keeps x 93 from the drag and does not return to the detected 53.
        assertEquals(93f, box.mBoxTopLeft.getX(), 0.5f);
        DesignPlacementResult moved = activity.mCurrentAlgorithmResult;
        waitUntil(() -> activity.mCurrentAlgorithmResult != moved);
        // The same corners with a different hoop give the same width, so here the corners, not the
        // hoop, set the width.
        assertEquals(moved.image.getWidth(), activity.mCurrentAlgorithmResult.image.getWidth());
    }

    @Test
    public void sendFailuresAndIncompatibleMachinesShowTheirPopupsAndBackStepsBack() throws Exception {
        AppPreferences.saveLatestSelectedHoopId(context, 15);
        writeData("machines.json", "[" + machineJson("m1", "Small one", "FPF-100", true) + ", "
                + machineJson("m2", "Big one", "FPF-200", true) + ", "
                + machineJson("m3", "Old one", "FPF-200", false) + "]");
        DesignPositioningActivity activity = startDesignPlacement();
        FinalPreviewFragment finalPreview = openFinalPreview(activity);
        // Send is pressed only once all three machines have loaded.
        waitUntil(() -> activity.mMachineList.size() == 3);

        // FPF-100 lacks hoop 15, the other machine lacks the message; each shows its own popup.
        click(finalPreview.getView().findViewById(R.id.sendToMachineButton));
        RecyclerView machines = fragment(activity, ChangeMachineFragment.class).getView().findViewById(R.id.changeMachineRecyclerView);
        assertEquals(Arrays.asList("Big one", "Small one", "Old one"), machineNames(machines));
        // A row that showed an unavailable machine, reused for an available one, looks available.
        RecyclerView.ViewHolder reused = machines.findViewHolderForAdapterPosition(4);
        machines.getAdapter().bindViewHolder(reused, 1);
        assertNull(reused.itemView.getBackground());
        machines.getAdapter().bindViewHolder(reused, 4);
        // Small one, an FPF-100, gets the hoop popup.
        click(machines.findViewHolderForAdapterPosition(3).itemView);
        assertEquals(context.getString(R.string.callatia_pop_non_compat_hoop_descr),
                text(fragment(activity, PopupFragment.class).getView(), R.id.popupDescr));
        closePopup(activity);
        // Old one gets the device popup, and neither tap posts a message.
        click(machines.findViewHolderForAdapterPosition(4).itemView);
        assertEquals(context.getString(R.string.callatia_pop_non_compat_device_descr),
                text(fragment(activity, PopupFragment.class).getView(), R.id.popupDescr));
        closePopup(activity);
        assertTrue(server.received("message").isEmpty());

        // The hub no longer knows the machine and refuses the post; the answer comes while the app is in the
        // background, and its popup is there on return.
        writeData("machines.json", "[" + machineJson("m1", "Small one", "FPF-100", true) + "]");
        // performClick, not click, so the looper does not advance before the activity is paused
        // and stopped.
        machines.findViewHolderForAdapterPosition(1).itemView.performClick();
        mController.pause().stop();
        // waitUntil runs the looper while the activity is stopped, so the failure answer arrives
        // in the background.
        waitUntil(() -> fragment(activity, PopupFragment.class) != null);
        mController.start().resume();
        assertEquals(context.getString(R.string.callatia_pop_sent_failed_title),
                text(fragment(activity, PopupFragment.class).getView(), R.id.popupTitle));
        assertTrue(server.received("message").isEmpty());
        closePopup(activity);

        // Back returns to the corners, and the phone's back from there to the restarted camera.
        click(finalPreview.getView().findViewById(R.id.backbutton));
        assertNull(fragment(activity, FinalPreviewFragment.class));
        assertTrue(fragment(activity, BoxPlacementFragment.class).isVisible());
        // The phone's back on the corner screen goes back to the camera and does not finish the
        // activity.
        activity.onBackPressed();
        idle();
        assertNull(fragment(activity, BoxPlacementFragment.class));
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void saveImageWithMetaLocallyWritesThePngAndItsMetadata() throws Exception {
        // Saved pictures go to an EmbroideryMonitor folder on external storage.
        File folder = new File(Environment.getExternalStorageDirectory(), "EmbroideryMonitor");
        Bitmap image = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xff336699);
        // Nothing is written without a picture or while the storage is not mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        new InternalStorageData().saveImageWithMetaLocally(image, new ArrayList<>(), false, "240x150", context);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new InternalStorageData().saveImageWithMetaLocally(null, new ArrayList<>(), false, "240x150", context);
        // Neither the unmounted storage nor the null image creates the folder.
        assertFalse(folder.exists());

        ArrayList<Point> points = new ArrayList<>(Arrays.asList(new Point(1, 2), new Point(28, 3), new Point(27, 19), new Point(0, 18)));
        new InternalStorageData().saveImageWithMetaLocally(image, points, true, "240x150", context);

        File[] pngs = folder.listFiles((dir, name) -> name.endsWith(".png"));
        // Exactly one PNG is written for the one saved picture.
        assertEquals(1, pngs.length);
        Bitmap saved = BitmapFactory.decodeFile(pngs[0].getPath());
        assertEquals(30, saved.getWidth());
        assertEquals(0xff336699, saved.getPixel(15, 10));
        String name = pngs[0].getName().replace(".png", "");
        // The metadata sits beside the PNG, named after its base name plus "_metadata.json", and
        // records that base name.
        JSONObject meta = new JSONObject(new String(Files.readAllBytes(new File(folder, name + "_metadata.json").toPath()), "UTF-8"));
        assertEquals(name, meta.getString("name"));
        assertEquals("240x150", meta.getString("selected-hoop"));
        assertTrue(meta.getBoolean("sent-to-machine"));
        JSONArray savedPoints = meta.getJSONObject("roi").getJSONArray("points");
        assertEquals(4, savedPoints.length());
        assertEquals(28, savedPoints.getJSONObject(1).getInt("x"));
        // Points keep their order: index 1 is (28,3) and index 3 is (0,18).
        assertEquals(18, savedPoints.getJSONObject(3).getInt("y"));
    }

    @Test
    public void connectionCheckOfAScreenRecreatedWithinASecondRunsOnTheNewOneOnly() throws Exception {
        // With no active network, the connection check shows its dialog.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        startDesignPlacement();
        mController.recreate();

        // 1100 ms passes the one-second delay of the check, so the check scheduled by the
        // recreated screen has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pictureTakenBeforeTheRestartedCameraSendsAFrameLeavesTheButtonsUsable() throws Exception {
        AppPreferences.saveLatestSelectedHoopId(context, 15);
        DesignPositioningActivity activity = startDesignPlacement();
        takePicture(activity, hoopFrame(100, 80, 500, 400));
        waitUntil(() -> activity.mCurrentAlgorithmResult != null);
        click(fragment(activity, BoxPlacementFragment.class).getView().findViewById(R.id.retakePictureButton));
        // Capture is pressed right after retake, before any new frame reaches the restarted
        // preview.
        click(fragment(activity, CameraPreviewFragment.class).getView().findViewById(R.id.camera_take_picture));

        // After a drag over no picture the user can still retake.
        View box = fragment(activity, BoxPlacementFragment.class).getView();
        drag(fragment(activity, BoxPlacementFragment.class).mBoxTopLeft, 53, 73, 93, 73);
        assertTrue(box.findViewById(R.id.retakePictureButton).isEnabled());
        // After a drag with no picture, retake stays enabled and the progress bar stays hidden.
        assertEquals(View.INVISIBLE, box.findViewById(R.id.algorithmProgressBar).getVisibility());
    }

    @Test
    public void magnifierShowsThePictureUnderTheFingerOnAScreenLargerThanThePicture() throws Exception {
        // A 640x940 dp screen at mdpi is larger than the 480x640 picture.
        RuntimeEnvironment.setQualifiers("w640dp-h940dp-mdpi");
        AppPreferences.saveLatestSelectedHoopId(context, 15);
        DesignPositioningActivity activity = startDesignPlacement();
        takePicture(activity, hoopFrame(100, 80, 500, 400));
        BoxPlacementFragment box = fragment(activity, BoxPlacementFragment.class);
        waitUntil(() -> activity.mCurrentAlgorithmResult != null);

        BackgroundCanvas overlay = overlay(box.getView());
        float x = box.mBoxTopLeft.getX(), y = box.mBoxTopLeft.getY();
        box.mBoxTopLeft.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // No ACTION_UP is sent, so the corner is still being moved and the magnifier stays active
        // while the overlay is drawn.
        box.mBoxTopLeft.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + 40, y, 0));
        // Drawing into an offscreen bitmap makes the overlay set up its paint's shader for this
        // touch.
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));

        // The shader maps the touched point of the picture onto the magnifier's centre.
        Field paint = BackgroundCanvas.class.getDeclaredField("mPaint");
        paint.setAccessible(true);
        Matrix shown = new Matrix();
        ((Paint) paint.get(overlay)).getShader().getLocalMatrix(shown);
        float[] touched = {overlay.mZoomPos.x, overlay.mZoomPos.y};
        shown.mapPoints(touched);
        assertEquals(overlay.getWidth() * 0.85f, touched[0], 1);
        // The magnifier's centre lies at 85% of the overlay's width and 10% of its height.
        assertEquals(overlay.getHeight() * 0.1f, touched[1], 1);
    }

    /** Starts design placement with camera permission, as the main menu does. */
    private DesignPositioningActivity startDesignPlacement() throws Exception {
        storeSession();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        mController = Robolectric.buildActivity(DesignPositioningActivity.class).setup();
        // Lets the setup's posted work run, so the preview fragment and camera exist when the test
        // continues.
        idle();
        return mController.get();
    }

    /** A frame from the camera, then the take-picture button. */
    private void takePicture(DesignPositioningActivity activity, byte[] frame) throws Exception {
        // The frame reaches the current camera's preview callback; the following idle enables
        // capture before the click.
        shadowOf(camera(activity)).invokePreviewCallback(frame);
        idle();
        click(fragment(activity, CameraPreviewFragment.class).getView().findViewById(R.id.camera_take_picture));
    }

    /** Picture of a hoop with the stored hoop, deskewed, then Done. */
    private FinalPreviewFragment openFinalPreview(DesignPositioningActivity activity) throws Exception {
        takePicture(activity, hoopFrame(100, 80, 500, 400));
        BoxPlacementFragment box = fragment(activity, BoxPlacementFragment.class);
        waitUntil(() -> activity.mCurrentAlgorithmResult != null);
        click(box.getView().findViewById(R.id.box_placement_done));
        return fragment(activity, FinalPreviewFragment.class);
    }

    private static void closePopup(DesignPositioningActivity activity) {
        // A tap on the popup's background closes it.
        click(fragment(activity, PopupFragment.class).getView().findViewById(R.id.popupBackgroundContainer));
        assertNull(fragment(activity, PopupFragment.class));
    }

    /** The camera the preview opened (the shadow camera has no getter for it). */
    private static Camera camera(DesignPositioningActivity activity) throws Exception {
        // cameraManager keeps its camera in the private field mCamera. Reading it on each call
        // gives the camera open at that moment.
        Object manager = fragment(activity, CameraPreviewFragment.class).cameraManager;
        Field field = manager.getClass().getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(manager);
    }

    /** The overlay that dims the picture around the corners and magnifies it while a corner moves. */
    private static BackgroundCanvas overlay(View box) {
        return (BackgroundCanvas) ((ViewGroup) box.findViewById(R.id.canvasContainer)).getChildAt(0);
    }

    private static <T extends Fragment> T fragment(DesignPositioningActivity activity, Class<T> type) {
        // Fragments are tagged with their class's simple name. An absent fragment gives null,
        // which the cast lets through.
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()));
    }

    /** Clicks and lets the click's work and the clock (one-click guard) move on. */
    private static void click(View view) {
        view.performClick();
        // 1100 ms moves the clock past a one-second guard, so the next click is not ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drag(View corner, float fromX, float fromY, float toX, float toY) {
        corner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        corner.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        // Down, move and up, 10 ms apart, in the coordinates given, dispatched straight to the
        // corner view.
        corner.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Machine names in list order (the headers have no machine_name). */
    private static List<String> machineNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // This needs the row laid out; the lists in these tests are short enough to be fully
            // bound.
            TextView name = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.machine_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** NV21 bytes of a 640x480 dark frame (luma 32) with a bright hoop (luma 224) over [left, right) x [top, bottom). */
    static byte[] hoopFrame(int left, int top, int right, int bottom) {
        // NV21 for 640x480 holds a 307200-byte luma plane followed by 153600 bytes of interleaved
        // chroma, 460800 bytes in all. The fill value 128 leaves chroma neutral, so the frame is
        // grey.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // Only the luma plane is written. An empty range, such as left = right, gives a
                // frame that is dark everywhere.
                frame[y * 640 + x] = (byte) (x >= left && x < right && y >= top && y < bottom ? 224 : 32);
            }
        }
        return frame;
    }
}
