/*
 * Robolectric tests that drive EmbroideryMonitorActivity against machine lists and per-machine
 * status JSON written through the inherited writeData helper, with a session stored by
 * storeSession. Each screen test writes its data, builds the activity through open, and then polls
 * views with waitUntil or advances time with runFor until the expected state appears. deliver
 * rewrites M1's status and sends the push broadcast, so a test can step the screen through one
 * mode after another. The tests share one activity controller, which open replaces and the @After
 * method tears down. Static builders assemble the block and status JSON, and the remaining tests
 * call the parser, the presenter's height rule and a GET request directly.
 */
package com.callatia.husqvarnaviking.embroiderymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callatia.husqvarnaviking.embroiderymonitor.Activities.EmbroideryMonitorActivity;
import com.callatia.husqvarnaviking.embroiderymonitor.Activities.MainMenuActivity;
import com.callatia.husqvarnaviking.embroiderymonitor.CustomViews.EmbroideryProgressUI.AnimatedProgressbar;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.AvailableMachineData;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.MachineStatus.MachineStatusData;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.MachineStatus.MachineStatusDataForUi;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.ApiCall.NetworkTask;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequest;
import com.callatia.husqvarnaviking.embroiderymonitor.Network.NetworkRequestModel.AvailableMachinesRequest;
import com.callatia.husqvarnaviking.embroiderymonitor.Presenters.EmbroideryMonitorPresenter;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.AppPreferences;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants.MachineStatusDisplayMode;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants.MachineStatusMode;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

public class EmbroideryMonitorTest extends CloudTestBase {

    /**
     * Mode string for an ordinary stitch-out update; most statuses below use it.
     */
    private static final String UPDATE = "embroidery-stitchout-update";
    /**
     * The three blocks hold 800 + 3200 + 1000 = 5000 stitches, which equals the designNumStitches
     * that status() always writes, so block heights and shares come out as round figures.
     */
    private static final String B1 = block("b1", "thread", 800, "2011", "#2E8B57");
    /**
     * B2 is the block that status() marks as current in most tests, so its colour, number and
     * stitch count drive the thread progress views and the change-thread popup.
     */
    private static final String B2 = block("b2", "thread", 3200, "1147", "#C8102E");
    private static final String B3 = block("b3", "thread", 1000, "1024", "#FFC72C");

    /**
     * Controller of the monitor now open; open() replaces it and leaveMonitor() ends it, so no
     * more than one monitor runs at a time.
     */
    private ActivityController<EmbroideryMonitorActivity> monitor;

    @After
    public void leaveMonitor() {
        // Only a monitor that is still resumed gets paused and destroyed here; one that a test has
        // already paused is left alone, so pause() is not called on it a second time.
        if (monitor != null && monitor.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            monitor.pause().stop().destroy();
        }
    }

    @Test
    public void monitorOpenedFromMainMenuFollowsFirstMachine() throws Exception {
        // The menu needs a stored session and both machines in place before it starts the monitor.
        serveTwoMachinesAndLogIn();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

        menu.findViewById(R.id.embroideryMonitorLayoutButton).performClick();
        // The monitor is built from the intent the menu button actually started, so the test
        // covers the extras the menu passes.
        open(shadowOf(menu).getNextStartedActivity());

        waitUntil(() -> text(R.id.tvMachineNameHeader).equals("Alpha"));
        assertEquals("M1", AppPreferences.getSelectedMachineId(context));
        // With two machines in the list the header offers the dropdown arrow; with none it is
        // hidden, as the empty-list test checks.
        waitUntil(() -> row("b2") != null);
        assertEquals(View.VISIBLE, view(R.id.ivMachineListDropdownArrow).getVisibility());
    }

