package com.callatia.husqvarnaviking.embroiderymonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cloud.CloudServer;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: starts the cloud stand-in (stubs/server/data) on the port of the server setting that the build
 * passes (embroiderymonitor.server), launches the app's launcher activity in a Robolectric sandbox, prints its view
 * tree and writes target/start.png. Its name matches none of Surefire's default includes, so `mvn test` skips it:
 *   mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.seconds=N]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        int port = Integer.parseInt(System.getProperty("embroiderymonitor.server").replaceAll(".*:", ""));
        CloudServer server = CloudServer.start(port, Paths.get("stubs/server/data"));
        System.out.println("[start] cloud stand-in at " + server.baseUrl());
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (launch == null) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("[start] launching " + cls.getName());
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();

        long seconds = Long.getLong("start.seconds", 0);   // let timers / background work run for a while
        long end = System.currentTimeMillis() + seconds * 1000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);

        View root = activity.getWindow().getDecorView();
        dump(root, "");
        Dialog dialog = ShadowDialog.getLatestDialog();   // e.g. the first run's usage-data question
        if (dialog != null && dialog.isShowing()) {
            dump(dialog.getWindow().getDecorView(), "");
        }
        server.stop();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/start.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("[start] screenshot " + out.getAbsolutePath());
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        int vid = v.getId();   // NO_ID and generated ids (no package byte) have no resource name
        String id = vid == View.NO_ID || (vid >>> 24) == 0 ? "" : " #" + safeName(v);
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println("[start] " + indent + v.getClass().getSimpleName() + id + text
                + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    private static String safeName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return Integer.toHexString(v.getId());
        }
    }
}
