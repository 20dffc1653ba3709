/*
 * Registers a new Crashlytics kit with Fabric, then runs the inherited game activity's onCreate,
 * so crash reporting is set up before that startup code runs.
 */
package com.qualato.caverun;

import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.lanravo.activity.UnityGameActivity;

import io.fabric.sdk.android.Fabric;

/**
 * Lanravo Unity player activity.  Includes Crashlytics.
 */
public class LanravoUnityPlayerActivity extends UnityGameActivity {
    protected Crashlytics mCrashlytics;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        mCrashlytics = new Crashlytics();
        Fabric.with(this, mCrashlytics);
        super.onCreate(savedInstanceState);
    }
}