    @Test
    public void machineChoiceIsNotificationIdThenSavedMachineThenFirst() throws Exception {
        // Three machines, so the saved choice (M2), the id from the intent (M3) and the
        // first-in-list fallback (M1) each pick a different header.
        writeData("machines.json", "[" + machineJson("M1", "Alpha", "P1", false) + ", " + machineJson("M2", "Beta", "P2", false)
                + ", " + machineJson("M3", "Gamma", "P3", false) + "]");
        storeSession();
        AvailableMachineData saved = new AvailableMachineData();
        saved.setMachineId("M2");
        AppPreferences.saveMachineDetails(context, saved);

        // With no intent the saved machine M2 wins over the first machine in the list.
        open(null);
        waitUntil(() -> text(R.id.tvMachineNameHeader).equals("Beta"));

        // A MACHINE_ID extra overrides the saved machine and is then stored as the new selection.
        open(new Intent().putExtra("MACHINE_ID", "M3"));
        waitUntil(() -> text(R.id.tvMachineNameHeader).equals("Gamma"));
        assertEquals("M3", AppPreferences.getSelectedMachineId(context));

        // An id the list does not hold falls back to the first machine, not to the saved one.
        open(new Intent().putExtra("MACHINE_ID", "M9"));
        waitUntil(() -> text(R.id.tvMachineNameHeader).equals("Alpha"));
        assertEquals("M1", AppPreferences.getSelectedMachineId(context));
    }

    @Test
    public void dropdownListsMachinesAndTappingOneSwitchesToIt() throws Exception {
        // M2's status is written before the switch so that the first request for the new machine
        // finds block c1 at stitch 700.
        writeData("status/M2.json", status("M2", UPDATE, 700, "c1", block("c1", "thread", 900, "1800", "#0000FF")));
        openFollowingM1();

        // The arrow opens the settings popup that holds the machine list; the wait covers the list
        // filling in its two rows.
        view(R.id.ivMachineListDropdownArrow).performClick();
        RecyclerView machines = (RecyclerView) view(R.id.rvMachineList);
        waitUntil(() -> machines.getChildCount() == 2);
        assertTrue(view(R.id.settingsPopup).isShown());
        View beta = machines.getChildAt(1);
        assertEquals("Beta", ((TextView) beta.findViewById(R.id.tvMachineName)).getText().toString());

        // Tapping a row updates the header and the stored id at once, and it clears the stitch-out
        // views to "--" with the blocks hidden until a status for the new machine arrives.
        beta.findViewById(R.id.rlListParent).performClick();

        assertEquals("Beta", text(R.id.tvMachineNameHeader));
        assertEquals("M2", AppPreferences.getSelectedMachineId(context));
        assertEquals("--", text(R.id.tvEmbroideryCount));
        assertEquals(View.GONE, view(R.id.rvColorBlocks).getVisibility());
        // The popup closes after a delay, so the main looper is advanced 600 ms before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(view(R.id.settingsPopup).isShown());
        waitUntil(() -> row("c1") != null && text(R.id.tvEmbroideryCount).equals("700/5000"));
    }

