/*
 * Checks the settings screen's list of eight rows. The tests cover which rows show a category
 * heading, the account and version texts, what the two switches store and which push service each
 * one starts, where the link rows and back button lead, and that a recycled logout row loses its
 * logout behaviour. Rows are reached by fixed adapter position through row(), which first forces a
 * measure and layout pass big enough to bind every row. The position constants mirror the list
 * order, so any reordering of the screen must be repeated there.
 */
package com.callatia.husqvarnaviking.embroiderymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callatia.husqvarnaviking.embroiderymonitor.Activities.LicenseWebActivity;
import com.callatia.husqvarnaviking.embroiderymonitor.Activities.SettingsActivity;
import com.callatia.husqvarnaviking.embroiderymonitor.Services.RegisterPushService;
import com.callatia.husqvarnaviking.embroiderymonitor.Services.UnregisterPushService;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.AppPreferences;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends CloudTestBase {

    /**
     * Adapter positions in list order; headings are expected at 0, 2 and 4 only.
     */
    private static final int USAGE_DATA = 0, NOTIFICATIONS = 1, ACCOUNT = 2, LOGOUT = 3, PRIVACY = 4, PORTAL = 5,
            LICENCES = 6, VERSION = 7;

    @Test
    public void listShowsHeadingsAccountEmailAndVersion() throws Exception {
        storeSession();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        assertEquals(8, list(settings).getAdapter().getItemCount());
        // Only the first heading is upper-cased; the account and about headings are shown as their
        // strings read.
        assertHeading(settings, USAGE_DATA, context.getString(R.string.setting).toUpperCase());
        assertHeading(settings, ACCOUNT, context.getString(R.string.account));
        assertHeading(settings, PRIVACY, context.getString(R.string.about));
        // Every other row hides its heading view, so each heading appears once above its group.
        for (int position : new int[] {NOTIFICATIONS, LOGOUT, PORTAL, LICENCES, VERSION}) {
            assertEquals(View.GONE, row(settings, position).findViewById(R.id.tvCategoryName).getVisibility());
        }

        assertEquals(View.VISIBLE, row(settings, USAGE_DATA).findViewById(R.id.rightSwitch).getVisibility());
        // The account row joins its label and the signed-in EMAIL with three tab characters.
        assertEquals(context.getString(R.string.user_account) + "\t\t\t" + EMAIL, text(settings, ACCOUNT, R.id.tvOption));
        assertEquals(context.getString(R.string.version), text(settings, VERSION, R.id.tvOption));
        assertEquals("2.1.4", text(settings, VERSION, R.id.rightText));
        assertEquals(View.VISIBLE, row(settings, VERSION).findViewById(R.id.rightText).getVisibility());
    }

    @Test
    public void switchesStoreTheirStateAndNotificationsStartThePushServices() throws Exception {
        String token = storeSession();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        Switch usageData = (Switch) row(settings, USAGE_DATA).findViewById(R.id.rightSwitch);
        // Usage data starts unchecked for a fresh session; each click flips the stored setting.
        assertFalse(usageData.isChecked());
        usageData.performClick();
        assertTrue(AppPreferences.getAllowAnonymousDataSetting(context));
        usageData.performClick();
        assertFalse(AppPreferences.getAllowAnonymousDataSetting(context));

        Switch notifications = (Switch) row(settings, NOTIFICATIONS).findViewById(R.id.rightSwitch);
        assertTrue("a login turns notifications on", notifications.isChecked());
        notifications.performClick();
        assertFalse(AppPreferences.getAllowNotificationSetting(context));
        // Turning notifications off starts UnregisterPushService with the token storeSession
        // returned in its intent, so the service does not depend on the stored session.
        Intent unregister = nextService();
        assertEquals(UnregisterPushService.class.getName(), unregister.getComponent().getClassName());
        assertEquals(token, unregister.getStringExtra(UnregisterPushService.SESSION_TOKEN_INTENT_KEY));

        notifications.performClick();
        assertTrue(AppPreferences.getAllowNotificationSetting(context));
        // Turning it back on starts RegisterPushService; services are only queued here and are
        // never run.
        assertEquals(RegisterPushService.class.getName(), nextService().getComponent().getClassName());
    }

    @Test
    public void linksOpenTheBrowserLicencesOpenTheirScreenAndBackCloses() throws Exception {
        storeSession();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // Clicks go to the tvOption text view of each link row.
        row(settings, PRIVACY).findViewById(R.id.tvOption).performClick();
        Intent browser = nextActivity();
        // Privacy and portal open ACTION_VIEW intents whose data are the GlobalMethods URLs, while
        // licences open LicenseWebActivity with the licence HTML under HTML_STRING.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(GlobalMethods.getPrivacyPolicyURL(), browser.getDataString());

        row(settings, PORTAL).findViewById(R.id.tvOption).performClick();
        assertEquals(GlobalMethods.getCallaTiaPortalURL(), nextActivity().getDataString());

        row(settings, LICENCES).findViewById(R.id.tvOption).performClick();
        Intent licences = nextActivity();
        assertEquals(LicenseWebActivity.class.getName(), licences.getComponent().getClassName());
        assertEquals(Constants.LICENSES_HTML, licences.getStringExtra("HTML_STRING"));

        settings.findViewById(R.id.ivBack).performClick();
        // isFinishing shows the back arrow finished the activity.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void logoutRowReusedForAnotherRowNeitherLogsOutNorStaysRed() throws Exception {
        storeSession();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // Rebinds the holder of the logout row to the version position, as scrolling would.
        // Binding must reset the click handler and text colour, so the reused row neither opens
        // the logout dialog nor keeps the logout colour.
        RecyclerView.ViewHolder reused = list(settings).getChildViewHolder(row(settings, LOGOUT));
        list(settings).getAdapter().bindViewHolder(reused, VERSION);
        TextView option = reused.itemView.findViewById(R.id.tvOption);
        option.performClick();
        // No dialog means the logout confirmation was never opened.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(context.getColor(R.color.black), option.getCurrentTextColor());
    }

    private static RecyclerView list(SettingsActivity settings) {
        return settings.findViewById(R.id.rvSettingOptions);
    }

    /** The bound row at a position, after a layout pass tall enough for every row. */
    private static View row(SettingsActivity settings, int position) {
        RecyclerView list = list(settings);
        // An exact 1080 by 5000 pixel pass is tall enough to lay out all eight rows;
        // findViewHolderForAdapterPosition would return null for a row outside the laid-out area.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(SettingsActivity settings, int position, int id) {
        return ((TextView) row(settings, position).findViewById(id)).getText().toString();
    }

    private static void assertHeading(SettingsActivity settings, int position, String heading) {
        assertEquals(View.VISIBLE, row(settings, position).findViewById(R.id.tvCategoryName).getVisibility());
        assertEquals(heading, text(settings, position, R.id.tvCategoryName));
    }

    private static Intent nextActivity() {
        // Each call takes the next queued activity start, so the clicks above must be checked in
        // the order they happened.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }
}
