/*
 * Keeps the most recently created home screen in a static field for getHomeActivity. It passes
 * each permission result on to the app component's PermissionUtils after the framework has handled
 * it.
 */
package com.lanravo.activity.home;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.lanravo.LanravoApplicationDelegate;

/**
 * The home screen. The system's permission answers reach PermissionUtils through it.
 */
public class HomeActivity extends AppCompatActivity {

    private static HomeActivity sHomeActivity;

    public static HomeActivity getHomeActivity() {
        return sHomeActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sHomeActivity = this;
    }

    @Override
    protected void onDestroy() {
        // Clears the field only if it still points to this instance, so a newer home screen
        // created before this one is destroyed stays reachable.
        if (sHomeActivity == this) sHomeActivity = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Requires LanravoApplicationDelegate.onCreate to have run; before that getAppComponent
        // returns null and this call throws a NullPointerException.
        LanravoApplicationDelegate.getAppComponent().permissionUtils()
                .onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