    @Test
    public void emptyMachineListShowsOfflineAndStopsStatusPolling() throws Exception {
        // A status for M1 exists, but no machine list is written, so the screen must ignore the
        // saved M1 and report it offline.
        writeData("status/M1.json", status("M1", UPDATE, 1200, "b2", B1, B2, B3));
        storeSession();
        AvailableMachineData saved = new AvailableMachineData();
        saved.setMachineId("M1");
        saved.setMachineName("Alpha");
        AppPreferences.saveMachineDetails(context, saved);

        open(null);
        waitUntil(() -> text(R.id.tvStitchoutMessage).equals(context.getString(R.string.common_machine_offline)));
        assertEquals(View.VISIBLE, view(R.id.tvStitchoutMessage).getVisibility());
        assertEquals(View.GONE, view(R.id.rvColorBlocks).getVisibility());
        assertEquals("", text(R.id.tvMachineNameHeader));
        assertEquals(View.GONE, view(R.id.ivMachineListDropdownArrow).getVisibility());
        // The saved selection is cleared to an empty id when the list holds no machines.
        assertEquals("", AppPreferences.getSelectedMachineId(context));

        // A status poll still running would meet the lost network within its 5 s and show the error popup.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // 6000 ms covers more than one 5 s poll interval, so any poll still scheduled would have
        // run and failed by now.
        runFor(6000);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void stitchoutUpdateShowsBlocksProgressAndThreadColour() throws Exception {
        openFollowingM1();

        RecyclerView blocks = (RecyclerView) view(R.id.rvColorBlocks);
        assertEquals(3, blocks.getAdapter().getItemCount());
        // The list is scrolled so that the current block b2, at position 1, is the first one
        // visible.
        assertEquals(1, ((LinearLayoutManager) blocks.getLayoutManager()).findFirstVisibleItemPosition());
        // ceil(3200 / 5000 * 260) + 40 and ceil(1000 / 5000 * 260) + 40 dp.
        assertEquals(px(207), row("b2").findViewById(R.id.rlBlockParent).getLayoutParams().height);
        // 1000 / 5000 * 260 = 52, plus 40 gives 92 dp.
        assertEquals(px(92), row("b3").findViewById(R.id.rlBlockParent).getLayoutParams().height);
        // Only the row of the current block shows the highlighter.
        assertEquals(View.VISIBLE, row("b2").findViewById(R.id.selectedHighlighter).getVisibility());
        assertEquals(View.GONE, row("b3").findViewById(R.id.selectedHighlighter).getVisibility());
        assertEquals(5000, ((AnimatedProgressbar) view(R.id.pbEmbroideryProgress)).getMax());
        // The thread bar's maximum is the current block's stitch count, while the embroidery bar's
        // maximum is the design total of 5000.
        assertEquals(3200, ((AnimatedProgressbar) view(R.id.pbThreadProgress)).getMax());
        assertEquals("400/3200", text(R.id.tvThreadCount));
        // 400 of 3200 stitches is 12.5%, shown as 13%.
        assertEquals("13%", text(R.id.tvThreadPercent));
        // estimatedTimeToNextStopInSeconds is 3725 s: 3600 + 120 + 5 gives 1h 2m 5s.
        assertEquals("1h 2m 5s", text(R.id.tvTimeRequired));
        // The swatch takes the thread colour of block b2, which the status names as current.
        assertEquals(Color.parseColor("#C8102E"), swatchColour());
        assertEquals(View.GONE, view(R.id.tvStitchoutMessage).getVisibility());

        // The next 5 s poll, with no nudge, brings a new status.
        writeData("status/M1.json", status("M1", UPDATE, 1300, "b2", B1, B2, B3));
        waitUntil(() -> text(R.id.tvEmbroideryCount).equals("1300/5000"));

        // Blocks without thread colours take the colour of their kind.
        Object[][] kinds = {
            {"{\"id\": \"k\", \"type\": \"cutting\", \"numStitches\": 600, \"cuttingNeedleNumber\": 2}", R.color.cutting_block_needle2_color},
            {block("k", "felting", 600, "", null), R.color.felting_block_color},
            {block("k", "basting", 600, "", null), R.color.basting_default_color},
        };
        // Each status makes block k current, so the swatch shows k's kind colour; felting and
        // basting pass a null colour, which block() writes as an empty threadColors array.
        for (Object[] kind : kinds) {
            int colour = ContextCompat.getColor(context, (Integer) kind[1]);
            deliver(status("M1", UPDATE, 1300, "k", B1, (String) kind[0]), () -> swatchColour() == colour);
        }
    }

    @Test
    public void rowReusedForAThreadBlockWithoutNumberShowsNoNumber() throws Exception {
        serveTwoMachinesAndLogIn();
        // b4 is a thread block with an empty thread number, placed at adapter position 2.
        writeData("status/M1.json", status("M1", UPDATE, 1200, "b2", B1, B2, block("b4", "thread", 600, "", "#FFFFFF")));
        open(null);
        waitUntil(() -> row("b2") != null);

        RecyclerView blocks = (RecyclerView) view(R.id.rvColorBlocks);
        // The holder that shows b2, whose number is 1147, is rebound in place to position 2, as
        // happens when a row is recycled.
        RecyclerView.ViewHolder reused = blocks.getChildViewHolder(row("b2"));
        blocks.getAdapter().bindViewHolder(reused, 2);
        assertEquals("b4", ((TextView) reused.itemView.findViewById(R.id.tvThreadId)).getText().toString());
        // Binding must overwrite the number text even when the new value is empty; if it were only
        // set for non-empty numbers, "1147" from b2 would stay in the reused row.
        assertEquals("", ((TextView) reused.itemView.findViewById(R.id.tvThreadNumber)).getText().toString());
    }

    @Test
    public void stitchoutExitEnterAndListChangeFollowUpdateUi() throws Exception {
        openFollowingM1();

        // A stitch-out exit replaces the block list with a message and resets the stitch count to
        // "--".
        deliver(status("M1", "embroidery-stitchout-exit", 1200, "b2", B1, B2, B3),
                () -> text(R.id.tvStitchoutMessage).equals(context.getString(R.string.status_stitchout_exit)));
        assertEquals(View.VISIBLE, view(R.id.tvStitchoutMessage).getVisibility());
        assertEquals(View.GONE, view(R.id.rvColorBlocks).getVisibility());
        assertEquals("--", text(R.id.tvEmbroideryCount));

        // Entering stitch-out again brings the list back and hides the message.
        deliver(status("M1", "embroidery-stitchout-enter", 1250, "b2", B1, B2, B3),
                () -> text(R.id.tvEmbroideryCount).equals("1250/5000"));
        assertEquals(View.VISIBLE, view(R.id.rvColorBlocks).getVisibility());
        assertEquals(View.GONE, view(R.id.tvStitchoutMessage).getVisibility());

        String d1 = block("d1", "thread", 2500, "1700", "#00FF00");
        String d2 = block("d2", "thread", 2500, "1701", "#0000FF");
        // A list change shows the new blocks d1 and d2 in place of b1 to b3.
        deliver(status("M1", "embroidery-stitchout-color-block-list-changed", 1300, "d2", d1, d2),
                () -> row("d2") != null && text(R.id.tvEmbroideryCount).equals("1300/5000"));
        // The next status rebuilds the heights for the new list: ceil(2500 / 5000 * 260) + 40 dp.
        deliver(status("M1", UPDATE, 1400, "d1", d1, d2), () -> text(R.id.tvEmbroideryCount).equals("1400/5000"));
        // 2500 / 5000 * 260 = 130, plus 40 gives 170 dp.
        assertEquals(px(170), row("d1").findViewById(R.id.rlBlockParent).getLayoutParams().height);
    }

    @Test
    public void changeThreadPopupShowsTheThreadOnceUntilStitchingResumes() throws Exception {
        openFollowingM1();

        // The change-thread popup shows the current block b2's manufacturer, number and colour.
        deliver(status("M1", "change-thread", 1200, "b2", B1, B2, B3), () -> popupTitle().equals(context.getString(R.string.status_change_thread)));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Madeira", dialogText(popup, R.id.tvPopupMessage));
        assertEquals("1147", dialogText(popup, R.id.tvPopupThreadNumber));
        ImageView swatch = popup.findViewById(R.id.ivThreadBackgroundColor);
        assertEquals(View.VISIBLE, swatch.getVisibility());
        // In the popup the thread colour is the swatch view's background, a ColorDrawable, unlike
        // the main screen's GradientDrawable.
        assertEquals(Color.parseColor("#C8102E"), ((ColorDrawable) swatch.getBackground()).getColor());
        assertEquals(R.drawable.icon_popup_change_thread, logo(popup));

        popup.findViewById(R.id.btnOk).performClick();
        assertFalse(popup.isShowing());

        // The same change-thread status again, after OK, must not reopen the popup; runFor gives
        // it 1500 ms to do so wrongly.
        deliver(status("M1", "change-thread", 1200, "b2", B1, B2, B3), () -> true);
        runFor(1500);
        assertFalse(popup.isShowing());

        // Once stitching resumes, the next block's thread change shows again.
        deliver(status("M1", UPDATE, 1300, "b2", B1, B2, B3), () -> text(R.id.tvEmbroideryCount).equals("1300/5000"));
        // The wait is on the same Dialog object, so the screen reuses one popup instance and shows
        // it again with block b3's number 1024.
        deliver(status("M1", "change-thread", 2000, "b3", B1, B2, B3), popup::isShowing);
        assertEquals("1024", dialogText(popup, R.id.tvPopupThreadNumber));
    }

    @Test
    public void otherPopupModesShowTitleAndImageAndFinishedClearsTheScreen() throws Exception {
        openFollowingM1();
        // Each row gives a status mode, the title string it must show and the drawable its popup
        // image must be created from.
        Object[][] modes = {
            {"turn-hoop", R.string.status_turn_hoop, R.drawable.icon_popup_turn_hoop},
            {"turn-hoop-and-change-thread", R.string.status_turn_hoop_and_change_thread, R.drawable.icon_popup_turn_hoop},
            {"bobbin-empty", R.string.status_bobbin_empty, R.drawable.icon_popup_bobbin_empty},
            {"thread-breakage", R.string.status_thread_breakage, R.drawable.icon_popup_thread_breakage},
            {"cut-thread", R.string.status_cut_thread, R.drawable.icon_popup_cut_thread},
            {"embroidery-stopped", R.string.status_embroidery_stopped, R.drawable.icon_popup_stopped},
            {"embroidery-stopped-by-user", R.string.status_embroidery_stopped_by_user, R.drawable.icon_popup_stopped},
            {"embroidery-finished", R.string.status_embroidery_finished, R.drawable.icon_popup_finished},
        };
        // The finished mode comes last, so the checks after the loop see the screen it leaves
        // behind.
        for (Object[] mode : modes) {
            String title = context.getString((Integer) mode[1]);
            deliver(status("M1", (String) mode[0], 1200, "b2", B1, B2, B3), () -> popupTitle().equals(title));
            Dialog popup = ShadowDialog.getLatestDialog();
            assertEquals(mode[0] + " image", mode[2], logo(popup));
            // Only change-thread fills in the thread message and swatch; these modes hide both.
            assertEquals(View.GONE, popup.findViewById(R.id.tvPopupMessage).getVisibility());
            assertEquals(View.GONE, popup.findViewById(R.id.ivThreadBackgroundColor).getVisibility());
            popup.findViewById(R.id.btnOk).performClick();
            assertFalse(popup.isShowing());
        }
        // After embroidery-finished the stitch-out area and the block list are hidden and the
        // count is reset.
        assertEquals(View.GONE, view(R.id.rlStichoutView).getVisibility());
        assertEquals(View.GONE, view(R.id.rvColorBlocks).getVisibility());
        assertEquals("--", text(R.id.tvEmbroideryCount));
    }

    @Test
    public void otherMachinesStatusIsDroppedAndNetworkErrorShowsOnceUntilAStatusArrives() throws Exception {
        openFollowingM1();

        // A status whose machineId is M2 while M1 is followed must leave the count at 1200.
        deliver(status("M2", UPDATE, 1300, "b2", B1, B2, B3), () -> true);
        runFor(1500);
        assertEquals("1200/5000", text(R.id.tvEmbroideryCount));

        // The current network info is kept so that it can be restored later in the test.
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network the status request fails and the error popup appears, picked out
        // by its tvErrorMessage view.
        deliver(status("M1", UPDATE, 1400, "b2", B1, B2, B3), () -> errorPopup() != null);
        Dialog error = errorPopup();
        assertEquals(context.getString(R.string.failed_to_communicate_with_server), dialogText(error, R.id.tvErrorMessage));
        error.findViewById(R.id.btnOk).performClick();
        // After OK, a second failure must not show the error again.
        deliver(status("M1", UPDATE, 1400, "b2", B1, B2, B3), () -> true);
        runFor(1500);
        assertFalse(error.isShowing());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // A status that arrives once the network is back resets the error state.
        deliver(status("M1", UPDATE, 1400, "b2", B1, B2, B3), () -> text(R.id.tvEmbroideryCount).equals("1400/5000"));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The next failure reuses the same dialog and shows it again.
        deliver(status("M1", UPDATE, 1500, "b2", B1, B2, B3), error::isShowing);
    }

    @Test
    public void notificationBroadcastAsksAtOnceAndLeavingStopsPolling() throws Exception {
        openFollowingM1();
        // Time at which the monitor's first poll has just completed.
        long polled = System.currentTimeMillis();

        deliver(status("M1", UPDATE, 1300, "b2", B1, B2, B3), () -> text(R.id.tvEmbroideryCount).equals("1300/5000"));
        // Under 4000 ms is shorter than the 5 s poll interval, so the update came from the
        // broadcast and not from the next poll.
        assertTrue("status came only with the next 5 s poll", System.currentTimeMillis() - polled < 4000);

        // Once paused, neither the broadcast nor 6 s of polling may change the screen.
        monitor.pause();
        deliver(status("M1", UPDATE, 1400, "b2", B1, B2, B3), () -> true);
        runFor(6000);
        assertEquals("1300/5000", text(R.id.tvEmbroideryCount));
    }

    @Test
    public void getRequestSendsItsQueryParametersAfterThoseOfItsUrl() throws Exception {
        List<String> queries = new CopyOnWriteArrayList<>();
        // A local HTTP server on a port the system picks (port 0) records each raw query string
        // and answers 200 with no body (length -1).
        HttpServer hub = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        hub.createContext("/", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        hub.start();
        try {
            // The request is built as it is for the machine list, which supplies the URL's own
            // online=true query.
            NetworkRequest request = new AvailableMachinesRequest().setSessionToken(storeSession()).build();
            // Only scheme and host are replaced, so the path and query of the built URL stay as
            // they are.
            request.setUrl(request.getUrl().replaceFirst("^http://[^/]+", "http://127.0.0.1:" + hub.getAddress().getPort()));
            Hashtable<String, Object> query = new Hashtable<>();
            // The space in "P 1" checks that the parameter value is percent-encoded.
            query.put("productId", "P 1");
            request.setQueryParametersMap(query);

            new NetworkTask(context).makeGetRequest(Constants.ApiName.AVAILABLE_MACHINES, request, null);
            waitUntil(() -> !queries.isEmpty());
            // The map's parameters follow the URL's own query, joined by "&", with the space sent
            // as %20.
            assertEquals("online=true&productId=P%201", queries.get(0));
        } finally {
            // Stopping with a delay of 0 frees the port at once, even when an assertion failed.
            hub.stop(0);
        }
    }

    @Test
    public void statusModesMapToDisplayModeTitleImageAndThread() {
        // Each row gives a status mode, its display mode, its title string (0 for none) and its
        // popup drawable (0 for none).
        Object[][] table = {
            {MachineStatusMode.EMBROIDERY_STITCHOUT_ENTER, MachineStatusDisplayMode.STITCHOUT_ENTER, 0, 0},
            {MachineStatusMode.EMBROIDERY_STITCHOUT_UPDATE, MachineStatusDisplayMode.STITCHOUT_UPDATE, 0, 0},
            {MachineStatusMode.EMBROIDERY_STITCHOUT_COLOR_BLOCK_LIST_CHANGED, MachineStatusDisplayMode.COLOR_BLOCK_LIST_CHANGED, 0, 0},
            {MachineStatusMode.IDLE, MachineStatusDisplayMode.STITCHOUT_MODE, R.string.status_idle, 0},
            {MachineStatusMode.EMBROIDERY_STITCHOUT_EXIT, MachineStatusDisplayMode.STITCHOUT_MODE, R.string.status_stitchout_exit, 0},
            {MachineStatusMode.TURN_HOOP, MachineStatusDisplayMode.POPUP_MESSAGE_MODE, R.string.status_turn_hoop, R.drawable.icon_popup_turn_hoop},
            {MachineStatusMode.TURN_HOOP_AND_CHANGE_THREAD, MachineStatusDisplayMode.POPUP_MESSAGE_MODE, R.string.status_turn_hoop_and_change_thread, R.drawable.icon_popup_turn_hoop},
            {MachineStatusMode.CHANGE_THREAD, MachineStatusDisplayMode.POPUP_MESSAGE_MODE, R.string.status_change_thread, R.drawable.icon_popup_change_thread},
            {MachineStatusMode.CUT_THREAD, MachineStatusDisplayMode.POPUP_MESSAGE_MODE, R.string.status_cut_thread, R.drawable.icon_popup_cut_thread},
            {MachineStatusMode.BOBBIN_EMPTY, MachineStatusDisplayMode.POPUP_MESSAGE_MODE, R.string.status_bobbin_empty, R.drawable.icon_popup_bobbin_empty},
            {MachineStatusMode.THREAD_BREAKAGE, MachineStatusDisplayMode.POPUP_MESSAGE_MODE, R.string.status_thread_breakage, R.drawable.icon_popup_thread_breakage},
            {MachineStatusMode.EMBROIDERY_STOPPED, MachineStatusDisplayMode.POPUP_MESSAGE_MODE, R.string.status_embroidery_stopped, R.drawable.icon_popup_stopped},
            {MachineStatusMode.EMBROIDERY_STOPPED_BY_USER, MachineStatusDisplayMode.POPUP_MESSAGE_MODE, R.string.status_embroidery_stopped_by_user, R.drawable.icon_popup_stopped},
            {MachineStatusMode.EMBROIDERY_FINISHED, MachineStatusDisplayMode.POPUP_MESSAGE_MODE, R.string.status_embroidery_finished, R.drawable.icon_popup_finished},
        };
        // The table must hold one row per MachineStatusMode constant, so a newly added mode fails
        // here until it is listed.
        assertEquals(MachineStatusMode.values().length, table.length);
        for (Object[] row : table) {
            // Each constant's toString() is written as the mode field of the JSON, so the test
            // relies on it matching the mode text the server sends.
            MachineStatusDataForUi ui = forUi(status("M1", row[0].toString(), 1200, "b2", B1, B2, B3));
            assertEquals(row[0] + " display", row[1], ui.getMachineStatusDisplayMode());
            assertEquals(row[0] + " title", (Integer) row[2] == 0 ? "" : context.getString((Integer) row[2]), ui.getTitle());
            assertEquals(row[0] + " image", row[3], ui.getImageResource());
            // Every mode carries the manufacturer and number of the current block b2, not only the
            // popup modes.
            assertEquals("Madeira", ui.getThreadManufacturer());
            assertEquals("1147", ui.getThreadNumber());
        }
        // A mode string outside the enum maps to NONE.
        assertEquals(MachineStatusDisplayMode.NONE, forUi(status("M1", "warming-up", 0, "b2", B2)).getMachineStatusDisplayMode());

        String ribbon = block("r1", "ribbon", 900, "", "#FF00FF");
        // A ribbon block changes the image of change-thread and cut-thread to the ribbon icons.
        assertEquals(R.drawable.icon_popup_ribbon_attachment, forUi(status("M1", "change-thread", 0, "r1", ribbon)).getImageResource());
        assertEquals(R.drawable.icon_popup_ribbon_cut, forUi(status("M1", "cut-thread", 0, "r1", ribbon)).getImageResource());
    }

    @Test
    public void colorBlockHeightIsMinimumUnder500StitchesElseScaledShareInPixels() {
        // xhdpi has a density of 2, so every dp value below is doubled in pixels.
        RuntimeEnvironment.setQualifiers("xhdpi");
        // The height rule is called with no view attached to the presenter.
        EmbroideryMonitorPresenter presenter = new EmbroideryMonitorPresenter(null);

        // Under 500 stitches the block gets the 40 dp minimum, 80 px.
        assertEquals(80, (int) presenter.getColorBlockHeight(context, 499, 1000));
        // ceil(501 / 1000 * 260) + 40 = 171 dp.
        assertEquals(342, (int) presenter.getColorBlockHeight(context, 501, 1000));
        // A block that holds the whole design gets 260 + 40 = 300 dp, 600 px.
        assertEquals(600, (int) presenter.getColorBlockHeight(context, 2000, 2000));
        // With a design total of 0 the result is the 80 px minimum even at 600 stitches.
        assertEquals(80, (int) presenter.getColorBlockHeight(context, 600, 0));
    }

    // Machines M1 and M2, a stitch-out update of M1 at block b2, and a stored session.
    private void serveTwoMachinesAndLogIn() throws Exception {
        // Both machines are online (the last argument is false), and M1 comes first, so it is the
        // default choice.
        writeData("machines.json", "[" + machineJson("M1", "Alpha", "P1", false) + ", " + machineJson("M2", "Beta", "P2", false) + "]");
        writeData("status/M1.json", status("M1", UPDATE, 1200, "b2", B1, B2, B3));
        storeSession();
    }

    // Opens the monitor, which follows the first machine M1, and waits for its stitch-out update.
    private void openFollowingM1() throws Exception {
        serveTwoMachinesAndLogIn();
        open(null);
        // 1200/5000 is the count from the status written by serveTwoMachinesAndLogIn, so the first
        // poll has finished.
        waitUntil(() -> text(R.id.tvEmbroideryCount).equals("1200/5000"));
    }

    /**
     * A null intent starts the monitor with no MACHINE_ID extra, leaving the choice to the saved
     * machine or the list.
     */
    private void open(Intent intent) {
        // Any earlier monitor is ended first so that two instances never poll at once.
        leaveMonitor();
        monitor = Robolectric.buildActivity(EmbroideryMonitorActivity.class, intent).setup();
    }

    // Writes M1's status and sends the push broadcast that asks for it at once.
    private void deliver(String status, BooleanSupplier shown) throws Exception {
        writeData("status/M1.json", status);
        // The broadcast action is the one the monitor listens for to request a status outside its
        // 5 s schedule.
        context.sendBroadcast(new Intent("NOTIFICATION.ACTION_CUSTOM"));
        waitUntil(shown);
    }

    /**
     * Views are looked up in the current monitor, so callers must call open before using this.
     */
    private View view(int id) {
        return monitor.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Only rows laid out as children are searched, so a block scrolled out of view returns null
     * just like a missing one; callers wait until it is not null.
     */
    private View row(String blockId) {
        RecyclerView blocks = (RecyclerView) view(R.id.rvColorBlocks);
        for (int i = 0; i < blocks.getChildCount(); i++) {
            if (((TextView) blocks.getChildAt(i).findViewById(R.id.tvThreadId)).getText().toString().equals(blockId)) {
                return blocks.getChildAt(i);
            }
        }
        return null;
    }

    private int swatchColour() {
        // The swatch's drawable is a GradientDrawable whose fill is read as the default colour of
        // its ColorStateList.
        return ((GradientDrawable) ((ImageView) view(R.id.ivStitchColorBlock)).getDrawable()).getColor().getDefaultColor();
    }

    private int px(int dp) {
        // Converts dp with the density currently in effect, rounding as Android does when sizing
        // views.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns "" when no dialog is showing, so waitUntil can compare strings without a null check.
     */
    private static String popupTitle() {
        Dialog popup = ShadowDialog.getLatestDialog();
        TextView title = popup == null || !popup.isShowing() ? null : popup.findViewById(R.id.tvPopupTitle);
        return title == null ? "" : title.getText().toString();
    }

    private static Dialog errorPopup() {
        Dialog popup = ShadowDialog.getLatestDialog();
        // The latest dialog counts as the error popup only while it shows and contains
        // tvErrorMessage; otherwise null.
        return popup != null && popup.isShowing() && popup.findViewById(R.id.tvErrorMessage) != null ? popup : null;
    }

    private static String dialogText(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Asserts that the view is visible before reading it, so hidden text can't match by
        // mistake.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static int logo(Dialog popup) {
        // The shadow reports the resource id the drawable was inflated from, which the tests
        // compare to R.drawable values.
        return shadowOf(((ImageView) popup.findViewById(R.id.ivPopupLogo)).getDrawable()).getCreatedFromResId();
    }

    private MachineStatusDataForUi forUi(String status) {
        // Parses the JSON with Gson and then applies the same mapping to screen data that the
        // monitor uses.
        return GlobalMethods.parseMachineStatusForUi(context, new Gson().fromJson(status, MachineStatusData.class));
    }

    /**
     * A null colour leaves threadColors empty; otherwise one colour takes the whole block with a
     * fraction of 100.
     */
    private static String block(String id, String type, int stitches, String number, String colour) {
        return "{\"id\": \"" + id + "\", \"type\": \"" + type + "\", \"numStitches\": " + stitches + ", \"threadName\": \"Thread " + id
                + "\", \"threadManufacturer\": \"Madeira\", \"threadNumber\": \"" + number + "\", \"threadColors\": ["
                + (colour == null ? "" : "{\"id\": 1, \"threadColor\": \"" + colour + "\", \"threadFraction\": 100}") + "]}";
    }

    /**
     * The design total of 5000, the block stitch count of 400, the block type "thread" and the
     * 3725 s estimate are the same in every status; only the machine, mode, design stitch, current
     * block and block list change.
     */
    private static String status(String machineId, String mode, int designStitch, String blockId, String... blocks) {
        return "{\"machineId\": \"" + machineId + "\", \"mode\": \"" + mode + "\", \"designNumStitches\": 5000, \"designStitchNumber\": "
                + designStitch + ", \"colorBlockStitchNumber\": 400, \"colorBlockId\": \"" + blockId + "\", \"colorBlockType\": \"thread\", "
                + "\"estimatedTimeToNextStopInSeconds\": 3725, \"colorBlocks\": [" + String.join(", ", blocks) + "]}";
    }
}
