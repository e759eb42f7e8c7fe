/*
 * Holds the app's fixed configuration: server endpoints, error keys, polling delays, size limits,
 * metadata and preference key strings, enums that carry string or integer forms, and one unit
 * conversion. Only the endpoints are computed. When the class loads, a system property can move
 * every server URL except the test base onto another host through onServer, which must run after
 * SERVER_BASE_URL is set. Everything else is a literal, and the class keeps no instance state.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Utils;

public class Constants
{
    /**
     * The server setting: the Java system property embroiderymonitor.server, e.g. http://127.0.0.1:8080, puts every
     * server URL below on that base, keeping its path. Unset, the URLs stay as written.
     */
    private static final String SERVER_BASE_URL = System.getProperty("embroiderymonitor.server");

    private static String onServer(String url)
    {
        return SERVER_BASE_URL == null ? url : url.replaceFirst("^https?://[^/]+", SERVER_BASE_URL);
    }

    /**
     * Static fields initialize in textual order, so this call sees SERVER_BASE_URL only because
     * that field is declared above it. If it were declared below, onServer would read null and
     * silently ignore the property. Every endpoint built from this base inherits the override.
     */
    private static final String CALLATIA_HUB_BASE_URL = onServer("https://service.callatia.com/server/rest");
    /**
     * This value is not passed through onServer, so the server property leaves it unchanged.
     */
    private static final String TEST_BASE_URL = "http://test-server.example:8080/server/rest";

    /**
     * The login host differs from the hub base. With the property set, however, both login URLs
     * and all hub endpoints resolve to the same single base.
     */
    public static final String LOGIN_URL = onServer("https://login.callatia.com/Api/Account/Login");
    public static final String RENEW_TOKEN_URL = onServer("https://login.callatia.com/Api/Account/RenewToken");
    /**
     * These are concatenated from the base URL when the class loads, so one edit to the base changes
     * every derived endpoint.
     */
    public static final String REGISTER_PUSH_URL = CALLATIA_HUB_BASE_URL + "/device/registerPushid";
    public static final String UNREGISTER_PUSH_URL = CALLATIA_HUB_BASE_URL + "/device/unregisterPushid";
    public static final String AVAILABLE_MACHINE_URLS = CALLATIA_HUB_BASE_URL + "/device/machines";
    /**
     * This URL already carries a query string, so anything appended to it lands in the query
     * rather than the path.
     */
    public static final String AVAILABLE_MACHINE_URLS_NEW_API = CALLATIA_HUB_BASE_URL + "/clients?online=true";
    public static final String ANALYTICS_EVENT_URL = CALLATIA_HUB_BASE_URL + "/machine/event";
    /**
     * This constant and MACHINE_STATUS_URLS end in a slash, so text appended to them becomes a
     * further path segment.
     */
    public static final String CALLATIA_CLIENT_MESSAGE = CALLATIA_HUB_BASE_URL + "/device/machineMessages/";
    public static final String MACHINE_STATUS_URLS = CALLATIA_HUB_BASE_URL + "/device/machineStatus/";

    public static final String PLATFORM_FOR_PUSH_NOTIFICATION = "FCM";

    /**
     * These keys are package-private, so only the Utils package can see them. Comparisons see the
     * dotted string values, not the field names.
     */
    static final String CREDENTIALS_INVALID = "IAM.Error.Credentials.Invalid";
    static final String PASWORD_NOT_SET = "IAM.Error.Password.NotSet";
    static final String INTERNAL_ERROR = "Error.NetworkManager.InternalError";
    static final String NOINTERNET_ERROR = "Error.NetworkManager.NoInternetConnection";
    static final String PARSE_ERROR = "Error.NetworkManager.ParseError";
    static final String PASSWORD_MISSING ="IAM.Error.Password.Missing";
    static final String EMAIL_MISSING ="IAM.Error.Email.Missing";
    static final String INVALID_EMAIL ="IAM.Error.Email.InvalidEmail";

    public static final int REQUEST_CAMERA_PREMISSION = 20;

    public static final int READ_TIMEOUT = 30000;
    public static final int CONNECTION_TIMEOUT = 30000;

    /**
     * The names give these delays in seconds. Machine status uses 5, a quarter of the 20 used for
     * the machine list.
     */
    public static final int MACHINE_STATUS_TASK_DELAY_IN_SECONDS = 5;
    public static final int AVAILABLE_MACHINE_TASK_DELAY_IN_SECONDS = 20;

    public static final int NETWORK_ERROR_CODE = 111;

    static final String PFAFF_FONT_NAME = "fonts/CoreSansG45.otf";
    static final String HV_FONT_NAME = "fonts/OpenSans-Regular.ttf";
    static final String DEFAULT_FONT_NAME = "SERIF";

    public static final int MIN_BLOCK_HEIGHT = 40;
    public static final int MAX_BLOCK_HEIGHT = 300;
    public static final int MAX_NUMBER_OF_STITCHES_FOR_MIN_BLOCK_SIZE = 500;

    public static final String MACHINE_ID = "MACHINE_ID";

    public static final String META_X = "x";
    public static final String META_Y = "y";
    public static final String META_NAME = "name";
    public static final String META_ROI =  "roi";
    public static final String META_POINTS = "points";
    public static final String META_SELECTED_HOOP = "selected-hoop";
    public static final String META_SENT_TO_MACHINE = "sent-to-machine";

    public static final String SettingsLatestCameraPosition = "latestCameraPosition";

    public enum ApiName
    {
        LOGIN,
        RENEW_TOKEN,
        AVAILABLE_MACHINES,
        MACHINE_STATUS,
        ERROR,
        REGISTER_PUSH_TOKEN,
        UNREGISTER_PUSH_TOKEN,
        ANALYTICS,
        CALLATIA_CLIENT_MESSAGE
    }

    public enum DPCellType
    {
        HOOP,
        COMPUTER,
        MACHINE
    }

    public enum MachineStatusDisplayMode
    {
        POPUP_MESSAGE_MODE,
        STITCHOUT_MODE,
        STITCHOUT_UPDATE,
        STITCHOUT_ENTER,
        COLOR_BLOCK_LIST_CHANGED,
        NONE
    }

    /**
     * Each constant keeps a hyphenated wire string, which toString returns. name() still returns
     * the Java identifier, and valueOf accepts only that identifier. Turning a wire string such as
     * turn-hoop back into TURN_HOOP therefore needs a search over values() comparing toString.
     */
    public enum MachineStatusMode
    {
        IDLE("idle"),
        TURN_HOOP("turn-hoop"),
        EMBROIDERY_FINISHED("embroidery-finished"),
        CHANGE_THREAD("change-thread"),
        TURN_HOOP_AND_CHANGE_THREAD("turn-hoop-and-change-thread"),
        BOBBIN_EMPTY("bobbin-empty"),
        EMBROIDERY_STOPPED("embroidery-stopped"),
        CUT_THREAD("cut-thread"),
        EMBROIDERY_STITCHOUT_ENTER("embroidery-stitchout-enter"),
        THREAD_BREAKAGE("thread-breakage"),
        EMBROIDERY_STOPPED_BY_USER("embroidery-stopped-by-user"),
        EMBROIDERY_STITCHOUT_UPDATE("embroidery-stitchout-update"),
        EMBROIDERY_STITCHOUT_EXIT("embroidery-stitchout-exit"),
        EMBROIDERY_STITCHOUT_COLOR_BLOCK_LIST_CHANGED("embroidery-stitchout-color-block-list-changed");

        private final String mValue;
        MachineStatusMode(final String value)
        {
            mValue = value;
        }
        @Override public String toString()
        {
            return mValue;
        }
    }

    /**
     * This follows the same pattern as MachineStatusMode: toString gives the lowercase form, so
     * THREAD prints as thread.
     */
    public enum ColorBlockType
    {
        CUTTING("cutting"),
        THREAD("thread"),
        FELTING("felting"),
        BASTING("basting"),
        RIBBON("ribbon");

        private final String mValue;
        ColorBlockType(final String value)
        {
            mValue = value;
        }
        @Override public String toString()
        {
            return mValue;
        }
    }

    /**
     * Here each stored string equals its constant name, so toString and name() agree.
     */
    public enum SettingsCategory
    {
        SETTINGS("SETTINGS"),
        ACCOUNT("ACCOUNT"),
        ABOUT("ABOUT");

        private final String mValue;
        SettingsCategory(final String value)
        {
            mValue = value;
        }
        @Override public String toString()
        {
            return mValue;
        }
    }

    public enum SettingsNavigationType
    {
        NOTIFICATION_SWITCH,
        ANONYMOUS_DATA_SWITCH,
        PRIVACY_POLICY_WEB,
        CALLATIA_PORTAL_WEB,
        LICENSE_WEB,
        LOGOUT,
        EMAIL,
        VERSION,
        NONE
    }

    public enum SwitchType
    {
        ANONYMOUS_DATA,
        NOTIFICATION
    }

    /**
     * toInt maps Back to -1 and Front to 1. The field is not final, but nothing here reassigns it.
     */
    public enum CameraPosition
    {
        Back(-1),
        Front(1);

        private int mValue;
        CameraPosition(int value)
        {
            this.mValue = value;
        }
        public int toInt()
        {
            return mValue;
        }
    }

    /**
     * Each value repeats its constant name, so toString returns the same text as name().
     */
    public enum Fragments
    {
        CameraPreviewFragment("CameraPreviewFragment"),
        BoxPlacementFragment("BoxPlacementFragment"),
        ChangeHoopFragment("ChangeHoopFragment"),
        ChangeMachineFragment("ChangeMachineFragment"),
        EmptyMachineListFragment("EmptyMachineListFragment"),
        FinalPreviewFragment("FinalPreviewFragment"),
        PopupFragment("PopupFragment");

        private String mValue;
        Fragments(String value)
        {
            this.mValue = value;
        }

        @Override
        public String toString()
        {
            return this.mValue;
        }
    }

    /**
     * Divides by 25.4 mm per inch, then rounds to two decimals by scaling by 100, applying
     * Math.round and scaling back. For example, 100 mm is 3.937007..., which scales to 393.70,
     * rounds to 394 and gives 3.94. Math.round rounds halves toward positive infinity, so a scaled
     * 2.5 becomes 3 but -2.5 becomes -2. The result is the nearest double to the two-decimal
     * value.
     */
    public static double millimeterToInch(double millimeter)
    {
        return Math.round((millimeter / 25.4) * 100.0) / 100.0;
    }

    /**
     * Lookups use the string value, not the field name. Renaming a field is harmless, but changing
     * a value stops it matching anything saved under the old text. SP_DP_LATEST_HOOP already
     * differs from its value.
     */
    static final String SP_TOKEN_EXPIRES_KEY = "SP_TOKEN_EXPIRES_KEY";
    static final String SP_LAST_UPDATED_TOKEN_KEY = "SP_LAST_UPDATED_TOKEN_KEY";
    static final String SP_EMAIL_KEY = "SP_EMAIL_KEY";
    static final String SP_FULL_KEY_KEY = "SP_FULL_KEY_KEY";
    static final String SP_PRODUCT_ID_KEY = "SP_PRODUCT_ID_KEY";
    static final String SP_CLIENT_TYPE = "SP_CLIENT_TYPE";
    static final String SP_PUSH_TOKEN_KEY = "SP_PUSH_TOKEN_KEY";
    static final String SP_SESSION_TOKEN_KEY = "SP_SESSION_TOKEN_KEY";
    static final String SP_USER_ID_KEY = "SP_USER_ID_KEY";
    static final String SP_MACHINE_ID_KEY = "SP_MACHINE_ID_KEY";
    static final String SP_MACHINE_IP_KEY = "SP_MACHINE_IP_KEY";
    static final String SP_MACHINE_USER_KEY = "SP_MACHINE_USER_KEY";
    static final String SP_MACHINE_NAME_KEY = "SP_MACHINE_NAME_KEY";
    /**
     * This field is static and not final, so any class can replace it. It holds a full HTML page
     * with a viewport meta tag and inline monospace styling, reproducing the OpenCV 3-clause BSD
     * license text.
     */
    public static String LICENSES_HTML = "<!DOCTYPE html><html><head><title>OpenCV License</title><meta name='viewport' content='width=device-width'></head><body style=\"font-family:monospace;font-size:10px;\"><h1 style=\"text-align:center;\">OpenCV</h1><p><i>By downloading, copying, installing or using the software you agree to this license. If you do not agree to this license, do not download, install, copy or use the software.</i></p><p style=\"text-align:center;\">License Agreement</p><p style=\"text-align:center;\">For Open Source Computer Vision Library</p><p style=\"text-align:center;\">(3-clause BSD License)</p><p>Redistribution and use in source and binary forms, with or without modification, are permitted provided that the following conditions are met:</p><ul><li>Redistributions of source code must retain the above copyright notice, this list of conditions and the following disclaimer.</li><li>Redistributions in binary form must reproduce the above copyright notice, this list of conditions and the following disclaimer in the documentation and/or other materials provided with the distribution.</li><li>Neither the names of the copyright holders nor the names of the contributors may be used to endorse or promote products derived from this software without specific prior written permission.</li></ul><p>This software is provided by the copyright holders and contributors “as is” and any express or implied warranties, including, but not limited to, the implied warranties of merchantability and fitness for a particular purpose are disclaimed. In no event shall copyright holders or contributors be liable for any direct, indirect, incidental, special, exemplary, or consequential damages (including, but not limited to, procurement of substitute goods or services; loss of use, data, or profits; or business interruption) however caused and on any theory of liability, whether in contract, strict liability, or tort (including negligence or otherwise) arising in any way out of the use of this software, even if advised of the possibility of such damage.</p></body></html>";

    static final String SP_MACHINE_DETAILS = "SP_MACHINE_DETAILS";
    static final String SP_SETTINGS = "SP_SETTINGS";
    static final String SP_APP_FIRST_TIME_OPENED = "SP_APP_FIRST_TIME_OPENED";
    static final String SP_ALLOW_NOTIFICATION_KEY = "SP_ALLOW_NOTIFICATION_KEY";
    static final String SP_ALLOW_ANALYTICS_KEY = "SP_ALLOW_ANALYTICS_KEY";
    static final String SP_ACCEPTED_MESSAGES = "SP_ACCEPTED_MESSAGES";
    static final String SP_ONLINE = "SP_ONLINE";

    static final String SP_USER_DETAILS = "SP_USER_DETAILS";
    static final String SP_TIME_STAMP_KEY = "SP_TIME_STAMP_KEY";
    static final String SP_UPDATED_WITH_IN_TIME_LIMIT_KEY= "SP_UPDATED_WITH_IN_TIME_LIMIT_KEY";
    static final String SP_TIME_LIMIT_KEY = "SP_TIME_LIMIT_KEY";
    static final String SP_UPDATED_KEY = "SP_UPDATED_KEY";

    static final String SP_DP_LATEST_HOOP = "SP_DP_LATEST_SELECTED_HOOP";

}
