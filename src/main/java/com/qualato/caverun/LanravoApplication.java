/*
 * Forwards Application.onCreate to the SDK delegate after the platform's own set-up, so SDK state
 * exists before any activity or service is created.
 */
package com.qualato.caverun;

import android.app.Application;

import com.lanravo.LanravoApplicationDelegate;

/**
 * The app's Application: hands the app to the Lanravo SDK, which builds its parts once.
 */
public class LanravoApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        LanravoApplicationDelegate.onCreate(this);
    }
}
