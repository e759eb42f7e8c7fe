/*
 * Tests the main menu under Robolectric. Each button must start its own screen, the menu buttons
 * stay disabled until the menu resumes, and a repeated tap inside the tap interval is ignored. Two
 * further tests check that, without a network, an error popup appears after a one-second delay,
 * and that a missing session sends the user to login with the task cleared. Most tests call
 * storeSession first, so the menu stays open. nextStarted reads and removes intents from the
 * application's queue, so each call sees only new starts.
 */
package com.callatia.husqvarnaviking.embroiderymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.callatia.husqvarnaviking.embroiderymonitor.Activities.EmbroideryMonitorActivity;
import com.callatia.husqvarnaviking.embroiderymonitor.Activities.HelpActivity;
import com.callatia.husqvarnaviking.embroiderymonitor.Activities.LoginActivity;
import com.callatia.husqvarnaviking.embroiderymonitor.Activities.MainMenuActivity;
import com.callatia.husqvarnaviking.embroiderymonitor.Activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class MainMenuTest extends CloudTestBase {

    @Test
    public void buttonsOpenTheirScreenAndAreEnabledAgainOnReturn() throws Exception {
        // A saved session keeps the menu from redirecting to login, as loggedOutUserIsSentToLogin
        // shows happens without one.
        storeSession();
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity menu = controller.get();

        int[] buttons = {R.id.embroideryMonitorLayoutButton, R.id.settings_button, R.id.help_button};
        Class<?>[] screens = {EmbroideryMonitorActivity.class, SettingsActivity.class, HelpActivity.class};
        // buttons and screens are parallel: button i must open screens[i].
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
            // A second read returns null, which shows one click started exactly one activity.
            assertNull(nextStarted());
            // After any tap, settings and design placement are disabled; for i = 1 that includes
            // the tapped button itself.
            assertFalse(menu.findViewById(R.id.settings_button).isEnabled());
            assertFalse(menu.findViewById(R.id.designPlacementLayoutButton).isEnabled());

            // Pausing and then resuming stands in for returning from the opened screen. On resume
            // the tapped button and design placement must be enabled again.
            controller.pause().resume();
            assertTrue(menu.findViewById(buttons[i]).isEnabled());
            assertTrue(menu.findViewById(R.id.designPlacementLayoutButton).isEnabled());
        }
    }

    @Test
    public void withoutNetworkTheErrorPopupShowsAfterOneSecond() throws Exception {
        storeSession();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainMenuActivity.class).setup();

        // No dialog exists right after setup. The popup is delayed, and idling one second of
        // looper time makes it appear.
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals(context.getString(R.string.failed_to_communicate_with_server),
                ((TextView) popup.findViewById(R.id.tvErrorMessage)).getText().toString());
    }

    @Test
    public void loggedOutUserIsSentToLogin() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The flags are compared exactly: new task plus clear task and nothing else, so the back
        // stack is dropped.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void repeatTapWithinTheIntervalIsDroppedAndOneAfterItAccepted() throws Exception {
        storeSession();
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity menu = controller.get();

        menu.findViewById(R.id.settings_button).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        controller.pause().resume();

        // The first tap was accepted. A tap 0.8 s later is dropped, and one 1.2 s after the first
        // is accepted, so the repeat interval lies between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        menu.findViewById(R.id.settings_button).performClick();
        assertNull("a tap 0.8 s later is dropped", nextStarted());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        menu.findViewById(R.id.settings_button).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private Intent nextStarted() {
        // Reading from the application's shadow catches starts made through any context, and each
        // call removes the intent it returns.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
