/*
 * Wraps the "lanravo_user_preferences" SharedPreferences, a file separate from LanravoPreferences,
 * so clearing that one leaves these values intact. Writes use apply, so values are visible at once
 * and saved in the background. Each instance call builds a new wrapper over the same file.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanravo.model.User;

/**
 * The signed-in user and the first-run flags, kept in SharedPreferences.
 */
public class LanravoUserPreferences {

    static final String PREFS_NAME = "lanravo_user_preferences";
    private static final String USER_ID = "user_id";
    private static final String USERNAME = "username";
    private static final String FIRST_LAUNCH = "first_launch";
    private static final String HAS_SEEN_FTUE = "has_seen_ftue";
    private static final String SEEN_MAIN_TUTORIAL = "seen_main_tutorial";

    private final SharedPreferences mPreferences;

    private LanravoUserPreferences(Context context) {
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static LanravoUserPreferences instance(Context context) {
        return new LanravoUserPreferences(context.getApplicationContext());
    }

    public String getUsername() {
        // Null until updateUser has stored a user.
        return mPreferences.getString(USERNAME, null);
    }

    public void updateUser(User user) {
        // The id and name are written in one edit, so readers never see one changed without the
        // other.
        mPreferences.edit().putLong(USER_ID, user.getId()).putString(USERNAME, user.getUsername()).apply();
    }

    public void setFirstLaunch(boolean firstLaunch) {
        mPreferences.edit().putBoolean(FIRST_LAUNCH, firstLaunch).apply();
    }

    public void setHasSeenFTUE(boolean hasSeenFtue) {
        mPreferences.edit().putBoolean(HAS_SEEN_FTUE, hasSeenFtue).apply();
    }

    public void setSeenMainTutorial(boolean seenMainTutorial) {
        mPreferences.edit().putBoolean(SEEN_MAIN_TUTORIAL, seenMainTutorial).apply();
    }
}
