package com.callatia.husqvarnaviking.embroiderymonitor.Utils;

import android.app.Application;

public class AppApplication extends Application {
    @Override
    public void onCreate() {
        // Runs once per process before any activity or service, so the font override applies
        // app-wide. GlobalMethods.inPfaff() selects the font file.
        super.onCreate();

        if (GlobalMethods.inPfaff()) {
            GlobalMethods.overrideFont(getApplicationContext(), "fonts/CoreSansG45.otf");
        } else {
            GlobalMethods.overrideFont(getApplicationContext(), "fonts/OpenSans-Regular.ttf");
        }
    }
}
