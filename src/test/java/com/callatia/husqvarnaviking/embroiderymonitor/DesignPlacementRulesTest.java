/*
 * Checks three rules of design placement against inputs built in code, with the context that
 * CloudTestBase prepares. deskewImage is given a four-coloured bitmap and a list of corners; it
 * must map them onto an upright image of the requested height, or return -1 with the photo
 * unchanged. findHoopROI must find the corners of a bright rectangle, but only when the rectangle
 * stays clear of the image border. HoopManager.getAvailableMachines must order machines parsed
 * from hub-style JSON and mark each one as available or give it a popup type. The helpers hoop,
 * machine and points build these inputs.
 */
package com.callatia.husqvarnaviking.embroiderymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;

import com.callatia.husqvarnaviking.embroiderymonitor.Algorithm.DesignPlacementAlgorithmInterface;
import com.callatia.husqvarnaviking.embroiderymonitor.Algorithm.DesignPlacementResult;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.Hoop;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.LocalJSONHoopMachineData;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.Machine;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.PopupType;
import com.callatia.husqvarnaviking.embroiderymonitor.Managers.HoopManager;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.JSONParser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * The rules design placement rests on: the native deskew and hoop detection, and which machines can take the image.
 */
public class DesignPlacementRulesTest extends CloudTestBase {

    /**
     * The accepted-message entry of a machine that can take the image. The third test derives
     * faulty machines from it by string replacement: another message id, no hoop-id parameter, or
     * no jpg parameter.
     */
    private static final String IMAGE_MESSAGE = "{\"id\": \"load-embedded-hoop-background\", \"parameters\": [\"hoop-id\", \"jpg-data-in-base64\"]}";

