/*
 * Checks which usage events the app posts to the server's event endpoint, and that JSONParser
 * round-trips an event payload. The first test walks a whole session, through consent dialog,
 * login, settings and monitor, and waits for each expected event. The second turns usage data off
 * before any screen opens and checks that nothing at all is posted. Events are posted
 * asynchronously, so checks wait with waitUntil or runFor instead of reading the server right
 * away.
 */
package com.callatia.husqvarnaviking.embroiderymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.callatia.husqvarnaviking.embroiderymonitor.Activities.EmbroideryMonitorActivity;
import com.callatia.husqvarnaviking.embroiderymonitor.Activities.LoginActivity;
import com.callatia.husqvarnaviking.embroiderymonitor.Activities.SettingsActivity;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.AppPreferences;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.JSONParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class UsageEventsTest extends CloudTestBase {

    @Test
    public void consentScreensLoginSettingsAndMachineSelectionArePostedWhileUsageDataIsAllowed() throws Exception {
        // One machine with a product id is written, so the monitor has a machine to select and to
        // report.
        writeData("machines.json", "[" + machineJson("m-1", "Creative Icon", "pfaff-icon", true) + "]");

        // First run: the consent, given before any login, is posted with the login screen's entry.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Accepting the first-run consent dialog turns usage data on; fromSettings is false
        // because the consent came from this dialog, not from the settings switch.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // waitUntil polls until both events have arrived, whatever order they come in.
        waitUntil(() -> event("analyticsEnabled") != null && event("viewEntered", "viewEntered", "Login") != null);
        assertEquals(false, event("analyticsEnabled").get("fromSettings"));

        ((EditText) login.findViewById(R.id.etEmail)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.etPassword)).setText(PASSWORD);
        login.findViewById(R.id.tvLogin).performClick();
        waitUntil(() -> event("userLogin") != null);

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        waitUntil(() -> event("viewEntered", "viewEntered", "Settings") != null);
        // fromPushNotification is false because the screen was opened directly, not from a
        // notification tap.
        assertEquals(false, event("viewEntered", "viewEntered", "Settings").get("fromPushNotification"));
        // Position 1 is the notifications switch and 4 the privacy link. A login turns
        // notifications on, so this click turns them off and enabled is expected to be false.
        settingsRow(settings.get(), 1).findViewById(R.id.rightSwitch).performClick();
        settingsRow(settings.get(), 4).findViewById(R.id.tvOption).performClick();
        settings.get().findViewById(R.id.ivBack).performClick();
        // viewExited for Settings is only awaited after the activity has been paused.
        settings.pause();
        waitUntil(() -> event("pushNotificationsChanged") != null && event("urlOpened") != null
                && event("viewExited", "viewExited", "Settings") != null);
        assertEquals(false, event("pushNotificationsChanged").get("enabled"));
        assertEquals(GlobalMethods.getPrivacyPolicyURL(), event("urlOpened").get("url"));

        // Started without a layout pass: the monitor's header listener asks for a new layout on every pass.
        ActivityController<EmbroideryMonitorActivity> monitor = Robolectric.buildActivity(EmbroideryMonitorActivity.class)
                .create().start().resume();
        waitUntil(() -> event("machineSelected") != null);
        monitor.pause();
        // The single machine is selected on its own, and machineSelected carries its machine id
        // and product id.
        assertEquals("m-1", event("machineSelected").get("machineId"));
        assertEquals("pfaff-icon", event("machineSelected").get("productId"));
    }

    @Test
    public void nothingIsPostedWhenUsageDataIsNotAllowed() throws Exception {
        // Usage data is turned off before the session is stored; the same settings actions as in
        // the first test follow.
        AppPreferences.saveAllowAnonymousDataSetting(context, false);
        storeSession();

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settingsRow(settings.get(), 1).findViewById(R.id.rightSwitch).performClick();
        settingsRow(settings.get(), 4).findViewById(R.id.tvOption).performClick();
        settings.get().findViewById(R.id.ivBack).performClick();
        settings.pause();
        // Nothing is expected, so there is no event to wait for; the test runs for a fixed while
        // to let any asynchronous post arrive.
        runFor(1000);

        assertTrue(server.received("event").isEmpty());
    }

    @Test
    public void jsonRoundTripKeepsNestedValuesAndBadTextGivesNull() {
        // Builds a payload shaped like an event: nested dictionaries plus a string, an int, a
        // boolean, an empty list, a long timestamp and a double.
        Dictionary<String, Object> inner = new Hashtable<>();
        inner.put("name", "enabled");
        inner.put("value", true);
        Dictionary<String, Object> outer = new Hashtable<>();
        outer.put("event", "pushNotificationsChanged");
        outer.put("timestamp", 1700000000123L);
        outer.put("ratio", 0.5);
        outer.put("parameters", Arrays.asList(inner, "text", 7, false, new ArrayList<>()));

        // Objects must come back as Hashtable and arrays as ArrayList; numbers are compared
        // through Number because the boxed type may differ after parsing.
        Object back = JSONParser.deserializeJSON(JSONParser.serializeJSON(outer));

        assertTrue(back instanceof Hashtable);
        Map<?, ?> map = (Map<?, ?>) back;
        assertEquals("pushNotificationsChanged", map.get("event"));
        assertEquals(1700000000123L, ((Number) map.get("timestamp")).longValue());
        assertEquals(0.5, ((Number) map.get("ratio")).doubleValue(), 0);
        List<?> parameters = (List<?>) map.get("parameters");
        assertTrue(parameters instanceof ArrayList);
        assertEquals(5, parameters.size());
        assertTrue(parameters.get(0) instanceof Hashtable);
        assertEquals("enabled", ((Map<?, ?>) parameters.get(0)).get("name"));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) parameters.get(0)).get("value"));
        assertEquals("text", parameters.get(1));
        assertEquals(7, ((Number) parameters.get(2)).intValue());
        assertEquals(Boolean.FALSE, parameters.get(3));
        assertEquals(new ArrayList<>(), parameters.get(4));

        // Truncated or malformed text must give null rather than throw.
        assertNull(JSONParser.deserializeJSON("{\"event\": "));
        assertNull(JSONParser.deserializeJSON("{not json"));
    }

    /**
     * The parameters (name to value) of the first posted event with that name whose parameters hold every given
     * name/value pair; null when none was posted.
     */
    private static Map<String, Object> event(String name, String... parameterPairs) {
        // Bodies are scanned in the order received, so the earliest matching event wins.
        for (String body : server.received("event")) {
            Map<?, ?> event = (Map<?, ?>) JSONParser.deserializeJSON(body);
            if (!name.equals(event.get("event"))) {
                continue;
            }
            Map<String, Object> parameters = new HashMap<>();
            // Each parameter is a name/value object; they are flattened into one map, and a
            // repeated name keeps its last value.
            for (Object parameter : (List<?>) event.get("parameters")) {
                Map<?, ?> entry = (Map<?, ?>) parameter;
                parameters.put((String) entry.get("name"), entry.get("value"));
            }
            boolean matches = true;
            for (int i = 0; i < parameterPairs.length; i += 2) {
                // parameterPairs alternates name and value, so its length must be even. With no
                // pairs, matches stays true and the first event with the name is returned.
                // Example: ("viewEntered", "viewEntered", "Login") matches only a viewEntered
                // event whose viewEntered parameter equals Login.
                matches &= parameterPairs[i + 1].equals(parameters.get(parameterPairs[i]));
            }
            if (matches) {
                return parameters;
            }
        }
        return null;
    }

    /**
     * Performs the same measure and layout as SettingsTest.row, so every settings row is bound
     * before the lookup.
     */
    private static View settingsRow(SettingsActivity settings, int position) {
        RecyclerView list = settings.findViewById(R.id.rvSettingOptions);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
