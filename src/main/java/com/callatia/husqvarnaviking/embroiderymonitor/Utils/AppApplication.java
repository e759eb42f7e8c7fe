/*
 * Runs once when the application process starts and passes the application context to
 * GlobalMethods.overrideFont, with the Pfaff font name when inPfaff() is true and the HV name
 * otherwise.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Utils;

import android.app.Application;

public class AppApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        if (GlobalMethods.inPfaff()) {
            GlobalMethods.overrideFont(getApplicationContext(), Constants.PFAFF_FONT_NAME);
        } else {
            GlobalMethods.overrideFont(getApplicationContext(), Constants.HV_FONT_NAME);
        }
    }
}