    @Test
    public void deskewMapsTheQuadrilateralOntoAnUprightImageAndRefusesDegenerateCorners() {
        // Four coloured quarters around (100, 50); a trapezoid with a 120 px top and a 160 px bottom side.
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 200; x++) {
                // Quarters split at x 100 and y 50: red top-left, green top-right, yellow
                // bottom-left, blue bottom-right.
                photo.setPixel(x, y, y < 50 ? (x < 100 ? Color.RED : Color.GREEN) : (x < 100 ? Color.YELLOW : Color.BLUE));
            }
        }
        DesignPlacementAlgorithmInterface algorithm = new DesignPlacementAlgorithmInterface();

        // Corners go clockwise from the top-left: (40,20), (160,20), (180,80), (20,80). The
        // requested output height is 60.
        DesignPlacementResult result = algorithm.deskewImage(photo, points(40, 20, 160, 20, 180, 80, 20, 80), 60);
        assertEquals(0, result.resultCode);
        assertEquals(60, result.image.getHeight());
        // The expected width is the height times the mean of the top and bottom sides, divided by
        // the slanted side: 60 * 140 / hypot(20, 60) ≈ 8400 / 63.25 ≈ 132.8, which rounds to 133.
        assertEquals(Math.round(60 * 140 / Math.hypot(20, 60)), result.image.getWidth());
        int right = result.image.getWidth() - 1;
        // Each output corner keeps the colour of the quarter its input corner lies in, so the
        // mapping neither mirrors nor rotates.
        assertEquals(Color.RED, result.image.getPixel(0, 0));
        assertEquals(Color.GREEN, result.image.getPixel(right, 0));
        assertEquals(Color.BLUE, result.image.getPixel(right, 59));
        assertEquals(Color.YELLOW, result.image.getPixel(0, 59));

        // Corners on one line, or fewer than four: failure with the photo itself.
        for (ArrayList<Point> corners : Arrays.asList(points(10, 10, 60, 10, 110, 10, 160, 10), points(40, 20, 160, 20, 180, 80))) {
            // The first set has four points on the line y = 10; the second has only three points.
            DesignPlacementResult failed = algorithm.deskewImage(photo, corners, 60);
            assertEquals(-1, failed.resultCode);
            assertEquals(200, failed.image.getWidth());
            assertEquals(100, failed.image.getHeight());
            // (150, 75) lies in the blue quarter of the input, so the failure result carries the
            // photo at its own size and content.
            assertEquals(Color.BLUE, failed.image.getPixel(150, 75));
        }
    }

    @Test
    public void findHoopRoiFindsTheBrightRegionClearOfTheBorder() {
        DesignPlacementAlgorithmInterface algorithm = new DesignPlacementAlgorithmInterface();
        Bitmap photo = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff202020);
        // A photo of uniform dark grey has no bright region, so the result is null.
        assertNull(algorithm.findHoopROI(photo));

        // Bright rectangle covering x 20..69 and y 10..49, with 20 px or more of dark border on
        // every side.
        for (int y = 10; y < 50; y++) {
            for (int x = 20; x < 70; x++) {
                photo.setPixel(x, y, 0xffe0e0e0);
            }
        }
        List<PointF> corners = algorithm.findHoopROI(photo);
        // The corners are the inclusive pixel bounds of the rectangle, clockwise from the
        // top-left.
        assertEquals(Arrays.asList(new PointF(20, 10), new PointF(69, 10), new PointF(69, 49), new PointF(20, 49)), corners);

        // A region running into the border is not the hoop.
        for (int x = 0; x < 20; x++) {
            // This fills row 30 from x 0 to 19, which joins the rectangle at x 20 to the left
            // edge.
            photo.setPixel(x, 30, 0xffe0e0e0);
        }
        assertNull(algorithm.findHoopROI(photo));
    }

    @Test
    public void machinesNeedTheImageMessageWithBothParametersAndTheHoopOfTheirOwnBrand() {
        // Hoop 15 of the PFAFF list from the app's local JSON is the medium hoop used in this
        // test.
        LocalJSONHoopMachineData local = new HoopManager().initLoadHoopsFromLocalJSON(context);
        Hoop medium = hoop(local.hoopsPFAFF, 15);
        Machine small = machine("small", "FPF-100", IMAGE_MESSAGE);
        Machine big = machine("big", "FPF-200", IMAGE_MESSAGE);
        Machine noMessage = machine("none", "FPF-200", "");
        Machine otherMessage = machine("other", "FPF-200", IMAGE_MESSAGE.replace("load-embedded", "load"));
        Machine noHoopId = machine("noHoopId", "FPF-200", IMAGE_MESSAGE.replace("\"hoop-id\", ", ""));
        Machine noImage = machine("noImage", "FPF-200", IMAGE_MESSAGE.replace(", \"jpg-data-in-base64\"", ""));
        Machine husqvarna = machine("hv", "HV-200", IMAGE_MESSAGE);
        Machine big2 = machine("big2", "FPF-200", IMAGE_MESSAGE);

        List<Machine> sorted = new HoopManager().getAvailableMachines(
                Arrays.asList(small, big, noMessage, otherMessage, noHoopId, noImage, husqvarna, big2), local, medium);
        // Available machines come first, and each group keeps its input order: big2 was last in
        // the input and is second here, while the rest follow in the order given.
        assertEquals(Arrays.asList(big, big2, small, noMessage, otherMessage, noHoopId, noImage, husqvarna), sorted);
        assertTrue(big.getAvailable() && big2.getAvailable());
        // This FPF-100 has the full message, but it is marked for the hoop, not for the message.
        assertEquals(PopupType.NON_COMPAT_HOOP, small.getPopupType());
        for (Machine machine : Arrays.asList(noMessage, otherMessage, noHoopId, noImage)) {
            // Every one of these is an FPF-200 with a faulty message, so the message check alone
            // decides the result. The client id is the assertion message, so a failure names the
            // machine.
            assertEquals(machine.getClientId(), PopupType.NON_COMPAT_MACHINE, machine.getPopupType());
        }
        // The HV-200 has the full message, yet with a PFAFF hoop it still gets the hoop popup.
        assertEquals(PopupType.NON_COMPAT_HOOP, husqvarna.getPopupType());

        // Husqvarna hoops and machines never match in the PFAFF app, even where the machine supports the hoop.
        new HoopManager().getAvailableMachines(Arrays.asList(husqvarna), local, hoop(local.hoopsHusqvarnaViking, 5));
        assertEquals(PopupType.NON_COMPAT_HOOP, husqvarna.getPopupType());
        // A null machine list gives an empty list, not an exception.
        assertTrue(new HoopManager().getAvailableMachines(null, local, medium).isEmpty());
    }

    private static Hoop hoop(List<Hoop> hoops, int id) {
        for (Hoop hoop : hoops) {
            if (hoop.getId() == id) {
                return hoop;
            }
        }
        // An unknown id fails the test here rather than passing null on.
        throw new AssertionError("no hoop " + id);
    }

    /** A machine as the app builds it from the hub's machine list. */
    @SuppressWarnings("unchecked")
    private static Machine machine(String id, String productId, String acceptedMessages) {
        // The acceptedMessages text is placed inside brackets, so "" gives an empty array. The
        // cast expects deserializeJSON to return a Hashtable for a JSON object.
        return new Machine((Hashtable<String, Object>) JSONParser.deserializeJSON("{\"clientId\": \"" + id
                + "\", \"name\": \"" + id + "\", \"productId\": \"" + productId + "\", \"acceptedMessages\": ["
                + acceptedMessages + "]}"));
    }

    private static ArrayList<Point> points(int... coordinates) {
        ArrayList<Point> points = new ArrayList<>();
        // Coordinates are read as x,y pairs. An odd count throws ArrayIndexOutOfBoundsException at
        // coordinates[i + 1].
        for (int i = 0; i < coordinates.length; i += 2) {
            points.add(new Point(coordinates[i], coordinates[i + 1]));
        }
        return points;
    }
}
