package com.callatia.husqvarnaviking.embroiderymonitor.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;

import com.callatia.husqvarnaviking.embroiderymonitor.BuildConfig;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.AvailableMachineData;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.Error;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.LoginData;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.MachineStatus.ColorBlock;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.MachineStatus.MachineStatusData;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.MachineStatus.MachineStatusDataForUi;
import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.UUID;

/**
 * Static helpers shared by the screens, presenters and network classes.
 */
public class GlobalMethods {

    private static final String HOOP_AND_MACHINE_DATA_ASSET = "hoops_and_machines.json";
    private static final String PRIVACY_POLICY_URL = "https://www.callatia.com/privacy-policy";
    private static final String CALLATIA_PORTAL_URL = "https://portal.callatia.com";

    /**
     * Renewed each time a screen comes to the front; sent with every usage event.
     */
    private static String sessionIdForAnalytics = UUID.randomUUID().toString();

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True when a session token is stored. Whether it has expired is left to the caller.
     */
    public static boolean isUserAlreadyLoggedIn(Context context) {
        return !isEmpty(AppPreferences.getSessionToken(context));
    }

    /**
     * False for a null context or when no network is connected.
     */
    public static boolean isConnectedToNetwork(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean inPfaff() {
        return "pfaff".equalsIgnoreCase(BuildConfig.FLAVOR);
    }

    /**
     * Replaces the typeface named by Constants.DEFAULT_FONT_NAME with the font in the given asset, so every text
     * drawn in the theme's font uses it.
     */
    public static void overrideFont(Context context, String fontAssetName) {
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
            Field defaultFontField = Typeface.class.getDeclaredField(Constants.DEFAULT_FONT_NAME);
            defaultFontField.setAccessible(true);
            defaultFontField.set(null, typeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static float convertDpToPixel(Context context, float dp) {
        return dpToPixels(dp, context.getResources().getDisplayMetrics());
    }

    public static float dpToPixels(float dp, DisplayMetrics displayMetrics) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * Milliseconds since the epoch.
     */
    public static long getCurrentTimeStamp() {
        return System.currentTimeMillis();
    }

    /**
     * Whole seconds between two getCurrentTimeStamp values.
     */
    public static long getTimeDifferenceInSeconds(long startTimeStamp, long endTimeStamp) {
        return (endTimeStamp - startTimeStamp) / 1000;
    }

    /**
     * A new table of the headers every server request shares; callers add their own to it.
     */
    public static Dictionary<String, String> getNetworkHeaders() {
        Hashtable<String, String> headers = new Hashtable<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        return headers;
    }

    /**
     * The stream read to the end as UTF-8 text; "" for a null stream.
     */
    public static String getResponseData(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return "";
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        try {
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
        } finally {
            inputStream.close();
        }
        return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Parses a server reply: LOGIN and RENEW_TOKEN give LoginData, or the message String of a reply that carries an
     * error instead of a token; AVAILABLE_MACHINES gives AvailableMachineData[]; MACHINE_STATUS gives
     * MachineStatusData; ERROR gives Error. Null when the text does not parse or the api has no reply model.
     */
    public static Object parseApiResponse(Constants.ApiName apiName, String jsonString) {
        Gson gson = new Gson();
        try {
            switch (apiName) {
                case LOGIN:
                case RENEW_TOKEN:
                    LoginData loginData = gson.fromJson(jsonString, LoginData.class);
                    if (loginData == null || !isEmpty(loginData.getSessionToken())) {
                        return loginData;
                    }
                    Error error = gson.fromJson(jsonString, Error.class);
                    return isEmpty(error.getMessage()) ? null : error.getMessage();
                case AVAILABLE_MACHINES:
                    return gson.fromJson(jsonString, AvailableMachineData[].class);
                case MACHINE_STATUS:
                    return gson.fromJson(jsonString, MachineStatusData.class);
                case ERROR:
                    return gson.fromJson(jsonString, Error.class);
                default:
                    return null;
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The localized text of the error's key, else the server's own message, else the internal error text.
     */
    public static String getErrorFromResponse(Context context, Error error) {
        if (error != null && error.getKey() != null) {
            switch (error.getKey()) {
                case Constants.CREDENTIALS_INVALID:
                    return context.getString(R.string.error_credentials_invalid);
                case Constants.PASWORD_NOT_SET:
                    return context.getString(R.string.error_password_not_set);
                case Constants.INTERNAL_ERROR:
                    return context.getString(R.string.error_internal_message);
                case Constants.NOINTERNET_ERROR:
                    return context.getString(R.string.error_networkmanager_no_internet_connection);
                case Constants.PARSE_ERROR:
                    return context.getString(R.string.error_parse);
                case Constants.PASSWORD_MISSING:
                    return context.getString(R.string.error_password_missing);
                case Constants.EMAIL_MISSING:
                    return context.getString(R.string.error_email_missing);
                case Constants.INVALID_EMAIL:
                    return context.getString(R.string.error_invalid_email);
                default:
                    break;
            }
        }
        if (error != null && !isEmpty(error.getMessage())) {
            return error.getMessage();
        }
        return context.getString(R.string.error_internal_message);
    }

    /**
     * What the monitor shows for a status: the display mode its screen and popup branch on, the title and popup
     * image of the mode, and the thread manufacturer and number of the current colour block. Ribbon blocks get the
     * ribbon icons for thread changes and cuts.
     */
    public static MachineStatusDataForUi parseMachineStatusForUi(Context context, MachineStatusData machineStatusData) {
        MachineStatusDataForUi machineStatusDataForUi = new MachineStatusDataForUi();
        machineStatusDataForUi.setMachineStatusData(machineStatusData);

        ColorBlock currentColorBlock = getCurrentColorBlock(machineStatusData);
        boolean isRibbonBlock = false;
        if (currentColorBlock != null) {
            if (!isEmpty(currentColorBlock.getThreadManufacturer())) {
                machineStatusDataForUi.setThreadManufacturer(currentColorBlock.getThreadManufacturer());
            }
            machineStatusDataForUi.setThreadNumber(currentColorBlock.getThreadNumber());
            isRibbonBlock = currentColorBlock.getType().equalsIgnoreCase(Constants.ColorBlockType.RIBBON.toString());
        }

        Constants.MachineStatusMode statusMode = null;
        for (Constants.MachineStatusMode mode : Constants.MachineStatusMode.values()) {
            if (mode.toString().equalsIgnoreCase(machineStatusData.getMode())) {
                statusMode = mode;
            }
        }
        if (statusMode == null) {
            return machineStatusDataForUi;
        }

        int title = 0;
        int image = 0;
        switch (statusMode) {
            case EMBROIDERY_STITCHOUT_ENTER:
                machineStatusDataForUi.setMachineStatusDisplayMode(Constants.MachineStatusDisplayMode.STITCHOUT_ENTER);
                break;
            case EMBROIDERY_STITCHOUT_UPDATE:
                machineStatusDataForUi.setMachineStatusDisplayMode(Constants.MachineStatusDisplayMode.STITCHOUT_UPDATE);
                break;
            case EMBROIDERY_STITCHOUT_COLOR_BLOCK_LIST_CHANGED:
                machineStatusDataForUi.setMachineStatusDisplayMode(Constants.MachineStatusDisplayMode.COLOR_BLOCK_LIST_CHANGED);
                break;
            case IDLE:
                title = R.string.status_idle;
                break;
            case EMBROIDERY_STITCHOUT_EXIT:
                title = R.string.status_stitchout_exit;
                break;
            case TURN_HOOP:
                title = R.string.status_turn_hoop;
                image = R.drawable.icon_popup_turn_hoop;
                break;
            case TURN_HOOP_AND_CHANGE_THREAD:
                title = R.string.status_turn_hoop_and_change_thread;
                image = R.drawable.icon_popup_turn_hoop;
                break;
            case CHANGE_THREAD:
                title = R.string.status_change_thread;
                image = isRibbonBlock ? R.drawable.icon_popup_ribbon_attachment : R.drawable.icon_popup_change_thread;
                break;
            case CUT_THREAD:
                title = R.string.status_cut_thread;
                image = isRibbonBlock ? R.drawable.icon_popup_ribbon_cut : R.drawable.icon_popup_cut_thread;
                break;
            case BOBBIN_EMPTY:
                title = R.string.status_bobbin_empty;
                image = R.drawable.icon_popup_bobbin_empty;
                break;
            case THREAD_BREAKAGE:
                title = R.string.status_thread_breakage;
                image = R.drawable.icon_popup_thread_breakage;
                break;
            case EMBROIDERY_STOPPED:
                title = R.string.status_embroidery_stopped;
                image = R.drawable.icon_popup_stopped;
                break;
            case EMBROIDERY_STOPPED_BY_USER:
                title = R.string.status_embroidery_stopped_by_user;
                image = R.drawable.icon_popup_stopped;
                break;
            case EMBROIDERY_FINISHED:
                title = R.string.status_embroidery_finished;
                image = R.drawable.icon_popup_finished;
                break;
        }
        if (title != 0) {
            machineStatusDataForUi.setTitle(context.getString(title));
            // Idle and exit are shown as the screen's message, every other titled mode as a popup.
            machineStatusDataForUi.setMachineStatusDisplayMode(image == 0
                    ? Constants.MachineStatusDisplayMode.STITCHOUT_MODE
                    : Constants.MachineStatusDisplayMode.POPUP_MESSAGE_MODE);
            machineStatusDataForUi.setImageResource(image);
        }
        return machineStatusDataForUi;
    }

    /**
     * The block whose id is the status's colorBlockId, ignoring case; null when there is none.
     */
    public static ColorBlock getCurrentColorBlock(MachineStatusData machineStatusData) {
        if (machineStatusData == null || machineStatusData.getColorBlockId() == null || machineStatusData.getColorBlocks() == null) {
            return null;
        }
        for (ColorBlock colorBlock : machineStatusData.getColorBlocks()) {
            if (machineStatusData.getColorBlockId().equalsIgnoreCase(colorBlock.getId())) {
                return colorBlock;
            }
        }
        return null;
    }

    /**
     * A message dialog with an OK button that closes it; a null title shows none.
     */
    public static AlertDialog createAlertDialog(Context context, String title, String message) {
        return new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * Shows a message dialog unless the activity is finishing.
     */
    public static void showDialog(Activity activity, String title, String message) {
        if (activity != null && !activity.isFinishing()) {
            createAlertDialog(activity, title, message).show();
        }
    }

    public static void removeAllNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * This device's id (Settings.Secure.ANDROID_ID).
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The hoop and machine data file of the assets as text; "" when it cannot be read.
     */
    public static String loadJSONFromAsset(Context context) {
        try {
            return getResponseData(context.getAssets().open(HOOP_AND_MACHINE_DATA_ASSET));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getPrivacyPolicyURL() {
        return PRIVACY_POLICY_URL;
    }

    public static String getCallaTiaPortalURL() {
        return CALLATIA_PORTAL_URL;
    }

    /**
     * Starts a new analytics session id.
     */
    public static void resetSessionIdForAnalytics() {
        sessionIdForAnalytics = UUID.randomUUID().toString();
    }

    /**
     * The analytics session id sent with every usage event.
     */
    public static String getSessionIdForAnalytics() {
        return sessionIdForAnalytics;
    }
}
