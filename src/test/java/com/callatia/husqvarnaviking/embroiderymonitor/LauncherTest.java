/*
 * Checks that the package's launch intent resolves to the login screen, and that the app has
 * swapped the serif typeface for its bundled font. It builds that login screen from the launch
 * intent and requires the email, password and login views to be present and visible.
 */
package com.callatia.husqvarnaviking.embroiderymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;

import com.callatia.husqvarnaviking.embroiderymonitor.Activities.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherTest extends CloudTestBase {

    @Test
    public void launcherActivityShowsLoginFieldsInTheAppFont() throws Exception {
        // AppApplication put the brand's asset font in place of the theme's serif typeface.
        assertEquals("fonts/CoreSansG45.otf", shadowOf(Typeface.SERIF).getFontDescription().getFamilyName());

        // The launch intent comes from the manifest's launcher entry through Robolectric's package
        // manager. The test fails if another activity becomes the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        // Each view is null-checked before its visibility is read, so a missing id fails with a
        // clear assertion rather than an exception.
        for (int id : new int[] {R.id.etEmail, R.id.etPassword, R.id.tvLogin}) {
            View view = activity.findViewById(id);
            assertNotNull(view);
            assertEquals(View.VISIBLE, view.getVisibility());
        }
    }
}
