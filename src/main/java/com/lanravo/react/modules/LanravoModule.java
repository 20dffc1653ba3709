/*
 * Static helper that marks the main tutorial as seen in the user preferences after a login.
 */
package com.lanravo.react.modules;

import android.app.Activity;

import com.lanravo.storage.LanravoUserPreferences;

public final class LanravoModule {
    private LanravoModule() { }

    /**
     * A user who just logged in has the tutorials marked seen.
     */
    public static void disableTutorialsForLogin(Activity activity) {
        // Only the main-tutorial flag is written; the first-launch and FTUE flags are left as they
        // are.
        LanravoUserPreferences.instance(activity).setSeenMainTutorial(true);
    }
}
