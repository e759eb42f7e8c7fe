package com.callatia.husqvarnaviking.embroiderymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.callatia.husqvarnaviking.embroiderymonitor.Activities.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherTest extends CloudTestBase {

    @Test
    public void launcherActivityShowsLoginFields() throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        for (int id : new int[] {R.id.etEmail, R.id.etPassword, R.id.tvLogin}) {
            View view = activity.findViewById(id);
            assertNotNull(view);
            assertEquals(View.VISIBLE, view.getVisibility());
        }
    }
}
