package com.callatia.husqvarnaviking.embroiderymonitor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.LoginData;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.AppPreferences;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.function.BooleanSupplier;

import cloud.CloudServer;

/**
 * Base of the tests: one cloud stand-in for the whole run, on the port of the server setting that the build passes
 * (embroiderymonitor.server), serving a data folder that each test fills afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTestBase {

    protected static final String EMAIL = "user@example.com";
    protected static final String PASSWORD = "secret12";

    protected static Path data;
    protected static CloudServer server;

    protected Context context;

    @Before
    public void startCloud() throws IOException {
        if (server == null) {
            data = Files.createTempDirectory("cloud");
            String setting = System.getProperty("embroiderymonitor.server");
            server = CloudServer.start(Integer.parseInt(setting.replaceAll(".*:", "")), data);
        }
        server.clear();
        writeData("accounts.json", "[{\"email\": \"" + EMAIL + "\", \"password\": \"" + PASSWORD + "\"}]");
        writeData("machines.json", "[]");
        context = RuntimeEnvironment.getApplication();
        // The phone's own id, which a real device always has.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    /** Writes a file of the stand-in's data folder. */
    protected static void writeData(String name, String json) throws IOException {
        Path file = data.resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
    }

    /** A machine entry of machines.json. */
    protected static String machineJson(String id, String name, String productId, boolean acceptsImages) {
        return "{\"clientId\": \"" + id + "\", \"name\": \"" + name + "\", \"productId\": \"" + productId
                + "\", \"clientType\": \"embroidery-machine\", \"userId\": \"u1\", \"clientUser\": \"" + EMAIL
                + "\", \"fullKey\": \"k-" + id + "\", \"online\": true, \"acceptedMessages\": ["
                + (acceptsImages ? "{\"id\": \"load-embedded-hoop-background\", \"parameters\": [\"hoop-id\", \"jpg-data-in-base64\"]}" : "")
                + "]}";
    }

    /** Logs in at the stand-in and stores the session as the app does after a login. */
    protected String storeSession() throws IOException {
        String reply = post(server.baseUrl() + "/Api/Account/Login",
                "{\"Email\": \"" + EMAIL + "\", \"Password\": \"" + PASSWORD + "\"}");
        String token = reply.replaceAll(".*\"session_token\"\\s*:\\s*\"([^\"]+)\".*", "$1");
        AppPreferences.saveUserDetails(context, new LoginData(token, 3600L, new Date(), EMAIL));
        return token;
    }

    private static String post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper, letting background requests finish, until the condition holds (or fails after 10 s). */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Runs the main looper for a while of real time, for checks that something does not happen. */
    protected static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
